// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a marker on a GoogleMap, with a
// stable id unique on its map. Its map (the Host) removes it and shows its info window.
package com.google.android.gms.maps.model;

public final class Marker {

    // The map a marker belongs to.
    public interface Host {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);
    }

    private final String mId;
    private final Host mHost;
    private final LatLng mPosition;
    private final String mTitle;
    private BitmapDescriptor mIcon;

    public Marker(String id, MarkerOptions options, Host host) {
        mId = id;
        mHost = host;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mIcon = options.mIcon;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void showInfoWindow() {
        mHost.showInfoWindow(this);
    }

    // Nothing is drawn, so there is no window to take down.
    public void hideInfoWindow() {
    }

    public void remove() {
        mHost.remove(this);
    }
}
