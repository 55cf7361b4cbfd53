/*
 * Carries one request to the AppOps bridge. Requests are built only through the three static
 * factories, because the constructor is private, so the fields a request fills always match its
 * type. Fields that a type does not use are set to fixed values: a get leaves mode at -1, and a
 * get-all leaves op, uid and mode at -1 and packageName null.
 */
package org.ixnerio.pojos;

import java.io.Serializable;

import org.ixnerio.appops.RequestType;

/**
 * One request to the AppOps bridge (PMPAppopsServer): set or get one op's mode of one package, or
 * get all. The id pairs it with its AppopsResponse.
 */
public class AppopsRequest implements Serializable {

    /**
     * Both sides of the bridge must use the same value, or deserializing a request fails with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 3093712440361953301L;

    private final RequestType type;
    private final int reqId;
    private final int op;
    private final int uid;
    private final String packageName;
    private final int mode;

    private AppopsRequest(RequestType type, int reqId, int op, int uid, String packageName, int mode) {
        this.type = type;
        this.reqId = reqId;
        this.op = op;
        this.uid = uid;
        this.packageName = packageName;
        this.mode = mode;
    }

    public static AppopsRequest getNewSetReq(int reqId, int op, int uid, String packageName, int mode) {
        return new AppopsRequest(RequestType.SET, reqId, op, uid, packageName, mode);
    }

    public static AppopsRequest getNewGetReq(int reqId, int op, int uid, String packageName) {
        // Mode is -1 here because a get asks for the mode instead of giving one.
        return new AppopsRequest(RequestType.GET, reqId, op, uid, packageName, -1);
    }

    public static AppopsRequest getNewGetAllReq(int reqId) {
        // Only the id is meaningful, since a get-all names no op, uid or package.
        return new AppopsRequest(RequestType.GETALL, reqId, -1, -1, null, -1);
    }

    public RequestType getType() {
        return type;
    }

    public int getReqId() {
        return reqId;
    }

    public int getOp() {
        return op;
    }

    public int getUid() {
        return uid;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return "AppopsRequest [type=" + type + ", reqId=" + reqId + ", op=" + op + ", uid=" + uid
                + ", packageName=" + packageName + ", mode=" + mode + "]";
    }
}
