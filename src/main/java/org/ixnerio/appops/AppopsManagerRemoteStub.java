/*
 * Client side of the appops interface. Each call takes a fresh request number, builds a request
 * object and passes it to sendRequest. sendRequest sends the request over a local socket on a
 * worker thread and blocks until that thread ends. The worker stores either the server's answer or
 * the exception it hit in a shared synchronized map keyed by request number. The caller then reads
 * and removes that entry, and a stored exception becomes an IOException.
 */
package org.ixnerio.appops;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pojos.AppopsRequest;
import org.ixnerio.pojos.AppopsResponse;
import org.ixnerio.pojos.PackageSettings;

public class AppopsManagerRemoteStub implements AppopsManager {

    private static final Logger logger = LoggerFactory.getLogger(AppopsManagerRemoteStub.class);

    private Integer messageNum = 0;
    private Map<Integer, Object> results = Collections.synchronizedMap(new HashMap<Integer, Object>());
    private Object globalLock = new Object();

    /**
     * Returns the current number and increments it under globalLock, so concurrent callers get
     * distinct ids: the first call gets 0, the next 1.
     */
    private int getMsgNum()
    {
        synchronized (globalLock) {
            int cpy = messageNum;
            messageNum++;
            return cpy;
        }
    }


    @Override
    public void setMode(int op, int uid, String packageName, int mode) throws IOException
    {
        // The answer is discarded, but a failed send still throws.
        int reqNum = getMsgNum();
        AppopsRequest r = AppopsRequest.getNewSetReq(reqNum,op,uid,packageName,mode);
        sendRequest(r);
    }

    /**
     * Puts a result in the same map sendRequest reads after its worker thread ends, keyed by
     * request number.
     */
    void deliverResult(Object o, int resultNum) {
        results.put(resultNum, o);
    }

    private Object sendRequest(final AppopsRequest r) throws IOException {

        // The request is sent on its own thread; the caller waits for it to finish. A failed
        // request is thrown as an IOException.
        Thread t = new Thread() {
            public void run() {
                Socket connection = null;
                try {

                    // A new connection is opened for every request and closed in the finally
                    // block.
                    connection = new Socket("localhost", PMPAppopsServer.PORT);

                    ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
                    out.writeObject(r);
                    out.flush();
                    // Built only after the flush because the ObjectInputStream constructor blocks
                    // reading the peer's stream header.
                    ObjectInputStream in = new ObjectInputStream(connection.getInputStream());
                    AppopsResponse res = (AppopsResponse) in.readObject();
                    // Filed under the id the server returns, while the caller looks it up by the
                    // request's own id, so the two must match.
                    results.put(res.getId(), res.getResponse());

                } catch (Exception e) {
                    logger.error("send request caught top level exception", e);
                    logger.error("sendRequest failed");
                    // Storing the exception itself lets the waiting caller tell a failure from an
                    // answer.
                    results.put(r.getReqId(), e);
                }
                finally {
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        };

        t.start();
        Object o = null;

        try {
            // Joining first guarantees the worker has written its entry before it is read; the
            // removal keeps the map from growing with each call.
            t.join();
            o = results.get(r.getReqId());
            results.remove(r.getReqId());
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("sendRequest abandoned");
        }
        if (o instanceof Exception) {
            throw new IOException("sendRequest failed", (Exception) o);
        }
        return o;
    }

    @Override
    public int checkOp(int op, int uid, String packageName) throws  IOException{
        int reqNum = getMsgNum();
        AppopsRequest r = AppopsRequest.getNewGetReq(reqNum,op,uid,packageName);
        // The answer is cast to Integer and unboxed to the returned mode.
        return (Integer) sendRequest(r);
    }

    /**
     * null when the request fails: callers take null as "appops did not answer" and go on.
     */
    public ArrayList<PackageSettings> getAllPackages() throws IOException{
        int reqNum = getMsgNum();
        AppopsRequest r = AppopsRequest.getNewGetAllReq(reqNum);
        try {
            // Any IOException is caught here, including a wrapped worker failure or an
            // InterruptedIOException.
            return (ArrayList) sendRequest(r);
        } catch (IOException e) {
            return null;
        }
    }
}
