/*
 * Registers a new user with one POST as soon as it is constructed and reports the result to the
 * caller's Handler. The constructor stores the form values, builds the endpoint from the build's
 * API host and calls Registrar. Registrar sends the values as JSON, adding the platform name
 * "Android" and the app's version name. Both callbacks stop the lazily created Volley queue and go
 * through RegPassNotify. arg1 is 0 with the server's "msg" on success, 1 when the server answers
 * HTTP 409 and 2 for every other failure.
 */
package com.renlano;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class CRegistrationHelper {

    private JSONObject resp;
    private RequestQueue requestQueue;
    private Context context;
    private String AutHost;
    private Handler msg;
    private String nombreapellidos;
    private String movil;
    private String email;
    private String password;
    private String recomendado;

    CRegistrationHelper(Context ctx, String nom,String tel,String mai,String pas,String rec,Handler hnd) {
        AutHost="https://".concat(BuildConfig.API_URL.concat("/register"));
        nombreapellidos=nom;
        movil=tel;
        email=mai;
        password=pas;
        recomendado=rec;
        msg=hnd;
        context = ctx;
        Registrar();
    }


    /**
     * Lazy creation matters here: the callbacks call requestQueue.stop() on the field, which is
     * non-null only because Registrar adds the request through this method.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }

    public void addToRequestQueue(Request req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }


    private void Registrar() {
        // The tag is stored on the request so it can be matched by tag in the queue, for example
        // to cancel it.
        String tag_string_req = "authTokenReq";
        JSONObject jo=new JSONObject();
        try {
            jo.put("nombreapellidos", nombreapellidos);
            jo.put("movil", movil);
            jo.put("email", email);
            jo.put("password", password);
            jo.put("recomendado",recomendado);
            jo.put("so","Android");
            jo.put("version",BuildConfig.VERSION_NAME);
        }catch (JSONException e){}
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, AutHost, jo,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // This helper sends one request, so its queue ends with the answer.
                                requestQueue.stop();
                                String msgResp="";
                                try {
                                    // A reply that lacks a "msg" string counts as a connection
                                    // error and gives code 2.
                                    msgResp= response.getString("msg");
                                }catch (Exception e){
                                    RegPassNotify(2,"Error de conexión");
                                    return;
                                }
                                RegPassNotify(0,msgResp);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        int code=0;
                        // networkResponse is null when no HTTP answer arrived. The caught
                        // exception then leaves code at 0, and the result is 2.
                        try {code=error.networkResponse.statusCode;}catch (Exception e){}
                        if (code==409)
                            RegPassNotify(1,"El usuario ya existe");
                        else RegPassNotify(2,"Error de conexión");
                    }
                });
        // Adding request to request queue
        addToRequestQueue(jsObjRequest, tag_string_req);

    }

    private void RegPassNotify(int Res, String msg) {
        Message m = new Message();
        m.arg1 = Res;
        Bundle b = new Bundle();
        b.putString("msg", msg);
        m.setData(b);
        this.msg.sendMessage(m);
    }
}
