/*
 * Builds one driver's offer from JSON: request id, offered price and arrival time, the taxi from
 * the same object, and the straight-line distance from the given position to the taxi.
 */
package com.renlano;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class COfertasConductores {
	long idsolicitud;
	double valoroferta;
	double tiempollegada;
	public CTaxi taxi;
	private Context cotext;
	private float[] res = new float[3];
	double distaciaconductor_double;
	String distanciaconductor;
	LatLng mypos;
	public COfertasConductores(Context propiocontext, JSONObject json, LatLng mismilocalizacion) {
		cotext = propiocontext;
		mypos = mismilocalizacion;
		try {idsolicitud = json.getInt("idsolicitud");} catch (Exception e) {idsolicitud = 0;}
		try {valoroferta = json.getDouble("valoroferta");} catch (Exception e) {valoroferta = 0;}
		try {tiempollegada = json.getDouble("tiempollegada");} catch (Exception e) {tiempollegada = 0;}
		taxi = new CTaxi(json);

		try {
			Location.distanceBetween(mypos.latitude, mypos.longitude, taxi.lattaxi, taxi.lngtaxi, res);
			// distanceBetween yields metres, so 2345 m becomes 2.345 km and is formatted as "2.3"
			// with the default locale's decimal mark; on any failure both distance fields keep
			// their defaults.
			distaciaconductor_double = res[0]/1000;
			distanciaconductor = String.format("%.1f", distaciaconductor_double);
		} catch (Exception e){}
	}
}
