/*
 * Collects a lot and an optional client code before opening PedidosLectorActivity. continuar needs
 * a lot. With a code, it first runs loadJSONClienteInterno, which goes on to loadJSONLote on
 * success; without one, it goes straight to loadJSONLote. The lot check opens the next screen only
 * when the service answers false, passing the user, client, internal client and lot. The user and
 * client arrive as intent extras, and the menu icon and back key both return to MenuActivity with
 * them.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.pedidos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ValidarLoteDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class filtroPedidosActivity extends AppCompatActivity {

    private Intent activityIntentRegreso;
    private UsuarioDto usuarioDto;
    private Cliente cliente;
    private ImageView imageview_menu;
    /**
     * Body of the last client lookup that answered, or null if none has. It is sent on as
     * ClienteInterno, so a lot checked without a code carries whatever an earlier lookup left
     * here.
     */
    private Cliente clienteInterno;
    private EditText txt_lote;
    private EditText txt_codigo;
    private Intent activityIntentPedido;
    private DatabaseAccess db;
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filtro_pedidos);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        db = DatabaseAccess.getInstance(this);
        activityIntentRegreso = new Intent(this,MenuActivity.class);
        activityIntentPedido= new Intent(this,PedidosLectorActivity.class);

        imageview_menu =(ImageView) findViewById(R.id.imageview_menu);
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        txt_lote =(EditText) findViewById(R.id.txt_lote);
        txt_codigo =(EditText) findViewById(R.id.txt_codigo);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.actualizando_informacion));
        // Non-cancelable: neither back nor an outside touch closes it, so the callbacks dismiss
        // it.
        progressDialog.setCancelable(false);


        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu(v);
            }
        });

    }
    /**
     * Looks up the internal client only when a code is typed; an empty code field does nothing. A
     * found client then goes on to the lot check with whatever the lot field holds.
     */
    public void buscarCliente(View v){
        if(txt_codigo.getText().length() >0){
            loadJSONClienteInterno(txt_codigo.getText().toString());

        }

    }
    /**
     * The lot is required, otherwise lote_requerido shows. With a code, the lot check waits for
     * the client lookup: lot L1 with code C7 calls getClienteInterno and then getLote, while lot
     * L1 alone calls only getLote.
     */
    public void continuar(View v){
        if(txt_lote.getText().length() > 0) {

            if (txt_codigo.getText().length() > 0){
                loadJSONClienteInterno(txt_codigo.getText().toString());
            }else{
                loadJSONLote(txt_lote.getText().toString());
            }
        }else{
            Toast.makeText(filtroPedidosActivity.this,R.string.lote_requerido,Toast.LENGTH_SHORT).show();
        }
    }

    /*Instancia para consulta cliente interno*/
    private void  loadJSONClienteInterno(final String codigo) {
        // Snake_case JSON keys map to camelCase fields for the success body; the error body is
        // read with a plain Gson.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        progressDialog.show();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ConsumoWSMovil consumo = retrofit.create(ConsumoWSMovil.class);
        // The code is written into the cliente object from the intent, which is also sent with the
        // lot check and forwarded to the next screens, so it carries the last code searched.
        cliente.setCodigo(codigo);
        consumo.getClienteInterno(usuarioDto.getToken(),cliente).enqueue(new Callback<Cliente>() {
            @Override
            public void onResponse(Call<Cliente> call, Response<Cliente> response) {
                try {
                    if (response.errorBody() !=null) {
                        JsonParser jsonParser = new JsonParser();
                        JsonElement jsonElement = jsonParser.parse(response.errorBody().string());
                        Gson gsonerror = new Gson();
                        ErrorResponse error = gsonerror.fromJson(jsonElement, ErrorResponse.class);
                        // Every status shows the same matenimiento toast; the switch only
                        // separates identical branches.
                        switch (error.getStatus()) {
                            case 401: {
                                Toast.makeText(filtroPedidosActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            }
                            case 500:
                            {
                                Toast.makeText(filtroPedidosActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            }
                            default:
                            {
                                Toast.makeText(filtroPedidosActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        }

                    }else {
                        // A null id counts as not found: no_existen_cliente shows and the flow
                        // stops. Otherwise the dialog is dismissed, and loadJSONLote shows it
                        // again for the second request.
                        clienteInterno = response.body();
                        if (clienteInterno.getId() == null){
                            Toast.makeText(filtroPedidosActivity.this,R.string.no_existen_cliente,Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }else{
                            progressDialog.dismiss();
                            loadJSONLote(txt_lote.getText().toString());

                        }
                    }

                }
                catch (IOException ex){

                }

            }

            // A network or conversion failure closes the dialog with no message and does not go on
            // to the lot check.
            @Override
            public void onFailure(Call<Cliente> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    /*Instancia para consultar Lote*/
    private void  loadJSONLote(String lote) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ConsumoWSMovil consumo = retrofit.create(ConsumoWSMovil.class);

        // The request pairs the cliente, including any code set by a lookup, with the lot text
        // passed in.
        ValidarLoteDto validarLoteDto = new ValidarLoteDto();
        validarLoteDto.setCliente(cliente);
        validarLoteDto.setLote(lote);

        consumo.getLote(usuarioDto.getToken(),validarLoteDto).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                try {
                    if (response.errorBody() !=null) {
                        JsonParser jsonParser = new JsonParser();
                        JsonElement jsonElement = jsonParser.parse(response.errorBody().string());
                        Gson gsonerror = new Gson();
                        ErrorResponse error = gsonerror.fromJson(jsonElement, ErrorResponse.class);
                        switch (error.getStatus()) {
                            case 401: {
                                Toast.makeText(filtroPedidosActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            }
                            case 500:
                            {
                                Toast.makeText(filtroPedidosActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            }
                            default:
                            {
                                Toast.makeText(filtroPedidosActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        }

                    }else {
                        // true means the lot already exists: exite_lote shows and the user stays
                        // here to change it. false opens PedidosLectorActivity.
                        if(response.body()){
                            Toast.makeText(filtroPedidosActivity.this,R.string.exite_lote,Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }else{
                            activityIntentPedido.putExtra( "Cliente", cliente);
                            activityIntentPedido.putExtra("UsuarioDto", usuarioDto);
                            activityIntentPedido.putExtra("ClienteInterno",clienteInterno);
                            // The lot extra is read from the field again when the response
                            // arrives, not taken from the lote argument.
                            activityIntentPedido.putExtra("lote",txt_lote.getText().toString());
                            startActivity(activityIntentPedido);
                            // finish drops this screen from the back stack after the next one
                            // starts.
                            finish();
                        }
                    }

                }
                catch (IOException ex){

                }

            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // Only the dialog closes; the user can retry through continuar.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Menu icon handler, with the same navigation as onBackPressed.
     */
    public void menu(View v){

        activityIntentRegreso.putExtra( "Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }
    /**
     * Back always goes to MenuActivity with the user and client and finishes this screen, without
     * calling super.
     */
    @Override
    public void onBackPressed() {
        activityIntentRegreso.putExtra( "Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }
}
