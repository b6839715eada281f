/*
 * Shows the live state of one holder device and sends it control commands. onCreate resolves the
 * URI of the device's DeviceMetaData row and registers a ContentObserver on it, so every change to
 * that row reruns upDateView, which redraws the battery, charging, output, alarm and lock views.
 * upDateView finishes the screen when the row is missing or marked released. Commands are not
 * echoed back to the UI; the screen changes only when the row changes and upDateView runs again.
 * Connecting runs an LE scan for the jid's address with a 30-second countdown on mHandler, while
 * GPS satellite counts and cellular dBm come from the phone's own LocationManager and
 * TelephonyManager. The outDevice path calls a web service, then sends lock and list-delete
 * commands and deletes the local row.
 */
package com.dortevex.xmj.phoneholder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.activity.NormalNewMainActivity;
import com.dortevex.xmj.activity.NormalNewMainActivity;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.BluetoothControl;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.factory.FactoryBoxActivity;
import com.dortevex.xmj.factory.FactoryBoxMetaData;
import com.dortevex.xmj.factory.FactoryDeviceMetaData;
import com.dortevex.xmj.release.ReleaseActivity;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Test screen for one phone holder, identified by the "com.dortevex.EXTRA_JID" extra, which the
 * scan callback matches against the Bluetooth address. State is read from the DeviceMetaData row
 * for that jid, and commands go to the device as "key:value" text through LeProxy.
 */
public class PhoneHolderM4STestActivity extends BaseActivity implements View.OnClickListener {

    private TextView mClickTipTextView;
    private LinearLayout mBatteryLinearLayout;
    private ImageView mPhoneHolderImageView;
    private ImageView mConnectionImageView;
    private ImageView mGpsImageView;
    private ImageView mBluetoothImageView;
    private ImageView mNbImageView;
    private TextView mNbSignalTextView;
    private TextView mBluetoothSignalTextView;
    private TextView mGpsSignalTextView;
    private RelativeLayout mPhoneRelativeLayout;
    private RelativeLayout mBoxRelativeLayout;
    private ImageView mBatteryImageView;
    private TextView mUsbTextView;
    private TextView mCTextView;
    private TextView mWirelessTextView;
    private ImageView mUsbImageView;
    private ImageView mUsbLightningImageView;
    private ImageView mUsbLightning2ImageView;
    private ImageView mCImageView;
    private ImageView mCLightningImageView;
    private ImageView mCLightning2ImageView;
    private ImageView mWirelessImageView;
    private ImageView mWirelessLightningImageView;
    private ImageView mWirelessLightning2ImageView;
    private TextView mBatteryTextView;
    private TextView mMahTextView;
    private ImageView mDemolitionImageView;
    private ImageView mFallImageView;
    private TextView mBoxNumTextView;
    private CheckBox mUsbDischargeCheckBox;
    private CheckBox mWirelessDischargeCheckBox;
    private ImageView mBatteryLevelImageView;
    private CheckBox mXmjLockCheckBox;
    private CheckBox mOrderCheckBox;
    private Button mOutButton;
    private RelativeLayout mKeyDescRelativeLayout;
    private RelativeLayout mOpenRelativeLayout;
    private RelativeLayout mReleaseRelativeLayout;
    private RelativeLayout mFindRelativeLayout;
    private LinearLayout mUsbLinearLayout;
    private LinearLayout mWirelessLinearLayout;
    /**
     * URI of this device's own DeviceMetaData row, resolved once in onCreate. While it is null,
     * upDateView finishes the activity and the content observer is never registered.
     */
    private Uri mDeviceUri;
    /**
     * Set on the first online update and cleared when the device goes offline, so the GPS polling
     * runnable is posted once per online period rather than on every row change.
     */
    private boolean mIsFirstOnline;
    /**
     * Serial read from the sn column on each update; passed to ReleaseActivity as EXTRA_HOST and
     * written into the factory and box records.
     */
    private String mSn;
    /**
     * Single slot for whichever progress dialog is showing. showConnectionDialog and showMsgDialog
     * both overwrite it, and disConnectionDialog dismisses the one it currently holds.
     */
    private MyProgressDialog mConnectionDialog;
    /**
     * Seconds left in the connect countdown. onConnectionClick sets it to 30 and
     * mConnectionRunnable decrements it. The offline branch of upDateView reads a value of 0 or
     * less as no countdown pending.
     */
    private int mConnectionTimeOut;
    /**
     * Mirror of the row's online column, refreshed by upDateView. The command handlers and the
     * signal displays check it before doing anything.
     */
    private boolean mIsOnline;
    /**
     * Limits the low-battery toast to once per online period. It is cleared in onCreate and again
     * whenever the device goes offline.
     */
    private boolean mIsBatteryTip;
    /**
     * Adapter stored by onConnectionClick. Scan start and stop do nothing until it is set, which
     * is why onDestroy can call stopBluetoothScan without checking first.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by the broadcast receiver from inway messages: value 1 sets it true, value 2 sets it
     * false, and any other value leaves it unchanged.
     */
    private boolean mIsTypeC;
    /**
     * Device key taken from the intent extra. It is the row filter and the LeProxy target, and the
     * scan callback compares it with the Bluetooth address.
     */
    private String mJid;
    private ImageView mChargeImageView;
    private int mCurrentBattery;
    /**
     * Charging bucket currently shown: 0, 10, and so on up to 100. The value -1 means no charging
     * image is loaded, so the next charging update always loads a fresh drawable.
     */
    private int mLastButtery = -1;
    /**
     * Running frame animation of the charge image. It is stopped and replaced whenever the bucket
     * changes, and set to null when charging ends or the device goes offline.
     */
    private AnimationDrawable mChargeAnimation;
    private LocationManager mLocationManager;
    private PhoneStateListener mSignalListener;
    private LinearLayout mChargeLightningLinearLayout;
    /**
     * Pattern has no year; it produces the text stored in the out_time column by upOutDeviceDB.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
    /**
     * Main-thread handler that carries the connect countdown and the delayed list:del step of the
     * outDevice flow.
     */
    private Handler mHandler = new Handler();
    /**
     * Handles what == 1 messages from gpsStatusListener and writes the satellite count into the
     * GPS text, so a count of 7 shows "7pcs". The same handler also carries the three-minute
     * mGpsRunnable.
     */
    private Handler mGPSHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String gps = msg.getData().getString("gps");
                    mGpsSignalTextView.setText(gps + "pcs");
                    break;
            }
        }
    };

    /**
     * Reruns upDateView whenever the device row changes. It is registered without descendants, so
     * only notifications for that exact row URI reach it.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDateView();
        }
    };
    /**
     * Box id, box serial and the box's device count, used by addXMJToBox and upOutDeviceDB;
     * upOutDeviceDB writes mXMJNum plus one back to the box row.
     */
    private String mBoxId;
    private String mBoxSn;
    private int mXMJNum;
    private ImageView mChargeLightningImageView;
    private ImageView mChargeLightning2ImageView;
    /**
     * Mirror of the unlock column. False means the order lock is on, and while it is false
     * mXmjLockListener refuses changes.
     */
    private boolean mUnlock;
    private TextView mAntiloseTextView;
    private ImageView mAntiloseImageView;
    /**
     * Current flymod and antilose states from the row. The fly click sends the negation of mIsFly
     * to toggle it.
     */
    private boolean mIsFly;
    private boolean mIsAntilose;
    private ImageView mFlyImageView;
    private TextView mFlyTextView;
    /**
     * Mirror of the xmj_lock column. mXmjLockListener restores the checkbox to this value when it
     * refuses a change.
     */
    private boolean mXMJLoxk;

    /**
     * Order matters here. Views are bound before upDateView writes to them. The row URI is
     * resolved before upDateView checks it, since a null URI finishes the screen. sync:mrs is sent
     * only if that first update found the device online.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.phone_holder_title);
        setContentView(R.layout.activity_phone_holder_m4s_test);
        setRightButtonResource(R.drawable.ic_phone_holder_menu_icon);

        // The same value serves as the device key in queries and, in the scan callback, as the
        // Bluetooth address to match.
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");

        NormalNewMainActivity.mAddMac = null;
        NormalNewMainActivity.mAddMac = null;

        mIsBatteryTip = false;

        initView();

        // Only the first matching row is used. Its _id is appended to the content URI, so later
        // queries and the observer target that single row.
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);

        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
        }
        cursor.close();
        // Cleared so the first online update posts the GPS runnable.
        mIsFirstOnline = false;

        // Both the cellular signal listener and the satellite status listener start before the
        // first update; each shows a reading only while mIsOnline is true.
        getNetDBM(this);

        getGPSNumber();

        upDateView();

        // mIsOnline here is the value the preceding upDateView call just read from the row.
        if (mIsOnline) {
            LeProxy.getInstance().send(mJid, "sync:mrs".getBytes(), true);
        }

        if (mDeviceUri != null) {
            getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
        }

        // The receiver handles only this action, and it ignores intents whose address extra
        // differs from mJid.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(".LeProxy.ACTION_OPEN_LOCK");
        registerReceiver(mBluetoothReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Teardown is split into two try blocks. The first releases the scan, dialog, handler
     * callbacks, receiver, observer and listeners; an exception there skips its remaining steps.
     * The second always runs and, when MyApplication.IS_AUTO_CONNECTION is set, turns off LeProxy
     * auto-connect for this jid and restarts the application service connection that
     * onConnectionClick stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            stopBluetoothScan();
            disConnectionDialog();
            mHandler.removeCallbacks(mConnectionRunnable);
            mGPSHandler.removeCallbacks(mGpsRunnable);
            unregisterReceiver(mBluetoothReceiver);
            getContentResolver().unregisterContentObserver(mDevicesObserver);
            // The location listeners are removed only when a LocationManager was obtained in
            // getGPSNumber.
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(locationListener);
                mLocationManager.removeGpsStatusListener(gpsStatusListener);
            }
            // mSignalListener is set only when the telephony service existed at registration, so
            // this unregisters exactly what getNetDBM registered.
            if (mSignalListener != null) {
                TelephonyManager telMag = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (telMag != null) {
                    telMag.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (MyApplication.IS_AUTO_CONNECTION) {
                LeProxy.getInstance().setAutoConnect(mJid, false);
                BluetoothControl.getInstance().getApplicationService().startConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The toolbar button opens the settings screen for the same jid.
     */
    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        Intent intent = new Intent(this, PhoneHolderSettingActivity.class);
        intent.putExtra("com.dortevex.EXTRA_JID", mJid);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the main buttons. Each device command first checks mIsOnline and shows the
        // offline toast instead of sending.
        switch (v.getId()) {
            //点击连接
            case R.id.connectionImageView:
                // The connection icon reacts only while offline; upDateView hides it once the
                // device is online.
                if (!mIsOnline) {
                    onConnectionClick();
                }
                break;
            //点击查找
            case R.id.findRelativeLayout:
                // The find screen is refused while the row's release column is 1.
                if (hasRelease()) {
                    Toast.makeText(getApplication(), R.string.phone_holder_release_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent findIntent = new Intent(this, PhoneHolderFindActivity.class);
                findIntent.putExtra("com.dortevex.EXTRA_JID", mJid);
                startActivity(findIntent);
                break;
            //点击解绑
            case R.id.releaseRelativeLayout:
                // The release screen receives the serial as EXTRA_HOST together with the
                // keep-alive flag.
                Intent releaseIntent = new Intent(this, ReleaseActivity.class);
                releaseIntent.putExtra("com.dortevex.EXTRA_JID", mJid);
                releaseIntent.putExtra("com.dortevex.EXTRA_HOST", mSn);
                releaseIntent.putExtra("com.dortevex.life.intent.KEEP_ALIVE", true);
                startActivity(releaseIntent);
                break;
            case R.id.openRelativeLayout:
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                //点击弹出
                sendMessage("clip:true");
                break;
            case R.id.keyDescRelativeLayout:
                //点击关于按键
                startActivity(new Intent(this, PhoneHolderM4SKeyActivity.class));
                break;
            case R.id.outButton:
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The progress dialog stays up until outDevice's callback dismisses it on success,
                // on a server error or on a failure.
                showMsgDialog("恢复出厂设置");
                //点击出厂
                outDevice();
                break;
            case R.id.flyImageView:
                //点击飞行模式
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sends the opposite of the stored state: with flymod 0 in the row this sends
                // "flymod:true". The icon changes only after the row updates.
                sendMessage("flymod:" + !mIsFly);
                break;
            case R.id.boxRelativeLayout:
                // Opens the box screen without passing the jid.
                startActivity(new Intent(this, FactoryBoxActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Binds every view and attaches listeners, so it must run before upDateView. The four
     * checkboxes get their own listeners so each one can build its command from its own checked
     * state.
     */
    private void initView() {
        mPhoneHolderImageView = (ImageView) findViewById(R.id.phoneHolderImageView);
        mConnectionImageView = (ImageView) findViewById(R.id.connectionImageView);
        mGpsImageView = (ImageView) findViewById(R.id.gpsImageView);
        mBluetoothImageView = (ImageView) findViewById(R.id.bluetoothImageView);
        mNbImageView = (ImageView) findViewById(R.id.nbImageView);
        mPhoneRelativeLayout = (RelativeLayout) findViewById(R.id.phoneRelativeLayout);
        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
        mUsbTextView = (TextView) findViewById(R.id.usbTextView);
        mCTextView = (TextView) findViewById(R.id.cTextView);
        mWirelessTextView = (TextView) findViewById(R.id.wirelessTextView);
        mUsbLightningImageView = (ImageView) findViewById(R.id.usbLightningImageView);
        mUsbLightning2ImageView = (ImageView) findViewById(R.id.usbLightning2ImageView);
        mUsbImageView = (ImageView) findViewById(R.id.usbImageView);
        mCLightningImageView = (ImageView) findViewById(R.id.cLightningImageView);
        mCLightning2ImageView = (ImageView) findViewById(R.id.cLightning2ImageView);
        mCImageView = (ImageView) findViewById(R.id.cImageView);
        mWirelessLightningImageView = (ImageView) findViewById(R.id.wirelessLightningImageView);
        mWirelessLightning2ImageView = (ImageView) findViewById(R.id.wirelessLightning2ImageView);
        mWirelessImageView = (ImageView) findViewById(R.id.wirelessImageView);
        mBatteryLinearLayout = (LinearLayout) findViewById(R.id.batteryLinearLayout);
        mChargeImageView = (ImageView) findViewById(R.id.chargeImageView);
        mBatteryLevelImageView = (ImageView) findViewById(R.id.batteryLevelImageView);
        mClickTipTextView = (TextView) findViewById(R.id.clickTipTextView);
        mKeyDescRelativeLayout = (RelativeLayout) findViewById(R.id.keyDescRelativeLayout);
        mUsbLinearLayout = (LinearLayout) findViewById(R.id.usbLinearLayout);
        mWirelessLinearLayout = (LinearLayout) findViewById(R.id.wirelessLinearLayout);
        mChargeLightningLinearLayout = (LinearLayout) findViewById(R.id.chargeLightningLinearLayout);
        mChargeLightningImageView = (ImageView) findViewById(R.id.chargeLightningImageView);
        mChargeLightning2ImageView = (ImageView) findViewById(R.id.chargeLightning2ImageView);
        mAntiloseImageView = (ImageView) findViewById(R.id.antiloseImageView);
        mAntiloseTextView = (TextView) findViewById(R.id.antiloseTextView);
        mFlyImageView = (ImageView) findViewById(R.id.flyImageView);
        mFlyTextView = (TextView) findViewById(R.id.flyTextView);

        mGpsSignalTextView = (TextView) findViewById(R.id.gpsSignalTextView);
        mBluetoothSignalTextView = (TextView) findViewById(R.id.bluetoothSignalTextView);
        mNbSignalTextView = (TextView) findViewById(R.id.nbSignalTextView);

        mBatteryTextView = (TextView) findViewById(R.id.batteryTextView);
        mMahTextView = (TextView) findViewById(R.id.mahTextView);
        mDemolitionImageView = (ImageView) findViewById(R.id.demolitionImageView);
        mFallImageView = (ImageView) findViewById(R.id.fallImageView);
        mBoxRelativeLayout = (RelativeLayout) findViewById(R.id.boxRelativeLayout);
        mBoxNumTextView = (TextView) findViewById(R.id.boxNumTextView);
        mUsbDischargeCheckBox = (CheckBox) findViewById(R.id.usbDischargeCheckBox);
        mWirelessDischargeCheckBox = (CheckBox) findViewById(R.id.wirelessDischargeCheckBox);
        mXmjLockCheckBox = (CheckBox) findViewById(R.id.xmjLockCheckBox);
        mOrderCheckBox = (CheckBox) findViewById(R.id.orderCheckBox);

        mOpenRelativeLayout = (RelativeLayout) findViewById(R.id.openRelativeLayout);
        mReleaseRelativeLayout = (RelativeLayout) findViewById(R.id.releaseRelativeLayout);
        mFindRelativeLayout = (RelativeLayout) findViewById(R.id.findRelativeLayout);
        mOutButton = (Button) findViewById(R.id.outButton);

        mDemolitionImageView.setOnClickListener(this);
        mFlyImageView.setOnClickListener(this);
        mFallImageView.setOnClickListener(this);
        mFindRelativeLayout.setOnClickListener(this);
        mConnectionImageView.setOnClickListener(this);
        mOpenRelativeLayout.setOnClickListener(this);
        mKeyDescRelativeLayout.setOnClickListener(this);
        mReleaseRelativeLayout.setOnClickListener(this);
        mOutButton.setOnClickListener(this);
        mBoxRelativeLayout.setOnClickListener(this);
        mUsbDischargeCheckBox.setOnClickListener(mDischargeCheckBoxListener);
        mWirelessDischargeCheckBox.setOnClickListener(mWirelessDischargeCheckBoxListener);
        mXmjLockCheckBox.setOnClickListener(mXmjLockListener);
        mOrderCheckBox.setOnClickListener(mOrderLockListener);

        // Loads the default charging animation and keeps its AnimationDrawable. It is not started
        // here; upDateView starts one only after choosing a bucket below 100.
        mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation);
        mChargeAnimation = (AnimationDrawable) mChargeImageView.getDrawable();
    }

    /**
     * Rereads the whole device row and redraws the screen; it is called from onCreate and from
     * mDevicesObserver. A null URI, a missing row or a release value of 1 finishes the activity.
     * An exception anywhere in the body is logged, and the steps after it are skipped.
     */
    private void upDateView() {
        if (mDeviceUri == null) {
            finish();
            return;
        }
        try {
            Cursor cursor = getContentResolver().query(mDeviceUri, null, null, null, null);

            if (cursor.moveToFirst()) {
                // The battery views are filled before the online check, and the offline branch
                // hides this layout again.
                mBatteryLinearLayout.setVisibility(View.VISIBLE);
                mSn = cursor.getString(cursor.getColumnIndex("sn"));
                mIsOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int battery = cursor.getInt(cursor.getColumnIndex("battery"));
                mBatteryTextView.setText(battery + "%");
                mBatteryLevelImageView.setImageLevel(battery);
                // Capacity is scaled from 6700 mAh with integer arithmetic, so battery 45 gives 45
                // * 6700 / 100 = 3015mAh.
                mMahTextView.setText((battery * 6700) / 100 + "mAh");
                boolean isRelease = cursor.getInt(cursor.getColumnIndex("release")) == 1;
                // The release entry is hidden on every update.
                mReleaseRelativeLayout.setVisibility(View.GONE);

                if (mIsOnline) {
                    // Once online, the connect countdown and its dialog are cancelled, because the
                    // connection attempt has succeeded.
                    mHandler.removeCallbacks(mConnectionRunnable);
                    disConnectionDialog();

                    try {
                        // Posts the GPS runnable only on the first online update of each online
                        // period. The removeCallbacks before the post keeps a single instance
                        // queued.
                        if (!mIsFirstOnline) {
                            mIsFirstOnline = true;
                            mGPSHandler.removeCallbacks(mGpsRunnable);
                            mGPSHandler.post(mGpsRunnable);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mConnectionImageView.setVisibility(View.GONE);
                    mClickTipTextView.setVisibility(View.GONE);
                    mGpsImageView.setBackgroundResource(R.drawable.ic_phone_holder_gps_on);
                    mBluetoothImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_open);
                    mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_open);

                    //是否在usb
                    boolean isUSBDevice = cursor.getInt(cursor.getColumnIndex("charg2")) == 1 ? true : false;
                    //是否在无线
                    boolean isWirelessDevice = cursor.getInt(cursor.getColumnIndex("charg1")) == 1 ? true : false;

                    // The plain holder image shows when neither charg2 (USB) nor charg1 (wireless)
                    // is 1; the phone layout replaces it when either one is. The two discharge
                    // checkboxes mirror the same columns.
                    mPhoneHolderImageView.setVisibility(isUSBDevice || isWirelessDevice ? View.GONE : View.VISIBLE);

                    mPhoneRelativeLayout.setVisibility(isUSBDevice || isWirelessDevice ? View.VISIBLE : View.GONE);


                    mUsbDischargeCheckBox.setChecked(isUSBDevice);

                    // INVISIBLE keeps the view's space, so the row does not shift when one path
                    // turns off.
                    mUsbLinearLayout.setVisibility(isUSBDevice ? View.VISIBLE : View.INVISIBLE);

                    mUsbTextView.setVisibility(isUSBDevice ? View.VISIBLE : View.INVISIBLE);

                    mWirelessDischargeCheckBox.setChecked(isWirelessDevice);

                    mWirelessLinearLayout.setVisibility(isWirelessDevice ? View.VISIBLE : View.INVISIBLE);

                    mWirelessTextView.setVisibility(isWirelessDevice ? View.VISIBLE : View.INVISIBLE);

                    mCurrentBattery = battery;
                    // The toast fires once when battery falls below 2 percent, that is at 0 or 1.
                    if (mCurrentBattery < 2 && !mIsBatteryTip) {
                        mIsBatteryTip = true;
                        Toast.makeText(getApplication(), R.string.phone_holder_power_low, Toast.LENGTH_SHORT).show();
                    }

                    mBatteryTextView.setText(battery + "%");
                    mBatteryLevelImageView.setImageLevel(battery);

                    // The rssi column is shown as text with a db suffix.
                    String signal = cursor.getString(cursor.getColumnIndex("rssi"));
                    mBluetoothSignalTextView.setText(signal + "db");

                    String netSignal = cursor.getString(cursor.getColumnIndex("nbrssi"));

                    try {
                        int gpsSignal = cursor.getInt(cursor.getColumnIndex("gpsrssi"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Output gear text. Null, "null" or empty becomes "0v", so the comparisons
                    // below never see null. Only "9v" or "12v", ignoring case, count as high, and
                    // high shows the second lightning icon on each active output.
                    String outGeat = cursor.getString(cursor.getColumnIndex("outgeat"));

                    if(outGeat == null || outGeat.equalsIgnoreCase("null") || outGeat.equalsIgnoreCase("")){
                        outGeat = "0v";
                    }

                    boolean isBig = false;

                    if(outGeat.equalsIgnoreCase("9v") || outGeat.equalsIgnoreCase("12v")){
                        isBig = true;
                    }

                    // outway1, outway2 and outway3 drive the wireless, USB and C outputs. A value
                    // of 1 shows the first lightning icon, the open icon and text colour
                    // 0xff3fb72f; any other value gives the off icon and opaque white text. The
                    // second lightning icon needs both the output on and a high gear.
                    boolean outWay1 = cursor.getInt(cursor.getColumnIndex("outway1")) == 1 ? true : false;
                    mWirelessLightningImageView.setVisibility(outWay1 ? View.VISIBLE : View.INVISIBLE);
                    mWirelessLightning2ImageView.setVisibility(outWay1 && isBig == true ? View.VISIBLE : View.INVISIBLE);
                    mWirelessImageView.setBackgroundResource(outWay1 ? R.drawable.ic_phone_holder_wireless_open : R.drawable.ic_phone_holder_wireless_off);
                    mWirelessTextView.setTextColor(outWay1 ? 0xff3fb72f : 0xffffffff);

                    boolean outWay2 = cursor.getInt(cursor.getColumnIndex("outway2")) == 1 ? true : false;
                    mUsbLightningImageView.setVisibility(outWay2 ? View.VISIBLE : View.INVISIBLE);
                    mUsbLightning2ImageView.setVisibility(outWay2 && isBig == true ? View.VISIBLE : View.INVISIBLE);
                    mUsbImageView.setBackgroundResource(outWay2 ? R.drawable.ic_phone_holder_usb_open : R.drawable.ic_phone_holder_usb_off);
                    mUsbTextView.setTextColor(outWay2 ? 0xff3fb72f : 0xffffffff);

                    boolean outWay3 = cursor.getInt(cursor.getColumnIndex("outway3")) == 1 ? true : false;
                    mCLightningImageView.setVisibility(outWay3 ? View.VISIBLE : View.INVISIBLE);
                    mCLightning2ImageView.setVisibility(outWay3 && isBig == true ? View.VISIBLE : View.INVISIBLE);
                    mCImageView.setBackgroundResource(outWay3 ? R.drawable.ic_phone_holder_c_open : R.drawable.ic_phone_holder_c_off);
                    mCTextView.setTextColor(outWay3 ? 0xff3fb72f : 0xffffffff);

                    int mrsErr = cursor.getInt(cursor.getColumnIndex("mrserr"));

                    // Two alarm icons are set first from the mrserr code (1 for demolition, 2 for
                    // fall) and then from the demolition and fall columns, in that order.
                    boolean isDemolition = cursor.getInt(cursor.getColumnIndex("demolition")) == 1;

                    boolean isFall = cursor.getInt(cursor.getColumnIndex("fall")) == 1;

                    if (mrsErr == 1) {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_open);
                    } else if (mrsErr == 2) {
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_open);
                    } else {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_off);
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_off);
                    }

                    if (isDemolition) {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_open);
                    } else {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_off);
                    }

                    if (isFall) {
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_open);
                    } else {
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_off);
                    }

                    // The flag defaults to true before the read, so if the unlock column cannot be
                    // read the order lock counts as off. The order checkbox is checked when unlock
                    // is not 1.
                    try {
                        mUnlock = true;
                        mUnlock = cursor.getInt(cursor.getColumnIndex("unlock")) == 1 ? true : false;
                        mOrderCheckBox.setChecked(!mUnlock);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // If the xmj_lock column cannot be read, the flag stays false and the checkbox
                    // keeps its previous state.
                    try {
                        mXMJLoxk = false;
                        mXMJLoxk = cursor.getInt(cursor.getColumnIndex("xmj_lock")) == 1 ? true : false;
                        mXmjLockCheckBox.setChecked(mXMJLoxk);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // The fly and antilose states are each shown as an icon plus the word open or
                    // off.
                    mIsFly = cursor.getInt(cursor.getColumnIndex("flymod")) == 1 ? true : false;
                    mFlyImageView.setBackgroundResource(mIsFly ? R.drawable.ic_phone_holder_fly_open : R.drawable.ic_phone_holder_fly_off);
                    mFlyTextView.setText(mIsFly ? "open" : "off");

                    mIsAntilose = cursor.getInt(cursor.getColumnIndex("antilose")) == 1 ? true : false;
                    mAntiloseImageView.setBackgroundResource(mIsAntilose ? R.drawable.ic_phone_holder_antilose_open : R.drawable.ic_phone_holder_antilose_off);
                    mAntiloseTextView.setText(mIsAntilose ? "open" : "off");

                    boolean inCharg = cursor.getInt(cursor.getColumnIndex("incharg")) == 1 ? true : false;

                    // invot is input voltage text. Any non-null value other than "0v" shows the
                    // charging view; null or "0v" takes the else branch.
                    String invot = cursor.getString(cursor.getColumnIndex("invot"));

                    // Battery is rounded down to a multiple of ten. For example 47 gives 40, 90 to
                    // 99 give 90, exactly 100 gives 100, and anything below 10, including
                    // negatives, gives 0.
                    if(invot != null && !invot.equalsIgnoreCase("0v")){
                        mChargeLightningLinearLayout.setVisibility(View.VISIBLE);
                        int currentbattery = 0;
                        if(battery == 100){
                            currentbattery = 100;
                        }else{
                            if(battery >= 90){
                                currentbattery = 90;
                            }else{
                                if(battery >= 80){
                                    currentbattery = 80;
                                }else{
                                    if(battery >= 70){
                                        currentbattery = 70;
                                    }else{
                                        if(battery >= 60){
                                            currentbattery = 60;
                                        }else{
                                            if(battery >= 50){
                                                currentbattery = 50;
                                            }else{
                                                if(battery >= 40){
                                                    currentbattery = 40;
                                                }else{
                                                    if(battery >= 30){
                                                        currentbattery = 30;
                                                    }else{
                                                        if(battery >= 20){
                                                            currentbattery = 20;
                                                        }else{
                                                            if(battery >= 10){
                                                                currentbattery = 10;
                                                            }else{
                                                             currentbattery = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The drawable is reloaded only when the bucket changes, so repeated row
                        // updates at the same level do not restart the animation. A stored value
                        // of -1 forces the first load.
                        if(mLastButtery != currentbattery){
                            mLastButtery = currentbattery;

                            // The old animation is stopped before its drawable is replaced.
                            if (mChargeAnimation != null) {
                                mChargeAnimation.stop();
                            }

                            switch (mLastButtery){
                                case 0:
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation);
                                    break;
                                case 10:
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation_10);
                                    break;
                                case 20:
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation_20);
                                    break;
                                case 30:
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation_30);
                                    break;
                                case 40:
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation_40);
                                    break;
                                case 50:
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation_50);
                                    break;
                                case 60:
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation_60);
                                    break;
                                case 70:
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation_70);
                                    break;
                                case 80:
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation_80);
                                    break;
                                case 90:
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation_90);
                                    break;
                                // At 100 the static level drawable is shown, with its level set to
                                // the battery value, so no animation is started.
                                case 100:
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_battery_left_level);
                                    mChargeImageView.setImageLevel(battery);
                                    break;
                            }

                            // Buckets below 100 use animation drawables, so the new drawable is
                            // cast and started. The cast requires every one of those resources to
                            // be an AnimationDrawable.
                            if(mLastButtery < 100){
                                mChargeAnimation = (AnimationDrawable) mChargeImageView.getDrawable();
                                mChargeAnimation.start();
                            }

                            String ingeat = cursor.getString(cursor.getColumnIndex("ingeat"));
                        }

                        // A 9v or 12v input shows the second charging lightning icon.
                        if(invot.equalsIgnoreCase("9v") || invot.equalsIgnoreCase("12v")){
                            mChargeLightning2ImageView.setVisibility(View.VISIBLE);
                        }else{
                            mChargeLightning2ImageView.setVisibility(View.GONE);
                        }

                    }else{
                        // Not charging: the bucket is reset so the next charging update reloads,
                        // the animation is dropped, and the static battery level is shown.
                        mLastButtery = -1;
                        if (mChargeAnimation != null) {
                            mChargeAnimation.stop();
                            mChargeAnimation = null;
                        }
                        mChargeImageView.setImageResource(R.drawable.ic_phone_holder_battery_left_level);
                        mChargeImageView.setImageLevel(battery);
                        mChargeLightningLinearLayout.setVisibility(View.GONE);
                    }

                } else {
                    // Offline: GPS polling stops and the readings, alarms and checkboxes are
                    // cleared. The countdown is cancelled only if it has already run out, so a
                    // connection attempt in progress keeps counting while the row still says
                    // offline.
                    mIsFirstOnline = false;

                    mGPSHandler.removeCallbacks(mGpsRunnable);

                    if (mConnectionTimeOut <= 0) {
                        mHandler.removeCallbacks(mConnectionRunnable);
                    }

                    mPhoneHolderImageView.setVisibility(View.VISIBLE);
                    mConnectionImageView.setVisibility(View.VISIBLE);
                    mClickTipTextView.setVisibility(View.VISIBLE);
                    mGpsImageView.setBackgroundResource(R.drawable.ic_phone_holder_gps_off);
                    mBluetoothImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_off);
                    mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_off);

                    mBluetoothSignalTextView.setText("");
                    mNbSignalTextView.setText("");
                    mGpsSignalTextView.setText("");

                    mPhoneRelativeLayout.setVisibility(View.GONE);
                    mChargeLightningLinearLayout.setVisibility(View.GONE);

                    mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_off);
                    mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_off);
                    mFlyImageView.setBackgroundResource(R.drawable.ic_phone_holder_fly_false_icon);

                    mUsbDischargeCheckBox.setChecked(false);
                    mWirelessDischargeCheckBox.setChecked(false);

                    mBatteryLinearLayout.setVisibility(View.GONE);
                    // Level 50 leaves the hidden battery gauge at a middle value.
                    mBatteryLevelImageView.setImageLevel(50);

                    // Re-arms the low-battery toast for the next online period.
                    mIsBatteryTip = false;

                    if (mChargeAnimation != null) {
                        mChargeAnimation.stop();
                        mChargeAnimation = null;
                    }

                    mLastButtery = -1;
                }

                // Release is checked after drawing, so a released device closes the screen on this
                // same update.
                if (isRelease) {
                    finish();
                }
            } else {
                // No row behind the URI also closes the screen.
                finish();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendMessage(String msg) {
        try {
            // Commands go out as the text's default-charset bytes to this jid. Any exception from
            // LeProxy is logged rather than shown.
            LeProxy.getInstance().send(mJid, msg.getBytes(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasRelease() {
        // Reads release fresh from the row rather than relying on upDateView. A missing row
        // returns false. It needs mDeviceUri to be set.
        Cursor cursor = getContentResolver().query(mDeviceUri, null, null, null, null);
        boolean release = false;
        if (cursor.moveToFirst()) {
            release = cursor.getInt(cursor.getColumnIndex("release")) == 1;
        }

        cursor.close();

        return release;
    }

    /**
     * 点击连接
     */
    private void onConnectionClick() {
        // Starts a manual connection. It requires Bluetooth to be on and the row not released. It
        // drops every LeProxy connection and, when auto-connection is enabled, stops the
        // application service's devices and scan. It then scans for mJid and starts a 30-second
        // countdown.
        if (mIsOnline) {
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        NormalNewMainActivity.mAddMac = null;
        NormalNewMainActivity.mAddMac = null;

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            try {
                mBluetoothAdapter = bluetoothAdapter;

                if (hasRelease()) {
                    Toast.makeText(getApplication(), R.string.phone_holder_release_tip, Toast.LENGTH_SHORT).show();
                    return;
                }

                DeviceProvider.mIsLoseAram = true;

                LeProxy.getInstance().disConnectionAllDevice(this);

                if (MyApplication.IS_AUTO_CONNECTION) {
                    BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                    BluetoothControl.getInstance().getApplicationService().stopScan();
                }

                // Scan, dialog and countdown start together; mLeScanCallback ends the scan on a
                // match, and mConnectionRunnable ends it on timeout.
                startBluetoothScan();

                showConnectionDialog();
                // The countdown is 30 one-second ticks, the first after 1000 ms. Success is
                // detected in upDateView, which removes the runnable once the row turns online.
                mConnectionTimeOut = 30;
                mHandler.postDelayed(mConnectionRunnable, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplication(), R.string.phone_holder_open_bluetooth, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 开始扫描
     */
    private void startBluetoothScan() {
        if (mBluetoothAdapter != null) {
            // Uses the legacy startLeScan API with mLeScanCallback, which does its own address
            // filtering.
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * 停止扫描
     */
    private void stopBluetoothScan() {
        if (mBluetoothAdapter != null) {
            // Stops the same callback instance that startBluetoothScan registered.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * 显示连接对话框
     */
    private void showConnectionDialog() {
        mConnectionDialog = MyProgressDialog.show(this);
        // The dialog is kept in mConnectionDialog so the countdown, upDateView and onDestroy can
        // dismiss it.
        mConnectionDialog.setMessage(getString(R.string.phone_holder_connection_tip));
    }

    private void showConnectionDialog(String msg) {
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage(msg);
    }

    /**
     * 关闭连接对话框
     */
    private void disConnectionDialog() {
        // Does nothing when no dialog exists or it is already closed, so every callback path can
        // call it.
        if (mConnectionDialog != null && mConnectionDialog.isShowing()) {
            mConnectionDialog.dismiss();
        }
    }

    private void showMsgDialog(String msg) {
        // Used before the outDevice request. The new dialog takes the single mConnectionDialog
        // slot.
        mConnectionDialog = null;
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage(msg);
    }

    /**
     * 断开设备
     */
    private void disConnectionDevice() {
        // Disconnects every stored device except this one; jids are compared ignoring case.
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            String jid = cursor.getString(cursor.getColumnIndex("jid"));
            if (!jid.equalsIgnoreCase(mJid)) {
                LeProxy.getInstance().disconnect(jid);
            }
        }
        cursor.close();
    }

    /**
     * 连接倒计时
     */
    private Runnable mConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick reposts itself one second later. At zero it stops the scan, closes the
            // dialog, disables auto-connect and disconnects mJid, then shows the failure toast.
            // Starting from 30, that toast comes about 31 seconds after the click.
            if (mConnectionTimeOut > 0) {
                mConnectionTimeOut--;
                mHandler.postDelayed(this, 1000);
            } else {
                try {
                    stopBluetoothScan();
                    disConnectionDialog();
                    mHandler.removeCallbacks(this);
                    LeProxy.getInstance().setAutoConnect(mJid, false);
                    LeProxy.getInstance().disconnect(mJid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplication(), R.string.phone_holder_connection_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Runnable mGpsRunnable = new Runnable() {
        @Override
        public void run() {
            // Each cycle adds the status listener and requests GPS fixes at 1000 ms and 1 m.
            // gpsStatusListener removes the location updates after its next event, so each cycle
            // yields a short burst of readings.
            if (mLocationManager != null) {
                mLocationManager.addGpsStatusListener(gpsStatusListener);
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
            }
            // 180000 ms is three minutes. The runnable keeps rescheduling itself until upDateView
            // sees the device offline or onDestroy removes it.
            mGPSHandler.postDelayed(this, 180000L);
        }
    };

    /**
     * getDbm is looked up by reflection on SignalStrength; if it is absent or the call fails,
     * "0db" is shown. Results are posted to the UI thread, and "0db" is shown whenever the device
     * is offline. The listener is stored only when the telephony service exists, and onDestroy
     * relies on that to unregister it.
     */
    private void getNetDBM(Context context) {
        TelephonyManager telMag = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener listener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                try {
                    Method method = signalStrength.getClass().getMethod("getDbm");
                    // invoke returns a boxed Integer, which the int cast unboxes.
                    final int dm = (int) method.invoke(signalStrength);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsOnline) {
                                mNbSignalTextView.setText(dm + "db");
                            } else {
                                mNbSignalTextView.setText("0db");
                            }
                        }
                    });
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNbSignalTextView.setText("0db");
                        }
                    });
                }

            }
        };
        if (telMag != null) {
            mSignalListener = listener;
            telMag.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    /**
     * Stores the LocationManager even when the GPS provider is off, so mGpsRunnable can still
     * request updates later. The status listener is added here only when GPS is enabled.
     */
    private void getGPSNumber() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        mLocationManager.addGpsStatusListener(gpsStatusListener);
    }

    /**
     * gps扫描结果监听
     */
    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // Any event other than satellite status, such as start, stop or first fix, shows 0
            // satellites while online and removes the location updates.
            if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                try {
                    if (mIsOnline) {
                        Message message = new Message();
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("gps", "0");
                        message.setData(bundle);
                        mGPSHandler.sendMessage(message);
                    }
                    mLocationManager.removeUpdates(locationListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Counts satellites with a nonzero signal-to-noise ratio, and the loop also
                    // stops once the count passes getMaxSatellites. The count is sent to
                    // mGPSHandler as a string, so five nonzero satellites display "5pcs".
                    GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);
                    int maxSatellites = gpsStatus.getMaxSatellites();
                    Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                    int count = 0;
                    while (iters.hasNext() && count <= maxSatellites) {
                        GpsSatellite gpsSatellite = iters.next();
                        //只统计信噪比不为0的卫星
                        if (gpsSatellite.getSnr() != 0) {
                            count++;
                        }
                    }
                    if (mIsOnline) {
                        Message message = new Message();
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("gps", count + "");
                        message.setData(bundle);
                        mGPSHandler.sendMessage(message);
                    }
                    mLocationManager.removeUpdates(locationListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 位置监听回调
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The fix itself is not read; receiving one just removes the updates.
            mLocationManager.removeUpdates(locationListener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Filters by address, then splits EXTRA_DATA at ':' into a key and a value, so "inway:1" gives
     * key inway and value 1. Only inway changes state. A missing extra or a non-numeric value
     * throws inside the try and is only logged.
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if (mJid == null || address == null || !address.equalsIgnoreCase(mJid)) {
                return;
            }

            switch (intent.getAction()) {
                case ".LeProxy.ACTION_OPEN_LOCK":
                    try {
                        String values[] = intent.getStringExtra(".LeProxy.EXTRA_DATA").split(":");
                        switch (values[0]) {
                            case "ingeat":
                                break;
                            case "inway":
                                int type = Integer.valueOf(values[1]);
                                switch (type) {
                                    case 1:
                                        mIsTypeC = true;
                                        break;
                                    case 2:
                                        mIsTypeC = false;
                                        break;
                                }
                                break;
                            case "incharg":
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * CompoundButton toggles before it calls its click listener, so isChecked is already the new
     * state and checking sends "charg2:true". The checkbox is rewritten from the row whenever
     * upDateView runs while online.
     */
    private View.OnClickListener mDischargeCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnline) {
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }

            String msg = "charg2:" + mUsbDischargeCheckBox.isChecked();
            sendMessage(msg);
        }
    };

    /**
     * Same as the USB listener, but for charg1, the wireless path.
     */
    private View.OnClickListener mWirelessDischargeCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnline) {
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }

            String msg = "charg1:" + mWirelessDischargeCheckBox.isChecked();
            sendMessage(msg);
        }
    };

    /**
     * Refused while the order lock is on, that is while mUnlock is false: the checkbox is restored
     * to the stored xmj_lock value and a toast is shown. Otherwise it sends xmjlock with the new
     * checked state.
     */
    private View.OnClickListener mXmjLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnline) {
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!mUnlock) {
                mXmjLockCheckBox.setChecked(mXMJLoxk);
                Toast.makeText(getApplication(), "请先解锁订单锁定", Toast.LENGTH_SHORT).show();
                return;
            }
            String msg = "xmjlock:" + mXmjLockCheckBox.isChecked();
            sendMessage(msg);
        }
    };

    /**
     * The checkbox shows the lock, so the command carries its inverse: checking sends
     * "unlock:false" and unchecking sends "unlock:true".
     */
    private View.OnClickListener mOrderLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnline) {
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }

            String msg = "unlock:" + !mOrderCheckBox.isChecked();
            sendMessage(msg);
        }
    };

    /**
     * 蓝牙扫描回调
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Matches the advertised address to mJid ignoring case and stops the scan at the first
            // hit. The connect call is posted to the UI thread because LE scan callbacks do not
            // run on the main thread.
            if (mJid.equalsIgnoreCase(device.getAddress())) {
                stopBluetoothScan();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeProxy.getInstance().connect(mJid, true, false);
                    }
                });
            }
        }
    };

    /**
     * 发送装箱请求
     */
    private void addXMJToBox() {
        // Posts the box id, this holder's serial and the user token. Code 200 records the device
        // in the factory tables through upOutDeviceDB and closes the screen; any other code shows
        // the server message. A network failure or an unparseable body dismisses the dialog with a
        // retry toast.
        Map<String, String> params = new HashMap<>();
        params.put("boxid", mBoxId);
        params.put("phoneholdersn", mSn);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.addXMJToBox(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disConnectionDialog();
                        Toast.makeText(getApplication(), "装箱失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    final JSONObject json = jsonObject;
                    // Views are touched only inside runOnUiThread, because the OkHttp callback
                    // does not run on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disConnectionDialog();
                            if (json.optInt("code") == 200) {
                                upOutDeviceDB();
                                Toast.makeText(getApplication(), "出厂成功", Toast.LENGTH_SHORT).show();
                                finish();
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
                            disConnectionDialog();
                            Toast.makeText(getApplication(), "出产解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Updates the existing factory row for mJid, or inserts one with the jid and raises the box's
     * xmj_num to mXMJNum + 1, so 4 becomes 5. The box row is matched by a jid equal to the account
     * type, the same value stored in out_num. Only the insert path changes the count, so repeating
     * this step does not count the same device twice.
     */
    private void upOutDeviceDB() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sn", mSn);
        contentValues.put("out_sn", mBoxSn);
        contentValues.put("out_name", User.get(this).getUsername());
        contentValues.put("out_num", User.get(this).getAccountType());
        contentValues.put("out_time", mFormat.format(System.currentTimeMillis()));
        if (hasOutHas(mJid)) {
            getContentResolver().update(FactoryDeviceMetaData.CONTENT_URI, contentValues, "jid=?", new String[]{mJid});
        } else {
            contentValues.put("jid", mJid);
            getContentResolver().insert(FactoryDeviceMetaData.CONTENT_URI, contentValues);

            ContentValues values = new ContentValues();
            values.put("xmj_num", mXMJNum + 1);
            getContentResolver().update(FactoryBoxMetaData.CONTENT_URI, values, "jid=?", new String[]{User.get(this).getAccountType()});
        }
    }


    private boolean hasOutHas(String jid) {
        boolean has = false;

        // Returns true as soon as any factory device row with this jid exists.
        Cursor cursor = getContentResolver().query(FactoryDeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
        if (cursor.moveToFirst()) {
            has = true;
        }
        cursor.close();
        return has;
    }

    /**
     * 解绑出厂
     */
    private void outDevice() {
        // Sends the MAC passed through BluetoothUtil.deleteMacColon, the tester id and the token.
        // On code 200 it sends outlock:true twice, then one second later sends list:del twice,
        // closes the dialog, removes the local row and finishes. Other codes, network errors and
        // parse errors dismiss the dialog and show a toast.
        Map<String, String> params = new HashMap<>();
        params.put("mac", BluetoothUtil.deleteMacColon(mJid));
        params.put("testeruserid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());

        ServiceApi.outDevice(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disConnectionDialog();
                        Toast.makeText(getApplication(), "网络异常，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    final JSONObject json = jsonObject;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (json.optInt("code") == 200) {
                                sendMessage("outlock:true");
                                // Spaces the repeated command by 80 ms.
                                SystemClock.sleep(80);
                                sendMessage("outlock:true");
                                // list:del, the row removal and finish follow one second after the
                                // outlock commands.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendMessage("list:del");
                                        SystemClock.sleep(80);
                                        sendMessage("list:del");
                                        disConnectionDialog();
                                        removeDBDevice(mJid);
                                        Toast.makeText(getApplication(), "出厂成功", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                },1000);
                            } else {
                                disConnectionDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disConnectionDialog();
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 解绑除设备
     */
    private void removeDevice(final String macAddress) {
        // Unbinds macAddress on the server. On code 200 it sends list:del five times, 80 ms apart,
        // from the callback thread. On 200 or 202 it removes the local row and finishes, so a 202
        // removes the row without sending list:del.
        Map<String, String> params = new HashMap<>();
        params.put("mac", BluetoothUtil.deleteMacColon(macAddress));
        params.put("userid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());
        ServiceApi.removeXMJ(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disConnectionDialog();
                        Toast.makeText(getApplication(), R.string.phoneholder_list_remove_request_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    final JSONObject json = jsonObject;
                    if (json.optInt("code") == 200) {
                        LeProxy.getInstance().send(macAddress, "list:del".getBytes(), true);
                        SystemClock.sleep(80);
                        LeProxy.getInstance().send(macAddress, "list:del".getBytes(), true);
                        SystemClock.sleep(80);
                        LeProxy.getInstance().send(macAddress, "list:del".getBytes(), true);
                        SystemClock.sleep(80);
                        LeProxy.getInstance().send(macAddress, "list:del".getBytes(), true);
                        SystemClock.sleep(80);
                        LeProxy.getInstance().send(macAddress, "list:del".getBytes(), true);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any code other than 200 or 202 keeps the row and shows the server's
                            // message.
                            if (json.optInt("code") == 200 || json.optInt("code") == 202) {
                                disConnectionDialog();
                                removeDBDevice(macAddress);
                                finish();
                            } else {
                                disConnectionDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disConnectionDialog();
                            Toast.makeText(getApplication(), R.string.phoneholder_list_remove_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 从数据库移除设备
     */
    private void removeDBDevice(String jid) {
        // Turns off LeProxy auto-connect for the jid, then deletes its DeviceMetaData row. When
        // upDateView next runs it finds no row and finishes the screen.
        LeProxy.getInstance().setAutoConnect(jid, false);
        getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[]{jid});
    }
}
