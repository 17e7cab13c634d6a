/*
 * Shows one product's name, brand and list of EPCs. Back and enviar both return to the previous
 * screen, and the menu icon opens MenuActivity with the user and client. The product arrives in
 * the productoModel extra. The list is filled through adapterListScanGralDet only when the product
 * has both a name and a brand.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.auditoria;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.adapterListScanGralDet;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ResumenGeneral;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;

public class GeneralDetalleActivity extends AppCompatActivity {
    private UsuarioDto dataUser;
    private AuditoriaMovil data;
    private Cliente cliente;
    private ImageView imageview_menu;
    private ListView list_escaneo;
    private TextView txt_producto, txt_marca;
    private ProductoModel productoModel;
    private Intent activityIntentMenu, activityIntentGeneral;
    private adapterListScanGralDet adapter;
    private DatabaseAccess db;
    private List<ProductoModel> productoModels;
    private ResumenGeneral resumenGeneral;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_detalle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        dataUser = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        data = (AuditoriaMovil) getIntent().getSerializableExtra("AuditoriaMovil");
        productoModels = (List<ProductoModel>) getIntent().getSerializableExtra("ProductoModels");
        resumenGeneral = (ResumenGeneral) getIntent().getSerializableExtra("ResumenGeneral");
        // The key is the lowercase productoModel, distinct from the ProductoModels list key above.
        // This extra must be present, since its getters are called below with no check.
        productoModel = (ProductoModel) getIntent().getSerializableExtra("productoModel");
        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);
        imageview_menu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                menuDos(v);
            }
        });
        activityIntentMenu = new Intent(this, MenuActivity.class);
        activityIntentGeneral = new Intent(this, MenuActivity.class);

        db = DatabaseAccess.getInstance(this);
        list_escaneo = (ListView) findViewById(R.id.list_escaneo);
        txt_producto = (TextView) findViewById(R.id.txt_producto);
        txt_marca = (TextView) findViewById(R.id.txt_marca);
        // A product missing its name or its brand leaves both labels at their layout defaults and
        // the list without an adapter.
        if(productoModel.getNombre() != null && productoModel.getMarca() != null) {
            txt_marca.setText(productoModel.getMarca());
            txt_producto.setText(productoModel.getNombre());
            // The adapter receives the product's EPC list along with the product itself.
            adapter = new adapterListScanGralDet(productoModel.getEpcs(), this, productoModel);
            list_escaneo.setAdapter(adapter);
        }


    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    /**
     * The send action only closes this screen, so nothing is saved or sent from here.
     */
    public void enviar(View w){
        onBackPressed();
    }
    /**
     * Jumps to the main menu with the user and client only, then finishes so this screen is not
     * left on the back stack.
     */
    public void menuDos(View v){
        activityIntentMenu.putExtra("UsuarioDto", dataUser);
        activityIntentMenu.putExtra("Cliente", cliente);
        startActivity(activityIntentMenu);
        finish();
    }
}
