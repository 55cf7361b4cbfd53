package de.robv.android.xposed;

// Stands in for the Xposed framework's own part (the runtime on a rooted device that loads modules
// into every app and rewrites hooked members so their callbacks run). This JVM can't rewrite
// methods, so this short example does the rest of that part by hand: it reads the module's
// xposed_init, loads the entry class, calls handleLoadPackage, and runs a hooked member when asked
// to, through the callbacks kept by XposedBridge.

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Brings a module up and runs hooked members through their callbacks:
 * <pre>
 *   XposedExample xposed = XposedExample.load(XposedExample.XPOSED_INIT);
 *   xposed.loadPackage("com.example.app");      // handleLoadPackage of the entry class
 *   xposed.constructed(appOpsManager);           // hooked constructors' callbacks on an instance
 *   Object r = xposed.call(method, receiver, args...); // before, original unless a result was set, after
 * </pre>
 * Only calls made through call (and instances passed to constructed) see the hooks; a direct call
 * of a hooked member runs the original alone.
 */
public final class XposedExample {

    /** The module's xposed_init, relative to the project folder. */
    public static final String XPOSED_INIT = "src/main/assets/xposed_init";

    private final List<IXposedHookLoadPackage> modules;
    private final ClassLoader classLoader;

    private XposedExample(List<IXposedHookLoadPackage> modules, ClassLoader classLoader) {
        this.modules = modules;
        this.classLoader = classLoader;
    }

    /**
     * Reads the xposed_init file at path; see load(InputStream).
     */
    public static XposedExample load(String path) throws IOException, ReflectiveOperationException {
        try (InputStream in = new FileInputStream(path)) {
            return load(in);
        }
    }

    /**
     * Starts the framework afresh (no hooks yet) and loads the module: xposed_init names one entry
     * class per line (blank lines and lines starting with '#' are skipped); each is loaded through
     * this class's loader and built with its no-argument constructor.
     */
    public static XposedExample load(InputStream xposedInit) throws IOException, ReflectiveOperationException {
        XposedBridge.hooks.clear();
        ClassLoader loader = XposedExample.class.getClassLoader();
        List<IXposedHookLoadPackage> modules = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(xposedInit, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Class<?> entry = Class.forName(line, true, loader);
            modules.add((IXposedHookLoadPackage) entry.getDeclaredConstructor().newInstance());
        }
        return new XposedExample(modules, loader);
    }

    /**
     * Tells every entry class that packageName is loaded (its classes come from the same loader).
     * A Throwable from handleLoadPackage is passed on.
     */
    public void loadPackage(String packageName) throws Throwable {
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = packageName;
        lpparam.classLoader = classLoader;
        for (IXposedHookLoadPackage module : modules) {
            module.handleLoadPackage(lpparam);
        }
    }

    /**
     * The instance was built already, so the original constructor has run: the callbacks of every
     * hooked constructor of its class or a superclass run on it (before, then after), with args as
     * the constructor's arguments.
     */
    public void constructed(Object instance, Object... args) throws Throwable {
        for (Map.Entry<Member, List<XC_MethodHook>> hook : XposedBridge.hooks.entrySet()) {
            Member member = hook.getKey();
            if (member instanceof Constructor && member.getDeclaringClass().isInstance(instance)) {
                XC_MethodHook.MethodHookParam param = newParam(member, instance, args);
                for (XC_MethodHook callback : hook.getValue()) {
                    callback.beforeHookedMethod(param);
                }
                List<XC_MethodHook> reversed = new ArrayList<>(hook.getValue());
                Collections.reverse(reversed);
                for (XC_MethodHook callback : reversed) {
                    callback.afterHookedMethod(param);
                }
            }
        }
    }

    /**
     * Calls a method through its callbacks: the before callbacks in hook order until one sets a
     * result, the original (unless a result was set) with the arguments as the callbacks left them,
     * then the after callbacks of those that ran, last first. Returns the result as the after
     * callbacks left it; an exception of the original is thrown as is. A method without hooks just
     * runs.
     */
    public Object call(Method method, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> callbacks = XposedBridge.hooks.getOrDefault(method, Collections.emptyList());
        XC_MethodHook.MethodHookParam param = newParam(method, thisObject, args);
        List<XC_MethodHook> ran = new ArrayList<>();
        for (XC_MethodHook callback : callbacks) {
            callback.beforeHookedMethod(param);
            ran.add(callback);
            if (param.returnEarly) {
                break;
            }
        }
        if (!param.returnEarly) {
            method.setAccessible(true);
            try {
                param.setResult(method.invoke(param.thisObject, param.args));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        Collections.reverse(ran);
        for (XC_MethodHook callback : ran) {
            callback.afterHookedMethod(param);
        }
        return param.getResult();
    }

    private static XC_MethodHook.MethodHookParam newParam(Member member, Object thisObject, Object[] args) {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = member;
        param.thisObject = thisObject;
        param.args = args;
        return param;
    }
}
