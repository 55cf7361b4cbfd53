/*
 * Finds the receivers registered for BOOT_COMPLETED, expects one BootBroadcastReceiver and one
 * PMPBootBroadcastReceiver, and calls each directly. After each call it checks that PMPService is
 * the only service started. It also checks that exactly two RTC_WAKEUP alarms are armed:
 * RepeatUploadCollectedData about an hour ahead and BackgroundNotificationService about a day
 * ahead, each within a minute. It then writes enough log lines to roll the log over several times
 * and checks how many numbered files remain.
 */
package org.ixnerio.pmpandroid.broadcastreceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.ixnerio.pmpandroid.services.BackgroundNotificationService;
import org.ixnerio.pmpandroid.services.PMPService;
import org.ixnerio.pmpandroid.services.RepeatUploadCollectedData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /**
     * One hour in milliseconds, 3,600,000; the daily alarm is 24 of these.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Each receiver the manifest gives BOOT_COMPLETED arms the hourly upload and the daily update
     * check and starts PMPService.
     */
    @Test
    public void eachBootReceiverArmsBothAlarmsAndStartsPMPService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(boot);
        assertEquals(2, receivers.size());
        // XOR requires exactly one of the two to have this type, so the test does not depend on
        // the order the receivers come back in.
        assertTrue(receivers.get(0) instanceof BootBroadcastReceiver ^ receivers.get(1) instanceof BootBroadcastReceiver);
        assertTrue(receivers.get(0) instanceof PMPBootBroadcastReceiver ^ receivers.get(1) instanceof PMPBootBroadcastReceiver);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (BroadcastReceiver receiver : receivers) {
            // the alarms a reboot cleared
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Cancelling first means each receiver is judged only by the alarms it arms, not
                // by those the previous one left.
                app.getSystemService(AlarmManager.class).cancel(alarm.operation);
            }
            // now is read just before onReceive, so trigger time minus now is the receiver's
            // chosen delay plus the short time the call took.
            long now = System.currentTimeMillis();
            receiver.onReceive(app, boot);

            assertEquals(PMPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            // A second started service would show up here, so PMPService must be the only one.
            assertNull(shadowOf(app).getNextStartedService());
            List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
            assertEquals(2, armed.size());
            for (ShadowAlarmManager.ScheduledAlarm alarm : armed) {
                String service = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
                // An alarm for any other service gets delay -1, so it passes only if it is set to
                // fire within a minute of now.
                long delay = service.equals(RepeatUploadCollectedData.class.getName()) ? HOUR
                        : service.equals(BackgroundNotificationService.class.getName()) ? 24 * HOUR : -1;
                assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
                assertTrue(service + " at " + (alarm.triggerAtTime - now),
                        Math.abs(alarm.triggerAtTime - now - delay) < 60000);
            }
        }

        // the log the receivers set up keeps a few rolled-over 1 MB files, not every one
        String line = String.join("", Collections.nCopies(10000, "x"));
        // 750 lines of 10,000 characters is about 7.5 MB, more than the five numbered files could
        // hold at 1 MB each.
        for (int i = 0; i < 750; i++) {
            LoggerFactory.getLogger(BootTest.class).info(line);
        }
        // .5 exists and .6 does not, so the rollover keeps five numbered files and older ones are
        // dropped.
        assertTrue(new File(app.getFilesDir(), "pmp_logs.txt.5").exists());
        assertFalse(new File(app.getFilesDir(), "pmp_logs.txt.6").exists());
    }
}
