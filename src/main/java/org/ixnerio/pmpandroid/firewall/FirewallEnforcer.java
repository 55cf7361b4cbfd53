package org.ixnerio.pmpandroid.firewall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.services.RootShell;
import org.ixnerio.pmpandroid.util.FirewallUtil;
import org.ixnerio.pmpandroid.util.GetAppList;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;

/**
 * PMP's per-app firewall. The uids blocked on Wi-Fi and on mobile data are saved; applying them
 * writes PMP's own chains into iptables (and ip6tables while the IPv6 rules are on): the chain
 * "pmp" hooked into OUTPUT sends Wi-Fi traffic to "pmp-wifi" and mobile-data traffic to
 * "pmp-mobile", where each blocked uid is rejected.
 */
public class FirewallEnforcer {

    private static final Logger logger = LoggerFactory.getLogger(FirewallEnforcer.class);

    private static final String CHAIN = "pmp";
    private static final String WIFI_CHAIN = "pmp-wifi";
    private static final String MOBILE_CHAIN = "pmp-mobile";
    private static final String[] WIFI_INTERFACES = {"wlan+", "tiwlan+", "ra+"};
    private static final String[] MOBILE_INTERFACES = {"rmnet+", "rmnet_data+", "ccmni+", "pdp+",
            "ppp+"};

    private static final String RULES_PREFS = "FirewallRules";
    private static final String WIFI_UIDS = "WifiBlockedUids";
    private static final String MOBILE_UIDS = "MobileBlockedUids";
    private static final String LABEL_CACHE_PREFS = "FirewallAppLabels";

    /**
     * Installed apps as getApps last read them; null until read, or after a package change.
     */
    public static List<ApplicationInfo> applications;

    /**
     * Packages installed since the app list was shown.
     */
    public static Set<String> recentlyInstalled;

    /**
     * Saves whether the package's uid is blocked on the op's network: Deny (1) blocks it, any
     * other mode unblocks it. Nothing is applied to iptables here.
     */
    public static synchronized void saveAppRule(Context ctx, String packageName, int op, int mode) {
        String key = uidsKey(op);
        if (key == null) {
            return;
        }
        int uid;
        try {
            uid = ctx.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            logger.warn("No firewall rule for {}: not installed", packageName);
            return;
        }
        Set<Integer> uids = loadUids(ctx, key);
        if (mode == 1) {
            uids.add(uid);
        } else {
            uids.remove(uid);
        }
        saveUids(ctx, key, uids);
    }

    /**
     * Saves the rules of every app from the network modes the database holds.
     */
    public static void saveDefaultRules(Context ctx) {
        OpsPermissionDatabase database = OpsPermissionDatabase.getInstance(ctx);
        // A copy: the database hands out its live key set.
        for (String packageName : new ArrayList<>(database.getAllAppPackages())) {
            saveAppRule(ctx, packageName, OpsUtil.getWifiOpNumber(),
                    database.getMode(packageName, OpsUtil.getWifiOpNumber()));
            saveAppRule(ctx, packageName, OpsUtil.getMobileDataOpNumber(),
                    database.getMode(packageName, OpsUtil.getMobileDataOpNumber()));
        }
    }

    /**
     * Rewrites PMP's chains from the saved rules and runs them through the root command.
     *
     * @param showErrors false keeps the command's failure toast from showing
     * @return whether the root shell ran every command
     */
    public static boolean applySavedIptablesRules(Context ctx, boolean showErrors,
                                                  RootShell.RootCommand command) {
        Set<Integer> wifiUids = loadUids(ctx, WIFI_UIDS);
        Set<Integer> mobileUids = loadUids(ctx, MOBILE_UIDS);
        List<String> commands = new ArrayList<>();
        addRules(commands, "iptables", wifiUids, mobileUids);
        if (FirewallUtil.isIPv6Enabled(ctx)) {
            addRules(commands, "ip6tables", wifiUids, mobileUids);
        } else {
            addPurge(commands, "ip6tables");
        }
        if (!showErrors) {
            command.setFailureToast(0);
        }
        command.run(ctx, commands);
        logger.info("Firewall rules applied: {}", command.exitCode == 0);
        return command.exitCode == 0;
    }

    /**
     * Removes PMP's chains from iptables and ip6tables; the saved rules stay.
     *
     * @param showErrors true shows a toast when the chains could not be removed
     * @return whether the root shell ran every command
     */
    public static boolean purgeIptables(Context ctx, boolean showErrors) {
        List<String> commands = new ArrayList<>();
        addPurge(commands, "iptables");
        addPurge(commands, "ip6tables");
        RootShell.RootCommand command = new RootShell.RootCommand()
                .setFailureToast(showErrors ? R.string.toast_error_disabling : 0);
        command.run(ctx, commands);
        return command.exitCode == 0;
    }

    public static boolean isEnabled(Context ctx) {
        return SharedPrefUtil.getBool(ctx, "IsFirewallEnabled", false);
    }

    /**
     * Saves the firewall setting. A change is flagged as "FirewallStatusChanged", as the settings
     * page does, so the next start brings the network ops in line.
     *
     * @param showErrors saving the setting has no failure to show
     */
    public static void setEnabled(Context ctx, boolean enabled, boolean showErrors) {
        if (isEnabled(ctx) != enabled) {
            SharedPrefUtil.setBool(ctx, "IsFirewallEnabled", enabled);
            SharedPrefUtil.setBool(ctx, "FirewallStatusChanged", true);
        }
    }

    /**
     * Drops the saved rules of a removed app's uid and applies the rest.
     */
    public static void applicationRemoved(Context ctx, int uid) {
        boolean removed;
        synchronized (FirewallEnforcer.class) {
            Set<Integer> wifiUids = loadUids(ctx, WIFI_UIDS);
            Set<Integer> mobileUids = loadUids(ctx, MOBILE_UIDS);
            removed = wifiUids.remove(uid) | mobileUids.remove(uid);
            saveUids(ctx, WIFI_UIDS, wifiUids);
            saveUids(ctx, MOBILE_UIDS, mobileUids);
        }
        if (removed) {
            applySavedIptablesRules(ctx, true,
                    new RootShell.RootCommand().setFailureToast(R.string.disable_toaster));
        }
    }

    /**
     * Reads the installed apps into applications, taking each label from the cache and caching
     * the ones read anew. Stops early when the task is cancelled.
     */
    public static List<ApplicationInfo> getApps(Context ctx, GetAppList appList) {
        PackageManager pm = ctx.getPackageManager();
        SharedPreferences labels = ctx.getSharedPreferences(LABEL_CACHE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = labels.edit();
        List<ApplicationInfo> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (appList != null && appList.isCancelled()) {
                break;
            }
            if (!labels.contains(info.packageName)) {
                edit.putString(info.packageName, pm.getApplicationLabel(info).toString());
            }
            apps.add(info);
        }
        edit.apply();
        applications = apps;
        return apps;
    }

    public static void removeCacheLabel(String packageName, Context ctx) {
        ctx.getSharedPreferences(LABEL_CACHE_PREFS, Context.MODE_PRIVATE).edit()
                .remove(packageName).apply();
    }

    /**
     * Drops the cached labels of packages that are no longer installed.
     */
    public static void removeAllUnusedCacheLabel(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        SharedPreferences labels = ctx.getSharedPreferences(LABEL_CACHE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = labels.edit();
        for (String packageName : labels.getAll().keySet()) {
            try {
                pm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                edit.remove(packageName);
            }
        }
        edit.apply();
    }

    /**
     * Commands that (re)build PMP's chains in one table: the chains are created when missing and
     * flushed, "pmp" is hooked once at the top of OUTPUT, and each blocked uid is rejected on
     * its network's interfaces.
     */
    private static void addRules(List<String> commands, String ipt, Set<Integer> wifiUids,
                                 Set<Integer> mobileUids) {
        for (String chain : new String[]{CHAIN, WIFI_CHAIN, MOBILE_CHAIN}) {
            commands.add(ipt + " -S " + chain + " >/dev/null 2>&1 || " + ipt + " -N " + chain);
            commands.add(ipt + " -F " + chain);
        }
        commands.add("while " + ipt + " -D OUTPUT -j " + CHAIN + " 2>/dev/null; do :; done");
        commands.add(ipt + " -I OUTPUT -j " + CHAIN);
        for (String iface : WIFI_INTERFACES) {
            commands.add(ipt + " -A " + CHAIN + " -o " + iface + " -j " + WIFI_CHAIN);
        }
        for (String iface : MOBILE_INTERFACES) {
            commands.add(ipt + " -A " + CHAIN + " -o " + iface + " -j " + MOBILE_CHAIN);
        }
        for (int uid : wifiUids) {
            commands.add(ipt + " -A " + WIFI_CHAIN + " -m owner --uid-owner " + uid + " -j REJECT");
        }
        for (int uid : mobileUids) {
            commands.add(ipt + " -A " + MOBILE_CHAIN + " -m owner --uid-owner " + uid + " -j REJECT");
        }
    }

    /**
     * Commands that unhook and delete PMP's chains in one table, those that exist.
     */
    private static void addPurge(List<String> commands, String ipt) {
        commands.add("while " + ipt + " -D OUTPUT -j " + CHAIN + " 2>/dev/null; do :; done");
        // All are flushed before any is deleted: "pmp" jumps to the other two.
        for (String chain : new String[]{CHAIN, WIFI_CHAIN, MOBILE_CHAIN}) {
            commands.add("if " + ipt + " -S " + chain + " >/dev/null 2>&1; then " + ipt + " -F " + chain + "; fi");
        }
        for (String chain : new String[]{CHAIN, WIFI_CHAIN, MOBILE_CHAIN}) {
            commands.add("if " + ipt + " -S " + chain + " >/dev/null 2>&1; then " + ipt + " -X " + chain + "; fi");
        }
    }

    private static String uidsKey(int op) {
        if (op == OpsUtil.getWifiOpNumber()) {
            return WIFI_UIDS;
        } else if (op == OpsUtil.getMobileDataOpNumber()) {
            return MOBILE_UIDS;
        }
        return null;
    }

    private static Set<Integer> loadUids(Context ctx, String key) {
        Set<Integer> uids = new TreeSet<>();
        String saved = ctx.getSharedPreferences(RULES_PREFS, Context.MODE_PRIVATE).getString(key, "");
        for (String uid : saved.split("\\|")) {
            if (!uid.isEmpty()) {
                uids.add(Integer.parseInt(uid));
            }
        }
        return uids;
    }

    private static void saveUids(Context ctx, String key, Set<Integer> uids) {
        StringBuilder saved = new StringBuilder();
        for (int uid : uids) {
            if (saved.length() > 0) {
                saved.append('|');
            }
            saved.append(uid);
        }
        ctx.getSharedPreferences(RULES_PREFS, Context.MODE_PRIVATE).edit()
                .putString(key, saved.toString()).commit();
    }
}
