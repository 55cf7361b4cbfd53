/*
 * Builds the main tabbed screen that lists protected apps, system apps and third-party libraries,
 * and keeps those lists in static fields that other classes read. On creation it sets up the
 * toolbar and tab pager. populatePackages then classifies the packages known to the permission
 * database in a background task, and that task's result feeds three follow-up tasks that sort,
 * publish and refresh the tabs. When the library task finishes, onlyThisVersion may reset stored
 * permission modes for every listed entry and show a one-time notice. Creation also checks for an
 * older package, loads the minimum-version record, starts the background service and registers a
 * refresh receiver, which onDestroy unregisters. refresh3pls repeats the library grouping
 * statically from any context.
 */
package org.ixnerio.pmpandroid;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.db.App3PLMappingDatabase;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.services.PMPService;
import org.ixnerio.pmpandroid.ui.adapters.TabsPagerAdapter;
import org.ixnerio.pmpandroid.ui.elements.AlertDialogBox;
import org.ixnerio.pmpandroid.ui.elements.AlertMagnatic;
import org.ixnerio.pmpandroid.ui.fragments.PackageCardsFragment;
import org.ixnerio.pmpandroid.ui.pages.DiagnoseInstallationPage;
import org.ixnerio.pmpandroid.ui.pages.FaqPage;
import org.ixnerio.pmpandroid.ui.pages.FeedbackEmailPage;
import org.ixnerio.pmpandroid.ui.pages.SettingsPage;
import org.ixnerio.pmpandroid.util.DeviceUtil;
import org.ixnerio.pmpandroid.util.PMPUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.GetMinVersionResponse;

/**
 * Main screen. The static lists below are shared with other classes and rebuilt on every
 * onCreate; background tasks append to them, and the tab adapter is told to refresh afterwards.
 */
public class MainActivity extends AppCompatActivity
{
    public static List<String> protectedAppPackageNameList;
    public static List<String> systemAppPackageNameList;
    /**
     * Every third-party library name known to the permission database, reassigned on each grouping
     * pass and sorted alphabetically at its end.
     */
    public static List<String> protectedThirdPartyLibList;
    /**
     * Libraries used by at least one app, ordered by how many apps use them (most first) and
     * alphabetically within the same count.
     */
    public static List<String> thirdPartyLibsInUse;
    /**
     * Libraries from the full list that no app uses, sorted alphabetically.
     */
    public static List<String> thirdPartyLibsNotInUse;
    private static final Logger logger = LoggerFactory.getLogger(MainActivity.class);
    private TabsPagerAdapter mTabAdapter;
    private GetMinVersionResponse minSupportedInfo;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private Toolbar actionBar;
    private BroadcastReceiver updateUIReceiver;
    private PackageManager pm;
    /**
     * Static so refresh3pls can reach it without an activity; both populatePackages and
     * refresh3pls assign it.
     */
    private static OpsPermissionDatabase mDatabase;
    /**
     * Groups library names by the number of apps using them; the reversed comparator makes
     * iteration start at the largest count. Only refresh3pls fills it, through the static addNew;
     * SortAndDisplay3PL has its own map of the same shape.
     */
    private static Map<Integer, List<String>> map = new TreeMap<>(Collections.reverseOrder());

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        actionBar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(actionBar);
        actionBar.showOverflowMenu();
        mTabAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mTabAdapter);
        mTabLayout = (TabLayout) findViewById(R.id.tablayout);
        mTabLayout.setupWithViewPager(mViewPager);
        // Tab selection still switches pages through the parent listener; only the reselection
        // behaviour is added.
        mTabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager){
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                // Reselecting the current tab scrolls its card list back to the top; this relies
                // on every page the adapter returns being a PackageCardsFragment whose view holds
                // that recycler view.
                PackageCardsFragment currentFragment = (PackageCardsFragment) mTabAdapter.getItem(tab.getPosition());
                ((RecyclerView) currentFragment.getView().findViewById(R.id.app_recycler_view)).scrollToPosition(0);
            }
        });
        pm = getPackageManager();
        // Assigns mDatabase and the three static lists synchronously and fills the lists in the
        // background; onlyThisVersion runs once they are filled (SortAndDisplay3PL).
        populatePackages();
        handleIfPreviousVersionOfPMPInstalled();
        setMinSupportedInfo();
        startPMPService();
        registerUpdateUIReceiver();
    }

    /**
     * Resets all saved decisions once and tells the user why
     */
    private void onlyThisVersion() {
        // The flag lives in shared preferences, so once it is set, later launches skip the reset
        // entirely.
        boolean mFlagRunOnce = SharedPrefUtil.getBool(this, "PermissionsResetDone", false);
        if (!mFlagRunOnce)
        {
            // Protected apps and third-party libs go to MODE_ERRORED (2, which PMP shows as Ask);
            // system apps go to MODE_ALLOWED.
            resetProtected();
            resetSystem();
            reset3PL();
            // This method is reached from onPostExecute on the UI thread, so the handler posts to
            // the main looper; the 2600 ms delay shows the dialog after the tabs have refreshed.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("About the Update")
                            .setMessage("Hello! We are researchers at Carnegie Mellon and we continue to enhance PMP to protect your privacy. As always, we really appreciate your support of our project! " + "\n\n" + "New Feature! -- We can now even separate out private data accesses by 3rd party libraries and the Apps themselves. However, this feature needs your current decisions to be cleared. We apologize for any inconvenience, but trust us -- it will be much easier in the long run and protect your privacy more effectively!")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // The button only dismisses the dialog; the reset has already been
                                // started.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }, 2600);
            // The flag is written as soon as the reset work is handed off, while the background
            // loops may still be running.
            SharedPrefUtil.setBool(this, "PermissionsResetDone", true);
        }
    }

    /**
     * Iterates the static protected list on a single background worker; shutdown lets that one
     * submitted task finish while refusing new ones, so the method returns immediately.
     */
    public void resetProtected()
    {

        ExecutorService executor = Executors.newFixedThreadPool(10);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                logger.info("starting protected thread");
                for(String mPkgKey : protectedAppPackageNameList)
                {
                    try {
                        resetAllPermissionsForSingleApp(mPkgKey, AppOpsManager.MODE_ERRORED);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                logger.info("protected done...");
            }
        });
        executor.shutdown();

    }
    /**
     * Same pattern as resetProtected over the system list, with its own executor, so the protected
     * and system lists are processed concurrently.
     */
    public void resetSystem()
    {

        ExecutorService executor = Executors.newFixedThreadPool(10);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                logger.info("starting system thread");
                for(String mPkgKey : systemAppPackageNameList)
                {
                    try {
                        resetAllPermissionsForSingleApp(mPkgKey, AppOpsManager.MODE_ALLOWED);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                logger.info("system done..");
            }
        });
        executor.shutdown();

    }
    /**
     * Runs on a plain named thread; each library name is passed straight to
     * resetAllPermissionsForSingleApp, so library settings are looked up and stored under those
     * names as database keys.
     */
    public void reset3PL()
    {
        Thread th = new Thread(){
            @Override
            public void run() {
                for(String mPkgKey : protectedThirdPartyLibList)
                {
                    try {
                        resetAllPermissionsForSingleApp(mPkgKey, AppOpsManager.MODE_ERRORED);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        th.setName("3PL Thread");
        th.start();

    }

    /**
     * Looks up the saved settings for the key and, for each operation code they hold, writes the
     * target mode only when the stored mode differs, so repeating a reset does no redundant
     * writes. A key with no saved settings is left untouched. Example: codes {0, 1} stored as
     * modes 2 and 0, reset to 2, write only code 1.
     */
    private void resetAllPermissionsForSingleApp(String mPkgKey, int mode) throws IOException {
        AppSettings opSettings = mDatabase.getSavedSettings(mPkgKey);
        logger.error("Reseting for {}", mPkgKey);
        if( opSettings != null)
        {

            Set<Integer> opCodes = opSettings.getKeys();
            for(Integer opCode : opCodes) {
                int op = opCode.intValue();
                if(mDatabase.getMode(mPkgKey, op) != mode){
                    mDatabase.storeMode(mPkgKey, op, mode);
                }
            }
        }
    }
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Each handled item opens another screen and breaks out; the method then still returns
     * whatever the superclass gives, for handled and unhandled items alike.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.menu_faq:
            {
                Intent intent = new Intent(this, FaqPage.class);
                startActivity(intent);
                break;
            }
            case R.id.menu_settings:
            {
                Intent intent = new Intent(this, SettingsPage.class);
                startActivity(intent);
                break;
            }
            case R.id.menu_feedback:
            {
                Intent intent = new Intent(this, FeedbackEmailPage.class);
                startActivity(intent);
                break;
            }
            case R.id.menu_share:
            {
                // The shared text is the opening text, a blank line, then the download URL string
                // resource.
                Intent shareAppIntent = new Intent(Intent.ACTION_SEND);
                shareAppIntent.setType("text/plain");
                shareAppIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        getString(R.string.share_app_opening_subject));
                shareAppIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        getString(R.string.share_app_opening_text) +
                                "\n\n" +
                                getString(R.string.app_download_url));
                shareAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                final String CHOOSER_TEXT = "Send to friend";
                startActivity(Intent.createChooser(shareAppIntent, CHOOSER_TEXT));
                break;
            }
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exceptions from startService are logged rather than thrown, so activity creation continues
     * even if the service cannot start.
     */
    protected void startPMPService()
    {
        try
        {
            startService(new Intent(this, PMPService.class));
        } catch (SecurityException | IllegalArgumentException e)
        {
            logger.error("Unexpected exception", e);
        }
    }

    /**
     * Reads minimum supported app version from a local copy. If there is none, fetches it from backend and saves it
     */
    private void setMinSupportedInfo()
    {
        try
        {
            // The cached object is deserialized from a private file; FileNotFoundException must be
            // caught before IOException because it is a subclass of it.
            minSupportedInfo = (GetMinVersionResponse) Util.readObject(this, "minVersion.txt");
        } catch (FileNotFoundException e)
        {
            logger.debug("Getting min supported info again");
            minSupportedInfo = new GetMinVersionResponse();
            // The fetched record is cached only when updateFromBackend reports success, so a
            // failed fetch is tried again on the next creation.
            if (minSupportedInfo.updateFromBackend(this))
            {
                try
                {
                    Util.writeObject(this, "minVersion.txt", minSupportedInfo);
                } catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        } catch (ClassNotFoundException | IOException e)
        {
            // An unreadable or incompatible cache yields an empty response without contacting the
            // backend.
            minSupportedInfo = new GetMinVersionResponse();
        } catch (Exception e)
        {
        }
    }

    /**
     * Tells user to uninstall previous version of the app if it's installed
     */
    private void handleIfPreviousVersionOfPMPInstalled()
    {
        // If the package named in the string is installed, asks the user to confirm and then opens
        // the system uninstall screen for it.
        if (Util.isAppInstalled(this, "com.ixnerio.androidpmp"))
        {
            AlertDialogBox.getConfirmDialog(this, "Warning",
                    "If you have a previous version of PMP installed, " +
                            "you may be prompted to uninstall it." +
                            " Please select ok",
                    getString(R.string.ok), getString(R.string.cancel), false,
                    new AlertMagnatic()
                    {
                        @Override
                        public void onButtonClicked(boolean value)
                        {
                            // The package: URI is how ACTION_DELETE identifies which package to
                            // remove.
                            Uri packageURI = Uri.parse("package:" + "com.ixnerio.androidpmp");
                            Intent uninstallIntent =
                                    new Intent(Intent.ACTION_DELETE, packageURI);
                            startActivity(uninstallIntent);

                        }
                    }
            );
        }
    }

    /**
     * Receiver to refresh the MainActivity UI when an update broadcast arrives
     */
    private void registerUpdateUIReceiver()
    {
        // The action string must match what senders broadcast; the receiver lives from onCreate
        // until onDestroy, where it is unregistered.
        IntentFilter filter = new IntentFilter();
        filter.addAction("pmp.update.ui");
        updateUIReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                protectedAppPackageNameList.add("test");
                protectedAppPackageNameList.remove("test");
                // notifyDataSetChanged makes the pager rebuild its pages from the current static
                // lists.
                mTabAdapter.notifyDataSetChanged();
            }
        };
        registerReceiver(updateUIReceiver, filter);
    }

    /**
     * Populates view from the database
     * If android M, resync the database with the AppOps api
     */
    protected void populatePackages()
    {
        // Fill the ArrayLists for the protected apps, system apps and 3rd party libs.
        mDatabase = OpsPermissionDatabase.getInstance(this);
        // Fresh list objects on each creation; the sort tasks only append to them, so rebuilding
        // here keeps a recreated activity from listing packages twice.
        protectedAppPackageNameList = Lists.newArrayList();
        systemAppPackageNameList = Lists.newArrayList();
        protectedThirdPartyLibList = Lists.newArrayList();

        // Package discovery runs off the UI thread; the returned wrapper carries the
        // ApplicationInfo lists to onPostExecute, which runs on the UI thread.
        new AsyncTask<Void, Void, ApplicationInfoListsWrapper>()
        {
            // One wrapper per task, filled by modifyAppLists and, below API 23, by the newly found
            // packages, then returned.
            ApplicationInfoListsWrapper w = new ApplicationInfoListsWrapper(MainActivity.this);

            @Override
            protected ApplicationInfoListsWrapper doInBackground(Void... params)
            {
                // From API 23 the database is resynced before the lists are built, so they reflect
                // the current AppOps state; below 23 the lists are built first and a resync
                // happens only if launchable apps are missing from the database.
                if (DeviceUtil.getSDKInt() >= 23)
                {
                    mDatabase.resyncWithAppOps();
                    modifyAppLists();
                } else
                {
                    // Example: launchable apps {a, b, c} with database {a, x} leave {b, c}; if the
                    // resync adds b, newPackages becomes [b] and b joins the protected list
                    // without any system-flag check.
                    Set<String> tentativeUnprotectedApps = modifyAppLists();
                    if (!tentativeUnprotectedApps.isEmpty())
                    {
                        logger.debug("Found unprotected apps: {}", tentativeUnprotectedApps);
                        // resync database with appopps manager
                        mDatabase.resyncWithAppOps();
                        // list of apps in database
                        List<String> newPackages = new ArrayList<String>(
                                mDatabase.getAllAppPackages()
                        );
                        // retain only those that were unprotected earlier
                        newPackages.retainAll(tentativeUnprotectedApps);

                        for (String pkgName : newPackages)
                        {
                            logger.debug("Adding new app: {}", pkgName);
                            try
                            {
                                // A package that disappeared between the database read and this
                                // lookup throws NameNotFoundException and is skipped.
                                ApplicationInfo i = pm.getApplicationInfo(pkgName,
                                        PackageManager.GET_META_DATA);
                                w.protectedAppsPackages.add(i);
                            } catch (PackageManager.NameNotFoundException e)
                            {

                            }
                        }
                    }
                }
                return w;
            }

            @Override
            protected void onPostExecute(ApplicationInfoListsWrapper w)
            {
                // Order matters: the protected and system lists must be published before
                // SortAndDisplay3PL triggers onlyThisVersion, which iterates them.
                super.onPostExecute(w);
                (new SortAndDisplayProtected()).execute(w.protectedAppsPackages);
                (new SortAndDisplaySystem()).execute(w.systemAppsPackages);
                (new SortAndDisplay3PL()).execute();
            }

            // Returns the launchable packages the database does not know. It first collects every
            // installed package with a launch intent, then classifies each database package that
            // is still installed into the system or protected list and drops it from that set.
            // Database packages that are no longer installed are skipped.
            protected Set<String> modifyAppLists()
            {
                Set<String> tentativeUnprotectedApps = Sets.newHashSet();
                for (ApplicationInfo applicationInfo : pm
                        .getInstalledApplications(PackageManager.GET_META_DATA))
                {
                    if (pm.getLaunchIntentForPackage(applicationInfo.packageName) != null)
                    {
                        tentativeUnprotectedApps.add(applicationInfo.packageName);
                    }
                }
                // add data to list objects
                for (String pkgName : mDatabase.getAllAppPackages())
                {
                    try
                    {
                        ApplicationInfo i = pm.getApplicationInfo(pkgName,
                                PackageManager.GET_META_DATA);
                        // Example: a preinstalled package with FLAG_SYSTEM counts as system unless
                        // Util.isPredefinedProtectedApp names it, in which case it is listed as
                        // protected.
                        boolean isSystemApp =
                                ((i.flags & ApplicationInfo.FLAG_SYSTEM) != 0) && !Util.isPredefinedProtectedApp(pkgName);

                        if (isSystemApp)
                        {
                            w.systemAppsPackages.add(i);
                        } else
                        {
                            w.protectedAppsPackages.add(i);
                        }
                        tentativeUnprotectedApps.remove(pkgName);

                    } catch (PackageManager.NameNotFoundException e)
                    {

                    }
                }
                return tentativeUnprotectedApps;

            }
        }.execute();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(updateUIReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Rebuilds the three library lists off the UI thread, then refreshes the tabs and runs the
     * one-time reset. Its grouping matches refresh3pls, but it uses the task's own map and addNew,
     * which shadow the static ones, so each run starts from an empty map.
     */
    public class SortAndDisplay3PL extends AsyncTask<Void, Void, Void> {
        /**
         * The database handle is taken when the task is constructed on the UI thread, using the
         * application context.
         */
        App3PLMappingDatabase db = App3PLMappingDatabase.getInstance(getApplicationContext());
        Map<Integer, List<String>> map = new TreeMap<>(Collections.reverseOrder());
        @Override
        protected Void doInBackground(Void... v) {
            // The full list is reassigned here, replacing the empty list populatePackages created.
            protectedThirdPartyLibList = mDatabase.getAllThirdPartyLibs();
            thirdPartyLibsInUse = new ArrayList<>();

            for (String thirdPartyName : protectedThirdPartyLibList) {
                ArrayList<String> appsUsingLib = db.getAppsFor3PL(thirdPartyName);
                // Libraries with a null or empty app list never enter the map, so they end up in
                // thirdPartyLibsNotInUse.
                if (appsUsingLib != null && appsUsingLib.size() > 0) addNew(appsUsingLib.size(), thirdPartyName);
            }

            // Sorting each bucket alphabetically orders ties within one count; walking the map in
            // descending key order then flattens it. Example: libs A and C used by 3 apps and B by
            // 1 give {3: [A, C], 1: [B]} and an in-use list of [A, C, B].
            for (Map.Entry<Integer, List<String>> entry : map.entrySet()) {
                Collections.sort(entry.getValue());
            }

            for (Map.Entry<Integer, List<String>> entry : map.entrySet()) {
                for (String pkgName : entry.getValue()) {
                    thirdPartyLibsInUse.add(pkgName);
                }
            }

            // The not-in-use list is copied before the full list is sorted and then sorted itself;
            // removeAll drops every occurrence of each in-use name.
            thirdPartyLibsNotInUse = new ArrayList<>(protectedThirdPartyLibList);
            thirdPartyLibsNotInUse.removeAll(thirdPartyLibsInUse);
            Collections.sort(protectedThirdPartyLibList);
            Collections.sort(thirdPartyLibsNotInUse);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mTabAdapter.notifyDataSetChanged();
            // The last of the three list tasks on the serial executor, so every list is filled.
            onlyThisVersion();
        }

        /**
         * Appends the name to the bucket for its count, creating the bucket on first use.
         */
        private void addNew(int key, String value){
            List<String> data = map.get(key);
            if (data == null) {
                data = new ArrayList<>();
                data.add(value);
                map.put(key, data);
            } else {
                data.add(value);
            }
        }
    }

    /**
     * Adds a 3PL to the map under the number of apps using it
     * @param key num of apps using a 3PL
     * @param value 3PL lib
     */
    private static void addNew(int key, String value){
        List<String> data = map.get(key);
        if (data == null) {
            data = new ArrayList<>();
            data.add(value);
            map.put(key, data);
        } else {
            data.add(value);
        }
    }

    /**
     * Static form of the library grouping that any context can call. It opens the permission
     * database if no activity has done so, and clears the shared map first so counts from an
     * earlier call don't carry over. It runs on the caller's thread and notifies no adapter.
     */
    public static void refresh3pls(Context mContext) {
        App3PLMappingDatabase db = App3PLMappingDatabase.getInstance(mContext);
        if(mDatabase == null) {
            mDatabase = OpsPermissionDatabase.getInstance(mContext);
        }
        map.clear();
        protectedThirdPartyLibList = mDatabase.getAllThirdPartyLibs();
        thirdPartyLibsInUse = new ArrayList<>();
        for (String thirdPartyName : protectedThirdPartyLibList) {
            ArrayList<String> appsUsingLib = db.getAppsFor3PL(thirdPartyName);
            if (appsUsingLib != null && appsUsingLib.size() > 0) addNew(appsUsingLib.size(), thirdPartyName);
        }
        for (Map.Entry<Integer, List<String>> entry : map.entrySet()) {
            Collections.sort(entry.getValue());
        }
        for (Map.Entry<Integer, List<String>> entry : map.entrySet()) {
            for (String pkgName : entry.getValue()) {
                thirdPartyLibsInUse.add(pkgName);
            }
        }
        thirdPartyLibsNotInUse = new ArrayList<>(protectedThirdPartyLibList);
        thirdPartyLibsNotInUse.removeAll(thirdPartyLibsInUse);
        Collections.sort(protectedThirdPartyLibList);
        Collections.sort(thirdPartyLibsNotInUse);
    }

    /**
     * Sorts system apps by label, appends their package names to the shared list, drops three
     * fixed packages and reports whether the list ended up empty.
     */
    private class SortAndDisplaySystem extends AsyncTask<ArrayList<ApplicationInfo>, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(ArrayList<ApplicationInfo>... params)
        {
            if (params.length != 1)
            {
                logger.error("invalid args to SortAndDisplayProtected");
                return null;
            }
            ArrayList<ApplicationInfo> systemAppsPackages = params[0];
            Collections.sort(systemAppsPackages, new Comparator<ApplicationInfo>()
            {
                @Override
                public int compare(ApplicationInfo lhs, ApplicationInfo rhs)
                {
                    CharSequence lhsAppName = pm.getApplicationLabel(lhs);
                    CharSequence rhsAppName = pm.getApplicationLabel(rhs);
                    if (lhs == null && rhs == null)
                    {
                        return lhs.packageName.toLowerCase()
                                .compareTo(rhs.packageName.toLowerCase());
                    }
                    else if (lhs != null && rhs == null)
                    {
                        return -1;
                    }
                    else if (lhs == null)
                    {
                        return 1;
                    } else
                    {
                        // Labels are compared without lowercasing, so uppercase letters sort
                        // before lowercase ones: "Zoom" comes before "apple".
                        return lhsAppName.toString().compareTo(rhsAppName.toString());
                    }
                }
            });
            for (ApplicationInfo ai : systemAppsPackages)
            {
                systemAppPackageNameList.add(ai.packageName);
            }

            try
            {
                String[] packagesToRemove = new String[]{
                        PMPUtil.getPMPPackageName(), "de.robv.android.xposed.installer",
                        "eu.chainfire.supersu"};
                for (String packageToRemove : packagesToRemove)
                {
                    // List.remove drops only the first matching entry; a package that is not in
                    // the list is a no-op.
                    systemAppPackageNameList.remove(packageToRemove);
                }
            } catch (Exception e)
            {
                logger.error("Can't remove either PMP, xposed, or SuperSU", e);
            }

            return systemAppPackageNameList.size() == 0;

        }

        @Override
        protected void onPostExecute(Boolean isEmpty)
        {
            super.onPostExecute(isEmpty);
            mTabAdapter.notifyDataSetChanged();
            // An empty system list sends the user to the installation diagnosis page after the
            // tabs refresh.
            if (isEmpty)
            {
                Intent intent = new Intent(getApplicationContext(),
                        DiagnoseInstallationPage.class);
                MainActivity.this.startActivity(intent);
            }
        }
    }


    /**
     * Same flow as the system task, for protected apps, but both labels are lowercased before
     * comparing, so "apple" sorts before "Zoom". It reports nothing back and only refreshes the
     * tabs.
     */
    private class SortAndDisplayProtected extends AsyncTask<ArrayList<ApplicationInfo>, Void, Void>
    {
        @Override
        protected Void doInBackground(ArrayList<ApplicationInfo>... params)
        {
            if (params.length != 1)
            {
                logger.error("invalid args to SortAndDisplayProtected");
                return null;
            }
            ArrayList<ApplicationInfo> protectedAppsPackages = params[0];
            Collections.sort(protectedAppsPackages, new Comparator<ApplicationInfo>()
            {
                @Override
                public int compare(ApplicationInfo lhs, ApplicationInfo rhs)
                {
                    return pm.getApplicationLabel(lhs).toString().toLowerCase()
                            .compareTo(pm.getApplicationLabel(rhs).toString().toLowerCase());
                }
            });
            for (ApplicationInfo ai : protectedAppsPackages)
            {
                protectedAppPackageNameList.add(ai.packageName);
            }
            try
            {
                String[] packagesToRemove = new String[]{
                        PMPUtil.getPMPPackageName(), "de.robv.android.xposed.installer",
                        "eu.chainfire.supersu"};
                for (String packageToRemove : packagesToRemove)
                {
                    protectedAppPackageNameList.remove(packageToRemove);
                }
            } catch (Exception e)
            {
                logger.error("Can't remove either PMP, xposed, or SuperSU", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            mTabAdapter.notifyDataSetChanged();
        }
    }
}
