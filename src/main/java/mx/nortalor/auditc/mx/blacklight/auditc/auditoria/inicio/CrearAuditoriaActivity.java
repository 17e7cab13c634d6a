/*
 * Builds a new audit on one screen and posts it to the web service. onCreate seeds a
 * CrearAuditoria with the client and user passed in, a waiting state, the current time and a
 * generated key. chargeSpinner then fills the comisionado and marca lists from the local database
 * and wires five spinners. Their listeners each write one part of that record: type, comisionado,
 * estacion, marca or product. Once both a comisionado and a marca are chosen, loadJSONProductos
 * fetches the matching products from the service and caches them locally so the product spinner
 * can look up their ids. crearAuditoria posts the finished record, and on success atras returns to
 * the pending-audits screen.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.auditoria.inicio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.CrearAuditoria;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Marca;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.MarcaComisionadoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductosMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TipoAuditoria;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Screen state is kept in fields because the spinner listeners and the Retrofit callbacks all read
 * and write the same request object and value lists.
 */
public class CrearAuditoriaActivity extends AppCompatActivity {
    private ImageView imageview_menu;
    private Spinner sp_tipo,sp_comisionado,sp_estacion,sp_marca,sp_producto;
    /**
     * These lists are the live backing data of the spinner adapters, so a listener changes a
     * spinner by clearing and refilling its list, then calling notifyDataSetChanged. Index 0
     * always holds the placeholder text.
     */
    private List<String> valuesComisionado = new ArrayList<String>();
    private List<String> valuesEstacion = new ArrayList<String>();
    private List<String> valuesMarca = new ArrayList<String>();
    private List<String> valuesProductos = new ArrayList<String>();
    private TextView txt_id;
    private Button btnCrear;
    private DatabaseAccess db;
    private Intent activityIntentRegreso;
    private Intent activityIntentPendiente;
    /**
     * idComisionado stays null until a real comisionado is chosen. The marca listener checks it to
     * decide whether products can be fetched yet, and the estacion lookup uses it to narrow the
     * estacion by comisionado.
     */
    private String idComisionado,idEstacion;
    /**
     * The request body that is being built. Each listener sets one part of it, and changing the
     * comisionado sets estacion and productos back to null. crearAuditoria sends it in whatever
     * state it has reached.
     */
    private CrearAuditoria crearAuditoria;
    private AuditoriaMovil data;
    /**
     * Set by the marca listener when a real marca is chosen, and read by the comisionado listener
     * when it rebuilds that marca to fetch products.
     */
    private Integer idMarca;
    private Integer idProducto;
    private ProgressDialog progressDialog;
    private Cliente cliente;
    private UsuarioDto datauser;
    /**
     * Records the displayed names of the chosen marca and product, including the placeholder text.
     */
    private ProductoData objProducto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crear_auditoria);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btnCrear = (Button)findViewById(R.id.btn_crear);
        imageview_menu = (ImageView)findViewById(R.id.imageview_menu);
        txt_id = (TextView)findViewById(R.id.txt_id);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Cargando...");
        progressDialog.setCanceledOnTouchOutside(false);

        activityIntentPendiente = new Intent( this,AuditoriaPendienteActivity.class );

        // The pattern gives 15 digits, from two-digit year through milliseconds, so the key is
        // "M." plus 15 digits, 17 characters in all. Two audits made in the same millisecond would
        // get the same key.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssSSS");
        String currentDateandTime = sdf.format(new Date());

        // The same string is shown in txt_id and sent as clave, so the key on screen matches the
        // one the server receives.
        txt_id.setText("M."+currentDateandTime);
        crearAuditoria = new CrearAuditoria();

        // Both extras are read under the keys "UsuarioDto" and "Cliente". menu and atras put them
        // back under the same keys so the next screen receives them, and the user's token goes
        // with both service calls.
        datauser = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        crearAuditoria.setCliente(cliente);
        // A separate format is used for fecha, with a four-digit year and seconds but no
        // milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Estado estado = new Estado();
        // Every new audit is sent with state id 1, named "En espera".
        estado.setId(1);
        estado.setNombre("En espera");
        crearAuditoria.setEstadoauditoria(estado);
        crearAuditoria.setFecha(dateFormat.format(new Date()));
        crearAuditoria.setClave("M."+currentDateandTime);
        crearAuditoria.setUser(datauser);


        // Must run after crearAuditoria is created, because the listeners it installs write into
        // that object.
        chargeSpinner();

        activityIntentRegreso=new Intent( this,MenuActivity.class );

        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu(v);
            }
        });
    }

    /**
     * Passes the client and user back to MenuActivity and finishes this activity, so going back
     * from the menu does not return to this half-built audit.
     */
    public void menu(View v){
        activityIntentRegreso.putExtra("Cliente",cliente);
        activityIntentRegreso.putExtra("UsuarioDto",datauser);
        startActivity(activityIntentRegreso);
        finish();
    }


    /**
     * Takes a View, the shape used for click handlers. It only starts the upload, and the result
     * is handled in the Retrofit callback.
     */
    public void crearAuditoria(View v){

        loadJSONCrearAuditoria();

    }

    private void chargeSpinner() {

        // The database is opened and closed around each query. The same instance is kept in db for
        // the listeners, which also open and close it around their own lookups.
        db = DatabaseAccess.getInstance(this);
        db.open();
        List<Comisionado> comisionados = db.getComisionado();
        db.close();

        // The placeholder is added first in every list. Listeners compare the selected text to it
        // to recognize that nothing is chosen.
        valuesComisionado.add(getString(R.string.seleccionar));
        for (Comisionado comisionado : comisionados) {
            valuesComisionado.add(comisionado.getNombre());
        }

        db = DatabaseAccess.getInstance(this);
        db.open();
        List<Marca> marcas = db.getMarcaallby();
        db.close();

        valuesMarca.add(getString(R.string.seleccionar));
        for (Marca marca : marcas) {
            valuesMarca.add(marca.getNombre());
        }


        sp_tipo = (Spinner)findViewById(R.id.sp_tipo_auditoria);
        sp_comisionado = (Spinner)findViewById(R.id.sp_lugar);
        sp_estacion = (Spinner)findViewById(R.id.sp_estacion);
        sp_marca = (Spinner)findViewById(R.id.sp_marca);
        sp_producto = (Spinner)findViewById(R.id.sp_producto);
        valuesEstacion.add(getString(R.string.seleccionar));
        valuesProductos.add(getString(R.string.seleccionar));
        objProducto = new ProductoData();

        // The type list is fixed at three entries: the placeholder, general and focalizada.
        String[] tipo = new String[]{
                getString(R.string.seleccionar),getString(R.string.general),getString(R.string.focalizada)};
        ArrayAdapter<String> adapterTipo = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,tipo);
        adapterTipo.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        sp_tipo.setAdapter(adapterTipo);

        ArrayAdapter<String> adapterComisionado = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,valuesComisionado);
        adapterComisionado.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        sp_comisionado.setAdapter(adapterComisionado);

        ArrayAdapter<String> adapterEstacion = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,valuesEstacion);
        adapterEstacion.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        sp_estacion.setAdapter(adapterEstacion);

        ArrayAdapter<String> adapterMarca = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,valuesMarca);
        adapterMarca.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        sp_marca.setAdapter(adapterMarca);

        ArrayAdapter<String> adapterProductos = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,valuesProductos);
        adapterProductos.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        sp_producto.setAdapter(adapterProductos);


        // Maps the displayed text to a type id: general gives 1 and focalizada gives 2. Choosing
        // the placeholder only shows a prompt and leaves any type already set on the audit
        // unchanged.
        sp_tipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(sp_tipo.getSelectedItem().toString().equals(getString(R.string.seleccionar))){
                    Toast.makeText(CrearAuditoriaActivity.this, getString(R.string.seleccionar_tipo), Toast.LENGTH_SHORT).show();
                }else{
                    if(sp_tipo.getSelectedItem().toString().equals(getString(R.string.general))){
                        TipoAuditoria objTipo = new TipoAuditoria();
                        objTipo.setId(1);
                        objTipo.setNombre(sp_tipo.getSelectedItem().toString());
                        crearAuditoria.setTipoauditoria(objTipo);
                    }
                    if(sp_tipo.getSelectedItem().toString().equals(getString(R.string.focalizada))){
                        TipoAuditoria objTipo = new TipoAuditoria();
                        objTipo.setId(2);
                        objTipo.setNombre(sp_tipo.getSelectedItem().toString());
                        crearAuditoria.setTipoauditoria(objTipo);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each new comisionado clears the estacion and product lists and choices back to the
        // placeholder, so entries from the previous comisionado do not stay selectable or chosen.
        sp_comisionado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                valuesEstacion.clear();
                valuesEstacion.add(getString(R.string.seleccionar));

                valuesProductos.clear();
                valuesProductos.add(getString(R.string.seleccionar));
                crearAuditoria.setEstacion(null);
                crearAuditoria.setProductos(null);

                // The placeholder branch rebuilds the same one-item lists, so the estacion and
                // product spinners end up showing only the placeholder.
                if(sp_comisionado.getSelectedItem().toString().equals(getString(R.string.seleccionar))){
                    valuesEstacion.clear();
                    valuesEstacion.add(getString(R.string.seleccionar));

                    valuesProductos.clear();
                    valuesProductos.add(getString(R.string.seleccionar));
                }else {
                    db.open();
                    // The comisionado id is looked up by its displayed name. The estacion list is
                    // then filtered by that id.
                    idComisionado = db.getIdComisionado(sp_comisionado.getSelectedItem().toString());
                    List<Estacion> estacion = db.getEstacionallsbyComisionado(idComisionado);
                    db.close();

                    // Only names go into the list. The estacion listener looks the id up again
                    // from the name together with idComisionado.
                    if(estacion.size()>0) {
                        for (Estacion comi : estacion) {
                            valuesEstacion.add(comi.getNombre());
                        }
                    }
                    Comisionado comisionado = new Comisionado();
                    comisionado.setId(idComisionado);
                    comisionado.setNombre(sp_comisionado.getSelectedItem().toString());
                    crearAuditoria.setComisionado(comisionado);

                    // A marca chosen already gets its products for this comisionado.
                    if(!sp_marca.getSelectedItem().toString().equals(getString(R.string.seleccionar))){
                        Marca marca = new Marca();
                        marca.setId(idMarca);
                        marca.setNombre(sp_marca.getSelectedItem().toString());
                        loadJSONProductos(comisionado,marca);
                    }
                }
                // The adapters are notified before resetting to position 0, so the selection
                // refers to the rebuilt lists.
                adapterEstacion.notifyDataSetChanged();
                adapterProductos.notifyDataSetChanged();
                sp_estacion.setSelection(0);
                sp_producto.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sp_estacion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               // The placeholder needs no action here, since the comisionado listener has already
               // set estacion to null.
               if(sp_estacion.getSelectedItem().toString().equals(getString(R.string.seleccionar))){

                }else {
                    db.open();
                    // The lookup uses both the estacion name and the current idComisionado, so an
                    // estacion name shared by two comisionados resolves against the one chosen
                    // now.
                    idEstacion = db.getIdEstacionall(sp_estacion.getSelectedItem().toString(),idComisionado);
                    db.close();
                    Estacion estacion= new Estacion();
                    estacion.setId(idEstacion);
                    estacion.setNombre(sp_estacion.getSelectedItem().toString());
                    crearAuditoria.setEstacion(estacion);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The marca name goes into objProducto even when the placeholder is chosen. A real marca is
        // stored on the audit at once; its products are fetched here once a comisionado has been
        // chosen, else by the comisionado listener when one is.
        sp_marca.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                objProducto.setMarca(sp_marca.getSelectedItem().toString());
                if(sp_marca.getSelectedItem().toString().equals(getString(R.string.seleccionar))){

                }else {
                    db.open();
                    idMarca = db.getMarcaall(sp_marca.getSelectedItem().toString());
                    db.close();

                    Marca marca = new Marca();
                    marca.setId(idMarca);
                    marca.setNombre(sp_marca.getSelectedItem().toString());
                    crearAuditoria.setMarca(marca);

                    // The comisionado built here carries only its id, unlike the one built in the
                    // comisionado listener, which also carries its name.
                    if(idComisionado!=null) {

                        Comisionado comisionado = new Comisionado();
                        comisionado.setId(idComisionado);

                        loadJSONProductos(comisionado,marca);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sp_producto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The product name is stored even when it is the placeholder. Only a real product
                // is set on the audit.
                objProducto.setNombre(sp_producto.getSelectedItem().toString());
                if(sp_producto.getSelectedItem().toString().equals(getString(R.string.seleccionar))){

                }else {
                    db.open();
                    // The id comes from the local product table that loadJSONProductos last
                    // filled, and longValue needs the lookup to return an id.
                    idProducto = db.getProductos(sp_producto.getSelectedItem().toString());
                    db.close();
                    ProductosMovil productosMovil = new ProductosMovil();
                    productosMovil.setId(idProducto.longValue());
                    productosMovil.setNombre(sp_producto.getSelectedItem().toString());
                    crearAuditoria.setProductos(productosMovil);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Gson is set to LOWER_CASE_WITH_UNDERSCORES, so a camelCase Java field such as fooBar travels
     * as foo_bar in both the request and the response JSON. The progress dialog shown here is
     * dismissed on every path in the callbacks below.
     */
    private void loadJSONCrearAuditoria(){
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        progressDialog.show();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ConsumoWSMovil service = retrofit.create(ConsumoWSMovil.class);

        // The user's token is passed with the request alongside the audit body.
        Call<AuditoriaMovil> servicio = service.addAuditoria(datauser.getToken(),crearAuditoria);
        servicio.enqueue(new Callback<AuditoriaMovil>() {
            @Override
            public void onResponse(Call<AuditoriaMovil> call, Response<AuditoriaMovil> response) {
                try{
                        // Retrofit fills errorBody only for non-2xx responses. The status switched
                        // on is the one inside the JSON body, not the HTTP code, and every case
                        // shows the same message, as does a body that is not such JSON.
                        if(response.errorBody() != null) {
                            JsonElement jsonElement = new JsonParser().parse(response.errorBody().string());
                            ErrorResponse errorResponse = new Gson().fromJson(jsonElement, ErrorResponse.class);
                            // If the body parses to a JSON null, fromJson returns null and the
                            // code falls back to 0, which reaches the default case.
                            int errorCode = errorResponse == null ? 0 : errorResponse.getStatus();
                            switch (errorCode) {
                                case 401:
                                    Toast.makeText(CrearAuditoriaActivity.this, R.string.error_crear_auditoria, Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                    break;
                                case 500:
                                    Toast.makeText(CrearAuditoriaActivity.this, R.string.error_crear_auditoria, Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                    break;
                                default:
                                    Toast.makeText(CrearAuditoriaActivity.this, R.string.error_crear_auditoria, Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                    break;
                            }
                        } else {
                            // The returned audit is read but not used further. Success shows a
                            // message and moves to the pending-audits screen.
                            AuditoriaMovil responseServer = response.body();
                            Toast.makeText(CrearAuditoriaActivity.this, R.string.crear_auditoria, Toast.LENGTH_SHORT).show();
                            atras();
                            progressDialog.dismiss();
                        }
                } catch (IOException | JsonParseException e) {
                    Toast.makeText(CrearAuditoriaActivity.this, R.string.error_crear_auditoria, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<AuditoriaMovil> call, Throwable t) {
                // A transport failure only dismisses the dialog, and no message is shown.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Back goes through atras, so it opens the pending-audits screen with the user and client
     * rather than just closing this one.
     */
    @Override
    public void onBackPressed() {
        atras();
    }

    /**
     * Passes the user and client to AuditoriaPendienteActivity and finishes this activity. It is
     * used for both Back and a successful upload.
     */
    private void atras() {
        activityIntentPendiente.putExtra("UsuarioDto",datauser);
        activityIntentPendiente.putExtra("Cliente",cliente);
        startActivity(activityIntentPendiente);
        finish();
    }

    /**
     * Asks the service for the products of one comisionado and marca pair. It is called from the
     * comisionado listener when a marca is already chosen, and from the marca listener when a
     * comisionado is already set.
     */
    private void loadJSONProductos(Comisionado c, Marca m){
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        progressDialog.show();

        ConsumoWSMovil service = retrofit.create(ConsumoWSMovil.class);

        //Llamado al servicio
        MarcaComisionadoDto marcaComisionado = new MarcaComisionadoDto();
        // The service receives both objects wrapped in one MarcaComisionadoDto body.
        marcaComisionado.setComisionado(c);
        marcaComisionado.setMarca(m);

        Call<Collection<ProductoModel>> servicio = service.getProductoAuti(datauser.getToken(),marcaComisionado);
        servicio.enqueue(new Callback<Collection<ProductoModel>>() {
            @Override
            public void onResponse(Call<Collection<ProductoModel>> call, Response<Collection<ProductoModel>> response) {
                try{
                    if(response.errorBody() != null) {
                        JsonElement jsonElement = new JsonParser().parse(response.errorBody().string());
                        ErrorResponse errorResponse = new Gson().fromJson(jsonElement, ErrorResponse.class);
                        int errorCode = errorResponse == null ? 0 : errorResponse.getStatus();
                        switch (errorCode) {
                            case 401:
                                Toast.makeText(CrearAuditoriaActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:
                                Toast.makeText(CrearAuditoriaActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                Toast.makeText(CrearAuditoriaActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                        }
                    } else {
                        Collection<ProductoModel> objProductos = response.body();//se utiliza cuando el servidor responde
                        // The list and the chosen product are reset before refilling so products
                        // of an earlier marca do not remain.
                        valuesProductos.clear();
                        valuesProductos.add(getString(R.string.seleccionar));
                        crearAuditoria.setProductos(null);

                        // The local product table is emptied and refilled with this response, so
                        // the product listener's lookups by name only see products of the current
                        // pair.
                        db.open();
                        db.EliminarProductor();
                        db.insertaProductor(objProductos);
                        db.close();


                        // With an empty result, only the placeholder remains in the product
                        // spinner.
                        if (objProductos.size() > 0) {
                            for (final ProductoModel productoModel : objProductos) {
                                valuesProductos.add(productoModel.getNombre());
                            }
                        }
                        ((ArrayAdapter<?>) sp_producto.getAdapter()).notifyDataSetChanged();
                        sp_producto.setSelection(0);
                        progressDialog.dismiss();
                    }
                } catch (IOException | JsonParseException e) {
                    // Any read or parse error on a products response shows the maintenance message
                    // and dismisses the dialog.
                    Toast.makeText(CrearAuditoriaActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(Call<Collection<ProductoModel>> call, Throwable t) {
                // A transport failure only dismisses the dialog, which leaves the product list as
                // it was.
                progressDialog.dismiss();
            }
        });
    }
}
