/*
 * Schedules a single wake-up alarm that starts RepeatUploadCollectedData. The delay comes from the
 * post interval in the saved minVersion.txt response, or a six-hour fallback when that file can't
 * be read. The two-argument overload takes the delay directly, in milliseconds.
 */
package org.ixnerio.backend;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.services.RepeatUploadCollectedData;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.GetMinVersionResponse;

public class AlarmManagerForPost {

    private static final Logger logger = LoggerFactory.getLogger(AlarmManagerForPost.class);
    private static AlarmManager alarmMgr;
    private static PendingIntent alarmIntent;

    public AlarmManagerForPost() {
    }

    public static void setAlarmForPost(Context context) {
        long triggerTime;
        try {
            GetMinVersionResponse gmvr = (GetMinVersionResponse) Util.readObject(context, "minVersion.txt");
            // The interval is in minutes; for example, 30 becomes 30 * 60 * 1000 = 1,800,000 ms.
            triggerTime = gmvr.getPostInterval() * 60 * 1000;
        } catch (IOException | ClassNotFoundException e) {
            // 21600 seconds is 21,600,000 ms, six hours.
            triggerTime = 21600 * 1000;
        }
        setAlarmForPost(context, triggerTime);
    }

    public static void setAlarmForPost(Context context, long triggerTime) {

        logger.debug("Setting the Alarm Manager to post with trigger time {}", triggerTime);
        // set the alarm for a particular time
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        Intent intent = new Intent(context, RepeatUploadCollectedData.class);
        // The same PendingIntent is reused on each call, so scheduling again replaces the pending
        // alarm instead of adding another.
        alarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + triggerTime, alarmIntent);
    }
}
