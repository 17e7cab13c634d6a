/*
 * Shows the closing screen of a focused audit and sends its final comments to the server. onCreate
 * reads the user, client and audit from the launching Intent's extras, builds the three navigation
 * Intents and calls chargeInfo, which copies the audit into the labels. Station, product and brand
 * lists with several entries show only their first value, and onClick opens a list dialog for
 * them. Sending first pings a host through isOnlineNet, then posts the audit id and comment text
 * with Retrofit. A successful reply, or having no connection, moves to the pending audits screen,
 * while a server error keeps the user here; Back goes to the summary screen.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.auditoria.Focalizada;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.AdapterListDosItem;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.inicio.AuditoriaPendienteActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaComentarios;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EscaneadosAuditoria;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EstacionesData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Acts as its own click listener so the station, model and brand labels share one onClick, which
 * tells them apart by view identity.
 */
public class AuditoriaFinActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Logged-in user from the "UsuarioDto" extra. Its name fills the auditor label and its token
     * goes with the finish request; chargeInfo and loadJSONfinalizarAuditoria read it without a
     * null check.
     */
    private UsuarioDto datauser;
    private TextView txt_tipo;
    private TextView txt_fecha;
    private TextView txt_comicionado;
    private TextView txt_estacion;
    private TextView txt_modelo;
    private TextView txt_marca;
    private TextView txt_escaneado;
    private TextView txt_prov_valido;
    private TextView txt_prod_no_valido;
    private TextView txt_prod_esperados;
    private EditText txt_comentarios;
    private TextView txt_auditor;
    /**
     * Audit being closed, from the "AuditoriaMovil" extra. chargeInfo reads it without a null
     * check, and it is passed on unchanged to the summary and pending screens.
     */
    private AuditoriaMovil data;
    private Cliente cliente;
    private static DatabaseAccess db;
    private ImageView imageview_menu;
    /**
     * Created once in onCreate and reused. Each navigation puts its extras again before starting,
     * so later values overwrite earlier ones under the same keys.
     */
    private Intent activityIntentMenu, activityIntentPendiente, activityIntentresumen;
    private Button button_enviar;
    private ProgressDialog progressDialog;
    /**
     * Markers set to VISIBLE only when their list (stations, products, brands) has two or more
     * entries, and to GONE otherwise, hinting that the neighbouring value opens the full list.
     */
    private TextView lb_space2;
    private TextView lb_space;
    private TextView lb_puntos;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auditoria_fin);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The three extras are cast without checks, so the caller must supply them under these
        // exact keys; the same keys are used when passing them on.
        datauser = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        data = (AuditoriaMovil) getIntent().getSerializableExtra("AuditoriaMovil");
        db = DatabaseAccess.getInstance(this);
        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);
        button_enviar = (Button) findViewById(R.id.button_enviar);
        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuDos(view);
            }
        });
        // Shown in loadJSONfinalizarAuditoria and dismissed by its callbacks; touching outside the
        // dialog does not close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Cargando...");
        progressDialog.setCanceledOnTouchOutside(false);
        lb_space2 = (TextView) findViewById(R.id.lb_space2);
        lb_space = (TextView) findViewById(R.id.lb_space);
        lb_puntos = (TextView) findViewById(R.id.lb_puntos);
        activityIntentPendiente = new Intent(AuditoriaFinActivity.this, AuditoriaPendienteActivity.class);
        activityIntentMenu = new Intent(AuditoriaFinActivity.this, MenuActivity.class);
        activityIntentresumen = new Intent(AuditoriaFinActivity.this, AuditoriaResumenActivity.class);

        // Runs last because it needs data and datauser, which are loaded above.
        chargeInfo();
    }
    /**
     * Goes to the main menu with only the user and client, dropping the audit, and finishes so
     * this screen is not kept on the back stack.
     */
    public void menuDos(View view) {
        activityIntentMenu.putExtra("UsuarioDto", datauser);
        activityIntentMenu.putExtra("Cliente", cliente);
        this.startActivity(activityIntentMenu);
        finish();
    }


    private void chargeInfo() {
        txt_tipo = (TextView) findViewById(R.id.txt_tipo);
        txt_fecha = (TextView) findViewById(R.id.txt_fecha);
        txt_auditor = (TextView) findViewById(R.id.txt_auditor);
        txt_comicionado = (TextView) findViewById(R.id.txt_comicionado);
        txt_estacion = (TextView) findViewById(R.id.txt_estacion);
        txt_modelo = (TextView) findViewById(R.id.txt_modelo);
        txt_marca = (TextView) findViewById(R.id.txt_marca);
        txt_escaneado = (TextView) findViewById(R.id.txt_prod_escaneado);
        txt_prov_valido = (TextView) findViewById(R.id.txt_producto_valido);
        txt_prod_no_valido = (TextView) findViewById(R.id.txt_producto_novalido);
        txt_prod_esperados = (TextView) findViewById(R.id.txt_prod_esperados);
        txt_comentarios = (EditText) findViewById(R.id.edt_comentarios);
        txt_comicionado.setText(data.getComisionado());
        lb_space2 = (TextView) findViewById(R.id.lb_space2);
        lb_space = (TextView) findViewById(R.id.lb_space);
        lb_puntos = (TextView) findViewById(R.id.lb_puntos);
        // Both the due date and today are reduced to yyyy-MM-dd, so the comparison below works per
        // day: a due date equal to today counts as on time.
        SimpleDateFormat sfd  = new  SimpleDateFormat("yyyy-MM-dd");
        Date fechaTerminar;
        String cadena ;
        cadena = data.getFecha();
        Date date ;
        txt_auditor.setText(datauser.getNombre());
        try {
            // If the audit date does not match the pattern, parsing throws before txt_fecha is
            // set, so the date label stays empty and the type label keeps its layout color.
            fechaTerminar = sfd.parse(cadena);
           Calendar calendario = GregorianCalendar.getInstance();
           // The date label shows today's date, not the audit's. Today is formatted and then
           // parsed back so that both Dates fall at midnight and equals can match.
           String dateNow= sfd.format(calendario.getTime());
            txt_fecha.setText(dateNow);
            date =sfd.parse(dateNow);
            // Overdue audits are red, current ones green; states 3 and 4 override the color
            if (fechaTerminar.after(date) || fechaTerminar.equals(date)) {
               txt_tipo.setTextColor(getResources().getColor(R.color.verde));
               if (data.getIdestadoauditoria() == 3L) {
                   txt_tipo.setTextColor(getResources().getColor(R.color.amarillo));
              }
               if (data.getIdestadoauditoria() == 4L) {
                   txt_tipo.setTextColor(getResources().getColor(R.color.azul));
               }
           } else {
               // Worked cases: an overdue audit in state 4 ends blue, one in state 3 ends yellow,
               // and one in any other state stays red.
               txt_tipo.setTextColor(getResources().getColor(R.color.rojo));
              if (data.getIdestadoauditoria() == 3L) {
                   txt_tipo.setTextColor(getResources().getColor(R.color.amarillo));
              }
               if (data.getIdestadoauditoria() == 4L) {
                   txt_tipo.setTextColor(getResources().getColor(R.color.azul));
              }
          }
      } catch (ParseException e) {
           e.printStackTrace();
       }
        if (data.getTipoauditoria() != null)
            txt_tipo.setText(data.getTipoauditoria());

        if (data.getEstacion() != null && !data.getEstacion().isEmpty()) {
            // With more than one station, only the first is shown. It is underlined, colored blue
            // and made clickable, and onClick opens the full list. A single station is shown as
            // plain text with no click listener, and an empty list shows none.
            if (data.getEstacion().size() > 1) {
                SpannableString modelo = new SpannableString(data.getEstacion().get(0));
                modelo.setSpan(new UnderlineSpan(), 0, data.getEstacion().get(0).length(), 0);
                txt_estacion.setText(modelo);
                lb_space2.setVisibility(View.VISIBLE);
                txt_estacion.setTextColor(getResources().getColor(R.color.azul));
                txt_estacion.setOnClickListener(this);
            } else {
                txt_estacion.setText(data.getEstacion().get(0));
                lb_space2.setVisibility(View.GONE);
            }
        } else {
            lb_space2.setVisibility(View.GONE);
        }

        // Each qualifying entry overwrites all four labels, so when several entries have both
        // counts the last one wins; entries missing either count are skipped.
        if (data.getEscaneadoauditoria() != null) {
            for (EscaneadosAuditoria da : data.getEscaneadoauditoria()) {
                if (da.getAescanear() != null && da.getEscaneados() != null) {
                    // Getters and labels are paired as written: the not-scanned count goes to the
                    // not-valid label and the to-scan count goes to the valid label.
                    txt_prod_no_valido.setText(da.getNoescaneados());
                    txt_prod_esperados.setText(da.getTotal());
                    txt_escaneado.setText(da.getEscaneados());
                    txt_prov_valido.setText(da.getAescanear());

                }
            }
        }

        // Prefills the editable box with the stored comment; enviar sends whatever text the box
        // holds at that moment.
        txt_comentarios.setText(data.getComentariosauditoria());

        // Products feed the model label and lb_space under the same one-versus-many rule as
        // stations, and the link opens the product dialog in onClick.
        if (data.getProducto() != null && !data.getProducto().isEmpty()) {
            if (data.getProducto().size() > 1) {
                SpannableString producto = new SpannableString(data.getProducto().get(0));
                producto.setSpan(new UnderlineSpan(), 0, data.getProducto().get(0).length(), 0);
                txt_modelo.setText(producto);
                txt_modelo.setOnClickListener(this);
                lb_space.setVisibility(View.VISIBLE);
                txt_modelo.setTextColor(getResources().getColor(R.color.azul));
            } else {
                txt_modelo.setText(data.getProducto().get(0));
                lb_space.setVisibility(View.GONE);
             }
        } else {
            lb_space.setVisibility(View.GONE);
        }



        // Brands follow the same rule with lb_puntos. The count here includes duplicates, so a
        // list of A and A still shows a link even though its dialog lists a single brand.
        if (data.getMarca() != null && !data.getMarca().isEmpty()) {
            if (data.getMarca().size() > 1) {
                SpannableString marca = new SpannableString(data.getMarca().get(0));
                marca.setSpan(new UnderlineSpan(), 0, data.getMarca().get(0).length(), 0);
                txt_marca.setText(marca);
                txt_marca.setOnClickListener(this);
                txt_marca.setTextColor(getResources().getColor(R.color.azul));
                lb_puntos.setVisibility(View.VISIBLE);
            } else {
                lb_puntos.setVisibility(View.GONE);
                txt_marca.setText(data.getMarca().get(0));
            }
        } else {
            lb_puntos.setVisibility(View.GONE);
            }
    }

    /**
     * Checks connectivity first, blocking until the ping ends. Online, it sends only the audit id
     * and the current comment text. Offline, it shows the no-connection message and still goes to
     * the pending screen without sending anything.
     */
    public void enviar(View view) {
        if (isOnlineNet()) {
            AuditoriaComentarios auditoriaComentarios = new AuditoriaComentarios();
            auditoriaComentarios.setId(data.getId());
            auditoriaComentarios.setComentariosauditoria(txt_comentarios.getText().toString());
            loadJSONfinalizarAuditoria(auditoriaComentarios);
        } else {
           Toast.makeText(AuditoriaFinActivity.this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
           finalizar();
       }
    }

    /**
     * In this class the listener is set only in chargeInfo, and only for lists with two or more
     * entries, so the list read for the clicked label is non-null.
     */
    @Override
    public void onClick(View v) {
       if (v.equals(txt_modelo)) {
           // Products keep their original order, are numbered from 1 and keep duplicates, so A, B,
           // A gives the rows 1 A, 2 B and 3 A.
           List<EstacionesData> list = new ArrayList<EstacionesData>();
           int cont = 0;
           for (String productos : data.getProducto()) {
               cont++;
               EstacionesData estacionesData = new EstacionesData();
               estacionesData.setItems(cont + "");
               estacionesData.setEstacion(productos);
               list.add(estacionesData);
           }
           // The three dialogs share one layout and one adapter; only the title and the column
           // headers differ.
           final Dialog dialog = new Dialog(this);
           dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
           dialog.setContentView(R.layout.dialog_custom_estaciones);
           ListView listView = (ListView) dialog.findViewById(R.id.list_estaciones);
           TextView txt_titulo = (TextView) dialog.findViewById(R.id.txt_titulo);
           TextView txt_uno = (TextView) dialog.findViewById(R.id.txt_uno);
           TextView txt_dos = (TextView) dialog.findViewById(R.id.txt_dos);
           txt_titulo.setText(R.string.Producto);
           txt_uno.setText(R.string.Producto);
           txt_dos.setText(R.string.item);
           dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
           listView.setAdapter(new AdapterListDosItem(list, this));
           dialog.show();
       }

        if (v.equals(txt_marca)) {
            List<EstacionesData> list = new ArrayList<EstacionesData>();
            int cont = 0;
            List<String> SinRepetidos = new ArrayList<String>();
            // Drop duplicate brands before listing them
            Map<String, String> map = new HashMap<String, String>(data.getMarca().size());
            for(String cadena : data.getMarca()){
                map.put(cadena,cadena);
            }
            System.out.println("Lista sin repetidos:");
            // A HashMap iterates in no guaranteed order, so the numbering need not follow the
            // original list: A, B, A yields two rows, numbered 1 and 2 in hash order.
            for(Map.Entry<String, String> entry : map.entrySet()){
              SinRepetidos.add(entry.getValue());
            }
            for (String marca : SinRepetidos) {
                cont++;
                EstacionesData estacionesData = new EstacionesData();
                estacionesData.setItems(cont + "");
                estacionesData.setEstacion(marca);
                list.add(estacionesData);
            }
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_custom_estaciones);
            ListView listView = (ListView) dialog.findViewById(R.id.list_estaciones);
            TextView txt_titulo = (TextView) dialog.findViewById(R.id.txt_titulo);
            TextView txt_uno = (TextView) dialog.findViewById(R.id.txt_uno);
            TextView txt_dos = (TextView) dialog.findViewById(R.id.txt_dos);
            txt_titulo.setText(R.string.marca);
            txt_uno.setText(R.string.marca);
            txt_dos.setText(R.string.item);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            listView.setAdapter(new AdapterListDosItem(list, this));
            dialog.show();
        }

        if (v.equals(txt_estacion)) {
            // Stations get no item number, unlike products and brands, and duplicates are kept.
            List<EstacionesData> list = new ArrayList<EstacionesData>();
            for (String estacion : data.getEstacion()) {
                EstacionesData estacionesData = new EstacionesData();
                estacionesData.setEstacion(estacion);
                list.add(estacionesData);
            }
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_custom_estaciones);
            ListView listView = (ListView) dialog.findViewById(R.id.list_estaciones);
            TextView txt_titulo = (TextView) dialog.findViewById(R.id.txt_titulo);
            TextView txt_uno = (TextView) dialog.findViewById(R.id.txt_uno);
            TextView txt_dos = (TextView) dialog.findViewById(R.id.txt_dos);
            txt_titulo.setText(R.string.estacion);
            txt_uno.setText(R.string.estacion);
            txt_dos.setText(R.string.item);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            listView.setAdapter(new AdapterListDosItem(list, this));
            dialog.show();
        }
    }

    /**
     * Back starts a new summary screen carrying all three extras and finishes this one, instead of
     * returning to whatever is on the back stack.
     */
    @Override
    public void onBackPressed() {
        activityIntentresumen.putExtra("UsuarioDto", datauser);
        activityIntentresumen.putExtra("Cliente", cliente);
        activityIntentresumen.putExtra("AuditoriaMovil", data);
        startActivity(activityIntentresumen);
        finish();
    }

    // Connectivity check by pinging an external host once
    public Boolean isOnlineNet() {

        try {
            // Runs the system ping for one packet with a two-second deadline and waits for it to
            // exit. Exit code 0 means a reply came back; any other code, or any exception such as
            // a missing ping binary or an interrupted wait, gives false.
            Process p = Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));
            int val = p.waitFor();
            boolean reachable = (val == 0);

            return reachable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Builds a new Gson and Retrofit client on every call. The naming policy maps camelCase Java
     * fields to lower_case_with_underscores JSON names for the request and the parsed reply.
     */
    private void loadJSONfinalizarAuditoria(AuditoriaComentarios req) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();


        // Shown before enqueue and dismissed inside the callbacks.
        progressDialog.show();
        
        ConsumoWSMovil service = retrofit.create(ConsumoWSMovil.class);
        // The user's token is passed as the first argument of finalizarAuditoria; how it is sent
        // is decided by that interface.
        Call<AuditoriaMovil> call = service.finalizarAuditoria(datauser.getToken(), req);
        // enqueue runs the request off the main thread. Retrofit on Android delivers both
        // callbacks on the main thread, so they can show Toasts and dismiss the dialog.
        call.enqueue(new Callback<AuditoriaMovil>() {
            @Override
            public void onResponse(Call<AuditoriaMovil> call, Response<AuditoriaMovil> response) {
                try {
                    // A non-null errorBody means a non-2xx status, and in that case body() is
                    // null.
                    if(response.errorBody() != null){
                        JsonParser parser = new JsonParser();
                        JsonElement mJson =  parser.parse(response.errorBody().string());
                        // The error body is parsed with a plain Gson that has no underscore naming
                        // policy, so the fields of ErrorResponse must match the JSON names as
                        // declared.
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(mJson, ErrorResponse.class);

                        // Every status shows the same "not saved" message, closes the progress
                        // dialog and leaves the user on this screen. An empty body parses to null
                        // and counts as an unknown status.
                        switch (errorResponse == null ? 0 : errorResponse.getStatus()){
                            case 401: {
                                Toast.makeText(AuditoriaFinActivity.this, R.string.noguardarA, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            }
                            case 500: {
                                Toast.makeText(AuditoriaFinActivity.this, R.string.noguardarA, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            }
                            default: {
                                Toast.makeText(AuditoriaFinActivity.this, R.string.noguardarA, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            }
                        }

                    }else {
                        // The content of the reply is not used. Only its presence triggers
                        // finalizar, which passes on the audit this screen started with.
                        AuditoriaMovil auditoriaMovil = response.body();
                        if (auditoriaMovil != null) {
                            progressDialog.dismiss();
                            finalizar();
                        }
                        System.out.println("entro al auditoria movil");
                    }
                } catch (IOException | JsonParseException e) {
                    // An unreadable or non-JSON error body (e.g. a gateway's HTML page) is handled
                    // as an unknown status.
                    Toast.makeText(AuditoriaFinActivity.this, R.string.noguardarA, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }


            @Override
            public void onFailure(Call<AuditoriaMovil> call, Throwable t) {
                // Called when no HTTP response arrives or the reply cannot be converted. The user
                // stays on this screen and can send again.
                Toast.makeText(AuditoriaFinActivity.this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

        });
    }

    /**
     * Opens the pending audits list with the user, the client and the original audit, then
     * finishes so that Back from there does not return here.
     */
    public void finalizar(){
        activityIntentPendiente.putExtra("UsuarioDto", datauser);
        activityIntentPendiente.putExtra("Cliente", cliente);
        activityIntentPendiente.putExtra("AuditoriaMovil", data);

        this.startActivity(activityIntentPendiente);
        finish();
    }
}
