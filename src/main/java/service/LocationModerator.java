/*
 * Acquires one device location per run through the fused location provider, judges it against the
 * last stored location, persists the chosen fix into SharedPreferences and reports the outcome by
 * broadcast. onReceive loads the preferences, holds the broadcast open with goAsync, builds and
 * connects the GoogleApiClient and arms a 30 s timeout through checkProcess. onConnected then
 * either takes a cached fix or requests a single update, and onLocationChanged chooses between an
 * update, a check-in or a continuous sampling phase. LocationPreference writes the chosen fix,
 * reverse-geocoding it when online, and its check-in and update paths end in stopSampling.
 * stopSampling reports the best sample or a failure, disconnects, and for runs without a "from"
 * extra either rebroadcasts at once or sets the next alarm. The flags isRunning, doSampling,
 * isLocationAcquired and failedBestSampling carry a run's progress between these callbacks.
 */
package service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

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
import java.util.Date;

import model.CheckIn;
import model.Const;
import model.FunaDB;

import util.LogMessageBuilder;
import util.NetworkUtil;
import util.PostUserStatus;
import util.TimeUtil;

/**
 * Moderate location sampling and parsing
 */
public class LocationModerator extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    // Logging
    private static final String TAG = "location-moderator";
    /**
     * Analytics tracker, rebuilt on each onReceive and used to record exceptions, connection
     * failures and location timeouts tagged with the user's uid.
     */
    private Tracker mTracker;

    // Google API Client
    private Context mContext;
    /**
     * Built at most once per receiver instance, in buildGoogleApiClient, and reused; stopSampling
     * disconnects it but keeps the object.
     */
    private GoogleApiClient mGoogleApiClient;
    protected Location mCurrentLocation;
    /**
     * Time-of-day text of the latest fix, set in onLocationChanged for its log line.
     */
    protected String mLastUpdateTime;
    private long updateInterval, fasterInterval, updateLocationInterval;

    /**
     * Used by startLocationUpdates to refuse a request when both the GPS and network providers are
     * off.
     */
    private LocationManager locationManager;
    /**
     * The request startLocationUpdates submits; createNormalLocationRequest and
     * createSamplingLocationRequest each replace it, so whichever ran last decides single-shot or
     * continuous updates.
     */
    private LocationRequest mLocationRequest;
    private long startTime;
    private long duration;
    /**
     * Database handle used in onReceive to read the stored check-in whose timestamp gates the
     * status post.
     */
    private FunaDB db;
    /**
     * "Users" preferences: the client and uid values, the location_reporting switch and the time
     * of the last status check.
     */
    private SharedPreferences user_prefs;
    /**
     * "location" preferences: last_processed_time in seconds and the aggrassive_mode_ready flag
     * read by stopSampling.
     */
    private SharedPreferences loc_prefs;
    /**
     * "config" preferences holding the rescheduling and aggressive-mode intervals, stored as
     * strings of seconds.
     */
    private SharedPreferences config_prefs;

    /**
     * Null for alarm-driven runs; any non-null value routes results to the requester through local
     * broadcasts and stops stopSampling from rescheduling the alarm.
     */
    private String from;
    // Keeps the broadcast open from onReceive until stopSampling ends the run.
    private PendingResult mPendingResult;
    /**
     * @param context
     * @param intent
     *
     * intent from where to distinguish
     *                  "LocationDetails" = Request from LocationDetails
     *                  "ShareLocation"  = Request from ShareLocation
     *
     */

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null extra marks an alarm-driven run, which later decides between scheduling the next
        // alarm and replying to a screen.
        from = intent.getStringExtra("from");
        Log.d(TAG, "Received broadcast from: "+from);

        // The preferences are loaded on every broadcast because each helper below, and
        // stopSampling, reads them through these fields.
        user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
        config_prefs = context.getSharedPreferences("config", 0);
        loc_prefs = context.getSharedPreferences("location", 0);
        db = new FunaDB(context);
        mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics_global_config);

        // Make sure this user is signed up
        if (user_prefs.getString("client", "").equals("")) {
            // Returns before goAsync and before any alarm is set, so for a user without a client
            // id this broadcast ends the chain of periodic runs.
            return;
        }

        // Post the location services state when both the last check-in and the last check are older than 15 minutes
        CheckIn local_check_in = db.getOnlineCheckIn("0");
        // Without an updated timestamp on the stored check-in, no status post is considered.
        if (local_check_in.getUpdated_timestamp() != null) {
            long last_updated_time = TimeUtil.convertDateToTimestamp(local_check_in.getUpdated_timestamp());
            if (TimeUtil.isMoreThan(last_updated_time, System.currentTimeMillis() / 1000L, 60 * 15)) {
                // A missing value reads as 0, the epoch, so on the first check the second gate
                // passes.
                long last_check_timestamp = user_prefs.getLong("location_service_last_check_timestamp", 0);

                if (TimeUtil.isMoreThan(last_check_timestamp, System.currentTimeMillis() / 1000L, 60 * 15)) {
                    // The check time is committed before posting, which limits the post to one per
                    // 15 minutes; when the commit fails the post is skipped and a later broadcast
                    // tries again.
                    SharedPreferences.Editor edit = user_prefs.edit();
                    edit.putLong("location_service_last_check_timestamp", System.currentTimeMillis() / 1000L);
                    if (edit.commit()) {
                        new PostUserStatus(context).execute();
                        Log.d(TAG, "Post Location Services state to server.");
                    }
                }
            }
        }

        // Sent on every broadcast from a signed-up user, before the isRunning check, so it goes
        // out even when a run is already active.
        Intent batch_checkin_intent = new Intent();
        batch_checkin_intent.setAction("com.bradaren.funa.checkin");
        batch_checkin_intent.putExtra("flag", 5);
        context.sendBroadcast(batch_checkin_intent);

        // Check if moderator is running
        // Start sampling and stops
        try {
            // isRunning is set by the first checkProcess call and cleared by check_in or update,
            // so broadcasts that arrive during an active run are dropped.
            if (!isRunning) {
                mContext = context;
                Log.d(TAG, "Received at moderator");
                // prevCorrectLocation reloads the last accepted fix from the "location" file;
                // bestSampledLocation is cleared only in memory, so each run starts without a best
                // sample even though its "sampling" file keeps old values.
                prevCorrectLocation = new LocationPreference("location");
                bestSampledLocation = new LocationPreference("sampling");
                bestSampledLocation.clear();
                // Reset so stopSampling can tell whether this run accepted any fix.
                isLocationAcquired = false;

                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if(user_prefs.getBoolean("location_reporting", true)) {
                    // goAsync keeps the broadcast alive after onReceive returns, because the fix
                    // arrives through later callbacks; stopSampling releases it through
                    // finishBroadcast.
                    mPendingResult = goAsync();
                    // The client is built and its connection started before checkProcess.run sets
                    // isRunning and posts the 30 s timeout.
                    buildGoogleApiClient();
                    checkProcess.run();
                } else {
                    // With reporting off and no fix, stopSampling records a timeout event or sends
                    // the failure broadcast, then cancels the alarm if the run came from the
                    // alarm; mPendingResult is still null, so nothing is finished.
                    stopSampling();
                }
            } else {
                Log.d(TAG, "Received but moderator is running");
            }
        } catch (Exception e) {
            // Any exception during setup is recorded and the broadcast released; this path sets no
            // next alarm.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Location")
                    .setAction("Location Exception")
                    .setLabel(LogMessageBuilder.buildLogString(user_prefs.getString("uid", ""), mContext.getResources().getString(R.string.logging_onreceived_loc_exception)+" "+e.toString()))
                    .setCustomDimension(1, user_prefs.getString("uid", ""))
                    .build());
            // Releasing here keeps the goAsync result from staying open after a failed setup.
            finishBroadcast();
        }
    }

    /**
     * Clearing the field after finish makes later calls no-ops, since stopSampling can run more
     * than once for a single run.
     */
    private void finishBroadcast() {
        if (mPendingResult != null) {
            mPendingResult.finish();
            mPendingResult = null;
        }
    }

    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the
     * LocationServices API.
     */
    protected void buildGoogleApiClient() {
        // The class-level lock serialises client creation; createNormalLocationRequest runs on
        // every call and also starts the connection.
        synchronized (LocationModerator.class) {
            if(mGoogleApiClient==null) {
                Log.d(TAG, "Building GoogleApiClient");
                mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
            createNormalLocationRequest();
        }
    }

    /**
     * Sets up a single high-accuracy location request and starts connecting.
     */
    protected void createNormalLocationRequest() {
        // One high-accuracy fix at a 1 s interval; setNumUpdates(1) makes the provider stop after
        // the first delivery, and onConnected submits this request once connected.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setNumUpdates(1);
        Log.d(TAG, "Create normal location request: Interval " + String.valueOf(1000));
        // connect() is called only if the client is not already connected, and onConnected
        // continues the run from there.
        startConnection();
    }

    protected void createSamplingLocationRequest() {
        // Unlike the normal request this sets no update count, so 1 s updates continue until
        // stopLocationUpdates removes them.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(updateSamplingInterval);
        mLocationRequest.setFastestInterval(updateSamplingInterval);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        Log.d(TAG, "Create sampling location request: Interval " + String.valueOf(updateSamplingInterval));
    }

    protected void startLocationUpdates() {
        // make sure a location provider is enabled and the client is connected
        if ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, (com.google.android.gms.location.LocationListener) this);
            Log.d(TAG, "Start location updates");
        } else {
            Log.d(TAG, "Stop - GPS Disabled");
            mHandler.removeCallbacks(checkProcess);
            stopSampling();
        }
    }

    /**
     * Does nothing when there is no client or it is disconnected, so the calls from stopSampling
     * and check_in need no guards of their own.
     */
    private void stopLocationUpdates() {
        if(mGoogleApiClient!=null) {
            if(mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, (com.google.android.gms.location.LocationListener) this);
                Log.d(TAG, "Stop location updates");
            }
        }
    }

    protected void startConnection() {
        // Does nothing when there is no client or it is already connected.
        if(mGoogleApiClient!=null) {
            if(!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
                Log.d(TAG, "Connecting");
            }
        }
    }

    public void stopConnection() {
        if(mGoogleApiClient!=null) {
            // Also disconnects while the client is still connecting, so a connection started by
            // buildGoogleApiClient is dropped when the run ends early.
            if(mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.disconnect();
                Log.d(TAG, "Disconnecting");
            }
        }
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // A callback arriving while disconnected is only recorded; the code below still runs and
        // reaches startLocationUpdates, which ends the run if the client is disconnected.
        if(!mGoogleApiClient.isConnected()) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Location")
                    .setAction("Location Exception")
                    .setLabel(LogMessageBuilder.buildLogString(user_prefs.getString("uid", ""), mContext.getResources().getString(R.string.logging_onconnected)))
                    .setCustomDimension(1, user_prefs.getString("uid", ""))
                    .build());
        }
        try {
            // A cached fix is used only when nothing has ever been stored; if a stored location
            // exists, a fresh fix is always requested so it can be compared with it.
            if(prevCorrectLocation.isEmpty() && mGoogleApiClient.isConnected()) {
                Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mLastLocation != null) {
                    // The cached fix is checked in without any accuracy or distance test, and the
                    // run is then ended here.
                    prevCorrectLocation.check_in(mLastLocation);
                    stopSampling();
                } else {
                    // No cached fix yet, so the single-shot request built in
                    // createNormalLocationRequest is submitted.
                    startLocationUpdates();
                }
            } else {
                startLocationUpdates();
            }
        } catch (Exception e) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Location")
                    .setAction("Location Exception")
                    .setLabel(LogMessageBuilder.buildLogString(user_prefs.getString("uid", ""), mContext.getResources().getString(R.string.logging_onconnected_loc_exception)+" "+e.toString()))
                    .setCustomDimension(1, user_prefs.getString("uid", ""))
                    .build());
            // A failure while reading or requesting locations ends the run instead of waiting for
            // the 30 s timeout.
            stopSampling();
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is logged with its error code and recorded, and the run ends right
        // away.
        Log.d(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Location")
                .setAction("Location Exception")
                .setLabel(LogMessageBuilder.buildLogString(user_prefs.getString("uid", ""), mContext.getResources().getString(R.string.logging_connectfailed)+" "+connectionResult.getErrorCode()))
                .setCustomDimension(1, user_prefs.getString("uid", ""))
                .build());
        stopSampling();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The client reconnects, and the run continues when onConnected fires again.
        Log.d(TAG, "Connection suspended");
        try {
            if(mGoogleApiClient!=null) {
                mGoogleApiClient.reconnect();
            }
        } catch (Exception e) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Location")
                    .setAction("Location Exception")
                    .setLabel(LogMessageBuilder.buildLogString(user_prefs.getString("uid", ""), mContext.getResources().getString(R.string.logging_connectsuspend_loc_exception)+" "+e.toString()))
                    .setCustomDimension(1, user_prefs.getString("uid", ""))
                    .build());
            // If reconnect throws, the run ends rather than waiting for the timeout.
            stopSampling();
        }
    }


    /* Location Moderation Modules */
    private LocationPreference prevCorrectLocation = null;
    /**
     * Most accurate fix seen during the current sampling phase; stopSampling checks it in when the
     * phase ends with no accepted fix.
     */
    private LocationPreference bestSampledLocation = null;
    /**
     * True while the continuous sampling request is active; stopSampling uses it to decide whether
     * a best sample may be reported.
     */
    private boolean doSampling = false;
    /**
     * Set by check_in and update; while false, stopSampling treats the run as having produced no
     * location.
     */
    private boolean isLocationAcquired = false;
    private boolean samplingMode = true;
    /**
     * Set when the 30 s timer fires before a fix is accepted; stopSampling needs it to enter
     * aggressive mode.
     */
    private boolean failedBestSampling = false;
    /**
     * Timeout for the whole run in milliseconds, counted from the first checkProcess call, not
     * from the start of sampling.
     */
    private static final long MAX_SAMPLING_TIME_FOR_USER_CHECK_IN = 30 * 1000;
    /**
     * Accuracy radius in meters; with GPS on, a fresh fix at or under this value is checked in
     * without sampling.
     */
    private static final float ACCURATE_ENOUGH = 25; // Google Location Accuracy in meters
    /**
     * Interval in milliseconds for both the normal and fastest rate of the sampling request.
     */
    private long updateSamplingInterval = 1000L;
    private int updateCounter = 5;
    private int counter = 0;

    /**
     * Check if previous and current location is nearby
     *
     * @param previousLocation
     * @param currentLocation
     * @return True if is nearby, else False
     */
    private boolean isNearby(Location previousLocation, Location currentLocation) {
        // distanceTo returns meters, and the 50 m limit is inclusive: 50.0 m counts as nearby,
        // 50.1 m does not.
        float distance = currentLocation.distanceTo(previousLocation);
        Log.d(TAG, "isNearby? distance="+distance);
        return distance <= 50;
    }

    // TODO: upgrade to Location.hasAccuracy
    private boolean isMoreAccurate(Location previousLocation, Location currentLocation) {
        // getAccuracy is a radius, so a smaller value is better; the strict comparison means an
        // equal accuracy does not replace the stored fix.
        return currentLocation.getAccuracy() < previousLocation.getAccuracy();
    }

    // TODO: upgrade to Location.hasAccuracy
    private boolean isAccurateEnough(Location location) {
        // A fix without accuracy data reports 0.0 and therefore passes this test.
        return (location.getAccuracy() <= ACCURATE_ENOUGH);
    }

    private void startSampling() {
        // The guard keeps repeated inaccurate fixes from restarting the request; the single-shot
        // request is removed before the continuous one is submitted.
        if (!this.doSampling) {
            Log.d(TAG, "Start sampling");
            this.doSampling = true;
            stopLocationUpdates();
            createSamplingLocationRequest();
            startLocationUpdates();
        }
    }

    private void stopSampling() {
        Log.d(TAG, "Stop sampling: Reset count etc and update interval to normal");
        // Sampling phase ending: report the best sample if nothing was accepted, otherwise record
        // the failure.
        if (this.doSampling) {
            stopLocationUpdates();
            // doSampling is cleared before check_in because check_in ends in another stopSampling
            // call, which must then take the other branch and only disconnect and reschedule.
            this.doSampling = false;
            if (!isLocationAcquired && !bestSampledLocation.isEmpty()) {
                Log.d(TAG, "Times up - Location is still not accurate enough, report the best sampled location");
                prevCorrectLocation.check_in(bestSampledLocation.get());
            } else {
                if (!isLocationAcquired) {
                    // Screen-driven runs get a failure broadcast; alarm-driven runs record a
                    // sampling timeout instead.
                    if (from!=null) {
                        // Send broadcast back if request from LocationDetails or ShareLocation
                        sendFailedStartPointLocAcquiredBroadcast();
                        Log.d(TAG, "failed - sent broadcast to LocationDetails/ShareLocation");
                    } else {
                        Log.d(TAG, "Send logging - 30s timer up without sampling location");
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Location")
                                .setAction("Get Location")
                                .setLabel(LogMessageBuilder.buildLogString(user_prefs.getString("uid", ""), mContext.getResources().getString(R.string.logging_sampling_query_timeout)))
                                .setCustomDimension(1, user_prefs.getString("uid", ""))
                                .build());
                    }
                }
            }
        } else {
            // Not sampling and nothing accepted: the timeout fired, the providers were off or the
            // connection failed before any fix.
            if (!isLocationAcquired) {
                stopLocationUpdates();
                if (from != null) {
                    // Send broadcast back if request from LocationDetails or ShareLocation
                    sendFailedStartPointLocAcquiredBroadcast();
                    Log.d(TAG, "failed - sent broadcast to LocationDetails/ShareLocation");
                } else {
                    Log.d(TAG, "Send logging - 30s timer up without location at all");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Location")
                            .setAction("Get Location")
                            .setLabel(LogMessageBuilder.buildLogString(user_prefs.getString("uid", ""), mContext.getResources().getString(R.string.logging_loc_query_timeout)))
                            .setCustomDimension(1, user_prefs.getString("uid", ""))
                            .build());
                }

            }
        }

        // Disconnects on every ending path; the next run reconnects through buildGoogleApiClient.
        stopConnection();

        // Only alarm-driven runs schedule the next run; requests from screens have already been
        // answered by broadcast.
        if (from == null) {
            // Schedule next time alarm after currently alarm stops
            if (user_prefs.getBoolean("location_reporting", true)) {
                // The preferences are reread because this method also runs from LocationPreference
                // callbacks after onReceive has finished.
                loc_prefs = mContext.getSharedPreferences("location", 0);
                config_prefs = mContext.getSharedPreferences("config", 0);
                long current_time_stamp = System.currentTimeMillis() / 1000;
                long last_processed_time_stamp = loc_prefs.getLong("last_processed_time", 0);

                // Seconds since the last processed fix must exceed the configured interval; for
                // example now 1000 and last 880 gives 120 > 90. The timer must also have fired and
                // aggrassive_mode_ready be set. A non-numeric config value throws
                // NumberFormatException here.
                if (((current_time_stamp - last_processed_time_stamp) > Long.parseLong(config_prefs.getString("show_locating_user_icon_interval", "90")))
                        && failedBestSampling && loc_prefs.getBoolean("aggrassive_mode_ready", false)) {
                    // Set sending in aggressive mode
                    Log.d(TAG, "User turned on share location, entered aggressive mode.");
                    // Aggressive mode starts another run at once by broadcast instead of waiting
                    // for the alarm interval.
                    Intent sampling_intent = new Intent();
                    sampling_intent.setAction("com.bradaren.funa.location_moderator");
                    mContext.sendBroadcast(sampling_intent);
                } else {
                    Log.d(TAG, "User turned on share location, set next alarm.");

                    Context context = mContext;

                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Request code 9 with an explicit intent to this receiver; FLAG_UPDATE_CURRENT
                    // reuses the same PendingIntent, so setting it again replaces the pending
                    // alarm instead of adding a second one.
                    Intent mModeratorIntent = new Intent(mContext, LocationModerator.class);
                    PendingIntent mAlarmIntent = PendingIntent.getBroadcast(context, 9, mModeratorIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Calendar calendar = Calendar.getInstance();
                    // Delay in seconds from config, default "60", so the next run fires 60 s from
                    // now; a non-numeric value throws NumberFormatException.
                    calendar.add(Calendar.SECOND, Integer.parseInt(config_prefs.getString("auto_check_in_interval", "60")));

                    // From API 23, setExactAndAllowWhileIdle lets the alarm fire in Doze; older
                    // releases use set, which the system may batch and deliver late.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //will work even in doze mode
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mAlarmIntent);
                        Log.d(TAG, "Set alarm with setExactAndAllowWhileIdle.");
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mAlarmIntent);
                        Log.d(TAG, "Set alarm with normal set.");
                    }
                }
            } else {
                Log.d(TAG, "User turned off share location, Stop auto-checkin alarm.");
                Context context = mContext;

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Same request code 9 and target as the scheduling branch, so this PendingIntent
                // matches the alarm set there.
                PendingIntent mAlarmIntent = PendingIntent.getBroadcast(context, 9, new Intent(mContext, LocationModerator.class), PendingIntent.FLAG_CANCEL_CURRENT);
                am.cancel(mAlarmIntent);
            }
        }
        // Releases the goAsync result held since onReceive; a repeated call does nothing.
        finishBroadcast();
    }

    /**
     * Moderate location here
     * Save - save but no update-only ,e.g. sampling
     * Check_in - save and update to server
     * Update - save and update to server + update-only
     */
    @Override
    public void onLocationChanged(Location location) {
        // Only used for the log line below; the decision uses the raw millisecond time.
        mLastUpdateTime = DateFormat.getTimeInstance().format(location.getTime());
        Log.d(TAG, "Location_Sampling_Time "+mLastUpdateTime);

        // TODO: redesign and get from resources string
        long key = loc_prefs.getLong("last_processed_time", 0) * 1000;
        // A fix within 5 minutes (300000 ms) of the last processed time counts as fresh; for
        // example last 1000 s and fix 1250000 ms gives 250000 ms, which is fresh.
        if ((location.getTime() - key) <= (1000 * 60 * 5)) {
            // isNearby returns false when nothing is stored, so the first fix ever takes the else
            // branch.
            if (prevCorrectLocation.isNearby(location)) {
                // Within 50 meters, compare location's accuracy, choose one with higher accuracy
                if (prevCorrectLocation.isMoreAccurate(location)) {
                    // save new location
                    Log.d(TAG, "Location is nearby and more accurate than previous one");
                    // update either writes a full check-in or only refreshes accuracy, depending
                    // on prev_non_autocheckin, and then ends the run.
                    prevCorrectLocation.update(location);
                } else {
                    // save previous location
                    Log.d(TAG, "Location is nearby but less accurate than previous one");
                    // The stored fix is kept: update marks the run acquired and ends it without
                    // new coordinates.
                    prevCorrectLocation.update(prevCorrectLocation.get());
                }
            } else {
                // This local lookup shadows the field, so the provider state is read fresh for
                // each fix.
                LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                // GPS is enabled
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // With GPS on, only a fix within 25 m is checked in directly; anything worse
                    // starts or feeds sampling.
                    if (isAccurateEnough(location)) {
                        // save current location
                        Log.d(TAG, "Location is accurate enough, report location");
                        prevCorrectLocation.check_in(location);
                    } else {
                        if (doSampling) {
                            // Under sampling
                            Log.d(TAG, "Location is not accurate enough, start sampling");
                            // Keeps only a strictly more accurate sample, so the timeout reports
                            // the best fix seen during this phase.
                            if (bestSampledLocation.isEmpty() || bestSampledLocation.isMoreAccurate(location)) {
                                Log.d(TAG, "Location is more accurate than previous sample");
                                bestSampledLocation.save(location);
                            }
                        } else {
                            // Start sampling
                            bestSampledLocation.save(location);
                            startSampling();
                        }
                    }
                } else {
                    // GPS is disabled
                    Log.d(TAG, "GPS is turned off, report location");
                    // With GPS off, the fix is checked in whatever its accuracy.
                    prevCorrectLocation.check_in(location);
                }
            }
        } else {
            // Last checkin is more than 5 minutes old
            if (!doSampling) {
                // Start sampling
                bestSampledLocation.save(location);
                startSampling();
            } else {
                // Sample location
                Log.d(TAG, "Last checkin is longer than 5 min, start sampling");
                if (bestSampledLocation.isEmpty() || bestSampledLocation.isMoreAccurate(location)) {
                    Log.d(TAG, "Location is more accurate than previous sample");
                    bestSampledLocation.save(location);
                }
            }
        }
    }

    /**
     * Wraps one Location mirrored in the SharedPreferences file named by name, with three write
     * modes: save stores it, check_in stores and reports it, and update reports it with either a
     * full record or only a refreshed accuracy.
     */
    private class LocationPreference {
        /**
         * Names both the preferences file and the provider string given to a location rebuilt by
         * load.
         */
        String name = null;
        Location location = null;
        /**
         * Mode flags kept on the instance so the asynchronous AddressResultReceiver knows whether
         * to report and end the run.
         */
        boolean updateOnly = false;
        boolean checkIn = false;
        /**
         * Shadows the outer loc_prefs; inside this class it always points to the file named by
         * name.
         */
        SharedPreferences loc_prefs = null;

        AddressResultReceiver mResultReceiver;

        private LocationPreference(String name) {
            this.name = name;
            // The Handler binds to the looper of the thread that builds this object, so address
            // results are delivered back on that thread.
            mResultReceiver = new AddressResultReceiver(new Handler());
            // Loading in the constructor lets prevCorrectLocation compare new fixes with the last
            // stored one from the start.
            load();
        }

        public Location get() {
            return location;
        }

        public boolean isEmpty() {
            return (location == null);
        }

        /**
         * Clears only the in-memory fix; the preferences file keeps its values.
         */
        public void clear() {
            location = null;
        }

        public boolean save(Location location) {
            Log.d(TAG, "Save '"+this.name+"' - "+String.valueOf(location.getLatitude())+" "+String.valueOf(location.getLongitude()));
            // Stores without reporting: online it still starts an address lookup, and neither path
            // broadcasts or ends the run.
            return save(location, false, false);
        }

        public boolean check_in(Location location) {
            // Marks the run acquired and, if active, cancels the 30 s timeout and the updates
            // before writing, so no later fix or timer overrides this one.
            isLocationAcquired = true;
            if (isRunning) {
                // stop location updates
                // remove runnable
                mHandler.removeCallbacks(checkProcess);
                stopLocationUpdates();
                isRunning = false;
            }
            Log.d(TAG, "Check in '"+this.name+"' - "+String.valueOf(location.getLatitude())+" "+String.valueOf(location.getLongitude()));
            return save(location, false, true);
        }

        public boolean update(Location location) {
            isLocationAcquired = true;
            if (isRunning) {
                // stop location updates
                // remove runnable
                mHandler.removeCallbacks(checkProcess);
                stopLocationUpdates();
                isRunning = false;
            }

            // prev_non_autocheckin is read from this object's own file; when set, a nearby fix is
            // written as a full new check-in instead of an accuracy-only update.
            if (loc_prefs.getBoolean("prev_non_autocheckin", false)) {
                Log.d(TAG, "Checkin '"+this.name+"' - "+String.valueOf(location.getLatitude())+" "+String.valueOf(location.getLongitude()));
                Log.d(TAG, "Checkin new record");
                return save(location, false, true);
            } else {
                Log.d(TAG, "Update '"+this.name+"' - "+String.valueOf(location.getLatitude())+" "+String.valueOf(location.getLongitude()));
                Log.d(TAG, "Update only");
                // The update-only write keeps the stored coordinates and address and refreshes
                // only the accuracy and the flag.
                return save(location, true, true);
            }
        }

        private boolean save(Location location, boolean updateOnly, boolean checkIn) {
            // The fix is stored first because queryAddress and the address callback read
            // this.location.
            this.location = location;
            this.updateOnly = updateOnly;
            this.checkIn = checkIn;
            loc_prefs = mContext.getSharedPreferences(this.name, 0);

            // Update-only path: writes two keys and, whatever the commit result, ends the run;
            // only a successful commit triggers the broadcast.
            if (updateOnly) {
                SharedPreferences.Editor edit = loc_prefs.edit();
                edit.putInt("accuracy", (int)Math.floor(location.getAccuracy()));
                edit.putBoolean("update_only", updateOnly);
                boolean success = edit.commit();

                if (success && checkIn) {
                    // Send broadcast back if request from LocationDetails or ShareLocation
                    if (from != null) {
                        sendSuccessStartPointLocAcquiredBroadcast();
                        Log.d(TAG, "update - sent broadcast to LocationDetails/ShareLocation");
                    } else {
                        // Alarm-driven runs ask the check-in handler to send the stored location,
                        // with flag 1.
                        Intent checkin_intent = new Intent();
                        checkin_intent.setAction("com.bradaren.funa.checkin");
                        checkin_intent.putExtra("flag", 1);
                        mContext.sendBroadcast(checkin_intent);
                        Log.d(TAG, "update - sent broadcast to checkin");
                    }
                    stopSampling();
                } else {
                    stopSampling();
                }
            } else {
                // Online, the full record is written later by AddressResultReceiver, so this
                // method returns before anything is stored.
                if (NetworkUtil.hasInternet(mContext)) {
                    queryAddress();
                } else {
                    // Offline, the record uses the default address text and empty address parts;
                    // created is the current time in seconds, not the fix time.
                    SharedPreferences.Editor edit = loc_prefs.edit();
                    float latitude = (float) location.getLatitude();
                    float longitude = (float) location.getLongitude();
                    Calendar cal = Calendar.getInstance();
                    Date location_time = new Date(location.getTime());

                    edit.putInt("accuracy", (int) Math.floor(location.getAccuracy()));
                    edit.putFloat("latitude", latitude);
                    edit.putFloat("longitude", longitude);
                    edit.putString("address", mContext.getResources().getString(R.string.default_location_address));
                    edit.putString("route", "");
                    edit.putString("sublocality", "");
                    edit.putString("city", "");
                    edit.putString("state", "");
                    edit.putString("country", "");
                    edit.putLong("created", cal.getTimeInMillis() / 1000);
                    edit.putBoolean("update_only", updateOnly);
                    boolean success = edit.commit();

                    if (success && checkIn) {
                        // Send broadcast back if request from LocationDetails or ShareLocation
                        if (from != null) {
                            sendSuccessStartPointLocAcquiredBroadcast();
                            Log.d(TAG, "update - sent broadcast to LocationDetails/ShareLocation");
                        } else {
                            Intent checkin_intent = new Intent();
                            checkin_intent.setAction("com.bradaren.funa.checkin");
                            checkin_intent.putExtra("flag", 1);
                            mContext.sendBroadcast(checkin_intent);
                            Log.d(TAG, "offline - sent broadcast to checkin");
                        }
                        stopSampling();
                    } else {
                        // A failed commit during a check-in still ends the run, without a
                        // broadcast; plain saves leave the run going.
                        if (checkIn) {
                            stopSampling();
                        }
                    }
                }
            }
            // Returns true on every path, whether or not any commit succeeded.
            return true;
        }

        public Location load() {
            // Reads the file only when nothing is held in memory, and only if a "created" key
            // exists; a file without it leaves the location null.
            if (location == null) {
                loc_prefs = mContext.getSharedPreferences(this.name, 0);
                if (loc_prefs.contains("created")) {
                    Log.d(TAG, "Have Latitude");
                    location = new Location(this.name);
                    // Coordinates come back as floats and accuracy as whole meters, since that is
                    // how the save paths store them; the time is created in seconds scaled to
                    // milliseconds.
                    location.setLatitude(loc_prefs.getFloat("latitude", (float) 0));
                    location.setLongitude(loc_prefs.getFloat("longitude", (float) 0));
                    location.setAccuracy((float)loc_prefs.getInt("accuracy", 0));
                    location.setTime(loc_prefs.getLong("created", 0)*1000);
                    updateOnly = loc_prefs.getBoolean("update_only", false);
                }
            }
            return location;
        }

        public boolean isNearby(Location location) {
            // An empty preference counts as not nearby, so the caller treats the fix as new.
            if (this.location != null) {
                return LocationModerator.this.isNearby(this.location, location);
            }
            return false;
        }

        public boolean isMoreAccurate(Location location) {
            // An empty preference never reports a fix as more accurate.
            if (this.location != null) {
                return LocationModerator.this.isMoreAccurate(this.location, location);
            }
            return false;
        }

        public void queryAddress() {
            // Starts FetchAddressIntentService with the current fix and this preference's
            // receiver; the result comes back through onReceiveResult.
            Intent intent = new Intent(mContext, FetchAddressIntentService.class);
            intent.putExtra(Const.RECEIVER, mResultReceiver);
            intent.putExtra(Const.LOCATION_DATA_EXTRA, this.location);
            mContext.startService(intent);
        }

        @SuppressLint("ParcelCreator")
        class AddressResultReceiver extends ResultReceiver {
            public AddressResultReceiver(Handler handler) {
                super(handler);
            }

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                boolean success;
                // On success the address parts come from the service's result bundle; any other
                // code falls back to the default address text, as the offline path does.
                if (resultCode == Const.SUCCESS_RESULT) {
                    SharedPreferences.Editor edit = loc_prefs.edit();
                    float latitude = (float) location.getLatitude();
                    float longitude = (float) location.getLongitude();
                    Calendar cal = Calendar.getInstance();
                    Date location_time = new Date(location.getTime());

                    edit.putInt("accuracy", (int) Math.floor(location.getAccuracy()));
                    edit.putFloat("latitude", latitude);
                    edit.putFloat("longitude", longitude);
                    edit.putString("address", resultData.getString("address"));
                    edit.putString("route", resultData.getString("route"));
                    edit.putString("sublocality", resultData.getString("sublocality"));
                    edit.putString("city", resultData.getString("city"));
                    edit.putString("state", resultData.getString("state"));
                    edit.putString("country", resultData.getString("country"));
                    edit.putLong("created", cal.getTimeInMillis() / 1000);
                    // Writes false because this receiver runs only after a full save, never after
                    // an update-only one.
                    edit.putBoolean("update_only", false);
                    success = edit.commit();

                    if (success && checkIn) {
                        // Send broadcast back if request from LocationDetails or ShareLocation
                        if (from != null) {
                            sendSuccessStartPointLocAcquiredBroadcast();
                            Log.d(TAG, "update - sent broadcast to LocationDetails/ShareLocation");
                        } else {
                            Intent checkin_intent = new Intent();
                            checkin_intent.setAction("com.bradaren.funa.checkin");
                            checkin_intent.putExtra("flag", 1);
                            mContext.sendBroadcast(checkin_intent);
                            Log.d(TAG, "check in - send broadcast to checkin");
                        }
                        stopSampling();
                    } else {
                        // A failed commit during a check-in still ends the run without a
                        // broadcast; a plain save only stores the record.
                        if (checkIn) {
                            stopSampling();
                        }
                    }

                } else {
                    SharedPreferences.Editor edit = loc_prefs.edit();
                    float latitude = (float) location.getLatitude();
                    float longitude = (float) location.getLongitude();
                    Calendar cal = Calendar.getInstance();
                    Date location_time = new Date(location.getTime());

                    edit.putInt("accuracy", (int) Math.floor(location.getAccuracy()));
                    edit.putFloat("latitude", latitude);
                    edit.putFloat("longitude", longitude);
                    edit.putString("address", mContext.getResources().getString(R.string.default_location_address));
                    edit.putString("route", "");
                    edit.putString("sublocality", "");
                    edit.putString("city", "");
                    edit.putString("state", "");
                    edit.putString("country", "");
                    edit.putLong("created", cal.getTimeInMillis() / 1000);
                    edit.putBoolean("update_only", false);
                    success = edit.commit();

                    if (success && checkIn) {
                        // Send broadcast back if request from LocationDetails or ShareLocation
                        if (from != null) {
                            sendSuccessStartPointLocAcquiredBroadcast();
                            Log.d(TAG, "update - sent broadcast to LocationDetails/ShareLocation");
                        } else {
                            Intent checkin_intent = new Intent();
                            checkin_intent.setAction("com.bradaren.funa.checkin");
                            checkin_intent.putExtra("flag", 1);
                            mContext.sendBroadcast(checkin_intent);
                            Log.d(TAG, "offline - sent broadcast to checkin");
                        }
                        stopSampling();
                    } else {
                        // A failed commit during a check-in still ends the run without a
                        // broadcast.
                        if (checkIn) {
                            stopSampling();
                        }
                    }
                }
            }
        }

    }

    /**
     * Posts the 30 s timeout on the looper of the thread that created the receiver.
     */
    private Handler mHandler = new Handler();
    /**
     * True from the first checkProcess call until check_in or update clears it; onReceive ignores
     * broadcasts while it is set.
     */
    private boolean isRunning=false;
    /**
     * Runs twice per run: the direct call from onReceive arms the timeout, and the delayed call
     * ends the run. For example, a run starting at t=0 times out at 30000 ms unless check_in,
     * update or startLocationUpdates removed the callback first.
     */
    Runnable checkProcess = new Runnable() {
        @Override
        public void run() {
            if(!isRunning){
                isRunning = true;

                mHandler.postDelayed(checkProcess, MAX_SAMPLING_TIME_FOR_USER_CHECK_IN);
                failedBestSampling = false;
                Log.d(TAG, "runnable started, start to get best loc");
            } else {
                // Reaching this branch means no fix was accepted within 30 s; the flag lets
                // stopSampling choose aggressive mode.
                failedBestSampling = true;
                Log.d(TAG, "runnable stopped, failed to get best loc");
                stopSampling();
            }
        }
    };

    private void sendFailedStartPointLocAcquiredBroadcast() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent response = new Intent();
        // The action depends on which screen asked; any other non-null from value sends an Intent
        // with no action.
        if (from != null && from.equals("LocationDetails")) {
            response = new Intent("loc_details_start_point_acquired_failed");
        } else if (from != null && from.equals("ShareLocation")) {
            response = new Intent("share_loc_start_point_acquired_failed");
        }
        localBroadcastManager.sendBroadcast(response);
    }

    private void sendSuccessStartPointLocAcquiredBroadcast() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent response = new Intent();
        // Same choice as the failure broadcast, with the success actions; these are sent only
        // after a successful commit.
        if (from != null && from.equals("LocationDetails")) {
            response = new Intent("loc_details_start_point_acquired_success");
        } else if (from != null && from.equals("ShareLocation")) {
            response = new Intent("share_loc_start_point_acquired_success");
        }
        localBroadcastManager.sendBroadcast(response);
    }

}
