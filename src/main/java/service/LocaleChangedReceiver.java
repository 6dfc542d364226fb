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

import java.util.Locale;

import model.CheckIn;
import model.FunaDB;

import util.PostUserSettings;
import util.TimeUtil;

import view.HomeScreen;

/**
 * When the system language changed, purposed to update the notification UI according to the system language
 */
public class LocaleChangedReceiver extends BroadcastReceiver {

    private String TAG = "locale-changed";
    private SharedPreferences settings_prefs, user_prefs, config_prefs, pinned_notis_info_prefs;
    private LocationManager locationManager;
    private FunaDB db;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // initialize shared preference
        settings_prefs = context.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
        config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        pinned_notis_info_prefs = context.getSharedPreferences("pinned_notification_info", Context.MODE_PRIVATE);
        settings_prefs = context.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        db = new FunaDB(context);
        Log.d(TAG, "System language changed to: " + Locale.getDefault().toString());

        // An empty client value means nobody is logged in, and then the notification is neither
        // rebuilt nor cancelled.
        if (!user_prefs.getString("client", "").equals("")) {
            Log.d(TAG, "Valid login user.");
            // build custom local pinned notification
            RemoteViews customNotisViews;
            // The whole notification is rebuilt from scratch so every label resolves against the
            // resources of the new locale.
            customNotisViews = new RemoteViews(context.getPackageName(), R.layout.custom_checkin_status_notification);
            // refresh pinned notification button
            // update broadcast receiver
            Intent update_intent = new Intent();
            update_intent.setAction("com.bradaren.funa.update_pinned_notification");
            update_intent.putExtra("triggered_refresh", true);
            // Request code 1339 with FLAG_UPDATE_CURRENT keeps one refresh PendingIntent; another
            // getBroadcast with the same code and action replaces its extras rather than adding a
            // new one.
            PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 1339, update_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            customNotisViews.setOnClickPendingIntent(R.id.refresh_pinned_notis_btn, updatePendingIntent);
            // Read before the status branches because its timestamp and address are the fallback
            // whenever pinned_notification_info has no last online record yet.
            CheckIn onlineCheckin = db.getOnlineCheckIn("0");
            // check if user permit to post client's location and allow location service
            if (user_prefs.getBoolean("location_reporting", true) && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                // The cached pair is trusted only when both parts exist; a zero time or an empty
                // address falls through to the database check-in instead.
                if (pinned_notis_info_prefs.getLong("last_online_time", 0) != 0 && !pinned_notis_info_prefs.getString("last_online_address", "").equals("")) {
                    // Times are compared in seconds, so 900 means 15 minutes and the configured
                    // show_offline_marker defaults to 3600 seconds. A marker string that is not an
                    // integer throws NumberFormatException and aborts the whole receiver.
                    if (TimeUtil.isMoreThan(pinned_notis_info_prefs.getLong("last_online_time", 0), System.currentTimeMillis() / 1000, 900) && !TimeUtil.isMoreThanOrEqual(pinned_notis_info_prefs.getLong("last_online_time", 0), System.currentTimeMillis() / 1000, Integer.parseInt(config_prefs.getString("show_offline_marker", "3600")))) {
                        // if last online is more than 15 minutes but no more than offline setting like show me as offline in 60 minutes
                        customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_may_offline_title));
                        // keep previous status message
                        customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_online_tips));
                        // reset text color to semi-transparent black, since previous status is may offline
                        customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.semi_transparent_black));
                    } else {
                        // Reached both when the last online time is under 15 minutes old and when
                        // it is at or past the offline marker; only the marker test separates
                        // offline from online here.
                        if (TimeUtil.isMoreThanOrEqual(pinned_notis_info_prefs.getLong("last_online_time", 0), System.currentTimeMillis() / 1000, Integer.parseInt(config_prefs.getString("show_offline_marker", "3600")))) {
                            customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_offline_title));
                            // change body status message to offline
                            customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_offline_tips));
                            // change text color to red, since previous status is offline
                            customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.monza));
                        } else {
                            customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_online_title));
                            // keep previous status message
                            customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_online_tips));
                            // reset text color to semi-transparent black, since previous status is online
                            customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.semi_transparent_black));
                        }
                    }
                } else {
                    // A null or "0" timestamp or an empty address leaves the header and tips
                    // untouched, so the layout's default text is what gets shown.
                    if (onlineCheckin.getUpdated_timestamp() != null && !onlineCheckin.getUpdated_timestamp().equals("0") && onlineCheckin.getAddress() != null && !onlineCheckin.getAddress().equals("")) {
                        // Same three-state rule as the cached branch (more than 15 minutes and
                        // under the marker means may-offline, at or past the marker means offline,
                        // otherwise online), but the timestamp is a date string converted to
                        // seconds first.
                        if (TimeUtil.isMoreThan(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), System.currentTimeMillis() / 1000, 900) && !TimeUtil.isMoreThanOrEqual(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), System.currentTimeMillis() / 1000, Integer.parseInt(config_prefs.getString("show_offline_marker", "3600")))) {
                            // if last online is more than 15 minutes but no more than offline setting like show me as offline in 60 minutes
                            customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_may_offline_title));
                            // keep previous status message
                            customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_online_tips));
                            // reset text color to semi-transparent black, since previous status is may offline
                            customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.semi_transparent_black));
                        } else if (TimeUtil.isMoreThanOrEqual(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), System.currentTimeMillis() / 1000, Integer.parseInt(config_prefs.getString("show_offline_marker", "3600")))) {
                            customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_offline_title));
                            // change body status message to offline
                            customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_offline_tips));
                            // change text color to red, since previous status is offline
                            customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.monza));
                        } else {
                            customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_online_title));
                            // keep previous status message
                            customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_online_tips));
                            // reset text color to semi-transparent black, since previous status is online
                            customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.semi_transparent_black));
                        }
                    }
                }
            } else {
                // if location reporting is off or location service is disabled, set status tips to offline state
                customNotisViews.setTextViewText(R.id.header_title, context.getResources().getString(R.string.pinned_notification_offline_title));
                // Offline wording and red colour are forced here regardless of how recent the last
                // online time is.
                customNotisViews.setTextViewText(R.id.content_tips, context.getResources().getString(R.string.pinned_notification_offline_tips));
                customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(context, R.color.monza));
            }
            // decide content address
            if (pinned_notis_info_prefs.getLong("last_online_time", 0) != 0 && !pinned_notis_info_prefs.getString("last_online_address", "").equals("")) {
                // Shows a time of day for a same-day update and only a date for anything older, so
                // the header never holds both.
                if (TimeUtil.isSameDate(pinned_notis_info_prefs.getLong("last_online_time", 0), System.currentTimeMillis() / 1000)) {
                    customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(pinned_notis_info_prefs.getLong("last_online_time", 0)));
                } else {
                    customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalDateOnly(pinned_notis_info_prefs.getLong("last_online_time", 0)));
                }
                customNotisViews.setTextViewText(R.id.content_address, pinned_notis_info_prefs.getString("last_online_address", ""));
            } else {
                // use updated timestamp from DB
                // if updated timestamp is not empty & valid
                if (onlineCheckin.getUpdated_timestamp() != null && !onlineCheckin.getUpdated_timestamp().equals("0") && onlineCheckin.getAddress() != null && !onlineCheckin.getAddress().equals("")) {
                    // The database values are copied into the cache first, so later runs take the
                    // cheaper cached branch. Each commit is synchronous; if either write fails,
                    // the header and address are left unset.
                    if (pinned_notis_info_prefs.edit().putLong("last_online_time", TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())).commit() &&
                            pinned_notis_info_prefs.edit().putString("last_online_address", onlineCheckin.getAddress()).commit()) {
                        // decide to show time only or date only respect according to getUpdated timestamp
                        if (TimeUtil.isSameDate(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), System.currentTimeMillis() / 1000)) {
                            customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())));
                        } else {
                            customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalDateOnly(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())));
                        }
                        customNotisViews.setTextViewText(R.id.content_address, onlineCheckin.getAddress());
                    }
                } else {
                    // With no usable record at all, the current time and a placeholder address are
                    // shown so the header is never blank.
                    customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(System.currentTimeMillis() / 1000));
                    customNotisViews.setTextViewText(R.id.content_address, context.getResources().getString(R.string.pinned_notification_no_address_content));
                }
            }
            // create intent to launch the home screen
            Intent notificationIntent = new Intent(context, HomeScreen.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing HomeScreen instead of stacking a second
            // copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent launchFunaIntent = PendingIntent.getActivity(context,
                    0, notificationIntent, 0);
            // prepare to show checkin status pinned notification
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
            // check if pinned notification settings is on
            if (settings_prefs.getBoolean("setting_pinned", true) && pinned_notis_info_prefs.edit().putBoolean("pinned_notis_refreshing", false).commit()) {
                // generate pinned notification
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Builds the notification and issues it.
                mNotificationManager.notify(R.string.notification_checkin_status_number, mBuilder.build());
            } else {
                // cancel the notification if settings is off
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.notification_checkin_status_number);
            }
            // sync to server if locale is changed
            if (!settings_prefs.contains("setting_locale") || !settings_prefs.getString("setting_locale", "").equals(Locale.getDefault().toString())) {
                // Posted when no locale has been stored yet or the stored one differs from the new
                // default, so an unchanged locale causes no request.
                Log.d(TAG, "Attempt to post locale to server.");
                new PostUserSettings(context, Locale.getDefault().toString()).execute();
            }
        }
    }
}
