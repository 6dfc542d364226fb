/*
 * Holds one zone member's id and two alert flags, and orders members by id so sorted collections
 * list them by ascending id.
 */
package model;

public class GeofenceMember implements Comparable<GeofenceMember> {

    private long zone_member_id;
    private boolean zone_arrived_alert;
    private boolean zone_left_alert;

    public GeofenceMember(){
        this.zone_member_id = 0;
        this.zone_arrived_alert = false;
        this.zone_left_alert = false;
    }

    public GeofenceMember(long pZoneMemberId, boolean pZoneArrivedAlert , boolean pZoneLeftAlert){
        this.zone_member_id = pZoneMemberId;
        this.zone_arrived_alert = pZoneArrivedAlert;
        this.zone_left_alert = pZoneLeftAlert;
    }

    /**
     * The id is not set here, so it keeps the field default of 0, the same as the no-argument
     * constructor.
     */
    public GeofenceMember(boolean pZoneArrivedAlert , boolean pZoneLeftAlert){
        this.zone_arrived_alert = pZoneArrivedAlert;
        this.zone_left_alert = pZoneLeftAlert;
    }

    public long getZoneMemberId(){
        return this.zone_member_id;
    }

    /**
     * Takes an int that is widened to the long field, so ids above the int range cannot be set
     * through this method.
     */
    public void setZoneMemberId(int pZoneMemberId){
        this.zone_member_id = pZoneMemberId;
    }

    public boolean getZoneArriveAlert(){
        return this.zone_arrived_alert;
    }

    public void setZoneArriveAlert(boolean pZoneArrivedAlert){
        this.zone_arrived_alert = pZoneArrivedAlert;
    }

    public boolean getZoneLeftAlert(){
        return this.zone_left_alert;
    }

    public void setZoneLeftAlert(boolean pZoneLeftAlert){
        this.zone_left_alert = pZoneLeftAlert;
    }

    @Override
    public int compareTo(GeofenceMember another) {
        // Boxes this id and compares it numerically with the other id, giving a negative, zero or
        // positive result; for example, ids 3 and 7 give a negative result, so 3 sorts first.
        return new Long(this.zone_member_id).compareTo(another.zone_member_id);
    }
}
