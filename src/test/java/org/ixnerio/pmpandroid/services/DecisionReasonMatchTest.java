/*
 * Checks when DecisionReasonService attaches a reason to a history entry.
 * recordNotificationDecision runs MonitorService on a notification decision for one package,
 * library and op. answerReason then posts the reason notification and runs the service on the
 * intent saved in one of its PendingIntents, and returns the reason of the last history entry. The
 * reason is recorded only when the data type is opToString of the op and the location is
 * SELECTED_FROM_NOTIFICATIONS; the tests expect -1 otherwise.
 */
package org.ixnerio.pmpandroid.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.ArrayList;

import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.ui.PMPNotificationManager;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.UserStudy;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.DecisionReason;
import org.ixnerio.pojos.SelectionHistory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reason asked after a library decision lands on the history entry the notification decision
 * made, when it carries the data type and selection location PMPService gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class DecisionReasonMatchTest {

    /**
     * The op recorded in the history and named in the reason; both sides must get the same value
     * for a match.
     */
    private static final int OP = 4;

    /** The history entry PMPService.onStartCommand reports for a notification decision. */
    private Application recordNotificationDecision() {
        Application app = RuntimeEnvironment.getApplication();
        MonitorService.informServiceOfSelection(app, "com.example.app", "com.flurry", OP, 0,
                OpsPermissionDatabase.SELECTED_FROM_NOTIFICATIONS, "trace");
        // informServiceOfSelection only starts the service, so the started intent is taken from
        // the shadow and handled here on the test thread, and the entry is written before this
        // method returns.
        Intent sent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MonitorService.class, sent).create().get().onHandleIntent(sent);
        return app;
    }

    /** Posts the reason notification for dr and sends its second option, as the user would. */
    private int answerReason(Application app, DecisionReason dr, int notificationId) throws Exception {
        dr.setPackageName("com.example.app");
        dr.setLibraryName("com.flurry");
        dr.setPermissionResult(0);
        dr.setNotificationId(notificationId);
        PMPNotificationManager.showReasonNotification(app, dr);
        // Request code notificationId + 1 with FLAG_NO_CREATE looks up the PendingIntent the
        // reason notification registered under that code and never makes a new one; the test's two
        // calls use 1000 and 2000 so they register under different codes.
        PendingIntent option = PendingIntent.getService(app, notificationId + 1, new Intent(app, DecisionReasonService.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
        Intent sent = shadowOf(option).getSavedIntent();
        Robolectric.buildService(DecisionReasonService.class, sent).create().get().onHandleIntent(sent);
        @SuppressWarnings("unchecked")
        ArrayList<SelectionHistory> history = (ArrayList<SelectionHistory>) Util.readObject(app, "SelectionHistory.txt");
        // The last entry is the one recordNotificationDecision wrote, the only entry written in
        // the test.
        return history.get(history.size() - 1).getReason();
    }

    @Test
    public void reasonLandsOnTheNotificationDecision() throws Exception {
        Application app = recordNotificationDecision();
        DecisionReason dr = new DecisionReason();
        dr.setDataType(OpsUtil.opToString(OP));
        dr.setSelectionLocation(OpsPermissionDatabase.SELECTED_FROM_NOTIFICATIONS);
        // Type and location both match, so the reason code of the second option lands on the
        // entry.
        assertEquals(UserStudy.allowReasonCodes[1], answerReason(app, dr, 1000));
    }

    @Test
    public void reasonWithOtherDataTypeOrLocationIsNotRecorded() throws Exception {
        Application app = recordNotificationDecision();
        DecisionReason readable = new DecisionReason();
        // opToReadableString gives a different text for the same op, so the data types differ and
        // the entry keeps -1.
        readable.setDataType(OpsUtil.opToReadableString(OP));
        readable.setSelectionLocation(OpsPermissionDatabase.SELECTED_FROM_NOTIFICATIONS);
        assertEquals(-1, answerReason(app, readable, 1000));
        DecisionReason noLocation = new DecisionReason();
        noLocation.setDataType(OpsUtil.opToString(OP));
        // Same data type but no location set, so again nothing is recorded.
        assertEquals(-1, answerReason(app, noLocation, 2000));
    }
}
