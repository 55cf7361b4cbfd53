/*
 * Drives package broadcasts into the app's receivers on a Robolectric device and checks what they
 * leave behind. The removal test seeds three apps with one AppOps entry each and opens the main
 * screen. It then replays an uninstall in the system's order: the package is deleted, the AppOps
 * entries are reset to the survivors, and both receivers get the removal. The install test feeds
 * PackageChangeBroadcastReceiver add intents from added() and reads the static FirewallEnforcer
 * fields recentlyInstalled and applications. Those fields are shared across tests, so the test
 * sets them before each check.
 */
package org.ixnerio.pmpandroid.broadcastreceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Collections;

import org.ixnerio.pmpandroid.AppRunner;
import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.TestDevice;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.firewall.FirewallEnforcer;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppOpsManager;

/**
 * Package broadcasts as the system sends them. The firewall side of a removal is in
 * FirewallEnforcerTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageChangeTest {

    /**
     * Op number handed to TestDevice.setAppOp, with mode 0, for every seeded app.
     */
    private static final int CONTACTS = 4;

    @Test
    public void removedAppLeavesTheDatabaseAndMyApps() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // Clock is installed with the last flag set and, as the first card check shows, gets no
        // card on My Apps.
        TestDevice.install("com.example.pc.clock", 10301, "Clock", true);
        TestDevice.install("com.example.pc.gone", 10302, "Gone", false);
        TestDevice.install("com.example.pc.kept", 10303, "Kept", false);
        // Each uid's package name is looked up, so every entry matches the package installed under
        // that uid.
        for (int uid = 10301; uid <= 10303; uid++) {
            TestDevice.setAppOp(app.getPackageManager().getNameForUid(uid), uid, CONTACTS, 0);
        }
        // The module comes up only after the AppOps entries exist and before the main screen
        // opens.
        TestDevice.bringUpModule();
        MainActivity main = (MainActivity) AppRunner.start(new Intent(app, MainActivity.class));
        // Cards are compared as an ordered list, so Gone must come before Kept.
        assertEquals(Arrays.asList("Gone", "Kept"), TestDevice.cardTitles(TestDevice.tab(main, 0)));

        // The system uninstalls the app: its AppOps entries go, then it tells the apps.
        shadowOf(app.getPackageManager()).deletePackage("com.example.pc.gone");
        // reset drops every AppOps entry, so only the two surviving apps are seeded again; the
        // removed app's entries are gone, as after a real uninstall.
        ShadowAppOpsManager.reset();
        TestDevice.setAppOp("com.example.pc.clock", 10301, CONTACTS, 0);
        TestDevice.setAppOp("com.example.pc.kept", 10303, CONTACTS, 0);
        // The system names the removed package in a "package:" data URI; both intents carry it
        // together with the removed uid.
        Uri data = Uri.parse("package:com.example.pc.gone");
        // the manifest's receiver, whose "package" scheme Robolectric's copy of the filter drops
        new PMPPackageChangeBroadcastReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, data).putExtra(Intent.EXTRA_UID, 10302));
        // the one PMPService registered
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, data).putExtra(Intent.EXTRA_UID, 10302));
        // Lets the work queued by both receivers run before the database and the cards are read.
        AppRunner.settle();

        OpsPermissionDatabase db = OpsPermissionDatabase.getInstance(app);
        // The removed app's saved settings are gone (null), while the kept app's settings stay.
        assertNull(db.getSavedSettings("com.example.pc.gone"));
        assertNotNull(db.getSavedSettings("com.example.pc.kept"));
        // The same tab is re-read, so the list must have refreshed to drop Gone without reopening
        // the screen.
        assertEquals(Arrays.asList("Kept"), TestDevice.cardTitles(TestDevice.tab(main, 0)));
    }

    /**
     * A fresh install is remembered as recently installed only while the firewall is on and
     * install notification is asked for; an update never is.
     */
    @Test
    public void onlyFreshInstallsAreRecentlyInstalled() {
        // The same installed package is reused for the three cases. Only the firewall flag and the
        // notifyAppInstall preference change between them.
        Application app = RuntimeEnvironment.getApplication();
        TestDevice.install("com.example.pc.fresh", 10311, "Fresh", false);
        TestDevice.install("com.example.pc.updated", 10312, "Updated", false);
        PackageChangeBroadcastReceiver receiver = new PackageChangeBroadcastReceiver();
        // recentlyInstalled is static and may still hold another test's set, so it is cleared
        // first.
        FirewallEnforcer.recentlyInstalled = null;
        // Install notification is on but the firewall is still off, so this fresh install must not
        // be recorded.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifyAppInstall", true).commit();
        receiver.onReceive(app, added("com.example.pc.fresh", false));
        assertNull(FirewallEnforcer.recentlyInstalled);

        SharedPrefUtil.setBool(app, "IsFirewallEnabled", true);
        // Fills the static app list so the test can see that an add clears it, as the null check
        // shows.
        FirewallEnforcer.applications = FirewallEnforcer.getApps(app, null);
        // The update (replacing true) goes first. The resulting set holds only the fresh package,
        // so the update was never recorded.
        receiver.onReceive(app, added("com.example.pc.updated", true));
        receiver.onReceive(app, added("com.example.pc.fresh", false));
        assertEquals(Collections.singleton("com.example.pc.fresh"), FirewallEnforcer.recentlyInstalled);
        assertNull(FirewallEnforcer.applications);

        // With the firewall still on but install notification off, a fresh install is again not
        // recorded.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifyAppInstall", false).commit();
        FirewallEnforcer.recentlyInstalled = null;
        receiver.onReceive(app, added("com.example.pc.fresh", false));
        assertNull(FirewallEnforcer.recentlyInstalled);
    }

    /**
     * Builds the ACTION_PACKAGE_ADDED intent the system sends; replacing true marks an update of
     * an already installed package, false a fresh install.
     */
    private static Intent added(String pkg, boolean replacing) {
        return new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg))
                .putExtra(Intent.EXTRA_REPLACING, replacing);
    }
}
