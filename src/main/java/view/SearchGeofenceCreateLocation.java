package view;

import com.bradaren.funa.R;

/**
 * Search screen for the place of a new location alert. GeofenceLocationSettings starts it for a
 * result with the current search bar text under "LOCATION_NAME"; a pick returns its description
 * under "LOCATION_NAME" and its place id under "LOCATION_ID", and the caller resolves the place id
 * to a coordinate itself. Otherwise it is the share destination search.
 */
public class SearchGeofenceCreateLocation extends SearchCheckinShareDestination {

    public SearchGeofenceCreateLocation() {
        mTitle = R.string.geofence_search_location;
        mNameExtra = "LOCATION_NAME";
        mIdExtra = "LOCATION_ID";
    }
}
