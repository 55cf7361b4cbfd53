package de.robv.android.xposed;

// Stands in for the Xposed framework's API (de.robv.android.xposed:api, not served here): a
// callback that replaces a hooked method's body.

/**
 * The hooked method's original never runs: its result is what replaceHookedMethod returns.
 */
public abstract class XC_MethodReplacement extends XC_MethodHook {

    @Override
    protected final void beforeHookedMethod(MethodHookParam param) throws Throwable {
        param.setResult(replaceHookedMethod(param));
    }

    protected abstract Object replaceHookedMethod(MethodHookParam param) throws Throwable;
}
