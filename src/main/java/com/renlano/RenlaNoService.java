/*
 * Runs as a long-lived foreground Android service that holds the client app's session: a socket
 * client, a location feed, the state of ride requests, and a channel back to the bound activity.
 * Socket events reach fromClientSocketIo on the main looper, where arg1 selects connection status,
 * errors or a JSON packet, and arg2 sends packets to parsePack_1 (server-pushed events) or
 * parsePack_2 (replies carrying code and msg). Both parsers update shared fields such as
 * enProceso, nuevaSolicitud, vehiculos, ofertasConductores and response, then call sendToMain,
 * which forwards a command string through the ResultReceiver taken from MainActivity when it
 * binds. parsePack_1 does nothing until a successful "start" reply sets ready. stopRuning tears
 * down the socket, notification, location updates and wake lock before stopSelf.
 */
package com.renlano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class RenlaNoService extends Service implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Built from the "config" string saved in preferences, and replaced when a login reply carries
     * a "config" object.
     */
    CConfiguration configuracion;
    CCliente cliente;
    /**
     * True from onBind or onRebind until onUnbind; it picks the 0 or 1 suffix of the
     * "solicitudaceptada" command.
     */
    boolean binded = false;
    /**
     * Set by stopRuning so the disconnect that client.close causes does not post the
     * "Desconectado" notification.
     */
    boolean closing = false;
    /**
     * Stays false until a "start" reply with code 1 has been fully processed; parsePack_1 drops
     * every packet while false, and further "start" replies are ignored once it is true.
     */
    boolean ready = false;
    CClientSSocketIO client;
    Handler fromClientSocketIo;
    NotificationManager nm;
    Notification notification;
    /**
     * Taken from MainActivity.intent on each bind; until then sendToMain has no receiver and its
     * commands are dropped.
     */
    ResultReceiver resultReceiver;
    boolean solicitarnuevamente = false;
    boolean topHided = false;
    boolean makingpayment = false;
    /**
     * Set by checkGPS once the GPS provider is enabled; onLocationChanged ignores every fix while
     * it is false.
     */
    boolean gpsOk = false;
    boolean newDriverCalification = false;

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    TelephonyManager mngr;
    /**
     * Stays empty when getDeviceId throws, because that exception is swallowed in onCreate.
     */
    String mImei = "";

    static int actualfragment;

    /**
     * onBind returns an instance of this, so bound callers in the same process get this service
     * object directly.
     */
    public class LocalBinder extends Binder {
        public RenlaNoService getService() {
            return RenlaNoService.this;
        }
    }
    IBinder myBinder = new LocalBinder();
    /**
     * Partial wake lock acquired in onCreate and released only in stopRuning, so the CPU stays
     * awake with the screen off for the whole life of the service.
     */
    PowerManager.WakeLock wl;
    PowerManager pm;
    private String TAG = "Wake Lock Tag";

    String version = "1.0.0";
    String token = "";

    /**
     * mLatitud and mLongitud follow every accepted fix; mLatitudSolicitud and mLongitudSolicitud
     * take only the first non-zero fix, after which located stays true.
     */
    double mLatitud = 0.0, mLongitud = 0.0, mLatitudSolicitud = 0.0, mLongitudSolicitud = 0.0;
    boolean located = false;
    String mAddr = "";
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    /**
     * Nearby vehicles, replaced by a code 1 "cargarvehiculoscercanos" reply and updated or
     * extended by "geocarcerca" events.
     */
    ArrayList<CVehiculo> vehiculos;

    /**
     * Reset to 0 when a "solicitarservicio" reply succeeds.
     */
    public int counter = 0;

    /**
     * Requests that already have a vehicle; nuevaSolicitud is the single pending request without
     * one, and it moves to the end of enProceso on "solicitudaceptada" or a successful
     * "aceptaroferta".
     */
    ArrayList<CSolicitud> enProceso;
    CSolicitud nuevaSolicitud;
    /**
     * Id that a "cancelarservicio" reply removes from enProceso or nuevaSolicitud; set back to 0
     * once matched.
     */
    public long idcancelada = 0;
    /**
     * Index in enProceso of the request the screen shows; "geocliente" only notifies for the entry
     * at this index, and removals shift it.
     */
    public int posenproceso = 0;
    /**
     * Driver offers for nuevaSolicitud, at most one per idtaxi after the first; cleared on
     * "sinvehiculo" and after every "solicitarservicio" reply.
     */
    ArrayList<COfertasConductores> ofertasConductores;
    ArrayList<CHistorialInfo> historial;
    /**
     * Index in historial that a "detallehistorialdesolicitud" reply attaches details to; it must
     * point at an existing entry when that reply arrives.
     */
    public int poshistorial = 0;

    /**
     * Shared slot for the outcome of the latest handled event. The command sent by sendToMain
     * carries only the event name, so code, msg and ids are left here; code 1 marks success in
     * every handler, and 3 is set locally when an acceptance finds no pending request.
     */
    public class CResponse{
        public int code = 0;
        public String msg = "";
        public long idsolicitud=0;
        public long idsolicitudToPay=0;
    }
    CResponse response;
    /**
     * Flat list built by fillSecciones: a header entry per section, each followed by that
     * section's phones.
     */
    ArrayList<CTelefono> telefonos;

    /**
     * "voz" events insert a message at index 0 of its DataMessages list; its handler posts back
     * through fromVoiceMsg.
     */
    public CVoiceMessageHandler voiceMessageHandler;
    private Handler fromVoiceMsg;
    CTarifa tarifa;
    private android.telephony.TelephonyManager tm;

    /**
     * Shared by the foreground notification and both status notifications, so each status update
     * replaces the previous one.
     */
    int NOTIFICATION_ID = 1339;

    CNotificationHelper noty;

    /**
     * When true, the code 1 "start" reply path sends newFireTokenValue as a "newpushtoken" packet;
     * a code 1 reply to that clears the saved flag.
     */
    boolean newFireToken = false;
    String newFireTokenValue = "";

    /**
     * Target of a transfer: filled by a successful "buscarclientepormovil" reply, cleared by a
     * failed lookup and by any "pasaryapa" reply.
     */
    long idClienteDestinoYapa = 0;
    String nombreClienteDestinoYapa = "";
    String telefonoClienteDestinoYapa = "";

    /**
     * Builds the service state in a fixed order: preferences and token first, because the socket
     * client and voice handler take the token; the socket handler before the client that posts to
     * it; then the foreground notification and the location request.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // 0.0 means no fix yet; onLocationChanged never stores a zero coordinate.
        mLatitudSolicitud = 0.0;
        mLongitudSolicitud = 0.0;
        mLatitud = 0.0;
        mLongitud = 0.0;

        // Sets gpsOk now when GPS is enabled, otherwise starts a polling thread that sets it
        // later.
        checkGPS();
        noty = new CNotificationHelper(getApplicationContext());
        telefonos = new ArrayList<CTelefono>();
        pref = getApplicationContext().getSharedPreferences("appPreferences", MODE_PRIVATE);
        editor = pref.edit();
        // Defaults to null when no token was ever saved, and that value goes straight to the
        // socket and voice clients.
        token = pref.getString("token",null);

        newFireToken = pref.getBoolean("newFireCloudToken",false);
        newFireToken = true;
        newFireTokenValue = pref.getString("fireCloudToken","");

        // Restores the configuration saved by the last login reply that carried one.
        String tempConfig = pref.getString("config","");
        configuracion = new CConfiguration(tempConfig);

        pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wl.acquire();

        vehiculos = new ArrayList<CVehiculo> ();
        enProceso = new ArrayList<CSolicitud>();
        ofertasConductores = new ArrayList<COfertasConductores>();
        historial = new ArrayList<CHistorialInfo>();
        mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Any exception from getDeviceId, such as a missing permission, leaves mImei as "".
        try {
            mImei = mngr.getDeviceId();
        } catch ( Exception ex){}

        response = new CResponse();

        // Runs on the main looper so every state change from socket events is made on the main
        // thread. arg1 means 0 connected, 1 JSON packet, 2 disconnected, 3 connection error, 4
        // send error; other values are ignored.
        fromClientSocketIo = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.arg1){
                    case  0:
                        connectedNoty();
                        break;
                    case 1:
                        Bundle bundle = msg.getData();
                        JSONObject json;
                        try {
                            // A packet whose "json" string fails to parse is dropped without
                            // telling the activity.
                            json = new JSONObject(bundle.getString("json"));
                        } catch (Exception ex){
                            return;
                        }
                        // arg2 0 marks a server-pushed event; any other value marks a reply to a
                        // request this client sent.
                        if(msg.arg2 == 0)
                            parsePack_1(json);
                        else
                            parsePack_2(json);
                        break;
                    case 2:
                        // During shutdown the disconnect is expected, so the status notification
                        // is left alone.
                        if(!closing) {
                            disConnectedNoty();
                        }
                        break;
                    case 3:
                        sendToMain("errorconexion",null,null);
                        break;
                    case 4:
                        sendToMain("errorenvio",null,null);
                        break;
                };
            }
        };
        // The client is created once here; connect() can replace it later with the current token.
        client = new CClientSSocketIO(token, fromClientSocketIo);

        // Maps playback state from the voice handler to commands: arg1 1 sends "startplay", 2
        // sends "stopplay".
        fromVoiceMsg = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.arg1){
                    case 1:
                        sendToMain("startplay",null,null);
                        break;
                    case 2:
                        sendToMain("stopplay",null,null);
                        break;
                };
            }
        };
        voiceMessageHandler = new CVoiceMessageHandler(getApplicationContext(), fromVoiceMsg, token);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent intent;

        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is passed
        // there and 0 on older versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent =  PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else{
            intent =  PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }

        nm = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        // From Android 8 a notification needs a channel; the app name is used as both channel id
        // and name, and the status notifications reuse that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = getString(R.string.app_name);
            // IMPORTANCE_NONE keeps the ongoing service notification from sounding or appearing as
            // a heads-up.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(channel);
            Notification notification =  new NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.noti3).setContentTitle(getString(R.string.app_name))
                .setContentText("Conectando...").setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE).setContentIntent(intent).build();
            // Promotes the service to the foreground with the "Conectando..." text; status updates
            // later replace it under the same NOTIFICATION_ID.
            startForeground(NOTIFICATION_ID, notification);
        }
        else {
            Notification notification =  new NotificationCompat.Builder(this).setSmallIcon(R.drawable.noti3)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Conectando...").setContentIntent(intent).build();
            startForeground(NOTIFICATION_ID, notification);
        }
        // true selects the short update intervals in startGps.
        startGps(true);
    }
    /**
     * Replaces client with a new one built from the current token; if the constructor throws, the
     * exception is swallowed and the previous client stays in place.
     */
    public void connect(){
        try {
            client = new CClientSSocketIO(token,fromClientSocketIo);
        } catch ( Exception ex){
        }
    }
    /**
     * Reads the receiver from the static MainActivity.intent rather than from the intent passed
     * in, and returns the same LocalBinder on every bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        resultReceiver = MainActivity.intent.getParcelableExtra("receiver");
        binded = true;
        return myBinder;
    }
    /**
     * Called instead of onBind for later binds because onUnbind returns true; it restores the
     * receiver and the bound flag.
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        resultReceiver = MainActivity.intent.getParcelableExtra("receiver");
        binded = true;
    }
    /**
     * If the screen is off when the activity unbinds, "sendtoback" goes out through the last
     * receiver before binded is cleared. Returning true asks the system to call onRebind on the
     * next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        try{
            if(!pm.isScreenOn()){
                sendToMain("sendtoback",null,null);
            }
        }catch ( Exception ex){}
        binded = false;
        return true;
    }

    /**
     * Cancels and reposts the notification under NOTIFICATION_ID with the "Conectado" text and
     * icon noti3; the PendingIntent is only attached on versions below Android 8.
     */
    void connectedNoty(){
        try{ nm.cancel(NOTIFICATION_ID); }catch ( Exception ex ){}
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent intent;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent =  PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else{
            intent =  PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification noti = new NotificationCompat.Builder(this, getString(R.string.app_name))
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.noti3).setContentTitle(getString(R.string.app_name))
                    .setContentText("Conectado").build();

            nm.notify(NOTIFICATION_ID, noti);
        }
        else {
            Notification notification =  new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.noti3)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Conectado").setContentIntent(intent).build();
            nm.notify(NOTIFICATION_ID, notification);
        }
    }
    /**
     * Same shape as connectedNoty, with icon noti2 and "Desconectado"; the socket handler skips it
     * while closing is true.
     */
    void disConnectedNoty(){
        try{ nm.cancel(NOTIFICATION_ID); }catch ( Exception ex ){}
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent intent;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent =  PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else{
            intent =  PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification noti = new NotificationCompat.Builder(this, getString(R.string.app_name))
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.noti2).setContentTitle(getString(R.string.app_name))
                    .setContentText("Desconectado").build();

            nm.notify(NOTIFICATION_ID, noti);
        }
        else {
            Notification notification =  new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.noti2).setContentTitle(getString(R.string.app_name))
                    .setContentText("Desconectado")
                    .setContentIntent(intent).build();
            nm.notify(NOTIFICATION_ID, notification);
        }



    }
    /**
     * Wraps the command as {"command": comando}, adding "title" = data and "msg" = type only when
     * data is non-null, and sends it under key "pack" with result code 0. Example:
     * sendToMain("geocarcerca", "2", null) yields {"command":"geocarcerca","title":"2"}, because
     * org.json drops a key that is put with a null value.
     */
    public void sendToMain(String comando, String data, final String type){
        JSONObject json = new JSONObject();
        try { json.put("command",comando);} catch(Exception ex){}
        if(data!=null){
            try { json.put("title",data);} catch(Exception ex){}
            try { json.put("msg",type);} catch(Exception ex){}
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString("pack",json.toString());
            // With no receiver yet the exception is swallowed and the command is lost.
            resultReceiver.send(0,bundle);
        } catch ( Exception ex){}
    }

    /**
     * Handles events the server pushes without a request; each branch is chosen by the "event"
     * string, and unknown events are ignored.
     */
    void parsePack_1(JSONObject json) {
        if(!ready)
            return;

        if (json == null)
            return;

        String event = "";
        try { event = json.getString("event"); } catch (Exception ex) {return;}

        // Moves the pending request to the end of enProceso with state 3 and its vehicle read from
        // the packet, and makes it the shown one. The command ends in 0 when an activity is bound
        // and 1 otherwise, for example "solicitudaceptada1" with nothing bound.
        if(event.equals("solicitudaceptada")){
            if(nuevaSolicitud != null) {
                enProceso.add(nuevaSolicitud);
                // Right after add, the new entry sits at index size()-1.
                enProceso.get(enProceso.size()-1).idestado = 3;
                enProceso.get(enProceso.size()-1).estadosolicitud = "Aceptada";
                enProceso.get(enProceso.size()-1).setTaxi(json);

                nuevaSolicitud = null;
                response.code = 1;
                response.msg = "aceptada ok";
                posenproceso = enProceso.size()-1;
            } else {
                response.code = 3;
                response.msg = "error al procesar solicitud";
            }

            noty.createNotification(0,getString(R.string.app_name),
                    "Solicitud Aceptada",R.drawable.noti,"aceptada", true,true,false);

            if(binded)
                sendToMain("solicitudaceptada"+String.valueOf(0),null,null);
            else
                sendToMain("solicitudaceptada"+String.valueOf(1),null,null);

        } else if(event.equals("taximetroiniciado")){
            // Only service types 2 and 3 move to state 5; for any other type the search stops at
            // the first matching id and nothing changes or is sent. response.msg then holds the
            // state-change timestamp.
            if(enProceso.size()!=0){
                long idsolicitud = 0;
                // A missing id leaves 0, which matches only an entry whose id is 0.
                try {idsolicitud = json.getInt("idsolicitud");} catch (Exception ex) {}
                String fechacambioestadoampm = "";
                try { fechacambioestadoampm = json.getString("fechacambioestado");} catch (Exception ex) {}

                for(int a=0;a<enProceso.size();a++) {
                    if(enProceso.get(a).idsolicitud == idsolicitud){
                        if(enProceso.get(a).tiposervicio == 2 || enProceso.get(a).tiposervicio == 3 ) {
                            enProceso.get(a).idestado = 5;
                            enProceso.get(a).estadosolicitud = "Iniciada";
                            response.code = 1;
                            response.msg = fechacambioestadoampm; //fecha y hora
                            response.idsolicitud = idsolicitud;
                            noty.createNotification(0,getString(R.string.app_name),
                                    "Taxímetro iniciado",R.drawable.noti,"aceptada", true,true,false);
                            posenproceso = a;
                            sendToMain(event,null,null);
                            break;
                        } else {
                            break;
                        }
                    }
                }
            }
        } else if(event.equals("serviciocompletado")){
            // Every matching request becomes state 7, but distance, waiting time, amount, cash and
            // extra balance are copied only for service types 2 and 3; absent fields keep the
            // defaults set above.
            if(enProceso.size()!=0){
                long idsolicitud = 0;
                double importe = 0.0;
                String tiempodeespera = "00:00:00";
                double distancia = 0.0;
                double mEfectivo=0;
                double mYapa=0;

                try {idsolicitud = json.getInt("idsolicitud");} catch (Exception ex) {}
                try {importe = json.getDouble("importe");} catch (Exception ex) {}
                try {tiempodeespera = json.getString("tiempodeespera");} catch (Exception ex) {}
                try {distancia = json.getDouble("distancia");} catch (Exception ex) {}

                // The has() checks keep mEfectivo and mYapa at 0 when the key is absent.
                if(json.has("efectivo")){
                    try {mEfectivo = json.getDouble("efectivo");} catch (Exception ex){}
                }

                if(json.has("yapa")){
                    try {mYapa = json.getDouble("yapa");} catch (Exception ex){}
                }
                for(int a=0;a<enProceso.size();a++) {
                    if(enProceso.get(a).idsolicitud == idsolicitud){
                        enProceso.get(a).idestado = 7;
                        enProceso.get(a).estadosolicitud = "Completada";
                        if(enProceso.get(a).tiposervicio == 2 || enProceso.get(a).tiposervicio == 3 ) {
                            enProceso.get(a).distorigendestino = distancia;
                            enProceso.get(a).tiempoesperafinal = tiempodeespera;
                            enProceso.get(a).importe = importe;
                            enProceso.get(a).valorEfectivo = mEfectivo;
                            enProceso.get(a).valorYapa = mYapa;
                        }

                        response.code = 1;
                        response.msg = "Servicio finalizado";
                        noty.createNotification(0,getString(R.string.app_name),
                                "Servicio finalizado",R.drawable.noti,"aceptada", true,true,false);
                        posenproceso = a;
                        sendToMain(event,null,null);
                        break;
                    }
                }
            }
        }else if(event.equals("serviciocancelado")){
            // Unlike the other request events this one runs with an empty list; when no id
            // matches, nothing is sent.
            long idsolicitud = 0;
            try {idsolicitud = json.getInt("idsolicitud");} catch (Exception ex) {}

            // remove() is immediately followed by break, so the index shift after removal never
            // skips an element. The shown index moves with the entries after the removed one.
            for(int a=0;a<enProceso.size();a++) {
                if(enProceso.get(a).idsolicitud != idsolicitud)
                    continue;
                enProceso.remove(a);
                // Example: entries A, B, C with posenproceso 2 on C; removing B at index 1 moves C
                // to index 1, and since 2 >= 1 it becomes 1. Removing index 0 while posenproceso
                // is 0 keeps 0 because of the > 0 guard.
                if(posenproceso >= a && posenproceso > 0) posenproceso--;
                response.code = 1;
                response.msg = "Servicio cancelado";
                noty.createNotification(0,getString(R.string.app_name),
                        "Servicio cancelado",R.drawable.noti,"aceptada", true,true,false);
                sendToMain(event,null,null);
                break;
            }
        }else if(event.equals("geocliente")){
            // Updates the vehicle position of an assigned request, only while no request is
            // pending; a zero latitude or longitude skips the update, and the activity hears of it
            // only when the entry is the shown one.
            if(enProceso.size()!=0 && nuevaSolicitud == null){
                long idsolicitud = 0;
                double lat = 0, lng = 0;
                try {idsolicitud = json.getInt("idsolicitud");} catch (Exception ex) {}
                try {lat = json.getDouble("lat");} catch (Exception ex) {}
                try {lng = json.getDouble("lng");} catch (Exception ex) {}

                for(int a=0;a<enProceso.size();a++) {
                    if (enProceso.get(a).idsolicitud == idsolicitud && lat != 0 && lng != 0 ) {
                        enProceso.get(a).taxi.lattaxi = lat;
                        enProceso.get(a).taxi.lngtaxi = lng;
                        if( a == posenproceso){
                            response.code = 1;
                            sendToMain(event,null,null);
                        }
                        break;
                    }
                }
            }
        } else if(event.equals("geocarcerca")){
                // Used only while a request is pending. A known idtaxi gets its new position and
                // its list index is sent as the title, for example "2" for the third vehicle; an
                // unknown one is built from the packet, appended, and a reload command is sent.
                if(nuevaSolicitud != null) {
                    long idtaxi = 0;
                    double lat = 0;
                    double lng = 0;
                    try {idtaxi = json.getLong("idtaxi");} catch (Exception ex) {}
                    try {lat = json.getDouble("lat");} catch (Exception ex) {}
                    try {lng = json.getDouble("lng");} catch (Exception ex) {}
                    // The bearing is read but not stored.
                    try {json.getDouble("bearing");} catch (Exception ex) {}
                    boolean agregado = false;
                    for (int i = 0; i < vehiculos.size(); i++) {
                        if (vehiculos.get(i).idtaxi != idtaxi)
                            continue;

                        vehiculos.get(i).new_latitud = lat;
                        vehiculos.get(i).new_longitud = lng;
                        sendToMain(event,String.valueOf(i),null);
                        agregado = true;
                        break;
                    }

                    if (!agregado) {
                        CVehiculo nuevoVehiculo = new CVehiculo(json);
                        vehiculos.add(nuevoVehiculo);
                        sendToMain("cargarvehiculoscercanos",null,null);
                    }
                }
        } else if(event.equals("voz")){
            // A missing "audio" value leaves "", so the URL ends in "/"; new messages go to the
            // front of the queue.
            String audio = "" ;
            try {audio = json.getString("audio");} catch (Exception ex) {}
            String urlSound = "https://"+"audio-host.example"+"/"+audio;
            try {
                voiceMessageHandler.DataMessages.add(0,new CMsgData(0, urlSound, ""));
            } catch ( Exception ex){}

        } else if(event.equals("sinvehiculo")){
            // Ends the pending request and drops its offers; without a pending request the event
            // is ignored.
            if(nuevaSolicitud != null) {
                nuevaSolicitud = null;
                ofertasConductores.clear();
                noty.createNotification(0,getString(R.string.app_name),
                        "Sin vehículos",R.drawable.noti,"aceptada", true,true,false);
                sendToMain(event,null,null);
            }
        } else if(event.equals("llegue")){
            // The shown request becomes the matching one, its text becomes the arrival message and
            // its time to origin becomes 0.
            long idsolicitud = 0;
            try {idsolicitud = json.getLong("idsolicitud");} catch (Exception ex) {}
            for(int a=0;a<enProceso.size();a++) {
                if (enProceso.get(a).idsolicitud != idsolicitud)
                    continue;

                posenproceso = a;
                enProceso.get(a).stateToShow = "Su vehículo ha llegado";
                enProceso.get(posenproceso).tiempotaxiorigen = 0;
                noty.createNotification(0,getString(R.string.app_name),
                        "Su taxí ha llegado.",R.mipmap.ic_launcher,"aceptada", true,true,false);
                sendToMain(event, null, null);
                break;
            }
        } else if(event.equals("ofertadelconductor")){
            // An offer counts only when its id is non-zero and equals the pending request's id.
            // The first offer is added without an idtaxi check; later ones need a non-zero idtaxi
            // not yet in the list. Each offer is built with the pending request's origin.
            long idsolicitud = 0;
            try {idsolicitud = json.getInt("idsolicitud");} catch (Exception ex) {}
            if(idsolicitud!=0){
                if(nuevaSolicitud!=null) {
                    if(idsolicitud == nuevaSolicitud.idsolicitud){
                        if(ofertasConductores.size()>0){
                            //si la oferta es de un nuevo conductor
                            int idtaxi = 0;
                            try {idtaxi = json.getInt("idtaxi");} catch (Exception ex) {}
                            if(idtaxi!=0){
                                boolean agregado = false;
                                for(int a=0;a<ofertasConductores.size();a++){
                                    if(idtaxi == ofertasConductores.get(a).taxi.idtaxi){
                                        agregado = true;
                                        break;
                                    }
                                }
                                if(!agregado) {
                                    ofertasConductores.add(new COfertasConductores(getApplicationContext(), json, new LatLng(nuevaSolicitud.latorigen,nuevaSolicitud.lngorigen)));
                                    noty.createNotification(0, getString(R.string.app_name),
                                            "Oferta recibida", R.drawable.noti, "aceptada", true, true, false);
                                    sendToMain(event, null, null);
                                }
                            }
                        }else{
                            ofertasConductores.add(new COfertasConductores(getApplicationContext(),json,new LatLng(nuevaSolicitud.latorigen,nuevaSolicitud.lngorigen)));
                            noty.createNotification(0,getString(R.string.app_name),
                                    "Oferta recibida",R.drawable.noti,"aceptada", true,true,false);
                            sendToMain(event,null,null);
                        }
                    }
                }
            }
        } else if(event.equals("actualizaryapa")){
            // cliente is set before ready becomes true, and this parser returns while ready is
            // false, so cliente is non-null here; only the logged client's own balance is updated.
            double yapa = 0.0;
            long idcliente = 0;
            try { idcliente = json.getLong("idcliente");} catch (Exception ex) {}
            try { yapa = json.getDouble("yapa");} catch (Exception ex) {}
            if(idcliente == cliente.idcliente) {
                cliente.yapa = yapa;
                sendToMain(event, null, null);
            }
        }
        else if(event.equals("payphoneaddcard")){
            // These three events send a fixed title and text through the service instance that
            // MainActivity.serviceReference holds.
            MainActivity.serviceReference.sendToMain("payphoneaddcard","Ok","Tarjeta adicionada satisfactoriamente");
        }
        else if(event.equals("payphonecardexist")){
            MainActivity.serviceReference.sendToMain("payphonecardexist","Error","La tarjeta ya existe");
        }
        else if(event.equals("payphonefailedpayment")){
            MainActivity.serviceReference.sendToMain("payphonefailedpayment","Error","No se pudo procesar el pago");
        }
    }
    /**
     * Handles replies to packets this client sent. Only "start" is accepted before ready; most
     * branches read code and msg, return silently if either is missing, copy them into response
     * and send the event name as the command.
     */
    void parsePack_2(JSONObject json){
        if(json == null)
            return;

        String event = "";
        try { event = json.getString("event"); } catch (Exception ex) {return;}
        // Once ready, a repeated "start" is ignored and the existing state is kept.
        if(event.equals("start")) {
            if(ready)
                return;

            int code = 0;
            String msg = "";
            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}

            response.code = code;
            response.msg = msg;

            // Code 1 carries the login data; a missing "datos", "cliente" or "tarifas" returns
            // before ready is set and before any command is sent.
            if (code == 1) {
                JSONObject datos = null;
                JSONArray solicitudes = null;
                JSONObject jsonCliente = null;
                JSONObject jsonTarifa = null;

                try { datos = json.getJSONObject("datos"); } catch (Exception ex) {return;}
                try { jsonCliente = new JSONObject(datos.getString("cliente")); } catch (Exception ex) {return;}
                cliente = new CCliente(getApplication(), jsonCliente);
                try { jsonTarifa = new JSONObject(datos.getString("tarifas")); } catch (Exception ex) {return;}
                tarifa = new CTarifa(jsonTarifa);
                // "solicitudes" may be absent, leaving solicitudes null.
                try { solicitudes = datos.getJSONArray("solicitudes"); } catch (Exception ex) {} //puede ser nulo

                // enProceso is replaced only when the server sends at least one request. Entries
                // with a vehicle go to enProceso and one without becomes nuevaSolicitud, the last
                // such winning; entries that fail to parse are skipped.
                if ((solicitudes != null) && (solicitudes.length()>0)) {
                    enProceso.clear();
                    for (int a = 0; a < solicitudes.length(); a++) {
                        try {
                            CSolicitud tempSol = new CSolicitud(solicitudes.getJSONObject(a));
                            if(tempSol.taxi != null) {
                                enProceso.add(tempSol);
                            } else {
                                nuevaSolicitud = tempSol;
                            }
                        } catch (Exception ex) {
                        }
                    }
                }

                // The new configuration is applied at once and staged on the shared editor, which
                // only writes it to storage when commit is next called on that editor.
                if(datos.has("config")){
                    JSONObject objConfig = null;
                    try { objConfig = datos.getJSONObject("config"); } catch (Exception ex) {} //puede ser nulo
                    if(objConfig!=null) {
                        configuracion = new CConfiguration(objConfig.toString());
                        editor.putString("config", objConfig.toString());
                    }
                }
                // Sends the saved push token along with the login.
                if(newFireToken){
                    JSONObject jsonTop = new JSONObject();
                    try { jsonTop.put("pushtoken",newFireTokenValue); } catch (Exception ex) {}
                    client.sendPack("newpushtoken",jsonTop);
                }
                JSONObject jsonTop = new JSONObject();
                // Asks for the call-center phones right after login; the reply is handled in the
                // "telefonosdelcallcenter" branch.
                client.sendPack("telefonosdelcallcenter", jsonTop);
                sendToMain("logged", null, null);
                // ready is set last, so pushed events are accepted only once cliente, tarifa and
                // the requests are in place.
                ready = true;

            } else {
                sendToMain("loginerror", null, null);
            }
        } else if(event.equals("cargarvehiculoscercanos")){
            int code = 0;
            String msg = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}

            response.code = code;
            response.msg = msg;

            // Code 1 clears and reloads the vehicle list; any other code keeps the old list but
            // still sends the event.
            if (code == 1){
                vehiculos.clear();
                JSONArray datos = null;
                try { datos = json.getJSONArray("datos"); } catch (Exception ex) {
                    return;
                }
                if ((datos != null) && (datos.length()>0)) {
                    for (int a = 0; a < datos.length(); a++) {
                        try {
                            CVehiculo vehiculotemp = new CVehiculo(datos.getJSONObject(a));
                            vehiculos.add(vehiculotemp);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            sendToMain(event, null, null);
        } else if(event.equals("solicitarservicio")) {
            int code = 0;
            String msg = "";
            JSONObject datos = null;
            long idSolicitud = 0;
            String fechahora = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}

            response.code = code;
            response.msg = msg;

            // On code 1 the server's id and timestamp go into nuevaSolicitud, which must already
            // hold the request being sent; a missing "idsolicitud" returns without sending
            // anything.
            if(code == 1) {
                try { datos = json.getJSONObject("datos"); } catch (Exception ex) {return;}
                if(datos!=null) {
                    try { idSolicitud = datos.getInt("idsolicitud");} catch (Exception ex) {return;}
                    try { fechahora = datos.getString("fechahora"); } catch (Exception ex) {}

                    counter = 0;

                    nuevaSolicitud.idsolicitud = idSolicitud;
                    nuevaSolicitud.fechahora = fechahora;
                }
            }
            sendToMain(event, null, null);
            // Offers are cleared after every reply, whatever its code.
            ofertasConductores.clear();
        } else if(event.equals("cancelarservicio")) {
            int code = 0;
            String msg = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}
            response.code = code;
            response.msg = msg;

            // Runs whatever the reply code: the request with id idcancelada is removed from
            // enProceso, or else the pending request with that id is cleared.
            int sizeEnProceso = enProceso.size();
            if(sizeEnProceso!=0) {
                for(int a=0;a<sizeEnProceso;a++) {
                    if(enProceso.get(a).idsolicitud == idcancelada){
                        enProceso.remove(a);
                        idcancelada = 0;
                        break;
                    }
                }
            }
            if(nuevaSolicitud != null) {
                if(nuevaSolicitud.idsolicitud == idcancelada) {
                    nuevaSolicitud = null;
                    idcancelada = 0;
                }
            }
            sendToMain(event, null, null);
        } else if(event.equals("evaluarservicio")) {
            int code = 0;
            String msg = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}

            response.code = code;
            response.msg = msg;
            sendToMain(event, null, null);
        } else if(event.equals("aceptaroferta")) {
            int code = 0;
            String msg = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}

            response.code = code;
            response.msg = msg;

            // On code 1 the pending request moves to the end of enProceso and becomes the shown
            // one, without the vehicle data or state change that "solicitudaceptada" applies.
            if(response.code == 1) {
                if (nuevaSolicitud!=null) {
                    enProceso.add(nuevaSolicitud);
                    nuevaSolicitud = null;
                    posenproceso = enProceso.size()-1;
                }  else{
                    response.code = 3;
                    response.msg = "error al procesar solicitud";
                }
            }

            if(binded)
                sendToMain("solicitudaceptada"+String.valueOf(0),null,null);
            else
                sendToMain("solicitudaceptada"+String.valueOf(1),null,null);

        } else if(event.equals("subiroferta")) {
            int code = 0;
            String msg = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}

            response.code = code;
            response.msg = msg;
            sendToMain(event, null, null);
        } else if(event.equals("historialdesolicitudes")) {
            int code = 0;
            String msg = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}

            response.code = code;
            response.msg = msg;
            // Code 1 replaces the history list; items that fail to parse are skipped.
            if(response.code == 1) {
                JSONArray datos = null;
                try { datos = json.getJSONArray("datos"); } catch (Exception ex) {return;}
                if(datos!=null) {
                    historial.clear();
                    if(datos.length()>0){
                        for(int a=0;a<datos.length();a++){
                            try {historial.add(new CHistorialInfo(datos.getJSONObject(a))); }catch ( Exception ex){}
                        }
                    }
                }
            }
            sendToMain(event, null, null);
        } else if(event.equals("detallehistorialdesolicitud")) {
            int code = 0;
            String msg = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}

            response.code = code;
            response.msg = msg;

            if(response.code == 1) {
                JSONObject datos = null;
                try { datos = json.getJSONObject("datos"); } catch (Exception ex) {return;}
                if(datos!=null) {
                    // Details go to the entry at poshistorial, which the caller must set before
                    // sending the request.
                    historial.get(poshistorial).addDetalles(datos);
                }
            }
            sendToMain(event, null, null);
        } else if(event.equals("pagarcontarjeta")) {
            int code = 0;
            String msg = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}
            response.code = code;
            response.msg = msg;
            sendToMain(event, null, null);
        } else if(event.equals("pagadaenefectivocliente")) {
            int code = 0;
            String msg = "";
            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}
            response.code = code;
            response.msg = msg;
            sendToMain(event, null, null);
        }
        else if(event.equals("verificarpago")){
            int code = 0;
            String msg = "";
            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}
            response.code = code;
            response.msg = msg;
            sendToMain(event, null, null);
        }
        else if(event.equals("recargaryapa")){
            int code = 0;
            String msg = "";
            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}
            response.code = code;
            response.msg = msg;
            sendToMain(event, null, null);
        }

        else if(event.equals("direccionespactadas")) {
            // This branch neither writes response nor sends a command; the client's agreed
            // addresses are replaced only when the array is non-empty.
            int code = 0;
            String msg = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}

            if(code==1) {
                JSONArray datos = null;
                try { datos = json.getJSONArray("datos"); } catch (Exception ex) {}
                if(datos!=null) {
                    if(datos.length()>0){
                        cliente.listPactadas.clear();
                        for(int a=0;a<datos.length();a++){
                            try { cliente.addPactada(datos.getJSONObject(a)); } catch (Exception ex) {}
                        }
                    }
                }
            }
        } else if(event.equals("telefonosdelcallcenter")) {
            int code = 0;
            String msg = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}

            response.code = code;
            response.msg = msg;

            // The phone list is rebuilt only from a non-empty array; an empty one keeps the old
            // list.
            if(response.code == 1) {
                JSONArray datos = null;
                try { datos = json.getJSONArray("datos"); } catch (Exception ex) {}
                if(datos!=null){
                    if(datos.length()>0){
                        ArrayList<CTelefono> telefonostemp = new ArrayList<CTelefono>();
                        for(int a=0;a<datos.length();a++){
                            try { telefonostemp.add(new CTelefono(datos.getJSONObject(a))); }catch ( Exception ex ) {}
                        }
                        fillSecciones(telefonostemp);
                    }
                }
            }
            sendToMain(event, null, null);
        } else if(event.equals("newpushtoken")) {
            int code = 0;
            String msg = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}

            response.code = code;
            response.msg = msg;

            // Clearing and committing the flag stops later launches from flagging the token as new
            // again.
            if(response.code == 1) {
                editor.putBoolean("newFireCloudToken",false);
                editor.commit();
            }
        } else if(event.equals("buscarclientepormovil")) {
            int code = 0;
            String msg = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}

            response.code = code;
            response.msg = msg;

            // Success fills id and name but leaves telefonoClienteDestinoYapa untouched; any other
            // code clears all three.
            if(response.code==1) {
                JSONObject datos = null;
                try { datos = json.getJSONObject("datos"); } catch (Exception ex) {return;}
                if (datos != null) {
                    try { idClienteDestinoYapa = datos.getLong("idcliente"); } catch ( Exception ex ){}
                    try { nombreClienteDestinoYapa = datos.getString("nombreapellidos"); } catch ( Exception ex ){}
                }
            }
            else{
                idClienteDestinoYapa = 0;
                nombreClienteDestinoYapa = "";
                telefonoClienteDestinoYapa = "";
            }
            sendToMain(event, null, null);

        } else if(event.equals("pasaryapa")) {
            int code = 0;
            String msg = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {return;}

            response.code = code;
            response.msg = msg;
            // The transfer target is cleared after every reply, whether or not it succeeded.
            idClienteDestinoYapa = 0;
            nombreClienteDestinoYapa = "";
            telefonoClienteDestinoYapa = "";
            sendToMain(event, null, null);
        } else if(event.equals("alerta")) {
            int code = 0;
            String msg = "";

            try { code = json.getInt("code"); } catch (Exception ex) {return;}
            try { msg = json.getString("msg"); } catch (Exception ex) {
                return;
            }

            response.code = code;
            response.msg = msg;
            sendToMain(event, null, null);
        }
    }

    /**
     * Works in two passes: first collects distinct section names in the order they first appear,
     * then for each name emits a header CTelefono followed by that section's entries in input
     * order. Example: entries x, y, z in sections A, B, A give [header A, x, z, header B, y].
     */
    public void fillSecciones (ArrayList<CTelefono> temptotales){

        ArrayList<String> secciones = new ArrayList<String>();

        for(int a=0;a<temptotales.size();a++){
            String tempsec = temptotales.get(a).seccion;
            boolean seccionexiste = false;

            for(int s=0;s<secciones.size();s++) {
                if(secciones.get(s).equals(tempsec)) {
                    seccionexiste = true;
                    break;
                }
            }
            if(!seccionexiste){
                secciones.add(tempsec);
            }
        }

        // telefonos is cleared only after all sections are known and is rebuilt in full.
        telefonos.clear();
        for(int a=0;a<secciones.size();a++){

            String nuevaseccion = secciones.get(a);
            telefonos.add(new CTelefono(nuevaseccion));
            for(int s=0;s<temptotales.size();s++){
                String seccionbuscada = temptotales.get(s).seccion;
                if(seccionbuscada.equals(nuevaseccion) ){
                    telefonos.add(temptotales.get(s));
                }
            }
        }

    }

    /**
     * closing is set before client.close so the resulting disconnect does not post the
     * "Desconectado" notification. Each later step swallows its own exception so the rest still
     * run, and stopSelf comes last.
     */
    public void stopRuning(){
        closing = true;
        client.close();
        try {
            noty.remove();
        } catch ( Exception ex){}
        try {
            stopForeground(true);
        } catch ( Exception ex){}
        // Location updates, the location client and the wake lock end with the service.
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        } catch ( Exception ex){}
        try {
            mGoogleApiClient.disconnect();
        } catch ( Exception ex){}
        try {
            wl.release();
        } catch ( Exception ex){}
        stopSelf();
    }


    /**
     * Sends an alert packet with the client id, the latest coordinates and the alert type; the
     * request id comes from the first enProceso entry, not from posenproceso. If cliente is null
     * the exception is caught and idcliente is left out.
     */
    public void sendAlarma(int tipoAlerta){
        JSONObject json = new JSONObject();
        try { json.put("idcliente",cliente.idcliente); } catch (Exception ex) {}
        try { json.put("lat",mLatitud); } catch (Exception ex) {}
        try { json.put("lng",mLongitud); } catch (Exception ex) {}
        try { json.put("tipoalerta",tipoAlerta); } catch (Exception ex) {}
        if(enProceso.size()!=0) {
            try { json.put("idsolicitud",enProceso.get(0).idsolicitud); } catch (Exception ex) {}
        }

        client.sendPack("alerta",json);
    }

    /**
     * When GPS is off, a background thread checks once a second and sets gpsOk as soon as the
     * provider is enabled; the thread ends only then or on interrupt.
     */
    public void checkGPS(){
        LocationManager manager = (LocationManager) getApplicationContext().getSystemService( Context.LOCATION_SERVICE );

        if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            gpsOk = true;
        }
        else {
            Thread tt = new Thread(new Runnable() {
                @Override
                public void run() {
                    while(!Thread.currentThread().isInterrupted() ){
                        try { Thread.sleep(1000 ); } catch ( Exception ex) {}
                        if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                            gpsOk = true;
                            break;
                        }
                    }
                }
            });
            tt.start();
        }
    }

    /**
     * Disconnects any earlier client, builds a new one and a high-accuracy request: interval 1000
     * ms and fastest 1500 ms when fast, 5000 ms and 8000 ms otherwise. Updates start only in
     * onConnected, after connect succeeds.
     */
    public void startGps(boolean pFastUpdates) {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (pFastUpdates) {
            mLocationRequest.setInterval(1000);
            mLocationRequest.setFastestInterval(1500);
        } else {
            mLocationRequest.setInterval(5000);
            mLocationRequest.setFastestInterval(8000);
        }
        mGoogleApiClient.connect();
    }
    /**
     * Fixes are ignored until gpsOk is true, and any fix with latitude or longitude exactly 0 is
     * dropped. The first accepted fix also becomes the request origin, just once.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(gpsOk) {
            if(location != null){
                if(location.getLatitude()!=0d && location.getLongitude()!=0d){
                    mLatitud = location.getLatitude();
                    mLongitud = location.getLongitude();
                    if(!located){
                        mLatitudSolicitud = mLatitud;
                        mLongitudSolicitud = mLongitud;
                        located = true;
                    }
                }
            }
        }
    }
    /**
     * Without location permission the SecurityException is swallowed and no updates arrive.
     */
    @Override
    public void onConnected(Bundle bundle) {
        try { LocationServices.FusedLocationApi.requestLocationUpdates( mGoogleApiClient, mLocationRequest, this); }
        catch (SecurityException e) {}
    }
    @Override
    public void onConnectionSuspended(int i) {
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
    /**
     * demora is the length in milliseconds; from Android 8 it becomes a one-shot effect at default
     * amplitude.
     */
    public void vibrate(int demora){
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.vibrate(VibrationEffect.createOneShot(demora, VibrationEffect.DEFAULT_AMPLITUDE));
        else
            v.vibrate(demora);
    }
}
