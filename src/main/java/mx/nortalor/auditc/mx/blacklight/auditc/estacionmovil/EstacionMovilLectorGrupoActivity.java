/*
 * Runs a handheld UHF RFID scan for one station. A background thread drains tags from the reader
 * buffer and passes each EPC through a main-thread Handler to escaneados. escaneados decodes
 * SGTIN-96 or GID-96 headers, looks the product up in the local database and groups distinct EPCs
 * by product name and brand. From the detail dialog, movimentos sends one movement per EPC of each
 * checked group to a web service through Retrofit, in batches of at most 100; confirmed EPCs leave
 * the groups, and once none are left the menu opens. Reader power and an EPC filter are set at
 * creation, and power can be changed later from a dialog.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.estacionmovil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.adapterListEstacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.MovimientosTag;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EstacionMovilLectorGrupoActivity extends AppCompatActivity {

    /**
     * Opened and closed around each product lookup in escaneados rather than held open for the
     * activity's life.
     */
    private DatabaseAccess db;
    private Estacion estacion;
    private Comisionado comisionado;
    private Cliente cliente;

    /**
     * Built once in onCreate; the extras are put on them only at the moment each one is used to
     * navigate.
     */
    private Intent activityIntentMenu, activityIntentRegresar ;

    private UsuarioDto usuarioDto;

    /**
     * Null only if getInstance itself throws in onCreate; play and potenciaLector check for that,
     * while startScan and ponerMask use it directly.
     */
    public RFIDWithUHFUART mReader;

    private TextView txt_comisionado;
    private TextView txt_estacion;
    private TextView txt_marca;
    private TextView lb_marca;
    private TextView txt_inicie_escaneo;
    private TextView txt_leyenda_inicie_escaneo;
    private Button button_leerTag;
    private ImageView imageView_lector;
    private LinearLayout layout_leyenda_inicio;

    int num;

    private adapterListEstacion adapterListEstacion;

    private Button button_enviar;
    Button button_detalle;

    /**
     * Starts as null, not false, and becomes true only when startScan succeeds. stopInventory
     * unboxes it, so that method must run only after a scan was started. TagThread reads it from
     * its own thread to know when to stop polling.
     */
    Boolean loopFlag;
    /**
     * Created in onCreate and emptied only by onClear; the scan path keeps its state in
     * listProdData and productoModels instead.
     */
    private Map<String, String> tagList;
    private ArrayList<String> epcList;
    /**
     * Optional hex filter passed in the intent; its length picks the filter width in ponerMask.
     */
    private String mask;
    private TextView txtTotal;
    private TextView lb_item;

    /**
     * Sound id returned by SoundPool.load in onCreate, replayed by escaneados each time the
     * distinct-EPC count grows.
     */
    public int flujodemusica;
    public SoundPool sp;
    /**
     * Holds the last Boolean body returned by the movement service.
     */
    private Boolean bandera;

    private ProgressDialog progressDialog = null;
    private ProgressDialog progressDialoglector = null;

    private ImageView imageview_potencia;

    private Boolean play = false;

    private String marca;

    /**
     * One ProductoData per distinct EPC that was decoded and found in the database; its size is
     * the total shown in txtTotal.
     */
    List<ProductoData> listProdData;

    /**
     * Product groups matched on name plus brand, each with a cantidad and its own EPC list; the
     * dialog's adapter shows them and their check flags choose what movimentos sends.
     */
    private List<ProductoData> productoModels;

    /**
     * EPCs tested by verificarepcs before a read is decoded; cleared after each send.
     */
    private List<String> epcs;

    /**
     * Refilled every time the power dialog opens, so it never accumulates entries.
     */
    private List<String> valuesPotencia = new ArrayList<>();
    int digitos, divisor;

    /**
     * paquete counts the movement records queued by the last send, and its value when an answer
     * arrives goes into the success message; j is the batch loop counter.
     */
    int paquete,j;

    int i;

    /**
     * Created on the main thread as an activity field, so its messages are handled on the UI
     * thread and escaneados can update views directly.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // TagThread puts a UHFTAGInfo into obj before sending each message.
            UHFTAGInfo uhftagInfo = (UHFTAGInfo) msg.obj;
            String epc = uhftagInfo.getEPC();
            escaneados(epc);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estacion_movil_lector_grupo);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The Estacion screen is where back navigation returns; the menu is opened once every
        // group has been sent.
        activityIntentMenu = new Intent(this, MenuActivity.class);
        activityIntentRegresar = new Intent(this, EstacionMovilActivity.class);

        txt_comisionado = findViewById(R.id.txt_comisionado);
        txt_estacion = findViewById(R.id.txt_estacion);
        txt_marca = findViewById(R.id.txt_marca);
        lb_marca = findViewById(R.id.lb_marca);
        txt_inicie_escaneo = findViewById(R.id.lb_inicie_escaneo);
        txt_leyenda_inicie_escaneo = findViewById(R.id.lb_inicie_escaneo_leyenda);
        imageView_lector = findViewById(R.id.imageView_lector);

        layout_leyenda_inicio = findViewById(R.id.layout_leyenda_inicio);

        button_detalle = findViewById(R.id.button_detalle);

        button_leerTag = findViewById(R.id.button_leerTag);

        txtTotal=findViewById(R.id.txtTotal);
        lb_item =findViewById(R.id.lb_item);

        txtTotal.setText("0");

        imageview_potencia = findViewById(R.id.imageview_potencia);
        imageview_potencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                potencia();
            }
        });

        button_enviar = findViewById(R.id.button_enviar);

        db = DatabaseAccess.getInstance(this);

        // UsuarioDto, Cliente, Comisionado and Estacion come from the launching screen; Mask and
        // Marca are optional and may be null.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        comisionado = (Comisionado) getIntent().getSerializableExtra("Comisionado");
        estacion = (Estacion) getIntent().getSerializableExtra("Estacion");
        mask = (String) getIntent().getSerializableExtra("Mask");
        marca = (String) getIntent().getSerializableExtra("Marca");
        epcs = new ArrayList<>();

        // Comisionado and Estacion must be present in the intent, otherwise these calls throw a
        // NullPointerException.
        txt_comisionado.setText(comisionado.getNombre());
        txt_estacion.setText(estacion.getNombre());

        productoModels = new ArrayList<>();

        // On a freshly created activity both fields are still null here, so the collections are
        // always created.
        if (tagList == null) {
            tagList = new HashMap<>();
        }

        if (epcList == null) {
            epcList = new ArrayList<>();
        }

        listProdData = new ArrayList<>();

        adapterListEstacion = new adapterListEstacion(productoModels, EstacionMovilLectorGrupoActivity.this);

        // productoModels was just created empty, so creation always shows the start legend;
        // escaneados switches to the table view when the first product is added.
        if (productoModels.isEmpty()) {

            mostarLeyenda();
            ocultarTabla();

        } else {

            mostarTabla();
            ocultarLeyenda();

        }

        // Prepared here so it can be dismissed when a send fails.
        progressDialog = new ProgressDialog(EstacionMovilLectorGrupoActivity.this);
        progressDialog.setMessage(getString(R.string.enviando_información));
        progressDialog.setCanceledOnTouchOutside(false);

        // The brand row is hidden in the layout unless a brand was passed in.
        if (marca!=null){

            txt_marca.setVisibility(View.VISIBLE);
            lb_marca.setVisibility(View.VISIBLE);
            txt_marca.setText(marca);

        }

        // Any reader error is caught below, so the screen still opens without a working reader.
        try {

            mReader =  RFIDWithUHFUART.getInstance();

            // init runs only when the module is powered off, so reopening the screen reuses an
            // already powered reader.
            if (!mReader.isPowerOn()) {

                mReader.init();

            }

            // 30 is the same value potenciaLector uses for its high level.
            mReader.setPower(30);
            mReader.setRFLink(1);
            System.out.println("power:" + mReader.getPower());

            if (mask != null) {

                ponerMask(mask);

            } else {
                // Without a mask, the filter covers 8 bits of bank 1 from bit 32 with the byte 35,
                // which is the GID header 00110101 checked in headerDecision, so only tags
                // starting with that header are inventoried.
                mReader.setFilter(1, 32, 8, "35");

            }

        } catch (Exception e) {
            // A reader failure is only logged and announced; later scan actions still depend on
            // mReader.
            System.out.println("error:" + e);
            Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
        }

        // One stream is enough, since only the detection beep is played.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        flujodemusica = sp.load(EstacionMovilLectorGrupoActivity.this, R.raw.detect_snd, 0);

    }

    /**
     * Shows a dialog with a placeholder entry followed by five power levels; saving applies the
     * chosen level through potenciaLector.
     */
    private void potencia(){

        final Dialog dialog = new Dialog(EstacionMovilLectorGrupoActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_potencia_lector);
        dialog.show();

        Button button = dialog.findViewById(R.id.button_guardar);
        Button buttonCancelar = dialog.findViewById(R.id.button_cancelar);
        final Spinner spinner_potencia = dialog.findViewById(R.id.spinner_potencia);

        // Cleared first because the list is a field shared across every opening of the dialog.
        valuesPotencia.clear();

        valuesPotencia.add(getString(R.string.potencia));
        valuesPotencia.add(getString(R.string.alta));
        valuesPotencia.add(getString(R.string.medio_alta));
        valuesPotencia.add(getString(R.string.medio));
        valuesPotencia.add(getString(R.string.medio_bajo));
        valuesPotencia.add(getString(R.string.bajo));

        ArrayAdapter<String> unidadMedidaAdapter = new ArrayAdapter<String>(EstacionMovilLectorGrupoActivity.this,android.R.layout.simple_spinner_item,valuesPotencia);
        unidadMedidaAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_potencia.setAdapter(unidadMedidaAdapter);

        buttonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                // The placeholder is detected by the literal "Potencia:"; if the potencia string
                // resource differs, the placeholder reaches potenciaLector, which matches no level
                // and leaves the power as it was.
                if (!spinner_potencia.getSelectedItem().toString().equals("Potencia:")) {

                    potenciaLector(spinner_potencia.getSelectedItem().toString());

                }

            }
        });


    }

    /**
     * Maps each level label to a reader power in steps of 6, from 30 for high down to 6 for low; a
     * label that matches none of them changes nothing.
     */
    private void potenciaLector(String nivel) {

        if (mReader != null) {

            try {

                if (nivel.equals(getString(R.string.alta))){

                    mReader.setPower(30);

                }

                if (nivel.equals(getString(R.string.medio_alta))){

                    mReader.setPower(24);

                }

                if (nivel.equals(getString(R.string.medio))){

                    mReader.setPower(18);

                }

                if (nivel.equals(getString(R.string.medio_bajo))){

                    mReader.setPower(12);

                }

                if (nivel.equals(getString(R.string.bajo))){

                    mReader.setPower(6);

                }

            } catch (Exception e) {

                // A reader error here only shows the reader-state message.
                Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();

            }

        }

    }

    /**
     * Returns to the menu with the user and client, and finishes so this screen is not left on the
     * back stack.
     */
    public void menuDos(){

        activityIntentMenu.putExtra("UsuarioDto", usuarioDto);
        activityIntentMenu.putExtra("Cliente",cliente);
        startActivity(activityIntentMenu);
        finish();

    }

    /**
     * Empties the two helper collections only; scanned products and groups are left untouched.
     */
    public void onClear() {
        tagList.clear();
        epcList.clear();
    }

    /**
     * Sets a filter on bank 1 from bit 32, with a width of four bits per mask digit. Only lengths
     * 0, 4, 9, 13 and 18 set a filter; any other length leaves the reader's filter unchanged.
     */
    public void ponerMask(String mask) {

        // An empty mask sets a zero-length filter.
        if (mask.length() == 0) {

            mReader.setFilter(1, 32, 0, mask);

        }

        // Four hex digits cover 16 bits; this branch does not check that the digits are hex.
        if (mask.length() == 4) {

            mReader.setFilter(1, 32, 16, mask);

        }

        // Nine digits cover 36 bits. For example, "123456789" passes the hex check and has odd
        // length 9 with 9*4 = 36, so a "0" is appended to make whole bytes and the filter spans 36
        // bits.
        if (mask.length() == 9) {

            String epcMask = mask;
            if ((epcMask == null) || epcMask.isEmpty() || !epcMask.matches("[\\da-fA-F]*")) {

            } else {
                int len = epcMask.replace(" ", "").length();//计算16进制数据长度
                // An even length or fewer than 36 bits skips the filter entirely, and a mask with
                // non-hex characters is skipped by the check above.
                if (36 > len * 4 || len % 2 == 0) {

                } else {

                    epcMask += "0";

                    mReader.setFilter(1, 32, 36, epcMask);
                }
            }

        }

        // Thirteen digits cover 52 bits; 13 is odd, so a "0" is appended before the filter is set,
        // just as in the nine-digit case.
        if (mask.length() == 13) {

            String epcMask = mask;
            if ((epcMask == null) || epcMask.isEmpty() || !epcMask.matches("[\\da-fA-F]*")) {

            } else {
                int len = epcMask.replace(" ", "").length();//计算16进制数据长度
                if (52 > len * 4 || len % 2 == 0) {

                } else {

                    epcMask += "0";

                    mReader.setFilter(1, 32, 52, epcMask);
                }
            }


        }

        // Eighteen digits cover 72 bits. Because 18 is even, nothing is appended, and unlike the
        // shorter cases the filter is set whenever the hex check passes.
        if (mask.length() == 18) {

            String epcMask = mask;
            if ((epcMask == null) || epcMask.isEmpty() || !epcMask.matches("[\\da-fA-F]*")) {

            } else {
                int len = epcMask.replace(" ", "").length();//计算16进制数据长度
                if (72 <= len * 4 && len % 2 != 0) {

                    epcMask += "0";

                }

                mReader.setFilter(1, 32, 72, epcMask);
            }

        }

    }

    /**
     * The button label is the scan state: the read label means idle. Any change to those labels
     * must keep this comparison working. Without a reader the button does nothing.
     */
    public void play(View view) {

        if (button_leerTag.getText().equals(getString(R.string.leerTag))) {
            if (mReader != null) {
                startScan();
            }

        } else {
            stopScan();
        }

    }

    /**
     * Starts a continuous inventory and turns the button into a red stop button while TagThread
     * polls for tags.
     */
    private void startScan() {

        // If the reader refuses to start, stopInventory resets it and the button keeps its read
        // label, so pressing it again retries.
        if (mReader.startInventoryTag()) {

            button_leerTag.setText(getString(R.string.detener));
            button_leerTag.setBackground(getDrawable(R.color.rojo));

            // Set before the thread starts so the thread's first loop check sees true.
            loopFlag = true;
            new TagThread().start();

        } else {

            mReader.stopInventory();
        }

    }

    /**
     * Ends the scan started by startScan.
     */
    private void stopInventory() {

        if (loopFlag) {

            // Cleared before the reader is stopped so TagThread leaves its loop even if the stop
            // fails; the button returns to its read label only when the reader confirms the stop.
            loopFlag = false;
            if (mReader.stopInventory()) {

                button_leerTag.setText(getString(R.string.leerTag));
                button_leerTag.setBackground(getDrawable(R.color.colorPrimary));
            }

        }

    }

    private void stopScan() {

        stopInventory();
    }

    /**
     * Runs only while loopFlag is true and never touches views itself; every tag goes to the UI
     * thread through handler.
     */
    class TagThread extends Thread {

        public void run() {

            // Polls continuously without sleeping; a null result just means the buffer is empty
            // for now.
            while (loopFlag) {

                UHFTAGInfo res = mReader.readTagFromBuffer();

                if (res != null) {

                    // obtainMessage takes a message from the Handler's pool, and each tag gets its
                    // own message.
                    Message msg = handler.obtainMessage();
                    msg.obj = res;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A running scan's TagThread is ended and the reader freed before the activity is torn
        // down, and the beep's sound pool is released.
        if (mReader != null) {
            loopFlag = false;
            mReader.free();
        }
        sp.release();
        super.onDestroy();
    }

    /**
     * Opens the group list with a select-all box and a send button; listProdData is created in
     * onCreate, so the dialog opens even when nothing has been scanned.
     */
    public void detalle(View view){

        if(listProdData != null){

            final Dialog dialog = new Dialog(EstacionMovilLectorGrupoActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_detalle_estacion_movil);

            dialog.show();

            final ImageView imageViewCerrar = dialog.findViewById(R.id.imageView_cerrar);
            final ListView listEstacion = dialog.findViewById(R.id.list_estacion);
            final CheckBox selecCheckB = dialog.findViewById(R.id.selecCheckB);

            imageViewCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

            Button button_enviar = dialog.findViewById(R.id.button_enviar);

            Button button_cancelar = dialog.findViewById(R.id.button_cancelar);

            button_cancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                }
            });

                button_enviar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Sends the checked groups while the dialog stays open; a later successful
                        // answer refreshes the list through the adapter field.
                        movimentos(v);

                    }
                });

                // Stored in the field so that notifyDataSetChanged in the send callback refreshes
                // the list inside this dialog.
                adapterListEstacion = new adapterListEstacion(productoModels, this);

                listEstacion.setAdapter(adapterListEstacion);

                selecCheckB.setVisibility(View.VISIBLE);

                // Sets or clears the check flag on every group, and the list redraws to match;
                // movimentos then sends the groups that are checked at that moment.
                selecCheckB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        List<ProductoData> productoDataSele = new ArrayList<>();

                        if(isChecked){
                            if(productoModels != null){

                                for(int pos=0;pos<productoModels.size();pos++){

                                   productoModels.get(pos).setCheck(true);

                                }

                        adapterListEstacion.notifyDataSetChanged();

                            }

                        } else{
                    if(productoModels != null) {
                        for (int pos = 0; pos < productoModels.size(); pos++) {

                            productoModels.get(pos).setCheck(false);

                        }

                        adapterListEstacion.notifyDataSetChanged();

                    }
                }
            }
        });

        } else{

            Toast.makeText(this, R.string.msg_tid, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Used by the back key. If any tag has been scanned, the user must confirm before going back
     * to the station screen, because the unsent scan is discarded.
     */
    public void confirmar(){

        if(listProdData != null && listProdData.size()>0){

            final Dialog dialog = new Dialog(EstacionMovilLectorGrupoActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_confirmacion_regreso);
            dialog.show();

            Button button_confirmar = dialog.findViewById(R.id.button_confirmar);

            Button button_cancelar = dialog.findViewById(R.id.button_cancelar);

            button_cancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

            button_confirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    activityIntentRegresar.putExtra("Cliente", cliente);
                    activityIntentRegresar.putExtra("UsuarioDto", usuarioDto);
                    startActivity(activityIntentRegresar);
                    finish();
                }
            });

        }else {
            // With nothing scanned, it goes back at once without asking.
            activityIntentRegresar.putExtra("Cliente", cliente);
            activityIntentRegresar.putExtra("UsuarioDto", usuarioDto);
            startActivity(activityIntentRegresar);
            finish();
        }

    }

    /**
     * Builds groups from listProdData by name and brand, adding to an existing group only while
     * the group total is below the distinct-EPC count.
     */
    private void agrupar() {

        Boolean existe;

        for(int i=0;i<listProdData.size();i++) {

            existe = false;

            for (int e = 0; e < productoModels.size(); e++) {

                if (listProdData.get(i).getNombre().equals(productoModels.get(e).getNombre())
                        && listProdData.get(i).getMarca().equals(productoModels.get(e).getMarca())) {

                    System.err.println("Epcs agregados:" + productoModels.get(e).getEpc() );

                    if (verificartatales() < listProdData.size()) {

                        productoModels.get(e).setCantidad(productoModels.get(e).getCantidad() + 1);

                        List<String> epcs = productoModels.get(e).getEpcs();

                        epcs.add(listProdData.get(i).getEpc());

                        productoModels.get(e).setEpcs(epcs);

                    }

                    // This return ends the whole method at the first item that matches an existing
                    // group, so the items after it are not grouped.
                    return;

                }

            }

            // existe is never set to true, so every item that gets here without a matching group
            // starts a new group of one.
            if (!existe) {

                List<String> epcs = new ArrayList<>();

                ProductoData productoModel = new ProductoData();
                productoModel.setNombre(listProdData.get(i).getNombre());
                productoModel.setMarca(listProdData.get(i).getMarca());
                productoModel.setIdProducto(listProdData.get(i).getIdProducto());
                productoModel.setCantidad(1);

                epcs.add(listProdData.get(i).getEpc());

                productoModel.setEpcs(epcs);

                productoModels.add(productoModel);

            }

        }

    }

    /**
     * Paired with mostarLeyenda: the legend is shown while nothing has been read, and the table
     * with its total replaces it once listProdData has items.
     */
    private void ocultarLeyenda(){

        layout_leyenda_inicio.setVisibility(View.GONE);
        txt_inicie_escaneo.setVisibility(View.GONE);
        txt_leyenda_inicie_escaneo.setVisibility(View.GONE);
        imageView_lector.setVisibility(View.GONE);

    }

    private void mostarLeyenda(){

        layout_leyenda_inicio.setVisibility(View.VISIBLE);
        txt_inicie_escaneo.setVisibility(View.VISIBLE);
        txt_leyenda_inicie_escaneo.setVisibility(View.VISIBLE);
        imageView_lector.setVisibility(View.VISIBLE);

    }

    private void ocultarTabla(){

        txtTotal.setVisibility(View.GONE);
        lb_item.setVisibility(View.GONE);
    }

    private void mostarTabla(){

        txtTotal.setVisibility(View.VISIBLE);
        lb_item.setVisibility(View.VISIBLE);

    }

    /**
     * Handles one EPC read. A tag is ignored if it is listed in epcs, cannot be decoded, or has no
     * product with a brand in the database. Otherwise its EPC is added to listProdData, the list
     * is deduplicated, a beep plays if the count grew, and the EPC is added to its product group.
     */
    public void escaneados(String simbolo) {

        if (simbolo != null) {

            Boolean existe = false;

            existe = verificarepcs(simbolo);

            if (!existe) {

                // Decoding uses the upper-case form, while the stored EPC below keeps the case the
                // reader returned.
                ProductoModel productoModel = DecodificarEPC(simbolo.toUpperCase());

                // A null id means the header was neither SGTIN-96 nor GID-96, so the read is
                // dropped.
                if (productoModel.getId() != null) {

                    db.open();
                    ProductoModel productoModelbd = db.getProductosEscaneo(productoModel.getId().toString(), productoModel.getidmarca().toString());
                    db.close();

                    // The size before adding; it is compared with the deduplicated size below to
                    // decide whether this read was new.
                    int valtemporal = listProdData.size();

                    if (productoModelbd != null && productoModelbd.getMarca() != null) {

                        System.err.println("productoModelbd:" + productoModelbd.getNombre());

                        final ProductoData productoData = new ProductoData();

                        productoData.setMarca(productoModelbd.getMarca());
                        productoData.setNombre(productoModelbd.getNombre());
                        productoData.setEpc(simbolo);

                        listProdData.add(productoData);

                        if (listProdData.size() > 0) {

                            mostarTabla();
                            ocultarLeyenda();

                            // Duplicates are removed by keying on the EPC, and the later entry
                            // wins. For example, reading A, B, A gives three entries and then a
                            // map of two, so the size stays 2 and no beep plays. The rebuilt list
                            // follows the map's order, not the reading order.
                            Map<String, ProductoData> map = new HashMap<>(listProdData.size());

                            for (ProductoData product : listProdData) {
                                map.put(product.getEpc(), product);
                            }

                            listProdData.clear();

                            for (Map.Entry<String, ProductoData> entry : map.entrySet()) {
                                listProdData.add(entry.getValue());
                            }

                        }

                        // Only a new distinct EPC beeps, so the reader can keep sweeping already
                        // counted tags in silence.
                        if (valtemporal < listProdData.size()) {
                            sp.play(flujodemusica, 1, 1, 0, 0, 1);
                        }

                        txtTotal.setText("" + listProdData.size());

                        Map<String, List<String>> mapgroup = new HashMap<>(listProdData.size());

                        // Al encontrar el grupo del EPC leído se termina todo el recorrido.
                        recorrido:
                        for (int i = 0; i < listProdData.size(); i++) {

                            // Never set to true, so the branch below is reached for every item
                            // that has no matching group.
                            Boolean verificador = false;

                            for (int e = 0; e < productoModels.size(); e++) {

                                // Only the entry for the EPC just read is grouped; entries for
                                // other EPCs are skipped by the third condition.
                                if (listProdData.get(i).getNombre().equals(productoModels.get(e).getNombre())
                                        && listProdData.get(i).getMarca().equals(productoModels.get(e).getMarca())
                                        && listProdData.get(i).getEpc().equals(simbolo)) {

                                    System.err.println("Epcs agregados:" + simbolo);

                                    // The group total equals the distinct count when the EPC is
                                    // already counted. For example, with 3 EPCs grouped and a
                                    // total of 3, re-reading one of them leaves the size at 3, so
                                    // nothing is added; a new EPC of the same product makes the
                                    // size 4 and adds it to its group.
                                    if (verificartatales() < listProdData.size()) {

                                        productoModels.get(e).setCantidad(productoModels.get(e).getCantidad() + 1);

                                        List<String> epcs = productoModels.get(e).getEpcs();

                                        epcs.add(simbolo);

                                        productoModels.get(e).setEpcs(epcs);

                                    }

                                    // The whole outer loop ends once the read EPC's group is
                                    // found.
                                    break recorrido;

                                }

                            }

                            if (!verificador) {

                                // Only a first read of a product with no group yet creates a new
                                // group, starting with a count of 1 and holding this EPC.
                                if (listProdData.get(i).getEpc().equals(simbolo)){

                                    List<String> epcs = new ArrayList<>();

                                    ProductoData productoModelNuevo = new ProductoData();
                                    productoModelNuevo.setNombre(listProdData.get(i).getNombre());
                                    productoModelNuevo.setMarca(listProdData.get(i).getMarca());
                                    productoModelNuevo.setIdProducto(listProdData.get(i).getIdProducto());
                                    productoModelNuevo.setCantidad(1);

                                    epcs.add(simbolo);
                                    productoModelNuevo.setEpcs(epcs);

                                    productoModels.add(productoModelNuevo);

                                }

                            }

                        }

                        // Rebuilds the adapter over the same groups list.
                        adapterListEstacion = new adapterListEstacion(productoModels, this);

                        adapterListEstacion.notifyDataSetChanged();

                    }

                }

            }

        }

    }

    /**
     * Compares with ==, so only the very same String object counts as a match; an equal EPC read
     * anew is caught later by the EPC-keyed map in escaneados.
     */
    public boolean verificarepcs(String epc) {

        boolean verificar = false;

        for (String dt : epcs) {
            if (dt == epc) {
                verificar = true;
            }

        }
        return verificar;
    }

    /**
     * Sums cantidad over every group; escaneados compares it with the distinct-EPC count so that
     * group totals never exceed it.
     */
    public int verificartatales() {

        int conttotal = 0;

        for (ProductoData dt : productoModels) {

            conttotal = conttotal + dt.getCantidad();
        }

        return conttotal;
    }

    /**
     * Converts the EPC to a bit string and, depending on the header, stores the company or manager
     * number as the brand id and the item or object class number as the product id. The serial is
     * only logged. Any other header returns a model with only the EPC set.
     */
    public ProductoModel DecodificarEPC(String EPC) {
        int headerDecision;
        long serialNumber[] = new long[3];
        int offset[] = new int[4];
        String binaryData;

        // A recognized header needs at least 24 hex digits (96 bits), because the fields below are
        // read up to bit 96; a shorter EPC makes substring throw.
        binaryData = hex_to_binary(EPC);
        headerDecision = headerDecision(binaryData);
        Integer partitionValue;

        //Contenedor de datos.
        ProductoModel productoModel = new ProductoModel();

        //Agregando el EPC al contenedor de datos.
        productoModel.setEpc(EPC.toUpperCase());

        if (headerDecision == 1) {
            //SGTIN Tag

            partitionValue = Integer.parseInt((binaryData.substring(8, 11)), 2);

            // The partition value selects where the company field ends. For example, a partition
            // of 5 gives offsets 14, 38, 38, 58, so the company is bits 14 to 38 (24 bits) and the
            // item is bits 38 to 58 (20 bits).
            offset = lenghtCalculate(binaryData);

            serialNumber[0] = integerfrmbinary(binaryData.substring(offset[0], offset[1]));

            String id = String.valueOf(serialNumber[0]);

            //Agregando el id compañia al contenedor de datos.
            productoModel.setidMarca(id);

            System.out.println("Company: " + id);

            // The item field has at most 24 bits, for partitions 6 and 7, so its value always fits
            // the int produced by parseInt.
            serialNumber[1] = integerfrmbinary(binaryData.substring(offset[2], offset[3]));

            String idproducto = String.valueOf(serialNumber[1]);

            //Agregando el id producto al contenedor de datos.
            productoModel.setId(Integer.parseInt(idproducto));


            System.out.println("Producto: " + idproducto);

            // The serial spans bits 58 to 96 (38 bits) and is only printed.
            serialNumber[2] = integerfrmbinary(binaryData.substring(58, 96));

            String serial = String.valueOf(serialNumber[2]);

            System.out.println("Serial: " + serial);


        } else if (headerDecision == 2) {

            //GID-96 Tag
            serialNumber[0] = integerfrmbinary(binaryData.substring(8, 36));

            // The manager number spans bits 8 to 36 (28 bits) and is stored as the brand id.
            String id = String.valueOf(serialNumber[0]);

            //Agregando el id compañia al contenedor de datos.
            productoModel.setidMarca(id);

            System.out.println("Company: " + id);

            // The object class spans bits 36 to 60 (24 bits), so it fits in an int; the serial
            // after it spans bits 60 to 96 and is only printed.
            serialNumber[1] = integerfrmbinary(binaryData.substring(36, 60));

            String idproducto = String.valueOf(serialNumber[1]);

            //Agregando el id producto al contenedor de datos.
            productoModel.setId(Integer.parseInt(idproducto));

            System.out.println("Producto: " + idproducto);

            serialNumber[2] = integerfrmbinary(binaryData.substring(60, 96));

            String serial = String.valueOf(serialNumber[2]);

            System.out.println("Serial: " + serial);


        }


        // For an unrecognized header, id stays null, which is the value escaneados checks for.
        return productoModel;
    }

    /**
     * Reads a string of '0' and '1' as an unsigned binary number, with the most significant bit
     * first. For example, "101" gives 4 + 1 = 5. Any character other than '1' counts as 0, and an
     * empty string gives 0.
     */
    public long integerfrmbinary(String integerstring) {
        int i, k;
        long number = 0;
        char digit;
        for (i = 0; i < integerstring.length(); i++) {
            digit = integerstring.charAt(i);
            if (digit == '1') {
                k = integerstring.length() - 1 - i;
                // The power is computed as a double and added to the long. That is exact up to 53
                // bits, and the widest field here is the 40-bit company.
                number += Math.pow(2.0, k);
            }
        }
        return number;
    }

    /**
     * Returns the company start, the company end, the item start and the item end for an SGTIN-96
     * bit string; the item always ends at bit 58.
     */
    public int[] lenghtCalculate(String binaryDate) {
        int companyBits, companyEnd;
        int value;

        int offset[] = new int[4];

        // The 3-bit partition is taken from bits 11 to 14.
        value = Integer.parseInt((binaryDate.substring(11, 14)), 2);

        offset[0] = 14;
        offset[3] = 58;

        //calculamos los valores de offset dependiendo del partition value.
        switch (value) {

            case 0: {
                companyBits = 40;
                companyEnd = companyBits + 14;
                offset[1] = companyEnd;
                offset[2] = companyEnd;
                break;
            }

            case 1: {
                companyBits = 37;
                companyEnd = companyBits + 14;
                offset[1] = companyEnd;
                offset[2] = companyEnd;
                break;
            }

            case 2: {
                companyBits = 34;
                companyEnd = companyBits + 14;
                offset[1] = companyEnd;
                offset[2] = companyEnd;
                break;
            }

            case 3: {
                companyBits = 30;
                companyEnd = companyBits + 14;
                offset[1] = companyEnd;
                offset[2] = companyEnd;
                break;
            }

            case 4: {
                companyBits = 27;
                companyEnd = companyBits + 14;
                offset[1] = companyEnd;
                offset[2] = companyEnd;
                break;
            }

            case 5: {
                companyBits = 24;
                companyEnd = companyBits + 14;
                offset[1] = companyEnd;
                offset[2] = companyEnd;
                break;
            }

            case 6: {
                companyBits = 20;
                companyEnd = companyBits + 14;
                offset[1] = companyEnd;
                offset[2] = companyEnd;
                break;
            }

            // The only value left is 7, which is treated the same way as 6.
            default: {
                companyBits = 20;
                companyEnd = companyBits + 14;
                offset[1] = companyEnd;
                offset[2] = companyEnd;
                break;

            }
        }

        return offset;
    }

    /**
     * Returns 1 when the first byte is 00110000, 2 when it is 00110101, and 0 for any other byte.
     * The input needs at least 8 bits, or substring throws.
     */
    public int headerDecision(String binaryString) {

        int headerDecision = 0;
        String header;

        header = binaryString.substring(0, 8);

        if (header.equals("00110000")) // evaluando si es un SGTIN
        {
            headerDecision = 1;
            System.out.println("SGTIN-96");

        } else if (header.equals("00110101")) //evaluando si es un GID
        {
            headerDecision = 2;
            System.out.println("GID");
        }

        return headerDecision;
    }

    /**
     * Turns each pair of hex digits into 8 bits. For example, "3A" is 58, which is "111010",
     * padded to "00111010". An odd trailing digit is dropped, an empty string gives an empty
     * result, and a non-hex pair throws NumberFormatException.
     */
    public String hex_to_binary(String epc) {
        int hex, i;

        String binaryString = "", temp;

        int length = epc.length() / 2; //each character in hex is a 2 digit number in decimal (0-255)

        for (int counter = 0; counter < length; counter++) {
            i = counter * 2; //gets the index of the epc;

            //finds the integer value of each character
            hex = Integer.parseInt(epc.substring(i, i + 2), 16);
            temp = Integer.toBinaryString(hex);
            temp = zero_pad_bin_char(temp);

            if (counter == 0) {
                binaryString = temp;
            } else {
                binaryString += temp;
            }

        }

        return binaryString;
    }

    /**
     * Left-pads to 8 digits. For example, "111010" has length 6, so the loop runs once for i = 1,
     * and "00" plus the input gives "00111010". Inputs here are at most 8 digits long, because
     * each value comes from a single byte.
     */
    public String zero_pad_bin_char(String bin_char) {

        String zero = "0";

        //always has to be 8 digit binary string
        int length = bin_char.length();

        if (length != 8) {
            for (int i = 1; i < (8 - length); i++) {
                zero = zero + "0";
            }
        } else {
            //returns the original binary character
            return bin_char;
        }

        return zero + bin_char;
    }


    @Override
    public void onBackPressed() {

        confirmar();

    }

    public Boolean isOnlineNet() {

        try {
            // Sends one packet with a 2-second deadline; waitFor blocks the calling thread until
            // ping exits, and only exit status 0 counts as reachable.
            Process p = Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));

            int val = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure to run or wait for ping is reported as offline.
        return false;
    }

    /**
     * Posts one batch of movements and handles the answer. On success, only that batch's EPCs are
     * taken out of the groups; on any error, the groups stay so they can be sent again.
     */
    private void loadJSONSetMovimiento(final List<MovimientosTag> arraylistMovimientoTag) {

        // Field names are converted to lower case with underscores for the request body.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        Retrofit adapter = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ConsumoWSMovil consumoWSMovil = adapter.create(ConsumoWSMovil.class);

        for (MovimientosTag movimientosTag : arraylistMovimientoTag) {

            System.out.println("el envio estacion:"+movimientosTag.getId());

        }

        // The user's token is sent with every batch. enqueue runs the request in the background
        // and delivers both callbacks on the main thread, so each can update views.
        Call<Boolean> guardar = consumoWSMovil.setMovientos(usuarioDto.getToken(), arraylistMovimientoTag);

        guardar.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {

                try {

                    // An error body is parsed as ErrorResponse, and every status shows the same
                    // maintenance message. An empty body counts as an unknown status; a body that
                    // is not JSON is caught below.
                    if (response.errorBody() != null) {

                        JsonParser parser = new JsonParser();

                        JsonElement mJson = parser.parse(response.errorBody().string());

                        Gson gson = new Gson();

                        ErrorResponse errorResponse = gson.fromJson(mJson, ErrorResponse.class);

                        switch (errorResponse != null ? errorResponse.getStatus() : 0) {

                            case 401:

                                Toast.makeText(EstacionMovilLectorGrupoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();


                                break;

                            case 500:

                                Toast.makeText(EstacionMovilLectorGrupoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();

                                break;

                            default:

                                Toast.makeText(EstacionMovilLectorGrupoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();

                                break;

                        }
                    } else {

                       // The body is a Boolean unboxed in the check below, so the service is
                       // expected to send a non-null true or false.
                       bandera = response.body();

                        if (bandera) {

                            // paquete is read when the answer arrives, after movimentos has
                            // finished queuing, so with split sends every batch reports the full
                            // total, for example 250 for each batch of a 250-tag send.
                            String mensaje = getString(R.string.se_enviaron_con_exito) + paquete;

                            Toast.makeText(EstacionMovilLectorGrupoActivity.this, mensaje, Toast.LENGTH_SHORT).show();

                            // Only the EPCs the server confirmed leave the groups; unchecked
                            // groups were not sent and stay. Once every group is gone, the menu
                            // opens, once (a last, empty batch may answer after).
                            List<String> enviados = new ArrayList<>();
                            for (MovimientosTag movimientosTag : arraylistMovimientoTag) {
                                enviados.add(movimientosTag.getEpc());
                            }
                            ProductoData.quitarEpcs(enviados, listProdData, productoModels);
                            txtTotal.setText("" + listProdData.size());
                            adapterListEstacion.notifyDataSetChanged();
                            if (productoModels.isEmpty() && !isFinishing()) {
                                menuDos();
                            }

                        }else{

                            Toast.makeText(EstacionMovilLectorGrupoActivity.this, R.string.intenta_de_nuevo_tag , Toast.LENGTH_SHORT).show();

                        }

                    }

                } catch (IOException | JsonParseException e) {

                    Toast.makeText(EstacionMovilLectorGrupoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {

                // The groups stay to be sent again.
                Toast.makeText(EstacionMovilLectorGrupoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                // Dismisses the sending dialog after a failure.
                progressDialog.dismiss();

            }
        });

    }

    /**
     * Turns each EPC of every checked group into one movement carrying the station id, and sends
     * them in batches. The groups are removed only when the server confirms them.
     */
    public void movimentos(View view){

        // This ping runs on the UI thread, so the screen waits up to about two seconds before
        // anything is sent.
        if(isOnlineNet()){

            // A station without an id cannot receive movements, so it gets the same message as an
            // empty selection.
            if (listProdData != null && estacion.getId() != null) {

                List<ProductoData> valtemporal = new ArrayList<>();

                for (ProductoData producto : productoModels) {

                    if(producto.isCheck()) {

                        for (String epc : producto.getEpcs()) {

                            ProductoData productoData = new ProductoData();

                            productoData.setMarca(producto.getMarca());
                            productoData.setNombre(producto.getNombre());
                            productoData.setEpc(epc);

                            valtemporal.add(productoData);

                        }

                    }

                }

                if(!valtemporal.isEmpty()) {


                    List<MovimientosTag> movimientosTagList = new ArrayList<>();

                    for (ProductoData producto : valtemporal) {

                        MovimientosTag movimientosTag = new MovimientosTag();

                        movimientosTag.setEpc(producto.getEpc());
                        // The station id must be numeric; otherwise parseLong throws
                        // NumberFormatException.
                        movimientosTag.setId(Long.parseLong(estacion.getId()));

                        System.out.println("Valor estacion id movimiento:"+movimientosTag.getId());

                        movimientosTagList.add(movimientosTag);
                    }


                    // Up to 100 movements go in a single call.
                    if (movimientosTagList.size() < 101) {

                        paquete = movimientosTagList.size();
                        loadJSONSetMovimiento(movimientosTagList);

                    } else {

                        divisor = 100;
                        paquete = 0;

                        // One batch is added beyond the whole hundreds. For example, 250 movements
                        // give 3 batches of 100, 100 and 50, while 200 movements also give 3
                        // batches, the last one empty.
                        int intervalos = (movimientosTagList.size() / divisor) + 1;

                        System.out.println("intervalos aqui:"+intervalos);

                        for (j = 1; j <= intervalos; j++) {

                            List<MovimientosTag> movimientosTags = new ArrayList<>();

                            movimientosTags.clear();

                            for (int b = 0; b < divisor; b++) {

                                // The guard stops at the end of the list, which leaves the final
                                // batch partial or empty.
                                if (paquete < movimientosTagList.size()) {

                                    movimientosTags.add(movimientosTagList.get(paquete));

                                    System.out.println("paquete aqui:"+movimientosTagList.get(paquete).getEpc());

                                    paquete++;

                                }

                            }

                            System.out.println("paquete numero:" + intervalos+"lista con"+movimientosTags.size());

                            // Each batch is its own asynchronous call, so the answers can arrive
                            // in any order.
                            loadJSONSetMovimiento(movimientosTags);
                        }

                    }

                    // Only the pre-check list is cleared here; the groups stay until the server
                    // confirms each batch.
                    epcs.clear();
                    valtemporal.clear();


                }else{

                    Toast.makeText(this, R.string.producto_seleccion, Toast.LENGTH_SHORT).show();
                }


            } else {

                Toast.makeText(this, R.string.producto_seleccion, Toast.LENGTH_SHORT).show();
            }

        }else{

            Toast.makeText(this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
        }

    }

}
