// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker: logs each hit it is given, with the
// tracking id of its configuration. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final Map<String, String> mConfig;

    Tracker(Map<String, String> config) {
        mConfig = config;
    }

    public void send(Map<String, String> params) {
        Log.d(TAG, "hit for " + mConfig.get("ga_trackingId") + ": " + params);
    }
}
