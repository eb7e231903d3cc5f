/*
 * Exercises the profile and yapa screens end to end after sign-in: showing and editing client
 * data, taking a new photo through the camera fragment, changing the password, and recharging and
 * transferring yapa. Results are read from views, from message() and from the backend's stored
 * clients. The steps run in order, each relying on the state the previous one left.
 */
package com.renlano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends AppRun {

    @Test
    public void profileShownEditedAndGivenANewPhoto() throws Exception {
        signIn();
        menu(R.id.textViewMenuPerfil);
        // These values come from the signed-in client's record in the backend.
        assertEquals("0991234567", text(R.id.textViewPerfilMovil));
        assertEquals("Yapa: $5.50", text(R.id.textViewPerfilYapa));
        assertEquals("Calificación: 4.8", text(R.id.textViewPerfilEvaluacion));
        assertEquals("ana.perez@correo.example", text(R.id.editTextPerfilEmail));

        click(R.id.buttonPerfilFoto);
        // The shutter is pressed before any camera exists, and the test must carry on past it.
        click(R.id.imageButtonShutt); // before the camera is open: nothing to shoot yet
        final FTakeFotoPerfilFragment camara = (FTakeFotoPerfilFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The camera is opened asynchronously, and the callbacks below need it.
        Host.until(() -> camara.camera != null, 5000);
        // Three bytes are not a readable picture, so the fragment stays open and no photo is set.
        camara.jpegCallback.onPictureTaken(new byte[]{1, 2, 3}, camara.camera);
        Host.until(() -> true, 0);
        assertTrue("a picture that can't be read gives no photo", camara.isAdded());
        // A camera sensor delivers a landscape picture, red on the left, marked upright in its EXIF.
        Bitmap foto = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        // The picture is 600 by 400, with the left 300 columns red and the rest blue, so
        // orientation can be checked after scaling.
        foto.eraseColor(Color.BLUE);
        android.graphics.Paint rojo = new android.graphics.Paint();
        rojo.setColor(Color.RED);
        new android.graphics.Canvas(foto).drawRect(0, 0, 300, 400, rojo);
        File jpeg = new File(activity.getCacheDir(), "toma.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(jpeg)) {
            foto.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        // EXIF orientation 1 means normal, so no rotation should be applied.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
        exif.saveAttributes();
        camara.jpegCallback.onPictureTaken(Files.readAllBytes(jpeg.toPath()), camara.camera);
        // A readable picture closes the camera fragment.
        Host.until(() -> activity.getSupportFragmentManager().getFragments().isEmpty(), 5000);
        Bitmap nueva = MainActivity.serviceReference.cliente.newFoto;
        // The photo is scaled to 100 pixels wide. Red at x 15 and blue at x 85 show it was neither
        // rotated nor mirrored.
        assertEquals(100, nueva.getWidth());
        assertTrue("kept upright", Color.red(nueva.getPixel(15, 50)) > 200 && Color.blue(nueva.getPixel(85, 50)) > 200);
        // The profile view holds the very same bitmap object as newFoto.
        assertTrue(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewPerfilFoto)).getDrawable()).getBitmap() == nueva);

        type(R.id.editTextPerfilNombre, "Ana María Pérez Soto");
        click(R.id.buttonPerfilGuardar);
        assertEquals("Sus datos fueron actualizados", message());
        assertEquals("Ana María Pérez Soto", text(R.id.textViewNombreCliente));
        // Saving stores the new name in the backend and uploads the photo. The stored file must
        // equal fototemp.jpg byte for byte, and newFoto becomes the current foto.
        assertEquals("Ana María Pérez Soto", backend.clientePorMovil(MOVIL).getString("nombreapellidos"));
        String path = backend.clientePorMovil(MOVIL).getString("foto");
        assertArrayEquals(Files.readAllBytes(new File(activity.getFilesDir(), "fototemp.jpg").toPath()), backend.archivo(path));
        assertTrue(MainActivity.serviceReference.cliente.foto == nueva);
    }

    @Test
    public void changePasswordNeedsTheCurrentOne() throws Exception {
        signIn();
        menu(R.id.textViewMenuPerfil);
        // A wrong current password gets its own message rather than the general error.
        type(R.id.editTextClaveActual, "equivocada");
        type(R.id.editTextClaveNueva, "nueva456");
        click(R.id.buttonCambiarClave);
        assertEquals("La clave actual no es correcta", message());
        // CLAVE is the account's password, so the change goes through and the backend stores the
        // new one.
        type(R.id.editTextClaveActual, CLAVE);
        click(R.id.buttonCambiarClave);
        assertEquals("Su clave fue cambiada", message());
        assertEquals("nueva456", backend.clientePorMovil(MOVIL).getString("password"));
        // An empty new password is refused with the general error message.
        type(R.id.editTextClaveActual, "nueva456");
        type(R.id.editTextClaveNueva, "");
        click(R.id.buttonCambiarClave);
        assertEquals("any other refusal is reported too", "Error. No se pudo cambiar su clave.", message());
    }

    @Test
    public void yapaRechargeIsUnpaidAndTransferMovesTheBalance() throws Exception {
        // Registers a second client directly through the backend's HTTP endpoint, so there is a
        // receiver for the yapa transfer.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://api.example/register").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write("{\"nombreapellidos\":\"Luis Toapanta\",\"movil\":\"0987770001\",\"password\":\"x\"}".getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());

        signIn();
        menu(R.id.textViewMenuYapa);
        assertEquals("Saldo de yapa: $5.50", text(R.id.textViewYapaSaldo));
        // A recharge of 10 is refused and reported as not processed.
        type(R.id.editTextRecarga, "10");
        click(R.id.buttonRecargar);
        assertEquals("No se pudo procesar la recarga", message());

        // An unknown mobile number is reported before any confirmation is asked.
        type(R.id.editTextYapaMovil, "0900000000");
        click(R.id.buttonPasarYapa);
        assertEquals("Cliente no encontrado", message());
        type(R.id.editTextYapaMovil, "0987770001");
        type(R.id.editTextYapaValor, "2");
        click(R.id.buttonPasarYapa);
        // The confirmation names the receiver and the amount, and the next message confirms the
        // transfer.
        assertEquals("¿Pasar $2 de yapa a Luis Toapanta?", message());
        assertEquals("Transferencia realizada", message());
        // 5.50 minus 2 leaves 3.50 shown, and the receiver's stored yapa becomes 2.
        Host.until(() -> text(R.id.textViewYapaSaldo).equals("Saldo de yapa: $3.50"), 5000);
        assertEquals(2, backend.clientePorMovil("0987770001").getDouble("yapa"), 0);
    }
}
