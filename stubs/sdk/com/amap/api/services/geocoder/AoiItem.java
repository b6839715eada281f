/* Stand-in for the AMap area of interest of an address (com.amap.api.services.geocoder). */
package com.amap.api.services.geocoder;

public class AoiItem {

    private final String mAoiName;

    AoiItem(String aoiName) {
        mAoiName = aoiName;
    }

    public String getAoiName() {
        return mAoiName;
    }
}
