/*
 * Handles intents sent when the user gives a reason from a decision notification. Each intent is
 * parsed into a DecisionReason and handed to MonitorService.updateDecisionReason, which stores the
 * reason on the matching history entry. The notification with the id carried in the reason is then
 * cancelled. The notification manager is fetched lazily and reused across intents.
 */
package org.ixnerio.pmpandroid.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.NotificationPendingIntentFactory;
import org.ixnerio.pojos.DecisionReason;

public class DecisionReasonService extends IntentService {
    private static final Logger logger = LoggerFactory.getLogger(DecisionReasonService.class);
    private PendingIntent pendingIntentToUpload = null;
    private static final String LIBTAG = "libKey";
    private static final String PKGTAG = "pkgKey";
    private static final String SLTAG = "selectionLocation";
    private static final String OPTAG = "op";
    private static final String RESULTTAG = "result";
    private static final String STACKTAG = "stackTrace";
    private NotificationManager mNotificationManager;

    public DecisionReasonService() {
        super("PMP DecisionReason Service");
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
        // A null intent is ignored, so nothing is updated or cancelled.
        if( intent != null ) {
            DecisionReason dr = NotificationPendingIntentFactory.parseReasonIntent(intent);
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            }
            // The reason is stored before the notification is cancelled, so the notification stays
            // visible until the history update has finished or failed quietly.
            MonitorService.updateDecisionReason(getApplicationContext(), dr);
            logger.debug("Cancel notification id... {}", dr.getNotificationId());
            mNotificationManager.cancel( dr.getNotificationId());
        }
    }
}
