/*
 * Turns the device's last known location, battery level and network signal into a check-in, driven
 * by the integer "flag" extra on the incoming broadcast. Flag 5 only uploads check-ins queued
 * while offline. Flag 1, the default, uploads that queue first and then posts the current
 * location. Other flags post the current location at once, and flags 2 and 3 get their own success
 * and failure feedback. Values travel through the "location" SharedPreferences, the two AsyncTasks
 * post them over HTTP, and addToCheckInDB records each result, refreshes the pinned status
 * notification and matches stored geofence transitions against the new position.
 */
package service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import model.CheckIn;
import model.FunaDB;
import model.User;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.AppInfo;
import util.DeviceUtil;
import util.LogMessageBuilder;
import util.NetworkUtil;
import util.PhoneUtil;
import util.PostGeofenceListNotify;
import util.ReceivedGeofenceManager;
import util.TimeUtil;

import view.HomeScreen;

/**
 * The fields below are filled in onReceive and then read and reassigned by the inner tasks after
 * onReceive returns, so a task must start only once onReceive has set them.
 */
public class CheckInReceiver extends BroadcastReceiver {
	
	private static final String TAG = "check-in-receiver";
	
	/**
	 * Context kept for the helpers and the tasks; both use it after onReceive has already
	 * returned.
	 */
	private Context mContext;
	/**
	 * Holds the current coordinates, address parts, device status values and the bookkeeping keys
	 * that every path reads: created, last_inserted_time, update_only and prev_non_autocheckin.
	 */
	private SharedPreferences loc_prefs;
	private SharedPreferences user_prefs;
	/**
	 * Both tasks reassign this in onPreExecute, so it always refers to the "config" file whichever
	 * code set it last.
	 */
	private SharedPreferences config_prefs;
	private SharedPreferences settings_prefs;
	/**
	 * Local store holding the offline queue and the recorded check-ins; it is opened once per
	 * onReceive and shared with both tasks.
	 */
	private FunaDB db;
	/**
	 * Check-in kind from the intent. Both tasks read it again when they finish, so it picks their
	 * payload flag, message text and follow-up broadcasts.
	 */
	private int flag;
	private String member_id_list = "";
	/**
	 * Percentage from 0 to 100, or -100 when the battery broadcast carries no usable level or
	 * scale.
	 */
	private int battery_level;
	/**
	 * Kept as fields so the listener can unregister itself from inside its own callback.
	 */
	private TelephonyManager telephonyManager;
	private myPhoneStateListener pslistener;
	/**
	 * Local-time pattern used only for the readable last_checked_time string.
	 */
	private DateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Captured once when this object is built, so every "now" value this object writes (updated,
	 * last_updated_time, last_processed_time, last_checked_time and the created field of
	 * notification payloads) is the same instant.
	 */
	private Calendar calendar = Calendar.getInstance();
	private Calendar offlineTimeLimit = Calendar.getInstance();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The context and preference handles are stored in fields rather than locals because the
		// async tasks started below use them after this method returns.
		mContext = context;
		loc_prefs = context.getSharedPreferences("location", Context.MODE_PRIVATE);
		user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
		config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		settings_prefs = context.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
		
		db = new FunaDB(context);
		// A missing extra is treated as 1, the auto check-in path.
		flag = intent.getIntExtra("flag", 1);
		
		try {
			// The signal value is written only when the listener's callback fires, not during
			// listen, so a check-in stored during this same call may read network_signal left by
			// an earlier run.
			if(PhoneUtil.hasTelephony(context) == true) {
				/* check network strength */
				pslistener = new myPhoneStateListener();
				telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				telephonyManager.listen(pslistener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			}
			else {
				// Devices without telephony always report a signal of 0.
				loc_prefs.edit().putInt("network_signal", 0).commit();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		/* check battery status and level */
      	IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      	// Registering a null receiver for the sticky battery intent returns the last battery
      	// broadcast without subscribing to later ones.
      	Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
      	int rawlevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      	double scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      	double level = -1;
      	if (rawlevel >= 0 && scale > 0) {
      	    // Example: a level of 45 on a scale of 100 gives 0.45, which is stored as 45. A
      	    // missing level or scale leaves -1, which is stored as -100.
      	    level = rawlevel / scale;
      	}
      	battery_level = (int)(level * 100);
      	loc_prefs.edit().putInt("battery_level", battery_level).commit();
		
		/* ONLY DO BATCH CHECK-IN */
		if(flag == 5) {
			Log.d(TAG, "flag 5 - do batch checkin only.");
			if(NetworkUtil.hasInternet(context) == true) {
				ArrayList<CheckIn> list = db.getOfflineCheckIn();
				Log.d(TAG, "list size: " + list.size());
				if(list.size() > 0) {
					// The list is reversed before upload, so rows are sent in the opposite order
					// to the one the database query returned them in.
					Collections.reverse(list);
					// The full queue count is passed so the task can report how many rows were not
					// in the fetched list: totalCount minus list size.
					new PostCheckIns(context, list, db.getOfflineCheckInCount()).execute();
				}
			}
		}
		/* AUTO-CHECK-IN */
		else if(flag == 1) {
			Log.d(TAG, "flag 1 - do auto-checkin.");
			// Auto check-in runs only while location reporting is on (on by default) and after a
			// location fix has written "created".
			if(user_prefs.getBoolean("location_reporting", true) == true) {
				if(loc_prefs.contains("created") == true) {
					if(NetworkUtil.hasInternet(context) == true) {
						offlineTimeLimit = Calendar.getInstance();
						offlineTimeLimit.add(Calendar.HOUR, -2);
						
						ArrayList<CheckIn> list = db.getOfflineCheckIn();
						Log.d(TAG, "list size: " + list.size());
						// A non-empty queue is uploaded first. The single post of the current
						// location then happens in PostCheckIns.onPostExecute, after the batch
						// result is known.
						if(list.size() > 0) {
							Collections.reverse(list);
							new PostCheckIns(context, list, db.getOfflineCheckInCount()).execute();
						}
						else {
							// The queue is cleared even though it read as empty. The current
							// location is posted only when it has a resolved address, and
							// otherwise it is stored as an offline check-in.
							db.delete_offline_checkin();
							if(!loc_prefs.getString("address", "").equals("")) {
								new PostCheckIn(context).execute();
							}
							else {
								addToCheckInDB(false);
							}
						}
					}
					else {
						// Without internet the current location goes straight into the offline
						// queue for a later batch upload.
						addToCheckInDB(false);
					}
				}
			}
		}
		/* NORMAL CHECK-IN */
		else {
			if(NetworkUtil.hasInternet(context) == true) {
				// Manual and SOS posts need both a resolved address and a location fix. Otherwise
				// only flag 3 gets user feedback here.
				if(!loc_prefs.getString("address", "").equals("") && loc_prefs.contains("created") == true) {
					new PostCheckIn(context).execute();
				}
				else {
					if(flag == 3) {
						Toast.makeText(context, context.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
						Intent refresh_intent = new Intent("com.bradaren.funa.sos_failed");
						LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
						broadcastManager.sendBroadcast(refresh_intent);
					}
				}
			}
			else {
				// Offline manual check-ins report failure through a local broadcast, while SOS
				// also shows a toast.
				if(flag == 2) {
					sendManualCheckinFailedBroadcast();
				}
				else if (flag == 3) {
					Toast.makeText(context, context.getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
					Intent refresh_intent = new Intent("com.bradaren.funa.sos_failed");
					LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
					broadcastManager.sendBroadcast(refresh_intent);
				}
			}
		}
	}
	
	/**
	 * Records the current location values as a local check-in. checkinFlag is true after a
	 * successful server post and false for a row queued offline. The method then refreshes the
	 * pinned notification, resets the offline reminder alarm and runs the geofence matching below.
	 */
	public void addToCheckInDB(boolean checkinFlag){
		CheckIn obj = new CheckIn();
		obj.setUid(0);
		obj.setPid(0);
		obj.setMsg(mContext.getResources().getString(R.string.no_available_action));
		// Missing values fall back to 0 for numbers, the literal string "null" for the address
		// parts and -112 for network_signal.
		obj.setLatitude(loc_prefs.getFloat("latitude", 0));
		obj.setLongitude(loc_prefs.getFloat("longitude", 0));
		obj.setAccuracy(loc_prefs.getInt("accuracy", 0));
		obj.setAddress(loc_prefs.getString("address", "null"));
		obj.setRoute(loc_prefs.getString("route", "null"));
		obj.setSublocality(loc_prefs.getString("sublocality", "null"));
		obj.setCity(loc_prefs.getString("city", "null"));
		obj.setState(loc_prefs.getString("state", "null"));
		obj.setCountry(loc_prefs.getString("country", "null"));
		obj.setBattery_level(loc_prefs.getInt("battery_level", 0));
		obj.setNetwork_signal(loc_prefs.getInt("network_signal", -112));
		obj.setGps_status(loc_prefs.getInt("gps_status", 0));
		obj.setInternet_status(loc_prefs.getInt("wifi_status", 0));
		obj.setCheckin_flag(checkinFlag);

		// A new location (update_only false) becomes a new row whose created and updated times
		// both equal "created", and that time is remembered as last_inserted_time. An update
		// reuses last_inserted_time as created and takes updated from the shared calendar.
		if(loc_prefs.getBoolean("update_only", false) == false) {
			Log.d(TAG, "new record");
			// last_inserted_time is also what PostCheckIn compares against "created" when it
			// decides whether to send flag 4.
			loc_prefs.edit().putLong("last_inserted_time", loc_prefs.getLong("created", 0)).commit();
			obj.setCreated(loc_prefs.getLong("created", 0));
			obj.setUpdated(loc_prefs.getLong("created", 0));
		}
		else {
			Log.d(TAG, "update records with created: " + loc_prefs.getLong("last_inserted_time", 0));
			obj.setCreated(loc_prefs.getLong("last_inserted_time", 0));
			// The value is in seconds, matching "created"; the calendar value is divided from
			// milliseconds.
			obj.setUpdated(calendar.getTimeInMillis() / 1000);
			loc_prefs.edit().putLong("last_updated_time", (calendar.getTimeInMillis() / 1000)).commit();
		}

		db.add_checkins(obj);

		// The checkinFlag value doubles as the "online" input of the notification, so an
		// offline-queued row shows the last known status rather than "online".
		pushPinnedNotification(checkinFlag, obj.getAddress(), obj.getUpdated());
		sendManualCheckinUpdateLocation();

		// Any stored check-in clears this marker. PostCheckIn.onPostExecute sets it to true again
		// after a successful manual or SOS post, so it ends true only when the last post was one
		// of those.
		if(loc_prefs.getBoolean("prev_non_autocheckin", false) == true) {
			if(loc_prefs.edit().putBoolean("prev_non_autocheckin", false).commit()) {
				Log.d(TAG, "set PREV_NON_AUTOCHECKIN false.");
			}
		}

		// last_checked_time is a formatted string and last_processed_time is the same instant in
		// seconds.
		loc_prefs.edit().putString("last_checked_time", tf.format(calendar.getTime())).commit();
		loc_prefs.edit().putLong("last_processed_time", (calendar.getTimeInMillis() / 1000)).commit();

		// The offline reminder is scheduled only when the config holds an interval. Each stored
		// check-in resets the prompt count and pushes the reminder forward.
		if(config_prefs.contains("check_offline_interval")) {
			config_prefs.edit().putInt("offline_prompt_count", 0).commit();
			
			Intent intent = new Intent(mContext, CheckDataAlarmReceiver.class);
			// A fixed request code with FLAG_UPDATE_CURRENT makes each call replace the previous
			// pending alarm instead of adding another.
			PendingIntent pendingIntent = PendingIntent.getService(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE); 
			
			Calendar calNow = Calendar.getInstance();
			Log.d(TAG, "offline interval: " + config_prefs.getString("check_offline_interval", ""));
			// The interval is read as a number of seconds; for example "3600" schedules the
			// reminder one hour from now. A non-numeric value makes Integer.parseInt throw
			// NumberFormatException, which this method does not catch.
			calNow.add(Calendar.SECOND, Integer.parseInt(config_prefs.getString("check_offline_interval", "")));
			
			alarmManager.set(AlarmManager.RTC_WAKEUP, calNow.getTimeInMillis(), pendingIntent);
			Log.d(TAG, "set turn on loc sharing reminder alarm");

		}


		/**** Every time post check-in, check is there any geofence transition that stored locally and match with latest check-in location ****/
		SharedPreferences geofence_triggered_id = mContext.getSharedPreferences("geofenceTriggeredId", Context.MODE_PRIVATE);
		// geofenceTriggeredId maps a geofence id to its transition name,
		// geofenceTriggeredTimestamp is keyed by the same id, and geofenceLastCheckedLoc holds the
		// position tested last time.
		SharedPreferences geofence_triggered_timestamp = mContext.getSharedPreferences("geofenceTriggeredTimestamp",Context.MODE_PRIVATE);
		SharedPreferences geofence_last_check_loc = mContext.getSharedPreferences("geofenceLastCheckedLoc",Context.MODE_PRIVATE);

		// Looks up each stored geofence id to get the zone centre and radius used in the distance
		// checks below.
		ReceivedGeofenceManager mReceivedGeofenceManager = new ReceivedGeofenceManager(mContext);
		ArrayList<String> listOfEnteredTransitionId = new ArrayList<String>(); // Store Enter transition Id
		ArrayList<String> listOfExitTransitionId = new ArrayList<String>();  //Store Exit transition Id
		Location geofenceCoordinate =new Location("GeofenceCoordinate"); // Coordinate get from compare transition Id with database
		Location autocheckinCoordinate =new Location("CheckinCoordinate"); // Coordinate get from latest check-in coordinate
		// A single timestamp in seconds is shared by every post and every pending entry made
		// during this call.
		Long CurrentTimestampInSeconds = System.currentTimeMillis() / 1000L;

		// if there is transitionid saved in phone, and location accuracy is good then proceed to find match with geofence
		// this is to make sure that is it possible for autocheckin spot & geofence spot position are the same
		if( geofence_triggered_id.getAll().size() > 0
				&& loc_prefs.getInt("accuracy", 0) < Long.parseLong(config_prefs.getString("checking_geofence_valid_loc_accuracy","500"))
				&& ( loc_prefs.getFloat("latitude",0) != geofence_last_check_loc.getFloat("geofence_last_checked_lat",0)
						|| loc_prefs.getFloat("longitude",0) != geofence_last_check_loc.getFloat("geofence_last_checked_lng",0) )  ) {

			// Matching runs only when transitions are stored, the fix accuracy is below
			// checking_geofence_valid_loc_accuracy (default 500), and the position differs from
			// the last tested one. For example, accuracy 30 against a threshold of 500 proceeds,
			// while accuracy 600 skips matching entirely.
			for (Map.Entry<String, ?> entry : geofence_triggered_id.getAll().entrySet()) {
				Log.d(TAG, entry.getKey() + ":" + entry.getValue().toString());
				Log.d(TAG, "Triggered TimeStamp" + (geofence_triggered_timestamp.getLong(entry.getKey(),0))/ 1000L);

					Log.d(TAG, " triggered transition is not expired");

					//Set all coordinate value for compare later
					geofenceCoordinate.setLatitude(mReceivedGeofenceManager.getGeofence(entry.getKey()).getZoneLatitude());
					geofenceCoordinate.setLongitude(mReceivedGeofenceManager.getGeofence(entry.getKey()).getZoneLongitude());
					autocheckinCoordinate.setLatitude(loc_prefs.getFloat("latitude",0));
					autocheckinCoordinate.setLongitude(loc_prefs.getFloat("longitude",0));

					//add all suitable enter transition Id to list(for posting list to server later) and  Check locally saved triggered transitionId & location accuracy + auto-checkin location
					if(entry.getValue().toString().equals("GEOFENCE_ENTER")) { // get Enter Transition

						// An ENTER is confirmed when the check-in lies within the zone radius. For
						// example, a distance of 80 m against a radius of 100 m matches.
						Log.d(TAG,"Distance:" +  geofenceCoordinate.distanceTo(autocheckinCoordinate));
						Log.d(TAG,"Radius:" +  mReceivedGeofenceManager.getGeofence(entry.getKey()).getZoneRadius());

						// if match with any geofence of transitionid, then treat it as a Enter Transition geofence needed to notify to server
						if( geofenceCoordinate.distanceTo(autocheckinCoordinate) <= mReceivedGeofenceManager.getGeofence(entry.getKey()).getZoneRadius()){

							listOfEnteredTransitionId.add(entry.getKey());
							Log.d(TAG,  " autocheckin location matched with ENTER transition" );
						}
					}
					else if(entry.getValue().toString().equals("GEOFENCE_EXIT")) { // get Exit Transition

						// An EXIT is confirmed only when the check-in lies outside the radius.
						// Entries that do not match stay stored and are tested again at the next
						// check-in with a new position.
						Log.d(TAG,"Distance:" +  geofenceCoordinate.distanceTo(autocheckinCoordinate));
						Log.d(TAG,"Radius:" +  mReceivedGeofenceManager.getGeofence(entry.getKey()).getZoneRadius());

						// if match with any geofence of transitionid, then treat it as a Exit Transition geofence needed to notify to server
						if( geofenceCoordinate.distanceTo(autocheckinCoordinate) > mReceivedGeofenceManager.getGeofence(entry.getKey()).getZoneRadius()){

							listOfExitTransitionId.add(entry.getKey());
							Log.d(TAG,  " autocheckin location matched with EXIT transition" );
						}
					}
			}

			// Post list of Enter transition id
			if(listOfEnteredTransitionId.size() > 0){
				if(NetworkUtil.hasInternet(mContext) == true) {
					// Enter posts pass 0 and 1 as the two middle arguments, and exit posts swap
					// them.
					new PostGeofenceListNotify(mContext, listOfEnteredTransitionId, 0, 1, CurrentTimestampInSeconds ).execute();
					Log.d(TAG, "Post Enter Geofence List" );
				}
				else{
					//If no internet Save it now and waiting for internet than call postgeofencelistNotify in the future
					SharedPreferences geofence_pending_notify = mContext.getSharedPreferences("geofencePendingNotify",Context.MODE_PRIVATE);
					// When offline, each confirmed id is saved with its transition and this call's
					// timestamp, and a flag marks that pending notifications exist.
					SharedPreferences geofence_pending_notify_timestamp = mContext.getSharedPreferences("geofencePendingNotifyTimestamp",Context.MODE_PRIVATE);
					SharedPreferences geofence_pending_notify_flag = mContext.getSharedPreferences("geofencePendingNotifyFlag",Context.MODE_PRIVATE);

					for(int num = 0; num < listOfEnteredTransitionId.size(); num++){

						// The id is the key, so a later pending entry for the same geofence
						// overwrites the earlier one.
						if(geofence_pending_notify.edit().putString(listOfEnteredTransitionId.get(num), "enter").commit() ) { //if store ENTER
							Log.d(TAG, "Stored pending entered notify:" + listOfEnteredTransitionId.get(num));
						}

						if(geofence_pending_notify_timestamp.edit().putLong(listOfEnteredTransitionId.get(num), CurrentTimestampInSeconds ).commit() ) { //store timestamp
							Log.d(TAG, "Stored pending notify timestamp:" + CurrentTimestampInSeconds);
						}
					}

					if (geofence_pending_notify_flag.edit().putBoolean("geofence_pending_notify_check", true).commit()) {
						Log.d(TAG, "geofence pending notify flag set true for ready to send when internet is available");
					}
				}

				//remove stored enter transition id from preference
				for(int num = 0; num < listOfEnteredTransitionId.size(); num++) {
					// Confirmed ids are removed whether they were posted or saved as pending.
					// Because of the short-circuit &&, the timestamp entry is removed only if
					// removing the id entry succeeded.
					if(geofence_triggered_id.edit().remove(listOfEnteredTransitionId.get(num)).commit() && geofence_triggered_timestamp.edit().remove(listOfEnteredTransitionId.get(num)).commit() ) {
						Log.d(TAG, "Removed stored triggered ID with Enter transition and timestamp" );
					}
				}

			}

			// Post list of Exit transition id
			if(listOfExitTransitionId.size() > 0){
				if(NetworkUtil.hasInternet(mContext) == true) {
					// Same handling as the enter list, with "left" stored as the pending
					// transition.
					new PostGeofenceListNotify(mContext, listOfExitTransitionId, 1, 0, CurrentTimestampInSeconds).execute();
					Log.d(TAG, "Post Exit Geofence List" );
				}
				else{
					//If no internet Save it now and waiting for internet than call postgeofencelistNotify in the future
					SharedPreferences geofence_pending_notify = mContext.getSharedPreferences("geofencePendingNotify",Context.MODE_PRIVATE);
					SharedPreferences geofence_pending_notify_timestamp = mContext.getSharedPreferences("geofencePendingNotifyTimestamp",Context.MODE_PRIVATE);
					SharedPreferences geofence_pending_notify_flag = mContext.getSharedPreferences("geofencePendingNotifyFlag",Context.MODE_PRIVATE);

					for(int num = 0; num < listOfExitTransitionId.size(); num++) {

						if(geofence_pending_notify.edit().putString(listOfExitTransitionId.get(num), "left").commit() ){ //if store LEFT
							Log.d(TAG, "Stored pending left notify:" + listOfExitTransitionId.get(num));
						}

						if(geofence_pending_notify_timestamp.edit().putLong(listOfExitTransitionId.get(num), CurrentTimestampInSeconds).commit() ) { //store timestamp
							Log.d(TAG, "Stored pending notify timestamp:" + CurrentTimestampInSeconds);
						}
					}


					if (geofence_pending_notify_flag.edit().putBoolean("geofence_pending_notify_check", true).commit()) {
						Log.d(TAG, "geofence pending notify flag set true for ready to send when internet is available");
					}
				}

				//remove stored exit transition id from preference
				for(int num = 0; num < listOfExitTransitionId.size(); num++) {
					// Exit ids are removed from both stores in the same way as enter ids.
					if(geofence_triggered_id.edit().remove(listOfExitTransitionId.get(num)).commit() &&  geofence_triggered_timestamp.edit().remove(listOfExitTransitionId.get(num)).commit() ) {
						Log.d(TAG, "Removed stored triggered ID with Exit transition and timestamp" );
					}
				}
			}

			//store recent autocheckin coordinate for geofence check-in usage later
			if( geofence_last_check_loc.edit().putFloat("geofence_last_checked_lat",loc_prefs.getFloat("latitude",0)).commit()
					&&  geofence_last_check_loc.edit().putFloat("geofence_last_checked_lng",loc_prefs.getFloat("longitude",0)).commit() ){
				// The last tested position is saved only when matching actually ran, so a later
				// check-in at exactly the same coordinates skips matching.
				Log.d(TAG, "Stored autocheckin location to last checked location");
			}
		}
	}


	/**
	 * Local broadcast sent after every stored check-in, online or offline, so in-app screens can
	 * refresh the shown location.
	 */
	private void sendManualCheckinUpdateLocation(){
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
		Intent checkinFailedIntent = new Intent("update_manual_checkin_location");
		broadcastManager.sendBroadcast(checkinFailedIntent);
	}

	/**
	 * Local broadcast for a manual check-in that could not be sent, either offline or after a
	 * failed post.
	 */
	private void sendManualCheckinFailedBroadcast(){
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
		Intent checkinFailedIntent = new Intent("manual_checkin_failed");
		broadcastManager.sendBroadcast(checkinFailedIntent);
	}

	/**
	 * Local broadcast sent only after a manual check-in post succeeds.
	 */
	private void sendManualCheckinSuccessBroadcast(){
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
		Intent checkinSuccessIntent = new Intent("manual_checkin_success");
		broadcastManager.sendBroadcast(checkinSuccessIntent);
	}

	/**
	 * Builds the ongoing status notification from isOnline, the reporting setting and whether a
	 * GPS or network location provider is enabled. Online calls record pTimestamp and pLocation as
	 * the last online check-in. Offline calls show that stored record, or seed it from the
	 * database the first time.
	 */
	private void pushPinnedNotification(Boolean isOnline, String pLocation, long pTimestamp){
		RemoteViews customNotisViews = new RemoteViews(mContext.getPackageName(), R.layout.custom_checkin_status_notification);
		SharedPreferences pinned_notis_info_prefs = mContext.getSharedPreferences("pinned_notification_info", Context.MODE_PRIVATE);
		LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

		//add update intent for the update button
		Intent update_intent = new Intent();
		update_intent.setAction("com.bradaren.funa.update_pinned_notification");
		update_intent.putExtra("triggered_refresh", true);
		// The refresh button sends a broadcast with a fixed request code, and FLAG_UPDATE_CURRENT
		// keeps only one such pending intent.
		PendingIntent updatePendingIntent = PendingIntent.getBroadcast(mContext, 1339, update_intent , PendingIntent.FLAG_UPDATE_CURRENT);
		customNotisViews.setOnClickPendingIntent(R.id.refresh_pinned_notis_btn, updatePendingIntent);

		if((isOnline == true)  && (user_prefs.getBoolean("location_reporting", true) == true)
				&& (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) { // Show Online
			// The view texts are set only if both preference commits succeed. If a commit fails,
			// the notification is built without these texts.
			if(pinned_notis_info_prefs.edit().putLong("last_online_time", pTimestamp).commit()) {
				if(pinned_notis_info_prefs.edit().putString("last_online_address", pLocation).commit()) {
					customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_online_title));
					customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(pTimestamp));
					customNotisViews.setTextViewText(R.id.content_address, pLocation);
					customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_online_tips));
					customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext,R.color.semi_transparent_black));
				}
			}
		}
		else if((isOnline == true) && ((user_prefs.getBoolean("location_reporting", true) == false)
			|| ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) && (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false)))) { // Show Offline
			// A successful post while reporting is off, or while both providers are off, still
			// updates the last online record but shows the offline title and tips.
			if(pinned_notis_info_prefs.edit().putLong("last_online_time", pTimestamp).commit()) {
				if(pinned_notis_info_prefs.edit().putString("last_online_address", pLocation).commit()) {
					customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_offline_title));
					customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(pTimestamp));
					customNotisViews.setTextViewText(R.id.content_address, pLocation);
					customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_offline_tips));
					customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext,R.color.monza));
				}
			}
		}
		else { // isOnline == false, Show "Lastest Checkin Status"
			// A stored last online time and address mean a previous online check-in exists, so it
			// is shown instead of reading the database.
			if(pinned_notis_info_prefs.getLong("last_online_time", 0) != 0 && !pinned_notis_info_prefs.getString("last_online_address", "").equals("")){
				// Reporting off, or both providers off, always shows the offline title, whatever
				// the record's age.
				if((user_prefs.getBoolean("location_reporting", true) == false) || (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false
						&& locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false)) {
					customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_offline_title));
					customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_offline_tips));
					customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext,R.color.monza));
				}
				else {
					// The age of the stored time is tested with two TimeUtil checks: one against
					// 900 seconds and one against show_offline_marker (default "3600"). When the
					// first holds and the second does not, the "may be offline" title is shown.
					if((TimeUtil.isMoreThan(pinned_notis_info_prefs.getLong("last_online_time", 0), System.currentTimeMillis() / 1000L, 900) == true)
							&& !(TimeUtil.isMoreThanOrEqual(pinned_notis_info_prefs.getLong("last_online_time", 0), System.currentTimeMillis() / 1000L, Integer.parseInt(config_prefs.getString("show_offline_marker", "3600"))))){
						customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_may_offline_title));
						customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_online_tips));
						customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext,R.color.semi_transparent_black));
					}
					else if(TimeUtil.isMoreThanOrEqual(pinned_notis_info_prefs.getLong("last_online_time", 0), System.currentTimeMillis() / 1000L, Integer.parseInt(config_prefs.getString("show_offline_marker", "3600")))){
						customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_offline_title));
						customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_offline_tips));
						customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext,R.color.monza));
					}
					else {
						// Otherwise the record counts as fresh and the online title is shown.
						customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_online_title));
						customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_online_tips));
						customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext,R.color.semi_transparent_black));
					}
				}
				// The header shows only the time when the stored time falls on the same date as
				// pTimestamp, and only the date otherwise.
				if(TimeUtil.isSameDate(pinned_notis_info_prefs.getLong("last_online_time", 0), pTimestamp)){
					customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(pinned_notis_info_prefs.getLong("last_online_time", 0)));
				}else{
					customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalDateOnly(pinned_notis_info_prefs.getLong("last_online_time", 0)));
				}
				customNotisViews.setTextViewText(R.id.content_address, pinned_notis_info_prefs.getString("last_online_address", mContext.getResources().getString(R.string.pinned_notification_no_address_content)));

			}
			else {// Open first time (New)
				// No record is stored yet, so the check-in returned by getOnlineCheckIn("0") is
				// used instead.
				CheckIn onlineCheckin = db.getOnlineCheckIn("0");

				if((user_prefs.getBoolean("location_reporting", true) == false) || (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false
						&& locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false)) {
					customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_offline_title));
					customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_offline_tips));
					customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext,R.color.monza));
				}
				else {
					// A missing address, or an updated timestamp of null or "0", means there is
					// nothing to show, so the offline title is used.
					if(onlineCheckin.getAddress() == null || onlineCheckin.getAddress().equals("")
							|| onlineCheckin.getUpdated_timestamp() == null || onlineCheckin.getUpdated_timestamp().equals("0")) {
						customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_offline_title));
						customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_offline_tips));
						customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext,R.color.monza));
					}
					else {
						// Same age rules as the stored-record branch, applied to the database
						// timestamp after it is converted to seconds.
						if((TimeUtil.isMoreThan(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), System.currentTimeMillis() / 1000L, 900) == true)
								&& !(TimeUtil.isMoreThanOrEqual(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), System.currentTimeMillis() / 1000L, Integer.parseInt(config_prefs.getString("show_offline_marker", "3600"))))){
							customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_may_offline_title));
							customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_online_tips));
							customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext,R.color.semi_transparent_black));
						}
						else if(TimeUtil.isMoreThanOrEqual(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), System.currentTimeMillis() / 1000L, Integer.parseInt(config_prefs.getString("show_offline_marker", "3600")))){
							customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_offline_title));
							customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_offline_tips));
							customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext,R.color.monza));
						}
						else {
							customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_online_title));
							customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_online_tips));
							customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext,R.color.semi_transparent_black));
						}
					}
				}
				// A usable database check-in is copied into the last online record, so later
				// offline calls take the stored-record branch above.
				if(onlineCheckin.getAddress() != null && !onlineCheckin.getAddress().equals("")
						&& onlineCheckin.getUpdated_timestamp() != null && !onlineCheckin.getUpdated_timestamp().equals("0")){
					if(pinned_notis_info_prefs.edit().putLong("last_online_time", TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())).commit()) {
						if(pinned_notis_info_prefs.edit().putString("last_online_address", onlineCheckin.getAddress()).commit()) {
							if(TimeUtil.isSameDate(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), System.currentTimeMillis() / 1000L)){
								customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())));
							}else{
								customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalDateOnly(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())));
							}
							customNotisViews.setTextViewText(R.id.content_address, onlineCheckin.getAddress());
						}
					}
				}
				else{
					// With no usable check-in, the header shows the current time and the body
					// shows the "no address" text.
					customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(System.currentTimeMillis()  / 1000L ));
					customNotisViews.setTextViewText(R.id.content_address, mContext.getResources().getString(R.string.pinned_notification_no_address_content));
				}
			}
		}

		//Intent For Launch The App
		Intent notificationIntent = new Intent(mContext, HomeScreen.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing home screen to the front instead of
		// stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent launchFunaIntent = PendingIntent.getActivity(mContext,0, notificationIntent,0);
		// The notification is ongoing with minimum priority, and its whole layout comes from the
		// RemoteViews built above.
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(mContext)
						.setSmallIcon(R.drawable.ic_funa_icon_mono)
						.setContentTitle("")
						.setContentText("")
						.setContent(customNotisViews)
						.setContentIntent(launchFunaIntent)
						.setPriority(NotificationCompat.PRIORITY_MIN)
						.setOngoing(true)  // For not able to swipe it away
						.setAutoCancel(false);

		// The pinned setting defaults to on. The commit that clears pinned_notis_refreshing also
		// gates posting, so a failed commit cancels the notification.
		if(  settings_prefs.getBoolean("setting_pinned", true) == true
				&& pinned_notis_info_prefs.edit().putBoolean("pinned_notis_refreshing", false).commit()){ // pinned setting on and info updated
			NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// A string resource id serves as the fixed notification id, so each call replaces the
			// same notification.
			mNotificationManager.notify(R.string.notification_checkin_status_number, mBuilder.build()); // pushed updated pinned notis
			Log.d(TAG,"NOTIFY:" + settings_prefs.getBoolean("setting_pinned", true) );
		}
		else {
			NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancelling with the same id removes the pinned notification when the setting is off.
			mNotificationManager.cancel(R.string.notification_checkin_status_number);
			Log.d(TAG,"CANCEL:" + settings_prefs.getBoolean("setting_pinned", true) );
		}
	}
	
	/*
	 * AsyncTask - post batch check-in update
	 */
	private class PostCheckIns extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Uploads the queued check-ins as one batch. Each row is reverse-geocoded first, and the
		 * stored row is updated with the address before the upload is sent.
		 */
		protected static final String TAG = "post-check-ins";
		private Context context;
		/**
		 * fail is set for any upload or parse failure. PostCheckIns.onPostExecute then stores the
		 * current location offline instead of posting it.
		 */
		private boolean fail = false;
		/**
		 * Once set, this stops the loop, and the whole batch is not sent.
		 */
		private boolean geo_fail = false;
		/**
		 * These hold the address and updated time of the last row processed, which after the
		 * reversal in onReceive is the last element of the list.
		 */
		private String lastCheckinAddress = "";
		private long lastCheckinUpdatedTime = 0;
		/**
		 * Total number of queued rows when the task was created, used to report how many were not
		 * in the list.
		 */
		private int totalCount = 0;
		private ArrayList<CheckIn> list;
		private Tracker mTracker;
		private SharedPreferences token_prefs;
		private SharedPreferences pinned_notis_info_prefs;
		
		/**
		 * The analytics tracker is created here, on the calling thread, before the task runs.
		 */
		public PostCheckIns(Context context, ArrayList<CheckIn> list, int totalCount) {
			this.context = context;
			this.list = list;
			this.totalCount = totalCount;
			
			/* Google Analytics - initiate tracker */
			mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics_global_config);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// This reassigns the receiver's shared config_prefs field rather than a task-local
			// one.
			config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			token_prefs = context.getSharedPreferences("token", Context.MODE_PRIVATE);
			pinned_notis_info_prefs = context.getSharedPreferences("pinned_notification_info", Context.MODE_PRIVATE);

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The queue is checked again on the worker thread. When it is empty nothing is sent
			// and fail stays false, so onPostExecute continues as after a success.
			if(db.getOfflineCheckIn().size() > 0) {
				// The endpoint base comes from "url_prefix" in the config, with a built-in
				// default.
				HttpPost postBatch = new HttpPost(config_prefs.getString("url_prefix", "https://api.checkin-service.example/V.0.3.3/") + "checkin/locations");
				HttpParams httpParameters = new BasicHttpParams();
				// The connection timeout is configured in seconds. The default "10" becomes 10000
				// ms, while the socket timeout is fixed at 20 s.
				int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"),10) * 1000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient client = new DefaultHttpClient(httpParameters);

				JSONObject json = new JSONObject();
				try {
					JSONArray jsonArray =new JSONArray();

					for (int i = 0; i < list.size(); i++) {
						Log.d(TAG, "index : " + i);

						JSONObject jsonObj = new JSONObject();
						// Every row is sent with flag 1, whatever flag started this receiver.
						jsonObj.put("flag", 1);  // flag will always be 1 in batch-checkin So just hard code it instead use get from database
						jsonObj.put("latitude", list.get(i).getLatitude());
						jsonObj.put("longitude", list.get(i).getLongitude());

						/* reverse geocode the location */
						List<String> addList = new ArrayList<String>();
						String route = "";
						String sublocality = "";
						String city = "";
						String state = "";
						String country = "";
						String address = "";

						try {
							// The platform Geocoder is tried first and asked for at most one
							// result per coordinate.
							Geocoder gCoder = new Geocoder(context, Locale.getDefault());
							List<Address> addresses = gCoder.getFromLocation(list.get(i).getLatitude(), list.get(i).getLongitude(), 1);
							if(addresses != null && addresses.size() > 0) {
								Address addr = addresses.get(0);
								route = addr.getThoroughfare();		// may be null when there is no street name
								sublocality = addr.getSubLocality();
								city = addr.getLocality();
								state = addr.getAdminArea();
								country = addr.getCountryName();
								Log.d(TAG, "Geocoder: " + route + ' ' + sublocality + ' ' + city + ' ' + state + ' ' + country);

								// Null parts, for example a missing street name, become empty
								// strings, so the later equals checks and the join are safe.
								if(route == null)
									route = "";
								if(sublocality == null)
									sublocality = "";
								if(city == null)
									city = "";
								if(state == null)
									state = "";
								if(country == null)
									country = "";
							}
							else {
								// An empty Geocoder result is thrown as an exception so that it
								// falls into the same web-service fallback as a Geocoder failure.
								throw new NullPointerException();
							}
						}

						catch(Exception e){
							// The parts are reset because the Geocoder may have filled some of
							// them before it failed.
							route = "";
							sublocality = "";
							city = "";
							state = "";
							country = "";
							Log.d(TAG, "Exception in Geocoder - " + e.getMessage());
							// The fallback queries the geocoding web service at the "MAPS_API_URL"
							// prefix. Locale.ENGLISH keeps the decimal separator a dot in the
							// coordinates.
							String geoCode = String.format(Locale.ENGLISH, config_prefs.getString(model.Const.MAPS_API_URL, "http://maps.googleapis.com/maps/api/") + "geocode/json?latlng=%1$f,%2$f&sensor=false", list.get(i).getLatitude(), list.get(i).getLongitude());
							HttpGet httpGet = new HttpGet(geoCode);
							StringBuilder stringBuilder = new StringBuilder();
							// An IOException here is not caught by this catch block. It reaches
							// the outer IOException handler, sets fail and skips the whole batch.
							HttpResponse response = client.execute(httpGet);
							HttpEntity entity = response.getEntity();
							InputStream stream = entity.getContent();
							int b;
							// Each byte is appended as one char in the range 0 to 255, so the text
							// is still raw bytes at this point.
							while ((b = stream.read()) != -1) {
								stringBuilder.append((char) b);
							}

							// getBytes("ISO-8859-1") turns those chars back into the original
							// bytes, which are then decoded as UTF-8. This makes multi-byte names
							// come out correctly.
							JSONObject jsonObject = new JSONObject(new String(stringBuilder.toString().getBytes("ISO-8859-1"), "UTF-8"));
							// Only the first result is read. ZERO_RESULTS leaves every part empty
							// but keeps the batch going, and any other non-OK status marks the
							// batch as failed.
							if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
								JSONArray results = jsonObject.getJSONArray("results");
								JSONObject result = results.getJSONObject(0);
								JSONArray add_components = result.getJSONArray("address_components");

								// A component counts as political if any of its types is
								// "political", and it is sorted by its first type only.
								for (int i2 = 0; i2 < add_components.length(); i2++) {
									JSONObject add = add_components.getJSONObject(i2);
									JSONArray types = add.getJSONArray("types");
									boolean isPolitical = false;
									for (int j = 0; j < types.length(); j++) {
										if (types.getString(j).equals("political")) {
											isPolitical = true;
											break;
										}
									}
									// A non-political component fills route only when its first
									// type is "route" and route is still empty.
									if (!isPolitical) {
										if (types.getString(0).equals("route")) {
											if (route.equals("")) {
												route = add.getString("short_name");
											}
										}
									} else {
										// Political components fill state, country and city. A
										// premise fills route only if it is still empty, and the
										// first other non-administrative component fills
										// sublocality.
										if (types.getString(0).equals("administrative_area_level_1")) {
											state = add.getString("short_name");
										} else if (types.getString(0).equals("country")) {
											country = add.getString("short_name");
										} else if (types.getString(0).equals("premise") && route.equals("")) {
											route = add.getString("short_name");
										} else if (types.getString(0).equals("locality")) {
											city = add.getString("short_name");
										} else if (!types.getString(0).startsWith("administrative_area") && sublocality.equals("")) {
											sublocality = add.getString("short_name");
										}
									}
								}
								Log.d(TAG, "Google Map API: " + route + ' ' + sublocality + ' ' + city + ' ' + state + ' ' + country);
							}
							else if (!"ZERO_RESULTS".equalsIgnoreCase(jsonObject.getString("status"))) {
								geo_fail = true;
							}
						}

						// When geocoding did not fail, the row is updated locally, added to the
						// batch and recorded as the latest row.
						if(geo_fail == false) {
							if(!route.equals("")) {
								addList.add(route);
							}
							if(!sublocality.equals("")) {
								addList.add(sublocality);
							}

							// The display address joins route and sublocality. For example, "A St"
							// and "B" give "A St, B", sublocality alone gives "B", and neither
							// gives an empty string.
							address = TextUtils.join(", ", addList);

							// The stored row is found by its created time and gets the resolved
							// address even if the upload later fails.
							db.update_checkin_address(list.get(i).getCreated(), address, route, sublocality, city, state, country);
							// The last row's address is written to the "location" preferences, so
							// the single post that follows the batch sends it.
							if(i==list.size()-1) {
								Log.d(TAG, "post-checkins get address: " + address + ' ' + route + ' ' + sublocality + ' ' + city + ' ' + state + ' ' + country);
								SharedPreferences.Editor edit = loc_prefs.edit();
								edit.putString("address", address);
								edit.putString("route", route);
								edit.putString("sublocality", sublocality);
								edit.putString("city", city);
								edit.putString("state", state);
								edit.putString("country", country);
								edit.commit();
							}

							jsonObj.put("address", address);
							jsonObj.put("route", route);
							jsonObj.put("sublocality", sublocality);
							jsonObj.put("city", city);
							jsonObj.put("state", state);
							jsonObj.put("country", country);
							jsonObj.put("msg", mContext.getResources().getString(R.string.no_available_action));
							jsonObj.put("batteryLevel", list.get(i).getBattery_level());
							jsonObj.put("accuracy", list.get(i).getAccuracy());
							jsonObj.put("networkSignal", list.get(i).getNetwork_signal());
							jsonObj.put("gpsStatus", list.get(i).getGps_status());
							jsonObj.put("wifiStatus", list.get(i).getInternet_status());
							jsonObj.put("created", list.get(i).getCreated());
							jsonObj.put("updated", list.get(i).getUpdated());
							jsonArray.put(jsonObj);

							//keep the checkin with latest updated_timestamp from batch checkin
							lastCheckinAddress = address;
							// Because the rows were reversed, this ends as the updated time of the
							// list's last element.
							lastCheckinUpdatedTime = list.get(i).getUpdated();
						}
						else {
							// A geocoding failure stops the loop. Rows already processed keep
							// their updated address but are not uploaded.
							break;
						}
					}

					// The payload is {"checkins":[...]}, sent with the uid, access token and app
					// version headers.
					if(geo_fail == false) {
						json.put("checkins", jsonArray);

						postBatch.setHeader("Content-type", "application/json");
                        postBatch.setHeader("uid", user_prefs.getString("uid", ""));
                        postBatch.setHeader("access-token", token_prefs.getString("accessToken", ""));
						postBatch.setHeader("app-version", AppInfo.getVersion(mContext));
						// The payload is encoded as UTF-8, so non-ASCII address text survives.
						StringEntity params = new StringEntity(json.toString(), "UTF-8");
						postBatch.setEntity(params);

						Log.d(TAG, user_prefs.getString("uid", ""));
						Log.d(TAG, AppInfo.getVersion(mContext));
						Log.d(TAG, json.toString());

						// The response body is read line by line and parsed as JSON. A missing
						// "code" key throws JSONException, which sets fail.
						HttpResponse response = client.execute(postBatch);
						//Output the Json data
						if (response != null) {
							InputStream is = response.getEntity().getContent(); //Get the data in the entity
							BufferedReader reader = new BufferedReader(new InputStreamReader(is));
							StringBuilder sb = new StringBuilder();
							String line = null;
							try {
								while ((line = reader.readLine()) != null) {
									sb.append(line + "\n");
								}
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									is.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							Log.d(TAG, sb.toString());

							String result = sb.toString().trim();
							JSONObject jObject = new JSONObject(result);
							// A code of "0" means success and clears the queue. Any other code
							// leaves the queue for the next batch.
							if(jObject.getString("code").equals("0")) {

								// Example: with a totalCount of 120 and a list of 100 rows, 20 are
								// reported as discarded. A list at least as large as the count
								// reports 0.
								int diff = 0;
								if(list.size() >= totalCount)
									diff = 0;
								else
									diff = totalCount - list.size();
								mTracker.send(new HitBuilders.EventBuilder()
										.setCategory("Location")
										.setAction("Batch Checkin")
										.setLabel(LogMessageBuilder.buildLogString(user_prefs.getString("uid", ""),
												context.getResources().getString(R.string.logging_batch_checkins) + " "
														+ list.size() + "  "
														+ context.getResources().getString(R.string.logging_batch_discarded) + " "
														+ diff))
										.setCustomDimension(1, user_prefs.getString("uid", ""))
										.build());
			
								// Rows are marked as sent and the offline queue is deleted, all in
								// one success path.
								db.update_checkin_flag();
								db.delete_offline_checkin();


								//After successful batch checkin, also store the checkin with the latest updated timestamp as latest checkin for pinned notification later usage
								if( pinned_notis_info_prefs.edit().putLong("last_online_time", lastCheckinUpdatedTime).commit() ){
									// The last row of the batch becomes the pinned notification's
									// last online record.
									if(pinned_notis_info_prefs.edit().putString("last_online_address", lastCheckinAddress).commit() ){
										Log.d(TAG, "Done stored last checkin address and time from batch checkin to shared preference."+ lastCheckinUpdatedTime+" "+lastCheckinAddress );
									}
								}
							}
							else {
								fail = true;
							}
						}
						else {
							fail = true;
						}
					}
					else {
						fail = true;
					}
				}
				catch(SocketTimeoutException e) {
					// Timeouts, protocol errors, I/O errors and JSON errors all end as fail. The
					// catches are ordered from the most specific exception to IOException.
					Log.d(TAG, "Batch checkin failed: " + e.toString());
					fail=true;
				}
				catch (ClientProtocolException e) {
					Log.d(TAG, "Batch checkin failed: " + e.toString());
					fail=true;
				}
				catch (IOException e) {
					Log.d(TAG, "Batch checkin failed: " + e.toString());
					fail=true;
				}
				catch (JSONException e) {
					Log.d(TAG, "Batch checkin failed: " + e.toString());
					fail=true;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			
			// For any flag except 5, the current location is posted only after a successful batch
			// and only if an address is known. Otherwise it is queued offline.
			if(flag != 5) {
				if(fail == false && !loc_prefs.getString("address", "").equals("")) {
					new PostCheckIn(context).execute();
				}
				else {
					addToCheckInDB(false);
				}
			}
		}
	}
	
	/*
	 * AsyncTask - post single check-in and notification
	 */
	private class PostCheckIn extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Posts the current location as one check-in. After a successful post it records the row
		 * locally and, for flags 2 and 3, sends a local notification to this app.
		 */
		protected static final String TAG = "post-check-in";
		private Context context;
		private ArrayList<User> userList = new ArrayList<User>();
		/**
		 * fail is set by every error and by every server code other than "0". onPostExecute uses
		 * it to choose between offline queueing and failure feedback.
		 */
		private boolean fail = false;
		private SharedPreferences token_prefs;
		
		public PostCheckIn(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This reassigns the receiver's shared preference fields, which PostCheckIns and
			// addToCheckInDB also use.
			loc_prefs = context.getSharedPreferences("location", Context.MODE_PRIVATE);
			config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			token_prefs = context.getSharedPreferences("token", Context.MODE_PRIVATE);
			
			/* retrieve user info */
			String json = user_prefs.getString("client", "");
			// The stored "client" JSON is parsed only when present. Otherwise userList stays
			// empty.
			if(!json.equals("")) {
				Gson gson = new Gson();
		        Type type = new TypeToken<ArrayList<User>>(){}.getType();
		        userList = gson.fromJson(json, type);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			HttpPost postSingle = new HttpPost(config_prefs.getString("url_prefix", "https://api.checkin-service.example/V.0.3.3/") + "checkin/location");
	        HttpParams httpParameters = new BasicHttpParams();
	        // The timeouts are the same as in the batch post: the configured seconds times 1000 to
	        // connect, and a fixed 20 s for the socket.
	        int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"),10) * 1000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        int timeoutSocket = 20000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	        HttpClient client = new DefaultHttpClient(httpParameters);
			
			JSONObject json = new JSONObject();
			DeviceUtil device = new DeviceUtil(context);
			// The coordinates are stored as floats and are widened to double for the JSON payload.
			Double latitude = (double) loc_prefs.getFloat("latitude", 0);
			Double longitude = (double) loc_prefs.getFloat("longitude", 0);
			SharedPreferences.Editor edit = loc_prefs.edit();
			// gps_status and wifi_status are refreshed and committed before they are read below.
			// wifi_status is 1 only when getConnectivityStatus returns 1.
			edit.putInt("gps_status", device.isGPSEnabled());
			if(NetworkUtil.getConnectivityStatus(context) != 1) {
				edit.putInt("wifi_status", 0);
			}
			else {
				edit.putInt("wifi_status", 1);
			}
			edit.commit();

			try {
				// Updates of an existing location send the receiver's flag unchanged. Only new
				// locations can be sent with flag 4.
				if(loc_prefs.getBoolean("update_only", false) == true) {
					Log.d(TAG, "update only");
					json.put("flag", flag);
				}
				else {
					Log.d(TAG, "insert only");
					/* flag 4 marks the first post of a newly created auto check-in location */
					if(flag == 1 && loc_prefs.getLong("created", 0) != loc_prefs.getLong("last_inserted_time", 0)) {
						// last_flag_4_time ensures each created time is sent with flag 4 at most
						// once, even across retries. For example, with created 1000 and both saved
						// times at 900, flag 4 is sent and 1000 is saved; a retry then sends 1.
						if(loc_prefs.getLong("created", 0) != loc_prefs.getLong("last_flag_4_time", 0)) {
							json.put("flag", 4);
							loc_prefs.edit().putLong("last_flag_4_time", loc_prefs.getLong("created", 0)).commit();
						}
						else {
							json.put("flag", flag);
						}
					}
					else {
						json.put("flag", flag);
					}
				}
				
				json.put("latitude", latitude);
				json.put("longitude", longitude);
				json.put("address", loc_prefs.getString("address", ""));
				json.put("route", loc_prefs.getString("route", ""));
				json.put("sublocality", loc_prefs.getString("sublocality", ""));
				json.put("city", loc_prefs.getString("city", ""));
				json.put("state", loc_prefs.getString("state", ""));
				json.put("country", loc_prefs.getString("country", ""));
				// Only manual check-ins send the user's message. Every other flag sends the
				// default "no action" text.
				if(flag == 2) {
					json.put("msg", loc_prefs.getString("msg", ""));
				}
				else {
					json.put("msg", mContext.getResources().getString(R.string.no_available_action));
				}
				
				json.put("batteryLevel", loc_prefs.getInt("battery_level", 0));
				json.put("accuracy", loc_prefs.getInt("accuracy", 0));
				json.put("networkSignal", loc_prefs.getInt("network_signal", -112));
				json.put("gpsStatus", loc_prefs.getInt("gps_status", 0));
				json.put("wifiStatus", loc_prefs.getInt("wifi_status", 0));
				json.put("created", loc_prefs.getLong("created", 0));
				// The updated time comes from the shared calendar, so it matches the updated time
				// addToCheckInDB writes after success.
				json.put("updated", calendar.getTimeInMillis() / 1000);

				postSingle.setHeader("Content-type", "application/json");
                postSingle.setHeader("uid", user_prefs.getString("uid", ""));
                postSingle.setHeader("access-token", token_prefs.getString("accessToken", ""));
				postSingle.setHeader("app-version", AppInfo.getVersion(mContext));

				StringEntity params = new StringEntity(json.toString(), "UTF-8");
				postSingle.setEntity(params);

                Log.d(TAG, user_prefs.getString("uid", ""));
				Log.d(TAG, AppInfo.getVersion(mContext));
				Log.d(TAG, json.toString());
				
				// client.execute throws on timeouts and I/O errors, which the catch blocks below
				// turn into fail.
				HttpResponse response = client.execute(postSingle);
				//Output the Json data

				if(response != null) {
					InputStream is = response.getEntity().getContent(); //Get the data in the entity
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line = null;
					try {
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					finally {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					Log.d(TAG, sb.toString());

					String result = sb.toString().trim();
					JSONObject jObject = new JSONObject(result);
					// A code of "0" means success. The row is stored locally with checkinFlag
					// true, which also refreshes the notification.
					if(jObject.getString("code").equals("0")) {

						// This runs on the worker thread, so the database write, the notification
						// and the geofence posts all happen before onPostExecute.
						addToCheckInDB(true);

						// After a successful manual post, a JSON payload of type "3" is sent to
						// this app's own push-receive action, so the local push handling shows it
						// as a notification.
						if(flag == 2) {
							/* push notification to client */
							JSONObject jsonObj = new JSONObject();
							try {
								jsonObj.put("type", "3");
								jsonObj.put("uid", "0");
								jsonObj.put("created", calendar.getTimeInMillis() / 1000);
								jsonObj.put("loc_timestamp", loc_prefs.getLong("last_inserted_time", 0));
								jsonObj.put("latitude", loc_prefs.getFloat("latitude", 0));
								jsonObj.put("longitude", loc_prefs.getFloat("longitude", 0));
								jsonObj.put("address", loc_prefs.getString("address", ""));
								jsonObj.put("msg", loc_prefs.getString("msg", ""));
								jsonObj.put("accuracy", loc_prefs.getInt("accuracy", 0));
								jsonObj.put("battery_level", loc_prefs.getInt("battery_level", 0));
								jsonObj.put("network_signal", loc_prefs.getInt("network_signal", -112));
								jsonObj.put("gps_status", loc_prefs.getInt("gps_status", 0));
								jsonObj.put("wifi_status", loc_prefs.getInt("wifi_status", 0));
								jsonObj.put("self", "1");
								jsonObj.put("route", loc_prefs.getString("route", ""));
								jsonObj.put("sublocality", loc_prefs.getString("sublocality", ""));
								jsonObj.put("city", loc_prefs.getString("city", ""));
								jsonObj.put("state", loc_prefs.getString("state", ""));
								jsonObj.put("country", loc_prefs.getString("country", ""));
								
								Log.d(TAG, jsonObj.toString());
							}
							catch(JSONException e) {
								e.printStackTrace();
							}
							
							Intent notification_intent = new Intent();
							notification_intent.setAction("com.google.android.c2dm.intent.RECEIVE");
							notification_intent.setPackage(context.getPackageName());
							notification_intent.putExtra("default", jsonObj.toString());
				   			// setPackage keeps the broadcast inside this app.
				   			context.sendBroadcast(notification_intent);
						}
						else if(flag == 3) {
							/* push notification to client */
							JSONObject jsonObj = new JSONObject();
							try {
								// An SOS uses type "4" and the default message text, then also
								// sends the SOS success broadcast.
								jsonObj.put("type", "4");
								jsonObj.put("uid", "0");
								jsonObj.put("created", calendar.getTimeInMillis() / 1000);
								jsonObj.put("loc_timestamp", loc_prefs.getLong("last_inserted_time", 0));
								jsonObj.put("latitude", loc_prefs.getFloat("latitude", 0));
								jsonObj.put("longitude", loc_prefs.getFloat("longitude", 0));
								jsonObj.put("address", loc_prefs.getString("address", ""));
								jsonObj.put("msg", mContext.getResources().getString(R.string.no_available_action));
								jsonObj.put("accuracy", loc_prefs.getInt("accuracy", 0));
								jsonObj.put("battery_level", loc_prefs.getInt("battery_level", 0));
								jsonObj.put("network_signal", loc_prefs.getInt("network_signal", -112));
								jsonObj.put("gps_status", loc_prefs.getInt("gps_status", 0));
								jsonObj.put("wifi_status", loc_prefs.getInt("wifi_status", 0));
								jsonObj.put("self", "1");
								jsonObj.put("route", loc_prefs.getString("route", ""));
								jsonObj.put("sublocality", loc_prefs.getString("sublocality", ""));
								jsonObj.put("city", loc_prefs.getString("city", ""));
								jsonObj.put("state", loc_prefs.getString("state", ""));
								jsonObj.put("country", loc_prefs.getString("country", ""));
								
								Log.d(TAG, jsonObj.toString());
							}
							catch(JSONException e) {
								e.printStackTrace();
							}
							
							Intent notification_intent = new Intent();
							notification_intent.setAction("com.google.android.c2dm.intent.RECEIVE");
							notification_intent.setPackage(context.getPackageName());
							notification_intent.putExtra("default", jsonObj.toString());
				   			context.sendBroadcast(notification_intent);
				   			
				   			Intent refresh_intent = new Intent("com.bradaren.funa.sos_success");
				   			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
							broadcastManager.sendBroadcast(refresh_intent);
						}
					}
					else if(jObject.getString("code").equals("99")) {	// session expired
						// A code of "99" cancels the repeating location alarm. The intent, request
						// code 9 and target must match the ones used to set that alarm for cancel
						// to find it.
						Log.d(TAG, "Stop auto-checkin alarm.");
						AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
						Intent mIntent = new Intent(mContext, LocationModerator.class);
						PendingIntent mAlarmIntent = PendingIntent.getBroadcast(mContext, 9, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						am.cancel(mAlarmIntent);

						// This case also counts as a failure, so an auto check-in is still queued
						// offline in onPostExecute.
						fail = true;
					}
					else {
						fail = true;
					}
				}
				else {
					fail = true;
				}
	        }
	        catch(SocketTimeoutException e) {
				fail=true;
			}
	        catch (ClientProtocolException e) {
				fail=true;
	        }
	        catch (IOException e) {
				fail=true;
	        }
	        catch(JSONException e) {
				fail=true;
	        }
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// On success only flags 2 and 3 need extra UI feedback, because addToCheckInDB has
			// already run for every flag.
			if(fail == false){
				switch(flag) {
				case 2: // manual check-in
					sendManualCheckinSuccessBroadcast();
					Toast.makeText(context, context.getResources().getString(R.string.checkin_manual_toast, loc_prefs.getString("address", "")), Toast.LENGTH_LONG).show();
					// This overrides the false that addToCheckInDB wrote during doInBackground, so
					// the marker shows that the last post was manual or SOS.
					if(loc_prefs.getBoolean("prev_non_autocheckin", false) == false) {
						if(loc_prefs.edit().putBoolean("prev_non_autocheckin", true).commit()) {
							Log.d(TAG, "set PREV_NON_AUTOCHECKIN true.");
						}
					}
					break;
				case 3: // sos
					Toast.makeText(context, context.getResources().getString(R.string.checkin_sos_toast, loc_prefs.getString("address", "")), Toast.LENGTH_LONG).show();
					if(loc_prefs.getBoolean("prev_non_autocheckin", false) == false) {
						if(loc_prefs.edit().putBoolean("prev_non_autocheckin", true).commit()) {
							Log.d(TAG, "set PREV_NON_AUTOCHECKIN true.");
						}
					}
					break;
				}
			}
			else {
				// On failure, an auto check-in is queued offline, a manual one reports failure,
				// and an SOS shows a toast and the failure broadcast. Other flags do nothing.
				if(flag == 1) {
					addToCheckInDB(false);
				}
				else if(flag == 2) {
					sendManualCheckinFailedBroadcast();
				}
				else if(flag == 3) {
					Toast.makeText(mContext, context.getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
					Intent refresh_intent = new Intent("com.bradaren.funa.sos_failed");
					LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
					broadcastManager.sendBroadcast(refresh_intent);
				}
			}
		}
	}
	
	/**
	 * Listener registered in onReceive; it stores one signal reading and then unregisters itself.
	 */
	public class myPhoneStateListener extends PhoneStateListener {

	    @Override
	    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
	        super.onSignalStrengthsChanged(signalStrength);
	        // 99 is the platform's "unknown" GSM value, and it leaves the stored signal at 0.
	        int signal = 0; 
	        if (signalStrength.getGsmSignalStrength() != 99) {
	        	// Converts the 0 to 31 reading to dBm; for example, 15 gives -113 + 30 = -83.
	        	signal = -113 +2 * signalStrength.getGsmSignalStrength();
	        }
	        loc_prefs.edit().putInt("network_signal", signal).commit();
	        if (telephonyManager != null) {
	        	// Unregistering after the first callback means each broadcast records at most one
	        	// reading.
	        	telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
	        }
	    }
	}
}
