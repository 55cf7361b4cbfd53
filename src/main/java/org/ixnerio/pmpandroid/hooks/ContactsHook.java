/*
 * Picks out ContentResolver.query calls on the contacts authority and asks about the contacts op
 * for them. On a Fake decision it swaps the returned cursor for an empty DummyCursor that keeps
 * the same columns; any other decision leaves the query's result as it is.
 */
package org.ixnerio.pmpandroid.hooks;

import android.provider.ContactsContract;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.ixnerio.pmpHooks.wrappers.DummyCursor;

/**
 * Hooks ContentResolver.query when it reads the contacts provider; Fake gives an empty cursor.
 */
public class ContactsHook implements HookInformationProvider {

	private static int contactsOpNum = Constants.OP_CONTACTS;
	/**
	 * A ThreadLocal, because one instance serves every thread; the decision stored before the call
	 * is read back after the original on the same thread.
	 */
	private final ThreadLocal<Integer> result = new ThreadLocal<>();

	@Override
	public Member getCallable(Class<?> baseObjectClass) {
        Method m;
        try {
            // Only the five-argument overload is matched.
            m = baseObjectClass.getMethod("query", android.net.Uri.class,
                    String[].class, String.class, String[].class, String.class);
        } catch (NoSuchMethodException e) {
            // null means there is no member to hook.
            m = null;
        }
        return m;
	}

	@Override
	public boolean shouldHook(Object receiver, Object... args) {
        // Every URI of the contacts provider (contacts, raw contacts, data, phones, e-mails, ...)
        android.net.Uri uri = (android.net.Uri) args[0];
        // A null uri or another authority means the call is never asked about, so the before and
        // after steps run only for contacts queries.
        return uri != null && ContactsContract.AUTHORITY.equals(uri.getAuthority());
	}

	@Override
	public String getClassName() {
		return "android.content.ContentResolver";
	}

	@Override
	public int getOp() {
		return contactsOpNum;
	}

	@Override
	public void beforeInvocation(XC_MethodHook.MethodHookParam param, int result) {
		this.result.set(result);
	}

	@Override
	public void afterInvocation(XC_MethodHook.MethodHookParam param) {
        // The value is set by beforeInvocation of the same call, because XHookImpl runs both steps
        // only when shouldHook holds.
        if (result.get() == Constants.FAKE)
            param.setResult(new DummyCursor((android.database.Cursor) param.getResult()));
	}

	@Override
	public String toString() {
		return "ContactsHook []";
	}
}
