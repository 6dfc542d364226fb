// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics: makes Trackers from a tracker
// configuration resource. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public final class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics sInstance;

    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    /**
     * Unlike the Google Analytics library, which keeps a single instance for the whole process,
     * this stub replaces the instance whenever it is called with a different application context.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new GoogleAnalytics(application);
        }
        return sInstance;
    }

    // The configuration is an XML resource of named values (<string name="...">value</string> and the like).
    public Tracker newTracker(int configResId) {
        Map<String, String> config = new HashMap<>();
        XmlResourceParser parser = mContext.getResources().getXml(configResId);
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = event == XmlPullParser.START_TAG ? parser.getAttributeValue(null, "name") : null;
                if (name != null) {
                    config.put(name, parser.nextText());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read the tracker configuration", e);
        } finally {
            parser.close();
        }
        return new Tracker(config);
    }
}
