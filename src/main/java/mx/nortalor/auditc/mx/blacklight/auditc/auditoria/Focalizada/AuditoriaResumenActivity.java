/*
 * Shows a summary of one audit passed in through the launching Intent, and routes the user to the
 * follow-up screens. onCreate reads the user, client and audit extras, binds the views, builds one
 * Intent per destination, and then calls chargeInfo to fill the labels. chargeInfo colours the
 * type label from the audit date and status, copies the scan counters, and turns the station,
 * product and brand labels into tappable links when their lists hold more than one entry. onClick
 * answers those taps with a dialog that lists every entry. Each navigation method puts extras on
 * its prebuilt Intent, starts it and finishes this screen, so the summary does not stay on the
 * back stack.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.auditoria.Focalizada;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.AdapterListDosItem;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.AuditoriaEscaneosActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EscaneadosAuditoria;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EstacionesData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;

public class AuditoriaResumenActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Static, so the reference is shared by all instances of this class and is reassigned on every
     * onCreate.
     */
    private static DatabaseAccess db;
    /**
     * Built once in onCreate; extras are put on the same Intent objects each time a navigation
     * method runs, overwriting the values under the same keys.
     */
    private Intent activityIntentMenu, activityIntentEscaneos,  activityIntentFocalizada, activityIntentFin;

    private Button button_enviar, button_auditoria;

    private ImageView imageview_menu;

    private Cliente cliente;
    private UsuarioDto datauser;
    /**
     * The audit being summarised; chargeInfo, onClick and the navigation methods all dereference
     * it, so the launching Intent must carry an "AuditoriaMovil" extra or chargeInfo throws a
     * NullPointerException.
     */
    private AuditoriaMovil data;
    /**
     * Configured in onCreate with the loading text, and it cannot be dismissed by touching outside
     * it.
     */
    private ProgressDialog progressDialog;

    /**
     * The lb_ labels are separators that are made visible only when the matching list has more
     * than one entry: lb_space for product, lb_space2 for station and lb_puntos for brand.
     */
    private TextView  lb_puntos, lb_space, lb_space2, txt_tipo, txt_modelo, txt_escaneado, txt_estacion, txt_prov_valido, txt_prod_no_valido, txt_prod_esperados,txt_comicionado, txt_marca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auditoria_resumen);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // These keys must match the ones used by the screen that starts this one; the navigation
        // methods below forward the values under the same keys.
        datauser = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        data = (AuditoriaMovil) getIntent().getSerializableExtra("AuditoriaMovil");

        db = DatabaseAccess.getInstance(this);
        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);
        button_enviar = (Button) findViewById(R.id.button_enviar);
        button_auditoria = (Button) findViewById(R.id.button_auditoria);
        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDos(v);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.cargando));
        progressDialog.setCanceledOnTouchOutside(false);

        lb_space2 = (TextView) findViewById(R.id.lb_space2);
        lb_space= (TextView) findViewById(R.id.lb_space);
        lb_puntos  = (TextView) findViewById(R.id.lb_puntos);


        // All four Intents must exist before any click can reach menuDos, escaneos, enviar or
        // focalizada, which only add extras to them.
        activityIntentEscaneos = new Intent(this, AuditoriaEscaneosActivity.class);
        activityIntentFin = new Intent(this, AuditoriaFinActivity.class);
        activityIntentFocalizada = new Intent(this, FocalizadaActivity.class);
        activityIntentMenu = new Intent(this, MenuActivity.class);

        // Runs last because it reads button_auditoria, the lb_ labels and data, which are all
        // assigned above.
        chargeInfo();
    }

    /**
     * Same as menu but takes a View so it can act as a click handler; it forwards only the user
     * and the client, not the audit.
     */
    public void menuDos(View v){
        activityIntentMenu.putExtra("UsuarioDto", datauser);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        finish();
    }

    public void menu(){
        activityIntentMenu.putExtra("UsuarioDto", datauser);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        finish();
    }

    /**
     * Back goes to the menu screen instead of the previous activity, and finishing this screen
     * drops it from the stack.
     */
    @Override
    public void onBackPressed() {
        menu();
    }

    /**
     * Fills the summary from data in a fixed order: commissioned name, audit type, status colour,
     * the three expandable lists and the scan counters.
     */
    private void chargeInfo() {
        txt_tipo = (TextView) findViewById(R.id.txt_tipo);
        txt_comicionado = (TextView) findViewById(R.id.txt_comicionado);
        txt_estacion = (TextView) findViewById(R.id.txt_estacion);
        txt_modelo = (TextView) findViewById(R.id.txt_modelo);
        txt_marca = (TextView) findViewById(R.id.txt_marca);
        txt_escaneado = (TextView) findViewById(R.id.txt_prod_escaneado);
        txt_prov_valido = (TextView) findViewById(R.id.txt_producto_valido);
        txt_prod_no_valido = (TextView) findViewById(R.id.txt_producto_novalido);
        txt_prod_esperados = (TextView) findViewById(R.id.txt_prod_esperados);
        txt_comicionado.setText(data.getComisionado());

        lb_space2 = (TextView) findViewById(R.id.lb_space2);
        lb_space=  (TextView) findViewById(R.id.lb_space);
        lb_puntos  = (TextView) findViewById(R.id.lb_puntos);

        button_auditoria.setText(data.getTipoauditoria());



        // The pattern has no time part, so today is formatted and parsed again to get midnight; an
        // audit dated today then parses to the same instant and compares equal, counting as
        // current.
        SimpleDateFormat  format = new SimpleDateFormat("yyyy-MM-dd");
        String date_init = data.getFecha();

        try {
            Date fechaAuditoria = format.parse(date_init );
            Date fechaHoy = format.parse(format.format(GregorianCalendar.getInstance().getTime()));

            // A date of today or later starts the label green and an earlier date starts it red;
            // status id 3 then overrides it to amarillo and id 4 to azul in either branch, so for
            // those two ids the status decides and the date does not.
            if (fechaAuditoria.after(fechaHoy) || fechaAuditoria.equals(fechaHoy)) {
                txt_tipo.setTextColor(getResources().getColor(R.color.verde));
                if(data.getIdestadoauditoria() == 3){
                    txt_tipo.setTextColor(getResources().getColor(R.color.amarillo));
                }
                if(data.getIdestadoauditoria() == 4){
                    txt_tipo.setTextColor(getResources().getColor(R.color.azul));
                }
            }else {
                txt_tipo.setTextColor(getResources().getColor(R.color.rojo));
                if(data.getIdestadoauditoria() == 3){
                    txt_tipo.setTextColor(getResources().getColor(R.color.amarillo));
                }
                if(data.getIdestadoauditoria() == 4){
                    txt_tipo.setTextColor(getResources().getColor(R.color.azul));
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(data.getTipoauditoria() != null){
            txt_tipo.setText(data.getTipoauditoria());
        }

        if(data.getEstacion() != null){
            // With more than one entry, the first one is shown underlined and blue and becomes
            // clickable, which opens the full list in onClick. With exactly one entry it is shown
            // as plain text. An empty list reaches get(0) and throws IndexOutOfBoundsException.
            if(data.getEstacion().size() > 1){
                SpannableString content = new SpannableString(data.getEstacion().get(0));
                content.setSpan(new UnderlineSpan(), 0, data.getEstacion().get(0).length(), 0);
                txt_estacion.setText(content);
                lb_space2.setVisibility(View.VISIBLE);
                txt_estacion.setTextColor(getResources().getColor(R.color.azul));
                txt_estacion.setOnClickListener(this);
            }else{
                txt_estacion.setText(data.getEstacion().get(0));
                lb_space2.setVisibility(View.GONE);
            }
        }else{
            lb_space2.setVisibility(View.GONE);
        }

        // Every entry whose to-scan and scanned values are both non-null overwrites all four
        // counters, so the last such entry in the list is what is shown.
        if(data.getEscaneadoauditoria() != null){
            for(EscaneadosAuditoria e : data.getEscaneadoauditoria()){
                if(e.getAescanear() != null && e.getEscaneados() != null){
                    txt_prod_no_valido.setText(e.getNoescaneados());
                    txt_prod_esperados.setText(e.getTotal());
                    txt_escaneado.setText(e.getEscaneados());
                    txt_prov_valido.setText(e.getAescanear());

                }
            }
        }

        // Same pattern as the station list: more than one product makes the first one a blue
        // underlined link that opens the full list.
        if(data.getProducto() != null){
            if (data.getProducto().size() > 1) {
                SpannableString content = new SpannableString(data.getProducto().get(0));
                content.setSpan(new UnderlineSpan(), 0, data.getProducto().get(0).length(), 0);
                txt_modelo.setText(content);
                txt_modelo.setOnClickListener(this);
                lb_space.setVisibility(View.VISIBLE);
                txt_modelo.setTextColor(getResources().getColor(R.color.azul));
            } else {
                txt_modelo.setText(data.getProducto().get(0));
                lb_space.setVisibility(View.GONE);
            }
        }else{
            lb_space.setVisibility(View.GONE);
        }

        // Same pattern for brands; the dialog opened from this link removes duplicate brands
        // before listing them.
        if(data.getMarca() != null){
            if (data.getMarca().size() > 1) {
                SpannableString content = new SpannableString(data.getMarca().get(0));
                content.setSpan(new UnderlineSpan(), 0, data.getMarca().get(0).length(), 0);
                txt_marca.setText(content);
                txt_marca.setOnClickListener(this);
                txt_marca.setTextColor(getResources().getColor(R.color.azul));
                lb_puntos.setVisibility(View.VISIBLE);
            } else {
                lb_puntos.setVisibility(View.GONE);
                txt_marca.setText(data.getMarca().get(0));
            }
        }else{
            lb_puntos.setVisibility(View.GONE);
        }
    }

    /**
     * The labels only get this listener in chargeInfo when their list has more than one entry, so
     * each branch can assume its list is non-null.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(txt_modelo)) {
            List<EstacionesData> e = new ArrayList<EstacionesData>();
            int i = 0;

            // Rows are numbered from 1 in list order; for example two products A and B become rows
            // with items "1" and "2".
            for (String s : data.getProducto()) {
                i++;
                EstacionesData d = new EstacionesData();
                d.setItems(i+"");
                d.setEstacion(s);
                e.add(d);
            }

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_custom_estaciones);
            ListView lt = (ListView) dialog.findViewById(R.id.list_estaciones);
            TextView txt_titulo = (TextView) dialog.findViewById(R.id.txt_titulo);
            TextView txt_uno = (TextView) dialog.findViewById(R.id.txt_uno);
            TextView txt_dos = (TextView) dialog.findViewById(R.id.txt_dos);

            txt_titulo.setText(R.string.Producto);
            txt_uno.setText(R.string.Producto);
            txt_dos.setText(R.string.item);

            // A transparent window background means the dialog layout's own background is all that
            // is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            lt.setAdapter(new AdapterListDosItem(e, AuditoriaResumenActivity.this));
            dialog.show();
        }

        if (v.equals(txt_marca)) {
            List<EstacionesData> e = new ArrayList<EstacionesData>();
            List<String> dataOne = new ArrayList<>();
            // Map keyed by brand to drop duplicate entries
            Map<String, String> cleaner = new HashMap<String, String>(data.getMarca().size());

            for (String s : data.getMarca())
                cleaner.put(s, s);

            System.out.println("Lista sin repetidos:");
            // HashMap iteration order is unspecified, so the dialog may list brands in a different
            // order from data.getMarca(); for example X, Y, X yields two rows, with X and Y in
            // either order.
            for (Map.Entry<String, String> entry : cleaner.entrySet())
                dataOne.add(entry.getValue());

            // Numbering is done after duplicates are removed, so item numbers run without gaps
            // from 1 up to the number of distinct brands.
            int i = 0;
            for (String s : dataOne) {
                i++;
                EstacionesData d = new EstacionesData();
                d.setItems(i+"");
                d.setEstacion(s);
                e.add(d);
            }

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_custom_estaciones);
            ListView lt = (ListView) dialog.findViewById(R.id.list_estaciones);
            TextView txt_titulo = (TextView) dialog.findViewById(R.id.txt_titulo);
            TextView txt_uno = (TextView) dialog.findViewById(R.id.txt_uno);
            TextView txt_dos = (TextView) dialog.findViewById(R.id.txt_dos);

            txt_titulo.setText(R.string.marca);
            txt_uno.setText(R.string.marca);
            txt_dos.setText(R.string.item);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            lt.setAdapter(new AdapterListDosItem(e, AuditoriaResumenActivity.this));
            dialog.show();
        }

        if (v.equals(txt_estacion)) {
            List<EstacionesData> e = new ArrayList<EstacionesData>();

            // setItems is not called here, unlike in the product and brand dialogs, so station
            // rows carry whatever item value EstacionesData starts with.
            for (String s : data.getEstacion()) {
                EstacionesData d = new EstacionesData();
                d.setEstacion(s);
                e.add(d);
            }

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_custom_estaciones);
            ListView lt = (ListView) dialog.findViewById(R.id.list_estaciones);
            TextView txt_titulo = (TextView) dialog.findViewById(R.id.txt_titulo);
            TextView txt_uno = (TextView) dialog.findViewById(R.id.txt_uno);
            TextView txt_dos = (TextView) dialog.findViewById(R.id.txt_dos);

            txt_titulo.setText(R.string.estacion);
            txt_uno.setText(R.string.estacion);
            txt_dos.setText(R.string.item);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            lt.setAdapter(new AdapterListDosItem(e, AuditoriaResumenActivity.this));
            dialog.show();
        }
    }

    /**
     * Forwards the user, client and audit extras to the scan list screen and finishes this one.
     */
    public void escaneos(View v) {
        activityIntentEscaneos.putExtra("UsuarioDto", datauser);
        activityIntentEscaneos.putExtra("Cliente", cliente);
        activityIntentEscaneos.putExtra("AuditoriaMovil", data);
        startActivity(activityIntentEscaneos);
        finish();
    }

    /**
     * Passes the same three extras on to the end-of-audit screen; this screen is finished, so the
     * user cannot return to it with back.
     */
    public void enviar(View v) {
        activityIntentFin.putExtra("UsuarioDto", datauser);
        activityIntentFin.putExtra("Cliente", cliente);
        activityIntentFin.putExtra("AuditoriaMovil", data);
        startActivity(activityIntentFin);
        finish();
    }

    /**
     * Only called from auditoria; it forwards all three extras and finishes this screen.
     */
    public void focalizada() {
        activityIntentFocalizada.putExtra("UsuarioDto", datauser);
        activityIntentFocalizada.putExtra("Cliente", cliente);
        activityIntentFocalizada.putExtra("AuditoriaMovil", data);
        startActivity(activityIntentFocalizada);
        finish();
    }

    /**
     * Acts only when the audit type equals "Focalizada" exactly, case-sensitive; any other type
     * does nothing, and a null type throws a NullPointerException.
     */
    public void auditoria(View v) {
        if(data.getTipoauditoria().equals("Focalizada")){
            focalizada();
        }
    }
}
