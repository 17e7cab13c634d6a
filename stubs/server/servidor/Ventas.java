// Part of the stand-in for the app's server (see Servidor.java).
package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Point-of-sale stations, sales, returns (with their reasons), internal clients and orders. */
class Ventas {
    static void registrar(Servidor s) {
        s.ruta("POST", "/estacion/venta/movil", p -> {
            JsonArray comisionado = new JsonArray();
            comisionado.add(p.cuerpo);
            return Catalogos.estaciones(s, comisionado, "venta");
        });
        s.ruta("POST", "/venta/realizar", p -> {
            JsonArray vendidos = new JsonArray();
            for (JsonElement epc : p.objeto().getAsJsonArray("tags")) {
                JsonObject t = tag(s, p.usuario, epc.getAsString());
                if (t != null && !t.get("vendido").getAsBoolean()) {
                    t.addProperty("vendido", true);
                    vendidos.add(t.get("epc"));
                }
            }
            if (vendidos.size() > 0) {
                JsonObject v = new JsonObject();
                v.addProperty("id", s.siguienteId("ventas"));
                v.add("estacion_id", p.objeto().getAsJsonObject("estacion").get("id"));
                v.add("tags", vendidos);
                s.tabla("ventas").add(v);
            }
            return vendidos.size();
        });
        s.ruta("POST", "/motivoDevolucion/corto", p -> {
            JsonArray r = new JsonArray();
            for (JsonElement c : p.lista()) {
                for (JsonObject m : s.donde("motivos_devolucion", "cliente_id", Servidor.texto(c.getAsJsonObject().get("id")))) {
                    r.add(m);
                }
            }
            return r;
        });
        s.ruta("POST", "/devolucion/realizar", p -> {
            JsonObject d = p.objeto();
            JsonArray devueltos = new JsonArray();
            JsonArray errores = new JsonArray();
            for (JsonElement epc : d.getAsJsonArray("tags")) {
                JsonObject t = tag(s, p.usuario, epc.getAsString());
                if (t == null) {
                    errores.add("No existe la etiqueta " + epc.getAsString());
                } else if (!t.get("vendido").getAsBoolean()) {
                    errores.add("La etiqueta " + epc.getAsString() + " no fue vendida");
                } else {
                    t.addProperty("vendido", false);
                    t.add("estacion_id", d.getAsJsonObject("estacion").get("id"));
                    devueltos.add(t.get("epc"));
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("id", s.siguienteId("devoluciones"));
            r.add("cliente_id", d.getAsJsonArray("cliente").get(0).getAsJsonObject().get("id"));
            r.add("estacion_id", d.getAsJsonObject("estacion").get("id"));
            r.add("motivo", d.get("motivo"));
            r.add("comentarios", d.get("comentarios"));
            r.add("tags", devueltos);
            r.add("errores", errores);
            s.tabla("devoluciones").add(r);
            return r;
        });
        s.ruta("POST", "/clienteInterno/xcodigo", p -> {
            for (JsonObject c : s.donde("clientes_internos", "codigo", Servidor.texto(p.objeto().get("codigo")))) {
                if (Servidor.texto(c.get("cliente_id")).equals(Servidor.texto(p.objeto().get("id")))) {
                    return c;
                }
            }
            return new JsonObject();
        });
        s.ruta("POST", "/pedido/exiteLote", p -> pedido(s, p.objeto()) != null);
        s.ruta("POST", "/pedido/movil/pedido/movil", p -> {
            JsonObject pedido = pedido(s, p.objeto());
            if (pedido == null) {
                pedido = new JsonObject();
                pedido.addProperty("id", s.siguienteId("pedidos"));
                pedido.add("lote", p.objeto().get("lote"));
                pedido.add("cliente_id", p.objeto().getAsJsonObject("cliente").get("id"));
                JsonElement interno = p.objeto().get("clienteinterno");
                pedido.add("clienteinterno_id", interno == null ? null : interno.getAsJsonObject().get("id"));
                pedido.add("tags", new JsonArray());
                s.tabla("pedidos").add(pedido);
            }
            int correctos = 0;
            int incorrectos = 0;
            for (JsonElement m : p.objeto().getAsJsonArray("tags")) {
                String epc = Servidor.texto(m.getAsJsonObject().get("epc"));
                pedido.getAsJsonArray("tags").add(epc);
                if (tag(s, p.usuario, epc) != null) {
                    correctos++;
                } else {
                    incorrectos++;
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("correctso", String.valueOf(correctos));
            r.addProperty("incorectos", String.valueOf(incorrectos));
            return r;
        });
    }

    /** The tag with this EPC among the user's clients, or null. */
    static JsonObject tag(Servidor s, JsonObject usuario, String epc) {
        for (JsonElement e : s.tabla("tags")) {
            JsonObject t = e.getAsJsonObject();
            if (Servidor.texto(t.get("epc")).equalsIgnoreCase(epc)
                    && Catalogos.clientes(usuario).contains(Servidor.texto(t.get("cliente_id")))) {
                return t;
            }
        }
        return null;
    }

    /** The order of the body's client with the body's lot, or null. */
    static JsonObject pedido(Servidor s, JsonObject cuerpo) {
        for (JsonObject o : s.donde("pedidos", "lote", Servidor.texto(cuerpo.get("lote")))) {
            if (Servidor.texto(o.get("cliente_id")).equals(Servidor.texto(cuerpo.getAsJsonObject("cliente").get("id")))) {
                return o;
            }
        }
        return null;
    }
}
