/*
 * Runs on a boot broadcast. It first sets up Log4J so the log line below is written, then
 * schedules the post alarm and the get alarm again, and finally starts PMPService.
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

public class BootBroadcastReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(BootBroadcastReceiver.class);

    @Override
    public void onReceive(Context mContext, Intent intent) {
        LoggerUtil.setUpLog4J(mContext);
        logger.info("The Broadcast was received after the device rebooted..... ");
        //restart the alarm managers
        {
            //set the post alarm to one hour, then the get alarm
            AlarmManagerForPost.setAlarmForPost(mContext,  1 * 60 * 60 * 1000);
            AlarmManagerForGet.setAlarmForGet(mContext);
        }

        Intent startPMPServiceIntent = new Intent(mContext,
                PMPService.class);
        // The service is started with no check for whether it is already running, so this happens
        // on each boot broadcast received.
        mContext.startService(startPMPServiceIntent);

    }
}
