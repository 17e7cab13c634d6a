/*
 * Runs a station scanning screen that reads UHF RFID tags, resolves each tag to a product and
 * sends the chosen tags' EPCs to a server as movements for the station. Pressing the read button
 * starts inventory on the reader, and TagThread polls the reader buffer and posts each tag to
 * handler on the UI thread. escaneados decodes the EPC's company and item numbers (SGTIN-96 or
 * GID-96 header), looks the product up in the local database, keeps one row per distinct EPC in
 * listProdData and one grouped row per product in productoModels, which the list adapter shows.
 * movimentos turns every EPC of the checked products into a MovimientosTag, and
 * loadJSONSetMovimiento posts them with Retrofit, removing them from both lists once the server
 * confirms. loopFlag is shared by the UI thread and TagThread to run or end the polling loop, and
 * onDestroy clears it before freeing the reader.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.estacionmovil;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Expects the extras UsuarioDto, Cliente, Comisionado and Estacion in its starting intent, and
 * acts as the listener of its own select-all checkbox.
 */
public class EstacionMovilLectorActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Built once in onCreate and reused by menuDos, which adds the user and client extras before
     * starting it.
     */
    private Intent activityIntentMenu;

    private UsuarioDto usuarioDto;
    private Cliente cliente;
    private Comisionado comisionado;
    private Estacion estacion;
    private Button button_leerTag;
    private Button button_enviar;
    private TextView txt_comisionado;
    private TextView txt_estacion;
    private Map<String, String> tagList;
    private ArrayList<String> epcList;
    private TextView txt_inicie_escaneo;
    private TextView txt_leyenda_inicie_escaneo;
    private ImageView imageView_lector;
    private ImageView imageview_menu;
    private LinearLayout layout_leyenda_inicio;
    private ListView list_estacion;
    private TextView txtTotal;
    private TextView lb_item;
    private adapterListEstacion adapterListEstacion;
    /**
     * Shown for the duration of a send; every response and failure path in loadJSONSetMovimiento
     * dismisses it.
     */
    private ProgressDialog progressDialog = null;
    private ProgressDialog progressDialoglector = null;
    /**
     * One row per product, holding a count in cantidad and the list of its EPCs; the list adapter
     * displays it and movimentos reads its check flags.
     */
    private List<ProductoData> productoModels;
    /**
     * EPCs consulted by verificarepcs before a tag is decoded; movimentos empties it after
     * starting each send.
     */
    private List<String> epcs;
    /**
     * One entry per distinct EPC accepted by escaneados, so its size is the total shown in
     * txtTotal.
     */
    List<ProductoData> listProdData;
    //Portable UHF reader
    public RFIDWithUHFUART mReader;
    //CheckBox
    private CheckBox selecCheckB;
    /**
     * Null until the first successful startScan. It is set on the UI thread and read in
     * TagThread's loop, and setting it to false ends that loop.
     */
    Boolean loopFlag;
    //demusica
    public SoundPool sp;
    public int flujodemusica;
    //DAO
    private DatabaseAccess db;

    /**
     * Receives the tags read by {@link TagThread} and hands their EPC to
     * {@link #escaneados(String)} on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only TagThread sends messages here, so obj always holds a UHFTAGInfo; the handler
            // was created on the UI thread, so escaneados runs there and may touch views.
            UHFTAGInfo tagInfo = (UHFTAGInfo) msg.obj;
            escaneados(tagInfo.getEPC());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estacion_movil_lector);
        // Locks the screen to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Intents
        activityIntentMenu = new Intent(this, MenuActivity.class);
        //TextView
        txt_comisionado = (TextView) findViewById(R.id.txt_comisionado);
        txt_estacion = (TextView) findViewById(R.id.txt_estacion);
        txt_inicie_escaneo = (TextView) findViewById(R.id.lb_inicie_escaneo);
        txt_leyenda_inicie_escaneo = (TextView) findViewById(R.id.lb_inicie_escaneo_leyenda);
        //imageview
        imageView_lector = (ImageView) findViewById(R.id.imageView_lector);
        //LinearLayout
        layout_leyenda_inicio = (LinearLayout) findViewById(R.id.layout_leyenda_inicio);
        //ListView
        list_estacion = (ListView) findViewById(R.id.list_estacion);
        //TetViews
        txtTotal = (TextView) findViewById(R.id.txtTotal);
        lb_item = (TextView) findViewById(R.id.lb_item);
        //Agregar contadores a 0
        txtTotal.setText("0");
        //botones
        button_enviar = (Button) findViewById(R.id.button_enviar);
        //selecCheckB
        selecCheckB = (CheckBox) findViewById(R.id.selecCheckB);
        // The activity itself handles check changes; the checkbox is hidden again right below when
        // the product list starts out empty.
        selecCheckB.setOnCheckedChangeListener(this);
        selecCheckB.setVisibility(View.VISIBLE);
        //DAO
        db = DatabaseAccess.getInstance(this);
        //intent recibidos
        Intent intent = getIntent();
        // Each extra is cast from its serialized form; comisionado and estacion are dereferenced a
        // few lines down without null checks, so the caller must supply both.
        usuarioDto = (UsuarioDto) intent.getSerializableExtra("UsuarioDto");
        cliente = (Cliente) intent.getSerializableExtra("Cliente");
        comisionado = (Comisionado) intent.getSerializableExtra("Comisionado");
        estacion = (Estacion) intent.getSerializableExtra("Estacion");
        epcs = new ArrayList<>();
        //BotonesLector
        button_leerTag = findViewById(R.id.button_leerTag);
        //Agregar textos
        txt_comisionado.setText(comisionado.getNombre());
        txt_estacion.setText(estacion.getNombre());
        //instancia para lectura de la lista de productos
        productoModels = new ArrayList<ProductoData>();
        //lectura de etiquetas
        if (tagList == null) {

            tagList = new HashMap<String, String>();
        }
        if (epcList == null) {

            epcList = new ArrayList<String>();
        }
        listProdData = new ArrayList<>();
        // The adapter is bound to the same productoModels list that escaneados later fills.
        adapterListEstacion = new adapterListEstacion(productoModels, this);
        list_estacion.setAdapter(adapterListEstacion);

        // productoModels was just created, so on creation the legend is shown and the table is
        // hidden.
        if (productoModels.isEmpty()) {
            mostarLeyenda();
            ocultarTabla();

        } else {
            mostarTabla();
            ocultarLeyenda();
        }
        //Progres
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.enviando_información));
        // The dialog stays up until a send callback dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        //estaado de lector
        try {
            // The reader is powered on only if it is not already, and the power and link settings
            // are applied on every creation. If any of these calls throws, a toast appears; if
            // getInstance itself threw, mReader stays null and the read button does nothing.
            mReader = RFIDWithUHFUART.getInstance();
            if (!mReader.isPowerOn()) {
                mReader.init();
            }
            mReader.setPower(30);
            mReader.setRFLink(1);
        } catch (Exception e) {
            Toast.makeText(EstacionMovilLectorActivity.this, R.string.estado_lector, Toast.LENGTH_LONG).show();
        }
        //musica
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        flujodemusica = sp.load(EstacionMovilLectorActivity.this, R.raw.detect_snd, 0);

    }

    /**
     * Returns to the menu with the user and client and closes this screen, so the current scan
     * results are dropped.
     */
    public void menuDos(View view) {
        activityIntentMenu.putExtra("UsuarioDto", usuarioDto);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        finish();
    }

    public void onClear() {
        tagList.clear();
        epcList.clear();
    }

    /**
     * Leer Tag En Automatico
     * @param view
     */
    public void play(View view) {
            // The button label holds the scan state: the read label means idle. Without a reader
            // the button does nothing.
            if (button_leerTag.getText().equals(getString(R.string.leerTag))) {
                if (mReader != null) {
                    startScan();
                }
            } else {
                stopScan();
            }

    }

    /**
     * Method for scaning.
     */
    private void startScan() {
        // Only when the reader accepts the inventory request does the button switch to its stop
        // label and red color and the polling thread start.
        boolean result = mReader.startInventoryTag();
        if (result) {
            button_leerTag.setText(getString(R.string.detener));
            button_leerTag.setBackground(getDrawable(R.color.rojo));
            // Set before the thread starts, so the thread's first loop check passes.
            loopFlag = true;
            new TagThread().start();
        } else {
            // No thread is started on failure, and the label stays on read, so the next press
            // tries again.
            mReader.stopInventory();
        }
    }

    private void stopInventory() {
        // Does nothing unless a scan is running; the flag is cleared first so TagThread leaves its
        // loop whatever the reader returns.
        if (loopFlag) {
            loopFlag = false;
            boolean result = mReader.stopInventory();
            // The button goes back to its read label and primary color only when the reader
            // confirms the stop.
            if (result) {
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

        //cerra conexion de lector
        if (mReader != null) {
            // Ends a running scan's TagThread, then releases the reader before the activity goes
            // away. mReader is null here only if getInstance threw.
            loopFlag = false;
            mReader.free();
        }
        super.onDestroy();
    }

    ;

    //for use leyendas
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
        list_estacion.setVisibility(View.GONE);
        lb_item.setVisibility(View.GONE);
        selecCheckB.setVisibility(View.GONE);
    }

    private void mostarTabla() {
        txtTotal.setVisibility(View.VISIBLE);
        list_estacion.setVisibility(View.VISIBLE);
        lb_item.setVisibility(View.VISIBLE);
        selecCheckB.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking marks every product for sending; unchecking clears every mark.
        if (buttonView == selecCheckB) {
            // This local list shadows the field of the same name, so the per-EPC list is untouched
            // here.
            List<ProductoData> listProdData = new ArrayList<>();
            if (isChecked == true) {
                if (productoModels != null) {
                    for (int i = 0; i < productoModels.size(); i++) {
                        ProductoData p = productoModels.get(i);
                        p.setCheck(true);
                        listProdData.add(p);
                    }
                    // Detaching the adapter and binding a new one over the same product objects
                    // redraws every row with its new check state.
                    list_estacion.setAdapter(null);
                    adapterListEstacion = new adapterListEstacion(listProdData, this);
                    list_estacion.setAdapter(adapterListEstacion);
                }
            } else {
                if (productoModels != null) {
                    for (int i = 0; i < productoModels.size(); i++) {
                        ProductoData p = productoModels.get(i);
                        p.setCheck(false);
                        listProdData.add(p);
                    }
                    // Same rebinding as above, this time with every flag cleared.
                    list_estacion.setAdapter(null);
                    adapterListEstacion = new adapterListEstacion(listProdData, this);
                    list_estacion.setAdapter(adapterListEstacion);
                }
            }
        }
    }

    /**
     * Handles one read EPC: decode, database lookup, per-EPC deduplication, then grouping by
     * product name and brand. A tag whose header is not recognized, or whose product is not found
     * or has no brand, is ignored.
     */
    public void escaneados(String epc) {
        if (epc != null) {
            // EPCs already held in epcs are skipped before any decoding.
            if (!verificarepcs(epc)) {
                // Decoding uses the upper-case form, while the row built below keeps the EPC
                // exactly as the reader gave it.
                ProductoModel productoModel = DecodificarEPC(epc.toUpperCase());
                if (productoModel.getId() != null) {
                    //Conexión con la DB
                    db.open();
                    ProductoModel productoModelbd = db.getProductosEscaneo(productoModel.getId().toString(), productoModel.getidmarca().toString());
                    db.close();
                    // Size before the add, compared below to tell a new EPC from one read again.
                    int sizeListProdDatatem = listProdData.size();
                    if (productoModelbd != null) {
                        if (productoModelbd.getMarca() != null) {
                            ProductoData productoModeltemp = new ProductoData();
                            System.err.println("productoModelbd:" + productoModelbd.getNombre());
                            productoModeltemp.setMarca(productoModelbd.getMarca());
                            productoModeltemp.setNombre(productoModelbd.getNombre());
                            productoModeltemp.setEpc(epc);
                            //Agregar a la lista de tmporal
                            listProdData.add(productoModeltemp);
                            if (listProdData.size() > 0) {
                                //mostar tabla
                                mostarTabla();
                                //Ocultar Leyenda
                                ocultarLeyenda();
                                // Collapses the list by EPC, with a later entry replacing an
                                // earlier one; the rebuilt order follows the HashMap, not the read
                                // order. Reading A, B, A gives [A, B, A], then {A, B}, so the size
                                // stays 2 and the third read plays no sound.
                                Map map = new HashMap<String, ProductoData>(listProdData.size());
                                for (ProductoData pLista : listProdData) {
                                    map.put(pLista.getEpc(), pLista);
                                }
                                listProdData.clear();
                                for (Map.Entry pMap : (Set<Map.Entry>) map.entrySet()) {
                                    listProdData.add((ProductoData) pMap.getValue());
                                }
                            }
                            // The sound plays only when the deduplicated list grew, meaning the
                            // EPC is new.
                            if (sizeListProdDatatem < listProdData.size()) {
                                sp.play(flujodemusica, 1, 1, 0, 0, 1);
                            }
                            //Setear valor
                            txtTotal.setText(listProdData.size() + "");
                            //list final del producto
                            Map mapProdFinal = new HashMap<String, ProductoData>(listProdData.size());
                            //2da forma
                            for (int i = 0; i < listProdData.size(); i++) {
                                // Walks the EPC rows until it reaches the one for the current epc,
                                // then looks for a product group with the same name and brand.
                                Boolean band = false;
                                for (int j = 0; j < productoModels.size(); j++) {
                                    if (listProdData.get(i).getNombre().equals(productoModels.get(j).getNombre())) {
                                        if (listProdData.get(i).getMarca().equals(productoModels.get(j).getMarca())) {
                                            if (listProdData.get(i).getEpc().equals(epc)) {
                                                System.err.println("Epcs agregados:" + epc);
                                                // Adds the EPC to its group only while the grouped
                                                // total is below the distinct EPC count. With 3 EPCs
                                                // grouped and a new one read, size 4 > 3, so the
                                                // count rises to 4; reading an existing EPC again
                                                // keeps size 3, which is not < 3, so nothing
                                                // changes.
                                                if (verificartatales() < listProdData.size()) {
                                                    productoModels.get(j).setCantidad(productoModels.get(j).getCantidad() + 1);
                                                    List<String> epcstemp = productoModels.get(j).getEpcs();
                                                    epcstemp.add(epc);
                                                    productoModels.get(j).setEpcs(epcstemp);
                                                }
                                                band = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // No group matched the current EPC's product, so a new group
                                // starts with cantidad 1 and this EPC.
                                if (band == false) {
                                    if (listProdData.get(i).getEpc().equals(epc)) {
                                        List<String> epcs = new ArrayList<>();
                                        //Agregar Producto
                                        ProductoData productoModeltemp2 = new ProductoData();
                                        productoModeltemp2.setNombre(listProdData.get(i).getNombre());
                                        productoModeltemp2.setMarca(listProdData.get(i).getMarca());
                                        productoModeltemp2.setIdProducto(listProdData.get(i).getIdProducto());
                                        productoModeltemp2.setCantidad(1);
                                        epcs.add(epc);
                                        productoModeltemp2.setEpcs(epcs);
                                        productoModels.add(productoModeltemp2);
                                    }
                                } else {
                                    // Once the current epc was placed in an existing group, no
                                    // other row needs checking.
                                    break;
                                }
                            }
                            //Adaptador
                            adapterListEstacion = new adapterListEstacion(productoModels, this);
                            list_estacion.setAdapter(adapterListEstacion);
                            adapterListEstacion.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks every element of epcs without stopping early and returns true if any passes the
     * comparison with epc.
     */
    public boolean verificarepcs(String epc) {
        boolean band = false;
        for (String epcstemp : epcs) {
            if (epcstemp == epc)
                band = true;
        }
        return band;
    }

    /**
     * Sums cantidad over all product groups, which is the number of EPCs counted into groups so
     * far.
     */
    public int verificartatales() {
        int cantidadglo = 0;
        for (ProductoData p : productoModels) {
            cantidadglo = cantidadglo + p.getCantidad();
        }
        return cantidadglo;
    }

    /**
     * Expands the hex EPC to bits and splits it by header. With an unrecognized header, only the
     * EPC is set on the returned model. The field boundaries assume 96 bits, so an EPC shorter
     * than 24 hex digits makes the substring calls throw StringIndexOutOfBoundsException.
     */
    public ProductoModel DecodificarEPC(String epc) {
        int typecode = headerDecision(hex_to_binary(epc));
        ProductoModel productoModeltemp = new ProductoModel();
        productoModeltemp.setEpc(epc.toUpperCase());
        if (typecode == 1) {
            //TypedFilter / HeaderBin 8-10 - 3
            String typefilterfinal = hex_to_binary(epc).substring(8, 11);
            int typefilter = Integer.parseInt(typefilterfinal, 2);
            // Bits 11-13 hold the partition value, which lenghtCalculate turns into the company
            // and item reference bounds.
            int[] limits = lenghtCalculate(hex_to_binary(epc));
            /* Company */
            String companyfinal = hex_to_binary(epc).substring(limits[0], limits[1]);
            String company = String.valueOf(integerfrmbinary(companyfinal));
            productoModeltemp.setidMarca(company);
            System.out.println("Company: " + company);
            /* Item Reference */
            String itempref = hex_to_binary(epc).substring(limits[2], limits[3]);
            itempref = String.valueOf(integerfrmbinary(itempref));
            productoModeltemp.setId(Integer.parseInt(itempref));
            System.out.println("Producto: " + itempref);
            /* Serial */
            String serialfinal = hex_to_binary(epc).substring(58, 96);
            String serial = String.valueOf(integerfrmbinary(serialfinal));
            System.out.println("Serial: " + serial);
        } else if (typecode == 2) {
            /* Company Prefix / 8-35 = 28 */
            String companyfinal = hex_to_binary(epc).substring(8, 36);
            String company = String.valueOf(integerfrmbinary(companyfinal));
            productoModeltemp.setidMarca(company);
            System.out.println("Company: " + company);
            /* Item Reference / 36-59 = 24 */
            String itempref = hex_to_binary(epc).substring(36, 60);
            itempref = String.valueOf(integerfrmbinary(itempref));
            productoModeltemp.setId(Integer.parseInt(itempref));
            System.out.println("Producto: " + itempref);
            /* Serial / 60-95 = 36 */
            String serialfinal = hex_to_binary(epc).substring(60, 96);
            String serial = String.valueOf(integerfrmbinary(serialfinal));
            System.out.println("Serial: " + serial);
        }
        return productoModeltemp;
    }

    /**
     * Reads a bit string as an unsigned value, most significant bit first; any character other
     * than '1' counts as 0. For example, "1011" gives 8 + 2 + 1 = 11. Fields here are at most 40
     * bits, which a double holds exactly, so the sum loses nothing.
     */
    public long integerfrmbinary(String number) {
        long d = 0;
        for (int n = 0; n < number.length(); n++) {
            char p = number.charAt(n);
            if (p == '1') d += Math.pow(2, (number.length() - 1) - n);
        }
        return d;
    }

    /**
     * Returns {companyStart, companyEnd, itemStart, itemEnd}; the company ends where the item
     * reference begins, and the item reference always ends at 58. Partitions 0 to 6 give company
     * widths 40, 37, 34, 30, 27, 24 and 20, and 7 falls back to 20. For example, partition 5 gives
     * company 14 to 38 and item 38 to 58.
     */
    public int[] lenghtCalculate(String binary) {
        int limits[] = new int[4];
        String sliced = binary.substring(11, 14);
        int part = Integer.parseInt(sliced, 2);
        limits[0] = 14;
        limits[3] = 58;
        int typeCompany;
        switch (part) {
            case 0:
                typeCompany = 40;
                limits[1] = limits[0] + typeCompany;
                limits[2] = limits[0] + typeCompany;
                break;
            case 1:
                typeCompany = 37;
                limits[1] = limits[0] + typeCompany;
                limits[2] = limits[0] + typeCompany;
                break;
            case 2:
                typeCompany = 34;
                limits[1] = limits[0] + typeCompany;
                limits[2] = limits[0] + typeCompany;
                break;
            case 3:
                typeCompany = 30;
                limits[1] = limits[0] + typeCompany;
                limits[2] = limits[0] + typeCompany;
                break;
            case 4:
                typeCompany = 27;
                limits[1] = limits[0] + typeCompany;
                limits[2] = limits[0] + typeCompany;
                break;
            case 5:
                typeCompany = 24;
                limits[1] = limits[0] + typeCompany;
                limits[2] = limits[0] + typeCompany;
                break;
            case 6:
                typeCompany = 20;
                limits[1] = limits[0] + typeCompany;
                limits[2] = limits[0] + typeCompany;
                break;
            default:
                typeCompany = 20;
                limits[1] = limits[0] + typeCompany;
                limits[2] = limits[0] + typeCompany;
                break;
        }
        return limits;
    }

    /**
     * Returns 1 for header byte 0x30 (SGTIN-96), 2 for 0x35 (GID-96) and 0 for anything else,
     * which leaves the product id unset.
     */
    public int headerDecision(String binary) {
        int encoding = 0;
        String headerBin = binary.substring(0, 8);
        if (headerBin.equals("00110000")) {
            encoding = 1;
            System.out.println("SGTIN-96");
        } else if (headerBin.equals("00110101")) {
            encoding = 2;
            System.out.println("GID");
        }
        return encoding;
    }

    /**
     * Turns each pair of hex digits into eight bits; with an odd length, the last digit is
     * dropped. For example, "3A" parses to 58, which is "111010" and pads to "00111010". A
     * 24-digit EPC gives 96 bits; a non-hex character throws NumberFormatException.
     */
    public String hex_to_binary(String epc) {
        int no_of_nibs = epc.length() / 2;
        String binary = "";
        for (int nibble = 0; nibble < no_of_nibs; nibble++) {
            int next = nibble * 2;
            String hold = zero_pad_bin_char(Integer.toBinaryString(Integer.parseInt(epc.substring(next, next + 2), 16)));
            if (nibble == 0) {
                binary = hold;
            } else {
                binary = binary + hold;
            }
        }
        return binary;
    }

    /**
     * Left-pads a binary string with zeros to 8 characters. For "101", the seed zero plus four
     * from the loop gives "00000" + "101" = "00000101". Values from one byte never exceed 8
     * characters.
     */
    public String zero_pad_bin_char(String num) {

        int no_of_chars = num.length();
        String cp2 = "";
        if (no_of_chars == 8) {
            cp2 = num;
        } else {
            String zeros = "0";
            for (int i = 1; i < (8 - no_of_chars); i++) {
                zeros = zeros + "0";
            }
            cp2 = zeros + num;
        }
        return cp2;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Runs one ping to the host in the resources and waits for it on the calling thread; -w 2
     * limits the wait to about two seconds. Exit code 0 means a reply came back, and any exception
     * counts as offline.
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

    private void loadJSONSetMovimiento(final List<MovimientosTag> movimientosTags) {
        // Fields are serialized in lower case with underscores.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        //MostraR progres
        progressDialog.show();
        //descargando
        Retrofit retrofit = new Retrofit.Builder().baseUrl(this.getResources().getString(R.string.URL_BASE)).addConverterFactory(GsonConverterFactory.create(gson)).build();
        ConsumoWSMovil consumoWSMovil = retrofit.create(ConsumoWSMovil.class);
        for (MovimientosTag m : movimientosTags) {
            System.out.println("el envio estacion:" + m.getId());
        }
        // The session token is passed along with the movements.
        Call<Boolean> call = consumoWSMovil.setMovientos(usuarioDto.getToken(), movimientosTags);
        // The call runs asynchronously, and Retrofit delivers the callbacks on the Android main
        // thread, so toasts and view updates are allowed there.
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                try {
                    // An error body is present for non-success HTTP codes; its status decides the
                    // branch, though every branch shows the same maintenance message.
                    if (response.errorBody() != null) {
                        JsonElement jsonElement = new JsonParser().parse(response.errorBody().string());
                        ErrorResponse errorResponse = new Gson().fromJson(jsonElement, ErrorResponse.class);
                        // An empty body counts as an unknown status; a body that is not JSON is
                        // caught below.
                        int status = errorResponse != null ? errorResponse.getStatus() : 0;
                        switch (status) {
                            case 500:
                                Toast.makeText(EstacionMovilLectorActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 401:
                                Toast.makeText(EstacionMovilLectorActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                Toast.makeText(EstacionMovilLectorActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                        }
                    } else if (response.body() == true) {
                        Toast.makeText(EstacionMovilLectorActivity.this, R.string.exito_envio, Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        // Only once the server confirms are the sent EPCs taken off the screen.
                        // Unchecked products were not sent and stay, as does everything when the
                        // send fails.
                        List<String> enviados = new ArrayList<>();
                        for (MovimientosTag m : movimientosTags) {
                            enviados.add(m.getEpc());
                        }
                        ProductoData.quitarEpcs(enviados, listProdData, productoModels);
                        // Unchecking fires onCheckedChanged, which resets the flags of the products
                        // left.
                        selecCheckB.setChecked(false);
                        txtTotal.setText(listProdData.size() + "");
                        adapterListEstacion = new adapterListEstacion(productoModels, EstacionMovilLectorActivity.this);
                        list_estacion.setAdapter(adapterListEstacion);
                    } else {
                        Toast.makeText(EstacionMovilLectorActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                } catch (IOException | JsonParseException e) {
                    Toast.makeText(EstacionMovilLectorActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // A network failure keeps the products on screen to be sent again.
                Toast.makeText(EstacionMovilLectorActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Método para enviar listaProducto y epc
     *
     * @param view
     */
    public void movimentos(View view) {
        // Without a ping reply, nothing is built or sent.
        if (isOnlineNet()) {
            // A station id is required to build the movements.
            if (listProdData != null && estacion.getId() != null) {
                List<ProductoData> productoModelssetvalor = new ArrayList<>();
                /* Agregar item*/
                for (ProductoData ph : productoModels) {
                    if (ph.isCheck() == true) {
                        for (String epcs : ph.getEpcs()) {
                            ProductoData productoModelssetvalor2 = new ProductoData();
                            productoModelssetvalor2.setMarca(ph.getMarca());
                            productoModelssetvalor2.setNombre(ph.getNombre());
                            productoModelssetvalor2.setEpc(epcs);
                            productoModelssetvalor.add(productoModelssetvalor2);
                        }
                    }
                }
                if (!productoModelssetvalor.isEmpty()) {
                    List<MovimientosTag> movimientosTags = new ArrayList<>();
                    MovimientosTag movimientosTag;
                    for (ProductoData p : productoModelssetvalor) {
                        movimientosTag = new MovimientosTag();
                        movimientosTag.setEpc(p.getEpc());
                        // The station id is a string parsed as a long; a non-numeric value throws
                        // NumberFormatException.
                        movimientosTag.setId(Long.parseLong(estacion.getId()));
                        System.out.println("Valor estacion id movimiento:" + movimientosTag.getId());
                        movimientosTags.add(movimientosTag);
                    }
                    //cargado json
                    loadJSONSetMovimiento(movimientosTags);
                    //clear epcs
                    epcs.clear();
                    //clear producto data
                    productoModelssetvalor.clear();
                }
            } else {
                Toast.makeText(this, R.string.producto_seleccion, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
        }

    }

    // Thread for acquiring tag data
    class TagThread extends Thread{
        /**
         * Polls the reader buffer without pausing while loopFlag is true; a null result means no
         * tag was waiting.
         */
        public void run(){
            UHFTAGInfo tagInfo;
            while(loopFlag){
                tagInfo=mReader.readTagFromBuffer();
                if(tagInfo!=null){
                    // Each tag is handed to the UI-thread handler rather than processed on this
                    // thread.
                    Message msg = handler.obtainMessage();
                    msg.obj = tagInfo;
                    handler.sendMessage(msg);
                }
            }
        }
    }
}
