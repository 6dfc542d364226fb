// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger: logs app events and app activation
// locally. Nothing is sent anywhere.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private final String mPackageName;

    private AppEventsLogger(Context context) {
        mPackageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    /**
     * Only writes a debug line here, whereas the SDK records an app activation event.
     */
    public static void activateApp(Application application) {
        Log.d(TAG, "activate " + application.getPackageName());
    }

    public static void deactivateApp(Context context) {
        Log.d(TAG, "deactivate " + context.getPackageName());
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d(TAG, mPackageName + " event " + eventName + (parameters != null ? " " + parameters : ""));
    }
}
