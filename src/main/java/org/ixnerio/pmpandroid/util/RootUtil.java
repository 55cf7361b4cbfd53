package org.ixnerio.pmpandroid.util;

import java.io.File;

/**
 * Checks on the device's root and on the Xposed module.
 */
public class RootUtil {

    private static final String[] SU_FOLDERS = {
            "/system/bin", "/system/xbin", "/sbin", "/su/bin", "/system/sbin", "/vendor/bin"
    };

    private RootUtil() {
    }

    /**
     * -1 says the module is not active. The module's hook (MasterXposedHook) replaces this
     * method in PMP's own process so that it returns the bundle the module belongs to (30).
     */
    public static int getPMPVersionActiveInXposed() {
        return -1;
    }

    /**
     * True when an su binary is found on the PATH or in one of the usual system folders.
     */
    public static boolean isDeviceRooted() {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isEmpty() && new File(dir, "su").isFile()) {
                    return true;
                }
            }
        }
        for (String dir : SU_FOLDERS) {
            if (new File(dir, "su").isFile()) {
                return true;
            }
        }
        return false;
    }
}
