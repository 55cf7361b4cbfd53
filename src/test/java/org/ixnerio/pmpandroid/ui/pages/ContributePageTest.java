package org.ixnerio.pmpandroid.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Switch;

import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContributePageTest {

    @Test
    public void switchingOffAsksFirstAndTheAnswerIsSaved() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefUtil.setBool(app, "ContributeSwitch", true);
        Switch contribute = Robolectric.setupActivity(ContributePage.class).findViewById(R.id.switch_contribute);
        assertTrue(contribute.isChecked());

        // "Contribute" keeps it on
        AlertDialog dialog = switchOff(contribute);
        assertEquals("Contribute", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(contribute.isChecked());
        assertTrue(SharedPrefUtil.getBool(app, "ContributeSwitch", false));

        // "Do not contribute" turns it off, and the page opens that way again
        switchOff(contribute).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(contribute.isChecked());
        assertFalse(SharedPrefUtil.getBool(app, "ContributeSwitch", true));
        Switch reopened = Robolectric.setupActivity(ContributePage.class).findViewById(R.id.switch_contribute);
        assertFalse(reopened.isChecked());
    }

    private static AlertDialog switchOff(Switch contribute) {
        contribute.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
