/*
 * Robolectric tests for the article screens: checking a tag (EscanearItemActivity), editing its
 * characteristics (EditarItemActivity) and the traceability tab (TwoFragment). Each test reaches a
 * screen through the menu dialog, feeds labels with etiquetas, and reads back text views, list
 * adapters and toasts. Where a case needs it, servidor table rows are added or changed first.
 * Dates are checked against a device zone that preparar sets and zona restores after every test.
 * caido runs a step while the servidor answers with the given page, an empty body or nothing.
 */
package mx.nortalor.auditc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TimeZone;

import mx.nortalor.auditc.mx.blacklight.auditc.dto.EstacionesData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ListMovimientotag;
import mx.nortalor.auditc.mx.blacklight.auditc.escanearItem.EditarItemActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.escanearItem.EscanearItemActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.escanearItem.TwoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ArticuloTest extends Prueba {
    /**
     * Each label is comma-separated, and its first field is the epc, as the split(",")[0] calls
     * below take it.
     */
    static final String PLAYERA1 = "350000007000065000000001,E28011600000000000002001,-50",
            PLAYERA2 = "350000007000065000000002,E28011600000000000002002";
    /**
     * The default zone is saved when the instance is built, before preparar changes it, so zona
     * can put it back.
     */
    private final TimeZone zona = TimeZone.getDefault();

    /** Sounds for MediaPlayer.create, and a device six hours behind the server's UTC dates. */
    @Before
    public void preparar() {
        // Returns an empty MediaInfo for any data source.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo());
        // Etc/GMT+6 is UTC−6, because POSIX-style zone names invert the sign.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+6"));
    }

    @After
    public void zona() {
        TimeZone.setDefault(zona);
    }

    /** Menu → artículos dialog → the chosen screen's Intent. */
    private static Intent eleccion(int boton) throws Exception {
        tocar(entrarAlMenu(), R.id.Button_escanear_item);
        ShadowDialog.getLatestDialog().findViewById(boton).performClick();
        return esperarSiguiente();
    }

    /**
     * Returns the characteristics list adapter of a screen; it is null until a read fills the
     * list, which the editing tests wait on.
     */
    private static ListAdapter lista(Activity a) {
        return ((ListView) a.findViewById(R.id.list_caracteristicas)).getAdapter();
    }

    /** Reads the tag in the field on the check screen and waits for its place. */
    private static void leer(EscanearItemActivity a, String tag) throws Exception {
        etiquetas(tag);
        tocar(a, R.id.button_leerTag);
        // Returns once txt_lugar has any text, so callers can assert on place and date right away.
        esperar(() -> texto(a, R.id.txt_lugar).length() > 0);
    }

    @Test
    public void revisarArticuloMuestraUltimoLugarYMovimientos() throws Exception {
        EscanearItemActivity a = abrir(EscanearItemActivity.class, eleccion(R.id.button_escanaer));
        leer(a, PLAYERA1);
        // The place text joins comisionado and station with a dash.
        assertEquals("Nortalor Playera Azul Comisionado Centro-Bodega Centro 2024-05-06 12:30:00",
                texto(a, R.id.txt_marca) + " " + texto(a, R.id.txt_producto) + " " + texto(a, R.id.txt_lugar)
                        + " " + texto(a, R.id.txt_fecha));
        // Item 1 of the characteristics list is Color; getEstacion holds the characteristic's name
        // here.
        assertEquals("Color", ((EstacionesData) lista(a).getItem(1)).getEstacion());
        tocar(a, R.id.fab);
        ListAdapter m = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_flujo)).getAdapter();
        // In the movements dialog, item 1 gives the station through getEstacion and the date
        // through getItems.
        assertEquals("Bodega Sur 2024-05-02 09:00:00", ((EstacionesData) m.getItem(1)).getEstacion() + " "
                + ((EstacionesData) m.getItem(1)).getItems());
    }

    @Test
    public void elMovimientoMasRecienteDaLugarYFechaLocal() throws Exception {
        // Adds a movement for PLAYERA2's epc at station 3, from which the place and date shown
        // must come.
        JsonObject mov = new JsonObject();
        mov.addProperty("epc", PLAYERA2.split(",")[0]);
        mov.addProperty("estacion_id", 3);
        mov.addProperty("fecha", "2024-06-01 03:15:00");
        mov.addProperty("tipo", "movil");
        servidor.tabla("movimientos").add(mov);
        EscanearItemActivity a = abrir(EscanearItemActivity.class, eleccion(R.id.button_escanaer));
        leer(a, PLAYERA2);
        // 03:15:00 on 2024-06-01 minus six hours gives 2024-05-31 21:15:00, going back across
        // midnight.
        assertEquals("Comisionado Sur-Bodega Sur 2024-05-31 21:15:00", texto(a, R.id.txt_lugar) + " " + texto(a, R.id.txt_fecha));
    }

    @Test
    public void fechaIlegibleQuedaEnBlanco() throws Exception {
        JsonObject mov = new JsonObject();
        mov.addProperty("epc", "350000007000065000000003");
        mov.addProperty("estacion_id", 3);
        // This date is not in yyyy-MM-dd HH:mm:ss form. The screen shows the place and an empty
        // date, so the expected string ends with a space.
        mov.addProperty("fecha", "01/06/2024 03:15");
        mov.addProperty("tipo", "movil");
        servidor.tabla("movimientos").add(mov);
        EscanearItemActivity a = abrir(EscanearItemActivity.class, eleccion(R.id.button_escanaer));
        leer(a, "350000007000065000000003,E28011600000000000002003");
        assertEquals("Comisionado Sur-Bodega Sur ", texto(a, R.id.txt_lugar) + " " + texto(a, R.id.txt_fecha));
        tocar(a, R.id.fab);
        ListAdapter m = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_flujo)).getAdapter();
        // In the movements dialog, item 0 carries an empty date too.
        assertEquals("", ((EstacionesData) m.getItem(0)).getItems());
    }

    /** The traceability tab, shown with a movement without flow error. */
    @Test
    public void trazabilidadSinErrorDeFlujo() throws Exception {
        // Built directly rather than through the menu, so the fragment can be given its own data
        // before it is attached.
        EscanearItemActivity a = Robolectric.buildActivity(EscanearItemActivity.class).setup().get();
        TwoFragment f = new TwoFragment();
        // Gson reads the unquoted names and single quotes leniently; errorFlujo is absent, so it
        // stays null.
        f.setDatalist(new Gson().<List<ListMovimientotag>>fromJson("[{fecha:'2024-05-06 18:30:00',estacion:'Bodega Centro'}]",
                new TypeToken<List<ListMovimientotag>>() {}.getType()));
        a.getSupportFragmentManager().beginTransaction().add(f, null).commitNow();
        // lb_flujo stays INVISIBLE when the movement has no flow error, while the list still shows
        // its one row.
        assertEquals(View.INVISIBLE, f.getView().findViewById(R.id.lb_flujo).getVisibility());
        assertEquals(1, ((ListView) f.getView().findViewById(R.id.list_flujo)).getAdapter().getCount());
    }

    @Test
    public void sinLectorLeerNoHaceNada() throws Exception {
        Intent i = eleccion(R.id.button_escanaer);
        // Set after the Intent is taken, so only the two screens opened below run without a
        // reader.
        System.setProperty("uhf.ausente", "true");
        tocar(abrir(EscanearItemActivity.class, i), R.id.button_leerTag);
        tocar(abrir(EditarItemActivity.class, i), R.id.button_leerTag);
        // Checks the latest toast, the one left by the EditarItemActivity press.
        assertEquals(texto(R.string.estado_lector), toast());
    }

    /** A gateway page or an empty body in place of the server's error closes the progress dialog. */
    @Test
    public void respuestaNoJsonCierraLaEspera() throws Exception {
        Intent i = eleccion(R.id.button_editar);
        EscanearItemActivity a = abrir(EscanearItemActivity.class, i);
        EditarItemActivity e = abrir(EditarItemActivity.class, i);
        etiquetas(PLAYERA1);
        // Four rounds, PAGINA and an empty body each against both screens; every round must end
        // with the progress dialog closed.
        for (String pagina : new String[]{PAGINA, ""}) {
            for (Activity x : new Activity[]{a, e}) {
                caido(pagina, () -> {
                    tocar(x, R.id.button_leerTag);
                    esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
                    return null;
                });
            }
        }
    }

    @Test
    public void etiquetaNoAutenticaOAusente() throws Exception {
        EscanearItemActivity a = abrir(EscanearItemActivity.class, eleccion(R.id.button_escanaer));
        // Keeps PLAYERA2's epc but pairs it with a different tid; the dialog that shows
        // imageView_cerrar is closed before the next read.
        etiquetas(PLAYERA2.split(",")[0] + ",E28011600000000000009999");
        tocar(a, R.id.button_leerTag);
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.imageView_cerrar) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.imageView_cerrar).performClick();
        // With no labels to read, the next press shows msg_tid.
        etiquetas();
        tocar(a, R.id.button_leerTag);
        assertEquals(texto(R.string.msg_tid), toast());
    }

    @Test
    public void editarArticuloGuardaLaCaracteristica() throws Exception {
        EditarItemActivity e = abrir(EditarItemActivity.class, eleccion(R.id.button_editar));
        etiquetas(PLAYERA1);
        tocar(e, R.id.button_leerTag);
        esperar(() -> lista(e) != null);
        ListView l = e.findViewById(R.id.list_caracteristicas);
        // Taps the editar button of row 0 as the adapter builds it.
        l.getAdapter().getView(0, null, l).findViewById(R.id.editar).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txt_items)).setText("XL");
        d.findViewById(R.id.button_editar).performClick();
        esperar(() -> "Artículo Editado.".equals(toast()));
        // The row already in the list, not a freshly built view, must show XL, so the list was
        // updated in place.
        assertEquals("XL", ((TextView) l.getChildAt(0).findViewById(R.id.txt_items)).getText().toString());
        // imageView_limpiar leads to the check screen, where a new read of PLAYERA1 must return
        // Talla XL, so the servidor kept the edit.
        tocar(e, R.id.imageView_limpiar);
        EscanearItemActivity a = abrir(EscanearItemActivity.class, esperarSiguiente());
        leer(a, PLAYERA1);
        assertEquals("Talla XL", ((EstacionesData) lista(a).getItem(0)).getEstacion() + " "
                + ((EstacionesData) lista(a).getItem(0)).getItems());
    }

    @Test
    public void caracteristicaSinValor() throws Exception {
        // Removes valor from the second characteristic of tag 2, so that entry arrives with no
        // value.
        servidor.uno("tags", "id", 2).getAsJsonArray("caracteristicas").get(1).getAsJsonObject().remove("valor");
        EditarItemActivity e = abrir(EditarItemActivity.class, eleccion(R.id.button_editar));
        etiquetas(PLAYERA2);
        tocar(e, R.id.button_leerTag);
        esperar(() -> lista(e) != null);
        ListView l = e.findViewById(R.id.list_caracteristicas);
        // Row 1 is built reusing row 0's view, so an empty txt_items shows that the missing value
        // is written as empty rather than left over from row 0.
        View fila = l.getAdapter().getView(1, l.getAdapter().getView(0, null, l), l);
        assertEquals("", ((TextView) fila.findViewById(R.id.txt_items)).getText().toString());
        fila.findViewById(R.id.editar).performClick();
        assertEquals("", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txt_items)).getText().toString());
    }

    /** An edit that the server does not take, whether a gateway answers or nothing does, says so. */
    @Test
    public void edicionFallidaLoDice() throws Exception {
        EditarItemActivity e = abrir(EditarItemActivity.class, eleccion(R.id.button_editar));
        etiquetas(PLAYERA1);
        tocar(e, R.id.button_leerTag);
        esperar(() -> lista(e) != null);
        ListView l = e.findViewById(R.id.list_caracteristicas);
        // PAGINA, an empty body and null each get a round; the toast is reset first so the wait
        // sees this round's Intente de nuevo, not an earlier one.
        for (String pagina : new String[]{PAGINA, "", null}) {
            ShadowToast.reset();
            // The edit dialog is opened outside caido, so only the confirming press meets the
            // failure.
            l.getAdapter().getView(0, null, l).findViewById(R.id.editar).performClick();
            caido(pagina, () -> {
                ShadowDialog.getLatestDialog().findViewById(R.id.button_editar).performClick();
                esperar(() -> "Intente de nuevo".equals(toast()));
                return null;
            });
        }
    }
}
