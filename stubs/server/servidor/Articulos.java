// Part of the stand-in for the app's server (see Servidor.java).
// Row of seed key "localizaciones": {id, epc, cliente_id, localizado}.
package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Tags looked up by EPC, checked by EPC and TID, and edited; their movements; locate requests. */
class Articulos {
    static void registrar(Servidor s) {
        s.ruta("POST", "/tag/epcCliente", p -> {
            JsonObject t = s.uno("tags", "epc", Servidor.texto(p.objeto().get("epc")));
            String cliente = Servidor.texto(p.objeto().getAsJsonObject("cliente").get("id"));
            return t != null && cliente.equals(Servidor.texto(t.get("cliente_id"))) ? vista(s, t) : new JsonObject();
        });
        s.abierta("POST", "/auth/tag", p -> {
            JsonObject t = s.uno("tags", "epc", Servidor.texto(p.objeto().get("epc")));
            return t != null && t.get("autentico").getAsBoolean()
                    && Servidor.texto(t.get("tid")).equals(Servidor.texto(p.objeto().get("tid"))) ? vista(s, t) : new JsonObject();
        });
        s.ruta("POST", "/movimientosTag/ByTagSinPage", p -> {
            List<JsonObject> filas = new ArrayList<>(s.donde("movimientos", "epc", Servidor.texto(p.objeto().get("epc"))));
            filas.sort((a, b) -> Servidor.texto(b.get("fecha")).compareTo(Servidor.texto(a.get("fecha"))));
            JsonArray r = new JsonArray();
            for (JsonObject m : filas) {
                JsonObject e = Catalogos.estacion(s, s.uno("estaciones", "id", Servidor.texto(m.get("estacion_id"))));
                JsonObject l = new JsonObject();
                l.add("fecha", m.get("fecha"));
                l.add("comisionado", e.getAsJsonObject("comisionado").get("nombre"));
                l.add("estacion", e.get("nombre"));
                r.add(l);
            }
            return r;
        });
        s.ruta("POST", "/tag/editCaracteristicas", p -> {
            JsonObject t = s.uno("tags", "id", Servidor.texto(p.objeto().get("id")));
            if (t == null || !Catalogos.clientes(p.usuario).contains(Servidor.texto(t.get("cliente_id")))) {
                return new JsonObject();
            }
            t.add("caracteristicas", p.objeto().get("caracteristicas"));
            return vista(s, t);
        });
        s.ruta("POST", "/localizar/movil", p -> {
            JsonArray r = new JsonArray();
            for (JsonObject l : s.donde("localizaciones", "localizado", false)) {
                JsonObject t = s.uno("tags", "epc", Servidor.texto(l.get("epc")));
                if (Catalogos.clientes(p.usuario).contains(Servidor.texto(l.get("cliente_id")))) {
                    JsonObject d = new JsonObject();
                    d.add("epc", l.get("epc"));
                    d.add("producto", s.uno("productos", "id", Servidor.texto(t.get("producto_id"))).get("nombre"));
                    r.add(d);
                }
            }
            return r;
        });
        s.ruta("POST", "/localizar/movil/localizado", p -> {
            boolean hay = false;
            for (JsonObject l : s.donde("localizaciones", "epc", Servidor.texto(p.objeto().get("epc")))) {
                if (Catalogos.clientes(p.usuario).contains(Servidor.texto(l.get("cliente_id")))) {
                    l.addProperty("localizado", true);
                    hay = true;
                }
            }
            return hay;
        });
    }

    /** A TagMovil: id, numeroserie, brand, product, the brand's logo and the characteristics. */
    static JsonObject vista(Servidor s, JsonObject t) {
        JsonObject pr = s.uno("productos", "id", Servidor.texto(t.get("producto_id")));
        JsonObject m = s.uno("marcas", "id", Servidor.texto(pr.get("idmarca")));
        JsonObject r = new JsonObject();
        r.add("id", t.get("id"));
        r.add("numeroserie", t.get("numeroserie"));
        r.add("marca", m.get("nombre"));
        r.add("producto", pr.get("nombre"));
        r.add("logo", m.get("logo"));
        r.add("caracteristicas", t.get("caracteristicas"));
        return r;
    }
}
