/* Stand-in for the AMap marker (com.amap.api.maps.model): the options it was added with. */
package com.amap.api.maps.model;

public class Marker {

    private final MarkerOptions mOptions;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public MarkerOptions getOptions() {
        return mOptions;
    }

    public String getTitle() {
        return mOptions.getTitle();
    }
}
