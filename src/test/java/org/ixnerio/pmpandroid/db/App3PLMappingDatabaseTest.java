package org.ixnerio.pmpandroid.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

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
        install(app, "com.example.weather");
        install(app, "com.example.nobodyknows");
        for (String step : new String[]{"WalkthroughCompleted", "TermsAccepted", "DefaultsSet"}) {
            SharedPrefUtil.setBool(app, step, true);
        }

        // PMPService runs from boot on; the start then runs as on a device.
        app.startService(new Intent(app, PMPService.class));
        AppRunner.settle();
        Robolectric.buildActivity(InitActivity.class).setup();
        AppRunner.settle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppRunner.settle();

        App3PLMappingDatabase db = App3PLMappingDatabase.getInstance(app);
        List<String> libs = new ArrayList<>();
        for (JsonNode lib : BackendStandInRule.data("app_3pls.json").get("com.example.weather")) {
            libs.add(lib.asText());
        }
        assertEquals(libs, db.get3PLsForApp("com.example.weather"));
        assertNull(db.get3PLsForApp("com.example.nobodyknows"));
        assertTrue(db.getAppsFor3PL("com.flurry").contains("com.example.weather"));

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(2);
        AppRunner.settle();
        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        boolean shown = false;
        for (String text : texts) {
            shown |= text.startsWith("Flurry (used by ");
        }
        assertTrue("Libraries tab shows " + texts, shown);
    }

    private static void install(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
