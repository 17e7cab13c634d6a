/*
 * Robolectric tests of the main menu and the screens it opens. They cover where each button and
 * dialog choice leads, the catalog sync into the app database, the client picker for a user with
 * few permissions, the profile and logout, the support form, the back confirmation, and what the
 * menu and support screen do when the server fails. Each test signs in through the inherited
 * helpers against the local HTTP server and a database instance reset before each test, taps views
 * by id, and reads started screens from the application shadow's queue. Started Intents pile up in
 * that queue, so every tap that starts a screen is followed by reading it before the next tap.
 */
package mx.nortalor.auditc;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mx.nortalor.auditc.mx.blacklight.auditc.MainCliente;
import mx.nortalor.auditc.mx.blacklight.auditc.ajustes.AjusteInfoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.inicio.AuditoriaPendienteActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.configuracion.UsuarioActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.contacto.ContactoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.devoluciones.DevolucionActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Marca;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.escanearItem.EditarItemActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.escanearItem.EscanearItemActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.estacionmovil.EstacionMovilActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.localizar.LocalizarActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.localizar.LocalizarWebActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.pedidos.filtroPedidosActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.transferencia.TransferenciaDestinoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.transferencia.TransferenciaEntradaActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.ventas.VentaActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Inherits the static server, the looper-driven waits and the sign-in helpers from Prueba.
 */
public class MenuTest extends Prueba {
    /** The next started screen is this one, with the user and the client of this id. */
    private static Intent llega(Class<?> clase, long cliente) {
        // Takes the next Intent from the queue of started activities; when nothing was started it
        // is null and getComponent throws, which fails the test.
        Intent i = siguiente();
        assertEquals(clase.getName(), i.getComponent().getClassName());
        // The user travels as a serializable extra and is matched only by its email.
        assertEquals("luis@nortalor.mx", ((UsuarioDto) i.getSerializableExtra("UsuarioDto")).getEmail());
        // The cast to long makes assertEquals compare two primitive longs rather than boxed values
        // of possibly different types.
        assertEquals(cliente, (long) ((Cliente) i.getSerializableExtra("Cliente")).getId());
        return i;
    }

    /** Taps a choice of the dialog last opened. */
    private static void elegir(int id) {
        // Looks the id up in the most recently shown dialog; a choice missing from that dialog
        // gives null and fails at the next line.
        View v = ShadowDialog.getLatestDialog().findViewById(id);
        // performClick runs a listener even on a hidden view, so the visibility check is what
        // makes a choice hidden by permissions fail the test.
        assertEquals(View.VISIBLE, v.getVisibility());
        // performClick returns true only when a click listener is attached.
        assertTrue(v.performClick());
    }

    private static View boton(MenuActivity m, String texto) {
        ArrayList<View> v = new ArrayList<>();
        // The search matches views whose text contains the given string, ignoring case, so the
        // first such view in the window is returned; get(0) throws when none matches.
        m.getWindow().getDecorView().findViewsWithText(v, texto, View.FIND_VIEWS_WITH_TEXT);
        return v.get(0);
    }

    /**
     * Menu entries either start their screen at once or open a dialog whose two choices each start
     * one; every started Intent must carry the signed-in user and the client with id 1.
     */
    @Test
    public void cadaBotonYOpcionAbreSuPantallaConUsuarioYCliente() throws Exception {
        MenuActivity m = entrarAlMenu();
        tocar(m, R.id.Button_auditoria);
        llega(AuditoriaPendienteActivity.class, 1);
        tocar(m, R.id.Button_escanear_item);
        elegir(R.id.button_escanaer);
        llega(EscanearItemActivity.class, 1);
        tocar(m, R.id.Button_escanear_item);
        elegir(R.id.button_editar);
        llega(EditarItemActivity.class, 1);
        tocar(m, R.id.Button_estacion_movil);
        elegir(R.id.Button_menor);
        // The smaller stock choice starts the station screen with no Conteo extra, while the
        // larger one sends ConteoMayor; the adjust dialog sends ConteoDetalle or ConteoMayor
        // instead.
        assertNull(llega(EstacionMovilActivity.class, 1).getStringExtra("Conteo"));
        tocar(m, R.id.Button_estacion_movil);
        elegir(R.id.Button_Mayor);
        assertEquals("ConteoMayor", llega(EstacionMovilActivity.class, 1).getStringExtra("Conteo"));
        tocar(m, R.id.Button_ajuste);
        elegir(R.id.Button_menor_ajuste);
        assertEquals("ConteoDetalle", llega(AjusteInfoActivity.class, 1).getStringExtra("Conteo"));
        tocar(m, R.id.Button_ajuste);
        elegir(R.id.Button_Mayor_ajuste);
        assertEquals("ConteoMayor", llega(AjusteInfoActivity.class, 1).getStringExtra("Conteo"));
        tocar(m, R.id.Button_localizar);
        elegir(R.id.Button_codigo);
        llega(LocalizarActivity.class, 1);
        tocar(m, R.id.Button_localizar);
        elegir(R.id.Button_web);
        llega(LocalizarWebActivity.class, 1);
        tocar(m, R.id.Button_transferecia);
        elegir(R.id.Button_salida);
        llega(TransferenciaDestinoActivity.class, 1);
        tocar(m, R.id.Button_transferecia);
        elegir(R.id.Button_entrada);
        llega(TransferenciaEntradaActivity.class, 1);
        tocar(m, R.id.Button_ventas);
        llega(VentaActivity.class, 1);
        tocar(m, R.id.Button_devoluciones);
        llega(DevolucionActivity.class, 1);
        tocar(m, R.id.Button_pedidos);
        llega(filtroPedidosActivity.class, 1);
        tocar(m, R.id.imageView_servicios);
        llega(UsuarioActivity.class, 1);
        // The contact entry is reached by its label, not by an id.
        assertTrue(boton(m, "Contacto").performClick());
        llega(ContactoActivity.class, 1);
    }

    /**
     * Empties every catalog table, taps sync, and then checks that the seeded catalog comes back
     * in full.
     */
    @Test
    public void alEntrarYAlSincronizarSeLlenanLosCatalogosDelCliente() throws Exception {
        MenuActivity m = entrarAlMenu();
        DatabaseAccess db = DatabaseAccess.getInstance(m);
        // The same singleton instance the app uses is opened and closed around each batch of
        // calls.
        db.open();
        db.EliminarmarcaallItem();
        db.EliminarProductos();
        db.EliminarComisionadoItem();
        db.EliminarComisionadoAllItem();
        db.EliminarEstacion();
        db.EliminarEstacionall();
        db.close();
        tocar(m, R.id.imageView_sincronizar);
        // Polls the database while the main looper runs, so the sync's network callbacks get
        // delivered between checks.
        esperar(() -> {
            db.open();
            // Exact counts are required so that a sync that has filled only some tables does not
            // pass the wait.
            boolean listo = db.getComisionadoAll().size() == 3 && db.getEstacionallsbyComisionado("2").size() == 1
                    && db.getEstacionsbyComisionado("2").size() == 1 && db.getProductosEscaneo("101", "7").getNombre() != null
                    && db.getMarcaallby().size() == 3;
            db.close();
            return listo;
        });
        db.open();
        List<String> marcas = new ArrayList<>();
        for (Marca x : db.getMarcaallby()) {
            marcas.add(x.getNombre());
        }
        // Brands are read back in the order the query returns them.
        assertEquals(Arrays.asList("Nortalor", "Rivera", "Norteña"), marcas);
        List<String> comisionados = new ArrayList<>();
        for (Comisionado c : db.getComisionado()) {
            comisionados.add(c.getNombre());
        }
        // Names keep the leading space they are stored with; getComisionado returns two names
        // here, while getComisionadoAll reached three during the wait.
        assertEquals(Arrays.asList(" Comisionado Centro", " Comisionado Sur"), comisionados);
        assertEquals("Bodega Centro", db.getEstacionsbyComisionado("1").get(0).getNombre());
        assertEquals("Piso Sur", db.getEstacionallsbyComisionado("2").get(0).getNombre());
        assertEquals("Playera Azul", db.getProductosEscaneo("101", "7").getNombre());
        db.close();
    }

    /**
     * A user restricted to two clients picks the second one, and the menu then shows only the
     * audit and locate buttons.
     */
    @Test
    public void elUsuarioBlEligeSuClienteYVeSoloLoQueLePermiten() throws Exception {
        MainCliente c = abrir(MainCliente.class, iniciarSesion("ana@nortalor.mx", "Ana123"));
        Spinner sp = c.findViewById(R.id.spinner_cliente);
        assertEquals(2, sp.getCount());
        assertEquals("Tienda Centro", sp.getItemAtPosition(0));
        // Selects position 1 through the helper, which lets the spinner listener run once from the
        // looper.
        elegir(c, R.id.spinner_cliente, 1);
        tocar(c, R.id.button_continuar);
        Intent i = siguiente();
        Cliente elegido = (Cliente) i.getSerializableExtra("Cliente");
        assertEquals("Tienda Norte", elegido.getNombre());
        // The second spinner entry maps to the client with id 2.
        assertEquals(2L, (long) elegido.getId());
        MenuActivity m = abrir(MenuActivity.class, i);
        // Visibility is only set once the permissions answer arrives, so the test waits for the
        // first allowed button before it checks the others.
        esperar(() -> m.findViewById(R.id.Button_auditoria).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, m.findViewById(R.id.Button_localizar).getVisibility());
        // Each of these seven buttons must be hidden for this user.
        for (int id : new int[]{R.id.Button_escanear_item, R.id.Button_estacion_movil, R.id.Button_transferecia,
                R.id.Button_ajuste, R.id.Button_ventas, R.id.Button_devoluciones, R.id.Button_pedidos}) {
            assertEquals(View.GONE, m.findViewById(id).getVisibility());
        }
    }

    @Test
    public void trasElegirClienteElMenuDescargaSusCatalogos() throws Exception {
        MainCliente c = abrir(MainCliente.class, iniciarSesion("ana@nortalor.mx", "Ana123"));
        elegir(c, R.id.spinner_cliente, 1);
        tocar(c, R.id.button_continuar);
        MenuActivity m = abrir(MenuActivity.class, siguiente());
        DatabaseAccess db = DatabaseAccess.getInstance(m);
        esperar(() -> {
            db.open();
            List<Comisionado> l = db.getComisionadoAll();
            db.close();
            return !l.isEmpty() && l.get(0).getNombre().trim().equals("Comisionado Norte");
        });
    }

    @Test
    public void sinRedElPerfilMuestraAlUsuarioYAtrasVuelveAlMenu() throws Exception {
        MenuActivity m = entrarAlMenu();
        tocar(m, R.id.imageView_servicios);
        Intent perfil = llega(UsuarioActivity.class, 1);
        red(false);
        try {
            UsuarioActivity u = abrir(UsuarioActivity.class, perfil);
            // The profile shows the user's name without the network, from data that is already on
            // the device.
            assertEquals("Luis", ((TextView) u.findViewById(R.id.txt_nombre)).getText().toString());
            tocar(u, R.id.imageview_menu);
            // The back icon restarts the menu with the same user and client, and opening that
            // Intent shows the menu starts from it.
            abrir(MenuActivity.class, llega(MenuActivity.class, 1));
        } finally {
            red(true);
        }
    }

    @Test
    public void elPerfilMuestraAlUsuarioYCerrarSesionVaciaLasTablas() throws Exception {
        MenuActivity m = entrarAlMenu();
        tocar(m, R.id.imageView_servicios);
        UsuarioActivity u = abrir(UsuarioActivity.class, llega(UsuarioActivity.class, 1));
        assertEquals("Luis", ((TextView) u.findViewById(R.id.txt_nombre)).getText().toString());
        assertEquals("Pérez Gómez", ((TextView) u.findViewById(R.id.txt_apellido)).getText().toString());
        // Logging out asks for confirmation first; after confirming, the login screen starts and
        // the profile finishes.
        tocar(u, R.id.btn_cerrar);
        elegir(R.id.button_confirmar);
        assertEquals(LoginActivity.class.getName(), siguiente().getComponent().getClassName());
        assertTrue(u.isFinishing());
        DatabaseAccess db = DatabaseAccess.getInstance(u);
        db.open();
        assertTrue(db.getComisionado().isEmpty());
        assertTrue(db.getEstacionsbyComisionado("1").isEmpty());
        // After the tables are emptied the product lookup still returns an object, only with a
        // null name.
        assertNull(db.getProductosEscaneo("101", "7").getNombre());
        db.close();
    }

    @Test
    public void laSolicitudDeSoporteValidaYSeRegistra() throws Exception {
        MenuActivity m = entrarAlMenu();
        assertTrue(boton(m, "Contacto").performClick());
        ContactoActivity c = abrir(ContactoActivity.class, llega(ContactoActivity.class, 1));
        // Remembers the row count so the new request can be found at index antes.
        int antes = servidor.tabla("solicitudes_soporte").size();
        ShadowToast.reset();
        tocar(c, R.id.button_enviar);
        // Sending the empty form shows three toasts.
        assertEquals(3, ShadowToast.shownToastCount());
        escribir(c, R.id.editText_asunto, "Lector");
        escribir(c, R.id.editText_detalle, "No lee");
        tocar(c, R.id.button_enviar);
        // With subject and detail filled but the policy box unticked, the last toast is the policy
        // error.
        assertEquals(texto(R.string.error_politica), toast());
        // The box is ticked by a click so that its listener runs as it would on a device.
        c.findViewById(R.id.checkBox_politicas).performClick();
        escribir(c, R.id.editText_asunto, "");
        tocar(c, R.id.button_enviar);
        assertEquals(texto(R.string.error_asunto), toast());
        // Running the looper once lets any request that had been queued get answered, so an
        // unchanged row count shows the invalid form sent nothing.
        esperar(() -> true);
        assertEquals(antes, servidor.tabla("solicitudes_soporte").size());
        escribir(c, R.id.editText_asunto, "Lector");
        tocar(c, R.id.button_enviar);
        esperar(() -> texto(R.string.msjenviado).equals(toast()));
        JsonObject s = servidor.tabla("solicitudes_soporte").get(antes).getAsJsonObject();
        assertEquals("Lector", s.get("asunto").getAsString());
        assertEquals("No lee", s.get("descripcion").getAsString());
        // The reply address is the signed-in user's email; nothing on the form sets it.
        assertEquals("luis@nortalor.mx", s.get("correo").getAsString());
        // Both fields are cleared only after a successful send.
        assertEquals("", ((TextView) c.findViewById(R.id.editText_asunto)).getText().toString());
        assertEquals("", ((TextView) c.findViewById(R.id.editText_detalle)).getText().toString());
    }

    @Test
    public void atrasPideConfirmarYCancelarSeQuedaEnElMenu() throws Exception {
        MenuActivity m = entrarAlMenu();
        m.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(d.findViewById(R.id.button_confirmar) != null);
        elegir(R.id.button_cancelar);
        assertFalse(d.isShowing());
        assertFalse(m.isFinishing());
    }

    @Test
    public void losPermisosDecidenBotonesYOpcionesYSinNingunoRegresaAIniciarSesion() throws Exception {
        JsonObject luis = servidor.uno("usuarios", "username", "luis@nortalor.mx");
        JsonElement permisos = luis.get("permisos");
        try {
            Intent i = iniciarSesion("luis@nortalor.mx", "Luis123");
            // A single permission, Ajuste with the action Sin Detalle, should show only the adjust
            // button and, inside its dialog, hide the smaller stock choice.
            luis.add("permisos", JsonParser.parseString("[{nombremenu:'Ajuste',nombreaccion:'Sin Detalle'}]"));
            // abrir calls setClass on the Intent it gets, so a copy keeps i unchanged for reuse
            // below.
            MenuActivity m = abrir(MenuActivity.class, new Intent(i));
            esperar(() -> m.findViewById(R.id.Button_ajuste).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, m.findViewById(R.id.Button_auditoria).getVisibility());
            tocar(m, R.id.Button_ajuste);
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.Button_menor_ajuste).getVisibility());
            elegir(R.id.Button_Mayor_ajuste);
            llega(AjusteInfoActivity.class, 1);
            luis.add("permisos", new JsonArray());
            MenuActivity vacio = abrir(MenuActivity.class, i);
            // With an empty permission list the menu sends the user back to login and finishes;
            // the screen starts only after the server answers, hence the wait.
            assertEquals(LoginActivity.class.getName(), esperarSiguiente().getComponent().getClassName());
            assertTrue(vacio.isFinishing());
        } finally {
            luis.add("permisos", permisos);
        }
    }

    @Test
    public void conElServidorCaidoElMenuYElSoporteAvisanYCierranElDialogo() throws Exception {
        MenuActivity primero = entrarAlMenu();
        // A copy of the first menu's Intent is kept so that a new menu can be opened for each
        // failure.
        Intent menu = new Intent(primero.getIntent());
        assertTrue(boton(primero, "Contacto").performClick());
        ContactoActivity c = abrir(ContactoActivity.class, llega(ContactoActivity.class, 1));
        escribir(c, R.id.editText_asunto, "Lector");
        escribir(c, R.id.editText_detalle, "No lee");
        // The form is filled and the box ticked once, so every send in the loop passes validation
        // and reaches the network.
        c.findViewById(R.id.checkBox_politicas).performClick();
        for (String pagina : new String[]{"{\"status\":404,\"error\":\"No existe\"}",
                PAGINA, ""}) {
            // caido stops the server, puts a gateway on its port for a non-null page, and starts a
            // fresh seeded server once the steps end.
            caido(pagina, () -> {
                ShadowToast.reset();
                abrir(MenuActivity.class, new Intent(menu));
                esperar(() -> texto(R.string.matenimiento).equals(toast()));
                Thread.sleep(300);
                esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
                ShadowToast.reset();
                tocar(c, R.id.button_enviar);
                esperar(() -> texto(R.string.matenimiento).equals(toast()));
                // The progress dialog must already be closed when the maintenance toast appears.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                // A failed send keeps what was typed, unlike a successful one, which clears the
                // fields.
                assertEquals("Lector", ((TextView) c.findViewById(R.id.editText_asunto)).getText().toString());
                return null;
            });
        }
    }
}
