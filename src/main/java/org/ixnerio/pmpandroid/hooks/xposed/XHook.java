package org.ixnerio.pmpandroid.hooks.xposed;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Member;

/**
 * Contract for a single hook; MasterXposedHook skips it when getClassName or getMethod returns
 * null.
 */
public interface XHook {
    // Return the callback method
    public XC_MethodHook getCallback();

    // Return the name of the class that contains the hooked method
    public String getClassName();

    // Define the method to hook into
    public Member getMethod(Class<?> clazz);
}
