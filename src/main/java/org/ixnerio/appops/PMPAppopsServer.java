/*
 * Listens on loopback for serialized AppopsRequest objects, one per connection, and answers each
 * with an AppopsResponse that pairs the request's id with the result of applying the request to
 * the wrapped AppOpsManager. run loops forever accepting connections, and a failed exchange is
 * logged before the next connection is taken. answer dispatches on the request type: SET writes a
 * mode, GET reads one op's mode, and GETALL flattens every package's op entries into
 * PackageSettings.
 */
package org.ixnerio.appops;

import android.app.AppOpsManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pojos.AppopsRequest;
import org.ixnerio.pojos.AppopsResponse;
import org.ixnerio.pojos.PackageSettings;

/**
 * The AppOps bridge: runs inside the process that built the system's AppOpsManager (XAppopsHook
 * starts it) and serves AppopsManagerRemoteStub on loopback port 60288, one request per connection.
 */
public class PMPAppopsServer implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(PMPAppopsServer.class);

    public static final int PORT = 60288;

    private final AppOpsManager appOpsManager;

    public PMPAppopsServer(Object appOpsManager) {
        // The cast is made here, so an argument that is not an AppOpsManager fails at construction
        // with ClassCastException rather than on the first request.
        this.appOpsManager = (AppOpsManager) appOpsManager;
    }

    @Override
    public void run() {
        // Binding to the loopback address keeps the port off other hosts; the backlog of 50 queues
        // connections that arrive while one is being served.
        try (ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())) {
            logger.info("AppOps server started");
            while (true) {
                try (Socket connection = server.accept()) {
                    ObjectInputStream in = new ObjectInputStream(connection.getInputStream());
                    // An object of any other class throws ClassCastException, which is caught
                    // below as a RuntimeException.
                    AppopsRequest request = (AppopsRequest) in.readObject();
                    ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
                    // The request id is echoed back; answer returns null for SET and for an
                    // unserved type, and that null is sent as the response body.
                    out.writeObject(new AppopsResponse(request.getReqId(), answer(request)));
                    out.flush();
                } catch (IOException | ClassNotFoundException | RuntimeException e) {
                    // Catching RuntimeException as well means that a null request type (the switch
                    // throws NullPointerException) or an exception from AppOpsManager ends only
                    // this exchange, not the loop.
                    logger.error("AppOps server failed to answer a request", e);
                }
            }
        } catch (IOException e) {
            // Reached when the server socket cannot be opened, for example when port 60288 is
            // already bound; run then returns and nothing more is served.
            logger.error("AppOps server socket top level shutdown", e);
        }
    }

    private Object answer(AppopsRequest request) {
        logger.debug("AppOps request {}", request);
        switch (request.getType()) {
            case SET:
                appOpsManager.setMode(request.getOp(), request.getUid(), request.getPackageName(),
                        request.getMode());
                return null;
            case GET:
                // The NoThrow variant reports a denied or mismatched check as a mode instead of
                // throwing; the int mode is boxed into the response.
                return appOpsManager.checkOpNoThrow(request.getOp(), request.getUid(), request.getPackageName());
            case GETALL:
                ArrayList<PackageSettings> all = new ArrayList<>();
                // null: every op; the system answers null when no app holds an op entry
                List<AppOpsManager.PackageOps> packages = appOpsManager.getPackagesForOps((int[]) null);
                if (packages != null) {
                    for (AppOpsManager.PackageOps pkg : packages) {
                        for (AppOpsManager.OpEntry entry : pkg.getOps()) {
                            // One PackageSettings per package and op pair: two packages holding 3
                            // and 1 op entries give 4 items.
                            all.add(new PackageSettings(pkg.getUid(), entry.getOp(), pkg.getPackageName(),
                                    entry.getMode()));
                        }
                    }
                }
                return all;
            default:
                logger.warn("AppOps request type {} is not served", request.getType());
                return null;
        }
    }
}
