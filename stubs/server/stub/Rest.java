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

import org.json.JSONArray;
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
            case "POST api.example/change-password": {
                JSONObject c = backend.clientePorToken(bearer(ex));
                JSONObject in = new JSONObject(new String(body, "UTF-8"));
                synchronized (backend) {
                    if (c == null || !c.optString("password").equals(in.optString("password")))
                        return Answer.json(401, StandIn.reply(0, "La clave actual no es correcta", null));
                    if (in.optString("newpassword").isEmpty())
                        return Answer.json(400, StandIn.reply(0, "La nueva clave está vacía", null));
                    c.put("password", in.optString("newpassword"));
                }
                return Answer.json(200, new JSONObject().put("msg", "Su clave fue cambiada"));
            }
            case "POST app-server.example/voz": {
                java.util.Map<String, byte[]> parts = multipart(ex, body);
                synchronized (backend) {
                    for (java.util.Map.Entry<String, byte[]> part : parts.entrySet()) backend.archivos.put("voz/" + part.getKey(), part.getValue());
                }
                return new Answer(200, "text/plain", "OK".getBytes());
            }
            case "POST app-server.example/profile": {
                JSONObject c = backend.clientePorToken(bearer(ex));
                if (c == null) return Answer.json(401, StandIn.reply(0, "Sesión no válida", null));
                java.util.Map<String, byte[]> parts = multipart(ex, body);
                String foto = "";
                synchronized (backend) {
                    if (parts.containsKey("nombreapellidos")) c.put("nombreapellidos", new String(parts.get("nombreapellidos"), "UTF-8"));
                    if (parts.containsKey("email")) c.put("email", new String(parts.get("email"), "UTF-8"));
                    if (parts.containsKey("file")) {
                        foto = "fotos/cliente" + c.getLong("idcliente") + "-" + backend.newId() + ".jpg";
                        backend.archivos.put(foto, parts.get("file"));
                        c.put("foto", foto);
                    }
                }
                return Answer.json(200, new JSONObject().put("msg", "Sus datos fueron actualizados").put("datos", new JSONObject().put("foto", foto)));
            }
            case "GET pay-service.example/card": {
                JSONObject c = backend.clientePorToken(bearer(ex));
                if (c == null) return Answer.json(401, StandIn.reply(0, "Sesión no válida", null));
                synchronized (backend) {
                    JSONArray cards = c.getJSONArray("tarjetas");
                    return Answer.json(200, new JSONObject().put("result_size", cards.length()).put("cards", cards));
                }
            }
            case "GET pay-service.example/card-add":
                return page("<form method=\"post\" action=\"/card-add\"><input type=\"hidden\" name=\"token\" value=\""
                        + query(ex, "token") + "\"><input name=\"holder_name\" placeholder=\"Titular\"><input name=\"number\" placeholder=\"Número\">"
                        + "<select name=\"brand\"><option>Visa</option><option>Mastercard</option></select><button>Agregar</button></form>");
            case "POST pay-service.example/card-add": {
                java.util.Map<String, String> form = form(new String(body, "UTF-8"));
                JSONObject c = backend.clientePorToken(form.get("token"));
                if (c == null) return page("Sesión no válida");
                String number = form.getOrDefault("number", "");
                String last4 = number.substring(Math.max(0, number.length() - 4));
                String bin = number.substring(0, Math.min(6, number.length()));
                boolean existe = false;
                synchronized (backend) {
                    JSONArray cards = c.getJSONArray("tarjetas");
                    for (int i = 0; i < cards.length(); i++) existe |= cards.getJSONObject(i).getString("bin").equals(bin) && cards.getJSONObject(i).getString("number").equals(last4);
                    if (!existe)
                        cards.put(new JSONObject().put("idtarjeta", String.valueOf(backend.newId())).put("bin", bin)
                                .put("number", last4).put("holder_name", form.getOrDefault("holder_name", "")).put("brand", form.getOrDefault("brand", ""))
                                .put("type", "credit").put("aprobada", true).put("token", java.util.UUID.randomUUID().toString()));
                }
                backend.sockets.push(c.getLong("idcliente"), existe ? "payphonecardexist" : "payphoneaddcard", new JSONObject());
                return page(existe ? "La tarjeta ya existe" : "Tarjeta registrada");
            }
        }
        if (method.equals("DELETE") && host.equals("pay-service.example") && path.startsWith("/card/")) {
            JSONObject c = backend.clientePorToken(bearer(ex));
            if (c == null) return Answer.json(401, StandIn.reply(0, "Sesión no válida", null));
            synchronized (backend) {
                JSONArray cards = c.getJSONArray("tarjetas");
                for (int i = 0; i < cards.length(); i++)
                    if (cards.getJSONObject(i).getString("idtarjeta").equals(path.substring(6))) {
                        cards.remove(i);
                        return Answer.json(200, new JSONObject().put("msg", "Tarjeta eliminada"));
                    }
            }
            return Answer.json(404, StandIn.reply(0, "Tarjeta no encontrada", null));
        }
        if (method.equals("GET") && host.equals("geo.ridehost.example") && path.equals("/reverse"))
            return Answer.json(200, lugares(Double.parseDouble(query(ex, "lat")), Double.parseDouble(query(ex, "lon")), "", 1));
        if (method.equals("GET") && host.equals("geocoder.example") && path.equals("/api/"))
            return Answer.json(200, lugares(Double.parseDouble(query(ex, "lat")), Double.parseDouble(query(ex, "lon")),
                    query(ex, "q").replaceFirst(",.*$", ""), Integer.parseInt(query(ex, "limit"))));
        if (method.equals("GET")) {
            byte[] file;
            synchronized (backend) {
                file = backend.archivos.get(host.equals("audio-host.example") ? host + path : path.substring(1));
            }
            if (file != null) return new Answer(200, "application/octet-stream", file);
            if (path.endsWith(".png") || path.endsWith(".jpg")) return new Answer(200, "image/png", placeholder(path));
            if (path.endsWith(".html")) return page(path.substring(1));
        }
        return null;
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth == null ? "" : auth.replaceFirst("^Bearer\\s*", "");
    }

    private static String query(HttpExchange ex, String name) {
        return form(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery()).getOrDefault(name, "");
    }

    static java.util.Map<String, String> form(String encoded) {
        java.util.Map<String, String> out = new java.util.HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(java.net.URLDecoder.decode(pair.substring(0, eq), java.nio.charset.StandardCharsets.UTF_8),
                    java.net.URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The parts of a multipart/form-data body by name. */
    static java.util.Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
        String boundary = "--" + ex.getRequestHeaders().getFirst("Content-Type").replaceFirst("^.*boundary=", "");
        String text = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
        java.util.Map<String, byte[]> parts = new java.util.HashMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) continue;
            String content = part.substring(headersEnd + 4).replaceFirst("\r\n$", "");
            parts.put(name.group(1), content.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static Answer page(String content) {
        return new Answer(200, "text/html; charset=UTF-8", ("<html><body>" + content + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** A plain round placeholder picture, its colour taken from the path. */
    private static byte[] placeholder(String path) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(120, 120, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0xFF000000 | (path.hashCode() & 0x7F7F7F), true));
        g.fillOval(0, 0, 120, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Places nearest first, as GeoJSON features; with a name, only those whose name holds it. */
    private JSONObject lugares(double lat, double lng, String nombre, int limit) throws Exception {
        java.util.List<JSONObject> lista = new java.util.ArrayList<>();
        for (int i = 0; i < backend.lugares.length(); i++)
            if (backend.lugares.getJSONObject(i).getString("name").toLowerCase().contains(nombre.toLowerCase().trim()))
                lista.add(backend.lugares.getJSONObject(i));
        lista.sort(java.util.Comparator.comparingDouble(l -> StandIn.km(lat, lng, l.optDouble("lat"), l.optDouble("lng"))));
        JSONArray features = new JSONArray();
        for (JSONObject l : lista.subList(0, Math.min(limit, lista.size()))) {
            JSONObject props = new JSONObject(l.toString());
            props.remove("lat");
            props.remove("lng");
            features.put(new JSONObject().put("type", "Feature").put("properties", props).put("geometry",
                    new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(l.getDouble("lng")).put(l.getDouble("lat")))));
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", features);
    }
}
