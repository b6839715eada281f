/*
 * Lets a user publish a device's release record to the server with its location and an optional
 * red-envelope amount, then hands the device off in lost mode. The serial comes from launch
 * extras, from the user's only locally added device, or from a QR scan. Server lookups then fill
 * in its MAC, password, model and status flags. Location flows from a one-shot AMap fix through
 * reverse geocoding and then a server call that yields the area codes the release request needs.
 * Pressing release checks the inputs, the wallet balance and the battery. If the device is not
 * already reachable, a BLE connect, scan and handshake runs, driven by the local broadcast
 * receiver and handler timers, before the server release, the lock and rent commands and the local
 * released flag.
 */
package com.dortevex.xmj.release;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.util.BlowfishUtils;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.EmailUtil;
import com.dortevex.xmj.util.LocationUtil;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.util.UpDataDeviceNewUtil;
import com.dortevex.xmj.util.UpDataDeviceUtil;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.ReleaseExplainDialog;
import com.dortevex.xmj.widget.SwitchMoneyDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener and as the reverse-geocode listener. Results of the queries sent
 * by Geo come back to onRegeocodeSearched.
 */
public class ReleaseActivity extends BaseActivity implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {

    /**
     * Request code for the QR scan started from the scan row. onActivityResult matches it before
     * parsing the serial out of the scanned text.
     */
    private static final int REQUEST_MAC_CODE = 880;
    /**
     * Milliseconds between scan restarts. mScanRunnable runs this long after each scan start and
     * starts the scan again if the device has not yet been seen.
     */
    private final int SCAN_PERIOD = 5000;

    private TextView mNameTextView;
    private ImageView mBatteryImageView;
    private TextView mBatteryTextView;
    private ImageView mFaultImageView;
    private RelativeLayout mScanRelativeLayout;
    private TextView mSnTextView;
    private EditText mAddressDetails;
    private RelativeLayout mDetailsAddressRelativeLayout;
    private ImageView mDetailsImageView;
    private TextView mLocationAddressTextView;
    private Button mReleaseButton;
    private RelativeLayout mLocationRelativeLayout, mExplainRelativeLayout;
    private Button mListReleaseButton;
    private LinearLayout mRedEnvelopesLinearLayout;
    private TextView mRedEnvelopesTextView;

    private MyProgressDialog mMyProgressDialog;
    private ReleaseExplainDialog mReleaseExplainDialog;
    private MsgTipDialog mMsgTipDialog;
    private SwitchMoneyDialog mSwitchMoneyDialog;

    /**
     * Request code for ReleaseLocationActivity. The string constants below are the extra keys
     * under which that screen hands back the chosen address parts and coordinates.
     */
    public static final int ADDRESS_CODE = 200;
    public static String PROVINCE = "province";
    public static String CITY = "city";
    public static String COUNTY = "county";
    public static String DETAILSADDRESS = "details_address";
    public static String STREET = "street";
    public static String LONGITUDE = "longitude";
    public static String LATITUDE = "latitude";

    /**
     * Static, so it is shared across instances. Non-null marks a connection attempt that belongs
     * to this release. mLocalReceiver ignores all broadcasts while it is null, and the success,
     * failure and timeout paths clear it to end the attempt.
     */
    public static String mConnectionMac;
    /**
     * BLE address of the device. After a server lookup it is uppercase with colons; it is also the
     * jid key of the local device provider, and it is sent to the server with the colons removed.
     */
    private String mMac;
    private String mSn;
    /**
     * Address parts and coordinates kept as strings. They are filled either by reverse geocoding
     * or by the address picker, then joined into the release address and posted as they are.
     */
    private String mProvince, mCity, mCounty, mStreet, mLongitude, mLatitude, mDetailsAddress, mAddress;
    /**
     * Area code prefixes cut from the server's towncode in getAddressInfo. They stay null until
     * that call succeeds, and a later success overwrites them.
     */
    private String mProvinceCode, mCityCode, mCountyCode, mStreetCode;
    /**
     * Online flag of the fourthgdevice object from the new lookup API. onRelease uses it to send
     * an m4s02 release straight to the server without a Bluetooth handshake.
     */
    private boolean mIsNetOnline;
    private boolean mIsOnline;
    /**
     * mIsScanDevice stops the rescan loop once it is set. The other three come from the older
     * lookup, and each one blocks the release button when it is true.
     */
    private boolean mIsScanDevice, mIsFault, mIsRelease, mIsPrivatized;
    /**
     * Red-envelope amount as a decimal string, starting at "0". It is compared against the wallet
     * balance, and the new API sends it only when it is above zero.
     */
    private String mRedEnvelopes;
    /**
     * Battery percent, read from the provider or from a bat message clamped to 100. A release
     * needs at least 50.
     */
    private int mBattery;
    /**
     * Seconds left before mFirstTimeOutRunnable decides whether to fall back to scanning.
     * onRelease sets it to 5.
     */
    private int FIRST_TIME_OUT;

    /**
     * Set to true in onCreate and to false in onDestroy. Because it is static, it can be read
     * without an instance.
     */
    public static boolean IS_OPEN_RELEASE;


    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Handshake stage, advanced by mLocalReceiver. 0 means services are not found yet, 1 the MAC
     * was sent, 2 the password was sent, 3 con:con was sent, 4 the user message was sent, 5 unlock
     * and sync were sent. Each reply advances only from the stage it expects, so repeated resends
     * cannot skip a step.
     */
    private int mConnectionLevel;
    /**
     * Set on the first disconnect broadcast and cleared by connect errors or timeouts. Only a
     * disconnect that arrives while it is set ends the attempt.
     */
    private boolean mIsAuto;
    /**
     * Lowercase model key. The lookups set m4s01 or m4s02, and nearly every release decision below
     * branches on it.
     */
    private String mModel;
    /**
     * mIsConnection is set when the LE scan finds the device. From then on the countdown text
     * stops updating.
     */
    private boolean mIsOwnerShow, mIsConnection;
    /**
     * Password from the server lookup, sent during the pwd step of the handshake.
     */
    private String mPassword;
    /**
     * Message that mSendMsgRunnable repeats, and how many sends remain. sendMessage resets both
     * together.
     */
    private String mSendMsg;
    private int mSendTimeOut;
    /**
     * Times the device reports in fl and dm messages, kept as strings. TimeUtil converts them when
     * the status is uploaded. They are "0" until reported.
     */
    private String mFlTime = "0", mDmTime = "0";
    /**
     * Charging flags from outway1 and outway2 messages. They are uploaded as wirelesscharge and
     * usbcharge.
     */
    private boolean mIsOutway2, mIsOutway1;
    private boolean mIsBreak;
    /**
     * Seconds left in the scan countdown. It is reset to 30 each time the fallback scan starts.
     */
    private int TIME_OUT = 30;
    /**
     * Last unlock state reported by the device. true is uploaded as chargelock "0" and false as
     * "1".
     */
    private boolean mUnLock = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the views and takes the MAC and serial from launch extras. It then registers the
        // BLE receiver and either starts the one-shot location fix or first asks for location
        // permission.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release);
        IS_OPEN_RELEASE = true;
        setToolBarTitle(R.string.release_title);

        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
        mBatteryTextView = (TextView) findViewById(R.id.batteryTextView);
        mFaultImageView = (ImageView) findViewById(R.id.faultImageView);
        mScanRelativeLayout = (RelativeLayout) findViewById(R.id.scanRelativeLayout);
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mAddressDetails = (EditText) findViewById(R.id.addressDetails);
        mDetailsAddressRelativeLayout = (RelativeLayout) findViewById(R.id.detailsAddressRelativeLayout);
        mDetailsImageView = (ImageView) findViewById(R.id.detailsImageView);
        mLocationAddressTextView = (TextView) findViewById(R.id.locationAddressTextView);
        mReleaseButton = (Button) findViewById(R.id.releaseButton);
        mListReleaseButton = (Button) findViewById(R.id.listReleaseButton);
        mLocationRelativeLayout = (RelativeLayout) findViewById(R.id.locationRelativeLayout);
        mExplainRelativeLayout = (RelativeLayout) findViewById(R.id.explainRelativeLayout);
        mRedEnvelopesLinearLayout = (LinearLayout) findViewById(R.id.redEnvelopesLinearLayout);
        mRedEnvelopesTextView = (TextView) findViewById(R.id.redEnvelopesTextView);


        mScanRelativeLayout.setOnClickListener(this);
        mReleaseButton.setOnClickListener(this);
        mExplainRelativeLayout.setOnClickListener(this);
        mListReleaseButton.setOnClickListener(this);
        mRedEnvelopesLinearLayout.setOnClickListener(this);
        mDetailsImageView.setOnClickListener(this);
        mLocationAddressTextView.setOnClickListener(this);
        mDetailsAddressRelativeLayout.setOnClickListener(this);
        setRightButtonText(R.string.release_has_release);

        // Both extras are optional. Without a serial, queryDevice tries to take the serial from
        // the user's only local device.
        if (getIntent().hasExtra("com.dortevex.EXTRA_JID")) {
            mMac = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        }
        if (getIntent().hasExtra("com.dortevex.EXTRA_HOST")) {
            mSn = getIntent().getStringExtra("com.dortevex.EXTRA_HOST");
            mSnTextView.setText(mSn);
        }

        mIsBreak = false;

        if (getIntent().hasExtra("com.dortevex.life.intent.KEEP_ALIVE")) {
            mIsBreak = getIntent().getBooleanExtra("com.dortevex.life.intent.KEEP_ALIVE", false);
        }
        if (mSn == null) {
            queryDevice();
        }
        // No red envelope is set until the amount dialog sets one.
        mRedEnvelopes = "0";


        // Registered for the whole life of the screen so handshake broadcasts reach it. It is
        // unregistered in onBackPressed and again in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());

        // When location permission is missing it is requested with request code 0.
        // onRequestPermissionsResult starts the fix once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        } else {
            // Initial location starts at once when permission is already held. The progress dialog
            // is dismissed by getAddressInfo's callbacks, or at once when the fix fails.
            initLocation();
            showDialog(getString(R.string.release_location_tip));
            mlocationClient.startLocation();
        }
    }

    @Override
    protected void onResume() {
        // Each time the screen comes back and a serial is known, the model is refreshed from the
        // provider and the device record from the server. The MyApplication flag chooses between
        // the newer and older lookup APIs.
        super.onResume();
        if (mSn != null) {
            queryDeviceOnSn(mSn);
            if (MyApplication.IS_NEW_APP) {
                getDeviceInfoOnSn(mSn);
            } else {
                getXMJInfoOnWexin(mSn);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the connection marker and puts the connection timeout back to 3 seconds before
        // leaving. Exceptions during this cleanup are only logged. onDestroy repeats most of it.
        super.onBackPressed();
        try {
            mConnectionMac = null;
            LeProxy.getInstance().setConnectionTimeout(3000);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            mHandler.removeCallbacks(mTimeoutRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops location, the handler timers, any running LE scan and open dialogs, so that no
        // posted callback keeps working against this screen after it is destroyed.
        super.onDestroy();
        IS_OPEN_RELEASE = false;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        try {
            LeProxy.getInstance().setConnectionTimeout(3000);
            disDialog();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.removeCallbacks(mFirstTimeOutRunnable);
            mHandler.removeCallbacks(mScanRunnable);
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
                mMsgTipDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The QR scanner hands back its text under the result extra, which onActivityResult
            // reads.
            case R.id.scanRelativeLayout:
                Intent scanQRCode = new Intent(this, ScanQRActivity.class);
                startActivityForResult(scanQRCode, REQUEST_MAC_CODE);
                break;
            case R.id.releaseButton:
                // The new API releases only m4s02 and the old one only m4s01. The model comes from
                // the provider or a server lookup, so a device whose model is still unknown is
                // refused here too.
                if (mSn == null) {
                    showMsgDialog("请先扫码设备再发布");
                    return;
                } else {
                    if (MyApplication.IS_NEW_APP) {
                        if (mModel != null && mModel.equalsIgnoreCase("m4s02")) {//发布支持MS2
                        } else {
                            showMsgDialog("发布功能目前仅支持MS2小魔夹哦");
                            return;
                        }
                    } else {
                        if (mModel != null && mModel.equalsIgnoreCase("m4s01")) {//发布支持m4s
                        } else {
                            showMsgDialog("发布功能目前仅支持M4S小魔夹哦");
                            return;
                        }
                    }
                }
                // Checks run in this order: details address, serial, already released, fault,
                // privatized. The first one that fails shows a toast and stops the release. The
                // last three flags are set only by getXMJInfoOnWexin.
                mDetailsAddress = mAddressDetails.getText().toString().trim();

                if (TextUtils.isEmpty(mDetailsAddress)) {
                    Toast.makeText(getApplication(), R.string.release_input_details_address, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mSn == null) {
                    Toast.makeText(getApplication(), R.string.release_release_scan_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mIsRelease) {
                    Toast.makeText(getApplication(), R.string.release_release_has_release, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mIsFault) {
                    Toast.makeText(getApplication(), R.string.release_release_has_fault, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mIsPrivatized) {
                    Toast.makeText(getApplication(), "私有化设备，不可发布", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Bluetooth must be on for these models because onRelease may need a BLE
                // connection. When it is off or absent, a notice shows for one second and the
                // release stops.
                if (mModel.equalsIgnoreCase("m4s01") || mModel.equalsIgnoreCase("m4s02")) {
                    BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    mBluetoothAdapter = mBluetoothManager.getAdapter();
                    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                        showDialog(getString(R.string.add_device_open_bluetooth_tip));
                        setDialogImage(R.drawable.ic_tip_notice_icon);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                            }
                        }, 1000);
                        return;
                    } else {
                        // The balance check runs before any device work. onRelease is reached only
                        // from its callback.
                        getNewWalletInfo();
                    }
                } else {
                    getNewWalletInfo();
                }
                break;
            case R.id.explainRelativeLayout:
                showAddDoalog();
                break;
            case R.id.listReleaseButton:
                Intent listReleaseIntent = new Intent(this, ListReleaseActivity.class);
                startActivity(listReleaseIntent);
                break;
            case R.id.redEnvelopesLinearLayout:
                showSwitchMoneyDialog();
                break;
            // Both the address line and its icon open the picker. Its result comes back under
            // ADDRESS_CODE.
            case R.id.locationAddressTextView:
            case R.id.detailsImageView:
                Intent getAddress = new Intent(this, ReleaseLocationActivity.class);
                startActivityForResult(getAddress, ADDRESS_CODE);
                break;
            case R.id.detailsAddressRelativeLayout:
                mAddressDetails.setFocusable(true);//获取焦点
                mAddressDetails.setFocusableInTouchMode(true);
                mAddressDetails.requestFocus();
                mAddressDetails.setSelection(mAddressDetails.getText().length());//将光标移至文字末尾
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(mAddressDetails, 0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled scan or picker leaves all state as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_MAC_CODE) {
                String deviceMacCode = data.getStringExtra("result");
                try {
                    // The serial is the last path segment of the scanned text, and a
                    // second-to-last segment of shop marks a code that is refused. For x/y/ab12
                    // the second-to-last segment is y, so the serial becomes AB12. Text with no
                    // slash gives a negative index, which lands in the catch with an error toast.
                    String[] strings = deviceMacCode.split("/");
                    if (strings[strings.length - 2].equalsIgnoreCase("shop")) {
                        Toast.makeText(getApplication(), "请扫描小魔夹二维码", Toast.LENGTH_SHORT).show();
                    } else {
                        String mSn = strings[strings.length - 1];
                        showDialog("正在获取二维码信息");
                        this.mSn = mSn.toUpperCase();
                        // The lookup receives the segment exactly as scanned, while the field
                        // keeps the uppercase copy that later calls use.
                        if (MyApplication.IS_NEW_APP) {
                            getDeviceInfoOnSn(mSn);
                        } else {
                            getXMJInfoOnWexin(mSn);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == ADDRESS_CODE) {
                try {

                    // The picker hands back names and coordinates. getAddressInfo then refreshes
                    // the area codes for the new coordinates, since the release request needs
                    // both.
                    mProvince = data.getStringExtra(PROVINCE);
                    mCity = data.getStringExtra(CITY);
                    mCounty = data.getStringExtra(COUNTY);
                    mStreet = data.getStringExtra(STREET);
                    mLongitude = data.getStringExtra(LONGITUDE);
                    mLatitude = data.getStringExtra(LATITUDE);
                    mDetailsAddress = data.getStringExtra(DETAILSADDRESS);
                    mLocationAddressTextView.setText(mCity + "\t" + mCounty + "\t" + mStreet);
                    mAddressDetails.setText(mDetailsAddress);
                    getAddressInfo(mLongitude, mLatitude);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, which is fine location in the order requested. A
        // denial closes the screen with a toast. A grant starts the same one-shot fix as onCreate.
        // An empty result array starts nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                finish();
                Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
            } else {
                initLocation();
                showDialog(getString(R.string.release_location_tip));
                mlocationClient.startLocation();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRightButtonClick(View v) {
        // With the new API, if the list screen reports itself open, this screen finishes instead
        // of opening a second copy. The old API always opens a new list.
        super.onRightButtonClick(v);
        if (MyApplication.IS_NEW_APP) {
            if (ReleaseListActivity.IS_RELEASE_LIST_OPEN) {
                finish();
            } else {
                Intent releaseListIntent = new Intent(this, ReleaseListActivity.class);
                startActivity(releaseListIntent);
            }
        } else {
            Intent releaseListIntent = new Intent(this, ReleaseListActivity.class);
            startActivity(releaseListIntent);
        }
    }

    private void showDialog(String msg) {
        // Opens a new progress dialog and keeps only the newest reference, so disDialog acts on
        // the latest one.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogImage(int iconId) {
        // Stops the dialog's running state and shows a fixed icon. It is used before a timed
        // dismiss.
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(iconId);
        }
    }

    private void delayedDisDialog() {
        // Closes the progress dialog after one second so an icon message stays on screen briefly.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    private void disDialog() {
        // Called from many network and timer callbacks. A failed dismiss is caught and logged.
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDialogMsg(String msg) {
        // Updates the text only while the dialog is showing. A dismissed dialog is left as it is.
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    private void showSwitchMoneyDialog() {
        // Stores the chosen amount with Double.toString but shows it truncated to whole yuan. For
        // example, 5.8 is kept as "5.8" and shown as 5元.
        mSwitchMoneyDialog = new SwitchMoneyDialog(this, new SwitchMoneyDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {//取消
                dialog.dismiss();
            }

            @Override
            public void onOkListener(Dialog dialog, double redEventmoney) {//发布
                dialog.dismiss();
                mRedEnvelopes = Double.toString(redEventmoney);
                mRedEnvelopesTextView.setText((int) redEventmoney + "元");
            }
        });
        mSwitchMoneyDialog.show();
    }

    private void queryDeviceOnSn(String sn) {
        // Takes the model from the first provider row with this serial. With no row, mModel keeps
        // its previous value.
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(DeviceMetaData.CONTENT_URI, null, "sn=?",
                new String[]{sn}, null);
        if (cursor.moveToFirst()) {
            mModel = cursor.getString(cursor.getColumnIndex("model"));
        }
        cursor.close();
    }

    private void queryDevice() {
        // Picks a device only when the current user added exactly one. With zero or several rows,
        // the serial stays unset and the user has to scan. The row's jid becomes the MAC.
        String mac = null;
        String sn = null;
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(DeviceMetaData.CONTENT_URI, null,
                "add_user=?", new String[]{User.get(this).getUsername()}, null);
        if (cursor.getCount() == 1) {
            if (cursor.moveToFirst()) {
                mac = cursor.getString(cursor.getColumnIndex("jid"));
                sn = cursor.getString(cursor.getColumnIndex("sn"));
                mModel = cursor.getString(cursor.getColumnIndex("model"));
            }
        }
        cursor.close();
        if (mac != null && sn != null) {
            mMac = mac;
            mSn = sn;
            mSnTextView.setText(sn);
        }
    }

    private void showAddDoalog() {
        mReleaseExplainDialog = new ReleaseExplainDialog(this, new ReleaseExplainDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {//取消
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String psd) {
            }
        });
        mReleaseExplainDialog.show();
    }

    private void showMsgDialog(String msg) {
        // A message dialog whose two buttons both just close it. It is used here for refusals and
        // failure messages.
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {//取消
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String psd) {
                dialog.dismiss();
            }
        }, msg);
        mMsgTipDialog.show();
    }


    /**
     * Reverse geocoder created in initLocation. Its results come back to onRegeocodeSearched on
     * this activity.
     */
    private GeocodeSearch mGeocodeSearch;

    private void initLocation() {
        // Must run before startLocation, because it creates the client that onCreate and
        // onRequestPermissionsResult start straight afterwards.
        mGeocodeSearch = new GeocodeSearch(this);
        mGeocodeSearch.setOnGeocodeSearchListener(this);
        mlocationClient = new AMapLocationClient(getApplication());
        mlocationClient.setLocationListener(mLocationListener);
        setUpMap();
    }

    //设置 高德定位源
    private AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;

    private void setUpMap() {
        // Asks for a single high-accuracy fix that includes address data and refuses mock
        // locations.
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setNeedAddress(true);//设置是否返回地址信息
        mLocationOption.setOnceLocation(true);
        mLocationOption.setMockEnable(false);//不允许模拟位置
        mLocationOption.setInterval(2000);//设置定位间隔,单位毫秒
        mlocationClient.setLocationOption(mLocationOption);
    }

    /**
     * Main-thread handler for the countdowns, resends and delayed reconnects. onDestroy removes
     * the countdown and scan runnables from it.
     */
    private Handler mHandler = new Handler();
    /**
     * Receives the single fix. On success it goes on to reverse geocoding, and the progress dialog
     * stays open until getAddressInfo finishes.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {


        @Override
        public void onLocationChanged(AMapLocation location) {

            // Only error code 0 triggers reverse geocoding. Other results close the dialog with an
            // error message.
            if (location != null && location.getErrorCode() == 0) {

                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                Geo(latLng);
            } else {
                // Any failed or null fix ends the location step here, leaving the address fields
                // as they were.
                disDialog();
                Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
            }
        }
    };


    private void getDeviceInfoOnSn(String sn) {
        // New-API lookup of a serial. It reads the Bluetooth MAC and password, the fourthgdevice
        // online flag and the product model, mapping M4S2 to m4s02 and M4S to m4s01. Any other
        // model leaves mModel as it was. The MAC arrives without colons and is stored with them,
        // in uppercase.
        Map<String, String> map = new HashMap<>();
        map.put("sn", sn);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getDeviceInfoOnSn(map, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.add_device_request_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {

                    // The body is read on the OkHttp thread. Fields and views are touched only
                    // inside runOnUiThread.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                if (json.optInt("code") == 200) {

                                    // If the bluetooth, fourthgdevice or product object is
                                    // missing, this throws, and the catch shows the parse-error
                                    // toast.
                                    JSONObject jsonData = json.optJSONObject("bluetooth");
                                    JSONObject fourthgdevice = json.optJSONObject("fourthgdevice");
                                    String mac = jsonData.optString("mac").toUpperCase();
                                    String password = jsonData.optString("password");//pwd
                                    jsonData.optString("prefix").toUpperCase();
                                    mIsNetOnline = fourthgdevice.optBoolean("online");
                                    JSONObject model = json.optJSONObject("product");
                                    String productModel = model.optString("productmodel");
                                    if (productModel.equalsIgnoreCase("M4S2")) {
                                        mModel = "m4s02";
                                    } else if (productModel.equalsIgnoreCase("M4S")) {
                                        mModel = "m4s01";
                                    }
                                    mPassword = password;
                                    mMac = BluetoothUtil.addMacColon(mac).toUpperCase();
                                    mSnTextView.setText(mSn);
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
                    runOnUiThread(new Runnable() {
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


    private void getXMJInfoOnWexin(final String sn) {
        // Old-API lookup. Besides the MAC, password and model, it sets the released, fault and
        // privatized flags that the release button checks.
        Map<String, String> map = new HashMap<>();
        map.put("sn", sn);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getXMJInfo(map, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.add_device_request_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is kept as a string so it can be mailed with the error report if it is
                // not valid JSON.
                String body = response.body().string();
                try {
                    final JSONObject json = new JSONObject(body);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                if (json.optInt("code") == 200) {
                                    JSONObject jsonData = json.optJSONObject("record");
                                    String mac = jsonData.optString("mac").toUpperCase();
                                    String password = jsonData.optString("password");//pwd
                                    jsonData.optString("prefix").toUpperCase();

                                    // publishstatus pub means the device is already released. A
                                    // device counts as privatized when privatized is "1", or when
                                    // ownership is present, not null and equal to private.
                                    mIsRelease = jsonData.optString("publishstatus").equalsIgnoreCase("pub");
                                    mIsPrivatized = jsonData.optString("privatized").equalsIgnoreCase("1");//1:私有化 0:是非私有化
                                    boolean ownership = jsonData.isNull("ownership");
                                    boolean privatized = false;
                                    if (!ownership) {
                                        privatized = jsonData.optString("ownership").equalsIgnoreCase("private");

                                    }
                                    if (mIsPrivatized || privatized) {
                                        mIsPrivatized = true;
                                    } else {
                                        mIsPrivatized = false;
                                    }
                                    if (jsonData.optString("productmodel").equalsIgnoreCase("m4s")) {
                                        mModel = "m4s01";
                                    } else {
                                        mModel = jsonData.optString("mrs01");
                                    }

                                    // solvestatus 1 marks a fault. Any other value, or a missing
                                    // one, clears the flag.
                                    mIsFault = jsonData.optInt("solvestatus") == 1;//1:故障

                                    mPassword = password;
                                    mMac = BluetoothUtil.addMacColon(mac).toUpperCase();
                                    mSnTextView.setText(mSn);
                                } else {
                                    Toast.makeText(getApplication(), R.string.add_device_code_error, Toast.LENGTH_SHORT).show();
                                    // A non-200 code is reported by mail together with the whole
                                    // response.
                                    EmailUtil.sendEmailException("小魔夹二维码错误", json.toString());

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplication(), R.string.add_device_code_error, Toast.LENGTH_SHORT).show();

                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.add_device_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                    EmailUtil.sendEmailException("小魔夹解析二维码", body);
                }
            }
        });
    }


    private void getNewWalletInfo() {
        // Fetches the user's wallet records and decides whether the chosen red envelope is
        // covered. Test users look only at records flagged fortest, and other users only at
        // unflagged ones. For each model, the last matching record's amount wins; amounts are not
        // summed. m4s02 is checked against the M4S2 amount and every other model against UM01.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", User.get(this).getUserId());
            ServiceApi.getNewWalletInfo(User.get(this).getUserToken(), jsonObject.toString(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String body = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        // The records are read before the code check. A reply that is not 200
                        // shows nothing and leaves any open dialog as it is.
                        final JSONArray array = jsonObject.optJSONArray("records");
                        if (jsonObject.optInt("code") == 200) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Both start at zero, so a model with no matching record
                                    // passes only when no envelope amount is set.
                                    double dimeexpenseall = 0.00;//M4S2
                                    double mrseexpenseall = 0.00;//UM01
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject jsonObject = array.optJSONObject(i);
                                        if (User.get(ReleaseActivity.this).isUserTest()) {
                                            if (jsonObject.optString("articleproductmodel").equalsIgnoreCase("M4S2")) {
                                                if (jsonObject.optBoolean("fortest")) {
                                                    String amount = jsonObject.optString("amount");

                                                    dimeexpenseall = Double.valueOf(amount);
                                                }
                                            } else if (jsonObject.optString("articleproductmodel").equalsIgnoreCase("UM01")) {
                                                if (jsonObject.optBoolean("fortest")) {
                                                    String amount = jsonObject.optString("amount");

                                                    mrseexpenseall = Double.valueOf(amount);
                                                }
                                            }

                                        } else {
                                            if (jsonObject.optString("articleproductmodel").equalsIgnoreCase("M4S2")) {
                                                if (!jsonObject.optBoolean("fortest")) {
                                                    String amount = jsonObject.optString("amount");

                                                    dimeexpenseall = Double.valueOf(amount);
                                                }
                                            } else if (jsonObject.optString("articleproductmodel").equalsIgnoreCase("UM01")) {
                                                if (!jsonObject.optBoolean("fortest")) {
                                                    String amount = jsonObject.optString("amount");

                                                    mrseexpenseall = Double.valueOf(amount);
                                                }
                                            }

                                        }
                                    }
                                    // Example: an amount of 5.00 against an envelope of "10.0"
                                    // fails, and the low-balance message shows. With the default
                                    // "0", any non-negative amount passes and onRelease runs.
                                    if (mModel.equalsIgnoreCase("m4s02")) {
                                        if (Double.valueOf(dimeexpenseall) >= 0.00) {
                                            if (Double.valueOf(dimeexpenseall) >= Double.valueOf(mRedEnvelopes)) {
                                                onRelease();
                                            } else {
                                                disDialog();
                                                showMsgDialog(getString(R.string.release_red_envelopes_low));
                                            }
                                        } else {
                                            disDialog();
                                            showMsgDialog(getString(R.string.release_red_envelopes_low));

                                        }
                                    } else {
                                        if (Double.valueOf(mrseexpenseall) >= 0.00) {
                                            if (Double.valueOf(mrseexpenseall) >= Double.valueOf(mRedEnvelopes)) {
                                                onRelease();
                                            } else {
                                                disDialog();
                                                showMsgDialog(getString(R.string.release_red_envelopes_low));
                                            }
                                        } else {
                                            disDialog();
                                            showMsgDialog(getString(R.string.release_red_envelopes_low));
                                        }
                                    }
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

    /**
     * 发布设备 旧接口
     */
    private void relaaseDevice() {
        // Old release call keyed by the MAC without colons. It sends the area codes, the joined
        // address text, the coordinates and the envelope amount.
        Map<String, String> map = new HashMap<>();
        map.put("phoneholdermac", BluetoothUtil.deleteMacColon(mMac));
        map.put("supplyuserid", User.get(this).getUserId());
        map.put("description", "小魔夹");
        map.put("provinceareacode", mProvinceCode);
        map.put("cityareacode", mCityCode);
        map.put("districtareacode", mCountyCode);
        map.put("streetareacode", mStreetCode);
        // City, county, street and details are joined with no separators.
        map.put("address", mCity + mCounty + mStreet + mDetailsAddress);
        map.put("longitude", mLongitude);
        map.put("latitude", mLatitude);
        map.put("redenvelope", mRedEnvelopes);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.relaaseDevice(map, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On network failure the marker is cleared and the lost-alarm flag reset.
                        // The device is disconnected only when it is not one of the user's own,
                        // which stay connected.
                        mConnectionMac = null;
                        DeviceProvider.mIsLoseAram = false;
                        if (!hasUserExit(mMac)) {
                            LeProxy.getInstance().disconnect(mMac);
                        }
                        disDialog();
                        Toast.makeText(getApplication(), R.string.release_network_error, Toast.LENGTH_LONG).show();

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
                                //发布成功 成为丢失模式
                                DeviceProvider.mIsLoseAram = true;
                                // Success puts the device into lost mode. The lock command is sent
                                // twice, 80 ms apart, on the main thread. Then the pending status
                                // upload is replaced by an immediate one, the device is handed off
                                // and disconnected, the location is posted and the screen closes.
                                LeProxy.getInstance().send(mMac, "xmjlock:true".getBytes(), true);
                                SystemClock.sleep(80);
                                LeProxy.getInstance().send(mMac, "xmjlock:true".getBytes(), true);

                                mHandler.removeCallbacks(mUpDataSatusRunnable);
                                upDataXMJStatus();
                                upDataDevice();
                                upDataXMJLocation(mMac, mLatitude, mLongitude);
                                Toast.makeText(getApplication(), "发布成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                mConnectionMac = null;
                                DeviceProvider.mIsLoseAram = false;
                                if (!hasUserExit(mMac)) {
                                    LeProxy.getInstance().disconnect(mMac);
                                }
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mConnectionMac = null;
                            DeviceProvider.mIsLoseAram = false;
                            if (!hasUserExit(mMac)) {
                                LeProxy.getInstance().disconnect(mMac);
                            }
                            disDialog();
                            Toast.makeText(getApplication(), R.string.release_analysis_error, Toast.LENGTH_LONG).show();

                        }
                    });

                }
            }
        });
    }


    /**
     * 判断设备是否已发布
     */
    private void getReleaseDevicesNew() {
        // Asks for the first page, up to 10 records, of release records for this serial. An empty
        // or missing list goes on to relaaseDeviceNew. Any record means the serial is already
        // released, and the user is told so.
        try {
            JSONObject jo = new JSONObject();
            JSONObject job = new JSONObject();
            job.put("articleequipmentsn", mSn);
            jo.put("current", 1);
            jo.put("size", "10");
            jo.put("entity", job);
            ServiceApi.getReleaseRecordNew(User.get(this).getUserToken(), jo.toString(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mConnectionMac = null;
                            DeviceProvider.mIsLoseAram = false;
                            if (!hasUserExit(mMac)) {
                                LeProxy.getInstance().disconnect(mMac);
                            }
                            disDialog();
                            Toast.makeText(getApplication(), R.string.release_network_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        final JSONObject jsonObject = new JSONObject(response.body().string());
                        final JSONArray array = jsonObject.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (array == null || array.length() <= 0) {
                                    relaaseDeviceNew();
                                } else {
                                    disDialog();
                                    String msg = "";
                                    if (mModel.equalsIgnoreCase("m4s02")) {
                                        msg = "小魔夹";
                                    } else {
                                        msg = "雨伞";
                                    }
                                    // The duplicate message names the device kind by model and
                                    // includes the serial.
                                    msg = msg + mSn + "已经发布，请勿重复发布";
                                    showMsgDialog(msg);

                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        disDialog();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                // The numeric endings of the two parse toasts show which step
                                // failed: 1 for reading the response, 2 for building the request.
                                Toast.makeText(getApplication(), "解析异常，请重试1", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disDialog();
                    Toast.makeText(getApplication(), "解析异常，请重试2", Toast.LENGTH_SHORT).show();

                }
            });
        }

    }

    /**
     * 发布设备 新接口
     */
    private void relaaseDeviceNew() {
        Map<String, String> map = new HashMap<>();
        // New release call, keyed by serial instead of MAC. fortest carries the user's test flag,
        // so test releases can be told apart on the server.
        map.put("articleequipmentsn", mSn);
        map.put("supplieruserid", User.get(this).getUserId());
        map.put("description", mModel.equalsIgnoreCase("m4s02") ? "小魔夹发布" : "雨伞发布");
        map.put("provinceareacode", mProvinceCode);
        map.put("cityareacode", mCityCode);
        map.put("districtareacode", mCountyCode);
        map.put("streetareacode", mStreetCode);
        map.put("address", mCity + mCounty + mStreet + mDetailsAddress);
        map.put("longitude", mLongitude);
        map.put("latitude", mLatitude);
        //是否内测
        map.put("fortest", Boolean.toString(User.get(ReleaseActivity.this).isUserTest()));
        // The envelope fields go out only for an amount above zero. "5.0" adds redenvelopeamount
        // and withredenvelope true, while "0" sends withredenvelope false on its own.
        if (Double.valueOf(mRedEnvelopes) > 0.00) {
            map.put("redenvelopeamount", mRedEnvelopes);//发布金额
            map.put("withredenvelope", "true");//是否携带发布金额
        } else {
            //不携带发布金额
            map.put("withredenvelope", "false");//是否携带发布金额
        }
        map.put("token", User.get(this).getUserToken());
        ServiceApi.relaaseDeviceNew(map, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnectionMac = null;
                        DeviceProvider.mIsLoseAram = false;
                        if (!hasUserExit(mMac)) {
                            LeProxy.getInstance().disconnect(mMac);
                        }
                        disDialog();
                        Toast.makeText(getApplication(), R.string.release_network_error, Toast.LENGTH_LONG).show();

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
                                //发布成功 成为丢失模式
                                DeviceProvider.mIsLoseAram = true;
                                // The lock command is sent twice, 80 ms apart, with the UI thread
                                // blocked for that pause.
                                LeProxy.getInstance().send(mMac, "xmjlock:true".getBytes(), true);
                                SystemClock.sleep(80);
                                LeProxy.getInstance().send(mMac, "xmjlock:true".getBytes(), true);
                                mHandler.removeCallbacks(mUpDataSatusRunnable);
                                // Compared with the old path, this one also reports the public
                                // state through UpDataDeviceNewUtil before the usual status,
                                // hand-off and location steps.
                                UpDataDeviceNewUtil.upDataXMJPublic(ReleaseActivity.this, mMac, true);

                                upDataXMJStatus();
                                upDataDevice();
                                upDataXMJLocation(mMac, mLatitude, mLongitude);
                                Toast.makeText(getApplication(), "发布成功", Toast.LENGTH_SHORT).show();

                                finish();
                            } else {
                                mConnectionMac = null;
                                DeviceProvider.mIsLoseAram = false;
                                if (!hasUserExit(mMac)) {
                                    LeProxy.getInstance().disconnect(mMac);
                                }
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mConnectionMac = null;
                            DeviceProvider.mIsLoseAram = false;
                            if (!hasUserExit(mMac)) {
                                LeProxy.getInstance().disconnect(mMac);
                            }
                            disDialog();
                            Toast.makeText(getApplication(), R.string.release_analysis_error, Toast.LENGTH_LONG).show();

                        }
                    });

                }
            }
        });

    }


    /**
     * 上传地点信息
     */
    private void upDataXMJLocation(String mac, String latitude, String longitude) {
        // Posts the release coordinates for the MAC without colons. Both callbacks ignore the
        // outcome. Each coordinate is parsed to a double and then formatted by
        // LocationUtil.getLocationNumber.
        Map<String, String> map = new HashMap<>();
        map.put("mac", BluetoothUtil.deleteMacColon(mac));
        map.put("latitude", LocationUtil.getLocationNumber(Double.valueOf(latitude)));
        map.put("longitude", LocationUtil.getLocationNumber(Double.valueOf(longitude)));
        map.put("token", User.get(this).getUserToken());

        ServiceApi.upDataXMJLocation(map, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }

    private void upDataXMJStatus() {
        // Builds a status snapshot from values collected during the BLE session: battery, charging
        // flags, fall and destroy times, and the unlock state inverted into chargelock.
        // UpDataDeviceUtil sends it.
        Map<String, String> map = new HashMap<>();
        map.put("mac", BluetoothUtil.deleteMacColon(mMac));
        map.put("batterypower", mBattery + "");
        map.put("usbcharge", mIsOutway2 ? "1" : "0");
        map.put("wirelesscharge", mIsOutway1 ? "1" : "0");
        map.put("destroytime", TimeUtil.getTimeStamp(mDmTime));
        map.put("falltime", TimeUtil.getTimeStamp(mFlTime));
        map.put("chargelock", mUnLock ? "0" : "1");
        map.put("token", User.get(this).getUserToken());
        UpDataDeviceUtil.upDataXMJStatus(map);
    }

    private void upDataDevice() {

        try {
            mConnectionMac = null;
            DeviceProvider.mLoseAremMac = mMac;
            LeProxy.getInstance().send(mMac, "rent:true".getBytes(), true);
            SystemClock.sleep(80);
            LeProxy.getInstance().send(mMac, "rent:true".getBytes(), true);
            LeProxy.getInstance().setConnectionTimeout(3000);
            LeProxy.getInstance().closeAlarm(this, mMac);
            LeProxy.getInstance().setAutoConnect(mMac, false);
            LeProxy.getInstance().disconnect(mMac);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Marks the provider row offline, with rssi 0 and released, so a later isOnline check for
        // this MAC returns false.
        ContentValues values = new ContentValues();
        values.put("online", false);
        values.put("rssi", 0);
        values.put("release", true);
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mMac});
    }

    private void getAddressInfo(String lon, String lat) {
        // Turns coordinates into area codes by cutting prefixes of the server's towncode: 2 digits
        // for the province, 4 for the city, 6 for the county and 9 for the street. For
        // 123456789012 that gives 12, 1234, 123456 and 123456789.
        Map<String, String> map = new HashMap<>();
        map.put("longitude", lon);
        map.put("latitude", lat);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getAddressInfo(map, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();

                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // A non-200 reply leaves the previous codes in place. A towncode shorter than
                    // a prefix throws partway through, keeping the codes already assigned.
                    if (json.optInt("code") == 200) {
                        JSONObject jsonData = json.optJSONObject("record");
                        String towncode = jsonData.optString("towncode");
                        mProvinceCode = towncode.substring(0, 2);
                        mCityCode = towncode.substring(0, 4);
                        mCountyCode = towncode.substring(0, 6);
                        mStreetCode = towncode.substring(0, 9);
                    }
                    // Every outcome closes the progress dialog, which is how the initial location
                    // dialog ends.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                        }
                    });
                }
            }
        });
    }


    private boolean isOnline() {//在线
        // Reads the provider's online column for mMac. No MAC or no row counts as offline.
        boolean isOnline = false;
        if (mMac != null) {
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                    new String[]{mMac}, null);
            if (cursor.moveToFirst()) {
                int online = cursor.getInt(cursor.getColumnIndex("online"));
                isOnline = online == 1;
            }
            cursor.close();
        }
        return isOnline;
    }

    private void getBattery() {
        // Leaves mBattery unchanged when there is no MAC or no matching row.
        if (mMac != null) {
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                    new String[]{mMac}, null);
            if (cursor.moveToFirst()) {
                mBattery = cursor.getInt(cursor.getColumnIndex("battery"));
            }
            cursor.close();
        }
    }

    private void onRelease() {
        // Decides how to reach the device. An m4s01 or m4s02 already online in the provider only
        // needs 50 percent battery from the provider row. Otherwise an m4s02 with fourthgdevice
        // online and no Bluetooth connection goes straight to the server. The remaining cases
        // start a BLE connection, whose broadcasts drive the handshake in mLocalReceiver. Other
        // models skip the device checks.
        try {

            if (mModel.equalsIgnoreCase("m4s02") || mModel.equalsIgnoreCase("m4s01")) {//m4s/m4s2
                if (isOnline()) {
                    getBattery();
                    // Below 50 percent the release is refused. The same limit applies to battery
                    // reported over BLE.
                    if (mBattery >= 50) {
                        showDialog(getString(R.string.release_release_xmj));
                        if (MyApplication.IS_NEW_APP) {
                            getReleaseDevicesNew();
                        } else {
                            relaaseDevice();
                        }
                    } else {
                        disDialog();
                        mConnectionMac = null;
                        showMsgDialog("主人，小魔夹电量不足50%，不能发布哦");
                    }
                } else {
                    // Only reached when the provider row is offline.
                    if (mIsNetOnline && !MyApplication.IS_XMJ_CONNECTION_TO_BLUETOOTH) {
                        if (mModel.equalsIgnoreCase("m4s02")) {
                            showDialog(getString(R.string.release_release_xmj));
                            getReleaseDevicesNew();
                        }

                    } else {
                        // Disconnects every device first. Then the direct connect gets its time,
                        // checked by mFirstTimeOutRunnable, before the code falls back to
                        // scanning.
                        mIsConnection = false;
                        DeviceProvider.mIsLoseAram = true;
                        LeProxy.getInstance().disConnectionAllDevice(this);
                        showDialog("正在连接小魔夹");
                        FIRST_TIME_OUT = 5;
                        mConnectionMac = mMac;
                        mConnectionLevel = 0;
                        mHandler.postDelayed(mFirstTimeOutRunnable, 1000);
                        // An existing connection is dropped and a new one opened 3 seconds later.
                        // The handshake starts from the services-discovered broadcast of a
                        // connection.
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
                    }
                }
            } else {
                // Models outside m4s01 and m4s02 go straight to the duplicate check and the new
                // release call, with no battery or connection step.
                showDialog(getString(R.string.release_release_xmj));
                getReleaseDevicesNew();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendMessage(String msg) {
        // Starts resending msg: first after 10 ms, then every second, up to 10 sends. A newer call
        // replaces the message and resets the count. Replies from the device stop the resend by
        // removing mSendMsgRunnable.
        mSendMsg = msg;
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.postDelayed(mSendMsgRunnable, 10);
    }

    private void scanLeDevice(final boolean enable) {
        // Starting also schedules mScanRunnable after SCAN_PERIOD, which restarts the scan until
        // the device is seen. Stopping removes it. mBluetoothAdapter has to be set already, which
        // the release button does before any scan.
        if (enable) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mHandler.removeCallbacks(mScanRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void sendUser(String mac) {
        // Identifies the user to the device. An own device gets us: followed by the username. A
        // shared one gets us:public when pay_type is 1 and us:credit otherwise.
        String msg = "us:" + User.get(this).getUsername();
        if (hasShareDevice(mac)) {
            msg = isBalanceUser(mac) ? "us:public" : "us:credit";
        }
        sendMessage(msg);
    }


    private boolean hasShareDevice(String mac) {
        // A share value of 1 marks a shared device. No row counts as not shared.
        boolean hasShare = false;
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[]{mac}, null);
        if (cursor.moveToFirst()) {
            int share = cursor.getInt(cursor.getColumnIndex("share"));
            hasShare = share == 1;
        }
        cursor.close();
        return hasShare;
    }


    private void sendOrderLastTime(String mac) {
        // Sends the order time from order_start_time as sptm, only when the stored value is
        // positive. The old API sends (value - now) / 1000 seconds. The new API sends the first 10
        // digits of the stored value instead, so 1234567890123 becomes 1234567890. A result of
        // zero or less sends sptm:0. A non-numeric value is caught, and nothing is sent.
        String orderLastTime = null;
        try {
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                    new String[]{mac}, null);
            if (cursor.moveToFirst()) {
                orderLastTime = cursor.getString(cursor.getColumnIndex("order_start_time"));
            }
            cursor.close();
            if (orderLastTime != null && Long.valueOf(orderLastTime) > 0) {
                long remainingTime = (Long.valueOf(orderLastTime) - System.currentTimeMillis()) / 1000;
                if (MyApplication.IS_NEW_APP) {
                    if (orderLastTime.length() > 10) {
                        remainingTime = Long.valueOf(orderLastTime.substring(0, 10));
                    } else {
                        remainingTime = Long.valueOf(orderLastTime);
                    }
                }
                if (remainingTime > 0) {
                    LeProxy.getInstance().send(mac, ("sptm:" + Math.abs(remainingTime)).getBytes(), true);
                } else {
                    LeProxy.getInstance().send(mac, "sptm:0".getBytes(), true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private boolean isBalanceUser(String mac) {
        // pay_type 1 counts as balance payment. No row gives false.
        boolean balanceUser = false;
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[]{mac}, null);
        if (cursor.moveToFirst()) {
            int payType = cursor.getInt(cursor.getColumnIndex("pay_type"));
            balanceUser = payType == 1;
        }
        cursor.close();
        return balanceUser;
    }

    private boolean isUnLock(String mac) {
        // order_lock 1 gives true. No row gives false.
        boolean isUnLock = false;

        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[]{mac}, null);
        if (cursor.moveToFirst()) {
            int orderLock = cursor.getInt(cursor.getColumnIndex("order_lock"));
            isUnLock = orderLock == 1;
        }
        cursor.close();

        return isUnLock;
    }


    private void sendUnlock(String mac) {
        // A device whose release column is not 1 always gets unlock:true. For a released device
        // the flag is the inverse of order_lock: order_lock 1 sends unlock:false, and anything
        // else sends unlock:true. No row sends nothing.
        boolean isAdmin = false;
        try {
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
                    "jid=?",
                    new String[]{mac}, null);
            if (cursor.moveToFirst()) {
                int release = cursor.getInt(cursor.getColumnIndex("release"));
                isAdmin = release == 1;
                if (!isAdmin) {
                    LeProxy.getInstance().send(mac, "unlock:true".getBytes(), true);
                } else {
                    boolean unlock = isUnLock(mac) ? false : true;
                    LeProxy.getInstance().send(mac, ("unlock:" + unlock).getBytes(), true);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private boolean hasUserExit(String mac) {
        // True when one provider row matches both the MAC and the current username. The failure
        // paths use it to leave the user's own devices connected.
        boolean hasUser = false;
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
                "jid=? and add_user=?",
                new String[]{mac, User.get(ReleaseActivity.this).getUsername()}, null);
        hasUser = cursor.moveToFirst();
        cursor.close();
        return hasUser;
    }

    private IntentFilter makeFilter() {
        // Lists the LeProxy actions that mLocalReceiver turns into a connectType.
        IntentFilter filter = new IntentFilter();
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        filter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        filter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        filter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        return filter;
    }


    private void Geo(LatLng latLng) {
        // Asks for the address within 200 m of the point, with coordinates in the autonavi system.
        // The result comes back to onRegeocodeSearched.
        int meters = 200;
        LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, meters, "autonavi");//GeocodeSearch.AMAP
        mGeocodeSearch.getFromLocationAsyn(query);// 异步逆地理编码请求
    }

    /**
     * Scan countdown, ticking once a second from a TIME_OUT of 30. The give-up branch runs when
     * TIME_OUT drops below zero, 31 ticks after the start: it stops resends, sends rent:true,
     * disconnects and shows a failure message. A bat message cancels it. The countdown text shows
     * only until the scan finds the device.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            TIME_OUT--;
            if (TIME_OUT < 0) {
                mIsScanDevice = true;
                disDialog();
                mHandler.removeCallbacks(mSendMsgRunnable);
                mHandler.removeCallbacks(this);
                mConnectionMac = null;
                LeProxy.getInstance().send(mMac, "rent:true".getBytes(), true);
                LeProxy.getInstance().disconnect(mMac);
                showMsgDialog("发布失败，请确认小魔夹是否在身边并重试");
            } else {
                mHandler.postDelayed(this, 1000);
                if (!mIsConnection) {
                    setDialogMsg("正在搜索小魔夹" + TIME_OUT);
                }
            }

        }
    };

    /**
     * Waits for the direct connect. The first run is 1 s after onRelease, then FIRST_TIME_OUT
     * counts 5 down to 0 once a second, so the decision comes about 6 s after onRelease. If
     * services were never discovered (stage below 1), it disconnects and starts a 30-second scan
     * with mTimeoutRunnable. Otherwise it just stops.
     */
    private Runnable mFirstTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (FIRST_TIME_OUT > 0) {
                FIRST_TIME_OUT--;
                mHandler.postDelayed(this, 1000);
            } else {
                if (mConnectionLevel < 1) {
                    disDialog();
                    mIsConnection = false;
                    DeviceProvider.mIsLoseAram = true;
                    LeProxy.getInstance().disconnect(mMac);
                    mHandler.removeCallbacks(this);
                    TIME_OUT = 30;
                    showDialog("正在搜索小魔夹" + TIME_OUT + "S");
                    scanLeDevice(true);
                    mHandler.postDelayed(mTimeoutRunnable, 1000);
                } else {
                    mHandler.removeCallbacks(this);
                }

            }
        }
    };

    /**
     * Posted 3 s after the ower step of the handshake. The release success paths cancel it and
     * upload at once instead.
     */
    private Runnable mUpDataSatusRunnable = new Runnable() {
        @Override
        public void run() {
            upDataXMJStatus();
        }
    };


    //每秒重发一次消息
    private Runnable mSendMsgRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run sends first and then counts down. A null message still uses up a try.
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
     * Runs SCAN_PERIOD after each scan start. Restarting the scan posts it again, so the scan
     * repeats every 5 seconds until the device is found or scanning stops.
     */
    private Runnable mScanRunnable = new Runnable() {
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
     * Only the advertisement whose address matches mMac matters. On a match it marks the device
     * found, resets the stage to 0 and stops scanning. Then, on the UI thread, it connects with a
     * 10-second timeout, or drops an existing connection and reconnects 5 s later.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mMac.equalsIgnoreCase(device.getAddress())) {
                mConnectionMac = mMac;
                mIsScanDevice = true;
                mConnectionLevel = 0;
                mIsConnection = true;
                scanLeDevice(false);
                mHandler.removeCallbacks(mScanRunnable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDialogMsg("正在连接小魔夹");
                        LeProxy.getInstance().setConnectionTimeout(10000);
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
     * Drives the BLE handshake and reads device messages. Broadcasts count only while
     * mConnectionMac is set and the address equals mMac. The action becomes connectType 0 to 5,
     * and each device message is name:value text.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if (mConnectionMac != null && address.equalsIgnoreCase(mMac)) {
                String action = intent.getAction();
                int connectType = -1;
                switch (action) {
                    case ".LeProxy.ACTION_DATA_AVAILABLE":
                        connectType = 0;
                        break;
                    case ".LeProxy.ACTION_GATT_CONNECTED":
                        connectType = 1;
                        break;
                    case ".LeProxy.ACTION_GATT_DISCONNECTED":
                        connectType = 2;
                        break;
                    case ".LeProxy.ACTION_CONNECT_ERROR":
                        connectType = 3;
                        break;
                    case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                        connectType = 4;
                        break;
                    case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                        connectType = 5;
                        break;
                }
                switch (connectType) {
                    case 0:
                        try {
                            byte[] data = intent.getByteArrayExtra(".LeProxy.EXTRA_DATA");

                            // The text is split on colons, so msgString[1] is the value. A missing
                            // value throws, and the catch below also stops resends.
                            String msg = new String(data);
                            String[] msgString = msg.split(":");
                            switch (msgString[0]) {
                                // The con reply to con:con moves stage 3 to 4 and identifies the
                                // user.
                                case "con":
                                    if (mConnectionLevel == 3) {
                                        mConnectionLevel = 4;
                                        sendUser(address);
                                    }
                                    break;
                                // A battery report ends the scan countdown. Values over 100 are
                                // clamped, so bat:120 counts as 100. At 50 or more the release
                                // request follows 2 s later. Below 50 the attempt ends with
                                // auto-connect turned off.
                                case "bat":
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    mIsOnline = true;
                                    mBattery = Integer.valueOf(msgString[1]);
                                    if (mBattery > 100) {
                                        mBattery = 100;
                                    }
                                    if (mBattery >= 50) {
                                        setDialogMsg(getString(R.string.release_release_xmj));
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (MyApplication.IS_NEW_APP) {
                                                    getReleaseDevicesNew();
                                                } else {
                                                    relaaseDevice();
                                                }
                                            }
                                        }, 2000);

                                    } else {
                                        disDialog();
                                        mConnectionMac = null;
                                        LeProxy.getInstance().setAutoConnect(address, false);
                                        showMsgDialog("主人，小魔夹电量不足50%，不能发布喔");
                                    }
                                    break;
                                case "rssi":
                                    mIsOnline = true;
                                    break;
                                case "fl":
                                    mFlTime = msgString[1];
                                    break;
                                case "dm":
                                    mDmTime = msgString[1];
                                    break;
                                case "unlock":
                                    mUnLock = Boolean.valueOf(msgString[1]);
                                    break;
                                case "outway1":
                                    mIsOutway1 = Boolean.valueOf(msgString[1]);
                                    break;
                                case "outway2":
                                    mIsOutway2 = Boolean.valueOf(msgString[1]);
                                    break;
                                // Numeric replies. 400 answers the MAC and triggers the password.
                                // 200 answers the password and triggers con:con. 201 and 401 end
                                // the attempt with a password or MAC error. Each success code
                                // advances only from the stage it expects.
                                case "code":
                                    int errorCode = Integer.valueOf(msgString[1]);
                                    switch (errorCode) {
                                        case 200:
                                            if (mConnectionLevel == 2) {
                                                mConnectionLevel = 3;
                                                sendMessage("con:con");
                                            }
                                            break;
                                        case 201:
                                            mHandler.removeCallbacks(mSendMsgRunnable);
                                            mHandler.removeCallbacks(mTimeoutRunnable);
                                            mConnectionMac = null;
                                            disDialog();
                                            Toast.makeText(getApplication(), R.string.add_device_pwd_error, Toast.LENGTH_SHORT).show();
                                            break;
                                        case 400:
                                            if (mConnectionLevel == 1) {
                                                mConnectionLevel = 2;
                                                String pwd = "pwd:" + mPassword;
                                                // When the decode flag is set, the stored password
                                                // goes through BlowfishUtils before it is sent.
                                                if (MyApplication.IS_DECODE_PWD) {
                                                    pwd = "pwd:" + BlowfishUtils.getDecodePwd("YOUR_BLOWFISH_KEY", mPassword);
                                                }
                                                sendMessage(pwd);
                                            }
                                            break;
                                        case 401:
                                            mHandler.removeCallbacks(mSendMsgRunnable);
                                            mHandler.removeCallbacks(mTimeoutRunnable);
                                            mConnectionMac = null;
                                            disDialog();
                                            Toast.makeText(getApplication(), R.string.add_device_mac_error, Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                    break;
                                // ower completes the handshake at stage 4. It sends the unlock
                                // state, the current time, the order time and sync:mrs, 80 ms
                                // apart on the main thread, and schedules a status upload 3 s
                                // later.
                                case "ower":
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    Boolean.valueOf(msgString[1]);
                                    if (mConnectionLevel == 4) {
                                        mConnectionLevel = 5;
                                        sendUnlock(address);

                                        SystemClock.sleep(80);
                                        String currentTimeStr = TimeUtil.getCurrentTimeStr();
                                        String tmMsg = "tm:" + currentTimeStr;
                                        LeProxy.getInstance().send(address, tmMsg.getBytes(), true);
                                        SystemClock.sleep(80);
                                        sendOrderLastTime(address);
                                        SystemClock.sleep(80);
                                        sendMessage("sync:mrs");
                                        mHandler.postDelayed(mUpDataSatusRunnable, 3000);

                                    }
                                    break;
                                // The firmware version is forwarded to the server with the MAC
                                // without colons.
                                case "ver":
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    String version = msgString[1];
                                    UpDataDeviceUtil.upDataXMJVersion(ReleaseActivity.this, BluetoothUtil.deleteMacColon(address), version);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.removeCallbacks(mSendMsgRunnable);
                        }
                        break;
                    case 1:
                        break;
                    // The first disconnect only arms mIsAuto. A later disconnect while it is armed
                    // closes the dialog, stops the countdown and turns auto-connect off. Connect
                    // errors and timeouts disarm it, so the next disconnect is treated as the
                    // first again.
                    case 2:
                        mHandler.removeCallbacks(mSendMsgRunnable);
                        if (mIsAuto) {
                            disDialog();
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            LeProxy.getInstance().setAutoConnect(address, false);
                            if (mIsOwnerShow) {
                                mIsOwnerShow = false;
                                mConnectionMac = null;
                                showDialog(getString(R.string.release_connect_fail));
                                setDialogImage(R.drawable.ic_tip_error_icon);
                                delayedDisDialog();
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
                    case 5:
                        // Services discovered starts the handshake: the stage becomes 1 and the
                        // MAC without colons is resent until the device replies.
                        setDialogMsg("正在验证设备");
                        mConnectionLevel = 1;
                        String mac = "mac:" + BluetoothUtil.deleteMacColon(mMac);
                        sendMessage(mac);
                        break;
                    default:
                        break;
                }
            }
        }
    };


    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int i) {
        // 1000 is the geocoder's success code. Any other code, or no address, leaves the address
        // fields unchanged and closes the dialog with an error message.
        if (i == 1000) {//解析成功！
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {

                // Fills the address parts, and the coordinates from the query point, then fetches
                // the area codes. The progress dialog stays open until that call finishes.
                final String addressName = result.getRegeocodeAddress().getFormatAddress();
                RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
                mProvince = regeocodeAddress.getProvince();
                mCity = regeocodeAddress.getCity();
                mCounty = regeocodeAddress.getDistrict();
                mStreet = regeocodeAddress.getTownship();
                mAddress = regeocodeAddress.getProvince() + regeocodeAddress.getCity() + regeocodeAddress.getDistrict();
                mLongitude = result.getRegeocodeQuery().getPoint().getLongitude() + "";
                mLatitude = result.getRegeocodeQuery().getPoint().getLatitude() + "";
                getAddressInfo(mLongitude, mLatitude);

                // Details are built from the first road, its street number and then the first AOI
                // name. With no roads, the AOI name is used alone.
                mDetailsAddress = "";
                if (regeocodeAddress.getRoads().size() > 0) {
                    String street = regeocodeAddress.getRoads().get(0).getName();
                    // Example: road Main Road, number 8 and AOI Park give Main Road8Park, with no
                    // separators.
                    mDetailsAddress = street + regeocodeAddress.getStreetNumber().getNumber();
                    mAddress = mAddress + street;
                }
                if (regeocodeAddress.getAois().size() > 0) {
                    String aois = regeocodeAddress.getAois().get(0).getAoiName();
                    mDetailsAddress = mDetailsAddress + aois;
                }

                // View updates go through runOnUiThread. The details field ends with
                // mDetailsAddress and the cursor at its end.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLocationAddressTextView.setText(mCity + "\t" + mCounty + "\t" + mStreet);
                        mAddressDetails.setText(addressName);
                        mAddressDetails.setText(mDetailsAddress);
                        mAddressDetails.setSelection(mDetailsAddress.length());
                    }
                });


            } else {
                disDialog();
                Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            disDialog();
            Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only reverse queries are sent here, so forward geocoding results are not handled.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }
}
