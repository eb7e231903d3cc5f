// Stand-in for the ride-hailing backend, which can't be had here: the REST hosts (Rest) and the
// Socket.IO host (Sockets) on this machine, answering from the data files in stubs/data and from
// what the app sends and they store. Its public methods act for the other side of the service:
// the drivers' apps and the push service.
package stub;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandIn {
    static final char[] PASSWORD = "renlano".toCharArray();
    private static StandIn instance;

    final Rest rest;
    final Sockets sockets;
    final JSONObject tarifas = new JSONObject(read("tarifas.json"));
    final JSONObject config = new JSONObject(read("config.json"));
    final JSONArray telefonos = new JSONArray(read("telefonos.json"));
    /** Accounts by idcliente, each with its password. */
    final Map<Long, JSONObject> clientes = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    /** Push tokens the app sent with newpushtoken, in order. */
    public final List<String> pushTokens = new ArrayList<>();
    private long nextId = 100;

    private StandIn() throws Exception {
        JSONObject cuenta = new JSONObject(read("cuenta.json"));
        clientes.put(cuenta.getLong("idcliente"), cuenta);
        String keyStore = System.getProperty("javax.net.ssl.trustStore");
        rest = new Rest(this, keyStore);
        sockets = new Sockets(this, keyStore);
    }

    /** Starts the stand-in once for this JVM and returns it. */
    public static synchronized StandIn start() throws Exception {
        if (instance == null) instance = new StandIn();
        return instance;
    }

    /** Whether the client has a connection open. */
    public boolean conectado(long idcliente) {
        return sockets.sesiones.containsValue(idcliente);
    }

    /** Drops the client's connections, as a network cut would. */
    public void cortarConexiones(long idcliente) {
        for (java.util.Map.Entry<com.corundumstudio.socketio.SocketIOClient, Long> s : sockets.sesiones.entrySet())
            if (s.getValue() == idcliente) s.getKey().disconnect();
    }

    static String read(String name) {
        try (InputStream in = StandIn.class.getClassLoader().getResourceAsStream("stubdata/" + name)) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            throw new IllegalStateException("stubdata/" + name, e);
        }
    }

    synchronized long newId() {
        return nextId++;
    }

    synchronized JSONObject clientePorMovil(String movil) {
        for (JSONObject c : clientes.values()) if (c.optString("movil").equals(movil)) return c;
        return null;
    }

    synchronized String login(String user, String password) {
        JSONObject c = clientePorMovil(user);
        if (c == null || !c.optString("password").equals(password)) return null;
        String token = UUID.randomUUID().toString();
        tokens.put(token, c.optLong("idcliente"));
        return token;
    }

    synchronized JSONObject clientePorToken(String token) {
        Long id = tokens.get(token);
        return id == null ? null : clientes.get(id);
    }

    /** The account as the app sees it: everything but the password. */
    static JSONObject publico(JSONObject cliente) throws Exception {
        JSONObject c = new JSONObject(cliente.toString());
        c.remove("password");
        return c;
    }

    static JSONObject reply(int code, String msg, Object datos) {
        JSONObject r = new JSONObject();
        try {
            r.put("code", code).put("msg", msg);
            if (datos != null) r.put("datos", datos);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return r;
    }
}
