package util;

import com.google.android.gms.maps.model.LatLng;

import model.Const;

public class MoveCoordinates {

    /**
     * Returns the point the given number of metres north and east of start (negative values go
     * south and west). A metre east spans more longitude the nearer the point is to a pole.
     */
    public static LatLng move(LatLng start, int toNorth, int toEast) {
        double latitudeDiff = Math.toDegrees(toNorth / Const.EARTHRADIUS);
        double longitudeDiff = Math.toDegrees(toEast / (Const.EARTHRADIUS * Math.cos(Math.toRadians(start.latitude))));
        return new LatLng(start.latitude + latitudeDiff, start.longitude + longitudeDiff);
    }
}
