/*
 * Fetches the user's current check-in share link from "checkin/share" over HttpURLConnection and
 * caches it in the "checkinShareState" preferences. onPostExecute then sends a local
 * "refresh_checkin_share_state" broadcast so that listeners reread those preferences. The
 * preferences are opened in onPreExecute, which must run before doInBackground uses them. A
 * response code other than "0" sets mNoRecord, which causes the literal string "null" to be stored
 * as the url. Transport or parse errors set mFailed and leave the cached values unchanged. The
 * broadcast is sent in every case.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCheckinShare extends AsyncTask<Void, Void, Void> {

    private SharedPreferences mUserPrefs;
    private SharedPreferences mTokenPrefs;
    private SharedPreferences mConfigPrefs;
    private SharedPreferences mCheckinShareStatePrefs;
    private Context mContext;

    private final String TAG = "get-checkin-share";
    private boolean mFailed = false;
    /**
     * Set when the server answers with a code other than "0". onPostExecute then overwrites the
     * cached url with "null".
     */
    private boolean mNoRecord = false;

    public GetCheckinShare(Context pContext) {
         mContext = pContext;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mUserPrefs = mContext.getSharedPreferences("Users", 0);
        mTokenPrefs = mContext.getSharedPreferences("token", 0);
        mConfigPrefs = mContext.getSharedPreferences("config", 0);

        mCheckinShareStatePrefs = mContext.getSharedPreferences("checkinShareState", 0);
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            URL url = new URL(mConfigPrefs.getString("url_prefix", "https://api.service.example/app/") +"checkin/share");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // Configured in seconds, so "10" becomes 10000 ms. The read timeout is fixed at 10 s.
            int timeoutConnection = Integer.parseInt(mConfigPrefs.getString("timeout_connection", "10"), 10) * 1000;
            int timeoutSocket = 10000;
            conn.setConnectTimeout(timeoutConnection);
            conn.setReadTimeout(timeoutSocket);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("uid",mUserPrefs.getString("uid",""));
            conn.setRequestProperty("access-token",mTokenPrefs.getString("accessToken",""));
            conn.setRequestProperty("app-version",AppInfo.getVersion(mContext));
            conn.setDoInput(true);
            conn.connect();

            int HttpResponse = conn.getResponseCode();
            Log.d(TAG,"Response:" + HttpResponse);

            InputStream inputStream;
            // For statuses of 400 and above the error stream is read, so an error body carrying a
            // code can still be parsed. A missing error body raises IOException, which sets
            // mFailed.
            if(HttpResponse >= HttpURLConnection.HTTP_BAD_REQUEST){
                inputStream = conn.getErrorStream();
                if (inputStream == null) {
                    throw new IOException("Empty error response: " + HttpResponse);
                }
            }else{
                inputStream = conn.getInputStream();
            }

            // The body is decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();

            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line+"\n");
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

            Log.d(TAG, sb.toString());
            String result = sb.toString().trim();
            JSONObject jObject = new JSONObject(result);

            if(jObject.getString("code").equals("0")){
                // Each commit runs only if the previous one succeeded. If a later key is missing
                // from the response, JSONException is thrown after the earlier values were already
                // stored.
                if(mCheckinShareStatePrefs.edit().putString("checkin_share_url", jObject.getString("url")).commit()){
                    if(mCheckinShareStatePrefs.edit().putLong("checkin_share_started_timestamp", jObject.getLong("updated")).commit()) {
                        // The response's validity value is stored as the expiry timestamp, and
                        // updated is stored as the start timestamp.
                        if (mCheckinShareStatePrefs.edit().putLong("checkin_share_expired_timestamp", jObject.getLong("validity")).commit()) {
                            if (mCheckinShareStatePrefs.edit().putInt("checkin_share_validity_state", jObject.getInt("state")).commit()) {
                                Log.d(TAG, "Stored previous share checkin url, timestamp, and state into mCheckinShareStatePrefs");
                            }
                        }
                    }
                }
            } else {
                mNoRecord = true;
            }

        } catch (MalformedURLException e){
            mFailed = true;
            Log.d(TAG, e.toString());
        } catch (IOException e){
            mFailed = true;
            Log.d(TAG, e.toString());
        } catch (JSONException e){
            mFailed = true;
            Log.d(TAG, e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // No previous share record: store "null" as the share url
        if (mNoRecord) {
            // The string "null" is stored, not an absent value, so readers must compare against
            // that text.
            if (mCheckinShareStatePrefs.edit().putString("checkin_share_url", "null").commit()) {
                Log.d(TAG, "Stored null value to checkin share url");
            }
        }

        // The broadcast goes out on success, on no record and on failure alike, so listeners
        // refresh from whatever the preferences now hold.
        LocalBroadcastManager mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent refresh_checkin_share_state = new Intent("refresh_checkin_share_state");
        mBroadcastManager.sendBroadcast(refresh_checkin_share_state);
    }
}
