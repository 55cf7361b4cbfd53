package org.ixnerio.pmpandroid.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;


import org.ixnerio.pmpandroid.InitActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.broadcastreceivers.PackageChangeBroadcastReceiver;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.firewall.plugin.LocaleEdit;
import org.ixnerio.pmpandroid.services.RootShell;
import org.ixnerio.pmpandroid.ui.IconManager;
import org.ixnerio.pmpandroid.ui.pages.FirewallSettings;
import org.ixnerio.pmpandroid.ui.pages.PackagePermissionsPage;
import org.ixnerio.pmpandroid.util.FirewallUtil;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.ixnerio.pmpandroid.TestDevice;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The firewall against the rooted-device stand-ins (stubs/bin su, iptables, ip6tables), whose
 * rule tables are read back with "-S".
 */
@RunWith(RobolectricTestRunner.class)
public class FirewallEnforcerTest {

    /**
     * A shell expression, not a literal path: the shell behind TestDevice.shell expands it to
     * ROOT_STUB_STATE_DIR if set, else to TMPDIR (or /tmp) plus /pmp-root-stub. Commands wrap it
     * in double quotes so it still expands.
     */
    private static final String STATE_DIR = "${ROOT_STUB_STATE_DIR:-${TMPDIR:-/tmp}/pmp-root-stub}";
    /**
     * The Wi-Fi op number comes from OpsUtil at runtime and is used both for stored modes and to
     * find the spinner row.
     */
    private static final int WIFI = OpsUtil.getWifiOpNumber();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Because the commands are joined with &&, a failed flush stops the rest. -F empties the
        // chains and -X deletes user chains, so no pmp rule from an earlier test can match.
        TestDevice.shell("rm -f \"" + STATE_DIR + "/su.deny\"; iptables -F && iptables -X && ip6tables -F && ip6tables -X");
        SharedPrefUtil.setBool(app, "IsFirewallEnabled", true);
        // Initialization runs only after the enabled flag is stored.
        FirewallUtil.initializeFirewall(app);
    }

    @After
    public void tearDown() throws Exception {
        // Removes the deny file even after a failing test, so su is not left refused for the next
        // one.
        TestDevice.shell("rm -f \"" + STATE_DIR + "/su.deny\"");
    }

    @Test
    public void wifiDenyOnPermissionPageRejectsUidAndAllowLiftsIt() throws Exception {
        String pkg = "com.example.fw.page";
        int uid = install(pkg, 10101);
        OpsPermissionDatabase db = OpsPermissionDatabase.getInstance(app);
        // Wi-Fi starts at mode 0, so choosing Deny on the page is a real change.
        db.storeMode(pkg, WIFI, 0);
        // the main screen, opened before any permission page, made the icon manager
        IconManager.getInstance(app);
        db.storeMode(pkg, OpsUtil.getMobileDataOpNumber(), 0);

        PackagePermissionsPage page = Robolectric.buildActivity(PackagePermissionsPage.class,
                new Intent(app, PackagePermissionsPage.class)
                        .putExtra(PackagePermissionsPage.PACKAGE_KEY, pkg)).setup().get();
        // The page lists ops by number; spinnerFor finds the row whose item equals the Wi-Fi op.
        Spinner wifi = spinnerFor(page, WIFI);

        select(wifi, "Deny");
        // Deny is stored as mode 1, the same mode the other tests pass to saveAppRule.
        assertEquals(1, db.getMode(pkg, WIFI));
        assertTrue(TestDevice.shell("iptables -S pmp-wifi").contains(reject("pmp-wifi", uid)));
        // OUTPUT must jump to pmp, or the rules in pmp-wifi would never be reached.
        assertTrue(TestDevice.shell("iptables -S OUTPUT").contains("-A OUTPUT -j pmp"));
        // Mobile data stayed at mode 0, so its chain gets no rule for this uid.
        assertFalse(TestDevice.shell("iptables -S pmp-mobile").contains(reject("pmp-mobile", uid)));

        select(wifi, "Allow");
        assertFalse(TestDevice.shell("iptables -S pmp-wifi").contains(reject("pmp-wifi", uid)));
    }

    @Test
    public void ipv6OnWritesTheRulesIntoIp6tables() throws Exception {
        int uid = install("com.example.fw.six", 10102);
        // The rule is saved before the settings screen opens, so turning IPv6 on must write
        // existing rules into ip6tables.
        FirewallEnforcer.saveAppRule(app, "com.example.fw.six", WIFI, 1);

        FirewallSettings settings = Robolectric.setupActivity(FirewallSettings.class);
        CheckBox ipv6 = settings.findViewById(R.id.firewall_ipv6);
        ipv6.performClick();

        // One click turns IPv6 on; the preference and both tables must then agree.
        assertTrue(SharedPrefUtil.getBool(app, "Ipv6Enabled", false));
        assertTrue(TestDevice.shell("ip6tables -S pmp-wifi").contains(reject("pmp-wifi", uid)));
        assertTrue(TestDevice.shell("iptables -S pmp-wifi").contains(reject("pmp-wifi", uid)));

        // off again: PMP's chains leave ip6tables
        ipv6.performClick();
        // Each user chain appears as a "-N <name>" line in "-S" output, so the absence of "-N pmp"
        // means no chain whose name starts with pmp is left.
        assertFalse(TestDevice.shell("ip6tables -S").contains("-N pmp"));
        assertTrue(TestDevice.shell("iptables -S pmp-wifi").contains(reject("pmp-wifi", uid)));
    }

    @Test
    public void pluginDisableRemovesChainsAndApplyPutsThemBack() throws Exception {
        int uid = install("com.example.fw.plugin", 10103);
        FirewallEnforcer.saveAppRule(app, "com.example.fw.plugin", WIFI, 1);

        // The first apply writes the saved rule.
        fire(pluginSetting(R.id.plugin_apply_rules, R.string.plugin_apply_rules));
        assertTrue(TestDevice.shell("iptables -S pmp-wifi").contains(reject("pmp-wifi", uid)));

        fire(pluginSetting(R.id.plugin_disable_firewall, R.string.plugin_disable_firewall));
        String table = TestDevice.shell("iptables -S");
        // No "pmp" anywhere in the table means the chains and the OUTPUT jump are all gone; the
        // table text is the failure message.
        assertFalse(table, table.contains("pmp"));
        assertFalse(FirewallEnforcer.isEnabled(app));
        assertEquals(app.getString(R.string.toast_disabled), ShadowToast.getTextOfLatestToast());

        // A second apply must restore the saved rule and turn the firewall back on.
        fire(pluginSetting(R.id.plugin_apply_rules, R.string.plugin_apply_rules));
        assertTrue(TestDevice.shell("iptables -S pmp-wifi").contains(reject("pmp-wifi", uid)));
        assertTrue(FirewallEnforcer.isEnabled(app));
    }

    @Test
    public void removedAppLosesItsRule() throws Exception {
        String pkg = "com.example.fw.gone";
        int uid = install(pkg, 10104);
        int kept = install("com.example.fw.kept", 10105);
        FirewallEnforcer.saveAppRule(app, pkg, WIFI, 1);
        FirewallEnforcer.saveAppRule(app, "com.example.fw.kept", WIFI, 1);
        // Both saved rules are written into the chains before the removal, so the check afterwards
        // sees a real deletion.
        FirewallEnforcer.applySavedIptablesRules(app, true, new RootShell.RootCommand());
        assertTrue(TestDevice.shell("iptables -S pmp-wifi").contains(reject("pmp-wifi", uid)));

        // The package is deleted before the receiver runs, matching the order in which the system
        // acts.
        shadowOf(app.getPackageManager()).deletePackage(pkg);
        // Handed to the receiver as Android delivers it: Robolectric's copy of the manifest's
        // filter drops its "package" scheme, so sendBroadcast would not reach it.
        new PackageChangeBroadcastReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:" + pkg))
                        .putExtra(Intent.EXTRA_UID, uid));

        String rules = TestDevice.shell("iptables -S pmp-wifi");
        // Only the removed uid's rule leaves; the kept app's rule in the same chain must stay.
        assertFalse(rules, rules.contains(reject("pmp-wifi", uid)));
        assertTrue(rules, rules.contains(reject("pmp-wifi", kept)));
    }

    @Test
    public void rootRefusedAtStartShowsTheFailureToast() throws Exception {
        TestDevice.shell("mkdir -p \"" + STATE_DIR + "\" && touch \"" + STATE_DIR + "/su.deny\"");
        SharedPrefUtil.setBool(app, "FirewallSetup", true);
        SharedPrefUtil.setBool(app, "app3plset", true);

        Robolectric.buildActivity(InitActivity.class).setup();

        String expected = app.getString(R.string.error_su);
        // The root request is answered off the main thread, so this polls up to 200 times 50 ms
        // (about 10 s). Each round idles the main looper so a posted toast gets shown, and it
        // stops early once the su error toast is the latest.
        for (int i = 0; i < 200 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Makes the setting in LocaleEdit as Locale would and returns the bundle it hands back.
     */
    private Intent pluginSetting(int button, int blurb) {
        // Each call builds a fresh LocaleEdit. The click must finish it with RESULT_OK and a blurb
        // naming the chosen setting.
        LocaleEdit edit = Robolectric.setupActivity(LocaleEdit.class);
        edit.findViewById(button).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(app.getString(blurb), result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        // Rewraps the returned bundle into the FIRE_SETTING intent Locale would broadcast to apply
        // the setting.
        return new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra(
                "com.twofortyfouram.locale.intent.extra.BUNDLE",
                result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));
    }

    /**
     * Idling the main looper after the broadcast makes the receiver's work finish before the
     * caller's checks.
     */
    private void fire(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The uid is set on applicationInfo because the firewall's rules match by uid; it is returned
     * for building reject() lines.
     */
    private int install(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        return uid;
    }

    /**
     * Idles first so the list is laid out. Child i shows adapter position firstVisible+i, whose
     * item is the op number as an Integer. Only visible rows are searched, and a missing row fails
     * the test.
     */
    private static Spinner spinnerFor(PackagePermissionsPage page, int op) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = page.findViewById(R.id.ops_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if ((Integer) list.getItemAtPosition(list.getFirstVisiblePosition() + i) == op) {
                return list.getChildAt(i).findViewById(R.id.op_selection);
            }
        }
        throw new AssertionError("no row for op " + op);
    }

    /**
     * Matches the spinner's label text, not its position. It idles after setSelection so the
     * selection listener's work has run. An unknown label fails the test.
     */
    private static void select(Spinner spinner, String mode) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (mode.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + mode);
    }

    /**
     * The line "-S" prints for an owner-match reject, e.g. reject("pmp-wifi", 10101) gives "-A
     * pmp-wifi -m owner --uid-owner 10101 -j REJECT".
     */
    private static String reject(String chain, int uid) {
        return "-A " + chain + " -m owner --uid-owner " + uid + " -j REJECT";
    }
}
