// Part of the stand-in for the app's server (see Servidor.java).
package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Audits: states 1 En espera, 3 En proceso, 4 Realizada; expected tags are those of its products at its stations. */
class Auditorias {
    static void registrar(Servidor s) {
        s.ruta("POST", "/auditoria/EsperaUser", p -> lista(s, p.lista(), false));
        s.ruta("POST", "/auditoria/RealizadoUser", p -> lista(s, p.lista(), true));
        s.ruta("POST", "/productos/marcaComisionadoMovil", p -> {
            JsonObject b = p.objeto();
            Set<String> estaciones = new HashSet<>();
            for (JsonObject e : s.donde("estaciones", "comisionado_id", texto(b, "comisionado"))) {
                estaciones.add(Servidor.texto(e.get("id")));
            }
            JsonArray r = new JsonArray();
            for (JsonObject pr : s.donde("productos", "idmarca", texto(b, "marca"))) {
                for (JsonObject t : s.donde("tags", "producto_id", Servidor.texto(pr.get("id")))) {
                    if (estaciones.contains(Servidor.texto(t.get("estacion_id")))) {
                        r.add(pr);
                        break;
                    }
                }
            }
            return r;
        });
        s.ruta("POST", "/auditoria/addmovil", p -> {
            JsonObject b = p.objeto();
            JsonObject a = new JsonObject();
            a.addProperty("id", s.siguienteId("auditorias"));
            a.add("clave", b.get("clave"));
            a.add("fecha", b.get("fecha"));
            a.add("tipoauditoria", b.getAsJsonObject("tipoauditoria").get("nombre"));
            a.add("idtipoauditoria", b.getAsJsonObject("tipoauditoria").get("id"));
            a.add("estado", b.getAsJsonObject("estadoauditoria").get("nombre"));
            a.add("idestadoauditoria", b.getAsJsonObject("estadoauditoria").get("id"));
            a.addProperty("cliente_id", texto(b, "cliente"));
            a.addProperty("comisionado_id", texto(b, "comisionado"));
            JsonArray estaciones = new JsonArray();
            if (b.has("estacion")) {
                estaciones.add(texto(b, "estacion"));
            }
            a.add("estaciones", estaciones);
            JsonArray productos = new JsonArray();
            for (JsonObject pr : s.donde("productos", "idconsecutivo", texto(b, "productos"))) {
                if (Servidor.texto(pr.get("idmarca")).equals(texto(b, "marca"))) {
                    productos.add(pr.get("id"));
                }
            }
            a.add("productos", productos);
            a.addProperty("comentariosauditoria", "");
            s.tabla("auditorias").add(a);
            return vista(s, a);
        });
        s.ruta("POST", "/tag/producto/focalizada", p -> {
            JsonObject b = p.objeto();
            List<JsonObject> esperados = esperados(s, auditoria(s, Servidor.texto(b.get("idauditoria"))));
            JsonObject r = new JsonObject();
            r.addProperty("total", esperados.size());
            for (JsonObject t : esperados) {
                if (Servidor.texto(t.get("epc")).equalsIgnoreCase(Servidor.texto(b.get("epc")))
                        && (!b.has("tid") || Servidor.texto(t.get("tid")).equalsIgnoreCase(Servidor.texto(b.get("tid"))))) {
                    JsonObject pr = s.uno("productos", "id", Servidor.texto(t.get("producto_id")));
                    JsonObject m = s.uno("marcas", "id", Servidor.texto(pr.get("idmarca")));
                    JsonObject tm = new JsonObject();
                    tm.add("id", t.get("id"));
                    tm.add("numeroserie", t.get("numeroserie"));
                    tm.add("marca", m.get("nombre"));
                    tm.add("producto", pr.get("nombre"));
                    tm.add("logo", m.get("logo"));
                    tm.add("caracteristicas", t.get("caracteristicas"));
                    r.add("tagmovil", tm);
                }
            }
            return r;
        });
        s.ruta("POST", "/escaneadosAuditoria", p -> {
            JsonObject b = p.objeto();
            JsonObject a = auditoria(s, texto(b, "auditoria"));
            JsonObject e = new JsonObject();
            e.addProperty("id", s.siguienteId("escaneos_auditoria"));
            e.add("auditoria_id", a.get("id"));
            e.add("tipo", a.get("tipoauditoria"));
            for (String c : new String[]{"total", "escaneados", "aescanear", "noescaneados", "comentarios"}) {
                e.add(c, b.get(c));
            }
            s.tabla("escaneos_auditoria").add(e);
            if (a.get("idestadoauditoria").getAsInt() == 1) {
                estado(a, 3, "En proceso");
            }
            b.add("id", e.get("id"));
            return b;
        });
        s.ruta("GET", "/escaneadosAuditoria/auditorias/{auditoria}", p -> {
            JsonArray r = new JsonArray();
            for (JsonObject e : s.donde("escaneos_auditoria", "auditoria_id", p.parametros.get("auditoria"))) {
                JsonObject m = new JsonObject();
                m.add("id", e.get("id"));
                m.add("tipo", e.get("tipo"));
                m.add("total", e.get("total"));
                m.add("escaneados", e.get("escaneados"));
                m.add("validados", e.get("aescanear"));
                r.add(m);
            }
            return r;
        });
        s.ruta("POST", "/auditoria/finalizarMovil", p -> {
            JsonObject a = auditoria(s, Servidor.texto(p.objeto().get("id")));
            a.add("comentariosauditoria", p.objeto().get("comentariosauditoria"));
            estado(a, 4, "Realizada");
            return vista(s, a);
        });
        s.ruta("GET", "/tag/producto/{auditoriaid}", p -> {
            JsonObject a = auditoria(s, p.parametros.get("auditoriaid"));
            List<JsonObject> esperados = esperados(s, a);
            JsonArray r = new JsonArray();
            for (JsonElement id : a.getAsJsonArray("productos")) {
                JsonObject pr = s.uno("productos", "id", Servidor.texto(id));
                JsonObject c = new JsonObject();
                c.addProperty("marsk", String.format("35%07X%06X", pr.get("idmarca").getAsLong(), pr.get("idconsecutivo").getAsLong()));
                JsonArray epcs = new JsonArray();
                for (JsonObject t : esperados) {
                    if (Servidor.texto(t.get("producto_id")).equals(Servidor.texto(id))) {
                        epcs.add(t.get("epc"));
                    }
                }
                c.add("epcs", epcs);
                c.add("idauditoria", a.get("id"));
                r.add(c);
            }
            return r;
        });
        s.ruta("POST", "/auditoria/finalizarGeneralMovil", p -> {
            JsonObject a = auditoria(s, Servidor.texto(p.objeto().get("id")));
            a.add("epcexisten", p.objeto().get("epcexisten"));
            a.add("epcsobrantes", p.objeto().get("epcsobrantes"));
            estado(a, 4, "Realizada");
            return vista(s, a);
        });
        s.ruta("POST", "/fisicoteorico", p -> {
            s.tabla("fisico_teorico").addAll(p.lista());
            return true;
        });
    }

    /** The id, as text, of a nested object of the body (e.g. {"marca":{"id":7}}), or null. */
    static String texto(JsonObject b, String campo) {
        return b.has(campo) && b.get(campo).isJsonObject() ? Servidor.texto(b.getAsJsonObject(campo).get("id")) : null;
    }

    static JsonObject auditoria(Servidor s, String id) {
        JsonObject a = s.uno("auditorias", "id", id);
        if (a == null) {
            throw new Servidor.Fallo(404, "No existe la auditoría " + id);
        }
        return a;
    }

    static void estado(JsonObject a, int id, String nombre) {
        a.addProperty("idestadoauditoria", id);
        a.addProperty("estado", nombre);
    }

    static JsonArray lista(Servidor s, JsonArray clientes, boolean realizadas) {
        JsonArray r = new JsonArray();
        for (JsonElement c : clientes) {
            for (JsonObject a : s.donde("auditorias", "cliente_id", Servidor.texto(c.getAsJsonObject().get("id")))) {
                if ((a.get("idestadoauditoria").getAsInt() == 4) == realizadas) {
                    r.add(vista(s, a));
                }
            }
        }
        return r;
    }

    static List<JsonObject> esperados(Servidor s, JsonObject a) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement pr : a.getAsJsonArray("productos")) {
            for (JsonObject t : s.donde("tags", "producto_id", Servidor.texto(pr))) {
                for (JsonElement e : a.getAsJsonArray("estaciones")) {
                    if (Servidor.texto(e).equals(Servidor.texto(t.get("estacion_id")))) {
                        r.add(t);
                    }
                }
            }
        }
        return r;
    }

    /** An AuditoriaMovil as the app reads it: names of its comisionado, stations, products and brands, and its scans. */
    static JsonObject vista(Servidor s, JsonObject a) {
        JsonObject v = new JsonObject();
        for (String c : new String[]{"id", "clave", "fecha", "tipoauditoria", "idtipoauditoria", "estado", "idestadoauditoria", "comentariosauditoria"}) {
            v.add(c, a.get(c));
        }
        JsonObject cm = s.uno("comisionados", "id", Servidor.texto(a.get("comisionado_id")));
        v.add("idcomisionado", a.get("comisionado_id"));
        v.add("comisionado", cm == null ? null : cm.get("nombre"));
        v.add("estacion", nombres(s, a.getAsJsonArray("estaciones"), "estaciones", "nombre"));
        v.add("producto", nombres(s, a.getAsJsonArray("productos"), "productos", "nombre"));
        v.add("marca", nombres(s, a.getAsJsonArray("productos"), "productos", "marca"));
        JsonArray escaneos = new JsonArray();
        for (JsonObject e : s.donde("escaneos_auditoria", "auditoria_id", Servidor.texto(a.get("id")))) {
            escaneos.add(e);
        }
        v.add("escaneadoauditoria", escaneos);
        return v;
    }

    /** The field of each row with these ids, or null for none (the app shows the first of a non-null list). */
    static JsonArray nombres(Servidor s, JsonArray ids, String tabla, String campo) {
        JsonArray r = new JsonArray();
        for (JsonElement id : ids) {
            r.add(s.uno(tabla, "id", Servidor.texto(id)).get(campo));
        }
        return r.size() == 0 ? null : r;
    }
}
