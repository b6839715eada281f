/*
 * Shows one umbrella cabinet's details and drives its Bluetooth link, slot display and firmware
 * update. Cabinet data first comes from the launching intent's JSON and is then refreshed by
 * server calls, whose OkHttp callbacks hand results to the UI thread; slot state lives in
 * mDevices, which upDataView paints onto nine fixed tiles. Pressing connect opens a BLE link
 * through LeProxy, and mLocalReceiver walks a text handshake (mac, pwd, con, us) tracked by
 * mConnectionLevel, with sendMessage resending each step every second until the device answers.
 * Once the cabinet is online it reports slots, statuses and version; a newer server version
 * enables download and flashing, whose progress arrives through the OADListener callbacks. One
 * Handler runs the connect fallback, the timeouts and the dialog countdowns, and onDestroy cancels
 * them all.
 */
package com.dortevex.xmj.umbrella;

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
import android.graphics.Color;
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
import android.view.Display;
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
import com.dortevex.xmj.userinfo.UserInfoUtil;
import com.dortevex.xmj.util.BlowfishUtils;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.util.TimeUtil;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OADListener so the OAD proxy created in onCreate reports prepare, progress, finish,
 * status and interruption back to this activity. Detail rows are handled by onClick and slot tiles
 * by mUmbrellaDeviceImClick.
 */
public class UmbrellaDetailsActivity extends BaseActivity implements View.OnClickListener, OADListener {

    /**
     * Besides the cabinet labels, these are the nine per-slot number labels; mTimeText and
     * mTimeTipTextView are bound later to whichever progress dialog layout was inflated last, not
     * to the activity layout.
     */
    private TextView mNameTextView, mSnTextView, mTypeTextView, mNbNetTextView, mNbSignalTextView,mVersionTextView,mUmbrella1NoTextView,mUmbrella2NoTextView,mUmbrella3NoTextView,mUmbrella4NoTextView,mUmbrella5NoTextView,
            mUmbrella6NoTextView,mUmbrella7NoTextView,mUmbrella8NoTextView,mUmbrella9NoTextView,mFiledTextView, mAddressTextView, mConnectionTextView, mFullTextView,mTimeTipTextView,mTvStatusTextView,mTimeText;
    private LinearLayout mNewVersionLinearLayout,mDeleteLinearLayout, mNavLinearLayout,mEditLinearLayout;
    /**
     * Slot tiles one to nine share mUmbrellaDeviceImClick, and tile n reads mDevices index n-1.
     */
    private RelativeLayout mConnectionRelativeLayout,mUmbrella1RelativeLayout,mUmbrella2RelativeLayout,mUmbrella3RelativeLayout,mUmbrella4RelativeLayout,mUmbrella5RelativeLayout,mUmbrella6RelativeLayout,mUmbrella7RelativeLayout,
            mUmbrella8RelativeLayout,mUmbrella9RelativeLayout,mTvRelativeLayout;//开关
    private RelativeLayout mUmbrella1NoBgRelativeLayout,mUmbrella2NoBgRelativeLayout,mUmbrella3NoBgRelativeLayout,mUmbrella4NoBgRelativeLayout,mUmbrella5NoBgRelativeLayout,mUmbrella6NoBgRelativeLayout,
            mUmbrella7NoBgRelativeLayout,mUmbrella8NoBgRelativeLayout,mUmbrella9NoBgRelativeLayout;
    private ImageView mUmbrella1ImageView,mUmbrella2ImageView,mUmbrella3ImageView,mUmbrella4ImageView,mUmbrella5ImageView,mUmbrella6ImageView,mUmbrella7ImageView,mUmbrella8ImageView,mUmbrella9ImageView;
    private ImageView mNbImageView, mNewImageView;

    /**
     * Download folder for firmware images, resolved once when the class loads from the external
     * storage root; downLoad writes the image named after the server version here.
     */
    public static final String BLUETOOTH_BIN = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";
    /**
     * Static flag set by updataDevice and cleared by onFinished, onInterrupted or the update
     * countdown; mTimeRunnable reads it to choose between the failure and the restart message. It
     * is a different field from the instance flag mIsUpDataIng below, whose name differs only in
     * case.
     */
    public static boolean mIsUpDataing = false;
    /**
     * Milliseconds each BLE scan pass runs before mScanRunnable decides whether to restart or stop
     * it.
     */
    private final int SCAN_PERIOD = 5000;
    /**
     * Seconds left on whichever countdown dialog is open; downLoad sets 60, showUpdataStatuDialog
     * 120 and onFinished 25.
     */
    private int mUpDataTime = 180;
    /**
     * Second counters: FIRST_TIME_OUT gives the direct connect 5 ticks before the scan fallback,
     * TIME_OUT gives that fallback 30 ticks before failure is reported.
     */
    private int FIRST_TIME_OUT,TIME_OUT;
    private JSONObject mDeviceJson;
    /**
     * mIsOnline turns true only when the handshake reaches its last stage, and mIsUpdate only when
     * the server version exceeds the device version; together they gate the update button.
     * mIsUpDataIng lets the device's oad reply start flashing once per update; mIsScan picks which
     * JSON shape onCreate reads.
     */
    private boolean mIsUpdate, mIsOnline, mIsUpDataIng, mIsScan;
    private Dialog mUpDialog;
    private Dialog mDialog;
    /**
     * Address of the cabinet being connected; while it is null the receiver drops every broadcast,
     * so it is set just before connecting or on a scan match and cleared on handshake failure,
     * timeout and destroy.
     */
    public static String mAddMac;
    /**
     * Latest firmware version from the server, compared numerically with mVersion and used in the
     * image file name.
     */
    private double mFinlVersion;
    /**
     * URL of the server's firmware image and, after a successful download, the local path handed
     * to OADProxy.prepare; flashing is skipped while the path is null.
     */
    private String mLoadUrl, mFilePath;
    private OADProxy mOADProxy;
    private String mVersion;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mIsScanDevice;
    public AMapLocationClientOption mLocationOption = null;
    private boolean mIsApplyCall;
    /**
     * Cabinet identity and credentials; mMac is the colon-separated form passed to LeProxy and is
     * refreshed from the server on every resume.
     */
    private String mSn, mPassword, mMac, mPhone, mDeviceModel, mPlaceName, mPlaceId, mProductId;
    /**
     * Handles LeProxy broadcasts for this cabinet: connect errors and timeouts reset the UI,
     * service discovery starts the handshake, and data packets advance it or carry slot, status,
     * version and signal reports.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            // Nothing is handled unless a connection attempt or session is active, which is
            // exactly when mAddMac is set.
            if (mAddMac == null) {
                return;
            }
            // Broadcasts for other devices are dropped; the comparison ignores case, so upper or
            // lower case hex both match mMac.
            if (!address.equalsIgnoreCase(mMac)) {
                return;
            }
            switch (action) {
                // Link up needs no action; the handshake starts only once services are discovered.
                case ".LeProxy.ACTION_GATT_CONNECTED": {
                    break;
                }
                // Connect error and timeout reset the connection UI and flags and clear mIsAuto,
                // so the next disconnect broadcast only sets mIsAuto again instead of resetting a
                // second time.
                case ".LeProxy.ACTION_CONNECT_ERROR": {
                    mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_off);
                    mNbSignalTextView.setText("");
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mIsAuto = false;
                    mIsOnline = false;
                    mIsUpdate = false;
                    mNewImageView.setVisibility(View.GONE);
                    mConnectionTextView.setText("连接");
                    break;
                }
                // Resends stop on every disconnect. With mIsAuto set the UI is reset, the progress
                // dialog and timeout are cancelled and auto-connect is turned off for this
                // address; with it clear only the flag is set, so the following disconnect takes
                // the full path.
                case ".LeProxy.ACTION_GATT_DISCONNECTED": {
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
                        mConnectionTextView.setText("连接");
                    } else {
                        mIsAuto = true;
                    }
                    break;
                }
                case ".LeProxy.ACTION_CONNECT_TIMEOUT": {
                    mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_off);
                    mNbSignalTextView.setText("");
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mIsAuto = false;
                    mIsOnline = false;
                    mIsUpdate = false;
                    mNewImageView.setVisibility(View.GONE);
                    mConnectionTextView.setText("连接");
                    break;
                }
                case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED": {
                    // First handshake step: the stage becomes 1 and the MAC, as returned by
                    // BluetoothUtil.deleteMacColon, is sent with a mac: prefix through the resend
                    // loop until the device answers.
                    setDialogMsg("正在验证设备");
                    mConnectionLevel = 1;
                    String msg = "mac:" + BluetoothUtil.deleteMacColon(mMac);
                    sendMessage(msg);
                    break;
                }
                case ".LeProxy.ACTION_DATA_AVAILABLE": {
                    try {
                        // Payloads are text split on colons, e.g. ver:1.2 gives the key ver and
                        // the value 1.2; the key picks the branch below and unknown keys are
                        // ignored.
                        final byte[] txValue = intent.getByteArrayExtra(".LeProxy.EXTRA_DATA");
                        final String device = new String(txValue);
                        String[] deviceCode = device.split(":");

                        switch (deviceCode[0]) {
                            case "code": {
                                // Each reply code acts only at the stage it belongs to, so a
                                // repeated reply caused by the resend loop cannot advance the
                                // handshake twice.
                                switch (Integer.valueOf(deviceCode[1])) {
                                    // 200 while at stage 2, i.e. after the pwd message, moves to
                                    // stage 3 and sends con:con.
                                    case 200: {
                                        if (mConnectionLevel == 2) {
                                            mConnectionLevel = 3;
                                            String msg = "con:con";
                                            sendMessage(msg);
                                        }
                                        break;
                                    }
                                    // 201 ends the attempt: resend and timeout timers stop,
                                    // mAddMac is cleared so later broadcasts are ignored, and a
                                    // password failure message is shown.
                                    case 201: {
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        mHandler.removeCallbacks(mTimeoutRunnable);
                                        mAddMac = null;
                                        disDialog();
                                        showMsgDialog("连接失败，密码");
                                        break;
                                    }
                                    // 400 while at stage 1 answers the mac step: stage 2 sends the
                                    // password, first passed through BlowfishUtils.getDecodePwd
                                    // when MyApplication.IS_DECODE_PWD is set.
                                    case 400: {
                                        if (mConnectionLevel == 1) {
                                            mConnectionLevel = 2;
                                            String msgPwd = "pwd:" + mPassword;
                                            if (MyApplication.IS_DECODE_PWD)
                                                msgPwd = "pwd:" + BlowfishUtils.getDecodePwd("YOUR_BLOWFISH_KEY", mPassword);
                                            sendMessage(msgPwd);
                                        }
                                        break;
                                    }
                                    // 401 ends the attempt in the same way as 201 but reports a
                                    // MAC error.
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
                            }
                            // The con reply carries the device model, stored whatever the stage;
                            // only at stage 3 does it move to stage 4 and send us:public.
                            case "con": {
                                mDeviceModel = deviceCode[1];
                                if (mConnectionLevel == 3) {
                                    mConnectionLevel = 4;
                                    String msg = "us:public";
                                    sendMessage(msg);
                                }
                                break;
                            }
                            // Timers and the progress dialog stop on any ower reply. At stage 4
                            // the link becomes online at stage 5, mIsSyncn is cleared so the next
                            // ver reply sends one sync, and the current time is sent once with a
                            // tm: prefix, outside the resend loop.
                            case "ower": {
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                disDialog();
                                if (mConnectionLevel == 4) {
                                    mConnectionLevel = 5;
                                    mIsOnline = true;
                                    mIsSyncn = false;

                                    mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_open);
                                    mConnectionTextView.setText("已连接");

                                    String timeMsg = TimeUtil.getCurrentTimeStr();
                                    LeProxy.getInstance().send(mMac, ("tm:" + timeMsg).getBytes(), true);
                                }
                                break;
                            }
                            // Slot MAC reports: the digit after m is the position, so m4:value
                            // stores value as slot 4's MAC via setDevice; m9 closes the progress
                            // dialog. These do not repaint, the tiles refresh on the next status
                            // report.
                            case "m1":
                            case "m2":
                            case "m3":
                            case "m4":
                            case "m5":
                            case "m6":
                            case "m7":
                            case "m8":
                            case "m9":
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                setDevice(new UmbreDevice(deviceCode[1]), deviceCode[0].substring(1));
                                if (deviceCode[0].substring(1).equalsIgnoreCase("9")) {
                                    disDialog();
                                }
                                break;
                            // Status reports: the digit after bt is the position and the part
                            // before the first | is the error code, e.g. bt2:3|x sets slot 2's err
                            // to 3 and repaints; a value without | is taken whole. bt8 and bt9
                            // close the progress dialog.
                            case "bt1":
                            case "bt2":
                            case "bt3":
                            case "bt4":
                            case "bt5":
                            case "bt6":
                            case "bt7":
                            case "bt8":
                            case "bt9": {
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                String[] statusCode = deviceCode[1].split("\\|");
                                setStatus(deviceCode[0].substring(2), statusCode[0]);
                                if (deviceCode[0].substring(2).equalsIgnoreCase("9")
                                        || deviceCode[0].substring(2).equalsIgnoreCase("8")) {
                                    disDialog();
                                }
                                break;
                            }
                            // Device answer to oad:true, acted on once per updataDevice call. If
                            // OAD is already programming it is stopped with its countdown;
                            // otherwise, with a downloaded image, the MTU is raised on Lollipop
                            // and later and prepare runs one second later, after which onPrepared
                            // starts programming.
                            case "oad": {
                                if (!mIsUpDataIng) {
                                    mIsUpDataIng = true;
                                    mHandler.removeCallbacks(mSendMsgRunnable);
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
                            case "tvdoor": {
                                // Boolean.valueOf is true only for the text true in any case, so
                                // any other value shows the closed label.
                                boolean result = Boolean.valueOf(deviceCode[1]);
                                mTvStatusTextView.setText(result ? "打开" : "关闭");
                                break;
                            }
                            case "ver": {
                                // The first version report after going online sends sync:cabinet
                                // once; every report updates mVersion and the label and asks the
                                // server for the latest version to compare.
                                if (!mIsSyncn) {
                                    mIsSyncn = true;
                                    String msg = "sync:cabinet";
                                    sendMessage(msg);
                                }
                                mVersion = deviceCode[1];
                                mVersionTextView.setText(deviceCode[1]);
                                queryDeviceVersionInfo(mProductId);
                                break;
                            }
                            case "nbrssi": {
                                // The value is shown as sent with a db suffix, e.g. -70 becomes
                                // -70db.
                                mNbSignalTextView.setText(deviceCode[1] + "db");
                                break;
                            }
                            case "rssi": {
                                break;
                            }
                            case "4ginit": {
                                // Cellular link state from the device replaces the online text
                                // fetched from the server and switches the status icon.
                                boolean result = Boolean.valueOf(deviceCode[1]);
                                mNbNetTextView.setText(result ? "在线" : "离线");
                                mNbImageView.setBackgroundResource(result ? R.drawable.ic_phone_holder_nb_open : R.drawable.ic_phone_holder_nb_off);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Any parse error, such as a code: reply whose value is not a number or a
                        // payload with no colon, only stops the resend loop.
                        e.printStackTrace();
                        mHandler.removeCallbacks(mSendMsgRunnable);
                    }
                }
                break;
            }
        }
    };
    /**
     * Created on the main thread during construction, so every timer and retry below runs on the
     * UI thread and removeCallbacks on this handler cancels them.
     */
    private Handler mHandler = new Handler();
    /**
     * Message the resend loop repeats and the sends left; both are set through sendMessage, which
     * updataDevice also uses.
     */
    private String mSendMsg;
    private int mSendTimeOut;
    private MyProgressDialog mMyProgressDialog;
    private MsgTipDialog mMsgTipDialog;
    /**
     * Keeps upDataFinish from stacking result dialogs; cleared by that dialog's OK button and by
     * updataDevice.
     */
    private boolean mHasDialogShow;
    private ProgressBar mUpProgressBar;
    /**
     * mIsSyncn limits sync:cabinet to one send per connection; mConnectionLevel runs from 0 when
     * connecting to 5 when online; mIsAuto decides how a disconnect is handled; mUserType is the
     * role index set in onCreate.
     */
    private boolean mIsSyncn;
    private int mConnectionLevel;
    private boolean mIsAuto;
    private JSONArray mUserArray;
    private int mUserType;

    /**
     * Slot records; after initDefaultDevice index i holds position i+1, and server data and device
     * reports update entries by their position string.
     */
    List<UmbreDevice> mDevices = new ArrayList<>();

    /**
     * Binds views and listeners, registers the receiver, seeds default slots, reads the cabinet
     * JSON, requests the slot list and maps the user role; full server details arrive in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("伞柜信息");
        setContentView(R.layout.activity_umbrella_details);

        // A missing or malformed extra leaves mDeviceJson null, and the JSON block further down
        // then fails inside its own try.
        try {
            if (getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO")) {
                String str = getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO");
                mDeviceJson = new JSONObject(str);
            }
            if (getIntent().hasExtra("com.dortevex.EXTRA_SCAN")) {
                mIsScan = getIntent().getBooleanExtra("com.dortevex.EXTRA_SCAN", false);
            } else {
                mIsScan = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mFullTextView = (TextView) findViewById(R.id.fullTextView);
        mNavLinearLayout = (LinearLayout) findViewById(R.id.navLinearLayout);
        mDeleteLinearLayout = (LinearLayout) findViewById(R.id.deleteLinearLayout);
        mEditLinearLayout = (LinearLayout) findViewById(R.id.editLinearLayout);
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        mNbNetTextView = (TextView) findViewById(R.id.nbNetTextView);
        mNbImageView = (ImageView) findViewById(R.id.nbImageView);
        mNbSignalTextView = (TextView) findViewById(R.id.nbSignalTextView);
        mConnectionRelativeLayout = (RelativeLayout) findViewById(R.id.connectionRelativeLayout);
        mConnectionTextView = (TextView) findViewById(R.id.connectionTextView);
        mVersionTextView = (TextView) findViewById(R.id.versionTextView);
        mNewVersionLinearLayout = (LinearLayout) findViewById(R.id.newVersionLinearLayout);
        mNewImageView = (ImageView) findViewById(R.id.newImageView);

        mTvRelativeLayout = (RelativeLayout) findViewById(R.id.tvRelativeLayout);

        mAddressTextView = (TextView) findViewById(R.id.addressTextView);
        mFiledTextView = (TextView) findViewById(R.id.filedTextView);
        mTvStatusTextView = (TextView) findViewById(R.id.tvStatusTextView);

        mUmbrella1RelativeLayout = (RelativeLayout) findViewById(R.id.umbrella1RelativeLayout);
        mUmbrella1ImageView = (ImageView) findViewById(R.id.umbrella1ImageView);
        mUmbrella1NoBgRelativeLayout = (RelativeLayout) findViewById(R.id.umbrella1NoBgRelativeLayout);
        mUmbrella1NoTextView = (TextView) findViewById(R.id.umbrella1NoTextView);

        mUmbrella2RelativeLayout = (RelativeLayout) findViewById(R.id.umbrella2RelativeLayout);
        mUmbrella2ImageView = (ImageView) findViewById(R.id.umbrella2ImageView);
        mUmbrella2NoBgRelativeLayout = (RelativeLayout) findViewById(R.id.umbrella2NoBgRelativeLayout);
        mUmbrella2NoTextView = (TextView) findViewById(R.id.umbrella2NoTextView);

        mUmbrella3RelativeLayout = (RelativeLayout) findViewById(R.id.umbrella3RelativeLayout);
        mUmbrella3ImageView = (ImageView) findViewById(R.id.umbrella3ImageView);
        mUmbrella3NoBgRelativeLayout = (RelativeLayout) findViewById(R.id.umbrella3NoBgRelativeLayout);
        mUmbrella3NoTextView = (TextView) findViewById(R.id.umbrella3NoTextView);

        mUmbrella4RelativeLayout = (RelativeLayout) findViewById(R.id.umbrella4RelativeLayout);
        mUmbrella4ImageView = (ImageView) findViewById(R.id.umbrella4ImageView);
        mUmbrella4NoBgRelativeLayout = (RelativeLayout) findViewById(R.id.umbrella4NoBgRelativeLayout);
        mUmbrella4NoTextView = (TextView) findViewById(R.id.umbrella4NoTextView);

        mUmbrella5RelativeLayout = (RelativeLayout) findViewById(R.id.umbrella5RelativeLayout);
        mUmbrella5ImageView = (ImageView) findViewById(R.id.umbrella5ImageView);
        mUmbrella5NoBgRelativeLayout = (RelativeLayout) findViewById(R.id.umbrella5NoBgRelativeLayout);
        mUmbrella5NoTextView = (TextView) findViewById(R.id.umbrella5NoTextView);

        mUmbrella6RelativeLayout = (RelativeLayout) findViewById(R.id.umbrella6RelativeLayout);
        mUmbrella6ImageView = (ImageView) findViewById(R.id.umbrella6ImageView);
        mUmbrella6NoBgRelativeLayout = (RelativeLayout) findViewById(R.id.umbrella6NoBgRelativeLayout);
        mUmbrella6NoTextView = (TextView) findViewById(R.id.umbrella6NoTextView);

        mUmbrella7RelativeLayout = (RelativeLayout) findViewById(R.id.umbrella7RelativeLayout);
        mUmbrella7ImageView = (ImageView) findViewById(R.id.umbrella7ImageView);
        mUmbrella7NoBgRelativeLayout = (RelativeLayout) findViewById(R.id.umbrella7NoBgRelativeLayout);
        mUmbrella7NoTextView = (TextView) findViewById(R.id.umbrella7NoTextView);

        mUmbrella8RelativeLayout = (RelativeLayout) findViewById(R.id.umbrella8RelativeLayout);
        mUmbrella8ImageView = (ImageView) findViewById(R.id.umbrella8ImageView);
        mUmbrella8NoBgRelativeLayout = (RelativeLayout) findViewById(R.id.umbrella8NoBgRelativeLayout);
        mUmbrella8NoTextView = (TextView) findViewById(R.id.umbrella8NoTextView);

        mUmbrella9RelativeLayout = (RelativeLayout) findViewById(R.id.umbrella9RelativeLayout);
        mUmbrella9ImageView = (ImageView) findViewById(R.id.umbrella9ImageView);
        mUmbrella9NoBgRelativeLayout = (RelativeLayout) findViewById(R.id.umbrella9NoBgRelativeLayout);
        mUmbrella9NoTextView = (TextView) findViewById(R.id.umbrella9NoTextView);


        // Detail rows go to onClick; all nine slot tiles share one listener that tells them apart
        // by view id.
        mNavLinearLayout.setOnClickListener(this);
        mDeleteLinearLayout.setOnClickListener(this);
        mConnectionRelativeLayout.setOnClickListener(this);
        mNewVersionLinearLayout.setOnClickListener(this);
        mEditLinearLayout.setOnClickListener(this);
        mTvRelativeLayout.setOnClickListener(this);
        mUmbrella1RelativeLayout.setOnClickListener(mUmbrellaDeviceImClick);
        mUmbrella2RelativeLayout.setOnClickListener(mUmbrellaDeviceImClick);
        mUmbrella3RelativeLayout.setOnClickListener(mUmbrellaDeviceImClick);
        mUmbrella4RelativeLayout.setOnClickListener(mUmbrellaDeviceImClick);
        mUmbrella5RelativeLayout.setOnClickListener(mUmbrellaDeviceImClick);
        mUmbrella6RelativeLayout.setOnClickListener(mUmbrellaDeviceImClick);
        mUmbrella7RelativeLayout.setOnClickListener(mUmbrellaDeviceImClick);
        mUmbrella8RelativeLayout.setOnClickListener(mUmbrellaDeviceImClick);
        mUmbrella9RelativeLayout.setOnClickListener(mUmbrellaDeviceImClick);

        // Registered before any connect so no handshake broadcast is missed; unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());

        mIsOnline = false;
        // Default records give every position 1 to 9 an entry before server or device data arrive,
        // so lookups by position always find one.
        initDefaultDevice();

        try {
            // Two JSON shapes: a scanned cabinet nests place, panelequipment, product and
            // sharedpanel objects and carries no MAC here; otherwise fields are flat and include
            // the MAC and an online value where 1 means online. mMac may stay null until
            // getDeviceInfoOnSn fills it on resume.
            if (mIsScan) {
                JSONObject jsonObject = mDeviceJson.optJSONObject("place");
                mPlaceId = jsonObject.optString("placeid");
                mPlaceName = jsonObject.optString("name");
                JSONObject jsonObject2 = mDeviceJson.optJSONObject("panelequipment");
                mSn = jsonObject2.optString("sn");
                mNameTextView.setText(mDeviceJson.optJSONObject("product").optString("name"));
                mAddressTextView.setText(mDeviceJson.optJSONObject("sharedpanel").optString("location"));
                mTypeTextView.setText(mDeviceJson.optJSONObject("product").optString("model").toUpperCase());
            } else {
                mPlaceId = mDeviceJson.optString("placeid");
                mPlaceName = mDeviceJson.optString("name");
                mSn = mDeviceJson.optString("panelequipmentsn");
                mNameTextView.setText(mDeviceJson.optString("name"));
                mAddressTextView.setText(mDeviceJson.optString("address"));
                mTypeTextView.setText(mDeviceJson.optString("productmodel").toUpperCase());
                mMac = BluetoothUtil.addMacColon(mDeviceJson.optString("mac"));
                boolean online = mDeviceJson.optInt("online") == 1;
                mNbNetTextView.setText(online ? "在线" : "离线");
            }
            getNewDeviceList();
            mSnTextView.setText(mSn);
            // An exception anywhere in this block skips every later step, including the connection
            // priority request and the creation of mOADProxy.
            JSONObject jsonObject1 = mDeviceJson.optJSONObject("panelequipment");
            mProductId = jsonObject1.optString("productid");

            // High connection priority is requested only when a MAC is already known and the
            // platform supports it.
            if (mMac != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LeProxy.getInstance().requestConnectionPriority(mMac, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
            // Proxy for the cc2640_r2_oad type; it reports back through this activity's
            // OADListener methods and is released in onDestroy.
            mOADProxy = LeProxy.getInstance().getOADProxy(this, OADType.cc2640_r2_oad);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The stored user role maps to an index: 0 for TYPE_ROLE, 1 investor, 2 landlord or
            // repairman, 3 partner, 4 tester, 5 shipper, 6 dispatcher; an unmatched role keeps the
            // default 0. Only 2 and 6 allow slot ejection in mUmbrellaDeviceImClick.
            mUserArray = new JSONArray(User.get(UmbrellaDetailsActivity.this).getUserInfo());
            if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)) {
                mUserType = 0;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)) {
                mUserType = 1;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD)
                    || UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)) {
                mUserType = 2;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_PARTNER)) {
                mUserType = 3;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_TESTER)) {
                mUserType = 4;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_SHIPPER)) {
                mUserType = 5;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_DISPATCHER)) {
                mUserType = 6;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first resume and on every return, e.g. from the edit screen, replacing MAC,
        // password, version and place with server data.
        getDeviceInfoOnSn();
    }

    /**
     * 获取申请权限返回的参数
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry is checked: a granted call permission dials mPhone when it is set,
        // and any other granted permission is treated as location and starts a single location
        // request.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)) {
                    try {
                        if (mPhone != null) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhone));
                            startActivity(callIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    initLocation();
                    showDialog(getString(R.string.release_location_tip));
                    //开始定位
                    mlocationClient.startLocation();
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                // On denial a call permission gets the call toast; otherwise mIsApplyCall picks
                // the call toast, clearing the flag, or the location failure toast.
                if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)) {
                    Toast.makeText(getApplication(), "要开起拨打电话权限才能打电话哦", Toast.LENGTH_SHORT).show();
                } else {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // mAddMac is cleared before disconnecting so the receiver ignores the broadcasts that
            // follow; the whole teardown shares one try, so an exception stops every later step.
            mAddMac = null;
            if (null != mOADProxy) {
                mOADProxy.release();
            }
            disUpDialog();
            if (mMac != null) {
                LeProxy.getInstance().disconnect(mMac);
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
                mMsgTipDialog.dismiss();
            }
            if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
                mMyProgressDialog.dismiss();
            }
            // Every handler runnable is removed so none fires after the activity is gone.
            mHandler.removeCallbacks(mFirstTimeOutRunnable);
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.removeCallbacks(mSendMsgRunnable);
            mHandler.removeCallbacks(mScanRunnable);
            mHandler.removeCallbacks(mTimeRunnable);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Stopping a scan tolerates a null adapter, which is the case when no connection was
            // ever attempted.
            scanLeDevice(false);
            if (mlocationClient != null) {
                mlocationClient.onDestroy();
                mlocationClient = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Remove asks for confirmation first; update needs an online link and a newer server
        // version; the TV door row sends tvdoor:true once, outside the resend loop, and the device
        // answers with a tvdoor report.
        switch (v.getId()) {
            case R.id.navLinearLayout: {
                navigation();
                break;
            }
            case R.id.deleteLinearLayout: {
                showRemoveCabinetDialog("是否将伞柜" + mSn + "从“" + mPlaceName + "”移除");
                break;
            }
            case R.id.connectionRelativeLayout: {
                connectionBluetooth();
                break;
            }
            case R.id.newVersionLinearLayout: {
                if (mIsOnline && mIsUpdate) {
                    showDownLoadDialog();
                } else {
                    Toast.makeText(getApplication(), "请先连接机柜蓝牙", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.editLinearLayout: {
                // The edit screen gets the same JSON and scan flag, so it can read the same shape
                // this screen was opened with.
                Intent intent = new Intent(UmbrellaDetailsActivity.this, FieldDeviceAddActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", mDeviceJson.toString());
                intent.putExtra("com.dortevex.EXTRA_ID", mPlaceId);
                intent.putExtra("com.dortevex.EXTRA_VALUE", false);
                intent.putExtra("com.dortevex.EXTRA_SCAN", mIsScan);
                startActivity(intent);
                break;
            }
            case R.id.tvRelativeLayout: {
                //开关
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), "请先连接伞柜蓝牙", Toast.LENGTH_SHORT).show();
                    return;
                }
                LeProxy.getInstance().send(mMac, "tvdoor:true".getBytes(), true);
                break;
            }
        }
    }

    /**
     * Repaints each slot tile from mDevices. A slot is occupied when its MAC is neither all zeros
     * nor the text null, or its sn is not the text null, and faulty when err parses above 1. A
     * non-numeric err or position throws out of the method and leaves later tiles unpainted.
     */
    private void upDataView() {
        for (int i = 0; i < mDevices.size(); i++) {
            UmbreDevice device = mDevices.get(i);
            boolean hasDevice = false;
            boolean hasErr = false;
            if (device.getMac() != null && !device.getMac().equalsIgnoreCase("000000000000") && !device.getMac().equalsIgnoreCase("null")) {
                hasDevice = true;
            }
            if (device.getSn() != null && !device.getSn().equalsIgnoreCase("null")) {
                hasDevice = true;
            }
            if (device.getErr() != null && Integer.valueOf(device.getErr()) > 1) {
                hasErr = true;
            }
            // Positions are strings parsed here; a value outside 1 to 9 matches no case and its
            // record is skipped.
            switch (Integer.valueOf(device.getPosition())) {
                case 1: {
                    // Example: MAC all zeros, sn A1, err 0 gives occupied without fault, so the
                    // normal icon, the occupied background and the first of two fixed ARGB label
                    // colours. Err 2 gives the error icon and background and a red label whether
                    // occupied or not; err 1 counts as no fault. Cases 2 to 9 repeat this for
                    // their own views.
                    mUmbrella1ImageView.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_icon :
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_no_icon);
                    mUmbrella1NoBgRelativeLayout.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_has_bg :
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_no_bg);
                    if (hasErr) {
                        mUmbrella1NoTextView.setTextColor(Color.RED);
                    } else {
                        mUmbrella1NoTextView.setTextColor(hasDevice ?
                                0xff26c957 :
                                0xffd3d3d3);
                    }
                    break;
                }
                case 2: {
                    mUmbrella2ImageView.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_icon :
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_no_icon);
                    mUmbrella2NoBgRelativeLayout.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_has_bg :
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_no_bg);
                    if (hasErr) {
                        mUmbrella2NoTextView.setTextColor(Color.RED);
                    } else {
                        mUmbrella2NoTextView.setTextColor(hasDevice ?
                                0xff26c957 :
                                0xffd3d3d3);
                    }
                    break;
                }
                case 3: {
                    mUmbrella3ImageView.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_icon :
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_no_icon);
                    mUmbrella3NoBgRelativeLayout.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_has_bg :
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_no_bg);
                    if (hasErr) {
                        mUmbrella3NoTextView.setTextColor(Color.RED);
                    } else {
                        mUmbrella3NoTextView.setTextColor(hasDevice ?
                                0xff26c957 :
                                0xffd3d3d3);
                    }
                    break;
                }
                case 4: {
                    mUmbrella4ImageView.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_icon :
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_no_icon);
                    mUmbrella4NoBgRelativeLayout.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_has_bg :
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_no_bg);
                    if (hasErr) {
                        mUmbrella4NoTextView.setTextColor(Color.RED);
                    } else {
                        mUmbrella4NoTextView.setTextColor(hasDevice ?
                                0xff26c957 :
                                0xffd3d3d3);
                    }
                    break;
                }
                case 5: {
                    mUmbrella5ImageView.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_icon :
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_no_icon);
                    mUmbrella5NoBgRelativeLayout.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_has_bg :
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_no_bg);
                    if (hasErr) {
                        mUmbrella5NoTextView.setTextColor(Color.RED);
                    } else {
                        mUmbrella5NoTextView.setTextColor(hasDevice ?
                                0xff26c957 :
                                0xffd3d3d3);
                    }
                    break;
                }
                case 6: {
                    mUmbrella6ImageView.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_icon :
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_no_icon);
                    mUmbrella6NoBgRelativeLayout.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_has_bg :
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_no_bg);
                    if (hasErr) {
                        mUmbrella6NoTextView.setTextColor(Color.RED);
                    } else {
                        mUmbrella6NoTextView.setTextColor(hasDevice ?
                                0xff26c957 :
                                0xffd3d3d3);
                    }
                    break;
                }
                case 7: {
                    mUmbrella7ImageView.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_icon :
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_no_icon);
                    mUmbrella7NoBgRelativeLayout.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_has_bg :
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_no_bg);
                    if (hasErr) {
                        mUmbrella7NoTextView.setTextColor(Color.RED);
                    } else {
                        mUmbrella7NoTextView.setTextColor(hasDevice ?
                                0xff26c957 :
                                0xffd3d3d3);
                    }
                    break;
                }
                case 8: {
                    mUmbrella8ImageView.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_icon :
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_no_icon);
                    mUmbrella8NoBgRelativeLayout.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_has_bg :
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_no_bg);
                    if (hasErr) {
                        mUmbrella8NoTextView.setTextColor(Color.RED);
                    } else {
                        mUmbrella8NoTextView.setTextColor(hasDevice ?
                                0xff26c957 :
                                0xffd3d3d3);
                    }
                    break;
                }
                case 9: {
                    mUmbrella9ImageView.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_icon :
                            hasErr ? R.drawable.ic_umbrella_error_icon :
                                    R.drawable.ic_umbrella_normal_no_icon);
                    mUmbrella9NoBgRelativeLayout.setBackgroundResource(hasDevice ?
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_has_bg :
                            hasErr ? R.drawable.shape_rounded_umbrella_error_bg :
                                    R.drawable.shape_rounded_umbrella_normal_no_bg);
                    if (hasErr) {
                        mUmbrella9NoTextView.setTextColor(Color.RED);
                    } else {
                        mUmbrella9NoTextView.setTextColor(hasDevice ?
                                0xff26c957 :
                                0xffd3d3d3);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds nine default records, positions 1 to 9 as text, err 0, an all-zero MAC and sn set
     * to the text null; upDataView treats such a record as an empty slot without fault.
     */
    private void initDefaultDevice() {
        mDevices.clear();
        for (int i = 0; i < 9; i++) {
            UmbreDevice device = new UmbreDevice("000000000000");
            device.setPosition((i + 1) + "");
            device.setErr("0");
            device.setMac("000000000000");
            device.setSn("null");
            mDevices.add(device);
        }
    }

    /**
     * Updates the record at the given position with the reported MAC and marks it; a position not
     * yet present is appended as a new record. Does not repaint.
     */
    public void setDevice(UmbreDevice device, String postion) {
        if (hasDeviceExit(postion)) {
            int index = getDeviceIndex(postion);
            UmbreDevice temp = mDevices.get(index);
            temp.setMac(device.getAddress());
            temp.setIsMac(true);
            mDevices.set(index, temp);
        } else {
            device.setIsMac(true);
            device.setPosition(postion);
            mDevices.add(device);
        }
    }

    /**
     * Sets the error code of an existing position and always repaints, so a report for an unknown
     * position still refreshes the tiles with the current data.
     */
    public void setStatus(String macname, String status) {
        if (hasDeviceExit(macname)) {
            int index = getDeviceIndex(macname);
            UmbreDevice temp = mDevices.get(index);
            temp.setErr(status);
            mDevices.set(index, temp);
        }
        upDataView();
    }

    /**
     * Used while reading the server slot list: stores sn and status on an existing position and
     * ignores unknown positions; the caller repaints once after the loop.
     */
    public void setSn(String postion, String sn, String status) {
        if (hasDeviceExit(postion)) {
            int index = getDeviceIndex(postion);
            UmbreDevice temp = mDevices.get(index);
            temp.setSn(sn);
            temp.setErr(status);
            mDevices.set(index, temp);
        }
    }

    /**
     * Linear search comparing positions ignoring case; positions are stored without leading zeros,
     * so 03 would not match position 3.
     */
    private boolean hasDeviceExit(String postion) {
        boolean result = false;
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getPosition().equalsIgnoreCase(postion)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first matching index or -1; callers check hasDeviceExit first, so -1 is never
     * used as an index.
     */
    private int getDeviceIndex(String postion) {
        int index = -1;
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getPosition().equalsIgnoreCase(postion)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * On API 23 and later a missing fine location permission, or on any API a missing coarse one,
     * triggers a request for both with code 0 and the answer arrives in
     * onRequestPermissionsResult; otherwise a single location request starts at once behind a
     * progress dialog.
     */
    private void navigation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //权限还没有授予，在这里申请权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            } else {
                //直接弹出申请权限的对话框
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        } else {
            //权限已经授了，在这里执行定位任务
            initLocation();
            showDialog(getString(R.string.release_location_tip));
            //开始定位
            mlocationClient.startLocation();
        }
    }

    /**
     * Location
     */
    //声明mlocationClient对象
    public AMapLocationClient mlocationClient;
    //声明定位回调监听器
    public AMapLocationListener mLocationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // Called by the location client. The progress dialog is closed on the UI thread; with
            // error code 0 the cabinet JSON is tagged markType cabinet and passed with the
            // coordinates to MainUitl.showLocation, while any other code only closes the dialog.
            if (amapLocation != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                    }
                });
                try {
                    if (amapLocation.getErrorCode() == 0) {
                        mDeviceJson.put("markType", "cabinet");
                        MainUitl.showLocation(UmbrellaDetailsActivity.this, mDeviceJson, amapLocation.getLatitude(), amapLocation.getLongitude());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 每秒重发蓝牙消息，直到次数用完
     */
    private Runnable mSendMsgRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends mSendMsg and reschedules itself each second while sends remain. sendMessage
            // sets 10, so an unanswered step is sent 10 times over about nine seconds and then
            // stops; reply handlers remove it as soon as the device answers.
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
     * A previous client is destroyed before a new one is made, so repeated navigation taps keep
     * one live client.
     */
    private void initLocation() {
        //初始化client
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
        mlocationClient = new AMapLocationClient(getApplication());
        //设置定位监听
        mlocationClient.setLocationListener(mLocationListener);
        //设置定位参数
        setUpMap();
    }

    /**
     * High accuracy, a single result with address and no mock locations; the 2000 ms interval is
     * set alongside the once-only mode.
     */
    private void setUpMap() {
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        // 设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setNeedAddress(true);
        mLocationOption.setOnceLocation(true);
        //不允许模拟位置
        mLocationOption.setMockEnable(false);
        mLocationOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
    }

    /**
     * 蓝牙连接
     */
    private Runnable mFirstTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted one second after connect starts with FIRST_TIME_OUT 5, it counts down each
            // second and acts on the sixth tick, about six seconds in. At stage 0, when services
            // were never discovered, it drops the link and switches to a scan watched by
            // mTimeoutRunnable with TIME_OUT 30; at any later stage the handshake is under way and
            // it just stops.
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

    /**
     * Does nothing while already online. Needs an enabled adapter, which is kept for the scan
     * fallback. All other LeProxy links are dropped and, in auto-connection mode, the application
     * service stops its devices and scan, leaving this attempt as the only link.
     */
    private void connectionBluetooth() {
        mIsSyncn = false;
        if (!mIsOnline) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();
            mAddMac = null;
            if (adapter != null && adapter.isEnabled()) {
                try {
                    this.mBluetoothAdapter = adapter;
                    try {
                        LeProxy.getInstance().disConnectionAllDevice(this);
                        if (MyApplication.IS_AUTO_CONNECTION) {
                            BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                            BluetoothControl.getInstance().getApplicationService().stopScan();
                        }
                        showDialog("正在连接设备");
                        FIRST_TIME_OUT = 5;
                        mConnectionLevel = 0;
                        // Setting mAddMac opens the receiver gate, and stage 0 means the handshake
                        // waits for service discovery.
                        mAddMac = mMac;
                        mIsSyncn = false;
                        mHandler.postDelayed(mFirstTimeOutRunnable, 1000);
                        // An existing link is not reused: it is disconnected and a new connect
                        // runs 3 s later; decoding is enabled only when connect reports success.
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
            } else {
                Toast.makeText(getApplication(), R.string.phone_holder_open_bluetooth, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the server for the latest firmware of productId; network failures are ignored. On code
     * 200 the URL and version are stored and then compared on the UI thread: device 1.2 against
     * server 1.3 sets mIsUpdate and shows the new-version icon, equal or lower hides it. A missing
     * server version gives NaN, which compares false and hides the icon; a non-numeric device
     * version throws and leaves the flag unchanged.
     */
    private void queryDeviceVersionInfo(String productId) {
        Map<String, String> params = new HashMap<>();
        params.put("productid", productId);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getVersionInfo(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    if (json.optInt("code") == 200) {
                        JSONObject jsonObject = json.optJSONObject("record");
                        mLoadUrl = jsonObject.optString("url");
                        mFinlVersion = jsonObject.optDouble("version");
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
     * Reads the body on the OkHttp thread, then on the UI thread applies the bluetooth MAC
     * (upper-cased, colons added), password and version, place texts, model and the cellular
     * online flag. An empty version shows 1.0 and skips the version query. A missing object throws
     * inside the inner try, keeping whatever was set before it.
     */
    public void getDeviceInfoOnSn() {
        Map<String, String> params = new HashMap<>();
        params.put("sn", mSn);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getDeviceInfoOnSn(params, new okhttp3.Callback() {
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
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String device = json.optJSONObject("bluetooth").optString("mac").toUpperCase();
                                String password = json.optJSONObject("bluetooth").optString("password");
                                mVersion = json.optJSONObject("bluetooth").optString("version");
                                mMac = BluetoothUtil.addMacColon(device);
                                mPassword = password;
                                mFiledTextView.setText(json.optJSONObject("place").optString("name") + "（" + json.optJSONObject("sharedpanel").optString("location") + ")");
                                mAddressTextView.setText(json.optJSONObject("place").optString("address"));
                                JSONObject jsonObject = json.optJSONObject("place");
                                mPlaceId = jsonObject.optString("placeid");
                                mPlaceName = jsonObject.optString("name");
                                mProductId = mDeviceJson.optString("productid");
                                mTypeTextView.setText(json.optJSONObject("product").optString("model").toUpperCase());

                                JSONObject jsonObject1 = json.optJSONObject("fourthgdevice");
                                boolean online = jsonObject1.optBoolean("online");
                                mNbNetTextView.setText(online ? "在线" : "离线");

                                if (mVersion == null || mVersion.isEmpty()) {
                                    mVersionTextView.setText("1.0");
                                } else {
                                    mVersionTextView.setText(mVersion);
                                    queryDeviceVersionInfo(mProductId);
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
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
     * Lookup by sn that on code 200 replaces only mMac and mPassword from the record; the progress
     * dialog closes whatever the code, and a network failure changes nothing.
     */
    private void getXMJInfoOnWexin() {
        Map<String, String> params = new HashMap<>();
        params.put("sn", mSn);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getXMJInfo(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                try {
                    final JSONObject json = new JSONObject(str);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                if (json.optInt("code") == 200) {
                                    JSONObject object = json.optJSONObject("record");
                                    object.optString("prefix").toUpperCase();
                                    String device = object.optString("mac").toUpperCase();
                                    String password = object.optString("password");
                                    mMac = BluetoothUtil.addMacColon(device);
                                    mPassword = password;
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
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
     * Fetches the slot list for this cabinet's sn and rebuilds the records on the UI thread. Each
     * socketsn is normalised through an int, e.g. 03 becomes 3, to match the default positions; a
     * missing or null articleequipmentsn is stored as the text null, which upDataView shows as
     * empty. Entries with a non-numeric socketsn are skipped, and an empty or absent list skips
     * the repaint.
     */
    private void getNewDeviceList() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("panelequipmentsn", mSn);
            params.put("token", User.get(this).getUserToken());
            ServiceApi.getCabinetAndUmbrellaHasDeviceList(params, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        final String str = response.body().string();
                        final JSONArray array = new JSONObject(str).optJSONArray("sharedsockets");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDevices.clear();
                                initDefaultDevice();
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        try {
                                            JSONObject json = array.optJSONObject(i);
                                            String sn1 = "null";
                                            if (!json.isNull("articleequipmentsn") && json.optString("articleequipmentsn") != null
                                                    && !json.optString("articleequipmentsn").equalsIgnoreCase("null")) {
                                                sn1 = json.optString("articleequipmentsn").toUpperCase();
                                            }
                                            String postion = Integer.toString(Integer.valueOf(json.optString("socketsn")));
                                            String status = json.optString("socketstatus");
                                            setSn(postion, sn1, status);

                                        } catch (Exception e1) {
                                            e1.printStackTrace();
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

    private View.OnClickListener mUmbrellaDeviceImClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // These defaults survive only when mDevices is shorter than the tile's index; the list
            // is rebuilt with at least nine entries, so a tile normally reads its record. The
            // value sent as the item id is the slot's MAC field.
            String position = "0";
            String sn = "000000000000";
            int err = 0;
            switch (view.getId()) {
                case R.id.umbrella1RelativeLayout: {
                    if (mDevices.size() > 0) {
                        UmbreDevice umbreDevice = mDevices.get(0);
                        sn = umbreDevice.getMac();
                        err = Integer.valueOf(umbreDevice.getErr());
                        position = "1";
                    }
                    break;
                }
                case R.id.umbrella2RelativeLayout: {
                    if (mDevices.size() > 1) {
                        UmbreDevice umbreDevice = mDevices.get(1);
                        sn = umbreDevice.getMac();
                        err = Integer.valueOf(umbreDevice.getErr());
                        position = "2";
                    }
                    break;
                }
                case R.id.umbrella3RelativeLayout: {
                    if (mDevices.size() > 2) {
                        UmbreDevice umbreDevice = mDevices.get(2);
                        sn = umbreDevice.getMac();
                        err = Integer.valueOf(umbreDevice.getErr());
                        position = "3";
                    }
                    break;
                }
                case R.id.umbrella4RelativeLayout: {
                    if (mDevices.size() > 3) {
                        UmbreDevice umbreDevice = mDevices.get(3);
                        sn = umbreDevice.getMac();
                        err = Integer.valueOf(umbreDevice.getErr());
                        position = "4";
                    }
                    break;
                }
                case R.id.umbrella5RelativeLayout: {
                    if (mDevices.size() > 4) {
                        UmbreDevice umbreDevice = mDevices.get(4);
                        sn = umbreDevice.getMac();
                        err = Integer.valueOf(umbreDevice.getErr());
                        position = "5";
                    }
                    break;
                }
                case R.id.umbrella6RelativeLayout: {
                    if (mDevices.size() > 5) {
                        UmbreDevice umbreDevice = mDevices.get(5);
                        sn = umbreDevice.getMac();
                        err = Integer.valueOf(umbreDevice.getErr());
                        position = "6";
                    }
                    break;
                }
                case R.id.umbrella7RelativeLayout: {
                    if (mDevices.size() > 6) {
                        UmbreDevice umbreDevice = mDevices.get(6);
                        sn = umbreDevice.getMac();
                        err = Integer.valueOf(umbreDevice.getErr());
                        position = "7";
                    }
                    break;
                }
                case R.id.umbrella8RelativeLayout: {
                    if (mDevices.size() > 7) {
                        UmbreDevice umbreDevice = mDevices.get(7);
                        sn = umbreDevice.getMac();
                        err = Integer.valueOf(umbreDevice.getErr());
                        position = "8";
                    }
                    break;
                }
                case R.id.umbrella9RelativeLayout: {
                    if (mDevices.size() > 8) {
                        UmbreDevice umbreDevice = mDevices.get(8);
                        sn = umbreDevice.getMac();
                        err = Integer.valueOf(umbreDevice.getErr());
                        position = "9";
                    }
                    break;
                }
            }
            // Offline taps start a connection instead. Online, role 2 may eject only a faulty
            // slot, err above 1, role 6 may eject any slot, and other roles get no response.
            // Position is zero-padded for the server, e.g. 3 becomes 03.
            if (!mIsOnline) {
                connectionBluetooth();
            } else {
                if (mUserType == 2) {
                    if (err > 1) {
                        if (Integer.valueOf(position) < 10) {
                            position = "0" + Integer.valueOf(position);
                        }
                        upXMJOutNum(position, sn);
                    } else {
                        Toast.makeText(getApplication(), "不是故障设备，不能进行弹出操作", Toast.LENGTH_SHORT).show();
                    }
                } else if (mUserType == 6) {
                    if (Integer.valueOf(position) < 10) {
                        position = "0" + Integer.valueOf(position);
                    }
                    upXMJOutNum(position, sn);
                }

            }
        }
    };

    /**
     * Registers the ejection with the server, then on the OkHttp thread always sends user:false,
     * waits 100 ms, and on code 200 sends l, the position parsed back to an int, a colon and the
     * item value, e.g. 03 gives l3:. Other codes show the server message; a parse error shows a
     * retry toast.
     */
    private void upXMJOutNum(String position, String xmjSn) {
        Map<String, String> params = new HashMap<>();
        params.put("userid", User.get(this).getUserId()); //	login用户id
        params.put("socketsn", position);  //	socketsn:插槽编号
        params.put("panelequipmentsn", mSn);  //	卡口设备编号
        params.put("token", User.get(this).getUserToken());
        ServiceApi.upXMJOutNum(params, new okhttp3.Callback() {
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
                        LeProxy.getInstance().send(mMac, ("l" + Integer.valueOf(position) + ":" + xmjSn).getBytes(), true);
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
     * Posts the sn and place id as JSON; code 200 closes the screen, other codes show the server
     * message, and every outcome closes the deleting progress dialog opened by
     * showRemoveCabinetDialog.
     */
    private void removeFieldDevice(final String sn) {
        try {
            JSONObject object = new JSONObject();
            object.put("panelequipmentsn", sn); //	(必须) String	卡口sn
            object.put("placeid", mPlaceId);    //	(必须) String		工控所属地点ID
            ServiceApi.removeFieldDevice(User.get(this).getUserToken(), object.toString(), new okhttp3.Callback() {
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
     * Each call opens a new progress dialog and replaces the reference, so setDialogMsg,
     * setDialogImage and disDialog act only on the latest one.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Switches the current progress dialog from a message to an icon; nothing happens when none
     * was opened.
     */
    private void setDialogImage(int id) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(id);
        }
    }

    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Leaves a result message on screen for one second before closing it.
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
     * Tolerates a null dialog and logs dismissal errors, so every failure path can call it.
     */
    private void disDialog() {
        try {
            if (null != mMyProgressDialog) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disUpDialog() {
        if (mUpDialog != null && mUpDialog.isShowing()) {
            mUpDialog.dismiss();
        }
    }

    /**
     * Both buttons only close the dialog; the latest one is kept in mMsgTipDialog so onDestroy can
     * dismiss it.
     */
    private void showMsgDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String number) {
                dialog.dismiss();
            }
        }, msg);
        mMsgTipDialog.show();
    }

    /**
     * Confirming closes this dialog, opens a deleting progress dialog and calls removeFieldDevice
     * with this cabinet's sn.
     */
    private void showRemoveCabinetDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this, msg, "删除提示", true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String number) {
                dialog.dismiss();
                showDialog("正在删除");
                removeFieldDevice(mSn);
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Shows at most one result dialog at a time; its OK button clears mHasDialogShow so the next
     * result can be shown.
     */
    private void upDataFinish(String str) {
        if (!mHasDialogShow) {
            mHasDialogShow = true;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.device_info_dialog_updata_tip)
                    .setMessage(str)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            mHasDialogShow = false;
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Replaces any pending message: the old loop is cancelled, the counter reset to 10 and the new
     * message first sent 10 ms later by mSendMsgRunnable.
     */
    private void sendMessage(String msg) {
        this.mSendMsg = msg;
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.postDelayed(mSendMsgRunnable, 10);
    }

    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Started with TIME_OUT 30 by the scan fallback, it decrements each second and fires
            // after about 31 ticks. It then marks the scan to stop at its next check, cancels
            // resends, shows a failure notice for one second, closes the gate and the link, and in
            // auto-connection mode lets the application service reconnect.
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

    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs SCAN_PERIOD after each scan start: once the device was found or the attempt
            // timed out the scan stops; otherwise scanLeDevice(true) starts another pass and
            // schedules the next check, so scanning continues in five-second passes.
            if (mIsScanDevice) {
                scanLeDevice(false);
            } else {
                scanLeDevice(true);
            }
        }
    };

    /**
     * Starting needs mBluetoothAdapter, stored by connectionBluetooth; stopping skips the adapter
     * call when none is set.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else if (mBluetoothAdapter != null) {
            mHandler.removeCallbacks(mScanRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // A match ignoring case stops scanning, resets the handshake to stage 0 and
                    // reopens the gate. With fewer than 5 of the 30 seconds left it does not
                    // connect and mTimeoutRunnable reports failure; otherwise it connects on the
                    // UI thread, or drops an existing link and reconnects 5 s later.
                    if (mMac.equalsIgnoreCase(device.getAddress())) {
                        mAddMac = mMac;
                        mIsScanDevice = true;
                        mConnectionLevel = 0;

                        scanLeDevice(false);
                        setDialogMsg("正在连接设备");
                        mHandler.removeCallbacks(mScanRunnable);

                        if (TIME_OUT < 5) {
                            return;
                        }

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
            };

    /**
     * Yes starts downLoad; No only closes the dialog.
     */
    private void showDownLoadDialog() {
        new AlertDialog.Builder(this)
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
     * Opens a non-cancelable dialog 80% of the screen wide and 30% high with a 60-second
     * countdown, then downloads mLoadUrl in an AsyncTask. On success mFilePath is built from
     * mFinlVersion, e.g. 1.3 gives mgs1.3.bin in the download folder, and the flash confirmation
     * appears; on failure the dialog closes without a message.
     */
    private void downLoad() {
        View view = getLayoutInflater().inflate(R.layout.layout_device_updata, null);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTimeText = (TextView) view.findViewById(R.id.add_device_connect_remain_time);
        TextView tipTextView = (TextView) view.findViewById(R.id.tipText);
        tipTextView.setText(getString(R.string.device_info_device_loading));

        mUpDataTime = 60;
        mTimeText.setText(mUpDataTime + "S");
        mDialog = new Dialog(this);
        mDialog.setContentView(view);
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        p.width = (int) (size.x * 0.8);
        p.height = (int) (size.y * 0.3);
        window.setAttributes(p);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
        mHandler.postDelayed(mTimeRunnable, 10);
        final String bluebin = BLUETOOTH_BIN + "/mgs" + mFinlVersion + ".bin";
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params0) {
                final File file = new File(bluebin);
                // mkdir creates only the last folder level, so this depends on the external
                // storage root already existing.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdir();
                }
                InputStream is = null;
                OutputStream out = null;
                try {
                    URL url = new URL(mLoadUrl);
                    URLConnection connection = url.openConnection();
                    // The progress maximum is the content length, which URLConnection reports as
                    // -1 when the server sends none.
                    final int contentLength = connection.getContentLength();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setMax(contentLength);
                        }
                    });
                    is = connection.getInputStream();
                    byte[] b = new byte[1024];
                    out = new FileOutputStream(file);
                    int temp;
                    int tempBytes = 0;
                    // Copies in 1 KB chunks and publishes the running total, so the bar shows
                    // bytes received out of the content length.
                    while ((temp = is.read(b)) != -1) {
                        out.write(b, 0, temp);
                        publishProgress(tempBytes += temp);
                    }
                    out.close();
                    is.close();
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
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (is != null) {
                            is.close();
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
            protected void onPostExecute(Boolean result) {
                mDialog.dismiss();
                if (result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mFilePath = BLUETOOTH_BIN + "mgs" + mFinlVersion + ".bin";
                            showUpdataDialog();
                        }
                    });
                }
            }
        }.execute();
    }

    private void showUpdataDialog() {
        // OK starts updataDevice; cancel leaves the image downloaded and nothing sent.
        new AlertDialog.Builder(this)
                .setTitle(R.string.device_info_dialog_updata_device)
                .setMessage(R.string.device_info_dialog_updata_device_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        updataDevice();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Stops the service scan in auto mode and RSSI polling, opens the 120-second flashing dialog,
     * marks the update running and clears mIsUpDataIng so the device's oad reply is handled once,
     * then sends oad:true through the resend loop; that reply triggers prepare in the receiver.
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

    /**
     * Same layout and size as the download dialog, but keeps mUpProgressBar and mTimeTipTextView
     * for the OAD callbacks and rebinds mTimeText to this layout.
     */
    private void showUpdataStatuDialog() {
        View view = getLayoutInflater().inflate(R.layout.layout_device_updata, null);
        mUpProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTimeText = (TextView) view.findViewById(R.id.add_device_connect_remain_time);
        mTimeTipTextView = (TextView) view.findViewById(R.id.timeTipTextView);
        TextView tipTextView = (TextView) view.findViewById(R.id.tipText);
        tipTextView.setText(getString(R.string.device_info_device_updataing));

        mUpDataTime = 120;
        mTimeText.setText(mUpDataTime + "S");
        mUpDialog = new Dialog(this);
        mUpDialog.setContentView(view);
        Window window = mUpDialog.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        p.width = (int) (size.x * 0.8);
        p.height = (int) (size.y * 0.3);
        window.setAttributes(p);
        mUpDialog.setCanceledOnTouchOutside(false);
        mUpDialog.setCancelable(false);
        mUpDialog.show();
        mHandler.postDelayed(mTimeRunnable, 10);
    }

    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Shared countdown for download, flashing and restart, showing the seconds left each
            // tick. At zero it closes the download dialog; if flashing is still marked running it
            // closes the flashing dialog with a failure toast, otherwise with a restart message,
            // marking the link offline with no pending update. Example: onFinished sets 25 and
            // clears mIsUpDataing, so 25 s later the restart branch runs.
            if (mUpDataTime > 0) {
                mTimeText.setText(mUpDataTime + "S");
                mUpDataTime--;
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(this);
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                if (mIsUpDataing) {
                    if (mUpDialog != null && mUpDialog.isShowing()) {
                        mUpDialog.dismiss();
                        mIsUpDataing = false;
                        Toast.makeText(getApplication(), R.string.device_info_device_updata_fail, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (mUpDialog != null && mUpDialog.isShowing()) {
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
            }
        }
    };

    /**
     * Per-block writes are not tracked; the bar is driven by onProgressChanged.
     */
    @Override
    public void onBlockWrite(byte[] bytes) {

    }

    @Override
    public void onPrepared(String s) {
        // Called after prepare in the oad handler; programming starts here with the argument 30.
        mOADProxy.startProgramming(30);
    }

    @Override
    public void onInterrupted(String s, int i, int i1, long l) {
        // Flags are cleared and the countdown stopped on the calling thread; the UI reset and the
        // failure result dialog are posted to the UI thread.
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

    @Override
    public void onProgressChanged(String address, int complete, int total, long duration) {
        // Posted to the UI thread and ignored until showUpdataStatuDialog has created the progress
        // bar.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUpDialog != null && mUpProgressBar != null) {
                    mUpProgressBar.setMax(total);
                    mUpProgressBar.setProgress(complete);
                }
            }
        });
    }

    @Override
    public void onFinished(String s, int i, long l) {
        // The running flag is cleared first so the countdown's end takes the restart branch; the
        // countdown then restarts at 25 seconds with a restarting message.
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

    @Override
    public void onStatusChange(String s, int i) {
        // Treated as completion: closes the flashing dialog, shows mFinlVersion as the device
        // version, shows the finish dialog and marks the link offline, so connect must be pressed
        // again before more device actions.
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

    private IntentFilter makeFilter() {
        // Actions broadcast by LeProxy that mLocalReceiver handles; each one listed has its own
        // case in the receiver's switch.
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
}
