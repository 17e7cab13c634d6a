// Stand-in for the app's server (what ConsumoWSMovil calls): a small HTTP server on localhost,
// its data loaded from stubs/server/seed.json and kept in memory. Written from the app's callers.
package servidor;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Servidor {
    public static final int PUERTO = 8089;
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).serializeNulls().create();

    /** A request: the signed-in user (null on open paths), the JSON body and the path's {names}. */
    public static class Peticion {
        public JsonObject usuario;
        public JsonElement cuerpo;
        public Map<String, String> parametros = new HashMap<>();

        public JsonObject objeto() {
            return cuerpo.getAsJsonObject();
        }
        public JsonArray lista() {
            return cuerpo.getAsJsonArray();
        }
    }

    public interface Ruta {
        Object atender(Peticion p) throws Exception;
    }

    /** Answers with this HTTP status and {"status":..,"error":..}. */
    public static class Fallo extends RuntimeException {
        final int status;
        public Fallo(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    public final JsonObject datos;
    final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Ruta> rutas = new LinkedHashMap<>();
    private final Map<String, Boolean> abiertas = new HashMap<>();
    private HttpServer http;

    public Servidor(File semilla) throws Exception {
        try (Reader r = Files.newBufferedReader(semilla.toPath(), StandardCharsets.UTF_8)) {
            datos = JsonParser.parseReader(r).getAsJsonObject();
        }
        Cuentas.registrar(this);
        Catalogos.registrar(this);
        Auditorias.registrar(this);
        Movimientos.registrar(this);
        Articulos.registrar(this);
        Transferencias.registrar(this);
        Ventas.registrar(this);
    }

    /** Starts the server with a fresh copy of the seed data. */
    public static Servidor iniciar(int puerto) throws Exception {
        Servidor s = new Servidor(new File(System.getProperty("semilla", "stubs/server/seed.json")));
        s.http = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
        s.http.createContext("/", s::responder);
        s.http.start();
        return s;
    }

    public void detener() {
        http.stop(0);
    }

    /** A path that needs the token in the Authorization header. */
    public void ruta(String metodo, String patron, Ruta r) {
        rutas.put(metodo + " " + patron, r);
    }

    /** A path open to anyone. */
    public void abierta(String metodo, String patron, Ruta r) {
        ruta(metodo, patron, r);
        abiertas.put(metodo + " " + patron, true);
    }

    public JsonArray tabla(String nombre) {
        if (!datos.has(nombre)) {
            datos.add(nombre, new JsonArray());
        }
        return datos.getAsJsonArray(nombre);
    }

    /** The rows of a table whose field equals the value (compared as text). */
    public List<JsonObject> donde(String tabla, String campo, Object valor) {
        List<JsonObject> filas = new ArrayList<>();
        for (JsonElement e : tabla(tabla)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(campo) && !o.get(campo).isJsonNull() && texto(o.get(campo)).equals(String.valueOf(valor))) {
                filas.add(o);
            }
        }
        return filas;
    }

    public JsonObject uno(String tabla, String campo, Object valor) {
        List<JsonObject> filas = donde(tabla, campo, valor);
        return filas.isEmpty() ? null : filas.get(0);
    }

    /** The next free id of a table. */
    public long siguienteId(String tabla) {
        long max = 0;
        for (JsonElement e : tabla(tabla)) {
            max = Math.max(max, e.getAsJsonObject().get("id").getAsLong());
        }
        return max + 1;
    }

    public static String texto(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public String nuevoToken(JsonObject usuario) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, texto(usuario.get("username")));
        return token;
    }

    private void responder(HttpExchange ex) {
        int status = 200;
        Object respuesta;
        try {
            String metodo = ex.getRequestMethod();
            String ruta = ex.getRequestURI().getRawPath();
            Peticion p = new Peticion();
            Ruta r = null;
            String clave = null;
            for (Map.Entry<String, Ruta> e : rutas.entrySet()) {
                if (coincide(e.getKey(), metodo + " " + ruta, p.parametros)) {
                    r = e.getValue();
                    clave = e.getKey();
                    break;
                }
            }
            if (r == null) {
                throw new Fallo(404, "No existe " + metodo + " " + ruta);
            }
            if (!abiertas.containsKey(clave)) {
                String token = ex.getRequestHeaders().getFirst("Authorization");
                String username = token == null ? null : tokens.get(token);
                p.usuario = username == null ? null : uno("usuarios", "username", username);
                if (p.usuario == null) {
                    throw new Fallo(401, "Token no valido");
                }
            }
            try (Reader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                p.cuerpo = JsonParser.parseReader(in);
            }
            synchronized (this) {
                respuesta = r.atender(p);
            }
        } catch (Fallo f) {
            status = f.status;
            JsonObject error = new JsonObject();
            error.addProperty("status", f.status);
            error.addProperty("error", f.getMessage());
            respuesta = error;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("status", 500);
            error.addProperty("error", String.valueOf(e));
            respuesta = error;
        }
        try {
            byte[] cuerpo = GSON.toJson(respuesta == null ? JsonNull.INSTANCE : respuesta).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, cuerpo.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(cuerpo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ex.close();
    }

    private static boolean coincide(String patron, String pedido, Map<String, String> parametros) throws Exception {
        String[] a = patron.split("/", -1);
        String[] b = pedido.split("/", -1);
        if (a.length != b.length) {
            return false;
        }
        Map<String, String> encontrados = new HashMap<>();
        for (int i = 0; i < a.length; i++) {
            if (a[i].startsWith("{") && a[i].endsWith("}")) {
                encontrados.put(a[i].substring(1, a[i].length() - 1), URLDecoder.decode(b[i], "UTF-8"));
            } else if (!a[i].equals(b[i])) {
                return false;
            }
        }
        parametros.putAll(encontrados);
        return true;
    }

    public static void main(String[] args) throws Exception {
        iniciar(args.length > 0 ? Integer.parseInt(args[0]) : PUERTO);
        System.out.println("Servidor en http://localhost:" + (args.length > 0 ? args[0] : PUERTO) + "/");
    }
}
