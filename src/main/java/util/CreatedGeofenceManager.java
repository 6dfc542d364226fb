/*
 * Keeps the list of geofences the user created and mirrors it as Gson JSON under
 * "creator_geofences_list" in the "geofencesList" preferences. The constructor loads that JSON
 * once; afterwards every add, update, delete or full replace changes the in-memory list,
 * serializes the whole list again and commits it synchronously. Lookups, updates and deletes match
 * on zone id and act on the first match only. getAllGeofences returns the live list itself, so
 * changes made through it stay unsaved until one of the writing methods runs.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import model.Geofence;
import model.GeofenceList;

public class CreatedGeofenceManager {
    private final String TAG = "created-geo-manager";
    private SharedPreferences geofences_list_prefs;
    private GeofenceList createdGeofences;
    private String creatorGeofencesJsonList;
    private Gson mGson = new Gson();
    private Context mContext;

    public CreatedGeofenceManager(Context pContext) {
        this.mContext = pContext;
        geofences_list_prefs = this.mContext.getSharedPreferences("geofencesList", 0);
        // An empty stored string means nothing has been saved yet, so an empty GeofenceList is
        // created rather than parsing JSON.
        this.creatorGeofencesJsonList = geofences_list_prefs.getString("creator_geofences_list", "");
        Log.d(TAG, this.creatorGeofencesJsonList);
        if (this.creatorGeofencesJsonList.contentEquals("")) {
            this.createdGeofences = new GeofenceList();
        } else {
            this.createdGeofences = this.mGson.fromJson(this.creatorGeofencesJsonList, GeofenceList.class);
        }
    }

    /**
     * Appends even when a geofence with the same zone id already exists; later lookups, updates
     * and deletes then only reach the earlier entry.
     */
    public void addGeofence(Geofence pNewGeofence) {
        this.createdGeofences.addGeofence(pNewGeofence);
        this.creatorGeofencesJsonList = mGson.toJson(this.createdGeofences);
        Log.d(TAG, String.valueOf(this.createdGeofences.getSize()));
        if (geofences_list_prefs.edit().putString("creator_geofences_list", this.creatorGeofencesJsonList).commit()) {
            Log.d(TAG, "my created geofence data saved sucessfully.");
        } else {
            Log.d(TAG, "my created geofence data failed to save.");
        }
    }

    /**
     * Checks the size before each read, so an empty list returns null. Returns the first zone
     * whose id matches, or null after a full scan.
     */
    public Geofence getGeofence(String pZoneId) {
        boolean found = false;
        int GeofenceArrayNum = 0;
        // The index advances only on a mismatch, so after the loop it points at the match; e.g.
        // for ids ["a","b"] and "b", index 0 misses, index 1 matches and element 1 is returned.
        while (!found && GeofenceArrayNum < this.createdGeofences.getSize()) {
            if(this.createdGeofences.getGeofence(GeofenceArrayNum).getZoneId().contentEquals(pZoneId)){
                found = true;
            }else{
                GeofenceArrayNum++;
            }
        }

        Geofence foundGeofence;
        if (found) foundGeofence = this.createdGeofences.getGeofence(GeofenceArrayNum);
        else foundGeofence = null;
        return foundGeofence;
    }

    /**
     * Replaces the first entry with the same zone id and persists; if no entry matches, the list
     * is left as it is and nothing is written or added.
     */
    public void updateGeofence(Geofence pUpdatedGeofence) {
        boolean updated = false;
        String zoneIdUpdateKey = pUpdatedGeofence.getZoneId();
        int gIndex = 0;
        while(!updated && gIndex < createdGeofences.getSize()) {
            if(this.createdGeofences.getGeofence(gIndex).getZoneId().contentEquals(zoneIdUpdateKey)) {
                this.createdGeofences.setGeofence(gIndex, pUpdatedGeofence);
                updated = true;
                this.creatorGeofencesJsonList = mGson.toJson(this.createdGeofences);
                Log.d(TAG, String.valueOf(this.createdGeofences.getSize()));
                if (geofences_list_prefs.edit().putString("creator_geofences_list", this.creatorGeofencesJsonList).commit()) {
                    Log.d(TAG, "my created geofence data saved sucessfully.");
                } else {
                    Log.d(TAG, "my created geofence data failed to save.");
                }
            }
            else gIndex++;
        }
    }

    public void deleteGeofence(String pZoneId) {
        boolean deleted = false;
        int gIndex = 0;
        // Stops right after the first removal, so shifted indices are not re-read and any later
        // entries with the same zone id remain.
        while(!deleted && gIndex < this.createdGeofences.getSize()) {
            if(this.createdGeofences.getGeofence(gIndex).getZoneId().contentEquals(pZoneId)) {
                this.createdGeofences.deleteGeofence(gIndex);
                deleted = true;
                this.creatorGeofencesJsonList = mGson.toJson(this.createdGeofences);
                Log.d(TAG, String.valueOf(this.createdGeofences.getSize()));
                if (geofences_list_prefs.edit().putString("creator_geofences_list", this.creatorGeofencesJsonList).commit()) {
                    Log.d(TAG, "my created geofence data saved sucessfully.");
                } else {
                    Log.d(TAG, "my created geofence data failed to save.");
                }
            }else{
                gIndex++;
            }
        }
    }

    public GeofenceList getAllGeofences() {
        return this.createdGeofences;
    }

    /**
     * pGeofenceList must be non-null, since its size is logged right after it is stored; the new
     * list replaces the old one and is persisted in full.
     */
    public void setAllGeofences(GeofenceList pGeofenceList) {
        this.createdGeofences = pGeofenceList;
        this.creatorGeofencesJsonList = mGson.toJson(this.createdGeofences);
        Log.d(TAG, String.valueOf(this.createdGeofences.getSize()));
        if (geofences_list_prefs.edit().putString("creator_geofences_list", this.creatorGeofencesJsonList).commit()) {
            Log.d(TAG, "my created geofence data saved sucessfully.");
        } else {
            Log.d(TAG, "my created geofence data failed to save.");
        }
    }
    
    public int getGeofencesSize(){
        return this.createdGeofences.getSize();
    }

    /**
     * Writes, for each zone, its id line and name line, then one line per member with id, arrive
     * alert and left alert separated by spaces, e.g. "z1\nHome\nm7 true false\n"; an empty list
     * gives an empty buffer.
     */
    public StringBuffer displayGeofencesFromArray() {
        StringBuffer TextToDisplay = new StringBuffer();
        if(this.createdGeofences.getSize() > 0){
            for(int num=0;num<this.createdGeofences.getSize();num++){
                TextToDisplay.append(this.createdGeofences.getGeofence(num).getZoneId());
                TextToDisplay.append("\n");
                TextToDisplay.append(this.createdGeofences.getGeofence(num).getZoneName());
                TextToDisplay.append("\n");

                for(int no=0;no<this.createdGeofences.getGeofence(num).getZoneMembers().size();no++){
                    TextToDisplay.append(this.createdGeofences.getGeofence(num).getZoneMembers().get(no).getZoneMemberId());
                    TextToDisplay.append(" ");
                    TextToDisplay.append(this.createdGeofences.getGeofence(num).getZoneMembers().get(no).getZoneArriveAlert());
                    TextToDisplay.append(" ");
                    TextToDisplay.append(this.createdGeofences.getGeofence(num).getZoneMembers().get(no).getZoneLeftAlert());
                    TextToDisplay.append("\n");
                }
            }
        }
        return TextToDisplay;
    }
}
