/*
 * Runs the reverse geocoder CGetAddr and the PlacesAutoCompleteAdapter against the backend started
 * in backend(). A shared service reference is set before each test and cleared after it.
 */
package com.renlano;

import static org.junit.Assert.assertEquals;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StandIn;

@RunWith(RobolectricTestRunner.class)
public class GeocodingRulesTest {
    @Before
    public void backend() throws Exception {
        // A service with a token must be in place before the geocoding classes run. The static
        // field is reset afterwards so later tests start without one.
        StandIn.start();
        MainActivity.serviceReference = new RenlaNoService();
        MainActivity.serviceReference.token = "sin-sesion";
    }

    @After
    public void clear() {
        MainActivity.serviceReference = null;
    }

    @Test
    public void addressUsesTheDistrictWithoutALocality() {
        // A point whose answer has no locality, so the expected text starts with the district
        // name, then a dash, then the street.
        final CGetAddr addr = new CGetAddr(new LatLng(-0.1290, -78.3570), RuntimeEnvironment.getApplication());
        Host.until(() -> addr.finished, 15000);
        assertEquals("Tababela - Vía Tababela - Aeropuerto Mariscal Sucre", addr.addrResult);
    }

    @Test
    public void noPlaceFoundGivesOneNoSuggestionsRow() throws Exception {
        final PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(RuntimeEnvironment.getApplication());
        // A query with no matches still yields exactly one row, a placeholder whose place id is
        // "0".
        adapter.getFilter().filter("Zzyzx");
        Host.until(() -> adapter.getItemCount() == 1, 15000);
        assertEquals("No hay sugerencias", adapter.getItem(0).address.toString());
        assertEquals("0", adapter.getItem(0).placeId.toString());

        adapter.getFilter().filter("Plaza");
        // Waits until the main looper has a task queued, so that the publishing step can be run
        // one task at a time.
        org.robolectric.shadows.ShadowLooper ui = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
        while (ui.isIdle()) Thread.sleep(20);
        // The answer reaches the filter's thread; the rows shown change only when published.
        ui.runOneTask();
        // Half a second later the old placeholder is still the first row, which shows the new
        // results were not yet published.
        Thread.sleep(500);
        assertEquals("No hay sugerencias", adapter.getItem(0).address.toString());
        // Finally waits for the new results to replace the placeholder.
        Host.until(() -> adapter.getItem(0).address.toString().startsWith("Plaza Grande"), 15000);
    }
}
