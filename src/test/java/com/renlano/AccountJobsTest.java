/*
 * Robolectric tests of the account flows, driven through the AppRun helpers against the StandIn
 * backend: sign-in with wrong and right keys, registration, key recovery, the status notification
 * and sign-out. Each test starts from the activity and data that AppRun's setup prepares, types
 * into views by id and reads results from message dialogs, views, shared preferences or the
 * notification manager. Waits on asynchronous backend work go through Host.until.
 */
package com.renlano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppRun {

    @Test
    public void signInShowsTheClientAndTheStoredTokenSkipsTheForm() throws Exception {
        // A known phone with a wrong key must be refused, leaving the login form on screen.
        type(R.id.editTextUsuario, MOVIL);
        type(R.id.editTextClave, "otra");
        click(R.id.buttonIngresar);
        assertEquals("Error de autenticación", message());
        assertTrue(shown(R.id.layoutLogin));

        signIn();
        assertEquals("Ana María Pérez", ((TextView) activity.findViewById(R.id.textViewNombreCliente)).getText().toString());
        // The saved "config" preference must hold an "oferta" key once sign-in succeeds.
        assertTrue(activity.getSharedPreferences("appPreferences", Context.MODE_PRIVATE).getString("config", "").contains("\"oferta\""));

        // Destroying the controller and stopping Host before relaunching checks that the saved
        // token alone takes the user past the login form.
        controller.destroy();
        Host.stop();
        activity = Host.launch().get();
        assertFalse(shown(R.id.layoutLogin));
        Host.until(() -> shown(R.id.layoutHome), 15000);
    }

    @Test
    public void registerAcceptsANewPhoneOnce() {
        click(R.id.textViewIrRegistro);
        type(R.id.editTextRegNombre, "Luis Toapanta");
        type(R.id.editTextRegMovil, "0987770001");
        type(R.id.editTextRegEmail, "luis@correo.example");
        type(R.id.editTextRegClave, "secreta");
        click(R.id.buttonRegistrar);
        assertEquals("Registro exitoso. Ya puede ingresar.", message());
        assertTrue(shown(R.id.layoutLogin));

        // The register form is sent again without retyping, so the test relies on the fields still
        // holding the values just accepted.
        click(R.id.textViewIrRegistro);
        click(R.id.buttonRegistrar);
        assertEquals("El usuario ya existe", message());
        assertTrue(shown(R.id.layoutRegistro));
    }

    @Test
    public void recoverPasswordAnswersKnownAndUnknownPhones() {
        click(R.id.textViewIrRecuperar);
        // A phone with no account gets an error, while MOVIL's recovery names the account's stored
        // e-mail.
        type(R.id.editTextRecMovil, "0900000000");
        click(R.id.buttonRecuperar);
        assertEquals("Error de recuperación", message());

        type(R.id.editTextRecMovil, MOVIL);
        click(R.id.buttonRecuperar);
        assertEquals("Le enviamos su clave a ana.perez@correo.example", message());
    }

    @Test
    public void statusNotificationFollowsTheConnection() {
        signIn();
        final NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.until(() -> "Conectado".equals(text(nm)), 15000);
        // Cutting backend connections for account 1 must switch the notification text from
        // Conectado to Desconectado.
        backend.cortarConexiones(1);
        Host.until(() -> "Desconectado".equals(text(nm)), 15000);
    }

    private static String text(NotificationManager nm) {
        // Reads notification 1339 through its Robolectric shadow and returns null while none has
        // been posted, so the waits above just keep polling.
        android.app.Notification n = Shadows.shadowOf(nm).getNotification(1339);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void signOutClosesTheSocketAndForgetsTheToken() {
        signIn();
        // Waits for account 1's socket to be open first, so the later wait proves that signing out
        // closes it.
        Host.until(() -> backend.conectado(1), 15000);
        click(R.id.textViewMenu);
        click(R.id.textViewMenuCerrarSesion);
        assertTrue(shown(R.id.layoutLogin));
        assertNull(activity.getSharedPreferences("appPreferences", Context.MODE_PRIVATE).getString("token", null));
        Host.until(() -> !backend.conectado(1), 15000);
        // The latest wake lock must have been released after sign-out.
        assertFalse("the CPU is let sleep again", org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
