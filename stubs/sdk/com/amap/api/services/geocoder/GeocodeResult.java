/* Stand-in for the AMap geocoding result type (com.amap.api.services.geocoder); the app asks for reverse geocoding only. */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
