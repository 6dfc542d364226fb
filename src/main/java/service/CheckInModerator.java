/*
 * Acquires one location fix for a check-in and reports the outcome through broadcasts. A broadcast
 * with a nonzero check_in_mode builds a Google Play services location client and connects it. Once
 * connected, the client either checks in the last known location at once (only when no earlier
 * check-in is stored) or requests high-accuracy updates every second while checkProcess opens a
 * 15-second window. onLocationChanged reports a good enough fix or keeps the best coarse sample,
 * and the timeout checks in that sample or sends a failure. LocationPreference persists each
 * location to its own SharedPreferences file and asks FetchAddressIntentService for an address;
 * the reply sends the success or failure broadcast and calls stopSampling, which removes updates
 * and disconnects.
 */
package service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.bradaren.funa.R;

import java.text.DateFormat;
import java.util.Calendar;

import model.Const;

import util.LogMessageBuilder;
import util.NetworkUtil;

/**
 * The fields are shared between the client callbacks, the location listener, the checkProcess
 * timeout and the inner LocationPreference objects, so one instance tracks one check-in attempt at
 * a time.
 */
public class CheckInModerator extends BroadcastReceiver implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = "check-in-moderator";
    private long duration;
    private long startTime;
    private long fasterInterval;
    private long updateLocationInterval;

    /**
     * Holds the reported check-in location in the "location" preferences file; it is loaded from
     * disk at construction, so a stored location makes onConnected skip the last-known-location
     * shortcut.
     */
    private LocationPreference prevCorrectLocation = null;
    /**
     * Most accurate fix seen so far that was too coarse or too old to report directly; cleared in
     * onReceive so a sample from an earlier attempt is not reused, and checked in when the
     * 15-second window ends without an accurate fix.
     */
    private LocationPreference bestSampledLocation = null;
    private boolean doSampling = false;
    private boolean samplingMode = true;

    /**
     * Set once onLocationChanged reports a fix; stopSampling reads it to skip removing updates
     * that were already removed, and checkProcess reads it to decide whether the timeout still has
     * work.
     */
    private boolean isLocationAcquired = false;
    private long updateInterval;
    private long updateSamplingInterval = 10000; // 10 seconds
    private int updateCounter = 10;
    private int counter = 0;

    protected Location mCurrentLocation;



    /**
     * Wall-clock time of the latest location callback, formatted and used only for logging.
     */
    protected String mLastUpdateTime = null;
    /**
     * Check-in mode from the intent extra: 0 means nothing to do, and the log messages tie 2 to
     * the manual check-in page and other values to the SOS page; 2 and 3 select which failure
     * broadcasts are sent.
     */
    private int flag = 0;
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private LocationManager locationManager;
    private LocationRequest mLocationRequest;
    private Tracker mTracker;
    private SharedPreferences config_prefs;
    private SharedPreferences user_prefs;

    /**
     * The no-argument Handler binds to the looper of the thread that creates this receiver;
     * checkProcess is posted here and check_in removes it from here.
     */
    private Handler mHandler = new Handler();
    /**
     * False means the next run of checkProcess opens the 15-second window; true means the next run
     * is the timeout. stopSampling resets it.
     */
    private boolean isRunning = false;


    /**
     * Runs twice per attempt: first from startLocationUpdates, where it schedules itself 15000 ms
     * later, then as the timeout that reports the best sample or a failure. A check-in through
     * LocationPreference removes the pending run, so the timeout fires only when nothing was
     * checked in within 15 seconds.
     */
    Runnable checkProcess = new Runnable()
    {
        public void run()
        {
            if(isRunning == false)
            {
                isRunning = true;
                mHandler.postDelayed(checkProcess, 15000);
                Log.d(TAG, "runnable started");
            }
            else
            {
                // stop sampling
                Log.d(TAG, "runnable stopped");

                // A stored sample is checked in before any flag is looked at; location updates
                // keep running until the address reply calls stopSampling.
                if((isLocationAcquired == false) && !bestSampledLocation.isEmpty())
                {
                    Log.d(TAG, "Stop sampling: Location is still not accurate enough, report the best sampled location");
                    prevCorrectLocation.check_in(bestSampledLocation.get());
                }
                else if((isLocationAcquired == false) && bestSampledLocation.isEmpty() && flag == 2)
                {
                    // No usable fix at all in mode 2: report failure and tear down the updates and
                    // the client.
                    sendFailedLocAcquiredBroadcast();
                    stopSampling();
                }
                else if((isLocationAcquired == false) && bestSampledLocation.isEmpty() && flag == 3)
                {
                    // Mode 3 uses its own failure action instead of location_acquired_failed; with
                    // no sample and a flag other than 2 or 3, the timeout does nothing further.
                    Intent refresh_intent = new Intent(
                            "com.bradaren.funa.sos_failed");
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                    broadcastManager.sendBroadcast(refresh_intent);
                    stopSampling();
                }
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored first because every later callback and helper reaches resources and preferences
        // through mContext.
        mContext = context;
        user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
        // A missing extra yields 0, which the branch below treats as nothing to check in.
        flag = intent.getIntExtra("check_in_mode", 0);
        mTracker = GoogleAnalytics.getInstance(context)
                .newTracker(R.xml.analytics_global_config);

        Log.d(TAG, "Received at moderator");

        // need to validate Internet
        if(NetworkUtil.hasInternet(mContext))
        {
            if(flag != 0) {
                // Both preferences are rebuilt per request: the "location" one reloads the last
                // stored check-in, while the "sampling" one is loaded and then cleared on the next
                // line.
                prevCorrectLocation = new LocationPreference("location");
                bestSampledLocation = new LocationPreference("sampling");
                bestSampledLocation.clear();
                // Reset so a fix reported in an earlier attempt does not make this one look
                // finished.
                isLocationAcquired = false;
                // Kept for startLocationUpdates, which needs to know whether the GPS or network
                // provider is enabled before asking for updates.
                locationManager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                // buildGoogleApiClient() will createCheckInLocationRequest() and then startConnection()
                buildGoogleApiClient();
            }
            else {
                // flag == 0: nothing to check in
                Log.d(TAG, "Flag is 0");
            }

        }
        else
        {
            // Without internet the attempt ends before any client is built; the toast appears for
            // every flag, but only modes 2 and 3 get a broadcast, and mode 2 gets the
            // unexpected-failure action rather than location_acquired_failed.
            Toast.makeText(mContext, context.getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
            if(flag == 2)
            {
                sendResetLocAcquiredBroadcast();
            }
            else if(flag == 3)
            {
                Intent refresh_intent = new Intent(
                        "com.bradaren.funa.sos_failed");
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                broadcastManager.sendBroadcast(refresh_intent);
            }
        }


    }

    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // The client is built once per receiver instance and reused on later requests to the same
        // instance.
        if (mGoogleApiClient == null) {
            Log.i(TAG, "Building GoogleApiClient");
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Called on both paths, so a fresh request is created and a connect is attempted even when
        // the client already exists.
        createCheckInLocationRequest();
    }

    /**
     * Sets up a high accuracy location request with a 1 second update interval,
     * then starts connecting the GoogleApiClient.
     */
    protected void createCheckInLocationRequest()
    {
        // The request must exist before connecting, because onConnected may pass it straight to
        // requestLocationUpdates.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        Log.d(TAG, "Create check in location request: Interval 0");
        startConnection();
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        // Because && binds tighter than ||, this fails when both the GPS and network providers are
        // off, or when the client is not connected whatever the providers.
        if(!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )
                && !locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) || !mGoogleApiClient.isConnected()) {
            // Mode 2 gets location_acquired_failed, mode 3 gets the SOS failure broadcast plus a
            // toast, and stopSampling runs for every mode.
            if(flag == 2)
                sendFailedLocAcquiredBroadcast();
            else if(flag == 3) {
                Intent refresh_intent = new Intent(
                        "com.bradaren.funa.sos_failed");
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                broadcastManager.sendBroadcast(refresh_intent);
                Toast.makeText(mContext, mContext.getResources().getString(R.string.checkin_no_loc_toast), Toast.LENGTH_SHORT).show();
            }
            stopSampling();
        }
        else {
            // Fixes arrive in onLocationChanged on this instance; running checkProcess directly
            // here starts the 15-second timeout at the same moment updates begin.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
            checkProcess.run();
            Log.d(TAG, "Start location updates");
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private void stopLocationUpdates() {
        // Removing updates needs a connected client, so nothing happens when the client is missing
        // or already disconnected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
            Log.d(TAG, "Stop location updates");
        }
    }

    protected void startConnection() {
        // connect is called only when not yet connected; the outcome arrives in onConnected or
        // onConnectionFailed.
        if(!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            Log.d(TAG, "Connecting");
        }
    }

    public void stopConnection()
    {
        // stopSampling calls this unconditionally, after removing updates when sampling was still
        // running.
        if(mGoogleApiClient != null)
        {
            mGoogleApiClient.disconnect();
            Log.d(TAG, "Disconnecting");
        }
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // prevCorrectLocation is empty only when its file has no "created" key; then the last
        // known fix, if any, is checked in at once with no accuracy or age check. With a stored
        // location, fresh updates are always sampled instead.
        if (prevCorrectLocation.isEmpty() && mGoogleApiClient.isConnected()) { // no previous correct location saved
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location != null) {
                prevCorrectLocation.check_in(location);
                // When no timeout is running, stopSampling here only disconnects the client; the
                // success broadcast comes later from the address reply.
                stopSampling();
            }
            else {
                // No last known location, start sampling
                startLocationUpdates();
            }
        }
        else {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason. We call connect() to attempt to re-establish the connection.
        Log.d(TAG, "Connection suspended");
        if(mGoogleApiClient != null)
            mGoogleApiClient.reconnect();
    }

    private boolean isNearby(Location stored, Location candidate) {
        // distanceTo returns meters, so a candidate 40 m from the stored point counts as nearby
        // and one 60 m away does not.
        float distance = candidate.distanceTo(stored);
        Log.d(TAG, "isNearby? distance=" + distance);
        return (distance <= 50);
    }

    private boolean isMoreAccurate(Location stored, Location candidate) {
        // Accuracy is a radius in meters where smaller is better: a candidate of 18 against a
        // stored 30 returns true.
        return (candidate.getAccuracy() < stored.getAccuracy());
    }

    private boolean isAccurateEnough(Location location) {
        // A fix with an accuracy radius of 25.0 m is reported directly; one of 25.5 m falls back
        // to sampling.
        return (location.getAccuracy() <= 25);
    }

    /**
     * Stops the sampling runnable state and location updates, then disconnects the client.
     */
    private void stopSampling()
    {
        Log.d(TAG, "Stop sampling: Reset count etc and update interval to normal");

        // isRunning is true only after checkProcess opened the window, so updates are removed only
        // when sampling actually started and no accurate fix already removed them; resetting it
        // lets a later attempt start a new timeout.
        if (isRunning == true) {
            if(!isLocationAcquired)
                stopLocationUpdates();
            isRunning = false;
        }
        stopConnection();
    }

    @Override
    public void onLocationChanged(Location location) {
        Calendar calendar = Calendar.getInstance();
        mLastUpdateTime = DateFormat.getTimeInstance().format(calendar.getTime());
        Log.d(TAG, "Location_Sampling_Time " + mLastUpdateTime);
        // Age is the current wall-clock time minus the fix time: a fix taken 90000 ms ago is
        // fresh, while one 150000 ms old is only kept as a sample candidate.
        if ((calendar.getTimeInMillis()-location.getTime()) <= 1000 * 60 * 2) { // 2 min
            // Provider state is read again on every fix, so switching GPS off during sampling
            // changes the rule for the next fix.
            LocationManager locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if(locManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) { // GPS Provider is turned on
                if (isAccurateEnough(location)) { // Then location accuracy is accurate enough
                    // Setting the flag before check_in tells both checkProcess and stopSampling
                    // that updates were already removed here.
                    isLocationAcquired = true;
                    stopLocationUpdates();
                    Log.d(TAG, "Location is accurate enough, report location");
                    prevCorrectLocation.check_in(location);
                } else { // Then location is not accurate enough
                    Log.d(TAG, "Location is not accurate enough, start sampling");
                    // isEmpty is tested first because isMoreAccurate returns false for an empty
                    // preference, which would otherwise never store the first sample.
                    if (bestSampledLocation.isEmpty() || bestSampledLocation.isMoreAccurate(location)) {
                        Log.d(TAG, "Location is more accurate than previous sample");
                        // save with update false also starts an address lookup for the sampling
                        // file; its reply writes that file but sends no broadcast, because checkIn
                        // is false.
                        bestSampledLocation.save(location);
                    }
                }
            }
            else {
                // GPS is off, report the location as it is
                isLocationAcquired = true;
                // Without GPS the accuracy threshold is skipped: the first fresh fix is reported
                // whatever its accuracy.
                stopLocationUpdates();
                Log.d(TAG, "GPS is turned off, report location");
                prevCorrectLocation.check_in(location);
            }

        }
        else { // Location is older than 2 minutes
            // Stale fixes are never reported directly, but they can still become the fallback that
            // checkProcess checks in at the timeout.
            if(bestSampledLocation.isEmpty() || bestSampledLocation.isMoreAccurate(location)) {
                Log.d(TAG, "Old location: Location is more accurate than previous sample");
                bestSampledLocation.save(location);
            }
        }
    }


    /**
     * Runs when the GoogleApiClient object fails to connect.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Get the error code
        Log.d(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

        /**
         * Send Analytics of Error message to GA
         */
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Location")
                .setAction("Get Location")
                .setLabel(LogMessageBuilder.buildLogString(user_prefs.getString("uid", ""), mContext.getResources()
                        .getString(R.string.logging_loc_google_services_error) + " " + connectionResult.getErrorCode()))
                .setCustomDimension(1, user_prefs.getString("uid", ""))
                .build());

        // Only these Google Play services errors trigger the error dialog
        int errorCode = 0;
        // Only four codes are passed on to the error dialog; any other code leaves errorCode at 0,
        // which suppresses the dialog broadcast.
        switch (connectionResult.getErrorCode()) {
            case ConnectionResult.SERVICE_MISSING:
                errorCode = ConnectionResult.SERVICE_MISSING;
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                errorCode = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
                break;
            case ConnectionResult.SERVICE_DISABLED:
                errorCode = ConnectionResult.SERVICE_DISABLED;
                break;
            case ConnectionResult.SERVICE_UPDATING:
                errorCode = ConnectionResult.SERVICE_UPDATING;
                break;
            default:
                break;
        }

        if (errorCode != 0) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
            // Send broadcast to prompt error dialog
            Intent prompt_google_play_service_error_dialog = new Intent(
                    "google_play_services_error");
            prompt_google_play_service_error_dialog.putExtra("errorCode", errorCode);
            broadcastManager.sendBroadcast(prompt_google_play_service_error_dialog);
        }
        // The unexpected-failure broadcast goes out on every connection failure, whatever the flag
        // and whether or not a dialog broadcast was sent.
        sendResetLocAcquiredBroadcast();
    }

    /**
     * location_acquired_failed: sent when no location could be obtained in mode 2, and when an
     * address lookup for a check-in fails.
     */
    private void sendFailedLocAcquiredBroadcast() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent locAcquiredFailedIntent = new Intent("location_acquired_failed");
        broadcastManager.sendBroadcast(locAcquiredFailedIntent);
    }

    /**
     * location_acquired_success: sent in mode 2 after a check-in location and its data were
     * committed.
     */
    private void sendSuccessLocAcquiredBroadcast() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent locAcquiredSuccessIntent = new Intent("location_acquired_success");
        broadcastManager.sendBroadcast(locAcquiredSuccessIntent);
    }

    /**
     * location_acquired_unexpected_failed: sent when there is no internet in mode 2 and on any
     * Google Play services connection failure.
     */
    private void sendResetLocAcquiredBroadcast() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent locAcquiredUnexpectedFailedIntent = new Intent("location_acquired_unexpected_failed");
        broadcastManager.sendBroadcast(locAcquiredUnexpectedFailedIntent);
    }

    /**
     * Wraps one location and a SharedPreferences file named after it, so "location" and "sampling"
     * persist separately. save records in fields what kind of write is pending, because the
     * asynchronous address reply reads them later to decide what to store and broadcast.
     */
    private class LocationPreference {
        String name = null;
        Location location = null;
        /**
         * updateOnly and checkIn describe the last save call and are read by AddressResultReceiver
         * when the reply arrives; a later save before the reply overwrites them.
         */
        boolean updateOnly = false;
        boolean checkIn = false;
        SharedPreferences loc_prefs = null;
        private Calendar calendar = Calendar.getInstance();
        AddressResultReceiver mResultReceiver;

        private LocationPreference(String name) {
            this.name = name;
            // The reply Handler binds to the constructing thread's looper, so address results are
            // handled on that thread.
            mResultReceiver = new AddressResultReceiver(new Handler());
            // Loading here means a stored location counts as non-empty before anything is saved in
            // this run.
            load();
        }

        public Location get() {
            return location;
        }

        public boolean isEmpty() {
            return (location == null);
        }

        public void clear() {
            location = null;
        }

        public boolean save(Location l) {
            Log.d(TAG, "Save '" + name + "' - " + String.valueOf(l.getLatitude()) + " " + String.valueOf(l.getLongitude()));
            return save(l, false, false);
        }

        public boolean check_in(Location l) {
            Log.d(TAG, "Check in '" + name + "' - " + String.valueOf(l.getLatitude()) + " " + String.valueOf(l.getLongitude()));
            // Marks the write as a check-in: it cancels the pending timeout and, after a
            // successful address lookup, sends the success broadcast and calls stopSampling.
            return save(l, false, true);
        }

        public boolean update(Location l) {
            Log.d(TAG, "Update '" + name + "' - " + String.valueOf(l.getLatitude()) + " " + String.valueOf(l.getLongitude()));
            return save(l, true, true);
        }

        private boolean save(Location l, boolean update, boolean ci) {
            location = l;
            updateOnly = update;
            checkIn = ci;

            loc_prefs = mContext.getSharedPreferences(name, 0);
            if(checkIn) {
                // Removing the pending checkProcess run keeps the 15-second timeout from reporting
                // a sample or a failure after a real check-in.
                mHandler.removeCallbacks(checkProcess);
            }

            // The update path skips the address lookup and commits at once; it writes accuracy,
            // time and update_only but not latitude or longitude.
            if (update) {
                calendar = Calendar.getInstance();
                SharedPreferences.Editor loc_editor = loc_prefs.edit();
                loc_editor.putInt("accuracy", (int) Math.floor(l.getAccuracy()));
                // Time is stored in whole seconds and load multiplies it by 1000, e.g. 12,345,678
                // ms is stored as 12,345 and loads back as 12,345,000 ms, losing the sub-second
                // part.
                loc_editor.putLong("created", calendar.getTimeInMillis() / 1000);
                loc_editor.putBoolean("update_only", update);
                boolean result = loc_editor.commit();
                if (result && ci) {
                    // Mode 2 gets a local success broadcast; any other mode gets a global
                    // broadcast through Context.sendBroadcast carrying flag extra 3.
                    if(flag == 2) {
                        sendSuccessLocAcquiredBroadcast();
                        Log.d(TAG, "sent success broadcast to Manual Checkin page.");
                    }
                    else {
                        Intent checkin_intent = new Intent();
                        checkin_intent.setAction("com.bradaren.funa.checkin");
                        checkin_intent.putExtra("flag", 3);
                        mContext.sendBroadcast(checkin_intent);
                        Log.d(TAG, "sent success broadcast to SOS page.");
                    }
                    stopSampling();
                }
            } else {
                // Every non-update save goes through the address lookup, including plain sampling
                // saves.
                queryAddress();
            }
            // Returns true in every case; the commit result only gates the broadcasts.
            return true;
        }

        public Location load() {
            // Loads only when nothing is held in memory, so an existing location is never
            // overwritten from disk; the "created" key marks a stored location.
            if (location == null) {
                loc_prefs = mContext.getSharedPreferences(name, 0);
                if (loc_prefs.contains("created")) {
                    Log.d(TAG, "Have Latitude");
                    // The provider name is the preference name; latitude and longitude come back
                    // as floats and accuracy as whole meters, so the rebuilt fix is less precise
                    // than the one saved.
                    location = new Location(name);
                    location.setLatitude(loc_prefs.getFloat("latitude", 0));
                    location.setLongitude(loc_prefs.getFloat("longitude", 0));
                    location.setAccuracy(loc_prefs.getInt("accuracy", 0));
                    location.setTime(loc_prefs.getLong("created", 0) * 1000);
                    updateOnly = loc_prefs.getBoolean("update_only", false);
                }
            }
            return location;
        }

        public boolean isNearby(Location o) {
            // Both wrappers return false when no location is held, so callers test isEmpty
            // separately when an empty preference should accept the candidate.
            return (location != null && CheckInModerator.this.isNearby(location, o));
        }

        public boolean isMoreAccurate(Location o) {
            return (location != null && CheckInModerator.this.isMoreAccurate(location, o));
        }

        /**
         * Starts FetchAddressIntentService to look up the address of the location; the result comes back to mResultReceiver.
         */
        public void queryAddress() {
            // The service receives the location held at the moment of the call and answers through
            // mResultReceiver.
            Intent intent = new Intent(mContext, FetchAddressIntentService.class);
            intent.putExtra(Const.RECEIVER, mResultReceiver);
            intent.putExtra(Const.LOCATION_DATA_EXTRA, location);
            mContext.startService(intent);
        }


        /**
         * The lint rule asking for a CREATOR is silenced because this receiver is passed to the
         * service inside an intent.
         */
        @SuppressLint("ParcelCreator")
        class AddressResultReceiver extends ResultReceiver {
            public AddressResultReceiver(Handler handler) {
                super(handler);
            }

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == Const.SUCCESS_RESULT) {
                    SharedPreferences.Editor loc_editor = loc_prefs.edit();
                    // Coordinates are narrowed to float for storage, which keeps roughly seven
                    // significant digits.
                    float latitude = (float) location.getLatitude();
                    float longitude = (float) location.getLongitude();
                    calendar = Calendar.getInstance();

                    loc_editor.putInt("accuracy", (int) Math.floor(location.getAccuracy()));
                    loc_editor.putFloat("latitude", latitude);
                    loc_editor.putFloat("longitude", longitude);
                    loc_editor.putString("address", resultData.getString("address"));
                    loc_editor.putString("route", resultData.getString("route"));
                    loc_editor.putString("sublocality", resultData.getString("sublocality"));
                    loc_editor.putString("city", resultData.getString("city"));
                    loc_editor.putString("state", resultData.getString("state"));
                    loc_editor.putString("country", resultData.getString("country"));
                    // created is the key load checks, so only a successful reply or the update
                    // path makes a location loadable next time.
                    loc_editor.putLong("created", calendar.getTimeInMillis() / 1000);
                    loc_editor.putBoolean("update_only", updateOnly);
                    boolean result = loc_editor.commit();
                    // Broadcast and teardown happen only when the commit succeeded and the save
                    // was a check-in; sampling saves end here.
                    if (result && checkIn) {
                        if(flag == 2) {
                            sendSuccessLocAcquiredBroadcast();
                            Log.d(TAG, "sent success broadcast to Manual Checkin page.");
                        }
                        else {
                            Intent checkin_intent = new Intent();
                            checkin_intent.setAction("com.bradaren.funa.checkin");
                            checkin_intent.putExtra("flag", 3);
                            mContext.sendBroadcast(checkin_intent);
                            Log.d(TAG, "sent success broadcast to SOS page.");
                        }
                        stopSampling();
                    }
                }
                else if (checkIn) {
                    // A failed address lookup for a check-in is reported as a failure even when
                    // the location itself was fine.
                    sendFailedLocAcquiredBroadcast();
                    stopSampling();
                }

            }
        }

    }
}
