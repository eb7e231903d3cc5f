/*
 * Calls profile helpers directly against the backend: profile update, password change, first-name
 * and photo caching in CCliente, and yapa updates handled by the service. backend() loads the
 * backend's data and installs a fresh service with an empty response as
 * MainActivity.serviceReference. clear() removes that service after each test.
 */
package com.renlano;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {
    Context context = RuntimeEnvironment.getApplication();
    StandIn backend;
    RenlaNoService service;

    @Before
    public void backend() throws Exception {
        backend = StandIn.start();
        backend.cargarDatos();
        service = new RenlaNoService();
        service.response = service.new CResponse();
        MainActivity.serviceReference = service;
    }

    @After
    public void clear() {
        MainActivity.serviceReference = null;
    }

    /**
     * Builds a client with id 1 and the given full name and photo path.
     */
    CCliente cliente(String nombre, String foto) throws Exception {
        return new CCliente(context, new JSONObject().put("idcliente", 1).put("nombreapellidos", nombre).put("foto", foto));
    }

    @Test
    public void profileUpdateSendsOnlyGivenFieldsAndReportsErrors() throws Exception {
        service.cliente = cliente("Ana María Pérez", "");
        service.cliente.newNombreApellidos = "Ana Pérez";
        // Only the name is sent. The backend keeps its email, and the local client's email stays
        // empty.
        new CPerfilUpdateHelper(context, "Ana Pérez", "", backend.login("0991234567", "clave123")).doStart(null);
        // Code 1 with this message is the success result.
        assertEquals(1, service.response.code);
        assertEquals("Sus datos fueron actualizados", service.response.msg);
        assertEquals("Ana Pérez", backend.clientePorMovil("0991234567").getString("nombreapellidos"));
        assertEquals("ana.perez@correo.example", backend.clientePorMovil("0991234567").getString("email"));
        assertEquals("", service.cliente.email);

        // A token the backend never issued gives code 3, and the stored name stays unchanged.
        new CPerfilUpdateHelper(context, "Otro", "", "token-no-emitido").doStart(null);
        assertEquals(3, service.response.code);
        assertEquals("A ocurrido un error al actualizar sus datos", service.response.msg);
        assertEquals("Ana Pérez", backend.clientePorMovil("0991234567").getString("nombreapellidos"));
    }

    @Test
    public void passwordChangeResultCodes() throws Exception {
        final int[] code = {-1};
        // Results arrive as msg.arg1 on the main looper. The one-element array lets the handler
        // write to a local.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                code[0] = msg.arg1;
            }
        };
        String token = backend.login("0991234567", "clave123");
        new CChangePassHelper(context, "0991234567", "mala", "nueva", token, handler);
        Host.until(() -> code[0] != -1, 10000);
        // A wrong current password gives 1, and the right one gives 0.
        assertEquals(1, code[0]);
        code[0] = -1;
        new CChangePassHelper(context, "0991234567", "clave123", "nueva", token, handler);
        Host.until(() -> code[0] != -1, 10000);
        assertEquals(0, code[0]);
    }

    @Test
    public void firstNameAndPhotoCache() throws Exception {
        // nombre is the first word of the full name. The literal text "null" gives an empty name.
        assertEquals("Ana", cliente("Ana María Pérez", "").nombre);
        assertEquals("Ana", cliente("Ana", "").nombre);
        assertEquals("", cliente("null", "").nombre);

        final CCliente primera = cliente("Ana", "fotos/cliente1.png");
        // A photo path starts a download (state 1). State 2 means the picture is ready, and its
        // path has been saved as lastfoto in appPreferences.
        assertEquals(1, primera.dwloadState);
        Host.until(() -> primera.dwloadState == 2, 10000);
        assertEquals(100, primera.foto.getWidth());
        assertEquals("fotos/cliente1.png", context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE).getString("lastfoto", ""));
        // A client whose path equals lastfoto starts at state 2, while a different path downloads
        // again.
        assertEquals("the same photo comes from the cache", 2, cliente("Ana", "fotos/cliente1.png").dwloadState);
        assertEquals("a new photo is downloaded", 1, cliente("Ana", "fotos/cliente1-b.png").dwloadState);
    }

    @Test
    public void yapaUpdateOnlyForTheClientItself() throws Exception {
        // Built through Robolectric so the service has a context. stopRuning is in finally so it
        // runs even when an assertion fails.
        RenlaNoService s = org.robolectric.Robolectric.buildService(RenlaNoService.class).create().get();
        try {
            s.ready = true;
            s.cliente = cliente("Ana", "");
            // An actualizaryapa event for client 2 leaves this client's yapa at 0. Only the
            // matching idcliente sets it to 9.
            s.parsePack_1(new JSONObject().put("event", "actualizaryapa").put("idcliente", 2).put("yapa", 9));
            assertEquals(0, s.cliente.yapa, 0);
            s.parsePack_1(new JSONObject().put("event", "actualizaryapa").put("idcliente", 1).put("yapa", 9));
            assertEquals(9, s.cliente.yapa, 0);
        } finally {
            s.stopRuning();
        }
    }
}
