/*
 * Runs CheckForUpdate and BackgroundNotificationService against the backend rule, forcing the
 * weekday through the default time zone, and reads notification id 0 from the shadow manager. The
 * update notification must carry the backend's features text, and it may appear only when
 * currentBundleVersion is raised to 31 and the day is Sunday or Wednesday. A backend address that
 * accepts connections but never answers must not hold the min-version request longer than 20
 * seconds. The background service's run must leave the library counts and the library-to-app map
 * where a newly opened StatsDatabase reads them.
 */
package org.ixnerio.pmpandroid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.ixnerio.backend.BackendStandInRule;
import org.ixnerio.backend.HTTPOperations;
import org.ixnerio.backend.standin.BackendStandIn;
import org.ixnerio.pmpandroid.db.StatsDatabase;
import org.ixnerio.pmpandroid.util.Util;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The update check (CheckForUpdate, and BackgroundNotificationService on the daily alarm) reads
 * the backend's minimum-version answer and posts the update notification when its current bundle
 * is above 30, on Sundays and Wednesdays only.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Rule
    public BackendStandInRule backend = new BackendStandInRule();

    /**
     * Captured when the test object is built, before run() replaces the default; it is restored
     * after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void checkForUpdateNotifiesOnWednesday() throws Exception {
        // A bundle of 31, above the installed 30, is what makes an update available.
        backend.setMinVersion("currentBundleVersion", 31);
        assertUpdateNotification(run(CheckForUpdate.class, Calendar.WEDNESDAY));
    }

    @Test
    public void backgroundServiceNotifiesOnSunday() throws Exception {
        backend.setMinVersion("currentBundleVersion", 31);
        assertUpdateNotification(run(BackgroundNotificationService.class, Calendar.SUNDAY));
    }

    @Test
    public void noNotificationWithoutANewerBundleOrOnOtherDays() throws Exception {
        // The stand-in's own data has the installed bundle, 30.
        assertNull(run(CheckForUpdate.class, Calendar.SUNDAY));
        assertNull(run(BackgroundNotificationService.class, Calendar.WEDNESDAY));
        // From here the bundle is newer, so only the day keeps the notification away.
        backend.setMinVersion("currentBundleVersion", 31);
        assertNull(run(CheckForUpdate.class, Calendar.MONDAY));
        assertNull(run(BackgroundNotificationService.class, Calendar.SATURDAY));
    }

    @Test
    public void minVersionRequestGivesUpWhenTheBackendNeverAnswers() throws Exception {
        // Stops the backend so its port is free for the silent socket.
        BackendStandIn.stop();
        // the backend's address takes connections but sends nothing back
        try (ServerSocket silent = new ServerSocket(BackendStandIn.PORT, 50, InetAddress.getByName(BackendStandIn.HOST))) {
            // The request runs on its own thread so the wait can be bounded: join returns after 20
            // s at most, and a thread still alive then fails the test.
            Thread check = new Thread(() -> HTTPOperations.httpGetMinVersion(RuntimeEnvironment.getApplication()));
            check.start();
            check.join(20000);
            assertFalse("the request still waits for the backend", check.isAlive());
        }
    }

    @Test
    public void statsPurgeSavesTheLibraryCountsAndAppsForTheNextStart() throws Exception {
        // Clears the private static singleton by reflection so getInstance opens the database
        // again, as at process start; this is done once more before reading back.
        Field singleton = StatsDatabase.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null); // opened as a fresh process opens it
        Application app = RuntimeEnvironment.getApplication();
        StatsDatabase stats = StatsDatabase.getInstance(app);
        // Three accesses are counted before the run; the check below expects 2 after it, the count
        // the run leaves for this library and op.
        for (int i = 0; i < 3; i++) {
            stats.incrementAccess("com.flurry", 4, true); // as PMPService counts a library's request
        }
        stats.addAppTo3PL("com.flurry", "com.example.app");
        // Monday keeps the update notification out of this run; only its other daily work matters
        // here.
        run(BackgroundNotificationService.class, Calendar.MONDAY);

        singleton.set(null, null);
        assertEquals(2, StatsDatabase.getInstance(app).getTPLStats("com.flurry", 4));
        // The TplApps file, read with Util.readObject, must map the library to a list that holds
        // only the app.
        assertEquals(Collections.singletonList("com.example.app"), ((Map<?, ?>) Util.readObject(app, "TplApps")).get("com.flurry"));
    }

    private void assertUpdateNotification(Notification notification) throws Exception {
        // The expected text is built from the same min_version.json the backend serves.
        String features = BackendStandInRule.data("min_version.json").get("features").asText();
        assertEquals("PMP Update Available!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The new features of PMP are " + features + ".",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Runs the service's work on a day of the week (a zone whole days off UTC); its notification. */
    private static Notification run(Class<? extends IntentService> type, int day) {
        // Days the zone must be ahead of UTC for today to be the wanted weekday, and + 7 keeps it
        // from going negative. Example: UTC Friday (6) and wanted Wednesday (4) give (4 - 6 + 7) %
        // 7 = 5, and Friday plus 5 days is Wednesday.
        int shift = (day - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK) + 7) % 7;
        TimeZone.setDefault(new SimpleTimeZone(shift * 24 * 3600 * 1000, "day-" + day));
        IntentService service = Robolectric.buildService(type).create().get();
        // onHandleIntent is protected in IntentService, so the cast to the concrete class lets
        // this test in the same package call it.
        if (service instanceof CheckForUpdate) {
            ((CheckForUpdate) service).onHandleIntent(new Intent(service, type));
        } else {
            ((BackgroundNotificationService) service).onHandleIntent(new Intent(service, type));
        }
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is where the update notification is looked for; null when none was posted.
        return shadowOf(manager).getNotification(0);
    }
}
