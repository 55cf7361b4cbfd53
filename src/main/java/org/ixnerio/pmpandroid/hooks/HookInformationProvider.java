package org.ixnerio.pmpandroid.hooks;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Member;

/**
 * Describes one hook: the class and member to hook, the op the service is asked about, which calls
 * are asked about, and what the service's decision changes in the call.
 */
public interface HookInformationProvider {

    /**
     * Name of the class holding the member, loaded through the hooked app's class loader.
     */
    public String getClassName();

    /**
     * The member to hook in the class named by getClassName, or null for none.
     */
    public Member getCallable(Class<?> cls);

    /**
     * The op the service decides on, in AppOps numbering (see OpsUtil).
     */
    public int getOp();

    /**
     * Whether this call (receiver is null for a static member) is asked about at all.
     */
    public boolean shouldHook(Object receiver, Object... args);

    /**
     * Runs before the original with the service's decision (see Constants).
     */
    public void beforeInvocation(XC_MethodHook.MethodHookParam param, int result);

    /**
     * Runs after the original, or after the result set in beforeInvocation.
     */
    public void afterInvocation(XC_MethodHook.MethodHookParam param);
}
