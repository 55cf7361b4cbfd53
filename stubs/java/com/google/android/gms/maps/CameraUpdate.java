// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps),
// class com.google.android.gms.maps.CameraUpdate: a camera move made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A change of the camera: a new target, a new zoom level or a step in zoom. Fields left null or 0
 * keep the camera's current value.
 */
public final class CameraUpdate {

    final LatLng target;
    final Float zoom;
    final float zoomBy;

    CameraUpdate(LatLng target, Float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }
}
