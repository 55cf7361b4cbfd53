// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps),
// interface com.google.android.gms.maps.OnMapReadyCallback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    /**
     * Called on the main thread once the map can be used.
     */
    void onMapReady(GoogleMap googleMap);
}
