/*
 * When the IsFirewallEnabled preference is true (default false), initializes the firewall and
 * reapplies the saved iptables rules through a root command that shows the disable_toaster string
 * on failure.
 */
package org.ixnerio.pmpandroid.services;

import android.app.IntentService;
import android.content.Intent;

import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.firewall.FirewallEnforcer;
import org.ixnerio.pmpandroid.util.FirewallUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;

public class FirewallRulesApplyService extends IntentService {

    public FirewallRulesApplyService() {
        super(FirewallRulesApplyService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (SharedPrefUtil.getBool(this, "IsFirewallEnabled", false)) {
            FirewallUtil.initializeFirewall(this);
            FirewallEnforcer.applySavedIptablesRules(this, true, new RootShell.RootCommand().setFailureToast(R.string.disable_toaster));
        }
    }
}
