/*
 * Settings screen that shows five notification switches and the current app language label, all
 * backed by the "userSettings" preferences. Switches are set from stored values before their
 * listeners are attached, so the initial load writes nothing. Each later toggle commits its key at
 * once. Turning the pinned-notification switch on sends a global broadcast; turning it off cancels
 * the notification directly. Tapping the language row opens LanguageSettings; on return, onRestart
 * recreates this screen so the language label is read again.
 */
package view;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradaren.funa.R;

import java.util.Locale;

public class UserSettings extends AppCompatActivity {
    private TextView mLanguageSelection;
    private SwitchCompat mNotifySoundToggle;
    private SwitchCompat mNotifyVibrationToggle;
    private SwitchCompat mCheckinNotifyToggle;
    private SwitchCompat mPinnedNotificationToggle;
    private SwitchCompat mLocAlertNotifyToggle;
    private SharedPreferences settings_prefs;
    private LinearLayout mLanguage;
    private Toolbar mToolbar;
    private final static String TAG = "user-settings";
    /**
     * Stored in-app language code, "" when never chosen; it drives the label switch below.
     */
    private String inAppLang;
    /**
     * Taken from the system Resources configuration, so it reflects the device locale rather than
     * any locale set for this app.
     */
    private String resourceLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_settings));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        settings_prefs = getSharedPreferences("userSettings", Context.MODE_PRIVATE);

        // Read in-app language
        inAppLang = settings_prefs.getString("setting_app_language", "");
        //read resource lang (default)
        resourceLang = Resources.getSystem().getConfiguration().locale.toString();

        mLanguage = (LinearLayout) findViewById(R.id.select_language_listview);

        mLanguageSelection = (TextView) findViewById(R.id.selected_textview);
        mNotifySoundToggle = (SwitchCompat) findViewById(R.id.switch_notify_sound);
        mNotifyVibrationToggle = (SwitchCompat) findViewById(R.id.switch_notify_vibration);
        mCheckinNotifyToggle = (SwitchCompat) findViewById(R.id.switch_checkin_notify);
        mLocAlertNotifyToggle = (SwitchCompat) findViewById(R.id.switch_loc_alert_notify);
        mPinnedNotificationToggle = (SwitchCompat) findViewById(R.id.switch_pinned_notification);

        // Handling setting options
        // Get the setting preferences value and set the switches
        mNotifySoundToggle.setChecked(settings_prefs.getBoolean("setting_notify_sound", true));
        // Every switch defaults to true when its key was never stored, and the reset menu action
        // sets the same values.
        mNotifyVibrationToggle.setChecked(settings_prefs.getBoolean("setting_notify_vibration", true));
        mCheckinNotifyToggle.setChecked(settings_prefs.getBoolean("setting_checkin_notify", true));
        mLocAlertNotifyToggle.setChecked(settings_prefs.getBoolean("setting_loc_alert_notify", true));
        mPinnedNotificationToggle.setChecked(settings_prefs.getBoolean("setting_pinned", true));

        // check if inappLang(shared pref) is empty and system resource lang equals to system locale lang
        // if true, the user is using the default language
        if(settings_prefs.getString("setting_app_language", "").equals("") &&
            resourceLang.equals(Locale.getDefault().toString()))
        {
            mLanguageSelection.setText(R.string.user_setting_language_default);
        }
        // otherwise show the selected in-app language
        else{
            Log.d("user-settings", "check sharedpref syslocale2: " + Locale.getDefault().toString());
            Log.d("user-settings","check sharedpref syslocale: "+settings_prefs.getString("setting_locale",""));
            Log.d("user-settings","check sharedpref locale: "+settings_prefs.getString("setting_app_language",""));
            // Codes are matched exactly, including the country part of "zh_TW" and "zh_CN"; any
            // code not listed falls back to the default label.
            switch (inAppLang) {
                case "en" :
                    mLanguageSelection.setText(R.string.language_setting_en);
                    break;
                case "ms" :
                    mLanguageSelection.setText(R.string.language_setting_bm);
                    break;
                case "tl" :
                    mLanguageSelection.setText(R.string.language_setting_tl);
                    break;
                case "ja":
                    mLanguageSelection.setText(R.string.language_setting_ja);
                    break;
                case "in":
                    mLanguageSelection.setText(R.string.language_setting_in);
                    break;
                case "zh_TW" :
                    mLanguageSelection.setText(R.string.language_setting_zh_TW);
                    break;
                case "zh_CN" :
                    mLanguageSelection.setText(R.string.language_setting_zh_CN);
                    break;
                case "ko" :
                    mLanguageSelection.setText(R.string.language_setting_ko);
                    break;
                case "vi":
                    mLanguageSelection.setText(R.string.language_setting_vi);
                    break;
                case "my" :
                    mLanguageSelection.setText(R.string.language_setting_my);
                    break;
                default :
                    mLanguageSelection.setText(R.string.user_setting_language_default);
                    break;
            }
        }


        // Both branches write the new value and differ only in the log text. commit is synchronous
        // and returns false on a failed write, in which case nothing is logged.
        mNotifySoundToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (settings_prefs.edit().putBoolean("setting_notify_sound", isChecked).commit()) {
                        Log.d("user-settings", "turned on notify sound.");
                    }
                } else {
                    if (settings_prefs.edit().putBoolean("setting_notify_sound", isChecked).commit()) {
                        Log.d("user-settings", "turned off notify sound.");
                    }
                }
            }
        });

        mNotifyVibrationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (settings_prefs.edit().putBoolean("setting_notify_vibration", isChecked).commit()) {
                        Log.d("user-settings", "turned on notify vibration.");
                    }
                } else {
                    if (settings_prefs.edit().putBoolean("setting_notify_vibration", isChecked).commit()) {
                        Log.d("user-settings", "turned off notify vibration.");
                    }
                }
            }
        });

        mCheckinNotifyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (settings_prefs.edit().putBoolean("setting_checkin_notify", isChecked).commit()) {
                        Log.d("user-settings", "turned on checkin notify.");
                    }
                } else {
                    if (settings_prefs.edit().putBoolean("setting_checkin_notify", isChecked).commit()) {
                        Log.d("user-settings", "turned off checkin notify.");
                    }
                }
            }
        });

        mLocAlertNotifyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (settings_prefs.edit().putBoolean("setting_loc_alert_notify", isChecked).commit()) {
                        Log.d("user-settings", "turned on loc alert notify.");
                    }
                } else {
                    if (settings_prefs.edit().putBoolean("setting_loc_alert_notify", isChecked).commit()) {
                        Log.d("user-settings", "turned off loc alert notify.");
                    }
                }
            }
        });

        mPinnedNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on does more than store the value: it always sends the broadcast below,
                // even when the commit fails.
                if (isChecked) {
                    if (settings_prefs.edit().putBoolean("setting_pinned", isChecked ).commit()) {
                        Log.d("user-settings", "turned on pinned notification." + isChecked );
                    }
                    Intent turn_on_pinned_notification = new Intent();
                    // Sent with sendBroadcast, not the local broadcast manager, so any receiver
                    // registered for this action in the app or elsewhere gets it.
                    turn_on_pinned_notification.setAction("com.bradaren.funa.turn_on_pinned_notification");
                    turn_on_pinned_notification.putExtra("setting_pinned", true);
                    Log.d("user-settings", String.valueOf(turn_on_pinned_notification.getExtras().getBoolean("setting_pinned")));
                    sendBroadcast(turn_on_pinned_notification);
                } else {
                    if (settings_prefs.edit().putBoolean("setting_pinned", isChecked).commit()) {
                        Log.d("user-settings", "turned off pinned notification." + isChecked);
                    }
                    // Cancels the notification posted under the id
                    // R.string.notification_checkin_status_number; the code that posts it must use
                    // this same id, or this has no effect.
                    NotificationManager notifyMgr = (NotificationManager) getSystemService(UserSettings.NOTIFICATION_SERVICE);
                    notifyMgr.cancel(R.string.notification_checkin_status_number);
                }
            }
        });

        mLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the application context; after LanguageSettings closes, onRestart rebuilds
                // this screen.
                Intent mIntent = new Intent(getApplicationContext(), LanguageSettings.class);
                startActivity(mIntent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reset_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            // setChecked fires a switch's listener only when its state actually changes, so only
            // switches that were off write their key. Turning pinned back on this way also sends
            // its broadcast.
            case R.id.action_reset:
                mNotifySoundToggle.setChecked(true);
                mNotifyVibrationToggle.setChecked(true);
                mCheckinNotifyToggle.setChecked(true);
                mLocAlertNotifyToggle.setChecked(true);
                mPinnedNotificationToggle.setChecked(true);
                break;
        }
        return true;
    }

    @Override
    public void onRestart(){
        super.onRestart();
        Log.d(TAG,"Back from back button");
        finish();
        startActivity(getIntent());
    }
}
