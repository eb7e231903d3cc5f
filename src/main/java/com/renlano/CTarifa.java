/*
 * Parses a fare tariff from JSON. The tariff holds prices for outside the service area, a list of
 * hourly bands with their per-km rates, waiting cost, start fee and minimum, and the area
 * perimeter as separate latitude and longitude arrays. Every value is read in its own try, so
 * missing fields stay 0 and unreadable array entries are skipped. The original object is kept and
 * returned unchanged by getAsJson.
 */
package com.renlano;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CTarifa {
    private JSONObject      jTarifa;
    /**
     * Paired by index with lngPerimetro. The two lists are filled independently, so the pairing
     * holds only when both arrays are complete and readable.
     */
    ArrayList<Double>       latPerimetro;
    ArrayList<Double>       lngPerimetro;
    ArrayList<CHorario>     horarios;
    double                  precio_km_fuera;
    double                  precio_hora_fuera;

    public CTarifa(JSONObject jo){
        this.jTarifa=jo;
        this.latPerimetro=new ArrayList<>();
        this.lngPerimetro=new ArrayList<>();
        this.horarios=new ArrayList<CHorario>();
        try{
            this.precio_km_fuera=jo.getDouble("precio_km_fuera");
        }catch (Exception e){}
        try{
            this.precio_hora_fuera=jo.getDouble("precio_hora_fuera");
        }catch (Exception e){}
        JSONArray jaHorarios=null;
        try{jaHorarios=jo.getJSONArray("horarios");}catch (Exception e){}
        if (jaHorarios!=null){
            int max=jaHorarios.length();
            for (int i=0; i<max;i++){
                // A band entry that is not a JSON object is left out, so horarios can be shorter
                // than the array and later indices shift down.
                try{this.horarios.add(new CHorario(jaHorarios.getJSONObject(i)));}catch (Exception e){}
            }
        }
        JSONArray jaLatlng=null;
        try{jaLatlng=jo.getJSONArray("latperimetro");}catch (Exception e){}
        if (jaLatlng!=null){
            int max=jaLatlng.length();
            for (int i=0; i<max;i++){
                try{this.latPerimetro.add(jaLatlng.getDouble(i));}catch (Exception e){}
            }
        }
        jaLatlng=null;
        try{jaLatlng=jo.getJSONArray("lngperimetro");}catch (Exception e){}
        if (jaLatlng!=null){
            int max=jaLatlng.length();
            for (int i=0; i<max;i++){
                try{this.lngPerimetro.add(jaLatlng.getDouble(i));}catch (Exception e){}
            }
        }
    }

    public JSONObject getAsJson(){return this.jTarifa;}

    private void test(){
        for (int i=0; i<this.horarios.size();i++){
        }
        this.latPerimetro.size();

    }

    /**
     * An inner non-static class, so each band holds a reference to its CTarifa. CSolicitud
     * compares the hours with the device's hour of day, 0 to 23, and any missing field stays 0.
     */
    protected class CHorario {
        int     hora_inicio;
        int     hora_fin;
        double  minima;
        double  tiempo_espera;
        double  unoatreskm;
        double  tresadiezkm;
        double  diezadelantekm;
        double  arranque;

        public CHorario(JSONObject jo){
            try {this.hora_inicio=jo.getInt("hora_inicio");}catch (Exception e){}
            try {this.hora_fin=jo.getInt("hora_fin");}catch (Exception e){}
            try {this.minima=jo.getDouble("minima");}catch (Exception e){}
            try {this.tiempo_espera=jo.getDouble("tiempo_espera");}catch (Exception e){}
            try {this.unoatreskm=jo.getDouble("unoatreskm");}catch (Exception e){}
            try {this.tresadiezkm=jo.getDouble("tresadiezkm");}catch (Exception e){}
            try {this.diezadelantekm=jo.getDouble("diezadelantekm");}catch (Exception e){}
            try {this.arranque=jo.getDouble("arranque");}catch (Exception e){}
        }
    }
}
