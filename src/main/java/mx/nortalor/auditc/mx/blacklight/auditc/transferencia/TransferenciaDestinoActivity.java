/*
 * Lets the user choose an origin commission and a destination commission from two spinners filled
 * from separate local database queries, and type a code. Each spinner selection looks up the
 * commission's id by its displayed name and stores it in comisionadoOrigen or comisionadoDestino.
 * continuar requires both spinners off their placeholder and a non-empty code, then sends user,
 * client, both commissions and the code to TransferenciaInicioActivity. Both the menu image and
 * the back key return to MenuActivity with the client and user.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.transferencia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;

/**
 * Clase que es empleada para indicar el comisionado origen y comisionado
 * destino.
 *
 *
 * Tiene relación con:
 * {@link MenuActivity}.
 * {@link TransferenciaInicioActivity}.
 *
 */
public class TransferenciaDestinoActivity extends AppCompatActivity {
    private Intent activityIntentInicio, activityIntentRegreso;
    private ImageView imageview_menu;
    private List<Comisionado> lstComisionadoall;
    /**
     * Names for the destination spinner, from getComisionadoAll; position 0 is the placeholder.
     */
    private List<String> valuesComisionadoall = new ArrayList<String>();
    /**
     * Names for the origin spinner, from getComisionado; position 0 is the placeholder.
     */
    private List<String> valuesComisionado = new ArrayList<String>();
    private Cliente cliente;
    private UsuarioDto usuarioDto;
    private Spinner spinner_comicionado_origen, spinner_comicionado_destino;
    private DatabaseAccess db;
    /**
     * Written by the selection listeners and forwarded as they stand by continuar.
     */
    private Comisionado comisionadoOrigen, comisionadoDestino;
    private TextView codigo;
    ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trasferencias_destino);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);


        /** Obtención de los elementos de la vista **/

        spinner_comicionado_origen = (Spinner) findViewById(R.id.spinner_comionado_origen);
        spinner_comicionado_destino = (Spinner) findViewById(R.id.spinner_comionado_destino);

        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        codigo = (TextView) findViewById(R.id.codigo);
        // Shared by menu and onBackPressed, which put the same two extras before starting it.
        activityIntentRegreso = new Intent(TransferenciaDestinoActivity.this, MenuActivity.class);
        progressDialog = new ProgressDialog(TransferenciaDestinoActivity.this);
        progressDialog.setMessage(TransferenciaDestinoActivity.this
                .getString(R.string.actualizando_informacion));
        progressDialog.setCancelable(false);




        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);
        activityIntentInicio = new Intent(TransferenciaDestinoActivity.this, TransferenciaInicioActivity.class);

        lstComisionadoall = new ArrayList<Comisionado>();


        db = DatabaseAccess.getInstance(TransferenciaDestinoActivity.this);

        // Origin and destination names come from two separate queries, each with its own
        // open/close pair.
        db.open();
        List<Comisionado> lstComision = db.getComisionado();
        db.close();

        db.open();
        List<Comisionado> lstComisionAll = db.getComisionadoAll();
        db.close();




        // Placeholder first, so 2 stored commissions give 3 rows; continuar compares against this
        // same string.
        valuesComisionado.add(TransferenciaDestinoActivity.this.getString(R.string.comisionado));
        for (Comisionado comisionado : lstComision) {
            valuesComisionado.add(comisionado.getNombre());
        }


        valuesComisionadoall.add(TransferenciaDestinoActivity.this.getString(R.string.comisionado));
        for (Comisionado comisionado : lstComisionAll) {
            valuesComisionadoall.add(comisionado.getNombre());
        }


        // The origin spinner shows only the getComisionado list, while the destination spinner
        // shows the getComisionadoAll list.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, valuesComisionado);

        dataAdapter
                .setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        spinner_comicionado_origen.setAdapter(dataAdapter);



        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, valuesComisionadoall);

        dataAdapter2
                .setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        spinner_comicionado_destino.setAdapter(dataAdapter2);



        // Each selection, including the initial one reported after the adapter is set, rebuilds
        // the matching commission object.
        spinner_comicionado_origen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                validarComisionado();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        spinner_comicionado_destino.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                validarComisionadoDestino();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // The menu image returns to the menu screen through menu.
        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu(v);
            }
        });

    }


    /**
     *
     * Método encargado de regresar a la pantalla de menú
     * al presionar la imagen del menú.
     *
     */

    public void menu(View view){
        // Sends the client and user back so the menu screen has them again.
        activityIntentRegreso.putExtra("Cliente",cliente);
        activityIntentRegreso.putExtra("UsuarioDto",usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }


    /**
     *
     * Método encargado obtener el comisionado origen seleccionado.
     *
     */
    private void validarComisionado() {
        db.open();
        comisionadoOrigen = new Comisionado();
        // The id is found by the displayed name, so it depends on names being matched by
        // getIdComisionado; the placeholder row is also looked up this way.
        comisionadoOrigen.setId(db.getIdComisionado(spinner_comicionado_origen.getSelectedItem().toString()));
        comisionadoOrigen.setNombre(spinner_comicionado_origen.getSelectedItem().toString());
        db.getEstacionsbyComisionado(comisionadoOrigen.getId());
        db.close();
    }

    /**
     *
     * Método encargado indicar a la aplicacion que debe regresar
     * al menú principal.
     *
     */


    @Override
    public void onBackPressed() {
        // Overrides back without calling super: it starts the menu with the client and user and
        // finishes, exactly as menu does.
        activityIntentRegreso.putExtra("Cliente",cliente);
        activityIntentRegreso.putExtra("UsuarioDto",usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }


    /**
     *
     * Método encargado obtener de la base de datos el comisionado destino
     * seleccionado.
     *
     */

    private void validarComisionadoDestino() {
        db.open();
        comisionadoDestino = new Comisionado();
        // Uses getIdComisionadoall, matching the getComisionadoAll list this spinner was filled
        // from, whereas the origin uses getIdComisionado.
        comisionadoDestino.setId(db.getIdComisionadoall(spinner_comicionado_destino.getSelectedItem().toString()));
        comisionadoDestino.setNombre(spinner_comicionado_destino.getSelectedItem().toString());
        db.getEstacionsbyComisionado(comisionadoDestino.getId());
        db.close();
    }


    /**
     *
     * Método encargado de pasar a la actividad de inicio de transferencia con los
     * comisionados seleccionados y el código capturado.
     *
     */

    public void continuar(View view) {
        // One toast covers all three failures. A code of only spaces has length above 0 and
        // passes, and it is forwarded unchanged.
        if(spinner_comicionado_origen.getSelectedItem().toString().equals(TransferenciaDestinoActivity.this.getString(R.string.comisionado))||
                spinner_comicionado_destino.getSelectedItem().toString().equals(TransferenciaDestinoActivity.this.getString(R.string.comisionado)) ||
                codigo.getText().toString().length()<=0){
            Toast.makeText(this, R.string.error_comisionados, Toast.LENGTH_LONG).show();
        }else{
            activityIntentInicio.putExtra("Cliente",cliente);
            activityIntentInicio.putExtra("UsuarioDto",usuarioDto);
            // Both objects come from the latest selection events, which fired for the rows now
            // shown.
            activityIntentInicio.putExtra("ComisionadoOrigen",comisionadoOrigen);
            activityIntentInicio.putExtra("ComisionadoDestino",comisionadoDestino);
            activityIntentInicio.putExtra("Codigo",codigo.getText().toString());
            startActivity(activityIntentInicio);
            // Ends this screen so back from the next one does not return here.
            finish();
        }
    }
}
