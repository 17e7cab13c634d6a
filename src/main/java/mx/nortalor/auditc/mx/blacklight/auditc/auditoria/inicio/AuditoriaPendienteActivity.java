/*
 * Lists the audits still pending for the client received from the previous screen and routes to
 * the history, audit-creation and main-menu screens. onCreate reads the user and client extras,
 * runs a shell ping, and on success starts an asynchronous Retrofit request. The request's
 * callback fills lsit and rebinds the list adapter. The progress dialog shown before the request
 * is closed on every outcome of the callback. Each navigation method puts the same UsuarioDto and
 * Cliente extras on an intent built in onCreate, starts it and finishes this screen, so this
 * screen is never left behind its targets on the back stack.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.auditoria.inicio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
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
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AuditoriaPendienteActivity extends AppCompatActivity {

    private static DatabaseAccess db;
    /**
     * Static, so all instances share the adapter and it outlives the activity that made it. Each
     * onCreate and each successful response replaces it.
     */
    private static adapterListAuditoriasPendientes adapterListAud;

    /**
     * These three intents are created once in onCreate and reused; each call overwrites their
     * extras.
     */
    private Intent activityIntentHistorial;
    private Intent activityIntentCrearAudi;
    private Intent activityIntentMenu;

    private ImageView imageview_menu;
    private boolean time1;
    private Button button_historial, button_agregar_auditoria;
    private UsuarioDto data;
    private Cliente cliente;
    private ProgressDialog progressDialog;

    private ListView listAuditorias;
    private List<AuditoriaData> listAut;
    public Collection<AuditoriaMovil> auditorias;

    /**
     * Backing list for the adapter. It starts empty in onCreate and is appended to only when the
     * response has items.
     */
    List<AuditoriaMovil> lsit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auditoria_pendiente);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        time1 = true;

        db = DatabaseAccess.getInstance(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.cargando));
        progressDialog.setCanceledOnTouchOutside(false);

        listAuditorias = (ListView) findViewById(R.id.list_auditorias_pendientes);
        button_agregar_auditoria = (Button) findViewById(R.id.button_agregar_auditoria);
        button_historial = (Button) findViewById(R.id.button_historial);
        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);

        // Read unchecked; the request uses data.getToken(), and both objects are forwarded to
        // every screen this one opens.
        data = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");

        lsit = new ArrayList<>();

        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu(view);
            }

        });

        // Built after the menu listener is registered, which works because click callbacks are
        // dispatched only after onCreate returns.
        activityIntentHistorial = new Intent(this, AuditoriaHistorialActivity.class);
        activityIntentCrearAudi = new Intent(this, CrearAuditoriaActivity.class);
        activityIntentMenu = new Intent(this, MenuActivity.class);

        // enqueue returns immediately, so this first adapter wraps the still-empty lsit; the
        // callback swaps in a new one once items arrive. When the ping fails, nothing is requested
        // and the list stays without an adapter.
        if (isOnlineNet()) {

            loadJSONCgetAuditoriaEspera();
            adapterListAud = new adapterListAuditoriasPendientes(lsit, AuditoriaPendienteActivity.this, data, cliente);
            listAuditorias.setAdapter(adapterListAud);

        }
    }

    public void menu(View view) {
        activityIntentMenu.putExtra("UsuarioDto", data);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        finish();

    }

    /**
     * Same steps as menu, but without a View parameter so onBackPressed can call it.
     */
    public void menuCasa() {
        activityIntentMenu.putExtra("UsuarioDto", data);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        finish();

    }

    /**
     * Because this screen finishes, pressing back in AuditoriaHistorialActivity starts
     * MenuActivity through its own onBackPressed and does not return here.
     */
    public void historial(View view) {
        activityIntentHistorial.putExtra("UsuarioDto", data);
        activityIntentHistorial.putExtra("Cliente", cliente);
        startActivity(activityIntentHistorial);
        finish();
    }

    /**
     * Public and taking a View, the signature a layout onClick attribute requires. It opens
     * CrearAuditoriaActivity with the same two extras and finishes this screen.
     */
    public void Crear(View view) {
        activityIntentCrearAudi.putExtra("UsuarioDto", data);
        activityIntentCrearAudi.putExtra("Cliente", cliente);
        startActivity(activityIntentCrearAudi);
        finish();
    }

    /**
     * Runs ping with one packet (-c 1) and a 2-second deadline (-w 2) against the host_ping
     * resource. Exit code 0 counts as reachable. waitFor blocks the calling thread until ping
     * exits, and any exception returns false.
     */
    public Boolean isOnlineNet() {
        Process p;
        try {
            p = Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));
            int val = p.waitFor();
            boolean reachable = (val == 0);

            return reachable;

        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    private void loadJSONCgetAuditoriaEspera() {
        // The snake_case policy makes a Java field such as fechaFin match the JSON key fecha_fin
        // in both directions.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        progressDialog.show();

        ConsumoWSMovil serviceAsignadas = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build().create(ConsumoWSMovil.class);

        List<Cliente> listCliente = new ArrayList<>();

        listCliente.add(cliente);

        // Sends the user's token and a one-element client list; the result is typed as a
        // collection of AuditoriaMovil.
        Call<Collection<AuditoriaMovil>> getAuditoria = serviceAsignadas.getAuditoriaEspera(data.getToken(), listCliente);

        // Retrofit on Android runs these callbacks on the main thread, so the adapter, Toast and
        // dialog can be updated here directly.
        getAuditoria.enqueue(new Callback<Collection<AuditoriaMovil>>() {
            @Override
            public void onResponse(Call<Collection<AuditoriaMovil>> call, Response<Collection<AuditoriaMovil>> response) {

                try {

                    // errorBody is non-null only for non-2xx responses, so successes take the else
                    // branch.
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement elementError = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse error = gson.fromJson(elementError, ErrorResponse.class);

                        // All branches, including 401 and 500, only dismiss the dialog. No message
                        // or navigation follows, nor for a body that is not such JSON.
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

                    } else {

                        auditorias = response.body();
                        // With items, each one is appended to lsit and a fresh adapter is bound.
                        // An empty collection shows the auditorias_pendientes message instead.
                        if (!auditorias.isEmpty()) {

                            for (AuditoriaMovil au : auditorias) {

                                lsit.add(au);
                                System.out.println("Auditorias:" + au.getClave());
                            }

                            System.out.println("Auditorias:");
                            adapterListAud = new adapterListAuditoriasPendientes(lsit, AuditoriaPendienteActivity.this, data, cliente);
                            listAuditorias.setAdapter(adapterListAud);
                            progressDialog.dismiss();
                        } else {
                            Toast.makeText(AuditoriaPendienteActivity.this, R.string.auditorias_pendientes, Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }


                    }

                } catch (IOException | JsonParseException e) {
                    // Reached when the error body cannot be read (IOException) or is not valid
                    // JSON (JsonParseException); the dialog is closed and nothing else happens.
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(Call<Collection<AuditoriaMovil>> call, Throwable t) {
                // Called for transport failures such as no connection or a timeout, not for HTTP
                // error codes; it only closes the dialog.
                progressDialog.dismiss();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Replaces the default finish, so back always opens MenuActivity with the user and client
        // extras.
        menuCasa();
    }

}
