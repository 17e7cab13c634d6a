/*
 * Scans UHF RFID tags for an order lot, matches each tag to a catalogue product and sends the
 * chosen tags to the web service. While a scan runs, TagThread polls the reader and posts each tag
 * through handler to the main thread. There escaneados decodes the EPC (SGTIN-96 or GID-96) and
 * looks the product up in the local database. A match is recorded in listProdData, one entry per
 * distinct EPC, and in productoModels, one counted group per product. The detail dialog lists
 * productoModels with check boxes; its send button runs movimentos, which expands checked groups
 * into tags, splits them into packages of at most 100, posts each through loadJSONSetMPedido and
 * returns to the menu. The reader is obtained and configured in onCreate, started and stopped
 * through play, and released in onDestroy.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.pedidos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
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
import mx.nortalor.auditc.mx.blacklight.auditc.dto.CrearPedidosDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.MovimientosTag;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ResultadoPedido;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PedidosLectorActivity extends AppCompatActivity {
    private DatabaseAccess db;
    private Intent activityIntentMenu;
    private Intent activityIntentRegresar;
    private UsuarioDto usuarioDto;
    private Cliente cliente;
    private ProgressDialog progressDialog = null;
    private ProgressDialog progressDialoglector = null;
    private Map<String, String> tagList;
    private ArrayList<String> epcList;
    //Variables de leyendas
    private TextView txt_inicie_escaneo;
    private TextView txt_leyenda_inicie_escaneo;
    private ImageView imageView_lector;
    private TextView txt_lote;
    private LinearLayout layout_leyenda_inicio;
    //Lector
    Boolean loopFlag;
    private Button button_leerTag;
    /**
     * Stays null when getInstance throws in onCreate, which is why the scan and power methods test
     * it before use.
     */
    public RFIDWithUHFUART mReader;
    private ImageView imageview_potencia;
    //TextView y lista para llenar datos del rfid
    private adapterListEstacion adapterListEstacion;
    private List<String> epcs;
    //Spinner numero de etiqueta
    private List<String> valuesPotencia = new ArrayList<>();
    //Variable para el envio de etiquetas en un solo paquete
    int paquete, indice, divisor, digitos, numero;
    int contador;
    private Cliente clienteInterno;
    private String lote;
    private Boolean bandera;

    //Musica
    public SoundPool sp;
    public int flujodemusica; //(¡sonido!)
    private Boolean play = false;
    /**
     * One entry per product, matched by name and brand, carrying its count and EPCs; it backs the
     * detail list adapter, and its check flags decide what movimentos sends.
     */
    private List<ProductoData> productoModels;
    private TextView txtTotal;
    private TextView lb_item;
    /**
     * One entry per distinct EPC read that matched a product in the local database; its size is
     * the total shown in txtTotal.
     */
    List<ProductoData> listProdData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedidos_lector);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Id de las clases
        activityIntentMenu = new Intent(this, MenuActivity.class);
        activityIntentRegresar = new Intent(this, filtroPedidosActivity.class);
        txt_lote = (TextView) findViewById(R.id.txt_lote);
        txt_inicie_escaneo = (TextView) findViewById(R.id.lb_inicie_escaneo);
        txt_leyenda_inicie_escaneo = (TextView) findViewById(R.id.lb_inicie_escaneo_leyenda);
        imageView_lector = (ImageView) findViewById(R.id.imageView_lector);
        layout_leyenda_inicio = (LinearLayout) findViewById(R.id.layout_leyenda_inicio);
        button_detalle = (Button) findViewById(R.id.button_detalle);
        button_leerTag = (Button) findViewById(R.id.button_leerTag);
        txtTotal=(TextView) findViewById(R.id.txtTotal);
        lb_item=(TextView) findViewById(R.id.lb_item);
        txtTotal.setText("0");
        //Se deja visible la variable para ingresar Poencia del lector
        imageview_potencia = (ImageView) findViewById(R.id.imageview_potencia);
        // Tapping the power icon opens the dialog that lets the user lower or raise the reader's
        // output.
        imageview_potencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                potencia();
            }
        });

        //Accesos a la base de datos
        db = DatabaseAccess.getInstance(this);
        //Datos recibidos de la pantalla anterior
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        clienteInterno = (Cliente) getIntent().getSerializableExtra("ClienteInterno");
        // The internal client and the lot read here are copied into every package that movimentos
        // sends.
        lote = (String) getIntent().getSerializableExtra("lote");
        epcs = new ArrayList<String>();
        txt_lote.setText(lote);
        productoModels=new ArrayList<>();
        //Listas para llenar datos del rfid
        if (tagList == null) {
            tagList = new HashMap<String, String>();
        }
        if (epcList == null) {
            epcList = new ArrayList<String>();
        }
        listProdData = new ArrayList<>();
        // detalle later replaces this adapter with a new one over the same list; escaneados
        // notifies whichever adapter is current.
        adapterListEstacion = new adapterListEstacion(productoModels,this);

        // productoModels was created empty just above, so at this point the start legend is shown
        // and the totals hidden; escaneados swaps them once a product is found.
        if (productoModels.isEmpty()) {
            mostarLeyenda();
            ocultarTabla();
        } else {
            mostarTabla();
            ocultarLeyenda();
        }
        //ProgressDialog para el envio de TID-LOTE
        progressDialog = new ProgressDialog(PedidosLectorActivity.this);
        progressDialog.setMessage(getString(R.string.enviando_información));
        progressDialog.setCanceledOnTouchOutside(false);
        //Inicializacion del lector RFID
        try {
            // Getting, initialising or configuring the reader may throw; the catch only reports
            // it, so later code must cope with a null or unconfigured reader.
            mReader = RFIDWithUHFUART.getInstance();
            if(!mReader.isPowerOn()){
                mReader.init();
            }
            // Starts at 30, the highest level the power dialog offers.
            mReader.setPower(30);
            // The data "35" is the hex form of the header byte 00110101 that headerDecision
            // classifies as GID.
            mReader.setFilter(1,0x20,8,"35");
            System.out.println("power:"+mReader.getPower());
        } catch (Exception ex) {
            System.out.println("error:"+ex);
            Toast.makeText(PedidosLectorActivity.this, R.string.estado_lector, Toast.LENGTH_LONG).show();
        }
        // A pool of one stream suffices for the single detection sound; flujodemusica is the sound
        // id that escaneados plays for each new EPC.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        flujodemusica = sp.load(this, R.raw.detect_snd, 0);
    }

    //Potencia del lector
    private void potencia() {
        // The dialog is built anew each time it opens, and valuesPotencia is cleared first so
        // repeated opens don't duplicate entries. Item 0 is a prompt; the other items map to power
        // levels in potenciaLector.
        final Dialog dialog = new Dialog(PedidosLectorActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_potencia_lector);
        dialog.show();
        Button buttonGuardar = dialog.findViewById(R.id.button_guardar);
        Button buttonCancelar = dialog.findViewById(R.id.button_cancelar);
        final Spinner spinner_potencia = dialog.findViewById(R.id.spinner_potencia);
        valuesPotencia.clear();
        valuesPotencia.add(getString(R.string.potencia));
        valuesPotencia.add(getString(R.string.alta));
        valuesPotencia.add(getString(R.string.medio_alta));
        valuesPotencia.add(getString(R.string.medio));
        valuesPotencia.add(getString(R.string.medio_bajo));
        valuesPotencia.add(getString(R.string.bajo));
        ArrayAdapter spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, valuesPotencia);
        spinnerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_potencia.setAdapter(spinnerAdapter);
        buttonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The prompt entry is skipped here; if its text ever differed from this literal,
                // potenciaLector would match none of its labels and leave the power unchanged.
                if (!spinner_potencia.getSelectedItem().toString().equals("Potencia:")) {
                    potenciaLector(spinner_potencia.getSelectedItem().toString());
                }
            }
        });
    }

    //Mandar potencia al lector
    private void potenciaLector(String potencia) {
        // Maps each label to a reader power, from 30 for alta down to 6 for bajo in steps of 6; a
        // label that matches none leaves the power unchanged, and nothing happens when the reader
        // was never obtained.
        if (mReader != null) {
            try {
                if (potencia.equals(getString(R.string.alta))) {
                    mReader.setPower(30);
                }
                if (potencia.equals(getString(R.string.medio_alta))) {
                    mReader.setPower(24);
                }
                if (potencia.equals(getString(R.string.medio))) {
                    mReader.setPower(18);
                }
                if (potencia.equals(getString(R.string.medio_bajo))) {
                    mReader.setPower(12);
                }
                if (potencia.equals(getString(R.string.bajo))) {
                    mReader.setPower(6);
                }
            } catch (Exception ex) {
                Toast.makeText(PedidosLectorActivity.this, R.string.estado_lector, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Goes back to the main menu with the user and client and finishes this screen; movimentos
     * calls it right after queuing the sends, so replies may arrive after this screen has
     * finished.
     */
    public void menuDos() {
        activityIntentMenu.putExtra("UsuarioDto", usuarioDto);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        finish();
    }

    //Variables para la lectura RFID
    public void onClear() {
        tagList.clear();
        epcList.clear();
    }

    /**
     * Bound from the layout. The button's own label decides the direction: while it shows the read
     * label a scan starts, and any other label stops the scan.
     */
    public void play(View view) {
        if (button_leerTag.getText().equals(getString(R.string.leerTag))) {
            startScan();
        } else {
            stopScan();
        }
    }

    /**
     * The read thread is started only if the reader accepted the inventory command. Otherwise the
     * reader is told to stop. Without a reader (getInstance threw in onCreate) nothing happens.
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
     * loopFlag is cleared before the reader is told to stop, so TagThread leaves its loop; the
     * button returns to its read state only when the reader confirms the stop.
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
        // Ends a running scan and releases the reader module when the screen is destroyed.
        if (mReader != null) {
            // Cleared before free so TagThread stops polling the reader that is being released.
            loopFlag = false;
            mReader.free();
        }
        super.onDestroy();
    }

    //Clases para el dialog detalle
    Button button_detalle;

    /**
     * The send button runs movimentos, and the checkbox marks or unmarks every product group,
     * which decides what movimentos sends.
     */
    public void detalle(View view) {
        if (listProdData!=null) {
            final Dialog dialog = new Dialog(PedidosLectorActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_detalle_estacion_movil);
            dialog.show();
            ImageView imageCerrar = dialog.findViewById(R.id.imageView_cerrar);
            ListView listaEstacion = dialog.findViewById(R.id.list_estacion);
            final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.selecCheckB);
            imageCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            Button button = dialog.findViewById(R.id.button_enviar);
            Button button2 = dialog.findViewById(R.id.button_cancelar);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    movimentos(v);
                }
            });

            //Llenado de informacion de la epc al dialog
            adapterListEstacion = new adapterListEstacion(productoModels,this);
            listaEstacion.setAdapter(adapterListEstacion);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    List<ProductoData> lista = new ArrayList<>();
                    // Select-all: sets or clears the check flag on every product group, then
                    // redraws the list so the row checkboxes follow.
                    if(isChecked){
                        if(productoModels!=null) {
                            for (int i = 0; i < productoModels.size(); i++) {
                                productoModels.get(i).setCheck(true);

                            }
                            adapterListEstacion.notifyDataSetChanged();
                        }
                    } else{
                        if(productoModels!=null) {
                            for (int i = 0; i < productoModels.size(); i++) {
                                productoModels.get(i).setCheck(false);
                            }
                            adapterListEstacion.notifyDataSetChanged();
                        }
                    }
                }
            });
        } else {
            Toast.makeText(PedidosLectorActivity.this, R.string.msg_tid, Toast.LENGTH_SHORT).show();
        }
    }

    //Se confirma que el usuario no tenga ninguna TID escaneado para evitar que se salga sin querer
    public void confirmar() {
        // With at least one product read, asks before leaving so the readings aren't lost by
        // accident; with none, it returns to the filter screen at once. Either way the client and
        // user are passed back.
        if (listProdData!=null && listProdData.size()>0) {
            final Dialog dialog = new Dialog(PedidosLectorActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_confirmacion_regreso);
            dialog.show();
            Button button3 = dialog.findViewById(R.id.button_confirmar);
            Button button4 = dialog.findViewById(R.id.button_cancelar);
            button4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    activityIntentRegresar.putExtra("Cliente", cliente);
                    activityIntentRegresar.putExtra("UsuarioDto", usuarioDto);
                    startActivity(activityIntentRegresar);
                    finish();
                }
            });
        } else {
            activityIntentRegresar.putExtra("Cliente", cliente);
            activityIntentRegresar.putExtra("UsuarioDto", usuarioDto);
            startActivity(activityIntentRegresar);
            finish();
        }
    }

    //Manjear la leyenda de las leyendas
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

    //ocultar tabla si la lista esta vacia
    private void ocultarTabla() {

        // The total and its label stay hidden until escaneados finds the first product.
        txtTotal.setVisibility(View.GONE);
        lb_item.setVisibility(View.GONE);

    }

    //Mostrar tabla si la lista no esta vacia
    private void mostarTabla() {
        txtTotal.setVisibility(View.VISIBLE);
        lb_item.setVisibility(View.VISIBLE);
    }

    //METODO CLAVE
    //Añade el epc al dialog detalle y decodifica los id
    public void escaneados(String epc) {
        // Runs on the main thread through handler for every tag the reader reports, including
        // repeated reads of the same tag.
        if (epc != null) {
            if(!verificarepcs(epc)) {
                // DecodificarEPC leaves the id null for an EPC that is neither SGTIN-96 nor GID,
                // so such tags stop at the next check.
                ProductoModel productoModel = DecodificarEPC(epc.toUpperCase());
                if (productoModel.getId() != null) {
                    //Busca por id y genera un arreglo
                    db.open();
                    // Looks the product up by decoded product id and company id; a null result, or
                    // one without a brand, means the tag isn't in the local catalogue, and it is
                    // dropped.
                    productoModel = db.getProductosEscaneo(productoModel.getId().toString(), productoModel.getidmarca().toString());
                    db.close();
                    // Size before adding, used below to tell whether this read added a new EPC.
                    int listProdatos=listProdData.size();
                    if (productoModel!=null && productoModel.getMarca()!=null ) {
                        System.err.println("productoModelbd:"+productoModel.getNombre());

                            ProductoData productoData=new ProductoData();

                            productoData.setMarca(productoModel.getMarca());
                            productoData.setNombre(productoModel.getNombre());
                            productoData.setEpc(epc);

                            // Added every time, then the list is rebuilt through a map keyed by
                            // EPC so a repeated read collapses back to one entry; the rebuilt
                            // order follows the HashMap and is unspecified.
                            listProdData.add(productoData);
                            if(listProdData.size()>0){
                                mostarTabla();
                                ocultarLeyenda();
                                Map<String,ProductoData> map=new HashMap<>((listProdData.size()));
                                for(ProductoData pro:listProdData){
                                   map.put(pro.getEpc(),pro);
                                }
                                listProdData.clear();
                                for(Map.Entry<String,ProductoData> prm:map.entrySet()) {
                                    listProdData.add(prm.getValue());
                                }

                            }

                        // Only a read that grew the deduplicated list plays the sound, so a tag
                        // held in the field beeps once.
                        if(listProdatos<listProdData.size()){
                            //audio del escaneo
                            sp.play(flujodemusica, (float) 1.0, (float) 1.0, 0, 0, (float) 1);
                        }
                        txtTotal.setText(""+listProdData.size());

                        Map<String, ProductoData> productoDataMap=new HashMap<>(listProdData.size());
                        // Only the entry whose EPC is the one just read can match, so at most one
                        // group changes. A matching group grows only when the sum of all counts is
                        // below the number of unique EPCs, meaning this EPC is new. Example: tag A
                        // of product X creates X with count 1; reading A again gives 1 not below
                        // 1, so nothing changes; tag B of X gives 1 below 2, so X becomes 2 with
                        // EPCs A and B.
                        for (int i = 0; i < listProdData.size(); i++) {
                            Boolean existe = false;
                            for (int j = 0; j < productoModels.size(); j++) {
                                if (listProdData.get(i).getNombre().equals(productoModels.get(j).getNombre()) &&
                                        listProdData.get(i).getMarca().equals(productoModels.get(j).getMarca()) &&
                                        listProdData.get(i).getEpc().equals(epc)) {
                                    System.err.println("Epcs agregados:"+epc);
                                    if(verificartatales()<listProdData.size()) {
                                        productoModels.get(j).setCantidad(productoModels.get(j).getCantidad() + 1);
                                        List<String> epcsproducto = productoModels.get(j).getEpcs();
                                        epcsproducto.add(epc);
                                        productoModels.get(j).setEpcs(epcsproducto);
                                    }
                                    existe = true;
                                    break;
                                }
                            }
                            // No group with this name and brand exists yet, so a new group starts
                            // with count 1 and this EPC as its only tag.
                            if (existe == false) {
                                if(listProdData.get(i).getEpc().equals(epc)){
                                List<String> nuevoepc=new ArrayList<>();
                                ProductoData productoModelList = new ProductoData();
                                productoModelList.setNombre(listProdData.get(i).getNombre());
                                productoModelList.setMarca(listProdData.get(i).getMarca());
                                productoModelList.setIdProducto(listProdData.get(i).getIdProducto());
                                productoModelList.setCantidad(1);
                                nuevoepc.add(epc);
                                productoModelList.setEpcs(nuevoepc);
                                productoModels.add(productoModelList);
                                }
                            }
                        }
                        // Notifies the adapter that the detail dialog shows, if it is open.
                        adapterListEstacion.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //Metodo para validar que la etiqueta leida no la vuelva agregar a la lista
    public boolean verificarepcs(String epc){
        Boolean isEpcs=false;
        for (String epcss:epcs) {
            if(epcss==epc){
                isEpcs=true;
            }
        }
        return isEpcs;
    }

    //Metodo para comparar el numero de etiquetas totales con las etiquetas escaneadas
    public int verificartatales(){
        // Sum of the counts over all groups, i.e. how many EPCs the groups already hold;
        // escaneados compares it with the unique EPC count to tell a new tag from a repeat. An
        // empty list gives 0.
        int total =0;
        for(ProductoData p:productoModels){
            total=total+p.getCantidad();
        }
        return total;
    }


    //Class hilo
    class TagThread extends Thread {
        /**
         * Polls the reader buffer in a tight loop and hands each tag to handler, so all list and
         * view work happens on the main thread; reads that return null are skipped.
         */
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

    //Decodifica el EPC
    public ProductoModel DecodificarEPC(String epc) {
        // Converts the hex EPC to bits and reads fields by bit position. SGTIN-96: header 8,
        // filter 3, partition 3, then company prefix and item reference sharing 44 bits, and
        // serial 38. GID-96: header 8, manager 28, object class 24, serial 36. The serial is only
        // printed. Any other header returns a model with only the EPC set. Needs at least 96 bits
        // (24 hex digits); a shorter EPC makes substring throw.
        String idCompany;
        String idProducto;
        String filtro;
        String serial;
        String epcbinario = hex_to_binary(epc);

        int esquema = headerDecision(epcbinario);
        ProductoModel productoModel=new ProductoModel();
        productoModel.setEpc(epc.toUpperCase());
        if (esquema == 1) {
            int[] segmentosLength;
            filtro = epcbinario.substring(8, 11);
            int filtroDec = Integer.parseInt(filtro, 2);
            // The partition bits decide where the company prefix ends and the item reference
            // begins; the item reference always ends at bit 58, where the serial starts.
            segmentosLength = lenghtCalculate(epcbinario);
            idCompany = epcbinario.substring(segmentosLength[0], segmentosLength[1]);
            idCompany = String.valueOf(integerfrmbinary(idCompany));
            productoModel.setidMarca(idCompany);
            System.out.println("Company: " + idCompany);
            idProducto = epcbinario.substring(segmentosLength[2], segmentosLength[3]);
            idProducto = String.valueOf(integerfrmbinary(idProducto));
            // The item reference is at most 24 bits in these layouts, so Integer.parseInt never
            // overflows here; the same holds for the 24-bit GID object class.
            productoModel.setId(Integer.parseInt(idProducto));
            System.out.println("Producto: " + idProducto);
            serial = epcbinario.substring(58, 96);
            serial = String.valueOf(integerfrmbinary(serial));
            System.out.println("Serial: " + serial);
        } else if (esquema == 2) {
            idCompany = epcbinario.substring(8, 36);        //informacion en la posicion 8 a la 36. (8-36)
            idCompany = String.valueOf(integerfrmbinary(idCompany));
            productoModel.setidMarca(idCompany);
            System.out.println("Company: " + idCompany);
            idProducto = epcbinario.substring(36, 60);
            idProducto = String.valueOf(integerfrmbinary(idProducto));
            productoModel.setId(Integer.parseInt(idProducto));
            System.out.println("Producto: " + idProducto);
            serial = epcbinario.substring(60, 96);
            serial = String.valueOf(integerfrmbinary(serial));
            System.out.println("Serial: " + serial);
        }
        return productoModel;
    }


    /*****METODO PARA TRANSFORMAR BINARIO A DESCIMAL, EJEMPLO 00001 - 1*****/
    public long integerfrmbinary(String binary) {
        // Adds 2 to the power of each set bit's place, most significant bit first: "101" gives 4 +
        // 1 = 5. Powers of two are exact in a double, so fields up to 38 bits convert exactly; an
        // empty string gives 0.
        long res = 0;

        int size = binary.length(); //Tomamos el tamaño(length ) del arreglo

        for (int i = 0; i < size; i++) { //Recorremos el arreglo
            if (binary.charAt(i) == '1') { //Comparamos si nuestro caracter es una letra 1
                res += Math.pow(2, (size - 1 - i)); //si cumple con la condición, hacemos la operación: res = res + 2^(size - 1 - i))
            }
        }
        return res;
    }

    /*****METODO PARA SABER EL NUMERO DE SEGMENTOS CON EL HEADER DEL EPC******/
    public int[] lenghtCalculate(String epcbinario) {
        // Returns bit offsets {company start, company end, item start, item end}. Partition p
        // (bits 11 to 14) sets the split: p = 5 gives company bits 14 to 38 (24 bits) and item
        // bits 38 to 58 (20 bits); p = 0 gives 40 and 4. The value 7 falls back to the p = 6
        // split.
        int[] segmentos = new int[4];
        int comienzo = 11;
        int fin = 14;
        int particion = Integer.parseInt(
                epcbinario.substring(comienzo, fin), 2);
        segmentos[0] = 14;        //inicio del segmento idCompany
        segmentos[3] = 58;

        switch (particion) {
            case 0:
                segmentos[1] = 54;
                segmentos[2] = 54;
                break;
            case 1:
                segmentos[1] = 51;
                segmentos[2] = 51;
                break;
            case 2:
                segmentos[1] = 48;
                segmentos[2] = 48;
                break;
            case 3:
                segmentos[1] = 44;
                segmentos[2] = 44;
                break;
            case 4:
                segmentos[1] = 41;
                segmentos[2] = 41;
                break;
            case 5:
                segmentos[1] = 38;
                segmentos[2] = 38;
                break;
            case 6:
                segmentos[1] = 34;
                segmentos[2] = 34;
                break;
            default:
                segmentos[1] = 34;
                segmentos[2] = 34;
                break;
        }

        return segmentos;
    }

    /**********METODO DE VALIDACION DEL ESQUEMA ENVIADO - BINARIOS**********/
    public int headerDecision(String epcbinario) {
        // Returns 1 for the header byte 0x30 (SGTIN-96), 2 for 0x35 (GID-96) and 0 for any other
        // byte, which DecodificarEPC leaves undecoded.
        int esquema = 0;
        int comienzo = 0;
        int fin = 8;
        String header = epcbinario.substring(comienzo, fin);
        if (header.equals("00110000")) {      //SGTIN-96
            esquema = 1;
            System.out.println("SGTIN-96");
        } else {
            if (header.equals("00110101")) { //GID
                esquema = 2;
                System.out.println("GID");
            }
        }
        return esquema;
    }

    /**********METODO PARA CONVERTIR A BINARIO   itoa******/
    public String hex_to_binary(String hex) {
        // Turns each pair of hex digits into one zero-padded 8-bit group, so 24 hex digits give 96
        // bits. An odd trailing digit is dropped, an empty string gives an empty result, and
        // non-hex digits make parseInt throw.
        int hexsize = hex.length() / 2;
        String dato = "";
        for (int i = 0; i < hexsize; ++i) {
            // trasforma de hexadecimal a binario ejemplo 2C-101100
            String temp = zero_pad_bin_char(Integer.toBinaryString(Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16)));
            if (i == 0) {
                dato = temp;
            } else {
                dato = dato + temp;
            }
        }
        return dato;
    }

    /*******METODO PARA BINARIOS DE 8 BITS********/
    public String zero_pad_bin_char(String bin) {
        // Left-pads to 8 bits. For "101100" (6 bits) the loop adds one zero after the initial one,
        // giving "00101100"; inputs longer than 8 bits don't occur, since each value is a single
        // byte.
        int binsize = bin.length();      //Tamaño del arreglo binario
        if (binsize == 8) return bin;
        String temp = "0";
        for (int i = 1; i < 8 - binsize; ++i) temp = temp + "0";
        temp = temp + bin;
        return temp;
    }

    public void onBackPressed() {
        // Back is routed through confirmar, so a back press with readings on screen asks before
        // leaving.
        confirmar();
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            UHFTAGInfo uhftagInfo = (UHFTAGInfo) msg.obj;
            escaneados(uhftagInfo.getEPC());
        }
    };

    public Boolean isOnlineNet() {

        try {
            // Sends one ping (-c 1) with a 2 second deadline (-w 2) to the host named in resources
            // and waits for it, blocking the caller; movimentos calls this on the main thread.
            Process p = java.lang.Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));

            int val = p.waitFor();
            // Exit code 0 means a reply came back; any exception, such as a failure to start ping,
            // counts as offline.
            boolean reachable = (val == 0);
            return reachable;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }


    /**
     * Implementacion retrofit
     **/
    private void loadJSONSetMPedido(CrearPedidosDto pedidosDto) {
        // Built again for each package sent; field names are serialised in lower case with
        // underscores.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil service = retrofit.create(ConsumoWSMovil.class);
        for (MovimientosTag movimientosTag : pedidosDto.getTags()) {
            System.out.println("el envio estacion:" + movimientosTag.getId());
        }
        //Se envia el pedido
        Call<ResultadoPedido> call = service.setPedidoadd(usuarioDto.getToken(), pedidosDto);
        // enqueue returns at once; replies come back later on the main thread, after movimentos
        // has finished queuing every package.
        call.enqueue(new retrofit2.Callback<ResultadoPedido>() {
            @Override
            public void onResponse(@NonNull Call<ResultadoPedido> call, @NonNull Response<ResultadoPedido> response) {
                try {
                    if (response.errorBody() != null) {
                        JsonElement error = new JsonParser().parse(response.errorBody().string());
                        Gson gson2 = new Gson();
                        ErrorResponse respuestaError = gson2.fromJson(error, ErrorResponse.class);
                        // A body that parses to JSON null gives a null ErrorResponse and falls to
                        // the default branch; every status shows the same message.
                        switch (respuestaError == null ? 0 : respuestaError.getStatus()) {
                            case 401:
                                Toast.makeText(PedidosLectorActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                break;
                            case 500:
                                Toast.makeText(PedidosLectorActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(PedidosLectorActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        ResultadoPedido resultado = response.body();
                        if (resultado != null) {
                            // paquete is read when the reply arrives, by which time movimentos has
                            // finished, so in the batched path it holds the total number of tags
                            // rather than this package's size.
                            String numeroSe= getString(R.string.se_enviaron_con_exito) + paquete;
                            Toast.makeText(PedidosLectorActivity.this, numeroSe,Toast.LENGTH_SHORT).show();

                        } else
                            Toast.makeText(PedidosLectorActivity.this, R.string.intenta_de_nuevo_tag, Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException | JsonParseException ex) {
                    // Reading the error body can throw IOException, and a body that isn't JSON
                    // throws JsonParseException; both show the maintenance message.
                    Toast.makeText(PedidosLectorActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultadoPedido> call, @NonNull Throwable t) {
                // A failed connection shows the same message as an error reply.
                Toast.makeText(PedidosLectorActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();   //Si la conexion sale mal se sale de progres bar
            }
        });
    }

    //Movimientos - Envio de las etiquetas
    public void movimentos(View view) {
        // The blocking ping check runs first; when offline, only the connection message appears
        // and nothing is sent or cleared.
        if (isOnlineNet()) {
            if (listProdData!=null) {

                // Verifica la lista de posiciones marcadas para envio
                List<ProductoData> epcstrue = new ArrayList<>();
                // Flattens every checked product group into one entry per EPC; unchecked groups
                // are left out entirely.
                for (ProductoData productoData : productoModels) {
                    if (productoData.isCheck()) {
                       for (String epc : productoData.getEpcs()) {
                           ProductoData productosdt = new ProductoData();
                           productosdt.setMarca(productoData.getMarca());
                           productosdt.setNombre(productoData.getNombre());
                           productosdt.setEpc(epc);
                           epcstrue.add(productosdt);
                        }
                    }
                }
                // When nothing is checked, the selection message is shown and all readings are
                // kept.
                if (!epcstrue.isEmpty()) {
                    List<MovimientosTag> listmovi = new ArrayList<>();
                    //Llenado de datos
                    for (ProductoData seleccionado : epcstrue) {
                        // Only the EPC is set on each tag; the client, internal client and lot
                        // travel on the package.
                        MovimientosTag tag = new MovimientosTag();
                        tag.setEpc(seleccionado.getEpc());
                        System.out.println("Valor estacion id movimiento:" + tag.getId());
                        listmovi.add(tag);
                    }
                    //Envio de datos
                    if (listmovi.size() < 101) {
                        paquete = listmovi.size();
                        CrearPedidosDto pedidosDto = new CrearPedidosDto();
                        pedidosDto.setCliente(cliente);
                        pedidosDto.setClienteinterno(clienteInterno);
                        pedidosDto.setLote(lote);
                        pedidosDto.setTags(listmovi);
                        loadJSONSetMPedido(pedidosDto);
                        menuDos();

                    } else {
                        List<MovimientosTag> listCreate = listmovi;
                        divisor = 100;
                        paquete = 0;
                        // Splits the tags into packages of 100: 250 tags give 250 / 100 + 1 = 3
                        // passes of 100, 100 and 50. paquete is the running index, and the inner
                        // condition stops each pass at the end of the list.
                        int intervalos = listmovi.size() / divisor + 1;
                        System.out.println("intervalos aqui:" + intervalos);
                        for (contador = 1; contador <= intervalos; contador++) {
                            List<MovimientosTag> tagsNuevos = new ArrayList<>();
                            tagsNuevos.clear();
                            for (int i = 0; i < divisor && paquete < listCreate.size(); i++) {
                                tagsNuevos.add(listCreate.get(paquete));

                                System.out.println("paquete aqui:" + listCreate.get(paquete).getEpc());
                                paquete++;
                            }
                            System.out.println("paquete numero:" + intervalos+"lista con"+tagsNuevos.size());
                            CrearPedidosDto pedidosDto = new CrearPedidosDto();
                            pedidosDto.setCliente(cliente);
                            pedidosDto.setClienteinterno(clienteInterno);
                            pedidosDto.setLote(lote);
                            pedidosDto.setTags(tagsNuevos);
                            loadJSONSetMPedido(pedidosDto);
                        }
                        // Leaves for the menu once every package is queued, without waiting for
                        // any reply.
                        menuDos();
                    }
                    // Clears all readings and resets the total to 0; this runs after menuDos has
                    // already asked the activity to finish.
                    epcs.clear();
                    epcstrue.clear();
                    listProdData.clear();
                    productoModels.clear();
                    txtTotal.setText("0");

                } else {
                    Toast.makeText(PedidosLectorActivity.this, R.string.producto_seleccion, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(PedidosLectorActivity.this, R.string.producto_seleccion, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(PedidosLectorActivity.this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
        }
    }

}
