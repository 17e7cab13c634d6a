/*
 * Drives the sales, returns and orders screens under Robolectric and checks both the toasts they
 * show and the rows the server stores. Each flow goes from the menu to a station or lot screen,
 * then to a scan screen, then to the detail dialog, whose send button submits the read tags. The
 * aVenta, aDevolucion and aPedido helpers stop at the Intent of the scan screen, so a test can
 * open that screen again from a copy, for example after a failed send. Return screens must have
 * their reasons loaded before a reason can be picked, so every path into them waits on that list
 * first.
 */
package mx.nortalor.auditc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;

import mx.nortalor.auditc.mx.blacklight.auditc.devoluciones.DevolucionActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.devoluciones.DevolucionLectorActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.pedidos.PedidosLectorActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.pedidos.filtroPedidosActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.ventas.VentaActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.ventas.VentaLectorActivity;
import servidor.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sales, returns and orders. */
public class VentaTest extends Prueba {

    /** Opens the detail, ticks every group and returns the dialog. */
    private static Dialog detalle(Activity a) {
        // The dialog is taken as the latest one shown, so this must run right after the tap and
        // before anything else opens a dialog.
        tocar(a, R.id.button_detalle);
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.selecCheckB)).setChecked(true);
        return d;
    }

    private static boolean vendido(int id) {
        // Reads the flag straight from the server's tags table, so assertions check what was
        // stored rather than what the screen shows.
        return servidor.uno("tags", "id", id).get("vendido").getAsBoolean();
    }

    private static JsonObject ultimo(String tabla) {
        // The last row is the one most recently added; on an empty table get(-1) throws
        // IndexOutOfBoundsException.
        JsonArray t = servidor.tabla(tabla);
        return t.get(t.size() - 1).getAsJsonObject();
    }

    private static VentaLectorActivity venta(MenuActivity menu) throws Exception {
        return abrir(VentaLectorActivity.class, aVenta(menu));
    }

    /** Chooses the sale's station and returns the Intent of the sale's scan screen. */
    private static Intent aVenta(MenuActivity menu) throws Exception {
        // Position 1 is the first choice after position 0 in each spinner. When a commissioner has
        // no stations, the station spinner keeps a single entry, as sinEstacionDeVentaNoSeContinua
        // checks.
        tocar(menu, R.id.Button_ventas);
        VentaActivity v = abrir(VentaActivity.class, siguiente());
        elegir(v, R.id.spinner_comionado, 1);
        // The station spinner is polled until it has a second entry, because selecting position 1
        // before then would have nothing to select.
        esperar(() -> ((Spinner) v.findViewById(R.id.spinner_estacion)).getCount() > 1);
        elegir(v, R.id.spinner_estacion, 1);
        // The handler is called directly with a null View; esperarSiguiente then yields the Intent
        // that the screen started.
        v.continuar(null);
        return esperarSiguiente();
    }

    /** Chooses the return's station and returns the Intent of the return's scan screen. */
    private static Intent aDevolucion(MenuActivity menu) throws Exception {
        tocar(menu, R.id.Button_devoluciones);
        DevolucionActivity v = abrir(DevolucionActivity.class, siguiente());
        elegir(v, R.id.spinner_comionado, 1);
        // Unlike the sale path, the station list here is asserted to be filled at once, with no
        // wait.
        assertTrue(((Spinner) v.findViewById(R.id.spinner_estacion)).getCount() > 1);
        elegir(v, R.id.spinner_estacion, 1);
        v.continuar(null);
        return esperarSiguiente();
    }

    /** Gives a new lot and returns the Intent of the order's scan screen. */
    private static Intent aPedido(MenuActivity menu, String lote) throws Exception {
        filtroPedidosActivity f = filtro(menu);
        // Only a lot is given, with no client code. A lot already in use stops the flow (see
        // pedidoPideLoteNuevoYClienteConocido), so each test passes its own lot.
        escribir(f, R.id.txt_lote, lote);
        f.continuar(null);
        return esperarSiguiente();
    }

    /** Taps send in the detail dialog, with every group ticked. */
    private static void enviar(Activity a) {
        Dialog d = detalle(a);
        // A return is refused until a reason is chosen (see soloVuelveLoVendido), so position 1 is
        // picked first.
        if (a instanceof DevolucionLectorActivity) {
            ((Spinner) d.findViewById(R.id.spinner_motivo)).setSelection(1);
        }
        // View.performClick returns true only when a click listener ran, so this also checks that
        // the button is wired.
        assertTrue(d.findViewById(R.id.button_enviar).performClick());
    }

    @Test
    public void venta() throws Exception {
        // Two EPCs start with 350000007000065 and one with 350000007000066; the assertion below
        // expects the detail to list 2 entries, matching those two prefixes.
        etiquetas("350000007000065000000001", "350000007000065000000002", "350000007000066000000001");
        VentaLectorActivity a = venta(entrarAlMenu());
        escanear(a, "3");
        Dialog d = detalle(a);
        assertEquals(2, ((ListView) d.findViewById(R.id.list_estacion)).getAdapter().getCount());
        assertTrue(d.findViewById(R.id.button_enviar).performClick());
        esperar(() -> texto(R.string.exito_vendido).equals(toast()));
        // The test expects ids 1, 2 and 4 to be the server rows of the three scanned EPCs.
        assertTrue(vendido(1) && vendido(2) && vendido(4));
        // The sale row records the station chosen at position 1, which is expected to be id 7.
        assertEquals("7", Servidor.texto(ultimo("ventas").get("estacion_id")));
        // After a successful sale, the app starts the menu again.
        assertEquals(MenuActivity.class.getName(), esperarSiguiente().getComponent().getClassName());
    }

    @Test
    public void loVendidoNoSeVendeOtraVez() throws Exception {
        etiquetas("3500000080000C9000000001", "350000007000066000000003");
        VentaLectorActivity a = venta(entrarAlMenu());
        escanear(a, "2");
        assertTrue(detalle(a).findViewById(R.id.button_enviar).performClick());
        esperar(() -> texto(R.string.exito_vendido).equals(toast()));
        // Only one of the two scanned EPCs ends up in the sale, yet the success toast is still
        // shown; the other EPC is expected to be already sold in the server data.
        assertEquals("[\"3500000080000C9000000001\"]", ultimo("ventas").get("tags").toString());
        etiquetas("3500000080000C9000000001");
        // The menu is reopened from the Intent started after the first sale, and a second sale is
        // started from there.
        a = venta(abrir(MenuActivity.class, esperarSiguiente()));
        escanear(a, "1");
        assertTrue(detalle(a).findViewById(R.id.button_enviar).performClick());
        // Sending the tag that was just sold gives the already-sold toast instead of success.
        esperar(() -> texto(R.string.producto_vendido).equals(toast()));
    }

    @Test
    public void sinEstacionDeVentaNoSeContinua() throws Exception {
        tocar(entrarAlMenu(), R.id.Button_ventas);
        VentaActivity v = abrir(VentaActivity.class, siguiente());
        // With no commissioner chosen, continuar shows the error toast at once, so no wait is
        // needed.
        v.continuar(null);
        assertEquals(texto(R.string.error_comisionado), toast());
        // The commissioner at position 2 has no sale stations, so the station spinner keeps its
        // single entry and no screen is started.
        elegir(v, R.id.spinner_comionado, 2);
        esperar(() -> texto(R.string.no_existen_estaciones_venta).equals(toast()));
        assertEquals(1, ((Spinner) v.findViewById(R.id.spinner_estacion)).getCount());
        assertNull(siguiente());
    }

    private static DevolucionLectorActivity devolucionLector() throws Exception {
        return devolucionLector(aDevolucion(entrarAlMenu()));
    }

    /** Opens the return's scan screen and waits for its reasons. */
    private static DevolucionLectorActivity devolucionLector(Intent i) throws Exception {
        // A copy of the Intent is passed, so the caller's Intent can open the screen again later.
        DevolucionLectorActivity a = abrir(DevolucionLectorActivity.class, new Intent(i));
        // The private reasons list is read by reflection; until it is filled, the reason spinner
        // has no positions to select.
        esperar(() -> !((List<?>) ReflectionHelpers.getField(a, "lstmoMotivoDevolucionCorto")).isEmpty());
        return a;
    }

    @Test
    public void devolucion() throws Exception {
        etiquetas("350000007000066000000003", "3500000080000C9000000003");
        DevolucionLectorActivity a = devolucionLector();
        escanear(a, "2");
        Dialog d = detalle(a);
        ((Spinner) d.findViewById(R.id.spinner_motivo)).setSelection(2);
        ((TextView) d.findViewById(R.id.edt_comentarios)).setText("Sin uso");
        assertTrue(d.findViewById(R.id.button_enviar).performClick());
        esperar(() -> texto(R.string.exito_Devolucion).equals(toast()));
        // Both returned tags, ids 10 and 11, are expected to be unsold afterwards.
        assertFalse(vendido(10) || vendido(11));
        // Position 2 of the reason spinner is expected to be "Talla equivocada". The fields are
        // joined with spaces so one assertion checks reason, comment and station; the return
        // station is 1, not the sale's 7.
        JsonObject r = ultimo("devoluciones");
        assertEquals("Talla equivocada Sin uso 1", Servidor.texto(r.get("motivo")) + " "
                + Servidor.texto(r.get("comentarios")) + " " + Servidor.texto(r.get("estacion_id")));
    }

    @Test
    public void soloVuelveLoVendido() throws Exception {
        etiquetas("350000007000065000000004", "350000007000065000000003");
        DevolucionLectorActivity a = devolucionLector();
        escanear(a, "2");
        Dialog d = detalle(a);
        // The count is taken before the first tap, so antes + 1 below proves that the tap refused
        // for lack of a reason stored nothing and the second tap stored exactly one row.
        int antes = servidor.tabla("devoluciones").size();
        assertTrue(d.findViewById(R.id.button_enviar).performClick());
        assertEquals(texto(R.string.requerido_motivos), toast());
        ((Spinner) d.findViewById(R.id.spinner_motivo)).setSelection(1);
        assertTrue(d.findViewById(R.id.button_enviar).performClick());
        // One of the two EPCs was not sold, so the return stores a row but reports failure and
        // lists that EPC under errores; the other tag, id 12, is expected to be unsold afterwards.
        esperar(() -> texto(R.string.devolucion_no_exitosa).equals(toast()));
        assertEquals(antes + 1, servidor.tabla("devoluciones").size());
        assertFalse(vendido(12));
        assertTrue(ultimo("devoluciones").get("errores").toString().contains("350000007000065000000003"));
    }

    @Test
    public void devolucionDecodificaSgtin() throws Exception {
        ProductoModel sgtin = devolucionLector().DecodificarEPC("3034257BF7194E4000001A85");
        // Brand and id are joined with a space so one comparison checks both values decoded from
        // this EPC.
        assertEquals("614141 812345", sgtin.getidmarca() + " " + sgtin.getId());
    }

    @Test
    public void devolucionNoEnviadaConservaLoLeido() throws Exception {
        etiquetas("350000007000066000000003", "3500000080000C9000000003");
        Intent i = aDevolucion(entrarAlMenu());
        DevolucionLectorActivity a = devolucionLector(i);
        escanear(a, "2");
        // EstacionTest.enviarCaido sends while the server is down and expects the maintenance
        // toast.
        EstacionTest.enviarCaido(a, () -> enviar(a), R.string.matenimiento);
        // Toasts are cleared so the wait below can only match a toast from the reopened screen,
        // not the one left by the failed send.
        ShadowToast.reset();
        // Reopening the scan screen while PAGINA is down also ends in the maintenance toast.
        caido(PAGINA, () -> {
            abrir(DevolucionLectorActivity.class, new Intent(i));
            esperar(() -> texto(R.string.matenimiento).equals(toast()));
            return null;
        });
    }

    @Test
    public void ventaNoEnviadaConservaLoLeido() throws Exception {
        etiquetas("350000007000065000000001", "350000007000066000000001");
        VentaLectorActivity a = venta(entrarAlMenu());
        escanear(a, "2");
        EstacionTest.enviarCaido(a, () -> enviar(a), R.string.matenimiento);
    }

    @Test
    public void pedidoNoEnviadoAvisa() throws Exception {
        etiquetas("350000007000065000000001");
        Intent i = aPedido(entrarAlMenu(), "L-500");
        // The send is tried with caido given null, an empty string and PAGINA. Each round opens a
        // new scan screen from a copy of the same Intent and clears the toasts, so each round
        // needs its own maintenance toast.
        for (String pagina : new String[]{null, "", PAGINA}) {
            ShadowToast.reset();
            PedidosLectorActivity a = abrir(PedidosLectorActivity.class, new Intent(i));
            escanear(a, "1");
            caido(pagina, () -> {
                enviar(a);
                esperar(() -> texto(R.string.matenimiento).equals(toast()));
                return null;
            });
        }
    }

    @Test
    public void sinLectorNoSeLee() throws Exception {
        MenuActivity menu = entrarAlMenu();
        // The three Intents are gathered before uhf.ausente is set, while the reader stub still
        // returns an instance; once the property is set, getInstance throws IllegalStateException.
        Intent[] lectores = {aVenta(menu), aDevolucion(menu), aPedido(menu, "L-600")};
        System.setProperty("uhf.ausente", "true");
        Class<?>[] clases = {VentaLectorActivity.class, DevolucionLectorActivity.class, PedidosLectorActivity.class};
        for (int i = 0; i < clases.length; i++) {
            Activity a = abrir((Class<? extends Activity>) clases[i], lectores[i]);
            tocar(a, R.id.button_leerTag);
            // Without a reader, tapping read leaves the button on its idle text, leerTag, instead
            // of starting a read.
            assertEquals(texto(R.string.leerTag), texto(a, R.id.button_leerTag));
        }
        VentaLectorActivity v = abrir(VentaLectorActivity.class, lectores[0]);
        tocar(v, R.id.imageview_potencia);
        Dialog d = ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.spinner_potencia)).setSelection(1);
        // The power dialog still saves a setting when no reader is present.
        assertTrue(d.findViewById(R.id.button_guardar).performClick());
    }

    @Test
    public void elDetalleAbiertoSigueLaLecturaQueTerminaAlSalir() throws Exception {
        etiquetas("350000007000065000000001", "350000007000066000000001", "350000007000065000000002");
        MenuActivity menu = entrarAlMenu();
        Intent[] lectores = {aVenta(menu), aDevolucion(menu), aPedido(menu, "L-700")};
        Class<?>[] clases = {VentaLectorActivity.class, DevolucionLectorActivity.class, PedidosLectorActivity.class};
        for (int i = 0; i < clases.length; i++) {
            // A controller is built instead of using abrir, so the activity can be paused, stopped
            // and destroyed inside the block.
            ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) clases[i], lectores[i]).setup();
            Activity a = c.get();
            if (a instanceof DevolucionLectorActivity) {
                // Return screens need their reasons loaded first, as in devolucionLector.
                esperar(() -> !((List<?>) ReflectionHelpers.getField(a, "lstmoMotivoDevolucionCorto")).isEmpty());
            }
            lecturaTermina(() -> {
                tocar(a, R.id.button_detalle);
                // The list is captured before reading starts, so a count of 2 once the total
                // reaches 3 shows that the already open dialog follows the new reads.
                ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_estacion);
                tocar(a, R.id.button_leerTag);
                esperar(() -> "3".equals(texto(a, R.id.txtTotal)));
                assertEquals(2, l.getCount());
                // The activity is torn down while still inside the lecturaTermina block.
                c.pause().stop().destroy();
                return null;
            });
        }
    }

    private static filtroPedidosActivity filtro(MenuActivity menu) throws Exception {
        tocar(menu, R.id.Button_pedidos);
        return abrir(filtroPedidosActivity.class, siguiente());
    }

    @Test
    public void pedido() throws Exception {
        etiquetas("350000007000065000000001", "350000007000066000000001", "350000007000065000000002");
        filtroPedidosActivity f = filtro(entrarAlMenu());
        escribir(f, R.id.txt_lote, "L-200");
        escribir(f, R.id.txt_codigo, "CI-01");
        f.continuar(null);
        PedidosLectorActivity a = abrir(PedidosLectorActivity.class, esperarSiguiente());
        escanear(a, "3");
        assertTrue(detalle(a).findViewById(R.id.button_enviar).performClick());
        // The success toast is the message text with the number of tags sent appended, here 3.
        esperar(() -> (texto(R.string.se_enviaron_con_exito) + 3).equals(toast()));
        JsonObject p = servidor.uno("pedidos", "lote", "L-200");
        // The order is stored under lot L-200 with client id 1, for code CI-01, and holds all 3
        // tags.
        assertEquals("1 3", Servidor.texto(p.get("clienteinterno_id")) + " " + p.getAsJsonArray("tags").size());
        f = filtro(abrir(MenuActivity.class, esperarSiguiente()));
        escribir(f, R.id.txt_lote, "L-200");
        f.continuar(null);
        // Reusing L-200 is refused with exite_lote, and no scan screen is started.
        esperar(() -> texto(R.string.exite_lote).equals(toast()));
        assertNull(siguiente());
    }

    @Test
    public void pedidoPideLoteNuevoYClienteConocido() throws Exception {
        filtroPedidosActivity f = filtro(entrarAlMenu());
        // An empty lot is refused with lote_requerido at once, so no wait is used.
        f.continuar(null);
        assertEquals(texto(R.string.lote_requerido), toast());
        escribir(f, R.id.txt_lote, "L-300");
        escribir(f, R.id.txt_codigo, "CI-02");
        f.continuar(null);
        // The unknown client code CI-02 is refused with no_existen_cliente.
        esperar(() -> texto(R.string.no_existen_cliente).equals(toast()));
        escribir(f, R.id.txt_lote, "L-001");
        // The code is cleared so that only the already used lot L-001 is checked, which gives
        // exite_lote.
        escribir(f, R.id.txt_codigo, "");
        f.continuar(null);
        esperar(() -> texto(R.string.exite_lote).equals(toast()));
        assertNull(siguiente());
    }

    @Test
    public void pedidoSeEnviaEnLotesDeCien() throws Exception {
        String[] t = new String[150];
        for (int i = 0; i < t.length; i++) {
            // Serials run from 100 to 249, written as nine hex digits. For example, i = 0 gives
            // 350000007000065000000064 and i = 149 gives 3500000070000650000000F9, so all 150 EPCs
            // differ.
            t[i] = String.format("350000007000065%09X", 100 + i);
        }
        etiquetas(t);
        filtroPedidosActivity f = filtro(entrarAlMenu());
        escribir(f, R.id.txt_lote, "L-400");
        f.continuar(null);
        PedidosLectorActivity a = abrir(PedidosLectorActivity.class, esperarSiguiente());
        escanear(a, "150");
        assertTrue(detalle(a).findViewById(R.id.button_enviar).performClick());
        // uno is checked for null first because the order row may not exist yet while sending is
        // under way; the wait ends only when the row for L-400 holds all 150 tags.
        esperar(() -> servidor.uno("pedidos", "lote", "L-400") != null
                && servidor.uno("pedidos", "lote", "L-400").getAsJsonArray("tags").size() == 150);
        HashSet<Object> epcs = new HashSet<>();
        servidor.uno("pedidos", "lote", "L-400").getAsJsonArray("tags").forEach(epcs::add);
        // The set collapses equal EPCs, so a size of 150 shows that no tag was stored twice across
        // the batches.
        assertEquals(150, epcs.size());
    }
}
