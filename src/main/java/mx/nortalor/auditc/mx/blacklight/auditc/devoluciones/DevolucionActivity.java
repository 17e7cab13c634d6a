/*
 * Lets the user pick a commissioner and then one of that commissioner's stations from the local
 * database, and passes both on to DevolucionLectorActivity. The client and user from the launching
 * intent go along with them. onCreate fills the commissioner spinner with a placeholder followed
 * by names read through DatabaseAccess, and gives the station spinner only its placeholder.
 * Choosing a commissioner runs validarComisionado, which rebuilds the station list, and choosing a
 * station runs validarEstacion, which records its id. continuar moves on only when neither spinner
 * shows its placeholder. The back key and the menu icon both return to MenuActivity with the same
 * client and user extras.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.devoluciones;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;

public class DevolucionActivity extends AppCompatActivity {

    private Spinner spinner_comicionado;
    private Spinner spinner_estacion;
    private Spinner spinner_marca;
    private TextView lb_marca;
    private DatabaseAccess db;
    /**
     * Rebuilt on every spinner selection by validarComisionado and validarEstacion. continuar then
     * puts both into the next intent as they stand.
     */
    private Comisionado comisionado;
    private Estacion estacion;
    private ImageView imageview_menu;

    /**
     * Both intents are created once in onCreate, and their extras are written again just before
     * each startActivity.
     */
    private Intent activityIntenDevolucionLector;
    private Intent activityIntentRegreso;
    private TextView txt_titulo;
    private CheckBox selecCheckB;
    private UsuarioDto usuarioDto;
    private Cliente cliente;

    ProgressDialog progressDialog = null;
    /**
     * These lists back the spinner adapters, and index 0 always holds the placeholder string. The
     * station list is changed in place, so its adapter sees new entries after
     * notifyDataSetChanged.
     */
    private List<String> valuesComisionado = new ArrayList<>();
    private List<String> valuesEstacion = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devolucion);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        spinner_comicionado = (Spinner) findViewById(R.id.spinner_comionado);
        spinner_estacion = (Spinner) findViewById(R.id.spinner_estacion);
        spinner_marca = (Spinner) findViewById(R.id.spinner_marca);
        selecCheckB = (CheckBox) findViewById(R.id.checkBoxMarca);
        lb_marca = (TextView) findViewById(R.id.lb_marca);
        // The brand label is hidden at start, like the brand spinner and the checkbox further
        // down.
        lb_marca.setVisibility(View.INVISIBLE);
        txt_titulo = (TextView) findViewById(R.id.txt_titulo);
        txt_titulo.setText(R.string.devoluciones);

        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        db = DatabaseAccess.getInstance(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.actualizando_informacion));
        progressDialog.setCancelable(false);
        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);
        activityIntenDevolucionLector = new Intent(this, DevolucionLectorActivity.class);
        activityIntentRegreso = new Intent(this, MenuActivity.class);
        // The database is opened only for this one query and closed right after it.
        db.open();
        List<Comisionado> comisionados = db.getComisionado();
        db.close();

        // The placeholder goes first, so a spinner still showing it means nothing was chosen.
        // continuar checks for this by comparing the text.
        valuesComisionado.add(getString(R.string.comisionado));
        for (Comisionado comisionado : comisionados) {

            valuesComisionado.add(comisionado.getNombre());
        }


        spinner_marca.setVisibility(View.INVISIBLE);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, valuesComisionado);
        spinnerArrayAdapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spinner_comicionado.setAdapter(spinnerArrayAdapter);


        valuesEstacion.add(getString(R.string.estacion));
        ArrayAdapter<String> spinnerArrayAdapterE = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, valuesEstacion);
        spinnerArrayAdapterE.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spinner_estacion.setAdapter(spinnerArrayAdapterE);

        // Android also calls onItemSelected for a spinner's first selection, so validarComisionado
        // runs once with the placeholder when the screen opens.
        spinner_comicionado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                validarComisionado();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_estacion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                validarEstacion();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu(v);
            }
        });
        selecCheckB.setVisibility(View.INVISIBLE);
    }


    /**
     *  Boton para regresar al activity de Menu Principal
     */
    public void menu(View view) {
        // The menu icon does the same as onBackPressed: it starts MenuActivity with the client and
        // user and finishes this screen.
        activityIntentRegreso.putExtra("Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }
    /**
     * Resets the station list to just the placeholder and builds a Comisionado from the selected
     * text. For a real commissioner with stations A and B, the list becomes [placeholder, A, B].
     */
    private void validarComisionado() {

        valuesEstacion.clear();
        valuesEstacion.add(getString(R.string.estacion));
        db.open();
        comisionado = new Comisionado();
        // The id is looked up by the displayed name, and this also happens when the placeholder is
        // selected.
        comisionado.setId(db.getIdComisionado(spinner_comicionado.getSelectedItem().toString()));
        comisionado.setNombre(spinner_comicionado.getSelectedItem().toString());
        if (!spinner_comicionado.getSelectedItem().toString().equals(getString(R.string.comisionado))) {

            List<Estacion> estacions = db.getEstacionsbyComisionado(comisionado.getId());
            valuesEstacion.clear();
            valuesEstacion.add(getString(R.string.estacion));
            if (estacions.size() > 0)
                for (Estacion estacion : estacions) {
                    valuesEstacion.add(estacion.getNombre());
                    System.out.println("Valor estacion consulta:" + estacion.getNombre());
                }
            ((ArrayAdapter<?>) spinner_estacion.getAdapter()).notifyDataSetChanged();
        } else {

            valuesEstacion.clear();
            valuesEstacion.add(getString(R.string.estacion));
            // Setting a new adapter resets the station spinner to position 0, the placeholder.
            ArrayAdapter<String> spinnerArrayAdapterE = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, valuesEstacion);
            spinnerArrayAdapterE.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
            spinner_estacion.setAdapter(spinnerArrayAdapterE);
        }
    }

    /**
     * Does not call super. It sends the user to MenuActivity with the client and user extras, then
     * finishes this screen.
     */
    @Override
    public void onBackPressed() {
        activityIntentRegreso.putExtra("Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }

    /**
     * The station id is found by station name within the current commissioner, so comisionado must
     * already be set by validarComisionado. Adding "" turns the looked-up value into a String for
     * setId.
     */
    private void validarEstacion() {
        db.open();
        estacion = new Estacion();
        estacion.setId(db.getIdEstacion(spinner_estacion.getSelectedItem().toString(), comisionado.getId()) + "");
        estacion.setNombre(spinner_estacion.getSelectedItem().toString());
        db.close();
    }


    /**
     * The extras are written before the check, but the next screen starts only if both spinners
     * are off their placeholders. Otherwise error_comisionado is shown and the user stays here.
     */
    public void continuar(View view) {

        activityIntenDevolucionLector.putExtra("Cliente", cliente);
        activityIntenDevolucionLector.putExtra("UsuarioDto", usuarioDto);
        activityIntenDevolucionLector.putExtra("Comisionado", comisionado);
        activityIntenDevolucionLector.putExtra("Estacion", estacion);
        if (spinner_comicionado.getSelectedItem().toString().equals(getString(R.string.comisionado))
                || spinner_estacion.getSelectedItem().toString().equals(getString(R.string.estacion))) {

            Toast.makeText(this, R.string.error_comisionado, Toast.LENGTH_LONG).show();
        } else {
            // finish() takes this screen off the back stack once the reader screen has started.
            startActivity(activityIntenDevolucionLector);
            finish();
        }

    }
}
