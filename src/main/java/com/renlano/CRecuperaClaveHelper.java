/*
 * Sends one password recovery request as soon as it is constructed and reports the outcome to the
 * caller's Handler. The constructor builds the endpoint URL from the build's API host. Recuperar
 * then posts {"nombreusuario": mobile} through a Volley queue that addToRequestQueue creates on
 * first use. Both callbacks stop that queue and pass a code and text to RegPassNotify, which wraps
 * them in a Message. arg1 is 0 with the server's "msg" on success, 1 on HTTP 401 and 2 for any
 * other failure.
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

public class CRecuperaClaveHelper {

    private JSONObject resp;
    private RequestQueue requestQueue;
    private Context context;
    private String AutHost;
    private Handler msg;
    private String movil;


    CRecuperaClaveHelper(Context ctx, String mov, Handler hnd) {
        AutHost="https://".concat(BuildConfig.API_URL.concat("/recover-password"));
        movil=mov;
        msg=hnd;
        context = ctx;
        Recuperar();
    }


    /**
     * Creates the queue lazily. The response callbacks call stop on the field directly, and it is
     * set because the request is always added through here first.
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


    private void Recuperar() {
        String tag_string_req = "authTokenReq";
        JSONObject jo=new JSONObject();
        try {
            jo.put("nombreusuario", movil);
        }catch (JSONException e){}
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, AutHost, jo,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // This helper sends one request, so its queue ends with the answer.
                                requestQueue.stop();
                                String msgResp="";
                                // A success reply without a "msg" string is reported as a
                                // connection error with code 2, not as success.
                                try {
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
                        // With no HTTP reply, networkResponse is null. The caught exception leaves
                        // code at 0, so timeouts and lost connections report code 2.
                        try {code=error.networkResponse.statusCode;}catch (Exception e){}
                        if (code==401)
                            RegPassNotify(1,"Error de recuperación");
                        else RegPassNotify(2,"Error de conexión");
                    }
                });
        // Adding request to request queue
        addToRequestQueue(jsObjRequest, tag_string_req);

    }

    /**
     * The text travels in the Message's data Bundle under the key "msg", and the result code
     * travels in arg1.
     */
    private void RegPassNotify(int Res, String msg) {
        Message m = new Message();
        m.arg1 = Res;
        Bundle b = new Bundle();
        b.putString("msg", msg);
        m.setData(b);
        this.msg.sendMessage(m);
    }
}
