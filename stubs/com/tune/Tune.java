// Stand-in for the Tune attribution SDK's com.tune.Tune: keeps its settings and logs the events it measures. Nothing
// is sent anywhere. getInstance() is null until init().
package com.tune;

import android.content.Context;
import android.util.Log;

import com.tune.ma.push.settings.TuneNotificationBuilder;

public class Tune {

    private static final String TAG = "Tune";
    private static Tune sInstance;

    private final String mAdvertiserId;
    private final String mConversionKey;
    private String mPushSenderId;
    private TuneNotificationBuilder mPushNotificationBuilder;
    private boolean mExistingUser;

    private Tune(String advertiserId, String conversionKey) {
        mAdvertiserId = advertiserId;
        mConversionKey = conversionKey;
    }

    /**
     * Ignores the context and in-app marketing flag; each call makes a new instance.
     */
    public static synchronized Tune init(Context context, String advertiserId, String conversionKey,
                                         boolean turnOnInAppMarketing) {
        sInstance = new Tune(advertiserId, conversionKey);
        return sInstance;
    }

    public static synchronized Tune getInstance() {
        return sInstance;
    }

    public void setPushNotificationSenderId(String senderId) {
        mPushSenderId = senderId;
    }

    public void setPushNotificationBuilder(TuneNotificationBuilder builder) {
        mPushNotificationBuilder = builder;
    }

    public void setExistingUser(boolean existingUser) {
        mExistingUser = existingUser;
    }

    /**
     * Only logs; the Tune SDK sends the event to its servers.
     */
    public void measureEvent(TuneEvent event) {
        Log.d(TAG, "event " + event.getEventName() + " for advertiser " + mAdvertiserId
                + (mExistingUser ? " (existing user)" : ""));
    }
}
