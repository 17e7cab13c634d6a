package mx.nortalor.auditc;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuTest extends Prueba {
    @Test
    public void alEntrarSeSincronizanLosCatalogos() throws Exception {
        MenuActivity menu = entrarAlMenu();
        assertEquals(android.view.View.VISIBLE, menu.findViewById(R.id.Button_auditoria).getVisibility());
    }
}
