/*
 * Keeps the permission modes for each app and each third-party library, loads them from private
 * serialized files on creation and merges them with the op entries AppopsManager reports. A write
 * for an ordinary package updates allApplicationsSettings and, when a uid is known for that
 * package, pushes a mode to AppopsManager. Library modes are kept under the matching prefix and
 * stay local. Reads return mode 2 when nothing is stored. allApplicationsSettings and
 * allThirdPartyLibsSettings also serve as the locks for their own data, and each storeMode ends by
 * rewriting every file through backupData.
 */
package org.ixnerio.pmpandroid.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.appops.AppopsManager;
import org.ixnerio.appops.AppopsManagerRemoteStub;
import org.ixnerio.pmpandroid.AppSettings;
import org.ixnerio.pmpandroid.InitActivity;
import org.ixnerio.pmpandroid.PrefixTree;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.ixnerio.pmpandroid.util.ThirdPartyLibUtil;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.PackageSettings;

/**
 * getInstance hands out one shared instance, so all callers work on the same maps and the same
 * AppopsManager.
 */
public class OpsPermissionDatabase {

    private final Context mContext;

    /**
     * Only getInstance assigns this, under initializationLock, and only while it is still null.
     */
    private static OpsPermissionDatabase singleton;
    private static final Object initializationLock = new Object();
    private static final Logger logger = LoggerFactory.getLogger(OpsPermissionDatabase.class);

    /**
     * Private file names, one per serialized structure, read by loadLists and written by
     * backupData.
     */
    private static final String UIDS = "uidMap";
    private static final String PACKAGE_PREFIXES = "packagePrefixes";
    private static final String APPLICATION_SETTINGS = "appSettings";
    private static final String PMP_PREF_STORAGE_TAG = "pmpPrefStorage";
    private static final String THIRD_PARTY_PREFIX_TO_NAME = "prefixToName";
    private static final String THIRD_PARTY_APP_SETTINGS = "thirdPartyAppSettings";
    private static final String PURPOSE_SETTINGS = "purposeSettings";
    public static final int GROUP_ALLOW = 4;
    public static final int GROUP_DENY = 5;
    public static final int GROUP_FAKE = 6;
    public static final int SELECTED_FROM_DEFAULT_INSTALLS = -1;
    public static final int SELECTED_FROM_INSIDE_APP = 0;
    public static final int SELECTED_FROM_NOTIFICATIONS = 1;
    public static final int SELECTED_FROM_GLOBAL_RESET = 2;
    public static final int SELECTED_FROM_GLOBAL_ALLOW = 3;

    private final PackageManager mPackageManager;

    /**
     * Maps a package name to the uid AppopsManager reported. store only calls AppopsManager for
     * packages found here, so a package with no entry gets a local-only mode.
     */
    private HashMap<String, Integer> packageNamesToUid;
    /**
     * Maps a package name to its op-to-mode settings. The map is also the monitor for reads and
     * writes of ordinary packages, and getLock hands it out.
     */
    private HashMap<String, AppSettings> allApplicationsSettings;

    // saved data
    private PrefixTree thirdPartyPrefixes;
    /**
     * Maps a library prefix to its display name. isThirdPartyLibraryKey checks these keys exactly,
     * while lookups by full package name go through thirdPartyPrefixes.
     */
    private HashMap<String, String> thirdPartyPackagePrefixToName;
    /**
     * Holds the modes for each library, keyed by the prefix that matched rather than by the full
     * package name. The map is also the monitor for third-party reads and writes.
     */
    private HashMap<String, AppSettings> allThirdPartyLibsSettings;
    private HashMap<String, ArrayList<String>> all3plPurposes;


    private final AppopsManager mAppopsManager;
    /**
     * loadLists must run first, because mergeWithAppops reads and extends the maps and the tree
     * that loadLists puts in the fields.
     */
    private OpsPermissionDatabase(Context context, AppopsManager manager) {
        mContext = context;
        mAppopsManager = manager;
        mPackageManager = mContext.getPackageManager();
        mContext.getSharedPreferences(PMP_PREF_STORAGE_TAG, Context.MODE_PRIVATE);

        // load previous saved data (local map)
        loadLists();

        // merge with latest appops data
        mergeWithAppops();
    }

    /**
     * The context passed on the first call is kept for the life of the instance, and contexts
     * passed later are ignored. The AppopsManagerRemoteStub is created only once, here.
     */
    public static OpsPermissionDatabase getInstance(Context context) {
        synchronized (initializationLock) {
            if (singleton == null) {
                singleton = new OpsPermissionDatabase(context, new AppopsManagerRemoteStub());
            }
            return singleton;
        }
    }

    public void setThirdPartyPackageNames(HashMap<String, String> newThirdPartyPackageInfo) {
        // When the name map and the prefix tree disagree in size, all third-party state (names,
        // prefixes, their settings and purposes) is dropped, so the two are rebuilt together from
        // the incoming data. The library settings map is emptied under its lock, as it is the lock
        // the other paths take.
        if(thirdPartyPackagePrefixToName.size() != thirdPartyPrefixes.getSize()){
            thirdPartyPackagePrefixToName = Maps.newHashMap();
            thirdPartyPrefixes = new PrefixTree();
            synchronized (allThirdPartyLibsSettings) {
                allThirdPartyLibsSettings.clear();
            }
            all3plPurposes = Maps.newHashMap();
        }

        // Null or empty input keeps the names and prefixes already held, even when the reset above
        // has just emptied them.
        if (newThirdPartyPackageInfo == null ||newThirdPartyPackageInfo.size() == 0){
            logger.debug("could not find/load more third party packages. Using the saved ones");
        } else {
            // An incoming prefix replaces any saved name under the same key and is added to the
            // tree, so later package names can match it.
            for (String prefix : newThirdPartyPackageInfo.keySet()){
                thirdPartyPackagePrefixToName.put(prefix, newThirdPartyPackageInfo.get(prefix));
                thirdPartyPrefixes.add(prefix);
            }
        }

    }

    /**
     * isThirdPartyLibraryKey needs the exact prefix key, so a library's full package name falls
     * through to the application map. The result is null when nothing is stored under the key.
     */
    public AppSettings getSavedSettings(String pkgName) {
        AppSettings settings;
        if (isThirdPartyLibraryKey(pkgName) ) {
            synchronized (allThirdPartyLibsSettings) {
                settings = allThirdPartyLibsSettings.get(pkgName);
            }
        } else {
            // get saved settings
            synchronized (allApplicationsSettings) {
                settings = allApplicationsSettings.get(pkgName);
            }
        }
        return settings;
    }

    /**
     * The lock is chosen by whether the tree holds a prefix for pkgName. getModeNoLock then does
     * its own prefix match to pick the map it reads.
     */
    public int getMode(String pkgName, int op) {
        int retVal;
        if (thirdPartyPrefixes.hasPrefixInTree(pkgName)) {
            synchronized (allThirdPartyLibsSettings) {
                retVal = getModeNoLock(pkgName, op);
            }
        } else {
            synchronized (allApplicationsSettings) {
                retVal = getModeNoLock(pkgName, op);
            }
        }
        return retVal;
    }

    /**
     * Returns null when no prefix matches, and storeMode and getModeNoLock treat null as "ordinary
     * package".
     */
    public String getThirdPartyLibraryPrefix(String packageName) {
        return thirdPartyPrefixes.getMatchingPrefix(packageName);
    }

    public boolean isThirdPartyLibraryKey(String key) {
        return thirdPartyPackagePrefixToName.containsKey(key);
    }

    /**
     * Two or fewer entries count as lost state. Each basic library name that matches a tree prefix
     * then gets an empty AppSettings under that prefix, unless one is already there, and names
     * with no matching prefix are skipped. The returned list is a new copy of the keys.
     */
    public List<String> getAllThirdPartyLibs() {
        if (allThirdPartyLibsSettings.size()<=2){
            // this is erroneous situation.
            // put base 3pl names manually
            logger.info("Resetting the 3PLs..");

            List<String> defaultThirdPartyLibs = Lists.newArrayList(ThirdPartyLibUtil.getBasic3PLNames().keySet());
            for (String packageName : defaultThirdPartyLibs) {
                synchronized (allThirdPartyLibsSettings) {
                    String prefixMatch = thirdPartyPrefixes.getMatchingPrefix(packageName);
                    if (prefixMatch != null &&
                            allThirdPartyLibsSettings.get(prefixMatch) == null) {
                        allThirdPartyLibsSettings.put(prefixMatch, new AppSettings());
                    }
                }
            }
        }
        return Lists.newArrayList(allThirdPartyLibsSettings.keySet());
    }

    /**
     * A library display name takes precedence over an installed-app label. Any other key gets the
     * PackageManager label, or null when the package is not installed.
     */
    public String getCommonName(String packageKey) {
        String retVal;
        if (thirdPartyPackagePrefixToName.containsKey(packageKey)) {
            retVal = thirdPartyPackagePrefixToName.get(packageKey);
        } else {
            retVal = null;
            try {
                ApplicationInfo ai = mPackageManager.getApplicationInfo(packageKey, PackageManager.GET_META_DATA);
                if (ai != null) {
                    return mPackageManager.getApplicationLabel(ai).toString();
                }
            } catch(PackageManager.NameNotFoundException exception) {
                logger.warn("Package Name not found.. Expected behavior in some cases");
            }
        }
        return retVal;
    }

    /**
     * Returns true only when the package had no settings yet. A new non-system package gets mode 0
     * for the wifi and mobile data ops when the IsFirewallEnabled preference is true. store
     * reaches AppopsManager only if the uid is already known, which is why mergeWithAppops records
     * the uid before calling this.
     */
    public boolean addPackage(String pkgName) {
        boolean retValue = false;
        synchronized (allApplicationsSettings) {
            if (allApplicationsSettings.get(pkgName) == null) {
                allApplicationsSettings.put(pkgName, new AppSettings());
                retValue = true;
            }
        }
        if(retValue && !Util.isSystemApp(mContext, pkgName)) {
            // if the APP is freshly added, immediately set the firewall
            // restrictions
            // cheap firewall, also check if the firewall is enabled
            if(SharedPrefUtil.getBool(mContext, "IsFirewallEnabled", false)) {
                store(pkgName, OpsUtil.getWifiOpNumber(), 0);
                store(pkgName, OpsUtil.getMobileDataOpNumber(), 0);
            }
        }
        return retValue;
    }

    /**
     * Drops the settings and the uid together under the application-map lock. No backup is
     * written, so the saved files keep the package until the next backupData.
     */
    public void removePackage(String pkgName) {
        synchronized (allApplicationsSettings) {
            allApplicationsSettings.remove(pkgName);
            packageNamesToUid.remove(pkgName);
        }
    }

    /**
     * A library package is stored under its matching prefix only, with no AppopsManager call. Any
     * other package is created if needed, then stored and pushed. Every call ends with backupData,
     * which rewrites all six files.
     */
    public void storeMode(String packageName, int op, int newMode) {
        String prefixMatch = thirdPartyPrefixes.getMatchingPrefix(packageName);
        if (prefixMatch != null) {
            synchronized (allThirdPartyLibsSettings) {
                if (allThirdPartyLibsSettings.get(prefixMatch) == null) {
                    allThirdPartyLibsSettings.put(prefixMatch, new AppSettings());
                }
                allThirdPartyLibsSettings.get(prefixMatch).put(op, newMode);
            }
        } else {
            addPackage(packageName);
            store(packageName, op, newMode);
        }
        backupData();
    }

    /**
     * Expects an entry for pkgName, such as addPackage creates. The local map keeps the mode as
     * given, but AppopsManager receives 0 for modes 0, 2 and 3 and 1 for mode 1, and any other
     * mode is kept only locally. For example, storing 2 keeps 2 locally and sends 0.
     */
    private void store(String pkgName, int op, int mode) {
        synchronized (allApplicationsSettings) {
            allApplicationsSettings.get(pkgName).put(op, mode);
            // if the package is not there in the uid mapping,
            // do not write to appops
            if (packageNamesToUid.get(pkgName) != null) {
                try {
                    switch (mode) {
                        case 0:
                            mAppopsManager.setMode(op, packageNamesToUid.get(pkgName), pkgName,
                                    0);
                            break;
                        case 2:
                        case 3:
                            mAppopsManager.setMode(op, packageNamesToUid.get(pkgName), pkgName,
                                    0);
                            break;
                        case 1:
                            mAppopsManager.setMode(op, packageNamesToUid.get(pkgName), pkgName,
                                    1);
                        default:
                    }
                } catch (IOException e) {
                    logger.error("did not store {}, op: {}", pkgName, String.valueOf(op));
                }
            }
        }
    }

    // stores without the lock. MUST acquire the lock before calling this
    // except when changing values from create database
    // data inconsistencies must be checked before changing values of the map.
    private void storeNoLock( String pkgName, int op, int mode) {
        // Unlike store, any mode is sent to AppopsManager as 0, while the local map keeps the
        // given value.
        allApplicationsSettings.get(pkgName).put(op, mode);
        // if the package is not there in the uid mapping,
        // do not write to appops
        if (packageNamesToUid.get(pkgName) != null) {
            try {
                mAppopsManager.setMode(op, packageNamesToUid.get(pkgName), pkgName,
                        0);
            } catch (IOException e) {
                logger.error("did not store {}, op: {}", pkgName, String.valueOf(op));
            }
        }
    }


    /**
     * Removes the wifi and mobile data ops, so getModeNoLock returns 2 for them afterwards. The
     * method locks this object, not the application map. A package with no settings throws
     * NullPointerException, which syncOutFirewallPermissions catches.
     */
    private synchronized void deleteFirewallMode(String pkgName) {
        AppSettings s = allApplicationsSettings.get(pkgName);
        s.remove(OpsUtil.getMobileDataOpNumber());
        s.remove(OpsUtil.getWifiOpNumber());
    }


    /**
     * Same lock and precondition as deleteFirewallMode, for a single op.
     */
    private synchronized void deleteMode(String pkgName, int op) {
        AppSettings s = allApplicationsSettings.get(pkgName);
        s.remove(op);
    }


    /**
     * Returns the map's own key set view, so later additions and removals show through it.
     */
    public Set<String> getAllAppPackages() {
        return allApplicationsSettings.keySet();
    }

    /**
     * Runs the merge under this object's monitor, the same one backupData takes, so a backup
     * cannot run in the middle of a resync.
     */
    public synchronized void resyncWithAppOps() {
        mergeWithAppops();
    }


    /**
     * Repeats the whole pass until getAllPackages returns without an IOException, logging each
     * failure, with no retry limit. Each entry names one package and one op. The uid is recorded
     * only the first time a package is seen. An op with no stored mode gets 0 for system apps and
     * 2 for others, and modes already stored are kept.
     */
    private void mergeWithAppops() {
        logger.info("Entering merge with appops");
        while(true) {
            try {
                List<PackageSettings> packageList = mAppopsManager.getAllPackages();
                if (packageList != null) {
                    for (PackageSettings s : packageList) {
                        // Recording the uid before addPackage lets the firewall writes inside
                        // addPackage reach AppopsManager for a new package.
                        if (packageNamesToUid.get(s.getPkgName()) == null) {
                            packageNamesToUid.put(s.getPkgName(), s.getUid());
                        }
                        boolean retVal = addPackage(s.getPkgName());
                        // addPackage has just made sure an entry exists, so this lookup finds the
                        // package's settings.
                        AppSettings packageSettingsMap = allApplicationsSettings.get(s.getPkgName());
                        if (retVal) {
                            // one package added to the master list for the first time
                            // initalize with the default on Android with a special case for system apps
                            if (Util.isSystemApp(mContext, s.getPkgName())) {
                                packageSettingsMap.put(s.getOp(), 0);
                            } else {
                                packageSettingsMap.put(s.getOp(), 2);
                            }
                        } else {
                            // case where some permission for the package is missing
                            if (packageSettingsMap.get(s.getOp()) == null) {
                                if (Util.isSystemApp(mContext, s.getPkgName())) {
                                    packageSettingsMap.put(s.getOp(), 0);
                                } else {
                                    packageSettingsMap.put(s.getOp(), 2);
                                }
                            }
                        }
                    }
                }
                logger.info("Exiting merge with appops");
                break;
            } catch (IOException e) {
                logger.error("Error merging with appops", e);
            }
        }
    }



    /**
     * For each non-system package whose settings lack the wifi op, sets the wifi and mobile data
     * ops to 0 through storeMode, so each such package triggers two full backups. An IOException
     * restarts the pass from the first package. A null list returns false, and so does a
     * NullPointerException, such as from a package missing from the local map.
     */
    public boolean resyncFirewallPermissions() {
        boolean isSuccess = false;
        logger.info("Entering resync default permissions");
        while(true) {
            try {
                List<PackageSettings> packageList = mAppopsManager.getAllPackages();
                if (packageList != null) {
                    for (PackageSettings s : packageList) {
                        String packageName = s.getPkgName();

                        if(!Util.isSystemApp(mContext, packageName)) {
                            AppSettings packageSettingsMap = allApplicationsSettings.get(packageName);

                            // Only the wifi op is checked, so a package with wifi set and mobile
                            // data unset is left unchanged.
                            if(packageSettingsMap.get(OpsUtil.getWifiOpNumber()) == null) {
                                // set the restriction
                                storeMode(packageName, OpsUtil.getWifiOpNumber(), 0);
                                storeMode(packageName, OpsUtil.getMobileDataOpNumber(), 0);
                            }
                        }
                    }
                    // Success means the list was read, even if it held no non-system packages.
                    isSuccess = true;
                    logger.error("Exiting resyncing default permissions");
                    break;
                } else {
                    isSuccess = false;
                    break;
                }
            } catch (IOException e) {
                logger.error("Error resyncing with appops {}", e);
            } catch (NullPointerException e) {
                logger.error("Null pointer exception.. {}", e);
                isSuccess = false;
                break;
            }
        }
        return isSuccess;
    }
    /**
     * Runs the same pass as the no-argument version and also advances the setup progress from 30,
     * spreading 80 points over all listed packages. Only non-system packages add a step.
     */
    public boolean resyncFirewallPermissions(InitActivity.Setup setup) {
        boolean isSuccess = false;
        logger.info("Entering resync default permissions");
        float progress = 30;
        while(true) {
            try {
                List<PackageSettings> packageList = mAppopsManager.getAllPackages();
                if (packageList != null) {
                    int totalPacks = packageList.size();
                    // An empty list gives an infinite step, which is never used because the loop
                    // does not run.
                    float change = 80/(float)totalPacks;
                    logger.info("Change: " + Float.toString(change));
                    for (PackageSettings s : packageList) {
                        String packageName = s.getPkgName();

                        if(!Util.isSystemApp(mContext, packageName)) {
                            AppSettings packageSettingsMap = allApplicationsSettings.get(packageName);

                            if(packageSettingsMap.get(OpsUtil.getWifiOpNumber()) == null) {
                                // set the restriction
                                storeMode(packageName, OpsUtil.getWifiOpNumber(), 0);
                                storeMode(packageName, OpsUtil.getMobileDataOpNumber(), 0);
                            }
                            progress += change;
                            // When the fraction is .5 or more, progress snaps up to the next whole
                            // number and later steps build on that. Example with 3 packages, all
                            // non-system: the step is 26.67, so progress goes 56.67 to 57, then
                            // 83.67 to 84, then 110.67 to 111.
                            int rounded = Math.round(progress);
                            if(rounded > (int)progress) {
                                progress = (float)rounded;
                            }
                            logger.info("Progress: " + Float.toString(progress));
                            // setup receives the integer part after the snap, so 56.4 would be
                            // reported as 56.
                            setup.doProgress((int)progress);
                        }

                    }
                    isSuccess = true;
                    logger.error("Exiting resyncing default permissions");
                    break;
                } else {
                    isSuccess = false;
                    break;
                }
            } catch (IOException e) {
                logger.error("Error resyncing with appops {}", e);
            } catch (NullPointerException e) {
                logger.error("Null pointer exception.. {}", e);
                isSuccess = false;
                break;
            }
        }
        return isSuccess;
    }


    /**
     * Removes the wifi and mobile data modes from every non-system package AppopsManager lists.
     * Nothing is sent to AppopsManager and no backup is written. Retries and return values follow
     * resyncFirewallPermissions.
     */
    public boolean syncOutFirewallPermissions() {
        boolean isSuccess = false;
        logger.info("Syncing out default permissions");
        while(true) {
            try {
                List<PackageSettings> packageList = mAppopsManager.getAllPackages();
                if (packageList != null) {
                    for (PackageSettings s : packageList) {
                        String packageName = s.getPkgName();

                        if(!Util.isSystemApp(mContext, packageName)) {
                            deleteFirewallMode(packageName);
                        }
                    }
                    isSuccess = true;
                    logger.error("Exiting sync out firewall permissions");
                    break;
                } else {
                    isSuccess = false;
                    break;
                }
            } catch (IOException e) {
                logger.error("Error resyncing with appops {}", e);
            } catch (NullPointerException e) {
                logger.error("Null pointer exception.. {}", e);
                isSuccess = false;
                break;
            }
        }
        return isSuccess;
    }

    /**
     * Progress is computed as in resyncFirewallPermissions(Setup).
     */
    public boolean syncOutFirewallPermissions(InitActivity.Setup setup) {
        boolean isSuccess = false;
        logger.info("Syncing out default permissions");
        float progress = 30;
        while(true) {
            try {
                List<PackageSettings> packageList = mAppopsManager.getAllPackages();
                if (packageList != null) {
                    int totalPacks = packageList.size();
                    float change = 80/(float)totalPacks;
                    for (PackageSettings s : packageList) {
                        String packageName = s.getPkgName();

                        if(!Util.isSystemApp(mContext, packageName)) {
                            deleteFirewallMode(packageName);

                            progress += change;
                            int rounded = Math.round(progress);
                            if(rounded > (int)progress) {
                                progress = (float)rounded;
                            }
                            logger.info("Progress: " + Float.toString(progress));
                            setup.doProgress((int)progress);
                        }
                    }
                    isSuccess = true;
                    logger.error("Exiting sync out firewall permissions");
                    break;
                } else {
                    isSuccess = false;
                    break;
                }
            } catch (IOException e) {
                logger.error("Error resyncing with appops {}", e);
            } catch (NullPointerException e) {
                logger.error("Null pointer exception.. {}", e);
                isSuccess = false;
                break;
            }
        }
        return isSuccess;
    }

    /**
     * Takes no lock and expects settings to exist for the package. The storeNoLock comment asks
     * the caller to hold getLock. Only the wifi op is checked before both ops are set.
     */
    public void resyncPermission(PackageSettings s) {
        String packageName = s.getPkgName();
        AppSettings packageSettingsMap = allApplicationsSettings.get(packageName);

        if(packageSettingsMap.get(OpsUtil.getWifiOpNumber()) == null) {
            // set the restriction

            storeNoLock(packageName, OpsUtil.getWifiOpNumber(), 0);
            storeNoLock(packageName, OpsUtil.getMobileDataOpNumber(), 0);
        }
    }


    /**
     * Each file loads on its own, and a missing or unreadable file leaves an empty map or tree in
     * its place, so a first run starts with empty state.
     */
    @SuppressWarnings("unchecked")
    private void loadLists() {
        packageNamesToUid = (HashMap<String, Integer>) loadFromFile(UIDS);
        if (packageNamesToUid == null) {
            packageNamesToUid = Maps.newHashMap();
            logger.info("Created a new uid mapping");
        }
        allApplicationsSettings = (HashMap<String, AppSettings>) loadFromFile(APPLICATION_SETTINGS);
        if (allApplicationsSettings == null) {
            allApplicationsSettings = Maps.newHashMap();
            logger.info("Created a new pkg to setting mapping");
        }
        thirdPartyPrefixes = (PrefixTree) loadFromFile(PACKAGE_PREFIXES);
        if (thirdPartyPrefixes == null) {
            thirdPartyPrefixes = new PrefixTree();
            logger.info("created new adPackages set");
        }
        allThirdPartyLibsSettings = (HashMap<String, AppSettings>) loadFromFile(THIRD_PARTY_APP_SETTINGS);
        if (allThirdPartyLibsSettings == null) {
            allThirdPartyLibsSettings = Maps.newHashMap();
        }
        thirdPartyPackagePrefixToName = (HashMap<String, String>) loadFromFile(
                THIRD_PARTY_PREFIX_TO_NAME);
        if (thirdPartyPackagePrefixToName == null) {
            thirdPartyPackagePrefixToName = Maps.newHashMap();
        }
        all3plPurposes = (HashMap<String, ArrayList<String>>) loadFromFile(PURPOSE_SETTINGS);
        if (all3plPurposes == null) {
            all3plPurposes = Maps.newHashMap();
        }
    }

    /**
     * openFileInput reports a missing file as FileNotFoundException, an IOException, so it returns
     * null just like an unreadable file. ClassNotFoundException also returns null, without
     * logging.
     */
    private Object loadFromFile(String file) {
        ObjectInputStream reader;
        Object o;
        try (FileInputStream f = mContext.openFileInput(file)) {
            if (f == null) {
                return null;
            }
            reader = new ObjectInputStream(f);
            o = reader.readObject();
            reader.close();
            return o;
        } catch (IOException e) {
            logger.info("Could not load the file " + file);
        } catch (ClassNotFoundException e) {

        }
        return null;
    }

    /**
     * Callers synchronize on this object to share the monitor used by store, addPackage and
     * removePackage, for example around getModeNoLock or resyncPermission.
     */
    public Object getLock() {
        return allApplicationsSettings;
    }

    /**
     * Takes no lock; getMode wraps it. A package name that matches a library prefix reads that
     * prefix's settings, and any other name reads its own. A missing entry and a missing op both
     * give 2.
     */
    public int getModeNoLock(String pkgName, int op) {
        int modeToReturn;
        String prefix = thirdPartyPrefixes.getMatchingPrefix(pkgName);
        if (prefix != null) {
            AppSettings storedSettings = allThirdPartyLibsSettings.get(prefix);
            // return the saved settings.
            if (storedSettings != null) {
                Integer result = storedSettings.get(op);
                modeToReturn = (result != null) ? result : 2;
            } else {
                modeToReturn = 2;
            }
        } else {
            // get saved settings
            AppSettings storedSettings = allApplicationsSettings.get(pkgName);
            if (storedSettings != null) {
                Integer result = storedSettings.get(op);
                modeToReturn = (result != null) ? result : 2;
            } else {
                modeToReturn = 2;
            }
        }
        return modeToReturn;
    }

    /**
     * Does the same as backupData.
     */
    public void shutdown() {
        backupData();
    }

    /**
     * Files are written in this order. The first failure skips the ones after it. Each map is
     * written under the lock its writers take; the instance lock comes first, as in
     * resyncWithAppOps.
     */
    public synchronized void backupData() {
        // Any exception, including one from serialization, is logged and not rethrown, so callers
        // cannot tell whether the files were written.
        try {
            synchronized (allApplicationsSettings) {
                backup(packageNamesToUid, UIDS);
                backup(allApplicationsSettings, APPLICATION_SETTINGS);
            }
            backup(thirdPartyPrefixes, PACKAGE_PREFIXES);
            backup(thirdPartyPackagePrefixToName, THIRD_PARTY_PREFIX_TO_NAME);
            synchronized (allThirdPartyLibsSettings) {
                backup(allThirdPartyLibsSettings, THIRD_PARTY_APP_SETTINGS);
            }
            backup(all3plPurposes, PURPOSE_SETTINGS);
        } catch (Exception e) {
            logger.error("error backing up data", e);
        }
    }


    /**
     * Rewrites the whole file in app-private storage. try-with-resources closes both streams even
     * when writeObject throws.
     */
    private synchronized void backup(Object obj, String fileName) throws IOException {
        try (FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(fos)) {
            out.writeObject(obj);
        }
    }

    /**
     * Leaves out all third-party state.
     */
    @Override
    public String toString() {
        return "OpsPermissionDatabase [packageNamesToUid=" + packageNamesToUid + ", all="
                + allApplicationsSettings + ", mContext=" +
                mContext + ", mAppopsManager=" + mAppopsManager + "]";
    }

}
