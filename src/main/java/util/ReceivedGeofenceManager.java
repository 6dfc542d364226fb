package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import model.FunaDB;
import model.Geofence;
import model.GeofenceList;

/**
 * Holds received geofences in memory and mirrors each add, update and delete into FunaDB.
 */
public class ReceivedGeofenceManager {

    private final static String TAG = "received-geo-manager";

    private Context mContext;

    private FunaDB db;


    private Gson mGson = new Gson();

    private SharedPreferences geofences_list_prefs;
    private String memberGeofencesJsonList;

    private GeofenceList receivedGeofences;

    public ReceivedGeofenceManager(Context pContext) {
        mContext = pContext;

        db = new FunaDB(pContext);

        // load saved geofences from DB if there are any
        if (db.get_geofences().size() > 0) {
            // The DB is read a second time here, so the list is built from a fresh result rather
            // than the one whose size was checked.
            receivedGeofences = new GeofenceList(db.get_geofences());
            // Index 0 always exists in this branch because the size check above passed.
            Log.d(TAG, String.valueOf(receivedGeofences.getGeofence(0).getZoneCreatorId()));
        } else {
            receivedGeofences = new GeofenceList();
        }
    }

    // keep new Geofence in array and DB
    public void addGeofence(Geofence pNewGeofence) {
        // The in-memory list is updated before the DB, so a failing DB write still leaves the
        // geofence in the array.
        receivedGeofences.addGeofence(pNewGeofence);
        db.add_geofences(pNewGeofence);
    }

    // return the geofence with the given zone id, or null
    public Geofence getGeofence(String pZoneId) {
        boolean found = false;
        int geofenceIndex = 0;

        // An empty list returns null here, before the do-while reads index 0.
        if (receivedGeofences.getSize() == 0) {
            return null;
        }
        do {
            if (receivedGeofences.getGeofence(geofenceIndex).getZoneId().contentEquals(pZoneId)) {
                found = true;
                break;
            } else {
               geofenceIndex++;
            }
        } while (!found && geofenceIndex < receivedGeofences.getSize());

        // Because of the break, geofenceIndex stays on the match and never runs past the last
        // entry.
        return found ? receivedGeofences.getGeofence(geofenceIndex) : null;
    }

    // update member's geofence in array
    public void updateGeofence(Geofence pUpdatedGeofence) {
        String zoneIdUpdateKey = pUpdatedGeofence.getZoneId();

        // An empty list would skip the loop body, so the geofence is added and stored here instead.
        if (receivedGeofences.getSize() == 0) {
            addGeofence(pUpdatedGeofence);
            return;
        }
        for (int gIndex = 0; gIndex < receivedGeofences.getSize(); gIndex++) {
            // check if previously we have saved this geofence or not based on ZoneId
            if (receivedGeofences.getGeofence(gIndex).getZoneId().contentEquals(zoneIdUpdateKey)) {
                Log.d(TAG, "previous geofence found, update it");
                receivedGeofences.setGeofence(gIndex, pUpdatedGeofence);

                // add_geofences is also used for the update, so the DB write for an existing zone
                // goes through the same call as a new one.
                db.add_geofences(pUpdatedGeofence);

                break;
            } else if (gIndex == (receivedGeofences.getSize() - 1)) {
                Log.d(TAG, "no previous geofence found, add as new geofence");
                receivedGeofences.addGeofence(pUpdatedGeofence);
                db.add_geofences(pUpdatedGeofence);

                // After the add, getSize() grows by one; this extra step makes gIndex equal the
                // new size, so the loop ends without visiting the added entry.
                gIndex++;
            }
        }
    }

    // remove member's geofence from array and DB
    public void deleteGeofence(String pZoneId) {
        // remove that geofence from this array
        for (int gIndex = 0; gIndex < receivedGeofences.getSize(); gIndex++) {
            if (receivedGeofences.getGeofence(gIndex).getZoneId().contentEquals(pZoneId)) {
                // Only the first entry with this zone id is removed from the array, while the DB
                // delete is keyed by zone id.
                receivedGeofences.deleteGeofence(gIndex);

                db.delete_geofence(pZoneId);

                break;
            }
        }
    }

    // return all geofences from array
    public GeofenceList getAllGeofences() {
        return receivedGeofences;
    }

    // set all new geofences into array
    public void setAllGeofences(GeofenceList pGeofenceList) {
        // The DB is not touched here, so a later restart reloads whatever FunaDB still holds.
        receivedGeofences = pGeofenceList;
    }

    // return geofences size from array
    public int getGeofencesSize() {
        return receivedGeofences.getSize();
    }

    // example to display geofences from array
    public StringBuffer displayGeofencesFromArray() {
        StringBuffer TextToDisplay = new StringBuffer("");
        if (receivedGeofences.getSize() > 0) {
            // get value from the array and add it in buffer
            for (int num = 0; num < receivedGeofences.getSize(); num++) {
                TextToDisplay.append(receivedGeofences.getGeofence((num)).getZoneId());
                TextToDisplay.append("\n");
                TextToDisplay.append(receivedGeofences.getGeofence((num)).getZoneLatitude());
                TextToDisplay.append("\n");
                TextToDisplay.append(receivedGeofences.getGeofence((num)).getZoneLongitude());
                TextToDisplay.append("\n");
                TextToDisplay.append(receivedGeofences.getGeofence((num)).getZoneRadius());
                TextToDisplay.append("\n");
                // Only the first member of each geofence is shown, so a geofence with no members
                // throws here.
                TextToDisplay.append(receivedGeofences.getGeofence(num).getZoneMembers().get(0).getZoneMemberId());
                TextToDisplay.append(" ");
                TextToDisplay.append(receivedGeofences.getGeofence(num).getZoneMembers().get(0).getZoneLeftAlert());
                TextToDisplay.append(" ");
                TextToDisplay.append(receivedGeofences.getGeofence(num).getZoneMembers().get(0).getZoneArriveAlert());
                TextToDisplay.append("\n");
            }
        }
        return TextToDisplay;
    }
}
