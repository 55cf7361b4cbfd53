/*
 * Runs on the broadcast this receiver is registered for, which it logs as a device reboot: it sets
 * up logging, schedules the upload alarm and the fetch alarm again, then starts PMPService.
 */
package org.ixnerio.pmpandroid.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.backend.AlarmManagerForGet;
import org.ixnerio.backend.AlarmManagerForPost;
import org.ixnerio.pmpandroid.services.PMPService;
import org.ixnerio.pmpandroid.util.LoggerUtil;

public class PMPBootBroadcastReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger(PMPBootBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logging is configured first, from the application context, so that the info line below
        // is written.
        LoggerUtil.setUpLog4J(context.getApplicationContext());
        logger.info("The Broadcast was received after the device rebooted..... ");
        // upload hourly
        AlarmManagerForPost.setAlarmForPost(context, 60*60*1000L);
        AlarmManagerForGet.setAlarmForGet(context);

        Intent startPMPServiceIntent = new Intent(context, PMPService.class);
        context.startService(startPMPServiceIntent);
    }
}
