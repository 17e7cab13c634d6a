/*
 * Robolectric tests for the adjustment flow. Each test opens the menu, picks an adjustment kind
 * from the dialog, and fills comisionado and station. It then reads labels with etiquetas and
 * checks both what lands in the servidor tables ajustes, marcas and movimientos and what the
 * screen shows. The path with detail ends on AjustesEscaneoActivity and the path without detail on
 * AjustesEscaneoSinDetalleActivity. Several tests reuse EstacionTest helpers for failing sends and
 * reader-less cases. servidor, the read labels and the System property uhf.ausente are shared
 * state inherited from the Prueba base class or set by the tests.
 */
package mx.nortalor.auditc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import mx.nortalor.auditc.mx.blacklight.auditc.ajustes.AjusteInfoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.ajustes.AjustesEscaneoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.ajustes.AjustesEscaneoSinDetalleActivity;

import static mx.nortalor.auditc.EstacionTest.CAIDAS;
import static mx.nortalor.auditc.EstacionTest.cerrarLeyendo;
import static mx.nortalor.auditc.EstacionTest.detalleEnviaLaMarcada;
import static mx.nortalor.auditc.EstacionTest.enviarCaido;
import static mx.nortalor.auditc.EstacionTest.estacionDe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AjusteTest extends Prueba {
    /**
     * These strings serve both as labels fed to etiquetas and as keys for estacionDe and servidor
     * lookups, so each must match a tag the servidor holds.
     */
    static final String PLAYERA3 = "350000007000065000000003", PANTALON_SUR = "350000007000066000000002",
            TENIS = "3500000080000C9000000001", TENIS_SUR = "3500000080000C9000000002",
            GORRA = "35000000900012D000000001";

    /** Menu → ajuste dialog choice → AjusteInfoActivity with Comisionado Sur / Bodega Sur chosen. */
    private static AjusteInfoActivity info(int boton) throws Exception {
        tocar(entrarAlMenu(), R.id.Button_ajuste);
        // The button id passed in picks the detail or no-detail path; the click must come before
        // esperarSiguiente can see the Intent it produces.
        ShadowDialog.getLatestDialog().findViewById(boton).performClick();
        AjusteInfoActivity a = abrir(AjusteInfoActivity.class, esperarSiguiente());
        // These are spinner positions, not ids: position 2 for comisionado and position 1 for
        // station.
        elegir(a, R.id.spinner_comionado, 2);
        elegir(a, R.id.spinner_estacion, 1);
        return a;
    }

    /**
     * Returns the newest row of the ajustes table, the one the send just added; it throws when the
     * table is empty, because size() - 1 is then -1.
     */
    private static JsonObject ultimoAjuste() {
        return servidor.tabla("ajustes").get(servidor.tabla("ajustes").size() - 1).getAsJsonObject();
    }

    /**
     * Detail path filtered by brand: only the rows the detail dialog lists, and that are marked,
     * are sent.
     */
    @Test
    public void conDetalleAjustaLosProductosElegidosDeLaMarca() throws Exception {
        AjusteInfoActivity a = info(R.id.Button_menor_ajuste);
        ((CheckBox) a.findViewById(R.id.checkBoxMarca)).setChecked(true);
        // The brand spinner is used only after the checkbox is ticked; the wait lets the dialog
        // raised by the choice close before continuar runs.
        elegir(a, R.id.spinner_marca, 1);
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        a.continuar(null);
        // Three labels are read, yet the detail list below holds 2 rows.
        etiquetas(PLAYERA3, TENIS_SUR, PANTALON_SUR);
        AjustesEscaneoActivity e = abrir(AjustesEscaneoActivity.class, esperarSiguiente());
        escanear(e, "2");
        tocar(e, R.id.button_detalle);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(2, ((ListView) d.findViewById(R.id.list_estacion)).getAdapter().getCount());
        ((CheckBox) d.findViewById(R.id.selecCheckB)).setChecked(true);
        d.findViewById(R.id.button_enviar).performClick();
        // The success toast is the string resource with the number sent appended, here followed by
        // 2.
        esperar(() -> (texto(R.string.se_enviaron_con_exito) + 2).equals(toast()));
        assertEquals("detalle", ultimoAjuste().get("tipo").getAsString());
        assertEquals("Nortalor", ultimoAjuste().get("marca").getAsString());
        assertEquals("3", estacionDe(PLAYERA3));
        assertEquals("4", estacionDe(TENIS_SUR));
    }

    @Test
    public void sinDetalleAjustaTodasLasEtiquetas() throws Exception {
        info(R.id.Button_Mayor_ajuste).continuar(null);
        // GORRA is read twice, yet the stored ajuste holds 2 tags, so the repeated read counts
        // only once.
        etiquetas(GORRA, TENIS, GORRA);
        AjustesEscaneoSinDetalleActivity e = abrir(AjustesEscaneoSinDetalleActivity.class, esperarSiguiente());
        escanear(e, "2");
        tocar(e, R.id.button_detalle);
        esperar(() -> (texto(R.string.se_enviaron_con_exito) + 2).equals(toast()));
        assertEquals("sindetalle", ultimoAjuste().get("tipo").getAsString());
        assertEquals(2, ultimoAjuste().getAsJsonArray("tags").size());
        assertEquals("3", estacionDe(GORRA));
        // The send also leaves a movimientos row for TENIS whose tipo is ajuste.
        assertEquals("ajuste", servidor.uno("movimientos", "epc", TENIS).get("tipo").getAsString());
    }

    @Test
    public void marcaQueFallaNoDejaLaMascaraDeOtra() throws Exception {
        AjusteInfoActivity a = info(R.id.Button_menor_ajuste);
        Spinner marcas = a.findViewById(R.id.spinner_marca);
        ((CheckBox) a.findViewById(R.id.checkBoxMarca)).setChecked(true);
        elegir(a, R.id.spinner_marca, 1);
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        // For each failure page in CAIDAS, the brand is switched while the servidor fails.
        // continuar must then refuse with error_productos_marca instead of going on with the brand
        // loaded earlier.
        for (String pagina : CAIDAS) {
            caido(pagina, () -> {
                // Alternates the position so every round is a real change: position 1 becomes 2,
                // and 2 becomes 1.
                elegir(a, R.id.spinner_marca, marcas.getSelectedItemPosition() == 1 ? 2 : 1);
                esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
                return null;
            });
            a.continuar(null);
            assertEquals(texto(R.string.error_productos_marca), toast());
        }
        // None of the continuar calls opened a next screen.
        assertNull(siguiente());
    }

    @Test
    public void marcaSinEpcDejaElegirOtra() throws Exception {
        // Copies brand 7 as id 11 named Sin etiquetas and appends it to marcas; deepCopy leaves
        // row 7 untouched, and the new brand is picked at the last spinner position below.
        JsonObject vacia = servidor.uno("marcas", "id", 7).deepCopy();
        vacia.addProperty("id", 11);
        vacia.addProperty("nombre", "Sin etiquetas");
        servidor.tabla("marcas").add(vacia);
        AjusteInfoActivity a = info(R.id.Button_menor_ajuste);
        Spinner marcas = a.findViewById(R.id.spinner_marca);
        ((CheckBox) a.findViewById(R.id.checkBoxMarca)).setChecked(true);
        int n = marcas.getAdapter().getCount();
        elegir(a, R.id.spinner_marca, n - 1);
        esperar(() -> texto(R.string.no_existen_epc).equals(toast()));
        // The empty brand shows no_existen_epc but stays in the spinner: the count is still n, and
        // the selection falls back to position 0.
        assertEquals(n, marcas.getAdapter().getCount());
        assertEquals(0, marcas.getSelectedItemPosition());
        elegir(a, R.id.spinner_marca, 1);
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        a.continuar(null);
        // Position 1 is passed to the next screen as the Marca extra, Nortalor.
        assertEquals("Nortalor", esperarSiguiente().getStringExtra("Marca"));
    }

    @Test
    public void detalleAjustaLasMarcadasYConservaLoDemas() throws Exception {
        info(R.id.Button_menor_ajuste).continuar(null);
        etiquetas(PLAYERA3, TENIS_SUR);
        AjustesEscaneoActivity e = abrir(AjustesEscaneoActivity.class, esperarSiguiente());
        escanear(e, "2");
        // Shared EstacionTest check of the detail send, run here with intenta_de_nuevo as the
        // expected failure message.
        detalleEnviaLaMarcada(e, R.string.intenta_de_nuevo);
    }

    @Test
    public void sinDetalleConservaLasEtiquetasSiNoSeEnvian() throws Exception {
        info(R.id.Button_Mayor_ajuste).continuar(null);
        etiquetas(GORRA, TENIS);
        AjustesEscaneoSinDetalleActivity e = abrir(AjustesEscaneoSinDetalleActivity.class, esperarSiguiente());
        escanear(e, "2");
        // Same failure check for the no-detail screen, whose send is started by the button_detalle
        // tap.
        enviarCaido(e, () -> tocar(e, R.id.button_detalle), R.string.intenta_de_nuevo);
    }

    @Test
    public void sinLectorNoFallaYCerrarTerminaLaLectura() throws Exception {
        Intent i = EstacionTest.datos();
        etiquetas(GORRA);
        // Both scan screens are opened and closed during a read with the same Intent before
        // uhf.ausente is set.
        cerrarLeyendo(AjustesEscaneoActivity.class, i);
        cerrarLeyendo(AjustesEscaneoSinDetalleActivity.class, i);
        // From here on, screens opened in this JVM see the property as true.
        System.setProperty("uhf.ausente", "true");
        AjustesEscaneoActivity e = abrir(AjustesEscaneoActivity.class, new Intent(i));
        tocar(e, R.id.imageview_potencia);
        Dialog p = ShadowDialog.getLatestDialog();
        ((Spinner) p.findViewById(R.id.spinner_potencia)).setSelection(2);
        p.findViewById(R.id.button_guardar).performClick();
        for (Activity a : new Activity[] {e, abrir(AjustesEscaneoSinDetalleActivity.class, new Intent(i))}) {
            tocar(a, R.id.button_leerTag);
            // After the press, the read button still shows the leerTag label on both screens.
            assertEquals(texto(R.string.leerTag), texto(a, R.id.button_leerTag));
        }
    }
}
