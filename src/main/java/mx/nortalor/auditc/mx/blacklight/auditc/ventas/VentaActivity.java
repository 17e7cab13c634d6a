/*
 * Lets the user pick a commissioned agent and then one of that agent's stations before moving to
 * the sales reader screen. The agent list comes from the local database at startup, while the
 * station list is fetched from a web service whenever a non-header agent is selected. Both
 * spinners start with a header label that stands for no choice. Selection listeners fill the
 * comisionado and estacion fields, looking up their ids in the database, and continuar passes
 * those fields with the client and user to VentaLectorActivity. The menu icon and the back key
 * return to MenuActivity with the client and user.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.ventas;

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

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class VentaActivity extends AppCompatActivity {

    private ImageView imageview_menu;
    private Intent activityIntentRegreso;
    private Intent activityIntentinfolector;
    private Spinner spinner_comicionado;
    private Spinner spinner_estacion;
    private Spinner spinner_marca;
    private CheckBox selecCheckB;
    private TextView lb_marca;
    private TextView txt_titulo;
    private DatabaseAccess db;
    /**
     * Cannot be cancelled, so it stays until the station callback dismisses it.
     */
    ProgressDialog progressDialog = null;
    private UsuarioDto usuarioDto;
    private Cliente cliente;
    /**
     * The first entry is the header label; agent names follow in the order getComisionado returns
     * them.
     */
    private List<String> valuesComisionado = new ArrayList<>();
    /**
     * Backs the station spinner's adapters. Every rebuild puts the header first, followed by the
     * station names from the latest response.
     */
    private List<String> valuesEstacion = new ArrayList<>();
    /**
     * Set on every agent selection, the header included, and read by validarEstacion and
     * continuar.
     */
    private Comisionado comisionado;
    /**
     * Set on every station selection and passed on by continuar.
     */
    private Estacion estacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estacion_movil);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        spinner_comicionado = (Spinner) findViewById(R.id.spinner_comionado);
        spinner_estacion = (Spinner) findViewById(R.id.spinner_estacion);
        spinner_marca = (Spinner) findViewById(R.id.spinner_marca);
        selecCheckB = (CheckBox) findViewById(R.id.checkBoxMarca);
        lb_marca = (TextView) findViewById(R.id.lb_marca);
        lb_marca.setVisibility(View.INVISIBLE);
        txt_titulo = (TextView)findViewById(R.id.txt_titulo);
        txt_titulo.setText(R.string.ventas);
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        db = DatabaseAccess.getInstance(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.actualizando_informacion));
        progressDialog.setCancelable(false);
        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);
        activityIntentinfolector = new Intent(this, VentaLectorActivity.class);
        activityIntentRegreso = new Intent(this, MenuActivity.class);
        // The database is opened only around the agent query and closed right after it.
        db.open();
        List<Comisionado> comisionados =  db.getComisionado();
        db.close();
        // The header goes first so that position 0 means no agent chosen; with no agents in the
        // database, only the header remains.
        valuesComisionado.add(getString(R.string.comisionado));
        for (Comisionado comisionado : comisionados) {
            valuesComisionado.add(comisionado.getNombre());
        }
        spinner_marca.setVisibility(View.INVISIBLE);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, valuesComisionado);
        dataAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_comicionado.setAdapter(dataAdapter);
        // Holds only the header until an agent is chosen.
        valuesEstacion.add(getString(R.string.estacion));
        ArrayAdapter<String> dataAdapterestacion = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, valuesEstacion);
        dataAdapterestacion.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_estacion.setAdapter(dataAdapterestacion);
        spinner_comicionado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                validarComisionado();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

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
            public void onClick(View view) {
                menu(view);
            }
        });
        selecCheckB.setVisibility(View.INVISIBLE);
    }

    /**
     * Same as onBackPressed: returns to the menu with the client and user and finishes this
     * screen.
     */
    public void menu(View view) {
        activityIntentRegreso.putExtra("Cliente",cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }

    /**
     * Rebuilds the station choices for the selected agent. The id lookup runs even for the header
     * entry. In that case the station spinner is reset to the header alone and no request is sent;
     * otherwise the web request fills the list. The database opened here stays open while the
     * request runs and is closed in the success path of the station callback.
     */
    private void validarComisionado() {
        valuesEstacion.clear();
        valuesEstacion.add(getString(R.string.estacion));
        db.open();
        comisionado = new Comisionado();
        comisionado.setId(db.getIdComisionado(spinner_comicionado.getSelectedItem().toString()));
        comisionado.setNombre(spinner_comicionado.getSelectedItem().toString());
        if (spinner_comicionado.getSelectedItem().toString().equals(getString(R.string.comisionado))) {
            valuesEstacion.clear();
            valuesEstacion.add(getString(R.string.estacion));
            ArrayAdapter<String> dataAdapterestacion = new ArrayAdapter<String>
                    (this, android.R.layout.simple_spinner_item, valuesEstacion);
            dataAdapterestacion.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            spinner_estacion.setAdapter(dataAdapterestacion);
        } else {
            loadJSONEstaciones(comisionado);
        }
    }

    @Override
    public void onBackPressed() {
        activityIntentRegreso.putExtra("Cliente",cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }

    /**
     * Builds the station from the current selection. Its id is looked up by station name and agent
     * id and turned into a string, so a lookup result of 7 becomes "7". It needs comisionado to be
     * set, which the agent listener does.
     */
    private void validarEstacion() {
        db.open();
        estacion = new Estacion();
        estacion.setId(""+db.getIdEstacion(spinner_estacion.getSelectedItem().toString(),comisionado.getId()));
        estacion.setNombre(spinner_estacion.getSelectedItem().toString());
        db.close();

    }

    /**
     * The extras are attached before the check, but the next screen starts only when both spinners
     * show a real choice. If either spinner is still on its header, a message appears and this
     * screen stays open. On success this activity finishes, so going back from the reader screen
     * does not return here.
     */
    public void continuar(View view) {
        activityIntentinfolector.putExtra("Cliente",cliente);
        activityIntentinfolector.putExtra("UsuarioDto",usuarioDto);
        activityIntentinfolector.putExtra("Comisionado",comisionado);
        activityIntentinfolector.putExtra("Estacion",estacion);

        if (spinner_comicionado.getSelectedItem().toString().equals(getString(R.string.comisionado))
                || spinner_estacion.getSelectedItem().toString().equals(getString(R.string.estacion))) {
            Toast.makeText(this, R.string.error_comisionado, Toast.LENGTH_LONG).show();
        } else {
                startActivity(activityIntentinfolector);
                finish();
            }
    }

    /**
     * Requests the stations of the given agent with the user's token, using a Gson that writes
     * fields as lower-case names with underscores. The spinner is refilled in the callback rather
     * than here because the call is asynchronous.
     */
    private void loadJSONEstaciones(Comisionado comisionado){
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(getResources().getString(R.string.URL_BASE)).addConverterFactory(GsonConverterFactory.create(gson)).build();

        ConsumoWSMovil service = retrofit.create(ConsumoWSMovil.class);
        Call<Collection<Estacion>> cal = service.getEstacionVenta(usuarioDto.getToken(),comisionado);
        cal.enqueue(new Callback<Collection<Estacion>>() {
            @Override
            public void onResponse(Call<Collection<Estacion>> call, Response<Collection<Estacion>> response) {
                try {
                    if (response.errorBody()!=null){
                        JsonParser parser = new JsonParser();
                        JsonElement mJson =  parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse error = gson.fromJson(mJson, ErrorResponse.class);
                        // Every status shows the same maintenance message and closes the progress
                        // dialog; the cases differ only in label.
                        switch (error.getStatus()) {
                            case 401:
                                Toast.makeText(VentaActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            case 500:
                                Toast.makeText(VentaActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                            default:
                                Toast.makeText(VentaActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                break;
                        }
                        return;
                    }

                    Collection<Estacion> list = response.body();
                    // Closes the database that validarComisionado left open.
                    db.close();
                    valuesEstacion.clear();
                    valuesEstacion.add(getString(R.string.estacion));

                    // Either way the list starts with the header. With no stations, the user sees
                    // a message and the spinner offers only the header.
                    if (list.size() > 0) {
                        progressDialog.dismiss();
                        for (Estacion estacion : list) {
                            valuesEstacion.add(estacion.getNombre());
                            System.out.println("Valor estacion consulta:" + estacion.getNombre());
                        }
                    } else {
                        Toast.makeText(VentaActivity.this,R.string.no_existen_estaciones_venta,Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                    // A new adapter is set instead of notifying the old one, so the station
                    // spinner shows the rebuilt list.
                    ArrayAdapter<String> dataAdapterestacion = new ArrayAdapter<String>
                            (VentaActivity.this, android.R.layout.simple_spinner_item, valuesEstacion);
                    dataAdapterestacion.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                    spinner_estacion.setAdapter(dataAdapterestacion);
                } catch (IOException e) {
                }
            }

            @Override
            public void onFailure(Call<Collection<Estacion>> call, Throwable t) {
                // A failed request closes the progress dialog and shows no message.
                progressDialog.dismiss();
            }
        });
    }
}
