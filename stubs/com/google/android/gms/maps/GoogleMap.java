// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap: the map of a MapView or
// SupportMapFragment. It draws nothing; it keeps what it is given (markers, circles, polylines, camera, map type,
// settings, listeners) and calls its listeners on the main looper as a shown map would: after each camera move the
// camera-idle listener (and an animation's callback), a snapshot with a bitmap the size of the map, and a tap on
// the map view as a marker click or a map click.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    // How near (in dp) a tap must fall to a marker's position to count as a tap on it.
    private static final float MARKER_TOUCH_DP = 24;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private View mView;
    private int mNextMarkerId;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private boolean mBuildingsEnabled = true;
    private boolean mIndoorEnabled = true;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    private final Marker.Host mMarkerHost = new Marker.Host() {
        @Override
        public void remove(Marker marker) {
            mMarkers.remove(marker);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (mInfoWindowAdapter != null && mInfoWindowAdapter.getInfoWindow(marker) == null) {
                mInfoWindowAdapter.getInfoContents(marker);
            }
        }
    };

    GoogleMap() {
    }

    // The view the map is shown in; its size is the map's size.
    void setView(View view) {
        mView = view;
    }

    // Hands this map to the callback on the main looper, after any earlier requests.
    void getMapAsync(final OnMapReadyCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(GoogleMap.this);
            }
        });
    }

    private DisplayMetrics metrics() {
        return mView != null ? mView.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    // The map's size in pixels: its view's, or the screen's while the view is not laid out.
    private int width() {
        return mView != null && mView.getWidth() > 0 ? mView.getWidth() : metrics().widthPixels;
    }

    private int height() {
        return mView != null && mView.getHeight() > 0 ? mView.getHeight() : metrics().heightPixels;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextMarkerId++, options, mMarkerHost);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, mCircles);
        mCircles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    public void clear() {
        mMarkers.clear();
        mCircles.clear();
        mPolylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        CameraPosition moved = update.apply(mCamera, width(), height(), metrics().density);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, moved.zoom));
        mCamera = new CameraPosition(moved.target, zoom, moved.tilt, moved.bearing);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFinish();
                }
                if (mOnCameraIdleListener != null) {
                    mOnCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setIndoorEnabled(boolean enabled) {
        mIndoorEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    // The map counts as loaded once it is ready, so the callback runs once, on the main looper.
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onMapLoaded();
                }
            }
        });
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap snapshot = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(snapshot);
            }
        });
    }

    // A tap at x, y pixels in the map's view: the nearest marker within reach gets a marker click (its info window
    // shows unless the listener handles it), otherwise the map gets a click at that point.
    void onTap(float x, float y) {
        float density = metrics().density;
        double dx = x - width() / 2.0;
        double dy = y - height() / 2.0;
        double world = CameraUpdate.worldSizePx(mCamera.zoom, density);
        Marker tapped = null;
        double nearest = MARKER_TOUCH_DP * density;
        for (Marker marker : mMarkers) {
            double mx = (CameraUpdate.mercatorX(marker.getPosition()) - CameraUpdate.mercatorX(mCamera.target)) * world;
            double my = (CameraUpdate.mercatorY(marker.getPosition()) - CameraUpdate.mercatorY(mCamera.target)) * world;
            double distance = Math.hypot(mx - dx, my - dy);
            if (distance <= nearest) {
                nearest = distance;
                tapped = marker;
            }
        }
        if (tapped != null) {
            if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(tapped)) {
                tapped.showInfoWindow();
            }
        } else if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(CameraUpdate.offset(mCamera, dx, dy, density));
        }
    }
}
