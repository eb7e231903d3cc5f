// Stand-in for the Mapbox map renderer (its native renderer cannot run here): keeps what the app
// hands it and draws nothing.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(CameraPosition current) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int left, int top, int right, int bottom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(CameraPosition current) {
                return new CameraPosition.Builder().target(bounds.getCenter()).zoom(current.zoom).build();
            }
        };
    }
}
