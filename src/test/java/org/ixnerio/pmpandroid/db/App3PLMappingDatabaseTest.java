package org.ixnerio.pmpandroid.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.ixnerio.backend.BackendStandInRule;
import org.ixnerio.pmpandroid.AppRunner;
import org.ixnerio.pmpandroid.InitActivity;
import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.services.PMPService;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start fetches the app-to-library map from the backend once; the Libraries tab then shows
 * the libraries of a known installed app.
 */
@RunWith(RobolectricTestRunner.class)
public class App3PLMappingDatabaseTest {

    @Rule
    public BackendStandInRule backend = new BackendStandInRule();

    @Test
    public void startFetchesTheMapAndTheLibrariesTabShowsAKnownAppsLibraries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the package name and version are set. That is enough for the start to see the app
        // and ask the map about it.
        for (String packageName : new String[]{"com.example.weather", "com.example.nobodyknows"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.versionName = "1.0";
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // With these three flags set, InitActivity is expected to start MainActivity next, as
        // asserted below.
        for (String step : new String[]{"WalkthroughCompleted", "TermsAccepted", "DefaultsSet"}) {
            SharedPrefUtil.setBool(app, step, true);
        }
        // PMPService runs from boot on; then the start runs.
        app.startService(new Intent(app, PMPService.class));
        AppRunner.settle();
        Robolectric.buildActivity(InitActivity.class).setup();
        AppRunner.settle();
        // The intent InitActivity started is reused to build MainActivity, so any extras it
        // carries reach the screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppRunner.settle();

        App3PLMappingDatabase db = App3PLMappingDatabase.getInstance(app);
        assertEquals(BackendStandInRule.data("app_3pls.json").get("com.example.weather").toString(),
                "[\"" + String.join("\",\"", db.get3PLsForApp("com.example.weather")) + "\"]");
        // An app absent from the map yields null, not an empty list.
        assertNull(db.get3PLsForApp("com.example.nobodyknows"));
        // The reverse lookup from a library to its apps must include weather too.
        assertTrue(db.getAppsFor3PL("com.flurry").contains("com.example.weather"));

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(2);
        AppRunner.settle();
        assertTrue(shows(screen.getWindow().getDecorView(), "Flurry (used by "));
    }

    /**
     * Depth-first search that stops at the first visible TextView whose text starts with the
     * prefix. A TextView is judged only on its own text. A ViewGroup recurses into its children in
     * order. Any other view, or a hidden TextView, returns false.
     */
    private static boolean shows(View view, String prefix) {
        if (view instanceof TextView && view.isShown()) {
            return ((TextView) view).getText().toString().startsWith(prefix);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), prefix)) {
                return true;
            }
        }
        return false;
    }
}
