/*
 * Lets the user enter, for each product of an audit, a count they observed next to the number of
 * tags scanned, and sends those rows to the server. onCreate turns the ProductoModels extra into
 * ProductoFisico rows and hands that same list to adapterListFisicoTeorico. The adapter's text
 * watchers write each typed count back into those row objects. enviar pings first and then posts
 * list_fisico with the user's token, and a true reply closes the screen. The menu icon opens
 * MenuActivity with the user and client instead.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.auditoria;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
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
import java.util.List;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoFisico;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ResumenGeneral;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FisicoTeoricoActivity extends AppCompatActivity {
    private UsuarioDto dataUser;
    private AuditoriaMovil data;
    private Cliente cliente;
    private BottomNavigationView bottomNavigationView;
    private BottomNavigationItemView action_ok;
    private ImageView imageview_menu;
    private EditText edit_comentario;
    private Intent activityIntentMenu, activityIntentGeneral;
    private ListView lst_fisico;
    private adapterListFisicoTeorico adapter;
    private ProgressDialog progressDialog;
    public ResumenGeneral resumenGeneral;
    private List<ProductoFisico> productoFisicos;
    /**
     * Shared with the adapter: the rows the user edits are these very objects, so the list sent by
     * loadJSONfisicoTeorico carries the typed counts. It stays null when no ProductoModels extra
     * was passed.
     */
    public List<ProductoFisico> list_fisico;
    private List<ProductoModel> productoModels;
    DatabaseAccess db;
    List<AuditoriaData> list_auditoria;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fisico_teorico);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        dataUser = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        data = (AuditoriaMovil) getIntent().getSerializableExtra("AuditoriaMovil");
        // Unchecked cast: the extra must be a serializable List of ProductoModel. A missing extra
        // leaves productoModels null, and the block below is skipped.
        productoModels = (List<ProductoModel>) getIntent().getSerializableExtra("ProductoModels");
        resumenGeneral = (ResumenGeneral) getIntent().getSerializableExtra("ResumenGeneral");
        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);
        imageview_menu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                menuDos(v);
            }
        });
        activityIntentMenu = new Intent(this, MenuActivity.class);
        activityIntentGeneral = new Intent(this, MenuActivity.class);

        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.cargando));
        progressDialog.setCanceledOnTouchOutside(false);
        lst_fisico = (ListView) findViewById(R.id.list_fisico_teorico);
        // Without a product list, the list view gets no adapter and list_fisico stays null.
        if(productoModels != null){

            list_fisico = new ArrayList<>();
            for (ProductoModel producto: productoModels ) {

                ProductoFisico productoFisico = new ProductoFisico();
                // The scanned count is the product's EPC total; for example, a product with 3 EPCs
                // shows 3. The seen count starts at 0 until the user types one.
                productoFisico.setCantidad(producto.getEpcs().size());
                productoFisico.setIdauditoria(producto.getIdauditoria());
                productoFisico.setMarca(producto.getMarca());
                productoFisico.setNombre(producto.getNombre());
                productoFisico.setVistas(0);
                // Every row gets the same fixed scan id, 1.
                productoFisico.setIdescaneo(1L);
                productoFisico.setId(producto.getId());
                list_fisico.add(productoFisico);
            }
            // The adapter holds list_fisico itself, so edits made in its rows land in this field.
            adapter = new adapterListFisicoTeorico(list_fisico, this);

            lst_fisico.setAdapter(adapter);
        }



    }
    // Checks connectivity by pinging a public host once
    public Boolean isOnlineNet() {

        try {
            Process p = Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));
            int val = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void menuDos(View v){
        activityIntentMenu.putExtra("UsuarioDto", dataUser);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        finish();
    }
    /**
     * The screen closes once the server accepts the rows. On an error it stays, so the user can
     * send again.
     */
    public void enviar(View w){
        // The ping runs before each send and the call waits for it to exit. Without a reply, the
        // send is skipped and a long toast asks for a connection.
        if (isOnlineNet()){
            loadJSONfisicoTeorico();
        }else{
            Toast.makeText(this,
                    R.string.conexion_internet,
                    Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onBackPressed() {
        // Also used after an accepted upload, so both Back and a successful send return to
        // whichever screen opened this one.
        super.onBackPressed();
        finish();
    }


    /**
     * Builds a fresh Retrofit client on each send. It uses the same snake_case Gson mapping as the
     * load in AuditoriaEscaneosActivity, so a field idAuditoria is written as id_auditoria.
     */
    private void loadJSONfisicoTeorico() {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        // Shown for the whole round trip. Every path below dismisses it, which lets the user press
        // send again after a failure.
        progressDialog.show();
        ConsumoWSMovil cws = retrofit.create(ConsumoWSMovil.class);
        List<Cliente> clientes = new ArrayList<>();
        clientes.add(cliente);

        // The token and the current rows, including every seen count typed so far, are passed to
        // setFisicoTeorico.
        Call<Boolean> call = cws.setFisicoTeorico(dataUser.getToken(), list_fisico);
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                try {
                    // Every error status gives the same retry toast and dismisses the dialog. An
                    // empty body parses to null and counts as an unknown status.
                    if (response.errorBody() != null) {

                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(mJson, ErrorResponse.class);
                        switch (errorResponse == null ? 0 : errorResponse.getStatus()) {
                            case 401:
                                Toast.makeText(FisicoTeoricoActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:
                                Toast.makeText(FisicoTeoricoActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                Toast.makeText(FisicoTeoricoActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                        }
                    } else {

                        // True means the server accepted the rows: no message is shown and the
                        // screen closes. False shows the retry toast and the user stays here.
                        if(response.body()){
                            progressDialog.dismiss();
                            // Reuses the Back path, which finishes this screen after the dialog is
                            // gone.
                            onBackPressed();
                        }else{
                            Toast.makeText(FisicoTeoricoActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }

                    }


                } catch (IOException | JsonParseException e) {
                    // An unreadable or non-JSON error body (e.g. a gateway's HTML page) is handled
                    // as an unknown status.
                    Toast.makeText(FisicoTeoricoActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // Covers transport failures and a success body that cannot be read as a Boolean.
                // The dialog goes away and the screen stays, so the user can send again.
                Toast.makeText(FisicoTeoricoActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }
}
