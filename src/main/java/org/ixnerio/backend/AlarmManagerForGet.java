/*
 * Schedules a single wake-up alarm that starts BackgroundNotificationService after a delay: one
 * day by default, or a caller-given number of milliseconds.
 */
package org.ixnerio.backend;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.services.BackgroundNotificationService;

public class AlarmManagerForGet {

    private static final Logger logger = LoggerFactory.getLogger(AlarmManagerForGet.class);
    private static AlarmManager alarmMgr;
    private static PendingIntent alarmIntent;

    public AlarmManagerForGet() {
    }

    public static void setAlarmForGet(Context context) {
        // 86400 seconds times 1000 gives 86,400,000 ms, one day.
        long triggerTime = 86400 * 1000;
        setAlarmForGet(context, triggerTime);
    }

    public static void setAlarmForGet(Context mContext, long triggerTime) {
        logger.debug("Setting the Alarm Manager to get with trigger time {}", triggerTime);
        // set the alarm for a particular time
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        Intent intent = new Intent(mContext, BackgroundNotificationService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, so a
        // new alarm replaces any pending one.
        alarmIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // The alarm is one-shot; RTC_WAKEUP wakes the device at now plus triggerTime.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + triggerTime, alarmIntent);
    }
}
