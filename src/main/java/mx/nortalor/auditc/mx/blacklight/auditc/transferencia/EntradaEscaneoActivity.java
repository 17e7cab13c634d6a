/*
 * Runs the RFID scan step of an incoming transfer, taking the user, client, station, transfer
 * summary and transfer detail from the intent and collecting the EPCs the UHF reader reports into
 * the detail's tag list. Pressing the read button starts an inventory and a TagThread that polls
 * the reader buffer and posts each tag to a main-thread handler. The handler drops repeats,
 * updates the count on screen and beeps when the list grows. The same button stops the scan by
 * clearing loopFlag, which also ends the thread loop. Continuing hands the detail, now carrying
 * the tags, to EntradaFinActivity, while back asks for confirmation and returns to
 * InfoEntradaActivity.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.transferencia;

import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.DetalleTransferenciaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TransferenciaCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;

public class EntradaEscaneoActivity extends AppCompatActivity {
    /**
     * Targets are fixed in onCreate: Inicio goes forward to EntradaFinActivity, Regresar goes back
     * to InfoEntradaActivity and Regreso goes to MenuActivity.
     */
    private Intent activityIntentInicio;
    private Intent activityIntentRegresar;
    private Intent activityIntentRegreso;

    private Cliente cliente;
    private Estacion estacion;
    private UsuarioDto usuarioDto;
    private TransferenciaCortoDto transferenciaCortoDto;
    private DetalleTransferenciaDto detalleTransferenciaDto;

    private TextView estado;
    private Button continuar;
    private RelativeLayout layoutlector;
    private Button button_leerTag;
    private RelativeLayout layoutTop;
    private TextView txtTotal;

    /**
     * Null when getInstance threw in onCreate; startScan checks for null before starting, and
     * TagThread and stopInventory only reach the reader after a start succeeded.
     */
    public RFIDWithUHFUART mReader;
    /**
     * flujodemusica holds the sample id returned by load, which play needs to find the loaded
     * beep.
     */
    public SoundPool sp;
    public int flujodemusica;
    /**
     * Null until the first scan, then true while an inventory runs; TagThread tests it on every
     * pass, so clearing it ends the thread after its current read.
     */
    Boolean loopFlag;

    private Boolean play = false;
    private ImageView imageview_potencia;
    private List<String> valuesPotencia = new ArrayList<>();
    /**
     * EPCs read on this screen, each kept once; the same list object is given to the detail after
     * every read.
     */
    private List<String> epcs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrada_escaneo);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        imageview_potencia = (ImageView) findViewById(R.id.imageview_potencia);
        imageview_potencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                potencia();
            }
        });

        button_leerTag = (Button) findViewById(R.id.button_leerTag);
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        detalleTransferenciaDto = (DetalleTransferenciaDto) getIntent().getSerializableExtra("DetalleTransferenciaDto");
        estacion = (Estacion) getIntent().getSerializableExtra("Estacion");
        transferenciaCortoDto = (TransferenciaCortoDto) getIntent().getSerializableExtra("TransferenciaCortoDto");
        estado = (TextView) findViewById(R.id.estado);
        continuar = (Button) findViewById(R.id.button_continuar);
        layoutlector = (RelativeLayout) findViewById(R.id.layoutlector);
        layoutTop = (RelativeLayout) findViewById(R.id.layoutTop);
        txtTotal = (TextView) findViewById(R.id.txtTotal);
        epcs = new ArrayList<>();

        // Without a detail the state label keeps its layout text.
        if (detalleTransferenciaDto != null) {
            estado.setText(detalleTransferenciaDto.getEstado().getNombre());
        }

        // The count and continue button stay hidden until a scan starts; mostar reveals them.
        ocultar();

        activityIntentRegresar = new Intent(this, InfoEntradaActivity.class);
        activityIntentInicio = new Intent(this, EntradaFinActivity.class);
        activityIntentRegreso = new Intent(this, MenuActivity.class);

        // Reuses the reader instance and calls init only when it is not powered, then starts at
        // power 30, the same value the 'alta' level uses, with a fixed filter. Any exception only
        // shows a warning, and mReader still holds the instance if init or a setter was what
        // threw.
        try {
            mReader = RFIDWithUHFUART.getInstance();
            if (!mReader.isPowerOn()) {
                mReader.init();
            }
            mReader.setPower(30);
            mReader.setFilter(1, 0x20, 8, "35");
        } catch (Exception ex) {
            Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
        }

        // One stream at a time, so a beep for a new tag cannot overlap another.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        flujodemusica = sp.load(this, R.raw.detect_snd, 0);
    }


    private void potencia() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_potencia_lector);
        dialog.show();

        Button buttonGuardar = (Button) dialog.findViewById(R.id.button_guardar);
        Button buttonCancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        final Spinner spinner_potencia = (Spinner) dialog.findViewById(R.id.spinner_potencia);

        // Cleared first because the field outlives each dialog and would otherwise grow on every
        // open; the first entry is a prompt, not a power level.
        valuesPotencia.clear();
        valuesPotencia.add(getString(R.string.potencia));
        valuesPotencia.add(getString(R.string.alta));
        valuesPotencia.add(getString(R.string.medio_alta));
        valuesPotencia.add(getString(R.string.medio));
        valuesPotencia.add(getString(R.string.medio_bajo));
        valuesPotencia.add(getString(R.string.bajo));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, valuesPotencia);
        dataAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_potencia.setAdapter(dataAdapter);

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
                // The prompt entry is skipped here, and any text that matches no level also leaves
                // the power unchanged in potenciaLector.
                if (!spinner_potencia.getSelectedItem().toString().equals("Potencia:")) {
                    potenciaLector(spinner_potencia.getSelectedItem().toString());
                }
            }
        });
    }

    /**
     * Returns to the main menu with only client and user, leaving the transfer state behind, and
     * closes this screen.
     */
    public void menu(View view) {
        activityIntentRegreso.putExtra("Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }

    private void ocultar() {
        layoutTop.setVisibility(View.INVISIBLE);
        continuar.setVisibility(View.GONE);
    }

    /**
     * Called when a scan starts: swaps the reader panel for the count and the continue button, and
     * they stay visible after the scan stops.
     */
    private void mostar() {
        layoutTop.setVisibility(View.VISIBLE);
        continuar.setVisibility(View.VISIBLE);
        layoutlector.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        confirmar();
    }

    public void confirmar() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmacion_regreso);
        dialog.show();
        Button buttonConfirmar = (Button) dialog.findViewById(R.id.button_confirmar);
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
                // Goes back with the transfer summary rather than the detail, so the tags read
                // here are not carried back.
                activityIntentRegresar.putExtra("Cliente", cliente);
                activityIntentRegresar.putExtra("UsuarioDto", usuarioDto);
                activityIntentRegresar.putExtra("TransferenciaCortoDto", transferenciaCortoDto);
                startActivity(activityIntentRegresar);
                finish();
            }
        });
    }

    /**
     * The detail passed on holds the tag list that escaneados keeps in step with epcs. The
     * transfer summary is not forwarded. finish triggers onDestroy, which ends any running scan.
     */
    public void continuar(View view) {
        activityIntentInicio.putExtra("Cliente", cliente);
        activityIntentInicio.putExtra("UsuarioDto", usuarioDto);
        activityIntentInicio.putExtra("Estacion", estacion);
        activityIntentInicio.putExtra("DetalleTransferenciaDto", detalleTransferenciaDto);

        startActivity(activityIntentInicio);
        finish();
    }

    /**
     * Maps the five level labels to reader power 30, 24, 18, 12 and 6, a step of 6 each; for
     * example 'medio' sets 18. Labels are compared with the same string resources the spinner was
     * filled from.
     */
    private void potenciaLector(String valor) {
        if (mReader != null) {
            try {
                if (valor.equals(getString(R.string.alta))) {
                    mReader.setPower(30);
                }
                if (valor.equals(getString(R.string.medio_alta))) {
                    mReader.setPower(24);
                }
                if (valor.equals(getString(R.string.medio))) {
                    mReader.setPower(18);
                }
                if (valor.equals(getString(R.string.medio_bajo))) {
                    mReader.setPower(12);
                }
                if (valor.equals(getString(R.string.bajo))) {
                    mReader.setPower(6);
                }
            } catch (Exception ex) {
                Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The button's own label holds the scan state: the 'leerTag' text means idle, so a press
     * starts a scan, and any other text means scanning, so a press stops it.
     */
    public void play(View view) {
        if (button_leerTag.getText().equals(getString(R.string.leerTag))) {
            startScan();
        } else {
            stopScan();
        }
    }

    /**
     * If the reader will not start an inventory, it is told to stop so it is left idle, and the
     * screen stays unchanged. Without a reader (getInstance threw in onCreate) nothing happens.
     */
    private void startScan() {
        if (this.mReader != null && this.mReader.startInventoryTag()) {
            button_leerTag.setText(getString(R.string.detener));
            button_leerTag.setBackground(getDrawable(R.color.rojo));
            this.loopFlag = true;
            mostar();
            new TagThread().start();
        } else if (this.mReader != null) {
            this.mReader.stopInventory();
        }
    }

    /**
     * Acts only while a scan runs. loopFlag is cleared before the reader is told to stop, so the
     * thread exits whatever the reader returns; the button gets back its idle label and colour
     * only when the reader reports the stop.
     */
    private void stopInventory() {
        if (this.loopFlag) {
            this.loopFlag = false;
            if (this.mReader.stopInventory()) {
                button_leerTag.setText(getString(R.string.leerTag));
                button_leerTag.setBackground(getDrawable(R.color.colorPrimary));
            }
        }
    }

    private void stopScan() {
        stopInventory();
    }

    /**
     * Polls the reader buffer with no pause and forwards each non-null tag as a Message, so all
     * list and view updates happen on the handler's thread rather than here.
     */
    class TagThread extends Thread {
        public void run() {
            while (EntradaEscaneoActivity.this.loopFlag) {
                UHFTAGInfo tag = EntradaEscaneoActivity.this.mReader.readTagFromBuffer();
                if (tag != null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = tag;
                    handler.sendMessage(msg);
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Ends a running scan and releases the reader when the screen closes. onCreate calls init
        // again only when power is off.
        if (this.mReader != null) {
            this.loopFlag = false;
            this.mReader.free();
        }
        super.onDestroy();
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views and epcs.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            UHFTAGInfo tag = (UHFTAGInfo) msg.obj;
            escaneados(tag.getEPC());
        }
    };

    /**
     * Null EPCs are ignored. cantidadactual records the size before adding, so the beep plays only
     * when the list really grew: with 3 stored EPCs a new one makes 4, the total shows 4 and the
     * sound plays; a repeat keeps 3, refreshes the text and stays silent.
     */
    public void escaneados(String escaneados) {
        if (escaneados != null) {
            int cantidadactual = epcs.size();
            if (verificarepcs(escaneados) == false) {
                epcs.add(escaneados);

                // The map pass keeps one entry per distinct value, so each EPC appears once, but
                // afterwards the list order follows HashMap iteration rather than read order.
                Map<String, String> noDupes = new HashMap<String, String>(epcs.size());
                for (String f : epcs) {
                    noDupes.put(f, f);
                }
                epcs.clear();
                for (Map.Entry<String, String> ee : noDupes.entrySet()) {
                    epcs.add(ee.getValue());
                }
            }
            txtTotal.setText("" + epcs.size());
            if (cantidadactual < epcs.size()) {
                sp.play(this.flujodemusica, (float) 1, (float) 1, 0, 0, (float) 1);
            }
            // Runs after every read, so the detail always points at the current list.
            detalleTransferenciaDto.setTags(epcs);
        }
    }

    /**
     * Walks the whole list and reports whether any entry matched; escaneados adds the EPC only
     * when this returns false.
     */
    public boolean verificarepcs(String escaneado) {
        boolean encontrado = false;
        for (String num : epcs) {
            if (num == escaneado) {
                encontrado = true;
            }
        }
        return encontrado;
    }



}
