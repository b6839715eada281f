/*
 * Static helpers shared across the app's screens: they open route planning in an external map app,
 * read and write device rows through the DeviceMetaData content provider, build a device
 * identifier, manage the RongIM connection and user info cache, call the backend through
 * ServiceApi, and post system notifications. Most network helpers build a parameter map from the
 * User singleton, usually the user id and session token. They pass it to ServiceApi with an okhttp
 * Callback, and many hand the parsed JSON reply to the single registered OrderState listener.
 * Failures reach that listener through onNetworkError or onAnalysisError, with an integer that
 * identifies the request. Several calls chain: loginService stores the session and then starts
 * getUserTypeList and either registerRomgIm or connectionRong. createOrder reads location fields
 * that only getAddressInfo fills, so getAddressInfo must succeed first for them to be sent.
 */
package com.dortevex.xmj.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Toast;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorNewMainActivity;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.activity.NormalNewMainActivity;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.userinfo.UserInfoMetaData;
import com.dortevex.xmj.userinfo.UserInfoUtil;
import com.dortevex.xmj.widget.ActionSheet;

import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 公共类
 */
public class MainUitl {
    /**
     * Guard for connectionRong. It becomes true as soon as a connect is started and returns to
     * false only when the token is rejected or the connect fails. It is public, so other classes
     * can also reset it.
     */
    public static boolean mIsRongIMConnection = false;
    /**
     * Pending avatar URL set by setHeadUrl. The four-argument upDataUserInfo prefers it over a
     * drawable and clears it afterward, so it applies to one cache refresh only.
     */
    private static String mHeadUrl;

    /**
     * The one listener that receives the order, payment, device-info and user-info results below.
     * setBespeakOrderState replaces any previous listener, and while it is null those results are
     * dropped.
     */
    private static OrderState mBespeakOrderState;

    static  public  void  setBespeakOrderState(OrderState c){
        mBespeakOrderState = c;
    }

    /**
     * Second listener, notified only by getUserInfo, right after mBespeakOrderState.
     */
    private static UserInfoState mUserInfoState;

    static  public void setUserInfoState(UserInfoState u){
        mUserInfoState = u;
    }

    //新消息广播地址
    public static final String ACTION_MSG_NUMBER="com.smartlime.xmj.ACTION_MSG_NUMBER";
    public static final String EXTRA_MSG_NUMBER="com.smartlime.xmj.EXTRA_MSG_NUMBER";
    /**
     * Used as the action of the InvestorNewMainActivity intent that sendProfitNotification
     * attaches to its notification.
     */
    public static final String  ACTION_MSG_TO_MAIN="com.smartlime.xmj.ACTION_MSG_TO_MAIN";
    public static final String  ACTION_MSG_TO_RONGIM_LIST="com.smartlime.xmj.ACTION_MSG_TO_RONGIM_LIST";
    public static int mMsgNumber=0;

    /**
     * Shows an action sheet with two map apps; picking one launches that app's route planning to
     * the marker described by mMarkJson. Both items do nothing when mMarkJson is null. Any
     * exception while building or starting the intent is caught and shown as a toast asking the
     * user to install that app. The current position is used only by the second item; the first
     * sends only the destination.
     */
    public static void showLocation(final Activity activity,
                                    final JSONObject mMarkJson,final double mCurrentLatitude,final double mCurrentLongitude){
        ActionSheet actionSheet=new ActionSheet(activity);
        actionSheet.addMenuItem("高德地图", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mMarkJson){
                    try {
                        // reallatitude and reallongitude are the default destination; markers
                        // whose markType equals "cabinet" in any case use latitude and longitude
                        // instead. optString returns an empty string for a missing key, so a
                        // missing field goes into the URI as empty.
                        String reallatitude=mMarkJson.optString("reallatitude");
                        String reallongitude =mMarkJson.optString("reallongitude");
                        if(mMarkJson.optString("markType").equalsIgnoreCase("cabinet")){
                            reallatitude=mMarkJson.optString("latitude");
                            reallongitude =mMarkJson.optString("longitude");
                        }
                        String address=mMarkJson.optString("address");
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The destination coordinates and address are concatenated into the URI
                        // exactly as read, with no coordinate conversion in this branch.
                        Uri uri = Uri.parse("amapuri://route/plan/?sid=BGVIS1&did=BGVIS2&dlat="+reallatitude+"&dlon="+reallongitude
                                +"&dname="+address+"&dev=0&t=2");
                        i.setData(uri);
                        // setPackage limits the intent to that single app. If it is not installed,
                        // startActivity throws ActivityNotFoundException, which the catch below
                        // turns into the install toast.
                        i.setPackage("com.autonavi.minimap");
                        activity.startActivity(i);
                    }catch (Exception w){
                        w.printStackTrace();
                        // The click listener already runs on the UI thread, so runOnUiThread
                        // executes the toast immediately.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity,"请先安装高德地图",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
        actionSheet.addMenuItem("百度地图", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(null!=mMarkJson){
                        String reallatitude = mMarkJson.optString("reallatitude");
                        String reallongitude = mMarkJson.optString("reallongitude");
                        String address = mMarkJson.optString("address");
                        if (mMarkJson.optString("markType").equalsIgnoreCase("cabinet")) {
                            reallatitude = mMarkJson.optString("latitude");
                            reallongitude = mMarkJson.optString("longitude");
                        }

                        // Double.valueOf throws NumberFormatException on an empty or non-numeric
                        // string, for example when a cabinet marker has no latitude. That
                        // exception goes to the catch below and shows the same install toast.
                        LatLng endPoint = new LatLng(Double.valueOf(reallatitude), Double.valueOf(reallongitude));
                        LatLng startPoint = new LatLng(mCurrentLatitude, mCurrentLongitude);

                        CoordinateConverter converter = new CoordinateConverter(activity);
                        converter.from(CoordinateConverter.CoordType.BAIDU);

                        converter.coord(endPoint);//原始的坐标
                        // The URI uses only the two results of getBaiduLatLng, one for the
                        // destination here and one for the current position below.
                        LatLng baiduEnd = getBaiduLatLng(Double.valueOf(reallatitude), Double.valueOf(reallongitude));

                        converter.coord(startPoint);
                        LatLng baiduStart = getBaiduLatLng(mCurrentLatitude, mCurrentLongitude);

                        Intent intent = new Intent();
                        // Origin and destination are sent as "lat,lon" pairs with walking mode.
                        // For example, an origin of (0, 0) becomes "0.006,0.0065".
                        intent.setData(Uri.parse("baidumap://map/direction?origin="+baiduStart.latitude+","+
                                baiduStart.longitude+"&destination="+baiduEnd.latitude+","+baiduEnd.longitude
                                +"&mode=walking"));
                        activity.startActivity(intent);
                    }
                }catch (Exception w){
                    w.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,"请先安装百度地图",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        actionSheet.show();
    }

    //GCJ-02转百度坐标系
    public static LatLng getBaiduLatLng(double latitude, double longitude) {
        // Converts a GCJ-02 point by taking its polar form around (0, 0), nudging radius and
        // angle, and then shifting by fixed offsets. Worked case: latitude 0 and longitude 0 give
        // z = 0 and theta = 0.000003, so the result is latitude 0.006 and longitude 0.0065.
        double bd_lat;
        double bd_lon;
        double x = longitude, y = latitude;
        // z is the point's distance from the origin in degrees plus a small sine term of latitude;
        // theta is its angle plus a small cosine term of longitude.
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI*(3000.0/180.0));
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI*(3000.0/180.0));
        bd_lon = z * Math.cos(theta) + 0.0065;
        bd_lat = z * Math.sin(theta) + 0.006;
        return new LatLng(bd_lat, bd_lon);
    }

    /**
     * Reports whether packageName is installed. It copies the package name of every entry returned
     * by getInstalledPackages into a list and checks membership; a null list gives false. Each
     * call fetches the full installed list again.
     */
    public static boolean isAvilible(Context context, String packageName){
        final PackageManager packageManager = context.getPackageManager();//获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();//用于存储所有已安装程序的包名
        //从pinfo中将包名字逐一取出，压入pName list中
        if(pinfo != null){
            for(int i = 0; i < pinfo.size(); i++){
                pName.add(pinfo.get(i).packageName);
            }
        }
        return pName.contains(packageName);//判断pName中是否有目标程序的包名，有TRUE，没有FALSE
    }

    /**
     * Records a device after an order. It writes sn, product name, the logged-in user, the
     * password and a release flag to the row whose jid is mMac, or inserts a new row with those
     * values plus defaults. The release flag is true only when publishstatus is the integer 1.
     * getXMJInfoOnWexin then fetches the product id for sn. Exceptions are printed and swallowed,
     * so the caller never sees a failed write.
     */
    public static   void  addOrderDevice(Context mContext, JSONObject orderJson, String mMac, String sn,String pwd){
        try{
            BluetoothUtil.addMacColon(orderJson.optString("mac").toUpperCase());
            orderJson.optString("sn");
            ContentValues device_cv=new ContentValues();
            device_cv.put("sn",sn);
            device_cv.put("name",orderJson.optString("productname"));
            device_cv.put("add_user",User.get(mContext).getUsername());
            device_cv.put("password",pwd);
            device_cv.put("release", orderJson.optInt("publishstatus") == 1);

            // An existing row keeps its connection, battery and switch columns; only the values
            // put above are overwritten.
            if(hasExit(mContext,mMac)){
                mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI,device_cv,"jid=?",
                        new String[]{mMac});
            }else{
                // New rows start offline, owned and shared, with zero signal and battery,
                // brightness 100, mode 1 and every switch off.
                device_cv.put("jid", mMac);
                device_cv.put("rssi", 0);
                device_cv.put("online",false);
                device_cv.put("owner",true);
                device_cv.put("type","phoneholder");
                device_cv.put("nbrssi", 0);
                device_cv.put("version", "1.0");
                device_cv.put("oma","null");
                device_cv.put("battery",0);
                device_cv.put("model","null");
                device_cv.put("outcharg",false);
                device_cv.put("outway1",false);
                device_cv.put("outway2",false);
                device_cv.put("outway3",false);
                device_cv.put("outgeat","0V");
                device_cv.put("incharg",false);
                device_cv.put("allcharge",false);
                device_cv.put("infred",false);
                device_cv.put("answer",false);
                device_cv.put("antilose",false);
                device_cv.put("yyenable",false);
                device_cv.put("mode",1);
                device_cv.put("flight",false);
                device_cv.put("bright",100);
                device_cv.put("lensfreq",1);
                device_cv.put("flymod",false);
                device_cv.put("mrserr",0);
                device_cv.put("charg1",false);
                device_cv.put("charg2",false);
                device_cv.put("atmos",false);
                device_cv.put("share",true);
                device_cv.put("connection_state",false);
                mContext.getContentResolver().insert(DeviceMetaData.CONTENT_URI,device_cv);
            }
            // Runs after the insert or update, so the product_id update it triggers can find the
            // row for mMac.
            getXMJInfoOnWexin(mContext,sn,mMac);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True when at least one device row has this jid, since moveToFirst is false on an empty
     * result. The cursor is closed before returning.
     */
    private static boolean hasExit(Context context,String mJid){
        Cursor mCursor=context.getContentResolver().query(DeviceMetaData.CONTENT_URI,null,"jid=?",
                new String[]{mJid},null);
        boolean isExit=mCursor.moveToFirst();
        mCursor.close();
        return isExit;
    }

    /**
     * Like hasExit, but the row must also have add_user equal to the logged-in username; a row
     * added under another account gives false.
     */
    public static boolean hasUserEsit(Context context,String mMac){
        Cursor mCursor=
                context.getContentResolver().query(DeviceMetaData.CONTENT_URI,null,"jid=? and add_user=?"
                ,new String[]{mMac, User.get(context).getUsername()},null);
        boolean isExit=mCursor.moveToFirst();
        mCursor.close();
        return isExit;
    }

    /**
     * Reads the model column of the first row with this jid. It falls back to "mrs01" only when no
     * row matches; a row whose model is NULL yields null.
     */
    public static  String getModel(Context context,String mJid){
        String model= "mrs01";
        Cursor mCursor=context.getContentResolver().query(DeviceMetaData.CONTENT_URI,null,
                "jid=?",new String[]{mJid},null);
        if(mCursor.moveToFirst()){
            model=mCursor.getString(mCursor.getColumnIndex("model"));
        }
        mCursor.close();
        return model;
    }

    /**
     * True only when a row with this jid exists and its release column reads as the integer 1; no
     * row gives false.
     */
    public static boolean isRelease(Context context,String mJid){
        boolean isRelease=false;
        Cursor mCursor=context.getContentResolver().query(DeviceMetaData.CONTENT_URI,null,
                "jid=?",new String[]{mJid},null);

        if(mCursor.moveToFirst()){
            isRelease=mCursor.getInt(mCursor.getColumnIndex("release"))==1;
        }
        mCursor.close();
        return isRelease;
    }

    /**
     * Scans every device row and stops at the first whose online column is 1. An empty table, or
     * all rows offline, gives false.
     */
    public static boolean hasDeviceOnline(Context mContext){
        Cursor mCursor=mContext.getContentResolver().query(DeviceMetaData.CONTENT_URI,null,null,null,null);
        boolean hasDeviceOnline=false;
        while (mCursor.moveToNext()){
            hasDeviceOnline=mCursor.getInt(mCursor.getColumnIndex("online"))==1;
            if(hasDeviceOnline){
                break;
            }
        }
        mCursor.close();
        return hasDeviceOnline;
    }

    /**
     * For each device row, sends the bytes of "rent:true" to that jid and then disconnects it.
     * After the loop, upOnline marks every row offline. The send uses the jid as stored, while
     * disconnect uses its upper-case form.
     */
    public static void disConnecDevice(Context mContext){
        Cursor mCursor=getCursor(mContext);
        while (mCursor.moveToNext()){
            String mJid=mCursor.getString(mCursor.getColumnIndex("jid"));
            LeProxy.getInstance().send(mJid, "rent:true".getBytes(),true);
            LeProxy.getInstance().disconnect(mJid.toUpperCase());
        }
        mCursor.close();
        // Runs after the cursor is closed and updates every row, whether or not its disconnect
        // went through.
        upOnline(mContext);
    }

    /**
     * The null selection makes the update cover every device row, setting each offline with rssi
     * 0.
     */
    public static void upOnline(Context mContext){
        ContentValues cv=new ContentValues();
        cv.put("online",false);
        cv.put("rssi",0);
        mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI,cv,null,null);
    }

    /**
     * Cursor over all device rows and columns. The caller owns it and must close it, as
     * disConnecDevice does.
     */
    public static Cursor getCursor(Context mContext){
        return mContext.getContentResolver().query(DeviceMetaData.CONTENT_URI,null,null,null,null);
    }

    /**
     * Deletes every device row that the logged-in user added and whose share column is 1. The jids
     * are collected and the cursor closed before any delete runs, so no row is deleted while the
     * query cursor is still open. An exception is printed and stops the remaining deletes.
     */
    public static void removePubDevice(Context mContext){
        try {
            String mJid;
            boolean isPub;
            List<String> mPubList=new ArrayList<String>();
            Cursor mCursor=mContext.getContentResolver().query(DeviceMetaData.CONTENT_URI,null,
                    "add_user=?",new String[]{User.get(mContext).getUsername()},null);
            while (mCursor.moveToNext()){
                isPub=mCursor.getInt(mCursor.getColumnIndex("share"))==1;
                if(isPub){
                    mPubList.add(mCursor.getString(mCursor.getColumnIndex("jid")));
                }
            }
            mCursor.close();

            if(mPubList.size()>0){
                for(int i=0;i<mPubList.size();i++){
                    mContext.getContentResolver().delete(DeviceMetaData.CONTENT_URI,"jid=?",
                            new String[]{mPubList.get(i)});
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes a server device record into the row for mMac, updating it when present or inserting
     * it with defaults. Mapping, case-insensitive: publishstatus "pub" sets release; ownership
     * "public" sets share; ownership "private" sets is_investor. Example: ownership "Private"
     * stores share false and is_investor true.
     */
    public  static  void upDaviceToDB(Context mContext,String mMac,JSONObject mJson){
        try{
            ContentValues device_cv=new ContentValues();
            device_cv.put("password",mJson.optString("password"));
            device_cv.put("sn",mJson.optString("sn"));
            device_cv.put("product_id", mJson.optString("productid"));
            device_cv.put("add_user",User.get(mContext).getUsername());
            device_cv.put("release", mJson.optString("publishstatus").equalsIgnoreCase("pub"));
            device_cv.put("share",mJson.optString("ownership").equalsIgnoreCase("public"));
            // isNull is true both for a missing key and for JSON null, so either case stores the
            // default name from resources.
            device_cv.put("name",mJson.isNull("nickname")?mContext.getString(R.string.add_device_default_name):mJson.optString("nickname"));
            device_cv.put("is_investor",mJson.optString("ownership").equalsIgnoreCase("private"));
            // Only "mrs" and "m4s" are mapped, to "mrs01" and "m4s01". Any other productmodel
            // leaves model out of the values, so an update keeps the stored model and an insert
            // leaves the column unset.
            if(mJson.optString("productmodel").equalsIgnoreCase("mrs")){
                device_cv.put("model","mrs01");
            }else if(mJson.optString("productmodel").equalsIgnoreCase("m4s")){
                device_cv.put("model","m4s01");
            }

            if(hasExit(mContext,mMac)){
                mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI,device_cv,"jid=?",
                        new String[]{mMac});
            }else{
                // Insert-only defaults. battery comes from batterypower, 0 when absent, and this
                // path also sets gpsrssi, which addOrderDevice does not.
                device_cv.put("jid", mMac);
                device_cv.put("online",false);
                device_cv.put("owner", true);
                device_cv.put("type", "phoneholder");
                device_cv.put("rssi", 0);
                device_cv.put("nbrssi", 0);
                device_cv.put("gpsrssi", 0);
                device_cv.put("version", "1.0");
                device_cv.put("oma","null");
                device_cv.put("outcharg",false);
                device_cv.put("battery",mJson.optInt("batterypower"));
                device_cv.put("outway1",false);
                device_cv.put("outway2",false);
                device_cv.put("outway3",false);
                device_cv.put("outgeat","0V");
                device_cv.put("incharg",false);
                device_cv.put("allcharge",false);
                device_cv.put("infred",false);
                device_cv.put("answer",false);
                device_cv.put("antilose",false);
                device_cv.put("yyenable",false);
                device_cv.put("mode",1);
                device_cv.put("flight",false);
                device_cv.put("bright",100);
                device_cv.put("lensfreq",1);
                device_cv.put("flymod",false);
                device_cv.put("mrserr",0);
                device_cv.put("charg1",false);
                device_cv.put("charg2",false);
                device_cv.put("atmos",false);
                device_cv.put("connection_state",false);
                mContext.getContentResolver().insert(DeviceMetaData.CONTENT_URI,device_cv);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Uses the same field mapping as upDaviceToDB but only updates an existing row for mMac. When
     * no row exists, nothing is written and no defaults are inserted.
     */
    public static void upDaviceToDBInfo(Context mContext,String mMac,JSONObject mJson){
        try{
            ContentValues device_cv=new ContentValues();
            device_cv.put("password",mJson.optString("password"));
            device_cv.put("sn",mJson.optString("sn"));
            device_cv.put("product_id", mJson.optString("productid"));
            device_cv.put("add_user",User.get(mContext).getUsername());
            device_cv.put("release", mJson.optString("publishstatus").equalsIgnoreCase("pub"));
            device_cv.put("share",mJson.optString("ownership").equalsIgnoreCase("public"));
            device_cv.put("name",mJson.isNull("nickname")?mContext.getString(R.string.add_device_default_name):mJson.optString("nickname"));
            device_cv.put("is_investor",mJson.optString("ownership").equalsIgnoreCase("private"));
            if(mJson.optString("productmodel").equalsIgnoreCase("mrs")){
                device_cv.put("model","mrs01");
            }else if(mJson.optString("productmodel").equalsIgnoreCase("m4s")){
                device_cv.put("model","m4s01");
            }

            if(hasExit(mContext,mMac)){
                mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI,device_cv,"jid=?",
                        new String[]{mMac});
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a 15-character identifier: "35" followed by 13 digits. Each digit is the length mod
     * 10 of one Build string field, in the fixed order BOARD, BRAND, CPU_ABI and so on through
     * USER. Example: a 12-character BOARD contributes "2" and a 7-character BRAND contributes "7".
     * If any field read throws, imeicode stays null and the settings value read under the
     * ANDROID_ID key is returned, upper-cased.
     */
    public static String  getIMEI(Context  context){
        String  androidId =  Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String m2=null,m3=null,m4=null,m5=null,m6=null,m7=null,m8=null,m9=null,m10=null,m11=null,m12=null,
                m13=null, m14=null;

        String  imeicode = null;
        try {
            m2 = android.os.Build.BOARD.length()%10+ "";
            m3 = android.os.Build.BRAND.length()%10 + "";
            m4 = android.os.Build.CPU_ABI.length()%10 + "";
            m5 = android.os.Build.DEVICE.length()%10 + "";
            m6 = android.os.Build.DISPLAY.length()%10 + "";
            m7 = android.os.Build.HOST.length()%10 + "";
            m8 = android.os.Build.ID.length()%10 + "";
            m9 = android.os.Build.MANUFACTURER.length()%10 + "";
            m10 = android.os.Build.MODEL.length()%10 + "";
            m11 = android.os.Build.PRODUCT.length()%10 + "";
            m12 = android.os.Build.TAGS.length()%10 + "";
            m13 = android.os.Build.TYPE.length()%10 + "";
            m14 = android.os.Build.USER.length()%10 + "";
            // This concatenation fixes each digit's position, so reordering the m values would
            // change the identifier on every device.
            imeicode =  "35" + m2 + m3 +m4+m5+m6+m7+m8+m9+m10+m11+m12+m13+m14;
        }  catch  (Exception e) {
            e.printStackTrace();
        }

        if(imeicode==null){
            imeicode=androidId;
        }
        // Upper-casing changes only the fallback value; the digit string is unaffected.
        return imeicode.toUpperCase();
    }

    /**
     * Asks the server to unbind this account's push token, read from User.getUmeng, for platform
     * "android". A failure is ignored; a response is closed so its connection is released.
     */
    public static  void   unBindUmengToken(Context context){
        Map<String, String> map = new HashMap<>();
        map.put("account", User.get(context).getUsername());
        map.put("devicetoken", User.get(context).getUmeng());
        map.put("type", "android");
        map.put("token", User.get(context).getUserToken());
        ServiceApi.unBindUmengToken(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    /**
     * The flag is set before the connect result arrives, so later calls return at once while an
     * attempt is pending or has succeeded. A failed attempt or a rejected token clears it.
     */
    public static  void  connectionRong(Context  context,String  mToken){
        if(mIsRongIMConnection){
            return;
        }
        mIsRongIMConnection = true;
        RongIM.connect(mToken, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                mIsRongIMConnection = false;
            }

            @Override
            public void onSuccess(String userid) {
                // On success the RongIM client enables its new-message and unread-message
                // indicators.
                RongIM.getInstance().enableNewComingMessageIcon(true);
                RongIM.getInstance().enableUnreadMessageIcon(true);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                mIsRongIMConnection = false;
            }
        });
    }

    /**
     * Installs a RongIM user info provider that answers every user id with the name passed here as
     * user and no portrait, through findUserById.
     */
    public  static  void  setUserInfo(final Context  context ,final  String user){
        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider(){

            @Override
            public UserInfo getUserInfo(String userId) {
                return findUserById(context,user, userId, null);
            }
        },true);
    }

    /**
     * Builds a UserInfo directly from its arguments without looking anything up. parse becomes the
     * portrait URI as given, and may be null.
     */
    public static UserInfo findUserById(Context context,String user ,String userId, Uri parse) {
        return new UserInfo(userId, user, parse);
    }

    /**
     * The URL stored here is consumed and cleared by the next four-argument upDataUserInfo call.
     */
    public static  void  setHeadUrl(String  headUrl){
        mHeadUrl=headUrl;
    }

    public static  String  getHeadUrl(){
        return  mHeadUrl;
    }

    /**
     * Pushes a new UserInfo into the RongIM cache. Portrait precedence: the pending mHeadUrl if
     * set; otherwise the drawable headId unless it is -1; otherwise no portrait. mHeadUrl is
     * cleared in every case, so a URL from setHeadUrl is used at most once.
     */
    public static void upDataUserInfo(Context context, String userId, String nickName, int headId){
        Uri uri=null;
        if(mHeadUrl != null){
            uri=Uri.parse(mHeadUrl);
        }else{
            if(headId !=-1){
                uri=getUriFromDrawableRes(context,headId);
            }
        }
        UserInfo info = new UserInfo(userId, nickName, uri);
        RongIM.getInstance().refreshUserInfoCache(info);
        mHeadUrl=null;
    }

    /**
     * Same precedence as the four-argument form, but headUrl comes from the caller and mHeadUrl is
     * neither read nor cleared. Example: headUrl null and headId -1 cache the user with no
     * portrait.
     */
    public static void upDataUserInfo(Context context, String userId, String nickName, String headUrl, int headId){
        Uri uri=null;
        if(headUrl !=null){
            uri=Uri.parse(headUrl);
        }else{
            if(headId !=-1){
                uri=getUriFromDrawableRes(context,headId);
            }
        }
        UserInfo info = new UserInfo(userId, nickName, uri);
        RongIM.getInstance().refreshUserInfoCache(info);
        
    }

    /**
     * Builds an android.resource URI from the resource's package, type and entry name, then
     * appends ".png". getUriFromDrawableRes builds the same path without the suffix. An id that is
     * not a resource makes Resources throw NotFoundException.
     */
    public static Uri getHeadPortraitUri(Context context, int id){
        Resources r = context.getResources();
        Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +"://" + r.getResourcePackageName(id) + "/"
                +r.getResourceTypeName(id) + "/" + r.getResourceEntryName(id) +".png");
        return uri;
    }

    public  static  Uri getUriFromDrawableRes(Context context, int id) {
        Resources resources = context.getResources();
        String path = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + resources.getResourcePackageName(id) + "/" +
                resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id);
        return Uri.parse(path);
    }

    /**
     * Logs in and, on a parsable reply, copies the session into User before starting the follow-up
     * requests. The stored login code is cleared before the request is sent. A network failure
     * changes nothing further. The steps run in order inside one try, so an exception part way
     * keeps the fields already stored and skips the rest, including the RongIM connection. An
     * example is a missing "user" object.
     */
    public static  void loginService(final Context mContext,final String mUsername,final String mPwd,boolean isLogin){
        User.get(mContext).setWxLoginCode(null);
        Map<String,String> mLoginService=new HashMap<String,String>();
        mLoginService.put("username",mUsername);
        mLoginService.put("password",mPwd);
        ServiceApi.login(mLoginService, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject mObjct=new JSONObject(response.body().string());
                    User.get(mContext).setTokenTime(mObjct.optLong("expiretime"));
                    JSONObject mJsonObject=mObjct.optJSONObject("user");
                    User.get(mContext).setUserId(mJsonObject.optString("userid"));
                    User.get(mContext).setUserToken(mObjct.optString("token"));
                    User.get(mContext).setUsername(mUsername);
                    User.get(mContext).setPassword(mPwd);
                    User.get(mContext).setNickName(mJsonObject.optString("nickname"));
                    User.get(mContext).setIsWXLogin(false);
                    MyApplication.IS_WX_LOGIN=false;

                    // unionid is saved through setWXOpenID when present and not JSON null;
                    // otherwise the stored id is set to null.
                    if(mJsonObject.has("unionid") && !mJsonObject.isNull("unionid") && mJsonObject.optString("unionid")!=null){
                        User.get(mContext).setWXOpenID(mJsonObject.optString("unionid"));
                    }else{
                        User.get(mContext).setWXOpenID(null);
                    }

                    if(!mJsonObject.isNull("avatarurl")  && mJsonObject.optString("avatarurl")!= null){
                        UserInfoUtil.upDataUserInfoDB(mContext,null,
                                mJsonObject.optString("avatarurl"),null,-1);
                    }

                    // guaranteetype maps to the pay type that upDataPayType uses,
                    // case-insensitive. Absent or "BALANCE" gives 0, "ZHIMA" gives 1, "PAYSCORE"
                    // gives 2, and any other value also gives 0. Example: "payscore" gives 2.
                    int mPayType=0;
                    if(mJsonObject.has("guaranteetype") && !mJsonObject.optString("guaranteetype").equalsIgnoreCase("BALANCE")){
                        if(mJsonObject.optString("guaranteetype").equalsIgnoreCase("ZHIMA")){
                            mPayType=1;
                        }else if(mJsonObject.optString("guaranteetype").equalsIgnoreCase("PAYSCORE")){
                            mPayType=2;
                        }
                    }
                    User.get(mContext).setPayType(mPayType);
                    // optJSONArray returns null when roles is missing, and toString then throws,
                    // ending the handler before the chat token is handled.
                    User.get(mContext).setUserTypeInfo(mJsonObject.optJSONArray("roles").toString());
                    // Refreshes the user type list, which applies for a normal user when the list
                    // comes back empty.
                    getUserTypeList(mContext);

                    // A chat token that is JSON null, the text "null" or empty counts as absent.
                    // registerRomgIm then requests one and connects; otherwise the token is saved
                    // and used to connect at once.
                    if(mJsonObject.isNull("rongcloudtoken") || mJsonObject.optString("rongcloudtoken").equalsIgnoreCase("null") ||
                            mJsonObject.optString("rongcloudtoken").equalsIgnoreCase("")){
                        registerRomgIm(mContext);
                    }else{
                        User.get(mContext).setRongImToken(mJsonObject.optString("rongcloudtoken"));
                        connectionRong(mContext,User.get(mContext).getRongImToken());
                    }


                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    //发送消息
    public static   void  sendMessage(String  targetUserId,String senderName){
        // Sends a private text message to targetUserId, with fixed text that includes senderName.
        // All send callbacks are empty, so delivery and errors are not reported to the caller.
        TextMessage message = TextMessage.obtain(senderName+"发送了一条短信到您的手机，请注意查收！");
        Message userMesagge = Message.obtain(targetUserId, Conversation.ConversationType.PRIVATE, message);
        RongIMClient.getInstance().sendMessage(userMesagge, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onSuccess(Message message) {

            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    // 根据序列号获取相机信息
    private static  void getXMJInfoOnWexin(final Context mContext,final String mSN,final String mMac){
        // Looks up a device by serial number. On a 200 reply, the record's productid is written to
        // product_id in the row whose jid is mMac. Network failures, other codes and parse errors
        // are dropped.
        Map<String,String> mXMJInfo=new HashMap<String,String>();
        mXMJInfo.put("sn",mSN);
        mXMJInfo.put("token",User.get(mContext).getUserToken());
        ServiceApi.getXMJInfo(mXMJInfo, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String mResult=response.body().string();
                try{
                    JSONObject mObject=new JSONObject(mResult);
                    if(mObject.optInt("code")==200){
                        JSONObject mJsonObject=mObject.optJSONObject("record");
                        ContentValues mCV=new ContentValues();
                        mCV.put("product_id",mJsonObject.optString("productid"));
                        if(!hasExit(mContext,mMac)){
                            mCV.put("jid",mMac);
                        }
                        mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI,mCV,"jid=?",
                                new String[]{mMac});
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On code 200 the returned token is stored and a connection is attempted, which connectionRong
     * skips while an earlier attempt is pending or has succeeded.
     */
    public  static  void registerRomgIm(final Context mContext){
        // The request carries the user id, nickname and session token from User. Network failures
        // and non-200 replies are dropped, so no connection attempt follows them.
        Map<String,String> map=new HashMap<String,String>();
        User.get(mContext).getUsername();
        map.put("userid", User.get(mContext).getUserId());
        map.put("nickname",User.get(mContext).getNickname());
        map.put("token",User.get(mContext).getUserToken());
        ServiceApi.registerRongIm(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject mObject=new JSONObject(response.body().string());
                    if(mObject.optInt("code")==200){
                        User.get(mContext).setRongImToken(mObject.optString("token"));
                        connectionRong(mContext,User.get(mContext).getRongImToken());
                    }
                }catch (Exception w){
                    w.printStackTrace();
                }

            }
        });
    }

    /**
     * Looks up a device by serial number for the listener. On a 200 reply, a record whose prefix
     * is "xs" (any case) is reported at once with view code 100. Any other record is reported with
     * 200 and also starts getXMJCode. A non-200 reply reports -1. Network and parse failures use
     * error code 0.
     */
    public  static void  getXMJInfoOnSN(final Context  context,final  String  sn){
        Map<String,String> mXMJInfo=new HashMap<String,String>();
        mXMJInfo.put("sn",sn);
        mXMJInfo.put("token",User.get(context).getUserToken());
        ServiceApi.getXMJInfo(mXMJInfo, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState!=null){
                    mBespeakOrderState.onNetworkError(0,true);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String mResult=response.body().string();
                try{
                    JSONObject mObject=new JSONObject(mResult);
                    if(mObject.optInt("code")==200){
                        if(mObject.optJSONObject("record").optString("prefix").equalsIgnoreCase("xs")){
                            mBespeakOrderState.onSnInfoSuuess(100,true,mObject);
                        }else{
                            // getXMJCode reports through the listener from its own callback, so
                            // the 200 passed next is not the device's view code; the real one
                            // arrives with getXMJCode's reply.
                            getXMJCode(context,mObject);
                            mBespeakOrderState.onSnInfoSuuess(200,true,mObject);
                        }
                    }else{
                        if(mBespeakOrderState!=null){
                            mBespeakOrderState.onSnInfoSuuess(-1,true,mObject);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onAnalysisError(0,true);
                    }
                }
            }
        });
    }

    /**
     * Fetches device info by serial number. A 200 reply reports onSnInfoSuuess(200, true, reply);
     * other codes report -1. Network and parse failures use error code 0, the same as
     * getXMJInfoOnSN, so the code does not tell the two requests apart.
     */
    public static  void  geDeviceInfoOnSn(final  Context context,final  String  sn){
        Map<String, String> map = new HashMap<>();
        map.put("sn", sn);
        map.put("token", User.get(context).getUserToken());
        ServiceApi.getDeviceInfoOnSn(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState!=null){
                    mBespeakOrderState.onNetworkError(0,true);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject mObject=new JSONObject(response.body().string());
                    if(mObject.optInt("code")==200) {
                        if(mBespeakOrderState!=null){
                            mBespeakOrderState.onSnInfoSuuess(200,true,mObject);
                        }
                    }else{
                        if(mBespeakOrderState!=null){
                            mBespeakOrderState.onSnInfoSuuess(-1,true,mObject);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onAnalysisError(0,true);
                    }
                }
            }
        });
    }

    /**
     * Fetches the view code for the device at json.record.mac. A 200 reply reports the reply's
     * viewcode and evertransfer together with the json passed in, not this reply. Example:
     * {"code":200,"viewcode":3,"evertransfer":false} gives (3, false, json); missing fields give 0
     * and false. Other codes give (-1, true, json). Failures use code 5.
     */
    public static void getXMJCode(final Context context, final JSONObject json) {
        String mMac = json.optJSONObject("record").optString("mac");
        Map<String, String> map = new HashMap<>();
        map.put("mac",mMac);
        map.put("userid", User.get(context).getUserId());
        map.put("token", User.get(context).getUserToken());
        ServiceApi.getXMJCode(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState!=null){
                    mBespeakOrderState.onNetworkError(5,true);
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    JSONObject json_1 = new JSONObject(body);
                    if(json_1.optInt("code")==200){
                        final int sectet_viewcode=json_1.optInt("viewcode");
                        final boolean isDelever=json_1.optBoolean("evertransfer");
                        if(mBespeakOrderState!=null){
                            mBespeakOrderState.onSnInfoSuuess(sectet_viewcode,isDelever,json);
                        }
                    }else{
                        if(mBespeakOrderState!=null){
                            mBespeakOrderState.onSnInfoSuuess(-1,true,json);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onAnalysisError(5,true);
                    }
                }
            }
        });
    }

    /**
     * Fetches wallet info and passes the parsed reply to onWalletInfoSuccess whatever its code;
     * isLease is only echoed back. Errors use code 3, shared with getNewOrderList, which also
     * delivers to onWalletInfoSuccess.
     */
    public static void getBalance(final Context context,final boolean isLease) {
        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(context).getUserId());
        map.put("token", User.get(context).getUserToken());
        ServiceApi.getWalletInfo(map, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState!=null){
                    mBespeakOrderState.onNetworkError(3,isLease);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject mJson=new JSONObject(response.body().string());
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onWalletInfoSuccess(mJson,isLease);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onAnalysisError(3,isLease);
                    }
                }
            }
        });
    }

    /**
     * Requests a payment order for the phone holder. mType is not sent; it is only echoed to
     * onAlipayOrderSuccess along with isLease. The reply is forwarded whatever its code, and
     * failures use error code 4.
     */
    public static  void  createAlipayOrder(final Context  context,final  boolean  isLease,final  String  mType,String  mPhoneHolderMac){
        Map<String, String> map = new HashMap<>();
        map.put("userid",User.get(context).getUserId());
        map.put("phoneholdermac", mPhoneHolderMac);
        map.put("token", User.get(context).getUserToken());
        ServiceApi.getalipayOrder(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState!=null){
                    mBespeakOrderState.onNetworkError(4,isLease);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject mJson=new JSONObject(response.body().string());
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onAlipayOrderSuccess(mJson,isLease,mType);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onAnalysisError(4,isLease);
                    }
                }
            }
        });
    }

    /**
     * Queries the status of order mOutOrderNo. The reply is handed back with the order number,
     * isLease and mType, so the listener can match it to its own request. Failures use code 7.
     */
    public static  void  queryAlipayOrderStatus(final Context context, final  String mOutOrderNo, final boolean isLease, final String mType){
        Map<String,String> map=new HashMap<String,String>();
        map.put("outorderno",mOutOrderNo);
        map.put("token", User.get(context).getUserToken());
        ServiceApi.queryAlipayOrderStatus(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState!=null){
                    mBespeakOrderState.onNetworkError(7,isLease);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject mJson=new JSONObject(response.body().string());
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onAlipayOrderStatus(mJson,mOutOrderNo,isLease,mType);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onAnalysisError(7,isLease);
                    }
                }
            }
        });
    }

    /**
     * Creates a points payment order with type fixed to "APP". mType is not sent but is echoed to
     * onWxOrderSuccess. Failures use code 5, the same code getXMJCode uses.
     */
    public static  void  createWxOrder(final Context context,final boolean isLease,final  String mPhoneHolderMac,final String mType){
        Map<String,String> map=new HashMap<String,String>();
        map.put("userid",User.get(context).getUserId());
        map.put("token", User.get(context).getUserToken());
        map.put("phoneholdermac",mPhoneHolderMac);
        map.put("type","APP");
        ServiceApi.wxPaymentPoints(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState!=null){
                    mBespeakOrderState.onNetworkError(5,isLease);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject mJson=new JSONObject(response.body().string());
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onWxOrderSuccess(mJson,isLease,mType);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onAnalysisError(5,isLease);
                    }
                }
            }
        });
    }

    /**
     * Counterpart of queryAlipayOrderStatus that reports through onWxOrderStatus; failures use
     * code 8.
     */
    public  static  void  queryWxOrderStatus(final  Context  context,final  String  mOutOrderNo,final  boolean isLease,final  String mType){
        Map<String,String> map=new HashMap<String,String>();
        map.put("outorderno",mOutOrderNo);
        map.put("token", User.get(context).getUserToken());
        ServiceApi.queryWxOrderStatus(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState!=null){
                    mBespeakOrderState.onNetworkError(8,isLease);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject mJson=new JSONObject(response.body().string());
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onWxOrderStatus(mJson,mOutOrderNo,isLease,mType);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onAnalysisError(8,isLease);
                    }
                }
            }
        });
    }

    /**
     * Queries the current order with form parameters. Replies go to onCurrentOrderSuccess and
     * failures use code 1, exactly as in getCurrentOrderNew, so the listener handles both requests
     * through the same methods.
     */
    public static void getCurrentOrder(final Context context,final boolean isLease) {
        Map<String, String> map = new HashMap<>();
        map.put("thenuserid",  User.get(context).getUserId());
        map.put("token", User.get(context).getUserToken());
        ServiceApi.queryCurrentOrder(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState!=null){
                    mBespeakOrderState.onNetworkError(1,isLease);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject mJson=new JSONObject(response.body().string());
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onCurrentOrderSuccess(mJson,isLease);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onAnalysisError(1,isLease);
                    }
                }
            }
        });
    }

    /**
     * Sends the current-order query as a JSON body: page 1, size 10, sorted by receivedate
     * descending, filtered by receiveruserid. The outer try covers only building the body and
     * starting the call; reply errors are handled inside the callback.
     */
    public static void getCurrentOrderNew(final Context context,final boolean isLease) {
        try {
            JSONObject request = new JSONObject();

            JSONObject entity = new JSONObject();
            entity.put("receiveruserid",User.get(context).getUserId());

            request.put("current", "1");
            request.put("order", "receivedate");
            request.put("size", "10");
            request.put("sort", "desc");
            request.put("entity", entity);

            ServiceApi.queryNewCurrentOrder(User.get(context).getUserToken(), request.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (mBespeakOrderState != null) {
                        mBespeakOrderState.onNetworkError(1, isLease);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject mJson = new JSONObject(response.body().string());
                        if (mBespeakOrderState != null) {
                            mBespeakOrderState.onCurrentOrderSuccess(mJson, isLease);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mBespeakOrderState != null) {
                            mBespeakOrderState.onAnalysisError(1, isLease);
                        }
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    //获取每笔订单
    public static  void getNewOrderList(final Context  context,final boolean  isLease){
        // Requests the user's closed orders, newest receivedate first, limited to 2 on page 1. The
        // reply goes to onWalletInfoSuccess and failures use code 3, the same routes as
        // getBalance.
        try {
            JSONObject request = new JSONObject();

            JSONObject entity = new JSONObject();
            entity.put("receiveruserid", User.get(context).getUserId());
            entity.put("closed", "true");
            request.put("current", "1");
            request.put("size", "2");
            request.put("sort", "desc");
            request.put("entity", entity);
            request.put("order", "receivedate");

            ServiceApi.queryNewOrderList(User.get(context).getUserToken(), request.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (mBespeakOrderState != null) {
                        mBespeakOrderState.onNetworkError(3, isLease);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject mJson = new JSONObject(response.body().string());
                        if (mBespeakOrderState != null) {
                            mBespeakOrderState.onWalletInfoSuccess(mJson, isLease);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mBespeakOrderState != null) {
                            mBespeakOrderState.onAnalysisError(3, isLease);
                        }
                    }
                }
            });

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creates an order for a phone holder. Besides the ids and token, it sends the area codes,
     * address and coordinates last saved by getAddressInfo; these are null until that method has
     * succeeded once. outorderno is sent only when it is not null. Failures use code 2.
     */
    public static void createOrder(Context context, String phoneHolderMac, final String type,String cabinetmac,String portsn,String outorderno) {
        Map<String, String> map = new HashMap<>();
        map.put("phoneholdermac", phoneHolderMac);
        map.put("type", type);
        map.put("userid", User.get(context).getUserId());
        map.put("token", User.get(context).getUserToken());
        map.put("provinceareacode",mProvinceareacode);
        map.put("cityareacode",mCityareacode);
        map.put("districtareacode",mDistrictareacode);
        map.put("streetareacode",mStreetareacode);
        map.put("address",mAddress);
        map.put("longitude",mLongitude);
        map.put("latitude",mLatitude);
        if(type.equalsIgnoreCase("cabinet")){
            map.put("cabinetmac",cabinetmac);
            // Only for type "cabinet" (any case). portsn is padded to two characters: "3" becomes
            // "03", while "12" stays "12".
            map.put("portsn",portsn.length()==1?"0"+portsn:portsn);
        }
        if(outorderno != null){
            map.put("outorderno",outorderno);
        }

        // Final copies, so the anonymous callback can capture them and hand them back to
        // onCreatOrderSussess together with type.
        final String cabinetMacF = cabinetmac;
        final String mMac=phoneHolderMac;
        ServiceApi.createOrder(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState!=null){
                    mBespeakOrderState.onNetworkError(2,true);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject mObjet=new JSONObject(response.body().string());
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onCreatOrderSussess(mObjet,type,cabinetMacF,mMac);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onAnalysisError(2,true);
                    }
                }
            }
        });
    }

    /**
     * Same as createOrder but without the location fields, and phoneHolderMac is not sent; it is
     * only echoed to onCreatOrderSussess. Same padding rule and error code 2.
     */
    public static void createWxTestOrder(Context context, String phoneHolderMac, final String type,String cabinetmac,String portsn,String outorderno) {
        Map<String, String> map = new HashMap<>();
        map.put("type", type);
        map.put("userid", User.get(context).getUserId());
        map.put("token", User.get(context).getUserToken());

        if(type.equalsIgnoreCase("cabinet")){
            map.put("cabinetmac",cabinetmac);
            map.put("portsn",portsn.length()==1?"0"+portsn:portsn);
        }
        if(outorderno != null){
            map.put("outorderno",outorderno);
        }

        final String cabinetMacF = cabinetmac;
        final String mMac=phoneHolderMac;
        ServiceApi.createWxTestOrder(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState!=null){
                    mBespeakOrderState.onNetworkError(2,true);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject mObjet=new JSONObject(response.body().string());
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onCreatOrderSussess(mObjet,type,cabinetMacF,mMac);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onAnalysisError(2,true);
                    }
                }
            }
        });
    }

    /**
     * Fetches up to 20 user type entries on page 1 and stores the result array as text in User.
     * When totalCount is 0 it calls applyNormerUser, which calls this method again after a 200
     * reply. The pair repeats until totalCount is non-zero or the apply fails or returns another
     * code.
     */
    public static  void getUserTypeList(final Context context){
        Map<String, String> map = new HashMap<>();
        map.put("limit","20");
        map.put("page","1");
        map.put("userid", User.get(context).getUserId());
        map.put("token", User.get(context).getUserToken());
        ServiceApi.getUserTypeList(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject mObject = new JSONObject(response.body().string());
                    JSONArray mJsonArray=mObject.optJSONArray("result");
                    User.get(context).setUserInfo(mJsonArray.toString());

                    // A missing result array throws at toString above, so the totalCount check and
                    // the apply are skipped in that case.
                    if (mObject.optInt("totalCount") == 0) {
                        applyNormerUser(context);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Applies for the default user type and, on a 200 reply, refreshes the list through
     * getUserTypeList. Other outcomes are dropped.
     */
    public  static void  applyNormerUser(final Context  context){
        Map<String,String> map=new HashMap<String,String>();
        map.put("userid", User.get(context).getUserId());
        map.put("token", User.get(context).getUserToken());
        ServiceApi.applyNormerUser(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject mObject=new JSONObject(response.body().string());
                    if(mObject.optInt("code")==200){
                        getUserTypeList(context);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the profile and updates both the local user info row and the RongIM cache. Both
     * listeners are notified only after every step succeeds. An exception, such as a missing
     * entity, skips the notifications.
     */
    public  static  void  getUserInfo(final Context context){
        Map<String,String> map=new HashMap<String,String>();
        map.put("token", User.get(context).getUserToken());
        map.put("userid", User.get(context).getUserId());
        ServiceApi.getUserInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject mObject = new JSONObject(response.body().string());
                    JSONObject mJsonObject = mObject.optJSONObject("entity");
                    String  mNickName=mJsonObject.optString("nickname");

                    UserInfoUtil.upDataUserInfoDB(context,mNickName,null,null,-1);

                    // Sex and avatar are treated as absent when JSON null, empty or the text
                    // "null"; in that case the stored value is left unchanged.
                    if (!mJsonObject.isNull("sex") && !mJsonObject.optString("sex").equalsIgnoreCase("") &&
                            !mJsonObject.optString("sex").equalsIgnoreCase("null")) {
                        String mSex = mJsonObject.optString("sex");
                        UserInfoUtil.upDataUserInfoDB(context,null,null,mSex,-1);
                    }

                    if(!mJsonObject.isNull("avatarurl") && !mJsonObject.optString("avatarurl").equalsIgnoreCase("")
                            && !mJsonObject.optString("avatarurl").equalsIgnoreCase("null")){
                        String avatarurl = mJsonObject.optString("avatarurl");

                        UserInfo info = new UserInfo(User.get(context).getUserId(), mNickName, Uri.parse(avatarurl));
                        RongIM.getInstance().refreshUserInfoCache(info);

                        UserInfoUtil.upDataUserInfoDB(context,null,avatarurl,null,-1);

                    }else{
                        // Without an avatar, the cache gets the bundled ic_head_icon_1 drawable,
                        // while the stored avatar in the local row is left as it was.
                        UserInfo info = new UserInfo(User.get(context).getUserId(), mNickName, MainUitl.getUriFromDrawableRes(context, R.drawable.ic_head_icon_1));
                        RongIM.getInstance().refreshUserInfoCache(info);
                    }

                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onUserInfoSuccess();
                    }

                    if(mUserInfoState!=null){
                        mUserInfoState.onUserInfoSuccess();
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the sprouted and seeded flags. The user counts as a student when either flag is true.
     * Both flags are written to the user info row whose phone equals the username. Example:
     * sprouted "TRUE" with seeded missing gives shoot_user true, seed_user false, and a student
     * user.
     */
    public  static  void  getStudentUserInfo(final  Context  context){
        Map<String,String> mMap=new HashMap<String,String>();
        mMap.put("token",User.get(context).getUserToken());
        mMap.put("sponsoruserid",User.get(context).getUserId());
        ServiceApi.getStudentUserInfo(mMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    boolean mIsShootUserId = false,mSeedUsertId = false;
                    JSONObject mJsonObject=new JSONObject(response.body().string());
                    // Boolean.valueOf is true only for "true" in any case, so any other text
                    // leaves the flag false.
                    if(!mJsonObject.isNull("sprouted") && !mJsonObject.optString("sprouted").equalsIgnoreCase("null")){
                        mIsShootUserId=Boolean.valueOf(mJsonObject.optString("sprouted"));
                    }

                    if(!mJsonObject.isNull("seeded") && !mJsonObject.optString("seeded").equalsIgnoreCase("null")){
                        mSeedUsertId=Boolean.valueOf(mJsonObject.optString("seeded"));
                    }

                    if(mIsShootUserId || mSeedUsertId){
                        User.get(context).setStundetUser(true);
                    }else{
                        User.get(context).setStundetUser(false);
                    }
                    ContentValues mCV=new ContentValues();
                    mCV.put("seed_user",mSeedUsertId);
                    mCV.put("shoot_user",mIsShootUserId);
                    context.getContentResolver().update(UserInfoMetaData.CONTENT_URI,mCV,"phone=?",
                            new String[]{User.get(context).getUsername()});
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the user's release records and passes the reply to onUserReleaseSuccess. Network and
     * parse failures are not reported to the listener.
     */
    public static  void getUserReleaseRecord(final  Context  context){
        Map<String,String> map=new HashMap<String,String>();
        map.put("userid",User.get(context).getUserId());
        map.put("token",User.get(context).getUserToken());
        ServiceApi.gerUserReleaseRecord(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject mJson=new JSONObject(response.body().string());
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onUserReleaseSuccess(mJson);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * JSON-body version filtered by demanderuserid, page 1 and size 10, delivered to the same
     * onUserReleaseSuccess.
     */
    public static void getUserReleaseRecordNew(final Context context) {
        try {
            JSONObject request = new JSONObject();
            JSONObject entity = new JSONObject();
            entity.put("demanderuserid", User.get(context).getUserId());

            request.put("current", "1");
            request.put("size", "10");
            request.put("entity", entity);

            ServiceApi.gerUserReleaseRecordNew(User.get(context).getUserToken(), request.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject mJson = new JSONObject(response.body().string());
                        if (mBespeakOrderState != null) {
                            mBespeakOrderState.onUserReleaseSuccess(mJson);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches up to 10 records on page 1 with status "pub" for supplyuserid. The reply goes to
     * onReleaseRecordSuccess, and failures are not reported.
     */
    public  static  void getReleaseDevices(final  Context context){
        Map<String, String> map = new HashMap<>();
        map.put("supplyuserid",User.get(context).getUserId());
        map.put("token",User.get(context).getUserToken());
        map.put("limit", "10");
        map.put("page","1");
        map.put("status","pub");
        ServiceApi.getReleaseRecord(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject mJson=new JSONObject(response.body().string());
                    if(mBespeakOrderState!=null){
                        mBespeakOrderState.onReleaseRecordSuccess(mJson);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * JSON-body version filtered by supplieruserid, page 1 and size 10, delivered to
     * onReleaseRecordSuccess like getReleaseDevices.
     */
    public static void getReleaseDevicesNew(final Context context) {
        try {
            JSONObject request = new JSONObject();
            JSONObject entity = new JSONObject();
            entity.put("supplieruserid", User.get(context).getUserId());

            request.put("current", "1");
            request.put("size", "10");
            request.put("entity", entity);

            ServiceApi.getReleaseRecordNew(User.get(context).getUserToken(), request.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject mJson = new JSONObject(response.body().string());
                        if (mBespeakOrderState != null) {
                            mBespeakOrderState.onReleaseRecordSuccess(mJson);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to refresh the chat user info between this user and otherUserId; the reply
     * is ignored.
     */
    public static void upDataRongImUserInfo(final Context context, final String otherUserId) {
        Map<String, String> map = new HashMap<>();
        map.put("selfuserid", User.get(context).getUserId());
        map.put("otheruserid", otherUserId);
        map.put("token", User.get(context).getUserToken());
        ServiceApi.upDataRongImUserInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }

    /**
     * Sends the coordinates as text from Double.toString, for example 30.5 becomes "30.5". The
     * reply is closed and otherwise ignored.
     */
    public  static  void  upLoginAddress(final  Context  context,final  double latitude,final  double longitude){
        Map<String,String> map=new HashMap<String,String>();
        map.put("userid", User.get(context).getUserId());
        map.put("token", User.get(context).getUserToken());
        map.put("latitude",Double.toString(latitude));
        map.put("longitude",Double.toString(longitude));
        ServiceApi.upDataLoginAddress(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    /**
     * Maps 0, 1 and 2 to BALANCE, ZHIMA and PAYSCORE, the inverse of loginService's mapping; any
     * other value sends no guaranteetype. The local pay type changes only after a 200 reply, so a
     * failed request leaves it as it was.
     */
    public static  void  upDataPayType(final  Context  context, final int  type){
        Map<String,String> map=new HashMap<String,String>();
        map.put("userid",User.get(context).getUserId());
        map.put("token",User.get(context).getUserToken());
        if(type==0){
            map.put("guaranteetype","BALANCE");
        }else  if(type==1){
            map.put("guaranteetype","ZHIMA");
        }else if(type==2){
            map.put("guaranteetype","PAYSCORE");
        }

        ServiceApi.upDataPayType(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject mJson=new JSONObject(response.body().string());
                    if(mJson.optInt("code")==200){
                        User.get(context).setPayType(type);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Asks the server to cancel order outorderno. The outcome is ignored apart from closing the
     * response.
     */
    public  static   void calanceAlipayOrder(Context  context,String  outorderno){
        Map<String,String> map=new HashMap<String,String>();
        map.put("outorderno",outorderno);
        map.put("token",User.get(context).getUserToken());
        ServiceApi.calanceAlipayOrder(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    /**
     * Asks the server to cancel the points order mOutorderno; the reply is ignored.
     */
    public static void calanceWxPayPoints(Context  context,String  mOutorderno){
        Map<String,String> map=new HashMap<String,String>();
        map.put("outorderno",mOutorderno);
        map.put("token", User.get(context).getUserToken());
        ServiceApi.calanceWxPayPoints(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }

    public static void  upDataUmengToken(final  Context  context){
    }

    /**
     * Renews the session token. Only a 200 reply replaces the stored token, so any other reply
     * keeps the old one.
     */
    public static  void  upDataToken(final Context  context){
        Map<String,String> map=new HashMap<String,String>();
        map.put("userid",User.get(context).getUserId());
        map.put("token",User.get(context).getUserToken());
        ServiceApi.upDataToken(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject mObject=new JSONObject(response.body().string());
                    if(mObject.optInt("code")==200){
                        User.get(context).setUserToken(mObject.optString("token"));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Lists up to 20 devices on page 1 for the cabinet whose mac, passed through
     * BluetoothUtil.deleteMacColon, is sent as holdercabinetmac. Network failures use code 6;
     * parse failures are only printed.
     */
    public static   void   getCabinetXMJList(final  Context  context,String  mMac){
        try{
            Map<String,String> map=new HashMap<String,String>();
            map.put("page","1");
            map.put("limit","20");
            map.put("holdercabinetmac", BluetoothUtil.deleteMacColon(mMac));
            map.put("token",User.get(context).getUserToken());
            ServiceApi.getXMJList(map, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(mBespeakOrderState !=null){
                        mBespeakOrderState.onNetworkError(6,true);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject mObject = new JSONObject(response.body().string());
                        if (mBespeakOrderState != null) {
                            mBespeakOrderState.onCabinetListSuccess(mObject);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public  static void  sendRongImMessage(final  Context  context,final  String  otherUserid){
        Map<String,String> map=new HashMap<String,String>();
        map.put("otheruserid",otherUserid);
        map.put("selfuserid",User.get(context).getUserId());
        map.put("token",User.get(context).getUserToken());
        ServiceApi.sendRongImMessage(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }

    /**
     * Location state that getAddressInfo fills and createOrder reads; only mCityareacode is
     * public. All of these stay null until the first 200 reply.
     */
    public static  String  mCityareacode;
    private static  String  mProvinceareacode,mDistrictareacode,mStreetareacode
            ,mAddress,mLongitude,mLatitude;
    /**
     * Resolves coordinates to an address and area codes. On a 200 reply, the record's towncode is
     * cut into prefixes of 2, 4, 6 and 9 characters. For example, "123456789012" gives "12",
     * "1234", "123456" and "123456789".
     */
    public  static   void  getAddressInfo(final Context  context,final  String longitude,final  String latitude){
        Map<String,String> map=new HashMap<String,String>();
        map.put("longitude",longitude);
        map.put("latitude",latitude);
        map.put("token",User.get(context).getUserToken());
        ServiceApi.getAddressInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject  mObject=new JSONObject(response.body().string());
                    if(mObject.optInt("code")==200){
                        JSONObject mJson=mObject.optJSONObject("record");
                        String towncode=mJson.optString("towncode");
                        // A towncode shorter than 9 characters throws part way. With 5 characters,
                        // the province and city codes are updated, while the district and street
                        // codes, address and coordinates keep their previous values.
                        mProvinceareacode=towncode.substring(0,2);
                        mCityareacode=towncode.substring(0,4);
                        mDistrictareacode=towncode.substring(0,6);
                        mStreetareacode=towncode.substring(0,9);

                        // The stored coordinates are the strings passed to this method, not values
                        // from the reply.
                        mLatitude=latitude;
                        mLongitude=longitude;
                        mAddress=mJson.optString("address");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Posts a notification with the fixed id 888888, so each call replaces the previous one of its
     * kind. Tapping it opens InvestorNewMainActivity with action ACTION_MSG_TO_MAIN and dismisses
     * the notification. From Android O it uses channel "54321", created here. Before O, the compat
     * builder is used with the app name as title.
     */
    public  static  void  sendProfitNotification(final Context  context, String  content){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "54321";
            String CHANNEL_ONE_NAME = "消息通知";
            NotificationChannel notificationChannel = null;
            notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            // Later calls override earlier ones, so the channel is built with lights on and green.
            // createNotificationChannel keeps an existing channel's behaviour settings, so these
            // apply only when the channel does not exist yet. The first of this method or
            // sendOrderNotification to create it decides them.
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            Notification.Builder builer = new Notification.Builder(context,"54321");
            builer.setSmallIcon(R.drawable.ic_home_message_icon)
                    .setContentText(content)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setNumber(3);
            builer.setVibrate(new long[]{0, 200, 300, 200});//设置震动模式
            builer.setAutoCancel(true);
            Intent mIntent = new Intent(context, InvestorNewMainActivity.class);
            mIntent.setAction(ACTION_MSG_TO_MAIN);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
            // updates it instead of creating a second one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builer.setContentIntent(pendingIntent);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            manager.notify(888888, builer.build());
        }else{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_home_message_icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setContentText(content);
            builder.setVibrate(new long[]{0, 200, 300, 200});//设置震动模式
            builder.setAutoCancel(true);
            Intent mIntent = new Intent(context, InvestorNewMainActivity.class);
            mIntent.setAction(ACTION_MSG_TO_MAIN);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(888888,builder.build());
        }
    }

    /**
     * Posts an order notification titled with the sn of the device whose jid is mMac, or null when
     * no row matches. Tapping it opens NormalNewMainActivity. It shares channel id "54321" with
     * sendProfitNotification.
     */
    public static void sendOrderNotification(final Context  context,String  content, String  mMac){
        Random random=new Random();
        int mNumber = 0;
        // Draws ids until one differs from 888888, the profit notification's id, so this never
        // replaces it. Any other int, including negatives, is accepted.
        do {
            mNumber=random.nextInt();
        }while (mNumber==888888);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "54321";
            String CHANNEL_ONE_NAME = "消息通知";
            NotificationChannel notificationChannel = null;
            notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);

            Notification.Builder builer = new Notification.Builder(context,"54321");
            builer.setSmallIcon(R.drawable.ic_phoneholder_online_icon)
                    .setContentTitle(getCode(context,mMac))
                    .setContentText(content)
                    .setNumber(3);//显示数量
            builer.setVibrate(new long[]{0, 200, 300, 200});//设置震动模式
            builer.setAutoCancel(true);
            Intent mIntent = new Intent(context, NormalNewMainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builer.setContentIntent(pendingIntent);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            manager.notify(mNumber, builer.build());
        }else{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_phoneholder_online_icon)
                    .setContentTitle(getCode(context,mMac))
                    .setContentText(content);
            builder.setVibrate(new long[]{0, 200, 300, 200});//设置震动模式
            builder.setAutoCancel(true);
            Intent mIntent = new Intent(context, NormalNewMainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(mNumber,builder.build());
        }
    }

    /**
     * Variant that takes either a serial number (mIsSN true) or a jid. A serial number is first
     * turned into its jid with getMacToSn. The title then comes from getCode, so with mIsSN true
     * it is the serial number itself; for example, sn "A1" stored with jid "X" gives title "A1".
     */
    public static void sendOrderNotification(final Context  context,String  content, String  sn,boolean mIsSN){
        if(mIsSN){
            sn=getMacToSn(context,sn);
        }

        // Reached with null when getMacToSn finds no row, or when the caller passes null; no
        // notification is posted.
        if(sn==null){
            return;
        }

        Random random=new Random();
        int mNumber;
        do {
            mNumber=random.nextInt();
        }while (mNumber==888888);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "54321";
            String CHANNEL_ONE_NAME = "消息通知";
            NotificationChannel notificationChannel = null;
            notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);//如果使用中的设备支持通知灯，则说明此通知通道是否应显示灯
            notificationChannel.setLightColor(Color.RED);//设置通知灯颜色
            notificationChannel.setShowBadge(true);//设置是否显示角标

            Notification.Builder builer = new Notification.Builder(context,"54321");
            builer.setSmallIcon(R.drawable.ic_phoneholder_online_icon)
                    .setContentTitle(getCode(context,sn))
                    .setContentText(content)
                    .setNumber(3);//显示数量
            builer.setVibrate(new long[]{0, 200, 300, 200});//设置震动模式
            builer.setAutoCancel(true);
            Intent mIntent = new Intent(context, NormalNewMainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builer.setContentIntent(pendingIntent);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            manager.notify(mNumber, builer.build());
        }else{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_phoneholder_online_icon)
                    .setContentTitle(getCode(context,sn))
                    .setContentText(content);

            builder.setVibrate(new long[]{0, 200, 300, 200});//设置震动模式
            builder.setAutoCancel(true);
            /*
             *  prepare intent which is triggered if the
             *  notification is selected
             */
            Intent mIntent = new Intent(context, NormalNewMainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            // Add as notification
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(mNumber,builder.build());
        }
    }

    /**
     * Returns the sn column of the first device row with this jid, or null when no row matches.
     */
    public  static  String getCode(Context context,String mMac){
        String mCode=null;
        Cursor mCursor=context.getContentResolver().query(
                DeviceMetaData.CONTENT_URI,null,
                "jid=?",new String[]{mMac},null);

        if(mCursor.moveToFirst()){
            mCode=mCursor.getString(mCursor.getColumnIndex("sn"));
        }

        mCursor.close();
        return mCode;

    }

    /**
     * Maps a serial number to a jid: returns the jid of the first row whose sn equals mSn, or
     * null.
     */
    public  static  String getMacToSn(Context  context,String mSn){
        String  mMac=null;
        Cursor mCursor=context.getContentResolver().query(
                DeviceMetaData.CONTENT_URI,null,
                "sn=?",new String[]{mSn},null);

        if(mCursor.moveToFirst()){
            mMac=mCursor.getString(mCursor.getColumnIndex("jid"));
        }

        mCursor.close();
        return  mMac;
    }

    /**
     * Receiver for the results of the order, payment, device and user requests. The errorCode in
     * onNetworkError and onAnalysisError identifies the request: 0 serial-number lookups, 1
     * current order, 2 order creation, 3 wallet and closed-order list, 4 payment order, 5 view
     * code and points order, 6 cabinet device list. 7 and 8 are the two order-status queries.
     * Requests without an isLease argument pass true.
     */
    public  interface  OrderState{
        void  onCreatOrderSussess(JSONObject json,String mType,String mCabinetMac,String mPhoneHolderMac);
        void  onWalletInfoSuccess(JSONObject json,boolean isLease);
        void  onAlipayOrderSuccess(JSONObject json,boolean isLease,String mType);
        void  onCurrentOrderSuccess(JSONObject json,boolean isLease);
        void onNetworkError(int errorCode,boolean  isLease);
        void  onAnalysisError(int errorCode,boolean  isLease);
        /**
         * viewCode is 100 or 200 from getXMJInfoOnSN, 200 from geDeviceInfoOnSn, the server's
         * viewcode from getXMJCode, and -1 for a non-200 reply. From getXMJCode, mJson is the json
         * it was given, not its own reply.
         */
        void onSnInfoSuuess(int viewCode, boolean evertransfer,JSONObject mJson);
        void  onUserInfoSuccess();
        void onCabinetListSuccess(JSONObject json);
        void onUserReleaseSuccess(JSONObject json);
        void onReleaseRecordSuccess(JSONObject json);
        void onAlipayOrderStatus(JSONObject json,String mOutOrderNo,boolean isLease,String mType);
        void onWxOrderSuccess(JSONObject json,boolean isLease,String mType);
        void onWxOrderStatus(JSONObject json,String mOutOrderNo,boolean isLease,String mType);
    }

    /**
     * Notified when getUserInfo has finished, right after OrderState.onUserInfoSuccess.
     */
    public interface  UserInfoState{
        void  onUserInfoSuccess();
    }
}
