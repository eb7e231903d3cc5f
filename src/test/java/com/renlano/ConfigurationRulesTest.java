/*
 * Checks, without a server, how CPublicidadManager turns an advert list in JSON into parallel
 * lists, and which defaults CConfiguration takes from empty, broken or partial JSON text.
 */
package com.renlano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationRulesTest {

    @Test
    public void advertsStartAnywhereButKeepTheirOrderAndDefaults() throws Exception {
        JSONArray images = new JSONArray();
        // Four valid adverts with ids 1 to 4. Their time is given in seconds: the advert with time
        // 3 is later expected as 3000.
        for (int i = 1; i <= 4; i++) images.put(new JSONObject().put("idpublicidad", i).put("title", "t" + i).put("time", i));
        // Of these two malformed entries, the lists end up with exactly one extra row: id -1 with
        // empty title and url and time 0.
        images.put("no es un objeto");
        images.put(new JSONObject());
        // Repeated ten times because the starting advert is not fixed, yet every run must keep the
        // same cyclic order.
        for (int vez = 0; vez < 10; vez++) {
            CPublicidadManager p = new CPublicidadManager(RuntimeEnvironment.getApplication(), new JSONObject().put("images", images));
            assertTrue(p.ready);
            assertEquals(5, p.listId.size());
            // Doubling the list lets any rotation be read as one slice. For example, with listId
            // [3,4,-1,1,2], the doubled list read from the index of 1 gives [1,2,3,4,-1].
            List<Long> vuelta = new ArrayList<>(p.listId);
            vuelta.addAll(p.listId);
            int inicio = vuelta.indexOf(1L);
            assertEquals(Arrays.asList(1L, 2L, 3L, 4L, -1L), vuelta.subList(inicio, inicio + 5));
            int vacio = p.listId.indexOf(-1L);
            assertEquals("", p.listTitle.get(vacio));
            assertEquals("", p.listUrl.get(vacio));
            assertEquals(0, (int) p.listTime.get(vacio));
            assertEquals(3000, (int) p.listTime.get(p.listId.indexOf(3L)));
            assertEquals("t3", p.listImg.get(p.listId.indexOf(3L)).getCaption());
        }
        // Without an images key the manager does not become ready.
        assertFalse(new CPublicidadManager(RuntimeEnvironment.getApplication(), new JSONObject()).ready);
    }

    @Test
    public void configurationDefaults() {
        // Empty JSON keeps the defaults: offers and taximeter on, the other features off,
        // tiempooferta 90 and no advert object.
        CConfiguration vacia = new CConfiguration("{}");
        assertTrue(vacia.enableOfertas);
        assertTrue(vacia.enableTaximetro);
        assertFalse(vacia.enableYapa || vacia.enablePactadas || vacia.enableCardPayment || vacia.enableRecargas);
        assertEquals(90, vacia.tiempooferta);
        assertEquals("", vacia.urlPromociones);
        assertNull(vacia.jsonObjectPublicidad);
        // Text that is not JSON gives false flags and 0 rather than those defaults.
        CConfiguration rota = new CConfiguration("no es json");
        assertFalse(rota.enableOfertas || rota.enableTaximetro);
        assertEquals(0, rota.tiempooferta);
        // When both keys are present, tiempooferta follows tiemposolicitud, so 45 wins over the
        // explicit 10.
        assertEquals(45, new CConfiguration("{\"tiemposolicitud\":45,\"tiempooferta\":10}").tiempooferta);
    }
}
