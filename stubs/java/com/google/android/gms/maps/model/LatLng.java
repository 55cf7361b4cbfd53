// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps),
// class com.google.android.gms.maps.model.LatLng: only what MapsPage and the map stand-in use.
package com.google.android.gms.maps.model;

import java.util.Locale;

/**
 * A point on the earth in degrees. Latitude is clamped to [-90, 90] and longitude wrapped into
 * [-180, 180).
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        if (-180.0 <= longitude && longitude < 180.0) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "lat/lng: (%s,%s)", latitude, longitude);
    }
}
