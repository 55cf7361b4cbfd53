/*
 * Holds the user's reason for one decision as a mutable record, filled through setters. The
 * clone(int) method copies it for each notification. Its four int fields keep -1 until a setter
 * changes them.
 */
package org.ixnerio.pojos;

/**
 * Why the user decided as they did on a library's request. MonitorService.updateDecisionReason
 * finds the history entry by package, library, data type (OpsUtil.opToString) and selection
 * location. The ints travel as int extras (NotificationPendingIntentFactory).
 */
public class DecisionReason {

    private String packageName;
    private String libraryName;
    private String dataType;
    /**
     * This field stays -1 until setReason runs, and selectionLocation, permissionResult and
     * notificationId below keep the same -1 default.
     */
    private int reason = -1;
    private int selectionLocation = -1;
    private int permissionResult = -1;
    private int notificationId = -1;

    public DecisionReason() {
    }

    /**
     * A copy of this reason for the given notification.
     */
    public DecisionReason clone(int notificationId) {
        // This overloads clone with a parameter instead of overriding Object.clone. It builds a
        // fresh instance and copies the String references, which is fine because Strings cannot
        // change.
        DecisionReason copy = new DecisionReason();
        copy.packageName = packageName;
        copy.libraryName = libraryName;
        copy.dataType = dataType;
        copy.reason = reason;
        copy.selectionLocation = selectionLocation;
        copy.permissionResult = permissionResult;
        // The right side is the parameter, not this object's field. For example, a reason whose
        // notificationId is -1, cloned with 7, gives a copy holding 7 while the original keeps -1.
        copy.notificationId = notificationId;
        return copy;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public int getSelectionLocation() {
        return selectionLocation;
    }

    public void setSelectionLocation(int selectionLocation) {
        this.selectionLocation = selectionLocation;
    }

    public int getPermissionResult() {
        return permissionResult;
    }

    public void setPermissionResult(int permissionResult) {
        this.permissionResult = permissionResult;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    @Override
    public String toString() {
        return "DecisionReason{" +
                "packageName='" + packageName + '\'' +
                ", libraryName='" + libraryName + '\'' +
                ", dataType='" + dataType + '\'' +
                ", reason=" + reason +
                ", selectionLocation=" + selectionLocation +
                ", permissionResult=" + permissionResult +
                ", notificationId=" + notificationId +
                '}';
    }
}
