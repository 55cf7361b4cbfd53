/*
 * Builds one walkthrough page from a layout chosen by the position argument. For the app card
 * page, it also fills four description views with HTML taken from string resources.
 */
package org.ixnerio.pmpandroid.ui.walkthrough;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.ixnerio.pmpandroid.R;

// child fragment of the walkthrough containing pages of content
public class WalkthroughFragment extends Fragment {

    /**
     * Arguments key under which the page index is passed; getInt returns 0 when the key is absent,
     * which would show the intro page.
     */
    public final static String ARG_POS = "position";

    /**
     * Array order is page order: index 0 is the intro page and index 3 the app page.
     */
    private static final int resources[] = {R.layout.fragment_walkthrough_intro,
            R.layout.fragment_walkthrough_main,
            R.layout.fragment_walkthrough_appcard,
            R.layout.fragment_walkthrough_apppage};

    /**
     * Number of pages, derived from the array so it follows any layout added or removed there.
     */
    public static final int count = resources.length;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // fetch the position argument
        int position = getArguments().getInt(ARG_POS);
        // A position outside 0 to count minus 1 throws ArrayIndexOutOfBoundsException, and a
        // fragment created without an arguments bundle fails at getArguments just above.
        int layoutResource = resources[position];

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(layoutResource, container, false);

        // the app card page shows its icon descriptions as html
        if (layoutResource == R.layout.fragment_walkthrough_appcard) {
            TextView allowdesc = (TextView) fragmentView.findViewById(R.id.allow_desc);
            TextView fakedesc = (TextView) fragmentView.findViewById(R.id.fake_desc);
            TextView denydesc = (TextView) fragmentView.findViewById(R.id.deny_desc);
            TextView askdesc = (TextView) fragmentView.findViewById(R.id.ask_desc);
            // fromHtml turns markup in the strings, such as bold tags, into styled text instead of
            // showing the tags literally.
            allowdesc.setText(Html.fromHtml(getString(R.string.walkthrough_icon_allow_desc)));
            fakedesc.setText(Html.fromHtml(getString(R.string.walkthrough_icon_fake_desc)));
            denydesc.setText(Html.fromHtml(getString(R.string.walkthrough_icon_deny_desc)));
            askdesc.setText(Html.fromHtml(getString(R.string.walkthrough_icon_ask_desc)));
        }

        return fragmentView;
    }

}
