/*
 * Asks the server, by GET on the member's remind path, to remind the member with the given id,
 * then tells a RemindLocateMember screen which of three outcomes came back. onPreExecute opens the
 * preference stores that doInBackground reads for the base URL, timeout, user id and access token,
 * and AsyncTask runs it first on the main thread so they are ready. doInBackground sorts the
 * reply's code into flags, and onPostExecute reads those flags to pick one screen callback.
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import view.RemindLocateMember;

/**
 * GET request to remind a member who has not approved yet
 */
public class RemindMemberRequest extends AsyncTask<Void, Void, Void> {

    private final String TAG = "remind-member-request";

    private Context mContext;
    private SharedPreferences mUserPrefs, mTokenPrefs, mConfigPrefs;
    private RemindLocateMember mRemindLocateMember;

    private long mUid;

    /**
     * Set on any caught exception and on a reply code outside 0, 20, 21 and 22; onPostExecute
     * checks it before the two type flags, so a failed run goes to noInternetConnection whatever
     * they hold.
     */
    private boolean mFailed = false;

    /**
     * Codes 0 and 21 set the first flag and codes 20 and 22 the second; at most one is set per
     * run, since the branches exclude each other.
     */
    private boolean isFunaUser = false;
    private boolean isNotFunaUser = false;

    public RemindMemberRequest(Context pContext, RemindLocateMember pRemindLocateMember, long pMuid) {
        mContext = pContext;
        mRemindLocateMember = pRemindLocateMember;
        mUid = pMuid;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mUserPrefs = mContext.getSharedPreferences("Users", 0);
        mTokenPrefs = mContext.getSharedPreferences("token", 0);
        mConfigPrefs = mContext.getSharedPreferences("config", 0);

        Log.d(TAG, "Execute RemindMemberRequest");
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        HttpURLConnection conn;

        try {
            URL url = new URL(mConfigPrefs.getString("url_prefix", "https://api.app.example/api/") + "group/member/" + mUid + "/remind");

            conn = (HttpURLConnection) url.openConnection();

            // The stored timeout is read as decimal seconds, so the default "10" becomes 10000 ms
            // for connecting, while the read timeout is fixed at 10000 ms.
            int timeoutConnection = Integer.parseInt(mConfigPrefs.getString("timeout_connection", "10"), 10) * 1000;
            int timeoutSocket = 10000;

            conn.setConnectTimeout(timeoutConnection);
            conn.setReadTimeout(timeoutSocket);

            conn.setRequestMethod("GET");

            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("uid", mUserPrefs.getString("uid", ""));
            conn.setRequestProperty("access-token", mTokenPrefs.getString("accessToken", ""));
            conn.setRequestProperty("app-version", AppInfo.getVersion(mContext));

            Log.d(TAG, "Response:" + conn.getResponseCode());

            InputStream inputStream;
            // A status of 400 or more carries its body on the error stream; when there is none,
            // the thrown IOException sets mFailed instead of a null stream being read.
            if (conn.getResponseCode() >= 400) {
                inputStream = conn.getErrorStream();
                if (inputStream == null) {
                    throw new IOException("No response body, status " + conn.getResponseCode());
                }
            } else {
                inputStream = conn.getInputStream();
            }

            BufferedReader reader;
            reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder sb = new StringBuilder();
            String line;

            Log.d(TAG, "Pass input stream");
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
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

            // The trimmed body must be a JSON object with a "code" entry; a non-JSON body or a
            // missing key throws JSONException, which marks the run failed.
            JSONObject jObject = new JSONObject(result);

            if (jObject.getString("code").equals("0")
                    || jObject.getString("code").equals("21")) {
                isFunaUser = true;

                Log.d(TAG, "Its Funa user");
            } else if (jObject.getString("code").equals("20")
                    || jObject.getString("code").equals("22")) {
                isNotFunaUser = true;

                Log.d(TAG, "Its Not Funa user");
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

        if (!mFailed) {
            // Skips the callback when the screen reference is null or the screen reports itself
            // destroyed, since the request can finish after the screen is gone.
            if (mRemindLocateMember != null && !mRemindLocateMember.isDestroyed()) {
                // Only code 0 or 21 reaches the first callback; codes 20 and 22 fall to the else
                // branch.
                if (isFunaUser) {
                    mRemindLocateMember.funaUserNotApproved();
                } else {
                    mRemindLocateMember.notFunaUserNotApproved();
                }
            }
        } else {
            if (mRemindLocateMember != null && !mRemindLocateMember.isDestroyed()) {
                mRemindLocateMember.noInternetConnection();
            }
        }
    }
}
