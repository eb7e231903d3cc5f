package com.renlano;

import org.json.JSONObject;

/**
 * A vehicle near the client. geocarcerca moves it by setting new_latitud/new_longitud; the map
 * takes them as its next position.
 */
public class CVehiculo {
	public long idtaxi;
	public double latitud;
	public double longitud;
	public double new_latitud;
	public double new_longitud;

	public CVehiculo(JSONObject json) {
		try {idtaxi = json.getLong("idtaxi");} catch (Exception e) {idtaxi = 0;}
		try {latitud = json.getDouble("lat");} catch (Exception e) {latitud = 0;}
		try {longitud = json.getDouble("lng");} catch (Exception e) {longitud = 0;}
		new_latitud = latitud;
		new_longitud = longitud;
	}
}
