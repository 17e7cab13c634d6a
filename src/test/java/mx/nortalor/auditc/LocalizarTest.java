/*
 * Tests the locate flow. A code typed in `LocalizarActivity`, or a request chosen in
 * `LocalizarWebActivity`, leads to `LocalizarInfoActivity`, which shows the item and maps read
 * signal strength to a meter image. `medidor` reads back the drawable resource the meter was last
 * set from, so tests can compare it with `R.drawable` ids. Other tests cover a missing reader, the
 * end of reading when the screen is destroyed, and non-JSON server replies.
 */
package mx.nortalor.auditc;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mx.nortalor.auditc.mx.blacklight.auditc.localizar.LocalizarActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.localizar.LocalizarInfoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.localizar.LocalizarWebActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocalizarTest extends Prueba {
    static final String PANTALON = "350000007000066000000001", TENIS = "3500000080000C9000000001";

    /** Menu → localizar dialog → the chosen screen. */
    private static Intent eleccion(int boton) throws Exception {
        tocar(entrarAlMenu(), R.id.Button_localizar);
        ShadowDialog.getLatestDialog().findViewById(boton).performClick();
        // This returns the intent the dialog choice started, for the caller to open.
        return esperarSiguiente();
    }

    private static LocalizarActivity codigo() throws Exception {
        return abrir(LocalizarActivity.class, eleccion(R.id.Button_codigo));
    }

    /** Locates the pants by their code and opens the screen that follows them. */
    private static LocalizarInfoActivity info() throws Exception {
        LocalizarActivity l = codigo();
        escribir(l, R.id.epc, PANTALON);
        l.continuar(null);
        return abrir(LocalizarInfoActivity.class, esperarSiguiente());
    }

    private static int medidor(LocalizarInfoActivity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.potencia)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void localizarPorCodigoMuestraElArticuloYSigueSuSenal() throws Exception {
        LocalizarInfoActivity a = info();
        assertEquals("Nortalor Pantalón Negro Talla:M, Color:Negro, ", texto(a, R.id.txt_marca) + " "
                + texto(a, R.id.txt_producto) + " " + texto(a, R.id.txt_caracteristicas));
        assertTrue(((ImageView) a.findViewById(R.id.overlapImage)).getDrawable() != null);
        // Each staged line carries a signal value after two commas. `TENIS` is stronger, but the
        // meter ends at the `PANTALON` level, -55 giving `treitacinco`, so only the followed tag
        // moves it.
        etiquetas(PANTALON + ",,-55", TENIS + ",,-28");
        tocar(a, R.id.button_leerTag);
        esperar(() -> ((ImageView) a.findViewById(R.id.potencia)).getDrawable() != null);
        // The second tap stops the reading before the meter is checked.
        tocar(a, R.id.button_leerTag);
        esperar(() -> true);
        assertEquals(R.drawable.treitacinco, medidor(a));
    }

    @Test
    public void codigoDesconocidoOVacio() throws Exception {
        LocalizarActivity l = codigo();
        l.continuar(null);
        // An empty code is refused locally with `error_codigo`.
        assertEquals(texto(R.string.error_codigo), toast());
        escribir(l, R.id.epc, "350000007000065000000099");
        l.continuar(null);
        // An unknown EPC shows a dialog with a close image and starts no screen.
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.imageView_cerrar) != null);
        assertNull(siguiente());
    }

    @Test
    public void solicitudLocalizadaSaleDeLaLista() throws Exception {
        LocalizarWebActivity w = abrir(LocalizarWebActivity.class, eleccion(R.id.Button_web));
        Spinner s = w.findViewById(R.id.spinner_epc);
        // Item 1 of the list is "Pantalón Negro"; once that request is confirmed as located, the
        // list shrinks by one and item 1 becomes "Tenis Blanco".
        esperar(() -> s.getCount() == 3);
        assertEquals("Pantalón Negro", s.getItemAtPosition(1));
        elegir(w, R.id.spinner_epc, 1);
        w.continuar(null);
        Intent i = esperarSiguiente();
        // The info screen learns it came from the web list through the "origen" extra.
        assertEquals("web", i.getStringExtra("origen"));
        LocalizarInfoActivity a = abrir(LocalizarInfoActivity.class, i);
        tocar(a, R.id.imageview_menu);
        // Confirming from the menu dialog goes back to the web list.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirmar).performClick();
        Spinner s2 = abrir(LocalizarWebActivity.class, esperarSiguiente()).findViewById(R.id.spinner_epc);
        esperar(() -> s2.getCount() == 2);
        assertEquals("Tenis Blanco", s2.getItemAtPosition(1));
    }

    @Test
    public void rssiMueveElMedidor() throws Exception {
        LocalizarInfoActivity a = info();
        String[] rssi = {"-80", "-70", "-65", "-55", "-40", "-33", "-28", "-60", ""};
        int[] imagen = {R.drawable.cero, R.drawable.cinco, R.drawable.diez, R.drawable.treitacinco, R.drawable.setenta,
                R.drawable.noventa, R.drawable.cien, R.drawable.cien, R.drawable.cero};
        for (int i = 0; i < rssi.length; i++) {
            // After -28 shows `cien`, the -60 reading still shows `cien`, so the meter does not
            // just follow the latest value.
            a.addTag(rssi[i]);
            // The reading is the assertion's message, which names the value that failed.
            assertEquals(rssi[i], imagen[i], medidor(a));
        }
    }

    /** Opened without a tag: it reads unfiltered, and its reading ends when the screen goes. */
    @Test
    public void sinEtiquetaLeeYAlCerrarseDejaDeLeer() throws Exception {
        // The code choice's intent is retargeted to the info screen without any "epc" extra.
        Intent i = eleccion(R.id.Button_codigo).setClass(RuntimeEnvironment.getApplication(), LocalizarInfoActivity.class);
        ActivityController<LocalizarInfoActivity> c = Robolectric.buildActivity(LocalizarInfoActivity.class, i).setup();
        LocalizarInfoActivity a = c.get();
        etiquetas(PANTALON + ",,-55");
        lecturaTermina(() -> {
            tocar(a, R.id.button_leerTag);
            esperar(() -> ((ImageView) a.findViewById(R.id.potencia)).getDrawable() != null);
            // The screen is destroyed inside `lecturaTermina`, so the reading thread must end as a
            // result.
            c.destroy();
            return null;
        });
        // The meter keeps the last value it read, -55.
        assertEquals(R.drawable.treitacinco, medidor(a));
    }

    @Test
    public void sinLectorLeerNoHaceNada() throws Exception {
        Intent i = eleccion(R.id.Button_codigo);
        // The property is set after the menu choice and before the info screen opens.
        System.setProperty("uhf.ausente", "true");
        tocar(abrir(LocalizarInfoActivity.class, i), R.id.button_leerTag);
        assertEquals(texto(R.string.estado_lector), toast());
    }

    /**
     * A gateway page or an empty body in place of the server's error: the code and web searches
     * stop waiting, the web list and the confirmation say the service is down.
     */
    @Test
    public void respuestaNoJson() throws Exception {
        Intent i = eleccion(R.id.Button_codigo);
        LocalizarActivity l = abrir(LocalizarActivity.class, i);
        escribir(l, R.id.epc, PANTALON);
        // Both search screens are opened, and the web list loaded, while the server still answers,
        // so only the actions below meet the failure.
        LocalizarWebActivity w = abrir(LocalizarWebActivity.class, i);
        esperar(() -> ((Spinner) w.findViewById(R.id.spinner_epc)).getCount() > 1);
        elegir(w, R.id.spinner_epc, 1);
        // The info screen is opened as if coming from the web list with the pants' EPC, which
        // makes its confirmation go to the server.
        LocalizarInfoActivity a = abrir(LocalizarInfoActivity.class, new Intent(i).putExtra("origen", "web").putExtra("epc", PANTALON));
        for (String pagina : new String[]{PAGINA, ""}) {
            caido(pagina, () -> {
                l.continuar(null);
                esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
                w.continuar(null);
                esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
                ShadowToast.reset();
                abrir(LocalizarWebActivity.class, i);
                // Reopening the web list against the failing server shows `matenimiento`.
                esperar(() -> texto(R.string.matenimiento).equals(toast()));
                ShadowToast.reset();
                tocar(a, R.id.imageview_menu);
                ShadowDialog.getLatestDialog().findViewById(R.id.button_confirmar).performClick();
                // Confirming a located request against the failing server shows `matenimiento`
                // too.
                esperar(() -> texto(R.string.matenimiento).equals(toast()));
                return null;
            });
        }
    }
}
