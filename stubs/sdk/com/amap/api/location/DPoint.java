/* Stand-in for the AMap location point (com.amap.api.location). */
package com.amap.api.location;

/**
 * Unlike AMap's DPoint, this stub has no setters.
 */
public class DPoint {

    private final double mLatitude;
    private final double mLongitude;

    public DPoint(double latitude, double longitude) {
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
