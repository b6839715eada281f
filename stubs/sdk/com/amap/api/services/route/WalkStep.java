/* Stand-in for the AMap walking step (com.amap.api.services.route): its line of points. */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class WalkStep {

    private final List<LatLonPoint> mPolyline;

    WalkStep(List<LatLonPoint> polyline) {
        mPolyline = polyline;
    }

    public List<LatLonPoint> getPolyline() {
        return mPolyline;
    }
}
