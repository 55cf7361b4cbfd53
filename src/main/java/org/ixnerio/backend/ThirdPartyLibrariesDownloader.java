/*
 * Downloads the third-party library map off the UI thread with HTTPOperations.GET on
 * THIRD_PARTY_LIST_URL, then hands it to the delegate on the UI thread. A failed request reaches
 * the delegate as null, whether GET returned null itself or threw an exception caught here.
 */
package org.ixnerio.backend;

import android.os.AsyncTask;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;

public class ThirdPartyLibrariesDownloader extends AsyncTask<Void, Void, HashMap<String, String>> {

    public interface AsyncResponse{
        void processFinish(HashMap<String, String> result);
    }

    public AsyncResponse delegate = null;

    public ThirdPartyLibrariesDownloader(AsyncResponse delegate){
        this.delegate = delegate;
    }

    @Override
    protected HashMap<String, String> doInBackground(Void... params) {
        HashMap<String, String> output;
        try {
            TypeReference<HashMap<String, String>> ref = new TypeReference<HashMap<String, String>>() {};
            output = (HashMap<String, String>) HTTPOperations.GET(HTTPOperations.THIRD_PARTY_LIST_URL, ref);

        }
        catch (Exception e)
        {
            output=null;
        }

        return output;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> result) {
        // The delegate given to the constructor must not be null, or this call throws on the UI
        // thread.
        delegate.processFinish(result);
    }

}
