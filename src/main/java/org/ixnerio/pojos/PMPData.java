/*
 * Builds one day's upload payload for a device: install ID, a read/write key for that day, the
 * contribute preference, app usage, selection history, configuration entries, device system info
 * and third-party library info. setUpPMPData is the usual entry point. It builds the object
 * through the Context constructor and loads selection history from SelectionHistory.txt, or
 * rebuilds it. It then compares the current system info with the copy in deviceConfig.txt, keeping
 * system info in the payload only when it is new or changed. resetChangeableData later swaps out
 * the per-upload collections while keeping identity, key, day and the contribute flag.
 */
package org.ixnerio.pojos;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.ixnerio.pmpandroid.util.Util;

public class PMPData {

    private static final Logger logger = LoggerFactory.getLogger(PMPData.class);

    private String installID; //the device install ID
    private String readWriteKey; //the read/write key for this install and day
    private String day; //the current day

    private boolean contribute; //whether the user is contributing data

    private AppUsageStats appUsageStats; //Object with app usage stats

    private List<SelectionHistory> selectionHistory; //A List<> of SelectionHistory objects

    private List<ConfigurationData> configurationData; //A List<> of ConfigurationData objects

    private SystemInfo systemInfo; //System information for this device

    private List<ThirdPartyInfo> thirdPartyInfo; //List of third-party library info

    /**
     * Gives every field a non-null default, so the add methods, equals and hashCode work before
     * any Context data is loaded; day comes from Util.getCurrentDay at construction time.
     */
    public PMPData() {
        //initialize variables for pmp data structure
        this.installID = "";
        this.readWriteKey = "";
        this.day = Util.getCurrentDay();
        this.contribute = false;
        this.appUsageStats = new AppUsageStats();
        this.selectionHistory = new ArrayList<>();
        this.configurationData = new ArrayList<>();
        this.systemInfo = new SystemInfo();
        this.thirdPartyInfo = new ArrayList<>();
    }

    public PMPData(Context context){
        // this() must run first because it sets day, which getRWK reads two lines below, and
        // creates the lists that this constructor does not replace.
        this();
        this.installID = Util.getDeviceInstallID(context);
        this.readWriteKey = Util.getRWK(context,this.day);
        // Reads the ContributeSwitch preference, falling back to false when it was never stored.
        this.contribute = SharedPrefUtil.getBool(context,"ContributeSwitch",false);
        // Replaces the default SystemInfo made by this() with one built from the context.
        this.systemInfo = new SystemInfo(context);
    }

    /**
     * Read errors are caught inside, so the IOException comes from the rebuild of the history file
     * or the write of deviceConfig.txt.
     */
    public static PMPData setUpPMPData(Context context) throws IOException{
        List<SelectionHistory> selectionHistory;
        PMPData pmpData = new PMPData(context);

        //selection history load from memory
        try{
            // A missing file, or one written by an incompatible class version, leads to a rebuild
            // from saved op settings, which also rewrites the file.
            selectionHistory = (ArrayList<SelectionHistory>) org.ixnerio.pmpandroid.util.Util.readObject(context,"SelectionHistory.txt");
        }catch (FileNotFoundException | InvalidClassException e){
            //No stored history, initialize one
            selectionHistory = SelectionHistory.setUpSelectionHistoryFile(context);
        } catch (IOException | ClassNotFoundException e) {
            // Any other read failure gives an empty history for this upload and leaves the file
            // untouched.
            selectionHistory = new ArrayList<>();
            logger.error("Error while setting up the PMP Data", e);
        }
        // A leading entry equal to a default-constructed SelectionHistory is dropped. Matching
        // needs timestamp -1, reason -1 and every default string, so only a placeholder matches,
        // and only at index 0. The size check keeps get(0) from throwing on an empty list.
        if(selectionHistory.size() !=0 && selectionHistory.get(0).equals(new SelectionHistory())){
            selectionHistory.remove(0);
        }
        // The list is stored by reference, so later add and update calls append to this same list.
        pmpData.setSelectionHistory(selectionHistory);

        SystemInfo deviceConfig = null;
        // Separates a first run, where the read failed and deviceConfig stays null, from a
        // successful read.
        boolean configJustCreated = false;

        try{
            //This will return normally if the deviceConfig file already exists in memory
            deviceConfig = (SystemInfo) org.ixnerio.pmpandroid.util.Util.readObject(context,"deviceConfig.txt");
        }catch (Exception e){
            logger.info( "Exception while reading the old device config file. Expected behavior for the first time ");
            configJustCreated = true;
            SystemInfo.setUpSystemInfoFile(context); //create the device config file
        }finally {
            // The finally block runs after both the successful read and the catch, so the
            // comparison happens on every call.
            SystemInfo currentDeviceConfig = new SystemInfo(context);
            //we only want to set device config if this is the first time upload or if we have changed our device config
            if (currentDeviceConfig.equals(deviceConfig) && !configJustCreated) {
                // Unchanged config on a later run: systemInfo is nulled so the payload carries no
                // device info.
                pmpData.setSystemInfo(null);
            }
            else if (!currentDeviceConfig.equals(deviceConfig)) { //update the config on disk
                // Reached when the stored copy differs or the read failed; the current config
                // overwrites deviceConfig.txt, so the next call compares against it. If the read
                // failed and the configs still compare equal, neither branch runs and the
                // constructor's systemInfo is kept.
                Util.writeObject(context,"deviceConfig.txt",currentDeviceConfig);
            }
        }

        return pmpData;
    }

    public String getInstallID() {
        return installID;
    }

    public void setInstallID(String installID) {
        this.installID = installID;
    }

    public String getReadWriteKey() {
        return readWriteKey;
    }

    public void setReadWriteKey(String readWriteKey) {
        this.readWriteKey = readWriteKey;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public boolean isContribute() {
        return contribute;
    }

    public void setContribute(boolean contribute) {
        this.contribute = contribute;
    }

    /**
     * getAppsUsageStats and getAppUsageStats read the same field, and both setters write it.
     */
    public AppUsageStats getAppsUsageStats() {
        return appUsageStats;
    }

    public void setAppsUsageStats(AppUsageStats appsUsageStats) {
        this.appUsageStats = appsUsageStats;
    }

    public List<SelectionHistory> getSelectionHistory() {
        return selectionHistory;
    }

    public void setSelectionHistory(List<SelectionHistory> selectionHistory) {
        this.selectionHistory = selectionHistory;
    }

    /**
     * Appends to the stored list itself; after setSelectionHistory(null) this throws
     * NullPointerException.
     */
    public void addToSelectionHistory(SelectionHistory sh){
        this.selectionHistory.add(sh);
    }

    /**
     * Appends all of newEntries in their order after the existing entries; duplicates are not
     * filtered.
     */
    public void updateSelectionHistory(List<SelectionHistory> newEntries){
        this.selectionHistory.addAll(newEntries);
    }

    public AppUsageStats getAppUsageStats() {
        return appUsageStats;
    }

    public void setAppUsageStats(AppUsageStats appUsageStats) {
        this.appUsageStats = appUsageStats;
    }

    public List<ConfigurationData> getConfigurationData() {
        return configurationData;
    }

    public void setConfigurationData(List<ConfigurationData> configurationData) {
        this.configurationData = configurationData;
    }

    public void addToConfigurationData(ConfigurationData cd){
        this.configurationData.add(cd);
    }

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }

    public void setSystemInfo(SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }

    public List<ThirdPartyInfo> getThirdPartyInfo() {
        return thirdPartyInfo;
    }

    public void setThirdPartyInfo(List<ThirdPartyInfo> thirdPartyInfo) {
        this.thirdPartyInfo = thirdPartyInfo;
    }

    public void addToThirdPartyInfo(ThirdPartyInfo tpi){
        this.thirdPartyInfo.add(tpi);
    }

    /**
     * Assigns fresh objects rather than clearing, so lists obtained earlier from the getters keep
     * their contents. Install ID, key, day, contribute flag and system info are left as they are.
     */
    public void resetChangeableData(){
        setAppsUsageStats(new AppUsageStats());
        setSelectionHistory(new ArrayList<SelectionHistory>());
        setConfigurationData(new ArrayList<ConfigurationData>());
        setThirdPartyInfo(new ArrayList<ThirdPartyInfo>());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PMPData pmpData = (PMPData) o;

        if (contribute != pmpData.contribute) return false;
        // All nine fields must match: lists element by element in order, other objects by their
        // equals, with two nulls counting as equal.
        if (installID != null ? !installID.equals(pmpData.installID) : pmpData.installID != null)
            return false;
        if (readWriteKey != null ? !readWriteKey.equals(pmpData.readWriteKey) : pmpData.readWriteKey != null)
            return false;
        if (day != null ? !day.equals(pmpData.day) : pmpData.day != null) return false;
        if (appUsageStats != null ? !appUsageStats.equals(pmpData.appUsageStats) : pmpData.appUsageStats != null)
            return false;
        if (selectionHistory != null ? !selectionHistory.equals(pmpData.selectionHistory) : pmpData.selectionHistory != null)
            return false;
        if (configurationData != null ? !configurationData.equals(pmpData.configurationData) : pmpData.configurationData != null)
            return false;
        if (systemInfo != null ? !systemInfo.equals(pmpData.systemInfo) : pmpData.systemInfo != null)
            return false;
        return thirdPartyInfo != null ? thirdPartyInfo.equals(pmpData.thirdPartyInfo) : pmpData.thirdPartyInfo == null;
    }

    @Override
    public int hashCode() {
        // Folds the same nine fields as equals, in declaration order, multiplying by 31 at each
        // step; a null adds 0 and contribute adds 1 or 0.
        int result = installID != null ? installID.hashCode() : 0;
        result = 31 * result + (readWriteKey != null ? readWriteKey.hashCode() : 0);
        result = 31 * result + (day != null ? day.hashCode() : 0);
        result = 31 * result + (contribute ? 1 : 0);
        result = 31 * result + (appUsageStats != null ? appUsageStats.hashCode() : 0);
        result = 31 * result + (selectionHistory != null ? selectionHistory.hashCode() : 0);
        result = 31 * result + (configurationData != null ? configurationData.hashCode() : 0);
        result = 31 * result + (systemInfo != null ? systemInfo.hashCode() : 0);
        result = 31 * result + (thirdPartyInfo != null ? thirdPartyInfo.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // readWriteKey is left out of the string.
        return "PMPData{" +
                "installID='" + installID + '\'' +
                ", day='" + day + '\'' +
                ", contribute=" + contribute +
                ", appUsageStats=" + appUsageStats +
                ", selectionHistory=" + selectionHistory +
                ", configurationData=" + configurationData +
                ", systemInfo=" + systemInfo +
                ", thirdPartyInfo=" + thirdPartyInfo +
                '}';
    }
}
