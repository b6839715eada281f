/*
 * Shows the live state of one phone-holder Bluetooth device and sends it text commands. It finds
 * the device's provider row by the jid extra, draws that row in upDateView, and redraws whenever
 * the row changes. When the device is offline, tapping connect starts a direct connect attempt,
 * gives it about 6 s, then falls back to a Bluetooth scan with about 30 s more before reporting
 * failure. Broadcasts for the same address can mark the device offline or close the screen. Each
 * time the screen resumes, a server order query runs, and the screen closes when the reply has no
 * records.
 */
package com.dortevex.xmj.phoneholder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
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
import com.dortevex.xmj.release.ReleaseActivity;
import com.dortevex.xmj.util.UpDataDeviceNewUtil;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class PhoneHolderMS2Activity extends BaseActivity implements View.OnClickListener {

    /**
     * mJid serves two purposes. It is the key of the provider row, and it is also the address that
     * scan results and broadcasts are matched against, case-insensitively.
     */
    private String mJid, mModel = "";
    /**
     * Starts as the intent extra and is overwritten by the row's "sn" column on every upDateView.
     * queryCurrentOrder sends this value as articleequipmentsn.
     */
    private String mSn;

    /**
     * The battery percentage last seen while the device was online.
     */
    private int mCurrentBattery;
    /**
     * Seconds left in the scan phase of a connection attempt. onConnectionClick's fallback sets it
     * to 30, and mConnectionRunnable counts it down once per second.
     */
    private int mConnectionTimeOut;
    /**
     * Seconds left in the direct-connect phase. onConnectionClick sets it to 5, and
     * mFirstTimeOutRunnable counts it down.
     */
    private int FIRST_TIME_OUT;
    /**
     * The charge animation bucket last drawn (0, 10, ... 100), or -1 when not charging or offline.
     * Keeping it lets the animation restart only when the bucket changes.
     */
    private int mLastButtery = -1;

    /**
     * mIsOnline becomes true only in upDateView, when the row's online column is 1. It becomes
     * false only when a DEVICE_OFFLINE broadcast arrives, so a row with online 0 does not clear it
     * alone.
     */
    private boolean mIsOnline, mIsFirstOnline;
    /**
     * Limits the low-battery toast to one showing. It is reset when the offline branch of
     * upDateView runs.
     */
    private boolean mIsBatteryTip;
    private boolean mIsTypeC;
    private boolean mIsFly, mIsAntilose;
    private boolean mIsNetDBM;

    /**
     * Created on the main thread during construction. It runs both countdown runnables in
     * one-second steps.
     */
    private Handler mHandler = new Handler();

    /**
     * Set only after onConnectionClick finds an enabled adapter. Until then, startBluetoothScan
     * and stopBluetoothScan do nothing.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * The URI of this device's provider row. It stays null when no row matches mJid, and
     * upDateView then closes the screen.
     */
    private Uri mDeviceUri;

    private ImageView mPhoneHolderImageView;

    private ImageView mConnectionImageView;

    private RelativeLayout mFindRelativeLayout, mReleaseRelativeLayout;

    private MyProgressDialog mConnectionDialog;

    private ImageView mBatteryImageView, mUsbLightningImageView, mCLightningImageView, mWirelessLightningImageView;
    private ImageView mUsbLightning2ImageView, mCLightning2ImageView, mWirelessLightning2ImageView;
    private ImageView mUsbImageView, mCImageView, mWirelessImageView, mChargeImageView;
    private ImageView mChargeLightningImageView, mChargeLightning2ImageView, mBatteryLevelImageView;
    private ImageView mAntiloseImageView, mFlyImageView;
    private ImageView mGpsImageView, mBluetoothImageView, mNbImageView;
    private ImageView mDemolitionImageView, mFallImageView;
    private LinearLayout mBatteryLinearLayout, mChargeLightningLinearLayout;
    private LinearLayout mUsbLinearLayout, mWirelessLinearLayout;

    private TextView mBatteryTextView, mClickTipTextView;
    private TextView mUsbTextView, mCTextView, mWirelessTextView;
    private TextView mFlyTextView, mAntiloseTextView;
    private TextView mGpsSignalTextView, mBluetoothSignalTextView, mNbSignalTextView;
    private TextView mMahTextView;
    private RelativeLayout mOpenRelativeLayout, mKeyDescRelativeLayout, mPhoneRelativeLayout;
    private CheckBox mUsbDischargeCheckBox, mWirelessDischargeCheckBox;

    /**
     * The frame animation currently on mChargeImageView. It is set to null when charging stops or
     * the device goes offline, so the later stop calls check for null first.
     */
    private AnimationDrawable mChargeAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.phone_holder_title);
        setContentView(R.layout.activity_phone_holder_ms2);
        setRightButtonResource(R.drawable.ic_phone_holder_menu_icon);
        // The jid extra must be present: the provider query and every LeProxy call use it.
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        mSn = getIntent().getStringExtra("com.dortevex.EXTRA_SSID");
        UpDataDeviceNewUtil.getDeviceInfoOnSn(this, mSn);
        NormalNewMainActivity.mAddMac = null;
        NormalNewMainActivity.mAddMac = null;
        mIsBatteryTip = false;
        mIsOnline = false;
        initView();

        // Looks up the row whose jid matches and builds a per-row URI from its _id. Both the
        // observer and the later queries read only that row.
        Cursor deviceCursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
        if (deviceCursor.moveToFirst()) {
            long id = deviceCursor.getLong(deviceCursor.getColumnIndex("_id"));
            mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
        }
        deviceCursor.close();
        mIsFirstOnline = false;
        // Draws the current state before the observer is registered. If no row was found, this
        // call already finishes the activity.
        upDateView();
        // Asks the device to sync only when the row already reported it online. mIsOnline was
        // cleared just above, so only upDateView can have set it.
        if (mIsOnline) {
            LeProxy.getInstance().send(mJid, "sync:mrs".getBytes(), true);
        }
        if (mDeviceUri != null) {
            // Observes only this device's row, not descendants, so changes to other devices do not
            // trigger redraws.
            getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
        }
        // The receiver gets these actions for every device and drops any intent whose address
        // differs from mJid.
        IntentFilter filter = new IntentFilter();
        filter.addAction(".LeProxy.ACTION_OPEN_LOCK");
        filter.addAction(DeviceProvider.DEVICE_OFFLINE);
        filter.addAction(DeviceProvider.DEVICE_STILL);
        registerReceiver(mBluetoothReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks the server order on every resume, so the screen can close later whenever the
        // reply has no records.
        queryCurrentOrder();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All cleanup shares one try block, so an exception in an early step skips the rest. For
        // example, a failure in stopBluetoothScan also leaves the receiver registered.
        try {
            stopBluetoothScan();
            disConnectionDialog();
            mHandler.removeCallbacks(mConnectionRunnable);
            mHandler.removeCallbacks(mFirstTimeOutRunnable);
            unregisterReceiver(mBluetoothReceiver);
            getContentResolver().unregisterContentObserver(mDevicesObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // With auto-connection on, this device's own auto-connect is turned off and connection
            // is handed back to the application service. This undoes the stopAllDevice and
            // stopScan done in onConnectionClick.
            if (MyApplication.IS_AUTO_CONNECTION) {
                LeProxy.getInstance().setAutoConnect(mJid, false);
                BluetoothControl.getInstance().getApplicationService().startConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        Intent intent = new Intent(this, PhoneHolderSettingActivity.class);
        intent.putExtra("com.dortevex.EXTRA_JID", mJid);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Commands sent to the device are refused with a toast while mIsOnline is false. Screens
        // that only open other activities work either way.
        switch (v.getId()) {
            case R.id.flyImageView:
                if (!mIsOnline)
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                else
                    sendMessage("flymod:" + !mIsFly);
                break;
            case R.id.connectionImageView:
                if (!mIsOnline) {
                    // Connecting is only offered while offline. When online, the connect icon is
                    // hidden by upDateView anyway.
                    onConnectionClick();
                }
                break;
            case R.id.openRelativeLayout:
                if (!mIsOnline)
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                else
                    sendMessage("clip:true");
                break;
            case R.id.releaseRelativeLayout:
                Intent releaseIntent = new Intent(this, ReleaseActivity.class);
                releaseIntent.putExtra("com.dortevex.EXTRA_JID", mJid);
                releaseIntent.putExtra("com.dortevex.EXTRA_HOST", mSn);
                releaseIntent.putExtra("com.dortevex.life.intent.KEEP_ALIVE", true);
                startActivity(releaseIntent);
                break;
            case R.id.findRelativeLayout:
                // The release flag is read fresh from the provider here, not from a cached value.
                if (hasRelease()) {
                    Toast.makeText(getApplication(), R.string.phone_holder_release_tip, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(this, PhoneHolderFindActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_JID", mJid);
                    startActivity(intent);
                }
                break;
            case R.id.keyDescRelativeLayout:
                Intent intent = new Intent(this, PhoneHolderM4SKeyActivity.class);
                intent.putExtra("com.dortevex.EXTRA_TYPE", "ms2");
                startActivity(intent);
                break;
        }
    }

    /**
     * Must run before upDateView, which uses these views without null checks.
     */
    private void initView() {
        mPhoneHolderImageView = (ImageView) findViewById(R.id.phoneHolderImageView);
        mConnectionImageView = (ImageView) findViewById(R.id.connectionImageView);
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
        mGpsImageView = (ImageView) findViewById(R.id.gpsImageView);
        mGpsSignalTextView = (TextView) findViewById(R.id.gpsSignalTextView);
        mBluetoothImageView = (ImageView) findViewById(R.id.bluetoothImageView);
        mBluetoothSignalTextView = (TextView) findViewById(R.id.bluetoothSignalTextView);
        mNbImageView = (ImageView) findViewById(R.id.nbImageView);
        mNbSignalTextView = (TextView) findViewById(R.id.nbSignalTextView);
        mBatteryTextView = (TextView) findViewById(R.id.batteryTextView);
        mMahTextView = (TextView) findViewById(R.id.mahTextView);
        mDemolitionImageView = (ImageView) findViewById(R.id.demolitionImageView);
        mFallImageView = (ImageView) findViewById(R.id.fallImageView);
        mUsbDischargeCheckBox = (CheckBox) findViewById(R.id.usbDischargeCheckBox);
        mWirelessDischargeCheckBox = (CheckBox) findViewById(R.id.wirelessDischargeCheckBox);
        mOpenRelativeLayout = (RelativeLayout) findViewById(R.id.openRelativeLayout);
        mReleaseRelativeLayout = (RelativeLayout) findViewById(R.id.releaseRelativeLayout);
        mFindRelativeLayout = (RelativeLayout) findViewById(R.id.findRelativeLayout);
        mDemolitionImageView.setOnClickListener(this);
        mFlyImageView.setOnClickListener(this);
        mFallImageView.setOnClickListener(this);
        mFindRelativeLayout.setOnClickListener(this);
        mConnectionImageView.setOnClickListener(this);
        mOpenRelativeLayout.setOnClickListener(this);
        mKeyDescRelativeLayout.setOnClickListener(this);
        mReleaseRelativeLayout.setOnClickListener(this);
        mUsbDischargeCheckBox.setOnClickListener(mDischargeCheckBoxListener);
        mWirelessDischargeCheckBox.setOnClickListener(mWirelessDischargeCheckBoxListener);
        mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation);
        // The charge image starts with the animation drawable, so mChargeAnimation holds a usable
        // AnimationDrawable before any update arrives.
        mChargeAnimation = (AnimationDrawable) mChargeImageView.getDrawable();
    }

    private void upDateView() {
        // Any exception while reading the row is printed and ends the redraw part-way. The cursor
        // is then left unclosed.
        try {
            if (mDeviceUri == null) {
                finish();
                return;
            }
            Cursor deviceCursor = getContentResolver().query(mDeviceUri, null, null, null, null);
            // An empty cursor means the row is gone, so the screen closes.
            if (deviceCursor.moveToFirst()) {
                boolean isRelease;
                mBatteryLinearLayout.setVisibility(View.VISIBLE);
                mSn = deviceCursor.getString(deviceCursor.getColumnIndex("sn"));
                mModel = deviceCursor.getString(deviceCursor.getColumnIndex("model"));
                boolean isConnection;
                int connection = deviceCursor.getInt(deviceCursor.getColumnIndex("online"));
                isConnection = connection == 1;
                // Only sets mIsOnline to true. An online value of 0 leaves an earlier true in
                // place until an offline broadcast clears it.
                if (isConnection) {
                    mIsOnline = isConnection;
                }
                int battery = deviceCursor.getInt(deviceCursor.getColumnIndex("battery"));
                mBatteryTextView.setText(battery + "%");
                mBatteryLevelImageView.setImageLevel(battery);
                // Integer arithmetic scales the percentage by 8100 and divides by 100. For
                // example, battery 50 gives 4050, and battery 33 gives 267300 / 100 = 2673.
                mMahTextView.setText(Integer.valueOf(battery * 8100 / 100) + "mAh");
                int release = deviceCursor.getInt(deviceCursor.getColumnIndex("release"));
                isRelease = release == 1;
                // Once released, the release entry is hidden and the screen closes after the
                // redraw below.
                mReleaseRelativeLayout.setVisibility(isRelease ? View.GONE : View.VISIBLE);
                if (mIsOnline) {
                    // Being online means any pending connection attempt succeeded, so the scan
                    // countdown and the progress dialog end here.
                    mHandler.removeCallbacks(mConnectionRunnable);
                    disConnectionDialog();
                    mConnectionImageView.setVisibility(View.GONE);
                    mClickTipTextView.setVisibility(View.GONE);
                    mGpsImageView.setBackgroundResource(R.drawable.ic_phone_holder_gps_on);
                    mBluetoothImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_open);
                    mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_open);
                    Boolean isUsbCharg;
                    // charg2 drives the USB discharge box and charg1 the wireless box. Each one
                    // also shows or hides its output layout and label.
                    int b = deviceCursor.getInt(deviceCursor.getColumnIndex("charg2"));
                    isUsbCharg = b == 1;
                    Boolean isWirelessCharg;
                    b = deviceCursor.getInt(deviceCursor.getColumnIndex("charg1"));
                    isWirelessCharg = b == 1;
                    mPhoneHolderImageView.setVisibility(View.GONE);
                    mPhoneRelativeLayout.setVisibility(View.VISIBLE);
                    mUsbDischargeCheckBox.setChecked(isUsbCharg);
                    mUsbLinearLayout.setVisibility(isUsbCharg ? View.VISIBLE : View.INVISIBLE);
                    mUsbTextView.setVisibility(isUsbCharg ? View.VISIBLE : View.INVISIBLE);
                    mWirelessDischargeCheckBox.setChecked(isWirelessCharg);
                    mWirelessLinearLayout.setVisibility(isWirelessCharg ? View.VISIBLE : View.INVISIBLE);
                    mWirelessTextView.setVisibility(isWirelessCharg ? View.VISIBLE : View.INVISIBLE);
                    mCurrentBattery = battery;
                    mBatteryTextView.setText(battery + "%");
                    mBatteryLevelImageView.setImageLevel(battery);
                    String bluetoothRssi = deviceCursor.getString(deviceCursor.getColumnIndex("rssi"));
                    mBluetoothSignalTextView.setText(bluetoothRssi + "db");
                    String nbRssi = deviceCursor.getString(deviceCursor.getColumnIndex("nbrssi"));
                    mNbSignalTextView.setText(nbRssi + "db");
                    int gpsRssi = deviceCursor.getInt(deviceCursor.getColumnIndex("gpsrssi"));
                    mGpsSignalTextView.setText(gpsRssi + "");
                    String outGeat = deviceCursor.getString(deviceCursor.getColumnIndex("outgeat"));
                    // A missing, "null" or empty outgeat falls back to "0v". This keeps the
                    // equalsIgnoreCase checks from failing and counts as not high voltage.
                    if (outGeat == null || outGeat.equalsIgnoreCase("null") || outGeat.equalsIgnoreCase("")) {
                        outGeat = "0v";
                    }
                    boolean isVoltage12;
                    // The second lightning icon on each output appears only when the output is
                    // active and outgeat is 9v or 12v (case-insensitive).
                    isVoltage12 = outGeat.equalsIgnoreCase("9v") || outGeat.equalsIgnoreCase("12v");
                    Boolean isWirelessWay;
                    // outway1, outway2 and outway3 drive the wireless, USB and C outputs. An
                    // active output gets the open icon and green text (0xff3fb72f); an inactive
                    // one gets the off icon and white text.
                    b = deviceCursor.getInt(deviceCursor.getColumnIndex("outway1"));
                    isWirelessWay = b == 1;
                    mWirelessLightningImageView.setVisibility(isWirelessWay ? View.VISIBLE : View.INVISIBLE);
                    mWirelessLightning2ImageView.setVisibility(isWirelessWay && isVoltage12 ? View.VISIBLE : View.INVISIBLE);
                    mWirelessImageView.setBackgroundResource(isWirelessWay ? R.drawable.ic_phone_holder_wireless_open : R.drawable.ic_phone_holder_wireless_off);
                    mWirelessTextView.setTextColor(isWirelessWay ? 0xff3fb72f : 0xffffffff);
                    Boolean isUsbWay;
                    b = deviceCursor.getInt(deviceCursor.getColumnIndex("outway2"));
                    isUsbWay = b == 1;
                    mUsbLightningImageView.setVisibility(isUsbWay ? View.VISIBLE : View.INVISIBLE);
                    mUsbLightning2ImageView.setVisibility(isUsbWay && isVoltage12 ? View.VISIBLE : View.INVISIBLE);
                    mUsbImageView.setBackgroundResource(isUsbWay ? R.drawable.ic_phone_holder_usb_open : R.drawable.ic_phone_holder_usb_off);
                    mUsbTextView.setTextColor(isUsbWay ? 0xff3fb72f : 0xffffffff);
                    Boolean isCWay;
                    b = deviceCursor.getInt(deviceCursor.getColumnIndex("outway3"));
                    isCWay = b == 1;
                    mCLightningImageView.setVisibility(isCWay ? View.VISIBLE : View.INVISIBLE);
                    mCLightning2ImageView.setVisibility(isCWay && isVoltage12 ? View.VISIBLE : View.INVISIBLE);
                    mCImageView.setBackgroundResource(isCWay ? R.drawable.ic_phone_holder_c_open : R.drawable.ic_phone_holder_c_off);
                    mCTextView.setTextColor(isCWay ? 0xff3fb72f : 0xffffffff);
                    int mrs = deviceCursor.getInt(deviceCursor.getColumnIndex("mrserr"));
                    Boolean isDemolition;
                    b = deviceCursor.getInt(deviceCursor.getColumnIndex("demolition"));
                    isDemolition = b == 1;
                    Boolean isFall;
                    b = deviceCursor.getInt(deviceCursor.getColumnIndex("fall"));
                    isFall = b == 1;
                    if (mrs == 1) {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_open);
                    } else if (mrs == 2) {
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_open);
                    } else {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_off);
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_off);
                    }
                    // The demolition and fall icons end up matching the "demolition" and "fall"
                    // columns, which are set after the mrserr branch above.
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
                    // The flight-mode state is kept in mIsFly because onClick sends its opposite.
                    mIsFly = deviceCursor.getInt(deviceCursor.getColumnIndex("flymod")) == 1;
                    mFlyImageView.setBackgroundResource(mIsFly ? R.drawable.ic_phone_holder_fly_open : R.drawable.ic_phone_holder_fly_off);
                    mFlyTextView.setText(mIsFly ? "open" : "off");
                    mIsAntilose = deviceCursor.getInt(deviceCursor.getColumnIndex("antilose")) == 1;
                    mAntiloseImageView.setBackgroundResource(mIsAntilose ? R.drawable.ic_phone_holder_antilose_open : R.drawable.ic_phone_holder_antilose_off);
                    mAntiloseTextView.setText(mIsAntilose ? "open" : "off");
                    String voltage = deviceCursor.getString(deviceCursor.getColumnIndex("invot"));
                    // A null or "0v" invot means not charging. Any other value shows the charge
                    // lightning and picks an animation bucket.
                    if (voltage != null && !voltage.equalsIgnoreCase("0v")) {
                        mChargeLightningLinearLayout.setVisibility(View.VISIBLE);
                        int level = 0;
                        // Rounds the battery down to a multiple of ten: 57 gives 50, 9 gives 0,
                        // 100 gives 100. Values below 0 fall into 0.
                        if (battery == 100) {
                            level = 100;
                        } else if (battery >= 90) {
                            level = 90;
                        } else if (battery >= 80) {
                            level = 80;
                        } else if (battery >= 70) {
                            level = 70;
                        } else if (battery >= 60) {
                            level = 60;
                        } else if (battery >= 50) {
                            level = 50;
                        } else if (battery >= 40) {
                            level = 40;
                        } else if (battery >= 30) {
                            level = 30;
                        } else if (battery >= 20) {
                            level = 20;
                        } else if (battery >= 10) {
                            level = 10;
                        } else {
                            level = 0;
                        }
                        // Swaps the drawable only when the bucket changes, so repeated row updates
                        // within one bucket do not restart the animation from its first frame.
                        if (mLastButtery != level) {
                            mLastButtery = level;
                            if (mChargeAnimation != null)
                                mChargeAnimation.stop();
                            switch (mLastButtery) {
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
                                case 100:
                                    // A full battery shows the static level drawable with the
                                    // exact battery level, and no animation is started.
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_battery_left_level);
                                    mChargeImageView.setImageLevel(battery);
                                    break;
                            }
                            // Only the drawables below 100 are treated as AnimationDrawable. The
                            // level drawable set for 100 is never cast.
                            if (mLastButtery < 100) {
                                mChargeAnimation = (AnimationDrawable) mChargeImageView.getDrawable();
                                mChargeAnimation.start();
                            }
                        }
                        // The charge input gets a second lightning icon at 9v or 12v, matching the
                        // rule used for the outputs.
                        if (voltage.equalsIgnoreCase("9v") || voltage.equalsIgnoreCase("12v"))
                            mChargeLightning2ImageView.setVisibility(View.VISIBLE);
                        else
                            mChargeLightning2ImageView.setVisibility(View.GONE);
                    } else {
                        // Resetting the bucket to -1 makes the next charge start always install
                        // and start an animation, even at the bucket seen before.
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
                    // The offline branch resets every indicator to its off state and clears the
                    // cached charge animation.
                    mIsFirstOnline = false;
                    // The scan countdown is kept while mConnectionTimeOut is above zero, so a
                    // redraw during a connection attempt does not end that attempt.
                    if (mConnectionTimeOut <= 0)
                        mHandler.removeCallbacks(mConnectionRunnable);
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
                    // Level 50 is a fixed placeholder while the battery layout is hidden.
                    mBatteryLevelImageView.setImageLevel(50);
                    mIsBatteryTip = false;
                    if (mChargeAnimation != null) {
                        mChargeAnimation.stop();
                        mChargeAnimation = null;
                    }
                    mLastButtery = -1;
                }
                // Release is checked after drawing, so the last state is drawn before the screen
                // closes.
                if (isRelease)
                    finish();
            } else {
                finish();
            }
            deviceCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A click toggles the box before this runs, so the new state is sent: unchecked to checked
     * sends "charg2:true". The row, read back by upDateView, then sets the box to the state the
     * device reports.
     */
    private View.OnClickListener mDischargeCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnline) {
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            String message = "charg2:" + mUsbDischargeCheckBox.isChecked();
            sendMessage(message);
        }
    };

    /**
     * Same as the USB listener, but for the wireless output, sent with the charg1 key.
     */
    private View.OnClickListener mWirelessDischargeCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnline) {
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            String message = "charg1:" + mWirelessDischargeCheckBox.isChecked();
            sendMessage(message);
        }
    };

    /**
     * Sends the command as the string's bytes in the platform default charset, addressed by mJid.
     */
    private void sendMessage(String message) {
        LeProxy.getInstance().send(mJid, message.getBytes(), true);
    }

    /**
     * Returns true only when the row exists and its release column is 1. A null URI or an empty
     * cursor gives false.
     */
    private boolean hasRelease() {
        if (mDeviceUri == null)
            return false;
        Cursor cursor = getContentResolver().query(mDeviceUri, null, null, null, null);
        boolean isRelease = false;
        if (cursor.moveToFirst()) {
            int release = cursor.getInt(cursor.getColumnIndex("release"));
            isRelease = release == 1;
        }
        cursor.close();
        return isRelease;
    }

    /**
     * Connection runs in order: release check, dropping other connections, showing the dialog, a
     * direct connect, then the timed fallback in mFirstTimeOutRunnable.
     */
    private void onConnectionClick() {
        if (!mIsOnline) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            NormalNewMainActivity.mAddMac = null;
            NormalNewMainActivity.mAddMac = null;
            // Needs an enabled adapter; otherwise the user is asked to turn Bluetooth on and
            // nothing else happens.
            if (adapter == null || !adapter.isEnabled()) {
                Toast.makeText(getApplication(), R.string.phone_holder_open_bluetooth, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    mBluetoothAdapter = adapter;
                    if (hasRelease()) {
                        Toast.makeText(getApplication(), R.string.phone_holder_release_tip, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        DeviceProvider.mIsLoseAram = true;
                        // Drops every existing LeProxy connection and, with auto-connection on,
                        // stops the application service's devices and scan. onDestroy restarts
                        // that service.
                        LeProxy.getInstance().disConnectionAllDevice(this);
                        if (MyApplication.IS_AUTO_CONNECTION) {
                            BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                            BluetoothControl.getInstance().getApplicationService().stopScan();
                        }
                        showConnectionDialog();
                        LeProxy.getInstance().connect(mJid, true, false);
                        // The runnable first runs after 1 s and counts 5 down to 0 over five runs.
                        // The sixth run, about 6 s after the click, falls back to scanning.
                        FIRST_TIME_OUT = 5;
                        mHandler.postDelayed(mFirstTimeOutRunnable, 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startBluetoothScan() {
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    private void stopBluetoothScan() {
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * Only an advertisement whose address matches mJid (ignoring case) triggers a connect. The
     * scan stops first so this fires once per scan.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            if (mJid != null && mJid.equalsIgnoreCase(bluetoothDevice.getAddress())) {
                stopBluetoothScan();
                // The connect is posted to the main thread because the scan callback may arrive on
                // a Bluetooth thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeProxy.getInstance().connect(mJid, true, false);
                    }
                });
            }
        }
    };

    // After the direct connect attempt times out, fall back to scanning for the device
    private Runnable mFirstTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (FIRST_TIME_OUT > 0) {
                FIRST_TIME_OUT--;
                mHandler.postDelayed(this, 1000);
            } else {
                // If the device came online during the direct attempt, the countdown just stops.
                // Otherwise the pending connect is dropped, the scan starts, and the 30 s
                // countdown begins.
                if (!mIsOnline) {
                    LeProxy.getInstance().disconnect(mJid);
                    mHandler.removeCallbacks(this);
                    mConnectionTimeOut = 30;
                    startBluetoothScan();
                    mHandler.postDelayed(mConnectionRunnable, 1000);
                } else {
                    mHandler.removeCallbacks(this);
                }
            }
        }
    };

    /**
     * The dialog is kept in a field so that success in upDateView, the failure timeout or
     * onDestroy can dismiss it.
     */
    private void showConnectionDialog() {
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage(getString(R.string.phone_holder_connection_tip));
    }

    /**
     * Safe to call repeatedly: it dismisses only a dialog that exists and is still showing.
     */
    private void disConnectionDialog() {
        if (mConnectionDialog != null && mConnectionDialog.isShowing()) {
            mConnectionDialog.dismiss();
        }
    }

    /**
     * Counts mConnectionTimeOut down once per second, starting 1 s after being posted. With 30 it
     * gives up about 31 s after the fallback began, unless upDateView cancels it first.
     */
    private Runnable mConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (mConnectionTimeOut > 0) {
                mConnectionTimeOut--;
                mHandler.postDelayed(this, 1000);
            } else {
                try {
                    stopBluetoothScan();
                    disConnectionDialog();
                    mHandler.removeCallbacks(this);
                    // On timeout, auto-connect for this address is turned off and the link is
                    // dropped before the failure toast shows.
                    LeProxy.getInstance().setAutoConnect(mJid, false);
                    LeProxy.getInstance().disconnect(mJid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplication(), R.string.phone_holder_connection_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Its Handler is created during field setup on the main thread, so onChange and the view work
     * in upDateView run on the main thread.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDateView();
        }
    };

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String jid = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            // Ignores intents without an address or for any other device.
            if (mJid == null || jid == null || !jid.equalsIgnoreCase(mJid))
                return;
            if (intent.getAction().equalsIgnoreCase(".LeProxy.ACTION_OPEN_LOCK")) {
                try {
                    String message = intent.getStringExtra(".LeProxy.EXTRA_DATA");
                    // The payload is "key:value". A missing value or a non-numeric one throws, and
                    // the catch below just prints it.
                    String[] ms = message.split(":");
                    String key = ms[0];
                    switch (key) {
                        case "ingeat":
                            break;
                        case "incharg":
                            break;
                        // inway 1 sets mIsTypeC to true and 2 sets it to false; other values leave
                        // it unchanged.
                        case "inway":
                            int inway = Integer.valueOf(ms[1]);
                            switch (inway) {
                                case 1:
                                    mIsTypeC = true;
                                    break;
                                case 2:
                                    mIsTypeC = false;
                                    break;
                            }
                            break;
                        case "bat":
                            int battery = Integer.valueOf(ms[1]);
                            // Battery values of 0 or 1 show the low-power toast once, until the
                            // offline branch resets mIsBatteryTip.
                            if (battery < 2 && !mIsBatteryTip) {
                                mIsBatteryTip = true;
                                Toast.makeText(getApplication(), R.string.phone_holder_power_low, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equalsIgnoreCase(DeviceProvider.DEVICE_OFFLINE)) {
                // This is the only path that clears mIsOnline. It then redraws the offline state.
                mIsOnline = false;
                upDateView();
            } else if (intent.getAction().equalsIgnoreCase(DeviceProvider.DEVICE_STILL)) {
                // A DEVICE_STILL intent for this device drops its connection and closes the
                // screen.
                LeProxy.getInstance().disconnect(mJid);
                finish();
            }
        }
    };

    /**
     * Disconnects every device in the provider table except this one; a row whose jid is null
     * would throw.
     */
    private void disConnectionDevice() {
        Cursor deviceCursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, null, null, null);
        while (deviceCursor.moveToNext()) {
            String jid = deviceCursor.getString(deviceCursor.getColumnIndex("jid"));
            if (!jid.equalsIgnoreCase(mJid))
                LeProxy.getInstance().disconnect(jid);
        }
        deviceCursor.close();
    }

    /**
     * Returns true when at least one provider row has the given jid.
     */
    private boolean hasExit(String jid) {
        boolean hasExit = false;
        Cursor deviceCursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
        if (deviceCursor.moveToFirst()) {
            hasExit = true;
        }
        deviceCursor.close();
        return hasExit;
    }

    private void queryCurrentOrder() {
        try {
            // The request asks for page 1, 10 per page, of this user's orders for this serial
            // number where closed is "false".
            JSONObject paramJson = new JSONObject();
            JSONObject entityObject = new JSONObject();
            entityObject.put("receiveruserid", User.get(PhoneHolderMS2Activity.this).getUserId());
            entityObject.put("articleequipmentsn", mSn);
            entityObject.put("closed", "false");
            paramJson.put("current", "1");
            paramJson.put("size", "10");
            paramJson.put("entity", entityObject);
            ServiceApi.queryNewCurrentOrder(User.get(PhoneHolderMS2Activity.this).getUserToken(), paramJson.toString(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // A reply with no records field, or a null one, closes the screen. finish
                        // is posted to the main thread because this callback may run on a network
                        // thread.
                        if (jsonObject.isNull("records") || jsonObject.optJSONArray("records").length() < 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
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
}
