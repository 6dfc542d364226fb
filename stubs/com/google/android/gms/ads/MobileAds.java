// Stand-in for Google Play services' com.google.android.gms.ads.MobileAds: there is no ad network here.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
