/*
 * Fetches the URL passed as the first execute argument on the task's background thread and, on a
 * 200, reads the body as text into serverResponse. Before connecting it installs a process-wide
 * authenticator that offers fixed credentials only to a server challenge from that URL's host.
 * parsePrivacyGradePurpose reads serverResponse as JSON and walks each document's
 * permission-to-purposes pairs, so it needs the fetch to have stored a body first.
 */
package org.ixnerio.backend;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpURLGet extends AsyncTask<String, Void, String> {

    String requestUrl;
    String serverResponse;
    private static final Logger logger = LoggerFactory.getLogger(HttpURLGet.class);


    @Override
    protected String doInBackground(String... strings) {

        // Authenticator.setDefault is process-wide, so the credentials answer only a challenge
        // from the host this task fetches.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // If the URL has no host, getHost returns null and equalsIgnoreCase(null) is
                // false, so no credentials are offered.
                if (getRequestorType() != RequestorType.SERVER
                        || !getRequestingHost().equalsIgnoreCase(Uri.parse(strings[0]).getHost())) {
                    return null;
                }
                return new PasswordAuthentication("user1", "PASSWORD_PLACEHOLDER".toCharArray());
            }
        });

        try {

        // Only strings[0] is read; execute must get at least one argument, because an empty array
        // fails here outside the catch blocks.
        URL url  = new URL(strings[0]);
            requestUrl = strings[0];
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // getResponseCode sends the request and blocks until the status line arrives.
            int response = urlConnection.getResponseCode();
            logger.error("The response code is " + response);



            // For any other status serverResponse stays null, since an AsyncTask instance can
            // execute only once.
            if (response == 200){
                InputStream in = urlConnection.getInputStream();
                serverResponse = readStream(in);
                logger.error(serverResponse);
            }
            urlConnection.disconnect();
        }

        catch(MalformedURLException e){
            logger.error(e.toString());
        } catch (IOException e) {
            logger.error(e.toString());
        }

        // The result passed to onPostExecute is null on every path; the body is kept only in
        // serverResponse.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

    /**
     * readLine strips line terminators, so lines are joined with no separator. Decoding uses the
     * platform default charset. A read error returns null, not the part read so far.
     */
    private String readStream(InputStream inputStream) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    private void parsePrivacyGradePurpose(){

        try {

            // Expects an object whose _embedded.rh:doc array holds objects, each with a
            // labeledPermissionPurposesPairs map from a key to an array; a missing or mistyped
            // member throws JSONException, which is logged and ends the whole parse.
            JSONObject jObject = new JSONObject(this.serverResponse);
            JSONObject embedded = jObject.getJSONObject("_embedded");
            JSONArray rhdoc = embedded.getJSONArray("rh:doc");

            for (int i=0; i<rhdoc.length(); i++){
                JSONObject app = rhdoc.getJSONObject(i);
                logger.error(app.toString());
                JSONObject labeledPermissionPurposesPairs = app.getJSONObject("labeledPermissionPurposesPairs");
                logger.error(labeledPermissionPurposesPairs.toString());
                Iterator<?> keys = labeledPermissionPurposesPairs.keys();

                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    JSONArray purposeList = labeledPermissionPurposesPairs.getJSONArray(key);
                    for (int j=0; j<purposeList.length(); j++) {
                        
                    }
                }

            }

        }
        catch (JSONException je){
            logger.error(je.toString());
        }
    }
}
