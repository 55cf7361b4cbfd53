package org.ixnerio.pmpandroid.hooks;

import org.ixnerio.pmpandroid.util.OpsUtil;

/**
 * Decisions a hook gets from PMPService and the ops the hooks ask about. Classic ops carry
 * android.app.AppOpsManager's numbers, PMP's own follow from OpsUtil.getNewOpStart().
 */
public class Constants {

    // decisions, as PMPService sends them
    public static final int ALLOW = 0;
    public static final int BLOCK = 1;
    public static final int FAKE = 3;

    // AppOpsManager.OP_COARSE_LOCATION, the op AppOps switches every location op on
    public static final int OP_LOC = 0;
    // AppOpsManager.OP_READ_CONTACTS
    public static final int OP_CONTACTS = 4;
    // AppOpsManager.OP_READ_CALL_LOG
    public static final int OP_CALL_LOG = 6;
    // AppOpsManager.OP_READ_CALENDAR
    public static final int OP_CALENDAR = 8;
    // AppOpsManager.OP_READ_SMS
    public static final int OP_SMS = 14;
    // AppOpsManager.OP_READ_CLIPBOARD
    public static final int OP_CLIPBOARD = 29;
    // AppOpsManager.OP_READ_PHONE_STATE
    public static final int OP_PHONE_STATE = 51;
    // PMP's own op after the Android ID
    public static final int OP_MAC_ADDRESS = OpsUtil.getNewOpStart() + 1;
}
