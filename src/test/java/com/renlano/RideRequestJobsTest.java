/*
 * Checks the request side of the app end to end: vehicles near the rider on the map, a ride
 * request with its fare, waiting and cancelling, the case with no vehicle near, offers listed,
 * raised and accepted, and agreed routes. Each test signs in through AppRun, acts on views and
 * compares screen text and the service's nuevaSolicitud with what the backend stored. style and
 * drawnAt read the home map's style, where each vehicle has a source named vehiculo_ plus its taxi
 * id.
 */
package com.renlano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.Style;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RideRequestJobsTest extends AppRun {

    Style style() {
        return ((MapView) activity.findViewById(R.id.mapViewHome)).getMap().getStyle();
    }

    /**
     * Position last written for that taxi; the style and its vehiculo_ source must exist, or the
     * call chain throws.
     */
    Point drawnAt(long idtaxi) {
        return (Point) style().getSource("vehiculo_" + idtaxi).getFeature().geometry();
    }

    @Test
    public void nearbyVehiclesAreDrawnAndMove() throws Exception {
        signIn();
        Host.until(() -> style() != null && style().getSource("vehiculo_22") != null, 15000);
        // Taxi 22 must be drawn while no layer exists for taxi 23.
        assertNull(style().getLayer("ly_vehiculo_23"));
        pickDestination("Plaza", "Plaza Grande");
        backend.mover(22, -0.1850, -78.4710);
        Host.until(() -> drawnAt(22).latitude() == -0.1850, 15000);
        assertEquals(-78.4710, drawnAt(22).longitude(), 0);
    }

    @Test
    public void askForARideWaitAndCancel() throws Exception {
        signIn();
        Host.until(() -> text(R.id.textViewOrigen).equals("Quito - Avenida de los Shyris - Parque La Carolina"), 15000);
        pickDestination("Ejido", "Parque El Ejido");
        CSolicitud s = MainActivity.serviceReference.nuevaSolicitud;
        // Everything but digits and dots is stripped from the fare label, so a text such as $3.25
        // parses to 3.25; that must equal tempImporte, which must in turn be at least min.
        assertEquals(s.tempImporte, Double.parseDouble(text(R.id.textViewTarifa).replaceAll("[^0-9.]", "")), 0);
        assertTrue(s.tempImporte >= s.min);

        click(R.id.buttonSolicitar);
        Host.until(() -> shown(R.id.layoutEspera) && text(R.id.textViewEspera).contains("Esperando ofertas"), 15000);
        // The id of the backend's newest request must match the pending request held by the
        // service.
        long id = backend.ultimaSolicitud(1);
        assertEquals(id, MainActivity.serviceReference.nuevaSolicitud.idsolicitud);
        assertEquals("Parque El Ejido Avenida Patria Quito", backend.solicitud(id).getString("dirdestino"));

        // Cancelling before any offer clears nuevaSolicitud and marks the request idestado 4.
        click(R.id.buttonCancelarSolicitud);
        assertEquals("Servicio cancelado", message());
        assertTrue(shown(R.id.layoutSolicitar));
        assertNull(MainActivity.serviceReference.nuevaSolicitud);
        assertEquals(4, backend.solicitud(id).getInt("idestado"));
    }

    @Test
    public void noVehicleNearTheOrigin() throws Exception {
        // A position with no vehicle near; the finally block writes back -0.1807, -78.4678 even
        // when an assertion fails, so later tests start from that origin.
        Host.latitud = -1.6700;
        Host.longitud = -78.6500;
        try {
            signIn();
            pickDestination("Plaza", "Plaza Grande");
            click(R.id.buttonSolicitar);
            assertEquals("Sin vehículos", message());
            assertTrue(shown(R.id.layoutSolicitar));
        } finally {
            Host.latitud = -0.1807;
            Host.longitud = -78.4678;
        }
    }

    @Test
    public void offersAreListedRaisedAndAccepted() throws Exception {
        signIn();
        pickDestination("Estadio", "Estadio Olímpico");
        click(R.id.buttonSolicitar);
        Host.until(() -> shown(R.id.layoutEspera), 15000);
        long id = backend.ultimaSolicitud(1);

        // The raised offer of 4.50 must be stored as the request's importe.
        type(R.id.editTextOferta, "4.50");
        click(R.id.buttonSubirOferta);
        assertEquals("Su nueva oferta fue enviada a los conductores", message());
        assertEquals(4.5, backend.solicitud(id).getDouble("importe"), 0);

        // Offers arrive from taxis 21 and 22; the list shows them in arrival order, so row 1 is
        // taxi 22's offer at $5.00.
        backend.ofertar(id, 21, 4.5, 3);
        backend.ofertar(id, 22, 5.0, 6);
        final ListView ofertas = activity.findViewById(R.id.listViewOfertas);
        Host.until(() -> ofertas.getChildCount() == 2, 15000);
        View fila = ofertas.getChildAt(1);
        assertEquals("María Guamán", ((TextView) fila.findViewById(R.id.textViewAdapterNombre)).getText().toString());
        assertEquals("$5.00", ((TextView) fila.findViewById(R.id.textViewAdapterValor)).getText().toString());

        // Accepting assigns taxi 22 on the backend, and that offer's arrival time of 6 reappears
        // in the status text.
        fila.findViewById(R.id.buttonAdapterAceptar).performClick();
        Host.until(() -> shown(R.id.layoutEnProceso), 15000);
        assertEquals("María Guamán", text(R.id.textViewConductor));
        assertEquals("El conductor está en camino - llega en 6 min", text(R.id.textViewEstado));
        assertEquals(22, backend.solicitud(id).getLong("idtaxi"));
    }

    @Test
    public void agreedRouteFillsTheRequest() throws Exception {
        signIn();
        // Both agreed routes must be loaded before the list is opened; row 1 is the second route,
        // whose addresses and 6.50 fare fill nuevaSolicitud.
        Host.until(() -> MainActivity.serviceReference.cliente.listPactadas.size() == 2, 15000);
        click(R.id.buttonPactadas);
        ListView rutas = activity.findViewById(R.id.listViewPactadas);
        rutas.performItemClick(rutas.getChildAt(1), 1, 1);
        CSolicitud s = MainActivity.serviceReference.nuevaSolicitud;
        assertEquals("Oficinas Comercial Andes", s.dirorigen);
        assertEquals("Plaza Grande", s.dirdestino);
        assertEquals(6.5, s.tempImporte, 0);
        assertEquals("Tarifa pactada: $6.50", text(R.id.textViewTarifa));
        assertNotNull(activity.findViewById(R.id.buttonSolicitar));
    }
}
