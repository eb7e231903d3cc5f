/*
 * Unit-level checks, without sign-in, of how trip history entries, history rows, card rows, card
 * brands and phone sections are built from JSON and model objects. One test changes the default
 * time zone, and it is restored after each test because date formatting depends on it.
 */
package com.renlano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuRulesTest {
    /**
     * Captured when the test instance is created, so zona() can put it back.
     */
    private final TimeZone zona = TimeZone.getDefault();

    @After
    public void zona() {
        TimeZone.setDefault(zona);
    }

    @Test
    public void historyDateIsLocalAndDetailHasDefaults() throws Exception {
        // With the zone at UTC-5, the stored 02:05:31 becomes 21:05 on the previous day, so the
        // stored time is read as UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Guayaquil"));
        // The literal text "null" as destination is treated as absent and gets the default label.
        CHistorialInfo viaje = new CHistorialInfo(new JSONObject().put("fechahora", "2026-11-20T02:05:31").put("dirdestino", "null"));
        assertEquals("19-11-2026 / 21:05", viaje.fechahora);
        assertEquals("No especificado", viaje.dirdestino);
        // Without fechahora the formatted date is empty.
        assertEquals("", new CHistorialInfo(new JSONObject()).fechahora);
        // An empty driver name falls back to a default. The missing rating fields become 5, -1 and
        // 0.
        viaje.addDetalles(new JSONObject().put("nombreapellidosconductor", ""));
        assertEquals("Desconocido", viaje.nombreapellidosconductor);
        assertEquals(5, viaje.calificacion, 0);
        assertEquals(-1, viaje.evaluacion);
        assertEquals(0, viaje.dwloadState);
    }

    @Test
    public void historyRowStateLabels() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<CHistorialInfo> viajes = new ArrayList<>();
        // State 7 maps to Completada, states 4, 6 and 8 to Cancelada, and state 3 to En Proceso.
        // Only the state-7 trip has tarjeta true.
        for (int estado : new int[]{7, 4, 6, 8, 3})
            viajes.add(new CHistorialInfo(new JSONObject().put("idestado", estado).put("tarjeta", estado == 7)));
        ItemAdapter_historial adapter = new ItemAdapter_historial(context, viajes);
        String[] esperado = {"Completada", "Cancelada", "Cancelada", "Cancelada", "En Proceso"};
        for (int i = 0; i < esperado.length; i++) {
            // Passing null as the convertView inflates a fresh row for each position.
            TextView estado = adapter.getView(i, null, new FrameLayout(context)).findViewById(R.id.textViewItemHistorialEstado);
            assertEquals(esperado[i], estado.getText().toString());
        }
        View fila = adapter.getView(0, null, new FrameLayout(context));
        TextView importe = fila.findViewById(R.id.textViewItemHistorialImporte);
        // Row 0, a completed trip with tarjeta true, shows its fare in colorBase6.
        assertEquals("an unpaid card trip shows its fare in red", context.getColor(R.color.colorBase6), importe.getCurrentTextColor());
        // Reusing the same view for row 1 must reset the fare colour. The expected colour is taken
        // from the date field of that same row.
        adapter.getView(1, fila, new FrameLayout(context));
        assertEquals("the row recycled for another trip loses the red", ((TextView) fila.findViewById(R.id.textViewItemHistorialFechaHora)).getCurrentTextColor(),
                importe.getCurrentTextColor());
    }

    @Test
    public void recycledCardRowShowsOnlyItsOwnMarks() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<myCard> cards = new ArrayList<>();
        // Card 0 is status false, Visa and favourite. Card 1 is status true, Diners and not
        // favourite.
        for (String aprobada : new String[]{"false", "true"}) {
            myCard c = new myCard();
            c.card.setStatus(aprobada);
            c.card.setCardType(aprobada.equals("false") ? "Visa" : "Diners");
            c.favorita = aprobada.equals("false");
            cards.add(c);
        }
        // Null for the other two constructor arguments, since only view binding is exercised.
        CCardAdapter adapter = new CCardAdapter(cards, null, null);
        CCardAdapter.ViewHolder fila = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(fila, 0);
        assertEquals(View.VISIBLE, fila.tvCardNoty.getVisibility());
        // Binding card 1 into the same holder must clear what card 0 left behind: the notice
        // becomes GONE, the favourite mark INVISIBLE, and no brand picture remains.
        adapter.onBindViewHolder(fila, 1);
        assertEquals(View.GONE, fila.tvCardNoty.getVisibility());
        assertEquals(View.INVISIBLE, fila.ivFavorita.getVisibility());
        assertNull(fila.ivBrandCard.getDrawable());
    }

    @Test
    public void cardBrandNeedsItsExactName() {
        CCard visa = new CCard();
        // Visa Electron gets the Visa picture, while getType keeps the full name.
        visa.setCardType("Visa Electron");
        assertEquals(R.drawable.icono_31_vi, visa.getDrawableBrand());
        assertEquals("Visa Electron", visa.getType());
        CCard mayusculas = new CCard();
        // Brand names match case-sensitively, so upper-case MASTERCARD gets -1.
        mayusculas.setCardType("MASTERCARD");
        assertEquals(-1, mayusculas.getDrawableBrand());
    }

    @Test
    public void phonesAreGroupedBySectionInOrderOfFirstAppearance() throws Exception {
        RenlaNoService service = new RenlaNoService();
        service.telefonos = new ArrayList<>();
        ArrayList<CTelefono> entrada = new ArrayList<>();
        // Sections arrive as A, B, A. The second A phone joins the first A group instead of
        // starting a new one.
        for (String[] t : new String[][]{{"A", "1"}, {"B", "2"}, {"A", "3"}})
            entrada.add(new CTelefono(new JSONObject().put("seccion", t[0]).put("telefono2", t[1])));
        service.fillSecciones(entrada);
        ArrayList<String> filas = new ArrayList<>();
        // Header rows are written as # plus the section, and phone rows as their telefono2.
        for (CTelefono t : service.telefonos) filas.add(t.header ? "#" + t.seccion : t.telefono2);
        assertEquals(Arrays.asList("#A", "1", "3", "#B", "2"), filas);
        // An empty input empties the list, so rows from the earlier call are not kept.
        service.fillSecciones(new ArrayList<CTelefono>());
        assertEquals(0, service.telefonos.size());
    }
}
