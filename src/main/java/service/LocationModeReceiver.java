package service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.bradaren.funa.R;

import java.util.ArrayList;


import util.LogMessageBuilder;
import util.NetworkUtil;
import util.PostGeofenceStatus;
import util.PostUserStatus;
import util.ReceivedGeofenceManager;

public class LocationModeReceiver extends BroadcastReceiver implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    private static final String TAG = "location-mode-receiver";

    private Context mContext;
    private Tracker mTracker;
    private SharedPreferences geofence_config, user_prefs, config_prefs, logging_prefs, geofence_triggered_id, geofence_triggered_timestamp, geofence_last_check_loc;

    protected ArrayList<Geofence> mGeofenceList;
    private ReceivedGeofenceManager mReceivedGeofenceManager;

    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // set context
        mContext = context;

        mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics_global_config);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // initialize shared preferences
        geofence_config = context.getSharedPreferences("geofenceCreation", Context.MODE_PRIVATE);
        user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
        config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        logging_prefs = context.getSharedPreferences("logging", Context.MODE_PRIVATE);

        // initialize received geofence manager
        mReceivedGeofenceManager = new ReceivedGeofenceManager(context);
        // initialize geofence list to be store geofence to create
        mGeofenceList = new ArrayList<Geofence>();

        // Check if the location service is provided by the network provider or by the GPS
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Geofences are registered only once per created flag. onConnected and onResult set
            // it, so later provider toggles skip registration until something clears it.
            if (!geofence_config.getBoolean("geofence_created_flag", false)) {
                Log.d(TAG, "Location Service turned on");
                if (NetworkUtil.hasInternet(context)) {
                    // The API client is built and connected only when received geofences exist,
                    // avoiding a Play services connection with nothing to register.
                    if (mReceivedGeofenceManager.getGeofencesSize() > 0) {
                        // start google api client if received geofences exist
                        // smart connect to google play service when there is no geofence created present yet
                        mGoogleApiClient = new GoogleApiClient.Builder(context)
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .addApi(LocationServices.API)
                                .build();
                        // Connecting needs a logged-in client with location reporting on;
                        // otherwise the built client is never connected and no callback runs.
                        if (!user_prefs.getString("client", "").equals("") && user_prefs.getBoolean("location_reporting", true)) {
                            mGoogleApiClient.connect();
                            Log.d(TAG, "Start Google Api Client connection");
                        }
                    } else {
                        Log.d(TAG, "No Received Geofences in DB");
                    }
                }
            }
        }
        // This check and the next one are separate from the registration block above, so status
        // posting and logging run on every provider change, even when geofences were already
        // created.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.d(TAG, "Location Service turned on");
            if (!user_prefs.getString("client", "").equals("")) {
                // use background AsyncTask for get post status to Funa server
                new PostUserStatus(mContext).execute();
                Log.d(TAG, "Post user status to server when Location Services turned on");
                // try to enable location sampling to get online friends location
                if (user_prefs.getBoolean("location_reporting", true)) {
                    // send broadcast to start location sampling
                    Intent sampling_intent = new Intent();
                    // Location sampling starts only when reporting is allowed; the status post
                    // above goes out either way.
                    sampling_intent.setAction("com.bradaren.funa.location_moderator");
                    mContext.sendBroadcast(sampling_intent);
                    // send broadcast to MapFragment for update message UI
                    // create Intent to be sent to MapFragment
                    Intent refresh_intent = new Intent("update_status_message");
                    // update state according to location modes
                    refresh_intent.putExtra("mode", "location_service");
                    // send broadcast
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                    broadcastManager.sendBroadcast(refresh_intent);
                }
            }
        } else {
            Log.d(TAG, "Location Service turned off");
            if (!user_prefs.getString("client", "").equals("")) {
                // use background AsyncTask for get post status to Funa server
                new PostUserStatus(mContext).execute();
                Log.d(TAG, "Post user status to server when Location Services turned off");
                // send broadcast to MapFragment for update message UI
                // create Intent to be sent to MapFragment
                Intent refresh_intent = new Intent("update_status_message");
                // update state according to location modes
                refresh_intent.putExtra("mode", "location_service");
                // send broadcast
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                broadcastManager.sendBroadcast(refresh_intent);
                // When location turns off, the pinned notification is refreshed as well, so it can
                // switch to the offline state.
                Log.d(TAG, "Sent broadcast to MapFragment for update start preload/autoload");
                // try to update pinned notification to get latest connection status
                Intent update_intent = new Intent();
                update_intent.setAction("com.bradaren.funa.update_pinned_notification");
                // send broadcast to UpdatePinnedNotificationReceiver
                mContext.sendBroadcast(update_intent);
                Log.d(TAG, "Sent broadcast to UpdatePinnedNotificationReceiver for update pinned notification status");
            }
        }
        // last_location_state records the last logged state, so each on or off transition is sent
        // to analytics once rather than on every broadcast.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // device location service is turned on, send logging - last_location_state is FALSE
            if (!logging_prefs.getBoolean("last_location_state", false) && !user_prefs.getString("client", "").equals("")) {
                Log.d(TAG, "Send logging - Location turned on");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Location")
                        .setAction("Location Service")
                        .setLabel(LogMessageBuilder.buildLogString(user_prefs.getString("uid", ""), context.getResources().getString(R.string.logging_location_on)))
                        .setCustomDimension(1, user_prefs.getString("uid", ""))
                        .build());
                // set last_location_state to be true
                logging_prefs.edit().putBoolean("last_location_state", true).commit();
            }
        } else {
            // device location service is turned off, send logging - last_location_state is TRUE
            if (logging_prefs.getBoolean("last_location_state", true) && !user_prefs.getString("client", "").equals("")) {
                Log.d(TAG, "Send logging - Location turned off");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Location")
                        .setAction("Location Service")
                        .setLabel(LogMessageBuilder.buildLogString(user_prefs.getString("uid", ""), context.getResources().getString(R.string.logging_location_off)))
                        .setCustomDimension(1, user_prefs.getString("uid", ""))
                        .build());
                // set last_location_state to be false
                logging_prefs.edit().putBoolean("last_location_state", false).commit();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Google Api Connected");
        // start adding geofence in geofence store
        populateGeofenceList();
        // An empty list means no zone has an arrive or leave alert. The flag is still set so
        // registration is not retried on every provider change.
        if (mGeofenceList.size() > 0) {
            try {
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        // The GeofenceRequest object.
                        getGeofencingRequest(mGeofenceList),
                        // A pending intent used to generate an intent when a matched geofence
                        // transition is observed.
                        getGeofencePendingIntent()
                ).setResultCallback(this); // Result processed in onResult().
            } catch (SecurityException securityException) {
                // Catch exception generated if the app does not have the location permission.
                Log.d(TAG, securityException.toString());
                onResult(new Status(GeofenceStatusCodes.ERROR));
            }
        } else {
            // no received geofence has an alert enabled, nothing to create
            // release Google Api Client connection
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
            // set geofence_created_flag to be true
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

    @Override
    public void onResult(Status status) {
        // 1 reports success and 3 reports failure to the server, one post per received zone,
        // whatever the zone's alert settings.
        int post_status_value;
        String post_status_message;
        // set up user credential and geofence checking triggered
        geofence_triggered_id = mContext.getSharedPreferences("geofenceTriggeredId", Context.MODE_PRIVATE);
        geofence_triggered_timestamp = mContext.getSharedPreferences("geofenceTriggeredTimestamp", Context.MODE_PRIVATE);
        geofence_last_check_loc = mContext.getSharedPreferences("geofenceLastCheckedLoc", Context.MODE_PRIVATE);
        if (status.isSuccess()) {
            post_status_value = 1;
            post_status_message = "SUCCESS";
            // Successfully registered
            Log.d(TAG, "Geofence added success" + status.getStatusCode());
        } else {
            post_status_value = 3;
            post_status_message = getErrorString(status.getStatusCode());
            // Registering failed
            Log.d(TAG, "Geofence added failed" + status.getStatusCode());
        }
        // Every received zone gets the same status, including zones left out of the request for
        // having no alerts.
        for (int i = 0; i < mReceivedGeofenceManager.getGeofencesSize(); i++) {
            // update geofence creation status for Funa Server
            new PostGeofenceStatus(mContext, post_status_value, post_status_message, mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneId()).execute();
        }
        // make sure fresh start, remove all geofence checking shared preferences values
        if (geofence_triggered_id.edit().clear().commit() && geofence_triggered_timestamp.edit().clear().commit() && geofence_last_check_loc.edit().clear().commit()) {
            Log.d(TAG, "Clear all geofence checking shared preferences after started Geofences.");
        }
        // after create geofence completed, release the connections
        // release Google Api Client connection
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        // set geofence_created_flag to be true
        if (geofence_config.edit().putBoolean("geofence_created_flag", true).commit()) {
            Log.d(TAG, "Geofence service created flag set true");
        }
    }

    /**
     * Builds a geofence for every received zone that has an arrive or leave alert enabled
     * and adds it to the geofence list.
     */
    public void populateGeofenceList() {
        // Only the first zone member's alert flags decide the transitions; a zone whose member
        // list is empty throws IndexOutOfBoundsException.
        for (int i = 0; i < mReceivedGeofenceManager.getGeofencesSize(); i++) {
            if (mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneMembers().get(0).getZoneArriveAlert() || mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneMembers().get(0).getZoneLeftAlert()) {
                mGeofenceList.add(new Geofence.Builder()
                        // Set the request ID of the geofence. This is a string to identify this
                        // geofence.
                        .setRequestId(mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneId())
                        .setCircularRegion(
                                mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneLatitude(),
                                mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneLongitude(),
                                (float) mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneRadius()
                        )
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(
                                ((mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneMembers().get(0).getZoneArriveAlert() && mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneMembers().get(0).getZoneLeftAlert()) ? Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT :
                                        ((mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneMembers().get(0).getZoneArriveAlert() && !mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneMembers().get(0).getZoneLeftAlert()) ? Geofence.GEOFENCE_TRANSITION_ENTER :
                                                ((!mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneMembers().get(0).getZoneArriveAlert() && mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneMembers().get(0).getZoneLeftAlert()) ? Geofence.GEOFENCE_TRANSITION_EXIT : 0
                                                ))))
                        .build());
            }
        }
    }

    /**
     * Gets a PendingIntent to send with the request to add Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent each time, so
        // repeated registrations share one target service.
        Intent intent = new Intent(mContext, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the geofencing request for the given geofences.
     */
    private GeofencingRequest getGeofencingRequest(ArrayList<Geofence> pGeofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_DWELL flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_DWELL notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(pGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Returns a human-readable String message of a given error code defined in
     * {@code GeofenceStatusCodes} constants.
     */
    public static String getErrorString(int errorCode) {
        // Codes not listed here collapse to "ERROR", so the server cannot tell them apart.
        String reason;
        switch (errorCode) {

            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                reason = "GEOFENCE_NOT_AVAILABLE";
                break;

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                reason = "GEOFENCE_TOO_MANY_GEOFENCES";
                break;

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                reason = "GEOFENCE_TOO_MANY_PENDING_INTENTS";
                break;

            default:
                reason = "ERROR";
        }
        return reason;
    }
}
