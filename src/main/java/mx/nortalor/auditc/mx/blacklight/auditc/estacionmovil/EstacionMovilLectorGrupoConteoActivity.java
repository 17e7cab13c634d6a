/*
 * Runs the handheld UHF reader to collect unique tag EPCs for one station and sends them to a web
 * service as movements. onCreate reads the user, client, commissioner, station and an optional
 * mask and brand from the intent, then powers the reader, sets its power and filter, and loads the
 * detection sound. play toggles a scan: startScan starts an inventory and a TagThread that polls
 * the reader buffer and posts each tag through handler to escaneados on the main thread, which
 * keeps listProdData free of duplicates and updates the count. detalle hands the list to
 * movimentos, which checks connectivity and sends it in batches of at most 100 through
 * loadJSONSetMovimiento; confirmed EPCs leave the list, and the menu opens once it is empty.
 * loopFlag is the state shared between the UI and the polling thread, and onDestroy clears it
 * before freeing the reader.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.estacionmovil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.adapterListEstacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.MovimientosTag;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EstacionMovilLectorGrupoConteoActivity extends AppCompatActivity {

    private TextView txt_estacion;
    private TextView txt_comisionado;
    private TextView txt_leyenda_inicie_escaneo;
    private TextView txtTotal;
    private TextView lb_item;
    private DatabaseAccess db;
    private ProgressDialog progressDialog = null;
    private ProgressDialog progressDialoglector = null;
    private Button button_enviar;
    private ImageView imageView_lector;
    private TextView txt_marca;
    private TextView lb_marca;
    private String marca;
    private String mask;
    private Button button_leerTag;
    private ImageView imageview_potencia;

    private Comisionado comisionado;
    private Estacion estacion;
    private UsuarioDto usuarioDto;
    private Cliente cliente;

    private Intent activityIntentRegresar;
    private Intent activityIntentMenu;
    private TextView txt_inicie_escaneo;
    private LinearLayout layout_leyenda_inicio;

    private List<ProductoData> productoModels;
    private Map<String, String> tagList;
    private ArrayList<String> epcList;
    private List<String> valuesPotencia = new ArrayList<String>();
    private adapterListEstacion adapterListEstacion;
    private Boolean play = false;
    Button button_detalle;

    public int flujodemusica;
    public SoundPool sp;
    /**
     * Reader singleton used by the UI thread and by TagThread; it stays null when getInstance
     * throws in onCreate, which play and potenciaLector check before using it.
     */
    public RFIDWithUHFUART mReader;

    MediaPlayer mp;

    /**
     * divisor, j and paquete hold the batching state of movimentos; paquete is also read later by
     * each server reply for its success message.
     */
    int i, j, digitos, num, divisor, paquete;
    /**
     * EPCs read in this session, kept free of duplicates by escaneados; they live only in memory,
     * and loadJSONSetMovimiento removes each EPC the server confirms.
     */
    List<String> listProdData;
    /**
     * Run flag for TagThread: startScan sets it, stopInventory and onDestroy clear it, and the
     * thread checks it before each buffer read.
     */
    Boolean loopFlag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estacion_movil_lector_grupo);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        activityIntentMenu = new Intent(this, MenuActivity.class);
        activityIntentRegresar = new Intent(this, EstacionMovilActivity.class);
        txt_comisionado = (TextView) findViewById(R.id.txt_comisionado);
        txt_estacion = (TextView) findViewById(R.id.txt_estacion);
        txt_marca = (TextView) findViewById(R.id.txt_marca);
        lb_marca = (TextView) findViewById(R.id.lb_marca);
        txt_inicie_escaneo = (TextView) findViewById(R.id.lb_inicie_escaneo);
        txt_leyenda_inicie_escaneo = (TextView) findViewById(R.id.lb_inicie_escaneo_leyenda);
        imageView_lector = (ImageView) findViewById(R.id.imageView_lector);
        layout_leyenda_inicio = (LinearLayout) findViewById(R.id.layout_leyenda_inicio);
        button_detalle = (Button) findViewById(R.id.button_detalle);
        button_detalle.setVisibility(View.INVISIBLE);
        txtTotal = (TextView) findViewById(R.id.txtTotal);
        lb_item = (TextView) findViewById(R.id.lb_item);
        txtTotal.setText("0");

        mp = MediaPlayer.create(this, R.raw.quietest_snd);

        button_enviar = (Button) findViewById(R.id.button_enviar);
        db = DatabaseAccess.getInstance(this);
        button_leerTag = (Button) findViewById(R.id.button_leerTag);
        imageview_potencia = (ImageView) findViewById(R.id.imageview_potencia);
        imageview_potencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                potencia();
            }
        });

        // Extras are read by key; Mask and Marca may be absent, in which case the default filter
        // is set and the brand row stays hidden.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        comisionado = (Comisionado) getIntent().getSerializableExtra("Comisionado");
        estacion = (Estacion) getIntent().getSerializableExtra("Estacion");
        mask = (String) getIntent().getSerializableExtra("Mask");
        marca = (String) getIntent().getSerializableExtra("Marca");

        // Comisionado and Estacion must be in the intent, as their names are read here with no
        // null check.
        txt_comisionado.setText(comisionado.getNombre());
        txt_estacion.setText(estacion.getNombre());

        if (tagList == null) {
            tagList = new HashMap<>();
        }
        if (epcList == null) {
            epcList = new ArrayList<>();
        }

        listProdData = new ArrayList<String>();


        // listProdData was just created empty, so this always shows the start-scan legend and
        // hides the counter; escaneados swaps them on the first tag.
        if (listProdData.isEmpty()) {
            mostarLeyenda();
            ocultarTabla();
        } else {
            mostarTabla();
            ocultarLeyenda();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.enviando_información));
        progressDialog.setCanceledOnTouchOutside(false);
        if (marca != null) {
            txt_marca.setVisibility(View.VISIBLE);
            lb_marca.setVisibility(View.VISIBLE);
            txt_marca.setText(marca);
        }


        // Any reader exception only shows a toast; the screen stays open, and if getInstance
        // itself failed, mReader is null and play ignores presses.
        try {
            mReader = RFIDWithUHFUART.getInstance();

            // init runs only when isPowerOn reports false, so an already powered module is not
            // initialised a second time.
            if (!mReader.isPowerOn()) mReader.init();

            mReader.setRFLink(1);
            // 30 is the same value potenciaLector uses for alta, so the reader starts at the
            // highest level the dialog offers.
            mReader.setPower(30);
            System.out.println("power:" + mReader.getPower());
            // A mask from the intent replaces the default filter; ponerMask sets no filter at all
            // for lengths other than 0, 4, 9, 13 or 18.
            if (mask != null) {
                ponerMask(mask);
            } else {
                mReader.setFilter(1, 32, 8, "35");
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
        }

        // One stream is enough because only the detection sound is played; SoundPool loads
        // asynchronously, so a tag read right after start may be silent.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
// Return a sound ID
        flujodemusica = sp.load(this, R.raw.detect_snd, 0);

    }

    /**
     * Opens a dialog listing a prompt entry and five power levels; valuesPotencia is cleared first
     * so reopening the dialog doesn't append the labels twice.
     */
    private void potencia() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_potencia_lector);
        dialog.show();

        final Button button_guardar = (Button) dialog.findViewById(R.id.button_guardar);
        Button button_cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        final Spinner spinner_potencia = (Spinner) dialog.findViewById(R.id.spinner_potencia);

        valuesPotencia.clear();
        valuesPotencia.add(getString(R.string.potencia));
        valuesPotencia.add(getString(R.string.alta));
        valuesPotencia.add(getString(R.string.medio_alta));
        valuesPotencia.add(getString(R.string.medio));
        valuesPotencia.add(getString(R.string.medio_bajo));
        valuesPotencia.add(getString(R.string.bajo));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valuesPotencia);
        dataAdapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spinner_potencia.setAdapter(dataAdapter);


        button_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        button_guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                // The prompt is skipped by comparing with a literal label; potenciaLector ignores
                // any text that matches none of its five levels, so the prompt changes nothing
                // either way.
                if (!spinner_potencia.getSelectedItem().toString().equals("Potencia:")) {
                    potenciaLector(spinner_potencia.getSelectedItem().toString());
                }

            }
        });
    }

    /**
     * Maps a level label to reader power in steps of six: alta 30, medio_alta 24, medio 18,
     * medio_bajo 12, bajo 6; choosing medio calls setPower(18). Nothing happens without a reader,
     * and a reader exception only shows a toast.
     */
    private void potenciaLector(String item) {


        if (mReader != null) {

            try {
                if (item.equals(getString(R.string.alta))) {
                    mReader.setPower(30);
                }
                if (item.equals(getString(R.string.medio_alta))) {
                    mReader.setPower(24);
                }
                if (item.equals(getString(R.string.medio))) {
                    mReader.setPower(18);
                }
                if (item.equals(getString(R.string.medio_bajo))) {
                    mReader.setPower(12);

                }
                if (item.equals(getString(R.string.bajo))) {
                    mReader.setPower(6);
                }

            } catch (Exception e) {
                Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the main menu with the user and client and finishes this screen; reached after the
     * last confirmed batch empties listProdData.
     */
    public void menuDos() {
        activityIntentMenu.putExtra("UsuarioDto", usuarioDto);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        finish();
    }

    /**
     * Sets the reader filter by mask length, passing four bits per character: 4 characters give
     * 16, 9 give 36, 13 give 52, 18 give 72, and an empty mask gives 0.
     */
    public void ponerMask(String mask) {

        if (mask.length() == 0) {
            mReader.setFilter(1, 32, 0, mask);
        }

        if (mask.length() == 4) {
            mReader.setFilter(1, 32, 16, mask);

        }

        // Only all-hex masks get a filter here; since the pattern allows no spaces, hexDigits is
        // 9, 36 is not above 36 and 9 is odd, so the mask is padded before setFilter.
        if (mask.length() == 9) {

            if (mask == null || mask.isEmpty()) return;
            if (!mask.matches("[\\da-fA-F]*")) return;

            int hexDigits = mask.replace(" ", "").length();
            if (36 > hexDigits * 4) return;
            if (hexDigits % 2 == 0) return;
            // an odd number of hex digits is padded to a whole byte
            mask = mask + "0";
            // The padded mask is now 10 characters long, so the later length checks don't match
            // and only this one filter is set.
            mReader.setFilter(1, 32, 36, mask);
        }

        // Same rule as the 9-character case: 13 hex digits pass both guards and become 14 after
        // padding, sent with 52.
        if (mask.length() == 13) {


            if (mask == null || mask.isEmpty()) return;
            if (!mask.matches("[\\da-fA-F]*")) return;

            int hexDigits = mask.replace(" ", "").length();
            if (52 > hexDigits * 4) return;
            if (hexDigits % 2 == 0) return;
            mask = mask + "0";
            mReader.setFilter(1, 32, 52, mask);
        }

        // Eighteen digits is already even, so the padding test is false and the mask goes to
        // setFilter unchanged; non-hex input still returns with no filter.
        if (mask.length() == 18) {


            if (mask == null || mask.isEmpty()) return;
            if (!mask.matches("[\\da-fA-F]*")) return;

            int hexDigits = mask.replace(" ", "").length();
            if (72 <= hexDigits * 4 && hexDigits % 2 != 0) {
                mask = mask + "0";
            }

            mReader.setFilter(1, 32, 72, mask);

        }

    }

    /**
     * The button label holds the scan state: the leerTag text starts a scan, any other text, such
     * as detener while scanning, stops it.
     */
    public void play(View view) {

        // Without a reader the button does nothing.
        if (button_leerTag.getText().equals(getString(R.string.leerTag))) {
            if (mReader != null) startScan();

        } else {
            stopScan();
        }
    }

    /**
     * Only when the reader accepts the inventory start does the button turn into its red stop
     * state and TagThread start; on refusal the reader is told to stop and the button keeps its
     * read label.
     */
    private void startScan() {
        if (mReader.startInventoryTag()) {
            button_leerTag.setText(getString(R.string.detener));
            button_leerTag.setBackground(getDrawable(R.color.rojo));
            // loopFlag must be true before the thread starts, or its first check would end the
            // loop at once.
            loopFlag = true;
            new TagThread().start();
        } else {
            mReader.stopInventory();
        }
    }

    /**
     * Polls the reader buffer in a loop with no pause and hands each tag to handler, since views
     * may only be changed on the main thread; empty reads are skipped.
     */
    class TagThread extends Thread {

        public void run() {
            while (loopFlag) {

                UHFTAGInfo tagInfo = mReader.readTagFromBuffer();
                if (tagInfo != null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = tagInfo;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * handleMessage runs there and escaneados can update views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            UHFTAGInfo tag = (UHFTAGInfo) msg.obj;

            escaneados(tag.getEPC());

        }
    };

    /**
     * Acts only while a scan runs. loopFlag is cleared first so TagThread stops polling; the
     * button returns to its read state only if the reader confirms the stop, otherwise it keeps
     * the stop label.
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

    private void stopScan() {
        stopInventory();

    }

    @Override
    protected void onDestroy() {
        // Ends a running scan's TagThread, then releases the reader so the next screen can get it
        // again.
        loopFlag = false;
        if (mReader != null) mReader.free();
        super.onDestroy();
    }

    public void detalle(View view) {

        // listProdData is never null after onCreate, so this always sends, even an empty list, and
        // leaves for the menu once the server confirms.
        if (listProdData != null) {
            movimentos(view);
        }
    }

    /**
     * With unsent EPCs it asks first, since they live only in listProdData and are lost when this
     * screen finishes; with none it leaves at once. Both paths open EstacionMovilActivity with
     * Conteo set to ConteoMayor.
     */
    public void confirmar() {
        if (listProdData != null && listProdData.size() > 0) {
            final Dialog dialog = new Dialog(this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_confirmacion_regreso);
            dialog.show();

            final Button buttonConfirmar = (Button) dialog.findViewById(R.id.button_confirmar);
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
                    dialog.dismiss();
                    activityIntentRegresar.putExtra("Cliente", cliente);
                    activityIntentRegresar.putExtra("UsuarioDto", usuarioDto);
                    activityIntentRegresar.putExtra("Conteo", "ConteoMayor");
                    startActivity(activityIntentRegresar);
                    finish();
                }
            });


        } else {
            activityIntentRegresar.putExtra("Cliente", cliente);
            activityIntentRegresar.putExtra("UsuarioDto", usuarioDto);
            activityIntentRegresar.putExtra("Conteo", "ConteoMayor");
            startActivity(activityIntentRegresar);
            finish();
        }
    }

    /**
     * The legend and the counter are always switched together in this file, so only one of them is
     * visible at a time.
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
     * Adds one EPC, then rebuilds the list through a HashSet, so duplicates vanish but the order
     * afterwards is arbitrary. The size before adding decides the beep: with [A, B], reading B
     * gives 2 again and stays silent, while reading C gives 3 and plays the sound.
     */
    public void escaneados(String EPCSinValidar) {

        if (EPCSinValidar != null) {

            mostarTabla();
            ocultarLeyenda();

            int size = listProdData.size();

            listProdData.add(EPCSinValidar);

            // remove duplicates
            Set<String> clist = new HashSet<>();
            clist.addAll(listProdData);
            listProdData.clear();
            listProdData.addAll(clist);

            txtTotal.setText(listProdData.size() + "");

            // beep only when a new tag was added
            if (size < listProdData.size())
                sp.play(flujodemusica, 1, 1, 0, 0, 1);

        }

    }


    /**
     * super is not called, so back never closes the screen directly; confirmar decides where to
     * go.
     */
    @Override
    public void onBackPressed() {

        confirmar();
    }

    /**
     * Runs one ping to the host_ping resource with a two-second deadline and waits for it,
     * blocking the caller, which is the UI thread when reached from detalle; exit code 0 means
     * reachable, any other code or an exception means offline.
     */
    public Boolean isOnlineNet() {
        try {
            Process p = Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));
            int val = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts one batch with the user's token; Retrofit runs the callbacks on the main thread. It is
     * called once per batch, so several replies can arrive in any order, each changing
     * listProdData.
     */
    private void loadJSONSetMovimiento(final List<MovimientosTag> movimientosTag) {

        // Serialisation uses lower-case, underscore-separated JSON keys for both the request and
        // the reply.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson)).build();

        ConsumoWSMovil wsMovil = retrofit.create(ConsumoWSMovil.class);


        for (MovimientosTag temp : movimientosTag) {
            System.out.println("el envio estacion:" + temp.getId());
        }

        Call<Boolean> call = wsMovil.setMovientos(usuarioDto.getToken(), movimientosTag);


        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {

                try {

                    // A non-null errorBody marks an unsuccessful reply; its JSON is parsed into
                    // ErrorResponse only to pick a status for the switch.
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(response.errorBody().string());
                        Gson gsonLocal = new Gson();
                        ErrorResponse error = gsonLocal.fromJson(mJson, ErrorResponse.class);
                        // Every error status currently shows the same maintenance message. An
                        // empty body counts as an unknown status; a body that is not JSON is
                        // caught below.
                        switch (error != null ? error.getStatus() : 0) {
                            case 401:
                                Toast.makeText(EstacionMovilLectorGrupoConteoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();

                                break;
                            case 500:
                                Toast.makeText(EstacionMovilLectorGrupoConteoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();

                                break;

                            default:
                                Toast.makeText(EstacionMovilLectorGrupoConteoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } else {
                        // body() carries the server's Boolean verdict for this batch; true is
                        // taken as success.
                        if (response.body()) {
                            // paquete is read when the reply arrives: after a single send it
                            // equals the batch size, after a batched send it holds the total
                            // queued, so 250 tags show 250 in each of the three replies.
                            String mensaje = getString(R.string.se_enviaron_con_exito) + paquete;
                            Toast.makeText(EstacionMovilLectorGrupoConteoActivity.this, mensaje, Toast.LENGTH_SHORT).show();
                            // Only the tags the server confirmed are dropped; once every batch is
                            // confirmed, the menu opens, once (a last, empty batch may answer after).
                            for (MovimientosTag m : movimientosTag) {
                                listProdData.remove(m.getEpc());
                            }
                            txtTotal.setText(listProdData.size() + "");
                            if (listProdData.isEmpty() && !isFinishing()) {
                                menuDos();
                            }
                        } else {
                            // A false verdict keeps the batch's EPCs in the list so the user can
                            // send them again.
                            Toast.makeText(EstacionMovilLectorGrupoConteoActivity.this, R.string.intenta_de_nuevo_tag, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (IOException | JsonParseException e) {
                    // Also reached when the error body cannot be read or is not JSON.
                    Toast.makeText(EstacionMovilLectorGrupoConteoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // The tags stay on screen to be sent again.
                Toast.makeText(EstacionMovilLectorGrupoConteoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();

            }
        });
    }

    /**
     * Builds one MovimientosTag per EPC with the station id parsed as a long, then sends up to 100
     * in one call or splits larger lists into batches of 100.
     */
    public void movimentos(View view) {
        if (isOnlineNet()) {
            if (listProdData != null && estacion.getId() != null) {
                List<MovimientosTag> movimientosTags = new ArrayList<>();

                for (String temp : listProdData) {
                    MovimientosTag movimientoTag = new MovimientosTag();
                    movimientoTag.setEpc(temp);
                    movimientoTag.setId(Long.parseLong(estacion.getId()));
                    System.out.println("Valor estacion id movimiento:" + movimientoTag.getId());
                    movimientosTags.add(movimientoTag);
                }

                // Up to 100 movements go in one call, with paquete set to their count for the
                // success message.
                if (movimientosTags.size() < 101) {
                    paquete = movimientosTags.size();
                    loadJSONSetMovimiento(movimientosTags);
                } else {
                    // send in batches of at most 100 tags
                    divisor = 100;
                    paquete = 0;
                    // roundUP always adds one: 250 tags give 2 + 1 = 3 batches of 100, 100 and 50,
                    // while 200 also give 3, and the last batch is empty but is still sent.
                    int roundUP = (movimientosTags.size() / divisor) + 1;
                    System.out.println("intervalos aqui:" + roundUP);
                    for (j = 1; j <= roundUP; j++) {
                        List<MovimientosTag> lote = new ArrayList<>();
                        lote.clear();
                        // paquete is also the running index into movimientosTags, so the guard
                        // stops filling once every movement is placed; this inner i hides the
                        // field of the same name.
                        for (int i = 0; i < divisor; i++) {
                            if (paquete < movimientosTags.size()) {
                                lote.add(movimientosTags.get(paquete));
                                paquete++;
                            }
                        }
                        System.out.println("paquete numero:" + roundUP + "lista con" + lote.size());
                        loadJSONSetMovimiento(lote);
                    }
                }

            }

        } else {
            Toast.makeText(this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
        }

    }

}
