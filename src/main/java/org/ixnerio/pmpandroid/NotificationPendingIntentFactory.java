/*
 * Packs notification data into one-shot PendingIntents aimed at PMPService or
 * DecisionReasonService, and turns the Intents those services receive back into
 * PermissionModeResponse and DecisionReason objects. Each create method writes extras under the
 * tag keys below, and its parse method reads the same keys, so the two sides of a pair must change
 * together. A permission request goes out through createFromRequest and comes back through
 * parseIntent carrying the chosen result; a decision reason goes through createReasonRequest and
 * parseReasonIntent.
 */
package org.ixnerio.pmpandroid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.ixnerio.pmpandroid.services.DecisionReasonService;
import org.ixnerio.pmpandroid.services.PMPService;
import org.ixnerio.pmpandroid.util.PMPUtil;
import org.ixnerio.pojos.DecisionReason;
import org.ixnerio.pojos.PermissionModeRequestCommand;
import org.ixnerio.pojos.PermissionModeResponse;

public class NotificationPendingIntentFactory {

    public static final String PACKAGE_TAG = "packageName";

    public static final String DATA_TYPE_TAG = "dataType";

    public static final String REASON_TAG = "reason";

    public static final String SL_TAG = "selectionLocation";

    /**
     * The keys from here down carry the PMP package name as a prefix, unlike the four plain keys
     * above.
     */
    public static final String IS_RESPONSE_TAG = PMPUtil.getPMPPackageName()+".isResponse";

    public static final String OP_TAG = PMPUtil.getPMPPackageName()+".op";

    public static final String UID_TAG = PMPUtil.getPMPPackageName()+".uid";

    public static final String NOTIFICATION_ID_TAG = PMPUtil.getPMPPackageName()+".notificationID";

    public static final String SAVED_RESPONSE_TAG = PMPUtil.getPMPPackageName()+".response";

    /**
     * These private keys are read back only by parseIntent and parseReasonIntent in this class.
     */
    private static final String PERMISSION_REQUESTING_PACKAGE_TAG = PMPUtil.getPMPPackageName()+".permissionRequestingPackageKey";

    private static final String LIB_REQUESTING_TAG = PMPUtil.getPMPPackageName()+".libReqeustingTag";

    private static final String APP_REQUESTING_PACKAGE_TAG = PMPUtil.getPMPPackageName()+".appRequestingPackageKey";

    private static final String STACKTRACE_TAG = PMPUtil.getPMPPackageName()+".stacktrace";

    private NotificationPendingIntentFactory(){}

    /**
     * permissionResult is the answer this action stands for, stored so the service can tell which
     * action fired. actionCode becomes the request code: Android treats PendingIntents whose
     * Intents differ only in extras as the same one, so each action needs its own code to keep its
     * own extras.
     */
    public static PendingIntent createFromRequest(Context mContext, PermissionModeRequestCommand cmd, int permissionResult, int notificationId, int actionCode) {
        Intent wrappedIntent = new Intent(mContext, PMPService.class);
        wrappedIntent.putExtra(IS_RESPONSE_TAG, true);
        wrappedIntent.putExtra(OP_TAG, cmd.getOp());
        wrappedIntent.putExtra(UID_TAG, cmd.getUid());
        wrappedIntent.putExtra(NOTIFICATION_ID_TAG, notificationId);
        wrappedIntent.putExtra(SAVED_RESPONSE_TAG, permissionResult);
        wrappedIntent.putExtra(PERMISSION_REQUESTING_PACKAGE_TAG, cmd.getPermissionRequestingPackageKey());
        wrappedIntent.putExtra(APP_REQUESTING_PACKAGE_TAG, cmd.getAppRequestingPackageKey());
        wrappedIntent.putExtra(LIB_REQUESTING_TAG, cmd.getLibRequestingName());
        wrappedIntent.putExtra(STACKTRACE_TAG, cmd.getStacktrace());
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        return PendingIntent.getService(mContext, actionCode, wrappedIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    public static PermissionModeResponse parseIntent(Intent intent) {
        // The command is rebuilt from the extras: a missing op or uid becomes -1, and missing
        // strings or the stacktrace array become null.
        PermissionModeRequestCommand oldCmd = new PermissionModeRequestCommand(intent.getStringExtra(PERMISSION_REQUESTING_PACKAGE_TAG),
                intent.getStringExtra(APP_REQUESTING_PACKAGE_TAG),
                intent.getStringExtra(LIB_REQUESTING_TAG),
                intent.getIntExtra(OP_TAG, -1),
                intent.getIntExtra(UID_TAG, -1),
                intent.getStringArrayExtra(STACKTRACE_TAG));
        int notificationID = intent.getIntExtra(NOTIFICATION_ID_TAG, -1);
        // A missing saved result falls back to 1, and a missing notification id falls back to -1.
        return new PermissionModeResponse(intent.getIntExtra(SAVED_RESPONSE_TAG, 1), notificationID, oldCmd);
    }

    /**
     * The target is DecisionReasonService, and the reason fields go under the unprefixed keys,
     * except for the library name, which shares LIB_REQUESTING_TAG with permission requests.
     */
    public static PendingIntent createReasonRequest(Context mContext, DecisionReason dr, int notificationId, int actionCode) {
        Intent wrappedIntent = new Intent(mContext, DecisionReasonService.class);
        wrappedIntent.putExtra(NOTIFICATION_ID_TAG, notificationId);
        wrappedIntent.putExtra(LIB_REQUESTING_TAG, dr.getLibraryName());
        wrappedIntent.putExtra(PACKAGE_TAG, dr.getPackageName());
        wrappedIntent.putExtra(DATA_TYPE_TAG, dr.getDataType());
        wrappedIntent.putExtra(REASON_TAG, dr.getReason());
        wrappedIntent.putExtra(SL_TAG, dr.getSelectionLocation());
        wrappedIntent.putExtra(NOTIFICATION_ID_TAG, notificationId);
        return PendingIntent.getService(mContext, actionCode, wrappedIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    public static DecisionReason parseReasonIntent(Intent intent) {
        String libraryName = intent.getStringExtra(LIB_REQUESTING_TAG);
        String packageName = intent.getStringExtra(PACKAGE_TAG);
        String dataType = intent.getStringExtra(DATA_TYPE_TAG);
        // A missing selection location, reason or notification id each come back as -1, so callers
        // can tell them apart from stored values only if those are never -1.
        int selectionLocation = intent.getIntExtra(SL_TAG, -1);
        int reason = intent.getIntExtra(REASON_TAG, -1);
        int notificationID = intent.getIntExtra(NOTIFICATION_ID_TAG, -1);
        DecisionReason dr = new DecisionReason();
        dr.setDataType(dataType);
        dr.setLibraryName(libraryName);
        dr.setPackageName(packageName);
        dr.setSelectionLocation(selectionLocation);
        dr.setReason(reason);
        dr.setNotificationId(notificationID);
        return dr;
    }

}
