/*
 * Drives the walkthrough activity under Robolectric and checks how Next, Back and Skip move
 * through its four pages and where it leaves to. Each test builds its own activity, either with
 * setupActivity or through AppRunner.launch. It then reads the page counter, the pager position
 * and the latest toast, and asks the activity's shadow which activity was started next. The stored
 * flags "TermsAccepted" and "DefaultsSet" decide where Skip goes, so the last test sets them
 * before each click.
 */
package org.ixnerio.pmpandroid.ui.walkthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.ixnerio.pmpandroid.AppRunner;
import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.TestDevice;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {

    // the title each of the four pages shows, in order
    private static final int[] PAGE_TITLES = {R.string.walkthrough_intro_title, R.string.walkthrough_main_title,
            R.string.walkthrough_appcard_title, R.string.walkthrough_apppage_title};

    @Test
    public void nextPagesThroughFourPagesThenLeaves() {
        // setupActivity takes the activity through create, start and resume, so its views and
        // fragments exist before the lookups below.
        Walkthrough walkthrough = Robolectric.setupActivity(Walkthrough.class);
        ViewPager pager = walkthrough.findViewById(R.id.pager);
        TextView pageNumber = walkthrough.findViewById(R.id.page_number);
        // The Next button has its ID unused here; it is found by its label, searching the whole
        // window from the decor view.
        Button next = findButton(walkthrough.getWindow().getDecorView(), walkthrough.getString(R.string.next));

        for (int page = 0; page < 4; page++) {
            // Idling the main looper runs pending pager and fragment work, so the position and
            // counter reflect the previous click.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            assertEquals("Page " + (page + 1) + " of 4", pageNumber.getText().toString());
            // The pager keeps neighbouring pages alive, so the shown page is picked by matching
            // its ARG_POS argument to the current item; get() fails the test if no fragment
            // matches.
            View shown = walkthrough.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f.getArguments().getInt(WalkthroughFragment.ARG_POS) == pager.getCurrentItem())
                    .findFirst().get().getView();
            assertNotNull(findText(shown, walkthrough.getString(PAGE_TITLES[page])));
            // After the fourth click, on index 3, the walkthrough leaves instead of paging.
            next.performClick();
        }
        // Next on the last page leaves for the contribution page (terms not yet accepted)
        Intent started = shadowOf(walkthrough).getNextStartedActivity();
        assertEquals(WalkthroughContribute.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void backStepsBackAndSkipLeavesForTheTerms() {
        // a fresh install: the launcher lands on the walkthrough
        Walkthrough walkthrough = (Walkthrough) AppRunner.launch();
        TextView pageNumber = walkthrough.findViewById(R.id.page_number);
        TestDevice.click(walkthrough, "Next");
        assertEquals("Page 2 of 4", pageNumber.getText().toString());
        // Back on page 2 steps to page 1 and must not finish the activity.
        walkthrough.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Page 1 of 4", pageNumber.getText().toString());
        assertFalse(walkthrough.isFinishing());

        // Skip is expected to show the toast, store WalkthroughCompleted as true and start the
        // contribution page.
        TestDevice.click(walkthrough, "Skip");
        assertEquals("You can view the walkthrough at any time in the settings.", ShadowToast.getTextOfLatestToast());
        assertTrue(SharedPrefUtil.getBool(walkthrough, "WalkthroughCompleted", false));
        assertTrue(AppRunner.follow(walkthrough) instanceof WalkthroughContribute);
        // Back on the first page leaves the walkthrough
        walkthrough.onBackPressed();
        assertTrue(walkthrough.isFinishing());
    }

    @Test
    public void skipGoesToTheFirstUnfinishedStep() {
        Walkthrough walkthrough = Robolectric.setupActivity(Walkthrough.class);
        // With the terms already accepted, Skip passes the contribution page, opens the default
        // setup page and keeps the walkthrough open.
        SharedPrefUtil.setBool(walkthrough, "TermsAccepted", true);
        TestDevice.click(walkthrough, "Skip");
        assertEquals(InitialDefaultSetupPage.class.getName(), nextStarted(walkthrough));
        assertFalse(walkthrough.isFinishing());

        // Once defaults are also set, Skip goes straight to MainActivity and finishes the
        // walkthrough.
        SharedPrefUtil.setBool(walkthrough, "DefaultsSet", true);
        TestDevice.click(walkthrough, "Skip");
        assertEquals(MainActivity.class.getName(), nextStarted(walkthrough));
        assertTrue(walkthrough.isFinishing());
    }

    private static String nextStarted(Activity activity) {
        // getNextStartedActivity consumes the recorded intent, so a second call returns the one
        // started after it; a null result would throw here.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static Button findButton(View v, String text) {
        return (Button) findText(v, text);
    }

    /**
     * Depth-first search that checks a view before its children and returns the first match, or
     * null. contentEquals compares the text as a CharSequence, so styled text matches too.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
