// Stand-in for Google Maps (play-services-maps): no map service here; the map keeps the markers
// added and the camera target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public final List<MarkerOptions> markers = new ArrayList<>();
    public LatLng cameraTarget;

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }
}
