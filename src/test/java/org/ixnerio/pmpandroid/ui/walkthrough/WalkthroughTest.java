package org.ixnerio.pmpandroid.ui.walkthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.ixnerio.pmpandroid.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {

    // the title each of the four pages shows, in order
    private static final int[] PAGE_TITLES = {R.string.walkthrough_intro_title, R.string.walkthrough_main_title,
            R.string.walkthrough_appcard_title, R.string.walkthrough_apppage_title};

    @Test
    public void nextPagesThroughFourPagesThenLeaves() {
        Walkthrough walkthrough = Robolectric.setupActivity(Walkthrough.class);
        ViewPager pager = walkthrough.findViewById(R.id.pager);
        TextView pageNumber = walkthrough.findViewById(R.id.page_number);
        Button next = findButton(walkthrough.getWindow().getDecorView(), walkthrough.getString(R.string.next));

        for (int page = 0; page < 4; page++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            assertEquals("Page " + (page + 1) + " of 4", pageNumber.getText().toString());
            View shown = walkthrough.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f.getArguments().getInt(WalkthroughFragment.ARG_POS) == pager.getCurrentItem())
                    .findFirst().get().getView();
            assertNotNull(findText(shown, walkthrough.getString(PAGE_TITLES[page])));
            next.performClick();
        }
        // Next on the last page leaves for the contribution page (terms not yet accepted)
        Intent started = shadowOf(walkthrough).getNextStartedActivity();
        assertEquals(WalkthroughContribute.class.getName(), started.getComponent().getClassName());
    }

    private static Button findButton(View v, String text) {
        return (Button) findText(v, text);
    }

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
