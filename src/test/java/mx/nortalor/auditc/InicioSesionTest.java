/*
 * Exercises login through `LoginActivity` against the test server. A valid user reaches the menu
 * or the client chooser, and the password is stored hashed so a later offline login can be checked
 * against the last session. Wrong or empty passwords, password recovery, and each failure path are
 * covered: error or non-JSON replies, a failing permissions or user-data request, and no clients.
 * The tests that edit server JSON rows, replace routes or turn off the network undo it in
 * `finally`. Those that replace routes restart the server on `Servidor.PUERTO` and reassign
 * `servidor`.
 */
package mx.nortalor.auditc;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mx.nortalor.auditc.mx.blacklight.auditc.MainCliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import servidor.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InicioSesionTest extends Prueba {
    @Test
    public void unUsuarioValidoEntraAlMenuYQuedaGuardado() throws Exception {
        // `iniciarSesion` returns the intent started once login succeeds.
        Intent menu = iniciarSesion("luis@nortalor.mx", "Luis123");
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        UsuarioDto usuario = (UsuarioDto) menu.getSerializableExtra("UsuarioDto");
        assertEquals("Luis", usuario.getNombre());
        assertEquals("Login", menu.getStringExtra("login"));
        // `getPreferences` is per activity class, so a new `LoginActivity` reads what the login
        // stored.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String pass = login.getPreferences(Context.MODE_PRIVATE).getString(texto(R.string.pass), null);
        // The stored value begins with "pbkdf2$" rather than being the typed password.
        assertTrue(pass.startsWith("pbkdf2$"));
        // The email field starts filled from the saved session.
        assertEquals("luis@nortalor.mx", ((android.widget.EditText) login.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void elUsuarioBlEligeClientePrimero() throws Exception {
        Intent siguiente = iniciarSesion("ana@nortalor.mx", "Ana123");
        // The next screen is the client chooser, `MainCliente`, not the menu.
        assertEquals(MainCliente.class.getName(), siguiente.getComponent().getClassName());
    }

    @Test
    public void unaContrasenaMalaOVaciaNoEntra() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        escribir(login, R.id.email, "luis@nortalor.mx");
        tocar(login, R.id.email_sign_in_button);
        // With the password empty, the error is shown at once, without a wait.
        assertEquals(texto(R.string.usuario_contraseña_incorrectos), toast());
        escribir(login, R.id.password, "otra");
        tocar(login, R.id.email_sign_in_button);
        // The earlier toast has the same text, so it is cleared and the test waits for the
        // server's reply to show a new one.
        org.robolectric.shadows.ShadowToast.reset();
        esperar(() -> toast() != null);
        assertEquals(texto(R.string.usuario_contraseña_incorrectos), toast());
        assertNull(siguiente());
    }

    @Test
    public void sinRedEntraConLoGuardadoEnLaUltimaSesion() throws Exception {
        red(false);
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            escribir(login, R.id.email, "luis@nortalor.mx");
            escribir(login, R.id.password, "Luis123");
            tocar(login, R.id.email_sign_in_button);
            // Before any login has been saved, an offline attempt asks for the internet.
            assertEquals(texto(R.string.necesario_intenet), toast());
            red(true);
            // This online login saves the session that the offline attempts below are checked
            // against.
            iniciarSesion("luis@nortalor.mx", "Luis123");
            red(false);
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // Only the password is typed: the email comes from the saved session.
            escribir(login, R.id.password, "otra");
            tocar(login, R.id.email_sign_in_button);
            assertEquals(texto(R.string.usuario_contraseña_incorrectos), toast());
            assertNull(siguiente());
            escribir(login, R.id.password, "Luis123");
            tocar(login, R.id.email_sign_in_button);
            Intent menu = siguiente();
            assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
            assertEquals("Luis", ((UsuarioDto) menu.getSerializableExtra("UsuarioDto")).getNombre());
            abrir(MenuActivity.class, menu);
            // The menu, opened offline, warns with `conexion_internet`.
            assertEquals(texto(R.string.conexion_internet), toast());
        } finally {
            red(true);
        }
    }

    @Test
    public void recuperarContrasena() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tocar(login, R.id.txt_recuperar);
        // Recovery with an empty email is refused locally with `emailnull`.
        assertEquals(texto(R.string.emailnull), toast());
        escribir(login, R.id.email, "nadie@nortalor.mx");
        tocar(login, R.id.txt_recuperar);
        // There is no reset between taps, so each wait watches for the toast to change from the
        // previous message.
        esperar(() -> !texto(R.string.emailnull).equals(toast()));
        // For an unknown email the server's refusal is shown as the maintenance message.
        assertEquals(texto(R.string.matenimiento), toast());
        escribir(login, R.id.email, "ana@nortalor.mx");
        tocar(login, R.id.txt_recuperar);
        esperar(() -> !texto(R.string.matenimiento).equals(toast()));
        assertEquals(texto(R.string.recuperar_infomacion), toast());
        // The recovered address is stored in the server's "recuperaciones" table.
        assertEquals("ana@nortalor.mx", servidor.tabla("recuperaciones").get(0).getAsString());
    }

    private static LoginActivity escribirLuis() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        escribir(login, R.id.email, "luis@nortalor.mx");
        escribir(login, R.id.password, "Luis123");
        return login;
    }

    @Test
    public void conElServidorCaidoElInicioAvisaYCierraElDialogo() throws Exception {
        // The three failure bodies tried are a JSON error object, `PAGINA` and an empty body.
        for (String pagina : new String[]{"{\"status\":404,\"error\":\"No existe\"}",
                PAGINA, ""}) {
            caido(pagina, () -> {
                LoginActivity login = escribirLuis();
                ShadowToast.reset();
                tocar(login, R.id.email_sign_in_button);
                esperar(() -> toast() != null);
                // The progress dialog must be closed once the error toast shows.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                tocar(login, R.id.txt_recuperar);
                // Recovery against the same failing server must also close its dialog.
                esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
                return null;
            });
        }
    }

    @Test
    public void siFallanLosPermisosTrasElTokenSePuedeReintentar() throws Exception {
        // The row is changed in place; the test relies on these changes showing up in the server's
        // answers.
        JsonObject luis = servidor.uno("usuarios", "username", "luis@nortalor.mx");
        JsonElement permisos = luis.get("permisos");
        LoginActivity login = escribirLuis();
        try {
            // A non-list `permisos` value makes login fail with `matenimiento`, and the button is
            // enabled again so the user can retry.
            luis.addProperty("permisos", "no es una lista");
            tocar(login, R.id.email_sign_in_button);
            esperar(() -> texto(R.string.matenimiento).equals(toast()));
            assertTrue(login.findViewById(R.id.email_sign_in_button).isEnabled());
            // The permissions route now answers 404, which gives the user-data error instead.
            servidor.ruta("GET", "/permisos/cortomovilalien", p -> {
                throw new Servidor.Fallo(404, "No existe");
            });
            tocar(login, R.id.email_sign_in_button);
            esperar(() -> texto(R.string.datos_usuarios_no_cargados).equals(toast()));
            assertTrue(login.findViewById(R.id.email_sign_in_button).isEnabled());
            assertNull(siguiente());
        } finally {
            luis.add("permisos", permisos);
            // Restarting the server drops the replaced route, and `servidor` is reassigned to the
            // new instance for later tests.
            servidor.detener();
            servidor = Servidor.iniciar(Servidor.PUERTO);
        }
    }

    @Test
    public void sinLosDatosDelUsuarioGuardadosSinRedPideInternet() throws Exception {
        servidor.ruta("GET", "/user/movil", p -> {
            throw new Servidor.Fallo(500, "Error");
        });
        LoginActivity login = escribirLuis();
        try {
            tocar(login, R.id.email_sign_in_button);
            // The user-data request fails, so no user data is saved.
            esperar(() -> texto(R.string.datos_usuarios_no_cargados).equals(toast()));
            red(false);
            tocar(login, R.id.email_sign_in_button);
            // With no saved data, the offline attempt asks for the internet instead of logging in.
            assertEquals(texto(R.string.necesario_intenet), toast());
            assertNull(siguiente());
        } finally {
            red(true);
            servidor.detener();
            servidor = Servidor.iniciar(Servidor.PUERTO);
        }
    }

    @Test
    public void conVariasAutoridadesAbreUnaSolaPantalla() throws Exception {
        JsonObject luis = servidor.uno("usuarios", "username", "luis@nortalor.mx");
        JsonElement autoridades = luis.get("authorities");
        try {
            // With two authorities, login opens one screen: `iniciarSesion` consumes it and no
            // second intent follows.
            luis.add("authorities", JsonParser.parseString("[{name:'Auditor'},{name:'Usuario_BL'}]"));
            assertEquals(MenuActivity.class.getName(), iniciarSesion("luis@nortalor.mx", "Luis123").getComponent().getClassName());
            assertNull(siguiente());
        } finally {
            luis.add("authorities", autoridades);
        }
    }

    @Test
    public void sinClientesNoEntraNiConNiSinRed() throws Exception {
        JsonObject perfil = servidor.uno("usuarios", "username", "luis@nortalor.mx").getAsJsonObject("perfil");
        JsonElement clientes = perfil.get("cliente");
        LoginActivity login = escribirLuis();
        try {
            // With an empty client list, login is refused with `Permisos_administrador` and the
            // button is enabled again.
            perfil.add("cliente", new com.google.gson.JsonArray());
            tocar(login, R.id.email_sign_in_button);
            esperar(() -> texto(R.string.Permisos_administrador).equals(toast()));
            assertTrue(login.findViewById(R.id.email_sign_in_button).isEnabled());
            red(false);
            ShadowToast.reset();
            tocar(login, R.id.email_sign_in_button);
            // Offline, the same refusal shows at once.
            assertEquals(texto(R.string.Permisos_administrador), toast());
            assertNull(siguiente());
        } finally {
            red(true);
            perfil.add("cliente", clientes);
        }
    }
}
