/*
 * Runs an RFID scanning screen that reads UHF tags, decodes each EPC into brand and product ids,
 * matches them against the local database and groups the hits into per-product rows that can be
 * sent to a web service as an adjustment. onCreate reads the context objects from the intent and
 * sets the reader's power and filter. While a scan runs, TagThread polls the reader and a
 * main-thread handler feeds each tag to escaneados, which updates listProdData and productoModels.
 * movimentos sends the checked rows through loadJSONSetSjustes, which drops sent tags on success;
 * onDestroy stops polling and frees the reader.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.ajustes;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AltaAjusteDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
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

public class AjustesEscaneoActivity  extends AppCompatActivity {
    private Button button_enviar, button_leerTag;
    private DatabaseAccess db;
    private UsuarioDto usuarioDto;
    /**
     * Holds one entry per distinct scanned EPC with its product name and brand; escaneados
     * deduplicates it by EPC after every add, and its size is the total shown in txtTotal.
     */
    private List<ProductoData> listProdData;
    /**
     * One row per product (same name and brand) with a count and the EPCs behind it; detalle lists
     * these rows, and movimentos sends only the ones whose check flag is set.
     */
    private List<ProductoData> productoModels;
    private ProgressDialog progressDialog = null, progressDialoglector = null;
    private TextView txt_comisionado, txt_estacion, txt_marca, lb_marca, txt_inicie_escaneo, txt_leyenda_inicie_escaneo, txtTotal,lb_item;
    private adapterListEstacion adapterListEstacion;
    private Intent activityIntentMenu, activityIntentRegresar;
    private Cliente cliente;
    private ImageView imageView_lector, imageview_potencia;
    private Comisionado comisionado;
    private Estacion estacion;
    private String marca,mask;
    /**
     * EPCs consulted by verificarepcs before a tag is decoded; movimentos clears it right after
     * queuing a request.
     */
    private List<String> epcs;
    private Button button_detalle;
    private LinearLayout layout_leyenda_inicio;
    public SoundPool sp;
    public int flujodemusica;
    private Boolean play = false;
    private Map<String, String> tagList;
    private ArrayList<String> epcList;
    public RFIDWithUHFUART mReader;
    /**
     * Written on the UI thread and read in TagThread's loop; setting it to false ends the loop
     * once the current readTagFromBuffer call returns.
     */
    Boolean loopFlag;
    /**
     * Labels for the power spinner, cleared and refilled each time potencia opens, so the list
     * does not grow across openings.
     */
    private List<String> valuesPotencia = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes_escaneo);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        button_leerTag = findViewById(R.id.button_leerTag);
        activityIntentMenu = new Intent(AjustesEscaneoActivity.this, MenuActivity.class);
        txt_comisionado = findViewById(R.id.txt_comisionado);
        txt_estacion = findViewById(R.id.txt_estacion);
        txt_marca = findViewById(R.id.txt_marca);
        lb_marca = findViewById(R.id.lb_marca);
        txt_inicie_escaneo = findViewById(R.id.lb_inicie_escaneo);
        txt_leyenda_inicie_escaneo = findViewById(R.id.lb_inicie_escaneo_leyenda);
        imageView_lector = findViewById(R.id.imageView_lector);
        layout_leyenda_inicio = findViewById(R.id.layout_leyenda_inicio);
        button_detalle = findViewById(R.id.button_detalle);
        txtTotal = findViewById(R.id.txtTotal);
        lb_item = findViewById(R.id.lb_item);

        txtTotal.setText("0");

        button_enviar = findViewById(R.id.button_enviar);

        //Inicializamos la BD
        db = DatabaseAccess.getInstance(this);

        // Comisionado and Estacion are dereferenced a few lines below, so the caller must pass
        // both; Marca may be absent, which keeps the brand labels hidden, and Mask may be absent,
        // which selects the default tag filter.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        comisionado = (Comisionado) getIntent().getSerializableExtra("Comisionado");
        estacion = (Estacion) getIntent().getSerializableExtra("Estacion");
        mask= (String)getIntent().getSerializableExtra("Mask");
        marca = (String) getIntent().getSerializableExtra("Marca");
        epcs = new ArrayList<>();
        txt_comisionado.setText(comisionado.getNombre());
        txt_estacion.setText(estacion.getNombre());
        if(marca!= null) {
            txt_marca.setVisibility(View.VISIBLE);
            lb_marca.setVisibility(View.VISIBLE);
            txt_marca.setText(marca);
        }

        // productoModels is created empty just here, so on a fresh create the branch below shows
        // the start legend and hides the total.
        productoModels = new ArrayList<>();

        // The null checks keep any existing collections; on a fresh instance both fields are null
        // and get created.
        if (tagList == null) {
            tagList = new HashMap<String, String>();
        }
        if (epcList == null) {
            epcList = new ArrayList<String>();
        }
        listProdData = new ArrayList<ProductoData>();
        adapterListEstacion = new adapterListEstacion(productoModels, this);

        activityIntentRegresar = new Intent(AjustesEscaneoActivity.this, AjusteInfoActivity.class);
        if (productoModels.isEmpty()) {
            mostarLeyenda();
            ocultarTabla();
        } else {
            mostarTabla();
            ocultarLeyenda();
        }
        // Reused by loadJSONSetSjustes for every send; touching outside does not dismiss it, so
        // only the network callbacks close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.enviando_información));
        progressDialog.setCanceledOnTouchOutside(false);

        button_detalle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detalle(v);
            }
        });

        // Reader setup runs initUHF, sets power 30 (the same value potenciaLector uses for the
        // alta level) and then a filter; any exception here, including a null mReader after
        // getInstance failed, only shows a toast and leaves the screen open.
        try{
            initUHF();
            mReader.setPower(30);
            if (mask!= null) {
                ponerMask(mask);
            }
            else
            {
                // Without a mask the filter gets 8 as its third argument with the two hex digits
                // "35"; in ponerMask that argument is four times the mask's digit count, and 8
                // matches these two digits.
                mReader.setFilter(1, 32, 8, "35");
            }
        }catch (Exception ex){
            Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
        }

        // A pool with a single stream, so a new detection sound stops one still playing;
        // escaneados plays the loaded sample by the id kept in flujodemusica.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        flujodemusica = sp.load(this, R.raw.detect_snd, 0);

        imageview_potencia = findViewById(R.id.imageview_potencia);
        imageview_potencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                potencia();
            }
        });
    }
    /**
     * Gets the reader singleton and, when one is returned, initializes it and switches it to EPC
     * mode. If getInstance throws, the message is toasted and mReader keeps its previous value,
     * which play checks for null before starting a scan. The boolean from init is not checked
     * here; InitTask is the variant that reports a failed init.
     */
    public void initUHF(){
        try{
            mReader = RFIDWithUHFUART.getInstance();
        }catch (Exception ex){
            Toast.makeText(AjustesEscaneoActivity.this,ex.getMessage(),Toast.LENGTH_SHORT).show();
            return;
        }
        if (mReader!=null){
            mReader.init();
            mReader.setEPCMode();}

    }

    /**
     * Chooses the filter by mask length: 0 and 4 digits pass straight through with third arguments
     * 0 and 16, while 9, 13 and 18 digits must be hex and get 36, 52 and 72, four bits per digit.
     * Any other length sets no filter at all.
     */
    public void ponerMask(String mask) {

        if (mask.length() == 0) {
            mReader.setFilter(1, 32, 0, mask);
        }

        if (mask.length() == 4) {
            mReader.setFilter(1, 32, 16, mask);
        }

        // For 9 digits: 9 × 4 = 36 passes the size check, and 9 is odd, so one '0' is appended and
        // ten digits reach the reader with 36 as the third argument.
        if (mask.length() == 9) {


            // The regex accepts only hex digits, so a mask with any other character returns here
            // and no filter is set.
            if (mask == null || mask.isEmpty() || !mask.matches("[\\da-fA-F]*")) {
                return; // Cadena vacía o nula no válida
            }
            int hexDigits = mask.replace(" ", "").length(); // Cantidad de dígitos hexadecimales
            if (36 > hexDigits * 4) {
                return; // El valor de sizebit es inválido
            }
            if (hexDigits % 2 == 0) {
                return;
            }
            // Se completa a un número par de dígitos
            mask = mask + "0";
            // The padded mask is now ten digits long, so the checks for 13 and 18 digits below do
            // not match it again.
            mReader.setFilter(1, 32, 36, mask);
        }

        // For 13 digits: 13 × 4 = 52 passes the size check, and the odd count adds a trailing '0',
        // giving 14 digits with 52 as the third argument.
        if (mask.length() == 13) {

            if (mask == null || mask.isEmpty() || !mask.matches("[\\da-fA-F]*")) {
                return; // Cadena vacía o nula no válida
            }
            int hexDigits = mask.replace(" ", "").length(); // Cantidad de dígitos hexadecimales
            if (52 > hexDigits * 4) {
                return; // El valor de sizebit es inválido
            }
            if (hexDigits % 2 == 0) {
                return;
            }
            mask = mask + "0";
            mReader.setFilter(1, 32, 52, mask);
        }

        // For 18 digits: 18 × 4 = 72 passes the check, and 18 is even, so no padding is added and
        // the mask goes unchanged with 72 as the third argument.
        if (mask.length() == 18) {

            if (mask == null || mask.isEmpty() || !mask.matches("[\\da-fA-F]*")) {
                return; // Cadena vacía o nula no válida
            }
            int hexDigits = mask.replace(" ", "").length(); // Cantidad de dígitos hexadecimales
            if (72 <= hexDigits * 4) {

                if (hexDigits % 2 != 0) {
                    mask=mask+"0";
                }
            }

            mReader.setFilter(1, 32, 72, mask);
        }
    }

    /**
     * Opens a dialog with a power spinner whose first entry is a prompt label; saving with the
     * prompt still selected only closes the dialog, and any other choice is passed to
     * potenciaLector.
     */
    private void potencia() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_potencia_lector);
        dialog.show();
        Button button_guardar = (Button) dialog.findViewById(R.id.button_guardar);
        Button button_cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        final Spinner spinner_potencia = dialog.findViewById(R.id.spinner_potencia);
        valuesPotencia.clear();
        valuesPotencia.add(getString(R.string.potencia));
        valuesPotencia.add(getString(R.string.alta));
        valuesPotencia.add(getString(R.string.medio_alta));
        valuesPotencia.add(getString(R.string.medio));
        valuesPotencia.add(getString(R.string.medio_bajo));
        valuesPotencia.add(getString(R.string.bajo));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valuesPotencia);
        adapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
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
                dialog.dismiss();
                if (!spinner_potencia.getSelectedItem().toString().equals(getString(R.string.potencia)))
                {
                    potenciaLector(spinner_potencia.getSelectedItem().toString());
                }
            }
        });
    }

    /**
     * Maps each level label to a power value in steps of 6, from 30 for alta down to 6 for bajo; a
     * label that matches none leaves the power unchanged, and a reader exception only shows a
     * toast.
     */
    private void potenciaLector(String nivel)
    {
       if (mReader!= null) {
            try {
                if (nivel.equals(getString(R.string.alta))) {
                    mReader.setPower(30);
                }
                if (nivel.equals(getString(R.string.medio_alta))) {
                    mReader.setPower(24);
                }
                if (nivel.equals(getString(R.string.medio))) {
                    mReader.setPower(18);
                }
                if (nivel.equals(getString(R.string.medio_bajo))) {
                    mReader.setPower(12);
                }
                if (nivel.equals(getString(R.string.bajo))) {
                    mReader.setPower(6);
                }
            } catch (Exception ex) {
                Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Opens the menu with the user and client and finishes this screen, dropping its scan state;
     * loadJSONSetSjustes calls it once every row has been sent.
     */
    public void menuDos() {
        activityIntentMenu.putExtra("UsuarioDto", usuarioDto);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        finish();
    }

    /**
     * Empties tagList and epcList, the two collections set up in onCreate; listProdData and
     * productoModels are left as they are.
     */
    public void onClear() {
        tagList.clear();
        epcList.clear();
    }

    public void play(View v) {

        // The button label is the scanning state: the "leerTag" text means idle, anything else
        // means a scan is running. Without a reader the button does nothing.
        if (button_leerTag.getText().equals(getString(R.string.leerTag))) {

            if (mReader != null) {
                startScan();
            }
        } else {

            stopScan();
        }
    }

    /**
     * Starts continuous inventory. On success the button turns into a red stop button and a new
     * TagThread starts polling. If the reader refuses, stopInventory is sent to it and the button
     * keeps its idle label.
     */
    private void startScan() {
        if (mReader.startInventoryTag()) {
            button_leerTag.setText(getString(R.string.detener));
            button_leerTag.setBackground(getDrawable(R.color.rojo));
            loopFlag = true;
            new TagThread().start();
        } else {
            mReader.stopInventory();
        }
    }

    /**
     * Clears loopFlag first so TagThread leaves its loop, then stops the reader; the button
     * returns to its idle label and color only when the reader reports the stop succeeded,
     * otherwise it keeps the stop label.
     */
    private void stopInventory() {
        if (loopFlag) {
            loopFlag = false;
            if (mReader.stopInventory()) {
                button_leerTag.setText(getString(R.string.leerTag));
                button_leerTag.setBackground(getDrawable(R.color.colorPrimary));
            }
        }
    }

    /**
     * Created as a field on the main thread, so handleMessage runs there: each tag from TagThread
     * reaches escaneados on the UI thread, one at a time, which lets escaneados change views and
     * the lists.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            UHFTAGInfo uhfTagInfo = (UHFTAGInfo) msg.obj;
            Log.i("data", "EPC:" + uhfTagInfo.getEPC());
            escaneados(uhfTagInfo.getEPC());
        }
    };

    /**
     * Polls the reader buffer in a tight loop while loopFlag is set and posts each non-null tag to
     * handler; this thread never touches the lists or views itself.
     */
    class TagThread extends Thread {
        public void run() {
            while (loopFlag) {
                UHFTAGInfo uhfTagInfo = mReader.readTagFromBuffer();
                if (uhfTagInfo != null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = uhfTagInfo;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    private void stopScan() {
        stopInventory();
    }

    /**
     * End a running scan's TagThread and release the reader before the activity is torn down.
     */
    protected void onDestroy() {
        loopFlag = false;
        if (mReader != null)
            mReader.free();
        super.onDestroy();
    }

    /**
     * Runs the reader's init off the main thread behind a spinner that touches outside do not
     * dismiss, closes it when done and toasts when init returns false; mReader must already be
     * assigned before it executes.
     */
    public class InitTask extends AsyncTask<String, Integer, Boolean> {
        ProgressDialog mypDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            return mReader.init();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mypDialog.cancel();

            if (!result) {
                Toast.makeText(AjustesEscaneoActivity.this, "init fail",
                        Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mypDialog = new ProgressDialog(AjustesEscaneoActivity.this);

            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage("init...");
            mypDialog.setCanceledOnTouchOutside(false);
            mypDialog.show();
        }

    }
    /**
     * Shows productoModels in a dialog with a select-all checkbox and a send button wired to
     * movimentos; closing or cancelling only dismisses the dialog, so check flags set here persist
     * into the next opening.
     */
    public void detalle(View v) {
        if (listProdData != null) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_detalle_estacion_movil);
            dialog.show();
            ImageView imageView_cerrar = (ImageView) dialog.findViewById(R.id.imageView_cerrar);
            ListView list_estacion = dialog.findViewById(R.id.list_estacion);
            final CheckBox selecH = dialog.findViewById(R.id.selecCheckB);
            imageView_cerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            Button button_enviar = (Button) dialog.findViewById(R.id.button_enviar);
            Button button_cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
            button_cancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            button_enviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    movimentos(v);
                }
            });

            // A fresh adapter is attached on every opening and stored in the field, so the
            // select-all listener and the success path in loadJSONSetSjustes refresh this dialog's
            // list.
            adapterListEstacion = new adapterListEstacion(this.productoModels, AjustesEscaneoActivity.this);
            list_estacion.setAdapter(adapterListEstacion);
            selecH.setVisibility(View.VISIBLE);
            // Select-all sets or clears the check flag of every row and refreshes the list;
            // movimentos sends only rows whose flag is set.
            selecH.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    List rowItems = new ArrayList();
                    if (isChecked) {
                        if (productoModels != null) {
                            for (int i = 0; i < productoModels.size(); i++) {
                                productoModels.get(i).setCheck(true);
                            }
                            adapterListEstacion.notifyDataSetChanged();
                        }
                    } else {
                        if (productoModels != null) {
                            for (int i = 0; i < productoModels.size(); i++) {
                                productoModels.get(i).setCheck(false);
                            }
                            adapterListEstacion.notifyDataSetChanged();
                        }
                    }
                }
            });
        } else {
            Toast.makeText(this, R.string.msg_tid, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles leaving the screen: with scanned items pending, a dialog asks first; with none it
     * leaves at once. Both ways open AjusteInfoActivity with the client, the user and a Conteo
     * extra and finish this screen, dropping any unsent scans.
     */
    public void confirmar() {
        if (listProdData != null && listProdData.size() > 0) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_confirmacion_regreso);
            dialog.show();
            Button button_confirmar = (Button) dialog.findViewById(R.id.button_confirmar);
            Button button_cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
            button_cancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            button_confirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activityIntentRegresar.putExtra("Cliente", cliente);
                    activityIntentRegresar.putExtra("UsuarioDto", usuarioDto);
                    activityIntentRegresar.putExtra("Conteo", "Conteo");
                    startActivity(activityIntentRegresar);
                    finish();
                }
            });
        } else {
            activityIntentRegresar.putExtra("Cliente", cliente);
            activityIntentRegresar.putExtra("UsuarioDto", usuarioDto);
            activityIntentRegresar.putExtra("Conteo", "Conteo");
            startActivity(activityIntentRegresar);
            finish();
        }

    }

    /**
     * The start legend and the total are shown as opposites: onCreate shows the legend while
     * nothing is scanned, and escaneados swaps to the total after the first matched tag.
     */
    private void ocultarLeyenda() {
        layout_leyenda_inicio.setVisibility(View.GONE);
        txt_inicie_escaneo.setVisibility(View.GONE);
        txt_leyenda_inicie_escaneo.setVisibility(View.GONE);
        imageView_lector.setVisibility(View.GONE);
    }

    private void mostarLeyenda() {
        layout_leyenda_inicio.setVisibility(View.VISIBLE);
        txt_inicie_escaneo.setVisibility(View.VISIBLE);
        txt_leyenda_inicie_escaneo.setVisibility(View.VISIBLE);
        imageView_lector.setVisibility(View.VISIBLE);
    }

    private void ocultarTabla() {
        txtTotal.setVisibility(View.GONE);
        lb_item.setVisibility(View.GONE);
    }

    private void mostarTabla() {
        txtTotal.setVisibility(View.VISIBLE);
        lb_item.setVisibility(View.VISIBLE);
    }


    /**
     * Turns one EPC into list updates. It skips EPCs that verificarepcs reports, decodes the rest,
     * and drops tags whose header yields no product id or whose product and brand ids are not in
     * the database. A match is added to listProdData, which is then deduplicated by EPC, and its
     * product row in productoModels counts the EPC once.
     */
    public void escaneados(String epc) {
        if (epc != null) {
            if ( ! verificarepcs(epc)){
                ProductoModel productoDecodificado = DecodificarEPC(epc.toUpperCase()) ;
                if( productoDecodificado.getId() != null) {
                    db.open();
                    // The database is opened and closed around each lookup, keyed by product id
                    // and brand id as strings; DecodificarEPC sets the brand id in every branch
                    // that sets a product id, so getidmarca is set here.
                    ProductoModel productoModelbd = db.getProductosEscaneo(productoDecodificado.getId().toString() , productoDecodificado.getidmarca().toString());
                    db.close();
                    // The size before adding, used below to tell a new EPC from a repeat read of
                    // one already listed.
                    int tamanoListAnterior = listProdData.size();
                if (productoModelbd != null && productoModelbd.getMarca() != null) {
                    System.err.println("productoModelbd:" + productoModelbd.getNombre());
                    ProductoData productoData = new ProductoData();
                    productoData.setMarca(productoModelbd.getMarca());
                    productoData.setNombre(productoModelbd.getNombre());
                    productoData.setEpc(epc);
                    listProdData.add(productoData);
                    if (listProdData.size() > 0) {
                        mostarTabla();
                        ocultarLeyenda();
                        // Rebuilds listProdData from a map keyed by EPC, so a repeat read
                        // collapses into one entry with the newest object kept; HashMap iteration
                        // order means the list no longer follows scan order.
                        HashMap<String, ProductoData> has = new HashMap<>(listProdData.size());
                        for (final ProductoData item : listProdData) {
                            has.put(item.getEpc(), item);
                        }
                        listProdData.clear();
                        for (final Map.Entry<String, ProductoData> item : has.entrySet()) {
                            listProdData.add(item.getValue());
                        }
                    }
                    txtTotal.setText(""+listProdData.size());
                    // The sound plays only for a new EPC: after deduplication a repeat read leaves
                    // the size equal to tamanoListAnterior.
                    if(tamanoListAnterior < listProdData.size())
                    {
                        sp.play(flujodemusica, 1, 1, 0, 0, 1);
                    }
                    HashMap<String, ProductoModel> map = new HashMap<>(listProdData.size());
                    // Matches the scanned EPC to its product row. Example: EPC A of product P
                    // gives listProdData [A] and no rows, so a row P with count 1 and EPCs [A] is
                    // added. Reading A again finds row P, but the total 1 is not below size 1, so
                    // nothing changes. EPC B of P gives size 2 against total 1, so P becomes count
                    // 2 with [A, B].
                    recorrido:
                    for (int i = 0; i < listProdData.size(); i++) {
                        boolean existe = false;
                        for (int j = 0; j < productoModels.size(); j++) {
                            if (listProdData.get(i).getNombre().equals(productoModels.get(j).getNombre()) && listProdData.get(i).getMarca().equals(productoModels.get(j).getMarca()) && listProdData.get(i).getEpc().equals(epc)) {
                                System.err.println("Epcs agregados:" + epc);
                                // The total equals the list size when every listed EPC is already
                                // counted, so this guard counts only a newly added EPC.
                                if(verificartatales()< listProdData.size()) {
                                    productoModels.get(j).setCantidad(productoModels.get(j).getCantidad() + 1);
                                    List<String> epcs = productoModels.get(j).getEpcs();
                                    epcs.add(epc);
                                    productoModels.get(j).setEpcs(epcs);
                                    existe = true;
                                }
                                // El producto ya existe en la lista: termina el recorrido
                                break recorrido;
                            }
                        }

                        // Reached for the listProdData entry that holds the scanned EPC when no
                        // row with its name and brand exists yet; it starts a new row with count 1
                        // and that EPC.
                        if (!existe && listProdData.get(i).getEpc().equals(epc)) {
                            List<String> epcs = new ArrayList<>();
                            productoData = new ProductoData();
                            productoData.setNombre(listProdData.get(i).getNombre());
                            productoData.setMarca(listProdData.get(i).getMarca());
                            productoData.setIdProducto(listProdData.get(i).getIdProducto());
                            productoData.setCantidad(1);
                            epcs.add(epc);
                            productoData.setEpcs(epcs);
                            productoModels.add(productoData);
                        }
                    }
                    adapterListEstacion = new adapterListEstacion(productoModels, this);
                    adapterListEstacion.notifyDataSetChanged();
                }
            }
            }
        }
    }

    /**
     * Walks the epcs field and reports whether it holds the given EPC; an empty list gives false,
     * so the tag goes on to be decoded.
     */
    public boolean verificarepcs(String epc) {
        boolean booleanValue = false;
        for (String epcs : epcs) {
           if(epcs == epc) {
               booleanValue = true;
            }

        }
        return booleanValue;
    }

    /**
     * Sums cantidad over all rows; while every counted EPC is also in listProdData this equals
     * listProdData.size(), which escaneados relies on to spot a new EPC.
     */
    public int verificartatales() {
        int totalProductos = 0;
        for (ProductoData producto : productoModels) {
            totalProductos += producto.getCantidad();
        }
        return totalProductos;
    }

    /**
     * Converts the hex EPC to a bit string, picks the layout from the 8-bit header and cuts the
     * company and item fields out of it: SGTIN-96 (code 1) through the partition table in
     * lenghtCalculate, GID (code 2) at fixed positions. The serial is only printed. For any other
     * header no ids are set, which escaneados detects through getId().
     */
    public ProductoModel DecodificarEPC(String epc)
    {
        int tipodestructura;
        // Both layouts read up to bit 96, so the EPC needs at least 24 hex digits or substring
        // throws.
        String binaryEpc = hex_to_binary(epc);
        tipodestructura = headerDecision(binaryEpc);
        ProductoModel productoModel = new ProductoModel();
        productoModel.setEpc(epc.toUpperCase());
        if (tipodestructura == 1) { //SGTIN-96
            int filter =Integer.parseInt(binaryEpc.substring(8, 11), 2);
            // Example with partition 5: company is bits 14-38 (24 bits) and item is bits 38-58 (20
            // bits); the split point is shared by both fields, so together they always fill the 44
            // bits from 14 to 58.
            int[] lenghts = lenghtCalculate(binaryEpc);
            String company = String.valueOf(integerfrmbinary(binaryEpc.substring(lenghts[0], lenghts[1])));
            productoModel.setidMarca(company);
            System.out.println("Company: " + company);
            String item = String.valueOf(integerfrmbinary(binaryEpc.substring(lenghts[2], lenghts[3])));
            // The item is at most 24 bits wide (partition 6, bits 34-58), so Integer.parseInt
            // stays within int range.
            productoModel.setId(Integer.parseInt(item));
            System.out.println("Producto: " + item);
            String serial = String.valueOf(integerfrmbinary(binaryEpc.substring(58, 96)));
            System.out.println("Serial: " + serial);
        }

        else if (tipodestructura == 2) { //GID
            // GID: a 28-bit company at bits 8-36, a 24-bit item at 36-60 and a 36-bit serial at
            // 60-96.
            String company = String.valueOf(integerfrmbinary(binaryEpc.substring(8, 36)));
            productoModel.setidMarca(company);
            System.out.println("Company: " + company);
            String item = String.valueOf(integerfrmbinary(binaryEpc.substring(36, 60)));
            productoModel.setId(Integer.parseInt(item));
            System.out.println("Producto: " + item);
            String serial = String.valueOf(integerfrmbinary(binaryEpc.substring(60, 96)));
            System.out.println("Serial: " + serial);
        }
        return productoModel;
    }

    /**
     * Adds 2^(n-1-i) for each '1' at index i; for example "1011" gives 8 + 2 + 1 = 11. Any other
     * character counts as zero and an empty string gives 0. Fields passed here are at most 38 bits
     * wide, well within long, and powers of two are exact as doubles.
     */
    public long integerfrmbinary(String number) {
        long integervalue = 0;
        long calculRepres;
        for (int i = 0; i < number.length(); i++) {
            if (number.charAt(i) == '1') {
                calculRepres = (long) Math.pow(2, number.length() - 1 - i);
                integervalue += calculRepres;

            }
        }
        return integervalue;
    }
    /**
     * Returns the start and end of company and item for SGTIN-96 from the 3-bit partition at bits
     * 11-14: company starts at 14, item ends at 58, and the shared split point moves from 34 for
     * partition 6 to 54 for partition 0. Partition 7, the only 3-bit value outside 0-6, falls to
     * default and is cut like 6.
     */
    public int[] lenghtCalculate(String full) {
        int[] valores = new int[4];
        int partition = Integer.parseInt(full.substring(11, 14), 2);
        valores[0] = 14;
        valores[3] = 58;
        switch (partition) {

            case 6:
                valores[1] = 34;
                valores[2] = 34;
                break;

            case 5:
                valores[1] = 38;
                valores[2] = 38;
                break;

            case 4:
                valores[1] = 41;
                valores[2] = 41;
                break;

            case 3:
                valores[1] = 44;
                valores[2] = 44;
                break;

            case 2:
                valores[1] = 48;
                valores[2] = 48;
                break;

            case 1:
                valores[1] = 51;
                valores[2] = 51;
                break;
            case 0:
                valores[1] = 54;
                valores[2] = 54;
                break;

            default:
                valores[1] = 34;
                valores[2] = 34;

        }


        return valores;
    }

    /**
     * Maps the first 8 bits to a layout code: 00110000 gives 1, 00110101 gives 2 and any other
     * header gives 0, which DecodificarEPC treats as undecodable; the input must be at least 8
     * characters long.
     */
    public int headerDecision(String headerEPC)
    {
        String header = headerEPC.substring(0, 8);
        int header_int = 0;
        if (header.equals("00110000")) {
            header_int = 1;
            System.out.println("SGTIN-96");
        } else if (header.equals("00110101")) {
            header_int = 2;
            System.out.println("GID");
        }
        return header_int;

    }
    /**
     * Converts each pair of hex digits into 8 bits, so 24 digits give 96 bits. A trailing odd
     * digit is ignored because ciclos rounds down, and a non-hex pair makes parseInt throw.
     * Example: "3A" gives 58, then "111010", padded to "00111010".
     */
    public String hex_to_binary(String tag)
    {
        String binary;
        int length = tag.length();
        int ciclos = length / 2;
        int x = 0;

        binary = "";
        while (x < ciclos) {
            int num = Integer.parseInt(tag.substring(x * 2, (x * 2) + 2), 16); // Convertir cada par de dígitos hexadecimales
            String insertar = Integer.toBinaryString(num);
            insertar = zero_pad_bin_char(insertar);
            if(x==0)
            {binary = insertar;

            }
            else {binary = binary+insertar;}

            x++;

        }
        return binary;
    }

    /**
     * Left-pads with zeros to 8 characters: the starting "0" plus the loop's 7 - size more makes 8
     * - size zeros, so "101" becomes "00000101"; an input already 8 long is returned unchanged.
     */
    public String zero_pad_bin_char(String binchar) {
        int size;
        if (binchar.length() == 8) {
            return binchar;
        }
        size = binchar.length();
        String zero = "0";
        for (int x = 1; x < (8 - size); x++) {
            zero = zero + "0";
        }

        return zero + binchar;
    }


    /**
     * Back goes through confirmar rather than the default finish, so pending scans are confirmed
     * before leaving.
     */
    @Override
    public void onBackPressed() {
        confirmar();
    }

    /**
     * Pings the configured host once with a 2-second deadline and treats exit status 0 as online;
     * it blocks the calling thread until ping exits, and any failure to run or wait counts as
     * offline.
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

    /**
     * Posts the adjustment with the user's token through a Retrofit client built for this call;
     * the Gson naming policy writes field names in lower case with underscores. The progress
     * dialog shown here is dismissed on every outcome: error body, true or false body, parse
     * failure or transport failure.
     */
    private void loadJSONSetSjustes(AltaAjusteDto altaAjusteDto) {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(getResources().getString(R.string.URL_BASE)).addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil service = retrofit.create(ConsumoWSMovil.class);
        Call<Boolean> responseCall = service.setAjuste(usuarioDto.getToken(), altaAjusteDto);
        responseCall.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                try {
                    if (response.errorBody() != null) {
                        JsonElement jsonElement = new JsonParser().parse(response.errorBody().string());
                        ErrorResponse errorResponse = new Gson().fromJson(jsonElement, ErrorResponse.class);
                        // Every error status shows the same maintenance message. An empty body
                        // counts as an unknown status; a body that is not JSON is caught below.
                        switch (errorResponse != null ? errorResponse.getStatus() : 0) {
                            case 401:
                                Toast.makeText(AjustesEscaneoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:
                                Toast.makeText(AjustesEscaneoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                Toast.makeText(AjustesEscaneoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                        }
                    } else {
                        // A true body means the server accepted the adjustment. The message
                        // appends the number of tags sent. Only the sent tags leave the rows;
                        // unchecked rows were not sent and stay, and the menu opens once none is
                        // left.
                        if (response.body()) {
                            // getTags() is the list built in movimentos, separate from the local
                            // list cleared there, so this count is the number of tags sent even
                            // though that clearing ran before this callback.
                            String mensajeExito = getString(R.string.se_enviaron_con_exito) + altaAjusteDto.getTags().size()  ;
                            Toast.makeText(AjustesEscaneoActivity.this, mensajeExito, Toast.LENGTH_SHORT).show();
                            ProductoData.quitarEpcs(altaAjusteDto.getTags(), listProdData, productoModels);
                            txtTotal.setText(""+listProdData.size());
                            adapterListEstacion.notifyDataSetChanged();
                            if (productoModels.isEmpty()) {
                                menuDos();
                            }
                            progressDialog.dismiss();
                        } else {
                            Toast.makeText(AjustesEscaneoActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    }
                } catch (IOException | JsonParseException e) {
                    Toast.makeText(AjustesEscaneoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // The rows stay to be sent again.
                Toast.makeText(AjustesEscaneoActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Builds and sends the adjustment. It needs a successful ping and a station id, expands each
     * checked row into one entry per EPC, and sends those EPCs as the tags of a "detalle"
     * adjustment with the client, commissioner, station and brand. The commissioner and station
     * ids go through Long.parseLong, so a non-numeric id throws. With nothing checked it only
     * shows a toast.
     */
    public void movimentos(View v) {
        if (isOnlineNet()) {
        if (listProdData != null && estacion.getId() != null) {

                // This local list shadows the listProdData field.
                List<ProductoData> listProdData = new ArrayList<>();
                for (ProductoData productoData : productoModels) {
                    if (productoData.isCheck()) {
                        List<String>epcs = productoData.getEpcs();
                        for(String epc : epcs) {
                            ProductoData productoData1 = new ProductoData();
                            productoData1.setMarca(productoData.getMarca());
                            productoData1.setNombre(productoData.getNombre());
                            productoData1.setEpc(epc);
                            listProdData.add(productoData1);
                        }
                    }
                }
                if (!listProdData.isEmpty()) {
                    List<String> epcs = new ArrayList<>();
                    AltaAjusteDto altaAjusteDto = new AltaAjusteDto();
                    altaAjusteDto.setIdcliente(cliente.getId());
                    altaAjusteDto.setIdcomisionado(Long.parseLong(comisionado.getId()));
                    altaAjusteDto.setIdestacion(Long.parseLong(estacion.getId()));
                    altaAjusteDto.setMarca(marca);
                    altaAjusteDto.setTipoAjuste("detalle");
                    for (ProductoData productoData : listProdData) {
                        epcs.add(productoData.getEpc());
                    }
                    altaAjusteDto.setTags(epcs);
                    loadJSONSetSjustes(altaAjusteDto);
                    // These clears run right after the request is queued, before any response;
                    // they empty the epcs field and the local expansion list, not productoModels,
                    // which onResponse trims only after a true result.
                    this.epcs.clear();
                    listProdData.clear();
                } else {
                    Toast.makeText(this, R.string.producto_seleccion, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.producto_seleccion, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
        }
    }
}
