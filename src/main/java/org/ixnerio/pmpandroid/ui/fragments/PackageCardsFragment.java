/*
 * Shows one tab of app package cards in a vertical RecyclerView, and the tab number passed through
 * newInstance decides which list it shows. newInstance stores the number in the argument bundle,
 * onCreate reads it back, and onCreateView uses it to pick the info text and a shared list from
 * MainActivity. The third tab also reveals an expandable group listing the libraries not in use.
 * Because the adapters are handed MainActivity's static lists, onResume asks the adapter to redraw
 * so the current contents show whenever the tab comes back.
 */
package org.ixnerio.pmpandroid.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.ui.adapters.ExpandableListViewAdapter;
import org.ixnerio.pmpandroid.ui.adapters.PackageCardAdapter;

public class PackageCardsFragment extends Fragment{
	private static final Logger logger = LoggerFactory.getLogger(PackageCardsFragment.class);

    /**
     * Bundle key under which newInstance stores the tab number and onCreate reads it back.
     */
    public static final String TAB_NUM = "tabNum";
    private int mNum;
    private RecyclerView mRecyclerView;
    /**
     * Factory used instead of a constructor argument so the tab number lives in the fragment's
     * arguments, which Android keeps when it recreates the fragment.
     */
    public static PackageCardsFragment newInstance(int tabNum) {
        PackageCardsFragment pf = new PackageCardsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TAB_NUM, tabNum);
        pf.setArguments(bundle);
        return pf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is only filled when the fragment was built through newInstance; mNum
        // later selects the branch in onCreateView.
        mNum = getArguments().getInt(TAB_NUM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_package_cards, container, false);
        TextView mTextView = (TextView) v.findViewById(R.id.app_list_info);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.app_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		//Insert respective data for each item for adapters
        switch (mNum) {
            case 0:
                mTextView.setText(R.string.protected_apps_info);
                // setHasFixedSize lets RecyclerView skip re-measuring itself when item contents
                // change; only the two app tabs opt in.
                mRecyclerView.setHasFixedSize(true);
                mRecyclerView.setAdapter(new PackageCardAdapter(getContext(), MainActivity.protectedAppPackageNameList, false));
                break;
            case 1:
                mTextView.setText(R.string.system_apps_info);
                mRecyclerView.setHasFixedSize(true);
                mRecyclerView.setAdapter(new PackageCardAdapter(getContext(), MainActivity.systemAppPackageNameList, false));
                break;
            case 2:
                mTextView.setText(R.string.third_party_info);
                mRecyclerView.setAdapter(new PackageCardAdapter(getContext(), MainActivity.thirdPartyLibsInUse, true));

                // The expandable wrapper is made visible only on this tab; it holds a single group
                // whose children are MainActivity.thirdPartyLibsNotInUse.
                v.findViewById(R.id.wrapper_explv).setVisibility(View.VISIBLE);
                ExpandableListView expandableListView = (ExpandableListView) v.findViewById(R.id.expandable_list_view);
                List<String> parentList = new ArrayList<>();
                parentList.add("Other Libraries");
                HashMap<String, List<String>> childList = new HashMap<>();
                // The child map is keyed by the group title string, so the key must match
                // parentList's entry exactly or the group shows no children.
                childList.put(parentList.get(0), MainActivity.thirdPartyLibsNotInUse);
                ExpandableListViewAdapter expandableListViewAdapter = new ExpandableListViewAdapter(getContext(), parentList, childList);
                expandableListView.setAdapter(expandableListViewAdapter);
                break;
        }
        return v;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Redraws from the shared MainActivity lists each time the tab becomes visible again.
		mRecyclerView.getAdapter().notifyDataSetChanged();
	}
}
