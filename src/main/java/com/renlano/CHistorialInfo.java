/*
 * Turns one ride-history record from JSON into public fields a list can show, filling in a default
 * whenever a key is missing, has the wrong type or holds JSON null. The constructor reads the
 * summary and rewrites the UTC timestamp into local display form. addDetalles later merges a
 * second JSON with driver, coordinates and rating, and when a photo path is present it starts a
 * thread that downloads, shrinks and rounds the photo. That thread writes foto and dwloadState,
 * which other threads read to know when the image can be drawn.
 */
package com.renlano;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class CHistorialInfo {
	public long idsolicitud;
	public int idestado;
	public String fechahora;
	public String dirorigen;
	public String dirdestino;
	public String detalleoferta;
	public long idempresa;
	public double importe;
	public boolean tarjeta;
	public boolean pagado;
	public boolean yapa;
	/**
	 * These defaults of 5.0 and 0 stand until addDetalles supplies values, and it falls back to
	 * the same numbers when the keys are absent.
	 */
	public double calificacion = 5.0;
	public int cantidadcalificacion = 0;
	/**
	 * Stays -1 when addDetalles cannot read an evaluation.
	 */
	public int evaluacion = -1;

	public String matriculataxi;
	public long idconductor = 0;
	public String nombreapellidosconductor;
	private String urlFoto;
	public double latorigen;
	public double lngorigen;
	public double latdestino;
	public double lngdestino;
	public double importeyapa;

	public Bitmap foto;
	/**
	 * Volatile so a reader on another thread sees each change; because foto is written before the
	 * store of 2, a reader that sees 2 also sees the finished bitmap.
	 */
	public volatile int dwloadState;

	public CHistorialInfo(JSONObject json) {
		try {idsolicitud = json.getInt("idsolicitud");} catch (Exception e) {idsolicitud = 0;}
		try {idestado = json.getInt("idestado");} catch (Exception e) {idestado = 0;}

		//Parse Fecha
		try {fechahora = json.getString("fechahora");
			// org.json returns the text "null" for a JSON null value, so that text is mapped to an
			// empty string here and in the text fields below.
			if (fechahora.equals("null")) {fechahora = "";}
		} catch (Exception e) {fechahora = "";}


		// Runs after the field is set because it reads the parameter and overwrites fechahora; an
		// empty value returns at once and stays empty.
		parseFechaHora(fechahora);
		try {detalleoferta = json.getString("detalleoferta");
			if (detalleoferta.equals("null")) {detalleoferta = "";}
		} catch (Exception e) {detalleoferta = "";}
		try {idempresa = json.getInt("idempresa");} catch (Exception e) {idempresa = 0;}
		try {importe = json.getDouble("importe");} catch (Exception e) {importe = 0;}
		try {tarjeta = json.getBoolean("tarjeta");} catch (Exception e) {tarjeta = false;}
		try {pagado = json.getBoolean("pagado");} catch (Exception e) {pagado = false;}
		try {yapa = json.getBoolean("yapa");} catch (Exception e) {yapa = false;}

		try {dirorigen = json.getString("dirorigen");
			if (dirorigen.equals("null")) {dirorigen = "";}
		} catch (Exception e) {dirorigen = "";}
		try {dirdestino = json.getString("dirdestino");
			// Unlike the other text fields, a missing or blank destination becomes a readable
			// placeholder instead of an empty string.
			if (dirdestino.equals("null")) {dirdestino = "No especificado";}
			if (dirdestino.equals("")) {dirdestino = "No especificado";}
		} catch (Exception e) {dirdestino = "No especificado";}

		try {matriculataxi = json.getString("matricula");
			if (matriculataxi.equals("null")) {matriculataxi = "";}
		} catch (Exception e) {matriculataxi = "";}


	}

	// Converts "yyyy-MM-ddTHH:mm:ss" (UTC) to "dd-MM-yyyy / HH:mm" in the local time zone
	private void parseFechaHora(String datefromjson) {
		if (datefromjson.equals("")) {return;}
		// For "yyyy-MM-ddTHH:mm:ss" the indexes are pos1=4, pos2=7, pos3=10, pos4=13 and pos5=16,
		// so year is 0-4, month 5-7, day 8-10, hour 11-13 and minute 14-16; seconds are dropped.
		int pos1 = datefromjson.indexOf('-');
		int pos2 = datefromjson.indexOf('-', pos1+1);
		int pos3 = datefromjson.indexOf('T');
		int pos4 = datefromjson.indexOf(':');
		int pos5 = datefromjson.indexOf(':', pos4+1);

		String stryear = datefromjson.substring(0, pos1);
		String strmonth = datefromjson.substring(pos1+1, pos2);
		String strday = datefromjson.substring(pos2+1, pos3);

		String strhour = datefromjson.substring(pos3+1, pos4);
		String strminute = datefromjson.substring(pos4+1, pos5);

		String newdate = "";
		newdate = strday + "-" + strmonth + "-" + stryear + " / " +strhour + ":" + strminute;

		// One formatter parses in UTC and then formats in the device zone, so the hour (and
		// sometimes the day) shifts: hour 18 UTC is shown as 13 on a device at UTC-5.
		SimpleDateFormat parser = new SimpleDateFormat("dd-MM-yyyy / HH:mm", Locale.ENGLISH);
		parser.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dt = null;
		try {
			dt = parser.parse(newdate);
		} catch (Exception e) {
		} //parsing date

		parser.setTimeZone(TimeZone.getDefault());
		fechahora = parser.format(dt);

	}



	/**
	 * Adds driver and route details from a second JSON. dwloadState is 0 when there is no photo, 1
	 * while downloading, 2 once foto is ready and 3 when the download failed.
	 */
	public void addDetalles(JSONObject json) {
		try {nombreapellidosconductor = json.getString("nombreapellidosconductor");
			if (nombreapellidosconductor.equals("") || nombreapellidosconductor.equals("null")) {nombreapellidosconductor = "Desconocido";}
		} catch (Exception e) {nombreapellidosconductor = "Desconocido";}
		try {latorigen = json.getDouble("latorigen");} catch (Exception e) {latorigen = 0;}
		try {lngorigen = json.getDouble("lngorigen");} catch (Exception e) {lngorigen = 0;}
		try {latdestino = json.getDouble("latdestino");} catch (Exception e) {latdestino = 0;}
		try {lngdestino = json.getDouble("lngdestino");} catch (Exception e) {lngdestino = 0;}
		try {importeyapa = json.getDouble("importeyapa");} catch (Exception e) {importeyapa = 0;}
		try {evaluacion = json.getInt("evaluacion");} catch (Exception e) {evaluacion = -1;}
		try {calificacion = json.getDouble("calificacion");} catch (Exception e) {calificacion = 5;}
		try {cantidadcalificacion = json.getInt("cantidadcalificacion");} catch (Exception e) {cantidadcalificacion = 0;}
		try {idconductor = json.getLong("idconductor");} catch (Exception e) {idconductor = 0;}
		urlFoto = "";
		try {urlFoto = json.getString("foto");
			if (urlFoto.equals("null")) {urlFoto = "";}
		} catch (Exception e) {urlFoto = "";}

		if (!urlFoto.equals("")) {
			String url = "https://"+"app-server.example"+"/"+urlFoto;
			// Set before the thread starts so a reader never sees the old state while the download
			// is already running.
			dwloadState = 1;
			Thread downloadThread = new Thread(new DownloadThread(url));
			downloadThread.start();
		}
		else {
			dwloadState = 0;
		}

	}

	/**
	 * Runs on its own thread. foto is assigned before dwloadState becomes 2, and any exception
	 * leaves foto null and sets the state to 3.
	 */
	private class DownloadThread implements Runnable {
		String myUrl;
		public DownloadThread(String url) {
			myUrl = url;
		}
		boolean urlok;
		Bitmap bmp;
		URL newurl = null;
		public void run() {
			urlok = true;
			try {newurl = new URL(myUrl);} catch (Exception e) {urlok = false;}

			try {
				if (urlok) {
					InputStream in = newurl.openConnection() .getInputStream();
					bmp = BitmapFactory.decodeStream(in);
					in.close();
					// Scales to a fixed 100x100 whatever the source aspect ratio, without
					// filtering; a null from decodeStream makes this call throw, which ends in the
					// catch.
					bmp = Bitmap.createScaledBitmap(bmp, 100, 100, false); // Create Scale Bitmap
					// A radius of 100 on a 100x100 image is at least half the side, so the mask's
					// corners meet and the photo comes out round.
					foto = getRoundedBitmap(bmp, 100);
					dwloadState = 2; //Downloaded correct
				}
			} catch (Exception e){dwloadState = 3;}
		}
	}

	/**
	 * Returns a same-sized ARGB_8888 copy whose area outside the rounded mask is transparent; a
	 * negative radius is treated as 0, which keeps square corners, and null input gives null.
	 */
	static Bitmap getRoundedBitmap(Bitmap bitmap, int pixels) {
		if (bitmap == null) return null;
		if(pixels<0){ pixels = 0;}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = Color.WHITE;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels; // corner radius
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0); // transparent background
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint); // rounded mask
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); // keep only the pixels inside the mask
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}


}
