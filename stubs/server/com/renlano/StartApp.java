// The start command's run (see README): the app's launcher under Robolectric, its host here, with
// the backend stand-in. Given -Duser and -Dpassword it signs in. It saves the screen it shows as
// target/screen.png and prints its visible text.
package com.renlano;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        final MainActivity activity = Host.launch().get();
        String user = System.getProperty("user", "");
        if (!user.isEmpty()) {
            ((EditText) activity.findViewById(R.id.editTextUsuario)).setText(user);
            ((EditText) activity.findViewById(R.id.editTextClave)).setText(System.getProperty("password", ""));
            activity.findViewById(R.id.buttonIngresar).performClick();
            Host.until(() -> activity.findViewById(R.id.layoutHome).isShown()
                    || android.app.AlertDialog.class.isInstance(org.robolectric.shadows.ShadowDialog.getLatestDialog()), 20000);
        }
        if (activity.findViewById(R.id.layoutHome).isShown())
            Host.until(() -> !((TextView) activity.findViewById(R.id.textViewOrigen)).getText().toString().startsWith("Buscando")
                    && ((android.widget.ImageView) activity.findViewById(R.id.imageViewPublicidad)).getDrawable() != null, 15000);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        visibleText(root, text);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) visibleText(dialog.getWindow().getDecorView(), text);
        System.out.println("Screen saved to target/screen.png. Visible text:\n" + text);
        Host.stop();
    }

    private static void visibleText(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleText(((ViewGroup) v).getChildAt(i), out);
    }
}
