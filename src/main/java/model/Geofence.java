package model;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A geofence zone with its centre, radius, address and members. Members are sorted lazily, on
 * first read through getZoneMembers.
 */
public class Geofence {

    private String zone_id;
    private long  zone_creator_id;
    private String zone_name;
    private double zone_latitude;
    private double zone_longitude;
    private double zone_radius;
    private String zone_address;
    private ArrayList<GeofenceMember> zone_members;
    /**
     * The sorted flag is cleared only by setZoneMembers; editing the list returned by the getter
     * does not clear it, so items added that way stay unsorted.
     */
    private boolean sorted; //whether zone_members has already been sorted.
    
    /**
     * Empty zone with a non-null member list, so the first getZoneMembers call sorts an empty list
     * instead of failing.
     */
    public Geofence() {
        this.sorted = false;
        this.zone_id = "";
        this.zone_creator_id = 0;
        this.zone_name = "";
        this.zone_latitude = 0;
        this.zone_longitude = 0;
        this.zone_radius = 0;
        this.zone_address = "";
        this.zone_members = new ArrayList<>();
    }
    
    /**
     * Stores the given member list as is, without copying. The sorted flag starts false, so the
     * first read sorts it in place, which also reorders the caller's list. A null list makes that
     * first read throw.
     */
    public Geofence(String pZoneId, long pZoneCreatorId, String pZoneName, double pZoneLat, double pZoneLng, double pZoneRadius, String pZoneAddress,  ArrayList<GeofenceMember> pZoneMembers) {
        this.zone_id = pZoneId;
        this.zone_creator_id = pZoneCreatorId;
        this.zone_name = pZoneName;
        this.zone_latitude = pZoneLat;
        this.zone_longitude = pZoneLng;
        this.zone_radius = pZoneRadius;
        this.zone_address = pZoneAddress;
        this.zone_members = pZoneMembers;
    }

    /**
     * @return the zone_id
     */
    public String getZoneId() {
        return zone_id;
    }

    /**
     * @param pZoneId the zone_id to set
     */
    public void setZoneId(String pZoneId) {
        this.zone_id = pZoneId;
    }
    
    /**
     * @return the zone creator id
     */
    public long getZoneCreatorId() {
        return zone_creator_id;
    }

    /**
     * @param pZoneCreatorId the zone creator id to set
     */
    public void setZoneCreatorId(long pZoneCreatorId) {
        this.zone_creator_id = pZoneCreatorId;
    }

    /**
     * @return the zone_name
     */
    public String getZoneName() {
        return zone_name;
    }

    /**
     * @param pZoneName the zone_name to set
     */
    public void setZoneName(String pZoneName) {
        this.zone_name = pZoneName;
    }

    /**
     * @return the zone_latitude
     */
    public double getZoneLatitude() {
        return zone_latitude;
    }

    /**
     * @param pZoneLatitude the zone_latitude to set
     */
    public void setZoneLatitude(double pZoneLatitude) {
        this.zone_latitude = pZoneLatitude;
    }

    /**
     * @return the zone_longitude
     */
    public double getZoneLongitude() {
        return zone_longitude;
    }

    /**
     * @param pZoneLongitude the zone_longitude to set
     */
    public void setZoneLongitude(double pZoneLongitude) {
        this.zone_longitude = pZoneLongitude;
    }

    /**
     * @return the zone_radius
     */
    public double getZoneRadius() {
        return zone_radius;
    }

    /**
     * @param pZoneRadius the zone_radius to set
     */
    public void setZoneRadius(double pZoneRadius) {
        this.zone_radius = pZoneRadius;
    }

    /**
     * @return the zone_address
     */
    public String getZoneAddress() {
        return zone_address;
    }

    /**
     * @param pZoneAddress the zone_address to set
     */
    public void setZoneAddress(String pZoneAddress) {
        this.zone_address = pZoneAddress;
    }

    /**
     * @return the zone members, sorted on first access
     */
    public ArrayList<GeofenceMember> getZoneMembers() {
        // Sorts at most once, using GeofenceMember's natural order, and then returns the same list
        // each time.
        if (!this.sorted) {
            Collections.sort(this.zone_members);
            this.sorted = true;
        }
        return zone_members;
    }

    /**
     * @param pZoneMembers the zone members to set
     */
    public void setZoneMembers(ArrayList<GeofenceMember> pZoneMembers) {
        // A new list may be in any order, so the flag is reset and the next read sorts it again.
        this.zone_members = pZoneMembers;
        this.sorted = false;
    }
}
