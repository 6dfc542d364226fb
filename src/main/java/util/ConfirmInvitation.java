/*
 * Confirms a pending member invitation by posting the member's id to the server's
 * group/member/confirm endpoint and then reports the outcome in a way chosen by the caller's
 * source tag. onPreExecute optionally shows a blocking progress dialog. doInBackground runs the
 * request, records the confirmed member locally, and sets the fail or expiredRequest flags.
 * onPostExecute reads those flags and the single User added to list to dismiss the dialog, send
 * local broadcasts, show toasts or post a status-bar notification. pushRetryNotification posts the
 * "retry" notification used when the background call fails or the request has expired.
 */
package util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import library.CustomImageDownloader;
import library.RoundedImageView;

import model.FunaDB;
import model.NotificationObj;
import model.User;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import view.HomeScreen;
import view.NotificationPage;

public class ConfirmInvitation extends AsyncTask<Void,Void,Void> {
	private Context mContext;
	protected static final String TAG = "confirm-invitation";
	private FunaDB db;
	private SharedPreferences user_prefs;
	private NotificationObj noti = new NotificationObj();
	private Calendar calendar;
	/**
	 * Selects the result flow: "notification-page" and "remind-accept-request" get their own
	 * branches with a progress dialog, and any other value takes the third branch, which shows no
	 * dialog.
	 */
	private String from = "";
	private long muid = 0;
	private ProgressDialog pDialog;		
	/**
	 * Holds at most one User, added only when the server answers code "0", so onPostExecute can
	 * read element 0 whenever neither flag is set.
	 */
	private ArrayList<User> list = new ArrayList<User>();
	private String mPicUrl = "";
	private String mNameAndMsisdn = "";
	private SharedPreferences loc_prefs;
	private SharedPreferences config_prefs;
	private SharedPreferences latest_notis_prefs;
	
	private SharedPreferences token_prefs;	
	/**
	 * Set in doInBackground and read in onPostExecute; at most one of the two ends up true,
	 * because expiredRequest is set only for code "23" and fail only on other codes or exceptions.
	 */
	private boolean fail = false;
	private boolean expiredRequest = false;
	
	/**
	 * Leaves mPicUrl empty, so every notification built later falls back to the default profile
	 * drawable and the stored notification gets an empty picture URL.
	 */
	public ConfirmInvitation(Context context,String _from, long m_uid, String pNameAndMsisdn){
		mContext = context;
		from = _from;
		muid = m_uid;
		mNameAndMsisdn = pNameAndMsisdn;
		db = new FunaDB(mContext);
		user_prefs = mContext.getSharedPreferences("Users", 0);
		token_prefs = mContext.getSharedPreferences("token", 0);		
		config_prefs = mContext.getSharedPreferences("config", 0);
		latest_notis_prefs = mContext.getSharedPreferences("latest_pushed_notification", 0);
	}
	
	public ConfirmInvitation(Context context,String _from, long m_uid, String pNameAndMsisdn, String picUrl){
		mContext = context;
		muid = m_uid;
		from = _from;
		mPicUrl = picUrl;
		mNameAndMsisdn = pNameAndMsisdn;
		db = new FunaDB(mContext);
		user_prefs = mContext.getSharedPreferences("Users", 0);
		token_prefs = mContext.getSharedPreferences("token", 0);	
		config_prefs = mContext.getSharedPreferences("config", 0);
		latest_notis_prefs = mContext.getSharedPreferences("latest_pushed_notification", 0);
	}	
	
	
	/**
	 * The dialog object is always created, but only the two named sources show it; the third
	 * branch of onPostExecute never dismisses it because it was never shown.
	 */
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = new ProgressDialog(mContext);
		if(from.equals("notification-page") || from.equals("remind-accept-request")){
			pDialog.setMessage(mContext.getResources().getString(R.string.progress_waiting_dialog_content));
			pDialog.setCancelable(false);
			pDialog.show();
		}
		// Captured before the request starts, so the notification's created time is the moment the
		// task began, not when the response came back.
		calendar = Calendar.getInstance();
	}	



	protected Void doInBackground(Void... args) {
		// The endpoint prefix comes from the "config" preferences, with a built-in default when no
		// "url_prefix" is stored.
		HttpPost reqst = new HttpPost(config_prefs.getString("url_prefix", "https://api.service.example/V.0.3.3/")+"group/member/confirm");
		HttpParams httpParameters = new BasicHttpParams();
		// The stored value is in seconds and must be a decimal integer string: the default "10"
		// gives 10 * 1000 = 10000 ms; the read timeout below is fixed at 10000 ms.
		int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"),10)*1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);		
		HttpClient client = new DefaultHttpClient(httpParameters);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		
		JSONObject json = new JSONObject();
		try {
			// The request body carries only the member id, e.g. {"muid":42}; the caller's identity
			// travels in the uid and access-token headers, which are empty strings when those
			// preferences are unset.
			json.put("muid", muid);
			reqst.setHeader("Content-type", "application/json");
			reqst.setHeader("uid", user_prefs.getString("uid", ""));
			reqst.setHeader("access-token", token_prefs.getString("accessToken", ""));
			reqst.setHeader("app-version", AppInfo.getVersion(mContext));
			Log.d(TAG, AppInfo.getVersion(mContext));
			StringEntity params = new StringEntity(json.toString(), "UTF-8");		
			reqst.setEntity(params);
			Log.d(TAG,json.toString());
			HttpResponse response = client.execute(reqst);
			Log.d(TAG, "Response Code: "+response.getStatusLine().getStatusCode());
			if(response != null){
				// Reads the whole body line by line; an IOException mid-read is only logged, so a
				// partial body still goes on to JSON parsing and fails there with a JSONException.
				InputStream is = response .getEntity().getContent();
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
				// Trimming drops the trailing "\n" added after each line before the text is
				// parsed.
				String result = sb.toString().trim();
				JSONObject jObject = new JSONObject(result);
				// A code of "0" means success and records the member; "23" marks the request as
				// expired; any other code sets fail.
				if(jObject.getString("code").equals("0")){
					noti.setUid(muid);
					noti.setType(2);
					noti.setFrom(jObject.getString("fname"));
					noti.setPic_url(mPicUrl);
					// Milliseconds are divided down to whole seconds with truncation, e.g.
					// 12345678 ms becomes 12345.
					noti.setCreated(calendar.getTimeInMillis()/1000);

					String appVersion;
					// Falls back to "1.0.0" when the key is missing, JSON null or an empty string,
					// so the User below always gets a non-empty version.
					if(!jObject.isNull("appVersion") && !"".equals(jObject.getString("appVersion"))){
						appVersion = jObject.getString("appVersion");
					}else{
						appVersion = "1.0.0";
					}
					Log.d(TAG, "appVersion:"+appVersion);

					// The name comes from the response's "fname" through noti, so a missing
					// "fname" throws JSONException before anything is written to the database.
					list.add(new User(noti.getFrom(), "", noti.getPic_url(),1,muid,5,"",0,appVersion));

					// Clears the display flag for this member before the confirmation notification
					// is stored.
					db.updateDisplayStatus(noti.getUid(), false);
					db.add_notifications(noti);

					// Reads appVersion and acceptedTime straight from the response, and updates
					// them only when both keys are present.
					if(jObject.has("acceptedTime") && jObject.has("appVersion") && db.update_member_accepted_time(muid, jObject.getLong("acceptedTime")) && db.update_member_app_version(muid, jObject.getString("appVersion"))){
						Log.d(TAG, "Accept friend request, update accepted time and app version successfully.");
					}
				}else if(jObject.getString("code").equals("23")){
					// An expired request is not a failure; it is reported through the
					// expired-request dialog or the retry notification instead of the
					// network-error toast.
					expiredRequest=true;
				}else{
					fail = true;
				}
			}else{
				InputStream is = response .getEntity().getContent();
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
				fail = true;
			}
		}catch (ConnectTimeoutException e){
			fail = true;
		}catch (SocketTimeoutException e){
			fail = true;
		}catch (IOException e) {
			fail = true;
		}catch (JSONException e) {
			fail = true;
			e.printStackTrace(); 
		}
		return null;
	}

	@Override
	protected void onPostExecute(final Void _void)
	{
		super.onPostExecute(_void);
		// Runs on the UI thread after doInBackground, so the flags and list set in the background
		// are read here.
		if(from.equals("notification-page")){	
			if(pDialog!=null && pDialog.isShowing()){
				pDialog.dismiss();
			}
			
			if(!fail){
				if(expiredRequest){
					PromptUserDialog.promptExpiredRequestDialog(mContext,from,muid,mNameAndMsisdn);
				}else{
				/** add friend dock bar **/
				Intent refresh_intent = new Intent("update_dock");
				// Safe only because this branch is reached when the code was "0", which added
				// exactly one User; receivers of "update_dock" get that member's uid as
				// "add_member_marker".
				refresh_intent.putExtra("add_member_marker", list.get(0).getUid());
				LocalBroadcastManager m_broadcastManager = LocalBroadcastManager.getInstance(mContext);
				m_broadcastManager.sendBroadcast(refresh_intent);	
				
				Intent notification_intent = new Intent("update_notification");
				m_broadcastManager.sendBroadcast(notification_intent);
				}
			}else{
				/** toast if server no respond **/
				Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
			}
		}else if(from.equals("remind-accept-request")){	
			if(pDialog!=null && pDialog.isShowing()){
				pDialog.dismiss();
			}
			
			if(!fail){
				if(expiredRequest){
					PromptUserDialog.promptExpiredRequestDialog(mContext,from,muid,mNameAndMsisdn);
				}else{
					ImageLoaderConfiguration imgConfig = new ImageLoaderConfiguration.Builder(mContext)
					.imageDownloader(new CustomImageDownloader(mContext, 5000, 5000))
					.build();
					
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.init(imgConfig);
					
					// Converts 50 dp to pixels for the round large icon; on a screen with density
					// 2.0 this gives 100 px, truncated to int when cropping.
					float forePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,mContext.getResources().getDisplayMetrics());
					
					Bitmap userIcon = null;
					
					// Without a picture URL the bundled default profile image is used; otherwise
					// the image is loaded synchronously from the local file path ImageStorage
					// returns for that URL.
					if(mPicUrl.equals("") || mPicUrl.equals(null)){			
						userIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_default_profile);
					}else{
						userIcon = imageLoader.loadImageSync("file://"+ImageStorage.getImagePath(mPicUrl));
					}
					
					Log.d(TAG, "push success notification.");
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
							.setSmallIcon(R.drawable.ic_funa_icon_mono)
							.setLargeIcon(RoundedImageView.getCroppedBitmap(userIcon, (int)forePx))
							.setContentText(mContext.getResources().getString(R.string.notification_bar_approvedfriendrequest_content, list.get(0).getFname()))
							.setContentTitle(mContext.getResources().getString(R.string.notification_bar_approvedfriendrequest_title))
							.setLights(0xFFFFFF00, 300, 1000)
							.setAutoCancel(true)
							.setDefaults( NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE );
					
					// Tapping the success notification opens HomeScreen, and auto-cancel removes
					// the notification after the tap.
					PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, HomeScreen.class), PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(resultPendingIntent);

					// The notification is posted only when writing 1337 to
					// "latest_notification_type" commits; if that write fails, nothing is shown.
					if( latest_notis_prefs.edit().putInt("latest_notification_type", 1337).commit() ){
						NotificationManager mNotificationManager =  (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
						// Success and retry notifications use the same id, so each new one
						// replaces whatever this task posted before.
						mNotificationManager.notify(R.string.notification_number, mBuilder.build());
					}

					Toast.makeText(mContext, mContext.getResources().getString(R.string.notification_bar_approvedfriendrequest_content, list.get(0).getFname()), Toast.LENGTH_SHORT).show();
					
					// Lets the screen that started the reminder flow know that the confirmation
					// finished.
					Intent finish_intent = new Intent("complete_remind_accept");
					LocalBroadcastManager m_broadcastManager = LocalBroadcastManager.getInstance(mContext);
					m_broadcastManager.sendBroadcast(finish_intent);
				}
			}else{
				/** toast if server no respond **/
				Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
			}
		}else{
			// Used for any other source, e.g. a background trigger: with no dialog to dismiss,
			// results are shown only as notifications and toasts.
			if(!fail){
				if(expiredRequest){
					// An expired request gets the retry notification plus a specific toast, not
					// the generic network-error toast.
					pushRetryNotification(mNameAndMsisdn);
					Toast.makeText(mContext, mContext.getResources().getString(R.string.approve_expired_member_failed_toast), Toast.LENGTH_SHORT).show();
				}else{
					ImageLoaderConfiguration imgConfig = new ImageLoaderConfiguration.Builder(mContext)
					.imageDownloader(new CustomImageDownloader(mContext, 5000, 5000))
					.build();
					
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.init(imgConfig);
					
					float forePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,mContext.getResources().getDisplayMetrics());
					
					Bitmap userIcon = null;
					
					if(mPicUrl.equals("") || mPicUrl.equals(null)){			
						userIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_default_profile);
					}else{
						userIcon = imageLoader.loadImageSync("file://"+ImageStorage.getImagePath(mPicUrl));
					}
					
					Log.d(TAG, "push success notification.");
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
							.setSmallIcon(R.drawable.ic_funa_icon_mono)
							.setLargeIcon(RoundedImageView.getCroppedBitmap(userIcon, (int)forePx))
							.setContentText(mContext.getResources().getString(R.string.notification_bar_approvedfriendrequest_content, list.get(0).getFname()))
							.setContentTitle(mContext.getResources().getString(R.string.notification_bar_approvedfriendrequest_title))
							.setLights(0xFFFFFF00, 300, 1000)
							.setAutoCancel(true)
							.setDefaults( NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE );
					
					PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, HomeScreen.class), PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(resultPendingIntent);

					if( latest_notis_prefs.edit().putInt("latest_notification_type", 1337).commit() ){
						NotificationManager mNotificationManager =  (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.notify(R.string.notification_number, mBuilder.build());
					}
				}
			}else{
				// A failed call also posts the retry notification, so the user can reopen the
				// notification page and try again.
				pushRetryNotification(mNameAndMsisdn);
				Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Builds the "retry accepting" notification, whose text is filled with pNameAndPhone, and
	 * sends a tap to NotificationPage with type 2.
	 */
	private void pushRetryNotification(String pNameAndPhone){
		// Assigned here because only this method needs the "location" preferences.
		loc_prefs = mContext.getSharedPreferences("location", 0);
		
		ImageLoaderConfiguration imgConfig = new ImageLoaderConfiguration.Builder(mContext)
		.imageDownloader(new CustomImageDownloader(mContext, 5000, 5000))
		.build();
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(imgConfig);
		
		float forePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,mContext.getResources().getDisplayMetrics());
		
		Bitmap userIcon = null;
		
		if(mPicUrl.equals("") || mPicUrl.equals(null)){			
			userIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_default_profile);
		}else{
			userIcon = imageLoader.loadImageSync("file://"+ImageStorage.getImagePath(mPicUrl));
		}
		
		Log.d(TAG, "push retry notification.");
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.drawable.ic_funa_icon_mono)
				.setLargeIcon(RoundedImageView.getCroppedBitmap(userIcon, (int)forePx))
				.setContentTitle(mContext.getResources().getString(R.string.notification_bar_retry_accept_request_title))
				.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(mContext.getResources().getString(R.string.notification_bar_retry_accept_request_content, pNameAndPhone)))
				.setLights(0xFFFFFF00, 300, 1000)
				.setAutoCancel(true)
				.setDefaults( NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE );
		
		// When "aggrassive_mode_ready" is false, TaskStackBuilder adds NotificationPage's parent
		// activities, so Back from the opened page goes to its parent; otherwise the page opens
		// alone.
		if(!loc_prefs.getBoolean("aggrassive_mode_ready", false)){
			Intent resultIntent = new Intent (mContext, NotificationPage.class);
			resultIntent.putExtra("type", 2);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
			stackBuilder.addParentStack(NotificationPage.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
		}else{
			Intent resultIntent = new Intent (mContext, NotificationPage.class);
			resultIntent.putExtra("type", 2);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);		
		}

		if( latest_notis_prefs.edit().putInt("latest_notification_type", 1337).commit() ){
			NotificationManager mNotificationManager =  (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(R.string.notification_number, mBuilder.build());
		}
	}
}
