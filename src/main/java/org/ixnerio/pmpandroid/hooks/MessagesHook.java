/*
 * Picks out ContentResolver.query calls whose authority is that of the SMS, MMS or combined
 * SMS/MMS provider, and asks about the SMS op for them. A Fake decision replaces the returned
 * cursor with an empty DummyCursor that keeps the original's columns, and the original cursor is
 * closed there. Any other decision leaves the query's result unchanged.
 */
package org.ixnerio.pmpandroid.hooks;

import android.provider.Telephony;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.ixnerio.pmpHooks.wrappers.DummyCursor;

/**
 * Hooks ContentResolver.query when it reads the SMS, MMS or combined SMS/MMS provider; Fake gives
 * an empty cursor.
 */
public class MessagesHook implements HookInformationProvider {

	private static int msgsOpNum = Constants.OP_SMS;
	/**
	 * Per-thread, so the decision stored by beforeInvocation is the one afterInvocation reads for
	 * the same call, even with concurrent queries.
	 */
	private final ThreadLocal<Integer> result = new ThreadLocal<>();

	@Override
	public Member getCallable(Class<?> baseObjectClass) {
        Method m;
        try {
            // Only the five-argument query overload is matched; null below means there is nothing
            // to hook.
            m = baseObjectClass.getMethod("query", android.net.Uri.class,
                    String[].class, String.class, String[].class, String.class);
        } catch (NoSuchMethodException e) {
            m = null;
        }
        return m;
	}

	@Override
	public boolean shouldHook(Object receiver, Object... args) {
        android.net.Uri uri = (android.net.Uri) args[0];
        // The null authority check comes before the equals calls, which would otherwise throw
        // NullPointerException on a uri without an authority.
        if (uri == null || uri.getAuthority() == null) {
            return false;
        }
        String authority = uri.getAuthority();
        // content://sms/..., content://mms/..., content://mms-sms/...
        return authority.equals(Telephony.Sms.CONTENT_URI.getAuthority())
                || authority.equals(Telephony.Mms.CONTENT_URI.getAuthority())
                || authority.equals(Telephony.MmsSms.CONTENT_URI.getAuthority());
	}

	@Override
	public String getClassName() {
		return "android.content.ContentResolver";
	}

	@Override
	public int getOp() {
		return msgsOpNum;
	}

	@Override
	public void beforeInvocation(XC_MethodHook.MethodHookParam param, int result) {
		this.result.set(result);
	}

	@Override
	public void afterInvocation(XC_MethodHook.MethodHookParam param) {
        // Runs only for calls that shouldHook accepted, so the value was set for this call.
        if (result.get() == Constants.FAKE)
            param.setResult(new DummyCursor((android.database.Cursor) param.getResult()));
	}

	@Override
	public String toString() {
		return "MessagesHook []";
	}
}
