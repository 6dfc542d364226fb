/*
 * Handles incoming push broadcasts whose "default" extra holds a JSON payload, and branches on its
 * numeric type. Most types are saved through FunaDB and then shown as a system notification by
 * postNotification. Types 7, 8 and 10 add, update, stop or delete a geofence with Google Play
 * location services. Geofence work is asynchronous: onReceive records the intended action in
 * geoManageState along with the zone data and connects a GoogleApiClient. onConnected then sends
 * the add or remove request, and onResult saves the zone, posts its status through
 * PostGeofenceStatus and resets the state. For types 1 and 21, UserPicDownloader fetches the
 * sender's picture first and posts the notification when the download ends.
 */
package service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bradaren.funa.R;

import java.io.File;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import library.CustomImageDownloader;
import library.RoundedImageView;

import me.leolin.shortcutbadger.ShortcutBadger;

import model.CheckIn;
import model.FunaDB;
import model.GeofenceMember;
import model.NotificationObj;
import model.User;

import org.json.JSONException;
import org.json.JSONObject;

import util.CreatedGeofenceManager;
import util.ImageStorage;
import util.NetworkUtil;
import util.PostGeofenceStatus;
import util.ReceivedGeofenceManager;

import view.ManualCheckin;
import view.NotificationPage;

/**
 * Implements the connection and result callbacks itself, so a geofence request started in
 * onReceive is finished in onConnected and onResult on the same instance. The zone data and
 * geoManageState must therefore stay in fields until onResult resets the state.
 */
public class ExternalReceiver extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {
	  private static final String TAG = "notification-receiver";
	  private String mAddressOutput = "";
	  protected ArrayList<Geofence> mGeofenceList;
	  private GoogleApiClient mGoogleApiClient;
	  private PendingIntent mGeofencePendingIntent;
	  private ReceivedGeofenceManager mReceivedGeofenceManager;  
	  private String zoneIdToDelete = ""; 
	  /**
	   * Geofence action waiting for the next onConnected and onResult pair: one of the constants
	   * below, or 0 when idle. onResult sets it back to 0 after each request.
	   */
	  private int geoManageState = 0;
	  
	  private Location mLocation;
	  
	  /**
	   * Values for geoManageState. CREATE_GEO and UPDATE_GEO_START_SERVICE both register the
	   * geofence held in mGeofenceList; UPDATE_GEO_STOP_SERVICE and DELETE_GEO remove a registered
	   * zone by its id.
	   */
	  private final static int CREATE_GEO = 1;
	  private final static int UPDATE_GEO_START_SERVICE = 2;
	  private final static int UPDATE_GEO_STOP_SERVICE = 3;
	  private final static int DELETE_GEO = 4; 
	  private final static int STOP_GEO = 5; 
	  
	/**
	 * A single notification object is filled in place by onReceive and later read by
	 * postNotification and UserPicDownloader. Any field a branch does not set keeps whatever the
	 * object already held.
	 */
	private NotificationObj obj = new NotificationObj();
	/**
	 * Check-in record, filled only on the type 3 and 4 path and saved only when the sender is
	 * another member.
	 */
	private CheckIn rec = new CheckIn();
	private Context mContext;

	private FunaDB db;
	private ArrayList<User> memberList = new ArrayList<User>();
	private ArrayList<User> userList = new ArrayList<User>();
	private SharedPreferences user_prefs, settings_prefs, config_prefs,
			latest_notis_prefs,remind_accept_notis;
	private SharedPreferences geofence_triggered_id;
	private SharedPreferences geofence_triggered_timestamp;
	private SharedPreferences geofence_last_check_loc;

	private Calendar calendar;

	/**
	 * Zone parsed from a type 7 or 8 payload. onConnected and onResult read its id, and onResult
	 * saves it through ReceivedGeofenceManager.
	 */
	private model.Geofence receivedGeofence; 
	private ArrayList<GeofenceMember> receivedAlertSettings;

	private ImageLoader imageLoader;

	@Override
	public void onReceive(final Context context, Intent intent) {
		user_prefs = context.getSharedPreferences("Users", 0);
		config_prefs = context.getSharedPreferences("config", 0);
		settings_prefs = context.getSharedPreferences("userSettings", 0);
		latest_notis_prefs = context.getSharedPreferences("latest_pushed_notification", 0);
		remind_accept_notis = context.getSharedPreferences("remind_accept_member_pushed_notification", 0);
	    calendar = Calendar.getInstance();
	    mContext = context; 
	    // Cleared so that getGeofencePendingIntent builds a new PendingIntent for this broadcast.
	    mGeofencePendingIntent = null; 
	    mGeofenceList = new ArrayList<Geofence>();
	    
		// initial universal image loader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.imageDownloader(
						new CustomImageDownloader(context, 5 * 1000, 5 * 1000))
				.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		
	    // The client is built here but not connected. Only the geofence branches call connect(),
	    // which leads to onConnected or onConnectionFailed.
	    mGoogleApiClient = new GoogleApiClient.Builder(context)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();
	    
		// Nothing is handled unless the intent exists and the stored "client" string is non-empty.
		// With an empty value the broadcast is ignored entirely.
		if (intent != null && !user_prefs.getString("client", "").equals("")) {
			Bundle extras = intent.getExtras();
			this.db = new FunaDB(context);
			memberList = this.db.get_members();

			// Every extra key is visited, but only "default" is read, as a JSON payload; all other
			// extras are ignored.
			for (String key : extras.keySet()) {
				if (key.equals("default")) {
					String line = extras.getString("default");					
					Log.d(TAG, line);

					try {
						JSONObject jObject = new JSONObject(line);
						// The type arrives as a string, is parsed to an int, and picks the branch
						// below.
						int type = Integer.parseInt(jObject.getString("type"));

						if (type == 23) {
							// The sender's name comes from the local member table by the payload
							// uid; the saved notification keeps type 23.
							String from = db.get_member(jObject.getLong("uid"))
									.getFname();
							this.obj.setType(type);
							this.obj.setFrom(from);
							this.obj.setUid(jObject.getLong("uid"));
							this.obj.setCreated(jObject.getLong("created"));
							db.add_notifications(this.obj);
							this.postNotification(context, this.obj.getType());

						} else if (type == 12) {
							Log.d(TAG, "Type 12, changed to type 13 in local");
							
							// Push type 12 as 13  
							this.obj.setType(13);
							this.obj.setMsg(jObject.getString("message"));
							this.obj.setCreated(jObject.getLong("created"));
							this.db.add_notifications(obj);
							this.postNotification(context, this.obj.getType());
							
						} else if (type == 11){
							Log.d(TAG, "Type 11, changed to type 12 in local");
							
							// Convert type 11 to 12 
							this.obj.setType(12);
							this.obj.setMsg(jObject.getString("message"));
							this.obj.setCreated(jObject.getLong("created"));
							this.db.add_notifications(obj);
							this.postNotification(context, this.obj.getType());
						} else if (type == 10){
							// Delete geofence from sharepreferences and stop geofence maps service.
							geoManageState = DELETE_GEO; 
							// The zone is removed from local storage first. connect() then leads
							// onConnected to remove the registered geofence with the same id, and
							// onResult clears that zone's trigger-tracking preferences.
							zoneIdToDelete = jObject.getString("zid");
							mReceivedGeofenceManager = new ReceivedGeofenceManager(mContext);
							mReceivedGeofenceManager.deleteGeofence(zoneIdToDelete); 
							mGoogleApiClient.connect(); 
						} else if (type == 9){
							Log.d(TAG, "Type 9");
							// The sender comes from "muid", and the zone name is looked up by
							// "zid" among the geofences kept by CreatedGeofenceManager.
							String from = db.get_member(jObject.getLong("muid")).getFname();
							CreatedGeofenceManager mCreatedGeofenceManager = new CreatedGeofenceManager(context);
							this.obj.setFrom(from);
							this.obj.setUid(jObject.getLong("muid"));
							this.obj.setCreated(jObject.getLong("timestamp"));
							this.obj.setAddress(mCreatedGeofenceManager.getGeofence(jObject.getString("zid")).getZoneName());
							// Only a one-sided alert picks a type. If both flags are 1 or both are
							// 0, obj keeps its default type, which has no notification, so nothing
							// is stored or posted.
							if (jObject.getInt("alertArrived") == 1 && jObject.getInt("alertLeft") == 0){
								this.obj.setType(9);
							}else if (jObject.getInt("alertArrived") == 0 && jObject.getInt("alertLeft") == 1){
								this.obj.setType(11);
							}
							if (this.obj.getType() == 9 || this.obj.getType() == 11){
								db.add_notifications(this.obj);
								this.postNotification(context, this.obj.getType());
							}
							
						} else if (type == 7 || type == 8){
							// A new zone and settings list are built for each type 7 or 8 payload;
							// onConnected and onResult read them later.
							this.receivedGeofence = new model.Geofence(); 
							this.receivedAlertSettings = new ArrayList<GeofenceMember>(); 
							this.receivedGeofence.setZoneId(jObject.getString("zid"));
							this.receivedGeofence.setZoneLatitude(jObject.getDouble("latitude"));
							this.receivedGeofence.setZoneLongitude(jObject.getDouble("longitude"));
							this.receivedGeofence.setZoneRadius(jObject.getDouble("radius"));
							// Only the four 0/1 flag pairs are matched. Any other pair, such as
							// arrived 1 with left 2, falls to the last branch and gives (false,
							// false).
							if (jObject.getInt("alertArrived") == 1 && jObject.getInt("alertLeft") == 1){
								this.receivedAlertSettings.add(new GeofenceMember(0, true, true));
							}else if (jObject.getInt("alertArrived") == 1 && jObject.getInt("alertLeft") == 0){
								this.receivedAlertSettings.add(new GeofenceMember(0, true, false));
							}else if (jObject.getInt("alertArrived") == 0 && jObject.getInt("alertLeft") == 1){
								this.receivedAlertSettings.add(new GeofenceMember(0, false, true));
							}else{
								this.receivedAlertSettings.add(new GeofenceMember(0, false, false));
							}
	
							this.receivedGeofence.setZoneMembers(this.receivedAlertSettings);  
							
							// At least one alert flag is 1, so the geofence gets a transition
							// type. The request is built now but sent only after the client
							// connects.
							if ((type == 7 || type == 8) && (jObject.getInt("alertArrived") == 1 || jObject.getInt("alertLeft") == 1)){
								
								if (type == 7){
									Log.d(TAG, "attempt to start geofence service for new created geofence");
									geoManageState = CREATE_GEO; 
								}else if (type == 8){
									Log.d(TAG, "attempt to start geofence service for updated geofence");
									geoManageState = UPDATE_GEO_START_SERVICE;
								}
								
								// generateGeofence replaces mGeofenceList with this single zone,
								// and onConnected passes that list to addGeofences.
								generateGeofence(	jObject.getString("zid"), 
													 jObject.getDouble("latitude"), 
													 jObject.getDouble("longitude"), 
													 (float) jObject.getDouble("radius"), 
													 jObject.getInt("alertArrived"), 
													 jObject.getInt("alertLeft"));
								// With location_reporting false, no connection is made.
								// onConnected and onResult then never run for this payload, and
								// the zone is neither registered nor saved here.
								if(user_prefs.getBoolean("location_reporting", true)){
									mGoogleApiClient.connect(); 
									Log.d(TAG, "Start Google Api Client connection");
								}
							}else if (type == 8 && (jObject.getInt("alertArrived") == 0 && jObject.getInt("alertLeft") == 0)){
								Log.d(TAG, "attempt to stop geofence service for updated geofence");
								geoManageState = UPDATE_GEO_STOP_SERVICE;
								mGoogleApiClient.connect();
							}else{
								// Reached when neither alert flag is 1 and the stop branch above
								// did not match, for example a type 7 payload with both flags 0.
								// The zone is stored but never registered, and status 2 is posted
								// at once without any connection.
								Log.d(TAG, "store geofence data into share preference without start geofence service");
								mReceivedGeofenceManager = new ReceivedGeofenceManager(mContext); 
								mReceivedGeofenceManager.addGeofence(this.receivedGeofence);
								new PostGeofenceStatus(mContext, 2, "STOPPED DUE TO NO ALERT SETTINGS", this.receivedGeofence.getZoneId()).execute(); 
							}								
	
						} else {
							// An empty "uid" string leaves uid at 0 instead of failing to parse.
							int uid = 0;
							if (!jObject.getString("uid").equals("")) {
								uid = Integer.parseInt(jObject.getString("uid"));
							}
							jObject.getString("created");
							this.obj.setType(type);
							this.obj.setUid(uid);
							this.obj.setCreated(jObject.getLong("created"));
						
							// Only the presence of the "self" key matters; its value is never
							// read.
							if (jObject.has("self")) {
								this.obj.setSelf(true);
							} else {
								this.obj.setSelf(false);
							}

							if (type == 5) {
								// Non-short-circuit |: delete_checkins is called even
								// when delete_members returns true.
								if (this.db								
										.delete_members(jObject
												.getString("uid"))
										| this.db
												.delete_checkins(jObject
														.getString("uid"))) {
									// Runs when either deletion reports true. The dock receives
									// the uid of the member to drop before the notification is
									// saved and shown.
									Log.d(TAG, "delete local db notif");
									Intent refresh_intent = new Intent(
											"update_dock");
									refresh_intent.putExtra("delete_member_id",
											jObject.getString("uid"));
									LocalBroadcastManager broadcastManager = LocalBroadcastManager
											.getInstance(context);
									broadcastManager
											.sendBroadcast(refresh_intent);

									String from = db.get_member(uid).getFname();
									// Save uid and name into DB
									this.obj.setFrom(from);
									db.add_notifications(this.obj);
									this.postNotification(context, type);
								}

							} else if (type == 3 || type == 4 || type == 6) {
								double latitude;
								double longitude;
								long loc_timestamp = 0;
								// For another member, the name is found by scanning memberList. A
								// later match overwrites an earlier one, and no match leaves the
								// name unset. A type 6 payload from another member has no
								// loc_timestamp, so that value stays 0.
								if (!this.obj.isSelf()) {
									for (User member : memberList) {
										if (member.getUid() == uid) {
											this.obj.setFrom(member.getFname());
										}
									}

									if (type != 6)
										loc_timestamp = jObject
												.getLong("loc_timestamp");
								} else {
									
									// Payloads about the device user always read loc_timestamp,
									// type 6 included, and show the localized "myself" label as
									// the sender.
									this.obj.setFrom(context.getResources().getString(R.string.notification_myself));
									
									loc_timestamp = jObject
											.getLong("loc_timestamp");
								}

								latitude = Double.parseDouble(jObject
										.getString("latitude"));
								longitude = Double.parseDouble(jObject
										.getString("longitude"));
								this.obj.setLatitude(latitude);
								this.obj.setLongitude(longitude);
								this.obj.setRoute(jObject.getString("route"));
								this.obj.setSublocality(jObject
										.getString("sublocality"));
								this.obj.setCity(jObject.getString("city"));
								this.obj.setState(jObject.getString("state"));
								this.obj.setCountry(jObject
										.getString("country"));
								this.obj.setMsg(jObject.getString("msg"));

								/* checkin + sos */
								if (type != 6) {
									// Types 3 and 4 copy the payload into the CheckIn record. Its
									// numeric fields arrive as strings and are parsed here.
									this.obj.setLoc_time(loc_timestamp);
									rec.setUid(Integer.parseInt(jObject
											.getString("uid")));
									rec.setLatitude(Double.parseDouble(jObject
											.getString("latitude")));
									rec.setLongitude(Double.parseDouble(jObject
											.getString("longitude")));
									rec.setAddress(jObject
											.getString("address"));
									rec.setAccuracy(Integer
											.parseInt(jObject
													.getString("accuracy")));
									rec.setBattery_level(Integer
											.parseInt(jObject
													.getString("battery_level")));
									rec.setMsg(jObject.getString("msg"));
									String network_signal = jObject
											.getString("network_signal");
									// When a field holds the text "null", a fixed default is used,
									// because Integer.parseInt cannot parse it. The GPS and wifi
									// status fields below follow the same rule with 0.
									if (network_signal.equals("null")) {
										rec.setNetwork_signal(-112);
									} else {
										rec.setNetwork_signal(Integer
												.parseInt(network_signal));
									}
									String gps_status = jObject
											.getString("gps_status");
									if (gps_status.equals("null")) {
										rec.setGps_status(0);
									} else {
										rec.setGps_status(Integer
												.parseInt(gps_status));
									}
									String internet_status = jObject
											.getString("wifi_status");
									if (internet_status.equals("null")) {
										rec.setInternet_status(0);
									} else {
										rec.setInternet_status(Integer
												.parseInt(internet_status));
									}

									// The check-in's created time is the location timestamp, while
									// its updated time is the notification's created time.
									rec.setCreated(this.obj.getLoc_time());
									rec.setUpdated(this.obj.getCreated());
									// other fields in declared in check-in
									// object
									rec.setRoute(this.obj.getRoute());
									rec.setSublocality(this.obj
											.getSublocality());
									rec.setCity(this.obj.getCity());
									rec.setState(this.obj.getState());
									rec.setCountry(this.obj.getCountry());
								}

								this.obj.setAddress(jObject
										.getString("address"));

								// save notification to db
								this.db.add_notifications(obj);

								/* checkin + sos */
								if (obj.getType() != 6 && !obj.isSelf()) {
									ArrayList<CheckIn> list = new ArrayList<CheckIn>();
									list.add(rec);
									this.db.add_checkins(list);
								}
								this.postNotification(context,
										this.obj.getType());

							} else if (type == 2) { // accepted friend request
								Log.d(TAG, "accepted request");
								String from = jObject.getString("name");

								this.obj.setFrom(from);
								db.updateDisplayStatus(this.obj.getUid(), false);
								db.add_request_notifications(obj);
								long acceptedTime = jObject.getLong("acceptedTime");
								
								String appVersion = "1.0.0";
								if(!jObject.isNull("appVersion") && !"".equals(jObject.getString("appVersion"))){
									appVersion = jObject.getString("appVersion");
								}				
								
								Log.d(TAG, "appVersion:" + appVersion);
								
								// The && short-circuits, so the app version is written only if the
								// accepted-time update returns true. The log line needs both
								// updates to succeed.
								if (db.update_member_accepted_time(this.obj.getUid(), acceptedTime) &&
									db.update_member_app_version(this.obj.getUid(), appVersion))
								{									
									Log.d(TAG, "Friend request has been approved, acceptedTime and appVersion updated.");
								}
								// For type 2, postNotification also updates the member's state and
								// refreshes the dock and the member list.
								this.postNotification(context, type);

							} else if (type == 1 || type == 21) {
								// received friend request
								Log.d(TAG, "friend request");
								// The sender is shown as "name (msisdn)". msg holds the picture
								// file name, which postNotification cases 1 and 21 load as the
								// large icon.
								String from = jObject.getString("name") + " ("
										+ jObject.getString("msisdn") + ")";
								this.obj.setFrom(from);
								this.obj.setMsg(jObject.getString("pic"));
								// Goes ahead only when both checks pass; otherwise nothing is
								// stored, downloaded or shown for this request.
								if (db.checkIsNotValidAcceptedMember(this.obj.getUid()) 
										&& db.checkNonExistingOrOutdatedRequest(this.obj.getUid(), this.obj.getCreated()))
								{
									db.updateDisplayStatus(this.obj.getUid(), false);
									// Saved as type 1, but UserPicDownloader still gets the
									// original type. A type 21 payload therefore shows the
									// reminder layout and its per-second id, while the saved row
									// reads as type 1.
									if (type == 21) {
										this.obj.setType(1);
									}
									db.add_request_notifications(obj);
									// download user pic and send notification
									new UserPicDownloader(this.obj.getUid(),
											jObject.getString("pic"), type)
											.execute();
								}
							}			
						}
						
						
					} catch (JSONException e) {
						// A missing or malformed field stops this payload's handling at that
						// point; steps already done are not undone.
						e.printStackTrace();
					}
				}
			}

		}

	}

	/**
	 * Builds and shows the system notification for type from the fields of obj, which the caller
	 * must fill first. The launcher badge is set to the unread count. The large icon is the
	 * sender's stored picture unless the type overrides it. Sound, vibration and whether anything
	 * is shown at all follow userSettings. The notification id decides replacement: most types
	 * share one fixed id, so a new notification replaces the previous one, while types 21 and 23
	 * use a per-second id.
	 */
	public void postNotification(Context context, int type) {
		
		// A negative count leaves the badge as it was.
		int badgeCount = this.db.getUnreadNotificationCount(0);
		if (badgeCount >= 0)
			ShortcutBadger.applyCount(context, badgeCount);

		// 50 dp converted to pixels for this screen; used as the size of the round large icon.
		int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
		// Loaded from the local image store by the sender's stored picture name. If this yields
		// null, types other than 1 and 21 show no large icon.
		Bitmap userIcon = imageLoader.loadImageSync("file://"
				+ ImageStorage.getImagePath(db.getMemberPic(this.obj.getUid())));
		Log.d(TAG, "member picture:" + db.getMemberPic(this.obj.getUid()));
		NotificationCompat.Builder mBuilder = null;
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Seconds since the epoch, truncated to int; 5,000,999 ms gives 5000. Two notifications
		// posted in the same second share this id.
		int randomNotificationId = (int) (System.currentTimeMillis() / 1000L);

		switch (type) {

		case 1:
			// For a request, the picture name is read from obj's msg, where onReceive put it, and
			// the bundled default profile image is used if nothing loads.
			userIcon = imageLoader.loadImageSync("file://"+ ImageStorage.getImagePath(this.obj.getMsg()));
			if (userIcon == null)
				userIcon = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.ic_default_profile);

			mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_funa_icon_mono)
					.setContentTitle(mContext.getResources().getString(R.string.notification_bar_friendrequest_title))
					.setLights(0xffffff00, 300, 1000).setAutoCancel(true).setContentText(mContext.getResources().getString(R.string.notification_bar_friendrequest_content, this.obj.getFrom()));
			
			Intent acceptReq = new Intent(context,FriendRequestReceiver.class);
			acceptReq.putExtra("uid", this.obj.getUid());
			acceptReq.putExtra("from_member",this.obj.getFrom());
			acceptReq.putExtra("pic_url", this.obj.getMsg());
			Log.d(TAG, "uid"+ this.obj.getUid());
			acceptReq.setAction("com.bradaren.funa.accept");
			
			// Both actions use request code 3 but differ in action string, so they are separate
			// PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of an existing matching one
			// with these.
			PendingIntent acceptIntent = PendingIntent.getService(context, 3,acceptReq, PendingIntent.FLAG_UPDATE_CURRENT);
			Intent ignoreReq = new Intent(context,FriendRequestReceiver.class);
			ignoreReq.putExtra("uid", this.obj.getUid());
			ignoreReq.setAction("com.bradaren.funa.ignore");
			PendingIntent ignoreIntent = PendingIntent.getService(context,3,ignoreReq, PendingIntent.FLAG_UPDATE_CURRENT);
			
			mBuilder.addAction(R.drawable.ic_notification_accept, mContext.getResources().getString(R.string.notification_bar_friendrequest_accept_action), acceptIntent);
			mBuilder.addAction(R.drawable.ic_notification_reject, mContext.getResources().getString(R.string.notification_bar_friendrequest_ignore_action),  ignoreIntent);		
			break;

		case 2:
			mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_funa_icon_mono)							
					.setContentText(mContext.getResources().getString(R.string.notification_bar_approvedfriendrequest_content, this.obj.getFrom()))
					.setContentTitle(mContext.getResources().getString(R.string.notification_bar_approvedfriendrequest_title))
					.setLights(0xffffff00, 300, 1000).setAutoCancel(true);


			// Runs only for another member and only when update_member_state returns true. The
			// dock gets the uid so it can add a marker, and the member list is told to refresh.
			if (!this.obj.isSelf() && db.update_member_state(this.obj.getUid())) {
				Log.d(TAG, "update state");
				Intent refresh_intent = new Intent(
						"update_dock");
				refresh_intent.putExtra(
						"add_member_marker",
						this.obj.getUid());
				LocalBroadcastManager broadcastManager = LocalBroadcastManager
						.getInstance(context);

				broadcastManager
						.sendBroadcast(refresh_intent);

				Intent refresh_member_intent = new Intent(
						"update_member_list");
				broadcastManager
						.sendBroadcast(refresh_member_intent);
			}
			break;

		case 3:
			mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_funa_icon_mono)
					.setContentTitle(mContext.getResources().getString(R.string.notification_bar_checkin_title))
					.setLights(0xffffff00, 300, 1000).setAutoCancel(true);			
			if (this.obj.getMsg().equals("") || this.obj.getMsg().equals("N/A")) {
				// normal check-in 
				mBuilder.setContentText(mContext.getResources().getString(R.string.notification_bar_checkin_content, this.obj.getFrom(), this.obj.getAddress()));
				mBuilder.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(mContext.getResources().getString(R.string.notification_bar_checkin_content, this.obj.getFrom(), this.obj.getAddress())));
			} else {
				// message-check-in
				mBuilder.setContentText(mContext.getResources().getString(R.string.notification_bar_checkin_custom_content, this.obj.getFrom(), this.obj.getMsg(), this.obj.getAddress()));
				mBuilder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(mContext.getResources().getString(R.string.notification_bar_checkin_custom_content, this.obj.getFrom(), this.obj.getMsg(), this.obj.getAddress())));
			}
			break;

		case 4:
			mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_funa_icon_mono)
					.setContentTitle(mContext.getResources().getString(R.string.notification_bar_sos_title))
					.setLights(0xffffff00, 300, 1000).setAutoCancel(true);	

			// The dock refresh is sent in both branches, but only another member's alert adds
			// edit_member_id.
			Intent refresh_intent = new Intent( "update_dock");
			if (!this.obj.isSelf()) {
				
				mBuilder.setContentText(mContext.getResources().getString(R.string.notification_bar_sos_content, this.obj.getFrom(), this.obj.getAddress()));

				refresh_intent.putExtra("edit_member_id",this.obj.getUid());
				
				Intent call_victim = new Intent(mContext,SOSHandlingReceiver.class);
				call_victim.putExtra("uid", this.obj.getUid());
				call_victim.setAction("com.bradaren.funa.call_victim");
				
				// Call and navigate share request code 4; their different action strings keep the
				// two PendingIntents apart.
				PendingIntent callIntent = PendingIntent.getBroadcast(mContext, 4, call_victim, PendingIntent.FLAG_UPDATE_CURRENT);
				
				Intent navigate_to_victim = new Intent(mContext,SOSHandlingReceiver.class);
				navigate_to_victim.putExtra("latitude", this.obj.getLatitude());
				navigate_to_victim.putExtra("longitude", this.obj.getLongitude());
				navigate_to_victim.setAction("com.bradaren.funa.navigate_to_victim");
				
				PendingIntent navigateIntent = PendingIntent.getBroadcast(mContext, 4, navigate_to_victim, PendingIntent.FLAG_UPDATE_CURRENT);
				
				mBuilder.addAction(R.drawable.ic_call_small, mContext.getResources().getString(R.string.notification_bar_sos_call_action), callIntent);
				mBuilder.addAction(R.drawable.ic_navigate_small,mContext.getResources().getString(R.string.notification_bar_sos_navigate_action), navigateIntent);		

			} else {

				mBuilder.setContentText(mContext.getResources().getString(R.string.notification_bar_sos_content, this.obj.getFrom(), this.obj.getAddress()));
				// For the device user's own alert, the first user in the stored "client" JSON list
				// is flagged as SOS-triggered and written back. A cancel alarm is then scheduled
				// from the alert's created time.
				String json = user_prefs.getString("client", "");
				if (!json.equals("")) {
					Type listType = new TypeToken<ArrayList<User>>() {
					}.getType();
					userList = new Gson().fromJson(json, listType);
					userList.get(0).setIsSosTriggered(true);
					String newJson = new Gson().toJson(userList);
					Log.d(TAG, newJson);
					user_prefs.edit().putString("client", newJson).commit();
					setSOSAlarm(context, this.obj.getCreated(),this.obj.getUid());
				}
			}
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
			broadcastManager.sendBroadcast(refresh_intent);

			break;

		case 5:
			mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_funa_icon_mono)
					.setContentTitle(mContext.getResources().getString(R.string.notification_bar_deletemember_title))
					.setContentText(mContext.getResources().getString(R.string.notification_bar_deletemember_content, this.obj.getFrom()))
					.setLights(0xffffff00, 300, 1000).setAutoCancel(true);
			break;

		case 6:
			mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_funa_icon_mono)
					.setContentTitle(mContext.getResources().getString(R.string.notification_bar_logout_title))
				    .setContentText(mContext.getResources().getString(R.string.notification_bar_logout_content, this.obj.getFrom(), this.obj.getAddress()))
					.setLights(0xffffff00, 300, 1000).setAutoCancel(true);
			
			break;
			
		case 9:	
			mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_funa_icon_mono)
					.setContentTitle(mContext.getResources().getString(R.string.notification_bar_localert_title))
					.setContentText(mContext.getResources().getString(R.string.notification_bar_localert_arrived_content, this.obj.getFrom(), this.obj.getAddress()))
			        .setLights(0xffffff00, 300, 1000).setAutoCancel(true);
			break;
			
		case 11:
			
			mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_funa_icon_mono)
					.setContentTitle(mContext.getResources().getString(R.string.notification_bar_localert_title))
					.setContentText(mContext.getResources().getString(R.string.notification_bar_localert_left_content, this.obj.getFrom(), this.obj.getAddress()))
			
					.setLights(0xffffff00, 300, 1000).setAutoCancel(true);
			break;
		case 12:
			mBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.ic_funa_icon_mono)
			.setContentTitle(mContext.getResources().getString(R.string.notification_bar_general_title))
			.setContentText(this.obj.getMsg())
			.setLights(0xffffff00, 300, 1000).setAutoCancel(true);	
			break;
		case 13:
			mBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.ic_funa_icon_mono)
			.setContentTitle(mContext.getResources().getString(R.string.notification_bar_general_title))
			.setContentText(this.obj.getMsg())
			.setLights(0xffffff00, 300, 1000).setAutoCancel(true);	
			break;	
		case 21:
			userIcon = imageLoader.loadImageSync("file://"
					+ ImageStorage.getImagePath(this.obj.getMsg()));
			if (userIcon == null)
				userIcon = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.ic_default_profile);

			mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_funa_icon_mono)
					.setContentTitle(mContext.getResources().getString(R.string.notification_bar_remind_member_accept_title))					
					.setStyle(new NotificationCompat.BigTextStyle().bigText(mContext.getResources().getString(R.string.notification_bar_remind_member_accept_content, this.obj.getFrom())))
					.setLights(0xffffff00, 300, 1000).setAutoCancel(true);
							
			Intent acceptRemindReq = new Intent(context,FriendRequestReceiver.class);
			acceptRemindReq.putExtra("uid", this.obj.getUid());
			acceptRemindReq.putExtra("from_member",this.obj.getFrom());
			acceptRemindReq.putExtra("pic_url", this.obj.getMsg());
			acceptRemindReq.putExtra("NotisId", randomNotificationId);
			acceptRemindReq.setAction("com.bradaren.funa.accept");
			
			// The per-second id is the request code, so each reminder keeps its own action
			// intents; the same id also travels to the receivers in NotisId.
			PendingIntent acceptRemindReqIntent = PendingIntent.getService(context, randomNotificationId,acceptRemindReq, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent moreRemindInfo = new Intent(context,RemindAcceptMemberReceiver.class);
			moreRemindInfo.setAction("com.bradaren.funa.MORE_REMINDER_INFO");
			
			moreRemindInfo.putExtra("uid", this.obj.getUid());
			moreRemindInfo.putExtra("from_member",this.obj.getFrom());
			moreRemindInfo.putExtra("pic_url", this.obj.getMsg());
			moreRemindInfo.putExtra("NotisId", randomNotificationId);
			
			
			PendingIntent moreRemindInfoIntent = PendingIntent.getBroadcast(context,randomNotificationId, moreRemindInfo, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.addAction(R.drawable.ic_more_horizontal, mContext.getResources().getString(R.string.notification_bar_remind_member_accept_more_action), moreRemindInfoIntent);
			mBuilder.addAction(R.drawable.ic_accept, mContext.getResources().getString(R.string.notification_bar_remind_member_accept_accept_action), acceptRemindReqIntent);
			
			break;
		case 23:
			mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_funa_icon_mono)
					.setContentTitle(mContext.getResources().getString(R.string.notification_bar_request_checkin_title))
					.setContentText(mContext.getResources().getString(R.string.notification_bar_request_checkin_content, this.obj.getFrom()))
					.setLights(0xffffff00, 300, 1000).setAutoCancel(true);
			break;
		}

		// The icon is cropped to a circle of the 50 dp size; this is skipped when no bitmap was
		// loaded.
		if (mBuilder != null && userIcon != null)
			mBuilder.setLargeIcon(RoundedImageView.getCroppedBitmap(userIcon, pixel));

		// Tapping a type 23 notification opens ManualCheckin with its parent stack. Type 21 gets
		// no tap action, and every other type opens NotificationPage with obj's type.
		if (type == 23) {
			Intent resultIntent = new Intent(context, ManualCheckin.class);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(ManualCheckin.class);
			stackBuilder.addNextIntent(resultIntent);

			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
		} else if (type != 21) {
			Intent resultIntent = new Intent(context, NotificationPage.class);
			resultIntent.putExtra("type", this.obj.getType());
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(NotificationPage.class);
			stackBuilder.addNextIntent(resultIntent);

			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
		}

		// Sound needs the master switch. Types 3, 9 and 11 also need their own setting, so a type
		// 9 alert with setting_loc_alert_notify false stays silent. All other types always play
		// the default notification sound.
		if (settings_prefs.getBoolean("setting_notify_sound", true)) {

			if ((type == 3 && settings_prefs.getBoolean("setting_checkin_notify", true ))||
					(type==9 && settings_prefs.getBoolean("setting_loc_alert_notify",true) )||
					(type==11 && settings_prefs.getBoolean("setting_loc_alert_notify",true) )	
			
			){
				mBuilder.setSound(soundUri);
			} else if (type != 3 && type != 9 && type != 11){
				mBuilder.setSound(soundUri);
			}

		}
		if (settings_prefs.getBoolean("setting_notify_vibration", true)) {
			if ((type == 3 && settings_prefs
					.getBoolean("setting_checkin_notify", true))
					|| (type == 9 && settings_prefs.getBoolean("setting_loc_alert_notify",true))
					|| (type == 11 && settings_prefs.getBoolean("setting_loc_alert_notify",true))	
					
				)
			{
				// The pattern alternates off and on: off 100 ms, on 500, off 100, on 500.
				mBuilder.setVibrate(new long[] { 100, 500, 100, 500 });
			} else if (type != 3 && type != 9 && type != 11){
				mBuilder.setVibrate(new long[] { 100, 500, 100, 500 });
			}
		}

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Log.d(TAG, "notify:" + type);

		// The same per-type settings decide whether anything is shown at all. Types 3, 9 and 11
		// with their setting off build a notification but never post it.
		if ((type == 3 && settings_prefs.getBoolean("setting_checkin_notify",true))||
				(type== 9 && settings_prefs.getBoolean("setting_loc_alert_notify",true))||
				(type==11 && settings_prefs.getBoolean("setting_loc_alert_notify",true))	
		){
			if (!this.obj.isSelf()) {
				// The notification is shown only after both commits succeed, and the second commit
				// runs only if the first did. The stored type and member id record the latest
				// notification shown.
				if (latest_notis_prefs.edit().putInt("latest_notification_type",type).commit() && latest_notis_prefs.edit().putLong("latest_notification_muid", this.obj.getUid()).commit()) {
					mNotificationManager.notify(R.string.notification_number,mBuilder.build());
					Log.d(TAG, "push notification:" + type + " uid:"
							+ this.obj.getUid());
				}
			}
			
		} 	else if ((type != 3 && type!= 9 && type != 11))   {
			if (type == 12 || type == 13){
				// Types 12 and 13 share their own fixed id, so a new general message replaces the
				// previous one without touching other notifications.
				mNotificationManager.notify(R.string.notification_marketing_system_number,mBuilder.build());
				
				Log.d(TAG, "push notification:" + type);
			} else if (type == 21){
				// The per-second id is stored under the member's uid, so a later reminder for the
				// same member overwrites it. The notification is shown only if that commit
				// succeeds.
				if (remind_accept_notis.edit().putInt(String.valueOf(this.obj.getUid()),randomNotificationId).commit()) {
					
					mNotificationManager.notify(randomNotificationId,mBuilder.build());
					Log.d(TAG, "push notification:" + type+  " uid:" + this.obj.getUid());
				}				

			} else if (type == 23) {
				mNotificationManager.notify(randomNotificationId,mBuilder.build());
				Log.d(TAG, "push notification:" + type+  " uid:" + this.obj.getUid());
				
			} else {
				// The remaining types are shown only for payloads about other members.
				if (!this.obj.isSelf()) {
					if (latest_notis_prefs.edit().putInt("latest_notification_type",type).commit() && latest_notis_prefs.edit().putLong("latest_notification_muid", this.obj.getUid()).commit()) {
						mNotificationManager.notify(R.string.notification_number,mBuilder.build());
						Log.d(TAG, "push notification:" + type+ " uid:" + this.obj.getUid());
					}
				}
			}
		}

		// Sent whether or not a notification was shown.
		Intent intent = new Intent("update_notification");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Reads date as seconds since the epoch and formats it in the device's default time zone; "60"
	 * becomes one minute past the epoch in that zone. Non-numeric input throws
	 * NumberFormatException.
	 */
	public String convertGMTtoLocal(String date) {
		SimpleDateFormat sdfgmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date parseDate = new Date(Long.parseLong(date) * 1000);

		return sdfgmt.format(parseDate.getTime());
	}
	
	  /**
	   * Schedules CancelSOSAlarm for time (seconds) plus the sos_period config value (seconds,
	   * default 3600). For an alert created 600 s ago with the default period, diff is 3,000,000
	   * ms, alarmTime is 3000 s, and the alarm fires 3000 s from now. If the period has already
	   * passed, no alarm is set.
	   */
	  public void setSOSAlarm(Context context, long time, long uid) {
			Calendar calendar = Calendar.getInstance();
			Calendar ts_cal = Calendar.getInstance();
			Date timestamp;

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// time is in seconds
			timestamp = new Date(time * 1000);

			int cancel_period = Integer
					.parseInt(config_prefs.getString("sos_period", "3600"));

			ts_cal.setTime(timestamp);
			ts_cal.add(Calendar.SECOND, cancel_period);

			if (timestamp != null) {
				Date date = calendar.getTime();

				long diff = ts_cal.getTime().getTime() - date.getTime();
				if (diff > 0) {
					int alarmTime = (int) diff / 1000;
					Log.d(TAG, "alarm time:" + alarmTime);

					Intent intent = new Intent(context, CancelSOSAlarm.class);
					intent.putExtra("uid", uid);
					PendingIntent pendingIntent = PendingIntent.getService(
							context, 2, intent, 0);
					AlarmManager alarmManager = (AlarmManager) context
							.getSystemService(context.ALARM_SERVICE);
					calendar.add(Calendar.SECOND, alarmTime);
					alarmManager.set(AlarmManager.RTC_WAKEUP,
							calendar.getTimeInMillis(), pendingIntent);
				}
			}
		}
	  
	
	  @Override
	  public void onConnected(Bundle dataBundle) {
		if (geoManageState == CREATE_GEO || geoManageState == UPDATE_GEO_START_SERVICE){  
		    try {
		      LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, getGeofencingRequest(mGeofenceList), getGeofencePendingIntent()).setResultCallback(this);  
		    }
		    catch (SecurityException securityException) {
		      Log.d(TAG, securityException.toString());
		      // A missing location permission is treated as a failed add. onResult still saves the
		      // zone, posts status 3 with the message "ERROR", and disconnects.
		      onResult(new Status(GeofenceStatusCodes.ERROR));
		    }
		}else if(geoManageState == UPDATE_GEO_STOP_SERVICE){
		    // Remove geofences.
		    ArrayList<String> removeGeofenceList = new ArrayList<String>();
		    removeGeofenceList.add(this.receivedGeofence.getZoneId()); 
		    
		    try {
		        LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient,removeGeofenceList).setResultCallback(this);
		      
		    } catch (SecurityException securityException){
		    	// Only logged here; with no result callback, onResult does not run for this
		    	// request.
		    	Log.d(TAG, securityException.toString());
		    } 
		}else if (geoManageState == DELETE_GEO){
		    ArrayList<String> removeGeofenceList = new ArrayList<String>();
		    removeGeofenceList.add(this.zoneIdToDelete);
		    
		    try {
		        LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient,removeGeofenceList).setResultCallback(this);
		        
		    } catch (SecurityException securityException){
		    	Log.d(TAG, securityException.toString());
		    } 
		} 
	  }

	  @Override
	  public void onConnectionSuspended(int i) {
	    Log.d(TAG, "Unable to connect Google Api Client");
	  }
	  
	  @Override
	  public void onConnectionFailed(ConnectionResult connectionResult) {
	    Log.d(TAG, "Unable to connect Google Api Client");
	  }

	  @Override
	  public void onResult(Status status) {

		geofence_triggered_id = mContext.getSharedPreferences("geofenceTriggeredId", Context.MODE_PRIVATE);
	    geofence_triggered_timestamp = mContext.getSharedPreferences("geofenceTriggeredTimestamp", Context.MODE_PRIVATE);
	    geofence_last_check_loc = mContext.getSharedPreferences("geofenceLastCheckedLoc", Context.MODE_PRIVATE);
	
		// Defaults that hold only if no branch below replaces them.
		int statusCode = 2;
		String statusMessage = "ERROR";
	    if (geoManageState == CREATE_GEO || geoManageState == UPDATE_GEO_START_SERVICE) {
			// The zone is saved locally before the status is checked, so it is kept even when
			// registration failed.
			if (geoManageState == CREATE_GEO){
				mReceivedGeofenceManager = new ReceivedGeofenceManager(mContext); 
				mReceivedGeofenceManager.addGeofence(receivedGeofence);
			}else if (geoManageState == UPDATE_GEO_START_SERVICE){
				mReceivedGeofenceManager = new ReceivedGeofenceManager(mContext); 
				mReceivedGeofenceManager.updateGeofence(receivedGeofence);
			}

	      if (status.isSuccess()) {
	    	 statusCode = 1;
	    	 statusMessage = "CREATED/UPDATED SUCCESS";
	    	 Log.d(TAG, "Geofence created/updated success" + status.getStatusCode());
	      } else {
	    	 statusCode = 3;
			 statusMessage = getErrorString(status.getStatusCode()); 
			 Log.d(TAG, "Geofence created/updated failed" + status.getStatusCode());
	      }		
			
		  Log.d(TAG, "Before update geofence state");
		  // Update geofence status into server 
		  if(NetworkUtil.hasInternet(mContext)){
			  Log.d(TAG, "Update geofence state");
		      new PostGeofenceStatus(mContext, statusCode, statusMessage, this.receivedGeofence.getZoneId()).execute();
		  }
		  
		    // The && chain stops at the first failed commit and leaves the later stores untouched.
		    // The last-checked location store is cleared entirely, not just for this zone.
		    if (geofence_triggered_id.edit().remove(this.receivedGeofence.getZoneId()).commit() &&
		            geofence_triggered_timestamp.edit().remove(this.receivedGeofence.getZoneId()).commit() &&
		            geofence_last_check_loc.edit().clear().commit()){
		        	
		        	Log.d(TAG, "Removed geofence checking shared preferences of " + this.receivedGeofence.getZoneId() + " and geofence last checked location."); 
		    }
	    } else if (geoManageState == UPDATE_GEO_STOP_SERVICE){
	    	mReceivedGeofenceManager = new ReceivedGeofenceManager(mContext);
			mReceivedGeofenceManager.updateGeofence(receivedGeofence);
		     
	      if (status.isSuccess()) {
	    	 statusCode = 2;
	    	 statusMessage = "STOP SUCCESS";
	    	 Log.d(TAG, "Geofence stop success" + status.getStatusCode());
	      } else {
	    	 statusCode = 3;
			 statusMessage = getErrorString(status.getStatusCode());
			 Log.d(TAG, "Geofence stop failed" + status.getStatusCode());
	      }
	      
		  if(NetworkUtil.hasInternet(mContext)){
			  Log.d(TAG, "Update geofence state");
			  new PostGeofenceStatus(mContext, statusCode, statusMessage, this.receivedGeofence.getZoneId()).execute();
		  }	
	      
		    if (geofence_triggered_id.edit().remove(this.receivedGeofence.getZoneId()).commit() &&
		            geofence_triggered_timestamp.edit().remove(this.receivedGeofence.getZoneId()).commit() &&
		            geofence_last_check_loc.edit().clear().commit()){
		        	
		        	Log.d(TAG, "Removed geofence checking shared preferences of " + this.receivedGeofence.getZoneId() + " and geofence last checked location."); 
		    }
	      
	    }else if (geoManageState == DELETE_GEO) {
		      // Deletion posts no status; onReceive already removed the zone from local storage.
		      if (status.isSuccess()) {
		    	 Log.d(TAG, "Geofence has stopped and deleted  successfully " + status.getStatusCode());
		      } else {
		    	 Log.d(TAG, "Geofence has failed to stop and delete " + status.getStatusCode());
		      }		
		      
			    if (geofence_triggered_id.edit().remove(this.zoneIdToDelete).commit() &&
			            geofence_triggered_timestamp.edit().remove(this.zoneIdToDelete).commit() &&
			            geofence_last_check_loc.edit().clear().commit()){
			        	
			        	Log.d(TAG, "Removed geofence checking shared preferences of " + this.zoneIdToDelete + " and geofence last checked location."); 
			    }
		      
		    
	    } 
	    
	    if(mGoogleApiClient.isConnected()){
	    	mGoogleApiClient.disconnect(); 
	    }
	    
	    // Reset so that a later connection does nothing until onReceive sets a new action.
	    geoManageState = 0; 
	  }
	  
	    /**
	     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
	     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
	     * current list of geofences.
	     *
	     * @return A PendingIntent for the IntentService that handles geofence transitions.
	     */
	    private PendingIntent getGeofencePendingIntent() {
	      // Reuse the PendingIntent if we already have it.
	      if (mGeofencePendingIntent != null) {
	        return mGeofencePendingIntent;
	      }
	      Intent intent = new Intent(mContext, GeofenceTransitionsIntentService.class);
	      // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
	      // addGeofences() and removeGeofences().
	      return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    }

	    /**
	     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
	     * Also specifies how the geofence notifications are initially triggered.
	     */
	    private GeofencingRequest getGeofencingRequest(ArrayList<Geofence> pGeofenceList) {
	      GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

	      // Initially trigger only when the device dwells inside a monitored geofence.
	      builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);

	      builder.addGeofences(pGeofenceList);

	      // Return a GeofencingRequest.
	      return builder.build();
	    }
	
	  
	  /**
	   * Replaces mGeofenceList with one circular geofence whose request id is the zone id, the
	   * same id onConnected removes by. Transition types follow the flags: arrived 1 with left 0
	   * gives ENTER only. The caller in onReceive calls this only when at least one flag is 1, so
	   * a type is always set there.
	   */
	  public void generateGeofence(	String pZoneId, 
									double pZoneLatitude, 
									double pZoneLongitude, 
									float zoneRadius,
									int pArrived,
									int pLeft
									){
		this.mGeofenceList = new ArrayList<Geofence>();
	    
	    // Instantiate a Geofence object.
	    Geofence.Builder newGeofenceBuilder = new Geofence.Builder();
	    
	    newGeofenceBuilder.setRequestId(pZoneId);
	    newGeofenceBuilder.setCircularRegion(pZoneLatitude, pZoneLongitude, zoneRadius);
	    // -1 is Geofence.NEVER_EXPIRE, so the zone stays registered until it is removed.
	    newGeofenceBuilder.setExpirationDuration(-1);

	    if (pArrived == 1 && pLeft == 1){
	    	newGeofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
	    }else if (pArrived == 1 && pLeft == 0){
	    	newGeofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
	    }else if (pArrived == 0 && pLeft == 1){
	    	newGeofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
	    }
	    
	    // Add a single entry.
	    this.mGeofenceList.add(newGeofenceBuilder.build());
	  }
	  
	  /**
	   * Maps three geofence status codes to their names for the status report. Any other code,
	   * GeofenceStatusCodes.ERROR included, gives "ERROR".
	   */
	  public static String getErrorString(int errorCode) {
		    String err_msg = "ERROR";
		    switch (errorCode) {
		      case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
		        err_msg =  "GEOFENCE_NOT_AVAILABLE";
		        break;
		      case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
		    	err_msg =  "GEOFENCE_TOO_MANY_GEOFENCES";
		        break;
		      case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
		        err_msg =  "GEOFENCE_TOO_MANY_PENDING_INTENTS";
		    }
		    return err_msg;
	  }
	  
	/**
	 * Downloads a profile picture off the main thread for a request notification. On the main
	 * thread it then saves the picture and calls postNotification with the original type, using
	 * the enclosing receiver's obj, db and mContext.
	 */
	class UserPicDownloader extends AsyncTask<Void, Void, Void> {
		private Bitmap mBitmap;
		private String mFilename;
		private long mId;
		private int mType;

		/**
		 * Set on any exception or undecodable data. A failure still posts the notification, just
		 * without saving a picture.
		 */
		private Boolean mFail = false;

		public UserPicDownloader(long pId, String pFilename, int pType) {
			mId = pId;
			mFilename = pFilename;
			mType = pType;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			HttpURLConnection conn = null;
			try {

				// timeout_connection is in seconds with a default of "10", so 10 × 1000 = 10000
				// ms, applied to both connect and read.
				int timeoutConnection = Integer
						.parseInt(config_prefs.getString("timeout_connection",
								"10"), 10) * 1000;

				// The file name is appended to the img_prefix_url config value, which has a
				// built-in default.
				URL imageDownloadUrl = new URL(
						config_prefs
								.getString(
										"img_prefix_url",
										"https://images.example/user/profile/pic/")
								+ mFilename);

				conn = (HttpURLConnection) imageDownloadUrl.openConnection();
				conn.setConnectTimeout(timeoutConnection);
				conn.setReadTimeout(timeoutConnection);
				// decodeStream returns null for data that is not a decodable image, and that
				// counts as a failure.
				mBitmap = BitmapFactory.decodeStream(conn.getInputStream());
				if (mBitmap == null) {
					mFail = true;
				} else {
					Log.d(TAG, "success");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.d(TAG, ex.toString());
				mFail = true;

			} finally {
				// Disconnected in every case, including after an exception.
				if (conn != null)
					conn.disconnect();
			}
			return null;
		}

		/**
		 * Accepts only a bare file name. Null, empty, "." and ".." are rejected, and so is any
		 * name with a directory part, because File.getName returns the last path element:
		 * "pics/a.jpg" gives "a.jpg", which differs, so the result is false.
		 */
		private boolean isPlainFileName(String name) {
			if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)) {
				return false;
			}
			return new File(name).getName().equals(name);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The picture is saved and the notification row updated only after a successful
			// download with a plain name; an existing file with that name is kept as it is.
			if (!mFail && isPlainFileName(mFilename)) {

				if (!ImageStorage.checkifImageExists(mFilename)) {
					Log.d(TAG, "Image not exist, save into SD Card.");
					ImageStorage.saveToSdCard(mBitmap, mFilename);
				}

				Log.d(TAG, "saved " + mFilename);

				// Updated before postNotification, so the row holds the file name by the time the
				// notification and badge appear.
				db.updateNotificationMsg(mId, mFilename);
				postNotification(mContext, mType);
				Log.d(TAG, "Sucess to get member pic. ");
			} else {
				// show notification with default avatar
				postNotification(mContext, mType);
				Log.d(TAG, "Failed to get member pic. ");
			}
		}

	}


}
