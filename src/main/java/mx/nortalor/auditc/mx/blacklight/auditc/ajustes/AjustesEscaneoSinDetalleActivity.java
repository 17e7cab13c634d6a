/*
 * Runs one no-detail adjustment: it takes the user, client, commissioner, station and an optional
 * mask and brand from the intent extras, sets up a UHF RFID reader, gathers the distinct EPCs seen
 * while scanning, and posts them to a web service. While scanning, TagThread polls the reader
 * buffer and passes each tag through handler to the UI thread, where escaneados deduplicates it
 * into listProdData, updates the count and plays a sound. loopFlag is shared between the UI thread
 * and TagThread, and listProdData feeds both the on-screen count and the request. The send button
 * goes through movimentos, which checks reachability, builds an AltaAjusteDto and hands it to
 * loadJSONSetSjustes; on success the scan is cleared and the menu opens. Back goes through
 * confirmar to AjusteInfoActivity, asking first when tags were read. The reader is configured in
 * onCreate before any scan and freed in onDestroy.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.ajustes;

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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AltaAjusteDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AjustesEscaneoSinDetalleActivity extends AppCompatActivity {
    private DatabaseAccess db;
    private UsuarioDto usuarioDto;
    private Cliente cliente;
    private Comisionado comisionado;
    private Estacion estacion;
    private Button button_leerTag;
    private Button button_enviar;
    private Intent activityIntentMenu;
    private Intent activityIntentRegresar;
    private ProgressDialog progressDialog = null;
    private ProgressDialog progressDialoglector = null;
    private TextView txt_comisionado;
    private TextView txt_estacion;
    private TextView txt_marca;
    private TextView lb_marca;
    public SoundPool sp;
    public int flujodemusica;
    private TextView txt_leyenda_inicie_escaneo;
    private ImageView imageView_lector;
    private LinearLayout layout_leyenda_inicio;
    private Button button_detalle;
    private TextView txtTotal;
    private TextView lb_item;
    /**
     * Read only by verificarepcs and emptied after a successful send; no code in this class adds
     * to it.
     */
    private List<String> epcs;
    private Boolean play = false;
    /**
     * Keeps TagThread polling while true; it stays null until the first successful startScan sets
     * it.
     */
    Boolean loopFlag;
    private ArrayList<String>  epcList;
    /**
     * The distinct EPCs of the current scan; its size is the number shown in txtTotal and its
     * contents are the tags sent.
     */
    private List<String> listProdData;
    private Map<String, String> tagList;
    private TextView txt_inicie_escaneo;
    /**
     * Optional hex filter pattern from the "Mask" extra; when null, onCreate applies a fixed
     * default filter instead.
     */
    private String mask;
    private String marca;
    private ImageView imageview_potencia;
    /**
     * Entries of the power spinner; potencia clears and refills it each time the dialog opens, so
     * repeated opens don't stack duplicates.
     */
    private List<String> valuesPotencia = new ArrayList<String>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes_escaneo_sin_detalle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        button_leerTag = (Button) findViewById(R.id.button_leerTag);
        activityIntentMenu = new Intent(AjustesEscaneoSinDetalleActivity.this, MenuActivity.class);
        txt_comisionado =  (TextView) findViewById(R.id.txt_comisionado);
        txt_estacion = (TextView) findViewById(R.id.txt_estacion);
        txt_inicie_escaneo = (TextView) findViewById(R.id.lb_inicie_escaneo);
        txt_marca = (TextView) findViewById(R.id.txt_marca);
        lb_marca = (TextView) findViewById(R.id.lb_marca);
        txt_leyenda_inicie_escaneo = (TextView) findViewById(R.id.lb_inicie_escaneo_leyenda);
        imageView_lector = (ImageView) findViewById(R.id.imageView_lector);
        layout_leyenda_inicio = (LinearLayout) findViewById(R.id.layout_leyenda_inicio);
        button_detalle = (Button) findViewById(R.id.button_detalle);
        txtTotal = (TextView) findViewById(R.id.txtTotal);
        lb_item = (TextView) findViewById(R.id.lb_item);
        txtTotal.setText("0");
        button_enviar = (Button) findViewById(R.id.button_enviar);
        db = DatabaseAccess.getInstance(AjustesEscaneoSinDetalleActivity.this);
        // All extras are read with getSerializableExtra; Mask and Marca are plain strings that may
        // be absent and then stay null.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente =  (Cliente)  getIntent().getSerializableExtra("Cliente");
        comisionado =  (Comisionado)  getIntent().getSerializableExtra("Comisionado");
        estacion =  (Estacion)  getIntent().getSerializableExtra("Estacion");
        mask =  (String)  getIntent().getSerializableExtra("Mask");
        marca = (String) getIntent().getSerializableExtra("Marca");
        epcs = new ArrayList<String>();
        // Comisionado and Estacion must be present in the intent, because getNombre is called on
        // them with no null check.
        txt_comisionado.setText(comisionado.getNombre());
        txt_estacion.setText(estacion.getNombre());

        if(tagList == null){
            tagList =  new HashMap<>();
        }
        if(epcList == null){
            epcList =  new ArrayList<>();
        }
        listProdData = new ArrayList<>();
        activityIntentRegresar = new Intent(AjustesEscaneoSinDetalleActivity.this , AjusteInfoActivity.class);

        if(marca!=null){
            txt_marca.setVisibility(View.VISIBLE);
            lb_marca.setVisibility(View.VISIBLE);
            txt_marca.setText(marca);
        }
        // listProdData was created empty just above, so onCreate always takes the first branch:
        // the start legend shows and the count stays hidden until a tag arrives.
        if(listProdData.isEmpty()){
            mostarLeyenda();
            ocultarTabla();
        }else{
            mostarTabla();
            ocultarLeyenda();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.enviando_información));
        progressDialog.setCanceledOnTouchOutside(false);
        // The reader is powered on only if it isn't already, then set to 30, the same value the
        // "alta" level uses. If getInstance itself throws, mReader stays null and play ignores
        // presses; any failure only shows a toast.
        try{
            mReader = RFIDWithUHFUART.getInstance();
            if(!mReader.isPowerOn()){
                mReader.init();
            }
            mReader.setPower(30);
            if(mask != null){
                ponerMask(mask);
            }else{
                // Without a mask, the EPC bank is filtered with 8 bits starting at bit 32.
                mReader.setFilter(RFIDWithUHFUART.Bank_EPC, 32, 8 , "35");
            }
        }catch (Exception ex){
            Toast.makeText(AjustesEscaneoSinDetalleActivity.this, R.string.estado_lector, Toast.LENGTH_LONG).show();
        }
        // One stream at most, so overlapping detections don't stack sounds; the id returned by
        // load is what escaneados plays.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        flujodemusica = sp.load(this, R.raw.detect_snd, 0);
        imageview_potencia = (ImageView) findViewById(R.id.imageview_potencia);
        imageview_potencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                potencia();
            }
        });

    }

    // Sets the EPC filter from the mask; odd-length hex masks are padded with a trailing "0"
    public void ponerMask(String m){
        // The mask length picks the filter bit length: 0 gives an empty filter and 4 gives 16
        // bits; lengths 9, 13 and 18 also need all-hex input. Any other length, or a non-hex
        // string of those three lengths, sets no filter at all. Callers must pass non-null, and
        // onCreate only calls this when the Mask extra exists.
        if(m.length()== 0){
            mReader.setFilter(RFIDWithUHFUART.Bank_EPC, 32, 0 , m);
        }
        // Four characters give 4*4 = 16 bits; unlike the longer cases, this one is not checked for
        // hex digits.
        if(m.length() == 4){
            mReader.setFilter(RFIDWithUHFUART.Bank_EPC, 32, 16 , m);

        }
        // Example: "ABCDEF012" matches the pattern, mlong is 9, 9*4 = 36 satisfies 36 <= 36, and 9
        // is odd, so it becomes "ABCDEF0120" and a 36-bit filter is set. Its new length of 10
        // matches none of the later checks.
        if(m.length() == 9){
            boolean v  = false;
            if(m!= null && !m.isEmpty()){
                v = m.matches("[\\da-fA-F]*");
                if(v){
                    String aux = m.replace(" ","");
                    // The pattern admits no spaces, so removing them leaves the length unchanged
                    // and mlong equals m.length().
                    int mlong = aux.length();
                    if(36 <= (mlong*4) && mlong%2!=0){
                        m += "0";
                        mReader.setFilter(RFIDWithUHFUART.Bank_EPC, 32, 36 , m);
                    }
                }
            }
        }
        // Thirteen hex characters give 13*4 = 52 bits; 13 is odd, so a "0" is appended (14
        // characters) before the 52-bit filter is set.
        if(m.length() == 13){
            boolean v  = false;
            if(m!= null && !m.isEmpty()){
                v = m.matches("[\\da-fA-F]*");
                if(v){
                    String aux = m.replace(" ","");
                    int mlong = aux.length();
                    if(52 <= (mlong*4) && mlong%2!=0){
                        m += "0";
                        mReader.setFilter(RFIDWithUHFUART.Bank_EPC, 32, 52 , m);
                    }
                }
            }
        }
        // Eighteen is even, so no padding is ever added here, and the 72-bit filter (18*4) is set
        // for any all-hex 18-character mask.
        if(m.length() == 18){
            boolean v  = false;
            if(m!= null && !m.isEmpty()){
                v = m.matches("[\\da-fA-F]*");
                if(v){
                    String aux = m.replace(" ","");
                    int mlong = aux.length();
                    if(72 <= (mlong*4) && mlong%2!=0){
                        m += "0";
                    }
                    mReader.setFilter(RFIDWithUHFUART.Bank_EPC, 32, 72 , m);
                }
            }
        }
    }

    /**
     * Shows a dialog where the user chooses one of five named power levels; the choice is applied
     * through potenciaLector when saved.
     */
    private void potencia(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_potencia_lector);
        dialog.show();
        Button button_guardar = (Button) dialog.findViewById(R.id.button_guardar);
        Button button_cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        final Spinner spinner_potencia = (Spinner) dialog.findViewById(R.id.spinner_potencia);

        valuesPotencia.clear();
        valuesPotencia.add(getString(R.string.potencia));
        valuesPotencia.add(getString(R.string.alta));
        valuesPotencia.add(getString(R.string.medio_alta));
        valuesPotencia.add(getString(R.string.medio));
        valuesPotencia.add(getString(R.string.medio_bajo));
        valuesPotencia.add(getString(R.string.bajo));

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, valuesPotencia);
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
                dialog.dismiss();
                // The first spinner entry is a prompt label and not a level, so saving with it
                // selected changes nothing.
                if(!spinner_potencia.getSelectedItem().toString().equals(getString(R.string.potencia))){
                    potenciaLector(spinner_potencia.getSelectedItem().toString());
                }
            }
        });
    }

    /**
     * Maps the chosen level's display text to a setPower value: alta 30, medio alta 24, medio 18,
     * medio bajo 12, bajo 6. Text that matches none of them leaves the power unchanged, and reader
     * errors only show a toast.
     */
    private void potenciaLector(String nivel){
        if(mReader != null){
            try{
                if(nivel.equals(getString(R.string.alta))){
                    mReader.setPower(30);
                }
                if(nivel.equals(getString(R.string.medio_alta))){
                    mReader.setPower(24);
                }
                if(nivel.equals(getString(R.string.medio))){
                    mReader.setPower(18);
                }
                if(nivel.equals(getString(R.string.medio_bajo))){
                    mReader.setPower(12);
                }
                if(nivel.equals(getString(R.string.bajo))){
                    mReader.setPower(6);
                }
            }catch(Exception ex){
                Toast.makeText(AjustesEscaneoSinDetalleActivity.this, R.string.estado_lector, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns to MenuActivity carrying the user and client, and finishes this screen so it can't
     * be reached with Back.
     */
    public void  menuDos() {
        activityIntentMenu.putExtra("UsuarioDto", usuarioDto);
        activityIntentMenu.putExtra("Cliente",  cliente);
        startActivity(activityIntentMenu);
        finish();
    }

    /**
     * Click handler for the send button; it only delegates to movimentos.
     */
    public void detalle(View v) {
        movimentos();
    }

    public void play(View v) {
        // The button text is the scan state. "leerTag" means idle and "detener" means scanning.
        // Without a reader the button does nothing.
        if (button_leerTag.getText().equals(getString(R.string.leerTag))) {
            if (mReader != null) {
                startScan();
            }
        } else {
            stopScan();
        }
    }


    /**
     * The button switches to the red "detener" state and the thread starts only when the reader
     * accepts the inventory start.
     */
    private void startScan() {
        if (mReader.startInventoryTag()) {
            button_leerTag.setText(getString(R.string.detener));
            button_leerTag.setBackground(getDrawable(R.color.rojo));
            loopFlag = true;
            new TagThread().start();
        } else {
            // A refused start is followed by a stop so the reader isn't left half-started; the
            // button stays in its idle state.
            mReader.stopInventory();
        }
    }

    // Polls the reader buffer while scanning and hands each tag to the UI thread
    class TagThread extends Thread {
        /**
         * Busy-polls without sleeping; empty reads return null and are skipped. The loop ends once
         * stopInventory or onDestroy clears loopFlag.
         */
        public void run() {
            while(loopFlag)  {
                UHFTAGInfo res = mReader.readTagFromBuffer();
                if (res != null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = res;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so messages from TagThread are
     * handled there and escaneados can update views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            UHFTAGInfo info =(UHFTAGInfo) msg.obj;
            Log.i("data", "EPC:" + info.getEPC());
            escaneados(info.getEPC());

        }
    };

    /**
     * Reached only through play once the button shows "detener", which happens only after
     * startScan set loopFlag, so the check never sees null on that path.
     */
    private void stopInventory() {
        if (loopFlag) {
            // The flag is cleared before the reader stops so the polling thread ends; the button
            // goes back to idle only if the reader confirms the stop.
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
     * Set in onCreate and used by the scan, filter and power methods; onDestroy frees it.
     */
    public RFIDWithUHFUART mReader;

    @Override
    protected void onDestroy() {
        if (mReader != null) {
            // Ends a running scan's TagThread before the reader is freed.
            loopFlag = false;
            mReader.free();
        }
        super.onDestroy();
    }

    /**
     * Every path opens AjusteInfoActivity with the client, user and "Conteo" set to "ConteoMayor"
     * and then finishes. Only when tags were read does a dialog ask first, and cancelling it keeps
     * the scan.
     */
    public void confirmar() {
        // listProdData is set in onCreate and only cleared afterwards, so in practice the null
        // branch is not reached.
        if (listProdData != null) {
            if (listProdData.size() > 0) {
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
                        activityIntentRegresar.putExtra("Cliente" , cliente);
                        activityIntentRegresar.putExtra("UsuarioDto" , usuarioDto);
                        activityIntentRegresar.putExtra("Conteo" , "ConteoMayor");
                        startActivity(activityIntentRegresar);
                        finish();
                    }
                });
            } else {
                activityIntentRegresar.putExtra("Cliente" , cliente);
                activityIntentRegresar.putExtra("UsuarioDto" , usuarioDto);
                activityIntentRegresar.putExtra("Conteo" , "ConteoMayor");
                startActivity(activityIntentRegresar);
                finish();
            }
        } else {
            activityIntentRegresar.putExtra("Cliente" , cliente);
            activityIntentRegresar.putExtra("UsuarioDto" , usuarioDto);
            activityIntentRegresar.putExtra("Conteo" , "ConteoMayor");
            startActivity(activityIntentRegresar);
            finish();
        }
    }

    /**
     * The legend views (the prompt and reader image) and the table views (the count and its label)
     * are toggled as two groups; escaneados swaps them once tags arrive.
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
     * Runs on the UI thread for each tag from the handler; a null EPC is ignored.
     */
    public void escaneados(String epc) {
        if (epc != null){
            mostarTabla();
            ocultarLeyenda();
            int tamano = listProdData.size();
            listProdData.add(epc);
            // Duplicates are removed by passing through a HashSet, so list order is not kept.
            // Example: with [A, B], reading B gives [A, B, B], then {A, B}, so the size stays 2.
            Set<String> listaSimple = new HashSet<>();
            listaSimple.addAll(listProdData);
            listProdData.clear();
            listProdData.addAll(listaSimple);
            txtTotal.setText(""+listProdData.size());
            // The sound plays only when the size grew. In the example, B leaves the size at 2 and
            // stays silent, while a new C raises tamano 2 to 3 and plays.
            if(tamano<listProdData.size()) {
                sp.play(flujodemusica, 1, 1, 0, 0, 1);
            }
        }
    }


    /**
     * Returns true when epcs holds the given EPC, either as the same reference or an equal string;
     * null matches a null entry. It scans the whole list even after a match.
     */
    public boolean verificarepcs(String epc) {
        boolean flag = false;
        for (String epcString: epcs) {
            if (epcString == epc || (epcString != null && epcString.equals(epc))){
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        confirmar();
    }

    /**
     * Runs one ping with a two-second deadline to the host_ping host and treats exit code 0 as
     * online. It blocks the calling thread until ping ends, and any exception counts as offline.
     */
    public Boolean isOnlineNet() {

        try {
            Process p = java.lang.Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));
            int    val = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts the adjustment to setAjuste and keeps the progress dialog up until a response or a
     * failure arrives; every outcome dismisses it.
     */
    private void loadJSONSetSjustes(final AltaAjusteDto altaAjusteDto){
        // Request fields are serialized in lower-case-with-underscores form, as the web service
        // expects for AltaAjusteDto.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        progressDialog.show();
        // A new Retrofit client is built on each send from the URL_BASE resource.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil consumoWSMovil = retrofit.create(ConsumoWSMovil.class);
        // The user's token goes with the call as the first argument of setAjuste.
        Call<Boolean> call = consumoWSMovil.setAjuste(usuarioDto.getToken(), altaAjusteDto);
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                try {
                    // Every error status shows the same maintenance message. The status is only
                    // used to pick a branch. An empty body counts as an unknown status; a body
                    // that is not JSON is caught below.
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement mJson =  parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(mJson, ErrorResponse.class);
                        switch (errorResponse != null ? errorResponse.getStatus() : 0) {
                            case 401:
                                Toast.makeText(AjustesEscaneoSinDetalleActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:
                                Toast.makeText(AjustesEscaneoSinDetalleActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                Toast.makeText(AjustesEscaneoSinDetalleActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                        }
                    } else {
                        // A true body means the adjustment was accepted. The message reports how
                        // many tags were sent, the scan is reset, then the screen returns to the
                        // menu. Otherwise the tags stay to be sent again.
                        if (response.body()) {
                            String mensaje = getString(R.string.se_enviaron_con_exito) + altaAjusteDto.getTags().size();
                            Toast.makeText(AjustesEscaneoSinDetalleActivity.this, mensaje, Toast.LENGTH_SHORT).show();
                            epcs.clear();
                            listProdData.clear();
                            txtTotal.setText("0");
                            menuDos();
                            progressDialog.dismiss();
                        } else {
                            Toast.makeText(AjustesEscaneoSinDetalleActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    }
                } catch (IOException | JsonParseException e) {
                    Toast.makeText(AjustesEscaneoSinDetalleActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }
            // Network-level failures, such as no connection or a timeout, keep the tags and ask
            // the user to try again.
            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                Toast.makeText(AjustesEscaneoSinDetalleActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

        });
    }

    /**
     * Builds the adjustment request from the current scan. Without connectivity it only shows a
     * toast, and when the station id is null it does nothing at all.
     */
    public void movimentos() {
        if (isOnlineNet()) {
            // An empty scan still passes this check and sends a request with no tags.
            if(listProdData != null && estacion.getId() != null){
                // The tags are copied into a separate list because the request is sent
                // asynchronously. Clearing listProdData on success must not empty the list the
                // request and its success message still use.
                List<String> listTag = new ArrayList<>();
                AltaAjusteDto ajusteDto = new AltaAjusteDto();
                ajusteDto.setIdcliente(cliente.getId());
                // The commissioner and station ids are strings that must hold decimal numbers,
                // because Long.parseLong is applied to them here with no catch.
                ajusteDto.setIdcomisionado(Long.parseLong(comisionado.getId()));
                ajusteDto.setIdestacion(Long.parseLong(estacion.getId()));
                ajusteDto.setMarca(marca);
                ajusteDto.setTipoAjuste("sindetalle");

                for (String epc : listProdData) {
                    listTag.add(epc);
                }
                ajusteDto.setTags(listTag);
                loadJSONSetSjustes(ajusteDto);
            }
        }else{
            Toast.makeText(AjustesEscaneoSinDetalleActivity.this , R.string.conexion_internet, Toast.LENGTH_SHORT).show();
        }
    }


}
