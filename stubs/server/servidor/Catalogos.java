// Part of the stand-in for the app's server (see Servidor.java).
package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/** The catalogs that the menu syncs into the app's database, and support requests. */
class Catalogos {
    static void registrar(Servidor s) {
        s.ruta("POST", "/marca/allCorto/aprobadas", p -> aprobadas(s, clientes(p.usuario)));
        s.ruta("POST", "/productos/Movil", p -> {
            JsonArray r = new JsonArray();
            for (JsonElement e : s.tabla("productos")) {
                if (clientes(p.usuario).contains(Servidor.texto(e.getAsJsonObject().get("cliente_id")))) {
                    r.add(e);
                }
            }
            return r;
        });
        s.ruta("POST", "/comisionado/all/corto", p -> comisionados(s, p.lista(), false));
        s.ruta("POST", "/comisionado/all/corto/andexternos", p -> comisionados(s, p.lista(), true));
        s.ruta("POST", "/estacion/movil/all", p -> estaciones(s, p.lista(), "movil|venta"));
        s.ruta("POST", "/estacion/nomovil/all", p -> estaciones(s, p.lista(), "nomovil"));
        s.ruta("POST", "/soporte/solicitudmovil", p -> {
            s.tabla("solicitudes_soporte").add(p.cuerpo);
            return true;
        });
    }

    /** The ids, as text, of the clients in the user's profile. */
    static Set<String> clientes(JsonObject usuario) {
        return ids(usuario.getAsJsonObject("perfil").getAsJsonArray("cliente"));
    }

    /** The approved brands of these clients. */
    static JsonArray aprobadas(Servidor s, Set<String> clientes) {
        JsonArray r = new JsonArray();
        for (JsonObject m : s.donde("marcas", "aprobada", true)) {
            if (clientes.contains(Servidor.texto(m.get("cliente_id")))) {
                r.add(m);
            }
        }
        return r;
    }

    /** The ids, as text, of these clients. */
    static Set<String> ids(JsonArray clientes) {
        Set<String> ids = new HashSet<>();
        for (JsonElement c : clientes) {
            ids.add(Servidor.texto(c.getAsJsonObject().get("id")));
        }
        return ids;
    }

    static JsonArray comisionados(Servidor s, JsonArray clientes, boolean externos) {
        JsonArray r = new JsonArray();
        for (JsonElement c : clientes) {
            for (JsonObject cm : s.donde("comisionados", "cliente_id", Servidor.texto(c.getAsJsonObject().get("id")))) {
                if (externos || !cm.get("externo").getAsBoolean()) {
                    r.add(cm);
                }
            }
        }
        return r;
    }

    /** An Estacion as the app reads it: id, nombre and its comisionado. */
    static JsonObject estacion(Servidor s, JsonObject e) {
        JsonObject r = e.deepCopy();
        r.add("comisionado", s.uno("comisionados", "id", Servidor.texto(e.get("comisionado_id"))));
        return r;
    }

    static JsonArray estaciones(Servidor s, JsonArray comisionados, String tipo) {
        JsonArray r = new JsonArray();
        for (JsonElement c : comisionados) {
            for (JsonObject e : s.donde("estaciones", "comisionado_id", Servidor.texto(c.getAsJsonObject().get("id")))) {
                if (Servidor.texto(e.get("tipo")).matches(tipo)) {
                    r.add(estacion(s, e));
                }
            }
        }
        return r;
    }
}
