/*
 * Loads the module through TestDevice.bringUpModule, which returns the XposedExample whose call()
 * runs a reflected method through the installed hooks. The first two tests go between the system's
 * AppOps and PMP's database and screens. The others register one-row providers, pick the calling
 * app with ShadowBinder.setCallingUid, store a mode in OpsPermissionDatabase and create PMPService
 * before making hooked calls. A faked read is told apart from a real one by its row count, 0
 * versus 1. PairedRowsProvider's barrier holds two reads of the same data in the provider at once,
 * so each read's decision is checked while the mode changes in between.
 */
package org.ixnerio.pmpandroid.hooks.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import de.robv.android.xposed.XposedExample;

import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.TestDevice;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.hooks.Constants;
import org.ixnerio.pmpandroid.services.PMPService;
import org.ixnerio.pmpandroid.ui.pages.PackagePermissionsPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The module as the framework loads it (XposedExample over assets/xposed_init) on a device whose
 * AppOps know an app: the AppOps bridge feeds PMP's database, PMP's choices reach the system's
 * AppOps, and a hooked call-log query gets what PMPService decides.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterXposedHookTest {

    /**
     * Op number used both with AppOpsManager and with OpsPermissionDatabase for call-log reads.
     */
    private static final int OP_READ_CALL_LOG = 6;

    private Application app;
    private AppOpsManager appOps;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The system AppOps manager, used to seed an app's entry and to read back the mode PMP
        // writes.
        appOps = app.getSystemService(AppOpsManager.class);
    }

    @Test
    public void appHoldingAppOpsEntriesGetsItsCardOnMainScreen() throws Throwable {
        TestDevice.install("com.example.notes", 10123, "Notes", false);
        // The entry exists before the module comes up, so the bridge finds it when merging.
        appOps.setMode(OP_READ_CALL_LOG, 10123, "com.example.notes", AppOpsManager.MODE_ALLOWED);
        TestDevice.bringUpModule();

        RecyclerView myApps = TestDevice.tab(openMainScreen(), 0);

        assertTrue(TestDevice.cardTitles(myApps).toString(), TestDevice.cardTitles(myApps).contains("Notes"));
        // merged as a protected app: the call-log op waits for the user's choice
        assertEquals(2, OpsPermissionDatabase.getInstance(app).getMode("com.example.notes", OP_READ_CALL_LOG));
    }

    @Test
    public void modeChosenOnPermissionPageReachesSystemAppOps() throws Throwable {
        TestDevice.install("com.example.diary", 10124, "Diary", false);
        appOps.setMode(OP_READ_CALL_LOG, 10124, "com.example.diary", AppOpsManager.MODE_ALLOWED);
        TestDevice.bringUpModule();

        // the card opens the app's permission page
        RecyclerView myApps = TestDevice.tab(openMainScreen(), 0);
        // Assumes the card order from cardTitles matches the RecyclerView's child order, so the
        // title's index picks the Diary card.
        myApps.getChildAt(TestDevice.cardTitles(myApps).indexOf("Diary")).performClick();
        // The click only records the started intent; the page is built from it by hand.
        Intent next = shadowOf(app).getNextStartedActivity();
        PackagePermissionsPage page = Robolectric.buildActivity(PackagePermissionsPage.class, next).setup().get();
        idle();

        ListView ops = page.findViewById(R.id.ops_list);
        // Diary has a single seeded op, so the first row is the call-log op.
        Spinner callLog = ops.getChildAt(0).findViewById(R.id.op_selection);
        callLog.setSelection(1); // Deny
        idle();

        // Deny on the page must arrive in the system's AppOps as MODE_IGNORED.
        assertEquals(AppOpsManager.MODE_IGNORED,
                appOps.checkOpNoThrow(OP_READ_CALL_LOG, 10124, "com.example.diary"));
    }

    @Test
    public void hookedCallLogQueryIsEmptyWhenFakedEvenRepeatedAndRealWhenAllowed() throws Throwable {
        TestDevice.install("com.example.faked", 10125, "Faked", false);
        TestDevice.install("com.example.allowed", 10126, "Allowed", false);
        // Without a hook the query would reach this provider and return its one row.
        Robolectric.setupContentProvider(RowsProvider.class, CallLog.AUTHORITY);
        XposedExample xposed = TestDevice.bringUpModule();
        // The hooks ask PMPService for decisions, so the service is created before any hooked
        // call.
        Robolectric.buildService(PMPService.class).create();
        OpsPermissionDatabase db = OpsPermissionDatabase.getInstance(app);
        // Mode 3 is expected to give an empty cursor and mode 0 the provider's real row.
        db.storeMode("com.example.faked", OP_READ_CALL_LOG, 3);
        db.storeMode("com.example.allowed", OP_READ_CALL_LOG, 0);
        // The five-argument query is looked up reflectively, because call() takes a Method and its
        // receiver.
        Method query = ContentResolver.class.getMethod("query", Uri.class, String[].class, String.class,
                String[].class, String.class);

        // The hook treats the binder calling uid as the asking app; 10125 is Faked's uid.
        ShadowBinder.setCallingUid(10125);
        Cursor[] faked = new Cursor[2];
        for (int i = 0; i < faked.length; i++) { // the same read twice from one place
            faked[i] = (Cursor) xposed.call(query, app.getContentResolver(), CallLog.Calls.CONTENT_URI,
                    null, null, null, null);
        }
        ShadowBinder.setCallingUid(10126);
        Cursor allowed = (Cursor) xposed.call(query, app.getContentResolver(), CallLog.Calls.CONTENT_URI,
                null, null, null, null);

        for (Cursor c : faked) {
            assertEquals(0, c.getCount());
            // The fake keeps the provider's columns, with NUMBER at index 1 as in RowsProvider,
            // but has no rows.
            assertEquals(CallLog.Calls.NUMBER, c.getColumnName(1));
            c.close();
        }
        assertEquals(1, allowed.getCount());
        allowed.close();
    }

    @Test
    public void readsOfOneDataAtOnceEachGetTheirOwnDecision() throws Throwable {
        TestDevice.install("com.example.busy", 10128, "Busy", false);
        // Both authorities share the one static barrier, so every read waits for a second read
        // before it gets rows.
        Robolectric.setupContentProvider(PairedRowsProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(PairedRowsProvider.class, CalendarContract.AUTHORITY);
        XposedExample xposed = TestDevice.bringUpModule();
        Robolectric.buildService(PMPService.class).create();
        OpsPermissionDatabase db = OpsPermissionDatabase.getInstance(app);
        Method query = ContentResolver.class.getMethod("query", Uri.class, String[].class, String.class,
                String[].class, String.class);
        ShadowBinder.setCallingUid(10128);

        for (Uri uri : new Uri[]{CallLog.Calls.CONTENT_URI, CalendarContract.Events.CONTENT_URI}) {
            // Reference comparison works here because the URI comes from the same constant array
            // entry.
            int op = uri == CallLog.Calls.CONTENT_URI ? OP_READ_CALL_LOG : Constants.OP_CALENDAR;
            db.storeMode("com.example.busy", op, 3);
            // a faked read, still in the provider when an allowed read of the same data comes
            Object[] faked = new Object[1];
            // The result or throwable goes into an array because the lambda can only capture an
            // effectively final variable. A throwable there makes the cast in the assertion fail.
            Thread first = new Thread(() -> {
                try {
                    faked[0] = xposed.call(query, app.getContentResolver(), uri, null, null, null, null);
                } catch (Throwable t) {
                    faked[0] = t;
                }
            });
            first.start();
            // Waits until the faked read is parked at the barrier, or its thread has died. The
            // mode then changes while that read is inside the provider.
            while (PairedRowsProvider.pair.getNumberWaiting() == 0 && first.isAlive()) {
                Thread.sleep(10);
            }
            db.storeMode("com.example.busy", op, 0);
            // This allowed read is the second party at the barrier and releases both reads. It
            // must run before join, or the first thread would wait out the 20 s timeout.
            Cursor allowed = (Cursor) xposed.call(query, app.getContentResolver(), uri, null, null, null, null);
            first.join();

            // Each read keeps the decision taken when it started: the parked faked read still
            // returns no rows, though the mode is 0 by then.
            assertEquals(uri.toString(), 0, ((Cursor) faked[0]).getCount());
            assertEquals(uri.toString(), 1, allowed.getCount());
        }
    }

    @Test
    public void otherHooksAskOnlyAboutTheirOwnDataAndApplyTheDecision() throws Throwable {
        TestDevice.install("com.example.tracker", 10127, "Tracker", false);
        for (String authority : new String[]{"com.android.contacts", "sms", "user_dictionary"}) {
            Robolectric.setupContentProvider(RowsProvider.class, authority);
        }
        // The permission, device id and MAC give the hooked getters real values to hide or change.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setDeviceId("490154203237518");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("a4:5e:60:c2:19:0b");
        XposedExample xposed = TestDevice.bringUpModule();
        Robolectric.buildService(PMPService.class).create();
        OpsPermissionDatabase db = OpsPermissionDatabase.getInstance(app);
        // Contacts, SMS and MAC are set to mode 3 and the device id to mode 1. The check below
        // expects an empty device id under mode 1.
        db.storeMode("com.example.tracker", Constants.OP_CONTACTS, 3);
        db.storeMode("com.example.tracker", Constants.OP_SMS, 3);
        db.storeMode("com.example.tracker", Constants.OP_PHONE_STATE, 1);
        db.storeMode("com.example.tracker", Constants.OP_MAC_ADDRESS, 3);
        Method query = ContentResolver.class.getMethod("query", Uri.class, String[].class, String.class,
                String[].class, String.class);
        ShadowBinder.setCallingUid(10127);

        // any URI of the contacts and message providers is faked; another provider is not asked about
        for (String uri : new String[]{"content://com.android.contacts/contacts/5", "content://sms/inbox"}) {
            // Paths below the authority's root, such as contacts/5 or inbox, are faked as well.
            Cursor c = (Cursor) xposed.call(query, app.getContentResolver(), Uri.parse(uri), null, null, null, null);
            assertEquals(uri, 0, c.getCount());
            c.close();
        }
        // No mode is stored for user_dictionary and its query returns the provider's row, so that
        // provider is not asked about.
        Cursor words = (Cursor) xposed.call(query, app.getContentResolver(), Uri.parse("content://user_dictionary/words"),
                null, null, null, null);
        assertEquals(1, words.getCount());
        words.close();
        // Deny empties the device id; Fake gives a MAC of the same digits, still in colon pairs
        assertEquals("", xposed.call(TelephonyManager.class.getMethod("getDeviceId"), phone));
        // The faked MAC must keep the lowercase colon-pair form of six hex bytes.
        String mac = (String) xposed.call(WifiInfo.class.getMethod("getMacAddress"), wifi);
        assertTrue(mac, mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        // Compares the digits as sorted multisets. "a45e60c2190b" sorts to "00124569abce", and any
        // reordering of the real MAC's digits sorts the same.
        assertEquals(sorted("a45e60c2190b"), sorted(mac.replace(":", "")));
    }

    /**
     * Returns the characters in ascending char order, so two strings with the same characters give
     * equal results.
     */
    private static String sorted(String text) {
        char[] chars = text.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    /** A provider that answers any query with one row, as the device's call log and others would. */
    public static class RowsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            // Every query on every authority gets the same single row with _ID and NUMBER columns,
            // whatever the URI, projection or selection.
            MatrixCursor calls = new MatrixCursor(new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER});
            calls.addRow(new Object[]{1, "+15550100"});
            return calls;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Lets each read in only together with a second one, so both are in the provider at once. */
    public static class PairedRowsProvider extends RowsProvider {
        /**
         * Shared by every PairedRowsProvider instance and both authorities. A CyclicBarrier resets
         * after each trip, so one barrier serves each URI of the loop in turn.
         */
        static final CyclicBarrier pair = new CyclicBarrier(2);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            try {
                // A read that finds no partner within 20 s breaks the barrier. The checked
                // exception then leaves wrapped as IllegalStateException.
                pair.await(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    private static MainActivity openMainScreen() {
        // Background tasks run inline, so the main screen's loading finishes before the idle that
        // follows.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();
        return main;
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, so UI callbacks have finished before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
