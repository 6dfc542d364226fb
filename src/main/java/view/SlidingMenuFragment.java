/*
 * Drives a navigation drawer: it inflates the menu, shows the stored user's name and photo, and
 * sends each menu row to its screen. The location-sharing switch is the main control path. Each
 * change saves the "location_reporting" preference, tells other screens through local broadcasts
 * and posts the setting with its timestamp. When received geofences exist, it also connects a
 * GoogleApiClient whose onConnected adds or removes them and whose onResult reports the outcome
 * for each zone and then disconnects. The switch_gps and gpsDisabled flags carry state from the
 * no-location dialog to onResume, and subscription state decides whether the remove-ads row or a
 * badge is shown.
 */
package view;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.IInAppBillingService;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bradaren.funa.R;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import library.CustomImageDownloader;

import model.FunaDB;
import model.GeofenceMember;
import model.User;

import org.json.JSONArray;

import service.GeofenceTransitionsIntentService;

import util.CreatedGeofenceManager;
import util.FunaCustomizeFragment;
import util.GetSubscriptionProduct;
import util.ImageStorage;
import util.NetworkUtil;
import util.PostGeofenceStatus;
import util.PostLocationSharingSetting;
import util.ReceivedGeofenceManager;
import util.SubscriptionValidator;
import util.ValidationUtil;

/**
 * The fragment is itself the connection and result callback for every geofence call, so
 * onConnected and onResult always act on whichever client the switch handler built last.
 */
public class SlidingMenuFragment extends FunaCustomizeFragment implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {
	/**
	 * REFRESH_REQUEST comes back to this fragment's onActivityResult. PURCHASE_REQUEST is handed
	 * to the activity's startIntentSenderForResult, so the purchase result goes to the activity,
	 * not to this fragment.
	 */
	protected static final int REFRESH_REQUEST = 1;
	protected static final int PURCHASE_REQUEST = 1001;
	private static final String TAG = "sliding-menu";

	private LinearLayout manage_geofence, manage_member, edit_profile,
			remove_ads, about_us, faq, feedback, user_settings, share;

	private static String[] titles = null;

	private FragmentDrawerListener drawerListener;
	private ArrayList<GeofenceMember> geofenceMemberList;
	private ArrayList<User> creator;

	private View containerView;

	private DrawerLayout mDrawerLayout;

	private ActionBarDrawerToggle mDrawerToggle;

	private ImageLoader imageLoader;

	private DisplayImageOptions options;

	private ImageView icon_profile, monthly_basic_vip_badge;

	private TextView text_name;

	/**
	 * The three geofence_* preferences are opened and cleared only in onResult. The other four are
	 * opened in onCreateView before any listener can run.
	 */
	private SharedPreferences geofence_triggered_id,
			geofence_triggered_timestamp, geofence_last_check_loc, user_prefs,
			config_prefs, admob_prefs, location_prefs;

	private SwitchCompat switch_location;

	/**
	 * date and timestamp are refreshed on every switch change. The off-dialog's OK button posts
	 * the time of the toggle, not the time of the confirmation.
	 */
	private Date date;

	private Timestamp timestamp;

	private FunaDB db;

	public ArrayList<User> userList;

	/**
	 * Rebuilt from the received geofences in onConnected just before it is handed to addGeofences.
	 */
	protected ArrayList<Geofence> mGeofenceList;

	/**
	 * A new client is built on each switch change that finds received geofences, and the field
	 * always holds the latest one.
	 */
	private GoogleApiClient mGoogleApiClient;

	private LocalBroadcastManager updateSubscriptionStateManager;

	private LocalBroadcastManager updateLocSharingManager;

	private IntentFilter intentFilter;

	/**
	 * populateGeofenceList and onResult read this field, so it has to be assigned before the
	 * client connects. Both switch paths assign it first.
	 */
	private ReceivedGeofenceManager mReceivedGeofenceManager;

	/**
	 * Reset to null in onCreateView. getGeofencePendingIntent builds the intent when the field is
	 * null.
	 */
	private PendingIntent mGeofencePendingIntent;

	private GeofenceMember mGeofenceMember;

	public JSONArray users = null;

	private ArrayList<User> memberList;

	private Gson mGson;

	/**
	 * switch_gps is set when the user is sent to the location settings, and gpsDisabled when they
	 * choose later. While either is set, unchecking the switch skips the confirmation dialog, so
	 * code can reset the switch without asking.
	 */
	private boolean switch_gps, gpsDisabled;

	// Subscription
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn;

	public SlidingMenuFragment() {
		// this is mandatory, dont remove
		memberList = new ArrayList<User>();
		// Created here so the same Gson instance serialises new geofences for every click on the
		// geofence row.
		mGson = new Gson();
		switch_gps = false;
		gpsDisabled = false;
	}

	public static interface ClickListener {
		void onClick(View view, int position);

		void onLongClick(View view, int position);
	}

	public static interface FragmentDrawerListener {
		void onDrawerItemSelected(View view, int position);
	}

	public void setDrawerListener(FragmentDrawerListener listener) {
		this.drawerListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View v = inflater.inflate(R.layout.sliding_menu, container, false);

		manage_geofence = (LinearLayout) v
				.findViewById(R.id.manage_geofence);
		manage_member = (LinearLayout) v.findViewById(R.id.manage_member);
		edit_profile = (LinearLayout) v.findViewById(R.id.edit_profile);
		remove_ads = (LinearLayout) v.findViewById(R.id.remove_ads);
		about_us = (LinearLayout) v.findViewById(R.id.about_us);
		feedback = (LinearLayout) v.findViewById(R.id.feedback);
		user_settings = (LinearLayout) v.findViewById(R.id.user_settings);
		faq = (LinearLayout) v.findViewById(R.id.faq);
		share = (LinearLayout) v.findViewById(R.id.share);

		icon_profile = (ImageView) v.findViewById(R.id.icon_profile);
		monthly_basic_vip_badge = (ImageView) v
				.findViewById(R.id.monthly_basic_vip_badge);

		text_name = (TextView) v.findViewById(R.id.text_name);

		switch_location = (SwitchCompat) v.findViewById(R.id.switch_location);

		// "Users" holds the profile JSON under "client", the "location_reporting" flag, the
		// country and the billing payload fields. "config" and "admob_ads" only gate the
		// subscription check.
		user_prefs = getActivity().getSharedPreferences("Users",
				Context.MODE_PRIVATE);
		location_prefs = getActivity().getSharedPreferences("location",
				Context.MODE_PRIVATE);
		config_prefs = getActivity().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		admob_prefs = getActivity().getSharedPreferences("admob_ads",
				Context.MODE_PRIVATE);

		db = new FunaDB(getActivity());

		mGeofencePendingIntent = null;
		mGeofenceList = new ArrayList<Geofence>();

		// ImageLoader.getInstance returns a process-wide singleton. The library keeps the first
		// configuration it is given and ignores later init calls, so view recreation does not
		// replace the downloader.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getActivity())
				.imageDownloader(
						new CustomImageDownloader(getActivity(), 5000, 5000))
				.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

		// The default profile image covers loading, an empty URI and a failed load. Cached copies
		// in memory and on disk keep the header from reloading on every onStart.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default_profile)
				.showImageForEmptyUri(R.drawable.ic_default_profile)
				.showImageOnFail(R.drawable.ic_default_profile)
				.cacheInMemory(true).cacheOnDisk(true).build();
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A missing preference counts as sharing on. The switch is set here, before its listener
		// is attached, so restoring the saved off state opens no dialog.
		if (!user_prefs.getBoolean("location_reporting", true))
			switch_location.setChecked(false);

		edit_profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), EditMember.class);
				// Started from the fragment rather than the activity so REFRESH_REQUEST comes back
				// to this fragment's onActivityResult.
				startActivityForResult(intent, REFRESH_REQUEST);
			}
		});

		switch_location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The toggle time is captured once here and reused for the server post and the
				// saved timestamp on either branch.
				date = new Date();
				timestamp = new Timestamp(date.getTime());

				if (isChecked) {

					LocationManager locationManager = (LocationManager) getActivity()
							.getSystemService(getActivity().LOCATION_SERVICE);

					// The no-location dialog appears only when both the GPS and network providers
					// are off. One enabled provider is enough to continue.
					if (!locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER)
							&& !locationManager
									.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						new MaterialDialog.Builder(getActivity())
								.title(getResources().getString(
										R.string.no_location_dialog_title))
								.content(
										getResources()
												.getString(
														R.string.no_location_dialog_content))
								.cancelable(false)
								.positiveText(
										getResources()
												.getString(
														R.string.ok_dialog_action))
								.negativeText(
										getResources()
												.getString(
														R.string.later_dialog_action))
								.callback(new MaterialDialog.ButtonCallback() {
									@Override
									public void onPositive(
											MaterialDialog dialog) {
										// Flags the trip to the system settings so onResume
										// re-checks the providers when the user comes back.
										switch_gps = true;
										startActivity(new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									}

									@Override
									public void onNegative(
											MaterialDialog dialog) {
										// Set before unchecking so the unchecked branch sees the
										// flag and skips its confirmation dialog.
										gpsDisabled = true;
										switch_location.setChecked(false);
									}
								}).show();
					} else {
						Intent sampling_intent = new Intent();
						sampling_intent
								.setAction("com.bradaren.funa.location_moderator");
						getActivity().sendBroadcast(sampling_intent);
						Log.d(TAG,
								"Sent broadcast to LocationModerator for start the auto-checkin");

						// The broadcasts, the server post and the geofence setup run only if the
						// preference commit succeeded.
						if (user_prefs.edit().putBoolean("location_reporting",
								true).commit()) {
							// Both local broadcasts go through the same manager.
							// "update_status_message" carries mode "location_sharing" so receivers
							// can tell which status changed.
							Intent refresh_intent = new Intent("update_dock");
							LocalBroadcastManager broadcastManager = LocalBroadcastManager
									.getInstance(getActivity());
							broadcastManager.sendBroadcast(refresh_intent);

							refresh_intent = new Intent(
									"update_status_message");
							refresh_intent.putExtra("mode", "location_sharing");
							broadcastManager.sendBroadcast(refresh_intent);

							new PostLocationSharingSetting(getActivity(),
									true, timestamp.getTime()).execute();

							if (user_prefs
									.edit()
									.putLong(
											"location_reporting_setting_timestamp",
											timestamp.getTime()).commit())
								Log.d(TAG, "saved share location change's time");

							mReceivedGeofenceManager = new ReceivedGeofenceManager(
									getActivity());
							// The client is built only when received geofences exist. With none,
							// nothing needs registering and no connection is made.
							if (mReceivedGeofenceManager.getGeofencesSize() > 0) {
								mGoogleApiClient = new GoogleApiClient.Builder(
										getActivity())
										.addConnectionCallbacks(
												SlidingMenuFragment.this)
										.addOnConnectionFailedListener(
												SlidingMenuFragment.this)
										.addApi(LocationServices.API).build();
								// onConnected will find "location_reporting" true, which was just
								// committed, and therefore add geofences.
								mGoogleApiClient.connect();
								Log.d(TAG,
										"Start Google Api Client connection to start geofence services");
							}
						}
					}
				} else {
					// Either flag means the switch was turned off by this fragment's own code, so
					// only the switch state changes and the preference is left alone.
					if (gpsDisabled || switch_gps) {
						// do nothing and just turn off the switch
					} else {
						new MaterialDialog.Builder(getActivity())
								.title(getResources().getString(
										R.string.off_loc_sharing_dialog_title))
								.content(
										getResources()
												.getString(
														R.string.off_loc_sharing_dialog_content))
								.cancelable(false)
								.canceledOnTouchOutside(false)
								.positiveText(
										getResources()
												.getString(
														R.string.ok_dialog_action))
								.negativeText(
										getResources()
												.getString(
														R.string.cancel_dialog_action))
								.callback(new MaterialDialog.ButtonCallback() {

									@Override
									public void onPositive(MaterialDialog dialog) {
										// Mirrors the enabling steps but stores false. The
										// connection made below therefore takes onConnected's
										// remove branch, and the pinned notification is told to
										// refresh.
										if (user_prefs
												.edit()
												.putBoolean(
														"location_reporting",
														false).commit()) {
											Intent refresh_intent = new Intent(
													"update_dock");
											LocalBroadcastManager broadcastManager = LocalBroadcastManager
													.getInstance(getActivity());
											broadcastManager
													.sendBroadcast(refresh_intent);

											refresh_intent = new Intent(
													"update_status_message");
											refresh_intent.putExtra("mode",
													"location_sharing");
											broadcastManager
													.sendBroadcast(refresh_intent);

											new PostLocationSharingSetting(
													getActivity(), false,
													timestamp.getTime())
													.execute();

											if (user_prefs
													.edit()
													.putLong(
															"location_reporting_setting_timestamp",
															timestamp.getTime())
													.commit())
												Log.d(TAG,
														"saved share location change's time");

											mReceivedGeofenceManager = new ReceivedGeofenceManager(
													getActivity());
											if (mReceivedGeofenceManager
													.getGeofencesSize() > 0) {
												mGoogleApiClient = new GoogleApiClient.Builder(
														getActivity())
														.addConnectionCallbacks(
																SlidingMenuFragment.this)
														.addOnConnectionFailedListener(
																SlidingMenuFragment.this)
														.addApi(
																LocationServices.API)
														.build();
												mGoogleApiClient.connect();
												Log.d(TAG,
														"Start Google Api Client connection to remove geofence services");
											}

											Intent update_intent = new Intent();
											update_intent
													.setAction("com.bradaren.funa.update_pinned_notification");
											getActivity()
													.sendBroadcast(
															update_intent);
											Log.d(TAG,
																	"Sent broadcast to UpdatePinnedNotificationReceiver for update pinned notification status");
										}

									}

									@Override
									public void onNegative(MaterialDialog dialog) {
										// Re-checking fires the listener with isChecked true, so
										// the full enabling path runs again: the moderator
										// broadcast, the preference write, the server post and the
										// geofence setup.
										switch_location.setChecked(true);
									}
								}).show();
					}
				}
			}
		});

		manage_geofence.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = null;
				CreatedGeofenceManager createdGeofenceManager = new CreatedGeofenceManager(
						getActivity().getApplicationContext());
				// With at least one created geofence, the geofence list screen opens. With none,
				// the create screen opens directly with an empty geofence as JSON whose members
				// are the active ones.
				if (createdGeofenceManager.getGeofencesSize() != 0) {
					intent = new Intent(getActivity().getApplicationContext(),
							GeofenceMenu.class);
				} else {
					intent = new Intent(getActivity().getApplicationContext(),
							GeofenceLocationSettings.class);
					model.Geofence newGeofence = new model.Geofence();
					geofenceMemberList = generateGeofenceMemberList();
					newGeofence.setZoneMembers(geofenceMemberList);
					String json = mGson.toJson(newGeofence);
					intent.putExtra("geofenceManageMode", "create");
					intent.putExtra("geofenceData", json);
					intent.putExtra("editGeofenceAreaDetails", false);
					Log.d("GEOFENCE", json);
				}
				startActivity(intent);
			}
		});

		manage_member.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity().getApplicationContext(),
						ManageMember.class);
				startActivity(intent);
			}
		});

		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity().getApplicationContext(),
						Feedback.class);
				startActivity(intent);
			}
		});

		user_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity().getApplicationContext(),
						UserSettings.class);
				startActivity(intent);
			}
		});

		faq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity().getApplicationContext(),
						FrequentlyAskedQuestions.class);
				startActivity(intent);
			}
		});

		about_us.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity().getApplicationContext(),
						AboutUs.class);
				startActivity(intent);
			}
		});

		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String shareBody = getResources().getString(
						R.string.sliding_menu_share_message);
				// A plain-text send intent is wrapped in a chooser, so the user always picks the
				// target app.
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						shareBody);
				startActivity(Intent.createChooser(
						sharingIntent,
						getResources().getString(
								R.string.sliding_menu_share_using)));
			}
		});

		// getInstance returns one shared manager, so both receivers end up on the same instance.
		// Each registration gets its own new IntentFilter even though the field is reused. Both
		// are unregistered in onDestroy.
		updateSubscriptionStateManager = LocalBroadcastManager
				.getInstance(getActivity());
		intentFilter = new IntentFilter();
		intentFilter.addAction("refresh_subscription_state");
		updateSubscriptionStateManager.registerReceiver(
				update_subscription_state_receiver, intentFilter);

		updateLocSharingManager = LocalBroadcastManager
				.getInstance(getActivity());
		intentFilter = new IntentFilter();
		intentFilter.addAction("update_loc_sharing");
		updateLocSharingManager.registerReceiver(update_loc_sharing_receiver,
				intentFilter);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// Reloaded on every start so the header reflects edits made on other screens.
		loadProfile();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// The subscription check runs only when the user's country is in the configured list
		// (which has a built-in default) and the stored count is above 20. A count of 21 passes; a
		// count of 20 does not.
		if (ValidationUtil.isRemoveAdsAvailableCountry(config_prefs.getString(
				"remove_ads_available_country",
				"IN,NG,ID,PH"), user_prefs
				.getString("country", ""))
				&& admob_prefs.getInt("admob_available_count", 0) > 20)
			monthlyBasicValidityChecking();

		LocationManager locationManager = (LocationManager) getActivity()
				.getSystemService(getActivity().LOCATION_SERVICE);

		// The user is back from the location settings. With both providers still off, the switch
		// is unchecked, and because switch_gps is still set, no dialog appears.
		if (switch_gps) {
			if (!locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				switch_location.setChecked(false);
			else {
				gpsDisabled = false;
				// Setting false then true forces the listener to fire with true even if the switch
				// already reads checked. The false step is silent only because switch_gps is
				// cleared after these calls, not before.
				switch_location.setChecked(false);
				switch_location.setChecked(true);
			}

			switch_gps = false;
		}

		// After the user chose later, the switch is re-checked once a provider is on while the
		// preference still says sharing. That runs the enabling path.
		if (gpsDisabled) {
			if (user_prefs.getBoolean("location_reporting", true)) {
				if (locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)
						|| locationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					gpsDisabled = false;
					switch_location.setChecked(true);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() has been called.");
		// Pairs with the registrations in onActivityCreated. Both receivers stay live while the
		// fragment exists, not only while it is visible.
		updateSubscriptionStateManager
				.unregisterReceiver(update_subscription_state_receiver);
		updateLocSharingManager.unregisterReceiver(update_loc_sharing_receiver);
	}

	/**
	 * With no stored "client" JSON, the header is left untouched. Otherwise the first User in the
	 * stored list supplies the name and decides the photo.
	 */
	public void loadProfile() {
		String json = user_prefs.getString("client", "");
		if (!json.equals("")) {
			userList = new Gson().fromJson(json,
					new TypeToken<ArrayList<User>>() {
					}.getType());
			String name_profile = userList.get(0).getFname();
			
			String path = ImageStorage.getImagePath(user_prefs.getString("pic_url", ""));
			String encodedImage = "file://" + path;

			int role = userList.get(0).getRole();
			text_name.setText(name_profile);

			Log.d(TAG, encodedImage);

			// The prefix is always added, so the choice rests only on whether the stored user's
			// pic_url is non-empty.
			if (encodedImage.startsWith("file://") && !userList.get(0).getPic_url().equals(""))
				imageLoader.displayImage(encodedImage,
						icon_profile, options);
			else
				icon_profile.setImageResource(R.drawable.ic_default_profile);
		}
	}

	/**
	 * Reloads members from db.get_members() and keeps those whose state is 1, each with both flags
	 * set to true. Members with states 1, 0, 1 give two entries.
	 */
	public ArrayList<GeofenceMember> generateGeofenceMemberList() {
		ArrayList<GeofenceMember> filteredGeofenceMember = new ArrayList<GeofenceMember>();

		db = new FunaDB(getActivity().getApplicationContext());
		memberList = db.get_members();

		for (int geoMemberCount = 0; geoMemberCount < memberList.size(); geoMemberCount++) {
			if (memberList.get(geoMemberCount).getState() == 1) {
				mGeofenceMember = new GeofenceMember(memberList.get(
						geoMemberCount).getUid(), true, true);
				filteredGeofenceMember.add(mGeofenceMember);
			}
		}

		return filteredGeofenceMember;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "onActivityResult: requestCode " + requestCode);
		Log.d(TAG, "onActivityResult: resultCode " + resultCode);

		// EditMember answers 5 after a profile change, which reloads the header and tells the
		// dock, and 3 after logout.
		if (requestCode == REFRESH_REQUEST) {
			if (resultCode == 5) {
				loadProfile();
				Intent refresh_intent = new Intent("update_dock");
				refresh_intent
						.putExtra("edit_user_info", 1L);
				LocalBroadcastManager broadcastManager = LocalBroadcastManager
						.getInstance(getActivity());
				broadcastManager.sendBroadcast(refresh_intent);
			} else if (resultCode == 3) {
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.logout_success_toast),
						Toast.LENGTH_SHORT).show();

				NotificationManager notificationManager = (NotificationManager) getActivity()
						.getSystemService(getActivity().NOTIFICATION_SERVICE);
				notificationManager.cancelAll();

				Intent reg_intent = new Intent(getActivity(),
						RegisterScreens.class);
				// The flags clear the whole task, so the register screen becomes the only activity
				// before this one finishes.
				reg_intent
						.setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				getActivity().startActivity(reg_intent);
				getActivity().finish();
			}
		}
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout,
			final Toolbar toolbar) {
		// Needs getActivity() and the host's layout to exist, so it is called after the activity
		// is created. openDrawer depends on this call having set mDrawerLayout.
		containerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
				toolbar, R.string.sliding_menu_drawer_open,
				R.string.sliding_menu_drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Rebuilds the options menu so it can differ between the open and closed drawer.
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// Fades the toolbar as the drawer slides. slideOffset runs from 0 (closed) to 1
				// (open), so alpha runs from 1 to 0.5; half open gives 0.75.
				toolbar.setAlpha(1 - slideOffset / 2);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// syncState is posted so it runs after the layout has restored the drawer's open or closed
		// state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
	}

	public void openDrawer() {
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "GoogleApiClient is connected.");
		if (user_prefs.getBoolean("location_reporting", true)) {
			Log.d(TAG, "Attempt to start  geofence services");
			// mGeofenceList is emptied before each fill, so only the currently received geofences
			// are registered.
			mGeofenceList.clear();
			populateGeofenceList();

			// If every received geofence has both alerts off, the list stays empty. The client
			// then just disconnects and onResult is never called.
			if (mGeofenceList.size() > 0) {
				try {
					LocationServices.GeofencingApi
							.addGeofences(mGoogleApiClient,
									getGeofencingRequest(mGeofenceList),
									getGeofencePendingIntent())
							.setResultCallback(this);
				} catch (SecurityException e) {
					Log.d("boot_service_receiver", e.toString());
					// A permission failure is passed to onResult as an error so the zones are
					// still reported as failed and the client disconnects.
					onResult(new Status(GeofenceStatusCodes.ERROR));
				}
			} else {
				if (mGoogleApiClient.isConnected())
					mGoogleApiClient.disconnect();
			}
		} else {
			Log.d(TAG, "Attempt to stop geofence services");
			try {
				// Removal goes by the pending intent, not by geofence ids, so it drops every
				// geofence registered through that intent.
				LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient,
						getGeofencePendingIntent()).setResultCallback(this);
			} catch (SecurityException e) {
				Log.d(TAG, e.toString());
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "GoogleApiClient's is suspended to connect.");
		// Reconnecting calls onConnected again, which re-reads the preference and repeats the add
		// or remove.
		if (mGoogleApiClient != null)
			mGoogleApiClient.reconnect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "GoogleApiClient is failed to connect.");
	}

	@Override
	public void onResult(Status status) {
		int statusCode;
		String statusMessage;
		if (status.isSuccess()) {
			statusMessage = "SUCCESS";
			if (user_prefs.getBoolean("location_reporting", true)) {
				statusCode = 1;
				Log.d(TAG, "Geofence started success" + status.getStatusCode());
			} else {
				statusCode = 2;
				Log.d(TAG, "Geofence stopped success" + status.getStatusCode());
			}

			geofence_triggered_id = getActivity().getSharedPreferences(
					"geofenceTriggeredId", Context.MODE_PRIVATE);
			geofence_triggered_timestamp = getActivity().getSharedPreferences(
					"geofenceTriggeredTimestamp", Context.MODE_PRIVATE);
			geofence_last_check_loc = getActivity().getSharedPreferences(
					"geofenceLastCheckedLoc", Context.MODE_PRIVATE);

			// The three trigger-tracking stores are cleared only on success, so the transition
			// service starts from a clean state for the new registration.
			if (geofence_triggered_id.edit().clear().commit()
					&& geofence_triggered_timestamp.edit().clear().commit()
					&& geofence_last_check_loc.edit().clear().commit()) {
				Log.d(TAG,
						"clear all geofence checking shared preferences after stopped or started Geofences.");
			}
		} else {
			statusCode = 3;
			statusMessage = getErrorString(status.getStatusCode());
			Log.d(TAG, "Geofence added failed" + status.getStatusCode());
		}

		// Without internet, no status is posted and none is queued, but the client is still
		// disconnected below.
		if (NetworkUtil.hasInternet(getActivity())) {
			for (int num = 0; num < mReceivedGeofenceManager.getGeofencesSize(); num++) {
				new PostGeofenceStatus(getActivity(), statusCode, statusMessage,
						mReceivedGeofenceManager.getAllGeofences()
								.getGeofence(num).getZoneId()).execute();
			}
		}

		if (mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
	}

	/**
	 * Appends to mGeofenceList, so callers clear it first. Only the first zone member's arrive and
	 * left alerts count. A zone with neither alert is skipped; one with both listens for enter and
	 * exit.
	 */
	public void populateGeofenceList() {
		for (int numOfGeoCreated = 0; numOfGeoCreated < mReceivedGeofenceManager
				.getGeofencesSize(); numOfGeoCreated++) {
			if (mReceivedGeofenceManager.getAllGeofences()
					.getGeofence(numOfGeoCreated).getZoneMembers().get(0)
					.getZoneArriveAlert()
					|| mReceivedGeofenceManager.getAllGeofences()
							.getGeofence(numOfGeoCreated).getZoneMembers()
							.get(0).getZoneLeftAlert()) {
				Geofence.Builder newGeofenceBuilder = new Geofence.Builder();
				newGeofenceBuilder.setRequestId(mReceivedGeofenceManager
						.getAllGeofences().getGeofence(numOfGeoCreated)
						.getZoneId());

				newGeofenceBuilder.setCircularRegion(mReceivedGeofenceManager
						.getAllGeofences().getGeofence(numOfGeoCreated)
						.getZoneLatitude(),
						mReceivedGeofenceManager.getAllGeofences()
								.getGeofence(numOfGeoCreated).getZoneLongitude(),
						(float) mReceivedGeofenceManager.getAllGeofences()
								.getGeofence(numOfGeoCreated).getZoneRadius());

				// -1 is Geofence.NEVER_EXPIRE, so the geofence stays registered until it is
				// removed.
				newGeofenceBuilder.setExpirationDuration(-1);

				if (mReceivedGeofenceManager.getAllGeofences()
						.getGeofence(numOfGeoCreated).getZoneMembers().get(0)
						.getZoneArriveAlert()
						&& mReceivedGeofenceManager.getAllGeofences()
								.getGeofence(numOfGeoCreated).getZoneMembers()
								.get(0).getZoneLeftAlert()) {
					newGeofenceBuilder
							.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
									| Geofence.GEOFENCE_TRANSITION_EXIT);
				} else if (mReceivedGeofenceManager.getAllGeofences()
						.getGeofence(numOfGeoCreated).getZoneMembers().get(0)
						.getZoneArriveAlert()
						&& !mReceivedGeofenceManager.getAllGeofences()
								.getGeofence(numOfGeoCreated).getZoneMembers()
								.get(0).getZoneLeftAlert()) {
					newGeofenceBuilder
							.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
				} else if (!mReceivedGeofenceManager.getAllGeofences()
						.getGeofence(numOfGeoCreated).getZoneMembers().get(0)
						.getZoneArriveAlert()
						&& mReceivedGeofenceManager.getAllGeofences()
								.getGeofence(numOfGeoCreated).getZoneMembers()
								.get(0).getZoneLeftAlert()) {
					newGeofenceBuilder
							.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
				}

				mGeofenceList.add(newGeofenceBuilder.build());
			}
		}
	}

	/**
	 * A fresh PendingIntent with request code 0 and the same intent matches the one the system
	 * already holds. FLAG_UPDATE_CURRENT reuses it, so add and remove refer to the same intent.
	 */
	private PendingIntent getGeofencePendingIntent() {
		if (mGeofencePendingIntent != null)
			return mGeofencePendingIntent;
		Intent intent = new Intent(getActivity(),
				GeofenceTransitionsIntentService.class);
		return PendingIntent.getService(getActivity(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private GeofencingRequest getGeofencingRequest(
			ArrayList<Geofence> pGeofenceList) {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// The initial trigger is dwell rather than enter, so being inside a zone at registration
		// does not raise an enter event. The geofences only listen for enter and exit.
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
		builder.addGeofences(pGeofenceList);
		return builder.build();
	}

	/**
	 * Maps the three known geofence failure codes to their names and anything else to "ERROR".
	 * onResult sends the result to the server as the status message.
	 */
	public static String getErrorString(int errorCode) {
		String errorString = "";
		switch (errorCode) {
		case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
			errorString = "GEOFENCE_NOT_AVAILABLE";
			break;
		case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
			errorString = "GEOFENCE_TOO_MANY_GEOFENCES";
			break;
		case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
			errorString = "GEOFENCE_TOO_MANY_PENDING_INTENTS";
			break;
		default:
			errorString = "ERROR";
			break;
		}
		return errorString;
	}

	private BroadcastReceiver update_subscription_state_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals("refresh_subscription_state")) {
				Log.d(TAG, "received refresh_subscription_state intent");
				// Applies the same country and count gate as onResume, so a refresh broadcast can
				// show the badge or the remove-ads row without a resume.
				if (ValidationUtil
						.isRemoveAdsAvailableCountry(
								config_prefs
										.getString(
												"remove_ads_available_country",
												"IN,NG,ID,PH"),
								user_prefs.getString(
										"country", ""))
						&& admob_prefs.getInt(
								"admob_available_count", 0) > 20)
					monthlyBasicValidityChecking();
			}
		}
	};

	private BroadcastReceiver update_loc_sharing_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals("update_loc_sharing")) {
				Log.d(TAG, "received update_loc_sharing intent");
				// setChecked fires the listener only when the value changes. Switching to
				// unchecked this way opens the confirmation dialog unless one of the location
				// flags is set.
				switch_location.setChecked(user_prefs.getBoolean(
						"location_reporting", true));
			}
		}
	};

	/**
	 * State 1 shows the badge and hides the row. State 2 shows the row and wires it to fetch the
	 * product. Any other state hides both, so nothing is offered while the state is unknown.
	 */
	private void monthlyBasicValidityChecking() {
		SubscriptionValidator mSubscriptionValidator = new SubscriptionValidator(getActivity());

		// 1 = subscribed, 2 = not subscribed, anything else = unknown
		if (mSubscriptionValidator.getMonthlyBasicSubscriptionState() == 1) {
			remove_ads.setVisibility(View.GONE);
			monthly_basic_vip_badge.setVisibility(View.VISIBLE);
			Log.d(TAG, "Subscription State: Subscribed");
		} else if (mSubscriptionValidator.getMonthlyBasicSubscriptionState() == 2) {
			remove_ads.setVisibility(View.VISIBLE);
			monthly_basic_vip_badge.setVisibility(View.GONE);

			remove_ads.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The fragment itself is passed along with the activity, so the product fetch
					// can call back into it.
					GetSubscriptionProduct mGetSubscriptionProduct = new GetSubscriptionProduct(getActivity(), SlidingMenuFragment.this);
					mGetSubscriptionProduct.execute();
				}
			});
			Log.d(TAG, "Subscription State: No Subscribed");
		} else {
			remove_ads.setVisibility(View.GONE);
			monthly_basic_vip_badge.setVisibility(View.GONE);
			Log.d(TAG, "Subscription State: Unknown");
		}
	}

	public void startSubscriptionPayment(final String productId) {
		// A new connection object is made on every call, and the purchase starts only once the
		// billing service is bound.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);

				if (mService != null) {
					try {
						// The payload joins the stored msisdn and uid with a hyphen. A missing uid
						// becomes "0".
						String developerPayLoadString = user_prefs.getString(
								"msisdn", "")
								+ "-"
								+ user_prefs.getString("uid",
										"0");
						Log.d(TAG,
								"MSISDN and UID as developer PayLoad string: "
										+ developerPayLoadString);

						// Requests a buy intent for the product as a "subs" item under billing API
						// version 3 and launches it with PURCHASE_REQUEST.
						Bundle buyIntentBundle = mService.getBuyIntent(
								3,
								getActivity().getPackageName(), productId,
								"subs", developerPayLoadString);
						PendingIntent pendingIntent = buyIntentBundle
								.getParcelable("BUY_INTENT");
						getActivity().startIntentSenderForResult(
								pendingIntent.getIntentSender(), PURCHASE_REQUEST,
								new Intent(),
								0,
								0,
								0);
					} catch (Exception e) {
						// Any failure, including a null bundle or pending intent, ends in the same
						// retry toast, and no purchase screen is shown.
						Toast.makeText(
								getActivity(),
								getResources()
										.getString(
												R.string.network_error_attemptagain_toast),
								Toast.LENGTH_SHORT).show();
						Log.d(TAG,
								"Exception catched when start purchase process.");
					}
				}
			}
		};

		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// The intent is limited to the store package because binding with an implicit service
		// intent is rejected by the platform.
		serviceIntent.setPackage("com.android.vending");
		getActivity()
				.bindService(serviceIntent, mServiceConn,
						Context.BIND_AUTO_CREATE);
	}
}
