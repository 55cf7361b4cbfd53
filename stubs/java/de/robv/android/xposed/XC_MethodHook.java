package de.robv.android.xposed;

// Stands in for the Xposed framework's API (de.robv.android.xposed:api, not served here): the
// callback run around a hooked method or constructor.

import java.lang.reflect.Member;

/**
 * Callback around a hooked member: beforeHookedMethod runs before the original, afterHookedMethod
 * after it. A result set in beforeHookedMethod skips the original.
 */
public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    /**
     * One call of a hooked member: the member, its receiver (null for a static method) and its
     * arguments, which callbacks may change before the original runs.
     */
    public static class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        // set by setResult; the framework then skips the original
        boolean returnEarly;

        public MethodHookParam() {
        }

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
            this.returnEarly = true;
        }
    }
}
