/*
 * Scans UHF RFID tags and sends the EPCs of the selected products to a web service as a transfer
 * from an origin comisionado to a destination one, both received as intent extras. A start/stop
 * button runs TagThread, which polls the reader buffer and posts each tag to handler on the UI
 * thread. escaneados then decodes the EPC into company and product ids, looks the product up in
 * the local database, and keeps two lists in step: listProdData holds one entry per distinct EPC,
 * and productoModels holds one group per product name and brand, with its EPCs and count. The
 * detail dialog shows productoModels through adapterListEstacion and lets the user check groups.
 * movimentos turns the checked groups into an AltaTransferenciaDto, and loadJSONSetTransferencia
 * posts it with Retrofit.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.transferencia;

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
import android.view.View.OnClickListener;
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
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AltaTransferenciaDto;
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
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TransferenciaInicioActivity extends AppCompatActivity {

    private TextView txt_comisionado, txt_estacion, txt_inicie_escaneo, txt_leyenda_inicie_escaneo;
    private LinearLayout layout_leyenda_inicio;

    private DatabaseAccess db;
    private UsuarioDto usuarioDto;
    private ImageView imageView_lector;
    private Cliente cliente;
    private adapterListEstacion adapterListEstacion;
    /**
     * One group per product (name plus brand), each with a cantidad and its EPC list. The adapter
     * is built on this same list object, so changes show once notifyDataSetChanged is called.
     */
    private List<ProductoData> productoModels;
    /**
     * activityIntentMenu (menu button) and activityIntentRegreso (after a send) both open
     * MenuActivity. activityIntentRegresar goes back to TransferenciaDestinoActivity.
     */
    private Intent activityIntentMenu,activityIntentRegresar, activityIntentRegreso;
    private TextView txtTotal;
    private TextView lb_item;
    private ImageView imageview_potencia;
    private  Comisionado comisionadoOrigen, comisionadoDestino;
    public RFIDWithUHFUART mReader;

    private Estacion estacion;
    /**
     * Written on the UI thread and read in TagThread's loop. It is null until the first scan
     * starts, true while scanning and false to end the loop.
     */
    Boolean loopFlag;
    public int flujodemusica;
    /**
     * Plays the detection beep. flujodemusica is the sound id that load returns, and escaneados
     * passes it to play.
     */
    public SoundPool sp;
    private Map<String, String> tagList;
    private ArrayList<String> epcList;
    private String codigo;
    private Button button_leerTag, button_enviar;
    Button button_detalle;
    /**
     * One entry per distinct EPC read. Its size is the total shown in txtTotal and is compared
     * against the sum of group quantities in escaneados.
     */
    List<ProductoData> listProdData;

    MediaPlayer mp;
    private ProgressDialog progressDialog = null, progressDialoglector = null;
    private Boolean play = false;
    /**
     * Reused by every power dialog. potencia clears it before refilling, so opening the dialog
     * again does not duplicate the entries.
     */
    private List<String> valuesPotencia = new ArrayList<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trasferencia_inicio);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        imageview_potencia = (ImageView) findViewById(R.id.imageview_potencia);
        imageview_potencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                potencia();
            }
        });

        activityIntentMenu = new Intent(TransferenciaInicioActivity.this, MenuActivity.class);

        txt_comisionado = (TextView) findViewById(R.id.txt_comisionado);
        txt_estacion = (TextView) findViewById(R.id.txt_estacion);

        txt_inicie_escaneo = (TextView) findViewById(R.id.lb_inicie_escaneo);
        txt_leyenda_inicie_escaneo = (TextView) findViewById(R.id.lb_inicie_escaneo_leyenda);
        imageView_lector = (ImageView) findViewById(R.id.imageView_lector);

        layout_leyenda_inicio = (LinearLayout) findViewById(R.id.layout_leyenda_inicio);

        button_detalle = (Button) findViewById(R.id.button_detalle);
        txtTotal = (TextView) findViewById(R.id.txtTotal);
        lb_item = (TextView)findViewById(R.id.lb_item);
        txtTotal.setText("0");
        mp = MediaPlayer.create(TransferenciaInicioActivity.this, R.raw.quietest_snd);
        activityIntentRegreso = new Intent(TransferenciaInicioActivity.this, MenuActivity.class);
        activityIntentRegresar = new Intent(TransferenciaInicioActivity.this, TransferenciaDestinoActivity.class);

        button_enviar = (Button) findViewById(R.id.button_enviar);

        //*** db
        db = DatabaseAccess.getInstance(this);
        // The comisionado extras must be present, because their names are read a few lines below;
        // a missing extra makes getNombre throw.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        comisionadoOrigen = (Comisionado) getIntent().getSerializableExtra("ComisionadoOrigen");
        comisionadoDestino = (Comisionado) getIntent().getSerializableExtra("ComisionadoDestino");
        codigo =(String) getIntent().getSerializableExtra("Codigo");

        button_leerTag = (Button) findViewById(R.id.button_leerTag);
        // The list that verificarepcs searches before decoding a tag; it is created empty here.
        epcs = new ArrayList<>();

        txt_comisionado.setText(comisionadoOrigen.getNombre());
        txt_estacion.setText(comisionadoDestino.getNombre());


        // productoModels was just created empty, so on creation the legend branch below is always
        // taken and the total stays hidden.
        productoModels = new ArrayList<>();
        if (tagList == null) {
            tagList = new HashMap<String, String>();
        }
        if (epcList == null) {
            epcList = new ArrayList<String>();
        }

        if(listProdData== null)
        {
            listProdData = new ArrayList<>();

        }
        // detalle replaces this adapter with one bound to its dialog's list. From then on,
        // escaneados notifies that one.
        adapterListEstacion = new adapterListEstacion(productoModels,this);
        if (productoModels.isEmpty()) {
            mostarLeyenda();
            ocultarTabla();

        } else {
            mostarTabla();
            ocultarLeyenda();
        }

        //**** progressDialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.enviando_información));
        progressDialog.setCanceledOnTouchOutside(false);
        try
        {
            // If getInstance or init throws, mReader stays null. startScan, potenciaLector and
            // onDestroy check for that.
            mReader = RFIDWithUHFUART.getInstance();
            if (!mReader.isPowerOn()) {

                mReader.init();
            }
            // 30 is the same value potenciaLector uses for the "alta" label, the highest of its
            // five levels.
            mReader.setPower(30);
            // only tags whose EPC starts with header 0x35
            mReader.setFilter(1,32,8,"35");

        }
        catch (Exception e)
        {
            Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();

        }
        // A pool with a single stream, loading the detection sound once for all scans.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        flujodemusica = sp.load(this, R.raw.detect_snd, 0);
    }

    /**
     * Shows a dialog whose spinner lists a prompt entry followed by five power levels. Saving
     * always closes the dialog, and the chosen label goes to potenciaLector.
     */
    private void potencia()
    {
        final android.app.Dialog dialog = new android.app.Dialog(this);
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

        ArrayAdapter sp1Adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, valuesPotencia);
        sp1Adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_potencia.setAdapter(sp1Adapter);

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
                // The selection is compared with the literal text "Potencia:", not with the
                // resource string. Any other text is passed on, and potenciaLector ignores text
                // that matches none of its levels.
                if(!spinner_potencia.getSelectedItem().toString().equals("Potencia:"))
                {

                    potenciaLector(spinner_potencia.getSelectedItem().toString());

                }
            }
        });

    }
    /**
     * Opens the menu with the user and client extras and finishes this screen, dropping whatever
     * has been scanned.
     */
    public void menuDos(View view) {

        activityIntentMenu.putExtra("UsuarioDto", usuarioDto);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        finish();
    }

    /**
     * Empties only tagList and epcList. The scanned lists, listProdData and productoModels, are
     * left as they are.
     */
    public void onClear() {
        tagList.clear();
        epcList.clear();
    }
    /**
     * The button label is the scan state: text equal to leerTag means the reader is idle.
     */
    public void play(View v) {
        if (button_leerTag.getText().equals(getString(R.string.leerTag))) {
            startScan();
        } else {
            stopScan();
        }
    }

    /**
     * loopFlag must be true before the thread starts, or its loop exits at once. If the reader
     * refuses to start, stopInventory is sent to it and the button stays unchanged. Without a
     * reader (getInstance threw in onCreate) nothing happens.
     */
    private void startScan() {
        if (mReader != null && mReader.startInventoryTag()) {
            button_leerTag.setText(getString(R.string.detener));
            button_leerTag.setBackground(getDrawable(R.color.rojo));
            loopFlag = true;
            new TagThread().start();
        } else if (mReader != null) {
            mReader.stopInventory();

        }
    }

    /**
     * loopFlag is cleared before the reader is told to stop, so TagThread ends at its next check
     * either way. The button goes back to leerTag only when the reader reports that the stop
     * succeeded.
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
        // mReader is null here only if getInstance threw in onCreate. A running scan ends first.
        if (mReader != null) {
            loopFlag = false;
            mReader.free();
        }
        super.onDestroy();
    }
    /**
     * Sets an EPC filter from bit 32 of bank 1, as onCreate does, with the length chosen by the
     * number of characters. Lengths 0, 4, 9, 13 and 18 map to 0, 16, 36, 52 and 72 bits; any other
     * length changes nothing. Only the three longer lengths are checked for hex digits.
     */
    public void ponerMask(String value)
    {
        if (value.length() == 0)
        {
            mReader.setFilter(1,32,0,value);
        }
        if (value.length() == 4)
        {
            mReader.setFilter(1,32,8*2,value);
        }
        if (value.length() == 9)
        {
            if (value == null || value.isEmpty())
                return;

            if (!value.matches("[\\da-fA-F]*")) {
                return;
            }
            int len=value.replace(" ","").length();
            // 9 hex digits give 36 bits, exactly the 32+4 needed, so the check passes. The odd
            // count then pads the value, for example "35ABCDEF1" becomes "35ABCDEF10", while the
            // filter length stays 36 bits.
            if (32+4 > len * 4) {
                return;
            }else if(len % 2 ==0)
            {

            }
            else {
                value=value+'0';
            }
            // After padding, value has 10 characters, so the later length tests (13 and 18) do not
            // match it again.
            mReader.setFilter(1,32,9*4,value);
        }
        if (value.length() == 13)
        {

            if (value == null || value.isEmpty())
                return;

            if (!value.matches("[\\da-fA-F]*")) {
                return;
            }
            int len=value.replace(" ","").length();
            // 13 digits give 52 bits, which meets 32+20. The value is padded to 14 characters and
            // the filter covers 52 bits.
            if (32+20 > len * 4) {
                return;
            }else if(len % 2 ==0)
            {

            }
            else {
                value=value+'0';
            }
            mReader.setFilter(1,32,13*4,value);

        }
        if (value.length() == 18)
        {
            if (value == null || value.isEmpty())
                return;

            if (!value.matches("[\\da-fA-F]*")) {
                return;
            }
            int len=value.replace(" ","").length();
            // 18 digits give 72 bits, which meets 32+40. The count is even, so no padding is
            // added.
            if (32+40 > len * 4) {
                return;
            }else if(len % 2 ==0)
            {

            }
            else {
                value=value+'0';
            }
            mReader.setFilter(1,32,18*4,value);

        }
    }
    /**
     * Maps the chosen label to a power of 30, 24, 18, 12 or 6, in steps of 6 from "alta" down to
     * "bajo". Text matching no label leaves the power unchanged, and an exception from the reader
     * shows the reader-state toast.
     */
    private void potenciaLector(String potencia)
    {
        if(mReader != null) {
            try
            {
                if(potencia.equals(getString(R.string.alta)))
                {
                    mReader.setPower( 30);

                }
                if(potencia.equals(getString(R.string.medio_alta)))
                {
                    mReader.setPower( 24);
                }
                if(potencia.equals(getString(R.string.medio)))
                {
                    mReader.setPower( 18);
                }
                if(potencia.equals(getString(R.string.medio_bajo)))
                {
                    mReader.setPower( 12);
                }
                if(potencia.equals(getString(R.string.bajo)))
                {
                    mReader.setPower( 6);
                }
            }
            catch (Exception e)
            {
                Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * The start-scan legend and the total are shown in turn: onCreate shows the legend, and
     * escaneados switches to the total once a product is found.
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
     * Polls the reader buffer in a tight loop while loopFlag is true and forwards only non-null
     * tags. It runs off the UI thread, so it hands tags to handler instead of touching views.
     */
    class TagThread extends Thread {

        public void run() {
            while (loopFlag) {
                UHFTAGInfo tag = mReader.readTagFromBuffer();
                if (tag != null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = tag;
                    handler.sendMessage(msg);
                }
            }
        }
    }
    private List<String> epcs;
    /**
     * Built with no Looper argument while the activity is being constructed, so it runs on the
     * main thread. escaneados, and every change to the lists and views, therefore happens on the
     * UI thread in read order.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            UHFTAGInfo uhfTagInfo = (UHFTAGInfo)msg.obj;
            escaneados(uhfTagInfo.getEPC());
        }
    };

    /**
     * Handles one read tag. It decodes the EPC, resolves the product in the database, adds the EPC
     * to listProdData (deduplicated), and then either adds the EPC to its product group in
     * productoModels or creates that group. Repeated reads of the same tag change neither the
     * total nor the groups.
     */
    public void escaneados(String EPC) {
        if (EPC == null) {
            return;
        }
        ProductoModel productoModel;
        if (!verificarepcs(EPC)) {

            productoModel = DecodificarEPC(EPC.toUpperCase());
        } else {
            return;
        }

        // DecodificarEPC sets an id only for the two recognised headers, so a tag with any other
        // header stops here.
        if (productoModel.getId() == null) {
            return;
        }

        // The database is opened just for this lookup and closed again, once per decoded tag read.
        db.open();
        productoModel = db.getProductosEscaneo(productoModel.getId().toString(), productoModel.getidmarca().toString());
        db.close();
        // The size before adding. If the size grew after deduplication, the EPC is new.
        int numero = listProdData.size();

        if (productoModel == null || productoModel.getMarca() == null) {
            return;
        } else {

            System.err.println("productoModelbd:" + productoModel.getNombre());
            ProductoData productoData = new ProductoData();
            productoData.setMarca(productoModel.getMarca());
            productoData.setNombre(productoModel.getNombre());
            productoData.setEpc(EPC);
            listProdData.add(productoData);
            if (listProdData.size() > 0) {
                mostarTabla();
                ocultarLeyenda();
                // Rebuilds listProdData keyed by EPC, so a repeat read collapses. Example: with A,
                // B and C stored, reading B again gives 4 entries, then 3 after the map. The map
                // also means the list order is not read order.
                final Map<String, ProductoData> cartMap = new HashMap<>(listProdData.size());

                for (final ProductoData cart : listProdData) {
                    cartMap.put(cart.getEpc(), cart);
                }

                listProdData.clear();

                for (final Map.Entry<String, ProductoData> entry : cartMap.entrySet()) {
                    listProdData.add(entry.getValue());
                }

            }


            txtTotal.setText("" + listProdData.size());

            // Beeps only for a new EPC. In the example above, numero is 3 and the size is back to
            // 3, so there is no sound.
            if (numero < listProdData.size()) {
                sp.play(flujodemusica, 1, 1, 0, 0, 1);
            }
            //*** Verificar caida de redundancia
            final Map<String, ProductoData> cartMap = new HashMap<>(listProdData.size());

            Boolean existe = false;
            // Only the listProdData entry whose EPC is the one just read can change anything. It
            // either joins a group with the same name and brand or starts a new one.
            for (int i = 0; i < listProdData.size(); i++) {
                existe = false;
                for (int j = 0; j < productoModels.size(); j++) {
                    if (listProdData.get(i).getNombre().equals(productoModels.get(j).getNombre())
                            && listProdData.get(i).getMarca().equals(productoModels.get(j).getMarca())
                            && listProdData.get(i).getEpc().equals(EPC)) {
                        System.err.println("Epcs agregados:" + EPC);
                        existe = true;
                        // Group quantities sum to the number of EPCs already grouped. For a new
                        // EPC the sum is 3 against a size of 4, so the quantity grows and the EPC
                        // is added. For a re-read the sum equals the size, so nothing is added.
                        if (verificartatales() < listProdData.size()) {
                            productoModels.get(j).setCantidad(productoModels.get(j).getCantidad() + 1);
                            List<String> epcsDetalles = productoModels.get(j).getEpcs();
                            epcsDetalles.add(EPC);
                            productoModels.get(j).setEpcs(epcsDetalles);
                            existe = true;
                        }
                        break;
                    }
                }
                // No group with this name and brand exists yet, so a group is created with
                // quantity 1 and this single EPC.
                if (!existe) {

                    if (listProdData.get(i).getEpc().equals(EPC)) {
                        List<String> epcsDetalles = new ArrayList<>();
                        ProductoData productoData1 = new ProductoData();
                        productoData1.setNombre(listProdData.get(i).getNombre());
                        productoData1.setMarca(listProdData.get(i).getMarca());
                        productoData1.setIdProducto(listProdData.get(i).getIdProducto());
                        productoData1.setCantidad(1);
                        epcsDetalles.add(EPC);
                        productoData1.setEpcs(epcsDetalles);

                        productoModels.add(productoData1);
                    } else {

                    }
                }
            }
            // Notifies the adapter that the detail dialog shows, if it is open.
            adapterListEstacion.notifyDataSetChanged();
        }
    }
    /**
     * Compares with ==, so only the very same String instance counts as a match; an equal EPC read
     * again is a different object.
     */
    public boolean verificarepcs(String EPC)
    {
        boolean condicion= false;
        for (String epc: epcs)
        {
            if(epc == EPC)
            {
                condicion = true;
            }
        }
        return condicion;
    }
    /**
     * Sums cantidad over all groups, which equals the number of EPCs placed in productoModels so
     * far.
     */
    public int verificartatales()
    {
        int cantidades=0;
        for(ProductoData prod : productoModels)
        {
            cantidades += prod.getCantidad();
        }
        return cantidades;
    }
    /**
     * Converts the hex EPC to bits and, by header, sets the company id (idMarca) and the product
     * id. The EPC needs at least 24 hex digits (96 bits), or substring throws. An unrecognised
     * header returns a model with only the EPC set.
     */
    public ProductoModel DecodificarEPC(String EPC)
    {
        String result = hex_to_binary(EPC);
        int header= headerDecision(result);
        ProductoModel productoModel = new ProductoModel();
        productoModel.setEpc(EPC.toUpperCase());
        // Header 1 is the SGTIN-96 layout. Bits 8-10 are read into filterValue but not used, bits 11-13
        // are the partition that lenghtCalculate turns into the company/product split, and bits
        // 58-95 are the 38-bit serial.
        if(header==1){
            int filterValue = Integer.parseInt(result.substring(8,11),2);
            int []SubPossition=lenghtCalculate(result);
            String Company= String.valueOf(integerfrmbinary(result.substring(SubPossition[0], SubPossition[1])));
            productoModel.setidMarca(Company);
            System.out.println("Company: "+ Company);
            String Product=String.valueOf(integerfrmbinary(result.substring(SubPossition[2], SubPossition[3])));
            productoModel.setId(Integer.parseInt(Product));
            System.out.println("Producto: "+ Product );
            String Serial=String.valueOf(integerfrmbinary(result.substring(58,96)));
            System.out.println("Serial: "+Serial);

        }
        else if(header==2){
            String Company= String.valueOf(integerfrmbinary(result.substring(8,36)));
            productoModel.setidMarca(Company);

            System.out.println("Company: "+ Company);
            String Product=String.valueOf(integerfrmbinary(result.substring(36,60)));
            productoModel.setId(Integer.parseInt(Product));
            System.out.println("Producto: "+ Product );
            String Serial=String.valueOf(integerfrmbinary(result.substring(60,96)));
            System.out.println("Serial: "+Serial);
        }

        return productoModel;

    }
    /**
     * Adds each '1' bit times the power of two for its position; any other character counts as 0.
     * Example: "101" gives 4+0+1 = 5. The powers are computed as doubles and then cast to long.
     */
    public long integerfrmbinary(String str){
        long sum= 0,bit;
        for(int i=0;i<str.length();i++){
            if(str.charAt(i)=='1'){
                bit=1;
            }
            else{
                bit=0;
            }
            sum=(long) (sum+(bit*(Math.pow(2,(str.length()-1)-i))));
        }

        return sum;
    }

    /**
     * Returns the bit bounds {companyStart, companyEnd, productStart, productEnd} from the 3-bit
     * partition at bits 11-13. The company always starts at 14 and the product always ends at 58.
     * Example: partition 5 gives a 24-bit company (14-38) and a 20-bit product (38-58).
     */
    public int[] lenghtCalculate(String str){
        int [] Pos = new int[4];
        int partition = Integer.parseInt(str.substring(11,14),2);
        Pos[0]=14;
        Pos[3]=58;
        switch(partition){
            case 0:
                Pos[1]=54;
                Pos[2]=54;
                break;
            case 1:
                Pos[1]=51;
                Pos[2]=51;
                break;
            case 2:
                Pos[1]=48;
                Pos[2]=48;
                break;
            case 3:
                Pos[1]=44;
                Pos[2]=44;
                break;
            case 4:
                Pos[1]=41;
                Pos[2]=41;
                break;
            case 5:
                Pos[1]=38;
                Pos[2]=38;
                break;
            case 6:
                Pos[1]=34;
                Pos[2]=34;
                break;
            // Partition 7 gets the same split as 6: a 20-bit company and a 24-bit product.
            default:
                Pos[1]=34;
                Pos[2]=34;
        }
        return Pos;


    }
    /**
     * Reads the first 8 bits: 0x30 maps to 1, 0x35 maps to 2, and any other header maps to 0.
     */
    public int headerDecision(String str){
        int Header=0;
        String Hstring= str.substring(0, 8);
        if(Hstring.equals("00110000")){
            Header=1;
            System.out.println("SGTIN-96");
        }
        else if(Hstring.equals("00110101")){
            Header=2;
            System.out.println("GID");
        }

        return Header;
    }
    /**
     * The loop runs length/2 times, so an odd last digit is dropped: "ABC" yields only the 8 bits of
     * "AB". A non-hex pair makes parseInt throw NumberFormatException.
     */
    public  String hex_to_binary(String hex_string){

        String byteBits;
        int length=  hex_string.length();
        int byteValue=0, i=0;
        String binary="";
        while(i<length/2)
        {
            // Each pair of hex digits becomes one byte, padded to 8 bits. Example: "3A" is 58,
            // which is "111010", padded to "00111010".
            byteValue=Integer.parseInt(hex_string.substring(2*i,(2*i)+2), 16);
            byteBits= Integer.toBinaryString(byteValue);
            byteBits= zero_pad_bin_char( byteBits );
            if(i==0)
            {
                binary=byteBits;
            }
            else{
                binary=binary+byteBits;
            }

            i++;
        }

        return binary;
    }
    /**
     * Adds leading zeros up to 8 characters; the loop builds padding with exactly 8-length zeros.
     * Example: "101" gets 5 zeros and becomes "00000101".
     */
    public  String zero_pad_bin_char(String  bin_char){
        int length= bin_char.length();
        if(length==8)
        {
            return bin_char;
        }
        else{
            String padding="0",padded="";
            int count=1;
            int padLength= 8-length;
            while(count<padLength)
            {
                padding=padding+"0";
                count++;
            }
            padded=padding+bin_char;
            return padded;
        }

    }

    /**
     * Back never leaves the screen directly; confirmar decides whether to ask first.
     */
    @Override
    public void onBackPressed()
    {
        confirmar();

    }
    /**
     * Opens the detail dialog over productoModels. Its send button goes to movimentos, and its
     * checkbox checks or unchecks every group at once, which is what decides what gets sent.
     */
    public void detalle(View V)
    {
        if(listProdData != null) {

            final android.app.Dialog dialog = new android.app.Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_detalle_estacion_movil);
            dialog.show();

            ImageView imageView_cerrar = (ImageView) dialog.findViewById(R.id.imageView_cerrar);
            ListView list_estacion = (ListView) dialog.findViewById(R.id.list_estacion);
            CheckBox select_checkB = (CheckBox) dialog.findViewById(R.id.selecCheckB);

            imageView_cerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button button_enviar =(Button)dialog.findViewById(R.id.button_enviar);
            Button button_cancelar =(Button)dialog.findViewById(R.id.button_cancelar);

            button_cancelar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

            button_enviar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    movimentos(v);
                }
            });
            // Replaces the field, so later notifyDataSetChanged calls from escaneados refresh this
            // dialog's list.
            adapterListEstacion = new adapterListEstacion(productoModels, this);
            list_estacion.setAdapter(adapterListEstacion);
            select_checkB.setVisibility(View.VISIBLE);
            // Sets the check flag on every group and refreshes the list. movimentos sends only the
            // groups whose flag is true.
            select_checkB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    List<ProductoData> list = new ArrayList<>();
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
        }
        else
        {
            Toast.makeText(this, R.string.msg_tid, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * With tags scanned, asks for confirmation before going back to TransferenciaDestinoActivity;
     * with none, goes back at once. Either way only the client and user are passed, and the
     * scanned lists are discarded.
     */
    public void confirmar()
    {
        if(listProdData !=null &&  listProdData.size()> 0) {

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_confirmacion_regreso);
            dialog.show();

            Button button_confirmar = (Button) dialog.findViewById(R.id.button_confirmar);

            Button button_cancelar = (Button) dialog.findViewById(R.id.button_cancelar);

            button_cancelar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

            button_confirmar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    activityIntentRegresar.putExtra("Cliente", cliente);
                    activityIntentRegresar.putExtra("UsuarioDto", usuarioDto);
                    startActivity(activityIntentRegresar);
                    finish();
                }


            });
        }
        else
        {
            activityIntentRegresar.putExtra("Cliente", cliente);
            activityIntentRegresar.putExtra("UsuarioDto", usuarioDto);
            startActivity(activityIntentRegresar);
            finish();
        }

    }
    /**
     * Runs one ping to the host in the resources. waitFor blocks the calling thread, here the UI
     * thread, until ping exits; -w 2 caps that at about two seconds. Exit code 0 means reachable,
     * and any exception means offline.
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
     * Shows the progress dialog and posts the transfer asynchronously. The result both dismisses
     * that dialog and decides whether the scanned data is cleared.
     */
    private void loadJSONSetTransferencia(AltaTransferenciaDto altaTransferencia)
    {
        GsonBuilder gsonb = new GsonBuilder();
        // This Gson serializes the request body, so its Java field names are sent converted to
        // lower case with underscores.
        gsonb.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = gsonb.create();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();


        ConsumoWSMovil service = retrofit.create(ConsumoWSMovil.class);

        Call<Boolean> warehouseResponseCall = service.setTransferencia(usuarioDto.getToken(), altaTransferencia);

        // enqueue returns at once. Retrofit delivers onResponse and onFailure on the Android main
        // thread, so they can update views and start activities.
        warehouseResponseCall.enqueue(new retrofit2.Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                try {
                    // Error bodies are read with a default Gson. Every status, and an error body
                    // that is empty or not JSON, shows the same maintenance message, and the
                    // screen stays open with the scanned tags.
                    if (response.errorBody() != null) {
                        JsonParser jsonParser = new JsonParser();
                        JsonElement jsonErrorElement = jsonParser.parse(response.errorBody().string());
                        ErrorResponse errorResponse = new Gson().fromJson(jsonErrorElement, ErrorResponse.class);

                        switch (errorResponse == null ? 0 : errorResponse.getStatus()) {
                            case 401:
                                Toast.makeText(TransferenciaInicioActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:
                                Toast.makeText(TransferenciaInicioActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;

                            default:
                                Toast.makeText(TransferenciaInicioActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                        }

                    }
                    else {
                        // Any response without an error body clears both lists and the total, even
                        // when the body is false or null.
                        listProdData.clear();
                        productoModels.clear();
                        txtTotal.setText("0");
                        // Only a true body means the transfer was registered.
                        Boolean exito = response.body();
                        if (exito != null && exito) {
                            Toast.makeText(TransferenciaInicioActivity.this, R.string.exito_Salida, Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                        else
                        {
                            Toast.makeText(TransferenciaInicioActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                        // Both the true and the false outcome return to the menu; only the toast
                        // differs.
                        activityIntentRegreso.putExtra("Cliente", cliente);
                        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
                        startActivity(activityIntentRegreso);
                        finish();

                    }

                } catch (IOException | JsonParseException e) {
                    Toast.makeText(TransferenciaInicioActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {

                // A network failure also returns to the menu, after telling the user.
                Toast.makeText(TransferenciaInicioActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                activityIntentRegreso.putExtra("Cliente", cliente);
                activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
                startActivity(activityIntentRegreso);
                finish();
                progressDialog.dismiss();

            }
        });


    }

    /**
     * Sends one tag per EPC of each checked group. Unchecked groups are neither sent nor kept,
     * because all lists are cleared once the server answers without an error.
     */
    public  void movimentos(View v)
    {
        // The ping check runs first, so with no connection nothing is built and only a toast is
        // shown.
        if(isOnlineNet()) {
            if (listProdData == null || comisionadoOrigen == null || comisionadoDestino == null) {
                Toast.makeText(this, R.string.producto_seleccion, Toast.LENGTH_SHORT).show();
            } else {

                List<ProductoData> productoData = new ArrayList<>();
                for (ProductoData cart : productoModels)
                {
                    // Example: group A is checked with e1 and e2, and group B is unchecked with
                    // e3. Two entries are built, and the tags sent are [e1, e2].
                    if (cart.isCheck()==true)
                    {
                        for (String epcs : cart.getEpcs())
                        {
                            ProductoData productoData1 =  new ProductoData();
                            productoData1.setMarca(cart.getMarca());
                            productoData1.setNombre(cart.getNombre());
                            productoData1.setEpc(epcs);
                            productoData.add(productoData1);

                        }
                    }
                }
                if (productoData.isEmpty() != true) {
                    AltaTransferenciaDto altaTransferencia = new AltaTransferenciaDto();
                    List<String> altaTransferenciass = new ArrayList<>();
                    for (ProductoData prod : productoData) {
                        altaTransferenciass.add(prod.getEpc());
                    }
                    altaTransferencia.setCodigo(codigo);
                    // The comisionado ids are strings here, so an id that is not numeric makes
                    // parseLong throw before anything is sent.
                    altaTransferencia.setIdcomisionadodestino(Long.parseLong(comisionadoDestino.getId()));
                    altaTransferencia.setIdcomisionadoorigen(Long.parseLong(comisionadoOrigen.getId()));
                    altaTransferencia.setTags(altaTransferenciass);

                    loadJSONSetTransferencia(altaTransferencia);
                    altaTransferenciass.clear();
                    productoData.clear();
                    // The scanned lists are cleared in loadJSONSetTransferencia once the server
                    // answers without an error, so a failed send keeps them to send again.
                } else {
                    Toast.makeText(this, R.string.producto_seleccion, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else
        {
            Toast.makeText(this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
        }



    }

}
