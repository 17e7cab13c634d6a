/*
 * Lets the user pick a product from a list that the web service returns, then looks up the tag for
 * that product. On start, a ping decides whether loadJSONCTagsWeb runs, and the sync icon runs it
 * again at any time. That call fills localizarProductoCortoDtos, and validarEpc rebuilds the
 * spinner from it with a placeholder first. continuar maps the chosen name back to its EPC and
 * calls loadJSONCTag, which opens LocalizarInfoActivity when the tag has a product and shows a
 * dialog when it has none. The user and client from the starting intent go to every activity
 * opened, and the menu icon and back key both return to MenuActivity.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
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
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ConsultaTag;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.LocalizarProductoCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TagMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LocalizarWebActivity extends AppCompatActivity {

    private UsuarioDto usuarioDto;
    private Cliente cliente;
    private Intent activityIntentRegreso;
    private ImageView imageview_menu;
    private ImageView imageView_sincronizar;
    private Intent activityIntentlocalizarInfo;
    /**
     * Spinner entries: index 0 is always the productoLoc placeholder, and the rest are product
     * names in the order of localizarProductoCortoDtos. The same list object backs the adapter
     * built in onCreate.
     */
    private List<String> valuesepc = new ArrayList<>();
    private Spinner spinner_epc;
    private EditText epc;
    /**
     * Last product list received from getTagweb. Each successful non-empty or empty response
     * replaces it rather than merging, and continuar reads it to map a name to its EPC. It starts
     * empty, so continuar finds no match before the first load.
     */
    Collection<LocalizarProductoCortoDto> localizarProductoCortoDtos = new ArrayList<>();
    /**
     * Latest dialog built by showDialogLlorando, kept in a field so the close icon's listener can
     * dismiss it.
     */
    private Dialog dialog;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localizar_web);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        spinner_epc =(Spinner) findViewById(R.id.spinner_epc);
        epc =(EditText) findViewById(R.id.epc);

        // usuarioDto supplies the token for every request, and both extras are forwarded to
        // whichever activity this screen opens.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");

        imageview_menu =(ImageView) findViewById(R.id.imageview_menu);
        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu(v);
            }
        });

        imageView_sincronizar =(ImageView) findViewById(R.id.imageView_sincronizar);

        // One busy indicator is shared by both web calls: each call shows it before its request
        // and the callbacks dismiss it. Touching outside does not close it, but the back key still
        // can, since it stays cancelable.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.buscando_información));
        progressDialog.setCanceledOnTouchOutside(false);
        // Both intents are built once and reused; putExtra on the same keys overwrites earlier
        // values, so each navigation carries the current user and client.
        activityIntentlocalizarInfo =new Intent(this, LocalizarInfoActivity.class);
        activityIntentRegreso =new Intent(this, MenuActivity.class);

        // Placeholder first entry; continuar treats a selection equal to this text as no
        // selection.
        valuesepc.add(getString(R.string.productoLoc));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, valuesepc);

        dataAdapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spinner_epc.setAdapter(dataAdapter);

        // isOnlineNet starts a ping and waits for the process to end, so this check holds onCreate
        // until the ping finishes. Offline, the spinner keeps only the placeholder until the sync
        // icon is tapped.
        if(LocalizarWebActivity.this.isOnlineNet()) {
            loadJSONCTagsWeb();
        }else{
            Toast.makeText(LocalizarWebActivity.this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
        }

        // The sync icon reloads without the ping check; if the network fails, onFailure only
        // closes the progress dialog.
        imageView_sincronizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadJSONCTagsWeb();
            }
        });
    }

    /**
     * Rebuilds the spinner: clears the shared list, re-adds the placeholder, appends each product
     * name and sets a new adapter, which puts the selection back on the placeholder. With products
     * A and B the entries become placeholder, A, B.
     */
    private void validarEpc(){
        spinner_epc.setVisibility(View.VISIBLE);
        valuesepc.clear();
        valuesepc.add(getString(R.string.productoLoc));
        if(localizarProductoCortoDtos.size() > 0){

            for(LocalizarProductoCortoDto localizarProductoCortoDto : localizarProductoCortoDtos){
                valuesepc.add(localizarProductoCortoDto.getProducto());
                // Logs the EPC, not the name just added to the list.
                System.out.println("Valor producto localizar web consulta:" + localizarProductoCortoDto.getEpc());
            }

        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, valuesepc);

        dataAdapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spinner_epc.setAdapter(dataAdapter);
    }

    /**
     * Maps the selected name back to its EPC by comparing it with getProducto of each loaded item.
     * Every item whose name matches starts its own loadJSONCTag request, and no match sends none.
     * Choosing the placeholder shows error_epc instead.
     */
    public void continuar(View v){

        if(!spinner_epc.getSelectedItem().toString().equals(getString(R.string.productoLoc))) {
        for(LocalizarProductoCortoDto localizarProductoCortoDto : localizarProductoCortoDtos) {
            if(localizarProductoCortoDto.getProducto().equals(spinner_epc.getSelectedItem().toString())){
                loadJSONCTag(localizarProductoCortoDto.getEpc());
            }
        }
        }else{
            Toast.makeText(LocalizarWebActivity.this, R.string.error_epc , Toast.LENGTH_LONG).show();
        }
    }

    /*Instancia para consulta de tag*/
    private void  loadJSONCTag(final String Epc) {

        // For the success body, snake_case JSON keys map to camelCase fields, so a key tag_movil
        // would fill a field tagMovil. The error body below is read with a default Gson that lacks
        // this policy.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        progressDialog.show();
        // A new Retrofit instance and service are built on each call, against the base URL from
        // resources.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ConsumoWSMovil consumo = retrofit.create(ConsumoWSMovil.class);

        // The request body pairs the client from the starting intent with the chosen EPC; the user
        // token goes separately as the first argument of getTag.
        ConsultaTag consultaTag = new ConsultaTag();
        consultaTag.setCliente(cliente);
        consultaTag.setEpc(Epc);

        System.out.println("EPC:" + Epc);

        // enqueue returns at once. On Android, Retrofit runs these callbacks on the main thread,
        // so they can update views and start activities directly.
        consumo.getTag(usuarioDto.getToken(),consultaTag).enqueue(new Callback<TagMovil>() {
            @Override
            public void onResponse(Call<TagMovil> call, Response<TagMovil> response) {
                try {
                    // errorBody is non-null only for non-2xx responses. The switch reads the
                    // status field from the JSON body, not the HTTP code. Every branch, and a body
                    // that is empty or not JSON, only closes the dialog.
                    if (response.errorBody() !=null) {
                        JsonParser jsonParser = new JsonParser();
                        JsonElement jsonElement = jsonParser.parse(response.errorBody().string());
                        Gson gsonerror = new Gson();
                        ErrorResponse error = gsonerror.fromJson(jsonElement, ErrorResponse.class);
                        switch (error == null ? 0 : error.getStatus()){
                            case 401:
                            {
                                progressDialog.dismiss();
                                break;
                            }
                            case 500:{
                                progressDialog.dismiss();
                                break;
                            }
                            default:
                            {
                                progressDialog.dismiss();
                            }
                        }

                    }else {
                // Only a tag that carries a product opens the detail screen; otherwise
                // showDialogLlorando runs and this screen stays open.
                TagMovil tagMovil = response.body();
                        System.out.println("Tag:");
                if(tagMovil.getProducto() !=null){
                    activityIntentlocalizarInfo.putExtra("UsuarioDto", usuarioDto);
                    activityIntentlocalizarInfo.putExtra("Cliente", cliente);
                    activityIntentlocalizarInfo.putExtra("TagMovil", tagMovil);
                    // The EPC and an origen extra set to web travel along with the tag, user and
                    // client.
                    activityIntentlocalizarInfo.putExtra("epc" , Epc);
                    activityIntentlocalizarInfo.putExtra("origen" , "web");

                    startActivity(activityIntentlocalizarInfo);
                    // finish takes this screen off the back stack once the detail screen is
                    // started.
                    finish();
                }else{
                    showDialogLlorando();
                }

                        progressDialog.dismiss();
                    }

                }
                catch (IOException ex){
                }
                catch (JsonParseException ex){
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(Call<TagMovil> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    /*Instancia para consulta TAGS WEB*/
    private void  loadJSONCTagsWeb() {

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ConsumoWSMovil consumo = retrofit.create(ConsumoWSMovil.class);



        // Fetches the product list for the logged-in user; only the token is sent.
        consumo.getTagweb(usuarioDto.getToken()).enqueue(new Callback<Collection<LocalizarProductoCortoDto>>() {
            @Override
            public void onResponse(Call<Collection<LocalizarProductoCortoDto>> call, Response<Collection<LocalizarProductoCortoDto>> response) {
                try {
                    if (response.errorBody() !=null) {
                        JsonParser jsonParser = new JsonParser();
                        JsonElement jsonElement = jsonParser.parse(response.errorBody().string());
                        Gson gsonerror = new Gson();
                        ErrorResponse error = gsonerror.fromJson(jsonElement, ErrorResponse.class);
                        // Any error status shows the same matenimiento toast, and so does an empty
                        // error body, which parses to null and falls to default. The status only
                        // picks among identical branches.
                        switch (error == null ? 0 : error.getStatus()) {
                            case 401: {
                                Toast.makeText(LocalizarWebActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            }
                            case 500:
                            {
                                Toast.makeText(LocalizarWebActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            }
                            default:
                            {
                                Toast.makeText(LocalizarWebActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        }

                    }else {
                        // The whole list is replaced. An empty list leaves the spinner as it was,
                        // because validarEpc runs only when items come back, and shows
                        // no_existe_epc instead.
                        localizarProductoCortoDtos = response.body();

                        System.out.println("Tagweb:" + localizarProductoCortoDtos.size());
                        if (!localizarProductoCortoDtos.isEmpty()) {
                            validarEpc();
                            progressDialog.dismiss();
                        } else {
                            Toast.makeText(LocalizarWebActivity.this, R.string.no_existe_epc, Toast.LENGTH_SHORT).show();

                        }

                        progressDialog.dismiss();

                    }

                }
                catch (IOException ex){
                }
                catch (JsonParseException ex){
                    // A non-JSON error body gets the same toast as an error status.
                    Toast.makeText(LocalizarWebActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(Call<Collection<LocalizarProductoCortoDto>> call, Throwable t) {
                // Unlike error responses, this path shows no toast, and the spinner keeps its
                // previous entries.
                progressDialog.dismiss();
            }
        });
    }
    /**
     * Builds a new untitled dialog from dialog_llorando on each call; its close icon dismisses it.
     */
    private void showDialogLlorando() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_llorando);

        ImageView imageViewCerrar = (ImageView) dialog.findViewById(R.id.imageView_cerrar);
        imageViewCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Menu icon handler, with the same steps as onBackPressed: it forwards the client and user to
     * MenuActivity and finishes this screen.
     */
    public void menu(View v){

        activityIntentRegreso.putExtra( "Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }
    /**
     * Returns true only when a single ping to host_ping exits with code 0; -c 1 sends one packet
     * and -w 2 caps the run at two seconds. A non-zero exit, for instance when no reply comes,
     * gives false, and so does any exception while starting or waiting on the process.
     */
    public Boolean isOnlineNet() {

        try {
            Process p = Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));
            int val = p.waitFor();
            return (val == 0);

        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;

    }
    /**
     * Back does not return to the previous screen directly. Without calling super, it always opens
     * MenuActivity with the user and client and finishes this one.
     */
    @Override
    public void onBackPressed() {

        activityIntentRegreso.putExtra( "Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }
}
