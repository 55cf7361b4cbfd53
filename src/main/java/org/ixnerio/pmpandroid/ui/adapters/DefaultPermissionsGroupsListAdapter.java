/*
 * Renders one row per op group, each with a name, description, icon and a spinner offering Allow,
 * optionally Fake, and Ask, and records the user's choice as a mode number in a map of group to
 * mode. getView reads the group's current mode from that map and turns it into a spinner position
 * with getSpinnerPosition. It tints the row icon through colorForPosition. The selection listener
 * maps the chosen label back through getPermissionResult and writes it into the map. The map is
 * the caller's own object, also returned by getHashMap, so edits reach the caller without any
 * database write.
 */
package org.ixnerio.pmpandroid.ui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.ui.IconManager;
import org.ixnerio.pmpandroid.util.OpGroupsUtil;

public class DefaultPermissionsGroupsListAdapter extends ArrayAdapter<Integer> {
    private final Context mContext;
    private final int mResource;
    private final List<Integer> mGroupsList;
    /**
     * Group number to mode (0 Allow, 2 Ask, 3 Fake, as getPermissionResult produces); held by
     * reference, so this and the caller's map are the same object.
     */
    private HashMap<Integer, Integer> mMap;
    private final OpsPermissionDatabase mDatabase;

    public DefaultPermissionsGroupsListAdapter(Context context, int resource, List<Integer> groupsToDisplayInOrder,
                                               HashMap<Integer, Integer> map) {
        super(context, resource, groupsToDisplayInOrder);
        mContext = context;
        mDatabase = OpsPermissionDatabase.getInstance(mContext);
        mResource = resource;
        mGroupsList = groupsToDisplayInOrder;
        mMap = map;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    mResource, parent, false);
        }

        final Integer group = mGroupsList.get(position);
        TextView groupNameView = (TextView) convertView.findViewById(R.id.group_name);
        groupNameView.setText(OpGroupsUtil.getName(group));

        TextView groupDescView = (TextView) convertView.findViewById(R.id.group_desc);
        groupDescView.setText(OpGroupsUtil.getDescription(group));

        final ImageView groupIconView = (ImageView) convertView.findViewById(R.id.group_icon);
        groupIconView.setImageResource(IconManager.getIconForOpGroup(group));

        // A fresh spinner adapter and listener are built on each call, so a recycled convertView
        // never keeps the previous group's options or selection state.
        final Spinner mSpinner = (Spinner) convertView.findViewById(R.id.group_selection);
        // Spinner Drop down elements
        List<String> arraySpinner = new ArrayList<>();
        arraySpinner.add("Allow");

        // Only fakeable groups get this extra option in the spinner.
        final boolean canFake = OpGroupsUtil.canFake(group);
        // Positions depend on this flag: fakeable groups get [Allow, Fake, Ask], others [Allow,
        // Ask], and colorForPosition and getSpinnerPosition both index into exactly these layouts.
        if (canFake) {
            arraySpinner.add("Fake");
        }

        arraySpinner.add("Ask");

        // Creating adapter for spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_dropdown_item, arraySpinner) {
            // Captures canFake so each row's spinner colours its own positions; for example
            // position 1 gets the Fake colour only for fakeable groups.
            private boolean isFakeable = canFake;
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);

                TextView tv = (TextView) v;
                tv.setTextColor(colorForPosition(position, isFakeable));
                tv.setTypeface(null, Typeface.BOLD);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);

                TextView tv = (TextView) v;
                int tintColor = colorForPosition(position, isFakeable);
                tv.setTextColor(tintColor);
                tv.setTypeface(null, Typeface.BOLD);
                // The closed spinner's view also tints the row's group icon, so the icon colour
                // follows the current selection.
                groupIconView.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
                return v;
            }

        };

        // attaching data adapter to spinner
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The first callback comes from the initial selection made at the end of getView and
            // is skipped, so showing a row never writes to mMap; after that only a real change of
            // position is stored.
            private boolean initialLoadComplete = false;
            private int previousPosition = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (initialLoadComplete && position != previousPosition) {
                    String selectedItem = mSpinner.getSelectedItem().toString();
                    int newMode = getPermissionResult(selectedItem);
                    mMap.put(group, newMode);
                }
                initialLoadComplete = true;
                previousPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Unboxing the Integer means mMap must hold an entry for every displayed group; for
        // example mode 3 in a fakeable group then gives position 1, Fake.
        int permissionMode = mMap.get(group);

        int spinnerPosition = getSpinnerPosition(permissionMode, canFake);
        mSpinner.setSelection(spinnerPosition);
        adapter.notifyDataSetChanged();

        return convertView;
    }

    /**
     * Maps a stored mode to an index in the list built in getView: 0 gives 0 (Allow); 2 gives 2
     * (Ask) when fakeable, else stays 1, which is Ask in the two-entry list; 3 stays 1, Fake or
     * Ask depending on the list; any other mode gives 0.
     */
    private int getSpinnerPosition(int permissionMode, boolean isFakeable) {
        int position = 1;
        switch (permissionMode) {
            case 0:
                position = 0;
                break;

            case 2:
                if (isFakeable) {
                    position = 2;
                }
                break;

            case 3:
                break;

            default:
                position = 0;
                break;
        }
        return position;
    }


    /**
     * Turns a spinner label back into a mode number (Allow 0, Deny 1, Ask 2, Fake 3); unmatched
     * text yields -1.
     */
    private int getPermissionResult(String val) {
        int permissionResult = -1;
        if (val.equals("Allow"))
            permissionResult = 0;
        else if (val.equals("Deny"))
            permissionResult = 1;
        else if (val.equals("Fake"))
            permissionResult = 3;
        else if (val.equals("Ask"))
            permissionResult = 2;
        return permissionResult;
    }

    /**
     * Colours match the list layouts: 0 is Allow, 1 is Fake for fakeable groups and Ask otherwise,
     * and anything higher is Ask.
     */
    private int colorForPosition(int position, boolean isFakeable) {
        int color;
        switch (position) {
            case 0:
                color = ContextCompat.getColor(mContext, R.color.allow_color);
                break;
            case 1:
                if (isFakeable) {
                    color = ContextCompat.getColor(mContext, R.color.fake_color);
                } else {
                    color = ContextCompat.getColor(mContext, R.color.ask_color);
                }
                break;
            default:
                color = ContextCompat.getColor(mContext, R.color.ask_color);
                break;
        }
        return color;
    }

    /**
     * Returns the same map passed to the constructor, including every edit written by the spinner
     * listeners.
     */
    public HashMap<Integer, Integer> getHashMap() {
        return mMap;
    }
}
