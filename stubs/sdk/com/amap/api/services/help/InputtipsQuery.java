/* Stand-in for the AMap input-tips query (com.amap.api.services.help): a keyword and a city. */
package com.amap.api.services.help;

public class InputtipsQuery {

    final String mKeyword;
    final String mCity;
    boolean mCityLimit;

    public InputtipsQuery(String keyword, String city) {
        mKeyword = keyword;
        mCity = city;
    }

    public void setCityLimit(boolean cityLimit) {
        mCityLimit = cityLimit;
    }
}
