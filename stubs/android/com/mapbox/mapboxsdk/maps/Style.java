// Stand-in for the Mapbox map renderer (its native renderer cannot run here): keeps what the app
// hands it and draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    private final String uri;
    private final Map<String, Bitmap> images = new LinkedHashMap<>();
    private final Map<String, GeoJsonSource> sources = new LinkedHashMap<>();
    private final Map<String, SymbolLayer> layers = new LinkedHashMap<>();

    Style(String uri) {
        this.uri = uri;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void addSource(GeoJsonSource source) {
        // A duplicate source id throws IllegalStateException here, where Mapbox throws
        // CannotAddSourceException; a duplicate layer likewise differs from its
        // CannotAddLayerException.
        if (sources.containsKey(source.getId()))
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        sources.put(source.getId(), source);
    }

    public GeoJsonSource getSource(String id) {
        return sources.get(id);
    }

    public void addLayer(SymbolLayer layer) {
        if (layers.containsKey(layer.getId()))
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        layers.put(layer.getId(), layer);
    }

    public SymbolLayer getLayer(String id) {
        return layers.get(id);
    }

    public boolean removeLayer(String id) {
        return layers.remove(id) != null;
    }
}
