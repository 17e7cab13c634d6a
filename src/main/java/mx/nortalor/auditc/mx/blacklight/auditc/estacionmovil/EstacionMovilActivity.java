/*
 * Lets the user pick a comisionado, then one of its stations, and optionally a brand, before
 * opening one of two reader activities. Comisionados come from the local database at start-up, and
 * each comisionado selection reloads the station spinner from the same database. Checking the box
 * fetches brands from the web service; picking a brand then fetches its tag, and the first nine
 * characters of its EPC are passed on as "Mask". The fields comisionado, estacion, marcaCortoDtos
 * and tagCortoDto are filled by listeners and network callbacks and read later by continuar.
 * continuar opens the counting reader when a "Conteo" extra was received, and the plain reader
 * otherwise.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.estacionmovil;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.MarcaCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TagCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EstacionMovilActivity  extends AppCompatActivity{

    private Spinner spinner_comicionado;
    private Spinner spinner_estacion;
    private CheckBox selecCheckB;
    private Spinner  spinner_marca;

    /**
     * Not cancelable, so the user waits for the answer; it is shown before each web service
     * request and dismissed in the response and failure callbacks.
     */
    ProgressDialog progressDialog = null;
    private ImageView imageview_menu;
    private UsuarioDto usuarioDto;
    private Cliente cliente;
    /**
     * Built by validarComisionado from the selected spinner text. validarEstacion reads it for the
     * station id lookup, and continuar passes it on as an extra.
     */
    private Comisionado comisionado;
    /**
     * Rebuilt by validarEstacion on every station selection, including the placeholder.
     */
    private Estacion estacion;
    /**
     * Last brand list returned by loadJSONMarcas; loadJSONepc hands it back to validarMarca to
     * rebuild the spinner when a brand has no EPC.
     */
    private Collection<MarcaCortoDto> marcaCortoDtos;
    /**
     * Result of the last brand EPC request; continuar needs a non-null EPC here before it opens a
     * reader with a brand.
     */
    private TagCortoDto tagCortoDto;
    private Intent activityIntentRegreso;
    private Intent activityIntentEstacionMovilLector;
    private Intent activityIntentEstacionMovilLectorConteo;
    private DatabaseAccess db;
    /**
     * Only whether it is null matters: any non-null "Conteo" extra sends continuar to the counting
     * reader.
     */
    private String conteo;
    /**
     * Backing lists for the three spinners. Every rebuild clears a list and adds the prompt string
     * first, so position 0 means nothing chosen, and the checks compare against that text.
     */
    private List<String> valuesComisionado = new ArrayList<>();
    private List<String> valuesEstacion = new ArrayList<>();
    private List<String> valuesMarca = new ArrayList<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estacion_movil);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        spinner_comicionado = (Spinner) findViewById(R.id.spinner_comionado);
        spinner_estacion = (Spinner) findViewById(R.id.spinner_estacion);
        spinner_marca = (Spinner) findViewById(R.id.spinner_marca);
        selecCheckB =  (CheckBox) findViewById(R.id.checkBoxMarca);

        // Cliente and UsuarioDto are passed unchanged to whichever activity comes next, and
        // usuarioDto's token goes with both web service calls.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        conteo = (String) getIntent().getSerializableExtra("Conteo");
        db = DatabaseAccess.getInstance(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.actualizando_informacion));
        progressDialog.setCancelable(false);
        
        imageview_menu = (ImageView)findViewById(R.id.imageview_menu);

        activityIntentEstacionMovilLector = new Intent(this, EstacionMovilLectorGrupoActivity.class);
        activityIntentEstacionMovilLectorConteo = new Intent(this, EstacionMovilLectorGrupoConteoActivity.class);
        activityIntentRegreso = new Intent(this, MenuActivity.class);

        // The database is opened only around each query and closed right after; validarComisionado
        // and validarEstacion follow the same pattern.
        db.open();
        List<Comisionado> comisionadoList = db.getComisionado();
        db.close();


        // The prompt goes first, so the real comisionado names start at position 1.
        valuesComisionado.add(getString(R.string.comisionado));
        for (Comisionado comisionado1 : comisionadoList){
            valuesComisionado.add(comisionado1.getNombre());
        }

        valuesMarca.add(getString(R.string.marca));

        // The brand spinner starts with only its prompt and stays hidden until the checkbox is
        // checked and brands have been fetched.
        final ArrayAdapter<String> adapterDf = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, valuesMarca);
        // Specify the layout to use when the list of choices appears
        adapterDf.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner_marca.setAdapter(adapterDf);
        spinner_marca.setVisibility(View.INVISIBLE);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, valuesComisionado);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner_comicionado.setAdapter(adapter);

        // The station spinner holds only its prompt until a comisionado selection fills it.
        valuesEstacion.add(getString(R.string.estacion));

        final ArrayAdapter<String> adapterEstacion = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, valuesEstacion);
        // Specify the layout to use when the list of choices appears
        adapterEstacion.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner_estacion.setAdapter(adapterEstacion);

        // This also runs when the prompt at position 0 is selected, and then validarComisionado
        // looks up an id for the prompt text.
        spinner_comicionado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                validarComisionado();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // validarEstacion reads comisionado, so a comisionado must already have been resolved by
        // validarComisionado when a station is selected.
        spinner_estacion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                validarEstacion();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The menu icon leaves through menu, the same way the back button does.
        imageview_menu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                menu( view );
            }

        });


        // Any brand selection goes through validarMarcaSeleccionada, which skips the prompt and
        // requests the EPC for a real brand.
        spinner_marca.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                validarMarcaSeleccionada();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        imageview_menu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                menu( view );
            }

        });

        selecCheckB.setVisibility(View.VISIBLE);
        // Every check fetches the brand list from the server again. Unchecking only hides the
        // spinner, and continuar then ignores the brand and tag entirely.
        selecCheckB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    spinner_marca.setVisibility(View.VISIBLE);
                    loadJSONMarcas();
                }else {
                    spinner_marca.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    /**
     * Returns cliente and usuarioDto to MenuActivity and finishes this activity, so it is not left
     * on the back stack.
     */
    public void menu(View view){
        activityIntentRegreso.putExtra("Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto",usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }

    /**
     * The comisionado id is looked up by the name shown in the spinner. The station names for that
     * id are then loaded, and a new adapter replaces the station spinner's adapter.
     */
    private void validarComisionado(){
        valuesEstacion.clear();
        valuesEstacion.add(getString(R.string.estacion));
        db.open();
        comisionado = new Comisionado();
        comisionado.setId(db.getIdComisionado(spinner_comicionado.getSelectedItem().toString()));
        comisionado.setNombre(spinner_comicionado.getSelectedItem().toString());

        List<Estacion> estacionList = db.getEstacionsbyComisionado(comisionado.getId());
        db.close();

        valuesEstacion.clear();
        valuesEstacion.add(getString(R.string.estacion));
        // With no stations the list keeps only the prompt, so continuar will reject this
        // comisionado.
        if (estacionList.size() > 0) {
            for (Estacion estacion : estacionList) {
                valuesEstacion.add(estacion.getNombre());
                System.out.println("Valor estacion consulta:" + estacion.getNombre());
            }
        }
        // Setting a new adapter puts the station spinner back at the prompt, so a station chosen
        // for the previous comisionado does not carry over.
        final ArrayAdapter<String> adapterEstacion = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, valuesEstacion);
        // Specify the layout to use when the list of choices appears
        adapterEstacion.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner_estacion.setAdapter(adapterEstacion);
    }

    /**
     * Back does the same as menu instead of just closing this activity, so MenuActivity gets the
     * client and user again.
     */
    @Override
    public void onBackPressed(){
        activityIntentRegreso.putExtra("Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto",usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }

    /**
     * The station id is looked up by name within the current comisionado and stored as a String
     * through the "" concatenation.
     */
    private void validarEstacion(){
        db.open();
        estacion = new Estacion();
        estacion.setId(db.getIdEstacion(spinner_estacion.getSelectedItem().toString(),comisionado.getId())+"");
        estacion.setNombre(spinner_estacion.getSelectedItem().toString());
        db.close();
    }

    /**
     * The prompt entry triggers no request; any real brand name starts loadJSONepc.
     */
    private void validarMarcaSeleccionada(){
        if (!spinner_marca.getSelectedItem().toString().equals(getString(R.string.marca))){

            loadJSONepc(spinner_marca.getSelectedItem().toString());

        }
    }

    /**
     * Callers must pass a non-null collection. It runs when the brand list arrives and again when
     * a chosen brand has no EPC. Each run replaces the adapter, which resets the selection to the
     * prompt.
     */
    private void validarMarca(Collection<MarcaCortoDto>  marcaCortoDtos1){
        spinner_marca.setVisibility(View.VISIBLE);
        valuesMarca.clear();
        valuesMarca.add(getString(R.string.marca));

        if (marcaCortoDtos1.size() > 0) {
            for (MarcaCortoDto marcaCortoDto : marcaCortoDtos1) {
                valuesMarca.add(marcaCortoDto.getNombre());
                System.out.println("Valor estacion consulta:" + marcaCortoDto.getNombre());
            }
        }
        final ArrayAdapter<String> adapterDf = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, valuesMarca);
        // Specify the layout to use when the list of choices appears
        adapterDf.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner_marca.setAdapter(adapterDf);
    }

    /**
     * Extras go on both reader intents first; after validation at most one of the two is started,
     * and this activity finishes.
     */
    public void continuar(View view){

        activityIntentEstacionMovilLector.putExtra("Cliente", cliente);
        activityIntentEstacionMovilLector.putExtra("UsuarioDto",usuarioDto);
        activityIntentEstacionMovilLector.putExtra("Comisionado", comisionado);
        activityIntentEstacionMovilLector.putExtra("Estacion", estacion);


        activityIntentEstacionMovilLectorConteo.putExtra("Cliente", cliente);
        activityIntentEstacionMovilLectorConteo.putExtra("UsuarioDto",usuarioDto);
        activityIntentEstacionMovilLectorConteo.putExtra("Comisionado", comisionado);
        activityIntentEstacionMovilLectorConteo.putExtra("Estacion", estacion);


        // The checks compare the selected text with the prompt, so a comisionado with no stations
        // fails here because its station spinner holds only the prompt.
        if(spinner_comicionado.getSelectedItem().toString().equals(getString(R.string.comisionado))||
                spinner_estacion.getSelectedItem().toString().equals(getString(R.string.estacion))){
            Toast.makeText(this, R.string.error_comisionado,Toast.LENGTH_LONG).show();
        }else{

            // With the brand box checked, a real brand and a tag with a non-null EPC are both
            // required. Without the box, neither "Marca" nor "Mask" is added.
            if (selecCheckB.isChecked()){

                if (spinner_marca.getSelectedItem().toString().equals(getString(R.string.marca))){
                    Toast.makeText(this, R.string.error_marca,Toast.LENGTH_LONG).show();
                }else{
                    System.out.println("marca select   : "+ spinner_marca.getSelectedItem().toString());

                    // The two branches below differ only in which reader intent they fill and
                    // start.
                    if (conteo!= null){

                        // tagCortoDto is set only by loadJSONepc. It is null until the request for
                        // the chosen brand has answered, and an answer without an EPC is also
                        // rejected here.
                        if (tagCortoDto!= null && tagCortoDto.getEpc() != null){
                            // Only the first nine characters go out as "Mask": a 24-character EPC
                            // gives its first 9, and an EPC of 9 characters or fewer adds no
                            // "Mask" at all.
                            if(tagCortoDto.getEpc().length()>9){
                                activityIntentEstacionMovilLectorConteo.putExtra("Mask", this.tagCortoDto.getEpc().substring(0, 9));
                            }

                            activityIntentEstacionMovilLectorConteo.putExtra("Marca", spinner_marca.getSelectedItem().toString());

                            startActivity(activityIntentEstacionMovilLectorConteo);
                            finish();
                        }else{
                            Toast.makeText(this, R.string.error_productos_marca,Toast.LENGTH_LONG).show();
                        }
                    }else{

                        if (tagCortoDto!= null && tagCortoDto.getEpc() != null){
                            if(tagCortoDto.getEpc().length()>9){
                                activityIntentEstacionMovilLector.putExtra("Mask", this.tagCortoDto.getEpc().substring(0, 9));
                            }

                            activityIntentEstacionMovilLector.putExtra("Marca", spinner_marca.getSelectedItem().toString());

                            startActivity(activityIntentEstacionMovilLector);
                            finish();
                        }else{
                            Toast.makeText(this, R.string.error_productos_marca,Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }else{
                // Without a brand the chosen reader opens with only the client, user, comisionado
                // and station extras.
                if (conteo!= null){
                    startActivity(activityIntentEstacionMovilLectorConteo);
                    finish();
                }else{
                    startActivity(activityIntentEstacionMovilLector);
                    finish();
                }

            }
        }
    }



    /**
     * Builds a Retrofit client on each call and sends the brand name, wrapped in a MarcaCortoDto,
     * together with the user's token. The answer lands in tagCortoDto, which continuar reads.
     */
    private void loadJSONepc(String marca) {

        // The earlier brand's tag no longer applies: until this brand answers, continuar refuses.
        tagCortoDto = null;


        // Gson maps camelCase Java fields to lower-case, underscore-separated JSON keys; a field
        // named tagId, for example, is read from tag_id.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        // The dialog blocks further choices until the callback dismisses it.
        progressDialog.show();
        Retrofit retrofit = null;
        retrofit = new Retrofit.Builder()
                .baseUrl(this.getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ConsumoWSMovil consumoWS = retrofit.create(ConsumoWSMovil.class);
        List<Cliente> clientes = new ArrayList<>();
        clientes.add(cliente);
        MarcaCortoDto marcaCortoDto = new MarcaCortoDto();
        marcaCortoDto.setNombre(marca);

        Call<TagCortoDto> call = consumoWS.getMarcaEPC(usuarioDto.getToken(),marcaCortoDto);
        // On Android, Retrofit runs these callbacks on the main thread, so they can show Toasts
        // and rebuild the spinner directly.
        call.enqueue(new retrofit2.Callback<TagCortoDto>() {
            @Override
            public void onResponse(Call<TagCortoDto> call, retrofit2.Response<TagCortoDto> response) {
                try {
                    // Retrofit fills errorBody only for non-2xx responses. The status used here
                    // comes from the parsed body (an empty body counts as an unknown status, and
                    // a body that is not JSON is caught below), and every code shows the same
                    // maintenance message.
                    if(response.errorBody() != null)
                    {
                        JsonParser jsonParser = new JsonParser();
                        JsonElement jsonError = jsonParser.parse(response.errorBody().string());
                        ErrorResponse errorResponse = new Gson().fromJson(jsonError, ErrorResponse.class);

                        int codigo = errorResponse != null ? errorResponse.getStatus() : 0;

                        switch(codigo)
                        {
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                Toast.makeText(EstacionMovilActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                Toast.makeText(EstacionMovilActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                Toast.makeText(EstacionMovilActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                        }
                    }else{
                        // The tag is stored even when its EPC is null; continuar checks the EPC
                        // itself and refuses such a tag.
                        tagCortoDto = response.body();

                        if (tagCortoDto.getEpc() != null) {
                            progressDialog.dismiss();

                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(EstacionMovilActivity.this, R.string.no_existen_epc,Toast.LENGTH_SHORT).show();
                            // Rebuilding the brand spinner from the stored list puts it back at
                            // the prompt, so the user has to pick another brand.
                            validarMarca(marcaCortoDtos);
                        }

                    }

                }catch(IOException | JsonParseException e)
                {
                    Toast.makeText(EstacionMovilActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<TagCortoDto> call, Throwable t) {
                // On a network failure the dialog is closed and tagCortoDto stays null, so continuar
                // refuses this brand.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Requests the brands for the current cliente, sent as a one-element list with the user's
     * token. On success the list is stored in marcaCortoDtos and shown in the brand spinner.
     */
    private void loadJSONMarcas() {

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        progressDialog.show();
        Retrofit retrofit = null;
        retrofit = new Retrofit.Builder()
                .baseUrl(this.getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ConsumoWSMovil consumoWS = retrofit.create(ConsumoWSMovil.class);
        List<Cliente> clientes = new ArrayList<>();
        clientes.add(cliente);
        Call<Collection<MarcaCortoDto>> call = consumoWS.getMarcas(usuarioDto.getToken(),clientes);
        call.enqueue(new retrofit2.Callback<Collection<MarcaCortoDto>>() {
            @Override
            public void onResponse(Call<Collection<MarcaCortoDto>> call, retrofit2.Response<Collection<MarcaCortoDto>> response) {
                try {
                    if(response.errorBody() != null)
                    {
                        JsonParser jsonParser = new JsonParser();
                        JsonElement jsonError = jsonParser.parse(response.errorBody().string());
                        ErrorResponse errorResponse = new Gson().fromJson(jsonError, ErrorResponse.class);

                        int codigo = errorResponse != null ? errorResponse.getStatus() : 0;

                        switch(codigo)
                        {
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                Toast.makeText(EstacionMovilActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                Toast.makeText(EstacionMovilActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                Toast.makeText(EstacionMovilActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                        }
                    }else{
                        // Kept so that loadJSONepc can rebuild the spinner later without another
                        // request.
                        marcaCortoDtos = response.body();
                        // With an empty list validarMarca is not called, so the spinner keeps its
                        // earlier entries; on the first load that is only the prompt.
                        if (marcaCortoDtos.isEmpty()) {
                            Toast.makeText(EstacionMovilActivity.this, R.string.no_existen_marcas,Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        } else {
                            progressDialog.dismiss();
                            validarMarca(marcaCortoDtos);

                        }

                    }

                }catch(IOException | JsonParseException e)
                {
                    Toast.makeText(EstacionMovilActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<Collection<MarcaCortoDto>> call, Throwable t) {
                // A network failure only closes the dialog: no message is shown, and the brand
                // spinner keeps its earlier entries.
                progressDialog.dismiss();
            }
        });
    }
}
