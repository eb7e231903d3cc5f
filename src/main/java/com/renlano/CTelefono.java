/*
 * Holds one call-centre phone entry read from JSON, with absent fields defaulting to empty or
 * false, or a section title row built from only the section name.
 */
package com.renlano;

import org.json.JSONObject;

/**
 * A call-centre number, or with header true the title row of its section.
 */
public class CTelefono {
	public String seccion;
	public String telefono2;
	public String operadora;
	public boolean whatsapp;
	public boolean header = false;

	public CTelefono(JSONObject json) {
		try {seccion = json.getString("seccion");} catch (Exception e) {seccion = "";}
		try {telefono2 = json.getString("telefono2");} catch (Exception e) {telefono2 = "";}
		try {operadora = json.getString("operadora");} catch (Exception e) {operadora = "";}
		try {whatsapp = json.getBoolean("whatsapp");} catch (Exception e) {whatsapp = false;}
	}

	/**
	 * Header rows leave telefono2 and operadora null, so check header before reading those fields.
	 */
	public CTelefono(String seccion) {
		this.seccion = seccion;
		header = true;
	}
}
