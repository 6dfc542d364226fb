/*
 * Posts one zone's geofence transition to zone/notify in the background and keeps the local
 * pending-notify store in step with the outcome. onPreExecute opens the config, user and token
 * preferences, along with the three pending-notify files. doInBackground builds the request and
 * normalises the timestamp to seconds. On a confirmed success it removes this zone from the
 * pending notify and pending timestamp stores. On failure, onPostExecute sets only the retry flag
 * and adds no entries.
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
import java.sql.Timestamp;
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

public class PostGeofenceNotify extends AsyncTask <Void, Void, Void> {
    private String TAG = "post-geo-notify";
    private Context mContext;
    /**
     * The single zone id, sent as a one-element zoneIdList and used as the key when clearing
     * pending entries.
     */
    private String mZoneId;
    private SharedPreferences user_prefs;
    private SharedPreferences token_prefs;
    private SharedPreferences config_prefs;
    private int mAlertLeft;
    private int mAlertArrived;
    /**
     * Holds 0, a value in seconds, or a value in milliseconds; doInBackground tells these apart.
     */
    private long mTimestamp;
    /**
     * Cleared in the constructor, set by each failure path, and read by onPostExecute.
     */
    private boolean failedToPostPendingNotify;
    private SharedPreferences geofence_pending_notify;
    private SharedPreferences geofence_pending_notify_timestamp;
    private SharedPreferences geofence_pending_notify_flag;
    /**
     * Current time captured at the start of doInBackground, used when no timestamp was passed.
     */
    private Timestamp timestamp;
    private Date date;


    public PostGeofenceNotify(Context pContext, String pZoneId, int pAlertLeft, int pAlertArrived, long pTimestamp) {
        mContext = pContext;
        mZoneId = pZoneId;
        mAlertLeft = pAlertLeft;
        mAlertArrived = pAlertArrived;
        mTimestamp = pTimestamp;
        failedToPostPendingNotify = false;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        user_prefs = mContext.getSharedPreferences("Users", 0);

        config_prefs = mContext.getSharedPreferences("config", 0);

        token_prefs = mContext.getSharedPreferences("token", 0);

        // Opened here so that doInBackground can remove entries on success and onPostExecute can
        // set the flag.
        geofence_pending_notify = mContext.getSharedPreferences("geofencePendingNotify", 0);
        geofence_pending_notify_timestamp = mContext.getSharedPreferences("geofencePendingNotifyTimestamp", 0);
        geofence_pending_notify_flag = mContext.getSharedPreferences("geofencePendingNotifyFlag", 0);
    }

    @Override
    protected Void doInBackground(Void... params) {
        //HttpPost
        HttpPost post = new HttpPost(config_prefs.getString("url_prefix", "https://api.geo-service.example/V.0.3.3/") + "zone/notify");
        HttpParams httpParameters = new BasicHttpParams();
        // Configured seconds times 1000; the default "10" gives 10000 ms, and the read timeout
        // below is a fixed 10 s.
        int timeoutConnection = (Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10)) * 1000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters,
                timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParameters);
        JSONArray zoneIdList = new JSONArray();
        JSONObject json = new JSONObject();
        date = new Date();
        timestamp = new Timestamp(date.getTime());

        try {
            //Set up HTTP post
            //Content Type

            post.setHeader("Content-type", "application/json");
            // An absent uid or token is sent as an empty header value.
            post.setHeader("uid", user_prefs.getString("uid", ""));
            post.setHeader("access-token", token_prefs.getString("accessToken", ""));
            post.setHeader("app-version", AppInfo.getVersion(mContext));
            Log.d(TAG, AppInfo.getVersion(mContext));
            // Index 0 puts the single id in the array's first slot.
            zoneIdList.put(0, mZoneId);
            json.put("zoneIdList", zoneIdList);
            // A timestamp of 0 means none was given, so the current time is sent in whole seconds.
            if (mTimestamp == 0) {
                json.put("timestamp", (timestamp.getTime()) / 1000);
            }
            else if (String.valueOf(mTimestamp).length() > 10){
                Log.d(TAG, "Stored timestamp is milliseconds");
                json.put("timestamp", mTimestamp / 1000);
            }
            else {
                Log.d(TAG, "Stored timestamp is seconds");
                json.put("timestamp", mTimestamp);
            }

            json.put("alertLeft", mAlertLeft);
            json.put("alertArrived", mAlertArrived);
            StringEntity body = new StringEntity(json.toString(), "UTF-8");
            post.setEntity(body);
            Log.d(TAG, json.toString());
            //Make HTTP call
            HttpResponse response = client.execute(post);
            Log.d(TAG, String.valueOf(response.getStatusLine().getStatusCode()));
            // Success needs HTTP 200 and a code of "0" in the JSON body; any other status, code or
            // unparseable body counts as failure.
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                InputStream is = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;

                // Lines are concatenated without separators; a read error keeps the partial text,
                // and the stream is closed in every case.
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
                    // Both removals run on the background thread and commit synchronously; a zone
                    // with no pending entry is simply absent afterwards. The retry flag is left as
                    // it is.
                    if (geofence_pending_notify.edit().remove(mZoneId).commit()) {
                        Log.d(TAG, "Removed " + mZoneId + " from geofence_pending_notify");
                    }

                    if (geofence_pending_notify_timestamp.edit().remove(mZoneId).commit()) {
                        Log.d(TAG, "Removed " + mZoneId + " from geofence_pending_notify_timestamp");
                    }
                } else {
                    Log.d(TAG, "Failed to post  geofence notify");
                    failedToPostPendingNotify = true;
                }

            } else {
                Log.d(TAG, "Server error, unable to post  geofence notify");
                failedToPostPendingNotify = true;

            }

        } catch (ConnectTimeoutException cte) {
            Log.d(TAG, "Connection Timeout, please try again later.");
            failedToPostPendingNotify = true;
        } catch (SocketTimeoutException ste) {
            Log.d(TAG, "Socket Timeout, please try again later.");
            failedToPostPendingNotify = true;
        } catch (IOException io) {
            Log.d(TAG, "IO Exception, please try again later.");
            failedToPostPendingNotify = true;
        } catch (JSONException js) {
            Log.d(TAG, "JSON Exception, please try again later.");
            failedToPostPendingNotify = true;
        } catch (Exception e) {
            Log.d(TAG, e.toString() + " Exception, please try again later.");
            failedToPostPendingNotify = true;
        } finally {
            // Releases the client's connections after success or any caught failure.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result){
        super.onPostExecute(result);
        // This task does not add the zone to the pending stores, so the flag refers to whatever
        // entries those stores already hold.
        if (failedToPostPendingNotify) {
            if (geofence_pending_notify_flag.edit().putBoolean("geofence_pending_notify_check", true).commit()) {
                Log.d(TAG, "geofence pending notify flag set true for ready to send when internet is available");
            }
        }

    }
}
