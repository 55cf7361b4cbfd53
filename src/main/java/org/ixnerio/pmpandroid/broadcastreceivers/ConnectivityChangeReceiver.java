/*
 * While "IsFirewallEnabled" is true, starts FirewallRulesApplyService on every broadcast this
 * receiver gets, so firewall rules are applied again after a connectivity change. For the Wi-Fi
 * access point action it first logs the previous and new states. When the flag is false, nothing
 * happens.
 */
package org.ixnerio.pmpandroid.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.services.FirewallRulesApplyService;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    /**
     * Action string and extra keys of the Wi-Fi access point state broadcast; the action is
     * matched by string value.
     */
    public static final String WIFI_AP_STATE_CHANGED_ACTION =
            "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    public static final String EXTRA_PREVIOUS_WIFI_AP_STATE = "previous_wifi_state";

    private static final Logger logger = LoggerFactory.getLogger(ConnectivityChangeReceiver.class);
    @Override
    public void onReceive(Context context, Intent intent) {
        if(SharedPrefUtil.getBool(context, "IsFirewallEnabled",false)== true) {
                if (intent.getAction().equals(WIFI_AP_STATE_CHANGED_ACTION)) {
                    // Missing extras default to -1, so a logged "-1 --> -1" means the broadcast
                    // carried no state values.
                    int state = intent.getIntExtra(EXTRA_WIFI_AP_STATE, -1);
                    int previousState = intent.getIntExtra(EXTRA_PREVIOUS_WIFI_AP_STATE, -1);
                    logger.debug("OS reported AP state change: {} --> {}", previousState, state);

                }

                //start the rule applying service
                Intent confIntent = new Intent(context,
                        FirewallRulesApplyService.class);
                context.startService(confIntent);
        }
    }
}
