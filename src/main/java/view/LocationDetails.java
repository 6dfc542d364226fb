/*
 * Shows one stored location on a map with the person's details, status icons and action buttons,
 * either for a family member (any uid other than "0") or for the device's own user (uid "0").
 * onCreate wires the buttons for whichever case applies; for the own user it also registers three
 * local broadcast receivers that drive the check-in sharing flow, and onDestroy unregisters them
 * under the same uid test. onStart loads the CheckIn chosen by the "type" extra, fills every text
 * and icon from it, and ends in displayLocation, which redraws the avatar, the single marker and
 * the camera. Map taps toggle an enlarged, gesture-enabled map through onMapClick. Results from
 * the EditMember screen come back through onActivityResult, which either logs out, closes, or
 * broadcasts a dock refresh.
 */
package view;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bradaren.funa.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.tune.Tune;
import com.tune.TuneEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import library.CustomImageDownloader;

import model.CheckIn;
import model.FunaDB;
import model.User;
import model.UserState;

import util.DeviceUtil;
import util.GetCheckinShare;
import util.GetMemberList;
import util.ImageStorage;
import util.MoveCoordinates;
import util.NetworkUtil;
import util.PostBatchCheckins;
import util.PostCheckinShare;
import util.PostRequestCheckin;
import util.PromptUserDialog;
import util.ValidationUtil;

/**
 * Implements the map click listener so that onMapReady can hand this activity to the map and each
 * tap on the map reaches onMapClick.
 */
public class LocationDetails extends AppCompatActivity implements
        GoogleMap.OnMapClickListener {

    private static final String TAG = "location-details";
    private TextView check_in_custom_msg;
    private Toolbar mToolbar;
    private ActionBar actionBar;
    private TextView tv_name;
    private TextView tv_call;
    private TextView tv_msg;
    private LinearLayout dock_info;
    private LinearLayout share_self_loc_action_dock;
    private LinearLayout checkin_share_btn;
    private TextView checkin_share_btn_text;
    private ImageView checkin_share_btn_image;
    private TextView checkin_share_expiry_info;
    private SharedPreferences checkin_share_state_prefs;
    private LinearLayout upper_action_dock;
    private LinearLayout dock_call;
    private LinearLayout dock_msg;
    private LinearLayout dock_request_checkin;
    private ImageView iv_call;
    private ImageView iv_msg;
    private TextView tv_request_checkin;
    private ImageView iv_request_checkin;
    private LinearLayout dock_info_child;
    private LinearLayout dock_navigate;
    private LinearLayout dock_history;
    private LinearLayout dock_edit;
    private LinearLayout dock_action;
    private TextView user_state_msg;
    private ImageView iv_user;
    /**
     * 0 shows the latest location, 1 a check-in and 2 an SOS; it is read from the "type" extra,
     * defaulting to 0, and picks both which CheckIn row onStart loads and where the timestamp
     * comes from.
     */
    private int type;
    /**
     * Set in onStart and read by the navigate button, refreshUI and the delayed recentre in
     * onMapClick, so those paths rely on onStart having run first.
     */
    private CheckIn obj;
    /**
     * Loaded only when uid is not "0"; every member branch below dereferences it without a null
     * check.
     */
    private User member;
    private UserState userState;
    private MapView mapView;
    private GoogleMap map;
    /**
     * False while the map is small and the action dock is showing; onMapClick flips it on each
     * tap.
     */
    private boolean map_toggle = false;
    /**
     * Taken from the "uid" extra, which callers must supply; "0" stands for the own user, while
     * any other value is parsed as a number for database lookups and for the EditMember extra.
     */
    private String uid;
    /**
     * Filled from the "client" JSON in user_prefs only for the own user, and only its first
     * element's first name is shown.
     */
    private ArrayList<User> userList;
    private DeviceUtil deviceUtil;
    private LocalBroadcastManager mLocalBroadcastManager;
    private SharedPreferences user_prefs;
    private SharedPreferences config_prefs;
    private FunaDB db;
    /**
     * Optional "msg" extra; onStart shows it only for type 1 and only when it is neither empty nor
     * "N/A".
     */
    private String checkinMsg;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * When the "openShareCheckinOption" extra is true, the own-user branch opens the share option
     * dialog as soon as the screen is built.
     */
    private boolean openShareCheckinOption = false;

    /**
     * Request code used for both EditMember launches; onActivityResult ignores every other code.
     */
    protected static final int REFRESH_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loc_details);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_loc_details));

        deviceUtil = new DeviceUtil(this);

        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        actionBar = getSupportActionBar();

        openShareCheckinOption = getIntent().getBooleanExtra("openShareCheckinOption", false);

        // ImageLoader is a process-wide singleton, and it is configured here with
        // CustomImageDownloader before displayLocation first uses it.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).imageDownloader(new CustomImageDownloader(this, 5 * 1000, 5 * 1000)).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // The default profile drawable covers loading, an empty URI and a failed load, and caching
        // in memory and on disk keeps the repeated displayLocation calls from reloading the same
        // avatar file.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_default_profile)
                .showImageForEmptyUri(R.drawable.ic_default_profile)
                .showImageOnFail(R.drawable.ic_default_profile).cacheInMemory(true)
                .cacheOnDisk(true).build();

        // intiatlize database
        db = new FunaDB(this);

        // retrieve preferences
        config_prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        // user_prefs supplies the "client" JSON, "pic_url" and "country";
        // checkin_share_state_prefs supplies the sharing keys read below and in
        // refresh_checkin_share_state_receiver.
        user_prefs = getSharedPreferences("Users", Context.MODE_PRIVATE);
        checkin_share_state_prefs = getSharedPreferences("checkinShareState", Context.MODE_PRIVATE);

        // init LocalBroadCastManager
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // initialize values
        uid = getIntent().getStringExtra("uid");
        // A missing "type" extra falls back to 0, the latest-location view.
        type = getIntent().getIntExtra("type", 0);
        checkinMsg = getIntent().getStringExtra("msg"); // check if msg of checkin available

        // For the own user the data comes from preferences rather than the database; when the
        // "client" JSON is empty, userList keeps its earlier value.
        if(uid.equals("0")){
            String json = user_prefs.getString("client", "");
            if(!json.equals("")) {
                userList = new Gson().fromJson(json, new TypeToken<ArrayList<User>>(){}.getType());
            }
        }  else {
            // Integer.parseInt throws NumberFormatException for a non-numeric uid, so member ids
            // must be plain integers here.
            member = new User();
            member = db.get_member(Integer.parseInt(uid));
        }

        dock_info = (LinearLayout) findViewById(R.id.dock_info);

        // Members get call, message and request-check-in buttons; the own user instead gets the
        // upper dock hidden and the share dock shown.
        if(!uid.equals("0")){

            // initialize call button
            dock_call = (LinearLayout) findViewById(R.id.dock_call);
            dock_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    //pass phone number into the dialer
                    intent.setData(Uri.parse("tel:+" + member.getPhone()));
                    startActivity(intent);
                }
            });

            // initialize message button
            dock_msg = (LinearLayout) findViewById(R.id.dock_msg);
            dock_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same "+" prefix is applied for the SMS URI, and a chooser with an empty
                    // title lets the user pick the messaging app.
                    Uri sms_uri = Uri.parse("sms:+" + member.getPhone());
                    Intent intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
                    //pass phone number into the sms intent
                    startActivity(Intent.createChooser(intent, ""));
                }
            });

            // initialize request check in button
            dock_request_checkin = (LinearLayout) findViewById(R.id.dock_request_checkin);
            dock_request_checkin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The request is posted only with connectivity; the nickname is sent unless it
                    // is "null", "0" or empty, in which case the first name is used, the same rule
                    // onStart uses for the title name.
                    if(NetworkUtil.hasInternet(LocationDetails.this)) {
                        if (!member.getNick().equals("null") && !member.getNick().equals("0") && !member.getNick().equals(""))
                            new PostRequestCheckin(LocationDetails.this, uid, member.getNick()).execute();
                        else
                            new PostRequestCheckin(LocationDetails.this, uid, member.getFname()).execute();
                    } else {
                        Toast.makeText(LocationDetails.this, getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {

            // The member-only call, message and request dock does not apply to the own user.
            upper_action_dock = (LinearLayout) findViewById(R.id.upper_action_dock);
            upper_action_dock.setVisibility(View.GONE);

            // intialize share self location content
            share_self_loc_action_dock = (LinearLayout) findViewById(R.id.share_self_loc_action_dock);
            share_self_loc_action_dock.setVisibility(View.VISIBLE);

            checkin_share_btn = (LinearLayout) findViewById(R.id.checkin_share_btn);
            checkin_share_btn_image = (ImageView) findViewById(R.id.checkin_share_btn_image);
            checkin_share_btn_text = (TextView) findViewById(R.id.checkin_share_btn_text);
            checkin_share_expiry_info = (TextView) findViewById(R.id.checkin_share_expiry_info);

            // register broadcast handler
            Log.d(TAG, "registered all receiver.");
            // These three registrations happen only in the own-user branch, and onDestroy
            // unregisters under the same uid "0" test, which keeps registration and removal
            // paired.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("refresh_checkin_share_state");
            mLocalBroadcastManager.registerReceiver(refresh_checkin_share_state_receiver, intentFilter);

            // All three start-point outcome actions go to one receiver, which tells them apart by
            // action string.
            IntentFilter startPointLocAcquiredIntentFilter = new IntentFilter();
            startPointLocAcquiredIntentFilter.addAction("loc_details_start_point_acquired_success");
            startPointLocAcquiredIntentFilter.addAction("loc_details_start_point_acquired_failed");
            startPointLocAcquiredIntentFilter.addAction("loc_details_start_point_acquired_unexpected_failed");
            mLocalBroadcastManager.registerReceiver(startPointLocAcquiredHandler, startPointLocAcquiredIntentFilter);

            // Both share-launch actions go to launchShareIntentChooserHandler, one opening the
            // chooser at once and one after a notice dialog.
            IntentFilter launchIntentFilter = new IntentFilter();
            launchIntentFilter.addAction("launch_share_url_intent");
            launchIntentFilter.addAction("launch_share_url_intent_with_eta_failed_dialog");
            mLocalBroadcastManager.registerReceiver(launchShareIntentChooserHandler, launchIntentFilter);

            // Sharing counts as active only when the validity state is 1 (an unset key reads as 2)
            // and the stored expiry, in seconds, is later than now in seconds; with an expiry of
            // 5000 and a current time of 4000 seconds the active style is shown.
            if (checkin_share_state_prefs.getInt("checkin_share_validity_state", 2) == 1
                && checkin_share_state_prefs.getLong("checkin_share_expired_timestamp", 0) > (System.currentTimeMillis()/1000)) {
                checkin_share_btn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.checkin_sharing_btn_selector, null));
                checkin_share_btn_image.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.share_checkin_active, null));
                checkin_share_btn_text.setText(getResources().getString(R.string.loc_details_sharing_checkin_button_text));
                checkin_share_btn_text.setTextColor(Color.WHITE);
                checkin_share_btn_text.setTypeface(null, Typeface.NORMAL);

                // The stored start and expiry values are seconds, so they are multiplied by 1000
                // to build millisecond Dates.
                Calendar startedDatetime = Calendar.getInstance();
                startedDatetime.setTime(new Date(checkin_share_state_prefs.getLong("checkin_share_started_timestamp", 0)*1000));
                Calendar expiredDatetime = Calendar.getInstance();
                expiredDatetime.setTime(new Date(checkin_share_state_prefs.getLong("checkin_share_expired_timestamp", 0)*1000));

                // When start and expiry fall on the same day of the month and the same month only
                // times are shown, such as 3:00PM to 5:00PM; otherwise the "(dd-MMM)" day is
                // appended to each time.
                if(startedDatetime.get(Calendar.DAY_OF_MONTH) == expiredDatetime.get(Calendar.DAY_OF_MONTH)
                   && startedDatetime.get(Calendar.MONTH) == expiredDatetime.get(Calendar.MONTH)){
                    SimpleDateFormat sameDateFormat = new SimpleDateFormat("h:mma");
                    checkin_share_expiry_info.setText(getResources().getString(R.string.loc_details_sharing_checkin_info, sameDateFormat.format(startedDatetime.getTime()), sameDateFormat.format(expiredDatetime.getTime())));
                } else {
                    SimpleDateFormat diffDateFormat = new SimpleDateFormat("h:mma (dd-MMM)");
                    checkin_share_expiry_info.setText(getResources().getString(R.string.loc_details_sharing_checkin_info, diffDateFormat.format(startedDatetime.getTime()), diffDateFormat.format(expiredDatetime.getTime())));
                }

                // While sharing is active, the button opens the sharing action dialog with the
                // stored share URL.
                checkin_share_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PromptUserDialog.checkinSharingActionDialog(LocationDetails.this, checkin_share_state_prefs.getString("checkin_share_url", ""));
                    }
                });

            } else {

                // With no stored share URL, GetCheckinShare is started before the inactive styling
                // is applied.
                if(checkin_share_state_prefs.getString("checkin_share_url", "").equals("")){
                    new GetCheckinShare(this).execute();
                }

                // This inactive styling and the active one above are repeated in
                // refresh_checkin_share_state_receiver, so a change to one should be made to both.
                checkin_share_btn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.checkin_share_btn_selector, null));
                checkin_share_btn_image.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.share_checkin_non_active, null));
                checkin_share_btn_text.setText(getResources().getString(R.string.loc_details_share_checkin_button_text));
                checkin_share_btn_text.setTextColor(ContextCompat.getColor(this, R.color.dark_grey));
                checkin_share_btn_text.setTypeface(null, Typeface.BOLD);
                checkin_share_expiry_info.setText("");

                // While sharing is inactive, the button opens the share option dialog instead.
                checkin_share_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PromptUserDialog.checkinShareOptionDialog(LocationDetails.this);
                    }
                });
            }

            // Prompt user with checkin share option if requested by the caller
            if(openShareCheckinOption) {
                // This runs after the button has been styled, so the dialog opens over a screen
                // that already shows the current sharing state.
                PromptUserDialog.checkinShareOptionDialog(this);
            }
        }

        // initialize navigate button
        dock_navigate = (LinearLayout) findViewById(R.id.dock_navigate);
        dock_navigate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens a maps directions URL with obj's latitude and longitude as the
                // destination, using whatever app handles ACTION_VIEW for it.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://maps.google.com/maps?daddr=%f,%f", obj.getLatitude(), obj.getLongitude())));
                startActivity(mapIntent);
            }
        });

        // intialize history button
        dock_history = (LinearLayout) findViewById(R.id.dock_history);
        dock_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The history screen receives the uid under the "members" key.
                Intent intent = new Intent(getApplicationContext(), LocationHistory.class);
                intent.putExtra("members", uid);

                startActivity(intent);
            }
        });

        // intialize edit button
        dock_edit = (LinearLayout) findViewById(R.id.dock_edit);
        dock_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The uid is sent as a long, so "0" becomes 0 for the own user; the result comes
                // back to onActivityResult under REFRESH_REQUEST.
                Intent intent = new Intent(getApplicationContext(), EditMember.class);
                intent.putExtra("uid", Long.parseLong(uid));
                intent.putExtra("allow_edit", "1");

                startActivityForResult(intent, REFRESH_REQUEST);
            }
        });

        dock_action = (LinearLayout) findViewById(R.id.dock_action);

        // Initialize the map
        mapView = (MapView) findViewById(R.id.mapview);
        // A MapView needs its host's lifecycle calls forwarded; this is the onCreate step, and
        // onResume, onPause, onDestroy and onLowMemory below forward the rest.
        mapView.onCreate(savedInstanceState);

        // This callback stores the map in the field that displayLocation and onMapClick use, and
        // it starts with every gesture disabled, which onMapClick later toggles.
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.setOnMapClickListener(LocationDetails.this);

                // prevents from listening to my location indicator
                map.setMyLocationEnabled(false);
                map.setBuildingsEnabled(false);

                // Set map settings
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setAllGesturesEnabled(false);
            }
        });

        // Initializing the maps library here lets BitmapDescriptorFactory be used for the marker
        // icon in displayLocation.
        MapsInitializer.initialize(this);

        // Status bar color
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);

        // A view event is logged to the Facebook SDK on every creation; the Tune event is sent
        // only when Tune has an instance and the stored country is one of those listed.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.newLogger(getApplicationContext()).logEvent("View Location Details");
        if (Tune.getInstance() != null && ValidationUtil.isTuneSDKAvailableCountry("MY,ID,IN,KR", user_prefs.getString("country", ""))) {
            Tune.getInstance().measureEvent(new TuneEvent(getResources().getString(R.string.logging_view_loc_detail)));
            Log.d(TAG, "Logging View Location Details Event");
        } else {
            Log.d(TAG, "Tune is not initialized");
        }
    }

    /**
     * Runs on every start, including the return from EditMember, so obj, the status message and
     * every view below are rebuilt each time.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Change the action bar title
        switch (type) {
            // Type 0 loads the member's latest CheckIn without a timestamp.
            case 0: // latest location
                actionBar.setTitle(getResources().getString(R.string.title_location_details_latest_location));
                obj = db.getCheckIn(uid);

                // Only the first matching state is shown, in this order: uninstalled, logged out,
                // location service off, location sharing off, then offline by checkOffline; when
                // none match the message is hidden.
                if (!uid.equals("0")){
                    userState = db.get_user_state(uid);
                    user_state_msg = (TextView) findViewById(R.id.user_state_msg);
                    if(userState.getUnInstalled() == 1){
                        user_state_msg.setVisibility(View.VISIBLE);
                        user_state_msg.setText(getResources().getString(R.string.user_state_uninstalled_msg));
                    } else if(userState.getLoggedIn() == 0){
                        user_state_msg.setVisibility(View.VISIBLE);
                        user_state_msg.setText(getResources().getString(R.string.user_state_logged_out_msg));
                    } else if (userState.getLocService() == 0){
                        user_state_msg.setVisibility(View.VISIBLE);
                        user_state_msg.setText(getResources().getString(R.string.user_state_loc_service_off_msg));
                    } else if(userState.getShareLoc() == 0){
                        user_state_msg.setVisibility(View.VISIBLE);
                        user_state_msg.setText(getResources().getString(R.string.user_state_loc_share_off_msg));
                    } else if(checkOffline(uid)){
                        user_state_msg.setVisibility(View.VISIBLE);
                        user_state_msg.setText(getResources().getString(R.string.user_state_unavailable_msg));
                    } else {
                        user_state_msg.setVisibility(View.GONE);
                    }
                }
                break;

            // Check-ins are looked up by uid together with the "updated" extra.
            case 1: // checkin
                actionBar.setTitle(getResources().getString(R.string.title_location_details_checkin));
                obj = db.getCheckIn(uid, (getIntent().getStringExtra("updated")));

                // display the message if available
                check_in_custom_msg = (TextView) findViewById(R.id.check_in_custom_msg);
                // A shown message also sets the info child's weight to 2.0 and aligns it to the
                // top, to make room for the text.
                if(checkinMsg != null) {
                    if (!checkinMsg.equals("") && !checkinMsg.equals("N/A")) {
                        check_in_custom_msg.setVisibility(View.VISIBLE);
                        check_in_custom_msg.setPadding(2,0,2,2);
                        check_in_custom_msg.setText(checkinMsg);

                        dock_info_child = (LinearLayout) findViewById(R.id.dock_info_child);
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
                        dock_info_child.setLayoutParams(param);
                        dock_info_child.setGravity(Gravity.TOP);
                    }
                }
                break;

            // SOS uses the same lookup as a check-in but shows no message; any other type leaves
            // obj as it was.
            case 2: // sos
                actionBar.setTitle(getResources().getString(R.string.title_location_details_sos));
                obj = db.getCheckIn(uid, (getIntent().getStringExtra("updated")));
                break;
        }

        // Name
        tv_name = (TextView) findViewById(R.id.tv_name);
        // Members show their nickname unless it is "null", "0" or empty; the own user shows the
        // first name of the first entry in userList.
        if(!uid.equals("0")){
            if (!member.getNick().equals("null") && !member.getNick().equals("0") && !member.getNick().equals(""))
                tv_name.setText(member.getNick());
            else
                tv_name.setText(member.getFname());
        } else
            tv_name.setText(userList.get(0).getFname());

        // Address
        TextView tv_address = (TextView) findViewById(R.id.tv_address);
        // Without a usable route the full address string is shown; otherwise the non-empty parts
        // are joined, so route "Main Rd", sublocality "", city "Town" and state "North" give "Main
        // Rd, Town, North".
        if(obj.getRoute().equals("null") || obj.getRoute().equals("")){
            tv_address.setText(obj.getAddress());
        } else {
            ArrayList<String> address = new ArrayList<>();
            if(!obj.getRoute().equals("")) address.add(obj.getRoute());
            if(!obj.getSublocality().equals("")) address.add(obj.getSublocality());
            if(!obj.getCity().equals("")) address.add(obj.getCity());
            if(!obj.getState().equals("")) address.add(obj.getState());
            tv_address.setText(TextUtils.join(", ", address));
        }

        // Time stamp
        TextView tv_timestamp = (TextView) findViewById(R.id.tv_timestamp);
        // Latest locations use the CheckIn's updated timestamp, while check-ins and SOS use the
        // "created" extra, both formatted in the "DT" mode of DeviceUtil.
        if (type == 0) {
            tv_timestamp.setText(deviceUtil.getDateTimeBySystemFormat(obj.getUpdated_timestamp(), "DT"));
        } else {
            tv_timestamp.setText(deviceUtil.getDateTimeBySystemFormat(getIntent().getStringExtra("created"), "DT"));
        }

        // Accuracy
        TextView tv_accuracy = (TextView) findViewById(R.id.tv_accuracy);
        // The accuracy value is placed into the approximate-meters string resource.
        tv_accuracy.setText(getResources().getString(R.string.measureunit_approximate_meters, obj.getAccuracy()));

        // Battery Level - round down to nearest 20
        ImageView iv_battery_level = (ImageView) findViewById(R.id.iv_battery_level);
        // A level of 55 fails the tests above 80 and above 60 but passes the one above 40, so the
        // 60 icon is shown; exactly 20 or less shows the 20 icon.
        if (obj.getBattery_level() > 80)
            iv_battery_level.setImageResource(R.drawable.ic_battery_100);
        else if (obj.getBattery_level() > 60)
            iv_battery_level.setImageResource(R.drawable.ic_battery_80);
        else if (obj.getBattery_level() > 40)
            iv_battery_level.setImageResource(R.drawable.ic_battery_60);
        else if (obj.getBattery_level() > 20)
            iv_battery_level.setImageResource(R.drawable.ic_battery_40);
        else
            iv_battery_level.setImageResource(R.drawable.ic_battery_20);

        TextView tv_battery_level = (TextView) findViewById(R.id.tv_battery_level);
        // The numeric level is also shown as text with a percent sign.
        tv_battery_level.setText(obj.getBattery_level() + "%");

        // Wifi Status
        ImageView iv_wifi = (ImageView) findViewById(R.id.iv_wifi);
        // Only an internet status of exactly 1 shows the full wifi icon; every other value shows
        // the faded one.
        if (obj.getInternet_status() != 1)
            iv_wifi.setImageResource(R.drawable.ic_detail_wifi_fade);
        else
            iv_wifi.setImageResource(R.drawable.ic_detail_wifi);

        // Signal Status
        ImageView iv_signal = (ImageView) findViewById(R.id.iv_signal);
        // Only members can be flagged as iOS (osType 2); the own user always falls into the signal
        // icon branch.
        boolean isiOS = false;
        if(!uid.equals("0"))
            if(member.getOsType() == 2)
                isiOS = true;

        if(!isiOS){
            // Signal values are negative; 0 or above shows the faded icon, and otherwise -120
            // gives a, -105 gives b, -95 gives c and -80 gives d.
            if (obj.getNetwork_signal() >= 0)
                iv_signal.setImageResource(R.drawable.ic_detail_signal_d_fade);
            else if (obj.getNetwork_signal() < -112)
                iv_signal.setImageResource(R.drawable.ic_detail_signal_a);
            else if (obj.getNetwork_signal() < -100)
                iv_signal.setImageResource(R.drawable.ic_detail_signal_b);
            else if (obj.getNetwork_signal() < -88)
                iv_signal.setImageResource(R.drawable.ic_detail_signal_c);
            else
                iv_signal.setImageResource(R.drawable.ic_detail_signal_d);
        } else {
            // For iOS members the signal icon is hidden entirely rather than faded.
            iv_signal.setVisibility(View.GONE);
        }

        // GPS Status
        ImageView iv_gps = (ImageView) findViewById(R.id.iv_gps);
        // As with wifi, only a GPS status of exactly 1 shows the full icon.
        if (obj.getGps_status() != 1)
            iv_gps.setImageResource(R.drawable.ic_detail_gps_fade);
        else
            iv_gps.setImageResource(R.drawable.ic_detail_gps);

        // The avatar opens EditMember exactly as the edit button does, so its result also lands in
        // onActivityResult.
        iv_user = (ImageView) findViewById(R.id.iv_user);
        iv_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), EditMember.class);
                intent.putExtra("uid", Long.parseLong(uid));
                intent.putExtra("allow_edit", "1");

                startActivityForResult(intent, REFRESH_REQUEST);
            }
        });

        // Drawing waits until obj and the views are filled, since displayLocation uses uid, member
        // and imageLoader.
        displayLocation(new LatLng(obj.getLatitude(), obj.getLongitude()));
    }

    /**
     * Resolves the avatar through ImageStorage from the own user's "pic_url" preference or the
     * member's pic URL, loads it into iv_user, then redraws the map for the given position;
     * onStart, refreshUI and the delayed recentre in onMapClick all call it.
     */
    public void displayLocation(final LatLng position){

        String localImgURL;
        if(uid.equals("0")) localImgURL = "file://" + ImageStorage.getImagePath(user_prefs.getString("pic_url", ""));
        else localImgURL = "file://" + ImageStorage.getImagePath(member.getPic_url());

        if (localImgURL.startsWith("file://")) {
            Log.d(TAG, "user image:" + localImgURL);
            imageLoader.displayImage(localImgURL, iv_user, options);
        } else {
            Drawable drawableFore = getResources().getDrawable(R.drawable.ic_default_profile);
            Bitmap scaledBitmapFore = Bitmap.createScaledBitmap(((BitmapDrawable) drawableFore).getBitmap(), 100, 100, true);
            iv_user.setImageBitmap(scaledBitmapFore);
        }

        // Clearing the map first means repeated calls leave only one pin, and the camera is placed
        // at zoom 15 without animation.
        mapView.getMapAsync(new OnMapReadyCallback(){

            @Override
            public void onMapReady(GoogleMap googleMap) {

                // Clear the old marker
                map.clear();

                // Place the icon
                map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_pin_small))
                        .position(position));

                // Center the camera on a point offset 100m from the location
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(MoveCoordinates.move(position, 100, 0), 15));
            }

        });

    }

    @Override
    public void onResume() {
        // The MapView is resumed before the activity's own onResume.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The own-user test matches the one in onCreate, so receivers are removed only when they
        // were registered.
        super.onDestroy();
        mapView.onDestroy();

        if(uid.equals("0")) {
            Log.d(TAG, "unregistered all receiver.");
            mLocalBroadcastManager.unregisterReceiver(startPointLocAcquiredHandler);
            mLocalBroadcastManager.unregisterReceiver(refresh_checkin_share_state_receiver);
            mLocalBroadcastManager.unregisterReceiver(launchShareIntentChooserHandler);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards low-memory events to the MapView as its lifecycle requires.
        mapView.onLowMemory();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result 3 shows a toast, clears all notifications, starts RegisterScreens with the back
        // stack cleared and finishes; any other result, including a cancel, sends an "update_dock"
        // local broadcast.
        if (requestCode == REFRESH_REQUEST) {
            if (resultCode == 3) { //3:logout_result
                Toast.makeText(this, getResources().getString(R.string.logout_success_toast), Toast.LENGTH_SHORT).show();

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

                Intent reg_intent = new Intent(this, RegisterScreens.class);
                reg_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(reg_intent);
                finish();
            } else {
                Intent refresh_intent = new Intent("update_dock");
                if(resultCode == 4){ //4:delete_member_result
                    // Result 4 carries the deleted member's id into the broadcast and closes this
                    // screen, since the member it showed is gone.
                    refresh_intent.putExtra("delete_member_id", intent.getStringExtra("delete_member_id"));
                    finish();
                } else if (resultCode == 5){
                    Log.d(TAG, "edit_member_result");
                    // Result 5 refetches the member list through GetMemberList.
                    new GetMemberList(this, this).execute();
                }

                // The broadcast is still sent after finish() for result 4, because finish() does
                // not end this method.
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
                broadcastManager.sendBroadcast(refresh_intent);
            }
        }
    }

    /**
     * Refresh the UI, call when necessary.
     */
    public void refreshUI(){
        // Reloads the name and redraws the location; it relies on tv_name and obj already being
        // set by onStart.
        if(!uid.equals("0")) {
            Log.d(TAG,"go through here");
            member = db.get_member(Long.parseLong(uid));
            // For members this sets the first name only.
            tv_name.setText(member.getFname());
        } else {
            Log.d(TAG,"go through there");
            String json = user_prefs.getString("client", "");
            if(!json.equals("")) {
                // Reparses the stored "client" JSON so the name reflects the latest saved value.
                userList = new Gson().fromJson(json, new TypeToken<ArrayList<User>>(){}.getType());
            }
            tv_name.setText(userList.get(0).getFname());
        }

        displayLocation(new LatLng(obj.getLatitude(), obj.getLongitude()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the no_action menu, so only the home button acts.
        getMenuInflater().inflate(R.menu.no_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, and every item reports as handled by returning true.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Draws bmp2 at offset (22, 16) onto a new bitmap with bmp1's size and config, on top of bmp1;
     * any exception, such as a null bitmap, makes it return null.
     */
    public Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = null;
        try {
            bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(),
                    bmp1.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bmp1, new Matrix(), null);
            canvas.drawBitmap(bmp2, 22.0f, 16.0f, null);
        } catch (Exception e) {
            e.printStackTrace();
            bmOverlay = null;
        }
        return bmOverlay;
    }

    /**
     * The first tap enlarges the map: the action dock is hidden, dock_info's weight becomes 0.8
     * instead of 0.4 and gestures are enabled; the next tap restores the weight and locks gestures
     * again.
     */
    public void onMapClick(LatLng latLng) {
        if (!map_toggle) {

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.8f);

            dock_action.setVisibility(View.GONE);
            dock_info.setLayoutParams(param);
            map.getUiSettings().setAllGesturesEnabled(true);

            // Reload the map (center on the location)
            dock_info.postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayLocation(new LatLng(obj.getLatitude(), obj.getLongitude()));
                }
            }, 200);

            map_toggle = true;
        } else {

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.4f);

            dock_action.setVisibility(View.VISIBLE);
            dock_info.setLayoutParams(param);
            map.getUiSettings().setAllGesturesEnabled(false);

            map_toggle = false;
        }
    }

    /**
     * A member counts as offline when their latest check-in is at least the configured number of
     * seconds old; a null or unparseable timestamp counts as online.
     */
    private boolean checkOffline(String uid) {
        boolean offline = false;
        CheckIn obj = db.getCheckIn(uid);
        Calendar calendar = Calendar.getInstance();
        // The stored timestamp is parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (obj.getUpdated_timestamp() != null) {
            Date timestamp = null;
            try {
                timestamp = sdf.parse(obj.getUpdated_timestamp());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (timestamp != null) {
                Date now = calendar.getTime();

                // diff is negative for a past timestamp; two hours ago gives -7,200,000 ms, so
                // -(diff / 1000) is 7200, which meets the default threshold of 3600 and marks the
                // member offline.
                long diff = timestamp.getTime() - now.getTime();
                // The "show_offline_marker" setting is stored as a string and defaults to "3600";
                // a non-numeric value would throw NumberFormatException here.
                int offline_threshold = Integer.parseInt(config_prefs.getString("show_offline_marker", "3600"));

                if (-(diff / 1000) >= offline_threshold)
                    offline = true;
            }
        }

        return offline;
    }

    /**
     * Show a progress dialog and ask the location moderator
     * to start acquiring the current location.
     */
    private void startPointLocAcquiring() {

        // The progress dialog stays open until startPointLocAcquiredHandler receives one of the
        // failure actions, or until the later posting step ends it.
        PromptUserDialog.startProgressDialog(this, getResources().getString(R.string.progress_waiting_dialog_content));

        Intent sampling_intent = new Intent();
        sampling_intent.setAction("com.bradaren.funa.location_moderator");
        sampling_intent.putExtra("from", "LocationDetails");
        // This is a normal context broadcast, not a LocalBroadcastManager one, so it reaches
        // receivers registered outside the local manager; the "from" extra names this screen as
        // the requester.
        sendBroadcast(sampling_intent);
    }

    /**
     * Re-reads the sharing preferences on each refresh broadcast and applies the same active or
     * inactive styling and click handling that onCreate uses, with identical tests and formats.
     */
    private BroadcastReceiver refresh_checkin_share_state_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("refresh_checkin_share_state")) {
                Log.d(TAG, "received refresh_checkin_share_state intent");
                // The active test matches onCreate: validity state 1 and an expiry, in seconds,
                // still in the future.
                if (checkin_share_state_prefs.getInt("checkin_share_validity_state", 2) == 1
                    && checkin_share_state_prefs.getLong("checkin_share_expired_timestamp", 0) > (System.currentTimeMillis()/1000)) {
                    checkin_share_btn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.checkin_sharing_btn_selector, null));
                    checkin_share_btn_image.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.share_checkin_active, null));
                    checkin_share_btn_text.setText(getResources().getString(R.string.loc_details_sharing_checkin_button_text));
                    checkin_share_btn_text.setTextColor(Color.WHITE);
                    checkin_share_btn_text.setTypeface(null, Typeface.NORMAL);

                    Calendar startedDatetime = Calendar.getInstance();
                    startedDatetime.setTime(new Date(checkin_share_state_prefs.getLong("checkin_share_started_timestamp", 0)*1000));
                    Calendar expiredDatetime = Calendar.getInstance();
                    expiredDatetime.setTime(new Date(checkin_share_state_prefs.getLong("checkin_share_expired_timestamp", 0)*1000));

                    if(startedDatetime.get(Calendar.DAY_OF_MONTH) == expiredDatetime.get(Calendar.DAY_OF_MONTH)
                        && startedDatetime.get(Calendar.MONTH) == expiredDatetime.get(Calendar.MONTH)){
                        SimpleDateFormat sameDateFormat = new SimpleDateFormat("h:mma");
                        checkin_share_expiry_info.setText(getResources().getString(R.string.loc_details_sharing_checkin_info, sameDateFormat.format(startedDatetime.getTime()), sameDateFormat.format(expiredDatetime.getTime())));
                    } else {
                        SimpleDateFormat diffDateFormat = new SimpleDateFormat("h:mma (dd-MMM)");
                        checkin_share_expiry_info.setText(getResources().getString(R.string.loc_details_sharing_checkin_info, diffDateFormat.format(startedDatetime.getTime()), diffDateFormat.format(expiredDatetime.getTime())));
                    }
                    checkin_share_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PromptUserDialog.checkinSharingActionDialog(LocationDetails.this, checkin_share_state_prefs.getString("checkin_share_url", ""));
                        }
                    });

                } else {
                    checkin_share_btn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.checkin_share_btn_selector, null));
                    checkin_share_btn_image.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.share_checkin_non_active, null));
                    checkin_share_btn_text.setText(getResources().getString(R.string.loc_details_share_checkin_button_text));
                    checkin_share_btn_text.setTextColor(ContextCompat.getColor(LocationDetails.this, R.color.dark_grey));
                    checkin_share_btn_text.setTypeface(null, Typeface.BOLD);
                    checkin_share_expiry_info.setText("");
                    checkin_share_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PromptUserDialog.checkinShareOptionDialog(LocationDetails.this);
                        }
                    });
                }
            }
        }
    };

    /**
     * Broadcast receiver for handling location acquired response.
     * When location acquired is success, post the offline checkins
     * or the checkin share; on failure offer a retry.
     */
    private BroadcastReceiver startPointLocAcquiredHandler = new BroadcastReceiver() {

        // On success, any stored offline check-ins are posted as a batch first; only when there
        // are none is the check-in share posted directly, and both are started with "request".
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("loc_details_start_point_acquired_success")) {
                FunaDB db = new FunaDB(LocationDetails.this);
                ArrayList<CheckIn> list = db.getOfflineCheckIn();
                Log.d("location-details", "Check offline checkins list size: "+ list.size());
                if (list.size() > 0) {
                    // The list is reversed before posting, so the batch is sent in the opposite
                    // order to how getOfflineCheckIn returned it.
                    Collections.reverse(list);
                    new PostBatchCheckins(LocationDetails.this, list, db.getOfflineCheckInCount(), "request").execute();
                } else {
                    new PostCheckinShare(LocationDetails.this, "request").execute();
                }

            } else if (action.equals("loc_details_start_point_acquired_failed")) {
                // On an ordinary failure the progress dialog is stopped and a non-cancelable
                // dialog offers a retry, which restarts acquisition through
                // startPointLocAcquiring; the negative button just closes the dialog.
                PromptUserDialog.stopProgressDialog();
                new MaterialDialog.Builder(LocationDetails.this)
                        .title(getResources().getString(R.string.share_loc_acquired_failed_dialog_title))
                        .content(getResources().getString(R.string.share_loc_acquired_failed_dialog_content))
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .positiveText(getResources().getString(R.string.retry_dialog_action))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                startPointLocAcquiring();
                            }
                        })
                        .negativeText(getResources().getString(R.string.cancel_dialog_action))
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            }
                        })
                        .show();

            } else if (action.equals("loc_details_start_point_acquired_unexpected_failed")) {
                // An unexpected failure only stops the progress dialog and shows no retry.
                PromptUserDialog.stopProgressDialog();
            }
        }
    };

    /**
     * Opens a text share chooser carrying the stored share URL, either at once or after the user
     * confirms a notice that the arrival estimate failed.
     */
    private BroadcastReceiver launchShareIntentChooserHandler = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("launch_share_url_intent")) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The URL comes from checkin_share_state_prefs at the moment the broadcast
                // arrives, so it reflects whatever the share flow last saved.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.loc_details_sharing_checkin_msg, checkin_share_state_prefs.getString("checkin_share_url", "")));
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.sliding_menu_share_using)));

            } else if (action.equals("launch_share_url_intent_with_eta_failed_dialog")){
                // The dialog cannot be dismissed by back or outside taps, so the share chooser
                // always follows the OK press.
                new MaterialDialog.Builder(LocationDetails.this)
                        .content(getResources().getString(R.string.share_loc_eta_failed_dialog_content))
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .positiveText(getResources().getString(R.string.ok_dialog_action))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.loc_details_sharing_checkin_msg, checkin_share_state_prefs.getString("checkin_share_url", "")));
                                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.sliding_menu_share_using)));
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    };
}
