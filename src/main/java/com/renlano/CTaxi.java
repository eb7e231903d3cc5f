/*
 * Builds a taxi and driver record from a server JSON object. Each field is read in its own try, so
 * a missing or malformed key falls back to a default without affecting the others. When a photo
 * path is present, the driver's picture is fetched on a separate thread. Progress is published
 * through the volatile dwloadState, which MainActivity polls before reading foto.
 */
package com.renlano;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * The taxi and driver of an offer or an accepted request. The driver's photo is downloaded on its
 * own thread from the relative "foto" path: dwloadState is 0 without a photo, 1 while downloading
 * and 2 once foto holds the round 100x100 bitmap.
 */
public class CTaxi {
	public long idtaxi;
	public double lattaxi;
	public double lngtaxi;
	public String nombreapellidosconductor;
	public String matriculataxi;
	public String marcataxi;
	public double calificacion;
	public int cantidadcalificacion;
	public Bitmap foto;
	/**
	 * Volatile, so the UI thread sees the download thread's write of 2. foto is assigned before
	 * that write, so a reader that sees 2 also sees the bitmap.
	 */
	public volatile int dwloadState = 0;

	public CTaxi(JSONObject json) {
		try {idtaxi = json.getLong("idtaxi");} catch (Exception e) {idtaxi = 0;}
		try {lattaxi = json.getDouble("lattaxi");} catch (Exception e) {lattaxi = 0;}
		try {lngtaxi = json.getDouble("lngtaxi");} catch (Exception e) {lngtaxi = 0;}
		try {nombreapellidosconductor = json.getString("nombreapellidosconductor");
			// A JSON null arrives here as the text "null" and is turned into an empty string, as
			// are the plate and make below.
			if (nombreapellidosconductor.equals("null")) {nombreapellidosconductor = "";}
		} catch (Exception e) {nombreapellidosconductor = "";}
		try {matriculataxi = json.getString("matriculataxi");
			if (matriculataxi.equals("null")) {matriculataxi = "";}
		} catch (Exception e) {matriculataxi = "";}
		try {marcataxi = json.getString("marcataxi");
			if (marcataxi.equals("null")) {marcataxi = "";}
		} catch (Exception e) {marcataxi = "";}
		// A missing rating defaults to 5, while the rating count defaults to 0.
		try {calificacion = json.getDouble("calificacion");} catch (Exception e) {calificacion = 5;}
		try {cantidadcalificacion = json.getInt("cantidadcalificacion");} catch (Exception e) {cantidadcalificacion = 0;}

		String urlFoto = "";
		try {urlFoto = json.getString("foto");
			if (urlFoto.equals("null")) {urlFoto = "";}
		} catch (Exception e) {urlFoto = "";}
		if (!urlFoto.equals("")) {
			final String url = "https://"+"app-server.example"+"/"+urlFoto;
			// Set before the thread starts, so a poller that runs right after construction already
			// sees 1 and keeps waiting.
			dwloadState = 1;
			new Thread(new Runnable() {
				public void run() {
					try {
						InputStream in = new URL(url).openConnection().getInputStream();
						Bitmap bmp = BitmapFactory.decodeStream(in);
						in.close();
						// The image is forced to 100x100 without filtering before it is rounded.
						bmp = Bitmap.createScaledBitmap(bmp, 100, 100, false);
						foto = CHistorialInfo.getRoundedBitmap(bmp, 100);
						dwloadState = 2;
					} catch (Exception e) {}
				}
			}).start();
		}
	}
}
