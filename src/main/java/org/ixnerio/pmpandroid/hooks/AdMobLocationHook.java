/*
 * Hooks the ad request builder's setLocation(Location) under the location op. For FAKE or BLOCK,
 * it hands the builder a location produced by Util.modifyLocation instead of the caller's.
 */
package org.ixnerio.pmpandroid.hooks;

import android.location.Location;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.ixnerio.pmpandroid.util.Util;

public class AdMobLocationHook implements HookInformationProvider {

    @Override
    public String getClassName() {
        return "com.google.android.gms.ads.AdRequest.Builder";
    }

    @Override
    public Member getCallable(Class cls) {
        Method m = null;
        try {
            m = cls.getDeclaredMethod("setLocation",Location.class);
        } catch (NoSuchMethodException e) {}
        return m;
    }

    /**
     * Always reports a fixed third-party-library name as the caller, whatever the receiver or
     * arguments.
     */
    public String getCallingPkgName(Object receiver, Class baseObjectClass, Object... args) {
        return "Third Party Library";
    }

    @Override
    public int getOp() {
        return Constants.OP_LOC;
    }

    @Override
    public boolean shouldHook(Object receiver, Object... args) {
        return true;
    }

    @Override
    public void beforeInvocation(XC_MethodHook.MethodHookParam param, int result) {
        {
            // The substitute is built with the "passive" provider name and filled in by
            // Util.modifyLocation on every call, even when the decision keeps the real argument.
            Location loc = new  Location("passive");
            Util.modifyLocation(loc);
            if(result == Constants.FAKE || result == Constants.BLOCK)
                param.args[0] = loc;
            }
    }

    @Override
    public void afterInvocation(XC_MethodHook.MethodHookParam param) {
    }
}
