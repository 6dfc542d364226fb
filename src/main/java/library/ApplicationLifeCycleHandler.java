/*
 * Receives activity lifecycle and memory callbacks for the app and logs each one under one tag.
 * Only a configuration change does real work: it reapplies the app language. The language comes
 * from the "setting_app_language" entry of the "userSettings" preferences or, when that entry is
 * empty or absent, from the system locale. changeLocale then makes that locale the process default
 * and pushes it into the application context's resources, so later resource lookups use it.
 */
package library;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

public class ApplicationLifeCycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2
{

    private static final String TAG = "custom-application";
    /**
     * Private preferences (mode 0), read again on every configuration change, so a language saved
     * elsewhere applies at the next change without rebuilding this handler.
     */
    private SharedPreferences setting_prefs;

    /**
     * Must be non-null: the constructor reads preferences from it at once, and changeLocale
     * updates its application context's resources.
     */
    public Context mContext;

    public ApplicationLifeCycleHandler(Context mContext)
    {
        this.mContext = mContext;
        this.setting_prefs = this.mContext.getSharedPreferences("userSettings", 0);
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle)
    {
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        Log.d(TAG, "onActivityStarted");
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        Log.d(TAG, "onActivityResumed");
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        Log.d(TAG, "onActivityPaused");
    }

    @Override
    public void onActivityStopped(Activity activity)
    {

        Log.d(TAG, "onActivityStopped");

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
    {
        Log.d(TAG, "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        Log.d(TAG, "onActivityDestroyed");
    }


    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        Log.d(TAG, "onConfigurationChanged");
        // An empty or absent setting means follow the system, so the current system locale string
        // (for example "en_US") is passed on.
        if(setting_prefs.getString("setting_app_language","").equals("")){
            changeLocale(Resources.getSystem().getConfiguration().locale.toString());
            Log.d(TAG,"Changed to: "+Resources.getSystem().getConfiguration().locale.toString());
        }else{
            changeLocale(setting_prefs.getString("setting_app_language",""));
            Log.d(TAG,"Changed to: "+ setting_prefs.getString("setting_app_language",""));
        }

    }

    @Override
    public void onLowMemory()
    {
        Log.d(TAG, "onLowMemory");

    }

    @Override
    public void onTrimMemory(int i)
    {
        Log.d(TAG, "onTrimMemory");

    }



    private void changeLocale(String lang){
        Locale myLocale;
        Log.d(TAG, "Parameter:" + lang);
        Log.d(TAG,"sharedPreferences:" + setting_prefs.getString("setting_app_language",""));
        // The setting is checked again here, so when no language is saved the lang argument is
        // ignored and the system locale object is used as is.
        if(setting_prefs.getString("setting_app_language","").equals("")){
            myLocale = Resources.getSystem().getConfiguration().locale;
        }else if(lang.equals("zh_TW")){
            myLocale = Locale.TRADITIONAL_CHINESE;
        }else if(lang.equals("zh_CN")) {
            myLocale = Locale.SIMPLIFIED_CHINESE;
        }else {
            myLocale = new Locale(lang);
        }
        Locale.setDefault(myLocale);
        // A fresh Configuration carrying only the chosen locale is applied together with the
        // current display metrics.
        Configuration config = new Configuration();
        config.locale = myLocale;
        mContext.getApplicationContext().getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
    }
}
