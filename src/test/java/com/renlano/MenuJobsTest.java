/*
 * Drives the signed-in app through three menu entries (trip history, payment cards and phone
 * numbers) using the AppRun helpers, and checks both the screens and the data the backend stores.
 * Each test signs in first, then opens its entry from the menu. Host.until waits for the
 * asynchronous loads, and two tests end by checking that the fragment list is empty again.
 */
package com.renlano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.mapboxsdk.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest extends AppRun {

    /**
     * True once every fragment has been removed; used to confirm that leaving a screen closed it.
     */
    boolean noFragment() {
        return activity.getSupportFragmentManager().getFragments().isEmpty();
    }

    @Test
    public void tripHistoryWithDetailAndRatingFromIt() throws Exception {
        signIn();
        menu(R.id.textViewMenuHistorial);
        // The history list must exist and hold exactly two rows before a row is clicked.
        Host.until(() -> activity.findViewById(R.id.listViewHistorial) != null
                && ((ListView) activity.findViewById(R.id.listViewHistorial)).getChildCount() == 2, 15000);
        ListView lista = activity.findViewById(R.id.listViewHistorial);
        // Clicking the first row opens that trip's detail. The wait covers the layout, the rate
        // button and the driver field together.
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        Host.until(() -> shown(R.id.layoutDetallesHistorial) && shown(R.id.buttonHistorialCalificar)
                && text(R.id.textViewDetHistorialConductor).equals("María Guamán"), 15000);
        assertEquals("Completada", text(R.id.textViewDetHistorialEstado));
        assertEquals("PCD-5678", text(R.id.textViewDetHistorialPlaca));
        assertEquals("Plaza Grande", text(R.id.textViewItemDetHistorialDestino));
        // The destination layer can only be looked up after the map style has been set.
        Host.until(() -> ((MapView) activity.findViewById(R.id.mapViewDetHistorial)).getMap().getStyle() != null, 5000);
        assertTrue(((MapView) activity.findViewById(R.id.mapViewDetHistorial)).getMap().getStyle().getLayer("destino_ly_id") != null);

        click(R.id.buttonHistorialCalificar);
        Host.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        assertEquals("Califique a su conductor", org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Answering positively stores evaluacion 5 for trip 51 in the backend and hides the rate
        // button afterwards.
        answer(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Gracias por calificar a su conductor", message());
        assertEquals(5, backend.solicitud(51).getInt("evaluacion"));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonHistorialCalificar).getVisibility());

        // The exit layout closes the detail screen, leaving no fragment.
        click(R.id.layoutHistSalir);
        Host.until(this::noFragment, 5000);
    }

    /**
     * The RecyclerView that holds one row per card.
     */
    RecyclerView cards() {
        return activity.findViewById(R.id.my_recycler_view);
    }

    /**
     * A row counts as the favourite only when its mark icon is VISIBLE. INVISIBLE or GONE both
     * count as not favourite.
     */
    boolean favorita(int row) {
        return cards().getChildAt(row).findViewById(R.id.imageViewMarkFavorita).getVisibility() == View.VISIBLE;
    }

    @Test
    public void paymentCardsAddFavouriteAndDelete() throws Exception {
        signIn();
        menu(R.id.textViewMenuTarjetas);
        // With no cards yet, the empty-state layout is shown.
        Host.until(() -> shown(R.id.layoutNoCard), 15000);

        // The first card added becomes the favourite on its own.
        addCard("4111111111111111", "Visa");
        assertEquals("Tarjeta adicionada satisfactoriamente", message());
        Host.until(() -> cards().getChildCount() == 1, 15000);
        assertTrue("a single card is the favourite", favorita(0));
        addCard("5500000000000004", "Mastercard");
        assertEquals("Tarjeta adicionada satisfactoriamente", message());
        // Adding the same number a second time is refused, so the list settles at two cards.
        addCard("5500000000000004", "Mastercard");
        assertEquals("La tarjeta ya existe", message());
        Host.until(() -> cards().getChildCount() == 2, 15000);
        assertTrue(favorita(0));
        // Only the last four digits are shown, with the rest masked in groups of four.
        assertEquals("XXXX XXXX XXXX 0004", ((TextView) cards().getChildAt(1).findViewById(R.id.textViewCardNumber)).getText().toString());

        // Tapping a non-favourite row asks to make it the favourite. After that, the mark moves to
        // it, and its last four digits are saved under preferida in appPreferences.
        cards().getChildAt(1).performClick();
        assertEquals("¿Usar la tarjeta terminada en 0004 como favorita?", message());
        Host.until(() -> favorita(1) && !favorita(0), 5000);
        assertEquals("0004", activity.getSharedPreferences("appPreferences", Context.MODE_PRIVATE).getString("preferida", ""));

        // Deleting the favourite asks first and then reports success. The one card left becomes
        // the favourite.
        cards().getChildAt(0).findViewById(R.id.imageViewDeleteCard).performClick();
        assertEquals("¿Desea eliminar la tarjeta?", message());
        assertEquals("Tarjeta eliminada satisfactoriamente", message());
        Host.until(() -> cards().getChildCount() == 1 && favorita(0), 15000);

        // The back key also closes the card screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.until(this::noFragment, 5000);
    }

    @Test
    public void callCentrePhonesGroupedBySection() {
        signIn();
        // Waits for the service to hold all five phone rows after sign-in, so that the screen does
        // not open on an empty list.
        Host.until(() -> MainActivity.serviceReference.telefonos.size() == 5, 15000);
        menu(R.id.textViewMenuTelefonos);
        ListView lista = activity.findViewById(R.id.listViewTelefonos);
        // Section headers are rows too: row 0 is a header, rows 1 and 2 are phones, and row 3 is
        // the next header.
        Host.until(() -> lista.getChildCount() == 5, 5000);
        assertEquals("Central de taxis", ((TextView) lista.getChildAt(0).findViewById(R.id.textViewSeccion)).getText().toString());
        View fila = lista.getChildAt(1);
        // A number is split over three text views, joined here with spaces for one comparison.
        assertEquals("099 111 2233", ((TextView) fila.findViewById(R.id.textViewNumTelefono1)).getText() + " "
                + ((TextView) fila.findViewById(R.id.textViewNumTelefono2)).getText() + " "
                + ((TextView) fila.findViewById(R.id.textViewNumTelefono3)).getText());
        // The messaging logo is visible for this phone row.
        assertEquals(View.VISIBLE, fila.findViewById(R.id.imageViewLogoWassap).getVisibility());
        // For row 2 only the first part of the number is checked.
        assertEquals("022", ((TextView) lista.getChildAt(2).findViewById(R.id.textViewNumTelefono1)).getText().toString());
        assertEquals("Emergencias", ((TextView) lista.getChildAt(3).findViewById(R.id.textViewSeccion)).getText().toString());
    }
}
