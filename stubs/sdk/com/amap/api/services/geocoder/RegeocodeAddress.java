/*
 * Stand-in for the AMap address (com.amap.api.services.geocoder): the parts the host's Geocoder
 * knows ("" for the others); the formatted address is its first line, else the coordinates, which
 * then also name the road.
 */
package com.amap.api.services.geocoder;

import android.location.Address;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {

    private final LatLonPoint mPoint;
    private final Address mAddress;

    RegeocodeAddress(LatLonPoint point, Address address) {
        mPoint = point;
        mAddress = address;
    }

    public String getFormatAddress() {
        if (mAddress != null && mAddress.getAddressLine(0) != null) {
            return mAddress.getAddressLine(0);
        }
        return mPoint.getLatitude() + "," + mPoint.getLongitude();
    }

    public String getProvince() {
        return mAddress == null || mAddress.getAdminArea() == null ? "" : mAddress.getAdminArea();
    }

    public String getCity() {
        return mAddress == null || mAddress.getLocality() == null ? "" : mAddress.getLocality();
    }

    public String getDistrict() {
        return mAddress == null || mAddress.getSubLocality() == null ? "" : mAddress.getSubLocality();
    }

    public String getTownship() {
        return "";
    }

    public StreetNumber getStreetNumber() {
        return new StreetNumber(mAddress == null || mAddress.getSubThoroughfare() == null ? "" : mAddress.getSubThoroughfare());
    }

    public List<RegeocodeRoad> getRoads() {
        List<RegeocodeRoad> roads = new ArrayList<>();
        // The service always names a road; with none known, the point itself stands for it.
        roads.add(new RegeocodeRoad(mAddress != null && mAddress.getThoroughfare() != null
                ? mAddress.getThoroughfare() : getFormatAddress()));
        return roads;
    }

    public List<AoiItem> getAois() {
        List<AoiItem> aois = new ArrayList<>();
        if (mAddress != null && mAddress.getFeatureName() != null) {
            aois.add(new AoiItem(mAddress.getFeatureName()));
        }
        return aois;
    }
}
