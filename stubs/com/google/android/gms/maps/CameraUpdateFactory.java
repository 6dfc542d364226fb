// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory: makes camera moves to a point,
// a zoom, a whole camera position, a box fitted into the map, or a scroll by pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(target, zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return position;
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(offset(current, xPixel, yPixel, density), current.zoom, current.tilt,
                        current.bearing);
            }
        };
    }

    // Centres the box and takes the largest zoom at which it fits inside the map less the padding on each side.
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                double spanX = mercatorX(bounds.northeast) - mercatorX(bounds.southwest);
                double spanY = mercatorY(bounds.southwest) - mercatorY(bounds.northeast);
                double fitX = Math.max(1, widthPx - 2 * padding) / (spanX * worldSizePx(0, density));
                double fitY = Math.max(1, heightPx - 2 * padding) / (spanY * worldSizePx(0, density));
                float zoom = (float) (Math.log(Math.min(fitX, fitY)) / Math.log(2));
                // Keeps the current tilt and bearing, whereas the Maps SDK's newLatLngBounds gives
                // a camera with a tilt of 0 and a bearing of 0.
                return new CameraPosition(bounds.getCenter(), zoom, current.tilt, current.bearing);
            }
        };
    }
}
