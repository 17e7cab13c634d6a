/*
 * Drives a UHF RFID handheld to collect tag reads for one station and send the chosen ones to a
 * web service. onCreate takes the user, client, commissioner and station from the launching intent
 * and sets reader power and filter. play toggles an inventory whose TagThread polls the reader
 * buffer and hands each tag to the main-thread handler, which calls escaneados. escaneados decodes
 * the EPC (SGTIN-96 or GID), looks the item up in the local database and keeps listProdData with
 * one entry per distinct EPC and productoModels grouping EPCs by name and brand. detalle lets the
 * user tick groups, movimentos posts the ticked EPCs, and a server answer clears the lists and
 * returns to the menu.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.ventas;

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
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.VentaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class VentaLectorActivity extends AppCompatActivity {
    private Button button_leerTag, button_enviar;
    private adapterListEstacion adapterListEstacion;
    private UsuarioDto usuarioDto;
    private Cliente cliente;
    private String mask, marca;
    Button button_detalle;
    private LinearLayout layout_leyenda_inicio;
    /**
     * Groups of scanned products keyed by name and brand, each with a cantidad and the list of its
     * EPCs; the detail dialog's adapter shows this list and movimentos reads each group's check
     * flag.
     */
    private List<ProductoData> productoModels;
    private TextView txt_inicie_escaneo, txt_leyenda_inicie_escaneo, lb_item, lb_marca;
    private ImageView imageView_lector, imageview_potencia;
    private ProgressDialog progressDialog = null, progressDialoglector = null;
    MediaPlayer mp;
    private DatabaseAccess db;
    private List<String> valuesPotencia = new ArrayList<>();
    private Intent activityIntentMenu, activityIntentRegresar;
    private TextView txt_comisionado, txt_estacion, txtTotal, txt_marca, txt_titulo;
    private Comisionado comisionado;
    private Estacion estacion;
    private ArrayList<String> epcList;
    /**
     * EPCs that escaneados treats as already handled; cleared when the server answers without an
     * error body.
     */
    private List<String> epcs;
    public RFIDWithUHFUART mReader;
    /**
     * Shared between the UI thread and TagThread: startScan sets it true before starting the
     * thread, and stopInventory and onDestroy set it false to end the polling loop. It stays null
     * until the first successful start.
     */
    Boolean loopFlag;
    private Boolean play = false;
    private Map<String, String> tagList;
    /**
     * One ProductoData per distinct EPC that decoded and matched a database product; its size is
     * the total shown in txtTotal.
     */
    List<ProductoData> listProdData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estacion_movil_lector_grupo);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        activityIntentMenu = new Intent(VentaLectorActivity.this, MenuActivity.class);
        activityIntentRegresar = new Intent(VentaLectorActivity.this, VentaActivity.class);
        txt_comisionado = findViewById(R.id.txt_comisionado);
        txt_estacion = findViewById(R.id.txt_estacion);
        txt_marca = findViewById(R.id.txt_marca);
        lb_marca = findViewById(R.id.lb_marca);
        txt_titulo = findViewById(R.id.txt_titulo);
        txt_titulo.setText(R.string.ventas);
        txt_inicie_escaneo = findViewById(R.id.lb_inicie_escaneo);
        txt_leyenda_inicie_escaneo = findViewById(R.id.lb_inicie_escaneo_leyenda);
        imageView_lector = findViewById(R.id.imageView_lector);
        layout_leyenda_inicio = findViewById(R.id.layout_leyenda_inicio);
        button_detalle = findViewById(R.id.button_detalle);
        txtTotal = findViewById(R.id.txtTotal);
        lb_item = findViewById(R.id.lb_item);
        txtTotal.setText("0");
        mp = MediaPlayer.create(VentaLectorActivity.this, R.raw.quietest_snd);
        button_enviar = (Button) findViewById(R.id.button_enviar);
        db = DatabaseAccess.getInstance(VentaLectorActivity.this);
        button_leerTag = findViewById(R.id.button_leerTag);
        imageview_potencia = findViewById(R.id.imageview_potencia);
        imageview_potencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                potencia();
            }
        });

        // The commissioner and station extras are dereferenced right away to fill the header
        // texts, so both must be present; usuarioDto supplies the token for the send, and cliente
        // is passed on when leaving.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        comisionado = (Comisionado) getIntent().getSerializableExtra("Comisionado");
        estacion = (Estacion) getIntent().getSerializableExtra("Estacion"); //A que estacion le informacion el lector
        epcs = new ArrayList<>();
        txt_comisionado.setText(comisionado.getNombre());
        txt_estacion.setText(estacion.getNombre());
        productoModels = new ArrayList<>();
        if (tagList == null) {
            tagList = new HashMap<String, String>();
        }
        if (epcList == null) {
            epcList = new ArrayList<>();
        }

        listProdData = new ArrayList<>();
        adapterListEstacion = new adapterListEstacion(productoModels, VentaLectorActivity.this);

        // productoModels was just created empty, so the start-scanning legend is shown and the
        // count hidden until escaneados adds the first product.
        if (productoModels.isEmpty()) {
            mostarLeyenda();
            ocultarTabla();
        } else {
            mostarTabla();
            ocultarLeyenda();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.enviando_información));
        progressDialog.setCanceledOnTouchOutside(false);

        if(marca != null){
            txt_marca.setVisibility(View.VISIBLE);
            lb_marca.setVisibility(View.VISIBLE);
            txt_marca.setText(marca);
        }

        // A reader failure here only shows a toast; mReader stays null only if getInstance itself
        // threw, and startScan, potenciaLector and onDestroy check for that.
        try {
            mReader = RFIDWithUHFUART.getInstance();
            if (!mReader.isPowerOn()) {
                mReader.init();
            }
            // Power 30 is the level potenciaLector uses for the "alta" choice, so the reader
            // starts at the highest offered setting.
            mReader.setPower(30);
            // Without a mask the reader gets a fixed default filter; otherwise ponerMask picks the
            // filter length from the mask length.
            if (mask != null) {
                ponerMask(mask);
            } else {
                mReader.setFilter(1, 32, 8, "35");
            }

        } catch (Exception e) {
            Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
        }

        // A pool of one stream for the detection beep; flujodemusica is the sound id escaneados
        // plays when a new EPC is counted.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        flujodemusica = sp.load(this, R.raw.detect_snd, 0);
    }

    /**
     * The mask's character count selects the filter length in bits, four bits per hex digit: 0
     * gives 0, 4 gives 16, 9 gives 36, 13 gives 52 and 18 gives 72; any other length leaves the
     * current filter unchanged. For the odd lengths the mask must be all hex digits and a "0" is
     * appended so the data fills whole bytes, e.g. "ABCDE1234" (9 digits, 36 bits) is sent as
     * "ABCDE12340" with length 36. A 9- or 13-character mask that is not hex sets no filter.
     */
    private void ponerMask(String mask) {

        if (mask.length() == 0) {
            mReader.setFilter(1, 32, 0, mask);
        }
        if (mask.length() == 4) {
            mReader.setFilter(1, 32, 16, mask);
        }
        if (mask.length() == 9) {
            if (mask == null) return;
            if (mask.isEmpty()) return;
            if (!mask.matches("[\\da-fA-F]*")) return;//16进制
            int countN = mask.replace(" ", "").length();
            if (36 > countN * 4) return;
            if (countN % 2 == 0) return;
            mask = mask + "0";
            mReader.setFilter(1, 32, 36, mask);
        }
        if (mask.length() == 13) {
            if (mask == null) return;
            if (mask.isEmpty()) return;
            if (!mask.matches("[\\da-fA-F]*")) return;//16进制
            int countN = mask.replace(" ", "").length();
            if (52 > countN * 4) return;
            if (countN % 2 == 0) return;
            mask = mask + "0";
            mReader.setFilter(1, 32, 52, mask);
        }
        // An 18-digit mask already fills whole bytes, so it is sent unpadded with length 72 as
        // long as it is all hex.
        if (mask.length() == 18) {
            if (mask == null) return;
            if (mask.isEmpty()) return;
            if (!mask.matches("[\\da-fA-F]*")) return;//16进制
            int countN = mask.replace(" ", "").length();
            if (72 <= countN * 4 && countN % 2 != 0) {
                mask = mask + "0";
            }
            mReader.setFilter(1, 32, 72, mask);
        }
    }

    /**
     * Opens a dialog listing a prompt entry and five power levels; Save forwards the chosen text
     * to potenciaLector unless it equals the literal "Potencia:", and Cancel only closes the
     * dialog.
     */
    private void potencia() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_potencia_lector);
        dialog.show();

        Button button = dialog.findViewById(R.id.button_guardar);
        Button buttonCancelar = dialog.findViewById(R.id.button_cancelar);
        final Spinner spinner_potencia = dialog.findViewById(R.id.spinner_potencia);

        // The list is a field reused on every opening, so it is cleared first to keep the entries
        // from repeating.
        valuesPotencia.clear();
        valuesPotencia.add(getString(R.string.potencia));
        valuesPotencia.add(getString(R.string.alta));
        valuesPotencia.add(getString(R.string.medio_alta));
        valuesPotencia.add(getString(R.string.medio));
        valuesPotencia.add(getString(R.string.medio_bajo));
        valuesPotencia.add(getString(R.string.bajo));
        ArrayAdapter<String> dataAdapterPotencia = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valuesPotencia);
        dataAdapterPotencia.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_potencia.setAdapter(dataAdapterPotencia);

        buttonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (!spinner_potencia.getSelectedItem().toString().equals("Potencia:")) {
                    potenciaLector(spinner_potencia.getSelectedItem().toString());
                }
            }
        });
    }

    /**
     * Maps the chosen label to a reader power in steps of 6: alta 30, medio alta 24, medio 18,
     * medio bajo 12, bajo 6. Labels are compared with the current string resources, so any other
     * text, including the prompt entry, changes nothing. Without a reader the choice is ignored.
     */
    private void potenciaLector(String potenciaSelecionada) {
        if (mReader != null) {
            try {
                if (potenciaSelecionada.equals(getString(R.string.alta))) {
                    mReader.setPower(30);
                }
                if (potenciaSelecionada.equals(getString(R.string.medio_alta))) {
                    mReader.setPower(24);
                }
                if (potenciaSelecionada.equals(getString(R.string.medio))) {
                    mReader.setPower(18);
                }
                if (potenciaSelecionada.equals(getString(R.string.medio_bajo))) {
                    mReader.setPower(12);
                }
                if (potenciaSelecionada.equals(getString(R.string.bajo))) {
                    mReader.setPower(6);
                }

            } catch (Exception e) {
                Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns to the menu carrying the user and client, and finishes this activity so it is
     * removed from the back stack.
     */
    public void menuDos() {
        activityIntentMenu.putExtra("UsuarioDto", usuarioDto);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        finish();

    }

    /**
     * The button label is the scan state: while it reads leerTag a click starts scanning,
     * otherwise it stops. stopScan is therefore reached only after startScan changed the label,
     * which is also when loopFlag became true.
     */
    public void play(View view) {
        if (button_leerTag.getText().equals(getString(R.string.leerTag)) == true) {
            startScan();
        } else {
            stopScan();
        }
    }

    /**
     * loopFlag is set before the thread starts so its first check of the loop sees true. If the
     * inventory does not start, stopInventory is still sent so the reader is left idle. Without a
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
     * Does nothing unless a scan is running. loopFlag is cleared before asking the reader to stop,
     * so TagThread leaves its loop even when the reader reports that the stop failed; the label
     * and colour return to the idle look only when the stop succeeds.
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

    /**
     * Created on the main thread, so its messages run there; this moves each tag from TagThread
     * onto the thread that may touch the views escaneados updates.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            UHFTAGInfo tag = (UHFTAGInfo) msg.obj;
            escaneados(tag.getEPC());
        }
    };

    /**
     * Busy-polls the reader's buffer for as long as loopFlag is true, posting every non-null tag
     * as a message; a null result means the buffer is empty and the loop simply tries again.
     */
    class TagThread extends Thread {
        @Override
        public void run() {
            while (loopFlag) {
                UHFTAGInfo res = mReader.readTagFromBuffer();
                if (res != null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = res; // Asignar el objeto retornado a la propiedad obj
                    handler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Ends a running scan and releases the reader before the activity is torn down. The power
        // level and filter must be set again next time.
        if (mReader != null) {
            loopFlag = false;
            mReader.free();
        }
        super.onDestroy();
    }

    /**
     * Shows the grouped products in a dialog with a select-all box and a send button. The adapter
     * is rebuilt over productoModels and stored in the field, so reads arriving while the dialog
     * is open refresh this list. Send closes the dialog and calls movimentos, which sends only the
     * groups whose check flag is set.
     */
    public void detalle(View view) {
        if (listProdData != null) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_detalle_estacion_movil);
            dialog.show();

            ImageView imageView_cerrar = dialog.findViewById(R.id.imageView_cerrar);
            ListView list_estacion = dialog.findViewById(R.id.list_estacion);
            CheckBox selecCheckB = dialog.findViewById(R.id.selecCheckB);
            imageView_cerrar.setOnClickListener(new View.OnClickListener() {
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
                public void onClick(View view) {
                    dialog.dismiss();
                    movimentos(view);
                }
            });

            adapterListEstacion = new adapterListEstacion(productoModels, VentaLectorActivity.this);
            list_estacion.setAdapter(adapterListEstacion);
            selecCheckB.setVisibility(View.VISIBLE);
            // Ticking or unticking the box sets the check flag of every group at once and redraws
            // the list.
            selecCheckB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean cheked) {
                    final List<ProductoData> productoDatas1 = new ArrayList<>();
                    if (cheked) {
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
     * Called for Back. When at least one product has been read, a confirmation dialog stands
     * before returning to VentaActivity, since leaving finishes this activity and drops the reads;
     * with nothing read it returns at once. Either way only the client and user travel back.
     */
    public void confirmar() {

        if (listProdData != null && listProdData.size() > 0) {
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
                public void onClick(View view) {
                    dialog.dismiss();
                    activityIntentRegresar.putExtra("Cliente", cliente);
                    activityIntentRegresar.putExtra("UsuarioDto", usuarioDto);
                    startActivity(activityIntentRegresar);
                    finish();
                }
            });
        }else{
            activityIntentRegresar.putExtra("Cliente", cliente);
            activityIntentRegresar.putExtra("UsuarioDto", usuarioDto);
            startActivity(activityIntentRegresar);
            finish();
        }
    }

    /**
     * Legend and table are toggled as pairs: escaneados hides the legend and shows the count once
     * the first product is read.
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

    public SoundPool sp;
    public int flujodemusica;

    /**
     * Handles one tag read on the main thread. A read is kept only when its EPC decodes to a
     * recognised header and the database returns a product with a brand for that item and company
     * number. It is appended to listProdData, duplicates by EPC are then removed, and the beep
     * plays only when the distinct count grew. Finally the EPC joins its name-and-brand group in
     * productoModels or starts a new one. Example: EPC A of product X creates group X with
     * cantidad 1; reading A again changes nothing; a new EPC B of X gives cantidad 2 with EPCs [A,
     * B].
     */
    public void escaneados(String epc) {
        ProductoModel productoModelb = null;
        if (epc != null && verificarepcs(epc) == false) {
            ProductoModel decod = DecodificarEPC(epc.toUpperCase());
            // The database lookup needs both the item and company numbers, which DecodificarEPC
            // sets only for a recognised header.
            if (decod.getId() != null) {
                // The database is opened and closed around each single lookup.
                db.open();
                productoModelb = db.getProductosEscaneo(decod.getId().toString(), decod.getidmarca().toString());
                db.close();
                // Size before adding; because duplicates are removed before the comparison below,
                // the count grows only for an EPC not yet in the list.
                int cantidadAnterior = listProdData.size();
                if (productoModelb != null && productoModelb.getMarca() != null) {
                    System.err.println("productoModelbd:" + productoModelb.getNombre());
                    ProductoData productoData = new ProductoData();
                    productoData.setMarca(productoModelb.getMarca());
                    productoData.setNombre(productoModelb.getNombre());
                    productoData.setEpc(epc);
                    listProdData.add(productoData);

                    if (listProdData.size() > 0) {
                        mostarTabla();
                        ocultarLeyenda();

                        // Quitar lecturas repetidas del mismo EPC
                        Map<String, ProductoData> filteredProd = new HashMap<String, ProductoData>(listProdData.size());
                        for (ProductoData prod : listProdData) {
                            filteredProd.put(prod.getEpc(), prod);
                        }
                        // Rebuilding from the map keeps one entry per EPC but puts the list in
                        // hash order, so its order does not follow the reading order.
                        listProdData.clear();
                        for (Map.Entry<String, ProductoData> entry : filteredProd.entrySet()) {
                            listProdData.add(entry.getValue());
                        }
                    }
                    txtTotal.setText("" + listProdData.size());

                    if (cantidadAnterior < listProdData.size()) {
                        sp.play(flujodemusica, 1, 1, 0, 0, 1);
                    }
                    Map<String, ProductoData> filteredProd = new HashMap<String, ProductoData>(listProdData.size());
                    for (int i = 0; i < listProdData.size(); i++) {
                        boolean verificar = false;
                        for (int j = 0; j < productoModels.size(); j++) {
                            // A group matches on name and brand; only the entry for the EPC just
                            // read is considered, so earlier reads are not counted again.
                            if (listProdData.get(i).getNombre().equals(productoModels.get(j).getNombre()) && listProdData.get(i).getMarca().equals(productoModels.get(j).getMarca()) && listProdData.get(i).getEpc().equals(epc)) {
                                System.err.println("Epcs agregados:" + epc);
                                // The group grows only while the summed cantidad is below the
                                // number of distinct EPCs; a repeated read leaves both equal (e.g.
                                // 1 and 1), so the same EPC is not added twice.
                                if (verificartatales() < listProdData.size()) {
                                    productoModels.get(j).setCantidad(productoModels.get(j).getCantidad() + 1);
                                    List<String> epcs2 = productoModels.get(j).getEpcs();
                                    epcs2.add(epc);
                                    productoModels.get(j).setEpcs(epcs2);
                                }
                                verificar = true;
                                break;
                            }
                        }
                        // No group with this name and brand exists yet, so a new one starts with
                        // cantidad 1 and this single EPC.
                        if (verificar == false && listProdData.get(i).getEpc().equals(epc)) {
                            ProductoData pro = new ProductoData();
                            List<String> epcs = new ArrayList<>();
                            pro.setNombre(listProdData.get(i).getNombre());
                            pro.setMarca(listProdData.get(i).getMarca());
                            pro.setIdProducto(listProdData.get(i).getIdProducto());
                            pro.setCantidad(1);
                            epcs.add(epc);
                            pro.setEpcs(epcs);
                            productoModels.add(pro);
                        }
                    }
                    // Notifies the adapter that the detail dialog shows, if it is open.
                    adapterListEstacion.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reports whether epc is among the strings held in epcs; escaneados skips the read when it is.
     */
    public boolean verificarepcs(String epc) {
        boolean encontrado = false;
        for (String leido : this.epcs) {
            if (leido == epc) {
                encontrado = true;
            }
        }
        return encontrado;
    }

    /**
     * Sums cantidad over every group, which is the number of EPCs already placed in groups;
     * escaneados compares it with the distinct-EPC count.
     */
    public int verificartatales() {
        int total = 0;
        for (ProductoData pro : productoModels) {
            total += pro.getCantidad();
        }
        return total;
    }

    /**
     * Converts the hex EPC to bits and reads fields by bit position. For SGTIN-96 (header 1) the
     * partition at bits 11-13 sets where the company number ends and the item number begins; the
     * item always ends at bit 58, and the serial fills bits 58-96. For GID (header 2) the fields
     * are fixed: manager 8-36, product 36-60, serial 60-96. The input needs at least 24 hex digits
     * or the substring calls throw. Any other header returns a product with only the EPC set; the
     * serial is only printed.
     */
    public ProductoModel DecodificarEPC(String EPC) {

        String EPCBin = hex_to_binary(EPC);
        int header = headerDecision(EPCBin);
        ProductoModel product = new ProductoModel();
        product.setEpc(EPC.toUpperCase());
        if (header == 1) {
            int filterValue = Integer.parseInt(EPCBin.substring(8, 11), 2);
            int[] lenghts = lenghtCalculate(EPCBin);

            long company = integerfrmbinary(EPCBin.substring(lenghts[0], lenghts[1]));
            product.setidMarca(String.valueOf(company));
            System.out.println("Company: " + company);
            long item = integerfrmbinary(EPCBin.substring(lenghts[2], lenghts[3]));
            // Item fields are at most 24 bits wide (partition 6 or GID), so the cast to int keeps
            // the value.
            product.setId((int) item);
            System.out.println("Producto: " + item);
            long serial = integerfrmbinary(EPCBin.substring(58, 96));
            System.out.println("Serial: " + serial);
        } else if (header == 2) {
            long manager = integerfrmbinary(EPCBin.substring(8, 36));
            product.setidMarca(String.valueOf(manager));
            System.out.println("Company: " + manager);
            long producto = integerfrmbinary(EPCBin.substring(36, 60));
            product.setId((int) producto);
            System.out.println("Producto: " + producto);
            long serial = integerfrmbinary(EPCBin.substring(60, 96));
            System.out.println("Serial: " + serial);
        }
        return product;
    }

    /**
     * Adds a power of two for each '1', most significant bit first: "1011" gives 8 + 2 + 1 = 11.
     * Other characters count as zero and an empty string gives 0. The widest field read here is 40
     * bits, well inside the range where double powers of two are exact.
     */
    public long integerfrmbinary(String binary) {
        long decimalNumber = 0L;
        for (int i = 0; i < binary.length(); i++) {
            if (binary.charAt(i) == '1') {
                double powval = Math.pow(2, binary.length() - 1 - i);
                decimalNumber = (long) (decimalNumber + powval);
            }
        }
        return decimalNumber;
    }

    /**
     * Returns {company start, company end, item start, item end} for SGTIN-96. The partition moves
     * the company/item boundary from bit 54 at partition 0 down to bit 34 at partition 6, so the
     * company takes 40 down to 20 bits and the item the rest up to bit 58. Example: partition 5
     * gives {14, 38, 38, 58}, a 24-bit company and a 20-bit item. Partition 7 falls to the default
     * and is treated like 6.
     */
    public int[] lenghtCalculate(String EPCBin) {
        int[] l = new int[4];
        int partition = Integer.parseInt(EPCBin.substring(11, 14), 2);

        l[0] = 14;
        switch (partition) {
            case 0:
                l[1] = 54;
                l[2] = 54;
                break;
            case 1:
                l[1] = 51;
                l[2] = 51;
                break;
            case 2:
                l[1] = 48;
                l[2] = 48;
                break;
            case 3:
                l[1] = 44;
                l[2] = 44;
                break;
            case 4:
                l[1] = 41;
                l[2] = 41;
                break;
            case 5:
                l[1] = 38;
                l[2] = 38;
                break;
            case 6:
                l[1] = 34;
                l[2] = 34;
                break;
            default:
                l[1] = 34;
                l[2] = 34;
        }
        l[3] = 58;
        return l;
    }

    /**
     * Compares the first 8 bits: 00110000 is taken as SGTIN-96 (1) and 00110101 as GID (2); any
     * other header gives 0, which DecodificarEPC leaves undecoded.
     */
    public int headerDecision(String EPCBin) {
        String headerbinary = EPCBin.substring(0, 8);
        int headerDecimal = 0;

        if (headerbinary.equals("00110000")) {
            headerDecimal = 1;
            System.out.println("SGTIN-96");
        } else if (headerbinary.equals("00110101")) {
            headerDecimal = 2;
            System.out.println("GID");

        }
        return headerDecimal;
    }

    /**
     * Converts two hex digits at a time into an 8-bit group, so "3A" becomes "00111010" and a
     * 24-digit EPC becomes 96 bits. A trailing odd digit is ignored, and a pair that is not hex
     * throws NumberFormatException.
     */
    public String hex_to_binary(String hex) {
        String binary = "";
        int byteCount = hex.length() / 2;
        for (int i = 0; i < byteCount; i++) {
            if (i == 0) {
                binary = zero_pad_bin_char(Integer.toBinaryString(Integer.parseInt(hex.substring(i * 2, 2 + (i * 2)), 16)));
            } else {
                binary = binary + zero_pad_bin_char(Integer.toBinaryString(Integer.parseInt(hex.substring(i * 2, 2 + (i * 2)), 16)));
            }
        }
        return binary;
    }

    /**
     * Left-pads to 8 characters: pad starts as one zero and the loop adds 7 minus the length more,
     * e.g. "101" gets five zeros to become "00000101". Inputs here come from single bytes, so they
     * never exceed 8 characters.
     */
    public String zero_pad_bin_char(String binary) {
        int chars = 8;
        String pad = "0";
        int lenght = binary.length();
        if (lenght == chars) {
            return binary;
        } else {
            for (int i = 1; i < chars - lenght; i++) {
                pad = pad + "0";
            }
        }
        return pad + binary;
    }

    /**
     * Back goes through confirmar instead of closing the screen directly.
     */
    @Override
    public void onBackPressed() {
        confirmar();
    }

    /**
     * Runs a single ping with a two-second deadline to the host in resources and treats exit
     * status 0 as online. It blocks the calling thread until ping ends, and movimentos calls it
     * from a click. Any failure to start the process or wait for it returns false.
     */
    public Boolean isOnlineNet() {
        try {
            Process p = Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));
            int val = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Gson serialises the request with lower-case underscore field names. The progress dialog is
     * dismissed on every outcome: error body, success, parse failure or network failure.
     * Retrofit's enqueue delivers these callbacks on the main thread, so the toasts and menuDos
     * run there.
     */
    private void loadJSONSetMovimiento(VentaDto ventaDto) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        progressDialog.show();
        ConsumoWSMovil consumoWSMovil = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ConsumoWSMovil.class);

        Call<Long> response = consumoWSMovil.setVendido(usuarioDto.getToken(), ventaDto);
        response.enqueue(new retrofit2.Callback<Long>() {
            @Override
            public void onResponse(Call<Long> call, Response<Long> response) {
                try {
                    if (response.errorBody() != null) {
                        JsonElement je = new JsonParser().parse(response.errorBody().string());
                        ErrorResponse errorResponse = new Gson().fromJson(je, ErrorResponse.class);
                        // Every error status currently shows the same maintenance message, as does
                        // an empty or non-JSON error body.
                        switch (errorResponse == null ? 0 : errorResponse.getStatus()) {
                            case 401:
                                Toast.makeText(VentaLectorActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:
                                Toast.makeText(VentaLectorActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                Toast.makeText(VentaLectorActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                        }
                    } else {
                        // Reads are dropped and the count reset as soon as the server answers
                        // without an error body, whichever message follows.
                        epcs.clear();
                        listProdData.clear();
                        productoModels.clear();
                        txtTotal.setText("0");
                        // A body of 1 or more gets the success message and anything lower the
                        // other message; both end by going back to the menu.
                        if (response.body() >= 1) {
                            Toast.makeText(VentaLectorActivity.this, R.string.exito_vendido, Toast.LENGTH_SHORT).show();
                            menuDos();
                            progressDialog.dismiss();
                        } else {
                            Toast.makeText(VentaLectorActivity.this, R.string.producto_vendido, Toast.LENGTH_SHORT).show();
                            menuDos();
                            progressDialog.dismiss();
                        }
                    }
                } catch (IOException | JsonParseException e) {
                    Toast.makeText(VentaLectorActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<Long> call, Throwable t) {
                Toast.makeText(VentaLectorActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Requires connectivity first, then flattens the ticked groups into one entry per EPC and
     * collects those EPCs as the tags of a VentaDto together with the station. Example: group X
     * ticked with [A, B] and group Y unticked with [C] sends tags [A, B]. With nothing ticked it
     * shows the selection message and sends nothing.
     */
    public void movimentos(View view) {
        if (isOnlineNet()) {
            // A station without an id is reported with the same selection message as an empty
            // selection.
            if (listProdData != null && estacion.getId() != null) {
                List<ProductoData> productoData = new ArrayList<>();
                for (ProductoData productoModel : productoModels) {
                    if (productoModel.isCheck() == true) {
                        for (String product : productoModel.getEpcs()) {
                            ProductoData producto = new ProductoData();
                            producto.setMarca(productoModel.getMarca());
                            producto.setNombre(productoModel.getNombre());
                            producto.setEpc(product);
                            productoData.add(producto);
                        }
                    }
                }
                if (!productoData.isEmpty()) {
                    VentaDto ventaDto = new VentaDto();
                    List<String> epc = new ArrayList<>();
                    for (ProductoData prod : productoData) {
                        epc.add(prod.getEpc());
                    }

                    ventaDto.setEstacion(estacion);
                    ventaDto.setTags(epc);
                    loadJSONSetMovimiento(ventaDto);
                    // The scanned lists are cleared only once the server answers (see
                    // loadJSONSetMovimiento), so a failed send leaves them on screen to resend.
                    productoData.clear();
                } else {
                    Toast.makeText(VentaLectorActivity.this, R.string.producto_seleccion, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(VentaLectorActivity.this, R.string.producto_seleccion, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(VentaLectorActivity.this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
        }
    }
}
