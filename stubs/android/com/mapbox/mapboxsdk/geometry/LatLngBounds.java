// Stand-in for the Mapbox map renderer (its native renderer cannot run here): keeps what the app
// hands it and draws nothing.
package com.mapbox.mapboxsdk.geometry;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds {
    public final double north, south, east, west;

    private LatLngBounds(double north, double south, double east, double west) {
        this.north = north;
        this.south = south;
        this.east = east;
        this.west = west;
    }

    public LatLng getCenter() {
        return new LatLng((north + south) / 2, (east + west) / 2);
    }

    public static class Builder {
        private final List<LatLng> points = new ArrayList<>();

        public Builder includes(List<LatLng> latLngs) {
            points.addAll(latLngs);
            return this;
        }

        public LatLngBounds build() {
            // Fewer than two points throws IllegalStateException here; Mapbox throws its
            // InvalidLatLngBoundsException in this case.
            if (points.size() < 2)
                throw new IllegalStateException("Cannot create a LatLngBounds from fewer than 2 points");
            double n = -90, s = 90, e = -180, w = 180;
            for (LatLng p : points) {
                n = Math.max(n, p.getLatitude());
                s = Math.min(s, p.getLatitude());
                e = Math.max(e, p.getLongitude());
                w = Math.min(w, p.getLongitude());
            }
            return new LatLngBounds(n, s, e, w);
        }
    }
}
