/*
 * Builds a client record from a JSON object and manages the client's round profile picture.
 * Missing or "null" text values become empty strings, and missing numbers get defaults. The
 * constructor first loads any picture stored as foto.jpg in the app's files directory. It then
 * starts a DownloadThread when the JSON picture path differs from the path saved under "lastfoto"
 * in shared preferences, or when the stored file did not load. That thread writes foto, the file
 * and dwloadState, which other threads may poll. A non-zero company id also sends a
 * "direccionespactadas" request; agreed routes are appended through addPactada.
 */
package com.renlano;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class CCliente {

    public long idcliente;
    public String nombreapellidos;
    public String nombre;
    public String movil;
    public String email;
    public long idusuario;
    public String empresa;
    public long idempresa;
    /**
     * A relative path. The constructor joins it to a fixed host with "/" to form the download URL,
     * and empty means no download.
     */
    private String urlfoto;                 // Dirección de la imagen en su sitio original
    /**
     * Read from the "lastfoto" preference before any parsing, so the download decision can compare
     * it with urlfoto.
     */
    private String lastFoto = "";           // Dirección de la última foto guardada
    public double yapa;
    /**
     * Set to -1 when the key is missing or unreadable, so a missing rating can be told apart from
     * a real 0.
     */
    public double evaluacion;               // Evaluación media
    public String newNombreApellidos = "";  // Nombre y apellido
    public String newEmail = "";            // Email
    public String urlInfoEvaluacion = "https://developer.ridehost.example/politicas-evaluacion.html";  // Página web con información sobre evaluación
    /**
     * Volatile because the download thread writes it while other threads read it.
     */
    public volatile int dwloadState = 0;             // 0=inicial; 1=descargando foto; 2=foto disponible
    /**
     * Holds the placeholder drawable when no stored file exists, or null when the stored file
     * fails to decode.
     */
    public Bitmap foto;                     // Imagen descargada
    /**
     * Staged by setFoto and committed to disk and to foto only by saveNewFoto, which then clears
     * it.
     */
    public Bitmap newFoto = null;           // Nueva foto no guardada


    /**
     * Starts empty and only grows through addPactada.
     */
    public ArrayList<CPactada> listPactadas;
    private Context context;

    private SharedPreferences pref;
    /**
     * Shared with the download thread, which commits "lastfoto" through it.
     */
    private SharedPreferences.Editor editor;

    // Constructor
    public CCliente(Context c, JSONObject jsonCliente){
        this.context = c;
        listPactadas = new ArrayList<CPactada>();
        pref = this.context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        editor = pref.edit();
        lastFoto = pref.getString("lastfoto", "");
        // Each key is read in its own try, so one missing or mistyped value only resets that field
        // to its default.
        try {
            this.idcliente = jsonCliente.getLong("idcliente");
        } catch (Exception ex) {
            this.idcliente = 0;
        }
        try {
            this.nombreapellidos = jsonCliente.getString("nombreapellidos");
            // org.json returns a JSON null as the text "null" from getString, so that text is
            // mapped to empty here and for movil, email, empresa and foto.
            if (this.nombreapellidos.equals("null"))
                this.nombreapellidos = "";
        } catch (Exception ex) {
            this.nombreapellidos = "";
        }
        // nombre is the text before the first space: "Ana Ruiz Gil" gives "Ana" and "Ana" stays
        // "Ana". A leading space makes indexOf return 0, so nombre becomes "".
        if (!this.nombreapellidos.equals("")) {
            if (this.nombreapellidos.indexOf(" ") >= 0)
                this.nombre = nombreapellidos.substring(0, nombreapellidos.indexOf(" "));
            else
                this.nombre = this.nombreapellidos;
        } else
            this.nombre = "";
        try {
            this.movil = jsonCliente.getString("movil");
            if (this.movil.equals("null"))
                this.movil = "";
        } catch (Exception ex) {
            this.movil = "";
        }
        try {
            this.email = jsonCliente.getString("email");
            if (this.email.equals("null"))
                this.email = "";
        } catch (Exception ex) {
            this.email = "";
        }
        try {
            this.idusuario = jsonCliente.getLong("idusuario");
        } catch (Exception ex) {
            this.idusuario = 0;
        }
        try {
            this.idempresa = jsonCliente.getLong("idempresa");
        } catch (Exception ex) {
            this.idempresa = 0;
        }
        try {
            this.empresa = jsonCliente.getString("empresa");
            if (this.empresa.equals("null"))
                this.empresa = "";
        } catch (Exception ex) {
            this.empresa = "";
        }
        try {
            this.urlfoto = jsonCliente.getString("foto");
            if (this.urlfoto.equals("null"))
                this.urlfoto = "";
        } catch (Exception ex) {
            this.urlfoto = "";
        }
        try {
            this.yapa = jsonCliente.getDouble("yapa");
        } catch (Exception ex) {
            this.yapa = 0;
        }
        try {
            this.evaluacion = jsonCliente.getDouble("evaluacion");
        } catch (Exception ex) {
            this.evaluacion = -1;
        }
        // Cargar foto si ya se ha descargado
        boolean photoOk = loadFoto();
        // Descargar imagen
        // Pedir imagen si:
        //   la dirección de imagen es diferente a la última guardada (ha cambiado)
        //   la imagen no está guardada
        if (!this.urlfoto.equals("")) {
            String completeSrcUrl = "https://".concat("api.ridehost.example").concat("/").concat(this.urlfoto);
            // If the path changed, a download starts even when a file loaded. For the same path,
            // one starts only if loading failed. Example: lastfoto "a.jpg" and foto "b.jpg"
            // downloads, while "a.jpg" with a good file does not. Both branches set state 1 before
            // starting the thread, so readers see 1 until it finishes.
            if (!this.urlfoto.equals(lastFoto)) {
                 dwloadState = 1;
                 new Thread(new DownloadThread(completeSrcUrl)).start();
            } else if (!photoOk) {
                dwloadState = 1;
                new Thread(new DownloadThread(completeSrcUrl)).start();
            }
        }
        // Pactadas
        if (this.idempresa != 0) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("idempresa", this.idempresa);
            } catch (Exception ex) {
            }
            // The service and its client are dereferenced directly, so they must exist whenever a
            // CCliente with a company id is built.
            MainActivity.serviceReference.client.sendPack("direccionespactadas", jsonObj);
        }
    }    // Constructor


    //////////////////////////////////////
    // Clase DownloadThread
    private class DownloadThread implements Runnable {
        String myUrl;
        URL newurl = null;
        boolean urlok = true;
        Bitmap bmp;

        public DownloadThread(String url) {
            this.myUrl = url;
        }
        @Override
        public void run() {
            // A malformed URL only clears urlok. The thread then ends with dwloadState left at 1.
            try {
                this.newurl = new URL(this.myUrl);
            } catch (Exception ex) {
                this.urlok = false;
            }
            try {
                if (urlok) {
                    // Any exception in this chain ends the thread silently, with dwloadState left
                    // at 1 and "lastfoto" unchanged. The next construction will therefore try
                    // again.
                    InputStream in = this.newurl.openConnection().getInputStream();
                    bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    // Forced to exactly 100x100 regardless of aspect ratio, before rounding.
                    bmp = Bitmap.createScaledBitmap(bmp, 100, 100, false);
                    foto = getRoundedBitmap(bmp, 100);
                    // The file is written before the preference. "lastfoto" therefore names a path
                    // only once its picture is on disk.
                    saveFoto();
                    editor.putString("lastfoto", urlfoto);
                    editor.commit();
                    // Set last, so a poller that sees 2 finds foto already assigned.
                    dwloadState = 2;
                }
            } catch (Exception ex) {
            }
        }
    }
    //////////////////////////////////////


    public void setFoto(Bitmap bmp) {
        // Only stages a rounded copy; nothing changes on disk or in foto until saveNewFoto.
        newFoto = getRoundedBitmap(bmp, 100);
    }


    /**
     * Overwrites foto.jpg with the current foto as a JPEG at quality 100. Open and write errors
     * are swallowed.
     */
    public void saveFoto() {
        File fileImagen = new File(context.getFilesDir(), "foto.jpg");
        // The file is opened in append mode, so without this delete the new JPEG would be added
        // after the old bytes.
        fileImagen.delete();
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("foto.jpg", Context.MODE_APPEND);
        } catch (FileNotFoundException e) {}
        try {
            foto.compress(Bitmap.CompressFormat.JPEG,100,fos);
            fos.close();
        } catch (Exception e){}
    }


    // Guardar nueva foto
    public void saveNewFoto() {
        // Does nothing when no picture is staged. The "lastfoto" preference is left as is, so a
        // later construction still downloads when the server path differs from it.
        if (newFoto != null) {
            File fileImagen = new File(context.getFilesDir(), "foto.jpg");
            fileImagen.delete();
            FileOutputStream fos = null;
            try {
                fos = context.openFileOutput("foto.jpg", Context.MODE_APPEND);
            } catch (FileNotFoundException e) {
            }
            try {
                newFoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            } catch (Exception e) {
            }
            foto = newFoto;
            newFoto = null;
        }
    } // saveNewFoto()


    // Cargar y recortar imagen archivo
    private boolean loadFoto() {
        boolean salida = true;
        File fileImagen = new File(context.getFilesDir(), "foto.jpg");
        if (fileImagen.exists()){
            // The decode is only sampled down by a power of two, so the image is at least 100 px
            // per side, not exactly 100. If decoding fails, foto becomes null while dwloadState
            // still becomes 2, and false asks for the photo to be downloaded again.
            Bitmap bm = decodeSampledBitmapFromResource(fileImagen.getAbsolutePath(),100, 100);
            this.foto = getRoundedBitmap(bm, 100);
            dwloadState = 2;
            salida = this.foto != null;
        } else {
            // With no stored file, the placeholder drawable is shown, dwloadState is not changed,
            // and false requests a download.
            foto = BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_43);
            salida = false;
        }
        return salida;
    } // loadFoto()


    // Borrar foto
    public void eraseFoto() {
        // Removes only the file; foto in memory and the "lastfoto" preference stay. The next
        // construction with the same path then downloads again, because loadFoto fails.
        File fileImagen = new File(context.getFilesDir(), "foto.jpg");
        if (fileImagen.exists())
            fileImagen.delete();
    } // eraseFoto()


    // Recortar foto
    private Bitmap getRoundedBitmap(Bitmap bm, int rp) {
        // A null input returns null, and a negative radius means square corners. The result has
        // the same size as the input.
        Bitmap bitmap = null;
        float roundPx = 0;
        if (bm == null)
            return null;
        if (rp < 0)
            roundPx = 0;
        else
            roundPx = rp;
        bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        RectF rectF = new RectF(rect);
        // A white rounded rectangle on a transparent canvas acts as a mask. SRC_IN then keeps
        // source pixels only where the mask is opaque, so the corners come out transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, rect, rect, paint);
        return bitmap;
    }    // getRoundedBitmap()


    // Decode and sample down a bitmap from file to fit the w and h
    private Bitmap decodeSampledBitmapFromResource(String pathName, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels. The second
        // pass decodes with the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }    // decodeSampledBitmapFromResource()


    // Return a scaling factor for bitmap
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }    // calculateInSampleSize()


    // Añadir una nueva direción pactada
    public void addPactada(JSONObject jsonPactada) {
        // Duplicates are kept; no check against entries already in the list.
        listPactadas.add(new CPactada(jsonPactada));
    }
    private void testpactada(int n){
        Log.e("myApp", "Direci\u00f3n pactada " + n);
        Log.e("myApp", "idempresa: " + listPactadas.get(n).idempresa);
        Log.e("myApp", "dirorigen: " + listPactadas.get(n).dirorigen);
        Log.e("myApp", "referencia: " + listPactadas.get(n).referencia);
        Log.e("myApp", "latorigen: " + listPactadas.get(n).latorigen);
        Log.e("myApp", "lngorigen: " + listPactadas.get(n).lngorigen);
        Log.e("myApp", "dirdestino: " + listPactadas.get(n).dirdestino);
        Log.e("myApp", "latdestino: " + listPactadas.get(n).latdestino);
        Log.e("myApp", "lngdestino: " + listPactadas.get(n).lngdestino);
        Log.e("myApp", "importeida: " + listPactadas.get(n).importeida);
        Log.e("myApp", "importeidaregreso: " + listPactadas.get(n).importeidaregreso);
    }
    private void testP(){
    }


    ////////////////////////////////////////
    //  Clase CPactada
    protected class CPactada{
        public long iddireccionpactada;
        public long idempresa;
        public String dirorigen;
        public String referencia;
        public String dirdestino;
        public double latorigen;
        public double lngorigen;
        public double latdestino;
        public double lngdestino;
        public double importeida;
        public double importeidaregreso;

        public CPactada(JSONObject jsonPactada) {
            try{
                this.iddireccionpactada = jsonPactada.getInt("iddireccionpactada");
            }catch (Exception ex) {
                this.iddireccionpactada = -1;
            }
            try{
                this.dirorigen = jsonPactada.getString("dirorigen");
                if (this.dirorigen.equals("") || this.dirorigen.equals("null"))
                    this.dirorigen = "Desconocida";
            }catch (Exception ex) {
                this.dirorigen = "Desconocida";
            }
            try{
                this.referencia = jsonPactada.getString("referenciaorigen");
                if (this.referencia.equals("null"))
                    this.referencia = "";
            }catch (Exception ex) {
                this.referencia = "";
            }
            try{
                this.dirdestino = jsonPactada.getString("dirdestino");
                if (this.dirdestino.equals("") || this.dirdestino.equals("null"))
                    this.dirdestino = "Desconocida";
            }catch (Exception ex) {
                this.dirdestino = "Desconocida";
            }
            try{
                this.latorigen = jsonPactada.getDouble("latorigen");
            }catch (Exception ex) {
                this.latorigen = 0;
            }
            try{
                this.lngorigen = jsonPactada.getDouble("lngorigen");
            }catch (Exception ex) {
                this.lngorigen = 0;
            }
            try{
                this.latdestino = jsonPactada.getDouble("latdestino");
            }catch (Exception ex) {
                this.latdestino = 0;
            }
            try{
                this.lngdestino = jsonPactada.getDouble("lngdestino");
            }catch (Exception ex) {
                this.lngdestino = 0;
            }
            try{
                this.importeida = jsonPactada.getDouble("importeida");
            }catch (Exception ex) {
                this.importeida = 0;
            }
            try{
                this.importeidaregreso = jsonPactada.getDouble("importeidaregreso");
            }catch (Exception ex) {
                this.importeidaregreso = 0;
            }
            try{
                this.idempresa = jsonPactada.getInt("idempresa");
            }catch (Exception ex) {
                this.idempresa = 0;
            }
        }
    }
    //  Clase CPactada
    ////////////////////////////////////////

} // Clase CCliente
