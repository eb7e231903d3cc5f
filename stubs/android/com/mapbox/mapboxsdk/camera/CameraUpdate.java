// Stand-in for the Mapbox map renderer (its native renderer cannot run here): keeps what the app
// hands it and draws nothing.
package com.mapbox.mapboxsdk.camera;

public interface CameraUpdate {
    CameraPosition getCameraPosition(CameraPosition current);
}
