/*
 * Runs on the IntentService worker thread. Each intent first fetches the minimum-version response
 * from the backend, falling back to the copy serialized in minVersion.txt. It posts an update
 * notification on Sundays and Wednesdays when the offered bundle is newer than the installed one.
 * It then purges the stats database at most once per STATS_INTERVAL, tracked by the STATS_SHOWN
 * preference. Both notification methods use id 0, so each replaces the other.
 */
package org.ixnerio.pmpandroid.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.backend.HTTPOperations;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.db.StatsDatabase;
import org.ixnerio.pmpandroid.util.PMPUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.GetMinVersionResponse;

public class BackgroundNotificationService extends IntentService {

    /**
     * 7*24*60*60*1000 = 604,800,000 ms, one week; it stays below the int limit, so the int product
     * is exact before widening to long.
     */
    public static final long STATS_INTERVAL = 7*24*60*60*1000;

    private static final Logger logger = LoggerFactory.getLogger(BackgroundNotificationService.class);

    public BackgroundNotificationService() {
        super(BackgroundNotificationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        logger.debug("Updating the min version response");
        // Starts as an empty response, so if both the network fetch and the cached read fail, the
        // check below runs on this object.
        GetMinVersionResponse gmvr = new GetMinVersionResponse();
        try {
            gmvr = HTTPOperations.httpGetMinVersion(this);
        } catch (Exception e) {
            try {
                // Fallback when the network call throws for any reason: the response serialized in
                // minVersion.txt is used instead.
                gmvr = (GetMinVersionResponse) Util.readObject(this, "minVersion.txt");
            } catch (IOException | ClassNotFoundException e1) {
                logger.error("Unable to read the get min version response", e1);
            }
        }

        // Any exception from the version check or the notification is swallowed, so the stats step
        // below still runs.
        try {
            if( gmvr.getCurrentBundleVersion() > PMPUtil.getPMPBundleID() ) {
                int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                // DAY_OF_WEEK comes from the default calendar and time zone; on a Monday run, for
                // example, no notification is posted even when an update exists.
                if(day == Calendar.SUNDAY || day == Calendar.WEDNESDAY) {
                    postUpdateNotification(gmvr.getFeatures(), gmvr.getDownloadUrl());
                }
            }
        }catch (Exception e){

        }
        long lastTimeStatsShown = SharedPrefUtil.getLong(this,"STATS_SHOWN");
        long currentTime = System.currentTimeMillis();
        // Example: shown at time T; a run at T+6 days gives 518,400,000 ms, below the interval, so
        // nothing happens; at T+8 days the purge runs.
        if(currentTime - lastTimeStatsShown > STATS_INTERVAL) {
            // The new timestamp is saved before the purge, so the next purge waits a full interval
            // from now.
            SharedPrefUtil.setLong(this,"STATS_SHOWN",System.currentTimeMillis());
            StatsDatabase statsDb = StatsDatabase.getInstance(this);
            statsDb.purgeDB();
        }
    }

        public void postUpdateNotification(String newFeatures, String url){
        String longText="The new features of PMP are "+newFeatures+".";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The request code is the current time truncated to int, so successive notifications
            // get distinct request codes rather than matching an earlier PendingIntent.
            PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);
            Notification noti = new Notification.Builder(this)
                    .setContentTitle("PMP Update Available!")
                    .setContentText(longText)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.update)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pmp))
                    .setContentIntent(pIntent)
                    .build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Id 0 is also used by postStatsNotification, so posting either one replaces whichever
            // is showing.
            notificationManager.notify(0, noti);
    }

    public void postStatsNotification(String stats){
        Notification noti = new Notification.Builder(this)
                .setContentTitle("PMP Stats")
                .setContentText(stats)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_storage_white_24dp)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pmp))
                .build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, noti);
    }
}
