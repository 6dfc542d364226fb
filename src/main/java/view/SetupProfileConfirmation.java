/*
 * Shows a screen that asks the user to confirm a profile, using the name and picture path kept in
 * the revisedLoginTempValues preferences, and then moves the user to the next step of setup. On
 * creation it sets the revised-login flags in those preferences, shows the stored name, and starts
 * a background download of the picture. Pressing yes runs a background task that posts the reply
 * to the server's verify-confirm endpoint behind a progress dialog. A result code of "0" opens
 * email verification, "99" wipes the stored user and temporary login data and returns to
 * registration, and any other failure shows a network error dialog. Pressing no reopens profile
 * setup marked as a decline.
 */
package view;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;

import library.RoundedImageView;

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

import util.AppInfo;
import util.DeviceUtil;
import util.PromptUserDialog;

public class SetupProfileConfirmation extends AppCompatActivity
{
    private static final String TAG = "setup-profile-confirm";
    private Toolbar mToolbar;
    private RoundedImageView switch_user_icon;
    private TextView switch_username;
    private Button btn_yes;
    private Button btn_no;
    private SharedPreferences config_prefs;
    private SharedPreferences token_prefs;
    /**
     * Holds this flow's temporary name, picture path and mode flags; the confirm task reads the
     * same preference file again.
     */
    private SharedPreferences revised_prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_confirmation);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(getString(R.string.title_registration_profile_confirmation));
        switch_user_icon = (RoundedImageView) findViewById(R.id.switch_user_icon);
        switch_username = (TextView)findViewById(R.id.switch_username);
        btn_yes = (Button)findViewById(R.id.btn_yes);
        btn_no = (Button)findViewById(R.id.btn_no);
        config_prefs = getSharedPreferences("config", MODE_PRIVATE);
        token_prefs = getSharedPreferences("token", MODE_PRIVATE);
        revised_prefs = getSharedPreferences("revisedLoginTempValues", MODE_PRIVATE);
        // Each flag is committed synchronously so the next screens can read it at once; the second
        // commit is skipped if the first fails, and either failure closes the screen.
        if(!revised_prefs.edit().putBoolean("revised_login_mode", true).commit()
                || !revised_prefs.edit().putString("revised_login_from", "SetupProfileConfirmation").commit())
        {
            Log.d(TAG, "Something went wrong in SetupProfileConfirmation onCreate() .");
            finish();
        }
        setSupportActionBar(mToolbar);
        // Falls back to the default user-name string when no revised_fname has been stored.
        switch_username.setText(revised_prefs.getString("revised_fname", getResources().getString(R.string.default_user_name_value)));
        // The download address is img_prefix_url (or its default) followed by the stored picture
        // path; with no stored path the request goes to the bare prefix, and a failed download
        // just leaves the icon unchanged.
        new LoadSwitchAccountPicture(config_prefs.getString("img_prefix_url", "https://s3.amazonaws.com/static.staging.service.example/user/profile/pic/")+revised_prefs.getString("revised_pic_url","")).execute();
        btn_yes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reply value 1 is the "yes" answer, and only that value lets a successful
                // response open email verification.
                new PostVerifyConfirmation(SetupProfileConfirmation.this, 1).execute();
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent newUserIntent = new Intent(SetupProfileConfirmation.this, SetupProfile.class);
                // Lets SetupProfile know the user got there by declining the shown profile.
                newUserIntent.putExtra("FromDeclineConfirmation", true);
                // Slide-in-from-right transition, the same pair used when moving on to email
                // verification.
                Bundle slideFromRightAnimation = ActivityOptions.makeCustomAnimation(
                        SetupProfileConfirmation.this.getApplicationContext(),
                        R.anim.anim_show_second_activity_from_right,
                        R.anim.anim_hide_first_activity_to_left).toBundle();
                SetupProfileConfirmation.this.startActivity(newUserIntent, slideFromRightAnimation);
                // Finished so that this screen is not left on the back stack under profile setup.
                SetupProfileConfirmation.this.finish();
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
	{
        super.onResume();
    }

    @Override
    protected void onStop()
	{
        super.onStop();
    }

    @Override
    protected void onDestroy()
	{
        super.onDestroy();
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed()
    {
        return;
    }

    /**
     * Decodes the picture off the UI thread; the bitmap is handed from doInBackground to
     * onPostExecute, which runs on the UI thread, through the mIcon_val field.
     */
    public class LoadSwitchAccountPicture extends AsyncTask<Void, Void, Void>
    {
        /**
         * Stays null unless decoding succeeds, and onPostExecute skips the update while it is
         * null.
         */
        private Bitmap mIcon_val;
        private String imageUrl;
        public LoadSwitchAccountPicture(String pImageUrl)
        {
            this.imageUrl = pImageUrl;
            this.mIcon_val = null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            try
            {
                URL newurl = new URL(imageUrl);
                InputStream in = newurl.openConnection().getInputStream();
                try
                {
                    // decodeStream returns null for data that is not a readable image, which
                    // leaves the current icon in place.
                    mIcon_val = BitmapFactory.decodeStream(in);
                }
                finally
                {
                    // Closed in finally so the stream is released even when decoding throws.
                    in.close();
                }
            }
            catch(Exception e)
            {
                // Any failure, including a malformed address, is printed and swallowed, so the
                // bitmap stays null and no error reaches the user.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if(mIcon_val != null)
            {
                switch_user_icon.setImageBitmap(mIcon_val);
            }
        }
    }

    /**
     * Sends the user's reply and turns the server result into flags; doInBackground sets them, and
     * onPostExecute reads them on the UI thread to choose the next screen.
     */
    public class PostVerifyConfirmation extends AsyncTask<Void, Void, Void>
    {
        /**
         * fail marks any error; accessDenied is set only together with fail, and goToVerify only
         * on a successful response to reply 1.
         */
        private boolean fail = false, startAsNew = false, goToVerify = false, accessDenied = false;
        private Activity mActivity;
        private SharedPreferences user_prefs;
        private SharedPreferences config_prefs;
        private SharedPreferences revised_prefs;
        private int mReply;
        private String TAG = "post-verify-confirm";
        public PostVerifyConfirmation(SetupProfileConfirmation pActivity, int pReply)
        {
            mActivity = pActivity;
            mReply = pReply;
            user_prefs = pActivity.getSharedPreferences("Users", MODE_PRIVATE);
            config_prefs = pActivity.getSharedPreferences("config", MODE_PRIVATE);
            revised_prefs = getSharedPreferences("revisedLoginTempValues", MODE_PRIVATE);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The progress dialog opened here is closed at the start of onPostExecute, whatever
            // the outcome.
            PromptUserDialog.startProgressDialog(mActivity, getResources().getString(R.string.progress_waiting_dialog_content));
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            String url = config_prefs.getString("url_prefix","https://api.service.example/api/") + "user/verify/confirm";
            HttpPost post = new HttpPost(url);
            HttpParams httpParameters = new BasicHttpParams();
            // timeout_connection is stored as a string of seconds, parsed in base 10 and converted
            // to milliseconds; the default "10" gives 10000 ms.
            int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // The read timeout is fixed at 10 seconds, whatever the configuration says.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient client = new DefaultHttpClient(httpParameters);
            JSONObject json = new JSONObject();
            DeviceUtil device = new DeviceUtil(mActivity);
            try
            {
                // The body looks like {"udid":…, "deviceModel":…, "reply":1}.
                json.put("udid", device.getDeviceId());
                json.put("deviceModel", device.getDeviceName());
                json.put("reply",mReply);
                StringEntity params = new StringEntity(json.toString(), "UTF-8");
                post.setHeader("Content-Type", "application/json");
                // Missing uid or token values are sent as empty strings, not left out.
                post.setHeader("uid", user_prefs.getString("uid", ""));
                post.setHeader("access-token", token_prefs.getString("accessToken", ""));
                post.setHeader("app-version", AppInfo.getVersion(mActivity));
                Log.d(TAG, "Content-Type:application/json");
                Log.d(TAG, "uid:"+user_prefs.getString("uid", ""));
                // The token value is masked in the log while the other headers are logged as sent.
                Log.d(TAG, "access-token:<hidden>");
                Log.d(TAG, "app-version:" + AppInfo.getVersion(mActivity));
                post.setEntity(params);
                Log.d(TAG, json.toString());
                HttpResponse response = client.execute(post);
                if(response != null)
                {
                    InputStream is = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try
                    {
                        // Lines are joined without separators, which is harmless for a JSON body.
                        while ((line = reader.readLine()) != null)
                        {
                            sb.append(line);
                        }
                    }
                    catch(IOException e)
                    {
                        // A read error is only printed; whatever text was read is still parsed
                        // below, and invalid JSON ends up in the JSONException branch.
                        e.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            is.close();
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    Log.d(TAG, sb.toString());
                    String result = sb.toString();
                    JSONObject jsonResult = new JSONObject(result);
                    // The code is compared as a string; if it is missing, getString throws
                    // JSONException and the request counts as failed.
                    if(jsonResult.getString("code").equals("0"))
                    {
                        if(mReply == 1)
                        {
                            goToVerify = true;
                        }
                    }
                    else
                    {
                        fail = true;
                        // "99" is treated as a rejected session, which onPostExecute handles by
                        // clearing the stored user data.
                        if(jsonResult.getString("code").equals("99"))
                        {
                            accessDenied = true;
                        }
                    }
                }
                else
                {
                    fail = true;
                    Log.d(TAG, "Response null");
                }
            }
            catch(ConnectTimeoutException e)
            {
                fail = true;
                Log.d(TAG, "ConnectTimeoutException error");
            }
            catch(SocketTimeoutException e)
            {
                fail = true;
                Log.d(TAG, "SocketTimeoutException error");
            }
            catch(IOException e)
            {
                fail = true;
                Log.d(TAG, "IOException error");
            }
            catch(JSONException e)
            {
                fail = true;
                Log.d(TAG, "JSONException error");
            }
            finally
            {
                // Shutting down in finally releases the connection on success and on every caught
                // failure.
                client.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            PromptUserDialog.stopProgressDialog();
            // A success without goToVerify only dismisses the dialog and leaves the user on this
            // screen.
            if(!fail)
            {
                if(goToVerify)
                {
                    // Verification is opened only if the origin marker is saved; if the commit
                    // fails, the user stays on this screen without any message.
                    if(revised_prefs.edit().putString("revised_email_verification_from", "SetupProfileConfirmation").commit())
                    {
                        Intent verifyEmailIntent = new Intent(SetupProfileConfirmation.this, SetupEmailVerification.class);
                        Bundle slideFromRightAnimation = ActivityOptions.makeCustomAnimation(
                                SetupProfileConfirmation.this.getApplicationContext(),
                                R.anim.anim_show_second_activity_from_right,
                                R.anim.anim_hide_first_activity_to_left).toBundle();
                        mActivity.startActivity(verifyEmailIntent, slideFromRightAnimation);
                        mActivity.finish();
                    }
                }
            }
            else
            {
                if(accessDenied)
                {
                    // Only the Users and revisedLoginTempValues files are cleared; config and
                    // token preferences are left as they are.
                    user_prefs.edit().clear().commit();
                    revised_prefs.edit().clear().commit();
                    Toast.makeText(SetupProfileConfirmation.this.getApplicationContext(),
                            SetupProfileConfirmation.this.getResources().getString(R.string.invalid_access_toast),
                            Toast.LENGTH_LONG).show();
                    // Registration starts without the slide animation used for the other
                    // transitions.
                    Intent reg_intent = new Intent(SetupProfileConfirmation.this.getApplicationContext(), RegisterScreens.class);
                    SetupProfileConfirmation.this.startActivity(reg_intent);
                    SetupProfileConfirmation.this.finish();
                }
                else
                {
                    // Timeouts, I/O errors, bad JSON and non-99 codes all end here; the screen
                    // stays open, so the user can press yes again.
                    PromptUserDialog.generalInformDialog(mActivity, getResources().getString(R.string.network_error_toast));
                }
            }
        }
    }
}
