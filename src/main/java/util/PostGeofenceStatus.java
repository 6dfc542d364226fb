/*
 * Reports a member's state and message for one zone to the server's zone/{id}/member/status
 * endpoint in the background. onPreExecute opens the user, token and config preferences.
 * doInBackground posts only when NetworkUtil.hasInternet returns true; with no connection, nothing
 * is sent. The outcome is logged but not kept: nothing is stored for a retry, and onPostExecute
 * logs the zone id whether or not the update worked.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class PostGeofenceStatus extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "post-geo-status";
    private Context mContext;
    private ProgressDialog pDialog;
    private SharedPreferences user_prefs;
    private SharedPreferences token_prefs;
    private SharedPreferences config_prefs;
    /**
     * Inserted into the URL path, so the target zone is chosen by the path rather than by the
     * body.
     */
    private String mGeofencesId;
    /**
     * Sent as the state field of the body.
     */
    private int mStatusCode;
    /**
     * Sent as the message field of the body.
     */
    private String mStatusMessage;

    public PostGeofenceStatus (Context pContext, int pStatusCode, String pStatusMessage, String pGeofencesId) {
        mContext = pContext;
        mStatusCode = pStatusCode;
        mStatusMessage = pStatusMessage;
        mGeofencesId = pGeofencesId;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        user_prefs = mContext.getSharedPreferences("Users", 0);

        config_prefs = mContext.getSharedPreferences("config", 0);

        token_prefs = mContext.getSharedPreferences("token", 0);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Without a connection the task ends at once, with no request, no error and no saved
        // retry.
        if (NetworkUtil.hasInternet(mContext)) {
            //HttpPost
            HttpPost post = new HttpPost(config_prefs.getString("url_prefix", "https://api.geo-service.example/V.0.3.3/") + "zone/" + mGeofencesId + "/member/status");
            HttpParams httpParameters = new BasicHttpParams();
            // Configured seconds times 1000 (the default is 10 s); the read timeout is fixed at 10
            // s.
            int timeoutConnection = (Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10)) * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient client = new DefaultHttpClient(httpParameters);
            JSONObject json = new JSONObject();

            try {
                //Put Data into JSONObject
                json.put("state", mStatusCode);
                json.put("message", mStatusMessage);

                //Set up HTTP post
                //Content Type
                post.setHeader("Content-type", "application/json");
                // A missing uid or token is sent as an empty header value.
                post.setHeader("uid", user_prefs.getString("uid", ""));
                post.setHeader("access-token", token_prefs.getString("accessToken", ""));
                post.setHeader("app-version", AppInfo.getVersion(mContext));
                Log.d(TAG, AppInfo.getVersion(mContext));
                StringEntity body = new StringEntity(json.toString(), "UTF-8");
                post.setEntity(body);
                Log.d(TAG, json.toString());
                //Make HTTP call
                HttpResponse response = client.execute(post);
                Log.d(TAG, String.valueOf(response.getStatusLine().getStatusCode()));
                // Only HTTP 200 with code "0" is logged as success; other codes and statuses are
                // just logged, with no retry.
                if (response != null && response.getStatusLine().getStatusCode() == 200) {
                    InputStream is = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    // Lines are joined without separators; a read error keeps the partial text,
                    // and the stream is closed either way.
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d(TAG, sb.toString());
                    String result = sb.toString();
                    JSONObject jsonResult = new JSONObject(result);

                    if (!jsonResult.getString("code").equals("0")) {
                        Log.d(TAG, "Failed to update geofence state");
                    } else {
                        Log.d(TAG, "Update geofence state successfully");
                    }
                } else {
                    Log.d(TAG, "server response error " + response.getStatusLine().getStatusCode());
                }

            } catch (ConnectTimeoutException cte) {
                Log.d(TAG, "Network error, please try again");
            } catch (SocketTimeoutException ste) {
                Log.d(TAG, "Network error, please try again");
            } catch (IOException io) {
                Log.d(TAG, "Network error, please try again");
            } catch (JSONException js) {
                Log.d(TAG, "Network error, please try again");
            } finally {
                // Releases the client's connections whether the post succeeded or threw.
                client.getConnectionManager().shutdown();
            }

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result){
        super.onPostExecute(result);
        // Logs the zone id on every completion, since doInBackground records no outcome to report.
        Log.d(TAG, "update geofence:" + mGeofencesId);
    }
}
