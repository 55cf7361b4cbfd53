package org.ixnerio.pmpandroid.broadcastreceivers;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import org.ixnerio.pmpandroid.AppRunner;
import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.TestDevice;
import org.ixnerio.pmpandroid.admin.PMPDeviceAdminReceiver;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScratchH9eTest {

    @Test
    public void boot() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            System.out.println("ALARM " + a.triggerAtTime + " " + (a.triggerAtTime - System.currentTimeMillis()) + " " + shadowOf(a.operation).getSavedIntent());
        }
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) System.out.println("SERVICE " + i);
    }

    @Test
    public void admin() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefUtil.setBool(app, "IsFirewallEnabled", true);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ADMIN1 " + adminState());
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED), android.Manifest.permission.BIND_DEVICE_ADMIN);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ADMIN2 " + adminState());
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(new ComponentName(app, PMPDeviceAdminReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ADMIN3 " + adminState());
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(new ComponentName(app, PMPDeviceAdminReceiver.class)), android.Manifest.permission.BIND_DEVICE_ADMIN);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ADMIN4 " + adminState());
    }
    static Object adminState() { try { java.lang.reflect.Field f = org.ixnerio.pmpandroid.util.FirewallUtil.class.getDeclaredField("adminEnabled"); f.setAccessible(true); return f.get(null);} catch (Exception e) { throw new RuntimeException(e);}
    }

    @Test
    public void connectivity() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefUtil.setBool(app, "IsFirewallEnabled", true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) System.out.println("SERVICE " + i);
    }

    @Test
    public void removal() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        TestDevice.install("com.example.alpha", 10201, "Alpha", false);
        TestDevice.install("com.example.beta", 10202, "Beta", false);
        TestDevice.install("com.example.gamma", 10203, "Gamma", false);
        TestDevice.install("com.example.clock", 10204, "Clock", true);
        TestDevice.setAppOp("com.example.clock", 10204, 4, 0);
        TestDevice.setAppOp("com.example.alpha", 10201, 4, 0);
        TestDevice.setAppOp("com.example.beta", 10202, 4, 0);
        TestDevice.setAppOp("com.example.gamma", 10203, 4, 0);
        TestDevice.bringUpModule();
        SharedPrefUtil.setBool(app, "TermsAccepted", true);
        System.out.println("PKGS " + new org.ixnerio.appops.AppopsManagerRemoteStub().getAllPackages());
        System.out.println("DB0 " + OpsPermissionDatabase.getInstance(app).getAllAppPackages());
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.settle();
        System.out.println("LIST0 " + MainActivity.protectedAppPackageNameList + MainActivity.systemAppPackageNameList);
        System.out.println("TITLES " + TestDevice.cardTitles(TestDevice.tab(main, 0)));
        shadowOf(app.getPackageManager()).deletePackage("com.example.alpha");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.alpha")).putExtra(Intent.EXTRA_UID, 10201));
        AppRunner.settle();
        System.out.println("TITLES " + TestDevice.cardTitles(TestDevice.tab(main, 0)));
        System.out.println("DB " + OpsPermissionDatabase.getInstance(app).getSavedSettings("com.example.alpha") + " " + OpsPermissionDatabase.getInstance(app).getAllAppPackages());
        System.out.println("LIST " + MainActivity.protectedAppPackageNameList);
    }
}
