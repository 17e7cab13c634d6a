// Part of the stand-in for the app's server (see Servidor.java).
package servidor;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Sign-in, the signed-in user, permissions and password recovery. */
class Cuentas {
    static void registrar(Servidor s) {
        s.abierta("POST", "/auth", p -> {
            JsonObject u = s.uno("usuarios", "username", Servidor.texto(p.objeto().get("username")));
            String password = new String(Base64.getMimeDecoder().decode(Servidor.texto(p.objeto().get("password"))),
                    StandardCharsets.UTF_8);
            if (u == null || !Servidor.texto(u.get("password")).equals(password)) {
                throw new Servidor.Fallo(401, "Usuario o contraseña incorrectos");
            }
            JsonObject token = new JsonObject();
            token.addProperty("token", s.nuevoToken(u));
            return token;
        });
        s.ruta("GET", "/user/movil", p -> {
            JsonObject u = p.usuario.deepCopy();
            u.remove("password");
            u.remove("permisos");
            return u;
        });
        s.ruta("GET", "/permisos/cortomovilalien", p -> p.usuario.get("permisos"));
        s.abierta("GET", "/auth/recoverymovil/{username}", p -> {
            String username = p.parametros.get("username");
            if (s.uno("usuarios", "username", username) == null) {
                return false;
            }
            s.tabla("recuperaciones").add(username);
            return true;
        });
    }
}
