/*
 * Drives a test screen for one Bluetooth LE device: it gets the device's MAC and password from the
 * server, connects through LeProxy, runs a stepwise handshake, then shows the state the device
 * reports and sends commands back. A connect tap tries a direct connect with a 5-tick first
 * timeout; if no services are found by then, an LE scan with a 30-tick timeout looks for the MAC
 * and connects again. mLocalReceiver turns LeProxy broadcasts into handshake steps, tracked by
 * mConnectionLevel, or into field updates, and each data message ends in upDateView, which redraws
 * the screen from those fields. Outgoing commands go through sendMessage, which resends one text
 * command each second until a reply cancels it or ten sends pass. All runnables share mHandler,
 * and onDestroy undoes the connection and scan setup.
 */
package com.dortevex.xmj.fault;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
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
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.BluetoothControl;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.phoneholder.PhoneHolderM4SKeyActivity;
import com.dortevex.xmj.util.BlowfishUtils;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class FaultFactoryTestXmjActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mPhoneHolderImageView,mBatteryImageView,mUsbLightningImageView,mUsbLightning2ImageView,mUsbImageView,mCLightningImageView,mCLightning2ImageView,mCImageView,mWirelessLightningImageView,mWirelessLightning2ImageView,
            mWirelessImageView,mChargeImageView,mBatteryLevelImageView,mChargeLightningImageView,mChargeLightning2ImageView,
            mAntiloseImageView,mFlyImageView,mDemolitionImageView,mGpsImageView,mBluetoothImageView,mNbImageView,mFallImageView,mConnectionImageView;
    private TextView mUsbTextView,mCTextView,mWirelessTextView,mClickTipTextView,mAntiloseTextView,mFlyTextView,mGpsSignalTextView,mNbSignalTextView,mBatteryTextView,mMahTextView,mBluetoothSignalTextView,mBoxNumTextView;
    /**
     * Holds the AnimationDrawable shown on mChargeImageView while charging below the full bucket.
     * upDateView stops it before swapping drawables and sets it to null when charging ends or the
     * device goes offline, which is why every stop() is guarded by a null check.
     */
    private AnimationDrawable mChargeAnimation;
    private LinearLayout mUsbLinearLayout,mWirelessLinearLayout,mChargeLightningLinearLayout,mBatteryLinearLayout;
    private RelativeLayout mPhoneRelativeLayout,mKeyDescRelativeLayout,mBoxRelativeLayout,mOpenRelativeLayout,mReleaseRelativeLayout,mFindRelativeLayout;
    private CheckBox mUsbDischargeCheckBox,mWirelessDischargeCheckBox,mXmjLockCheckBox,mOrderCheckBox;
    private Button mOutButton;
    /**
     * These flags mirror what the device last reported, and mLocalReceiver writes most of them.
     * mUnLock starts true, so mXmjLockListener lets a change through before any unlock report
     * arrives. mIsAuto counts disconnects (see case 2 of mLocalReceiver), and mIsOwnerShow keeps
     * the no-permission toast to a single showing.
     */
    private boolean  mIsPhone,mIsOutcharg,mIsOnline,mIsWirelessChange,mIsUsbChange,mIsFly,mIsScanDevice,mIsOwnerShow,mUnLock=true,
            mIsOutway1,mIsOutway2,mIsOutway3,mIsIncharg,mIsAllCharge,mIsInfred,mIsAnswer,mIsTong,mIsYyenable,mIsAuto,mIsUpdataStatus,mIsAtmos,mHasTip,mIsDem,mIsFall,mIsAntilose;
    /**
     * FIRST_TIME_OUT and TIME_OUT are second counters ticked by mFirstTimeOutRunnable and
     * mTimeoutRunnable. mConnectionLevel is the handshake step: 0 none, 1 once services are found
     * and mac is sent, 2 once the password is sent, 3 after con:con, 4 after us:credit, and 5 once
     * ower arrives and the device is online. mSendTimeOut counts the sends left for mSendMsg.
     * mLastButtery starts at -1, so the first charging refresh always picks a drawable.
     */
    private int FIRST_TIME_OUT,mLastButtery=-1,mPolice,TIME_OUT=30,mBattery,mMode,mFlight,mBright=100,mConnectionLevel,mSendTimeOut,mGPSRssi;
    /**
     * These text fields hold raw values from the device. mOutgeat and mInvot start as "0V", which
     * upDateView compares case-insensitively with "0v", so the screen starts as not charging. mMAC
     * is first read from the intent and later replaced by the server record.
     */
    private String mOutgeat="0V",mRssi,mNBRssi="0",mInvot="0V",mFlTime="0",mDmTime="0",mSn,mMAC,mSendMsg,mName,mJid,mPassword,mProductId,mModel="null",mVersion="0",mOADMac="null",mType="phoneholder";
    private final int SCAN_PERIOD = 5000;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created with the activity on the main thread, so every runnable posted here runs on the UI
     * thread and none of them overlap; the retry, timeout and first-timeout runnables all share
     * this one queue.
     */
    private Handler mHandler = new Handler();
    /**
     * Static, so every instance of this activity shares it. mLocalReceiver drops broadcasts whose
     * address does not match it. It is set when a connect starts or the scan finds mMAC, and
     * cleared on timeout, password or MAC error, add failure and destroy.
     */
    public static  String mConnectionMac;
    private JSONObject mJson;
    private MyProgressDialog mMyProgressDialog;
    private static final int REQUEST_MAC_CODE = 880;
    /**
     * Asks the device to switch USB discharge (charg2) to the box's new checked state. The box is
     * redrawn later from the device's own charg2 report in upDateView.
     */
    private View.OnClickListener mDischargeCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!mIsOnline){
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            String msg = "charg2:" + mUsbDischargeCheckBox.isChecked();
            sendMessage(msg);
        }
    };
    /**
     * Works like the USB box but sends charg1, which the device reports back as the wireless
     * state.
     */
    private View.OnClickListener mWirelessDischargeCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!mIsOnline){
                Toast.makeText(getApplication(),R.string.device_info_device_offline,Toast.LENGTH_SHORT).show();
                return;
            }
            String msg = "charg1:" + mWirelessDischargeCheckBox.isChecked();
            sendMessage(msg);
        }
    };
    /**
     * The last xmjlock value the device reported. It is used to put the box back when a change is
     * refused and to redraw the box in upDateView.
     */
    private boolean mXMJLoxk;
    private View.OnClickListener mXmjLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(!mIsOnline){
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            // While the order lock is on (mUnLock false), the click is undone by restoring the
            // reported state, and no command is sent.
            if (!mUnLock) {
                mXmjLockCheckBox.setChecked(mXMJLoxk);
                Toast.makeText(getApplication(), "请先解锁订单锁定", Toast.LENGTH_SHORT).show();
            }else {
                String msg = "xmjlock:" + mXmjLockCheckBox.isChecked();
                sendMessage(msg);
            }

        }
    };

    /**
     * The order box shows "locked", the inverse of mUnLock, so the command is inverted as well:
     * checking the box sends unlock:false and clearing it sends unlock:true.
     */
    private View.OnClickListener mOrderLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(!mIsOnline){
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            String msg = "unlock:" + !mOrderCheckBox.isChecked();
            sendMessage(msg);
        }
    };
    /**
     * Fallback scan callback started by mFirstTimeOutRunnable. It ignores every device except
     * mMAC. On the first match it stops the scan, so later results cannot trigger another connect,
     * and it resets the handshake level to 0.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(mMAC != null && mMAC.equalsIgnoreCase(device.getAddress())){
                mConnectionMac=mMAC;
                mIsScanDevice=true;
                mConnectionLevel=0;
                stopBluetoothScan();
                setDialogMsg(getString(R.string.add_device_dialog_tip_2));
                // With fewer than 5 ticks left on TIME_OUT, no connect is tried, and
                // mTimeoutRunnable ends the attempt a few seconds later.
                if(TIME_OUT < 5)
                    return;
                FaultFactoryTestXmjActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The connect here allows 10 s. If LeProxy still holds a connection to
                        // mMAC, that link is dropped and a fresh connect is tried 5 s later, so
                        // services discovery and the handshake start over.
                        LeProxy.getInstance().setConnectionTimeout(10*1000);
                        if (!LeProxy.getInstance().isConnected(mMAC)) {
                            if(LeProxy.getInstance().connect(mMAC, true,false)){
                                LeProxy.getInstance().setDecode(true);
                            }
                        } else {
                            LeProxy.getInstance().disconnect(mMAC);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(LeProxy.getInstance().connect(mMAC, true,false)){
                                        LeProxy.getInstance().setDecode(true);
                                    }
                                }
                            },5000);
                        }
                    }
                });

            }
        }
    };
    /**
     * First-timeout countdown armed by onConnectionClick. Example: FIRST_TIME_OUT = 5 with the
     * first post after 1 s gives runs at about 1, 2, 3, 4 and 5 s that count down to 0, so the
     * check below happens on the run at about 6 s.
     */
    private Runnable mFirstTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (FIRST_TIME_OUT > 0) {
                FIRST_TIME_OUT--;
                mHandler.postDelayed(this, 1000);
            } else {
                // A level below 1 means services were never discovered on the direct connect. The
                // code then drops that link and falls back to scanning with a fresh 30-tick
                // timeout. At any higher level the handshake has started, and the countdown simply
                // ends.
                if (mConnectionLevel < 1) {

                    DeviceProvider.mIsLoseAram = true;
                    LeProxy.getInstance().disconnect(mMAC);
                    mHandler.removeCallbacks(this);
                    TIME_OUT = 30;
                    startBluetoothScan();
                    mHandler.postDelayed(mTimeoutRunnable, 1000);

                } else {
                    mHandler.removeCallbacks(this);
                }
            }
        }
    };

    /**
     * Overall connect timeout for the scan fallback, ticked once a second. Starting from 30 and
     * first posted after 1 s, TIME_OUT goes negative on the 31st run, about 31 s after the scan
     * starts. upDateView cancels it once online, and password or MAC errors cancel it too.
     */
    private Runnable mTimeoutRunnable = new Runnable(){
        @Override
        public void run() {
            TIME_OUT--;
            if(TIME_OUT < 0){
                // On expiry it stops the retry sends and shows the timeout tip with an icon for
                // one second. It then stops scanning, drops the link and clears mConnectionMac, so
                // later broadcasts for the address are ignored.
                mIsScanDevice = true;
                disDialog();
                mHandler.removeCallbacks(mSendMsgRunnable);
                showDialog(getString(R.string.add_device_time_out));
                setDialogImage(R.drawable.ic_tip_notice_icon);
                delayedDisDialog();
                mHandler.removeCallbacks(this);
                mConnectionMac=null;
                stopBluetoothScan();
                LeProxy.getInstance().disconnect(mMAC);
                return;
            }

            mHandler.postDelayed(this,1000);
        }
    };

    /**
     * Retry loop behind sendMessage: each run sends mSendMsg to mMAC once and counts down.
     * Handshake replies and a few others remove it early. Setting replies such as flymod do not,
     * so those commands repeat until their ten sends are used.
     */
    private Runnable mSendMsgRunnable = new Runnable() {
        @Override
        public void run() {
            if(mSendTimeOut>0){
                if(mSendMsg!=null)
                    LeProxy.getInstance().send(mMAC,mSendMsg.getBytes(),true);
                mSendTimeOut--;
                mHandler.postDelayed(this,1000);
            }else
                mHandler.removeCallbacks(this);
        }
    };

    /**
     * Registers mLocalReceiver before anything can connect and draws the offline screen. It then
     * reads the device MAC and serial from the intent's order-info JSON extra and asks the server
     * for the device record. If reading the extra throws, the exception is printed and mMAC and
     * mSn stay null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("测试小魔夹");
        setContentView(R.layout.activity_fault_factory_m4s_test);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        // mIsOnline is set false before upDateView, so the first draw is the offline layout with
        // the connect button visible.
        mIsOnline=false;
        initView();
        upDateView();
        Intent i = getIntent();
        try {
            mJson = new JSONObject(i.getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            mMAC = mJson.optString("phoneholdermac").toUpperCase();
            mSn = mJson.optString("phoneholdersn");
            // The server reply later overwrites mMAC with its own record, so the intent value only
            // matters until that reply arrives.
            getXMJInfoOnWexin(mSn);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Only views with a case here react. The demolition, fall, find, release and box views are
        // registered in initView but reach no case, so clicking them does nothing.
        switch (v.getId()){
            case R.id.flyImageView:
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Requests the opposite of the last reported flight mode. mIsFly itself only
                // changes when the device answers with flymod.
                sendMessage("flymod:" + !mIsFly);

                break;
            case R.id.connectionImageView:
                // Connects only while offline; taps while online are ignored.
                if (!mIsOnline) {
                    onConnectionClick();
                }

                break;
            case R.id.keyDescRelativeLayout:
                // Opens the key description screen, whether the device is online or offline.
                Intent i = new Intent(this,PhoneHolderM4SKeyActivity.class);
                startActivity(i);
                break;
            case  R.id.openRelativeLayout:
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                sendMessage("clip:true");
                break;
            case R.id.outButton:
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sends unlock:false once, directly and not through the retry loop. It then sleeps
                // 100 ms on the UI thread before finish(), so onDestroy's teardown starts at least
                // that long after the send.
                if (mConnectionMac != null) {
                    LeProxy.getInstance().send(mConnectionMac, "unlock:false".getBytes(), true);
                    SystemClock.sleep(100);
                    finish();
                }
                break;
        }
    }

    /**
     * Turns off auto connect for the tested device and sets the LeProxy connection timeout back to
     * 3 s. When app-wide auto connection is on, it is started again, undoing what
     * onConnectionClick stopped. All pending runnables are removed and the fallback scan is
     * stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All teardown steps share one try block, so an exception in an earlier step skips the
        // later ones, including unregistering mLocalReceiver and removing the runnables.
        try {
            if (mConnectionMac != null) {
                LeProxy.getInstance().setAutoConnect(mConnectionMac, false);
                mConnectionMac = null;
            }
            LeProxy.getInstance().setConnectionTimeout(3*1000);
            if(MyApplication.IS_AUTO_CONNECTION)
                BluetoothControl.getInstance().getApplicationService().startConnection();
            disDialog();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.removeCallbacks(mSendMsgRunnable);
            mHandler.removeCallbacks(mFirstTimeOutRunnable);
            stopBluetoothScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);

    }
    /**
     * Binds every view once, and the rest of the class relies on these fields being non-null. The
     * last two lines load the charge animation and keep its AnimationDrawable, which relies on
     * that resource being an animation drawable.
     */
    private void initView(){
        mPhoneHolderImageView = (ImageView)findViewById(R.id.phoneHolderImageView);
        mConnectionImageView = (ImageView)findViewById(R.id.connectionImageView);
        mPhoneRelativeLayout = (RelativeLayout)findViewById(R.id.phoneRelativeLayout);
        mBatteryImageView = (ImageView)findViewById(R.id.batteryImageView);
        mUsbTextView = (TextView)findViewById(R.id.usbTextView);
        mCTextView = (TextView)findViewById(R.id.cTextView);
        mWirelessTextView = (TextView)findViewById(R.id.wirelessTextView);
        mUsbLightningImageView = (ImageView)findViewById(R.id.usbLightningImageView);
        mUsbLightning2ImageView = (ImageView)findViewById(R.id.usbLightning2ImageView);
        mUsbImageView = (ImageView)findViewById(R.id.usbImageView);
        mCLightningImageView = (ImageView)findViewById(R.id.cLightningImageView);
        mCLightning2ImageView = (ImageView)findViewById(R.id.cLightning2ImageView);
        mCImageView = (ImageView)findViewById(R.id.cImageView);
        mWirelessLightningImageView = (ImageView)findViewById(R.id.wirelessLightningImageView);
        mWirelessLightning2ImageView = (ImageView)findViewById(R.id.wirelessLightning2ImageView);
        mWirelessImageView = (ImageView)findViewById(R.id.wirelessImageView);
        mBatteryLinearLayout = (LinearLayout) findViewById(R.id.batteryLinearLayout);
        mChargeImageView = (ImageView)findViewById(R.id.chargeImageView);
        mBatteryLevelImageView = (ImageView)findViewById(R.id.batteryLevelImageView);
        mClickTipTextView = (TextView)findViewById(R.id.clickTipTextView);
        mKeyDescRelativeLayout = (RelativeLayout)findViewById(R.id.keyDescRelativeLayout);
        mUsbLinearLayout = (LinearLayout)findViewById(R.id.usbLinearLayout);
        mWirelessLinearLayout = (LinearLayout)findViewById(R.id.wirelessLinearLayout);
        mChargeLightningLinearLayout = (LinearLayout)findViewById(R.id.chargeLightningLinearLayout);
        mChargeLightningImageView = (ImageView)findViewById(R.id.chargeLightningImageView);
        mChargeLightning2ImageView = (ImageView)findViewById(R.id.chargeLightning2ImageView);
        mAntiloseImageView  = (ImageView)findViewById(R.id.antiloseImageView);
        mAntiloseTextView = (TextView)findViewById(R.id.antiloseTextView);
        mFlyImageView = (ImageView)findViewById(R.id.flyImageView);
        mFlyTextView =(TextView)findViewById(R.id.flyTextView);
        mGpsImageView =(ImageView)findViewById(R.id.gpsImageView);
        mGpsSignalTextView = (TextView)findViewById(R.id.gpsSignalTextView);
        mBluetoothImageView = (ImageView)findViewById(R.id.bluetoothImageView);
        mBluetoothSignalTextView = (TextView)findViewById(R.id.bluetoothSignalTextView);
        mNbImageView=(ImageView)findViewById(R.id.nbImageView);
        mNbSignalTextView = (TextView)findViewById(R.id.nbSignalTextView);
        mBatteryTextView = (TextView)findViewById(R.id.batteryTextView);
        mMahTextView=(TextView)findViewById(R.id.mahTextView);
        mDemolitionImageView=(ImageView)findViewById(R.id.demolitionImageView);
        mFallImageView=(ImageView)findViewById(R.id.fallImageView);
        mBoxRelativeLayout=(RelativeLayout)findViewById(R.id.boxRelativeLayout);
        mBoxNumTextView=(TextView)findViewById(R.id.boxNumTextView);
        mUsbDischargeCheckBox = (CheckBox)findViewById(R.id.usbDischargeCheckBox);
        mWirelessDischargeCheckBox = (CheckBox)findViewById(R.id.wirelessDischargeCheckBox);
        mXmjLockCheckBox = (CheckBox)findViewById(R.id.xmjLockCheckBox);
        mOrderCheckBox = (CheckBox)findViewById(R.id.orderCheckBox);
        mOpenRelativeLayout=(RelativeLayout)findViewById(R.id.openRelativeLayout);
        mReleaseRelativeLayout=(RelativeLayout)findViewById(R.id.releaseRelativeLayout);
        mFindRelativeLayout=(RelativeLayout)findViewById(R.id.findRelativeLayout);
        mOutButton=(Button)findViewById(R.id.outButton);
        mDemolitionImageView.setOnClickListener(this);
        mFallImageView.setOnClickListener(this);
        mFindRelativeLayout.setOnClickListener(this);
        mConnectionImageView.setOnClickListener(this);
        mOpenRelativeLayout.setOnClickListener(this);
        mKeyDescRelativeLayout.setOnClickListener(this);
        mReleaseRelativeLayout.setOnClickListener(this);
        mOutButton.setOnClickListener(this);
        mBoxRelativeLayout.setOnClickListener(this);
        // The check boxes get their own listeners instead of onClick, and each sends the box's new
        // checked state as the command value.
        mUsbDischargeCheckBox.setOnClickListener(mDischargeCheckBoxListener);
        mWirelessDischargeCheckBox.setOnClickListener(mWirelessDischargeCheckBoxListener);
        mXmjLockCheckBox.setOnClickListener(mXmjLockListener);
        mOrderCheckBox.setOnClickListener(mOrderLockListener);
        mChargeImageView.setImageResource(R.drawable.ic_phone_holder_charge_animation);
        mChargeAnimation = (AnimationDrawable)mChargeImageView.getDrawable();
    }
    /**
     * Redraws the whole screen from the fields that mLocalReceiver fills in. It is called after
     * each data message, on disconnect and from onCreate. Everything runs inside one try, so an
     * exception leaves the rest of that refresh undone until the next call.
     */
    private void upDateView(){
        try {
            mBatteryLinearLayout.setVisibility(View.VISIBLE);
            mBatteryTextView.setText(mBattery+"%");
            mBatteryLevelImageView.setImageLevel(mBattery);
            // Capacity is the battery percent of 6700 mAh in integer math. For example, 33 % gives
            // 33 × 6700 / 100 = 2211 mAh.
            mMahTextView.setText(Integer.valueOf((mBattery*6700)/100)+"mAh");
            mReleaseRelativeLayout.setVisibility(View.GONE);

            if(mIsOnline){
                // Being online means the handshake has finished, so the connect timeout and the
                // progress dialog end here.
                mHandler.removeCallbacks(mTimeoutRunnable);
                disDialog();
                mConnectionImageView.setVisibility(View.GONE);
                mClickTipTextView.setVisibility(View.GONE);
                mGpsImageView.setBackgroundResource(R.drawable.ic_phone_holder_gps_on);
                mBluetoothImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_open);
                mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_nb_open);

                // While either discharge output is on, the phone layout replaces the plain device
                // image.
                mPhoneHolderImageView.setVisibility(mIsUsbChange||mIsWirelessChange?View.GONE:View.VISIBLE);
                mPhoneRelativeLayout.setVisibility(mIsUsbChange||mIsWirelessChange?View.VISIBLE:View.GONE);
                mUsbDischargeCheckBox.setChecked(mIsUsbChange);
                mUsbLinearLayout.setVisibility(mIsUsbChange?View.VISIBLE:View.INVISIBLE);
                mUsbTextView.setVisibility(mIsUsbChange?View.VISIBLE:View.INVISIBLE);
                mWirelessDischargeCheckBox.setChecked(mIsWirelessChange);
                mWirelessLinearLayout.setVisibility(mIsWirelessChange?View.VISIBLE:View.INVISIBLE);
                mWirelessTextView.setVisibility(mIsWirelessChange?View.VISIBLE:View.INVISIBLE);

                mBatteryTextView.setText(mBattery+"%");
                mBatteryLevelImageView.setImageLevel(mBattery);

                mBluetoothSignalTextView.setText(mRssi+"db");
                // A missing, empty or "null" output voltage is treated as 0v, so the comparisons
                // below never see null.
                if(mOutgeat==null||mOutgeat.equalsIgnoreCase("null")||mOutgeat.equalsIgnoreCase(""))
                    mOutgeat="0v";
                // isV is true only for 9v or 12v. It adds the second lightning icon on each output
                // that is on: outway1 drives the wireless views, outway2 the USB views and outway3
                // the C views.
                boolean isV = (mOutgeat.equalsIgnoreCase("9v")||mOutgeat.equalsIgnoreCase("12v"))?true:false;

                mWirelessLightningImageView.setVisibility((mIsOutway1)?View.VISIBLE:View.INVISIBLE);
                mWirelessLightning2ImageView.setVisibility((mIsOutway1&&isV)?View.VISIBLE:View.INVISIBLE);
                mWirelessImageView.setBackgroundResource(((mIsOutway1))?R.drawable.ic_phone_holder_wireless_open:R.drawable.ic_phone_holder_wireless_off);
                mWirelessTextView.setTextColor(((mIsOutway1))?0xff3fb72f:0xffffffff);

                mUsbLightningImageView.setVisibility((mIsOutway2)?View.VISIBLE:View.INVISIBLE);
                mUsbLightning2ImageView.setVisibility((mIsOutway2&&isV)?View.VISIBLE:View.INVISIBLE);
                mUsbImageView.setBackgroundResource(((mIsOutway2))?R.drawable.ic_phone_holder_usb_open:R.drawable.ic_phone_holder_usb_off);
                mUsbTextView.setTextColor(((mIsOutway2))?0xff3fb72f:0xffffffff);

                mCLightningImageView.setVisibility((mIsOutway3)?View.VISIBLE:View.INVISIBLE);
                mCLightning2ImageView.setVisibility((mIsOutway3&&isV)?View.VISIBLE:View.INVISIBLE);
                mCImageView.setBackgroundResource(((mIsOutway3))?R.drawable.ic_phone_holder_c_open:R.drawable.ic_phone_holder_c_off);
                mCTextView.setTextColor(((mIsOutway3))?0xff3fb72f:0xffffffff);

                // mPolice picks the images first. The mIsDem and mIsFall blocks below then set
                // both images again, so the final images follow those two flags.
                if(mPolice==1)
                    mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_open);
                else if(mPolice==2){
                    mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_open);
                }else
                {
                    mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_off);
                    mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_off);
                }
                if(mIsDem){
                    mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_open);
                }else {
                    mDemolitionImageView.setBackgroundResource(R.drawable.ic_phone_holder_demolition_off);
                }
                if(mIsFall){
                    mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_open);
                }else{
                    mFallImageView.setBackgroundResource(R.drawable.ic_phone_holder_fall_off);
                }
                try {
                    mOrderCheckBox.setChecked(mUnLock ? false : true);//取反
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    mXmjLockCheckBox.setChecked(mXMJLoxk);
                }catch (Exception e){
                    e.printStackTrace();
                }

                mFlyImageView.setBackgroundResource((mIsFly)?R.drawable.ic_phone_holder_fly_open:R.drawable.ic_phone_holder_fly_off);
                mFlyTextView.setText(mIsFly?"open":"off");
                mAntiloseImageView.setBackgroundResource((mIsAntilose)?R.drawable.ic_phone_holder_antilose_open:R.drawable.ic_phone_holder_antilose_off);
                mAntiloseTextView.setText(mIsAntilose?"open":"off");
                // Any input voltage other than 0v, in any letter case, counts as charging.
                if(mInvot!=null&&!mInvot.equalsIgnoreCase("0v")){
                    mChargeLightningLinearLayout.setVisibility(View.VISIBLE);
                    int butteryLevel;
                    // Rounds the battery down to a 10 % bucket, with 100 only when full. For
                    // example, 57 % gives 50 and 9 % gives 0. Each bucket selects its own charge
                    // animation below.
                    if (mBattery == 100) {
                        butteryLevel = 100;
                    }else if (mBattery >= 90) {
                        butteryLevel = 90;
                    }else if (mBattery >= 80) {
                        butteryLevel = 80;
                    }else if (mBattery >= 70) {
                        butteryLevel = 70;
                    }else if (mBattery >= 60) {
                        butteryLevel = 60;
                    }else if (mBattery >= 50) {
                        butteryLevel = 50;
                    }else if (mBattery >= 40) {
                        butteryLevel = 40;
                    }else if (mBattery >= 30) {
                        butteryLevel = 30;
                    }else if (mBattery >= 20) {
                        butteryLevel = 20;
                    }else if (mBattery >= 10) {
                        butteryLevel = 10;
                    }else{
                        butteryLevel = 0;
                    }
                    // Drawables change only when the bucket changes, so incoming messages do not
                    // restart a running charge animation.
                    if (mLastButtery != butteryLevel) {
                        mLastButtery = butteryLevel;
                        if(mChargeAnimation!=null)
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
                                mChargeImageView.setImageResource(R.drawable.ic_phone_holder_battery_left_level);
                                mChargeImageView.setImageLevel(mBattery);
                                break;
                        }
                        // The 100 bucket shows the static level image, so only lower buckets fetch
                        // and start an animation. The cast relies on those resources being
                        // animation drawables.
                        if (mLastButtery < 100) {
                            mChargeAnimation = (AnimationDrawable) mChargeImageView.getDrawable();
                            mChargeAnimation.start();
                        }
                    }
                   // A 9v or 12v input also shows the second charge lightning icon.
                   boolean isNewOut= mInvot.equalsIgnoreCase("9v")||mInvot.equalsIgnoreCase("12v");
                    mChargeLightning2ImageView.setVisibility(isNewOut?View.VISIBLE:View.GONE);

                } else {  //没有插电
                    // Resetting to -1 makes the next charging refresh choose a drawable again,
                    // even if the bucket equals the old one.
                    mLastButtery = -1;
                    if(mChargeAnimation!=null)
                        mChargeAnimation.stop();
                    mChargeAnimation = null;
                    mChargeImageView.setImageResource(R.drawable.ic_phone_holder_battery_left_level);
                    mChargeImageView.setImageLevel(mBattery);
                    mChargeLightningLinearLayout.setVisibility(View.GONE);
                }
            }else {
                // The offline view shows the connect button and tip, turns the status icons off,
                // clears the signal texts and unchecks both discharge boxes. The animation is
                // stopped and mLastButtery is reset, as in the not-charging case.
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
                if(mChargeAnimation!=null)
                    mChargeAnimation.stop();
                mChargeAnimation = null;
                mLastButtery=-1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * A new dialog replaces the field without the earlier one being dismissed here. Callers that
     * may still have one open call disDialog first, as mTimeoutRunnable does.
     */
    private void showDialog(String msg){
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }
    /**
     * Acts only once a dialog has been shown.
     */
    private void setDialogMsg(String msg){
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessage(msg);
        }
    }
    /**
     * Used for the final timeout and add-failure states, each followed by delayedDisDialog.
     */
    private void setDialogImage(int id){
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(id);
        }
    }
    /**
     * Closes the dialog one second later. The runnable is anonymous, so the removeCallbacks calls
     * in onDestroy do not cancel it.
     */
    private void delayedDisDialog(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        },1000);
    }
    /**
     * Any exception from dismiss is printed and ignored.
     */
    private void disDialog(){
        try {
            if(mMyProgressDialog != null){
                mMyProgressDialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Starts a connect attempt and needs Bluetooth to be on. It drops every LeProxy link and, when
     * app-wide auto connection is enabled, stops that service's devices and scan. It then shows
     * the progress dialog and arms the 5-tick first timeout before connecting.
     */
    private void onConnectionClick() {
        if(!mIsOnline){
            final BluetoothAdapter bluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            NormalNewMainActivity.mAddMac=null;
            NormalNewMainActivity.mAddMac = null;
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Toast.makeText(getApplication(), R.string.phone_holder_open_bluetooth, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    mBluetoothAdapter = bluetoothAdapter;
                    DeviceProvider.mIsLoseAram = true;
                    LeProxy.getInstance().disConnectionAllDevice(this);
                    if(MyApplication.IS_AUTO_CONNECTION){
                        BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                        BluetoothControl.getInstance().getApplicationService().stopScan();
                    }

                    showDialog("正在连接蓝牙");
                    FIRST_TIME_OUT = 5;
                    // mConnectionMac is set before connecting, so mLocalReceiver accepts the
                    // broadcasts for this address.
                    mConnectionMac = mMAC;
                    mConnectionLevel = 0;
                    mHandler.postDelayed(mFirstTimeOutRunnable, 1000);
                    if (!LeProxy.getInstance().isConnected(mMAC)){
                        if(LeProxy.getInstance().connect(mMAC, true,false)){
                            LeProxy.getInstance().setDecode(true);
                        }
                    }else {
                        // If the device is already connected, the old link is dropped and a new
                        // connect is tried 3 s later, so services discovery and the handshake run
                        // again.
                        LeProxy.getInstance().disconnect(mMAC);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(LeProxy.getInstance().connect(mMAC, true,false)){
                                    LeProxy.getInstance().setDecode(true);
                                }
                            }
                        },3000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * Both scan helpers do nothing until onConnectionClick has stored the adapter.
     */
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
     * Replaces any pending command: mSendMsg is overwritten, ten sends are allowed and the loop
     * restarts 10 ms later. For example, sendMessage("clip:true") sends at about 10 ms, 1.01 s and
     * so on to 9.01 s, ten times in all, unless a reply removes the runnable first.
     */
    private void sendMessage(String msg){
        mSendMsg = msg;
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.postDelayed(mSendMsgRunnable,10);
    }
    /**
     * Asks the server for the device record by serial and user token. The OkHttp callback runs off
     * the UI thread, so every UI step is posted with runOnUiThread. On code 200 it stores the
     * password and product id and replaces mMAC. Any other code, a bad body or a failed request
     * only shows a toast.
     */
    private void getXMJInfoOnWexin(String sn){
        final Map<String, String> map = new HashMap<>();
        map.put("sn",sn);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getXMJInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FaultFactoryTestXmjActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.add_device_request_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread before switching threads. A body that is
                // not JSON falls through to the outer catch.
                final String temp = response.body().string();
                try {
                    final JSONObject json = new JSONObject(temp);
                    FaultFactoryTestXmjActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                int code = json.optInt("code");
                                if (code == 200) {
                                    // A missing record makes jot null, the next line then throws,
                                    // and the inner catch shows the parse error toast.
                                    JSONObject jot = json.optJSONObject("record");
                                    String mac = jot.optString("mac").toUpperCase();
                                    String pwd = jot.optString("password");
                                    String pd=pwd;
                                    mPassword = pd;
                                    mProductId = jot.optString("productid");
                                    // The server MAC, uppercased and passed through addMacColon,
                                    // replaces the one from the intent. Connecting, scan matching
                                    // and sends all use this value from here on.
                                    mMAC = BluetoothUtil.addMacColon(mac);
                                } else {
                                    Toast.makeText(getApplication(), R.string.add_device_code_error, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplication(), R.string.add_device_code_analysis_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    FaultFactoryTestXmjActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.add_device_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
    /**
     * Receives LeProxy broadcasts for the tested device and drives the handshake. Data messages
     * are "key:value" text that either advance mConnectionLevel or update a state field.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            // Broadcasts for other addresses are ignored, and once mConnectionMac is cleared, all
            // broadcasts are ignored.
            if (!address.equalsIgnoreCase(mConnectionMac))
                return;
            final String action = intent.getAction();
            // Actions not listed keep type -1 and match no case below. A connected broadcast (type
            // 1) does nothing, because the handshake starts on services discovered.
            int type = -1;
            switch (action) {
                case ".LeProxy.ACTION_GATT_CONNECTED":
                    type = 1;
                    break;
                case ".LeProxy.ACTION_GATT_DISCONNECTED":
                    type = 2;
                    break;
                case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                    type = 5;
                    break;
                case ".LeProxy.ACTION_CONNECT_ERROR":
                    type = 3;
                    break;
                case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                    type = 4;
                    break;
                case ".LeProxy.ACTION_DATA_AVAILABLE":
                    type = 0;
                    break;
            }
            switch (type) {
                case 0:
                    try {
                        // The payload is split on every colon, and only the first two parts are
                        // used; for "rssi:-60", mRssi becomes "-60". A payload with no colon
                        // throws on data[1] and lands in the catch below. Boolean values are true
                        // only for "true", in any letter case.
                        String[] data = new String(intent.getByteArrayExtra(".LeProxy.EXTRA_DATA")).split(":");
                        switch (data[0]) {
                            case "phone":
                                mIsPhone = Boolean.valueOf(data[1]);

                                break;

                            case "code":
                                // Code replies move the handshake forward: 400 at level 1 leads to
                                // the password, 200 at level 2 confirms it and leads to con:con,
                                // while 201 and 401 abort with a password or MAC error. Replies at
                                // any other level are ignored, so a repeated code does nothing.
                                int state = Integer.valueOf(data[1]);
                                if (state == 200) {
                                    if (mConnectionLevel == 2) {
                                        mConnectionLevel = 3;
                                        mHandler.removeCallbacks(mSendMsgRunnable);

                                        String macCmd = "con:con";
                                        sendMessage(macCmd);
                                    }
                                } else if (state == 400) {
                                    if (mConnectionLevel == 1) {
                                        mConnectionLevel = 2;
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        // The password is sent as stored. When
                                        // MyApplication.IS_DECODE_PWD is set, it is first passed
                                        // through BlowfishUtils.getDecodePwd with the fixed key.
                                        String pwdCmd = "pwd:" + mPassword;
                                        if (MyApplication.IS_DECODE_PWD)
                                            pwdCmd = "pwd:" + BlowfishUtils.getDecodePwd("BLOWFISH_KEY_PLACEHOLDER", mPassword);
                                        sendMessage(pwdCmd);
                                    }
                                } else if (state == 201) {
                                    // Aborting clears mConnectionMac, so the check at the top
                                    // ignores later broadcasts for this address, including the
                                    // disconnect.
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    mConnectionMac = null;
                                    disDialog();
                                    Toast.makeText(getApplication(), R.string.add_device_pwd_error, Toast.LENGTH_SHORT).show();
                                } else if (state == 401) {
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    mConnectionMac = null;
                                    disDialog();
                                    Toast.makeText(getApplication(), R.string.add_device_mac_error, Toast.LENGTH_SHORT).show();

                                }
                                break;
                            case "charg1":
                                mIsWirelessChange = Boolean.valueOf(data[1]);
                                break;
                            case "charg2":
                                mIsUsbChange = Boolean.valueOf(data[1]);
                                break;
                            case "flymod":
                                mIsFly = Boolean.valueOf(data[1]);
                                break;
                            case "unlock":
                                mUnLock = Boolean.valueOf(data[1]);
                                break;
                            case "xmjlock":
                                mXMJLoxk = Boolean.valueOf(data[1]);
                                break;
                            case "outgeat":
                                mOutgeat = data[1];
                                break;
                            case "incharg":
                                mIsIncharg = Boolean.valueOf(data[1]);
                                break;
                            case "allcharg":
                                mIsAllCharge = Boolean.valueOf(data[1]);
                                break;
                            case "flight":
                                mFlight = Integer.valueOf(data[1]);
                                break;
                            case "mode":
                                mMode = Integer.valueOf(data[1]);
                                break;
                            case "bright":
                                mBright = Integer.valueOf(data[1]);
                                break;
                            case "infred":
                                mIsInfred = Boolean.valueOf(data[1]);
                                break;
                            case "atmos":
                                mIsAtmos = Boolean.valueOf(data[1]);

                                break;
                            case "answer":
                                mIsAnswer = Boolean.valueOf(data[1]);
                                break;
                            case "nbrssi":
                                mNBRssi = data[1];
                                break;
                            case "tone":
                                mIsTong = Boolean.valueOf(data[1]);
                                break;
                            case "yyenable":
                                mIsYyenable = Boolean.valueOf(data[1]);
                                break;
                            case "antilose":
                                mIsAntilose = Boolean.valueOf(data[1]);
                                break;
                            case "outway1":
                                mIsOutway1 = Boolean.valueOf(data[1]);
                                break;
                            case "outway2":
                                mIsOutway2 = Boolean.valueOf(data[1]);
                                break;
                            case "outway3":
                                mIsOutway3 = Boolean.valueOf(data[1]);
                                break;
                            case "outcharg":
                                mIsOutcharg = Boolean.valueOf(data[1]);
                                break;
                            case "rssi":
                                mRssi = data[1];
                                break;
                            case "grssi":
                                mGPSRssi = Integer.valueOf(data[1]);
                                break;
                            case "invot":
                                mInvot = data[1];
                                break;
                            case "fl":
                                mFlTime = data[1];
                                break;
                            case "dm":
                                mDmTime = data[1];
                                break;
                            case "dem":
                                mIsDem = Boolean.valueOf(data[1]);
                                break;
                            case "fall":
                                mIsFall = Boolean.valueOf(data[1]);
                                break;
                            case "ver":
                                // Receiving the version triggers a sync:mrs request through the
                                // retry loop.
                                mVersion = data[1];
                                mHandler.removeCallbacks(mSendMsgRunnable);
                              sendMessage("sync:mrs");
                                break;
                            case "bat":
                                // Values above 100 are clamped, so a report of 104 shows as 100 %.
                                mBattery = Integer.valueOf(data[1]);
                                if (mBattery > 100)
                                    mBattery = 100;
                                break;
                            case "oma":
                                mOADMac = data[1];
                                break;
                            case "mrserr":
                                mPolice = Integer.valueOf(data[1]);
                                break;
                            case "con":
                                // A con answer is accepted only at level 3. The model string is
                                // kept, and us:credit follows.
                                if (mConnectionLevel == 3) {
                                    mConnectionLevel = 4;
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    mIsUpdataStatus = false;
                                    mModel = data[1];
                                    sendMessage("us:credit");
                                }
                                break;
                            case "ower":
                                // The retry loop stops before the level check, so even a late ower
                                // ends any pending resend.
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                if (mConnectionLevel == 4) {
                                    mConnectionLevel = 5;
                                    disDialog();
                                    mIsOnline = true;
                                    // initial setup commands sent right after the handshake
                                    LeProxy.getInstance().send(mMAC, "unlock:true".getBytes(), true);
                                    // These four commands each go out once, directly, with the 80
                                    // ms SystemClock.sleep calls blocking the UI thread between
                                    // writes.
                                    SystemClock.sleep(80);
                                    String time = TimeUtil.getCurrentTimeStr();
                                    LeProxy.getInstance().send(mMAC, ("tm:" + time).getBytes(), true);
                                    SystemClock.sleep(80);
                                    LeProxy.getInstance().send(mMAC, "order:true".getBytes(), true);
                                    SystemClock.sleep(80);
                                    LeProxy.getInstance().send(mMAC, "sptm:3600".getBytes(), true);
                                }
                                break;
                            case "remove":
                                // The no-permission case runs once: auto connect for the address
                                // is turned off and a long toast is shown. The disconnect that
                                // follows then reports the add failure (see case 2).
                                if (!mIsOwnerShow) {
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    mIsOwnerShow = true;
                                    disDialog();
                                    LeProxy.getInstance().setAutoConnect(address, false);
                                    Toast.makeText(getApplication(), R.string.add_device_no_permission, Toast.LENGTH_LONG).show();
                                }
                                break;

                        }
                        // Runs after every parsed data message, whether it updated state or the
                        // handshake; a parse exception skips it.
                        upDateView();
                    } catch (Exception e) {
                        e.printStackTrace();

                        // A malformed message also stops any pending resend.
                        mHandler.removeCallbacks(mSendMsgRunnable);
                    }
                    break;
                case 1:
                    break;
                // Every disconnect marks the device offline and resets the handshake level. The
                // first one also sets mIsAuto and is otherwise tolerated. A second one ends the
                // attempt. A connect error or timeout clears mIsAuto again, so the disconnect
                // after it counts as a first one. If the no-permission tip was shown, it also
                // reports the add failure and gives up the address.
                case 2:
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mIsOnline = false;
                    mConnectionLevel = 0;
                    // The offline screen is drawn before deciding whether this disconnect ends the
                    // attempt.
                    upDateView();
                    if (mIsAuto) {
                        disDialog();
                        mHandler.removeCallbacks(mTimeoutRunnable);
                        LeProxy.getInstance().setAutoConnect(address, false);
                        if (mIsOwnerShow) {
                            mIsOwnerShow = false;
                            mConnectionMac = null;
                            showDialog(getString(R.string.add_device_add_fail));
                            setDialogImage(R.drawable.ic_tip_error_icon);
                            delayedDisDialog();
                        }
                        return;
                    }
                    mIsAuto = true;
                    break;
                case 3:
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mIsAuto = false;
                    break;
                case 4:
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mIsAuto = false;
                    break;
                case 5:
                    // Services discovered starts the handshake at level 1 by sending the MAC
                    // passed through deleteMacColon. The device then answers with a code reply.
                    setDialogMsg(getString(R.string.add_device_dialog_tip_3));
                    mConnectionLevel = 1;
                    String macMsg = "mac:" + BluetoothUtil.deleteMacColon(mMAC);
                    sendMessage(macMsg);
                    break;
            }
        }
    };
    /**
     * Registers the LeProxy actions that mLocalReceiver maps to a type. These strings must match
     * the cases in its switch exactly.
     */
    private IntentFilter makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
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
