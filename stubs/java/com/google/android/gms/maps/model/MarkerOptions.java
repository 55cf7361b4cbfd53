// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps),
// class com.google.android.gms.maps.model.MarkerOptions: only what MapsPage and the map stand-in use.
package com.google.android.gms.maps.model;

/**
 * Describes a marker before GoogleMap.addMarker places it. The setters return this for chaining.
 */
public final class MarkerOptions {

    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
