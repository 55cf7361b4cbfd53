package org.ixnerio.pmpandroid.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import org.ixnerio.pmpandroid.ui.fragments.PackageCardsFragment;

/**
 * Deals with managing the tabs and pages of the tabbed interface.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Number of tabs
     */
    final static int PAGE_COUNT = 3;

    // Titles for each tab
    private String tabTitles[] = {
            "My Apps",
            "System Apps",
            "Libraries"
    };

    /**
     * Holds the fragment created for each tab so that getItem returns the same instance when asked
     * again.
     */
    private Fragment[] tabFragments = new Fragment[PAGE_COUNT];

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // Check to see if the fragment for this position has already existed
        if (tabFragments[position] != null) {
            // Reuse the existing fragment
            fragment = tabFragments[position];
        } else {
            // Create a new fragment
            fragment = PackageCardsFragment.newInstance(position);
            tabFragments[position] = fragment;
        }

        return fragment;
    }

    /**
     * Every tab counts as changed, so notifyDataSetChanged rebuilds each tab's view from the
     * current lists.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are indexed by the same position passed to PackageCardsFragment.newInstance, so
        // their order must match. Any position outside 0..2 throws.
        return tabTitles[position];
    }
}
