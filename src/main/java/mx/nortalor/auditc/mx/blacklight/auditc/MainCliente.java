/*
 * Lets a signed-in user pick one of their clients and then opens the menu screen with both.
 * onCreate reads the user from the launching Intent and loads that user's clients from the local
 * database. It fills the spinner with the client names, and each spinner selection looks up the
 * full client again by its name. The continue button puts the user, the selected client and a
 * "login" flag into the menu Intent, starts it and closes this screen.
 */
package mx.nortalor.auditc.mx.blacklight.auditc;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;

public class MainCliente extends AppCompatActivity implements View.OnClickListener{

    /**
     * Static, so it holds the user most recently passed to any instance of this screen; onCreate
     * sets it from the Intent.
     */
    public static UsuarioDto usuarioDto;
    private Spinner sp_cliente;
    /**
     * Spinner entries, filled with client names in the order the database returns them; an empty
     * client list leaves the spinner empty.
     */
    private List<String> valuesClientes = new ArrayList<>();
    private Button continuar;
    private DatabaseAccess db;
    /**
     * Only the spinner listener sets this, so it stays null until a selection is reported, and the
     * menu Intent gets that null if continue is pressed before then.
     */
    private Cliente cliente;

    public Intent activityChangeIntentMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_cliente);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        db = DatabaseAccess.getInstance(this);
        // The launching Intent must carry a serialized user under "UsuarioDto", because the
        // getNombre call below dereferences it.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");

        sp_cliente = (Spinner) findViewById(R.id.spinner_cliente);
        continuar = (Button)findViewById(R.id.button_continuar);
        continuar.setOnClickListener(this);

        System.out.println("Usuario cliente:" + usuarioDto.getNombre());

        // The database is opened just for this query and closed right after; the selection
        // listener does the same.
        db.open();
        List<Cliente> clienteList = db.getClientes(usuarioDto);
        db.close();
        if(!clienteList.isEmpty()){
            for(Cliente cliente : clienteList){
                valuesClientes.add(cliente.getNombre());
            }
        }

        activityChangeIntentMenu = new Intent(this, MenuActivity.class);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,valuesClientes);

        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        setTitle("Black Light");

        sp_cliente.setAdapter(adapter);
        sp_cliente.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                db.open();
                // The client is found by its display name, so two clients with the same name both
                // resolve to whatever getCliente returns for that name.
                cliente = db.getCliente(sp_cliente.getSelectedItem().toString());
                db.close();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the continue button is handled; any other view passed here does nothing.
        if(v.equals(continuar)){
            activityChangeIntentMenu.putExtra("UsuarioDto", usuarioDto);
            activityChangeIntentMenu.putExtra("Cliente", cliente);
            activityChangeIntentMenu.putExtra("login","Login");
            startActivity(activityChangeIntentMenu);
            // finish removes this screen from the back stack, so going back from the menu does not
            // return here.
            finish();
        }
    }
}
