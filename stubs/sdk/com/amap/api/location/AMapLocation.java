/*
 * Stand-in for the AMap location (com.amap.api.location): a position of the host and the parts
 * of its address that the host's Geocoder knows ("" for the others). Only the members the app
 * calls.
 */
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation {

    public static final int ERROR_CODE_FAILURE_LOCATION = 6;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private final int mErrorCode;
    private final double mLatitude;
    private final double mLongitude;
    private final Address mAddress;

    AMapLocation(int errorCode, Location location, Address address) {
        mErrorCode = errorCode;
        mLatitude = location == null ? 0 : location.getLatitude();
        mLongitude = location == null ? 0 : location.getLongitude();
        mAddress = address;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getCity() {
        return mAddress == null || mAddress.getLocality() == null ? "" : mAddress.getLocality();
    }

    public String getDistrict() {
        return mAddress == null || mAddress.getSubLocality() == null ? "" : mAddress.getSubLocality();
    }

    public String getStreet() {
        return mAddress == null || mAddress.getThoroughfare() == null ? "" : mAddress.getThoroughfare();
    }

    public String getStreetNum() {
        return mAddress == null || mAddress.getSubThoroughfare() == null ? "" : mAddress.getSubThoroughfare();
    }
}
