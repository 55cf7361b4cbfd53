package org.ixnerio.pmpandroid.hooks.xposed;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.appops.PMPAppopsServer;

/**
 * Hooks the AppOpsManager constructor so that each new instance gets its own PMPAppopsServer.
 */
public class XAppopsHook implements XHook {
    private static Logger logger = LoggerFactory.getLogger(XAppopsHook.class);


    /**
     * Looks for a two parameter constructor
     */
    @Override
    public Member getMethod(Class<?> appOpsClass) {
        // Stays null if no constructor has exactly two parameters.
        Member mthd = null;
        // Get all the constructors in the AppOpsManager class
        Constructor<?>[] cons = appOpsClass.getDeclaredConstructors();

        // For each constructor, take the one with 2 parameters
        for (Constructor<?> con : cons) {
            //get the parameter list
            Class<?>[] paramClasses = con.getParameterTypes();
            // If several constructors take two parameters, the last one in the array wins.
            if (paramClasses.length == 2) {
                // The constructor may not be public, so access is opened before it is hooked.
                con.setAccessible(true);
                mthd = con;
            }
        }
        return mthd;
    }

    @Override
    public XC_MethodHook getCallback() {

        XC_MethodHook hook = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
            }

            // Start the appops server for the newly constructed AppOpsManager
            @Override
            protected void afterHookedMethod(MethodHookParam param){
                // Runs after the constructor returns, so thisObject is fully built; every instance
                // starts a new thread.
                Thread thread = new Thread(new PMPAppopsServer(param.thisObject));
                thread.start();
            }
        };

        return hook;
    }

    @Override
    public String getClassName() {
        return "android.app.AppOpsManager";
    }
}
