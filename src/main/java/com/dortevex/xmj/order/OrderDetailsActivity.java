/*
 * Shows one rental order, received as a JSON extra, and redraws it in one of four layouts:
 * finished or current, each for a device order or a cabinet order. A current order is tied to its
 * DeviceMetaData row by MAC and watched through a ContentObserver. Every resume fetches the order
 * again, with queryCurrentOrder for a current order or by transferid for a finished one, and each
 * reply replaces mOrderJson and calls initView on the UI thread. Cancelling a publication while
 * the device row is offline first tries a Bluetooth connection during a short countdown, then
 * falls back to a 30-second scan. cancelRelease is sent when a CANCEL_RELEASE broadcast names
 * CANCEL_MAC or when the scan countdown ends. That sequence shares the static CANCEL_MAC, three
 * boolean flags and one Handler, and every cancelRelease outcome leaves CANCEL_MAC null.
 */
package com.dortevex.xmj.order;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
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
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.DeviceInfoActivity;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.fault.ReportFailureActivity;
import com.dortevex.xmj.phoneholder.PhoneHolderActivity;
import com.dortevex.xmj.phoneholder.PhoneHolderM4SActivity;
import com.dortevex.xmj.phoneholder.PhoneHolderSettingActivity;
import com.dortevex.xmj.release.ReleaseActivity;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.util.TimeUtil;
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

import org.json.JSONObject;

/**
 * 订单详情
 */
public class OrderDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Upper-case, colon-separated MAC of the device whose publication is being cancelled over
     * Bluetooth, or null when no such cancel is pending. Because it is public and static, every
     * instance of this activity shares one value. onCreate, onResume and onDestroy reset it. The
     * receiver, the scan callback and the countdowns compare against it to decide whether an event
     * belongs to the pending cancel.
     */
    public static String CANCEL_MAC;
    private RelativeLayout mQrRelativeLayout;
    private RelativeLayout mEvaluateRelativeLayout;
    private RelativeLayout mDeviceRelativeLayout;
    private RelativeLayout mSettingRelativeLayout;
    private RelativeLayout mInfoRelativeLayout;
    private RelativeLayout mReleaseRelativeLayout;
    private RelativeLayout mContinueRelativeLayout;
    private TextView mDeviceNameTextView;
    private TextView mSnTextView;
    private TextView mStartTimeTextView;
    private TextView mDeviceItemNameTextView;
    private TextView mNextOrderNOTextView;
    private TextView mOrderStateTextView;
    private TextView mEndTimeTextView;
    private TextView mNextLeaseTimeTextView;
    private TextView mNextLeaseAddressTextView;
    private TextView mNameTipTextView;
    private TextView mFormerNameTextView;
    private TextView mOrderEndTimeTextView;
    private RelativeLayout mOrderEndTimeRelativeLayout;
    private RelativeLayout mTimeLongRelativeLayout;
    private RelativeLayout mEndTimeRelativeLayout;
    private TextView mButtonTextView;
    private RelativeLayout mEvaluateAllRelativeLayout;
    private RelativeLayout mProblemRelativeLayout;
    private RelativeLayout mStarAllRelativeLayout;
    private RelativeLayout mHasEvaluateRelativeLayout;
    private TextView mFormerNoEvaluateTextView;
    private LinearLayout mFormerStarLinearLayout;
    private ImageView mStar1ImageView;
    private ImageView mStar2ImageView;
    private ImageView mStar3ImageView;
    private ImageView mStar4ImageView;
    private ImageView mStar5ImageView;
    private RelativeLayout mCabinetSnRelativeLayout;
    private TextView mCabinetSnTextView;
    private RelativeLayout mCabinetNumRelativeLayout;
    private TextView mCabinetNumTextView;
    private TextView mSnTipTextView;
    private RelativeLayout mGuaranteeTypeRelativeLayout;
    private RelativeLayout mGuaranteeStateRelativeLayout;
    private TextView mGuaranteeStateTextView;
    private TextView mGuaranteeTypeTextView;
    private TextView mChargingTimesTextView;
    private RelativeLayout mGuaranteeOrderRelativeLayout;
    private TextView mGuaranteeOrderTextView;
    // 问题反馈
    private OrderProblemDialog mOrderProblemDialog;
    private LinearLayout mProblemLinearLayout;
    // 设备图标
    private ImageView mIconImageView;
    private ImageView mFormerGenderIcon;
    // 是否是当前租赁中的订单
    private boolean mIsCurrentOrder;
    // 订单详情
    private JSONObject mOrderJson;
    // 设备状态表
    private Uri mDeviceUri;
    // 续租提示
    private MsgTipDialog mMsgTipDialog;
    // 订单编号
    private String mTransferid;
    private QRDialog mQRDialog;
    /**
     * Delay in milliseconds before mScanRunnable runs. While the device has not been found, that
     * runnable calls scanLeDevice(true) again, which re-posts it, so the scan restarts every 5000
     * ms until mIsScanDevice turns true.
     */
    private final int SCAN_PERIOD = 5000;
    /**
     * Most recent progress dialog. showDialog replaces this reference each time, and setDialogMsg,
     * setDialogImage and disDialog act only on the dialog it currently points at.
     */
    private MyProgressDialog mMyProgressDialog;
    // 首次连接倒计时（秒）
    private int FIRST_TIME_OUT;
    // 连接超时
    private int TIME_OUT = 30;
    /**
     * Turns epoch-millisecond fields such as recvtime, outtime and privatizetime into local
     * date-time text. The same text is fed back into TimeUtil.getTimeOut to compute the lease
     * duration.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // 发布时，供应商id
    private String mSupplypubid;
    // 蓝牙
    private BluetoothAdapter mBluetoothAdapter;
    // 是否获取取消发布结果了，true允许蓝牙连接小魔夹
    private boolean mIsCalanceRelease;
    /**
     * Created during field initialisation on the main thread, so every runnable posted here runs
     * on the UI thread and can touch views directly. That covers the two countdowns, the scan
     * restarts, the delayed reconnects and the dialog dismissals.
     */
    private Handler mHandler = new Handler();
    // 是否扫描到小魔夹
    private boolean mIsScanDevice;
    // 是否连接小魔夹
    private boolean mIsConnection;
    // 设备列表数据库监听者
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDateView();
        }
    };
    // 取消发布、订单状态变化、蓝牙断开通知
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Action strings are compared case-insensitively, and each branch reads its own extras.
        // The first and third branches share the MAC extra key ".LeProxy.EXTRA_ADDRESS" and
        // compare it with equalsIgnoreCase, so letter case in the broadcast address does not
        // matter.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 取消发布通知
            if (intent.getAction().equalsIgnoreCase(DeviceProvider.CANCEL_RELEASE)) {
                String scanMac = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
                // Acts only while a Bluetooth cancel is pending for exactly this MAC. Both
                // countdowns are stopped first, so neither can start a scan or send a second
                // cancelRelease, and mIsCalanceRelease records that the result arrived. The
                // progress text then changes, and the server request goes out with the publish id
                // saved when the cancel began.
                if (CANCEL_MAC != null && CANCEL_MAC.equalsIgnoreCase(scanMac)) {
                    mIsCalanceRelease = true;
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    mHandler.removeCallbacks(mFirstTimeOutRunnable);
                    setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
                    cancelRelease(mSupplypubid);
                }
            } else if (intent.getAction().equalsIgnoreCase("com.dortevex.xmj.EXTRA_ORDER_DATA")) {
                // 订单状态变化通知
                try {
                    // The payload is a JSON string whose transferend object carries the finished
                    // order's id. A missing extra or a missing transferend object throws inside
                    // the try, is only printed, and leaves the page unchanged.
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("com.dortevex.xmj.EXTRA_ORDER_JSON"));
                    JSONObject orderJsonObject = jsonObject.optJSONObject("transferend");
                    String id = orderJsonObject.optString("transferid");
                    // Only a notice for this page's own transferid matters. Clearing
                    // mIsCurrentOrder makes the reloaded record render in the finished layout. It
                    // also makes queryCurrentOrder drop any reply that arrives later, through its
                    // mIsCurrentOrder check.
                    if (mTransferid.equalsIgnoreCase(id)) {
                        mIsCurrentOrder = false;
                        getOrderOnId(mTransferid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equalsIgnoreCase(DeviceProvider.DEVICE_STILL)) {
                // 蓝牙自动断开通知
                String jid = BluetoothUtil.addMacColon(mOrderJson.optString("phoneholdermac").toUpperCase());
                String scanMac = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
                if (scanMac.equalsIgnoreCase(jid)) {
                    finish();
                }
            }
        }
    };
    // 超时处理
    private Runnable mFirstTimeOutRunnable = new Runnable() {
        // Ticks once a second. FIRST_TIME_OUT is set to 5 just before the first post, one second
        // out. The runs at 1 s to 5 s count it from 5 to 0 and re-post, and the run at about 6 s
        // takes the else branch. If no cancel-release broadcast came in that window, the direct
        // connection is abandoned in favour of a scan; otherwise the runnable simply stops.
        @Override
        public void run() {
            if (FIRST_TIME_OUT > 0) {
                FIRST_TIME_OUT--;
                mHandler.postDelayed(this, 1000);
            } else {
                if (!mIsCalanceRelease) {
                    disDialog();
                    // mIsConnection false lets mTimeoutRunnable show its countdown text.
                    // CANCEL_MAC stays set, so a cancel-release broadcast arriving during the scan
                    // is still accepted, because the receiver checks CANCEL_MAC and not
                    // mIsCalanceRelease.
                    mIsConnection = false;
                    // 是否获取取消发布结果了，true允许蓝牙连接小魔夹
                    mIsCalanceRelease = true;

                    // A static flag on DeviceProvider. This class raises it right before dropping
                    // a device link on purpose: here, before disconnecting all devices in the
                    // cancel paths, and on the cancelRelease failure paths.
                    DeviceProvider.mIsLoseAram = true;
                    LeProxy.getInstance().disconnect(CANCEL_MAC);
                    mHandler.removeCallbacks(this);
                    // The text is built from TIME_OUT after it is reset on this line.
                    TIME_OUT = 30;
                    showDialog("正在搜索小魔夹" + TIME_OUT + "S");
                    // Scanning dereferences mBluetoothAdapter, which the cancel sequence assigned
                    // before this runnable was first posted. mTimeoutRunnable ticks for the first
                    // time one second later and counts down from the freshly reset 30.
                    scanLeDevice(true);
                    mHandler.postDelayed(mTimeoutRunnable, 1000);
                } else {
                    mHandler.removeCallbacks(this);
                }
            }
        }
    };

    /**
     * mIsCurrentOrder comes from the extra's orderType flag and defaults to false when that key is
     * absent. It chooses the layout built by initView and the server query onResume runs. A
     * missing or unparseable extra is only printed and leaves mOrderJson null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        setToolBarTitle(R.string.order_details_title);
        try {
            String orderJson = getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO");
            mOrderJson = new JSONObject(orderJson);
            mIsCurrentOrder = mOrderJson.optBoolean("orderType", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mFormerGenderIcon = (ImageView) findViewById(R.id.formerGenderIcon);
        mFormerNameTextView = (TextView) findViewById(R.id.formerNameTextView); // 昵称
        mNameTipTextView = (TextView) findViewById(R.id.nameTipTextView);
        mDeviceNameTextView = (TextView) findViewById(R.id.deviceNameTextView);

        mCabinetSnRelativeLayout = (RelativeLayout) findViewById(R.id.cabinetSnRelativeLayout);
        mCabinetSnTextView = (TextView) findViewById(R.id.cabinetSnTextView); // 小魔柜SN
        mSnTipTextView = (TextView) findViewById(R.id.snTipTextView); // 小魔夹SN or 小魔柜SN
        mSnTextView = (TextView) findViewById(R.id.snTextView); // 小魔夹SN or 小魔柜SN

        mCabinetNumRelativeLayout = (RelativeLayout) findViewById(R.id.cabinetNumRelativeLayout);
        mCabinetNumTextView = (TextView) findViewById(R.id.cabinetNumTextView);

        // 充电次数
        mChargingTimesTextView = (TextView) findViewById(R.id.chargingTimesTextView);

        mFormerNoEvaluateTextView = (TextView) findViewById(R.id.formerNoEvaluateTextView);
        mFormerStarLinearLayout = (LinearLayout) findViewById(R.id.formerStarLinearLayout);

        mQrRelativeLayout = (RelativeLayout) findViewById(R.id.qrRelativeLayout);// 二维码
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
        mProblemRelativeLayout = (RelativeLayout) findViewById(R.id.problemRelativeLayout);
        mProblemLinearLayout = (LinearLayout) findViewById(R.id.problemLinearLayout);
        mContinueRelativeLayout = (RelativeLayout) findViewById(R.id.continueRelativeLayout);

        // Only these eight views forward taps to onClick. The other bound views only display data,
        // and initView shows or hides them.
        mEvaluateRelativeLayout.setOnClickListener(this);
        mQrRelativeLayout.setOnClickListener(this);
        mDeviceRelativeLayout.setOnClickListener(this);
        mSettingRelativeLayout.setOnClickListener(this);
        mInfoRelativeLayout.setOnClickListener(this);
        mReleaseRelativeLayout.setOnClickListener(this);
        mProblemLinearLayout.setOnClickListener(this);
        mContinueRelativeLayout.setOnClickListener(this);

        // The transfer id is copied out once because server replies later replace mOrderJson.
        // getOrderOnId, continueOrder and the order-change receiver all use this fixed copy.
        mTransferid = mOrderJson.optString("transferid");
        initView();
        if (mIsCurrentOrder) {
            // For a current order, the device row is looked up by jid, which holds the MAC in
            // upper-case, colon-separated form. When no row matches, mDeviceUri stays null, so no
            // observer is registered and the device card keeps its layout defaults.
            String jid = BluetoothUtil.addMacColon(mOrderJson.optString("phoneholdermac").toUpperCase());
            Cursor deviceCursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
            if (deviceCursor.moveToFirst()) {
                long deviceId = deviceCursor.getLong(deviceCursor.getColumnIndex("_id"));
                mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, deviceId);
            }
            deviceCursor.close();
        }

        // 设备状态数据库监听者
        if (mDeviceUri != null) {
            // 设备状态
            upDateView();
            // upDateView runs once before registration so the card is filled immediately.
            // notifyForDescendants is false, so only changes reported for this row's exact URI
            // trigger the observer.
            getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
        }

        // 取消发布通知
        IntentFilter filter = new IntentFilter();
        filter.addAction(DeviceProvider.CANCEL_RELEASE);
        filter.addAction("com.dortevex.xmj.EXTRA_ORDER_DATA");
        filter.addAction(DeviceProvider.DEVICE_STILL);
        // The receiver stays registered until onDestroy, so order-change and device-still notices
        // are handled even while another activity is in front.
        registerReceiver(mReceiver, filter);

        // Clears a cancel left pending by an earlier instance, since CANCEL_MAC is static, and
        // drops any scan countdown still queued on the handler.
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume resets the pending cancel and then reloads the order from the server.
        // Returning from any screen opened here therefore redraws the page from the server's
        // current record.
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (mIsCurrentOrder) {
            queryCurrentOrder();
        } else {
            getOrderOnId(mTransferid);
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down in this order: dialogs, receiver, countdowns and scan, then the device observer.
        super.onDestroy();
        disDialog();
        CANCEL_MAC = null;
        unregisterReceiver(mReceiver);
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.removeCallbacks(mFirstTimeOutRunnable);
        // scanLeDevice dereferences mBluetoothAdapter, and only the cancel-release paths assign
        // it. The scan is therefore stopped only when one of those paths ran.
        if (mBluetoothAdapter != null) {
            scanLeDevice(false);
        }
        if (null != mMsgTipDialog && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }

        if (null != mOrderProblemDialog && mOrderProblemDialog.isShowing()) {
            mOrderProblemDialog.dismiss();
        }
        getContentResolver().unregisterContentObserver(mDevicesObserver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // The same action as Intent.ACTION_CALL in the problem dialog. An exception
                    // from startActivity is printed and ignored.
                    startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:000-00000000")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this.getApplication(), "请先开启打电话的权限哦", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Each case reads the current mOrderJson, so a tap made after a server refresh works on
        // the refreshed record.
        switch (view.getId()) {
            case R.id.evaluateRelativeLayout:
                // 去评论
                intent = new Intent(OrderDetailsActivity.this, OrderEvaluateActivity.class);
                String orderId = mOrderJson.optString("transferid");
                // The name passed on is formernickname unless that key is missing or JSON null, in
                // which case formeraccount is used. initView applies the same rule to the
                // displayed name.
                String userName = mOrderJson.isNull("formernickname") ? mOrderJson.optString("formeraccount") : mOrderJson.optString("formernickname");
                intent.putExtra("com.dortevex.EXTRA_ID", orderId);
                intent.putExtra("com.dortevex.EXTRA_NAME", userName);
                intent.putExtra("com.dortevex.EXTRA_TYPE", "0");
                // The whole order is passed as a JSON string, so the evaluation page receives the
                // same record this page is showing.
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", mOrderJson.toString());
                startActivity(intent);
                break;
            case R.id.qrRelativeLayout:
                // 二维码显示SN号
                String sn = mOrderJson.optString("phoneholdersn");
                // The QR dialog is built from phoneholdersn and kept in mQRDialog so disDialog can
                // close it.
                showQrDialog(sn);
                break;
            case R.id.deviceRelativeLayout:
                // 设备详情
                if (null != mOrderJson) {
                    try {
                        String jid = BluetoothUtil.addMacColon(mOrderJson.optString("phoneholdermac").toUpperCase());
                        // A published device must not be operated, so instead of opening the
                        // device page a dialog offers to cancel the publication, carrying the
                        // order's supplypubid. Otherwise the model stored for this jid chooses the
                        // page: m4s01 opens PhoneHolderM4SActivity, and any other value opens
                        // PhoneHolderActivity.
                        if (mOrderJson.optString("publishstatus").equalsIgnoreCase("pub")) {
                            String msg = "设备已经发布到市场中，不能再连接操作小魔夹，如需操作，请取消发布";
                            String title = "信息提示";
                            showMsgDialog(msg, title, true, mOrderJson.optString("supplypubid"));
                        } else {
                            Intent intent1 = new Intent(this, PhoneHolderActivity.class);
                            if (MainUitl.getModel(this, jid).equalsIgnoreCase("m4s01")) {
                                intent1 = new Intent(this, PhoneHolderM4SActivity.class);
                            }
                            intent1.putExtra("com.dortevex.EXTRA_JID", jid);
                            startActivity(intent1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.settingRelativeLayout:
                // 小魔夹设置
                if (mOrderJson.optString("publishstatus").equalsIgnoreCase("pub")) {
                    String msg = "设备已经发布到市场中，不能再连接操作小魔夹，如需操作，请取消发布";
                    String title = "信息提示";
                    showMsgDialog(msg, title, true, mOrderJson.optString("supplypubid"));
                } else {
                    String jid = BluetoothUtil.addMacColon(mOrderJson.optString("phoneholdermac").toUpperCase());
                    intent = new Intent(OrderDetailsActivity.this, PhoneHolderSettingActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_JID", jid);
                    startActivity(intent);
                }
                break;
            case R.id.infoRelativeLayout:
                // 小魔夹信息
                String jid = BluetoothUtil.addMacColon(mOrderJson.optString("phoneholdermac").toUpperCase());
                intent = new Intent(OrderDetailsActivity.this, DeviceInfoActivity.class);
                intent.putExtra("com.dortevex.EXTRA_JID", jid);
                startActivity(intent);
                break;
            case R.id.releaseRelativeLayout:
                // 发布状态
                if (mIsCurrentOrder) {
                    try {
                        String mac = BluetoothUtil.addMacColon(mOrderJson.optString("phoneholdermac").toUpperCase());
                        if (mOrderJson.optString("publishstatus").equalsIgnoreCase("pub")) {
                            // 获取蓝牙适配器
                            BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                            // The adapter is fetched on every tap and kept in the field so that
                            // scanLeDevice, the countdowns and onDestroy can use it later.
                            mBluetoothAdapter = manager.getAdapter();
                            // Bluetooth must be present and enabled. Otherwise a tip with an icon
                            // is shown, dismissed after one second, and nothing else happens.
                            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                                // 请求取消发布
                                mSupplypubid = mOrderJson.optString("supplypubid");

                                // 是否连接
                                boolean isConnection = isOnline(mac);
                                // If the device row is marked online, the command text goes over
                                // the existing link and the server request is sent at once.
                                // CANCEL_MAC stays null on this path, so the failure branches of
                                // cancelRelease skip their Bluetooth cleanup.
                                if (isConnection) {
                                    LeProxy.getInstance().send(mac, "xmjlock:false".getBytes(), true);
                                    showDialog(getString(R.string.order_details_order_has_cancel_release));
                                    cancelRelease(mSupplypubid);
                                } else {
                                    // Offline device: record its MAC, reset the three flags, drop
                                    // every current link, and start the first countdown before
                                    // connecting. If LeProxy still reports a link although the row
                                    // says offline, the link is dropped and reopened three seconds
                                    // later. The cancel then completes through a CANCEL_RELEASE
                                    // broadcast for this MAC, or through the countdown and scan
                                    // fallback.
                                    CANCEL_MAC = mac;
                                    // 断开之前蓝牙链接，等待小魔夹广播一段时间。
                                    mIsScanDevice = false;
                                    mIsConnection = false;
                                    // 是否获取取消发布结果了，true允许蓝牙连接小魔夹
                                    mIsCalanceRelease = false;

                                    DeviceProvider.mIsLoseAram = true;
                                    LeProxy.getInstance().disConnectionAllDevice(this);
                                    // Five ticks of mFirstTimeOutRunnable, so the scan fallback
                                    // starts about six seconds from here.
                                    FIRST_TIME_OUT = 5;
                                    showDialog("正在连接小魔夹");
                                    mHandler.postDelayed(mFirstTimeOutRunnable, 1000);
                                    if (!LeProxy.getInstance().isConnected(mac)) {
                                        // setDecode(true) follows only when connect returns true.
                                        boolean isReType = LeProxy.getInstance().connect(mac, true, false);
                                        if (isReType) {
                                            LeProxy.getInstance().setDecode(true);
                                        }
                                    } else {
                                        LeProxy.getInstance().disconnect(mac);
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                boolean isReType = LeProxy.getInstance().connect(mac, true, false);
                                                if (isReType) {
                                                    LeProxy.getInstance().setDecode(true);
                                                }
                                            }
                                        }, 3 * 1000);
                                    }
                                }
                            } else {
                                showDialog(getString(R.string.add_device_open_bluetooth_tip));
                                setDialogImage(R.drawable.ic_tip_notice_icon);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        disDialog();
                                    }
                                }, 1 * 1000);
                            }
                        } else {
                            // For an unpublished order, ReleaseActivity receives the colon-form
                            // MAC as EXTRA_JID and phoneholdersn as EXTRA_HOST.
                            String name = mOrderJson.optString("phoneholdersn");
                            Intent intent1 = new Intent(OrderDetailsActivity.this, ReleaseActivity.class);
                            intent1.putExtra("com.dortevex.EXTRA_JID", mac);
                            intent1.putExtra("com.dortevex.EXTRA_HOST", name);
                            startActivity(intent1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.continueRelativeLayout:
                // 续租小魔夹
                showContinueMsgDialog();
                break;
            case R.id.problemLinearLayout:
                // The dialog keeps this JSON object from the moment it is created. A failure
                // report filed from it therefore sends the record as it was when the dialog
                // opened, even if mOrderJson is replaced meanwhile.
                showOrderProblemDialog(mOrderJson);
                break;
        }
    }

    // 设置界面
    private void initView() {
        // Redraws every order field and card visibility from mOrderJson. It runs from onCreate and
        // again after each server reply, so each branch sets every view it shows and hides the
        // rest instead of relying on earlier state. Four layouts come from two tests:
        // mIsCurrentOrder, and whether formertype equals cabinet, ignoring case. An exception
        // stops the redraw where it happens, is printed, and leaves the remaining views as they
        // were.
        try {
            // 是否小魔柜订单
            boolean isCabinet = mOrderJson.optString("formertype").equalsIgnoreCase("cabinet");
            // Finished order: the end-time and duration rows appear. The device, release, QR,
            // problem, renewal and order-end cards are hidden, and the state reads finished.
            if (!mIsCurrentOrder) {
                mDeviceNameTextView.setText(mOrderJson.optString("productname"));
                mNextOrderNOTextView.setText(mOrderJson.optString("transferid"));
                mEndTimeRelativeLayout.setVisibility(View.VISIBLE);
                mTimeLongRelativeLayout.setVisibility(View.VISIBLE);
                mReleaseRelativeLayout.setVisibility(View.GONE);
                mDeviceRelativeLayout.setVisibility(View.GONE);
                mQrRelativeLayout.setVisibility(View.GONE);
                mProblemRelativeLayout.setVisibility(View.GONE);
                mContinueRelativeLayout.setVisibility(View.GONE);
                mOrderEndTimeRelativeLayout.setVisibility(View.GONE);
                mOrderStateTextView.setText(R.string.order_details_order_state_finish);

                // optLong returns 0 for a missing field, which formats as the epoch instant in the
                // device's time zone.
                mStartTimeTextView.setText(mFormat.format(mOrderJson.optLong("recvtime"))); // 开始时间
                mEndTimeTextView.setText(mFormat.format(mOrderJson.optLong("outtime"))); // 结束时间

                mGuaranteeTypeRelativeLayout.setVisibility(View.VISIBLE);
                mGuaranteeStateRelativeLayout.setVisibility(View.VISIBLE);
                mGuaranteeOrderRelativeLayout.setVisibility(View.VISIBLE);
                // isNull is true for both a missing key and a JSON null, and either case shows 暂无.
                if (!mOrderJson.isNull("outorderno") && mOrderJson.optString("outorderno") != null) {
                    mGuaranteeOrderTextView.setText(mOrderJson.optString("outorderno"));
                } else {
                    mGuaranteeOrderTextView.setText("暂无");
                }
                // 冻结状态 0：申请中，1：申请成功，2：使用中，3：已结算，
                int guaranteeStatus = mOrderJson.optInt("guaranteestatus");
                // optInt returns 0 when guaranteestatus is missing, so that case reads 申请中. A
                // value outside 0 to 3 leaves whatever text the view already had.
                if (guaranteeStatus == 0) {
                    mGuaranteeStateTextView.setText("申请中");
                } else if (guaranteeStatus == 1) {
                    mGuaranteeStateTextView.setText("申请成功");
                } else if (guaranteeStatus == 2) {
                    mGuaranteeStateTextView.setText("使用中");
                } else if (guaranteeStatus == 3) {
                    mGuaranteeStateTextView.setText("已结算");
                }

                // 担保类型 ， ZHIMA=芝麻信用分 , PAYSCORE=微信支付分 ,BALANCE=平台余额
                if (mOrderJson.optString("guaranteetype").equalsIgnoreCase("ZHIMA")) {
                    // Any guarantee type other than ZHIMA or PAYSCORE, including BALANCE or a
                    // missing value, is labelled 押金. For that type, status 0 is shown as 使用中
                    // instead of 申请中.
                    mGuaranteeTypeTextView.setText("芝麻信用分");
                } else if (mOrderJson.optString("guaranteetype").equalsIgnoreCase("PAYSCORE")) {
                    mGuaranteeTypeTextView.setText("微信支付分");
                } else {
                    mGuaranteeTypeTextView.setText("押金");
                    // 冻结状态 0：申请中，1：申请成功，2：使用中，3：已结算，
                    if (guaranteeStatus == 0) {
                        mGuaranteeStateTextView.setText("使用中");
                    }
                }

                // Both timestamps are formatted to text and passed to TimeUtil.getTimeOut. Its
                // result is narrowed to int before getLeaseTimeText turns it into the duration
                // label.
                mNextLeaseTimeTextView.setText(TimeUtil.getLeaseTimeText((int) TimeUtil.getTimeOut(
                        mFormat.format(mOrderJson.optLong("recvtime")), mFormat.format(mOrderJson.optLong("outtime")))));

                if (!isCabinet) {
                    // 租赁地址
                    if (!mOrderJson.isNull("recvaddress") && mOrderJson.optString("recvaddress") != null) {
                        mNextLeaseAddressTextView.setText(mOrderJson.optString("recvaddress"));
                    } else {
                        mNextLeaseAddressTextView.setText("暂无");
                    }
                    mNameTipTextView.setText(R.string.order_details_nick_name);
                    mEvaluateAllRelativeLayout.setVisibility(View.VISIBLE);
                    mStarAllRelativeLayout.setVisibility(View.VISIBLE);
                    mCabinetSnRelativeLayout.setVisibility(View.GONE);
                    mCabinetNumRelativeLayout.setVisibility(View.GONE);

                    mSnTipTextView.setText(R.string.order_details_cn_1);
                    mSnTextView.setText(mOrderJson.optString("phoneholdersn"));
                    mFormerNameTextView.setText(
                            mOrderJson.isNull("formernickname") ? mOrderJson.optString("formeraccount") : mOrderJson.optString("formernickname")); // 昵称

                    // For a finished device order, a rating exists when forwardstar is above 0.
                    // The current-order branch decides this from forwardreviewstatus == 1 instead.
                    boolean isReType = mOrderJson.optInt("forwardstar") > 0 ? true : false;
                    if (isReType) {
                        mFormerNoEvaluateTextView.setVisibility(View.GONE);
                        mFormerStarLinearLayout.setVisibility(View.VISIBLE);
                        mEvaluateRelativeLayout.setVisibility(View.GONE);
                        mHasEvaluateRelativeLayout.setVisibility(View.VISIBLE);
                        int orderIndex = mOrderJson.optInt("forwardstar");
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);

                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);

                        // Star n is lit when forwardstar is greater than n−1. For forwardstar 3,
                        // stars 1 to 3 get the checked icon and stars 4 and 5 the unchecked one.
                        // Any value of 5 or more lights all five.
                        if (orderIndex > 0) {
                            mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        } else {
                            mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (orderIndex > 1) {
                            mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        } else {
                            mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (orderIndex > 2) {
                            mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        } else {
                            mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (orderIndex > 3) {
                            mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        } else {
                            mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (orderIndex > 4) {
                            mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        } else {
                            mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                    } else {
                        mFormerNoEvaluateTextView.setVisibility(View.VISIBLE);
                        mFormerStarLinearLayout.setVisibility(View.GONE);
                        mEvaluateRelativeLayout.setVisibility(View.VISIBLE);
                        mHasEvaluateRelativeLayout.setVisibility(View.GONE);
                    }
                } else {
                    // 小魔柜
                    mSnTipTextView.setText(R.string.order_details_cn_2);
                    mNameTipTextView.setText(R.string.order_details_type);
                    mDeviceNameTextView.setText("小魔柜");
                    mCabinetSnRelativeLayout.setVisibility(View.VISIBLE);
                    mCabinetNumRelativeLayout.setVisibility(View.VISIBLE);
                    mEvaluateAllRelativeLayout.setVisibility(View.GONE);
                    mStarAllRelativeLayout.setVisibility(View.GONE);
                    mCabinetSnTextView.setText(mOrderJson.optString("formercabinetsn"));
                    mCabinetNumTextView.setText(mOrderJson.optString("formerportsn") + "仓口");
                    mSnTextView.setText(mOrderJson.optString("phoneholdersn"));
                    mFormerNameTextView.setText(mOrderJson.optString("formercabinetnickname"));

                    // 租赁地址
                    if (!mOrderJson.isNull("formercabinetaddress") && mOrderJson.optString("formercabinetaddress") != null) {
                        mNextLeaseAddressTextView.setText(mOrderJson.optString("formercabinetaddress"));
                    } else {
                        mNextLeaseAddressTextView.setText("暂无");
                    }

                    mFormerNoEvaluateTextView.setVisibility(View.GONE);
                    mFormerStarLinearLayout.setVisibility(View.GONE);
                    mEvaluateRelativeLayout.setVisibility(View.GONE);
                    mHasEvaluateRelativeLayout.setVisibility(View.GONE);
                }
            } else {
                // Current order: privatizetime fills the order-end time, the end-time and duration
                // rows are hidden, and every action card is shown. The guarantee fields use the
                // same mapping as in the finished branch.
                mNameTipTextView.setText(R.string.order_details_nick_name);
                mDeviceNameTextView.setText(mOrderJson.optString("productname"));
                mStartTimeTextView.setText(mFormat.format(mOrderJson.optLong("recvtime"))); // 开始时间
                mOrderEndTimeTextView.setText(mFormat.format(mOrderJson.optLong("privatizetime")));// 订单结束时间

                boolean isPublished = mOrderJson.optString("publishstatus").equalsIgnoreCase("pub");

                mNextOrderNOTextView.setText(mOrderJson.optString("transferid"));
                mEndTimeRelativeLayout.setVisibility(View.GONE);
                mTimeLongRelativeLayout.setVisibility(View.GONE);
                mDeviceRelativeLayout.setVisibility(View.VISIBLE);
                mReleaseRelativeLayout.setVisibility(View.VISIBLE);
                mQrRelativeLayout.setVisibility(View.VISIBLE);
                mProblemRelativeLayout.setVisibility(View.VISIBLE);
                mContinueRelativeLayout.setVisibility(View.VISIBLE);
                mOrderEndTimeRelativeLayout.setVisibility(View.VISIBLE);

                mGuaranteeTypeRelativeLayout.setVisibility(View.VISIBLE);
                mGuaranteeStateRelativeLayout.setVisibility(View.VISIBLE);
                mGuaranteeOrderRelativeLayout.setVisibility(View.VISIBLE);
                if (!mOrderJson.isNull("outorderno") && mOrderJson.optString("outorderno") != null) {
                    mGuaranteeOrderTextView.setText(mOrderJson.optString("outorderno"));
                } else {
                    mGuaranteeOrderTextView.setText("暂无");
                }
                // 冻结状态 0：申请中，1：申请成功，2：使用中，3：已结算，
                int guaranteeStatus = mOrderJson.optInt("guaranteestatus");
                if (guaranteeStatus == 0) {
                    mGuaranteeStateTextView.setText("申请中");
                } else if (guaranteeStatus == 1) {
                    mGuaranteeStateTextView.setText("申请成功");
                } else if (guaranteeStatus == 2) {
                    mGuaranteeStateTextView.setText("使用中");
                } else if (guaranteeStatus == 3) {
                    mGuaranteeStateTextView.setText("已结算");
                }
                // 担保类型 ， ZHIMA=芝麻信用分 , PAYSCORE=微信支付分 ,BALANCE=平台余额
                if (mOrderJson.optString("guaranteetype").equalsIgnoreCase("ZHIMA")) {
                    mGuaranteeTypeTextView.setText("芝麻信用分");
                } else if (mOrderJson.optString("guaranteetype").equalsIgnoreCase("PAYSCORE")) {
                    mGuaranteeTypeTextView.setText("微信支付分");
                } else {
                    mGuaranteeTypeTextView.setText("押金");
                    // 冻结状态 0：申请中，1：申请成功，2：使用中，3：已结算，
                    if (guaranteeStatus == 0) {
                        mGuaranteeStateTextView.setText("使用中");
                    }
                }

                // The publish state sets both the state text and the release card's label, so one
                // card switches between publishing and cancelling. onClick reads publishstatus
                // again rather than this label.
                if (isPublished) {
                    mOrderStateTextView.setText(R.string.order_details_order_state_release);
                    mButtonTextView.setText(R.string.order_details_cancel_release);
                } else {
                    mOrderStateTextView.setText(R.string.order_details_order_state_have);
                    mButtonTextView.setText(R.string.order_details_release);
                }

                if (!isCabinet) {
                    mSnTextView.setText(mOrderJson.optString("phoneholdersn"));
                    mFormerNameTextView.setText(
                            mOrderJson.isNull("formernickname") ? mOrderJson.optString("formeraccount") : mOrderJson.optString("formernickname")); // 昵称

                    //评论
                    boolean isReType = mOrderJson.optInt("forwardreviewstatus") == 1;

                    // 租赁地址
                    if (!mOrderJson.isNull("recvaddress") && mOrderJson.optString("recvaddress") != null) {
                        mNextLeaseAddressTextView.setText(mOrderJson.optString("recvaddress"));
                    } else {
                        mNextLeaseAddressTextView.setText("暂无");
                    }

                    mEvaluateAllRelativeLayout.setVisibility(View.VISIBLE);
                    mStarAllRelativeLayout.setVisibility(View.VISIBLE);
                    mCabinetSnRelativeLayout.setVisibility(View.GONE);
                    mCabinetNumRelativeLayout.setVisibility(View.GONE);
                    mSnTipTextView.setText(R.string.order_details_cn_1);
                    // The same five-star rule as the finished branch applies, but it is reached
                    // only when forwardreviewstatus is 1.
                    if (isReType) {
                        mFormerNoEvaluateTextView.setVisibility(View.GONE);
                        mFormerStarLinearLayout.setVisibility(View.VISIBLE);
                        mEvaluateRelativeLayout.setVisibility(View.GONE);
                        mHasEvaluateRelativeLayout.setVisibility(View.VISIBLE);
                        int orderIndex = mOrderJson.optInt("forwardstar");
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);

                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);

                        if (orderIndex > 0) {
                            mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        } else {
                            mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (orderIndex > 1) {
                            mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        } else {
                            mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (orderIndex > 2) {
                            mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        } else {
                            mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (orderIndex > 3) {
                            mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        } else {
                            mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                        if (orderIndex > 4) {
                            mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                        } else {
                            mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                        }
                    } else {
                        mFormerNoEvaluateTextView.setVisibility(View.VISIBLE);
                        mFormerStarLinearLayout.setVisibility(View.GONE);
                        mEvaluateRelativeLayout.setVisibility(View.VISIBLE);
                        mHasEvaluateRelativeLayout.setVisibility(View.GONE);
                    }
                } else {
                    // Cabinet layout for a current order. It matches the finished cabinet branch,
                    // except that the port number has the suffix 仓号.
                    mNameTipTextView.setText(R.string.order_details_type);
                    mDeviceNameTextView.setText("小魔柜");
                    mSnTipTextView.setText(R.string.order_details_cn_2);

                    mEvaluateAllRelativeLayout.setVisibility(View.GONE);
                    mStarAllRelativeLayout.setVisibility(View.GONE);
                    mCabinetSnRelativeLayout.setVisibility(View.VISIBLE);
                    mCabinetNumRelativeLayout.setVisibility(View.VISIBLE);
                    mCabinetSnTextView.setText(mOrderJson.optString("formercabinetsn"));
                    mCabinetNumTextView.setText(mOrderJson.optString("formerportsn") + "仓号");
                    mSnTextView.setText(mOrderJson.optString("phoneholdersn"));
                    mFormerNameTextView.setText(mOrderJson.optString("formercabinetnickname"));

                    // 租赁地址
                    if (!mOrderJson.isNull("formercabinetaddress") && mOrderJson.optString("formercabinetaddress") != null) {
                        mNextLeaseAddressTextView.setText(mOrderJson.optString("formercabinetaddress"));
                    } else {
                        mNextLeaseAddressTextView.setText("暂无");
                    }
                    mFormerNoEvaluateTextView.setVisibility(View.GONE);
                    mFormerStarLinearLayout.setVisibility(View.GONE);
                    mEvaluateRelativeLayout.setVisibility(View.GONE);
                    mHasEvaluateRelativeLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 设置状态
    private void upDateView() {
        // Reads the single row at mDeviceUri. online equal to 1 selects the online icon and any
        // other value the offline one, and the name column fills the device card. Nothing happens
        // when the URI is null, and an empty cursor leaves the card unchanged. onCreate and the
        // observer both call this on the UI thread.
        if (mDeviceUri != null) {
            Cursor deviceCursor = getContentResolver().query(mDeviceUri, null, null, null, null);
            if (deviceCursor.moveToFirst()) {
                // 设备当前连接状态
                boolean online = deviceCursor.getInt(deviceCursor.getColumnIndex("online")) == 1;
                String name = deviceCursor.getString(deviceCursor.getColumnIndex("name"));
                mIconImageView
                        .setBackgroundResource(online ? R.drawable.ic_phoneholder_online_icon : R.drawable.ic_phoneholder_offline_icon);
                mDeviceItemNameTextView.setText(name);
            }
            deviceCursor.close();
        }
    }

    // 显示二维码
    private void showQrDialog(String msg) {
        // Each call builds a new dialog for the given text and stores it so disDialog can close
        // it. Both buttons only dismiss.
        mQRDialog = new QRDialog(this, msg, new QRDialog.DialogClickListener() {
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
     * Closes the QR dialog and the latest progress dialog. Network replies, the Bluetooth-off tip
     * and the first-connection countdown all use it to end a progress state. Only the progress
     * dismissal sits in a try, and its exceptions are printed.
     */
    private void disDialog() {
        if (null != mQRDialog) { // 二维码展示框取消
            mQRDialog.dismiss();
        }
        try {
            if (null != mMyProgressDialog) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MyProgressDialog.show builds and displays the dialog, and the returned dialog becomes the
     * target of setDialogMsg, setDialogImage and disDialog.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Used only for the Bluetooth-off tip: setMessageRunnable(false) is called before the icon is
     * set. Does nothing if no progress dialog has been shown yet.
     */
    private void setDialogImage(int res) {
        if (null != mMyProgressDialog) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(res);
        }
    }

    // 设置对话框文本
    private void setDialogMsg(String msg) {
        // Changes the text only while the dialog is showing. Countdown ticks or broadcasts that
        // arrive after it was dismissed therefore change nothing visible.
        if (null != mMyProgressDialog) {
            if (mMyProgressDialog.isShowing()) {
                mMyProgressDialog.setMessage(msg);
            }
        }
    }

    /**
     * A plain message dialog whose two buttons both dismiss. It shows the renewal result and the
     * note after a successful cancel while the device is offline.
     */
    private void showMsgDialog(String message) {
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String rentId) {
                dialog.dismiss();
            }
        }, message);
        mMsgTipDialog.show();
    }

    /**
     * A two-button notice shown when a published device is tapped. The left button (知道了) only
     * dismisses. The right button (取消发布) runs the same cancel sequence as the release card in
     * onClick, using the publishId captured here. A change to either copy must be matched in the
     * other.
     */
    private void showMsgDialog(String message, String title, boolean cancelable, final String publishId) {
        mMsgTipDialog = new MsgTipDialog(this, message, title, "知道了", "取消发布", 0xff3e95ea, cancelable, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String rentId) {
                dialog.dismiss();
                final String mac = BluetoothUtil.addMacColon(mOrderJson.optString("phoneholdermac").toUpperCase());
                // 获取蓝牙适配器
                BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                mBluetoothAdapter = manager.getAdapter();
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    // 请求取消发布
                    mSupplypubid = publishId;

                    // 是否连接
                    boolean isConnection = isOnline(mac);
                    // An online row takes the direct path with CANCEL_MAC left null. An offline
                    // row starts the countdown-and-reconnect sequence described for the release
                    // card.
                    if (isConnection) {
                        LeProxy.getInstance().send(mac, "xmjlock:false".getBytes(), true);
                        showDialog(getString(R.string.order_details_order_has_cancel_release));
                        cancelRelease(mSupplypubid);
                    } else {
                        CANCEL_MAC = mac;
                        // 断开之前蓝牙链接，等待小魔夹广播一段时间。
                        mIsScanDevice = false;
                        mIsConnection = false;
                        // 是否获取取消发布结果了，true允许蓝牙连接小魔夹
                        mIsCalanceRelease = false;

                        DeviceProvider.mIsLoseAram = true;
                        LeProxy.getInstance().disConnectionAllDevice(OrderDetailsActivity.this);
                        FIRST_TIME_OUT = 5;
                        showDialog("正在连接小魔夹");
                        mHandler.postDelayed(mFirstTimeOutRunnable, 1000);
                        if (!LeProxy.getInstance().isConnected(mac)) {
                            boolean isReType = LeProxy.getInstance().connect(mac, true, false);
                            if (isReType) {
                                LeProxy.getInstance().setDecode(true);
                            }
                        } else {
                            LeProxy.getInstance().disconnect(mac);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    boolean isReType = LeProxy.getInstance().connect(mac, true, false);
                                    if (isReType) {
                                        LeProxy.getInstance().setDecode(true);
                                    }
                                }
                            }, 3 * 1000);
                        }
                    }
                } else {
                    showDialog(getString(R.string.add_device_open_bluetooth_tip));
                    setDialogImage(R.drawable.ic_tip_notice_icon);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                        }
                    }, 1 * 1000);
                }
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Asks for confirmation before renewing. Only the right button (续费) shows the progress dialog
     * and calls continueOrder, and every reply path of continueOrder dismisses that dialog.
     */
    private void showContinueMsgDialog() {
        mMsgTipDialog = new MsgTipDialog(this, "请保证余额充足，续费后扣除相应天数的金额，订单重新开始计费，5天私有，确定续费吗", "信息提示", "取消", "续费",
                0xff3e95ea, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String rentId) {
                dialog.dismiss();
                showDialog("正在续费");
                continueOrder();
            }
        });
        mMsgTipDialog.show();
    }

    // 问题反馈
    private void showOrderProblemDialog(final JSONObject json) {
        // Choice 1 places a support call, choice 2 opens ReportFailureActivity with the order
        // JSON, and any other choice only dismisses. The right button also only dismisses.
        mOrderProblemDialog = new OrderProblemDialog(this, new OrderProblemDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog, int choice) {
                dialog.dismiss();
                if (choice == 1) {
                    // 打电话
                    if (Build.VERSION.SDK_INT >= 23
                            && ActivityCompat.checkSelfPermission(OrderDetailsActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // Both rationale branches send the same request. The answer arrives in
                        // onRequestPermissionsResult, which places the call if it was granted.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(OrderDetailsActivity.this, Manifest.permission.CALL_PHONE)) {
                            ActivityCompat.requestPermissions(OrderDetailsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        } else {
                            ActivityCompat.requestPermissions(OrderDetailsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        }
                    } else {
                        // 拨号：激活系统的拨号组件
                        try {
                            //通过意图调用系统内置的拨号组件
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:000-00000000"));
                            // Reached below API 23 or when CALL_PHONE is already granted. An
                            // exception from startActivity is printed and ignored.
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (choice == 2) {
                    // 故障反馈
                    Intent intent = new Intent(OrderDetailsActivity.this, ReportFailureActivity.class);
                    // The failure report receives a boolean EXTRA_TYPE and the JSON that was
                    // captured when this dialog was created.
                    intent.putExtra("com.dortevex.EXTRA_TYPE", true);
                    intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", json.toString());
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

    // 判断是否存在该设备
    private boolean hasExit(String jid) {
        // True when at least one DeviceMetaData row has this jid. queryCurrentOrder calls it so
        // that it updates the device row only when the row exists.
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
        boolean ret = cursor.moveToFirst();
        cursor.close();
        return ret;
    }

    // 是否连接
    private boolean isOnline(String jid) {
        // A null jid or no matching row gives false; otherwise the first matching row's online
        // column decides, with 1 meaning online. The jid must be in the same upper-case, colon
        // form used for the lookup in onCreate.
        boolean ret = false;
        if (jid != null) {
            // 设备当前连接状态
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
            if (cursor.moveToFirst()) {
                int online = cursor.getInt(cursor.getColumnIndex("online"));
                ret = online == 1;
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * 扫描设备
     *
     * @param enable true 扫描，false关闭扫描
     */
    private void scanLeDevice(boolean enable) {
        // Enabling starts a BLE scan and schedules mScanRunnable SCAN_PERIOD ms later. Disabling
        // removes that runnable and stops the scan. Both need mBluetoothAdapter, which the cancel
        // paths set before any scan starts.
        if (enable) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mHandler.removeCallbacks(mScanRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Scan countdown. TIME_OUT is decremented before the check. Starting from 30, the runs at 1 s
     * to 30 s bring it down to 0 and re-post, and the run at about 31 s reaches −1. The scan is
     * then given up: mIsScanDevice makes mScanRunnable stop scanning on its next run, the device
     * is sent "rent:true" and disconnected, CANCEL_MAC is cleared, and cancelRelease is sent
     * anyway.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            TIME_OUT--;
            if (TIME_OUT < 0) {
                mIsScanDevice = true;
                mHandler.removeCallbacks(this);
                LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                LeProxy.getInstance().disconnect(CANCEL_MAC);
                CANCEL_MAC = null;
                setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
                cancelRelease(mSupplypubid);
            } else {
                mHandler.postDelayed(this, 1000);
                // The remaining seconds show only while no matching device has been seen. Once the
                // scan callback sets mIsConnection, it also removes this runnable.
                if (!mIsConnection) {
                    setDialogMsg("正在搜索小魔夹" + TIME_OUT);
                }
            }
        }
    };

    /**
     * Runs SCAN_PERIOD after each scanLeDevice(true). It stops the scan once mIsScanDevice is set,
     * and otherwise restarts it, which schedules this runnable again.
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
     * Ignores every advertisement except the one from CANCEL_MAC. On a match it marks the device
     * as found and connecting, and stops the scan, the restart runnable and the scan countdown.
     * The connection work moves to the UI thread. After this, no countdown in this class sends
     * cancelRelease, so only a CANCEL_RELEASE broadcast for this MAC finishes the cancel.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (CANCEL_MAC != null && CANCEL_MAC.equalsIgnoreCase(device.getAddress())) {
                mIsScanDevice = true;
                mIsConnection = true;
                scanLeDevice(false);
                mHandler.removeCallbacks(mScanRunnable);
                mHandler.removeCallbacks(mTimeoutRunnable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDialogMsg("正在连接小魔夹");
                        // The connect attempt gets a 10-second timeout. If LeProxy already holds a
                        // link, that link is dropped and reopened after five seconds.
                        LeProxy.getInstance().setConnectionTimeout(10000);
                        // 是否连接
                        boolean isConnection = LeProxy.getInstance().isConnected(CANCEL_MAC);
                        if (!isConnection) {
                            boolean isReType = LeProxy.getInstance().connect(CANCEL_MAC, true, false);
                            if (isReType) {
                                LeProxy.getInstance().setDecode(true);
                            }
                        } else {
                            LeProxy.getInstance().disconnect(CANCEL_MAC);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    boolean isReType = LeProxy.getInstance().connect(CANCEL_MAC, true, false);
                                    if (isReType) {
                                        LeProxy.getInstance().setDecode(true);
                                    }
                                }
                            }, 5 * 1000);
                        }
                    }
                });
            }
        }
    };

    //查询当前订单信息
    private void queryCurrentOrder() {
        // Fetches the user's current order with the user id and token, and ignores network
        // failures. A reply is used only if record is a JSON object and this page still shows a
        // current order, so a reply arriving after an order-change notice is dropped. The record
        // replaces mOrderJson, and the page is redrawn on the UI thread.
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("thenuserid", User.get(this).getUserId());
        requestMap.put("token", User.get(this).getUserToken());
        ServiceApi.queryCurrentOrder(requestMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (!jsonObject.isNull("record") && jsonObject.optJSONObject("record") != null && mIsCurrentOrder) {
                        mOrderJson = jsonObject.optJSONObject("record");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 设备信息
                                initView();
                            }
                        });

                        // If the device row exists, this reply updates it on the callback thread.
                        // share is set true, and password comes from the top-level phoneholderpwd
                        // field rather than from the record. release is true while the order is
                        // published, and pay_type is true for a BALANCE guarantee.
                        String mac = BluetoothUtil.addMacColon(mOrderJson.optString("phoneholdermac").toUpperCase());
                        if (hasExit(mac)) {
                            ContentValues values = new ContentValues();
                            values.put("share", true);
                            values.put("password", jsonObject.optString("phoneholderpwd"));
                            values.put("release", mOrderJson.optString("publishstatus").equalsIgnoreCase("pub"));
                            values.put("pay_type", mOrderJson.optString("guaranteetype").equalsIgnoreCase("BALANCE"));
                            getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mac});
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //取消发布
    private void cancelRelease(String supplypubid) {
        // Asks the server to cancel the publication, sending the publish id, user id and token.
        // Every outcome runs on the UI thread, closes the progress dialog (at once or after one
        // second) and leaves CANCEL_MAC null. The failure outcomes also send "rent:true" to a
        // pending CANCEL_MAC device and disconnect it before showing a toast.
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("supplypubid", supplypubid);
        requestMap.put("supplyuserid", User.get(this).getUserId());
        requestMap.put("token", User.get(this).getUserToken());
        ServiceApi.cancelRelease(requestMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CANCEL_MAC != null) {
                            DeviceProvider.mIsLoseAram = true;
                            LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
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
                            // The countdown is stopped first, so it cannot send a second
                            // cancelRelease after the server has answered.
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            int code = json.optInt("code");
                            if (code == 200) {
                                // 取消发布成功，以后发送连接断开消息，请等待
                                boolean isCon = isOnline(BluetoothUtil.addMacColon(mOrderJson.optString("phoneholdermac").toUpperCase()));
                                // On success, an online device keeps the dialog up one more second
                                // and then shows a success toast. An offline device gets a note
                                // telling the user to connect from the device page.
                                // queryCurrentOrder then reloads the record, so the state text and
                                // the release card's label switch.
                                if (isCon) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            disDialog();
                                            Toast.makeText(getApplication(), R.string.order_details_order_cancel_release_success, Toast.LENGTH_SHORT).show();
                                        }
                                    }, 1000);
                                } else {
                                    disDialog();
                                    String msg = "取消发布成功，如需使用小魔夹请进入操作界面连接小魔夹即可";
                                    showMsgDialog(msg);
                                }
                                // Also cleared on success, so a late CANCEL_RELEASE broadcast for
                                // this device no longer matches and cannot send the request a
                                // second time.
                                CANCEL_MAC = null;
                                queryCurrentOrder();
                            } else {
                                // Any code other than 200 shows the server's message field, after
                                // releasing a pending Bluetooth cancel.
                                if (CANCEL_MAC != null) {
                                    DeviceProvider.mIsLoseAram = true;
                                    LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                                    LeProxy.getInstance().disconnect(CANCEL_MAC);
                                    CANCEL_MAC = null;
                                }
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed is handled like a network failure, differing
                    // only in the toast text.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CANCEL_MAC != null) {
                                DeviceProvider.mIsLoseAram = true;
                                LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                                LeProxy.getInstance().disconnect(CANCEL_MAC);
                                CANCEL_MAC = null;
                            }
                            disDialog();
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            Toast.makeText(getApplication(), R.string.order_details_order_cancel_release_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });
    }

    /**
     * Replaces mOrderJson with the "record" object. If the record is missing, mOrderJson and the
     * views stay as they were. Network failures are ignored.
     */
    private void getOrderOnId(String id) {
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("transferid", id);
        requestMap.put("token", User.get(this).getUserToken());
        ServiceApi.getOrderOnId(requestMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Unlike queryCurrentOrder, the reply is used whatever the page mode, and no
                // device row is touched. mOrderJson is replaced on the callback thread, and only
                // the redraw moves to the UI thread.
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject record = json.optJSONObject("record");
                    if (record == null) {
                        return;
                    }
                    mOrderJson = record;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initView();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 续租接口
    private void continueOrder() {
        // Renews this order by its fixed transferid. Every path closes the progress dialog the
        // caller opened. A network failure or an unparseable reply shows a retry toast. Any parsed
        // reply, success or not, shows its message field in a dialog.
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("transferid", mTransferid);
        requestMap.put("token", User.get(this).getUserToken());
        ServiceApi.continueOrder(requestMap, new Callback() {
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
                            showMsgDialog(json.optString("message"));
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
    }
}
