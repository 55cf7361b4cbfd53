package org.ixnerio.pmpandroid.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.app.Application;
import android.widget.CheckBox;

import org.ixnerio.appops.AppopsManagerRemoteStub;
import org.ixnerio.pmpandroid.AppRunner;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.TestDevice;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirewallSettingsTest {

    private static final String PKG = "com.example.fw.resync";
    private static final int UID = 10311;

    @Test
    public void firewallOnIsSavedAndTheNextStartRestrictsTheNetworkOps() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        TestDevice.install(PKG, UID, "Resync", false);
        TestDevice.bringUpModule();
        // through the bridge: it serves the AppOpsManager of the first test that brought it up
        new AppopsManagerRemoteStub().setMode(4, UID, PKG, AppOpsManager.MODE_ALLOWED);
        OpsPermissionDatabase db = OpsPermissionDatabase.getInstance(app);
        db.resyncWithAppOps();
        assertEquals(2, db.getMode(PKG, OpsUtil.getWifiOpNumber()));

        FirewallSettings settings = Robolectric.setupActivity(FirewallSettings.class);
        CheckBox firewall = settings.findViewById(R.id.firewall_status);
        firewall.performClick();
        assertTrue(firewall.isChecked());
        assertTrue(SharedPrefUtil.getBool(app, "IsFirewallEnabled", false));
        assertTrue(SharedPrefUtil.getBool(app, "FirewallStatusChanged", false));
        assertTrue(settings.findViewById(R.id.firewall_ipv6).isEnabled());
        assertEquals(app.getString(R.string.restart_app), ShadowToast.getTextOfLatestToast());

        AppRunner.launch();

        assertEquals(0, db.getMode(PKG, OpsUtil.getWifiOpNumber()));
        assertEquals(0, db.getMode(PKG, OpsUtil.getMobileDataOpNumber()));
        assertFalse(SharedPrefUtil.getBool(app, "FirewallStatusChanged", true));
    }
}
