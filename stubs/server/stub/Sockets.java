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
    static final String[] PACKS = {"newpushtoken", "telefonosdelcallcenter", "cargarvehiculoscercanos",
            "solicitarservicio", "cancelarservicio", "aceptaroferta", "subiroferta", "direccionespactadas",
            "pagadaenefectivocliente", "pagarcontarjeta", "verificarpago", "evaluarservicio", "alerta",
            "historialdesolicitudes", "detallehistorialdesolicitud", "recargaryapa", "buscarclientepormovil", "pasaryapa"};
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
                send(client, pack, reply);
                if (pack.equals("solicitarservicio") && reply.getInt("code") == 1) {
                    JSONObject s = backend.solicitud(reply.getJSONObject("datos").getLong("idsolicitud"));
                    if (backend.vehiculosCerca(s.getDouble("latorigen"), s.getDouble("lngorigen")).length() == 0)
                        send(client, "sinvehiculo", new JSONObject().put("idsolicitud", s.getLong("idsolicitud")));
                }
                if (pack.equals("pagarcontarjeta") && reply.getInt("code") != 1)
                    send(client, "payphonefailedpayment", new JSONObject());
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
                    .put("tarifas", backend.tarifas).put("solicitudes", backend.abiertas(id))
                    .put("config", backend.config);
            send(client, "start", StandIn.reply(1, "Bienvenido", datos));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject pack(String pack, long idcliente, JSONObject in) throws Exception {
        synchronized (backend) {
            JSONObject cliente = backend.clientes.get(idcliente);
            JSONObject s = backend.solicitudes.get(in.optLong("idsolicitud"));
            if (s != null && s.getLong("idcliente") != idcliente) s = null;
            switch (pack) {
                case "newpushtoken":
                    backend.pushTokens.add(in.optString("pushtoken"));
                    return StandIn.reply(1, "Token registrado", null);
                case "telefonosdelcallcenter":
                    return StandIn.reply(1, "ok", backend.telefonos);
                case "cargarvehiculoscercanos":
                    return StandIn.reply(1, "ok", backend.vehiculosCerca(in.optDouble("lat"), in.optDouble("lng")));
                case "solicitarservicio": {
                    long id = backend.newId();
                    JSONObject nueva = new JSONObject(in.toString()).put("idsolicitud", id).put("idcliente", idcliente)
                            .put("idestado", 1).put("estadosolicitud", "Solicitada").put("fechahora", StandIn.ahora());
                    backend.solicitudes.put(id, nueva);
                    return StandIn.reply(1, "Solicitud registrada", new JSONObject().put("idsolicitud", id).put("fechahora", nueva.get("fechahora")));
                }
                case "direccionespactadas": {
                    JSONArray rutas = new JSONArray();
                    for (int i = 0; i < backend.pactadas.length(); i++)
                        if (backend.pactadas.getJSONObject(i).getLong("idempresa") == in.optLong("idempresa")) rutas.put(backend.pactadas.get(i));
                    return StandIn.reply(1, "ok", rutas);
                }
                case "historialdesolicitudes": {
                    JSONArray viajes = new JSONArray();
                    for (JSONObject v : backend.solicitudes.values())
                        if (v.getLong("idcliente") == idcliente)
                            viajes.put(new JSONObject(v.toString()).put("matricula", v.has("idtaxi") ? backend.vehiculos.get(v.getLong("idtaxi")).getString("matriculataxi") : ""));
                    return StandIn.reply(1, "ok", viajes);
                }
                case "buscarclientepormovil": {
                    JSONObject otro = backend.clientePorMovil(in.optString("movil"));
                    if (otro == null || otro == cliente) return StandIn.reply(0, "Cliente no encontrado", null);
                    return StandIn.reply(1, "ok", new JSONObject().put("idcliente", otro.getLong("idcliente")).put("nombreapellidos", otro.getString("nombreapellidos")));
                }
                case "pasaryapa": {
                    JSONObject otro = backend.clientes.get(in.optLong("idclientedestino"));
                    double valor = in.optDouble("valor", 0);
                    if (otro == null || otro == cliente || !(valor > 0)) return StandIn.reply(0, "Transferencia no válida", null);
                    if (cliente.getDouble("yapa") < valor) return StandIn.reply(0, "Saldo insuficiente", null);
                    cliente.put("yapa", cliente.getDouble("yapa") - valor);
                    otro.put("yapa", otro.getDouble("yapa") + valor);
                    for (JSONObject c : new JSONObject[]{cliente, otro})
                        push(c.getLong("idcliente"), "actualizaryapa", new JSONObject().put("idcliente", c.getLong("idcliente")).put("yapa", c.getDouble("yapa")));
                    return StandIn.reply(1, "Transferencia realizada", null);
                }
                case "recargaryapa": {
                    // Billing stand-in: unpaid unless test code approves recharges.
                    if (!backend.recargasAprobadas) return StandIn.reply(0, "No se pudo procesar la recarga", null);
                    cliente.put("yapa", cliente.getDouble("yapa") + in.optDouble("valor", 0));
                    push(idcliente, "actualizaryapa", new JSONObject().put("idcliente", idcliente).put("yapa", cliente.getDouble("yapa")));
                    return StandIn.reply(1, "Recarga realizada", null);
                }
                case "alerta":
                    backend.alertas.add(in);
                    return StandIn.reply(1, "Alerta enviada. La central ha sido notificada.", null);
            }
            if (s == null) return StandIn.reply(0, "Solicitud no encontrada", null);
            switch (pack) {
                case "cancelarservicio":
                    s.put("idestado", 4).put("estadosolicitud", "Cancelada");
                    return StandIn.reply(1, "Servicio cancelado", null);
                case "aceptaroferta":
                    if (!backend.ofertas.getOrDefault(s.getLong("idsolicitud"), java.util.Collections.emptySet()).contains(in.optLong("idtaxi")))
                        return StandIn.reply(0, "La oferta ya no está disponible", null);
                    s.put("idtaxi", in.optLong("idtaxi")).put("idestado", 3).put("estadosolicitud", "Aceptada");
                    return StandIn.reply(1, "Oferta aceptada", null);
                case "subiroferta":
                    s.put("importe", in.optDouble("valoroferta"));
                    return StandIn.reply(1, "Su nueva oferta fue enviada a los conductores", null);
                case "pagadaenefectivocliente":
                    s.put("pagado", true).put("tarjeta", false);
                    return StandIn.reply(1, "Pago en efectivo registrado", null);
                case "pagarcontarjeta":
                    // Card payer stand-in: unpaid unless test code approves card payments.
                    if (!backend.pagosConTarjetaAprobados) return StandIn.reply(0, "No se pudo procesar el pago", null);
                    s.put("pagado", true).put("tarjeta", true);
                    return StandIn.reply(1, "Pago realizado", null);
                case "verificarpago":
                    return s.optBoolean("pagado") ? StandIn.reply(1, "El servicio está pagado", null) : StandIn.reply(0, "El servicio no está pagado", null);
                case "evaluarservicio":
                    s.put("evaluacion", in.optInt("evaluacion")).put("comentario", in.optString("comentario"));
                    return StandIn.reply(1, "Gracias por calificar a su conductor", null);
                case "detallehistorialdesolicitud": {
                    JSONObject d = new JSONObject(s.toString());
                    if (s.has("idtaxi")) {
                        JSONObject v = backend.vehiculos.get(s.getLong("idtaxi"));
                        d.put("idconductor", s.getLong("idtaxi")).put("nombreapellidosconductor", v.get("nombreapellidosconductor"))
                                .put("calificacion", v.get("calificacion")).put("cantidadcalificacion", v.get("cantidadcalificacion")).put("foto", v.get("foto"));
                    }
                    return StandIn.reply(1, "ok", d);
                }
            }
            return StandIn.reply(0, "No disponible", null);
        }
    }
}
