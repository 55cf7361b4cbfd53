/*
 * Builds MainActivity with two known libraries stored, one mapped to an app and one to none, opens
 * the pager's third tab and checks its library list. The list must have a single group, Other
 * Libraries, whose rows include the library without an app and leave out the one with an app.
 * AsyncTasks are made to run inline before the activity starts, so the list is built on the test
 * thread before the views are read.
 */
package org.ixnerio.pmpandroid.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.db.App3PLMappingDatabase;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.util.ThirdPartyLibUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PackageCardsFragmentTest {

    @Test
    public void librariesTabListsUnusedLibrariesUnderOtherLibraries() {
        Context app = RuntimeEnvironment.getApplication();
        // the known libraries, as PMPService sets them; Flurry is used by an app, Mopub by none
        OpsPermissionDatabase db = OpsPermissionDatabase.getInstance(app);
        db.setThirdPartyPackageNames(ThirdPartyLibUtil.getBasic3PLNames());
        // Both libraries get a stored mode; only the first also gets an app mapping below.
        db.storeMode(ThirdPartyLibUtil.FLURRY_PKG, 4, 2);
        db.storeMode(ThirdPartyLibUtil.MOPUB_PKG, 4, 2);
        App3PLMappingDatabase.getInstance(app).insert3PLAppPair(ThirdPartyLibUtil.FLURRY_PKG, "com.example.app");

        // the main screen's list building runs inline, then the Libraries tab is opened
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Item 2 is the libraries tab; idling the main looper then runs the fragment work posted
        // by the switch.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        // The fragment is chosen by its TAB_NUM argument, because the pager can also keep
        // fragments for neighbouring tabs.
        ExpandableListView list = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getInt(PackageCardsFragment.TAB_NUM) == 2)
                .findFirst().get().getView().findViewById(R.id.expandable_list_view);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        // Group and child views are built with a null convertView, and text() casts each row to
        // TextView.
        assertEquals("Other Libraries", text(adapter.getGroupView(0, false, null, list)));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            shown.add(text(adapter.getChildView(0, i, false, null, list)));
        }
        // The row texts are passed as the failure message, so a failure prints what the list
        // showed.
        assertTrue(shown.toString(), shown.contains("Mopub"));
        assertFalse(shown.toString(), shown.contains("Flurry"));
    }

    private static String text(android.view.View row) {
        return ((TextView) row).getText().toString();
    }
}
