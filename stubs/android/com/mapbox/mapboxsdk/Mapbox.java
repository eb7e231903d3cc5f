// Stand-in for the Mapbox map renderer (its native renderer cannot run here): keeps what the app
// hands it and draws nothing.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) instance = new Mapbox(accessToken);
        return instance;
    }
}
