package de.robv.android.xposed;

// Stands in for the Xposed framework's API (de.robv.android.xposed:api, not served here): hooking
// a method or constructor. The hooks are kept here; XposedExample runs calls through them.

import java.lang.reflect.Member;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {

    // hooked member -> its callbacks, in the order they were hooked
    static final Map<Member, List<XC_MethodHook>> hooks = new ConcurrentHashMap<>();

    private XposedBridge() {
    }

    /**
     * Adds a callback to a method or constructor. A member may carry several callbacks.
     */
    public static void hookMethod(Member hookMethod, XC_MethodHook callback) {
        hooks.computeIfAbsent(hookMethod, m -> new CopyOnWriteArrayList<>()).add(callback);
    }
}
