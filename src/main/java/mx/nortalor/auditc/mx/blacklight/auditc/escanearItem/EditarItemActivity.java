/*
 * Reads one UHF RFID tag with the handheld reader, sends its EPC and TID to a web service, and
 * shows the returned brand, product, logo and characteristics. onCreate prepares the reader at a
 * low power and shows the reader view. play calls getTag, which builds a Tag and passes it to
 * loadJSONTAG; the callback then either switches to the tag view through dismissLector and
 * llenarCampos or shows a not-found dialog. The current reply is kept in autentico, which
 * showLector resets to null, and its characteristics are copied into EstacionesData rows for the
 * list adapters. Side dialogs change reader power and copy edited rows back into autentico, while
 * the menu, back and clear actions open other screens and pass on the Cliente and UsuarioDto
 * extras.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.escanearItem;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.AdapterListDosEditItem;
import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.AdapterListDosItem;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.CaracteristicaData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EstacionesData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ListMovimientotag;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Tag;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TagMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the reader handle, the last service reply and the list data for one screen; Retrofit
 * delivers enqueue callbacks on the Android main thread, so the fields are only touched from that
 * thread.
 */
public class EditarItemActivity extends AppCompatActivity {

    private TextView txt_marca;
    private TextView txt_producto;
    private ImageView overlapImage;
    /**
     * Last reply from the authenticity service; showLector sets it to null while the reader view
     * is shown, and the loadJSONTAG callback sets it before llenarCampos reads it.
     */
    private TagMovil autentico;
    private Cliente cliente;
    private UsuarioDto usuarioDto;
    private Intent activityChangeIntentEscanearItem;
    private Intent activityChangeIntentMenu;
    private Intent activityIntentRegreso;
    private ImageView imageview_menu;
    private ImageView imageview_limpiar;
    MediaPlayer mp;
    /**
     * Rows shown in list_caracteristicas, one EstacionesData per characteristic, with the
     * characteristic name as the station and its value as the items; llenarCampos rebuilds it for
     * each reply.
     */
    List<EstacionesData> lstCaracteristicas;
    /**
     * Rows for the detail dialog; movimientos rebuilds them and cambiar reads them back into
     * autentico.
     */
    List<EstacionesData> lstCaracteristicasEdit;
    private List<CaracteristicaData> caracteristicaData;
    private List<CaracteristicaData> caracteristicaDataedit;
    private AdapterListDosItem adapterListDosItem;
    private ProgressDialog progressDialog;
    private ProgressDialog progressDialogEdit;
    /**
     * Reader handle from getInstance; it stays null only if getInstance itself threw, and then
     * play does nothing.
     */
    public RFIDWithUHFUART mReader;
    private Dialog dialog;
    private List<ListMovimientotag> listMovimientoTagL;
    private AdapterListDosEditItem adapterListDosEditItem;
    private AdapterListDosEditItem adapterListescanearproduccion;
    private Button button_leerTag;
    private FloatingActionButton fab;
    private RelativeLayout layouttotal;
    private RelativeLayout layoutBottom;
    private RelativeLayout layoutTop;
    private RelativeLayout layoutlector;
    private Collection<ListMovimientotag> reporteMovimientoTag;
    /**
     * Tag from the last successful read, replaced on each read and sent to the service.
     */
    private Tag taginterno;
    private TextView lb_flujo;
    private TextView textestaciones;
    private Button buttonEdit;
    private ListView listDev;
    private ListView listDevc;
    private ListView listDevedit;
    private ImageView imageview_potencia;
    /**
     * Spinner entries for the power dialog; potencia clears and refills them each time it opens,
     * so repeated openings don't add duplicate entries.
     */
    private List<String> valuesPotencia = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_item);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        layoutBottom = (RelativeLayout) findViewById(R.id.layoutBottom);
        layoutTop = (RelativeLayout) findViewById(R.id.layoutTop);
        layoutlector = (RelativeLayout) findViewById(R.id.layoutlector);
        layouttotal = (RelativeLayout) findViewById(R.id.layouttotal);
        overlapImage = (ImageView) findViewById(R.id.overlapImage);
        txt_marca = (TextView) findViewById(R.id.txt_marca);
        txt_producto = (TextView) findViewById(R.id.txt_producto);
        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);
        imageview_limpiar = (ImageView) findViewById(R.id.imageView_limpiar);

        imageview_limpiar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                limpiar(v);
            }
        });
        button_leerTag = (Button) findViewById(R.id.button_leerTag);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Buscando información");
        progressDialog.setCanceledOnTouchOutside(false);


        progressDialogEdit = new ProgressDialog(this);
        progressDialogEdit.setMessage("Editando información");
        progressDialogEdit.setCanceledOnTouchOutside(false);


        // These extras come from the previous screen and are only passed on to the next screen by
        // menu, limpiar and onBackPressed.
        usuarioDto = (UsuarioDto) this.getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) this.getIntent().getSerializableExtra("Cliente");
        lstCaracteristicas = new ArrayList<>();
        lstCaracteristicasEdit = new ArrayList<>();


        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu(v);
            }
        });


        mp = MediaPlayer.create(this, R.raw.quietest_snd);
        listDevc = (ListView) findViewById(R.id.list_caracteristicas);
        imageview_potencia = (ImageView) findViewById(R.id.imageview_potencia);

        imageview_potencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                potencia();
            }
        });
        // Both intents are built once and reused; putExtra on each navigation overwrites the same
        // keys, so repeated navigation does not pile up extras.
        activityIntentRegreso = new Intent(this, MenuActivity.class);
        activityChangeIntentEscanearItem = new Intent(this, EscanearItemActivity.class);

        // Reader setup runs after all views are bound. EPC and TID mode makes inventorySingleTag
        // report both values that getTag sends.
        try {
            mReader = RFIDWithUHFUART.getInstance();
            if (!mReader.isPowerOn()) {
                mReader.init();
            }
            // The starting power of 10 lies between the bajo level (6) and the medio bajo level
            // (12), and stays until the power dialog saves another level.
            mReader.setPower(10);
            mReader.setEPCAndTIDMode();
            mReader.setFilter(1, 0, 0, "");
        } catch (Exception ex) {
            Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
            // On any reader error the method returns before showLector, so the reader view is not
            // switched on by this method.
            return;
        }
        showLector();
    }

    /**
     * Muestra un modal con el detalle de las características del tag
     */
    private void movimientos() {
        Button button_cancelar;
        Button button_editar;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_detalle_caracteristicas);
        dialog.show();

        button_cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        button_editar = (Button) dialog.findViewById(R.id.button_editar);
        // Fresh lists on each opening keep rows from an earlier opening out of this one.
        lstCaracteristicasEdit = new ArrayList<>();
        listDevedit = (ListView) dialog.findViewById(R.id.list_flujo);
        caracteristicaDataedit = new ArrayList<>();

        // Copies the characteristics of the current reply, so a tag must already have been found.
        caracteristicaDataedit.addAll(autentico.getCaracteristicas());

        // Rows are built only once llenarCampos has created caracteristicaData; otherwise the
        // dialog's row list stays empty.
        if (caracteristicaData != null) {
            for (CaracteristicaData car : caracteristicaDataedit) {
                EstacionesData estaciones = new EstacionesData();
                estaciones.setEstacion(car.getCarcateristica());
                estaciones.setItems(car.getValor());
                lstCaracteristicasEdit.add(estaciones);
            }
        }
        button_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        button_editar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving copies the dialog rows into autentico and then closes the dialog.
                cambiar();
                dialog.dismiss();
            }
        });
    }


    /**
     * Muestra un modal con la configuración de potencia del lector
     */
    private void potencia() {
        Button button_guardar;
        Button button_cancelar;
        final Spinner spinner_potencia;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_potencia_lector);
        dialog.show();
        button_guardar = (Button) dialog.findViewById(R.id.button_guardar);
        button_cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        spinner_potencia = (Spinner) dialog.findViewById(R.id.spinner_potencia);

        // The list starts with the prompt text, followed by the five levels from high to low.
        this.valuesPotencia.clear();
        this.valuesPotencia.add(this.getString(R.string.potencia));
        this.valuesPotencia.add(this.getString(R.string.alta));
        this.valuesPotencia.add(this.getString(R.string.medio_alta));
        this.valuesPotencia.add(this.getString(R.string.medio));
        this.valuesPotencia.add(this.getString(R.string.medio_bajo));
        this.valuesPotencia.add(this.getString(R.string.bajo));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.valuesPotencia);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_potencia.setAdapter(adapter);
        button_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        button_guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first; the choice is applied only when it differs from the
                // literal "Potencia:", and potenciaLector ignores any text matching none of the
                // five level strings.
                dialog.dismiss();
                if (!spinner_potencia.getSelectedItem().toString().equals("Potencia:")) {
                    potenciaLector(spinner_potencia.getSelectedItem().toString());
                }
            }
        });
    }

    /**
     * Modifica la potencia del lector
     *
     * @param selectedItem nivel de potencia seleccionado
     */
    private void potenciaLector(String selectedItem) {

        // Each level maps to a fixed power: alta 30, medio alta 24, medio 18, medio bajo 12, bajo
        // 6. For example, choosing the medio string passes only the third test and sets 18.
        if (mReader != null) {
            try {
                if (selectedItem.equals(this.getString(R.string.alta))) {
                    mReader.setPower(30);
                }
                if (selectedItem.equals(this.getString(R.string.medio_alta))) {
                    mReader.setPower(24);
                }
                if (selectedItem.equals(this.getString(R.string.medio))) {
                    mReader.setPower(18);
                }
                if (selectedItem.equals(this.getString(R.string.medio_bajo))) {
                    mReader.setPower(12);
                }
                if (selectedItem.equals(this.getString(R.string.bajo))) {
                    mReader.setPower(6);
                }
            } catch (Exception ex) {
                // A reader error leaves the earlier power in place and shows the reader-state
                // toast.
                Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lee el TID y el EPC de un Tag
     */
    public void getTag() {
        // One inventory round. A null result means no tag answered, so the msg_tid toast is shown
        // and no service call is made.
        UHFTAGInfo info = mReader.inventorySingleTag();
        if (info != null) {
            String tid;
            String epc;
            tid = info.getTid();
            epc = info.getEPC();
            this.taginterno = new Tag();
            this.taginterno.setEpc(epc);
            this.taginterno.setTid(tid);
            this.loadJSONTAG(this.taginterno);
            System.err.println("TID:" + tid);
        } else {
            Toast.makeText(this, R.string.msg_tid, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the reader handle taken in onCreate, if there is one.
        if (mReader != null) {
            mReader.free();
        }
        super.onDestroy();
    }

    public void play(View view) {
        // mReader is null only when getInstance threw in onCreate; in that case the click is
        // ignored.
        if (mReader != null) {
            this.getTag();
        }
    }

    /**
     * Llena informacion de la vista con la marca y el producto
     */
    private void llenarCampos(TagMovil autentico) {
        // Makes the tag panels visible. The switch from the reader layout to the tag layout is
        // done by dismissLector before this call.
        layoutTop.setVisibility(View.VISIBLE);
        layoutBottom.setVisibility(View.VISIBLE);
        overlapImage.setVisibility(View.VISIBLE);

        // Expects brand and product to be set; loadJSONTAG calls this method only when getProducto
        // is non-null.
        txt_marca.setText(autentico.getMarca().toString());
        txt_producto.setText(autentico.getProducto().toString());

        if (autentico.getLogo() != null) {
            // The logo arrives as Base64 text and is decoded to bytes and then to a bitmap.
            // Without a logo, the preview drawable is shown.
            byte[] decodedString = Base64.decode(autentico.getLogo(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            overlapImage.setImageBitmap(decodedByte);
        } else {
            overlapImage.setImageResource(R.drawable.preview);
        }

        // Fresh lists keep rows from a previous tag off the screen.
        lstCaracteristicas = new ArrayList<>();
        this.caracteristicaData = new ArrayList<>();

        if (autentico.getCaracteristicas() != null) {
            this.caracteristicaData.addAll(autentico.getCaracteristicas());
        }
        if (this.caracteristicaData != null) {
            // Each characteristic becomes one row; for example, a characteristic named X with
            // value Y gives a row with station X and items Y.
            for (CaracteristicaData car : this.caracteristicaData) {
                EstacionesData estaciones = new EstacionesData();
                estaciones.setEstacion(car.getCarcateristica());
                estaciones.setItems(car.getValor());
                lstCaracteristicas.add(estaciones);
            }
        }
        adapterListDosEditItem = null;
        // A new adapter is made for each reply and receives the reply and the user along with the
        // rows.
        adapterListDosEditItem = new AdapterListDosEditItem(lstCaracteristicas, this, autentico, usuarioDto);
        listDevc.setAdapter(adapterListDosEditItem);
        activityChangeIntentMenu = new Intent(this, MenuActivity.class);
    }

    /**
     * Redirige al menu principal
     *
     * @param view
     */
    public void menu(View view) {
        // Returns to MenuActivity with the same client and user, and finishes this screen so that
        // back does not return here.
        activityIntentRegreso.putExtra("Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        this.startActivity(activityIntentRegreso);
        this.finish();
    }

    /**
     * Abre de nuevo la pantalla de escaneo de item
     *
     * @param v
     */
    public void limpiar(View v) {
        // Unlike menu, this does not call finish, so this screen stays on the back stack under the
        // new scan screen.
        activityChangeIntentEscanearItem.putExtra("UsuarioDto", usuarioDto);
        activityChangeIntentEscanearItem.putExtra("Cliente", cliente);
        this.startActivity(activityChangeIntentEscanearItem);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back action with the same steps as menu: it starts MenuActivity
        // with both extras and then finishes.
        activityIntentRegreso.putExtra("Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        this.startActivity(activityIntentRegreso);
        this.finish();
    }

    /**
     * WS para consultar la autenticidad de un TAG
     *
     * @param tag Objeto TAG con la información del mismo
     */
    private void loadJSONTAG(Tag tag) {
        // Field names are mapped between camelCase and lower case with underscores, so a Java
        // field fooBar would be written and read as foo_bar.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        // The dialog cannot be closed by touching outside it, so the callback branches below close
        // it.
        progressDialog.show();
        // A new Retrofit client is built for each lookup from the URL_BASE string resource.
        // enqueue runs the request off the main thread and delivers the result back on it.
        Retrofit retrofit = new Retrofit.
                Builder().
                baseUrl(getResources().getString(R.string.URL_BASE)).
                addConverterFactory(GsonConverterFactory.create(gson)).
                build();
        ConsumoWSMovil consumoAPI = retrofit.create(ConsumoWSMovil.class);
        Call<TagMovil> call = consumoAPI.getAutinticoTag(tag);
        call.enqueue(new Callback<TagMovil>() {
            @Override
            public void onResponse(Call<TagMovil> call, Response<TagMovil> response) {
                try {
                    // A non-null error body means a non-2xx reply. Its JSON is read as an
                    // ErrorResponse, and every status, 401, 500 or other, or a body that is empty or
                    // not JSON, only closes the progress dialog and leaves the reader view as it is.
                    if (response.errorBody() != null) {
                        JsonElement jsonElement = new JsonParser().parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(jsonElement, ErrorResponse.class);
                        // A null parse result maps to 0, which falls through to the default case.
                        switch (errorResponse == null ? 0 : errorResponse.getStatus()) {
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
                        mp.stop();
                        autentico = response.body();
                        System.out.println("autentico:" + autentico.getProducto());
                        // A reply with a product counts as a found tag: close the progress dialog,
                        // switch to the tag view and fill it. A reply without a product shows the
                        // dialog_llorando dialog and keeps the reader view.
                        if (autentico.getProducto() != null) {
                            progressDialog.dismiss();
                            dismissLector();
                            llenarCampos(autentico);
                        } else {
                            showDialogLlorando();
                            progressDialog.dismiss();
                        }
                        // Calling dismiss on an already closed ProgressDialog has no effect, so
                        // this extra call leaves both branches unchanged.
                        progressDialog.dismiss();
                    }
                } catch (IOException e) {
                } catch (JsonParseException e) {
                    // An error body that is not valid JSON only closes the progress dialog.
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<TagMovil> call, Throwable t) {
                // A network failure or a reply that cannot be converted closes the progress dialog
                // without a message and leaves the reader view showing.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Oculta la vista del tag y muestra la del lector de RFID
     */
    private void showLector() {
        // Resets the screen for a new read: the reply and the movement report are cleared and only
        // the reader layout is shown. INVISIBLE keeps the hidden layout's space in the layout.
        reporteMovimientoTag = new ArrayList<ListMovimientotag>();
        autentico = null;
        layouttotal.setVisibility(View.INVISIBLE);
        layoutlector.setVisibility(View.VISIBLE);
    }

    /**
     * Oculta la vista del lector de RFID y muestra la del tag
     */
    private void dismissLector() {
        // Reverses showLector but leaves autentico untouched, so llenarCampos can still read it.
        layouttotal.setVisibility(View.VISIBLE);
        layoutlector.setVisibility(View.INVISIBLE);
    }

    /**
     * Copia las características editadas al tag consultado
     */
    public void cambiar() {
        // Rebuilds CaracteristicaData from the dialog rows, reversing the mapping in movimientos,
        // and replaces the list on autentico in memory; this method sends nothing to the service.
        // For example, a row with station X and items Y becomes characteristic X with value Y.
        // autentico must be non-null.
        List<CaracteristicaData> edit_caracteristicaData = new ArrayList<>();
        for (EstacionesData car : lstCaracteristicasEdit) {
            CaracteristicaData carac = new CaracteristicaData();
            carac.setCarcateristica(car.getEstacion());
            carac.setValor(car.getItems());
            edit_caracteristicaData.add(carac);
            System.out.println("valores modificados:" + car.getItems());
        }
        autentico.setCaracteristicas(edit_caracteristicaData);
    }

    /**
     * Shown when the service replies without a product. The dialog is stored in the field so the
     * close handler can reach it. Closing it calls dismissLector and then showLector, so the
     * screen ends on the reader view with autentico back to null, ready for another read.
     */
    private void showDialogLlorando() {
        ImageView imageView_cerrar;
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_llorando);
        imageView_cerrar = (ImageView) dialog.findViewById(R.id.imageView_cerrar);
        imageView_cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                dismissLector();
                showLector();
            }
        });
        dialog.show();
    }
}
