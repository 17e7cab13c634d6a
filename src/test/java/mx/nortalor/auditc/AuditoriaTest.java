/*
 * Robolectric tests that drive the audit screens against a fake server whose tables are filled
 * from a seed JSON before each test. Most tests start from the menu and open the pending list.
 * From there they go to the Focalizada summary and scan screens, the General scan screen,
 * creation, history, scan lists, finish and físico/teórico screens. Each step reads the Intent the
 * previous screen started and opens the next activity with it. The server tables are edited before
 * or checked after the UI runs. The static helpers chain: pendientes feeds elegir, which feeds
 * resumen, focalizada and general, and textos turns any set of TextViews into one "a|b|" string
 * for single-line assertions.
 */
package mx.nortalor.auditc;

import android.content.Intent;
import android.view.View;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.adapterEscaneoGral;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.AuditoriaEscaneosActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.FisicoTeoricoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.Focalizada.AuditoriaFinActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.Focalizada.AuditoriaResumenActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.Focalizada.FocalizadaActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.General.AuditoriaGeneralEscaneoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.GeneralDetalleActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.inicio.AuditoriaHistorialActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.inicio.AuditoriaPendienteActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.inicio.CrearAuditoriaActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ResumenGeneral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuditoriaTest extends Prueba {
    /** Each test starts from the seed data. */
    @Before
    public void semilla() throws Exception {
        // The seed path can be overridden with the system property "semilla". Each top-level key
        // becomes a table in servidor.datos, and JsonObject.add replaces a member with the same
        // key, so a seed table wins over whatever a previous run left under that name.
        JsonObject s = JsonParser.parseReader(new FileReader(System.getProperty("semilla", "stubs/server/seed.json"))).getAsJsonObject();
        for (String k : s.keySet()) {
            servidor.datos.add(k, s.get(k));
        }
    }

    /** Menu → auditoría: the pending list once loaded with n rows. */
    static AuditoriaPendienteActivity pendientes(int n) throws Exception {
        // Enters through the main menu, so each screen is reached with the Intent the app itself
        // built, not one assembled here.
        tocar(entrarAlMenu(), R.id.Button_auditoria);
        AuditoriaPendienteActivity a = abrir(AuditoriaPendienteActivity.class, siguiente());
        ListView l = a.findViewById(R.id.list_auditorias_pendientes);
        // The count must match n exactly. A list that settles at any other size never satisfies
        // the wait.
        esperar(() -> l.getAdapter().getCount() == n);
        return a;
    }

    /** Row i of a list, as its adapter builds it. */
    static View fila(ListView l, int i) {
        // Passing a null convertView makes the adapter build a fresh row. Other tests pass an
        // earlier row instead, to check that a recycled view does not keep the previous row's
        // values.
        return l.getAdapter().getView(i, null, l);
    }

    /** The texts of these views, each followed by '|'. */
    static String textos(Object v, int... ids) {
        // Accepts a View or an Activity. For an activity the search starts at its window's decor
        // view, and any other type fails the cast.
        View r = v instanceof View ? (View) v : ((android.app.Activity) v).getWindow().getDecorView();
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            // Each id must name a TextView under r. An empty text adds nothing before its bar, so
            // "|" means one empty field and "Luis||||" means four fields with only the first
            // filled.
            b.append(((TextView) r.findViewById(id)).getText()).append('|');
        }
        return b.toString();
    }

    /** Taps row i of the pending list and returns the Intent it starts. */
    static Intent elegir(AuditoriaPendienteActivity a, int i) {
        ListView l = a.findViewById(R.id.list_auditorias_pendientes);
        // The row is built by fila and is not attached to the list, so this click only works
        // because the adapter puts the listener on ly_auditoria inside each row it returns.
        fila(l, i).findViewById(R.id.ly_auditoria).performClick();
        return siguiente();
    }

    @Test
    public void pendientesListaYAbreSegunTipo() throws Exception {
        AuditoriaPendienteActivity a = pendientes(2);
        ListView l = a.findViewById(R.id.list_auditorias_pendientes);
        int[] ids = {R.id.txtTipoAuditoria, R.id.txt_lugar, R.id.txt_producto, R.id.txt_marca, R.id.txt_fecha, R.id.txt_comisionado};
        // Row 0 is the seeded Focalizada audit, and all six fields of its row are checked in
        // order.
        assertEquals("Focalizada|Bodega Centro|Playera Azul|Nortalor|2030-01-15 10:00:00|Comisionado Centro|", textos(fila(l, 0), ids));
        assertEquals("General|", textos(fila(l, 1), R.id.txtTipoAuditoria));
        // The screen opened depends on the row's type: Focalizada goes to the summary and General
        // goes to the General scan screen.
        assertEquals(AuditoriaResumenActivity.class.getName(), elegir(a, 0).getComponent().getClassName());
        assertEquals(AuditoriaGeneralEscaneoActivity.class.getName(), elegir(a, 1).getComponent().getClassName());
    }

    @Test
    public void sinAuditoriasAvisaEnPendientesYEnHistorial() throws Exception {
        // Replaces the seeded audits table with an empty array, so both the pending and history
        // requests come back with no rows.
        servidor.datos.add("auditorias", new com.google.gson.JsonArray());
        tocar(entrarAlMenu(), R.id.Button_auditoria);
        AuditoriaPendienteActivity a = abrir(AuditoriaPendienteActivity.class, siguiente());
        // With no rows, the only visible effect is a toast carrying this string, so the wait polls
        // the last toast.
        esperar(() -> texto(R.string.auditorias_pendientes).equals(toast()));
        tocar(a, R.id.button_historial);
        abrir(AuditoriaHistorialActivity.class, siguiente());
        esperar(() -> texto(R.string.auditorias_historial).equals(toast()));
    }

    @Test
    public void historialListaLasRealizadas() throws Exception {
        tocar(pendientes(2), R.id.button_historial);
        AuditoriaHistorialActivity h = abrir(AuditoriaHistorialActivity.class, siguiente());
        ListView l = h.findViewById(R.id.list_auditorias_pendientes);
        // The seed holds one finished audit, and the history screen reuses the pending list's
        // ListView id.
        esperar(() -> l.getAdapter().getCount() == 1);
        assertEquals("Focalizada|Bodega Sur|Pantalón Negro|Comisionado Sur|", textos(fila(l, 0), R.id.txtTipoAuditoria, R.id.txt_lugar, R.id.txt_producto, R.id.txt_comisionado));
    }

    /** Picks the item with this text in a spinner and lets its listener run. */
    static void elegir(Spinner sp, String texto) throws Exception {
        for (int i = 0; i < sp.getAdapter().getCount(); i++) {
            // Items are compared to the exact string, leading spaces included (" Comisionado
            // Centro"). When several items match, the last one stays selected.
            if (sp.getAdapter().getItem(i).equals(texto)) {
                // animate=false selects the item without waiting for an animation before the
                // listener is called.
                sp.setSelection(i, false);
            }
        }
        // The always-true condition only gives pending main-thread work, such as the spinner's
        // listener, a chance to run. The assertion then fails if no item matched.
        esperar(() -> true);
        assertEquals(texto, sp.getSelectedItem());
    }

    @Test
    public void crearAuditoriaLaMuestraEnPendientes() throws Exception {
        tocar(pendientes(2), R.id.button_agregar_auditoria);
        CrearAuditoriaActivity c = abrir(CrearAuditoriaActivity.class, siguiente());
        elegir((Spinner) c.findViewById(R.id.sp_tipo_auditoria), "General");
        elegir((Spinner) c.findViewById(R.id.sp_lugar), " Comisionado Centro");
        elegir((Spinner) c.findViewById(R.id.sp_estacion), "Piso Centro");
        elegir((Spinner) c.findViewById(R.id.sp_marca), "Rivera");
        Spinner productos = c.findViewById(R.id.sp_producto);
        // The product spinner fills only after type, place, station and brand are chosen. Rivera
        // yields two entries.
        esperar(() -> productos.getAdapter().getCount() == 2);
        elegir(productos, "Tenis Blanco");
        tocar(c, R.id.btn_crear);
        // Creating the audit returns to the pending list through an Intent that may come later, so
        // esperarSiguiente is used instead of siguiente.
        AuditoriaPendienteActivity a = abrir(AuditoriaPendienteActivity.class, esperarSiguiente());
        assertEquals(texto(R.string.crear_auditoria), toast());
        ListView l = a.findViewById(R.id.list_auditorias_pendientes);
        // The two seeded audits plus the new one make three rows, and the new audit is at index 2.
        esperar(() -> l.getAdapter().getCount() == 3);
        assertEquals("General|Piso Centro|Tenis Blanco|Rivera|Comisionado Centro|",
                textos(fila(l, 2), R.id.txtTipoAuditoria, R.id.txt_lugar, R.id.txt_producto, R.id.txt_marca, R.id.txt_comisionado));
    }

    @Test
    public void crearConLaMarcaAntesYOtroComisionadoDespues() throws Exception {
        tocar(pendientes(2), R.id.button_agregar_auditoria);
        CrearAuditoriaActivity c = abrir(CrearAuditoriaActivity.class, siguiente());
        Spinner lugar = c.findViewById(R.id.sp_lugar), estaciones = c.findViewById(R.id.sp_estacion), productos = c.findViewById(R.id.sp_producto);
        elegir((Spinner) c.findViewById(R.id.sp_tipo_auditoria), "General");
        elegir((Spinner) c.findViewById(R.id.sp_marca), "Rivera");
        // Here the place is chosen after the brand, so the products reload once the place changes.
        // The wait checks that both orders fill the product list.
        elegir(lugar, " Comisionado Sur");
        esperar(() -> productos.getCount() == 2);
        elegir(estaciones, "Piso Sur");
        elegir(productos, "Tenis Blanco");
        // Changing the commissioner again must reset the stations. The next two asserts check that
        // the station spinner's count follows its new adapter and that it is back on the
        // "seleccionar" placeholder.
        elegir(lugar, " Comisionado Centro");
        assertEquals(estaciones.getAdapter().getCount(), estaciones.getCount());
        assertEquals(texto(R.string.seleccionar), estaciones.getSelectedItem());
        // The products reload for the new place, so Tenis Blanco has to be picked again.
        esperar(() -> productos.getCount() == 2);
        elegir(productos, "Tenis Blanco");
        tocar(c, R.id.btn_crear);
        AuditoriaPendienteActivity a = abrir(AuditoriaPendienteActivity.class, esperarSiguiente());
        ListView l = a.findViewById(R.id.list_auditorias_pendientes);
        esperar(() -> l.getAdapter().getCount() == 3);
        // The station was left on the placeholder, so the created row shows an empty place. The
        // check starts at txt_lugar and expects a leading bar.
        assertEquals("|Tenis Blanco|Rivera|Comisionado Centro|", textos(fila(l, 2), R.id.txt_lugar, R.id.txt_producto, R.id.txt_marca, R.id.txt_comisionado));
    }

    @Test
    public void crearSueltaElProductoAlCambiarDeMarca() throws Exception {
        tocar(pendientes(2), R.id.button_agregar_auditoria);
        CrearAuditoriaActivity c = abrir(CrearAuditoriaActivity.class, siguiente());
        Spinner marcas = c.findViewById(R.id.sp_marca), productos = c.findViewById(R.id.sp_producto);
        elegir((Spinner) c.findViewById(R.id.sp_lugar), " Comisionado Centro");
        elegir(marcas, "Rivera");
        // Rivera yields two products and Nortalor three. The second wait checks that the list was
        // rebuilt for the new brand.
        esperar(() -> productos.getCount() == 2);
        elegir(productos, "Tenis Blanco");
        elegir(marcas, "Nortalor");
        esperar(() -> productos.getCount() == 3);
        // After the brand change the earlier product is dropped and the selection falls back to
        // the placeholder.
        assertEquals(texto(R.string.seleccionar), productos.getSelectedItem());
    }

    @Test
    public void errorSinJsonCierraLaEsperaYAvisa() throws Exception {
        tocar(entrarAlMenu(), R.id.Button_auditoria);
        Intent i = siguiente();
        // The same checks run once for each value handed to caido: PAGINA and the empty string.
        for (String pagina : new String[]{PAGINA, ""}) {
            caido(pagina, () -> {
                // One Intent, taken from the menu tap, is reused to open three different screens.
                // Each of them must close its waiting dialog when the answer is bad.
                abrir(AuditoriaPendienteActivity.class, i);
                esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
                abrir(AuditoriaHistorialActivity.class, i);
                esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
                CrearAuditoriaActivity c = abrir(CrearAuditoriaActivity.class, i);
                elegir((Spinner) c.findViewById(R.id.sp_lugar), " Comisionado Centro");
                elegir((Spinner) c.findViewById(R.id.sp_marca), "Rivera");
                esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
                // Filling the product list under a bad answer shows the "matenimiento" toast.
                // Creating the audit then shows error_crear_auditoria.
                assertEquals(texto(R.string.matenimiento), toast());
                tocar(c, R.id.btn_crear);
                esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
                assertEquals(texto(R.string.error_crear_auditoria), toast());
                return null;
            });
        }
    }

    @Test
    public void sinTipoLaFilaQuedaVaciaYAbreLaGeneral() throws Exception {
        // Edits the pending audit with id 2 in the served data, so its row arrives without a type.
        servidor.uno("auditorias", "id", 2).remove("tipoauditoria");
        // A copy of finished audit 3, saved under id 5 and without a type, gives the history list
        // a second row. The copy leaves record 3 untouched.
        JsonObject realizada = servidor.uno("auditorias", "id", 3).deepCopy();
        realizada.addProperty("id", 5);
        realizada.remove("tipoauditoria");
        servidor.tabla("auditorias").add(realizada);
        AuditoriaPendienteActivity a = pendientes(2);
        ListView l = a.findViewById(R.id.list_auditorias_pendientes);
        // Row 1 is built over row 0's view. Its empty type must overwrite the "Focalizada" left
        // there.
        assertEquals("|", textos(l.getAdapter().getView(1, fila(l, 0), l), R.id.txtTipoAuditoria));
        tocar(a, R.id.button_historial);
        AuditoriaHistorialActivity h = abrir(AuditoriaHistorialActivity.class, siguiente());
        // The untyped row still opens the General scan screen, since any type other than
        // Focalizada leads there. The pending activity a is still tapped here after the history
        // screen was opened.
        assertEquals(AuditoriaGeneralEscaneoActivity.class.getName(), elegir(a, 1).getComponent().getClassName());
        ListView lh = h.findViewById(R.id.list_auditorias_pendientes);
        esperar(() -> lh.getAdapter().getCount() == 2);
        assertEquals("|", textos(lh.getAdapter().getView(1, fila(lh, 0), lh), R.id.txtTipoAuditoria));
    }

    /**
     * Two tag readings, each made of two comma-separated values. The General tests store only the
     * part before the comma.
     */
    static final String TAG1 = "350000007000065000000001,E28011600000000000002001", TAG2 = "350000007000065000000002,E28011600000000000002002";
    /**
     * Field order used for the summary counts: scanned, valid, not valid, expected.
     */
    static final int[] CONTEOS = {R.id.txt_prod_escaneado, R.id.txt_producto_valido, R.id.txt_producto_novalido, R.id.txt_prod_esperados};

    /** The summary of the pending Focalizada audit A.0001. */
    static AuditoriaResumenActivity resumen() throws Exception {
        // Row 0 of the seeded pending list is the Focalizada audit, so its Intent opens the
        // summary.
        return abrir(AuditoriaResumenActivity.class, elegir(pendientes(2), 0));
    }

    @Test
    public void resumenMuestraLaAuditoriaYSuUltimoEscaneo() throws Exception {
        AuditoriaResumenActivity r = resumen();
        assertEquals("Focalizada|Comisionado Centro|Bodega Centro|Playera Azul|Nortalor|",
                textos(r, R.id.txt_tipo, R.id.txt_comicionado, R.id.txt_estacion, R.id.txt_modelo, R.id.txt_marca));
        // The seeded last scan gives 1 scanned, 1 valid, 0 not valid and 2 expected.
        assertEquals("1|1|0|2|", textos(r, CONTEOS));
    }

    /** From the summary to the focalizada scan screen. */
    static FocalizadaActivity focalizada() throws Exception {
        tocar(resumen(), R.id.button_auditoria);
        return abrir(FocalizadaActivity.class, siguiente());
    }

    /** Reads the tag in the field and waits for the server's answer. */
    static void leer(FocalizadaActivity f, String tag) throws Exception {
        etiquetas(tag);
        // Clearing the field first means the wait below ends on this read's answer, not on a dto
        // left by an earlier read.
        f.focalizadaDto = null;
        tocar(f, R.id.button_leerTag);
        esperar(() -> f.focalizadaDto != null);
    }

    /** Sends the scan and opens the summary it leads to three seconds later. */
    static AuditoriaResumenActivity enviar(FocalizadaActivity f) throws Exception {
        // The record count is taken before tapping, so the wait ends only after exactly one new
        // scan record is stored.
        int n = servidor.tabla("escaneos_auditoria").size();
        tocar(f, R.id.button_enviar);
        esperar(() -> servidor.tabla("escaneos_auditoria").size() == n + 1);
        Intent[] i = new Intent[1];
        // The summary is started after a delay. Each attempt advances the main looper by three
        // seconds and then checks for a started Intent. The one-element array lets the lambda hand
        // that Intent out.
        esperar(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return (i[0] = siguiente()) != null;
        });
        return abrir(AuditoriaResumenActivity.class, i[0]);
    }

    @Test
    public void focalizadaLeeValidaYEnvia() throws Exception {
        FocalizadaActivity f = focalizada();
        // This first reading leaves a dialog open, which must be closed before the next read.
        leer(f, "350000007000066000000001,E28011600000000000002004");
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.imageView_cerrar).performClick();
        leer(f, TAG1);
        // Each characteristic is followed by ", ", so the text ends with a comma and a space.
        assertEquals("Nortalor|Playera Azul|Talla:M, Color:Negro, |", textos(f, R.id.txt_marca, R.id.txt_producto, R.id.txt_caracteristicas));
        ((CheckBox) f.findViewById(R.id.chk_validar)).setChecked(true);
        // Sending one validated read raises scanned from 1 to 2. Valid, not valid and expected
        // stay at 1, 0 and 2.
        assertEquals("2|1|0|2|", textos(enviar(f), CONTEOS));
    }

    @Test
    public void focalizadaCuentaCadaProductoUnaVezYNoLeeSinTag() throws Exception {
        FocalizadaActivity f = focalizada();
        // With no tag in the field, the tap only shows msg_tid and makes no request, so
        // focalizadaDto stays null.
        tocar(f, R.id.button_leerTag);
        assertEquals(texto(R.string.msg_tid), toast());
        assertEquals(null, f.focalizadaDto);
        CheckBox c = f.findViewById(R.id.chk_validar);
        leer(f, TAG1);
        c.setChecked(true);
        leer(f, TAG2);
        c.setChecked(true);
        // TAG2 is checked and then unchecked, so of the two reads only TAG1 stays validated.
        c.setChecked(false);
        escribir(f, R.id.edt_comentarios, "dudoso");
        enviar(f);
        JsonObject e = servidor.uno("escaneos_auditoria", "id", 3);
        // The stored record shows that split: escaneados "2", aescanear "1" and noescaneados "1",
        // with the comment typed above. The order of members in the JSON string is part of the
        // check.
        assertEquals("{\"id\":3,\"auditoria_id\":1,\"tipo\":\"Focalizada\",\"total\":\"2\",\"escaneados\":\"2\",\"aescanear\":\"1\",\"noescaneados\":\"1\",\"comentarios\":\"dudoso\"}", e.toString());
    }

    @Test
    public void focalizadaNoDejaLogoNiCaracteristicasDelTagAnterior() throws Exception {
        FocalizadaActivity f = focalizada();
        leer(f, TAG1);
        android.widget.ImageView logo = f.findViewById(R.id.overlapImage);
        // TAG1's brand has a logo. The test removes that logo and empties TAG2's characteristics
        // before the second read.
        assertTrue(logo.getDrawable() != null);
        servidor.uno("marcas", "id", 7).remove("logo");
        servidor.uno("tags", "id", 2).add("caracteristicas", new com.google.gson.JsonArray());
        leer(f, TAG2);
        // After the second read the ImageView still holds a BitmapDrawable, but its bitmap is
        // null. The cast fails if a different drawable is set.
        assertEquals(null, ((android.graphics.drawable.BitmapDrawable) logo.getDrawable()).getBitmap());
        assertEquals("Playera Azul||", textos(f, R.id.txt_producto, R.id.txt_caracteristicas));
    }

    @Test
    public void focalizadaSinLectorNoLee() throws Exception {
        // This property is set before the screen opens. A tap on read is then expected to leave
        // focalizadaDto null.
        System.setProperty("uhf.ausente", "true");
        FocalizadaActivity f = focalizada();
        tocar(f, R.id.button_leerTag);
        assertEquals(null, f.focalizadaDto);
    }


    /** True while no dialog that the test showed is still up. */
    static boolean sinAvisos() {
        // getShownDialogs lists every dialog shown so far. The result is true when none of them is
        // still up, including when none was ever shown.
        return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing);
    }

    @Test
    public void focalizadaSinServidorCierraSusAvisos() throws Exception {
        FocalizadaActivity f = focalizada();
        etiquetas(TAG1);
        // A null value is included here. For it the test expects two conexion_internet toasts, one
        // for the read and one for the send. For PAGINA and "" it expects no toast at all.
        for (String pagina : new String[]{null, PAGINA, ""}) {
            caido(pagina, () -> {
                // Resetting per pass makes the toast count and the last toast belong to this pass
                // alone.
                org.robolectric.shadows.ShadowToast.reset();
                tocar(f, R.id.button_leerTag);
                esperar(() -> sinAvisos());
                tocar(f, R.id.button_enviar);
                esperar(() -> sinAvisos());
                assertEquals(pagina == null ? 2 : 0, org.robolectric.shadows.ShadowToast.shownToastCount());
                assertEquals(pagina == null ? texto(R.string.conexion_internet) : null, toast());
                return null;
            });
        }
    }

    @Test
    public void escaneosDeLaAuditoria() throws Exception {
        // Calls the click handler directly. The null View argument is never needed to open the
        // scan list.
        resumen().escaneos(null);
        AuditoriaEscaneosActivity e = abrir(AuditoriaEscaneosActivity.class, siguiente());
        ListView l = e.findViewById(R.id.list_pedidos);
        esperar(() -> l.getAdapter() != null);
        assertEquals(1, l.getAdapter().getCount());
        // The seeded scan row shows 2 scanned, 1 valid and type Focalizada. The first field is
        // txt_escaneo.
        assertEquals("2|1|1|Focalizada|", textos(fila(l, 0), R.id.txt_escaneo, R.id.txt_prod_escaneados, R.id.txt_producto_validos, R.id.txt_tipo));
    }

    @Test
    public void escaneosConPasarelaCierraElAviso() throws Exception {
        resumen().escaneos(null);
        Intent i = siguiente();
        for (String pagina : new String[]{PAGINA, ""}) {
            caido(pagina, () -> {
                abrir(AuditoriaEscaneosActivity.class, i);
                // Each bad answer must leave no dialog showing on the scan list.
                esperar(() -> sinAvisos());
                return null;
            });
        }
    }

    @Test
    public void escaneoSinContarDejaSuFilaEnBlanco() throws Exception {
        // A copy of scan 1, stored as id 9 without "escaneados", adds a second row to the list.
        JsonObject s = servidor.uno("escaneos_auditoria", "id", 1).deepCopy();
        s.addProperty("id", 9);
        s.remove("escaneados");
        servidor.tabla("escaneos_auditoria").add(s);
        resumen().escaneos(null);
        ListView l = abrir(AuditoriaEscaneosActivity.class, siguiente()).findViewById(R.id.list_pedidos);
        esperar(() -> l.getAdapter() != null);
        // Row 1 is built over row 0's view, so the old scanned count must be blanked, not kept.
        assertEquals("|", textos(l.getAdapter().getView(1, fila(l, 0), l), R.id.txt_prod_escaneados));
    }

    @Test
    public void finalizarFocalizadaLaPasaAlHistorial() throws Exception {
        tocar(resumen(), R.id.button_enviar);
        AuditoriaFinActivity f = abrir(AuditoriaFinActivity.class, siguiente());
        // The finish screen shows the auditor and the same four counts as the summary: 1, 1, 0, 2.
        assertEquals("Luis|1|1|0|2|", textos(f, R.id.txt_auditor, R.id.txt_prod_escaneado, R.id.txt_producto_valido, R.id.txt_producto_novalido, R.id.txt_prod_esperados));
        escribir(f, R.id.edt_comentarios, "Completa");
        tocar(f, R.id.button_enviar);
        AuditoriaPendienteActivity a = abrir(AuditoriaPendienteActivity.class, esperarSiguiente());
        ListView l = a.findViewById(R.id.list_auditorias_pendientes);
        // Only the General audit is left pending.
        esperar(() -> l.getAdapter().getCount() == 1);
        assertEquals("General|", textos(fila(l, 0), R.id.txtTipoAuditoria));
        // Two audits are in state 4 afterwards: the seeded finished one and A.0001.
        assertEquals(2, servidor.donde("auditorias", "idestadoauditoria", 4).size());
        assertEquals("Completa", servidor.uno("auditorias", "id", 1).get("comentariosauditoria").getAsString());
    }

    /** The Intent with its audit's station, product and brand lists emptied. */
    static Intent sinListas(Intent i) {
        // The audit travels as a Serializable extra. The edited object is put back so the Intent
        // carries the empty lists whether or not getSerializableExtra returned a copy.
        mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil m = (mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil) i.getSerializableExtra("AuditoriaMovil");
        m.setEstacion(new ArrayList<>());
        m.setProducto(new ArrayList<>());
        m.setMarca(new ArrayList<>());
        return i.putExtra("AuditoriaMovil", m);
    }

    @Test
    public void finalizarFocalizadaSinListasNiServidorSeQueda() throws Exception {
        tocar(resumen(), R.id.button_enviar);
        AuditoriaFinActivity f = abrir(AuditoriaFinActivity.class, sinListas(siguiente()));
        // With the lists empty, station, model and brand show as empty while the auditor is still
        // shown.
        assertEquals("Luis||||", textos(f, R.id.txt_auditor, R.id.txt_estacion, R.id.txt_modelo, R.id.txt_marca));
        // Three bad answers are tried: a JSON 502 error body, PAGINA and an empty body. Each must
        // end in noguardarA with no dialog left up.
        for (String pagina : new String[]{"{\"status\":502,\"error\":\"Bad Gateway\"}", PAGINA, ""}) {
            caido(pagina, () -> {
                org.robolectric.shadows.ShadowToast.reset();
                tocar(f, R.id.button_enviar);
                esperar(() -> texto(R.string.noguardarA).equals(toast()));
                assertTrue(sinAvisos());
                return null;
            });
        }
        // After all three failures the finish screen must still be open.
        assertEquals(false, f.isFinishing());
    }

    /** The General audit A.0002 once its expected EPCs arrived. */
    static AuditoriaGeneralEscaneoActivity general() throws Exception {
        AuditoriaGeneralEscaneoActivity g = abrir(AuditoriaGeneralEscaneoActivity.class, elegir(pendientes(2), 1));
        // The expected EPC total appears once the server answers. Audit A.0002 expects two.
        esperar(() -> textos(g, R.id.txt_total_epc).equals("2|"));
        return g;
    }

    /** Runs the inventory loop over these tags until n are counted. */
    static void inventario(AuditoriaGeneralEscaneoActivity g, int n, String... tags) throws Exception {
        etiquetas(tags);
        // The first tap starts the loop and the second stops it. In between, the wait requires
        // txtTotal to read exactly n.
        tocar(g, R.id.button_leerTag);
        esperar(() -> textos(g, R.id.txtTotal).equals(n + "|"));
        tocar(g, R.id.button_leerTag);
    }

    /** Taps Finalizar and confirms it. */
    static void finalizar(AuditoriaGeneralEscaneoActivity g) {
        tocar(g, R.id.button_finalizar);
        // Finalizar only asks first. The confirm button in the latest dialog does the work.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.button_confirmar).performClick();
    }

    /**
     * Field order for the General counters: read total, existing, surplus, expected EPCs still
     * missing.
     */
    static final int[] GENERAL = {R.id.txtTotal, R.id.txt_item_existente, R.id.txt_items_sobrantes, R.id.txt_total_epc};

    @Test
    public void generalCuentaYFinaliza() throws Exception {
        AuditoriaGeneralEscaneoActivity g = general();
        // Three tags are offered but the total stops at 2: TAG1 counts as existing, "…003" as
        // surplus, and one of the two expected EPCs is still missing, giving "2|1|1|1|".
        inventario(g, 2, TAG1, "350000007000065000000003", "350000007000066000000001");
        assertEquals("2|1|1|1|", textos(g, GENERAL));
        finalizar(g);
        AuditoriaPendienteActivity a = abrir(AuditoriaPendienteActivity.class, esperarSiguiente());
        assertEquals(texto(R.string.fin_auditoria), toast());
        ListView l = a.findViewById(R.id.list_auditorias_pendientes);
        esperar(() -> l.getAdapter().getCount() == 1);
        // Finishing the General audit leaves only the Focalizada one pending.
        assertEquals("Focalizada|", textos(fila(l, 0), R.id.txtTipoAuditoria));
        JsonObject au = servidor.uno("auditorias", "id", 2);
        // The stored EPCs are TAG1's text before the comma, and the surplus array holds "…003".
        assertEquals("[\"350000007000065000000001\"][\"350000007000065000000003\"]", au.get("epcexisten") + "" + au.get("epcsobrantes"));
    }

    @Test
    public void generalEnviaLosSobrantesLeidosTrasEncontrarTodos() throws Exception {
        AuditoriaGeneralEscaneoActivity g = general();
        inventario(g, 2, TAG1, "350000007000065000000003");
        // The second round adds TAG2 and one more surplus tag. The totals reach 4 with both
        // expected EPCs found (0 missing), and both surplus reads from the two rounds are sent.
        inventario(g, 4, TAG2, "350000007000065000000004");
        assertEquals("4|2|2|0|", textos(g, GENERAL));
        finalizar(g);
        esperarSiguiente();
        assertEquals(2, servidor.uno("auditorias", "id", 2).getAsJsonArray("epcsobrantes").size());
    }

    @Test
    public void generalNoCuentaDosVecesNiFinalizaSinRed() throws Exception {
        AuditoriaGeneralEscaneoActivity g = general();
        // The same tag read twice counts once. Reading TAG1 again in the next round adds only
        // TAG2, for a total of 2.
        inventario(g, 1, TAG1, TAG1);
        inventario(g, 2, TAG1, TAG2);
        assertEquals("2|2|0|0|", textos(g, GENERAL));
        red(false);
        // The finally block turns the network back on even if finalizar throws, so the assertions
        // below and later steps run with it on.
        try {
            finalizar(g);
        } finally {
            red(true);
        }
        assertEquals(texto(R.string.conexion_internet), toast());
        // The audit stays in state 1, since nothing was sent.
        assertEquals(1, servidor.uno("auditorias", "id", 2).get("idestadoauditoria").getAsInt());
    }

    @Test
    public void generalSinLectorNiListasNoFalla() throws Exception {
        // Set before opening, and the station, product and brand lists are emptied, so the screen
        // must still load and react to taps.
        System.setProperty("uhf.ausente", "true");
        AuditoriaGeneralEscaneoActivity g = abrir(AuditoriaGeneralEscaneoActivity.class, sinListas(elegir(pendientes(2), 1)));
        esperar(() -> textos(g, R.id.txt_total_epc).equals("2|"));
        tocar(g, R.id.button_leerTag);
        // The button text stays on leerTag, since no reading started.
        assertEquals(texto(R.string.leerTag) + "|", textos(g, R.id.button_leerTag));
        tocar(g, R.id.imageview_info);
        // The info dialog shows the commissioner and leaves station, model and brand empty.
        assertEquals("Comisionado Centro||||", textos(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                R.id.txt_comicionado, R.id.txt_estacion, R.id.txt_modelo, R.id.txt_marca));
    }

    @Test
    public void generalDejaDeLeerAlSalir() throws Exception {
        // An ActivityController is used instead of abrir so the test can destroy the activity
        // itself.
        org.robolectric.android.controller.ActivityController<AuditoriaGeneralEscaneoActivity> c =
                org.robolectric.Robolectric.buildActivity(AuditoriaGeneralEscaneoActivity.class, elegir(pendientes(2), 1)).setup();
        esperar(() -> textos(c.get(), R.id.txt_total_epc).equals("2|"));
        etiquetas(TAG1);
        // The block handed to lecturaTermina starts a read, presses back and destroys the
        // activity.
        lecturaTermina(() -> {
            tocar(c.get(), R.id.button_leerTag);
            c.get().onBackPressed();
            return c.destroy();
        });
    }

    @Test
    public void generalSinServidorAvisaQueNoFinalizo() throws Exception {
        Intent i = elegir(pendientes(2), 1);
        AuditoriaGeneralEscaneoActivity g = abrir(AuditoriaGeneralEscaneoActivity.class, i);
        esperar(() -> textos(g, R.id.txt_total_epc).equals("2|"));
        for (String pagina : new String[]{PAGINA, ""}) {
            caido(pagina, () -> {
                // The first loop reopens the screen with the same Intent under each bad answer and
                // only requires that no dialog is left showing.
                abrir(AuditoriaGeneralEscaneoActivity.class, i);
                esperar(() -> sinAvisos());
                return null;
            });
        }
        for (String pagina : new String[]{null, PAGINA, ""}) {
            caido(pagina, () -> {
                org.robolectric.shadows.ShadowToast.reset();
                finalizar(g);
                // For finishing, null expects the conexion_internet toast and the other values
                // expect noguardarA.
                esperar(() -> texto(pagina == null ? R.string.conexion_internet : R.string.noguardarA).equals(toast()));
                return null;
            });
        }
        assertEquals(false, g.isFinishing());
    }

    /** The General row's extras plus the products read and the summary, as adapterEscaneoGral hands them on. */
    static Intent conProductos() throws Exception {
        // Gson parses this compact JSON leniently, so unquoted keys and single-quoted strings are
        // accepted. It builds one product with two EPCs for audit 2.
        ArrayList<ProductoModel> p = new Gson().fromJson("[{id:1,nombre:'Playera Azul',marca:'Nortalor',idauditoria:2,"
                + "epcs:['350000007000065000000001','350000007000065000000002']}]", new com.google.gson.reflect.TypeToken<ArrayList<ProductoModel>>() {}.getType());
        // An empty ResumenGeneral is sent along with the products.
        return elegir(pendientes(2), 1).putExtra("ProductoModels", p).putExtra("ResumenGeneral", new ResumenGeneral());
    }

    @Test
    public void fisicoTeoricoEnviaLoVisto() throws Exception {
        FisicoTeoricoActivity f = abrir(FisicoTeoricoActivity.class, conProductos());
        ListView l = f.findViewById(R.id.list_fisico_teorico);
        View v = fila(l, 0);
        // The scanned column shows 2, the number of EPCs in the product. The brand is shown in
        // txt_caracteristica.
        assertEquals("Playera Azul|Nortalor|2|", textos(v, R.id.txt_producto, R.id.txt_caracteristica, R.id.txt_escaneados));
        ((TextView) v.findViewById(R.id.edt_visto)).setText("3");
        f.enviar(null);
        // Right after enviar the screen is still open. It finishes only once the answer arrives,
        // so the next wait covers that.
        assertEquals(false, f.isFinishing());
        esperar(() -> f.isFinishing());
        assertTrue(sinAvisos());
        JsonObject r = servidor.tabla("fisico_teorico").get(0).getAsJsonObject();
        // The stored record holds idauditoria 2, cantidad 2 (the scanned EPCs) and vistas 3 (the
        // typed value). These print without quotes, so all three are JSON numbers.
        assertEquals("2 2 3", r.get("idauditoria") + " " + r.get("cantidad") + " " + r.get("vistas"));
    }

    @Test
    public void fisicoTeoricoSinServidorSeQuedaYAvisa() throws Exception {
        FisicoTeoricoActivity f = abrir(FisicoTeoricoActivity.class, conProductos());
        for (String pagina : new String[]{null, PAGINA, ""}) {
            caido(pagina, () -> {
                org.robolectric.shadows.ShadowToast.reset();
                f.enviar(null);
                // Every case, null included, must end in intenta_de_nuevo with no dialog left up,
                // and the screen must stay open.
                esperar(() -> texto(R.string.intenta_de_nuevo).equals(toast()));
                assertTrue(sinAvisos());
                return null;
            });
        }
        assertEquals(false, f.isFinishing());
    }

    @Test
    public void generalDetalleListaLosEpcs() throws Exception {
        Intent i = conProductos();
        // The first product of the list is also passed alone as "productoModel" for the detail
        // screen.
        i.putExtra("productoModel", ((List<ProductoModel>) i.getSerializableExtra("ProductoModels")).get(0));
        GeneralDetalleActivity d = abrir(GeneralDetalleActivity.class, i);
        assertEquals("Playera Azul|Nortalor|", textos(d, R.id.txt_producto, R.id.txt_marca));
        ListView l = d.findViewById(R.id.list_escaneo);
        assertEquals(2, l.getAdapter().getCount());
        // One row per EPC, in list order, so row 1 shows the second EPC.
        assertEquals("350000007000065000000002|", textos(fila(l, 1), R.id.txt_item));
    }

    @Test
    public void filaSinMarcaNoGuardaElProductoAnterior() throws Exception {
        List<ProductoModel> p = new Gson().fromJson("[{id:1,nombre:'Playera Azul',marca:'Nortalor',epcs:['350000007000065000000001']},"
                + "{id:2,nombre:'Sin marca',epcs:['350000007000065000000002']}]", new com.google.gson.reflect.TypeToken<ArrayList<ProductoModel>>() {}.getType());
        // The adapter is built directly with a null for every argument after the context, so no
        // screen or listener state comes into play.
        adapterEscaneoGral a = new adapterEscaneoGral(p, RuntimeEnvironment.getApplication(), null, null, null, null);
        ListView l = new ListView(RuntimeEnvironment.getApplication());
        // Row 1 is built over row 0's view.
        View v = a.getView(1, a.getView(0, null, l), l);
        // The product has no brand, and product, brand and items are all expected empty, with
        // nothing kept from "Playera Azul".
        assertEquals("|||", textos(v, R.id.txt_producto, R.id.txt_marca, R.id.txt_items));
        // performClick returns false when no click listener is set, so the row without a brand
        // must not be clickable.
        assertFalse(v.findViewById(R.id.ly_escaneo_general).performClick());
    }
}
