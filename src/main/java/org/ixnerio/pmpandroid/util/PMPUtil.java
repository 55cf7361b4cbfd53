/*
 * Returns fixed identity values for this app and checks required minimums against the device SDK
 * level and the bundle ID 30.
 */
package org.ixnerio.pmpandroid.util;

import android.os.Build;

public class PMPUtil {
    public static String getPMPVersion() {
        return "2.5.2";
    }

    public static int getPMPBundleID() {
        return 30;
    }

    public static String getPMPPackageName() {
        return "org.ixnerio.pmpandroid";
    }

    public static boolean isUserSDKOutdated(int minSDKSupported) {
        return minSDKSupported > Build.VERSION.SDK_INT;
    }

    public static boolean isPMPVersionOutdated(int minPMPBundleID) {
        // Outdated only when the required bundle ID exceeds 30; for example 31 gives true and 30
        // gives false.
        return minPMPBundleID > 30;
    }

}
