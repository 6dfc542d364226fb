// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: push registration. No push
// service is reached; the registration id is made from the app's package and the sender ids.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id");
        }
        return mContext.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }
}
