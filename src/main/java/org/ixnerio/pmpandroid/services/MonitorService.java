/*
 * Records each privacy decision as a SelectionHistory entry in the list serialized to
 * SelectionHistory.txt. informServiceOfSelection packs a decision into intent extras and starts
 * the service. onHandleIntent then rebuilds the entry with parseIntent, reads the list, appends
 * the entry, writes the list back and hands it to PMPData. The static updateDecisionReason reads
 * the same file to attach a reason to an existing entry.
 */
package org.ixnerio.pmpandroid.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.DecisionReason;
import org.ixnerio.pojos.PMPData;
import org.ixnerio.pojos.SelectionHistory;

/**
 * This handles the monitor service that records the user's privacy preferences.
 */
public class MonitorService extends IntentService {
    private static final Logger logger = LoggerFactory.getLogger(MonitorService.class);
    private PendingIntent pendingIntentToUpload = null;
    /**
     * These extra keys are shared by informServiceOfSelection and parseIntent; renaming one side
     * silently turns that field into null or -1.
     */
    private static final String LIBTAG = "libKey";
    private static final String PKGTAG = "pkgKey";
    private static final String SLTAG = "selectionLocation";
    private static final String OPTAG = "op";
    private static final String RESULTTAG = "result";
    private static final String STACKTAG = "stackTrace";


    // Send the user's selection data to the service
    public static void informServiceOfSelection(Context context, String pkgKey, String libName, int op, int result, int selectionLocation, String stackTrace){

        // Explicit intent; startService only queues it, so the entry is written later on the
        // worker thread, not before this method returns.
        Intent mIntent = new Intent(context, MonitorService.class);
        mIntent.putExtra(PKGTAG, pkgKey);
        mIntent.putExtra(LIBTAG, libName);
        mIntent.putExtra(OPTAG, op);
        mIntent.putExtra(RESULTTAG, result);
        mIntent.putExtra(SLTAG, selectionLocation);
        mIntent.putExtra(STACKTAG, stackTrace);
        context.startService(mIntent);
        logger.info("Monitor Service informing Service of selection " + pkgKey + "  libname " + libName + op + " result" + result );
    }

    // Update the decision reason if present in notification
    public static void updateDecisionReason( Context context, DecisionReason dr ) {
        ArrayList<SelectionHistory> storedHistory = new ArrayList<>();
        logger.info("The decision reason while updating Monitor Service decision is {} ", dr);
        try {
            storedHistory = (ArrayList<SelectionHistory>) Util.readObject(context, "SelectionHistory.txt");
            // Scans newest first because entries are appended at the end. Example: if entries 3
            // and 7 both match and 7 has no reason yet, 7 is updated; if 7 already has one, 3 is
            // checked next.
            for( int i = storedHistory.size() - 1 ; i >= 0 ; i-- ) {
                SelectionHistory sh = storedHistory.get(i);
                try {
                    if (!(sh.getPackageName().equals(dr.getPackageName()) && sh.getLibraryName().equals(dr.getLibraryName()) && sh.getDataType().equals(dr.getDataType()) && sh.getSelectionLocation() == dr.getSelectionLocation())) {
                        continue;
                    }
                } catch (NullPointerException ne) {
                    continue;
                }
                // A reason of zero or less counts as not yet set. At most one entry is changed,
                // because the method returns right after saving.
                if (sh.getReason() <= 0) {
                    logger.error("updating the decision with the reason..");
                    sh.setReason(dr.getReason());
                    storedHistory.set(i, sh);
                    SelectionHistory.updateSelectionHistory(context, storedHistory);
                    return;
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // When the file is missing or unreadable, there is nothing to update and the reason is
            // dropped.
            logger.warn("IO Exception/Class not found exception on reading state back from file. Expected behavior for the first time ");
        }
    }

    public MonitorService() {
        super("PMP Monitor Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntentToUpload);
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        logger.info("MonitorService.onHandleIntent called with intent {}", intent);
        SelectionHistory sh = parseIntent(intent);

        ArrayList<SelectionHistory> storedHistory = new ArrayList<>();
        try {
            storedHistory = (ArrayList<SelectionHistory>) Util.readObject(this, "SelectionHistory.txt");
        } catch (IOException | ClassNotFoundException e) {
            logger.warn("IO Exception/Class not found exception on reading state back from file. Expected behavior for the first time ");
        }
        // If the first stored entry equals a default-constructed SelectionHistory, it is removed,
        // once, before the new entry is appended.
        if (storedHistory.size() != 0 && storedHistory.get(0).equals(new SelectionHistory()))
            storedHistory.remove(0);
        storedHistory.add(sh);

        try {
            // The file is written first; if writing throws, PMPData is not given the new list.
            Util.writeObject(this, "SelectionHistory.txt", storedHistory);
            PMPData pmpData = new PMPData(this);
            pmpData.setSelectionHistory(storedHistory);
        } catch (IOException e) {
            logger.warn("IO Exception on writing state to file..", e);
        }
    }

    public SelectionHistory parseIntent(Intent intent){
        String packageName = intent.getStringExtra(PKGTAG);
        String appName = Util.appName(packageName, this);
        String appVersion = Util.appVersion(packageName, this);
        String libName = intent.getStringExtra(LIBTAG);
        // Missing op or result extras arrive as -1 and are passed on to the converters unchanged;
        // a missing location stays -1.
        String dataType = OpsUtil.opToString(intent.getIntExtra(OPTAG, -1));
        String mode = Util.getReadablePermission(intent.getIntExtra(RESULTTAG, -1));
        int selectionLocation = intent.getIntExtra(SLTAG, -1);
        String stackTrace = intent.getStringExtra(STACKTAG);

        return new SelectionHistory(packageName, appName, appVersion, libName, dataType, mode, selectionLocation, stackTrace);

    }
}
