package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bradaren.funa.R;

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

import view.EditMember;

/**
 * Tells the server that the user logs out, naming the accepted members so they can be told. On
 * success, or when the server no longer accepts the session ("99"), EditMember wipes the local
 * session and returns to its caller; any other outcome closes the progress dialog and shows the
 * network error toast, leaving the user logged in.
 */
public class PostLogout extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "post-logout";

    private Context mContext;
    private EditMember mActivity;
    private String mUid, mMembers;
    private SharedPreferences mUserPrefs;
    private SharedPreferences mTokenPrefs;
    private SharedPreferences mConfigPrefs;
    /**
     * Failure flags, written in doInBackground and read in onPostExecute.
     */
    private Boolean mFailed = false;
    private Boolean mAccessDenied = false;

    /**
     * pMembers is the comma-joined uid list EditMember builds from its accepted members.
     */
    public PostLogout(Context pContext, EditMember pActivity, String pUid, String pMembers) {
        mContext = pContext;
        mActivity = pActivity;
        mUid = pUid;
        mMembers = pMembers;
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
        try {
            URL url = new URL(mConfigPrefs.getString("url_prefix", "https://api.service.example/api/") + "user/logout");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The setting is in seconds: the default "10" becomes 10000 ms.
            int timeoutConnection = 1000 * Integer.parseInt(mConfigPrefs.getString("timeout_connection", "10"), 10);
            int timeoutSocket = 10000;
            conn.setConnectTimeout(timeoutConnection);
            conn.setReadTimeout(timeoutSocket);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("uid", mUserPrefs.getString("uid", ""));
            conn.setRequestProperty("access-token", mTokenPrefs.getString("accessToken", ""));
            conn.setRequestProperty("app-version", AppInfo.getVersion(mContext));
            conn.setDoInput(true);
            conn.setDoOutput(true);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uid", mUid);
            jsonParam.put("members", mMembers);
            Log.d(TAG, jsonParam.toString());

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonParam.toString());
            writer.flush();
            writer.close();

            int HttpResult = conn.getResponseCode();
            Log.d(TAG, "Response:" + HttpResult);

            // The error body is read for HTTP errors, so the server's "code" still decides.
            InputStream inputStream;
            if (HttpResult >= 400) {
                inputStream = conn.getErrorStream();
                if (inputStream == null) {
                    throw new IOException("HTTP " + HttpResult + " without body");
                }
            } else {
                inputStream = conn.getInputStream();
            }

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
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

            JSONObject jObject = new JSONObject(stringBuilder.toString().trim());
            if (jObject.getString("code").equals("0")) {
                Log.d(TAG, "Post logout successfully.");
            } else {
                mFailed = true;
                if (jObject.getString("code").equals("99")) {
                    mAccessDenied = true;
                }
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
        // A session the server has already dropped is logged out locally as well.
        if (!mFailed || mAccessDenied) {
            mActivity.closeApp();
        } else {
            mActivity.closeLogoutDialog();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
        }
    }
}
