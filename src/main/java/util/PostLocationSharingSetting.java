/*
 * Sends the location sharing switch to the server as an AsyncTask, with each step on its own
 * thread. onPreExecute opens the three preference files on the UI thread, and doInBackground reads
 * them. doInBackground builds the request, posts it and sets mFailed. onPostExecute, back on the
 * UI thread, turns mFailed into the stored flag. The task must be started with execute(), because
 * doInBackground uses preference fields that only onPreExecute sets.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's location sharing switch and the time it was changed (ms) to the server. The
 * "location_reporting_setting_update" user preference records whether the server has it: true on
 * success, false on failure, so NetworkReceiver sends the stored setting again when the network
 * comes back.
 */
public class PostLocationSharingSetting extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "post-loc-sharing-setting";

    private Context mContext;
    /**
     * Fixed at construction: mEnabled is sent as locShare 1 or 0, and mTimestamp is sent
     * unchanged.
     */
    private boolean mEnabled;
    private long mTimestamp;
    private SharedPreferences mUserPrefs;
    private SharedPreferences mTokenPrefs;
    private SharedPreferences mConfigPrefs;
    /**
     * Failure flag, written in doInBackground and read in onPostExecute.
     */
    private Boolean mFailed = false;

    public PostLocationSharingSetting(Context pContext, boolean pEnabled, long pTimestamp) {
        mContext = pContext;
        mEnabled = pEnabled;
        mTimestamp = pTimestamp;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // doInBackground reads all three of these files, so they are opened here, before it runs.
        mUserPrefs = mContext.getSharedPreferences("Users", Context.MODE_PRIVATE);
        mTokenPrefs = mContext.getSharedPreferences("token", Context.MODE_PRIVATE);
        mConfigPrefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            // The base URL comes from the config preference url_prefix, falling back to the
            // built-in default, and the endpoint path is appended to it.
            URL url = new URL(mConfigPrefs.getString("url_prefix", "https://api.service.example/api/") + "user/settings/location");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The setting is in seconds: the default "10" becomes 10000 ms.
            int timeoutConnection = 1000 * Integer.parseInt(mConfigPrefs.getString("timeout_connection", "10"), 10);
            // The read timeout is fixed at 10000 ms, whatever the configured connect timeout is.
            int timeoutSocket = 10000;
            conn.setConnectTimeout(timeoutConnection);
            conn.setReadTimeout(timeoutSocket);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/json");
            // The uid and access token travel in headers; if either preference is unset, an empty
            // string is sent.
            conn.setRequestProperty("uid", mUserPrefs.getString("uid", ""));
            conn.setRequestProperty("access-token", mTokenPrefs.getString("accessToken", ""));
            conn.setRequestProperty("app-version", AppInfo.getVersion(mContext));
            conn.setDoInput(true);
            conn.setDoOutput(true);

            JSONObject jsonParam = new JSONObject();
            // With mEnabled true the body is {"locShare":1,"timestamp":<mTimestamp>}.
            jsonParam.put("locShare", mEnabled ? 1 : 0);
            jsonParam.put("timestamp", mTimestamp);
            Log.d(TAG, jsonParam.toString());

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonParam.toString());
            writer.flush();
            // Closing the writer ends the request body; getResponseCode below then waits for the
            // server's status.
            writer.close();

            int HttpResult = conn.getResponseCode();
            Log.d(TAG, "Response:" + HttpResult);

            // getInputStream throws IOException for error status codes, so an HTTP error is
            // reported as a failure through the IOException catch.
            InputStream inputStream = conn.getInputStream();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            try {
                String bufferedStrChunk;
                while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                    // Each line gets a newline appended; the trim before parsing removes the last
                    // one.
                    stringBuilder.append(bufferedStrChunk + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, stringBuilder.toString());

            JSONObject jObject = new JSONObject(stringBuilder.toString().trim());
            // Only code "0" counts as success. Any other code sets mFailed. A body that is not
            // JSON, or has no "code", throws JSONException, which is caught below and also sets
            // mFailed.
            if (jObject.getString("code").equals("0")) {
                Log.d(TAG, "Post location sharing setting successfully.");
            } else {
                mFailed = true;
            }
        } catch (MalformedURLException e) {
            mFailed = true;
            Log.d(TAG, e.toString());
        } catch (IOException e) {
            mFailed = true;
            Log.d(TAG, e.toString());
        } catch (JSONException e) {
            mFailed = true;
            Log.d(TAG, e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The flag is written on failure too, so an earlier true becomes false. The log line runs
        // only when commit reports that the write was stored.
        if (mUserPrefs.edit().putBoolean("location_reporting_setting_update", !mFailed).commit()) {
            Log.d(TAG, "location_reporting_setting_update: " + !mFailed);
        }
    }
}
