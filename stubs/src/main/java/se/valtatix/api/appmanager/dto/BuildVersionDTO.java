/*
 * Stand-in for the maker's app-manager library (not the maker's code): a build version
 * major.minor.patch, read from and written as "1.2.3".
 */
package se.valtatix.api.appmanager.dto;

public class BuildVersionDTO implements Comparable<BuildVersionDTO> {

    private int mMajor;
    private int mMinor;
    private int mPatch;

    /** Reads "major.minor.patch" (a missing part counts as 0); IllegalArgumentException otherwise. */
    public static BuildVersionDTO fromString(String text) {
        if (text == null || !text.trim().matches("\\d+(\\.\\d+){0,2}")) {
            throw new IllegalArgumentException("Not a version: " + text);
        }
        String[] parts = text.trim().split("\\.");
        BuildVersionDTO version = new BuildVersionDTO();
        try {
            version.setMajor(Integer.parseInt(parts[0]));
            version.setMinor(parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
            version.setPatch(parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a version: " + text, e);
        }
        return version;
    }

    public void setMajor(int major) {
        mMajor = major;
    }

    public void setMinor(int minor) {
        mMinor = minor;
    }

    public void setPatch(int patch) {
        mPatch = patch;
    }

    public String getVersionString() {
        return mMajor + "." + mMinor + "." + mPatch;
    }

    @Override
    public int compareTo(BuildVersionDTO o) {
        int c = Integer.compare(mMajor, o.mMajor);
        if (c == 0) {
            c = Integer.compare(mMinor, o.mMinor);
        }
        return c != 0 ? c : Integer.compare(mPatch, o.mPatch);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BuildVersionDTO && compareTo((BuildVersionDTO) o) == 0;
    }

    @Override
    public int hashCode() {
        return (mMajor * 1000 + mMinor) * 1000 + mPatch;
    }

    @Override
    public String toString() {
        return getVersionString();
    }
}
