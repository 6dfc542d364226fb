/*
 * Builds the ongoing "pinned" notification that shows the user's location-reporting status and
 * last online time and address, or removes it. It works only when the intent's extras hold
 * "setting_pinned" true and a user is logged in. The status title and tip read offline when
 * reporting is off or no location provider is enabled. Otherwise they come from the age of the
 * last online time, taken first from the "pinned_notification_info" cache and then from the
 * database's online check-in. The datetime and address lines use the same two sources, and a
 * check-in used this way is written into the cache for later runs. Finally the notification is
 * posted under a fixed id, or cancelled if the user setting is off or the flag write fails.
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

public class TurnOnPinnedNotificationReceiver extends BroadcastReceiver {
	/**
	 * Preference handles and the database are re-created on every handled broadcast.
	 */
	private SharedPreferences pinned_notis_info_prefs, user_prefs, config_prefs;
	private SharedPreferences settings_prefs;
	private FunaDB db;
	private LocationManager locationManager;

	private String TAG = "turn_on_pinned_receiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if ((intent != null)) {
			// A false or missing "setting_pinned" extra does nothing at all; in particular it does
			// not cancel an existing notification.
			if(intent.getExtras().getBoolean("setting_pinned")){
				Log.d(TAG, "received turn on pinned intent");
				user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
				config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
				pinned_notis_info_prefs = context.getSharedPreferences("pinned_notification_info", Context.MODE_PRIVATE);
				settings_prefs = context.getSharedPreferences("userSettings",
						Context.MODE_PRIVATE);	
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				db = new FunaDB(context);
				
				// only for a logged-in user
				if (!user_prefs.getString("client", "").equals("")) {
					Log.d(TAG, "Valid login user.");
					
					// This layout is filled in by the steps below and then becomes the
					// notification's entire content.
					RemoteViews customNotisViews = new RemoteViews(context.getPackageName(), R.layout.custom_checkin_status_notification);

					// intent for refresh pinned notification
					Intent update_intent = new Intent();
					// The refresh button broadcasts "update_pinned_notification" with
					// "triggered_refresh" true. The fixed request code 1339 makes every rebuild
					// update the same PendingIntent instead of creating a new one.
					update_intent
							.setAction("com.bradaren.funa.update_pinned_notification");
					update_intent.putExtra("triggered_refresh", true);
					PendingIntent updatePendingIntent = PendingIntent
							.getBroadcast(context, 1339, update_intent,
									PendingIntent.FLAG_UPDATE_CURRENT);
					customNotisViews.setOnClickPendingIntent(
							R.id.refresh_pinned_notis_btn, updatePendingIntent);
					
					// get last online checkin
					CheckIn onlineCheckin = db.getOnlineCheckIn("0");
					
					// check location reporting or location provider
					if (!user_prefs.getBoolean("location_reporting", true)
							|| (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager
									.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
						// Offline is shown when "location_reporting" (default true) is off, or
						// when neither the GPS nor the network provider is enabled. Cached times
						// are not consulted in that case.
						customNotisViews
						.setTextViewText(
								R.id.header_title,
								context.getResources()
										.getString(
												R.string.pinned_notification_offline_title));
						customNotisViews
								.setTextViewText(
										R.id.content_tips,
										context.getResources()
												.getString(
														R.string.pinned_notification_offline_tips));
						customNotisViews.setTextColor(R.id.content_tips,
								ContextCompat.getColor(context, R.color.monza));
					} 
					// location reporting is on and location provider too.
					else {
						// use locally saved shared pref of online checkin
						// to inform if it's online or offline
						if (pinned_notis_info_prefs.getLong(
								"last_online_time", 0) != 0
								&& !pinned_notis_info_prefs.getString(
										"last_online_address", "").equals("")) {
							// check if more than 15 mins since last update
							// online
							if (TimeUtil.isMoreThan(
									pinned_notis_info_prefs.getLong(
											"last_online_time", 0),
									System.currentTimeMillis() / 1000, 15 * 60)
									&& !TimeUtil.isMoreThanOrEqual(
											pinned_notis_info_prefs.getLong(
													"last_online_time", 0),
											System.currentTimeMillis() / 1000,
											Integer.parseInt(config_prefs
													.getString(
															"show_offline_marker",
															"3600")))) {
								// may offline level
								customNotisViews
										.setTextViewText(
												R.id.header_title,
												context.getResources()
														.getString(
																R.string.pinned_notification_may_offline_title));
								// Reached when TimeUtil reports the cached time, in seconds, older
								// than 15 * 60 = 900 s but not yet at the "show_offline_marker"
								// limit (default "3600"). A non-numeric config value makes
								// Integer.parseInt throw. Only the title differs from the online
								// level; the tip text and colour are the same.
								customNotisViews
										.setTextViewText(
												R.id.content_tips,
												context.getResources()
														.getString(
																R.string.pinned_notification_online_tips));
								customNotisViews.setTextColor(
										R.id.content_tips,
										ContextCompat.getColor(context,
												R.color.semi_transparent_black));

							}
							else if (TimeUtil
									.isMoreThanOrEqual(
											pinned_notis_info_prefs.getLong(
													"last_online_time", 0),
											System.currentTimeMillis() / 1000,
											Integer.parseInt(config_prefs
													.getString(
															"show_offline_marker",
															"3600")))) {
								// offline level
								customNotisViews
										.setTextViewText(
												R.id.header_title,
												context.getResources()
														.getString(
																R.string.pinned_notification_offline_title));
								// Reached when the cached time has hit the "show_offline_marker"
								// limit; the tip is then coloured monza, as in the provider-off
								// case.
								customNotisViews
										.setTextViewText(
												R.id.content_tips,
												context.getResources()
														.getString(
																R.string.pinned_notification_offline_tips));
								customNotisViews
										.setTextColor(
												R.id.content_tips,
												ContextCompat.getColor(context,
														R.color.monza));
							} else {
								// online level
								customNotisViews.setTextViewText(R.id.header_title, 
										context.getResources().getString(R.string.pinned_notification_online_title));
								// Reached when neither earlier test held for the cached time.
								customNotisViews.setTextViewText(R.id.content_tips, 
										context.getResources().getString(R.string.pinned_notification_online_tips));
								customNotisViews.setTextColor(R.id.content_tips, 
										ContextCompat.getColor(context, R.color.semi_transparent_black));
							}
						} 
						// no saved online info, use the last online checkin
						else if (onlineCheckin.getUpdated_timestamp() != null
								&& !onlineCheckin.getUpdated_timestamp().equals("0")
								&& onlineCheckin.getAddress() != null
								&& !onlineCheckin.getAddress().equals("")) {
							// Uses the same three levels as the cached branch, but the time comes
							// from the check-in's date string converted to seconds. If this
							// check-in also lacks a timestamp or address, no status text is set
							// and the layout's own text stays.
							if (TimeUtil.isMoreThan(TimeUtil
									.convertDateToTimestamp(onlineCheckin
											.getUpdated_timestamp()), System
									.currentTimeMillis() / 1000, 15 * 60)
									&& !TimeUtil
											.isMoreThanOrEqual(
													TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()),
													System.currentTimeMillis() / 1000,
													Integer.parseInt(config_prefs.getString(
																	"show_offline_marker",
																	"3600")))) {
								// may offline level
								customNotisViews
										.setTextViewText(
												R.id.header_title,
												context.getResources()
														.getString(
																R.string.pinned_notification_may_offline_title));
								customNotisViews
										.setTextViewText(
												R.id.content_tips,
												context.getResources()
														.getString(
																R.string.pinned_notification_online_tips));
								customNotisViews.setTextColor(
										R.id.content_tips,
										ContextCompat.getColor(context,
												R.color.semi_transparent_black));
					
							}
							else if (TimeUtil.isMoreThanOrEqual(
									TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()),
									System.currentTimeMillis() / 1000,
									Integer.parseInt(config_prefs
											.getString(
													"show_offline_marker",
													"3600")))) {
								// offline level
								customNotisViews
										.setTextViewText(
												R.id.header_title,
												context.getResources()
														.getString(
																R.string.pinned_notification_offline_title));
								customNotisViews
										.setTextViewText(
												R.id.content_tips,
												context.getResources()
														.getString(
																R.string.pinned_notification_offline_tips));
								customNotisViews
										.setTextColor(
												R.id.content_tips,
												ContextCompat.getColor(context,
														R.color.monza));
							} else {
								// online level
								customNotisViews.setTextViewText(R.id.header_title, 
										context.getResources().getString(R.string.pinned_notification_online_title));
								customNotisViews.setTextViewText(R.id.content_tips, 
										context.getResources().getString(R.string.pinned_notification_online_tips));
								customNotisViews.setTextColor(R.id.content_tips, 
										ContextCompat.getColor(context, R.color.semi_transparent_black));
							}
						}
					}

					// set online info
					// use locally saved shared pref of online checkin
					// to inform the last online information
					if (pinned_notis_info_prefs.getLong("last_online_time", 0) != 0
							&& !pinned_notis_info_prefs.getString(
									"last_online_address", "").equals("")) {
						// same date then show time
						if (TimeUtil.isSameDate(
								pinned_notis_info_prefs.getLong(
										"last_online_time", 0),
								System.currentTimeMillis() / 1000)) {
							// When the last online time falls on today's date, only the time is
							// shown; otherwise only the date is shown (next branch).
							customNotisViews.setTextViewText(
									R.id.header_datetime,
									TimeUtil.convertTimestampToLocalTimeOnly(
											pinned_notis_info_prefs.getLong(
													"last_online_time", 0)));
						}
						// if not same date, show date
						else {
							customNotisViews.setTextViewText(
									R.id.header_datetime,
									TimeUtil.convertTimestampToLocalDateOnly(
											pinned_notis_info_prefs.getLong(
													"last_online_time", 0)));
						}
						// The cache always takes priority, so once filled it is used instead of
						// the check-in on every later run.
						customNotisViews.setTextViewText(
								R.id.content_address,
								pinned_notis_info_prefs.getString(
										"last_online_address", ""));
					} 
					// no saved online info, use the last online checkin
					else if (onlineCheckin.getUpdated_timestamp() != null
							&& !onlineCheckin.getUpdated_timestamp().equals("0") 
							&& onlineCheckin.getAddress() != null
							&& !onlineCheckin.getAddress().equals("")) {
					
						// save online information
						if(pinned_notis_info_prefs.edit().putLong("last_online_time", 
								TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())).commit()
							&& pinned_notis_info_prefs.edit().putString("last_online_address", 
								onlineCheckin.getAddress()).commit()){
						
							// set text
							// same date then show time
							if (TimeUtil.isSameDate(
									TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()),
									System.currentTimeMillis() / 1000)) {
								// Reached only if both cache writes committed; the address write
								// runs only if the time write succeeded. If either fails, the
								// datetime and address views stay unset for this build.
								customNotisViews.setTextViewText(
										R.id.header_datetime,
										TimeUtil.convertTimestampToLocalTimeOnly(
												TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())));
							}
							// if not same date, show date
							else {
								customNotisViews.setTextViewText(
										R.id.header_datetime,
										TimeUtil.convertTimestampToLocalDateOnly(
												TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())));
								
							}
							customNotisViews.setTextViewText(
									R.id.content_address,
									onlineCheckin.getAddress());
						}
					} 
					// neither saved info nor checkin has data
					else {
						// With no cached data and no usable check-in, the current time and a "no
						// address" string are shown instead.
						customNotisViews.setTextViewText(
								R.id.header_datetime,
								TimeUtil.convertTimestampToLocalTimeOnly(
										System.currentTimeMillis() / 1000));
						customNotisViews
								.setTextViewText(
										R.id.content_address,
										context.getResources()
												.getString(
														R.string.pinned_notification_no_address_content));
					}

					Intent notificationIntent = new Intent(context,
							HomeScreen.class);
					// CLEAR_TOP with SINGLE_TOP makes a tap bring an existing HomeScreen to the
					// front instead of stacking a new one.
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent launchFunaIntent = PendingIntent.getActivity(
							context, 0, notificationIntent, 0);

					// Title and text are left empty because the custom view replaces them. The
					// notification is ongoing, is not auto-cancelled, and has minimum priority.
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
							context)
							.setSmallIcon(R.drawable.ic_funa_icon_mono)
							.setContentTitle("").setContentText("")
							.setContent(customNotisViews)
							.setContentIntent(launchFunaIntent)
							.setPriority(NotificationCompat.PRIORITY_MIN)
							.setOngoing(true).setAutoCancel(false);

					// handling UI after refresh finishing
					if (settings_prefs.getBoolean("setting_pinned", true)
							&& pinned_notis_info_prefs.edit().putBoolean("pinned_notis_refreshing", false).commit()) {
						// The "setting_pinned" user setting (default true) is checked again. The
						// refreshing flag is cleared only when it is on, and posting also requires
						// that write to commit. Because posting and cancelling use the same
						// string-resource id, a later run can replace or remove this notification.
						NotificationManager mNotificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.notify(
								R.string.notification_checkin_status_number,
								mBuilder.build());
					} else {
						((NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE))
								.cancel(R.string.notification_checkin_status_number);
					}
				}
			}
		}
	}
}
