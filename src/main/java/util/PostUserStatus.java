/*
 * Reports to the server whether any location provider is on, together with the current time in
 * seconds, as a JSON POST to user/status. onPreExecute opens the preference stores. doInBackground
 * builds the body, sends it and checks the reply's code field, recording any failure in mFailed.
 * It reads the error stream for statuses of 400 and above, and it disconnects the connection in a
 * finally block on every path. onPostExecute adds nothing beyond the base AsyncTask.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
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

public class PostUserStatus extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "post-user-status";

    private LocationManager mLocationManager;
    /**
     * 1 when the GPS or network provider is enabled, otherwise 0. It is recomputed on each run of
     * doInBackground.
     */
    private int mLocServiceSetting;
    /**
     * Unix time in whole seconds, not milliseconds.
     */
    private long mTimestamp;
    private Context mContext;
    private SharedPreferences mUserPrefs;
    private SharedPreferences mTokenPrefs;
    private SharedPreferences mConfigPrefs;
    /**
     * Set true when a reply has no body, when the code is not "0", or when a URL, IO or JSON
     * exception is caught.
     */
    private Boolean mFailed = false;

    public PostUserStatus(Context pContext) {
        mContext = pContext;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mUserPrefs = mContext.getSharedPreferences("Users", Context.MODE_PRIVATE);
        mTokenPrefs = mContext.getSharedPreferences("token", Context.MODE_PRIVATE);
        mConfigPrefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @Override
    protected Void doInBackground(Void... arg0) {

        String urlPrefix = mConfigPrefs.getString("url_prefix", "https://api.geoapp.example/app/");
        // Declared outside the try so the finally block can disconnect it even after an exception.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlPrefix + "user/status");
            conn = (HttpURLConnection) url.openConnection();
            // The configured seconds string times 1000, so the default "10" gives 10000 ms. The
            // read timeout is fixed at 10000 ms.
            int timeoutConnection = 1000 * Integer.parseInt(mConfigPrefs.getString("timeout_connection", "10"), 10);
            int timeoutSocket = 1000 * Integer.parseInt("10", 10);
            conn.setConnectTimeout(timeoutConnection);
            conn.setReadTimeout(timeoutSocket);

            conn.setRequestMethod("POST"); // post the 'status' as well as
            // timestamp to server

            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("uid", mUserPrefs.getString("uid", ""));
            conn.setRequestProperty("access-token", mTokenPrefs.getString("accessToken", ""));
            conn.setRequestProperty("app-version", AppInfo.getVersion(mContext));
            conn.setDoInput(true);
            conn.setDoOutput(true);

            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // Either provider being enabled counts as location service on; only when both are
            // disabled is 0 sent.
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocServiceSetting = 1;
            } else {
                mLocServiceSetting = 0;
            }

            // Integer division truncates, so 12,345,678 ms becomes 12345 s.
            mTimestamp = System.currentTimeMillis() / 1000;

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("locService", mLocServiceSetting);
            jsonParam.put("timestamp", mTimestamp);

            Log.d(TAG, "locService: " + mLocServiceSetting);
            Log.d(TAG, "timestamp: " + mTimestamp);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonParam.toString());
            writer.flush();
            writer.close();

            conn.connect();
            int HttpResult = conn.getResponseCode();
            Log.d(TAG, "Response:" + HttpResult);

            InputStream inputStream;
            // For statuses of 400 and above, getInputStream would throw, so the body is taken from
            // the error stream. This lets the server's JSON code still be parsed on error replies.
            if (HttpResult >= HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = conn.getErrorStream();
            } else {
                inputStream = conn.getInputStream();
            }
            // getErrorStream returns null when there is no body. The task then fails early, and
            // the finally block still disconnects.
            if (inputStream == null) {
                mFailed = true;
                Log.d(TAG, "Response:" + HttpResult + " without body");
                return null;
            }

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();

            try {
                String bufferedStrChunk;
                while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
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

            // Lines were joined with trailing newlines, and trim removes the last one before JSON
            // parsing.
            String result = stringBuilder.toString().trim();
            JSONObject jObject = new JSONObject(result);

            // Only code "0" counts as success. A reply without a code key throws JSONException and
            // is recorded as a failure.
            if (jObject.getString("code").equals("0")) {
                Log.d(TAG, "Post user status successfully.");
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
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}
