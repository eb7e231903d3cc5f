package com.renlano;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StandIn;

/** What a user does on the app, run against the backend stand-in through the Host. */
public abstract class AppRun {
    static final String MOVIL = "0991234567", CLAVE = "clave123";
    org.robolectric.android.controller.ActivityController<MainActivity> controller;
    MainActivity activity;
    StandIn backend;

    @Before
    public void launch() throws Exception {
        controller = Host.launch();
        activity = controller.get();
        backend = Host.backend;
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

    boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    /** Waits for a new message dialog and returns its text. */
    String message() {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
        dialog.dismiss();
        return text;
    }

    void signIn() {
        type(R.id.editTextUsuario, MOVIL);
        type(R.id.editTextClave, CLAVE);
        click(R.id.buttonIngresar);
        Host.until(() -> shown(R.id.layoutHome), 15000);
    }
}
