/*
 * Keeps app state in step with package removals and installs. On a full removal it deletes the
 * package from OpsPermissionDatabase, resyncs with app ops, drops it from MainActivity's in-memory
 * protected list and broadcasts "pmp.update.ui". If the firewall flag is on, it also clears the
 * firewall entries for the uid and the cached labels. On a fresh install with the firewall flag
 * on, it drops FirewallEnforcer.applications and, when install notification and the firewall are
 * both on, adds the package to FirewallEnforcer.recentlyInstalled. Package replacements are only
 * logged.
 */
package org.ixnerio.pmpandroid.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.firewall.FirewallEnforcer;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;

public class PackageChangeBroadcastReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(PackageChangeBroadcastReceiver.class);

    /**
     * Action of the broadcast sent after a removal so that a listening UI can reload; receivers
     * must register for this exact string.
     */
    public static final String updateUI = "pmp.update.ui";

    @Override
    public void onReceive(Context context, Intent intent) {
        // strip the "package:" prefix
        String packageName = intent.getDataString().substring(8);
        // packageName was made by cutting off the 8 characters of "package:", so
        // "package:com.example.app" yields "com.example.app"; the scheme itself is only checked
        // further down.
        logger.info("Package change broadcast receiver intent received. {} ",packageName);

        // A replacement arrives under its own action, which is only logged here; none of the
        // branches below handle it.
        if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())){
            logger.info("Package replaced " + packageName);
        }

        final Uri inputUri = Uri.parse(intent.getDataString());

        final String scheme = inputUri.getScheme();

        // For a non-package URI, only a debug line is written and no cleanup or install handling
        // runs.
        if (!scheme.equals("package")) {
            logger.debug("Intent scheme was not 'package'");
        } else {

        /*
         * Package is completely (fully) removed. We need to cleanup the database.
         */
            if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction())) {
                logger.info("Fully Removing the package settings...");
                if (packageName != null) {
                /* delete things from the database */

                        //delete this app from protected list
                        OpsPermissionDatabase mDatabase = OpsPermissionDatabase.getInstance(context);
                        // The entry is removed first, then resyncWithAppOps brings the stored
                        // settings in line with app ops, both through the shared singleton.
                        mDatabase.removePackage(packageName);

                        // sync database with current settings
                        mDatabase.resyncWithAppOps();
                        //remove this app from the protected list in list mem
                        try{
                            // Any exception from the static list is swallowed, so the UI broadcast
                            // below still goes out.
                            MainActivity.protectedAppPackageNameList.remove(packageName);
                        }
                        catch(Exception e){
                        }

                    //send broadcast to activity to update changes
                    Intent i = new Intent();
                    // This broadcast is sent for every full removal, whether or not the in-memory
                    // list held the package.
                    i.setAction(updateUI);
                    context.sendBroadcast(i);


                }
                //FIREWALL
                if(SharedPrefUtil.getBool(context, "IsFirewallEnabled",false)== true) {
                        // When EXTRA_REPLACING is true, the firewall entries for the uid are kept.
                        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                        if (!replacing) {
                            // -123 marks a missing uid extra and is passed to applicationRemoved
                            // unchanged.
                            final int uid = intent.getIntExtra(Intent.EXTRA_UID, -123);
                            FirewallEnforcer.applicationRemoved(context, uid);

                            // Uses the URI's scheme-specific part, which for
                            // "package:com.example.app" is the same "com.example.app" as
                            // packageName.
                            FirewallEnforcer.removeCacheLabel(intent.getData().getSchemeSpecificPart(), context);
                            //remove the unused application labels from cache
                            FirewallEnforcer.removeAllUnusedCacheLabel(context);
                            //Reset the map
                            FirewallEnforcer.applications = null;
                        }
                }
            }
        /*
         * A package was installed; a fresh install (not an update) is
         * remembered as recently installed when install notification is on.
         */
            else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                boolean updateApp = intent.getBooleanExtra(
                        Intent.EXTRA_REPLACING, false);
                // Updates (EXTRA_REPLACING true) skip everything below, so only fresh installs
                // reach the firewall code.
                if (!updateApp) {

                    //FIREWALL
                    if(SharedPrefUtil.getBool(context, "IsFirewallEnabled",false)== true) {

                        // The map is cleared before the notify check, so it is dropped on every
                        // fresh install while the firewall flag is on, even when notification is
                        // off.
                        FirewallEnforcer.applications = null;
                        // Read from the default shared preferences; false when the setting has
                        // never been set.
                        boolean isNotify = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifyAppInstall", false);
                        if (isNotify && FirewallEnforcer.isEnabled(context)) {
                            String added_package = intent.getData().getSchemeSpecificPart();
                            PackageManager packageManager = context.getPackageManager();
                            try {
                                // If the package cannot be found, NameNotFoundException is ignored
                                // and nothing is recorded.
                                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(added_package, 0);
                                // The set is created on first use; as a HashSet it keeps each
                                // package name only once.
                                if (FirewallEnforcer.recentlyInstalled == null)
                                    FirewallEnforcer.recentlyInstalled = new HashSet<String>();
                                FirewallEnforcer.recentlyInstalled.add(applicationInfo.packageName);
                            } catch (PackageManager.NameNotFoundException e) {
                            }
                        }
                    }
                }

            }
        }
    }
}
