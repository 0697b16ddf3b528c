// Stand-in for Google Maps (play-services-maps, a client of Google's map service): the ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
