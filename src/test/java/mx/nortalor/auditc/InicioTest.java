/*
 * Checks that the app's launcher entry resolves to `LoginActivity` and that the login screen has
 * its email, password and sign-in views. It uses the plain Robolectric runner and does not extend
 * `Prueba`.
 */
package mx.nortalor.auditc;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {
    @Test
    public void elLanzadorAbreElInicioDeSesion() {
        // Restricting the query to this package leaves out other apps' launchers; the first match
        // is taken.
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("mx.nortalor.auditc");
        String actividad = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(lanzador, 0).get(0).activityInfo.name;
        assertEquals(LoginActivity.class.getName(), actividad);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.email));
        assertNotNull((EditText) login.findViewById(R.id.password));
        assertNotNull((Button) login.findViewById(R.id.email_sign_in_button));
    }
}
