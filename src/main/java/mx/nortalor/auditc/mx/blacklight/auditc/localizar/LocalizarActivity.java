/*
 * Screen where the user types an EPC code and looks up the matching tag on the web service for the
 * current client. `continuar` checks the input and connectivity, then `loadJSONCTag` sends a
 * `ConsultaTag` with the user's token through Retrofit and handles the result asynchronously. A
 * tag with a product opens `LocalizarInfoActivity`; a tag without one opens a close-able dialog.
 * `Cliente` and `UsuarioDto` arrive as intent extras and are passed on to whichever screen opens
 * next, including `MenuActivity` on menu tap or back press.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.localizar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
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

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ConsultaTag;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TagMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LocalizarActivity  extends AppCompatActivity {
    /**
     * Read from the launching intent in `onCreate` and forwarded unchanged under the same keys to
     * both following screens.
     */
    private Cliente cliente;
    private UsuarioDto usuarioDto;
    /**
     * Built once in `onCreate` and reused; each successful search calls `putExtra` again with the
     * same keys, replacing the previous search's values.
     */
    private Intent activityIntentlocalizarInfo;
    private ImageView imageview_menu;
    private Intent activityIntentRegreso;
    private EditText epc;
    /**
     * Shown when a request starts; the response and failure callbacks hide it.
     */
    private ProgressDialog progressDialog;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localizar);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        epc = (EditText) findViewById(R.id.epc);
        // The extra keys must match those the caller used; `menu` and `onBackPressed` put the
        // values back under the same names.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");

        imageview_menu = (ImageView)findViewById(R.id.imageview_menu);
        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu(view);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.buscando_información));
        // A tap outside the dialog cannot hide it while the request is pending.
        progressDialog.setCanceledOnTouchOutside(false);

        activityIntentlocalizarInfo = new Intent(this,LocalizarInfoActivity.class);
        activityIntentRegreso = new Intent(this,MenuActivity.class);
    }
    /**
     * Checks the input before any network work: an empty field, for example "", has length 0 and
     * only shows the long `error_codigo` toast. A failed ping shows the short `conexion_internet`
     * toast instead.
     */
    public void continuar(View view)
    {
        if(epc.getText().length()>0)
        {
            if(isOnlineNet())
            {
                loadJSONCTag(epc.getText().toString());
            }
            else
                Toast.makeText(this,R.string.conexion_internet, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(this,R.string.error_codigo, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The Gson instance uses `LOWER_CASE_WITH_UNDERSCORES`, so a Java field such as
     * `nombreProducto` maps to the JSON key `nombre_producto` in both request and response. A new
     * Retrofit client is built on every search from `URL_BASE`.
     */
    private void loadJSONCTag(final String epc)
    {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        progressDialog.show();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(getResources().getString(R.string.URL_BASE)).addConverterFactory(GsonConverterFactory.create(gson)).build();
        ConsumoWSMovil consumoWS = retrofit.create(ConsumoWSMovil.class);
        ConsultaTag consulta = new ConsultaTag();
        consulta.setCliente(cliente);
        consulta.setEpc(epc);
        System.out.println("EPC:"+epc);
        // The call carries the session token from `usuarioDto` and the query object. `enqueue`
        // runs it off the main thread and delivers the callbacks back on it.
        Call<TagMovil> call = consumoWS.getTag(usuarioDto.getToken(),consulta);
        call.enqueue(new Callback<TagMovil>() {
            @Override
            public void onResponse(Call<TagMovil> call, Response<TagMovil> response) {
                try {
                    // Retrofit sets `errorBody` only for non-2xx responses. It is parsed with a
                    // default Gson, so `ErrorResponse` fields must match the JSON keys exactly,
                    // without the underscore policy.
                    if (response.errorBody() != null) {
                        JsonElement jelement = new JsonParser().parse(response.errorBody().string());
                        ErrorResponse error = new Gson().fromJson(jelement, ErrorResponse.class);
                        // Every status, including 401 and 500, or a body that is empty or not JSON,
                        // only hides the progress dialog; no message is shown.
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
                        // A 2xx response is treated as a tag; its `producto` field decides between
                        // opening the detail screen and showing the "not found" dialog.
                        TagMovil tag = response.body();
                        System.out.println("Tag:");
                        if(tag.getProducto() != null) {
                            activityIntentlocalizarInfo.putExtra("UsuarioDto", usuarioDto);
                            activityIntentlocalizarInfo.putExtra("Cliente", cliente);
                            activityIntentlocalizarInfo.putExtra("TagMovil", tag);
                            // The typed EPC is passed along with the tag so the detail screen gets
                            // both the query and the result.
                            activityIntentlocalizarInfo.putExtra("epc", epc);
                            startActivity(activityIntentlocalizarInfo);
                        }
                        else
                            showDialogLlorando();
                        // Hidden after the next screen or dialog has been requested, so the
                        // spinner stays up until the outcome is on screen.
                        progressDialog.dismiss();
                    }
                }catch (IOException e)
                {

                }catch (JsonParseException e)
                {
                    progressDialog.dismiss();
                }
            }
            @Override
            public void onFailure(Call<TagMovil> call, Throwable t) {
                // Network errors and response conversion failures end here and only hide the
                // progress dialog, without a message.
                progressDialog.dismiss();
            }
        });
    }
    private void showDialogLlorando()
    {
        // A fresh dialog replaces the field each time; the close icon dismisses whichever instance
        // is stored in `dialog` at tap time.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_llorando);
        ImageView imageViewCerrar = (ImageView)dialog.findViewById(R.id.imageView_cerrar);
        imageViewCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Going to the menu finishes this activity, so it is removed from the back stack rather than
     * kept underneath.
     */
    public void menu(View v)
    {
        activityIntentRegreso.putExtra("Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto",usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }
    // Checks connectivity by pinging a public host once
    public Boolean isOnlineNet() {

        try {
            // `-c 1` sends a single packet and `-w 2` caps the wait at two seconds. `waitFor`
            // blocks the caller until ping exits, and exit code 0 means a reply arrived. Any
            // exception, such as `exec` failing or an interrupt, yields false.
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
     * Does not call `super`, so back replaces the default finish-only behaviour with the same
     * return-to-menu steps as `menu`.
     */
    @Override
    public void onBackPressed()
    {
        activityIntentRegreso.putExtra("Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto",usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }
}
