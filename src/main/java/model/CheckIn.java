/*
 * A plain holder for one check-in record: each private field has a matching getter and setter that
 * return or store it unchanged, with no checks and no derived values. The constructor takes no
 * arguments, so a record is filled only through the setters.
 */
package model;

/**
 * One location record of a user or member: where (coordinates and address parts), the device's
 * state at that moment (battery, accuracy, signal, gps and wifi) and when (created/updated as
 * epoch seconds, or the *_timestamp texts FunaDB reads back as local "yyyy-MM-dd HH:mm:ss").
 * checkin_flag is true once the record has reached the server. Text fields start empty rather
 * than null, as FunaDB binds each of them as a string.
 */
public class CheckIn {
    private long uid = 0;
    private int pid = 0;
    /**
     * Latitude and longitude both start at 0, so a record never given a position reads as the
     * point 0, 0 rather than as missing.
     */
    private double latitude = 0;
    private double longitude = 0;
    private String address = "";
    private String msg = "";
    private int accuracy = 0;
    private int battery_level = 0;
    private int network_signal = 0;
    private int gps_status = 0;
    private int internet_status = 0;
    /**
     * created and updated are kept apart from created_timestamp and updated_timestamp; no setter
     * here fills one from the other, so a caller that sets only the number leaves the text empty.
     */
    private long created = 0;
    private long updated = 0;
    private String created_timestamp = "";
    private String updated_timestamp = "";
    private String route = "";
    private String sublocality = "";
    private String city = "";
    private String state = "";
    private String country = "";
    /**
     * Starts false, so a newly built record counts as not yet sent until setCheckin_flag(true) is
     * called.
     */
    private boolean checkin_flag = false;

    /**
     * Sets nothing, so every field keeps its start value until a setter changes it.
     */
    public CheckIn() {
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Like every text setter here, it stores the value as given, null included, so the
     * empty-string start holds only while callers pass non-null text.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getBattery_level() {
        return battery_level;
    }

    public void setBattery_level(int battery_level) {
        this.battery_level = battery_level;
    }

    public int getNetwork_signal() {
        return network_signal;
    }

    public void setNetwork_signal(int network_signal) {
        this.network_signal = network_signal;
    }

    public int getGps_status() {
        return gps_status;
    }

    public void setGps_status(int gps_status) {
        this.gps_status = gps_status;
    }

    public int getInternet_status() {
        return internet_status;
    }

    public void setInternet_status(int internet_status) {
        this.internet_status = internet_status;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getCreated_timestamp() {
        return created_timestamp;
    }

    public void setCreated_timestamp(String created_timestamp) {
        this.created_timestamp = created_timestamp;
    }

    public String getUpdated_timestamp() {
        return updated_timestamp;
    }

    public void setUpdated_timestamp(String updated_timestamp) {
        this.updated_timestamp = updated_timestamp;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getSublocality() {
        return sublocality;
    }

    public void setSublocality(String sublocality) {
        this.sublocality = sublocality;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Reads checkin_flag; the getter and setter names differ, so both need changing if the field
     * is renamed.
     */
    public boolean isCheckedIn() {
        return checkin_flag;
    }

    public void setCheckin_flag(boolean checkin_flag) {
        this.checkin_flag = checkin_flag;
    }
}
