// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a camera move, worked out against the
// map's camera and size with the Web Mercator projection (a world 256 dp wide at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    // The camera after this move, from the current one on a map widthPx by heightPx pixels.
    abstract CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);

    static double worldSizePx(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    // Mercator x in [0, 1) from west to east.
    static double mercatorX(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    // Mercator y in (0, 1) from north to south.
    static double mercatorY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, x * 360 - 180);
    }

    // The point shown dx, dy pixels away from the camera's target.
    static LatLng offset(CameraPosition camera, double dx, double dy, float density) {
        double world = worldSizePx(camera.zoom, density);
        return fromMercator(mercatorX(camera.target) + dx / world, mercatorY(camera.target) + dy / world);
    }
}
