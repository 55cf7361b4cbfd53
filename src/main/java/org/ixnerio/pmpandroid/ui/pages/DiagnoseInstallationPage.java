/*
 * Shows a single diagnosis line explaining why protection may not be active on this device.
 * onCreate first loads the minimum supported SDK and bundle versions, then runs the checks, then
 * sets the "DiagnosingInstallationStarted" preference. setMinSupportedInfo reads a cached object
 * from minVersion.txt and asks the backend only when that file does not exist, caching the answer
 * if the update reports success. diagnoseInstallation reports the first failing check in a fixed
 * order.
 */
package org.ixnerio.pmpandroid.ui.pages;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.util.PMPUtil;
import org.ixnerio.pmpandroid.util.RootUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.GetMinVersionResponse;

public class DiagnoseInstallationPage extends AppCompatActivity {

    private GetMinVersionResponse minSupportedInfo;
    private final Logger logger = LoggerFactory.getLogger(DiagnoseInstallationPage.class);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose_installation_page);
        Toolbar action_bar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(action_bar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Must run before diagnoseInstallation, which reads minSupportedInfo directly.
        setMinSupportedInfo();
        diagnoseInstallation();
        SharedPrefUtil.setBool(getApplicationContext(), "DiagnosingInstallationStarted", true);
    }

    private void setMinSupportedInfo() {
        try {
            minSupportedInfo = (GetMinVersionResponse) Util.readObject(this, "minVersion.txt");
            logger.debug("Getting min supported info from the file");
        } catch (FileNotFoundException e) {
            minSupportedInfo = new GetMinVersionResponse();
            if (minSupportedInfo.updateFromBackend(this)) {
                try {
                    Util.writeObject(this, "minVersion.txt", minSupportedInfo);
                } catch (IOException writeException) {
                    writeException.printStackTrace();
                }
            }
        } catch (ClassNotFoundException | IOException e) {
            minSupportedInfo = new GetMinVersionResponse();
        }
    }

    private void diagnoseInstallation() {
        TextView textview =  (TextView) findViewById(R.id.diagnose_installation);
        ArrayList<ApplicationInfo> allInstalledApps = (ArrayList<ApplicationInfo>) Util.getInstalledApplications(this);
        boolean isXposedInstalled = false;
        // Xposed counts as installed when its installer package appears among the installed apps;
        // the loop keeps scanning after a match, but the flag only ever goes from false to true.
        for(ApplicationInfo ai : allInstalledApps) {
            if (ai.packageName.equals("de.robv.android.xposed.installer"))
                isXposedInstalled = true;
        }
        // Checks run in the order SDK version, app version, root, Xposed presence; for example, a
        // rooted device with an up-to-date app but no installer shows diagnose_xposed, and only
        // when all four pass does it show diagnose_xposed_enabled.
        if (PMPUtil.isUserSDKOutdated(minSupportedInfo.getMinSdkVersion())) {
            textview.setText(R.string.diagnose_sdk_outdated);
        } else if (PMPUtil.isPMPVersionOutdated(minSupportedInfo.getMinBundleVersion())) {
            textview.setText(R.string.diagnose_pmp_outdated);
        } else if (!RootUtil.isDeviceRooted()) {
            textview.setText(R.string.diagnose_root);
        } else if (!isXposedInstalled){
            textview.setText(R.string.diagnose_xposed);
        } else {
            textview.setText(R.string.diagnose_xposed_enabled);
        }
    }

}
