/*
 * Handles the plug-in host's fire-setting broadcast. After scrubbing the intent and its plug-in
 * bundle, it reads the command string stored under PluginBundleManager's message key and acts on
 * its first "::"-separated part. Command "0" applies the saved iptables rules through a root
 * command and, if that call returns true, marks the firewall enabled. Command "1" purges iptables
 * and marks it disabled, but only at protection level "p0". Outcomes reach the user as toasts
 * posted through a Handler whose message carries a string resource id, and numeric commands above
 * 1 reload preferences.
 */
package org.ixnerio.pmpandroid.firewall.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.firewall.FirewallEnforcer;
import org.ixnerio.pmpandroid.services.RootShell;
import org.ixnerio.pmpandroid.util.FirewallUtil;

public final class FireReceiver extends BroadcastReceiver
{

    public static final String TAG = "pmp"; //$NON-NLS-1$

    /**
     * Applies or disables the firewall rules according to the command in the plug-in bundle,
     * showing a toast with the outcome.
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {

        // Any other action returns at once, so no bundle is read and no rules change.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
        {
            return;
        }

        /*
         * Always be strict on input parameters! A malicious third-party app could send a malformed Intent.
         */

        BundleScrubber.scrub(intent);

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");//$NON-NLS-1$
        // Scrubbing clears a bundle whose contents cannot be read, so the lookup below finds no
        // message and the bundle counts as invalid.
        BundleScrubber.scrub(bundle);

        // arg1 holds a string resource id, and 0 means no toast; that is the case for commands
        // above 1, whose message is sent untouched.
        Handler toaster = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.arg1 != 0)
                    Toast.makeText(context, msg.arg1, Toast.LENGTH_SHORT).show();
            }
        };


        final Bundle localeBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");//$NON-NLS-1$
        if (PluginBundleManager.isBundleValid(localeBundle))
        {

            String command = localeBundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE); //$NON-NLS-1$
            String commandType;
            // Only the text before the first "::" picks the action, e.g. "1::x" gives "1", while
            // "::x" gives an empty type that matches no case.
            if (command.contains("::"))
            {
                String[] parts = command.split("::");
                commandType = parts[0];
                String name = parts[1];
            }
            else
            {
                commandType = command;
            }

            Message msg = new Message();
            if (commandType != null) {
                switch (commandType) {
                    case "0":
                        if(applyRules(context, msg,toaster)){
                            FirewallEnforcer.setEnabled(context,true,false);
                        }
                        toaster.sendMessage(msg);
                        break;
                    case "1":
                        // At any other protection level, command "1" does nothing and shows no
                        // toast.
                        if(FirewallUtil.protectionLevel().equals("p0")){
                            if(FirewallEnforcer.purgeIptables(context,false)) {
                                msg.arg1 = R.string.toast_disabled;
                                toaster.sendMessage(msg);
                                FirewallEnforcer.setEnabled(context, false, false);
                            }
                            else
                            {
                                msg.arg1 = R.string.toast_error_disabling;
                                toaster.sendMessage(msg);
                            }
                        }
                        break;
                }

                // Allowing at most nine digits keeps parseInt below the int limit; e.g. "7"
                // reloads preferences, while "0" and "1" fail the > 1 test.
                if(commandType.matches("\\d{1,9}") && Integer.parseInt(commandType) > 1)
                {
                    toaster.sendMessage(msg);
                    FirewallUtil.reloadPrefs();
                }
            }
        }
    }

    /**
     * The callback sets msg.arg1 from the root command's exit code: 0 gives rules_applied and
     * anything else gives error_apply. The boolean comes from applySavedIptablesRules.
     */
    private boolean applyRules(final Context ctx,final Message msg, Handler toaster){

        boolean ret =  FirewallEnforcer.applySavedIptablesRules(ctx, false, new RootShell.RootCommand()
                .setFailureToast(R.string.error_apply)
                .setCallback(new RootShell.RootCommand.Callback()
                {
                    @Override
                    public void cbFunc(RootShell.RootCommand state)
                    {
                        if (state.exitCode == 0)
                            msg.arg1 = R.string.rules_applied;
                        else msg.arg1 = R.string.error_apply;
                    }
                }));
        return ret;
    }
}
