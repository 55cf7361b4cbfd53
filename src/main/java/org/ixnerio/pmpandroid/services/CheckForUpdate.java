/*
 * Background IntentService that decides whether to show an update notification. It asks the server
 * for the minimum-version response, and when that request throws it falls back to a copy read from
 * the file minVersion.txt. It then compares the response's current bundle version with the
 * installed PMP bundle ID. When a newer bundle exists and the day is Sunday or Wednesday, it posts
 * a notification that opens the download URL.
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
import org.ixnerio.pmpandroid.util.PMPUtil;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.GetMinVersionResponse;

public class CheckForUpdate extends IntentService {
    public CheckForUpdate() {
        super(CheckForUpdate.class.getSimpleName());
    }

    private static final Logger logger = LoggerFactory.getLogger(RepeatUploadCollectedData.class);

    @Override
    protected void onHandleIntent(Intent intent) {
        logger.debug("Updating the min version response");
        // This empty response is the value that is kept if both the request and the file read
        // below throw.
        GetMinVersionResponse gmvr = new GetMinVersionResponse();
        try {
            gmvr = HTTPOperations.httpGetMinVersion(this);
        } catch (Exception e) {
            try {
               gmvr = (GetMinVersionResponse) Util.readObject(this, "minVersion.txt");
            } catch (IOException | ClassNotFoundException e1) {
                logger.error("Unable to read the get min version response", e1);
            }
        }

        // Only a strictly greater bundle version counts as an update, so an equal version posts
        // nothing.
        if(gmvr.getCurrentBundleVersion() > PMPUtil.getPMPBundleID()) {
            /** If it is sunday or wednesday post the notification**/
            int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            if(day == Calendar.SUNDAY || day == Calendar.WEDNESDAY) {
                postNotification(gmvr.getFeatures(), gmvr.getDownloadUrl());
            }
        }
    }
    public void postNotification(String newFeatures, String url){
        String longText = "The new features of PMP are "+ newFeatures+".";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The current time, truncated to int, serves as the request code, so each call gets its
        // own PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);

        Notification noti = new Notification.Builder(this)
                .setContentTitle("PMP Update Available!")
                .setContentText(longText).setAutoCancel(true)
                .setSmallIcon(R.drawable.update)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pmp))
                .setContentIntent(pIntent).build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification id is fixed at 0, so a new update notice replaces any earlier one still
        // shown with that id.
        notificationManager.notify(0, noti);
    }
}
