/*
 * Wipes the app's local state for a forced logout once a Google Play services location client
 * connects. logout() only builds and connects the client, and all cleanup runs in onConnected.
 * That method stops the geofence check service and cancels the auto check-in, periodic report and
 * per-member reminder alarms. It then clears the preference files and database, removes the badge,
 * requests geofence removal and sends a local logout broadcast. onResult later disconnects the
 * client; if connecting fails, nothing is cleared.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import model.FunaDB;

import service.CheckDataAlarmReceiver;
import service.CheckGeofenceService;
import service.GeofenceTransitionsIntentService;
import service.LocationModerator;
import service.RemindLocateMemberReceiver;

public class LogoutHelper implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>{
	protected static final String TAG = "check-device-state";
	/**
	 * Kept so onConnected can reach services, alarms and preferences long after the constructor
	 * returns.
	 */
	private Context mContext;
	/**
	 * Created anew by each logout() call; the callbacks below act on whichever client was built
	 * last.
	 */
	private GoogleApiClient mGoogleApiClient;
	private FunaDB db;
	/**
	 * Each handle opens one named private preference file; all are emptied in onConnected, and two
	 * of them first supply the reminder request codes and names to cancel.
	 */
	private SharedPreferences user_prefs,
	location_prefs,
	settings_prefs,
	sampling_prefs,
	geofence_prefs,
	geo_member_settings_server_prefs,
	geo_service_prefs,
	geofence_last_triggered_time,
	geofence_last_triggered_transition,
	geofence_triggered_id,
	geofence_triggered_timestamp,
	geofence_last_check_loc,
	warning_message_prefs,
	locate_member_phone_prefs,
	locate_member_name_prefs,
	locate_member_prefs,
	remind_accept_notis,
	latest_notis_prefs,
	pinned_notis_info_prefs,
	iab_monthly_basic_prefs,
	iab_pending_monthly_basic_prefs,
	checkin_share_state_prefs;
	
	/**
	 * Opens the database helper and every preference file eagerly but changes nothing; no state is
	 * cleared until logout() connects.
	 */
	public LogoutHelper(Context context){
		this.mContext = context;
		db = new FunaDB(mContext);
		user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);//user information
		location_prefs = context.getSharedPreferences("location",Context.MODE_PRIVATE);//present location
		settings_prefs = context.getSharedPreferences("userSettings",Context.MODE_PRIVATE); //setting page
		sampling_prefs = context.getSharedPreferences("sampling",Context.MODE_PRIVATE);
		sampling_prefs = context.getSharedPreferences("sampling",Context.MODE_PRIVATE);//scheduled checkin time
		geofence_prefs = context.getSharedPreferences("geofencesList",Context.MODE_PRIVATE);//geofence places
		geo_member_settings_server_prefs = context.getSharedPreferences("geofence_member_settings_server",Context.MODE_PRIVATE);
		geo_service_prefs = context.getSharedPreferences("geofenceCreation",Context.MODE_PRIVATE);
		geofence_last_triggered_time = context.getSharedPreferences("geofenceLastTriggeredTime",Context.MODE_PRIVATE);
		geofence_last_triggered_transition = context.getSharedPreferences("geofenceLastTriggeredTransition",Context.MODE_PRIVATE);
		geofence_triggered_id = context.getSharedPreferences("geofenceTriggeredId",Context.MODE_PRIVATE);
		geofence_triggered_timestamp = context.getSharedPreferences("geofenceTriggeredTimestamp",Context.MODE_PRIVATE);
		geofence_last_check_loc = context.getSharedPreferences("geofenceLastCheckedLoc",Context.MODE_PRIVATE);
		warning_message_prefs = context.getSharedPreferences("warningMessageFlag",Context.MODE_PRIVATE);
		locate_member_phone_prefs = context.getSharedPreferences("remind_locate_member_phone", Context.MODE_PRIVATE);//save push alarm
		locate_member_name_prefs = context.getSharedPreferences("remind_locate_member_nickname", Context.MODE_PRIVATE);//save push alarm
		locate_member_prefs = context.getSharedPreferences("remind_locate_member", Context.MODE_PRIVATE);//save push alarm
		remind_accept_notis = context.getSharedPreferences("remind_accept_member_pushed_notification",Context.MODE_PRIVATE);//save pushed noti information
		latest_notis_prefs = context.getSharedPreferences("latest_pushed_notification", Context.MODE_PRIVATE);//save notification bar to user current notification
		pinned_notis_info_prefs = context.getSharedPreferences("pinned_notification_info", Context.MODE_PRIVATE); //save notification number
		iab_monthly_basic_prefs =  context.getSharedPreferences("iabMonthlyBasicPackage", Context.MODE_PRIVATE);
		iab_pending_monthly_basic_prefs = context.getSharedPreferences("iabPendingPostMonthlyBasic", Context.MODE_PRIVATE);
		checkin_share_state_prefs = context.getSharedPreferences("checkinShareState", Context.MODE_PRIVATE);
	}
	
	public void logout(){
		mGoogleApiClient = new GoogleApiClient.Builder(mContext)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(LocationServices.API)
		.build();
		// connect() returns at once; the work continues in onConnected or onConnectionFailed, on
		// this object registered as both listeners.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "stop check geofence service");
    	mContext.stopService(new Intent(mContext, CheckGeofenceService.class));
    	
    	// 取消自動報到
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 1, 
				new Intent(mContext, CheckDataAlarmReceiver.class),PendingIntent.FLAG_CANCEL_CURRENT);
		final AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		// AlarmManager.cancel removes an alarm whose PendingIntent matches in request code and
		// intent (target class, action, data) while ignoring extras, so request code 1 and this
		// service target must be the ones used when the auto check-in alarm was set.
		alarmManager.cancel(pendingIntent);
		Log.d(TAG, "Force logout, cancel auto-checkin alarm");
		
		// 取消所有定時回報
		final AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
	    final PendingIntent mAlarmIntent = PendingIntent.getBroadcast(mContext, 9,
        		new Intent(mContext, LocationModerator.class), PendingIntent.FLAG_CANCEL_CURRENT);
	    // Same matching rule: the periodic report alarm is found only through broadcast request
	    // code 9 and the LocationModerator target.
	    am.cancel(mAlarmIntent);
	    
	     //取消所有尋人alarm
	    Map<String,?> allEntries = locate_member_phone_prefs.getAll();
	    // Keys of the phone file are reminder request codes as decimal strings and values are
	    // phone numbers; key "1042" rebuilds the broadcast with request code 1042. This loop must
	    // run before the files are cleared below, or it finds no entries. A non-integer key makes
	    // parseInt throw and ends onConnected before any clearing.
	    for(Map.Entry<String,?> entry : allEntries.entrySet()){
	    	int requestCode = Integer.parseInt(entry.getKey().toString());
	    	// Falls back to "nickname" when the name file lacks this code; the name only goes to
	    	// the log and extras, which play no part in matching.
	    	String name = locate_member_name_prefs.getString(entry.getKey(), "nickname");
	    	String phoneNum = String.valueOf(entry.getValue());
	    	Log.d(TAG, "Cancel Request Code: "+requestCode+" - "+name+" - "+phoneNum);
	    	AlarmManager cancel_manager = (AlarmManager) this.mContext.getSystemService(this.mContext.ALARM_SERVICE);
			Intent cancel_intent = new Intent(this.mContext,RemindLocateMemberReceiver.class);
			// The action counts in intent matching, so it must equal the action used when the
			// reminder was scheduled.
			cancel_intent.setAction("com.bradaren.funa.PUSH_REMINDER");//ALARM ACTION
	        cancel_intent.putExtra("memberPhoneNum", phoneNum);
	        cancel_intent.putExtra("memberName",name);
	        cancel_intent.putExtra("reminderRequestCode",requestCode);
			PendingIntent cancel_pIntent = PendingIntent.getBroadcast(this.mContext, requestCode, cancel_intent, PendingIntent.FLAG_CANCEL_CURRENT);
			cancel_manager.cancel(cancel_pIntent);
	    }
	    
	    //清除所有sharedpreferences
	    if(user_prefs.edit().clear().commit() && location_prefs.edit().clear().commit() && 
				sampling_prefs.edit().clear().commit() && 
				settings_prefs.edit().clear().commit() && geofence_prefs.edit().clear().commit() &&
				geo_member_settings_server_prefs.edit().clear().commit() &&
				geo_service_prefs.edit().clear().commit() && geofence_last_triggered_time.edit().clear().commit() &&
				geofence_last_triggered_transition.edit().clear().commit() && geofence_triggered_id.edit().clear().commit() &&
				geofence_triggered_timestamp.edit().clear().commit() && geofence_last_check_loc.edit().clear().commit() &&
				warning_message_prefs.edit().clear().commit() && locate_member_phone_prefs.edit().clear().commit() &&
				locate_member_name_prefs.edit().clear().commit() && locate_member_prefs.edit().clear().commit() &&
				remind_accept_notis.edit().clear().commit() &&
				latest_notis_prefs.edit().clear().commit() && pinned_notis_info_prefs.edit().clear().commit() &&
				iab_monthly_basic_prefs.edit().clear().commit() && iab_pending_monthly_basic_prefs.edit().clear().commit() &&
				checkin_share_state_prefs.edit().clear().commit()){
			// Logged only if every commit returns true; since && short-circuits, the first commit
			// returning false leaves each later file in the chain uncleared, with no other report.
			Log.d(TAG, "Clear all SharedPreferences successfully due to user forced logout");
		}
	    
	    //清除所有Table
	    db.removeAll();
	    
	    // clear badge
        ShortcutBadger.removeCount(this.mContext);
        
        //取消所有節點
        LocationServices.GeofencingApi.removeGeofences(
                mGoogleApiClient,
                PendingIntent.getService(mContext, 0,
                		new Intent(mContext, GeofenceTransitionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT)
        ).setResultCallback(this); // Result processed in onResult().
	    
	    // Sent right after geofence removal is requested, so receivers may run before onResult
	    // reports the outcome; LocalBroadcastManager delivers it only inside this process.
	    Intent logout_intent = new Intent ("com.bradaren.funa.logout");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
		broadcastManager.sendBroadcast(logout_intent);
	}

	/**
	 * Drops the client on suspension instead of waiting for reconnection; the isConnected guard
	 * makes this a no-op when it is already down.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		if(mGoogleApiClient.isConnected()){
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * On a failed connection onConnected never runs, so no alarm, preference, table or geofence is
	 * touched and the user's data stays in place.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if(mGoogleApiClient.isConnected()){
			mGoogleApiClient.disconnect();
		}
	}
	
    /**
     * Called once geofence removal finishes; the client is disconnected whether removal succeeded
     * or failed, ending the sequence started by logout().
     */
    @Override
    public void onResult(Status status) {
        if (status.isSuccess()) {
            Log.d(TAG,"Geofence deleted success");
        } else {
            // Deletion failed
        	Log.d(TAG,"Geofence deleted failed, status:"+status.getStatusMessage());
        }
        if(mGoogleApiClient.isConnected()){
			mGoogleApiClient.disconnect();
		}
    }
}
