/*
 * Drives a detail screen for one Bluetooth sterilizer cabinet, built from a JSON device record
 * passed in the launching Intent. Tapping connect starts a chain: connect by MAC, fall back to an
 * LE scan if no services are discovered within about six seconds, then run a text handshake (mac,
 * pwd, con, us) whose progress is held in mConnectionLevel and advanced by replies arriving
 * through the local broadcast receiver. Once online, taps send door and TV-door commands, and the
 * device pushes lock, light, signal and version lines back. A firmware update path downloads a
 * .bin file, asks the device to enter OAD mode with "oad:true" and then lets OADProxy program it,
 * reporting through the OADListener callbacks. Several Handler runnables share counters
 * (FIRST_TIME_OUT, TIME_OUT, mSendTimeOut, mUpDataTime), and onDestroy removes them all.
 */
package com.dortevex.xmj.sterilizer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.ble.ble.oad.OADListener;
import com.ble.ble.oad.OADProxy;
import com.ble.ble.oad.OADType;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.BluetoothControl;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.util.BlowfishUtils;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.util.UpDataDeviceUtil;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class SterilizerDetailsActivity extends BaseActivity implements View.OnClickListener,OADListener {
    /**
     * Folder for downloaded firmware images; it already ends in "/", so names appended to it need
     * no leading slash.
     */
    public static final String BLUETOOTH_BIN = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";
    private JSONObject mDeviceJson=null;
    private TextView mNameTextView,mSnTextView,mTypeTextView,mStatusTextView,mConnectionTextView,mTimeText
            ,mVersionTextView,mTimeTextView,mNbSignalTextView,mAddressTextView,mTimeTipTextView;
    private LinearLayout mNavLinearLayout,mNewVersionLinearLayout,mEditLinearLayout;
    private RelativeLayout mTvRelativeLayout,mLeftRelativeLayout,mRightRelativeLayout,mConnectionRelativeLayout;
    private MsgTipDialog mMsgTipDialog;
    private ImageView mNewImageView,mNbImageView;
    private ProgressBar mUpProgressBar;
    private Dialog mDialog,mUpDialog;
    private MyProgressDialog mMyProgressDialog;
    /**
     * mMac holds the colon-separated upper-case address used for every LeProxy call, mFilePath is
     * set only after a firmware download succeeds, and mSendMsg is the text that mSendMsgRunnable
     * keeps resending.
     */
    private String mMac,mSn,mProductId,mPhone,mFilePath,mDeviceModel,mLoadUrl,mSendMsg,mVersion,mPassword;
    /**
     * Latest firmware version reported by the server, compared numerically against mVersion to
     * decide whether the update marker is shown.
     */
    private double mFinlVersion;
    /**
     * mIsAuto decides whether a disconnect event resets the UI or is only noted, and mIsUpDataIng
     * lets just the first "oad" reply per update start programming.
     */
    private boolean mIsTVDoorOpen,mIsOnline,mIsApplyCall,mHasDialogShow,mIsUpdate,mIsUpDataIng,mIsScanDevice,mIsAuto;
    private final static int SCAN_PERIOD = 5000;
    /**
     * Second-based countdowns decremented by the Handler runnables: TIME_OUT bounds the scan
     * fallback, mSendTimeOut bounds resends, FIRST_TIME_OUT bounds the first direct connect, and
     * mUpDataTime drives the dialog timer; mConnectionLevel runs 0 to 5 through the handshake.
     */
    private int TIME_OUT,mSendTimeOut,FIRST_TIME_OUT,mConnectionLevel,mLeftLock,mLeftLight,mRightLock,mRightLight
            ,mUpDataTime=180;
    private BluetoothAdapter mBluetoothAdapter;
    private AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;
    private OADProxy mOADProxy;
    /**
     * True from the moment an update is requested until OAD reports finished or interrupted;
     * mTimeRunnable reads it to tell a completed update from one that ran out of time.
     */
    public static boolean mIsUpDataing=false;
    private Handler mHandler=new Handler();
    /**
     * Target address while a connection attempt is active; the broadcast receiver ignores every
     * event while this is null, so clearing it stops the handshake from reacting.
     */
    public static String mAddMac;
    /**
     * Reads the device record, binds views and click handlers, registers the LeProxy receiver, and
     * fills the labels before any Bluetooth work starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("消毒柜信息");
        setContentView(R.layout.activity_sterilizer_details);
        try {
            // If the extra is absent or unparsable mDeviceJson stays null, the try block below
            // stops at its first line, and mMac, mSn and the other fields remain null.
            if (getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO")) {
                mDeviceJson = new JSONObject(getIntent().getStringExtra(
                        "com.dortevex.EXTRA_ORDER_INFO"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        mNameTextView=(TextView)findViewById(R.id.nameTextView);
        mNavLinearLayout=(LinearLayout)findViewById(R.id.navLinearLayout);
        mEditLinearLayout=(LinearLayout)findViewById(R.id.editLinearLayout);
        mSnTextView=(TextView)findViewById(R.id.snTextView);
        mTypeTextView=(TextView)findViewById(R.id.typeTextView);
        mStatusTextView=(TextView)findViewById(R.id.statusTextView);
        mNbImageView=(ImageView)findViewById(R.id.nbImageView);
        mNbSignalTextView=(TextView)findViewById(R.id.nbSignalTextView);
        mConnectionRelativeLayout=(RelativeLayout)findViewById(R.id.connectionRelativeLayout);
        mConnectionTextView=(TextView)findViewById(R.id.connectionTextView);
        mNewVersionLinearLayout=(LinearLayout)findViewById(R.id.newVersionLinearLayout);
        mVersionTextView=(TextView)findViewById(R.id.versionTextView);
        mNewImageView=(ImageView)findViewById(R.id.newImageView);
        mTimeTextView=(TextView)findViewById(R.id.timeTextView);
        mAddressTextView=(TextView)findViewById(R.id.addressTextView);
        mTvRelativeLayout=(RelativeLayout)findViewById(R.id.tvRelativeLayout);
        mLeftRelativeLayout=(RelativeLayout)findViewById(R.id.leftDoorRelativeLayout);
        mRightRelativeLayout=(RelativeLayout)findViewById(R.id.rightDoorRelativeLayout);

        mNavLinearLayout.setOnClickListener(this);
        mConnectionRelativeLayout.setOnClickListener(this);
        mNewVersionLinearLayout.setOnClickListener(this);
        mLeftRelativeLayout.setOnClickListener(this);
        mRightRelativeLayout.setOnClickListener(this);
        mTvRelativeLayout.setOnClickListener(this);
        mEditLinearLayout.setOnClickListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        mIsTVDoorOpen=false;
        mIsOnline=false;
        try {
            // The record stores the MAC without separators; addMacColon converts it to the colon
            // form that LeProxy and the scan callback compare against.
            mMac=BluetoothUtil.addMacColon(mDeviceJson.optString("mac").toUpperCase());
            mSn =mDeviceJson.optString("sn");
            mPassword=mDeviceJson.optString("password");
            mNameTextView.setText(mDeviceJson.optString("nickname"));
            mSnTextView.setText(mDeviceJson.optString("sn"));
            mAddressTextView.setText(mDeviceJson.optString("address"));
            // A literal "null" string is treated like a missing value, so both show the all-day
            // default "00:00-23:59".
            if (mDeviceJson.isNull("businesshours") || mDeviceJson.optString("businesshours").equalsIgnoreCase("null"))
                mTimeTextView.setText("00:00-23:59");
            else
                mTimeTextView.setText(mDeviceJson.optString("businesshours"));
            if (!mDeviceJson.isNull("contactmobile"))
                if (mDeviceJson.optString("contactmobile")!=null)
                    mPhone=mDeviceJson.optString("contactmobile");
            mProductId=mDeviceJson.optString("productid");
            // Without a version the label shows "1.0" and no server check is made, so mVersion
            // stays null and no update can be offered until the device reports "ver:".
            if (mDeviceJson.isNull("version") || mDeviceJson.optString("version") ==null)
                mVersionTextView.setText("1.0");
            else {
                mVersionTextView.setText(mDeviceJson.optString("version"));
                mVersion=mDeviceJson.optString("version");
                queryDeviceVersionInfo(mProductId);
            }
            // Connection priority requests exist only from API 21, hence the guard.
            if (Build.VERSION.SDK_INT>=21) {
                LeProxy.getInstance().requestConnectionPriority(mMac, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
            // The OAD proxy is created once per screen with this activity as listener and released
            // in onDestroy.
            mOADProxy = LeProxy.getInstance().getOADProxy(this, OADType.cc2640_r2_oad);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Refreshes name, address and hours from the server each time the screen returns to the
     * foreground, so edits made in SterilizerAddActivity show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getXMJInfoOnWexin(mSn);
    }

    /**
     * Handles both the call permission and the location permission requested by navigation(); the
     * first entry in permissions tells which request answered.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length>0){
            // Zero is PackageManager.PERMISSION_GRANTED.
            if (grantResults[0]==0){
                if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)){
                    try {
                        if (mPhone!=null)
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhone)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    // Same sequence as the granted branch of navigation(): build a fresh location
                    // client, show progress, then request one fix.
                    initLocation();
                    showDialog(getString(R.string.release_location_tip));
                    mlocationClient.startLocation();
                }
            }else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)){
                    Toast.makeText(getApplication(),"要开起拨打电话权限才能打电话哦",Toast.LENGTH_SHORT).show();
                }else if (mIsApplyCall){
                    mIsApplyCall=false;
                    Toast.makeText(getApplication(),"要开起拨打电话权限才能打电话哦",Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Tears down in an order that stops further events: OAD release, Bluetooth disconnect,
     * receiver removal, dialog dismissal, then every pending runnable and the scan.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            mAddMac=null;
            if (mOADProxy!=null) {
                mOADProxy.release();
            }
            disUpDialog();
            if (mMac!=null)
                LeProxy.getInstance().disconnect(mMac);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            if(mMsgTipDialog!=null&&mMsgTipDialog.isShowing()){
                mMsgTipDialog.dismiss();
            }
            if (mMyProgressDialog!=null&&mMyProgressDialog.isShowing()){
                mMyProgressDialog.dismiss();
            }
            // Each of these runnables reposts itself every second, so without removal they would
            // keep touching views and LeProxy after the activity is gone.
            mHandler.removeCallbacks(mFirstTimeOutRunnable);
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.removeCallbacks(mSendMsgRunnable);
            mHandler.removeCallbacks(mScanRunnable);
            // scanLeDevice(false) checks mBluetoothAdapter for null, since the adapter is only
            // stored after a connect tap.
            scanLeDevice(false);
            if (mlocationClient!=null){
                mlocationClient.onDestroy();
                mlocationClient=null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Routes the screen's tap targets; door and TV commands are sent only while mIsOnline, which
     * becomes true only at handshake level 5.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.navLinearLayout://地图导航
                navigation();
                break;
            case R.id.connectionRelativeLayout://连接
                // When already online the connect row does nothing, so a repeated tap cannot
                // restart the handshake.
                if (!mIsOnline) {
                    final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    mAddMac = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
                        Toast.makeText(getApplication(), R.string.phone_holder_open_bluetooth, Toast.LENGTH_SHORT).show();
                    else {
                        try {
                            mBluetoothAdapter = bluetoothAdapter;
                            try {
                                // Drops every other LeProxy link and, with auto connection on,
                                // stops the background service's devices and scan so this cabinet
                                // gets the radio to itself.
                                LeProxy.getInstance().disConnectionAllDevice(this);
                                if (MyApplication.IS_AUTO_CONNECTION){
                                   BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                                   BluetoothControl.getInstance().getApplicationService().stopScan();
                                }
                                showDialog("正在连接设备");
                                // Starts the first-stage watchdog: about six seconds later, if
                                // services have not been discovered (level still 0), it switches
                                // to the scan fallback.
                                FIRST_TIME_OUT = 5;
                                mConnectionLevel = 0;
                                mAddMac = mMac;
                                mHandler.postDelayed(mFirstTimeOutRunnable, 1000L);
                                // A live link is first disconnected and reconnected after 3
                                // seconds so the handshake starts from a fresh service discovery.
                                if (!LeProxy.getInstance().isConnected(mMac)) {
                                    if (LeProxy.getInstance().connect(mMac, true, false)) {
                                        LeProxy.getInstance().setDecode(true);
                                    }
                                } else {
                                    LeProxy.getInstance().disconnect(mMac);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (LeProxy.getInstance().connect(mMac, true, false)) {
                                                LeProxy.getInstance().setDecode(true);
                                            }
                                        }
                                    }, 3000L);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case R.id.newVersionLinearLayout://下载更新
                // Offers a download only when connected and the server version is higher than the
                // device's.
                if (mIsOnline){
                    if (mIsUpdate)
                        showDownLoadDialog();
                }
                break;
            case R.id.leftDoorRelativeLayout:
                if (mIsOnline) {
                    // Lock 0 with light 1, as reported by an "lstu:" line, means the left cabinet
                    // is disinfecting, so the open command is withheld.
                    if (mLeftLock == 0 && mLeftLight == 1) {
                        Toast.makeText(getApplication(), "左边消毒柜正在消毒", Toast.LENGTH_SHORT).show();
                    } else {
                        // Door command format is side then "|300"; the same form is used for the
                        // right door.
                        LeProxy.getInstance().send(mMac, "door:left|300".getBytes(), true);
                    }
                }else {
                    Toast.makeText(getApplication(),"请先连接消毒柜蓝牙",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rightDoorRelativeLayout:
                if (mIsOnline) {
                    if (mRightLock == 0 && mRightLight == 1) {
                        Toast.makeText(getApplication(), "右边消毒柜正在消毒", Toast.LENGTH_SHORT).show();
                    } else {
                        LeProxy.getInstance().send(mMac, "door:right|300".getBytes(), true);
                    }
                }else {
                    Toast.makeText(getApplication(),"请先连接消毒柜蓝牙",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tvRelativeLayout:
                if (mIsOnline) {
                    // The TV door is only ever sent the open command; mIsTVDoorOpen is updated
                    // from "tvdoor:" replies.
                    LeProxy.getInstance().send(mMac, "tvdoor:true".getBytes(), true);
                }else {
                    Toast.makeText(getApplication(),"请先连接消毒柜蓝牙",Toast.LENGTH_SHORT).show();
                }
                break;
            // Opens the add/edit screen in edit mode with the current record; changes come back
            // through the onResume refresh.
            case R.id.editLinearLayout:
                Intent editIntent=new Intent(this,SterilizerAddActivity.class);
                editIntent.putExtra("com.dortevex.EXTRA_ORDER_INFO",mDeviceJson.toString());
                editIntent.putExtra("com.dortevex.EXTRA_ACTION_ADD",false);
                startActivity(editIntent);
                break;
        }
    }

    /* 获取完整地址*/
    private void getXMJInfoOnWexin(String sn){
        // Posts sn and the user token; a failed request is ignored, and a reply without a "record"
        // object leaves the labels unchanged.
        Map<String,String> map=new HashMap<>();
        map.put("sn",sn);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getXMJInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
               // The body is read on the OkHttp callback thread, and only the view updates are
               // moved to the UI thread.
               final String jsonstr=response.body().string();
                try {
                    final JSONObject json=new JSONObject(jsonstr);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject object=json.optJSONObject("record");
                            if (object==null)
                                return;
                            mNameTextView.setText(object.optString("nickname"));
                            mAddressTextView.setText(object.optString("address"));
                            if (object.isNull("businesshours") || object.optString("businesshours").equalsIgnoreCase("null"))
                                mTimeTextView.setText("00:00-23:59");
                            else
                                mTimeTextView.setText(object.optString("businesshours"));
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /* 查询最新固件版本*/
    private void queryDeviceVersionInfo(String productId){
        // Fetches the latest firmware URL and version for the product and sets mIsUpdate and the
        // marker icon from the comparison.
        Map<String,String> map=new HashMap<>();
        map.put("productid",productId);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getVersionInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json=new JSONObject(response.body().string());
                    // Any code other than 200 leaves mLoadUrl, mFinlVersion and mIsUpdate
                    // untouched.
                    if (json.optInt("code")==200){
                        JSONObject object = json.optJSONObject("record");
                        mLoadUrl=object.optString("url");
                        mFinlVersion = object.optDouble("version");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Numeric comparison, e.g. server 1.2 against device "1.1"
                                    // sets mIsUpdate; a missing server version gives NaN, which
                                    // compares false, and a null or non-numeric mVersion throws
                                    // and is caught, so no update is offered.
                                    if (mFinlVersion>Double.valueOf(mVersion)){
                                        mIsUpdate=true;
                                        mNewImageView.setVisibility(View.VISIBLE);
                                    }else {
                                        mIsUpdate=false;
                                        mNewImageView.setVisibility(View.GONE);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests location permission when missing; otherwise gets one location fix, and the listener
     * then hands it with the device record to MainUitl.showLocation.
     */
    private void navigation() {
        if (Build.VERSION.SDK_INT >= 23
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        } else {
            // Permission already held, so the same start sequence as the granted permission
            // callback runs directly.
            initLocation();
            showDialog(getString(R.string.release_location_tip));
            mlocationClient.startLocation();
        }
    }

    /**
     * Replaces the progress dialog reference without dismissing the old one, so callers that
     * already show a dialog call disDialog first.
     */
    private void showDialog(String msg){
        mMyProgressDialog=null;
        mMyProgressDialog=MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Stops the animated message and shows a static icon, used for the final failure notice.
     */
    private void setDialogImage(int imgID){
        if (mMyProgressDialog!=null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(imgID);
        }
    }

    private void setDialogMsg(String msg){
        if (mMyProgressDialog!=null)
            mMyProgressDialog.setMessage(msg);
    }

    /**
     * Leaves the current dialog visible for one second so a failure icon can be read before it
     * closes.
     */
    private void delayedDisDialog(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000L);
    }

    private void disDialog(){
        try {
            if (mMyProgressDialog!=null)
                mMyProgressDialog.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void disUpDialog(){
        if (mUpDialog!=null&&mUpDialog.isShowing()){
            mUpDialog.dismiss();
        }
    }

    /**
     * mHasDialogShow keeps result dialogs from stacking; only the OK button or a new
     * updataDevice() clears it, so after Cancel later results are not shown until the next update.
     */
    private void upDataFinish(String msg){
        if (!mHasDialogShow){
            mHasDialogShow=true;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.device_info_dialog_updata_tip)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mHasDialogShow=false;
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,null)
                    .show();
        }
    }

    private void initLocation(){
        /* 声明AMapLocationClient类对象*/
        if (mlocationClient!=null){
            mlocationClient.onDestroy();
        }
        mlocationClient = new AMapLocationClient(getApplication());
        /* 设置定位监听*/
        mlocationClient.setLocationListener(mLocationListener);
        setUpMap();
    }

    /**
     * Configures a single high-accuracy fix with address lookup; with once-location on, the 2000
     * ms interval has no repeating effect.
     */
    private void setUpMap(){
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，
        // Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回地址信息（默认返回地址信息）
        mLocationOption.setNeedAddress(true);
        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(true);
        //设置是否允许模拟位置,默认为false，不允许模拟位置
        mLocationOption.setMockEnable(false);
        //设置定位间隔,单位毫秒,默认为2000ms
        mLocationOption.setInterval(2000);
        mlocationClient.setLocationOption(mLocationOption);
    }

    /**
     * Closes the progress dialog for any callback, but opens navigation only when the error code
     * is 0, meaning a valid fix.
     */
    public AMapLocationListener mLocationListener =new AMapLocationListener() {
        @Override
        public void onLocationChanged(final AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                    }
                });
                if (aMapLocation.getErrorCode() == 0) {
                    MainUitl.showLocation(SterilizerDetailsActivity.this,mDeviceJson,aMapLocation.getLatitude(),aMapLocation.getLongitude());
                }
            }
        }
    };

    /**
     * Replaces whatever is being resent and restarts the count: the runnable sends at about 10 ms
     * and then once a second, 10 sends in all unless a reply removes it first.
     */
    private void sendMessage(String message){
        mSendMsg =message;
        mSendTimeOut=10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.postDelayed(mSendMsgRunnable,10L);
    }

    /**
     * Both buttons only dismiss; the dialog is kept in mMsgTipDialog so onDestroy can close it.
     */
    private void showMsgDialog(String str){
        mMsgTipDialog=new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }
            @Override
            public void onRightBtnClick(Dialog dialog, String number) {
                dialog.dismiss();
            }
        },str);
        mMsgTipDialog.show();
    }

    /**
     * Resends mSendMsg while mSendTimeOut is positive, e.g. starting at 10 it sends, drops to 9,
     * reposts, and stops after the tenth send, covering replies the device may miss.
     */
    private Runnable mSendMsgRunnable=new Runnable() {
        @Override
        public void run() {
            if (mSendTimeOut>0){
                if (mSendMsg !=null) {
                    LeProxy.getInstance().send(mMac, mSendMsg.getBytes(), true);
                }
                mSendTimeOut--;
                mHandler.postDelayed(this,1000L);
            }else {
                mHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * Counts FIRST_TIME_OUT down once a second; started at 5 and first run after one second, the
     * check below runs about six seconds after the tap.
     */
    private Runnable mFirstTimeOutRunnable=new Runnable() {
        @Override
        public void run() {
            if (FIRST_TIME_OUT >0){
                FIRST_TIME_OUT--;
                mHandler.postDelayed(this,1000L);
            }else {
                // Level 0 means no service discovery yet, so the direct attempt is abandoned: the
                // old dialog is closed, the link dropped and a 30-second scan search begins.
                if (mConnectionLevel <1) {
                    disDialog();
                    LeProxy.getInstance().disconnect(mMac);
                    mHandler.removeCallbacks(this);
                    showDialog("正在搜索设备");
                    TIME_OUT =30;
                    scanLeDevice(true);
                    mHandler.postDelayed(mTimeoutRunnable,1000L);
                }else {
                    mHandler.removeCallbacks(this);
                }
            }
        }
    };

    /**
     * Runs once a second from 30; it fails only when the count goes below zero, about 31 seconds
     * after the scan started, unless an "ower" reply removes it first.
     */
    private Runnable mTimeoutRunnable=new Runnable() {
        @Override
        public void run() {
            TIME_OUT--;
            // On failure mIsScanDevice stops the scan loop, resending stops, mAddMac is cleared so
            // late events are ignored, and auto connection is handed back to the background
            // service.
            if (TIME_OUT <0){
                mIsScanDevice=true;
                disDialog();
                mHandler.removeCallbacks(mSendMsgRunnable);
                showDialog("连接失败，请确认设备是否在附近");
                setDialogImage(R.drawable.ic_tip_notice_icon);
                delayedDisDialog();
                mHandler.removeCallbacks(this);
                mAddMac=null;
                LeProxy.getInstance().disconnect(mMac);
                if (MyApplication.IS_AUTO_CONNECTION)
                    BluetoothControl.getInstance().getApplicationService().startConnection();
            }else
                mHandler.postDelayed(this,1000L);
        }
    };

    /**
     * Starting schedules mScanRunnable after SCAN_PERIOD (5 s) to decide whether scanning
     * continues.
     */
    private void scanLeDevice(boolean enable) {
        if (enable) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            // Stopping needs a stored adapter, which exists only after a connect tap; otherwise
            // there is nothing to stop.
            if (mBluetoothAdapter != null) {
                mHandler.removeCallbacks(mScanRunnable);
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Every 5 seconds either ends the scan, once the device is found or the search timed out, or
     * starts another scan period.
     */
    private final Runnable mScanRunnable=new Runnable() {
        @Override
        public void run() {
            if (mIsScanDevice){
                scanLeDevice(false);
            }else {
                scanLeDevice(true);
            }
        }
    };

    /**
     * Compares each result with mMac ignoring case; on a match it stops scanning, resets the level
     * to 0 and connects on the UI thread.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mMac.equalsIgnoreCase(device.getAddress())) {
                mAddMac =mMac;
                mIsScanDevice=true;
                mConnectionLevel =0;
                scanLeDevice(false);
                setDialogMsg("正在连接设备");
                mHandler.removeCallbacks(mScanRunnable);
                // too little time left to connect
                if (TIME_OUT <5)
                    return;
                // Already connected links are dropped and redialed after 5 seconds so that service
                // discovery runs again and restarts the handshake.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!LeProxy.getInstance().isConnected(mMac)) {
                            if (LeProxy.getInstance().connect(mMac, true, false))
                                LeProxy.getInstance().setDecode(true);
                        }else {
                            LeProxy.getInstance().disconnect(mMac);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (LeProxy.getInstance().connect(mMac, true, false))
                                        LeProxy.getInstance().setDecode(true);
                                }
                            },5000L);
                        }
                    }
                });
            }
        }
    };

    /**
     * Handles LeProxy broadcasts only for this cabinet and only during an attempt; an intent
     * without an address would throw on the comparison.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            // Filtering on mAddMac means events after a failure or in onDestroy are dropped even
            // if the link still reports.
            if (mAddMac == null || !address.equalsIgnoreCase(mMac))
                return;
            final String action = intent.getAction();
            switch (action) {
                case ".LeProxy.ACTION_GATT_CONNECTED":
                    break;
                case ".LeProxy.ACTION_GATT_DISCONNECTED":
                    action_disconnected(address);
                    break;
                case ".LeProxy.ACTION_CONNECT_ERROR":
                    action_connect_error(address);
                    break;
                case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                    action_connect_timeout(address);
                    break;
                case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                    action_services_discovered(address);
                    break;
                case ".LeProxy.ACTION_DATA_AVAILABLE":
                    action_data_available(address, intent.getByteArrayExtra(".LeProxy.EXTRA_DATA"));
                    break;
            }
        }
    };

    /**
     * With mIsAuto false the first disconnect only sets it, so the disconnect caused by a
     * reconnect is absorbed; any later disconnect resets the screen to offline and turns off auto
     * reconnect for the address.
     */
    private void action_disconnected(String address) {
        mHandler.removeCallbacks(mSendMsgRunnable);
        if (mIsAuto){
            mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_off);
            mNbSignalTextView.setText("");
            disDialog();
            mHandler.removeCallbacks(mTimeoutRunnable);
            LeProxy.getInstance().setAutoConnect(address,false);
            mIsOnline=false;
            mIsUpdate=false;
            mNewImageView.setVisibility(View.GONE);
            mConnectionTextView.setText("连接");
        }else {
            mIsAuto=true;
        }
    }

    /**
     * Resets to offline without a dialog; clearing mIsAuto makes the next disconnect event be
     * absorbed instead of resetting again.
     */
    private void action_connect_error(String address){
        mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_off);
        mNbSignalTextView.setText("");
        mHandler.removeCallbacks(mSendMsgRunnable);
        mIsAuto=false;
        mIsOnline=false;
        mIsUpdate=false;
        mNewImageView.setVisibility(View.GONE);
        mConnectionTextView.setText("连接");
    }

    /**
     * Same offline reset as a connect error.
     */
    private void action_connect_timeout(String address) {
        mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_off);
        mNbSignalTextView.setText("");
        mHandler.removeCallbacks(mSendMsgRunnable);
        mIsAuto=false;
        mIsOnline=false;
        mIsUpdate=false;
        mNewImageView.setVisibility(View.GONE);
        mConnectionTextView.setText("连接");
    }

    /**
     * Handshake step 1: sends "mac:" plus the address without colons, e.g. "AA:BB:CC:DD:EE:FF"
     * becomes "mac:AABBCCDDEEFF", and the device answers with "code:400" or "code:401".
     */
    private void action_services_discovered(String address){
        setDialogMsg("正在验证设备");
        mConnectionLevel =1;
        String msg=BluetoothUtil.deleteMacColon(mMac);
        String str="mac:"+msg;
        sendMessage(str);
    }

    /**
     * Replies are text of the form name:value; each step advances mConnectionLevel only from its
     * expected level, so duplicates caused by the repeated sends do not repeat a step.
     */
    private void action_data_available(String address,byte[] data) {
        try {
            // For example "rssi:-60" splits into "rssi" and "-60"; a reply with no ':' leaves
            // cmd[1] missing, and the exception is caught at the end, which also stops resending.
            String cmd[] = new String(data).split(":");
            int code = -1;
            switch (cmd[0]) {
                case "code":
                    code = 0;
                    break;
                case "con":
                    code = 1;
                    break;
                case "ower":
                    code = 2;
                    break;
                case "rssi":
                    code = 3;
                    break;
                case "lstu":
                    code = 4;
                    break;
                case "rstu":
                    code = 5;
                    break;
                case "tvdoor":
                    code = 6;
                    break;
                case "ver":
                    code = 7;
                    break;
                case "oad":
                    code = 8;
                    break;
            }
            // code:200 moves from level 2 to 3 and sends "con:con"; con: moves 3 to 4 and sends
            // "us:public"; ower at level 4 moves to 5 and marks the cabinet online.
            switch (code) {
                case 0:
                    int msgCode = Integer.valueOf(cmd[1]);
                    switch (msgCode) {
                        // Password accepted; at any other level a 200 is ignored.
                        case 200:
                            if (mConnectionLevel == 2) {
                                mConnectionLevel =3;
                                sendMessage("con:con");
                            }
                            break;
                        // 201 ends the attempt as a password failure: resending and the scan
                        // watchdog stop and mAddMac is cleared so later events are ignored.
                        case 201:
                            mHandler.removeCallbacks(mSendMsgRunnable);
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            mAddMac=null;
                            disDialog();
                            showMsgDialog("连接失败，密码");
                            break;
                        // 400 answers the MAC step at level 1 and triggers the password step; the
                        // stored password is decoded first when MyApplication.IS_DECODE_PWD is
                        // set.
                        case 400:
                            if (mConnectionLevel == 1) {
                                mConnectionLevel = 2;
                                String oldPwd="pwd:"+mPassword;
                                String str2="";
                                if (MyApplication.IS_DECODE_PWD){
                                    String str=BlowfishUtils.getDecodePwd("YOUR_BLOWFISH_KEY", mPassword);
                                    str2="pwd:"+str;
                                }else {
                                    str2=oldPwd;
                                }
                                sendMessage(str2);
                            }
                            break;
                        case 401:
                            mHandler.removeCallbacks(mSendMsgRunnable);
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            mAddMac=null;
                            disDialog();
                            showMsgDialog("连接失败，MAC错误");
                            break;
                        default:
                            break;
                    }
                    break;
                // Records the model name from the "con:" reply, used at level 5 to decide whether
                // the clock is synced.
                case 1:
                    mDeviceModel = cmd[1];
                    if (mConnectionLevel == 3) {
                        mConnectionLevel = 4;
                        sendMessage("us:public");
                    }
                    break;
                // Resending and the watchdog are stopped for any "ower" reply, but the online
                // state is set only when it arrives at level 4.
                case 2:
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    disDialog();
                    if (mConnectionLevel == 4) {
                        mConnectionLevel = 5;
                        mIsOnline = true;
                        mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_open);
                        mConnectionTextView.setText("已连接");
                        // For model "mxs01" the phone's time is sent as "tm:" followed by a status
                        // sync request, with an 80 ms pause between the two writes.
                        if (mDeviceModel.equalsIgnoreCase("mxs01")) {
                            String currentTime=TimeUtil.getCurrentTimeStr();
                            String setTime="tm:"+currentTime;
                            LeProxy.getInstance().send(mMac, setTime.getBytes(), true);
                            SystemClock.sleep(80);
                            LeProxy.getInstance().send(mMac, "sync:ster".getBytes(), true);
                        }
                    }
                    break;
                // The signal value is shown with "db" appended as received, e.g. "rssi:-60" shows
                // "-60db".
                case 3:
                    mNbSignalTextView.setText(cmd[1] + "db");
                    break;
                // "lstu:0|1" gives lock 0 and light 1, the state the left door tap treats as
                // disinfecting; "rstu:" sets the right side the same way.
                case 4:
                    String leftMsg[] = cmd[1].split("\\|");
                    mLeftLock = Integer.valueOf(leftMsg[0]);
                    mLeftLight = Integer.valueOf(leftMsg[1]);
                    break;
                case 5:
                    String rightMsg[] = cmd[1].split("\\|");
                    mRightLock = Integer.valueOf(rightMsg[0]);
                    mRightLight = Integer.valueOf(rightMsg[1]);
                    break;
                case 6:
                    mIsTVDoorOpen = Boolean.valueOf(cmd[1]);
                    break;
                // A version line updates the label, rechecks the server for newer firmware and
                // reports the version through UpDataDeviceUtil with the address stripped of
                // colons.
                case 7:
                    mVersion=cmd[1];
                    mVersionTextView.setText(cmd[1]);
                    queryDeviceVersionInfo(mProductId);
                    UpDataDeviceUtil.upDataXMJVersion(this,BluetoothUtil.deleteMacColon(address),cmd[1]);
                    break;
                // OAD reply to "oad:true"; the flag lets only the first reply act, since the
                // request is resent until answered.
                case 8:
                    // If programming is already running the reply stops it instead, and no new
                    // preparation starts.
                    if (!mIsUpDataIng){
                        mIsUpDataIng=true;
                        mHandler.removeCallbacks(mSendMsgRunnable);
                        if (mOADProxy.isProgramming()) {
                            mOADProxy.stopProgramming();
                            mHandler.removeCallbacks(mTimeRunnable);
                        } else if (mFilePath != null) {
                            // On API 21+ a 251-byte MTU is requested, and preparation waits one
                            // second so the MTU exchange can complete first.
                            if (Build.VERSION.SDK_INT>20)
                                LeProxy.getInstance().getBluetoothGatt(address).requestMtu(251);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mOADProxy.prepare(mMac,mFilePath, false);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            },1000L);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.removeCallbacks(mSendMsgRunnable);
        }
    }

    /**
     * Registers every LeProxy action the receiver switches on; ACTION_GATT_CONNECTED is accepted
     * but takes no action.
     */
    private IntentFilter makeFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        intentFilter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        intentFilter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }

    /**
     * Confirming starts downLoad(); declining only closes the dialog.
     */
    private void showDownLoadDialog(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.device_info_dialog_download_select_tip)
                .setMessage(R.string.device_info_dialog_download_select_message)
                .setPositiveButton(R.string.device_info_dialog_download_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downLoad();
                    }
                })
                .setNegativeButton(R.string.device_info_dialog_download_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Shows a non-cancelable progress dialog with a 60-second countdown and downloads mLoadUrl
     * into the firmware folder on an AsyncTask; on success it stores mFilePath and offers the
     * device update.
     */
    private void downLoad(){
        View dialogView=getLayoutInflater().inflate(R.layout.layout_device_updata, null);
        final ProgressBar progressBar= (ProgressBar) dialogView.findViewById(R.id.progressBar);
        mTimeText =(TextView)dialogView.findViewById(R.id.add_device_connect_remain_time);
        TextView tipText=(TextView)dialogView.findViewById(R.id.tipText);
        tipText.setText(getString(R.string.device_info_device_loading));
        mUpDataTime=60;
        mTimeText.setText(mUpDataTime+"S");
        mDialog=new Dialog(this);
        mDialog.setContentView(dialogView);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Dialog is sized to 80% of screen width and 30% of height, e.g. 1080x1920 gives 864x576.
        lp.width = (int) (size.x * 0.8);
        lp.height=(int) (size.y * 0.3);
        dialogWindow.setAttributes(lp);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
        mHandler.postDelayed(mTimeRunnable,10L);
        // File name combines the version double, so mFinlVersion 1.2 gives a name ending in
        // mxs1.2.bin.
        final String  bluebin=BLUETOOTH_BIN+"/mxs"+mFinlVersion+".bin";
        new AsyncTask<Void,Integer,Boolean>(){

            @Override
            protected Boolean doInBackground(Void... params) {
                // mkdir creates only the last folder level, so this relies on the parent of
                // Download existing.
                File file=new File(bluebin);
                if(!file.getParentFile().exists()){
                    file.getParentFile().mkdir();
                }
                InputStream in=null;
                OutputStream out=null;
                try {
                        URL url = new URL(mLoadUrl);
                        URLConnection urlConnection = url.openConnection();
                        // URLConnection reports -1 when the length is unknown, which then becomes
                        // the progress bar maximum.
                        final int contentLength = urlConnection.getContentLength();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setMax(contentLength);
                            }
                        });
                        in=urlConnection.getInputStream();
                        byte[] buffer=new byte[1024];
                        out=new FileOutputStream(file);
                        int count;
                        int progress=0;
                        while((count=in.read(buffer))!=-1){
                            out.write(buffer,0,count);
                            progress+=count;
                            publishProgress(progress);
                        }
                        out.close();
                        in.close();
                        // Stops the countdown once the download completes; the error paths below
                        // stop it as well.
                        mHandler.removeCallbacks(mTimeRunnable);
                        return true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    mHandler.removeCallbacks(mTimeRunnable);
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.removeCallbacks(mTimeRunnable);
                } finally {
                    try {
                        if (out!=null){
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (in!=null){
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only after an exception, in which case no mFilePath is set and no update
                // is offered.
                return false;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progressBar.setProgress(values[0]);
            }

            // Runs on the UI thread, where the download dialog is dismissed whether or not the
            // download succeeded.
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                mDialog.dismiss();
                if (aBoolean){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This path is the one later handed to OADProxy.prepare in the "oad"
                            // reply handler.
                            mFilePath=BLUETOOTH_BIN+"mxs"+mFinlVersion+".bin";
                            showUpdataDialog();
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * OK starts updataDevice(); Cancel keeps the downloaded file, and mFilePath stays set for a
     * later attempt.
     */
    private void showUpdataDialog(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.device_info_dialog_updata_device)
                .setMessage(R.string.device_info_dialog_updata_device_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        updataDevice();
                    }
                })
                .setNegativeButton(android.R.string.cancel,null).show();
    }

    /**
     * Pauses background scanning and RSSI reads, opens the 120-second status dialog, marks an
     * update in progress and resends "oad:true" until the device answers with an "oad" line.
     */
    private void updataDevice(){
        try {
            if (MyApplication.IS_AUTO_CONNECTION)
                BluetoothControl.getInstance().getApplicationService().stopScan();
            LeProxy.getInstance().stoopRssi();
            showUpdataStatuDialog();
            mHasDialogShow=false;
            mIsUpDataing=true;
            // mIsUpDataIng is cleared just before sending so the coming "oad" reply is allowed to
            // start programming.
            mSendMsg="oad:true";
            mIsUpDataIng=false;
            sendMessage(mSendMsg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the same dialog layout as the download, keeping the bar and tip label in fields so
     * OAD callbacks can update them.
     */
    private void showUpdataStatuDialog(){
        View dialogView=getLayoutInflater().inflate(R.layout.layout_device_updata, null);
        mUpProgressBar= (ProgressBar) dialogView.findViewById(R.id.progressBar);
        mTimeText =(TextView)dialogView.findViewById(R.id.add_device_connect_remain_time);
        mTimeTipTextView=(TextView)dialogView.findViewById(R.id.timeTipTextView);
        TextView tipText=(TextView)dialogView.findViewById(R.id.tipText);
        tipText.setText(getString(R.string.device_info_device_updataing));
        // 120-second limit; if mIsUpDataing is still true when it reaches zero, mTimeRunnable
        // reports a failed update.
        mUpDataTime=120;
        mTimeText.setText(mUpDataTime+"S");
        mUpDialog=new Dialog(this);
        mUpDialog.setContentView(dialogView);
        Window dialogWindow = mUpDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        lp.width = (int) (size.x * 0.8);
        lp.height=(int) (size.y * 0.3);
        dialogWindow.setAttributes(lp);
        mUpDialog.setCanceledOnTouchOutside(false);
        mUpDialog.setCancelable(false);
        mUpDialog.show();
        mHandler.postDelayed(mTimeRunnable,10L);
    }

    /**
     * Called once OADProxy has prepared the file for the address; programming starts with a
     * parameter of 30.
     */
    @Override
    public void onPrepared(String address) {
        mOADProxy.startProgramming(30);
    }

    @Override
    public void onBlockWrite(byte[] writeArray) {

    }

    /**
     * Programming stopped early: flags go offline and the fail dialog is shown; UI changes run on
     * the main thread because OAD callbacks may not.
     */
    @Override
    public void onInterrupted(String address, int written, int total, long speed) {
        mIsUpDataing=false;
        mIsOnline=false;
        mIsUpdate=false;
        mHandler.removeCallbacks(mTimeRunnable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mConnectionTextView.setText("连接");
                    mNewImageView.setVisibility(View.GONE);
                    mConnectionTextView.setText("连接");
                    disUpDialog();
                    upDataFinish(getString(R.string.device_info_dialog_updata_fail));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Progress counts are set as both maximum and progress each time, so the bar follows the
     * proxy's totals.
     */
    @Override
    public void onProgressChanged(String address, final int completed, final int total, long speed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUpDialog!=null&&mUpProgressBar!=null){
                    mUpProgressBar.setMax(total);
                    mUpProgressBar.setProgress(completed);
                }
            }
        });

    }

    /**
     * Programming succeeded: the countdown restarts at 25 seconds for the device reboot, and since
     * mIsUpDataing is now false, reaching zero reports a restart.
     */
    @Override
    public void onFinished(String mac, int result, long speed) {
        mIsUpDataing=false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The old countdown is removed before posting so only one timer chain runs.
                    mUpDataTime=25;
                    mHandler.removeCallbacks(mTimeRunnable);
                    mHandler.post(mTimeRunnable);
                    if (mTimeTipTextView!=null)
                        mTimeTipTextView.setText("设备正在重启，请稍等");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shared countdown for the download, update and reboot dialogs: it shows the remaining
     * seconds, e.g. 3, 2, 1, then acts once at zero.
     */
    private Runnable mTimeRunnable=new Runnable() {
        @Override
        public void run() {
            // mTimeText refers to whichever dialog was built last, so the label updated is in that
            // dialog.
            if (mUpDataTime>0){
                mTimeText.setText(mUpDataTime+"S");
                mUpDataTime--;
                mHandler.postDelayed(this,1000L);
            }else {
                mHandler.removeCallbacks(this);
                if (mDialog!=null&&mDialog.isShowing())
                    mDialog.dismiss();
                // Zero with no update in progress is the end of the reboot wait: the dialog
                // closes, the cabinet is marked offline and a restart toast asks the user to
                // reconnect.
                if (!mIsUpDataing){
                        if (mUpDialog!=null&&mUpDialog.isShowing()) {
                            try {
                                mUpDialog.dismiss();
                                mIsUpDataing = false;
                                mIsOnline = false;
                                mIsUpdate = false;
                                Toast.makeText(getApplication(),R.string.device_info_device_restart_device,Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                }else {
                   // Zero while still updating means the 120-second limit was reached, so the
                   // update is reported as failed.
                   if (mUpDialog!=null&&mUpDialog.isShowing()){
                       mUpDialog.dismiss();
                       mIsUpDataing=false;
                       Toast.makeText(getApplication(),R.string.device_info_device_updata_fail,Toast.LENGTH_SHORT).show();
                   }
                }
            }
        }
    };

    /**
     * Treated as the end of the update: the version label shows the downloaded version, the
     * finished dialog appears and the screen goes offline so the user reconnects.
     */
    @Override
    public void onStatusChange(String device, int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    disUpDialog();
                    mNewImageView.setVisibility(View.GONE);
                    mVersionTextView.setText(""+mFinlVersion);
                    upDataFinish(getString(R.string.device_info_dialog_updata_finish));
                    mIsOnline=false;
                    mIsUpdate=false;
                    mNewImageView.setVisibility(View.GONE);
                    mConnectionTextView.setText("连接");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
