/*
 * Stand-in for the maker's home API library (not the maker's code): a contact's last known position.
 */
package se.valtatix.homeapiclient.dao;

import java.util.Date;

public class GeoPosition {

    private final Double mLatitude;
    private final Double mLongitude;
    private final Date mUpdated;

    public GeoPosition(Double latitude, Double longitude, Date updated) {
        mLatitude = latitude;
        mLongitude = longitude;
        mUpdated = updated;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public Date getUpdated() {
        return mUpdated;
    }
}
