/*
 * Handles the MORE_REMINDER_INFO broadcast from a remind-accept notification, but only for a
 * logged-in user. It reads the member's uid, name-and-phone, picture name and notification id from
 * the intent, then closes open system dialogs and opens the RemindAcceptMember screen with those
 * extras. Whether that screen opens on a built parent back stack or on its own depends on the
 * "aggrassive_mode_ready" flag in the "location" prefs. Afterwards it cancels the reminder, and
 * possibly the latest pushed notification, and deletes the stored reminder entry for that uid. Any
 * other action, or a logged-out user, causes no work.
 */
package service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.bradaren.funa.R;

import view.RemindAcceptMember;

public class RemindAcceptMemberReceiver extends BroadcastReceiver {

    private final String TAG = "remind-accept";
    private String mAction;
    private String mPictureName;
    private String mNameAndPhone;
    private long mUid;
    private int mNotisId;
    private SharedPreferences user_prefs, loc_prefs, latest_notis_prefs, remind_accept_notis;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "received intent in RemindAcceptMemberReceiver");
        user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
        loc_prefs = context.getSharedPreferences("location", Context.MODE_PRIVATE);
        latest_notis_prefs = context.getSharedPreferences("latest_pushed_notification", Context.MODE_PRIVATE);
        remind_accept_notis = context.getSharedPreferences("remind_accept_member_pushed_notification", Context.MODE_PRIVATE);

        if (!user_prefs.getString("client", "").equals("")) {
            mAction = intent.getAction();

            /** on user opening the remind accept notification **/
            if (mAction.equals("com.bradaren.funa.MORE_REMINDER_INFO")) {
                mUid = intent.getLongExtra("uid", 0);
                mNameAndPhone = intent.getStringExtra("from_member");
                mPictureName = intent.getStringExtra("pic_url");
                mNotisId = intent.getIntExtra("NotisId", 0);


                // Missing extras read back as 0 or null, so a broadcast lacking any of the four
                // does nothing: no screen opens and no notification is removed.
                if (mUid != 0 && mNameAndPhone != null && mPictureName != null && mNotisId != 0) {

                    /** close the system dialog, let the activity take over from here **/
                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    context.sendBroadcast(closeDialog);


                    /** start the activity with its back stack unless aggressive mode is ready **/
                    if (!loc_prefs.getBoolean("aggrassive_mode_ready", false)) {
                        Intent resultIntent = new Intent(context, RemindAcceptMember.class);
                        resultIntent.putExtra("uid", mUid);
                        resultIntent.putExtra("from_member", mNameAndPhone);
                        resultIntent.putExtra("pic_url", mPictureName);
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                        // Adds the back stack for the Intent (but not the Intent itself)
                        stackBuilder.addParentStack(RemindAcceptMember.class);

                        // Adds the Intent that starts the Activity to the top of the stack
                        stackBuilder.addNextIntent(resultIntent);
                        stackBuilder.startActivities();
                    } else {
                        Intent resultIntent = new Intent(context, RemindAcceptMember.class);
                        resultIntent.putExtra("uid", mUid);
                        resultIntent.putExtra("from_member", mNameAndPhone);
                        resultIntent.putExtra("pic_url", mPictureName);
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(resultIntent);
                    }


                    if (mNotisId != 0) {
                        Log.d(TAG, "cancel remind accept notification.");
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The reminder is cancelled by the id carried in the intent, which must
                        // match the id it was posted with.
                        mNotificationManager.cancel(mNotisId);

                        /** if the latest notification is a request access from the same member, also remove the number notification **/
                        if (latest_notis_prefs.getInt("latest_notification_type", 0) == 1 && latest_notis_prefs.getLong("latest_notification_muid", 0) == mUid) {
                            Log.d(TAG, "cancel type 1 notification.");
                            mNotificationManager.cancel(R.string.notification_number);
                        }

                        // The stored entry is keyed by the uid as a decimal string, for example
                        // uid 42 gives key "42". The log line prints only when the commit reports
                        // success.
                        if (remind_accept_notis.edit().remove(String.valueOf(mUid)).commit())
                            Log.d(TAG, "removed remind accept data: " + mUid);

                    }
                }
            }
        }
    }
}
