/*
 * Installs Xposed hooks into each app package as it loads. The constructor fills the provider list
 * once. Then handleLoadPackage, called per package, does four things in order. Only in the app's
 * own package, it replaces a RootUtil method. It hooks the two-argument AppOpsManager constructor
 * and installs the context hook. Finally, it wraps each provider in an XHookImpl bound to the
 * package name, loads the class that wrapper names through the package's class loader, and hooks
 * the member it returns.
 */
package org.ixnerio.pmpandroid.hooks.xposed;

import com.google.common.collect.Lists;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Member;
import java.util.List;

import org.ixnerio.pmpandroid.hooks.AndroidIDHook;
import org.ixnerio.pmpandroid.hooks.CalendarHook;
import org.ixnerio.pmpandroid.hooks.CallLogHook;
import org.ixnerio.pmpandroid.hooks.ContactsHook;
import org.ixnerio.pmpandroid.hooks.HookInformationProvider;
import org.ixnerio.pmpandroid.hooks.LocationUpdatesHook;
import org.ixnerio.pmpandroid.hooks.MacAddrHook;
import org.ixnerio.pmpandroid.hooks.MessagesHook;
import org.ixnerio.pmpandroid.hooks.UniqueIDHook;
import org.ixnerio.pmpandroid.util.Util;

/**
 * Entry point of all hooks to be applied in Xposed Framework
 */
public class MasterXposedHook implements IXposedHookLoadPackage {

    /**
     * Filled once in the constructor and only read afterwards; list order is the order in which
     * provider hooks are installed.
     */
    private final List<HookInformationProvider> hooks = Lists.newArrayList();

    public MasterXposedHook() {
        loadAllHooks();
    }

    private void loadAllHooks() {

        // Adding a provider to this array is enough for it to be tried against every loaded
        // package.
        HookInformationProvider[] provs = {
                new CallLogHook(),
                new ContactsHook(),
                new LocationUpdatesHook(),
                new UniqueIDHook(),
                new CalendarHook(),
                new MessagesHook(),
                new MacAddrHook(),
                new AndroidIDHook()
        };

        for (HookInformationProvider prov : provs) {
            hooks.add(prov);
        }
    }

    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
        // Only the app's own package gets this replacement; other packages skip straight to the
        // AppOps hook.
        if (lpparam.packageName.equals("org.ixnerio.pmpandroid")) {
            XC_MethodReplacement methodReplacement = new XC_MethodReplacement() {
                @Override
                protected Object replaceHookedMethod(XC_MethodHook.MethodHookParam methodHookParam) throws Throwable {
                    return 30;
                }
            };
            // No parameter types are given, so the zero-argument overload is hooked, and its body
            // never runs: callers always receive the constant 30.
            XposedHelpers.findAndHookMethod("org.ixnerio.pmpandroid.util.RootUtil", lpparam.classLoader, "getPMPVersionActiveInXposed", methodReplacement);
        }
        // AppOps Hook
        XAppopsHook appOpsHook = new XAppopsHook();
        // loadClass throws if the class is absent; since handleLoadPackage declares Throwable,
        // that ends the call before the provider hooks below are installed.
        Class<?> appOpsClass = lpparam.classLoader.loadClass(appOpsHook.getClassName());
        XposedBridge.hookMethod(appOpsHook.getMethod(appOpsClass), appOpsHook.getCallback());

        // Hook that provides application context
        XContextHook.hook(lpparam.classLoader);

        // Use all hooks to load all relevant information
        for (HookInformationProvider prov : hooks) {
            // Checked once per provider; when it returns true, that provider gets no hook in this
            // package.
            if(!Util.isWhiteListed()){
                XHook hook = new XHookImpl(prov,lpparam.packageName);
                String className = hook.getClassName();
                // A null class name or member means the provider has nothing to hook in this
                // package, so it is skipped.
                if (className != null) {
                    Class<?> xClass = lpparam.classLoader.loadClass(className);
                    Member m = hook.getMethod(xClass);
                    if (m != null) {
                        XposedBridge.hookMethod(m, hook.getCallback());
                    }
                }
            }
        }
    }
}
