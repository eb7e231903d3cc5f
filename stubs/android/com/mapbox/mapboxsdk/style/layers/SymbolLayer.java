// Stand-in for the Mapbox map renderer (its native renderer cannot run here): keeps what the app
// hands it and draws nothing.
package com.mapbox.mapboxsdk.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

public class SymbolLayer {
    private final String id;
    private final String sourceId;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public SymbolLayer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public SymbolLayer withProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> v : values) properties.put(v.name, v.value);
        return this;
    }
}
