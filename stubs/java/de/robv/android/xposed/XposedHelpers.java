package de.robv.android.xposed;

// Stands in for the Xposed framework's API (de.robv.android.xposed:api, not served here): finding
// a method by class name, method name and parameter types, and hooking it.

import java.lang.reflect.Method;

public final class XposedHelpers {

    private XposedHelpers() {
    }

    /**
     * The last of parameterTypesAndCallback is the callback; the ones before it are the parameter
     * types, as Class objects or class names loaded through classLoader. The method is looked up
     * among the class's own declared methods.
     */
    public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName,
                                         Object... parameterTypesAndCallback) {
        int last = parameterTypesAndCallback.length - 1;
        try {
            Class<?> cls = Class.forName(className, false, classLoader);
            Class<?>[] types = new Class<?>[last];
            for (int i = 0; i < last; i++) {
                Object type = parameterTypesAndCallback[i];
                types[i] = type instanceof Class ? (Class<?>) type
                        : Class.forName((String) type, false, classLoader);
            }
            Method m = cls.getDeclaredMethod(methodName, types);
            m.setAccessible(true);
            XposedBridge.hookMethod(m, (XC_MethodHook) parameterTypesAndCallback[last]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot hook " + className + "." + methodName, e);
        }
    }
}
