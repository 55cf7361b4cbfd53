/*
 * Reacts to package install and removal broadcasts. An added package is only logged, while a
 * removed package has its entries deleted from OpsPermissionDatabase. In both cases the package
 * name comes from the intent's data string with its first eight characters dropped.
 */
package org.ixnerio.pmpandroid.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.util.LoggerUtil;

public class PMPPackageChangeBroadcastReceiver extends BroadcastReceiver
{
    private static final Logger logger = LoggerFactory.getLogger(PMPPackageChangeBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        LoggerUtil.setUpLog4J(context.getApplicationContext());
        logger.info("Package change broadcast receiver intent received");
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
        {
            intent.getIntExtra(Intent.EXTRA_UID, -1);
            String pkg = intent.getDataString();
            // strip the "package:" scheme prefix
            pkg = pkg.substring(8);
            logger.info("New package received " + pkg);
        }
        else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()))
        {
            String pkg = intent.getDataString();
            // This is the same eight-character strip as above, so "package:com.example.app"
            // becomes "com.example.app".
            pkg = pkg.substring(8);
            if(pkg != null){
                // The database is reached through its shared getInstance object, using the
                // receiver's context.
                OpsPermissionDatabase.getInstance(context).removePackage(pkg);
            }
        }
    }
}
