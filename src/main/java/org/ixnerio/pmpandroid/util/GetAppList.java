/*
 * Runs FirewallEnforcer.getApps on a background thread, handing it the stored Context and the task
 * itself. getInstance decides which task object a caller should execute. It returns null while the
 * tracked task is running and not cancelled, and returns the tracked task while it is still
 * pending. In every other case it builds a new GetAppList that carries the same Context, because a
 * finished AsyncTask cannot be executed again.
 */
package org.ixnerio.pmpandroid.util;

import android.content.Context;
import android.os.AsyncTask;

import org.ixnerio.pmpandroid.firewall.FirewallEnforcer;

public class GetAppList extends AsyncTask<Void, Integer, Void> {

    boolean started = false;
    Context context = null;
    AsyncTask<Void, Integer, Void> myAsyncTaskInstance = null;

    /**
     * Returns this, so a new task can be built and given its Context in one expression, as
     * getInstance does.
     */
    public GetAppList setContext (Context context){
        this.context = context;
        return this;
    }
    @Override
    protected void onPreExecute() {

    }

    public AsyncTask<Void, Integer, Void> getInstance() {
        if (myAsyncTaskInstance != null && myAsyncTaskInstance.getStatus() == Status.RUNNING) {
            //task is running
            if(!myAsyncTaskInstance.isCancelled()) {
                //task still running
                return null;
            }
            else {
                //task cancelled, replace it
                myAsyncTaskInstance = new GetAppList().setContext(context);
            }
        }
        // A running but cancelled task was replaced above by a new task that is still PENDING, so
        // that new task is returned here as well.
        if (myAsyncTaskInstance != null && myAsyncTaskInstance.getStatus() == Status.PENDING) {
            //task is pending. dont do anything. let it go through.
            return myAsyncTaskInstance;
        } else {
            if (myAsyncTaskInstance != null && myAsyncTaskInstance.getStatus() == Status.FINISHED) {
                //task has finished running. restart it.
                myAsyncTaskInstance = new GetAppList().setContext(context);
            }
            // Covers the first call, when no task has been created yet.
            if (myAsyncTaskInstance == null) {
                myAsyncTaskInstance = new GetAppList().setContext(context);
            }
            return myAsyncTaskInstance;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        FirewallEnforcer.getApps(context, this);
        if (isCancelled()) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {


        try {
            started = false;

        } catch (Exception ex) {
        }
    }

}
