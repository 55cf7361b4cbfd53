package org.ixnerio.pmpandroid.broadcastreceivers;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;


import org.ixnerio.pmpandroid.AppRunner;
import org.ixnerio.pmpandroid.TestDevice;
import org.ixnerio.pmpandroid.firewall.FirewallEnforcer;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A network change puts PMP's saved firewall rules back into iptables (the rooted-device
 * stand-ins in stubs/bin) while the firewall is on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeTest {

    @Test
    public void connectivityChangeReappliesTheSavedRulesWhileTheFirewallIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestDevice.install("com.example.cc.blocked", 10401, "Blocked", false);
        FirewallEnforcer.saveAppRule(app, "com.example.cc.blocked", OpsUtil.getMobileDataOpNumber(), 1);
        // the table as a network change may leave it
        TestDevice.shell("iptables -F && iptables -X");

        app.sendBroadcast(new Intent(ConnectivityChangeReceiver.WIFI_AP_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        SharedPrefUtil.setBool(app, "IsFirewallEnabled", true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // the receiver runs, then the service it started, which works on its own thread
        shadowOf(Looper.getMainLooper()).idle();
        AppRunner.settle();
        String rule = "-A pmp-mobile -m owner --uid-owner 10401 -j REJECT";
        String table = TestDevice.shell("iptables -S");
        for (int i = 0; i < 200 && !table.contains(rule); i++) {
            Thread.sleep(50);
            table = TestDevice.shell("iptables -S");
        }
        assertTrue(table, table.contains(rule) && table.contains("-A OUTPUT -j pmp"));
    }
}
