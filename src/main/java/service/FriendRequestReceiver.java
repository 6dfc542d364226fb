/*
 * Handles the accept or ignore action from a friend-request notification about one member uid,
 * then cancels the related notifications. The "com.bradaren.funa.accept" action runs
 * ConfirmInvitation; any other action runs IgnoreInvitation and calls db.updateDisplayStatus(uid,
 * false). Cancelling uses two preference files: "latest_pushed_notification" is read for the type
 * and member of the latest regular notification, and "remind_accept_member_pushed_notification"
 * maps a uid string to its remind notification id.
 */
package service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.bradaren.funa.R;

import model.FunaDB;

import util.ConfirmInvitation;
import util.IgnoreInvitation;

public class FriendRequestReceiver extends IntentService {

    private String TAG = "friend-request-receiver";
    private FunaDB db;
    private SharedPreferences latest_notis_prefs, remind_accept_notis;

    public FriendRequestReceiver() {
        super("friend-request-receiver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "friend-request-receiver");
        db = new FunaDB(this);
        latest_notis_prefs = getSharedPreferences("latest_pushed_notification", Context.MODE_PRIVATE);
        remind_accept_notis = getSharedPreferences("remind_accept_member_pushed_notification", Context.MODE_PRIVATE);
        // A missing uid extra becomes -1, which is still passed to the invitation task and used as
        // a preference key.
        long uid = intent.getLongExtra("uid", -1);
        String from = intent.getStringExtra("from_member");
        String picUrl = intent.getStringExtra("pic_url");
        // The default of 0 selects the regular-notification branch below; any other value is
        // treated as the id of a remind notification to cancel.
        int remindNotisId = intent.getIntExtra("NotisId", 0);
        Log.d(TAG, "uid:" + uid);
        Log.d(TAG, "from:" + from);
        Log.d(TAG, "picUrl:" + picUrl);

        if (intent.getAction().equals("com.bradaren.funa.accept")) {
            ConfirmInvitation confirm = new ConfirmInvitation(getApplicationContext(), "push-notification", uid, from, picUrl);
            confirm.execute();
        } else {
            IgnoreInvitation ignore = new IgnoreInvitation(getApplicationContext(), "push-notification", uid);
            ignore.execute();
            db.updateDisplayStatus(uid, false);
        }

        Log.d(TAG, "remindNotisId:" + remindNotisId);

        // Get the NotificationManager used to display, cancel and manage the app's notification.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Remind accept data is keyed by uid, and the regular path looks the remind id up by
        // that uid.
        if (remindNotisId != 0) {
            // cancel a remind accept notification.
            notificationManager.cancel(remindNotisId);
            // The shared regular notification is cancelled only when it is type 1 and about this
            // same uid, so a newer notification about another member stays visible.
            int notisType = latest_notis_prefs.getInt("latest_notification_type", 0);
            long notisFid = latest_notis_prefs.getLong("latest_notification_muid", 0);
            if (notisType == 1 && notisFid == uid) {
                Log.d(TAG, "cancel type 1 notification.");
                notificationManager.cancel(R.string.notification_number);
            }
            // The uid's remind entry is removed in both branches so a later intent for this member
            // will not cancel a stale remind id.
            if (remind_accept_notis.edit().remove(String.valueOf(uid)).commit())
                Log.d(TAG, "removed remind accept notification: " + remindNotisId);
        } else {
            // cancel a non-remind accept notification.
            notificationManager.cancel(R.string.notification_number);
            if (remind_accept_notis.contains(String.valueOf(uid))) {
                // contains was checked first, so the stored remind id is the one cancelled.
                notificationManager.cancel(remind_accept_notis.getInt(String.valueOf(uid), 1337));
                Log.d(TAG, "cancel remind accept notification: " + uid);
            }
            if (remind_accept_notis.edit().remove(String.valueOf(uid)).commit())
                Log.d(TAG, "removed remind accept data: " + uid);
        }
    }
}
