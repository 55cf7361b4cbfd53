package org.ixnerio.pmpandroid.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.widget.ListView;
import android.widget.TextView;

import org.ixnerio.pmpandroid.AppRunner;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.ui.walkthrough.Walkthrough;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachRowOpensItsPage() {
        SettingsPage settings = Robolectric.setupActivity(SettingsPage.class);
        Object[][] rows = {
                {R.id.pmp_settings_list, 0, FirewallSettings.class},
                {R.id.pmp_settings_list, 1, GlobalResetPage.class},
                {R.id.pmp_settings_list, 2, GlobalDefaultPermissionsPage.class},
                {R.id.pmp_settings_list, 3, MapsPage.class},
                {R.id.contribute_section_list, 0, ContributePage.class},
                {R.id.additional_info_list, 0, Walkthrough.class},
                {R.id.additional_info_list, 1, VersionInfoPage.class}};
        for (Object[] row : rows) {
            click(settings, (Integer) row[0], (Integer) row[1]);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) row[2]).getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void versionInfoShowsVersionBundleAndOs() {
        SettingsPage settings = Robolectric.setupActivity(SettingsPage.class);
        click(settings, R.id.additional_info_list, 1);
        Activity page = AppRunner.follow(settings);

        assertEquals("PMP Version: 2.5.2\nPMP Bundle ID: 30\nOS Version: " + Build.VERSION.RELEASE + "\n",
                ((TextView) page.findViewById(R.id.version_info)).getText().toString());
    }

    private static void click(Activity settings, int listId, int position) {
        ListView list = settings.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
