/* Stand-in for the AMap search point (com.amap.api.services.core). */
package com.amap.api.services.core;

/**
 * Unlike AMap's LatLonPoint, this stub has no setters.
 */
public class LatLonPoint {

    private final double mLatitude;
    private final double mLongitude;

    public LatLonPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
