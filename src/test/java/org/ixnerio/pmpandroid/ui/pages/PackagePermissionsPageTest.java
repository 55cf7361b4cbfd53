/*
 * Opens the heyZap library page the way a user would: from the Libraries tab of the main screen,
 * after seeding two installed apps, one of them mapped to the library, and the library's stored op
 * modes. It checks the page's texts and initial spinners. It then changes one spinner and runs
 * Reset, checking the op modes in OpsPermissionDatabase and the MonitorService intents started
 * after each step. assertLibraryReported drains the started-service queue each time, so each count
 * covers only the step just taken.
 */
package org.ixnerio.pmpandroid.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnerio.pmpandroid.AppRunner;
import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.TestDevice;
import org.ixnerio.pmpandroid.db.App3PLMappingDatabase;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.services.MonitorService;
import org.ixnerio.pmpandroid.services.PMPService;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A library's permission page, opened from its card on the Libraries tab: its purpose and the
 * apps that use it; a spinner change stored and reported to MonitorService as the library's;
 * Reset, after OK, puts every op back to Ask and reports those that were not.
 */
@RunWith(RobolectricTestRunner.class)
public class PackagePermissionsPageTest {

    private static final String HEYZAP = "com.heyzap";
    /**
     * Op numbers as this test passes them to storeMode and getMode; row 0 of the ops list is
     * coarse location and row 1 is read contacts, matching the assertions below.
     */
    private static final int OP_COARSE_LOCATION = 0;
    private static final int OP_READ_CONTACTS = 4;

    @Test
    public void libraryPageShowsWhoUsesItStoresAndReportsChangesAndResetsToAsk() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        TestDevice.install("com.example.perm", 10231, "Perm", false);
        // Both apps get read contacts allowed, but only com.example.perm is mapped to heyZap,
        // which is why the card title says it is used by 1 app.
        TestDevice.install("com.example.permclock", 10232, "clock", true);
        TestDevice.setAppOp("com.example.perm", 10231, OP_READ_CONTACTS, AppOpsManager.MODE_ALLOWED);
        TestDevice.setAppOp("com.example.permclock", 10232, OP_READ_CONTACTS, AppOpsManager.MODE_ALLOWED);
        TestDevice.bringUpModule();
        App3PLMappingDatabase.getInstance(app).insert3PLAppPair(HEYZAP, "com.example.perm");
        app.startService(new Intent(app, PMPService.class));
        AppRunner.settle();
        // the library's earlier decisions, as PMPService stores them
        OpsPermissionDatabase db = OpsPermissionDatabase.getInstance(app);
        // Mode 1 shows as Deny and mode 2 as Ask, as the spinner assertions further down confirm.
        db.storeMode(HEYZAP, OP_COARSE_LOCATION, 1);
        db.storeMode(HEYZAP, OP_READ_CONTACTS, 2);
        // the main screen was opened before, so its one-time reset is behind this user
        SharedPrefUtil.setBool(app, "PermissionsResetDone", true);

        MainActivity main = (MainActivity) AppRunner.start(new Intent(app, MainActivity.class));
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        AppRunner.settle();
        RecyclerView libraries = TestDevice.tab(main, 2);
        // Brings the heyZap card into view so that it is a laid-out child of the RecyclerView;
        // getChildAt below only sees visible children.
        libraries.scrollToPosition(MainActivity.thirdPartyLibsInUse.indexOf(HEYZAP));
        AppRunner.settle();
        // The card is found by its title among the visible children; indexOf returns -1 if the
        // title differs, and getChildAt(-1) then has no card to click.
        libraries.getChildAt(TestDevice.cardTitles(libraries).indexOf("heyZap (used by 1 app)")).performClick();
        PackagePermissionsPage page = (PackagePermissionsPage) AppRunner.follow(main);

        assertEquals("heyZap", page.getSupportActionBar().getTitle().toString());
        assertEquals("The purpose of the data is Targeted Ads.\n", text(page, R.id.purpose_info));
        assertEquals(page.getString(R.string.third_party_lib_info, "heyZap", 1), text(page, R.id.threePLName));
        // One child in the app info layout, for the single app that uses the library.
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.layout3PLAppInfo1)).getChildCount());
        ListView ops = page.findViewById(R.id.ops_list);
        assertEquals("Deny", spinner(ops, 0).getSelectedItem());
        assertEquals("Ask", spinner(ops, 1).getSelectedItem());

        // location: Deny -> Fake
        spinner(ops, 0).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, db.getMode(HEYZAP, OP_COARSE_LOCATION));
        assertLibraryReported(app, 1);

        // Runs the reset's AsyncTask inline, so its database writes and reports are done by the
        // time the OK click returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        TestDevice.click(page, page.getString(R.string.reset));
        // Reset only acts after the confirmation dialog's OK button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both ops end at 2 (Ask), whatever mode each held before.
        assertEquals(2, db.getMode(HEYZAP, OP_COARSE_LOCATION));
        assertEquals(2, db.getMode(HEYZAP, OP_READ_CONTACTS));
        assertEquals("Ask", spinner(ops, 0).getSelectedItem());
        // only the op that was not at Ask is reported
        assertLibraryReported(app, 1);
    }

    /**
     * Drains every service started since the last call. Each must be a MonitorService intent keyed
     * by the library, with no package key. A count of 0 passes only if nothing was started.
     */
    private static void assertLibraryReported(Application app, int count) {
        List<Intent> reports = new ArrayList<>();
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(MonitorService.class.getName(), sent.getComponent().getClassName());
            assertEquals(HEYZAP, sent.getStringExtra("libKey"));
            assertNull(sent.getStringExtra("pkgKey"));
            reports.add(sent);
        }
        assertEquals(count, reports.size());
    }

    private static Spinner spinner(ListView ops, int row) {
        // The row is a child position in the ListView, so only rows that are laid out can be
        // reached.
        return ops.getChildAt(row).findViewById(R.id.op_selection);
    }

    private static String text(PackagePermissionsPage page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
