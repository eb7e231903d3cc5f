/*
 * Posts a password change. Cambiar puts the user, the current password and the new password into a
 * JSON body and adds a bearer token header. It sends the request through a Volley queue created on
 * first use, starting from the constructor. Both callbacks stop that queue and turn the outcome
 * into one Message through ChangePassNotify.
 */
package com.renlano;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a password change as soon as it is constructed, authorised with the given bearer token.
 * The handler gets a Message whose arg1 is 0 with the server text on success, 1 with the server
 * text on 401, 2 on 404, and 3 when a reply cannot be read or the request fails otherwise. The
 * text is under "msg".
 */
public class CChangePassHelper {

    private String user;
    private String pass;
    private String newpass;
    private Handler msg;
    private Context context;
    private String token;
    /**
     * Endpoint built from BuildConfig.API_URL.
     */
    private String AutHost = "https://" + BuildConfig.API_URL + "/change-password";
    private JSONObject resp;
    private RequestQueue requestQueue;

    /**
     * The request goes out before the constructor returns, so the handler must be ready to receive
     * messages by then.
     */
    CChangePassHelper(Context ctx, String user, String pass, String newpass, String token, Handler msg)
    {
        this.user = user;
        this.pass = pass;
        this.newpass = newpass;
        this.msg = msg;
        this.context = ctx;
        this.token = token;

        Cambiar();
    }

    /**
     * Created on first use; Cambiar runs only from the constructor and the callbacks stop this
     * queue, so each password change needs a new helper.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    private void Cambiar()
    {
        JSONObject jsonParams = new JSONObject();
        try
        {
            jsonParams.put("user", this.user);
            jsonParams.put("password", this.pass);
            jsonParams.put("newpassword", newpass);

        }
        catch(JSONException e) {
            // If the body cannot be built, nothing is sent and the handler receives no message at
            // all.
            return;
        };

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, this.AutHost, jsonParams,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // This helper sends one request, so its queue ends with the answer.
                        requestQueue.stop();

                        //Mostrar actualizado
                        String msgr;
                        try
                        {
                            // A successful reply without a "msg" string is still reported as a
                            // failure, with code 3.
                            msgr = response.getString("msg");
                        }
                        catch (Exception e1) {
                            ChangePassNotify(3, "Error. No se pudo cambiar su clave.");
                            return;
                        }
                        ChangePassNotify(0, msgr);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();

                // No network response (e.g. no connection) leaves the status at 0
                int sc = error.networkResponse != null ? error.networkResponse.statusCode : 0;

                if(sc == 401)
                {

                    JSONObject resp;

                    String msgr = "";
                    try
                    {
                        // The 401 body is decoded as UTF-8 JSON to read the server's own
                        // explanation; a body that cannot be read or that has no "msg" falls back
                        // to code 3.
                        resp = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    }
                    catch (Exception e1) {
                        ChangePassNotify(3,"Error. No se pudo cambiar su clave.");
                        return;
                    }

                    try {
                        msgr = resp.getString("msg");
                    } catch (Exception e1) {
                        //Notificar error
                        ChangePassNotify(3, "Error. No se pudo cambiar su clave.");
                        return;
                    }

                    ChangePassNotify(1, msgr);
                }
                else if(sc == 404)
                {
                    // A 404 carries no server text, so the fixed error text is sent with code 2.
                    ChangePassNotify(2, "Error. No se pudo cambiar su clave.");

                }
                else
                    ChangePassNotify(3, "Error. No se pudo cambiar su clave.");
            }
        })
        {
            // Volley calls this when it sends the request; the returned map sets the JSON content
            // type along with the Authorization header, so token "abc" gives "Bearer abc".
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=UTF-8");
                params.put("Authorization", "Bearer "+token);
                return params;
            }

        };

        addToRequestQueue(jsObjRequest, "changePassTokenReq");
    }

    /**
     * The code goes in arg1 and the text under "msg"; sendMessage queues the Message for the
     * handler's thread.
     */
    private void ChangePassNotify(int code, String msgr)
    {
        Message msg= new Message();
        msg.arg1 = code;
        Bundle b = new Bundle();
        b.putString("msg", msgr);
        msg.setData(b);
        this.msg.sendMessage(msg);
    }

}
