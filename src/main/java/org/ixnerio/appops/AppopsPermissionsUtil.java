/*
 * For one package, sets every op code found in its saved settings to the same mode. Each code is
 * stored in the database and then reported to the monitor service with its selectedFrom source.
 * Codes absent from the saved settings are left alone.
 */
package org.ixnerio.appops;

import android.content.Context;

import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.AppSettings;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.services.MonitorService;
import org.ixnerio.pmpandroid.ui.pages.GlobalResetPage;

public class AppopsPermissionsUtil {
    private static final Logger logger = LoggerFactory.getLogger(GlobalResetPage.class);

    public static void setAllPermissionsForSingleApp(Context context, OpsPermissionDatabase mDatabase, String pkgKey, int utilMode, int selectedFrom) throws IOException {
        AppSettings opSettings = mDatabase.getSavedSettings(pkgKey);
        Set<Integer> opCodes = opSettings.getKeys();
        for(int opCode : opCodes) {
            // Stored before the service is told, so the database already holds the new mode when
            // the service is informed.
            mDatabase.storeMode(pkgKey, opCode, utilMode);
            MonitorService.informServiceOfSelection(context, pkgKey, null, opCode, utilMode, selectedFrom, null);
        }
    }
}
