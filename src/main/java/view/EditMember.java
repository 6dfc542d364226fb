/*
 * Shows and edits a profile: the signed-in user's own when the "uid" extra is 0 or absent,
 * otherwise a group member loaded from the local FunaDB by that uid. The screen-size bucket picks
 * one of two view sets: on normal screens name and email are edited in separate activities and
 * each change is posted as soon as it comes back, while other sizes edit inline and post
 * everything from a Done button. Own-profile changes go through PostProfile, PostEmail and
 * PostPicture; member nickname changes go through the inner EditMemberInfo task, which may chain
 * PostPicture. The options menu offers reset or logout, delete and subscription info, and result
 * codes 5, 4 and 3 tell the caller about an edit, a delete or a logout. Logout cleanup starts in
 * closeApp, which connects a GoogleApiClient whose onConnected callback cancels alarms, clears
 * stored preferences and the database, removes geofences and finishes.
 */
package view;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Map;

import library.CustomImageDownloader;

import me.leolin.shortcutbadger.ShortcutBadger;

import model.FunaDB;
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

import service.CheckDataAlarmReceiver;
import service.CheckGeofenceService;
import service.GeofenceTransitionsIntentService;
import service.LocationModerator;
import service.RemindLocateMemberReceiver;

import util.AppInfo;
import util.DeleteMember;
import util.GetMemberList;
import util.ImagePicker;
import util.ImageStorage;
import util.NetworkUtil;
import util.PostEmail;
import util.PostLogout;
import util.PostPicture;
import util.PostProfile;
import util.ResetMemberInfo;
import util.SubscriptionValidator;
import util.UserInfo;
import util.ValidationUtil;

/**
 * Implements the GoogleApiClient connection callbacks and ResultCallback<Status> so that the
 * client built in closeApp reports back to onConnected, onConnectionSuspended or
 * onConnectionFailed on this activity, and so that the geofence removal started in onConnected
 * delivers its outcome to onResult, which then disconnects the client.
 */
public class EditMember extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {
    /**
     * Log tag for every message of the activity; the inner EditMemberInfo declares its own TAG
     * with the same text, which shadows this one inside that class.
     */
    private static final String TAG = "edit-member";
    private Toolbar mToolbar;
    private ActionBar actionBar;
    private DisplayImageOptions options;
    /**
     * Two parallel view sets: the "_normal" views, photo_edit_icon and the separators are bound
     * only when screenSize is normal, while et_name, et_email, email_block, icon_profile and
     * btn_done are bound only otherwise, so in each layout the other set stays null and any new
     * code touching a view must test screenSize first.
     */
    private EditText et_name, et_email;
    private TextView et_name_normal, et_email_normal;
    private LinearLayout email_block, email_block_normal;
    private ImageView icon_profile, icon_profile_normal, photo_edit_icon, monthly_basic_vip_badge;
    private TextView tv_mobile, tv_pending;
    private LinearLayout btn_whatsapp_message, btn_phone_call, btn_edit_photo, btn_edit_name, btn_edit_email;
    private Button btn_done;
    private View phone_call_separator, photo_edit_separator, name_edit_separator;
    /**
     * Start as empty strings so that checks such as mPic.equals("") in onCreate pick the default
     * picture instead of failing when no stored "client" JSON supplied values.
     */
    private String mName = "", mEmail = "", mPic = "", mPhone = "", encodedString = "";
    /**
     * Defaults used when nothing overwrites them: mRole is replaced by the stored role in both
     * modes, and mAllow_Edit comes from the "allow_edit" extra, where only 0 switches the screen
     * to read-only.
     */
    private int mRole = 5, mAllow_Edit = 1;
    /**
     * mBitmap holds the latest cropped image from onActivityResult; mChangePic turns true once a
     * pick result arrives, and mChangeEmail turns true when the inline email field is edited.
     * PostProfile receives all three, and EditMemberInfo reads mChangePic and mBitmap to decide
     * whether to chain a picture upload.
     */
    private Bitmap mBitmap;
    private boolean mChangePic = false, mChangeEmail = false;
    /**
     * Request codes for the name and email editor activities; they differ from 9162 and 6709, the
     * codes that onActivityResult routes to ImagePicker, so each result reaches its own branch.
     */
    private static final int EDIT_NAME_REQUEST_CODE = 99;
    private static final int EDIT_EMAIL_REQUEST_CODE = 98;
    /**
     * Member uid from the "uid" extra, with 0 meaning the signed-in user. Besides choosing the
     * mode, it becomes the last path segment of the EditMemberInfo URL and the "edit_member_id"
     * extra returned to the caller.
     */
    private long mPos = 0;
    /**
     * Only compared with SCREENLAYOUT_SIZE_NORMAL: normal screens get the tap-to-edit layout, and
     * every other bucket, small, large or xlarge, gets the inline layout with the Done button.
     */
    private int screenSize;
    /**
     * One handle per preferences file. On logout onConnected clears all of them except
     * config_prefs, token_prefs and admob_prefs, which keep their contents.
     */
    private SharedPreferences user_prefs, location_prefs, config_prefs, sampling_prefs, token_prefs, settings_prefs, geofence_prefs,
            geo_member_settings_server_prefs, geo_service_prefs;
    private SharedPreferences geofence_last_triggered_time, geofence_last_triggered_transition,
            geofence_triggered_id, geofence_triggered_timestamp, geofence_last_check_loc,
            warning_message_prefs, locate_member_phone_prefs, locate_member_name_prefs,
            locate_member_prefs, remind_accept_notis, latest_notis_prefs, pinned_notis_info_prefs,
            admob_prefs, iab_monthly_basic_prefs, iab_pending_monthly_basic_prefs, checkin_share_state_prefs;
    /**
     * Parsed from the "client" preference as a JSON list of User; entry 0 is read as the signed-in
     * user for name, phone, role and uid. It stays null when "client" is empty, yet logout and
     * delete read userList.get(0).
     */
    private ArrayList<User> userList;
    /**
     * Set only in member mode from FunaDB; in own-profile mode it stays null, and the message
     * button that reads it is hidden there.
     */
    private User member;
    /**
     * Created only when the logout confirmation is accepted; closeLogoutDialog and onConnected
     * dismiss it, so both require that confirmation to have run first.
     */
    private ProgressDialog pLogoutDialog;
    private FunaDB db;
    private MenuItem item_subscription, item_reset, item_delete;
    /**
     * Non-null only in own-profile mode, where the subscription receiver is registered; onDestroy
     * tests it for null so that member mode skips unregistering.
     */
    private LocalBroadcastManager updateSubscriptionStateManager;
    /**
     * Filled at logout time from FunaDB and turned into member_id_list, the comma-prefixed uid
     * string sent with PostLogout.
     */
    private ArrayList<User> memberList = new ArrayList<User>();
    private String member_id_list = "";
    /**
     * Null until closeApp builds it; every callback that touches it is reached only through that
     * connection.
     */
    protected GoogleApiClient mGoogleApiClient;
    private ImageLoader imageLoader;

    /**
     * Builds the whole screen in a fixed order: toolbar and menu workaround, preference handles,
     * database and image loader, the view set for the screen size, mode and data from the intent,
     * listeners, phone formatting, picture, then the read-only restrictions, which must come after
     * the listeners they replace.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_member);
        /** configure CustomAction Bar */
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_edit_member));
        setSupportActionBar(mToolbar);
        actionBar = getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        /** Workaround to show overflow menu */
        try {
            // Reflection forces ViewConfiguration's sHasPermanentMenuKey to false so the toolbar
            // shows an overflow button even on devices with a hardware menu key; if the field does
            // not exist or cannot be set, the exception is swallowed and the menu keeps the
            // platform default behaviour.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // ignore
        }

        screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK; // 1: small, 2: normal, 3: large, 4: xlarge
        // Each name is a separate private preferences file; the same names are opened again by the
        // helper classes only if they use identical strings, so renaming one here splits the data.
        user_prefs = getSharedPreferences("Users", Context.MODE_PRIVATE);
        location_prefs = getSharedPreferences("location", Context.MODE_PRIVATE);
        config_prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        sampling_prefs = getSharedPreferences("sampling", Context.MODE_PRIVATE);
        token_prefs = getSharedPreferences("token", Context.MODE_PRIVATE);
        settings_prefs = getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        geofence_prefs = getSharedPreferences("geofencesList", Context.MODE_PRIVATE);
        geo_member_settings_server_prefs = getSharedPreferences("geofence_member_settings_server", Context.MODE_PRIVATE);
        geo_service_prefs = getSharedPreferences("geofenceCreation", Context.MODE_PRIVATE);
        geofence_last_triggered_time = getSharedPreferences("geofenceLastTriggeredTime", Context.MODE_PRIVATE);
        geofence_last_triggered_transition = getSharedPreferences("geofenceLastTriggeredTransition", Context.MODE_PRIVATE);
        geofence_triggered_id = getSharedPreferences("geofenceTriggeredId", Context.MODE_PRIVATE);
        geofence_triggered_timestamp = getSharedPreferences("geofenceTriggeredTimestamp", Context.MODE_PRIVATE);
        geofence_last_check_loc = getSharedPreferences("geofenceLastCheckedLoc", Context.MODE_PRIVATE);
        warning_message_prefs = getSharedPreferences("warningMessageFlag", Context.MODE_PRIVATE);
        locate_member_phone_prefs = getSharedPreferences("remind_locate_member_phone", Context.MODE_PRIVATE);
        locate_member_name_prefs = getSharedPreferences("remind_locate_member_nickname", Context.MODE_PRIVATE);
        locate_member_prefs = getSharedPreferences("remind_locate_member", Context.MODE_PRIVATE);
        remind_accept_notis = getSharedPreferences("remind_accept_member_pushed_notification", Context.MODE_PRIVATE);
        latest_notis_prefs = getSharedPreferences("latest_pushed_notification", Context.MODE_PRIVATE);
        pinned_notis_info_prefs = getSharedPreferences("pinned_notification_info", Context.MODE_PRIVATE);
        admob_prefs = getSharedPreferences("admob_ads", Context.MODE_PRIVATE);
        iab_monthly_basic_prefs = getSharedPreferences("iabMonthlyBasicPackage", Context.MODE_PRIVATE);
        iab_pending_monthly_basic_prefs = getSharedPreferences("iabPendingPostMonthlyBasic", Context.MODE_PRIVATE);
        checkin_share_state_prefs = getSharedPreferences("checkinShareState", MODE_PRIVATE);

        // Local member database, read for a member's details, updated after a nickname change,
        // listed at logout and emptied in onConnected.
        db = new FunaDB(this);

        /** init image loader */
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new CustomImageDownloader(this, 5000, 5000))
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        /** Show debug log */
        SharedPreferences locationPrefs = getSharedPreferences("location", Context.MODE_PRIVATE);
        // Debug aid only: writes every key and value of the "location" file and the current time
        // to the log.
        Map<String, ?> locationAll = locationPrefs.getAll();
        for(Map.Entry<String, ?> entry : locationAll.entrySet()){
            Log.d(TAG, entry.getKey() + ": " + entry.getValue());
        }
        Log.d(TAG, "Current: " + System.currentTimeMillis());
        /** set default display options */
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            icon_profile_normal = (ImageView) findViewById(R.id.icon_profile_normal); // ID: profile picture
            photo_edit_icon = (ImageView) findViewById(R.id.photo_edit_icon); // ID: edit photo icon
            btn_whatsapp_message = (LinearLayout) findViewById(R.id.btn_whatsapp_message); // ID: whatsapp message button
            btn_phone_call = (LinearLayout) findViewById(R.id.btn_phone_call); // ID: phone call button
            btn_edit_photo = (LinearLayout) findViewById(R.id.btn_edit_photo); //ID: edit profile picture
            btn_edit_name = (LinearLayout) findViewById(R.id.btn_edit_name); //ID: edit profile name
            phone_call_separator = (View) findViewById(R.id.phone_call_seperator); //ID: phone call separator
            photo_edit_separator = (View) findViewById(R.id.photo_edit_separator); //ID: edit profile photo separator
            name_edit_separator = (View) findViewById(R.id.name_edit_separator); //ID: edit profile name separator
            et_name_normal = (TextView) findViewById(R.id.et_name_normal); // ID: name
            email_block_normal = (LinearLayout) findViewById(R.id.email_block_normal); // email for myself only
            et_email_normal = (TextView) findViewById(R.id.et_email_normal); // ID: email
            btn_edit_email = (LinearLayout) findViewById(R.id.btn_edit_email); // ID edit email

            // Normal layout shows the picture through RoundedBitmapDisplayer with a corner radius
            // of 10 pixels; both option sets fall back to the default profile drawable while
            // loading, for an empty URI and on failure, and cache in memory and on disk.
            options = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(10))
                    .showImageOnLoading(R.drawable.ic_default_profile)
                    .showImageForEmptyUri(R.drawable.ic_default_profile)
                    .showImageOnFail(R.drawable.ic_default_profile)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        } else {
            et_name = (EditText) findViewById(R.id.et_name); // ID: name
            email_block = (LinearLayout) findViewById(R.id.email_block); // email for myself only
            et_email = (EditText) findViewById(R.id.et_email); // ID: email
            icon_profile = (ImageView) findViewById(R.id.icon_profile); // ID: profile picture
            btn_done = (Button) findViewById(R.id.btn_done); //ID: save all button only
            // Inline layout uses the same fallbacks and caching but draws the picture unrounded.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_default_profile)
                    .showImageForEmptyUri(R.drawable.ic_default_profile)
                    .showImageOnFail(R.drawable.ic_default_profile)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }

        // The subscription badge exists in both layouts; it is shown only by
        // monthlyBasicValidityChecking.
        monthly_basic_vip_badge = (ImageView) findViewById(R.id.monthly_basic_vip_badge);

        Intent intent = getIntent();
        // A missing "uid" extra gives 0, so a caller that passes nothing opens its own profile.
        mPos = intent.getLongExtra("uid", 0);
        // A missing "allow_edit" extra gives 1, so editing is allowed unless the caller passes 0
        // explicitly.
        mAllow_Edit = intent.getIntExtra("allow_edit", 1);
        Log.d(TAG, String.valueOf(mPos));
		/* for user self default 0 */
        if (mPos == 0) {
            // Own-profile mode hides the call and message buttons and shows the email block, which
            // member mode keeps hidden.
            actionBar.setTitle(getResources().getString(R.string.title_edit_profile_self));
            if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                btn_whatsapp_message.setVisibility(View.GONE);
                btn_phone_call.setVisibility(View.GONE);
                phone_call_separator.setVisibility(View.GONE);
                email_block_normal.setVisibility(View.VISIBLE);
            } else {
                email_block.setVisibility(View.VISIBLE);
            }
            // Checks the subscription only when the user's country is in the comma-separated list
            // from config (a built-in list when the key is absent) and the admob count exceeds 20;
            // a count of 21 passes, 20 does not. onCreateOptionsMenu repeats the same test for the
            // menu item.
            if (ValidationUtil.isRemoveAdsAvailableCountry(config_prefs.getString("remove_ads_available_country", "IN,NG,ID,PH"), user_prefs.getString("country", "")) &&
                    admob_prefs.getInt("admob_available_count", 0) > 20) {
                monthlyBasicValidityChecking();
            }

            /** register broadcast receiver */
            updateSubscriptionStateManager = LocalBroadcastManager.getInstance(EditMember.this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("refresh_subscription_state");
            // Registered only in this mode so that a "refresh_subscription_state" local broadcast
            // re-runs monthlyBasicValidityChecking; onDestroy unregisters it.
            updateSubscriptionStateManager.registerReceiver(update_subscription_state_receiver, intentFilter);

            /** init user list */
            String json = user_prefs.getString("client", "");
            Log.d(TAG, json);
            // An empty "client" string skips parsing, leaving mName, mPhone and mPic empty and
            // mRole at 5. The picture comes from the separate "pic_url" key, not from the JSON
            // entry.
            if (!json.equals("")) {
                userList = new Gson().fromJson(json, new TypeToken<ArrayList<User>>() {
                }.getType());
                mName = userList.get(0).getFname();
                Log.d(TAG + " name:", mName);
                mPhone = userList.get(0).getPhone();
                Log.d(TAG + " phone:", mPhone);
                mPic = user_prefs.getString("pic_url", "");
                mRole = userList.get(0).getRole();
                Log.d(TAG + " pic:", mPic);
            }
        } else {
            /** init user list */
            String json = user_prefs.getString("client", "");
            Log.d(TAG, json);
            if (!json.equals("")) {
                // Member mode still parses the stored user list because delete and logout need the
                // signed-in user's uid from entry 0.
                userList = new Gson().fromJson(json, new TypeToken<ArrayList<User>>() {
                }.getType());
            }
            // The member's name, phone, picture and role come from the local database row for
            // mPos, not from the server.
            member = db.get_member(mPos);
            mName = member.getFname();
            mPhone = member.getPhone();
            mPic = member.getPic_url();
            mRole = member.getRole();
        }

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            et_name_normal.setText(mName);
            // The email shown comes from the "email" preference, and UserInfo.getEmail supplies
            // the fallback when that key is absent.
            et_email_normal.setText(user_prefs.getString("email", UserInfo.getEmail(getApplicationContext())));
            btn_edit_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the current label text as the "Name" extra; the edited name returns
                    // through onActivityResult under EDIT_NAME_REQUEST_CODE and is posted straight
                    // away.
                    final Intent intent = new Intent(EditMember.this, EditProfileName.class);
                    intent.putExtra("Name", et_name_normal.getText());
                    startActivityForResult(intent, EDIT_NAME_REQUEST_CODE);
                }
            });
            btn_edit_email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(EditMember.this, EditProfileEmail.class);
                    intent.putExtra("Email", et_email_normal.getText());
                    startActivityForResult(intent, EDIT_EMAIL_REQUEST_CODE);
                }
            });
            btn_whatsapp_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "whatsapp message onclick");
                    // The stored phone is digits without a plus sign, so "+" is prepended; member
                    // is read here, which works because this button is hidden in own-profile mode.
                    Uri uri = Uri.parse("smsto:+" + member.getPhone());
                    Intent i = new Intent(Intent.ACTION_SENDTO, uri);

                    // Restricting the intent to one package means resolveActivity returns null
                    // when that app is not installed, and the toast is shown instead of the
                    // chooser.
                    i.setPackage("com.whatsapp");
                    if (i.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(i, ""));
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_whatsapp_toast), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            btn_phone_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "phone call onclick");
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // has to place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:+" + mPhone));
                    startActivity(intent);
                }
            });
        } else {
            // The fields are filled before the text watchers are attached, so loading the initial
            // values neither enables Done nor sets mChangeEmail.
            et_name.setText(mName);
            et_email.setText(user_prefs.getString("email", UserInfo.getEmail(getApplicationContext())));
            /** if name changed, save button needs to be enabled */
            et_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Any change to the name, even one that restores the original text, enables
                    // Done.
                    btn_done.setEnabled(true);
                }
            });
            /** if email changed, save button needs to be enabled */
            et_email.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    btn_done.setEnabled(true);
                    // Marks the email as changed so that PostProfile receives mChangeEmail true;
                    // only this watcher ever sets the flag.
                    mChangeEmail = true;
                }
            });
        }

        /** Get mobile number **/
        tv_mobile = (TextView) findViewById(R.id.tv_mobile);
        // Formats the phone for display with libphonenumber.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber swissNumberProto = null;
        try {
            // With a null default region the text must carry its country code, which is why "+" is
            // prepended; a parse failure is only printed and leaves swissNumberProto null.
            swissNumberProto = phoneUtil.parse("+" + mPhone, null);
        } catch (NumberParseException e1) {
            e1.printStackTrace();
        }
        // A parsed and valid number is shown in international format with spaces; an unparseable
        // or invalid one is shown as the raw "+" plus digits.
        if (swissNumberProto != null && phoneUtil.isValidNumber(swissNumberProto)) {
            tv_mobile.setText(phoneUtil.format(swissNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        } else {
            tv_mobile.setText("+" + mPhone);
        }

        /** change image */
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // An empty picture name shows the default drawable; otherwise ImageStorage maps the
            // stored name to a local file path, and the edit icon and separator switch to the look
            // used when a picture exists.
            if (mPic.equals("")) {
                icon_profile_normal.setImageResource(R.drawable.ic_default_profile_picture);
            } else {
                imageLoader.displayImage("file://" + ImageStorage.getImagePath(mPic), icon_profile_normal, options); // normal
                photo_edit_icon.setImageResource(R.drawable.ic_edit_small); //normal
                photo_edit_separator.setBackgroundColor(Color.WHITE);
            }
            btn_edit_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ImagePicker starts the pick flow; its results come back through
                    // onActivityResult, first for cropping and then for the cropped bitmap.
                    ImagePicker.pickImage(EditMember.this, null);
                }
            });
        } else {
            if (mPic.equals("")) {
                icon_profile.setImageResource(R.drawable.ic_add_photo);
            } else {
                imageLoader.displayImage("file://" + ImageStorage.getImagePath(mPic), icon_profile, options); // normal
            }
            icon_profile.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    ImagePicker.pickImage(EditMember.this, null);
                }
            });
            btn_done.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // Validation order: the trimmed name must be non-empty (so "  " gives the
                    // empty-name toast); own profile then needs a non-empty valid email and a
                    // connection before PostProfile runs, and member mode only needs a connection
                    // before EditMemberInfo runs.
                    mName = et_name.getText().toString().trim();
                    mEmail = et_email.getText().toString().trim();
                    if (mName.length() > 0) {
                        if (mPos == 0) {
                            if (mEmail.length() > 0 && ValidationUtil.isValidEmail(mEmail)) {
                                if (NetworkUtil.hasInternet(getApplicationContext())) {
                                    // PostProfile receives the picked bitmap and both change
                                    // flags, so one tap sends name, email and picture together.
                                    new PostProfile(EditMember.this, EditMember.this, mName, mEmail, mRole, mBitmap, mPhone, mChangePic, mChangeEmail).execute();
                                } else {
                                    Toast.makeText(EditMember.this, getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                                }
                            } else if (mEmail.length() == 0) {
                                Toast.makeText(EditMember.this, getResources().getString(R.string.empty_email_toast), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(EditMember.this, getResources().getString(R.string.invalid_email_toast), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (NetworkUtil.hasInternet(getApplicationContext())) {
                                // Only the nickname is posted; if mChangePic is set,
                                // EditMemberInfo chains the picture upload after the nickname
                                // succeeds.
                                new EditMemberInfo(mName, mPic).execute();
                            } else {
                                Toast.makeText(EditMember.this, getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(EditMember.this, getResources().getString(R.string.empty_name_toast), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        tv_pending = (TextView) findViewById(R.id.tv_pending);
        Log.d(TAG, "allow" + mAllow_Edit);
        // Only an explicit 0 makes the screen read-only: the pending notice appears and the edit
        // and contact controls are removed or disabled. This runs after the listeners were
        // attached, so it replaces them.
        if (mAllow_Edit == 0) {
            // not allow edit
            tv_pending.setVisibility(View.VISIBLE);
            if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                btn_whatsapp_message.setVisibility(View.GONE);
                btn_phone_call.setVisibility(View.GONE);
                btn_edit_photo.setVisibility(View.GONE);
                btn_edit_name.setVisibility(View.GONE);
                phone_call_separator.setVisibility(View.GONE);
                photo_edit_separator.setVisibility(View.GONE);
                name_edit_separator.setVisibility(View.GONE);
                // Gives the avatar a listener that does nothing, so tapping it no longer opens the
                // picker.
                icon_profile_normal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });    // not allow edit / change image
            } else {
                // Clearing the Done listener means even a visibly enabled button cannot post
                // anything.
                icon_profile.setOnClickListener(null);    // not allow edit
                et_name.setFocusable(false);
                et_name.setClickable(false);
                et_name.setEnabled(false);
                btn_done.setOnClickListener(null);    // not allow edit
            }
        } else {
            // allow edit
            tv_pending.setVisibility(View.INVISIBLE);
            if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                // When editing is allowed, the avatar itself opens the picker as well as
                // btn_edit_photo.
                icon_profile_normal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImagePicker.pickImage(EditMember.this, null);
                    }
                });
            }
        }

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // open the email editor directly when requested by the caller
            Intent callerIntent = getIntent();
            // A true "EditEmail" extra opens the email editor straight away; this happens only in
            // the normal layout, the only one that has that editor.
            if (callerIntent.getBooleanExtra("EditEmail", false)) {
                Intent editEmailIntent = new Intent(this, EditProfileEmail.class);
                editEmailIntent.putExtra("Email", et_email_normal.getText());
                startActivityForResult(editEmailIntent, EDIT_EMAIL_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() has been called.");
        // unregister broadcast receiver
        if (updateSubscriptionStateManager != null) {
            // Unregisters only when onCreate registered, which happens in own-profile mode alone.
            updateSubscriptionStateManager.unregisterReceiver(update_subscription_state_receiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Branch order matters: 9162 with RESULT_OK marks the picture as changed and hands the
        // result to ImagePicker.beginCrop, whose own result comes back here under 6709.
        if (resultCode == RESULT_OK && requestCode == 9162) {
            mChangePic = true;
            ImagePicker.beginCrop(this, null, resultCode, imageReturnedIntent);
        } else if (requestCode == 6709) {
            // The 6709 branch runs for any result code; the cropped bitmap, resized to a fixed
            // 600, is kept only when the returned intent is non-null.
            Bitmap bitmap = ImagePicker.getImageCropped(this, resultCode, imageReturnedIntent, ImagePicker.ResizeType.FIXED_SIZE, 600);
            if (imageReturnedIntent != null) {
                mBitmap = bitmap;
                Log.d(TAG, "bitmap picked: " + bitmap);
                if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    // Normal layout uploads the picture at once with PostPicture; the inline
                    // layout only previews it and enables Done, leaving the upload to the Done
                    // handler.
                    new PostPicture(this, this, mBitmap, mPos, mName).execute();
                } else {
                    icon_profile.setImageBitmap(bitmap);
                    btn_done.setEnabled(true);
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == EDIT_NAME_REQUEST_CODE) {
            Log.d(TAG, "Process to update profile name now");
            // Reads the edited name returned by the name editor; a RESULT_OK without that intent
            // would make this line fail.
            mName = imageReturnedIntent.getStringExtra("Name");
            if (mPos == 0) {
                if (NetworkUtil.hasInternet(getApplicationContext())) {
                    // Own profile: only the name changes here, so the email is empty, the bitmap
                    // null and both change flags false.
                    new PostProfile(this, this, mName, "", mRole, null, mPhone, false, false).execute();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (NetworkUtil.hasInternet(getApplicationContext())) {
                    // Cleared so that EditMemberInfo's onPostExecute takes the local nickname
                    // update path instead of chaining a picture upload from an earlier pick.
                    mChangePic = false;
                    new EditMemberInfo(mName, mPic).execute();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == EDIT_EMAIL_REQUEST_CODE) {
            Log.d(TAG, "Process to update profile email now");
            mEmail = imageReturnedIntent.getStringExtra("Email");
            if (NetworkUtil.hasInternet(getApplicationContext())) {
                // The returned address is posted alone with PostEmail; the label is refreshed
                // through updateToChangeProfileEmail.
                new PostEmail(this, this, mEmail, null, false).execute();
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Cancelled editor results and unrelated request codes fall through to the default
            // handling.
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.edit_member, menu);
        // monthlyBasicValidityChecking calls invalidateOptionsMenu, which runs this method again,
        // so the visibility set here must be recomputed from preferences each time.
        item_subscription = menu.findItem(R.id.action_get_subscription_info);
        item_reset = menu.findItem(R.id.action_reset);
        item_delete = menu.findItem(R.id.action_delete);

        if (mPos == 0) {
            // In own-profile mode the reset item becomes logout and delete is hidden; member mode
            // keeps the inflated titles and visibility.
            item_reset.setTitle(getResources().getString(R.string.menu_logout_item));
            item_delete.setVisible(false);
            if (ValidationUtil.isRemoveAdsAvailableCountry(config_prefs.getString("remove_ads_available_country", "IN,NG,ID,PH"), user_prefs.getString("country", "")) &&
                    admob_prefs.getInt("admob_available_count", 0) > 20) {
                item_subscription.setVisible(true);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones no case handles.
        super.onOptionsItemSelected(item);
        // Handle your other action bar items...
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_get_subscription_info:
                Intent i = new Intent(this, Subscription.class);
                startActivity(i);
                break;
            case R.id.action_reset:
                // For a member, reset is confirmed in a dialog and then runs ResetMemberInfo for
                // mPos; without a connection only a toast appears.
                if (mPos != 0) {
                    if (NetworkUtil.hasInternet(getApplicationContext())) {
                        new MaterialDialog.Builder(this)
                                .title(getResources().getString(R.string.reset_confirm_dialog_title))
                                .content(getResources().getString(R.string.reset_confirm_dialog_content))
                                .cancelable(true)
                                .positiveText(getResources().getString(R.string.yes_dialog_action))
                                .negativeText(getResources().getString(R.string.no_dialog_action))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        new ResetMemberInfo(EditMember.this, EditMember.this, mPos).execute();
                                    }
                                })
                                .show();

                    } else {
                        Toast.makeText(this, getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Own profile: this item is logout, confirmed in a dialog that shows the
                    // user's name.
                    if (NetworkUtil.hasInternet(this)) {
                        MaterialDialog exitDialog = new MaterialDialog.Builder(this)
                                .title(getResources().getString(R.string.logout_confirm_dialog_title))
                                .customView(R.layout.custom_login_dialog, false)
                                .cancelable(true)
                                .positiveText(getResources().getString(R.string.yes_dialog_action))
                                .negativeText(getResources().getString(R.string.no_dialog_action))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        // The progress dialog cannot be cancelled by the user; it
                                        // stays until closeLogoutDialog or onConnected dismisses
                                        // it.
                                        pLogoutDialog = new ProgressDialog(EditMember.this);
                                        pLogoutDialog.setMessage(getResources().getString(R.string.progress_loggingout_dialog_content));
                                        pLogoutDialog.setCancelable(false);
                                        pLogoutDialog.show();

                                        // Builds the uid list of members whose state is 1, each
                                        // prefixed by a comma: members 12 (state 1), 20 (state 0)
                                        // and 30 (state 1) give ",12,30", and no qualifying
                                        // members give "".
                                        member_id_list = "";
                                        memberList = db.get_members();
                                        if (!memberList.isEmpty()) {
                                            for (User member : memberList) {
                                                if (member.getState() == 1) {
                                                    member_id_list = member_id_list.concat("," + String.valueOf(member.getUid()));
                                                }
                                            }
                                        }
                                        String uid = String.valueOf(userList.get(0).getUid());
                                        new PostLogout(EditMember.this, EditMember.this, uid, member_id_list).execute();
                                    }
                                })
                                .show();
                        // The custom view exists once the dialog is shown, so its title and
                        // description are filled afterwards with the name and the confirmation
                        // text.
                        TextView title = (TextView) exitDialog.findViewById(R.id.tv_title);
                        title.setText(mName);
                        TextView description = (TextView) exitDialog.findViewById(R.id.tv_description);
                        description.setText(getResources().getString(R.string.logout_confirm_dialog_content));
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.action_delete:
                if (NetworkUtil.hasInternet(getApplicationContext())) {
                    MaterialDialog exitDialog = new MaterialDialog.Builder(this)
                            .title(getResources().getString(R.string.delete_confirm_dialog_title))
                            .customView(R.layout.custom_login_dialog, false)
                            .cancelable(true)
                            .positiveText(getResources().getString(R.string.yes_dialog_action))
                            .negativeText(getResources().getString(R.string.no_dialog_action))
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // Delete is hidden in own-profile mode, so mPos here is a
                                    // member uid; the signed-in user's uid from entry 0 is sent
                                    // with it.
                                    new DeleteMember(EditMember.this, EditMember.this, userList.get(0).getUid(), mPos).execute();
                                }
                            })
                            .show();
                    TextView title = (TextView) exitDialog.findViewById(R.id.tv_title);
                    title.setText(mName);
                    TextView description = (TextView) exitDialog.findViewById(R.id.tv_description);
                    description.setText(getResources().getString(R.string.delete_confirm_dialog_content));
                } else {
                    Toast.makeText(this, getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * State 1 shows the badge; state 2 and any other value hide it. The validator is queried a
     * second time when the first value is not 1.
     */
    private void monthlyBasicValidityChecking() {
        SubscriptionValidator mSubscriptionValidator = new SubscriptionValidator(this);
        // Subscribed
        if (mSubscriptionValidator.getMonthlyBasicSubscriptionState() == 1) {
            monthly_basic_vip_badge.setVisibility(View.VISIBLE);
            Log.d(TAG, "Subscription State: Subscribed");
        }
        // No Subscribed
        else if (mSubscriptionValidator.getMonthlyBasicSubscriptionState() == 2) {
            Log.d(TAG, "Subscription State: No Subscribed");
            monthly_basic_vip_badge.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "Subscription State: Unknown");
            monthly_basic_vip_badge.setVisibility(View.GONE);
        }
        // Rebuilds the options menu so the subscription item follows the latest state.
        invalidateOptionsMenu();
    }

    /**
     * helper to retrieve the path of an image URI
     */
    private String getPath(Uri uri) {
        // Queries the content resolver for the media DATA column of the given URI, moves to the
        // first row and returns that column's string.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Posts a member's new nickname to the server in the background and, on success, either chains
     * the picture upload or updates the local database. It uses the outer activity's mPos,
     * user_prefs, token_prefs, mChangePic, mBitmap and db, while its own mName and mPic shadow the
     * outer fields.
     */
    public class EditMemberInfo extends AsyncTask<Void, Void, Void> {

        protected static final String TAG = "edit-member";
        /**
         * Set on any non-200 status, a non-"0" code, a timeout, an I/O error or a JSON error;
         * onPostExecute reads it to choose between success handling and the network error toast.
         */
        private boolean fail = false;
        private String mName, mPic;
        private SharedPreferences config_prefs;

        public EditMemberInfo(String Name, String picUrl) {
            mName = Name;
            mPic = picUrl;
            config_prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Server prefix from config plus "group/member/" and the member uid: mPos 42 gives the
            // prefix followed by "group/member/42".
            HttpPost post = new HttpPost(config_prefs.getString("url_prefix", "https://api.service.example/V.0.3.3/") + "group/member/" + mPos);
            HttpParams httpParameters = new BasicHttpParams();
            // "timeout_connection" is read as base-10 seconds and turned into milliseconds: the
            // default "10" gives 10000 ms, "15" gives 15000 ms.
            int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // The read timeout is fixed at 10000 ms regardless of config.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient client = new DefaultHttpClient(httpParameters);

            JSONObject json = new JSONObject();
            try {
                // Only "nick" goes into the body; the picture name passed to the constructor is
                // not sent.
                json.put("nick", mName);
                post.setHeader("Content-type", "application/json");
                // Identifies the caller with the stored uid, access token and app version headers.
                post.setHeader("uid", user_prefs.getString("uid", ""));
                post.setHeader("access-token", token_prefs.getString("accessToken", ""));
                post.setHeader("app-version", AppInfo.getVersion(getApplicationContext()));
                Log.d(TAG, AppInfo.getVersion(getApplicationContext()));

                StringEntity params = new StringEntity(json.toString(), "UTF-8");
                post.setEntity(params);
                Log.d(TAG, json.toString());

                HttpResponse response = client.execute(post);
                // Only status 200 counts as delivered; a null response or any other status sets
                // fail without reading the body.
                if (response != null && response.getStatusLine().getStatusCode() == 200) {
                    InputStream is = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        // Lines are joined with "\n" and the whole text is trimmed before parsing,
                        // so trailing newlines do not affect the JSON.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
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
                    // Success needs a "code" field equal to "0"; a missing field throws
                    // JSONException, which also sets fail.
                    if (!jObject.getString("code").equals("0")) {
                        fail = true;
                    }
                } else {
                    fail = true;
                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                fail = true;
            } catch (final IOException e) {
                fail = true;
            } catch (JSONException e) {
                fail = true;
                e.printStackTrace();
            } finally {
                // Runs on every path so the client's connections are released even after a timeout
                // or error.
                client.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (fail == false) {
                // With a pending picture, only the upload runs here and the local nickname update
                // below is skipped.
                if (mChangePic) {
                    new PostPicture(EditMember.this, EditMember.this, mBitmap, mPos, mName).execute();
                } else {
                    Log.d(TAG, "start");
                    /** update name in local database */
                    if (db.update_member_nick(mPos, mName)) {
                        Log.d(TAG, "db update success");
                        /** refresh member list */
                        new GetMemberList(EditMember.this).execute();
						/* return result to caller */
                        Intent intent = new Intent();
                        intent.putExtra("edit_member_id", mPos);
                        // Result 5 with "edit_member_id" tells the caller which member changed;
                        // the normal layout stays open with the label updated, the inline layout
                        // finishes.
                        setResult(5, intent);
                        Log.d(TAG, "before finish");
                        if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                            updateToChangeProfileName(mName);
                        } else {
                            finish();
                        }
                    } else {
                        // The server accepted the change but the local row was not updated, so the
                        // screen stays open with a toast.
                        Toast.makeText(EditMember.this.getApplicationContext(), EditMember.this.getResources().getString(R.string.local_update_failed_toast), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(EditMember.this.getApplicationContext(), EditMember.this.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void closeActivity() {
		/* close activity */
        ArrayList<User> user = new ArrayList<User>();
        // Rewrites entry 0 of the stored "client" JSON with the current name and stored picture
        // name, commits synchronously, returns result 5 and finishes; with no stored "client" it
        // does nothing and the screen stays open.
        String json = user_prefs.getString("client", "");
        if (!json.equals("")) {
            user = new Gson().fromJson(json, new TypeToken<ArrayList<User>>() {
            }.getType());

            user.get(0).setFname(mName);
            user.get(0).setPic_url(user_prefs.getString("pic_url", ""));

            String newJson = new Gson().toJson(user);
            Log.d(TAG, newJson);
            user_prefs.edit().putString("client", newJson).commit();
            /** return result to caller */
            Intent intent = new Intent();
            intent.putExtra("edit_member_id", mPos);
            setResult(5, intent);
            finish();
        }
    }

    /**
     * Method to get profile info to update after profile has being modified
     */
    public void updateLocDetailsProfile() {
        /** update stored profile */
        ArrayList<User> user = new ArrayList<User>();
        // Same update of the stored "client" entry and result 5 as closeActivity, but the activity
        // stays open.
        String json = user_prefs.getString("client", "");
        if (!json.equals("")) {
            user = new Gson().fromJson(json, new TypeToken<ArrayList<User>>() {
            }.getType());

            user.get(0).setFname(mName);
            user.get(0).setPic_url(user_prefs.getString("pic_url", ""));

            String newJson = new Gson().toJson(user);
            Log.d(TAG, newJson);
            user_prefs.edit().putString("client", newJson).commit();
            /** return result to caller */
            Intent intent = new Intent();
            intent.putExtra("edit_member_id", mPos);
            setResult(5, intent);
        }
    }

    public void updateToChangeProfilePicture(String picUrl) {
        /** update file picture */
        imageLoader.displayImage("file://" + ImageStorage.getImagePath(picUrl), icon_profile_normal, options); // normal
    }

    public void updateToChangeProfileEmail(String email) {
        /** update email address */
        et_email_normal.setText(email);
    }

    public void updateToChangeProfileName(String name) {
        /** update name */
        et_name_normal.setText(name);
    }

    public void deleteMember(String id) {
        // Shows the deletion toast with the member's name, returns result 4 with the id as a
        // string extra, and finishes.
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.delete_member_toast, mName), Toast.LENGTH_SHORT).show();

        Intent intent = new Intent();
        intent.putExtra("delete_member_id", id);
        setResult(4, intent);
        finish();
    }

    private BroadcastReceiver update_subscription_state_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the "refresh_subscription_state" action triggers the badge and menu refresh.
            if (action != null && action.equals("refresh_subscription_state")) {
                Log.d(TAG, "received refresh_subscription_state intent");
                monthlyBasicValidityChecking();
            }
        }
    };

    public void closeLogoutDialog() {
        // Assumes the logout progress dialog was created by the logout confirmation.
        if (pLogoutDialog.isShowing()) {
            pLogoutDialog.dismiss();
        }
    }

    public void closeApp() {
        // Builds a client with the location API and connects asynchronously; the cleanup happens
        // in onConnected, while a failed connection only shows a toast and leaves stored data as
        // it was.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * The code in this method executes whenever GoogleApiClient has successfully connected.
     *
     * @param bundle
     */
    @Override
    public void onConnected(Bundle bundle) {
        /*Stop auto-checkin service*/
        Log.d(TAG, "stop check geofence service");
        // First stops the running geofence check service so it cannot act during cleanup.
        stopService(new Intent(this, CheckGeofenceService.class));
        // Stop auto-checkin alarm service
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, new Intent(getApplicationContext(), CheckDataAlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
        // Cancels the alarm whose PendingIntent matches this service intent for
        // CheckDataAlarmReceiver with request code 1.
        AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        alarm.cancel(pendingIntent);
        Log.d(TAG, "Logout, cancel auto-checkin alarm");

        /*Remove locate member settings*/
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancels the LocationModerator broadcast alarm registered under request code 9.
        PendingIntent mAlarmIntent = PendingIntent.getBroadcast(this, 9,
                new Intent(this, LocationModerator.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(mAlarmIntent);

        // Each key of the reminder-phone file is a request code and its value a phone number; the
        // matching nickname comes from the reminder-name file, with "nickname" as fallback. Every
        // reminder alarm is cancelled before these files are cleared below.
        Map<String, ?> prefsCounterMap = locate_member_phone_prefs.getAll();
        Log.d(TAG, "locate member size:" + prefsCounterMap.size());
        for (Map.Entry<String, ?> entry : prefsCounterMap.entrySet()) {
            int requestCode = Integer.parseInt(entry.getKey().toString());
            String name = locate_member_name_prefs.getString(entry.getKey(), "nickname");
            String phoneNum = String.valueOf(entry.getValue());
            Log.d(TAG, "Cancel Request Code: " + requestCode + " - " + name + " - " + phoneNum);
            /** cancel set alarm */
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(this, RemindLocateMemberReceiver.class);
            intent.setAction("com.bradaren.funa.PUSH_REMINDER");
            intent.putExtra("memberPhoneNum", phoneNum);
            intent.putExtra("memberName", name);
            intent.putExtra("reminderRequestCode", requestCode);
            // Rebuilds the reminder's broadcast PendingIntent with the same action, component and
            // request code so that cancel matches the scheduled alarm.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(alarmIntent);
        }

        /** clear all SharedPreferences */
        if(user_prefs.edit().clear().commit() && location_prefs.edit().clear().commit() && sampling_prefs.edit().clear().commit() && settings_prefs.edit().clear().commit() &&
                geofence_prefs.edit().clear().commit() && geo_member_settings_server_prefs.edit().clear().commit() && geo_service_prefs.edit().clear().commit() &&
                geofence_last_triggered_time.edit().clear().commit() && geofence_last_triggered_transition.edit().clear().commit() &&
                geofence_triggered_id.edit().clear().commit() && geofence_triggered_timestamp.edit().clear().commit() &&
                geofence_last_check_loc.edit().clear().commit() && warning_message_prefs.edit().clear().commit() &&
                locate_member_phone_prefs.edit().clear().commit() && locate_member_name_prefs.edit().clear().commit() &&
                locate_member_prefs.edit().clear().commit() && remind_accept_notis.edit().clear().commit() &&
                latest_notis_prefs.edit().clear().commit() && pinned_notis_info_prefs.edit().clear().commit() &&
                iab_monthly_basic_prefs.edit().clear().commit() && iab_pending_monthly_basic_prefs.edit().clear().commit() &&
                checkin_share_state_prefs.edit().clear().commit()){
            // Reached only when every commit returned true; because && stops at the first false
            // commit, the files after it in the chain stay uncleared in that case.
            Log.d(TAG, "Clear all SharedPreferences successfully due to user logout");
        }

		/* remove all users from local database */
        db.removeAll();
        /* reset app badge */
        ShortcutBadger.removeCount(this);

        // Dismissed here because finish follows shortly; the dialog was created by the logout
        // confirmation.
        if(pLogoutDialog.isShowing()){
            pLogoutDialog.dismiss();
        }

        /** Remove geofence */
        LocationServices.GeofencingApi.removeGeofences(
                mGoogleApiClient,
                PendingIntent.getService(this, 0, new Intent(this, GeofenceTransitionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT)
        ).setResultCallback(this);

        /** return result to caller */
        Intent intent = new Intent();
        // Result 3 tells the caller that logout finished; the activity finishes before geofence
        // removal reports to onResult, which still disconnects the client.
        setResult(3, intent);
        finish();
    }

    /**
     * Provides callbacks for scenarios that result in a suspended connection.
     *
     * @param cause The cause of the suspended connection.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // The connection has been interrupted.
        Toast.makeText(this, getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
        // Shows a network error and disconnects if still connected, so the cleanup in onConnected
        // does not run for this attempt.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Provides callbacks for scenarios that result in a failed connection attempt.
     *
     * @param result A ConnectionResult that can be used for resolving the error.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A problem occurred in setting up the connection to Google APIs.
        Toast.makeText(this, getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
        // A failed connection shows a network error; no cleanup runs, so preferences, database and
        // alarms stay as they were.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onResult(Status status) {
        // Only logs whether geofence removal succeeded, then disconnects the client that closeApp
        // created, ending the logout sequence.
        if (status.isSuccess()) {
            Log.d(TAG, "Geofence deleted success");
        } else {
            Log.d(TAG, "Geofence deleted failed, status:" + status.getStatusMessage());
        }
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }
}
