/* Stand-in for the AMap input tip (com.amap.api.services.help): a place that matches a keyword. */
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class Tip {

    private final String mPoiID;
    private final String mName;
    private final String mDistrict;
    private final LatLonPoint mPoint;

    Tip(String poiID, String name, String district, LatLonPoint point) {
        mPoiID = poiID;
        mName = name;
        mDistrict = district;
        mPoint = point;
    }

    public String getPoiID() {
        return mPoiID;
    }

    public String getName() {
        return mName;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public LatLonPoint getPoint() {
        return mPoint;
    }
}
