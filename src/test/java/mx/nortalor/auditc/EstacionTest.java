/*
 * Drives the mobile station flow with Robolectric against the test server and checks the results
 * by asking the server which station each EPC belongs to afterwards. The `estacion` helper goes
 * from the menu through the dialog choice to the station screen with a commissioner and a station
 * picked. After `Button_Mayor` the tests open the count reader, and after `Button_menor` the group
 * reader; the single-screen reader is opened directly with the extras from `datos`. Tags are
 * staged with `etiquetas` before a screen scans them. Shared helpers check that a send with the
 * server down in each `CAIDAS` way leaves the read total unchanged and starts no screen, and that
 * closing a screen mid-scan ends its reading thread.
 */
package mx.nortalor.auditc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.estacionmovil.EstacionMovilActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.estacionmovil.EstacionMovilLectorActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.estacionmovil.EstacionMovilLectorGrupoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.estacionmovil.EstacionMovilLectorGrupoConteoActivity;
import servidor.Movimientos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EstacionTest extends Prueba {
    /**
     * The first two EPCs differ only in their last digit, and the 101-tag test formats exactly
     * these two as its first two tags.
     */
    static final String PLAYERA1 = "350000007000065000000001", PLAYERA2 = "350000007000065000000002",
            PANTALON = "350000007000066000000001", TENIS = "3500000080000C9000000001",
            TENIS_SUR = "3500000080000C9000000002";
    /** The ways the server can be down (see Prueba.caido): nothing answers, an empty page, a page that is not JSON. */
    static final String[] CAIDAS = {null, "", PAGINA};

    /** Menu → estación móvil dialog choice → EstacionMovilActivity with Comisionado Sur / Bodega Sur chosen. */
    static EstacionMovilActivity estacion(int boton) throws Exception {
        tocar(entrarAlMenu(), R.id.Button_estacion_movil);
        ShadowDialog.getLatestDialog().findViewById(boton).performClick();
        EstacionMovilActivity a = abrir(EstacionMovilActivity.class, esperarSiguiente());
        // Position 0 of these spinners is not a usable choice: `continuarPideComisionadoYMarca`
        // sets the station spinner back to 0 and gets `error_comisionado`.
        elegir(a, R.id.spinner_comionado, 2);
        elegir(a, R.id.spinner_estacion, 1);
        return a;
    }

    /**
     * The tag's row is looked up by EPC in the server's "tags" table, and its `estacion_id` is
     * read as a string, so assertions compare it with "3", "4" or "6".
     */
    static String estacionDe(String epc) {
        return servidor.uno("tags", "epc", epc).get("estacion_id").getAsString();
    }

    /** Taps the checkbox of the list's row and returns the row's first EPC. */
    static String marcar(ListView lista, int fila) {
        // The row is built with a null `convertView` and never laid out. The assertions after a
        // send depend on this checkbox click marking the item.
        lista.getAdapter().getView(fila, null, lista).findViewById(R.id.chbenviar).performClick();
        // A row holds a list of EPCs, and only the first is returned, so callers check the row's
        // first tag.
        return ((ProductoData) lista.getAdapter().getItem(fila)).getEpcs().get(0);
    }

    /**
     * From the detail dialog of a screen that read two tags, sends the first: it goes to station 3
     * and the other stays; then sending that one with the server down keeps it.
     */
    static void detalleEnviaLaMarcada(Activity a, int sinRespuesta) throws Exception {
        tocar(a, R.id.button_detalle);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lista = d.findViewById(R.id.list_estacion);
        String epc = marcar(lista, 0);
        d.findViewById(R.id.button_enviar).performClick();
        // The success toast is the message with the number sent appended, here 1 for the single
        // marked row.
        esperar(() -> (texto(R.string.se_enviaron_con_exito) + 1).equals(toast()));
        assertEquals("3", estacionDe(epc));
        // Both the total and the list drop to one entry, which shows that the unmarked tag is
        // kept.
        assertEquals("1", texto(a, R.id.txtTotal));
        assertEquals(1, lista.getAdapter().getCount());
        ((CheckBox) d.findViewById(R.id.selecCheckB)).setChecked(true);
        // The select-all box checked above marks the remaining row, so each down-server round has
        // something to send.
        enviarCaido(a, () -> d.findViewById(R.id.button_enviar).performClick(), sinRespuesta);
    }

    /**
     * Sends with the server down in each way: the screen says so (with this message when nothing
     * answers, else the maintenance one), keeps what it read and stays.
     */
    static void enviarCaido(Activity a, Runnable enviar, int sinRespuesta) throws Exception {
        // The total is captured once, because every failure mode must leave the same value behind.
        String total = texto(a, R.id.txtTotal);
        for (String pagina : CAIDAS) {
            // Without this reset, the wait below would be satisfied at once by the toast from the
            // previous round.
            ShadowToast.reset();
            caido(pagina, () -> {
                enviar.run();
                esperar(() -> toast() != null);
                return null;
            });
            // A null page (nothing answers) expects the caller's message; the empty page and
            // `PAGINA` both expect `matenimiento`.
            assertEquals(texto(pagina == null ? sinRespuesta : R.string.matenimiento), toast());
            assertEquals(total, texto(a, R.id.txtTotal));
        }
        // Checked once after all three rounds: none of the failed sends started another screen.
        assertNull(siguiente());
    }

    /** Opens the screen, starts a scan and closes the screen: its reading thread must end. */
    static void cerrarLeyendo(Class<? extends Activity> clase, Intent i) throws Exception {
        lecturaTermina(() -> {
            // Copying the intent and setting its class lets the same `datos` intent drive each of
            // the three screens without changing it.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(clase,
                    new Intent(i).setClass(RuntimeEnvironment.getApplication(), clase)).setup();
            tocar(c.get(), R.id.button_leerTag);
            return c.pause().stop().destroy();
        });
    }

    @Test
    public void conDetalleMueveLosProductosElegidosDeLaMarca() throws Exception {
        EstacionMovilActivity a = estacion(R.id.Button_menor);
        ((CheckBox) a.findViewById(R.id.checkBoxMarca)).setChecked(true);
        esperar(() -> ((Spinner) a.findViewById(R.id.spinner_marca)).getCount() == 3);
        elegir(a, R.id.spinner_marca, 1);
        // A brand choice shows a dialog while it loads, and continuing before it closes would not
        // yet have the brand's data.
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        // `continuar` is the click handler, called here with no view.
        a.continuar(null);
        Intent i = esperarSiguiente();
        // The next screen gets the chosen brand's mask as the "Mask" extra.
        assertEquals("350000007", i.getStringExtra("Mask"));
        etiquetas(PLAYERA1, TENIS_SUR, PLAYERA2, PANTALON);
        EstacionMovilLectorGrupoActivity g = abrir(EstacionMovilLectorGrupoActivity.class, i);
        tocar(g, R.id.imageview_potencia);
        Dialog p = ShadowDialog.getLatestDialog();
        ((Spinner) p.findViewById(R.id.spinner_potencia)).setSelection(2);
        p.findViewById(R.id.button_guardar).performClick();
        assertEquals(24, g.mReader.getPower());
        // Three of the four staged tags begin with the mask asserted above; `TENIS_SUR` does not.
        escanear(g, "3");
        tocar(g, R.id.button_enviar);
        // Sending with nothing marked is refused with `producto_seleccion` instead of sending
        // everything.
        assertEquals(texto(R.string.producto_seleccion), toast());
        tocar(g, R.id.button_detalle);
        Dialog d = ShadowDialog.getLatestDialog();
        // Three tags fill two rows because the two shirts share one row, yet the success count
        // below is 3.
        assertEquals(2, ((ListView) d.findViewById(R.id.list_estacion)).getAdapter().getCount());
        ((CheckBox) d.findViewById(R.id.selecCheckB)).setChecked(true);
        d.findViewById(R.id.button_enviar).performClick();
        esperar(() -> (texto(R.string.se_enviaron_con_exito) + 3).equals(toast()));
        assertEquals("3", estacionDe(PANTALON));
        assertEquals("3", estacionDe(PLAYERA2));
        // `TENIS_SUR` was not among the tags sent, so it keeps station "4".
        assertEquals("4", estacionDe(TENIS_SUR));
        // Each moved tag also gets a movement record, whose type "movil" is checked here.
        assertEquals("movil", servidor.uno("movimientos", "epc", PLAYERA1).get("tipo").getAsString());
    }

    @Test
    public void sinDetalleMueveTodasLasEtiquetasLeidas() throws Exception {
        EstacionMovilActivity a = estacion(R.id.Button_Mayor);
        a.continuar(null);
        // `PLAYERA1` is staged twice; the expected count of 2 shows a repeated read is counted
        // once.
        etiquetas(PLAYERA1, TENIS, PLAYERA1);
        EstacionMovilLectorGrupoConteoActivity c = abrir(EstacionMovilLectorGrupoConteoActivity.class, esperarSiguiente());
        escanear(c, "2");
        tocar(c, R.id.button_enviar);
        esperar(() -> (texto(R.string.se_enviaron_con_exito) + 2).equals(toast()));
        // No brand was chosen here, so `TENIS` is read and moved along with the shirt.
        assertEquals("3", estacionDe(TENIS));
        assertEquals("3", estacionDe(PLAYERA1));
    }

    /** The menu's extras with Comisionado Norte / Bodega Norte chosen, as the reader screens get them. */
    static Intent datos() throws Exception {
        // The intent the menu was opened with carries its extras; the copy below adds the
        // commissioner and station on top of them.
        Intent menu = entrarAlMenu().getIntent();
        Comisionado c = new Comisionado();
        c.setId("4");
        c.setNombre(" Comisionado Norte");
        Estacion e = new Estacion();
        // Station id "6" is the station the single-screen reader tests expect after sending.
        e.setId("6");
        e.setNombre("Bodega Norte");
        return new Intent(menu).putExtra("Comisionado", c).putExtra("Estacion", e);
    }

    static EstacionMovilLectorActivity lector() throws Exception {
        return abrir(EstacionMovilLectorActivity.class, datos());
    }

    @Test
    public void lectorDeUnaPantallaMueveLasMarcadas() throws Exception {
        // Tags are staged before the screen opens, so they are in place for its scan.
        etiquetas(PANTALON, TENIS);
        EstacionMovilLectorActivity l = lector();
        escanear(l, "2");
        assertEquals(2, ((ListView) l.findViewById(R.id.list_estacion)).getAdapter().getCount());
        ((CheckBox) l.findViewById(R.id.selecCheckB)).setChecked(true);
        tocar(l, R.id.button_enviar);
        esperar(() -> texto(R.string.exito_envio).equals(toast()));
        assertEquals("6", estacionDe(PANTALON));
        assertEquals("6", estacionDe(TENIS));
    }

    @Test
    public void decodificaEpcGidYSgtin() throws Exception {
        EstacionMovilLectorActivity l = lector();
        // The same decoder accepts two EPC layouts; the test name calls them GID and SGTIN.
        ProductoModel gid = l.DecodificarEPC(TENIS);
        assertEquals("8", gid.getidmarca());
        assertEquals(201, (int) gid.getId());
        ProductoModel sgtin = l.DecodificarEPC("3034257BF7194E4000001A85");
        assertEquals("614141", sgtin.getidmarca());
        assertEquals(812345, (int) sgtin.getId());
        // An EPC of neither layout gives a model whose id is null instead of throwing.
        assertNull(l.DecodificarEPC("E20000000000000000000001").getId());
    }

    @Test
    public void continuarPideComisionadoYMarca() throws Exception {
        EstacionMovilActivity a = estacion(R.id.Button_menor);
        // Going back to position 0 of the station spinner triggers `error_comisionado`.
        elegir(a, R.id.spinner_estacion, 0);
        a.continuar(null);
        assertEquals(texto(R.string.error_comisionado), toast());
        elegir(a, R.id.spinner_estacion, 1);
        ((CheckBox) a.findViewById(R.id.checkBoxMarca)).setChecked(true);
        a.continuar(null);
        assertEquals(texto(R.string.error_marca), toast());
        assertNull(siguiente());
        // The brand request started by checking the box is left to finish before the test ends.
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void enviaEnLotesDeCienYSinRedNoEnvia() throws Exception {
        // The route handler runs on the server's thread while the test thread reads the list,
        // hence the synchronized wrapper.
        List<Integer> lotes = Collections.synchronizedList(new ArrayList<>());
        // The route records each batch's size and still delegates to `Movimientos.mover`, so the
        // tags really move.
        servidor.ruta("POST", "/movimientosTag/movil", p -> {
            lotes.add(p.lista().size());
            return Movimientos.mover(servidor, p);
        });
        EstacionMovilActivity a = estacion(R.id.Button_Mayor);
        a.continuar(null);
        String[] tags = new String[101];
        for (int n = 0; n < 101; n++) {
            // `%09X` gives nine hex digits after the fifteen-character prefix: n=0 yields
            // `PLAYERA1` and n=1 yields `PLAYERA2`.
            tags[n] = String.format("350000007000065%09X", n + 1);
        }
        etiquetas(tags);
        EstacionMovilLectorGrupoConteoActivity c = abrir(EstacionMovilLectorGrupoConteoActivity.class, esperarSiguiente());
        escanear(c, "101");
        // With the network off, the send is refused with `conexion_internet` and no batch reaches
        // the route.
        red(false);
        tocar(c, R.id.button_enviar);
        red(true);
        assertEquals(texto(R.string.conexion_internet), toast());
        tocar(c, R.id.button_enviar);
        // Waiting on `PLAYERA2`'s station as well as the batch count means the moves are done, not
        // just received.
        esperar(() -> lotes.size() == 2 && "3".equals(estacionDe(PLAYERA2)));
        lotes.sort(null);
        // Sorting makes the check independent of the order the batches arrived in; 101 tags split
        // into one batch of 100 and one of 1.
        assertEquals("[1, 100]", lotes.toString());
    }

    @Test
    public void marcaQueFallaNoDejaLaMascaraDeOtra() throws Exception {
        EstacionMovilActivity a = estacion(R.id.Button_menor);
        CheckBox marca = a.findViewById(R.id.checkBoxMarca);
        Spinner marcas = a.findViewById(R.id.spinner_marca);
        marca.setChecked(true);
        esperar(() -> marcas.getCount() == 3);
        elegir(a, R.id.spinner_marca, 1);
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The first brand loaded with the server up; each round then tries another brand with the
        // server down in a different way.
        for (String pagina : CAIDAS) {
            caido(pagina, () -> {
                // Switching between positions 1 and 2 guarantees that every round picks a brand
                // other than the current one.
                elegir(a, R.id.spinner_marca, marcas.getSelectedItemPosition() == 1 ? 2 : 1);
                esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
                // Unchecking and rechecking the box requests the brand data again, this time
                // against the failing server.
                marca.setChecked(false);
                marca.setChecked(true);
                esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
                return null;
            });
            a.continuar(null);
            // After a failed load, `continuar` reports `error_productos_marca` instead of going on
            // with the previous brand's mask.
            assertEquals(texto(R.string.error_productos_marca), toast());
        }
        assertNull(siguiente());
    }

    @Test
    public void lectorEnviaLasMarcadasYConservaLoDemas() throws Exception {
        etiquetas(PANTALON, TENIS);
        EstacionMovilLectorActivity l = lector();
        escanear(l, "2");
        // Only the first row is marked, so one tag moves to station "6" and the other must stay
        // listed.
        String epc = marcar(l.findViewById(R.id.list_estacion), 0);
        tocar(l, R.id.button_enviar);
        esperar(() -> texto(R.string.exito_envio).equals(toast()));
        assertEquals("6", estacionDe(epc));
        assertEquals("1", texto(l, R.id.txtTotal));
        assertEquals(1, ((ListView) l.findViewById(R.id.list_estacion)).getAdapter().getCount());
        ((CheckBox) l.findViewById(R.id.selecCheckB)).setChecked(true);
        // For this screen, the case where nothing answers expects `intenta_de_nuevo`.
        enviarCaido(l, () -> tocar(l, R.id.button_enviar), R.string.intenta_de_nuevo);
    }

    @Test
    public void grupoEnviaLasMarcadasYConservaLoDemas() throws Exception {
        estacion(R.id.Button_menor).continuar(null);
        etiquetas(PLAYERA1, TENIS);
        EstacionMovilLectorGrupoActivity g = abrir(EstacionMovilLectorGrupoActivity.class, esperarSiguiente());
        escanear(g, "2");
        // The group screen's detail dialog expects `matenimiento` even when nothing answers.
        detalleEnviaLaMarcada(g, R.string.matenimiento);
    }

    @Test
    public void conteoConservaLasEtiquetasSiNoSeEnvian() throws Exception {
        estacion(R.id.Button_Mayor).continuar(null);
        etiquetas(PLAYERA1, TENIS);
        EstacionMovilLectorGrupoConteoActivity c = abrir(EstacionMovilLectorGrupoConteoActivity.class, esperarSiguiente());
        escanear(c, "2");
        // The count screen has no marking, so the whole read is sent and must survive each failure
        // mode.
        enviarCaido(c, () -> tocar(c, R.id.button_enviar), R.string.matenimiento);
    }

    @Test
    public void sinLectorLeerNoHaceNadaYCerrarTerminaLaLectura() throws Exception {
        Intent i = datos();
        List<Class<? extends Activity>> pantallas = Arrays.asList(EstacionMovilLectorActivity.class,
                EstacionMovilLectorGrupoActivity.class, EstacionMovilLectorGrupoConteoActivity.class);
        etiquetas(PLAYERA1);
        // This loop runs before the property below is set, so each screen starts a real scan that
        // must end when the screen is closed.
        for (Class<? extends Activity> p : pantallas) {
            cerrarLeyendo(p, i);
        }
        // From here on, screens open with `uhf.ausente` set, the case the test name calls having
        // no reader.
        System.setProperty("uhf.ausente", "true");
        for (Class<? extends Activity> p : pantallas) {
            Activity a = abrir(p, new Intent(i));
            tocar(a, R.id.button_leerTag);
            // The button keeps its `leerTag` label, so tapping it never started a reading.
            assertEquals(texto(R.string.leerTag), texto(a, R.id.button_leerTag));
        }
    }
}
