/*
 * Asks about the phone-state op on every getDeviceId call and rewrites its result afterwards. Fake
 * returns the id's characters shuffled, Deny returns an empty string (a null id stays null), and
 * Allow keeps the real id.
 */
package org.ixnerio.pmpandroid.hooks;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.util.Util;

/**
 * This class is used to hook TelephonyManager.getDeviceId, the IMEI (or MEID) of the phone
 *
 */
public class UniqueIDHook implements HookInformationProvider {

	private static final Logger logger = LoggerFactory.getLogger(UniqueIDHook.class);
	private static int opNum = Constants.OP_PHONE_STATE;
    /**
     * A ThreadLocal holding the decision between the before and after steps of one call on one
     * thread.
     */
    private final ThreadLocal<Integer> result = new ThreadLocal<>();

	@Override
	public Member getCallable(Class<?> baseObjectClass) {
		Method m;
		try {
			m = baseObjectClass.getMethod("getDeviceId");
		} catch (NoSuchMethodException e) {
			m = null;
			logger.error("android.telephony.TelephonyManager.getDeviceId cant be found");
		}
		return m;
	}

	@Override
	public String getClassName() {
		return "android.telephony.TelephonyManager";
	}

	@Override
	public int getOp() {
		return opNum;
	}

	@Override
	public boolean shouldHook(Object receiver, Object... args) {
		// getDeviceId has no arguments to filter on, so every call is asked about.
		return true;
	}

	@Override
	public void beforeInvocation(XC_MethodHook.MethodHookParam param, int result) {
		this.result.set(result);
	}

	@Override
	public void afterInvocation(XC_MethodHook.MethodHookParam param) {
        // The decision comes from this thread's beforeInvocation of the same call.
        if (result.get() == Constants.FAKE)
            param.setResult(Util.getShuffled((String) param.getResult()));
        else if (result.get() == Constants.BLOCK)
            param.setResult(param.getResult() == null ? null : "");
	}
}
