/*
 * Stand-in for the maker's app-manager library (not the maker's code): a published release with
 * its version, date, package hash and release notes.
 */
package se.valtatix.api.appmanager.dto;

import java.util.Date;

public class ReleaseDTO {

    private BuildVersionDTO mBuildVersion;
    private Date mReleaseDate;
    private String mHash;
    private String mReleaseNotes;

    public BuildVersionDTO getBuildVersion() {
        return mBuildVersion;
    }

    public void setBuildVersion(BuildVersionDTO buildVersion) {
        mBuildVersion = buildVersion;
    }

    public Date getReleaseDate() {
        return mReleaseDate;
    }

    public void setReleaseDate(Date releaseDate) {
        mReleaseDate = releaseDate;
    }

    public String getHash() {
        return mHash;
    }

    public void setHash(String hash) {
        mHash = hash;
    }

    public String getReleaseNotes() {
        return mReleaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        mReleaseNotes = releaseNotes;
    }
}
