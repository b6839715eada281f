/*
 * Stand-in for the AMap location coordinate converter (com.amap.api.location): the host's
 * positions are already in the map's coordinates here, so a point converts to itself.
 */
package com.amap.api.location;

import android.content.Context;

public class CoordinateConverter {

    public enum CoordType {
        GPS
    }

    private DPoint mPoint;

    public CoordinateConverter(Context context) {
    }

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(DPoint point) throws Exception {
        mPoint = point;
        return this;
    }

    public DPoint convert() throws Exception {
        return mPoint;
    }
}
