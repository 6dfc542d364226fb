/*
 * Runs the main map screen: it shows the user's own last check-in and each active family member's
 * last check-in as avatar pins on a Google map, with a horizontal dock of the same people
 * underneath. It also handles tap prompts, ads and subscription purchase, and registers zone
 * geofences with Play services location, reporting the outcome to the server. Data comes from the
 * local database and shared preferences. loadDock fills parallel dock lists, then displayLocation
 * and loadMemberLocation turn those lists plus check-ins into markers kept in the uid-keyed
 * markers map. The preLoad and autoLoad runnables, lifecycle callbacks and local broadcasts all
 * re-run that sequence. loadDock must come first because both marker builders read member and
 * listLocating.
 */
package view;

import adapter.DockAdapter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.IInAppBillingService;
import com.devsmart.android.ui.HorizontalListView;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.bradaren.funa.R;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import library.CustomImageDownloader;
import library.DockPopup;
import library.RoundedImageView;

import me.leolin.shortcutbadger.ShortcutBadger;

import model.CheckIn;
import model.Const;
import model.FunaDB;
import model.GeofenceMember;
import model.User;
import model.UserState;

import service.CheckGeofenceService;
import service.GeofenceNotisLeftAlertReceiver;
import service.GeofenceTransitionsIntentService;

import util.AddMember;
import util.AppInfo;
import util.CheckInternetConnection;
import util.CreatedGeofenceManager;
import util.DeviceUtil;
import util.FirstLaunchReport;
import util.FunaCustomizeFragment;
import util.GetAllMemberLocation;
import util.GetEmail;
import util.GetSubscriptionInfo;
import util.GetSubscriptionProduct;
import util.ImageStorage;
import util.MoveCoordinates;
import util.NetworkUtil;
import util.PostGeofenceStatus;
import util.PostLocationSharingSetting;
import util.PostSubscriptionPurchaseToken;
import util.PostUserSettings;
import util.PromptUserDialog;
import util.ReceivedGeofenceManager;
import util.SubscriptionValidator;
import util.UserInfo;

/**
 * The fragment is its own listener for map clicks, marker clicks, GoogleApiClient connection
 * events and the geofencing add or remove result. Those four roles share fields, so the geofence
 * path (onConnected, onResult) and the map path run on the same instance.
 */
public class MapFragment extends FunaCustomizeFragment
        implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {
    protected static final String TAG = "map-fragment";
    protected static final int REFRESH_REQUEST = 1;
    /**
     * Markers keyed by uid, with key 0 for the user's own pin and each member's uid for theirs.
     * Each builder removes the old marker before replacing the entry, so at most one pin per uid
     * stays on the map.
     */
    private Map<Long, Marker> markers = new HashMap<Long, Marker>();
    private GoogleApiClient mGoogleApiClient;
    protected static final int PICK_CONTACT_REQUEST = 2;
    protected static final int PURCHASE_REQUEST = 1001;
    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn;
    /**
     * userList is parsed from the "client" JSON and only element 0, the signed-in user, is read.
     * member holds db.get_members() in dock order, so dock position p maps to member index p - 1.
     */
    private ArrayList<User> userList, member;
    /**
     * listName, listIcon, listRole, listState and the three Boolean lists below are parallel.
     * Index 0 is the user, 1..n are members, and the last entry is the "add" tile. loadDock keeps
     * all of them at member.size() + 2 entries.
     */
    private ArrayList<String> listName = new ArrayList<String>(), listIcon = new ArrayList<String>();
    private ArrayList<Integer> listRole = new ArrayList<Integer>(), listState = new ArrayList<Integer>();
    private GoogleMap map = null;
    private GoogleMap.CancelableCallback mCancelableCallback;
    private View infoWindowView = null;
    private Marker lastMarker;
    private ImageView ic_warning_red, icon_map, icon_family, icon_add_member, click_arrow_icon, error_icon;
    private TextView tv_user_state;
    HorizontalListView listview;
    private FunaDB db;
    private DeviceUtil deviceUtil;
    /**
     * Vertical camera offset in pixels applied after every zoom-to-marker animation. It is set to
     * minus 60 dp converted with the display density.
     */
    private float scrollCamY = 0;
    /**
     * map_toggle true means hybrid tiles. dock_toggle true means the dock is shown. hasLocation
     * records that the user has a non-zero cached check-in. infoWindowIsShow tracks whether the
     * selected marker's bubble is open, because the map offers no query for that.
     */
    private boolean map_toggle = false, dock_toggle = true, hasLocation = false, infoWindowIsShow = false;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * listOffline marks greyed-out entries, listHasLocation marks entries whose dock tap may move
     * the camera, and listLocating marks entries drawn with the locating or updating overlay.
     */
    private ArrayList<Boolean> listOffline = new ArrayList<Boolean>(), listHasLocation = new ArrayList<Boolean>(),
            listLocating = new ArrayList<Boolean>();
    private ArrayList<UserState> listUserState = new ArrayList<UserState>();
    private ProgressBar loading_icon;
    private TextView ll_loading_text;
    private Handler mHandler = new Handler();
    /**
     * isPreLoadRunning and repeatingTaskStarted tell stopRepeatingTask which runnable to cancel.
     * loadingImage is true while member avatars load asynchronously. showAddMemberDialog limits
     * the add-member hint to once per visible session. inLandingPage gates showing the
     * interstitial ad.
     */
    private boolean isPreLoadRunning = false, repeatingTaskStarted = false,
            isRateUsDialogChecked = false, isUIHidden = false, relocatingMember = true, gpsDisabled = false,
            loadingImage = false, showAddMemberDialog = true, inLandingPage = true;
    /**
     * Holds the uid of the selected marker, 0 for the user, and not a dock index. It is used as a
     * key into markers and compared with member uids.
     */
    private long lastSelectedIndex = 0;
    /**
     * validMember counts members in state 1 during loadDock. auto_interval is the autoLoad period
     * in milliseconds, defaulting to 10000 and replaced in onCreate by the configured seconds
     * times 1000.
     */
    private int validMember = 0, auto_interval = 10000;
    private SharedPreferences user_prefs, location_prefs, token_prefs,
            config_prefs, rateus_prefs, geofence_config, setting_prefs, geofence_alarm_code_prefs,
            warning_message_prefs, iab_pending_monthly_basic_prefs, geofence_last_triggered_time,
            geofence_last_triggered_transition, locate_member_prefs, geofence_triggered_id, geofence_triggered_timestamp,
            geofence_last_check_loc, admob_prefs, prompt_request_prefs, prompt_share_checkin_prefs;
    private DockPopup dockPopup;
    DockAdapter mAdapter;
    private LinearLayout ll_loading;
    private FrameLayout ll_home;
    private MapView mapView;
    private SubscriptionValidator mSubscriptionValidator;
    private ReceivedGeofenceManager mReceivedGeofenceManager;
    private CreatedGeofenceManager mCreatedGeofenceManager;
    protected ArrayList<Geofence> mGeofenceList;
    private Circle mCircle;
    private LocationManager mLocationManager;
    private MaterialDialog addMemberDialog = null;
    private LocalBroadcastManager broadcastManager, manageGeoCircleBroadcastManager,
            googleApiErrorHandlingBroadcastManager, updateSubscriptionStateManager;
    private Location mLastLocation;
    /**
     * Maps a created zone's id to the Circle drawn for it, so the geofence receiver can move,
     * resize or remove the right circle later.
     */
    private HashMap mapCircleStorage = new HashMap<>();
    private HashMap mapCircleLabelStorage = new HashMap<>();
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private AdRequest bannerAdRequest, fullScreenAdRequest;


    /**
     * First-phase refresh loop. While no marker exists and the network is up, each run asks for
     * the map, rebuilds dock and markers, starts a connectivity check and schedules itself again
     * 5000 ms later. Once any marker exists, or there is no network, it cancels itself and hands
     * over to autoLoad.
     */
    Runnable preLoad = new Runnable() {

        @Override
        public void run() {
            checkingForStatusBarMessage();
            // Marker count is the exit test. The first successful displayLocation or
            // loadMemberLocation makes it non-zero, and the next tick then switches to the slower
            // autoLoad cycle.
            if (markers.size() == 0) {
                Log.d(TAG, "running");
                isPreLoadRunning = true;
                if (NetworkUtil.hasInternet(getContext())) {
                    // Everything that touches the map runs inside onMapReady, so a preLoad tick
                    // that fires before the map is ready does not act on a null map.
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            Log.d(TAG, "Async Map Preload");
                            loadDock();
                            updateList();
                            displayLocation();
                            loadMemberLocation();
                            new CheckInternetConnection(getActivity(), MapFragment.this, true).execute();
                        }
                    });
                    // The next tick is posted right after the async request, without waiting for
                    // onMapReady. Two ticks can therefore overlap if map loading takes longer than
                    // 5 seconds.
                    mHandler.postDelayed(preLoad, 5000);
                } else {
                    // Offline path: the dock and markers are drawn once from cached data, and the
                    // loop moves straight to autoLoad instead of retrying every 5 seconds.
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            loadDock();
                            updateList();
                            displayLocation();
                            loadMemberLocation();
                        }
                    });
                    // isPreLoadRunning is cleared before calling autoLoad, so stopRepeatingTask
                    // will cancel autoLoad from now on.
                    mHandler.removeCallbacks(preLoad);
                    isPreLoadRunning = false;
                    autoLoad.run();
                }
            } else {
                Log.d(TAG, "resume check");
                // Markers already exist, for example on resume, so the preLoad phase is skipped.
                mHandler.removeCallbacks(preLoad);
                isPreLoadRunning = false;
                autoLoad.run();
            }
        }
    };
    /**
     * Steady-state loop, re-posted every auto_interval ms. With network it starts a
     * CheckInternetConnection task with false where preLoad passes true. Without network it shows
     * the red no-data bar and broadcasts update_dock so the dock and markers redraw from cached
     * data.
     */
    Runnable autoLoad = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "auto");
            repeatingTaskStarted = true;
            // getActivity() is null once the fragment is detached. The work is skipped, but the
            // loop still reschedules itself below until stopRepeatingTask removes it.
            if (getActivity() != null) {

                if (NetworkUtil.hasInternet(getContext())) {
                    new CheckInternetConnection(getActivity(), MapFragment.this, false).execute();
                } else {
                    showNoDataMessage();
                    // The local update_dock broadcast reaches this fragment's own receiver, which
                    // rebuilds dock, self marker and member markers.
                    Intent refresh_intent = new Intent("update_dock");
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
                    broadcastManager.sendBroadcast(refresh_intent);
                }
            }
            // Rescheduling happens on every run regardless of connectivity. Example: a configured
            // interval of "30" makes auto_interval 30000, so the loop runs every 30 s.
            mHandler.postDelayed(autoLoad, auto_interval);
        }
    };


    /**
     * Sets up preference stores, helpers and SDKs, performs one-time geofence state resets, and
     * decides whether to connect GoogleApiClient for geofence work. It also reads the refresh
     * interval, configures the image loader, registers four local receivers (unregistered in
     * onDestroy), retries a stored subscription post and starts the geofence checking service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Each store is opened by name in private mode. Other classes read and write the same
        // names, so renaming any of these strings splits shared state.
        user_prefs = getActivity().getSharedPreferences("Users", Context.MODE_PRIVATE);
        location_prefs = getActivity().getSharedPreferences("location", Context.MODE_PRIVATE);
        token_prefs = getActivity().getSharedPreferences("token", Context.MODE_PRIVATE);
        config_prefs = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        setting_prefs = getActivity().getSharedPreferences("userSettings", Context.MODE_PRIVATE);

        geofence_config = getActivity().getSharedPreferences("geofenceCreation", Context.MODE_PRIVATE);
        rateus_prefs = getActivity().getSharedPreferences("rate_us_trigger_counter", Context.MODE_PRIVATE);
        geofence_alarm_code_prefs = getActivity().getSharedPreferences("geofenceAlarmRequestCode", Context.MODE_PRIVATE);
        warning_message_prefs = getActivity().getSharedPreferences("warningMessageFlag", Context.MODE_PRIVATE);
        iab_pending_monthly_basic_prefs = getActivity().getSharedPreferences("iabPendingPostMonthlyBasic", Context.MODE_PRIVATE);
        geofence_last_triggered_time = getActivity().getSharedPreferences("geofenceLastTriggeredTime", Context.MODE_PRIVATE);
        geofence_last_triggered_transition = getActivity().getSharedPreferences("geofenceLastTriggeredTransition", Context.MODE_PRIVATE);
        locate_member_prefs = getActivity().getSharedPreferences("remind_locate_member", Context.MODE_PRIVATE);
        admob_prefs = getActivity().getSharedPreferences("admob_ads", Context.MODE_PRIVATE);
        prompt_request_prefs = getActivity().getSharedPreferences("prompt_request_checkin", Context.MODE_PRIVATE);
        prompt_share_checkin_prefs = getActivity().getSharedPreferences("prompt_share_checkin", Context.MODE_PRIVATE);

        // The location manager is kept so status-bar checks and the geofence gate can test the GPS
        // and network providers without looking it up each time.
        db = new FunaDB(getActivity());
        deviceUtil = new DeviceUtil(getContext());
        mCreatedGeofenceManager = new CreatedGeofenceManager(getActivity());
        mReceivedGeofenceManager = new ReceivedGeofenceManager(getActivity());
        mGeofenceList = new ArrayList<Geofence>();
        mSubscriptionValidator = new SubscriptionValidator(getActivity());
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);


        // The Facebook and Mobile Ads SDKs are initialized before any ad view loads in onStart.
        // MobileAds takes the app id from a string resource.
        FacebookSdk.sdkInitialize(getContext());
        MobileAds.initialize(getContext(), getResources().getString(R.string.admob_app_id));

        // One-time migration to the v1.2.11 geofence implementation: cancel old left alarms
        if (geofence_config.getBoolean("geofence_new_implementation_v1_2_11", true)) {
            // The guard flag defaults to true, so this block runs once per install and then flips
            // the flag off. It marks geofences as not yet created and sets the action to
            // "recreate_remove", which makes the GoogleApiClient block below re-register or remove
            // geofences.
            if (geofence_config.edit().putBoolean("geofence_created_flag", false).commit()) {
                Log.d(TAG, "New implementation v1.2.11 - Geofence services created flag set false");
            }
            if (geofence_config.edit().putString("geofence_new_implementation_action", "recreate_remove").commit()) {
                Log.d(TAG, "Set new implementation action to recreate_remove");
            }
            // Each stored entry maps a geofence id to the request code of an alarm set earlier.
            // The PendingIntent is rebuilt with the same receiver, action and request code so
            // AlarmManager.cancel matches it; extras do not take part in PendingIntent matching.
            Map<String, ?> allEntries = geofence_alarm_code_prefs.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                Intent geoNotisIntent = new Intent(getActivity(), GeofenceNotisLeftAlertReceiver.class);
                geoNotisIntent.setAction("com.bradaren.funa.start_geofence_left_alarm");
                geoNotisIntent.putExtra("geofenceId", entry.getKey());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(),
                        Integer.valueOf(entry.getValue().toString()), geoNotisIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
            }
            // The codes are cleared only after every alarm has been cancelled. Otherwise the codes
            // needed to cancel remaining alarms would be lost.
            if (geofence_alarm_code_prefs.edit().clear().commit()) {
                Log.d(TAG, "clear all geofence_alarm_code_prefs");
            }
            // Writing false last means a crash partway through repeats the whole reset on the next
            // launch.
            if (geofence_config.edit().putBoolean("geofence_new_implementation_v1_2_11", false).commit()) {
                Log.d(TAG, "Set new implementation v1.2.11 flag to false");
            }
        }


//       Clear data used for New Geofence Implementation in V1.7.2
        if (!geofence_last_triggered_time.getAll().isEmpty() || !geofence_last_triggered_transition.getAll().isEmpty()) {
            // Both stores are cleared when either has entries. The log only prints when both
            // commits succeed, and the commit results gate nothing else.
            if (geofence_last_triggered_time.edit().clear().commit()) {
                if (geofence_last_triggered_transition.edit().clear().commit()) {
                    Log.d(TAG, "Clear data for new Geofence implementation in V1.7.2");
                }
            }
        }

        // Geofence registration is only attempted when this device received zones. It also needs
        // the created flag to be false, internet, and at least one location provider enabled;
        // otherwise it is retried on a later creation.
        if (mReceivedGeofenceManager.getGeofencesSize() > 0) {
            if (!geofence_config.getBoolean("geofence_created_flag", false) && NetworkUtil.hasInternet(getContext())
                    && (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
                // With location reporting on, connecting leads to onConnected, which adds or
                // removes geofences according to the stored action.
                if (user_prefs.getBoolean("location_reporting", true)) {
                    mGoogleApiClient.connect();
                    Log.d(TAG, "Start Google Api Client connection");
                } else {
                    // With reporting off, the client connects only to remove geofences, and only
                    // when the pending action is "recreate_remove". Changing it to "remove" makes
                    // onConnected call removeGeofences instead of addGeofences.
                    if (geofence_config.getString("geofence_new_implementation_action", "null").equals("recreate_remove")) {
                        if (geofence_config.edit().putString("geofence_new_implementation_action", "remove").commit()) {
                            Log.d(TAG, "Set new implementation action to remove");
                        }
                        mGoogleApiClient.connect();
                        Log.d(TAG, "Start Google Api Client connection");
                    }
                }
            }
        } else if (mReceivedGeofenceManager.getGeofencesSize() == 0
                && !geofence_config.getBoolean("geofence_created_flag", false)) {
            // No received zones means nothing to register, so the flag is set as if creation
            // succeeded to stop later attempts.
            if (geofence_config.edit().putBoolean("geofence_created_flag", true).commit()) {
                Log.d(TAG, "Set Geofence services created flag to true");
            }
            // The literal string "null" is the "no pending action" marker that onConnected and
            // onResult compare against, not a Java null.
            if (geofence_config.edit().putString("geofence_new_implementation_action", "null").commit()) {
                Log.d(TAG, "Set new implementation action to null");
            }
        }


        // The configured value is seconds. An empty string keeps the 10000 ms default, and a
        // non-numeric string makes parseInt throw here.
        if (!config_prefs.getString("auto_refresh_interval", "").equals("")) {
            auto_interval = Integer.parseInt(config_prefs.getString("auto_refresh_interval", "")) * 1000;
        }


        // Both custom downloader timeouts are 5000 ms. ImageLoader.getInstance() is process-wide,
        // so this init configures every user of the loader.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .imageDownloader(new CustomImageDownloader(getActivity(), 5000, 5000))
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // The default profile drawable is shown while loading, for an empty URI and on failure,
        // and images are cached in memory and on disk so avatars are not decoded on every marker
        // rebuild.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_default_profile)
                .showImageForEmptyUri(R.drawable.ic_default_profile)
                .showImageOnFail(R.drawable.ic_default_profile)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();


        // First time login prompt location sharing true and update server's timestamp

        if (!user_prefs.getBoolean("location_reporting_setting_update", false)) {
            // The server is told that location sharing is on and is given the current epoch
            // milliseconds. The same value is stored locally under
            // location_reporting_setting_timestamp.
            Date locUpdateDate = new Date();
            Timestamp locUpdateTimestamp = new Timestamp(locUpdateDate.getTime());
            new PostLocationSharingSetting(getActivity(), true, locUpdateTimestamp.getTime()).execute();
            if (user_prefs.edit().putLong("location_reporting_setting_timestamp", locUpdateTimestamp.getTime()).commit()) {
                Log.d(TAG, "saved share location change's time");
            }
        }
        // Re-armed on every creation. promptInfoDialog clears it after showing the pending-request
        // prompt, so that prompt appears at most once per fragment creation.
        if (user_prefs.edit().putBoolean("pending_request_hint", true).commit()) {
            Log.d(TAG, "Ready to prompt dialog if got pending request.");
        }


        // Receiver for dock, map, badge, status-bar and logout events. Every receiver registered
        // in this method is unregistered in onDestroy, so the two lists must stay in step.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_dock");
        intentFilter.addAction("update_map");
        intentFilter.addAction("update_notification_badge");
        intentFilter.addAction("update_status_message");
        intentFilter.addAction("com.bradaren.funa.logout");
        broadcastManager.registerReceiver(receiver, intentFilter);

        // LocalBroadcastManager.getInstance returns one shared instance, so these fields refer to
        // the same manager and differ only in the receiver and filter they register.
        manageGeoCircleBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("update_geofence_circle");
        intentFilter1.addAction("create_geofence_circle");
        intentFilter1.addAction("delete_geofence_circle");
        manageGeoCircleBroadcastManager.registerReceiver(manage_geofence_receiver, intentFilter1);

        googleApiErrorHandlingBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("google_play_services_error");
        googleApiErrorHandlingBroadcastManager.registerReceiver(manage_google_play_services_errors_receiver, intentFilter2);

        updateSubscriptionStateManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter3 = new IntentFilter();
        intentFilter3.addAction("refresh_subscription_state");
        updateSubscriptionStateManager.registerReceiver(update_subscription_state_receiver, intentFilter3);

        // A purchase token stored earlier is re-posted only when all four keys exist. A partially
        // written record is ignored.
        if (iab_pending_monthly_basic_prefs.contains("pending_purchase_token")
                && iab_pending_monthly_basic_prefs.contains("pending_product_id")
                && iab_pending_monthly_basic_prefs.contains("pending_order_id")
                && iab_pending_monthly_basic_prefs.contains("pending_purchase_time")) {
            new PostSubscriptionPurchaseToken(getActivity(), iab_pending_monthly_basic_prefs.getString("pending_purchase_token", ""),
                    iab_pending_monthly_basic_prefs.getString("pending_product_id", ""),
                    iab_pending_monthly_basic_prefs.getString("pending_order_id", ""),
                    iab_pending_monthly_basic_prefs.getLong("pending_purchase_time", 0), "MapFragment").execute();
        }

        // Started on every creation. Calling startService on an already running service only
        // delivers another start command to it.
        Intent intent = new Intent(getActivity(), CheckGeofenceService.class);
        // start the service from here
        getActivity().startService(intent);
    }

    /**
     * Inflates the layout, binds views and forwards onCreate to the MapView. The map itself is
     * configured in onMapReady, which also sets up the dock adapter, dock and button listeners,
     * draws created-zone circles and performs the first marker load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters on the root of fragment_map are not
        // applied from a container.
        View v = inflater.inflate(R.layout.fragment_map, null);
        ll_loading = (LinearLayout) v.findViewById(R.id.ll_loading);
        ll_loading_text = (TextView) v.findViewById(R.id.ll_loading_text);
        loading_icon = (ProgressBar) v.findViewById(R.id.loading_icon);
        error_icon = (ImageView) v.findViewById(R.id.error_icon);
        click_arrow_icon = (ImageView) v.findViewById(R.id.click_arrow_icon);
        icon_add_member = (ImageView) v.findViewById(R.id.icon_add_member);
        icon_map = (ImageView) v.findViewById(R.id.icon_map);
        listview = (HorizontalListView) v.findViewById(R.id.listview);

        icon_family = (ImageView) v.findViewById(R.id.icon_family);
        mAdView = (AdView) v.findViewById(R.id.admob_ads_banner);
        mapView = (MapView) v.findViewById(R.id.mapview);
        // MapView requires the host to forward onCreate, onResume, onPause, onDestroy and
        // onLowMemory. This fragment does that in its matching lifecycle methods.
        mapView.onCreate(savedInstanceState);
        // Gets to GoogleMap from the MapView and does initialization stuff
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                Log.d(TAG, "Async Map OnCreateView");
                // map stays null until this callback. Every other method that touches map either
                // runs after it or through its own getMapAsync.
                map = googleMap;

                map.setOnMapClickListener(MapFragment.this);
                map.setOnMarkerClickListener(MapFragment.this);
                // Built-in location dot, buildings, zoom buttons, toolbar and compass are
                // disabled. Marker taps are handled by onMarkerClick rather than the default
                // toolbar.
                map.setMyLocationEnabled(false);
                map.setBuildingsEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setCompassEnabled(false);


                // Used as the finish callback of every zoom-to-marker animation. After the move
                // completes it scrolls the camera by scrollCamY.
                mCancelableCallback = new GoogleMap.CancelableCallback() {

                    @Override
                    public void onFinish() {
                        // A negative y scroll moves the camera up, so the marker lands 60 dp lower
                        // on screen than centre. At density 2.0 that is minus 120 px.
                        scrollCamY = -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                                getActivity().getResources().getDisplayMetrics());
                        map.animateCamera(CameraUpdateFactory.scrollBy(0, scrollCamY));
                    }

                    @Override
                    public void onCancel() {

                    }


                };
                // A marker title is the uid as a string ("0" for the user), and LocationDetails
                // receives it under "uid".
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                    @Override
                    public void onInfoWindowClick(Marker marker) {

                        Intent intent = new Intent(getActivity(), LocationDetails.class);
                        intent.putExtra("uid", marker.getTitle());
                        startActivity(intent);

                    }

                });
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    // The map calls this each time showInfoWindow runs and renders the returned
                    // view as a static image. Data changes therefore only appear after the window
                    // is hidden and shown again, which the marker builders do.
                    @Override
                    public View getInfoWindow(final Marker marker) {
                        View v = View.inflate(getActivity(), R.layout.marker_popup_details, null);
                        tv_user_state = (TextView) v.findViewById(R.id.tv_user_state);
                        ic_warning_red = (ImageView) v.findViewById(R.id.ic_warning_red);
                        // The check-in is looked up by marker title, so this relies on every
                        // marker title being a uid known to the database.
                        CheckIn obj = db.getCheckIn(marker.getTitle());
                        Log.d(TAG, "address:" + obj.getAddress());
                        Log.d(TAG, "updated:" + obj.getUpdated_timestamp());
                        // The state warning is skipped for the user's own pin (title "0"). For
                        // members the first matching condition wins: uninstalled, logged out,
                        // location service off, sharing off, then stale check-in.
                        if (!marker.getTitle().equals("0")) {
                            UserState userState = db.get_user_state(marker.getTitle());
                            if (userState.getUnInstalled() == 1) {
                                ic_warning_red.setVisibility(View.VISIBLE);
                                tv_user_state.setVisibility(View.VISIBLE);
                                tv_user_state.setText(getResources().getString(R.string.user_state_uninstalled_title));
                            } else if (userState.getLoggedIn() == 0) {
                                ic_warning_red.setVisibility(View.VISIBLE);
                                tv_user_state.setVisibility(View.VISIBLE);
                                tv_user_state.setText(getResources().getString(R.string.user_state_logged_out_title));
                            } else if (userState.getLocService() == 0) {
                                ic_warning_red.setVisibility(View.VISIBLE);
                                tv_user_state.setVisibility(View.VISIBLE);
                                tv_user_state.setText(getResources().getString(R.string.user_state_loc_service_off_title));
                            } else if (userState.getShareLoc() == 0) {
                                ic_warning_red.setVisibility(View.VISIBLE);
                                tv_user_state.setVisibility(View.VISIBLE);
                                tv_user_state.setText(getResources().getString(R.string.user_state_loc_share_off_title));
                            } else if (checkOffline(marker.getTitle())) {
                                ic_warning_red.setVisibility(View.VISIBLE);
                                tv_user_state.setVisibility(View.VISIBLE);
                                tv_user_state.setText(getResources().getString(R.string.user_state_unavailable_title));
                            } else {
                                ic_warning_red.setVisibility(View.GONE);
                                tv_user_state.setVisibility(View.GONE);
                            }
                        }
                        TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
                        // Member names come from the database by uid, while the user's own name
                        // comes from the parsed client JSON.
                        if (!marker.getTitle().equals("0")) {
                            User user = new User();
                            user = db.get_member(Integer.parseInt(marker.getTitle()));
                            tv_name.setText(user.getFname());
                        } else {
                            tv_name.setText(userList.get(0).getFname());
                        }
                        TextView tv_address = (TextView) v.findViewById(R.id.tv_address);
                        // When a route exists (not empty and not the literal "null"), route,
                        // sublocality, city and state are joined with ", ", skipping empty parts.
                        // Otherwise the single stored address string is shown.
                        if (!obj.getRoute().equals("null") && !obj.getRoute().equals("")) {
                            ArrayList<String> address = new ArrayList<String>();
                            if (!obj.getRoute().equals("")) {
                                address.add(obj.getRoute());
                            }
                            if (!obj.getSublocality().equals("")) {
                                address.add(obj.getSublocality());
                            }
                            if (!obj.getCity().equals("")) {
                                address.add(obj.getCity());
                            }
                            if (!obj.getState().equals("")) {
                                address.add(obj.getState());
                            }
                            tv_address.setText(TextUtils.join(", ", address));
                        } else {
                            tv_address.setText(obj.getAddress());
                        }
                        Calendar calendar = Calendar.getInstance();
                        // The stored timestamp format is yyyy-MM-dd HH:mm:ss in the default time
                        // zone. A parse failure leaves timestamp null and shows the no-data text.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        TextView tv_timestamp = (TextView) v.findViewById(R.id.tv_timestamp);
                        if (obj.getUpdated_timestamp() != null) {
                            Date timestamp = null;
                            try {
                                timestamp = df.parse(obj.getUpdated_timestamp());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (timestamp != null) {
                                Date now = calendar.getTime();
                                // Example: diff = 3,725,000 ms gives days 0, hours 1, minutes 2,
                                // seconds 5. The modulo keeps each unit within its own range.
                                long diff = now.getTime() - timestamp.getTime();
                                long diffMinutes = diff / (60 * 1000) % 60;
                                long diffSeconds = diff / 1000 % 60;
                                long diffHours = diff / (60 * 60 * 1000) % 24;
                                long diffDays = diff / (24 * 60 * 60 * 1000);
                                // Only the largest non-zero unit is shown, so the example above
                                // reads as 1 hour ago. A diff under 1000 ms, or a future
                                // timestamp, shows the "now" text.
                                if (diffDays > 0) {
                                    tv_timestamp.setText(getResources().getString(R.string.measureunit_day_ago, String.valueOf(diffDays)));
                                    Log.d(TAG, "d");
                                } else if (diffHours > 0) {
                                    tv_timestamp.setText(getResources().getString(R.string.measureunit_hour_ago, String.valueOf(diffHours)));
                                    Log.d(TAG, "h");
                                } else if (diffMinutes > 0) {
                                    tv_timestamp.setText(getResources().getString(R.string.measureunit_minute_ago, String.valueOf(diffMinutes)));
                                    Log.d(TAG, "m");
                                } else if (diffSeconds > 0) {
                                    tv_timestamp.setText(getResources().getString(R.string.measureunit_second_ago, String.valueOf(diffSeconds)));
                                    Log.d(TAG, "s");
                                } else {
                                    tv_timestamp.setText(getResources().getString(R.string.measureunit_now));
                                }
                            } else {
                                tv_timestamp.setText(getResources().getString(R.string.no_available_action));
                            }
                        } else {
                            tv_timestamp.setText(getResources().getString(R.string.no_available_action));
                        }

                        ImageView iv_battery_level = (ImageView) v.findViewById(R.id.iv_battery_level);
                        // Thresholds are strict greater-than. Example: 80 shows the 80 icon, 81
                        // shows the 100 icon, and 20 or below shows the 20 icon.
                        if (obj.getBattery_level() > 80) {
                            iv_battery_level.setImageResource(R.drawable.ic_battery_100);
                        } else if (obj.getBattery_level() > 60) {
                            iv_battery_level.setImageResource(R.drawable.ic_battery_80);
                        } else if (obj.getBattery_level() > 40) {
                            iv_battery_level.setImageResource(R.drawable.ic_battery_60);
                        } else if (obj.getBattery_level() > 20) {
                            iv_battery_level.setImageResource(R.drawable.ic_battery_40);
                        } else {
                            iv_battery_level.setImageResource(R.drawable.ic_battery_20);
                        }
                        TextView tv_battery_level = (TextView) v.findViewById(R.id.tv_battery_level);
                        tv_battery_level.setText(obj.getBattery_level() + "%");

                        TextView tv_accuracy = (TextView) v.findViewById(R.id.tv_accuracy);
                        tv_accuracy.setText(getResources().getString(R.string.measureunit_approximate_m, obj.getAccuracy()));

                        // Building the window is treated as it being open. The same marker's next
                        // tap in onMarkerClick then hides it.
                        infoWindowIsShow = true;
                        lastMarker = marker;
                        return v;

                    }

                    // getInfoWindow never returns null, so the map never asks for contents and
                    // this override has no effect.
                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });

                // Circles for zones this user created are drawn once per map creation. The storage
                // maps are cleared first so no stale Circle references from an earlier view
                // remain.
                if (mCreatedGeofenceManager.getGeofencesSize() > 0) {
                    mapCircleStorage.clear();
                    mapCircleLabelStorage.clear();

                    for (int geoCircleNum = 0; geoCircleNum < mCreatedGeofenceManager.getGeofencesSize(); ++geoCircleNum) {
                        // Each circle uses the zone's centre and radius in metres with fixed fill
                        // and stroke colours, and is stored under its zone id for later updates
                        // from manage_geofence_receiver.
                        mCircle = map.addCircle(new CircleOptions()
                                .center(new LatLng(mCreatedGeofenceManager.getAllGeofences().getGeofence(geoCircleNum).getZoneLatitude(),
                                        mCreatedGeofenceManager.getAllGeofences().getGeofence(geoCircleNum).getZoneLongitude()))
                                .radius(mCreatedGeofenceManager.getAllGeofences().getGeofence(geoCircleNum).getZoneRadius())
                                .fillColor(0x4050E2C1)
                                .strokeColor(0x5C0CAE8A)
                                .strokeWidth(5));
                        mapCircleStorage.put(mCreatedGeofenceManager.getAllGeofences().getGeofence(geoCircleNum).getZoneId(), mCircle);
                    }
                }


                icon_map.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        map_toggle();
                    }

                });
                // The lists are filled before the adapter is built on them. DockAdapter receives
                // the list objects themselves, and loadDock later clears and refills those same
                // objects, so notifyDataSetChanged is enough to refresh the dock.
                loadDock();

                mAdapter = new DockAdapter(getActivity(), listName, listIcon, listRole,
                        listState, listOffline, listHasLocation, listLocating, Color.parseColor("#000000"));
                // The user's own tile starts as selected, matching lastSelectedIndex 0.
                mAdapter.setSelectedItem(0);
                listview.setAdapter(mAdapter);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // At most one dock popup is open; the previous one is dismissed before a
                        // new one is created.
                        if (dockPopup != null) {
                            dockPopup.dismiss();
                        }
                        // Position 0 is the user, the last position is the add tile and anything
                        // between is member position - 1. The camera only moves for entries that
                        // have a location.
                        if (position == 0) {
                            if (hasLocation) {
                                dockPopup = new DockPopup(getActivity(), MapFragment.this, true);
                                dockPopup.show(view);
                                moveCamera(0, position);
                            } else {
                                dockPopup = new DockPopup(getActivity(), MapFragment.this, false);
                                dockPopup.show(view);
                            }
                        } else if (position != mAdapter.getCount() - 1) {
                            Log.d(TAG, String.valueOf(member.get(position - 1).getState()));
                            // Members in state 0 or 5 are treated as pending and get a popup with
                            // their contact details instead of a location.
                            if (member.get(position - 1).getState() == 0 || member.get(position - 1).getState() == 5) {
                                dockPopup = new DockPopup(getActivity(), MapFragment.this, "pending",
                                        member.get(position - 1).getUid(), member.get(position - 1).getFname(),
                                        member.get(position - 1).getPhone(), member.get(position - 1).getCountry(), true);
                                dockPopup.show(view);
                            } else {
                                // listHasLocation shares indexes with the dock, so position is
                                // used as is here, while member needs position - 1.
                                if (!listHasLocation.isEmpty() && listHasLocation.get(position)) {
                                    dockPopup = new DockPopup(getActivity(), MapFragment.this, "member",
                                            member.get(position - 1).getUid(), "", "", "", true);
                                    dockPopup.show(view);
                                    Log.d(TAG, "click " + String.valueOf(position));
                                    moveCamera(member.get(position - 1).getUid(), position);
                                } else {
                                    dockPopup = new DockPopup(getActivity(), MapFragment.this, "member",
                                            member.get(position - 1).getUid(), member.get(position - 1).getFname(),
                                            "", "", false);
                                    dockPopup.show(view);
                                }
                                // Taps on members shown as not online are counted, up to 45 in
                                // total.
                                if (isUserStateNotOnline(String.valueOf(member.get(position - 1).getUid()))) {
                                    // The counter increments only while below 45, so it stops at
                                    // 45. The check-in request prompt fires when the new value mod
                                    // 10 equals 5, that is on taps 5, 15, 25, 35 and 45.
                                    if (prompt_request_prefs.getInt("offline_member_tap_counter", 0) < 45) {
                                        if (prompt_request_prefs.edit().putInt("offline_member_tap_counter", prompt_request_prefs.getInt("offline_member_tap_counter", 0) + 1).commit()) {
                                            Log.d(TAG, "member offline tap counter increase to " + prompt_request_prefs.getInt("offline_member_tap_counter", 0));
                                            if (prompt_request_prefs.getInt("offline_member_tap_counter", 0) % 10 == 5) {
                                                PromptUserDialog.requestCheckin(getActivity(),
                                                        String.valueOf(member.get(position - 1).getUid()), member.get(position - 1).getFname());
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Tapping the last tile opens the invite screen; its result returns
                            // through onActivityResult with PICK_CONTACT_REQUEST.
                            Intent intent = new Intent(getActivity(), InviteFamily.class);
                            startActivityForResult(intent, PICK_CONTACT_REQUEST);
                        }


                    }

                });
                // Toggles between the dock view and an overview of all pins. dock_toggle records
                // which one is shown.
                icon_family.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!dock_toggle) {
                            listview.setVisibility(View.VISIBLE);
                            if (markers.size() > 0) {
                                // Returning to the dock re-zooms on the selected person, but only
                                // if their marker still exists.
                                if (markers.containsKey(lastSelectedIndex)) {
                                    CameraPosition cameraPosition = CameraPosition.builder().target(markers.get(lastSelectedIndex).getPosition()).zoom(15).bearing(0).tilt(0).build();
                                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, mCancelableCallback);
                                }
                            }
                            dock_toggle = true;
                        } else {
                            listview.setVisibility(View.GONE);
                            if (markers.size() > 0) {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                for (Marker marker : markers.values()) {
                                    builder.include(marker.getPosition());
                                }
                                // The bounds are widened by two points offset from their centre by
                                // 109 in each direction, passed to MoveCoordinates.move. A single
                                // marker still yields a box with real extent instead of a point,
                                // which would zoom in to the maximum.
                                LatLngBounds tmp_bounds = builder.build();
                                LatLng center = tmp_bounds.getCenter();
                                LatLng northEast = MoveCoordinates.move(center, 109, 109);
                                LatLng southWest = MoveCoordinates.move(center, -109, -109);
                                builder.include(southWest);
                                builder.include(northEast);
                                LatLngBounds bounds = builder.build();

                                // 200 is padding in pixels from the map edges. The fit is computed
                                // from the current markers only.
                                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
                            }
                            dock_toggle = false;
                        }
                    }
                });
                icon_add_member.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), InviteFamily.class);
                        startActivityForResult(intent, PICK_CONTACT_REQUEST);
                    }
                });
                // First marker load once the map exists. The dock lists filled by loadDock above
                // provide the locating flags these calls read.
                displayLocation();
                loadMemberLocation();
            }
        });

        ll_home = (FrameLayout) v.findViewById(R.id.ll_home);


        return v;


    }

    /**
     * Handles returns from screens started by this fragment. REFRESH_REQUEST results become an
     * update_dock broadcast, and contact picks become an AddMember request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "onActivityResult: requestCode " + requestCode);
        Log.d(TAG, "onActivityResult: resultCode " + resultCode);
        if (requestCode == REFRESH_REQUEST) {
            Intent refresh_intent = new Intent("update_dock");
            // Result code 4 carries a deleted member id as a String and 5 an edited member id as a
            // long. The update_dock receiver uses these extras to choose between marker removal
            // and a location re-fetch.
            if (resultCode == 4) {
                refresh_intent.putExtra("delete_member_id", intent.getStringExtra("delete_member_id"));
            } else if (resultCode == 5) {
                // Done Edit Member, then Refresh Map
                Log.d(TAG, "edit_member_result");
                refresh_intent.putExtra("edit_member_id", intent.getLongExtra("edit_member_id", -1));
            }
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            broadcastManager.sendBroadcast(refresh_intent);
        } else if (requestCode == PICK_CONTACT_REQUEST) {
            // Contact fields arrive as nick, msisdn and country. The member is only added with a
            // network connection; otherwise a toast is shown and nothing is queued.
            if (resultCode == getActivity().RESULT_OK) {
                String name = intent.getStringExtra("nick");
                String number = intent.getStringExtra("msisdn");
                String country = intent.getStringExtra("country");
                if (NetworkUtil.hasInternet(getContext())) {
                    new AddMember(getActivity(), this, name, number, country).execute();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.add_member_withoutinternet_toast), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Flips between normal and hybrid tiles and swaps the button icon to the other mode.
     */
    public void map_toggle() {
        if (map_toggle) {
            icon_map.setImageResource(R.drawable.ic_ms_earth);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map_toggle = false;
        } else {
            icon_map.setImageResource(R.drawable.ic_layers);
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            map_toggle = true;
        }
    }

    /**
     * Runs every time the screen becomes visible. It updates ad and prompt counters, may show the
     * remove-ads dialog, refreshes subscription and ad state, redraws markers, updates the badge,
     * asks for location sampling and posts the locale if it changed.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // Set true here and false in onStop, so an interstitial that finishes loading after the
        // user has left is not shown.
        inLandingPage = true;

        // Initial AdMob server available counter
        if (admob_prefs.edit().putInt("admob_available_count",
                admob_prefs.getInt("admob_available_count", 0) + 1).commit()) {
            Log.d(TAG, "AdMob available count: " + admob_prefs.getInt("admob_available_count", 0));
        }
        // Initial Prompt Share Checkin counter
        if (!prompt_share_checkin_prefs.getBoolean("prompt_share_checkin_needed", false)
                && prompt_share_checkin_prefs.getInt("prompt_share_checkin_counter", 0) < 28) {
            // The share check-in counter advances only while no prompt is pending and the count is
            // below 28. It caps at 28, and values 7, 17 and 27 set the needed flag that
            // promptInfoDialog acts on.
            if (prompt_share_checkin_prefs.edit().putInt("prompt_share_checkin_counter",
                    prompt_share_checkin_prefs.getInt("prompt_share_checkin_counter", 0) + 1).commit()) {
                Log.d(TAG, "Prompt Share Checkin count: " + prompt_share_checkin_prefs.getInt("prompt_share_checkin_counter", 0));
                if (prompt_share_checkin_prefs.getInt("prompt_share_checkin_counter", 0) % 10 == 7) {
                    if (prompt_share_checkin_prefs.edit().putBoolean("prompt_share_checkin_needed", true).commit()) {
                        Log.d(TAG, "Prompt Share Checkin is needed.");
                    }
                }
            }
        }

        Log.d(TAG, "TAG_START_CHILD_ACTIVITY: " + user_prefs.getBoolean("start_child_activity", false));
        Log.d(TAG, "Network available: : " + NetworkUtil.hasInternet(getActivity()));

        // if user ate enough ads then count the removed ads counter
        if (admob_prefs.getInt("admob_available_count", 0) > 20) {
            // The remove-ads counter only advances after more than 20 starts and while the
            // subscription state equals 2, the same condition that turns on ads in
            // monthlyBasicValidityChecking.
            if (mSubscriptionValidator.getMonthlyBasicSubscriptionState() == 2) {
                admob_prefs.edit().putInt("admob_remove_ads_count",
                        admob_prefs.getInt("admob_remove_ads_count", 0) + 1).commit();
                Log.d(TAG, "Remove ads count: " + admob_prefs.getInt("admob_remove_ads_count", 0));
                // The dialog appears when the counter mod 10 equals 2, that is on counts 2, 12, 22
                // and so on.
                if (admob_prefs.getInt("admob_remove_ads_count", 0) % 10 == 2) {
                    final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .customView(R.layout.custom_remove_ads_dialog, false)
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .show();
                    // Buttons are found through the dialog window because the layout is a custom
                    // view. Subscribe starts GetSubscriptionProduct; later only closes the dialog.
                    dialog.getWindow().findViewById(R.id.subscribe_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            new GetSubscriptionProduct(getActivity(), MapFragment.this).execute();
                        }
                    });
                    dialog.getWindow().findViewById(R.id.later_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }

        // The subscription info fetch is skipped when returning from a child activity (the flag
        // promptInfoDialog clears) and when offline.
        if (!user_prefs.getBoolean("start_child_activity", false)
                && NetworkUtil.hasInternet(getActivity())) {
            new GetSubscriptionInfo(getActivity(), "MapFragment").execute();
        }

        // Shows or hides ads from the current counts. It runs again when
        // refresh_subscription_state is broadcast.
        monthlyBasicValidityChecking();

        // Set true while the screen is visible and false in onStop. The key is spelled
        // "aggrassive" and other code reads it under that exact name.
        if (location_prefs.edit().putBoolean("aggrassive_mode_ready", true).commit()) {
            Log.d(TAG, "Location query aggressive mode start ready");
        }
        // Full rebuild of the dock and markers on each start, inside onMapReady so map is set.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Log.d(TAG, "Async Map OnStart");
                PromptUserDialog.stopProgressDialog();
                loadDock();
                updateList();
                displayLocation();
                loadMemberLocation();
                // Stops the bounce started by promptAddMemberDialog once the hint flag is cleared,
                // which onStop does.
                if (!user_prefs.getBoolean("add_member_hint", false)) {
                    icon_add_member.clearAnimation();
                }
            }
        });
        checkingForStatusBarMessage();

        // Clear notification badge if needed

        int unread = db.getUnreadNotificationCount(0);
        // The launcher icon badge and the HomeScreen badge are both set from the unread count for
        // category 0.
        ShortcutBadger.applyCount(getActivity(), unread);
        if (unread > 0) {
         ((HomeScreen) getActivity()).updateBadgeCount(unread);
        } else {
         ((HomeScreen) getActivity()).updateBadgeCount(0);
        }


//       Check & promote rate us dialog
        isRateUsDialogChecked = false;

        // Auto start Fast Logger, if client enable Location Reporting
        // and auto-checkin timer expired then sent broadcast to
        // LocationModerator for start the auto-checkin
        if (!user_prefs.getBoolean("start_child_activity", false)
                && user_prefs.getBoolean("location_reporting", true)) {
            // This is a global broadcast through the activity, not the local manager, so receivers
            // outside this fragment's LocalBroadcastManager see it.
            Intent sampling_intent = new Intent();
            sampling_intent.setAction("com.bradaren.funa.location_moderator");
            getActivity().sendBroadcast(sampling_intent);
            Log.d(TAG, "Sent broadcast to LocationModerator for start the auto-checkin");
        }
        // The locale is posted when none has been stored or when the stored value differs from
        // Locale.getDefault().toString().
        if (!setting_prefs.contains("setting_locale") ||
                !setting_prefs.getString("setting_locale", "").equals(Locale.getDefault().toString())) {
            Log.d(TAG, "First login / Locale changed, attempt to post locale to server.");
            new PostUserSettings(getActivity(), Locale.getDefault().toString()).execute();
        }
    }

    /**
     * MapView is resumed before the fragment's own resume work, so the map is live when the
     * refresh loop starts.
     */
    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
        Log.d(TAG, "onResume");
        new FirstLaunchReport(getActivity()).execute();


        // Check if GPS enabled and prompt to switch it on
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // GPS off with prompt_gps set shows a dialog: the GPS one when only network location is
        // on, otherwise the dialog for location being fully off. Without prompt_gps, or with GPS
        // on, the refresh loop starts directly if it is not running.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (config_prefs.getBoolean("prompt_gps", false)) {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    showGPSDisabledAlertToUser();
                } else {
                    showLocationDisabledAlertToUser();
                }

            } else {
                if (!repeatingTaskStarted) {
                    startRepeatingTask();
                }
            }
        } else {
            // gpsDisabled is only set true by the "later" button of the location-off dialog.
            gpsDisabled = false;
            if (!repeatingTaskStarted) {
                startRepeatingTask();
            }
        }

        // Prompt info dialog
        promptInfoDialog();
    }

    /**
     * A rate-us cycle is reset only when the counter reached its maximum and the dialog was
     * actually shown during this visit (isRateUsDialogChecked). Counting then starts again from 0.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

        if (rateus_prefs.getInt("trigger_counter", 0) == rateus_prefs.getInt("trigger_max_counter", 15)
                && isRateUsDialogChecked) {
            rateus_prefs.edit().putInt("trigger_counter", 0).commit();
        }

    }

    /**
     * Reverses onStart: ad display is blocked, the aggressive-mode flag is cleared, the refresh
     * loop stops, and the add-member hint is allowed again for the next visit.
     */
    @Override
    public void onStop() {
        super.onStop();
        inLandingPage = false;
        // Both flags are written, and the log only prints when both commits succeed.
        if (location_prefs.edit().putBoolean("aggrassive_mode_ready", false).commit()
                && user_prefs.edit().putBoolean("add_member_hint", false).commit()) {
            Log.d(TAG, "Location query aggressive mode stop ready");
        }

        stopRepeatingTask();
        showAddMemberDialog = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView() has been called.");
    }

    /**
     * Each unregister pairs with a registration in onCreate. Receivers are registered in onCreate
     * rather than onStart, so broadcasts also arrive while the fragment is stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() has been called.");
        mapView.onDestroy();
        broadcastManager.unregisterReceiver(receiver);
        manageGeoCircleBroadcastManager.unregisterReceiver(manage_geofence_receiver);
        googleApiErrorHandlingBroadcastManager.unregisterReceiver(manage_google_play_services_errors_receiver);
        updateSubscriptionStateManager.unregisterReceiver(update_subscription_state_receiver);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Ads are shown only after more than 20 starts and when the subscription state equals 2. In
     * every other case the early return is skipped and the banner is hidden at the end.
     */
    private void monthlyBasicValidityChecking() {
        if (admob_prefs.getInt("admob_available_count", 0) > 20) {
            if (mSubscriptionValidator.getMonthlyBasicSubscriptionState() == 2) {
                mAdView.setVisibility(View.VISIBLE);
                // The listeners only log, except the interstitial's onAdLoaded, which shows the
                // ad.
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Log.d(TAG, "Ad banner is closed");
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Log.d(TAG, "Ad banner is loaded");
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        Log.d(TAG, "Ad banner is opened");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        Log.d(TAG, "Ad banner is left application");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        Log.d(TAG, "Ad banner is failed to load: " + errorCode);
                    }
                });
                bannerAdRequest = new AdRequest.Builder().build();
                mAdView.loadAd(bannerAdRequest);

                // A new interstitial is created on every call, so a refresh_subscription_state
                // broadcast can trigger another full-screen load.
                mInterstitialAd = new InterstitialAd(getActivity());
                mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_full_screen_ad_unit_id));
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Log.d(TAG, "Ad full screen is closed");
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Log.d(TAG, "Ad full screen is loaded");
                        // The ad is shown as soon as it loads, but only while this screen is
                        // between onStart and onStop.
                        if (mInterstitialAd.isLoaded() && inLandingPage) {
                            mInterstitialAd.show();
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        Log.d(TAG, "Ad full screen is opened");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        Log.d(TAG, "Ad full screen is left application");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        Log.d(TAG, "Ad full screen is failed to load: " + errorCode);
                    }
                });

                fullScreenAdRequest = new AdRequest.Builder().build();
                if (!mInterstitialAd.isLoaded()) {
                    mInterstitialAd.loadAd(fullScreenAdRequest);
                }
                return;
            }
        }
        // Reached when the start count is 20 or less or the subscription state is not 2.
        mAdView.setVisibility(View.GONE);
    }

    /**
     * Starts with preLoad when no loop has started, otherwise runs autoLoad at once. Either
     * runnable then reschedules itself on mHandler.
     */
    public void startRepeatingTask() {
        Log.d(TAG, "start repeating task");
        if (!repeatingTaskStarted) {
            preLoad.run();
        } else {
            autoLoad.run();
        }
    }

    /**
     * Only one runnable is cancelled: preLoad while it is the active phase, otherwise autoLoad.
     * Only the autoLoad branch resets repeatingTaskStarted, so the next start begins with preLoad
     * again.
     */
    public void stopRepeatingTask() {
        Log.d(TAG, "stop repeating task");
        if (isPreLoadRunning) {
            mHandler.removeCallbacks(preLoad);
            isPreLoadRunning = false;
            Log.d(TAG, "stop preload");
        } else {
            mHandler.removeCallbacks(autoLoad);
            repeatingTaskStarted = false;
            Log.d(TAG, "stop autoload");
        }

    }

    /**
     * Rebuilds the parallel dock lists: the user at index 0, one entry per member in database
     * order, then the add tile. It also refreshes member, which loadMemberLocation and the dock
     * click handler index into.
     */
    public void loadDock() {
        // Self dock
        validMember = 0;
        // The lists are cleared in place rather than reassigned, because DockAdapter holds these
        // same list objects.
        listName.clear();
        listIcon.clear();
        listRole.clear();
        listState.clear();
        listOffline.clear();
        listHasLocation.clear();
        listLocating.clear();
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();

        // Preferences are re-read and the client JSON re-parsed on each call. When the JSON is
        // empty, userList keeps whatever it held before.
        user_prefs = getActivity().getSharedPreferences("Users", Context.MODE_PRIVATE);
        String json = user_prefs.getString("client", "");
        if (!json.equals("")) {
            userList = new Gson().fromJson(json, new TypeToken<ArrayList<User>>() {
            }.getType());
        }

        String name = userList.get(0).getFname();
        String encodedImage = user_prefs.getString("pic_url", "");
        int role = userList.get(0).getRole();
        listName.add(name);
        listIcon.add(encodedImage);

        listRole.add(role);
        // The user's own tile is always active (state 1).
        listState.add(1);
        // Times are in epoch seconds. Example: last_processed_time 1000 and now 1100 give 100 > 90
        // (the default), so the user's pin shows the locating overlay while reporting is on.
        long time = System.currentTimeMillis() / 1000;
        if (time - location_prefs.getLong("last_processed_time", 0) > Long.parseLong(config_prefs.getString("show_locating_user_icon_interval", "90"))
                && user_prefs.getBoolean("location_reporting", true)) {
            listLocating.add(true);
        } else {
            listLocating.add(false);
        }
        // hasLocation for the user requires at least one check-in row under uid "0".
        if (db.getCheckInCount("0") > 0) {
            listHasLocation.add(true);
        } else {
            listHasLocation.add(false);
        }
        // The user is shown offline when their last check-in is stale or location reporting is
        // switched off.
        if (checkOffline("0") || !user_prefs.getBoolean("location_reporting", true)) {
            listOffline.add(true);
        } else {
            listOffline.add(false);
        }

        member = db.get_members();
        for (int i = 0; i < member.size(); i++) {
            listName.add(member.get(i).getFname());
            listIcon.add(member.get(i).getPic_url());
            listRole.add(member.get(i).getRole());
            Log.d(TAG, "member os type:" + member.get(i).getOsType());
            // Only state-1 members count as valid. All of them share one freshness test against
            // retrieve_member_timestamp, so they all show the updating overlay together.
            if (member.get(i).getState() == 1) {
                listState.add(1);
                validMember++;
                // Retrieve Locating...
                if (time - user_prefs.getLong("retrieve_member_timestamp", 0) > Long.parseLong(config_prefs.getString("show_locating_member_icon_interval", "90"))) {
                    listLocating.add(true);
                } else {
                    listLocating.add(false);
                }
                // check for valid & has check-in
                if (isUserStateNotOnline(String.valueOf(member.get(i).getUid()))) {
                    listOffline.add(true);
                } else {
                    listOffline.add(false);
                }
                if (db.getCheckInCount(String.valueOf(member.get(i).getUid())) > 0) {
                    listHasLocation.add(true);
                } else {
                    listHasLocation.add(false);
                }

            } else {
                // Non-active members are marked as having a location and not offline, so the dock
                // draws them plainly. Their taps take the pending path in the click handler, and
                // loadMemberLocation gives states 0 and 5 no marker.
                listState.add(0);
                listLocating.add(false);
                listOffline.add(false);
                listHasLocation.add(true);
            }
        }
        // The trailing add tile uses icon key "add" with neutral values in every list, keeping all
        // lists the same length.
        listName.add("");
        listIcon.add("add");
        listRole.add(0);
        listState.add(1);
        listLocating.add(false);
        listOffline.add(false);
        listHasLocation.add(true);

        Log.d(TAG, "member size:" + String.valueOf(member.size()));
        Log.d(TAG, "list size:" + String.valueOf(listName.size()));
    }

    /**
     * The adapter reads the shared lists directly, so this only asks it to redraw.
     */
    public void updateList() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Places or refreshes the user's pin from the cached check-in for uid "0". The first call adds
     * the marker, centres the camera at zoom 15 and opens its window; later calls replace the
     * marker to update its icon and re-open the window if the user is selected.
     */
    public void displayLocation() throws IllegalStateException {
        Log.d(TAG, "StartDisplayLocation");

        CheckIn obj = db.getCheckIn("0");
        // Latitude and longitude must both be non-zero. A fix on the equator or prime meridian is
        // treated as no location.
        if (obj.getLatitude() != 0 && obj.getLongitude() != 0) {
            LatLng cache_location = new LatLng(obj.getLatitude(), obj.getLongitude());
            hasLocation = true;

            String encodedImage = "file://" + ImageStorage.getImagePath(user_prefs.getString("pic_url", ""));
            // No pin yet: the pin is created once and the camera is centred on it, but only on
            // this first placement.
            if (!markers.containsKey((long) 0)) {
                Log.d("map-fragment-user-image", "user image: " + encodedImage);

                // The avatar image is used only when pic_url is set; otherwise the default profile
                // drawable is drawn synchronously below.
                if (encodedImage.startsWith("file://")
                        && !user_prefs.getString("pic_url", "").equals("")) {
                    imageLoader.loadImage(encodedImage, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // The check is repeated inside the callback because the load is
                            // asynchronous and another refresh may have added the pin in the
                            // meantime. Without it the user could get two pins.
                            if (!markers.containsKey((long) 0)) {
                                Log.d(TAG, "Fail to load image: " + failReason.toString());

                                Drawable drawableFore = getResources().getDrawable(R.drawable.ic_default_profile);
                                Bitmap bitmapFore = ((BitmapDrawable) drawableFore).getBitmap();
                                Bitmap image = renderMarkerOnMap(bitmapFore, userList.get(0).isSosTriggered(),
                                        listLocating.get(0), listOffline.get(0), 0);
                                Marker self_marker = map.addMarker(new MarkerOptions().title("0").icon(BitmapDescriptorFactory.fromBitmap(image)).position(cache_location));
                                markers.put((long) 0, self_marker);
                                LatLng mapCenter = cache_location;
                                CameraPosition cameraPosition = CameraPosition.builder().target(mapCenter).zoom(15).bearing(0).tilt(0).build();
                                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, mCancelableCallback);
                                markers.get((long) 0).showInfoWindow();
                                infoWindowIsShow = true;
                                // lastMarker follows lastSelectedIndex, which is 0 at this point
                                // unless a member was already selected.
                                lastMarker = markers.get(lastSelectedIndex);
                                checkingForStatusBarMessage();
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (!markers.containsKey((long) 0)) {
                                Bitmap image = renderMarkerOnMap(loadedImage, userList.get(0).isSosTriggered(),
                                        listLocating.get(0), listOffline.get(0), 0);
                                Marker self_marker = map.addMarker(new MarkerOptions().title("0").icon(BitmapDescriptorFactory.fromBitmap(image)).position(cache_location));
                                markers.put((long) 0, self_marker);
                                LatLng mapCenter = cache_location;
                                CameraPosition cameraPosition = CameraPosition.builder().target(mapCenter).zoom(15).bearing(0).tilt(0).build();
                                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, mCancelableCallback);
                                markers.get((long) 0).showInfoWindow();
                                infoWindowIsShow = true;
                                lastMarker = markers.get(lastSelectedIndex);
                                checkingForStatusBarMessage();
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                } else if (!markers.containsKey((long) 0)) {
                    // Without a picture the default drawable is rendered at once. The
                    // first-placement steps match the async branches above.
                    Drawable drawableFore = getResources().getDrawable(R.drawable.ic_default_profile);
                    Bitmap bitmapFore = ((BitmapDrawable) drawableFore).getBitmap();
                    Bitmap image = renderMarkerOnMap(bitmapFore, userList.get(0).isSosTriggered(),
                            listLocating.get(0), listOffline.get(0), 0);
                    Marker self_marker = map.addMarker(new MarkerOptions().title("0").icon(BitmapDescriptorFactory.fromBitmap(image)).position(cache_location));
                    markers.put((long) 0, self_marker);
                    LatLng mapCenter = cache_location;
                    CameraPosition cameraPosition = CameraPosition.builder().target(mapCenter).zoom(15).bearing(0).tilt(0).build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, mCancelableCallback);
                    self_marker.showInfoWindow();
                    infoWindowIsShow = true;
                    lastMarker = markers.get(lastSelectedIndex);
                    checkingForStatusBarMessage();
                }
            } else {
                // The pin already exists: it is replaced with a freshly rendered icon, for example
                // to show or drop the locating or offline overlay, at the same cached position.
                if (encodedImage.startsWith("file://")
                        && !user_prefs.getString("pic_url", "").equals("")) {
                    imageLoader.loadImage(encodedImage, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            Log.d(TAG, "Fail to load image: " + failReason.toString());
                            Drawable drawableFore = getResources().getDrawable(R.drawable.ic_default_profile);
                            Bitmap bitmapFore = ((BitmapDrawable) drawableFore).getBitmap();
                            Bitmap image = renderMarkerOnMap(bitmapFore, userList.get(0).isSosTriggered(),
                                    listLocating.get(0), listOffline.get(0), 0);
                            // The old marker is removed before the new one is added. The map entry
                            // is then overwritten, so no orphaned pin remains.
                            markers.get((long) 0).remove();
                            Marker self_marker = map.addMarker(new MarkerOptions().title("0").icon(BitmapDescriptorFactory.fromBitmap(image)).position(cache_location));
                            markers.put((long) 0, self_marker);
                            // A new marker starts with its window closed. If the user is the
                            // selected entry and the window was open, hide then show rebuilds the
                            // window from current data; otherwise it stays hidden.
                            if (lastSelectedIndex == 0 && markers.containsKey((long) 0)) {
                                if (infoWindowIsShow) {
                                    Log.d(TAG, "lastSelected:" + lastSelectedIndex);
                                    markers.get(lastSelectedIndex).hideInfoWindow();
                                    markers.get(lastSelectedIndex).showInfoWindow();
                                    lastMarker = markers.get(lastSelectedIndex);
                                } else {
                                    Log.d(TAG, "notSelected");
                                    markers.get(lastSelectedIndex).hideInfoWindow();
                                }
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            Bitmap image = renderMarkerOnMap(loadedImage, userList.get(0).isSosTriggered(),
                                    listLocating.get(0), listOffline.get(0), 0);
                            markers.get((long) 0).remove();
                            Marker self_marker = map.addMarker(new MarkerOptions().title("0").icon(BitmapDescriptorFactory.fromBitmap(image)).position(cache_location));
                            markers.put((long) 0, self_marker);
                            if (lastSelectedIndex == 0 && markers.containsKey((long) 0)) {
                                if (infoWindowIsShow) {
                                    Log.d(TAG, "lastSelected:" + lastSelectedIndex);
                                    markers.get(lastSelectedIndex).hideInfoWindow();
                                    markers.get(lastSelectedIndex).showInfoWindow();
                                    lastMarker = markers.get(lastSelectedIndex);
                                } else {
                                    Log.d(TAG, "notSelected");
                                    markers.get(lastSelectedIndex).hideInfoWindow();
                                }
                            }

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                } else {
                    // Same replacement without a picture, done synchronously with the default
                    // drawable.
                    Drawable drawableFore = getResources().getDrawable(R.drawable.ic_default_profile);
                    Bitmap bitmapFore = ((BitmapDrawable) drawableFore).getBitmap();
                    Bitmap image = renderMarkerOnMap(bitmapFore, userList.get(0).isSosTriggered(),
                            listLocating.get(0), listOffline.get(0), 0);
                    markers.get((long) 0).remove();
                    Marker self_marker = map.addMarker(new MarkerOptions().title("0").icon(BitmapDescriptorFactory.fromBitmap(image)).position(cache_location));
                    markers.put((long) 0, self_marker);
                    if (lastSelectedIndex == 0 && markers.containsKey((long) 0)) {
                        if (infoWindowIsShow) {
                            Log.d(TAG, "lastSelected:" + lastSelectedIndex);
                            markers.get(lastSelectedIndex).hideInfoWindow();
                            markers.get(lastSelectedIndex).showInfoWindow();
                            lastMarker = markers.get(lastSelectedIndex);
                        } else {
                            Log.d(TAG, "notSelected");
                            markers.get(lastSelectedIndex).hideInfoWindow();
                        }
                    }
                }
            }

            Log.d(TAG, "complete display location");
        }
        Log.d(TAG, "EndDisplayLocation:" + markers.size());
    }

    /**
     * position is the dock index used for highlighting, and uid is the marker key. For position 0
     * the self marker is enough. Other positions need the self marker plus the member's marker to
     * be present.
     */
    public void moveCamera(long uid, int position) {
        // The target is read from the existing marker's position rather than from the database, so
        // a dock tap for someone without a pin does nothing.
        LatLng targetPosition = null;
        Log.d(TAG, "move to " + String.valueOf(position));
        if (position == 0) {
            if (markers.size() > 0 && markers.containsKey(uid)) {
                targetPosition = markers.get(uid).getPosition();
            }
        } else {
            // Member positions need at least two markers (the user plus someone), then the
            // member's own key. Example: with only the user's pin, size is 1 and the member tap is
            // ignored.
            if (markers.size() > 1) {
                if (markers.containsKey(uid)) {
                    Log.d(TAG, "markers size:" + String.valueOf(markers.size()));
                    targetPosition = markers.get(uid).getPosition();
                }
            }
        }
        if (targetPosition != null) {
            CameraPosition cameraPosition = CameraPosition.builder().target(targetPosition).zoom(15).bearing(0).tilt(0).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, mCancelableCallback);
            // Opening the window also updates selection state: lastMarker, infoWindowIsShow,
            // lastSelectedIndex and the highlighted dock tile.
            markers.get(uid).showInfoWindow();
            lastMarker = markers.get(uid);
            infoWindowIsShow = true;
            lastSelectedIndex = uid;
            mAdapter.setSelectedItem(position);
            mAdapter.notifyDataSetChanged();
            // The first successful camera move shows the tooltip once, clears the flag for good,
            // and closes the dock popup so the tooltip is not covered.
            if (token_prefs.getBoolean("tooltips_view", true)) {
                ((HomeScreen) getActivity()).showViewTooltip();
                if (token_prefs.edit().putBoolean("tooltips_view", false).commit()) {
                    if (dockPopup != null) {
                        dockPopup.dismiss();
                    }

                }
            }
        }
    }

    /**
     * Adds or replaces one pin per active member (state not 0 or 5) who has a check-in. Each pin
     * is built from the member's avatar or the default picture and placed at the latest check-in.
     * It relies on member and listLocating from the last loadDock call.
     */
    public void loadMemberLocation() {

        Log.d(TAG, "StartLoadMemberLocation");
        // Set true before any async image work. Each finished marker sets it false, so it reflects
        // only whether a marker has finished since the last call started.
        loadingImage = true;

        Log.d(TAG, "after delete marker size: " + markers.size());
        for (int i = 0; i < member.size(); i++) {
            // Retrieve Locating...
            Log.d(TAG, "load member:" + member.get(i).getFname());
            // Built the same way as the user's avatar path, from the member's stored pic_url.
            String memberPic = "file://" + ImageStorage.getImagePath(member.get(i).getPic_url());

            if (member.get(i).getState() != 0 && member.get(i).getState() != 5) {
                Log.d(TAG, "valid member");
                if (db.getCheckInCount(String.valueOf(member.get(i).getUid())) > 0) {
                    Log.d(TAG, "valid member and has check in records");
                    CheckIn obj = db.getCheckIn(String.valueOf(member.get(i).getUid()));

                    // The position is captured before the async load, so the marker lands where
                    // the check-in was when this loop ran.
                    LatLng position = new LatLng(obj.getLatitude(), obj.getLongitude());
                    if (memberPic.startsWith("file://")
                            && !member.get(i).getPic_url().equals("")) {
                        // The loop index is copied into a final local for the callbacks. Callbacks
                        // still read member at callback time, so a concurrent loadDock that
                        // reorders members would shift which member index refers to.
                        final int index = i;
                        imageLoader.loadImage(memberPic, options, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                Log.d(TAG, "Fail to load image: " + failReason.toString());

                                Drawable drawableFore = getResources().getDrawable(R.drawable.ic_default_profile);
                                Bitmap bitmapFore = ((BitmapDrawable) drawableFore).getBitmap();
                                // listLocating is offset by 1 because dock index 0 is the user.
                                // Member i's flags live at i + 1.
                                Bitmap image = renderMarkerOnMap(bitmapFore, member.get(index).isSosTriggered(),
                                        listLocating.get(index + 1), isUserStateNotOnline(String.valueOf(member.get(index).getUid())),
                                        (int) member.get(index).getUid());


                                // The new marker is added before the old one is removed, so the
                                // member's pin never disappears from the map between the two
                                // steps.
                                Marker marker = map.addMarker(new MarkerOptions().title(String.valueOf(member.get(index).getUid())).icon(BitmapDescriptorFactory.fromBitmap(image)).position(position));


                                if (markers.containsKey(member.get(index).getUid())) {
                                    markers.get(member.get(index).getUid()).remove();
                                }
                                markers.put(member.get(index).getUid(), marker);
                                loadingImage = false;

                                Log.d(TAG, "add member marker here without pic");
                                // If this member was selected and its window was open, the window
                                // is shown on the new marker, because a replaced marker starts
                                // closed.
                                if (lastSelectedIndex == member.get(index).getUid()) {
                                    if (infoWindowIsShow) {
                                        Log.d(TAG, "lastSelected:" + lastSelectedIndex);
                                        marker.showInfoWindow();
                                    } else {
                                        Log.d(TAG, "notSelected");
                                    }
                                }
                                // After the last member's marker, the status bar is re-evaluated,
                                // since the "retrieving member locations" message depends on the
                                // marker count. With async loads the last index may not be the
                                // last to finish.
                                if (index == member.size() - 1) {
                                    checkingForStatusBarMessage();
                                }

                                // A pending "locate this member" reminder is honoured as soon as
                                // that member's pin exists.
                                locateMember(member.get(index).getUid(), index + 1);

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                Bitmap image = renderMarkerOnMap(loadedImage, member.get(index).isSosTriggered(),
                                        listLocating.get(index + 1), isUserStateNotOnline(String.valueOf(member.get(index).getUid())),
                                        (int) member.get(index).getUid());
                                Marker marker = map.addMarker(new MarkerOptions().title(String.valueOf(member.get(index).getUid())).icon(BitmapDescriptorFactory.fromBitmap(image)).position(position));
                                if (markers.containsKey(member.get(index).getUid())) {
                                    markers.get(member.get(index).getUid()).remove();
                                }
                                markers.put(member.get(index).getUid(), marker);
                                loadingImage = false;

                                Log.d(TAG, "add member marker here with pic");

                                if (lastSelectedIndex == member.get(index).getUid() && markers.containsKey(member.get(index).getUid())) {
                                    if (infoWindowIsShow) {
                                        Log.d(TAG, "lastSelected:" + lastSelectedIndex);
                                        marker.showInfoWindow();
                                    } else {
                                        Log.d(TAG, "notSelected");
                                    }
                                }
                                if (index == member.size() - 1) {
                                    checkingForStatusBarMessage();
                                }

                                locateMember(member.get(index).getUid(), index + 1);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });

                    } else {
                        // No picture: the marker is built synchronously with the default drawable,
                        // following the same replace, reshow and reminder steps as the async
                        // branch.
                        Drawable drawableFore = getResources().getDrawable(R.drawable.ic_default_profile);
                        Bitmap bitmapFore = ((BitmapDrawable) drawableFore).getBitmap();
                        Bitmap image = renderMarkerOnMap(bitmapFore, member.get(i).isSosTriggered(),
                                listLocating.get(i + 1), isUserStateNotOnline(String.valueOf(member.get(i).getUid())),
                                (int) member.get(i).getUid());

                        Marker marker = map.addMarker(new MarkerOptions().title(String.valueOf(member.get(i).getUid())).icon(BitmapDescriptorFactory.fromBitmap(image)).position(new LatLng(obj.getLatitude(), obj.getLongitude())));
                        if (markers.containsKey(member.get(i).getUid())) {
                            markers.get(member.get(i).getUid()).remove();
                        }
                        markers.put(member.get(i).getUid(), marker);
                        loadingImage = false;
                        Log.d(TAG, "add member marker here without pic");
                        if (lastSelectedIndex == member.get(i).getUid() && markers.containsKey(member.get(i).getUid())) {
                            if (infoWindowIsShow) {
                                Log.d(TAG, "lastSelected:" + lastSelectedIndex);
                                marker.showInfoWindow();
                            } else {
                                Log.d(TAG, "notSelected");
                            }
                        }
                        if (i == member.size() - 1) {
                            checkingForStatusBarMessage();
                        }
                        locateMember(member.get(i).getUid(), i + 1);
                    }
                }
            }
        }
        Log.d(TAG, "EndLoadMemberLocation:" + markers.size());
    }

    /**
     * Runs when the reminder flag is set and the stored uid matches. The camera moves to that
     * member, then the reminder store is cleared so it fires only once.
     */
    public void locateMember(long uid, int position) {
        if (locate_member_prefs.getBoolean("remind_locate_member_flag", false)) {
            if (locate_member_prefs.getLong("remind_locate_member_uid", 0) == uid) {
                // Locate the reminded member, then clear the remind data
                moveCamera(uid, position);
                if (locate_member_prefs.edit().clear().commit()) {
                    Log.d(TAG, "Clear all prefs of locate member after located.");
                }

            }
        }
    }

    /**
     * Shows at most one prompt per call, tried in order: app update, rate us, email capture,
     * pending friend requests, add member, share check-in. After that it always clears
     * start_child_activity and advances the rate-us counter.
     */
    public void promptInfoDialog() {
        user_prefs = getActivity().getSharedPreferences("Users", Context.MODE_PRIVATE);
        Log.d(TAG, "counter: " + rateus_prefs.getInt("trigger_counter", 0));
        Log.d(TAG, "maximum counter: " + rateus_prefs.getInt("trigger_max_counter", 15));
        // The update prompt needs the installed version to be older than the latest and the
        // last-prompted version (default "1.0.0") also older than the latest. Once
        // update_app_version_prompt reaches the latest value, the prompt stops.
        if (AppInfo.versionCompare(AppInfo.getVersion(getActivity()),
                config_prefs.getString("latest_app_version", "")) < 0 &&
                AppInfo.versionCompare(config_prefs.getString("update_app_version_prompt", "1.0.0"),
                        config_prefs.getString("latest_app_version", "")) < 0) {
            PromptUserDialog.newVersionUpdate(getActivity());
        } else if (rateus_prefs.getInt("trigger_counter", 0) ==
                rateus_prefs.getInt("trigger_max_counter", 15)) {
            // Fires when the counter equals the maximum (default 15). isRateUsDialogChecked lets
            // onPause reset the counter afterwards.
            PromptUserDialog.rateUs(getActivity(), user_prefs.getString("pic_url", ""));
            isRateUsDialogChecked = true;
        } else if (!user_prefs.getBoolean("autocaptured_email", false)
                && NetworkUtil.hasInternet(getContext())
                && UserInfo.getEmail(getActivity()) != null) {
            // Used when no email has been captured yet, the device is online and UserInfo finds an
            // account email.
            new GetEmail(getActivity()).execute();
        } else if (!user_prefs.getBoolean("autocaptured_email", false)
                && NetworkUtil.hasInternet(getContext())
                && UserInfo.getEmail(getActivity()) == null) {
            // Without an account email the manual dialog is shown at most once per 604800000 ms
            // (seven days) after the stored timestamp, which defaults to 0.
            if (System.currentTimeMillis() - user_prefs.getLong("autocaptured_email_timestamp", 0) > 604800000) {
                PromptUserDialog.manualCaptureEmailDialog(getActivity());
            }
        } else if (user_prefs.getLong("retrieve_member_timestamp", 0) != 0
                && db.getFriendRequestCount() > 0
                && user_prefs.getBoolean("pending_request_hint", true)) {
            // Requires members to have been fetched once (non-zero timestamp), at least one
            // pending request, and the hint flag re-armed in onCreate.
            String json = user_prefs.getString("client", "");
            if (!json.equals("")) {
                userList = new Gson().fromJson(json, new TypeToken<ArrayList<User>>() {
                }.getType());
            }
            String name = userList.get(0).getFname();
            PromptUserDialog.pendingFriendRequestPrompt(getActivity(), name, db.getFriendRequestCount());
            // Clearing the flag limits this prompt to once per fragment creation.
            if (user_prefs.edit().putBoolean("pending_request_hint", false).commit()) {
                Log.d(TAG, "Pending request dialog is prompted.");
            }
        } else if (user_prefs.getLong("retrieve_member_timestamp", 0) != 0
                && db.get_members().size() == 0
                && !user_prefs.getBoolean("start_child_activity", false)
                && !user_prefs.getBoolean("add_member_hint", false)) {
            // Used when members were fetched but the list is empty, the user is not returning from
            // a child screen, and the hint has not been shown this visit (onStop resets
            // add_member_hint).
            promptAddMemberDialog();
        } else if (prompt_share_checkin_prefs.getInt("prompt_share_checkin_counter", 0) < 28) {
            // Counts 7, 17 and 27 show the share prompt. Removing the needed flag lets onStart
            // advance the counter past 7 on the next visit.
            if (prompt_share_checkin_prefs.getInt("prompt_share_checkin_counter", 0) % 10 == 7) {
                PromptUserDialog.shareCheckin(getActivity());
                if (prompt_share_checkin_prefs.edit().remove("prompt_share_checkin_needed").commit()) {
                    Log.d(TAG, "Clear TAG_PROMPT_SHARE_CHECKIN_NEEDED");
                }
            }
        }

        // The flag marks a return from a child activity. It is cleared here so the next onStart
        // treats the visit as fresh.
        if (user_prefs.getBoolean("start_child_activity", false)) {
            user_prefs.edit().putBoolean("start_child_activity", false).commit();
        }

        // Example: with the default max 15, the counter climbs by one per call up to 15 and stays
        // there until onPause resets it after the dialog.
        if (rateus_prefs.getInt("trigger_counter", 0) <
                rateus_prefs.getInt("trigger_max_counter", 15)) {
            rateus_prefs.edit().putInt("trigger_counter",
                    rateus_prefs.getInt("trigger_counter", 0) + 1).commit();
        }
    }

    /**
     * Shows the add-member hint at most once between onStop calls. It replaces any open hint
     * dialog and starts the bounce on the add button.
     */
    public void promptAddMemberDialog() {
        if (showAddMemberDialog
                && !user_prefs.getBoolean("start_child_activity", false)) {
            // The session flag is cleared before the preference commit, so a failed commit still
            // suppresses the dialog until onStop.
            showAddMemberDialog = false;
            if (user_prefs.edit().putBoolean("add_member_hint", true).commit()) {
                String json = user_prefs.getString("client", "");
                String name = "";
                if (!json.equals("")) {
                    userList = new Gson().fromJson(json, new TypeToken<ArrayList<User>>() {
                    }.getType());
                    name = userList.get(0).getFname();
                }
                // An older hint dialog still showing is dismissed so two copies never stack.
                if (addMemberDialog != null && addMemberDialog.isShowing()) {
                    addMemberDialog.dismiss();
                }
                addMemberDialog = PromptUserDialog.addMemberHint(getActivity(), name);

                Animation animateBounce = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
                icon_add_member.startAnimation(animateBounce);
                if (mAdapter != null) {
                    updateList();
                }
            }
        }
    }

    /**
     * Opens the details screen for a member, passing the uid as a String as the marker path does.
     */
    public void editMember(long member_id) {
        Intent intent = new Intent(getActivity(), LocationDetails.class);
        intent.putExtra("uid", String.valueOf(member_id));
        startActivity(intent);
    }

    /**
     * An edit_member_id extra of 1 drives the update_dock receiver down its "re-fetch all member
     * locations" branch; no member is actually edited.
     */
    public void autoRefreshMemberLocation() {
        Intent refresh_member_intent = new Intent("update_dock");
        refresh_member_intent.putExtra("edit_member_id", (long) 1);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.sendBroadcast(refresh_member_intent);
    }


    /**
     * Draws bmp2 over bmp1 and, when offline, adds the offline overlay on top.
     */
    public Bitmap overlayOffline(Bitmap bmp1, Bitmap bmp2, boolean offline) {
        Bitmap bmOverlay;
        // Offsets are in dp, converted with the display density. Example at density 2.0: the
        // avatar is drawn at (10, 6) px and the overlay square is 102 px.
        float leftPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());
        float topPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getActivity().getResources().getDisplayMetrics());
        float backPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51, getActivity().getResources().getDisplayMetrics());
        int topPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                getActivity().getResources().getInteger(R.integer.marker_dock_offline_padding_top), getActivity().getResources().getDisplayMetrics());
        try {

            // The result is a new bitmap the size of bmp1 (the pin), with the pin copied first and
            // the avatar drawn over it.
            bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bmp1, new Matrix(), null);
            canvas.drawBitmap(bmp2, leftPx, topPx, null);
            if (offline) {
                // The offline overlay is a TextView laid out to the square, padded at the top by a
                // resource-defined dp amount, and drawn into its own ARGB_8888 bitmap before
                // compositing over the avatar.
                TextView offline_overlay = (TextView) getActivity().getLayoutInflater().inflate(R.layout.overlay_offline, null);
                Bitmap scaledofflineOverlay = Bitmap.createBitmap((int) backPx, (int) backPx, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(scaledofflineOverlay);
                offline_overlay.layout(0, 0, (int) backPx, (int) backPx);
                offline_overlay.setPaddingRelative(0, topPaddingPx, 0, 0);
                offline_overlay.draw(c);
                canvas.drawBitmap(scaledofflineOverlay, leftPx, topPx, null);


            }
            // Any exception is logged and null is returned. Callers pass the result to
            // BitmapDescriptorFactory.fromBitmap without a check.
            return bmOverlay;
        } catch (Exception e) {
            Log.d(TAG, "Overlay Offline Exception: " + e.toString());
        }

        return null;
    }

    /**
     * Same composition as overlayOffline, with the locating overlay instead. uid 0 (the user) gets
     * the locating layout and padding, any other uid the updating layout and padding.
     */
    public Bitmap overlayLocating(Bitmap bmp1, Bitmap bmp2, boolean locating, int uid) {
        Bitmap bmOverlay;
        float leftPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());
        float topPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getActivity().getResources().getDisplayMetrics());
        float backPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51, getActivity().getResources().getDisplayMetrics());
        int topPaddingPx;
        try {
            bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bmp1, new Matrix(), null);
            canvas.drawBitmap(bmp2, leftPx, topPx, null);
            if (locating) {
                TextView locating_updating_marker;
                if (uid == 0) {
                    topPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            getActivity().getResources().getInteger(R.integer.marker_dock_locating_self_padding_top), getActivity().getResources().getDisplayMetrics());
                    locating_updating_marker = (TextView) getActivity().getLayoutInflater().inflate(R.layout.overlay_locating, null);
                } else {
                    topPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            getActivity().getResources().getInteger(R.integer.marker_dock_updating_members_padding_top), getActivity().getResources().getDisplayMetrics());
                    locating_updating_marker = (TextView) getActivity().getLayoutInflater().inflate(R.layout.overlay_updating, null);
                }
                Bitmap scaledLocatingUpdatingOverlay = Bitmap.createBitmap((int) backPx, (int) backPx, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(scaledLocatingUpdatingOverlay);
                locating_updating_marker.layout(0, 0, (int) backPx, (int) backPx);
                locating_updating_marker.setPaddingRelative(0, topPaddingPx, 0, 0);
                locating_updating_marker.draw(c);
                canvas.drawBitmap(scaledLocatingUpdatingOverlay, leftPx, topPx, null);

            }
            return bmOverlay;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the dock position of the tapped marker by matching its title against member uids. The
     * user's pin (title "0") matches none and keeps position 0. The marker's uid also becomes
     * lastSelectedIndex.
     */
    public void highlightDockIcon(Marker marker) {
        int mActivePosition = 0;
        for (int i = 0; i < member.size(); i++) {
            if (marker.getTitle().equals(String.valueOf(member.get(i).getUid()))) {
                mActivePosition = i + 1;
            }
        }
        lastSelectedIndex = Long.parseLong(marker.getTitle());
        Log.d(TAG, "active position:" + mActivePosition);
        mAdapter.setSelectedItem(mActivePosition);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Implements a per-marker toggle instead of the map's default. Tapping the open marker closes
     * its window, tapping a closed one opens it and zooms to it at zoom 15, and every tap updates
     * the dock highlight.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // No marker has been tapped before, so the window is opened without moving the camera.
        if (lastMarker == null) {
            marker.showInfoWindow();
            lastMarker = marker;
            infoWindowIsShow = true;
        } else {
            // Marker ids are compared rather than objects, since marker objects are replaced when
            // pins are rebuilt.
            if (marker.getId().equals(lastMarker.getId())) {
                if (infoWindowIsShow) {
                    marker.hideInfoWindow();
                    infoWindowIsShow = false;
                } else {
                    marker.showInfoWindow();
                    infoWindowIsShow = true;
                    CameraPosition cameraPosition = CameraPosition.builder().target(marker.getPosition()).zoom(15).bearing(0).tilt(0).build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, mCancelableCallback);
                }

            } else {
                // A different marker: the previous window is closed if open, the new one is
                // opened, and the camera animates to it.
                if (infoWindowIsShow) {
                    lastMarker.hideInfoWindow();
                    marker.showInfoWindow();
                    infoWindowIsShow = true;
                    lastMarker = marker;
                    CameraPosition cameraPosition = CameraPosition.builder().target(marker.getPosition()).zoom(15).bearing(0).tilt(0).build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, mCancelableCallback);
                } else {
                    marker.showInfoWindow();
                    infoWindowIsShow = true;

                    lastMarker = marker;
                    CameraPosition cameraPosition = CameraPosition.builder().target(marker.getPosition()).zoom(15).bearing(0).tilt(0).build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, mCancelableCallback);
                }

            }
        }
        highlightDockIcon(marker);

        // Returning true consumes the tap, so the map does not also run its default
        // centre-and-open behaviour.
        return true;
    }

    /**
     * Treats a user as offline when their last check-in is at least show_offline_marker seconds
     * old (default 3600). No timestamp, or one that fails to parse, counts as online.
     */
    private boolean checkOffline(String uid) {
        boolean offline = false;
        CheckIn obj = db.getCheckIn(uid);
        Calendar calendar = Calendar.getInstance();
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
                // diff is negative for a past timestamp and the sign is flipped in the test.
                // Example: an update 2 hours ago gives diff -7,200,000 ms, hence 7200 >= 3600, so
                // offline. A timestamp in the future never counts as offline.
                long diff = timestamp.getTime() - now.getTime();
                int offline_threshold = Integer.parseInt(config_prefs.getString("show_offline_marker", "3600"));
                if (-(diff / 1000) >= offline_threshold) {
                    offline = true;
                }
            }
        }
        return offline;
    }

    /**
     * Not online means any of: app uninstalled, logged out, location service off, sharing off, or
     * a stale check-in by checkOffline. The dock's grey state and the marker overlay both use it.
     */
    private boolean isUserStateNotOnline(String uid) {
        UserState userState = db.get_user_state(uid);
        return userState.getUnInstalled() == 1 ||
                userState.getLoggedIn() == 0 ||
                userState.getLocService() == 0 ||
                userState.getShareLoc() == 0 ||
                checkOffline(String.valueOf(uid));
    }

    /**
     * Prompts to turn on GPS when network location is still on. The dialog shows if it was never
     * shown (stored time 0) or more than prompt_gps_duration seconds (default 43200) ago;
     * otherwise the refresh loop just starts.
     */
    private void showGPSDisabledAlertToUser() {
        Date date = new Date();
        Timestamp timestamp = new Timestamp(date.getTime());
        Boolean remindAgain = false;
        // Example: last prompt at 1000 s and now 50000 s give 49000 > 43200, so the dialog shows
        // again.
        if ((config_prefs.getLong("previous_prompt_gps_time", 0) != 0)
                && (timestamp.getTime() / 1000
                - config_prefs.getLong("previous_prompt_gps_time", 0)
                > Long.valueOf(config_prefs.getString("prompt_gps_duration", "43200")))) {
            remindAgain = true;
        }

        if ((config_prefs.getLong("previous_prompt_gps_time", 0) != 0)
                && !remindAgain) {
            if (!repeatingTaskStarted) {
                startRepeatingTask();
            }
        } else {
            new MaterialDialog.Builder(getActivity())
                    .title(getResources().getString(R.string.no_gps_dialog_title))
                    .content(getResources().getString(R.string.no_gps_dialog_content))
                    .cancelable(true)
                    .positiveText(getResources().getString(R.string.ok_dialog_action))
                    .negativeText(getResources().getString(R.string.later_dialog_action))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // The settings button does not start the loop. It starts on the next
                            // onResume, after the user returns from settings.
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            // "Later" starts the refresh loop if it is not already running.
                            if (!repeatingTaskStarted) {
                                startRepeatingTask();
                            }
                        }
                    })
                    .show();
            // prompt_gps is cleared and the prompt time stored in epoch seconds, so onResume does
            // not prompt again until prompt_gps is set elsewhere.
            config_prefs.edit().putBoolean("prompt_gps", false).commit();
            config_prefs.edit().putLong("previous_prompt_gps_time", timestamp.getTime() / 1000).commit();
        }
    }

    /**
     * Shown when both GPS and network location are off. Unlike the GPS dialog it has no time-based
     * re-prompt and always shows when called.
     */
    private void showLocationDisabledAlertToUser() {
        new MaterialDialog.Builder(getActivity())
                .title(getResources().getString(R.string.no_location_dialog_title))
                .content(getResources().getString(R.string.no_location_dialog_content))
                .cancelable(true)
                .positiveText(getResources().getString(R.string.ok_dialog_action))
                .negativeText(getResources().getString(R.string.later_dialog_action))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // gpsDisabled is recorded only from this "later" choice.
                        gpsDisabled = true;
                        if (!repeatingTaskStarted) {
                            startRepeatingTask();
                        }
                    }
                })
                .show();
        config_prefs.edit().putBoolean("prompt_gps", false).commit();

    }

    public void checkingForStatusBarMessage() {
        /*
        warning_status meaning:
        0: hide
        1: loading
        2: no internet warning
        3: Server busy warning
        4: No location service warning
        5: No location sharing warning
        */
        if (isAdded()) {
            // isAdded() guards against calls from async image or map callbacks after detach, where
            // getResources would throw. The first match wins: no internet, server busy, no
            // location provider, sharing off, then the marker-count cases.
            if (!NetworkUtil.hasInternet(getContext())) {
                showNoDataMessage();
            } else if (warning_message_prefs.getInt("warning_status", 0) == Const.STATUS_SERVER_BUSY) {
                showServerBusyMessage();
            } else if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                showNoLocServiceMessage();
            } else if (!user_prefs.getBoolean("location_reporting", true)) {
                showNoLocSharingMessage();
            } else if (markers.get((long) 0) == null || markers.size() == 1) {
                // Example: no user pin and the cached check-in has zero latitude and longitude, so
                // "retrieving your location" shows. The user pin alone with
                // retrieve_member_timestamp still 0 shows "retrieving member locations". Any other
                // case here hides the bar.
                if (markers.get((long) 0) == null
                        && db.getCheckIn("0").getLatitude() == 0
                        && db.getCheckIn("0").getLongitude() == 0) {
                    showRetrieveYourLocMessage();
                } else {
                    if (markers.size() == 1 && user_prefs.getLong("retrieve_member_timestamp", 0) == 0) {
                        showRetrieveMemberLocMessage();
                    } else {
                        hideBarMessage();
                    }
                }
            } else {
                hideBarMessage();
            }
        }
    }

    /**
     * Acts only when the bar is visible, so repeated calls do not rewrite preferences. The bar is
     * reset to its loading look before hiding, so a later show starts from that state.
     */
    public void hideBarMessage() {
        if (ll_loading != null && ll_loading_text != null
                && loading_icon != null && error_icon != null && click_arrow_icon != null
                && ll_loading.getVisibility() == View.VISIBLE) {
            ll_loading_text.setText(getResources().getString(R.string.retrieve_your_location_loading_message));
            ll_loading.setBackgroundColor(0xCC000000);
            loading_icon.setVisibility(View.VISIBLE);
            error_icon.setVisibility(View.GONE);
            click_arrow_icon.setVisibility(View.GONE);
            ll_loading.setVisibility(View.GONE);
            // The hidden state is stored so STATUS_SERVER_BUSY is not re-read as current on the
            // next check.
            warning_message_prefs.edit().putInt("warning_status", Const.STATUS_NO_STATUS).commit();
            Log.d(TAG, "hideBarMessage");
        }
    }

    /**
     * Shows the dark loading bar with a spinner for the user's first fix. It records
     * STATUS_RETRIEVING_LOCATION.
     */
    public void showRetrieveYourLocMessage() {
        if (ll_loading != null && ll_loading_text != null
                && loading_icon != null && error_icon != null && click_arrow_icon != null) {
            ll_loading_text.setText(getResources().getString(R.string.retrieve_your_location_loading_message));
            ll_loading.setVisibility(View.VISIBLE);
            ll_loading.setBackgroundColor(0xCC000000);
            loading_icon.setVisibility(View.VISIBLE);
            error_icon.setVisibility(View.GONE);
            click_arrow_icon.setVisibility(View.GONE);
            warning_message_prefs.edit().putInt("warning_status", Const.STATUS_RETRIEVING_LOCATION).commit();
            Log.d(TAG, "showYourLocation");
            // The empty listener replaces any earlier one that opened settings, and still takes
            // taps on the bar.
            ll_loading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    /**
     * Same loading bar with the member-locations text, used when only the user's pin exists and
     * members have never been fetched.
     */
    public void showRetrieveMemberLocMessage() {
        if (ll_loading != null && ll_loading_text != null
                && loading_icon != null && error_icon != null && click_arrow_icon != null) {
            ll_loading_text.setText(getResources().getString(R.string.retrieve_member_location_loading_message));
            ll_loading.setVisibility(View.VISIBLE);
            ll_loading.setBackgroundColor(0xCC000000);
            loading_icon.setVisibility(View.VISIBLE);
            error_icon.setVisibility(View.GONE);
            click_arrow_icon.setVisibility(View.GONE);
            warning_message_prefs.edit().putInt("warning_status", Const.STATUS_RETRIEVING_LOCATION).commit();
            Log.d(TAG, "showMemberLocation");
            ll_loading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    /**
     * Shows the red no-data bar with the error icon and arrow. The tap-to-open Wi-Fi settings
     * listener is attached only if the status commit succeeds; otherwise an empty listener
     * replaces the previous one.
     */
    public void showNoDataMessage() {
        if (ll_loading != null && ll_loading_text != null
                && loading_icon != null && error_icon != null && click_arrow_icon != null) {
            ll_loading_text.setText(getResources().getString(R.string.no_data_warning_message));
            ll_loading.setVisibility(View.VISIBLE);
            ll_loading.setBackgroundColor(0xCCFF331A);
            loading_icon.setVisibility(View.GONE);
            error_icon.setVisibility(View.VISIBLE);
            click_arrow_icon.setVisibility(View.VISIBLE);
            if (warning_message_prefs.edit().putInt("warning_status", Const.STATUS_NO_DATA).commit()) {
                ll_loading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
            } else {
                ll_loading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        }
    }

    /**
     * Dark bar with the error icon and no arrow. Tapping does nothing, since the user cannot act
     * on a busy server.
     */
    public void showServerBusyMessage() {
        if (ll_loading != null && ll_loading_text != null
                && loading_icon != null && error_icon != null && click_arrow_icon != null) {
            ll_loading_text.setText(getResources().getString(R.string.server_busy_warning_message));
            ll_loading.setVisibility(View.VISIBLE);
            ll_loading.setBackgroundColor(0xCC000000);
            loading_icon.setVisibility(View.GONE);
            error_icon.setVisibility(View.VISIBLE);
            click_arrow_icon.setVisibility(View.GONE);
            warning_message_prefs.edit().putInt("warning_status", Const.STATUS_SERVER_BUSY).commit();

            ll_loading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    /**
     * Red bar for when both location providers are off. A successful status commit makes it open
     * location settings on tap.
     */
    public void showNoLocServiceMessage() {
        if (ll_loading != null && ll_loading_text != null
                && loading_icon != null && error_icon != null && click_arrow_icon != null) {
            ll_loading_text.setText(getResources().getString(R.string.no_loc_service_warning_message));
            ll_loading.setVisibility(View.VISIBLE);
            ll_loading.setBackgroundColor(0xCCFF331A);
            loading_icon.setVisibility(View.GONE);
            error_icon.setVisibility(View.VISIBLE);
            click_arrow_icon.setVisibility(View.VISIBLE);
            if (warning_message_prefs.edit().putInt("warning_status", Const.STATUS_NO_LOCATION_SERVICES).commit()) {
                ll_loading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
            } else {
                ll_loading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        }
    }

    /**
     * Red bar for sharing turned off. A successful status commit makes a tap open the HomeScreen
     * drawer.
     */
    public void showNoLocSharingMessage() {
        if (ll_loading != null && ll_loading_text != null
                && loading_icon != null && error_icon != null && click_arrow_icon != null) {
            ll_loading_text.setText(getResources().getString(R.string.no_loc_sharing_warning_message));
            ll_loading.setVisibility(View.VISIBLE);
            ll_loading.setBackgroundColor(0xCCFF331A);
            loading_icon.setVisibility(View.GONE);
            error_icon.setVisibility(View.VISIBLE);
            click_arrow_icon.setVisibility(View.VISIBLE);
            if (warning_message_prefs.edit().putInt("warning_status", Const.STATUS_NO_LOCATION_SHARING).commit()) {
                ll_loading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((HomeScreen) getActivity()).openDrawer();
                    }
                });
            } else {
                ll_loading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }

        }
    }

    /**
     * A map tap toggles a full-map mode. When hiding, toolbar, dock and side buttons disappear and
     * only the map-type button remains; a later tap or back press restores them.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        Log.d(TAG, "map clicked");

        // Restoring the UI re-adds top padding equal to the theme's action bar height and
        // broadcasts update_notification_badge so the re-shown toolbar badge is current.
        if (isUIHidden) {
            if (infoWindowIsShow) {
                Log.d(TAG, "lastSelected");
                // While avatars are loading, a member's marker may be mid-replacement, so the hide
                // call is skipped but the window is still recorded as closed.
                if (loadingImage && lastSelectedIndex != 0) {

                } else if (markers.get(lastSelectedIndex) != null) {
                    markers.get(lastSelectedIndex).hideInfoWindow();
                }
                infoWindowIsShow = false;
            }
            icon_family.setVisibility(View.VISIBLE);
            icon_add_member.setVisibility(View.VISIBLE);
            icon_map.setVisibility(View.GONE);
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                ll_home.setPadding(0, actionBarHeight, 0, 0);
            }
            ((HomeScreen) getActivity()).toogleToolbarVisibility(true);
            // Clear notification badge if needed
            Intent intent = new Intent("update_notification_badge");
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            broadcastManager.sendBroadcast(intent);
            listview.setVisibility(View.VISIBLE);
            isUIHidden = false;
        } else {
            // When hiding, the window is also closed when the user is selected, even if
            // infoWindowIsShow is false.
            if (infoWindowIsShow || lastSelectedIndex == 0) {
                Log.d(TAG, "lastSelected");
                if (loadingImage) {

                } else if (markers.get(lastSelectedIndex) != null) {
                    markers.get(lastSelectedIndex).hideInfoWindow();
                }
                infoWindowIsShow = false;
            }
            icon_family.setVisibility(View.GONE);
            icon_add_member.setVisibility(View.GONE);
            icon_map.setVisibility(View.VISIBLE);
            ll_home.setPadding(0, 0, 0, 0);
            ((HomeScreen) getActivity()).toogleToolbarVisibility(false);
            listview.setVisibility(View.GONE);
            isUIHidden = true;
        }
    }

    /**
     * Called by the host activity. When the full-map mode is active, back restores the UI the same
     * way onMapClick does; otherwise it finishes the activity.
     */
    public void onBackPressed() {
        if (isUIHidden) {
            Log.d(TAG, "UI is hidden, show UI.");
            if (infoWindowIsShow) {
                Log.d(TAG, "lastSelected");
                if (loadingImage && lastSelectedIndex != 0) {

                } else if (markers.get(lastSelectedIndex) != null) {
                    markers.get(lastSelectedIndex).hideInfoWindow();
                }
                infoWindowIsShow = false;
            }
            icon_family.setVisibility(View.VISIBLE);
            icon_add_member.setVisibility(View.VISIBLE);
            icon_map.setVisibility(View.GONE);
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                ll_home.setPadding(0, actionBarHeight, 0, 0);
            }
            ((HomeScreen) getActivity()).toogleToolbarVisibility(true);
            // Clear notification badge if needed
            Intent intent = new Intent("update_notification_badge");
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            broadcastManager.sendBroadcast(intent);
            listview.setVisibility(View.VISIBLE);
            isUIHidden = false;
        } else {
            Log.d(TAG, "UI is not hidden, close app.");
            getActivity().finish();
        }
    }

    /**
     * Handles local broadcasts for dock rebuilds, badge updates, status-bar mode changes and
     * forced logout.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals("update_dock")) {
                Log.d(TAG, "update dock loop");
                // Passively update the edited user info on the self marker
                if (intent.getLongExtra("edit_user_info", 0) == 1) {
                    // Re-renders the user's pin icon after a profile change. It is skipped when no
                    // markers exist, because markers.get(0) is dereferenced.
                    Log.d("map-fragment-edit-user", "edit user info");
                    if (markers.size() > 0) {
                        if (!user_prefs.getString("pic_url", "").equals("")) {
                            imageLoader.loadImage("file://" + ImageStorage.getImagePath(user_prefs.getString("pic_url", "")), new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    Bitmap image = renderMarkerOnMap(loadedImage, userList.get(0).isSosTriggered(),
                                            listLocating.get(0), listOffline.get(0), 0);
                                    markers.get((long) 0).setIcon(BitmapDescriptorFactory.fromBitmap(image));
                                }
                            });
                        }
                    }
                }
                // The rebuild needs an attached fragment and a ready map. If it throws
                // IllegalStateException or NullPointerException, the rest of the handling for this
                // broadcast is skipped.
                try {
                    loadDock();
                    displayLocation();
                    loadMemberLocation();
                } catch (IllegalStateException | NullPointerException e) {
                    return;
                }

                mAdapter.notifyDataSetChanged();
                // A deletion resets selection to the user and removes the member's pin from map
                // and map entry. This is skipped during preLoad, whose own rebuild runs instead.
                if (intent.getStringExtra("delete_member_id") != null) {
                    lastSelectedIndex = 0;
                    if (!isPreLoadRunning) {
                        long id = Long.parseLong(intent.getStringExtra("delete_member_id"));
                        if (markers.containsKey(id)) {
                            markers.get(id).hideInfoWindow();
                            markers.get(id).remove();
                            markers.remove(id);
                            infoWindowIsShow = false;
                        }
                        if (dockPopup != null) {
                            dockPopup.dismiss();
                        }
                    }
                } else if (intent.getLongExtra("edit_member_id", -1) > -1) {
                    // Edit Member Result received here...
                    Log.d(TAG, "edit_member_receiver");
                    // edit_member_id (including the 1 sent by autoRefreshMemberLocation) and
                    // add_member_marker both start GetAllMemberLocation, except while preLoad is
                    // still running.
                    if (!isPreLoadRunning) {
                        new GetAllMemberLocation(context, MapFragment.this, true).execute();
                    }
                } else if (intent.getLongExtra("add_member_marker", -1) > -1) {
                    Log.d(TAG, "add_marker_receiver");
                    if (!isPreLoadRunning) {
                        new GetAllMemberLocation(context, MapFragment.this, true).execute();
                    }
                    if (dockPopup != null) {
                        dockPopup.dismiss();
                    }
                } else {
                    // A server reply with no members records the fetch time, which ends the
                    // "retrieving member locations" state in checkingForStatusBarMessage.
                    if (!intent.getBooleanExtra("has_member", true)) {
                        Log.d(TAG, "Empty member return from server.");
                        if (user_prefs.edit().putLong("retrieve_member_timestamp", System.currentTimeMillis() / 1000).commit()) {
                            checkingForStatusBarMessage();
                        }
                    }
                }
            } else if (action != null && action.equals("update_notification_badge")) {
                // The badge count is re-read from the database. The catch logs the message of any
                // exception, such as the cast failing when the host is not a HomeScreen.
                int unread = db.getUnreadNotificationCount(0);
                ShortcutBadger.applyCount(getActivity(), unread);
                try {
                    if (unread > 0) {
                        ((HomeScreen) getActivity()).updateBadgeCount(unread);
                    } else {
                        ((HomeScreen) getActivity()).updateBadgeCount(0);
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage().toString());
                }
            } else if (action != null && action.equals("update_status_message")) {
                // For location_service with no markers yet, the loop is stopped and started again,
                // which resets it to preLoad. Otherwise only the bar is re-evaluated.
                if (intent.getStringExtra("mode") != null) {
                    if (intent.getStringExtra("mode").equals("location_service")) {
                        if (markers.size() == 0) {
                            stopRepeatingTask();
                            startRepeatingTask();
                        } else {
                            checkingForStatusBarMessage();
                        }
                    } else if (intent.getStringExtra("mode").equals("location_sharing")) {
                        checkingForStatusBarMessage();
                    }
                }
            } else if (action != null && action.equals("com.bradaren.funa.logout")) {
                // On forced logout all notifications are cancelled, a toast is shown, registration
                // opens and the host activity finishes.
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_access_toast), Toast.LENGTH_LONG).show();
                Intent reg_intent = new Intent(getActivity(), RegisterScreens.class);
                getActivity().startActivity(reg_intent);
                getActivity().finish();
            }
        }
    };

    /**
     * Keeps zone circles in step with zone changes made elsewhere, using the zoneId extra as the
     * key into mapCircleStorage. Missing coordinates or radius extras default to 0.
     */
    private BroadcastReceiver manage_geofence_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();
            if (action != null && action.equals("update_geofence_circle")) {
                Log.d("CIRCLE_ACTION", "update");

                // Update and delete assume the zone id was stored earlier, at map creation or by a
                // create broadcast.
                mCircle = (Circle) mapCircleStorage.get(intent.getStringExtra("zoneId"));
                // Update the circle's location and radius
                mCircle.setCenter(new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0)));
                mCircle.setRadius(intent.getDoubleExtra("zoneRadius", 0));

            } else if (action != null && action.equals("create_geofence_circle")) {
                Log.d("CIRCLE_ACTION", "create");
                // New circles use the same fill and stroke as those drawn in onCreateView, so
                // created and loaded zones look alike.
                mCircle = map.addCircle(new CircleOptions()
                        .center(new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0)))
                        .radius(intent.getDoubleExtra("zoneRadius", 0))
                        .fillColor(0x4050E2C1)
                        .strokeColor(0x5C0CAE8A)
                        .strokeWidth(5));
                mapCircleStorage.put(intent.getStringExtra("zoneId"), mCircle);
            } else if (action != null && action.equals("delete_geofence_circle")) {
                Log.d("CIRCLE_ACTION", "delete");
                // Remove Geofence's circle
                mCircle = (Circle) mapCircleStorage.get(intent.getStringExtra("zoneId"));
                // The circle is removed from the map before its entry, so no visible circle is
                // left without a storage entry.
                mCircle.remove();
                mapCircleStorage.remove(intent.getStringExtra("zoneId"));
            }
        }
    };

    /**
     * Shows Play services' own resolution dialog for error codes it reports as user-resolvable,
     * using request code 1. Other codes are ignored.
     */
    private BroadcastReceiver manage_google_play_services_errors_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("google_play_services_error")) {
                int errorCode = intent.getIntExtra("errorCode", 0);
                if (errorCode != ConnectionResult.SUCCESS) {
                    // Get the default instance of the Google API Availability class
                    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                    if (googleApiAvailability.isUserResolvableError(errorCode)) {
                        Dialog errorDialog = googleApiAvailability.getErrorDialog(getActivity(), errorCode,
                                1, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.cancel();
                                    }
                                });
                        errorDialog.show();
                    }
                }
            }
        }
    };

    /**
     * Re-runs the ad check when the subscription state changes, so the banner is hidden or shown
     * without leaving the screen.
     */
    private BroadcastReceiver update_subscription_state_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("refresh_subscription_state")) {
                Log.d(TAG, "received refresh_subscription_state intent");
                monthlyBasicValidityChecking();
            }
        }
    };

    /**
     * True when the last processed location time is more than 300 s old. Example: now 1000 s and
     * last 600 s give 400 > 300, so true.
     */
    private boolean isNotRunning() {
        Date date = new java.util.Date();
        Timestamp currentTimestamp = new java.sql.Timestamp(date.getTime());
        long diff = currentTimestamp.getTime() / 1000;
        // Last updated before 5 minutes
        return diff - location_prefs.getLong("last_processed_time", 0) > 300;
    }

    /**
     * Captures the current map as a bitmap asynchronously and puts it on the family button once
     * the snapshot is ready.
     */
    public void captureScreen() {
        GoogleMap.SnapshotReadyCallback snapshotCallback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                icon_family.setImageBitmap(snapshot);
            }
        };
        map.snapshot(snapshotCallback);
    }

    /**
     * Builds a marker icon: the avatar, or the default picture when null, cropped round, on a
     * normal or SOS pin, with the locating overlay taking precedence over the offline one. uid
     * selects the locating or updating overlay variant.
     */
    public Bitmap renderMarkerOnMap(Bitmap loadedImage, boolean sosStatus, boolean locatingStatus,
                                    boolean offlineStatus, int uid) {

        Drawable drawableFore;
        Drawable drawableBack;
        Bitmap bitmapFore;
        Bitmap bitmapBack;

        // Sizes in dp converted by density. Example at 2.0: avatar 100 px square, pin 120 x 130
        // px.
        float forePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getActivity().getResources().getDisplayMetrics());
        float backPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getActivity().getResources().getDisplayMetrics());
        float backBgPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getActivity().getResources().getDisplayMetrics());

        // Only loaded images are cropped round. The default drawable is used as it is.
        if (loadedImage != null) {
            bitmapFore = RoundedImageView.getCroppedBitmap(loadedImage, (int) forePx);
        } else {
            Log.d(TAG, "NO USER IMAGE");
            drawableFore = getResources().getDrawable(R.drawable.ic_default_profile);
            bitmapFore = ((BitmapDrawable) drawableFore).getBitmap();

        }
        if (!sosStatus) {
            drawableBack = getResources().getDrawable(R.drawable.ic_user_pin);
        } else {
            drawableBack = getResources().getDrawable(R.drawable.ic_user_pin_sos);
        }
        bitmapBack = ((BitmapDrawable) drawableBack).getBitmap();

        // The pin is scaled to 60 by 65 dp and the avatar to 50 dp square before composing, so the
        // output is always pin-sized.
        Bitmap scaledBitmapFore = Bitmap.createScaledBitmap(bitmapFore, (int) forePx, (int) forePx, true);
        Bitmap scaledBitmapBack = Bitmap.createScaledBitmap(bitmapBack, (int) backPx, (int) backBgPx, true);

//        Locating overlay takes priority; the offline icon shows only when offlineStatus = true
        Bitmap combineImage;
        if (locatingStatus) {
            combineImage = overlayLocating(scaledBitmapBack, scaledBitmapFore,
                    true, uid);
        } else if (offlineStatus) {
            combineImage = overlayOffline(scaledBitmapBack, scaledBitmapFore, true);
        } else {
            combineImage = overlayOffline(scaledBitmapBack, scaledBitmapFore, false);
        }

        return combineImage;
    }


    /**
     * Runs once GoogleApiClient connects, and only while geofences are not yet marked created. The
     * stored action decides between removing all geofences for this app's PendingIntent and adding
     * the list built from received zones. Either result goes to onResult.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (!geofence_config.getBoolean("geofence_created_flag", false)) {
            populateGeofenceList();
            // When no zone asks for arrive or leave alerts, nothing is registered. The client
            // disconnects and the flag is set so connection is not attempted again.
            if (mGeofenceList.size() > 0) {
                if (geofence_config.getString("geofence_new_implementation_action", "null")
                        .equals("remove")) {
                    try {
                        // Removal passes the same PendingIntent used for adding, which is what
                        // identifies this app's geofences to the API.
                        LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent()).setResultCallback(this);
                    } catch (SecurityException e) {
                        Log.d(TAG, e.toString());
                    }
                } else {
                    // Adding geofences needs location permission. Without it SecurityException is
                    // caught and an ERROR status is fed to onResult, so the failure is still
                    // reported.
                    try {
                        // Start Geofence services
                        LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, getGeofencingRequest(mGeofenceList), getGeofencePendingIntent()).setResultCallback(this);
                    } catch (SecurityException e) {
                        Log.d(TAG, e.toString());
                        onResult(new Status(GeofenceStatusCodes.ERROR));
                    }

                }
            } else {
                if (mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.disconnect();
                }
                if (geofence_config.edit().putBoolean("geofence_created_flag", true).commit()) {
                    Log.d(TAG, "Geofence service created flag set true");
                }
            }

        }
    }

    /**
     * Suspension and connection failure are only logged. The created flag stays false, so the next
     * onCreate retries when its conditions hold.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "unable to connect Google Api Client");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "unable to connect Google Api Client");
    }

    /**
     * Reports the geofence outcome for every received zone: 1 started, 2 stopped, 3 failed with an
     * error name. It then clears the pending action and the trigger-tracking stores, disconnects,
     * and marks geofences as created so the work is not repeated.
     */
    @Override
    public void onResult(Status status) {
        if (!geofence_config.getBoolean("geofence_created_flag", false)
                && NetworkUtil.hasInternet(getContext())) {
            geofence_triggered_id = getActivity().getSharedPreferences("geofenceTriggeredId", Context.MODE_PRIVATE);
            geofence_triggered_timestamp = getActivity().getSharedPreferences("geofenceTriggeredTimestamp", Context.MODE_PRIVATE);
            geofence_last_check_loc = getActivity().getSharedPreferences("geofenceLastCheckedLoc", Context.MODE_PRIVATE);

            int statusCode;
            String statusMessage;

            // A success counts as "stopped" (2) when the pending action was "remove", and as
            // "started" (1) otherwise.
            if (status.isSuccess()) {
                if (geofence_config.getString("geofence_new_implementation_action", "null").equals("remove")) {
                    statusCode = 2;
                    statusMessage = "SUCCESS";
                    Log.d(TAG, "Geofence stopped success" + status.getStatusCode());
                } else {
                    statusCode = 1;
                    statusMessage = "SUCCESS";
                    Log.d(TAG, "Geofence started success" + status.getStatusCode());
                }
            } else {
                statusCode = 3;
                statusMessage = getErrorString(status.getStatusCode());
                Log.d(TAG, "Geofence start/stop failed" + status.getStatusCode());
            }

            // The action key is removed rather than set to "null". Later reads then fall back to
            // the "null" default, so both forms mean no pending action.
            if (!geofence_config.getString("geofence_new_implementation_action", "null").equals("null")) {
                if (geofence_config.edit().remove("geofence_new_implementation_action").commit()) {
                    Log.d(TAG, "remove GEOFENCE_NEW_IMPLEMENTATION_ACTION flag success");
                }
            }

            // One status post per received zone, all with the same code and message.
            for (int num = 0; num < mReceivedGeofenceManager.getGeofencesSize(); ++num) {
                new PostGeofenceStatus(getActivity(), statusCode, statusMessage,
                        mReceivedGeofenceManager.getAllGeofences().getGeofence(num).getZoneId()).execute();
            }
            // The trigger-tracking stores are cleared in sequence; each clear runs only if the
            // previous commit succeeded.
            if (geofence_triggered_id.edit().clear().commit()) {
                if (geofence_triggered_timestamp.edit().clear().commit()) {
                    if (geofence_last_check_loc.edit().clear().commit()) {
                        Log.d(TAG, "clear all geofence checking shared preferences after started Geofences.");
                    }
                }
            }
            if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.disconnect();
                }
            }
            // Set even after a failed start, so a failure is reported once and not retried on
            // every creation.
            if (geofence_config.edit().putBoolean("geofence_created_flag", true).commit()) {
                Log.d(TAG, "Geofence service created flag set true");
            }
        }
    }

    /**
     * Maps the three known geofence status codes to their constant names for the server. Any other
     * code becomes "ERROR".
     */
    public static String getErrorString(int errorCode) {
        String errorString;

        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                errorString = "GEOFENCE_NOT_AVAILABLE";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                errorString = "GEOFENCE_TOO_MANY_GEOFENCES";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                errorString = "GEOFENCE_TOO_MANY_PENDING_INTENTS";
                break;
            default:
                errorString = "ERROR";
                break;
        }

        return errorString;
    }

    /**
     * Builds a never-expiring circular geofence per received zone, using only the first zone
     * member's alert settings. Both alerts give ENTER|EXIT, arrive only gives ENTER, and leave
     * only gives EXIT. Zones with neither are skipped, so the list may be shorter than the zone
     * count.
     */
    public void populateGeofenceList() {
        for (int numOfGeoCreated = 0; numOfGeoCreated < mReceivedGeofenceManager.getGeofencesSize(); numOfGeoCreated++) {

            // The list is not cleared here, so calling this twice on one connection would add each
            // geofence twice.
            if (mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).
                    getZoneMembers().get(0).getZoneArriveAlert()
                    || mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).
                    getZoneMembers().get(0).getZoneLeftAlert()) {
                Geofence.Builder newGeofenceBuilder = new Geofence.Builder();

                newGeofenceBuilder.setRequestId(mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneId());
                newGeofenceBuilder.setCircularRegion(mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneLatitude(),
                        mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneLongitude(),
                        (float) mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneRadius());
                // NEVER_EXPIRE keeps geofences registered until they are removed explicitly, as
                // onConnected does for the "remove" action.
                newGeofenceBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE);

                if (mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).
                        getZoneMembers().get(0).getZoneArriveAlert()
                        && mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).
                        getZoneMembers().get(0).getZoneLeftAlert()) {
                    newGeofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                            | Geofence.GEOFENCE_TRANSITION_EXIT);
                } else if (mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).
                        getZoneMembers().get(0).getZoneArriveAlert()
                        && !mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).
                        getZoneMembers().get(0).getZoneLeftAlert()) {
                    newGeofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
                } else if (!mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).
                        getZoneMembers().get(0).getZoneArriveAlert()
                        && mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).
                        getZoneMembers().get(0).getZoneLeftAlert()) {
                    newGeofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
                }
                mGeofenceList.add(newGeofenceBuilder.build());
            }
        }
    }

    /**
     * Request code 0 is fixed, so add and remove always refer to one PendingIntent for
     * GeofenceTransitionsIntentService.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(getActivity(), GeofenceTransitionsIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
        // addGeofences()
        return PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The initial trigger is DWELL, a transition type none of these geofences set, so registering
     * them does not fire ENTER for a device already inside a zone.
     */
    private GeofencingRequest getGeofencingRequest(ArrayList<Geofence> pGeofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
        builder.addGeofences(pGeofenceList);
        return builder.build();
    }

    /**
     * Lays the view out at the full screen size from the activity's display metrics and draws it
     * into an ARGB_8888 bitmap of its measured size. context must be an Activity, or the cast
     * fails.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Tooltip taps: mode 1 opens the invite screen and mode 2 opens details for the selected
     * marker, which must exist in markers.
     */
    public void clickTooltips(int mode) {
        if (mode == 1) {
            Intent intent = new Intent(getActivity(), InviteFamily.class);
            startActivityForResult(intent, PICK_CONTACT_REQUEST);
        } else if (mode == 2) {
            Intent intent = new Intent(getActivity(), LocationDetails.class);
            intent.putExtra("uid", markers.get(lastSelectedIndex).getTitle());
            startActivity(intent);
        }

    }

    /**
     * Binds the in-app billing service and, once connected, asks for a subscription buy intent for
     * productId, then launches it. Failures show a network-error toast instead of throwing.
     */
    public void startSubscriptionPayment(final String productId) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is wrapped in the billing AIDL interface. The connection is not
                // unbound here.
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService != null) {
                    try {
                        // The developer payload is the stored msisdn and uid joined by "-", for
                        // example "123-45" when msisdn is "123" and uid is "45".
                        String developerPayLoadString = user_prefs.getString("msisdn", "")
                                + "-" + user_prefs.getString("uid", "0");
                        Log.d(TAG, "MSISDN and UID as developer PayLoad string: " + developerPayLoadString);
                        // Billing API version 3 with item type "subs". The bundle's BUY_INTENT
                        // parcelable carries the purchase flow.
                        Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(),
                                productId, "subs", developerPayLoadString);
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // The purchase is started through the activity, so its PURCHASE_REQUEST
                        // result goes to the activity's onActivityResult, not this fragment's.
                        getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                PURCHASE_REQUEST, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    } catch (Exception e) {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.network_error_attemptagain_toast),
                                Toast.LENGTH_SHORT)
                                .show();
                        Log.d(TAG, "Exception catched when start purchase process.");
                    }
                }
            }
        };
        // The intent is pinned to the Play Store package with setPackage, because binding requires
        // an explicit target.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, this.mServiceConn, 1);
    }

}
