/*
 * Drives a test and control screen for one Bluetooth phone-holder device, whose state is read from
 * its row in the DeviceMetaData content provider. onCreate finds that row by the JID extra, draws
 * it with upDateView and redraws whenever the observer reports a change to the row, so most of the
 * screen follows the database rather than Bluetooth replies directly. Buttons and checkboxes send
 * short key:value text commands through LeProxy and then wait for the row to change. When the
 * device is offline, a tap on the connection image starts a direct connect, then after a
 * five-second countdown falls back to a BLE scan with a thirty-second countdown, both timed on one
 * Handler. Other helpers call server endpoints with OkHttp and, on success, send device commands
 * and update or delete local provider rows.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.dortevex.xmj.util.UpDataDeviceNewUtil;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Acts as the single OnClickListener for the plain views wired in initView. The four checkboxes
 * get their own listeners so each can build its command from the checked state the click has just
 * produced.
 */
public class PhoneHolderMS2TestActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mPhoneHolderImageView, mConnectionImageView, mUsbLightningImageView, mUsbLightning2ImageView,
            mUsbImageView, mCLightningImageView, mCLightning2ImageView, mCImageView, mWirelessLightningImageView,
            mWirelessLightning2ImageView, mWirelessImageView, mAntiloseImageView, mFlyImageView,
            mGpsImageView, mBatteryImageView, mBluetoothImageView, mNbImageView, mDemolitionImageView,
            mFallImageView, mBatteryLevelImageView, mChargeImageView, mChargeLightningImageView,
            mChargeLightning2ImageView;
    private TextView mBluetoothSignalTextView, mNbSignalTextView, mGpsSignalTextView, mBatteryTextView, mMahTextView,
            mBoxNumTextView, mClickTipTextView, mUsbTextView, mCTextView, mWirelessTextView, mAntiloseTextView,
            mFlyTextView;
    private LinearLayout mUsbLinearLayout, mWirelessLinearLayout, mChargeLightningLinearLayout, mBatteryLinearLayout;
    private RelativeLayout mPhoneRelativeLayout, mKeyDescRelativeLayout, mBoxRelativeLayout, mReleaseRelativeLayout,
            mOpenRelativeLayout, mFindRelativeLayout;
    private Button mOutButton;

    /**
     * Row URI of this device, built from the matching _id in onCreate. It stays null when no row
     * matches the JID; the observer is then not registered and hasRelease returns false.
     */
    private Uri mDeviceUri;
    private CheckBox mUsbDischargeCheckBox, mWirelessDischargeCheckBox, mOrderCheckBox, mXmjLockCheckBox;

    /**
     * mJid keys every LeProxy call and provider lookup, and is compared case-insensitively with
     * BLE scan and broadcast addresses. mSn starts from the intent but is overwritten from the
     * row's sn column on each refresh.
     */
    private String mJid, mSn;
    /**
     * Limits the low-battery toast to once per online period. upDateView clears it whenever the
     * device is seen offline, so the next drop below 2 percent after a reconnect shows the toast
     * again.
     */
    private boolean mIsBatteryTip;
    /**
     * Seconds left in the first, direct-connect phase. onConnectionClick sets it to 5 and
     * mFirstTimeOutRunnable takes one off per second.
     */
    private int FIRST_TIME_OUT;
    /**
     * Seconds left in the scan phase that follows a timed-out direct connect, set to 30 by
     * mFirstTimeOutRunnable. While it is above zero, an offline refresh leaves mConnectionRunnable
     * scheduled so the retry keeps running.
     */
    private int mConnectionTimeOut;

    /**
     * Charging animation currently shown by mChargeImageView. It is set to null whenever the image
     * switches to the non-animated level drawable, so every stop call first checks it for null.
     */
    private AnimationDrawable mChargeAnimation;
    private MyProgressDialog mConnectionDialog;

    /**
     * Set only after the user starts a connection with Bluetooth enabled. The scan helpers do
     * nothing while it is null, which lets onDestroy call stopBluetoothScan in every case.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Values from the last row read by upDateView. Click handlers use mIsOnline to refuse
     * commands, mIsFly to send the opposite flight state, and mUnlock and mXMJLoxk to allow or
     * revert the XMJ lock checkbox.
     */
    private boolean mIsOnline, mIsFirstOnline, mIsFly, mIsAntilose, mIsTypeC, mXMJLoxk, mUnlock;

    /**
     * Last charge bucket shown while charging: 0, 10 and so on up to 100. -1 means none, which
     * forces the next charging refresh to load a drawable even for bucket 0.
     */
    private int mLastButtery = -1;
    private int mCurrentBattery;
    /**
     * Formats the out_time written by upOutDeviceDB as month-day and 24-hour time, with no year.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
    private int mXMJNum;
    private String mBoxId, mBoxSn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.phone_holder_title);
        setContentView(R.layout.activity_phone_holder_ms2_test);
        setRightButtonResource(R.drawable.ic_phone_holder_menu_icon);
        // Both extras identify the device. mJid keys the provider query below and all Bluetooth
        // traffic for this screen.
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        mSn = getIntent().getStringExtra("com.dortevex.EXTRA_SSID");
        UpDataDeviceNewUtil.getDeviceInfoOnSn(this, mSn);
        NormalNewMainActivity.mAddMac = null;
        NormalNewMainActivity.mAddMac = null;
        mIsBatteryTip = false;
        // Must run before upDateView, which writes into the views looked up here and uses the
        // charge animation loaded at its end.
        initView();
        // Resolves the JID to a row id and uses only the first matching row. With no match,
        // mDeviceUri stays null and the observer registration below is skipped.
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
                "jid=?", new String[]{mJid}, null);
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
        }
        cursor.close();
        mIsFirstOnline = false;
        // The first refresh fills mIsOnline from the row, and the sync request just below depends
        // on it, so this call must come after mDeviceUri is resolved.
        upDateView();
        if (mIsOnline) {
            // Sends the sync:mrs command only when the row marks the device online.
            LeProxy.getInstance().send(mJid, "sync:mrs".getBytes(), true);
        }
        if (mDeviceUri != null) {
            // notifyForDescendants is false, so only notifications for exactly this row URI
            // trigger a redraw.
            getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
        }

        // Registers only the open-lock action, so mBluetoothReceiver receives only these LeProxy
        // data broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction(".LeProxy.ACTION_OPEN_LOCK");
        registerReceiver(mBluetoothReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cleanup steps share one try block, so a step that throws skips every step after it;
        // the auto-connection handover below has its own try and still runs.
        try {
            stopBluetoothScan();
            disConnectionDialog();
            // Cancels both connection countdowns so neither runnable touches views, the dialog or
            // LeProxy after the activity is gone.
            mHandler.removeCallbacks(mFirstTimeOutRunnable);
            mHandler.removeCallbacks(mConnectionRunnable);
            unregisterReceiver(mBluetoothReceiver);
            getContentResolver().unregisterContentObserver(mDevicesObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // When app-level auto-connection is on, turns off LeProxy auto-connect for this device
            // and restarts the application service's connections, which onConnectionClick stopped.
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
        // Opens the settings screen for the same device, passing the JID under the same extra key
        // this screen reads.
        Intent intent = new Intent(this, PhoneHolderSettingActivity.class);
        intent.putExtra("com.dortevex.EXTRA_JID", mJid);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Each device command checks mIsOnline from the last refresh and shows the offline toast
        // instead of sending. The key help, release and box screens open whatever the connection
        // state.
        switch (v.getId()) {
            case R.id.keyDescRelativeLayout:
                Intent intent = new Intent(this, PhoneHolderM4SKeyActivity.class);
                // The key-help screen serves several models, and the type extra tells it which one
                // to show.
                intent.putExtra("com.dortevex.EXTRA_TYPE", "ms2");
                startActivity(intent);
                break;
            case R.id.outButton:
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sends the out-lock command straight to the device, without the server request
                // that outDevice makes, and reports success as soon as the send call returns.
                sendMessage("outlock:true");
                disConnectionDialog();
                Toast.makeText(getApplication(), "出厂成功", Toast.LENGTH_SHORT).show();
                break;
            case R.id.findRelativeLayout:
                // Reads the release flag fresh from the provider. While it is 1, the find screen
                // is not opened and a tip is shown.
                if (hasRelease()) {
                    Toast.makeText(getApplication(), R.string.phone_holder_release_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent findIntent = new Intent(this, PhoneHolderFindActivity.class);
                findIntent.putExtra("com.dortevex.EXTRA_JID", mJid);
                startActivity(findIntent);
                break;
            case R.id.releaseRelativeLayout:
                Intent releseIntent = new Intent(this, ReleaseActivity.class);
                releseIntent.putExtra("com.dortevex.EXTRA_JID", mJid);
                releseIntent.putExtra("com.dortevex.EXTRA_HOST", mSn);
                releseIntent.putExtra("com.dortevex.life.intent.KEEP_ALIVE", true);
                startActivity(releseIntent);
                break;
            case R.id.openRelativeLayout:
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sends clip:true on every tap; unlike the flight toggle, this command carries no
                // current state.
                sendMessage("clip:true");
                break;
            case R.id.boxRelativeLayout:
                startActivity(new Intent(this, FactoryBoxActivity.class));
                break;
            case R.id.connectionImageView:
                // Only an offline tap starts a connection. upDateView hides this image while the
                // device is online.
                if (!mIsOnline) {
                    onConnectionClick();
                }
                break;
            case R.id.flyImageView:
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sends the inverse of the last known flight mode, for example flymod:false when
                // the row last reported flymod as 1. The icon changes only after the row itself is
                // updated.
                sendMessage("flymod:" + !mIsFly);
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
        // Each checkbox has its own listener because each sends its own command key, built from
        // the checked state after the click has toggled it.
        mUsbDischargeCheckBox.setOnClickListener(mDischargeCheckBoxListener);
        mWirelessDischargeCheckBox.setOnClickListener(mWirelessDischargeCheckBoxListener);
        mXmjLockCheckBox.setOnClickListener(mXmjLockListener);
        mOrderCheckBox.setOnClickListener(mOrderLockListener);
        // Loads the base charge animation so mChargeAnimation starts out non-null. upDateView
        // later replaces or clears it as the charging state changes.
        mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation);
        mChargeAnimation = (AnimationDrawable) mChargeImageView.getDrawable();
    }

    /**
     * The ContentObserver is built with a Handler created on the UI thread, so onChange runs there
     * and upDateView can update views directly.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDateView();
        }
    };


    /**
     * Re-reads the whole device row and redraws every widget from it. A missing row, or a row
     * whose release flag is 1, finishes the activity. Any exception is printed and leaves the
     * screen as far as it was drawn.
     */
    private void upDateView() {
        try {
            // The URI already names one row, so no selection is given. The cursor is closed only
            // on the normal path, after all reads.
            Cursor cursor = getContentResolver().query(mDeviceUri, null, null, null, null);
            if (cursor.moveToFirst()) {
                mBatteryLinearLayout.setVisibility(View.VISIBLE);
                mSn = cursor.getString(cursor.getColumnIndex("sn"));
                // An online value of 1 selects the live-state branch below; any other value
                // selects the offline reset.
                mIsOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;
                String productName = cursor.getString(cursor.getColumnIndex("name"));
                int battery = cursor.getInt(cursor.getColumnIndex("battery"));
                mBatteryTextView.setText(battery + "%");
                mBatteryLevelImageView.setImageLevel(battery);
                // Scales the percentage to an 8100 mAh total with integer math. For example, 50
                // percent gives 50 * 8100 / 100 = 4050 mAh, and 33 percent gives 267300 / 100 =
                // 2673 mAh.
                mMahTextView.setText(battery * 8100 / 100 + "mAh");
                boolean hasRelease = cursor.getInt(cursor.getColumnIndex("release")) == 1;
                // Hides the release entry on every refresh; a released device instead closes the
                // screen at the end of this method.
                mReleaseRelativeLayout.setVisibility(View.GONE);
                if (mIsOnline) {
                    // Seeing the device online ends the retry chain: the scan countdown is
                    // cancelled and the progress dialog dismissed. mFirstTimeOutRunnable may still
                    // be posted, but it stops itself at zero because mIsOnline is then true.
                    mHandler.removeCallbacks(mConnectionRunnable);
                    disConnectionDialog();
                    mConnectionImageView.setVisibility(View.GONE);
                    mClickTipTextView.setVisibility(View.GONE);
                    mGpsImageView.setBackgroundResource(R.drawable.ic_phone_holder_gps_on);
                    mBluetoothImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_open);
                    mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_open);

                    // charg2 drives the USB discharge checkbox and panel, and charg1 drives the
                    // wireless ones. Hidden panels use INVISIBLE rather than GONE, so they keep
                    // their place in the layout.
                    boolean chargg2 = cursor.getInt(cursor.getColumnIndex("charg2")) == 1;
                    boolean chargg1 = cursor.getInt(cursor.getColumnIndex("charg1")) == 1;
                    // Online swaps the placeholder phone image for the live panel; the offline
                    // branch swaps them back.
                    mPhoneHolderImageView.setVisibility(View.GONE);
                    mPhoneRelativeLayout.setVisibility(View.VISIBLE);
                    mUsbDischargeCheckBox.setChecked(chargg2);
                    mUsbLinearLayout.setVisibility(chargg2 ? View.VISIBLE : View.INVISIBLE);
                    mUsbTextView.setVisibility(chargg2 ? View.VISIBLE : View.INVISIBLE);
                    mWirelessDischargeCheckBox.setChecked(chargg1);
                    mWirelessLinearLayout.setVisibility(chargg1 ? View.VISIBLE : View.INVISIBLE);
                    mWirelessTextView.setVisibility(chargg1 ? View.VISIBLE : View.INVISIBLE);

                    mCurrentBattery = battery;
                    // Below 2 percent, that is at 0 or 1, the warning shows once until an offline
                    // refresh clears mIsBatteryTip.
                    if (mCurrentBattery < 2 && !mIsBatteryTip) {
                        mIsBatteryTip = true;
                        Toast.makeText(getApplication(), R.string.phone_holder_power_low, Toast.LENGTH_SHORT).show();
                    }
                    mBatteryTextView.setText(battery + "%");
                    mBatteryLevelImageView.setImageLevel(battery);
                    String bluetoothRssi = cursor.getString(cursor.getColumnIndex("rssi"));
                    mBluetoothSignalTextView.setText(bluetoothRssi + "db");
                    String nbRssi = cursor.getString(cursor.getColumnIndex("nbrssi"));
                    mNbSignalTextView.setText(nbRssi + "db");

                    // The GPS read has its own try block. If it fails, the GPS text keeps its
                    // previous value and the rest of the refresh still runs.
                    try {
                        int gpsRssi = cursor.getInt(cursor.getColumnIndex("gpsrssi"));
                        mGpsSignalTextView.setText(gpsRssi + "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Output voltage text. Null, the literal text null and an empty string all
                    // count as 0v, and only 9v or 12v in any letter case counts as boosted output.
                    String outgeat = cursor.getString(cursor.getColumnIndex("outgeat"));
                    if (outgeat == null || outgeat.equalsIgnoreCase("null") || outgeat.equalsIgnoreCase("")) {
                        outgeat = "0v";
                    }
                    boolean havePower = false;
                    if (outgeat.equalsIgnoreCase("9v") || outgeat.equalsIgnoreCase("12v")) {
                        havePower = true;
                    }
                    // Each output port (outway1 wireless, outway2 USB, outway3 Type-C) shows its
                    // first bolt and green 0xff3fb72f label when on, and its second bolt only when
                    // havePower is also true. For example, outway2 = 1 with outgeat 5v shows one
                    // USB bolt.
                    boolean outway1 = cursor.getInt(cursor.getColumnIndex("outway1")) == 1;
                    mWirelessLightningImageView.setVisibility(outway1 ? View.VISIBLE : View.INVISIBLE);
                    mWirelessLightning2ImageView.setVisibility(outway1 && havePower ? View.VISIBLE : View.INVISIBLE);
                    mWirelessImageView.setBackgroundResource(outway1 ? R.drawable.ic_phone_holder_wireless_open
                            : R.drawable.ic_phone_holder_wireless_off);
                    mWirelessTextView.setTextColor(outway1 ? 0xff3fb72f : 0xffffffff);
                    boolean outway2 = cursor.getInt(cursor.getColumnIndex("outway2")) == 1;
                    mUsbLightningImageView.setVisibility(outway2 ? View.VISIBLE : View.INVISIBLE);
                    mUsbLightning2ImageView.setVisibility(outway2 && havePower ? View.VISIBLE : View.INVISIBLE);
                    mUsbImageView.setBackgroundResource(outway2 ? R.drawable.ic_phone_holder_usb_open
                            : R.drawable.ic_phone_holder_usb_off);
                    mUsbTextView.setTextColor(outway2 ? 0xff3fb72f : 0xffffffff);
                    boolean outway3 = cursor.getInt(cursor.getColumnIndex("outway3")) == 1;
                    mCLightningImageView.setVisibility(outway3 ? View.VISIBLE : View.INVISIBLE);
                    mCLightning2ImageView.setVisibility(outway3 && havePower ? View.VISIBLE : View.INVISIBLE);
                    mCImageView.setBackgroundResource(outway3 ? R.drawable.ic_phone_holder_c_open
                            : R.drawable.ic_phone_holder_c_off);
                    mCTextView.setTextColor(outway3 ? 0xff3fb72f : 0xffffffff);
                    // mrserr lights the demolition icon for 1 or the fall icon for 2, and clears
                    // both otherwise. The demolition and fall columns read below then set both
                    // icons again, so those two columns decide what is finally shown.
                    int mrserr = cursor.getInt(cursor.getColumnIndex("mrserr"));
                    boolean demolition = cursor.getInt(cursor.getColumnIndex("demolition")) == 1;
                    boolean fall = cursor.getInt(cursor.getColumnIndex("fall")) == 1;

                    if (mrserr == 1) {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_open);
                    } else if (mrserr == 2) {
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_open);
                    } else {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_off);
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_off);
                    }

                    if (demolition) {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_open);
                    } else {
                        mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_off);
                    }
                    if (fall) {
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_open);
                    } else {
                        mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_off);
                    }

                    try {
                        // mUnlock is set to true before the read, so if the column cannot be read
                        // the XMJ lock listener still allows changes. The order checkbox shows the
                        // inverse: checked means the order lock is on.
                        mUnlock = true;
                        mUnlock = cursor.getInt(cursor.getColumnIndex("unlock")) == 1;
                        mOrderCheckBox.setChecked(!mUnlock);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Set to false before the read. If the read fails, the field says unlocked
                        // and the checkbox keeps whatever it showed before.
                        mXMJLoxk = false;
                        mXMJLoxk = cursor.getInt(cursor.getColumnIndex("xmj_lock")) == 1;
                        mXmjLockCheckBox.setChecked(mXMJLoxk);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A flymod value of 1 means flight mode is on. It is kept in mIsFly so the
                    // flight image click can send the opposite.
                    mIsFly = cursor.getInt(cursor.getColumnIndex("flymod")) == 1;
                    mFlyImageView.setBackgroundResource(mIsFly ? R.drawable.ic_phone_holder_fly_open
                            : R.drawable.ic_phone_holder_fly_off);
                    mFlyTextView.setText(mIsFly ? "open" : "off");

                    // Anti-loss is only displayed here; no control on this screen sends it.
                    mIsAntilose = cursor.getInt(cursor.getColumnIndex("antilose")) == 1;
                    mAntiloseImageView.setBackgroundResource(mIsAntilose ? R.drawable.ic_phone_holder_antilose_open
                            : R.drawable.ic_phone_holder_antilose_off);
                    mAntiloseTextView.setText(mIsAntilose ? "open" : "off");

                    boolean incharg = cursor.getInt(cursor.getColumnIndex("incharg")) == 1;
                    // Input voltage decides the charging display. Null or 0v means not charging;
                    // any other value shows the charging panel.
                    String invot = cursor.getString(cursor.getColumnIndex("invot"));
                    if (invot == null || invot.equalsIgnoreCase("0v")) {
                        // Resetting the bucket to -1 makes the next charging refresh load its
                        // drawable again. The level drawable takes the battery percentage as its
                        // level.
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

                        // Rounds the percentage down to a multiple of 10: 57 becomes 50, 9 becomes
                        // 0, and only exactly 100 becomes 100. Values above 100 fall into 90, and
                        // negative values stay 0.
                        int temp = 0;
                        if (battery == 100) {
                            temp = 100;
                        } else if (battery >= 90) {
                            temp = 90;
                        } else if (battery >= 80) {
                            temp = 80;
                        } else if (battery >= 70) {
                            temp = 70;
                        } else if (battery >= 60) {
                            temp = 60;
                        } else if (battery >= 50) {
                            temp = 50;
                        } else if (battery >= 40) {
                            temp = 40;
                        } else if (battery >= 30) {
                            temp = 30;
                        } else if (battery >= 20) {
                            temp = 20;
                        } else if (battery >= 10) {
                            temp = 10;
                        }
                        // The drawable is reloaded and the animation restarted only when the
                        // bucket changes, so refreshes within one bucket leave the running
                        // animation alone.
                        if (mLastButtery != temp) {
                            mLastButtery = temp;
                            if (mChargeAnimation != null) {
                                mChargeAnimation.stop();
                            }
                            // Each bucket below 100 has its own animation resource; bucket 0 uses
                            // the base one loaded in initView.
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
                                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_battery_left_level);
                                    mChargeImageView.setImageLevel(battery);
                                    break;
                            }
                            // Bucket 100 uses the battery level drawable instead of an animation,
                            // so only lower buckets cast the drawable to AnimationDrawable and
                            // start it.
                            if (mLastButtery < 100) {
                                mChargeAnimation = (AnimationDrawable) mChargeImageView.getDrawable();
                                mChargeAnimation.start();
                            }
                            String ingeat = cursor.getString(cursor.getColumnIndex("ingeat"));
                        }
                        // Runs on every charging refresh, even when the bucket did not change. The
                        // second bolt appears only for 9v or 12v input.
                        if (invot.equalsIgnoreCase("9v") || invot.equalsIgnoreCase("12v")) {
                            mChargeLightning2ImageView.setVisibility(View.VISIBLE);
                        } else {
                            mChargeLightning2ImageView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Offline: shows the connect prompt, turns off the status icons, blanks the
                    // signal texts, unchecks the discharge boxes and sets the battery placeholder
                    // level to 50. It also clears the low-battery flag and all charging animation
                    // state.
                    mIsFirstOnline = false;
                    // While the scan countdown still has seconds left, the retry stays scheduled,
                    // because the device is still offline while it retries. Otherwise any leftover
                    // runnable is removed.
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
                    mBatteryLevelImageView.setImageLevel(50);
                    mIsBatteryTip = false;
                    if (mChargeAnimation != null) {
                        mChargeAnimation.stop();
                        mChargeAnimation = null;
                    }
                    mLastButtery = -1;
                }
                // Checked after the redraw in both branches, so a released device closes this
                // screen even while it is online.
                if (hasRelease) {
                    finish();
                }
            } else {
                // With no row for the URI there is nothing to show, for example after
                // removeDBDevice has deleted it.
                finish();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends charg2 with the state the click has just given the USB discharge checkbox. The offline
     * toast path sends nothing.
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
     * Sends charg1 with the state the click has just given the wireless discharge checkbox.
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
     * XMJ lock changes are refused while the order lock is on, that is while mUnlock is false. The
     * click has already toggled the box, so it is set back to the value last read from the row.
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
            String message = "xmjlock:" + mXmjLockCheckBox.isChecked();
            sendMessage(message);
        }
    };

    /**
     * The order checkbox is inverted when sent: checking it sends unlock:false and clearing it
     * sends unlock:true, matching upDateView, which checks it when mUnlock is false.
     */
    private View.OnClickListener mOrderLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnline) {
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            String message = "unlock:" + !mOrderCheckBox.isChecked();
            sendMessage(message);
        }
    };

    /**
     * Every command to this device passes through here, encoded with the platform default charset.
     * Exceptions are printed and swallowed, so callers cannot tell whether a send failed.
     */
    private void sendMessage(String msg) {
        try {
            LeProxy.getInstance().send(mJid, msg.getBytes(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the release column fresh from the provider instead of using the last refresh. Returns
     * false when there is no row URI or no row.
     */
    private boolean hasRelease() {
        if (mDeviceUri == null) {
            return false;
        }
        Cursor cursor = getContentResolver().query(mDeviceUri, null, null, null, null);
        boolean hasPhone = false;
        if (cursor.moveToFirst()) {
            hasPhone = cursor.getInt(cursor.getColumnIndex("release")) == 1 ? true : false;
        }
        cursor.close();
        return hasPhone;
    }

    /**
     * Starts the two-phase connection. It needs an enabled adapter and an unreleased device, then
     * drops other connections, shows the progress dialog and asks LeProxy to connect directly.
     * mIsOnline is checked again, so repeat taps while online do nothing.
     */
    private void onConnectionClick() {
        if (!mIsOnline) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            NormalNewMainActivity.mAddMac = null;
            NormalNewMainActivity.mAddMac = null;
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Toast.makeText(getApplication(), R.string.phone_holder_open_bluetooth, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Kept only when Bluetooth is on; the fallback scan in mFirstTimeOutRunnable
                    // uses this adapter.
                    mBluetoothAdapter = bluetoothAdapter;
                    if (hasRelease()) {
                        Toast.makeText(getApplication(), R.string.phone_holder_release_tip, Toast.LENGTH_SHORT).show();
                    } else {
                        DeviceProvider.mIsLoseAram = true;
                        // Every other LeProxy connection is dropped, and with auto-connection on,
                        // the application service's devices and scanning are stopped too, so only
                        // this device is being connected. onDestroy restarts the service.
                        LeProxy.getInstance().disConnectionAllDevice(this);
                        if (MyApplication.IS_AUTO_CONNECTION) {
                            BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                            BluetoothControl.getInstance().getApplicationService().stopScan();
                        }
                        showConnectionDialog();
                        LeProxy.getInstance().connect(mJid, true, false);
                        // Five one-second ticks: mFirstTimeOutRunnable runs at 1 s through 5 s,
                        // bringing the count to 0, and at about 6 s falls back to scanning if the
                        // device is still offline.
                        FIRST_TIME_OUT = 5;
                        mHandler.postDelayed(mFirstTimeOutRunnable, (long) (1000));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Scan results may arrive off the UI thread. On the first advertisement whose address equals
     * mJid, the scan stops and the connect call is posted to the UI thread; other devices are
     * ignored.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int i, byte[] bytes) {
            String mac = bluetoothDevice.getAddress();
            if (mJid.equalsIgnoreCase(mac)) {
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
     * Uses the legacy startLeScan with no filter, so every advertisement reaches mLeScanCallback,
     * which does the address matching.
     */
    private void startBluetoothScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Stopping needs the same callback instance that started the scan, which is why the callback
     * is held in a field.
     */
    private void stopBluetoothScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Stores the dialog in mConnectionDialog so disConnectionDialog can dismiss it later. Each
     * call replaces the stored reference.
     */
    private void showConnectionDialog() {
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage(getString(R.string.phone_holder_connection_tip));
    }

    private void showConnectionDialog(String msg) {
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage(msg);
    }

    /**
     * Does nothing when no dialog was shown or it is already dismissed, so callers can use it
     * without tracking whether a dialog is open.
     */
    private void disConnectionDialog() {
        if (mConnectionDialog != null && mConnectionDialog.isShowing()) {
            mConnectionDialog.dismiss();
        }
    }

    /**
     * Shows a progress dialog with the given text and keeps it as the one disConnectionDialog will
     * dismiss.
     */
    private void showMsgDialog(String msg) {
        mConnectionDialog = null;
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage(msg);
    }

    /**
     * Created during field initialization on the UI thread, so both countdown runnables run there
     * and may update views.
     */
    private Handler mHandler = new Handler();

    /**
     * Phase-one tick: reposts itself each second while FIRST_TIME_OUT is above zero. At zero, if
     * still offline, it drops the direct connect, sets the 30-second scan budget, starts scanning
     * for mJid and hands over to mConnectionRunnable a second later; if online, it just stops.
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

    /**
     * Phase-two tick. From the tap, the fallback comes at about 6 s, the 30 decrements run from 7
     * s to 36 s, and the failure path runs at about 37 s. It stops the scan, closes the dialog,
     * turns off auto-connect and disconnects. An earlier online refresh cancels it.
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
                // The toast sits outside the try block, so it still shows when a cleanup call
                // throws.
                Toast.makeText(getApplication(), R.string.phone_holder_connection_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Disconnects every device in the provider except this one, comparing JIDs case-insensitively.
     */
    private void disConnectionDevice() {
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            final String jid = cursor.getString(cursor.getColumnIndex("jid"));
            if (!jid.equalsIgnoreCase(mJid)) {
                LeProxy.getInstance().disconnect(jid);
            }
        }
        cursor.close();
    }

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts with no address or for another device, and does nothing before
            // mJid is set.
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if (mJid == null || address == null || !address.equalsIgnoreCase(mJid)) {
                return;
            }
            final String action = intent.getAction();
            switch (action) {
                case ".LeProxy.ACTION_OPEN_LOCK":
                    try {
                        String data = intent.getStringExtra(".LeProxy.EXTRA_DATA");
                        // The data is split on ':' into a key and a value. Only inway is acted on:
                        // 1 sets mIsTypeC, 2 clears it, and any other number leaves it as it was.
                        // A missing value or a non-number is caught.
                        String[] strings = data.split(":");
                        switch (strings[0]) {
                            case "ingeat":

                                break;
                            case "incharg":

                                break;
                            case "inway":
                                switch (Integer.valueOf(strings[1])) {
                                    case 1://type-c
                                        mIsTypeC = true;
                                        break;
                                    case 2:
                                        mIsTypeC = false;
                                        break;
                                }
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
     * Registers a listener for the handset's cellular signal strength and reads its dBm through
     * reflection on getDbm. The value goes to the NB signal text while online and 0db otherwise;
     * reflection failures also show 0db.
     */
    private void getNetDBM(Context context) {
        TelephonyManager Tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener MyListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                try {
                    Method method = signalStrength.getClass().getMethod("getDbm");
                    final int dbm = (int) method.invoke(signalStrength);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsOnline) {
                                mNbSignalTextView.setText(dbm + "db");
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
        if (Tel != null) {
            Tel.listen(MyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    /**
     * Factory release on the server: sends the MAC without colons, the tester user id and the
     * token. OkHttp calls back on a background thread, so every UI step is posted with
     * runOnUiThread.
     */
    private void outDevice() {
        Map<String, String> map = new HashMap<>();
        map.put("mac", BluetoothUtil.deleteMacColon(mJid));
        map.put("testeruserid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());
        ServiceApi.outDevice(map, new Callback() {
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
                    // The body is read as a string once. Invalid JSON goes to the catch block,
                    // which dismisses the dialog and shows an error toast.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On code 200, sends outlock:true twice 80 ms apart. One second later
                            // it sends list:del twice, deletes the local row and closes the
                            // screen. Other codes show the server's message.
                            if (json.optInt("code") == 200) {
                                sendMessage("outlock:true");
                                SystemClock.sleep(80);
                                sendMessage("outlock:true");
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
                                }, 1000);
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
     * Assigns this device, by serial mSn, to box mBoxId on the server. On code 200 it records the
     * factory release locally and closes; otherwise it shows the server's message. The dialog is
     * dismissed in every outcome.
     */
    private void addXMJToBox() {
        Map<String, String> map = new HashMap<>();
        map.put("boxid", mBoxId);
        map.put("phoneholdersn", mSn);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.addXMJToBox(map, new Callback() {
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
                    final JSONObject json = new JSONObject(response.body().string());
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
     * Writes the factory record keyed by JID, holding serial, box serial, user name, account type
     * and time. An existing row is updated. Otherwise the row is inserted with the JID, and the
     * box row whose jid equals the user's account type gets xmj_num set to mXMJNum + 1, so the
     * count rises only on first insertion.
     */
    private void upOutDeviceDB() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sn", mSn);
        contentValues.put("out_sn", mBoxSn);
        contentValues.put("out_name", User.get(this).getUsername());
        contentValues.put("out_num", User.get(this).getAccountType());
        contentValues.put("out_time", mFormat.format(System.currentTimeMillis()));
        if (hasOutHas(mJid)) {
            getContentResolver().update(FactoryDeviceMetaData.CONTENT_URI, contentValues,
                    "jid=?", new String[]{mJid});
        } else {
            contentValues.put("jid", mJid);
            getContentResolver().insert(FactoryDeviceMetaData.CONTENT_URI, contentValues);
            ContentValues newContentValues = new ContentValues();
            newContentValues.put("xmj_num", mXMJNum + 1);
            getContentResolver().update(FactoryBoxMetaData.CONTENT_URI, newContentValues,
                    "jid=?", new String[]{User.get(this).getAccountType()});

        }
    }

    /**
     * True when the factory device table already has a row for this JID; upOutDeviceDB uses it to
     * choose between update and insert.
     */
    private boolean hasOutHas(String jid) {
        boolean hasTube = false;
        Cursor cursor = getContentResolver().query(FactoryDeviceMetaData.CONTENT_URI, null,
                "jid=?", new String[]{jid}, null);
        if (cursor.moveToFirst()) {
            hasTube = true;
        }
        cursor.close();
        return hasTube;
    }

    /**
     * Unbinds a device on the server. On code 200 it sends list:del five times, 80 ms apart, from
     * the OkHttp callback thread before switching to the UI thread. Codes 200 and 202 then delete
     * the local row and finish, so 202 clears the row without sending list:del; other codes show
     * the server's message.
     */
    private void removeDevice(final String mac) {
        Map<String, String> map = new HashMap<>();
        map.put("mac", BluetoothUtil.deleteMacColon(mac));
        map.put("userid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());
        ServiceApi.removeXMJ(map, new Callback() {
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
                    final JSONObject json = new JSONObject(response.body().string());
                    if (json.optInt("code") == 200) {
                        LeProxy.getInstance().send(mac, "list:del".getBytes(), true);
                        SystemClock.sleep(80);
                        LeProxy.getInstance().send(mac, "list:del".getBytes(), true);
                        SystemClock.sleep(80);
                        LeProxy.getInstance().send(mac, "list:del".getBytes(), true);
                        SystemClock.sleep(80);
                        LeProxy.getInstance().send(mac, "list:del".getBytes(), true);
                        SystemClock.sleep(80);
                        LeProxy.getInstance().send(mac, "list:del".getBytes(), true);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200 || json.optInt("code") == 202) {
                                disConnectionDialog();
                                removeDBDevice(mac);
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
     * Turns off LeProxy auto-connect for the JID, then deletes its DeviceMetaData rows. Once the
     * row is gone, the next upDateView finishes the screen.
     */
    private void removeDBDevice(String jid) {
        LeProxy.getInstance().setAutoConnect(jid, false);
        getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[]{jid});
    }

    /**
     * True when DeviceMetaData has at least one row whose jid equals the given value.
     */
    private boolean hasExit(String jid) {
        boolean hasTube = false;
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
                "jid=?", new String[]{jid}, null);
        if (cursor.moveToFirst()) {
            hasTube = true;
        }
        cursor.close();
        return hasTube;
    }
}
