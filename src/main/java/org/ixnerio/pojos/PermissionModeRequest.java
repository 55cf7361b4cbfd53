package org.ixnerio.pojos;

/**
 * Describes a permission request by operation number, calling UID and the call stack that produced
 * it.
 */
public interface PermissionModeRequest {
    /**
     * Get the operation number that we are request permission for
     * @return an integer that represents the operation request
     */
    public int getOpNum();

    /**
     * Get the stack trace for where the request came from
     * @return an array of StackTraceElements which represent information about the function calls that resulted in the request
     */
    public StackTraceElement[] getStackTrace();

    /**
     * Get the UID of calling application principal
     * @return UID of application that requested permission
     */
    public int getUid();
}
