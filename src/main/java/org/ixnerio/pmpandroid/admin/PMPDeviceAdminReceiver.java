/*
 * Reacts to this app gaining or losing device administrator rights by passing the new state to
 * FirewallUtil.enableAdmin, but only while the shared preference "IsFirewallEnabled" is true. When
 * that flag is false or unset, both callbacks do nothing, not even the base-class handling.
 */
package org.ixnerio.pmpandroid.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.util.FirewallUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;

public class PMPDeviceAdminReceiver extends DeviceAdminReceiver {
    private static final Logger logger = LoggerFactory.getLogger(PMPDeviceAdminReceiver.class);

    @Override
    public void onEnabled(Context context, Intent intent) {
        if(SharedPrefUtil.getBool(context, "IsFirewallEnabled",false)== true) {
            super.onEnabled(context, intent);
            // Passes true here and false in onDisabled, so the firewall side always receives the
            // admin state that has just taken effect.
            FirewallUtil.enableAdmin(true);
            logger.info("DeviceAdmin Receiver onEnabled");
        }
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        if(SharedPrefUtil.getBool(context, "IsFirewallEnabled",false)== true) {
            super.onDisabled(context, intent);
            FirewallUtil.enableAdmin(false);
            logger.info("DeviceAdmin Receiver onDisabled");
        }
    }

}
