/*
 * Drives PMPService end to end under Robolectric, from the request a hooked app sends to the mode
 * it gets back. Each test installs a package and may set group defaults. It then sends a
 * serialized request from a background thread to the service's local port and reads back the
 * integer mode the service answers. When the service posts a notification, posted() takes it from
 * the shadow notification manager, and the test fires an action or the delete intent, or clicks a
 * button in the inflated custom view, then settle() runs the queued work. Results are checked in
 * OpsPermissionDatabase and in the selection history file, which MonitorService writes on its own
 * thread and selection() polls for.
 */
package org.ixnerio.pmpandroid.services;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.ixnerio.pmpandroid.AppRunner;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.TestDevice;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.util.OpGroupsUtil;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.UserStudy;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.PermissionModeRequestImpl;
import org.ixnerio.pojos.PermissionModeResponse;
import org.ixnerio.pojos.SelectionHistory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The decision flow as a hooked app meets it: its request on PMPService's port, the notification
 * the user answers (actions sent and buttons tapped as the system does it), the selection history,
 * and the reason asked after every third library decision.
 */
@RunWith(RobolectricTestRunner.class)
public class DecisionFlowTest {

    /**
     * Op codes sent in requests and used as keys for stored modes; each test gives each op or
     * package its own decision.
     */
    private static final int OP_READ_CONTACTS = 4;
    private static final int OP_READ_CALL_LOG = 6;
    private static final int OP_READ_CALENDAR = 8;
    private static final int OP_READ_SMS = 14;

    private Application app;
    private OpsPermissionDatabase db;
    /**
     * Notifications posted() has already returned, compared with contains, so a later call skips
     * them and returns the first one not seen yet.
     */
    private final List<Notification> seen = new ArrayList<>();

    @Before
    public void startDecisionService() throws Exception {
        TestDevice.stopLeftoverDecisionService();
        app = RuntimeEnvironment.getApplication();
        // Every group goes to Ask before the service starts, so each test begins from the same
        // defaults; the after hook stores the same again.
        groupDefault(-1, 2);
        app.startService(new Intent(app, PMPService.class));
        // Lets the service's start-up work run before requests are sent; ask() still retries while
        // the port is not listening.
        AppRunner.settle();
        db = OpsPermissionDatabase.getInstance(app);
    }

    @After
    public void askForEveryGroup() {
        groupDefault(-1, 2);
    }

    /** Stores the group defaults as the defaults pages do: group on mode, every other on Ask. */
    private void groupDefault(int group, int mode) {
        HashMap<Integer, Integer> defaults = new HashMap<>();
        // each is unboxed for the == comparison, so values are compared, not Integer identity.
        // Example: groupDefault(GROUP_PHONE, 0) maps the phone group to 0 and every other listed
        // group to 2, and groupDefault(-1, 2) matches no group, so every group gets 2.
        for (Integer each : OpGroupsUtil.opGroupsDefaultOrder) {
            defaults.put(each, each == group ? mode : 2);
        }
        OpGroupsUtil.storeAndSendGroupDefaults(app, defaults);
    }

    /** What XHookImpl does in the hooked app: op, stack and uid to the port, the decision back. */
    private static Future<Integer> ask(int op, int uid, String... classes) {
        StackTraceElement[] trace = new StackTraceElement[classes.length];
        for (int i = 0; i < classes.length; i++) {
            // One frame per class, with method run and line i + 1; classes[0] is the top frame,
            // which is why library requests pass the library class before the app's class.
            trace[i] = new StackTraceElement(classes[i], "run", null, i + 1);
        }
        PermissionModeRequestImpl request = new PermissionModeRequestImpl(op, trace, uid);
        // A new single-thread executor per call, so several requests can wait on the service at
        // once; the future ends with the answered mode or with the exception that left the loop.
        return Executors.newSingleThreadExecutor().submit(() -> {
            for (int tries = 0; ; tries++) {
                // A fresh connection per attempt: ConnectException means nothing listens yet, and
                // after 101 failed tries (tries 0 to 100, with 100 waits of 50 ms, about 5 s) it
                // is rethrown into the future.
                try (Socket socket = new Socket("localhost", PMPService.SERVICEPORT)) {
                    // ObjectOutputStream writes its stream header on construction, and the
                    // ObjectInputStream constructor blocks until the service's header arrives, so
                    // the request is written and flushed before the input side is opened.
                    ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                    out.writeObject(request);
                    out.flush();
                    Object response = new ObjectInputStream(socket.getInputStream()).readObject();
                    // A reply of any other type fails the future with a ClassCastException.
                    return ((PermissionModeResponse) response).getResponse();
                } catch (ConnectException notListeningYet) {
                    if (tries == 100) {
                        throw notListeningYet;
                    }
                    Thread.sleep(50);
                }
            }
        });
    }

    /** The next notification posted that the test has not looked at yet. */
    private Notification posted() throws InterruptedException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Up to 400 polls of 50 ms, about 20 s, the same bound the tests give each answer; if
        // several notifications are new, the manager's list order decides which one is returned.
        for (int i = 0; i < 400; i++) {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if (!seen.contains(n)) {
                    seen.add(n);
                    return n;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no new notification");
    }

    /** Taps a button of a notification's custom view. */
    private void tap(RemoteViews view, int button) {
        // The RemoteViews are inflated into a throwaway parent so the button's click handlers
        // fire; settle then runs the work that the click queued.
        view.apply(app, new FrameLayout(app)).findViewById(button).performClick();
        settle();
    }

    /**
     * Runs what the app left to run. Android gives the text toast of an app targeting SDK 25 its
     * view (PMPService asks for it); Robolectric's toast has none, so it gets one here.
     */
    private void settle() {
        AppRunner.settle();
        Toast shown = ShadowToast.getLatestToast();
        // Only the latest toast is patched, and a toast that already has a view is left alone.
        if (shown != null && shown.getView() == null) {
            shown.setView(new TextView(app));
        }
    }

    private long uiUpdates() {
        // The shadow keeps every broadcast sent so far, so callers compare this count with one
        // taken earlier.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "pmp.update.ui".equals(i.getAction())).count();
    }

    /** The nth selection of the history, once MonitorService (on its own thread) wrote it. */
    @SuppressWarnings("unchecked")
    private SelectionHistory selection(int n) throws Exception {
        // Up to 100 tries at 50 ms: an IOException from the read and a list shorter than n both
        // lead to another try; n counts from 1.
        for (int i = 0; i < 100; i++) {
            try {
                List<SelectionHistory> history = (List<SelectionHistory>) Util.readObject(app, "SelectionHistory.txt");
                if (history.size() >= n) {
                    return history.get(n - 1);
                }
            } catch (IOException notWrittenYet) {
                // read again
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no selection " + n);
    }

    @Test
    public void requestOnGroupDefaultAllowIsAllowedAndStored() throws Exception {
        TestDevice.install("com.example.notes", 10140, "Notes", false);
        // Only the phone group gets 0; every other group stays on Ask.
        groupDefault(OpGroupsUtil.GROUP_PHONE, 0);

        assertEquals(0, (int) ask(OP_READ_CALL_LOG, 10140, "com.example.notes.Main").get(20, SECONDS));
        assertEquals(0, db.getMode("com.example.notes", OP_READ_CALL_LOG));
    }

    @Test
    public void askNotificationFakeAnswersAndIsRecordedDismissDenies() throws Exception {
        TestDevice.install("com.example.diary", 10141, "Diary", false);
        // Contacts stays on Ask, so the answer waits until the notification is answered.
        Future<Integer> contacts = ask(OP_READ_CONTACTS, 10141, "com.example.diary.Main");
        Notification asked = posted();
        // The actions are indexed 0 to 2, so sending actions[2] chooses Fake and the request is
        // answered 3.
        assertEquals(3, asked.actions.length); // Allow, Deny, Fake
        asked.actions[2].actionIntent.send();
        settle();

        assertEquals(3, (int) contacts.get(20, SECONDS));
        assertEquals(3, db.getMode("com.example.diary", OP_READ_CONTACTS));
        // Entry 1, because the contacts decision is the first one recorded in this test.
        SelectionHistory fake = selection(1);
        assertEquals("com.example.diary", fake.getPackageName());
        assertEquals("Fake", fake.getMode());
        assertEquals(OpsPermissionDatabase.SELECTED_FROM_NOTIFICATIONS, fake.getSelectionLocation());

        // swiping the next one away denies
        Future<Integer> calendar = ask(OP_READ_CALENDAR, 10141, "com.example.diary.Sync");
        // Sending deleteIntent does what the system does on a swipe; the service answers 1 and
        // stores 1 for the calendar op.
        posted().deleteIntent.send();
        settle();
        assertEquals(1, (int) calendar.get(20, SECONDS));
        assertEquals(1, db.getMode("com.example.diary", OP_READ_CALENDAR));
    }

    @Test
    public void everyThirdLibraryDecisionAsksWhyAndTheReasonLandsInTheHistory() throws Exception {
        TestDevice.install("com.example.game", 10142, "Game", false);
        Util.writeObject(app, "installID.txt", Util.getNewInstallID(app)); // as the start made it
        // Count taken before the loop, so the check below sees only broadcasts caused by these
        // three decisions.
        long updates = uiUpdates();
        for (int op : new int[]{OP_READ_CONTACTS, OP_READ_CALL_LOG, OP_READ_CALENDAR}) {
            // The same library frame is on top each time with a different op, so each request
            // posts its own notification with the custom layout, and tapping Allow answers 0.
            Future<Integer> answer = ask(op, 10142, "com.flurry.sdk.Agent", "com.example.game.Main");
            Notification asked = posted();
            assertEquals(R.layout.activity_custom_notification, asked.bigContentView.getLayoutId());
            tap(asked.bigContentView, R.id.buttonCustomNotifAllow);
            assertEquals(0, (int) answer.get(20, SECONDS));
        }
        // the library is new to the app only at its first request
        assertEquals(updates + 1, uiUpdates());
        // only the third decision asked why
        Notification why = posted();
        // The reason notification comes only after the third Allow, so posted() returns it here
        // and not one of the three already seen.
        assertEquals(R.layout.reason_notification_layout, why.bigContentView.getLayoutId());
        // option2 is the second reason, which is checked below against allowReasonCodes[1].
        tap(why.bigContentView, R.id.option2);

        SelectionHistory last = selection(3);
        // The entry is written with the decision and the reason comes in a later write, so the
        // third entry is read again until its reason is above 0, for up to 100 tries.
        for (int i = 0; i < 100 && last.getReason() <= 0; i++) {
            Thread.sleep(50);
            last = selection(3);
        }
        // The stored library name is com.flurry, not the full class name of the frame.
        assertEquals("com.flurry", last.getLibraryName());
        assertEquals(OpsUtil.opToString(OP_READ_CALENDAR), last.getDataType());
        assertEquals(UserStudy.allowReasonCodes[1], last.getReason());
        // Nothing is left showing: each answered notification, the reason one included, was
        // removed.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void defaultFakeAndStoredLibraryDecisionAnswerWithoutAsking() throws Exception {
        TestDevice.install("com.example.chat", 10143, "Chat", false);
        // The contacts group gets 3, so the contacts request is answered 3 and stored for the app
        // without asking.
        groupDefault(OpGroupsUtil.GROUP_CONTACTS, 3);
        assertEquals(3, (int) ask(OP_READ_CONTACTS, 10143, "com.example.chat.Main").get(20, SECONDS));
        assertEquals(3, db.getMode("com.example.chat", OP_READ_CONTACTS));

        // a library's stored Deny is its answer; its second access only informs, without buttons
        db.storeMode("com.flurry", OP_READ_SMS, 1);
        // The library frame is on top, so its stored 1 answers the request.
        assertEquals(1, (int) ask(OP_READ_SMS, 10143, "com.flurry.sdk.Inbox", "com.example.chat.Main").get(20, SECONDS));
        // A second request from the same library with another app frame; it also gets 1, and its
        // notification hides the Deny button.
        assertEquals(1, (int) ask(OP_READ_SMS, 10143, "com.flurry.sdk.Inbox", "com.example.chat.Sync").get(20, SECONDS));
        View advisory = posted().bigContentView.apply(app, new FrameLayout(app));
        assertEquals(View.GONE, advisory.findViewById(R.id.buttonCustomNotifDeny).getVisibility());
        // Exactly one notification is showing, so only one of the three requests posted anything.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void aLibraryWhoseNameOnlyStartsLikeTwoLongerOnesGetsItsOwnStoredMode() throws Exception {
        TestDevice.install("com.example.radio", 10144, "Radio", false);
        // Two known names extend com.adnet by one more part; the frame com.adnet.view.Banner
        // starts with com.adnet but with neither longer name, so it must resolve to com.adnet and
        // that name's stored 1.
        HashMap<String, String> libraries = new HashMap<>();
        libraries.put("com.adnet", "AdNet");
        libraries.put("com.adnet.video", "AdNet Video");
        libraries.put("com.adnet.vast", "AdNet Vast");
        db.setThirdPartyPackageNames(libraries);
        db.storeMode("com.adnet", OP_READ_CONTACTS, 1);
        assertEquals(1, (int) ask(OP_READ_CONTACTS, 10144, "com.adnet.view.Banner", "com.example.radio.Main").get(20, SECONDS));
    }
}
