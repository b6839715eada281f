/*
 * Stand-in for the AMap location client (com.amap.api.location), whose positioning through AMap's
 * servers cannot work here: a location is the host's last known position (GPS, else network
 * provider), handed to the listener on the main thread once per startLocation. Its address comes
 * from the host's Geocoder when that knows one. Only the members the app calls.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class AMapLocationClient {

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener mListener;
    private boolean mStarted;

    public AMapLocationClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        mStarted = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStarted && mListener != null) {
                    mListener.onLocationChanged(locate());
                }
            }
        });
    }

    public void stopLocation() {
        mStarted = false;
    }

    public void onDestroy() {
        mStarted = false;
        mListener = null;
    }

    private AMapLocation locate() {
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, null, null);
        }
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION, null, null);
        }
        Address address = null;
        try {
            List<Address> addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        } catch (Exception e) {
            // No address: the location keeps its coordinates only.
        }
        return new AMapLocation(0, location, address);
    }
}
