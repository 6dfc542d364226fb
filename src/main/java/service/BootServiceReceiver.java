/*
 * Runs after a reboot broadcast and restores background behaviour, but only when a client entry is
 * stored: it starts CheckGeofenceService, rebuilds the ongoing status notification from the last
 * known online time and address, and asks the location moderator to resume sampling. When stored
 * geofences exist, it connects a GoogleApiClient. onConnected turns the stored zones into Geofence
 * objects and registers them with one PendingIntent aimed at GeofenceTransitionsIntentService.
 * onResult then clears the triggered-geofence preferences, reports the outcome for each zone
 * through PostGeofenceStatus and disconnects. onReceive fills the fields that these later
 * callbacks read, so it must run first.
 */
package service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.RemoteViews;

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

import model.CheckIn;
import model.FunaDB;

import util.NetworkUtil;
import util.PostGeofenceStatus;
import util.ReceivedGeofenceManager;
import util.TimeUtil;

import view.HomeScreen;

/**
 * When the phone reboots, re-registering geofences and triggers funa notification again.
 */

public class BootServiceReceiver extends BroadcastReceiver
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    /**
     * Kept from onReceive because the Google API callbacks and getGeofencePendingIntent run after
     * onReceive has returned and still need a Context.
     */
    private Context mContext;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Filled by populateGeofenceList only with zones whose first member has an arrive or leave
     * alert; if it stays empty, onConnected registers nothing and just disconnects.
     */
    protected ArrayList<Geofence> mGeofenceList;
    private PendingIntent mGeofencePendingIntent;
    /**
     * Source of the stored zones; its size decides whether the API client is built at all and
     * which zones get a status post in onResult.
     */
    private ReceivedGeofenceManager mReceivedGeofenceManager;
    private SharedPreferences config_prefs;
    private SharedPreferences user_prefs;
    private SharedPreferences pinned_notis_info_prefs;
    private SharedPreferences settings_prefs;
    private LocationManager locationManager;
    private FunaDB db;
    private String TAG = "boot-service-receiver";

    /**
     * These three preference files are wiped together in onResult once registration has an
     * outcome, whether it succeeded or failed.
     */
    private SharedPreferences geofence_triggered_id;
    private SharedPreferences geofence_triggered_timestamp;
    private SharedPreferences geofence_last_check_loc;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        mContext = context;
        // Cleared on every receive so that getGeofencePendingIntent has no cached value and builds
        // a PendingIntent from the current context.
        mGeofencePendingIntent = null;
        mGeofenceList = new ArrayList<Geofence>();
        mReceivedGeofenceManager = new ReceivedGeofenceManager(mContext);

        config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
        pinned_notis_info_prefs = context.getSharedPreferences("pinned_notification_info", Context.MODE_PRIVATE);
        settings_prefs = context.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        db = new FunaDB(context);
        geofence_triggered_id = context.getSharedPreferences("geofenceTriggeredId", Context.MODE_PRIVATE);
        geofence_triggered_timestamp = context.getSharedPreferences("geofenceTriggeredTimestamp", Context.MODE_PRIVATE);
        geofence_last_check_loc = context.getSharedPreferences("geofenceLastCheckedLoc", Context.MODE_PRIVATE);

        Log.d(TAG, "Device has rebooted");

        // Everything below, including notification setup and geofence registration, happens only
        // when the Users preferences hold a non-empty client entry; otherwise the reboot is only
        // logged.
        if (!user_prefs.getString("client", "").equals(""))
        {
            Log.d(TAG, "start check geofence service");
            Intent geoIntent = new Intent(context, CheckGeofenceService.class);
            context.startService(geoIntent);

            //init proper funa pinned notification layout
            RemoteViews customNotisViews = new RemoteViews(context.getPackageName(), R.layout.custom_checkin_status_notification);

            //rebind pinned notification with updating behavior
            Intent update_intent = new Intent();
            update_intent.setAction("com.bradaren.funa.update_pinned_notification");
            update_intent.putExtra("triggered_refresh", true);
            // Request code 1339 with FLAG_UPDATE_CURRENT lets later broadcasts with the same
            // action and code share this PendingIntent, with its extras replaced by these.
            PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 1339,
                    update_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Tapping the refresh button sends the update broadcast with triggered_refresh set to
            // true instead of opening the app.
            customNotisViews.setOnClickPendingIntent(R.id.refresh_pinned_notis_btn, updatePendingIntent);
            CheckIn onlineCheckin = db.getOnlineCheckIn("0");

            // The title and tips state comes from this block: reporting on (default true) and a
            // GPS or network provider enabled leads to the time checks, while anything else falls
            // to the offline look below.
            if (user_prefs.getBoolean("location_reporting", true) &&
                    (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) )
            {
                //have at least one previous location and address
                if (pinned_notis_info_prefs.getLong("last_online_time", 0) != 0 &&
                        !pinned_notis_info_prefs.getString("last_online_address","").equals("") )
                {
                    // Cached preferences win over the database check-in. The stored time and the
                    // current time are both passed in seconds, with 900 and show_offline_marker as
                    // thresholds. That marker defaults to 3600 and is parsed with
                    // Integer.parseInt, so a non-numeric config value throws
                    // NumberFormatException.
                    if ( TimeUtil.isMoreThan(pinned_notis_info_prefs.getLong("last_online_time", 0), (System.currentTimeMillis()/1000), 900)
                            && !TimeUtil.isMoreThanOrEqual(pinned_notis_info_prefs.getLong("last_online_time", 0), (System.currentTimeMillis()/1000), Integer.parseInt(config_prefs.getString("show_offline_marker", "3600"))))
                    {
                        customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_may_offline_title));
                        customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_online_tips));
                        customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.semi_transparent_black));
                    }
                    else
                    {
                        //past the offline marker threshold
                        if (TimeUtil.isMoreThanOrEqual(pinned_notis_info_prefs.getLong("last_online_time", 0), (System.currentTimeMillis()/1000), Integer.parseInt(config_prefs.getString("show_offline_marker", "3600"))))
                        {
                            // Offline look: offline title and tips, with the tips text coloured
                            // monza instead of semi-transparent black.
                            customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_offline_title));
                            customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_offline_tips));
                            customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.monza));
                        }
                        else
                        {
                            // Neither threshold test matched, so the notification shows the online
                            // title.
                            customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_online_title));
                            customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_online_tips));
                            customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.semi_transparent_black));
                        }
                    }
                }
                else if (onlineCheckin.getUpdated_timestamp() != null && !onlineCheckin.getUpdated_timestamp().equals("0")
                        && onlineCheckin.getAddress() != null && !onlineCheckin.getAddress().equals(""))
                {
                    // Fallback when the cache is empty: the check-in's timestamp string is
                    // converted to seconds and run through the same two threshold tests. If this
                    // source also lacks a time or address, the title and tips keep whatever the
                    // layout defines.
                    if ( TimeUtil.isMoreThan( TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), (System.currentTimeMillis()/1000), 900)
                            && !TimeUtil.isMoreThanOrEqual(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), (System.currentTimeMillis()/1000), Integer.parseInt(config_prefs.getString("show_offline_marker", "3600"))))
                    {
                        customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_may_offline_title));
                        customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_online_tips));
                        customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.semi_transparent_black));
                    }
                    else if (TimeUtil.isMoreThanOrEqual(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), (System.currentTimeMillis()/1000), Integer.parseInt(config_prefs.getString("show_offline_marker", "3600"))))
                    {
                        //past the offline marker threshold
                        customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_offline_title));
                        customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_offline_tips));
                        customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.monza));
                    }
                    else
                    {
                        customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_online_title));
                        customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_online_tips));
                        customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.semi_transparent_black));
                    }
                }
            }
            else
            {
                // Reporting is off or both location providers are disabled, so the offline look is
                // shown regardless of any stored time.
                customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_offline_title));
                customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_offline_tips));
                customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.monza));
            }

            //have at least one previous location and address
            if (pinned_notis_info_prefs.getLong("last_online_time", 0) != 0 &&
                    !pinned_notis_info_prefs.getString("last_online_address","").equals(""))
            {
                // Same calendar date shows only the time, while an older date shows only the date,
                // keeping the header short.
                if (TimeUtil.isSameDate(pinned_notis_info_prefs.getLong("last_online_time", 0), (System.currentTimeMillis()/1000)))
                {
                    customNotisViews.setTextViewText(R.id.header_datetime,
                            TimeUtil.convertTimestampToLocalTimeOnly(pinned_notis_info_prefs.getLong("last_online_time", 0)));
                }
                else
                {
                    customNotisViews.setTextViewText(R.id.header_datetime,
                            TimeUtil.convertTimestampToLocalDateOnly(pinned_notis_info_prefs.getLong("last_online_time", 0)));
                }
                customNotisViews.setTextViewText(R.id.content_address, pinned_notis_info_prefs.getString("last_online_address",""));
            }
            else if (onlineCheckin.getUpdated_timestamp() != null && !onlineCheckin.getUpdated_timestamp().equals("0")
                    && onlineCheckin.getAddress() != null && !onlineCheckin.getAddress().equals(""))
            {
                // The check-in's time and address are committed into the cache so later refreshes
                // take the first branch. If either commit fails, the datetime and address views
                // keep their layout defaults.
                if (pinned_notis_info_prefs.edit().putLong("last_online_time", TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())).commit()
                        && pinned_notis_info_prefs.edit().putString("last_online_address", onlineCheckin.getAddress()).commit())
                {
                    if (TimeUtil.isSameDate( TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), (System.currentTimeMillis()/1000)))
                    {
                        customNotisViews.setTextViewText(R.id.header_datetime,
                                TimeUtil.convertTimestampToLocalTimeOnly(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())));
                    }
                    else
                    {
                        customNotisViews.setTextViewText(R.id.header_datetime,
                                TimeUtil.convertTimestampToLocalDateOnly(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())));
                    }
                    customNotisViews.setTextViewText(R.id.content_address, onlineCheckin.getAddress());
                }
            }
            else
            {
                // With no time or address from either source, the header shows the current time
                // and the address area shows a placeholder string.
                customNotisViews.setTextViewText(R.id.header_datetime,
                        TimeUtil.convertTimestampToLocalTimeOnly(System.currentTimeMillis()/1000));
                customNotisViews.setTextViewText(R.id.content_address, context.getResources().getString(R.string.pinned_notification_no_address_content));
            }

            //init the funa pinned notification
            Intent notificationIntent = new Intent(context, HomeScreen.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing HomeScreen forward rather than stacking
            // a new copy when the notification is tapped.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent launchFunaIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            // The custom RemoteViews carries all visible content, so the title and text are empty
            // strings. Ongoing, without auto-cancel and at minimum priority, the notification
            // stays pinned quietly.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_funa_icon_mono)
                            .setContentTitle("")
                            .setContentText("")
                            .setContent(customNotisViews)
                            .setContentIntent(launchFunaIntent)
                            .setPriority(NotificationCompat.PRIORITY_MIN)
                            .setOngoing(true)
                            .setAutoCancel(false);

            // Short-circuit order matters: the refreshing flag is reset to false only when the
            // pinned setting is on (default true). A failed commit also leads to the cancel
            // branch.
            if (settings_prefs.getBoolean("setting_pinned", true)
                    && pinned_notis_info_prefs.edit().putBoolean("pinned_notis_refreshing", false).commit())
            {
                //trigger the funa pinned notification
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The string resource id is used as the notification id, and the cancel call below
                // uses the same id, so both act on this one notification.
                mNotificationManager.notify(R.string.notification_checkin_status_number, mBuilder.build());
            }
            else
            {
                //cancel the funa pinned notification
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(R.string.notification_checkin_status_number);
            }

            //re-register auto-checkin location updates
            if (user_prefs.getBoolean("location_reporting", true))
            {
                // The location moderator broadcast is sent only when reporting is on, independent
                // of whether any location provider is enabled.
                Intent sampling_intent = new Intent();
                sampling_intent.setAction("com.bradaren.funa.location_moderator");
                mContext.sendBroadcast(sampling_intent);
                Log.d(TAG, "Phone rebooted, start the auto-checkin");

                //re-register Geofences
                Log.d(TAG, String.valueOf(mReceivedGeofenceManager.getGeofencesSize()));
                // The API client is created only when zones are stored; with none,
                // mGoogleApiClient stays unset and no callbacks follow.
                if (mReceivedGeofenceManager.getGeofencesSize() > 0)
                {
                    //register Geo-fences
                    mGoogleApiClient = new GoogleApiClient.Builder(context)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API)
                            .build();

                    // connect is asynchronous, and registration continues in onConnected or ends
                    // in onConnectionFailed.
                    mGoogleApiClient.connect();
                    Log.d(TAG, "Start Google Api Client connection");
                }
            }
        }
    }

    /*
    onConnected() called when Google Api Client connected
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        Log.d(TAG, "Google Api Client connected");
        // The list is rebuilt from the stored zones each time the client connects, appending to
        // whatever mGeofenceList already holds.
        populateGeofenceList();
        if (mGeofenceList.size() > 0)
        {
            try
            {
                // Registration completes asynchronously and its Status arrives in onResult, which
                // also disconnects the client.
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        getGeofencingRequest(mGeofenceList),
                        getGeofencePendingIntent()
                ).setResultCallback(this); // Result processed in onResult().
            }
            catch (SecurityException securityException)
            {
                Log.d(TAG, securityException.toString());
                // A missing location permission is turned into an ERROR status so that the same
                // preference clearing, server reporting and disconnect run as for a failed
                // registration.
                onResult(new Status(GeofenceStatusCodes.ERROR));
            }
        }
        else
        {
            // With nothing to register, onResult is never reached, so the client is disconnected
            // here instead.
            if (mGoogleApiClient.isConnected())
                mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onResult(Status status)
    {
        int status_number;
        String status_string;

        // The numeric code and text sent to the server are 1 with SUCCESS, or 3 with the mapped
        // error name from getErrorString.
        if (status.isSuccess())
        {
            status_number = 1; //1 means success
            status_string = "SUCCESS";
            Log.d(TAG, "Geofence added success"+ status.getStatusCode());
        }
        else
        {
            status_number = 3; //3 means failed
            status_string = getErrorString(status.getStatusCode());
            Log.d(TAG, "Geofence added failed" + status.getStatusCode());
        }

        //clear geofence alert shared preferences
        if ( geofence_triggered_id.edit().clear().commit() && geofence_triggered_timestamp.edit().clear().commit()
            && geofence_last_check_loc.edit().clear().commit() )
        {
            Log.d(TAG, "clear all geofence checking shared preferences after started Geofences.");
        }

        // Without internet nothing is reported and no retry is scheduled here.
        if (NetworkUtil.hasInternet(mContext))
        {
            // A status is posted for every stored zone, including zones that populateGeofenceList
            // skipped because neither alert was set.
            for (int num=0; num < mReceivedGeofenceManager.getGeofencesSize(); num++)
            {
                new PostGeofenceStatus(mContext, status_number, status_string,
                        mReceivedGeofenceManager.getAllGeofences().getGeofence(num).getZoneId()).execute();
            }
        }

        // Each receive builds its own client, so disconnecting here releases the connection once
        // the outcome has been handled.
        if (mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();

    }

    @Override
    public void onConnectionSuspended(int i)
    {
        // Only logged; no registration or status report follows, and the client is left as it is.
        Log.d(TAG, "Google API connection failed");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // Only logged; a failed connection never reaches onResult, so nothing is posted to the
        // server and the preferences are not cleared.
        Log.d(TAG, "Google API connection failed");
    }

    public void populateGeofenceList()
    {
        // Alert flags come from the first zone member only, so an empty member list makes get(0)
        // throw IndexOutOfBoundsException.
        for (int numOfGeoCreated=0; numOfGeoCreated < mReceivedGeofenceManager.getGeofencesSize(); numOfGeoCreated++)
        {
            //if geofence have at least one alert, create a new geofence
            if (mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneMembers().get(0).getZoneArriveAlert() ||
                    mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneMembers().get(0).getZoneLeftAlert())
            {
                // The zone id is reused as the request id, so transition events can be matched
                // back to the same zone id that is reported to the server.
                Geofence.Builder newGeofenceBuilder = new Geofence.Builder();
                newGeofenceBuilder.setRequestId(mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneId());
                // The radius is cast to float because setCircularRegion takes float metres.
                newGeofenceBuilder.setCircularRegion(mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneLatitude(),
                        mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneLongitude(),
                        (float) mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneRadius());
                // Never expires, so the geofence lasts until it is removed or until the next
                // reboot, which brings this receiver back.
                newGeofenceBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE);

                //set transition type based on alert settings
                if (mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneMembers().get(0).getZoneArriveAlert() &&
                        mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneMembers().get(0).getZoneLeftAlert())
                {
                    // Both alerts produce enter and exit transitions; the outer check already
                    // guarantees at least one alert, so exactly one of these three branches runs.
                    newGeofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
                }
                else if (mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneMembers().get(0).getZoneArriveAlert() &&
                        !mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneMembers().get(0).getZoneLeftAlert())
                {
                    newGeofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
                }
                else if (!mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneMembers().get(0).getZoneArriveAlert() &&
                        mReceivedGeofenceManager.getAllGeofences().getGeofence(numOfGeoCreated).getZoneMembers().get(0).getZoneLeftAlert())
                {
                    newGeofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
                }

                // Each built geofence is appended in stored order, and the whole list is sent to
                // the API in a single request.
                mGeofenceList.add(newGeofenceBuilder.build());
            }
        }
    }

    /**
     Builds and returns a GeofencingRequest.
     Specifies that Geofence Service should initially trigger Geofence dwell events.
     **/
    private GeofencingRequest getGeofencingRequest(ArrayList<Geofence> pGeofenceList)
    {
        // The supplied list is added as is; callers pass it only when it is non-empty, as an empty
        // request would have no geofences to register.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
        builder.addGeofences(pGeofenceList);
        return builder.build();
    }

    /**
     Gets a PendingIntent to send with the request to add Geofences.
     **/
    private PendingIntent getGeofencePendingIntent()
    {
        // Returns the cached intent when one exists; otherwise builds a new one without storing it
        // in the field.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(mContext, GeofenceTransitionsIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every build resolve to the same system
        // PendingIntent for this service, so all geofences share one delivery target.
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Gives the status text sent with failure code 3. Only three geofence codes have names, and
     * any other code, including a SecurityException turned into ERROR, maps to ERROR.
     */
    public static String getErrorString(int errorCode)
    {
        switch (errorCode)
        {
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
