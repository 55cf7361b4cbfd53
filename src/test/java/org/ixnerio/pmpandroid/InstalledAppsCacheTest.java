/*
 * Installs one user app and one system app through Robolectric's package-manager shadow, creates
 * InitActivity, and reads the cache back through Util.getInstalledAppsFromCache: the user app's
 * package must map to its version name and the system app must be absent.
 */
package org.ixnerio.pmpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.HashMap;

import org.ixnerio.pmpandroid.util.Util;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The installed-apps list InitActivity saves is the one the app-to-library request reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class InstalledAppsCacheTest {

    /**
     * Registers the package with the shadow package manager; flags 0 makes a user app and
     * FLAG_SYSTEM a system app, which is the split the cache is checked on.
     */
    private static void install(Application app, String packageName, String version, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void startSavesUserAppsForTheCache() {
        Application app = RuntimeEnvironment.getApplication();
        // The cache must start empty, so anything found later was written during InitActivity's
        // create.
        assertTrue(Util.getInstalledAppsFromCache(app).isEmpty());
        install(app, "com.example.notes", "1.2.3", 0);
        install(app, "com.example.system", "9", ApplicationInfo.FLAG_SYSTEM);

        // Only create is driven, so the list must already be saved by then, without start or
        // resume.
        Robolectric.buildActivity(InitActivity.class).create();

        HashMap<String, String> cached = Util.getInstalledAppsFromCache(app);
        // The value kept per package is the version name, here "1.2.3".
        assertEquals("1.2.3", cached.get("com.example.notes"));
        assertFalse(cached.containsKey("com.example.system"));
    }
}
