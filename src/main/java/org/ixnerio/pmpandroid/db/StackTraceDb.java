/*
 * Keeps a set of crash records and saves it as one serialized object in app-private storage. Each
 * record holds an application name, a version, a heap summary, and the Util.SHA1 hash of a stack
 * trace, or the raw trace when hashing throws NoSuchAlgorithmException. getInstance creates the
 * single instance, whose constructor loads the saved set, and shutdown or backupData writes it
 * back. Records whose fields are all equal count as one entry in the set.
 */
package org.ixnerio.pmpandroid.db;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.util.Util;

/*
Class that stores hashed stack traces.
 */
public class StackTraceDb {

    /**
     * Static, but set by the constructor, so it holds the context from the first getInstance call.
     */
    private static Context mContext;

    private static StackTraceDb singleton;
    private static final Object initializationLock = new Object();
    /**
     * Name of the private file that loadLists reads and backupData writes.
     */
    private static String DETAILS_MAP_FILE = "detailsMapHashMap";


    /**
     * loadLists replaces this with the saved set, or with a new empty set when nothing loads.
     */
    private static Set<Details> allStacks = new HashSet<Details>();
    private static final Logger logger = LoggerFactory.getLogger(StackTraceDb.class);

    private StackTraceDb(Context context) {
        mContext = context;
        loadLists();
    }

    public static StackTraceDb getInstance(Context context) {
        synchronized (initializationLock) {
            if (singleton == null) {
                singleton = new StackTraceDb(context);
            }
            return singleton;
        }
    }


    /**
     * HeapSummary goes into the feature field and firstSymbol is left null, so two records match
     * when the other four values match. Storing the same record again does not grow the set.
     */
    private void store(String ApplicationName, String ApplicationVersion, String HeapSummary, String StackTraceString){
        String stHash;
        try {
            stHash = Util.SHA1(StackTraceString);
        } catch (NoSuchAlgorithmException e) {
            stHash = StackTraceString;
        }
        Details object = new Details(ApplicationName, ApplicationVersion, HeapSummary, stHash, null);
        allStacks.add(object);
    }

    /**
     * equals and hashCode cover all five fields, so the HashSet treats two records as one only
     * when every field matches, nulls included.
     */
    private class Details {

        private String appName;
        private String appVersion;
        private String feature;
        private String stackTrace;
        private String firstSymbol;

        public Details(String appName, String appVersion, String feature, String stackTrace, String firstSymbol) {
            this.appName = appName;
            this.appVersion = appVersion;
            this.feature = feature;
            this.stackTrace = stackTrace;
            this.firstSymbol = firstSymbol;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Details details = (Details) o;

            if (appName != null ? !appName.equals(details.appName) : details.appName != null)
                return false;
            if (appVersion != null ? !appVersion.equals(details.appVersion) : details.appVersion != null)
                return false;
            if (feature != null ? !feature.equals(details.feature) : details.feature != null)
                return false;
            if (firstSymbol != null ? !firstSymbol.equals(details.firstSymbol) : details.firstSymbol != null)
                return false;
            return !(stackTrace != null ? !stackTrace.equals(details.stackTrace) : details.stackTrace != null);

        }

        @Override
        public int hashCode() {
            // Folds in each field's hash with a factor of 31, counting a null field as 0, so equal
            // records always get equal hashes.
            int result = appName != null ? appName.hashCode() : 0;
            result = 31 * result + (appVersion != null ? appVersion.hashCode() : 0);
            result = 31 * result + (feature != null ? feature.hashCode() : 0);
            result = 31 * result + (firstSymbol != null ? firstSymbol.hashCode() : 0);
            result = 31 * result + (stackTrace != null ? stackTrace.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Details{" +
                    "appName='" + appName + '\'' +
                    ", appVersion='" + appVersion + '\'' +
                    ", feature='" + feature + '\'' +
                    ", firstSymbol='" + firstSymbol + '\'' +
                    ", stackTrace='" + stackTrace + '\'' +
                    '}';
        }
    }


    @SuppressWarnings("unchecked")
    private void loadLists() {
        // A missing or unreadable file gives a new empty set.
        allStacks = (Set<Details>) loadFromFile(DETAILS_MAP_FILE);
        if (allStacks == null) {
            allStacks = new HashSet<Details>();
            logger.info("Created a new all stack trace mapping");
        }
    }

    /**
     * A missing file shows up as an IOException and returns null, and ClassNotFoundException
     * returns null without logging.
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

    public void shutdown() {
        backupData();
    }

    /**
     * Any exception during the write is logged and not rethrown.
     */
    public void backupData() {
        try {
            backup(allStacks, DETAILS_MAP_FILE);
        } catch (Exception e) {
            logger.error("error backing up data", e);
        }
    }


    /**
     * Rewrites the whole file, and try-with-resources closes both streams.
     */
    private synchronized void backup(Object obj, String fileName) throws IOException {
        try (FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(fos)) {
            out.writeObject(obj);
        }
    }
}
