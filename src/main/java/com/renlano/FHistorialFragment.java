/*
 * Shows the ride history list held in MainActivity.serviceReference.historial and, for a chosen
 * row, a detail panel with driver data, fare and a map of origin and destination. A row click
 * stores the index in poshistorial and sends a "detallehistorialdesolicitud" request, and the
 * public updateDetalles reads historial.get(poshistorial) to fill the panel. The map is built on
 * the first updateDetalles call; mapReady tells later calls to reuse the loaded style and move the
 * two markers instead. The lifecycle callbacks forward to mapView once it exists, and
 * threadUpdateFoto polls in the background until a driver photo has downloaded.
 */
package com.renlano;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FHistorialFragment extends Fragment {
    View lyBackListHistorial, lyBackDetHistorial, lySalirHistorial, lyCerrar, lyDetHistorial, lyInfo;
    ListView lvHistorial;
    Animation showList, showDetalles, hideDetalles;
    private MapView mapView;
    /**
     * Each icon, source and layer id pair must match between setupMap and the reuse branch of
     * updateDetalles, since layers are found and removed by these ids.
     */
    private String ORIGEN_ICON_ID = "origen_icon_id";
    private String ORIGEN_SRC_ID = "origen_src_id";
    private String ORIGEN_LY_ID = "origen_ly_id";
    private String DESTINO_ICON_ID = "destino_icon_id";
    private String DESTINO_SRC_ID = "destino_src_id";
    private String DESTINO_LY_ID = "destino_ly_id";
    MapboxMap mMap;
    Style mMapStyle;
    private GeoJsonSource geoJsonSource;
    private GeoJsonSource geoJsonSourceDestino;
    View rootView, lyInfoYapa;
    ImageView ivFoto;
    TextView tvEstado, tvPlaca, tvNombre, tvRating, tvFechaHora, tvOrigen, tvDestino, tvImporte, tvYapa, tvInfo;
    /**
     * Becomes true only inside onStyleLoaded, after setupMap has created both sources, so the
     * reuse branch never sees null sources.
     */
    boolean mapReady = false;
    /**
     * Kept because mapView.onCreate runs later, in updateDetalles, not while the view is being
     * created.
     */
    Bundle savedInstanceStateThis;
    ItemAdapter_historial itemAdapter_historial;
    /**
     * Reused for each trip; cleared before the two corner points are added so old points never
     * widen the bounds.
     */
    List<LatLng> generalBoxPoints;
    Button btCalificarConductor;
    ProgressBar pbLoadFoto;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Mapbox must be initialised before a layout holding a MapView is inflated, so this comes
        // before either inflate call.
        Mapbox.getInstance(getActivity(), getString(R.string.access_token));
        savedInstanceStateThis = savedInstanceState;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The width is the display size in pixels; for example a 480 px wide screen gets the ldpi
        // layout and a 1080 px one the regular layout.
        if(width<720) {
            rootView = inflater.inflate(R.layout.fragment_historial_ldpi, container, false);
        }else{
            rootView = inflater.inflate(R.layout.fragment_historial, container, false);
        }
        generalBoxPoints=new ArrayList<>();
        showList = AnimationUtils.loadAnimation(getContext(), R.anim.showfromleft);

        // The adapter is handed the service's own list, so rows come straight from historial, the
        // same list updateDetalles reads.
        itemAdapter_historial = new ItemAdapter_historial(getContext(), MainActivity.serviceReference.historial);
        lyBackListHistorial = rootView.findViewById(R.id.layoutBackListHistorial);
        lyBackListHistorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.serviceReference.sendToMain("gohome", null, null);
            }
        });
        lySalirHistorial = rootView.findViewById(R.id.layoutHistSalir);
        lySalirHistorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.serviceReference.sendToMain("gohome", null, null);
            }
        });
        lvHistorial = (ListView) rootView.findViewById(R.id.listViewHistorial);
        // Kept hidden until init_detalles_historial has wired the detail panel, then shown with
        // the slide-in animation.
        lvHistorial.setVisibility(View.INVISIBLE);
        lvHistorial.setAdapter(itemAdapter_historial);
        lvHistorial.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int poshistorial, long l) {
                // Resets the photo to the placeholder first, so the previous driver's picture
                // never shows while the new detail loads.
                ivFoto.setImageResource(R.drawable.icono_54);
                // Stored in the shared service because updateDetalles, setupMap and the photo
                // thread all read the selected row from there rather than taking it as an
                // argument.
                MainActivity.serviceReference.poshistorial = poshistorial;
                JSONObject jdata=new JSONObject();
                try{
                    jdata.put("idsolicitud", MainActivity.serviceReference.historial.get(poshistorial).idsolicitud);
                }catch (Exception e){};
                // The wait message goes up before the request is sent, so it is already showing
                // when the reply comes back.
                MainActivity.serviceReference.sendToMain("showWaitMsg", "Cargando detalles", "Espere por favor...");
                MainActivity.serviceReference.client.sendPack("detallehistorialdesolicitud", jdata);
            }
        });
        init_detalles_historial();
        lvHistorial.setVisibility(View.VISIBLE);
        lvHistorial.startAnimation(showList);
        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Records 4 as the current screen number in the shared service.
        MainActivity.serviceReference.actualfragment=4;
    }
    // Once the detail map exists it follows the fragment's life.
    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) mapView.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
    }
    @Override
    public void onPause() {
        if (mapView != null) mapView.onPause();
        super.onPause();
    }
    @Override
    public void onStop() {
        if (mapView != null) mapView.onStop();
        super.onStop();
    }
    @Override
    public void onDestroyView() {
        // The map is torn down with the view.
        if (mapView != null) mapView.onDestroy();
        super.onDestroyView();
    }
    /**
     * Runs once, from onStyleLoaded, and needs mMap and mMapStyle set; it registers both marker
     * images and creates both sources, which the reuse branch of updateDetalles then updates in
     * place with setGeoJson.
     */
    private void setupMap(){
        mMapStyle.addImage(ORIGEN_ICON_ID, BitmapFactory.decodeResource(this.getResources(), R.drawable.icono_21));
        mMapStyle.addImage(DESTINO_ICON_ID, BitmapFactory.decodeResource(this.getResources(), R.drawable.icono_55));
        geoJsonSource = new GeoJsonSource(ORIGEN_SRC_ID, Feature.fromGeometry(
                com.mapbox.geojson.Point.fromLngLat(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).lngorigen,
                        MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).latorigen)));
        // The destination source starts at the origin point so it exists even for trips with no
        // destination; its own layer is only added when a destination is present.
        geoJsonSourceDestino = new GeoJsonSource(DESTINO_SRC_ID, Feature.fromGeometry(
                com.mapbox.geojson.Point.fromLngLat(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).lngorigen,
                        MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).latorigen)));
        mMapStyle.addSource(geoJsonSource);
        mMapStyle.addSource(geoJsonSourceDestino);
        mMapStyle.addLayer(new SymbolLayer(ORIGEN_LY_ID, ORIGEN_SRC_ID).withProperties(
                PropertyFactory.iconImage(ORIGEN_ICON_ID),
                PropertyFactory.iconOffset(new Float[] {0f, -21f}),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAllowOverlap(true)));
        // A zero latitude or longitude means no destination. For example latdestino 0 skips the
        // second marker and centres the camera on the origin at zoom 14 instead of fitting both
        // points.
        if (MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).latdestino != 0 && MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).lngdestino != 0) {
            geoJsonSourceDestino.setGeoJson(Feature.fromGeometry(
                    com.mapbox.geojson.Point.fromLngLat(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).lngdestino,
                            MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).latdestino)));
            mMapStyle.addLayer(new SymbolLayer(DESTINO_LY_ID, DESTINO_SRC_ID).withProperties(
                    PropertyFactory.iconImage(DESTINO_ICON_ID),
                    PropertyFactory.iconOffset(new Float[] {0f, -21f}),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconAllowOverlap(true)));
            generalBoxPoints.clear();
            generalBoxPoints.add(new LatLng(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).latorigen, MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).lngorigen));
            generalBoxPoints.add(new LatLng(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).latdestino, MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).lngdestino));
            // Fits the camera to the box spanned by origin and destination.
            doBound(generalBoxPoints);
        } else {
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).latorigen, MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).lngorigen))
                    .zoom(14)
                    .build();
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }
    public void updateDetalles(){
        // Maps the trip state to a label and colour: 4, 6 and 8 show "Cancelada" in colorBase6, 7
        // shows "Completada" in colorBase4, and any other value shows "En Proceso".
        switch (MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).idestado) {
            case (4):
            case (6):
                tvEstado.setText("Cancelada");
                tvEstado.setTextColor(getContext().getResources().getColor(R.color.colorBase6));
                break;
            case (7):
                tvEstado.setText("Completada");
                tvEstado.setTextColor(getContext().getResources().getColor(R.color.colorBase4));
                break;
            case (8):
                tvEstado.setText("Cancelada");
                tvEstado.setTextColor(getContext().getResources().getColor(R.color.colorBase6));
                break;
            default:
                tvEstado.setText("En Proceso");
                tvEstado.setTextColor(getContext().getResources().getColor(R.color.colorBase14));
                break;
        }
        tvPlaca.setText(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).matriculataxi);
        tvNombre.setText(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).nombreapellidosconductor);
        // Formats one decimal with Locale.US so the separator is always a dot; for example
        // calificacion 4.5 with 12 ratings shows "4.5(12)".
        tvRating.setText(String.format(Locale.US,"%.1f",MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).calificacion).concat("(").concat(String.valueOf(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).cantidadcalificacion).concat(")")));
        // States 2 and 3 show the stored bitmap at once; state 1 shows the spinner and starts
        // polling; any other state leaves the placeholder set on row click.
        if(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).dwloadState==2||MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).dwloadState==3){
            pbLoadFoto.setVisibility(View.INVISIBLE);
            ivFoto.setImageBitmap(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).foto);
        }else{
            if(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).dwloadState==1){
                pbLoadFoto.setVisibility(View.VISIBLE);
                threadUpdateFoto();
            }
        }
        String fechahora=MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).fechahora;
        tvFechaHora.setText(fechahora);
        tvOrigen.setText(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).dirorigen);
        tvDestino.setText(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).dirdestino);
        // A card payment wins; otherwise a nonzero idempresa means "Voucher", and anything else is
        // "Efectivo".
        String stipo_tarjeta;
        if(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).tarjeta){
            stipo_tarjeta="Tarjeta";
        }else{
            if(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).idempresa!=0){
                stipo_tarjeta="Voucher";
            }else {
                stipo_tarjeta = "Efectivo";
            }
        }
        String syapa="";
        double dImporte=MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).importe;
        double dYapa=MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).importeyapa;
        // The stored importe includes the yapa, so it is taken out of the fare. For example
        // importe 12.50 with yapa 2.00 shows "$ 10.50, Tarjeta" and "$ 2.00, Yapa". These formats
        // use the default locale, so the separator may differ from the rating's.
        if(dYapa!=0) {
            dImporte -= dYapa;
            syapa=String.format("$ %.2f",dYapa).concat(", ").concat("Yapa");
        }
        String simporte=String.format("$ %.2f",dImporte).concat(", ").concat(stipo_tarjeta);
        // Card trips not yet paid show the amount in colorBase6.
        if(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).tarjeta && !MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).pagado  ){
            tvImporte.setTextColor(getContext().getResources().getColor(R.color.colorBase6));
        }else{
            // Any other trip takes the plain text colour back from an earlier one.
            tvImporte.setTextColor(tvFechaHora.getTextColors());
        }
        tvImporte.setText(simporte);
        if(dYapa!=0){
            tvYapa.setText(syapa);
            lyInfoYapa.setVisibility(View.VISIBLE);
        }else{
            lyInfoYapa.setVisibility(View.GONE);
        }
        // The offer detail panel appears only when detalleoferta is not empty and is hidden
        // otherwise, so text from an earlier trip never lingers.
        if(!MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).detalleoferta.equals("")){
            tvInfo.setText(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).detalleoferta);
            lyInfo.setVisibility(View.VISIBLE);
        }else{
            lyInfo.setVisibility(View.GONE);
        }
        // First call: the map view is created here and walked through onCreate, onStart and
        // onResume before the async map and style load, which end in setupMap.
        if(!mapReady) {
            lyDetHistorial.setVisibility(View.VISIBLE);
            mapView = (MapView) rootView.findViewById(R.id.mapViewDetHistorial);
            mapView.onCreate(savedInstanceStateThis);
            // The fragment is already showing, so the map starts at once.
            mapView.onStart();
            mapView.onResume();
            // setupMap reads poshistorial when the style finishes loading, not when this call was
            // made.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(MapboxMap mapboxMap) {
                    mMap = mapboxMap;
                    // Loads the public Mapbox streets style by its style URI.
                    mMap.setStyle("mapbox://styles/mapbox/streets-v11", new Style.OnStyleLoaded() {
                        @Override
                        public void onStyleLoaded(Style style) {
                            mMapStyle = style;
                            setupMap();
                            mapReady = true;
                        }
                    });
                }
            });
        }else{
            // Later calls: the loaded style is reused and the panel slides in with showDetalles,
            // which the first call does not play.
            lyDetHistorial.setVisibility(View.VISIBLE);
            lyDetHistorial.startAnimation(showDetalles);
            try {
                mMapStyle.removeLayer(ORIGEN_LY_ID);//fix duplication layer exception
            }catch (Exception e){}
            // The destination layer must go even when the new trip has no destination; otherwise
            // the old trip's destination marker would stay on the map.
            try {
                mMapStyle.removeLayer(DESTINO_LY_ID);//fix duplication layer exception
            }catch (Exception e){}
            geoJsonSource.setGeoJson(Feature.fromGeometry(
                    com.mapbox.geojson.Point.fromLngLat(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).lngorigen,
                            MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).latorigen)));
            // The origin layer is always added again, pointing at the source just moved to the new
            // origin.
            mMapStyle.addLayer(new SymbolLayer(ORIGEN_LY_ID, ORIGEN_SRC_ID).withProperties(
                    PropertyFactory.iconImage(ORIGEN_ICON_ID),
                    PropertyFactory.iconOffset(new Float[] {0f, -21f}),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconAllowOverlap(true)));
            if (MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).latdestino != 0 && MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).lngdestino != 0) {
                geoJsonSourceDestino.setGeoJson(Feature.fromGeometry(
                        com.mapbox.geojson.Point.fromLngLat(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).lngdestino,
                                MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).latdestino)));
                mMapStyle.addLayer(new SymbolLayer(DESTINO_LY_ID, DESTINO_SRC_ID).withProperties(
                        PropertyFactory.iconImage(DESTINO_ICON_ID),
                        PropertyFactory.iconOffset(new Float[] {0f, -21f}),
                        PropertyFactory.iconIgnorePlacement(true),
                        PropertyFactory.iconAllowOverlap(true)));
                generalBoxPoints.clear();
                generalBoxPoints.add(new LatLng(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).latorigen, MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).lngorigen));
                generalBoxPoints.add(new LatLng(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).latdestino, MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).lngdestino));
                doBound(generalBoxPoints);
            } else {
                CameraPosition position = new CameraPosition.Builder()
                        .target(new LatLng(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).latorigen, MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).lngorigen))
                        .zoom(14)
                        .build();
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
            }
        }
        // A trip already rated (evaluacion above 0) hides the rating button; unrated trips show
        // it.
        if(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).evaluacion>0){
            btCalificarConductor.setVisibility(View.GONE);
        }else{
            btCalificarConductor.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Builds the bounds of the given points and moves the camera to fit them; LatLngBounds.Builder
     * needs at least two points, and any exception leaves the camera where it was.
     */
    private void doBound(List<LatLng> boxPoints) {
        try {
            LatLngBounds latLngBounds = new LatLngBounds.Builder()
                    .includes(boxPoints)
                    .build();
            // padding: left, top, right, bottom
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50, 50 + 90, 50, 50));
        } catch (Exception e){

        }
    }
    /**
     * Polls every 500 ms on a background thread until the row's download ends. The bitmap
     * is then applied through ivFoto.post, because views may only be touched on the main thread.
     */
    private void threadUpdateFoto(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    // Reads poshistorial on every pass, so selecting another row while waiting
                    // switches which row is watched. The wait ends once that row is no longer
                    // downloading (state 1).
                    if(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).dwloadState!=1){
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {return;}
                }
                // Reached only after the row left state 1; the bitmap is read again inside the
                // posted task, so it is whatever the selected row holds when the main thread runs
                // it.
                try {
                    ivFoto.post(new Runnable() {
                        @Override
                        public void run() {
                            ivFoto.setImageBitmap(MainActivity.serviceReference.historial.get(MainActivity.serviceReference.poshistorial).foto);
                            pbLoadFoto.setVisibility(View.INVISIBLE);

                        }
                    });
                } catch (Exception ex) {}
            }
        }).start();
    }
    /**
     * Called from onCreateView before the list is shown; it looks up every detail view
     * updateDetalles writes to and sets their starting visibility, so it must run before any
     * updateDetalles call.
     */
    private void init_detalles_historial(){
        showDetalles = AnimationUtils.loadAnimation(getContext(), R.anim.showfromleft);
        hideDetalles = AnimationUtils.loadAnimation(getContext(), R.anim.hidetoleft);
        // A view animation does not change visibility on its own, so the panel is made invisible
        // when the hide animation ends; without this it would reappear after sliding out.
        hideDetalles.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                lyDetHistorial.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        lyDetHistorial = rootView.findViewById(R.id.layoutDetallesHistorial);
        lyDetHistorial.setVisibility(View.INVISIBLE);
        lyBackDetHistorial = rootView.findViewById(R.id.layoutBackDetHistorial);
        lyBackDetHistorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back control and the close control both run the same hide animation.
                lyDetHistorial.startAnimation(hideDetalles);
            }
        });
        tvEstado=(TextView) rootView.findViewById(R.id.textViewDetHistorialEstado);
        tvPlaca=(TextView) rootView.findViewById(R.id.textViewDetHistorialPlaca);
        tvNombre=(TextView) rootView.findViewById(R.id.textViewDetHistorialConductor);
        ivFoto=(ImageView)rootView.findViewById(R.id.imageViewDetHistorialFotoConductor);
        pbLoadFoto=(ProgressBar)rootView.findViewById(R.id.progressBarFotoDetHistorial);pbLoadFoto.setVisibility(View.INVISIBLE);
        tvRating=(TextView) rootView.findViewById(R.id.textViewDetHistorialRating);
        tvFechaHora=(TextView)rootView.findViewById(R.id.textViewItemDetHistorialFechaHora);
        tvOrigen=(TextView)rootView.findViewById(R.id.textViewItemDetHistorialOrigen);
        tvDestino=(TextView)rootView.findViewById(R.id.textViewItemDetHistorialDestino);
        tvImporte=(TextView)rootView.findViewById(R.id.textViewItemDetHistorialImporte);
        tvYapa=(TextView)rootView.findViewById(R.id.textViewItemDetHistorialYapa);
        // The yapa and info rows start gone; updateDetalles shows them per trip.
        lyInfoYapa=rootView.findViewById(R.id.layoutDetallesHistorialInfoYapa);lyInfoYapa.setVisibility(View.GONE);
        tvInfo=(TextView)rootView.findViewById(R.id.textViewItemDetHistorialInfo);
        lyInfo=rootView.findViewById(R.id.layoutItemDetHistorialInfo);lyInfo.setVisibility(View.GONE);
        lyCerrar = rootView.findViewById(R.id.layoutDetHistSalir);
        lyCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lyDetHistorial.startAnimation(hideDetalles);
            }
        });
        btCalificarConductor=(Button) rootView.findViewById(R.id.buttonHistorialCalificar);
        btCalificarConductor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before the message is sent, so it is already true when
                // "calificarconductorhistorial" is handled.
                MainActivity.serviceReference.newDriverCalification=true;
                MainActivity.serviceReference.sendToMain("calificarconductorhistorial",null,null);
            }
        });
    }
}
