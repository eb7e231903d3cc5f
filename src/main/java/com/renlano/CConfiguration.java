/*
 * Parses a JSON text of feature switches and settings into fields. Each key is read in its own
 * try, so a missing or mistyped value only falls back to its own default. If the text does not
 * parse at all, nothing is assigned. Every switch then reads false and tiempooferta 0, unlike the
 * per-key defaults, while urlPromociones keeps "" and jsonObjectPublicidad null.
 */
package com.renlano;

import org.json.JSONObject;

public class CConfiguration {

    // Configuración leída en la solicitud
    // Enable
    public boolean enableOfertas;
    public boolean enableTaximetro;
    public boolean enableHoras;
    public boolean enablePactadas;
    public boolean enableRecargas;
    public boolean enableReserva;
    public boolean enableCardPayment;
    public boolean enableSms;
    public boolean enableYapa;
    // Información variable
    public int tiempooferta;
    /**
     * Stays null unless the JSON has a "publicidad" key holding an object.
     */
    public JSONObject jsonObjectPublicidad = null;
    public double uso_yapa;
    /**
     * Package-private, unlike the other fields, and "" unless a "promociones" key is present.
     */
    String urlPromociones = "";


    public CConfiguration(String elementos) {
        JSONObject jsonElementos = null;
        try {
            jsonElementos = new JSONObject(elementos);
        } catch (Exception ex) {
            jsonElementos = null;
        }
        // Only the "oferta" and "taximetro" switches default to true when their key is missing or
        // not boolean. Every other switch defaults to false.
        if (jsonElementos != null) {
            // enableOferta
            try {
                enableOfertas = jsonElementos.getBoolean("oferta");
            } catch (Exception ex) {
                enableOfertas = true;
            }
            // enableTaximetro
            try {
                enableTaximetro = jsonElementos.getBoolean("taximetro");
            } catch (Exception ex) {
                enableTaximetro = true;
            }
            // enableHoras
            try {
                enableHoras = jsonElementos.getBoolean("horas");
            } catch (Exception ex) {
                enableHoras = false;
            }
            // enablePactadas
            try {
                enablePactadas = jsonElementos.getBoolean("pactadas");
            } catch (Exception ex) {
                enablePactadas = false;
            }
            // enableRecargas
            try {
                enableRecargas = jsonElementos.getBoolean("recargas");
            } catch (Exception ex) {
                enableRecargas = false;
            }

            // enableReserva
            try {
                enableReserva = jsonElementos.getBoolean("reserva");
            } catch (Exception ex) {
                enableReserva = false;
            }
            // enableCardPayment
            try {
                enableCardPayment = jsonElementos.getBoolean("cardpay");
            } catch (Exception ex) {
                enableCardPayment = false;
            }
            // enableSms
            try {
                enableSms = jsonElementos.getBoolean("sms");
            } catch (Exception ex) {
                enableSms = false;
            }
            // enableYapa
            try {
                enableYapa = jsonElementos.getBoolean("yapa");
            } catch (Exception ex) {
                enableYapa = false;
            }
            // uso_yapa
            try {
                uso_yapa = jsonElementos.getDouble("uso_yapa");
            } catch (Exception ex) {
                uso_yapa = 0;
            }
            // tiempooferta
            try {
                // Read from the key "tiemposolicitud", not "tiempooferta", with 90 when missing or
                // not an integer.
                tiempooferta = jsonElementos.getInt("tiemposolicitud");
            } catch (Exception ex) {
                tiempooferta = 90;
            }
            // publicidad
            if (jsonElementos.has("publicidad")) {
                try {
                    jsonObjectPublicidad = jsonElementos.getJSONObject("publicidad");
                } catch (Exception ex) {
                    jsonObjectPublicidad = null;
                }
            }
            // promociones
            if (jsonElementos.has("promociones")) {
                try {
                    urlPromociones = jsonElementos.getString("promociones");
                } catch (Exception ex) {
                    urlPromociones = "";
                }
            }
        }
    } // constructor
}    // CConfiguration
