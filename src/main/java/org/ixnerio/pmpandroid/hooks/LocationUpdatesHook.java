package org.ixnerio.pmpandroid.hooks;

import android.location.LocationListener;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpHooks.wrappers.FakeLocationListener;

/**
 * Hooks LocationManager.requestLocationUpdates(String, long, float, LocationListener). Fake hands
 * the provider a FakeLocationListener around the app's listener, so the app gets the fake point;
 * Deny skips the request, so the app gets no updates.
 */
public class LocationUpdatesHook implements HookInformationProvider {

	private static final Logger logger = LoggerFactory.getLogger(LocationUpdatesHook.class);
	private static int locOpNum = Constants.OP_LOC;

	@Override
	public Member getCallable(Class<?> baseObjectClass) {
		Method m;
		try {
			m = baseObjectClass.getMethod("requestLocationUpdates", String.class, long.class, float.class,
					LocationListener.class);
		} catch (NoSuchMethodException e) {
			m = null;
			logger.error("android.location.LocationManager.requestLocationUpdates cant be found");
		}
		return m;
	}

	@Override
	public String getClassName() {
		return "android.location.LocationManager";
	}

	@Override
	public int getOp() {
		return locOpNum;
	}

	@Override
	public boolean shouldHook(Object receiver, Object... args) {
		// without a listener the original throws; there is nothing to wrap
		return args[3] != null;
	}

	@Override
	public void beforeInvocation(XC_MethodHook.MethodHookParam param, int result) {
		if (result == Constants.FAKE)
			param.args[3] = new FakeLocationListener((LocationListener) param.args[3]);
		else if (result == Constants.BLOCK)
			param.setResult(null);
	}

	@Override
	public void afterInvocation(XC_MethodHook.MethodHookParam param) {
	}

	@Override
	public String toString() {
		return "LocationUpdatesHook []";
	}
}
