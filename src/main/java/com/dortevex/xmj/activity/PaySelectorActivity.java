/*
 * Runs the lease screen for an XMJ device: the user picks a guarantee type (wallet balance, Alipay
 * credit or WeChat pay score), confirms, and the activity gets a lease order from the server and,
 * where needed, drives the device or its cabinet over Bluetooth LE. Order info arrives as JSON in
 * the launching Intent. Confirming either asks the server directly, when the 4G module is online,
 * or connects through LeProxy and runs a handshake tracked by mConnectionLevel before ordering.
 * Server results come back through the PaySelectorUtil.OrderState callbacks, and most of them
 * switch to the UI thread with runOnUiThread. The lease target is held in shared fields (mMac,
 * mLeaseMac, mCabinetPosition, mSn, mPayType, mUserType) that these steps read and overwrite. The
 * static mAddMac and mErrMacList outlive an instance and are reset in onDestroy.
 */
package com.dortevex.xmj.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.BluetoothControl;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.device.XMJDevice;
import com.dortevex.xmj.util.BlowfishUtils;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.EmailUtil;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.util.PaySelectorUtil;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.util.UpDataDeviceUtil;
import com.dortevex.xmj.wallet.PayResult;
import com.dortevex.xmj.wallet.RechargeActivity;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.wxapi.MD5;
import com.sunfusheng.marqueeview.MarqueeView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener for the confirm, pay-type and selector views, and OrderState so
 * PaySelectorUtil can deliver server replies. The listener is registered in onCreate through
 * setBespeakOrderState and set back to null in onDestroy, so replies that arrive after destruction
 * are not routed here through that registration.
 */
public class PaySelectorActivity extends BaseActivity implements View.OnClickListener, PaySelectorUtil.OrderState {

    /**
     * Action of the global broadcast sent by sendOrderBroadCast once a lease succeeds. The extras
     * are keyed by DATA_IS_XMJ, DATA_OUT_NUM and DATA_IS_OLD_XMJ.
     */
    public static final String CREAT_ORDER_SUCCESSFUL = "CREAT_ORDER_SUCCESSFUL";
    public static final String DATA_IS_OLD_XMJ = "data_is_old_xmj";
    public static final String DATA_IS_XMJ = "data_is_xmj";
    public static final String DATA_OUT_NUM = "data_out_num";
    public static final String SACAN_QR_SUCCESS = "scan_qr_success";
    public static final String SCAN_RESULT_INFO = "scan_result_info";

    /**
     * Scan window in milliseconds. scanLeDevice(true) posts mScanRunnable this long after starting
     * the scan, and that runnable then stops or restarts the scan depending on mIsScanDevice.
     */
    private final int SCAN_PERIOD = 5000;

    private ImageView mAnimImageView;
    private ImageView mActivityIconImageView;
    private LinearLayout mMsgLinearLayout;
    private TextView mMsgTextView;
    private MarqueeView mMarqueeView;
    private RelativeLayout mBlackRelativeLayout;
    private RelativeLayout mPayRelativeLayout;
    private RelativeLayout mPayTypeRelativeLayout;
    private TextView mPayTypeTextView;
    private LinearLayout mBalanceLinearLayout;
    private TextView mBalanceTextView;
    private TextView mCreditTipTextView;
    private RelativeLayout mBalanceOkRelativeLayout;
    private RelativeLayout mCreditRelativeLayout;
    private RelativeLayout mAlipayRelativeLayout;
    private RelativeLayout mWxRelativeLayout;
    private ImageView mPayCheckImageView;
    private TextView mExplainTextView;
    private RelativeLayout mPaySelectorRelativeLayout;
    private RelativeLayout mBalanceSelectorRelativeLayout;
    private TextView mBalanceTipTextView;
    private TextView mBalanceLowTextView;
    private ImageView mBalanceSelectorImageView;
    private RelativeLayout mWxSelectorRelativeLayout;
    private ImageView mWxSelectorImageView;
    private RelativeLayout mAlipaySelectorRelativeLayout;
    private ImageView mAlipaySelectorImageView;
    private RelativeLayout mPaySelectorBlackRelativeLayout;

    private MyProgressDialog mMyProgressDialog;
    private MsgTipDialog mMsgTipDialog;

    private AnimationDrawable mActivityAnimation;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Countdowns in seconds, each lowered once per second by its runnable. connectionDevice sets
     * FIRST_TIME_OUT to 5, and the scan fallback in mFirstTimeOutRunnable sets TIME_OUT to 30.
     */
    private int FIRST_TIME_OUT;
    private int TIME_OUT;

    /**
     * State for the resend loop. sendMessage stores the text and sets the count to 10, and
     * mSendMsgRunnable writes the text once per run while the count is above zero.
     */
    private int mSendTimeOut;
    private String mSendMsg;

    /**
     * Set true once the target is found or the overall timeout runs out. While it is false, each
     * SCAN_PERIOD tick restarts the LE scan instead of stopping it.
     */
    private boolean mIsScanDevice;
    /**
     * Used by the disconnect branch of mLocalReceiver. A connect error or timeout clears mIsAuto,
     * so the next disconnect only sets it back to true, and a later disconnect while it is true
     * tears the attempt down. mIsOwnerShow decides whether that teardown shows the failure dialog.
     */
    private boolean mIsAuto;
    private boolean mIsOwnerShow;
    /**
     * Colon-separated, upper-case MAC of the Bluetooth target. onSnInfoSuccess replaces it with
     * the cabinet's MAC when a scanned device turns out to sit in a cabinet.
     */
    private String mMac;
    /**
     * Raw values from the device's "fl" and "dm" messages. They start at "0" and are turned into
     * timestamps by TimeUtil.getTimeStamp in upDataXMJStatus.
     */
    private String mFlTime = "0";
    private String mDmTime = "0";
    /**
     * Last battery level reported by a "bat" message, capped at 100 by the receiver.
     */
    private int mXMJBattery = 0;
    private String mPassword;
    private String mSn;
    private String mDeviceModel;
    /**
     * MAC without colons of the device actually being leased. It is passed to the person-lease
     * requests, put into the "l<position>:<mac>" eject command, and added to mErrMacList when an
     * order fails.
     */
    private String mLeaseMac;
    /**
     * Handshake step. 0 while connecting; 1 after services are discovered and "mac:" is sent; 2
     * after reply code 400 and "pwd:" is sent; 3 after code 200 and "con:con" is sent; 4 after the
     * "con" reply and "us:" is sent; 5 after "ower". Each reply only advances the step from the
     * expected previous value, so a repeated reply is ignored.
     */
    private int mConnectionLevel;
    /**
     * Static. Non-null while a connection attempt is active; mLocalReceiver drops every broadcast
     * while it is null. Failure paths and onDestroy reset it, so a later instance sees no stale
     * attempt.
     */
    public static String mAddMac;
    /**
     * Charging flags reported by "outway2" and "outway1". upDataXMJStatus sends them as usbcharge
     * and wirelesscharge, "1" for true and "0" for false.
     */
    private boolean mIsOutway2;
    private boolean mIsOutway1;
    /**
     * Lock state from the "unlock" message. upDataXMJStatus sends chargelock as the inverse: "0"
     * when true, "1" when false.
     */
    private boolean mUnLock = true;
    /**
     * Set true when a credit guarantee request starts and false on each failure path or when a
     * lease finishes.
     */
    private boolean mIsLeaseXMJ;
    private String mCabinetPosition;
    /**
     * mUserType is "user" for a single device or "cabinet"; the credit status callbacks use it to
     * choose rentDeviceForPerson or rentDeviceForPlace. mConnectionUserType is "public" for
     * balance or "credit" for the other types, and is sent to the device as "us:<value>".
     */
    private String mUserType;
    private String mConnectionUserType;
    /**
     * Static list of MACs whose lease failed or was refused. getMAXTimeDevice skips them; a
     * successful order and onDestroy clear it. Entries are appended without a duplicate check.
     */
    public static List<String> mErrMacList = new ArrayList<>();
    private boolean mIsXmj;
    /**
     * Guarantee type: 0 balance, 1 Alipay credit, 2 WeChat pay score. It is read from User in
     * setPayTypeText and also indexes mPayTypeList.
     */
    private int mPayType;
    private String[] mPayTypeList;
    /**
     * Chooses the mode of the credit status callbacks. True for the first query, where a missing
     * record means a guarantee order must be created. False while polling after the user has
     * authorised payment.
     */
    private boolean mIsLoadOutOrder;
    /**
     * Poll counters. They are set to 1 before the first poll and a retry happens while they are
     * below 5, so there are at most five queries about one second apart before the lease is
     * reported as failed.
     */
    private int mGetAlipayTimes;
    private int mGetWxTimes;
    private IWXAPI msgApi;
    private String mAlipayOrderNo;
    private String mWxOrderNo;
    /**
     * Wallet amount picked in onWalletInfoSussess. A negative value blocks leasing, and the
     * balance type needs at least 199.
     */
    private double mBalance;
    /**
     * Tick state of the pay check icon, toggled in onClick and set true in onCreate.
     */
    private boolean mIsPlsyCheck;
    private boolean mIsFirstOrder;
    /**
     * Debounce for the confirm buttons. onClick clears it and a handler restores it after 2 s, and
     * early-return paths restore it at once so the user can retry.
     */
    private boolean mHasLeaseXMJ;
    /**
     * Cabinet power state from the "pwropen" message. On old models it is checked 2 s after the
     * cabinet sync before a device is selected; it stays true if the message never arrives.
     */
    private boolean mIsCabinetPowOpen;
    /**
     * True when the product model is m4s or mgs4g, case-insensitive. It selects the animation, the
     * wallet record model (M4S or M4S2) and separate order and selection flows.
     */
    private boolean mIsOldXmj;
    /**
     * When true, the cabinet sync for a newer model compares the device reported at
     * mCabinetPosition with mLeaseMac before ordering, instead of picking a random device.
     */
    private boolean mIsScanXMJDeviceToCabinet;
    /**
     * Order info parsed from the launching Intent extra; creatXmjOrder reads "sharedarticle" and
     * "fourthgdevice" from it.
     */
    private JSONObject mDeviceJson;

    /**
     * Guards the selection step after a cabinet sync, so later "bt" messages do not schedule it
     * again. It is cleared when a cabinet sync starts on "ower".
     */
    private boolean mIsSelectorCabinetXmj;
    //记录机柜小魔夹列表
    private ArrayList<XMJDevice> mDevices = new ArrayList<>();
    /**
     * Devices from mDevices that are not private, have err 1 and battery above 94, rebuilt by
     * get95BtDevice.
     */
    private ArrayList<XMJDevice> m95BtDevices = new ArrayList<>();

    /**
     * JSON candidates built by PaySelectorUtil from the cabinet info. getCabinetXmjNew prefers
     * m90BtDeviceList, and getCabinetXmjNewOnOffline removes a candidate from mDeviceList once its
     * MAC check fails.
     */
    private ArrayList<JSONObject> mDeviceList = new ArrayList<>();
    private ArrayList<JSONObject> m90BtDeviceList = new ArrayList<>();

    /**
     * Article sn of a scanned device that sits in a cabinet, set in onSnInfoSuccess and used by
     * creatOrderOnService.
     */
    private String mScanXMJOnCabinetSn;

    /**
     * Created on the main thread at construction, so its runnables run on the UI thread. It
     * carries every connection timer and the resend loop, and onDestroy removes all of its
     * callbacks.
     */
    private Handler mHandler = new Handler();
    private Handler mUpdataStatusHandler = new Handler();
    /**
     * Overall search-and-connect timeout. With TIME_OUT at 30 it runs 31 times, about 31 s, before
     * it gives up: it stops the resend loop, shows the failure, clears mAddMac and drops the
     * connection.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            TIME_OUT--;
            if (TIME_OUT < 0) {
                mIsScanDevice = true;
                disDialog();
                mHandler.removeCallbacks(mSendMsgRunnable);
                showMsgDialog("连接失败，请确保设备是否在身边或与其它手机断连。");
                mHandler.removeCallbacks(this);
                mAddMac = null;
                LeProxy.getInstance().disconnect(mMac);
                return;
            }
            mHandler.postDelayed(this, 1000L);
        }
    };
    /**
     * Watches the first 5 s after connectionDevice. From FIRST_TIME_OUT 5 it reposts five times;
     * on the sixth run, if services were not discovered (level still 0), it drops the link and
     * falls back to a 30 s LE scan for the MAC. Service discovery in mLocalReceiver removes it
     * earlier.
     */
    private Runnable mFirstTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (FIRST_TIME_OUT > 0) {
                FIRST_TIME_OUT--;
                mHandler.postDelayed(this, 1000L);
                return;
            }
            if (mConnectionLevel < 1) {
                LeProxy.getInstance().disconnect(mMac);
                mHandler.removeCallbacks(this);
                disDialog();
                showDialog("正在搜索设备");
                TIME_OUT = 30;
                scanLeDevice(true);
                mHandler.postDelayed(mTimeoutRunnable, 1000L);
                return;
            }
            mHandler.removeCallbacks(this);
        }
    };
    /**
     * Resends mSendMsg once a second while mSendTimeOut is above zero, so a lost BLE write is
     * repeated. It stops after the count runs out, when a reply handler removes it, or when
     * sendMessage restarts it with new text.
     */
    private Runnable mSendMsgRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSendTimeOut > 0) {
                if (mSendMsg != null) {
                    // The string is encoded with the platform default charset before the write.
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
     * Uploads the device status once; posted 1 s after "rent:true" in the "ower" branch.
     */
    private final Runnable mUpDataSatusRunnable = new Runnable() {
        @Override
        public void run() {
            upDataXMJStatus();
        }
    };


    /**
     * Runs SCAN_PERIOD ms after a scan starts. It stops the scan if the target was found,
     * otherwise starts another window.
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
     * Matches each LE scan result against mMac, ignoring case. On a match it ends scanning and
     * starts the connection; broadcasts from that connection then reach mLocalReceiver because
     * mAddMac is set.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mMac == null) {
                return;
            }
            if (mMac.equalsIgnoreCase(device.getAddress())) {
                // Marks the attempt active and resets the handshake step so service discovery
                // restarts it at level 1.
                mAddMac = mMac;
                mIsScanDevice = true;
                mConnectionLevel = 0;
                scanLeDevice(false);
                setDialogMsg("正在连接设备");
                mHandler.removeCallbacks(mScanRunnable);
                // With fewer than 5 s left on the overall timeout, no connection is started; e.g.,
                // TIME_OUT 3 leaves the link unopened, and mTimeoutRunnable reports failure
                // shortly after.
                if (TIME_OUT < 5) {
                    return;
                }
                // The connect work is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!LeProxy.getInstance().isConnected(mMac)) {
                            // Decoding of device data is enabled only when connect reports that it
                            // started.
                            if (LeProxy.getInstance().connect(mMac, true, false)) {
                                LeProxy.getInstance().setDecode(true);
                            }
                        } else {
                            // An existing link is dropped first and the reconnect waits 5 s.
                            LeProxy.getInstance().disconnect(mMac);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (LeProxy.getInstance().connect(mMac, true, false)) {
                                        LeProxy.getInstance().setDecode(true);
                                    }
                                }
                            }, 5000L);
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_selector);
        // Creates the WeChat API handle used by onWxOrderSuccess to open the pay score business
        // view.
        msgApi = WXAPIFactory.createWXAPI(PaySelectorActivity.this, "YOUR_WX_APP_ID", true);
        mPayTypeList = getResources().getStringArray(R.array.pay_type_list);

        // On API 21 and above, content is laid out behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        hideToolBar();

        // Starting state: pay check ticked, confirm enabled, cabinet power assumed on, no
        // scanned-device comparison pending.
        mIsPlsyCheck = true;
        mIsFirstOrder = false;
        mHasLeaseXMJ = true;
        mIsCabinetPowOpen = true;
        mIsScanXMJDeviceToCabinet = false;

        mAnimImageView = (ImageView) findViewById(R.id.animImageView);
        mActivityIconImageView = (ImageView) findViewById(R.id.activityIconImageView);
        mMsgLinearLayout = (LinearLayout) findViewById(R.id.msgLinearLayout);
        mMsgTextView = (TextView) findViewById(R.id.msgTextView);
        mMarqueeView = (MarqueeView) findViewById(R.id.marqueeView);
        mBlackRelativeLayout = (RelativeLayout) findViewById(R.id.blackRelativeLayout);
        mPayRelativeLayout = (RelativeLayout) findViewById(R.id.payRelativeLayout);
        mPayTypeRelativeLayout = (RelativeLayout) findViewById(R.id.payTypeRelativeLayout);
        mPayTypeTextView = (TextView) findViewById(R.id.payTypeTextView);
        mBalanceLinearLayout = (LinearLayout) findViewById(R.id.balanceLinearLayout);
        mBalanceTextView = (TextView) findViewById(R.id.balanceTextView);
        mCreditTipTextView = (TextView) findViewById(R.id.creditTipTextView);
        mBalanceOkRelativeLayout = (RelativeLayout) findViewById(R.id.balanceOkRelativeLayout);
        mCreditRelativeLayout = (RelativeLayout) findViewById(R.id.creditRelativeLayout);
        mAlipayRelativeLayout = (RelativeLayout) findViewById(R.id.alipayRelativeLayout);
        mWxRelativeLayout = (RelativeLayout) findViewById(R.id.wxRelativeLayout);
        mPayCheckImageView = (ImageView) findViewById(R.id.payCheckImageView);
        mExplainTextView = (TextView) findViewById(R.id.explainTextView);
        mPaySelectorRelativeLayout = (RelativeLayout) findViewById(R.id.paySelectorRelativeLayout);
        mBalanceSelectorRelativeLayout = (RelativeLayout) findViewById(R.id.balanceSelectorRelativeLayout);
        mBalanceTipTextView = (TextView) findViewById(R.id.balanceTipTextView);
        mBalanceLowTextView = (TextView) findViewById(R.id.balanceLowTextView);
        mBalanceSelectorImageView = (ImageView) findViewById(R.id.balanceSelectorImageView);
        mWxSelectorRelativeLayout = (RelativeLayout) findViewById(R.id.wxSelectorRelativeLayout);
        mWxSelectorImageView = (ImageView) findViewById(R.id.wxSelectorImageView);
        mAlipaySelectorRelativeLayout = (RelativeLayout) findViewById(R.id.alipaySelectorRelativeLayout);
        mAlipaySelectorImageView = (ImageView) findViewById(R.id.alipaySelectorImageView);
        mPaySelectorBlackRelativeLayout = (RelativeLayout) findViewById(R.id.paySelectorBlackRelativeLayout);

        mBlackRelativeLayout.setOnClickListener(this);
        mPayTypeRelativeLayout.setOnClickListener(this);
        mPaySelectorBlackRelativeLayout.setOnClickListener(this);
        mPayCheckImageView.setOnClickListener(this);
        mExplainTextView.setOnClickListener(this);
        mBalanceOkRelativeLayout.setOnClickListener(this);
        mAlipayRelativeLayout.setOnClickListener(this);
        mWxRelativeLayout.setOnClickListener(this);
        mBalanceSelectorRelativeLayout.setOnClickListener(this);
        mWxSelectorRelativeLayout.setOnClickListener(this);
        mAlipaySelectorRelativeLayout.setOnClickListener(this);
        // Registers this screen for PaySelectorUtil replies; onDestroy sets it back to null.
        PaySelectorUtil.setBespeakOrderState(this);
        // mStateReceiver gets the WeChat business-view result through this action.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.smartlime.xmj.COMMAND_OPEN_BUSINESS");
        registerReceiver(mStateReceiver, filter);
        // Local broadcasts from LeProxy carry connection events and device data; mLocalReceiver
        // filters them by mAddMac and mMac.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());

        // If the extra is missing or is not JSON, or a nested object is absent, the exception is
        // printed and the rest of this block (MAC, lists, animation, marquee) is skipped.
        try {
            // Runs before parsing so the pay type text appears even when parsing fails.
            setPayTypeText();
            mDeviceJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            mIsXmj = getIntent().getBooleanExtra("com.dortevex.EXTRA_TYPE", false);
            // Any other model, or a missing "model", counts as a newer device.
            if (mDeviceJson.optJSONObject("product").optString("model").equalsIgnoreCase("m4s")
                    || mDeviceJson.optJSONObject("product").optString("model").equalsIgnoreCase("mgs4g")) {
                mIsOldXmj = true;
            } else {
                mIsOldXmj = false;
            }
            if (mIsOldXmj) {
                Glide.with(PaySelectorActivity.this).load(R.drawable.ic_xmj_amin).into(mAnimImageView);
            } else {
                Glide.with(PaySelectorActivity.this).load(R.drawable.ic_new_xmj_amin).into(mAnimImageView);
            }
            //获取需要连接设备的信息
            String mac = mDeviceJson.optJSONObject("bluetooth").optString("mac").toUpperCase();
            String pwd = mDeviceJson.optJSONObject("bluetooth").optString("password");
            mSn = mDeviceJson.optJSONObject("bluetooth").optString("sn");

            mMac = BluetoothUtil.addMacColon(mac);
            mPassword = pwd;
            // Default for the "us:" handshake message; confirm switches it to "credit" for the
            // Alipay and WeChat types.
            mConnectionUserType = "public";
            // The EXTRA_TYPE flag separates a single scanned device ("user") from a cabinet
            // ("cabinet"). Only the cabinet case builds the candidate lists up front.
            if (mIsXmj) {
                mUserType = "user";
            } else {
                mUserType = "cabinet";
                m90BtDeviceList = PaySelectorUtil.getNormalCabinet90BtXMJList(mDeviceJson);
                mDeviceList = PaySelectorUtil.getNormalCabinetXMJList(mDeviceJson);
            }
            mActivityAnimation = (AnimationDrawable) mActivityIconImageView.getBackground();
            mActivityAnimation.start();

            List<String> mTextList = new ArrayList<>();
            mTextList.add("小魔夹转租可获得最高88.88元现金红包哦~");
            mTextList.add("扫码租赁，更多惊喜等你发现");
            // The second call restarts the marquee with bottom-in and top-out animations.
            mMarqueeView.startWithList(mTextList);
            mMarqueeView.startWithList(mTextList, R.anim.anim_bottom_in, R.anim.anim_top_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Balance and pay type are refreshed on every resume, e.g., after returning from
        // RechargeActivity; the balance arrives later in onWalletInfoSussess.
        PaySelectorUtil.getNewWalletInfo(this);
        setPayTypeText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timers are removed first so none of them fires after destruction and touches dialogs or
        // LeProxy.
        mHandler.removeCallbacksAndMessages(null);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // Static state is reset so the next instance starts with no active MAC and an empty failed
        // list.
        mAddMac = null;
        mErrMacList.clear();
        disDialog();
        MyApplication.IS_LEASE_ON_BLUETOOTH = false;
        unregisterReceiver(mStateReceiver);
        PaySelectorUtil.setBespeakOrderState(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        if (mMsgTipDialog != null) {
            mMsgTipDialog.dismiss();
        }
        if (mMac != null) {
            LeProxy.getInstance().disconnect(mMac);
        }
        // Restarts the app-wide auto connection that connectionDevice stopped.
        if (MyApplication.IS_AUTO_CONNECTION) {
            BluetoothControl.getInstance().getApplicationService().startConnection();
        }
        if (mActivityAnimation != null) {
            mActivityAnimation.stop();
        }
        mMarqueeView.stopFlipping();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back area closes the screen.
            case R.id.blackRelativeLayout:
                finish();
                break;
            case R.id.payTypeRelativeLayout:
                //切换支付方式页面
                mPayRelativeLayout.setVisibility(View.GONE);
                mPaySelectorRelativeLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.explainTextView:
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("wxExplain", true);
                startActivity(intent);
                break;
            case R.id.payCheckImageView:
                //切换勾选状态
                if (mIsPlsyCheck) {
                    mIsPlsyCheck = false;
                    mPayCheckImageView.setBackgroundResource(R.drawable.ic_pay_selector_uncheck);
                } else {
                    mIsPlsyCheck = true;
                    mPayCheckImageView.setBackgroundResource(R.drawable.ic_pay_selector_check);
                }
                break;
            // Shared confirm flow; setPayTypeText makes only the button for the current type
            // visible.
            case R.id.balanceOkRelativeLayout:
            case R.id.alipayRelativeLayout:
            case R.id.wxRelativeLayout:
                // Debounce: a second click within 2 s is ignored. The delayed restore runs even if
                // a branch has already restored the flag.
                if (mHasLeaseXMJ) {
                    mHasLeaseXMJ = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mHasLeaseXMJ = true;
                        }
                    }, 2000L);
                    // A negative balance blocks every type; Math.abs puts the owed amount in the
                    // prompt, e.g., -12.5 shows 12.5.
                    if (mBalance < 0) {
                        showBalanceDialog("你好，你的余额已欠费，请充值" + Math.abs(mBalance) + "元才能租赁使用");
                        mHasLeaseXMJ = true;
                        return;
                    }
                    // Balance guarantee needs at least 199, e.g., 150 is refused and 199 goes
                    // ahead.
                    if (mPayType == 0) {
                        mConnectionUserType = "public";
                        if (mBalance < 199) {
                            showMsgDialog("余额不足199，建议使用信用担保方式");
                            mHasLeaseXMJ = true;
                            return;
                        }
                        creatXmjOrder();
                    } else {
                        // Credit flow: clears old guarantee order numbers and checks that the
                        // Alipay or WeChat app is installed, by package name, before ordering.
                        mConnectionUserType = "credit";
                        mAlipayOrderNo = null;
                        mWxOrderNo = null;
                        if (mPayType == 1 && !MainUitl.isAvilible(this, "com.eg.android.AlipayGphone")) {
                            disDialog();
                            LeProxy.getInstance().disconnect(mMac);
                            showMsgDialog("请先安装支付宝");
                            mHasLeaseXMJ = true;
                            return;
                        }
                        if (mPayType == 2 && !MainUitl.isAvilible(this, "com.tencent.mm")) {
                            disDialog();
                            LeProxy.getInstance().disconnect(mMac);
                            showMsgDialog("请先安装微信");
                            mHasLeaseXMJ = true;
                            return;
                        }
                        creatXmjOrder();
                    }
                }
                break;
            // Returns from the selector panel to the pay panel.
            case R.id.paySelectorBlackRelativeLayout:
                mPayRelativeLayout.setVisibility(View.VISIBLE);
                mPaySelectorRelativeLayout.setVisibility(View.GONE);
                break;
            case R.id.balanceSelectorRelativeLayout:
                // Same 199 minimum as the confirm path. The change is sent to the server, and
                // onUpDataPayTypeSuccess stores it locally only on code 200.
                if (mBalance < 199) {
                    Toast.makeText(getApplication(), "余额不足，余额需要199以上才能担保", Toast.LENGTH_SHORT).show();
                    return;
                }
                showDialog("更换担保类型");
                PaySelectorUtil.upDataPayType(this, 0);
                break;
            case R.id.wxSelectorRelativeLayout:
                showDialog("更换担保类型");
                PaySelectorUtil.upDataPayType(this, 2);
                break;
            case R.id.alipaySelectorRelativeLayout:
                showDialog("更换担保类型");
                PaySelectorUtil.upDataPayType(this, 1);
                break;
        }
    }

    /**
     * Dismisses any current progress dialog first, so only one is shown and the field always
     * points at the visible one.
     */
    private void showDialog(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Stops the animated message and shows a static icon, used for the Bluetooth-off notice.
     */
    private void setDialogImage(int iconId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(iconId);
        }
    }

    /**
     * Dismisses the progress dialog after 1 s.
     */
    private void delayedDisDialog() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000L);
    }

    /**
     * Any exception from dismiss is printed and swallowed.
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

    /**
     * Both buttons only dismiss. The field is overwritten on each call, so onDestroy dismisses
     * only the latest message dialog.
     */
    private void showMsgDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(PaySelectorActivity.this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String result) {
                dialog.dismiss();
            }
        }, msg);
        mMsgTipDialog.show();
    }

    private void showMsgDialog(String title, String msg) {
        mMsgTipDialog = new MsgTipDialog(PaySelectorActivity.this, msg, title, false, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String result) {
                dialog.dismiss();
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * The right button opens RechargeActivity; onResume then reloads the balance when the user
     * comes back.
     */
    private void showBalanceDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(PaySelectorActivity.this, msg, "信息提示", "前往充值", 0xff3e95ea, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String result) {
                dialog.dismiss();
                Intent intent = new Intent(PaySelectorActivity.this, RechargeActivity.class);
                startActivity(intent);
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Asks before leasing a device under the battery threshold. Cancel records mMac as failed and
     * re-enables confirm. Lease sets mLeaseMac and the position, then orders by balance or starts
     * the credit query for the given sn.
     */
    private void showLowBatMsgDialog(String mac, String position, String sn) {
        mMsgTipDialog = new MsgTipDialog(PaySelectorActivity.this, "当前选择的小魔夹电量低于50%，是否继续租赁", "信息提示", "租赁", 0xff3e95ea, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
                disDialog();
                mHasLeaseXMJ = true;
                mErrMacList.add(mMac);
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String result) {
                dialog.dismiss();
                mLeaseMac = mMac;
                mCabinetPosition = position;
                if (mPayType == 0) {
                    showDialog("正在生成订单");
                    PaySelectorUtil.rentDeviceForPlace(PaySelectorActivity.this, mSn,
                            mCabinetPosition, "BALANCE", BluetoothUtil.deleteMacColon(mMac), null, null);
                } else if (mPayType == 1) {
                    showDialog("正在申请芝麻信用");
                    mAlipayOrderNo = null;
                    mIsLeaseXMJ = true;
                    mIsLoadOutOrder = true;
                    PaySelectorUtil.queryAlipayOrderStatusNew(PaySelectorActivity.this,
                            sn, true, mUserType);
                } else if (mPayType == 2) {
                    showDialog("正在申请微信支付分");
                    mWxOrderNo = null;
                    mIsLeaseXMJ = true;
                    mIsLoadOutOrder = true;
                    PaySelectorUtil.queryWxOrderStatusNew(PaySelectorActivity.this,
                            sn, true, mUserType);
                }
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * 设置支付文字显示
     */
    private void setPayTypeText() {
        // Reads the stored type and shows the matching views and tip text; the index must be valid
        // for the pay_type_list array. Other values leave the views as they were.
        mPayType = User.get(this).getPayType();
        String payTypeName = mPayTypeList[mPayType];
        mPayTypeTextView.setText(payTypeName);
        if (mPayType == 0) {
            mBalanceLinearLayout.setVisibility(View.VISIBLE);
            mCreditRelativeLayout.setVisibility(View.GONE);
            mBalanceOkRelativeLayout.setVisibility(View.VISIBLE);
            mCreditTipTextView.setVisibility(View.GONE);
            mBalanceSelectorImageView.setBackgroundResource(R.drawable.ic_phone_holder_open_true);
            mWxSelectorImageView.setBackgroundResource(R.drawable.ic_phone_holder_open_false);
            mAlipaySelectorImageView.setBackgroundResource(R.drawable.ic_phone_holder_open_false);
        } else if (mPayType == 1) {
            mBalanceLinearLayout.setVisibility(View.GONE);
            mCreditRelativeLayout.setVisibility(View.VISIBLE);
            mBalanceOkRelativeLayout.setVisibility(View.GONE);
            mAlipayRelativeLayout.setVisibility(View.VISIBLE);
            mWxRelativeLayout.setVisibility(View.GONE);
            mCreditTipTextView.setVisibility(View.VISIBLE);
            mCreditTipTextView.setText("芝麻信用分550及以上有机会");
            mBalanceSelectorImageView.setBackgroundResource(R.drawable.ic_phone_holder_open_false);
            mAlipaySelectorImageView.setBackgroundResource(R.drawable.ic_phone_holder_open_true);
            mWxSelectorImageView.setBackgroundResource(R.drawable.ic_phone_holder_open_false);
        } else if (mPayType == 2) {
            mBalanceLinearLayout.setVisibility(View.GONE);
            mCreditRelativeLayout.setVisibility(View.VISIBLE);
            mBalanceOkRelativeLayout.setVisibility(View.GONE);
            mAlipayRelativeLayout.setVisibility(View.GONE);
            mWxRelativeLayout.setVisibility(View.VISIBLE);
            mCreditTipTextView.setVisibility(View.VISIBLE);
            mCreditTipTextView.setText("550分及以上信用优享");
            mBalanceSelectorImageView.setBackgroundResource(R.drawable.ic_phone_holder_open_false);
            mAlipaySelectorImageView.setBackgroundResource(R.drawable.ic_phone_holder_open_false);
            mWxSelectorImageView.setBackgroundResource(R.drawable.ic_phone_holder_open_true);
        }
    }

    /**
     * 更新设备信息
     *
     * @param device xmj device
     */
    public void setDevice(XMJDevice device) {
        if (hasDeviceExit(device.getPosition())) {
            int index = getDeviceIndex(device.getPosition());
            XMJDevice xmjDevice = mDevices.get(index);
            xmjDevice.setMac(device.getMac());
            xmjDevice.setIsMac(true);
            mDevices.set(index, xmjDevice);
        } else {
            mDevices.add(device);
        }
    }

    /**
     * Upserts status by position, including time and sn. A new entry is built from position, err
     * and battery only. onNormalCabinetInfoSeccess passes the server "status" as err, where 1
     * marks a usable slot for the selection code.
     */
    public void setNormalStatus(String battery, String position, String err, String time, String sn) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice xmjDevice = mDevices.get(index);
            xmjDevice.setBattery(battery);
            xmjDevice.setErr(err);
            xmjDevice.setTime(time);
            xmjDevice.setSn(sn);
            xmjDevice.setIsBattery(true);
            xmjDevice.setIsPrivate(false);
            mDevices.set(index, xmjDevice);
        } else {
            XMJDevice xmjDevice = new XMJDevice(position, err, battery);
            xmjDevice.setIsPrivate(false);
            xmjDevice.setSn(sn);
            mDevices.add(xmjDevice);
        }
    }

    /**
     * Same upsert without sn.
     */
    public void setNormalStatus(String battery, String position, String err, String time) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice xmjDevice = mDevices.get(index);
            xmjDevice.setBattery(battery);
            xmjDevice.setErr(err);
            xmjDevice.setTime(time);
            xmjDevice.setIsBattery(true);
            xmjDevice.setIsPrivate(false);
            mDevices.set(index, xmjDevice);
        } else {
            XMJDevice xmjDevice = new XMJDevice(position, err, battery);
            xmjDevice.setIsPrivate(false);
            mDevices.add(xmjDevice);
        }
    }

    /**
     * Same upsert without time or sn.
     */
    public void setNormalStatus(String battery, String position, String err) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice xmjDevice = mDevices.get(index);
            xmjDevice.setBattery(battery);
            xmjDevice.setErr(err);
            xmjDevice.setIsBattery(true);
            xmjDevice.setIsPrivate(false);
            mDevices.set(index, xmjDevice);
        } else {
            XMJDevice xmjDevice = new XMJDevice(position, err, battery);
            xmjDevice.setIsPrivate(false);
            mDevices.add(xmjDevice);
        }
    }

    /**
     * Like the time overload, but a new entry is built with time included; used for "bt" slot
     * reports.
     */
    public void setStatus(String battery, String position, String err, String time) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice xmjDevice = mDevices.get(index);
            xmjDevice.setBattery(battery);
            xmjDevice.setErr(err);
            xmjDevice.setTime(time);
            xmjDevice.setIsBattery(true);
            xmjDevice.setIsPrivate(false);
            mDevices.set(index, xmjDevice);
        } else {
            XMJDevice xmjDevice = new XMJDevice(position, err, battery, time);
            xmjDevice.setIsPrivate(false);
            mDevices.add(xmjDevice);
        }
    }

    /**
     * Changes err only on an existing entry; an unknown position is ignored.
     */
    private void setDeviceErr(String position, String err) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice xmjDevice = mDevices.get(index);
            xmjDevice.setErr(err);
            mDevices.set(index, xmjDevice);
        }
    }

    /**
     * 判断设备是否在列表中
     *
     * @param position socket position
     * @return bolean
     */
    private boolean hasDeviceExit(String position) {
        boolean isExit = false;
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getPosition().equalsIgnoreCase(position)) {
                isExit = true;
                break;
            }
        }
        return isExit;
    }

    /**
     * Returns -1 when absent; every caller checks hasDeviceExit first.
     */
    private int getDeviceIndex(String position) {
        int index = -1;
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getPosition().equalsIgnoreCase(position)) {
                return i;
            }
        }
        return index;
    }

    /**
     * An unknown position gets a placeholder with "0" for err, battery and time, so the selection
     * code treats it as unusable.
     */
    public void setPrivateDevice(String position, boolean isPriavte) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice xmjDevice = mDevices.get(index);
            xmjDevice.setIsPrivate(isPriavte);
            mDevices.set(index, xmjDevice);
        } else {
            XMJDevice xmjDevice = new XMJDevice(position, "0", "0", "0");
            xmjDevice.setIsPrivate(isPriavte);
            mDevices.add(xmjDevice);
        }
    }

    /**
     * Rebuilds the high-battery list: not private, err 1 and battery above 94, e.g., "95" is kept
     * and "94" is not. A non-numeric err or battery throws NumberFormatException.
     */
    private void get95BtDevice() {
        m95BtDevices.clear();
        for (int i = 0; i < mDevices.size(); i++) {
            XMJDevice xmjDevice = mDevices.get(i);
            if (!xmjDevice.isPrivate() && Integer.valueOf(xmjDevice.getErr()) == 1) {
                if (Integer.valueOf(xmjDevice.getBattery()) > 94) {
                    m95BtDevices.add(xmjDevice);
                }
            }
        }
    }

    /**
     * Uniform random pick; the list must not be empty, and getCabinetXmj checks its size first.
     */
    private XMJDevice get95BtRandomDevice() {
        int index = (int) (Math.random() * m95BtDevices.size());
        return m95BtDevices.get(index);
    }


    /**
     * Null when the position is not in mDevices.
     */
    private XMJDevice getDeviceOnPosition(String position) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            return mDevices.get(index);
        }
        return null;
    }

    /**
     * 获取最新的设备信息
     *
     * @return xmj device
     */
    public XMJDevice getMAXTimeDevice() {
        XMJDevice xmjDevice = mDevices.get(0);
        for (int i = 1; i < mDevices.size(); i++) {
            if (mDevices.get(i).getMac() == null) {
                continue;
            }
            if (mDevices.get(i).getMac().equalsIgnoreCase("000000000000")
                    || mDevices.get(i).getMac().equalsIgnoreCase("null")) {
                continue;
            }
            if (mDevices.get(i).isPrivate() || Integer.valueOf(mDevices.get(i).getErr()) != 1) {
                continue;
            }
            if (xmjDevice == null) {
                xmjDevice = mDevices.get(i);
                continue;
            }
            if (xmjDevice.isPrivate() || Integer.valueOf(xmjDevice.getErr()) != 1) {
                if (!isErrMac(mDevices.get(i).getMac())) {
                    xmjDevice = mDevices.get(i);
                }
                continue;
            }
            if (mDevices.get(i).getTime() != null) {
                if (xmjDevice.getTime() == null || Integer.valueOf(mDevices.get(i).getTime()) > Integer.valueOf(xmjDevice.getTime())) {
                    if (mErrMacList.size() > 0) {
                        if (isErrMac(mDevices.get(i).getMac())) {
                            continue;
                        } else {
                            xmjDevice = mDevices.get(i);
                        }
                    } else {
                        xmjDevice = mDevices.get(i);
                    }
                }
            } else {
                if (Integer.valueOf(mDevices.get(i).getBattery()) > Integer.valueOf(xmjDevice.getBattery())) {
                    if (mErrMacList.size() > 0) {
                        if (isErrMac(mDevices.get(i).getMac())) {
                            continue;
                        } else {
                            xmjDevice = mDevices.get(i);
                        }
                    } else {
                        xmjDevice = mDevices.get(i);
                    }
                }
            }
        }
        return xmjDevice;
    }

    /**
     * Finds a candidate in mDeviceList by article sn, ignoring case; -1 when absent.
     */
    private int getIndexOnNew(String sn) {
        int index = -1;
        for (int i = 0; i < mDeviceList.size(); i++) {
            if (mDeviceList.get(i).optString("articleequipmentsn").equalsIgnoreCase(sn)) {
                return i;
            }
        }
        return index;
    }

    /**
     * 判断Mac是否已经租赁失败
     *
     * @param addr device mac
     * @return bolean
     */
    private boolean isErrMac(String addr) {
        boolean isErrMac = false;
        for (int i = 0; i < mErrMacList.size(); i++) {
            if (addr.equalsIgnoreCase(mErrMacList.get(i))) {
                isErrMac = true;
                break;
            }
        }
        return isErrMac;
    }

    /**
     * 请求服务器生成用户的租赁小魔夹订单
     */
    private void creatOrderOnService(String articleSn) {
        if (mPayType == 0) {
            showDialog("正在生成订单");
            PaySelectorUtil.rentDeviceForPlace(PaySelectorActivity.this, mSn,
                    mCabinetPosition, "BALANCE", BluetoothUtil.deleteMacColon(mMac), null, null);
        } else if (mPayType == 1) {
            showDialog("正在申请芝麻信用");
            mAlipayOrderNo = null;
            mIsLeaseXMJ = true;
            mIsLoadOutOrder = true;
            PaySelectorUtil.queryAlipayOrderStatusNew(PaySelectorActivity.this,
                    mScanXMJOnCabinetSn, true, mUserType);
        } else if (mPayType == 2) {
            showDialog("正在申请微信支付分");
            mWxOrderNo = null;
            mIsLeaseXMJ = true;
            mIsLoadOutOrder = true;
            PaySelectorUtil.queryWxOrderStatusNew(PaySelectorActivity.this,
                    mScanXMJOnCabinetSn, true, mUserType);
        }
    }

    /**
     * Orders a single device by its own sn; mLeaseMac is set first so failure paths can record it.
     * Balance uses rentDeviceForPerson, and credit starts a status query in load mode.
     */
    private void creatXMJOrderOnService(String articleSn) {
        mLeaseMac = BluetoothUtil.deleteMacColon(mMac);
        if (mPayType == 0) {
            showDialog("正在生成订单");
            PaySelectorUtil.rentDeviceForPerson(PaySelectorActivity.this, mSn,
                    "BALANCE", null, BluetoothUtil.deleteMacColon(mMac), null);
        } else if (mPayType == 1) {
            showDialog("正在申请芝麻信用");
            mAlipayOrderNo = null;
            mIsLeaseXMJ = true;
            mIsLoadOutOrder = true;
            PaySelectorUtil.queryAlipayOrderStatusNew(PaySelectorActivity.this,
                    mSn, true, mUserType);
        } else if (mPayType == 2) {
            showDialog("正在申请微信支付分");
            mWxOrderNo = null;
            mIsLeaseXMJ = true;
            mIsLoadOutOrder = true;
            PaySelectorUtil.queryWxOrderStatusNew(PaySelectorActivity.this,
                    mSn, true, mUserType);
        }
    }

    @Override
    public void onNetworkError(int order_tpye, final boolean is_xmj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                mAddMac = null;
                if (mMac != null) {
                    sendMessage("rent:true");
                    LeProxy.getInstance().disconnect(mMac);
                }
                if (is_xmj) {
                    showMsgDialog("网络异常,请检查网络是否正常=" + order_tpye);
                }
            }
        });
    }

    @Override
    public void onAnalysisError(final int order_tpye, final boolean is_xmj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                mAddMac = null;
                if (mMac != null) {
                    sendMessage("rent:true");
                    LeProxy.getInstance().disconnect(mMac);
                }
                if (order_tpye == 6) {
                    MainUitl.calanceAlipayOrder(PaySelectorActivity.this, mAlipayOrderNo);
                }
                if (order_tpye == 8) {
                    MainUitl.calanceWxPayPoints(PaySelectorActivity.this, mWxOrderNo);
                }
                if (is_xmj) {
                    showMsgDialog("解析异常,请重试=" + order_tpye);
                }
            }
        });
    }

    @Override
    public void onSnInfoSuccess(final JSONObject jo, String sn, String position, boolean private_device) {
        try {
            if (mIsOldXmj) {
                m90BtDeviceList = PaySelectorUtil.getNormalCabinet90BtXMJList(jo);
                mDeviceList = PaySelectorUtil.getNormalCabinetXMJList(jo);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                    }
                });
            } else {
                m90BtDeviceList = PaySelectorUtil.getNormalCabinet90BtXMJList(jo);
                mDeviceList = PaySelectorUtil.getNormalCabinetXMJList(jo);
                final boolean is_cabinet_online = jo.optJSONObject("fourthgdevice").optBoolean("online");
                final String mac = BluetoothUtil.addMacColon(jo.optJSONObject("bluetooth").optString("mac").toUpperCase());
                // The socket entry whose article sn matches the scanned sn, or null when it is not
                // in this cabinet.
                JSONObject socket = getXMJToCabinet(sn, jo.optJSONArray("sharedsockets"));
                //记录上一台的小魔夹
                mLeaseMac = BluetoothUtil.deleteMacColon(mMac);
                mMac = mac;
                mPassword = jo.optJSONObject("bluetooth").optString("password");
                mCabinetPosition = position;
                mSn = jo.optJSONObject("bluetooth").optString("sn");
                mIsXmj = false;
                mScanXMJOnCabinetSn = sn;
                // Bluetooth leasing is needed exactly when the cabinet's 4G module is offline.
                MyApplication.IS_LEASE_ON_BLUETOOTH = !is_cabinet_online;
                if (socket != null) {
                    final int finStatus = Integer.valueOf(socket.optString("socketstatus"));
                    final int finBat = Integer.valueOf(socket.optString("batterypower"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (finStatus == 1) {//非故障状态
                                if (is_cabinet_online) {
                                    if (finBat > 49) {
                                        creatOrderOnService(sn);
                                    } else {
                                        showLowBatMsgDialog(null, mCabinetPosition, sn);
                                    }
                                } else {
                                    mIsScanXMJDeviceToCabinet = true;
                                    connectionDevice();
                                }
                            } else {
                                showMsgDialog("小魔夹" + sn + "为故障状态，请选项另一个");
                            }
                        }
                    });

                } else {
                    showMsgDialog("小魔夹+" + sn + "不在当前机柜，请选项另一个小魔夹");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onWalletInfoSussess(JSONObject jo) {
        if (jo.optInt("code") == 200 && jo.optJSONArray("records") != null) {
            final JSONArray jsonArray = jo.optJSONArray("records");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (User.get(PaySelectorActivity.this).isUserTest()) {
                            if (mIsOldXmj) {
                                String article = jsonObject.optString("articleproductmodel");
                                boolean isTest = jsonObject.optBoolean("fortest");
                                if (article.equalsIgnoreCase("M4S") && isTest) {
                                    mBalance = Double.valueOf(jsonObject.optString("amount"));
                                    mBalanceTextView.setText(jsonObject.optString("amount"));
                                }
                            } else {
                                String article = jsonObject.optString("articleproductmodel");
                                boolean isTest = jsonObject.optBoolean("fortest");
                                if (article.equalsIgnoreCase("M4S2") && isTest) {
                                    mBalance = Double.valueOf(jsonObject.optString("amount"));
                                    mBalanceTextView.setText(jsonObject.optString("amount"));
                                }
                            }
                        } else {
                            if (mIsOldXmj) {
                                String article = jsonObject.optString("articleproductmodel");
                                boolean isTest = jsonObject.optBoolean("fortest");
                                if (article.equalsIgnoreCase("M4S") && !isTest) {
                                    mBalance = Double.valueOf(jsonObject.optString("amount"));
                                    mBalanceTextView.setText(jsonObject.optString("amount"));
                                }
                            } else {
                                String article = jsonObject.optString("articleproductmodel");
                                boolean isTest = jsonObject.optBoolean("fortest");
                                if (article.equalsIgnoreCase("M4S2") && !isTest) {
                                    mBalance = Double.valueOf(jsonObject.optString("amount"));
                                    mBalanceTextView.setText(jsonObject.optString("amount"));
                                }
                            }
                        }
                        // Recomputed after every record, so the final colour reflects mBalance
                        // after the loop, e.g., 150 greys the balance option and shows the low
                        // note.
                        if (mBalance < 199) {
                            mBalanceTipTextView.setTextColor(0xffd2d2d2);
                            mBalanceLowTextView.setVisibility(View.VISIBLE);
                        } else {
                            mBalanceTipTextView.setTextColor(0xff000000);
                            mBalanceLowTextView.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onUpDataPayTypeSuccess(final JSONObject jo, final int payId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                if (jo.optInt("code") == 200) {
                    User.get(PaySelectorActivity.this).setPayType(payId);
                    setPayTypeText();
                    mPayRelativeLayout.setVisibility(View.VISIBLE);
                    mPaySelectorRelativeLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplication(), "设置成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplication(), jo.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onNormalCabinetInfoSeccess(JSONObject jsonObject) {
        final JSONArray cabinets_json = jsonObject.optJSONArray("result");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                //重置设备列表
                mDevices.clear();
                m95BtDevices.clear();
                // The default list replaces the cleared one, so every slot has an entry before
                // server data is merged.
                mDevices = PaySelectorUtil.getDefaultXMJ();
                if (cabinets_json != null && cabinets_json.length() > 0) {
                    for (int i = 0; i < cabinets_json.length(); i++) {
                        JSONObject jo = cabinets_json.optJSONObject(i);
                        try {
                            String position = Integer.toString(Integer.valueOf(jo.optString("portsn")));
                            String addr;
                            if (jo.isNull("phoneholdermac") || jo.optString("phoneholdermac") == null
                                    || jo.optString("phoneholdermac").equalsIgnoreCase("null")) {
                                addr = "000000000000";
                            } else {
                                addr = jo.optString("phoneholdermac").toUpperCase();
                            }
                            String battery = jo.optInt("phoneholderpower") + "";
                            String privatize = jo.optInt("status") + "";
                            String sn = jo.optString("phoneholdersn");
                            int sleepTime = jo.getInt("sleeptime");
                            String sleepLoop = Integer.toBinaryString(sleepTime);
                            setDevice(new XMJDevice(addr, position));
                            setNormalStatus(battery, position, privatize, sleepLoop, sn);
                            boolean isPrivatize = !jo.isNull("privatized") && !jo.optString("privatized").equalsIgnoreCase("0");
                            boolean isOwner = jo.optString("ownership") != null && jo.optString("ownership").equalsIgnoreCase("private");
                            if (isPrivatize == true || isOwner == true) {
                                setPrivateDevice(position, true);
                            } else {
                                setPrivateDevice(position, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    PaySelectorUtil.getXMJList(PaySelectorActivity.this, BluetoothUtil.deleteMacColon(mMac));
                }
            }
        });
    }

    @Override
    public void onCreatOrderSussess(final JSONObject jo, String out_order_no, String publicMac, String privateMac) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //mac为空时使用返回的mac
                if (mMac == null) {
                    if (publicMac != null) {
                        mMac = BluetoothUtil.addMacColon(publicMac);
                    } else {
                        mMac = BluetoothUtil.addMacColon(privateMac);
                    }
                }
                if (jo.has("code")) {
                    if (jo.optInt("code") == 200) {
                        //成功获取订单，删除错误队列
                        mErrMacList.clear();
                        if (mMac != null) {
                            //判断是否需要连接蓝牙
                            if (MyApplication.IS_LEASE_ON_BLUETOOTH) {
                                //判断是否是直接租赁小魔夹
                                if (mUserType != null && mUserType.equalsIgnoreCase("user")) {
                                    mAddMac = null;
                                    mIsLeaseXMJ = false;
                                    //发送解锁开启小魔夹的指令
                                    LeProxy.getInstance().send(mMac, "unlock:true".getBytes(), true);
                                    // The UI thread sleeps 80 ms between writes to space the
                                    // commands sent to the device.
                                    SystemClock.sleep(80);
                                    LeProxy.getInstance().send(mMac, "order:true".getBytes(), true);
                                    SystemClock.sleep(80);
                                    //租赁5天
                                    long finTime = 432000L;
                                    try {
                                        if (!mIsOldXmj) {
                                            finTime = Long.valueOf(TimeUtil.dealDateFormatTimeStamp(jo.optJSONObject("sharedorder")
                                                    .optString("privatizationexpirationdate"))) / 1000L;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        finTime = (System.currentTimeMillis() + 432000 * 1000L) / 1000L;
                                    }
                                    //设置到期时间
                                    LeProxy.getInstance().send(mMac, ("sptm:" + finTime).getBytes(), true);
                                    SystemClock.sleep(80);
                                    sendMessage("rent:true");
                                    disDialog();
                                    //清除蓝牙连接
                                    LeProxy.getInstance().disconnect(mMac);
                                    //发送订单成功广播
                                    sendOrderBroadCast();
                                    finish();
                                } else {
                                    // The slot password from the reply is decrypted with a fixed
                                    // key and sent as "lpwd<position>:<password>".
                                    String pwd = BlowfishUtils.getDecodePwd("YOUR_BLOWFISH_KEY",
                                            jo.optString("phoneholderpwd"));
                                    //设置租赁密码
                                    LeProxy.getInstance().send(mMac, ("lpwd"
                                            + mCabinetPosition + ":" + pwd).getBytes(), true);
                                    SystemClock.sleep(200);
                                    LeProxy.getInstance().send(mMac, "day:5".getBytes(), true);
                                    SystemClock.sleep(200);
                                    // Eject command retried by the resend loop, e.g., position
                                    // "07" and lease MAC gives "l07:<mac>"; the cabinet answers
                                    // with "out:true" or "out:false".
                                    String msg = "l" + mCabinetPosition + ":" + mLeaseMac;
                                    sendMessage(msg);
                                }
                            } else {
                                mAddMac = null;
                                mIsLeaseXMJ = false;
                                disDialog();
                                LeProxy.getInstance().disconnect(mMac);
                                sendOrderBroadCast();
                                finish();
                            }
                        } else {
                            disDialog();
                            sendOrderBroadCast();
                            finish();
                        }
                    } else {
                        mIsLeaseXMJ = false;
                        mAddMac = null;
                        LeProxy.getInstance().disconnect(mMac);
                        // The failed device is recorded so the selection code skips it on the next
                        // try.
                        mErrMacList.add(mLeaseMac);
                        disDialog();
                        showMsgDialog(jo.optString("message"));
                        EmailUtil.sendEmailOrderFail("订单失败", mMac, mCabinetPosition, mLeaseMac, User.get(PaySelectorActivity.this).getUsername(), jo.toString());
                    }
                } else {
                    mAddMac = null;
                    LeProxy.getInstance().disconnect(mMac);
                    mIsLeaseXMJ = false;
                    disDialog();
                    showMsgDialog(jo.toString());
                    EmailUtil.sendEmailOrderFail("返回崩溃信息", mMac, mCabinetPosition, mLeaseMac, User.get(PaySelectorActivity.this).getUsername(), jo.toString());
                }
            }
        });
    }

    @Override
    public void onAlipayOrderSuccess(final JSONObject jo, final boolean is_xmj, final String user_type) {
        String outOrderNo = jo.optString("outorderno");
        mAlipayOrderNo = outOrderNo;
        if (jo.has("code")) {
            if (jo.optInt("code") == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                    }
                });
                final Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String orderInfo = jo.optString("record");
                        Map<String, String> result = new PayTask(PaySelectorActivity.this)
                                .payV2(orderInfo, true);
                        final PayResult payResult = new PayResult(result);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                payResult.getResult();// 同步返回需要验证的信息
                                String resultStatus = payResult.getResultStatus();
                                if (TextUtils.equals(resultStatus, "9000")) {// 判断resultStatus 为9000则代表支付成功
                                    showDialog("正在生成订单");
                                    mGetAlipayTimes = 1;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            PaySelectorUtil.queryAlipayOrderStatusNew(PaySelectorActivity.this,
                                                    outOrderNo, is_xmj, user_type);
                                        }
                                    }, 1000L);
                                } else {
                                    mAddMac = null;
                                    mIsLeaseXMJ = false;
                                    sendMessage("rent:true");
                                    LeProxy.getInstance().disconnect(mMac);
                                    if (MyApplication.IS_AUTO_CONNECTION) {
                                        BluetoothControl.getInstance().getApplicationService().startConnection();
                                    }
                                    disDialog();
                                    //调用失败，建议更换担保方式
                                    showMsgDialog("授权失败，建议更换担保方式");
                                }
                            }
                        });

                    }
                };
                Thread payThread = new Thread(payRunnable);
                payThread.start();

            } else {
                mAddMac = null;
                mIsLeaseXMJ = false;
                sendMessage("rent:true");
                LeProxy.getInstance().disconnect(mMac);
                MainUitl.calanceAlipayOrder(PaySelectorActivity.this, outOrderNo);
                mErrMacList.add(mLeaseMac);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        showMsgDialog(jo.optString("message"));
                    }
                });
                EmailUtil.sendEmailOrderFail("支付宝失败", mMac, mCabinetPosition, mLeaseMac, User.get(PaySelectorActivity.this).getUsername(), jo.toString());
            }
        } else {
            mAddMac = null;
            mIsLeaseXMJ = false;
            sendMessage("rent:true");
            LeProxy.getInstance().disconnect(mMac);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disDialog();
                    showMsgDialog(jo.toString());
                }
            });
            EmailUtil.sendEmailOrderFail("支付宝异常", mMac, mCabinetPosition, mLeaseMac, User.get(PaySelectorActivity.this).getUsername(), jo.toString());
        }
    }

    @Override
    public void onAlipayOrderStatus(final JSONObject jo, final String out_order_no, final boolean is_xmj, final String user_type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (jo.has("code")) {
                        if (jo.optInt("code") == 200) {//返回成功码
                            if (mIsLoadOutOrder) {
                                mIsLoadOutOrder = false;
                                if (jo.isNull("record") || jo.optJSONObject("record") == null) {
                                    mIsLoadOutOrder = false;
                                    PaySelectorUtil.createAlipayOrderNew(PaySelectorActivity.this,
                                            true, mUserType, out_order_no);
                                    return;
                                }
                                disDialog();
                                //获取订单编号，准备生成芝麻信用分租赁订单
                                String orderNo = jo.optJSONObject("record").getString("guaranteeno");
                                // A null, empty or "null" sharedorderid means the guarantee is not
                                // yet tied to a lease, so it can be used now.
                                if (jo.optJSONObject("record").isNull("sharedorderid") || jo.optJSONObject("record").optString("sharedorderid").equalsIgnoreCase("")
                                        || jo.optJSONObject("record").optString("sharedorderid").equalsIgnoreCase("null")) {
                                    showDialog("正在生成订单");
                                    if (mUserType.equalsIgnoreCase("user")) {
                                        PaySelectorUtil.rentDeviceForPerson(PaySelectorActivity.this, mSn,
                                                "ZHIMA", null, mLeaseMac, orderNo);
                                    } else {
                                        PaySelectorUtil.rentDeviceForPlace(PaySelectorActivity.this, mSn,
                                                mCabinetPosition, "ZHIMA", BluetoothUtil.deleteMacColon(mMac),
                                                null, orderNo);
                                    }
                                } else {
                                    showMsgDialog("当前已有芝麻信用订单，请先结算");
                                }
                            } else {
                                if (jo.isNull("record") || jo.optJSONObject("record") == null) {
                                    if (mGetAlipayTimes < 5) {
                                        mGetAlipayTimes++;
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                PaySelectorUtil.queryAlipayOrderStatusNew(PaySelectorActivity.this,
                                                        out_order_no, is_xmj, mUserType);
                                            }
                                        }, 1000L);
                                        return;
                                    }
                                    mIsLeaseXMJ = false;
                                    sendMessage("rent:true");
                                    LeProxy.getInstance().disconnect(mMac);
                                    disDialog();
                                    showMsgDialog("租赁失败，请重新租赁");
                                    return;
                                }
                                //获取订单编号，准备生成芝麻信用分租赁订单
                                String orderNo = jo.optJSONObject("record").getString("guaranteeno");
                                if (mUserType.equalsIgnoreCase("user")) {
                                    PaySelectorUtil.rentDeviceForPerson(PaySelectorActivity.this, mSn,
                                            "ZHIMA", null, mLeaseMac, orderNo);
                                } else {
                                    PaySelectorUtil.rentDeviceForPlace(PaySelectorActivity.this, mSn,
                                            mCabinetPosition, "ZHIMA", BluetoothUtil.deleteMacColon(mMac),
                                            null, orderNo);
                                }
                            }
                        } else {
                            mAddMac = null;
                            mIsLeaseXMJ = false;
                            sendMessage("rent:true");
                            LeProxy.getInstance().disconnect(mMac);
                            disDialog();
                            MainUitl.calanceAlipayOrder(PaySelectorActivity.this, out_order_no);
                            if (jo.optInt("code") == 214) {
                                showMsgDialog("当前已有芝麻信用订单，请先结算");
                            } else {
                                showMsgDialog(jo.toString());
                            }
                            EmailUtil.sendEmailOrderFail("支付宝返回失败信息", mMac, mCabinetPosition, mLeaseMac,
                                    User.get(PaySelectorActivity.this).getUsername(), jo.toString());
                        }
                    } else {
                        mAddMac = null;
                        mIsLeaseXMJ = false;
                        sendMessage("rent:true");
                        LeProxy.getInstance().disconnect(mMac);
                        disDialog();
                        MainUitl.calanceAlipayOrder(PaySelectorActivity.this, out_order_no);
                        showMsgDialog(jo.toString());
                        EmailUtil.sendEmailOrderFail("支付宝返回崩溃信息", mMac, mCabinetPosition, mLeaseMac,
                                User.get(PaySelectorActivity.this).getUsername(), jo.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mAddMac = null;
                    mIsLeaseXMJ = false;
                    sendMessage("rent:true");
                    LeProxy.getInstance().disconnect(mMac);
                    disDialog();
                    MainUitl.calanceAlipayOrder(PaySelectorActivity.this, out_order_no);
                    showMsgDialog(jo.toString());
                    EmailUtil.sendEmailOrderFail("支付宝返回解析异常", mMac, mCabinetPosition, mLeaseMac,
                            User.get(PaySelectorActivity.this).getUsername(), jo.toString());
                }
            }
        });
    }

    @Override
    public void onWxOrderSuccess(JSONObject jo, boolean is_xmj, String user_type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        });
        if (jo.has("code") && jo.optInt("code") != 200) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mErrMacList.add(mLeaseMac);
                    showMsgDialog(jo.optString("message"));
                }
            });
            EmailUtil.sendEmailOrderFail("生成微信分失败", mMac, mCabinetPosition, mLeaseMac, User.get(PaySelectorActivity.this).getUsername(), jo.toString());
            return;
        }
        JSONObject mapJson = jo.optJSONObject("map");
        mWxOrderNo = mapJson.optString("out_order_no");
        long tims = System.currentTimeMillis();
        String nonceStr = MD5.getRandomStringByLength(32);
        Map<String, Object> map = new HashMap<>();
        map.put("mch_id", mapJson.optString("mchid"));
        map.put("package", mapJson.optString("package"));
        map.put("timestamp", Long.toString(tims));
        map.put("nonce_str", nonceStr);
        map.put("sign_type", "HMAC-SHA256");
        String sign = MD5.paySignDesposit(map, "YOUR_WX_API_KEY");
        WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
        req.businessType = "wxpayScoreUse";
        req.query = "mch_id=" + mapJson.optString("mchid")
                + "&package=" + mapJson.optString("package")
                + "&timestamp=" + tims
                + "&nonce_str=" + nonceStr
                + "&sign_type=HMAC-SHA256"
                + "&sign=" + sign.toUpperCase();
        req.extInfo = "{\"miniProgramType\": 0}";
        msgApi.sendReq(req);
    }

    @Override
    public void onWxOrderStatus(final JSONObject jo, final String out_order_no, final boolean is_xmj, final String user_type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (jo.has("code")) {
                        if (jo.optInt("code") == 200) {//返回成功码
                            if (mIsLoadOutOrder) {
                                mIsLoadOutOrder = false;
                                if (jo.isNull("record") || jo.optJSONObject("record") == null) {
                                    mIsLoadOutOrder = false;
                                    PaySelectorUtil.createWxOrderNew(PaySelectorActivity.this,
                                            true, out_order_no, mUserType);
                                    return;
                                }
                                disDialog();
                                //获取订单编号，准备生成微信支付分租赁订单
                                String orderNo = jo.optJSONObject("record").getString("guaranteeno");
                                if (jo.optJSONObject("record").isNull("sharedorderid") || jo.optJSONObject("record").optString("sharedorderid").equalsIgnoreCase("")
                                        || jo.optJSONObject("record").optString("sharedorderid").equalsIgnoreCase("null")) {
                                    showDialog("正在生成订单");
                                    if (mUserType.equalsIgnoreCase("user")) {
                                        PaySelectorUtil.rentDeviceForPerson(PaySelectorActivity.this, mSn,
                                                "PAYSCORE", null, mLeaseMac, orderNo);
                                    } else {
                                        PaySelectorUtil.rentDeviceForPlace(PaySelectorActivity.this, mSn,
                                                mCabinetPosition, "PAYSCORE", BluetoothUtil.deleteMacColon(mMac),
                                                null, orderNo);
                                    }
                                } else {
                                    showMsgDialog("当前已有微信分订单，请先结算");
                                }
                            } else {
                                if (jo.isNull("record") || jo.optJSONObject("record") == null) {

                                    if (mGetWxTimes < 5) {
                                        mGetWxTimes++;
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                PaySelectorUtil.queryWxOrderStatusNew(PaySelectorActivity.this,
                                                        out_order_no, is_xmj, mUserType);
                                            }
                                        }, 1000L);
                                        return;
                                    }
                                    mIsLeaseXMJ = false;
                                    sendMessage("rent:true");
                                    LeProxy.getInstance().disconnect(mMac);
                                    disDialog();
                                    showMsgDialog("租赁失败，请重新租赁");
                                    return;
                                }
                                //获取订单编号，准备生成微信支付分租赁订单
                                String orderNo = jo.optJSONObject("record").getString("guaranteeno");
                                if (mUserType.equalsIgnoreCase("user")) {
                                    PaySelectorUtil.rentDeviceForPerson(PaySelectorActivity.this, mSn,
                                            "PAYSCORE", null, mLeaseMac, orderNo);
                                } else {
                                    PaySelectorUtil.rentDeviceForPlace(PaySelectorActivity.this, mSn,
                                            mCabinetPosition, "PAYSCORE", BluetoothUtil.deleteMacColon(mMac),
                                            null, orderNo);
                                }
                            }
                        } else {
                            mAddMac = null;
                            mIsLeaseXMJ = false;
                            sendMessage("rent:true");
                            LeProxy.getInstance().disconnect(mMac);
                            disDialog();
                            MainUitl.calanceWxPayPoints(PaySelectorActivity.this, mWxOrderNo);
                            if (jo.optInt("code") == 214) {
                                showMsgDialog("当前已有微信分订单，请先结算");
                            } else {
                                showMsgDialog(jo.optString("message"));
                            }
                            EmailUtil.sendEmailOrderFail("微信分验证失败", mMac, mCabinetPosition, mLeaseMac,
                                    User.get(PaySelectorActivity.this).getUsername(), jo.toString());
                        }
                    } else {
                        mAddMac = null;
                        mIsLeaseXMJ = false;
                        sendMessage("rent:true");
                        LeProxy.getInstance().disconnect(mMac);
                        disDialog();
                        MainUitl.calanceWxPayPoints(PaySelectorActivity.this, mWxOrderNo);
                        showMsgDialog(jo.toString());
                        EmailUtil.sendEmailOrderFail("微信分验证异常", mMac, mCabinetPosition, mLeaseMac,
                                User.get(PaySelectorActivity.this).getUsername(), jo.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mAddMac = null;
                    mIsLeaseXMJ = false;
                    sendMessage("rent:true");
                    LeProxy.getInstance().disconnect(mMac);
                    disDialog();
                    MainUitl.calanceWxPayPoints(PaySelectorActivity.this, mWxOrderNo);
                    showMsgDialog(jo.toString());
                    EmailUtil.sendEmailOrderFail("微信分验证解析异常", mMac, mCabinetPosition, mLeaseMac,
                            User.get(PaySelectorActivity.this).getUsername(), jo.toString());
                }
            }
        });

    }

    @Override
    public void onCabinetXmjList(JSONArray object) {
        try {
            if (object != null && object.length() > 0) {
                for (int i = 0; i < object.length(); i++) {
                    JSONObject jsonObject = object.optJSONObject(i);
                    //检测之前设备的mac是否老化，老化更改当前状态
                    String xmjMac = jsonObject.optString("mac");
                    String index = jsonObject.optString("holderportsn");
                    if (hasDeviceExit(index) && !xmjMac.equalsIgnoreCase(mDevices.get(getDeviceIndex(index)).getMac())) {
                        setDeviceErr(index, "404");
                    }
                }
            }
            get95BtDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSnToMacSuccess(JSONObject jo, String sn, String posstion) {
        XMJDevice device = getDeviceOnPosition(Integer.toString(Integer.valueOf(posstion)));
        if (device == null) {
            int index = getIndexOnNew(sn);
            mDeviceList.remove(index);
            getCabinetXmjNewOnOffline();
            return;
        }
        String addr = device.getMac();
        //判断获取设备的mac和我们上报的mac是否一致
        if (addr == null || addr.equalsIgnoreCase("000000000000")) {
            //无有效mac,将此移除,重新获取
            int index = getIndexOnNew(sn);
            mDeviceList.remove(index);
            getCabinetXmjNewOnOffline();
        } else {
            if (addr.equalsIgnoreCase(jo.optJSONObject("record").optString("sign"))) {
                //一致,直接开启订单
                mCabinetPosition = posstion;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPayType == 0) {
                            showDialog("正在生成订单");
                            PaySelectorUtil.rentDeviceForPlace(PaySelectorActivity.this, mSn,
                                    mCabinetPosition, "BALANCE", BluetoothUtil.deleteMacColon(mMac), null, null);
                        } else if (mPayType == 1) {
                            showDialog("正在申请芝麻信用");
                            mAlipayOrderNo = null;
                            mIsLeaseXMJ = true;
                            mIsLoadOutOrder = true;
                            PaySelectorUtil.queryAlipayOrderStatusNew(PaySelectorActivity.this,
                                    sn, true, mUserType);
                        } else if (mPayType == 2) {
                            showDialog("正在申请微信支付分");
                            mWxOrderNo = null;
                            mIsLeaseXMJ = true;
                            mIsLoadOutOrder = true;
                            PaySelectorUtil.queryWxOrderStatusNew(PaySelectorActivity.this,
                                    sn, true, mUserType);
                        }
                    }
                });
            } else {
                //不一致,将此移除,重新获取
                int index = getIndexOnNew(sn);
                mDeviceList.remove(index);
                getCabinetXmjNewOnOffline();
            }
        }
    }

    /**
     * Reports an ejected device to the server; failures and responses are not handled.
     */
    private void upDataOutXMJ(String cabinetMac, String xmjMac, String xmjposition, String battery, String outState) {
        Map<String, String> map = new HashMap<>();
        map.put("cabinetmac", BluetoothUtil.deleteMacColon(cabinetMac));
        map.put("portsn", xmjposition);
        map.put("phoneholdermac", xmjMac);
        map.put("phoneholderpower", battery);
        map.put("portstatus", outState);
        map.put("userid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());
        ServiceApi.normalUpDataOutXMJ(map, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }

    /**
     * Requests the first 12 records, matching the twelve slots the cabinet reports, and marks
     * private slots. The high-battery list is rebuilt on the UI thread; request failures are
     * ignored.
     */
    private void getCabinetXMJList() {
        Map<String, String> map = new HashMap<>();
        map.put("limit", "12");
        map.put("page", "1");
        map.put("token", User.get(this).getUserToken());
        map.put("cabinetmac", BluetoothUtil.deleteMacColon(mMac));
        ServiceApi.getCabinetXMJList(map, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject jo = new JSONObject(response.body().string());
                    final JSONArray array = jo.optJSONArray("result");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject = array.optJSONObject(i);
                                    boolean isPrivatize = !jsonObject.isNull("privatized") && !jsonObject.optString("privatized").equalsIgnoreCase("0");
                                    boolean isOwner = jsonObject.optString("ownership") != null && jsonObject.optString("ownership").equalsIgnoreCase("private");
                                    if (isPrivatize == true || isOwner == true) {
                                        String position = Integer.toString(Integer.valueOf(jsonObject.optString("portsn")));
                                        setPrivateDevice(position, true);
                                    }
                                }
                            }
                            get95BtDevice();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the last values read from the device; the MAC is sent without colons.
     */
    private void upDataXMJStatus() {
        Map<String, String> map = new HashMap<>();
        map.put("mac", BluetoothUtil.deleteMacColon(mMac));
        map.put("batterypower", mXMJBattery + "");
        map.put("usbcharge", mIsOutway2 ? "1" : "0");
        map.put("wirelesscharge", mIsOutway1 ? "1" : "0");
        map.put("destroytime", TimeUtil.getTimeStamp(mDmTime));
        map.put("falltime", TimeUtil.getTimeStamp(mFlTime));
        map.put("chargelock", mUnLock ? "0" : "1");
        map.put("token", User.get(this).getUserToken());
        UpDataDeviceUtil.upDataXMJStatus(map);
    }

    /**
     * 查找租赁的小魔夹
     *
     * @param articeSn      article device sn
     * @param socketSharing sorket array
     * @return socket json
     */
    private JSONObject getXMJToCabinet(String articeSn, JSONArray socketSharing) {
        if (socketSharing != null && socketSharing.length() > 0) {
            for (int i = 0; i < socketSharing.length(); i++) {
                if (socketSharing.optJSONObject(i).isNull("articleequipmentsn")) {
                    continue;
                }
                if (articeSn.equalsIgnoreCase(socketSharing.optJSONObject(i).optString("articleequipmentsn"))) {
                    return socketSharing.optJSONObject(i);
                }
            }
        }
        return null;
    }

    /**
     * 创建小魔夹租赁订单
     */
    private void creatXmjOrder() {
        if (!mIsOldXmj) {
            try {
                if (mIsXmj) {
                    JSONObject shareItem = mDeviceJson.optJSONObject("sharedarticle");
                    if (mDeviceJson.isNull("sharedarticle") || shareItem == null) {
                        mHasLeaseXMJ = true;
                        showMsgDialog("小魔夹" + mSn + "不是共享设备，不支持租赁");
                        return;
                    }
                    boolean isHolder = !shareItem.isNull("holdertype") && shareItem.optString("holdertype").equalsIgnoreCase("socket");
                    if (isHolder) {
                        mUserType = "cabinet";
                        String xmjSn = shareItem.optString("holderpanelequipmentsn");
                        String socketSn = shareItem.optString("holdersocketsn");
                        showDialog("查询机柜信息");
                        PaySelectorUtil.getDeviceInfoOnSn(this, xmjSn, mSn, socketSn, true);
                    } else {
                        boolean is4G = mDeviceJson.optJSONObject("fourthgdevice").optBoolean("online");
                        MyApplication.IS_LEASE_ON_BLUETOOTH = !is4G;
                        if (!is4G || MyApplication.IS_XMJ_CONNECTION_TO_BLUETOOTH) {
                            // Forcing Bluetooth overrides the 4G-based value set on the line
                            // before.
                            MyApplication.IS_LEASE_ON_BLUETOOTH = true;
                            mIsScanXMJDeviceToCabinet = true;
                            connectionDevice();
                        } else {
                            creatXMJOrderOnService(shareItem.optString("articleequipmentsn"));
                        }
                    }
                } else {
                    boolean is4G = mDeviceJson.optJSONObject("fourthgdevice").optBoolean("online");
                    MyApplication.IS_LEASE_ON_BLUETOOTH = !is4G;
                    if (!is4G) {
                        connectionDevice();
                    } else {
                        getCabinetXmjNew();
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mIsXmj) {
                connectionDevice();
            } else if (MyApplication.IS_LEASE_ON_BLUETOOTH) {
                connectionDevice();
            } else {
                getCabinetXmjNew();
            }
        }
    }

    /**
     * 获取机柜内某个小魔夹
     */
    private void getCabinetXmj() {
        String position;
        int battery;
        boolean isErr;
        boolean isPrivate;
        String addr;
        XMJDevice xmjDevice;
        //判断是否存在95以上的设备，如果存在使用，如果不存在获取最新一条信息
        if (m95BtDevices.size() == 0) {
            //获取最新一条状态
            xmjDevice = getMAXTimeDevice();
        } else {
            //随机获取
            xmjDevice = get95BtRandomDevice();
        }
        if (xmjDevice == null || xmjDevice.getMac().equalsIgnoreCase("000000000000")) {
            disDialog();
            showMsgDialog("温馨提示", "当前机柜无可用小魔夹，请选择其他的机柜");
            if (mMac != null) {
                LeProxy.getInstance().disconnect(mMac);
            }
            return;
        }
        position = xmjDevice.getPosition();
        battery = Integer.valueOf(xmjDevice.getBattery());
        isErr = Integer.valueOf(xmjDevice.getErr()) == 1;
        isPrivate = xmjDevice.isPrivate();
        addr = xmjDevice.getMac();
        if (isErr == false) {
            disDialog();
            mErrMacList.add(addr);
            showMsgDialog("当前舱位有故障，请重新选择一个");
            return;
        }
        if (isPrivate == true) {
            disDialog();
            mErrMacList.add(addr);
            showMsgDialog("当前为私有化小魔夹，请重新选择一个");
            return;
        }
        if (Integer.valueOf(battery) > 50) {
            mLeaseMac = BluetoothUtil.deleteMacColon(addr);
            mCabinetPosition = position;
            if (Integer.valueOf(mCabinetPosition) < 10) {
                mCabinetPosition = 0 + mCabinetPosition;
            }
            if (mPayType == 0) {
                showDialog("正在生成订单");
                PaySelectorUtil.rentDeviceForPlace(PaySelectorActivity.this, mSn,
                        mCabinetPosition, "BALANCE", BluetoothUtil.deleteMacColon(mMac), null, null);
            } else if (mPayType == 1) {
                showDialog("正在申请芝麻信用");
                mAlipayOrderNo = null;
                mIsLeaseXMJ = true;
                mIsLoadOutOrder = true;
                PaySelectorUtil.queryAlipayOrderStatusNew(PaySelectorActivity.this,
                        xmjDevice.getSn(), true, mUserType);
            } else if (mPayType == 2) {
                showDialog("正在申请微信支付分");
                mWxOrderNo = null;
                mIsLeaseXMJ = true;
                mIsLoadOutOrder = true;
                PaySelectorUtil.queryWxOrderStatusNew(PaySelectorActivity.this,
                        xmjDevice.getSn(), true, mUserType);
            }
        } else {
            showLowBatMsgDialog(addr, position, xmjDevice.getSn());
        }
    }

    /**
     * Picks a random candidate, preferring m90BtDeviceList. Battery above 49 orders with socketsn
     * as position, e.g., 50 orders and 49 shows the low-battery prompt. With no candidates, it
     * restores confirm and shows the no-device dialog.
     */
    private void getCabinetXmjNew() {
        JSONObject xmj = null;
        if (m90BtDeviceList.size() > 0) {
            Random random = new Random();
            int index = random.nextInt(m90BtDeviceList.size());
            xmj = m90BtDeviceList.get(index);
        } else if (mDeviceList.size() > 0) {
            Random random = new Random();
            int index = random.nextInt(mDeviceList.size());
            xmj = mDeviceList.get(index);
        } else {
            mHasLeaseXMJ = true;
            showMsgDialog("温馨提示", "当前机柜无可用小魔夹，请选择其他的机柜");
        }
        if (xmj != null) {
            String sn = xmj.optString("articleequipmentsn");
            String socketSn = xmj.optString("socketsn");
            int battery = Integer.valueOf(xmj.optString("batterypower"));
            if (battery > 49) {
                mCabinetPosition = socketSn;
                if (mPayType == 0) {
                    showDialog("正在生成订单");
                    PaySelectorUtil.rentDeviceForPlace(PaySelectorActivity.this, mSn,
                            mCabinetPosition, "BALANCE", BluetoothUtil.deleteMacColon(mMac), null, null);
                } else if (mPayType == 1) {
                    showDialog("正在申请芝麻信用");
                    mAlipayOrderNo = null;
                    mIsLeaseXMJ = true;
                    mIsLoadOutOrder = true;
                    PaySelectorUtil.queryAlipayOrderStatusNew(PaySelectorActivity.this,
                            sn, true, mUserType);
                } else if (mPayType == 2) {
                    showDialog("正在申请微信支付分");
                    mWxOrderNo = null;
                    mIsLeaseXMJ = true;
                    mIsLoadOutOrder = true;
                    PaySelectorUtil.queryWxOrderStatusNew(PaySelectorActivity.this,
                            sn, true, mUserType);
                }
            } else {
                showLowBatMsgDialog(null, socketSn, sn);
            }
        }
    }

    /**
     * Picks a random candidate from mDeviceList and asks the server for its MAC; onSnToMacSuccess
     * decides. The empty-list dialog is posted to the UI thread because this also runs from server
     * callbacks.
     */
    private void getCabinetXmjNewOnOffline() {
        JSONObject xmj = null;
        if (mDeviceList.size() > 0) {
            Random random = new Random();
            int index = random.nextInt(mDeviceList.size());
            xmj = mDeviceList.get(index);
            String sn = xmj.optString("articleequipmentsn");
            mCabinetPosition = xmj.optString("socketsn");
            PaySelectorUtil.querySnToMac(PaySelectorActivity.this,
                    sn, mCabinetPosition, true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMsgDialog("温馨提示", "当前机柜无可用小魔夹，请选择其他的机柜");
                }
            });

        }
    }


    /**
     * 开启设备连接
     */
    private void connectionDevice() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            disDialog();
            showDialog(getString(R.string.add_device_open_bluetooth_tip));
            setDialogImage(R.drawable.ic_tip_notice_icon);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disDialog();
                }
            }, 1000L);
        } else {
            try {
                //连接设备之前先断开连接
                LeProxy.getInstance().disconnect(mMac);
                LeProxy.getInstance().disConnectionAllDevice(PaySelectorActivity.this);
                if (MyApplication.IS_AUTO_CONNECTION) {
                    BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                    BluetoothControl.getInstance().getApplicationService().stopScan();
                }
                //开启连接
                showDialog("正在连接设备");
                FIRST_TIME_OUT = 5;
                mConnectionLevel = 0;
                // mAddMac is set before connecting so mLocalReceiver accepts the first events of
                // this attempt.
                mAddMac = mMac;
                mHandler.postDelayed(mFirstTimeOutRunnable, 1000L);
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
                mAddMac = null;
                disDialog();
                showDialog("租赁失败1，请重试");

            }
        }
    }

    /**
     * 循环向设备发送消息
     */
    private void sendMessage(String msg) {
        mSendMsg = msg;
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.postDelayed(mSendMsgRunnable, 10L);
    }

    /**
     * 发送订单成功广播
     */
    private void sendOrderBroadCast() {
        Intent orderIntent = new Intent(CREAT_ORDER_SUCCESSFUL);
        orderIntent.putExtra(DATA_IS_XMJ, mIsXmj);
        if (mCabinetPosition == null) {
            orderIntent.putExtra(DATA_OUT_NUM, "-1");
        } else {
            orderIntent.putExtra(DATA_OUT_NUM, mCabinetPosition);
        }
        orderIntent.putExtra(DATA_IS_OLD_XMJ, mIsOldXmj);
        sendBroadcast(orderIntent);
    }

    /**
     * Needs mBluetoothAdapter, which connectionDevice sets. Starting also schedules mScanRunnable,
     * and stopping removes it.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mHandler.removeCallbacks(mScanRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * LeProxy connection lifecycle and data actions that mLocalReceiver handles.
     */
    private IntentFilter makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(LeProxy.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(LeProxy.ACTION_GATT_CONNECTED);
        intentFilter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(LeProxy.ACTION_CONNECT_ERROR);
        intentFilter.addAction(LeProxy.ACTION_CONNECT_TIMEOUT);
        intentFilter.addAction(LeProxy.ACTION_GATT_SERVICES_DISCOVERED);
        return intentFilter;
    }

    /**
     * Ignores events unless an attempt is active and the address equals mMac, ignoring case. It
     * maps the action to a state code, then runs the handshake: the device replies "type:value"
     * messages and each step sends the next command through the resend loop.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(LeProxy.EXTRA_ADDRESS);
            if (mAddMac == null || !address.equalsIgnoreCase(mMac)) {
                return;
            }
            final String action = intent.getAction();
            int connectState = -1;
            switch (action) {
                case LeProxy.ACTION_DATA_AVAILABLE:
                    connectState = 0;
                    break;
                case LeProxy.ACTION_GATT_CONNECTED:
                    connectState = 1;
                    break;
                case LeProxy.ACTION_GATT_DISCONNECTED:
                    connectState = 2;
                    break;
                case LeProxy.ACTION_CONNECT_ERROR:
                    connectState = 3;
                    break;
                case LeProxy.ACTION_CONNECT_TIMEOUT:
                    connectState = 4;
                    break;
                case LeProxy.ACTION_GATT_SERVICES_DISCOVERED:
                    connectState = 5;
                    break;
            }
            switch (connectState) {
                // Nothing to do on connect; the handshake waits for service discovery.
                case 1:
                    break;
                // Stops resending; see mIsAuto for when a disconnect ends the attempt.
                case 2:
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    if (mIsAuto) {
                        disDialog();
                        mHandler.removeCallbacks(mTimeoutRunnable);
                        LeProxy.getInstance().setAutoConnect(address, false);
                        if (mIsOwnerShow) {
                            mIsOwnerShow = false;
                            mAddMac = null;
                            showMsgDialog("租赁失败，请重试");
                        }
                    } else {
                        mIsAuto = true;
                    }
                    break;
                case 3:
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mIsAuto = false;
                    break;
                case 4:
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mIsAuto = false;
                    break;
                // Service discovery cancels the first timeout and starts the handshake by sending
                // the MAC without colons.
                case 5:
                    //服务发现后开始验证设备
                    mHandler.removeCallbacks(mFirstTimeOutRunnable);
                    setDialogMsg("正在验证设备");
                    mConnectionLevel = 1;
                    sendMessage("mac:" + BluetoothUtil.deleteMacColon(mMac));
                    break;
                case 0:
                    try {
                        // Data is text split on ':'; a message without a value makes msgArray[1]
                        // throw, and the catch stops resending.
                        final String msg = new String(intent.getByteArrayExtra(LeProxy.EXTRA_DATA));
                        final String[] msgArray = msg.split(":");
                        final String type = msgArray[0];
                        switch (type) {
                            case "code":
                                int connectionCode = Integer.valueOf(msgArray[1]);
                                switch (connectionCode) {
                                    // Code 200 advances only from level 2 (password accepted),
                                    // then asks for the connection info.
                                    case 200:
                                        if (mConnectionLevel == 2) {
                                            mConnectionLevel = 3;
                                            sendMessage("con:con");
                                        }
                                        break;
                                    // Codes 201 and 401 end the attempt with a message, stopping
                                    // the resend loop and the overall timeout.
                                    case 201:
                                        //清除发送线程
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        mHandler.removeCallbacks(mTimeoutRunnable);
                                        mAddMac = null;
                                        disDialog();
                                        showMsgDialog("连接失败，密码");
                                        break;
                                    case 401:
                                        //清除发送线程
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        mHandler.removeCallbacks(mTimeoutRunnable);
                                        mAddMac = null;
                                        disDialog();
                                        showMsgDialog("连接失败，MAC错误");
                                        break;
                                    // Code 400 at level 1 requests the password; when
                                    // IS_DECODE_PWD is set, the stored password is decrypted with
                                    // the fixed key first.
                                    case 400:
                                        if (mConnectionLevel == 1) {
                                            mConnectionLevel = 2;
                                            String sendMsg = "pwd:" + mPassword;
                                            if (MyApplication.IS_DECODE_PWD) {
                                                String decodePassword = BlowfishUtils.getDecodePwd("YOUR_BLOWFISH_KEY", mPassword);
                                                sendMsg = "pwd:" + decodePassword;
                                            }
                                            sendMessage(sendMsg);
                                        }
                                        break;
                                }
                                break;
                            // Saves the model, and at level 3 sends the user type. Models mgs01
                            // and mgs02 are cabinets; any other model is leased itself, so its MAC
                            // becomes mLeaseMac.
                            case "con":
                                mDeviceModel = msgArray[1];
                                if (mConnectionLevel == 3) {
                                    mConnectionLevel = 4;
                                    String message = "us:" + mConnectionUserType;
                                    mUserType = "user";
                                    if (mDeviceModel.equalsIgnoreCase("mgs01")
                                            || mDeviceModel.equalsIgnoreCase("mgs02")) {
                                        mUserType = "cabinet";
                                    } else {
                                        mLeaseMac = BluetoothUtil.deleteMacColon(mMac);
                                    }
                                    sendMessage(message);
                                }
                                break;
                            // "ower" ends resending and the timeout. At level 4 it syncs the time,
                            // then branches by model: mxs01 asks for "sync:ster"; cabinets reset
                            // the slot list and ask for "sync:cabinet", which leads to "m" and
                            // "bt" reports; other models sync, mark rented, schedule a status
                            // upload and request the order for the chosen guarantee type.
                            case "ower":
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                if (mConnectionLevel == 4) {
                                    mConnectionLevel = 5;
                                    String currentTime = TimeUtil.getCurrentTimeStr();
                                    if (mDeviceModel.equalsIgnoreCase("mxs01")) {
                                        LeProxy.getInstance().send(mMac, ("tm:" + currentTime).getBytes(), true);
                                        SystemClock.sleep(80);
                                        sendMessage("sync:ster");
                                    } else if (mDeviceModel.equalsIgnoreCase("mgs01")
                                            || mDeviceModel.equalsIgnoreCase("mgs02")) {
                                        //机柜：重置设备列表后同步机柜数据
                                        mDevices.clear();
                                        mDevices = PaySelectorUtil.getDefaultXMJ();
                                        mIsSelectorCabinetXmj = false;
                                        LeProxy.getInstance().send(mMac, ("tm:" + currentTime).getBytes(), true);
                                        SystemClock.sleep(80);
                                        sendMessage("sync:cabinet");
                                    } else {
                                        LeProxy.getInstance().send(mMac, ("tm:" + currentTime).getBytes(), true);
                                        SystemClock.sleep(80);
                                        LeProxy.getInstance().send(mMac, "sync:mrs".getBytes(), true);
                                        SystemClock.sleep(80);
                                        LeProxy.getInstance().send(mMac, "rent:true".getBytes(), true);
                                        mLeaseMac = BluetoothUtil.deleteMacColon(mMac);
                                        mUpdataStatusHandler.removeCallbacks(mUpDataSatusRunnable);
                                        mUpdataStatusHandler.postDelayed(mUpDataSatusRunnable, 1000L);
                                        if (mPayType == 0) {
                                            setDialogMsg("正在生成订单");
                                            PaySelectorUtil.rentDeviceForPerson(PaySelectorActivity.this, mSn,
                                                    "BALANCE", null, mLeaseMac, null);
                                        } else if (mPayType == 1) {
                                            setDialogMsg("正在申请芝麻信用");
                                            mAlipayOrderNo = null;
                                            mIsLeaseXMJ = true;
                                            mIsLoadOutOrder = true;
                                            PaySelectorUtil.queryAlipayOrderStatusNew(PaySelectorActivity.this,
                                                    mSn, true, mUserType);
                                        } else if (mPayType == 2) {
                                            setDialogMsg("正在申请微信支付分");
                                            mWxOrderNo = null;
                                            mIsLeaseXMJ = true;
                                            mIsLoadOutOrder = true;
                                            PaySelectorUtil.queryWxOrderStatusNew(PaySelectorActivity.this,
                                                    mSn, true, mUserType);
                                        }
                                    }
                                }
                                break;
                            // Uploads the firmware version reported by the device, keyed by its
                            // MAC without colons.
                            case "ver":
                                UpDataDeviceUtil.upDataXMJVersion(PaySelectorActivity.this, BluetoothUtil.deleteMacColon(address), msgArray[1]);
                                break;
                            case "fl":
                                mFlTime = msgArray[1];
                                break;
                            case "dm":
                                mDmTime = msgArray[1];
                                break;
                            case "unlock":
                                mUnLock = Boolean.valueOf(msgArray[1]);
                                break;
                            case "outway1":
                                mIsOutway1 = Boolean.valueOf(msgArray[1]);
                                break;
                            case "outway2":
                                mIsOutway2 = Boolean.valueOf(msgArray[1]);
                                break;
                            // Ejection result. True reports the device out, broadcasts and closes;
                            // false drops the link, shows a failure and emails it.
                            case "out":
                                //向服务器上传，更新状态
                                mIsLeaseXMJ = false;
                                mAddMac = null;
                                if (Boolean.valueOf(msgArray[1])) {
                                    disDialog();
                                    upDataOutXMJ(address, mLeaseMac, mCabinetPosition, mXMJBattery + "", "1");
                                    LeProxy.getInstance().disconnect(mMac);
                                    sendOrderBroadCast();
                                    finish();
                                } else {
                                    disDialog();
                                    LeProxy.getInstance().disconnect(mMac);
                                    showMsgDialog("租赁失败，请联系客服人员或者重新租赁");
                                    EmailUtil.sendEmailOrderFail("蓝牙弹出失败", mMac, mCabinetPosition, mLeaseMac, User.get(PaySelectorActivity.this).getUsername(), "out:false");
                                }
                                break;
                            // Slot MAC report; the position is the text after "m", e.g.,
                            // "m7:<mac>" updates slot "7".
                            case "m1":
                            case "m2":
                            case "m3":
                            case "m4":
                            case "m5":
                            case "m6":
                            case "m7":
                            case "m8":
                            case "m9":
                            case "m10":
                            case "m11":
                            case "m12":
                                setDevice(new XMJDevice(msgArray[1], msgArray[0].substring(1)));
                                break;
                            // Values above 100 are capped, e.g., 104 becomes 100.
                            case "bat"://参数中保存小魔夹的电量
                                mXMJBattery = Integer.valueOf(msgArray[1]);
                                if (mXMJBattery > 100) {
                                    mXMJBattery = 100;
                                }
                                break;
                            // Slot status "btN:battery|err|time", e.g., "bt3:87|1|20" calls
                            // setStatus("87", "3", "1", "20"). Old models act only on slots 11 or
                            // 12: they refresh private flags and, once, select after 2 s if the
                            // cabinet has power. Newer models act only on slots 9 or 10, once:
                            // they either compare the scanned device or select after 2 s.
                            case "bt1":
                            case "bt2":
                            case "bt3":
                            case "bt4":
                            case "bt5":
                            case "bt6":
                            case "bt7":
                            case "bt8":
                            case "bt9":
                            case "bt10":
                            case "bt11":
                            case "bt12":
                                String[] array = msgArray[1].split("\\|");
                                setStatus(array[0], msgArray[0].substring(2), array[1], array[2]);
                                if (mIsOldXmj) {
                                    if (!msgArray[0].substring(2).equalsIgnoreCase("12")
                                            && !msgArray[0].substring(2).equalsIgnoreCase("11")) {
                                        return;
                                    }
                                    getCabinetXMJList();
                                    if (!mIsSelectorCabinetXmj) {
                                        mIsSelectorCabinetXmj = true;
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!mIsCabinetPowOpen) {
                                                    disDialog();
                                                    LeProxy.getInstance().disconnect(mMac);
                                                    showMsgDialog("机柜未通电，请联系客服人员或者选择另一个机柜");
                                                } else {
                                                    setDialogMsg("正在选择小魔夹");
                                                    getCabinetXmjNewOnOffline();
                                                }
                                            }
                                        }, 2000L);
                                    }
                                } else {
                                    if (!msgArray[0].substring(2).equalsIgnoreCase("9")
                                            && !msgArray[0].substring(2).equalsIgnoreCase("10")) {
                                        return;
                                    }
                                    if (mIsSelectorCabinetXmj) {
                                        return;
                                    }
                                    mIsSelectorCabinetXmj = true;
                                    if (mIsScanXMJDeviceToCabinet) {
                                        //对比机柜该位置上的小魔夹与扫描的小魔夹是否一致
                                        mIsScanXMJDeviceToCabinet = false;
                                        // The stored position is parsed so "05" matches key "5".
                                        // The order goes ahead only if the slot's MAC equals the
                                        // scanned device's MAC.
                                        XMJDevice selectorDevice = getDeviceOnPosition(Integer.toString(Integer.valueOf(mCabinetPosition)));
                                        if (selectorDevice.getMac() == null || !mLeaseMac.equalsIgnoreCase(selectorDevice.getMac())) {
                                            disDialog();
                                            LeProxy.getInstance().disconnect(mMac);
                                            showMsgDialog("小魔夹与机柜设备不一致，建议扫描机柜二维码进行租赁");
                                        } else {
                                            creatOrderOnService(mScanXMJOnCabinetSn);
                                        }
                                    } else {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                setDialogMsg("正在选择小魔夹");
                                                getCabinetXmjNewOnOffline();
                                            }
                                        }, 2000L);
                                    }
                                }
                                break;
                            // Uploads the collected slot list for this cabinet.
                            case "up":
                                PaySelectorUtil.upDataCabinetXMJ(mDevices, address, PaySelectorActivity.this);
                                break;
                            // Power state that the old-model selection step checks.
                            case "pwropen":
                                mIsCabinetPowOpen = Boolean.valueOf(msgArray[1]);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.removeCallbacks(mSendMsgRunnable);
                    }
                    break;
            }
        }
    };

    /**
     * Result of the WeChat business view. Code 0 waits 1 s, then polls the order status in poll
     * mode with the counter at 1. Any other code cancels the pay points order, drops the link and
     * emails the failure.
     */
    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.smartlime.xmj.COMMAND_OPEN_BUSINESS")) {
                int resultCode = intent.getIntExtra("com.smartlime.xmj.BUSINESS_CODE", -1);
                if (resultCode == 0) {
                    showDialog("正在生成订单");
                    mGetWxTimes = 1;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIsLoadOutOrder = false;
                            PaySelectorUtil.queryWxOrderStatusNew(PaySelectorActivity.this, mWxOrderNo, true, mUserType);
                        }
                    }, 1000L);
                } else {
                    mAddMac = null;
                    mIsLeaseXMJ = false;
                    sendMessage("rent:true");
                    LeProxy.getInstance().disconnect(mMac);
                    MainUitl.calanceWxPayPoints(PaySelectorActivity.this, mWxOrderNo);
                    disDialog();
                    showMsgDialog("授权失败，建议更换担保方式");
                    EmailUtil.sendEmailOrderFail("微信授权失败", mMac, mCabinetPosition, mLeaseMac, User.get(PaySelectorActivity.this).getUsername(), "微信授权失败");
                }
            }
        }
    };
}
