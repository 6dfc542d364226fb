/*
 * Keeps the user on an email-verification screen while a timer polls a server endpoint for the
 * verification state, and lets the user resend the verification mail or cancel the request.
 * onCreate reads the pending address from the revisedLoginTempValues preferences. onStart builds a
 * CountDownTimer whose ticks launch GetRecoverEmailStatus, and onStop cancels it. Each of the
 * three AsyncTask inner classes sends a GET with uid, access-token and app-version headers and
 * parses a JSON reply keyed by a string code. In onPostExecute, on the UI thread, they route back
 * to the screen named under revised_email_verification_from, store the verified user and start
 * follow-up tasks, or prompt for a resend; on code 99 they wipe the Users and temporary
 * preferences and open RegisterScreens. They share the activity's preference files by name, and
 * the status and resend tasks also use its timer and displayEmail.
 */
package view;

import android.app.ActivityOptions;
import android.app.Dialog;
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
import android.widget.TextView;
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
import org.apache.http.conn.ConnectTimeoutException;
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

public class SetupEmailVerification extends AppCompatActivity {
    private static final String TAG = "setup-email-verifiy";
    private Toolbar mToolbar;
    /**
     * Endpoint settings: url_prefix, timeout_connection in seconds and
     * check_email_verification_duration in seconds, each stored as a string and parsed where it is
     * used.
     */
    private SharedPreferences config_prefs;
    private SharedPreferences token_prefs;
    /**
     * Temporary values for the pending login or recovery flow; revised_email_verification_from
     * names the screen to go back to and is removed just before each such return.
     */
    private SharedPreferences revised_prefs;
    private SharedPreferences user_prefs;
    private TextView email_verify_info_1;
    private Button btn_resend;
    private Button btn_cancel;
    /**
     * Created anew in each onStart and cancelled in onStop, on a verified or expired status, and
     * cancelled then restarted after a successful resend.
     */
    private CountDownTimer mTimer;
    /**
     * Holds whichever resend dialog was shown last, from the button or from the expiry branch, so
     * onStop can dismiss it; the cancel dialog is a local and is not tracked.
     */
    private Dialog resendDialog;

    /**
     * Address text put into every message on this screen; it is masked only when the flow came
     * from SetupProfileConfirmation.
     */
    private String displayEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_email_verification);
        mToolbar         = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_registration_email_verification));
        email_verify_info_1 = (TextView)findViewById(R.id.email_verify_info_1);
        btn_resend = (Button)findViewById(R.id.btn_resend);
        btn_cancel = (Button)findViewById(R.id.btn_cancel);

        // Mode 0 is Context.MODE_PRIVATE; the tasks below open these same files again by the same
        // names.
        user_prefs           = getSharedPreferences("Users", 0);
        config_prefs         = getSharedPreferences("config", 0);
        token_prefs          = getSharedPreferences("token", 0);
        revised_prefs        = getSharedPreferences("revisedLoginTempValues", 0);

        if(revised_prefs.getString("revised_email_verification_from","").equals("SetupProfileConfirmation")){
            displayEmail = getMaskedEmailAddress(revised_prefs.getString("revised_email",getResources().getString(R.string.default_user_email_value)));
        }else{
            displayEmail = revised_prefs.getString("revised_email",getResources().getString(R.string.default_user_email_value));
        }

        // The two commits are joined with ||, so if the first fails the second is skipped. Either
        // failure finishes the activity, but finish() only schedules the close, and the rest of
        // onCreate still runs.
        if(!revised_prefs.edit().putBoolean("revised_login_mode", true).commit()
                ||!revised_prefs.edit().putString("revised_login_from", "SetupEmailVerification").commit()){
            Log.d(TAG, "Something went wrong in SetupEmailVerification onCreate() .");
            SetupEmailVerification.this.finish();
        }

        setSupportActionBar(mToolbar);

        email_verify_info_1.setText(getResources().getString(R.string.register_email_verification_message_1,displayEmail));

        // Asks for confirmation first; only the positive action starts GetRecoverEmailResend. The
        // dialog is kept in resendDialog so onStop can close it.
        btn_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendDialog = new MaterialDialog.Builder(SetupEmailVerification.this)
                        .content(getResources().getString(R.string.register_email_verification_resend_dialog_content,displayEmail))
                        .cancelable(false)
                        .positiveText(getResources().getString(R.string.yes_dialog_action))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                new GetRecoverEmailResend(SetupEmailVerification.this).execute();
                            }
                        })
                        .negativeText(getResources().getString(R.string.no_dialog_action))
                        .show();
            }
        });

        // Confirming starts GetRecoverEmailCancellation, which on success returns to the calling
        // screen; closing the dialog leaves polling running.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDialog promptDialog = new MaterialDialog.Builder(SetupEmailVerification.this)
                        .content(getResources().getString(R.string.register_email_verification_cancel_dialog_content,displayEmail))
                        .cancelable(false)
                        .positiveText(getResources().getString(R.string.ok_dialog_action))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                new GetRecoverEmailCancellation(SetupEmailVerification.this).execute();
                            }
                        })
                        .negativeText(getResources().getString(R.string.close_dialog_action))
                        .show();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Polls the verification status for up to one day
        mTimer = new CountDownTimer(60*60*24*1000, Long.valueOf(config_prefs.getString("check_email_verification_duration","10"))*1000) {
            public void onTick(long millisUntilFinished) {
                // Each tick starts a fresh task, and the first tick runs right after start().
                // Ticks do not wait for an earlier request to finish.
                new GetRecoverEmailStatus(SetupEmailVerification.this).execute();
                Log.d(TAG, "Current Unix Time: "+System.currentTimeMillis() / 1000L);
            }
            // Nothing happens when the day ends; polling just stops until the next onStart creates
            // a new timer.
            public void onFinish() {

            }
        };
        mTimer.start();
    }

    @Override
    public void onResume(){
        super.onResume();

    }

    /**
     * Cancelling here means no status task is launched while the screen is hidden; onStart builds
     * a new timer with a full day when it is shown again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(mTimer!=null){
            mTimer.cancel();
        }

        if(resendDialog != null){
            resendDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Left empty, so the back key does nothing. The screen is left only by verification,
     * cancellation, expiry handling or an access-denied reset.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Asks the server for the verification state of the pending email and acts on it. As a
     * non-static inner class it reads the activity's own preference fields and timer rather than
     * opening its own handles. A new instance is built for every tick, since an AsyncTask can run
     * only once.
     */
    public class GetRecoverEmailStatus extends AsyncTask<Void, Void, Void> {
        /**
         * Each task declares its own TAG, which hides the activity's, so its log lines carry a
         * separate tag.
         */
        private static final String TAG = "get-email-status";
        /**
         * fail marks any transport or parse error and any non-zero code; accessDenied is also set
         * for code 99.
         */
        private boolean fail = false;
        private boolean accessDenied = false;
        /**
         * State from the server: 1 is handled as verified, 2 as a return to the calling screen,
         * and anything else leads to the expiry check.
         */
        private int mVerifyStatus = 0;
        /**
         * Expiry and current time are both Unix seconds and are filled only when the code is 0.
         */
        private Long mExpiredTimestamp = 0l;
        private Long mCurrentTimestamp = 0l;
        private SetupEmailVerification mActivity;

        public GetRecoverEmailStatus(SetupEmailVerification activity) {
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The path is appended directly, so url_prefix must end with a slash.
            HttpGet get = new HttpGet(config_prefs.getString("url_prefix", "https://api.backend.example/api/") + "user/recover");

            // Setting timeout values
            HttpParams httpParameters = new BasicHttpParams();
            // timeout_connection is stored in seconds, so "10" gives a 10,000 ms connect timeout.
            // The read timeout is fixed at 5 seconds here, against 10 seconds in the other two
            // tasks.
            int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 5000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient client = new DefaultHttpClient(httpParameters);

            JSONObject json = new JSONObject();

            new DeviceUtil(mActivity);

            try {
                get.setHeader("Content-type", "application/json");
                // The user is identified only through these headers, since a GET carries no body.
                get.setHeader("uid", user_prefs.getString("uid", ""));
                get.setHeader("access-token", token_prefs.getString("accessToken", ""));
                get.setHeader("app-version", AppInfo.getVersion(mActivity));
                Log.d(TAG, "Content-Type" + ":" + "application/json");
                Log.d(TAG, "uid" + ":" + user_prefs.getString("uid", ""));
                Log.d(TAG, "app-version" + ":" + AppInfo.getVersion(mActivity));

                Log.d(TAG, json.toString());

                // Exceeding the limits above raises ConnectTimeoutException or
                // SocketTimeoutException. Both are IOExceptions, so their catch blocks must come
                // before the IOException one to be reached.
                HttpResponse response = client.execute(get);
                if (response != null) {
                    // The body is read line by line and joined without separators, which leaves
                    // JSON intact because newlines there are only whitespace.
                    InputStream is = response.getEntity().getContent();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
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
                    // A body that is not a JSON object, or that lacks code, throws JSONException
                    // and is counted as a failure.
                    JSONObject jsonResult = new JSONObject(result);

                    // code is compared as a string. When it is "0", state and expiry must both be
                    // present, or getInt and getLong throw JSONException.
                    if(jsonResult.getString("code").equals("0")){
                        mVerifyStatus = jsonResult.getInt("state");
                        mExpiredTimestamp = jsonResult.getLong("expiry");
                        // Divided by 1000 to match expiry, which is in seconds.
                        mCurrentTimestamp = System.currentTimeMillis() / 1000;
                        Log.d(TAG, "Verify State: "+mVerifyStatus);
                    }else{
                        fail = true;
                        if(jsonResult.getString("code").equals("99")){
                            accessDenied = true;
                        }
                    }
                } else {
                    fail = true;
                    Log.d(TAG, "Response null or other code");
                }
            } catch (ConnectTimeoutException e) {
                fail = true;
                Log.d(TAG, "ConnectTimeoutException error");
            } catch (SocketTimeoutException e) {
                fail = true;
                Log.d(TAG, "SocketTimeoutException error");
            } catch (IOException e) {
                fail = true;
                Log.d(TAG, "IOException error");
            } catch (JSONException e) {
                fail = true;
                Log.d(TAG, "JSONException error");
            } finally {
                // Runs whether the request succeeded or threw, and releases the client's
                // connections; each task builds its own client.
                client.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Failures other than code 99 change nothing here; the next timer tick simply asks
            // again.
            if (!fail) {
                if(mVerifyStatus==1){ //if verified
                    // Verified: polling stops before the user is stored, so later ticks do not
                    // repeat this work.
                    if(mTimer!=null){
                        mTimer.cancel();
                    }
                    ArrayList<User> user = new ArrayList<User>();
                    // The user is stored only when no client entry exists yet. If one exists, the
                    // timer is still stopped and nothing further happens here.
                    if (user_prefs.getString("client", "").equals("")) {
                        // revised_uid must be a numeric string, because Long.parseLong throws
                        // NumberFormatException on empty or non-numeric text. The record is
                        // wrapped in a one-element list before it is serialised with Gson.
                        user.add(new User(revised_prefs.getString("revised_fname",""),
                                revised_prefs.getString("revised_phone",""),
                                revised_prefs.getString("revised_pic_url",""),
                                1,
                                Long.parseLong(revised_prefs.getString("revised_uid","")),
                                0,
                                user_prefs.getString("country", ""),
                                0L,
                                AppInfo.getVersion(mActivity)));

                        Gson gson = new Gson();
                        String newJson = gson.toJson(user);
                        Log.d(TAG, newJson);
                        // The commits are chained with &&, so a failed commit skips the later ones
                        // and the follow-up tasks. Only when all four keys are written do the
                        // image download and PostToken start.
                        if (user_prefs.edit().putString("client", newJson).commit()
                                && user_prefs.edit().putString("uid", revised_prefs.getString("revised_uid","")).commit()
                                && user_prefs.edit().putString("email", revised_prefs.getString("revised_email","")).commit()
                                && user_prefs.edit().putString("msisdn", revised_prefs.getString("revised_phone","")).commit()
                                ) {
                            ImageDownloader task = new ImageDownloader(mActivity, 0L, revised_prefs.getString("revised_pic_url",""), "setup-email-verification");
                            task.execute();
                            new PostToken(SetupEmailVerification.this, SetupEmailVerification.this).execute();
                        }

                    }
                }else if(mVerifyStatus==2){
                    // State 2 returns to whichever screen started the flow. The origin key is
                    // removed first, and navigation happens only if that removal commits.
                    if(revised_prefs.getString("revised_email_verification_from","").equals("SetupProfileConfirmation")){
                        Log.d(TAG,"TAG_EMAIL_VERIFICATION_FROM is SetupProfileConfirmation");
                        if(revised_prefs.edit().remove("revised_email_verification_from").commit()){
                            Intent newUserIntent = new Intent(SetupEmailVerification.this, SetupProfileConfirmation.class);
                            Bundle b = ActivityOptions
                                    .makeCustomAnimation(
                                            getApplicationContext(),
                                            R.anim.anim_hide_first_activity_to_right,
                                            R.anim.anim_show_second_activity_from_left).toBundle();
                            startActivity(newUserIntent, b);
                            SetupEmailVerification.this.finish();
                        }
                    }else if(revised_prefs.getString("revised_email_verification_from","").equals("SetupRecoverEmail")){
                        Log.d(TAG, "TAG_EMAIL_VERIFICATION_FROM is SetupRecoverEmail");
                        if(revised_prefs.edit().remove("revised_email_verification_from").commit()){
                            Intent newUserIntent = new Intent(SetupEmailVerification.this, SetupRecoverEmail.class);
                            Bundle b = ActivityOptions
                                    .makeCustomAnimation(
                                            getApplicationContext(),
                                            R.anim.anim_hide_first_activity_to_right,
                                            R.anim.anim_show_second_activity_from_left).toBundle();
                            startActivity(newUserIntent, b);
                            SetupEmailVerification.this.finish();
                        }
                    }else{
                        // With no known origin, the activity stays open and the timer keeps
                        // polling.
                        Log.d(TAG,"no value found in TAG_EMAIL_VERIFICATION_FROM");
                    }

                }else if(mExpiredTimestamp.compareTo(mCurrentTimestamp)<0){ //if expired
                    // Expired when expiry is earlier than now. For example, expiry 1000 and now
                    // 1001 give a negative compareTo, while an expiry equal to now is not yet
                    // expired. Polling stops, and the user must choose to resend or go back.
                    if(mTimer!=null){
                        mTimer.cancel();
                    }

                    // Not cancelable, so the user must pick an action. OK resends, which restarts
                    // the timer on success; Cancel returns to the origin screen exactly as state 2
                    // does.
                    resendDialog = new MaterialDialog.Builder(SetupEmailVerification.this)
                            .content(getResources().getString(R.string.register_email_verification_resend_dialog_content,displayEmail))
                            .cancelable(false)
                            .positiveText(getResources().getString(R.string.ok_dialog_action))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    new GetRecoverEmailResend(SetupEmailVerification.this).execute();
                                }
                            })
                            .negativeText(getResources().getString(R.string.cancel_dialog_action))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if(revised_prefs.getString("revised_email_verification_from","").equals("SetupProfileConfirmation")){
                                        Log.d(TAG,"TAG_EMAIL_VERIFICATION_FROM is SetupProfileConfirmation");
                                        if(revised_prefs.edit().remove("revised_email_verification_from").commit()){
                                            Intent newUserIntent = new Intent(SetupEmailVerification.this, SetupProfileConfirmation.class);
                                            Bundle b = ActivityOptions
                                                    .makeCustomAnimation(
                                                            getApplicationContext(),
                                                            R.anim.anim_hide_first_activity_to_right,
                                                            R.anim.anim_show_second_activity_from_left).toBundle();
                                            startActivity(newUserIntent, b);
                                            SetupEmailVerification.this.finish();
                                        }
                                    }else if(revised_prefs.getString("revised_email_verification_from","").equals("SetupRecoverEmail")){
                                        Log.d(TAG, "TAG_EMAIL_VERIFICATION_FROM is SetupRecoverEmail");
                                        if(revised_prefs.edit().remove("revised_email_verification_from").commit()){
                                            Intent newUserIntent = new Intent(SetupEmailVerification.this, SetupRecoverEmail.class);
                                            Bundle b = ActivityOptions
                                                    .makeCustomAnimation(
                                                            getApplicationContext(),
                                                            R.anim.anim_hide_first_activity_to_right,
                                                            R.anim.anim_show_second_activity_from_left).toBundle();
                                            startActivity(newUserIntent, b);
                                            SetupEmailVerification.this.finish();
                                        }
                                    }else{
                                        // With no known origin the dialog just closes, and polling
                                        // stays stopped until the next onStart.
                                        Log.d(TAG,"no value found in TAG_EMAIL_VERIFICATION_FROM");
                                    }
                                }
                            })
                            .show();
                }else{
                    // Still pending and not expired, so nothing is done until the next tick.
                    Log.d(TAG,"no expired yet.");
                }
            }else{
                // Code 99 clears the Users and temporary preferences, including uid, and restarts
                // registration; the token preferences are left untouched.
                if(accessDenied){
                    user_prefs.edit().clear().commit();
                    revised_prefs.edit().clear().commit();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.invalid_access_toast),
                            Toast.LENGTH_LONG).show();
                    Intent reg_intent = new Intent(getApplicationContext(), RegisterScreens.class);
                    startActivity(reg_intent);
                    //Close current activity
                    SetupEmailVerification.this.finish();
                }
            }

        }
    }

    /**
     * Cancels the pending email verification on the server and, on success, returns to the screen
     * that started the flow. It opens its own handles to the same four preference files by name
     * and shows a progress dialog for the whole request.
     */
    public class GetRecoverEmailCancellation extends AsyncTask<Void, Void, Void> {
        private static final String TAG = "post-cancel-email";
        /**
         * Outcome flags: fail for transport or parse errors, cancelSuccess for codes 0 and 64,
         * cancelFailed for 63 and accessDenied for 99. Any other code sets none of them.
         */
        private boolean fail = false;
        private boolean cancelSuccess = false;
        private boolean cancelFailed = false;
        private boolean accessDenied = false;
        private SetupEmailVerification mActivity;
        private SharedPreferences user_prefs;
        private SharedPreferences config_prefs;
        private SharedPreferences token_prefs;
        private SharedPreferences revised_prefs;

        public GetRecoverEmailCancellation(SetupEmailVerification activity) {
            mActivity = activity;
            user_prefs = activity.getSharedPreferences("Users", 0);
            config_prefs = activity.getSharedPreferences("config", 0);
            token_prefs = activity.getSharedPreferences("token", 0);
            revised_prefs = activity.getSharedPreferences("revisedLoginTempValues", 0);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Started here and stopped in onPostExecute, which is reached for every handled
            // outcome, since each caught error ends in a normal return.
            PromptUserDialog.startProgressDialog(mActivity, getResources().getString(R.string.progress_waiting_dialog_content));
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpGet get = new HttpGet(config_prefs.getString("url_prefix", "https://api.backend.example/api/") + "user/recover/cancel");

            // Setting timeout values
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Ten-second read timeout, twice that of the status poll.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient client = new DefaultHttpClient(httpParameters);

            JSONObject json = new JSONObject();

            new DeviceUtil(mActivity);

            try {
                get.setHeader("Content-type", "application/json");
                get.setHeader("uid", user_prefs.getString("uid", ""));
                get.setHeader("access-token", token_prefs.getString("accessToken", ""));
                get.setHeader("app-version", AppInfo.getVersion(mActivity));
                Log.d(TAG, "Content-Type" + ":" + "application/json");
                Log.d(TAG, "uid" + ":" + user_prefs.getString("uid", ""));
                Log.d(TAG, "app-version" + ":" + AppInfo.getVersion(mActivity));
                Log.d(TAG, json.toString());

                HttpResponse response = client.execute(get);
                if (response != null) {
                    InputStream is = response.getEntity().getContent();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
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

                    // Both 0 and 64 count as success, so the same navigation runs for either.
                    if(jsonResult.getString("code").equals("0") || jsonResult.getString("code").equals("64")){
                        cancelSuccess = true;
                    }else{
                        // Codes other than 0, 64, 63 and 99 leave every flag false, and
                        // onPostExecute then only closes the progress dialog.
                        if(jsonResult.getString("code").equals("63")){
                            cancelFailed = true;
                        }else if(jsonResult.getString("code").equals("99")){
                            accessDenied = true;
                        }
                    }
                } else {
                    fail = true;
                    Log.d(TAG, "Response null");
                }
            } catch (ConnectTimeoutException e) {
                fail = true;
                Log.d(TAG, "ConnectTimeoutException error");
            } catch (SocketTimeoutException e) {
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

            if (!fail) {
                // Returns to the origin screen as the status task does. The timer is not touched
                // here; onStop cancels it once this activity stops.
                if(cancelSuccess){
                    if(revised_prefs.getString("revised_email_verification_from","").equals("SetupProfileConfirmation")){
                        Log.d(TAG,"TAG_EMAIL_VERIFICATION_FROM is SetupProfileConfirmation");
                        if(revised_prefs.edit().remove("revised_email_verification_from").commit()){
                            Intent newUserIntent = new Intent(SetupEmailVerification.this, SetupProfileConfirmation.class);
                            Bundle b = ActivityOptions
                                    .makeCustomAnimation(
                                            getApplicationContext(),
                                            R.anim.anim_hide_first_activity_to_right,
                                            R.anim.anim_show_second_activity_from_left).toBundle();
                            startActivity(newUserIntent, b);
                            SetupEmailVerification.this.finish();
                        }
                    }else if(revised_prefs.getString("revised_email_verification_from","").equals("SetupRecoverEmail")){
                        Log.d(TAG, "TAG_EMAIL_VERIFICATION_FROM is SetupRecoverEmail");
                        if(revised_prefs.edit().remove("revised_email_verification_from").commit()){
                            Intent newUserIntent = new Intent(SetupEmailVerification.this, SetupRecoverEmail.class);
                            Bundle b = ActivityOptions
                                    .makeCustomAnimation(
                                            getApplicationContext(),
                                            R.anim.anim_hide_first_activity_to_right,
                                            R.anim.anim_show_second_activity_from_left).toBundle();
                            startActivity(newUserIntent, b);
                            SetupEmailVerification.this.finish();
                        }
                    }else{
                        Log.d(TAG,"no value found in TAG_EMAIL_VERIFICATION_FROM");
                    }
                }else{
                    // Code 63 is shown with the same network-error text as a transport failure.
                    if(cancelFailed){
                        PromptUserDialog.generalInformDialog(mActivity, getResources().getString(R.string.network_error_toast));
                    }else{
                        // Same reset as in the status task: clear the Users and temporary
                        // preferences, show a toast and open RegisterScreens.
                        if(accessDenied){
                            user_prefs.edit().clear().commit();
                            revised_prefs.edit().clear().commit();
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.invalid_access_toast),
                                    Toast.LENGTH_LONG).show();
                            Intent reg_intent = new Intent(getApplicationContext(), RegisterScreens.class);
                            startActivity(reg_intent);
                            //Close current activity
                            SetupEmailVerification.this.finish();
                        }
                    }
                }
            }else{
                PromptUserDialog.generalInformDialog(mActivity, getResources().getString(R.string.network_error_toast));
            }

        }
    }

    /**
     * Asks the server to send the verification email again, then restarts polling on success. Like
     * the cancellation task, it uses its own preference handles and shows a progress dialog while
     * the request runs.
     */
    public class GetRecoverEmailResend extends AsyncTask<Void, Void, Void> {
        private static final String TAG = "post-resend-email";
        /**
         * Any non-zero code sets resendFailed. Code 99 also sets fail and accessDenied, so
         * onPostExecute takes the reset path instead of showing the failure prompt.
         */
        private boolean fail = false;
        private boolean resendSuccess = false;
        private boolean resendFailed = false;
        private boolean accessDenied = false;
        private SetupEmailVerification mActivity;
        private SharedPreferences user_prefs;
        private SharedPreferences config_prefs;
        private SharedPreferences token_prefs;
        private SharedPreferences revised_prefs;

        public GetRecoverEmailResend(SetupEmailVerification activity) {
            mActivity = activity;
            user_prefs = activity.getSharedPreferences("Users", 0);
            config_prefs = activity.getSharedPreferences("config", 0);
            token_prefs = activity.getSharedPreferences("token", 0);
            revised_prefs = activity.getSharedPreferences("revisedLoginTempValues", 0);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PromptUserDialog.startProgressDialog(mActivity, getResources().getString(R.string.progress_waiting_dialog_content));
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpGet get = new HttpGet(config_prefs.getString("url_prefix", "https://api.backend.example/api/") + "user/recover/resend");

            // Setting timeout values
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 10000;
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
                Log.d(TAG, json.toString());

                HttpResponse response = client.execute(get);
                if (response != null) {
                    InputStream is = response.getEntity().getContent();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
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

                    if(jsonResult.getString("code").equals("0")){
                        resendSuccess = true;
                    }else{
                        resendFailed = true;
                        if(jsonResult.getString("code").equals("99")){
                            fail = true;
                            accessDenied = true;
                        }
                    }
                } else {
                    // A null response is counted as a transport failure, the same as a timeout.
                    fail = true;
                    Log.d(TAG, "Response null or other code");
                }
            } catch (ConnectTimeoutException e) {
                fail = true;
                Log.d(TAG, "ConnectTimeoutException error");
            } catch (SocketTimeoutException e) {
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

            if (!fail) {
                if(resendSuccess){
                    // cancel() then start() on the same timer begins a new full-day countdown with
                    // an immediate first poll. Before the first onStart, mTimer is null and
                    // nothing is restarted.
                    if(mTimer!=null){
                        mTimer.cancel();
                        mTimer.start();
                    }
                    PromptUserDialog.generalInformDialog(mActivity, getResources().getString(R.string.register_email_verification_resend_success_prompt,displayEmail));

                }else if(resendFailed){
                    // Reached for a non-zero code other than 99; the prompt names the same
                    // displayEmail as the other messages.
                    PromptUserDialog.generalInformDialog(mActivity, getResources().getString(R.string.register_email_verification_resend_failed_prompt,displayEmail));
                }
            }else{
                // fail without accessDenied covers timeouts, I/O errors, parse errors and a null
                // response.
                if(!accessDenied){
                    PromptUserDialog.generalInformDialog(mActivity, getResources().getString(R.string.network_error_toast));
                }else{
                    user_prefs.edit().clear().commit();
                    revised_prefs.edit().clear().commit();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.invalid_access_toast),
                            Toast.LENGTH_LONG).show();
                    Intent reg_intent = new Intent(getApplicationContext(), RegisterScreens.class);
                    startActivity(reg_intent);
                    //Close current activity
                    SetupEmailVerification.this.finish();
                }
            }
        }
    }

    /**
     * Clears all temporary flow values. Only if that commit succeeds does it set
     * autocaptured_email, open HomeScreen and finish this screen.
     */
    public void clearTempFileValuesAndStartHomeScreen(){
        if(revised_prefs.edit().clear().commit()){
            user_prefs.edit().putBoolean("autocaptured_email",true).commit();
            Intent intent = new Intent(SetupEmailVerification.this, HomeScreen.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeScreen in the task forward and closes
            // the activities above it, instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            SetupEmailVerification.this.finish();
        }
    }

    public void getAllGeofence() {
        // Starts a GetAllGeofence task with this activity as its context and returns at once.
        GetAllGeofence getAllGeofence = new GetAllGeofence(this);
        getAllGeofence.execute();
    }

    /**
     * Masks an address. The local part keeps its first character, three asterisks and the last
     * character before '@'. The domain keeps its first character, three asterisks and everything
     * from the last '.' on. It expects at least one character before '@' and a '.' after it; an
     * empty string makes charAt(0) throw.
     */
    public String getMaskedEmailAddress(String email){
        String maskedEmailAddress = "";
        String maskedLocal = "";
        String maskedDomain = "";

        if(email.indexOf("@")>1) {
            maskedLocal = email.charAt(0) + "***" + email.charAt(email.indexOf("@") - 1);
        }else{
            maskedLocal = email.charAt(0) + "***";
        }

        maskedDomain = email.charAt(email.indexOf("@") + 1) + "***" + email.substring(email.lastIndexOf("."));
        maskedEmailAddress = maskedLocal + "@" + maskedDomain;
        return maskedEmailAddress;
    }
}
