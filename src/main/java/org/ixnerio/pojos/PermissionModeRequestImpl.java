/*
 * Serializable PermissionModeRequest carrying an op number, the caller's uid and an optional stack
 * trace. equals and hashCode rest on opNum and uid alone, so two requests from different call
 * sites compare equal.
 */
package org.ixnerio.pojos;

import java.io.Serializable;
import java.util.Arrays;

public class PermissionModeRequestImpl implements Serializable, PermissionModeRequest
{
    private static final long serialVersionUID = 7670156221995274859L;

    private final int opNum;

    private final StackTraceElement[] stackTrace;

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    @Override
    public int getOpNum() {
        return opNum;
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        // Returns the stored array itself, which is null for requests made with the two-argument
        // constructor.
        return stackTrace;
    }

    @Override
    public int getUid() {
        return uid;
    }

    private final int uid;

    public PermissionModeRequestImpl(int opNum, int uid){
        this.opNum = opNum;
        this.stackTrace = null;
        this.uid = uid;
    }

    public PermissionModeRequestImpl(int opNum, StackTraceElement[] stackTrace, int uid) {
        this.opNum = opNum;
        this.stackTrace = stackTrace;
        this.uid = uid;
    }

    @Override
    public int hashCode() {
        // Example: opNum 2 and uid 10 give 31*(31*1+2)+10 = 1033.
        final int prime = 31;
        int result = 1;
        result = prime * result + opNum;
        result = prime * result + uid;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PermissionModeRequestImpl other = (PermissionModeRequestImpl) obj;
        if (opNum != other.opNum)
            return false;
        if (uid != other.uid)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for a missing stack trace instead of throwing.
        return "PermissionModeRequestImpl [opNum=" + opNum + ", stackTrace="
                + Arrays.toString(stackTrace) + ", uid=" + uid + "]";
    }
}
