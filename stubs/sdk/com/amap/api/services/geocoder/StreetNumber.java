/* Stand-in for the AMap street number (com.amap.api.services.geocoder). */
package com.amap.api.services.geocoder;

public class StreetNumber {

    private final String mNumber;

    StreetNumber(String number) {
        mNumber = number;
    }

    public String getNumber() {
        return mNumber;
    }
}
