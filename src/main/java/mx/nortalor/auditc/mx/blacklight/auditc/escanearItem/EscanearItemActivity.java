/*
 * Runs a single-tag scan screen. onCreate powers and configures a UHF RFID reader, and a scan
 * reads one tag's EPC and TID. Two chained Retrofit calls then check the tag against an
 * authenticity service and fetch its movement history. Only a first reply that carries a product
 * switches the screen from the reader panel to the result panel and starts the second call. The
 * second call fills the date and place labels and then the product panel from the saved first
 * reply. The fields autentico and listMovimientoTagL carry data between the callbacks and the
 * movements dialog, and showLector clears them for a new scan.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.escanearItem;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import java.util.List;
import java.util.TimeZone;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.AdapterListDosItem;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.CaracteristicaData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EstacionesData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ListMovimientotag;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Tag;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TagMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EscanearItemActivity extends AppCompatActivity {

    /**
     * Adapter for the characteristics list; llenarCampos replaces it on every successful scan.
     */
    private AdapterListDosItem adapterListDosItem;
    private Cliente cliente;
    /**
     * activityIntentRegreso serves menu and onBackPressed, and activityChangeIntentEscanearItem
     * serves limpiar. Both are built once in onCreate, so each use overwrites the same extras
     * before starting.
     */
    private Intent activityIntentRegreso, activityChangeIntentMenu, activityChangeIntentEscanearItem;
    private Button button_leerTag;
    private ListView listDev, listDevc;
    private RelativeLayout layoutBottom, layoutTop, layoutlector, layouttotal;
    private ImageView overlapImage, imageview_limpiar;
    private ProgressDialog progressDialog;
    private Dialog dialog;
    private List<CaracteristicaData> caracteristicaData;
    private TextView txt_marca, txt_producto, txt_fecha, txt_lugar, lb_flujo, textestaciones;
    private UsuarioDto usuarioDto;
    /**
     * Raw body of the movements reply; showLector resets it to an empty list.
     */
    private Collection<ListMovimientotag> reporteMovimientoTag;
    private AdapterListDosItem adapterMovimientos;
    /**
     * Copy of the movements reply that movimientos and setupViewPager read. It stays null until
     * the first successful movements call.
     */
    private List<ListMovimientotag> listMovimientoTagL;
    /**
     * Reply of the authenticity call. It must be set before the movements reply arrives, because
     * that callback passes it to llenarCampos. showLector sets it back to null.
     */
    private TagMovil autentico;
    private FloatingActionButton fab;
    private ImageView imageview_menu, imageview_potencia;
    /**
     * Reader from RFIDWithUHFUART.getInstance, configured in onCreate and released in onDestroy.
     */
    public RFIDWithUHFUART mReader;
    /**
     * Spinner entries for the power dialog; potencia clears and refills them on each opening, so
     * entries never pile up.
     */
    private List<String> valuesPotencia = new ArrayList<>();
    private MediaPlayer mp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_escanear_item);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        layoutBottom = (RelativeLayout) findViewById(R.id.layoutBottom);
        layoutTop = (RelativeLayout) findViewById(R.id.layoutTop);
        layoutlector = (RelativeLayout) findViewById(R.id.layoutlector);
        layouttotal = (RelativeLayout) findViewById(R.id.layouttotal);
        overlapImage = (ImageView) findViewById(R.id.overlapImage);
        txt_marca = (TextView) findViewById(R.id.txt_marca);
        txt_producto = (TextView) findViewById(R.id.txt_producto);
        txt_lugar = (TextView) findViewById(R.id.txt_lugar);
        txt_fecha = (TextView) findViewById(R.id.txt_fecha);
        imageview_menu = (ImageView) findViewById(R.id.imageview_menu);
        imageview_limpiar=(ImageView)findViewById(R.id.imageView_limpiar);
        imageview_limpiar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiar(view);
            }
        });
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setBackgroundTintList(getResources().getColorStateList(R.color.azul));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                movimientos();
            }
        });
        button_leerTag = (Button) findViewById(R.id.button_leerTag);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.buscando_información));
        progressDialog.setCanceledOnTouchOutside(false);
        // These extras are forwarded unchanged by menu, limpiar and onBackPressed. The user's
        // token is also needed by the movements request.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu(view);
            }
        });
        mp = MediaPlayer.create(this, R.raw.quietest_snd);
        listDevc = (ListView) findViewById(R.id.list_caracteristicas);
        imageview_potencia = (ImageView) findViewById(R.id.imageview_potencia);
        imageview_potencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                potencia();
            }
        });
        // Built once here and reused by the navigation methods.
        activityIntentRegreso = new Intent(EscanearItemActivity.this, MenuActivity.class);
        activityChangeIntentEscanearItem = new Intent(EscanearItemActivity.this, EscanearItemActivity.class);
        // Any exception while getting, powering or configuring the reader shows a toast and
        // returns before showLector. Panel visibility then stays as the layout defines it, and
        // mReader keeps whatever getInstance returned, so play and onDestroy still reach it.
        try {
            mReader = RFIDWithUHFUART.getInstance();
            if (!mReader.isPowerOn()) {
                mReader.init();
            }
            // Starting power. The dialog presets later replace it with 6, 12, 18, 24 or 30.
            mReader.setPower(10);
            // EPC-and-TID mode lets inventorySingleTag return both values, and getTag sends both
            // to the service.
            mReader.setEPCAndTIDMode();
            mReader.setFilter(1, 0, 0, "");
        }catch (Exception e){
            Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
            return;
        }
        showLector();

    }

    /**
     * Opens a dialog that lists each stored movement as a station and a date in the device's zone.
     * The listDev field points at this dialog's list after each opening.
     */
    private void movimientos() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_detalle_movimientos);
        dialog.show();
        Button button_cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        listDev = (ListView) dialog.findViewById(R.id.list_flujo);
        // Before the first movements reply, or when it was empty, the dialog opens with a list
        // that has no adapter.
        if (listMovimientoTagL!=null && !listMovimientoTagL.isEmpty()) {
            List<EstacionesData> listamovimientos = new ArrayList<>();
            for (ListMovimientotag movimientos :listMovimientoTagL){
                EstacionesData estacionesData = new EstacionesData();
                estacionesData.setEstacion(movimientos.getEstacion());
                System.out.println("fecha anterior:" + movimientos.getFecha());
                // The server text is parsed as UTC and re-printed in the device zone. For example,
                // 12:00:00 from the server shows as 06:00:00 on a device six hours behind UTC; an
                // unparseable text shows as blank.
                estacionesData.setItems(ParseFechaString(ParseFechaDate(movimientos.getFecha())));
                listamovimientos.add(estacionesData);
            }
            adapterMovimientos = new AdapterListDosItem(listamovimientos,this);
            listDev.setAdapter(adapterMovimientos);
        }
        button_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    // Interpreta la fecha del servidor como UTC (Atlantic/Reykjavik)
    public Date ParseFechaDate(String fecha) {
        // SimpleDateFormat holds mutable state, so each call builds its own instance. The result
        // is null when the text does not match the pattern; ParseFechaString shows that as blank.
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date fechaDate = null;
        try {
            formato.setTimeZone(TimeZone.getTimeZone("Atlantic/Reykjavik"));
            fechaDate = formato.parse(fecha);
        } catch (ParseException ex) {
            System.out.println(ex);
        }
        return  fechaDate;
    }
    /**
     * Uses the same pattern as the parser, so the displayed text has the server's layout but in
     * the device's default zone. A null date gives an empty text.
     */
    public String ParseFechaString(Date fecha) {
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String zone = TimeZone.getDefault().getID();
        System.out.println("TimeZone:" + zone);
        formato.setTimeZone(TimeZone.getTimeZone(zone));
        return  fecha == null ? "" : formato.format(fecha);
    }

    /**
     * Lets the user pick a reader power from five labelled presets. The first spinner entry is the
     * R.string.potencia prompt rather than a preset.
     */
    private void potencia() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_potencia_lector);
        dialog.show();
        Button button_guardar = (Button) dialog.findViewById(R.id.button_guardar);
        Button button_cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        final Spinner spinner_potencia = (Spinner) dialog.findViewById(R.id.spinner_potencia);
        // Clearing first keeps the list at exactly six entries, however often the dialog is
        // opened.
        valuesPotencia.clear();
        valuesPotencia.add(getString(R.string.potencia));
        valuesPotencia.add(getString(R.string.alta));
        valuesPotencia.add(getString(R.string.medio_alta));
        valuesPotencia.add(getString(R.string.medio));
        valuesPotencia.add(getString(R.string.medio_bajo));
        valuesPotencia.add(getString(R.string.bajo));
        ArrayAdapter<String> adapterpotencia = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, valuesPotencia);
        adapterpotencia
                .setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_potencia.setAdapter(adapterpotencia);

        button_cancelar.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   dialog.dismiss();
                                               }
                                           }
        );
        button_guardar.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  dialog.dismiss();
                                                  // The dialog closes before the choice is applied. A
                                                  // selection whose text equals "Potencia:" is
                                                  // ignored, and any other label goes to
                                                  // potenciaLector.
                                                  if (!spinner_potencia.getSelectedItem().toString().equals("Potencia:")) {
                                                      potenciaLector(spinner_potencia.getSelectedItem().toString());
                                                  }
                                              }
                                          }
        );
    }

    /**
     * Maps the chosen label back to a power by comparing it with the same string resources that
     * filled the spinner. For example, the medio label gives setPower(18). A label matching none
     * leaves the power unchanged, and a reader exception shows the reader-status toast.
     */
    private void potenciaLector(String potencia) {
        if (mReader != null) {
            try {
                if (potencia.equals(getString(R.string.alta)))
                    mReader.setPower(30);
                if (potencia.equals(getString(R.string.medio_alta)))
                    mReader.setPower(24);
                if (potencia.equals(getString(R.string.medio)))
                    mReader.setPower(18);
                if (potencia.equals(getString(R.string.medio_bajo)))
                    mReader.setPower(12);
                if (potencia.equals(getString(R.string.bajo)))
                    mReader.setPower(6);
            }catch (Exception e){
                Toast.makeText(this,R.string.estado_lector, Toast.LENGTH_LONG).show();
            }
        }
    }


    public void play(View view) {
        // Without a reader instance the tap does nothing.
        if (mReader != null)
            getTag();
    }

    /**
     * Runs one inventory round. A found tag's EPC and TID go into a Tag for the authenticity
     * request. When no tag answers, a toast appears and no request is made.
     */
    public void getTag() {
        UHFTAGInfo info = mReader.inventorySingleTag();
        if (info != null) {
            String tid = info.getTid();
            String epc = info.getEPC();
            Tag tag = new Tag();
            tag.setEpc(epc);
            tag.setTid(tid);
            loadJSONTAG(tag);
            System.err.println("TID:" + tid);
        } else {
            Toast.makeText(this, R.string.msg_tid, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the reader before the activity goes away, so another screen can get it again.
        if (mReader != null)
            mReader.free();
        super.onDestroy();
    }

    /**
     * Shows the result panel for an authentic tag. Marca and producto must be non-null here, since
     * toString is called on them. A Base64 logo is decoded into the overlay image, and a missing
     * logo shows the preview drawable.
     */
    private void llenarCampos(TagMovil tagMovil) {
        layoutTop.setVisibility(View.VISIBLE);
        layoutBottom.setVisibility(View.VISIBLE);
        overlapImage.setVisibility(View.VISIBLE);
        txt_marca.setText(tagMovil.getMarca().toString());

        txt_producto.setText(tagMovil.getProducto().toString());
        if (tagMovil.getLogo() != null) {
            byte[] decodedString = Base64.decode(tagMovil.getLogo(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            overlapImage.setImageBitmap(decodedByte);
        } else {
            overlapImage.setImageResource(R.drawable.preview);
        }
        // Each characteristic becomes a name and value row, reusing EstacionesData and the same
        // two-column adapter as the movements dialog.
        List<EstacionesData> listacaracteristicas = new ArrayList<>();
        caracteristicaData = new ArrayList<>();
        caracteristicaData.addAll(tagMovil.getCaracteristicas());
        if (caracteristicaData!=null){
            for (CaracteristicaData caracteristica :caracteristicaData){
                EstacionesData estacionesData = new EstacionesData();
                estacionesData.setEstacion(caracteristica.getCarcateristica());
                estacionesData.setItems(caracteristica.getValor());
                listacaracteristicas.add(estacionesData);
            }
        }
        adapterListDosItem= new AdapterListDosItem(listacaracteristicas,this);
        listDevc.setAdapter(adapterListDosItem);
        activityChangeIntentMenu = new Intent(EscanearItemActivity.this, MenuActivity.class);
    }

    /**
     * Returns to MenuActivity with the same user and client, and finishes this screen.
     */
    public void menu(View v) {
        activityIntentRegreso.putExtra("Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }
    /**
     * Starts a fresh instance of this screen with the same extras, which clears the result. This
     * instance is not finished, so it stays on the back stack.
     */
    public void limpiar(View v) {
        activityChangeIntentEscanearItem.putExtra("UsuarioDto", usuarioDto);
        activityChangeIntentEscanearItem.putExtra("Cliente", cliente);
        startActivity(activityChangeIntentEscanearItem);

    }

    //Metodo para regresar a la activity MenuActivity
    @Override
    public void onBackPressed() {
        activityIntentRegreso.putExtra("Cliente", cliente);
        activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
        startActivity(activityIntentRegreso);
        finish();
    }

    //Metodo para consulta Servicio de TAG
    private void loadJSONTAG(final Tag tag) {
        // LOWER_CASE_WITH_UNDERSCORES maps camelCase fields to snake_case JSON keys both ways; for
        // example, a field errorFlujo matches the key error_flujo.
        final Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        // Stays visible until one of the callbacks dismisses it.
        progressDialog.show();
        // The Retrofit client is rebuilt on each request from the URL_BASE string resource.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        Call<TagMovil> call = retrofit.create(ConsumoWSMovil.class).getAutinticoTag(tag);
        call.enqueue(new retrofit2.Callback<TagMovil>() {
            @Override
            public void onResponse(Call<TagMovil> call, Response<TagMovil> response) {
                // errorBody() is non-null for non-2xx responses. Every status, or a body that is
                // empty or not JSON, only closes the progress dialog and shows no message.
                if (response.errorBody() != null) {
                    try {
                        JsonElement json = new JsonParser().parse(response.errorBody().string());
                        // Uses a default Gson rather than the snake_case one, so ErrorResponse
                        // fields match JSON keys exactly as named.
                        ErrorResponse errorResponse = new Gson().fromJson(json, ErrorResponse.class);
                        // A JSON null body makes fromJson return null, which maps to 0 and takes
                        // the default branch.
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

                    } catch (IOException e) {

                    } catch (JsonParseException e) {
                        progressDialog.dismiss();
                    }
                } else {
                    mp.stop();
                    autentico = response.body();
                    System.out.println("autentico:"+autentico.getProducto());
                    // The product field decides the outcome. With a product, the result panel
                    // replaces the reader panel and the movement history is requested for the same
                    // tag. Without one, the sad-face dialog opens and the reader panel stays.
                    if (autentico.getProducto() != null) {
                        progressDialog.dismiss();
                        dismissLector();
                        loadJSONCMovimientosTag(tag);
                    } else {
                        showDialogLlorando();
                        progressDialog.dismiss();
                    }
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<TagMovil> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    //Metodo para consulta Servicio de Movimientos del TAG
    private void loadJSONCMovimientosTag(Tag tag) {
        // Same client setup as loadJSONTAG, so both calls share the naming policy and base URL.
        final Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        progressDialog.show();
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        // Unlike the authenticity call, this request also sends the token of the user passed in
        // the extras.
        Call<Collection<ListMovimientotag>> call = retrofit.create(ConsumoWSMovil.class).getMovimientosTag(usuarioDto.getToken(), tag);
        call.enqueue(new retrofit2.Callback<Collection<ListMovimientotag>>() {
            @Override
            public void onResponse(Call<Collection<ListMovimientotag>> call, Response<Collection<ListMovimientotag>> response) {
                // Error bodies are handled as in loadJSONTAG: every status only closes the
                // progress dialog.
                if (response.errorBody() != null) {
                    try {
                        JsonElement json = new JsonParser().parse(response.errorBody().string());
                        ErrorResponse errorResponse = new Gson().fromJson(json, ErrorResponse.class);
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
                    } catch (IOException e) {

                    } catch (JsonParseException e) {
                        progressDialog.dismiss();
                    }
                } else {
                    // The body is copied into a list so its first element can be read by index and
                    // kept for movimientos.
                    reporteMovimientoTag = response.body();
                    System.out.println("reporteMovimientoTag:"+reporteMovimientoTag.size());
                    listMovimientoTagL = new ArrayList<>();
                    listMovimientoTagL.addAll(reporteMovimientoTag);
                    if (!listMovimientoTagL.isEmpty()) {
                        // Only the first movement sets the header. Its date is shown in the device
                        // zone, and the place reads as comisionado, a dash, then estacion.
                        Date fechaDate = ParseFechaDate(listMovimientoTagL.get(0).getFecha());
                        txt_fecha.setText(ParseFechaString(fechaDate));
                        txt_lugar.setText(listMovimientoTagL.get(0).getComisionado()+ "-" +listMovimientoTagL.get(0).getEstacion());
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                    }
                    // Fills the product panel from the reply saved by the first callback, so this
                    // must run after loadJSONTAG has stored autentico.
                    llenarCampos(autentico);
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<Collection<ListMovimientotag>> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Resets the scan state and shows the reader panel. INVISIBLE hides the result panel but keeps
     * its space in the layout.
     */
    private void showLector() {
        reporteMovimientoTag = new ArrayList<ListMovimientotag>();
        autentico = null;
        layouttotal.setVisibility(View.INVISIBLE);
        layoutlector.setVisibility(View.VISIBLE);
    }

    /**
     * The reverse of showLector, used once a tag is found authentic.
     */
    private void dismissLector() {
        layouttotal.setVisibility(View.VISIBLE);
        layoutlector.setVisibility(View.INVISIBLE);
    }

    /**
     * Shown when the authenticity reply has no product. Closing it calls dismissLector and then
     * showLector, so the reader panel ends visible and the scan state is cleared. Each call
     * replaces the dialog field.
     */
    private void showDialogLlorando() {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_llorando);
            ImageView imageView_cerrar = (ImageView) dialog.findViewById(R.id.imageView_cerrar);
            imageView_cerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    dismissLector();
                    showLector();
                }
            });
            dialog.show();
    }

    /**
     * Builds a two-page pager: the characteristics page gets the tag's characteristics, and the
     * TRAZABILIDAD page gets the stored movement list.
     */
    private void setupViewPager(ViewPager viewPager, TagMovil tagMovil) {
        ViewPagerAdapter adapterpager = new ViewPagerAdapter(getSupportFragmentManager());
        fragment_one fragment_one = new fragment_one();
        fragment_one.setData(tagMovil.getCaracteristicas());
        adapterpager.addFragment(fragment_one, "CARACTERISTICAS");
        TwoFragment towFragment = new TwoFragment();
        towFragment.setDatalist(listMovimientoTagL);
        adapterpager.addFragment(towFragment, "TRAZABILIDAD");
        viewPager.setAdapter(adapterpager);
    }


    /**
     * Keeps fragments and titles in two parallel lists, so a position picks the page and its title
     * from the same index.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Appending to both lists together keeps them index-aligned, which getPageTitle and
         * getItem rely on.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


}
