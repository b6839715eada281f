/*
 * Gets a single location fix, either for a device address or for the signed-in user, and then
 * reports it to a registered callback or uploads it through ServiceApi. The file also holds
 * distance and time formatting helpers. getSOSLoaction (report mode) and upXMJLocation (upload
 * mode) store the context, address and mode in static fields. Both then start three sources at
 * once: an AMap client and two platform LocationManager listeners, one on the network provider and
 * one on the best enabled provider. All three callbacks share the isSave flag, so the first
 * successful fix wins and later ones are ignored until the next start call clears it. The winner
 * stops the AMap client and unregisters the platform listeners, nulling mLocationManager so the
 * next initGPS fetches it again; platform fixes are converted from GPS to AMap coordinates first,
 * while AMap fixes are used as delivered.
 */
package com.dortevex.xmj.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.dortevex.life.user.User;
import com.dortevex.xmj.api.ServiceApi;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LocationUtil {

    /**
     * The single AMap client shared by both start methods. Each start destroys the previous client
     * before building a new one, so at most one client is held here.
     */
    private static AMapLocationClient mlocationClient;
    /**
     * Rebuilt by setUpMap on every start call before the client is created, so each new client
     * gets a fresh option object.
     */
    public static AMapLocationClientOption mLocationOption;
    /**
     * Context from the latest start call. The listeners use it for CoordinateConverter and for
     * reading the user token, so it must be set before any fix arrives.
     */
    private static Context mContext;
    /**
     * Obtained lazily in initGPS and set to null by whichever listener wins. The null check then
     * keeps a later winner path from unregistering twice.
     */
    private static LocationManager mLocationManager;
    /**
     * Gate shared by all three callbacks: each start call clears it, and the first callback that
     * takes a fix sets it. The platform listeners set it before converting, so a conversion
     * failure still ends the round.
     */
    private static boolean isSave;
    private static boolean isGPSSave;
    /**
     * Mean earth radius in kilometres; GetDistance multiplies by it and then by 1000 to get
     * metres.
     */
    private static double EARTH_RADIUS = 6371.393;
    /**
     * True after upXMJLocation (upload the fix) and false after getSOSLoaction (hand the fix to
     * mListener).
     */
    private static boolean isUpDataLocation;
    private static String mMac;
    /**
     * In upload mode, true sends the fix as the user's location and false sends it as the location
     * of mMac.
     */
    private static boolean isUserUpdata;

    /**
     * Collects every installed package name and checks membership, so each call scans the full
     * package list. A null list from PackageManager gives false.
     */
    public static boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<String>();
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                packageNames.add(packName);
            }
        }
        return packageNames.contains(packageName);
    }

    /**
     * Starts a report-mode fix for mac, in which the first successful fix goes to mListener as
     * strings. Without location permission it returns before touching isSave or any source, so
     * this call never produces a callback. After the mode flag the body is the same as
     * upXMJLocation.
     */
    public static void getSOSLoaction(Context context, String mac){
        mContext = context;
        mMac = mac;
        isUpDataLocation = false;
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return ;
        }
        // Cleared before the sources start so that the first callback of this round can claim the
        // fix.
        isSave = false;
        setUpMap();
        // An existing client is destroyed and replaced rather than reused, so the new option and
        // listener always apply; both branches end with startLocation.
        if(null == mlocationClient){
            mlocationClient = new AMapLocationClient(context);
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.setLocationListener(mLocationListener);
            mlocationClient.startLocation();
        }else {
            mlocationClient.onDestroy();
            mlocationClient = new AMapLocationClient(context);
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.setLocationListener(mLocationListener);
            mlocationClient.startLocation();
        }
        // The platform providers start after AMap and race it for the same isSave gate.
        initGPS(context);
    }

    /**
     * Upload-mode counterpart of getSOSLoaction. The winning fix is posted by upDataUserLocation
     * when isUser is true and by upDataXMJLocation for mac otherwise; mListener is not called on
     * success in this mode.
     */
    public static void upXMJLocation(Context context, String mac, boolean isUser){
        mContext = context;
        mMac = mac;
        isUserUpdata = isUser;
        isUpDataLocation = true;
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return ;
        }
        isSave = false;
        setUpMap();
        if(null == mlocationClient){
            mlocationClient = new AMapLocationClient(context);
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.setLocationListener(mLocationListener);
            mlocationClient.startLocation();
        }else {
            mlocationClient.onDestroy();
            mlocationClient = new AMapLocationClient(context);
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.setLocationListener(mLocationListener);
            mlocationClient.startLocation();
        }
        initGPS(context);
    }

    /**
     * setOnceLocation(true) makes the client deliver one result and stop, which matches the
     * single-fix flow. Mock locations are refused and address lookup is requested.
     */
    private static void setUpMap(){
        mLocationOption = new AMapLocationClientOption();

        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setNeedAddress(true);
        mLocationOption.setOnceLocation(true);
        mLocationOption.setMockEnable(false);
        mLocationOption.setInterval(2000);
    }

    /**
     * AMap callback. A non-zero error code is dropped without touching isSave, so a platform
     * listener can still supply the fix. AMap coordinates are passed on without conversion, and in
     * upload mode all sources are stopped before the upload is started.
     */
    public static AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if(location != null){
                if(location.getErrorCode() == 0){
                    if(!isSave){
                        isSave = true;
                        if (isUpDataLocation){
                            if(mlocationClient != null){
                                mlocationClient.stopLocation();
                            }
                            if (mLocationManager != null){
                                mLocationManager.removeUpdates(mNetLocationListener);
                                mLocationManager.removeUpdates(locationListener);
                                mLocationManager = null;
                            }
                            if (isUserUpdata){
                                // Latitude goes in the xLocation slot and longitude in yLocation,
                                // the same as for upDataXMJLocation.
                                upDataUserLocation(mContext,location.getLatitude(),location.getLongitude());
                            }else {
                                upDataXMJLocation(mMac, location.getLatitude(), location.getLongitude());
                            }
                        }else {
                            // In report mode all three sources are stopped when mListener is set.
                            // If mListener is null the fix is still consumed.
                            if (mListener != null){
                                if(mlocationClient != null){
                                    mlocationClient.stopLocation();
                                }
                                if (mLocationManager != null){
                                    mLocationManager.removeUpdates(mNetLocationListener);
                                    mLocationManager.removeUpdates(locationListener);
                                    mLocationManager = null;
                                }
                                mListener.onLocationChange(mMac,location.getLatitude()+"",location.getLongitude()+"");
                            }
                        }
                    }

                }
            }
        }
    };

    /**
     * Report-mode callback. Coordinates arrive as the string form of a double such as "31.2304",
     * or as "-1" for both when handling a platform fix throws.
     */
    public interface LocationChangerListener{
        void onLocationChange(String mac, String latitude, String longitude);
    }

    /**
     * Must be set before getSOSLoaction for the fix to be delivered. The platform listeners'
     * failure path also reads it, in either mode.
     */
    public static LocationChangerListener mListener;

    /**
     * Registers both platform listeners with a 1000 ms minimum time and a 0 m minimum distance, so
     * any movement qualifies. Requesting again with the same listener object replaces its earlier
     * registration rather than adding a second one.
     */
    private static void initGPS(Context context){
        if (mLocationManager == null){
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        isGPSSave = true;
        // Only enabled providers are considered (second argument true). The chosen provider may
        // itself be the network provider, in which case both listeners receive from it and the
        // isSave gate still admits only one fix.
        String bestProvider = mLocationManager.getBestProvider(getCriteria(),true);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mNetLocationListener);
        mLocationManager.requestLocationUpdates(bestProvider, 1000, 0, locationListener);
    }

    /**
     * Asks for fine accuracy at low power, with no cost and no speed, bearing or altitude;
     * getBestProvider matches providers against these settings.
     */
    private static Criteria getCriteria(){
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(false);
        criteria.setBearingRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }



    /**
     * Listener for the provider picked by getBestProvider. The status and provider enable/disable
     * callbacks are empty, so a disabled provider simply never delivers.
     */
    private static LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }

        @Override
        public void onLocationChanged(final Location location) {
            if (location == null){
                return;
            }
            // Claims the round before any other work. A second fix from this or the other platform
            // listener therefore returns here, even if the conversion below throws.
            if (!isSave){
                isSave = true;
            }else {
                return;
            }
            try {
                // Convert the raw GPS coordinate into the AMap coordinate system
                DPoint sourceLatLng = new DPoint(location.getLatitude(), location.getLongitude());
                // Conversion needs mContext from the last start call.
                CoordinateConverter converter  = new CoordinateConverter(mContext);
                converter.from(CoordinateConverter.CoordType.GPS);
                converter.coord(sourceLatLng);
                DPoint aMapDPoint = converter.convert();
                // Unlike the AMap path, the upload here starts before the platform listeners are
                // removed. This order does not change which fix is sent, because isSave already
                // blocks later ones.
                if (isUpDataLocation){
                    if(mlocationClient != null){
                        mlocationClient.stopLocation();
                    }
                    if (isUserUpdata){
                        upDataUserLocation(mContext,aMapDPoint.getLatitude(),aMapDPoint.getLongitude());
                    }else {
                        upDataXMJLocation(mMac, aMapDPoint.getLatitude(), aMapDPoint.getLongitude());
                    }
                    if (mLocationManager != null){
                        mLocationManager.removeUpdates(mNetLocationListener);
                        mLocationManager.removeUpdates(locationListener);
                        mLocationManager = null;
                    }
                }else {
                    if (mListener != null){
                        if(mlocationClient != null){
                            mlocationClient.stopLocation();
                        }
                        if (mLocationManager != null){
                            mLocationManager.removeUpdates(mNetLocationListener);
                            mLocationManager.removeUpdates(locationListener);
                            mLocationManager = null;
                        }
                        mListener.onLocationChange(mMac,aMapDPoint.getLatitude()+"",aMapDPoint.getLongitude()+"");
                    }
                }
            } catch (Exception e) {
                // If converting, stopping or uploading throws, mListener (when set) receives "-1"
                // for both coordinates. isSave stays true, so this round delivers nothing further.
                e.printStackTrace();
                if (mListener != null){
                    mListener.onLocationChange(mMac,"-1","-1");
                }
            }
        }
    };

    /**
     * Same handling as locationListener, but initGPS registers it on NETWORK_PROVIDER. The two
     * share isSave, so whichever fires first wins.
     */
    private static LocationListener mNetLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }
        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null){
                return;
            }
            if (!isSave){
                isSave = true;
            }else {
                return;
            }
            try {
                DPoint sourceLatLng = new DPoint(location.getLatitude(), location.getLongitude());
                CoordinateConverter converter  = new CoordinateConverter(mContext);
                // Network fixes are also treated as GPS coordinates for the conversion.
                converter.from(CoordinateConverter.CoordType.GPS);
                converter.coord(sourceLatLng);
                DPoint aMapDPoint = converter.convert();
                if (isUpDataLocation){
                    if(mlocationClient != null){
                        mlocationClient.stopLocation();
                    }
                    if (isUserUpdata){
                        upDataUserLocation(mContext,aMapDPoint.getLatitude(),aMapDPoint.getLongitude());
                    }else {
                        upDataXMJLocation(mMac, aMapDPoint.getLatitude(), aMapDPoint.getLongitude());
                    }
                    if (mLocationManager != null){
                        mLocationManager.removeUpdates(mNetLocationListener);
                        mLocationManager.removeUpdates(locationListener);
                        mLocationManager = null;
                    }
                }else {
                    if (mListener != null){
                        if(mlocationClient != null){
                            mlocationClient.stopLocation();
                        }
                        if (mLocationManager != null){
                            mLocationManager.removeUpdates(mNetLocationListener);
                            mLocationManager.removeUpdates(locationListener);
                            mLocationManager = null;
                        }
                        mListener.onLocationChange(mMac,aMapDPoint.getLatitude()+"",aMapDPoint.getLongitude()+"");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mListener != null){
                    mListener.onLocationChange(mMac,"-1","-1");
                }
            }
        }
    };


    /**
     * Haversine great-circle distance between two coordinates in degrees, returned in whole metres
     * as a double. Example: (0,0) to (1,0) gives 2*asin(sin(0.5°)) = 0.0174533 rad; times 6371.393
     * km that is 111.2018 km, returned as 111202.
     */
    public static double GetDistance(double lat1, double lng1, double lat2, double lng2)
    {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) +
                Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));
        s = s * EARTH_RADIUS;
        s = Math.round(s * 1000);
        return s;
    }

    public static String getLocationNumber(double number){
        // Keeps up to six fraction digits, rounds half-even and drops trailing zeros and a bare
        // dot, with symbols from the default locale. So 121.4737019 gives "121.473702" and 31.0
        // gives "31".
        DecimalFormat decimalFormat = new DecimalFormat("###.######");
        return decimalFormat.format(number);
    }


    private static double rad(double d)
    {
        // Converts degrees to radians: 180 gives Math.PI.
        return d * Math.PI / 180.0;
    }

    /**
     * Uses the absolute value, so -300 gives the same text as 300. Up to and including 1000 the
     * float is printed as is, so 1000 gives "1000.0米". Above that it shows whole kilometres and
     * leftover whole metres, so 2050.7 gives "2公里50米"; zero gives "0米".
     */
    public static String getDistance(float meter) {
        float distance = Math.abs(meter);
        String distanceText;
        if(distance > 0){
            if(distance <= 1000){
                distanceText = distance + "米";
            }else {
                distanceText = ((int)(distance / 1000)) + "公里" + ((int)(distance % 1000))+"米";
            }
        }else {
            distanceText = 0 +"米";
        }
        return distanceText;
    }
    /**
     * Same thresholds as getDistance. Above 1000 the leftover metres follow the dot padded to three
     * digits, e.g. 2050 gives "2.050Km".
     */
    public static String getDistanceForKm(float meter) {
        float distance = Math.abs(meter);
        String distanceText;
        if(distance > 0){
            if(distance <= 1000){
                distanceText = distance + "米";
            }else {
                // The remainder is truncated before padding, so 1500.9 gives "1.500Km" and 1005
                // gives "1.005Km".
                distanceText = ((int)(distance / 1000)) + "." + String.format(Locale.US, "%03d", (int)(distance % 1000))+"Km";
            }
        }else {
            distanceText = 0 +"米";
        }
        return distanceText;
    }

    /**
     * Formats an absolute number of seconds. Under 60 only seconds are shown. With an hour part
     * all three fields appear even when zero, so 3600 gives "1小时0分钟0秒" and 3725 gives "1小时2分钟5秒".
     * Under an hour a zero seconds field is dropped, so 120 gives "2分钟"; zero gives "0秒".
     */
    public static String getTimeText(long timeS){
        long time = Math.abs(timeS);
        String timeText;
        if(time > 0){
            if(time < 60){
                timeText = time+"秒";
            }else {
                long scond = time%60%60;
                long minute = time/60%60;
                long hour = time/60/60;
                if(hour > 0){
                    timeText = hour+"小时"+minute+"分钟"+scond+"秒";
                }else {
                    if(scond > 0){
                        timeText = minute+"分钟"+scond+"秒";
                    }else {
                        timeText = minute+"分钟";
                    }
                }
            }
        }else {
            timeText = 0 +"秒";
        }
        return timeText;
    }

    /**
     * Posts the fix for a device. The address passes through BluetoothUtil.deleteMacColon,
     * getLocationNumber formats both coordinates, and the token is read for mContext, so a start
     * method must have run first. Failures are ignored, so nothing retries.
     */
    private static void upDataXMJLocation(String mac, Double xLocation, Double yLocation){
        Map<String, String> params = new HashMap<>();
        params.put("mac", BluetoothUtil.deleteMacColon(mac));
        params.put("latitude",getLocationNumber(xLocation));
        params.put("longitude", getLocationNumber(yLocation));
        params.put("token", User.get(mContext).getUserToken());
        ServiceApi.upDataXMJLocation(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is never read, so closing the response is what releases it.
                response.close();
            }
        });
    }

    /**
     * Posts the fix as the signed-in user's location, reading both user id and token from User for
     * the given context. Like upDataXMJLocation, it closes the response and ignores failures.
     */
    public static void upDataUserLocation(Context context, Double xLocation, Double yLocation){
        Map<String, String> params = new HashMap<>();
        params.put("userid", User.get(context).getUserId());
        params.put("latitude",getLocationNumber(xLocation));
        params.put("longitude", getLocationNumber(yLocation));
        params.put("token", User.get(context).getUserToken());
        ServiceApi.upDataUserLocation(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

}
