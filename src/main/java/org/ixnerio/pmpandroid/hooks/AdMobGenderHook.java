/*
 * Hooks the ad request builder's setGender(int) under its own op number, replacing the argument
 * with 0 before the call runs when the decision is FAKE or BLOCK.
 */
package org.ixnerio.pmpandroid.hooks;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.ixnerio.pmpandroid.util.OpsUtil;

public class AdMobGenderHook implements HookInformationProvider{

    /**
     * This is offset 2 from OpsUtil's new-op start, next to the birthday hook's offset 3.
     */
    private static final int opCode = OpsUtil.getNewOpStart() + 2;

    @Override
    public String getClassName() {
        return "com.google.android.gms.ads.AdRequest.Builder";
    }

    @Override
    public Member getCallable(Class<?> cls) {
        Method m = null;
        try {
            // Looks up only a setGender(int) declared on this class itself, returning null if it
            // is missing.
            m = cls.getDeclaredMethod("setGender",int.class);
        } catch (NoSuchMethodException e) {}
        return m;
    }

    public String getCallingPkgName(Object receiver, Class<?> baseObjectClass, Object... args) {
        return "Third Party Library";
    }

    @Override
    public int getOp() {
        return opCode;
    }

    @Override
    public boolean shouldHook(Object receiver, Object... args) {
        return true;
    }

    @Override
    public void beforeInvocation(XC_MethodHook.MethodHookParam param, int result) {
            // Other decisions pass the caller's value through.
            if(result == Constants.FAKE || result == Constants.BLOCK)
                param.args[0] = 0;
    }

    @Override
    public void afterInvocation(XC_MethodHook.MethodHookParam param) {
    }
}
