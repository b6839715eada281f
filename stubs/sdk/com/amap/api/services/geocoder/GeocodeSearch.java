/*
 * Stand-in for the AMap geocoder (com.amap.api.services.geocoder), whose service cannot be reached
 * here: the address of a point is made from the point itself and what the host's Geocoder knows
 * of it (province, city, district, road, number, place), answered on the main thread with code
 * 1000 as the service does. Only reverse geocoding is asked for by the app.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class GeocodeSearch {

    public static final String AMAP = "autonavi";

    private final Context mContext;
    private OnGeocodeSearchListener mListener;

    public GeocodeSearch(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        mListener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        Address address = null;
        try {
            List<Address> addresses = new Geocoder(mContext).getFromLocation(
                    query.getPoint().getLatitude(), query.getPoint().getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        } catch (Exception e) {
            // No address known: it is made from the coordinates alone.
        }
        final RegeocodeResult result = new RegeocodeResult(query, new RegeocodeAddress(query.getPoint(), address));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRegeocodeSearched(result, 1000);
                }
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }
}
