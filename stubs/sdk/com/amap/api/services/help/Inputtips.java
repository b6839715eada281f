/*
 * Stand-in for the AMap input tips (com.amap.api.services.help), whose POI service cannot be
 * reached here: it keeps a small table of places (name, city, district, position) and answers a
 * query with the places whose name holds the keyword, in the query's city when it is limited to
 * it, on the main thread with code 1000 as the service does.
 */
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {

    /** id, name, city, district, latitude, longitude. */
    private static final String[][] PLACES = {
            {"B0FFF5BN6T", "深圳市民中心", "深圳市", "福田区", "22.5431", "114.0579"},
            {"B0FFF5BN6U", "福田站", "深圳市", "福田区", "22.5387", "114.0556"},
            {"B0FFF5BN6V", "华强北商业街", "深圳市", "福田区", "22.5440", "114.0865"},
            {"B0FFF5BN6W", "海岸城购物中心", "深圳市", "南山区", "22.5170", "113.9360"},
            {"B0FFF5BN6X", "世界之窗", "深圳市", "南山区", "22.5364", "113.9735"},
            {"B0FFF5BN6Y", "东门步行街", "深圳市", "罗湖区", "22.5471", "114.1197"},
            {"B0FFF5BN6Z", "深圳北站", "深圳市", "龙华区", "22.6094", "114.0290"},
            {"B0FFG2CN01", "广州塔", "广州市", "海珠区", "23.1065", "113.3245"},
    };

    private final InputtipsQuery mQuery;
    private InputtipsListener mListener;

    public Inputtips(Context context, InputtipsQuery query) {
        mQuery = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        mListener = listener;
    }

    public void requestInputtipsAsyn() {
        final List<Tip> tips = new ArrayList<>();
        String keyword = mQuery.mKeyword.toLowerCase();
        for (String[] place : PLACES) {
            boolean inCity = mQuery.mCity == null || place[2].startsWith(mQuery.mCity) || mQuery.mCity.startsWith(place[2]);
            if (place[1].toLowerCase().contains(keyword) && (inCity || !mQuery.mCityLimit)) {
                tips.add(new Tip(place[0], place[1], place[2] + place[3],
                        new LatLonPoint(Double.parseDouble(place[4]), Double.parseDouble(place[5]))));
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetInputtips(tips, 1000);
                }
            }
        });
    }

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tipList, int code);
    }
}
