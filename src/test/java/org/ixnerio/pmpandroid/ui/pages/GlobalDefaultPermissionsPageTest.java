package org.ixnerio.pmpandroid.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.util.OpGroupsUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalDefaultPermissionsPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aChangedGroupIsSavedOnBackAndOnUp() {
        // Contacts (row 0) to Allow, then Back
        GlobalDefaultPermissionsPage page = Robolectric.setupActivity(GlobalDefaultPermissionsPage.class);
        select(page, 0, "Allow");
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(0, (int) OpGroupsUtil.getGroupDefaultsFromFile(app).get(OpGroupsUtil.GROUP_CONTACTS));

        // reopened with it; Messages (row 3) to Fake, then Up to the main screen
        page = Robolectric.setupActivity(GlobalDefaultPermissionsPage.class);
        assertEquals("Allow", spinner(page, 0).getSelectedItem());
        select(page, 3, "Fake");
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertEquals(3, (int) OpGroupsUtil.getGroupDefaultsFromFile(app).get(OpGroupsUtil.GROUP_MESSAGES));
        assertEquals(0, (int) OpGroupsUtil.getGroupDefaultsFromFile(app).get(OpGroupsUtil.GROUP_CONTACTS));
        assertEquals(MainActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    private static Spinner spinner(GlobalDefaultPermissionsPage page, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) page.findViewById(R.id.groups_list)).getChildAt(row).findViewById(R.id.group_selection);
    }

    private static void select(GlobalDefaultPermissionsPage page, int row, String label) {
        Spinner spinner = spinner(page, row);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
