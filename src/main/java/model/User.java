/*
 * A plain holder for one person's data, built either empty and filled through setters or through
 * the nine-argument constructor; each getter and setter returns or stores its field unchanged.
 */
package model;

/**
 * A person of the family list: the own user (kept as a JSON list under "client" in the "Users"
 * preferences) or a member (a row of FunaDB's member table). Text fields start empty rather than
 * null, as FunaDB binds each of them as a string.
 */
public class User {
    private long uid = 0;
    private int gid = 0;
    private String fname = "";
    private String phone = "";
    private String pic_url = "";
    // 5 is the default role, as the profile screens send it
    private int role = 5;
    private String nick = "";
    private String country = "";
    private int state = 0;
    private String preferred_pic_url = "";
    private boolean isSosTriggered = false;
    /**
     * osType starts at 1 and acceptedTime at 0 for a user built with the empty constructor.
     */
    private int osType = 1;
    private long acceptedTime = 0;
    private String appVersion = "";

    public User() {
    }

    /**
     * Arguments come in a different order from the fields: osType is fourth, uid fifth and gid
     * sixth. The five fields it does not take keep their start values, so role stays 5, nick and
     * preferred_pic_url stay empty, state stays 0 and isSosTriggered stays false.
     */
    public User(String fname, String phone, String pic_url, int osType, long uid, int gid, String country,
                long acceptedTime, String appVersion) {
        this.fname = fname;
        this.phone = phone;
        this.pic_url = pic_url;
        this.osType = osType;
        this.uid = uid;
        this.gid = gid;
        this.country = country;
        this.acceptedTime = acceptedTime;
        this.appVersion = appVersion;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public String getFname() {
        return fname;
    }

    /**
     * Stores the value as given, null included, as every text setter here does.
     */
    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPic_url() {
        return pic_url;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Returns its own field only; it does not fall back to pic_url, so an unset value comes back
     * empty.
     */
    public String getPreferred_pic_url() {
        return preferred_pic_url;
    }

    public void setPreferred_pic_url(String preferred_pic_url) {
        this.preferred_pic_url = preferred_pic_url;
    }

    public boolean isSosTriggered() {
        return isSosTriggered;
    }

    /**
     * The setter name keeps the field's "is" prefix, so the pair is isSosTriggered and
     * setIsSosTriggered.
     */
    public void setIsSosTriggered(boolean isSosTriggered) {
        this.isSosTriggered = isSosTriggered;
    }

    public int getOsType() {
        return osType;
    }

    public void setOsType(int osType) {
        this.osType = osType;
    }

    public long getAcceptedTime() {
        return acceptedTime;
    }

    public void setAcceptedTime(long acceptedTime) {
        this.acceptedTime = acceptedTime;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
