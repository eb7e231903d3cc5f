/*
 * Bridges a Socket.IO connection to an Android Handler so the owning component gets server events
 * as Messages. The constructor builds one OkHttp-backed socket that carries the token twice: once
 * in the connect query and once as an Authorization header on every transport request. It
 * registers one listener per server event and then connects. Each listener acknowledges the server
 * with "OK", tags the JSON payload with an "event" key and passes it to onNotify, which posts it
 * to the Handler. sendPack emits outgoing data, and close tears the connection down.
 */
package com.renlano;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Listeners run on the socket library's threads and never touch UI state directly; everything
 * reaches the owner through handelMsg. That is why the Handler passed to the constructor must be
 * bound to the thread that should process events.
 */
public class CClientSSocketIO{

    /**
     * Read lazily inside the request-header hook, so the value in this field at the time of each
     * transport request is what gets sent, not only the value at construction.
     */
    private String token="";
    /**
     * Sole output channel of the class; onNotify dereferences it without a check, so it must be
     * non-null before any listener or the failure path can fire.
     */
    private Handler handelMsg;
    /**
     * Remains null when IO.socket rejects the address; sendPack assumes it was created.
     */
    private Socket socket=null;




    /**
     * Reports arg1 = 0 with no Bundle. Because reconnection is enabled, this can fire again after
     * each successful reconnect, not just the first connect.
     */
    private Emitter.Listener onConect=new Emitter.Listener(){
            @Override
            public void call(Object... args){
                onNotify(0,0,null);
            }
    };
    /**
     * Reports arg1 = 2 with no Bundle; it fires for network drops as well as after close(), so the
     * owner cannot tell the two apart from the Message alone.
     */
    private Emitter.Listener onDisconect=new Emitter.Listener(){
        @Override
        public void call(Object... args){
            onNotify(2,0,null);
        }
    };
    /**
     * Template followed by every server-event listener below: cast the first argument to
     * JSONObject, answer any acknowledgement with "OK", add an "event" key equal to the name the
     * listener is registered under, then notify the owner. Listeners in this first group use arg2
     * = 0.
     */
    private Emitter.Listener onSolicitudAceptada=new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Precondition: the server's first argument must be a JSONObject; this cast sits
            // outside any try, so a string or array payload throws out of call().
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender ------------>
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 // The reply goes out before the owner is notified, so the server sees "OK" even
                 // if the Handler later drops or mishandles the message.
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent------------------------------------
            try {data.put("event","solicitudaceptada");
            } catch (Exception ignored) {
                } onNotify(1,0,data);
            }
    };
    /**
     * Same flow, tag "taximetroiniciado", arg2 = 0. Example: a payload {"x":1} arrives in the
     * Bundle under "json" as the string {"x":1,"event":"taximetroiniciado"}.
     */
    private Emitter.Listener onTaximetroIniciado =new Emitter.Listener() {
            @Override
            public void call(Object... args){
                // If the server sends a JSON null, this cast yields null, data.put throws
                // NullPointerException inside the ignored catch, and onNotify still posts arg1 = 1
                // but with no Bundle.
                JSONObject data=(JSONObject) args[0];

                //Send Respond to sender ------------>
                try {Ack ack = (Ack) args[args.length - 1];
                     String response = "OK";
                     ack.call(response);
                     } catch (Exception e) {
                     }
                //Send Cmd to parent ------------------------------------
                try {data.put("event","taximetroiniciado");
                    } catch (Exception ignored) {
                    } onNotify(1,0,data);
            }
    };
    /**
     * Tag "serviciocompletado", arg2 = 0; the Message still goes out even if adding the tag fails,
     * because onNotify runs after the catch.
     */
    private Emitter.Listener onServicioCompletado =new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender ------------>
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent -----------------------------------
            try {data.put("event","serviciocompletado");
            } catch (Exception ignored) {
            } onNotify(1,0,data);
            }
    };
    /**
     * Tag "serviciocancelado", arg2 = 0. The owner distinguishes events only by the "event"
     * string, since arg1 is 1 for all of them.
     */
    private Emitter.Listener onServicioCancelado= new Emitter.Listener() {
            @Override
            public void call(Object... args){
                JSONObject data=(JSONObject) args[0];

                //Send Respond to sender ----------->
                try {Ack ack = (Ack) args[args.length - 1];
                     String response = "OK";
                     ack.call(response);
                     } catch (Exception e) {
                    }
                //Send Cmd to parent ------------------------------------
                try {data.put("event","serviciocancelado");
                    } catch (Exception ignored) {
                    } onNotify(1,0,data);
            }
    };
    /**
     * Tag "geocliente", arg2 = 0; the whole payload is re-serialized by toString, so large
     * payloads cost one string copy per event.
     */
    private Emitter.Listener onGeoCliente=new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender ------------>
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
                } catch (Exception e) {
                }
            //Send Cmd to parent--------------------------------------
            try {data.put("event","geocliente");
                } catch (Exception ignored) {
                } onNotify(1,0,data);
            }
    };
    /**
     * Tag "geocarcerca", arg2 = 0; acknowledgement handling is identical to the first listener.
     */
    private Emitter.Listener onGeoCarCerca=new Emitter.Listener() {
            @Override
            public void call(Object... args){
                JSONObject data=(JSONObject) args[0];

                //Send Respond to sender ------------>
                try {Ack ack = (Ack) args[args.length - 1];
                     String response = "OK";
                     ack.call(response);
                    } catch (Exception e) {
                   }
                //Send Cmd to parent ------------------------------------
                try {data.put("event","geocarcerca");
                    } catch (Exception ignored) {
                    } onNotify(1,0,data);
            }
    };
    /**
     * Tag "voz", arg2 = 0. JSONObject.put replaces an existing "event" key, so a server field of
     * that name is overwritten by the tag.
     */
    private Emitter.Listener onVoz=new Emitter.Listener() {
            @Override
            public void call(Object... args){
                JSONObject data=(JSONObject) args[0];

                //Send Respond to sender --------------------
                try {Ack ack = (Ack) args[args.length - 1];
                     String response = "OK";
                     ack.call(response);
                    } catch (Exception e) {
                    }
                //Send Cmd to parent ------------------------------------
                try {data.put("event","voz");
                    } catch (Exception ignored) {
                    } onNotify(1,0,data);
            }
    };
    /**
     * Tag "sinvehiculo", arg2 = 0; posted through the same Handler, so ordering relative to other
     * events follows the order the socket delivered them.
     */
    private Emitter.Listener onSinVehiculo=new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];
            //Send Respond to sender ----------->
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
                } catch (Exception e) {
            }
            //Send Cmd to parent------------------------------------
            try {data.put("event","sinvehiculo");
                } catch (Exception ignored) {
                } onNotify(1,0,data);
            }
    };
    /**
     * Tag "ofertadelconductor", arg2 = 0.
     */
    private Emitter.Listener onOfertaDelConductor=new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender ----------->
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
                } catch (Exception e) {
                }
            //Send Cmd to parent ------------------------------------
            try {data.put("event","ofertadelconductor");
                } catch (Exception ignored) {
                } onNotify(1,0,data);
            }
    };
    /**
     * Tag "llegue", arg2 = 0; registered second in the constructor's chain, but registration order
     * does not affect dispatch, which is by event name.
     */
    private Emitter.Listener onLlegue=new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender ---------->
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
                } catch (Exception e) {
                 }
            //Send Cmd to parent ------------------------------------
            try {data.put("event","llegue");
                } catch (Exception ignored) {
                } onNotify(1,0,data);
            }
    };
    /**
     * Tag "actualizaryapa", arg2 = 0.
     */
    private Emitter.Listener onActualizarYapa=new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender ---------->
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
                } catch (Exception e) {
                }
            //Send Cmd to parent ------------------------------------
            try {data.put("event","actualizaryapa");
                } catch (Exception ignored) {
                } onNotify(1,0,data);
            }
    };
    /**
     * Tag "payphoneaddcard", arg2 = 0; same acknowledge-then-forward sequence.
     */
    private Emitter.Listener onPayphoneAddCard=new Emitter.Listener(){
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender ---------->
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent ------------------------------------
            try {data.put("event","payphoneaddcard");
            } catch (Exception ignored) {
            } onNotify(1,0,data);
        }
    };
    /**
     * Tag "payphonecardexist", arg2 = 0.
     */
    private Emitter.Listener onPayphoneCardExist=new Emitter.Listener(){
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender ---------->
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent ------------------------------------
            try {data.put("event","payphonecardexist");
            } catch (Exception ignored) {
            } onNotify(1,0,data);
        }
    };
    /**
     * Tag "payphonefailedpayment", arg2 = 0; last listener of the arg2 = 0 group.
     */
    private Emitter.Listener onPayphoneFailedPayment=new Emitter.Listener(){
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender ---------->
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent ------------------------------------
            try {data.put("event","payphonefailedpayment");
            } catch (Exception ignored) {
            } onNotify(1,0,data);
        }
    };
    /**
     * First listener of the second group: identical flow except onNotify receives arg2 = 1. Owners
     * switching on arg2 route these separately from the group above. Tag "start".
     */
    private Emitter.Listener onStart=new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
                 } catch (Exception e) {
                 }
            //Send Cmd to parent --------------------------------------
            try {data.put("event","start");
                } catch (Exception ignored) {
                } onNotify(1,1,data);
        }
    };
    /**
     * Tag "cargarvehiculoscercanos", arg2 = 1.
     */
    private Emitter.Listener onCargarVehiculosCercanos =new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
                } catch (Exception e) {
                }
            //Send Cmd to parent ----------------------------------------
            try {data.put("event","cargarvehiculoscercanos");
                } catch (Exception ignored) {
                } onNotify(1,1,data);
        }
    };
    /**
     * Tag "solicitarservicio", arg2 = 1; the name matches the string it is registered under, so
     * the tag always equals the incoming event name.
     */
    private Emitter.Listener onSolicitarServicio =new Emitter.Listener() {
            @Override
         public void call(Object... args) {
                JSONObject data=(JSONObject) args[0];

                //Send Respond to sender -------------
                try {Ack ack = (Ack) args[args.length - 1];
                     String response = "OK";
                     ack.call(response);
                    } catch (Exception e) {}
                //Send Cmd to parent ----------------------------
                try {data.put("event","solicitarservicio");
                    } catch (Exception ignored) {
                    } onNotify(1,1,data);
            }
    };
    /**
     * Tag "cancelarservicio", arg2 = 1.
     */
    private Emitter.Listener onCancelarServicio= new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent ----------------------------------------
            try {data.put("event","cancelarservicio");
            } catch (Exception ignored) {
            } onNotify(1,1,data);
        }
    };
    /**
     * Tag "evaluarservicio", arg2 = 1.
     */
    private Emitter.Listener onEvaluarServicio =new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent ----------------------------------------
            try {data.put("event","evaluarservicio");
            } catch (Exception ignored) {
            } onNotify(1,1,data);
        }
    };
    /**
     * Tag "aceptaroferta", arg2 = 1.
     */
    private Emitter.Listener onAceptarOferta =new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent -----------------------------------------------------------
            try {data.put("event","aceptaroferta");
            } catch (Exception ignored) {
            } onNotify(1,1,data);
        }
    };
    /**
     * Tag "subiroferta", arg2 = 1; the put on its own line behaves the same as the one-line form
     * used elsewhere.
     */
    private Emitter.Listener onSubirOferta =new Emitter.Listener() {
            @Override
            public void call(Object... args){
                JSONObject data=(JSONObject) args[0];

                //Send Respond to sender -------------
                try {Ack ack = (Ack) args[args.length - 1];
                     String response = "OK";
                     ack.call(response);
                    } catch (Exception e) {
                    }
                //Send Cmd to parent -----------------------------------------------------------
                try {
                    data.put("event","subiroferta");
                }
                catch (Exception ignored)
                {
                } onNotify(1,1,data);
        }
    };
    /**
     * Tag "historialdesolicitudes", arg2 = 1.
     */
    private Emitter.Listener onHistorialDeSolicitudes =new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent -----------------------------------------------------------
            try {data.put("event","historialdesolicitudes");
            } catch (Exception ignored) {
            } onNotify(1,1,data);
        }
    };
    /**
     * Tag "detallehistorialdesolicitud", arg2 = 1.
     */
    private Emitter.Listener onDetalleHistorialDeSolicitud =new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent -----------------------------------------------------------
            try {data.put("event","detallehistorialdesolicitud");
            } catch (Exception ignored) {
            } onNotify(1,1,data);

        }
    };
    /**
     * Tag "pagarcontarjeta", arg2 = 1.
     */
    private Emitter.Listener onPagarConTarjeta =new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------/
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent -----------------------------------------------------------
            try {data.put("event","pagarcontarjeta");
            } catch (Exception ignored) {
            } onNotify(1,1,data);
        }
    };
    /**
     * Tag "pagadaenefectivocliente", arg2 = 1.
     */
    private Emitter.Listener onPagadaEnEfectivoCliente =new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent -----------------------------------------------------------
            try {data.put("event","pagadaenefectivocliente");
            } catch (Exception ignored) {
            } onNotify(1,1,data);
        }
    };
    /**
     * Tag "verificarpago", arg2 = 1.
     */
    private Emitter.Listener onVerificarPago =new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent -----------------------------------------------------------
            try {data.put("event","verificarpago");
            } catch (Exception ignored) {
            } onNotify(1,1,data);
        }
    };
    /**
     * Tag "direccionespactadas", arg2 = 1.
     */
    private Emitter.Listener onDireccionesPactadas=new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
                } catch (Exception e) {
            }
            //Send Cmd to parent ------------------------------------
            try {data.put("event","direccionespactadas");
                } catch (Exception ignored) {
                } onNotify(1,1,data);
        }
    };
    /**
     * Tag "telefonosdelcallcenter", arg2 = 1.
     */
    private Emitter.Listener onTelefonosDelCallCenter =new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
               } catch (Exception e) {
               }
            //Send Cmd to parent ------------------------------------------------------------
            try {data.put("event","telefonosdelcallcenter");
               } catch (Exception ignored) {
               } onNotify(1,1,data);
        }
    };
    /**
     * Tag "recargaryapa", arg2 = 1.
     */
    private Emitter.Listener onRecargarYapa =new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent -----------------------------------------------------------
            try {data.put("event","recargaryapa");
            } catch (Exception ignored) {
            } onNotify(1,1,data);
        }
    };
    /**
     * Tag "newpushtoken", arg2 = 1. Like all listeners here, it does not touch the token field;
     * any change to it is left to the owner.
     */
    private Emitter.Listener onNewPushToken =new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent -----------------------------------------------------------
            try {data.put("event","newpushtoken");
            } catch (Exception ignored) {
            } onNotify(1,1,data);
        }
    };
    /**
     * Tag "buscarclientepormovil", arg2 = 1.
     */
    private Emitter.Listener onBuscarClientePorMovil =new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent -----------------------------------------------------------
            try {data.put("event","buscarclientepormovil");
            } catch (Exception ignored) {
            } onNotify(1,1,data);
        }
    };
    /**
     * Tag "pasaryapa", arg2 = 1.
     */
    private Emitter.Listener onPasarYapa =new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent -----------------------------------------------------------
            try {data.put("event","pasaryapa");
            } catch (Exception ignored) {
            } onNotify(1,1,data);
        }
    };
    /**
     * Tag "alerta", arg2 = 1; last of the server-event listeners.
     */
    private Emitter.Listener onAlerta =new Emitter.Listener() {
        @Override
        public void call(Object... args){
            JSONObject data=(JSONObject) args[0];

            //Send Respond to sender -------------
            try {Ack ack = (Ack) args[args.length - 1];
                 String response = "OK";
                 ack.call(response);
            } catch (Exception e) {
            }
            //Send Cmd to parent -----------------------------------------------------------
            try {data.put("event","alerta");
            } catch (Exception ignored) {
            } onNotify(1,1,data);
        }
    };

    /**
     * Construction order matters: store the token and Handler, configure the transport client and
     * options, create the socket, register every listener, attach the header hook, and only then
     * connect. On failure, report arg1 = 3 instead of connecting.
     */
    public CClientSSocketIO(String dat, Handler mg ){
    //Resume.................: ---> Handler msg para recibir eventos en el padre
    //Return onconexión......: ---> Handler msg de tipo {0,null}
        //Inicializa variables y objetos
        token   = dat; //El token es necesario para todo
        // Assigned before the socket is built because the failure branch at the end calls
        // onNotify, which needs this Handler.
        handelMsg = mg; //El handelMsg es lo mismo que el msg del padre

        // A single client serves both HTTP long-polling and WebSocket, so both transports share
        // its connection pool and settings.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();
        // Set the custom OkHttp as the default used
        IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
        // These IO setters are static, so they change the defaults for every socket created
        // through IO in the process, not only this one.
        IO.setDefaultOkHttpCallFactory(okHttpClient);
// Set the OkHttp as the client for socket.io
        IO.Options options = new IO.Options();
        // Timeout in milliseconds: 60000 means a connection attempt is abandoned after 60 seconds.
        options.timeout = 60000L;
        options.callFactory = okHttpClient;
        options.webSocketFactory = okHttpClient;

        // With reconnection on, the Manager retries after drops and the registered listeners stay
        // attached, so no re-registration is needed after a reconnect.
        options.reconnection = true;
        // The token goes in the handshake query as well as in the header set later; both paths
        // read the same token value.
        options.query = "Authorization= Bearer " + dat;
        try {
        // IO.socket throws URISyntaxException for a malformed address; the catch leaves socket
        // null so the branch below reports failure instead of connecting.
        socket = IO.socket("https://client-" + "ridehail.example", options);
        } catch (Exception e) {
        socket=null;}
        if (socket!=null){
                // All handlers are registered before connect() so an early connect or server event
                // cannot arrive with no listener attached.
                socket.on(Socket.EVENT_CONNECT, onConect)
                        .on("start", onStart)
                        .on("llegue",onLlegue)
                        .on("alerta",onAlerta)
                        .on("solicitudaceptada",onSolicitudAceptada)
                        .on("taximetroiniciado",onTaximetroIniciado)
                        .on("serviciocompletado",onServicioCompletado)
                        .on("serviciocancelado",onServicioCancelado)
                        .on("solicitarservicio",onSolicitarServicio)
                        .on("cancelarservicio",onCancelarServicio)
                        .on("evaluarservicio",onEvaluarServicio)
                        .on("newpushtoken",onNewPushToken)
                        .on("cargarvehiculoscercanos",onCargarVehiculosCercanos)
                        .on("geocliente",onGeoCliente)
                        .on("geocarcerca",onGeoCarCerca)
                        .on("voz",onVoz)
                        .on("actualizaryapa",onActualizarYapa)
                        .on("sinvehiculo",onSinVehiculo)
                        .on("ofertadelconductor",onOfertaDelConductor)
                        .on("aceptaroferta",onAceptarOferta)
                        .on("subiroferta",onSubirOferta)
                        .on("historialdesolicitudes",onHistorialDeSolicitudes)
                        .on("detallehistorialdesolicitud",onDetalleHistorialDeSolicitud)
                        .on("pagarcontarjeta",onPagarConTarjeta)
                        .on("pagadaenefectivocliente",onPagadaEnEfectivoCliente)
                        .on("verificarpago",onVerificarPago)
                        .on("direccionespactadas",onDireccionesPactadas)
                        .on("telefonosdelcallcenter",onTelefonosDelCallCenter)
                        .on("recargaryapa",onRecargarYapa)
                        .on("buscarclientepormovil",onBuscarClientePorMovil)
                        .on("pasaryapa",onPasarYapa)
                        .on("payphoneaddcard",onPayphoneAddCard)
                        .on("payphonecardexist",onPayphoneCardExist)
                        .on("payphonefailedpayment",onPayphoneFailedPayment)
                        .on(Socket.EVENT_DISCONNECT, onDisconect);
                // The Manager emits EVENT_TRANSPORT for each transport it creates, for example
                // polling first and then the WebSocket upgrade. Hooking here puts the header on
                // every transport, including those created after a reconnect.
                socket.io().on(Manager.EVENT_TRANSPORT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Transport transport = (Transport)args[0];
                        transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                // The library passes the live, mutable header map for the request
                                // being built; put replaces any earlier Authorization value rather
                                // than adding a second one.
                                @SuppressWarnings("unchecked")
                                Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                                // modify request headers
                                headers.put("Authorization", Arrays.asList("Bearer "+ token));
                            }
                        });
                    }
                });
                // Asynchronous: it returns at once, and the outcome reaches the owner later as
                // arg1 = 0 or arg1 = 2.
                socket.connect();
        }
        else{
            // Runs synchronously on the constructor's thread, so the owner's Handler receives arg1
            // = 3 with no Bundle and no socket callbacks ever follow.
            onNotify(3,0,null);
        }
    }
    /**
     * Precondition: only valid after a successful constructor, because socket is dereferenced
     * unchecked. The payload is sent as is, with no "event" key added; the event name travels as
     * the emit name.
     */
    public void sendPack(String call, JSONObject data){
    //Descripción............: Envia información al Server.
        // The acknowledgement callback runs on the socket's thread, not on the parent's Handler.
        socket.emit(call, data,new Ack() { @Override public void call(Object...args) {
                                                  // Assumes the server acknowledges with a string; the
                                                  // value is read into a local and then discarded, so
                                                  // a caller learns nothing about delivery.
                                                  String str= (String)args[0];
                                                 }
                          });



    }
    /**
     * Message contract for the owner: arg1 is 0 for connected, 1 for a server event, 2 for
     * disconnected and 3 for creation failure. arg2 is 0 or 1 to split server events into two
     * groups and is always 0 otherwise.
     */
    private void onNotify(int cmd, int optionsSocket, JSONObject data){
    //Resume.................: ---> int cmd          ->  evento ocurrido
    //                       ---> int optionsSocket ->  tipo de cmda
    //                       ---> data --------------->  JSONObject
    //Return onconexión......: ---> Da datos al padre atraves del msg.
        Message msg =new Message();
        // A fresh Bundle per call, so Messages never share data.
        Bundle b =new Bundle();
        msg.arg1=cmd;
        msg.arg2=optionsSocket;
        // Connection-state messages pass null and get no Bundle; receivers should check for the
        // "json" key rather than assume getData holds it.
        if(data!=null){
            // The object is serialized to a String because JSONObject is not Parcelable; the owner
            // must parse it back with new JSONObject(string).
            b.putString("json", data.toString());
            msg.setData(b);
        }
        // Queues onto the Handler's Looper thread, so processing happens there in arrival order.
        // The boolean result, which is false when that Looper is quitting, is ignored.
        handelMsg.sendMessage(msg);
    }
    /**
     * Every exception is swallowed, including the NullPointerException when the socket was never
     * created, so calling this is harmless on a failed instance. After a successful connect, it
     * leads to an arg1 = 2 message through onDisconect.
     */
    public void close(){
        //Descripción............: Cierra las conexiones. (Ojo al cerra provoca un disconnect)
        try{socket.close();}catch (Exception e){}
    }

}
