// Part of the stand-in for Google Play services' com.google.android.gms.location.Geofence: the region that
// Geofence.Builder builds.
package com.google.android.gms.location;

final class GeofenceRegion implements Geofence {
    private final String mRequestId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final long mExpirationDuration;
    private final int mTransitionTypes;

    GeofenceRegion(String requestId, double latitude, double longitude, float radius, long expirationDuration,
                   int transitionTypes) {
        mRequestId = requestId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpirationDuration = expirationDuration;
        mTransitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    @Override
    public String toString() {
        return "Geofence{" + mRequestId + " at " + mLatitude + "," + mLongitude + " r=" + mRadius
                + "m transitions=" + mTransitionTypes + " expires=" + mExpirationDuration + "}";
    }
}
