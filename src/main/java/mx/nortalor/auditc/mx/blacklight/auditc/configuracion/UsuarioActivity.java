/*
 * Shows the signed-in user's data passed in the intent and handles logout and back navigation.
 * onCreate reads the "UsuarioDto" and "Cliente" extras and fills four labels from the user object.
 * It also builds one intent to MenuActivity that is reused later. cerrar asks for confirmation; on
 * accept it deletes four sets of stored records and returns to LoginActivity. The back key and the
 * menu image both go back to MenuActivity with the same two extras.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.configuracion;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import mx.nortalor.auditc.LoginActivity;
import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;

public class UsuarioActivity extends AppCompatActivity {

    private TextView nombre;
    private TextView apellido;
    private TextView rol;
    private TextView cliente;
    private UsuarioDto usuarioDto;
    private Cliente clienteus;
    private ImageView imageview_menu;
    private Intent activityIntentMenu;
    private DatabaseAccess db;
    private Button btn_cerrar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuario);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btn_cerrar=findViewById(R.id.btn_cerrar);

        nombre = (TextView)findViewById(R.id.txt_nombre);
        apellido = (TextView)findViewById(R.id.txt_apellido);
        rol = (TextView)findViewById(R.id.txt_rol);
        cliente = (TextView)findViewById(R.id.txt_cliente);
        imageview_menu = findViewById(R.id.imageview_menu);
        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // UsuarioDto must be present, since its getters are called next without a null check.
        // Cliente is only passed on to MenuActivity.
        usuarioDto= (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        clienteus= (Cliente) getIntent().getSerializableExtra("Cliente");
        nombre.setText(usuarioDto.getNombre());
        apellido.setText(usuarioDto.getApellidos());
        // The label named rol gets the username and the label named cliente gets the email.
        rol.setText(usuarioDto.getUsername());
        cliente.setText(usuarioDto.getEmail());

        // The intent is built once; onBackPressed adds the extras to it just before starting it.
        activityIntentMenu = new Intent(this, MenuActivity.class);

    }

    public void  cerrar(View view){

        // Buttons are looked up after setContentView, so findViewById finds them inside the
        // dialog's layout.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmacion_exit);
        dialog.show();

        Button aceptaButton = (Button) dialog.findViewById(R.id.button_confirmar);
        Button declineButton = (Button) dialog.findViewById(R.id.button_cancelar);

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        aceptaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commissioner, brand, station and product records are deleted between open and
                // close on the shared DatabaseAccess instance.
                db = DatabaseAccess.getInstance(UsuarioActivity.this);
                db.open();
                db.EliminarComisionadoItem();
                db.EliminarmarcaItem();
                db.EliminarEstacion();
                db.EliminarProductos();
                db.close();
                // CLEAR_TOP removes the activities above an existing LoginActivity, and SINGLE_TOP
                // reuses that instance if it is already on top. finish then closes this screen.
                startActivity(new Intent(getBaseContext(), LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
        });


    }
    @Override
    public void onBackPressed()
    {
        // The same user and client objects are put on each back navigation, so MenuActivity
        // receives the data this screen was opened with.
        activityIntentMenu.putExtra("UsuarioDto",usuarioDto);
        activityIntentMenu.putExtra("Cliente",clienteus);
        startActivity(activityIntentMenu);
        finish();
    }

}
