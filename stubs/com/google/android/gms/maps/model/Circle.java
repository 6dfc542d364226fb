// Stand-in for Google Play services' com.google.android.gms.maps.model.Circle: a circle on a GoogleMap, kept in its
// map's list of circles until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> mOwner;
    private LatLng mCenter;
    private double mRadius;
    private int mFillColor;

    public Circle(CircleOptions options, List<Circle> owner) {
        mOwner = owner;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
        mFillColor = options.mFillColor;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public void setRadius(double radiusMeters) {
        mRadius = radiusMeters;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public boolean isVisible() {
        return true;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
