/*
 * Shows one cabinet with twelve slots and the battery level of each slot. It draws on three
 * sources: the intent JSON, several ServiceApi calls, and a BLE link managed through LeProxy.
 * onCreate reads the intent, binds the views and requests the slot list. onResume fetches the MAC,
 * password and firmware version. connectionBle then runs a timed handshake whose replies arrive in
 * mLocalReceiver and advance mConnectionLevel. Slot state lives in mDevices: server lists and
 * m1–m12/bt1–bt12 device messages write it through setDevice, setStatus and setSn, and upDataView
 * redraws the grid from it. The same link carries slot ejection commands, the voice toggle and an
 * OAD firmware update, which the OADListener callbacks and one shared countdown runnable drive.
 */
package com.dortevex.xmj.cabinet;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.widget.CheckBox;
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
import com.dortevex.xmj.device.XMJDevice;
import com.dortevex.xmj.field.FieldDeviceAddActivity;
import com.dortevex.xmj.userinfo.UserInfoUtil;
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 小魔柜详情界面
 */

public class CabinetDetailsActivity extends BaseActivity implements View.OnClickListener, OADListener {

    private TextView mTypeTextView;  //型号
    private TextView mSnTextView;    //编号
    private LinearLayout mEditLinearLayout;    //编辑
    /**
     * Switched between the nb_open and nb_off drawables. It turns on when the handshake completes
     * or a '4ginit:true' message arrives. It turns off on a handled disconnect, a connect error or
     * a timeout.
     */
    private ImageView mNbImageView;     //nb状态
    /**
     * Filled from 'nbrssi:<value>' messages as '<value>db' and cleared whenever the link drops.
     */
    private TextView mNbSignalTextView; //Nb信号
    /**
     * Shows 在线/离线 from three sources in turn: the intent 'online' field, then fourthgdevice.online
     * in getDeviceInfoOnSn, then '4ginit' messages. Each later writer overwrites the earlier text.
     */
    private TextView mStatusTextView; //状态
    /**
     * The checked state is the inverse of mIsVocie: case 30 in mLocalReceiver sets it to
     * !mIsVocie.
     */
    private CheckBox mVoiceCheckBox;  //语音
    /**
     * Mirrors mIsRelease. A click calls editCabinet. Because the CheckBox has already toggled
     * itself by then, failure paths restore it from mIsRelease.
     */
    private CheckBox mReleaseCheckBox;  //公有化
    /**
     * Each slot has three views: a LinearLayout that takes taps (mXMJItemClick), a background
     * RelativeLayout whose drawable encodes insert, fault and private state, and a TextView for
     * battery or error text. The digit in the name equals the slot position stored in XMJDevice.
     */
    private LinearLayout mXmj1LinearLayout;
    private RelativeLayout mXmj1BgRelativeLayout;
    private TextView mXmj1BatTextView;
    private LinearLayout mXmj2LinearLayout;
    private RelativeLayout mXmj2BgRelativeLayout;
    private TextView mXmj2BatTextView;
    private LinearLayout mXmj3LinearLayout;
    private RelativeLayout mXmj3BgRelativeLayout;
    private TextView mXmj3BatTextView;
    private LinearLayout mXmj4LinearLayout;
    private RelativeLayout mXmj4BgRelativeLayout;
    private TextView mXmj4BatTextView;
    private LinearLayout mXmj5LinearLayout;
    private RelativeLayout mXmj5BgRelativeLayout;
    private TextView mXmj5BatTextView;
    private LinearLayout mXmj6LinearLayout;
    private RelativeLayout mXmj6BgRelativeLayout;
    private TextView mXmj6BatTextView;
    private LinearLayout mXmj7LinearLayout;
    private RelativeLayout mXmj7BgRelativeLayout;
    private TextView mXmj7BatTextView;
    private LinearLayout mXmj8LinearLayout;
    private RelativeLayout mXmj8BgRelativeLayout;
    private TextView mXmj8BatTextView;
    private LinearLayout mXmj9LinearLayout;
    private RelativeLayout mXmj9BgRelativeLayout;
    private TextView mXmj9BatTextView;
    private LinearLayout mXmj10LinearLayout;
    private RelativeLayout mXmj10BgRelativeLayout;
    private TextView mXmj10BatTextView;
    private LinearLayout mXmj11LinearLayout;
    private RelativeLayout mXmj11BgRelativeLayout;
    private TextView mXmj11BatTextView;
    private LinearLayout mXmj12LinearLayout;
    private RelativeLayout mXmj12BgRelativeLayout;
    private TextView mXmj12BatTextView;
    private LinearLayout mDeleteLinearLayout;//删除
    private RelativeLayout mOrderRelativeLayout;//订单
    private LinearLayout mNavLinearLayout;    //导航
    private RelativeLayout mConnectionRelativeLayout;//蓝牙连接
    /**
     * Shows the contact number from getXMJInfoOnWexin. Tapping it dials mPhone, which stays null
     * until that call has set it.
     */
    private TextView mFullTextView;   //联系电话
    /**
     * Receives the same portstatuses string that upDataCabinetXMJ posts to the server.
     */
    private TextView mLogTextView;    //上报内容
    private TextView mNameTextView; //设备名称
    private TextView mAddressTextView;//设备地址
    /**
     * This badge is visible only while mIsUpdate is true, which queryDeviceVersionInfo sets when
     * the server version exceeds the device version.
     */
    private ImageView mNewImageView;
    ///运营数据
    private TextView mTimeTextView;
    private TextView mFiledTextView;

    /**
     * One progress dialog reference is shared by connecting, searching, deleting, locating and
     * editing. showDialog replaces the reference and disDialog dismisses whichever instance it
     * currently points to.
     */
    private MyProgressDialog mMyProgressDialog;
    private MsgTipDialog mMsgTipDialog;
    /**
     * Milliseconds between scan restarts. scanLeDevice(true) posts mScanRunnable this far ahead,
     * and that runnable then stops or restarts the scan.
     */
    private final int SCAN_PERIOD = 5000;
    /**
     * Seconds left for the direct-connect attempt. connectionBle sets it to 5, and
     * mFirstTimeOutRunnable counts it down once per second.
     */
    private int FIRST_TIME_OUT;//设置连接超时
    /**
     * Created during construction on the main thread, so every timer posted here runs on the UI
     * thread. Those timers are the first timeout, scan timeout, resend, scan restart, countdown
     * and delayed dismiss.
     */
    private Handler mHandler = new Handler();

    //权限
    private boolean mIsApplyCall = false;

    private View mEditView;
    /**
     * Battery badge per slot. upDataView hides it for empty or private slots and, for a normal
     * inserted slot, picks one of four battery drawables from the level.
     */
    private RelativeLayout mXmj1BatRelativeLayout;
    private RelativeLayout mXmj2BatRelativeLayout;
    private RelativeLayout mXmj3BatRelativeLayout;
    private RelativeLayout mXmj4BatRelativeLayout;
    private RelativeLayout mXmj5BatRelativeLayout;
    private RelativeLayout mXmj6BatRelativeLayout;
    private RelativeLayout mXmj7BatRelativeLayout;
    private RelativeLayout mXmj8BatRelativeLayout;
    private RelativeLayout mXmj9BatRelativeLayout;
    private RelativeLayout mXmj10BatRelativeLayout;
    private RelativeLayout mXmj11BatRelativeLayout;
    private RelativeLayout mXmj12BatRelativeLayout;
    /**
     * Tapping this starts the firmware download only while the link is up and mIsUpdate is set.
     * Otherwise it shows a connect hint.
     */
    private LinearLayout mNewVersionLinearLayout;
    /**
     * Shows the device firmware version from four sources. These are the server's
     * bluetooth.version (or '1.0' when that is empty), the 'ver:' reply, or mFinlVersion after a
     * finished update.
     */
    private TextView mVersionTextView;


    /**
     * 蓝牙相关
     **/
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set true when the target MAC shows up in a scan or the scan timeout fires. mScanRunnable
     * keeps restarting the scan only while this is false.
     */
    private boolean mIsScanDevice;//是否扫描到设备
    /**
     * Static gate for mLocalReceiver: broadcasts are ignored while it is null. connectionBle and a
     * matching scan result set it to mMac. Password or MAC rejection, the scan timeout, a missing
     * or disabled adapter and onDestroy leave it null.
     */
    public static String mAddMac; //扫描的设备
    /**
     * Makes the first GATT-disconnected broadcast after screen start, a connect error or a connect
     * timeout a no-op that only sets this flag. Disconnects after that reset the online UI.
     */
    private boolean mIsAuto;
    /**
     * Last voice flag reported by a 'netvoice:' message, or true from onCreate. The voice toggle
     * sends its negation.
     */
    private boolean mIsVocie;


    /**
     * Intent JSON for this cabinet. Its shape depends on mIsScan: nested objects from a scan, flat
     * fields from a list. It is forwarded to the edit and order screens. Navigation on the
     * old-cabinet path adds a 'markType' key to it.
     */
    private JSONObject mDeviceJson;

    /**
     * BLE address in the form BluetoothUtil.addMacColon returns. It is used for every LeProxy call
     * and compared case-insensitively with scan results and broadcast addresses. Server parameters
     * and the 'mac:' step use deleteMacColon of it.
     */
    private String mMac;
    /**
     * Password from the server, sent in the 'pwd:' step of the handshake. When
     * MyApplication.IS_DECODE_PWD is set, it first passes through BlowfishUtils.
     */
    private String mPassword;
    /**
     * Firmware version string from the server or the 'ver:' reply. queryDeviceVersionInfo parses
     * it with Double.valueOf for the comparison.
     */
    private String mVersion;

    /**
     * 连接设备
     **/
    private int TIME_OUT;
    /**
     * Payload that mSendMsgRunnable resends. Each sendMessage call replaces it, and updataDevice
     * sets it directly.
     */
    private String mSendMsg;
    /**
     * Remaining resends for mSendMsg. sendMessage sets it to 10, so one payload goes out at most
     * ten times, about a second apart.
     */
    private int mSendTimeOut;
    /**
     * Handshake stage: 0 while connecting; 1 after services are discovered and 'mac:' is sent; 2
     * after 'code:400' and 'pwd:' is sent; 3 after 'code:200' and 'con:con' is sent; 4 after the
     * 'con:' reply and 'us:' is sent; 5 after the 'ower' reply. Each step fires only from the
     * stage before it, so replies to repeated resends do not advance it twice.
     */
    private int mConnectionLevel;
    /**
     * True from handshake stage 5 until a handled disconnect, a connect error, a timeout, or an
     * update that ends or is interrupted. Slot ejection, the voice toggle and the update entry all
     * require it.
     */
    private boolean mIsOnline;
    /**
     * Makes 'sync:cabinet' go out once per connection, on the first 'ver:' reply. connectionBle,
     * the connect button and the stage-5 step reset it.
     */
    private boolean mIsSyncn;
    /**
     * Makes the bt12-triggered upDataCabinetXMJ upload happen once per connection. It is reset in
     * the same places as mIsSyncn.
     */
    private boolean mIsUpCabinet;
    /**
     * Chosen in onCreate from EXTRA_TYPE: true for MGS4G2 or when the extra is missing. It selects
     * the layout and ignores taps on slots 11 and 12. It also routes ejection through upXMJOutNum
     * and skips the old-cabinet list refresh and slot upload.
     */
    private boolean mIsNewCabinet;
    /**
     * True when the intent came from a scan. It selects which JSON shape onCreate reads and is
     * forwarded to the edit screen.
     */
    private boolean mIsScan;

    /**
     * Panel serial number, the key for the slot list, device info, ejection and removal requests.
     */
    private String mSn;
    /**
     * 'place' object of the getDeviceInfoOnSn response. New-cabinet navigation adds to it, so if
     * navigation runs before that response, the put throws, the exception is caught and no map
     * opens.
     */
    private JSONObject mPlaceJson;
    private String mPlaceId;
    private String mPlaceName;
    private String mPhone;

    /**
     * Firmware download directory, ending in '/'. downLoad writes mgs<version>.bin under it.
     */
    public final static String BLUETOOTH_BIN = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";
    private Dialog mDialog;
    /**
     * Firmware URL from queryDeviceVersionInfo. downLoad reads the image from it.
     */
    private String mLoadUrl;
    /**
     * Latest server firmware version as a double. It is compared with mVersion and used in the
     * file name, e.g. 1.3 gives mgs1.3.bin.
     */
    private double mFinlVersion;
    /**
     * Static flag that updataDevice sets. onFinished, onInterrupted and the countdown clear it. If
     * the countdown ends while it is still true, the update is reported as failed.
     */
    public static boolean mIsUpDataing = false;
    private boolean mIsRelease;
    private String mProductId;
    /**
     * Seconds left on the countdown that mTimeRunnable shows. It is 60 for a download and 120 for
     * an update, and onFinished resets it to 25 while the device restarts.
     */
    private int mUpDataTime = 180;
    private Dialog mUpDialog;
    private TextView mTimeText;
    private ProgressBar mUpProgressBar;
    private TextView mTimeTipTextView;
    /**
     * Per-update guard, separate from the static mIsUpDataing. updataDevice clears it and the
     * first 'oad' reply sets it, so resent 'oad:true' commands are acted on once.
     */
    private boolean mIsUpDataIng;
    /**
     * OAD proxy of type cc2640_r2_oad with this activity as listener. Case 31 prepares it and
     * onDestroy releases it.
     */
    private OADProxy mOADProxy;
    /**
     * Limits upDataFinish to one result dialog at a time. Only its OK button and updataDevice
     * clear the flag.
     */
    private boolean mHasDialogShow;
    /**
     * Local image path, set only after a complete download. Case 31 does nothing while it is null.
     */
    private String mFilePath;

    private JSONArray mUserArray;
    /**
     * Role code derived in onCreate: 0 TYPE_ROLE, 1 TYPE_INVESTOR, 2 TYPE_LANDLORD or
     * TYPE_REPAIRMAN, 3 TYPE_PARTNER, 4 TYPE_TESTER, 5 TYPE_SHIPPER, 6 TYPE_DISPATCHER. It stays 0
     * when nothing matches. Only codes 2 and 6 reach the ejection paths.
     */
    private int mUserType;
    private String mPlaceSn;
    /**
     * Model string from the 'con:' reply. mgs01 and mgs02 get a 'tm:' time message once the
     * handshake finishes.
     */
    private String mDeviceModel;
    /**
     * True when the server firmware version is higher than the device's. A disconnect, a connect
     * error, or the end of an update clears it.
     */
    private boolean mIsUpdate;


    /**
     * Selects the layout, parses the intent JSON, binds and wires the views, and registers
     * mLocalReceiver. It then seeds mDevices with twelve empty slots before requesting slot
     * contents. Most work sits in try blocks, so a missing or malformed intent JSON leaves fields
     * unset instead of stopping the screen. The role lookup at the end decides which slot taps can
     * eject.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(getString(R.string.field_details_title));

        // A missing EXTRA_TYPE counts as the new cabinet. Any value other than MGS4G2
        // (case-insensitive) selects the old one.
        if (getIntent().hasExtra("com.dortevex.EXTRA_TYPE")) {
            mIsNewCabinet = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE").equalsIgnoreCase("MGS4G2");
        } else {
            mIsNewCabinet = true;
        }

        if (getIntent().hasExtra("com.dortevex.EXTRA_SCAN")) {
            mIsScan = getIntent().getBooleanExtra("com.dortevex.EXTRA_SCAN", false);
        } else {
            mIsScan = false;
        }

        // Both layouts need every id looked up below. findViewById returns null for an absent id,
        // and the setOnClickListener calls that follow would then throw.
        if (mIsNewCabinet) {
            setContentView(R.layout.activity_cabinet_details_new);
        } else {
            setContentView(R.layout.activity_cabinet_details);
        }


        // Without EXTRA_ORDER_INFO, mDeviceJson stays null. The field-reading block below then
        // throws on its first access and is caught, and the OAD proxy is never created.
        try {
            if (getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO")) {
                mDeviceJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Per-screen state starts fresh: no pending update, no pending call request, and the voice
        // flag set to true.
        mIsUpdate = false;
        mIsApplyCall = false;
        mIsVocie = true;
        mNameTextView = findViewById(R.id.nameTextView);
        mFullTextView = findViewById(R.id.fullTextView);
        mNavLinearLayout = findViewById(R.id.navLinearLayout);
        mDeleteLinearLayout = findViewById(R.id.deleteLinearLayout);
        mEditLinearLayout = findViewById(R.id.editLinearLayout);
        mEditView = findViewById(R.id.editView);
        mSnTextView = findViewById(R.id.snTextView);
        mTypeTextView = findViewById(R.id.typeTextView);
        mStatusTextView = findViewById(R.id.statusTextView);
        mNbImageView = findViewById(R.id.nbImageView);
        mNbSignalTextView = findViewById(R.id.nbSignalTextView);
        mNewVersionLinearLayout = findViewById(R.id.newVersionLinearLayout);
        mVersionTextView = findViewById(R.id.versionTextView);
        mVoiceCheckBox = findViewById(R.id.voiceCheckBox);
        mReleaseCheckBox = findViewById(R.id.releaseCheckBox);
        mNewImageView = findViewById(R.id.newImageView);
        mTimeTextView = findViewById(R.id.timeTextView);
        mFiledTextView = findViewById(R.id.filedTextView);
        mAddressTextView = findViewById(R.id.addressTextView);

        mXmj1LinearLayout = findViewById(R.id.xmj1LinearLayout);
        mXmj1BgRelativeLayout = findViewById(R.id.xmj1BgRelativeLayout);
        mXmj1BatTextView = findViewById(R.id.xmj1BatTextView);

        mXmj2LinearLayout = findViewById(R.id.xmj2LinearLayout);
        mXmj2BgRelativeLayout = findViewById(R.id.xmj2BgRelativeLayout);
        mXmj2BatTextView = findViewById(R.id.xmj2BatTextView);

        mXmj3LinearLayout = findViewById(R.id.xmj3LinearLayout);
        mXmj3BgRelativeLayout = findViewById(R.id.xmj3BgRelativeLayout);
        mXmj3BatTextView = findViewById(R.id.xmj3BatTextView);

        mXmj4LinearLayout = findViewById(R.id.xmj4LinearLayout);
        mXmj4BgRelativeLayout = findViewById(R.id.xmj4BgRelativeLayout);
        mXmj4BatTextView = findViewById(R.id.xmj4BatTextView);

        mXmj5LinearLayout = findViewById(R.id.xmj5LinearLayout);
        mXmj5BgRelativeLayout = findViewById(R.id.xmj5BgRelativeLayout);
        mXmj5BatTextView = findViewById(R.id.xmj5BatTextView);

        mXmj6LinearLayout = findViewById(R.id.xmj6LinearLayout);
        mXmj6BgRelativeLayout = findViewById(R.id.xmj6BgRelativeLayout);
        mXmj6BatTextView = findViewById(R.id.xmj6BatTextView);

        mXmj7LinearLayout = findViewById(R.id.xmj7LinearLayout);
        mXmj7BgRelativeLayout = findViewById(R.id.xmj7BgRelativeLayout);
        mXmj7BatTextView = findViewById(R.id.xmj7BatTextView);

        mXmj8LinearLayout = findViewById(R.id.xmj8LinearLayout);
        mXmj8BgRelativeLayout = findViewById(R.id.xmj8BgRelativeLayout);
        mXmj8BatTextView = findViewById(R.id.xmj8BatTextView);

        mXmj9LinearLayout = findViewById(R.id.xmj9LinearLayout);
        mXmj9BgRelativeLayout = findViewById(R.id.xmj9BgRelativeLayout);
        mXmj9BatTextView = findViewById(R.id.xmj9BatTextView);

        mXmj10LinearLayout = findViewById(R.id.xmj10LinearLayout);
        mXmj10BgRelativeLayout = findViewById(R.id.xmj10BgRelativeLayout);
        mXmj10BatTextView = findViewById(R.id.xmj10BatTextView);

        mXmj11LinearLayout = findViewById(R.id.xmj11LinearLayout);
        mXmj11BgRelativeLayout = findViewById(R.id.xmj11BgRelativeLayout);
        mXmj11BatTextView = findViewById(R.id.xmj11BatTextView);

        mXmj12LinearLayout = findViewById(R.id.xmj12LinearLayout);
        mXmj12BgRelativeLayout = findViewById(R.id.xmj12BgRelativeLayout);
        mXmj12BatTextView = findViewById(R.id.xmj12BatTextView);

        mOrderRelativeLayout = findViewById(R.id.orderRelativeLayout);
        mConnectionRelativeLayout = findViewById(R.id.connectionRelativeLayout);

        mXmj1BatRelativeLayout = findViewById(R.id.xmj1BatRelativeLayout);
        mXmj2BatRelativeLayout = findViewById(R.id.xmj2BatRelativeLayout);
        mXmj3BatRelativeLayout = findViewById(R.id.xmj3BatRelativeLayout);
        mXmj4BatRelativeLayout = findViewById(R.id.xmj4BatRelativeLayout);
        mXmj5BatRelativeLayout = findViewById(R.id.xmj5BatRelativeLayout);
        mXmj6BatRelativeLayout = findViewById(R.id.xmj6BatRelativeLayout);
        mXmj7BatRelativeLayout = findViewById(R.id.xmj7BatRelativeLayout);
        mXmj8BatRelativeLayout = findViewById(R.id.xmj8BatRelativeLayout);
        mXmj9BatRelativeLayout = findViewById(R.id.xmj9BatRelativeLayout);
        mXmj10BatRelativeLayout = findViewById(R.id.xmj10BatRelativeLayout);
        mXmj11BatRelativeLayout = findViewById(R.id.xmj11BatRelativeLayout);
        mXmj12BatRelativeLayout = findViewById(R.id.xmj12BatRelativeLayout);
        mLogTextView = findViewById(R.id.logTextView);

        mXmj1LinearLayout.setOnClickListener(mXMJItemClick);
        mXmj2LinearLayout.setOnClickListener(mXMJItemClick);
        mXmj3LinearLayout.setOnClickListener(mXMJItemClick);
        mXmj4LinearLayout.setOnClickListener(mXMJItemClick);
        mXmj5LinearLayout.setOnClickListener(mXMJItemClick);
        mXmj6LinearLayout.setOnClickListener(mXMJItemClick);
        mXmj7LinearLayout.setOnClickListener(mXMJItemClick);
        mXmj8LinearLayout.setOnClickListener(mXMJItemClick);
        mXmj9LinearLayout.setOnClickListener(mXMJItemClick);
        mXmj10LinearLayout.setOnClickListener(mXMJItemClick);
        mXmj11LinearLayout.setOnClickListener(mXMJItemClick);
        mXmj12LinearLayout.setOnClickListener(mXMJItemClick);


        mOrderRelativeLayout.setOnClickListener(this);
        mNavLinearLayout.setOnClickListener(this);
        mDeleteLinearLayout.setOnClickListener(this);
        mConnectionRelativeLayout.setOnClickListener(this);
        mNewVersionLinearLayout.setOnClickListener(this);
        mFullTextView.setOnClickListener(this);
        mEditLinearLayout.setOnClickListener(this);
        mVoiceCheckBox.setOnClickListener(mVoiceClick);
        mReleaseCheckBox.setOnClickListener(mReleaseClick);
        // mLocalReceiver gets the LeProxy actions listed in makeFilter through
        // LocalBroadcastManager. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());

        // The screen always starts offline. Only the handshake's final step sets mIsOnline.
        mIsOnline = false;
        //默认设置小魔柜
        setDefaultXMJ();
        try {
            // Scan intents carry nested place, panelequipment, product and sharedpanel objects.
            // mMac is not set on this path, so it waits for getDeviceInfoOnSn in onResume.
            if (mIsScan) {
                JSONObject placeJSON = mDeviceJson.optJSONObject("place");
                mPlaceId = placeJSON.optString("placeid");
                mPlaceName = placeJSON.optString("name");

                //获取组装设备前一个sn
                mSn = mDeviceJson.optJSONObject("panelequipment").optString("sn");
                mNameTextView.setText(mDeviceJson.optJSONObject("product").optString("name"));
                mAddressTextView.setText(mDeviceJson.optJSONObject("sharedpanel").optString("location"));

                mTypeTextView.setText(mDeviceJson.optJSONObject("product").optString("model").toUpperCase());
            } else {
                // List intents carry flat fields. 'online' equal to 1 shows 在线; any other value,
                // or a missing field, shows 离线.
                mPlaceId = mDeviceJson.optString("placeid");
                mPlaceName = mDeviceJson.optString("name");
                mSn = mDeviceJson.optString("panelequipmentsn");
                mNameTextView.setText(mDeviceJson.optString("name"));
                mAddressTextView.setText(mDeviceJson.optString("address"));

                mTypeTextView.setText(mDeviceJson.optString("productmodel").toUpperCase());
                mMac = BluetoothUtil.addMacColon(mDeviceJson.optString("mac"));
                boolean isOnline = mDeviceJson.optInt("online") == 1;
                mStatusTextView.setText(isOnline ? "在线" : "离线");
            }

            // The slot list request needs only mSn. Its result replaces the defaults seeded above,
            // on the UI thread.
            getNewXMJList();

            mSnTextView.setText(mSn);
            mTimeTextView.setText("00:00-23:59");
            // Connection priority needs API 21 and a known MAC, so on the scan path, where mMac is
            // still null, this is skipped.
            if (mMac != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LeProxy.getInstance().requestConnectionPriority(mMac, 1);
            }

            // Created here so case 31 and onDestroy can use it. If an earlier line in this try
            // throws, mOADProxy stays null.
            mOADProxy = LeProxy.getInstance().getOADProxy(this, OADType.cc2640_r2_oad);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Maps the stored user type string to mUserType. A parse failure leaves it at 0.
        try {
            mUserArray = new JSONArray(User.get(this).getUserInfo());
            if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)) {
                mUserType = 0;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)) {
                mUserType = 1;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD) || UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)) {  //运维
                mUserType = 2;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_PARTNER)) {
                mUserType = 3;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_TESTER)) {
                mUserType = 4;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_SHIPPER)) {
                mUserType = 5;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_DISPATCHER)) {  //调度
                mUserType = 6;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refetches the device record each time the screen resumes. Edits made in
     * FieldDeviceAddActivity therefore appear, and mMac, mPassword and mVersion are current before
     * a connect.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getDeviceInfoOnSn();
    }

    /**
     * Handles header and action taps. Slot taps and the two checkboxes have their own listeners.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //编辑小魔柜
            case R.id.editLinearLayout:
                // The edit screen gets the intent JSON and scan flag this screen started with,
                // plus the place id. EXTRA_VALUE is passed as false.
                Intent editIntent = new Intent(CabinetDetailsActivity.this, FieldDeviceAddActivity.class);
                editIntent.putExtra("com.dortevex.EXTRA_ORDER_INFO", mDeviceJson.toString());
                editIntent.putExtra("com.dortevex.EXTRA_ID", mPlaceId);
                editIntent.putExtra("com.dortevex.EXTRA_VALUE", false);
                editIntent.putExtra("com.dortevex.EXTRA_SCAN", mIsScan);
                startActivity(editIntent);
                break;

            //删除小魔柜
            case R.id.deleteLinearLayout:
                // The confirmation names the serial and place. Only its right button runs
                // removeFieldDevice.
                showRemoveCabinetDialog("是否将小魔柜" + mSn + "从“" + mPlaceName + "”移除");
                break;
            // 蓝牙连接
            case R.id.connectionRelativeLayout:
                // Resetting the once-per-connection flags makes the next successful link sync and
                // upload again. An already online link is left untouched.
                mIsSyncn = false;
                mIsUpCabinet = false;
                if (!mIsOnline) {
                    connectionBle();
                }
                break;

            // 打电话
            case R.id.fullTextView:
                // Calling needs mPhone, which only getXMJInfoOnWexin sets. On API 23+ without
                // CALL_PHONE, the result arrives in onRequestPermissionsResult under request code
                // 0, which location requests also use.
                if (mPhone != null) {
                    mIsApplyCall = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        }
                    } else {
                        try {
                            Intent intent2 = new Intent();
                            intent2.setAction(Intent.ACTION_CALL);
                            intent2.setData(Uri.parse("tel:" + mPhone));
                            startActivity(intent2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            //订单管理
            case R.id.orderRelativeLayout:
                // Order management receives the intent JSON unchanged.
                Intent intent = new Intent(CabinetDetailsActivity.this, CabinetPositionActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", mDeviceJson.toString());
                startActivity(intent);
                break;
            //导航
            case R.id.navLinearLayout:
                navigation();
                break;
            case R.id.newVersionLinearLayout:
                // The update is sent over the BLE link, so the link must be up. mIsUpdate must
                // also be set, so the flow starts only when a newer version exists.
                if (mIsOnline && mIsUpdate) {
                    showDownLoadDialog();
                } else {
                    Toast.makeText(getApplication(), "请先连接小魔柜蓝牙", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Call and location requests share request code 0, so this tells them apart by the first
     * permission name only. A granted location permission starts a one-shot AMap fix behind a
     * progress dialog. An empty grantResults array only reaches the super call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)) {
                    try {
                        if (mPhone != null) {
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhone)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    initLocation();
                    showDialog(getString(R.string.release_location_tip));
                    mlocationClient.startLocation();
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)) {
                    Toast.makeText(getApplication(), "要开起拨打电话权限才能打电话哦", Toast.LENGTH_SHORT).show();
                } else {
                    // mIsApplyCall is set by any tap on the phone number. Here it is consumed: the
                    // call message shows once and the flag is cleared.
                    if (mIsApplyCall) {
                        mIsApplyCall = false;
                        Toast.makeText(getApplication(), "要开起拨打电话权限才能打电话哦", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Tears down in this order: static scan target, OAD proxy, update dialog, BLE link, receiver,
     * dialogs, the four connection timers, scan, and location client. All steps share one try, so
     * an exception in an early step skips the rest.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            mAddMac = null;
            if (mOADProxy != null) {
                mOADProxy.release();
            }
            disUpDialog();
            if (mMac != null) {
                LeProxy.getInstance().disconnect(mMac);
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);

            if (mMsgTipDialog != null) {
                if (mMsgTipDialog.isShowing()) {
                    mMsgTipDialog.dismiss();
                }
            }

            if (mMyProgressDialog != null) {
                if (mMyProgressDialog.isShowing()) {
                    mMyProgressDialog.dismiss();
                }
            }
            mHandler.removeCallbacks(mFirstTimeOutRunnable);
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.removeCallbacks(mSendMsgRunnable);
            mHandler.removeCallbacks(mScanRunnable);
            scanLeDevice(false);
            if (mlocationClient != null) {
                mlocationClient.onDestroy();
                mlocationClient = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Resolves the tapped slot to its one-based position and to the XMJDevice at index position−1,
     * then either connects or ejects. Offline, any tap starts connectionBle. Online, role 2 may
     * eject only private slots or slots whose err is above 1, role 6 may eject any slot, and other
     * roles get no action. For the server, positions are padded to two digits, e.g. slot 5 becomes
     * '05'.
     */
    private View.OnClickListener mXMJItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // These defaults remain when mDevices is shorter than the tapped position: position
            // '0', an all-zero mac, not private, err 0.
            XMJDevice xmjDevice = null;
            String position = "0";
            String mac = "000000000000";
            boolean isRelease = false;
            int err = 0; //故障
            switch (v.getId()) {
                case R.id.xmj1LinearLayout:
                    if (mDevices.size() > 0) {
                        position = "1";
                        xmjDevice = mDevices.get(0);
                        mac = xmjDevice.getMac();
                        isRelease = xmjDevice.isPrivate();
                        // getErr must hold an integer string, or Integer.valueOf throws here.
                        err = Integer.valueOf(xmjDevice.getErr());
                    }
                    break;
                case R.id.xmj2LinearLayout:
                    if (mDevices.size() > 1) {
                        position = "2";
                        xmjDevice = mDevices.get(1);
                        mac = xmjDevice.getMac();
                        isRelease = xmjDevice.isPrivate();
                        err = Integer.valueOf(xmjDevice.getErr());
                    }
                    break;
                case R.id.xmj3LinearLayout:
                    if (mDevices.size() > 2) {
                        position = "3";
                        xmjDevice = mDevices.get(2);
                        mac = xmjDevice.getMac();
                        isRelease = xmjDevice.isPrivate();
                        err = Integer.valueOf(xmjDevice.getErr());
                    }
                    break;
                case R.id.xmj4LinearLayout:
                    if (mDevices.size() > 3) {
                        position = "4";
                        xmjDevice = mDevices.get(3);
                        mac = xmjDevice.getMac();
                        isRelease = xmjDevice.isPrivate();
                        err = Integer.valueOf(xmjDevice.getErr());
                    }
                    break;
                case R.id.xmj5LinearLayout:
                    if (mDevices.size() > 4) {
                        position = "5";
                        xmjDevice = mDevices.get(4);
                        mac = xmjDevice.getMac();
                        isRelease = xmjDevice.isPrivate();
                        err = Integer.valueOf(xmjDevice.getErr());
                    }
                    break;
                case R.id.xmj6LinearLayout:
                    if (mDevices.size() > 5) {
                        position = "6";
                        xmjDevice = mDevices.get(5);
                        mac = xmjDevice.getMac();
                        isRelease = xmjDevice.isPrivate();
                        err = Integer.valueOf(xmjDevice.getErr());
                    }
                    break;
                case R.id.xmj7LinearLayout:
                    if (mDevices.size() > 6) {
                        position = "7";
                        xmjDevice = mDevices.get(6);
                        mac = xmjDevice.getMac();
                        isRelease = xmjDevice.isPrivate();
                        err = Integer.valueOf(xmjDevice.getErr());
                    }
                    break;
                case R.id.xmj8LinearLayout:
                    if (mDevices.size() > 7) {
                        position = "8";
                        xmjDevice = mDevices.get(7);
                        mac = xmjDevice.getMac();
                        isRelease = xmjDevice.isPrivate();
                        err = Integer.valueOf(xmjDevice.getErr());
                    }
                    break;
                case R.id.xmj9LinearLayout:
                    if (mDevices.size() > 8) {
                        position = "9";
                        xmjDevice = mDevices.get(8);
                        mac = xmjDevice.getMac();
                        isRelease = xmjDevice.isPrivate();
                        err = Integer.valueOf(xmjDevice.getErr());
                    }
                    break;
                case R.id.xmj10LinearLayout:
                    if (mDevices.size() > 9) {
                        position = "10";
                        xmjDevice = mDevices.get(9);
                        mac = xmjDevice.getMac();
                        isRelease = xmjDevice.isPrivate();
                        err = Integer.valueOf(xmjDevice.getErr());
                    }
                    break;
                case R.id.xmj11LinearLayout:
                    // New cabinets ignore taps on slots 11 and 12 entirely, even before the
                    // connect check.
                    if (mIsNewCabinet) {
                        return;
                    }
                    if (mDevices.size() > 10) {
                        position = "11";
                        xmjDevice = mDevices.get(10);
                        mac = xmjDevice.getMac();
                        isRelease = xmjDevice.isPrivate();
                        err = Integer.valueOf(xmjDevice.getErr());
                    }
                    break;
                case R.id.xmj12LinearLayout:
                    if (mIsNewCabinet) {
                        return;
                    }
                    if (mDevices.size() > 11) {
                        position = "12";
                        xmjDevice = mDevices.get(11);
                        mac = xmjDevice.getMac();
                        isRelease = xmjDevice.isPrivate();
                        err = Integer.valueOf(xmjDevice.getErr());
                    }
                    break;


            }
            if (!mIsOnline) {
                connectionBle();
            } else {
                if (mUserType == 2) {//运维
                    if (isRelease || err > 1) {
                        // New cabinets eject through the server. upXMJOutNum sends the BLE command
                        // only after a 200 reply.
                        if (mIsNewCabinet) {
                            if (Integer.valueOf(position) < 10) {
                                position = "0" + Integer.valueOf(position);
                            }

                            upXMJOutNum(position, null);
                        } else {
                            // Old cabinets get the command directly over BLE: 'user:false', a 100
                            // ms pause on the UI thread, then 'l<position>:<mac>' with the
                            // unpadded position, e.g. 'l5:<mac>' for slot 5. The server report
                            // follows with '05'.
                            LeProxy.getInstance().send(mMac, "user:false".getBytes(), true);
                            SystemClock.sleep(100);
                            LeProxy.getInstance().send(mMac, ("l" + position + ":" + mac).getBytes(), true);
                            if (Integer.valueOf(position) < 10) {
                                position = "0" + Integer.valueOf(position);
                            }
                            upDataOutXMJ(BluetoothUtil.deleteMacColon(mMac), mac, position, xmjDevice.getBattery(), xmjDevice.getErr());
                        }
                    } else {
                        Toast.makeText(getApplication(), "不是故障或私有化设备，不能进行弹出操作", Toast.LENGTH_SHORT).show();
                    }
                } else if (mUserType == 6) {//调度
                    // Dispatchers use the same two ejection paths without the private or fault
                    // check.
                    if (mIsNewCabinet) {
                        if (Integer.valueOf(position) < 10) {
                            position = "0" + Integer.valueOf(position);
                        }

                        upXMJOutNum(position, null);
                    } else {
                        LeProxy.getInstance().send(mMac, "user:false".getBytes(), true);
                        SystemClock.sleep(100);
                        LeProxy.getInstance().send(mMac, ("l" + position + ":" + mac).getBytes(), true);
                        if (Integer.valueOf(position) < 10) {
                            position = "0" + Integer.valueOf(position);
                        }
                        upDataOutXMJ(BluetoothUtil.deleteMacColon(mMac), mac, position, xmjDevice.getBattery(), xmjDevice.getErr());
                    }
                }
            }
        }
    };

    /**
     * Loads the old-cabinet slot list by cabinet MAC, up to 12 entries from page 1. It writes mac,
     * battery, status and the private flag into mDevices and redraws the grid. It then chains
     * getXMJList(address) to compare macs with the holder list. Network failures are ignored.
     */
    private void getXMJList() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("limit", "12");
            params.put("page", "1");
            params.put("token", User.get(CabinetDetailsActivity.this).getUserToken());
            params.put("cabinetmac", BluetoothUtil.deleteMacColon(mMac));

            ServiceApi.getCabinetXMJList(params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        final JSONArray array = jsonObject.optJSONArray("result");
                        // Resets to twelve defaults before applying the response, so slots missing
                        // from the list render as empty.
                        mDevices.clear();
                        setDefaultXMJ();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (array != null && array.length() > 0) {
                                    //更新控柜小魔柜
                                    for (int k = 0; k < array.length(); k++) {
                                        try {
                                            JSONObject xmjJSON = array.optJSONObject(k);//获取柜子里面小魔柜
                                            String xmjMac = "000000000000";
                                            // A missing, JSON-null or literal 'null' mac keeps the
                                            // all-zero marker, which upDataView treats as not
                                            // inserted.
                                            if (!xmjJSON.isNull("phoneholdermac") && xmjJSON.optString("phoneholdermac") != null && !xmjJSON.optString("phoneholdermac").equalsIgnoreCase("null")) {
                                                xmjMac = xmjJSON.optString("phoneholdermac").toUpperCase();
                                            }
                                            //设置Mac小魔柜
                                            setDevice(new XMJDevice(xmjMac, Integer.toString(Integer.valueOf(xmjJSON.optString("portsn")))));
                                            //设置小魔柜电量状态
                                            setNormalStatus(xmjJSON.optInt("phoneholderpower") + "", Integer.toString(Integer.valueOf(xmjJSON.optString("portsn"))), Integer.toString(xmjJSON.optInt("status")));
                                            //公有化或私有化判断处理
                                            boolean isPrivate = !xmjJSON.isNull("privatized") && !xmjJSON.optString("privatized").equalsIgnoreCase("0");
                                            boolean isOwnership = xmjJSON.optString("ownership") != null && xmjJSON.optString("ownership").equalsIgnoreCase("private");
                                            // A slot is private when privatized is present and not
                                            // '0', or when ownership is 'private'.
                                            // setPrivateDevice must run after setNormalStatus,
                                            // because setNormalStatus resets the flag to false.
                                            if (isPrivate || isOwnership) {
                                                //设置私有化设备
                                                setPrivateDevice(Integer.toString(Integer.valueOf(xmjJSON.optString("portsn"))), true);
                                            } else {
                                                setPrivateDevice(Integer.toString(Integer.valueOf(xmjJSON.optString("portsn"))), false);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                upDataView();
                            }
                        });
                        getXMJList(BluetoothUtil.deleteMacColon(mMac));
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
     * Slot list for new cabinets, keyed by panel serial. On the UI thread it resets mDevices to
     * twelve defaults. For each sharedsockets entry it then writes battery, serial and socket
     * status into the slot named by socketsn. upDataView runs only when the array has entries, so
     * an empty or missing array leaves the grid as last drawn even though mDevices was reset.
     */
    private void getNewXMJList() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("panelequipmentsn", mSn);
            params.put("token", User.get(CabinetDetailsActivity.this).getUserToken());

            ServiceApi.getCabinetAndUmbrellaHasDeviceList(params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        final JSONArray array = jsonObject.optJSONArray("sharedsockets");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDevices.clear();
                                setDefaultXMJ();
                                if (array != null && array.length() > 0) {
                                    //更新控柜小魔柜
                                    for (int k = 0; k < array.length(); k++) {
                                        try {
                                            JSONObject xmjJSON = array.optJSONObject(k);//获取柜子里面小魔柜
                                            // The literal 'null' is the no-serial marker that
                                            // upDataView checks. A real serial is upper-cased.
                                            String xmjSn = "null";
                                            if (!xmjJSON.isNull("articleequipmentsn") && xmjJSON.optString("articleequipmentsn") != null && !xmjJSON.optString("articleequipmentsn").equalsIgnoreCase("null")) {
                                                xmjSn = xmjJSON.optString("articleequipmentsn").toUpperCase();
                                            }

                                            // Integer.valueOf followed by toString strips leading
                                            // zeros, e.g. socketsn '07' becomes '7'. That matches
                                            // the positions setDefaultXMJ seeds.
                                            String positon = Integer.toString(Integer.valueOf(xmjJSON.optString("socketsn")));//端口
                                            String err = xmjJSON.optString("socketstatus");//故障
                                            String power = "0";
                                            // Battery defaults to '0' when batterypower is missing
                                            // or JSON null, which keeps Integer.valueOf in
                                            // upDataView from failing on it.
                                            if (!xmjJSON.isNull("batterypower")) {//电量
                                                power = xmjJSON.optString("batterypower");
                                            }

                                            //设置Mac小魔柜
                                            setSn(power, positon, xmjSn, err);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    upDataView();
                                }
                            }
                        });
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
     * Fetches the device record by serial. On the UI thread it reads the BLE mac, password and
     * version, the place and location labels, the model and the 4G online flag. mPlaceJson is
     * assigned on the callback thread before that UI update. An empty version shows '1.0' and
     * skips the server version check. A missing nested object throws inside the try and stops the
     * remaining updates.
     */
    public void getDeviceInfoOnSn() {
        Map<String, String> params = new HashMap<>();
        params.put("sn", mSn);
        params.put("token", User.get(this).getUserToken());

        ServiceApi.getDeviceInfoOnSn(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    mPlaceJson = json.optJSONObject("place");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String mac = json.optJSONObject("bluetooth").optString("mac").toUpperCase();
                                String password = json.optJSONObject("bluetooth").optString("password");
                                mVersion = json.optJSONObject("bluetooth").optString("version");
                                mMac = BluetoothUtil.addMacColon(mac);
                                mPassword = password;

                                mFiledTextView.setText(json.optJSONObject("place").optString("name") + "（" + json.optJSONObject("sharedpanel").optString("location") + ")");
                                mAddressTextView.setText(json.optJSONObject("place").optString("address"));


                                // The product id comes from the intent JSON, not this response.
                                // When that JSON has no top-level productid, optString returns ''.
                                mProductId = mDeviceJson.optString("productid");
                                mTypeTextView.setText(json.optJSONObject("product").optString("model").toUpperCase());

                                boolean isOnline = json.optJSONObject("fourthgdevice").optBoolean("online");
                                mStatusTextView.setText(isOnline ? "在线" : "离线");

                                if (mVersion == null || mVersion.isEmpty()) {
                                    mVersionTextView.setText("1.0");
                                } else {
                                    mVersionTextView.setText(mVersion);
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
     * Refetches the record by serial after an ownership edit. For new cabinets it only refreshes
     * mMac and mPassword. For old cabinets it refreshes name, address, business hours, contact
     * phone and public/private state. Ownership null, 'null' or 'private' counts as not released;
     * any other value counts as released, and the checkbox follows.
     */
    private void getXMJInfoOnWexin(String sn) {
        Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getXMJInfo(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                final String json = response.body().string();
                try {
                    final JSONObject jsonObject = new JSONObject(json);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject recordJSON = jsonObject.optJSONObject("record");
                            if (mIsNewCabinet) {
                                String mac = recordJSON.optString("mac").toUpperCase();
                                String password = recordJSON.optString("password");
                                mMac = BluetoothUtil.addMacColon(mac).toUpperCase();
                                mPassword = password;
                            } else {
                                mNameTextView.setText(recordJSON.optString("nickname"));
                                mAddressTextView.setText(recordJSON.optString("address"));
                                // Business hours and the contact number are read from the intent
                                // JSON, not from the response. Hours fall back to 00:00-23:59 when
                                // absent or the literal 'null'.
                                if (!mDeviceJson.isNull("businesshours") && !mDeviceJson.optString("businesshours").equalsIgnoreCase("null")) {
                                    mTimeTextView.setText(mDeviceJson.optString("businesshours"));
                                } else {
                                    mTimeTextView.setText("00:00-23:59");
                                }

                                if (!mDeviceJson.isNull("contactmobile") && mDeviceJson.optString("contactmobile") != null) {
                                    mFullTextView.setText(mDeviceJson.optString("contactmobile"));
                                    mPhone = mDeviceJson.optString("contactmobile");
                                }

                                if (recordJSON.isNull("ownership") || recordJSON.optString("ownership").equalsIgnoreCase("null") || recordJSON.optString("ownership").equalsIgnoreCase("private")) {
                                    mIsRelease = false;
                                } else {
                                    mIsRelease = true;
                                }
                                mReleaseCheckBox.setChecked(mIsRelease);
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
     * Asks the server for the product's latest firmware. On code 200 it stores the download URL
     * and version, then compares numerically on the UI thread. For example, server 1.3 against
     * device '1.2' sets mIsUpdate and shows the badge, while equal or lower clears both. A
     * non-numeric mVersion makes Double.valueOf throw, which is caught and leaves the previous
     * state.
     */
    private void queryDeviceVersionInfo(String productId) {
        Map<String, String> params = new HashMap<>();
        params.put("productid", productId);
        params.put("token", User.get(this).getUserToken());

        ServiceApi.getVersionInfo(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.optInt("code") == 200) {
                        JSONObject record = json.optJSONObject("record");
                        mLoadUrl = record.optString("url");
                        mFinlVersion = record.optDouble("version");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (mFinlVersion > Double.valueOf(mVersion)) {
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

    /**
     * 获取电杆下的小魔柜列表
     */
    private void getCabinetXMJList() {
        // Runs 3 s after the bt11 or bt12 report for old cabinets. It re-reads the server slot
        // list only to mark private slots: it sets the flag but does not clear it. It redraws only
        // when the list has entries.
        Map<String, String> params = new HashMap<>();
        params.put("limit", "12");
        params.put("page", "1");
        params.put("token", User.get(CabinetDetailsActivity.this).getUserToken());
        params.put("cabinetmac", BluetoothUtil.deleteMacColon(mMac));

        ServiceApi.getCabinetXMJList(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    final JSONArray array = jsonObject.optJSONArray("result");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (array != null && array.length() > 0) {
                                //更新控柜小魔柜
                                for (int k = 0; k < array.length(); k++) {
                                    JSONObject xmjJSON = array.optJSONObject(k);//获取柜子里面小魔柜

                                    //公有化或私有化判断处理
                                    boolean isPrivate = !xmjJSON.isNull("privatized") && !xmjJSON.optString("privatized").equalsIgnoreCase("0");
                                    boolean isOwnership = xmjJSON.optString("ownership") != null && xmjJSON.optString("ownership").equalsIgnoreCase("private");

                                    if (isPrivate || isOwnership) {
                                        String position = Integer.toString(Integer.valueOf(xmjJSON.optString("portsn")));//端口
                                        setPrivateDevice(position, true);
                                    }
                                }

                                upDataView();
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
     * 编辑小魔柜
     */
    private void editCabinet(boolean isRelease) {
        // isRelease true requests 'public' ownership and false requests 'private'. Every outcome
        // dismisses the progress dialog. Network and parse failures put the checkbox back to
        // mIsRelease. Any parsed response refetches the record, which sets the checkbox from the
        // server value.
        Map<String, String> params = new HashMap<>();
        params.put("mac", BluetoothUtil.deleteMacColon(mMac));
        params.put("userid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());
        params.put("ownership", isRelease ? "public" : "private");

        ServiceApi.editCabinet(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        mReleaseCheckBox.setChecked(mIsRelease);
                        Toast.makeText(getApplication(), R.string.field_add_net_work_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            getXMJInfoOnWexin(mSn);
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), R.string.field_add_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            mReleaseCheckBox.setChecked(mIsRelease);
                            Toast.makeText(getApplication(), R.string.field_add_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 弹出小魔柜
     *
     * @param socketSn
     * @param position
     */
    private void upXMJOutNum(final String socketSn, final String position) {
        // socketSn is the padded position, such as '05'. 'user:false' is sent from the response
        // callback before the code is checked. On code 200, 'l<n>:<mac>' follows, where n is
        // unpadded and the mac comes from mDevices index n−1. For example, '05' gives index 4 and
        // 'l5:<mac>'. Any other code shows the server message.
        Map<String, String> params = new HashMap<>();
        params.put("userid", User.get(this).getUserId());
        params.put("socketsn", socketSn);
        params.put("panelequipmentsn", mSn);
        params.put("token", User.get(this).getUserToken());

        ServiceApi.upXMJOutNum(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplication(), "网络异常，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    LeProxy.getInstance().send(mMac, "user:false".getBytes(), true);
                    SystemClock.sleep(100);
                    if (json.optInt("code") == 200) {
                        String mac = mDevices.get(Integer.valueOf(socketSn) - 1).getMac();
                        LeProxy.getInstance().send(mMac, ("l" + Integer.valueOf(socketSn) + ":" + mac).getBytes(), true);
                    } else {
                        final String message = json.optString("message");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMsgDialog(message);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(), "解析失败，请重试1", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 更新小魔柜连接视图
     */
    private void upDataView() {
        // Redraws every slot from mDevices, so it must run on the UI thread. A slot counts as
        // inserted when its mac is a real value or its serial is something other than 'null'. A
        // non-zero err sets is404; for an empty slot that code is shown as text. An inserted slot
        // that is neither private nor faulty shows its battery badge: above 90 gets the 100 icon,
        // above 70 the 70 icon, above 50 the 50 icon, otherwise the 40 icon. A level of exactly 90
        // therefore gets the 70 icon.
        for (int i = 0; i < mDevices.size(); i++) {
            XMJDevice device = mDevices.get(i);
            //是否插入
            boolean isInsert = true;
            if (device.getMac() == null || device.getMac().equalsIgnoreCase("000000000000") || device.getMac().equalsIgnoreCase("null")) {
                isInsert = false;
            }

            if (device.getSn() != null && !device.getSn().equalsIgnoreCase("null")) {
                isInsert = true;
            }

            //是否故障
            boolean isFault = !(device.getErr() != null && Integer.valueOf(device.getErr()) == 1);

            boolean is404 = device.getErr() != null && Integer.valueOf(device.getErr()) != 0;
            //是否私有化
            boolean isPrivate = device.isPrivate();

            //电量
            String battery = device.getBattery();
            // battery must be an integer string. The default '0' from setDefaultXMJ satisfies
            // that.
            int level = Integer.valueOf(battery);
            switch (Integer.valueOf(device.getPosition())) {
                case 1:
                    // The base background is set first. The branches below may replace it for
                    // private or faulty inserted slots.
                    mXmj1BgRelativeLayout.setBackgroundResource(isInsert ? isFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : is404 ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);
                    if (!isInsert) {
                        mXmj1BatRelativeLayout.setVisibility(View.GONE);

                        if (is404 == true) {
                            mXmj1BatTextView.setText(device.getErr());
                        } else {
                            mXmj1BatTextView.setText("");
                        }


                    } else {
                        // In this slot the private flag is tested before the fault flag.
                        if (isPrivate) {
                            mXmj1BatTextView.setText("");
                            mXmj1BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                            mXmj1BatRelativeLayout.setVisibility(View.GONE);
                        } else {
                            if (isFault) {
                                mXmj1BatTextView.setText(battery);
                                mXmj1BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                            } else {
                                mXmj1BatTextView.setText(battery);
                                mXmj1BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (level > 90) {
                                    //100
                                    mXmj1BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (level > 70) {
                                    //70
                                    mXmj1BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (level > 50) {
                                    //50
                                    mXmj1BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    //40
                                    mXmj1BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    mXmj2BgRelativeLayout.setBackgroundResource(isInsert ? isFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : is404 ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);

                    if (!isInsert) {
                        if (is404 == true) {
                            mXmj2BatTextView.setText(device.getErr());
                        } else {
                            mXmj2BatTextView.setText("");
                        }

                        mXmj2BatRelativeLayout.setVisibility(View.GONE);

                    } else {
                        // In this slot the fault flag is tested before the private flag.
                        if (isFault) {
                            mXmj2BatTextView.setText(battery);
                            mXmj2BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj2BatTextView.setText("");
                                mXmj2BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                                mXmj2BatRelativeLayout.setVisibility(View.GONE);
                            } else {
                                mXmj2BatTextView.setText(battery);
                                mXmj2BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (level > 90) {
                                    //100
                                    mXmj2BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (level > 70) {
                                    //70
                                    mXmj2BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (level > 50) {
                                    //50
                                    mXmj2BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    //40
                                    mXmj2BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    }
                    break;
                case 3:
                    mXmj3BgRelativeLayout.setBackgroundResource(isInsert ? isFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : is404 ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);

                    if (!isInsert) {
                        if (is404 == true) {
                            mXmj3BatTextView.setText(device.getErr());
                        } else {
                            mXmj3BatTextView.setText("");
                        }

                        mXmj3BatRelativeLayout.setVisibility(View.GONE);
                    } else {
                        if (isFault) {
                            mXmj3BatTextView.setText(battery);
                            mXmj3BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj3BatTextView.setText("");
                                mXmj3BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                                mXmj3BatRelativeLayout.setVisibility(View.GONE);
                            } else {
                                mXmj3BatTextView.setText(battery);
                                mXmj3BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (level > 90) {
                                    //100
                                    mXmj3BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (level > 70) {
                                    //70
                                    mXmj3BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (level > 50) {
                                    //50
                                    mXmj3BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    //40
                                    mXmj3BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    mXmj4BgRelativeLayout.setBackgroundResource(isInsert ? isFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : is404 ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);

                    if (!isInsert) {
                        if (is404 == true) {
                            mXmj4BatTextView.setText(device.getErr());
                        } else {
                            mXmj4BatTextView.setText("");
                        }

                        mXmj4BatRelativeLayout.setVisibility(View.GONE);
                    } else {
                        if (isFault) {
                            mXmj4BatTextView.setText(battery);
                            mXmj4BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj4BatTextView.setText("");
                                mXmj4BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                                mXmj4BatRelativeLayout.setVisibility(View.GONE);
                            } else {
                                mXmj4BatTextView.setText(battery);
                                mXmj4BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (level > 90) {
                                    //100
                                    mXmj4BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (level > 70) {
                                    //70
                                    mXmj4BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (level > 50) {
                                    //50
                                    mXmj4BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    //40
                                    mXmj4BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    mXmj5BgRelativeLayout.setBackgroundResource(isInsert ? isFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : is404 ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);

                    if (!isInsert) {
                        if (is404 == true) {
                            mXmj5BatTextView.setText(device.getErr());
                        } else {
                            mXmj5BatTextView.setText("");
                        }

                        mXmj5BatRelativeLayout.setVisibility(View.GONE);
                    } else {
                        if (isFault) {
                            mXmj5BatTextView.setText(battery);
                            mXmj5BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj5BatTextView.setText("");
                                mXmj5BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                                mXmj5BatRelativeLayout.setVisibility(View.GONE);
                            } else {
                                mXmj5BatTextView.setText(battery);
                                mXmj5BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (level > 90) {
                                    //100
                                    mXmj5BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (level > 70) {
                                    //70
                                    mXmj5BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (level > 50) {
                                    //50
                                    mXmj5BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    //40
                                    mXmj5BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    }
                    break;
                case 6:
                    mXmj6BgRelativeLayout.setBackgroundResource(isInsert ? isFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : is404 ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);

                    if (!isInsert) {
                        if (is404 == true) {
                            mXmj6BatTextView.setText(device.getErr());
                        } else {
                            mXmj6BatTextView.setText("");
                        }

                        mXmj6BatRelativeLayout.setVisibility(View.GONE);
                    } else {
                        if (isFault) {
                            mXmj6BatTextView.setText(battery);
                            mXmj6BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj6BatTextView.setText("");
                                mXmj6BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                                mXmj6BatRelativeLayout.setVisibility(View.GONE);
                            } else {
                                mXmj6BatTextView.setText(battery);
                                mXmj6BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (level > 90) {
                                    //100
                                    mXmj6BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (level > 70) {
                                    //70
                                    mXmj6BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (level > 50) {
                                    //50
                                    mXmj6BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    //40
                                    mXmj6BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    }
                    break;
                case 7:
                    mXmj7BgRelativeLayout.setBackgroundResource(isInsert ? isFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : is404 ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);

                    if (!isInsert) {
                        if (is404 == true) {
                            mXmj7BatTextView.setText(device.getErr());
                        } else {
                            mXmj7BatTextView.setText("");
                        }

                        mXmj7BatRelativeLayout.setVisibility(View.GONE);
                    } else {
                        if (isFault) {
                            mXmj7BatTextView.setText(battery);
                            mXmj7BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj7BatTextView.setText("");
                                mXmj7BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                                mXmj7BatRelativeLayout.setVisibility(View.GONE);
                            } else {
                                mXmj7BatTextView.setText(battery);
                                mXmj7BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (level > 90) {
                                    //100
                                    mXmj7BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (level > 70) {
                                    //70
                                    mXmj7BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (level > 50) {
                                    //50
                                    mXmj7BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    //40
                                    mXmj7BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    }
                    break;
                case 8:
                    mXmj8BgRelativeLayout.setBackgroundResource(isInsert ? isFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : is404 ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);

                    if (!isInsert) {
                        if (is404 == true) {
                            mXmj8BatTextView.setText(device.getErr());
                        } else {
                            mXmj8BatTextView.setText("");
                        }

                        mXmj8BatRelativeLayout.setVisibility(View.GONE);
                    } else {
                        if (isFault) {
                            mXmj8BatTextView.setText(battery);
                            mXmj8BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj8BatTextView.setText("");
                                mXmj8BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                                mXmj8BatRelativeLayout.setVisibility(View.GONE);
                            } else {
                                mXmj8BatTextView.setText(battery);
                                mXmj8BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (level > 90) {
                                    //100
                                    mXmj8BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (level > 70) {
                                    //70
                                    mXmj8BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (level > 50) {
                                    //50
                                    mXmj8BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    //40
                                    mXmj8BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    }
                    break;
                case 9:
                    mXmj9BgRelativeLayout.setBackgroundResource(isInsert ? isFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : is404 ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);

                    if (!isInsert) {
                        if (is404 == true) {
                            mXmj9BatTextView.setText(device.getErr());
                        } else {
                            mXmj9BatTextView.setText("");
                        }

                        mXmj9BatRelativeLayout.setVisibility(View.GONE);
                    } else {
                        if (isFault) {
                            mXmj9BatTextView.setText(battery);
                            mXmj9BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj9BatTextView.setText("");
                                mXmj9BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                                mXmj9BatRelativeLayout.setVisibility(View.GONE);
                            } else {
                                mXmj9BatTextView.setText(battery);
                                mXmj9BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (level > 90) {
                                    //100
                                    mXmj9BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (level > 70) {
                                    //70
                                    mXmj9BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (level > 50) {
                                    //50
                                    mXmj9BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    //40
                                    mXmj9BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    }
                    break;
                case 10:
                    mXmj10BgRelativeLayout.setBackgroundResource(isInsert ? isFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : is404 ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);

                    if (!isInsert) {
                        if (is404 == true) {
                            mXmj10BatTextView.setText(device.getErr());
                        } else {
                            mXmj10BatTextView.setText("");
                        }

                        mXmj10BatRelativeLayout.setVisibility(View.GONE);
                    } else {
                        if (isFault) {
                            mXmj10BatTextView.setText(battery);
                            mXmj10BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {

                            if (isPrivate) {
                                mXmj10BatTextView.setText("");
                                mXmj10BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                                mXmj10BatRelativeLayout.setVisibility(View.GONE);
                            } else {

                                mXmj10BatTextView.setText(battery);
                                mXmj10BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (level > 90) {
                                    //100
                                    mXmj10BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (level > 70) {
                                    //70
                                    mXmj10BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (level > 50) {
                                    //50
                                    mXmj10BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    //40
                                    mXmj10BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    mXmj11BgRelativeLayout.setBackgroundResource(isInsert ? isFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : is404 ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);

                    if (!isInsert) {
                        if (is404 == true) {
                            mXmj11BatTextView.setText(device.getErr());
                        } else {
                            mXmj11BatTextView.setText("");
                        }

                        mXmj11BatRelativeLayout.setVisibility(View.GONE);
                    } else {
                        if (isFault) {
                            mXmj11BatTextView.setText(battery);
                            mXmj11BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj11BatTextView.setText("");
                                mXmj11BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                                mXmj11BatRelativeLayout.setVisibility(View.GONE);
                            } else {
                                mXmj11BatTextView.setText(battery);
                                mXmj11BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (level > 90) {
                                    //100
                                    mXmj11BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (level > 70) {
                                    //70
                                    mXmj11BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (level > 50) {
                                    //50
                                    mXmj11BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    //40
                                    mXmj11BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    mXmj12BgRelativeLayout.setBackgroundResource(isInsert ? isFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : is404 ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);

                    if (!isInsert) {
                        if (is404 == true) {
                            mXmj12BatTextView.setText(device.getErr());
                        } else {
                            mXmj12BatTextView.setText("");
                        }

                        mXmj12BatRelativeLayout.setVisibility(View.GONE);
                    } else {
                        if (isFault) {
                            mXmj12BatTextView.setText(battery);
                            mXmj12BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj12BatTextView.setText("");
                                mXmj12BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                                mXmj12BatRelativeLayout.setVisibility(View.GONE);
                            } else {
                                mXmj12BatTextView.setText(battery);
                                mXmj12BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (level > 90) {
                                    //100
                                    mXmj12BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (level > 70) {
                                    //70
                                    mXmj12BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (level > 50) {
                                    //50
                                    mXmj12BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    //40
                                    mXmj12BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Slot model shared by every reader and writer. After setDefaultXMJ it holds one XMJDevice per
     * position '1'–'12', in order, with positions as unpadded strings. Most lookups go by
     * position. getXMJMacListStr and the tap handler go by index and rely on that order.
     */
    private ArrayList<XMJDevice> mDevices = new ArrayList<>();

    /**
     * Upserts a slot's mac by position. For an existing slot it marks the mac as reported. When
     * the new mac is null, '000000000000' or 'null', it also resets the serial to 'null', so
     * upDataView shows the slot empty; for example, 'm3:000000000000' empties slot 3. Unknown
     * positions are appended as given.
     */
    public void setDevice(XMJDevice device) {
        if (hasDeviceExit(device.getPosition())) {
            int index = getDeviceIndex(device.getPosition());
            XMJDevice tempDevice = mDevices.get(index);
            tempDevice.setMac(device.getMac());
            tempDevice.setIsMac(true);
            if (device.getMac() == null || device.getMac().equalsIgnoreCase("000000000000") || device.getMac().equalsIgnoreCase("null")) {
                tempDevice.setSn("null");
            }
            mDevices.set(index, tempDevice);
        } else {
            mDevices.add(device);
        }
    }

    /**
     * Writes battery and err for a position and clears its private flag. Unknown positions are
     * appended through the three-argument constructor. Callers that know the private state must
     * set it afterwards.
     */
    public void setNormalStatus(String power, String position, String err) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice device = mDevices.get(index);
            device.setBattery(power);
            device.setErr(err);
            device.setIsBattery(true);
            device.setIsPrivate(false);
            mDevices.set(index, device);
        } else {
            XMJDevice device = new XMJDevice(position, err, power);
            device.setIsPrivate(false);
            mDevices.add(device);
        }
    }

    /**
     * Does what setNormalStatus does, plus the report time, and redraws the grid on every call.
     * For example, 'bt3:80|0|15' arrives as setStatus("80", "3", "0", "15").
     */
    public void setStatus(String power, String position, String err, String time) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice device = mDevices.get(index);
            device.setBattery(power);
            device.setErr(err);
            device.setIsBattery(true);
            device.setIsPrivate(false);
            device.setTime(time);
            mDevices.set(index, device);
        } else {
            XMJDevice device = new XMJDevice(position, err, power, time);
            device.setIsPrivate(false);
            mDevices.add(device);
        }

        upDataView();
    }

    /**
     * Updates the serial and err of an existing slot. Unknown positions are ignored.
     */
    public void setSn(String position, String sn, String err) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice device = mDevices.get(index);
            device.setSn(sn);
            device.setErr(err);
            mDevices.set(index, device);
        }
    }

    /**
     * Also writes battery and marks it reported. getNewXMJList uses this form after seeding all
     * twelve positions, so the lookup finds positions 1–12.
     */
    public void setSn(String power, String position, String sn, String err) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice device = mDevices.get(index);
            device.setSn(sn);
            device.setErr(err);
            device.setBattery(power);
            device.setIsBattery(true);
            mDevices.set(index, device);
        }
    }


    /**
     * Overrides only the err of an existing slot. getXMJList(address) uses it to set '404'.
     */
    private void setDeviceErr(String position, String err) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice device = mDevices.get(index);
            device.setErr(err);
            mDevices.set(index, device);
        }
    }

    /**
     * Linear, case-insensitive search by position string. '05' does not match '5', so callers
     * normalize positions through Integer.valueOf first.
     */
    private boolean hasDeviceExit(String position) {
        boolean isFind = false;
        for (int i = 0; i < mDevices.size(); i++) {
            XMJDevice device = mDevices.get(i);
            if (device.getPosition().equalsIgnoreCase(position)) {
                isFind = true;
                break;
            }
        }

        return isFind;
    }

    /**
     * Returns the index of the first slot with that position, or −1. Every caller here checks
     * hasDeviceExit first.
     */
    private int getDeviceIndex(String position) {
        int index = -1;
        for (int i = 0; i < mDevices.size(); i++) {
            XMJDevice device = mDevices.get(i);
            if (device.getPosition().equalsIgnoreCase(position)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Sets the private flag on an existing slot, or appends a new zeroed slot that carries it.
     */
    public void setPrivateDevice(String position, boolean isPrivate) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice device = mDevices.get(index);
            device.setIsPrivate(isPrivate);
            mDevices.set(index, device);
        } else {
            XMJDevice device = new XMJDevice(position, "0", "0", "0");
            device.setIsPrivate(isPrivate);
            mDevices.add(device);
        }
    }

    /**
     * 设置默认小魔柜
     */
    private void setDefaultXMJ() {
        // Appends rather than replaces, so callers clear mDevices first. In onCreate the list
        // starts empty. Without the clear, positions would repeat and lookups would hit the first
        // copy.
        for (int i = 1; i < 13; i++) {
            XMJDevice device = new XMJDevice(Integer.toString(i), "0", "0", "0");
            device.setMac("000000000000");
            device.setIsMac(false);
            device.setIsPrivate(false);
            device.setSn("null");
            mDevices.add(device);
        }
    }

    /**
     * 获取空的小魔柜
     *
     * @return
     */
    public List<XMJDevice> getEmptyList() {
        // A slot counts as empty unless it has had both a battery report and a mac report. The
        // result keeps the order of mDevices.
        List<XMJDevice> devices = new ArrayList<>();
        for (int i = 0; i < mDevices.size(); i++) {
            XMJDevice device = mDevices.get(i);
            if (device.isBattery() && device.isMac()) {
            } else {
                devices.add(mDevices.get(i));
            }
        }

        return devices;
    }

    /**
     * 获取电量最大的小魔柜
     *
     * @return
     */
    private XMJDevice getMAXBatteryDevice() {
        // Starts from the first slot whatever its mac. A later slot replaces it only if its
        // battery is strictly higher and its mac is real, so ties keep the earlier slot. For
        // example, batteries 50, 80, 80 with real macs give the second slot. get(0) throws on an
        // empty list.
        XMJDevice maxDevice = mDevices.get(0);
        for (int i = 1; i < mDevices.size(); i++) {
            if (mDevices.get(i).getBattery() != null) {
                if (maxDevice == null) {
                    maxDevice = mDevices.get(i);
                } else {
                    if (Integer.valueOf(mDevices.get(i).getBattery()) > Integer.valueOf(maxDevice.getBattery())
                            && mDevices.get(i).getMac() != null && !mDevices.get(i).getMac().equalsIgnoreCase("000000000000") && !mDevices.get(i).getMac().equalsIgnoreCase("null")) {
                        maxDevice = mDevices.get(i);
                    }
                }
            }
        }
        return maxDevice;
    }

    /**
     * 导航
     */
    private void navigation() {
        // The condition parses as (API ≥ 23 and fine location missing) or (coarse location
        // missing), since && binds tighter than ||. A request goes out with code 0 and its result
        // lands in onRequestPermissionsResult. With both permissions granted, a one-shot fix
        // starts immediately.
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //Android6.0需要动态获取权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        } else {
            initLocation();
            showDialog(getString(R.string.release_location_tip));
            mlocationClient.startLocation();
        }
    }

    /**
     * 接口回调，准备接收位置信息
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        // Dismisses the progress dialog on any non-null callback. Only for error code 0 does it
        // tag the place JSON with markType 'cabinet' and pass it with the fix to
        // MainUitl.showLocation. New cabinets use mPlaceJson from getDeviceInfoOnSn and old ones
        // use the intent JSON; the put modifies that shared object.
        @Override
        public void onLocationChanged(AMapLocation loc) {
            if (null != loc) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                    }
                });

                try {
                    int errorCode = loc.getErrorCode();
                    if (errorCode == 0) {
                        if (mIsNewCabinet) {
                            mPlaceJson.put("markType", "cabinet");
                            MainUitl.showLocation(CabinetDetailsActivity.this, mPlaceJson, loc.getLatitude(), loc.getLongitude());
                        } else {
                            mDeviceJson.put("markType", "cabinet");
                            MainUitl.showLocation(CabinetDetailsActivity.this, mDeviceJson, loc.getLatitude(), loc.getLongitude());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Shows a new progress dialog and keeps only the newest reference, so disDialog can reach only
     * that one.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Switches the current progress dialog from its running message to a static icon. The
     * connect-failure notice uses this.
     */
    private void setDialogImage(int resID) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resID);
        }
    }

    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Leaves the current dialog visible for one second before dismissing it.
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
     * Exceptions thrown while dismissing are caught and printed.
     */
    private void disDialog() {
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disUpDialog() {
        if (mUpDialog != null) {
            if (mUpDialog.isShowing()) {
                mUpDialog.dismiss();
            }
        }
    }

    /**
     * Shows the update result under the update-tip title, with the passed text (the finish or fail
     * string) as the message. Cancel dismisses without clearing mHasDialogShow.
     */
    private void upDataFinish(String type) {
        if (!mHasDialogShow) {
            mHasDialogShow = true;
            new AlertDialog.Builder(CabinetDetailsActivity.this)
                    .setTitle(R.string.device_info_dialog_updata_tip)
                    .setMessage(type)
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

    public AMapLocationClientOption mLocationOption = null;
    private AMapLocationClient mlocationClient;

    /**
     * 定位
     */
    private void initLocation() {
        //初始化类
        if (mlocationClient != null) {
            // The earlier client is destroyed first, so repeated navigation taps do not leave
            // several clients reporting to the same listener.
            mlocationClient.onDestroy();
        }
        mlocationClient = new AMapLocationClient(getApplication());
        //设置定位监听
        mlocationClient.setLocationListener(mLocationListener);
        setUpMap();
    }

    /**
     * 设置定位参数
     */
    private void setUpMap() {
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回地址信息
        mLocationOption.setNeedAddress(true);
        //设置是否只定位一次
        mLocationOption.setOnceLocation(true);
        //设置是否允许模拟位置
        mLocationOption.setMockEnable(false);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
    }

    /**
     * Starts a connection attempt: a direct connect with a scan fallback. It drops every other
     * LeProxy link and, when MyApplication.IS_AUTO_CONNECTION is set, stops the app-wide service's
     * devices and scan. It then arms mFirstTimeOutRunnable one second out. The result arrives
     * later through mLocalReceiver. setDecode(true) is applied only when connect accepts the
     * request. A missing or disabled adapter shows a toast and leaves mAddMac null.
     */
    private void connectionBle() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        mAddMac = null;
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(getApplication(), R.string.phone_holder_open_bluetooth, Toast.LENGTH_SHORT).show();
        } else {
            try {
                mBluetoothAdapter = adapter;
                try {
                    LeProxy.getInstance().disConnectionAllDevice(CabinetDetailsActivity.this);
                    if (MyApplication.IS_AUTO_CONNECTION) {
                        BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                        BluetoothControl.getInstance().getApplicationService().stopScan();
                    }
                    showDialog("正在连接设备");
                    FIRST_TIME_OUT = 5;
                    mConnectionLevel = 0;
                    // mAddMac must be set before connecting, or mLocalReceiver would drop the
                    // events this attempt produces.
                    mAddMac = mMac;
                    mIsSyncn = false;
                    mIsUpCabinet = false;
                    mHandler.postDelayed(mFirstTimeOutRunnable, 1000);
                    // An existing link is dropped and reopened after 3 s, so the handshake runs
                    // from service discovery again.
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
                        }, 3000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts resending sendMsg: the first send goes out after 10 ms, then one every second, ten in
     * all, unless a reply removes mSendMsgRunnable sooner. Before posting, it cancels the pending
     * resend of the previous payload.
     */
    private void sendMessage(String sendMsg) {
        mSendMsg = sendMsg;
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.postDelayed(mSendMsgRunnable, 10);
    }

    /**
     * 显示提示框
     *
     * @param msg
     */
    private void showMsgDialog(String msg) {
        // Both buttons only dismiss, so the dialog serves purely as a notice.
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String content) {
                dialog.dismiss();

            }
        }, msg);
        mMsgTipDialog.show();
    }

    /**
     * 显示提示框
     *
     * @param msg
     */
    private void showRemoveCabinetDialog(String msg) {
        // Removal runs only from the right button. A progress dialog covers it, and
        // removeFieldDevice's callbacks dismiss that dialog.
        mMsgTipDialog = new MsgTipDialog(this, msg, "删除提示", true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String content) {
                dialog.dismiss();
                showDialog("正在删除");
                removeFieldDevice(mSn);
            }
        });
        mMsgTipDialog.show();
    }

    // 直连超时后断开并转为扫描设备
    private Runnable mFirstTimeOutRunnable = new Runnable() {
        // Ticks once a second after connectionBle. Starting from FIRST_TIME_OUT 5, it decrements
        // on five ticks and decides on the sixth, about 6 s after the connect. If services were
        // not discovered by then (mConnectionLevel below 1), it drops the link and switches to
        // scanning with a 30 s budget; otherwise it stops.
        @Override
        public void run() {
            if (FIRST_TIME_OUT > 0) {
                FIRST_TIME_OUT--;
                mHandler.postDelayed(this, 1000);
            } else {
                if (mConnectionLevel < 1) {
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

    // 扫描连接超时处理
    private Runnable mTimeoutRunnable = new Runnable() {
        // Counts TIME_OUT down once per second. From 30 it gives up on the 31st tick. Giving up
        // stops resends and scan restarts and shows the failure notice for a second. It also
        // clears mAddMac so later broadcasts are ignored, disconnects, and restarts the app-wide
        // connection when IS_AUTO_CONNECTION is set. The 'ower' reply, password or MAC rejection,
        // a handled disconnect and onDestroy remove it.
        @Override
        public void run() {
            TIME_OUT--;
            if (TIME_OUT < 0) {
                mIsScanDevice = true;
                disDialog();
                mHandler.removeCallbacks(mSendMsgRunnable);
                showDialog("连接失败，请确认设备是否在附近");
                setDialogImage(R.drawable.ic_tip_notice_icon);
                delayedDisDialog();
                mHandler.removeCallbacks(this);
                mAddMac = null;
                LeProxy.getInstance().disconnect(mMac);
                if (MyApplication.IS_AUTO_CONNECTION) {
                    BluetoothControl.getInstance().getApplicationService().startConnection();
                }
            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * 循环发送消息,超过次数将不在发送消息
     */
    private Runnable mSendMsgRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends the current mSendMsg if it is set, then reschedules itself while resends
            // remain. A null mSendMsg still uses up a resend.
            if (mSendTimeOut > 0) {
                if (mSendMsg != null) {
                    LeProxy.getInstance().send(mMac, mSendMsg.getBytes(), true);
                }
                mSendTimeOut--;
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * Runs SCAN_PERIOD after each scan start. It stops the scan once the target has been found or
     * timed out. Otherwise it starts the scan again, which posts this runnable again.
     */
    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsScanDevice) {
                scanLeDevice(false);
            } else {
                scanLeDevice(true);
            }
        }
    };


    /**
     * enable true needs mBluetoothAdapter, which connectionBle sets before any scan starts.
     * Stopping tolerates a null adapter, so onDestroy can call it unconditionally.
     */
    private void scanLeDevice(boolean enable) {
        if (enable) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            if (mBluetoothAdapter != null) {
                mHandler.removeCallbacks(mScanRunnable);
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Reacts only to the target mMac. It marks the target found, stops scanning and resets the
     * stage to 0. When at least 5 s of the 30 s budget remain, it connects on the UI thread, or
     * drops and reconnects after 5 s if LeProxy still reports a link. With less than 5 s left it
     * does not connect, and mTimeoutRunnable later reports failure.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    //检查扫描到的设备是否为当前设备
                    if (mMac.equalsIgnoreCase(device.getAddress())) {
                        mAddMac = mMac;
                        mIsScanDevice = true;
                        mConnectionLevel = 0;
                        scanLeDevice(false);
                        setDialogMsg("正在连接设备");
                        mHandler.removeCallbacks(mScanRunnable);
                        if (TIME_OUT < 5) {
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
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
                                        }, 5000);
                                    }
                                }
                            });
                        }
                    }
                }
            };

    /**
     * 连接
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        // Drives the handshake and every device report. Events count only while mAddMac is set and
        // the address equals mMac. The action maps to a code: 0 data, 1 connected, 2 disconnected,
        // 3 connect error, 4 timeout, 5 services discovered. Data payloads are 'key:value'
        // strings. Any exception while handling data stops the pending resends.
        @Override
        public void onReceive(final Context context, Intent intent) {
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if (mAddMac != null) {
                if (address.equalsIgnoreCase(mMac)) {
                    final String action = intent.getAction();
                    int tempStatus = -1;
                    switch (action) {
                        case ".LeProxy.ACTION_GATT_CONNECTED":
                            tempStatus = 1;
                            break;
                        case ".LeProxy.ACTION_DATA_AVAILABLE":
                            tempStatus = 0;
                            break;
                        case ".LeProxy.ACTION_GATT_DISCONNECTED":
                            tempStatus = 2;
                            break;
                        case ".LeProxy.ACTION_CONNECT_ERROR":
                            tempStatus = 3;
                            break;
                        case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                            tempStatus = 4;
                            break;
                        case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                            tempStatus = 5;
                            break;
                    }

                    switch (tempStatus) {
                        case 0:
                            try {
                                // The bytes become a String in the platform default charset and
                                // are split on ':'. strArray[0] is the key and strArray[1] the
                                // value; for example, 'code:400' gives key 'code' and value '400'.
                                byte[] message = intent.getByteArrayExtra(".LeProxy.EXTRA_DATA");
                                final String data = new String(message);
                                String[] strArray = data.split(":");
                                int status = -1;

                                // Keys map to statuses: code 0, con 1, ower 2, m1–m12 3–14,
                                // bt1–bt12 15–26, out 27, nbrssi 28, ver 29, netvoice 30, oad 31,
                                // up 32, 4ginit 33. Unknown keys leave −1, and nothing below runs.
                                switch (strArray[0]) {
                                    case "code":
                                        status = 0;
                                        break;
                                    case "con":
                                        status = 1;
                                        break;
                                    case "ower":
                                        status = 2;
                                        break;
                                    case "m1":
                                        status = 3;
                                        break;
                                    case "m2":
                                        status = 4;
                                        break;
                                    case "m3":
                                        status = 5;
                                        break;

                                    case "m4":
                                        status = 6;
                                        break;
                                    case "m5":
                                        status = 7;
                                        break;
                                    case "m6":
                                        status = 8;
                                        break;
                                    case "m7":
                                        status = 9;
                                        break;
                                    case "m8":
                                        status = 10;
                                        break;
                                    case "m9":
                                        status = 11;
                                        break;
                                    case "m10":
                                        status = 12;
                                        break;
                                    case "m11":
                                        status = 13;
                                        break;
                                    case "m12":
                                        status = 14;
                                        break;

                                    case "bt1":
                                        status = 15;
                                        break;
                                    case "bt2":
                                        status = 16;
                                        break;
                                    case "bt3":
                                        status = 17;
                                        break;

                                    case "bt4":
                                        status = 18;
                                        break;
                                    case "bt5":
                                        status = 19;
                                        break;
                                    case "bt6":
                                        status = 20;
                                        break;
                                    case "bt7":
                                        status = 21;
                                        break;
                                    case "bt8":
                                        status = 22;
                                        break;
                                    case "bt9":
                                        status = 23;
                                        break;
                                    case "bt10":
                                        status = 24;
                                        break;

                                    case "bt11":
                                        status = 25;
                                        break;

                                    case "bt12":
                                        status = 26;
                                        break;

                                    case "out":
                                        status = 27;
                                        break;

                                    case "nbrssi":
                                        status = 28;
                                        break;

                                    case "ver":
                                        status = 29;
                                        break;

                                    case "netvoice":
                                        status = 30;
                                        break;

                                    case "oad":
                                        status = 31;
                                        break;

                                    case "up":
                                        status = 32;
                                        break;
                                    case "4ginit":
                                        status = 33;
                                        break;
                                }


                                switch (status) {
                                    case 0:
                                        // Handshake replies. 400 answers the mac step by sending
                                        // the password, and 200 answers the password step by
                                        // sending 'con:con'. 201 and 401 end the attempt with a
                                        // notice and stop resends and the scan timeout. Each
                                        // advancing branch checks the stage first, so a reply to
                                        // an earlier resend does not repeat a step.
                                        int code = Integer.valueOf(strArray[1]);
                                        switch (code) {
                                            case 200:
                                                if (mConnectionLevel == 2) {
                                                    mConnectionLevel = 3;
                                                    sendMessage("con:con");
                                                }
                                                break;
                                            case 201: {
                                                mHandler.removeCallbacks(mSendMsgRunnable);
                                                mHandler.removeCallbacks(mTimeoutRunnable);
                                                mAddMac = null;
                                                disDialog();
                                                showMsgDialog("连接失败，密码");
                                                break;
                                            }
                                            case 400: {
                                                if (mConnectionLevel == 1) {
                                                    mConnectionLevel = 2;
                                                    // With MyApplication.IS_DECODE_PWD set, the stored
                                                    // password passes through BlowfishUtils.getDecodePwd
                                                    // before sending. Otherwise it is sent as stored.
                                                    String pwdMsg = "pwd:" + mPassword;
                                                    if (MyApplication.IS_DECODE_PWD) {
                                                        pwdMsg = "pwd:" + BlowfishUtils.getDecodePwd("BLOWFISH_KEY_PLACEHOLDER", mPassword);
                                                    }
                                                    sendMessage(pwdMsg);
                                                }
                                                break;
                                            }
                                            case 401: {
                                                mHandler.removeCallbacks(mSendMsgRunnable);
                                                mHandler.removeCallbacks(mTimeoutRunnable);
                                                mAddMac = null;
                                                disDialog();
                                                showMsgDialog("连接失败，MAC错误");
                                                break;
                                            }
                                        }
                                        break;

                                    case 1:
                                        // 'con:<model>' records the model. At stage 3 it moves to
                                        // stage 4 and sends 'us:00000000000'.
                                        mDeviceModel = strArray[1];
                                        if (mConnectionLevel == 3) {
                                            mConnectionLevel = 4;
                                            sendMessage("us:00000000000");
                                        }
                                        break;

                                    case 2: {
                                        // 'ower' stops resends and the scan timeout on every
                                        // arrival. At stage 4 it completes the handshake: the
                                        // screen goes online, the sync and upload flags reset, and
                                        // mgs01 or mgs02 models get the current time as
                                        // 'tm:<time>'.
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        mHandler.removeCallbacks(mTimeoutRunnable);
                                        if (mConnectionLevel == 4) {
                                            mConnectionLevel = 5;
                                            mIsOnline = true;
                                            mIsSyncn = false;
                                            mIsUpCabinet = false;
                                            mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_open);
                                            mConnectionRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_in_top_connection_icon);
                                            if (mDeviceModel.equalsIgnoreCase("mgs01") || mDeviceModel.equalsIgnoreCase("mgs02")) {
                                                String time = TimeUtil.getCurrentTimeStr();
                                                LeProxy.getInstance().send(mMac, ("tm:" + time).getBytes(), true);
                                            }
                                        }
                                        break;
                                    }

                                    case 3: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        // 'm<n>:<mac>' updates the mac of slot n; substring(1)
                                        // drops the 'm', so 'm7:…' gives position '7'. Every slot
                                        // report also stops the pending resend.
                                        setDevice(new XMJDevice(strArray[1], strArray[0].substring(1)));
                                        break;
                                    }
                                    case 4: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        setDevice(new XMJDevice(strArray[1], strArray[0].substring(1)));
                                        break;
                                    }
                                    case 5: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        setDevice(new XMJDevice(strArray[1], strArray[0].substring(1)));
                                        break;
                                    }

                                    case 6: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        setDevice(new XMJDevice(strArray[1], strArray[0].substring(1)));
                                        break;
                                    }

                                    case 7: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        setDevice(new XMJDevice(strArray[1], strArray[0].substring(1)));
                                        break;
                                    }

                                    case 8: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        setDevice(new XMJDevice(strArray[1], strArray[0].substring(1)));
                                        break;
                                    }

                                    case 9: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        setDevice(new XMJDevice(strArray[1], strArray[0].substring(1)));
                                        break;
                                    }

                                    case 10: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        setDevice(new XMJDevice(strArray[1], strArray[0].substring(1)));
                                        break;
                                    }

                                    case 11: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        setDevice(new XMJDevice(strArray[1], strArray[0].substring(1)));
                                        break;
                                    }

                                    case 12: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        setDevice(new XMJDevice(strArray[1], strArray[0].substring(1)));
                                        break;
                                    }

                                    case 13: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        setDevice(new XMJDevice(strArray[1], strArray[0].substring(1)));
                                        break;
                                    }

                                    case 14: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        setDevice(new XMJDevice(strArray[1], strArray[0].substring(1)));
                                        // The m12 report is the last mac report, so it closes the
                                        // progress dialog.
                                        if (strArray[0].substring(1).equalsIgnoreCase("12")) {
                                            disDialog();
                                        }
                                        break;
                                    }

                                    case 15: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        // 'bt<n>:<power>|<err>|<time>' goes to setStatus, with
                                        // substring(2) dropping 'bt'. For example, 'bt10:75|0|15'
                                        // becomes setStatus("75", "10", "0", "15"). A value with
                                        // fewer than three '|' parts throws here and is caught.
                                        String[] comtents = strArray[1].split("\\|");
                                        setStatus(comtents[0], strArray[0].substring(2), comtents[1], comtents[2]);
                                        break;
                                    }

                                    case 16: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        String[] comtents = strArray[1].split("\\|");
                                        setStatus(comtents[0], strArray[0].substring(2), comtents[1], comtents[2]);

                                        break;
                                    }

                                    case 17: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        String[] comtents = strArray[1].split("\\|");
                                        setStatus(comtents[0], strArray[0].substring(2), comtents[1], comtents[2]);
                                        break;
                                    }

                                    case 18: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        String[] comtents = strArray[1].split("\\|");
                                        setStatus(comtents[0], strArray[0].substring(2), comtents[1], comtents[2]);
                                        break;
                                    }

                                    case 19: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        String[] comtents = strArray[1].split("\\|");
                                        setStatus(comtents[0], strArray[0].substring(2), comtents[1], comtents[2]);
                                        break;
                                    }

                                    case 20: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        String[] comtents = strArray[1].split("\\|");
                                        setStatus(comtents[0], strArray[0].substring(2), comtents[1], comtents[2]);
                                        break;
                                    }

                                    case 21: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        String[] comtents = strArray[1].split("\\|");
                                        setStatus(comtents[0], strArray[0].substring(2), comtents[1], comtents[2]);
                                        break;
                                    }

                                    case 22: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        String[] comtents = strArray[1].split("\\|");
                                        setStatus(comtents[0], strArray[0].substring(2), comtents[1], comtents[2]);
                                        break;
                                    }

                                    case 23: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        String[] comtents = strArray[1].split("\\|");
                                        setStatus(comtents[0], strArray[0].substring(2), comtents[1], comtents[2]);
                                        break;
                                    }

                                    case 24: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        String[] comtents = strArray[1].split("\\|");
                                        setStatus(comtents[0], strArray[0].substring(2), comtents[1], comtents[2]);
                                        break;
                                    }

                                    case 25: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        String[] comtents = strArray[1].split("\\|");
                                        setStatus(comtents[0], strArray[0].substring(2), comtents[1], comtents[2]);
                                        // bt11 closes the progress dialog. Three seconds later,
                                        // old cabinets re-read private flags from the server.
                                        if (strArray[0].substring(2).equalsIgnoreCase("12") || strArray[0].substring(2).equalsIgnoreCase("11")) {
                                            disDialog();
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!mIsNewCabinet) {
                                                        getCabinetXMJList();
                                                    }
                                                }
                                            }, 3000);
                                        }
                                        break;
                                    }

                                    case 26: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        String[] comtents = strArray[1].split("\\|");
                                        setStatus(comtents[0], strArray[0].substring(2), comtents[1], comtents[2]);
                                        // bt12 does the same as bt11. It also uploads the slot
                                        // list for old cabinets, once per connection; new cabinets
                                        // skip the upload.
                                        if (strArray[0].substring(2).equalsIgnoreCase("12")) {
                                            disDialog();
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!mIsNewCabinet) {
                                                        getCabinetXMJList();
                                                    }
                                                }
                                            }, 3000);

                                            if (!mIsUpCabinet) {
                                                mIsUpCabinet = true;
                                                if (mIsNewCabinet) {
                                                } else {
                                                    upDataCabinetXMJ(address, CabinetDetailsActivity.this);
                                                }
                                            }
                                        }
                                        break;
                                    }

                                    case 28: {
                                        // 'nbrssi:<n>' is displayed as '<n>db'.
                                        mNbSignalTextView.setText(strArray[1] + "db");
                                        break;
                                    }
                                    case 29: {
                                        // 'ver:<v>' replaces the version, reruns the server
                                        // comparison and reports the version through
                                        // UpDataDeviceUtil. On the first reply per connection it
                                        // asks for slot data with 'sync:cabinet', which is resent
                                        // until an m or bt report arrives.
                                        mVersion = strArray[1];
                                        mVersionTextView.setText(strArray[1]);
                                        queryDeviceVersionInfo(mProductId);

                                        UpDataDeviceUtil.upDataXMJVersion(CabinetDetailsActivity.this, BluetoothUtil.deleteMacColon(address), strArray[1]);
                                        if (!mIsSyncn) {
                                            mIsSyncn = true;
                                            sendMessage("sync:cabinet");
                                        }
                                        break;
                                    }
                                    case 30: {
                                        // Boolean.valueOf treats anything other than 'true'
                                        // (case-insensitive) as false. The checkbox is set to the
                                        // inverse of the result.
                                        mIsVocie = Boolean.valueOf(strArray[1]);
                                        mVoiceCheckBox.setChecked(mIsVocie ? false : true);
                                        break;
                                    }
                                    case 31: {
                                        // 'oad' acknowledges 'oad:true'. The first acknowledgement
                                        // per update stops OAD if it is already programming.
                                        // Otherwise, when an image has been downloaded, it
                                        // requests an MTU of 251 on API 21+ and prepares the proxy
                                        // one second later. onPrepared then starts programming.
                                        if (!mIsUpDataIng) {
                                            mIsUpDataIng = true;
                                            if (mOADProxy.isProgramming()) {
                                                mOADProxy.stopProgramming();
                                                mHandler.removeCallbacks(mTimeRunnable);
                                            } else {
                                                if (mFilePath != null) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                        LeProxy.getInstance().getBluetoothGatt(address).requestMtu(251);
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
                                        }
                                        break;
                                    }
                                    case 32: {
                                        // 'up' triggers a fresh slot upload for old cabinets. New
                                        // cabinets ignore it.
                                        if (mIsNewCabinet) {
                                        } else {
                                            upDataCabinetXMJ(address, CabinetDetailsActivity.this);
                                        }
                                        break;
                                    }
                                    case 33: {
                                        // '4ginit:<bool>' updates the online text and the network
                                        // icon.
                                        boolean isOnline = Boolean.valueOf(strArray[1]);
                                        mStatusTextView.setText(isOnline ? "在线" : "离线");
                                        mNbImageView.setBackgroundResource(isOnline ? R.drawable.ic_phone_holder_nb_open : R.drawable.ic_phone_holder_nb_off);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                mHandler.removeCallbacks(mSendMsgRunnable);
                            }
                            break;
                        // GATT connected needs no action here. The handshake starts on service
                        // discovery.
                        case 1:
                            break;
                        case 2:
                            // Resends stop in both branches. If mIsAuto is not yet set, this
                            // disconnect only sets it. If it is set, the disconnect stops the scan
                            // timeout, turns off LeProxy auto-connect for the address and resets
                            // the online UI.
                            mHandler.removeCallbacks(mSendMsgRunnable);
                            if (mIsAuto) {
                                mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_off);
                                mNbSignalTextView.setText("");
                                disDialog();
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                LeProxy.getInstance().setAutoConnect(address, false);
                                mIsOnline = false;
                                mIsUpdate = false;
                                mNewImageView.setVisibility(View.GONE);
                                mConnectionRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_in_top_icon);
                            } else {
                                mIsAuto = true;
                            }
                            break;
                        case 3:
                            // A connect error or timeout resets the online UI immediately and
                            // clears mIsAuto, so the disconnect that follows only re-arms the
                            // flag.
                            mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_off);
                            mNbSignalTextView.setText("");
                            mHandler.removeCallbacks(mSendMsgRunnable);
                            mIsAuto = false;
                            mIsOnline = false;
                            mIsUpdate = false;
                            mNewImageView.setVisibility(View.GONE);
                            mConnectionRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_in_top_icon);
                            break;
                        case 4:
                            mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_off);
                            mNbSignalTextView.setText("");
                            mHandler.removeCallbacks(mSendMsgRunnable);
                            mIsAuto = false;
                            mIsOnline = false;
                            mIsUpdate = false;
                            mNewImageView.setVisibility(View.GONE);
                            mConnectionRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_in_top_icon);
                            break;
                        case 5:
                            // Services discovered: moves to stage 1 and sends 'mac:' with the
                            // colon-free MAC, starting the resend loop.
                            setDialogMsg("正在验证设备");
                            mConnectionLevel = 1;
                            sendMessage("mac:" + BluetoothUtil.deleteMacColon(mMac));
                            break;
                    }
                }
            }
        }
    };

    /**
     * Registers the six actions mLocalReceiver maps. Any other action never reaches it.
     */
    private IntentFilter makeFilter() {
        final IntentFilter fi = new IntentFilter();
        fi.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        fi.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        fi.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        fi.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        fi.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        fi.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        fi.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        return fi;
    }

    //小魔柜上报内容
    public void upDataCabinetXMJ(final String address, Context context) {
        // Shows the slot string in the log view, then posts it URL-encoded with the colon-free
        // cabinet address. getXMJMacListStr returns '' rather than null for an empty list, so this
        // request still goes out. The response is parsed and discarded.
        final String macListStr = getXMJMacListStr();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLogTextView.setText("");
                mLogTextView.setText(macListStr);
            }
        });

        if (macListStr != null) {
            Map<String, String> params = new HashMap<>();
            params.put("cabinetmac", BluetoothUtil.deleteMacColon(address));
            params.put("portstatuses", URLEncoder.encode(macListStr));
            params.put("token", User.get(context).getUserToken());
            ServiceApi.upDataCabinetXMJ(params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Builds 'NN,mac,battery,err,time' for each slot and joins the entries with '|'. NN is the
     * list index plus one, padded to two digits, not the stored position. With the twelve defaults
     * the first entry reads '01,000000000000,0,0,0' and the last '12,000000000000,0,0,0'. An empty
     * list gives ''.
     */
    private String getXMJMacListStr() {
        String data = "";
        if (mDevices != null && mDevices.size() > 0) {
            for (int i = 0; i < mDevices.size(); i++) {
                XMJDevice device = mDevices.get(i);
                String mac = device.getMac();
                String err = device.getErr();
                String battery = device.getBattery();
                String time = device.getTime();
                if (i < 9) {
                    data += ("0" + (i + 1) + "," + mac + "," + battery + "," + err + "," + time);
                } else {
                    data += ((i + 1) + "," + mac + "," + battery + "," + err + "," + time);
                }
                if (i < mDevices.size() - 1) {
                    data += "|";
                }
            }
        }
        return data;
    }

    /**
     * Reports an ejection: colon-free cabinet mac, padded port, slot mac, battery, err, and the
     * role as REPAIRMAN or DISPATCHER. Other role codes send no type. Code 200 shows 上报成功, any
     * other code shows the server message, and network failures stay silent.
     */
    private void upDataOutXMJ(String cabinetMac, final String xmjMac, final String position, String power, String err) {
        Map<String, String> params = new HashMap<>();
        params.put("cabinetmac", BluetoothUtil.deleteMacColon(cabinetMac));
        params.put("portsn", position);
        params.put("phoneholdermac", xmjMac);
        params.put("phoneholderpower", power);
        params.put("portstatus", err);

        if (mUserType == 2) {//运维人员
            params.put("type", "REPAIRMAN");
        } else if (mUserType == 6) {//调度
            params.put("type", "DISPATCHER");
        }

        params.put("userid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());

        ServiceApi.upDataOutXMJ(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), "上报成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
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
     * 删除小魔柜同时解绑小魔柜
     *
     * @param panelEquipmentSn
     */
    private void removeFieldDevice(final String panelEquipmentSn) {
        // Posts a JSON body with the panel serial and, when it is known and non-empty, the place
        // id. Code 200 closes the screen, which triggers onDestroy's teardown. Other codes show
        // the server message. Network or parse failures dismiss the progress dialog and show a
        // toast.
        try {
            JSONObject json = new JSONObject();
            json.put("panelequipmentsn", panelEquipmentSn);
            if (mPlaceId != null && !mPlaceId.equalsIgnoreCase("")) {
                json.put("placeid", mPlaceId);
            }

            ServiceApi.removeFieldDevice(User.get(CabinetDetailsActivity.this).getUserToken(), json.toString(), new Callback() {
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
                public void onResponse(Call call, Response response) throws IOException {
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

    /**
     * 获取电杆下的小魔柜列表
     */
    private void getXMJList(String address) {
        // Compares the server's holder list for the cabinet with mDevices. Where the mac differs,
        // setDeviceErr marks that port '404'. The list is processed on the callback thread, and
        // the grid is redrawn on the UI thread only when entries exist.
        try {
            Map<String, String> params = new HashMap<>();
            params.put("limit", "12");
            params.put("page", "1");
            params.put("token", User.get(CabinetDetailsActivity.this).getUserToken());
            params.put("holdercabinetmac", address);

            ServiceApi.getXMJList(params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        JSONArray array = jsonObject.optJSONArray("result");
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject deviceJSON = array.optJSONObject(i);
                                String mac = deviceJSON.optString("mac");
                                String portsn = deviceJSON.optString("holderportsn");
                                if (hasDeviceExit(portsn)) {
                                    if (!mac.equalsIgnoreCase(mDevices.get(Integer.valueOf(portsn)).getMac())) {
                                        setDeviceErr(portsn, "404");
                                    }
                                }
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    upDataView();
                                }
                            });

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
     * 显示下载固件提示框
     */
    private void showDownLoadDialog() {
        // Asks for confirmation first. Only the yes button starts downLoad.
        new AlertDialog.Builder(CabinetDetailsActivity.this)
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
                })
                .show();
    }

    /**
     * Shows a non-cancelable dialog with a 60 s countdown. An AsyncTask then streams mLoadUrl in 1
     * KB chunks into mgs<version>.bin under BLUETOOTH_BIN. The progress bar's max is the content
     * length, which is −1 when the server sends none. On success the countdown stops, mFilePath is
     * set and the update prompt appears. On failure the countdown stops and the dialog closes.
     */
    private void downLoad() {
        View view = getLayoutInflater().inflate(R.layout.layout_device_updata, null);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTimeText = view.findViewById(R.id.add_device_connect_remain_time);
        TextView tipText = (TextView) view.findViewById(R.id.tipText);
        tipText.setText(getString(R.string.device_info_device_loading));
        mUpDataTime = 60;
        mTimeText.setText(mUpDataTime + "S");
        mDialog = new Dialog(CabinetDetailsActivity.this);
        mDialog.setContentView(view);
        final Window window = mDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The dialog is 80% of the display width and 30% of its height; a 1080×1920 display gives
        // 864×576.
        params.width = (int) (size.x * 0.8);
        params.height = (int) (size.y * 0.3);
        window.setAttributes(params);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
        mHandler.postDelayed(mTimeRunnable, 10);
        final String binPath = BLUETOOTH_BIN + "/mgs" + mFinlVersion + ".bin";
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {

                File file = new File(binPath);
                // mkdir creates one level only, so the parent of the Download folder must already
                // exist.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdir();
                }

                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    URL url = new URL(mLoadUrl);
                    URLConnection connection = url.openConnection();
                    final int length = connection.getContentLength();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setMax(length);
                        }
                    });

                    inputStream = connection.getInputStream();
                    byte[] data = new byte[1024];
                    int len = 0;
                    int total = 0;
                    outputStream = new FileOutputStream(file);
                    while ((len = inputStream.read(data)) != -1) {
                        total = total + len;
                        outputStream.write(data, 0, len);
                        publishProgress(total);
                    }

                    // The streams are closed here on success and again in finally. Calling close a
                    // second time has no effect under the Closeable contract.
                    outputStream.close();
                    inputStream.close();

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
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progressBar.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean b) {
                mDialog.dismiss();
                if (b) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mFilePath is set only after a complete download, so an 'oad' reply
                            // cannot prepare a partial image.
                            mFilePath = BLUETOOTH_BIN + "mgs" + mFinlVersion + ".bin";
                            showUpdataDialog();
                        }
                    });
                }
            }
        }.execute();
    }

    private void showUpdataDialog() {
        // Confirmation before flashing. Only OK calls updataDevice.
        new AlertDialog.Builder(CabinetDetailsActivity.this)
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
     * Enters update mode. It stops the app-wide scan when auto connection is on, calls
     * LeProxy.stoopRssi, and shows the 120 s update dialog. It then clears the per-update guards
     * and resends 'oad:true' until the device replies 'oad'.
     */
    private void updataDevice() {
        try {
            if (MyApplication.IS_AUTO_CONNECTION) {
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

    private void showUpdataStatuDialog() {
        // Uses the same layout as the download dialog but keeps the bar and tip views in fields
        // for the OAD callbacks. It shares mTimeText and mTimeRunnable with the download
        // countdown.
        View view = getLayoutInflater().inflate(R.layout.layout_device_updata, null);
        mUpProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTimeText = view.findViewById(R.id.add_device_connect_remain_time);
        mTimeTipTextView = view.findViewById(R.id.timeTipTextView);
        TextView tipText = (TextView) view.findViewById(R.id.tipText);
        tipText.setText(getString(R.string.device_info_device_updataing));
        mUpDataTime = 120;
        mTimeText.setText(mUpDataTime + "S");
        mUpDialog = new Dialog(CabinetDetailsActivity.this);
        mUpDialog.setContentView(view);
        final Window window = mUpDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        params.width = (int) (size.x * 0.8);
        params.height = (int) (size.y * 0.3);
        window.setAttributes(params);
        mUpDialog.setCanceledOnTouchOutside(false);
        mUpDialog.setCancelable(false);
        mUpDialog.show();
        mHandler.postDelayed(mTimeRunnable, 10);
    }

    /**
     * Shows the remaining seconds, then decrements, so from 120 it shows 120 down to 1 and ends on
     * the 121st run. At zero it closes the download dialog if open, then the update dialog. If an
     * update is still marked in progress, it reports failure. Otherwise the device is treated as
     * restarting and the screen goes offline.
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mUpDataTime > 0) {
                mTimeText.setText(mUpDataTime + "S");
                mUpDataTime--;
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(this);

                if (mDialog != null) {
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }

                if (!mIsUpDataing) {
                    if (mUpDialog != null) {
                        if (mUpDialog.isShowing()) {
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
                    }
                } else {
                    if (mUpDialog != null) {
                        if (mUpDialog.isShowing()) {
                            mUpDialog.dismiss();
                            mIsUpDataing = false;
                            Toast.makeText(getApplication(), R.string.device_info_device_updata_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }
        }
    };

    /**
     * Called once the image is prepared. It starts programming, passing 30.
     */
    @Override
    public void onPrepared(String s) {
        mOADProxy.startProgramming(30);
    }

    /**
     * An interrupted update clears the update state and stops the countdown. On the UI thread it
     * resets the connection icon, closes the update dialog and shows the failure result.
     */
    @Override
    public void onInterrupted(String s, int i, int i1, long l) {
        mIsUpDataing = false;
        mIsOnline = false;
        mIsUpdate = false;
        mHandler.removeCallbacks(mTimeRunnable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mConnectionRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_in_top_icon);
                    mNewImageView.setVisibility(View.GONE);

                    mConnectionRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_in_top_icon);
                    disUpDialog();
                    upDataFinish(getString(R.string.device_info_dialog_updata_fail));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * i is the progress and i1 the total, applied to the bar on the UI thread. The callback is
     * ignored until the update dialog and its bar exist.
     */
    @Override
    public void onProgressChanged(String s, final int i, final int i1, long l) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUpDialog != null) {
                    if (mUpProgressBar != null) {
                        mUpProgressBar.setMax(i1);
                        mUpProgressBar.setProgress(i);
                    }
                }
            }
        });
    }

    @Override
    public void onBlockWrite(byte[] bytes) {


    }

    /**
     * The transfer is done. Clearing mIsUpDataing first lets the countdown end as a restart rather
     * than a failure. The countdown restarts at 25 s with a restart notice.
     */
    @Override
    public void onFinished(String s, int i, long l) {
        mIsUpDataing = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mUpDataTime = 25;
                    mHandler.removeCallbacks(mTimeRunnable);
                    mHandler.post(mTimeRunnable);
                    if (mTimeTipTextView != null) {
                        mTimeTipTextView.setText("设备正在重启，请稍等");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Any status change counts as completion of the update. The dialog closes, the version label
     * shows mFinlVersion, the result dialog appears, and the screen goes offline until the next
     * connect.
     */
    @Override
    public void onStatusChange(String s, int i) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    disUpDialog();
                    mNewImageView.setVisibility(View.GONE);
                    mVersionTextView.setText(mFinlVersion + "");
                    upDataFinish(getString(R.string.device_info_dialog_updata_finish));
                    mIsOnline = false;
                    mIsUpdate = false;
                    mNewImageView.setVisibility(View.GONE);
                    mConnectionRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_in_top_icon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Offline, the click is undone by restoring the checkbox to the inverse of mIsVocie. Online,
     * it sends the opposite of the current flag; for example, mIsVocie true sends
     * 'netvoice:false'. The flag and checkbox then follow the device's 'netvoice' reply.
     */
    private View.OnClickListener mVoiceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnline) {
                mVoiceCheckBox.setChecked(!mIsVocie);
                Toast.makeText(getApplication(), "请先连接小魔柜蓝牙", Toast.LENGTH_SHORT).show();
            } else {
                LeProxy.getInstance().send(mMac, ("netvoice:" + !mIsVocie).getBytes(), true);
            }
        }
    };

    /**
     * Requests the opposite of the current ownership state. The checkbox has already toggled, and
     * editCabinet settles it from the result.
     */
    private View.OnClickListener mReleaseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog("正在设置小魔柜");
            if (mIsRelease) {
                editCabinet(false);
            } else {
                editCabinet(true);
            }
        }
    };

}
