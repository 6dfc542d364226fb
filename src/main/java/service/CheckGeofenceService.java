package service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import model.Const;
import model.GeofenceMember;

import util.NetworkUtil;
import util.PostGeofenceStatus;
import util.ReceivedGeofenceManager;

/**
 * Checks and re-schedules the received geofences (zones that alert other members about this
 * user) with the geofencing service. Started when the app launches (MapFragment), after a reboot
 * (BootServiceReceiver) and after an upgrade (PackageReplacedReceiver); stopped on logout
 * (LogoutHelper, EditMember). The first check runs "geofences_launch_check_duration" seconds after
 * the service starts and registers every stored geofence again, since a reboot or an upgrade
 * drops them. Later checks run every "geofences_check_duration" seconds and register them again
 * only when geofence_created_flag has been cleared.
 */
public class CheckGeofenceService extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    private static final String TAG = "check-geofence-service";

    private Handler mHandler = new Handler();
    private boolean mCheckScheduled = false;
    private boolean mLaunchCheck = true;

    private GoogleApiClient mGoogleApiClient;
    private ArrayList<Geofence> mGeofenceList;
    private ReceivedGeofenceManager mReceivedGeofenceManager;

    private SharedPreferences config_prefs,
            user_prefs,
            geofence_config,
            geofence_triggered_id,
            geofence_triggered_timestamp,
            geofence_last_check_loc;

    private Runnable mCheckGeofences = new Runnable() {
        @Override
        public void run() {
            checkGeofences();
            // The next check is scheduled whatever the outcome of this one.
            mHandler.postDelayed(mCheckGeofences,
                    Long.parseLong(config_prefs.getString(Const.GEOFENCES_CHECK_DURATION, "3600")) * 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        config_prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        user_prefs = getSharedPreferences("Users", Context.MODE_PRIVATE);
        geofence_config = getSharedPreferences("geofenceCreation", Context.MODE_PRIVATE);
        geofence_triggered_id = getSharedPreferences("geofenceTriggeredId", Context.MODE_PRIVATE);
        geofence_triggered_timestamp = getSharedPreferences("geofenceTriggeredTimestamp", Context.MODE_PRIVATE);
        geofence_last_check_loc = getSharedPreferences("geofenceLastCheckedLoc", Context.MODE_PRIVATE);
        Log.d(TAG, "check geofence service onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later starts while the service runs (e.g. every MapFragment creation) keep the schedule
        // already set.
        if (!mCheckScheduled) {
            mCheckScheduled = true;
            mHandler.postDelayed(mCheckGeofences,
                    Long.parseLong(config_prefs.getString(Const.GEOFENCES_LAUNCH_CHECK_DURATION, "60")) * 1000);
            Log.d(TAG, "geofence check scheduled");
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mCheckGeofences);
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        Log.d(TAG, "check geofence service onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Connects to the geofencing service when a signed-in user with location reporting on has
     * received geofences and a location provider is on; registration happens in onConnected.
     */
    private void checkGeofences() {
        boolean launchCheck = mLaunchCheck;
        mLaunchCheck = false;
        if (launchCheck) {
            // Geofences dropped by a reboot or an upgrade stay due until a later registration completes.
            geofence_config.edit().putBoolean("geofence_created_flag", false).commit();
        }

        if (user_prefs.getString("client", "").equals("") || !user_prefs.getBoolean("location_reporting", true)) {
            Log.d(TAG, "No signed-in user or location reporting off, geofences not checked");
            return;
        }
        if (!launchCheck && geofence_config.getBoolean("geofence_created_flag", false)) {
            Log.d(TAG, "Geofences already created");
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.d(TAG, "Location Service turned off, geofences not checked");
            return;
        }

        mReceivedGeofenceManager = new ReceivedGeofenceManager(this);
        mGeofenceList = new ArrayList<Geofence>();
        if (mReceivedGeofenceManager.getGeofencesSize() > 0) {
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
                Log.d(TAG, "Start Google Api Client connection");
            }
        } else {
            Log.d(TAG, "No Received Geofences in DB");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Google Api Client connected");
        populateGeofenceList();
        if (mGeofenceList.size() > 0) {
            try {
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        getGeofencingRequest(mGeofenceList),
                        getGeofencePendingIntent()
                ).setResultCallback(this); // Result processed in onResult().
            } catch (SecurityException securityException) {
                Log.d(TAG, securityException.toString());
                if (mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.disconnect();
                }
            }
        } else {
            // no received geofence has an alert enabled, nothing to create
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
            if (geofence_config.edit().putBoolean("geofence_created_flag", true).commit()) {
                Log.d(TAG, "Geofence service created flag set true");
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "unable to connect Google Api Client");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "unable to connect Google Api Client");
    }

    /**
     * Posts 1 (started) or 3 (failed) for every received zone, clears the geofence checking
     * preferences, disconnects and sets the created flag.
     */
    @Override
    public void onResult(Status status) {
        int post_status_value;
        String post_status_message;

        if (status.isSuccess()) {
            post_status_value = 1;
            post_status_message = "SUCCESS";
            Log.d(TAG, "Geofence added success" + status.getStatusCode());
        } else {
            post_status_value = 3;
            post_status_message = getErrorString(status.getStatusCode());
            Log.d(TAG, "Geofence added failed" + status.getStatusCode());
        }

        if (NetworkUtil.hasInternet(this)) {
            for (int i = 0; i < mReceivedGeofenceManager.getGeofencesSize(); i++) {
                new PostGeofenceStatus(this, post_status_value, post_status_message,
                        mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneId()).execute();
            }
        }

        if (geofence_triggered_id.edit().clear().commit() && geofence_triggered_timestamp.edit().clear().commit()
                && geofence_last_check_loc.edit().clear().commit()) {
            Log.d(TAG, "Clear all geofence checking shared preferences after started Geofences.");
        }

        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        if (geofence_config.edit().putBoolean("geofence_created_flag", true).commit()) {
            Log.d(TAG, "Geofence service created flag set true");
        }
    }

    /**
     * Builds a geofence for every received zone with an arrive or leave alert; the zone id is the
     * request id and the first zone member's alerts give the transitions.
     */
    public void populateGeofenceList() {
        for (int i = 0; i < mReceivedGeofenceManager.getGeofencesSize(); i++) {
            GeofenceMember alert = mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneMembers().get(0);
            if (alert.getZoneArriveAlert() || alert.getZoneLeftAlert()) {
                int transitionTypes;
                if (alert.getZoneArriveAlert() && alert.getZoneLeftAlert()) {
                    transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
                } else if (alert.getZoneArriveAlert()) {
                    transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER;
                } else {
                    transitionTypes = Geofence.GEOFENCE_TRANSITION_EXIT;
                }
                mGeofenceList.add(new Geofence.Builder()
                        .setRequestId(mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneId())
                        .setCircularRegion(
                                mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneLatitude(),
                                mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneLongitude(),
                                (float) mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneRadius())
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(transitionTypes)
                        .build());
            }
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT, as in the other files that add geofences, so every
     * registration sends transitions to the same service and a remove by this intent matches.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private GeofencingRequest getGeofencingRequest(ArrayList<Geofence> pGeofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
        builder.addGeofences(pGeofenceList);
        return builder.build();
    }

    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GEOFENCE_NOT_AVAILABLE";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "GEOFENCE_TOO_MANY_GEOFENCES";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "GEOFENCE_TOO_MANY_PENDING_INTENTS";
            default:
                return "ERROR";
        }
    }
}
