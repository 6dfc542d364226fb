/*
 * Shows the accounts found for a recovery email and lets the user pick one to recover. onCreate
 * takes position-aligned lists of uids, first names, device models and picture names from the
 * launching intent, and records revised login mode in the "revisedLoginTempValues" preferences. It
 * then starts one LoadRecoveryAccounts task per picture entry; each task adds a row to the list
 * and downloads that row's icon. Tapping a row runs PostRecoverAccount for that index. On success
 * it stores the chosen account in the same preferences and opens SetupEmailVerification; on code
 * "99" it clears stored user data and opens RegisterScreens.
 */
package view;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import library.RoundedImageView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import util.AppInfo;
import util.PromptUserDialog;

public class SetupRecoverAccounts extends AppCompatActivity {

    private final static String TAG = "setup-recover-accounts";

    private Toolbar mToolbar = null;

    private TextView recover_accounts_message = null;
    private LinearLayout recovery_accounts_list = null;

    private SharedPreferences config_prefs = null;
    private SharedPreferences revised_prefs = null;

    /**
     * Parallel lists read by position: index n in every list describes the same account, because
     * rows and taps look entries up by one shared index.
     */
    private ArrayList<String> uidList = new ArrayList<String>();
    private ArrayList<String> fnameList = new ArrayList<String>();
    private ArrayList<String> lnameList = new ArrayList<String>();
    private ArrayList<String> deviceModelList = new ArrayList<String>();
    private ArrayList<String> picList = new ArrayList<String>();
    private ArrayList<String> msisdnList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_recover_accounts);

        Intent intentFromSetupRecoverEmail = getIntent();

        if(intentFromSetupRecoverEmail != null) {
            // The empty lists from the field initialisers are replaced by the intent extras, so
            // the sender must supply every list in the same order.
            uidList = intentFromSetupRecoverEmail.getStringArrayListExtra("uidList");
            fnameList = intentFromSetupRecoverEmail.getStringArrayListExtra("fnameList");
            lnameList = intentFromSetupRecoverEmail.getStringArrayListExtra("lnameList");
            deviceModelList = intentFromSetupRecoverEmail.getStringArrayListExtra("deviceModelList");
            picList = intentFromSetupRecoverEmail.getStringArrayListExtra("picList");
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_registration_setup_recover));

        recover_accounts_message = (TextView) findViewById(R.id.recover_accounts_message);
        recovery_accounts_list = (LinearLayout) findViewById(R.id.recovery_accounts_list);

        config_prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        revised_prefs = getSharedPreferences("revisedLoginTempValues", Context.MODE_PRIVATE);

        // The two writes are committed one at a time; if the first fails, the second is skipped by
        // the short-circuit and the activity is asked to finish.
        if(!revised_prefs.edit().putBoolean("revised_login_mode", true).commit()
                || !revised_prefs.edit().putString("revised_login_from", "SetupRecoverEmail").commit()) {
            Log.d(TAG, "Something went wrong in SetupRecoverAccounts onCreate() .");
            finish();
        }

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The stored recovery email is put into the message text; an empty string is used when
        // none is stored.
        recover_accounts_message.setText(getResources().getString(R.string.register_recover_accounts_info,
                revised_prefs.getString("revised_email", "")));

        // The loop runs to picList's size, so fnameList and deviceModelList need at least that
        // many entries. Each image URL is the configured img_prefix_url, or the built-in default,
        // followed by the picture name. For example, a prefix ending in "pic/" and a name "a.jpg"
        // give ".../pic/a.jpg". Each task also gets its own index num, which its row's click
        // listener uses later.
        for(int num = 0; num < picList.size() ; num++) {
            new LoadRecoveryAccounts(
                    num,
                    config_prefs.getString("img_prefix_url",
                            "https://s3.amazonaws.com/static.staging.sample.example/user/profile/pic/")
                            + picList.get(num),
                    fnameList.get(num),
                    deviceModelList.get(num)
            ).execute();
        }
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Only the home (up) item is handled here; every other item also returns true without
        // further action.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent newUserIntent = new Intent(SetupRecoverAccounts.this, SetupRecoverEmail.class);
                // The animation slides this screen out to the right and the previous one in from
                // the left, so it reads as going back.
                Bundle slideFromLeftAnimation = ActivityOptions
                        .makeCustomAnimation(getApplicationContext(),
                                R.anim.anim_hide_first_activity_to_right,
                                R.anim.anim_show_second_activity_from_left).toBundle();
                startActivity(newUserIntent, slideFromLeftAnimation);
                // Finishing keeps this screen off the back stack once SetupRecoverEmail has been
                // started again.
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does not simply pop the stack: it starts SetupRecoverEmail afresh with the same
        // slide animation as the up button, then finishes this screen.
        Intent newUserIntent = new Intent(SetupRecoverAccounts.this, SetupRecoverEmail.class);
        Bundle slideFromLeftAnimation = ActivityOptions
                .makeCustomAnimation(getApplicationContext(),
                        R.anim.anim_hide_first_activity_to_right,
                        R.anim.anim_show_second_activity_from_left).toBundle();
        startActivity(newUserIntent, slideFromLeftAnimation);
        finish();
    }

    /**
     * Builds one account row. onPreExecute runs on the UI thread and adds the row at once with its
     * name and device. doInBackground downloads the icon, and onPostExecute sets the icon on the
     * row if the download worked. Rows appear in the order execute is called.
     */
    public class LoadRecoveryAccounts extends AsyncTask<Void, Void, Void> {

        private int userIndex;
        private String imageUrl;
        private String recoveryUsername;
        private String recoveryDeviceName;

        RoundedImageView recover_user_icon;
        TextView recover_username;
        TextView recover_devicename;
        View recovery_account_item;

        /**
         * Stays null until the download succeeds, and stays null on any failure, so the icon view
         * keeps whatever its layout shows.
         */
        Bitmap mIcon_val;

        public LoadRecoveryAccounts(int pUserIndex, String pImageUrl,
                                    String pRecoveryUsername, String pRecoveryDeviceName) {
            this.userIndex = pUserIndex;
            this.imageUrl = pImageUrl;
            this.recoveryUsername = pRecoveryUsername;
            this.recoveryDeviceName = pRecoveryDeviceName;
            this.mIcon_val = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Inflated against the list so it gets that parent's layout params, but not attached;
            // the explicit addView below attaches it.
            recovery_account_item = LayoutInflater.from(SetupRecoverAccounts.this)
                    .inflate(R.layout.recovery_account_item, recovery_accounts_list, false);
            recover_user_icon = (RoundedImageView) recovery_account_item.findViewById(R.id.recover_user_icon);
            recover_username = (TextView) recovery_account_item.findViewById(R.id.recover_username);
            recover_devicename = (TextView) recovery_account_item.findViewById(R.id.recover_devicename);

            recover_username.setText(recoveryUsername);
            recover_devicename.setText(recoveryDeviceName);

            // The listener looks up uidList at this row's index when it is tapped, and starts a
            // new PostRecoverAccount each time.
            recovery_account_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, fnameList.get(userIndex) + " " + uidList.get(userIndex));
                    new PostRecoverAccount(SetupRecoverAccounts.this,
                            Long.parseLong(uidList.get(userIndex)),
                            userIndex).execute();
                }
            });

            // The selector background and setClickable give the row pressed-state feedback when
            // tapped.
            recovery_account_item.setBackgroundResource(R.drawable.dock_selector);
            recovery_account_item.setClickable(true);
            recovery_accounts_list.addView(recovery_account_item);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception, whether a malformed URL, a connection error or a read error, is
            // caught and printed, which leaves mIcon_val null. decodeStream also returns null for
            // data it cannot decode.
            try {
                URL newurl = new URL(imageUrl);
                InputStream in = newurl.openConnection().getInputStream();
                try {
                    mIcon_val = BitmapFactory.decodeStream(in);
                } finally {
                    // The stream is closed in finally, so it is released even if decoding throws.
                    in.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(mIcon_val != null) {
                recover_user_icon.setImageBitmap(mIcon_val);
            }
        }
    }

    /**
     * Posts a recover request for one uid and routes the user by the outcome. doInBackground sets
     * fail and accessDenied, and onPostExecute reads them on the UI thread. A progress dialog is
     * open from onPreExecute until onPostExecute.
     */
    public class PostRecoverAccount extends AsyncTask<Void, Void, Void> {

        private SharedPreferences user_prefs;
        private SharedPreferences config_prefs;
        private SharedPreferences token_prefs;
        private SharedPreferences revised_prefs;
        private long mUid;
        private int mUserIndex;
        /**
         * Written only in doInBackground and read in onPostExecute. AsyncTask runs the second
         * after the first, so the values are visible there.
         */
        private boolean fail = false;
        private boolean accessDenied = false;
        private String TAG = "post-verify-confirm";
        private SetupRecoverAccounts mActivity;

        public PostRecoverAccount(SetupRecoverAccounts pActivity, long pUid, int pUserIndex) {
            this.mActivity = pActivity;
            this.mUid = pUid;
            this.mUserIndex = pUserIndex;
            this.user_prefs = pActivity.getSharedPreferences("Users", Context.MODE_PRIVATE);
            this.config_prefs = pActivity.getSharedPreferences("config", Context.MODE_PRIVATE);
            this.token_prefs = pActivity.getSharedPreferences("token", Context.MODE_PRIVATE);
            // This goes through the enclosing activity rather than pActivity, but it names the
            // same preferences file as the outer field.
            this.revised_prefs = getSharedPreferences("revisedLoginTempValues",
                    Context.MODE_PRIVATE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PromptUserDialog.startProgressDialog(mActivity, getResources().
                    getString(R.string.progress_waiting_dialog_content));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The endpoint is url_prefix + "user/recover/" + uid. For example, uid 42 gives the
            // prefix followed by "user/recover/42".
            HttpPost post = new HttpPost(this.config_prefs.getString("url_prefix",
                    "https://api.sample.example/sample/") + "user/recover/" + this.mUid);
            HttpParams httpParameters = new BasicHttpParams();
            // timeout_connection is stored as a decimal string of seconds and converted to
            // milliseconds. The default "10" gives 10 × 1000 = 10000 ms.
            int timeoutConnection = 1000 * Integer.parseInt(this.config_prefs.getString("timeout_connection",
                    "10"), 10);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            // The read (socket) timeout is fixed at 10000 ms, not taken from the config.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient client = new DefaultHttpClient(httpParameters);

            try {
                post.setHeader("Content-type", "application/json");
                // The uid and access token of the user stored on the device are sent as headers;
                // each is an empty string when absent.
                post.setHeader("uid", this.user_prefs.getString("uid", ""));
                post.setHeader("access-token", this.token_prefs.getString("accessToken", ""));
                post.setHeader("app-version", AppInfo.getVersion(this.mActivity));

                Log.d(this.TAG, "Content-Type:application/json");
                Log.d(this.TAG, "uid:" + this.user_prefs.getString("uid", ""));
                Log.d(this.TAG, "app-version:" + AppInfo.getVersion(this.mActivity));

                HttpResponse response = client.execute(post);

                if (response != null) {
                    InputStream is = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    try {
                        // readLine drops line breaks, so the body is joined without separators.
                        // That does not change how a JSON object parses.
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

                    Log.d(this.TAG, sb.toString());

                    String result = sb.toString();
                    // A body that is not a JSON object, or that has no "code" key, throws
                    // JSONException, which the catch below turns into fail.
                    JSONObject jsonResult = new JSONObject(result);

                    // Code "0" means the server accepted the recovery.
                    if (jsonResult.getString("code").equals("0")) {

                        // Six separate commits chained with &&: the first one that fails stops the
                        // rest and sets fail. The name and picture come from the selected index.
                        // Country and phone come from the "Users" preferences, not from the chosen
                        // account.
                        if (revised_prefs.edit().putString("revised_uid", String.valueOf(mUid)).commit() &&
                            revised_prefs.edit().putString("revised_fname", fnameList.get(mUserIndex)).commit() &&
                            revised_prefs.edit().putInt("revised_role", 5).commit() &&
                            revised_prefs.edit().putString("revised_country", user_prefs.getString("country", "")).commit() &&
                            revised_prefs.edit().putString("revised_phone", user_prefs.getString("msisdn", "")).commit() &&
                            revised_prefs.edit().putString("revised_pic_url", picList.get(mUserIndex)).commit()) {
                            fail = false;
                        } else {
                            fail = true;
                            Log.d(this.TAG, "Error when store TAG_REVISED_LOGIN_TEMP_VALUES");
                        }

                    } else {
                        fail = true;

                        // Only code "99" sets accessDenied; every other non-zero code is treated
                        // as a plain failure.
                        if (jsonResult.getString("code").equals("99"))
                            accessDenied = true;
                    }

                } else {
                    fail = true;
                    Log.d(this.TAG, "Response null");
                }

            } catch (ConnectTimeoutException e) {
                // ConnectTimeoutException and SocketTimeoutException are both IOException
                // subclasses, so they must be caught before the IOException clause. The three
                // clauses differ only in the message they log.
                fail = true;
                Log.d(this.TAG, "ConnectTimeoutException error");

            } catch (SocketTimeoutException e) {
                fail = true;
                Log.d(this.TAG, "SocketTimeoutException error");

            } catch (IOException e) {
                fail = true;
                Log.d(this.TAG, "IOException error");

            } catch (JSONException e) {
                fail = true;
                Log.d(this.TAG, "JSONException error");
            } finally {
                // Shutting down the connection manager in finally releases its connections whether
                // the request succeeded, failed or threw.
                client.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is closed before any branch, so it never stays open after the request.
            PromptUserDialog.stopProgressDialog();

            if (!fail) {
                // If this commit fails, nothing further happens: the dialog is already closed and
                // the user stays on the list.
                if(revised_prefs.edit().putString("revised_email_verification_from", "SetupRecoverEmail").commit()) {
                    Intent recoverUserIntent = new Intent(SetupRecoverAccounts.this, SetupEmailVerification.class);
                    Bundle slideFromRightAnimation = ActivityOptions
                            .makeCustomAnimation(SetupRecoverAccounts.this.getApplicationContext(),
                                    R.anim.anim_show_second_activity_from_right,
                                    R.anim.anim_hide_first_activity_to_left).toBundle();
                    mActivity.startActivity(recoverUserIntent, slideFromRightAnimation);
                    mActivity.finish();
                }

            } else {
                // For network, parse or storage failures an inform dialog is shown and the screen
                // stays open, so another row can be tapped.
                if(!accessDenied)
                    PromptUserDialog.generalInformDialog(mActivity, getResources().getString(R.string.network_error_toast));
                else {
                    // Access denied clears both the "Users" and "revisedLoginTempValues"
                    // preferences, shows a toast, then starts RegisterScreens and finishes this
                    // screen.
                    user_prefs.edit().clear().commit();
                    revised_prefs.edit().clear().commit();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_access_toast),
                            Toast.LENGTH_LONG).show();
                    Intent reg_intent = new Intent(SetupRecoverAccounts.this.getApplicationContext(), RegisterScreens.class);
                    startActivity(reg_intent);
                    finish();
                }
            }
        }
    }
}
