// Stand-in for Google Play services' com.google.android.gms.ads.AdRequest: a request for an ad.
package com.google.android.gms.ads;

public final class AdRequest {

    // No ad was there to be had.
    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
