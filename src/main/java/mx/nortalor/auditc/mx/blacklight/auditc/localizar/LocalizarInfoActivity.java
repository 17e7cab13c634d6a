/*
 * Displays one tagged product's brand, name, logo and features from a TagMovil passed in the
 * launching intent, and drives a UHF RFID reader to find that tag by signal strength. Starting a
 * scan sets loopFlag and launches TagThread, which polls the reader buffer and posts each tag to
 * the main-thread handler. The handler hands the tag's RSSI to addTag, which picks a strength
 * picture and a beep. A dialog lets the user lower or raise reader power. Menu and back stop any
 * scan, then either ask to confirm the location with the web service (when an origen extra is
 * present) or return to another screen.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.localizar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.List;

import mx.nortalor.auditc.MenuActivity;
import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.CaracteristicaData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.LocalizarProductoCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TagMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LocalizarInfoActivity extends AppCompatActivity {

    private ImageView potencia;
    private ImageView overlapImage, imageview_potencia;
    private ImageView imageview_menu;
    private Intent activityIntentMenu, activityIntentRegreso, activityIntentRegresoweb;
    private Button button_leerTag;
    /**
     * Set true by startScan and read on every pass of TagThread's loop on a separate thread;
     * clearing it in stopInventory, menuDos, onBackPressed or onDestroy is what ends polling.
     */
    Boolean loopFlag = false;
    private UsuarioDto usuarioDto;
    private Cliente cliente;
    private TextView txt_caracteristicas, txt_marca, txt_producto;
    private ProgressDialog progressDialog;
    /**
     * Sound pool created in onCreate; the three ints below are the sound IDs returned by load and
     * passed to play in addTag for weak, medium and strong signals.
     */
    public SoundPool sp;
    public int flujodemusicabajo, flujodemusicamedio, flujodemusicaalto;
    public Boolean serviceRunningbajo = false, serviceRunningmedio = false, serviceRunningalto = false;
    public RFIDWithUHFUART mReader;
    private List<String> valuesPotencia = new ArrayList<>();
    /**
     * Both come from intent extras; a non-null origen makes menu and back ask for confirmation,
     * and epc is the value that confirmation sends to the server.
     */
    private String epc, origen;

    private TagMovil tagMovil;

    private Boolean play = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localizar_info);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);


        // Extras are read as Serializable and any may be absent; with no TagMovil the product
        // fields stay as laid out.
        usuarioDto = (UsuarioDto) getIntent().getSerializableExtra("UsuarioDto");
        cliente = (Cliente) getIntent().getSerializableExtra("Cliente");
        tagMovil = (TagMovil) getIntent().getSerializableExtra("TagMovil");
        epc = (String) getIntent().getSerializableExtra("epc");
        origen = (String) getIntent().getSerializableExtra("origen");

        potencia = findViewById(R.id.potencia);
        imageview_menu = findViewById(R.id.imageview_menu);
        imageview_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDos(v);
            }
        });

        txt_caracteristicas = findViewById(R.id.txt_caracteristicas);
        overlapImage = findViewById(R.id.overlapImage);
        txt_marca = findViewById(R.id.txt_marca);
        txt_producto = findViewById(R.id.txt_producto);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.cargando));
        progressDialog.setCancelable(false);

        activityIntentMenu = new Intent(this, MenuActivity.class);
        activityIntentRegreso = new Intent(this, LocalizarActivity.class);
        activityIntentRegresoweb = new Intent(this, LocalizarWebActivity.class);

        // Fields are filled before reader setup, so product details still show if the reader fails
        // below.
        if (tagMovil != null)
            llenarCampos(tagMovil);


        try {
            //Inicializacion de lector

            button_leerTag = (Button) findViewById(R.id.button_leerTag);

            // The reader is a shared instance, initialised only when not already powered, and
            // starts at power 30, the same value the "alta" option sets.
            mReader = RFIDWithUHFUART.getInstance();

            if (!mReader.isPowerOn())
                mReader.init();

            mReader.setPower(30);

            if (tagMovil != null && tagMovil.getId() != null) {

                // When the tag has an id, the reader is filtered on the tag's serial number so
                // inventory reports only the sought tag; the fields are then filled a second time.
                mReader.setFilter(1, 0x20, 0x60, tagMovil.getNumeroserie());
                llenarCampos(tagMovil);
            }

        } catch (Exception ex) {
            // Any reader failure shows a toast and returns early, skipping the sound setup and the
            // power-icon listener, so sp stays null and the power dialog cannot be opened.
            Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
            return;
        }


        // With one stream at most, each new beep in addTag takes the place of the one before.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        flujodemusicabajo = sp.load(this, R.raw.default_snd_cut_cincuentams, 1);
        flujodemusicamedio = sp.load(this, R.raw.quietest_snd_cut_sesentams, 1);
        flujodemusicaalto = sp.load(this, R.raw.success_snd_cut_ciencincuentams, 1);

        imageview_potencia = findViewById(R.id.imageview_potencia);

        imageview_potencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                potencia();

            }
        });

    }

    private void potencia() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_potencia_lector);

        dialog.show();

        Button buttonGuardar = (Button) dialog.findViewById(R.id.button_guardar);
        Button buttonCancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        final Spinner spinner_potencia = dialog.findViewById(R.id.spinner_potencia);

        // The list is cleared and rebuilt each time the dialog opens so entries do not pile up;
        // the first entry is a prompt, not a power level.
        valuesPotencia.clear();

        valuesPotencia.add(getString(R.string.potencia));
        valuesPotencia.add(getString(R.string.alta));
        valuesPotencia.add(getString(R.string.medio_alta));
        valuesPotencia.add(getString(R.string.medio));
        valuesPotencia.add(getString(R.string.medio_bajo));
        valuesPotencia.add(getString(R.string.bajo));


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valuesPotencia);
        dataAdapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);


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

                // Only a selection whose text differs from the literal "Potencia:" reaches
                // potenciaLector.
                if (!spinner_potencia.getSelectedItem().toString().equals("Potencia:")) {
                    potenciaLector(spinner_potencia.getSelectedItem().toString());
                }
            }
        });
    }

    /**
     * Maps each label resource to a reader power: alta 30, medio_alta 24, medio 18, medio_bajo 12,
     * bajo 6; a label matching none leaves power unchanged, and a reader exception shows the
     * reader-state toast.
     */
    private void potenciaLector(String selectedItem) {

        if (mReader != null || !mReader.isPowerOn()) {
            try {

                if (selectedItem.equals(getString(R.string.alta))) {
                    mReader.setPower(30);
                }

                if (selectedItem.equals(getString(R.string.medio_alta))) {
                    mReader.setPower(24);
                }

                if (selectedItem.equals(getString(R.string.medio))) {
                    mReader.setPower(18);
                }

                if (selectedItem.equals(getString(R.string.medio_bajo))) {
                    mReader.setPower(12);
                }

                if (selectedItem.equals(getString(R.string.bajo))) {
                    mReader.setPower(6);
                }

            } catch (Exception ex) {
                Toast.makeText(this, R.string.estado_lector, Toast.LENGTH_LONG).show();
                return;
            }

        }

    }


    /**
     * Created during field initialisation on the main thread, so it is bound to the main looper;
     * handleMessage therefore runs on the UI thread, where addTag may touch views and the sound
     * pool for tags read by TagThread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            UHFTAGInfo tagInfo = (UHFTAGInfo) msg.obj;
            addTag(tagInfo.getRssi());


        }
    };

    /**
     * Parses the RSSI text as a double and chooses one band, each with its own picture and beep;
     * an empty string only resets the picture to zero.
     */
    public void addTag(String data) {
        if (data.length() > 0) {
            System.out.println("RSSI:" + data);

            // Paused streams are resumed, then each band pauses all streams again before starting
            // its own beep.
            sp.autoResume();
            Double rssi = Double.parseDouble(data);

            // Bounds are strict on both sides, so a value exactly at -77.25, -67.25, -60, -50, -36
            // or -30.5, or at or above -25, matches no branch and leaves picture and sound as they
            // were. Example: "-55.3" falls between -60 and -50, plays the medium sound and shows
            // treitacinco.
            if (rssi < -77.25) {
                sp.autoPause();
                potencia.setImageResource(R.drawable.cero);
            } else if (rssi > -77.25 && rssi < -67.25) {
                sp.autoPause();

                sp.play(flujodemusicabajo, 1, 1, 0, 0, 0);

                potencia.setImageResource(R.drawable.cinco);

            } else if (rssi > -67.25 && rssi < -60) {
                sp.autoPause();

                sp.play(flujodemusicamedio, 1, 1, 0, 0, 0);

                potencia.setImageResource(R.drawable.diez);

            } else if (rssi > -60 && rssi < -50) {
                sp.autoPause();

                sp.play(flujodemusicamedio, 1, 1, 0, 0, 0);

                potencia.setImageResource(R.drawable.treitacinco);

            } else if (rssi > -50 && rssi < -36) {
                sp.autoPause();

                sp.play(flujodemusicamedio, 1, 1, 0, 0, 0);

                potencia.setImageResource(R.drawable.setenta);

            } else if (rssi > -36 && rssi < -30.5) {
                sp.autoPause();

                sp.play(flujodemusicaalto, 1, 1, 0, 0, 0);

                potencia.setImageResource(R.drawable.noventa);

            } else if (rssi > -30.5 && rssi < -25) {
                sp.autoPause();
                sp.autoResume();

                sp.play(flujodemusicaalto, 1, 1, 0, 0, 0);

                potencia.setImageResource(R.drawable.cien);
            }

        } else {

            potencia.setImageResource(R.drawable.cero);
        }
    }

    /**
     * The button label holds the scan state: "leerTag" means idle, anything else means scanning.
     * Without a reader it does nothing.
     */
    public void play(View view) {
        if (mReader != null) {
            if (button_leerTag.getText().equals(getString(R.string.leerTag))) {
                startScan();
            } else {
                stopScan();
            }
        }

    }

    private void startScan() {
        // The label is switched to detener on success, which play reads to make the next tap stop;
        // loopFlag is set before the thread starts, otherwise its loop would exit at once.
        if (mReader.startInventoryTag()) {
            //success
            button_leerTag.setText(getString(R.string.detener));
            button_leerTag.setBackground(getDrawable(R.color.rojo));
            loopFlag = true;
            potencia.setVisibility(View.VISIBLE);

            new TagThread().start();
        } else {
            // On failure the reader is told to stop, loopFlag stays false and the button keeps its
            // idle look.
            mReader.stopInventory();
            //failure
        }
    }

    private void stopInventory() {


        // Acts only while a scan runs. The flag is cleared before the reader is stopped, so
        // TagThread exits even if stopInventory returns false; the button is reset only when the
        // reader confirms, otherwise it still reads detener.
        if (loopFlag) {
            loopFlag = false;
            if (mReader.stopInventory()) {
                sp.autoPause();
                button_leerTag.setText(getString(R.string.leerTag));
                button_leerTag.setBackground(getDrawable(R.color.colorPrimary));

            }
        }

    }

    /**
     * Silences and hides the strength picture before stopping, whatever the reader's stop result.
     */
    private void stopScan() {
        sp.autoPause();
        potencia.setVisibility(View.GONE);
        stopInventory();
    }

    @Override
    protected void onDestroy() {
        // Ends a running scan's loop and releases the reader whenever the screen goes away,
        // including through the finish calls in the navigation paths.
        if (mReader != null) {
            loopFlag = false;
            mReader.free();
        }
        super.onDestroy();
    }

    /**
     * Shows the logo overlay and fills brand, product and a features line from the TagMovil.
     */
    private void llenarCampos(TagMovil tagMovil) {

        overlapImage.setVisibility(View.VISIBLE);

        txt_marca.setText(tagMovil.getMarca().toString());
        txt_producto.setText(tagMovil.getProducto().toString());

        String caracteristicas = "";

        if (tagMovil.getLogo() != null) {
            // The logo is Base64 image data decoded into a bitmap; with no logo the overlay keeps
            // its layout image.
            byte[] decodedString = Base64.decode(tagMovil.getLogo(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            overlapImage.setImageBitmap(decodedByte);
        }


        // An empty features list leaves the features text unchanged.
        if (!tagMovil.getCaracteristicas().isEmpty()) {
            for (CaracteristicaData caracteristicaData : tagMovil.getCaracteristicas()) {

                caracteristicas += caracteristicaData.getCarcateristica() + ":" + caracteristicaData.getValor() + ", ";

                // The text is set on every pass; after the loop it holds all pairs with a trailing
                // separator. Example: features color=rojo and talla=M give "color:rojo, talla:M,
                // ".
                txt_caracteristicas.setText(caracteristicas);
            }
        }

    }

    /**
     * Stops a running scan and resets the button and picture, then leaves either through
     * confirmation or straight to the menu with user and client.
     */
    public void menuDos(final View view) {

        if (loopFlag) {
            loopFlag = false;
            if (mReader.stopInventory()) {
                button_leerTag.setText(getString(R.string.leerTag));
                button_leerTag.setBackground(getDrawable(R.color.colorPrimary));
                potencia.setImageResource(R.drawable.cero);
            }
        }

        // A non-null origen extra selects the confirmation dialog instead of going straight to the
        // menu.
        if (origen != null) {

            confirmar();

        } else {

            activityIntentMenu.putExtra("UsuarioDto", usuarioDto);
            activityIntentMenu.putExtra("Cliente", cliente);
            startActivity(activityIntentMenu);
            finish();
        }


    }

    public void confirmar() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmacion_localizar);

        dialog.show();

        Button buttonConfirmar = dialog.findViewById(R.id.button_confirmar);
        Button buttonCancelar = dialog.findViewById(R.id.button_cancelar);


        // Cancelling skips the server call and goes to the menu, finishing this screen.
        buttonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                dialog.dismiss();

                activityIntentMenu.putExtra("UsuarioDto", usuarioDto);
                activityIntentMenu.putExtra("Cliente", cliente);
                startActivity(activityIntentMenu);
                finish();
            }
        });

        buttonConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming sends the epc received in the intent; the dialog closes while the
                // request runs.
                loadJSONconfirmar(epc);

                dialog.dismiss();
            }
        });
    }

    /**
     * Builds a Retrofit client on each call, with the base URL from resources and a Gson converter
     * using lower-case-with-underscores field names, then posts the epc with the user's token and
     * waits for a boolean answer.
     */
    private void loadJSONconfirmar(final String epc) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        // Shown before the request; the response branches and onFailure dismiss it.
        progressDialog.show();


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ConsumoWSMovil consumoWSMovil = retrofit.create(ConsumoWSMovil.class);

        LocalizarProductoCortoDto localizarProductoCortoDto = new LocalizarProductoCortoDto();

        localizarProductoCortoDto.setEpc(epc);

        Call<Boolean> call = consumoWSMovil.getconfirmarLocalizacion(usuarioDto.getToken(), localizarProductoCortoDto);

        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                try {
                    // An error body means a non-success status; it is parsed as JSON into
                    // ErrorResponse, and a parse failure reaches the JsonParseException catch,
                    // which shows the same maintenance toast.
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement errorElement = parser.parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(errorElement, ErrorResponse.class);
                        // Every status, 401 and 500 included, and a body that is empty or not JSON,
                        // shows the same message; the cases are kept apart only by status.
                        switch (errorResponse == null ? 0 : errorResponse.getStatus()) {
                            case 401:
                                Toast.makeText(LocalizarInfoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();

                                progressDialog.dismiss();
                                break;
                            case 500:
                                Toast.makeText(LocalizarInfoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();

                                progressDialog.dismiss();
                                break;
                            default:
                                Toast.makeText(LocalizarInfoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();

                                progressDialog.dismiss();
                                break;

                        }

                    } else {
                        // The Boolean body is unboxed: true opens the web locate screen with
                        // client and user and finishes this one; false keeps the user here with a
                        // retry toast.
                        if (response.body()) {

                            activityIntentRegresoweb.putExtra("Cliente", cliente);
                            activityIntentRegresoweb.putExtra("UsuarioDto", usuarioDto);
                            startActivity(activityIntentRegresoweb);
                            finish();
                        } else {
                            Toast.makeText(LocalizarInfoActivity.this, R.string.intenta_de_nuevo, Toast.LENGTH_SHORT).show();
                        }
                        progressDialog.dismiss();
                    }

                } catch (IOException e) {


                } catch (JsonParseException e) {
                    Toast.makeText(LocalizarInfoActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();

                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // A network failure only closes the progress dialog, with no message, and leaves
                // the user on this screen.
                progressDialog.dismiss();

            }
        });

    }

    @Override
    public void onBackPressed() {


        // Same stop and reset as menuDos, but when there is no origen it goes back to
        // LocalizarActivity instead of the menu.
        if (loopFlag) {
            loopFlag = false;
            if (mReader.stopInventory()) {
                button_leerTag.setText(getString(R.string.leerTag));
                button_leerTag.setBackground(getDrawable(R.color.colorPrimary));
                potencia.setImageResource(R.drawable.cero);
            }
        }

        if (origen != null) {

            confirmar();

        } else {

            activityIntentRegreso.putExtra("Cliente", cliente);
            activityIntentRegreso.putExtra("UsuarioDto", usuarioDto);
            startActivity(activityIntentRegreso);
            finish();
        }
    }


    /**
     * Polls the reader buffer nonstop while loopFlag is true and hands each tag to the handler.
     * The loop ends only when stopInventory, menuDos, onBackPressed or onDestroy clears loopFlag.
     */
    class TagThread extends Thread {
        @Override
        public void run() {
            // Busy-polls without pausing; a null result means the buffer held no tag, and each tag
            // found is wrapped in a message so that addTag runs on the UI thread.
            while (loopFlag) {
                UHFTAGInfo tagInfo = mReader.readTagFromBuffer();
                if (tagInfo != null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = tagInfo;
                    handler.sendMessage(msg);
                }
            }
        }
    }

}
