/*
 * Runs a scanning screen that reads UHF RFID tags with a handheld reader, decodes each EPC into
 * company and item numbers, looks the pair up in a local product database and groups the hits into
 * per-product rows with counts. onCreate reads the caller's extras, starts loading the reason list
 * from the web service and configures the reader. play starts TagThread, which polls the reader
 * buffer and hands each tag through handler to escaneados on the main thread. escaneados fills
 * listProdData and productoModels. detalle lets the user check rows and pick a reason, and
 * movimentos then posts the checked EPCs through loadJSONSetMovimiento before returning to the
 * menu.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.devoluciones;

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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.adapterListEstacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.DevolucionDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.MotivoDevolucionCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.RealizarDevolucionDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DevolucionLectorActivity extends AppCompatActivity {
   private ImageView imageView_lector;
   private Button button_leerTag, button_enviar;
   Button button_detalle;
    private TextView txt_comisionado, txt_estacion, lb_item, txt_titulo, txt_marca, lb_marca;
    private TextView txt_inicie_escaneo,txt_leyenda_inicie_escaneo ;
    private LinearLayout layout_leyenda_inicio;
    MediaPlayer mp;
    private TextView txtTotal;
    private adapterListEstacion adapterListEstacion;
    /**
     * One entry per distinct EPC accepted in this session (marca, nombre, epc). escaneados
     * collapses repeats by EPC, so its size is the count shown in txtTotal.
     */
    List<ProductoData> listProdData;
    /**
     * One row per product (nombre plus marca) with cantidad and the list of its EPCs. It is the
     * list the detail adapter shows, and movimentos sends the EPCs of the checked rows.
     */
    private List<ProductoData> productoModels;
    private Estacion estacion;
    /**
     * Written on the main thread and read by TagThread's loop. Setting it to false ends that loop
     * after its current poll.
     */
    Boolean loopFlag;
    /**
     * Cleared after a normal server answer. verificarepcs looks a read EPC up here before
     * escaneados processes it.
     */
    private List<String> epcs;

    private ArrayList<String> epcList;
    private Map<String,String> tagList;

    /**
     * Filled from the detail dialog just before movimentos runs, and copied into the
     * DevolucionDto.
     */
    private String comentarios;

    private Cliente cliente;
    private Comisionado comisionado;
    private UsuarioDto usuarioDto;
    private Intent activityIntentMenu , activityIntentRegresar;
    private DatabaseAccess db;
    /**
     * Name of the reason chosen in the detail dialog's spinner. It is never the prompt entry,
     * because the send button rejects that entry.
     */
    private String motivo;
    public SoundPool sp;
    /**
     * Sample id returned by sp.load in onCreate, played in escaneados whenever the distinct EPC
     * count grows.
     */
    public int flujodemusica;
    private String marca, mask;
   /**
    * Spinner items for the detail dialog: index 0 is the R.string.motivo prompt, followed by the
    * names from lstmoMotivoDevolucionCorto.
    */
   private List<String> valuesMotivos = new ArrayList<>() ;
    /**
     * Shown while a return is being posted and dismissed in every branch of that call's callbacks.
     */
    private ProgressDialog progressDialog = null;
    private ProgressDialog progressDialoglector = null;

    /**
     * Filled asynchronously by loadJSONMotivos. It stays empty until the server answers, and stays
     * empty if the call fails.
     */
    List<MotivoDevolucionCortoDto>lstmoMotivoDevolucionCorto = new ArrayList<>();


    private ImageView imageview_potencia;
    /**
     * Spinner items for the power dialog: a prompt first, then five labels that potenciaLector
     * maps to power levels.
     */
    private List<String> valuesPotencia = new ArrayList<>() ;

    private Boolean   play = false;
    /**
     * Reader handle shared by the scan methods and TagThread. It stays null only if getInstance
     * threw in onCreate.
     */
    public RFIDWithUHFUART mReader;
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estacion_movil_lector_grupo);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        activityIntentMenu= new Intent(this, MenuActivity.class);
        activityIntentRegresar= new Intent(this, DevolucionActivity.class);
        txt_comisionado =findViewById(R.id.txt_comisionado);
        txt_estacion =findViewById(R.id.txt_estacion);
        txt_marca = findViewById(R.id.txt_marca);
        lb_marca = findViewById(R.id.lb_marca);
        txt_titulo = findViewById(R.id.txt_titulo);
        txt_titulo.setText(R.string.devoluciones);
        txt_inicie_escaneo = findViewById(R.id.lb_inicie_escaneo);
        txt_leyenda_inicie_escaneo = findViewById(R.id.lb_inicie_escaneo_leyenda);
        imageView_lector = findViewById(R.id.imageView_lector);
        layout_leyenda_inicio = findViewById(R.id.layout_leyenda_inicio);
        button_leerTag = (Button) findViewById(R.id.button_leerTag);
        button_detalle = (Button) findViewById(R.id.button_detalle);
        txtTotal = findViewById(R.id.txtTotal);
        lb_item = findViewById(R.id.lb_item);
        txtTotal.setText("0");
        mp = MediaPlayer.create(this, R.raw.quietest_snd);
        button_enviar = findViewById(R.id.button_enviar);
        db = DatabaseAccess.getInstance(this);
        imageview_potencia = findViewById(R.id.imageview_potencia);

        imageview_potencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                potencia();
            }
        });
        // The caller must supply all four extras: comisionado and estacion are dereferenced a few
        // lines below, and usuarioDto and cliente are used by loadJSONMotivos.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        comisionado = (Comisionado) getIntent().getSerializableExtra("Comisionado");
        estacion = (Estacion) getIntent().getSerializableExtra("Estacion");
        // Only enqueues the request, so the reason list is usually still empty when onCreate
        // finishes.
        loadJSONMotivos();



        epcs = new ArrayList<>();
        txt_comisionado.setText(comisionado.getNombre());
        txt_estacion.setText(estacion.getNombre());
        productoModels = new ArrayList<>();
        if (tagList == null) {
            tagList = new HashMap<>();
        }
        if (epcList == null) {
            epcList = new ArrayList<>();
        }

        listProdData = new ArrayList<>();
        // The adapter wraps the same productoModels instance that escaneados later mutates, so
        // notifyDataSetChanged is enough to refresh it.
        adapterListEstacion = new adapterListEstacion(productoModels, this);



        // productoModels was just created empty, so this always takes the first branch: the scan
        // prompt is shown and the count is hidden.
        if (productoModels.isEmpty()) {
            mostarLeyenda();
            ocultarTabla();

        }else{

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
        try {
        mReader = RFIDWithUHFUART.getInstance();
        // init runs only when the module is not already powered, so reopening the screen does not
        // re-initialise a running reader.
        if (!mReader.isPowerOn()) {
            mReader.init();
        }
        // Power 30 is the same value potenciaLector uses for the "alta" label, so the screen
        // starts at the highest of the five levels.
        mReader.setPower(30);
        mReader.setFilter(1, 32, 8, "35");

        } catch (Exception e) {
            // Reached if getInstance, init, setPower or setFilter throws. If getInstance itself
            // threw, mReader stays null and startScan does nothing.
            Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();

        }
        // A single-stream pool, so overlapping detection beeps do not stack.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        flujodemusica = sp.load(this, R.raw.detect_snd, 0);
    }


    /**
     * Uses the button label as the scan state: the R.string.leerTag text means idle, and startScan
     * swaps the label to R.string.detener while scanning.
     */
    public void play(View view) {

        if(button_leerTag.getText().equals(getString(R.string.leerTag))) {



                startScan();


        }else {

            stopScan();


        }




    }
    /**
     * Starts a continuous inventory and, only if the reader accepts it, switches the button to its
     * stop look and launches a polling thread.
     */
    private void startScan() {
        // mReader is null when getInstance threw in onCreate: then the button does nothing.
        if(mReader != null && mReader.startInventoryTag()) {
            button_leerTag.setText(getString(R.string.detener));
            button_leerTag.setBackground(getDrawable(R.color.rojo));
            // The flag must be set before start() so that TagThread's first loop check sees true.
            loopFlag=true;
            new TagThread().start();
        }else if (mReader != null) {
            // A failed start still gets a stopInventory call, which leaves the reader stopped and
            // the button on its start label.
            mReader.stopInventory();

        }
    }

    /**
     * Clearing loopFlag first ends TagThread's loop. The button goes back to its start look only
     * when the reader confirms the stop; otherwise the label still reads stop, and the next tap
     * tries again but finds loopFlag already false.
     */
    private void stopInventory() {
        if(loopFlag) {
            loopFlag=false;

            if(mReader.stopInventory()) {
                button_leerTag.setText(getString(R.string.leerTag));
                button_leerTag.setBackground(getDrawable(R.color.colorPrimary));

            }
        }
    }


    private void stopScan() {

        stopInventory();


    }

    /**
     * Created while the activity is being constructed on the main thread, so handleMessage runs on
     * that thread and escaneados can touch views and lists without extra synchronisation.
     */
    Handler handler = new Handler(){


        public void handleMessage(Message msg) {
            // Only TagThread sends to this handler, so obj always holds a UHFTAGInfo.
            UHFTAGInfo tag=(UHFTAGInfo)msg.obj;
            Log.i("data", "EPC:"+tag.getEPC());
             escaneados(tag.getEPC());


        };
    };



    /**
     * Polls the reader's buffer in a tight loop for as long as loopFlag is true, forwarding each
     * tag to the main thread as one Message.
     */
    class TagThread extends Thread{

        public void run() {
            while(loopFlag) {
                UHFTAGInfo res=null;
                // A null result means no tag is waiting, and the loop simply polls again.
                res = mReader.readTagFromBuffer();

                if(res!=null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = res;
                    handler.sendMessage(msg);
                }
            }
        }
    }



    /**
     * Ends a running scan and releases the reader when the activity goes away. mReader stays null
     * if getInstance threw.
     */
    @Override
    protected void onDestroy() {
        if (mReader != null) {
            loopFlag = false;
            mReader.free();
        }
        super.onDestroy();

    }

    /**
     * Opens a dialog whose spinner offers five power labels. Saving with a real label applies it
     * through potenciaLector.
     */
    private void potencia() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_potencia_lector);
        dialog.show();
        Button button_guardar = (Button) dialog.findViewById(R.id.button_guardar);
        Button button_cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        final Spinner spinner_potencia = (Spinner) dialog.findViewById(R.id.spinner_potencia);
        // Cleared first so that opening the dialog again does not append a second copy of the
        // labels.
        valuesPotencia.clear();
        valuesPotencia.add(this.getString(R.string.potencia));
        valuesPotencia.add(this.getString(R.string.alta));
        valuesPotencia.add(this.getString(R.string.medio_alta));
        valuesPotencia.add(this.getString(R.string.medio));
        valuesPotencia.add(this.getString(R.string.medio_bajo));
        valuesPotencia.add(this.getString(R.string.bajo));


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


                // Choosing the first, prompt entry closes the dialog and leaves the power
                // unchanged.
                if (!spinner_potencia.getSelectedItem().toString().equals("Potencia:")) {
                    potenciaLector(spinner_potencia.getSelectedItem().toString());

                }
            }
        });

    }



   /**
    * Maps a label to a reader power, for example the R.string.medio label to 18. An unmatched
    * label or a null mReader changes nothing, and a reader exception only shows a toast.
    */
   private void potenciaLector(String potencia) {


        if (mReader != null){
            try {
                if (potencia.equals(this.getString(R.string.alta))) {
                    mReader.setPower(30);
                }if (potencia.equals(this.getString(R.string.medio_alta))) {
                    mReader.setPower(24);
                }if (potencia.equals(this.getString(R.string.medio))) {
                    mReader.setPower(18);
                }if (potencia.equals(this.getString(R.string.medio_bajo))) {
                    mReader.setPower(12);
                }if(potencia.equals(this.getString(R.string.bajo))){
                    mReader.setPower(6);
                }
     } catch (Exception e) {
                Toast.makeText(this,R.string.estado_lector,Toast.LENGTH_LONG).show();
         return;


        }
      }

   }



    /**
     * Returns to the menu with the user and client, and finishes this screen so it is not kept on
     * the back stack.
     */
    public void menuDos() {
        activityIntentMenu.putExtra("UsuarioDto", usuarioDto);
        activityIntentMenu.putExtra("Cliente", cliente);
        this.startActivity(activityIntentMenu);
        finish();
    }

    /**
     * Opens the detail dialog: a checkable list of productoModels, a reason spinner, a comment
     * field and a select-all box. Sending with a reason chosen stores motivo and comentarios and
     * calls movimentos.
     */
    public void detalle(View view) {
        if (listProdData != null) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_detalle_devolucion);
            dialog.show();


            ListView adapterList = (ListView) dialog.findViewById(R.id.list_estacion);
            final CheckBox checkBox_selecionarTodos = dialog.findViewById(R.id.selecCheckB);
            Button button_enviar = dialog.findViewById(R.id.button_enviar);
            Button button_cancelar = dialog.findViewById(R.id.button_cancelar);
            final EditText edt_comentarios = dialog.findViewById(R.id.edt_comentarios);
            final Spinner spinner_motivo = (Spinner) dialog.findViewById(R.id.spinner_motivo);
            // Rebuilt on every opening from the reasons loaded so far, so reasons that arrive
            // after a first opening appear on the next one.
            valuesMotivos.clear();
            valuesMotivos.add(this.getString(R.string.motivo));


            // Empty until loadJSONMotivos has answered. In that case the dialog is dismissed and a
            // toast says there are no reasons.
            if (lstmoMotivoDevolucionCorto.size() > 0) {
                for (MotivoDevolucionCortoDto motivoDevolucionCortoDto : lstmoMotivoDevolucionCorto){
                   valuesMotivos.add(motivoDevolucionCortoDto.getNombre());

                }

            }else{


                dialog.dismiss();
                Toast.makeText(DevolucionLectorActivity.this,R.string.no_existen_motivos,Toast.LENGTH_SHORT).show();




            }


            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valuesMotivos);
            adapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
            spinner_motivo.setAdapter(adapter);


            button_cancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                }
            });


            button_enviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Index 0 holds the prompt text, so comparing against it means a reason was
                    // actually picked.
                    if (!spinner_motivo.getSelectedItem().toString().equals(DevolucionLectorActivity.this.getString(R.string.motivo))) {
                        dialog.dismiss();
                        motivo = spinner_motivo.getSelectedItem().toString();
                        comentarios = edt_comentarios.getText().toString();

                        movimentos(v);
                    } else {
                        Toast.makeText(DevolucionLectorActivity.this, R.string.requerido_motivos, Toast.LENGTH_SHORT).show();
                    }
                }
            });




              // Replaces the field with a fresh adapter on the same list, so the notify calls in
              // escaneados and in the select-all handler reach the list this dialog shows.
              adapterListEstacion = new adapterListEstacion(productoModels, this);

            adapterList.setAdapter(adapterListEstacion);

            checkBox_selecionarTodos.setVisibility(View.VISIBLE);
            checkBox_selecionarTodos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {


                    List<ProductoData> asignacions = new ArrayList<>();

                    // Checking the box marks every row; unchecking clears every row, including
                    // rows that were checked one by one.
                    if (ischecked == true) {

                        if (productoModels != null) { //pregunto si es que no es null my list de productos
                            for (int i = 0; i < productoModels.size(); i++) {//rrecorro la lista
                                productoModels.get(i).setCheck(true);
                            }
                            //le avisamos al adapter que los datos cambiaron, importante cuando se cambian los datos desde otra clase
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

            Toast.makeText(DevolucionLectorActivity.this, R.string.msg_tid,  Toast.LENGTH_SHORT).show();

        }

    }


    /**
     * Back navigation: with at least one scanned EPC it asks for confirmation before leaving for
     * DevolucionActivity; with none it leaves at once. Either way the client and user are passed
     * along.
     */
    public void confirmar() {

        // Treats a null list the same as an empty one.
        if(listProdData!=null  ? listProdData.size() >0:false ){

            final Dialog dialog = new Dialog(this);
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
                    DevolucionLectorActivity.this.startActivity(activityIntentRegresar);
                    finish();

                }
            });


        }else{

            activityIntentRegresar.putExtra("Cliente", cliente);
            activityIntentRegresar.putExtra("UsuarioDto", usuarioDto);
            DevolucionLectorActivity.this.startActivity(activityIntentRegresar);
            finish();
        }
    }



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
     * Handles one read EPC on the main thread. It decodes the EPC, looks the product up locally,
     * records the EPC once in listProdData, and then either adds the EPC to the matching
     * productoModels row or creates a new row with cantidad 1.
     */
    public void escaneados(String epc) {

        ProductoModel productoModel;
        // A null EPC, or one that verificarepcs reports, is ignored.
        if (epc != null ? !verificarepcs(epc) : false) {
            productoModel = DecodificarEPC(epc.toUpperCase());
            // Decoding sets an id only for the two header types DecodificarEPC recognises, so this
            // gates out tags of any other header.
            if (productoModel.getId()!=null){

                // The database is opened and closed around each lookup, so each tag pays for one
                // open/close cycle.
                db.open();
                productoModel = db.getProductosEscaneo(productoModel.getId().toString(), productoModel.getidmarca().toString());
                db.close();
                // Count before this read, compared below to decide whether the beep plays.
                int antecibos = listProdData.size();

                // A product that is not found, or found without a marca, leaves every list
                // unchanged.
                if (productoModel != null ? productoModel.getMarca() != null : false) {
                    System.err.println("productoModelbd:" + productoModel.getNombre());

                    ProductoData productoData = new ProductoData();
                    productoData.setMarca(productoModel.getMarca());
                    productoData.setNombre(productoModel.getNombre());
                    productoData.setEpc(epc);
                    listProdData.add(productoData);

                    if (listProdData.size() > 0) {
                        mostarTabla();
                        ocultarLeyenda();
                        // Rebuilds listProdData keyed by EPC, so a repeated read collapses to one
                        // entry. For example, with [A, B] and A read again, the list briefly holds
                        // three entries and ends with two, in HashMap order rather than read
                        // order.
                        Map<String, ProductoData> newMap = new HashMap<String, ProductoData>(listProdData.size());
                        for (ProductoData product : listProdData) {
                            newMap.put(product.getEpc(), product);
                        }
                        listProdData.clear();
                        for (Map.Entry<String, ProductoData> entry : newMap.entrySet()) {
                            listProdData.add(entry.getValue());
                        }
                    }

                    txtTotal.setText(listProdData.size()  + "");

                    // The beep plays only for an EPC not seen before. In the example above the
                    // size stays 2 and no sound plays.
                    if (antecibos < listProdData.size()) {
                        sp.play(flujodemusica, 1, 1, 0, 0, 1);
                    }

                    // El primer producto coincidente con el epc leido termina la busqueda
                    buscarProductos:
                    for (int i = 0; i < listProdData.size(); i++) {
                        Boolean   productoCuantificado = false ;
                        for (int j = 0; j < productoModels.size(); j++) {
                            // A row matches when nombre and marca agree and this listProdData
                            // entry is the one for the EPC just read.
                            if (listProdData.get(i).getNombre().equals(productoModels.get(j).getNombre()) &&
                                    listProdData.get(i).getMarca().equals(productoModels.get(j).getMarca()) &&
                                    listProdData.get(i).getEpc().equals(epc)) {
                                System.err.println("Epcs agregados:" + epc);
                                // The sum of cantidad lags the distinct EPC count only when this
                                // EPC is new. For example, a row with cantidad 1 and a new EPC E2
                                // of the same product gives 1 < 2, so cantidad becomes 2 and epcs
                                // becomes [E1, E2]. A repeated EPC gives equal totals and is not
                                // counted twice.
                                if (verificartatales() < listProdData.size()) {
                                    productoModels.get(j).setCantidad( productoModels.get(j).getCantidad() + 1);
                                    productoCuantificado = true ;
                                    List<String> arrayList = productoModels.get(j).getEpcs();
                                    arrayList.add(epc);

                                    productoModels.get(j).setEpcs(arrayList);
                                }

                                // Leaves both loops as soon as the matching row is found, whether
                                // or not it was incremented.
                                break buscarProductos;
                            }

                        }

                        // No existing row matched the read EPC's product, so a new row with
                        // cantidad 1 and this single EPC is added. Only the entry carrying the
                        // read EPC can reach this branch.
                        if (!productoCuantificado && listProdData.get(i).getEpc().equals(epc)) {
                            List<String>  epcArray =  new ArrayList<>();
                            ProductoData productoNew = new ProductoData() ;
                            productoNew.setNombre(listProdData.get(i).getNombre());
                            productoNew.setMarca(listProdData.get(i).getMarca());
                            productoNew.setIdProducto(listProdData.get(i).getIdProducto());
                            productoNew.setCantidad(1);
                            epcArray.add(epc);
                            productoNew.setEpcs(epcArray);
                            productoModels.add(productoNew);
                        }
                    }

                    // Notifies the adapter that the detail dialog shows, if it is open.
                    adapterListEstacion.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Returns true when some entry of epcs matches epc under the reference comparison ==, scanning
     * the whole list without stopping early.
     */
    public boolean verificarepcs(String epc) {
        boolean sw = false;
        for (String s : epcs) {
            if (s == epc) {

                sw = true;
            }
        }
        return sw;
    }

    /**
     * Sum of cantidad over all rows of productoModels; 0 when the list is empty.
     */
    public int verificartatales() {

        int i = 0;

        for (ProductoData p : productoModels) {
            i += p.getCantidad();
        }

        return i;

    }


    /**
     * Expects an upper-case hex EPC of at least 24 characters (96 bits). A shorter one makes
     * substring throw. Only the company number (stored as idMarca) and the item number (stored as
     * id) end up in the model; the serial is computed and printed only.
     */
    public ProductoModel DecodificarEPC(String epc) { //eos son para decodificar el epc

        String hexbinario;
        hexbinario = hex_to_binary(epc);
        int headerType = headerDecision(hexbinario);
        ProductoModel producto = new ProductoModel();

        producto.setEpc(epc.toUpperCase());
        // SGTIN-96: bits 8 to 11 are the filter, and lenghtCalculate reads the partition from bits
        // 11 to 14 to find where the company prefix ends.
        if (headerType == 1) {
            int filterValue = Integer.parseInt(hexbinario.substring(8, 11), 2);
            int Partitionkey = lenghtCalculate(hexbinario)[0];
            int beginningCompanyPrefix = lenghtCalculate(hexbinario)[1];
            int beginningItemPrefix = lenghtCalculate(hexbinario)[2];
            int beginningSerial = lenghtCalculate(hexbinario)[3];
            // 58 + 38 = 96, so the serial is the last 38 bits of the 96.
            int lastSerialPosition = (beginningSerial + 38);
            // With partition 5 the company prefix spans bits 14 to 38 (24 bits) and the item spans
            // bits 38 to 58 (20 bits).
            String companyPrefix = hexbinario.substring(Partitionkey, beginningCompanyPrefix);//binario de la empresa
            long company = integerfrmbinary(companyPrefix);//lo convierto a decimal
            producto.setidMarca(String.valueOf(company));//obtengo el id empresa y lo seteo
            System.out.println("Company: " + company);
            String binaryItem = hexbinario.substring(beginningItemPrefix, beginningSerial);
            long item = integerfrmbinary(binaryItem);
            producto.setId(Integer.parseInt(String.valueOf(item)));//obtengo el string del deciaml ejemplo:5 y lo saqueo a entero ejemplo 5 = 5 no 05,015,etc a un entero (5)


            System.out.println("Producto: " + item);
            String serialBinary = hexbinario.substring(beginningSerial, lastSerialPosition);
            long serial = integerfrmbinary(serialBinary);


            System.out.println("Serial: " + serial);
        } else if (headerType == 2) {
            // GID-96 with fixed fields: 28 bits from bit 8, then 24 bits from bit 36, then a
            // 36-bit serial from bit 60 to 96.
            int beginningCompanyPrefix = 8;
            int lastCompanyPrefix = 36;
            int lastItemPrefix = 60;
            int lastSerialPosition = 96;

            String companyPrefix = hexbinario.substring(beginningCompanyPrefix, lastCompanyPrefix);
            long company = integerfrmbinary(companyPrefix);
            producto.setidMarca(String.valueOf(company));
            System.out.println("Company: " + company);
            String binaryItem = hexbinario.substring(lastCompanyPrefix, lastItemPrefix);
            long item = integerfrmbinary(binaryItem);
            producto.setId(Integer.parseInt(String.valueOf(item)));

            System.out.println("Producto: " + item);

            String serialBinary = hexbinario.substring(lastItemPrefix, lastSerialPosition);
            long serial = integerfrmbinary(serialBinary);

            System.out.println("Serial: " + serial);

        }


        return producto;
    }


    /**
     * Reads the string as an unsigned binary number, treating any character other than '1' as 0.
     * For example "1011" gives 8 + 2 + 1 = 11, and an empty string gives 0.
     */
    public long integerfrmbinary(String txt) { //recibe el binario lo pasa a entero
        long res = 0;
        for (int i = 0; i < txt.length(); i++) {
            if (txt.charAt(i) == '1') {
                res += Math.pow(2, txt.length() - 1 - i);
            }
        }
        return res;
    }

    /**
     * Returns bit offsets for an SGTIN-96 binary string: [0] is where the company prefix starts
     * (always 14), [1] is where it ends, [2] is where the item reference starts (the same as [1]),
     * and [3] is where the item reference ends and the serial starts (always 58).
     */
    public int[] lenghtCalculate(String txt) {

        int filterValues[] = new int[4];
        // The partition is the three bits after the 8-bit header and the 3-bit filter. Partition 0
        // gives a 40-bit company prefix (14 to 54), and each step shortens it down to 20 bits (14
        // to 34) at partition 6.
        int filtro = Integer.parseInt(txt.substring(11, 14), 2);

        filterValues[0] = 14;
        filterValues[3] = 58;
        switch (filtro) {
            case 0:
                filterValues[1] = 54;
                filterValues[2] = 54;
                break;
            case 1:
                filterValues[1] = 51;
                filterValues[2] = 51;
                break;
            case 2:
                filterValues[1] = 48;
                filterValues[2] = 48;
                break;
            case 3:
                filterValues[1] = 44;
                filterValues[2] = 44;
                break;
            case 4:
                filterValues[1] = 41;
                filterValues[2] = 41;
                break;
            case 5:
                filterValues[1] = 38;
                filterValues[2] = 38;
                break;
            case 6:
                filterValues[1] = 34;
                filterValues[2] = 34;
                break;
            // Partition 7 is the only value three bits can hold that is not listed above, and it
            // gets the same offsets as partition 6.
            default:
                filterValues[1] = 34;
                filterValues[2] = 34;
                break;
        }

        return filterValues;

    }

    /**
     * Looks only at the first 8 bits: 1 for SGTIN-96, 2 for GID-96, and 0 for anything else, which
     * DecodificarEPC leaves undecoded.
     */
    public int headerDecision(String txt) {

        int header = 0;
        String decidior = txt.substring(0, 8);

        if (decidior.equals("00110000")) {
            header = 1;
            System.out.println("SGTIN-96");

        } else if (decidior.equals("00110101")) {
            header = 2;
            System.out.println("GID");
        }

        return header;
    }

    /**
     * Converts two hex characters at a time into one zero-padded 8-bit group. For example "3A"
     * becomes 58, then "111010", then "00111010". A non-hex pair throws NumberFormatException.
     */
    public String hex_to_binary(String hex) {

        String bin = "";
        String binFragment = "";
        int iHex;
        // Integer division means a trailing odd character is skipped.
        for (int i = 0; i < hex.length() / 2; i++) {
            int hex1 = i * 2;
            iHex = Integer.parseInt(hex.substring(hex1, (hex1 + 2)), 16);
            binFragment = Integer.toBinaryString(iHex);
            binFragment = zero_pad_bin_char(binFragment);
            if (i == 0) {
                bin = binFragment;
            } else {
                bin += binFragment;
            }

        }

        return bin;
    }

    /**
     * Left-pads a binary string to 8 characters. For "101" (length 3) padding starts as one "0",
     * and the loop adds four more for j = 1 to 4, giving "00000101".
     */
    public String zero_pad_bin_char(String binary_chunk_str) {

        String padding = "";
        int str_len;
        str_len = binary_chunk_str.length();
        if (str_len == 8) {
            return binary_chunk_str;
        }
        padding = "0";
        for (int j = 1; j < (8 - str_len); j++) {
            padding += "0";
        }
        padding += binary_chunk_str;
        return padding;

    }


    /**
     * Routes the system back action through confirmar, so the confirmation dialog also guards this
     * path.
     */
    @Override
    public void onBackPressed() {
        confirmar();
    }




    /**
     * Runs the system ping once with a 2-second deadline and treats exit code 0 as online. It
     * blocks the calling thread until ping exits, and any exception counts as offline.
     */
    public Boolean isOnlineNet() {

        try {
            Process p = java.lang.Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));

            int val           = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;


    }


    /**
     * Posts the return. Retrofit delivers enqueue callbacks on the main thread on Android, so the
     * toasts and dialogs are touched from there. Every error status, an error body that is empty
     * or not JSON, and a network failure show the same message and keep the scanned rows. On a
     * normal body the scanned rows are cleared and the user always goes back to the menu, whether
     * errores is empty or not.
     */
    private void loadJSONSetMovimiento(DevolucionDto devolucionDto) {
        // Snake-case naming makes camelCase DTO fields map to lower_case JSON keys in both
        // directions.
        Gson gson = new GsonBuilder()

                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();


        progressDialog.show();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ConsumoWSMovil usuarioApi = retrofit.create(ConsumoWSMovil.class);

        // The session token from the user passed in by the caller goes with every send.
        Call<RealizarDevolucionDto> call = usuarioApi.setDevolucion(usuarioDto.getToken(), devolucionDto);

        call.enqueue(new Callback<RealizarDevolucionDto>() {


            @Override
            public void onResponse(Call<RealizarDevolucionDto> call, Response<RealizarDevolucionDto> response) {

                try {
                    // Retrofit fills errorBody only for non-2xx responses, so this branch handles
                    // server errors.
                    if(response.errorBody()!=null){
                        JsonParser parser = new JsonParser();
                        JsonElement mJson =  parser.parse(response.errorBody().string());
                        Gson gson = new Gson();

                        ErrorResponse objError = gson.fromJson(mJson, ErrorResponse.class);
                        // A body that parses to no object maps to 0 and falls into the default
                        // branch.
                        switch (objError == null ? 0 : objError.getStatus()) {

                            case 401:
                                Toast.makeText(DevolucionLectorActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();

                                break;

                            case 500:
                                Toast.makeText(DevolucionLectorActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();

                                break;

                            default:
                                Toast.makeText(DevolucionLectorActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                Toast.makeText(DevolucionLectorActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();


                                break;
                        }

                    }else{
                        // The scan state is reset before errores is inspected, so even a reply
                        // that reports errors discards the scanned rows.
                        epcs.clear();
                        listProdData.clear();
                        productoModels.clear();
                        txtTotal.setText("0");

                        if(response.body().getErrores().size()== 0){

                            Toast.makeText(DevolucionLectorActivity.this, R.string.exito_Devolucion, Toast.LENGTH_SHORT).show();
                            menuDos();
                            progressDialog.dismiss();

                        }else{
                            Toast.makeText(DevolucionLectorActivity.this, R.string.devolucion_no_exitosa, Toast.LENGTH_SHORT).show();
                            menuDos();
                            progressDialog.dismiss();
                        }
                }
                } catch (IOException | JsonParseException e) {
                    Toast.makeText(DevolucionLectorActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }

                @Override
                public void onFailure(Call<RealizarDevolucionDto> call, Throwable t) {

                // On a network failure the scanned lists are kept, so the return can be sent again.
                Toast.makeText(DevolucionLectorActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();

            }
        });

    }


    /**
     * Needs a successful ping, and then an estacion with an id. It expands each checked row into
     * one entry per EPC and sends them with the chosen reason and comments.
     */
    public void movimentos(View view) {



        if(isOnlineNet() ){
            if (listProdData != null && estacion.getId() != null ) {

                List<ProductoData> productosSeleccionados = new ArrayList<>();
                // A checked row with cantidad 3 and epcs [E1, E2, E3] contributes three entries;
                // unchecked rows contribute nothing.
                for (ProductoData productoData : productoModels) {

                    if (productoData.isCheck()) {
                        for (String epc : productoData.getEpcs()) {
                            ProductoData productoNver = new ProductoData();
                            productoNver.setMarca(productoData.getMarca());
                            productoNver.setNombre(productoData.getNombre());
                            productoNver.setEpc(epc);
                            productosSeleccionados.add(productoNver);
                        }
                    }
                }


                    // Nothing checked means nothing is sent, and the user is asked to select
                    // products.
                    if(!productosSeleccionados.isEmpty()){
                         DevolucionDto devolucionDto = new DevolucionDto();
                         // The service takes the client as a one-element list.
                         List<Cliente> clientes = new ArrayList<>();
                         clientes.add(cliente);
                     devolucionDto.setCliente(clientes);
                    devolucionDto.setMotivo(motivo);
                    devolucionDto.setComentarios(comentarios);
                    List<String> tagse = new ArrayList<>();
                    for(ProductoData productoModel : productosSeleccionados){
                        tagse.add(productoModel.getEpc());
                    }

                devolucionDto.setEstacion(estacion);
                devolucionDto.setTagse(tagse);
                loadJSONSetMovimiento(devolucionDto);
                // tagse is a separate list, so this does not change what is sent. The scanned
                // rows are cleared only once the server answers (see loadJSONSetMovimiento).
                productosSeleccionados.clear();

            }else{

                Toast.makeText(this,R.string.producto_seleccion,Toast.LENGTH_SHORT).show();

            }

            } else {
                Toast.makeText(this,R.string.producto_seleccion,Toast.LENGTH_SHORT).show();

            }

        } else {

            Toast.makeText(this,R.string.conexion_internet , Toast.LENGTH_SHORT).show();

        }


    }


    /**
     * Fetches the return reasons for the current client, using the user's token. It is called once
     * from onCreate and fills lstmoMotivoDevolucionCorto when the reply arrives.
     */
    private void loadJSONMotivos() {
        Gson gson = new GsonBuilder()

                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ConsumoWSMovil usuarioApi = retrofit.create(ConsumoWSMovil.class);
        List<Cliente> clienteDtos = new ArrayList<>();
        clienteDtos.add(cliente);
        // The client is sent as a one-element list, as in the send request.
        Call<Collection<MotivoDevolucionCortoDto>> call = usuarioApi.getMotivo(usuarioDto.getToken(), clienteDtos);

        call.enqueue(new Callback<Collection<MotivoDevolucionCortoDto>>() {
           @Override
            public void onResponse(Call<Collection<MotivoDevolucionCortoDto>> call, Response<Collection<MotivoDevolucionCortoDto>> response) {

                try {
                    if(response.errorBody()!=null){
                        JsonParser parser = new JsonParser();
                        JsonElement mJson =  parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse error = gson.fromJson(mJson, ErrorResponse.class);
                        switch (error == null ? 0 : error.getStatus()) {

                            case 401:
                                Toast.makeText(DevolucionLectorActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();

                                break;

                            case 500:
                                Toast.makeText(DevolucionLectorActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();

                                break;

                            default:
                                Toast.makeText(DevolucionLectorActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();


                                break;
                        }

                    }else{
                        Collection<MotivoDevolucionCortoDto> lstmoMotivoDevolucionCorto2 = response.body();

                        // An empty reply leaves the list empty and tells the user there are no
                        // reasons.
                        if(lstmoMotivoDevolucionCorto2.size() > 0){
                            // Appends rather than replaces, so each successful call adds its
                            // reasons to any already stored.
                            lstmoMotivoDevolucionCorto.addAll(lstmoMotivoDevolucionCorto2);

                        }else{

                            Toast.makeText(DevolucionLectorActivity.this, R.string.no_existen_motivos, Toast.LENGTH_SHORT).show();

                        }
                    }
                } catch (IOException | JsonParseException e) {
                    Toast.makeText(DevolucionLectorActivity.this,R.string.matenimiento, Toast.LENGTH_SHORT).show();
                }
            }

            // A network failure is silent here: the list stays empty and detalle later reports
            // that there are no reasons.
            @Override
            public void onFailure(Call<Collection<MotivoDevolucionCortoDto>> call, Throwable t) {

            }
        });

    }




}
