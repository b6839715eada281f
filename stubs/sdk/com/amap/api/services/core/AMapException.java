/* Stand-in for the AMap search error codes (com.amap.api.services.core). */
package com.amap.api.services.core;

public class AMapException extends Exception {

    /** The code a search that succeeded reports. */
    public static final int CODE_AMAP_SUCCESS = 1000;
}
