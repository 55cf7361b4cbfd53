package org.ixnerio.pmpandroid.ui.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixnerio.appops.AppopsManagerRemoteStub;
import org.ixnerio.backend.BackendStandInRule;
import org.ixnerio.backend.standin.BackendStandIn;
import org.ixnerio.pmpandroid.AppRunner;
import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.TestDevice;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.ui.walkthrough.Walkthrough;
import org.ixnerio.pmpandroid.util.OpGroupsUtil;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings page and the pages it and the menu open, each worked as its user works it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachRowOpensItsPage() {
        SettingsPage settings = Robolectric.setupActivity(SettingsPage.class);
        // Each row starts with a ListView id, followed by the page class expected for each item
        // position in order. For example, item 2 of the PMP settings list must open
        // GlobalDefaultPermissionsPage.
        Object[][] rows = {{R.id.pmp_settings_list, FirewallSettings.class, GlobalResetPage.class,
                GlobalDefaultPermissionsPage.class, MapsPage.class}, {R.id.contribute_section_list, ContributePage.class},
                {R.id.additional_info_list, Walkthrough.class, VersionInfoPage.class}};
        for (Object[] row : rows) {
            ListView list = settings.findViewById((Integer) row[0]);
            // row.length - 1 items per list, since slot 0 is the list id.
            for (int i = 0; i < row.length - 1; i++) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // follow returns the activity the click started, so its class identifies the page
                // that was opened.
                assertEquals(row[i + 1], AppRunner.follow(settings).getClass());
            }
        }
        // The version and bundle numbers are the fixed values the page prints; only the OS version
        // comes from the running build.
        assertEquals("PMP Version: 2.5.2\nPMP Bundle ID: 30\nOS Version: " + Build.VERSION.RELEASE + "\n",
                text(Robolectric.setupActivity(VersionInfoPage.class), R.id.version_info));
    }

    @Test
    public void firewallOnIsSavedAndTheNextStartRestrictsTheNetworkOps() throws Throwable {
        String pkg = "com.example.fw.resync";
        TestDevice.install(pkg, 10311, "Resync", false);
        TestDevice.bringUpModule();
        // through the bridge: it serves the AppOpsManager of the first test that brought it up
        new AppopsManagerRemoteStub().setMode(4, 10311, pkg, 0);
        OpsPermissionDatabase db = OpsPermissionDatabase.getInstance(app);
        db.resyncWithAppOps();
        // Before the firewall is on, the wifi op reads 2. This is the baseline that the relaunch
        // below must change.
        assertEquals(2, db.getMode(pkg, OpsUtil.getWifiOpNumber()));

        FirewallSettings settings = Robolectric.setupActivity(FirewallSettings.class);
        // Turning the firewall on saves both flags at once and enables the IPv6 option, which the
        // next asserts check.
        settings.findViewById(R.id.firewall_status).performClick();
        assertTrue(SharedPrefUtil.getBool(app, "IsFirewallEnabled", false));
        assertTrue(SharedPrefUtil.getBool(app, "FirewallStatusChanged", false));
        assertTrue(settings.findViewById(R.id.firewall_ipv6).isEnabled());
        // The change only takes effect on the next start, which the toast tells the user.
        assertEquals(app.getString(R.string.restart_app), ShadowToast.getTextOfLatestToast());

        // The next start sees FirewallStatusChanged and sets the wifi and mobile data ops to 0. It
        // then clears the flag; the false asserted with default true shows that the flag is stored
        // as false, not missing.
        AppRunner.launch();
        assertEquals(0, db.getMode(pkg, OpsUtil.getWifiOpNumber()));
        assertEquals(0, db.getMode(pkg, OpsUtil.getMobileDataOpNumber()));
        assertFalse(SharedPrefUtil.getBool(app, "FirewallStatusChanged", true));
    }

    @Test
    public void groupDefaultsAreSavedOnBackAndOnUp() {
        GlobalDefaultPermissionsPage page = Robolectric.setupActivity(GlobalDefaultPermissionsPage.class);
        // Row 0 is Contacts, and position 0 is Allow, saved as 0. Saving happens on back, so the
        // file is read only after onBackPressed.
        select(page, 0, 0); // Contacts: Allow
        page.onBackPressed();
        assertEquals(0, (int) OpGroupsUtil.getGroupDefaultsFromFile(app).get(OpGroupsUtil.GROUP_CONTACTS));

        page = Robolectric.setupActivity(GlobalDefaultPermissionsPage.class);
        assertEquals("Allow", spinner(page, 0).getSelectedItem());
        // In the Messages row, position 1 is Fake, saved as 3.
        select(page, 3, 1); // Messages: Fake
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertEquals(3, (int) OpGroupsUtil.getGroupDefaultsFromFile(app).get(OpGroupsUtil.GROUP_MESSAGES));
        // Saving on Up rewrites the whole map but keeps the Contacts value from the earlier
        // session.
        assertEquals(0, (int) OpGroupsUtil.getGroupDefaultsFromFile(app).get(OpGroupsUtil.GROUP_CONTACTS));
    }

    @Test
    public void contributeOffAsksFirstAndTheAnswerIsSaved() {
        SharedPrefUtil.setBool(app, "ContributeSwitch", true);
        Switch contribute = Robolectric.setupActivity(ContributePage.class).findViewById(R.id.switch_contribute);
        // Each pass starts from the switch being on. The first answer, Contribute on the negative
        // button, must leave it on for the second pass. The second, Do not contribute on the
        // positive button, turns it off.
        for (String answer : new String[]{"Contribute", "Do not contribute"}) {
            assertTrue(contribute.isChecked());
            contribute.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            int button = answer.startsWith("Do") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
            assertEquals(answer, dialog.getButton(button).getText().toString());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(contribute.isChecked());
        // Default true, so a false here means false was stored, not that the key is missing.
        assertFalse(SharedPrefUtil.getBool(app, "ContributeSwitch", true));
        // A fresh page must read the stored false, not just keep the state of the old view.
        contribute = Robolectric.setupActivity(ContributePage.class).findViewById(R.id.switch_contribute);
        assertFalse(contribute.isChecked());
    }

    @Test
    public void feedbackCarriesTheTypedFieldsAndWithLogsTheLogFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the log LoggerUtil keeps in the app's files
        Files.write(new File(app.getFilesDir(), "pmp_logs.txt").toPath(), "INFO started\n".getBytes("UTF-8"));
        FeedbackEmailPage page = Robolectric.setupActivity(FeedbackEmailPage.class);
        ((EditText) page.findViewById(R.id.editTextEmailTo)).setText("me@mail.example");
        ((EditText) page.findViewById(R.id.editTextEmailSubject)).setText("Crash");
        ((EditText) page.findViewById(R.id.editTextEmailContent)).setText("It stops.");

        // The first pass declines the logs and the second attaches them; the fields typed above
        // are reused for both.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            TestDevice.click(page, page.getString(R.string.send));
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick(); // Don't attach / Attach Logs
            shadowOf(Looper.getMainLooper()).idle();
            // The started activity wraps the email intent, which is read back from its
            // EXTRA_INTENT extra.
            Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("message/rfc822", email.getType());
            assertArrayEquals(new String[]{"me@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
            // Subject and body are joined with a space, so one assertion checks both.
            assertEquals("Crash It stops.", email.getStringExtra(Intent.EXTRA_SUBJECT) + " " + email.getStringExtra(Intent.EXTRA_TEXT));
            Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
            // Without logs there is no stream. With logs, the stream's path must hold the log
            // file's content.
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                assertNull(log);
            } else {
                assertEquals("INFO started\n", new String(Files.readAllBytes(new File(log.getPath()).toPath()), "UTF-8"));
            }
        }
    }

    /** The device is rooted: the su stand-in is on the PATH. */
    @Test
    public void mainScreenWithoutSystemAppsOpensTheDiagnosisAndEachCheckHasItsOutcome() throws Exception {
        BackendStandInRule backend = new BackendStandInRule();
        try {
            // Started inside the try, so that stop in the finally block shuts it down even when an
            // assertion fails.
            BackendStandIn.start(BackendStandInRule.DATA, BackendStandInRule.WORK);
            Activity page = AppRunner.start(new Intent(app, MainActivity.class));
            assertEquals(app.getString(R.string.diagnose_xposed), text(page, R.id.diagnose_installation));
            // Opening the diagnosis from the main screen also records that diagnosis has started.
            assertTrue(SharedPrefUtil.getBool(app, "DiagnosingInstallationStarted", false));
            TestDevice.install("de.robv.android.xposed.installer", 10401, "Xposed Installer", false);
            assertEquals(app.getString(R.string.diagnose_xposed_enabled), diagnosis());
            // A minimum bundle of 31 exceeds the bundle 30 that the version page shows, so the
            // page reports PMP as outdated.
            backend.setMinVersion("minBundleVersion", 31);
            assertEquals(app.getString(R.string.diagnose_pmp_outdated), diagnosis());
            // A minimum SDK of 99 is above the running SDK. The page then reports the SDK as
            // outdated, even though the bundle minimum is still 31.
            backend.setMinVersion("minSdkVersion", 99);
            assertEquals(app.getString(R.string.diagnose_sdk_outdated), diagnosis());
        } finally {
            BackendStandIn.stop();
        }
    }

    @Test
    public void aMovedPriorityGroupStaysMovedAndRestorePutsTheDefaultBack() {
        Activity page = AppRunner.start(new Intent(app, PermissionPriorityPage.class));
        assertEquals("[Contacts, Phone, Microphone, Messages, Calendar, Storage]", groups(page));

        // Dragging row 0 to row 2 takes Contacts out of the first slot and puts it after
        // Microphone.
        drag(page, 0, 2); // Contacts by its handle below Microphone
        String moved = "[Phone, Microphone, Contacts, Messages, Calendar, Storage]";
        assertEquals(moved, groups(page));
        // Leaving by back saves the new order; the reopened page below must show it.
        page.onBackPressed();

        page = AppRunner.start(new Intent(app, PermissionPriorityPage.class));
        assertEquals(moved, groups(page));
        // Restore changes the list on screen, and leaving by Up saves it, so the stored order
        // equals the default array.
        shadowOf(page).clickMenuItem(R.id.restore_default_order);
        assertEquals("[Contacts, Phone, Microphone, Messages, Calendar, Storage]", groups(page));
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertEquals(Arrays.asList(OpGroupsUtil.opGroupsDefaultOrder), OpGroupsUtil.loadGroupsOrder(app));
    }

    /** The page again, without the cached answer, so it asks the backend. */
    private String diagnosis() {
        app.deleteFile("minVersion.txt");
        // Each call sets up a new page, so the text reflects the backend's current minimum
        // versions.
        return text(Robolectric.setupActivity(DiagnoseInstallationPage.class), R.id.diagnose_installation);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static Spinner spinner(Activity page, int row) {
        // Idles first, so the list rows are laid out before the child is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) page.findViewById(R.id.groups_list)).getChildAt(row).findViewById(R.id.group_selection);
    }

    private static void select(Activity page, int row, int position) {
        spinner(page, row).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String groups(Activity page) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((DragListView) page.findViewById(R.id.drag_list_view)).getRecyclerView();
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, so a group scrolled out of view would be missing from
        // the string.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names.toString();
    }

    /** Down on the row's handle, ten moves to the lower part of the target row, up. */
    private static void drag(Activity page, int from, int to) {
        DragListView dragList = page.findViewById(R.id.drag_list_view);
        RecyclerView list = dragList.getRecyclerView();
        View handle = list.getChildAt(from).findViewById(R.id.handle);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        // The row's top plus the handle's top puts y at the handle's centre in the list's
        // coordinates, so the down event lands on the handle.
        float y = list.getChildAt(from).getTop() + handle.getTop() + handle.getHeight() / 2f;
        // Three quarters of the way down the target row, past its middle, so the dragged item
        // settles after that row.
        float toY = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() * 0.75f;
        // Step 0 is the down event, steps 1 to 10 are moves, and step 11 is the up event at the
        // last position.
        for (int step = 0; step <= 11; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Step s is placed min(s, 10) / 10 of the way down, 20 ms apart. For example, step 5
            // is halfway, and steps 10 and 11 are both at toY.
            MotionEvent event = MotionEvent.obtain(0, step * 20, action, x, y + (toY - y) * Math.min(step, 10) / 10, 0);
            dragList.dispatchTouchEvent(event);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Lets any delayed work that the drag list posted after the drop run before the order is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
