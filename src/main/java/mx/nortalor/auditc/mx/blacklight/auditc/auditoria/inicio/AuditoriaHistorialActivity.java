/*
 * Shows the audits already carried out for the client handed over by the launching screen.
 * onCreate reads the user and client extras and checks reachability with a shell ping. If the ping
 * succeeds, it fires an asynchronous Retrofit request whose callback fills the shared list lsit
 * and binds a new adapter to the ListView. Every outcome of that callback closes the progress
 * dialog opened before the request. The menu icon and the back key both start MenuActivity with
 * the same two extras and finish this screen.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.auditoria.inicio;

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

public class AuditoriaHistorialActivity extends AppCompatActivity {

    private static DatabaseAccess db;

    /**
     * Built once at the end of onCreate and reused. Each navigation call overwrites the same two
     * extras before starting it. Click and back callbacks run only after onCreate returns, so the
     * intent is set by then.
     */
    private Intent activityIntentMenu;

    private UsuarioDto data;
    private Cliente cliente;
    private ProgressDialog progressDialog;

    private adapterListAuditoriasHistorial adapterListAud;
    private ListView listAuditorias;
    private List<AuditoriaData> listAut;
    /**
     * Holds the last successful response body as Retrofit returned it; its items are copied into
     * lsit.
     */
    public Collection<AuditoriaMovil> auditorias;
    private ImageView imageview_menu;

    /**
     * Backing list for the adapter. It is created empty in onCreate, and only the success branch
     * of the request callback appends to it.
     */
    List<AuditoriaMovil> lsit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auditoria_historial);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        db = DatabaseAccess.getInstance(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Cargando...");
        progressDialog.setCanceledOnTouchOutside(false);

        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);

        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuDos(view);
            }

        });

        listAuditorias = findViewById(R.id.list_auditorias_pendientes);

        // Both extras are read unchecked; the request calls data.getToken(), so a missing
        // UsuarioDto extra fails there.
        data = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");

        lsit = new ArrayList<>();

        // enqueue returns at once, so the adapter set just below shows the still-empty lsit until
        // the callback replaces it with one over the filled list. When the ping fails, no request
        // is made and no adapter is set, so the list stays blank.
        if (isOnlineNet()) {
            loadJSONCgetAuditoriaRealizadas();
            adapterListAud = new adapterListAuditoriasHistorial(lsit, AuditoriaHistorialActivity.this, data);
            listAuditorias.setAdapter(adapterListAud);

        }

        activityIntentMenu = new Intent(this, MenuActivity.class);

    }

    public void menuDos(View view) {
        activityIntentMenu.putExtra("UsuarioDto", data);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        // finish removes this screen from the back stack, so leaving MenuActivity does not return
        // here.
        finish();

    }

    public void menu() {
        activityIntentMenu.putExtra("UsuarioDto", data);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        finish();

    }

    @Override
    public void onBackPressed() {
        menu();
    }

    /**
     * Runs a one-packet ping (-c 1) with a 2-second deadline (-w 2) against the host_ping resource
     * and treats exit code 0 as reachable. waitFor blocks the calling thread until ping exits. Any
     * exception, such as the command not being runnable, yields false.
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

    private void loadJSONCgetAuditoriaRealizadas() {
        // This naming policy maps camelCase Java fields to snake_case JSON keys, so a field
        // fechaFin would read the key fecha_fin.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        progressDialog.show();

        ConsumoWSMovil serviceAsignadas = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build().create(ConsumoWSMovil.class);

        // The service takes a list of clients; here the list holds only the current one.
        List<Cliente> listCliente = new ArrayList<>();

        listCliente.add(cliente);

        Call<Collection<AuditoriaMovil>> getAuditoria = serviceAsignadas.getAuditoriaRealidado(data.getToken(), listCliente);

        // Retrofit on Android delivers these callbacks on the main thread, which is why they can
        // touch the ListView, Toast and dialog directly.
        getAuditoria.enqueue(new Callback<Collection<AuditoriaMovil>>() {
            @Override
            public void onResponse(Call<Collection<AuditoriaMovil>> call, Response<Collection<AuditoriaMovil>> response) {

                try {

                    // Retrofit leaves errorBody null for 2xx responses and sets it otherwise, so
                    // this branch handles non-success statuses.
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement elementError = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse error = gson.fromJson(elementError, ErrorResponse.class);

                        // Every status, 401 and 500 included, only closes the progress dialog and
                        // shows nothing to the user, and so does a body that is not such JSON.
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
                        // A success with items appends each one to lsit and binds a fresh adapter
                        // over it. An empty collection instead shows the auditorias_historial
                        // message.
                        if (!auditorias.isEmpty()) {

                            for (AuditoriaMovil au : auditorias) {

                                lsit.add(au);
                                System.out.println("Auditorias:" + au.getClave());
                            }

                            System.out.println("Auditorias:");
                            adapterListAud = new adapterListAuditoriasHistorial(lsit, AuditoriaHistorialActivity.this, data);
                            listAuditorias.setAdapter(adapterListAud);
                            progressDialog.dismiss();
                        }else {
                            Toast.makeText(AuditoriaHistorialActivity.this, R.string.auditorias_historial, Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }

                    }

                } catch (IOException | JsonParseException e) {
                    // Reading the error body can throw IOException, and a body that is not JSON
                    // throws JsonParseException; both only close the dialog.
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(Call<Collection<AuditoriaMovil>> call, Throwable t) {
                // Retrofit calls this for transport failures such as no connection or a timeout,
                // not for HTTP error statuses; it only closes the dialog.
                progressDialog.dismiss();
            }
        });

    }


}
