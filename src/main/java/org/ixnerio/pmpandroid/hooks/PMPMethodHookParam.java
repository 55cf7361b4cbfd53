/*
 * Hook parameter built by hand from a target instance and its argument array. It records whether a
 * result has been set, so a caller can check isReturnEarly after running a hook.
 */
package org.ixnerio.pmpandroid.hooks;

import de.robv.android.xposed.XC_MethodHook;

public class PMPMethodHookParam extends XC_MethodHook.MethodHookParam{
    boolean returnEarly = false;
    private final Object[] args;
    private final Object instance;

    public PMPMethodHookParam(Object instance, Object[] args){
        this.args = args;
        this.instance = instance;
    }

    public boolean isReturnEarly() {
        return returnEarly;
    }

    public Object[] getArgs(){
        return args;
    }

    public Object getInstance(){
        return instance;
    }

    @Override
    public void setResult(Object result) {
        // The flag is set before delegating, so any setResult call, even one with null, marks the
        // param as returning early.
        returnEarly = true;
        super.setResult(result);
    }
}
