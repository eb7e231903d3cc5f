/*
 * Turns a map position into a one-line address through a reverse-geocoding web request made with
 * Volley. The constructor starts the lookup at once on a new thread, which builds a GET URL from
 * the longitude and latitude and queues the request. The response listener reads the first
 * feature's properties and writes addrResult. finished becomes true on both success and error, so
 * callers poll finished and then read addrResult, which stays empty on any failure. Each lookup
 * creates its own request queue and stops it when the reply or error arrives.
 */
package com.renlano;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGetAddr {
    // Clase para obtener dirección a partir de coordenadas

    boolean finished = false;
    String addrResult = "";
    Context context;

    CGetAddr(LatLng position, Context c) {
        this.context = c;
        capturaAddr(position);
    }

    void capturaAddr(LatLng positionLatLng) {
        // Copied into a final local so the anonymous Runnable can capture it.
        final LatLng pos = positionLatLng;
        final Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "";
                addrResult = "";
                finished = false;
                // Instantiate the RequestQueue, stopped once this lookup ends
                final RequestQueue queue = Volley.newRequestQueue(context);
                url = "https://geo.ridehost.example/reverse?lon=";
                // Longitude comes before latitude, each written with String.valueOf of its double.
                url = url.concat(String.valueOf(pos.getLongitude())).concat("&lat=").concat(String.valueOf(pos.getLatitude()));
                // Request a string response from the provided URL.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                JSONObject jRoot = null;
                                JSONArray jFeatures = null;
                                JSONObject jProperties = null;
                                String name = "";
                                String locality = "";
                                String street = "";
                                String district = "";
                                String addrOut = "";
                                // Each parsing step is guarded separately. A bad body, no features
                                // or no properties leave addrResult empty but still reach the
                                // finished flag below.
                                try {
                                    jRoot = new JSONObject(response);
                                } catch (Exception ex) {}
                                if (jRoot != null) {
                                    try {
                                        jFeatures = jRoot.getJSONArray("features");
                                    } catch (Exception ex) {
                                    }
                                    if (jFeatures != null) {
                                        // Only the first feature is used; the rest are ignored.
                                        if (jFeatures.length() > 0) {
                                            try {
                                                jProperties = jFeatures.getJSONObject(0).getJSONObject("properties");
                                            } catch (Exception ex) {}
                                            if (jProperties != null) {
                                                try {
                                                    name = jProperties.getString("name");
                                                } catch (Exception ex) {
                                                    name = "";
                                                }
                                                try {
                                                    street = jProperties.getString("street");
                                                } catch (Exception ex) {
                                                    street = "";
                                                }
                                                try {
                                                    locality = jProperties.getString("locality");
                                                } catch (Exception ex) {
                                                    locality = "";
                                                }
                                                try {
                                                    district = jProperties.getString("district");
                                                } catch (Exception ex) {
                                                    district = "";
                                                }
                                                // Example: street "Oak St", name "12" and locality
                                                // "Springfield" give "Springfield - Oak St - 12".
                                                // With no street, only the name is used. A district
                                                // is used only when the locality is empty, and with
                                                // neither, the street and name part stands alone.
                                                if (!street.equals(""))
                                                    addrOut = street.concat(" - ").concat(name);
                                                else
                                                    addrOut = name;
                                                if (!locality.equals(""))
                                                    addrOut = locality.concat(" - ").concat(addrOut);
                                                else if (!district.equals(""))
                                                    addrOut = district.concat(" - ").concat(addrOut);
                                                addrResult = addrOut;
                                            } // jProperties
                                        } // jFeatures length > 0
                                    } // jFeatures
                                } // jRoot
                                // Set after addrResult is written, so a poller that sees true
                                // reads the final text.
                                finished = true;
                                queue.stop();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error, addrResult keeps the empty value set when
                        // the lookup started.
                        finished = true;
                        queue.stop();
                    }
                });
                // Add the request to the RequestQueue.
                queue.add(stringRequest);
            }
        });
        // Returns at once; the address arrives later, through finished and addrResult.
        task.start();
    }
}
