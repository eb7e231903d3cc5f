// Part of the backend stand-in (see StandIn): the HTTPS REST hosts, routed by Host header and path.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

class Rest {
    private final StandIn backend;

    Rest(StandIn backend, String keyStore) throws Exception {
        this.backend = backend;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, StandIn.PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, StandIn.PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    static class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer json(int status, JSONObject json) {
            return new Answer(status, "application/json; charset=UTF-8", json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            byte[] body = readAll(ex.getRequestBody());
            Answer a = route(host, ex.getRequestMethod(), ex.getRequestURI().getPath(), ex, body);
            if (a == null) a = Answer.json(404, StandIn.reply(0, "No encontrado", null));
            ex.getResponseHeaders().set("Content-Type", a.type);
            ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(a.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private Answer route(String host, String method, String path, HttpExchange ex, byte[] body) throws Exception {
        String key = method + " " + host + path;
        switch (key) {
            case "POST api.example/auth/client-login": {
                JSONObject in = new JSONObject(new String(body, "UTF-8"));
                String token = backend.login(in.optString("user"), in.optString("password"));
                if (token == null) return Answer.json(401, StandIn.reply(0, "Usuario o clave incorrectos", null));
                return Answer.json(200, new JSONObject().put("token", token).put("config", backend.config));
            }
            case "POST api.example/register": {
                JSONObject in = new JSONObject(new String(body, "UTF-8"));
                synchronized (backend) {
                    if (backend.clientePorMovil(in.optString("movil")) != null)
                        return Answer.json(409, StandIn.reply(0, "El usuario ya existe", null));
                    long id = backend.newId();
                    backend.clientes.put(id, new JSONObject().put("idcliente", id).put("idusuario", id)
                            .put("nombreapellidos", in.optString("nombreapellidos")).put("movil", in.optString("movil"))
                            .put("email", in.optString("email")).put("password", in.optString("password"))
                            .put("idempresa", 0).put("empresa", "").put("foto", "").put("yapa", 0).put("evaluacion", 5));
                }
                return Answer.json(200, new JSONObject().put("msg", "Registro exitoso. Ya puede ingresar."));
            }
            case "POST api.example/recover-password": {
                JSONObject in = new JSONObject(new String(body, "UTF-8"));
                JSONObject c = backend.clientePorMovil(in.optString("nombreusuario"));
                if (c == null) return Answer.json(401, StandIn.reply(0, "Usuario no encontrado", null));
                return Answer.json(200, new JSONObject().put("msg", "Le enviamos su clave a " + c.optString("email")));
            }
        }
        return null;
    }
}
