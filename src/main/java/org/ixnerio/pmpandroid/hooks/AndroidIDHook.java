/*
 * Intercepts Settings.Secure.getString only for the "android_id" key. The decision passed in
 * before the call is kept per thread and applied to the returned value afterwards.
 */
package org.ixnerio.pmpandroid.hooks;

import android.content.ContentResolver;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.Util;

/**
 * This class is used to hook Settings.Secure.getString when it reads the android_id
 *
 */
public class AndroidIDHook implements HookInformationProvider {

	private static final Logger logger = LoggerFactory.getLogger(AndroidIDHook.class);
	private static int opNum = OpsUtil.getNewOpStart();
    /**
     * Per-thread storage lets concurrent calls on different threads each keep their own decision
     * between beforeInvocation and afterInvocation.
     */
    private final ThreadLocal<Integer> result = new ThreadLocal<>();

	@Override
	public Member getCallable(Class<?> baseObjectClass) {
		Method m;
		try {
			m = baseObjectClass.getMethod("getString", android.content.ContentResolver.class,String.class);
		} catch (NoSuchMethodException e) {
			m = null;
			logger.error("android.provider.Settings.Secure.getString cant be found");
		}
		return m;
	}

	@Override
	public String getClassName() {
		return "android.provider.Settings$Secure";
	}

	@Override
	public int getOp() {
		return opNum;
	}

	@Override
	public boolean shouldHook(Object receiver, Object... args) {
		// Comparing from the literal side means a null key simply fails the test.
		return args.length==2 && "android_id".equals(args[1]);
	}

	@Override
	public void beforeInvocation(XC_MethodHook.MethodHookParam param, int result) {
		this.result.set(result);
	}

	@Override
	public void afterInvocation(XC_MethodHook.MethodHookParam param) {
        // FAKE returns Util.getShuffled applied to the real id. BLOCK returns "", or null when the
        // real result was null. Other decisions leave the result unchanged.
        if (result.get() == Constants.FAKE)
            param.setResult(Util.getShuffled((String) param.getResult()));
        else if (result.get() == Constants.BLOCK)
            param.setResult(param.getResult() == null ? null : "");
	}
}
