/*
 * Asks about PMP's MAC address op on every getMacAddress call and rewrites a non-null result. Fake
 * returns the same hex digits shuffled and regrouped into colon-separated pairs, Deny returns the
 * fixed placeholder, and Allow passes the real address through.
 */
package org.ixnerio.pmpandroid.hooks;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.util.Util;

/**
 * This class is used to hook WifiInfo.getMacAddress, the Wi-Fi MAC address
 *
 */
public class MacAddrHook implements HookInformationProvider {

	private static final Logger logger = LoggerFactory.getLogger(MacAddrHook.class);
	// what Android itself hands an app that may not read the MAC address
	private static final String NO_MAC_ADDRESS = "02:00:00:00:00:00";
	private static int opNum = Constants.OP_MAC_ADDRESS;
    /**
     * A per-thread store, so the decision made before a call is read after that same call even
     * when several threads call concurrently.
     */
    private final ThreadLocal<Integer> result = new ThreadLocal<>();

	@Override
	public Member getCallable(Class<?> baseObjectClass) {
		Method m;
		try {
			m = baseObjectClass.getMethod("getMacAddress");
		} catch (NoSuchMethodException e) {
			m = null;
			logger.error("android.net.wifi.WifiInfo.getMacAddress cant be found");
		}
		return m;
	}

	@Override
	public String getClassName() {
		return "android.net.wifi.WifiInfo";
	}

	@Override
	public int getOp() {
		return opNum;
	}

	@Override
	public boolean shouldHook(Object receiver, Object... args) {
		// getMacAddress takes no arguments to filter on, so every call is asked about.
		return true;
	}

	@Override
	public void beforeInvocation(XC_MethodHook.MethodHookParam param, int result) {
		this.result.set(result);
	}

	@Override
	public void afterInvocation(XC_MethodHook.MethodHookParam param) {
        String mac = (String) param.getResult();
        // A null address stays null whatever the decision, and shuffledMac is never handed null.
        if (mac == null)
            return;
        if (result.get() == Constants.FAKE)
            param.setResult(shuffledMac(mac));
        else if (result.get() == Constants.BLOCK)
            param.setResult(NO_MAC_ADDRESS);
	}

	/**
	 * The same hex digits in another order, still in pairs separated by colons.
	 */
	private static String shuffledMac(String mac) {
		// The colons are stripped first so only hex digits are shuffled; a six-byte address gives
		// 12 digits.
		String digits = Util.getShuffled(mac.replace(":", ""));
		StringBuilder fake = new StringBuilder();
		// The digits are regrouped two at a time: 12 digits give six pairs joined by five colons,
		// and with an odd count Math.min leaves a single digit in the last group.
		for (int i = 0; i < digits.length(); i += 2) {
			if (i > 0)
				fake.append(':');
			fake.append(digits, i, Math.min(i + 2, digits.length()));
		}
		return fake.toString();
	}
}
