package org.ixnerio.pmpandroid.hooks.xposed;

import android.os.Binder;

import de.robv.android.xposed.XC_MethodHook;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Member;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.hooks.Constants;
import org.ixnerio.pmpandroid.hooks.HookInformationProvider;
import org.ixnerio.pmpandroid.services.PMPService;
import org.ixnerio.pojos.PermissionModeRequestImpl;
import org.ixnerio.pojos.PermissionModeResponse;

/**
 * Hooks the member a provider names. Before a call the provider wants asked about, PMPService
 * decides, and the provider applies the decision before and after the original runs.
 */
public class XHookImpl implements XHook {
    private static final Logger logger = LoggerFactory.getLogger(XHookImpl.class);

    private final HookInformationProvider prov;
    private final String packageName;
    /** The decision the service last sent, used when it sends none. */
    private volatile int lastDecision = Constants.ALLOW;

    public XHookImpl(HookInformationProvider prov, String packageName) {
        this.prov = prov;
        this.packageName = packageName;
    }

    @Override
    public XC_MethodHook getCallback() {
        return new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (prov.shouldHook(param.thisObject, param.args)) {
                    prov.beforeInvocation(param, askService());
                }
            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                if (prov.shouldHook(param.thisObject, param.args)) {
                    prov.afterInvocation(param);
                }
            }
        };
    }

    /**
     * Sends the provider's op, the current stack trace and the caller's uid to PMPService and
     * returns its decision. Without an answer (service down, or a repeated request it drops) the
     * decision it last sent holds; while it has sent none, the call is allowed.
     */
    private int askService() {
        final PermissionModeRequestImpl request = new PermissionModeRequestImpl(prov.getOp(),
                Thread.currentThread().getStackTrace(), Binder.getCallingUid());
        final int[] decision = {lastDecision};

        // The request is sent on its own thread (the hooked call may be on the app's main thread,
        // where Android allows no network); the caller waits for it to finish
        Thread t = new Thread() {
            public void run() {
                try (Socket connection = new Socket("localhost", PMPService.SERVICEPORT)) {
                    ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
                    out.writeObject(request);
                    out.flush();
                    ObjectInputStream in = new ObjectInputStream(connection.getInputStream());
                    PermissionModeResponse response = (PermissionModeResponse) in.readObject();
                    decision[0] = lastDecision = response.getResponse();
                } catch (Exception e) {
                    logger.info("no decision for op {} in {}, the last one holds: {}", prov.getOp(),
                            packageName, e.toString());
                }
            }
        };
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            logger.warn("interrupted waiting for the decision for op {} in {}", prov.getOp(), packageName);
        }
        return decision[0];
    }

    @Override
    public String getClassName() {
        return prov.getClassName();
    }

    @Override
    public Member getMethod(Class<?> clazz) {
        return prov.getCallable(clazz);
    }
}
