// Part of the stand-in for the app's server (see Servidor.java).
// Row of seed key "movimientos": {epc, estacion_id, fecha (yyyy-MM-dd HH:mm:ss), tipo ("movil"|"ajuste")}.
package servidor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Brands and brand masks for the station screens, tag moves to a station, and adjustments. */
public class Movimientos {
    static void registrar(Servidor s) {
        s.ruta("POST", "/marca/all/aprobadas", p -> Catalogos.aprobadas(s, Catalogos.ids(p.lista())));
        s.ruta("POST", "/tag/EPCporMarca", p -> {
            JsonObject r = new JsonObject();
            r.add("epc", null);
            for (JsonObject m : s.donde("marcas", "nombre", Servidor.texto(p.objeto().get("nombre")))) {
                if (Catalogos.clientes(p.usuario).contains(Servidor.texto(m.get("cliente_id")))) {
                    for (JsonObject pr : s.donde("productos", "idmarca", Servidor.texto(m.get("id")))) {
                        for (JsonObject t : s.donde("tags", "producto_id", Servidor.texto(pr.get("id")))) {
                            r.add("epc", t.get("epc"));
                            return r;
                        }
                    }
                }
            }
            return r;
        });
        s.ruta("POST", "/movimientosTag/movil", p -> mover(s, p));
        s.ruta("POST", "/ajuste", p -> {
            JsonObject a = p.objeto();
            JsonObject fila = new JsonObject();
            fila.addProperty("id", s.siguienteId("ajustes"));
            fila.add("cliente_id", a.get("idcliente"));
            fila.add("comisionado_id", a.get("idcomisionado"));
            fila.add("estacion_id", a.get("idestacion"));
            fila.add("marca", a.get("marca"));
            fila.add("tipo", a.get("tipoajuste"));
            fila.add("tags", a.get("tags"));
            fila.addProperty("fecha", ahora());
            s.tabla("ajustes").add(fila);
            for (JsonElement epc : a.getAsJsonArray("tags")) {
                mueve(s, Servidor.texto(epc), a.get("idestacion"), "ajuste");
            }
            return true;
        });
    }

    /** Moves each {id (station), epc} of the body; true when every EPC is a known tag. */
    public static Object mover(Servidor s, Servidor.Peticion p) {
        boolean todos = true;
        for (JsonElement e : p.lista()) {
            JsonObject m = e.getAsJsonObject();
            todos &= mueve(s, Servidor.texto(m.get("epc")), m.get("id"), "movil");
        }
        return todos;
    }

    private static boolean mueve(Servidor s, String epc, JsonElement estacion, String tipo) {
        JsonObject tag = s.uno("tags", "epc", epc);
        if (tag == null) {
            return false;
        }
        tag.add("estacion_id", estacion);
        JsonObject fila = new JsonObject();
        fila.addProperty("epc", epc);
        fila.add("estacion_id", estacion);
        fila.addProperty("fecha", ahora());
        fila.addProperty("tipo", tipo);
        s.tabla("movimientos").add(fila);
        return true;
    }

    private static String ahora() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(new Date());
    }
}
