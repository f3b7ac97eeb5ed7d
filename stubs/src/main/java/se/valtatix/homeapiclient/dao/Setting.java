/*
 * Stand-in for the maker's home API library (not the maker's code): one named user setting; locked
 * settings are set by the administrator and not written back.
 */
package se.valtatix.homeapiclient.dao;

public class Setting {

    private final String mName;
    private final String mValue;
    private final boolean mLocked;

    public Setting(String name, String value) {
        this(name, value, false);
    }

    public Setting(String name, String value, boolean locked) {
        mName = name;
        mValue = value;
        mLocked = locked;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public boolean isLocked() {
        return mLocked;
    }
}
