/*
 * Sends one geofence transition for a list of zones to the server's zone/notify endpoint in the
 * background, and saves the zones locally for a later resend when that post fails. onPreExecute
 * loads the config, user and token preferences on the UI thread. doInBackground then posts the
 * JSON and records any failure in failedToPostPendingNotify. onPostExecute reads that field and,
 * on failure, writes each zone into the pending-notify preference files. The task must be started
 * through AsyncTask.execute so that these three steps run in this order.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostGeofenceListNotify extends AsyncTask <Void, Void, Void> {
    private String TAG = "post-geos-notify";
    private Context mContext;
    private SharedPreferences user_prefs;
    private SharedPreferences token_prefs;
    private SharedPreferences config_prefs;
    /**
     * Zone ids sent together in one request and, on failure, each stored as a separate pending
     * entry; the caller's list is kept by reference, so changes made to it before onPostExecute
     * show up in what is stored.
     */
    private ArrayList<String> mZonesId;
    /**
     * Direction flags: onPostExecute treats left 1 with arrived 0 as left and left 0 with arrived
     * 1 as enter; any other pair stores only the timestamp.
     */
    private int mAlertLeft;
    private int mAlertArrived;
    /**
     * Event time, sent unchanged in the body and saved unchanged for a retry; unlike
     * PostGeofenceNotify, no seconds-or-milliseconds check is done here.
     */
    private long mTimestamp;
    /**
     * Set by every failure path in doInBackground and read in onPostExecute; reset in onPreExecute
     * so the run starts clear.
     */
    private boolean failedToPostPendingNotify;
    private SharedPreferences geofence_pending_notify;
    private SharedPreferences geofence_pending_notify_timestamp;
    private SharedPreferences geofence_pending_notify_flag;


    public PostGeofenceListNotify(
            Context pContext,
            ArrayList<String> pZonesId,
            int pAlertLeft,
            int pAlertArrived,
            long pTimestamp) {

        mContext = pContext;
        mZonesId = pZonesId;
        mAlertLeft = pAlertLeft;
        mAlertArrived = pAlertArrived;
        mTimestamp = pTimestamp;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        // Loaded before doInBackground, which reads these three preference objects without null
        // checks.
        config_prefs = mContext.getSharedPreferences("config", 0);
        user_prefs = mContext.getSharedPreferences("Users", 0);
        token_prefs = mContext.getSharedPreferences("token", 0);
        failedToPostPendingNotify = false;

    }

    @Override
    protected Void doInBackground(Void... params) {
        //HttpPost
        HttpPost post = new HttpPost(config_prefs.getString("url_prefix", "https://api.geo-service.example/V.0.3.3/") + "zone/notify");
        HttpParams httpParameters = new BasicHttpParams();
        // The connection timeout is stored as a string of seconds; the default "10" gives 10 *
        // 1000 = 10000 ms.
        int timeoutConnection = (Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10)) * 1000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // The read timeout is fixed at 10 seconds, whatever the config holds.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters,
                timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParameters);
        JSONArray zoneIdList = new JSONArray();
        JSONObject json = new JSONObject();
        Date date = new Date();

        try {

            post.setHeader("Content-type", "application/json");
            // A missing uid or token is sent as an empty header value rather than leaving the
            // header out.
            post.setHeader("uid", user_prefs.getString("uid", ""));
            post.setHeader("access-token", token_prefs.getString("accessToken", ""));
            post.setHeader("app-version", AppInfo.getVersion(mContext));
            Log.d(TAG, AppInfo.getVersion(mContext));

            // Copies zone ids in list order; an empty list sends an empty zoneIdList array.
            for (int listNum = 0; listNum < mZonesId.size(); listNum++) {
                zoneIdList.put(listNum, mZonesId.get(listNum));
            }
            json.put("zoneIdList", zoneIdList);
            // The body carries zoneIdList, timestamp, alertLeft and alertArrived; for zones a and
            // b being left, alertLeft is 1 and alertArrived is 0.
            json.put("timestamp", mTimestamp);
            json.put("alertLeft", mAlertLeft);
            json.put("alertArrived", mAlertArrived);

            StringEntity body = new StringEntity(json.toString(), "UTF-8");
            post.setEntity(body);
            Log.d(TAG, json.toString());
            //Make HTTP call
            HttpResponse response = client.execute(post);
            Log.d(TAG, String.valueOf(response.getStatusLine().getStatusCode()));
            // Success needs both HTTP 200 and a body whose code field is the string "0"; a 200
            // with another code, a missing code field or non-JSON text all end as failure, the
            // last two through JSONException.
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                InputStream is = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;

                // Lines are joined without separators, which the JSON parse does not need; a read
                // error keeps the lines read so far, and the stream is closed either way.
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

                if (jsonResult.getString("code").equals("0")) {
                    Log.d(TAG, "Post  geofence notify successfully");
                }
                else {
                    Log.d(TAG, "Failed to post  geofence notify");
                    failedToPostPendingNotify = true;
                }
            }
            else {
                Log.d(TAG, "Server error, unable to post  geofence notify");
                failedToPostPendingNotify = true;
            }
        } catch (ConnectTimeoutException cte) {
            Log.d(TAG, "ConnectTimeoutException errors, please try again later.");
            failedToPostPendingNotify = true;
        } catch (SocketTimeoutException ste) {
            Log.d(TAG, "SocketTimeoutException errors, please try again later.");
            failedToPostPendingNotify = true;
        } catch (IOException io) {
            Log.d(TAG, "IOException errors, please try again later.");
            failedToPostPendingNotify = true;
        } catch (JSONException js) {
            Log.d(TAG, "JSONException errors, please try again later.");
            failedToPostPendingNotify = true;
        } finally {
            // Shutting down the connection manager releases the client's connections whether the
            // post succeeded or threw.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result){
        super.onPostExecute(result);

        // Runs on the UI thread after doInBackground has finished, so the flag holds the final
        // outcome.
        if (failedToPostPendingNotify) {
            // Store geofence PendingNotify to SharedPref
            geofence_pending_notify = mContext.getSharedPreferences("geofencePendingNotify", 0);
            geofence_pending_notify_timestamp = mContext.getSharedPreferences("geofencePendingNotifyTimestamp", 0);
            geofence_pending_notify_flag = mContext.getSharedPreferences("geofencePendingNotifyFlag", 0);
            // An empty zone list saves nothing and leaves the retry flag unset.
            if (mZonesId.size() > 0) {
                for (int num = 0; num < mZonesId.size(); num++) {

                    // Each zone id becomes a key in geofencePendingNotify with the value left or
                    // enter; a repeated id overwrites the earlier entry. commit writes
                    // synchronously, and its boolean result here only decides whether the log line
                    // is written.
                    if (mAlertLeft == 1 && mAlertArrived == 0) {
                        if (geofence_pending_notify.edit().putString(mZonesId.get(num), "left").commit()) {
                            Log.d(TAG, "Stored pending left notify:" + mZonesId.get(num));
                        }
                    }
                    else if (mAlertLeft == 0 && mAlertArrived == 1) {
                        if (geofence_pending_notify.edit().putString(mZonesId.get(num), "enter").commit()) {
                            Log.d(TAG, "Stored pending enter notify:" + mZonesId.get(num));
                        }
                    }
                    // The time is stored even when neither direction matched, so a zone can have a
                    // time without a direction.
                    if (geofence_pending_notify_timestamp.edit().putLong(mZonesId.get(num), mTimestamp).commit()) {
                        Log.d(TAG, "Stored pending notify timestamp:" + mTimestamp);
                    }
                }

                // Set once, after all zones are stored, to mark that pending entries exist for a
                // resend once the internet is available, as the log text says.
                if (geofence_pending_notify_flag.edit().putBoolean("geofence_pending_notify_check", true).commit()) {
                    Log.d(TAG, "geofence pending notify flag set true for ready to send when internet is available");
                }
            }
        }
    }
}
