/*
 * Serves as the main menu after sign-in. It reads the user, client and login extras from the
 * launching intent, hides the feature buttons, and asks the web service for the user's permission
 * records, then reveals the buttons whose menu those records name. Feature buttons either start
 * another screen or open a small dialog whose options are filtered by the same permission list;
 * every screen change forwards the UsuarioDto and Cliente extras and finishes this activity,
 * except contacto. When a ping succeeds, it downloads brands, products, commissioned agents and,
 * through the agents, stations, replacing local database tables. These downloads run at start only
 * if a login extra was passed, or when the sync icon is tapped. They share one progress dialog:
 * each request shows it when it starts and dismisses it when it ends, without regard to the others
 * still running.
 */
package mx.nortalor.auditc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.rscja.deviceapi.RFIDWithUHFUART;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mx.nortalor.auditc.mx.blacklight.auditc.ajustes.AjusteInfoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.inicio.AuditoriaPendienteActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.configuracion.UsuarioActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.contacto.ContactoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.devoluciones.DevolucionActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Marca;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.PermisosMovilAlienDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.escanearItem.EditarItemActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.escanearItem.EscanearItemActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.estacionmovil.EstacionMovilActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.localizar.LocalizarActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.localizar.LocalizarWebActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.pedidos.filtroPedidosActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.transferencia.TransferenciaDestinoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.transferencia.TransferenciaEntradaActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.ventas.VentaActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MenuActivity extends AppCompatActivity {


    private Button btn_auditoria;
    private Button btn_escanar_item;
    private Button btn_estacion_movil;
    private Button btn_localizar;
    private Button button_Mayor;
    private Button button_menor;
    private Button btn_entrada;
    private Button btn_salida;
    private Button button_Mayor_ajuste;
    private Button button_menor_ajuste;
    private ImageView image_servicios;
    private ImageView image_config;
    private ImageView imageView_sincronizar;
    private ImageView imageView_senal;
    private TextView text_señal;
    /**
     * One dialog shared by every download. Because each request dismisses it on completion, it can
     * close while other requests are still pending.
     */
    private ProgressDialog progressDialog;
    /**
     * Comes from the launching intent. Its token goes with every web service call, and the object
     * is forwarded to each screen this menu opens.
     */
    private UsuarioDto usuarioDto;
    /**
     * The navigation intents are built once in onCreate. The extras are added just before each
     * startActivity, and the activity finishes right after, so an intent is not reused with stale
     * extras.
     */
    private Intent activityIntentEstacionMovil;
    private Intent activityIntentauditoria;
    private Intent activityIntentlocalizar;
    private Intent activityIntentlocalizarweb;
    private Intent activityChangeIntententrada,activityChangeIntentSalida;
    private Intent activityChangeIntentEscanearItem,activityChangeIntentEditarItem;
    private Intent activityIntentconfiguracion;
    private Intent activityIntentContacto;
    private Intent activityIntentAjuste;
    private Cliente cliente;
    private Intent activityChangeIntentventas,activityChangeIntentdevoluciones,activityChangeIntentpedidos;
    /**
     * Singleton database helper. Each download opens it, deletes and reinserts one table, then
     * closes it, all on the main thread inside the Retrofit callback.
     */
    private DatabaseAccess db;
    public RFIDWithUHFUART mReader;
    /**
     * Only its presence matters. A non-null value makes onCreate start the downloads; sincronizar
     * ignores it.
     */
    private String login;
    private Button button_transferecia;
    private Button button_ajuste;
    private Button button_ventas;
    private Button button_pedidos;
    private Button button_devoluciones;

    /**
     * Permission records returned by loadPermisos. permisos reads them to reveal main buttons, and
     * each option dialog reads them again to reveal its sub-buttons. The list stays empty until
     * the response arrives.
     */
    private List<PermisosMovilAlienDto> data;
    /**
     * Order matters here. Views are found and hidden first, then the extras are read, the
     * permission request is queued, and the shared dialog and intents are built. Last comes the
     * connectivity check that may start the downloads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Locks the menu to portrait regardless of device rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The toolbar from the layout becomes the action bar.
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);


        btn_auditoria = (Button) findViewById(R.id.Button_auditoria);
        btn_escanar_item = (Button) findViewById(R.id.Button_escanear_item);
        btn_estacion_movil = (Button) findViewById(R.id.Button_estacion_movil);
        btn_localizar = (Button) findViewById(R.id.Button_localizar);
        btn_salida = (Button) findViewById(R.id.Button_salida);
        btn_entrada = (Button) findViewById(R.id.Button_entrada);
        button_transferecia = (Button) findViewById(R.id.Button_transferecia);
        button_ajuste = (Button) findViewById(R.id.Button_ajuste);
        button_ventas = (Button) findViewById(R.id.Button_ventas);
        button_devoluciones = (Button) findViewById(R.id.Button_devoluciones);
        button_menor_ajuste = (Button) findViewById(R.id.Button_menor_ajuste);
        button_Mayor_ajuste = (Button) findViewById(R.id.Button_Mayor_ajuste);
        button_menor = (Button) findViewById(R.id.Button_menor);
        button_Mayor = (Button) findViewById(R.id.Button_Mayor);
        button_pedidos = (Button) findViewById(R.id.Button_pedidos);

        // Feature buttons start hidden. permisos later reveals only those the permission records
        // allow, so a user with no matching record sees none of them.
        btn_auditoria.setVisibility(View.GONE);
        btn_escanar_item.setVisibility(View.GONE);
        btn_estacion_movil.setVisibility(View.GONE);
        btn_localizar.setVisibility(View.GONE);
        button_transferecia.setVisibility(View.GONE);
        button_ajuste.setVisibility(View.GONE);
        button_ventas.setVisibility(View.GONE);
        button_devoluciones.setVisibility(View.GONE);
        button_pedidos.setVisibility(View.GONE);

        // The services icon opens the configuration screen, and the sync icon reruns the
        // downloads.
        image_servicios = (ImageView) findViewById(R.id.imageView_servicios);
        imageView_sincronizar = (ImageView) findViewById(R.id.imageView_sincronizar);

        // Missing extras come back as null after the cast. usuarioDto must be present, because its
        // token is read a few lines below.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        login = (String) getIntent().getSerializableExtra("login");


        // Created before the request is queued, so the callback always has a list to add into.
        data = new ArrayList<>();


        // The request runs asynchronously. Retrofit delivers its callback on the main thread after
        // onCreate returns, so progressDialog, assigned just below, already exists when the
        // callback dismisses it.
        loadPermisos(usuarioDto.getToken());

        db = DatabaseAccess.getInstance(this);
        // The message comes from a string resource. Touching outside the dialog does not close it,
        // so only a request callback ends it.
        progressDialog = new ProgressDialog(MenuActivity.this);
        progressDialog.setMessage(getString(R.string.descargando_informacion));
        progressDialog.setCanceledOnTouchOutside(false);

        // Passes the tapped view along. configuracion does not use it.
        image_servicios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                configuracion(view);
            }
        });

        imageView_sincronizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sincronizar();
            }
        });


        // Each target screen gets one intent here. The navigation methods fill in the extras and
        // start them later.
        activityIntentEstacionMovil = new Intent(this, EstacionMovilActivity.class);
        activityIntentAjuste = new Intent(this, AjusteInfoActivity.class);
        activityIntentContacto = new Intent(this, ContactoActivity.class);
        activityIntentauditoria = new Intent(this, AuditoriaPendienteActivity.class);
        activityIntentlocalizar = new Intent(this, LocalizarActivity.class);
        activityIntentlocalizarweb = new Intent(this, LocalizarWebActivity.class);
        activityIntentconfiguracion = new Intent(this, UsuarioActivity.class);
        activityChangeIntentEscanearItem = new Intent(this, EscanearItemActivity.class);
        activityChangeIntentEditarItem = new Intent(this, EditarItemActivity.class);
        activityChangeIntententrada = new Intent(this, TransferenciaEntradaActivity.class);
        activityChangeIntentSalida = new Intent(this, TransferenciaDestinoActivity.class);
        activityChangeIntentventas = new Intent(this, VentaActivity.class);
        activityChangeIntentdevoluciones = new Intent(this, DevolucionActivity.class);
        activityChangeIntentpedidos = new Intent(this, filtroPedidosActivity.class);

        // isOnlineNet blocks this thread for up to about two seconds while the ping runs. With a
        // login extra, four requests start at once; loadJSONComisionados can add two station
        // requests later, so up to six calls show the shared dialog.
        if (isOnlineNet() && usuarioDto != null) {
            if (login != null){
                loadJSONMarca();
                loadJSONProductos();
                loadJSONComisionados(cliente, usuarioDto);
                loadJSONComisionadosall(cliente, usuarioDto);
            }
        } else {
            // Shown both when the ping fails and when no user was passed, and no download starts
            // in either case.
            Toast.makeText(this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Fetches the permission records for the token. On success it fills data and reveals buttons,
     * on an empty list it returns to login, and on any failure it shows the maintenance message.
     */
    private void loadPermisos(String token) {
        // With LOWER_CASE_WITH_UNDERSCORES, a Java field such as someName is matched to the JSON
        // key some_name. Every download in this class builds the same policy.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        // The base URL comes from a string resource. Each request builds its own Retrofit instance
        // and service proxy.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil consumoWS = retrofit.create(ConsumoWSMovil.class);
        Call<List<PermisosMovilAlienDto>> call = consumoWS.getPermisos(token);
        call.enqueue(new Callback<List<PermisosMovilAlienDto>>() {
            @Override
            public void onResponse(Call<List<PermisosMovilAlienDto>> call, Response<List<PermisosMovilAlienDto>> response) {
                try {
                    // Retrofit fills errorBody only for non-2xx responses. The switch reads the
                    // status field parsed from that JSON body, not the HTTP code. Any other status
                    // (none, for an empty body) and a body that is not JSON count as a failed call.
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = mJson.isJsonNull() ? new ErrorResponse() : gson.fromJson(mJson, ErrorResponse.class);
                        // Logs the error text that the server's JSON body carries.
                        System.out.println("error:" + errorResponse.getError());
                        // Statuses 401 and 500 both show the same "user data not loaded" message.
                        // Any other value, including the default of an ErrorResponse built for a
                        // null JSON body, shows the maintenance message.
                        switch (errorResponse.getStatus()) {
                            case 401:
                                System.out.println("ERROR Consulta WS");
                                Toast.makeText(MenuActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:
                                System.out.println("ERROR Consulta WS");
                                Toast.makeText(MenuActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                Toast.makeText(MenuActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                        }
                    } else {
                        // Appends rather than replaces. loadPermisos is called once per onCreate,
                        // so the list holds a single response.
                        data.addAll(response.body());
                        if (!data.isEmpty()) {

                            permisos(data);

                        } else {
                            // Sin permisos: regresa al login
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            // CLEAR_TOP with SINGLE_TOP removes any activities above an existing
                            // LoginActivity and hands this intent to that instance instead of
                            // creating a new one.
                            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

                            // Closes the menu so back from the login screen does not return to it.
                            finish();

                        }
                    }


                } catch (IOException | JsonParseException e) {
                    // Reading or parsing the error body can throw. Routing the exception to
                    // onFailure gives the same maintenance message and dismissal as a network
                    // failure.
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<List<PermisosMovilAlienDto>> call, Throwable t) {

                // Dismisses the shared dialog in case downloads started earlier are still showing
                // it.
                Toast.makeText(MenuActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

        });
    }

    /**
     * Matches each record's action and menu names with exact, case-sensitive string equality. For
     * example, a record (Ver, Localizar) reveals the locate button, while (Entrada, Transferencia)
     * reveals the transfer button because that menu ignores the action. Buttons are only ever set
     * visible here, so duplicate records are harmless and an unmatched record changes nothing.
     */
    private void permisos(List<PermisosMovilAlienDto> data) {
        for (PermisosMovilAlienDto permisosMovilAlienDto : data) {
            if (permisosMovilAlienDto.getNombreaccion().equals("Ver") && permisosMovilAlienDto.getNombremenu().equals("Localizar")){
                btn_localizar.setVisibility(View.VISIBLE);
            }
            if (permisosMovilAlienDto.getNombreaccion().equals("Ver")&& permisosMovilAlienDto.getNombremenu().equals("Auditoria")){
                btn_auditoria.setVisibility(View.VISIBLE);
            }
            // Any action under EstacionMovil reveals the button. The dialog opened by
            // estacionMovil then decides which of its options to show.
            if (permisosMovilAlienDto.getNombremenu().equals("EstacionMovil")){
                btn_estacion_movil.setVisibility(View.VISIBLE);
            }
            // The same any-action rule applies to Transferencia, Ajuste and Pedidos. Localizar,
            // Auditoria, PuntoDeVenta and Devoluciones need the Ver action, and EscanearArticulo
            // needs Escanear.
            if (permisosMovilAlienDto.getNombremenu().equals("Transferencia")){
                button_transferecia.setVisibility(View.VISIBLE);
            }
            if (permisosMovilAlienDto.getNombreaccion().equals("Escanear")&& permisosMovilAlienDto.getNombremenu().equals("EscanearArticulo")){
                btn_escanar_item.setVisibility(View.VISIBLE);
            }
            if (permisosMovilAlienDto.getNombremenu().equals("Ajuste")){
                button_ajuste.setVisibility(View.VISIBLE);
            }
            if (permisosMovilAlienDto.getNombremenu().equals("Pedidos")){
                button_pedidos.setVisibility(View.VISIBLE);
            }
            if (permisosMovilAlienDto.getNombreaccion().equals("Ver")&& permisosMovilAlienDto.getNombremenu().equals("PuntoDeVenta")){
                button_ventas.setVisibility(View.VISIBLE);
            }
            if (permisosMovilAlienDto.getNombreaccion().equals("Ver")&& permisosMovilAlienDto.getNombremenu().equals("Devoluciones")){
                button_devoluciones.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Back never closes the menu directly. It always opens the exit confirmation.
     */
    @Override
    public void onBackPressed() {
        confirmar();
    }

    /**
     * Runs the same four downloads as onCreate but skips the login-extra check, so the sync icon
     * works even when the menu was opened without a login.
     */
    private void sincronizar() {
        if (isOnlineNet() && usuarioDto != null) {

            loadJSONMarca();
            loadJSONProductos();
            loadJSONComisionados(cliente, usuarioDto);
            loadJSONComisionadosall(cliente, usuarioDto);
        } else {
            Toast.makeText(this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Runs the system ping with one packet (-c 1) and a two-second deadline (-w 2) against a host
     * from resources, then waits for it to exit. Exit code 0 means a reply arrived and gives true.
     * Any other code, or an exception starting or waiting for the process, gives false.
     */
    public Boolean isOnlineNet() {

        try {
            Process p = java.lang.Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));

            int val = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Cancel only closes the dialog. Confirm calls System.exit(0), which ends the whole app
     * process, not just this activity.
     */
    public void confirmar() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmacion_exit);
        dialog.show();
        Button confirmar = (Button) dialog.findViewById(R.id.button_confirmar);
        Button cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                System.exit(0);
            }
        });
    }

    /**
     * Differs from estacionMovilConteoMayor only by leaving out the Conteo extra. The
     * estacionMovil dialog calls it for the "Con Detalle" permission.
     */
    public void estacionMovilConteoMenor() {
        activityIntentEstacionMovil.putExtra("UsuarioDto", usuarioDto);
        activityIntentEstacionMovil.putExtra("Cliente", cliente);
        startActivity(activityIntentEstacionMovil);
        finish();
    }

    /**
     * Adds Conteo = "ConteoMayor". The estacionMovil dialog calls it for the "Sin Detalle"
     * permission.
     */
    public void estacionMovilConteoMayor() {
        activityIntentEstacionMovil.putExtra("UsuarioDto", usuarioDto);
        activityIntentEstacionMovil.putExtra("Cliente", cliente);
        activityIntentEstacionMovil.putExtra("Conteo", "ConteoMayor");
        startActivity(activityIntentEstacionMovil);
        finish();
    }

    /**
     * Maps the "Con Detalle" option of the ajuste dialog to Conteo = "ConteoDetalle", unlike the
     * estacion flow, which omits the extra for that case.
     */
    public void ajusteConteoMenor() {
        activityIntentAjuste.putExtra("UsuarioDto", usuarioDto);
        activityIntentAjuste.putExtra("Cliente", cliente);
        activityIntentAjuste.putExtra("Conteo", "ConteoDetalle");
        startActivity(activityIntentAjuste);
        finish();
    }

    /**
     * Maps the "Sin Detalle" option of the ajuste dialog to Conteo = "ConteoMayor", the same value
     * the estacion flow uses.
     */
    public void ajusteConteoMayor() {
        activityIntentAjuste.putExtra("UsuarioDto", usuarioDto);
        activityIntentAjuste.putExtra("Cliente", cliente);
        activityIntentAjuste.putExtra("Conteo", "ConteoMayor");
        startActivity(activityIntentAjuste);
        finish();
    }

    /**
     * Builds a fresh dialog on each tap. Both options start hidden and are revealed by Ajuste
     * records with action "Con Detalle" or "Sin Detalle". A user whose Ajuste records carry other
     * actions sees only the close icon.
     */
    public void ajuste(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_button_ajustes);
        dialog.show();
        ImageView cerrar = (ImageView) dialog.findViewById(R.id.imageView_cerrar);
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // These are the dialog's own views, looked up in the dialog layout. They are distinct from
        // the activity fields with similar names.
        Button btn_menor_ajuste = (Button) dialog.findViewById(R.id.Button_menor_ajuste);
        btn_menor_ajuste.setVisibility(View.GONE);
        Button btn_Mayor_ajuste = (Button) dialog.findViewById(R.id.Button_Mayor_ajuste);
        btn_Mayor_ajuste.setVisibility(View.GONE);
        for (PermisosMovilAlienDto permisosMovilAlienDto : data) {
            if (permisosMovilAlienDto.getNombreaccion().equals("Con Detalle") && permisosMovilAlienDto.getNombremenu().equals("Ajuste")){
                btn_menor_ajuste.setVisibility(View.VISIBLE);
            }
            if (permisosMovilAlienDto.getNombreaccion().equals("Sin Detalle") && permisosMovilAlienDto.getNombremenu().equals("Ajuste")){
                btn_Mayor_ajuste.setVisibility(View.VISIBLE);
            }

        }
        // Dismisses the dialog before navigating, because the activity finishes right after
        // starting the next screen.
        btn_menor_ajuste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ajusteConteoMenor();
            }
        });
        btn_Mayor_ajuste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ajusteConteoMayor();
            }
        });
    }

    /**
     * Takes a View, as a click handler does, but does not use it. Forwards the user and client and
     * finishes the menu.
     */
    public void ventas(View view) {
        activityChangeIntentventas.putExtra("UsuarioDto", usuarioDto);
        activityChangeIntentventas.putExtra("Cliente", cliente);
        startActivity(activityChangeIntentventas);
        finish();
    }

    /**
     * Same pattern as ventas, but for the returns screen.
     */
    public void devoluciones(View view) {
        activityChangeIntentdevoluciones.putExtra("UsuarioDto", usuarioDto);
        activityChangeIntentdevoluciones.putExtra("Cliente", cliente);
        startActivity(activityChangeIntentdevoluciones);
        finish();
    }
    /**
     * Options dialog for articles: an EscanearArticulo record with action "Escanear" reveals the
     * scan option, and one with "Editar" reveals the edit option. Each option dismisses the dialog
     * and then navigates.
     */
    public void escanearItem(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_button_articulos);
        dialog.show();
        ImageView cerrar = (ImageView) dialog.findViewById(R.id.imageView_cerrar);
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btn_escanear = (Button) dialog.findViewById(R.id.button_escanaer);
        btn_escanear.setVisibility(View.GONE);
        Button btn_editar = (Button) dialog.findViewById(R.id.button_editar);
        btn_editar.setVisibility(View.GONE);
        for (PermisosMovilAlienDto permisosMovilAlienDto : data) {
            if (permisosMovilAlienDto.getNombreaccion().equals("Escanear") && permisosMovilAlienDto.getNombremenu().equals("EscanearArticulo")){
                btn_escanear.setVisibility(View.VISIBLE);
            }
            if (permisosMovilAlienDto.getNombreaccion().equals("Editar") && permisosMovilAlienDto.getNombremenu().equals("EscanearArticulo")){
                btn_editar.setVisibility(View.VISIBLE);
            }

        }
        btn_escanear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                escanearArticulos();
            }
        });
        btn_editar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                editarItem();
            }
        });

    }

    /**
     * Opens the scan screen with the same UsuarioDto and Cliente keys onCreate reads, then
     * finishes the menu.
     */
    public void escanearArticulos() {
        activityChangeIntentEscanearItem.putExtra("UsuarioDto", usuarioDto);
        activityChangeIntentEscanearItem.putExtra("Cliente", cliente);
        startActivity(activityChangeIntentEscanearItem);
        finish();

    }

    /**
     * Opens the edit screen with the same forwarded extras and finishes the menu.
     */
    public void editarItem() {
        activityChangeIntentEditarItem.putExtra("UsuarioDto", usuarioDto);
        activityChangeIntentEditarItem.putExtra("Cliente", cliente);
        startActivity(activityChangeIntentEditarItem);
        finish();

    }
    /**
     * Direct navigation with no options dialog. The button itself only appears for the (Ver,
     * Auditoria) record.
     */
    public void auditoria(View view) {
        activityIntentauditoria.putExtra("UsuarioDto", usuarioDto);
        activityIntentauditoria.putExtra("Cliente", cliente);
        startActivity(activityIntentauditoria);
        finish();
    }

    /**
     * Reached from the localizar dialog's code option.
     */
    public void localizarcodigo() {
        activityIntentlocalizar.putExtra("UsuarioDto", usuarioDto);
        activityIntentlocalizar.putExtra("Cliente", cliente);
        startActivity(activityIntentlocalizar);
        finish();
    }

    /**
     * Direct navigation to the order filter screen, forwarding the user and client.
     */
    public void pedidos(View view) {
        activityChangeIntentpedidos.putExtra("UsuarioDto", usuarioDto);
        activityChangeIntentpedidos.putExtra("Cliente", cliente);
        startActivity(activityChangeIntentpedidos);
        finish();
    }

    /**
     * Reached from the localizar dialog's web option.
     */
    public void localizarWeb() {
        activityIntentlocalizarweb.putExtra("UsuarioDto", usuarioDto);
        activityIntentlocalizarweb.putExtra("Cliente", cliente);
        startActivity(activityIntentlocalizarweb);
        finish();
    }

    /**
     * Options dialog for transfers. Transferencia records with action "Entrada" reveal the entry
     * option, which opens TransferenciaEntradaActivity, and those with "Salida" reveal the exit
     * option, which opens TransferenciaDestinoActivity.
     */
    public void transferencia(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_button_trasferencia);
        dialog.show();
        ImageView cerrar = (ImageView) dialog.findViewById(R.id.imageView_cerrar);
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // These locals shadow the activity fields btn_salida and btn_entrada and refer to the
        // dialog's views, so the main menu buttons are untouched.
        Button btn_salida = (Button) dialog.findViewById(R.id.Button_salida);
        btn_salida.setVisibility(View.GONE);
        Button btn_entrada = (Button) dialog.findViewById(R.id.Button_entrada);
        btn_entrada.setVisibility(View.GONE);
        for (PermisosMovilAlienDto permisosMovilAlienDto : data) {
            if (permisosMovilAlienDto.getNombreaccion().equals("Entrada") && permisosMovilAlienDto.getNombremenu().equals("Transferencia")){
                btn_entrada.setVisibility(View.VISIBLE);
            }
            if (permisosMovilAlienDto.getNombreaccion().equals("Salida") && permisosMovilAlienDto.getNombremenu().equals("Transferencia")){
                btn_salida.setVisibility(View.VISIBLE);
            }

        }
        btn_salida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                salida();
            }
        });
        btn_entrada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                entrada();
            }
        });

    }

    /**
     * Options dialog for the mobile station. "Con Detalle" reveals the option that opens the
     * station screen without a Conteo extra, and "Sin Detalle" reveals the one passing
     * "ConteoMayor".
     */
    public void estacionMovil(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_button_estacion_movil);
        dialog.show();
        ImageView cerrar = (ImageView) dialog.findViewById(R.id.imageView_cerrar);
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btn_menor = (Button) dialog.findViewById(R.id.Button_menor);
        btn_menor.setVisibility(View.GONE);
        Button btn_Mayor = (Button) dialog.findViewById(R.id.Button_Mayor);
        btn_Mayor.setVisibility(View.GONE);
        for (PermisosMovilAlienDto permisosMovilAlienDto : data) {
            if (permisosMovilAlienDto.getNombreaccion().equals("Con Detalle") && permisosMovilAlienDto.getNombremenu().equals("EstacionMovil")){
                btn_menor.setVisibility(View.VISIBLE);
            }
            if (permisosMovilAlienDto.getNombreaccion().equals("Sin Detalle") && permisosMovilAlienDto.getNombremenu().equals("EstacionMovil")){
                btn_Mayor.setVisibility(View.VISIBLE);
            }

        }
        btn_menor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                estacionMovilConteoMenor();
            }
        });
        btn_Mayor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                estacionMovilConteoMayor();
            }
        });
    }

    /**
     * Unlike the other option dialogs, no permission filter applies: both the code and web options
     * are always shown once the dialog opens.
     */
    public void localizar(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_button_localizar);
        dialog.show();
        ImageView cerrar = (ImageView) dialog.findViewById(R.id.imageView_cerrar);
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btn_codigo = (Button) dialog.findViewById(R.id.Button_codigo);
        btn_codigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                localizarcodigo();
            }
        });
        Button btn_web = (Button) dialog.findViewById(R.id.Button_web);
        btn_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                localizarWeb();
            }
        });

    }

    /**
     * Exit-transfer option: opens the destination transfer screen and finishes the menu.
     */
    public void salida() {
        activityChangeIntentSalida.putExtra("UsuarioDto", usuarioDto);
        activityChangeIntentSalida.putExtra("Cliente", cliente);
        startActivity(activityChangeIntentSalida);
        finish();

    }

    /**
     * Entry-transfer option: opens the entry transfer screen and finishes the menu.
     */
    public void entrada() {
        activityChangeIntententrada.putExtra("UsuarioDto", usuarioDto);
        activityChangeIntententrada.putExtra("Cliente", cliente);
        startActivity(activityChangeIntententrada);
        finish();
    }

    /**
     * Called by the services icon listener. The view argument is ignored.
     */
    public void configuracion(View view) {

        activityIntentconfiguracion.putExtra("UsuarioDto", usuarioDto);
        activityIntentconfiguracion.putExtra("Cliente", cliente);
        startActivity(activityIntentconfiguracion);
        finish();

    }

    // Carga los comisionados del cliente y sus estaciones
    private void loadJSONComisionados(Cliente cliente, UsuarioDto usuarioDto) {
        // After the agents are stored, this also starts both station downloads with the full agent
        // list. An empty or missing list stores nothing and starts no station request.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        // Shown before the request is queued, so it is visible even if the response comes back
        // quickly.
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil consumoWS = retrofit.create(ConsumoWSMovil.class);
        // The request body is a collection holding just the client passed in.
        Collection<Cliente> data = new ArrayList<>();
        data.add(cliente);
        Call<Collection<Comisionado>> call = consumoWS.getComisionadoCliente(usuarioDto.getToken(), data);
        call.enqueue(new Callback<Collection<Comisionado>>() {
            @Override
            public void onResponse(Call<Collection<Comisionado>> call, Response<Collection<Comisionado>> response) {
                try {
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = mJson.isJsonNull() ? new ErrorResponse() : gson.fromJson(mJson, ErrorResponse.class);
                        // Only 401 and 500 show a message. Other statuses just close the dialog
                        // silently, unlike loadPermisos.
                        switch (errorResponse.getStatus()) {
                            case 401:

                                Toast.makeText(MenuActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:

                                Toast.makeText(MenuActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                progressDialog.dismiss();
                                break;
                        }
                    } else {
                        Collection<Comisionado> data = response.body();
                        System.out.println("consulto Comisionado:" + (data != null ? data.size() : 0));

                        if (data != null && data.size() > 0) {
                            // Both station requests show the shared dialog right away, before the
                            // dismiss below runs. The dialog therefore closes while they are still
                            // pending.
                            loadJSONEstaciones(data, usuarioDto);
                            loadJSONEstacionesnomovil(data, usuarioDto);

                            // llenar bd de Comisionado

                            if (data != null && data.size() > 0) {

                                // Delete-then-insert replaces the agent table wholesale. This only
                                // happens when the response has rows, so an empty response keeps
                                // the previously stored agents.
                                db.open();
                                db.EliminarComisionadoItem();
                                db.insertaComisionadoItem(data);
                                db.close();

                            }

                        }

                        progressDialog.dismiss();
                    }

                } catch (IOException | JsonParseException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<Collection<Comisionado>> call, Throwable t) {
                // Network and parse failures show nothing. Only the dialog is closed.
                progressDialog.dismiss();
            }
        });
    }

    // Carga todos los comisionados
    private void loadJSONComisionadosall(Cliente cliente, UsuarioDto usuarioDto) {
        // Same request shape as loadJSONComisionados, calling getComisionadoall instead. It stores
        // into the separate "all" agent table and starts no station download.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil consumoWS = retrofit.create(ConsumoWSMovil.class);
        Collection<Cliente> data = new ArrayList<>();
        data.add(cliente);
        Call<Collection<Comisionado>> call = consumoWS.getComisionadoall(usuarioDto.getToken(), data);
        call.enqueue(new Callback<Collection<Comisionado>>() {
            @Override
            public void onResponse(Call<Collection<Comisionado>> call, Response<Collection<Comisionado>> response) {
                try {
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = mJson.isJsonNull() ? new ErrorResponse() : gson.fromJson(mJson, ErrorResponse.class);
                        switch (errorResponse.getStatus()) {
                            case 401:

                                Toast.makeText(MenuActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:

                                Toast.makeText(MenuActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                progressDialog.dismiss();
                                break;
                        }
                    } else {
                        Collection<Comisionado> data = response.body();
                        System.out.println("consulto Comisionado all:" + (data != null ? data.size() : 0));

                        // Stored only when rows arrive, so an empty answer leaves the earlier
                        // "all" agents in place.
                        if (data != null && data.size() > 0) {
                            // llenar bd de Comisionado

                            if (data != null && data.size() > 0) {

                                db.open();
                                db.EliminarComisionadoAllItem();
                                db.insertaComisionadoAllItem(data);
                                db.close();

                            }

                        }

                        progressDialog.dismiss();
                    }

                } catch (IOException | JsonParseException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<Collection<Comisionado>> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    // Obtiene las estaciones de los comisionados
    private void loadJSONEstaciones(Collection<Comisionado> comisionados, UsuarioDto usuarioDto) {
        // Sends the full agent collection and stores the returned stations through
        // EliminarEstacion and insertaEstacion.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil consumoWS = retrofit.create(ConsumoWSMovil.class);

        // The body is the agent collection received by loadJSONComisionados, passed unchanged.
        Call<Collection<Estacion>> call = consumoWS.getEstacion(usuarioDto.getToken(), comisionados);
        call.enqueue(new Callback<Collection<Estacion>>() {
            @Override
            public void onResponse(Call<Collection<Estacion>> call, Response<Collection<Estacion>> response) {
                try {
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = mJson.isJsonNull() ? new ErrorResponse() : gson.fromJson(mJson, ErrorResponse.class);
                        System.out.println("error:" + errorResponse.getError());
                        switch (errorResponse.getStatus()) {
                            case 401:
                                System.out.println("ERROR Consulta WS");
                                Toast.makeText(MenuActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:
                                System.out.println("ERROR Consulta WS");
                                Toast.makeText(MenuActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                progressDialog.dismiss();
                                break;
                        }
                    } else {
                        Collection<Estacion> data = response.body();
                        // Replaces the station table only when rows arrive; an empty or missing
                        // list keeps what was stored.
                        if (data != null && data.size() > 0) {

                            System.out.println("consulto Estacion:" + data.size());

                            db.open();

                            db.EliminarEstacion();
                            db.insertaEstacion(data);

                            db.close();


                        }
                        progressDialog.dismiss();
                    }


                } catch (IOException | JsonParseException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<Collection<Estacion>> call, Throwable t) {

                progressDialog.dismiss();
            }
        });

    }

    // Obtiene las estaciones no moviles de los comisionados
    private void loadJSONEstacionesnomovil(Collection<Comisionado> comisionados, UsuarioDto usuarioDto) {
        // Mirrors loadJSONEstaciones with getEstacionnoMovil. It writes through
        // EliminarEstacionall and insertaEstacionall, and logs the same "consulto Estacion" text.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil consumoWS = retrofit.create(ConsumoWSMovil.class);

        Call<Collection<Estacion>> call = consumoWS.getEstacionnoMovil(usuarioDto.getToken(), comisionados);
        call.enqueue(new Callback<Collection<Estacion>>() {
            @Override
            public void onResponse(Call<Collection<Estacion>> call, Response<Collection<Estacion>> response) {
                try {
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = mJson.isJsonNull() ? new ErrorResponse() : gson.fromJson(mJson, ErrorResponse.class);
                        System.out.println("error:" + errorResponse.getError());
                        switch (errorResponse.getStatus()) {
                            case 401:
                                System.out.println("ERROR Consulta WS");
                                Toast.makeText(MenuActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:
                                System.out.println("ERROR Consulta WS");
                                Toast.makeText(MenuActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                progressDialog.dismiss();
                                break;
                        }
                    } else {
                        Collection<Estacion> data = response.body();
                        // An empty response leaves the stored rows as they were, matching the
                        // other station download.
                        if (data != null && data.size() > 0) {

                            System.out.println("consulto Estacion:" + data.size());

                            db.open();

                            db.EliminarEstacionall();
                            db.insertaEstacionall(data);

                            db.close();


                        }
                        progressDialog.dismiss();
                    }


                } catch (IOException | JsonParseException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<Collection<Estacion>> call, Throwable t) {

                progressDialog.dismiss();
            }
        });

    }

    // Obtiene las marcas
    private void loadJSONMarca() {
        // Brand download. Unlike the other downloads, it runs the delete and insert without
        // checking the list size, so even an empty body goes through both steps.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil consumoWS = retrofit.create(ConsumoWSMovil.class);

        Call<Collection<Marca>> call = consumoWS.getMarca(usuarioDto.getToken());
        call.enqueue(new Callback<Collection<Marca>>() {
            @Override
            public void onResponse(Call<Collection<Marca>> call, Response<Collection<Marca>> response) {
                try {
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = mJson.isJsonNull() ? new ErrorResponse() : gson.fromJson(mJson, ErrorResponse.class);
                        // Only 401 shows a message, the maintenance one. Status 500 and all others
                        // close the dialog silently.
                        switch (errorResponse.getStatus()) {
                            case 401:
                                Toast.makeText(MenuActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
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
                        Collection<Marca> data = response.body();

                        // Runs with whatever body Gson produced, with no null or size check first.
                        db.open();

                        db.EliminarmarcaallItem();
                        db.insertaMarcaallItem(data);
                        db.close();

                        progressDialog.dismiss();
                    }


                } catch (IOException | JsonParseException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<Collection<Marca>> call, Throwable t) {

                progressDialog.dismiss();
            }
        });

    }


    /**
     * The only navigation that keeps this activity open.
     */
    public void contacto(View view) {
        // Without finish(), returning from ContactoActivity lands on this menu with its buttons as
        // they were.
        activityIntentContacto.putExtra("UsuarioDto", usuarioDto);
        activityIntentContacto.putExtra("Cliente", cliente);
        startActivity(activityIntentContacto);
    }

    private void loadJSONProductos() {
        // Product download. The table is replaced only when rows arrive, and the dialog closes
        // five seconds after the response instead of right away.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil consumoWS = retrofit.create(ConsumoWSMovil.class);
        // Uses only the user's token; no client or agent data goes in the request.
        Call<Collection<ProductoModel>> call = consumoWS.getProductosConsecutivo(usuarioDto.getToken());
        call.enqueue(new Callback<Collection<ProductoModel>>() {
            @Override
            public void onResponse(Call<Collection<ProductoModel>> call, Response<Collection<ProductoModel>> response) {
                try {
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = mJson.isJsonNull() ? new ErrorResponse() : gson.fromJson(mJson, ErrorResponse.class);
                        System.out.println("error:" + errorResponse.getError());
                        // 401 and 500 show the "user data not loaded" message and log distinct
                        // lines. Other statuses close the dialog silently.
                        switch (errorResponse.getStatus()) {
                            case 401:
                                System.out.println("ERROR Consulta WS productos");
                                Toast.makeText(MenuActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:
                                System.out.println("ERROR Consulta WS productos 500");
                                Toast.makeText(MenuActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                progressDialog.dismiss();
                                break;
                        }
                    } else {
                        Collection<ProductoModel> data = response.body();
                        // An empty or missing product list skips the database entirely, keeping
                        // earlier products.
                        if (data != null && data.size() > 0) {

                            System.out.println("consulto Productos:" + data.size());

                            db.open();

                            db.EliminarProductos();
                            db.insertaProductos(data);

                            db.close();


                        }
                        // The Handler binds to the main thread's looper, where this callback runs.
                        // The delayed dismiss fires five seconds later even if another request has
                        // shown the dialog again in the meantime.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        }, 5000); // 5000ms delay
                    }

                } catch (IOException | JsonParseException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<Collection<ProductoModel>> call, Throwable t) {

                // A failure closes the dialog at once, without the five-second delay used on
                // success.
                progressDialog.dismiss();

            }
        });
    }


}
