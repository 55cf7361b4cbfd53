package org.ixnerio.pmpandroid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.ixnerio.pmpandroid.AppRunner;
import org.ixnerio.pmpandroid.TestDevice;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.util.OpGroupsUtil;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.PermissionModeRequestImpl;
import org.ixnerio.pojos.PermissionModeResponse;
import org.ixnerio.pojos.SelectionHistory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecisionFlowTest {

    private static final int OP_READ_CONTACTS = 4;
    private static final int OP_READ_CALL_LOG = 6;

    private final ExecutorService hooks = Executors.newCachedThreadPool();

    /** What XHookImpl does in the hooked app: one request over the socket, the decision back. */
    private Future<Integer> ask(final int op, final int uid, final String... frames) {
        final StackTraceElement[] trace = new StackTraceElement[frames.length];
        for (int i = 0; i < frames.length; i++) {
            trace[i] = new StackTraceElement(frames[i], "m", frames[i] + ".java", i + 1);
        }
        return hooks.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                try (Socket s = new Socket("localhost", PMPService.SERVICEPORT)) {
                    ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
                    out.writeObject(new PermissionModeRequestImpl(op, trace, uid));
                    out.flush();
                    return ((PermissionModeResponse) new ObjectInputStream(s.getInputStream()).readObject()).getResponse();
                }
            }
        });
    }

    private static Application startService() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.err;
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, PMPService.class));
        AppRunner.settle();
        Thread.sleep(500);
        return app;
    }

    private static Notification waitForNotification(Application app) throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (int i = 0; i < 200; i++) {
            AppRunner.settle();
            List<Notification> all = shadowOf(nm).getAllNotifications();
            if (!all.isEmpty()) {
                return all.get(all.size() - 1);
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void groupDefaultAllowAnswersAllowAndStoresIt() throws Exception {
        TestDevice.install("com.example.notes", 10140, "Notes", false);
        Application app = RuntimeEnvironment.getApplication();
        HashMap<Integer, Integer> defaults = new HashMap<>();
        for (Integer group : OpGroupsUtil.opGroupsDefaultOrder) {
            defaults.put(group, group == OpGroupsUtil.GROUP_PHONE ? 0 : 2);
        }
        OpGroupsUtil.storeAndSendGroupDefaults(app, defaults);
        startService();

        assertEquals(0, (int) ask(OP_READ_CALL_LOG, 10140, "com.example.notes.Main").get());
        assertEquals(0, OpsPermissionDatabase.getInstance(app).getMode("com.example.notes", OP_READ_CALL_LOG));
    }

    @Test
    public void askPostsNotificationAndFakeActionAnswers() throws Exception {
        TestDevice.install("com.example.diary", 10141, "Diary", false);
        Application app = startService();
        Future<Integer> answer = ask(OP_READ_CONTACTS, 10141, "com.example.diary.Main");
        Notification n = waitForNotification(app);
        assertNotNull(n);
        System.err.println("ACTIONS " + n.actions.length);
        n.actions[2].actionIntent.send();
        AppRunner.settle();
        assertEquals(3, (int) answer.get());
        assertEquals(3, OpsPermissionDatabase.getInstance(app).getMode("com.example.diary", OP_READ_CONTACTS));
        @SuppressWarnings("unchecked")
        ArrayList<SelectionHistory> history = (ArrayList<SelectionHistory>) Util.readObject(app, "SelectionHistory.txt");
        System.err.println("HISTORY " + history);
    }
}
