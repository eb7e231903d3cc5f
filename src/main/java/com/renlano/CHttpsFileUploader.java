/*
 * Sends one file from an open stream as a multipart/form-data POST with a bearer token, then
 * reports the outcome through an optional Handler. The constructor builds the URL and, only for
 * the "/voz" path, sets the file name and the extra idsolicitud and idtaxi form parts, skipping
 * any id of 0. doStart takes the stream and runs the whole request on the calling thread, blocking
 * it until the reply is read.
 */
package com.renlano;

import android.os.Handler;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CHttpsFileUploader {
	private Handler handlerMsg;

	private long idsolicitud;
	private long idtaxi;
	private URL connectURL;
	private String filename;

	private String idSolicitudPart = "";
	private String idTaxiPart = "";

	private String token;

	private String lineEnd = "\r\n";
	private String twoHyphens = "--";
	/**
	 * Must match the boundary named in the Content-Type header; each part starts with "--*****"
	 * and the body ends with "--*****--".
	 */
	private String boundary =  "*****";
	/**
	 * Empty, so no Content-Type line is sent for the file part; the header line's own lineEnd and
	 * the one written after it form the blank line that ends the part headers.
	 */
	private String mimetype = "";

	FileInputStream fileInputStream = null;

	CHttpsFileUploader(String serverpath, long idsolicitud, long idtaxi, Handler mHandler, String thetoken){
		String completeurl= "https://"+"app-server.example" + serverpath;
		handlerMsg = mHandler;
		this.idsolicitud = idsolicitud;
		this.idtaxi = idtaxi;
		try{connectURL = new URL(completeurl);} catch (Exception e){}
		token = thetoken;


		if (serverpath.equals("/voz")) {
			filename = "voz.m4a";

			if (this.idsolicitud != 0) {
				idSolicitudPart += "Content-Disposition: form-data; name=";
				idSolicitudPart += "\"idsolicitud\"";
				idSolicitudPart += lineEnd;
				idSolicitudPart += lineEnd;
				idSolicitudPart += this.idsolicitud + "";
				idSolicitudPart += lineEnd;
			}

			if (this.idtaxi != 0) {
				idTaxiPart += "Content-Disposition: form-data; name=";
				idTaxiPart += "\"idtaxi\"";
				idTaxiPart += lineEnd;
				idTaxiPart += lineEnd;
				idTaxiPart += this.idtaxi + "";
				idTaxiPart += lineEnd;
			}
		}

	}

	/**
	 * upload closes the stream once its bytes have been written.
	 */
	void doStart(FileInputStream stream){
		fileInputStream = stream;
		upload();
	}

	void upload() {
		byte[] buffer;
		int maxBufferSize = 1024;

		try {
			HttpURLConnection conection = null;
			DataOutputStream dataOutputStream = null;
			conection = (HttpURLConnection)connectURL.openConnection(); // Open a HTTP  connection to  the URL
			conection.setDoInput(true); // Allow Inputs
			conection.setDoOutput(true); // Allow Outputs
			conection.setUseCaches(false); // Don't use a Cached Copy
			conection.setRequestMethod("POST");
			conection.setRequestProperty("Connection", "Keep-Alive");
			conection.setRequestProperty("Authorization", "Bearer "+token);
			conection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
			dataOutputStream = new DataOutputStream(conection.getOutputStream());
			dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
			dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + filename + "\"" + lineEnd + mimetype);
			dataOutputStream.writeBytes(lineEnd);

			int bufferSize;
			// Chunks are capped at 1024 bytes and by available(); a 2500-byte file goes out as
			// 1024, 1024 and 452 bytes, after which a zero-length read returns 0 and ends the
			// loop.
			bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
			buffer = new byte[bufferSize];
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {
				dataOutputStream.write(buffer, 0, bytesRead);
				bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}
			// Ends the file data before the next boundary line.
			dataOutputStream.writeBytes(lineEnd);

			if (!idSolicitudPart.equals("")) {
				dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
				dataOutputStream.writeBytes(idSolicitudPart);
			}

			if (!idTaxiPart.equals("")) {
				dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
				dataOutputStream.writeBytes(idTaxiPart);
			}

			dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			fileInputStream.close();
			dataOutputStream.flush();

			// An error status throws here, and the catch below reports the upload as failed.
			InputStream is = conection.getInputStream();

			// retrieve the response from server
			int ch;
			StringBuffer b = new StringBuffer();
			while ((ch = is.read()) != -1) { b.append((char) ch); }

			String reponseMsg = b.toString();

			// Only a body of exactly "OK" counts as success (arg1 0); any other text gives arg1 1.
			if (reponseMsg.equals("OK")) {
				if (handlerMsg != null) {
					Message m = new Message();
					m.arg1 = 0;// UPLOAD CORRECTO
					handlerMsg.sendMessage(m);
				}
			}
			else {
				if (handlerMsg != null) {
					Message m = new Message();
					m.arg1 = 1; //UPLOAD incorrecto
					handlerMsg.sendMessage(m);
				}
			}

			dataOutputStream.close();
			dataOutputStream = null;


		} catch (IOException e) {
			if (handlerMsg != null) {
				Message m = new Message();
				m.arg1 = 1; //UPLOAD incorrecto
				handlerMsg.sendMessage(m);
			}
		}
		return;
	}
}
