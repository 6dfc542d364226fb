/*
 * Application subclass that sets up process-wide services when the app starts: shared preferences,
 * the local database, activity lifecycle tracking, a Google Analytics tracker, and, for some
 * countries, the Tune SDK. Tune starts when ValidationUtil accepts either the SIM country or the
 * country saved at registration. A saved language setting is then applied to the app's resources.
 * initializeTuneSDK can also be called from elsewhere, and its from argument selects which
 * existing-user check runs.
 */
package view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.bradaren.funa.R;
import com.tune.Tune;
import com.tune.ma.application.TuneActivityLifecycleCallbacks;
import com.tune.ma.push.settings.TuneNotificationBuilder;

import java.util.Locale;

import library.ApplicationLifeCycleHandler;

import model.FunaDB;

import util.ValidationUtil;

public class MyApplication extends MultiDexApplication{

    private static final String TAG = "my-application";
    private SharedPreferences app_prefs, user_prefs, setting_prefs;
    private FunaDB db;
    private String mLanguageCode;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        app_prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        user_prefs = getSharedPreferences("Users", Context.MODE_PRIVATE);
        setting_prefs = getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        db = new FunaDB(this);

        // register lifecycle callbacks on this specific application
        ApplicationLifeCycleHandler handler = new ApplicationLifeCycleHandler(this);
        this.registerActivityLifecycleCallbacks(handler);
        this.registerComponentCallbacks(handler);

        //Google Analytics
        GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics_global_config);

        //Tune SDK
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM's ISO country is uppercased so it can be compared with the uppercase codes in
        // the list.
        String countryCode = tm.getSimCountryIso().toUpperCase();
        Log.d(TAG, "country code:"+countryCode);
        // The stored "country" is the region MobileFragment saves after a successful number post,
        // so a registered user also qualifies even when the SIM country does not.
        if (ValidationUtil.isTuneSDKAvailableCountry("MY,ID,IN,KR", countryCode) || ValidationUtil.isTuneSDKAvailableCountry("MY,ID,IN,KR", user_prefs.getString("country", "")))
        	initializeTuneSDK("MyApplication");

        // An empty setting keeps the system locale. Any other value is applied through
        // changeLocale.
        mLanguageCode = setting_prefs.getString("setting_app_language", "");
        if (!mLanguageCode.equals(""))
            changeLocale(mLanguageCode);
    }

    /**
     * "zh_TW" and "zh_CN" map to the predefined Chinese locales. Any other code is used directly
     * as a language, so "en" gives new Locale("en").
     */
    public void changeLocale(String languageCode){
        Locale myLocale;
        if(languageCode.equals("zh_TW"))
            myLocale = Locale.TRADITIONAL_CHINESE;
        else if(languageCode.equals("zh_CN"))
            myLocale = Locale.SIMPLIFIED_CHINESE;
        else
            myLocale = new Locale(languageCode);

        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getApplicationContext().getResources().updateConfiguration(config,
                getResources().getDisplayMetrics());
    }

    /**
     * from names the caller. "MyApplication" and "HomeScreen" each enable a different check for
     * marking an existing user during the first-install pass.
     */
    public void initializeTuneSDK(String from){
        Log.d(TAG, "Initialize Tune SDK");
        Tune tune = Tune.init(this, getResources().getString(R.string.tune_advertiser_id), getResources().getString(R.string.tune_conversion_key), true);
        tune.setPushNotificationSenderId(getResources().getString(R.string.project_number));
        TuneNotificationBuilder builder = new TuneNotificationBuilder(R.drawable.ic_funa_icon_mono);
        Tune.getInstance().setPushNotificationBuilder(builder);

        // Tune's lifecycle callbacks are registered only on API 14 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            registerActivityLifecycleCallbacks(new TuneActivityLifecycleCallbacks());
        }
        // The new_install block runs while the flag is still unset or true, and it is cleared at
        // the end.
        if (app_prefs.getBoolean("new_install", true))
        {
            if (from.equals("MyApplication") && !user_prefs.getString("client", "").equals(""))
            {
                Tune.getInstance().setExistingUser(true);
                Log.d(TAG, "From MyApplication, set existing user to true");
            }

            Log.d(TAG, "Checkin record number:"+db.getCheckInCount("0"));
            // A caller passing "HomeScreen" marks an existing user when the database reports a
            // non-zero check-in count for "0".
            if (from.equals("HomeScreen") && (db.getCheckInCount("0") != 0))
            {
                Tune.getInstance().setExistingUser(true);
                Log.d(TAG, "From HomeScreen, set existing user to true");
            }

            // The flag is cleared only if commit succeeds. If it fails, the block will run again
            // on the next call.
            if(app_prefs.edit().putBoolean("new_install", false).commit())
                Log.d(TAG, "set new install flag to false");

        }
    }


}
