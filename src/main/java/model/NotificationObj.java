/*
 * A plain holder for one notification entry: every field is private and reached through its
 * setter, and most also through a getter, each storing or returning the value unchanged with no
 * checks or derived values. Nothing here is computed from type; callers decide what each kind
 * means.
 */
package model;

/**
 * One entry of the notifications list (a row of FunaDB's notification table): its type (1 friend
 * request, 2 accepted, 3 check-in, 4 SOS, ...), who it is from and the place it tells of. created
 * and loc_time are epoch seconds; the *_timestamp texts are what FunaDB reads back. pic_url and
 * role come from the sender's member row. Text fields start empty rather than null, as FunaDB
 * binds each of them as a string.
 */
public class NotificationObj {
    private long uid = 0;
    /**
     * Starts at 0, which is none of the kinds the class comment lists, so an entry must get a type
     * before it stands for one of them.
     */
    private int type = 0;
    private String from = "";
    private String msg = "";
    private double latitude = 0;
    private double longitude = 0;
    private String address = "";
    /**
     * created and loc_time are two separate epoch-second values, and their *_timestamp texts are
     * separate fields too; no setter here keeps any pair in step.
     */
    private long created = 0;
    private long loc_time = 0;
    private String created_timestamp = "";
    private String loc_timestamp = "";
    private boolean allow_display = true;
    /**
     * read and self both start false, so a fresh entry has both flags cleared until the setters
     * change them.
     */
    private boolean read = false;
    private boolean self = false;
    private String pic_url = "";
    private int role = 0;
    private String route = "";
    private String sublocality = "";
    private String city = "";
    private String state = "";
    private String country = "";

    public NotificationObj() {
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Stores the value as given, null included, as every text setter here does; the empty-string
     * start holds only while callers pass non-null text.
     */
    public void setFrom(String from) {
        this.from = from;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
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

    public void setAddress(String address) {
        this.address = address;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getLoc_time() {
        return loc_time;
    }

    public void setLoc_time(long loc_time) {
        this.loc_time = loc_time;
    }

    public String getCreated_timestamp() {
        return created_timestamp;
    }

    public void setCreated_timestamp(String created_timestamp) {
        this.created_timestamp = created_timestamp;
    }

    public String getLoc_timestamp() {
        return loc_timestamp;
    }

    public void setLoc_timestamp(String loc_timestamp) {
        this.loc_timestamp = loc_timestamp;
    }

    public void setAllow_display(boolean allow_display) {
        this.allow_display = allow_display;
    }

    /**
     * Named getRead rather than isRead; it returns the read field unchanged.
     */
    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }

    public String getPic_url() {
        return pic_url;
    }

    /**
     * The value is kept as given; nothing here checks that it is non-empty or a link.
     */
    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public void setRole(int role) {
        this.role = role;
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
}
