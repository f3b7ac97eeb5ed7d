/*
 * Stand-in for the maker's app-manager library (not the maker's code): the brandings a build can
 * carry, each with the directory name its packages are published under.
 */
package se.valtatix.api.appmanager.dto;

import java.util.Locale;

public enum BrandingType {
    UNBRANDED("unbranded"), VALTATIX("valtatix");

    private final String mDirectoryName;

    BrandingType(String directoryName) {
        mDirectoryName = directoryName;
    }

    public String getDirectoryName() {
        return mDirectoryName;
    }

    /** The branding with this name or directory name; IllegalArgumentException for null or an unknown text. */
    public static BrandingType fromString(String text) {
        if (text != null) {
            for (BrandingType type : values()) {
                if (type.name().equalsIgnoreCase(text.trim()) || type.mDirectoryName.equals(text.trim().toLowerCase(Locale.ROOT))) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown branding: " + text);
    }
}
