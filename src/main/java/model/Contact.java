/*
 * Holds one list entry made of id, name, number and picture strings plus separator, added and
 * pending flags. Its fields are public and also exposed through getters and setters, so a write by
 * either route is seen by both.
 */
package model;

public class Contact {

    public String mId;
    public String mName;
    public String mNumber;
    public String mPicture;
    public boolean mIsSeparator;
    public boolean mIsAdded;
    public boolean mIsPending;

    /**
     * Strings start as empty rather than null, so getters return "" until set; the other
     * constructor stores its arguments as given, null included.
     */
    public Contact(){
        mId = "";
        mName = "";
        mNumber = "";
        mPicture = "";
        mIsSeparator = false;
        mIsAdded = false;
        mIsPending = false;
    }

    public Contact(String id, String name, String number, String picture, boolean isSection, boolean isAdded, boolean isPending){
        mId = id;
        mName = name;
        mNumber = number;
        mPicture = picture;
        mIsSeparator = isSection;
        mIsAdded = isAdded;
        mIsPending = isPending;
    }

    public boolean ismIsAdded() {
        return mIsAdded;
    }

    /**
     * setName and setmName both write mName, as setNumber and setmNumber both write mNumber.
     */
    public void setName(String name) {
        this.mName = name;
    }

    public void setmPicture(String pic_url) {
        mPicture = pic_url;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    /**
     * The value is stored in mIsSeparator; mIsAdded and mIsPending have no setters and change only
     * through the constructor or the fields.
     */
    public void setIsSection(boolean isSection) {
        this.mIsSeparator = isSection;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmNumber() {
        return mNumber;
    }

    public void setmNumber(String mNumber) {
        this.mNumber = mNumber;
    }

    public String getmPicture() {
        return mPicture;
    }

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }
}
