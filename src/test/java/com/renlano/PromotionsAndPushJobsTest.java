/*
 * Checks adverts and push messages in the running app. Adverts load after sign-in, rotate after
 * their own display time and open their page, and the promotions menu opens its page. A push token
 * is stored, then sent to the backend after sign-in, and incoming data is posted as a
 * notification.
 */
package com.renlano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PromotionsAndPushJobsTest extends AppRun {

    @Test
    public void advertsRotateByTheirTimeAndOpenTheirPage() throws Exception {
        // A file placed in the cache dir beforehand must be gone once adverts reload at sign-in.
        File enCache = new File(activity.getCacheDir(), "publicidad-vieja.png");
        assertTrue(enCache.createNewFile());
        signIn();
        assertFalse("the cache is cleared where adverts reload", enCache.exists());
        assertTrue(shown(R.id.layoutPublicidad));
        String primero = text(R.id.textViewPublicidad);
        final ImageView imagen = activity.findViewById(R.id.imageViewPublicidad);
        Host.until(() -> imagen.getDrawable() != null, 10000);

        // Measures how long the first advert stays before the text changes. Its time is 5000 or
        // 8000 ms depending on which advert came first, with 50 ms early and 200 ms late allowed:
        // for 5000, anything from 4950 to 5200 passes.
        long desde = SystemClock.uptimeMillis();
        Host.until(() -> !text(R.id.textViewPublicidad).equals(primero), 20000);
        long duro = SystemClock.uptimeMillis() - desde;
        long tiempo = primero.equals("Viaja seguro") ? 5000 : 8000;
        assertTrue(duro + " ms", duro >= tiempo - 50 && duro <= tiempo + 200);

        // Clicking the advert opens its page with ACTION_VIEW, and which page depends on the first
        // advert.
        click(R.id.layoutPublicidad);
        Intent abierta = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abierta.getAction());
        assertEquals(primero.equals("Viaja seguro") ? "https://app-server.example/yapa.html" : "https://app-server.example/seguridad.html",
                abierta.getDataString());

        // The promotions menu entry opens its own page.
        click(R.id.textViewMenu);
        click(R.id.textViewMenuPromociones);
        assertEquals("https://app-server.example/promociones.html", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pushTokenIsStoredAndSentAndMessagesAreNotified() throws Exception {
        RenlaNoFirebaseMessagingService push = Robolectric.buildService(RenlaNoFirebaseMessagingService.class).create().get();
        // A token received before sign-in is kept in appPreferences as fireCloudToken, and the
        // backend has it once the user signs in.
        push.onNewToken("token-push-1");
        assertEquals("token-push-1", activity.getSharedPreferences("appPreferences", Context.MODE_PRIVATE).getString("fireCloudToken", ""));
        signIn();
        Host.until(() -> backend.pushTokens.contains("token-push-1"), 10000);

        // The title and content data fields become the title and text of the notification posted
        // with id 1.
        push.onMessageReceived(new RemoteMessage.Builder("renlano@fcm").addData("title", "Promoción").addData("content", "Viaja gratis hoy").build());
        Notification n = Shadows.shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertNotNull(n);
        assertEquals("Promoción", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Viaja gratis hoy", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
