/*
 * Stand-in for the AMap map coordinate converter (com.amap.api.maps): the app converts only to
 * hand points to other map apps, which it does itself (MainUitl.getBaiduLatLng), so a point
 * converts to itself here.
 */
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

public class CoordinateConverter {

    public enum CoordType {
        BAIDU
    }

    private LatLng mPoint;

    public CoordinateConverter(Context context) {
    }

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng point) {
        mPoint = point;
        return this;
    }

    public LatLng convert() {
        return mPoint;
    }
}
