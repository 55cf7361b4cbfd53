package org.ixnerio.pmpandroid.db;

import android.content.Context;

import com.google.common.collect.Maps;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsDatabase {
	private HashMap<Pair<String, Integer>, Integer> sessionStats;     // this stores the number of times an op was made by a package during this session
	private HashMap<Pair<String, Integer>, Integer> tplStats;         // this stores the number of times an op was made by a package as part of a third party lib
	                                                                  // over the last sessions
	private HashMap<String, ArrayList<String>> tplApps;               // this maps a third party lib to the list of apps that use it

	// TODO Make this a list
	private static final String SESSION_STATS = "SessionStats";
	private static final String TPL_STATS = "TplStats";
	private static final String TPL_APPS = "TplApps";
	private static final Object initializationLock = new Object();
	private static Logger logger = LoggerFactory.getLogger(StatsDatabase.class);
	private final Context mContext;
	private static StatsDatabase singleton;

	// the stats maps' key: a package and an op, serializable so that the maps can be saved
	private static class Pair<F, S> extends AbstractMap.SimpleImmutableEntry<F, S> {
		Pair(F first, S second) {
			super(first, second);
		}
	}

	// a private constructor for the singleton pattern
	private StatsDatabase(Context context) {
		sessionStats = new HashMap<Pair<String, Integer>, Integer>();
		tplStats = new HashMap<Pair<String, Integer>, Integer>();
		tplApps = new HashMap<String, ArrayList<String>>();
		mContext = context;
		loadLists();
	}

	@SuppressWarnings("unchecked")
	// this returns the singleton
	public static StatsDatabase getInstance(Context context) {
		synchronized (initializationLock) {
			if (singleton == null) {
				singleton = new StatsDatabase(context);
			}
			return singleton;
		}
	}

	/**
	 * this loads all the objects that we have stored in the disk
	 */
	private void loadLists() {
		if ((sessionStats = (HashMap<Pair<String, Integer>, Integer>) loadFromFile(SESSION_STATS)) == null) {
			sessionStats = Maps.newHashMap();
			logger.info("Created a new uid mapping");
		}
		if ((tplStats = (HashMap<Pair<String, Integer>, Integer>) loadFromFile(TPL_STATS)) == null) {
			tplStats = Maps.newHashMap();
			logger.info("Created a new third party lib stats mapping");
		}
		if ((tplApps = (HashMap<String, ArrayList<String>>) loadFromFile(TPL_APPS)) == null) {
			tplApps = Maps.newHashMap();
			logger.info("Created a new third party lib app mapping");
		}
	}

	/**
	 * generic function call to load object
	 * 
	 * @param file
	 *            the file to load from
	 * @return returns the database object
	 */
	private Object loadFromFile(String file) {
		try (FileInputStream f = mContext.openFileInput(file)) {
			if (f != null) {
				ObjectInputStream reader;
				reader = new ObjectInputStream(f);
				Object o = reader.readObject();
				reader.close();
				return o;
			} else {
				return null;
			}
		} catch (IOException e) {
			logger.info("Could not load the file " + file);
		} catch (ClassNotFoundException e) {
		}
		return null;
	}

	/**
	 * this records that a particular app uses a certain third party lib
	 * 
	 * @param tplName
	 *            the third party library that is used by the app
	 * @param appName
	 *            the app that uses the library
	 */
	public void addAppTo3PL(String tplName, String appName) {
		if (tplApps.get(tplName) == null) {
			ArrayList<String> apps = new ArrayList<String>();
			apps.add(appName);
			tplApps.put(tplName, apps);
		}
		else {
			ArrayList<String> apps = tplApps.get(tplName);
			apps.add(appName);
			tplApps.put(tplName, apps);
		}
	}

	/**
	 * this increments the number of times an app has performed a particular operation in the given session
	 * 
	 * @param packageName
	 *            the name of the package that we want to increment the access count of
	 * @param op
	 *            the operation that was performed.
	 */
	public synchronized void incrementAccess(String packageName, int op) {
		Pair<String, Integer> key = new Pair<String, Integer>(packageName, op);
		if (sessionStats.get(key) == null) {
			sessionStats.put(key, 1);
		}
		else {
			int val = sessionStats.get(key).intValue();
			sessionStats.put(key, val + 1);
		}
	}

	public void incrementAccess(String packageName, int op, boolean is3pl) {
		incrementSessionAccess(packageName, op);
		if (is3pl) {
			incrementTPLAccess(packageName, op);
		}
	}

	/**
	 * this increments the number of times an app has performed a particular operation in the given session
	 * 
	 * @param packageName
	 *            the name of the package that we want to increment the access count of
	 * @param op
	 *            the operation that was performed.
	 */
	private synchronized void incrementSessionAccess(String packageName, int op) {
		Pair<String, Integer> key = new Pair<String, Integer>(packageName, op);
		if (sessionStats.get(key) == null) {
			sessionStats.put(key, 1);
		}
		else {
			int val = sessionStats.get(key).intValue();
			sessionStats.put(key, val + 1);
		}
	}

	/**
	 * this increments the number of times an app has performed a particular operation in the last n sessions
	 * 
	 * @param packageName
	 *            the name of the package that we want to increment the access count of
	 * @param op
	 *            the operation that was performed.
	 */
	private synchronized void incrementTPLAccess(String packageName, int op) {
		Pair<String, Integer> key = new Pair<String, Integer>(packageName, op);
		if (tplStats.get(key) == null) {
			tplStats.put(key, 1);
		}
		else {
			int val = tplStats.get(key).intValue();
			tplStats.put(key, val + 1);
		}
	}

	/**
	 * this gets the number of times the app has accessed a particular resource as part of a tpl in the past sessions
	 * 
	 * @param packageName
	 *            the package name whose count we want to see
	 * @param op
	 *            the operation to check
	 * @return the number of times the operation was performed as part of a tpl, or 0 if never
	 */
	public int getTPLStats(String packageName, int op) {
		Pair<String, Integer> key = new Pair<String, Integer>(packageName, op);
		if (tplStats.get(key) == null) {
			return 0;
		}
		else {
			return tplStats.get(key).intValue();
		}
	}

	/**
	 * this resets the session stats, caps the third party lib counts at 2 and saves the data.
	 */
	public synchronized void purgeDB() {
		sessionStats = new HashMap<Pair<String, Integer>, Integer>();
		for (Pair<String, Integer> packageOp : tplStats.keySet()) {
			if (tplStats.get(packageOp) > 2) {
				tplStats.put(packageOp, 2);
			}
		}
		backupData();
	}

	/**
	 * shutsdown the stats db and saves all the data
	 */
	public void shutdown() {
		backupData();
	}

	public void backupData() {
		try {
			backup(sessionStats, SESSION_STATS);
			backup(tplStats, TPL_STATS);
			backup(tplApps, TPL_APPS);
		} catch (Exception e) {
			logger.error("error backing up data", e);
		}
	}

	/**
	 * Generic backup method
	 * 
	 * @param obj
	 *            the object to backup
	 * @param fileName
	 *            the file name to store it under
	 * @throws IOException
	 */
	private synchronized void backup(Object obj, String fileName) throws IOException {
		try (FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
				ObjectOutputStream out = new ObjectOutputStream(fos)) {
			out.writeObject(obj);
		}
	}

	// TODO: print out the tpl stats
	@Override
	public String toString() {
		return "StatsDatabase{" + "sessionStats=" + sessionStats + '}';
	}

}
