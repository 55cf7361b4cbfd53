/*
 * Serializable reply to a permission request holding a response code, a pending-intent ID and an
 * optional command object, all final. The one-argument constructor builds a bare reply with no
 * command and ID -1.
 */
package org.ixnerio.pojos;

import java.io.Serializable;

public class PermissionModeResponse implements Serializable {

    private static final long serialVersionUID = -1219875582513275898L;
    private final int response;

    private final int pendingIntentID;

    private final PermissionModeRequestCommand cmd;

    public PermissionModeResponse(int response,int pendingIntentID, PermissionModeRequestCommand cmd) {
        this.response = response;
        this.cmd = cmd;
        this.pendingIntentID = pendingIntentID;
    }

    public PermissionModeResponse(int response) {
        this.response = response;
        this.cmd = null;
        this.pendingIntentID = -1;
    }

    public PermissionModeRequestCommand getCmd() {
        return cmd;
    }

    public int getResponse() {
        return response;
    }

    public int getPendingIntentID() {
        return pendingIntentID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PermissionModeResponse that = (PermissionModeResponse) o;

        if (response != that.response) return false;
        if (pendingIntentID != that.pendingIntentID) return false;
        // All three fields take part; cmd is compared through its own equals, with two null
        // commands counting as equal.
        return cmd != null ? cmd.equals(that.cmd) : that.cmd == null;

    }

    @Override
    public int hashCode() {
        // Example: response 1, no cmd and ID -1 give 31*(31*1+0)-1 = 960.
        int result = response;
        result = 31 * result + (cmd != null ? cmd.hashCode() : 0);
        result = 31 * result + pendingIntentID;
        return result;
    }
}
