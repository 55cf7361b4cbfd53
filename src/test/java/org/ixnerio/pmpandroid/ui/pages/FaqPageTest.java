/*
 * Checks that the FAQ item of MainActivity's menu starts FaqPage, that the page shows its title
 * and two of its question and answer strings anywhere in its view tree, and that the home item
 * finishes it. The page is built from the intent the menu click started, so it is created as the
 * menu would create it.
 */
package org.ixnerio.pmpandroid.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaqPageTest {

    @Test
    public void faqOpensFromTheMainMenuAndUpCloses() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_faq);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FaqPage.class.getName(), intent.getComponent().getClassName());

        FaqPage faq = Robolectric.buildActivity(FaqPage.class, intent).setup().get();
        Toolbar toolbar = faq.findViewById(R.id.action_bar);
        assertEquals("FAQ", toolbar.getTitle().toString());
        List<String> texts = new ArrayList<>();
        collectTexts(faq.getWindow().getDecorView(), texts);
        assertTrue(texts.contains(faq.getString(R.string.faq_q_modes)));
        assertTrue(texts.contains(faq.getString(R.string.faq_a_xposed)));

        shadowOf(faq).clickMenuItem(android.R.id.home);
        assertTrue(faq.isFinishing());
    }

    private static void collectTexts(View v, List<String> texts) {
        // Visits every view depth first and adds the text of each TextView, so strings are found
        // however deeply the layout nests them.
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
