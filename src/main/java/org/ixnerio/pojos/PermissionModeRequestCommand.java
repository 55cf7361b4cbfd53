/*
 * Holds an immutable, serializable request with value equality over all six fields. The getters
 * return the fields as stored, including the stacktrace array itself. That array's elements must
 * therefore stay unchanged after construction, because equals and hashCode read them.
 */
package org.ixnerio.pojos;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A request waiting for the user's decision in PMPService. It travels in the notification's
 * Intent and inside PermissionModeResponse; the one NotificationPendingIntentFactory.parseIntent
 * rebuilds equals the one queued, so every field, the stack trace lines included, takes part in
 * equals and hashCode.
 */
public class PermissionModeRequestCommand implements Serializable {

    private static final long serialVersionUID = 4402389612873640515L;

    private final String permissionRequestingPackageKey;
    private final String appRequestingPackageKey;
    private final String libRequestingName;
    private final int op;
    private final int uid;
    private final String[] stacktrace;

    public PermissionModeRequestCommand(String permissionRequestingPackageKey, String appRequestingPackageKey,
                                        String libRequestingName, int op, int uid, String[] stacktrace) {
        this.permissionRequestingPackageKey = permissionRequestingPackageKey;
        this.appRequestingPackageKey = appRequestingPackageKey;
        this.libRequestingName = libRequestingName;
        this.op = op;
        this.uid = uid;
        this.stacktrace = stacktrace;
    }

    public String getPermissionRequestingPackageKey() {
        return permissionRequestingPackageKey;
    }

    public String getAppRequestingPackageKey() {
        return appRequestingPackageKey;
    }

    public String getLibRequestingName() {
        return libRequestingName;
    }

    public int getOp() {
        return op;
    }

    public int getUid() {
        return uid;
    }

    public String[] getStacktrace() {
        return stacktrace;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PermissionModeRequestCommand that = (PermissionModeRequestCommand) o;

        // The two ints are compared first because that is cheaper, and the Strings follow.
        if (op != that.op) return false;
        if (uid != that.uid) return false;
        if (permissionRequestingPackageKey != null ? !permissionRequestingPackageKey.equals(that.permissionRequestingPackageKey) : that.permissionRequestingPackageKey != null)
            return false;
        if (appRequestingPackageKey != null ? !appRequestingPackageKey.equals(that.appRequestingPackageKey) : that.appRequestingPackageKey != null)
            return false;
        if (libRequestingName != null ? !libRequestingName.equals(that.libRequestingName) : that.libRequestingName != null)
            return false;
        // Arrays.equals compares element by element, so a rebuilt array with the same lines in the
        // same order matches. Two null arrays also match, but a null array and a non-null one do
        // not.
        return Arrays.equals(stacktrace, that.stacktrace);
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31, and a null field adds 0. For example, with all Strings and
        // stacktrace null, op 6 and uid 10123, the steps give 0, 0, 0, 6, 10309 and finally
        // 319579.
        int result = permissionRequestingPackageKey != null ? permissionRequestingPackageKey.hashCode() : 0;
        result = 31 * result + (appRequestingPackageKey != null ? appRequestingPackageKey.hashCode() : 0);
        result = 31 * result + (libRequestingName != null ? libRequestingName.hashCode() : 0);
        result = 31 * result + op;
        result = 31 * result + uid;
        // Arrays.hashCode agrees with Arrays.equals, so equal commands always hash alike.
        result = 31 * result + Arrays.hashCode(stacktrace);
        return result;
    }
}
