package de.robv.android.xposed.callbacks;

// Stands in for the Xposed framework's API (de.robv.android.xposed:api, not served here): what the
// framework tells a module about a package being loaded.

/**
 * Holds the parameter type of IXposedHookLoadPackage.handleLoadPackage.
 */
public abstract class XC_LoadPackage {

    /**
     * The package being loaded and the class loader its classes come from.
     */
    public static class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
