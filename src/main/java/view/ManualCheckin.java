/*
 * Shows a manual check-in screen built from values another component keeps in the "location",
 * "config" and "Users" shared preferences, and lets the user add a short message before sending a
 * check-in. The screen moves between two states. startLocating sends a locating request and turns
 * the button into a no-op. readyToCheckin clears that state, redraws every panel from preferences
 * and rearms the button. Results come back as local broadcasts handled by manualCheckInHandler,
 * which returns to the ready state, offers a retry dialog, or closes the screen once a check-in
 * succeeds. Whether the stored fix is fresh is judged in seconds against the
 * "auto_check_in_interval" config value, and isAcquiredNewLoc decides which stored timestamp
 * counts.
 */
package view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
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
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

import library.CustomImageDownloader;
import library.RoundedImageView;

import model.User;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import util.ImageStorage;
import util.MoveCoordinates;
import util.PromptUserDialog;

/**
 * Activity whose lifecycle drives the flow: onCreate binds views, registers the local receiver,
 * draws once from preferences and starts locating if the stored fix is stale, while onDestroy
 * unregisters the receiver; MapView lifecycle calls are forwarded by hand.
 */
public class ManualCheckin extends AppCompatActivity {
    /**
     * User preferences
     */
    private SharedPreferences user_prefs;
    /**
     * Location preferences
     */
    private SharedPreferences loc_prefs;
    /**
     * Config preferences
     */
    private SharedPreferences config_prefs;
    /**
     * Toolbar
     */
    private Toolbar mToolbar;
    private FrameLayout manual_checkin_layout;
    /**
     * Declare current user profile
     */
    private RoundedImageView checkin_profile_icon;
    /**
     * Replaced on every setupProfile call; only the first element is read, for the displayed first
     * name.
     */
    private ArrayList<User> userList;
    private TextView checkin_name;
    private TextView checkin_elapsed_time;
    private TextView checkin_address;
    private TextView checkin_btn_text;
    private TextView checkin_accuracy;
    private TextView checkin_battery_percentage;
    /**
     * Declare checkin message field and counter
     */
    private EditText checkin_msg;
    /**
     * Shows how many of the 50 allowed message characters remain.
     */
    private TextView checkin_msg_count;
    /**
     * Declare device health status
     */
    private ImageView checkin_wifi;
    private ImageView checkin_signal;
    private ImageView checkin_gps;
    private ImageView checkin_battery_level;

    /**
     * Declare layout for address and checkin button
     */
    private LinearLayout checkin_address_panel;
    private LinearLayout checkin_info_panel;
    private LinearLayout checkin_btn;

    /**
     * Declare locating_icon for showing locating progress
     */
    private ProgressWheel locating_icon;
    /**
     * Declare mapview
     */
    private GoogleMap map;
    /**
     * MapView does not follow the activity lifecycle on its own, so onCreate, onResume, onDestroy
     * and onLowMemory are passed through to it.
     */
    private MapView mapView;
    /**
     * The same instance registers the receiver in onCreate and unregisters it in onDestroy, so the
     * two calls must stay paired.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Declare ImageLoader and DisplayImageOptions
     * to load the profile image into imageview
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    private final String TAG="manual-checkin";
    /**
     * True from startLocating until readyToCheckin; the refresh menu item reads it to avoid
     * sending a second locating request.
     */
    private boolean isLocating=false;
    /**
     * Set only when a success broadcast arrives and never cleared in this class, so after the
     * first fresh fix the elapsed-time label and the staleness check rely on "created" alone.
     */
    private boolean isAcquiredNewLoc=false;
    /**
     * Holds the masked screen-size bits, compared once in onCreate to decide whether the keyboard
     * listener is installed.
     */
    private int screenSize=0;

    /**
     * Handle locating and checkin results broadcast locally
     */
    private BroadcastReceiver manualCheckInHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only actions added to the IntentFilter in onCreate reach this point; each branch
            // either returns to the ready state, asks the user, or ends the screen.
            String action = intent.getAction();
            if (action.equals("location_acquired_success")) {
                // The flag is set before redrawing so setupElapsedTime measures from "created"
                // rather than "last_updated_time".
                isAcquiredNewLoc = true;
                readyToCheckin();
            } else if (action.equals("location_acquired_failed")) {
                // Not cancelable and not closed by an outside touch, so the user must choose Retry
                // or Cancel and the screen never stays stuck in the locating state.
                new MaterialDialog.Builder(ManualCheckin.this)
                        .title(getResources().getString(R.string.manual_checkin_loc_acquired_failed_title))
                        .content(getResources().getString(R.string.manual_checkin_loc_acquired_failed_content))
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .positiveText(getResources().getString(R.string.retry_dialog_action))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                startLocating();
                            }
                        })
                        .negativeText(getResources().getString(R.string.cancel_dialog_action))
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Cancel leaves the locating state and redraws with whatever
                                // location is already stored.
                                readyToCheckin();
                            }
                        })
                        .show();
            }else if (action.equals("location_acquired_unexpected_failed")) {
                // An unexpected failure returns to the ready state quietly, without a dialog.
                readyToCheckin();
            } else if (action.equals("update_manual_checkin_location")) {
                readyToCheckin();
            } else if (action.equals("manual_checkin_success")) {
                // Closes the progress dialog opened by the button click before the screen
                // finishes.
                PromptUserDialog.stopProgressDialog();
                finish();
            } else if (action.equals("manual_checkin_failed")) {
                // The progress dialog is dismissed first so the failure notice is not hidden
                // behind it.
                PromptUserDialog.stopProgressDialog();
                PromptUserDialog.generalInformDialog(ManualCheckin.this,
                        getResources().getString(R.string.no_internet_dialog_content));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_checkin);
        // Mode 0 is Context.MODE_PRIVATE; these are the same preference files the location and
        // check-in broadcasts work with.
        loc_prefs = getSharedPreferences("location", 0);
        config_prefs = getSharedPreferences("config", 0);
        /**
         * Set the toolbar and title
         */
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_manual_checkin));
        /**
         * Bind the views
         */
        mapView = (MapView) findViewById(R.id.mapview);
        manual_checkin_layout = (FrameLayout)findViewById(R.id.manual_checkin_layout);
        checkin_profile_icon = (RoundedImageView) findViewById(R.id.checkin_profile_icon);
        checkin_name = (TextView) findViewById(R.id.checkin_name);
        checkin_elapsed_time = (TextView) findViewById(R.id.checkin_elapsed_time);
        checkin_address = (TextView) findViewById(R.id.checkin_address);
        checkin_accuracy=(TextView)findViewById(R.id.checkin_accuracy);
        checkin_battery_percentage = (TextView) findViewById(R.id.checkin_battery_percentage);
        checkin_msg_count = (TextView) findViewById(R.id.checkin_msg_count);
        checkin_btn_text = (TextView) findViewById(R.id.checkin_btn_text);
        checkin_wifi = (ImageView) findViewById(R.id.checkin_wifi);
        checkin_signal = (ImageView) findViewById(R.id.checkin_signal);
        checkin_gps = (ImageView) findViewById(R.id.checkin_gps);
        checkin_battery_level = (ImageView) findViewById(R.id.checkin_battery_level);
        checkin_msg = (EditText) findViewById(R.id.checkin_msg);
        checkin_address_panel = (LinearLayout) findViewById(R.id.checkin_address_panel);
        checkin_info_panel = (LinearLayout) findViewById(R.id.checkin_info_panel);
        checkin_btn = (LinearLayout) findViewById(R.id.checkin_btn);
        locating_icon = (ProgressWheel) findViewById(R.id.locating_icon);
        /**
         * Start GoolgeMap
         */
        mapView.onCreate(savedInstanceState);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        /**
         * Register LocalBroadcastManager
         */
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_manual_checkin_location");
        intentFilter.addAction("location_acquired_success");
        intentFilter.addAction("location_acquired_failed");
        intentFilter.addAction("location_acquired_unexpected_failed");
        intentFilter.addAction("manual_checkin_success");
        intentFilter.addAction("manual_checkin_failed");
        // Registered in onCreate and removed only in onDestroy, so results are handled even while
        // the activity is paused or stopped.
        mLocalBroadcastManager.registerReceiver(manualCheckInHandler, intentFilter);

        /**
         * Get the screen size to determinate the layout size
         */
        screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        /**
         * Get the InputMethodManager
         */
        final InputMethodManager imm=(InputMethodManager)super.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Only on normal-size screens do the address, info and button panels collapse while the
        // soft keyboard is open; on other sizes they stay visible.
        if(screenSize==Configuration.SCREENLAYOUT_SIZE_NORMAL){
        /**
         * Hide panel when keyboard open
         * Show panel when keyboard close
         */
                KeyboardVisibilityEvent.setEventListener(
                        ManualCheckin.this,
                        new KeyboardVisibilityEventListener() {
                            @Override
                            public void onVisibilityChanged(boolean isOpen) {
                                if (isOpen) {
                                    // Visibility changes are posted with runOnUiThread so view
                                    // updates happen on the UI thread whatever thread delivers the
                                    // callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkin_address_panel.setVisibility(View.GONE);
                                            checkin_info_panel.setVisibility(View.GONE);
                                            checkin_btn.setVisibility(View.GONE);
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkin_address_panel.setVisibility(View.VISIBLE);
                                            checkin_info_panel.setVisibility(View.VISIBLE);
                                            checkin_btn.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        });
        }
        /**
         * Set input type and limit the line number
         */
        checkin_msg.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);//no enter
        // Single-line mode with horizontal scrolling turned off lets long text wrap without Enter
        // adding a newline, and IME_ACTION_DONE puts a Done key in Enter's place.
        checkin_msg.setSingleLine(true);
        checkin_msg.setLines(7);
        checkin_msg.setHorizontallyScrolling(false);
        checkin_msg.setImeOptions(EditorInfo.IME_ACTION_DONE);
        /**
         * Add textWatcher to message input EditText
         * to listen change and show message length
         * Set the 50 text count for the red color
         */
        checkin_msg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Remaining count is 50 minus the current length; for example 12 typed characters
                // show 38.
                checkin_msg_count.setText(String.valueOf(50 - checkin_msg.getText().length()));
                /**
                 * Set text color red when 50 chars
                 */
                if (checkin_msg.getText().length() == 50) {
                    checkin_msg_count.setTextColor(Color.parseColor("#ff0000"));
                } else {
                    checkin_msg_count.setTextColor(Color.parseColor("#9b9b9b"));
                }
            }
        });

        // Draws the screen from stored preferences first, so something is shown even when a new
        // fix is requested right after.
        readyToCheckin();

        if (isOutdatedLocation()) {
            // A stale stored fix starts locating at once, which also replaces the check-in click
            // handler that readyToCheckin just set.
            startLocating();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Without this, the LocalBroadcastManager would keep a reference to the receiver and this
        // activity after it is destroyed.
        mLocalBroadcastManager.unregisterReceiver(manualCheckInHandler);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Inflate a menu to be displayed in the toolbar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.checkin_refresh_location, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, whatever the superclass returns.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_refresh:
                // Refresh is ignored while a request is pending, so at most one locating broadcast
                // is outstanding from this screen.
                if (!isLocating) {
                    Log.d(TAG, "Start refresh the location.");
                    startLocating();
                }else{
                    Log.d(TAG, "Locating is on porgress.");
                }
        }
        return true;
    }

    /**
     * Runs on every readyToCheckin, so the image loader is configured and the stored user list is
     * parsed again on each redraw.
     */
    private void setupProfile() {
        userList = new ArrayList<>();
        user_prefs = getSharedPreferences("Users", 0);
        /**
         * Initialize Imageloader
         */
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new CustomImageDownloader(this, 5 * 1000, 5 * 1000)).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        // The default profile drawable is shown while loading, for an empty URI and on failure, so
        // the icon is never left blank.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_default_profile)
                .showImageForEmptyUri(R.drawable.ic_default_profile)
                .showImageOnFail(R.drawable.ic_default_profile)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        final String userJsonData = user_prefs.getString("client", "");
        // An empty "client" value means no stored users, and the list stays empty.
        if (!userJsonData.equals("")) {
            /**
             * Get client user object from JSON
             */
            userList = new Gson().fromJson(userJsonData, new TypeToken<ArrayList<User>>() {
            }.getType());
        }
        /**
         * Set client profile picture
         */
        final String encodedImage =
                "file://" + ImageStorage.getImagePath(user_prefs.getString("pic_url", ""));
        if (encodedImage.startsWith("file://")) {
            Log.d(TAG, "user image:" + encodedImage);
            imageLoader.displayImage(encodedImage, checkin_profile_icon, options);
        } else {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default_profile);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, 100, 100, true);
            checkin_profile_icon.setImageBitmap(resizedBitmap);
        }
        /**
         * Get the user's name
         */
        if (userList != null && !userList.isEmpty()) {
            checkin_name.setText(userList.get(0).getFname());
        }
    }

    private void setupLocation() {
        /**
         * Get the address (route / sublocality / city / state)
         */
        if (loc_prefs.getString("route", "").equals("null") || loc_prefs.getString("route", "").equals("")) {
            checkin_address.setText(loc_prefs.getString("address", ""));
        } else {
            ArrayList<String> address = new ArrayList<>();
            if (!loc_prefs.getString("route", "").equals("")) {
                address.add(loc_prefs.getString("route", ""));
            }
            if (!loc_prefs.getString("sublocality", "").equals("")) {
                address.add(loc_prefs.getString("sublocality", ""));
            }
            if (!loc_prefs.getString("city", "").equals("")) {
                address.add(loc_prefs.getString("city", ""));
            }
            if (!loc_prefs.getString("state", "").equals("")) {
                address.add(loc_prefs.getString("state", ""));
            }
            checkin_address.setText(TextUtils.join(", ", address));
        }

        /**
         * Setup mapView with user current location
         * Mark the user position with a pin
         */
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // All gestures and controls are turned off, so the map acts as a fixed preview of
                // the stored position.
                map.setMyLocationEnabled(false);
                map.setBuildingsEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setAllGesturesEnabled(false);
                // Missing coordinates default to 0.0, 0.0, and the pin is then placed at that
                // point.
                final LatLng coordinate = new LatLng(
                        loc_prefs.getFloat("latitude", 0.0f),
                        loc_prefs.getFloat("longitude", 0.0f));
                // Clearing first stops repeated redraws from stacking several pins.
                map.clear();
                map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_pin_small))
                        .position(coordinate));
                /**
                 * Move the camera to specify place with zoom
                 */
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        MoveCoordinates.move(coordinate, 100, 0), 15.0f));
            }
        });
    }

    /**
     * Calculate the time elapsed between current time and user last checkin time
     */
    private void setupElapsedTime() {
        long diff, diff_minutes,diff_seconds, diff_hours, diff_days;
        long date_created;

        /**
         * Use last_updated_time instead of created time
         * when no new location was acquired and
         * last_updated_time is later than the created time
         */
        if(isAcquiredNewLoc==false
                &&loc_prefs.contains("last_updated_time")
                &&(loc_prefs.getLong("last_updated_time",0)-loc_prefs.getLong("created",0))>0){
            date_created =loc_prefs.getLong("last_updated_time",0);
        }else{
            date_created = loc_prefs.getLong("created",0);
        }
        // Stored times are in seconds, so the current time is divided by 1000 to match; e.g. diff
        // 3725 gives 0 days, 1 hour, 2 minutes and 5 seconds, and the hour text is shown.
        diff=System.currentTimeMillis()/1000-date_created;
        diff_minutes=diff/60%60;
        diff_seconds=diff%60;
        diff_hours=diff/3600%24;
        diff_days=diff/86400;

        /**
         * Show the largest non-zero time unit:
         * day, then hour, then minute, then second,
         * otherwise show "now".
          */
        if(diff_days>0){
            checkin_elapsed_time.setText(
                    getResources().getString(R.string.measureunit_day_ago,String.valueOf(diff_days)));
            Log.d(TAG,"d");

        }  else if(diff_hours>0){
            checkin_elapsed_time.setText(
                    getResources().getString(R.string.measureunit_hour_ago,String.valueOf(diff_hours)));
            Log.d(TAG,"h");
        } else if(diff_minutes>0){
            checkin_elapsed_time.setText(
                    getResources().getString(R.string.measureunit_minute_ago, String.valueOf(diff_minutes)));
            Log.d(TAG,"m");

        }else if(diff_seconds>0){
            checkin_elapsed_time.setText(
                    getResources().getString(R.string.measureunit_second_ago,String.valueOf(diff_seconds)));
            Log.d(TAG,"s");
        }else{
            checkin_elapsed_time.setText(getResources().getString(R.string.measureunit_now));
        }
    }

    private void setupDeviceStatus() {
        /**
         * Device Health
         * WIFI: 1 is on, otherwise off
         * Mobile Signal Strength (dBm):
         * 0 or greater: no signal
         * below -112: level a
         * below -100: level b
         * below -88: level c
         * otherwise: level d
         * GPS: 1 is on, otherwise off
         * Battery Level (percent):
         * above 80: 100
         * above 60: 80
         * above 40: 60
         * above 20: 40
         * otherwise: 20
         */
        if (loc_prefs.getInt("wifi_status", 0) != 1) {
            checkin_wifi.setImageResource(R.drawable.ic_detail_wifi_fade);
        } else {
            checkin_wifi.setImageResource(R.drawable.ic_detail_wifi);
        }
        // A missing "network_signal" defaults to -112, which is not below -112 but is below -100,
        // so it shows level b; e.g. -95 shows level c.
        if (loc_prefs.getInt("network_signal", -112) >= 0) {
            checkin_signal.setImageResource(R.drawable.ic_detail_signal_d_fade);
        } else if (loc_prefs.getInt("network_signal", -112) < -112) {
            checkin_signal.setImageResource(R.drawable.ic_detail_signal_a);
        } else if (loc_prefs.getInt("network_signal", -112) < -100) {
            checkin_signal.setImageResource(R.drawable.ic_detail_signal_b);
        } else if (loc_prefs.getInt("network_signal", -112) < -88) {
            checkin_signal.setImageResource(R.drawable.ic_detail_signal_c);
        } else {
            checkin_signal.setImageResource(R.drawable.ic_detail_signal_d);
        }
        /**
         * Set gps status
         */
        if (loc_prefs.getInt("gps_status", 0) != 1) {
            checkin_gps.setImageResource(R.drawable.ic_detail_gps_fade);
        } else {
            checkin_gps.setImageResource(R.drawable.ic_detail_gps);
        }
        // Each threshold is strict: 85 shows the 100 icon, exactly 80 shows the 80 icon, and a
        // missing level reads as 0, showing the 20 icon and "0%".
        if (loc_prefs.getInt("battery_level", 0) > 80) {
            checkin_battery_level.setImageResource(R.drawable.ic_battery_100);
        } else if (loc_prefs.getInt("battery_level", 0) > 60) {
            checkin_battery_level.setImageResource(R.drawable.ic_battery_80);
        } else if (loc_prefs.getInt("battery_level", 0) > 40) {
            checkin_battery_level.setImageResource(R.drawable.ic_battery_60);
        } else if (loc_prefs.getInt("battery_level", 0) > 20) {
            checkin_battery_level.setImageResource(R.drawable.ic_battery_40);
        } else {
            checkin_battery_level.setImageResource(R.drawable.ic_battery_20);
        }
        checkin_battery_percentage.setText(loc_prefs.getInt("battery_level", 0) + "%");
    }

    /**
     * The request goes out as a normal app-wide broadcast, unlike the local broadcasts that carry
     * results back to manualCheckInHandler.
     */
    private void startLocating() {
        isLocating=true;
        /**
         * Broadcast a locating request,
         * then disable the button and show the locating icon
         */
        Intent sampling_intent = new Intent();
        sampling_intent.setAction("com.bradaren.funa.checkin_moderator");
        sampling_intent.putExtra("check_in_mode", 2);
        sendBroadcast(sampling_intent);
        locating_icon.setVisibility(View.VISIBLE);
        // Left padding on the button text leaves room for the progress wheel shown next to it.
        checkin_btn_text.setPadding(10, 0, 0, 0);
        checkin_btn_text.setText(getResources().getString(R.string.manual_checkin_locating_btn));
        // Replacing the handler with a no-op means taps during locating do nothing until
        // readyToCheckin sets the real handler again.
        checkin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * Do nothing when locating
                 */
            }
        });
    }

    /**
     * Leaves the locating state and redraws every panel from preferences, so it is the single
     * place that moves stored data onto the screen after any result broadcast.
     */
    private void readyToCheckin() {
        isLocating=false;
        locating_icon.setVisibility(View.GONE);
        checkin_btn_text.setPadding(0, 0, 0, 0);
        checkin_btn_text.setText(getResources().getString(R.string.manual_checkin_btn));
        /**
         * Set up the UI
         */
        setupProfile();
        setupElapsedTime();
        setupLocation();
        // Accuracy is read as an integer in meters and shows 0 when missing.
        checkin_accuracy.setText(getResources().getString(R.string.measureunit_approximate_meters,loc_prefs.getInt("accuracy", 0)));
        setupDeviceStatus();
        /**
         * Add event handler for checkin button
         */
        checkin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * Start locating again if the stored location is outdated,
                 * otherwise continue the manual checkin
                  */
                if ((isAcquiredNewLoc==false && isOutdatedLocation())||
                        (isAcquiredNewLoc && isOutdatedNewLocation())) {
                    Log.d(TAG,"Attempt to checkin, location is outdated");
                    startLocating();
                } else {
                    Log.d(TAG,"Attempt to checkin, location is valid");
                    /**
                     * Store the trimmed message with line breaks replaced by spaces
                     * for the checkin service
                     */
                    PromptUserDialog.startProgressDialog(ManualCheckin.this,getResources().getString(R.string.progress_sendingwaiting_dialog_content));
                    // Trimming happens before newline replacement, so "  hi\nthere " becomes "hi
                    // there".
                    String custom_msg = checkin_msg.getText().toString().trim().replaceAll("\n", " ");
                    // commit writes synchronously, so the message is saved before the check-in
                    // broadcast goes out; a failed write only skips the log line.
                    if (loc_prefs.edit().putString("msg", custom_msg).commit()) {
                        Log.d(TAG, "Store checkin message into loc_prefs.");
                    }

                    /**
                     * Set new created time before checkin
                     */
                    if(loc_prefs.edit().putLong("created",System.currentTimeMillis()/1000).commit()){
                        Log.d(TAG, "Updated the created time to manual checkin current time");
                    }
                    // Check-in is requested with an app-wide broadcast carrying flag 2; its
                    // outcome returns as a local success or failure broadcast.
                    Intent checkinIntent = new Intent();
                    checkinIntent.setAction("com.bradaren.funa.checkin");
                    checkinIntent.putExtra("flag", 2);
                    sendBroadcast(checkinIntent);
                }
            }
        });
    }

    /**
     * Uses the later of "last_updated_time" and "created"; e.g. created 1000, last updated 1050,
     * now 1100 and interval "90" give 50 elapsed seconds, so the location is not outdated.
     */
    private boolean isOutdatedLocation(){
        long date_created;
        long elapsed_time;

        /**
         * Get date created and calculate two times difference
         */
        if(loc_prefs.contains("last_updated_time")
                &&(loc_prefs.getLong("last_updated_time",0)-loc_prefs.getLong("created",0))>0){
            date_created =loc_prefs.getLong("last_updated_time",0);
        }else{
            date_created = loc_prefs.getLong("created",0);
        }

        elapsed_time=System.currentTimeMillis()/1000 - date_created;
        Log.d(TAG,"Current:"+System.currentTimeMillis()/1000);
        Log.d(TAG,"Updated:"+date_created);
        Log.d(TAG,"Elapsed seconds:"+elapsed_time);
        Log.d(TAG,"Valid checkin interval:"+config_prefs.getString("auto_check_in_interval","90"));

        // The interval is a string of seconds that must parse as a long, and it defaults to "90";
        // elapsed time exactly equal to it still counts as fresh.
        return elapsed_time > (Long.parseLong(config_prefs.getString("auto_check_in_interval","90")));
    }

    /**
     * Unlike isOutdatedLocation, it ignores "last_updated_time" and measures only from "created",
     * which a successful locating or a check-in tap refreshes.
     */
    private boolean isOutdatedNewLocation(){
        long date_created;
        long elapsed_time;
        /**
         * Get date created and calculate two times difference
         */
        date_created = loc_prefs.getLong("created",0);
        elapsed_time=System.currentTimeMillis()/1000 - date_created;
        Log.d(TAG,"Current:"+System.currentTimeMillis()/1000);
        Log.d(TAG,"Updated:"+date_created);
        Log.d(TAG,"Elapsed seconds:"+elapsed_time);
        Log.d(TAG,"Valid checkin interval:"+config_prefs.getString("auto_check_in_interval","90"));
        return elapsed_time > (Long.parseLong(config_prefs.getString("auto_check_in_interval","90")));
    }
}
