/*
 * Records one permission choice for an app: package, app name and version, the op name, the chosen
 * mode, where it was made, a reason, an optional library and stack trace, and a time in seconds.
 * The static helpers own SelectionHistory.txt, the file PMPData reads. setUpSelectionHistoryFile
 * builds a starting list from each installed app's saved op settings and writes it;
 * resetSelectionHistoryFile and updateSelectionHistory overwrite the file with an empty or a given
 * list. Instances are Serializable so whole lists can go through Util.writeObject.
 */
package org.ixnerio.pojos;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

import org.ixnerio.pmpandroid.AppSettings;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.Util;

public class SelectionHistory implements Serializable {

    private String packageName; //Main application package
    private String libraryName; //if the call is from a library

    /**
     * Neither constructor assigns reason, so it stays -1 until setReason is called.
     */
    private int reason = -1; //reason code, -1 when not set

    private String appName; //Main application name

    private String appVersion; //Main application version

    private String dataType; //the op name for the prompt

    private String mode; // mode of the prompt response, e.g. "Allow"

    private int selectionLocation; //where the selection was made, -1 when unknown

    private long currentTimestamp; //the current timestamp in seconds (so from System.currentTimeMillis/1000)

    private String stackTrace; //the stack trace

    /**
     * Every field gets a fixed value, so two placeholders compare equal; PMPData relies on that to
     * recognise and drop a placeholder at the head of a loaded list.
     */
    public SelectionHistory() {
        this.packageName = "package name not found";
        this.appName = "app name not found";
        this.appVersion = "app version not found";
        this.dataType = "data type not found";
        this.mode = "unknown mode";
        this.libraryName = null;
        this.selectionLocation = -1;
        this.currentTimestamp = -1;
        this.stackTrace = null;
    }

    /**
     * The timestamp is taken here in whole seconds by integer division, so 12,345 ms becomes 12.
     * reason is not a parameter and stays -1.
     */
    public SelectionHistory(String packageName, String appName, String appVersion, String libraryName, String dataType, String mode, int selectionLocation, String stackTrace) {
        this.packageName = packageName;
        this.appName = appName;
        this.appVersion = appVersion;
        this.libraryName = libraryName;
        this.dataType = dataType;
        this.mode = mode;
        this.selectionLocation = selectionLocation;
        this.stackTrace = stackTrace;
        this.currentTimestamp = System.currentTimeMillis() / 1000;
    }

    /**
     * Each installed app adds one Allow entry per op code key in its saved settings, with no
     * library, no stack trace and location -1, each stamped when created. The file is overwritten
     * even when the list ends up empty, and a write failure propagates as IOException.
     */
    public static ArrayList<SelectionHistory> setUpSelectionHistoryFile(Context context) throws IOException {

        ArrayList<SelectionHistory> storedHistory = new ArrayList<>();
        ArrayList<ApplicationInfo> allInstalledApps = (ArrayList<ApplicationInfo>) Util.getInstalledApplications(context);
        OpsPermissionDatabase mDatabase = OpsPermissionDatabase.getInstance(context);

        for(ApplicationInfo ai : allInstalledApps){
            //here we are making lists for allow operations
            try {
                // A NullPointerException anywhere in this block ends work on the current app only;
                // entries already added for it remain in the list.
                AppSettings opSettings = mDatabase.getSavedSettings(ai.packageName);
                Set<Integer> opCodes = opSettings.getKeys();

                // The iteration order of the key set decides the order of this app's entries.
                for (Integer op : opCodes) {
                    storedHistory.add(new SelectionHistory(ai.packageName, Util.appName(ai.packageName, context), Util.appVersion(ai.packageName, context),
                            null, OpsUtil.opToString(op), "Allow", -1, null));
                }
            }catch (NullPointerException e){
                //skip apps without saved settings
            }
        }

        //write the object on disk here
        Util.writeObject(context,"SelectionHistory.txt",storedHistory);

        return storedHistory;
    }

    public static void resetSelectionHistoryFile(Context context) throws IOException {
        // Replaces the whole file with an empty list; nothing is merged with what was stored
        // before.
        Util.writeObject(context,"SelectionHistory.txt",new ArrayList<>());
    }

    public static void updateSelectionHistory(Context context,  ArrayList<SelectionHistory> updatedHistory) throws IOException {
        // Writes the given list as it is, replacing the file's contents.
        Util.writeObject(context,"SelectionHistory.txt",updatedHistory);
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getSelectionLocation() {
        return selectionLocation;
    }

    public void setSelectionLocation(int selectionLocation) {
        this.selectionLocation = selectionLocation;
    }

    public long getCurrentTimestamp() {
        return currentTimestamp;
    }

    public void setCurrentTimestamp(long currentTimestamp) {
        this.currentTimestamp = currentTimestamp;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectionHistory that = (SelectionHistory) o;

        // All ten fields take part, including reason and the timestamp, so otherwise equal records
        // made in different seconds differ.
        if (reason != that.reason) return false;
        if (selectionLocation != that.selectionLocation) return false;
        if (currentTimestamp != that.currentTimestamp) return false;
        if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null)
            return false;
        if (libraryName != null ? !libraryName.equals(that.libraryName) : that.libraryName != null)
            return false;
        if (appName != null ? !appName.equals(that.appName) : that.appName != null) return false;
        if (appVersion != null ? !appVersion.equals(that.appVersion) : that.appVersion != null)
            return false;
        if (dataType != null ? !dataType.equals(that.dataType) : that.dataType != null)
            return false;
        if (mode != null ? !mode.equals(that.mode) : that.mode != null) return false;
        return stackTrace != null ? stackTrace.equals(that.stackTrace) : that.stackTrace == null;

    }

    @Override
    public int hashCode() {
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + (libraryName != null ? libraryName.hashCode() : 0);
        result = 31 * result + reason;
        result = 31 * result + (appName != null ? appName.hashCode() : 0);
        result = 31 * result + (appVersion != null ? appVersion.hashCode() : 0);
        result = 31 * result + (dataType != null ? dataType.hashCode() : 0);
        result = 31 * result + (mode != null ? mode.hashCode() : 0);
        result = 31 * result + selectionLocation;
        result = 31 * result + (stackTrace != null ? stackTrace.hashCode() : 0);
        // Folds the 64-bit timestamp into 32 bits by XOR of its halves; 5 stays 5, and the
        // placeholder's -1 gives 0xFFFFFFFF00000000, whose low 32 bits are 0.
        result = 31 * result + (int) (currentTimestamp ^ (currentTimestamp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // stackTrace is left out of the string, although equals and hashCode include it.
        return "SelectionHistory{" +
                "packageName='" + packageName + '\'' +
                ", libraryName='" + libraryName + '\'' +
                ", reason=" + reason +
                ", appName='" + appName + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", dataType='" + dataType + '\'' +
                ", mode='" + mode + '\'' +
                ", selectionLocation=" + selectionLocation +
                ", currentTimestamp=" + currentTimestamp +
                '}';
    }
}
