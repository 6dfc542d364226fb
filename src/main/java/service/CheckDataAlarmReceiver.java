/*
 * An IntentService, run by an alarm, that checks whether the user has location reporting turned
 * on. If it is on (the default when nothing is stored), it broadcasts an action asking the
 * location service to start again. If it is off, it posts a reminder notification while a stored
 * prompt counter is below a configured maximum. It then increments the counter, stores a
 * notification record in the database and schedules itself again one day later. Once the counter
 * reaches the maximum, or while reporting is on, this code schedules no further run.
 */
package service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bradaren.funa.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import model.FunaDB;
import model.NotificationObj;

import view.HomeScreen;

public class CheckDataAlarmReceiver extends IntentService

{

    private String TAG= "check-data-alarm-receiver";
    private SharedPreferences config_prefs;
    private SharedPreferences user_prefs;
    private SharedPreferences latest_notis_prefs;

    /**
     * Captured when this service object is created, so the reminder record's timestamp is that
     * moment, not the moment the notification posts.
     */
    private Calendar calendar = Calendar.getInstance();
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private FunaDB db;



    public CheckDataAlarmReceiver()
    {
        // IntentService uses this name for its worker thread, and onHandleIntent runs on that
        // thread.
        super("check-data-alarm-receiver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.d(TAG, "check alarm");
        config_prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        user_prefs= getSharedPreferences("Users",Context.MODE_PRIVATE);
        latest_notis_prefs= getSharedPreferences("latest_pushed_notification",Context.MODE_PRIVATE);

        boolean location_reporting= user_prefs.getBoolean("location_reporting",true);
        if(location_reporting)
        {
            //location reporting is on: ask the location service to start again
            Log.d(TAG, "Restart Location Service.");
            Intent sampling_intent= new Intent();
            sampling_intent.setAction("com.bradaren.funa.location_moderator");
            // Sent as an implicit broadcast with no target; any receiver registered for this
            // action handles the restart.
            sendBroadcast(sampling_intent);
            Log.d(TAG, "When try to remind user, start the auto-checkin");
        }
        else
        {
            //location reporting is off: remind the user, up to the configured number of times
            Log.d(TAG, "Remind User.");
            int promptCount= config_prefs.getInt("offline_prompt_count", 0);
            // The maximum is stored as a string and parsed here, so a non-numeric value would
            // throw NumberFormatException. With the default "7", counts 0 through 6 pass, giving
            // seven reminders.
            int maxPromptCount= Integer.parseInt(config_prefs.getString("max_offline_prompt","7"));
            if(promptCount<maxPromptCount)
            {
                db = new FunaDB(this);
                Log.d(TAG, "prompt start");
                final NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.ic_funa_icon_mono)
                        .setContentText(getResources().getString(R.string.notification_turnonasharelocationreminder_message))
                        .setContentTitle(getResources().getString(R.string.notification_turnonasharelocationreminder_title))
                        .setLights(Color.YELLOW,300,1000)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND) //Sound
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);//Sound and vibrate
                // Creates an explicit intent for an Activity in your app
                final Intent resultIntent = new Intent(this, HomeScreen.class);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
                // updates it instead of creating a second one.
                final PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                this,
                                0,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);

                // commit() writes synchronously and returns whether it succeeded, so the
                // notification posts only after the type marker is saved.
                if(latest_notis_prefs
                        .edit()
                        .putInt("latest_notification_type", 1337)
                        .commit()
                        )
                {
                    final NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // The notification id is a fixed resource id, so each new reminder replaces
                    // the previous one instead of stacking.
                    mNotificationManager.notify(R.string.notification_number, mBuilder.build());
                }
                // The counter advances even if the commit above failed and no notification was
                // shown.
                promptCount++;
                config_prefs.edit().putInt("offline_prompt_count", promptCount).commit();
                Log.d(TAG, "prompt "+promptCount);
                NotificationObj reminderNotification= new NotificationObj();
                reminderNotification.setType(7);
                // Converts milliseconds to whole seconds since the epoch.
                reminderNotification.setCreated(calendar.getTimeInMillis() / 1000L);
                db.add_notifications(reminderNotification);

                //setting again for next day
                Intent nextAlarmIntent = new Intent(getApplicationContext(), CheckDataAlarmReceiver.class);
                PendingIntent nextAlarmPendingIntent = PendingIntent.getService(getApplicationContext(), 1, nextAlarmIntent, 0);
                AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                Calendar cal_time_check= Calendar.getInstance();
                cal_time_check.add(Calendar.DAY_OF_MONTH,1);
                // RTC does not wake a sleeping device, so the run happens at the first wake after
                // this time, one day from now.
                alarmManager.set(AlarmManager.RTC, cal_time_check.getTimeInMillis(), nextAlarmPendingIntent);
                Log.d(TAG, "set alarm");

            }
        }
    }
}
