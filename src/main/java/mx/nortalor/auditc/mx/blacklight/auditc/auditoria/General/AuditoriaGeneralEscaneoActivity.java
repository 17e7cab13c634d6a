/*
 * Runs an RFID audit scan for one audit passed in through the intent. It checks each EPC read
 * against the expected EPC groups fetched from the web service, then sends the split of existing
 * and leftover tags back to the server. While polling, a background TagThread hands each tag to
 * the main-thread handler, which updates the shared maps and counters in escaneados. Finishing
 * builds the result from those maps and returns to the pending audits screen on success.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.auditoria.General;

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
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.inicio.AuditoriaPendienteActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaFinGeneralDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comparativo;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AuditoriaGeneralEscaneoActivity extends AppCompatActivity {


    private FloatingActionButton fab;

    private UsuarioDto usuarioDto;

    private Cliente cliente;

    private ImageView imageView_lector;

    private TextView lb_item;

    private ProgressDialog progressDialog;

    public RFIDWithUHFUART mReader;

    /**
     * Shared with TagThread, whose loop runs while this is true. It is null until startScan sets
     * it, and it is cleared by stopInventory or onDestroy.
     */
    Boolean loopFlag;

    private Button button_finalizar;

    private Button button_leerTag;

    private ImageView imageview_potencia;

    private ImageView imageview_info;

    private Intent activityIntentPendientes;

    /**
     * Rebuilt each time the power dialog opens. The first entry is the prompt label, and the
     * others are the labels that potenciaLector maps to reader power values.
     */
    private List<String> valuesPotencia = new ArrayList<>();

    private Boolean play = false;

    private TextView txt_total_epc;

    private TextView txtTotal;

    private TextView txt_item_existente;

    private TextView txt_items_sobrantes;

    private AuditoriaMovil AudData;

    /**
     * Expected EPC groups returned by the comparison service. escaneados removes each EPC from its
     * group once it matches a read, so the groups shrink during the scan.
     */
    private Collection<Comparativo> comparativos;

    /**
     * Copy of the service result, used to tell whether there is exactly one group, the only case
     * in which the remaining-expected counter is shown.
     */
    private List<Comparativo> lstcomparativos;

    /**
     * Number of distinct EPC strings read so far, keyed as the reader returned them, and shown as
     * the total.
     */
    private Integer contTag;

    private MediaPlayer mp;

    /**
     * Sound id returned by SoundPool.load, played once for each newly read tag.
     */
    public int flujodemusica;

    public SoundPool sp;

    /**
     * Every EPC read, keyed by the raw string, so a repeated read of the same tag is ignored.
     */
    private Map<String, String> leidos = new HashMap<>();

    /**
     * Upper-cased EPCs that matched an expected group; these are reported as existing.
     */
    private Map<String, String> validos = new HashMap<>();

    /**
     * Upper-cased EPC of every read tag. finalizarAuditoria removes the ones also in validos,
     * leaving the leftover tags.
     */
    private Map<String, String> novalidos = new HashMap<>();

    private Integer validosint;

    private Integer novalidosint;

    /**
     * Size of the single expected group when the service returns exactly one. The remaining
     * counter shows this minus validos.size().
     */
    private int epcs = 0;

    private String mask;

    private LinearLayout layout_leyenda_inicio;

    private TextView txt_inicie_escaneo;

    private TextView txt_leyenda_inicie_escaneo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auditoria_general_escaneo);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // usuarioDto and AudData are read without checks: the token and the audit id feed both
        // service calls, and AudData also fills the info dialog.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");

        AudData = (AuditoriaMovil) getIntent().getSerializableExtra("AuditoriaMovil");

        button_finalizar = (Button) findViewById(R.id.button_finalizar);
        button_finalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizar();
            }
        });

        // The text of this button doubles as the scan state that play reads.
        button_leerTag = (Button) findViewById(R.id.button_leerTag);

        imageview_potencia = (ImageView) findViewById(R.id.imageview_potencia);
        imageview_potencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                potencia();
            }
        });

        imageview_info = (ImageView) findViewById(R.id.imageview_info);
        imageview_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                informacion();
            }
        });

        activityIntentPendientes = new Intent(this, AuditoriaPendienteActivity.class);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.cargando));
        progressDialog.setCanceledOnTouchOutside(false);

        txt_total_epc = (TextView) findViewById(R.id.txt_total_epc);
        txtTotal = (TextView) findViewById(R.id.txtTotal);
        txt_item_existente = (TextView) findViewById(R.id.txt_item_existente);
        txt_items_sobrantes = (TextView) findViewById(R.id.txt_items_sobrantes);
        // Per-scan state starts from zero here, so each new instance of the activity begins a
        // fresh count.
        leidos.clear();
        validos.clear();
        contTag = 0;
        validosint = 0;
        novalidosint = 0;

        novalidos.clear();


        lstcomparativos = new ArrayList<>();

        // Retrofit delivers the callback on the main thread, so it cannot run before onCreate
        // returns. The server mask it sets therefore replaces the default mask applied below.
        if (isOnlineNet()) {
            loadJSONCgetAuditoriaComparativo();
        } else {
            Toast.makeText(AuditoriaGeneralEscaneoActivity.this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
        }

        try {
            // If getInstance throws, mReader stays null, and the null checks in play, ponerMask,
            // potenciaLector and onDestroy guard that case.
            mReader = RFIDWithUHFUART.getInstance();

            if (!mReader.isPowerOn()) {
                mReader.init();
            }
            // Starts at the highest level potenciaLector offers (30). The default mask "35" then
            // goes in with bit length 8, that is two hex digits times four, the same rule
            // ponerMask follows.
            mReader.setPower(30);

            //MASK
            mReader.setFilter(1, 32, 8, "35");

        } catch (Exception e) {
            Toast.makeText(AuditoriaGeneralEscaneoActivity.this, R.string.estado_lector,Toast.LENGTH_LONG).show();
        }

        // The pool plays one stream at a time, so rapid reads trigger overlapping beeps that do
        // not stack.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        flujodemusica = sp.load(AuditoriaGeneralEscaneoActivity.this, R.raw.detect_snd, 0);
    }

    /**
     * Runs on the main thread for each tag the handler delivers. A new raw EPC increments contTag,
     * beeps, and is searched in every expected group; a match is removed from its group so it
     * cannot match twice. Example: group {A1, B2}, reads "a1" then "C3": validos = {A1}, novalidos
     * = {A1, C3}, total 2, leftovers 2 − 1 = 1, remaining 2 − 1 = 1.
     */
    public void escaneados(String epc) {
        if (!leidos.containsKey(epc)) {
            contTag = contTag + 1;
            leidos.put(epc, epc);
            sp.play(flujodemusica, 1, 1, 0, 0, 1);

            //para cada epc de la lista
            if(comparativos != null) {
                if (!comparativos.isEmpty()) {
                    for (Comparativo comparativo : comparativos) {
                        Iterator<String> it = comparativo.getEpcs().iterator();

                        while (it.hasNext()) {
                            // Only the scanned EPC is upper-cased; the expected EPCs are compared
                            // exactly as the service stored them.
                            if ((it.next()).equals(epc.toUpperCase())) {
                                //eliminar de la lista
                                it.remove();
                                //lista de existentes
                                validos.put(epc.toUpperCase(), epc.toUpperCase());


                            } else {
                                //lista de no validos
                                novalidos.put(epc.toUpperCase(), epc.toUpperCase());
                            }
                        }
                    }
                }
            }
            // Every read EPC is recorded here whether or not it matched; finalizarAuditoria
            // subtracts validos before reporting.
            novalidos.put(epc.toUpperCase(), epc.toUpperCase());
            txtTotal.setText(contTag + "");
            // contTag counts raw strings while validos holds upper-cased ones. A tag read as both
            // "a1" and "A1" therefore adds two to the total but one to the existing count.
            Integer tot_items_sobrantes = contTag - validos.size();
            txt_item_existente.setText(validos.size() + "");
            txt_items_sobrantes.setText(tot_items_sobrantes + "");

            // Updated only when the service returned exactly one group, the same condition under
            // which epcs is set.
            if (!(lstcomparativos).isEmpty() && lstcomparativos.size() <= 1) {
                Integer items_totales = this.epcs - validos.size();
                txt_total_epc.setText(items_totales + "");
            }
        }
    }

    /**
     * Sets the reader filter from a hex mask, passing four bits per hex digit. Only masks of
     * length 0, 4, 9, 15 or 18 are applied; any other length keeps the current filter. Odd lengths
     * get a trailing "0" to fill whole bytes, while the bit length still counts only the original
     * digits. Example: "ABCDEF123" is sent as "ABCDEF1230" with 36 bits.
     */
    public void ponerMask(String epc) {
        // el lector puede no haberse inicializado en onCreate
        if (mReader == null) {
            return;
        }

        if(epc.length() == 0){
            mReader.setFilter(1, 32, 0, epc);
        }

        if(epc.length() == 4){
            // Four digits give 16 bits; this branch does not check that the digits are hex.
            mReader.setFilter(1, 32, 16, epc);
        }

        if(epc.length() == 9) {

            if (epc == null || epc.isEmpty()) {
                return;
            }

            // Non-hex input returns early and keeps the previously applied filter.
            if (!epc.matches("[\\da-fA-F]*")) {
                return;
            }

            int len = epc.replace(" ", "").length();
            if (9 * 4 > len * 4) {
                return;
            }

            if (len % 2 == 0) {
                //Ya es par
            } else {
                // Nine digits become ten after padding, but the bit length passed below stays 36,
                // so the padding nibble is not matched.
                epc = epc + "0";
                len = epc.replace(" ", "").length();
            }

            if (9 * 4 > len * 4) {
                return;
            }


            mReader.setFilter(1, 32, 9 * 4, epc);
        }

        if(epc.length() == 15) {

            if (epc == null || epc.isEmpty()) {
                return;
            }

            if (!epc.matches("[\\da-fA-F]*")) {
                return;
            }


            int len = epc.replace(" ", "").length();
            if (15 * 4 > len * 4) {
                return;
            }

            if (len % 2 == 0) {
                //Ya es par
            } else {
                // Fifteen digits become sixteen after padding; the bit length stays 60.
                epc = epc + "0";
                len = epc.replace(" ", "").length();
            }

            if (15 * 4 > len * 4) {
                return;
            }

            mReader.setFilter(1, 32, 15 * 4, epc);

        }

        if(epc.length() == 18) {

            if (epc == null || epc.isEmpty()) {
                return;
            }

            if (!epc.matches("[\\da-fA-F]*")) {
                return;
            }


            int len = epc.replace(" ", "").length();
            if (18 * 4 > len * 4) {
                return;
            }

            if (len % 2 == 0) {
                //Ya es par
            } else {
                epc = epc + "0";
                len = epc.replace(" ", "").length();
            }

            if (18 * 4 > len * 4) {
                return;
            }

            // Eighteen digits are already even, so no padding happens and all 72 bits are matched.
            mReader.setFilter(1, 32, 18 * 4, epc);

        }

    }


    /**
     * Fetches the expected EPC groups for this audit's id using the user's token. The progress
     * dialog stays up until the callback dismisses it on every path. If the result is empty or the
     * fetch fails, comparativos is empty or null, escaneados skips matching, and every read counts
     * as a leftover.
     */
    private void loadJSONCgetAuditoriaComparativo() {

        // Maps Java field names to lower-case, underscore-separated JSON keys in both directions.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(this.getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson)).build();

        progressDialog.show();

        ConsumoWSMovil restoDeWS = retrofit.create(ConsumoWSMovil.class);
        List<Cliente> clienteList = new ArrayList<>();

        clienteList.add(cliente);

        Call<Collection<Comparativo>> modulosCall = restoDeWS.getComparativo(usuarioDto.getToken(), AudData.getId().toString());
        modulosCall.enqueue(new Callback<Collection<Comparativo>>() {
            @Override
            public void onResponse(Call<Collection<Comparativo>> call, Response<Collection<Comparativo>> response) {
                try {

                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(mJson, ErrorResponse.class);
                        // A null parse result is treated as status 0. Every branch only closes the
                        // progress dialog, leaving comparativos unset so no reads can match.
                        switch (errorResponse == null ? 0 : errorResponse.getStatus()) {
                            case 401:
                                progressDialog.dismiss();
                                break;

                            case 500:
                                progressDialog.dismiss();
                                break;

                            default:
                                progressDialog.dismiss();
                                break;
                        }

                    } else {
                        //obtener datos del json
                        comparativos = new ArrayList<>();
                        comparativos = response.body();
                        if (!comparativos.isEmpty()) {
                            lstcomparativos = new ArrayList<>();
                            lstcomparativos.addAll(comparativos);
                            // With exactly one group, its size becomes the expected total and its
                            // mask, or "35" when it has none, replaces the reader filter. With
                            // several groups, neither the total nor the mask changes.
                            if (!comparativos.isEmpty() && comparativos.size() <= 1) {
                                epcs = lstcomparativos.get(0).getEpcs().size();
                                txt_total_epc.setText(epcs + "");
                                if (lstcomparativos.get(0).getMarsk() != null) {
                                    ponerMask(lstcomparativos.get(0).getMarsk());
                                } else {
                                    ponerMask("35");
                                }

                            }



                            progressDialog.dismiss();
                        } else {
                            Toast.makeText(AuditoriaGeneralEscaneoActivity.this, R.string.no_existen_producto, Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    }

                } catch (IOException | JsonParseException e) {
                    // cuerpo de error ilegible o no JSON: como un estado desconocido
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<Collection<Comparativo>> call, Throwable t) {
                progressDialog.dismiss();
            }
        });


    }

    /**
     * Sends the finished audit. The screen is left for the pending list only on a successful
     * response; otherwise the user stays here and can confirm again through finalizar.
     */
    private void loadJSONFinAuditoria(AuditoriaFinGeneralDto audfin) {

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(this.getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson)).build();

        ConsumoWSMovil restoDeWS = retrofit.create(ConsumoWSMovil.class);
        List<Cliente> clienteList = new ArrayList<>();

        clienteList.add(cliente);

        Call<AuditoriaMovil> modulosCall = restoDeWS.getFinAuditoria(usuarioDto.getToken(), audfin);
        modulosCall.enqueue(new Callback<AuditoriaMovil>() {
            @Override
            public void onResponse(Call<AuditoriaMovil> call, Response<AuditoriaMovil> response) {
                try {

                    if (response.errorBody() != null) {
                        // con cualquier error la auditoría no se guardó: se avisa y se queda aquí
                        Toast.makeText(AuditoriaGeneralEscaneoActivity.this, R.string.noguardarA, Toast.LENGTH_SHORT).show();
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(mJson, ErrorResponse.class);
                        switch (errorResponse == null ? 0 : errorResponse.getStatus()) {
                            case 401:
                                break;

                            case 500:
                                break;

                            default:
                                break;
                        }

                    } else {
                        Toast.makeText(AuditoriaGeneralEscaneoActivity.this, R.string.fin_auditoria, Toast.LENGTH_SHORT).show();
                        menuPendientes();

                    }

                } catch (IOException | JsonParseException e) {
                    // el aviso de arriba ya se mostró
                }
            }

            @Override
            public void onFailure(Call<AuditoriaMovil> call, Throwable t) {
                Toast.makeText(AuditoriaGeneralEscaneoActivity.this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();
            }
        });


    }
    /**
     * Shows the audit details in a dialog. The type label is coloured R.color.verde when the audit
     * date is today or later and R.color.rojo when earlier; states 3 and 4 override either with
     * amarillo or azul. Station, product and brand each show their first item, underlined in azul
     * with a marker label visible when the list holds more than one.
     */
    private void informacion() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_detalle_auditoria);
        dialog.show();

        ImageView imageView_cerrar = (ImageView) dialog.findViewById(R.id.imageView_cerrar);
        Button button_cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        //informacion
        TextView txt_tipo = (TextView) dialog.findViewById(R.id.txt_tipo);
        TextView txt_comicionado = (TextView) dialog.findViewById(R.id.txt_comicionado);
        TextView txt_estacion = (TextView) dialog.findViewById(R.id.txt_estacion);
        TextView txt_modelo = (TextView) dialog.findViewById(R.id.txt_modelo);
        TextView txt_marca = (TextView) dialog.findViewById(R.id.txt_marca);

        TextView lb_space2 = (TextView) dialog.findViewById(R.id.lb_space2);
        TextView lb_space = (TextView) dialog.findViewById(R.id.lb_space);
        TextView lb_puntos = (TextView) dialog.findViewById(R.id.lb_puntos);


        txt_comicionado.setText(AudData.getComisionado());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        String fechacomparar = AudData.getFecha();

        try {

            Date fechacomisionado = dateFormat.parse(fechacomparar);

            // Formatting today and parsing it back drops the time of day, so an audit dated today
            // compares equal instead of earlier.
            Date fechaactual = GregorianCalendar.getInstance().getTime();

            String hoy = dateFormat.format(fechaactual);

            Date fechahoy = dateFormat.parse(hoy);

            if (fechacomisionado.after(fechahoy) || fechacomisionado.equals(fechahoy)) {
                txt_tipo.setTextColor(getResources().getColor(R.color.verde));
                if (AudData.getIdestadoauditoria() == 3) {
                    txt_tipo.setTextColor(getResources().getColor(R.color.amarillo));
                }
                if (AudData.getIdestadoauditoria() == 4) {
                    txt_tipo.setTextColor(getResources().getColor(R.color.azul));
                }
            } else {
                txt_tipo.setTextColor(getResources().getColor(R.color.rojo));
                if (AudData.getIdestadoauditoria() == 3) {
                    txt_tipo.setTextColor(getResources().getColor(R.color.amarillo));
                }
                if (AudData.getIdestadoauditoria() == 4) {
                    txt_tipo.setTextColor(getResources().getColor(R.color.azul));
                }
            }

        } catch (ParseException e) {
            // An unparsable audit date leaves the type label in its layout colour.
            e.printStackTrace();
        }

        if (AudData.getTipoauditoria() != null) {
            txt_tipo.setText(AudData.getTipoauditoria() + "");
        }

        if(AudData.getEstacion() != null && !AudData.getEstacion().isEmpty()){
            if (AudData.getEstacion().size() > 1) {
                SpannableString spanString = new SpannableString(AudData.getEstacion().get(0));
                spanString.setSpan(new UnderlineSpan(), 0, AudData.getEstacion().get(0).length(), 0);
                txt_estacion.setText(spanString);
                lb_space2.setVisibility(View.VISIBLE);
                txt_estacion.setTextColor(getResources().getColor(R.color.azul));
            } else {
                txt_estacion.setText(AudData.getEstacion().get(0));
                lb_space2.setVisibility(View.GONE);
            }
        }else{
            lb_space2.setVisibility(View.GONE);
        }



        if(AudData.getProducto() != null && !AudData.getProducto().isEmpty()){
            if (AudData.getProducto().size() > 1) {
                SpannableString spanString = new SpannableString(AudData.getProducto().get(0));
                spanString.setSpan(new UnderlineSpan(), 0, AudData.getProducto().get(0).length(), 0);
                txt_modelo.setText(spanString);
                lb_space.setVisibility(View.VISIBLE);
                txt_modelo.setTextColor(getResources().getColor(R.color.azul));
            } else {
                txt_modelo.setText(AudData.getProducto().get(0));
                lb_space.setVisibility(View.GONE);
            }
        }else{
            lb_space.setVisibility(View.GONE);
        }


        if(AudData.getMarca() != null && !AudData.getMarca().isEmpty()){
            if (AudData.getMarca().size() > 1) {
                SpannableString spanString = new SpannableString(AudData.getMarca().get(0));
                spanString.setSpan(new UnderlineSpan(), 0, AudData.getMarca().get(0).length(), 0);
                txt_marca.setText(spanString);
                txt_marca.setTextColor(getResources().getColor(R.color.azul));
                lb_puntos.setVisibility(View.VISIBLE);
            } else {
                lb_puntos.setVisibility(View.GONE);
                txt_marca.setText(AudData.getMarca().get(0));
            }
        }else{
            lb_puntos.setVisibility(View.GONE);
        }

        //button_cancelar
        button_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        imageView_cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Starts continuous inventory. On success the button becomes the stop control and a new
     * TagThread begins polling. If the reader refuses to start, stopInventory is sent to it and
     * the label stays unchanged.
     */
    private void startScan() {

        if (this.mReader.startInventoryTag()) {
            button_leerTag.setText(getString(R.string.detener));
            button_leerTag.setBackground(getDrawable(R.color.rojo));

            loopFlag = true;
            new TagThread().start();
        } else {
            this.mReader.stopInventory();
        }
    }

    /**
     * The button label is the scan state: the read label starts a scan, and any other label stops
     * it.
     */
    public void play(View view) {
        // el lector puede no haberse inicializado en onCreate
        if (mReader == null) {
            return;
        }
        if (button_leerTag.getText().equals(getString(R.string.leerTag))) {
            startScan();
        } else {
            stopScan();
        }
    }

    /**
     * Acts only while polling. loopFlag is cleared before the reader is stopped so the thread
     * leaves its loop, and the label returns to the read text only when the reader confirms the
     * stop.
     */
    private void stopInventory() {

        if (loopFlag) {
            loopFlag = false;
            if (this.mReader.stopInventory()) {
                button_leerTag.setText(getString(R.string.leerTag));
                button_leerTag.setBackground(getDrawable(R.color.colorPrimary));
            }
        }
    }

    /**
     * Polls the reader buffer continuously on a background thread and forwards each non-null tag
     * through handler. This keeps escaneados and the maps on the main thread.
     */
    class TagThread extends Thread {
        public void run() {
            UHFTAGInfo tagInfo;
            while (loopFlag) {
                tagInfo = mReader.readTagFromBuffer();
                if (tagInfo != null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = tagInfo;
                    handler.sendMessage(msg);
                }

            }
        }
    }

    private void stopScan() {
        stopInventory();
    }

    /**
     * Clearing loopFlag first makes TagThread stop polling before the reader is freed.
     */
    @Override
    protected void onDestroy() {
        if (mReader != null) {
            // termina la lectura en curso antes de liberar el lector
            loopFlag = false;
            mReader.free();
        }
        super.onDestroy();
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there; each message
     * carries one UHFTAGInfo from TagThread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            UHFTAGInfo tagInfo = (UHFTAGInfo) msg.obj;

            Log.i("data", "EPC:" + tagInfo.getEPC());
            escaneados(tagInfo.getEPC());

        }

    };

    /**
     * Reports the network as reachable when one ping to the configured host, with a two-second
     * deadline, exits with status 0; any exception counts as offline. It waits for the process on
     * the calling thread, which is the main thread for both callers here.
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
     * Confirming rechecks connectivity before building and sending the result; cancelling only
     * closes the dialog.
     */
    public void finalizar() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmacion_fin_audigeneral);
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
                if (isOnlineNet()) {

                    finalizarAuditoria();


                } else {
                    Toast.makeText(AuditoriaGeneralEscaneoActivity.this, R.string.conexion_internet, Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * Builds the result from the scan maps. Existing EPCs are the keys of validos; leftovers are
     * novalidos minus validos, so the two lists never share an EPC. Example: validos {A1} and
     * novalidos {A1, C3} give existing [A1] and leftovers [C3]. HashMap iteration order is
     * unspecified, so list order is arbitrary.
     */
    private void finalizarAuditoria() {

        AuditoriaFinGeneralDto audfin = new AuditoriaFinGeneralDto();
        List<String> lstexistentes = new ArrayList<>();
        List<String> lstsobrantes = new ArrayList<>();

        audfin.setId(AudData.getId());

        //lista de epcs que existen
        for (Map.Entry<String, String> item : validos.entrySet()) {
            System.out.println("clave=" + item.getKey() + ", valor=" + item.getValue());
            lstexistentes.add(item.getKey());
        }

        audfin.setEpcexisten(lstexistentes);

        //quitar de no validos los que resultaron validos
        for (Map.Entry<String, String> item : validos.entrySet()) {
            // This changes shared state, but confirming again yields the same lists as long as
            // validos is unchanged.
            novalidos.remove(item.getKey());
        }


        for (Map.Entry<String, String> item : novalidos.entrySet()) {
            System.out.println("clave no validos=" + item.getKey() + ", valor=" + item.getValue());
            lstsobrantes.add(item.getKey());
        }

        audfin.setEpcsobrantes(lstsobrantes);

        loadJSONFinAuditoria(audfin);

    }


    /**
     * Back always goes to the pending audits screen rather than the previous activity, and the
     * unsent scan is discarded.
     */
    @Override
    public void onBackPressed() {
        menuPendientes();
    }

    /**
     * Passes only the user and the client on. finish then destroys this activity, and onDestroy
     * frees the reader.
     */
    public void menuPendientes() {
        activityIntentPendientes.putExtra("UsuarioDto", usuarioDto);
        activityIntentPendientes.putExtra("Cliente", cliente);

        startActivity(activityIntentPendientes);
        finish();
    }



    /**
     * Lists the power levels in a dialog. Saving applies the selected label unless it equals the
     * literal prompt text "Potencia:".
     */
    private void potencia() {
        final Dialog dialog = new Dialog(AuditoriaGeneralEscaneoActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_potencia_lector);
        dialog.show();

        Button button_guardar = (Button) dialog.findViewById(R.id.button_guardar);
        Button button_cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        Spinner spinner_potencia = (Spinner) dialog.findViewById(R.id.spinner_potencia);

        //Agregar valores de potencia
        valuesPotencia.clear();
        valuesPotencia.add(getString(R.string.potencia));
        valuesPotencia.add(getString(R.string.alta));
        valuesPotencia.add(getString(R.string.medio_alta));
        valuesPotencia.add(getString(R.string.medio));
        valuesPotencia.add(getString(R.string.medio_bajo));
        valuesPotencia.add(getString(R.string.bajo));

        ArrayAdapter<String> adapterMarca = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valuesPotencia);
        adapterMarca.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spinner_potencia.setAdapter(adapterMarca);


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

                if (!spinner_potencia.getSelectedItem().toString().equals("Potencia:")) {
                    potenciaLector(spinner_potencia.getSelectedItem().toString());
                }

            }
        });

    }


    /**
     * Maps a label to a reader power value: alta 30, medio_alta 24, medio 18, medio_bajo 12, bajo
     * 6. A label that matches none of these leaves the power unchanged, and a reader exception
     * shows the reader-state toast.
     */
    private void potenciaLector(String potencia) {
        // el lector puede no haberse inicializado en onCreate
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

            } catch (Exception e) {
                Toast.makeText(AuditoriaGeneralEscaneoActivity.this, R.string.estado_lector, Toast.LENGTH_LONG).show();

                return;
            }
        }
    }
}
