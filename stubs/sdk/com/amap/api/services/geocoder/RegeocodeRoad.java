/* Stand-in for the AMap road of an address (com.amap.api.services.geocoder). */
package com.amap.api.services.geocoder;

public class RegeocodeRoad {

    private final String mName;

    RegeocodeRoad(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
