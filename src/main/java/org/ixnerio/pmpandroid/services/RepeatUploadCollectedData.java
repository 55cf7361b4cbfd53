/*
 * Uploads collected permission decisions whenever an intent arrives, choosing the upload call by
 * the user's contribution preference. IntentService runs onHandleIntent on a worker thread, one
 * intent at a time.
 */
package org.ixnerio.pmpandroid.services;

import android.app.IntentService;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.backend.HTTPOperations;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;

/**
 * IntentService which uploads the collected permission decisions.
 */
public class RepeatUploadCollectedData extends IntentService {
    private static final Logger logger = LoggerFactory.getLogger(RepeatUploadCollectedData.class);
    public RepeatUploadCollectedData() {
        super(RepeatUploadCollectedData.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            logger.debug("Intent received from HTTP post");
            // A missing preference reads as false, so decisionsPostNotContribute is used.
            boolean contribute = SharedPrefUtil.getBool(getApplicationContext(), "ContributeSwitch",false);
            if(contribute) {
                HTTPOperations.decisionsPost(getApplicationContext());
            }
            else{
                HTTPOperations.decisionsPostNotContribute(getApplicationContext());
            }

        } catch (Exception e) {
            // Failures are logged and swallowed, so the intent still finishes normally.
            logger.error("repeat upload failed", e);
        }
    }


}
