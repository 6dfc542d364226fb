package util;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtil {

    /**
     * Location services count as on when either the GPS or the network provider is enabled.
     */
    public static boolean isLocationOn(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
