/*
 * Uploads a profile change (name, email and an optional photo) as a multipart POST with a bearer
 * token, then applies the server reply to shared state in MainActivity.serviceReference. An empty
 * name or email and a null stream leave out the matching part. After the reply, response.code is 1
 * when it parses as JSON and 3 otherwise, and sendToMain("uploadfin") runs after the code and
 * message are set in both paths. The request blocks the calling thread.
 */
package com.renlano;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CPerfilUpdateHelper {
	private Context context;
	private URL connectURL;
	private String dataName = "";
	private String dataEmail = "";
	private String token;

	private String lineEnd = "\r\n";
	private String twoHyphens = "--";
	/**
	 * Must equal the boundary in the Content-Type header; the body closes with "--*****--".
	 */
	private String boundary =  "*****";

	FileInputStream fileInputStream = null;

	CPerfilUpdateHelper(Context activitycontext, String name, String email, String thetoken){
		context = activitycontext;
		String completeurl= "https://"+"app-server.example" + "/profile";
		try{connectURL = new URL(completeurl);} catch (Exception e){}
		token = thetoken;

		if (!name.equals("")) {
			dataName += "Content-Disposition: form-data; name=";
			dataName += "\"nombreapellidos\"";
			dataName += lineEnd;

			dataName += lineEnd;
			dataName += name;
			dataName += lineEnd;
		}


		if (!email.equals("")) {
			dataEmail += "Content-Disposition: form-data; name=";
			dataEmail += "\"email\"";
			dataEmail += lineEnd;

			dataEmail += lineEnd;
			dataEmail += email;
			dataEmail += lineEnd;
		}
	}

	/**
	 * A null stream sends only the text fields.
	 */
	void doStart(FileInputStream stream){
		fileInputStream = stream;
		upload();
	}

	void upload() {
		int bytesRead, bufferSize;
		byte[] buffer;
		int maxBufferSize = 1024;

		try {
			HttpURLConnection conection = null;
			DataOutputStream dataOutputStream = null;
			conection = (HttpURLConnection)connectURL.openConnection(); //Open a HTTP  connection to  the URL
			conection.setDoInput(true);
			conection.setDoOutput(true); //Allow Outputs
			conection.setUseCaches(false); //Don't use a Cached Copy
			conection.setRequestMethod("POST");
			conection.setRequestProperty("Connection", "Keep-Alive");
			conection.setRequestProperty("Authorization", "Bearer "+token);
			conection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

			dataOutputStream = new DataOutputStream(conection.getOutputStream());


			if (fileInputStream != null) {
				String filename = "foto.jpg";
				dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
				// Unlike the name and email parts, the photo part declares its own Content-Type of
				// image/jpg.
				dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + filename + "\"" + lineEnd + "Content-Type: image/jpg" + lineEnd);
				dataOutputStream.writeBytes(lineEnd);

				bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
				buffer = new byte[bufferSize];
				//read file and write it into form...
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					dataOutputStream.write(buffer, 0, bytesRead);
					bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}
				dataOutputStream.writeBytes(lineEnd);
				fileInputStream.close();
			}

			if (!dataName.equals("")) {
				dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
				// Written as UTF-8 bytes because writeBytes keeps only the low byte of each char,
				// which would corrupt accented letters in a name.
				dataOutputStream.write(dataName.getBytes("UTF-8"));
			}


			if (!dataEmail.equals("")) {
				dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
				dataOutputStream.write(dataEmail.getBytes("UTF-8"));
			}

			dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			dataOutputStream.flush();
			InputStream is = conection.getInputStream();
			int ch;
			StringBuffer b = new StringBuffer();
			// The reply is UTF-8 text.
			InputStreamReader r = new InputStreamReader(is, "UTF-8");
			while( ( ch = r.read() ) != -1 ){b.append( (char)ch );}
			String s = b.toString();

			JSONObject json = null;
			try {json = new JSONObject(s);}
			catch (Exception e) {json = null;}

			if (json != null) {
				MainActivity.serviceReference.response.code = 1;
				// A JSON reply without "msg" throws here, and the outer catch turns the result
				// into code 3.
				MainActivity.serviceReference.response.msg = json.getString("msg");
				JSONObject jsondatos = null;

				try {jsondatos = json.getJSONObject("datos");}
				catch (Exception e) {jsondatos = null;}
				if (jsondatos != null) {
					String lastfoto;
					try {lastfoto = jsondatos.getString("foto");}
					catch (Exception e) {lastfoto = "";}

					if (!lastfoto.equals("")) {
						// Saves the returned photo path under "lastfoto" in appPreferences; commit
						// writes it synchronously before continuing.
						SharedPreferences prefs = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor edita = prefs.edit();
						edita.putString("lastfoto", lastfoto);
						edita.commit();
					}
				}

				// The pending name and email become current only after a JSON reply, whatever its
				// message says.
				MainActivity.serviceReference.cliente.nombreapellidos = MainActivity.serviceReference.cliente.newNombreApellidos;
				MainActivity.serviceReference.cliente.email = MainActivity.serviceReference.cliente.newEmail;

				MainActivity.serviceReference.cliente.saveNewFoto();
			}
			else {
				MainActivity.serviceReference.response.code = 3;
				MainActivity.serviceReference.response.msg = "A ocurrido un error al actualizar sus datos";
			}



			MainActivity.serviceReference.sendToMain("uploadfin", null, null);
			dataOutputStream.close();
			dataOutputStream = null;

		} catch (Exception e) {
			MainActivity.serviceReference.response.code = 3;
			MainActivity.serviceReference.response.msg = "A ocurrido un error al actualizar sus datos";
			MainActivity.serviceReference.sendToMain("uploadfin", null, null);
		}
		return;
	}
}
