/* Stand-in for the AMap circle options (com.amap.api.maps.model). */
package com.amap.api.maps.model;

public class CircleOptions {

    private LatLng mCenter;
    private double mRadius;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    /**
     * Colours and stroke width are ignored here, unlike AMap.
     */
    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
