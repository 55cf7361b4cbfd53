package de.robv.android.xposed;

// Stands in for the Xposed framework's API (de.robv.android.xposed:api, not served here): the
// interface of a module's entry class that wants to hook the packages the framework loads.

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * A module entry class named in assets/xposed_init. The framework calls handleLoadPackage once for
 * each package loaded into a process.
 */
public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
