// Part of the stand-in for the app's server (see Servidor.java).
package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Transfers: sent out from one comisionado to another in progress, then received at a station. */
class Transferencias {
    static void registrar(Servidor s) {
        s.ruta("POST", "/transferencia", p -> {
            JsonObject b = p.objeto(), t = new JsonObject();
            t.addProperty("id", s.siguienteId("transferencias"));
            t.add("codigo", b.get("codigo"));
            t.add("comisionado_origen_id", b.get("idcomisionadoorigen"));
            t.add("comisionado_destino_id", b.get("idcomisionadodestino"));
            t.addProperty("estado", "En tránsito");
            t.add("tags", b.get("tags"));
            s.tabla("transferencias").add(t);
            return true;
        });
        s.ruta("POST", "/transferencia/busqueda", p -> {
            Set<String> clientes = new HashSet<>();
            for (JsonElement c : p.objeto().getAsJsonArray("clientes")) {
                clientes.add(Servidor.texto(c.getAsJsonObject().get("id")));
            }
            clientes.retainAll(Catalogos.clientes(p.usuario));
            JsonArray todas = s.tabla("transferencias"), r = new JsonArray();
            for (int i = todas.size() - 1; i >= 0; i--) {
                JsonObject t = todas.get(i).getAsJsonObject();
                JsonObject o = s.uno("comisionados", "id", Servidor.texto(t.get("comisionado_origen_id")));
                JsonObject d = s.uno("comisionados", "id", Servidor.texto(t.get("comisionado_destino_id")));
                if (epcs(t.get("tags")).contains(Servidor.texto(p.objeto().get("epc")).toUpperCase())
                        && (clientes.contains(Servidor.texto(o.get("cliente_id"))) || clientes.contains(Servidor.texto(d.get("cliente_id"))))) {
                    JsonObject c = new JsonObject();
                    c.add("id", t.get("id"));
                    c.add("codigo", t.get("codigo"));
                    c.add("comisionadoorigen", o);
                    c.add("comisionadodestino", d);
                    r.add(c);
                }
            }
            return r;
        });
        s.ruta("POST", "/transferenciaTag/transferencia", p -> {
            JsonObject t = transferencia(s, p.objeto().get("id")), r = new JsonObject();
            r.add("idtransferencia", t.get("id"));
            r.addProperty("total", t.getAsJsonArray("tags").size());
            r.add("estado", estado(t));
            r.add("tags", new JsonArray());
            return r;
        });
        s.ruta("POST", "/transferenciaTag/agrupar", p -> {
            JsonObject t = transferencia(s, p.objeto().get("idtransferencia"));
            List<String> esperados = epcs(t.get("tags")), leidos = epcs(p.objeto().get("tags"));
            Map<String, JsonObject> productos = new LinkedHashMap<>(), sobrantes = new LinkedHashMap<>();
            for (String epc : esperados) {
                sumar(s, productos, epc, "total", leidos.contains(epc) ? "transferida" : "sintransferir");
            }
            for (String epc : leidos) {
                if (!esperados.contains(epc)) {
                    sumar(s, sobrantes, epc, "total", "sobrante");
                }
            }
            JsonObject r = new JsonObject();
            r.add("productos", Servidor.GSON.toJsonTree(productos.values()));
            r.add("sobrantes", Servidor.GSON.toJsonTree(sobrantes.values()));
            return r;
        });
        s.ruta("POST", "/transferencia/realizar", p -> {
            JsonObject b = p.objeto(), t = transferencia(s, b.get("idtransferencia"));
            List<String> esperados = epcs(t.get("tags")), aceptados = new ArrayList<>();
            if (b.has("sobrantes")) {
                for (JsonElement e : b.getAsJsonArray("sobrantes")) {
                    aceptados.add(e.getAsJsonObject().get("producto").toString());
                }
            }
            int transferidos = 0, sobrantes = 0;
            for (String epc : epcs(b.get("tags"))) {
                JsonObject tag = s.uno("tags", "epc", epc);
                if (esperados.contains(epc)) {
                    transferidos++;
                } else if (tag != null && aceptados.contains(producto(s, tag).toString())) {
                    sobrantes++;
                } else {
                    continue;
                }
                if (tag != null) {
                    tag.add("estacion_id", b.get("idestacion"));
                }
            }
            t.addProperty("estado", "Recibida");
            t.add("estacion_id", b.get("idestacion"));
            JsonObject r = new JsonObject();
            r.add("idtransferencia", t.get("id"));
            r.addProperty("transferidos", transferidos);
            r.addProperty("sobrantes", sobrantes);
            r.add("estado", estado(t));
            return r;
        });
    }

    private static JsonObject transferencia(Servidor s, JsonElement id) {
        JsonObject t = s.uno("transferencias", "id", Servidor.texto(id));
        if (t == null) {
            throw new Servidor.Fallo(404, "No existe la transferencia");
        }
        return t;
    }

    private static JsonObject estado(JsonObject t) {
        JsonObject e = new JsonObject();
        e.add("nombre", t.get("estado"));
        return e;
    }

    private static List<String> epcs(JsonElement lista) {
        List<String> r = new ArrayList<>();
        if (lista != null && lista.isJsonArray()) {
            for (JsonElement e : lista.getAsJsonArray()) {
                r.add(e.getAsString().toUpperCase());
            }
        }
        return r;
    }

    /** A product as ProductosCortoDto: its name and its brand's name. */
    private static JsonObject producto(Servidor s, JsonObject tag) {
        JsonObject pr = s.uno("productos", "id", Servidor.texto(tag.get("producto_id"))), m = new JsonObject(), r = new JsonObject();
        m.add("nombre", pr.get("marca"));
        r.add("nombre", pr.get("nombre"));
        r.add("marca", m);
        return r;
    }

    /** Counts the tag in its product's row: one more in each of the given fields. */
    private static void sumar(Servidor s, Map<String, JsonObject> filas, String epc, String... campos) {
        JsonObject tag = s.uno("tags", "epc", epc);
        if (tag == null) {
            return;
        }
        JsonObject f = filas.get(Servidor.texto(tag.get("producto_id")));
        if (f == null) {
            f = new JsonObject();
            f.add("producto", producto(s, tag));
            for (String c : new String[]{"sobrante", "transferida", "sintransferir", "total"}) {
                f.addProperty(c, 0);
            }
            filas.put(Servidor.texto(tag.get("producto_id")), f);
        }
        for (String c : campos) {
            f.addProperty(c, f.get(c).getAsLong() + 1);
        }
    }
}
