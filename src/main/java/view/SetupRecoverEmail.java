/*
 * Collects a recovery email from a user who is setting up the app, posts it as JSON to the
 * server's user/recover endpoint on a background task, and routes on the returned code. onCreate
 * first marks the revisedLoginTempValues preferences as being in revised login mode, coming from
 * this screen. The inner PostRecoverEmail task writes the found account's details into that same
 * file through the outer revised_prefs field, so it only works after onCreate has assigned it. The
 * task's onPostExecute opens email verification for one account, an account picker for several, or
 * a dialog for none. Access denied wipes local data and returns to registration.
 */
package view;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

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

import util.AppInfo;
import util.PromptUserDialog;
import util.ValidationUtil;

/**
 * Back navigation is disabled, so the only ways off this screen are the new-account button and the
 * outcomes of the recovery request.
 */
public class SetupRecoverEmail extends AppCompatActivity {

    private static final String TAG = "setup-recover-email";

    /**
     * The four fields are handles on named preference files; the inner task opens its own handles
     * to the first three by the same names, so both see the same stored values.
     */
    private SharedPreferences user_prefs;
    private SharedPreferences config_prefs;
    /**
     * Staging area for the recovery flow, read by the screens this one starts and filled in by
     * PostRecoverEmail when exactly one account matches.
     */
    private SharedPreferences revised_prefs;
    private SharedPreferences token_prefs;

    private Toolbar mToolbar;
    private EditText recovery_email;
    private Button btn_new_account;
    private Button btn_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_recover_email);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        mToolbar.setTitle(getString(R.string.title_registration_setup_recover));

        recovery_email = (EditText) findViewById(R.id.recovery_email);

        btn_new_account = (Button) findViewById(R.id.btn_new_account);
        btn_ok = (Button) findViewById(R.id.btn_ok);

        // Assign user shared preferences file
        user_prefs = getSharedPreferences("Users", MODE_PRIVATE);

        // Assign config file
        config_prefs = getSharedPreferences("config", MODE_PRIVATE);

        // Assign token file
        token_prefs = getSharedPreferences("token", MODE_PRIVATE);

        // Both flags must be stored before the user can act; if either commit returns false the
        // activity is finished.
        revised_prefs = getSharedPreferences("revisedLoginTempValues", MODE_PRIVATE);
        if (!revised_prefs.edit().putBoolean("revised_login_mode",
                true).commit()) {
            Log.d(TAG, "Something went wrong in SetupRecoverEmail onCreate() .");
            finish();
        } else {
            // Nested so that revised_login_from is only written after revised_login_mode was
            // committed successfully.
            if (!revised_prefs.edit().putString("revised_login_from",
                    "SetupRecoverEmail").commit()) {
                Log.d(TAG, "Something went wrong in SetupRecoverEmail onCreate() .");
                finish();
            }
        }

        setSupportActionBar(mToolbar);

        btn_new_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaves recovery and starts a fresh profile, sliding the new screen in from the
                // left; finish() drops this screen from the back stack.
                Intent newUserIntent = new Intent(SetupRecoverEmail.this, SetupProfile.class);
                Bundle slideFromLeftAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(),
                        R.anim.anim_hide_first_activity_to_right, R.anim.anim_show_second_activity_from_left).toBundle();
                startActivity(newUserIntent, slideFromLeftAnimation);
                finish();

            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same trimmed text that passes validation is what gets posted, so leading or
                // trailing spaces never reach the server.
                if(ValidationUtil.isValidEmail(recovery_email.getText().toString().trim())){

                    new PostRecoverEmail(SetupRecoverEmail.this, recovery_email.getText().toString().trim()).execute();

                }

                else{
                    PromptUserDialog.generalInformDialog(SetupRecoverEmail.this, getResources().getString(R.string.register_recover_profile_invalid_email_prompt));
                }

            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * super is not called, so pressing back does nothing here.
     */
    @Override
    public void onBackPressed() {

        // Back navigation is disabled on this screen
    }

    // Class to post entered recovery email for server to validate and find for the account
    public class PostRecoverEmail extends AsyncTask<Void, Void, Void> {

        /**
         * Outcome flags set on the background thread and read in onPostExecute. On success exactly
         * one of oneAccount, multiAccount or noAccount is set; accessDenied is only ever set
         * together with fail.
         */
        private String mEmail;
        private SetupRecoverEmail mActivity;

        private boolean fail = false;
        private boolean oneAccount = false;
        private boolean multiAccount = false;
        private boolean noAccount = false;
        private boolean accessDenied = false;

        private SharedPreferences user_prefs;
        private SharedPreferences config_prefs;
        private SharedPreferences token_prefs;

        private String TAG = "post-recover-email";

        /**
         * Parallel lists filled for the several-accounts case: index i in each list describes the
         * same account, in the order the server returned them.
         */
        private ArrayList<String> uidList = new ArrayList<>();
        private ArrayList<String> fnameList = new ArrayList<>();
        private ArrayList<String> lnameList = new ArrayList<>();
        private ArrayList<String> deviceModelList = new ArrayList<>();
        private ArrayList<String> picList = new ArrayList<>();
        private ArrayList<String> msisdnList = new ArrayList<>();

        /**
         * Opens the preference files through the passed activity in private mode, the same names
         * onCreate uses.
         */
        public PostRecoverEmail(SetupRecoverEmail pActivity, String pEmail) {
            this.mActivity = pActivity;
            this.mEmail = pEmail;

            this.user_prefs = pActivity.getSharedPreferences("Users", MODE_PRIVATE);
            this.config_prefs = pActivity.getSharedPreferences("config", MODE_PRIVATE);
            this.token_prefs = pActivity.getSharedPreferences("token", MODE_PRIVATE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the UI thread before the request starts and dismissed at the top of
            // onPostExecute, whatever the outcome.
            PromptUserDialog.startProgressDialog(mActivity, getResources().getString(R.string.progress_waiting_dialog_content));
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Make POST request to the given URL
            HttpPost post = new HttpPost(this.config_prefs.getString("url_prefix",
                    "https://api.backend.example/app/")+"user/recover");

            // The base URL comes from the config file's url_prefix, so the endpoint changes with
            // that stored value.
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = Integer.parseInt(this.config_prefs.getString("timeout_connection", "10"), 10) * 1000;
            // timeout_connection is stored as a string of seconds: the default "10" parses to 10
            // and becomes 10000 ms. parseInt throws NumberFormatException on a non-numeric value,
            // and this runs before the try below.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 10000;
            // The read timeout is fixed at 10 seconds and does not follow the config file.
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient client = new DefaultHttpClient(httpParameters);

            JSONObject json = new JSONObject();

            try {

                // Create JSONObject here
                json.put("email", this.mEmail);
                StringEntity params = new StringEntity(json.toString(), "UTF-8");
                post.setHeader("Content-Type", "application/json");
                post.setHeader("uid", this.user_prefs.getString("uid", ""));
                post.setHeader("access-token", this.token_prefs.getString("accessToken", ""));
                post.setHeader("app-version", AppInfo.getVersion(this.mActivity));
                Log.d(TAG, "Content-Type:application/json");
                Log.d(TAG, "uid:" + this.user_prefs.getString("uid", ""));
                Log.d(TAG, "access-token:<hidden>");
                Log.d(TAG, "app-version:" + AppInfo.getVersion(this.mActivity));
                post.setEntity(params);

                Log.d(TAG, json.toString());

                // Execute the POST request
                HttpResponse response = client.execute(post);

                if (response != null) {

                    // The body is read line by line and joined without newlines, which JSON
                    // parsing tolerates. A read error is only printed, leaving a partial body that
                    // will usually fail to parse and end in the JSONException branch.
                    InputStream is = response.getEntity().getContent();

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(is));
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

                    // Code "0" means one account. Only the first userInfo entry is used. The
                    // numeric uid is stored as text and the role is fixed at 5. Country and phone
                    // come from the local Users file, not the response. Commit results are not
                    // checked here.
                    if(jsonResult.getString("code").equals("0")){

                        oneAccount = true;

                        JSONArray userInfoArray = jsonResult.getJSONArray("userInfo");

                        JSONObject jObjectInfo = userInfoArray.getJSONObject(0);

                        revised_prefs.edit().putString("revised_uid",
                                String.valueOf(jObjectInfo.getLong("uid"))).commit();

                        revised_prefs.edit().putString("revised_fname",
                                jObjectInfo.getString("fname")).commit();

                        revised_prefs.edit().putInt("revised_role", 5).commit();

                        revised_prefs.edit().putString("revised_country",
                                user_prefs.getString("country", "")).commit();

                        revised_prefs.edit().putString("revised_phone",
                                user_prefs.getString("msisdn", "")).commit();

                        revised_prefs.edit().putString("revised_pic_url",
                                jObjectInfo.getString("pic")).commit();

                    }

                    else if (jsonResult.getString("code").equals("62")) {

                        // Code "62" means several accounts. Each userInfo entry adds one value to
                        // each of the five lists. An empty array still counts as several accounts
                        // and sends empty lists on. A missing field throws JSONException, which
                        // sets fail, so partly filled lists are never used.
                        multiAccount = true;

                        JSONArray userInfoArray = jsonResult.getJSONArray("userInfo");
                        JSONObject userInfoObject;

                        if (userInfoArray.length() > 0) {
                            for (int i = 0; i < userInfoArray.length(); i++) {

                                userInfoObject = userInfoArray.getJSONObject(i);

                                uidList.add(String.valueOf(userInfoObject.getLong("uid")));
                                fnameList.add(userInfoObject.getString("fname"));
                                lnameList.add(userInfoObject.getString("lname"));
                                deviceModelList.add(userInfoObject.getString("deviceModel"));
                                picList.add(userInfoObject.getString("pic"));

                            }

                        }

                    } else if (jsonResult.getString("code").equals("60")) {

                        // Code "60" means no account is registered to this email.
                        noAccount = true;

                    }

                    else {

                        // Any other code is a failure. "99" additionally marks access as denied,
                        // which onPostExecute handles by wiping local data.
                        fail = true;

                        if(jsonResult.getString("code").equals("99")){
                            accessDenied = true;
                        }

                    }

                } else {

                    //httpsresponse null
                    fail = true;

                    // No response counts as a network failure, shown to the user as the generic
                    // error dialog.
                    Log.d(TAG, "Response null");
                }

            } catch (ConnectTimeoutException e) {

                // Exception becos server not alive or url wrong
                fail = true;
                // A connect timeout, e.g. after the configured 10 seconds with no connection, is
                // treated like any other failure.
                Log.d(TAG, "ConnectTimeoutException error");

            } catch (SocketTimeoutException e) {

                // Exception becos cant receive data
                fail = true;
                Log.d(TAG, "SocketTimeoutException error");

            } catch (IOException e) {

                // This catch must stay after the two timeout catches: both are IOException
                // subclasses, and placed after this one they could never be reached.
                fail = true;
                Log.d(TAG, "IOException error");

            } catch (JSONException e) {

                fail = true;
                // Also reached when a flag such as oneAccount was already set before a field
                // lookup failed. onPostExecute checks fail first, so the failure wins.
                Log.d(TAG, "JSONException error" + e);

            }

            // Results reach onPostExecute only through the fields, never through the return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            PromptUserDialog.stopProgressDialog();

            // Because the first three codes set their flag and every other outcome sets fail, one
            // of the branches below always applies.
            if(!fail){

                if(oneAccount){

                    // The verification screen is told it came from here and given the email. If
                    // either commit fails the method returns, leaving the user on this screen with
                    // no message.
                    if(!revised_prefs.edit().putString("revised_email_verification_from",
                            "SetupRecoverEmail").commit()){
                        return;
                    }
                    else{
                        if(!revised_prefs.edit().putString("revised_email",
                                mEmail).commit()){
                            return;
                        }
                    }

                    // Slides the verification screen in from the right and finishes this one, so
                    // back from there does not return here.
                    Intent recoverUserIntent = new Intent(SetupRecoverEmail.this, SetupEmailVerification.class);
                    Bundle slideFromRightAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(),
                            R.anim.anim_show_second_activity_from_right, R.anim.anim_hide_first_activity_to_left).toBundle();
                    mActivity.startActivity(recoverUserIntent, slideFromRightAnimation);
                    mActivity.finish();


                }
                else if(multiAccount){

                    if(!revised_prefs.edit().putString("revised_email",
                            mEmail).commit()){
                        return;
                    }

                    // The lists are passed under the same names they have here. The picker relies
                    // on them being parallel and of equal length.
                    Intent recoverUserIntent = new Intent(SetupRecoverEmail.this, SetupRecoverAccounts.class);
                    recoverUserIntent.putStringArrayListExtra("uidList",uidList);
                    recoverUserIntent.putStringArrayListExtra("fnameList",fnameList);
                    recoverUserIntent.putStringArrayListExtra("lnameList",lnameList);
                    recoverUserIntent.putStringArrayListExtra("deviceModelList",deviceModelList);
                    recoverUserIntent.putStringArrayListExtra("picList",picList);
                    Bundle slideFromRightAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(),
                            R.anim.anim_show_second_activity_from_right, R.anim.anim_hide_first_activity_to_left).toBundle();
                    mActivity.startActivity(recoverUserIntent, slideFromRightAnimation);
                    mActivity.finish();

                }
                else if(noAccount){

                    // The entered email is inserted into the message so the user sees which
                    // address had no account.
                    PromptUserDialog.generalInformDialog(mActivity, getResources().getString(R.string.register_recover_email_noemail_prompt, mEmail));

                }
            }
            else{

                // A network error or unknown code only shows a dialog and keeps the entered email
                // for a retry.
                if(!accessDenied){
                    PromptUserDialog.generalInformDialog(mActivity, getResources().getString(R.string.network_error_toast));
                }
                else{

                    // User is denied access
                    // Clear all preferences
                    user_prefs.edit().clear().commit();
                    // Only the Users and revisedLoginTempValues files are cleared. The config and
                    // token files keep their contents.
                    revised_prefs.edit().clear().commit();

                    // Show force-logout toast to user
                    Toast toast =
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.invalid_access_toast),
                                    Toast.LENGTH_LONG);
                    toast.show();

                    // Return user back to RegisterScreens
                    Intent reg_intent = new Intent(getApplicationContext(), RegisterScreens.class);
                    // startActivity and finish here belong to the enclosing activity, so this
                    // screen closes behind RegisterScreens.
                    startActivity(reg_intent);
                    finish();

                }

            }

        }

    }

}
