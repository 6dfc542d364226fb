/*
 * Carries one entry's address, created and updated time strings, an index string and a header
 * position, plus a list of child History entries.
 */
package model;

import java.util.ArrayList;

public class History {
    /**
     * The empty-string defaults are always overwritten by the one constructor, which stores
     * whatever it is passed, including null.
     */
    private String tv_address = "";
    private String tv_created_time = "";
    private String tv_updated_time = "";
    private String index = "";
    private int headerPos = 0;

    /**
     * Starts empty for each instance; setList swaps in the caller's list object itself, so later
     * edits through either reference affect the same list.
     */
    private ArrayList<History> list = new ArrayList<>();

    public History(String tv_address, String tv_created_time, String tv_updated_time, String index, int headerPos){
        this.tv_address = tv_address;
        this.tv_created_time= tv_created_time;
        this.tv_updated_time = tv_updated_time;
        this.index = index;
        this.headerPos = headerPos;
    }

    public String getTv_address() {
        return tv_address;
    }

    public String getTv_created_time() {
        return tv_created_time;
    }

    public String getTv_updated_time() {
        return tv_updated_time;
    }

    public ArrayList<History> getList() {
        return list;
    }

    public void setList(ArrayList<History> list) {
        this.list = list;
    }

    public String getIndex() {
        return index;
    }

    public int getHeaderPos() {
        return headerPos;
    }
}
