/*
 * Shows a transfer received in the Intent (its code and the names of the origin and destination
 * commissions), and fills a spinner with the destination commission's stations from the local
 * database. Each spinner selection resolves the chosen station into the shared estacion field. The
 * recarga image repeats that load on demand. continuar checks that a real station is chosen and
 * that a ping succeeds, then asks the web service for the transfer detail. On a non-null body it
 * forwards user, client, detail, transfer and estacion to EntradaEscaneoActivity and closes this
 * screen.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.transferencia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.DetalleTransferenciaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.IDTAG;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TransferenciaCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Clase que es empleada para mostrar la información de una transferencia de entrada
 * y seleccionar la estación destino.
 * 
 * Tiene relación con:
 * {@link MenuActivity}.
 * {@link EntradaEscaneoActivity}
 * 
 * 
 */
public class InfoEntradaActivity extends AppCompatActivity {
    /**
     * Target for the scan screen, built in onCreate; its extras are only added in the success path
     * of loadJSONEstadoTransferencia, just before it is started.
     */
    private Intent activityIntentInicio;
    private Intent activityIntentRegreso;
    private ImageView imageview_menu;
    /**
     * Backing list for the station spinner; index 0 always holds the placeholder string, so a
     * destination with 3 stations yields 4 rows.
     */
    private List<String> valuesEstacion = new ArrayList<String>();
    private Cliente cliente;
    private UsuarioDto usuarioDto;
    private TextView codigo;
    private TextView text_destino;
    private TextView text_origen;

    private  TransferenciaCortoDto transferenciaCortoDto;
    private Spinner spinner_estacion;
    private DatabaseAccess db;
    /**
     * Rebuilt on every selection event, so it holds the last row reported by the listener, which
     * can be the placeholder; continuar rejects that row before the request that forwards this
     * field.
     */
    private Estacion estacion;
    private ImageView recarga;
    /**
     * Shown while the detail request is pending and dismissed by every callback path.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_entrada);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The extras are read by key; menu and the success path put Cliente and UsuarioDto back
        // under these same keys.
        usuarioDto = (UsuarioDto)getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente)getIntent().getSerializableExtra("Cliente");
        transferenciaCortoDto =(TransferenciaCortoDto) getIntent().getSerializableExtra("TransferenciaCortoDto");


        codigo = (TextView) findViewById(R.id.codigo);
        text_destino = (TextView) findViewById(R.id.text_destino);
        text_origen = (TextView) findViewById(R.id.text_origen);
        recarga = (ImageView) findViewById(R.id.recarga);

        progressDialog = new ProgressDialog(InfoEntradaActivity.this);
        spinner_estacion = (Spinner) findViewById(R.id.spinner_estacion);
        db = DatabaseAccess.getInstance(InfoEntradaActivity.this);





        progressDialog.setMessage(getString(R.string.buscando_información));
        progressDialog.setCanceledOnTouchOutside(false);

        // Fills the header labels with the transfer code and the names of both commissions.
        if(transferenciaCortoDto!=null){
            codigo.setText(transferenciaCortoDto.getCodigo());
            text_origen.setText(transferenciaCortoDto.getComisionadoorigen().getNombre());
            text_destino.setText(transferenciaCortoDto.getComisionadodestino().getNombre());




        }


        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);
        // Created once here; reused by the response callback.
        activityIntentInicio = new Intent(InfoEntradaActivity.this, EntradaEscaneoActivity.class);

        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu(v);
            }
        });

        List<Comisionado> lstComisionadoall = new ArrayList<Comisionado>();

        Comisionado comisionadoEntrada = new Comisionado();


        comisionadoEntrada.setId(transferenciaCortoDto.getComisionadodestino().getId().toString());
        lstComisionadoall.add(comisionadoEntrada);
        activityIntentRegreso = new Intent(this, MenuActivity.class);



        // Each database query is wrapped in its own open/close pair, the pattern used by every
        // database access in this class.
        db.open();
        List<Estacion> lstEstacion = db.getEstacionsbyComisionado(transferenciaCortoDto.getComisionadodestino().getId().toString());
        db.close();

        // Clearing before adding keeps rows from piling up; the placeholder goes first because
        // continuar compares the selected text with this same string.
        valuesEstacion.clear();
        valuesEstacion.add(InfoEntradaActivity.this.getString(R.string.estacion));
        // With no stations the spinner shows only the placeholder, so continuar can never proceed
        // until a reload finds some.
        if(lstEstacion.size()>=1 ){
            for (Estacion estacionConsu : lstEstacion) {
                valuesEstacion.add(estacionConsu.getNombre());
                System.out.println("Valor estacion consulta:"+estacionConsu.getNombre());

            }
        }
        ArrayAdapter<String> dataAdapterEstacion = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, valuesEstacion);

        dataAdapterEstacion
                .setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_estacion.setAdapter(dataAdapterEstacion);



        // Resolves the station on every selection, including the one the spinner reports when the
        // adapter is first set.
        spinner_estacion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                validarEstacion();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Reload repeats the onCreate query and rebuilds adapter and listener, so stations stored
        // locally after onCreate appear; the new adapter starts again on the placeholder row.
        recarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.open();
                List<Estacion> lstEstacion1 = db.getEstacionsbyComisionado(transferenciaCortoDto.getComisionadodestino().getId().toString());
                System.out.println("Valor comisionado id:"+transferenciaCortoDto.getComisionadodestino().getId());

                db.close();

                valuesEstacion.clear();
                valuesEstacion.add(InfoEntradaActivity.this.getString(R.string.estacion));
                if(lstEstacion1.size()>=1 ){
                    for (Estacion estacionConsu : lstEstacion1) {
                        valuesEstacion.add(estacionConsu.getNombre());
                        System.out.println("Valor estacion consulta:"+estacionConsu.getNombre());

                    }
                }
                ArrayAdapter<String> dataAdapterEstacion = new ArrayAdapter<String>(InfoEntradaActivity.this,
                        android.R.layout.simple_spinner_item, valuesEstacion);

                dataAdapterEstacion
                        .setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                spinner_estacion.setAdapter(dataAdapterEstacion);



                spinner_estacion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        validarEstacion();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });



            }
        });

    }


    /**
     *
     * Método encargado de obtener la estación que el usuario selecciona.
     *
     */
    private void validarEstacion() {
        // Looks up the id by station name plus destination commission id, and turns the numeric
        // result into a String by appending an empty string, so 7 becomes "7".
        db.open();
        estacion = new Estacion();
        estacion.setId(db.getIdEstacion(spinner_estacion.getSelectedItem().toString(),transferenciaCortoDto.getComisionadodestino().getId().toString())+"");
        estacion.setNombre(spinner_estacion.getSelectedItem().toString());
        db.close();
    }


    /**
     *
     * Método encargado indicar a la aplicacion que debe regresar
     * al menú principal.
     *
     */

    public void menu(View view){
        // Passes the same Cliente and UsuarioDto back to the menu; finish removes this screen so
        // back from the menu does not return here.
        activityIntentRegreso.putExtra("Cliente",cliente);
        activityIntentRegreso.putExtra("UsuarioDto",usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }

    /**
     *
     * Método encargado indicar que debe detenerse la actividad
     *
     */


    @Override
    public void onBackPressed() {
        // Default back handling; unlike menu, no extras are sent anywhere.
        super.onBackPressed();
        finish();
    }


    /**
     *
     * BOTON CONTINUAR
     * Valida que se haya seleccionado una estación y que exista conexión a Internet,
     * y después consulta el estado de la transferencia.
     *
     */


    public void continuar(View view) {



        // A row is treated as unselected when its text equals the placeholder, so a station whose
        // name equals that text would also be rejected.
        if(spinner_estacion.getSelectedItem().toString().equals(InfoEntradaActivity.this.getString(R.string.estacion))){
            Toast.makeText(this, R.string.estacion_requerida,
                    Toast.LENGTH_SHORT).show();
        }else{
            // Connectivity is checked only after a station is chosen, and the request is made only
            // when both checks pass.
            if(!isOnlineNet()){
                Toast.makeText(this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
            }else{

                loadJSONEstadoTransferencia();

            }

        }
    }


    /**
     *
     * Método encargado de validar si el dispsitivo tiene conexión a Internet.
     *
     */

    public Boolean isOnlineNet() {
        try {
            // Sends one ping with a 2 second deadline to the host from resources; waitFor blocks
            // the calling thread until ping exits. Exit code 0 means a reply came back, any other
            // code gives false, and any exception, such as a missing ping binary, also gives
            // false.
            Process p = java.lang.Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));
            int val           = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }




    /**
     *
     * Método encargado realizar la llamada del servicio web que obtiene el detalle de la transferencia,
     * para poder pasar a la actividad de escaneo de la entrada.
     *
     */




    private void loadJSONEstadoTransferencia(){

        // LOWER_CASE_WITH_UNDERSCORES maps a Java field such as comisionadoOrigen to the JSON name
        // comisionado_origen, both for the request body and for the parsed response.
        Gson gson2 = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        // Shown before the call. Every path in onResponse and onFailure dismisses it.
        progressDialog.show();

        // A new Retrofit client is built on each call, using the base URL from resources and the
        // Gson settings above.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson2))
                .build();

        ConsumoWSMovil request = retrofit.create(ConsumoWSMovil.class);
        // The request body carries only the transfer id, converted to a String; the user's token
        // is passed as the first argument.
        IDTAG idtag = new IDTAG();
        idtag.setId(transferenciaCortoDto.getId().toString());


        Call<DetalleTransferenciaDto> call = request.gettransferenciaestado(usuarioDto.getToken(),idtag);
        // enqueue returns at once; the result arrives later in one of the two callbacks.
        call.enqueue(new Callback<DetalleTransferenciaDto>() {
            @Override
            public void onResponse(Call<DetalleTransferenciaDto> call, Response<DetalleTransferenciaDto> response) {


                try {
                    // errorBody is set for non-2xx replies. Every status, and an error body that
                    // is empty or not JSON, only closes the dialog, with no message to the user.
                    if(response.errorBody()!=null){
                        // The error body is read as text once and parsed as JSON before mapping it
                        // to ErrorResponse.
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();

                        ErrorResponse errorResponse = gson.fromJson(mJson, ErrorResponse.class);

                        // A JSON null maps to 0 and reaches default; 401, 500 and every other
                        // status close the dialog in the same way.
                        switch (errorResponse == null ? 0 : errorResponse.getStatus()) {

                            case 401:{
                                progressDialog.dismiss();
                                break;
                            }

                            case 500:{                               progressDialog.dismiss();
                                break;
                            }

                            default:{  progressDialog.dismiss();
                                break;
                            }
                        }




                    }else{

                        // A body is parsed only for successful replies.
                        DetalleTransferenciaDto detalle = response.body();


                        if(detalle!=null){

                            activityIntentInicio.putExtra("Cliente",cliente);
                            activityIntentInicio.putExtra("UsuarioDto",usuarioDto);
                            activityIntentInicio.putExtra("DetalleTransferenciaDto",detalle);
                            activityIntentInicio.putExtra("TransferenciaCortoDto",transferenciaCortoDto);
                            // estacion is whatever validarEstacion last stored from the spinner
                            // selection.
                            activityIntentInicio.putExtra("Estacion",estacion);

                            startActivity(activityIntentInicio);
                            // Ends this screen so back from the scan screen does not return here.
                            finish();

                        }else{
                            // Shows this literal text when a successful reply has an empty body;
                            // the screen stays open.
                            Toast.makeText(InfoEntradaActivity.this,"null detalle", Toast.LENGTH_LONG).show();
                        }
                        // Runs for both the null and the non-null detail, after the next activity
                        // is started.
                        progressDialog.dismiss();

                    }

                } catch (IOException | JsonParseException e) {
                    // Covers failing to read the error body or parsing it when it is not JSON;
                    // only the dialog is closed.
                    progressDialog.dismiss();
                }

            }
            @Override
            public void onFailure(Call<DetalleTransferenciaDto> call, Throwable t) {

                // Network or conversion failures close the dialog without any message.
                progressDialog.dismiss();
            }
        });
      }



}
