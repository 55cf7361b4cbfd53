package org.ixnerio.pmpandroid.util;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The firewall's settings as the rules are built from them: kept here once the firewall starts,
 * changed at once by the settings page and the device-admin receiver.
 */
public class FirewallUtil {

    private static final Logger logger = LoggerFactory.getLogger(FirewallUtil.class);

    private static Context ctx;
    private static boolean ipv6Enabled = false;
    private static boolean adminEnabled = false;

    /**
     * Protection of the firewall settings: "p0" is none. No password protection is set anywhere
     * in PMP.
     */
    private static String protectionLevel = "p0";

    private FirewallUtil() {
    }

    /**
     * Keeps the application context and loads the saved settings the rules depend on.
     */
    public static void initializeFirewall(Context context) {
        ctx = context.getApplicationContext();
        reloadPrefs();
        logger.info("Firewall initialized, IPv6 rules {}", ipv6Enabled);
    }

    /**
     * Reads the saved settings again (the IPv6 choice the settings page stores as "Ipv6Enabled").
     */
    public static void reloadPrefs() {
        if (ctx != null) {
            ipv6Enabled = SharedPrefUtil.getBool(ctx, "Ipv6Enabled", false);
        }
    }

    public static void enableIPv6(boolean enable) {
        ipv6Enabled = enable;
    }

    /**
     * Whether the rules go into ip6tables too; the saved setting is loaded first if the firewall
     * was not initialized in this process yet.
     */
    public static boolean isIPv6Enabled(Context context) {
        if (ctx == null) {
            initializeFirewall(context);
        }
        return ipv6Enabled;
    }

    /**
     * Records whether PMP is a device administrator.
     */
    public static void enableAdmin(boolean enable) {
        adminEnabled = enable;
        logger.info("Device admin {}", adminEnabled ? "enabled" : "disabled");
    }

    public static String protectionLevel() {
        return protectionLevel;
    }
}
