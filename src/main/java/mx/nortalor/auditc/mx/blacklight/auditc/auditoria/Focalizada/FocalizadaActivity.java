/*
 * Runs a one-product RFID audit screen: a UHF reader reads a tag on demand, its EPC and TID go
 * with the audit id to a web service, and the product found is shown with its brand, logo and
 * features. The user marks each shown product valid with a checkbox. Three counters in fields
 * (answered lookups, valid, not valid) are changed together by the lookup callback, llenarCampos
 * and the checkbox listener. Sending posts these counts and the comment to a second service and,
 * on success, opens the summary screen with the user, client and audit from the starting intent.
 * The reader is set up in onCreate and freed in onDestroy, and both web calls run asynchronously
 * through Retrofit and share one progress dialog.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.auditoria.Focalizada;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import java.util.List;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaCorto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.CaracteristicaData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ConsultaFocalizada;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EscaneadosAuditoria;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.FocalizadaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TagMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TipoAuditoria;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FocalizadaActivity extends AppCompatActivity {

    private EditText edt_comentarios;
    private CheckBox chk_validar;
    /**
     * User from the starting intent. Its token goes with both web calls, and it is passed on to
     * the menu and summary screens.
     */
    private UsuarioDto data;
    private Cliente cliente;
    /**
     * Audit from the starting intent. Its id keys each tag lookup and the send, and enviar
     * attaches the counts to it before it travels to the summary.
     */
    private AuditoriaMovil myData;
    /**
     * Latest lookup response, replaced on each answered lookup. enviar reads its total and fills
     * the total and the not-valid count only once it is non-null.
     */
    public FocalizadaDto focalizadaDto;
    private Intent activityIntentMenu, activityIntentResumen;
    public TagMovil tag;
    public ConsultaFocalizada consultaFocalizada;
    private TextView txt_marca, txt_producto,txt_caracteristicas;
    private Button button_enviar, button_leerTag;
    /**
     * Lookups that returned a body, whether or not a product was found. A tag with no product
     * counts here but in neither count below. Example: three reads, with two products shown (one
     * checked) and one not found, give 3, 1 and 1.
     */
    private Integer escaneos;
    private Integer escaneosValidos;
    private Integer escaneosNoValidos;
    private RelativeLayout layoutlector,layouttotal;
    private ImageView imageview_menu;
    private ImageView overlapImage;
    /**
     * Shared by both web calls. loadJSONCAddEscaneos swaps in a new instance, and every later show
     * or dismiss acts on whichever instance the field holds.
     */
    private ProgressDialog progressDialog;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_focalizada);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // data and myData are dereferenced in getTag, enviar and both web calls, so the caller
        // must supply these extras.
        data = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        myData = (AuditoriaMovil) getIntent().getSerializableExtra("AuditoriaMovil");
        txt_producto = findViewById(R.id.txt_producto);
        txt_marca = findViewById(R.id.txt_marca);
        edt_comentarios = findViewById(R.id.edt_comentarios);
        button_leerTag = findViewById(R.id.button_leerTag);
        button_enviar = findViewById(R.id.button_enviar);
        overlapImage = findViewById(R.id.overlapImage);
        chk_validar = findViewById(R.id.chk_validar);
        txt_caracteristicas=findViewById(R.id.txt_caracteristicas);
        imageview_menu = findViewById(R.id.imageview_menu);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.buscando_información));
        progressDialog.setCanceledOnTouchOutside(false);
        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDos(v);
            }
        });

        // Counters start at zero whenever the screen is created, and nothing in this class carries
        // them across recreation.
        escaneos=0;
        escaneosValidos=0;
        escaneosNoValidos=0;
        layoutlector = findViewById(R.id.layoutlector);
        layouttotal = findViewById(R.id.layouttotal);
        activityIntentMenu = new Intent(this, MenuActivity.class);
        activityIntentResumen=new Intent(this,AuditoriaResumenActivity.class);
        // Each product shown counts as not valid until its box is checked: checking moves it to
        // valid and unchecking moves it back, so toggling counts no product twice. llenarCampos
        // counts each new product.
        CompoundButton.OnCheckedChangeListener validarListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    escaneosValidos++;
                    escaneosNoValidos--;
                }else{
                    escaneosValidos--;
                    escaneosNoValidos++;
                }
            }
        };
        // Registered once here, so every later change of the box, including the reset in
        // llenarCampos, goes through this listener.
        chk_validar.setOnCheckedChangeListener(validarListener);

        // If getInstance throws, mReader stays null and play does nothing. If a later setup step
        // throws, mReader is kept and reads are still tried. In both cases only the toast reports
        // it.
        try {
            mReader = RFIDWithUHFUART.getInstance();
            if (!mReader.isPowerOn()) {
                mReader.init();
            }
            mReader.setPower(15);
            // Each read then carries both EPC and TID, and getTag sends both.
            mReader.setEPCAndTIDMode();
            mReader.setFilter(1, 32, 8, "35");
        }catch (Exception ex){
            Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
        }
        // Starts on the reader view, with the send button hidden until a tag is read.
        showLector();
    }

    /**
     * Builds one EscaneadosAuditoria from the counters and the comment, stores it as the audit's
     * only scanned entry, and posts it if the ping check passes. The dialog shown here is closed
     * by loadJSONCAddEscaneos or on the offline branch.
     */
    public void enviar(View view){
        progressDialog.show();
        EscaneadosAuditoria escaneadosAuditoria = new EscaneadosAuditoria();
        escaneadosAuditoria.setComentarios(edt_comentarios.getText().toString());
        TipoAuditoria auditoria=new TipoAuditoria();
        auditoria.setId(2);
        auditoria.setNombre("Focalizada");
        escaneadosAuditoria.setTipoAuditoria(auditoria);
        AuditoriaCorto auditoriaCorto = new AuditoriaCorto();
        auditoriaCorto.setId(myData.getId());
        escaneadosAuditoria.setAuditoria(auditoriaCorto);
        // The valid count goes as aescanear, the lookup count as escaneados and the not-valid
        // count as noescaneados, all as strings.
        escaneadosAuditoria.setAescanear(escaneosValidos.toString());
        // With no answered lookup yet, neither the total nor the not-valid count is set.
        if(focalizadaDto!=null) {
            escaneadosAuditoria.setTotal("" + focalizadaDto.getTotal());
        }
        if (escaneadosAuditoria.getEscaneados() == null) {
            escaneadosAuditoria.setEscaneados("" + escaneos);
        }
        if(escaneadosAuditoria.getAescanear()!=null && escaneadosAuditoria.getEscaneados()!=null && focalizadaDto!=null ){
            escaneadosAuditoria.setNoescaneados("" + escaneosNoValidos);
        }
        List<EscaneadosAuditoria> escaneadosAuditorias = new ArrayList<>();
        escaneadosAuditorias.add(escaneadosAuditoria);
        // Replaces the list from any earlier attempt, so the audit passed on holds only the latest
        // counts, even if that send later fails.
        myData.setEscaneadoauditoria(escaneadosAuditorias);

        // isOnlineNet runs ping on this UI thread, so the screen waits until ping ends before the
        // request starts.
        if (isOnlineNet()) {
            loadJSONCAddEscaneos(escaneadosAuditoria);

        } else {
            Toast.makeText(FocalizadaActivity.this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    }

    /**
     * A new Retrofit is built for each send. LOWER_CASE_WITH_UNDERSCORES maps camelCase names both
     * ways, so a Java field named escaneosValidos would appear as escaneos_validos in the JSON.
     */
    private void loadJSONCAddEscaneos(EscaneadosAuditoria escaneadosAuditoria) {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(this.getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        // The dialog that enviar showed is closed before the saving one replaces it.
        progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.guardando));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        ConsumoWSMovil ws = retrofit.create(ConsumoWSMovil.class);
        // The callback runs later, after enviar has returned, with the user's token sent alongside
        // the counts.
        Call<EscaneadosAuditoria> call = ws.addEscaneados(data.getToken(), escaneadosAuditoria);
        call.enqueue(new Callback<EscaneadosAuditoria>() {
            @Override
            public void onResponse(Call<EscaneadosAuditoria> call, Response<EscaneadosAuditoria> response) {

                try {
                    // Every error status only closes the dialog, and the user stays on this
                    // screen. An empty body parses to null and counts as an unknown status.
                    if (response.errorBody() != null) {
                        ErrorResponse typeError;
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = null;
                        Gson gson = null;
                        // Reading or parsing the error body can throw, and the outer catch then
                        // closes the dialog as for an unknown status.
                        mJson = parser.parse(response.errorBody().string());
                        // The error body is read with a plain Gson that has no naming policy.
                        gson = new Gson();
                        typeError = gson.fromJson(mJson, ErrorResponse.class);
                        switch (typeError == null ? 0 : typeError.getStatus()) {
                            case 401: {
                                progressDialog.dismiss();
                                break;
                            }
                            case 500: {
                                progressDialog.dismiss();
                                break;
                            }
                            default:
                                progressDialog.dismiss();
                                break;
                        }
                    } else {
                        EscaneadosAuditoria escaneadosAuditoria = response.body();
                        if (escaneadosAuditoria != null) {
                            // The saving dialog stays up for 3000 ms, then the summary opens with
                            // the same three objects. finish removes this screen, so back from the
                            // summary does not return here.
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            progressDialog.dismiss();
                                            activityIntentResumen.putExtra("UsuarioDto", data);
                                            activityIntentResumen.putExtra("Cliente",cliente);
                                            activityIntentResumen.putExtra("AuditoriaMovil",myData);
                                            startActivity(activityIntentResumen);
                                            finish();
                                        }
                                    },
                                    3000);
                        }

                    }
                }catch (IOException | JsonParseException e) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<EscaneadosAuditoria> call, Throwable t) {
                // The counts were not sent: the user is told and stays here to send again.
                progressDialog.dismiss();
                Toast.makeText(FocalizadaActivity.this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the summary without sending anything. The audit carries counts only if an earlier
     * enviar attached them.
     */
    public void resumen() {
        progressDialog.dismiss();
        activityIntentResumen.putExtra("UsuarioDto", data);
        activityIntentResumen.putExtra("Cliente",cliente);
        activityIntentResumen.putExtra("AuditoriaMovil",myData);
        startActivity(activityIntentResumen);
        finish();
    }

    /**
     * Reader view: the product panel is hidden and the send button is removed from the layout.
     */
    private void showLector(){
        layouttotal.setVisibility(View.INVISIBLE);
        layoutlector.setVisibility(View.VISIBLE);
        button_enviar.setVisibility(View.GONE);
    }

    /**
     * Product panel view. The send button keeps its current visibility.
     */
    private void dismissLector(){

        layouttotal.setVisibility(View.VISIBLE);
        layoutlector.setVisibility(View.INVISIBLE);
    }

    /**
     * Shown when a lookup finds no product. Closing it runs dismissLector and then showLector, so
     * it ends on the reader view with the send button hidden until the next read returns a tag.
     */
    private void showDialogLlorando(){
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_llorando);
        final ImageView imagenCerrar = dialog.findViewById(R.id.imageView_cerrar);
        imagenCerrar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                dismissLector();
                showLector();
            }
        });
        dialog.show();
    }

    /**
     * The caller checks only that tag and its product are non-null. Brand and the features list
     * are used here without a check.
     */
    private void llenarCampos(TagMovil tag){
        layouttotal.setVisibility(View.VISIBLE);
        layoutlector.setVisibility(View.INVISIBLE);
        overlapImage.setVisibility(View.VISIBLE);
        // The new product counts as not valid. Resetting a checked box moves one count from valid
        // to not valid, which then stands for it, so the previous product stays valid.
        if (chk_validar.isChecked()) {
            escaneosValidos++;
        } else {
            escaneosNoValidos++;
        }
        chk_validar.setChecked(false);
        txt_marca.setText(tag.getMarca().toString());
        txt_producto.setText(tag.getProducto().toString());
        if (tag.getLogo() != null) {
            // A logo that BitmapFactory cannot decode gives a null bitmap, which clears the image
            // just as the else branch does.
            byte[] imageAsBytes = Base64.decode(tag.getLogo(), Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            overlapImage.setImageBitmap(bmp);
        } else {
            overlapImage.setImageBitmap(null);
        }
        // An empty list clears the text from the previous tag. Each entry ends in ", ", so two
        // entries give "A:1, B:2, ".
        if (!(tag.getCaracteristicas().isEmpty())) {
            StringBuilder carcateristicas = new StringBuilder();
            for (CaracteristicaData car : tag.getCaracteristicas()) {
                carcateristicas.append(car.getCarcateristica() + ":" + car.getValor()+", ");
            }
            txt_caracteristicas.setText(carcateristicas.toString());
        } else {
            txt_caracteristicas.setText("");
        }
    }

    /**
     * Reports reachable only when ping exits with code 0. ping sends one packet to the host in
     * R.string.host_ping and gives up after 2 seconds. Any exception, including an interrupted
     * wait, reports offline.
     */
    public Boolean isOnlineNet() {
        try {
            Process p = java.lang.Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));
            int val = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void play(View view){
        // Reads only if getInstance succeeded in onCreate.
        if (mReader != null) {
            getTag();
        }
    }

    Boolean loopFlag;
    public RFIDWithUHFUART mReader;

    /**
     * Releases the reader obtained in onCreate.
     */
    @Override
    protected void onDestroy() {
        if (mReader != null) {
            mReader.free();
        }
        super.onDestroy();
    }

    /**
     * Reads one tag; null means none was read, and only a toast follows. The send button appears
     * as soon as a tag is read, before the lookup answers.
     */
    public void getTag() {
        UHFTAGInfo tagInfo = mReader.inventorySingleTag();
        if (tagInfo != null) {
            String tid =  tagInfo.getTid();
            String epc = tagInfo.getEPC();
            ConsultaFocalizada consultaFocalizada = new ConsultaFocalizada();
            consultaFocalizada.setEpc(epc);
            // myData's id must be non-null, because longValue unboxes it.
            consultaFocalizada.setIdauditoria(myData.getId().longValue());
            consultaFocalizada.setTid(tid);
            loadJSONCTag(consultaFocalizada);
            button_enviar.setVisibility(View.VISIBLE);
            System.err.println("TID:"+tid);
        } else {
            Toast.makeText(FocalizadaActivity.this, R.string.msg_tid, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the read tag for this audit. An answered body updates focalizadaDto and escaneos,
     * then shows either the product or the not-found dialog. Error statuses and failures leave the
     * current product and the counters unchanged.
     */
    private void loadJSONCTag(ConsultaFocalizada consultaFocalizada){
        Gson gson=new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        progressDialog.show();
        Retrofit retrofit=new Retrofit.Builder()
                .baseUrl(this.getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil servicioPeticion = retrofit.create(ConsumoWSMovil.class);
        Call<FocalizadaDto> call = servicioPeticion.getFocalizado(data.getToken(), consultaFocalizada);
        call.enqueue(new Callback<FocalizadaDto>() {
            @Override
            public void onResponse(Call<FocalizadaDto> call, Response<FocalizadaDto> response) {
                try {
                    if (response.errorBody()!=null) {
                        ErrorResponse typeError;
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = null;
                        Gson gson = null;
                        mJson = parser.parse(response.errorBody().string());
                        gson = new Gson();
                        typeError = gson.fromJson(mJson, ErrorResponse.class);
                        switch (typeError == null ? 0 : typeError.getStatus()) {
                            case 401: {
                                progressDialog.dismiss();
                                break;
                            }
                            case 500: {
                                progressDialog.dismiss();
                                break;
                            }
                            default:
                                progressDialog.dismiss();
                                break;
                        }
                    }else{
                        // Overwritten even when no product is found, so the total in enviar comes
                        // from the latest body.
                        focalizadaDto = response.body();
                        if (focalizadaDto != null) {
                            tag = response.body().getTagmovil();
                            escaneos++;
                            if(tag!=null && tag.getProducto()!=null)
                            {
                                System.out.println("Tag:"+tag.getProducto());
                                System.out.println("Tag encontrado:"+tag.getProducto());
                                llenarCampos(tag);
                                progressDialog.dismiss();
                            }else{
                                System.out.println("Tag no encontrado segundo filtro:");
                                showDialogLlorando();
                                progressDialog.dismiss();
                            }
                        }else{
                            // A null body is handled like a tag with no product, but it is not
                            // counted in escaneos.
                            progressDialog.dismiss();
                            showDialogLlorando();
                        }
                    }

                } catch (IOException | JsonParseException e) {
                    // An unreadable or non-JSON error body is handled as an unknown status.
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<FocalizadaDto> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(FocalizadaActivity.this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Calls the superclass back handling directly and skips the override below, so this returns to
     * the previous screen without opening the summary.
     */
    public void menu(View view) {
        super.onBackPressed();
        finish();
    }

    /**
     * Opens the main menu with the user and client only. The audit and its counts are not passed.
     */
    public void menuDos(View view) {
        activityIntentMenu.putExtra("UsuarioDto", data);
        activityIntentMenu.putExtra("Cliente",cliente);
        startActivity(activityIntentMenu);
        finish();
    }

    /**
     * Back opens the summary instead of the previous screen, and nothing is sent.
     */
    @Override
    public void onBackPressed() {
        resumen();
    }
}
