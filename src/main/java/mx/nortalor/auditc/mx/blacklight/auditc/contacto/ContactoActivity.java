/*
 * Collects a support request's subject and detail, adds the user's email and name from the
 * launching intent, and posts it to a web service through Retrofit. onCreate binds the views and
 * prepares a progress dialog the user cannot cancel. The click handler enviar checks both text
 * fields and the policy checkbox, then either calls loadJSONSoporte or shows one toast per missing
 * item. loadJSONSoporte shows the dialog and sends the call asynchronously. Each response or
 * failure path in its callback dismisses the dialog, and the fields are cleared only on a true
 * reply.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.contacto;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.SolicitudSoporte;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ContactoActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and shared: loadJSONSoporte shows it and the asynchronous callback
     * dismisses it.
     */
    private ProgressDialog progressDialog = null;
    private EditText editText_asunto;
    private EditText editText_detalle;
    private Button button_enviar;
    private CheckBox checkBox_politicas;
    private ImageView imageview_menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacto);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        editText_asunto = (EditText) findViewById(R.id.editText_asunto);
        editText_detalle = (EditText) findViewById(R.id.editText_detalle);
        button_enviar = (Button) findViewById(R.id.button_enviar);
        checkBox_politicas = (CheckBox) findViewById(R.id.checkBox_politicas);
        progressDialog = new ProgressDialog(this);
        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);
        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu(v);
            }
        });

        progressDialog.setMessage(getString(R.string.enviando_información));
        // Because the dialog cannot be cancelled, it stays on screen until one of the callback
        // paths dismisses it.
        progressDialog.setCancelable(false);
    }

    /**
     *  Boton para regresar a la pantalla anterior
     */
    public void menu(View view) {
        // Runs the default back behaviour and then finish(), the same sequence onBackPressed uses.
        super.onBackPressed();
        finish();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void enviar(View view) {

        SolicitudSoporte solicitudSoporte = new SolicitudSoporte();
        // The user comes from the "UsuarioDto" extra; if it is absent, the request object is left
        // with none of its fields set.
        UsuarioDto usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        if (usuarioDto != null) {
            solicitudSoporte.setCorreo(usuarioDto.getEmail());
            solicitudSoporte.setNombre(usuarioDto.getNombre());
            solicitudSoporte.setAsunto(editText_asunto.getText().toString());
            solicitudSoporte.setDescripcion(editText_detalle.getText().toString());
        }
        // All three conditions must hold. For example, subject "x", an empty detail and a checked
        // box fall to the else branch and show only error_detalle.
        if (!editText_asunto.getText().toString().isEmpty()
                && !editText_detalle.getText().toString().isEmpty() && checkBox_politicas.isChecked()) {
            loadJSONSoporte(usuarioDto.getToken(), solicitudSoporte);
        } else {
            // The checks are independent ifs, so an empty form with the box unchecked queues three
            // toasts.
            if (editText_asunto.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.error_asunto, Toast.LENGTH_SHORT).show();
            }
            if (editText_detalle.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.error_detalle, Toast.LENGTH_SHORT).show();
            }
            if (!checkBox_politicas.isChecked()) {
                Toast.makeText(this, R.string.error_politica, Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * Builds a new Retrofit client on every call, using the URL_BASE resource as base address, and
     * passes the user's token to setSoporte along with the request body.
     */
    private void loadJSONSoporte(String token, SolicitudSoporte solicitudSoporte) {

        // With LOWER_CASE_WITH_UNDERSCORES, Gson writes a field such as fooBar as foo_bar in the
        // JSON sent to the service.
        final Gson gson = new GsonBuilder().setFieldNamingPolicy(
                FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        progressDialog.show();
        //Create a retrofit object
        Retrofit retrofit = new Retrofit.Builder().baseUrl(getResources().getString(R.string.URL_BASE)).
                addConverterFactory(GsonConverterFactory.create(gson)).build();

        //creamos un objeto de tipo ConsumoWSMovil
        ConsumoWSMovil consumoWSMovil = retrofit.create(ConsumoWSMovil.class);
        //usamos el metodo creado en la interfaz y creamos un objeto tipo Call
        Call<Boolean> booleanCall = consumoWSMovil.setSoporte(token, solicitudSoporte);

        //Ejecutamos el Webservices y esperamos la respuesta
        booleanCall.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {

                try {
                    // A non-null errorBody means a non-2xx reply. Its JSON is read as
                    // ErrorResponse (an empty body as one without a status), and every status
                    // shows the maintenance message and closes the dialog; a body that is not JSON
                    // counts as a failed call.
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = mJson.isJsonNull() ? new ErrorResponse() : gson.fromJson(mJson, ErrorResponse.class);
                        switch (errorResponse.getStatus()) {
                            case 401:
                                Toast.makeText(ContactoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:
                            default:
                                Toast.makeText(ContactoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                        }

                    } else {
                        // A true body means the request was accepted. Clearing both fields stops
                        // the same text from being sent twice, while false shows the maintenance
                        // message.
                        if (response.body()) {
                            editText_asunto.setText("");
                            editText_detalle.setText("");
                            Toast.makeText(ContactoActivity.this, R.string.msjenviado, Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(ContactoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                        }
                        // Placed after the if/else so the dialog closes whether the reply was true
                        // or false.
                        progressDialog.dismiss();
                    }
                } catch (IOException | JsonParseException e) {
                    // Read and parse errors go to onFailure so the user gets the same toast and
                    // the dialog is dismissed.
                    onFailure(call, e);
                }

            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // Retrofit calls this for network or conversion errors, and onResponse forwards
                // parse errors here, so every failure looks the same to the user.
                Toast.makeText(ContactoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }
}
