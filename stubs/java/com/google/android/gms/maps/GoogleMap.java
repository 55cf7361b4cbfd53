// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps),
// class com.google.android.gms.maps.GoogleMap: only what MapsPage calls. It renders no tiles; the
// map view of SupportMapFragment draws the markers as dots on a plain world projection.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's state: its markers, its camera (target and zoom) and its click listener.
 * <p>
 * The projection is equirectangular: as with the real map, the whole world is 256 dp wide at zoom
 * 0 and doubles with each zoom level, and a degree of latitude takes as many pixels as a degree of
 * longitude. The camera target is the centre of the view.
 */
public final class GoogleMap {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final float WORLD_WIDTH_DP = 256f;

    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private OnMapClickListener onMapClickListener;
    private View view;

    GoogleMap() {
    }

    public void clear() {
        markers.clear();
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom + update.zoomBy));
        redraw();
    }

    /**
     * The stand-in does not animate: the camera is moved at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The stand-in does not animate: the camera is moved at once and the callback, if any, told
     * that the move finished.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    // ---- used by the map view of SupportMapFragment ----

    void setView(View view) {
        this.view = view;
    }

    List<Marker> getMarkers() {
        return markers;
    }

    /**
     * Degrees of latitude or longitude per pixel at the current zoom.
     */
    private double degreesPerPixel(float density) {
        return 360.0 / (WORLD_WIDTH_DP * density * Math.pow(2, zoom));
    }

    /**
     * The point shown at pixel (x, y) of a view of the given size.
     */
    LatLng fromScreen(float x, float y, int width, int height, float density) {
        double deg = degreesPerPixel(density);
        return new LatLng(target.latitude - (y - height / 2f) * deg,
                target.longitude + (x - width / 2f) * deg);
    }

    /**
     * The pixel {x, y} where latLng is shown in a view of the given size, taking the shorter way
     * round the world in longitude.
     */
    float[] toScreen(LatLng latLng, int width, int height, float density) {
        double deg = degreesPerPixel(density);
        double dLng = new LatLng(0, latLng.longitude - target.longitude).longitude;
        return new float[]{(float) (width / 2f + dLng / deg),
                (float) (height / 2f - (latLng.latitude - target.latitude) / deg)};
    }

    /**
     * Hands a tap at pixel (x, y) to the click listener as the point shown there.
     */
    void click(float x, float y, int width, int height, float density) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(fromScreen(x, y, width, height, density));
        }
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
