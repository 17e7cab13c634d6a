package mx.nortalor.auditc;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import mx.nortalor.auditc.mx.blacklight.auditc.ajustes.AjusteInfoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.ajustes.AjustesEscaneoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.ajustes.AjustesEscaneoSinDetalleActivity;

import static mx.nortalor.auditc.EstacionTest.escanear;
import static mx.nortalor.auditc.EstacionTest.estacionDe;
import static org.junit.Assert.assertEquals;

public class AjusteTest extends Prueba {
    static final String PLAYERA3 = "350000007000065000000003", PANTALON_SUR = "350000007000066000000002",
            TENIS = "3500000080000C9000000001", TENIS_SUR = "3500000080000C9000000002",
            GORRA = "35000000900012D000000001";

    /** Menu → ajuste dialog choice → AjusteInfoActivity with Comisionado Sur / Bodega Sur chosen. */
    private static AjusteInfoActivity info(int boton) throws Exception {
        tocar(entrarAlMenu(), R.id.Button_ajuste);
        ShadowDialog.getLatestDialog().findViewById(boton).performClick();
        AjusteInfoActivity a = abrir(AjusteInfoActivity.class, esperarSiguiente());
        elegir(a, R.id.spinner_comionado, 2);
        elegir(a, R.id.spinner_estacion, 1);
        return a;
    }

    private static JsonObject ultimoAjuste() {
        return servidor.tabla("ajustes").get(servidor.tabla("ajustes").size() - 1).getAsJsonObject();
    }

    @Test
    public void conDetalleAjustaLosProductosElegidosDeLaMarca() throws Exception {
        AjusteInfoActivity a = info(R.id.Button_menor_ajuste);
        ((CheckBox) a.findViewById(R.id.checkBoxMarca)).setChecked(true);
        elegir(a, R.id.spinner_marca, 1);
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        a.continuar(null);
        etiquetas(PLAYERA3, TENIS_SUR, PANTALON_SUR);
        AjustesEscaneoActivity e = abrir(AjustesEscaneoActivity.class, esperarSiguiente());
        escanear(e, "2");
        tocar(e, R.id.button_detalle);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(2, ((ListView) d.findViewById(R.id.list_estacion)).getAdapter().getCount());
        ((CheckBox) d.findViewById(R.id.selecCheckB)).setChecked(true);
        d.findViewById(R.id.button_enviar).performClick();
        esperar(() -> (texto(R.string.se_enviaron_con_exito) + 2).equals(toast()));
        assertEquals("detalle", ultimoAjuste().get("tipo").getAsString());
        assertEquals("Nortalor", ultimoAjuste().get("marca").getAsString());
        assertEquals("3", estacionDe(PLAYERA3));
        assertEquals("4", estacionDe(TENIS_SUR));
    }

    @Test
    public void sinDetalleAjustaTodasLasEtiquetas() throws Exception {
        info(R.id.Button_Mayor_ajuste).continuar(null);
        etiquetas(GORRA, TENIS, GORRA);
        AjustesEscaneoSinDetalleActivity e = abrir(AjustesEscaneoSinDetalleActivity.class, esperarSiguiente());
        escanear(e, "2");
        tocar(e, R.id.button_detalle);
        esperar(() -> (texto(R.string.se_enviaron_con_exito) + 2).equals(toast()));
        assertEquals("sindetalle", ultimoAjuste().get("tipo").getAsString());
        assertEquals(2, ultimoAjuste().getAsJsonArray("tags").size());
        assertEquals("3", estacionDe(GORRA));
        assertEquals("ajuste", servidor.uno("movimientos", "epc", TENIS).get("tipo").getAsString());
    }
}
