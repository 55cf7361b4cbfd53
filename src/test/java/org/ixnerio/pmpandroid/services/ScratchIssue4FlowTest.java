package org.ixnerio.pmpandroid.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.ixnerio.pojos.PermissionModeRequestImpl;
import org.ixnerio.pojos.PermissionModeResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScratchIssue4FlowTest {
    @Test
    public void askedRequestGetsUserDecision() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.app";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.app";
        info.applicationInfo.uid = 10057;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setNameForUid(10057, "com.example.app:10057");
        ServiceController<PMPService> svc = Robolectric.buildService(PMPService.class).create();
        Thread.sleep(500);
        final AtomicInteger got = new AtomicInteger(-99);
        Thread client = new Thread() {
            public void run() {
                try (Socket s = new Socket("127.0.0.1", PMPService.SERVICEPORT)) {
                    ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
                    ObjectInputStream in = new ObjectInputStream(s.getInputStream());
                    out.writeObject(new PermissionModeRequestImpl(4, new Exception().getStackTrace(), 10057));
                    out.flush();
                    got.set(((PermissionModeResponse) in.readObject()).getResponse());
                } catch (Exception e) { e.printStackTrace(); }
            }
        };
        client.start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        Notification n = null;
        for (int i = 0; i < 100 && n == null; i++) {
            Thread.sleep(100);
            if (!shadowOf(nm).getAllNotifications().isEmpty()) n = shadowOf(nm).getAllNotifications().get(shadowOf(nm).getAllNotifications().size()-1);
        }
        System.out.println("NOTIF " + n + " actions " + (n == null ? 0 : n.actions.length));
        Intent allow = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        svc.withIntent(allow).startCommand(0, 1);
        client.join(10000);
        assertEquals(0, got.get());
    }
}
