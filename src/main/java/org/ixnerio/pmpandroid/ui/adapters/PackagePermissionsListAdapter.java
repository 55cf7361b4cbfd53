/*
 * Lists the ops of one package, each with a readable name, an icon and a spinner of Allow, Deny,
 * optionally Fake, and Ask, backed directly by the OpsPermissionDatabase singleton. getView loads
 * the stored mode for the op and turns it into a spinner position via getSpinnerPosition. It
 * colours the row through colorForPosition. When the user picks a different entry, the listener
 * converts the label with getPermissionResult, stores the mode and informs MonitorService. For
 * firewall ops it then saves and reapplies the iptables rules through applyFirewallRules.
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
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.firewall.FirewallEnforcer;
import org.ixnerio.pmpandroid.services.MonitorService;
import org.ixnerio.pmpandroid.services.RootShell;
import org.ixnerio.pmpandroid.ui.IconManager;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.ThirdPartyLibUtil;

public class PackagePermissionsListAdapter extends ArrayAdapter<Integer> {

    private static final Logger logger = LoggerFactory.getLogger(PackagePermissionsListAdapter.class);
    private Context mContext;
    /**
     * Op numbers in display order; the same list backs the ArrayAdapter superclass.
     */
    private List<Integer> opsList;
    private String mPackageName;
    private OpsPermissionDatabase mDatabase;

    public PackagePermissionsListAdapter(Context context, int resource, List<Integer> ops, String packageName) {
        super(context, resource, ops);
        mContext = context;
        opsList = ops;
        mPackageName = packageName;
        mDatabase = OpsPermissionDatabase.getInstance(mContext);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listentry_package_permissions, parent, false);
        }

        TextView opNameView = (TextView) convertView.findViewById(R.id.op_name);
        final int opNumber = opsList.get(position);
        String readableOpName = OpsUtil.opToReadableString(opNumber);
        opNameView.setText(readableOpName);

        final ImageView opIconView = (ImageView) convertView.findViewById(R.id.op_icon);
        opIconView.setImageResource(IconManager.getIconForOp(opNumber));

        // Spinner adapter and listener are rebuilt on every call, so a recycled row never keeps
        // the previous op's entries or selection state.
        final Spinner mSpinner = (Spinner) convertView.findViewById(R.id.op_selection);
        // Spinner Drop down elements
        List<String> arraySpinner = new ArrayList<String>();
        arraySpinner.add("Allow");
        arraySpinner.add("Deny");

        // Only fakeable ops get this fourth option in the spinner.
        final boolean canFake = OpsUtil.canFake(opNumber);
        // Fakeable ops get [Allow, Deny, Fake, Ask], others [Allow, Deny, Ask]; colorForPosition
        // and getSpinnerPosition index into exactly these layouts.
        if (canFake) {
            arraySpinner.add("Fake");
        }

        arraySpinner.add("Ask");

        // Creating adapter for spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_dropdown_item, arraySpinner) {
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
                // Tinting the op icon here keeps it in the colour of the currently shown
                // selection.
                opIconView.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
                return v;
            }

        };

        // attaching data adapter to spinner
        mSpinner.setAdapter(adapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The first callback follows the selection made at the end of getView and is skipped,
            // so merely displaying a row never stores a mode or touches the firewall; later
            // callbacks act only when the position differs from the last one.
            private boolean initialLoadComplete = false;
            private int previousPosition = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (initialLoadComplete && position != previousPosition) {
                    String selectedItem = mSpinner.getSelectedItem().toString();
                    int newMode = getPermissionResult(selectedItem);
                    // The mode is stored first, then MonitorService is informed; the package name
                    // goes in the first package argument for apps and in the second when its
                    // common name is a third-party library.
                    mDatabase.storeMode(mPackageName, opNumber, newMode);
                    if(!ThirdPartyLibUtil.isThirdPartyLib(mDatabase.getCommonName(mPackageName))) {
                        MonitorService.informServiceOfSelection(mContext, mPackageName, null, opNumber, newMode, OpsPermissionDatabase.SELECTED_FROM_INSIDE_APP, null);
                    }else{
                        MonitorService.informServiceOfSelection(mContext, null, mPackageName, opNumber, newMode, OpsPermissionDatabase.SELECTED_FROM_INSIDE_APP, null);
                    }
                    logger.error("Item is being selected,.. {} {}",opNumber,OpsUtil.opToString(opNumber));
                    // Only firewall ops go on to change iptables rules.
                    if(OpsUtil.isFirewallOp(opNumber)){
                        applyFirewallRules(mContext,mPackageName,opNumber,newMode);
                    }
                }
                initialLoadComplete = true;
                previousPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // For example, stored mode 2 (Ask) for a fakeable op selects position 3, the last entry.
        int permissionMode = mDatabase.getMode(mPackageName, opNumber);


        int spinnerPosition = getSpinnerPosition(permissionMode, canFake);
        mSpinner.setSelection(spinnerPosition);
        adapter.notifyDataSetChanged();

        return convertView;
    }

    /**
     * Position 2 is Fake only when the op is fakeable; otherwise it is Ask, the last entry of the
     * three-item list, and position 3 is always Ask.
     */
    private int colorForPosition(int position, boolean isFakeable) {
        int color;
        switch (position) {
            case 0:
                color = ContextCompat.getColor(mContext, R.color.allow_color);
                break;
            case 1:
                color = ContextCompat.getColor(mContext, R.color.deny_color);
                break;
            case 2:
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
     * Inverse of the list layout: modes 0 and 1 keep their index; mode 2 (Ask) moves to 3 when
     * fakeable, since Fake takes index 2, and otherwise stays 2; mode 3 stays 2, Fake or Ask
     * depending on the list; unknown modes fall back to 0.
     */
    private int getSpinnerPosition(int permissionMode, boolean isFakeable) {
        int position = 2;
        switch (permissionMode) {
            case 0:
                position = 0;
                break;

            case 1:
                position = 1;
                break;

            case 2:
                if (isFakeable) {
                    position = 3;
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
     * Static, so it works only from its parameters and no adapter state. The rule is saved before
     * the saved rules are applied, so the new mode is part of what gets applied; the RootCommand
     * carries a toast to show on failure.
     */
    public static void applyFirewallRules(Context mContext,String mPackageName,int opNumber,int newMode){
        logger.error("It is a firewall op...");
        FirewallEnforcer.saveAppRule(mContext,mPackageName,opNumber,newMode);
        // apply the saved firewall rules
        FirewallEnforcer.applySavedIptablesRules(mContext, true,
                new RootShell.RootCommand()
                        .setFailureToast(R.string.disable_toaster));
    }
}
