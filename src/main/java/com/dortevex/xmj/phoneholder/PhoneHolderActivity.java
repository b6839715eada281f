/*
 * Shows the live status of one device, identified by the jid extra, and sends it text commands in
 * the form "key:value". onCreate finds the device's provider row by jid and registers a
 * ContentObserver on it. Each change to that row re-runs upDateView, which redraws battery,
 * outputs, alarms and charge animation from the row's columns. Clicks and checkboxes send commands
 * through LeProxy only while mIsOnline is set. A broadcast receiver handles data and offline
 * events for the same address. When offline, the connect button runs an LE scan for that address,
 * then a connect, under a one-second countdown on mHandler that ends in a failure toast.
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
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.activity.NormalNewMainActivity;
import com.dortevex.xmj.activity.NormalNewMainActivity;
import com.dortevex.xmj.device.BluetoothControl;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.widget.MyProgressDialog;

/**
 * Acts as the click listener for the image and layout views bound in initView; the three
 * checkboxes use their own listeners so each can read its own checked state.
 */
public class PhoneHolderActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used in three ways: as the provider key in the "jid=?" query, as the target of every LeProxy
     * call, and as the address compared case-insensitively against scan results and broadcast
     * extras.
     */
    private String mJid;
    /**
     * Built from the matched row's _id in onCreate; it stays null when no row has this jid, and
     * the observer is registered only when it is non-null.
     */
    private Uri mDeviceUri;

    private ImageView mPhoneHolderImageView;
    private ImageView mConnectionImageView;
    private RelativeLayout mPhoneRelativeLayout;
    private ImageView mBatteryImageView;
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
    private LinearLayout mBatteryLinearLayout;
    private ImageView mChargeImageView;
    private ImageView mBatteryLevelImageView;
    private TextView mClickTipTextView;
    private ImageView mFlyImageView;
    private LinearLayout mUsbLinearLayout;
    private LinearLayout mWirelessLinearLayout;
    private LinearLayout mChargeLightningLinearLayout;
    private ImageView mChargeLightningImageView;
    private ImageView mChargeLightning2ImageView;
    private ImageView mBluetoothImageView;
    private TextView mBluetoothSignalTextView;
    private ImageView mNbImageView;
    private TextView mNbSignalTextView;
    private ImageView mVoiceImageView;
    private TextView mBatteryTextView;
    private TextView mMahTextView;
    private ImageView mDemolitionImageView;
    private ImageView mFallImageView;
    private CheckBox mUsbDischargeCheckBox;
    private CheckBox mWirelessDischargeCheckBox;
    private CheckBox mLightCheckBox;
    private RelativeLayout mOpenRelativeLayout;
    private RelativeLayout mMusicRelativeLayout;
    private RelativeLayout mFindRelativeLayout;

    /**
     * upDateView only ever sets this to true; it is cleared in onCreate and by the DEVICE_OFFLINE
     * broadcast. Every command path checks it first.
     */
    private boolean mIsOnline;
    /**
     * Mirrors the flymod column from the last refresh; the fly button sends its negation.
     */
    private boolean mIsFly;
    private int mCurrentBattery;
    /**
     * The ten-step battery bucket whose charge drawable is currently loaded; -1 means none, so the
     * next charging refresh always loads a drawable.
     */
    private int mLastButtery = -1;
    /**
     * Created on the main thread, so the connection countdown runs there and can touch views and
     * show toasts.
     */
    private Handler mHandler = new Handler();
    /**
     * The running charge AnimationDrawable, or null once it has been stopped because the device is
     * not charging or has gone offline.
     */
    private AnimationDrawable mChargeAnimation;
    private boolean mIsTypeC;

    private MyProgressDialog mConnectionDialog;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Seconds left in a connect attempt; onConnectionClick sets it to 30 and mConnectionRunnable
     * counts it down once a second.
     */
    private int mConnectionTimeOut;
    /**
     * Makes the low-power toast appear once; it is re-armed when upDateView takes the offline
     * branch.
     */
    private boolean mIsBatteryTip;

    /**
     * The Handler is built while the activity is constructed, so onChange is delivered on the main
     * thread and upDateView can change views directly.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean bool) {
            upDateView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.phone_holder_title);
        setContentView(R.layout.activity_phone_holder);
        setRightButtonResource(R.drawable.ic_phone_holder_menu_icon);
        // The same extra key is passed on to the settings, colour and find screens so that they
        // act on this device.
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        NormalNewMainActivity.mAddMac = null;
        NormalNewMainActivity.mAddMac = null;
        // Reset before the first refresh so that the initial state comes only from the provider
        // row.
        mIsBatteryTip = false;
        mIsOnline = false;
        // Must run before upDateView, which writes to the views that initView binds.
        initView();
        // Only the first matching row is used; with no match, mDeviceUri stays null.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
                "jid=?", new String[]{mJid}, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
        }
        c.close();
        upDateView();
        // Requests a sync of the mrs data only if the first refresh found the device online.
        if (mIsOnline) {
            LeProxy.getInstance().send(mJid, "sync:mrs".getBytes(), true);
        }
        if (mDeviceUri != null) {
            // notifyForDescendants is false, so only changes to this exact row URI trigger a
            // refresh.
            getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
        }
        // All three actions are filtered again in the receiver by the address extra, so events for
        // other devices are ignored.
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(".LeProxy.ACTION_OPEN_LOCK");
        bluetoothFilter.addAction(DeviceProvider.DEVICE_OFFLINE);
        bluetoothFilter.addAction(DeviceProvider.DEVICE_STILL);
        registerReceiver(mBluetoothReceiver, bluetoothFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A throw in any step prints the stack trace and skips the remaining steps of this block,
        // but it does not stop the auto-connect block below.
        try {
            stopBluetoothScan();
            disConnectionDialog();
            mHandler.removeCallbacks(mConnectionRunnable);
            unregisterReceiver(mBluetoothReceiver);
            getContentResolver().unregisterContentObserver(mDevicesObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // When app-wide auto connection is on, this turns off auto-connect for this device and
            // restarts the application service connection that onConnectionClick stopped.
            if (MyApplication.IS_AUTO_CONNECTION) {
                LeProxy.getInstance().setAutoConnect(mJid, false);
                BluetoothControl.getInstance().getApplicationService().startConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRightButtonClick(View view) {
        super.onRightButtonClick(view);
        Intent intent = new Intent(this, PhoneHolderSettingActivity.class);
        intent.putExtra("com.dortevex.EXTRA_JID", mJid);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // The demolition and fall images are registered as listeners but fall through to default,
        // so clicking them does nothing.
        switch (view.getId()) {
            case R.id.voiceImageView:
                startActivity(new Intent(this, PhoneHolderVoiceListActivity.class));
                break;
            case R.id.connectionImageView:
                // The connect button is hidden while online anyway; this guard also stops a second
                // scan from starting once the device is connected.
                if (!mIsOnline) {
                    onConnectionClick();
                }
                break;
            case R.id.musicRelativeLayout:
                Intent musicIntent = new Intent(this, PhoneHolderColorSettingActivity.class);
                musicIntent.putExtra("com.dortevex.EXTRA_JID", mJid);
                startActivity(musicIntent);
                break;
            case R.id.findRelativeLayout:
                Intent findIntent = new Intent(this, PhoneHolderFindActivity.class);
                findIntent.putExtra("com.dortevex.EXTRA_JID", mJid);
                startActivity(findIntent);
                break;
            case R.id.openRelativeLayout:
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.device_info_device_offline,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The open command carries no state; it always sends "clip:true".
                sendMessage("clip:true");
                break;
            case R.id.flyImageView:
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.device_info_device_offline,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The toggle is worked out from the last refreshed state: with mIsFly false this
                // sends "flymod:true". The icon changes only after the provider row updates and
                // the observer fires.
                sendMessage("flymod:" + !mIsFly);
                break;
            default:
                break;
        }
    }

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
        mFlyImageView = (ImageView) findViewById(R.id.flyImageView);
        mUsbLinearLayout = (LinearLayout) findViewById(R.id.usbLinearLayout);
        mWirelessLinearLayout = (LinearLayout) findViewById(R.id.wirelessLinearLayout);
        mChargeLightningLinearLayout = (LinearLayout) findViewById(R.id.chargeLightningLinearLayout);
        mChargeLightningImageView = (ImageView) findViewById(R.id.chargeLightningImageView);
        mChargeLightning2ImageView = (ImageView) findViewById(R.id.chargeLightning2ImageView);
        mBluetoothImageView = (ImageView) findViewById(R.id.bluetoothImageView);
        mBluetoothSignalTextView = (TextView) findViewById(R.id.bluetoothSignalTextView);
        mNbImageView = (ImageView) findViewById(R.id.nbImageView);
        mNbSignalTextView = (TextView) findViewById(R.id.nbSignalTextView);
        mVoiceImageView = (ImageView) findViewById(R.id.voiceImageView);
        mBatteryTextView = (TextView) findViewById(R.id.batteryTextView);
        mMahTextView = (TextView) findViewById(R.id.mahTextView);
        mDemolitionImageView = (ImageView) findViewById(R.id.demolitionImageView);
        mFallImageView = (ImageView) findViewById(R.id.fallImageView);
        mUsbDischargeCheckBox = (CheckBox) findViewById(R.id.usbDischargeCheckBox);
        mWirelessDischargeCheckBox = (CheckBox) findViewById(R.id.wirelessDischargeCheckBox);
        mLightCheckBox = (CheckBox) findViewById(R.id.lightCheckBox);
        mOpenRelativeLayout = (RelativeLayout) findViewById(R.id.openRelativeLayout);
        mMusicRelativeLayout = (RelativeLayout) findViewById(R.id.musicRelativeLayout);
        mFindRelativeLayout = (RelativeLayout) findViewById(R.id.findRelativeLayout);

        mVoiceImageView.setOnClickListener(this);
        mDemolitionImageView.setOnClickListener(this);
        mFallImageView.setOnClickListener(this);
        mMusicRelativeLayout.setOnClickListener(this);
        mFindRelativeLayout.setOnClickListener(this);
        mConnectionImageView.setOnClickListener(this);
        mOpenRelativeLayout.setOnClickListener(this);
        mFlyImageView.setOnClickListener(this);
        mUsbDischargeCheckBox.setOnClickListener(mDischargeCheckBoxListener);
        mWirelessDischargeCheckBox.setOnClickListener(mWirelessDischargeCheckBoxListener);
        mLightCheckBox.setOnClickListener(mLightCheckBoxListener);
        // The image starts on the base charge animation so the cast below holds; the cast needs a
        // drawable that is an AnimationDrawable.
        mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation);
        mChargeAnimation = (AnimationDrawable) mChargeImageView.getDrawable();
    }

    /**
     * Re-reads the single device row and redraws the screen. It runs at startup, on every observer
     * change and after the offline broadcast.
     */
    private void upDateView() {
        Cursor c = null;
        try {
            c = getContentResolver().query(mDeviceUri, null, null, null, null);
            // An empty result means the row is gone, and the activity closes itself.
            if (c.moveToFirst()) {
                mBatteryLinearLayout.setVisibility(View.VISIBLE);
                boolean isOnline = c.getInt(c.getColumnIndex("online")) == 1 ? true : false;
                // An offline row does not clear the flag here; only the broadcast receiver and
                // onCreate do that.
                if (isOnline) mIsOnline = true;
                String deviceName = c.getString(c.getColumnIndex("name"));
                int battery = c.getInt(c.getColumnIndex("battery"));
                mBatteryTextView.setText(battery + "%");
                mBatteryLevelImageView.setImageLevel(battery);
                // Integer arithmetic: battery * 10000 / 100 equals battery * 100, so 57 percent
                // shows "5700mAh".
                mMahTextView.setText((battery * 10000) / 100 + "mAh");
                if (mIsOnline) {
                    // Coming online ends any pending connect attempt: the dialog is dismissed and
                    // the countdown is cancelled before it can show the failure toast.
                    disConnectionDialog();
                    mHandler.removeCallbacks(mConnectionRunnable);
                    mConnectionImageView.setVisibility(View.GONE);
                    mClickTipTextView.setVisibility(View.GONE);
                    mBluetoothImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_open);
                    mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_open);
                    // charg2 drives the USB discharge checkbox and charg1 the wireless one,
                    // matching the commands their listeners send.
                    boolean isUsbOpen = c.getInt(c.getColumnIndex("charg2")) == 1 ? true : false;
                    boolean isWirelessOpen = c.getInt(c.getColumnIndex("charg1")) == 1 ? true : false;
                    // The phone image appears only while at least one discharge path is enabled.
                    mPhoneRelativeLayout.setVisibility(isUsbOpen || isWirelessOpen ? View.VISIBLE : View.GONE);
                    mUsbDischargeCheckBox.setChecked(isUsbOpen);
                    // INVISIBLE rather than GONE keeps the row's space, so the layout does not
                    // shift when a path toggles.
                    mUsbLinearLayout.setVisibility(isUsbOpen ? View.VISIBLE : View.INVISIBLE);
                    mUsbTextView.setVisibility(isUsbOpen ? View.VISIBLE : View.INVISIBLE);
                    mWirelessDischargeCheckBox.setChecked(isWirelessOpen);
                    mWirelessLinearLayout.setVisibility(isWirelessOpen ? View.VISIBLE : View.INVISIBLE);
                    mWirelessTextView.setVisibility(isWirelessOpen ? View.VISIBLE : View.INVISIBLE);
                    // Any positive flight value counts as on, whereas the other flags require
                    // exactly 1.
                    boolean isLightOpen = c.getInt(c.getColumnIndex("flight")) > 0;
                    mLightCheckBox.setChecked(isLightOpen);
                    mCurrentBattery = battery;
                    String rssi = c.getString(c.getColumnIndex("rssi"));
                    mBluetoothSignalTextView.setText(rssi + "db");
                    String nbRssi = c.getString(c.getColumnIndex("nbrssi"));
                    mNbSignalTextView.setText(nbRssi + "db");
                    String outgeat = c.getString(c.getColumnIndex("outgeat"));
                    // A second lightning bolt marks the high-voltage output gears; it shows only
                    // when an outlet is on and outgeat is "9v" or "12v", compared ignoring case.
                    boolean is9vAnd12v = "9v".equalsIgnoreCase(outgeat)
                            || "12v".equalsIgnoreCase(outgeat);
                    // outway1 maps to the wireless outlet, outway2 to USB and outway3 to C; each
                    // one lit turns its label opaque green, otherwise opaque white.
                    boolean isOutway1Open = c.getInt(c.getColumnIndex("outway1")) == 1 ? true : false;
                    mWirelessLightningImageView.setVisibility(isOutway1Open ? View.VISIBLE : View.INVISIBLE);
                    mWirelessLightning2ImageView.setVisibility(isOutway1Open && is9vAnd12v ? View.VISIBLE : View.INVISIBLE);
                    mWirelessImageView.setBackgroundResource(isOutway1Open ? R.drawable.ic_phone_holder_wireless_open : R.drawable.ic_phone_holder_wireless_off);
                    mWirelessTextView.setTextColor(isOutway1Open ? 0xFF3FB72F : 0xFFFFFFFF);
                    boolean isOutway2Open = c.getInt(c.getColumnIndex("outway2")) == 1 ? true : false;
                    mUsbLightningImageView.setVisibility(isOutway2Open ? View.VISIBLE : View.INVISIBLE);
                    mUsbLightning2ImageView.setVisibility(isOutway2Open && is9vAnd12v ? View.VISIBLE : View.INVISIBLE);
                    mUsbImageView.setBackgroundResource(isOutway2Open ? R.drawable.ic_phone_holder_usb_open : R.drawable.ic_phone_holder_usb_off);
                    mUsbTextView.setTextColor(isOutway2Open ? 0xFF3FB72F : 0xFFFFFFFF);
                    boolean isOutway3Open = c.getInt(c.getColumnIndex("outway3")) == 1 ? true : false;
                    mCLightningImageView.setVisibility(isOutway3Open ? View.VISIBLE : View.INVISIBLE);
                    mCLightning2ImageView.setVisibility(isOutway3Open && is9vAnd12v ? View.VISIBLE : View.INVISIBLE);
                    mCImageView.setBackgroundResource(isOutway3Open ? R.drawable.ic_phone_holder_c_open : R.drawable.ic_phone_holder_c_off);
                    mCTextView.setTextColor(isOutway3Open ? 0xFF3FB72F : 0xFFFFFFFF);
                    // mrserr 1 lights only the demolition icon, 2 lights only the fall icon, and
                    // any other value lights neither.
                    int mrs = c.getInt(c.getColumnIndex("mrserr"));
                    if (mrs == 1) {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_open);
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_off);
                    } else if (mrs == 2) {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_off);
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_open);
                    } else {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_off);
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_off);
                    }
                    boolean isFlyOpen = c.getInt(c.getColumnIndex("flymod")) == 1
                            ? true : false;
                    mIsFly = isFlyOpen;
                    mFlyImageView.setBackgroundResource(isFlyOpen ? R.drawable.ic_phone_holder_fly_true_icon
                            : R.drawable.ic_phone_holder_fly_false_icon);
                    boolean isCharge = c.getInt(c.getColumnIndex("incharg")) == 1
                            ? true : false;
                    // When not charging, the animation is stopped and dropped, and the bucket is
                    // reset to -1 so that charging later reloads the drawable. The image then
                    // shows a static level drawable at the raw battery value.
                    if (!isCharge) {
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
                        // round the battery level down to a step of ten for the charge animation
                        int nowBattery = 0;
                        if (battery == 100) {
                            nowBattery = 100;
                        } else if (battery >= 90) {
                            nowBattery = 90;
                        } else if (battery >= 80) {
                            nowBattery = 80;
                        } else if (battery >= 70) {
                            nowBattery = 70;
                        } else if (battery >= 60) {
                            nowBattery = 60;
                        } else if (battery >= 50) {
                            nowBattery = 50;
                        } else if (battery >= 40) {
                            nowBattery = 40;
                        } else if (battery >= 30) {
                            nowBattery = 30;
                        } else if (battery >= 20) {
                            nowBattery = 20;
                        } else if (battery >= 10) {
                            nowBattery = 10;
                        }
                        // The drawable is swapped only when the bucket changes, so repeated
                        // refreshes inside one bucket leave the running animation alone.
                        if (mLastButtery != nowBattery) {
                            mLastButtery = nowBattery;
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
                                // A full battery gets the static level drawable instead of an
                                // animation, so it is excluded from starting below.
                                case 100:
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_battery_left_level);
                                    mChargeImageView.setImageLevel(battery);
                                    break;
                                default:
                                    break;
                            }
                            // For buckets 0 to 90 the drawable just set is an AnimationDrawable;
                            // it is cast and started and kept so that it can be stopped later.
                            if (mLastButtery < 100) {
                                mChargeAnimation = (AnimationDrawable) mChargeImageView.getDrawable();
                                mChargeAnimation.start();
                            }
                        }
                        // The input gear controls the second bolt on the charge indicator, using
                        // the same 9v/12v rule as the outputs.
                        String ingeat = c.getString(c.getColumnIndex("ingeat"));
                        if ("9v".equalsIgnoreCase(ingeat) || "12v".equalsIgnoreCase(ingeat)) {
                            mChargeLightning2ImageView.setVisibility(View.VISIBLE);
                        } else {
                            mChargeLightning2ImageView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // The countdown is removed only once it has expired, so a connect attempt in
                    // progress keeps counting down through offline refreshes.
                    if (mConnectionTimeOut <= 0) {
                        mHandler.removeCallbacks(mConnectionRunnable);
                    }
                    // The offline branch shows the connect button and tip and resets every
                    // indicator, checkbox and signal label to its off state.
                    mConnectionImageView.setVisibility(View.VISIBLE);
                    mClickTipTextView.setVisibility(View.VISIBLE);
                    mBluetoothImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_off);
                    mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_off);
                    mBluetoothSignalTextView.setText("");
                    mNbSignalTextView.setText("");
                    mPhoneRelativeLayout.setVisibility(View.GONE);
                    mChargeLightningLinearLayout.setVisibility(View.GONE);
                    mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_off);
                    mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_off);
                    mFlyImageView.setBackgroundResource(R.drawable.ic_phone_holder_fly_false_icon);
                    mUsbDischargeCheckBox.setChecked(false);
                    mWirelessDischargeCheckBox.setChecked(false);
                    mLightCheckBox.setChecked(false);
                    mBatteryLinearLayout.setVisibility(View.GONE);
                    // The level is set to a middle value while the battery block is hidden.
                    mBatteryLevelImageView.setImageLevel(50);
                    mIsBatteryTip = false;
                    if (mChargeAnimation != null) {
                        mChargeAnimation.stop();
                        mChargeAnimation = null;
                    }
                    // This forces the next charging refresh to load and start a fresh animation.
                    mLastButtery = -1;
                }
            } else finish();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private View.OnClickListener mDischargeCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!mIsOnline) {
                Toast.makeText(getApplication(), R.string.device_info_device_offline,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            String command = "charg2:" + mUsbDischargeCheckBox.isChecked();
            sendMessage(command);
        }
    };

    private View.OnClickListener mWirelessDischargeCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!mIsOnline) {
                Toast.makeText(getApplication(), R.string.device_info_device_offline,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // The same pattern as the USB box, but for the wireless path under key charg1.
            String command = "charg1:" + mWirelessDischargeCheckBox.isChecked();
            sendMessage(command);
        }
    };

    private View.OnClickListener mLightCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!mIsOnline) {
                Toast.makeText(getApplication(), R.string.device_info_device_offline,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Unlike the discharge boxes, the light command uses 1 and 0 rather than true and
            // false.
            String command = mLightCheckBox.isChecked() ? "flight:1" : "flight:0";
            sendMessage(command);
        }
    };

    private void sendMessage(String msg) {
        // The string is encoded with String.getBytes(), the platform default charset, and sent to
        // mJid. Every caller in this class passes true as the third argument.
        LeProxy.getInstance().send(mJid, msg.getBytes(), true);
    }

    private boolean hasRelease() {
        // Reads the row's release column; it returns true only when the value is exactly 1, and
        // false when the row is missing.
        Cursor c = getContentResolver().query(mDeviceUri, null, null, null, null);
        boolean isRelease = false;
        if (c.moveToFirst()) {
            int release = c.getInt(c.getColumnIndex("release"));
            isRelease = release == 1;
        }
        c.close();
        return isRelease;
    }

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no address, or for a different device compared ignoring case, are
            // dropped before the action is checked.
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if (mJid == null || address == null) {
                return;
            }
            if (address.equalsIgnoreCase(mJid)) {
                if (intent.getAction().equalsIgnoreCase(".LeProxy.ACTION_OPEN_LOCK")) {
                    try {
                        String data = intent.getStringExtra(".LeProxy.EXTRA_DATA");
                        // The data is "type:value". A missing value makes list[1] throw, which the
                        // catch below prints, and the event is ignored.
                        String[] list = data.split(":");
                        String typeName = list[0];
                        switch (typeName) {
                            // The ingeat and incharg events need no action here; those values
                            // reach the screen through the provider row and upDateView.
                            case "ingeat":
                                break;
                            case "inway":
                                // 1 sets the type-C flag, 2 clears it, and any other value leaves
                                // it unchanged. A non-numeric value throws and is caught.
                                int type = Integer.valueOf(list[1]);
                                switch (type) {
                                    case 1:
                                        mIsTypeC = true;
                                        break;
                                    case 2:
                                        mIsTypeC = false;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case "bat":
                                int battery = Integer.valueOf(list[1]);
                                // For example "bat:1" shows the low-power toast the first time;
                                // later low readings stay silent until the offline refresh re-arms
                                // mIsBatteryTip.
                                if (battery < 2 && !mIsBatteryTip) {
                                    mIsBatteryTip = true;
                                    Toast.makeText(getApplication(), R.string.phone_holder_power_low,
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case "incharg":
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equalsIgnoreCase(DeviceProvider.DEVICE_OFFLINE)) {
                    // The flag must be cleared before the refresh, because upDateView never sets
                    // it to false and would otherwise keep showing the online view.
                    mIsOnline = false;
                    upDateView();
                } else if (intent.getAction().equalsIgnoreCase(DeviceProvider.DEVICE_STILL)) {
                    // This drops the link to this device and closes the screen.
                    LeProxy.getInstance().disconnect(mJid);
                    finish();
                }
            }
        }
    };

    private void onConnectionClick() {
        if (!mIsOnline) {
            // Connecting needs an enabled Bluetooth adapter; without one, the user only gets a
            // toast.
            BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                Toast.makeText(getApplication(), R.string.phone_holder_open_bluetooth,
                        Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Saved so that the scan start and stop helpers, including the one in
                    // onDestroy, use the same adapter and callback.
                    mBluetoothAdapter = adapter;
                    // While the release flag is set, the connect attempt is refused with a tip.
                    if (hasRelease()) {
                        Toast.makeText(getApplication(), R.string.phone_holder_release_tip,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        DeviceProvider.mIsLoseAram = true;
                        // Every existing LeProxy connection is dropped first, so the only connect
                        // that follows is the one for this jid from the scan callback.
                        LeProxy.getInstance().disConnectionAllDevice(this);
                        // With auto connection on, the application service's devices and scan are
                        // stopped as well; onDestroy restarts that service connection.
                        if (MyApplication.IS_AUTO_CONNECTION) {
                            BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                            BluetoothControl.getInstance().getApplicationService().stopScan();
                        }
                        startBluetoothScan();
                        showConnectionDialog();
                        // Trace of the countdown: the first tick runs after one second and takes
                        // 30 to 29. The thirtieth tick takes 1 to 0, and the thirty-first, about
                        // 31 seconds in, finds 0 and fails.
                        mConnectionTimeOut = 30;
                        mHandler.postDelayed(mConnectionRunnable, 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This does nothing until onConnectionClick has stored an adapter. It uses the unfiltered
     * legacy LE scan; filtering by address happens in the callback.
     */
    private void startBluetoothScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
            // Only the advertisement whose address matches mJid, ignoring case, counts. Signal
            // strength and scan record are not used.
            if (mJid.equalsIgnoreCase(bluetoothDevice.getAddress())) {
                // Stopping the scan first means later advertisements from the same device do not
                // trigger more connects.
                stopBluetoothScan();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The connect is posted to the UI thread with runOnUiThread rather than
                        // made from the scan callback's thread.
                        LeProxy.getInstance().connect(mJid, true, false);
                    }
                });
            }
        }
    };

    private void stopBluetoothScan() {
        // This does nothing when no adapter was stored, so onDestroy can call it whether or not a
        // scan was ever started.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void showConnectionDialog() {
        // Kept in a field so that success in upDateView, the timeout in mConnectionRunnable and
        // onDestroy can each dismiss it.
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage(getString(R.string.phone_holder_connection_tip));
    }

    private Runnable mConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick re-posts itself one second later until the counter reaches zero. A
            // successful connection stops the chain earlier through removeCallbacks in upDateView.
            if (mConnectionTimeOut > 0) {
                mConnectionTimeOut -= 1;
                mHandler.postDelayed(this, 1000);
            } else {
                try {
                    // On timeout the scan and dialog are ended, auto-connect for this device is
                    // turned off and any half-open link is dropped before the failure toast.
                    stopBluetoothScan();
                    disConnectionDialog();
                    mHandler.removeCallbacks(this);
                    LeProxy.getInstance().setAutoConnect(mJid, false);
                    LeProxy.getInstance().disconnect(mJid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplication(), R.string.phone_holder_connection_fail,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void disConnectionDialog() {
        // The field is never cleared, so this checks isShowing to avoid dismissing a dialog that
        // is already gone.
        if (mConnectionDialog != null) {
            if (mConnectionDialog.isShowing()) {
                mConnectionDialog.dismiss();
            }
        }
    }

    private void disConnectionDevice() {
        // Walks every stored device row and disconnects each jid that differs from mJid, ignoring
        // case, so this device's link is kept.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            String jid = c.getString(c.getColumnIndex("jid"));
            if (!jid.equalsIgnoreCase(mJid)) {
                LeProxy.getInstance().disconnect(jid);
            }
        }
        c.close();
    }
}
