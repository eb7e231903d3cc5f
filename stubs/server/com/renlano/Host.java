// The host's part in a run under Robolectric: it plays the Android system and Play services for
// the app, as a device would, and nothing more. It starts the backend stand-in, initialises
// FirebaseApp as the push library's provider does, has Robolectric create and bind RenlaNoService
// when the app binds it, and hands the service a device location.
package com.renlano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.StandIn;

public class Host {
    /** Quito, where the stand-in's places and vehicles are. */
    public static double latitud = -0.1807, longitud = -78.4678;
    public static StandIn backend;

    public static ActivityController<MainActivity> launch() throws Exception {
        backend = StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity.serviceReference = null;
        MainActivity.intent = null;
        // Robolectric then creates and binds the service the app binds, as the system does.
        System.setProperty("robolectric.bindRealServices", "true");
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The device plays any audio it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper, playing the system, until the condition holds. */
    public static void until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            playSystem();
            // The main looper's clock follows the run's time, so delayed work comes due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(40));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Hands the bound service a device location, as Play services would. */
    private static void playSystem() {
        RenlaNoService service = MainActivity.serviceReference;
        if (service == null || service.located) return;
        Location location = new Location("fused");
        location.setLatitude(latitud);
        location.setLongitude(longitud);
        service.onLocationChanged(location);
    }

    /** Ends the run's service and socket, as the system would on closing the app. */
    public static void stop() {
        if (MainActivity.serviceReference != null) MainActivity.serviceReference.stopRuning();
    }
}
