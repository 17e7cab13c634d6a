/*
 * Lets a user read an RFID tag with a UART UHF reader and look up matching transfers on a web
 * service for the client passed in. onCreate takes UsuarioDto and Cliente from the starting
 * Intent, prepares the reader and sets a starting power. The power icon opens a dialog, and the
 * level chosen there is mapped to a reader power. The read button runs play, then getTag, then
 * loadJSONBusquedaEpc, whose callback either shows a no-result dialog or opens InfoEntradaActivity
 * with the first transfer found. The menu icon and the back key both return to MenuActivity with
 * the same two extras and finish this screen.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.transferencia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.rscja.deviceapi.RFIDWithUHFUART;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TransferenciaBusquedaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TransferenciaCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TransferenciaEntradaActivity extends AppCompatActivity {

    private ImageView imageview_menu;
    private ImageView imageview_potencia;
    private RelativeLayout layoutlector;
    private UsuarioDto usuarioDto;
    /**
     * Built once in onCreate and reused; menu and onBackPressed put the same extras on it each
     * time, replacing the earlier values under the same keys.
     */
    private Intent activityIntentRegreso;
    private Intent activityChangeIntentMenu;
    /**
     * Reused for each successful search, so each put call replaces the extras left by an earlier
     * search.
     */
    private Intent activityIntentinfoEntrada;
    /**
     * Shown when a search starts; the error, success, parse-error and failure paths of the
     * callback each dismiss it.
     */
    private ProgressDialog progressDialog;
    private Button button_leerTag;
    private DatabaseAccess db;
    /**
     * Option labels for the power spinner; cleared each time the dialog opens so entries are not
     * appended twice.
     */
    private List<String> valuesPotencia = new ArrayList<>();
    private Cliente cliente;
    /**
     * Holds the no-result dialog so that its close listener dismisses the same instance that was
     * shown.
     */
    private Dialog dialog;





    Boolean loopFlag;
    /**
     * Stays null only if getInstance itself throws in onCreate; play checks for null before any
     * read.
     */
    public RFIDWithUHFUART mReader;

    /**
     * Created from a raw resource; in the code here it is only stopped, when a search response
     * succeeds.
     */
    MediaPlayer mp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tranferencia_entrada);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);
        layoutlector = (RelativeLayout) findViewById(R.id.layoutlector);
        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);

        // Touching outside does not close it, so it stays until the search callback dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.buscando_información));
        progressDialog.setCanceledOnTouchOutside(false);

        // Both extras are passed on to every screen this activity opens; a missing extra gives
        // null here, and usuarioDto is dereferenced when a search starts.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");


        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu(view);
            }
        });

        imageview_potencia = (ImageView) findViewById(R.id.imageview_potencia);
        imageview_potencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                potencia();
            }
        });
        button_leerTag= (Button) findViewById(R.id.button_leerTag);

        mp = MediaPlayer.create(this, R.raw.quietest_snd);
        db = DatabaseAccess.getInstance(this);
        activityIntentRegreso = new Intent(this, MenuActivity.class);
        activityIntentinfoEntrada = new Intent(this, InfoEntradaActivity.class);

        // Reader setup turns the power on only if it is off, then applies the starting power and
        // the filter. Any failure shows the reader-status message and skips the remaining setup,
        // but the listeners and intents above are already in place.
        try {
            mReader = RFIDWithUHFUART.getInstance();
            if (!mReader.isPowerOn()){
                mReader.init();
            }
            // Starting power until the user picks a level in the power dialog, which can set 30,
            // 24, 18, 12 or 6.
            mReader.setPower(15);
            mReader.setFilter(1,32,8,"35");
        } catch (Exception ex) {
            Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
            return;
        }
    }



    /**
     * Builds a new dialog on every tap; the local dialog shadows the field, so this dialog is kept
     * apart from the no-result dialog.
     */
    private void potencia() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_potencia_lector);
        dialog.show();
        Button guardar = (Button) dialog.findViewById(R.id.button_guardar);
        Button cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        final Spinner spinner_potencia = (Spinner) dialog.findViewById(R.id.spinner_potencia);

        valuesPotencia.clear();

        // The first entry is a header label; the five after it are the labels that potenciaLector
        // recognizes.
        valuesPotencia.add(getString(R.string.potencia));
        valuesPotencia.add(getString(R.string.alta));
        valuesPotencia.add(getString(R.string.medio_alta));
        valuesPotencia.add(getString(R.string.medio));
        valuesPotencia.add(getString(R.string.medio_bajo));
        valuesPotencia.add(getString(R.string.bajo));

        ArrayAdapter<String> dataAdapterpotencia = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, valuesPotencia);
        dataAdapterpotencia.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_potencia.setAdapter(dataAdapterpotencia);

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // A selection whose text is the literal "Potencia:" does nothing; any other text
                // goes to potenciaLector, which changes nothing for text that matches none of the
                // five level labels.
                if (spinner_potencia.getSelectedItem().toString().equals("Potencia:")){
                }else {
                    potenciaLector(spinner_potencia.getSelectedItem().toString());
                }
            }

        });
    }

    /**
     * Compares the label with each level string and sets the matching power; for example, the
     * medio_bajo label sets 12. A label that matches none leaves the power unchanged, and reader
     * errors show the reader-status message instead of propagating.
     */
    private void potenciaLector(final String nivel) {
        if (mReader != null) {
            try {
                if (nivel.equals(getString(R.string.alta))) {
                    mReader.setPower(30);
                }
                if (nivel.equals(getString(R.string.medio_alta))) {
                    mReader.setPower(24);
                }
                if (nivel.equals(getString((R.string.medio)))) {
                    mReader.setPower(18);
                }
                if (nivel.equals(getString(R.string.medio_bajo))) {
                    mReader.setPower(12);
                }
                if (nivel.equals(getString(R.string.bajo))) {
                    mReader.setPower(6);
                }
            } catch (Exception ex) {
                Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void play(View view) {
        // Without a reader (getInstance threw in onCreate) the button does nothing.
        if (mReader != null) {
            getTag ();
        }
    }


    /**
     * Passes the arguments to readData as written. A null result means nothing was read, and the
     * user is told so. Any other result is sent as the EPC in a search. Reached only through play,
     * which has already checked that mReader is not null.
     */
    public void getTag () {
        String epc = mReader.readData(String.format("%0" + 8 + "d", 0),1, 2, 6);

        if(epc != null){
            loadJSONBusquedaEpc(epc);
        }else{
            Toast.makeText(this, R.string.msg_tid, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a new Gson and Retrofit client for each search. The Gson writes camel-case fields as
     * lower-case names with underscores, so a field someField goes out as some_field. The request
     * carries the user's token and a search DTO holding a one-element client list and the read
     * EPC, and its result is handled asynchronously in the callback.
     */
    private void loadJSONBusquedaEpc(String epc){

        TransferenciaBusquedaDto transferenciaBusquedaDto = new TransferenciaBusquedaDto();
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(getResources().getString(R.string.URL_BASE)).addConverterFactory(GsonConverterFactory.create(gson)).build();
        ConsumoWSMovil service = retrofit.create(ConsumoWSMovil.class);

        List<Cliente> clientes = new ArrayList<>();
        clientes.add(cliente);
        transferenciaBusquedaDto.setClientes(clientes);
        transferenciaBusquedaDto.setEpc(epc);
        Call<Collection<TransferenciaCortoDto>> calT = service.gettransferenciaBusqueda(usuarioDto.getToken(), transferenciaBusquedaDto);
        calT.enqueue(new Callback<Collection<TransferenciaCortoDto>>() {

            @Override
            public void onResponse(Call<Collection<TransferenciaCortoDto>> call, Response<Collection<TransferenciaCortoDto>> response) {
                try {
                    // Every error status, 401 and 500 included, and an error body that is empty or
                    // not JSON, only closes the progress dialog. No message is shown.
                    if (response.errorBody()!=null){
                        JsonParser parser = new JsonParser();
                        JsonElement mJson =  parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse error = gson.fromJson(mJson, ErrorResponse.class);
                        // An error body that parses to JSON null gives a null ErrorResponse, which
                        // is treated as status 0 and falls to the default case.
                        switch (error == null ? 0 : error.getStatus()) {
                            case 401:
                                progressDialog.dismiss();
                                break;
                            case 500:
                                progressDialog.dismiss();
                                break;
                            default:
                                progressDialog.dismiss();
                                break;
                        }
                        return;
                    }else{
                        // Stops the media player on every successful response, before the body is
                        // examined.
                        mp.stop();
                        Collection<TransferenciaCortoDto> list = response.body();
                        // An empty result shows the no-result dialog and keeps the user on this
                        // screen.
                        if (list.isEmpty()){
                            progressDialog.dismiss();
                            showDialogLlorando();
                        }else{
                            // Only the first transfer in the result is passed on; it is copied
                            // into a List because Collection has no index access.
                            List<TransferenciaCortoDto> tranferenciaDto = new ArrayList<>();
                            tranferenciaDto.addAll(list);
                            activityIntentinfoEntrada.putExtra("Cliente",cliente);
                            activityIntentinfoEntrada.putExtra("UsuarioDto", usuarioDto);
                            // The cast compiles for any object but succeeds at runtime only if the
                            // DTO class implements Serializable.
                            activityIntentinfoEntrada.putExtra("TransferenciaCortoDto",(Serializable) tranferenciaDto.get(0));
                            startActivity(activityIntentinfoEntrada);
                        }
                        // Also reached after startActivity, so the progress dialog is closed as
                        // the next screen opens.
                        progressDialog.dismiss();
                    }
                } catch (IOException | JsonParseException e) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<Collection<TransferenciaCortoDto>> call, Throwable t) {
                // Network failures, such as no connection, only close the progress dialog and show
                // no message.
                progressDialog.dismiss();
            }


        });
    }

    /**
     * Runs a system ping with one packet and a two-second deadline to the host named in a string
     * resource, and treats exit code 0 as reachable. waitFor blocks the calling thread until ping
     * ends, and any exception, interruption included, returns false.
     */
    public Boolean isOnlineNet() {

        try {
            Process p = java.lang.Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));

            int val = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Returns to the menu with the current client and user and finishes this activity so it is not
     * left on the back stack; onBackPressed does the same.
     */
    public void menu(View view) {
        activityIntentRegreso.putExtra("Cliente",cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }

    @Override
    public void onBackPressed() {
        activityIntentRegreso.putExtra("Cliente",cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }

    /**
     * Stores the dialog in the field, which the close icon's listener reads in order to dismiss
     * it.
     */
    private void showDialogLlorando() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_llorando);
        ImageView cerrar = (ImageView) dialog.findViewById(R.id.imageView_cerrar);
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
