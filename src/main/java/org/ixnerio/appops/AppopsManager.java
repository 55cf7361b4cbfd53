/*
 * Declares the calls for reading one app-op mode, setting one, and listing every package's
 * settings; each may throw IOException.
 */
package org.ixnerio.appops;

import java.io.IOException;
import java.util.ArrayList;

import org.ixnerio.pojos.PackageSettings;

public  interface AppopsManager {
    public int  checkOp(int op, int uid, String packageName) throws IOException;

    public void setMode(int code, int uid, String packageName, int mode) throws  IOException;

    public ArrayList<PackageSettings> getAllPackages() throws IOException;

}
