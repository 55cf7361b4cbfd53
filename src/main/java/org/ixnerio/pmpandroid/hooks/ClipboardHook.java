/*
 * Hooks getPrimaryClip(String) on the system clipboard service for every call. When the stored
 * decision is FAKE, it replaces the returned clip with a plain-text one holding "fakedText".
 */
package org.ixnerio.pmpandroid.hooks;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class ClipboardHook implements HookInformationProvider {

    private static final int opNum = Constants.OP_CLIPBOARD;
    private static final String className = "com.android.server.ClipboardService";

	/**
	 * Holds the decision from beforeInvocation for the same thread until afterInvocation reads it.
	 */
	private final ThreadLocal<Integer> result = new ThreadLocal<>();

	@Override
	public Member getCallable(Class<?> baseObjectClass) {
        Method m;
        try {
            m = baseObjectClass.getMethod("getPrimaryClip",java.lang.String.class);
        } catch (NoSuchMethodException e) {
            m = null;
        }
        return m;
    }

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public int getOp() {
		return opNum;
	}

	@Override
	public boolean shouldHook(Object receiver, Object... args) {
		// There is no argument filter, so every clipboard read goes through the decision.
		return true;
	}

	@Override
	public String toString() {
		return "ClipboardHook []";
	}

	@Override
	public void beforeInvocation(XC_MethodHook.MethodHookParam param, int result) {
		this.result.set(result);
	}

	@Override
	public void afterInvocation(XC_MethodHook.MethodHookParam param) {
        if (result.get() == Constants.FAKE) {
            android.content.ClipData.Item fakeItem = new android.content.ClipData.Item("fakedText");
            String [] MIMEType = new String[1];
            MIMEType[0] = "text/plain";
            // The description uses "fakedText" as its label and text/plain as its only MIME type,
            // matching the single text item.
            android.content.ClipDescription description = new android.content.ClipDescription("fakedText",MIMEType);
            param.setResult(new android.content.ClipData(description,fakeItem));
        }
	}
}
