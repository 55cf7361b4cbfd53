package org.ixnerio.pmpandroid.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.ixnerio.pmpandroid.util.Util;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MapsPageTest {

    @Test
    public void tapMovesTheMarkerAndSavesTheFakeLocation() {
        // the map opens on the saved location
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        SharedPrefUtil.setDouble(app, "FakeLat", 40.0);
        SharedPrefUtil.setDouble(app, "FakeLng", -74.0);
        MapsPage page = Robolectric.setupActivity(MapsPage.class);
        shadowOf(Looper.getMainLooper()).idle();
        View map = page.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        int w = map.getWidth(), h = map.getHeight();
        float cx = w / 2f, cy = h / 2f;

        ShadowCanvas before = draw(map);
        assertEquals(1, before.getCirclePaintHistoryCount());
        assertEquals(cx, before.getDrawnCircle(0).centerX, 0.01);
        assertEquals(cy, before.getDrawnCircle(0).centerY, 0.01);

        // a tap 100 px right of and 50 px below the centre, at zoom 8 (world 256 * 2^8 px wide)
        float x = cx + 100, y = cy + 50;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        double degPerPx = 360.0 / (256 * 256 * app.getResources().getDisplayMetrics().density);
        double lat = 40.0 - 50 * degPerPx, lng = -74.0 + 100 * degPerPx;
        assertEquals(lat, SharedPrefUtil.getDouble(app, "FakeLat"), 1e-9);
        assertEquals(lng, SharedPrefUtil.getDouble(app, "FakeLng"), 1e-9);
        assertEquals(lat, Util.fakeLat, 1e-9);
        assertEquals(lng, Util.fakeLng, 1e-9);

        // exactly one marker, now where the tap landed
        ShadowCanvas after = draw(map);
        assertEquals(1, after.getCirclePaintHistoryCount());
        assertEquals(x, after.getDrawnCircle(0).centerX, 0.01);
        assertEquals(y, after.getDrawnCircle(0).centerY, 0.01);
    }

    private static ShadowCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }
}
