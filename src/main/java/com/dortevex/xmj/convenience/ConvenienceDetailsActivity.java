/*
 * Shows one convenience cabinet's details and lets the user connect to it over Bluetooth LE, open
 * its doors, navigate to it, edit or remove it, and flash new firmware. onResume fetches the
 * device record by SN from the server, which supplies the MAC, password and version, and a second
 * query compares that version with the latest release. Tapping connect starts a handshake driven
 * by LeProxy broadcasts: replies handled in mLocalReceiver advance mConnectionLevel and trigger
 * the next command, while mHandler runnables provide retries, a fall-back scan and timeouts. Once
 * the cabinet is online, door taps send text commands and status messages update the door labels.
 * Firmware is downloaded with an AsyncTask, the device is asked to enter OAD mode, and the
 * OADProxy callbacks drive the progress dialog and countdown.
 */
package com.dortevex.xmj.convenience;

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
import android.support.annotation.NonNull;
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
import com.dortevex.xmj.field.FieldDeviceAddActivity;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Receives view taps through onClick, and firmware-programming callbacks from OADProxy through the
 * OADListener methods at the end of the class.
 */
public class ConvenienceDetailsActivity extends BaseActivity implements View.OnClickListener,OADListener{

    /**
     * Uppercased cabinet serial read from the launch JSON; used as the lookup key in
     * getDeviceInfoOnSn, in the removal request and in the delete prompt.
     */
    private String mSn; //设备sn
    /**
     * Cabinet MAC, assigned only when the device-info response arrives; most LeProxy calls, the
     * broadcast filter and the scan match use it, so every connection step expects that response
     * to have come back.
     */
    private String mMac;
    /**
     * Cabinet password from the same response, sent in the pwd step of the handshake.
     */
    private String mPassword;// 设备密码
    /**
     * Last command queued by sendMessage; mSendMsgRunnable resends it until its retry count runs
     * out or a reply cancels the runnable.
     */
    private String mSendMsg; // 待发送的数据

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Download folder on external storage where firmware images are saved; computed once when the
     * class loads.
     */
    static public final String BLUETOOTH_BIN = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";

    private String mProductId;
    private String mLoadUrl;
    /**
     * Latest firmware version reported by the server; compared with mVersion and used to name the
     * downloaded file.
     */
    private double mFinlVersion;

    private OADProxy mOADProxy;
    private TextView mFiledTextView;

    private ImageView mNbImageView;
    private TextView mNbSignalTextView;
    private RelativeLayout mConnectionRelativeLayout;
    private TextView mConnectionTextView;
    private LinearLayout mNewVersionLinearLayout;
    private ImageView mNewImageView;
    private TextView mVersionTextView;

    private RelativeLayout mDrugDoorRelativeLayout;
    private RelativeLayout mLeftRelativeLayout;
    private RelativeLayout mRightRelativeLayout;
    private TextView mDrugStatusTextView;
    private TextView mLeftDoorStatusTextView;
    private TextView mRightDoorStatusTextView;

    private LinearLayout mEditLinearLayout;
    private LinearLayout mDeleteLinearLayout;

    /**
     * Milliseconds a scan runs before mScanRunnable decides whether to restart it.
     */
    private static final int SCAN_PERIOD = 5000; // 扫描周期
    /**
     * Created with the activity on the main thread, so every runnable posted to it below runs on
     * the UI thread and may touch views.
     */
    private Handler mHandler = new Handler();  //处理超时情况

    private Dialog mDialog;// 下载升级弹框

    private String mVersion;
    private MyProgressDialog mMyProgressDialog;
    private MsgTipDialog mMsgTipDialog;
    private ProgressBar mUpProgressBar; //使用下位机的进度条
    private TextView mTimeText;//显示剩余时间
    private String mFilePath;

    private Dialog mUpDialog;
    /**
     * Static flag set when an upgrade starts and cleared when programming finishes, is interrupted
     * or its dialog times out; mTimeRunnable reads it to choose between the restart message and
     * the failure message.
     */
    public static boolean mIsUpDataing = false;
    private TextView mTimeTipTextView;
    private JSONObject mDeviceJson;
    /**
     * Seconds left on the active countdown dialog; set to 60 for a download, 120 for programming
     * and 25 after programming finishes.
     */
    private int mUpDataTime = 180;

    /**
     * Guards the oad reply handler so repeated oad messages start OAD preparation at most once per
     * upgrade; updataDevice clears it before sending oad:true.
     */
    private boolean mIsUpDataIng;//判断是否不断的收到  oad true
    //高德地图定位声明
    public AMapLocationClientOption mLocationOption = null;
    private String mDeviceModel;
    private JSONObject mPlaceJson;
    private String mPhone;
    private boolean mIsApplyCall;
    private AMapLocationClient mlocationClient;
    private String mPlaceName;
    private String mPlaceId;
    private RelativeLayout mTvRelativeLayout;
    private TextView mTvStatusTextView;
    private TextView mStatusTextView;
    private TextView mSnTextView;
    private TextView mNameTextView;
    private TextView mAddressTextView;
    private TextView mTimeTextView;
    private TextView mTypeTextView;
    private LinearLayout mNavLinearLayout;
    /**
     * Lock and light states of the two doors, parsed from lstu and rstu messages; a lock of 0
     * shows closed, and a right lock of 0 with a right light of 1 blocks the right-door command.
     */
    private int mRightLight;
    private int mRightLock;
    private int mLeftLight;
    private int mLeftLock;
    /**
     * Decides how a GATT disconnect is treated: while false, a disconnect only sets it true; while
     * true, a disconnect resets the screen to offline. Timeout and error broadcasts set it back to
     * false.
     */
    private boolean mIsAuto;
    /**
     * True only after the handshake reaches stage 5; door, TV, drug and upgrade taps are refused
     * until then, and the connect tap is refused while it is set.
     */
    private boolean mIsOnline;
    /**
     * Keeps upDataFinish from stacking result dialogs; cleared by that dialog's OK button and by
     * updataDevice.
     */
    private boolean mHasDialogShow;
    private boolean mIsTVDoorOpen;
    /**
     * Seconds left in the scan-and-connect phase, counted down from 30 by mTimeoutRunnable;
     * onLeScan also reads it.
     */
    private int TIME_OUT;
    /**
     * Seconds the first direct connect attempt gets before the screen falls back to scanning; set
     * to 5 on each connect tap.
     */
    private int FIRST_TIME_OUT;
    /**
     * Handshake stage: 0 start, 1 services found and MAC sent, 2 password sent, 3 connection
     * requested, 4 model received, 5 online. Each reply is acted on only in its expected stage, so
     * duplicate replies caused by resends are ignored.
     */
    private int mConnectionLevel;// 蓝牙连接等级
    /**
     * Non-null while this screen is working with the cabinet; mLocalReceiver ignores broadcasts
     * while it is null, and the failure paths and onDestroy clear it. Being static, its value
     * outlives this instance.
     */
    public static String mAddMac;
    /**
     * Set once the cabinet is found or the search times out; mScanRunnable then stops scanning
     * instead of starting another round.
     */
    private boolean mIsScanDevice;
    private boolean mIsScan;
    /**
     * True when the server offers a firmware version above mVersion; the upgrade tap works only
     * when this and mIsOnline are both set.
     */
    private boolean mIsUpdate;

    /**
     * Reads the launch JSON and scan flag, binds views and click handlers, registers the LeProxy
     * receiver, fills the static fields and creates the OAD proxy. Server data is fetched in
     * onResume rather than here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("便民柜信息");
        setContentView(R.layout.activity_convenience_details);
        try {
            // Both extras are optional; without the order-info extra mDeviceJson stays null, the
            // data block below throws at its first line and is caught, and mSn and mProductId stay
            // null.
            if(getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO")){
                mDeviceJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            }
            if(getIntent().hasExtra("com.dortevex.EXTRA_SCAN")){
                mIsScan = getIntent().getBooleanExtra("com.dortevex.EXTRA_SCAN", false);
            } else {
                mIsScan = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        //初始化布局
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mNavLinearLayout = (LinearLayout) findViewById(R.id.navLinearLayout);
        mEditLinearLayout = (LinearLayout) findViewById(R.id.editLinearLayout);
        mDeleteLinearLayout = (LinearLayout) findViewById(R.id.deleteLinearLayout);
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        mStatusTextView = (TextView) findViewById(R.id.statusTextView);
        mNbImageView = (ImageView) findViewById(R.id.nbImageView);
        mNbSignalTextView = (TextView) findViewById(R.id.nbSignalTextView);
        mConnectionRelativeLayout = (RelativeLayout) findViewById(R.id.connectionRelativeLayout);
        mConnectionTextView = (TextView) findViewById(R.id.connectionTextView);
        mNewVersionLinearLayout = (LinearLayout) findViewById(R.id.newVersionLinearLayout);
        mVersionTextView = (TextView) findViewById(R.id.versionTextView);
        mNewImageView = (ImageView) findViewById(R.id.newImageView);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mFiledTextView = (TextView) findViewById(R.id.filedTextView);
        mAddressTextView = (TextView) findViewById(R.id.addressTextView);
        mTvRelativeLayout = (RelativeLayout) findViewById(R.id.tvRelativeLayout);
        mDrugDoorRelativeLayout = (RelativeLayout) findViewById(R.id.drugDoorRelativeLayout);
        mLeftRelativeLayout = (RelativeLayout) findViewById(R.id.leftDoorRelativeLayout);
        mRightRelativeLayout = (RelativeLayout) findViewById(R.id.rightDoorRelativeLayout);
        mTvStatusTextView = (TextView) findViewById(R.id.tvStatusTextView);
        mDrugStatusTextView = (TextView) findViewById(R.id.drugStatusTextView);
        mLeftDoorStatusTextView = (TextView) findViewById(R.id.leftDoorStatusTextView);
        mRightDoorStatusTextView = (TextView) findViewById(R.id.rightDoorStatusTextView);

        mNavLinearLayout.setOnClickListener(this);
        mConnectionRelativeLayout.setOnClickListener(this);
        mNewVersionLinearLayout.setOnClickListener(this);
        mDrugDoorRelativeLayout.setOnClickListener(this);
        mLeftRelativeLayout.setOnClickListener(this);
        mRightRelativeLayout.setOnClickListener(this);
        mTvRelativeLayout.setOnClickListener(this);
        mEditLinearLayout.setOnClickListener(this);
        mDeleteLinearLayout.setOnClickListener(this);

        // Registered here and unregistered in onDestroy, so handshake replies reach this screen
        // for its whole lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());

        mIsTVDoorOpen = false;
        mIsOnline = false;
        //初始化数据
        try {
            // The sharedpanel object supplies the SN, location and product id; the product object
            // supplies the display name.
            mSn = mDeviceJson.optJSONObject("sharedpanel").optString("panelequipmentsn").toUpperCase();
            mNameTextView.setText(mDeviceJson.optJSONObject("product").optString("name"));
            mSnTextView.setText(mSn);
            mAddressTextView.setText(mDeviceJson.optJSONObject("sharedpanel").optString("location"));
            // A missing businesshours key, a JSON null or the literal text null all show the
            // full-day default.
            if(mDeviceJson.isNull("businesshours") || mDeviceJson.optString("businesshours").equalsIgnoreCase("null")) {
                mTimeTextView.setText("00:00-23:59");
            } else {
                    mTimeTextView.setText(mDeviceJson.optString("businesshours"));
            }
            // Product id used later by queryDeviceVersionInfo to look up the latest firmware.
            mProductId = mDeviceJson.optJSONObject("sharedpanel").optString("productid");
            if(mMac !=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LeProxy.getInstance().requestConnectionPriority(mMac , BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
            // Creates the OAD proxy for the cc2640_r2_oad type with this activity as its listener;
            // onDestroy releases it.
            mOADProxy = LeProxy.getInstance().getOADProxy(this, OADType.cc2640_r2_oad);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Refreshes the device record each time the screen comes back to the front, for example after
     * returning from the edit screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getDeviceInfoOnSn();
    }

    /**
     * Handles both the location request from navigation and a call-phone request, telling them
     * apart by permissions[0] rather than by requestCode. On denial it shows a toast; on grant it
     * either places the call to mPhone or starts a single location fix.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which Android delivers when the request is interrupted, is only
        // forwarded to super.
        if (grantResults.length > 0) {
            //判断是否取得权限，如果取得权限则执行定位代码，
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)) {
                    Toast.makeText(getApplication(), "要开起拨打电话权限才能打电话哦", Toast.LENGTH_SHORT).show();
                } else {
                    // For a denied non-call permission, mIsApplyCall picks the call toast over the
                    // location-failure toast and is cleared once used.
                    if (mIsApplyCall) {
                        mIsApplyCall = false;
                        Toast.makeText(getApplication(), "要开起拨打电话权限才能打电话哦", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)) {
                    try {
                        if (mPhone != null) {
                            // Nothing is dialled while mPhone is null; ACTION_CALL dials directly,
                            // and any exception from starting it is printed.
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhone)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Same start-up as navigation: a fresh location client, a progress dialog,
                    // then the fix whose result arrives in mLocationListener.
                    initLocation();
                    showDialog(getString(R.string.release_location_tip));
                    mlocationClient.startLocation();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Tears down what this screen started: OAD proxy, programming dialog, BLE link, receiver,
     * dialogs, pending handler runnables, the scan and the location client.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Clearing the static gate first makes mLocalReceiver ignore any broadcast for this
            // cabinet that is still in flight.
            mAddMac = null;
            if(mOADProxy != null) {
                mOADProxy.release();
            }
            disUpDialog();
            if(mMac != null) {
                LeProxy.getInstance().disconnect(mMac);
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
                mMsgTipDialog.dismiss();
            }
            if(mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
                mMyProgressDialog.dismiss();
            }
            // Removing these pending runnables keeps retries, countdowns and scan restarts from
            // running after the activity is gone.
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.removeCallbacks(mSendMsgRunnable);
            mHandler.removeCallbacks(mScanRunnable);
            mHandler.removeCallbacks(mFirstTimeOutRunnable);
            scanLeDevice(false);
            if (mlocationClient != null) {
                mlocationClient.onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches taps: connect starts the handshake; door, TV and drug taps each send one text
     * command and need mIsOnline; edit opens the field screen, delete opens the removal prompt,
     * and nav starts location and map display.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.connectionRelativeLayout:
                // A connection is attempted only while offline; tapping while online only shows a
                // toast.
                if(!mIsOnline) {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    mAddMac = null;
                    // 本地手机蓝牙判断
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
                        try {
                            mBluetoothAdapter = bluetoothAdapter;
                            try {
                                // Drops every other LeProxy link and, with auto-connection on,
                                // stops the application service's devices and scan so nothing
                                // competes for the cabinet.
                                LeProxy.getInstance().disConnectionAllDevice(this);
                                if(MyApplication.IS_AUTO_CONNECTION) {
                                    BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                                    BluetoothControl.getInstance().getApplicationService().stopScan();
                                }
                                //连接便民柜
                                showDialog("正在连接设备");
                                // Arms the two-stage fallback: mFirstTimeOutRunnable gives the
                                // direct connect about 5 seconds, then switches to scanning if
                                // services were never discovered. mAddMac is set so the receiver
                                // starts accepting this cabinet's broadcasts.
                                FIRST_TIME_OUT = 5;
                                mConnectionLevel = 0;
                                mAddMac = mMac;
                                mHandler.postDelayed(mFirstTimeOutRunnable, 1000);
                                // If a link already exists, it is dropped and reopened 3 seconds
                                // later so a new connection can raise the services-discovered
                                // broadcast that starts the handshake.
                                if (!LeProxy.getInstance().isConnected(mMac)) {
                                    // setDecode(true) is applied only when connect reports
                                    // success.
                                    if(LeProxy.getInstance().connect(mMac, true, false)) {
                                        LeProxy.getInstance().setDecode(true);
                                    }
                                } else {
                                    LeProxy.getInstance().disconnect(mMac);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(LeProxy.getInstance().connect(mMac, true, false)) {
                                                LeProxy.getInstance().setDecode(true);
                                            }
                                        }
                                    }, 3000);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplication(), R.string.phone_holder_open_bluetooth, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplication(), "请先连接蓝牙", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.newVersionLinearLayout:
                // The firmware prompt opens only while online and only after the server offered a
                // newer version.
                if(mIsOnline && mIsUpdate) {
                    showDownLoadDialog();
                }
                break;
            case R.id.leftDoorRelativeLayout:
                if(mIsOnline) {
                    // The command text is sent as bytes in the platform default charset, without
                    // waiting for a reply or retrying.
                    LeProxy.getInstance().send(mMac, "door:left|300".getBytes(), true);
                } else {
                    Toast.makeText(getApplication(), "请先连接便民柜蓝牙", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.rightDoorRelativeLayout:
                if(mIsOnline) {
                    // The right door is refused while its last reported lock is 0 and light is 1,
                    // which the toast reports as disinfection in progress; the values come from
                    // the latest rstu message.
                    if (mRightLock ==0 && mRightLight==1) {
                        Toast.makeText(getApplication(), "消毒柜正在消毒", Toast.LENGTH_SHORT).show();
                    } else {
                        LeProxy.getInstance().send(mMac, "door:right|300".getBytes(), true);
                    }
                } else {
                    Toast.makeText(getApplication(), "请先连接便民柜蓝牙", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tvRelativeLayout:
                if(mIsOnline) {
                    LeProxy.getInstance().send(mMac, "tvdoor:true".getBytes(), true);
                } else {
                    Toast.makeText(getApplication(), "请先连接便民柜蓝牙", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.drugDoorRelativeLayout:
                if(mIsOnline) {
                    LeProxy.getInstance().send(mMac, "drug:true".getBytes(), true);
                } else {
                    Toast.makeText(getApplication(), "请先连接便民柜蓝牙", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.editLinearLayout:
                // Hands the edit screen the full launch JSON, the place id taken from the server
                // response and the scan flag; EXTRA_VALUE false is passed as it is.
                Intent intent5 = new Intent(this, FieldDeviceAddActivity.class);
                intent5.putExtra("com.dortevex.EXTRA_ORDER_INFO", mDeviceJson.toString());
                intent5.putExtra("com.dortevex.EXTRA_ID", mPlaceId);
                intent5.putExtra("com.dortevex.EXTRA_VALUE", false);
                intent5.putExtra("com.dortevex.EXTRA_SCAN", mIsScan);
                startActivity(intent5);
                break;
            case R.id.deleteLinearLayout:
                // The prompt names the SN and the place; removal runs only if the user confirms.
                showRemoveCabinetDialog("是否将便民柜" + mSn + "从“"+ mPlaceName + "”移除");
                break;
            case R.id.navLinearLayout:
                navigation();
                break;
        }
    }

    //获取设备详情
    public void getDeviceInfoOnSn() {
        // Fetches the device record for mSn with the user token. The OkHttp callbacks run off the
        // main thread, so view updates go through runOnUiThread. The response supplies MAC,
        // password, place and version, and a present version triggers the firmware check.
        Map<String , String> map = new HashMap<>();
        map.put("sn", mSn);
        map.put("token",User.get(this).getUserToken());

        ServiceApi.getDeviceInfoOnSn(map, new okhttp3.Callback(){

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplication(), "获取设备信息失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // A parse failure is printed and leaves the screen unchanged.
                    final JSONObject json = new JSONObject(response.body().string());
                    // Kept for navigation, which passes it to the map when IS_NEW_APP is set.
                    mPlaceJson = json.optJSONObject("place");

                    //更新UI
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            try {
                                // The MAC is uppercased and passed through
                                // BluetoothUtil.addMacColon before being stored in mMac; the
                                // handshake later sends it back through deleteMacColon.
                                String mac = json.optJSONObject("bluetooth").optString("mac").toUpperCase();
                                String password = json.optJSONObject("bluetooth").optString("password");
                                mMac = BluetoothUtil.addMacColon(mac);
                                mPassword = password;
                                mFiledTextView.setText(json.optJSONObject("place").optString("name") + "（"+json.optJSONObject("sharedpanel").optString("location")+ ")");
                                mAddressTextView.setText(json.optJSONObject("place").optString("address"));
                                mNameTextView.setText(json.optJSONObject("product").optString("name"));
                                // 获取场地地址信息
                                JSONObject placeJson = json.optJSONObject("place");
                                mPlaceId = placeJson.optString("placeid");
                                mPlaceName = placeJson.optString("name");
                                // A missing version shows 1.0 but leaves mVersion as it was and
                                // skips the firmware check; otherwise mVersion is set and the
                                // check runs.
                                if(json.optJSONObject("bluetooth").isNull("version") || json.optJSONObject("bluetooth").optString("version") == null) {
                                    mVersionTextView.setText("1.0");
                                } else {
                                    mVersionTextView.setText(json.optJSONObject("bluetooth").optString("version"));
                                    mVersion = json.optJSONObject("bluetooth").optString("version");
                                    queryDeviceVersionInfo(mProductId);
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
        });
    }

    /**
     * Asks the server for the product's latest firmware. Only a reply with code 200 is used: it
     * stores the download URL and version, then on the UI thread shows the new-version icon when
     * that version is numerically above mVersion. A network failure is ignored.
     */
    private void queryDeviceVersionInfo(final String productid) {
        Map<String, String> map = new HashMap<>();
        map.put("productid",productid);
        map.put("token", User.get(this).getUserToken());

        ServiceApi.getVersionInfo(map, new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    final int code = json.optInt("code");
                    if(code == 200) {
                        JSONObject record = json.optJSONObject("record");
                        mLoadUrl = record.optString("url");
                        mFinlVersion = record.optDouble("version");
                        //更新UI
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Compares as doubles, for example server 1.3 against device
                                    // 1.2 gives 1.3 > 1.2, so mIsUpdate becomes true and the icon
                                    // shows. A null or non-numeric mVersion throws inside the try
                                    // and leaves mIsUpdate as it was.
                                    if(mFinlVersion > Double.valueOf(mVersion)) {
                                        mIsUpdate = true;
                                        mNewImageView.setVisibility(View.VISIBLE);
                                    } else {
                                        mIsUpdate = false;
                                        mNewImageView.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //删除便民柜、
    private void removeFieldDevice(String sn){
        // Sends the SN and mPlaceId to the removal endpoint. Each callback path closes the
        // progress dialog opened by the confirm button: code 200 shows a toast and closes the
        // screen, any other code shows the server's message, a parse error asks the user to retry.
        try {
            JSONObject json = new JSONObject();
            json.put("panelequipmentsn", sn);
            json.put("placeid", mPlaceId);

            ServiceApi.removeFieldDevice(User.get(this).getUserToken(), json.toString(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "删除失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                if (json.optInt("code") == 200) {
                                    Toast.makeText(getApplication(), "删除成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    showMsgDialog(json.optString("message"));
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 导航
    private void navigation() {
      // Asks for fine and coarse location before locating; with both granted it builds a fresh
      // client, shows a progress dialog and starts a single fix. Both branches of the rationale
      // check send the same request with code 0, answered in onRequestPermissionsResult.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
          if(!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_COARSE_LOCATION)){
              ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
          }else{
              ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
          }
      } else {
          initLocation();
          showDialog(getString(R.string.release_location_tip));
          mlocationClient.startLocation();

      }
    }

    /**
     * Opens a new progress dialog and keeps only its reference, so disDialog and the message and
     * icon setters act on the newest one.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Calls setMessageRunnable(false) and sets the icon; used for the final connection-failure
     * notice.
     */
    private void setDialogImage(int iconId) {
        if(mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(iconId);
        }
    }

    private void setDialogMsg(String msg) {
        if(mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Leaves the current dialog up for one second before dismissing it, so a failure message can
     * be read.
     */
    private void delayedDisDialog() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * Exceptions thrown by dismiss are caught and printed.
     */
    private void disDialog() {
        try {
            if(mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the firmware programming dialog if it is showing; called from onDestroy and from the
     * OAD result callbacks.
     */
    private void disUpDialog(){
        if(mUpDialog != null && mUpDialog.isShowing()) {
            mUpDialog.dismiss();
        }
    }

    // 移除便民柜提示弹框
    private void showRemoveCabinetDialog(String msg) {
        // The right button closes the prompt, shows the deleting dialog and calls
        // removeFieldDevice; the left button only closes the prompt.
        mMsgTipDialog = new MsgTipDialog(this, msg, "删除提示", true, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onRightBtnClick(Dialog dialog, String text) {
                dialog.dismiss();

                showDialog("正在删除");
                removeFieldDevice(mSn);
            }

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        mMsgTipDialog.show();
    }
    // 弹框
    private void upDataFinish(String tip) {
        // Shows an upgrade result dialog unless one is already open; here only the OK button
        // clears mHasDialogShow, and updataDevice clears it again before the next upgrade.
        if (!mHasDialogShow) {
            mHasDialogShow = true;
            new AlertDialog.Builder(this)   // 提示框
                    .setTitle(R.string.device_info_dialog_updata_tip)
                    .setMessage(tip)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mHasDialogShow = false;
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    //定位声明
    public AMapLocationListener mLocationListener =new AMapLocationListener(){
        // Receives the fix started by navigation. The progress dialog closes for any non-null
        // result; only error code 0 opens the map through MainUitl.showLocation, otherwise nothing
        // further is shown.
        @Override
        public void onLocationChanged(final AMapLocation location) {
            if (location != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                    }
                });
                try {
                    if (location.getErrorCode() == 0) {
                        // IS_NEW_APP selects the data passed to the map: the place JSON from the
                        // server tagged with markType cabinet, or the launch JSON.
                        if (MyApplication.IS_NEW_APP) {
                            mPlaceJson.put("markType", "cabinet");
                            MainUitl.showLocation(ConvenienceDetailsActivity.this, mPlaceJson, location.getLatitude(), location.getLongitude());
                        } else {
                            MainUitl.showLocation(ConvenienceDetailsActivity.this, mDeviceJson, location.getLatitude(), location.getLongitude());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    //获取定位
    private void initLocation(){
        // Destroys any earlier client before creating a new one, so repeated navigation taps leave
        // a single live client for onDestroy to release.
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
        mlocationClient = new AMapLocationClient(getApplication());
        mlocationClient.setLocationListener(mLocationListener);
        setUpMap();
    }

    /**
     * Builds a new option set on each call and applies it to mlocationClient, so initLocation must
     * create the client before calling this.
     */
    private void setUpMap() {
        // 初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 是否返回地址信息
        mLocationOption.setNeedAddress(true);
        //获取一次定位结果
        mLocationOption.setOnceLocation(true);
        // 是否开启模拟位置
        mLocationOption.setMockEnable(false);
        // 定位间隔
        mLocationOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
    }


    /*
     * *****************************************蓝牙拨接头相关反馈**********************************************************
     */
    private void sendMessage(String text) {
        // Queues text for the cabinet with up to 10 sends one second apart, the first after 10 ms.
        // Any earlier queued command is cancelled first, so only the newest step is retried; a
        // device reply or a failure removes the runnable to stop further sends.
        mSendMsg = text;
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.postDelayed(mSendMsgRunnable, 10);
    }

    /**
     * Sends left for the current command; mSendMsgRunnable decrements it once per send.
     */
    private int mSendTimeOut;// 发送数据超时次数
    private Runnable mSendMsgRunnable = new Runnable() {

        @Override
        public void run() {
            // With mSendTimeOut at 10 the command goes out ten times, at roughly 0 to 9 seconds
            // after the first post, then the runnable stops rescheduling itself.
            if(mSendTimeOut > 0) {
                if(mSendMsg != null) {
                    LeProxy.getInstance().send(mMac, mSendMsg.getBytes(), true);
                }
                mSendTimeOut --;
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * Single-message dialog whose two buttons only dismiss it; used for server errors and
     * handshake failures.
     */
    private void showMsgDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String text) {
                dialog.dismiss();
            }
        }, msg);
        mMsgTipDialog.show();
    }

    // 设备搜索超时
    private Runnable mTimeoutRunnable = new Runnable() {

        // Ticks once a second while scanning. TIME_OUT starts at 30 and the failure branch runs
        // when it drops below zero, about 31 seconds in, unless an ower reply or a failed code
        // reply removes this runnable first.
        @Override
        public void run() {
            TIME_OUT--;
            if(TIME_OUT < 0) {
                mIsScanDevice = true;
                // On failure: scanning stops via mIsScanDevice, queued sends are cancelled, the
                // not-found notice shows for a second, the link is dropped and the gate is closed.
                disDialog();
                mHandler.removeCallbacks(mSendMsgRunnable);// 移除发送的数据
                showDialog("连接失败，请确认设备是否在附近");
                setDialogImage(R.drawable.ic_tip_notice_icon);
                delayedDisDialog();
                mHandler.removeCallbacks(this);
                mAddMac = null;
                LeProxy.getInstance().disconnect(mMac);
                // With auto-connection enabled, hands Bluetooth back to the application service
                // that the connect tap stopped.
                if(MyApplication.IS_AUTO_CONNECTION) {
                    BluetoothControl.getInstance().getApplicationService().startConnection();
                }
            } else{
                mHandler.postDelayed(this, 1000);
            }
        }
    };
    // 未连接前延时自动连接
    private Runnable mFirstTimeOutRunnable = new Runnable() {

        // Counts FIRST_TIME_OUT down from 5 once a second after the connect tap. When it reaches
        // zero, about six seconds in, and services were never discovered (stage below 1), it drops
        // the direct attempt and starts a 30-second scan watched by mTimeoutRunnable; otherwise it
        // just stops.
        @Override
        public void run() {

            //判断是否连接了
            if (FIRST_TIME_OUT > 0) {
                FIRST_TIME_OUT--;
                mHandler.postDelayed(this, 1000);
            } else {
                if (mConnectionLevel < 1) {  // 未连接上，就继续连接
                    disDialog();
                    LeProxy.getInstance().disconnect(mMac);
                    mHandler.removeCallbacks(this);
                    showDialog("正在搜索设备");
                    TIME_OUT = 30;
                    scanLeDevice(true);
                    mHandler.postDelayed(mTimeoutRunnable, 1000);
                } else {
                    mHandler.removeCallbacks(this);
                }
            }
        }
    };

    // 扫描周期结束后判断是否继续搜索
    private Runnable mScanRunnable = new Runnable() {

        // Runs at the end of each SCAN_PERIOD: stops scanning if the cabinet was found or the
        // search failed, otherwise restarts the scan, which posts this runnable again, so scanning
        // continues in 5-second rounds.
        @Override
        public void run() {
            if(mIsScanDevice) {
                scanLeDevice(false);
            } else {
                scanLeDevice(true);
            }
        }
    };

    /**
     * 接收消息
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        // Receives LeProxy broadcasts and drives the handshake and the status display. Handshake
        // order: services discovered sends mac, code 400 sends pwd, code 200 sends con:con, the
        // con reply sends us:public, and the ower reply marks the cabinet online. Later messages
        // update signal, door, drug, TV and version state, and oad starts firmware programming.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts are acted on only while mAddMac is set and only when their address
            // matches this cabinet's MAC; events from other devices are ignored.
            final String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            // 蓝牙变量判断
            if(mAddMac != null && address.equalsIgnoreCase(mMac)) {
                switch (intent.getAction()) {
                    // 设备连接超时
                    case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                        // 清空数据、修改ui
                        mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_off);
                        // A connect timeout resets the screen to offline, stops queued sends and
                        // clears mIsAuto, so the next disconnect only sets that flag again.
                        mNbSignalTextView.setText("");
                        mHandler.removeCallbacks(mSendMsgRunnable);

                        mIsAuto = false;
                        mIsOnline = false;
                        mIsUpdate = false;
                        mNewImageView.setVisibility(View.GONE);
                        mConnectionTextView.setText("连接");
                        break;
                    // 连接出错
                    case ".LeProxy.ACTION_CONNECT_ERROR":
                        // 清空数据、修改ui
                        mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_off);
                        // A connect error gets the same offline reset as a timeout.
                        mNbSignalTextView.setText("");
                        mHandler.removeCallbacks(mSendMsgRunnable);

                        mIsAuto = false;
                        mIsOnline = false;
                        mIsUpdate = false;
                        mNewImageView.setVisibility(View.GONE);
                        mConnectionTextView.setText("连接");
                        break;
                    // blue devices connected
                    case ".LeProxy.ACTION_GATT_CONNECTED":

                        // Nothing is done on connect; the handshake waits for service discovery.
                        break;
                    // blue devices disconnected
                    case ".LeProxy.ACTION_GATT_DISCONNECTED":
                        // Queued sends stop on any disconnect. While mIsAuto is false the
                        // disconnect only sets it; while it is true the screen goes offline,
                        // auto-connect for this address is turned off and the scan timeout is
                        // cancelled.
                        mHandler.removeCallbacks(mSendMsgRunnable);

                        // 判断是否处于自动连接
                        if(mIsAuto) {
                            mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_off);
                            mNbSignalTextView.setText("");
                            disDialog();
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            LeProxy.getInstance().setAutoConnect(address, false);
                            mIsOnline = false;
                            mIsUpdate = false;
                            mNewImageView.setVisibility(View.GONE);
                            mConnectionTextView.setText("连接");
                        } else {
                            mIsAuto = true;
                        }
                        break;
                    // blue devices discovered
                    case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                        // Services are ready: the stage becomes 1 and the MAC without colons is
                        // sent, retried by sendMessage until a code reply arrives.
                        setDialogMsg("正在验证设备");
                        mConnectionLevel = 1;
                        String msg = "mac:" + BluetoothUtil.deleteMacColon(mMac);
                        sendMessage(msg);
                        break;
                    // 接收到蓝牙传递的数据
                    case ".LeProxy.ACTION_DATA_AVAILABLE":
                        try {
                            // Payloads are text split on colons and the first part selects a
                            // handler; for example rssi:-60 gives messages[1] of -60, shown as
                            // -60db. Any exception, such as a missing second part or a non-numeric
                            // value, is caught below and stops queued sends.
                            final String message = new String(intent.getByteArrayExtra(".LeProxy.EXTRA_DATA"));
                            String[] messages = message.split(":");
                            // rssi: con: ower: lstu: rstu tvdoor ver
                            int switchId = -1;
                            switch (messages[0]) {
                                case "code":
                                    switchId = 0;
                                    break;
                                case "con":
                                    switchId = 1;
                                    break;
                                case "ower":
                                    switchId = 2;
                                    break;
                                case "rssi":
                                    switchId = 3;
                                    break;
                                case "lstu":
                                    switchId = 4;
                                    break;
                                case "rstu":
                                    switchId = 5;
                                    break;
                                case "drug":
                                    switchId = 6;
                                    break;
                                case "tvdoor":
                                    switchId = 7;
                                    break;
                                case "ver":
                                    switchId = 8;
                                    break;
                                case "oad":
                                    switchId = 9;
                                    break;
                            }
                            // Unknown prefixes leave switchId at -1 and are ignored.
                            switch (switchId) {
                                case 0:
                                    //验证code
                                    switch (Integer.valueOf(messages[1])) {
                                        // Code 200 moves stage 2 to 3 and requests the connection;
                                        // in any other stage it is ignored.
                                        case 200: // 密码验证通过，请求连接
                                            if (mConnectionLevel == 2) {
                                                mConnectionLevel = 3;
                                                sendMessage("con:con");
                                            }
                                            break;
                                        // Wrong password: queued sends and the scan timeout stop,
                                        // the gate closes so later broadcasts are ignored, and an
                                        // error dialog shows.
                                        case 201: // 密码错误
                                            // 移除发送的数据
                                            mHandler.removeCallbacks(mSendMsgRunnable);
                                            // 移除超时检测
                                            mHandler.removeCallbacks(mTimeoutRunnable);
                                            // 修改ui
                                            mAddMac = null;
                                            disDialog();
                                            showMsgDialog("连接失败，密码");
                                            break;
                                        // Code 400 moves stage 1 to 2 and sends the password; in
                                        // any other stage it is ignored.
                                        case 400: // mac验证通过，发送连接密码
                                            if (mConnectionLevel == 1) {
                                                mConnectionLevel = 2;
                                                String msg0 = "pwd:" + mPassword;
                                                // With IS_DECODE_PWD set, the stored password is
                                                // passed through BlowfishUtils.getDecodePwd with a
                                                // fixed key before sending.
                                                if (MyApplication.IS_DECODE_PWD) {
                                                    msg0 = "pwd:" + BlowfishUtils.getDecodePwd("YOUR_BLOWFISH_KEY", mPassword);
                                                }
                                                sendMessage(msg0);
                                            }
                                            break;
                                        // Wrong MAC ends the attempt the same way as a wrong
                                        // password.
                                        case 401: // mac不正确
                                            // 移除发送的数据
                                            mHandler.removeCallbacks(mSendMsgRunnable);
                                            // 移除超时检测
                                            mHandler.removeCallbacks(mTimeoutRunnable);
                                            // 修改ui
                                            mAddMac = null;
                                            disDialog();
                                            showMsgDialog("连接失败，MAC错误");
                                            break;

                                    }
                                    break;
                                case 1:

                                    // 获取蓝牙设备型号
                                    mDeviceModel = messages[1];
                                    // The con reply carries the device model, kept for the ower
                                    // step; at stage 3 the stage becomes 4 and us:public is sent.
                                    if (mConnectionLevel == 3) {
                                        mConnectionLevel = 4;
                                        sendMessage("us:public");
                                    }

                                    break;
                                // The ower reply stops queued sends and the scan timeout and
                                // closes the dialog in any stage; only at stage 4 does it mark the
                                // cabinet online and, for model mxs01, send the current time
                                // followed by sync:ster.
                                case 2:
                                    //拨接头已连接
                                    // 移除发送的数据
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    // 移除超时检测
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    disDialog();
                                    if (mConnectionLevel == 4) {
                                        mConnectionLevel = 5;
                                        //连接成功
                                        mIsOnline = true;
                                        mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_open);
                                        mConnectionTextView.setText("已连接");
                                        if (mDeviceModel.equalsIgnoreCase("mxs01")) {
                                            // 同步时间
                                            String time = TimeUtil.getCurrentTimeStr();
                                            LeProxy.getInstance().send(mMac, ("tm:" + time).getBytes(), true);
                                            // Blocks the main thread for 80 ms so the time write
                                            // and the sync write are not issued back to back.
                                            SystemClock.sleep(80);
                                            LeProxy.getInstance().send(mMac, ("sync:ster").getBytes(), true);
                                        }
                                    }
                                    break;
                                case 3:
                                    //同步rssi
                                    mNbSignalTextView.setText(messages[1] + "db");
                                    break;
                                // lstu and rstu carry lock|light; for example lstu:1|0 sets lock 1
                                // and light 0 and shows open, while a lock of 0 shows closed.
                                case 4:
                                    //同步门状态
                                    String[] msgs = messages[1].split("\\|");
                                    mLeftLock = Integer.valueOf(msgs[0]);
                                    mLeftLight = Integer.valueOf(msgs[1]);
                                    mLeftDoorStatusTextView.setText(mLeftLock == 0 ? "关闭" : "打开");
                                    break;
                                // Right-door status, parsed the same way; these values gate the
                                // right-door tap.
                                case 5:
                                    String[] msgs2 = messages[1].split("\\|");
                                    mRightLock = Integer.valueOf(msgs2[0]);
                                    mRightLight = Integer.valueOf(msgs2[1]);
                                    mRightDoorStatusTextView.setText(mRightLock == 0 ? "关闭" : "打开");
                                    break;
                                // Boolean.valueOf gives true only for the text true in any letter
                                // case, so every other value shows closed.
                                case 6:
                                    boolean isDrug = Boolean.valueOf(messages[1]);
                                    mDrugStatusTextView.setText(!isDrug ? "关闭" : "打开");
                                    break;
                                // The TV door value is parsed the same way and kept in
                                // mIsTVDoorOpen.
                                case 7:
                                    mIsTVDoorOpen = Boolean.valueOf(messages[1]);
                                    mTvStatusTextView.setText(!mIsTVDoorOpen ? "关闭" : "打开");
                                    break;
                                // The device-reported version replaces the server's, triggers a
                                // new firmware check and is saved for this MAC through
                                // UpDataDeviceUtil.
                                case 8:
                                    mVersion = messages[1];
                                    mVersionTextView.setText(messages[1]);
                                    queryDeviceVersionInfo(mProductId);
                                    //更新当前手机内设备的版本信息
                                    UpDataDeviceUtil.upDataXMJVersion(ConvenienceDetailsActivity.this, BluetoothUtil.deleteMacColon(address), messages[1]);
                                    break;
                                // Reply to the oad:true sent by updataDevice. The first one stops
                                // queued sends; if OADProxy is already programming it stops
                                // programming and the countdown instead; otherwise, with a
                                // downloaded image, it requests an MTU of 251 on Lollipop and
                                // later and calls prepare one second after, whose completion
                                // arrives in onPrepared.
                                case 9:
                                    //oad:true
                                    if(!mIsUpDataIng) {
                                        mIsUpDataIng = true;
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        if (mOADProxy.isProgramming()) {
                                            mOADProxy.stopProgramming();
                                            mHandler.removeCallbacks(mTimeRunnable);
                                            return;
                                        }
                                        // With mFilePath null nothing is prepared, and the
                                        // programming dialog runs until its countdown ends.
                                        if (mFilePath != null) {
                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                BluetoothGatt bluetoothGatt =  LeProxy.getInstance().getBluetoothGatt(address);
                                                bluetoothGatt.requestMtu(251);
                                            }
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        mOADProxy.prepare(mMac, mFilePath, false);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, 1000);
                                        }
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            // Stops queued sends after any parse or handling error, so a malformed
                            // reply does not leave a command repeating.
                            e.printStackTrace();
                            mHandler.removeCallbacks(mSendMsgRunnable);
                        }
                        break;

                }
            }

        }
    };


    /**
     * 注册广播接收者
     */
    private IntentFilter makeFilter() {
        // Lists the LeProxy actions mLocalReceiver handles; the receiver filters by address
        // itself.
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
     * true posts mScanRunnable for the end of the period and starts a legacy LE scan; false
     * cancels that runnable and stops the scan, and does nothing while no adapter has been stored.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // 扫描周期结束后判断是否继续搜索
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            // mBluetoothAdapter is stored by the connect tap, which runs before any scan in this
            // class can start.
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            if(mBluetoothAdapter != null) {
                mHandler.removeCallbacks(mScanRunnable);
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    // 蓝牙扫描回调
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        // Called for each advertisement seen; only the cabinet's MAC counts. A match stops
        // scanning, resets the stage to 0, reopens the gate and connects on the UI thread,
        // reconnecting after 5 seconds if a link already exists.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // 判断是否是mac地址
            if (mMac.equalsIgnoreCase(device.getAddress())) {
                mAddMac = mMac;
                mIsScanDevice = true;
                mConnectionLevel = 0;// 初始化蓝牙连接等级
                // 停止搜索设备
                scanLeDevice(false);
                // 更新UI
                setDialogMsg("正在连接设备");
                mHandler.removeCallbacks(mScanRunnable);
                // With TIME_OUT under 5 the match stops the scan but no connect is attempted, and
                // mTimeoutRunnable then reports the failure when it runs out.
                if(TIME_OUT < 5) {
                }else {
                    // 连接设备
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!LeProxy.getInstance().isConnected(mMac)) {
                                if(LeProxy.getInstance().connect(mMac, true, false)) {
                                    LeProxy.getInstance().setDecode(true);
                                }
                            } else {
                                LeProxy.getInstance().disconnect(mMac);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(LeProxy.getInstance().connect(mMac, true, false)) {
                                            LeProxy.getInstance().setDecode(true);
                                        }
                                    }
                                }, 5000);
                            }
                        }
                    });

                }
            }
        }
    };
    /*****************************************************OAD*****************************************************/
    private Runnable mTimeRunnable = new Runnable() { // 倒计时

        // Drives the countdown shown in both the download and the programming dialogs, reading
        // mUpDataTime and mTimeText as set by whichever dialog opened last. At zero it closes the
        // download dialog, then closes the programming dialog with a restart message if
        // programming had finished, or a failure message if it was still flagged as running.
        @Override
        public void run() {
            if(mUpDataTime > 0) {
                mTimeText.setText(mUpDataTime + "S");
                mUpDataTime --;
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(this);
                if(mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // After onFinished mIsUpDataing is false, so expiry of the 25-second reboot wait
                // marks the cabinet offline and not updatable.
                if(!mIsUpDataing) {
                    if(mUpDialog != null && mUpDialog.isShowing()) {
                        try {
                            mUpDialog.dismiss();
                            mIsUpDataing = false;
                            mIsOnline = false;
                            mIsUpdate = false;
                            Toast.makeText(getApplication(), R.string.device_info_device_restart_device, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if(mUpDialog != null && mUpDialog.isShowing()) {
                        mUpDialog.dismiss();
                        mIsUpDataing = false;
                        Toast.makeText(getApplication(), R.string.device_info_device_updata_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * 下载提示弹框
     */
    private void showDownLoadDialog() {
        // Asks before downloading; yes starts downLoad and no closes the prompt.
        new AlertDialog.Builder(this)   // 提示框
                .setTitle(R.string.device_info_dialog_download_select_tip)
                .setMessage(R.string.device_info_dialog_download_select_message)
                .setPositiveButton(R.string.device_info_dialog_download_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downLoad();
                    }
                })
                .setNegativeButton(R.string.device_info_dialog_download_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 下载文件
     */
    private void downLoad() {
        // Opens a non-cancellable dialog with a 60-second countdown, then downloads mLoadUrl on an
        // AsyncTask into the Download folder, advancing the bar after each read into a 1024-byte
        // buffer. On success mFilePath is set and the programming prompt appears.
        View content = getLayoutInflater().inflate(R.layout.layout_device_updata, null);
        final ProgressBar progressBar = (ProgressBar) content.findViewById(R.id.progressBar);
        mTimeText = (TextView) content.findViewById(R.id.add_device_connect_remain_time);
        TextView text = (TextView) content.findViewById(R.id.tipText);
        text.setText(getString(R.string.device_info_device_loading));
        mUpDataTime = 60;
        mTimeText.setText(mUpDataTime + "S");
        mDialog = new Dialog(this);
        mDialog.setContentView(content);
        Window dialogWindow = mDialog.getWindow();  //得到对象
      	WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The dialog takes 80% of the screen width and 30% of its height; a 1080 by 1920 screen
        // gives 864 by 576 pixels.
        lp.width = (int) (0.8 * size.x);
        lp.height = (int) (0.3 * size.y);
        dialogWindow.setAttributes(lp);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
        mHandler.postDelayed(mTimeRunnable, 10);
        // The file name embeds the server version, so version 1.3 is saved as mxs1.3.bin.
        final String finalPath = BLUETOOTH_BIN + "/mxs" + mFinlVersion + ".bin";
        new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                File saveFile = new File(finalPath);
                // mkdir creates only the last folder level.
                if (!saveFile.getParentFile().exists()) {
                    saveFile.getParentFile().mkdir();
                }
                try {
                    URL url = new URL(mLoadUrl);
                    URLConnection connection = url.openConnection();
                    // getContentLength returns -1 when the server sends no length; the bar maximum
                    // is set from it on the UI thread.
                    final int contentLength = connection.getContentLength();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.setMax(contentLength);
                        }
                    });
                    InputStream is = connection.getInputStream();
                    byte[] b = new byte[1024];
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(saveFile);
                        int length;
                        int downloaded = 0;
                        // Each read writes its bytes and publishes the running total; after three
                        // full reads downloaded is 3072.
                        while ((length = is.read(b)) != -1) {
                            fos.write(b, 0, length);
                            downloaded += length;
                            publishProgress(downloaded);
                        }
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } finally {
                            is.close();
                        }
                    }
                    // The countdown stops on success or on an I/O failure; the dialog is left for
                    // onPostExecute to close.
                    mHandler.removeCallbacks(mTimeRunnable);
                    return true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    mHandler.removeCallbacks(mTimeRunnable);
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.removeCallbacks(mTimeRunnable);
                }
                return false;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progressBar.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // onPostExecute runs on the UI thread; the dialog closes in both outcomes, but
                // only success continues to the programming prompt.
                mDialog.dismiss();
                if (result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mFilePath = BLUETOOTH_BIN + "mxs" + mFinlVersion + ".bin";
                            showUpdataDialog();
                        }
                    });
                }
            }

        }.execute();
    }

    /**
     * 升级弹框
     */
    private void showUpdataDialog() {
        // OK starts updataDevice; cancel leaves the image on disk and mFilePath set.
        new AlertDialog.Builder(this)   // 提示框
                .setTitle(R.string.device_info_dialog_updata_device)
                .setMessage(R.string.device_info_dialog_updata_device_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updataDevice();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * 升级
     */
    private void updataDevice() {
        // Stops background scanning and RSSI polling, opens the 120-second programming dialog,
        // marks the upgrade running, clears the oad guard and sends oad:true with the usual 10
        // retries. The device's oad reply continues the upgrade in mLocalReceiver.
        try {
            if(MyApplication.IS_AUTO_CONNECTION){
                BluetoothControl.getInstance().getApplicationService().stopScan();
            }
            LeProxy.getInstance().stoopRssi();
            showUpdataStatuDialog();
            mHasDialogShow = false;
            mIsUpDataing = true;
            mSendMsg = "oad:true";
            mIsUpDataIng = false;
            sendMessage(mSendMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 展示升级状态弹框
     */
    private void showUpdataStatuDialog() {
        // Same layout and sizing as the download dialog, but with a 120-second countdown and the
        // progress bar that onProgressChanged updates; mTimeText now points at this dialog.
        View content = getLayoutInflater().inflate(R.layout.layout_device_updata, null);
        mUpProgressBar = (ProgressBar) content.findViewById(R.id.progressBar);
        mTimeText = (TextView) content.findViewById(R.id.add_device_connect_remain_time);
        mTimeTipTextView = (TextView) content.findViewById(R.id.timeTipTextView);
        TextView text = (TextView) content.findViewById(R.id.tipText);
        text.setText(getString(R.string.device_info_device_updataing));
        mUpDataTime =120;
        mTimeText.setText(mUpDataTime + "S");
        mUpDialog = new Dialog(this);
        mUpDialog.setContentView(content);
        Window dialogWindow = mUpDialog.getWindow();  //得到对象
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        lp.width = (int) (0.8 * size.x);
        lp.height = (int) (0.3 * size.y);
        dialogWindow.setAttributes(lp);
        mUpDialog.setCanceledOnTouchOutside(false);
        mUpDialog.setCancelable(false);
        mUpDialog.show();
        mHandler.postDelayed(mTimeRunnable, 10);
    }

    /**
     * Called once prepare completes; starts programming with the value 30 passed as it is to
     * OADProxy.
     */
    @Override
    public void onPrepared(String file) {
        mOADProxy.startProgramming(30);
    }

    /**
     * Programming stopped before completion: the upgrade is marked over and the cabinet offline,
     * the countdown stops, and on the UI thread the dialog closes and the failure result shows.
     */
    @Override
    public void onInterrupted(String name, int version, int block, long duration) {
        mIsUpDataing = false;
        mIsOnline = false;
        mIsUpdate = false;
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
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On the UI thread, and only while the programming dialog and its bar exist, uses block as the
     * bar maximum and version as the current value.
     */
    @Override
    public void onProgressChanged(String name, int version, int block, long duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mUpDialog != null && mUpProgressBar != null) {
                    mUpProgressBar.setMax(block);
                    mUpProgressBar.setProgress(version);
                }
            }
        });
    }

    /**
     * Marks programming done and restarts the countdown at 25 seconds with a restart notice; when
     * that expires mTimeRunnable closes the dialog and marks the cabinet offline.
     */
    @Override
    public void onFinished(String name, int version, long duration) {
        mIsUpDataing = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 开始倒计时
                    mUpDataTime = 25;
                    mHandler.removeCallbacks(mTimeRunnable);
                    mHandler.post(mTimeRunnable);
                    if(mTimeTipTextView != null) {
                        mTimeTipTextView.setText("设备正在重启，请稍等");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Any status change, whatever its value, closes the programming dialog, shows the new version
     * and the finished result, and resets the screen to offline.
     */
    @Override
    public void onStatusChange(String name, int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    disUpDialog();
                    mNewImageView.setVisibility(View.GONE);
                    mVersionTextView.setText("" + mFinlVersion);
                    upDataFinish(getString(R.string.device_info_dialog_updata_finish));
                    mIsOnline = false;
                    mIsUpdate = false;
                    mNewImageView.setVisibility(View.GONE);
                    mConnectionTextView.setText("连接");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Nothing is done per written block; progress reaches the screen through onProgressChanged.
     */
    @Override
    public void onBlockWrite(byte[] block) {

    }
}
