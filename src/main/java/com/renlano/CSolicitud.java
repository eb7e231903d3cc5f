/*
 * Holds one ride request together with its fare tariff and its assigned driver. The no-argument
 * constructor prepares a new request by copying the tariff band for the current hour from
 * MainActivity.serviceReference.tarifa: per-km rates, waiting cost, start fee and minimum.
 * setDistOrigenDestino then turns a trip distance into the fare estimate tempImporte. The JSON
 * constructor instead rebuilds a request sent by the server, field by field with defaults, and
 * derives the payment form and the status text. setTaxi and getStateToShow later update the driver
 * and the status shown.
 */
package com.renlano;

import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class CSolicitud {
    public long             idsolicitud;
    public String           dirorigen;
    public String           referenciaorigen;
    public String           dirdestino;
    public double           latorigen;
    public double           lngorigen;
    public double           latdestino;
    public double           lngdestino;
    public double           distorigendestino;
    public double           disttaxiorigen;
    public int              idestado;
    public long             idreserva;
    public String           fechahora;
    public int              origen;
    public long             idempresa;
    public String           empresa;
    public String           detalleoferta;
    public double           tiempotaxiorigen;
    public double           importe;
    /**
     * Fare estimate written by setDistOrigenDestino, kept apart from importe, which comes from the
     * server.
     */
    public double           tempImporte=0;
    public double           tiempoespera;
    public String           fechareserva;
    public int              tiposervicio;
    public String           tipovoucher;
    public double           costo;
    public int              nautorizacion;
    public int              nvoucher;
    public boolean          tarjeta;
    public int              idtipovehiculo;
    public String           tipovehiculo;
    public String           estadosolicitud;                //estado de la solicitud

    public String           tiempoesperafinal;

    public CTaxi            taxi;                           //objeto Taxi

    /**
     * Only the JSON constructor sets this to true, after all fields are read.
     */
    public boolean          procesada=false;                // bandera para mostrar si la solicitud se procesó bien o no

    //PARA PRICING
    public double           ceroatres;
    public double           tresadiez;
    public double           diezadelante;
    public double           costoEspera;
    public double           arr;
    public double           min;
    public double           costoProm;
    public double           valorYapa=0;
    public double           valorEfectivo=0;

    public String           stateToShow;
    public String           nombreContacto;
    public String           movilContacto;
    public boolean          cotizado=false;
    public boolean          yapa;
    public double           nuevoValorOferta;
    public String           formaPago;

    /**
     * Needs at least one tariff band loaded: horarios.get throws when the list is empty, and
     * nothing here catches it.
     */
    public CSolicitud(){
        cotizado=false;
        procesada=false;
        nombreContacto="";
        movilContacto="";
        idempresa=0;
        empresa="";
        formaPago="Paga en efectivo";
        stateToShow="El conductor está en camino";
        nuevoValorOferta=0;

        //PRICING
        int tarifa=getTarifa();
        // All six values come from the same band index. costoProm below averages the three per-km
        // rates, so rates of 1.0, 0.8 and 0.6 give 0.8.
        this.ceroatres=MainActivity.serviceReference.tarifa.horarios.get(tarifa).unoatreskm;
        this.tresadiez=MainActivity.serviceReference.tarifa.horarios.get(tarifa).tresadiezkm;
        this.diezadelante=MainActivity.serviceReference.tarifa.horarios.get(tarifa).diezadelantekm;
        this.costoEspera=MainActivity.serviceReference.tarifa.horarios.get(tarifa).tiempo_espera;
        this.arr=MainActivity.serviceReference.tarifa.horarios.get(tarifa).arranque;
        this.min=MainActivity.serviceReference.tarifa.horarios.get(tarifa).minima;
        //ASIGNANDO VALOR PROM
        this.costoProm=(this.ceroatres+this.tresadiez+this.diezadelante)/3;
    }

    /**
     * Every field is read in its own try, so a missing or wrongly typed value sets only that field
     * to its default (0, "", false or "No especificado") and never stops the rest. Pricing fields
     * are not loaded here and stay 0; setMinima can load min afterwards.
     */
    public CSolicitud(JSONObject jo) {
        this.stateToShow="El conductor está en camino";
        this.cotizado=false;
        try {
            this.idsolicitud = jo.getInt("idsolicitud");
        }catch (Exception e){this.idsolicitud = 0;}
        try {
            this.dirorigen = jo.getString("dirorigen");
            // org.json returns a JSON null as the text "null", so that text is checked along with
            // the empty string.
            if (this.dirorigen.equals("null") || this.dirorigen.equals(""))
                this.dirorigen="No especificado";
        }catch (Exception e){this.dirorigen = "No especificado";}
        try {
            this.referenciaorigen = jo.getString("referenciaorigen");
            if (this.referenciaorigen.equals("null")) this.referenciaorigen="";
        }catch (Exception e){this.referenciaorigen = "";}
        try {
            this.dirdestino = jo.getString("dirdestino");
            if (this.dirdestino.equals("null") || this.dirdestino.equals(""))
                this.dirdestino="No especificado";
        }catch (Exception e){this.dirdestino = "No especificado";}
        try {
            this.latorigen = jo.getDouble("latorigen");
        }catch (Exception e){this.latorigen = 0;}
        try {
            this.lngorigen = jo.getDouble("lngorigen");
        }catch (Exception e){this.lngorigen = 0;}
        try {
            this.latdestino = jo.getDouble("latdestino");
        }catch (Exception e){this.latdestino = 0;}
        try {
            this.lngdestino = jo.getDouble("lngdestino");
        }catch (Exception e){this.lngdestino = 0;}
        try {
            this.distorigendestino = jo.getDouble("distorigendestino");
        }catch (Exception e){this.distorigendestino = 0;}
        try {
            this.disttaxiorigen = jo.getDouble("disttaxiorigen");
        }catch (Exception e){this.disttaxiorigen = 0;}
        try {
            this.idestado = jo.getInt("idestado");
        }catch (Exception e){this.idestado = 0;}
        try {
            this.estadosolicitud = jo.getString("estadosolicitud");
            if (this.estadosolicitud.equals("null")) this.estadosolicitud="";
        }catch (Exception e){this.estadosolicitud = "";}
        try {
            this.idreserva = jo.getInt("idreserva");
        }catch (Exception e){this.idreserva = 0;}
        try {
            this.fechahora = jo.getString("fechahora");
            if (this.fechahora.equals("null")) this.fechahora="";
        }catch (Exception e){this.fechahora = "";}
        try {
            this.origen = jo.getInt("origen");
        }catch (Exception e){this.origen = 0;}
        try {
            this.idempresa = jo.getInt("idempresa");
        }catch (Exception e){this.idempresa = 0;}
        try {
            this.empresa = jo.getString("empresa");
            if (this.empresa.equals("null")) this.empresa="";
        }catch (Exception e){this.empresa = "";}
        try {
            this.detalleoferta = jo.getString("detalleoferta");
            if (this.detalleoferta.equals("null")) this.detalleoferta="";
        }catch (Exception e){this.detalleoferta = "";}
        try {
            this.tiempotaxiorigen = jo.getDouble("tiempotaxiorigen");
        }catch (Exception e){this.tiempotaxiorigen = 0;}
        try {
            this.importe = jo.getDouble("importe");
        }catch (Exception e){this.importe = 0;}
        try {
            this.tiempoespera = jo.getDouble("tiempoespera");
        }catch (Exception e){this.tiempoespera = 0;}
        try {
            this.fechareserva = jo.getString("fechareserva");
            if (this.fechareserva.equals("null")) this.fechareserva="";
        }catch (Exception e){this.fechareserva = "";}
        try {
            this.tiposervicio = jo.getInt("tiposervicio");
        }catch (Exception e){this.tiposervicio = 0;}
        try {
            this.tipovoucher= jo.getString("tipovoucher");
            if (this.tipovoucher.equals("null")) this.tipovoucher="";
        }catch (Exception e){this.tipovoucher = "";}
        try {
            this.costo = jo.getDouble("costo");
        }catch (Exception e){this.costo = 0;}
        try {
            this.nautorizacion = jo.getInt("nautorizacion");
        }catch (Exception e){this.nautorizacion = 0;}
        try {
            this.nvoucher = jo.getInt("nvoucher");
        }catch (Exception e){this.nvoucher = 0;}
        try {
            this.tarjeta = jo.getBoolean("tarjeta");
        }catch (Exception e){this.tarjeta = false;}
        try {
            this.idtipovehiculo = jo.getInt("idtipovehiculo");
        }catch (Exception e){this.idtipovehiculo = 0;}
        try {
            this.tipovehiculo = jo.getString("tipovehiculo");
            if (this.tipovehiculo.equals("null")) this.tipovehiculo="";
        }catch (Exception e){this.tipovehiculo = "";}
        JSONObject jta=null;
        try {
            jta=jo.getJSONObject("taxi");
        }catch (Exception e){}
        // When "taxi" is absent, jta stays null and the NullPointerException is caught, so the
        // name stays empty. A CTaxi is therefore created only when the driver name is non-empty.
        String nombreconductor="";
        try {
            nombreconductor = jta.getString("nombreapellidosconductor");
        }catch (Exception e){}
        if (nombreconductor.equals(""))this.taxi=null;
        else this.taxi=new CTaxi(jta);
        this.tiempoesperafinal="00:00:00";
        // The first match wins: card, then a company id (voucher), then the yapa flag, otherwise
        // cash.
        if (this.tarjeta) formaPago="Tarjeta";
        else if (this.idempresa!=0) formaPago="Voucher";
        else if (this.yapa) formaPago="Yapa";
        else formaPago="Efectivo";
        // Any state other than 3 or 5 keeps the default "on the way" text set at the top of the
        // constructor.
        if (this.idestado==3) this.stateToShow="El conductor está en camino";
        else if (this.idestado==5) this.stateToShow="Viajando";
        this.procesada=true;
    }

    /**
     * Picks the band for the current hour again. On any failure, min keeps its previous value and
     * nothing is logged.
     */
    public void setMinima(){
        try {
            int tarifa=getTarifa();
            this.min=MainActivity.serviceReference.tarifa.horarios.get(tarifa).minima;
            Log.e("myApp","set minima");
        }catch (Exception e){}
    }

    /**
     * For state 3, the arrival text "Su vehículo ha llegado", once set elsewhere, survives
     * repeated calls; any other text is reset to "on the way". State 5 always shows "Viajando",
     * and every other state returns the stored text unchanged.
     */
    public String getStateToShow(){
        if (this.idestado==3){
            if (!stateToShow.equals("Su vehículo ha llegado")) stateToShow="El conductor está en camino";
        }
        else if (this.idestado==5) stateToShow="Viajando";
        return stateToShow;
    }

    /**
     * Truncates to the lower multiple of 0.05 on the second decimal: 7.625 gives 7.60 and 7.875
     * gives 7.85. Decimals beyond the second are dropped, not rounded; the cents are read from
     * value rounded to four decimals, so 4.35 counts as 4.35 and not as 4.3499999.
     */
    public double getRoundedValue(double value){
        int i=(int)value;
        int d=(int)(Math.round(value*10000)/100)-i*100;
        int e=(d/10)*10;
        int f=d-e;
        int g=0;
        if (f>=5) g=e+5;
        else g=e;
        // Adding the float g/100 can give 7.8499999. Formatting to two decimals in Locale.US
        // yields "7.85" with a dot, which Double.valueOf parses whatever the device locale.
        return Double.valueOf(String.format(Locale.US,"%.2f",i+((float)g/100)));
    }

    public void setDistOrigenDestino(double distorigendestino){
        this.distorigendestino=distorigendestino;
        double c=0;
        // Tiered fare: the first 3 km are charged at ceroatres, km 3 to 10 at tresadiez and beyond
        // 10 at diezadelante, plus the start fee arr. Example with rates 1.0, 0.8 and 0.6 and arr
        // 2.0: 4.3 km gives 3 + 0.8*1.3 + 2 = 6.04, and 12 km gives 3 + 5.6 + 1.2 + 2 = 11.8.
        if (distorigendestino<=3.0f) c=this.ceroatres*distorigendestino+this.arr;
        else if (distorigendestino>3.0f && distorigendestino<=10.0f)c=this.ceroatres*3+this.tresadiez*(distorigendestino-3)+this.arr;
        else c=this.ceroatres*3+this.tresadiez*7+this.diezadelante*(distorigendestino-10)+this.arr;
        // The 6.04 from the example rounds down to 6.00 and 11.8 stays 11.80. The minimum then
        // applies, so with min 7.0 the 4.3 km fare of 6.00 is raised to 7.0.
        tempImporte=getRoundedValue(c);
        //ASI SEA MENOR A LA MINIMA SIEMPRE SE COBRA LA MINIMA
        if (tempImporte<this.min) tempImporte=this.min;
    }

    /**
     * Returns the index of the band whose range from hora_inicio to hora_fin includes the current
     * hour (0 to 23), with both ends inclusive. If several bands match, the last one wins: bands
     * 0-5 and 5-23 give index 1 at hour 5. With no match it returns 0, and a band whose start hour
     * is greater than its end hour never matches.
     */
    private int getTarifa(){
        int hoy=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int t=0;
        for (int i = 0; i < MainActivity.serviceReference.tarifa.horarios.size(); i++) {
            if (hoy>=MainActivity.serviceReference.tarifa.horarios.get(i).hora_inicio && hoy<=MainActivity.serviceReference.tarifa.horarios.get(i).hora_fin)t=i;
        }
        return t;
    }

    /**
     * The driver is replaced only when the payload's idsolicitud equals this request's. A payload
     * without that id reads as 0, so it matches only a request whose id is also 0.
     */
    public void setTaxi(JSONObject jta) {
        int id=0;
        try{id=jta.getInt("idsolicitud");}catch (Exception e){}
        if (id== this.idsolicitud){
            this.taxi=new CTaxi(jta);
            test2();
        }
    }

    private void test(){

    }

    private void test2(){

    }
}
