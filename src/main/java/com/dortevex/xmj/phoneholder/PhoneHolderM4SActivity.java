/*
 * Shows the live status of one Bluetooth phone-holder device and sends it text commands through
 * LeProxy. The device row is found in the DeviceMetaData provider by its jid. A ContentObserver on
 * that row URI, and offline broadcasts, rerun upDateView, which rebuilds the whole screen from the
 * row. Clicks and checkbox taps become strings such as "flymod:true" or "charg2:false", sent
 * through sendMessage. A manual connect first tries a direct connect under a five-tick timer, then
 * falls back to a 30-tick LE scan timer, both on the shared Handler; a row turning online inside
 * upDateView cancels the scan timer and closes the progress dialog. onDestroy removes the timers,
 * scan, receiver and observer set up along the way.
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
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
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
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.activity.NormalNewMainActivity;
import com.dortevex.xmj.activity.NormalNewMainActivity;
import com.dortevex.xmj.device.BluetoothControl;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.util.UpDataDeviceNewUtil;
import com.dortevex.xmj.widget.MyProgressDialog;

/**
 * Screen state lives in the fields below and is rewritten by upDateView; mIsOnline and the two
 * countdown fields decide which branch of the refresh and which timer runs.
 */
public class PhoneHolderM4SActivity extends BaseActivity implements View.OnClickListener {

    /***手机视图*****/
    private LinearLayout mBatteryLinearLayout;
    private ImageView mBatteryImageView;
    private ImageView mChargeImageView;
    private ImageView mBatteryLevelImageView;
    private TextView mClickTipTextView;
    private RelativeLayout mKeyDescRelativeLayout;
    private ImageView mPhoneHolderImageView;
    private RelativeLayout mPhoneRelativeLayout;

    private ImageView mAntiloseImageView;
    private TextView mAntiloseTextView;
    private ImageView mFlyImageView;
    private TextView mFlyTextView;
    private ImageView mGpsImageView;
    private TextView mGpsSignalTextView;
    private ImageView mBluetoothImageView;
    private TextView mBluetoothSignalTextView;
    private ImageView mNbImageView;
    private TextView mNbSignalTextView;
    private TextView mBatteryTextView;
    private TextView mMahTextView;
    private ImageView mDemolitionImageView;
    private ImageView mFallImageView;
    private CheckBox mUsbDischargeCheckBox;
    private CheckBox mWirelessDischargeCheckBox;
    private ImageView mConnectionImageView;
    private RelativeLayout mOpenRelativeLayout;
    private RelativeLayout mFindRelativeLayout;
    private RelativeLayout mReleaseRelativeLayout;

    private TextView mUsbTextView;
    private TextView mCTextView;
    private TextView mWirelessTextView;
    private ImageView mUsbLightningImageView;
    private ImageView mUsbLightning2ImageView;
    private ImageView mUsbImageView;
    private ImageView mCLightningImageView;
    private ImageView mCLightning2ImageView;
    private ImageView mCImageView;
    private ImageView mWirelessLightningImageView;
    private ImageView mWirelessLightning2ImageView;
    private ImageView mWirelessImageView;
    private LinearLayout mUsbLinearLayout;
    private LinearLayout mWirelessLinearLayout;

    /****蓝牙设备****/
    private boolean mIsOnline;
    /**
     * Device key from the EXTRA_JID extra; it is the provider selection value and the LeProxy
     * address, and the scan callback and receiver compare it, ignoring case, with Bluetooth
     * addresses.
     */
    private String mJid;
    /**
     * Taken from the EXTRA_SSID extra, then overwritten from the row's sn column on each refresh.
     */
    private String mSn;
    private MyProgressDialog mConnectionDialog;
    private int mCurrentBattery;
    /**
     * Row URI of this device (_id appended to DeviceMetaData.CONTENT_URI); stays null when no row
     * matches mJid, in which case no observer is registered and upDateView finishes the activity.
     */
    private Uri mDeviceUri;
    private boolean mIsAntilose;
    /**
     * Last flymod value read from the row; the fly button sends its negation.
     */
    private boolean mIsFly;
    private boolean mIsTypeC;
    /**
     * Guards the low-battery toast so it shows once; reset to false when a refresh finds the
     * device offline.
     */
    private boolean mIsBatteryTip;

    private LocationManager mLocationManager;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mIsFirstOnline;
    private boolean mIsNetDBM;
    /**
     * Model string from the row; only "m4s02" (any case) gets the GPS signal text filled in.
     */
    private String mModel = "";

    /**
     * Countdown for the direct-connect phase, set to 5 by onConnectionClick and decremented once
     * per second by mFirstTimeOutRunnable.
     */
    private int FIRST_TIME_OUT;
    /**
     * Countdown for the scan phase, set to 30 when the direct connect has not brought the device
     * online; while it is above zero, an offline refresh leaves the scan timer running.
     */
    private int mConnectionTimeOut;

    private LinearLayout mChargeLightningLinearLayout;
    private ImageView mChargeLightningImageView;
    private ImageView mChargeLightning2ImageView;
    /**
     * Charge bucket (0, 10, …, 100) whose drawable is loaded, or -1 when none is; comparing
     * against it keeps the charge animation from restarting on every refresh.
     */
    private int mLastButtery = -1;

    /**
     * Handler that carries both countdown runnables, so removeCallbacks on it cancels them.
     */
    private Handler mHandler = new Handler();
    /**
     * Runs upDateView whenever this device's row changes; registered in onCreate for mDeviceUri
     * only, without descendants.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDateView();
        }
    };

    /**
     * Frame animation currently on mChargeImageView, or null after charging stops or the device
     * goes offline.
     */
    private AnimationDrawable mChargeAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.phone_holder_title);
        setContentView(R.layout.activity_phone_holder_m4s);
        setRightButtonResource(R.drawable.ic_phone_holder_menu_icon);
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        mSn = getIntent().getStringExtra("com.dortevex.EXTRA_SSID");
        UpDataDeviceNewUtil.getDeviceInfoOnSn(this,mSn);
        NormalNewMainActivity.mAddMac = null;
        NormalNewMainActivity.mAddMac = null;
        mIsBatteryTip = false;
        mIsOnline = false;
        initView();
        Cursor cursor;
        // Takes the first row whose jid equals mJid; the loop body always breaks, so it runs at
        // most once.
        cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
                "jid=?", new String[]{mJid}, null);
        while (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
            break;
        }
        cursor.close();
        mIsFirstOnline = false;
        // The first refresh runs before the observer and receiver are registered, so mIsOnline
        // here reflects only the stored online column.
        upDateView();
        // Asks an already-online device for a fresh report with "sync:mrs"; sent only when the
        // first refresh saw it online.
        if (mIsOnline) {
            LeProxy.getInstance().send(mJid, "sync:mrs".getBytes(), true);
        }
        if (mDeviceUri != null) {
            getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
        }
        // One receiver handles LeProxy data, device-offline and device-still events; its handler
        // ignores intents whose EXTRA_ADDRESS differs from mJid.
        IntentFilter filter = new IntentFilter();
        filter.addAction(".LeProxy.ACTION_OPEN_LOCK");
        filter.addAction(DeviceProvider.DEVICE_OFFLINE);
        filter.addAction(DeviceProvider.DEVICE_STILL);
        registerReceiver(mBluetoothReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Cancels both countdowns, the LE scan and the dialog, then unregisters the receiver
            // and observer, so no pending tick or row change reaches this screen afterwards.
            mHandler.removeCallbacks(mFirstTimeOutRunnable);
            stopBluetoothScan();
            disConnectionDialog();
            mHandler.removeCallbacks(mConnectionRunnable);
            unregisterReceiver(mBluetoothReceiver);
            getContentResolver().unregisterContentObserver(mDevicesObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // With auto connection enabled, turns off LeProxy auto-connect for this device and
            // restarts the application service connection that onConnectionClick stops.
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
        // The settings screen gets the same jid extra key that opened this one.
        Intent intent = new Intent(this, PhoneHolderSettingActivity.class);
        intent.putExtra("com.dortevex.EXTRA_JID", mJid);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Views registered in initView without a case here (demolition, fall, release) fall
        // through the switch and do nothing.
        switch (v.getId()) {
            case R.id.connectionImageView:
                // The connect icon acts only while offline; upDateView hides it once the device is
                // online.
                if (!mIsOnline) {
                    onConnectionClick();
                }
                break;
            case R.id.findRelativeLayout:
                // hasRelease rereads the release column directly instead of relying on the last
                // refresh.
                if (hasRelease()) {
                    Toast.makeText(getApplication(), R.string.phone_holder_release_tip, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(this, PhoneHolderFindActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_JID", mJid);
                    startActivity(intent);
                }


                break;
            case R.id.flyImageView:
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sends the opposite of the last stored flymod value, e.g. mIsFly false gives
                // "flymod:true"; the fly icon changes only when upDateView next rereads the row.
                sendMessage("flymod:" + !mIsFly);
                break;
            case R.id.keyDescRelativeLayout:
                startActivity(new Intent(this, PhoneHolderM4SKeyActivity.class));
                break;
            case R.id.openRelativeLayout:
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sends a fixed "clip:true" command; there is no local state to toggle.
                sendMessage("clip:true");
                break;
        }
    }

    private void initView() {
        // Looks up every view once; upDateView and the listeners use these fields, which is why
        // onCreate calls this before the first refresh.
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
        mFallImageView.setOnClickListener(this);
        mFindRelativeLayout.setOnClickListener(this);
        mConnectionImageView.setOnClickListener(this);
        mOpenRelativeLayout.setOnClickListener(this);
        mFlyImageView.setOnClickListener(this);
        mKeyDescRelativeLayout.setOnClickListener(this);
        mReleaseRelativeLayout.setOnClickListener(this);
        // The checkboxes use their own listeners, which send the box's new checked state instead
        // of going through onClick.
        mUsbDischargeCheckBox.setOnClickListener(mDischargeCheckBoxListener);
        mWirelessDischargeCheckBox.setOnClickListener(mWirelessDischargeCheckBoxListener);
        // Starts with the frame animation drawable loaded; the cast assumes that resource is an
        // animation list.
        mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation);
        mChargeAnimation = (AnimationDrawable) mChargeImageView.getDrawable();
    }

    private void upDateView() {
        try {
            // Without a device row URI there is nothing to show, so the screen closes.
            if (mDeviceUri == null) {
                finish();
                return;
            }
            Cursor cursor = getContentResolver().query(mDeviceUri, null, null, null, null);
            // A missing row also closes the screen; a present row is rendered in full on every
            // call.
            if (cursor.moveToFirst()) {
                mBatteryLinearLayout.setVisibility(View.VISIBLE);
                mSn = cursor.getString(cursor.getColumnIndex("sn"));
                mModel = cursor.getString(cursor.getColumnIndex("model"));
                boolean online = cursor.getInt(cursor.getColumnIndex("online")) == 1;
                // Only raises mIsOnline; a stored offline value never lowers it, so after onCreate
                // only the DEVICE_OFFLINE broadcast clears it.
                if (online) {
                    mIsOnline = online;
                }
                int battery = cursor.getInt(cursor.getColumnIndex("battery"));
                mBatteryTextView.setText(battery + "%");
                mBatteryLevelImageView.setImageLevel(battery);
                // Capacity is scaled with integer math from a fixed 6700: battery 45 gives 6700*45
                // = 301500, and dividing by 100 gives "3015mAh".
                mMahTextView.setText(6700 * battery / 100 + "mAh");

                // Read now but acted on only after all views are set: a released device finishes
                // the screen, whether it is online or offline.
                boolean released = cursor.getInt(cursor.getColumnIndex("release")) == 1;

                if (mIsOnline) {//在线离线对view的体现
                    // Coming online cancels any scan-phase timer and closes the connecting dialog,
                    // which is how a manual connect completes; mFirstTimeOutRunnable stops itself
                    // when it next reaches zero and sees mIsOnline.
                    mHandler.removeCallbacks(mConnectionRunnable);
                    disConnectionDialog();
                    if (mModel == null || !mModel.equalsIgnoreCase("m4s02")) {
                        try {
                            if (!mIsFirstOnline) {
                                mIsFirstOnline = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mConnectionImageView.setVisibility(View.GONE);
                    mClickTipTextView.setVisibility(View.GONE);
                    mGpsImageView.setBackgroundResource(R.drawable.ic_phone_holder_gps_on);
                    mBluetoothImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_open);
                    mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_open);
                    // Column charg2 drives the USB checkbox and row, and charg1 the wireless ones,
                    // matching the commands the two checkbox listeners send; either being 1 swaps
                    // the plain holder image for the phone layout.
                    boolean charge1 = cursor.getInt(cursor.getColumnIndex("charg2")) == 1;
                    boolean charge2 = cursor.getInt(cursor.getColumnIndex("charg1")) == 1;
                    mPhoneHolderImageView.setVisibility(charge1 || charge2 ? View.GONE : View.VISIBLE);
                    mPhoneRelativeLayout.setVisibility(charge1 || charge2 ? View.VISIBLE : View.GONE);
                    mUsbDischargeCheckBox.setChecked(charge1);
                    mUsbLinearLayout.setVisibility(charge1 ? View.VISIBLE : View.INVISIBLE);
                    mUsbTextView.setVisibility(charge1 ? View.VISIBLE : View.INVISIBLE);
                    mWirelessDischargeCheckBox.setChecked(charge2);
                    mWirelessLinearLayout.setVisibility(charge2 ? View.VISIBLE : View.INVISIBLE);
                    mWirelessTextView.setVisibility(charge2 ? View.VISIBLE : View.INVISIBLE);

                    mCurrentBattery = battery;
                    mBatteryTextView.setText(battery + "%");
                    mBatteryLevelImageView.setImageLevel(battery);
                    // The text is the raw rssi column plus "db"; a null column shows "nulldb"
                    // through string concatenation.
                    String bluetoothSignal = cursor.getString(cursor.getColumnIndex("rssi"));
                    mBluetoothSignalTextView.setText(bluetoothSignal + "db");
                    // Only model m4s02 shows the GPS value; for other models the GPS text is not
                    // updated here.
                    if (mModel != null && mModel.equalsIgnoreCase("m4s02")) {
                        try {
                            int gpsType = cursor.getInt(cursor.getColumnIndex("gpsrssi"));
                            mGpsSignalTextView.setText(gpsType + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String phoneHolderCharge = cursor.getString(cursor.getColumnIndex("outgeat"));
                    // Missing, "null" or empty output gear counts as "0v"; only "9v" or "12v"
                    // counts as high, which shows the second lightning icon on each open outlet.
                    if (phoneHolderCharge == null || phoneHolderCharge.equalsIgnoreCase("null") || phoneHolderCharge.equalsIgnoreCase("")) {
                        phoneHolderCharge = "0v";
                    }
                    boolean isHigh = phoneHolderCharge.equalsIgnoreCase("9v") ||
                            phoneHolderCharge.equalsIgnoreCase("12v");

                    // outway1 maps to the wireless outlet, outway2 to USB and outway3 to the C
                    // port; an open outlet shows its first lightning, its open icon and text color
                    // 0xff3fb72f, and a closed one shows white text.
                    boolean isNaturalOpen = cursor.getInt(cursor.getColumnIndex("outway1")) == 1;
                    mWirelessLightningImageView.setVisibility(isNaturalOpen ? View.VISIBLE : View.INVISIBLE);
                    mWirelessLightning2ImageView.setVisibility(isNaturalOpen && isHigh ? View.VISIBLE : View.INVISIBLE);
                    mWirelessImageView.setBackgroundResource(isNaturalOpen ?
                            R.drawable.ic_phone_holder_wireless_open : R.drawable.ic_phone_holder_wireless_off);
                    mWirelessTextView.setTextColor(isNaturalOpen ? 0xff3fb72f : Color.WHITE);
                    boolean isUsbOpen = cursor.getInt(cursor.getColumnIndex("outway2")) == 1;
                    mUsbLightningImageView.setVisibility(isUsbOpen ? View.VISIBLE : View.INVISIBLE);
                    mUsbLightning2ImageView.setVisibility(isUsbOpen && isHigh ? View.VISIBLE : View.INVISIBLE);
                    mUsbImageView.setBackgroundResource(isUsbOpen ?
                            R.drawable.ic_phone_holder_usb_open : R.drawable.ic_phone_holder_usb_off);
                    mUsbTextView.setTextColor(isUsbOpen ? 0xff3fb72f : Color.WHITE);
                    boolean isCOpen = cursor.getInt(cursor.getColumnIndex("outway3")) == 1;
                    mCLightningImageView.setVisibility(isCOpen ? View.VISIBLE : View.INVISIBLE);
                    mCLightning2ImageView.setVisibility(isCOpen && isHigh ? View.VISIBLE : View.INVISIBLE);
                    mCImageView.setBackgroundResource(isCOpen ?
                            R.drawable.ic_phone_holder_c_open : R.drawable.ic_phone_holder_c_off);
                    mCTextView.setTextColor(isCOpen ? 0xff3fb72f : Color.WHITE);

                    int mrsErr = cursor.getInt(cursor.getColumnIndex("mrserr"));
                    boolean isDemolition = cursor.getInt(cursor.getColumnIndex("demolition")) == 1;
                    boolean isFall = cursor.getInt(cursor.getColumnIndex("fall")) == 1;
                    // mrserr 1 marks demolition and 2 marks fall. The two checks after this one
                    // set both icons in every case, so they decide the final images: demolition
                    // shows open when its flag is 1 or mrserr is 1, and fall when its flag is 1 or
                    // mrserr is 2.
                    if (mrsErr == 1) {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_open);
                    } else if (mrsErr == 2) {
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_open);
                    } else {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_off);
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_off);
                    }
                    if (isDemolition || mrsErr == 1) {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_open);
                    } else {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_off);
                    }
                    if (isFall || mrsErr == 2) {
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_open);
                    } else {
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_off);
                    }

                    mIsFly = cursor.getInt(cursor.getColumnIndex("flymod")) == 1;
                    mFlyImageView.setBackgroundResource(mIsFly ? R.drawable.ic_phone_holder_fly_open
                            : R.drawable.ic_phone_holder_fly_off);
                    mFlyTextView.setText(mIsFly ? "open" : "off");

                    mIsAntilose = cursor.getInt(cursor.getColumnIndex("antilose")) == 1;
                    mAntiloseImageView.setBackgroundResource(mIsAntilose ? R.drawable.ic_phone_holder_antilose_open
                            : R.drawable.ic_phone_holder_antilose_off);
                    mAntiloseTextView.setText(mIsAntilose ? "open" : "off");

                    String invot = cursor.getString(cursor.getColumnIndex("invot"));
                    // An input voltage that is null or "0v" means not charging: the animation is
                    // dropped, a static level image shows the battery, and mLastButtery is reset
                    // so the next charge loads a drawable again.
                    if (invot == null || invot.equalsIgnoreCase("0v")) {//判断是否有充电
                        mLastButtery = -1;
                        if (mChargeAnimation != null) {
                            mChargeAnimation.stop();
                            mChargeAnimation = null;
                        }
                        mChargeImageView.setImageResource(R.drawable.ic_phone_holder_battery_left_level);
                        mChargeImageView.setImageLevel(battery);
                        mChargeLightningLinearLayout.setVisibility(View.GONE);
                    } else {
                        mChargeLightningLinearLayout.setVisibility(View.VISIBLE);
                        int lowButtery;
                        // Rounds down to a bucket of 10, and only an exact 100 reaches 100:
                        // battery 57 gives 50, 95 gives 90, and 9 gives 0.
                        if (battery == 100) {
                            lowButtery = 100;
                        } else if (battery >= 90) {
                            lowButtery = 90;
                        } else if (battery >= 80) {
                            lowButtery = 80;
                        } else if (battery >= 70) {
                            lowButtery = 70;
                        } else if (battery >= 60) {
                            lowButtery = 60;
                        } else if (battery >= 50) {
                            lowButtery = 50;
                        } else if (battery >= 40) {
                            lowButtery = 40;
                        } else if (battery >= 30) {
                            lowButtery = 30;
                        } else if (battery >= 20) {
                            lowButtery = 20;
                        } else if (battery >= 10) {
                            lowButtery = 10;
                        } else {
                            lowButtery = 0;
                        }
                        // Reloads only when the bucket changes, so a refresh at the same level
                        // leaves the running animation alone; e.g. 57 then 59 both give 50 and
                        // nothing restarts, while 60 switches to the _60 animation.
                        if (mLastButtery != lowButtery) {
                            mLastButtery = lowButtery;
                            if (mChargeAnimation != null) {
                                mChargeAnimation.stop();
                            }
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
                                // A full battery gets the static level image instead of an
                                // animation.
                                case 100:
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_battery_left_level);
                                    mChargeImageView.setImageLevel(battery);
                                    break;
                            }
                            // Only buckets below 100 load an animation list, so only they are cast
                            // and started; if the drawable were anything else, the cast would
                            // throw and the outer catch would end the refresh.
                            if (mLastButtery < 100) {
                                mChargeAnimation = (AnimationDrawable) mChargeImageView.getDrawable();
                                mChargeAnimation.start();
                            }
                        }
                        // invot is non-null here because the null case took the other branch; a 9v
                        // or 12v input shows the second charge lightning.
                        if (invot.equalsIgnoreCase("9v") || invot.equalsIgnoreCase("12v")) {
                            mChargeLightning2ImageView.setVisibility(View.VISIBLE);
                        } else {
                            mChargeLightning2ImageView.setVisibility(View.GONE);
                        }
                    }


                } else {//离线
                    // The offline branch resets what the online branch set, including the charge
                    // animation, the bucket and the low-battery flag, so the next online refresh
                    // starts from scratch.
                    mIsFirstOnline = false;
                    // While the scan-phase countdown is still running, its timer is kept, so a
                    // manual connect keeps retrying through offline refreshes; once the countdown
                    // has reached zero, any remaining post is removed.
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
                    // Fly uses a separate disabled icon here rather than its off icon.
                    mFlyImageView.setBackgroundResource(R.drawable.ic_phone_holder_fly_false_icon);
                    mUsbDischargeCheckBox.setChecked(false);
                    mWirelessDischargeCheckBox.setChecked(false);

                    mBatteryLinearLayout.setVisibility(View.GONE);
                    mBatteryLevelImageView.setImageLevel(50);
                    mIsBatteryTip = false;
                    if (mChargeAnimation != null) {
                        mChargeAnimation.stop();
                        mChargeAnimation = null;
                    }
                    mLastButtery = -1;
                }
                if (released) {
                    finish();
                }
            } else {
                finish();
            }
            cursor.close();
        } catch (Exception e) {
            // A failure while reading columns or casting drawables is only logged, and views set
            // before it keep their new values.
            e.printStackTrace();
        }
    }

    /**
     * A CheckBox has already toggled when its click listener runs, so isChecked is the state the
     * user just chose, e.g. ticking it sends "charg2:true".
     */
    private View.OnClickListener mDischargeCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When offline, only the toast appears and no command is sent; the box keeps its
            // toggled look until the next refresh, where the offline branch unchecks it.
            if (!mIsOnline) {
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }

            String command = "charg2:" + mUsbDischargeCheckBox.isChecked();
            sendMessage(command);
        }
    };

    private View.OnClickListener mWirelessDischargeCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnline) {
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }

            // The wireless box sends charg1, matching the charg1 column that upDateView reads into
            // its checked state.
            String command = "charg1:" + mWirelessDischargeCheckBox.isChecked();
            sendMessage(command);
        }
    };

    /**
     * Every command goes to mJid through LeProxy as bytes in the platform default charset, with
     * the same true flag used for every send in this class.
     */
    private void sendMessage(String data) {
        LeProxy.getInstance().send(mJid, data.getBytes(), true);
    }

    /**
     * Reads the release column fresh and returns false when the row no longer exists; the loop
     * returns on its first pass, so it acts as a single if.
     */
    private boolean hasRelease() {
        Cursor cursor = getContentResolver().query(mDeviceUri, null, null, null, null);
        while (cursor.moveToFirst()) {
            boolean isRelease = cursor.getInt(cursor.getColumnIndex("release")) == 1;
            cursor.close();
            return isRelease;
        }
        cursor.close();
        return false;
    }

    /**
     * Manual connect, only while offline: it requires an enabled adapter and refuses a released
     * device. It drops every LeProxy connection and, with auto connection on, stops the
     * application service's devices and scan. Then it shows the dialog, connects directly and
     * starts the five-tick first timeout.
     */
    private void onConnectionClick() {
        if (!mIsOnline) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            NormalNewMainActivity.mAddMac = null;
            NormalNewMainActivity.mAddMac = null;
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Toast.makeText(getApplication(), R.string.phone_holder_open_bluetooth, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // Kept so the scan phase and onDestroy can start and stop the LE scan; both do
                // nothing while this field is null.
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
                showConnectionDialog();
                LeProxy.getInstance().connect(mJid, true, false);
                // Reset on every attempt; the first tick runs one second later.
                FIRST_TIME_OUT = 5;
                mHandler.postDelayed(mFirstTimeOutRunnable, 1000); /*首次连接的*/
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scan results arrive for every advertiser; only the one whose address equals mJid stops the
     * scan and triggers a direct connect, which is posted to the UI thread.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mJid != null && mJid.equalsIgnoreCase(device.getAddress())) {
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
     * Ticks once a second: with FIRST_TIME_OUT at 5, the posts at 1 to 5 s count it down to 0, and
     * the sixth tick, about 6 s after the click, decides. If the device is still offline, the
     * direct connect is dropped and the scan phase starts with 30 ticks; if it is online, the
     * timer just stops.
     */
    private Runnable mFirstTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (FIRST_TIME_OUT > 0) {
                FIRST_TIME_OUT--;
                mHandler.postDelayed(this, 1000);
            } else {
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

    private void startBluetoothScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    private void stopBluetoothScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Scan-phase countdown: it makes 30 decrements at one per second, and on the next tick, about
     * 31 s after it began, it gives up. It stops the scan, closes the dialog, turns off
     * auto-connect, disconnects and shows the failure toast. upDateView cancels it early when the
     * device comes online.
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
     * Each call stores a new dialog in the field; disConnectionDialog dismisses only the one held
     * there.
     */
    private void showConnectionDialog() {
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage(getString(R.string.phone_holder_connection_tip));
    }

    /**
     * Does nothing when no dialog was shown or it is already closed, so the online refresh, the
     * scan timer and onDestroy can all call it.
     */
    private void disConnectionDialog() {
        if (mConnectionDialog != null && mConnectionDialog.isShowing()) {
            mConnectionDialog.dismiss();
        }
    }

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action needs an EXTRA_ADDRESS equal to mJid, ignoring case; events for other
            // devices are ignored.
            String jid = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if (mJid != null && jid != null && jid.equalsIgnoreCase(mJid)) {
                if (intent.getAction().equalsIgnoreCase(".LeProxy.ACTION_OPEN_LOCK")) {
                    try {
                        String data = intent.getStringExtra(".LeProxy.EXTRA_DATA");
                        // The payload is "key:value", e.g. "bat:1" gives key "bat" and value 1; a
                        // missing or non-numeric value throws, and the exception is only logged.
                        String[] datas = data.split(":");
                        String key = datas[0];
                        switch (key) {
                            case "incharg":
                                break;
                            case "inway":
                                // Port 1 sets mIsTypeC, port 2 clears it, and any other value
                                // leaves it unchanged.
                                int port = Integer.valueOf(datas[1]);
                                switch (port) {
                                    case 1:
                                        mIsTypeC = true;
                                        break;
                                    case 2:
                                        mIsTypeC = false;
                                        break;
                                }
                                break;
                            case "ingeat":
                                break;
                            case "bat":
                                int battery = Integer.valueOf(datas[1]);
                                // A level below 2 percent shows the low-power toast once;
                                // mIsBatteryTip stays set until an offline refresh clears it.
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
                    // Marks the device offline before refreshing, because upDateView itself can
                    // only set mIsOnline to true.
                    mIsOnline = false;
                    upDateView();
                } else if (intent.getAction().equalsIgnoreCase(DeviceProvider.DEVICE_STILL)) {
                    // A still event disconnects this device and closes the screen.
                    LeProxy.getInstance().disconnect(mJid);
                    finish();
                }
            }
        }
    };

    /**
     * Disconnects every device stored in the provider except this one; the jid comparison ignores
     * case.
     */
    private void disConnectionDevice() {
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            String jid = cursor.getString(cursor.getColumnIndex("jid"));
            if (!jid.equalsIgnoreCase(mJid)) {
                LeProxy.getInstance().disconnect(jid);
            }
        }
        cursor.close();
    }

}
