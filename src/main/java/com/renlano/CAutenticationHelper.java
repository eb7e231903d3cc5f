/*
 * Logs a client in against the API as soon as it is constructed: Autenticar builds a JSON body
 * from the stored credentials, the app's version name and the push token, and posts it through a
 * Volley queue created on first use. Both callbacks reduce the reply to AuthNotify, so the
 * caller's Handler gets one Message whose arg1 is 0 with the token and config, 1 for rejected
 * credentials, or 2 for any other failure, with the texts under "token" and "config".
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

public class CAutenticationHelper {

    private String user;
    private String pass;
    private String firetoken;
    private Handler msg;
    private Context context;

    /**
     * Login endpoint, built from the host in BuildConfig.API_URL.
     */
    private String AutHost = "https://" + BuildConfig.API_URL + "/auth/client-login";
    private JSONObject resp;
    private RequestQueue requestQueue;

    /**
     * The request starts before the constructor returns, so the handler must already be able to
     * receive messages by then.
     */
    CAutenticationHelper(Context ctx, String user, String pass, String firetoken, Handler msg)
    {
        this.user = user;
        this.pass = pass;
        this.firetoken = firetoken;
        this.msg = msg;
        this.context = ctx;
        Autenticar();
    }

    /**
     * Creates the queue on first use and reuses it afterwards; both callbacks stop this same
     * queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }

    /**
     * The tag lets queued requests be found by name, for example to cancel them by tag.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    private void Autenticar()
    {
        JSONObject jsonParams = new JSONObject();
        try
        {
            jsonParams.put("user", this.user);
            jsonParams.put("password", this.pass);
            // Sends the release name from BuildConfig along with the credentials.
            jsonParams.put("version", BuildConfig.VERSION_NAME );
            jsonParams.put("pushtoken", firetoken );
            jsonParams.put("so", 1);

        }
        catch(JSONException e) {}
        ;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, this.AutHost, jsonParams,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // This helper sends one request, so its queue ends with the answer.
                        requestQueue.stop();

                        String token = "";
                        try
                        {
                            // A missing key throws and leaves the token empty; a JSON null value
                            // turns into the text "null", so both cases are rejected below.
                            token = response.get("token").toString();
                        }
                        catch (JSONException e1) {
                        }

                        String config = "";
                        try
                        {
                            config = response.get("config").toString();
                        }
                        catch (JSONException e1) {
                        }

                        // Only a non-empty token that is not "null" counts as a login; anything
                        // else is reported as code 1, with the error text in the token slot and an
                        // empty config.
                        if(!token.equals("") && !token.equals("null"))
                        {
                            AuthNotify(0, token, config);
                        }
                        else
                        {
                            AuthNotify(1, "Error de autenticación", "");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();

                int statuscode = 0;
                // A failure without a network response, such as no connection or a timeout, throws
                // here and leaves the status at 0.
                try
                {
                    statuscode = error.networkResponse.statusCode;
                }
                catch(Exception e)
                {
                }


                // Only HTTP 401 is reported as bad credentials (code 1); every other status,
                // including 0, becomes a connection error (code 2).
                if(statuscode == 401 )
                {
                    AuthNotify(1, "Error de autenticación", "");
                }
                else
                {
                    AuthNotify(2, "Error de conexión", "");
                }

            }
        });

        addToRequestQueue(jsObjRequest, "authTokenReq");
    }

    /**
     * Packs the result code into arg1 and the two texts into the Bundle; sendMessage queues it on
     * the handler's thread, so the receiver runs there and not inside this callback.
     */
    private void AuthNotify(int code, String token, String config)
    {

        Message msg= new Message();
        msg.arg1 = code;
        Bundle b = new Bundle();
        b.putString("token", token);
        b.putString("config", config);
        msg.setData(b);
        this.msg.sendMessage(msg);
    }

}
