package mx.nortalor.auditc;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import mx.nortalor.auditc.mx.blacklight.auditc.MainCliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InicioSesionTest extends Prueba {
    @Test
    public void unUsuarioValidoEntraAlMenuYQuedaGuardado() throws Exception {
        Intent menu = iniciarSesion("luis@nortalor.mx", "Luis123");
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        UsuarioDto usuario = (UsuarioDto) menu.getSerializableExtra("UsuarioDto");
        assertEquals("Luis", usuario.getNombre());
        assertEquals("Login", menu.getStringExtra("login"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String pass = login.getPreferences(Context.MODE_PRIVATE).getString(texto(R.string.pass), null);
        assertTrue(pass.startsWith("pbkdf2$"));
        assertEquals("luis@nortalor.mx", ((android.widget.EditText) login.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void elUsuarioBlEligeClientePrimero() throws Exception {
        Intent siguiente = iniciarSesion("ana@nortalor.mx", "Ana123");
        assertEquals(MainCliente.class.getName(), siguiente.getComponent().getClassName());
    }

    @Test
    public void unaContrasenaMalaOVaciaNoEntra() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        escribir(login, R.id.email, "luis@nortalor.mx");
        tocar(login, R.id.email_sign_in_button);
        assertEquals(texto(R.string.usuario_contraseña_incorrectos), toast());
        escribir(login, R.id.password, "otra");
        tocar(login, R.id.email_sign_in_button);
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
            assertEquals(texto(R.string.necesario_intenet), toast());
            red(true);
            iniciarSesion("luis@nortalor.mx", "Luis123");
            red(false);
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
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
            assertEquals(texto(R.string.conexion_internet), toast());
        } finally {
            red(true);
        }
    }

    @Test
    public void recuperarContrasena() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tocar(login, R.id.txt_recuperar);
        assertEquals(texto(R.string.emailnull), toast());
        escribir(login, R.id.email, "nadie@nortalor.mx");
        tocar(login, R.id.txt_recuperar);
        esperar(() -> !texto(R.string.emailnull).equals(toast()));
        assertEquals(texto(R.string.matenimiento), toast());
        escribir(login, R.id.email, "ana@nortalor.mx");
        tocar(login, R.id.txt_recuperar);
        esperar(() -> !texto(R.string.matenimiento).equals(toast()));
        assertEquals(texto(R.string.recuperar_infomacion), toast());
        assertEquals("ana@nortalor.mx", servidor.tabla("recuperaciones").get(0).getAsString());
    }
}
