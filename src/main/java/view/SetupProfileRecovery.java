/*
 * Runs the account-recovery screen, where the user either starts over as a new account or emails
 * support and waits for recovery to be confirmed. Choosing a new account posts reply 0 to the
 * verify-confirm endpoint and, on success, opens SetupProfile. Sending the email sets a flag in
 * the revised-login preferences, so each onStart then runs a timer that repeatedly asks the
 * recover endpoint for the recovery state. When that state is 1, a User record built from the
 * revised values is stored, the picture download and token post are started, and polling stops. A
 * reply code of "99" from either request clears the stored user data and sends the user to
 * registration.
 */
package view;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import util.AppInfo;
import util.DeviceUtil;
import util.GetAllGeofence;
import util.ImageDownloader;
import util.PostToken;
import util.PromptUserDialog;

/**
 * Both inner AsyncTasks read the activity's preferences and mTimer directly, so those fields must
 * be set in onCreate before any task runs.
 */
public class SetupProfileRecovery extends AppCompatActivity {

    private static final String TAG = "setup-profile-recovery";
    private Toolbar mToolbar;
    private Button btn_new_account;
    private Button btn_send_email;
    private CountDownTimer mTimer;
    /**
     * Four preference files are used: "Users" holds the user record, "config" holds server
     * settings, "token" holds the access token, and "revisedLoginTempValues" holds flags and
     * pending values for the recovery flow.
     */
    private SharedPreferences token_prefs, user_prefs, config_prefs, revised_prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_profile_recovery);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_registration_profile_recovery));

        btn_new_account = (Button) findViewById(R.id.btn_new_account);
        btn_send_email = (Button) findViewById(R.id.btn_send_email);

        user_prefs = getSharedPreferences("Users", Context.MODE_PRIVATE);
        config_prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        token_prefs = getSharedPreferences("token", Context.MODE_PRIVATE);
        revised_prefs = getSharedPreferences("revisedLoginTempValues", Context.MODE_PRIVATE);

        // commit() writes synchronously and returns false if the write fails. Both flags must be
        // stored, so the screen is closed if either commit fails.
        if (!revised_prefs.edit().putBoolean("revised_login_mode", true).commit() || !revised_prefs.edit().putString("revised_login_from", "SetupProfileRecovery").commit()) {
            Log.d(TAG, "Something went wrong in SetupProfileRecovery onCreate() .");
            finish();
        }

        setSupportActionBar(mToolbar);

        btn_new_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(SetupProfileRecovery.this)
                        .content(getResources().getString(R.string.register_switch_new_user_cancel_dialog_content))
                        .cancelable(false)
                        .positiveText(getResources().getString(R.string.yes_dialog_action))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The email-recovery flag is cleared first so that onStart will
                                // not start polling. The request is only sent if that write
                                // succeeded.
                                if (revised_prefs.edit().putBoolean("revised_send_email_request_recover", false).commit()) {
                                    // The second argument becomes the "reply" field of the request
                                    // body, here 0.
                                    new PostVerifyConfirmation(SetupProfileRecovery.this, 0).execute();
                                }
                            }
                        })
                        .negativeText(getResources().getString(R.string.no_dialog_action))
                        .show();
            }
        });

        btn_send_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is committed before the email chooser opens. When the user comes back
                // from the mail app, onStart sees the flag and begins polling.
                if (revised_prefs.edit().putBoolean("revised_send_email_request_recover", true).commit()) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/email");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@recovery.example"});
                    // The subject and the body both carry the msisdn from the Users preferences,
                    // or the default number when none is stored.
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Account Recovery] " + user_prefs.getString("msisdn", "60123456789"));
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "[Account Recovery] " + user_prefs.getString("msisdn", "60123456789"));
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.register_switch_send_email_chooser)));
                }
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on first display and again on each return to the screen, so polling resumes
        // after onStop cancelled it, as long as the flag is still true.
        if (revised_prefs.getBoolean("revised_send_email_request_recover", false)) {
            // poll the recovery status for up to one day
            mTimer = new CountDownTimer(((long) (60 * 60 * 24) * 1000), Long.valueOf(config_prefs.getString("check_email_verification_duration", "10")) * 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Each tick starts a new request without waiting for the previous one to
                    // finish, so replies can arrive after the timer has been cancelled.
                    new GetRecoverEmailStatus(SetupProfileRecovery.this).execute();
                }

                @Override
                public void onFinish() {

                }
            }.start();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the timer when the screen is hidden prevents polling in the background. onStart
        // creates a fresh timer rather than resuming this one.
        if (mTimer != null)
            mTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back key is swallowed, so the user must use one of the two buttons to leave this
        // screen.
        return;
    }

    /**
     * The recovery temp values are cleared first. The autocapture flag is set and HomeScreen is
     * opened only if that clear commit succeeded.
     */
    public void clearTempFileValuesAndStartHomeScreen() {
        if (revised_prefs.edit().clear().commit()) {

            // set autocapture flag
            user_prefs.edit().putBoolean("autocaptured_email", true).commit();

            // start homescreen
            Intent intent = new Intent(this, HomeScreen.class);
            // CLEAR_TOP removes any activities above an existing HomeScreen instance in the task,
            // instead of stacking a new one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

    }

    public void getAllGeofence() {
        // The geofence fetch is handed off to GetAllGeofence with this activity as its context.
        new GetAllGeofence(this).execute();
    }

    /**
     * Sends the user's start-as-new decision to the server and routes the screen based on the
     * reply. Its token_prefs and revised_prefs come from the enclosing activity.
     */
    public class PostVerifyConfirmation extends AsyncTask<Void, Void, Void> {

        /**
         * The outcome flags combine as follows. Code "0" sets startAsNewSuccess. Code "99" sets
         * startAsNewFailed, fail and accessDenied. Any other code sets only startAsNewFailed. A
         * null response or a caught exception sets only fail.
         */
        private boolean fail = false, startAsNewSuccess = false, startAsNewFailed = false, accessDenied = false;
        private String TAG = "post-verify-confirm";
        private Activity mActivity;
        /**
         * These fields hide the activity's fields of the same names but open the same "Users" and
         * "config" files.
         */
        private SharedPreferences user_prefs;
        private SharedPreferences config_prefs;
        private int mReply;

        public PostVerifyConfirmation(SetupProfileRecovery pActivity, int pReply) {
            mActivity = pActivity;
            mReply = pReply;
            user_prefs = pActivity.getSharedPreferences("Users", Context.MODE_PRIVATE);
            config_prefs = pActivity.getSharedPreferences("config", Context.MODE_PRIVATE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog stays up during the request and is stopped at the start of
            // onPostExecute.
            PromptUserDialog.startProgressDialog(mActivity, getResources().getString(R.string.progress_waiting_dialog_content));
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // The endpoint is the configured "url_prefix" followed by "user/verify/confirm".
            HttpPost post = new HttpPost(config_prefs.getString("url_prefix", "https://api.backend.example/app/") + "user/verify/confirm");
            HttpParams httpParameters = new BasicHttpParams();
            // The connection timeout is read in seconds, so the default "10" becomes 10,000 ms.
            // The read timeout is fixed at 10 s.
            int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient client = new DefaultHttpClient(httpParameters);
            JSONObject json = new JSONObject();
            DeviceUtil device = new DeviceUtil(mActivity);

            try {
                // add request parameters
                json.put("msisdn", Long.parseLong(user_prefs.getString("msisdn", "")));
                json.put("udid", device.getDeviceId());
                json.put("deviceModel", device.getDeviceName());
                json.put("reply", mReply);

                // request body
                StringEntity params = new StringEntity(json.toString(), "UTF-8");
                post.setHeader("Content-Type", "application/json");
                post.setHeader("uid", user_prefs.getString("uid", ""));
                // The access token comes from the enclosing activity's token preferences and is
                // sent as a header, not in the body.
                post.setHeader("access-token", token_prefs.getString("accessToken", ""));
                post.setHeader("app-version", AppInfo.getVersion(mActivity));
                Log.d(TAG, "Content-Type:application/json");
                Log.d(TAG, "uid:" + user_prefs.getString("uid", ""));
                Log.d(TAG, "app-version:" + AppInfo.getVersion(mActivity));
                post.setEntity(params);

                Log.d(TAG, json.toString());
                HttpResponse response = client.execute(post);

                if (response != null) {
                    // Lines are joined without separators, which is fine for JSON. An IOException
                    // while reading is only printed, so whatever was read so far is still parsed.
                    InputStream is = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();

                    try {
                        String line = null;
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
                    // Only code "0" counts as success. The uid returned by the server replaces the
                    // stored uid as a decimal string, for example 123 becomes "123".
                    if (jsonResult.getString("code").equals("0")) {
                        startAsNewSuccess = true;
                        user_prefs.edit().putString("uid",String.valueOf(jsonResult.getLong("uid"))).commit();
                    } else {
                        startAsNewFailed = true;
                        // "99" marks the access as denied. It sets fail too, so onPostExecute
                        // takes the failure branch instead of the start-as-new-failed dialog.
                        if (jsonResult.getString("code").equals("99")) {
                            fail = true;
                            accessDenied = true;
                        }
                    }
                } else {
                    fail = true;
                    Log.d(TAG, "Response null");
                }
            } catch (ConnectTimeoutException ex) {
                fail = true;
                Log.d(TAG, "ConnectTimeoutException error");
            } catch (SocketTimeoutException es) {
                fail = true;
                Log.d(TAG, "SocketTimeoutException error");
            } catch (IOException e) {
                fail = true;
                Log.d(TAG, "IOException error");
            } catch (JSONException e) {
                fail = true;
                Log.d(TAG, "JSONException error");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            PromptUserDialog.stopProgressDialog();

            // If neither startAsNewSuccess nor startAsNewFailed is set and fail is false, nothing
            // is shown. The fail branch is then taken for null responses, timeouts, IO errors,
            // JSON errors and code "99".
            if (!fail) {

                if (startAsNewSuccess) {
                    // Polling is stopped before this screen is left, so no status requests keep
                    // firing.
                    if (mTimer != null)
                        mTimer.cancel();

                    Intent intent = new Intent(mActivity, SetupProfile.class);
                    // The new screen slides in from the right while this one slides out to the
                    // left.
                    Bundle slideFromRightAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.anim_show_second_activity_from_right, R.anim.anim_hide_first_activity_to_left).toBundle();
                    mActivity.startActivity(intent, slideFromRightAnimation);
                    mActivity.finish();

                } else if (startAsNewFailed) {
                    PromptUserDialog.generalInformDialog(mActivity, getResources().getString(R.string.register_switch_new_user_failed_dialog_content));

                }
            } else if (fail) {
                if (!accessDenied) {
                    // A network error dialog is shown for every failure other than access denied,
                    // including a reply that could not be parsed.
                    PromptUserDialog.generalInformDialog(mActivity, mActivity.getResources().getString(R.string.network_error_toast));
                } else {

                    // clear all user data from shared prefs
                    user_prefs.edit().clear().commit();
                    // Only the "Users" and revised-login files are cleared. The token and config
                    // preferences are kept.
                    revised_prefs.edit().clear().commit();

                    // inform users to relogin to the system
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_access_toast), Toast.LENGTH_LONG).show();

                    // redirect page to registration activity
                    Intent reg_intent = new Intent(getApplicationContext(), RegisterScreens.class);
                    startActivity(reg_intent);
                    // These are the enclosing activity's startActivity and finish calls, so the
                    // recovery screen itself closes.
                    finish();
                }
            }
        }
    }

    /**
     * Asks the server whether the emailed recovery has been confirmed and, once it has, turns the
     * revised values into the stored user profile.
     */
    public class GetRecoverEmailStatus extends AsyncTask<Void, Void, Void> {

        private final static String TAG = "get-email-status";
        private boolean fail = false, accessDenied = false;
        private SetupProfileRecovery mActivity;
        /**
         * This stays 0 unless the server replies with code "0", in which case it takes the
         * returned "state".
         */
        private int mVerifyStatus = 0;

        public GetRecoverEmailStatus(SetupProfileRecovery pActivity) {
            mActivity = pActivity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // The endpoint is the configured "url_prefix" followed by "user/recover". The user is
            // identified only by the uid and access-token headers.
            HttpGet get = new HttpGet(config_prefs.getString("url_prefix", "https://api.backend.example/app/") + "user/recover");
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // The read timeout is 5 s here, shorter than the 10 s used for the confirm request.
            int timeoutSocket = 5000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient client = new DefaultHttpClient(httpParameters);
            JSONObject json = new JSONObject();
            new DeviceUtil(mActivity);

            try {
                get.setHeader("Content-Type", "application/json");
                get.setHeader("uid", user_prefs.getString("uid", ""));
                get.setHeader("access-token", token_prefs.getString("accessToken", ""));
                get.setHeader("app-version", AppInfo.getVersion(mActivity));
                Log.d(TAG, "Content-Type:application/json");
                Log.d(TAG, "uid:" + user_prefs.getString("uid", ""));
                Log.d(TAG, "app-version:" + AppInfo.getVersion(mActivity));

                // The JSON object is never filled, so this logs "{}".
                Log.d(TAG, json.toString());
                HttpResponse response = client.execute(get);

                if (response != null) {
                    InputStream is = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();

                    try {
                        String line = null;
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
                        mVerifyStatus = jsonResult.getInt("state");

                        Log.d(TAG, "Verify State: " + mVerifyStatus);
                    } else {
                        fail = true;
                        if (jsonResult.getString("code").equals("99")) {
                            accessDenied = true;
                        }
                    }
                } else {
                    fail = true;
                    Log.d(TAG, "Response null");
                }
            } catch (ConnectTimeoutException ex) {
                fail = true;
                Log.d(TAG, "ConnectTimeoutException error");
            } catch (SocketTimeoutException es) {
                fail = true;
                Log.d(TAG, "SocketTimeoutException error");
            } catch (IOException e) {
                fail = true;
                Log.d(TAG, "IOException error");
            } catch (JSONException e) {
                fail = true;
                Log.d(TAG, "JSONException error");
            } finally {
                // Shutting down the connection manager in finally releases the client's
                // connections after every attempt, whether or not it failed.
                client.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!fail) {
                // State 1 means recovery is confirmed. State 2 and any other value leave the timer
                // running, so the next tick asks again.
                if (mVerifyStatus == 1) {

                    // Cancelling stops new ticks, but requests already started still complete and
                    // can reach this branch again.
                    if (mTimer != null)
                        mTimer.cancel();

                    ArrayList<User> user = new ArrayList<>();

                    // The profile is built only while no "client" entry exists. A later state-1
                    // reply from a request that was already running therefore does not rebuild or
                    // re-store it.
                    if (user_prefs.getString("client", "").equals("")) {
                        // The User is built from the revised name, phone, picture URL and uid plus
                        // the stored country. An empty "revised_uid" would make Long.parseLong
                        // throw here.
                        user.add(new User(
                                revised_prefs.getString("revised_fname",""),
                                revised_prefs.getString("revised_phone",""),
                                revised_prefs.getString("revised_pic_url",""),
                                1,
                                Long.parseLong(revised_prefs.getString("revised_uid","")),
                                0,
                                user_prefs.getString("country",""),
                                0L,
                                AppInfo.getVersion(mActivity)));
                        // Gson turns the one-element list into a JSON array string, which is
                        // stored under "client".
                        String newJson = new Gson().toJson(user);
                        Log.d(TAG, newJson);

                        // The && chain stops at the first failed commit, so the later values are
                        // not written and the download and token post are not started.
                        if(user_prefs.edit().putString("client", newJson).commit() &&
                            user_prefs.edit().putString("uid",revised_prefs.getString("revised_uid","")).commit() &&
                            user_prefs.edit().putString("email",revised_prefs.getString("revised_email","")).commit() &&
                            user_prefs.edit().putString("msisdn",revised_prefs.getString("revised_phone","")).commit()
                            ) {

                            // The profile picture is fetched from the revised picture URL, passing
                            // 0L and this screen's tag.
                            ImageDownloader task = new ImageDownloader(mActivity, 0L, revised_prefs.getString("revised_pic_url", ""), "setup-profile-recovery");
                            task.execute();
                            // The enclosing activity is passed as both arguments to PostToken.
                            new PostToken(SetupProfileRecovery.this, SetupProfileRecovery.this).execute();
                        }
                    }
                } else if (mVerifyStatus == 2) {

                }
            } else if (fail) {
                // Failures other than access denied show nothing, and polling simply retries on
                // the next tick. Access denied clears the user data and switches to registration,
                // just as the confirm request does.
                if (accessDenied) {

                    // clear all user data from shared prefs
                    user_prefs.edit().clear().commit();
                    revised_prefs.edit().clear().commit();

                    // inform users to relogin to the system
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_access_toast), Toast.LENGTH_LONG).show();

                    // redirect page to registration activity
                    Intent reg_intent = new Intent(getApplicationContext(), RegisterScreens.class);
                    startActivity(reg_intent);
                    finish();
                }
            }
        }
    }

}
