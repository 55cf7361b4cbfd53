/*
 * Sends a PermissionModeRequestCommand through the notification PendingIntent built by
 * NotificationPendingIntentFactory. The saved intent is parcelled and unparcelled, as delivery to
 * a service does, and then parsed back. The tests check two things: the rebuilt command equals the
 * original, so Queue.remove finds it among other queued commands, and a command with null names
 * and a null trace survives the trip.
 */
package org.ixnerio.pmpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.util.LinkedList;
import java.util.Queue;

import org.ixnerio.pojos.PermissionModeRequestCommand;
import org.ixnerio.pojos.PermissionModeResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The command a notification action hands back to PMPService must be the one it queued, or
 * pending.remove leaves it waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionModeRequestCommandTest {

    /**
     * The response is parsed from the unparcelled copy, not the original intent, so it shows only
     * what survives writeToParcel and createFromParcel.
     */
    private static PermissionModeResponse deliver(PermissionModeRequestCommand cmd, int result, int id) {
        Context context = RuntimeEnvironment.getApplication();
        PendingIntent action = NotificationPendingIntentFactory.createFromRequest(context, cmd, result, id, id + 2);
        // Android hands the service a parcelled copy of the intent.
        Parcel parcel = Parcel.obtain();
        shadowOf(action).getSavedIntent().writeToParcel(parcel, 0);
        // The parcel must be rewound to the start before reading, or createFromParcel would start
        // after the written data.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return NotificationPendingIntentFactory.parseIntent(delivered);
    }

    @Test
    public void rebuiltCommandRemovesTheQueuedOne() {
        PermissionModeRequestCommand asked = new PermissionModeRequestCommand("com.flurry", "com.example.app",
                "com.flurry", 4, 10057, new String[]{"com.flurry.A.b(A.java:1)", "com.example.app.M.c(M.java:2)"});
        // other shares library, app and uid with asked and differs only in op 6 and a shorter
        // trace, so remove has to match on those fields too.
        PermissionModeRequestCommand other = new PermissionModeRequestCommand("com.flurry", "com.example.app",
                "com.flurry", 6, 10057, new String[]{"com.flurry.A.b(A.java:1)"});
        Queue<PermissionModeRequestCommand> pending = new LinkedList<>();
        pending.add(other);
        pending.add(asked);

        // With result 3 and id 40, the response must carry 3 and 40 back unchanged.
        PermissionModeResponse response = deliver(asked, 3, 40);
        assertEquals(3, response.getResponse());
        assertEquals(40, response.getPendingIntentID());
        assertEquals(asked.hashCode(), response.getCmd().hashCode());
        // LinkedList.remove matches with equals, so this holds only if the rebuilt command equals
        // asked; asked goes and other stays at the head.
        assertTrue(pending.remove(response.getCmd()));
        assertEquals(1, pending.size());
        assertEquals(other, pending.peek());
    }

    @Test
    public void commandWithoutNamesOrTraceRoundTrips() {
        // Null names and a null trace must pass through parcelling and still compare equal.
        PermissionModeRequestCommand manual = new PermissionModeRequestCommand(null, null, null, 8, 10060, null);
        assertEquals(manual, deliver(manual, 1, 77).getCmd());
    }
}
