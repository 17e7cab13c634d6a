/*
 * Robolectric tests of outgoing and incoming transfers: choosing origin, destination and code,
 * reading tags from the file that etiquetas writes, grouping them by product in the detail dialog,
 * sending to the server, and receiving at a station with missing and extra items. The helpers
 * chain the screens: eleccion opens the menu's transfer dialog, salida reaches the outgoing scan
 * screen, buscar reads one tag on the receiving screen and estacion picks a station. Each helper
 * returns the next Intent, so a test can begin at any step or repeat one. Failure cases replace
 * the server through caido or a changed route, and lecturaTermina checks that reading threads stop
 * once a screen is destroyed.
 */
package mx.nortalor.auditc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import mx.nortalor.auditc.mx.blacklight.auditc.dto.DetalleTransferenciaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.transferencia.EntradaEscaneoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.transferencia.EntradaFinActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.transferencia.InfoEntradaActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.transferencia.TransferenciaDestinoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.transferencia.TransferenciaEntradaActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.transferencia.TransferenciaInicioActivity;
import servidor.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TransferenciaTest extends Prueba {
    /**
     * EPCs that are fed to the reader; the tests pair them with the products and the transfer in
     * the server's seed data.
     */
    static final String PLAYERA1 = "350000007000065000000001", PLAYERA2 = "350000007000065000000002",
            PLAYERA3 = "350000007000065000000003", PANTALON = "350000007000066000000001",
            PANTALON_SUR = "350000007000066000000002", TENIS_SUR = "3500000080000C9000000002";

    /** Gives MediaPlayer.create a player for the app's sounds, as a device does. */
    @Before
    public void sonidos() {
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Opens the menu's transfer dialog and taps one of its choices. */
    private static Intent eleccion(int boton) throws Exception {
        // entrarAlMenu signs in with every permission and waits for the catalog sync, so every
        // flow starts with a filled database.
        tocar(entrarAlMenu(), R.id.Button_transferecia);
        ShadowDialog.getLatestDialog().findViewById(boton).performClick();
        return esperarSiguiente();
    }

    /** Reads one tag on the receiving screen and returns the Intent of the screen it opens. */
    private static Intent buscar(Intent entrada, String epc) throws Exception {
        etiquetas(epc);
        // A copy is opened because abrir calls setClass on its Intent, which keeps entrada
        // reusable for later reads.
        tocar(abrir(TransferenciaEntradaActivity.class, new Intent(entrada)), R.id.button_leerTag);
        return esperarSiguiente();
    }

    /** Chooses the destination's station and goes on to the scan screen. */
    private static Intent estacion(Intent info) throws Exception {
        InfoEntradaActivity a = abrir(InfoEntradaActivity.class, info);
        elegir(a, R.id.spinner_estacion, 1);
        // Called directly, as the layout's click handler would be, with a null view.
        a.continuar(null);
        return esperarSiguiente();
    }

    /** Chooses origin, destination and code of an outgoing transfer; returns the Intent of its scan screen. */
    private static Intent salida(String codigo) throws Exception {
        TransferenciaDestinoActivity d = abrir(TransferenciaDestinoActivity.class, eleccion(R.id.Button_salida));
        // Origin at position 1 and destination at position 2; the stored transfer later shows ids
        // 1 and 2.
        elegir(d, R.id.spinner_comionado_origen, 1);
        elegir(d, R.id.spinner_comionado_destino, 2);
        escribir(d, R.id.codigo, codigo);
        d.continuar(null);
        // The scan screen starts without waiting on the server, so reading the queue right away is
        // enough.
        return siguiente();
    }

    /** Ticks every group in the detail dialog and taps send. */
    private static void enviar(Activity a) {
        tocar(a, R.id.button_detalle);
        Dialog dl = ShadowDialog.getLatestDialog();
        ((CheckBox) dl.findViewById(R.id.selecCheckB)).setChecked(true);
        dl.findViewById(R.id.button_enviar).performClick();
    }

    /** Waits until the progress dialog that a request showed is closed. */
    private static void sinProgreso() throws Exception {
        // The latest dialog is the progress dialog the request opened.
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void salidaRegistraLaTransferenciaAgrupadaPorProducto() throws Exception {
        TransferenciaDestinoActivity d = abrir(TransferenciaDestinoActivity.class, eleccion(R.id.Button_salida));
        elegir(d, R.id.spinner_comionado_origen, 1);
        elegir(d, R.id.spinner_comionado_destino, 2);
        d.continuar(null);
        assertEquals(texto(R.string.error_comisionados), toast());
        assertNull(siguiente());
        escribir(d, R.id.codigo, "SAL-7");
        d.continuar(null);
        TransferenciaInicioActivity a = abrir(TransferenciaInicioActivity.class, siguiente());
        assertEquals(" Comisionado Centro", texto(a, R.id.txt_comisionado));
        etiquetas(PLAYERA1, PANTALON, PLAYERA2);
        escanear(a, "3");
        tocar(a, R.id.button_detalle);
        Dialog dl = ShadowDialog.getLatestDialog();
        // filas turns the dialog's rows into name=count pairs, here two shirts and one pair of
        // trousers.
        assertEquals("Playera Azul=2;Pantalón Negro=1;", filas((ListView) dl.findViewById(R.id.list_estacion)));
        ((CheckBox) dl.findViewById(R.id.selecCheckB)).setChecked(true);
        dl.findViewById(R.id.button_enviar).performClick();
        esperar(() -> texto(R.string.exito_Salida).equals(toast()));
        assertEquals(MenuActivity.class.getName(), siguiente().getComponent().getClassName());
        JsonObject t = servidor.uno("transferencias", "codigo", "SAL-7");
        // The ids are JSON numbers, so their toString carries no quotes and one string checks four
        // values.
        assertEquals("1 2 En tránsito 3", t.get("comisionado_origen_id") + " " + t.get("comisionado_destino_id") + " "
                + t.get("estado").getAsString() + " " + t.getAsJsonArray("tags").size());
    }

    @Test
    public void entradaRecibeEnLaEstacionConFaltantesYSobrantes() throws Exception {
        Intent entrada = eleccion(R.id.Button_entrada);
        Intent info = buscar(entrada, PANTALON_SUR);
        EntradaEscaneoActivity e = abrir(EntradaEscaneoActivity.class, estacion(info));
        assertEquals("En tránsito", texto(e, R.id.estado));
        etiquetas(PANTALON_SUR, PLAYERA3);
        escanear(e, "2");
        tocar(e, R.id.button_continuar);
        EntradaFinActivity f = abrir(EntradaFinActivity.class, siguiente());
        ListView productos = (ListView) f.findViewById(R.id.list_producto), extra = (ListView) f.findViewById(R.id.list_producto_extra);
        // The extra list is filled only after a server answer, so the test waits for its adapter.
        esperar(() -> extra.getAdapter() != null);
        assertEquals("Pantalón Negro=0;Tenis Blanco=1;", filas(productos));
        assertEquals("Playera Azul=1;", filas(extra));
        // Ticking the checkbox on a row the adapter builds marks the extra product to be received
        // as well.
        extra.getAdapter().getView(0, null, extra).findViewById(R.id.chbenviar).performClick();
        f.continuar(null);
        esperar(() -> texto(R.string.exito_envio).equals(toast()));
        assertEquals(TransferenciaEntradaActivity.class.getName(), siguiente().getComponent().getClassName());
        assertEquals("Recibida", servidor.uno("transferencias", "id", 1).get("estado").getAsString());
        // Both scanned tags move to station 1, while the expected tag that was not read keeps
        // station 4.
        assertEquals("1 1 4", servidor.uno("tags", "epc", PANTALON_SUR).get("estacion_id") + " "
                + servidor.uno("tags", "epc", PLAYERA3).get("estacion_id") + " " + servidor.uno("tags", "epc", TENIS_SUR).get("estacion_id"));
        // Reading the other tag of the same transfer now finds it already received.
        DetalleTransferenciaDto otra = (DetalleTransferenciaDto) estacion(buscar(entrada, TENIS_SUR)).getSerializableExtra("DetalleTransferenciaDto");
        assertEquals("Recibida", otra.getEstado().getNombre());
    }

    @Test
    public void sinEtiquetaSinTransferenciaOSinEstacionNoSigue() throws Exception {
        Intent entrada = eleccion(R.id.Button_entrada);
        TransferenciaEntradaActivity a = abrir(TransferenciaEntradaActivity.class, new Intent(entrada));
        tocar(a, R.id.button_leerTag);
        assertEquals(texto(R.string.msg_tid), toast());
        etiquetas("35000000A000191000000001");
        tocar(a, R.id.button_leerTag);
        // Waits for the answer's dialog rather than the progress dialog shown while the request
        // runs.
        esperar(() -> ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertNull(siguiente());
        InfoEntradaActivity info = abrir(InfoEntradaActivity.class, buscar(entrada, TENIS_SUR));
        info.continuar(null);
        assertEquals(texto(R.string.estacion_requerida), toast());
        assertNull(siguiente());
    }

    @Test
    public void salidaRechazadaOFallidaNoSeDaPorRegistrada() throws Exception {
        TransferenciaInicioActivity a = abrir(TransferenciaInicioActivity.class, salida("SAL-8"));
        etiquetas(PLAYERA1, PANTALON);
        escanear(a, "2");
        // The route change would outlive this step, so the finally block restarts a fresh seeded
        // server.
        servidor.ruta("POST", "/transferencia", p -> false);
        try {
            enviar(a);
            esperar(() -> texto(R.string.intenta_de_nuevo).equals(toast()));
            // After this failure the app still returns to the menu.
            assertEquals(MenuActivity.class.getName(), siguiente().getComponent().getClassName());
        } finally {
            servidor.detener();
            servidor = Servidor.iniciar(Servidor.PUERTO);
        }
        a = abrir(TransferenciaInicioActivity.class, salida("SAL-9"));
        // The tags set at etiquetas above are still in the field, since @Before clears the
        // property only between tests, so this scan also counts two.
        escanear(a, "2");
        // The lambdas need an effectively final variable, and a is reassigned above.
        TransferenciaInicioActivity b = a;
        caido(PAGINA, () -> {
            enviar(b);
            esperar(() -> texto(R.string.matenimiento).equals(toast()));
            return null;
        });
        // On a gateway error the screen stays with its count and starts nothing.
        assertEquals("2", texto(a, R.id.txtTotal));
        assertNull(siguiente());
        // With a null page nothing listens on the port, and this case ends in the retry toast, not
        // the maintenance one.
        caido(null, () -> {
            enviar(b);
            esperar(() -> texto(R.string.intenta_de_nuevo).equals(toast()));
            return null;
        });
    }

    @Test
    public void salidaConElDetalleAbiertoLoActualizaYAlSalirDejaDeLeer() throws Exception {
        Intent i = salida("SAL-10");
        etiquetas(PLAYERA1, PANTALON, PLAYERA2);
        ActivityController<TransferenciaInicioActivity> c = Robolectric.buildActivity(TransferenciaInicioActivity.class, i).setup();
        lecturaTermina(() -> {
            tocar(c.get(), R.id.button_detalle);
            ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_estacion);
            tocar(c.get(), R.id.button_leerTag);
            esperar(() -> "3".equals(texto(c.get(), R.id.txtTotal)));
            assertEquals(2, l.getCount());
            // Drives the screen through pause, stop and destroy inside lecturaTermina, so the
            // check covers the stop on exit.
            c.pause().stop().destroy();
            return null;
        });
    }

    @Test
    public void sinLectorNoSeLeeYLaEntradaDejaDeLeerAlSalir() throws Exception {
        Intent salida = salida("SAL-11");
        Intent entrada = eleccion(R.id.Button_entrada);
        Intent escaneo = estacion(buscar(entrada, PANTALON_SUR));
        lecturaTermina(() -> {
            ActivityController<EntradaEscaneoActivity> c = Robolectric.buildActivity(EntradaEscaneoActivity.class, escaneo).setup();
            tocar(c.get(), R.id.button_leerTag);
            c.pause().stop().destroy();
            return null;
        });
        // @Before clears this property, so it affects only the rest of this test.
        System.setProperty("uhf.ausente", "true");
        tocar(abrir(TransferenciaInicioActivity.class, salida), R.id.button_leerTag);
        tocar(abrir(TransferenciaEntradaActivity.class, new Intent(entrada)), R.id.button_leerTag);
        EntradaEscaneoActivity e = abrir(EntradaEscaneoActivity.class, escaneo);
        tocar(e, R.id.button_leerTag);
        assertEquals(texto(R.string.leerTag), texto(e, R.id.button_leerTag));
        assertNull(siguiente());
    }

    @Test
    public void entradaSinAgrupacionOConErroresDelServidorSigue() throws Exception {
        Intent entrada = eleccion(R.id.Button_entrada);
        Intent info = buscar(entrada, PANTALON_SUR);
        EntradaEscaneoActivity e = abrir(EntradaEscaneoActivity.class, estacion(info));
        escanear(e, "1");
        tocar(e, R.id.button_continuar);
        // The end screen's Intent is kept so it can be reopened under each failure.
        Intent fin = siguiente();
        for (String pagina : new String[]{"", PAGINA}) {
            caido(pagina, () -> {
                tocar(abrir(TransferenciaEntradaActivity.class, new Intent(entrada)), R.id.button_leerTag);
                // Each step that calls the server must close its progress dialog even when the
                // answer cannot be used.
                sinProgreso();
                InfoEntradaActivity a = abrir(InfoEntradaActivity.class, info);
                elegir(a, R.id.spinner_estacion, 1);
                a.continuar(null);
                sinProgreso();
                EntradaFinActivity f = abrir(EntradaFinActivity.class, fin);
                sinProgreso();
                f.continuar(null);
                sinProgreso();
                return null;
            });
        }
        // The queue was emptied before the loop, so null shows that no failing step started a
        // screen.
        assertNull(siguiente());
    }

    private static String filas(ListView l) {
        // Builds one name=count; pair per adapter row, giving an empty string for an empty list.
        String r = "";
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // With a null convertView the adapter builds a new row for each position, so the
            // labels read are the adapter's current values.
            View f = l.getAdapter().getView(i, null, l);
            r += ((TextView) f.findViewById(R.id.txt_marca)).getText() + "=" + ((TextView) f.findViewById(R.id.txt_cantidad)).getText() + ";";
        }
        return r;
    }
}
