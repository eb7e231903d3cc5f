// Part of the backend stand-in (see StandIn): the Socket.IO host. Every pack gets the ack "OK" and
// then its reply event; pushes go to the client's open connections.
package stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class Sockets {
    static final String[] PACKS = {"newpushtoken", "telefonosdelcallcenter"};
    private final StandIn backend;
    private final SocketIOServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    /** idcliente of each open connection. */
    final Map<SocketIOClient, Long> sesiones = new ConcurrentHashMap<>();

    Sockets(StandIn backend, String keyStore) throws Exception {
        this.backend = backend;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.2");
        config.setPort(443);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStore(new FileInputStream(keyStore));
        config.setKeyStorePassword(new String(StandIn.PASSWORD));
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addConnectListener(this::conectado);
        server.addDisconnectListener(client -> sesiones.remove(client));
        for (final String pack : PACKS) {
            server.addEventListener(pack, Map.class, (client, data, ack) -> {
                ack.sendAckData("OK");
                Long id = sesiones.get(client);
                if (id == null) return;
                JSONObject reply = pack(pack, id, new JSONObject(mapper.writeValueAsString(data)));
                if (reply != null) send(client, pack, reply);
            });
        }
        server.start();
    }

    private void send(SocketIOClient client, String event, JSONObject json) {
        try {
            client.sendEvent(event, mapper.readValue(json.toString(), Map.class));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends an event to every open connection of the client. */
    void push(long idcliente, String event, JSONObject json) {
        for (Map.Entry<SocketIOClient, Long> s : sesiones.entrySet())
            if (s.getValue() == idcliente) send(s.getKey(), event, json);
    }

    private void conectado(SocketIOClient client) {
        String auth = client.getHandshakeData().getHttpHeaders().get("Authorization");
        JSONObject cliente = auth == null ? null : backend.clientePorToken(auth.replaceFirst("^\\s*Bearer\\s+", ""));
        if (cliente == null) {
            send(client, "start", StandIn.reply(0, "Sesión no válida", null));
            return;
        }
        try {
            long id = cliente.getLong("idcliente");
            sesiones.put(client, id);
            JSONObject datos = new JSONObject().put("cliente", StandIn.publico(cliente))
                    .put("tarifas", backend.tarifas).put("solicitudes", new JSONArray())
                    .put("config", backend.config);
            send(client, "start", StandIn.reply(1, "Bienvenido", datos));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject pack(String pack, long idcliente, JSONObject in) throws Exception {
        switch (pack) {
            case "newpushtoken":
                synchronized (backend) {
                    backend.pushTokens.add(in.optString("pushtoken"));
                }
                return StandIn.reply(1, "Token registrado", null);
            case "telefonosdelcallcenter":
                return StandIn.reply(1, "ok", backend.telefonos);
        }
        return null;
    }
}
