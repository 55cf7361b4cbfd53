/*
 * Provides allow and deny reason choices with numeric codes, a two-way user split by install ID,
 * and a stored access count kept under "TplAccessCount".
 */
package org.ixnerio.pmpandroid.util;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserStudy {
    private static final Logger logger = LoggerFactory.getLogger(UserStudy.class);
    public static final String[] allowReason={"For app functionality","I'm ok with leaking this data", "To support Free App"};
    public static final String[] denyReason = {"Don't trust this library","I'm not ok with leaking this data","I don't want to leak any data"};
    /**
     * Parallel to allowReason by index, e.g. code 3 means "To support Free App"; denyReasonCodes
     * pairs with denyReason the same way.
     */
    public static final int[] allowReasonCodes = {1,2,3};
    public static final int[] denyReasonCodes = {11,12,13};


    public static boolean isFocusGroup(Context mContext){
        //Hack to get 50% users in each group based on installID
        String installID= Util.getDeviceInstallID(mContext);
        // Uses the UTF-16 value of the last character: '4' is 52, which is even, so true; '7' is
        // 55, giving false. An empty ID throws.
        int ord = installID.charAt(installID.length()-1);
        logger.error("The val is {}",ord);
        return (ord%2==0);

    }
    public static int getOverall3plCount(Context context){
        int ret = SharedPrefUtil.getInt(context, "TplAccessCount");
        if (ret <=0){
            ret = 1;
        }
        return ret;
    }

    /**
     * This method sets user's current count of third party library access
     */
    public static void set3plCount(Context context, int value) {
        SharedPrefUtil.setInt(context, "TplAccessCount", value);
    }


}
