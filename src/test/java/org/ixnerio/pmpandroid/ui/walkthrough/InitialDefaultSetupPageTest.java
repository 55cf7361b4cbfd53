/*
 * Tests the walkthrough page that sets default modes for each permission group. With every group
 * left at Ask, Continue only shows a confirmation dialog. Otherwise the page saves the map to
 * groupDefaults.txt and sets DefaultsSet. It reports each changed group to MonitorService, then
 * starts the main screen in a new task and finishes. The tests read the saved map through
 * OpGroupsUtil and drain Robolectric's started-service and started-activity queues, so each
 * assertion sees the next item. The modes are 0 Allow, 2 Ask and 3 Fake.
 */
package org.ixnerio.pmpandroid.ui.walkthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.HashMap;

import org.ixnerio.pmpandroid.AppRunner;
import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.TestDevice;
import org.ixnerio.pmpandroid.services.MonitorService;
import org.ixnerio.pmpandroid.util.OpGroupsUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.ixnerio.pmpandroid.util.Util;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InitialDefaultSetupPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void allAskShowsTheDialogOneChangeIsSavedAndOpensMain() throws Exception {
        InitialDefaultSetupPage page = (InitialDefaultSetupPage) AppRunner.start(new Intent(app, InitialDefaultSetupPage.class));
        // All rows still on Ask, so Continue shows the dialog instead of saving.
        TestDevice.click(page, "Continue");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Set default permissions", shadowOf(dialog).getTitle().toString());
        // After the positive button, nothing has been written and no activity has started, so the
        // user stays on the page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(app.getFileStreamPath("groupDefaults.txt").exists());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Contacts (the first row) to Allow
        select(page, 0, "Allow");
        TestDevice.click(page, "Continue");
        HashMap<Integer, Integer> saved = OpGroupsUtil.getGroupDefaultsFromFile(app);
        // Only Contacts changed to 0; the other five groups are saved as 2 (Ask).
        assertEquals(map(0, 2, 2, 2, 2, 2), saved);
        assertTrue(SharedPrefUtil.getBool(app, "DefaultsSet", false));
        assertReported(OpGroupsUtil.GROUP_CONTACTS, 0);
        // Exactly one report, for the one group that changed.
        assertNull(shadowOf(app).getNextStartedService());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // in a new task, without the terms and walkthrough under it
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking keeps only the two flags, so other flags on the intent don't affect the
        // comparison.
        assertEquals(task, next.getFlags() & task);
        assertTrue(page.isFinishing());
    }

    @Test
    public void spinnersShowSavedModesAndOnlyChangedGroupsAreReported() throws Exception {
        // Contacts on Fake, Phone on Allow
        Util.writeObject(app, "groupDefaults.txt", map(3, 0, 2, 2, 2, 2));
        InitialDefaultSetupPage page = (InitialDefaultSetupPage) AppRunner.start(new Intent(app, InitialDefaultSetupPage.class));
        assertEquals("Fake", spinner(page, 0).getSelectedItem());
        assertEquals("Allow", spinner(page, 1).getSelectedItem());
        assertEquals("Ask", spinner(page, 2).getSelectedItem());
        // Two entries, Allow and Ask, so position 2 does not mean Fake in this row.
        assertEquals(2, spinner(page, 2).getCount()); // Microphone can't be faked

        select(page, 2, "Allow");
        select(page, 3, "Fake");
        TestDevice.click(page, "Continue");
        // Fake and Allow for Contacts and Phone survive unchanged beside the two new choices.
        assertEquals(map(3, 0, 0, 3, 2, 2), OpGroupsUtil.getGroupDefaultsFromFile(app));
        assertReported(OpGroupsUtil.GROUP_MICROPHONE, 0);
        assertReported(OpGroupsUtil.GROUP_MESSAGES, 3);
        // Contacts and Phone kept their saved modes, so only Microphone and Messages are reported.
        assertNull(shadowOf(app).getNextStartedService());
    }

    // modes of Contacts, Phone, Microphone, Messages, Calendar, Storage
    private static HashMap<Integer, Integer> map(int... modes) {
        // Modes are given by position and keyed by opGroupsDefaultOrder. Fewer modes than groups
        // leave keys out, and more than the order holds throws.
        HashMap<Integer, Integer> map = new HashMap<>();
        for (int i = 0; i < modes.length; i++) {
            map.put(OpGroupsUtil.opGroupsDefaultOrder[i], modes[i]);
        }
        return map;
    }

    private static Spinner spinner(InitialDefaultSetupPage page, int row) {
        return ((ListView) page.findViewById(R.id.groups_list)).getChildAt(row).findViewById(R.id.group_selection);
    }

    // the user opens the row's spinner and picks an entry
    private static void select(InitialDefaultSetupPage page, int row, String label) {
        Spinner spinner = spinner(page, row);
        // Selection is by label, because positions differ between rows, as the Microphone row
        // shows. If the label is absent, the assertion below fails.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(label, spinner.getSelectedItem());
    }

    private void assertReported(int group, int mode) {
        // Takes the next started service, so the call order must match the order in which the page
        // sent its reports.
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), report.getComponent().getClassName());
        // The -1 defaults make a missing extra fail, since no real group op or mode is -1.
        assertEquals(OpGroupsUtil.getGroupOpNumber(group), report.getIntExtra("op", -1));
        assertEquals(mode, report.getIntExtra("result", -1));
    }
}
