/*
 * Shows, dismisses and answers reminders to locate a family member, acting only when the "Users"
 * preferences hold a non-empty "client". A PUSH_REMINDER broadcast posts a notification with two
 * buttons, and each button broadcasts back to this same receiver. DISMISS_REMINDER cancels that
 * notification. RESPONSE_REMINDER collapses the notification shade, opens RemindLocateMember with
 * the member's phone and name, and then cancels the notification. The request code carried in
 * every intent is the notification id, the PendingIntent request code and the key removed from
 * both reminder preference files, so all three actions must carry the same value.
 */
package service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.bradaren.funa.R;

import view.RemindLocateMember;

public class RemindLocateMemberReceiver extends BroadcastReceiver {

	/**
	 * All fields are overwritten on each onReceive call and carry nothing from one broadcast to
	 * the next.
	 */
	private String mAction;
	private String mMemberPhoneNum;
	private String mMemberName;
	private int mReminderRequestCode;
	private NotificationCompat.Builder mBuilder;
	private SharedPreferences settings_prefs;
	
	// remind locate member area
	private SharedPreferences locate_member_phone_prefs;
	private SharedPreferences locate_member_name_prefs;
	private SharedPreferences user_prefs;
	private SharedPreferences loc_prefs;
	
    private final String TAG = "remind-locate";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "received intent in RemindLocateMemberReceiver");
		user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
		loc_prefs = context.getSharedPreferences("location", Context.MODE_PRIVATE);
		settings_prefs = context.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
		locate_member_phone_prefs = context.getSharedPreferences("remind_locate_member_phone", Context.MODE_PRIVATE);
		locate_member_name_prefs = context.getSharedPreferences("remind_locate_member_nickname", Context.MODE_PRIVATE);
		
		// A missing or empty "client" means no user is logged in, and the broadcast is ignored
		// whatever its action.
		if(!user_prefs.getString("client", "").equals("")){
			Log.d(TAG, "user is valid login.");
			mAction =  intent.getAction();
			// A missing extra gives 0, and every branch treats 0 as invalid, so a request code of
			// 0 never posts or cancels a notification.
			mReminderRequestCode = intent.getIntExtra("reminderRequestCode", 0);
		
			if (mAction.equals("com.bradaren.funa.PUSH_REMINDER")) {
				mMemberPhoneNum = intent.getStringExtra("memberPhoneNum");
				mMemberName =  intent.getStringExtra("memberName");
				// If either string extra or the code is missing, nothing is shown and the stored
				// preference entries for that code are kept.
				if (mMemberPhoneNum != null && mMemberName != null && mReminderRequestCode != 0) {
					Log.d(TAG, "intent is not null, push reminder.");
					mBuilder = new NotificationCompat.Builder(context);
					mBuilder.setContentTitle(context.getString(R.string.notification_bar_remind_member_request_title));
					mBuilder.setStyle(new NotificationCompat.BigTextStyle()
					    		.bigText(context.getResources().getString(R.string.notification_bar_remind_member_request_content, mMemberName)));
					mBuilder.setSmallIcon(R.drawable.ic_funa_icon_mono);
					// The LED blinks yellow, on for 300 ms and off for 1000 ms.
					mBuilder.setLights(Color.YELLOW, 300, 1000);
					mBuilder.setAutoCancel(true);
					
					// Sound and vibration both default to on when the user has never saved these
					// settings.
					if(settings_prefs.getBoolean("setting_notify_sound", true) == true){
						Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						mBuilder.setSound(soundUri);
					}
					if(settings_prefs.getBoolean("setting_notify_vibration", true) == true){
						// The pattern waits 100 ms, vibrates for 500 ms, then repeats that pair
						// once.
						mBuilder.setVibrate(new long[] { 100, 500, 100, 500 });
					}
					
					// check member button
					Intent checkMemberIntent = new Intent(context, RemindLocateMemberReceiver.class);
					checkMemberIntent.setAction("com.bradaren.funa.RESPONSE_REMINDER");
					checkMemberIntent.putExtra("reminderRequestCode", mReminderRequestCode);
					checkMemberIntent.putExtra("memberPhoneNum", mMemberPhoneNum);
					checkMemberIntent.putExtra("memberName", mMemberName);
					// Both PendingIntents use the same request code but different actions, so
					// Android keeps them as two separate intents. FLAG_UPDATE_CURRENT refreshes
					// the extras when a reminder with the same code is pushed again.
					PendingIntent checkMemberPendingIntent = 
							  PendingIntent.
							  getBroadcast(context, mReminderRequestCode, checkMemberIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					// later button
					Intent dismissIntent = new Intent(context, RemindLocateMemberReceiver.class);
					dismissIntent.setAction("com.bradaren.funa.DISMISS_REMINDER");
					dismissIntent.putExtra("reminderRequestCode", mReminderRequestCode);
					PendingIntent dismissPendingIntent = 
							  PendingIntent.getBroadcast(context, mReminderRequestCode, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					// The order of the addAction calls sets the button order: "later" first, then
					// "check".
					mBuilder.addAction(R.drawable.ic_later, context.getResources().getString(R.string.notification_bar_remind_member_request_later_action), dismissPendingIntent);
					mBuilder.addAction(R.drawable.ic_reply, context.getResources().getString(R.string.notification_bar_remind_member_request_check_action), checkMemberPendingIntent);
		
					// The notification id equals the request code, so DISMISS and RESPONSE can
					// cancel it using only the code they carry. A second push with the same code
					// replaces the visible notification instead of adding another one.
					int mNotificationId = mReminderRequestCode;
					Log.d(TAG, "Push:" + mNotificationId);
					NotificationManager mNotifyMgr = 
				        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotifyMgr.notify(mNotificationId, mBuilder.build());
					
					// remove request code from sharedPreferences. 
					if(locate_member_phone_prefs.edit().remove(String.valueOf(mReminderRequestCode)).commit()
						&& locate_member_name_prefs.edit().remove(String.valueOf(mReminderRequestCode)).commit()){
							Log.d(TAG, "Removed request code from sharedPreferences after notify.");
					}
				}
			} else if (mAction.equals("com.bradaren.funa.DISMISS_REMINDER")) {
				// Dismissing needs only the request code; no member extras are attached to this
				// intent.
				if (mReminderRequestCode != 0) {
					Log.d(TAG, "intent is not null, dismiss reminder.");
					Log.d(TAG, "Dismiss:" + mReminderRequestCode);
					NotificationManager notificationManager = 
					        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(mReminderRequestCode);
				}
			}  else if (mAction.equals("com.bradaren.funa.RESPONSE_REMINDER")) {
				mMemberPhoneNum = intent.getStringExtra("memberPhoneNum");
				mMemberName =  intent.getStringExtra("memberName");
				
				if (mMemberPhoneNum != null && mMemberName != null && mReminderRequestCode != 0) {				
					// Close the notification shade
					Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					context.sendBroadcast(it);
					
					Log.d(TAG, "intent is not null, response reminder.");
					Log.d(TAG, "Response:" + mReminderRequestCode);
					
					// When "aggrassive_mode_ready" is false or unset, the activity is launched
					// with its declared parent stack, so Back leads to the parent. Otherwise it is
					// started alone in a new task. Both paths pass the same extras.
					if(!loc_prefs.getBoolean("aggrassive_mode_ready", false)){
						Intent requestLocateActivityIntent = new Intent(context, RemindLocateMember.class);
						requestLocateActivityIntent.putExtra("memberPhoneNum", mMemberPhoneNum);
						requestLocateActivityIntent.putExtra("memberName", mMemberName);
						requestLocateActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
						stackBuilder.addParentStack(RemindLocateMember.class);
						stackBuilder.addNextIntent(requestLocateActivityIntent);
						stackBuilder.startActivities();
					}else{
						Intent requestLocateActivityIntent = new Intent(context, RemindLocateMember.class);
						requestLocateActivityIntent.putExtra("memberPhoneNum", mMemberPhoneNum);
						requestLocateActivityIntent.putExtra("memberName", mMemberName);
						requestLocateActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(requestLocateActivityIntent);
					}
					
					NotificationManager notificationManager = 
					        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// The notification is cancelled only after the activity launch has been
					// requested.
					notificationManager.cancel(mReminderRequestCode);
				}
			}
		}
	}
}
