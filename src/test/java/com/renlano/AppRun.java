/*
 * Base for the app's Robolectric tests: each test launches MainActivity through Host, loads the
 * StandIn backend's data and stops Host afterwards. Small helpers type, click and check views by
 * id, and message() waits for a dialog, accepts it and returns its text. The answered set is
 * shared between pending(), message() and answer() so no dialog is handled twice. signIn,
 * pickDestination and rideInProgress chain these helpers into whole user flows that later tests
 * build on.
 */
package com.renlano;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import stub.StandIn;

/** What a user does on the app, run against the backend stand-in through the Host. */
public abstract class AppRun {
    /**
     * Credentials the backend accepts once cargarDatos has run, as signIn relies on.
     */
    static final String MOVIL = "0991234567", CLAVE = "clave123";
    org.robolectric.android.controller.ActivityController<MainActivity> controller;
    MainActivity activity;
    StandIn backend;
    /**
     * Dialogs already clicked, which pending() skips even while they still report showing.
     */
    final java.util.Set<AlertDialog> answered = new java.util.HashSet<>();

    @Before
    public void launch() throws Exception {
        controller = Host.launch();
        activity = controller.get();
        backend = Host.backend;
        // Runs after launch in every test, so each test starts from the same backend data.
        backend.cargarDatos();
    }

    @After
    public void stop() {
        Host.stop();
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    void menu(int item) {
        click(R.id.textViewMenu);
        click(item);
    }

    boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    /** The newest message dialog showing that the run hasn't answered. */
    AlertDialog pending() {
        AlertDialog found = null;
        // The loop keeps the last match, so the newest unanswered dialog wins; dialogs with no
        // message text are ignored.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && !answered.contains(d)
                    && org.robolectric.Shadows.shadowOf((AlertDialog) d).getMessage() != null) found = (AlertDialog) d;
        return found;
    }

    /** Waits for a message dialog, returns its text and accepts it. */
    String message() {
        Host.until(() -> pending() != null, 15000);
        AlertDialog dialog = pending();
        answer(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
        // The message is read from the shadow after the click, so it is still available once the
        // dialog has been answered.
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types a destination and picks the suggestion that starts with the name. */
    void pickDestination(String typed, final String name) {
        type(R.id.editTextDestino, typed);
        final RecyclerView list = activity.findViewById(R.id.recyclerViewDestinos);
        // Rows are matched by prefix, so a name such as "Estadio Olímpico" matches a longer
        // address; the enabled Solicitar button shows the pick took effect.
        Host.until(() -> row(list, name) != null, 15000);
        row(list, name).performClick();
        Host.until(() -> activity.findViewById(R.id.buttonSolicitar).isEnabled(), 5000);
    }

    static View row(RecyclerView list, String name) {
        // Only attached child views are scanned, so a row scrolled out of view is not found and
        // null is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (((TextView) v.findViewById(R.id.textViewFreqAddr)).getText().toString().startsWith(name)) return v;
        }
        return null;
    }

    /** Signs in, asks for a ride and accepts driver 22's offer; returns the request's id. */
    long rideInProgress() throws Exception {
        signIn();
        pickDestination("Estadio", "Estadio Olímpico");
        click(R.id.buttonSolicitar);
        Host.until(() -> shown(R.id.layoutEspera), 15000);
        // Reads the newest request of account 1 and places driver 22's offer on it.
        long id = backend.ultimaSolicitud(1);
        backend.ofertar(id, 22, 5.0, 6);
        final ListView ofertas = activity.findViewById(R.id.listViewOfertas);
        // Waits for exactly one offer row, then presses its accept button.
        Host.until(() -> ofertas.getChildCount() == 1, 15000);
        ofertas.getChildAt(0).findViewById(R.id.buttonAdapterAceptar).performClick();
        Host.until(() -> shown(R.id.layoutEnProceso), 15000);
        return id;
    }

    /** Adds a card on the pay host's add-card page, as its form in the WebView would. */
    void addCard(String number, String brand) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://pay-service.example/card-add").openConnection();
        c.setDoOutput(true);
        // The body is form-encoded and carries the signed-in session's token, so a user must be
        // signed in first.
        c.getOutputStream().write(("token=" + MainActivity.serviceReference.token + "&holder_name=Ana+Perez&number=" + number
                + "&brand=" + brand).getBytes("UTF-8"));
        // Reading the whole reply makes the request complete before addCard returns.
        c.getInputStream().readAllBytes();
    }

    void answer(AlertDialog dialog, int which) {
        // Marked answered before the click, so pending() skips it even if it lingers.
        answered.add(dialog);
        dialog.getButton(which).performClick();
        // Its condition is already true, so it never waits on app state.
        Host.until(() -> true, 0);
    }

    void signIn() {
        type(R.id.editTextUsuario, MOVIL);
        type(R.id.editTextClave, CLAVE);
        click(R.id.buttonIngresar);
        // Returns only once the home layout shows, which later steps such as pickDestination
        // assume.
        Host.until(() -> shown(R.id.layoutHome), 15000);
    }
}
