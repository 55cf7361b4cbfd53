// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps),
// class com.google.android.gms.maps.SupportMapFragment, as a support-library Fragment
// (android.support.v4.app.Fragment): only what MapsPage calls. Its view is the map; it renders no
// tiles, turns a tap into the point shown there and draws the markers as dots.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapCanvas view = new MapCanvas(inflater.getContext(), map);
        map.setView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        map.setView(null);
        super.onDestroyView();
    }

    /**
     * Calls back on the main thread with the map. Must be called on the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync must be called on the main thread.");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * The map view: a plain background with the markers as dots; a tap goes to the map's click
     * listener as the point shown where it landed.
     */
    private static class MapCanvas extends View {

        private static final float DOT_RADIUS_DP = 6f;
        private static final int BACKGROUND = Color.rgb(0xAA, 0xD3, 0xDF);

        private final GoogleMap map;
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector gestureDetector;

        MapCanvas(Context context, GoogleMap googleMap) {
            super(context);
            map = googleMap;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    map.click(e.getX(), e.getY(), getWidth(), getHeight(), density());
                    return true;
                }
            });
        }

        private float density() {
            return getResources().getDisplayMetrics().density;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(BACKGROUND);
            float radius = DOT_RADIUS_DP * density();
            for (Marker marker : map.getMarkers()) {
                float[] xy = map.toScreen(marker.getPosition(), getWidth(), getHeight(), density());
                dotPaint.setColor(Color.HSVToColor(new float[]{marker.getHue(), 1f, 1f}));
                canvas.drawCircle(xy[0], xy[1], radius, dotPaint);
            }
        }
    }
}
