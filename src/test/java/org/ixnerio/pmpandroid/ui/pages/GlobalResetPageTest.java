/*
 * Drives GlobalResetPage rows after storing Deny (1) for contacts and checks the confirm dialog
 * each row opens. Cancel changes nothing and starts no service; OK resets the keys the row reaches
 * to Ask (2) on a background thread and then starts MonitorService. Keys go into MainActivity's
 * static protected app, system app and library lists before the page is built. Since the reset
 * finishes off the main thread, the tests poll the database and the started services.
 */
package org.ixnerio.pmpandroid.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.services.MonitorService;
import org.ixnerio.pmpandroid.util.ThirdPartyLibUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GlobalResetPageTest {

    private static final String PKG = "com.example.resetme";
    private static final int OP_READ_CONTACTS = 4;

    @Test
    public void resetAsksFirstAndResetsOnlyOnOk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OpsPermissionDatabase db = OpsPermissionDatabase.getInstance(app);
        db.storeMode(PKG, OP_READ_CONTACTS, 1);
        // Only PKG is listed, as a protected app.
        MainActivity.protectedAppPackageNameList = new ArrayList<>(Collections.singletonList(PKG));

        GlobalResetPage page = Robolectric.setupActivity(GlobalResetPage.class);
        ListView list = page.findViewById(R.id.global_reset_list);

        // "Reset my apps": a dialog asks, Cancel leaves the choice alone
        AlertDialog dialog = clickRow(list, 1);
        assertTrue(dialog.isShowing());
        assertEquals(1, db.getMode(PKG, OP_READ_CONTACTS));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fixed wait gives a background reset time to run, had Cancel started one, before the
        // mode and the started services are checked.
        Thread.sleep(300);
        assertEquals(1, db.getMode(PKG, OP_READ_CONTACTS));
        assertNull(shadowOf(app).getNextStartedService());

        // OK resets it to Ask (2) on a background thread, which then tells the MonitorService
        clickRow(list, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent informed = null;
        // Up to 200 polls of 50 ms, about 10 s, for the started service; the mode is checked after
        // it, since the service is started once the reset is done.
        for (int i = 0; i < 200 && informed == null; i++) {
            Thread.sleep(50);
            informed = shadowOf(app).getNextStartedService();
        }
        assertEquals(MonitorService.class.getName(), informed.getComponent().getClassName());
        assertEquals(2, db.getMode(PKG, OP_READ_CONTACTS));
    }

    @Test
    public void systemLibraryAndAllRowsResetTheirGroupAfterOk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OpsPermissionDatabase db = OpsPermissionDatabase.getInstance(app);
        db.setThirdPartyPackageNames(ThirdPartyLibUtil.getBasic3PLNames());
        String lib = ThirdPartyLibUtil.FLURRY_PKG;
        // Index 0 to 2 are the protected app, the system app and the library; subList puts each
        // into its own list below.
        List<String> keys = Arrays.asList(PKG, "com.example.resetsys", lib);
        MainActivity.protectedAppPackageNameList = new ArrayList<>(keys.subList(0, 1));
        MainActivity.systemAppPackageNameList = new ArrayList<>(keys.subList(1, 2));
        MainActivity.protectedThirdPartyLibList = new ArrayList<>(keys.subList(2, 3));
        ListView list = Robolectric.setupActivity(GlobalResetPage.class).findViewById(R.id.global_reset_list);

        // row, then the modes of the three keys after its OK: Deny (1) stays where the row does not reach
        for (int[] row : new int[][]{{2, 1, 2, 1}, {3, 1, 1, 2}, {0, 2, 2, 2}}) {
            // Every key goes back to Deny before each row, so each row starts from the same modes.
            // Example: row {3, 1, 1, 2} clicks position 3, after which the app and system keys
            // keep 1 and only the library returns to 2, while position 0 resets all three.
            for (String key : keys) {
                db.storeMode(key, OP_READ_CONTACTS, 1);
            }
            clickRow(list, row[0]).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 3; i++) {
                // Waits up to 10 s per key for its expected mode; keys expected to stay at 1 pass
                // at once.
                for (int wait = 0; wait < 200 && db.getMode(keys.get(i), OP_READ_CONTACTS) != row[i + 1]; wait++) {
                    Thread.sleep(50);
                }
                assertEquals("row " + row[0] + " " + keys.get(i), row[i + 1], db.getMode(keys.get(i), OP_READ_CONTACTS));
            }
            // A fixed wait so every service started by this row's reset is queued before the drain
            // below.
            Thread.sleep(300);
            // a library's reset is reported in the library slot
            Intent informed;
            boolean libReported = false;
            // Drains the services this row started, so the next row sees only its own; the library
            // must come as libKey and never as pkgKey.
            while ((informed = shadowOf(app).getNextStartedService()) != null) {
                libReported |= lib.equals(informed.getStringExtra("libKey"));
                assertNotEquals(lib, informed.getStringExtra("pkgKey"));
            }
            // A library report is expected exactly when the row reset the library to Ask.
            assertEquals(row[3] == 2, libReported);
        }
    }

    private static AlertDialog clickRow(ListView list, int position) {
        // Clicking with the adapter's own view runs the page's item listener, and idling the
        // looper shows the dialog before it is read from ShadowDialog.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
