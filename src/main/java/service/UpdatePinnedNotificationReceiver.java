/*
 * Refreshes the pinned check-in status notification whenever an update broadcast arrives, and acts
 * only for a logged-in user. If location reporting is allowed and a location provider is on, it
 * sets a "pinned_notis_refreshing" flag in prefs and broadcasts to the location moderator so a new
 * sample is taken. Otherwise it builds an offline notification. That notification shows the last
 * online time and address, taken from prefs or restored from the database, and is posted or
 * cancelled according to the pinned setting. Its refresh button sends this same broadcast with
 * "triggered_refresh" set, so a tap re-enters onReceive.
 */
package service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bradaren.funa.R;

import model.CheckIn;
import model.FunaDB;

import util.TimeUtil;

import view.HomeScreen;

public class UpdatePinnedNotificationReceiver extends BroadcastReceiver{
    private final String TAG = "update-pinned-notis";
    private LocationManager locationManager;
    /**
     * Every prefs handle and the database are reopened on each onReceive call, so these fields
     * only hold values for the duration of one broadcast.
     */
    private SharedPreferences user_prefs;
    private SharedPreferences loc_prefs;
    private SharedPreferences pinned_notis_info_prefs;
    private SharedPreferences settings_prefs;
    private FunaDB db;
    private Tracker mTracker;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "received update pinned notis intent");

        user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
        loc_prefs = context.getSharedPreferences("location", Context.MODE_PRIVATE);
        pinned_notis_info_prefs = context.getSharedPreferences("pinned_notification_info", Context.MODE_PRIVATE);
        settings_prefs = context.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        db = new FunaDB(context);

        mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics_global_config);

        // only act for a logged-in user
        if (!user_prefs.getString("client", "").equals("")){
            // Location reporting defaults to true when the user never set it, and either the GPS
            // or the network provider is enough to count as on.
            if (user_prefs.getBoolean("location_reporting", true) && ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) || (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))) {
                Log.d(TAG, "turned on loc sharing and loc service.");
                // Works as a guard: if a refresh is already marked as running, the call drops to
                // the toast below. The flag must also be committed as true before any sampling
                // starts, so a second broadcast during a pending refresh does not trigger another
                // sample.
                if (!pinned_notis_info_prefs.getBoolean("pinned_notis_refreshing", false) && pinned_notis_info_prefs.edit().putBoolean("pinned_notis_refreshing", true).commit()){

                    // The extra is only set by the notification's refresh button, so automatic
                    // updates stay silent and only a user tap gets this feedback.
                    if (intent.getBooleanExtra("triggered_refresh", false)) {
                        Toast.makeText(context, context.getResources().getString(R.string.pinned_notification_trigger_locating_success_toast),
                                Toast.LENGTH_SHORT).show();
                    }

                    // Implicit broadcast by action string; whichever receiver listens for this
                    // action performs the sampling and auto check-in.
                    Intent sampling_intent = new Intent();
                    sampling_intent.setAction("com.bradaren.funa.location_moderator");
                    context.sendBroadcast(sampling_intent);
                    Log.d(TAG, "Sent broadcast to LocationModerator for start the auto-checkin");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Marketing")
                            .setAction("Refresh Pinned")
                            .build());
                }else {
                    // Reached when a refresh is already flagged as running, or when the flag could
                    // not be committed; the user is told, and nothing else is sent.
                    Toast.makeText(context, context.getResources().getString(R.string.pinned_notification_refresh_toast),
                            Toast.LENGTH_SHORT).show();
                }
            }else {
                if (intent.getBooleanExtra("triggered_refresh", false)) {
                    Toast.makeText(context, context.getResources().getString(R.string.pinned_notification_trigger_locating_failed_toast),
                            Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "turned off loc sharing or loc service.");

                // The offline variant reuses the check-in status layout with offline title and
                // tips, and the tips are recoloured to the monza color.
                RemoteViews customNotisViews = new RemoteViews(context.getPackageName(), R.layout.custom_checkin_status_notification);
                customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_offline_title));
                customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_offline_tips));
                customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.monza));
                // set clickable event to refresh pinned notis
                Intent update_intent = new Intent();
                update_intent.setAction("com.bradaren.funa.update_pinned_notification");
                update_intent.putExtra("triggered_refresh", true);
                // A fixed request code with FLAG_UPDATE_CURRENT means each rebuild reuses one
                // PendingIntent and updates its extras instead of piling up new ones.
                PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 1339, update_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                customNotisViews.setOnClickPendingIntent(R.id.refresh_pinned_notis_btn, updatePendingIntent);

                // code to display correct last online date
                CheckIn lastOnlineCheckin;
                // Prefs are used only when both values are present. The time is stored in seconds,
                // which is why the current time is divided by 1000 before comparing.
                if ((pinned_notis_info_prefs.getLong("last_online_time", 0) != 0) && (!pinned_notis_info_prefs.getString("last_online_address", "").equals(""))) {
                    // A timestamp from the same calendar day shows the time only; an older one
                    // shows the date only.
                    if (TimeUtil.isSameDate(pinned_notis_info_prefs.getLong("last_online_time", 0), (System.currentTimeMillis()/1000))){
                        customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(pinned_notis_info_prefs.getLong("last_online_time", 0)));
                    }else {
                        customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalDateOnly(pinned_notis_info_prefs.getLong("last_online_time", 0)));
                    }
                    customNotisViews.setTextViewText(R.id.content_address, pinned_notis_info_prefs.getString("last_online_address", context.getResources().getString(R.string.pinned_notification_no_address_content)));
                }
                // check if there is any backup from the DB in case prefs are being cleared
                else if (((lastOnlineCheckin = db.getOnlineCheckIn("0")).getAddress() != null) && (!lastOnlineCheckin.getAddress().equals(""))
                        && ((lastOnlineCheckin.getUpdated_timestamp() != null)) && (!lastOnlineCheckin.getUpdated_timestamp().equals("0"))) {
                    // The database backup is written back into prefs first, and the view is filled
                    // only if both commits succeed. If either commit fails, the header and address
                    // keep the layout defaults. The stored updated timestamp is a date string and
                    // is converted to seconds before use.
                    if (pinned_notis_info_prefs.edit().putLong("last_online_time", TimeUtil.convertDateToTimestamp(lastOnlineCheckin.getUpdated_timestamp())).commit() && pinned_notis_info_prefs.edit().putString("last_online_address", lastOnlineCheckin.getAddress()).commit()) {
                        if (TimeUtil.isSameDate(TimeUtil.convertDateToTimestamp(lastOnlineCheckin.getUpdated_timestamp()), (System.currentTimeMillis()/1000))){
                            customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(TimeUtil.convertDateToTimestamp(lastOnlineCheckin.getUpdated_timestamp())));
                        }else {
                            customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalDateOnly(TimeUtil.convertDateToTimestamp(lastOnlineCheckin.getUpdated_timestamp())));
                        }
                        customNotisViews.setTextViewText(R.id.content_address, lastOnlineCheckin.getAddress());
                    }
                }
                // otherwise show the current time with the no-address text
                else {
                    // With neither prefs nor a database backup, the header shows the current time
                    // and the address area shows the no-address text.
                    customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(System.currentTimeMillis()/1000));
                    customNotisViews.setTextViewText(R.id.content_address, context.getResources().getString(R.string.pinned_notification_no_address_content));
                }

                // Tapping the notification body opens HomeScreen; CLEAR_TOP with SINGLE_TOP brings
                // an existing instance forward instead of stacking a new one.
                Intent notificationIntent = new Intent(context, HomeScreen.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent launchFunaIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

                // Ongoing, not auto-cancelled and at minimum priority, so the notification stays
                // pinned quietly. The title and text are empty because the custom view supplies
                // all the content.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_funa_icon_mono)
                                .setContentTitle("")
                                .setContentText("")
                                .setContent(customNotisViews)
                                .setContentIntent(launchFunaIntent)
                                .setPriority(Notification.PRIORITY_MIN)
                                .setOngoing(true)
                                .setAutoCancel(false);
                // check if the user has setting_pinned turned on
                if (settings_prefs.getBoolean("setting_pinned", true) && pinned_notis_info_prefs.edit().putBoolean("pinned_notis_refreshing", false).commit()) {
                    // The if condition above also clears the refreshing flag. Because of
                    // short-circuiting, the flag is cleared only when the pinned setting is on.
                    // The string resource id serves as the notification id, so each post replaces
                    // the same notification.
                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // mId allows you to update the notification later on.
                    mNotificationManager.notify(R.string.notification_checkin_status_number, mBuilder.build());
                }// if setting_pinned is off --> cancel the pinned notis
                else {
                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancelling with the same resource id removes whatever pinned notification an
                    // earlier post created.
                    mNotificationManager.cancel(R.string.notification_checkin_status_number);
                }
            }

        }
    }
}
