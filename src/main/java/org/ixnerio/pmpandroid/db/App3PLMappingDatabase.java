/*
 * Keeps two maps as process-wide statics behind a lazily created singleton: app package to a list
 * of 3PL names, and the reverse 3PL-to-app multimap. Both are saved with Java serialization to
 * private app files. The constructor loads both files and falls back to empty maps when a file is
 * missing or unreadable. FetchApp3PLMapping replaces the forward map from HTTPOperations in the
 * background, then on the main thread adds its inverse to the reverse map and writes both files.
 * insert3PLAppPair adds one pair to the reverse map only and also writes both files.
 */
package org.ixnerio.pmpandroid.db;

import android.content.Context;
import android.os.AsyncTask;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.backend.HTTPOperations;

public class App3PLMappingDatabase {

    /**
     * Names of files in the app's private files directory; each file holds one serialized map.
     */
    private static final String APP_3PL_MAP = "App3PLMap";
    private static final String THIRDPARTY_APP_MAP = "3PLAppMap";

    private final Context mContext;
    /**
     * Created once under initializationLock. The Context passed on the first call is kept for all
     * later file access; contexts passed on later calls are ignored.
     */
    private static App3PLMappingDatabase singleton;
    private static final Object initializationLock = new Object();
    /**
     * These are static, so every instance and the inner task share the same maps; loadLists
     * replaces them when the singleton is built.
     */
    private static HashMap<String, ArrayList<String>> app3PLMap = new HashMap<String, ArrayList<String>>();
    private static Multimap<String, String> thirdPartyAppMap = HashMultimap.create();

    private static Logger logger = LoggerFactory.getLogger(App3PLMappingDatabase.class);


    private App3PLMappingDatabase(final Context mContext) {
        this.mContext = mContext;
        loadLists();
    }

    public static App3PLMappingDatabase getInstance(final Context context) {
        synchronized (initializationLock) {
            if (singleton == null) {
                singleton = new App3PLMappingDatabase(context);
            }
            return singleton;
        }
    }

    private void loadLists() {
        app3PLMap = (HashMap<String, ArrayList<String>>) loadFromFile(APP_3PL_MAP);
        // A null from loadFromFile means the file was missing or unreadable; it is replaced with
        // an empty map so the getters never work on a null map.
        if(app3PLMap == null){
            app3PLMap = Maps.newHashMap();
            logger.info("Created a new app-3PL map");
        }

        thirdPartyAppMap = (Multimap<String, String>) loadFromFile(THIRDPARTY_APP_MAP);
        if(thirdPartyAppMap == null) {
            thirdPartyAppMap = HashMultimap.create();
            logger.info("Created a new 3PL-app map");
        }
    }

    private Object loadFromFile(String filename){
        // openFileInput throws FileNotFoundException, an IOException, when the file does not exist
        // yet; that is caught below and null is returned, as on first run.
        try (FileInputStream f = mContext.openFileInput(filename)) {
            if (f == null) {
                return null;
            }

            ObjectInputStream reader = new ObjectInputStream(f);
            Object o = reader.readObject(); //Throws class not found exception
            reader.close();
            return o;
        } catch (IOException e) {
            logger.info("Could not load the file "+ filename );
        } catch (ClassNotFoundException e) {
        }
        return null;
    }

    public ArrayList<String> get3PLsForApp( String appPackageName){
        // Returns the stored list itself rather than a copy, or null for an unknown app; the
        // ternary gives the same result as a plain get.
        return (app3PLMap.get(appPackageName)==null)?null:app3PLMap.get(appPackageName);
    }

    public ArrayList<String> getAppsFor3PL( String thirdPartyPackageName){
        // Returns a new ArrayList copy of the multimap values, or null when the 3PL has no apps.
        // For example, after the pairs (X,a) and (X,b), "X" gives [a, b] in no fixed order.
        return (!thirdPartyAppMap.containsKey(thirdPartyPackageName))?null:new ArrayList<String>(thirdPartyAppMap.get(thirdPartyPackageName));
    }

    private void inverseApp3PLMap( HashMap<String, ArrayList<String>> hashMap){
        // Pairs are added without clearing the map first, so reverse entries from earlier mappings
        // remain; HashMultimap ignores an exact duplicate pair. For example, {"a":["X","Y"]} adds
        // X→a and Y→a.
        for(Map.Entry<String, ArrayList<String>> entry : hashMap.entrySet()){
            for(String threePL : entry.getValue())
                thirdPartyAppMap.put(threePL,entry.getKey());
        }
    }

    public void insert3PLAppPair(String thirdPartyName, String appName){
        // Only the reverse map changes here, but the forward map is written again too.
        thirdPartyAppMap.put(thirdPartyName, appName);
        backupData();
    }


    private void backupData(){
        try {
            // The forward map is written first; an exception there skips the second write, and the
            // exception is logged.
            backup(app3PLMap, APP_3PL_MAP);
            backup(thirdPartyAppMap, THIRDPARTY_APP_MAP);
        } catch (Exception e) {
            logger.error("error backing up data", e);
        }
    }

    /**
     * Synchronized on the singleton, so two backups cannot interleave their writes; MODE_PRIVATE
     * replaces the file's earlier contents.
     */
    private synchronized void backup(Object obj, String fileName) throws IOException {
        try (FileOutputStream fos = mContext.openFileOutput(fileName, mContext.MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(fos)) {
            out.writeObject(obj);
        }
    }

    @Override
    public String toString() {
        return "App3PLDatabase{" +
                "app3PLMapping=" + app3PLMap +
                '}';
    }

    /**
     * AsyncTask to get app-3PL mapping from backend
     */
    public class FetchApp3PLMapping extends AsyncTask<Void, Integer, Void>{
        /**
         * This field shadows the outer mContext; the task uses its own context for the HTTP call.
         */
        Context mContext;

        public FetchApp3PLMapping(Context c){
            mContext = c;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Replaces the static forward map outright; the reverse map is left unchanged until
            // onPostExecute.
            app3PLMap = HTTPOperations.getAppThirdPartyPair(mContext);

            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            // Runs on the main thread after the background call; it merges the inverse into the
            // reverse map, then saves both maps.
            inverseApp3PLMap(app3PLMap);
            backupData();
        }
    }
}
