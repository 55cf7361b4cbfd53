/*
 * Keeps each app's and each third-party library's op modes in memory, loads them from private
 * files on construction, and writes them back from backupData. After loading, the constructor
 * merges in AppOps' package list. storeMode sends a package to the library map if a known prefix
 * matches it, otherwise to the app map, and pushes classic ops to AppOps. getMode reads the stored
 * mode back, falling back to 2. Each of the two settings maps is its own lock, and the app-map
 * lock also guards the uid map.
 */
package org.ixnerio.pmpandroid;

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
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.appops.AppopsManager;
import org.ixnerio.appops.AppopsManagerRemoteStub;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pojos.PackageSettings;

/**
 * The Permissions Manager uses two bits of information. The standard Android
 * installation data + the information from AppOps.
 *
 */

public class OpsPermissionDatabase {

	private static final Logger logger = LoggerFactory.getLogger(OpsPermissionDatabase.class);

	/**
	 * Created lazily by getInstance while holding initializationLock, so concurrent first calls
	 * build only one instance.
	 */
	private static OpsPermissionDatabase singleton;
	private static final Object initializationLock = new Object();

	private final PackageManager mPackageManager;

	private final Random random;
	private static final String PMP_PREF_STORAGE_TAG = "pmpPrefStorage";

    /**
     * These values are stored as modes; mergeWithAppops fills missing ops with
     * SELECTED_FROM_GLOBAL_RESET (2), the same value getModeNoLock returns when nothing is stored.
     */
    public static final int SELECTED_FROM_INSIDE_APP=0;
    public static final int SELECTED_FROM_NOTIFICATIONS=1;
    public static final int SELECTED_FROM_GLOBAL_RESET=2;
    public static final int SELECTED_FROM_GLOBAL_ALLOW=3;
    public static final int SELECTED_FROM_DEFAULT_INSTALLS=-1;

	public static final int  GROUP_ALLOW=4;
	public static final int  GROUP_DENY=5;
	public static final int  GROUP_FAKE=6;

	// One in this many storeMode calls triggers a backup
	public static final int BACKUP_COINFLIP_INVERSE=10;
	
	
	/** Third-party library package prefixes mapped to their display names.
	 * The keys are also used as the keys for the libraries' settings.
	 */
	private HashMap<String, String> thirdPartyPackagePrefixToName;
	
	/** Contains the prefixes for all the keys used in
	 * the above table.
	 */
	private PrefixTree thirdPartyPrefixes;
	
	
	
	private final Context mContext;
	private final AppopsManager mAppopsManager;

	// file names used for backup
	private static final String UIDS="uidMap";
	/**
	 * Private file names written by backupData and read back by loadLists; renaming one orphans
	 * the data already saved under it.
	 */
	private static final String APPLICATION_SETTINGS= "appSettings";
	private static final String THIRD_PARTY_APP_SETTINGS="thirdPartyAppSettings";

	private static final String PACKAGE_PREFIXES="packagePrefixes";
	private static final String THIRD_PARTY_PREFIX_TO_NAME="prefixToName";

	/** The keys are package names, values are uids */
	private HashMap<String, Integer> packageNamesToUid;

	/** package names to each of their settings. */
	private HashMap<String, AppSettings> allApplicationsSettings;
	
	/** the key is the prefix */
	private HashMap<String,AppSettings> allThirdPartyLibsSettings;

	
	
	
	
	/**
	 * Only the first call's Context is kept. That call also blocks until mergeWithAppops gets an
	 * answer from AppOps.
	 */
	public static OpsPermissionDatabase getInstance(Context con) {
		synchronized (initializationLock) {
			if (singleton == null) {
				singleton = new OpsPermissionDatabase(con, new AppopsManagerRemoteStub());
			}

			return singleton;
		}
	}

	/**
	 * loadLists must run first, because mergeWithAppops adds entries to the maps it loads.
	 */
	private OpsPermissionDatabase(Context con, AppopsManager manager) {
		this.mContext = con;
		this.mAppopsManager = manager;
		mPackageManager= mContext.getPackageManager();
		mContext.getSharedPreferences(PMP_PREF_STORAGE_TAG, Context.MODE_PRIVATE);
		random = new Random();
		
		loadLists();
		mergeWithAppops();

	}

	/**
	 * When the name table and prefix tree disagree in size, all three library structures are
	 * discarded, including saved library settings. New entries then overwrite existing keys. Null
	 * or empty input keeps whatever was loaded.
	 */
	public void setThirdPartyPackageNames(HashMap<String,String> newThirdPartyPackageInfo){
		logger.debug("In setThirdPartyPackageNames");
		if(this.thirdPartyPackagePrefixToName.size()!= this.thirdPartyPrefixes.getSize()){
			this.thirdPartyPackagePrefixToName= Maps.newHashMap();
			this.thirdPartyPrefixes= new PrefixTree();
			this.allThirdPartyLibsSettings= Maps.newHashMap();
			logger.debug("Reseting 3PL");
		}
		if(newThirdPartyPackageInfo==null || newThirdPartyPackageInfo.size()==0){
			logger.debug("could not find/load more third party packages. Using the saved ones");
		}else{
			for (String name:newThirdPartyPackageInfo.keySet()){
				this.thirdPartyPackagePrefixToName.put(name, newThirdPartyPackageInfo.get(name));
				this.thirdPartyPrefixes.add(name);
			}
		}
	}

	/**
	 * Don't call this on anything besides uninstall.
	 */
	public void removePackage(String pkgName) {
		
		// The uid map is changed under the same lock as the settings, matching backupData.
		synchronized (allApplicationsSettings) {
			allApplicationsSettings.remove(pkgName);
			packageNamesToUid.remove(pkgName);
		}
	}

	/**
	 * May return null
	 */
	public AppSettings getSavedSettings(String pkgName) {
		AppSettings ret;
		// This is an exact key match, not a prefix match. A library's own prefix reads the library
		// map, while a package name under that prefix reads the app map.
		if(isThirdPartyLibraryKey(pkgName)){
			synchronized (allThirdPartyLibsSettings) {
				ret=  allThirdPartyLibsSettings.get(pkgName);
			}
		}else{
			synchronized (allApplicationsSettings) {
				ret= allApplicationsSettings.get(pkgName);
			}
			
		}
		return ret;
	}

	public int getMode(String pkgName, int op) {
		int ret;
		// Picks the lock for the map that getModeNoLock will read, then does the lookup under it.
		if(thirdPartyPrefixes.hasPrefixInTree(pkgName)){
			synchronized (allThirdPartyLibsSettings) {
				ret= getModeNoLock(pkgName, op);
			}
		}else{
			synchronized (allApplicationsSettings) {
				ret=getModeNoLock(pkgName, op);
			}
		}
		return ret;
		
	}

	public List<String> getAllThirdPartyLibs() {
		// Seeding happens only while the library map is empty, and only for built-in names that
		// match a prefix already in the tree. The caller gets a copy of the keys.
		if (allThirdPartyLibsSettings.size() == 0) {
			List<String> defaultAds= Lists.newArrayList(getThirdPartyPrefixToNames().keySet());
			for(String name:defaultAds){
				synchronized (allThirdPartyLibsSettings) {
					String prefix=this.thirdPartyPrefixes.getMatchingPrefix(name);
					if(prefix!=null){
						logger.debug("storing 3PL's in a default manner");
						
						if (allThirdPartyLibsSettings.get(prefix) == null) {
							allThirdPartyLibsSettings.put(prefix, new AppSettings());
						}
					}
				}
			}
		}
		return Lists.newArrayList(allThirdPartyLibsSettings.keySet());
	}
	
	/**
	 * Built-in table; keys are package prefixes, values are display names.
	 */
	private HashMap<String,String> getThirdPartyPrefixToNames(){
		HashMap<String,String> res=Maps.newHashMap(); 
		res.put("com.mopub","Admob");
		res.put("com.flurry","Flurry");
		return res;
	}



	/**
	 * Writes to disk.
	 */
	public synchronized void backup(Object saved, String fileName)
			throws IOException {
		// Replaces the file each time with a Java-serialized copy of the whole object graph, so
		// everything reachable must be Serializable.
		try (FileOutputStream fos = mContext.openFileOutput(fileName,
				Context.MODE_PRIVATE);
				ObjectOutputStream out = new ObjectOutputStream(fos)) {
			out.writeObject(saved);
		}
	}

	public String getThirdPartyLibraryPrefix(String packageName){
		return this.thirdPartyPrefixes.getMatchingPrefix(packageName);
	}
	
	/**
	 * Unlike getThirdPartyLibraryPrefix, this requires the key to be exactly a stored prefix.
	 */
	public boolean isThirdPartyLibraryKey(String key){
		return this.thirdPartyPackagePrefixToName.containsKey(key);
	}
	
	/**
	 * look up the common names.
	 * Might return null in some cases
	 */
	public String getCommonName(String packageKey) {
		
		// Library prefixes are answered from the name table without asking PackageManager.
		if(this.thirdPartyPackagePrefixToName.containsKey(packageKey)){
			return this.thirdPartyPackagePrefixToName.get(packageKey);
		}
		
		
		try {
			ApplicationInfo ai = mPackageManager.getApplicationInfo(
					packageKey, PackageManager.GET_META_DATA);
			
			if(ai==null){
				return null;
			}
			CharSequence appName = mPackageManager.getApplicationLabel(ai);
			return appName.toString();
		} catch (PackageManager.NameNotFoundException e) {
			logger.warn("Package Name not found.. Expected behavior in some cases");
		}
		return null;
	}
	
	/**
	 * Runs from shutdown and, at random, from storeMode.
	 */
	public void backupData() {
		try {
			// The files are written in this order. The first failure stops the rest and is only
			// logged, so the files on disk can reflect different moments. Each map is written
			// under the lock its writers take.
			synchronized (allApplicationsSettings) {
				backup(this.packageNamesToUid, OpsPermissionDatabase.UIDS);
				backup(this.allApplicationsSettings, OpsPermissionDatabase.APPLICATION_SETTINGS);
			}
			backup(this.thirdPartyPrefixes,OpsPermissionDatabase.PACKAGE_PREFIXES);
			backup(this.thirdPartyPackagePrefixToName,OpsPermissionDatabase.THIRD_PARTY_PREFIX_TO_NAME);
			synchronized (allThirdPartyLibsSettings) {
				backup(this.allThirdPartyLibsSettings,OpsPermissionDatabase.THIRD_PARTY_APP_SETTINGS);
			}
		} catch (Exception e) {
			logger.error("error backing up data", e);
		}
	}

	public void storeMode(String packageName, int op, int newMode) {
		
		// Packages matched by one prefix share a single settings entry keyed by that prefix, and
		// that entry is never pushed to AppOps.
		String prefix= this.thirdPartyPrefixes.getMatchingPrefix(packageName);
		if(prefix!= null){
			synchronized (allThirdPartyLibsSettings) {
				if (allThirdPartyLibsSettings.get(prefix) == null) {
					allThirdPartyLibsSettings.put(prefix, new AppSettings());
				}
				allThirdPartyLibsSettings.get(prefix).put(op, newMode);
			}
		}else{
			synchronized (allApplicationsSettings) {
				if (allApplicationsSettings.get(packageName) == null) {
					allApplicationsSettings.put(packageName, new AppSettings());
				}
				
				allApplicationsSettings.get(packageName).put(op, newMode);
				// Only ops that OpsUtil.isClassic accepts reach AppOps, and only when the
				// package's uid is known. If the push fails, it is only logged and the local mode
				// stays changed.
				if(OpsUtil.isClassic(op)){
					// modes 3, 0 and 2 are pushed to AppOps as 0; mode 1 is pushed as 1
					if ((packageNamesToUid.get(packageName)!=null) &&
						(newMode== 3|| newMode==0 || newMode== 2)) {
						try {
							mAppopsManager.setMode(op, packageNamesToUid.get(packageName), packageName,
									0);
						} catch (IOException e) {
							logger.error("did not store {}, op: {}", packageName, String.valueOf(op));
						}
					} else if ((packageNamesToUid.get(packageName)!=null) &&
							(newMode== 1)) {
						try {
							mAppopsManager.setMode(op, packageNamesToUid.get(packageName), packageName,
									1);
						} catch (IOException e) {
							logger.error("did not store {}, op: {}", packageName, String.valueOf(op));
						}
					}
				}
			}
			
		}
		
		// Back up on roughly one in BACKUP_COINFLIP_INVERSE changes
		if (random.nextInt(BACKUP_COINFLIP_INVERSE) == 0) {
			// nextInt(10) returns 0 with a chance of 1 in 10. The backup runs on the caller's
			// thread after both locks are released.
			backupData();
		}
	}

	/**
	 * Returns the live map, not a copy; iterate it while holding getLock() so storeMode cannot
	 * change it mid-loop.
	 */
	public HashMap<String, AppSettings> getAllPermissionsAndOps() {
		return allApplicationsSettings;
	}

	/**
	 * Live key view of the same map, so the same locking applies.
	 */
	public Set<String> getAllAppPackages() {
		return allApplicationsSettings.keySet();
	}

	public void shutdown() {
		backupData();
	}

	/**
	 * Retries immediately on each IOException until a call succeeds. Known uids are kept, and only
	 * ops with no stored mode get 2. For example, a stored mode of 1 for an op survives the merge.
	 */
	private void mergeWithAppops() {
		logger.debug("Entering mergeWith AppOps method");
		boolean success=false;
		while (!success){
			try {
				List<PackageSettings> l= mAppopsManager.getAllPackages();
				if(l!=null) {
					for (PackageSettings s : l) {
						if (packageNamesToUid.get(s.getPkgName()) == null) {
							packageNamesToUid.put(s.getPkgName(), s.getUid());
						}
						AppSettings map = allApplicationsSettings.get(s.getPkgName());
						if (map == null) {
							allApplicationsSettings.put(s.getPkgName(), new AppSettings());
							allApplicationsSettings.get(s.getPkgName()).put(s.getOp(), SELECTED_FROM_GLOBAL_RESET);
						} else {
							if (map.get(s.getOp()) == null) {
								map.put(s.getOp(), SELECTED_FROM_GLOBAL_RESET);
							}
						}
					}
				}
				success=true;
			}
			catch (IOException e)
			{
				logger.error("Error merging with appops",e);
			}
		}
	}

	/**
	 * A missing file, a read error or an unknown class all yield null, which loadLists treats as
	 * "start empty".
	 */
	private Object loadFromFile(String file) {
		
		try (FileInputStream f= mContext.openFileInput(file)) {
			
			if(f==null){
				return null;
			}
			ObjectInputStream reader = new ObjectInputStream(f);
			Object o = reader.readObject();
			reader.close();
			return o;
		} catch (IOException e) {
			logger.info("Could not load the file "+file);
		} catch (ClassNotFoundException e) {
			
		}
		return null;
	}

	/**
	 * Each structure loads on its own, so one unreadable file resets only that structure.
	 */
	private void loadLists() {
		 packageNamesToUid = (HashMap<String, Integer>) loadFromFile(OpsPermissionDatabase.UIDS);
			
		if(packageNamesToUid==null){
			packageNamesToUid= Maps.newHashMap();
			logger.info("Created a new uid mapping");
		}
		allApplicationsSettings= (HashMap<String, AppSettings>) loadFromFile(OpsPermissionDatabase.APPLICATION_SETTINGS);
			
		if(allApplicationsSettings==null){
			allApplicationsSettings = Maps.newHashMap();
			logger.info("Created a new pkg to setting mapping");
			
		}
		
		thirdPartyPrefixes=(PrefixTree) loadFromFile(OpsPermissionDatabase.PACKAGE_PREFIXES);
			
		if(thirdPartyPrefixes==null){
			thirdPartyPrefixes = new PrefixTree();
			logger.info("created new adPackages set");
		}
		
		allThirdPartyLibsSettings=(HashMap<String, AppSettings>) loadFromFile(OpsPermissionDatabase.THIRD_PARTY_APP_SETTINGS);
		
		if(allThirdPartyLibsSettings==null){
			allThirdPartyLibsSettings= Maps.newHashMap();
		}
		
		thirdPartyPackagePrefixToName=(HashMap<String, String>) loadFromFile(OpsPermissionDatabase.THIRD_PARTY_PREFIX_TO_NAME);
			
		if(thirdPartyPackagePrefixToName==null){
			thirdPartyPackagePrefixToName= Maps.newHashMap();
		}
		
		
	}



	/**
	 * Do not nest locks if using this.
	 */
	public Object getLock(){
		// This is the monitor that storeMode, removePackage, resyncWithAppOps and backupData take
		// for app settings; it does not guard the library map.
		return allApplicationsSettings;
	}

	/**
	 * The caller must hold the lock matching the map read. The method returns the stored mode, or
	 * 2 when there is no entry or no mode for op; for example, an unknown package gives 2.
	 */
	public int getModeNoLock(String pkgName, int op){
		int ret;
		String prefix= this.thirdPartyPrefixes.getMatchingPrefix(pkgName);
		if(prefix!=null){
			AppSettings settings = allThirdPartyLibsSettings.get(prefix);
			if(settings!=null){
				Integer mode= settings.get(op);
				if (mode != null) {
					return  mode;
				} else {
					ret= 2;
				}
			}else{
				ret= 2;
			}
		}else{
			AppSettings settings = allApplicationsSettings.get(pkgName);
			if(settings!=null){
				Integer mode= settings.get(op);
				if (mode != null) {
					return  mode;
				} else {
					ret= 2;
				}
			}else{
				ret= 2;
			}
		}
		return ret;
	}
	

	/**
	 * Do not call this if you have modified allApplications at any point
	 * beforehand.
	 */
	public void resyncWithAppOps() {
		// Holds the app-map lock so the merge cannot interleave with storeMode or removePackage.
		synchronized (allApplicationsSettings) {
			mergeWithAppops();
		}
	}

	@Override
	public String toString() {
		// Leaves out the library structures.
		return "OpsPermissionDatabase [packageNamesToUid=" + packageNamesToUid
				+ ", all=" + allApplicationsSettings + ", mContext=" + mContext
				+ ", mAppopsManager=" + mAppopsManager + "]";
	}
	
}
