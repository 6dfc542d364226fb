// Stand-in for the Facebook SDK's com.facebook.FacebookSdk: remembers that it was set up. Nothing is sent anywhere.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static boolean sInitialized;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        sInitialized = true;
    }
}
