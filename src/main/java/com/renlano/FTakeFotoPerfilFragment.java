/*
 * Shows a front-camera preview and, on a shutter tap, turns the captured JPEG into a 100x100
 * square profile photo. The camera is opened on a background thread after a short delay, while the
 * shutter tap, the JPEG callback and onDestroyView use the same volatile camera field on the UI
 * thread. The callback rotates the image by its EXIF orientation and crops a centred square. It
 * then hands the bitmap to the service reference's client, writes it to fototemp.jpg in app
 * storage, restarts the preview and sends "fotoready".
 */
package com.renlano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FTakeFotoPerfilFragment extends Fragment {

    View rootView;
    SurfaceView swPerfilCamara;
    ImageButton shutt;
    SurfaceHolder surfaceHolder;

    int finalPicSide = 250;
    int inicialX, inicialY, width, height;
    /**
     * Assigned by the opener thread and read on the UI thread. volatile makes the opened camera
     * visible to the shutter tap.
     */
    volatile Camera camera;
    MediaPlayer mp;

    Point size;

    /**
     * The shutter and raw callbacks do nothing; all the work happens in jpegCallback.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {

        }
    };
    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] _data, Camera _camera) {

        }
    };
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] _data, Camera _camera) {
            // The old file is removed first, so opening in MODE_APPEND starts an empty file
            // instead of adding after the previous photo.
            File file = new File(getContext().getFilesDir(), "fototemp.jpg");
            file.delete();
            FileOutputStream outStream = null;
            try {
                outStream = getContext().openFileOutput("fototemp.jpg", Context.MODE_APPEND);
            } catch (FileNotFoundException e) { }

            try {
                Bitmap bitmap0, bitmap1, bitmap2;

                bitmap0 = BitmapFactory.decodeByteArray(_data, 0, _data.length);

                // The orientation is read from the captured JPEG itself.
                ExifInterface exif = new ExifInterface(new ByteArrayInputStream(_data));
                // EXIF orientations 6, 8 and 3 map to 90, 270 and 180 degree turns, and 0
                // (undefined) is also turned 270.
                if(exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("6")){
                    bitmap0 = rotate(bitmap0, 90);
                } else if(exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("8")){
                    bitmap0 = rotate(bitmap0, 270);
                } else if(exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("3")){
                    bitmap0 = rotate(bitmap0, 180);
                } else if(exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("0")) {
                    bitmap0 = rotate(bitmap0, 270);
                }

                finalPicSide = (bitmap0.getWidth()/2);
                // Centred square crop with a side of 80% of the shorter side. For example, at
                // 1000x1500 the side is 800, x = 500-400 = 100 and y = 750-400 = 350.
                int lado = (int) (Math.min(bitmap0.getWidth(), bitmap0.getHeight())*0.8);
                inicialX = bitmap0.getWidth()/2 - lado/2;
                inicialY = bitmap0.getHeight()/2 - lado/2;

                bitmap1 = Bitmap.createBitmap(bitmap0, inicialX, inicialY, lado, lado);
                // Scaled to a fixed 100x100 without filtering, whatever the size of the crop.
                bitmap2 = Bitmap.createScaledBitmap(bitmap1, 100, 100, false);
                MainActivity.serviceReference.cliente.setFoto(bitmap2);

                // JPEG quality drops with the picture size, kept between 10 and 100
                Camera.Size pic;
                pic = _camera.getParameters().getPictureSize();
                // The division is integer and happens first. A 1920x1080 picture is 2073600
                // pixels, /1024000 gives 2, so q = 80. A 12000000-pixel picture gives 11 and q =
                // -10, which the clamp raises to 10.
                int q = (int) ((pic.width * pic.height / 1024000) * -10.0 + 100.0);
                q = q < 10 ? 10 : q;
                q = q > 100 ? 100 : q;

                // Only the 100x100 bitmap is written, at a quality computed from the camera's full
                // picture size.
                bitmap2.compress(Bitmap.CompressFormat.JPEG, q, outStream);
                outStream.close();
            } catch (Exception e) {
                // No photo: the preview restarts for another shot and "fotoready" is not sent.
                try { outStream.close(); } catch (Exception e1) { }
                resetCam();
                return;
            }

            // The preview stops after takePicture and has to be restarted.
            resetCam();

            MainActivity.serviceReference.sendToMain("fotoready", null,null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_takefoto_perfil, container, false);

        swPerfilCamara = rootView.findViewById(R.id.surfaceViewPerfil);
        surfaceHolder = swPerfilCamara.getHolder();

        // Opens the camera off the UI thread after a 500 ms pause. Each step has its own try, so
        // if opening fails the camera stays null, the remaining steps fail quietly, and the
        // shutter tap does nothing.
        new Thread(new Runnable() {

            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {

                }
                try {
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                } catch (Exception e) {
                }

                try {
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (Exception e) {
                }
                try {
                    // Turns only the on-screen preview by 90 degrees. The saved image is turned
                    // separately from its EXIF tag.
                    camera.setDisplayOrientation(90);
                } catch (Exception e) {
                }

                try {
                    camera.startPreview();
                } catch (Exception e) {
                }

            }
        }).start();

        // The shutter sound is started right after takePicture is requested.
        mp = MediaPlayer.create(getActivity(), R.raw.shutter);

        shutt = (ImageButton) rootView.findViewById(R.id.imageButtonShutt);

        shutt.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Until the camera is open there is nothing to shoot with.
                if (camera == null) return;
                camera.takePicture(shutterCallback, rawCallback, jpegCallback);
                mp.start();

            }

        });

        // Records this screen as 7 on the service.
        RenlaNoService.actualfragment = 7;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The camera and the shutter sound are freed for other apps and later opens.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (mp != null) mp.release();
        super.onDestroyView();
    }

    /**
     * Expects an open camera. It is only called from the JPEG callback, which runs after
     * takePicture on a camera that is already open.
     */
    private void resetCam() {
        camera.startPreview();
    }

    /**
     * Rotates about the origin with filtering. createBitmap sizes the result to the rotated
     * bounds, so a 640x480 bitmap turned 90 degrees comes back 480x640.
     */
    public static Bitmap rotate(Bitmap bitmap, int degree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.setRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

}
