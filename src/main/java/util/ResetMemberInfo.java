/*
 * Asks the server by GET to reset the given member and, on success, closes the EditMember screen
 * with a result that names that member. onPreExecute shows a non-cancelable progress dialog and
 * opens the preference stores that doInBackground needs for the URL, timeout, user id and access
 * token. doInBackground reduces every outcome to the single fail flag, and onPostExecute dismisses
 * the dialog and then either finishes the activity or shows a network-error toast.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import view.EditMember;

public class ResetMemberInfo extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private SharedPreferences user_prefs, config_prefs, token_prefs;
    private ProgressDialog pDialog;
    private EditMember mActivity;

    private long muid = 0;

    /**
     * Set by a null response, a status other than 200, a reply code other than 0, or any caught
     * timeout, IO or JSON exception; all of these lead to the same toast.
     */
    private boolean fail = false;

    protected static final String TAG = "reset-member-info";

    /**
     * muid is used as the path segment of the reset URL and as the value of the returned extra.
     */
    public ResetMemberInfo(Context context, EditMember activity, long muid) {
        mContext = context;
        mActivity = activity;
        this.muid = muid;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getResources().getString(R.string.progress_waiting_dialog_content));
        pDialog.setCancelable(false);
        pDialog.show();
        user_prefs = mContext.getSharedPreferences("Users", 0);
        config_prefs = mContext.getSharedPreferences("config", 0);
        token_prefs = mContext.getSharedPreferences("token", 0);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        HttpGet post = new HttpGet(config_prefs.getString("url_prefix", "https://api.legacy.example/V.0.3.3/") + "group/member/" + muid + "/reset");
        HttpParams httpParameters = new BasicHttpParams();
        // Decimal seconds from config, so "10" yields 10000 ms to connect; reads time out after a
        // fixed 10000 ms.
        int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParameters);

        try {
            post.setHeader("Content-type", "application/json");
            post.setHeader("uid", user_prefs.getString("uid", ""));
            post.setHeader("access-token", token_prefs.getString("accessToken", ""));
            post.setHeader("app-version", AppInfo.getVersion(mContext));
            Log.d(TAG, AppInfo.getVersion(mContext));
            HttpResponse response = client.execute(post);
            // Only a 200 reply has its body read; any other status counts as failure without
            // parsing.
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                InputStream is = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                StringBuilder sb = new StringBuilder();
                String line;

                try {
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators before the whole text is parsed as
                        // one JSON object.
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

                JSONObject jObject = new JSONObject(result);

                if (!jObject.getString("code").equals("0")) {
                    fail = true;
                }

            } else fail = true;
        } catch (ConnectTimeoutException e) {
            fail = true;
        } catch (SocketTimeoutException e) {
            fail = true;
        } catch (IOException e) {
            fail = true;
        } catch (JSONException e) {
            fail = true;
            e.printStackTrace();
        } finally {
            // Runs after success and after every caught exception, shutting down the client's
            // connection manager once per attempt.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Dismissed before either branch, so the dialog is gone before finish() or the toast.
        if (pDialog.isShowing())
            pDialog.dismiss();
        // Result code 5 and the edit_member_id extra, holding the same muid that built the URL,
        // are what the starting screen receives once this activity finishes.
        if (!fail) {
            Intent intent = new Intent(); // create a Intent
            intent.putExtra("edit_member_id", muid);
            mActivity.setResult(5, intent);
            Log.d(TAG, "before finish");
            mActivity.finish();
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
        }
    }
}
