// Stand-in for the ride-hailing backend, which can't be had here: the REST hosts (Rest) and the
// Socket.IO host (Sockets) on this machine, answering from the data files in stubs/data and from
// what the app sends and they store. Its public methods act for the other side of the service:
// the drivers' apps, the push service and the card payer.
package stub;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandIn {
    static final char[] PASSWORD = "renlano".toCharArray();
    /** Vehicles farther than this from a point aren't near it. */
    static final double KM_CERCA = 5;
    private static StandIn instance;

    final Rest rest;
    final Sockets sockets;
    final JSONObject tarifas = new JSONObject(read("tarifas.json"));
    final JSONObject config = new JSONObject(read("config.json"));
    final JSONArray telefonos = new JSONArray(read("telefonos.json"));
    final JSONArray lugares = new JSONArray(read("lugares.json"));
    final JSONArray pactadas = new JSONArray(read("pactadas.json"));
    /** Accounts by idcliente, each with its password and its cards. */
    final Map<Long, JSONObject> clientes = new LinkedHashMap<>();
    final Map<Long, JSONObject> vehiculos = new LinkedHashMap<>();
    /** Requests and past trips by idsolicitud. */
    final Map<Long, JSONObject> solicitudes = new LinkedHashMap<>();
    final Map<Long, Set<Long>> ofertas = new HashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    /** Files the app uploaded, and voice messages, by path. */
    final Map<String, byte[]> archivos = new HashMap<>();
    /** Push tokens the app sent with newpushtoken, in order. */
    public final List<String> pushTokens = new ArrayList<>();
    /** Panic alerts received. */
    public final List<JSONObject> alertas = new ArrayList<>();
    /** The card payer and the yapa recharge answer unpaid unless test code sets these. */
    public boolean pagosConTarjetaAprobados = false, recargasAprobadas = false;
    private long nextId = 100;

    private StandIn() throws Exception {
        cargarDatos();
        String keyStore = System.getProperty("javax.net.ssl.trustStore");
        rest = new Rest(this, keyStore);
        sockets = new Sockets(this, keyStore);
    }

    /** Starts the stand-in once for this JVM and returns it. */
    public static synchronized StandIn start() throws Exception {
        if (instance == null) instance = new StandIn();
        return instance;
    }

    /** Forgets what runs stored: back to the data files. */
    public synchronized void cargarDatos() throws Exception {
        for (Map<?, ?> m : new Map<?, ?>[]{clientes, vehiculos, solicitudes, ofertas, tokens, archivos}) m.clear();
        pushTokens.clear();
        alertas.clear();
        JSONObject cuenta = new JSONObject(read("cuenta.json"));
        cuenta.put("tarjetas", new JSONArray());
        clientes.put(cuenta.getLong("idcliente"), cuenta);
        JSONArray v = new JSONArray(read("vehiculos.json"));
        for (int i = 0; i < v.length(); i++) vehiculos.put(v.getJSONObject(i).getLong("idtaxi"), v.getJSONObject(i));
        JSONArray h = new JSONArray(read("historial.json"));
        for (int i = 0; i < h.length(); i++) solicitudes.put(h.getJSONObject(i).getLong("idsolicitud"), h.getJSONObject(i));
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

    static String ahora() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    public synchronized JSONObject clientePorMovil(String movil) {
        for (JSONObject c : clientes.values()) if (c.optString("movil").equals(movil)) return c;
        return null;
    }

    public synchronized String login(String user, String password) {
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

    /** The account as the app sees it: no password and no cards. */
    static JSONObject publico(JSONObject cliente) throws Exception {
        JSONObject c = new JSONObject(cliente.toString());
        c.remove("password");
        c.remove("tarjetas");
        return c;
    }

    /** The taxi fields of a vehicle, as offers and accepted requests carry them. */
    synchronized JSONObject taxi(long idtaxi) throws Exception {
        JSONObject v = vehiculos.get(idtaxi);
        return new JSONObject().put("idtaxi", idtaxi).put("lattaxi", v.getDouble("lat")).put("lngtaxi", v.getDouble("lng"))
                .put("nombreapellidosconductor", v.getString("nombreapellidosconductor"))
                .put("matriculataxi", v.getString("matriculataxi")).put("marcataxi", v.getString("marcataxi"))
                .put("calificacion", v.getDouble("calificacion")).put("cantidadcalificacion", v.getInt("cantidadcalificacion"))
                .put("foto", v.getString("foto"));
    }

    synchronized JSONArray vehiculosCerca(double lat, double lng) throws Exception {
        JSONArray cerca = new JSONArray();
        for (JSONObject v : vehiculos.values())
            if (km(lat, lng, v.getDouble("lat"), v.getDouble("lng")) <= KM_CERCA)
                cerca.put(new JSONObject().put("idtaxi", v.getLong("idtaxi")).put("lat", v.getDouble("lat")).put("lng", v.getDouble("lng")));
        return cerca;
    }

    /** The client's open requests, with their taxi once one is assigned. */
    synchronized JSONArray abiertas(long idcliente) throws Exception {
        JSONArray abiertas = new JSONArray();
        for (JSONObject s : solicitudes.values()) {
            int estado = s.optInt("idestado");
            if (s.optLong("idcliente") != idcliente || estado == 4 || estado >= 6) continue;
            JSONObject copia = new JSONObject(s.toString());
            if (s.has("idtaxi")) copia.put("taxi", taxi(s.getLong("idtaxi")));
            abiertas.put(copia);
        }
        return abiertas;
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

    private void push(long idsolicitud, String event, JSONObject json) throws Exception {
        JSONObject s;
        synchronized (this) {
            s = solicitudes.get(idsolicitud);
        }
        sockets.push(s.getLong("idcliente"), event, json.put("idsolicitud", idsolicitud));
    }

    private synchronized void estado(long idsolicitud, int idestado, String texto) throws Exception {
        solicitudes.get(idsolicitud).put("idestado", idestado).put("estadosolicitud", texto);
    }

    // What a run does as the other side of the service.

    /** Whether the client has a connection open. */
    public boolean conectado(long idcliente) {
        return sockets.sesiones.containsValue(idcliente);
    }

    /** Drops the client's connections, as a network cut would. */
    public void cortarConexiones(long idcliente) {
        for (Map.Entry<com.corundumstudio.socketio.SocketIOClient, Long> s : sockets.sesiones.entrySet())
            if (s.getValue() == idcliente) s.getKey().disconnect();
    }

    /** The last request the client made. */
    public synchronized long ultimaSolicitud(long idcliente) {
        long id = 0;
        for (JSONObject s : solicitudes.values()) if (s.optLong("idcliente") == idcliente) id = s.optLong("idsolicitud");
        return id;
    }

    public synchronized JSONObject solicitud(long idsolicitud) {
        return solicitudes.get(idsolicitud);
    }

    /** A driver offers to take the request for the given fare. */
    public void ofertar(long idsolicitud, long idtaxi, double valoroferta, double minutos) throws Exception {
        synchronized (this) {
            ofertas.computeIfAbsent(idsolicitud, k -> new HashSet<>()).add(idtaxi);
        }
        push(idsolicitud, "ofertadelconductor", taxi(idtaxi).put("valoroferta", valoroferta).put("tiempollegada", minutos));
    }

    /** A driver takes the request. */
    public void aceptar(long idsolicitud, long idtaxi) throws Exception {
        synchronized (this) {
            solicitudes.get(idsolicitud).put("idtaxi", idtaxi);
        }
        estado(idsolicitud, 3, "Aceptada");
        push(idsolicitud, "solicitudaceptada", taxi(idtaxi));
    }

    /** A vehicle moves: clients see it near them, and the rider of its request sees it coming. */
    public void mover(long idtaxi, double lat, double lng) throws Exception {
        List<JSONObject> servidas = new ArrayList<>();
        synchronized (this) {
            vehiculos.get(idtaxi).put("lat", lat).put("lng", lng);
            for (JSONObject s : solicitudes.values())
                if (s.optLong("idtaxi") == idtaxi && (s.optInt("idestado") == 3 || s.optInt("idestado") == 5)) servidas.add(s);
        }
        for (long idcliente : new HashSet<>(sockets.sesiones.values()))
            sockets.push(idcliente, "geocarcerca", new JSONObject().put("idtaxi", idtaxi).put("lat", lat).put("lng", lng).put("bearing", 0));
        for (JSONObject s : servidas)
            push(s.getLong("idsolicitud"), "geocliente", new JSONObject().put("lat", lat).put("lng", lng));
    }

    public void llegue(long idsolicitud) throws Exception {
        push(idsolicitud, "llegue", new JSONObject());
    }

    public void iniciarTaximetro(long idsolicitud) throws Exception {
        estado(idsolicitud, 5, "Iniciada");
        push(idsolicitud, "taximetroiniciado", new JSONObject().put("fechacambioestado", ahora()));
    }

    /** The driver ends the trip with its fare, waiting time, distance and the cash and yapa parts. */
    public void completar(long idsolicitud, double importe, String tiempodeespera, double distancia, double efectivo, double yapa) throws Exception {
        estado(idsolicitud, 7, "Completada");
        synchronized (this) {
            solicitudes.get(idsolicitud).put("importe", importe).put("importeyapa", yapa).put("yapa", yapa > 0);
        }
        push(idsolicitud, "serviciocompletado", new JSONObject().put("importe", importe).put("tiempodeespera", tiempodeespera)
                .put("distancia", distancia).put("efectivo", efectivo).put("yapa", yapa));
    }

    public void cancelarPorConductor(long idsolicitud) throws Exception {
        estado(idsolicitud, 6, "Cancelada");
        push(idsolicitud, "serviciocancelado", new JSONObject());
    }

    /** The driver sends a voice message: the audio is served by audio-host.example. */
    public void voz(long idsolicitud, byte[] audio) throws Exception {
        String nombre = "voz-" + newId() + ".wav";
        synchronized (this) {
            archivos.put("audio-host.example/" + nombre, audio);
        }
        push(idsolicitud, "voz", new JSONObject().put("audio", nombre));
    }

    /** The last file uploaded, by path, e.g. "voz/file" and its field "voz/idsolicitud". */
    public synchronized byte[] archivo(String path) {
        return archivos.get(path);
    }
}
