/*
 * Drives the whole app through AppRun and its backend from a ride already in progress to its end:
 * following the driver on the map, choosing the ride from the menu, cancelling from either side,
 * paying in cash or by card, rating, the panic alert and voice messages. Each test starts with
 * rideInProgress(), then pushes backend events or clicks views and checks the screen text, the
 * layout shown, the messages and what the backend recorded for the request id. taxiOnMap and
 * findRating read state out of the map style and out of a dialog's view tree.
 */
package com.renlano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RideProgressJobsTest extends AppRun {

    /**
     * Reads the position last written to the taxi_enproceso source of the home map's style; the
     * style must be loaded and that source added, or the call chain throws.
     */
    Point taxiOnMap() {
        return (Point) ((MapView) activity.findViewById(R.id.mapViewHome)).getMap().getStyle()
                .getSource("taxi_enproceso").getFeature().geometry();
    }

    @Test
    public void rideInProgressFollowsTheDriverUntilHeCancels() throws Exception {
        long id = rideInProgress();
        assertEquals("Kia Rio PCD-5678 - 4.9(87)", text(R.id.textViewVehiculo));
        assertEquals("El conductor está en camino - llega en 6 min", text(R.id.textViewEstado));
        final CTaxi taxi = MainActivity.serviceReference.enProceso.get(0).taxi;
        final ImageView foto = activity.findViewById(R.id.imageViewConductor);
        // The photo is compared by identity with taxi.foto, so the view must show that same Bitmap
        // object, not a copy.
        Host.until(() -> foto.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) foto.getDrawable()).getBitmap() == taxi.foto, 15000);

        // Moving taxi 22 must reach the map source; its latitude is compared exactly with the
        // value sent.
        backend.mover(22, -0.1820, -78.4690);
        Host.until(() -> taxiOnMap().latitude() == -0.1820, 15000);
        // Arrival and taximeter events change the status text in that order, and the driver's
        // cancel then ends the ride mid-trip and returns to the request layout.
        backend.llegue(id);
        Host.until(() -> text(R.id.textViewEstado).startsWith("Su vehículo ha llegado"), 15000);
        backend.iniciarTaximetro(id);
        Host.until(() -> text(R.id.textViewEstado).equals("Viajando"), 15000);

        backend.cancelarPorConductor(id);
        assertEquals("Servicio cancelado", message());
        assertTrue(shown(R.id.layoutSolicitar));
    }

    @Test
    public void rideChosenFromTheMenuAndCancelledByTheRider() throws Exception {
        long id = rideInProgress();
        // The in-progress list is opened from the menu; once its single row is clicked, no
        // fragment is left and the ride's layout shows.
        click(R.id.textViewMenu);
        click(R.id.textViewMenuEnProceso);
        final ListView lista = activity.findViewById(R.id.listViewSolicitudesEnProceso);
        Host.until(() -> lista.getChildCount() == 1, 5000);
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        Host.until(() -> activity.getSupportFragmentManager().getFragments().isEmpty(), 5000);
        assertTrue(shown(R.id.layoutEnProceso));

        click(R.id.buttonCancelarServicio);
        assertEquals("Servicio cancelado", message());
        assertTrue(shown(R.id.layoutSolicitar));
        // A cancel by the rider leaves the request at idestado 4 on the backend.
        assertEquals(4, backend.solicitud(id).getInt("idestado"));
    }

    @Test
    public void driverPhotoStaysOnItsOwnRowWhenTheListIsScrolled() throws Exception {
        rideInProgress();
        final CTaxi taxi = MainActivity.serviceReference.enProceso.get(0).taxi;
        // The first ride's photo download has to reach dwloadState 2 before the other rows are
        // added, so a bitmap exists that a recycled row could keep.
        Host.until(() -> taxi.dwloadState == 2, 15000);
        // Fourteen rides with ids 101 to 114 and no photo data make 15 rows in all.
        for (int i = 1; i <= 14; i++)
            MainActivity.serviceReference.enProceso.add(new CSolicitud(new org.json.JSONObject().put("idsolicitud", 100 + i)
                    .put("taxi", new org.json.JSONObject().put("nombreapellidosconductor", "Conductor " + i))));
        menu(R.id.textViewMenuEnProceso);
        final ListView lista = activity.findViewById(R.id.listViewSolicitudesEnProceso);
        // Selecting the last row scrolls the photo row, position 0, off screen once the first
        // visible position passes 0.
        lista.setSelection(14);
        Host.until(() -> lista.getFirstVisiblePosition() > 0, 5000);
        // A further 1.5 s of wall time passes before the rows are checked, so a bitmap set late
        // still shows up; the 5000 limit only bounds that wait.
        final long fin = System.currentTimeMillis() + 1500;
        Host.until(() -> System.currentTimeMillis() > fin, 5000);
        // No visible row may show the first ride's Bitmap, since that ride is off screen; each
        // row's drawable must be a BitmapDrawable for the cast to succeed.
        for (int i = 0; i < lista.getChildCount(); i++) {
            android.graphics.drawable.Drawable d = ((ImageView) lista.getChildAt(i).findViewById(R.id.imageViewEnProcesoDriverFoto)).getDrawable();
            assertFalse("row " + (lista.getFirstVisiblePosition() + i), ((BitmapDrawable) d).getBitmap() == taxi.foto);
        }
    }

    @Test
    public void tripEndsPaidInCashAndTheDriverIsRated() throws Exception {
        long id = rideInProgress();
        // The arguments reappear in the summary as fare 7.50, waiting time 00:03:00, distance 4.20
        // Km, cash 6.50 and yapa 1.00, each amount with two decimals.
        backend.completar(id, 7.5, "00:03:00", 4.2, 6.5, 1.0);
        Host.until(() -> shown(R.id.layoutFin), 15000);
        assertEquals("Servicio finalizado\nTarifa: $7.50\nDistancia: 4.20 Km\nTiempo de espera: 00:03:00\nEfectivo: $6.50"
                + "\nYapa: $1.00\nForma de pago: Paga en efectivo", text(R.id.textViewResumen));

        click(R.id.buttonPagarEfectivo);
        assertEquals("Pago en efectivo registrado", message());
        assertTrue(backend.solicitud(id).getBoolean("pagado"));
        // Paying in cash marks the request paid and opens the rating dialog; the rating of 4 set
        // in it reaches the backend as evaluacion.
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rating.isShowing());
        findRating(rating.getWindow().getDecorView()).setRating(4);
        answer(rating, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Gracias por calificar a su conductor", message());
        assertEquals(4, backend.solicitud(id).getInt("evaluacion"));
        assertTrue(shown(R.id.layoutSolicitar));
    }

    /**
     * Depth-first search of a view tree in child order: returns the view itself if it is a
     * RatingBar, else the first RatingBar found among its children, or null when there is none.
     */
    static RatingBar findRating(android.view.View v) {
        if (v instanceof RatingBar) return (RatingBar) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                RatingBar r = findRating(((android.view.ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    @Test
    public void cardPaymentIsRefusedByTheStandInPayerUntilTestCodeApprovesIt() throws Exception {
        long id = rideInProgress();
        addCard("4111111111111111", "Visa");
        assertEquals("Tarjeta adicionada satisfactoriamente", message());
        backend.completar(id, 9.0, "00:00:00", 5.0, 9.0, 0);
        Host.until(() -> shown(R.id.layoutFin), 15000);
        click(R.id.buttonPagarTarjeta);
        // Two messages with the same refusal text are expected, and the request stays unpaid with
        // the end layout still shown.
        assertEquals("No se pudo procesar el pago", message());
        assertEquals("No se pudo procesar el pago", message());
        // optBoolean gives false when pagado is missing, so this passes whether the backend wrote
        // false or nothing.
        assertFalse(backend.solicitud(id).optBoolean("pagado"));
        assertTrue(shown(R.id.layoutFin));

        // Verifying the payment while it is still unpaid reports that the service is not paid.
        click(R.id.buttonVerificarPago);
        assertEquals("El servicio no está pagado", message());

        backend.pagosConTarjetaAprobados = true;
        // The approval flag is put back in finally so a failed assertion cannot leave card
        // payments approved beyond this test.
        try {
            click(R.id.buttonPagarTarjeta);
            assertEquals("Pago realizado", message());
            assertTrue(backend.solicitud(id).getBoolean("pagado"));
            assertTrue(shown(R.id.layoutSolicitar));
        } finally {
            backend.pagosConTarjetaAprobados = false;
        }
    }

    @Test
    public void panicAlertReachesTheCentral() throws Exception {
        long id = rideInProgress();
        click(R.id.buttonPanico);
        assertEquals("Alerta enviada. La central ha sido notificada.", message());
        // The newest alert is the last one in the list; it must carry the ride id, tipoalerta 1
        // and the rider's latitude from Host, compared exactly.
        org.json.JSONObject alerta = backend.alertas.get(backend.alertas.size() - 1);
        assertEquals(id, alerta.getLong("idsolicitud"));
        assertEquals(1, alerta.getInt("tipoalerta"));
        assertEquals(Host.latitud, alerta.getDouble("lat"), 0);
    }

    @Test
    public void voiceMessagesArePlayedAndSent() throws Exception {
        long id = rideInProgress();
        // The incoming voice message must show the playing label and then hide it, leaving
        // playstate 2 on the first stored message.
        backend.voz(id, new byte[]{1, 2, 3});
        Host.until(() -> shown(R.id.textViewReproduciendo), 15000);
        Host.until(() -> !shown(R.id.textViewReproduciendo), 15000);
        assertEquals(2, MainActivity.serviceReference.voiceMessageHandler.DataMessages.get(0).playstate);

        long t = SystemClock.uptimeMillis();
        // Press and release are dispatched 900 ms apart in event time; the file written between
        // them holds the bytes the backend must receive, together with the ride id and taxi 22.
        activity.findViewById(R.id.buttonVoz).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        byte[] voz = "grabación del micrófono".getBytes("UTF-8");
        Files.write(new File(activity.getFilesDir(), "voz.m4a").toPath(), voz);
        activity.findViewById(R.id.buttonVoz).dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("OK", message());
        assertArrayEquals(voz, backend.archivo("voz/file"));
        assertEquals(String.valueOf(id), new String(backend.archivo("voz/idsolicitud"), "UTF-8"));
        assertEquals("22", new String(backend.archivo("voz/idtaxi"), "UTF-8"));
    }
}
