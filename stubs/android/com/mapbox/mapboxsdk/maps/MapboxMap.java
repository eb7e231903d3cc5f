// Stand-in for the Mapbox map renderer (its native renderer cannot run here): keeps what the app
// hands it and draws nothing.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

public class MapboxMap {
    private Style style;
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();

    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        style = new Style(uri);
        callback.onStyleLoaded(style);
    }

    public Style getStyle() {
        return style;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(cameraPosition);
    }
}
