/*
 * Holds two checkboxes for the firewall: one turns it on or off, and the other toggles IPv6 rules
 * and is enabled only while the firewall is on. Both states live in shared preferences under
 * "IsFirewallEnabled" and "Ipv6Enabled". Toggling the firewall only saves the flags and asks the
 * user to restart. Toggling IPv6 takes effect at once by calling FirewallUtil and reapplying the
 * saved iptables rules through a root command.
 */
package org.ixnerio.pmpandroid.ui.pages;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.firewall.FirewallEnforcer;
import org.ixnerio.pmpandroid.services.RootShell;
import org.ixnerio.pmpandroid.util.FirewallUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;

public class FirewallSettings extends AppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(FirewallSettings.class);

    CheckBox firewallStatus, ipv6Enable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firewall_settings);
        Toolbar action_bar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(action_bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ipv6Enable = (CheckBox) findViewById(R.id.firewall_ipv6);
        firewallStatus = (CheckBox) findViewById(R.id.firewall_status);
        // The IPv6 box shows its saved value only when the firewall is on; otherwise it is
        // disabled and keeps its layout default.
        firewallStatus.setChecked(SharedPrefUtil.getBool(this, "IsFirewallEnabled", false));
        if (SharedPrefUtil.getBool(this,"IsFirewallEnabled", false)) {
            ipv6Enable.setEnabled(true);
            ipv6Enable.setChecked(SharedPrefUtil.getBool(this, "Ipv6Enabled", false));
        } else {
            ipv6Enable.setEnabled(false);
        }

    }

    /**
     * Click handler: the checkbox has already flipped, so isChecked is the new state and the
     * setChecked calls only repeat it.
     */
    public void onFirewallEnabled(View view) {
        if (firewallStatus.isChecked()) {
            firewallStatus.setChecked(true);
            logger.info("enabling firewall...");
            SharedPrefUtil.setBool(this, "IsFirewallEnabled", true);
            ipv6Enable.setEnabled(true);
        } else {
            firewallStatus.setChecked(false);
            logger.info("disabling firewall...");
            SharedPrefUtil.setBool(this, "IsFirewallEnabled", false);
            ipv6Enable.setEnabled(false);
        }
        // Set in both branches; the firewall itself is not changed here, hence the toast asking
        // for a restart.
        SharedPrefUtil.setBool(this,"FirewallStatusChanged", true);
        Toast.makeText(this, R.string.restart_app, Toast.LENGTH_LONG).show();
    }

    public void onEnableIPv6(View view) {
        if (ipv6Enable.isChecked()) {
            ipv6Enable.setChecked(true);
            logger.info("enabling ipv6 rules..");
            FirewallUtil.enableIPv6(true);
            SharedPrefUtil.setBool(this, "Ipv6Enabled", true);
        } else {
            logger.info("disabling ipv6 rules...");
            ipv6Enable.setChecked(false);
            FirewallUtil.enableIPv6(false);
            SharedPrefUtil.setBool(this, "Ipv6Enabled", false);
        }
        // Reapplies the saved rules with the new IPv6 setting; the root command shows
        // disable_toaster if it fails.
        FirewallEnforcer.applySavedIptablesRules(getApplicationContext(),
                true, new RootShell.RootCommand().setFailureToast(R.string.disable_toaster));
    }



}
