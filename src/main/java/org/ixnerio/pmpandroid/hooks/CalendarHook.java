/*
 * Watches ContentResolver's five-argument query for the main calendar content URIs. When the
 * stored decision is FAKE, it wraps the returned cursor in a DummyCursor. The decision is passed
 * in before the call and held per thread until the result is available.
 */
package org.ixnerio.pmpandroid.hooks;

import android.database.Cursor;
import android.provider.CalendarContract;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.ixnerio.pmpHooks.wrappers.DummyCursor;

public class CalendarHook implements HookInformationProvider {

    private static int calendarOpNum = Constants.OP_CALENDAR;
	private final ThreadLocal<Integer> result = new ThreadLocal<>();

	@Override
	public Member getCallable(Class<?> baseObjectClass) {
        Method m;
        try {
            m = baseObjectClass.getMethod("query", android.net.Uri.class,
                    String[].class, String.class, String[].class, String.class);
        } catch (NoSuchMethodException e) {
            m = null;
        }
        return m;
	}

	@Override
	public boolean shouldHook(Object receiver, Object... args) {
        boolean result = false;

        android.net.Uri uri = (android.net.Uri) args[0];
        // Uri.compareTo compares the URIs' string forms, so only exact matches count: a URI with
        // an appended row id or query parameters is not hooked.
        if (uri.compareTo(CalendarContract.CONTENT_URI) == 0) {
            result = true;
        }
        else if (uri.compareTo(CalendarContract.Calendars.CONTENT_URI) == 0) {
            result = true;
        }
        else if (uri.compareTo(CalendarContract.Events.CONTENT_URI) == 0) {
            result = true;
        }
        else if (uri.compareTo(CalendarContract.Attendees.CONTENT_URI) == 0) {
            result = true;
        }
        else if (uri.compareTo(CalendarContract.Reminders.CONTENT_URI) == 0) {
            result = true;
        }
        return result;
	}

	@Override
	public String getClassName() {
		return "android.content.ContentResolver";
	}

	@Override
	public int getOp() {
		return calendarOpNum;
	}

	/**
	 * The decision is stored per thread because the real query runs between this call and
	 * afterInvocation.
	 */
	@Override
	public void beforeInvocation(XC_MethodHook.MethodHookParam param, int result) {
		this.result.set(result);
	}

	@Override
	public void afterInvocation(XC_MethodHook.MethodHookParam param) {
		// Only FAKE changes the result; any other decision returns the real cursor from this hook.
		if (result.get() == Constants.FAKE)
			param.setResult(new DummyCursor((Cursor) param.getResult()));
	}

	@Override
	public String toString() {
		return "CalendarHook []";
	}
}
