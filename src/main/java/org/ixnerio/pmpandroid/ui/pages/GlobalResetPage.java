/*
 * Lets the user pick one of four reset entries and, after a confirmation dialog, sets every saved
 * operation of the chosen group of packages back to mode 2. The click handler maps list positions
 * to the group resets. Each group reset walks a static package list from MainActivity on a
 * background thread and passes every package to resetAllPermissionsForSingleApp, which writes the
 * database, saves firewall rules and informs MonitorService. After its loop each group reset
 * reapplies the saved iptables rules when the firewall preference is on. The shared database
 * handle is fetched in onCreate and read by all background resets.
 */
package org.ixnerio.pmpandroid.ui.pages;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.AppSettings;
import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.firewall.FirewallEnforcer;
import org.ixnerio.pmpandroid.services.MonitorService;
import org.ixnerio.pmpandroid.services.RootShell;
import org.ixnerio.pmpandroid.ui.elements.AlertDialogBox;
import org.ixnerio.pmpandroid.ui.elements.AlertMagnatic;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.ixnerio.pmpandroid.util.ThirdPartyLibUtil;

/**
 * GlobalResetPage Activity class is to reset the permissions settings.
 */

public class GlobalResetPage extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Shared database handle, set in onCreate and read from the background threads of every reset.
     */
    private OpsPermissionDatabase mDatabase;
    private Logger logger = LoggerFactory.getLogger(GlobalResetPage.class);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_reset);
        Toolbar action_bar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(action_bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mDatabase = OpsPermissionDatabase.getInstance(this);
        // Each list entry offers one kind of reset
        ListView mListView = (ListView) findViewById(R.id.global_reset_list);
        // The activity itself receives the clicks, and the position of the tapped entry picks the
        // reset in onItemClick.
        mListView.setOnItemClickListener(this);
    }

    /**
     * This function handles the user actions by clicking one of the reset entries
     */
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
        String warning = "Do you really want to reset ";
        // Positions 0 to 3 map to all, protected, system and library resets; any other position
        // shows no dialog and does nothing.
        switch (position) {
            case 0:
                AlertDialogBox.getConfirmDialog(this, "Really reset?", warning + "all settings?",
                        getString(R.string.ok), getString(R.string.cancel), false,
                        new AlertMagnatic() {
                            @Override
                            public void onButtonClicked(boolean erase) {
                                // The callback gets false when the user cancels, so nothing is
                                // reset then. The three resets each start their own background
                                // thread and run concurrently, so neither their completion order
                                // nor the order of their three firewall reapplies is fixed.
                                if (erase) {
                                    resetProtected();
                                    resetSystem();
                                    reset3PL();
                                }
                            }
                        });

                break;

            case 1:
                AlertDialogBox.getConfirmDialog(this, "Really reset?", warning + "protected settings?",
                        getString(R.string.ok), getString(R.string.cancel), false,
                        new AlertMagnatic() {
                            @Override
                            public void onButtonClicked(boolean erase) {
                                if (erase) {
                                    resetProtected();
                                }
                            }
                        });

                break;

            case 2:
                AlertDialogBox.getConfirmDialog(this, "Really reset?", warning + "system settings?",
                        getString(R.string.ok), getString(R.string.cancel), false,
                        new AlertMagnatic() {
                            @Override
                            public void onButtonClicked(boolean erase) {
                                if (erase) {
                                    resetSystem();
                                }
                            }
                        });
                break;

            case 3:
                AlertDialogBox.getConfirmDialog(this, "Really reset?", warning + "third party library settings?",
                        getString(R.string.ok), getString(R.string.cancel), false,
                        new AlertMagnatic() {
                            @Override
                            public void onButtonClicked(boolean erase) {
                                if (erase) {
                                    reset3PL();
                                }
                            }
                        });
                break;

            default:
                break;
        }
    }

    /**
     * This function resets all the protected apps not the system or third party library apps
     */
    public void resetProtected() {
        // A new executor is created on every call and receives a single task, so repeated
        // confirmations run overlapping resets over the same packages.
        ExecutorService executor = Executors.newFixedThreadPool(10);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                logger.info("starting protected thread");
                getPackageManager();
                // Reads the static list held by MainActivity. An IOException for one package is
                // printed and the loop moves on, so one failing package does not stop the rest.
                for (String mPkgKey : MainActivity.protectedAppPackageNameList) {
                    try {
                        resetAllPermissionsForSingleApp(mPkgKey, mDatabase);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Reapply the saved firewall rules after the reset
                if (SharedPrefUtil.getBool(getApplicationContext(), "IsFirewallEnabled", false)) {
                    // Runs only after the whole loop, so the rules saved per app during the loop
                    // are in place when they are reapplied; the RootCommand carries the toast
                    // message used if the root command fails.
                    FirewallEnforcer.applySavedIptablesRules(getApplicationContext(), true, new RootShell.RootCommand()
                            .setFailureToast(R.string.disable_toaster));
                }
            }
        });
        // shutdown does not cancel the submitted task; it lets it finish and then lets the pool's
        // thread end, and it refuses any further tasks.
        executor.shutdown();
    }

    /**
     * This function resets all the system apps permissions
     */
    public void resetSystem() {
        // Same flow as resetProtected, but over the system package list.
        ExecutorService executor = Executors.newFixedThreadPool(10);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                logger.info("starting system thread");
                getPackageManager();
                for (String mPkgKey : MainActivity.systemAppPackageNameList) {
                    try {
                        resetAllPermissionsForSingleApp(mPkgKey, mDatabase);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Reapply the saved firewall rules after the reset
                if (SharedPrefUtil.getBool(getApplicationContext(), "IsFirewallEnabled", false)) {
                    FirewallEnforcer.applySavedIptablesRules(getApplicationContext(), true, new RootShell.RootCommand()
                            .setFailureToast(R.string.disable_toaster));
                }
            }
        });
        executor.shutdown();

    }

    /**
     * This function resets the third party libraries
     */
    public void reset3PL() {
        // Uses a plain named thread instead of an executor; the name set below shows up in thread
        // dumps and logs.
        Thread resetThreadList = new Thread() {
            @Override
            public void run() {
                getPackageManager();
                // Library keys go through the same per-package reset, where the library check
                // routes them to the library argument of MonitorService.
                for (String mPkgKey : MainActivity.protectedThirdPartyLibList) {
                    try {
                        resetAllPermissionsForSingleApp(mPkgKey, mDatabase);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Reapply the saved firewall rules after the reset
                if (SharedPrefUtil.getBool(getApplicationContext(), "IsFirewallEnabled", false)) {
                    FirewallEnforcer.applySavedIptablesRules(getApplicationContext(), true, new RootShell.RootCommand()
                            .setFailureToast(R.string.disable_toaster));
                }

            }
        };
        resetThreadList.setName("3PL Thread");
        resetThreadList.start();
    }

    /**
     * Reset all the permissions for single app using the package name of the application
     *
     * @param mPkgKey      It's the package name of the application
     * @param mDatabase It's the database object
     * @throws IOException
     */
    private void resetAllPermissionsForSingleApp(String mPkgKey, OpsPermissionDatabase mDatabase) throws IOException {
        // A package with no saved settings yields null and is skipped entirely, with no firewall,
        // database or service calls.
        AppSettings opSettings = mDatabase.getSavedSettings(mPkgKey);
        // Library status comes from the stored common name, not from the list the key came from.
        boolean is3pl = ThirdPartyLibUtil.isThirdPartyLib(mDatabase.getCommonName(mPkgKey));
        if (opSettings != null) {
            int op;
            Set<Integer> opCodes = opSettings.getKeys();
            for (Iterator<Integer> iOp = opCodes.iterator(); iOp.hasNext(); ) {
                op = iOp.next();
                // The firewall rule is saved for every firewall op, even when the stored mode is
                // already 2, so the firewall store is rewritten on each reset.
                if (OpsUtil.isFirewallOp(op)) {
                    FirewallEnforcer.saveAppRule(getApplicationContext(), mPkgKey, op, 2);
                }
                // Only store and notify when the mode actually changes
                if (mDatabase.getMode(mPkgKey, op) != 2) {
                    mDatabase.storeMode(mPkgKey, op,
                            2);

                    // App keys go in the first name argument and library keys in the second, with
                    // the other left null; both are tagged as chosen from the global reset.
                    if (!is3pl) {
                        MonitorService.informServiceOfSelection(this, mPkgKey,
                                null, op, 2,
                                OpsPermissionDatabase.SELECTED_FROM_GLOBAL_RESET, null);
                    } else {
                        MonitorService.informServiceOfSelection(this, null,
                                mPkgKey, op, 2,
                                OpsPermissionDatabase.SELECTED_FROM_GLOBAL_RESET, null);
                    }

                }
            }
        }
    }
}
