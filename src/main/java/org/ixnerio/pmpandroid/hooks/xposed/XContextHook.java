package org.ixnerio.pmpandroid.hooks.xposed;

import android.content.Context;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

/**
 * Catches the hooked app's Application, its application Context, as it is constructed, and keeps
 * it for the hooks.
 */
public class XContextHook {

    private static volatile Context context;

    public static void hook(ClassLoader classLoader) throws Throwable {
        Class<?> applicationClass = classLoader.loadClass("android.app.Application");
        XposedBridge.hookMethod(applicationClass.getConstructor(), new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                context = (Context) param.thisObject;
            }
        });
    }

    /**
     * The application Context of the hooked app, or null before it is constructed.
     */
    public static Context getContext() {
        return context;
    }
}
