package org.ixnerio.pmpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixnerio.pmpandroid.db.App3PLMappingDatabase;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.services.PMPService;
import org.ixnerio.pmpandroid.ui.pages.FeedbackEmailPage;
import org.ixnerio.pmpandroid.ui.pages.SettingsPage;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The main screen opened on a phone where PMPService runs from boot: the tabs are drawn before
 * the background sorting is done and fill once it is; the first-run reset and notice; the menu
 * (FAQ is in FaqPageTest, the refresh on "pmp.update.ui" in PackageChangeTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final int OP_READ_CONTACTS = 4;

    @Test
    public void tabsFillSortedAfterTheBackgroundWorkThenNoticeOnceAndMenu() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        String[] labels = {"Zeta", "beta", "Alpha", "clock", "Settings"};
        for (int i = 0; i < labels.length; i++) {
            TestDevice.install("com.example.main" + i, 10221 + i, labels[i], i > 2);
            TestDevice.setAppOp("com.example.main" + i, 10221 + i, OP_READ_CONTACTS, AppOpsManager.MODE_ALLOWED);
        }
        TestDevice.bringUpModule();
        App3PLMappingDatabase maps = App3PLMappingDatabase.getInstance(app);
        maps.insert3PLAppPair("com.startapp", "com.example.main0");
        maps.insert3PLAppPair("com.smaato", "com.example.main0");
        maps.insert3PLAppPair("com.smaato", "com.example.main1");
        maps.insert3PLAppPair("com.revmob", "com.example.main1");
        maps.insert3PLAppPair("com.revmob", "com.example.main2");
        app.startService(new Intent(app, PMPService.class));
        AppRunner.settle();
        // Alpha's contacts were set to Allow before the update
        OpsPermissionDatabase db = OpsPermissionDatabase.getInstance(app);
        db.storeMode("com.example.main2", OP_READ_CONTACTS, AppOpsManager.MODE_ALLOWED);

        // the screen's background tasks finish only after its tabs are drawn
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        MainActivity main = (MainActivity) AppRunner.start(new Intent(app, MainActivity.class));
        assertEquals(0, TestDevice.tab(main, 0).getChildCount());
        runAll(background);

        // the first-run reset runs once the lists are filled: a protected app's choice goes to Ask
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && db.getMode("com.example.main2", OP_READ_CONTACTS) != AppOpsManager.MODE_ERRORED; ) {
            Thread.sleep(50);
        }
        assertEquals(AppOpsManager.MODE_ERRORED, db.getMode("com.example.main2", OP_READ_CONTACTS));

        // an app's card shows its own icon (the system's adaptive default icon), not PMP's
        ImageView icon = TestDevice.tab(main, 0).getChildAt(0).findViewById(R.id.app_icon);
        assertFalse(((BitmapDrawable) icon.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_pmp)));

        // by label ignoring case; system apps by label as it is; libraries by users, then name
        assertEquals(Arrays.asList("Alpha", "beta", "Zeta"), TestDevice.cardTitles(TestDevice.tab(main, 0)));
        assertEquals(Arrays.asList("Settings", "clock"), TestDevice.cardTitles(TestDevice.tab(main, 1)));
        List<String> libraries = new ArrayList<>(MainActivity.thirdPartyLibsInUse);
        libraries.retainAll(Arrays.asList("com.startapp", "com.smaato", "com.revmob"));
        assertEquals(Arrays.asList("com.revmob", "com.smaato", "com.startapp"), libraries);

        // the first-run notice comes 2.6 s later, and only on the first run
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About the Update", shadowOf(notice).getTitle().toString());
        assertTrue(SharedPrefUtil.getBool(app, "PermissionsResetDone", false));
        Robolectric.buildActivity(MainActivity.class).setup();
        runAll(background);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_feedback);
        assertEquals(FeedbackEmailPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.app_download_url)));
    }

    private static void runAll(List<Runnable> background) {
        while (!background.isEmpty()) {
            background.remove(0).run();
            AppRunner.settle();
        }
    }
}
