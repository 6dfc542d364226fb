/*
 * Holds a user's id and four integer status fields behind plain getters and setters, none of which
 * check the values.
 */
package model;

public class UserState {
    /**
     * A new instance starts with uid 0, locService, shareLoc and loggedIn at 1, and unInstalled at
     * 0, until the setters change them.
     */
    private long uid = 0;
    private int locService = 1;
    private int shareLoc = 1;
    private int loggedIn = 1;
    private int unInstalled = 0;

    public UserState(){
    }

    public int getUnInstalled() {
        return unInstalled;
    }

    public void setUnInstalled(int unInstalled) {
        this.unInstalled = unInstalled;
    }

    public int getLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(int loggedIn) {
        this.loggedIn = loggedIn;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setLocService(int locService) {
        this.locService = locService;
    }

    public void setShareLoc(int shareLoc) {
        this.shareLoc = shareLoc;
    }

    public int getLocService() {
        return locService;
    }

    public int getShareLoc() {
        return shareLoc;
    }

}
