// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps),
// class com.google.android.gms.maps.model.BitmapDescriptor: the marker image, here only a hue.
package com.google.android.gms.maps.model;

/**
 * A marker image. The stand-in draws markers as dots, so the image is just the dot's hue.
 */
public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /**
     * Stand-in only: the hue (0 to 360) the map draws the marker's dot in.
     */
    public float getHue() {
        return hue;
    }
}
