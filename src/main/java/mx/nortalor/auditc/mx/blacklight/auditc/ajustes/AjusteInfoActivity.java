/*
 * Lets the user pick a commissioner, one of that commissioner's stations and, optionally, a brand,
 * then opens one of two scan screens. Commissioners and brands come from the local database
 * through DatabaseAccess. Choosing a commissioner refills the station spinner, and choosing a
 * station fills the estacion field from the database. Choosing a brand makes loadJSONepc ask the
 * web service for a tag of that brand and keep it in tagCortoDto, whose EPC continuar cuts into a
 * 9-character Mask extra. The Conteo extra picks the target screen, and the client and user extras
 * are passed on to every screen opened from here.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.ajustes;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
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
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Marca;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.MarcaCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TagCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Screen state lives in fields. The spinners' backing lists are changed in place and handed to new
 * ArrayAdapters, and what the listeners pick is read later by continuar.
 */
public class AjusteInfoActivity extends AppCompatActivity
{
    private TextView lb_marca;
    /**
     * Obtained from DatabaseAccess.getInstance; every group of queries in this class sits between
     * its own open and close calls.
     */
    private DatabaseAccess db;
    /**
     * Non-cancelable dialog shown while a web service call is pending; each callback branch below
     * dismisses it.
     */
    ProgressDialog progressDialog = null;
    /**
     * Backing lists for the three spinners. Index 0 holds the prompt string, and continuar and
     * validarMarcaSeleccionada compare the selected text against that prompt.
     */
    private List<String> valuesComisionado = new ArrayList<String>();
    private List<String> valuesEstacion = new ArrayList<String>();
    private List<String> valuesMarca = new ArrayList<String>();
    /**
     * Set by validarComisionado from the chosen name; validarEstacion needs its id for the station
     * lookup, and continuar passes it on.
     */
    private Comisionado comisionado;
    /**
     * Set by validarEstacion; its id is the database result turned into a String.
     */
    private Estacion estacion;
    /**
     * Tag returned for the chosen brand. It is null from the start of each brand lookup until a
     * successful response arrives.
     */
    private TagCortoDto tagCortoDto;
    private ImageView imageview_menu;
    private UsuarioDto usuarioDto;
    private Cliente cliente;
    private Intent activityIntentAjusteEscaneo;
    private Intent activityIntentRegreso;
    private Intent activityIntentAjusteEscaneoSinDetalle;
    /**
     * Value of the Conteo extra. "ConteoMayor" sends continuar to
     * AjustesEscaneoSinDetalleActivity, and any other value sends it to AjustesEscaneoActivity.
     */
    private String conteo;

    private Spinner spinner_comicionado,spinner_estacion,spinner_marca;
    private CheckBox selecCheckB;
    /**
     * Brands from the web service, filled by loadJSONMarcas.
     */
    private Collection<MarcaCortoDto> marcaCortoDtos;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajuste_info);
        // The screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        selecCheckB=(CheckBox) findViewById(R.id.checkBoxMarca);

        spinner_comicionado = (Spinner) findViewById(R.id.spinner_comionado);
        spinner_estacion = (Spinner) findViewById(R.id.spinner_estacion);
        spinner_marca = (Spinner) findViewById(R.id.spinner_marca);
        selecCheckB.setVisibility(View.VISIBLE);

        // Extras from the calling screen. conteo is compared with equals in continuar, so it must
        // be present whenever continuar runs.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        conteo = (String) getIntent().getSerializableExtra("Conteo");
        db = DatabaseAccess.getInstance(AjusteInfoActivity.this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.actualizando_informacion));
        progressDialog.setCancelable(false);

        imageview_menu= (ImageView) findViewById(R.id.imageview_menu);

        // Both scan intents are built here; continuar fills both and starts the one that matches
        // conteo.
        activityIntentAjusteEscaneo = new Intent(AjusteInfoActivity.this, AjustesEscaneoActivity.class);
        activityIntentAjusteEscaneoSinDetalle = new Intent(AjusteInfoActivity.this, AjustesEscaneoSinDetalleActivity.class);
        activityIntentRegreso = new Intent(AjusteInfoActivity.this, MenuActivity.class);

        lb_marca=(TextView) findViewById(R.id.lb_marca);
        lb_marca.setVisibility(View.VISIBLE);

        db.open();
        List<Comisionado> comisionados = db.getComisionado();
        db.close();

        // The prompt goes first, so spinner position 0 is the placeholder. With two commissioners
        // stored, the list is prompt, name1, name2.
        valuesComisionado.add(getString(R.string.comisionado));
        for (Comisionado valor : comisionados)
        {
            valuesComisionado.add(valor.getNombre());
        }
        db = DatabaseAccess.getInstance(AjusteInfoActivity.this);

        db.open();
        List<Marca> marcaallby = db.getMarcaallby();
        db.close();

        valuesMarca.add(getString(R.string.marca));
        for (Marca valor : marcaallby)
        {
            valuesMarca.add(valor.getNombre());
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
                (AjusteInfoActivity.this, android.R.layout.simple_spinner_item, valuesComisionado);
        spinnerArrayAdapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);

        spinner_comicionado.setAdapter(spinnerArrayAdapter);

        valuesEstacion.add(getString(R.string.estacion));
        spinnerArrayAdapter = new ArrayAdapter<String>
                (AjusteInfoActivity.this, android.R.layout.simple_spinner_item, valuesEstacion);
        spinnerArrayAdapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spinner_estacion.setAdapter(spinnerArrayAdapter);


        valuesMarca.add(getString(R.string.marca));
        spinnerArrayAdapter = new ArrayAdapter<String>
                (AjusteInfoActivity.this, android.R.layout.simple_spinner_item, valuesMarca);
        spinnerArrayAdapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spinner_marca.setAdapter(spinnerArrayAdapter);
        // The brand spinner stays hidden until the checkbox is ticked.
        spinner_marca.setVisibility(View.INVISIBLE);

        // Each selection, the prompt included, refills the station list through
        // validarComisionado.
        spinner_comicionado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    validarComisionado();
                }
                        public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });

        // A station selection resolves the station id for the current commissioner.
        spinner_estacion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                  validarEstacion();
                }
                    public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });

        // A brand selection other than the prompt starts the EPC lookup.
        spinner_marca.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    validarMarcaSeleccionada();
                }
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });

        // Ticking shows the brand spinner and reloads brand names from the database into
        // valuesMarca in place. Unticking only hides the spinner, and continuar then ignores the
        // brand.
        selecCheckB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                    if (isChecked)
                    {

                        spinner_marca.setVisibility(View.VISIBLE);
                        db = DatabaseAccess.getInstance(AjusteInfoActivity.this);

                        db.open();
                        List<Marca> marcaallby = db.getMarcaallby();
                        db.close();

                        valuesMarca.clear();
                        valuesMarca.add(getString(R.string.marca));
                        for (Marca valor : marcaallby)
                        {
                            valuesMarca.add(valor.getNombre());
                        }



                    } else {
                        spinner_marca.setVisibility(View.INVISIBLE);
                    }

                }
            });

        // The menu icon leaves the screen the same way the back button does.
        imageview_menu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                menu(v);
            }
        });

    }




    /**
     * Compares the selected text with the prompt string. Choosing the placeholder starts no
     * request, for instance after loadJSONepc resets the spinner to position 0.
     */
    private void validarMarcaSeleccionada()
    {
        if (!spinner_marca.getSelectedItem().toString().equals(getString(R.string.marca)))
        {
          loadJSONepc(spinner_marca.getSelectedItem().toString()) ;
        }
    }




    public void inicio(View v)
    {
    }

    /**
     * Returns to MenuActivity with the client and user, and finishes this screen so it is not left
     * on the back stack.
     */
    public void menu(View v)
    {
        activityIntentRegreso.putExtra("Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);


        startActivity(activityIntentRegreso);
        finish();
    }

    /**
     * Looks up the selected commissioner's id by its displayed name, loads that commissioner's
     * stations and replaces the station adapter.
     */
    private void  validarComisionado()
    {

                     valuesEstacion.clear();
                     valuesEstacion.add(getString(R.string.estacion));


                    db.open();

                    comisionado = new Comisionado();
                    comisionado.setId(db.getIdComisionado(spinner_comicionado.getSelectedItem().toString()));
                    comisionado.setNombre(spinner_comicionado.getSelectedItem().toString());

                    List<Estacion> estacionsbyComisionado = db.getEstacionsbyComisionado(comisionado.getId());
                    db.close();
                    valuesEstacion.clear();
                    valuesEstacion.add(getString(R.string.estacion));
                    // With no stations the list holds only the prompt, and continuar then refuses
                    // because the station spinner shows the prompt.
                    if (estacionsbyComisionado.size()>0)
                    {
                        for (Estacion valor : estacionsbyComisionado)
                        {
                            valuesEstacion.add(valor.getNombre());
                            System.out.println("Valor estacion consulta:"+valor.getNombre());
                        }
                    }

                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
                            (AjusteInfoActivity.this, android.R.layout.simple_spinner_item, valuesEstacion);
                    spinnerArrayAdapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
                    // A new adapter puts the station selection back at position 0, so changing the
                    // commissioner drops any station chosen before.
                    spinner_estacion.setAdapter(spinnerArrayAdapter);





    }






    /**
     * Back goes to MenuActivity the same way menu does, instead of the default back behaviour.
     */
    @Override
    public void onBackPressed()
    {
         activityIntentRegreso.putExtra("Cliente", cliente);
         activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);


         startActivity(activityIntentRegreso);
         finish();
    }

    /**
     * Fills estacion from the selected name and the current commissioner's id; comisionado must
     * already have been set by validarComisionado.
     */
    private void  validarEstacion()
    {
                db.open();

                estacion = new Estacion();
                // The id from getIdEstacion is joined with an empty string so it can be stored as
                // a String.
                estacion.setId(db.getIdEstacion(spinner_estacion.getSelectedItem().toString(), comisionado.getId()) + "");
                estacion.setNombre(spinner_estacion.getSelectedItem().toString());
                db.close();


    }


    /**
     * Copies the client, user, commissioner and station into both scan intents before any check,
     * then checks the spinners and starts at most one screen.
     */
    public void continuar(View v)
    {
        activityIntentAjusteEscaneo.putExtra("Cliente", cliente);
        activityIntentAjusteEscaneo.putExtra("UsuarioDto", usuarioDto);
        activityIntentAjusteEscaneo.putExtra("Comisionado",comisionado);
        activityIntentAjusteEscaneo.putExtra("Estacion",estacion);

        activityIntentAjusteEscaneoSinDetalle.putExtra("Cliente", cliente);
        activityIntentAjusteEscaneoSinDetalle.putExtra("UsuarioDto", usuarioDto);
        activityIntentAjusteEscaneoSinDetalle.putExtra("Comisionado",comisionado);
        activityIntentAjusteEscaneoSinDetalle.putExtra("Estacion",estacion);


        // If either spinner is still on its prompt, the scan is blocked with error_comisionado.
        if(spinner_comicionado.getSelectedItem().toString().equals(getString(R.string.comisionado)) ||
                spinner_estacion.getSelectedItem().toString().equals(getString(R.string.estacion))) {

            Toast.makeText(AjusteInfoActivity.this,R.string.error_comisionado, Toast.LENGTH_LONG).show();

        }else if(selecCheckB.isChecked()){

            // With the checkbox ticked, a brand must be chosen. tagCortoDto must also already hold
            // an EPC from loadJSONepc for that brand; otherwise only an error toast is shown.
            if(spinner_marca.getSelectedItem().toString().equals(getString(R.string.marca))){

                Toast.makeText(AjusteInfoActivity.this,R.string.error_marca, Toast.LENGTH_LONG).show();
            }else{
                System.out.println("marca select   : "+ spinner_marca.getSelectedItem().toString());

                // ConteoMayor goes to the screen without detail; both branches below make the same
                // checks and set the same extras.
                if(conteo.equals("ConteoMayor")){

                if(tagCortoDto!=null && tagCortoDto.getEpc()!=null){
                    // Mask is the first 9 characters of the EPC, set only when the EPC is longer
                    // than 9. A 24-character EPC gives characters 0 to 8, while a 9-character one
                    // adds no Mask.
                    if(tagCortoDto.getEpc().length()>9) {
                        activityIntentAjusteEscaneoSinDetalle.putExtra("Mask", tagCortoDto.getEpc().substring(0, 9));
                    }
                    activityIntentAjusteEscaneoSinDetalle.putExtra("Marca" ,spinner_marca.getSelectedItem().toString());
                    startActivity(activityIntentAjusteEscaneoSinDetalle);
                    finish();

                }else{
                    Toast.makeText(AjusteInfoActivity.this,R.string.error_productos_marca, Toast.LENGTH_LONG).show();
                }

                }else{
                    if(tagCortoDto!=null && tagCortoDto.getEpc()!=null){
                        if(tagCortoDto.getEpc().length()>9) {
                            activityIntentAjusteEscaneo.putExtra("Mask", tagCortoDto.getEpc().substring(0, 9));
                        }
                        activityIntentAjusteEscaneo.putExtra("Marca" ,spinner_marca.getSelectedItem().toString());
                        startActivity(activityIntentAjusteEscaneo);
                        finish();

                    }else{
                        Toast.makeText(AjusteInfoActivity.this,R.string.error_productos_marca, Toast.LENGTH_LONG).show();
                    }

                }

            }
        }
        else
        {
           // Without a brand, only the shared extras are sent; no Marca or Mask extra is set.
           if(conteo.equals("ConteoMayor")){
            startActivity(activityIntentAjusteEscaneoSinDetalle);
            finish();}
           else{
               startActivity(activityIntentAjusteEscaneo);
               finish();
           }


        }



    }

    /**
     * Asks the web service for a tag of the given brand. It sends the user's token and a
     * MarcaCortoDto that holds only the brand name, and the reply goes into tagCortoDto.
     */
    private void loadJSONepc(String marca)
    {
        // The earlier brand's tag no longer applies: until this brand answers, continuar refuses.
        tagCortoDto = null;

        // Gson matches Java field names to lower-case JSON keys with underscores, so a field named
        // fooBar is read from the key foo_bar.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        // Shown before the call is made; the callbacks close it.
        progressDialog.show();


        // A new Retrofit client is built on every call, with R.string.URL_BASE as its base URL.
        final ConsumoWSMovil api = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ConsumoWSMovil.class);

        List<Cliente> clientes = new ArrayList<Cliente>();
        clientes.add(cliente);

        MarcaCortoDto marcaCortoDto = new MarcaCortoDto();

        marcaCortoDto.setNombre(marca);

        // enqueue runs the request off the main thread. On Android, Retrofit delivers the
        // callbacks on the main thread, and the toasts and dialog calls here rely on that.
        api.getMarcaEPC(usuarioDto.getToken(), marcaCortoDto).enqueue(new Callback<TagCortoDto>()
        {
            @Override
            public void onResponse(Call<TagCortoDto> call, Response<TagCortoDto> response)
            {
                try
                {
                    if (response.errorBody() != null)
                    {
                        // The error body is read once as a string and parsed as JSON into
                        // ErrorResponse.
                        JsonElement jsonElement = new JsonParser().parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(jsonElement, ErrorResponse.class);

                        // Every status, including 401 and 500, shows the same message and closes
                        // the dialog. An empty body counts as an unknown status; a body that is
                        // not JSON is caught below.
                        switch (errorResponse != null ? errorResponse.getStatus() : 0)
                        {
                            case 401:
                                Toast.makeText(AjusteInfoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:
                                Toast.makeText(AjusteInfoActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                Toast.makeText(AjusteInfoActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;

                        }
                    } else {
                        // Only a successful response sets tagCortoDto. After an error or failure
                        // it stays null, and continuar refuses this brand.
                        tagCortoDto = response.body();

                    // A tag with an EPC is kept for continuar, and the dialog just closes.
                    if (tagCortoDto.getEpc() != null)
                        {

                            progressDialog.dismiss();

                    }else {
                            progressDialog.dismiss();
                            Toast.makeText(AjusteInfoActivity.this,R.string.no_existen_epc, Toast.LENGTH_SHORT).show();
                            // The brand spinner goes back to the prompt, keeping its brands, so
                            // the user has to choose again.
                            spinner_marca.setSelection(0);
                     }

                    }
                } catch (IOException | JsonParseException e) {
                    Toast.makeText(AjusteInfoActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<TagCortoDto> call, Throwable t) {
                // A network failure only closes the dialog. No message is shown, and tagCortoDto
                // stays null.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Shows the brand spinner and rebuilds its list from the service brands, prompt first, on a
     * new adapter.
     */
    private void validarMarca(Collection<MarcaCortoDto> marcaCortoDtos)
    {

        spinner_marca.setVisibility(View.VISIBLE);

        valuesMarca.clear();
        valuesMarca.add(getString(R.string.marca));
        // The brand list may not have been loaded from the service yet
        if (marcaCortoDtos != null && marcaCortoDtos.size()>0)
        {
            for (MarcaCortoDto valor : marcaCortoDtos)
            {
                valuesMarca.add(valor.getNombre());
                System.out.println("Valor estacion consulta:"+valor.getNombre());
            }
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
                (AjusteInfoActivity.this, android.R.layout.simple_spinner_item, valuesMarca);
        spinnerArrayAdapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spinner_marca.setAdapter(spinnerArrayAdapter);

    }

    /**
     * Asks the web service for the client's brands, sending the user's token and a one-element
     * list holding cliente. A non-empty answer is stored in marcaCortoDtos and shown through
     * validarMarca.
     */
    private void loadJSONMarcas()
    {

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        progressDialog.show();


        final ConsumoWSMovil api = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ConsumoWSMovil.class);

        List<Cliente> clientes = new ArrayList<Cliente>();
        clientes.add(cliente);

        api.getMarcas(usuarioDto.getToken(), clientes).enqueue(new Callback<Collection<MarcaCortoDto>>()
        {
            @Override
            public void onResponse(Call<Collection<MarcaCortoDto>> call, Response<Collection<MarcaCortoDto>> response)
            {
                try
                {
                    if (response.errorBody() != null)
                    {
                        JsonElement jsonElement = new JsonParser().parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(jsonElement, ErrorResponse.class);

                        // As in loadJSONepc, every error status gives the same maintenance toast.
                        switch (errorResponse != null ? errorResponse.getStatus() : 0)
                        {
                            case 401:
                                Toast.makeText(AjusteInfoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:
                                Toast.makeText(AjusteInfoActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                Toast.makeText(AjusteInfoActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;



                        }
                    } else {
                     // The field holds the brands that validarMarca puts in the spinner.
                     marcaCortoDtos = response.body();

                      // An empty list leaves the spinner as it was and only tells the user that no
                      // brands exist.
                      if (marcaCortoDtos.isEmpty()) {
                            Toast.makeText(AjusteInfoActivity.this,R.string.no_existen_marcas, Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                            }else {

                            progressDialog.dismiss();
                            validarMarca(marcaCortoDtos);
                           }
                   }
                } catch (IOException | JsonParseException e) {
                    Toast.makeText(AjusteInfoActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<Collection<MarcaCortoDto>> call, Throwable t) {
                // A failure closes the dialog with no message and leaves marcaCortoDtos unchanged.
                progressDialog.dismiss();
            }
        });
    }






}
