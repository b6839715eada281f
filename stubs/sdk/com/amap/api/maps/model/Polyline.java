/* Stand-in for the AMap line (com.amap.api.maps.model). */
package com.amap.api.maps.model;

public class Polyline {
}
