// Stand-in for the Mapbox map renderer (its native renderer cannot run here): keeps what the app
// hands it and draws nothing.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;

public class GeoJsonSource {
    private final String id;
    private Feature feature;

    public GeoJsonSource(String id, Feature feature) {
        this.id = id;
        this.feature = feature;
    }

    public String getId() {
        return id;
    }

    public void setGeoJson(Feature feature) {
        this.feature = feature;
    }

    public Feature getFeature() {
        return feature;
    }
}
