/*
 * Checks fare and offer rules without the UI: CTarifa bands chosen by hour, distance pricing with
 * its minimum and rounding, an offer's distance from the rider and how offers for the pending
 * request are counted. Helpers place a RenlaNoService holding a chosen CTarifa in
 * MainActivity.serviceReference before each CSolicitud is built, and clear() stops and drops that
 * static reference after every test.
 */
package com.renlano;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RideRulesTest {

    /**
     * One hourly band: start and end hour, minimum fare, 1 per km up to 3 km, 0.5 from 3 to 10 km,
     * 0.25 beyond, and a start charge of 1, as the sums below use them.
     */
    static JSONObject horario(int desde, int hasta, double minima) throws Exception {
        return new JSONObject().put("hora_inicio", desde).put("hora_fin", hasta).put("minima", minima)
                .put("unoatreskm", 1).put("tresadiezkm", 0.5).put("diezadelantekm", 0.25).put("arranque", 1);
    }

    static CTarifa tarifa(JSONObject... horarios) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject h : horarios) array.put(h);
        return new CTarifa(new JSONObject().put("horarios", array));
    }

    static void servicioConTarifa(JSONObject... horarios) throws Exception {
        MainActivity.serviceReference = new RenlaNoService();
        MainActivity.serviceReference.tarifa = tarifa(horarios);
    }

    @After
    public void clear() {
        // Only a service with a client is stopped; the reference is cleared either way so it
        // cannot reach the next test.
        if (MainActivity.serviceReference != null && MainActivity.serviceReference.client != null)
            MainActivity.serviceReference.stopRuning();
        MainActivity.serviceReference = null;
    }

    @Test
    public void fareBandsMinimumAndRounding() throws Exception {
        servicioConTarifa(horario(0, 23, 3));
        CSolicitud s = new CSolicitud();
        s.setDistOrigenDestino(12);
        // 12 km: 3 km at 1, 7 at 0.5 and 2 at 0.25, plus 1, giving 8. 5 km gives 3 + 1 + 1 = 5. 1
        // km gives 1 + 1 = 2, raised to the minimum 3.
        assertEquals(3 * 1 + 7 * 0.5 + 2 * 0.25 + 1, s.tempImporte, 1e-9);
        s.setDistOrigenDestino(5);
        assertEquals(3 + 2 * 0.5 + 1, s.tempImporte, 1e-9);
        s.setDistOrigenDestino(1);
        assertEquals(3, s.tempImporte, 1e-9);
        // Each case ends on the multiple of 0.05 at or below the value: 7.625 to 7.60, 7.875 to
        // 7.85, 7.83 to 7.80.
        assertEquals(7.60, s.getRoundedValue(7.625), 1e-9);
        assertEquals(7.85, s.getRoundedValue(7.875), 1e-9);
        assertEquals(7.80, s.getRoundedValue(7.83), 1e-9);
    }

    @Test
    public void tariffOfTheCurrentHourLastMatchWins() throws Exception {
        int hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The band for the current hour has minimum 4 and is followed by a 23-to-0 band with 9; 4
        // is expected at every hour, so the last matching band wins and the 23-to-0 band is not
        // taken.
        servicioConTarifa(horario(0, 23, 2), horario(hora, hora, 4), horario(23, 0, 9));
        assertEquals(4, new CSolicitud().min, 0);
        // A single band that leaves out the current hour, 1 to 1 at midnight and otherwise 0 to
        // the hour before; with no match the first band's minimum is used.
        servicioConTarifa(horario(hora == 0 ? 1 : 0, hora == 0 ? 1 : hora - 1, 4));
        assertEquals("no band matches: the first one", 4, new CSolicitud().min, 0);
    }

    @Test
    public void offerDistanceFromTheRider() throws Exception {
        JSONObject json = new JSONObject().put("idsolicitud", 7).put("valoroferta", 3.5).put("tiempollegada", 4)
                .put("idtaxi", 21).put("lattaxi", -0.1900).put("lngtaxi", -78.4678);
        COfertasConductores oferta = new COfertasConductores(RuntimeEnvironment.getApplication(), json, new LatLng(-0.1807, -78.4678));
        // Same longitude, 0.0093 degrees of latitude apart: about 1.034 km, kept as 1.03 within
        // tolerance and shown with one decimal as 1.0.
        assertEquals(1.03, oferta.distaciaconductor_double, 0.01);
        assertEquals("1.0", oferta.distanciaconductor);
    }

    @Test
    public void offersCountOncePerDriverForThePendingRequest() throws Exception {
        RenlaNoService service = Robolectric.buildService(RenlaNoService.class).create().get();
        MainActivity.serviceReference = service;
        service.ready = true;
        service.tarifa = tarifa(horario(0, 23, 1));
        service.nuevaSolicitud = new CSolicitud();
        service.nuevaSolicitud.idsolicitud = 7;
        // Of five offers only two count: the repeat from taxi 21, the one from taxi 0 and the one
        // for request 8 are dropped, and arrival order is kept, putting taxi 22 second.
        for (Object[] o : new Object[][]{{7, 21}, {7, 21}, {7, 0}, {8, 22}, {7, 22}})
            service.parsePack_1(new JSONObject().put("event", "ofertadelconductor").put("idsolicitud", o[0]).put("idtaxi", o[1]));
        assertEquals(2, service.ofertasConductores.size());
        assertEquals(22, service.ofertasConductores.get(1).taxi.idtaxi);
    }
}
