/*
 * Tests the terms page's checks and where Accept leads. Without the age box or the terms box,
 * Accept shows a toast and stores nothing. With both boxes ticked, it stores TermsAccepted and the
 * contribute choice. It then opens InitialDefaultSetupPage, or MainActivity when DefaultsSet is
 * already true. The first test reaches the page from WalkthroughContribute; the second sets it up
 * directly.
 */
package org.ixnerio.pmpandroid.ui.walkthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.ixnerio.pmpandroid.AppRunner;
import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.TestDevice;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsPageTest {

    @Test
    public void ageIsRequiredThenTermsAndContributionAreSaved() {
        Context app = RuntimeEnvironment.getApplication();
        // Starts one step earlier, so the test also covers Continue leading from
        // WalkthroughContribute to the terms page.
        WalkthroughContribute info = (WalkthroughContribute) AppRunner.start(new Intent(app, WalkthroughContribute.class));
        TestDevice.click(info, "Continue");
        TermsAndConditionsPage terms = (TermsAndConditionsPage) AppRunner.follow(info);

        ((CheckBox) terms.findViewById(R.id.checkbox_age)).setChecked(false);
        TestDevice.click(terms, "Accept");
        assertEquals("You must be 18+ to use this app", ShadowToast.getTextOfLatestToast());
        // contains rather than getBool, so a missing key is told apart from a stored false.
        assertFalse(prefs().contains("TermsAccepted"));
        assertFalse(prefs().contains("ContributeSwitch"));
        assertNull(shadowOf(terms).getNextStartedActivity());

        ((CheckBox) terms.findViewById(R.id.checkbox_age)).setChecked(true);
        // With the age box ticked and the other boxes as the page set them, contribute is stored
        // as true and the next step is the default setup.
        TestDevice.click(terms, "Accept");
        assertTrue(SharedPrefUtil.getBool(app, "TermsAccepted", false));
        assertTrue(SharedPrefUtil.getBool(app, "ContributeSwitch", false));
        assertTrue(AppRunner.follow(terms) instanceof InitialDefaultSetupPage);
    }

    @Test
    public void termsBoxIsRequiredContributionIsOptional() {
        TermsAndConditionsPage terms = Robolectric.setupActivity(TermsAndConditionsPage.class);
        ((CheckBox) terms.findViewById(R.id.checkbox_terms)).setChecked(false);
        TestDevice.click(terms, "Accept");
        assertEquals("You must accept the terms and conditions to use this app", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("TermsAccepted"));

        // without contributing, with the defaults already set: straight to the main screen
        SharedPrefUtil.setBool(terms, "DefaultsSet", true);
        ((CheckBox) terms.findViewById(R.id.checkbox_terms)).setChecked(true);
        ((CheckBox) terms.findViewById(R.id.checkbox_contribute)).setChecked(false);
        TestDevice.click(terms, "Accept");
        // Declining to contribute adds a toast telling the user that contributions can be turned
        // on later.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You can enable anonymous contributions"));
        assertTrue(SharedPrefUtil.getBool(terms, "TermsAccepted", false));
        // Default true, so only a stored false passes.
        assertFalse(SharedPrefUtil.getBool(terms, "ContributeSwitch", true));
        assertEquals(MainActivity.class.getName(),
                shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
        assertTrue(terms.isFinishing());
    }

    private static android.content.SharedPreferences prefs() {
        // The default preferences of the application, read directly for contains checks that
        // getBool with a default cannot make.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
