package org.ixnerio.backend;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.util.DeviceUtil;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.GetMinVersionResponse;
import org.ixnerio.pojos.JSONConversion;
import org.ixnerio.pojos.PMPData;
import org.ixnerio.pojos.SelectionHistory;

/**
 * Backend client. Every request runs on its own thread; the GET and pair lookups then join it, so
 * their callers block until the request finishes.
 */
public class HTTPOperations {

	private static final String POST_URL = "https://api.backend.example/add_json/";
	public static final String THIRD_PARTY_LIST_URL = "https://api.backend.example/get_third_party_list/";
	private static final int MAX_CONN_ATTEMPTS = 4;
	private static final String MIN_VERSION_RESPONSE_URL = "https://api.backend.example/get_min_version/";
    public static final String THIRD_PARTY_APP_PAIR_URL = "https://api.backend.example/get_app_3pls/";

	/**
	 * Indexed by the attempt counters, which range over 0..MAX_CONN_ATTEMPTS-1, so it needs at
	 * least MAX_CONN_ATTEMPTS entries. Values are alarm delays in ms; 1800000 is half an hour.
	 */
	private static final long[] CONN_ATTEMPT_INTERVALS = {180000, 1800000, 7200000, 360000};
	private static HttpParams params = new BasicHttpParams();
	
	private static int TIMEOUT_CONNECTION = 5000;
	private static int TIMEOUT_SOCKET = 3000;
          
    private static int connAttemptsPost = 0;
	private static int connAttemptGet = 0;
    private static final HttpClient client = new DefaultHttpClient();
    /**
     * A single request object shared by both decision posts; each post holds its lock, which also
     * keeps the shared client and the attempt counter to one post at a time, while it replaces the
     * entity and executes.
     */
    private static final HttpPost httpPostReq = new HttpPost(POST_URL);
    private static final HttpPost app3plReq = new HttpPost(THIRD_PARTY_APP_PAIR_URL);
    private static final Logger logger = LoggerFactory.getLogger(HTTPOperations.class);


    static {
        client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
    }


	/**
	 * This method makes the Http post to send the information to the backend.
	 * @param context application context
	 */
	public static void decisionsPost(final Context context){

		Thread execThread = new Thread(){
            @Override
            public void run(){

				try {

					PMPData pmpData = PMPData.setUpPMPData(context);
					String dataToSend = JSONConversion.toJSONString(pmpData);
					logger.info("Sending data: {}", pmpData);
					decisionsPost(context, dataToSend);

				} catch (Exception ie){
					logger.error("Top level exception in HttpPost", ie);
				}
			}
		};

		execThread.start();
    }

	/**
	 * This method makes the Http post to send the information to the backend.
	 * @param context application context
	 * @param dataToSend The string that you are sending to the server
     */

	public static void decisionsPost(final Context context, final String dataToSend){
		// A one-element array, because the anonymous thread can capture only effectively final
		// locals but must still assign the code.
		final int[] httpResponseCode = {0};
		Thread execThread = new Thread(){
			@Override
			public void run(){

				synchronized (httpPostReq) {
					client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, "UTF-8");

					try {
						StringEntity se = new StringEntity( dataToSend, "UTF-8");
						httpPostReq.setEntity(se);

						HttpResponse response = client.execute(httpPostReq);
						httpResponseCode[0] = response.getStatusLine().getStatusCode();
						response.getEntity().consumeContent();
						if (httpResponseCode[0] == HttpURLConnection.HTTP_OK || httpResponseCode[0] == HttpURLConnection.HTTP_CREATED) {
							//reset connAttemptsPost to 0 to reset the exponential back off
							connAttemptsPost = 0;
							//Reset the selection history file
							SelectionHistory.resetSelectionHistoryFile(context);

							if (DeviceUtil.isDeviceCharging(context) && DeviceUtil.isWifiConnected(context)) {
								// Loop every half hour if the device is charging and wifi is connected
								AlarmManagerForPost.setAlarmForPost(context, 1800000);
							} else {
								// Default interval otherwise
								AlarmManagerForPost.setAlarmForPost(context);
							}
							if (httpResponseCode[0] == HttpURLConnection.HTTP_CREATED) {
								//if the returned response code is CREATED, we need to redo the GET since the
								// policy has been updated
								refreshGET(context);
							}
							logger.info("response in http post {}", response.getStatusLine().toString());
						} else {
							// Any other status is thrown so it takes the same back-off path as a
							// network error.
							throw new Exception("Exception due to response code " + httpResponseCode[0] + " from the backend.");
						}
					}
					catch (Exception e){
						logger.error(" Exception in the http post method. Setting up connection timeout mechanism " + connAttemptsPost,e);
						exponentialBackOffForPost(context);
					}
				}
            }
        };


		execThread.start();

	}

	/**
	 * Sends the data without selection history and system info. On success the next post is one
	 * day out (86400000 ms = 24 h), with no charging or Wi-Fi check.
	 */
	public static void decisionsPostNotContribute(final Context context){
		final int[] httpResponseCode = {0};
		Thread execThread = new Thread(){
			@Override
			public void run(){

				PMPData pmpData = new PMPData(context);
				pmpData.setSelectionHistory(null);
				pmpData.setSystemInfo(null);
				String dataToSend = JSONConversion.toJSONString(pmpData);

				synchronized (httpPostReq) {
					client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, "UTF-8");

					try {
						StringEntity se = new StringEntity( dataToSend, "UTF-8");
						httpPostReq.setEntity(se);

						HttpResponse response = client.execute(httpPostReq);
						httpResponseCode[0] = response.getStatusLine().getStatusCode();
						response.getEntity().consumeContent();
						if (httpResponseCode[0] == HttpURLConnection.HTTP_OK || httpResponseCode[0] == HttpURLConnection.HTTP_CREATED) {
							//reset connAttemptsPost to 0 to reset the exponential back off
							connAttemptsPost = 0;

							AlarmManagerForPost.setAlarmForPost(context, 86400000);

							if (httpResponseCode[0] == HttpURLConnection.HTTP_CREATED) {
								//if the returned response code is CREATED, we need to redo the GET since the
								// policy has been updated
								refreshGET(context);
							}
							logger.info("response in http post {}", response.getStatusLine().toString());
						} else {
							throw new Exception("Exception due to response code " + httpResponseCode[0] + " from the backend.");
						}
					}
					catch (Exception e){
						logger.error("Exception in the http post method. Setting up connection timeout mechanism " + connAttemptsPost,e);
						exponentialBackOffForPost(context);
					}
				}
			}
		};


		execThread.start();

	}

	/**
	 * Failures use the intervals in order: the first failure waits CONN_ATTEMPT_INTERVALS[0], and
	 * the fourth waits [3]. The fifth resets the counter and falls back to the default alarm, so
	 * the cycle repeats. A 200 or 201 also resets the counter.
	 */
	private static void exponentialBackOffForPost(Context context) {
		if (connAttemptsPost == MAX_CONN_ATTEMPTS){
			connAttemptsPost = 0;
			AlarmManagerForPost.setAlarmForPost(context);
		} else {
			AlarmManagerForPost.setAlarmForPost(context, CONN_ATTEMPT_INTERVALS[connAttemptsPost]);
			connAttemptsPost++;
		}
	}

	/**
	 * The result is persisted only when updateFromBackend reports success; otherwise the stored
	 * minVersion.txt is left as it was.
	 */
	private static void refreshGET(Context context) throws IOException {
		//GETTING THE MINIMUM PRIVACY POLICY
		GetMinVersionResponse gmvr = new GetMinVersionResponse();
		if (gmvr.updateFromBackend(context)) {
			Util.writeObject(context, "minVersion.txt", gmvr);
		}
		logger.info("The get was done again.." + gmvr);
	}
		
	
    /**
     * Returns null on any failed request or parse error.
     */
    public static GetMinVersionResponse httpGetMinVersion(Context context) {
		return (GetMinVersionResponse) GET(context, MIN_VERSION_RESPONSE_URL, GetMinVersionResponse.class);

	}

	public static Object GET(final Context context, String url, Class<?> cls) {
		return GET(context, url, cls, new BasicHttpParams());
	}
	public static Object GET(String url, TypeReference cls) {
		return GET(url, cls, new BasicHttpParams());
	}
	/**
	 * Blocks until the request thread finishes. Returns the parsed object, or null for a non-200
	 * status, an I/O failure or an interrupted join.
	 */
	public static Object GET(final Context context, final String url, final Class<?> cls, final HttpParams params) {
		final Object[] toReturn = new Object[1];
		logger.debug("In http GET method");

		Thread execThread = new Thread() {

			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient(params);
				client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");

				// Timeouts are in ms: 5 s to connect and 3 s between reads.
				HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
				HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);

				HttpGet get = new HttpGet(url);
				try {
					HttpResponse response = client.execute(get);
					if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK) {
						ObjectMapper mapper = new ObjectMapper();
						// Jackson parse errors are IOExceptions, so malformed JSON also triggers
						// the GET back-off below.
						toReturn[0] = mapper.readValue(response.getEntity().getContent(), cls);
						logger.info("Backend responded with {}", toReturn[0]);
						// On success the result is stored under the same file name as refreshGET
						// uses, and the regular GET alarm is rescheduled.
						Util.writeObject(context, "minVersion.txt", toReturn[0]);
						AlarmManagerForGet.setAlarmForGet(context);
						return;
					}
					else{
						throw new IOException("got a response of " + response.getStatusLine().getStatusCode());
					}
				} catch (IOException e) {
					logger.error("IOException in GET ", e);
					//if the connAttemptGet equals MAX_CONN_ATTEMPTS , we don't increment the connAttemptGet and
					//we fire the default alarm

					if(connAttemptGet == MAX_CONN_ATTEMPTS){
						connAttemptGet = 0; //reset connAttemptGet to 0
						AlarmManagerForGet.setAlarmForGet(context); //set an alarm for GET with the default interval
					}
					else{
						//setting exponential back off alarm for GET in the case of a failed GET
						AlarmManagerForGet.setAlarmForGet(context, CONN_ATTEMPT_INTERVALS[connAttemptGet]); 
						connAttemptGet++; //increment connAttemptGet by 1 to use the next element in the CONN_ATTEMPT_INTERVALS array.
					}


				}

			}


		};
		execThread.start();
		try {
			execThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return toReturn[0];

	}

	/**
	 * Runs on the calling thread and sets no retry alarm; the same timeouts as the GET above apply.
	 * Returns null for a non-200 status or an I/O or parse failure.
	 */
	public static Object GET(String url, TypeReference cls, HttpParams params) {
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);
		HttpClient client = new DefaultHttpClient(params);
		HttpGet get = new HttpGet(url);
		Object o = null;
		try {
			HttpResponse response = client.execute(get);
			if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK) {
				ObjectMapper mapper = new ObjectMapper();
				o = mapper.readValue(response.getEntity().getContent(), cls);
			}
			else{
				throw new IOException("got a response of " + response.getStatusLine().getStatusCode());
			}
		} catch (IOException e) {
			logger.error("GET threw an IOException",e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return o;
	}

	/**
	 * Downloads the list of third-party libraries from the backend.
	 * @return the map returned by the backend, or null if the request failed
     */
	public static HashMap<String, String> getThirdPartyLibList(){

        // Holds the result because the thread cannot assign a local directly; it stays null if GET
        // fails.
        final Object[] toReturn = new Object[1];

        Thread execThread = new Thread(){
            @Override
            public void run(){

                TypeReference<HashMap<String, String>> ref = new TypeReference<HashMap<String, String>>() {};
                HashMap<String, String> response = (HashMap<String, String>) GET(THIRD_PARTY_LIST_URL, ref);
                logger.error(String.valueOf(response));
                toReturn[0] = response;
            }
        };

        execThread.start();
        try {
            execThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
		return (HashMap<String, String>) toReturn[0];

    }

	/**
	 * Never returns null. After a failure it returns whatever entries were parsed before the
	 * error, possibly none. A later duplicate "app" value replaces the earlier list.
	 */
	public static HashMap<String, ArrayList<String>> getAppThirdPartyPair(final Context context){

		final String dataToSend = getAppVersionPair(context);
		logger.info("The data to send is {}", dataToSend);
		final HttpClient localClient = new DefaultHttpClient();

		final HashMap<String, ArrayList<String>> appThirdPartyMap = new HashMap<>();

		Thread execThread = new Thread(){

			@Override
			public void run(){

				localClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");

				try {
					StringEntity se = new StringEntity(dataToSend, "UTF-8");
					app3plReq.setEntity(se);

					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					// BasicResponseHandler throws for statuses of 300 and above, so those reach
					// the catch and the post back-off.
					final String responseBody = localClient.execute(app3plReq, responseHandler);

					JSONObject response = new JSONObject(responseBody);
					logger.info(response.toString());
					// Expects {"metadata":[{"app":name,"libs":[...]}, ...]}; a missing key throws
					// and ends parsing.
					JSONArray array = response.getJSONArray("metadata");

					for (int i=0; i<array.length(); i++){
						String appName = array.getJSONObject(i).getString("app");
						JSONArray threePLarray = array.getJSONObject(i).getJSONArray("libs");
						ArrayList<String> threePLlist = new ArrayList<String>();

						for (int j = 0; j < threePLarray.length(); j++){
							threePLlist.add(threePLarray.getString(j));
						}

						appThirdPartyMap.put(appName, threePLlist);
					}

				}catch (Exception e){
					logger.error(" Exception in the http post method. Setting up connection timeout mechanism " + connAttemptsPost,e);
					exponentialBackOffForPost(context);
				}
			}
		};

		execThread.start();

		try {
			execThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return appThirdPartyMap;


	}

	/**
	 * Each cache entry becomes a one-key object, as in {"apps":[{key:value}, ...]}. An empty cache
	 * gives {"apps":[]}.
	 */
	private static String getAppVersionPair(Context context){
		HashMap<String, String> appsList = Util.getInstalledAppsFromCache(context);
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			for (Map.Entry<String, String> entry : appsList.entrySet()) {
				jsonArray.put(new JSONObject().put(entry.getKey(), entry.getValue()));
			}
			jsonObject.put("apps", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();


	}



}
