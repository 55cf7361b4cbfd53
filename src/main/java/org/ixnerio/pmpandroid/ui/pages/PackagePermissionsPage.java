/*
 * Shows the saved operations of one package, whose key arrives as an intent extra, and lets the
 * user reset them all to mode 2. onCreate reads the key and looks up the common name for the
 * title. When that name marks a third-party library, it also adds the library's purpose text and a
 * grid of icons for the apps that use it. The reset button asks for confirmation and then runs
 * ResetAppPermissions, which updates the database, firewall rules and MonitorService off the UI
 * thread, then refreshes the list adapter and reapplies saved iptables rules. mDatabase, mPkgKey
 * and mAdapter are shared between onCreate and that task.
 */
package org.ixnerio.pmpandroid.ui.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.AppSettings;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.db.App3PLMappingDatabase;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.firewall.FirewallEnforcer;
import org.ixnerio.pmpandroid.services.MonitorService;
import org.ixnerio.pmpandroid.services.RootShell;
import org.ixnerio.pmpandroid.ui.IconManager;
import org.ixnerio.pmpandroid.ui.adapters.PackagePermissionsListAdapter;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.ixnerio.pmpandroid.util.ThirdPartyLibUtil;

/**
 * Each application permissions can be displayed on this activity class
 */

public class PackagePermissionsPage extends AppCompatActivity {
    /**
     * Intent extra name under which callers put the package key that onCreate reads into mPkgKey.
     */
    public final static String PACKAGE_KEY = "package_key";
    protected OpsPermissionDatabase mDatabase;
    protected App3PLMappingDatabase mThreePLMapDb;
    private static final Logger logger = LoggerFactory.getLogger(PackagePermissionsPage.class);
    private LayoutInflater inflater;
    private IconManager iconManager = IconManager.getInstance(this);

    // Pixel width of the app icons
    private int iconWidth = 48;

    /**
     * Kept so onPause can dismiss the reset confirmation; each click on the reset button replaces
     * it.
     */
    private AlertDialog alertDialog;
    /**
     * Package key from the intent, read by the list adapter, the library views and the reset task.
     */
    protected String mPkgKey;
    protected PackagePermissionsListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_permissions_page);
        mPkgKey = getIntent().getStringExtra(PACKAGE_KEY);

        Toolbar action_bar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(action_bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getPackageManager();


        mDatabase = OpsPermissionDatabase.getInstance(this);
        mThreePLMapDb = App3PLMappingDatabase.getInstance(this);

        // The common name may be null, and the title then falls back to the raw package key.
        final String commonName = OpsPermissionDatabase.getInstance(this).getCommonName(mPkgKey);
        String displayedName = (commonName != null) ? commonName : mPkgKey;
        // Set up the ActionBar to show the name of the app.
        getSupportActionBar().setTitle(displayedName);

        // Library status is decided from the common name, here and in the reset task.
        boolean is3PL = ThirdPartyLibUtil.isThirdPartyLib(commonName);
        // Library pages fill in the extra info views before the list is set up; other pages leave
        // those views as the layout defines them.
        if (is3PL) {
            logger.info("Insert the 3pl purpose info..");
            insert3PLPurposeInfo(mPkgKey);
            insert3PLAppInfo(mPkgKey, commonName);
        }
        ListView mOpsList = (ListView) findViewById(R.id.ops_list);
        List<Integer> opsToDisplay;
        try {
            // If getSavedSettings returns null, the chained call throws NullPointerException and
            // the catch shows an empty list, so the page still opens with an adapter that the
            // reset task can refresh.
            opsToDisplay = mDatabase.getSavedSettings(mPkgKey)
                    .getOpNumbersInDisplayOrder();
            mAdapter = new PackagePermissionsListAdapter(this, R.layout.listentry_package_permissions, opsToDisplay, mPkgKey);
            mOpsList.setAdapter(mAdapter);

        } catch (NullPointerException e) {
            opsToDisplay = new ArrayList<>();
            mAdapter = new PackagePermissionsListAdapter(this, R.layout.listentry_package_permissions, opsToDisplay, mPkgKey);
            mOpsList.setAdapter(mAdapter);
        }
    }

    /**
     * This method inserts the third party library purpose to the UI
     *
     * @param mPkgKey Third-party library package name
     */
    private void insert3PLPurposeInfo(String mPkgKey) {
        TextView purposeInfo = (TextView) findViewById(R.id.purpose_info);
        purposeInfo.setVisibility(View.VISIBLE);
        // The purpose text is looked up by package key, while library status was decided from the
        // common name.
        purposeInfo.setText("The purpose of the data is " + ThirdPartyLibUtil.getPurposeFor3pl(mPkgKey) + ".\n");
    }

    /**
     * This method inserts the applications that use third party library dynamically
     * It creates the space in UI based on the number of applications that use third party library
     *
     * @param threePLPackageName Third-party library package name
     * @param commonName         Displayed name of the library
     */
    private void insert3PLAppInfo(String threePLPackageName, String commonName) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float screenWidthInPixels = displayMetrics.widthPixels;
        // Five icons fit across one row; for example, a 1080-pixel-wide screen gives 216-pixel
        // icons. This replaces the 48 default before any icon is inflated.
        iconWidth = ((int) screenWidthInPixels) / 5;
        View appInfo3pl = findViewById(R.id.layout3PLAppInfo);
        appInfo3pl.setVisibility(View.VISIBLE);
        ArrayList<String> appPackages = mThreePLMapDb.getAppsFor3PL(threePLPackageName);
        // A null result leaves the info block visible but without icons or texts.
        if (appPackages != null) {
            LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.layout3PLAppInfo1);
            LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.layout3PLAppInfo2);
            LinearLayout linearLayout3 = (LinearLayout) findViewById(R.id.layout3PLAppInfo3);
            int numOfApps = appPackages.size();
            // Rows two and three appear only when needed: 12 apps show both extra rows, and 7 apps
            // show only the second.
            if (numOfApps > 5) {
                linearLayout2.setVisibility(View.VISIBLE);
                if (numOfApps > 10) {
                    linearLayout3.setVisibility(View.VISIBLE);
                }
            }
            // inflateAppIcons relies on this inflater, so it must be set before the loop below.
            inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Icons 0 to 4 go to the first row, 5 to 9 to the second and 10 to 14 to the third.
            // Apps past the fifteenth get no icon, though the count text still uses the full size;
            // for example, 17 apps show 15 icons and the number 17.
            for (int i = 0; i < numOfApps; i++) {
                if (i < 5) {
                    inflateAppIcons(linearLayout1, appPackages.get(i));
                } else if (i >= 5 && i < 10) {
                    inflateAppIcons(linearLayout2, appPackages.get(i));
                } else if (i >= 10 && i < 15) {
                    inflateAppIcons(linearLayout3, appPackages.get(i));
                }
            }
            TextView textView = (TextView) findViewById(R.id.threePLName);
            textView.setVisibility(View.VISIBLE);
            textView.setText(getString(R.string.third_party_lib_info, commonName, appPackages.size()));
            TextView textView1 = (TextView) findViewById(R.id.threePLPermission);
            textView1.setVisibility(View.VISIBLE);
            textView1.setText(getString(R.string.third_party_lib_permission, commonName));
        }
    }

    /**
     * It inflates the icons representing the applications using the third-party library
     *
     * @param linearLayout Linear Layout contains 5 icon fields
     * @param appPackage   Application package name
     */
    private void inflateAppIcons(LinearLayout linearLayout, String appPackage) {
        // Passing the row with attachToRoot false gives the view that row's layout params without
        // adding it; addView below attaches it.
        View view = inflater.inflate(R.layout.view_app_icon_3pl, linearLayout, false);
        ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon_3pl);
        // The width comes from iconWidth, which insert3PLAppInfo sets from the screen width before
        // calling this.
        appIcon.getLayoutParams().width = iconWidth;
        appIcon.setImageBitmap(iconManager.getIconForApps(appPackage).getBitmap());
        linearLayout.addView(view);
    }

    /**
     * Asks the user to confirm, then resets the operations of this app to the default settings
     *
     * @param v - clicked view
     * @throws IOException
     */
    public void onResetButtonClick(View v) throws IOException {
        // Captured so the dialog listener can hand the activity to the task as its context.
        final PackagePermissionsPage page = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Drawable image = getResources().getDrawable(R.drawable.alert_icon);
        builder.setTitle("      Reset permissions?")
                .setMessage("Do you really want to reset permissions")
                .setIcon(image)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Each confirmation starts a new task, since an AsyncTask instance can be
                        // executed only once.
                        new ResetAppPermissions(page).execute();
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        alertDialog = builder.create();
        alertDialog.setCancelable(true);

        alertDialog.show();
    }

    /**
     * Dismisses the reset dialog when the activity pauses
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Null until the reset button is first clicked.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Custom async task to reset the application permissions
     */
    public class ResetAppPermissions extends AsyncTask<Void, Void, Void> {

        // Context for the firewall, service and preference calls
        private Context mContext;

        public ResetAppPermissions(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected Void doInBackground(Void... result) {

            // Runs off the UI thread. With no saved settings it returns at once, and onPostExecute
            // still refreshes the list.
            AppSettings opSettings = mDatabase.getSavedSettings(mPkgKey);
            if (opSettings == null) {
                return null;
            }
            Set<Integer> opNumbers = opSettings.getKeys();
            // Library keys go in the second name argument of MonitorService and app keys in the
            // first; both are tagged as chosen inside the app.
            boolean is3pl = ThirdPartyLibUtil.isThirdPartyLib(mDatabase.getCommonName(mPkgKey));
            for (int opNumber : opNumbers) {
                // Only operations whose stored mode differs from 2 are touched, so a second reset
                // makes no database, firewall or service calls. Unlike the global reset, the
                // firewall rule is saved only inside this check.
                if (mDatabase.getMode(mPkgKey, opNumber) != 2) {
                    if (OpsUtil.isFirewallOp(opNumber)) {
                        FirewallEnforcer.saveAppRule(mContext, mPkgKey, opNumber,
                                2);
                    }
                    mDatabase.storeMode(mPkgKey, opNumber,
                            2);
                    if (!is3pl) {
                        MonitorService.informServiceOfSelection(mContext, mPkgKey, null, opNumber,
                                2, OpsPermissionDatabase.SELECTED_FROM_INSIDE_APP, null);
                    } else {
                        MonitorService.informServiceOfSelection(mContext, null, mPkgKey, opNumber,
                                2, OpsPermissionDatabase.SELECTED_FROM_INSIDE_APP, null);
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground returns, so the list is redrawn only
            // after all modes are stored.
            mAdapter.notifyDataSetChanged();

            // Reapply the saved firewall rules after the reset
            if (SharedPrefUtil.getBool(mContext, "IsFirewallEnabled", false)) {
                // The call is made from the UI thread, once for the whole package; the RootCommand
                // carries the toast message used if applying the rules fails.
                FirewallEnforcer.applySavedIptablesRules(mContext, true,
                        new RootShell.RootCommand().setFailureToast(R.string.disable_toaster));
            }
        }
    }
}
