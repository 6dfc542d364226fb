/*
 * Keeps an ordered, growable list of Geofence objects that callers reach by zero-based index, with
 * add, read, replace and delete operations on one private list.
 */
package model;

import java.util.ArrayList;

public class GeofenceList {
    private ArrayList<Geofence> geofences_list;

    public GeofenceList(){
        geofences_list = new ArrayList<Geofence>();
    }

    /**
     * Copies the given elements into a new list, so later changes to the caller's list do not show
     * up here; a null argument makes addAll throw.
     */
    public GeofenceList(ArrayList<Geofence> pGeofenceList){
        geofences_list = new ArrayList<Geofence>();
        geofences_list.addAll(pGeofenceList);
    }

    public int getSize(){
        return geofences_list.size();
    }

    public void addGeofence(Geofence pNewGeofence){
        geofences_list.add(pNewGeofence);
    }

    public Geofence getGeofence(int pIndex){
        return geofences_list.get(pIndex);
    }

    /**
     * Replaces in place and keeps the size; an index outside 0 to getSize()-1 throws
     * IndexOutOfBoundsException, as do getGeofence and deleteGeofence.
     */
    public void setGeofence(int pIndex, Geofence pUpdatedGeofence){
        geofences_list.set(pIndex,pUpdatedGeofence);
    }

    /**
     * The int argument selects ArrayList's remove-by-index, so later elements shift down by one.
     */
    public void deleteGeofence(int index){
        geofences_list.remove(index);
    }
}
