/*
 * Shows one rental order as either a current or a finished order and lets the user open the device
 * screens, renew, report a problem or withdraw the device from release. The screen is filled from
 * an order JSON that first comes in the launching intent and is later replaced by server results.
 * onResume picks the refresh path: current orders are re-queried with queryCurrentOrder, which
 * falls back to getNewOrderList when the server returns no records, and finished ones use
 * getNewOrderList; each matching record reruns initView on the UI thread. Withdrawing a release
 * either calls the server directly or first reaches the device over Bluetooth LE. That device path
 * is driven by mHandler-posted countdowns, a scan callback and broadcasts, which share the flags
 * mIsConnection, mIsCalanceRelease and mIsScanDevice and the static CANCEL_MAC. The direct,
 * broadcast and search-timeout paths all end in cancelRelease, whose callbacks clear CANCEL_MAC
 * and the dialogs.
 */
package com.dortevex.xmj.order;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.DeviceInfoActivity;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.fault.ReportFailureActivity;
import com.dortevex.xmj.phoneholder.PhoneHolderM4SActivity;
import com.dortevex.xmj.phoneholder.PhoneHolderMS2Activity;
import com.dortevex.xmj.phoneholder.PhoneHolderSettingActivity;
import com.dortevex.xmj.release.ReleaseActivity;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.util.UpDataDeviceNewUtil;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.OrderProblemDialog;
import com.dortevex.xmj.widget.QRDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for every clickable row, switching on the view id in onClick. All
 * view fields are bound in onCreate before initView first runs, and initView is rerun after each
 * server refresh, so any new view must be bound there before it is used.
 */
public class NewOrderDetailsActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mFormerGenderIcon, mIconImageView, mStar1ImageView, mStar2ImageView,
            mStar3ImageView, mStar4ImageView, mStar5ImageView;
    private RelativeLayout mReleaseRelativeLayout, mQrRelativeLayout, mSettingRelativeLayout, mEvaluateRelativeLayout,
            mInfoRelativeLayout, mDeviceRelativeLayout, mGuaranteeOrderRelativeLayout, mCostRelativeLayout,
            mTimeLongRelativeLayout, mEndTimeRelativeLayout, mCabinetNumRelativeLayout, mGuaranteeTypeRelativeLayout,
            mGuaranteeStateRelativeLayout, mEvaluateAllRelativeLayout, mStarAllRelativeLayout,
            mHasEvaluateRelativeLayout, mProblemRelativeLayout, mContinueRelativeLayout,
            mOrderEndTimeRelativeLayout, mCabinetSnRelativeLayout;
    private TextView  mNextOrderNOTextView, mNameTipTextView, mDeviceNameTextView,
            mSnTextView, mFormerNameTextView, mCostTextView, mStartTimeTextView, mDeviceItemNameTextView,
            mNextLeaseAddressTextView, mCabinetNumTextView, mNextLeaseTimeTextView, mChargingTimesTextView, mSnTipTextView,
            mEndTimeTextView, mGuaranteeTypeTextView, mFormerNoEvaluateTextView, mGuaranteeStateTextView,
            mGuaranteeOrderTextView, mCabinetSnTextView, mOrderEndTimeTextView, mOrderStateTextView, mButtonTextView;
    private LinearLayout mFormerStarLinearLayout, mProblemLinearLayout;

    /**
     * Replaced by a new dialog in each showMsgDialog or showContinueMsgDialog call; onDestroy
     * dismisses only the one this field holds last, and only if it is still showing.
     */
    private MsgTipDialog mMsgTipDialog;
    private OrderProblemDialog mOrderProblemDialog;
    /**
     * Order record that every view reads from. It starts as the launching intent's JSON and is
     * replaced by the matching server record in queryCurrentOrder or getNewOrderList on the
     * network callback thread, after which initView is posted to the UI thread to redraw.
     */
    private JSONObject mOrderJson;
    /**
     * Set by showDialog; disDialog dismisses it without clearing the reference, and setDialogMsg
     * checks isShowing, so text updates sent after a dismissal are dropped.
     */
    private MyProgressDialog mMyProgressDialog;
    /**
     * Created fresh by showQrDialog each time; disDialog dismisses it as well, so the Bluetooth
     * flow closing its progress dialog also closes an open QR dialog.
     */
    private QRDialog mQRDialog;
    // 订单ID
    private String mTransferid;
    /**
     * Address looked up from mSN by UpDataDeviceNewUtil.getMacToSn in every onResume; passed to
     * the device, setting and info screens and used by cancelRelease's success handling to update
     * and re-check the device.
     */
    private String mMac;
    /**
     * Id of the release record that cancelRelease sends; getReleaseRecordNew fills it from the
     * last record whose sn matches mSN, and confirming the withdrawal dialog overwrites it with
     * that dialog's id argument.
     */
    private  String mSupplypubid;
    /**
     * 判断是否正在连接设备
     */
    private boolean mIsConnection;
    /**
     * 是否已处理取消发布
     */
    private boolean mIsCalanceRelease;
    /**
     * 是否已停止扫描设备
     */
    private boolean mIsScanDevice;
    /**
     * 蓝牙适配器
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * 扫描单个设备持续时间（毫秒）
     */
    private final int SCAN_PERIOD = 1000 * 5;
    /**
     * 搜索设备超时30S判定为失败
     */
    private int TIME_OUT = 30;
    /**
     * 首次连接超时5S无响应判定为首次连接失败
     */
    private int FIRST_TIME_OUT;
    /**
     * 广播接收器仅接收本应用内发出的广播（对应 Context.RECEIVER_NOT_EXPORTED，API 33）
     */
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;
    /**
     * Formats the current time into the text pattern passed, next to the expiration date, to
     * TimeUtil.getTimeOutDay in the renewal check.
     */
    private SimpleDateFormat  mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * handler
     */
    private Handler mHandler = new Handler();
    /**
     * sn
     */
    private String mSN;
    /**
     * 需要取消发布的mac
     */
    public static String CANCEL_MAC;
    /**
     * True while the order is shown as current. It starts from the intent JSON's
     * NewOrderListActivity.ORDER_RENTING flag and is cleared by getNewOrderList and by the
     * order-data broadcast; it selects both the refresh path in onResume and the branch of
     * initView.
     */
    private boolean mIsCurrentOrder;
    /**
     * Content URI of this device's row, resolved only for current orders in onCreate; it stays
     * null for finished orders, which skips upDateView and the observer registration.
     */
    private Uri mDeviceUri;
    /**
     * 设备监听器
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        // Runs whenever the registered device row changes and rereads it through upDateView,
        // keeping the online icon and the device name in step with the stored row.
        @Override
        public void onChange(boolean selfChange) {
            upDateView();
        }
    };
    /**
     * 如果是首次无响应，开始扫描搜索设备
     */
    private Runnable mFirstTimeOutRunnable = new Runnable() {
        // One tick per second of the direct-connection wait. The withdrawal confirm handler sets
        // FIRST_TIME_OUT to 5 and posts this after 1 s, so with no interruption it counts 5, 4, 3,
        // 2, 1 and on the sixth tick, about 6 s in, falls back to scanning.
        @Override
        public void run() {
            if (FIRST_TIME_OUT > 0) {
                FIRST_TIME_OUT = FIRST_TIME_OUT - 1;
                // Reposting itself keeps the countdown going; removeCallbacks on this runnable, as
                // done by the broadcast receiver and onDestroy, is what stops it early.
                mHandler.postDelayed(this, 1000);
            } else {
                // mIsCalanceRelease is already true when the CANCEL_RELEASE broadcast arrived
                // first; then only the tick is cancelled and no search begins.
                if (!mIsCalanceRelease) {
                    disDialog();
                    mIsConnection = false;
                    // Marking the release as handled here keeps any later tick from starting a
                    // second search.
                    mIsCalanceRelease = true;
                    DeviceProvider.mIsLoseAram = true;
                    // Drops the direct connection attempt still pending before the scan looks for
                    // the device again.
                    LeProxy.getInstance().disconnect(CANCEL_MAC);
                    mHandler.removeCallbacks(this);
                    // The search countdown is reset before the dialog text is built, so the
                    // text shows the full countdown.
                    TIME_OUT = 30;
                    showDialog("正在搜索小魔夹" + TIME_OUT + "S");
                    // Starts the LE scan and the 5 s mScanRunnable re-check; it relies on
                    // mBluetoothAdapter, which the confirm handler assigned before posting this
                    // runnable.
                    scanLeDevice(true);
                    // Starts the per-second search countdown that ends the attempt once TIME_OUT
                    // drops below zero.
                    mHandler.postDelayed(mTimeoutRunnable, 1000);
                } else {
                    mHandler.removeCallbacks(this);
                }
            }
        }
    };
    /**
     * 搜索设备超时倒计时
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        // Search countdown tick. Starting from 30, each run subtracts one first, so the texts read
        // 29, 28 and so on, and the run that takes TIME_OUT from 0 to -1, about 31 s after the
        // search began, gives up. The scan callback removes this runnable as soon as the device is
        // seen.
        @Override
        public void run() {
            TIME_OUT = TIME_OUT - 1;
            if (TIME_OUT < 0) {
                // Setting mIsScanDevice makes the next mScanRunnable run stop the scan instead of
                // restarting it.
                mIsScanDevice = true;
                mHandler.removeCallbacks(this);
                // On giving up, the rent:true command is sent to CANCEL_MAC before it is
                // disconnected and cleared, and cancelRelease is still called with mSupplypubid,
                // so the server request goes out without a device connection.
                LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(),true);
                LeProxy.getInstance().disconnect(CANCEL_MAC);
                CANCEL_MAC=null;
                setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
                cancelRelease(mSupplypubid);
            } else {
                mHandler.postDelayed(this, 1000);
                // While a connection is in progress the countdown keeps running but leaves the
                // dialog text alone.
                if (!mIsConnection) {
                    setDialogMsg("正在搜索小魔夹" + TIME_OUT);
                }
            }
        }
    };
    /**
     * 扫描设备
     */
    private final Runnable mScanRunnable = new Runnable() {
        // Runs SCAN_PERIOD after each scanLeDevice(true). It stops the scan once mIsScanDevice is
        // set; otherwise it calls scanLeDevice(true) again, which starts another scan and reposts
        // this runnable, giving 5 s rounds until the device is found or the search times out.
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
     * 蓝牙扫描回调
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Scan results may arrive off the UI thread, so only flags and handler calls happen here,
        // and the dialog and connection work is posted with runOnUiThread.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Addresses are compared case-insensitively; results for other devices, and any result
            // after CANCEL_MAC is cleared, are ignored.
            if (CANCEL_MAC != null && CANCEL_MAC.equalsIgnoreCase(device.getAddress())) {
                // Stops scanning and cancels both the 5 s re-scan and the search countdown
                // together, so neither can restart the scan or end the attempt while the
                // connection is made.
                mIsScanDevice = true;
                mIsConnection = true;
                scanLeDevice(false);
                mHandler.removeCallbacks(mScanRunnable);
                mHandler.removeCallbacks(mTimeoutRunnable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDialogMsg("正在连接小魔夹");
                        // Allows 10 s for this connection attempt.
                        LeProxy.getInstance().setConnectionTimeout(1000 * 10);
                        // If the device is already connected, it is disconnected and reconnected
                        // after 5 s; a connect call returning true enables decoding on LeProxy.
                        if (!LeProxy.getInstance().isConnected(CANCEL_MAC)) {
                            if (LeProxy.getInstance().connect(CANCEL_MAC, true, false)) {
                                LeProxy.getInstance().setDecode(true);
                            }
                        } else {
                            LeProxy.getInstance().disconnect(CANCEL_MAC);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (LeProxy.getInstance().connect(CANCEL_MAC, true, false)) {
                                        LeProxy.getInstance().setDecode(true);
                                    }
                                }
                            }, 1000 * 5);
                        }
                    }
                });

            }
        }
    };
    /**
     * 广播监听
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Handles the three actions registered in onCreate: the device's CANCEL_RELEASE
        // confirmation, pushed order data, and DEVICE_STILL, each matched case-insensitively
        // against the intent action.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 监听到取消发布
            if(intent.getAction().equalsIgnoreCase(DeviceProvider.CANCEL_RELEASE)){
                // Only a confirmation for the address in CANCEL_MAC counts. When it matches, both
                // countdowns are removed so neither the first-connection wait nor the search
                // timeout fires afterwards, and the server request is sent.
                String mac = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
                if (CANCEL_MAC != null && CANCEL_MAC.equalsIgnoreCase(mac)) {
                    mIsCalanceRelease = true;
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    mHandler.removeCallbacks(mFirstTimeOutRunnable);
                    setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
                    cancelRelease(mSupplypubid);
                }
            }else if(intent.getAction().equalsIgnoreCase("com.dortevex.xmj.EXTRA_ORDER_DATA")){
                try {
                    // The pushed JSON carries the ended order under transferend, and its
                    // transferid is compared with mTransferid, which holds this order's
                    // sharedorderid. A match switches the screen to the finished view by clearing
                    // mIsCurrentOrder and reloading through getNewOrderList; a missing or
                    // malformed payload is caught and printed.
                    String jsonStr = intent.getStringExtra("com.dortevex.xmj.EXTRA_ORDER_JSON");
                    JSONObject json = new JSONObject(jsonStr);
                    JSONObject orderJson = json.optJSONObject("transferend");
                    String id = orderJson.optString("transferid");
                    if(mTransferid.equalsIgnoreCase(id)){
                        mIsCurrentOrder = false;
                        getNewOrderList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(intent.getAction().equalsIgnoreCase(DeviceProvider.DEVICE_STILL)){
               // Builds the order's device address in the broadcast's format: the phoneholdermac
               // value is upper-cased and given colons by BluetoothUtil.addMacColon, and this
               // local mMac shadows the field of that name. When the broadcast address matches,
               // the activity finishes.
               String mac= mOrderJson.optString("phoneholdermac").toUpperCase();
               String mMac= BluetoothUtil.addMacColon(mac);
               String newMac=intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
                if(newMac.equalsIgnoreCase(mMac)){
                   NewOrderDetailsActivity.this.finish();
                }
            }
        }
    };

    /**
     * Parses the order from the intent extra, binds views and listeners, resolves the device row,
     * draws the first view and registers the receiver. mIsCurrentOrder, mSN and the device lookup
     * by sn all come from that extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order_details);
        setToolBarTitle(R.string.order_details_title);
        try {
            mOrderJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            mIsCurrentOrder = mOrderJson.optBoolean(NewOrderListActivity.ORDER_RENTING, false);
            mSN=mOrderJson.optString("articleequipmentsn");
            // Asks UpDataDeviceNewUtil for the device info matching mSN right after the sn is
            // read.
            UpDataDeviceNewUtil.getDeviceInfoOnSn(this,mSN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mFormerGenderIcon = (ImageView) findViewById(R.id.formerGenderIcon);
        mFormerNameTextView = (TextView) findViewById(R.id.formerNameTextView);
        mNameTipTextView = (TextView) findViewById(R.id.nameTipTextView);
        mDeviceNameTextView = (TextView) findViewById(R.id.deviceNameTextView);
        mCabinetSnRelativeLayout = (RelativeLayout) findViewById(R.id.cabinetSnRelativeLayout);
        mCabinetSnTextView = (TextView) findViewById(R.id.cabinetSnTextView);
        mSnTipTextView = (TextView) findViewById(R.id.snTipTextView);
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mCabinetNumRelativeLayout = (RelativeLayout) findViewById(R.id.cabinetNumRelativeLayout);
        mCabinetNumTextView = (TextView) findViewById(R.id.cabinetNumTextView);
        mChargingTimesTextView = (TextView) findViewById(R.id.chargingTimesTextView);
        mFormerNoEvaluateTextView = (TextView) findViewById(R.id.formerNoEvaluateTextView);
        mFormerStarLinearLayout = (LinearLayout) findViewById(R.id.formerStarLinearLayout);
        mQrRelativeLayout = (RelativeLayout) findViewById(R.id.qrRelativeLayout);
        mStarAllRelativeLayout = (RelativeLayout) findViewById(R.id.starAllRelativeLayout);
        mStar1ImageView = (ImageView) findViewById(R.id.star1ImageView);
        mStar2ImageView = (ImageView) findViewById(R.id.star2ImageView);
        mStar3ImageView = (ImageView) findViewById(R.id.star3ImageView);
        mStar4ImageView = (ImageView) findViewById(R.id.star4ImageView);
        mStar5ImageView = (ImageView) findViewById(R.id.star5ImageView);
        mEvaluateRelativeLayout = (RelativeLayout) findViewById(R.id.evaluateRelativeLayout);
        mHasEvaluateRelativeLayout = (RelativeLayout) findViewById(R.id.hasEvaluateRelativeLayout);
        mStartTimeTextView = (TextView) findViewById(R.id.startTimeTextView);
        mOrderEndTimeRelativeLayout = (RelativeLayout) findViewById(R.id.orderEndTimeRelativeLayout);
        mOrderEndTimeTextView = (TextView) findViewById(R.id.orderEndTimeTextView);
        mEndTimeRelativeLayout = (RelativeLayout) findViewById(R.id.endTimeRelativeLayout);
        mEndTimeTextView = (TextView) findViewById(R.id.endTimeTextView);
        mTimeLongRelativeLayout = (RelativeLayout) findViewById(R.id.timeLongRelativeLayout);
        mNextLeaseTimeTextView = (TextView) findViewById(R.id.nextLeaseTimeTextView);
        mNextLeaseAddressTextView = (TextView) findViewById(R.id.nextLeaseAddressTextView);
        mGuaranteeTypeRelativeLayout = (RelativeLayout) findViewById(R.id.guaranteeTypeRelativeLayout);
        mGuaranteeTypeTextView = (TextView) findViewById(R.id.guaranteeTypeTextView);
        mGuaranteeStateRelativeLayout = (RelativeLayout) findViewById(R.id.guaranteeStateRelativeLayout);
        mGuaranteeStateTextView = (TextView) findViewById(R.id.guaranteeStateTextView);
        mGuaranteeOrderTextView = (TextView) findViewById(R.id.guaranteeOrderTextView);
        mGuaranteeOrderRelativeLayout = (RelativeLayout) findViewById(R.id.guaranteeOrderRelativeLayout);
        mCostRelativeLayout = (RelativeLayout) findViewById(R.id.costRelativeLayout);
        mCostTextView = (TextView) findViewById(R.id.costTextView);
        mNextOrderNOTextView = (TextView) findViewById(R.id.nextOrderNOTextView);
        mOrderStateTextView = (TextView) findViewById(R.id.orderStateTextView);
        mDeviceRelativeLayout = (RelativeLayout) findViewById(R.id.deviceRelativeLayout);
        mIconImageView = (ImageView) findViewById(R.id.iconImageView);
        mDeviceItemNameTextView = (TextView) findViewById(R.id.deviceItemNameTextView);
        mSettingRelativeLayout = (RelativeLayout) findViewById(R.id.settingRelativeLayout);
        mInfoRelativeLayout = (RelativeLayout) findViewById(R.id.infoRelativeLayout);
        mReleaseRelativeLayout = (RelativeLayout) findViewById(R.id.releaseRelativeLayout);
        mButtonTextView = (TextView) findViewById(R.id.buttonTextView);
        mEvaluateAllRelativeLayout = (RelativeLayout) findViewById(R.id.evaluateAllRelativeLayout);
        mProblemRelativeLayout = (RelativeLayout)findViewById(R.id.problemRelativeLayout);
        mProblemLinearLayout = (LinearLayout)findViewById(R.id.problemLinearLayout);
        mContinueRelativeLayout = (RelativeLayout)findViewById(R.id.continueRelativeLayout);

        // onClick handles exactly these eight ids; any other id falls to its default case.
        mEvaluateRelativeLayout.setOnClickListener(this);
        mQrRelativeLayout.setOnClickListener(this);
        mDeviceRelativeLayout.setOnClickListener(this);
        mSettingRelativeLayout.setOnClickListener(this);
        mInfoRelativeLayout.setOnClickListener(this);
        mReleaseRelativeLayout.setOnClickListener(this);
        mProblemLinearLayout.setOnClickListener(this);
        mContinueRelativeLayout.setOnClickListener(this);
        // mTransferid takes the sharedorderid, the key that queryCurrentOrder, getNewOrderList,
        // continueOrder and the order-data broadcast all use.
        mTransferid = mOrderJson.optString("sharedorderid");
        // Only current orders look up the device row by sn; if no row has this sn, mDeviceUri
        // stays null.
        if(mIsCurrentOrder){
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI,
                    null, "sn=?", new String[]{mSN}, null);
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
            }
            cursor.close();
        }
        // Draws the device icon and name once, then registers the observer on that row only,
        // without descendants; onDestroy unregisters it.
        if (mDeviceUri != null) {
            upDateView();
            getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
        }
        // initView first runs with the intent's data; the network refresh started in onResume
        // redraws it later.
        initView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DeviceProvider.CANCEL_RELEASE);
        intentFilter.addAction("com.dortevex.xmj.EXTRA_ORDER_DATA");
        intentFilter.addAction(DeviceProvider.DEVICE_STILL);
        // The receiver is registered after initView; onDestroy unregisters it, pairing with this
        // call on every SDK level.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver, intentFilter, FLAG_RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);
        }
        // CANCEL_MAC is static and therefore shared with any other instance of this activity, so
        // each new screen starts with no withdrawal target and no search countdown.
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mMac is refreshed from mSN on every resume, and any pending withdrawal target and search
        // countdown are cleared before the refresh starts.
        mMac= UpDataDeviceNewUtil.getMacToSn(NewOrderDetailsActivity.this,mSN);
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
        // Current orders fetch the release record, only when MyApplication.IS_NEW_APP is set, and
        // re-query the live order; finished orders reload from the order list. Both run on each
        // resume, not only the first.
        if(mIsCurrentOrder){
            if(MyApplication.IS_NEW_APP){
                getReleaseRecordNew();
            }
            queryCurrentOrder();
        }else{
            getNewOrderList();
        }

    }

    @Override
    protected void onDestroy() {
        // Stops everything this screen started: dialogs, the static CANCEL_MAC, the receiver, all
        // three handler runnables, any LE scan still running and the device observer.
        super.onDestroy();
        disDialog();
        CANCEL_MAC = null;
        unregisterReceiver(mReceiver);
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.removeCallbacks(mFirstTimeOutRunnable);
        mHandler.removeCallbacks(mScanRunnable);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }
        if(mOrderProblemDialog != null && mOrderProblemDialog.isShowing()){
            mOrderProblemDialog.dismiss();
        }
        getContentResolver().unregisterContentObserver(mDevicesObserver);
    }



    /**
     * Handles the CALL_PHONE request made from the problem dialog with request code 0. The code is
     * not checked, so only the first permission's name and result decide: a grant starts the call,
     * and any other first result shows the permission toast. An empty result array does nothing
     * beyond the superclass call.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,  String[] permissions,  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length > 0){
            if(permissions[0].equalsIgnoreCase("android.permission.CALL_PHONE")
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                try {
                    // Starts the call directly with ACTION_CALL; a failure to start it, such as no
                    // activity to handle the intent, is only printed.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:000-0000-0000"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                Toast.makeText(getApplication(), "请先开启打电话的权限哦", Toast.LENGTH_SHORT).show();
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Dispatches row taps by view id. The device and setting rows first check the release column
     * through getReleaseToSn, and while the device is released they show the withdrawal dialog
     * instead of opening the screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 查看二维码
            case R.id.qrRelativeLayout:
                showQrDialog(mOrderJson.optString("articleequipmentsn"));
                break;
            // 查看小魔夹
            case R.id.deviceRelativeLayout:
                if (mOrderJson != null) {
                    try {
                        // The device row opens the M4S screen for that model and the other holder
                        // screen for any other model, passing mSN and mMac.
                        boolean isTran=getReleaseToSn(mOrderJson.optString("articleequipmentsn"));
                        if(isTran){
                            showMsgDialog("设备已经发布到市场中，不能再连接操作小魔夹，如需操作，请取消发布",
                                    "信息提示",true,mSupplypubid);
                            return;
                        }
                        Intent intent1 = new Intent(NewOrderDetailsActivity.this, PhoneHolderMS2Activity.class);
                        if(mOrderJson.optString("articleproductmodel").equalsIgnoreCase("M4S")){
                            intent1 = new Intent(NewOrderDetailsActivity.this, PhoneHolderM4SActivity.class);
                        }
                        intent1.putExtra("com.dortevex.EXTRA_SSID", mSN);
                        intent1.putExtra("com.dortevex.EXTRA_JID", mMac);
                        startActivity(intent1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // 设置小魔夹
            case R.id.settingRelativeLayout:
                boolean isR=getReleaseToSn(mOrderJson.optString("articleequipmentsn"));
                if(isR){
                    showMsgDialog("设备已经发布到市场中，不能再连接操作小魔夹，如需操作，请取消发布",
                            "信息提示",true,mSupplypubid);
                    return;
                }
                Intent intent = new Intent(NewOrderDetailsActivity.this, PhoneHolderSettingActivity.class);
                intent.putExtra("com.dortevex.EXTRA_JID", mMac);
                startActivity(intent);
                break;
            // 查看设备详情
            case R.id.infoRelativeLayout:
                Intent intent2 = new Intent(NewOrderDetailsActivity.this, DeviceInfoActivity.class);
                intent2.putExtra("com.dortevex.EXTRA_JID", mMac);
                startActivity(intent2);
                break;
            // 发布设备
            case R.id.releaseRelativeLayout:
                if (mIsCurrentOrder) {
                    // The release row works only for current orders: M4S devices get a notice, a
                    // released device gets the withdrawal prompt, and any other device opens
                    // ReleaseActivity with its freshly looked-up address and sn.
                    if(mOrderJson.optString("articleproductmodel").equalsIgnoreCase("M4S")){
                        showMsgDialog("小魔夹M4S，暂不支持发布");
                        return;
                    }
                    try {
                        String mac= UpDataDeviceNewUtil.getMacToSn(NewOrderDetailsActivity.this,mOrderJson.optString("articleequipmentsn"));
                        boolean isTran=getReleaseToSn(mOrderJson.optString("articleequipmentsn"));
                        if (isTran) {
                            showMsgDialog("是否取消" + mSN + "的发布状态", "信息提示",
                                    true,mSupplypubid);
                        } else {
                            String sn = mOrderJson.optString("articleequipmentsn");
                            Intent intent1 = new Intent(NewOrderDetailsActivity.this, ReleaseActivity.class);
                            intent1.putExtra("com.dortevex.EXTRA_JID", mac);
                            intent1.putExtra("com.dortevex.EXTRA_HOST", sn);
                            startActivity(intent1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            // 续费
            case R.id.continueRelativeLayout:
                // Renewal: getTimeOutDay receives the current time and the expiration date, both
                // as text, and results below 4 become 5 - dayLong - 1 days. For example, a result
                // of 1 gives 3 days and a result of 0 gives 4, while a result of 4 or more shows
                // the not-yet-due notice instead.
                long dayLong= TimeUtil.getTimeOutDay(mFormat.format(System.currentTimeMillis()),
                        TimeUtil.dealDateFormat(mOrderJson.optString("privatizationexpirationdate")));
                if(dayLong<4){
                    dayLong=5-dayLong-1;
                    showContinueMsgDialog(Long.toString(dayLong));
                }else{
                    showMsgDialog("当前小魔夹还未租满一天，还不用续费");
                }
                break;
            // 去评论, as OrderDetailsActivity does
            case R.id.evaluateRelativeLayout:
                // Passes the transferid, a display name (the account when the nickname is JSON
                // null), type 0 and the whole order JSON to OrderEvaluateActivity.
                Intent evaluate = new Intent(NewOrderDetailsActivity.this, OrderEvaluateActivity.class);
                evaluate.putExtra("com.dortevex.EXTRA_ID", mOrderJson.optString("transferid"));
                evaluate.putExtra("com.dortevex.EXTRA_NAME", mOrderJson.isNull("formernickname") ? mOrderJson.optString("formeraccount") : mOrderJson.optString("formernickname"));
                evaluate.putExtra("com.dortevex.EXTRA_TYPE", "0");
                evaluate.putExtra("com.dortevex.EXTRA_ORDER_INFO", mOrderJson.toString());
                startActivity(evaluate);
                break;
            case R.id.problemLinearLayout:
                showOrderProblemDialog(mOrderJson);
                break;
            default:
                break;
        }

    }

    /**
     * Redraws the whole screen from mOrderJson. The outer branch chooses finished or current
     * order; inside each, a socket holder (formerholdertype socket) shows cabinet fields, while
     * any other holder shows the device sn, previous holder and rating. Everything runs inside one
     * try, so an exception part way stops the remaining updates and leaves the earlier ones
     * applied.
     */
    private void initView(){
        try{
            boolean isSocket = mOrderJson.optString("formerholdertype").equalsIgnoreCase("socket");
            if (!mIsCurrentOrder) {
                mDeviceNameTextView.setText(mOrderJson.optString("articleproductname"));
                mNextOrderNOTextView.setText(mOrderJson.optString("sharedorderid"));
                mCostTextView.setText(mOrderJson.optString("costs"));
                mCostRelativeLayout.setVisibility(View.VISIBLE);
                mEndTimeRelativeLayout.setVisibility(View.VISIBLE);
                mTimeLongRelativeLayout.setVisibility(View.VISIBLE);
                mReleaseRelativeLayout.setVisibility(View.GONE);
                mDeviceRelativeLayout.setVisibility(View.GONE);
                mQrRelativeLayout.setVisibility(View.GONE);
                mProblemRelativeLayout.setVisibility(View.GONE);
                mContinueRelativeLayout.setVisibility(View.GONE);
                mOrderEndTimeRelativeLayout.setVisibility(View.GONE);
                mOrderStateTextView.setText(R.string.order_details_order_state_finish);
                mGuaranteeTypeRelativeLayout.setVisibility(View.VISIBLE);
                mStartTimeTextView.setText(NewOrderListActivity.dealDateFormat(mOrderJson.optString("receivedate")));
                mEndTimeTextView.setText(NewOrderListActivity.dealDateFormat(mOrderJson.optString("deliverdate")));
                // Both order branches treat ZHIMA and PAYSCORE alike: the guarantee order number
                // is shown, or a placeholder when outorderno is JSON null, and the type text names
                // the one matched; any other type is shown as a deposit.
                if(mOrderJson.optString("guaranteetype").equalsIgnoreCase("ZHIMA")||
                        mOrderJson.optString("guaranteetype").equalsIgnoreCase("PAYSCORE")){
                    mGuaranteeStateRelativeLayout.setVisibility(View.GONE);
                    mGuaranteeOrderRelativeLayout.setVisibility(View.VISIBLE);
                    if(!mOrderJson.isNull("outorderno")&&mOrderJson.optString("outorderno")!=null){
                        mGuaranteeOrderTextView.setText(mOrderJson.optString("outorderno"));
                    }else{
                        mGuaranteeOrderTextView.setText("暂无");
                    }
                    if(!mOrderJson.isNull("settleupstatus")) {
                        // settleupstatus is parsed as an integer, and 0 to 3 map onto four status
                        // texts; other numbers leave the text as it was, and a non-numeric value
                        // throws into the outer catch. The status row itself is hidden in both
                        // guarantee branches.
                        int state = Integer.valueOf(mOrderJson.optString("settleupstatus"));
                        if (state==0) {
                            mGuaranteeStateTextView.setText("申请中");
                        } else if (state==1) {
                            mGuaranteeStateTextView.setText("申请成功");
                        } else if (state==2) {
                            mGuaranteeStateTextView.setText("使用中");
                        } else if (state==3) {
                            mGuaranteeStateTextView.setText("已结算");
                        }
                    }
                    if(mOrderJson.optString("guaranteetype").equalsIgnoreCase("ZHIMA")){
                        mGuaranteeTypeTextView.setText("芝麻信用分");
                    }else if(mOrderJson.optString("guaranteetype").equalsIgnoreCase("PAYSCORE")){
                        mGuaranteeTypeTextView.setText("微信支付分");
                    }
                }else {
                    mGuaranteeStateRelativeLayout.setVisibility(View.GONE);
                    mGuaranteeOrderRelativeLayout.setVisibility(View.GONE);
                    mGuaranteeTypeTextView.setText("押金");
                    mGuaranteeStateTextView.setText("已结算");
                }

                // Lease duration: TimeUtil.getTimeOut measures from receivedate to deliverdate,
                // both first normalized by NewOrderListActivity.dealDateFormat, and the result is
                // cast to int for getLeaseTimeText.
                mNextLeaseTimeTextView.setText(TimeUtil.getLeaseTimeText((int) TimeUtil.getTimeOut(
                        NewOrderListActivity.dealDateFormat(mOrderJson.optString("receivedate")),
                        NewOrderListActivity.dealDateFormat(mOrderJson.optString("deliverdate")))));
                if(!isSocket){
                    // The placeholder is shown when receiveaddress is missing or JSON null.
                    if(!mOrderJson.isNull("receiveaddress")&&mOrderJson.optString("receiveaddress")!=null){
                        mNextLeaseAddressTextView.setText(mOrderJson.optString("receiveaddress"));
                    }else{
                        mNextLeaseAddressTextView.setText("暂无");
                    }
                    mNameTipTextView.setText(R.string.order_details_nick_name);

                    mEvaluateAllRelativeLayout.setVisibility(View.VISIBLE);
                    mStarAllRelativeLayout.setVisibility(View.VISIBLE);
                    mCabinetSnRelativeLayout.setVisibility(View.GONE);
                    mCabinetNumRelativeLayout.setVisibility(View.GONE);
                    mSnTipTextView.setText(R.string.order_details_cn_1);
                    mSnTextView.setText(mOrderJson.optString("articleequipmentsn"));
                    // A consumer former holder is shown by a fixed label; otherwise the nickname
                    // is shown, or the account when the nickname is JSON null.
                    if (mOrderJson.optString("formerholdertype").equalsIgnoreCase("consumer")) {
                        mFormerNameTextView.setText("小魔夹用户");
                    } else {
                        mFormerNameTextView.setText(mOrderJson.isNull("formernickname") ?
                                mOrderJson.optString("formeraccount") : mOrderJson.optString("formernickname"));
                    }
                    // A finished order counts as rated when forwardstar is above 0, while the
                    // current-order branch uses forwardreviewstatus == 1 instead.
                    boolean isHasEvaluate = mOrderJson.optInt("forwardstar")>0?true:false;
                    if (isHasEvaluate) {
                        mFormerNoEvaluateTextView.setVisibility(View.GONE);
                        mFormerStarLinearLayout.setVisibility(View.VISIBLE);
                        mEvaluateRelativeLayout.setVisibility(View.GONE);
                        mHasEvaluateRelativeLayout.setVisibility(View.VISIBLE);
                        int star = mOrderJson.optInt("forwardstar");
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        // Lights stars 1 to n for a rating of n: for 3, stars 1 to 3 get the
                        // checked icon and stars 4 and 5 the unchecked one; values above 5 light
                        // all five.
                        if (star > 0) {
                            mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        }else{
                            mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (star > 1) {
                            mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        }else{
                            mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (star > 2) {
                            mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        }else{
                            mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (star > 3) {
                            mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        }else{
                            mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (star > 4) {
                            mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        }else{
                            mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                    } else {
                        mFormerNoEvaluateTextView.setVisibility(View.VISIBLE);
                        mFormerStarLinearLayout.setVisibility(View.GONE);
                        mEvaluateRelativeLayout.setVisibility(View.VISIBLE);
                        mHasEvaluateRelativeLayout.setVisibility(View.GONE);
                    }

                }else{
                    // Socket orders are shown as a cabinet: the panel sn and slot number appear,
                    // and all rating rows are hidden.
                    mSnTipTextView.setText(R.string.order_details_cn_2);
                    mNameTipTextView.setText(R.string.order_details_type);
                    mDeviceNameTextView.setText("小魔柜");

                    mCabinetSnRelativeLayout.setVisibility(View.VISIBLE);
                    mCabinetNumRelativeLayout.setVisibility(View.VISIBLE);
                    mEvaluateAllRelativeLayout.setVisibility(View.GONE);
                    mStarAllRelativeLayout.setVisibility(View.GONE);
                    mCabinetSnTextView.setText(mOrderJson.optString("formerholderpanelequipmentsn"));
                    // The slot text is formerholdersocketsn followed by a fixed suffix.
                    mCabinetNumTextView.setText(mOrderJson.optString("formerholdersocketsn") + "号仓");
                    mSnTextView.setText(mOrderJson.optString("articleequipmentsn"));
                    mFormerNameTextView.setText(mOrderJson.optString("formerholderplacename"));
                    if(!mOrderJson.isNull("receiveaddress")&&mOrderJson.optString("receiveaddress")!=null){
                        mNextLeaseAddressTextView.setText(mOrderJson.optString("receiveaddress"));
                    }else{
                        mNextLeaseAddressTextView.setText("暂无");
                    }

                    mFormerNoEvaluateTextView.setVisibility(View.GONE);
                    mFormerStarLinearLayout.setVisibility(View.GONE);
                    mEvaluateRelativeLayout.setVisibility(View.GONE);
                    mHasEvaluateRelativeLayout.setVisibility(View.GONE);
                }
            }else {
                // Current order: the end time and duration rows are hidden, and the device,
                // release, QR, problem, renew and expiration rows are shown.
                mNameTipTextView.setText(R.string.order_details_nick_name);
                mDeviceNameTextView.setText(mOrderJson.optString("articleproductname"));
                mStartTimeTextView.setText(NewOrderListActivity.dealDateFormat(mOrderJson.optString("receivedate")));
                mOrderEndTimeTextView.setText(NewOrderListActivity.dealDateFormat(mOrderJson.optString("privatizationexpirationdate")));
                // The release flag is read from the local device row by sn; it chooses the state
                // text and whether the button offers release or withdrawal.
                boolean isTran=getReleaseToSn(mOrderJson.optString("articleequipmentsn"));

                mNextOrderNOTextView.setText(mOrderJson.optString("sharedorderid"));
                mEndTimeRelativeLayout.setVisibility(View.GONE);
                mTimeLongRelativeLayout.setVisibility(View.GONE);
                mDeviceRelativeLayout.setVisibility(View.VISIBLE);
                mReleaseRelativeLayout.setVisibility(View.VISIBLE);
                mQrRelativeLayout.setVisibility(View.VISIBLE);
                mProblemRelativeLayout.setVisibility(View.VISIBLE);
                mContinueRelativeLayout.setVisibility(View.VISIBLE);
                mOrderEndTimeRelativeLayout.setVisibility(View.VISIBLE);
                mGuaranteeTypeRelativeLayout.setVisibility(View.VISIBLE);
                if(mOrderJson.optString("guaranteetype").equalsIgnoreCase("ZHIMA")||
                        mOrderJson.optString("guaranteetype").equalsIgnoreCase("PAYSCORE")){
                    mGuaranteeStateRelativeLayout.setVisibility(View.GONE);
                    mGuaranteeOrderRelativeLayout.setVisibility(View.VISIBLE);
                    if(!mOrderJson.isNull("outorderno")&&mOrderJson.optString("outorderno")!=null){
                        mGuaranteeOrderTextView.setText(mOrderJson.optString("outorderno"));
                    }else{
                        mGuaranteeOrderTextView.setText("暂无");
                    }
                    if(!mOrderJson.isNull("settleupstatus")) {
                        int state = Integer.valueOf(mOrderJson.optString("settleupstatus"));
                        if (state==0) {
                            mGuaranteeStateTextView.setText("申请中");
                        } else if (state==1) {
                            mGuaranteeStateTextView.setText("申请成功");
                        } else if (state==2) {
                            mGuaranteeStateTextView.setText("使用中");
                        } else if (state==3) {
                            mGuaranteeStateTextView.setText("已结算");
                        }
                    }
                    if(mOrderJson.optString("guaranteetype").equalsIgnoreCase("ZHIMA")){
                        mGuaranteeTypeTextView.setText("芝麻信用分");
                    }else if(mOrderJson.optString("guaranteetype").equalsIgnoreCase("PAYSCORE")){
                        mGuaranteeTypeTextView.setText("微信支付分");
                    }
                }else {
                    mGuaranteeStateRelativeLayout.setVisibility(View.GONE);
                    mGuaranteeOrderRelativeLayout.setVisibility(View.GONE);
                    mGuaranteeTypeTextView.setText("押金");
                    mGuaranteeStateTextView.setText("已结算");
                }
                if (isTran) {
                    mOrderStateTextView.setText(R.string.order_details_order_state_release);
                    mButtonTextView.setText(R.string.order_details_cancel_release);
                }else {
                    mOrderStateTextView.setText(R.string.order_details_order_state_have);
                    mButtonTextView.setText(R.string.order_details_release);
                }

                if(!isSocket){
                    mSnTextView.setText(mOrderJson.optString("articleequipmentsn"));
                    if (mOrderJson.optString("formerholdertype").equalsIgnoreCase("consumer")) {
                        mFormerNameTextView.setText("小魔夹用户");
                    }else{
                        mFormerNameTextView.setText(mOrderJson.isNull("formernickname") ?
                                mOrderJson.optString("formeraccount") : mOrderJson.optString("formernickname"));
                    }
                    // Rated state here comes from forwardreviewstatus == 1, while the stars below
                    // still use forwardstar.
                    boolean isHasEvaluate = mOrderJson.optInt("forwardreviewstatus")==1 ? true : false;
                    if(!mOrderJson.isNull("receiveaddress")&&mOrderJson.optString("receiveaddress")!=null){
                        mNextLeaseAddressTextView.setText(mOrderJson.optString("receiveaddress"));
                    }else{
                        mNextLeaseAddressTextView.setText("暂无");
                    }
                    mEvaluateAllRelativeLayout.setVisibility(View.VISIBLE);
                    mStarAllRelativeLayout.setVisibility(View.VISIBLE);
                    mCabinetSnRelativeLayout.setVisibility(View.GONE);
                    mCabinetNumRelativeLayout.setVisibility(View.GONE);
                    mSnTipTextView.setText(R.string.order_details_cn_1);
                    if (isHasEvaluate) {
                        mFormerNoEvaluateTextView.setVisibility(View.GONE);
                        mFormerStarLinearLayout.setVisibility(View.VISIBLE);
                        mEvaluateRelativeLayout.setVisibility(View.GONE);
                        mHasEvaluateRelativeLayout.setVisibility(View.VISIBLE);
                        int star = mOrderJson.optInt("forwardstar");
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        if (star > 0) {
                            mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        }else{
                            mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (star > 1) {
                            mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        }else{
                            mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (star > 2) {
                            mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        }else{
                            mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (star > 3) {
                            mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        }else{
                            mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (star > 4) {
                            mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        }else{
                            mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                    } else {
                        mFormerNoEvaluateTextView.setVisibility(View.VISIBLE);
                        mFormerStarLinearLayout.setVisibility(View.GONE);
                        mEvaluateRelativeLayout.setVisibility(View.VISIBLE);
                        mHasEvaluateRelativeLayout.setVisibility(View.GONE);
                    }

                }else{
                    // Same cabinet layout as the finished socket case; the order number, start and
                    // expiration rows were already filled above.
                    mNameTipTextView.setText(R.string.order_details_type);
                    mDeviceNameTextView.setText("小魔柜");
                    mSnTipTextView.setText(R.string.order_details_cn_2);
                    mEvaluateAllRelativeLayout.setVisibility(View.GONE);
                    mStarAllRelativeLayout.setVisibility(View.GONE);
                    mCabinetSnRelativeLayout.setVisibility(View.VISIBLE);
                    mCabinetNumRelativeLayout.setVisibility(View.VISIBLE);
                    mCabinetSnTextView.setText(mOrderJson.optString("formerholderpanelequipmentsn"));
                    mCabinetNumTextView.setText(mOrderJson.optString("formerholdersocketsn") + "号仓");
                    mSnTextView.setText(mOrderJson.optString("articleequipmentsn"));
                    mFormerNameTextView.setText(mOrderJson.optString("formerholderplacename"));
                    if(!mOrderJson.isNull("receiveaddress")&&mOrderJson.optString("receiveaddress")!=null){
                        mNextLeaseAddressTextView.setText(mOrderJson.optString("receiveaddress"));
                    }else{
                        mNextLeaseAddressTextView.setText("暂无");
                    }
                    mFormerNoEvaluateTextView.setVisibility(View.GONE);
                    mFormerStarLinearLayout.setVisibility(View.GONE);
                    mEvaluateRelativeLayout.setVisibility(View.GONE);
                    mHasEvaluateRelativeLayout.setVisibility(View.GONE);
                }
            }
        }catch (Exception e){
            // Any exception is printed, and the view updates after it in this call are skipped.
            e.printStackTrace();
        }

    }


    /**
     * 设备信息更新
     */
    private void upDateView(){
        // Reads online and name from the device row; online == 1 chooses the online icon. An empty
        // cursor leaves the views unchanged, and the cursor is closed after reading.
        if(mDeviceUri!=null) {
            Cursor cursor = getContentResolver().query(mDeviceUri, null, null, null, null);
            if (cursor.moveToFirst()) {
                boolean isOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;
                String nick = cursor.getString(cursor.getColumnIndex("name"));
                mIconImageView.setBackgroundResource(isOnline ? R.drawable.ic_phoneholder_online_icon : R.drawable.ic_phoneholder_offline_icon);
                mDeviceItemNameTextView.setText(nick);
            }
            cursor.close();
        }
    }


    /**
     * 显示二维码
     */
    private void showQrDialog(String sn) {
        // Both buttons only dismiss; the dialog receives the order's equipment sn.
        mQRDialog = new QRDialog(NewOrderDetailsActivity.this, sn, new QRDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                dialog.dismiss();
            }
        });
        mQRDialog.show();
    }
    /**
     * Closes the QR dialog and the progress dialog, whichever exists; an exception from dismissing
     * the progress dialog is printed and ignored.
     */
    private void disDialog() {
        if (mQRDialog != null) {
            mQRDialog.dismiss();
        }
        try{
            if(mMyProgressDialog!=null){
                mMyProgressDialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * 显示对话框
     *
     * @param msg
     */
    private void showDialog(String msg) {
        // Each call shows a new progress dialog and points the field at it; a previous one is not
        // dismissed here, and mFirstTimeOutRunnable calls disDialog before showing the search
        // dialog.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Switches the progress dialog to a still icon, turning off its message runnable first; does
     * nothing when no dialog has been shown.
     */
    private void setDialogImage(int resId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
        }
    }

    /**
     * 设置对话框文字
     *
     * @param msg
     */
    private void setDialogMsg(String msg) {
        // Updates only a dialog that is still showing, so countdown ticks after a dismissal change
        // nothing.
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.setMessage(msg);
        }
    }
    /**
     * Single-message notice; both buttons just dismiss it.
     */
    private void showMsgDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                dialog.dismiss();
            }
        }, msg);
        mMsgTipDialog.show();
    }
    /**
     * 取消发布
     * @param msg
     * @param title
     * @param isRedline
     * @param id
     */
    private void showMsgDialog(String msg, String title,boolean isRedline,final String id){
        // Two-button prompt whose left button only dismisses and whose right button starts
        // withdrawing the release identified by id. The right button takes one of four paths, in
        // order: a missing or disabled adapter shows a tip for 1 s; an online device gets the
        // unlock command and the server call at once; the new_online shortcut calls the server
        // directly; otherwise the device is connected first.
        mMsgTipDialog = new MsgTipDialog(NewOrderDetailsActivity.this, msg,
                title, "知道了", "取消发布",0xff3e95ea,isRedline, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                dialog.dismiss();
                // The address is looked up from mSN at tap time, not taken from mMac.
                final String mac= UpDataDeviceNewUtil.getMacToSn(NewOrderDetailsActivity.this,mSN);
                BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                // The only place mBluetoothAdapter is assigned; scanLeDevice and onDestroy use it
                // afterwards.
                mBluetoothAdapter = bluetoothManager.getAdapter();
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    showDialog(getString(R.string.add_device_open_bluetooth_tip));
                    setDialogImage(R.drawable.ic_tip_notice_icon);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                        }
                    }, 1000);
                }else{
                    // mSupplypubid takes the dialog's id here, so every later cancelRelease call
                    // in this flow sends it.
                    mSupplypubid=id;
                    // 设备在线时直接取消发布，否则先连接设备
                    if(isOnline(mac)){
                        // The online path sends xmjlock:false to the device and calls the server
                        // without waiting for any reply from the device.
                        LeProxy.getInstance().send(mac, "xmjlock:false".getBytes(),true);
                        showDialog(getString(R.string.order_details_order_has_cancel_release));
                        cancelRelease(mSupplypubid);
                    }else if(isNewOnline(mac)&&!MyApplication.IS_XMJ_CONNECTION_TO_BLUETOOTH){
                        // With new_online set and MyApplication.IS_XMJ_CONNECTION_TO_BLUETOOTH
                        // false, the server is called directly and no command is sent.
                        showDialog(getString(R.string.order_details_order_has_cancel_release));
                        cancelRelease(mSupplypubid);
                    }else{
                        // Connect path: CANCEL_MAC marks the target for the scan callback, the
                        // broadcast receiver and cancelRelease's cleanup, the three flags restart
                        // as false, every other device connection is dropped, and the 5-tick
                        // first-connection wait starts.
                        CANCEL_MAC = mac;
                        mIsScanDevice = false;
                        mIsConnection = false;
                        mIsCalanceRelease=false;
                        DeviceProvider.mIsLoseAram = true;
                        LeProxy.getInstance().disConnectionAllDevice(NewOrderDetailsActivity.this);
                        FIRST_TIME_OUT = 5;
                        showDialog("正在连接小魔夹");
                        mHandler.postDelayed(mFirstTimeOutRunnable, 1000);
                        // An already connected device is disconnected and reconnected after 3 s,
                        // and a connect call returning true enables decoding; the CANCEL_RELEASE
                        // broadcast for this address then finishes the flow.
                        if(!LeProxy.getInstance().isConnected(mac)){
                            if (LeProxy.getInstance().connect(mac, true, false)) {
                                LeProxy.getInstance().setDecode(true);
                            }
                        }else{
                            LeProxy.getInstance().disconnect(mac);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (LeProxy.getInstance().connect(mac, true, false)) {
                                        LeProxy.getInstance().setDecode(true);
                                    }
                                }
                            }, 1000*3);
                        }
                    }
                }
            }
        });
        mMsgTipDialog.show();
    }
    /**
     * 续费
     *
     * @param day
     */
    private void showContinueMsgDialog(final String day) {
        // The confirmation names the day count computed in onClick; confirming shows the renewing
        // progress dialog, which continueOrder's callbacks dismiss.
        mMsgTipDialog = new MsgTipDialog(this,
                "请保证余额充足，续费后扣除" + day + "天的使用费用，订单重新开始计费，5天后到期，确定续费吗",
                "信息提示", "取消", "续费", 0xff3e95ea, true, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                dialog.dismiss();
                showDialog("正在续费");
                continueOrder(day);
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Left-button type 1 starts a phone call, requesting CALL_PHONE on Android 6.0 and later when
     * it is not granted (request code 0, answered in onRequestPermissionsResult). Type 2 opens
     * ReportFailureActivity with the order JSON and a true type flag, and other types and the
     * right button only dismiss.
     */
    private void showOrderProblemDialog(final JSONObject json){
        mOrderProblemDialog = new OrderProblemDialog(this, new OrderProblemDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog, int type) {
                dialog.dismiss();
                if(type==1){
                    //检查电话权限是否授权
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(NewOrderDetailsActivity.this
                            , android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        //申请权限: 参数二：权限的数组；参数三：请求码
                        if (ActivityCompat.shouldShowRequestPermissionRationale(NewOrderDetailsActivity.this, android.Manifest.permission.CALL_PHONE)){
                            ActivityCompat.requestPermissions(NewOrderDetailsActivity.this, new String[]{android.Manifest.permission.CALL_PHONE}, 0);
                        }else{
                            ActivityCompat.requestPermissions(NewOrderDetailsActivity.this, new String[]{android.Manifest.permission.CALL_PHONE}, 0);
                        }
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:000-0000-0000"));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else if(type==2){
                    Intent intent=new Intent(NewOrderDetailsActivity.this,ReportFailureActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_TYPE",true);
                    intent.putExtra("com.dortevex.EXTRA_ORDER_INFO",json.toString());
                    startActivity(intent);
                }
            }

            @Override
            public void onRightBtnClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        mOrderProblemDialog.show();
    }
    /**
     * 判断该设备是否已经保存
     *
     * @param mac
     * @return
     */
    private boolean hasExit(String mac) {
        // True when any device row has this address in its jid column; the cursor is closed before
        // returning.
        boolean flag = false;
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
        if (cursor.moveToFirst()) {
            flag = true;
        }
        cursor.close();
        return flag;
    }
    /**
     * 判断设备是否在线
     *
     * @param mac
     * @return
     */
    private boolean isOnline(String mac) {
        // Returns the online column (1 meaning online) of the row whose jid is mac; a null mac or
        // no matching row gives false.
        boolean flag = false;
        if(mac!=null) {
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
            if (cursor.moveToFirst()) {
                boolean isOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;
                flag = isOnline;
            }
            cursor.close();
        }
        return flag;
    }
    /**
     * 判断该设备是否在线
     *
     * @param mac
     * @return
     */
    private boolean isNewOnline(String mac) {
        // Same lookup as isOnline but on the new_online column, which the withdrawal flow checks
        // only after isOnline returned false.
        boolean flag = false;
        if(mac!=null){
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
            if (cursor.moveToFirst()) {
                boolean isOnline = cursor.getInt(cursor.getColumnIndex("new_online")) == 1;
                flag = isOnline;
            }
            cursor.close();
        }

        return flag;
    }

    private boolean getReleaseToSn(String sn) {
        // Reads the release column of the device row with this sn; 1 means released, and no row
        // means not released.
        boolean flag = false;

        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "sn=?", new String[]{sn}, null);
        if (cursor.moveToFirst()) {
            boolean isRe = cursor.getInt(cursor.getColumnIndex("release")) == 1;
            flag = isRe;
        }
        cursor.close();
        return flag;
    }

    /**
     * 扫描设备
     *
     * @param enable
     */
    private void scanLeDevice(final boolean enable) {
        // enable true schedules mScanRunnable after SCAN_PERIOD and starts the LE scan with
        // mLeScanCallback; false cancels that runnable and stops the scan. Both need
        // mBluetoothAdapter as assigned by the withdrawal confirm handler.
        if (enable) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mHandler.removeCallbacks(mScanRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
    // 获取发布记录
    private void getReleaseRecordNew() {
        // Requests page 1, of size 10, of this user's release records filtered by mSN. The
        // response arrives on OkHttp's background thread and only writes mSupplypubid, taking the
        // last record whose sn matches; a network failure or parse error leaves it unchanged.
        try {
            JSONObject json = new JSONObject();
            JSONObject jsonEntity = new JSONObject();
            jsonEntity.put("supplieruserid", User.get(NewOrderDetailsActivity.this).getUserId());
            jsonEntity.put("articleequipmentsn", mSN);
            json.put("current", "1");
            json.put("size", "10");
            json.put("entity", jsonEntity);
            ServiceApi.getReleaseRecordNew(User.get(NewOrderDetailsActivity.this).getUserToken(), json.toString()
                    , new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                // The body is read once as a string; a records array that is
                                // absent or empty leaves mSupplypubid as it was.
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                JSONArray dataArray=jsonObject.optJSONArray("records");
                                if(dataArray!=null&&dataArray.length()>0){
                                    for(int i=0;i<dataArray.length();i++){
                                        JSONObject dataJson=dataArray.optJSONObject(i);
                                        if(dataJson.optString("articleequipmentsn").equalsIgnoreCase(mSN)){
                                            mSupplypubid=dataJson.optString("supplyid");
                                        }
                                    }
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
     * 查询当前订单
     */
    private void queryCurrentOrder() {
        // Requests page 1, of size 10, of the user's current orders filtered by mTransferid. No
        // records means the order is no longer current and getNewOrderList takes over; otherwise
        // each record whose sn matches mSN replaces mOrderJson and posts initView. Failures are
        // ignored, leaving the screen as drawn.
        try {
            JSONObject json = new JSONObject();
            JSONObject jsonEntity = new JSONObject();
            jsonEntity.put("receiveruserid", User.get(NewOrderDetailsActivity.this).getUserId());
            jsonEntity.put("sharedorderid", mTransferid);
            json.put("current", "1");
            json.put("size", "10");
            json.put("entity", jsonEntity);
            ServiceApi.queryNewCurrentOrder(User.get(NewOrderDetailsActivity.this).getUserToken(), json.toString()
                    , new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                if (jsonObject.isNull("records")||jsonObject.optJSONArray("records").length()<=0) {
                                    getNewOrderList();
                                } else {
                                    JSONArray orderArray = jsonObject.optJSONArray("records");
                                    for (int i=0;i<orderArray.length();i++){
                                        JSONObject orderJson=orderArray.optJSONObject(i);
                                        if(orderJson.optString("articleequipmentsn").equalsIgnoreCase(mSN)){
                                            mOrderJson = orderJson;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    initView();
                                                }
                                            });
                                        }
                                    }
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
     * Same request shape as queryCurrentOrder but against the order list. A matching record
     * replaces mOrderJson and clears mIsCurrentOrder before initView is posted, so the screen
     * switches to the finished layout; no records or a failure change nothing.
     */
    private void getNewOrderList() {
        try {
            JSONObject json = new JSONObject();
            JSONObject jsonEntity = new JSONObject();
            jsonEntity.put("receiveruserid", User.get(NewOrderDetailsActivity.this).getUserId());
            jsonEntity.put("sharedorderid", mTransferid);
            json.put("current", "1");
            json.put("size", "10");
            json.put("entity", jsonEntity);
            ServiceApi.queryNewOrderList(User.get(NewOrderDetailsActivity.this).getUserToken(), json.toString()
                    , new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                if (!jsonObject.isNull("records")&&jsonObject.optJSONArray("records").length()>0) {
                                    JSONArray dataArray=jsonObject.optJSONArray("records");
                                    for(int i=0;i<dataArray.length();i++){
                                        JSONObject orderJson=dataArray.optJSONObject(i);
                                        if(orderJson.optString("articleequipmentsn").equalsIgnoreCase(mSN)){
                                            mOrderJson = orderJson;
                                            mIsCurrentOrder = false;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    initView();
                                                }
                                            });
                                        }
                                    }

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
     * 取消发布
     *
     * @param supplyId
     */
    private void cancelRelease(final String supplyId) {
        // Sends the withdrawal request for supplyId with the user's id and token. Every outcome
        // runs on the UI thread, closes the progress dialog and removes the search countdown; on
        // failure, a still-set CANCEL_MAC gets rent:true and is disconnected before it is cleared.
        Map<String, String> params = new HashMap<>();
        params.put("supplyid", supplyId);
        params.put("supplieruserid", User.get(NewOrderDetailsActivity.this).getUserId());
        params.put("token", User.get(NewOrderDetailsActivity.this).getUserToken());
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(CANCEL_MAC != null){
                            DeviceProvider.mIsLoseAram = true;
                            LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(),true);
                            LeProxy.getInstance().disconnect(CANCEL_MAC);
                            CANCEL_MAC = null;
                        }
                        disDialog();
                        mHandler.removeCallbacks(mTimeoutRunnable);
                        Toast.makeText(getApplication(), R.string.order_details_order_cancel_release_network, Toast.LENGTH_SHORT).show();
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
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            // Code 200 calls UpDataDeviceNewUtil.upDataXMJPublic with mMac and
                            // false, clears CANCEL_MAC and re-queries the order, so initView
                            // redraws the release state and button.
                            if (json.optInt("code") == 200) {
                                UpDataDeviceNewUtil.upDataXMJPublic(NewOrderDetailsActivity.this,
                                    mMac, false);
                                // The online check refers to this order's device, which the direct
                                // online paths never put in CANCEL_MAC.
                                if(isOnline(mMac)){
                                    // An online device gets a success toast after 1 s; otherwise a
                                    // notice dialog tells the user to connect from the operation
                                    // screen to use the device again.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            disDialog();
                                            Toast.makeText(getApplication(), R.string.order_details_order_cancel_release_success, Toast.LENGTH_SHORT).show();
                                        }
                                    }, 1000);
                                }else{
                                    disDialog();
                                    showMsgDialog("取消发布成功，如需使用小魔夹请进入操作界面连接小魔夹即可");
                                }
                                CANCEL_MAC = null;
                                queryCurrentOrder();
                            } else {
                                // Any other code sends rent:true to a still-set target,
                                // disconnects it and shows the server's message.
                                if(CANCEL_MAC != null){
                                    DeviceProvider.mIsLoseAram = true;
                                    LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(),true);
                                    LeProxy.getInstance().disconnect(CANCEL_MAC);
                                    CANCEL_MAC = null;
                                }
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (Exception e) {
                    // A body that is not valid JSON gets the same device cleanup as a network
                    // failure but shows the parse-error toast.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(CANCEL_MAC != null){
                                DeviceProvider.mIsLoseAram = true;
                                LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(),true);
                                LeProxy.getInstance().disconnect(CANCEL_MAC);
                                CANCEL_MAC = null;
                            }
                            disDialog();
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            Toast.makeText(getApplication(), R.string.order_details_order_cancel_release_analysis,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
        ServiceApi.cancelReleaseNew(params,callback);
    }
    /**
     * 续费
     * @param day
     */
    private void continueOrder(final String day){
        // Sends the renewal for mTransferid with the day count as text. Code 200 re-queries the
        // current order and shows a success notice naming the days, any other code shows the
        // server message, and network or parse failures show toasts; each outcome first closes the
        // progress dialog on the UI thread.
        Map<String, String> params = new HashMap<>();
        params.put("days", day);
        params.put("sharedorderid", mTransferid);
        params.put("token", User.get(NewOrderDetailsActivity.this).getUserToken());
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "网络异常，请重试", Toast.LENGTH_SHORT).show();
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
                                queryCurrentOrder();
                                showMsgDialog("续费"+day+"天成功");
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
        };
        ServiceApi.continueOrderNew(params,callback);
    }

}
