/*
 * Builds each walkthrough page when the pager asks for it: getItem makes a new WalkthroughFragment
 * given its index, and getCount takes the page total from WalkthroughFragment.count.
 */
package org.ixnerio.pmpandroid.ui.walkthrough;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of the walkthrough: page n is a WalkthroughFragment showing its n-th layout.
 */
public class WalkthroughPagerAdapter extends FragmentPagerAdapter {

    public WalkthroughPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new WalkthroughFragment();
        Bundle args = new Bundle();
        // The index travels in the arguments Bundle, which Android restores when it re-creates the
        // fragment.
        args.putInt(WalkthroughFragment.ARG_POS, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return WalkthroughFragment.count;
    }
}
