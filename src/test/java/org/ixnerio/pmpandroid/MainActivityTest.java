package org.ixnerio.pmpandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.ixnerio.pmpandroid.db.App3PLMappingDatabase;
import org.ixnerio.pmpandroid.services.PMPService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void explore() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        TestDevice.install("com.example.zeta", 10201, "Zeta", false);
        TestDevice.install("com.example.beta", 10202, "beta", false);
        TestDevice.install("com.example.alpha", 10203, "Alpha", false);
        TestDevice.install("com.example.clock", 10204, "clock", true);
        TestDevice.install("com.example.settings", 10205, "Settings", true);
        for (int uid = 10201; uid <= 10205; uid++) {
            TestDevice.setAppOp(app.getPackageManager().getNameForUid(uid), uid, 6, AppOpsManager.MODE_ALLOWED);
        }
        TestDevice.bringUpModule();
        App3PLMappingDatabase maps = App3PLMappingDatabase.getInstance(app);
        maps.insert3PLAppPair("com.smaato", "com.example.zeta");
        maps.insert3PLAppPair("com.smaato", "com.example.beta");
        maps.insert3PLAppPair("com.heyzap", "com.example.zeta");
        maps.insert3PLAppPair("com.heyzap", "com.example.alpha");
        maps.insert3PLAppPair("com.startapp", "com.example.alpha");
        app.startService(new Intent(app, PMPService.class));
        AppRunner.settle();

        long t1 = System.currentTimeMillis();
        MainActivity main = (MainActivity) AppRunner.start(new Intent(app, MainActivity.class));
        System.out.println("START " + (System.currentTimeMillis() - t1));
        System.out.println("TAB0 " + TestDevice.cardTitles(TestDevice.tab(main, 0)));
        System.out.println("TAB1 " + TestDevice.cardTitles(TestDevice.tab(main, 1)));
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        AppRunner.settle();
        System.out.println("TAB2 " + TestDevice.cardTitles(TestDevice.tab(main, 2)));
        System.out.println("LISTS " + MainActivity.protectedAppPackageNameList + MainActivity.systemAppPackageNameList + MainActivity.thirdPartyLibsInUse);
        System.out.println("DIALOG " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("DIALOG " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        MainActivity.protectedAppPackageNameList.remove("com.example.beta");
        MainActivity.thirdPartyLibsInUse.add("com.revmob");
        app.sendBroadcast(new Intent("pmp.update.ui"));
        long t0 = System.currentTimeMillis();
        AppRunner.settle();
        System.out.println("SETTLE " + (System.currentTimeMillis() - t0) + " " + main.getSupportFragmentManager().getFragments());
        System.out.println("TAB0b " + TestDevice.cardTitles(TestDevice.tab(main, 0)));
        System.out.println("TAB2b " + TestDevice.cardTitles(TestDevice.tab(main, 2)));
        TestDevice.tab(main, 0).getChildAt(0).performClick();
        System.out.println("NEXT " + shadowOf(app).getNextStartedActivity());
        for (int id : new int[]{R.id.menu_settings, R.id.menu_feedback, R.id.menu_faq, R.id.menu_share}) {
            System.out.println("MENU " + shadowOf(main).clickMenuItem(id) + " " + shadowOf(main).getNextStartedActivity());
        }
    }
}
