/*
 * Shows the scans recorded for one audit. onCreate reads the user, client and audit from the
 * intent extras, then sets up the menu icon and a loading dialog. Only if a single ping to a
 * configured host succeeds does it ask the web service for the audit's scans. The asynchronous
 * reply fills the list through adapterListAuditoriaEscaneo. The menu icon leaves for MenuActivity
 * with the user and client. Back returns to AuditoriaResumenActivity and also passes the audit.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.auditoria;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.adapterListAuditoriaEscaneo;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.Focalizada.AuditoriaResumenActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EscaneadosMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EscaneoData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AuditoriaEscaneosActivity extends AppCompatActivity {
    private UsuarioDto data;
    private Cliente cliente;
    private AuditoriaMovil dataAuditoria;
    private ImageView imageview_menu;
    private Intent activityIntentMenu, activityIntentResumen;
    ListView listPedidos;
    adapterListAuditoriaEscaneo adapter;
    List<EscaneoData> listPed;
    private static DatabaseAccess db;
    /**
     * Holds the body of the last successful response. It stays null until a reply arrives.
     */
    public Collection<EscaneadosMovil> escaneadosMovils;
    /**
     * Created once in onCreate and shown before each request. Every callback path dismisses it, so
     * it never stays on screen after a reply or failure.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auditoria_escaneos);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);
        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDos(v);
            }
        });
        setSupportActionBar(toolbar);
        // The request reads the token from data and the id from dataAuditoria, so the UsuarioDto
        // and AuditoriaMovil extras must be present before the request is made.
        data = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        dataAuditoria = (AuditoriaMovil) getIntent().getSerializableExtra("AuditoriaMovil");
        // Both intents are built once and reused. Extras are added only at navigation time, by
        // menuDos and menu.
        activityIntentMenu = new Intent(this, MenuActivity.class);
        activityIntentResumen = new Intent(this, AuditoriaResumenActivity.class);
        listPedidos = (ListView) findViewById(R.id.list_pedidos);
        db = DatabaseAccess.getInstance(this);
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.cargando));
        progressDialog.setCanceledOnTouchOutside(false);

        // The check waits for ping to exit, up to its two-second deadline, before the request
        // starts. When offline, only a toast is shown and the list stays empty.
        if (isOnlineNet()){
            loadJSONCgetAuditoriaEscaneos();
        }else{
            Toast.makeText(this,
                    R.string.conexion_internet,
                    Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Opens the main menu with the user and client but not the audit. finish removes this screen
     * from the back stack.
     */
    public void menuDos(View v){
        activityIntentMenu.putExtra("UsuarioDto", data);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        finish();
    }
    // Checks connectivity by pinging a public host once
    public Boolean isOnlineNet() {

        try {
            // -c 1 sends one echo request and -w 2 caps the wait at two seconds. Exit status 0
            // means a reply came back; any other status counts as offline. Any exception from exec
            // or waitFor, such as an interrupted wait, also returns false.
            Process p = Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));
            int val = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Back does not pop to the previous screen. It opens the summary screen explicitly with
        // user, client and audit, then finishes this one.
        menu();
    }
    public void menu(){

        activityIntentResumen.putExtra("UsuarioDto", data);
        activityIntentResumen.putExtra("Cliente", cliente);
        activityIntentResumen.putExtra("AuditoriaMovil", dataAuditoria);
        startActivity(activityIntentResumen);
        finish();
    }
    private void loadJSONCgetAuditoriaEscaneos() {
        // Maps camelCase Java fields to snake_case JSON keys. For example, a field idAuditoria is
        // read from the key id_auditoria.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        // A new Retrofit client is built for each load, with the base URL taken from the URL_BASE
        // string resource.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        // Shown before enqueue so it covers the whole round trip until one of the callbacks
        // dismisses it.
        progressDialog.show();
        ConsumoWSMovil cws = retrofit.create(ConsumoWSMovil.class);

        // The user's token goes with the request, and the audit id is turned into text with
        // toString.
        Call<Collection<EscaneadosMovil>> call = cws.getEscaneados(data.getToken(), dataAuditoria.getId().toString());
        // On Android, Retrofit runs the request off the main thread and delivers both callbacks on
        // the main thread. That is why they can touch the list view and the dialog directly.
        call.enqueue(new Callback<Collection<EscaneadosMovil>>() {
            @Override
            public void onResponse(Call<Collection<EscaneadosMovil>> call, Response<Collection<EscaneadosMovil>> response) {
                try {
                    // A non-null error body means a non-2xx response. It is parsed as
                    // ErrorResponse, and every status only dismisses the dialog. An empty body
                    // parses to null and counts as an unknown status.
                    if (response.errorBody() != null) {

                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(mJson, ErrorResponse.class);
                        switch (errorResponse == null ? 0 : errorResponse.getStatus()) {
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
                    } else {

                        escaneadosMovils = response.body();
                        if (!escaneadosMovils.isEmpty()) {
                            // The body is a Collection but the adapter takes a List, so the items
                            // are copied into a new ArrayList in iteration order. An empty result
                            // skips this block, so the list view gets no adapter and stays blank.
                            List<EscaneadosMovil> pedidos = new ArrayList<>();
                            Long id = 0L;

                            for (EscaneadosMovil obj_pedido : escaneadosMovils) {
                                pedidos.add(obj_pedido);
                            }
                            adapter = new adapterListAuditoriaEscaneo(pedidos, AuditoriaEscaneosActivity.this);
                            listPedidos.setAdapter(adapter);
                        }
                        progressDialog.dismiss();
                    }
                } catch (IOException | JsonParseException e) {
                    // An unreadable or non-JSON error body (e.g. a gateway's HTML page) is handled
                    // as an unknown status.
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<Collection<EscaneadosMovil>> call, Throwable t) {
                // Reached on transport failures and when a success body cannot be converted. The
                // dialog is removed and the list keeps whatever it showed before.
                progressDialog.dismiss();
            }
        });
    }
}
