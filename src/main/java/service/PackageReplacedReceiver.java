/*
 * Rebuilds the app's running state after the app package is replaced. For a logged-in user (a
 * non-empty "client" pref) it starts the push registration and geofence check services, redraws
 * the pinned check-in status notification and re-sends the location moderator broadcast. The
 * notification's title, tip colour, time and address come from the cached last-online values in
 * "pinned_notification_info". When the cached time or address is absent, they come from the
 * check-in the database returns for "0", and those values are then copied into that cache. All of
 * this runs synchronously inside onReceive, and the moderator broadcast is the last step.
 */
package service;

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

import com.bradaren.funa.R;

import model.CheckIn;
import model.FunaDB;

import util.TimeUtil;

import view.HomeScreen;

public class PackageReplacedReceiver extends BroadcastReceiver {
    private String TAG = "package-replace-receiver";
    /**
     * These fields are reassigned on every matching broadcast, so no value carries over between
     * calls.
     */
    private SharedPreferences user_prefs, config_prefs, pinned_notis_info_prefs, settings_prefs;
    private LocationManager locationManager;
    private FunaDB db;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the MY_PACKAGE_REPLACED broadcast, which the system delivers to this app after it
        // is updated, triggers any work; every other action returns without doing anything.
        if (intent != null && intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {

            user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
            config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            pinned_notis_info_prefs = context.getSharedPreferences("pinned_notification_info", Context.MODE_PRIVATE);
            settings_prefs = context.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            db = new FunaDB(context);


            /** refresh the GCM push registration id after the app upgraded **/
            String json = user_prefs.getString("client", "");
            // A non-empty "client" string marks a logged-in user; without it no push registration
            // service is started.
            if (!json.equals("")) {
                Intent gcm_intent = new Intent(context, GcmPushRegistrationService.class);
                context.startService(gcm_intent);
            }


            /** check and re-schedule all geofence before send broadcast to LocationModerator **/
            Log.d(TAG, "check before send broadcast to LocationModerator");
            // startService only queues the service, so the geofence check may still be running
            // when the moderator broadcast below is sent.
            if (!user_prefs.getString("client", "").equals("")) {
                Log.d(TAG, "start check geofence service");
                Intent sendGeofenceServiceCheck = new Intent(context, CheckGeofenceService.class);
                context.startService(sendGeofenceServiceCheck);

                /** set intent for refresh button on pinned status notification **/
                RemoteViews customViews = new RemoteViews(context.getPackageName(), R.layout.custom_checkin_status_notification);
                Intent update_intent = new Intent();
                update_intent.setAction("com.bradaren.funa.update_pinned_notification");
                update_intent.putExtra("triggered_refresh", true);
                // Request code 1339 with FLAG_UPDATE_CURRENT reuses one broadcast PendingIntent
                // across redraws and replaces its extras instead of creating another.
                PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 1339, update_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                customViews.setOnClickPendingIntent(R.id.refresh_pinned_notis_btn, updatePendingIntent);

                // This check-in is the fallback source for both the status section and the
                // datetime section when the cached last-online time or address is missing.
                CheckIn checkin = db.getOnlineCheckIn("0");

                /** make sure user has turned on location update and on system setting **/
                if (user_prefs.getBoolean("location_reporting", true) && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {

                    /** state from the last online time **/
                    if (pinned_notis_info_prefs.getLong("last_online_time", 0) != 0 && !pinned_notis_info_prefs.getString("last_online_address", "").equals("")) {


                        // Times are epoch seconds. The three branches are: 900 limit passed but
                        // the show_offline_marker limit (default "3600") not reached gives "may be
                        // offline" with a dark tip; the marker reached gives "offline" in red;
                        // anything else gives "online". Integer.parseInt throws
                        // NumberFormatException if the config string is not a whole number.
                        if (TimeUtil.isMoreThan(pinned_notis_info_prefs.getLong("last_online_time", 0), (System.currentTimeMillis() / 1000L), 900) && !TimeUtil.isMoreThanOrEqual(pinned_notis_info_prefs.getLong("last_online_time", 0), (System.currentTimeMillis() / 1000L), Integer.parseInt(config_prefs.getString("show_offline_marker", "3600")))) {
                            customViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_may_offline_title));
                            customViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_online_tips));
                            customViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.semi_transparent_black));
                        } else if (TimeUtil.isMoreThanOrEqual(pinned_notis_info_prefs.getLong("last_online_time", 0), (System.currentTimeMillis() / 1000L), Integer.parseInt(config_prefs.getString("show_offline_marker", "3600")))) {
                            customViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_offline_title));
                            customViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_offline_tips));
                            customViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.monza));
                        } else {
                            customViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_online_title));
                            customViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_online_tips));
                            customViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.semi_transparent_black));

                        }

                    } else if (checkin.getUpdated_timestamp() != null && !checkin.getUpdated_timestamp().equals("0") && checkin.getAddress() != null && !checkin.getAddress().equals("")) {

                        if (TimeUtil.isMoreThan(TimeUtil.convertDateToTimestamp(checkin.getUpdated_timestamp()), (System.currentTimeMillis() / 1000L), 900) && !TimeUtil.isMoreThanOrEqual(TimeUtil.convertDateToTimestamp(checkin.getUpdated_timestamp()), (System.currentTimeMillis() / 1000L), Integer.parseInt(config_prefs.getString("show_offline_marker", "3600")))) {
                            customViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_may_offline_title));
                            customViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_online_tips));
                            customViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.semi_transparent_black));
                        } else if (TimeUtil.isMoreThanOrEqual(TimeUtil.convertDateToTimestamp(checkin.getUpdated_timestamp()), (System.currentTimeMillis() / 1000L), Integer.parseInt(config_prefs.getString("show_offline_marker", "3600")))) {
                            customViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_offline_title));
                            customViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_offline_tips));
                            customViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.monza));
                        } else {
                            customViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_online_title));
                            customViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_online_tips));
                            customViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.semi_transparent_black));

                        }


                    }

                } else {

                    /** state as offline **/
                    customViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_offline_title));
                    customViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_offline_tips));
                    customViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.monza));
                }


                /** update pinned notification datetime and address **/
                if (pinned_notis_info_prefs.getLong("last_online_time", 0) != 0 && !pinned_notis_info_prefs.getString("last_online_address", "").equals("")) {

                    // For example, a last-online time earlier today shows only the clock time,
                    // while one from yesterday shows only the date.
                    if (TimeUtil.isSameDate(pinned_notis_info_prefs.getLong("last_online_time", 0), (System.currentTimeMillis() / 1000L))) {
                        customViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(pinned_notis_info_prefs.getLong("last_online_time", 0)));
                    } else {
                        customViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalDateOnly(pinned_notis_info_prefs.getLong("last_online_time", 0)));
                    }
                    customViews.setTextViewText(R.id.content_address, pinned_notis_info_prefs.getString("last_online_address", ""));

                } else if (checkin.getUpdated_timestamp() != null && !checkin.getUpdated_timestamp().equals("0") && checkin.getAddress() != null && !checkin.getAddress().equals("")) {

                    // The check-in values are written into the pinned-info cache so later redraws
                    // take the cached branch. The fields are filled only when both separate
                    // commits succeed; otherwise the time and address keep the layout defaults.
                    if (pinned_notis_info_prefs.edit().putLong("last_online_time", TimeUtil.convertDateToTimestamp(checkin.getUpdated_timestamp())).commit() && pinned_notis_info_prefs.edit().putString("last_online_address", checkin.getAddress()).commit()) {

                        if (TimeUtil.isSameDate(TimeUtil.convertDateToTimestamp(checkin.getUpdated_timestamp()), (System.currentTimeMillis() / 1000L))) {
                            customViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(TimeUtil.convertDateToTimestamp(checkin.getUpdated_timestamp())));
                        } else {
                            customViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalDateOnly(TimeUtil.convertDateToTimestamp(checkin.getUpdated_timestamp())));
                        }
                        customViews.setTextViewText(R.id.content_address, checkin.getAddress());

                    }

                } else {

                    /** put system local time if there's no latest checkin data available of current login user **/
                    customViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly((System.currentTimeMillis() / 1000L)));
                    customViews.setTextViewText(R.id.content_address, context.getResources().getString(R.string.pinned_notification_no_address_content));
                }


                Intent intent_notification = new Intent(context, HomeScreen.class);
                // If HomeScreen is already in the task, CLEAR_TOP closes the activities above it
                // and SINGLE_TOP hands the intent to that instance instead of creating a new one.
                intent_notification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


                PendingIntent pending_main_intent = PendingIntent.getActivity(context, 0, intent_notification, 0);
                // Title and text are empty because the custom RemoteViews supplies all visible
                // content. Ongoing plus no auto-cancel keeps the notification pinned, and minimum
                // priority keeps it low in the shade.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_funa_icon_mono)
                        .setContentTitle("")
                        .setContentText("")
                        .setContent(customViews)
                        .setContentIntent(pending_main_intent)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setOngoing(true)
                        .setAutoCancel(false);

                /** show pinned status notification depend on user setting **/
                if (settings_prefs.getBoolean("setting_pinned", true) && pinned_notis_info_prefs.edit().putBoolean("pinned_notis_refreshing", false).commit()) {
                    // Short-circuit evaluation means the refreshing flag is reset to false only
                    // when pinning is enabled, and a failed commit falls through to the cancel
                    // branch. Notifying with the same id replaces any earlier pinned notification.
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(R.string.notification_checkin_status_number, mBuilder.build());
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // This uses the same id as notify, so turning the setting off removes a pinned
                    // notification left from before the upgrade.
                    mNotificationManager.cancel(R.string.notification_checkin_status_number);
                }


                /** re-send broadcast to start LocationModeration service if user has turned on life track after the app upgraded **/
                if(user_prefs.getBoolean("location_reporting", true)){
                    // The broadcast depends only on location_reporting (default true), not on
                    // whether a location provider is enabled, unlike the status choice above.
                    Intent sampling_intent = new Intent();
                    sampling_intent.setAction("com.bradaren.funa.location_moderator");
                    context.sendBroadcast(sampling_intent);
                    Log.d(TAG, "Sent broadcast to LocationModerator for start the auto-checkin after upgraded");
                }
            }
        }
    }
}
