/*
 * Hooks the ad request builder's setBirthday(Date). When the decision is FAKE or BLOCK, it swaps
 * the date for Util.getFakeDate() before the builder stores it. Calls are attributed to a fixed
 * third-party-library name.
 */
package org.ixnerio.pmpandroid.hooks;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Date;

import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.Util;

public class AdMobBirthdayHook implements HookInformationProvider{

    /**
     * This is offset 3 from OpsUtil's new-op start; the hooks shown use offsets 0, 2 and 3.
     */
    private static final int opCode = OpsUtil.getNewOpStart() + 3;

    @Override
    public String getClassName() {
        return "com.google.android.gms.ads.AdRequest.Builder";
    }

    @Override
    public Member getCallable(Class<?> cls) {
        Method m = null;
        try {
            // getDeclaredMethod sees only methods declared by this class itself; if the method is
            // absent, null is returned.
            m = cls.getDeclaredMethod("setBirthday",Date.class);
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
        {
            // Any other decision leaves the caller's date in place.
            if(result == Constants.FAKE || result == Constants.BLOCK)
                param.args[0] = Util.getFakeDate();
            }
    }

    @Override
    public void afterInvocation(XC_MethodHook.MethodHookParam param) {

    }
}
