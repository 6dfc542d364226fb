/*
 * Runs the profile step of registration: the user types a name and email, may pick and crop a
 * picture, and OK validates the form and starts one upload task. When the launching intent sets
 * "FromDeclineConfirmation", the inner PostVerifyConfirmationAndSetupProfile task is used;
 * otherwise PostProfile is. State is shared through SharedPreferences: "Users" holds msisdn, uid,
 * client and email, "revisedLoginTempValues" flags revised login mode, and "config" and "token"
 * supply the server prefix, timeout and access token. The inner task chains to PostPicture or
 * PostToken on success; completeAndStartHomeScreen and backToLoginScreen end the screen toward
 * HomeScreen or RegisterScreens.
 */
package view;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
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

import util.AppInfo;
import util.DeviceUtil;
import util.ImagePicker;
import util.NetworkUtil;
import util.PostPicture;
import util.PostProfile;
import util.PostToken;
import util.PromptUserDialog;
import util.UserInfo;
import util.ValidationUtil;

public class SetupProfile extends AppCompatActivity {

    private static final String TAG = "setup-profile";
    /**
     * Four preference files; backToLoginScreen clears user_prefs and revised_prefs, and the inner
     * task reads token_prefs through the outer instance.
     */
    private SharedPreferences user_prefs, config_prefs, token_prefs, revised_prefs;
    private EditText et_name;
    private EditText et_email;
    private ImageView icon_profile;
    private TextView display_phone_num, add_pic_hint;
    private Toolbar mToolbar;
    private Button btn_recover_account, btn_ok;
    /**
     * Filled by setMSISDN from "Users"; stays empty when nothing is stored, so the screen then
     * shows only "+".
     */
    private String msisdn = "";
    /**
     * Passed unchanged to both upload tasks; nothing in this class reassigns it.
     */
    private int role = 5; // Default role
    /**
     * Set only when a crop returns a non-null bitmap; otherwise stays null.
     */
    private Bitmap mBitmap;
    /**
     * Becomes true as soon as a pick succeeds, before the crop result arrives, and selects
     * PostPicture over PostToken after the inner task succeeds.
     */
    private boolean mChangePic = false;
    /**
     * Read once in onCreate; decides both whether the revised-login flags are written and which
     * upload task OK starts.
     */
    private boolean fromSetupProfileConfirmation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_profile);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_registration_setup));
        btn_recover_account = (Button) findViewById(R.id.btn_recover_account);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        icon_profile = (ImageView) findViewById(R.id.icon_profile);
        et_name = (EditText) findViewById(R.id.et_name);
        et_email = (EditText) findViewById(R.id.et_email);
        display_phone_num = (TextView) findViewById(R.id.display_phone_num);
        add_pic_hint = (TextView) findViewById(R.id.add_pic_hint);

        user_prefs = getSharedPreferences("Users", MODE_PRIVATE);
        config_prefs = getSharedPreferences("config", 0);
        token_prefs = getSharedPreferences("token", 0);
        revised_prefs = getSharedPreferences("revisedLoginTempValues", MODE_PRIVATE);

        // Defaults to false when the extra is absent.
        fromSetupProfileConfirmation = getIntent().getBooleanExtra("FromDeclineConfirmation", false);

        if (fromSetupProfileConfirmation) {
            Log.d(TAG, "From SetupProfileConfirmation: Reply NO");
        } else {
            Log.d(TAG, "Not From SetupProfileConfirmation.");
            // Mark revised login mode
            if (!revised_prefs.edit().putBoolean("revised_login_mode", true).commit() ||
                    !revised_prefs.edit().putString("revised_login_from", "SetupProfile").commit()) {
                // Reached when either commit reports failure; because of ||, the second commit is
                // skipped when the first one fails.
                Log.d(TAG, "Something went wrong in SetupProfile onCreate() .");
                finish();
            }
        }

        setSupportActionBar(mToolbar);

        // Must run before the next line builds the displayed number, e.g. a stored "6012345"
        // displays as "+6012345".
        setMSISDN();
        display_phone_num.setText("+" + msisdn);
        et_email.setText(UserInfo.getEmail(getApplicationContext()));

        btn_recover_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent recoverUserIntent = new Intent(SetupProfile.this, SetupRecoverEmail.class);
                Bundle slideFromRightAnimation = ActivityOptions.makeCustomAnimation(SetupProfile.this.getApplicationContext(), R.anim.anim_show_second_activity_from_right,
                        R.anim.anim_hide_first_activity_to_left).toBundle();
                SetupProfile.this.startActivity(recoverUserIntent, slideFromRightAnimation);
                // Finishing here keeps this screen out of the back stack behind the recover
                // screen.
                SetupProfile.this.finish();
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name must be non-blank after trimming and the email must pass
                // ValidationUtil; both fields are re-read and trimmed each time they are passed
                // on.
                if (!et_name.getText().toString().trim().equals("") && ValidationUtil.isValidEmail(et_email.getText().toString().trim())) {
                    if (NetworkUtil.hasInternet(SetupProfile.this)) {
                        if (fromSetupProfileConfirmation) {
                            // The reply value sent to the server is fixed at 0 on this path.
                            new PostVerifyConfirmationAndSetupProfile(SetupProfile.this, 0, et_name.getText().toString().trim(),
                                    et_email.getText().toString().trim(), role, mBitmap, mChangePic).execute();
                        } else {
                            new PostProfile(SetupProfile.this, SetupProfile.this, et_name.getText().toString().trim(),
                                    et_email.getText().toString().trim(), role, mBitmap, msisdn, mChangePic).execute();
                        }
                    } else {
                        Toast.makeText(SetupProfile.this,
                                SetupProfile.this.getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                    }
                } else if (et_name.getText().toString().trim().equals("")) {
                    PromptUserDialog.inputWarningDialog(SetupProfile.this, et_name,
                            SetupProfile.this.getResources().getString(R.string.setup_name_empty_toast));
                } else {
                    PromptUserDialog.inputWarningDialog(SetupProfile.this, et_email,
                            SetupProfile.this.getResources().getString(R.string.invalid_email_toast));
                }
            }
        });

        icon_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(TAG, "On Click Profile Picture.");
                // The picked image comes back through onActivityResult, which starts the crop.
                ImagePicker.pickImage(SetupProfile.this, null);
            }
        });
    }

    @Override
    public void onStart(){ super.onStart(); }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onStop() { super.onStop(); }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Empty body, so the Back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        // Disable BackPressed
    }

    /**
     * Handles a two-stage flow: a successful pick starts a crop, and the crop result supplies the
     * bitmap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        Log.d(TAG, "On Activity Result.");
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // 9162: image picked, 6709: image cropped
        if (resultCode == Activity.RESULT_OK && requestCode == 9162) {
            mChangePic = true;
            //Crop the image
            ImagePicker.beginCrop(this, null, resultCode, imageReturnedIntent);
        }

        else if (requestCode == 6709) {
            Bitmap bitmap = ImagePicker.getImageCropped(this,
                    resultCode, imageReturnedIntent, ImagePicker.ResizeType.FIXED_SIZE, 600);
            if (bitmap != null) {
                mBitmap = bitmap;
                icon_profile.setImageBitmap(mBitmap);
                add_pic_hint.setText(R.string.register_setup_profile_changepic_hint);
                Log.d(TAG, "bitmap picked: " + mBitmap);
            }
        }
    }

    public void setMSISDN() {
        this.msisdn = this.user_prefs.getString("msisdn", "");
    }

    /**
     * Builds a one-element User list, stores it as Gson JSON under "client", saves the email and
     * goes to HomeScreen. It acts only when no "client" is stored yet; otherwise it does nothing.
     * Precondition: "uid" must hold a decimal long, since Long.parseLong throws on "" or other
     * text.
     */
    public void completeAndStartHomeScreen() {
        // Create new user by shared preference
        ArrayList<User> user = new ArrayList<User>();

        if (user_prefs.getString("client", "").equals("")) {
            user.add(new User(et_name.getText().toString(), msisdn, user_prefs.getString("pic_url", ""), 1,
                    Long.parseLong(user_prefs.getString("uid", "")),
                    0, user_prefs.getString("country", ""), 0, AppInfo.getVersion(SetupProfile.this)));

            // Convert object to json
            String newJson = new Gson().toJson(user);

            Log.d(TAG, newJson);

            // The && chain skips later commits once one fails, and navigation happens only if all
            // three succeed; clearing revised_prefs removes the revised-login flags written in
            // onCreate.
            if (user_prefs.edit().putString("client", newJson).commit() &&
                    user_prefs.edit().putString("email", et_email.getText().toString().trim()).commit() &&
                    revised_prefs.edit().clear().commit()) {
                // The result of this commit is not checked.
                user_prefs.edit().putBoolean("autocaptured_email", true).commit();

                Intent intent = new Intent(SetupProfile.this, HomeScreen.class);
                // FLAG_ACTIVITY_CLEAR_TOP makes an existing HomeScreen instance in the task come
                // to the front, with the activities above it removed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Wipes every "Users" value (msisdn, uid, client, email) and the revised-login flags, then
     * restarts registration. The inner task calls it when the server answers code "99".
     */
    public void backToLoginScreen() {
        user_prefs.edit().clear().commit();
        revised_prefs.edit().clear().commit();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_access_toast), Toast.LENGTH_LONG).show();
        Intent reg_intent = new Intent(getApplicationContext(), RegisterScreens.class);
        startActivity(reg_intent);
        finish();
    }

    /**
     * AsyncTask flow: onPreExecute shows a progress dialog, doInBackground posts the profile as
     * JSON and records the outcome in fail and accessDenied, and onPostExecute closes the dialog
     * and chains the next step. The two flags are written on the background thread and read only
     * after it finishes.
     */
    public class PostVerifyConfirmationAndSetupProfile extends AsyncTask<Void, Void, Void> {
        private Activity mActivity;
        private boolean fail = false;
        private boolean accessDenied = false;
        private String TAG = "post-verify-confirm";
        private int mReply;
        private String mName;
        private String mEmail;
        private int mRole;
        private Bitmap mBitmap;
        private boolean mChangePic;
        /**
         * Own handles on the same "Users" and "config" files, opened through the passed activity.
         */
        private SharedPreferences user_prefs;
        private SharedPreferences config_prefs;

        public PostVerifyConfirmationAndSetupProfile(SetupProfile pActivity, int pReply, String name, String email,
                                                     int pRole, Bitmap pBitmap, boolean pChangePic) {
            this.mActivity = pActivity;
            this.mReply = pReply;
            this.mName = name;
            this.mEmail = email;
            this.mRole = pRole;
            this.mBitmap = pBitmap;
            this.mChangePic = pChangePic;
            this.user_prefs = pActivity.getSharedPreferences("Users", MODE_PRIVATE);
            this.config_prefs = pActivity.getSharedPreferences("config", 0);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PromptUserDialog.startProgressDialog(mActivity, SetupProfile.this.getResources().getString(R.string.progress_waiting_dialog_content));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The built-in prefix is used only when "config" has no "url_prefix".
            String url_prefix = config_prefs.getString("url_prefix", "https://api.service.example/svc/");
            // Create http cliet object to send request to server
            HttpPost Request = new HttpPost(url_prefix + "user/verify/confirm");
            HttpParams httpParameters = new BasicHttpParams();
            // The connect timeout is stored as a string of seconds: "15" gives 15000 ms, and the
            // default "10" gives 10000 ms. Non-numeric text throws NumberFormatException, which
            // none of the catch blocks below handles.
            int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // The read timeout is fixed at 10 seconds, whatever the config holds.
            int timeoutSocket = 10 * 1000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient client = new DefaultHttpClient(httpParameters);

            JSONObject json = new JSONObject();
            DeviceUtil device = new DeviceUtil(mActivity);

            try {
                json.put("fname", this.mName);
                // Only a first name is collected, so the last name is always sent empty.
                json.put("lname", "");
                json.put("role", this.mRole);
                json.put("email", this.mEmail);
                json.put("udid", device.getDeviceId());
                json.put("deviceModel", device.getDeviceName());
                json.put("reply", this.mReply);

                // Set json to StringEntity
                StringEntity params = new StringEntity(json.toString(), "UTF-8");

                Request.setHeader("Content-Type", "application/json");
                // Missing uid or token values are sent as empty strings; the token value is kept
                // out of the log.
                Request.setHeader("uid", this.user_prefs.getString("uid", ""));
                Request.setHeader("access-token", token_prefs.getString("accessToken", ""));
                Request.setHeader("app-version", AppInfo.getVersion(mActivity));
                Log.d(TAG, "Content-Type:application/json");
                Log.d(TAG, "uid:" + this.user_prefs.getString("uid", ""));
                Log.d(TAG, "access-token:<hidden>");
                Log.d(TAG, "app-version:" + AppInfo.getVersion(mActivity));
                Request.setEntity(params);
                Log.d(TAG, json.toString());
                // Send request to server and get the response.
                HttpResponse response = client.execute(Request);

                // Reads the whole body line by line and joins the lines without separators before
                // parsing it as a JSON object.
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

                    // A "code" of "0" means success, and the returned uid (a long) replaces the
                    // stored one in string form. Any other code sets fail, and "99" also sets
                    // accessDenied.
                    if (jsonResult.getString("code").equals("0")) {
                        // Store new uid
                        if (this.user_prefs.edit().putString("uid", String.valueOf(jsonResult.getLong("uid"))).commit()) {
                            Log.d(TAG, "Store new uid from server.");
                        }
                    } else {
                        this.fail = true;
                        if (jsonResult.getString("code").equals("99")) {
                            accessDenied = true;
                        }
                    }
                } else {
                    this.fail = true;
                    Log.d(TAG, "Response null");
                }
            } catch (ConnectTimeoutException e) {
                this.fail = true;
                Log.d(TAG, "ConnectTimeoutException error");
            } catch (SocketTimeoutException e) {
                this.fail = true;
                Log.d(TAG, "SocketTimeoutException error");
            } catch (IOException e) {
                this.fail = true;
                Log.d(TAG, "IOException error");
            } catch (JSONException e) {
                this.fail = true;
                Log.d(TAG, "JSONException error");
            } finally {
                // Runs on every path, so the client's connections are released even after an
                // exception.
                client.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PromptUserDialog.stopProgressDialog();
            // On success the next upload depends on whether a new picture was picked: PostPicture
            // sends the bitmap, otherwise PostToken runs.
            if (!this.fail) {
                if (mChangePic) {
                    new PostPicture(mActivity, SetupProfile.this, this.mBitmap).execute();
                } else {
                    new PostToken(mActivity, SetupProfile.this).execute();
                }
            } else {
                // A failure shows the generic network toast, except access denied (code "99"),
                // which sends the user back to registration.
                if (!accessDenied)
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
                else {
                    backToLoginScreen();
                }
            }
        }
    }
}
