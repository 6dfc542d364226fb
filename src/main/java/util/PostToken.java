/*
 * Posts the token stored in token preferences to the backend's user/sns/token endpoint, then moves
 * the calling setup screen forward. Each constructor records its caller in from, and both
 * onPreExecute and onPostExecute branch on that string. Every caller except
 * "PackageReplacedReceiver" gets a blocking progress dialog. doInBackground only sets fail; on
 * success onPostExecute either stores the user list or loads geofences before continuing. On
 * failure it shows a network toast, yet three of the four screen callers still continue as they
 * would on success.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import model.User;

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

import view.SetupEmailVerification;
import view.SetupProfile;
import view.SetupProfileRecovery;
import view.VerificationFragment;

/**
 * The outcome is carried in fail; apart from the reference that matches from, every screen field
 * stays null.
 */
public class PostToken extends AsyncTask<Void, Void, Void> {
    protected static final String TAG = "post-token";

    /**
     * All three are opened in onPreExecute, before doInBackground reads them.
     */
    SharedPreferences user_prefs, token_prefs, config_prefs;
    private Context mContext;
    private ProgressDialog pDialog;
    /**
     * Each constructor sets exactly one tag; only the VerificationFragment, SetupProfile,
     * SetupProfileRecovery and SetupEmailVerification tags come with a screen reference.
     */
    private String from = "";
    private boolean fail = false;
    private VerificationFragment mFragment_verify;
    private SetupProfile mSetupProfileActivity;
    private SetupProfileRecovery mSetupProfileRecovery;
    private SetupEmailVerification mSetupEmailVerification;
    /**
     * Only the VerificationFragment constructor replaces this list, and on success element 0 is
     * read, so that list must be non-empty.
     */
    private ArrayList<User> user = new ArrayList<User>();

    public PostToken(Context context, VerificationFragment fragment, ArrayList<User> user) {
        mContext = context;
        mFragment_verify = fragment;
        this.user = user;
        from = "VerificationFragment";
    }

    public PostToken(Context context, SetupProfile setupProfile) {
        mContext = context;
        mSetupProfileActivity = setupProfile;

        from = "SetupProfile";
    }

    public PostToken(Context context, SetupProfileRecovery setupProfileRecovery) {
        mContext = context;
        mSetupProfileRecovery = setupProfileRecovery;

        from = "SetupProfileRecovery";
    }

    public PostToken(Context context, SetupEmailVerification setupEmailVerification) {
        mContext = context;
        mSetupEmailVerification = setupEmailVerification;

        from = "SetupEmailVerification";
    }

    public PostToken(Context context) {
        mContext = context;

        // With no screen reference, onPreExecute skips the dialog and onPostExecute calls no
        // screen method.
        from = "PackageReplacedReceiver";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog cannot be cancelled, so it holds the screen until onPostExecute dismisses it.
        if (!from.equals("PackageReplacedReceiver")) {
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(mContext.getResources().getString(R.string.progress_settingup_dialog_content));
            pDialog.setCancelable(false);
            pDialog.show();
        }

        user_prefs = mContext.getSharedPreferences("Users", Context.MODE_PRIVATE);
        token_prefs = mContext.getSharedPreferences("token", Context.MODE_PRIVATE);
        config_prefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The endpoint path is appended directly to the configured prefix, so the prefix must end
        // with a slash.
        HttpPost post = new HttpPost(config_prefs.getString("url_prefix", "https://api.legacy.example/V.0.3.3/") + "user/sns/token");
        HttpParams httpParameters = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
        // For example, "10" in config gives 10 * 1000 = 10000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 10000;
        // The read timeout is fixed at 10 s and does not come from config.
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient client = new DefaultHttpClient(httpParameters);
        StringEntity params;
        JSONObject json = new JSONObject();
        try {
            // The log shows "no token" when the key is missing, while the request body carries an
            // empty string in that case.
            Log.d(TAG, token_prefs.getString("token", "no token"));
            json.put("token", token_prefs.getString("token", ""));

            post.setHeader("Content-type", "application/json");
            post.setHeader("uid", user_prefs.getString("uid", ""));
            post.setHeader("access-token", token_prefs.getString("accessToken", ""));
            post.setHeader("app-version", AppInfo.getVersion(mContext));
            Log.d(TAG, AppInfo.getVersion(mContext));

            // The body is encoded as UTF-8 to match the JSON content type.
            params = new StringEntity(json.toString(), "UTF-8");

            post.setEntity(params);
            Log.d(TAG, json.toString());
            HttpResponse response = client.execute(post);
            if (response != null) {
                // A body is read only for status 200; any other status marks the task failed
                // without reading it.
                if (response.getStatusLine().getStatusCode() == 200) {
                    InputStream is = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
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
                    String result = sb.toString().trim();
                    JSONObject jObject = new JSONObject(result);
                    // Only the string "0" counts as success; a missing "code" key throws
                    // JSONException, which is also caught below as a failure.
                    if (!jObject.getString("code").equals("0")) {
                        fail = true;
                    }
                } else {
                    fail = true;
                }
            } else {
                fail = true;
            }
        } catch (ConnectTimeoutException | SocketTimeoutException e) {
            fail = true;
        } catch (IOException e) {
            // Covers UnknownHostException, NoHttpResponseException
            fail = true;
        } catch (JSONException e) {
            fail = true;
            e.printStackTrace();
        } finally {
            // Shutting down the connection manager in finally releases the client's connections
            // whatever the outcome.
            client.getConnectionManager().shutdown();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // pDialog exists only for callers other than the package-replaced receiver, so the check
        // must match the one in onPreExecute.
        if (!from.equals("PackageReplacedReceiver")) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }

        Log.d(TAG, from);

        if (!fail) {
            if (from.equals("SetupProfile")) {
                mSetupProfileActivity.completeAndStartHomeScreen();
            } else if (from.equals("VerificationFragment")) {
                // Update user details in shared preferences Users
                if (!user_prefs.getString("pic_url", "").equals("")) {
                    // The stored pic_url is copied into the first user only when it is non-empty,
                    // before the list is serialized.
                    user.get(0).setPic_url(user_prefs.getString("pic_url", ""));
                }

                String userJson = new Gson().toJson(user);
                Log.d(TAG, "userJson: " + userJson);
                // The whole user list is saved as JSON under "client"; commit writes synchronously
                // on the UI thread.
                user_prefs.edit().putString("client", userJson).commit();

                // After the user has been stored, the verification flow goes on to load geofences.
                mFragment_verify.getAllGeofence();
            } else if (from.equals("SetupProfileRecovery")) {
                mSetupProfileRecovery.getAllGeofence();
                mSetupProfileRecovery.clearTempFileValuesAndStartHomeScreen();
            } else if (from.equals("SetupEmailVerification")) {
                mSetupEmailVerification.getAllGeofence();
                mSetupEmailVerification.clearTempFileValuesAndStartHomeScreen();
            }
        } else if (fail) {
            // The failure toast is shown first. SetupProfile and the recovery and email screens
            // then continue exactly as on success, while VerificationFragment only skips its
            // loading timer and saves no user.
            Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
            if (from.equals("SetupProfile")) {
                mSetupProfileActivity.completeAndStartHomeScreen();
            } else if (from.equals("VerificationFragment")) {
                mFragment_verify.skipLoadingTimer();
            } else if (from.equals("SetupProfileRecovery")) {
                mSetupProfileRecovery.getAllGeofence();
                mSetupProfileRecovery.clearTempFileValuesAndStartHomeScreen();
            } else if (from.equals("SetupEmailVerification")) {
                mSetupEmailVerification.getAllGeofence();
                mSetupEmailVerification.clearTempFileValuesAndStartHomeScreen();
            }
        }
    }
}
