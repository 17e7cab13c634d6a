/*
 * Closes an incoming transfer with two web-service calls made through Retrofit. On start, if the
 * scanned detail carries tags and a ping to the configured host succeeds, the detail is posted for
 * grouping, and the reply fills two lists: the matched products and the extras. Continuing builds
 * a completion request from the station id, the transfer id, the tags and the extras the user
 * checked, posts it, and on a 2xx reply returns to TransferenciaEntradaActivity. Both calls share
 * one progress dialog and close it on every outcome, while error replies leave the user on this
 * screen.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.transferencia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.List;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.adapterListaGrupado;
import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.adapterListaGrupadoextra;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AgrupadoTransferenciaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.DetalleTransferenciaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductosCantidadTransferenciaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.RealizarTransferenciaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ResultadoTransferencia;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EntradaFinActivity extends AppCompatActivity {
    private Intent activityIntentInicio;
    private Intent activityIntentRegreso;

    private ImageView imageview_menu;
    private UsuarioDto usuarioDto;
    private Cliente cliente;
    private Estacion estacion;
    private TextView text_estacion;
    /**
     * One dialog shared by both calls; touching outside does not cancel it, so the user waits
     * until a callback dismisses it.
     */
    private ProgressDialog progressDialog;

    private adapterListaGrupadoextra adapterlistaGrupadoextra;
    private adapterListaGrupado adapterlistaGrupado;
    ListView list_producto;
    ListView list_producto_extra;

    DetalleTransferenciaDto detalleTransferenciaDto;
    /**
     * Null until a grouping reply with a body arrives; continuar checks it before reading the
     * extras.
     */
    AgrupadoTransferenciaDto agrupadoTransferenciaDto;
    private List<String> epcs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrada_fin);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // detalleTransferenciaDto and estacion are used below without null checks, so both extras
        // must be present and the detail's tag list must be non-null.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        detalleTransferenciaDto = (DetalleTransferenciaDto) getIntent().getSerializableExtra("DetalleTransferenciaDto");
        estacion = (Estacion) getIntent().getSerializableExtra("Estacion");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.buscando_información));
        progressDialog.setCanceledOnTouchOutside(false);

        text_estacion = (TextView) findViewById(R.id.txt_estacion);
        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);
        activityIntentInicio = new Intent(this, MenuActivity.class);
        activityIntentRegreso = new Intent(this, TransferenciaEntradaActivity.class);
        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu(v);
            }
        });

        list_producto = (ListView) findViewById(R.id.list_producto);
        list_producto_extra = (ListView) findViewById(R.id.list_producto_extra);

        // With no tags read, no grouping call is made and both lists stay empty.
        if (!detalleTransferenciaDto.getTags().isEmpty()) {
            if (isOnlineNet()) {
                loadJSONAgrupar();
            } else {
                Toast.makeText(this, R.string.conexion_internet, Toast.LENGTH_LONG).show();
            }
        }

        text_estacion.setText(estacion.getNombre());
    }

    public Boolean isOnlineNet() {
        try {
            // Sends one ping with a 2-second deadline and waits for the process to exit; exit code
            // 0 means a reply came back. The caller waits for this result, and any exception, such
            // as an interrupted wait or a command that cannot run, counts as offline.
            Process p = java.lang.Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));
            int val = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reached from the toolbar menu icon: opens MenuActivity with client and user and closes this
     * screen.
     */
    public void menu(View view) {
        activityIntentInicio.putExtra("Cliente", cliente);
        activityIntentInicio.putExtra("UsuarioDto", usuarioDto);
        startActivity(activityIntentInicio);
        finish();
    }

    @Override
    public void onBackPressed() {
        confirmar();
    }

    public void confirmar() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmacion_menu);
        dialog.show();
        Button buttonConfirmar = (Button) dialog.findViewById(R.id.button_confirmar);
        Button buttonCancelar = (Button) dialog.findViewById(R.id.button_cancelar);

        buttonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        buttonConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming only closes this screen without starting another activity, so the
                // back stack decides what shows next.
                dialog.dismiss();
                activityIntentInicio.putExtra("Cliente", cliente);
                activityIntentInicio.putExtra("UsuarioDto", usuarioDto);
                finish();
            }
        });
    }

    /**
     * Example: with three extras of which two are checked, sobrantes gets a list of those two, and
     * with none checked it gets an empty list. Long.parseLong throws NumberFormatException when
     * the station id is not a plain integer.
     */
    public void continuar(View view) {
        RealizarTransferenciaDto realizarTransferenciaDto = new RealizarTransferenciaDto();

        // When the service returned no extras, or no grouping arrived (no tags read, an error or
        // offline), setSobrantes is never called on the request.
        if (agrupadoTransferenciaDto != null && !agrupadoTransferenciaDto.getSobrantes().isEmpty()) {
            List<ProductosCantidadTransferenciaDto> lista = new ArrayList<>();
            for (ProductosCantidadTransferenciaDto productosCantidadTransferenciaDto : agrupadoTransferenciaDto.getSobrantes()) {
                if (productosCantidadTransferenciaDto.isCheck()) {
                    lista.add(productosCantidadTransferenciaDto);
                }
            }
            realizarTransferenciaDto.setSobrantes(lista);
        }
        realizarTransferenciaDto.setIdestacion(Long.parseLong(estacion.getId()));
        realizarTransferenciaDto.setIdtransferencia(detalleTransferenciaDto.getIdtransferencia());
        // The same tags that were sent for grouping are sent again to complete the transfer.
        realizarTransferenciaDto.setTags(detalleTransferenciaDto.getTags());

        if (isOnlineNet()) {
            loadJSONRealizado(realizarTransferenciaDto);
        } else {
            Toast.makeText(this, R.string.conexion_internet, Toast.LENGTH_LONG).show();
        }
    }

    private void loadJSONRealizado(RealizarTransferenciaDto realizarTransferenciaDto) {
        // Field names travel in lower case with underscores, so a Java field fooBar is written and
        // read as foo_bar; error bodies below are parsed with a plain Gson instead.
        final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        progressDialog.show();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ConsumoWSMovil apiService = retrofit.create(ConsumoWSMovil.class);
        // The user's token goes with the call. Retrofit delivers enqueue callbacks on the Android
        // main thread, so they can touch views and start activities.
        Call<ResultadoTransferencia> responseBodyCall = apiService.gettransferenciaRealizado(usuarioDto.getToken(), realizarTransferenciaDto);
        responseBodyCall.enqueue(new Callback<ResultadoTransferencia>() {
            @Override
            public void onResponse(Call<ResultadoTransferencia> call, Response<ResultadoTransferencia> response) {
                try {
                    // A non-2xx reply fills errorBody. Every status, and an error body that is
                    // empty or not JSON, only closes the progress dialog and the user stays on
                    // this screen.
                    if (response.errorBody() != null) {
                        JsonElement jelement = new JsonParser().parse(response.errorBody().string());
                        Gson g = new Gson();
                        ErrorResponse error = g.fromJson(jelement, ErrorResponse.class);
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
                        // Every 2xx reply ends here: a body shows the success message, a missing
                        // body asks the user to retry, and both cases then return to
                        // TransferenciaEntradaActivity with client and user.
                        ResultadoTransferencia mensajeResponseDto = response.body();
                        if (mensajeResponseDto != null) {
                            Toast.makeText(EntradaFinActivity.this, R.string.exito_envio, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(EntradaFinActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_LONG).show();
                        }
                        activityIntentRegreso.putExtra("Cliente", cliente);
                        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
                        startActivity(activityIntentRegreso);
                        finish();
                        progressDialog.dismiss();
                    }
                } catch (IOException | JsonParseException e) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<ResultadoTransferencia> call, Throwable t) {
                progressDialog.dismiss();
            }

        });
    }

    private void loadJSONAgrupar() {

        final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        progressDialog.show();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ConsumoWSMovil apiService = retrofit.create(ConsumoWSMovil.class);
        // Same converter setup as loadJSONRealizado; the whole detail, tags included, is the
        // request body.
        Call<AgrupadoTransferenciaDto> responseBodyCall = apiService.gettransferenciaAgrupar(usuarioDto.getToken(), detalleTransferenciaDto);
        responseBodyCall.enqueue(new Callback<AgrupadoTransferenciaDto>() {
            @Override
            public void onResponse(Call<AgrupadoTransferenciaDto> call, Response<AgrupadoTransferenciaDto> response) {
                try {
                    // Error statuses and unreadable error bodies only close the dialog, leaving
                    // both lists empty and agrupadoTransferenciaDto null on a first call.
                    if (response.errorBody() != null) {
                        JsonElement jelement = new JsonParser().parse(response.errorBody().string());
                        Gson g = new Gson();
                        ErrorResponse error = g.fromJson(jelement, ErrorResponse.class);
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
                        // Stored for continuar, which later picks the checked items from its
                        // sobrantes.
                        agrupadoTransferenciaDto = response.body();
                        if (agrupadoTransferenciaDto != null) {
                            // Matched products go to the first list and extras to the second, each
                            // with its own adapter.
                            adapterlistaGrupado = new adapterListaGrupado(agrupadoTransferenciaDto.getProductos(), EntradaFinActivity.this);
                            list_producto.setAdapter(adapterlistaGrupado);

                            adapterlistaGrupadoextra = new adapterListaGrupadoextra(agrupadoTransferenciaDto.getSobrantes(), EntradaFinActivity.this);
                            list_producto_extra.setAdapter(adapterlistaGrupadoextra);

                            progressDialog.dismiss();
                        }
                        // Also covers a 2xx reply with no body; dismissing a dialog that is
                        // already dismissed has no effect.
                        progressDialog.dismiss();
                    }
                } catch (IOException | JsonParseException e) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<AgrupadoTransferenciaDto> call, Throwable t) {
                // A transport failure leaves both lists empty; continuar still works and then
                // sends no sobrantes.
                progressDialog.dismiss();
            }

        });
    }



}
