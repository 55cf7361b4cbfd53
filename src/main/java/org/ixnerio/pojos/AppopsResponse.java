package org.ixnerio.pojos;

import java.io.Serializable;

/**
 * The AppOps bridge's answer to the AppopsRequest with the same id: a mode (Integer) for a get, the
 * list of PackageSettings for a get-all, null for a set.
 */
public class AppopsResponse implements Serializable {

    private static final long serialVersionUID = -4203539876517436770L;

    private final int id;
    private final Object response;

    public AppopsResponse(int id, Object response) {
        this.id = id;
        this.response = response;
    }

    public int getId() {
        return id;
    }

    public Object getResponse() {
        return response;
    }
}
