package mx.nortalor.auditc;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;

import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import servidor.Servidor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test class against a fresh server stand-in and a fresh app database. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {
    protected static Servidor servidor;

    @BeforeClass
    public static void arrancar() throws Exception {
        servidor = Servidor.iniciar(Servidor.PUERTO);
        red(true);
    }

    /**
     * The test JVM's PATH is only the build's red folder (see pom.xml): with ping linked there the app's
     * reachability checks pass, without it they fail.
     */
    protected static void red(boolean hay) throws Exception {
        File ping = new File(System.getenv("PATH"), "ping");
        ping.getParentFile().mkdirs();
        ping.delete();
        if (hay) {
            Files.createSymbolicLink(ping.toPath(), new File("/usr/bin/ping").exists()
                    ? new File("/usr/bin/ping").toPath() : new File("/bin/ping").toPath());
        }
    }

    /** A gateway's error page: not JSON. */
    protected static final String PAGINA = "<html><body>502 Bad Gateway</body></html>";

    /**
     * Runs the steps with the server down: with a null page nothing answers; else a gateway in its
     * place answers every request with 502 and that page, as a proxy does. A fresh server
     * (seed data) is back after them.
     */
    protected static void caido(String pagina, Callable<?> pasos) throws Exception {
        servidor.detener();
        HttpServer pasarela = null;
        if (pagina != null) {
            pasarela = HttpServer.create(new InetSocketAddress("localhost", Servidor.PUERTO), 0);
            pasarela.createContext("/", ex -> {
                byte[] cuerpo = pagina.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html");
                ex.sendResponseHeaders(502, cuerpo.length == 0 ? -1 : cuerpo.length);
                ex.getResponseBody().write(cuerpo);
                ex.close();
            });
            pasarela.start();
        }
        try {
            pasos.call();
        } finally {
            if (pasarela != null) {
                pasarela.stop(0);
            }
            servidor = Servidor.iniciar(Servidor.PUERTO);
        }
    }

    /** Runs the steps, then fails unless each reading thread (a screen's TagThread) that they started ends within a second. */
    protected static void lecturaTermina(Callable<?> pasos) throws Exception {
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        pasos.call();
        long fin = System.currentTimeMillis() + 1000;
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> !antes.contains(t) && t.getClass().getSimpleName().equals("TagThread"))) {
            assertTrue("sigue leyendo", System.currentTimeMillis() < fin);
            Thread.sleep(10);
        }
    }

    @AfterClass
    public static void parar() {
        servidor.detener();
    }

    @Before
    public void nuevaBase() throws Exception {
        java.lang.reflect.Field f = DatabaseAccess.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        System.clearProperty("uhf.tags");
        System.clearProperty("uhf.ausente");
    }

    /** Runs the main looper until the condition holds: Retrofit answers there. */
    protected static void esperar(Callable<Boolean> condicion) throws Exception {
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.call()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String texto(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs a scan loop until the total shows n. */
    protected static void escanear(Activity a, String n) throws Exception {
        tocar(a, R.id.button_leerTag);
        esperar(() -> n.equals(texto(a, R.id.txtTotal)));
        tocar(a, R.id.button_leerTag);
    }

    /** The next activity that the app started, or null. */
    protected static Intent siguiente() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity and returns its Intent. */
    protected static Intent esperarSiguiente() throws Exception {
        Intent[] i = new Intent[1];
        esperar(() -> (i[0] = siguiente()) != null);
        return i[0];
    }

    protected static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        return Robolectric.buildActivity(clase, intent.setClass(RuntimeEnvironment.getApplication(), clase)).setup().get();
    }

    protected static void escribir(Activity a, int id, String valor) {
        ((EditText) a.findViewById(id)).setText(valor);
    }

    /**
     * Picks a spinner item as a tap does: its listener runs once, from the looper. (Robolectric's
     * setSelection(int) also calls the listener at once, which would run a screen's query twice.)
     */
    protected static void elegir(Activity a, int id, int posicion) throws Exception {
        ((Spinner) a.findViewById(id)).setSelection(posicion, false);
        esperar(() -> true);
    }

    protected static void tocar(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue(v.performClick());
    }

    /** Puts these tags (EPC[,TID[,RSSI]]) in the reader's field. */
    protected static void etiquetas(String... lineas) throws Exception {
        File f = File.createTempFile("uhf", ".tags");
        f.deleteOnExit();
        Files.write(f.toPath(), Arrays.asList(lineas));
        System.setProperty("uhf.tags", f.getPath());
    }

    /** Signs in from the launcher activity and returns the Intent of the screen it opens. */
    protected static Intent iniciarSesion(String email, String pass) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        escribir(login, R.id.email, email);
        escribir(login, R.id.password, pass);
        tocar(login, R.id.email_sign_in_button);
        return esperarSiguiente();
    }

    /**
     * Signs in as the user with every permission, opens the menu and waits for its catalog sync
     * to fill the app's database.
     */
    protected static MenuActivity entrarAlMenu() throws Exception {
        MenuActivity menu = abrir(MenuActivity.class, iniciarSesion("luis@nortalor.mx", "Luis123"));
        DatabaseAccess db = DatabaseAccess.getInstance(menu);
        esperar(() -> {
            db.open();
            boolean listo = !db.getMarcaallby().isEmpty() && !db.getComisionadoAll().isEmpty()
                    && !db.getEstacionsbyComisionado("1").isEmpty() && !db.getEstacionallsbyComisionado("1").isEmpty()
                    && db.getProductosEscaneo("101", "7").getMarca() != null;
            db.close();
            return listo;
        });
        return menu;
    }
}
