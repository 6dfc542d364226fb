package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bradaren.funa.R;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import util.LogMessageBuilder;
import util.NetworkUtil;
import util.PostGeofenceNotify;
import util.PostLocationSharingSetting;

/**
 * Reacts to connectivity changes. It logs real online/offline transitions to analytics and, once a
 * connection is up, restarts location sampling and flushes queued geofence events. Nothing runs
 * for a signed-out user, meaning the "client" string in "Users" is empty.
 */
public class NetworkReceiver extends BroadcastReceiver {

    private final static String TAG = "network-receiver";
    /**
     * These fields are reassigned on every onReceive, so they hold no state between broadcasts.
     * Anything that must persist lives in SharedPreferences.
     */
    private SharedPreferences user_prefs, location_prefs, config_prefs, logging_prefs;
    private SharedPreferences geofece_pending_notify_flag, geofence_pending_notify, geofence_pending_notify_timestamp;
    private Tracker mTracker;
    private Date date;
    private Timestamp timestamp;

    @Override
    public void onReceive(Context context, Intent intent) {

        /** send data to Google Analytics **/
        mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics_global_config);
        user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
        location_prefs = context.getSharedPreferences("location", Context.MODE_PRIVATE);
        config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        logging_prefs = context.getSharedPreferences("logging", Context.MODE_PRIVATE);
        geofece_pending_notify_flag = context.getSharedPreferences("geofencePendingNotifyFlag", Context.MODE_PRIVATE);
        geofence_pending_notify = context.getSharedPreferences("geofencePendingNotify", Context.MODE_PRIVATE);
        geofence_pending_notify_timestamp = context.getSharedPreferences("geofencePendingNotifyTimestamp", Context.MODE_PRIVATE);
        date = new Date();
        // Captured once per broadcast, in milliseconds. It is used only as the fallback for a
        // missing "location_reporting_setting_timestamp".
        timestamp = new Timestamp(date.getTime());

        int connected_state = NetworkUtil.getConnectivityStatus(context);

        // Cases 0, 1 and 2 are taken to mean disconnected, Wi-Fi and mobile data. Any other status
        // is ignored, so an unknown value sends no log event and no restart.
        switch (connected_state) {
            case 0:
                Log.d(TAG, "Internet disconnected");

                /** check whether this is really a state change, push to GA and update prefs **/
                if (logging_prefs.getBoolean("last_internet_state", true) && !user_prefs.getString("client", "").equals("")) {

                    /** use custom dimension and label to order/filter data on GA **/
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Data")
                            .setAction("Internet Connection")
                            .setLabel(LogMessageBuilder.buildLogString(user_prefs.getString("uid", ""), context.getResources().getString(R.string.logging_internet_off)))
                            .setCustomDimension(1, user_prefs.getString("uid", ""))
                            .build());
                    Log.d(TAG, "Send logging - Internet disconnected");

                    // Storing false stops repeated disconnect broadcasts from logging duplicate
                    // events. The default of true on the read side means the very first disconnect
                    // is always logged.
                    logging_prefs.edit().putBoolean("last_internet_state", false).commit();
                }
                break;
            case 1:
                Log.d(TAG, "Wi-Fi connected");


                /** check whether this is really a state change, push to GA if true and update current state to prefs **/
                if (!logging_prefs.getBoolean("last_internet_state", false) && !user_prefs.getString("client", "").equals("")) {

                    /** use custom dimension and label to order/filter data on GA **/
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Data")
                            .setAction("Internet Connection")
                            .setLabel(LogMessageBuilder.buildLogString(user_prefs.getString("uid", ""), context.getResources().getString(R.string.logging_internet_on)))
                            .setCustomDimension(1, user_prefs.getString("uid", ""))
                            .build());
                    Log.d(TAG, "Send logging - WiFi connected");

                    logging_prefs.edit().putBoolean("last_internet_state", true).commit();
                }


                /** restart location logging if it has not run for more than 5 minutes **/
                if(user_prefs.getBoolean("location_reporting", true) && !user_prefs.getString("client", "").equals("") && isNotRunning()){
                    Log.d(TAG, "User turned on wifi, more than 5 minutes not running, send broadcast to start.");
                    Intent sampling_intent = new Intent();
                    sampling_intent.setAction("com.bradaren.funa.location_moderator");
                    context.sendBroadcast(sampling_intent);
                    Log.d(TAG, "Sent broadcast to LocationModerator for start the auto-checkin");
                }


                if (!user_prefs.getString("client", "").equals("")) {

                    /** Post current location sharing state to server only if there's no update from dashboard **/
                    if (!user_prefs.getBoolean("location_reporting_setting_update", false)) {
                        // The stored setting timestamp is sent when present. Otherwise the current
                        // time of this broadcast is sent.
                        new PostLocationSharingSetting(context, user_prefs.getBoolean("location_reporting", true), user_prefs.getLong("location_reporting_setting_timestamp", timestamp.getTime())).execute();
                    }

                    /** workaround to prevent incorrect alert of enter/exit events when data connection is not available **/
                    if (geofece_pending_notify_flag.getBoolean("geofence_pending_notify_check", false)) {
                        if (geofece_pending_notify_flag.edit().remove("geofence_pending_notify_check").commit())
                            Log.d(TAG, "Geofence Pending Notify Flag has removed");

                        Map<String, ?> geofence_pending_notify_prefs = geofence_pending_notify.getAll();

                        /** send enter/exit events of safezone to server after data connection is stable for a while **/
                        if (geofence_pending_notify_prefs != null) {
                            for (Map.Entry<String, ?> entry : geofence_pending_notify_prefs.entrySet()) {

                                /** send notification that user enters a safezone **/
                                if (entry.getValue().toString().equals("enter")) {
                                    Log.d(TAG, entry.getKey() + " send arrived notify");
                                    new PostGeofenceNotify(context, entry.getKey(), 0, 1, geofence_pending_notify_timestamp.getLong(entry.getKey(), 0)).execute();
                                } else if (entry.getValue().toString().equals("left")) {
                                    Log.d(TAG, entry.getKey() + " send left notify");
                                    new PostGeofenceNotify(context, entry.getKey(), 1, 0, geofence_pending_notify_timestamp.getLong(entry.getKey(), 0)).execute();
                                }
                            }
                        } else {
                            Log.d(TAG, "geofence_pending_notify_flag_prefs is null");
                        }

                    }

                }
                break;
            case 2:
                Log.d(TAG, "Mobile data connected");


                /** check whether this is really a state change, push to GA if true and update current state to prefs **/
                if (!logging_prefs.getBoolean("last_internet_state", false) && !user_prefs.getString("client", "").equals("")) {

                    /** use custom dimension and label to order/filter data on GA **/
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Data")
                            .setAction("Internet Connection")
                            .setLabel(LogMessageBuilder.buildLogString(user_prefs.getString("uid", ""), context.getResources().getString(R.string.logging_internet_on)))
                            .setCustomDimension(1, user_prefs.getString("uid", ""))
                            .build());
                    Log.d(TAG, "Send logging - Mobile data connected");

                    logging_prefs.edit().putBoolean("last_internet_state", true).commit();

                }

                /** restart location logging if it has not run for more than 5 minutes **/
                if(user_prefs.getBoolean("location_reporting", true) && !user_prefs.getString("client", "").equals("") && isNotRunning()){
                    Log.d(TAG, "User turned on mobile data, more than 5 minutes not running, send broadcast to start.");
                    Intent sampling_intent = new Intent();
                    sampling_intent.setAction("com.bradaren.funa.location_moderator");
                    context.sendBroadcast(sampling_intent);
                    Log.d(TAG, "Sent broadcast to LocationModerator for start the auto-checkin");
                }

                if (!user_prefs.getString("client", "").equals("")) {

                    /** Post current location sharing state to server only if there's no update from dashboard **/
                    if (!user_prefs.getBoolean("location_reporting_setting_update", false)) {
                        new PostLocationSharingSetting(context, user_prefs.getBoolean("location_reporting", true), user_prefs.getLong("location_reporting_setting_timestamp", timestamp.getTime())).execute();
                    }

                    /** workaround to prevent incorrect alert of enter/exit events when data connection is not available **/
                    if (geofece_pending_notify_flag.getBoolean("geofence_pending_notify_check", false)) {

                        // Same ordering as the Wi-Fi branch: the flag is cleared first, then every
                        // queued entry is posted.
                        if (geofece_pending_notify_flag.edit().remove("geofence_pending_notify_check").commit())
                            Log.d(TAG, "Geofence Pending Notify Flag has removed");

                        Map<String, ?> geofence_pending_notify_prefs = geofence_pending_notify.getAll();

                        /** send enter/exit events of safezone to server after data connection is stable for a while **/
                        if (geofence_pending_notify_prefs != null) {
                            for (Map.Entry<String, ?> entry : geofence_pending_notify_prefs.entrySet()) {

                                /** send notification that user enters a safezone **/
                                if (entry.getValue().toString().equals("enter")) {
                                    new PostGeofenceNotify(context, entry.getKey(), 0, 1, geofence_pending_notify_timestamp.getLong(entry.getKey(), 0)).execute();
                                } else if (entry.getValue().toString().equals("left")) {
                                    new PostGeofenceNotify(context, entry.getKey(), 1, 0, geofence_pending_notify_timestamp.getLong(entry.getKey(), 0)).execute();
                                }
                            }
                        } else {
                            Log.d(TAG, "geofence_pending_notify_flag_prefs is null");
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /** return true if location logging has not been executed for a while **/
    private boolean isNotRunning(){

        Date date = new Date();
        Timestamp timestamp = new Timestamp(date.getTime());


        long difference = (timestamp.getTime() / 1000) - location_prefs.getLong("last_processed_time", 0);
        if(difference > 300){
            return true;
        }
        else{
            return  false;
        }
    }
}
