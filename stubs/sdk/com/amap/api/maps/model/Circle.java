/* Stand-in for the AMap circle (com.amap.api.maps.model). */
package com.amap.api.maps.model;

public class Circle {
}
