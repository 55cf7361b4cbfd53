/*
 * Checks that tapping the map moves the saved fake location and that a faked app receives that
 * point. It seeds a saved point, taps the map at a known pixel offset, and checks that the stored
 * latitude and longitude moved by the matching number of degrees. It then installs an app, brings
 * up the module and the PMP service, and stores the faked mode for the app's location op. Through
 * the hook, it requests GPS updates as that app's uid. A simulated real fix must reach the
 * listener as the tapped point. Both halves share the lat and lng computed from the tap.
 */
package org.ixnerio.pmpandroid.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.robv.android.xposed.XposedExample;

import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.TestDevice;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.hooks.Constants;
import org.ixnerio.pmpandroid.services.PMPService;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class MapsPageTest {

    @Test
    public void tappedPointIsSavedAndIsWhatAFakedAppIsTold() throws Throwable {
        // the map opens on the saved location
        Context app = RuntimeEnvironment.getApplication();
        SharedPrefUtil.setDouble(app, "FakeLat", 40.0);
        SharedPrefUtil.setDouble(app, "FakeLng", -74.0);
        MapsPage page = Robolectric.setupActivity(MapsPage.class);
        // Runs the work the page posted while starting, so the map fragment exists and has a view
        // before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        View map = page.getSupportFragmentManager().findFragmentById(R.id.map).getView();

        // a tap 100 px right of and 50 px below the centre, at zoom 8 (world 256 * 2^8 px wide)
        float x = map.getWidth() / 2f + 100, y = map.getHeight() / 2f + 50;
        // Both events share this down time; the up follows 50 ms later, so the pair reads as a
        // short tap rather than a long press.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the tap's handlers finish before the stored point is read back.
        shadowOf(Looper.getMainLooper()).idle();

        // Zoom 8 makes the world 256 * 2^8 = 65536 dp wide, times density in px. At density 1 this
        // is 360 / 65536 = 0.0054931640625 degrees per pixel, so lat = 40 - 50 * that =
        // 39.725341796875 and lng = -74 + 100 * that = -73.45068359375. Both axes use the same
        // factor, so the 1e-9 tolerance holds only if the page converts the offset linearly on
        // both.
        double degPerPx = 360.0 / (256 * 256 * app.getResources().getDisplayMetrics().density);
        double lat = 40.0 - 50 * degPerPx, lng = -74.0 + 100 * degPerPx;
        assertEquals(lat, SharedPrefUtil.getDouble(app, "FakeLat"), 1e-9);
        assertEquals(lng, SharedPrefUtil.getDouble(app, "FakeLng"), 1e-9);

        // an app whose location is faked gets that point from its location updates
        TestDevice.install("com.example.runner", 10130, "Runner", false);
        XposedExample xposed = TestDevice.bringUpModule();
        Robolectric.buildService(PMPService.class).create();
        // Mode 3 is the faked mode that the comment above refers to, keyed by the same package
        // name that was installed under uid 10130.
        OpsPermissionDatabase.getInstance(app).storeMode("com.example.runner", Constants.OP_LOC, 3);
        // Lets the GPS update request pass the location permission check inside the shadow
        // LocationManager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // A one-slot array, so the lambda can record the delivered fix while the variable stays
        // effectively final.
        Location[] told = new Location[1];
        LocationListener listener = location -> told[0] = location;
        // Makes the hooked call see uid 10130 as its caller, which is how the faked mode stored
        // for the runner package applies.
        ShadowBinder.setCallingUid(10130);
        // Goes through the module's hook on requestLocationUpdates rather than calling the
        // LocationManager directly.
        xposed.call(LocationManager.class.getMethod("requestLocationUpdates", String.class, long.class,
                float.class, LocationListener.class), locations, LocationManager.GPS_PROVIDER, 0L, 0f, listener);
        // The real fix at 1, 2 is far from the tapped point, so passing the assertions below shows
        // that the listener received the substituted coordinates.
        Location real = new Location(LocationManager.GPS_PROVIDER);
        real.setLatitude(1.0);
        real.setLongitude(2.0);
        shadowOf(locations).simulateLocation(real);
        // Delivers the queued location update to the listener on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(lat, told[0].getLatitude(), 1e-9);
        assertEquals(lng, told[0].getLongitude(), 1e-9);
    }
}
