// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps),
// class com.google.android.gms.maps.model.Marker: a marker placed on the map.
package com.google.android.gms.maps.model;

/**
 * A marker on the map, made by GoogleMap.addMarker from its options. A marker without an icon is
 * drawn in the default red.
 */
public final class Marker {

    private final LatLng position;
    private final float hue;

    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position given for the marker");
        }
        position = options.getPosition();
        hue = options.getIcon() == null ? BitmapDescriptorFactory.HUE_RED : options.getIcon().getHue();
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Stand-in only: the hue the map draws this marker's dot in.
     */
    public float getHue() {
        return hue;
    }
}
