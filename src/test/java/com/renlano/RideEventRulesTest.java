/*
 * Feeds ride events straight into a RenlaNoService built by Robolectric and checks the CSolicitud
 * state and fare each one leaves behind, plus two separate checks: the clock format of a voice
 * message time and the multipart upload of an audio file. Most tests build rides with solicitud(),
 * place them in enProceso or nuevaSolicitud, then call parsePack_1 or parsePack_2 with a JSON
 * event and read idestado, importe, response or the list back. Each test gets a fresh service from
 * the @Before method, and the @After method calls stopRuning on it.
 */
package com.renlano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StandIn;

@RunWith(RobolectricTestRunner.class)
public class RideEventRulesTest {
    RenlaNoService service;

    @Before
    public void service() {
        // The service is built through Robolectric so its onCreate runs; ready is set to true by
        // hand before any test parses an event.
        service = Robolectric.buildService(RenlaNoService.class).create().get();
        service.ready = true;
    }

    @After
    public void stop() {
        service.stopRuning();
    }

    /**
     * Builds a ride from JSON with the given idsolicitud, tiposervicio and idestado and a nested
     * taxi holding only a driver name, so tests can choose type and state per ride.
     */
    static CSolicitud solicitud(long id, int tiposervicio, int idestado) throws Exception {
        return new CSolicitud(new JSONObject().put("idsolicitud", id).put("tiposervicio", tiposervicio).put("idestado", idestado)
                .put("taxi", new JSONObject().put("nombreapellidosconductor", "Carlos Andrade")));
    }

    @Test
    public void stateTextKeepsTheArrivalOnlyWhileAccepted() throws Exception {
        CSolicitud s = solicitud(1, 2, 3);
        s.stateToShow = "Su vehículo ha llegado";
        assertEquals("Su vehículo ha llegado", s.getStateToShow());
        s.stateToShow = "otro";
        assertEquals("El conductor está en camino", s.getStateToShow());
        s.idestado = 5;
        assertEquals("Viajando", s.getStateToShow());
        s.idestado = 7;
        s.stateToShow = "Completada";
        assertEquals("Completada", s.getStateToShow());
    }

    @Test
    public void taximeterAndFareOnlyForServiceTypesTwoAndThree() throws Exception {
        // Rides with ids 1 to 3 get a tiposervicio equal to their id and all start at idestado 3,
        // so index 0 is the type 1 ride.
        for (int tipo = 1; tipo <= 3; tipo++) service.enProceso.add(solicitud(tipo, tipo, 3));
        for (int id = 1; id <= 3; id++)
            service.parsePack_1(new JSONObject().put("event", "taximetroiniciado").put("idsolicitud", id));
        // Only types 2 and 3 move to idestado 5 on the taximeter event; the type 1 ride stays at
        // 3.
        assertEquals(3, service.enProceso.get(0).idestado);
        assertEquals(5, service.enProceso.get(1).idestado);
        assertEquals(5, service.enProceso.get(2).idestado);
        for (int id = 1; id <= 3; id++)
            service.parsePack_1(new JSONObject().put("event", "serviciocompletado").put("idsolicitud", id).put("importe", 8.5));
        // Completion sets idestado 7 on all three rides, but the 8.5 importe is stored only for
        // types 2 and 3, leaving the type 1 ride at 0.
        for (int i = 0; i < 3; i++) assertEquals(7, service.enProceso.get(i).idestado);
        assertEquals(0, service.enProceso.get(0).importe, 0);
        assertEquals(8.5, service.enProceso.get(1).importe, 0);
        assertEquals(8.5, service.enProceso.get(2).importe, 0);
    }

    @Test
    public void cancelledByTheDriverRemovesOnlyThatRide() throws Exception {
        service.enProceso.add(solicitud(1, 2, 3));
        service.enProceso.add(solicitud(2, 2, 3));
        // An id that matches no ride leaves the list untouched; a matching id removes just that
        // ride and sets the response message.
        service.parsePack_1(new JSONObject().put("event", "serviciocancelado").put("idsolicitud", 9));
        assertEquals(2, service.enProceso.size());
        service.parsePack_1(new JSONObject().put("event", "serviciocancelado").put("idsolicitud", 1));
        assertEquals(1, service.enProceso.size());
        assertEquals(2, service.enProceso.get(0).idsolicitud);
        assertEquals("Servicio cancelado", service.response.msg);
    }

    @Test
    public void acceptedOfferBecomesTheRideShown() throws Exception {
        service.enProceso.add(solicitud(1, 2, 3));
        service.nuevaSolicitud = solicitud(2, 2, 1);
        // Code 1 moves the pending nuevaSolicitud into enProceso at posenproceso and clears it; a
        // second accept with nothing pending gives response code 3.
        service.parsePack_2(new JSONObject().put("event", "aceptaroferta").put("code", 1).put("msg", "ok"));
        assertEquals(2, service.enProceso.get(service.posenproceso).idsolicitud);
        assertNull(service.nuevaSolicitud);
        service.parsePack_2(new JSONObject().put("event", "aceptaroferta").put("code", 1).put("msg", "ok"));
        assertEquals("no request pending", 3, service.response.code);
    }

    @Test
    public void voiceMessageTimeIsOnTheTwentyFourHourClock() {
        java.util.TimeZone zona = java.util.TimeZone.getDefault();
        // Offset from UTC to a zone where it is 15:00: at 20:00 UTC it is -5, giving GMT-5, and at
        // 03:00 UTC it is 12, giving GMT+12. Above 14 it wraps by 24, so at 00:00 UTC 15 becomes
        // -9, a zone at 15:00 of the day before.
        int offset = 15 - java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).get(java.util.Calendar.HOUR_OF_DAY);
        // A zone where it is now three in the afternoon.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT" + (offset > 14 ? offset - 24 : offset >= 0 ? "+" + offset : offset)));
        // The default zone is restored in finally so a failed assertion cannot leave the changed
        // zone for later tests.
        try {
            // The first three characters are 15: only on a 24-hour clock; a 12-hour clock would
            // show 3 or 03 at this time.
            assertEquals("15:", new CMsgData(0, "voz/1.m4a", "").getFormatedTime().substring(0, 3));
        } finally {
            java.util.TimeZone.setDefault(zona);
        }
    }

    @Test
    public void voiceUploadIsMultipartWithoutZeroIds() throws Exception {
        StandIn backend = StandIn.start();
        backend.cargarDatos();
        // -1 marks that no Handler message has arrived yet; the handler stores msg.arg1, which is
        // expected to be 0 for an accepted upload and 1 for a refused one.
        final int[] result = {-1};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = msg.arg1;
            }
        };
        File audio = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voz.m4a");
        byte[] bytes = new byte[2500];
        // The cast wraps i into a repeating byte pattern, so a truncated or reordered upload fails
        // the array comparison.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(audio.toPath(), bytes);
        // The upload carries request id 44 and 0 as the third argument; the backend then holds
        // parts for the file and idsolicitud but none for idtaxi, so the zero id is left out.
        new CHttpsFileUploader("/voz", 44, 0, handler, "t").doStart(new FileInputStream(audio));
        Host.until(() -> result[0] != -1, 10000);
        assertEquals(0, result[0]);
        assertArrayEquals(bytes, backend.archivo("voz/file"));
        assertEquals("44", new String(backend.archivo("voz/idsolicitud"), "UTF-8"));
        assertNull(backend.archivo("voz/idtaxi"));
        // Reset so the wait below needs the second upload's own message instead of passing at once
        // on the first result.
        result[0] = -1;
        // The backend refuses this path, and that refusal must come back as arg1 = 1.
        new CHttpsFileUploader("/sin-ruta", 44, 0, handler, "t").doStart(new FileInputStream(audio));
        Host.until(() -> result[0] != -1, 10000);
        assertEquals("a refused upload is reported", 1, result[0]);
    }
}
