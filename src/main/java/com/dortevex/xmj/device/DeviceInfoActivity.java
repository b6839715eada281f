/*
 * Shows one BLE device's details from the DeviceMetaData row whose jid matches the intent's
 * EXTRA_JID, and runs a firmware upgrade over the air. upDateView fills the screen from that row,
 * and a ContentObserver reruns it on every change, so writes to the row from anywhere, including
 * this class, refresh the view. A server query compares the stored version with the newest one.
 * When the server's version is newer, tapping the version row checks storage permission and
 * Bluetooth, reconnects an offline device by scanning, and downloads the .bin image. It then
 * resends "oad:true" until the device answers "oad", and then OADProxy prepares and programs the
 * image. One Handler runs three countdowns and the resend loop, and the flags mIsUpDataing,
 * mIsConnection and mHasDialogShow link the asynchronous callbacks.
 */
package com.dortevex.xmj.device;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ble.ble.oad.OADListener;
import com.ble.ble.oad.OADProxy;
import com.ble.ble.oad.OADType;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.investorxmj.ChangeXMJNickNameActivity;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.PermissionUtil;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class DeviceInfoActivity extends BaseActivity implements OADListener, View.OnClickListener {
    private String mJid;//设备mac地址
    private TextView mNameTextView;//小魔夹名称
    private TextView mSnTextView;//设备号
    private TextView mMacTextView;//设备mac地址
    private TextView mTypeTextView;
    private TextView mModelTextView;//设备型号
    private RelativeLayout mNameRelativeLayout;
    private ImageView mNameRightIcon;
    private RelativeLayout mVersionRelativeLayout;//固件版本更新布局
    private TextView mVersionTextView;//当前固件版本
    private ImageView mNewImageView;//固件版本更新提示
    private TextView mChargeTimeTextView;
    /**
     * Static, so one value is shared by all instances and outlives the activity. It is set true
     * when an upgrade starts and cleared in onCreate, onInterrupted, onStatusChange and onDestroy.
     */
    public static boolean mIsConnection = false;//是否需要断开设备
    private boolean mIsUpdateSuccess;
    private boolean mIsOnline;//设备是否在线
    private boolean mIsUpdate;//是否需要更新固件版本
    /**
     * Read from the row's battery column. onUpgradedClick refuses to download while it is below 1,
     * so a stored 0 blocks the upgrade even when the device is online.
     */
    private int mCurrentBattery;//当前电量
    /**
     * Set only after a download succeeds. While it is null, an "oad" reply from the device does
     * not lead to prepare.
     */
    private String mFilePath;//下载的BIN文件路径
    private OADProxy mOADProxy;//固件升级库
    /**
     * Static flag, true from updataDevice until onFinished, onInterrupted or a failed countdown.
     * The receiver ignores device data while it is false, mTimeRunnable uses it to tell a stalled
     * upgrade from a finished one, and onDestroy marks the device offline if it is still set.
     */
    public static boolean mIsUpDataing = false;//是否正在更新固件版本
    /**
     * Guards upDataFinish so that only one result dialog appears, even if both the interruption
     * and the status callbacks arrive. It is cleared by the dialog's OK button and at the start of
     * each upgrade.
     */
    private boolean mHasDialogShow;
    private MyProgressDialog mMyProgressDialog;
    private MyProgressDialog mConnectionDialog;
    private BluetoothAdapter mBluetoothAdapter;
    private String mSn;
    private String mProductId;
    private RelativeLayout mRelationCurtainRelativeLayout;
    /**
     * Newest version number from the server. It also names the downloaded file and is shown as the
     * version after success; for example, 1.3 gives the file 1.3.bin and the text "1.3".
     */
    private double mFinlVersion;
    private String mVersion;
    /**
     * Download address from the version query. It stays empty until a reply with code 200 arrives.
     */
    private String mLoadUrl = "";
    /**
     * Computed once, when the class loads, from the external storage root. Images go into its
     * xiaomojia subfolder.
     */
    public static final String BLUETOOTH_BIN = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";
    private Dialog mDialog;
    private Dialog mUpDialog;
    private ProgressBar mUpProgressBar;
    private TextView mTimeText;
    private TextView mTimeTipTextView;
    /**
     * Seconds left on whichever countdown mTimeRunnable is running: 60 for the download, 120 for
     * programming and 25 for the restart wait.
     */
    private int mUpDataTime = 180;
    private int SCAN_PERIOD = 5000;
    /**
     * Ticked down once a second by mConnectionDeviceRunnable, and reset to 30 before each
     * reconnect attempt.
     */
    private int mConnetionTime = 30;//连接倒计时（秒）
    /**
     * Payload that mSendRunnable writes to the device every 500 ms while it is posted. A null
     * value sends nothing but keeps the loop running.
     */
    private String mSendMsg;
    /**
     * Created during field initialisation on the main thread, so every runnable posted to it runs
     * there, including those posted from the scan callback.
     */
    private Handler mHandler = new Handler();
    /**
     * Taken from the row's is_investor column. It enables the name row and decides whether a tap
     * opens the rename screen or only shows a message.
     */
    private boolean mIsInvestor = false;
    private MsgTipDialog mMsgTipDialog;
    private String mNickName;

    /**
     * Registered with notifyForDescendants set to true on the DeviceMetaData URI, so any change
     * there reloads the screen. This is how an online flag written elsewhere ends the reconnect
     * countdown.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDateView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.device_info_title);
        setContentView(R.layout.activity_device_info);
        // The jid is compared, ignoring case, with scanned device addresses. It is also the key of
        // every provider query, and it goes through deleteMacColon before being sent to the server
        // or the rename screen.
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        mNameTextView = findViewById(R.id.nameTextView);
        mSnTextView = findViewById(R.id.snTextView);
        mMacTextView = findViewById(R.id.macTextView);
        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        mRelationCurtainRelativeLayout = findViewById(R.id.relationCurtainRelativeLayout);
        mChargeTimeTextView = findViewById(R.id.chargeTimeTextView);
        mModelTextView = findViewById(R.id.modelTextView);
        mVersionRelativeLayout = findViewById(R.id.versionRelativeLayout);
        mVersionTextView = findViewById(R.id.versionTextView);
        mNewImageView = findViewById(R.id.newImageView);
        mNameRelativeLayout = (RelativeLayout) findViewById(R.id.nameRelativeLayout);
        mNameRightIcon = (ImageView) findViewById(R.id.nameRightIcon);
        mVersionRelativeLayout.setOnClickListener(this);
        mNameRelativeLayout.setOnClickListener(this);
        mRelationCurtainRelativeLayout.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Asks LeProxy for BluetoothGatt.CONNECTION_PRIORITY_HIGH on this device. That
            // constant exists only from API 21, hence the version check.
            LeProxy.getInstance().requestConnectionPriority(mJid,
                    BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        // The proxy gets this activity as its OADListener, so its results come back through
        // onPrepared, onProgressChanged, onFinished, onInterrupted and onStatusChange. It is
        // released in onDestroy.
        mOADProxy = LeProxy.getInstance().getOADProxy(this, OADType.cc2640_r2_oad);
        mIsUpdate = false;
        mIsConnection = false;
        mIsUpdateSuccess = false;
        // Must run before the version check below, because it loads mVersion and mProductId from
        // the row.
        upDateView();
        // A null version (no matching row) or "1.0" skips the server query. mIsUpdate then stays
        // false, and tapping the version row does nothing.
        if (mVersion != null && !mVersion.equalsIgnoreCase("1.0")) {
            queryDeviceVersionInfo(mProductId);//查询版本信息
        }
        // The receiver and observer stay registered until onDestroy, which unregisters both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_URI, true, mDevicesObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a name changed on the rename screen is fetched again when the
        // user comes back.
        getXMJInfoOnMac();
    }

    /**
     * Reloads all fields from the row whose jid matches; called from onCreate and on every
     * provider change. If no row matches, nothing changes, and any exception is only printed.
     */
    private void upDateView() {
        try {
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
            if (cursor.moveToFirst()) {
                mSn = cursor.getString(cursor.getColumnIndex("sn"));
                mProductId = cursor.getString(cursor.getColumnIndex("product_id"));
                mVersion = cursor.getString(cursor.getColumnIndex("version"));
                mIsOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;
                mCurrentBattery = cursor.getInt(cursor.getColumnIndex("battery"));
                // An online row means a reconnect has succeeded. The 30-second timeout is
                // therefore cancelled and its dialog closed before the timeout toast can fire.
                if (mIsOnline) {
                    mHandler.removeCallbacks(mConnectionDeviceRunnable);
                    disConnectionDialog();
                }
                mNickName = cursor.getString(cursor.getColumnIndex("name"));
                mNameTextView.setText(cursor.getString(cursor.getColumnIndex("name")));
                mSnTextView.setText(mSn);
                mMacTextView.setText(mJid);
                mTypeTextView.setText(getString(R.string.device_info_phone_holder_type));
                // The model is uppercased, then compared ignoring case: "m4s01" shows as M4S,
                // "m4s02" as MS2, and any other value, such as "m5x", shows uppercased as M5X.
                String model = cursor.getString(cursor.getColumnIndex("model")).toUpperCase();
                if (model.equalsIgnoreCase("m4s01")) {
                    mModelTextView.setText("M4S");
                } else if (model.equalsIgnoreCase("m4s02")) {
                    mModelTextView.setText("MS2");
                } else {
                    mModelTextView.setText(model);
                }
                mVersionTextView.setText(cursor.getString(cursor.getColumnIndex("version")));
                // The row's is_investor value of 1 is the only input that turns name editing on.
                // Any other value disables the row and hides its arrow.
                mIsInvestor = cursor.getInt(cursor.getColumnIndex("is_investor")) == 1;
                //只有投资人可以修改名称
                if (mIsInvestor) {
                    mNameRelativeLayout.setEnabled(true);
                    mNameRightIcon.setVisibility(View.VISIBLE);
                } else {
                    mNameRelativeLayout.setEnabled(false);
                    mNameRightIcon.setVisibility(View.GONE);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // A screen closed mid-upgrade would otherwise leave the row marked online, so it is
            // set offline before the static flags are cleared.
            if (mIsUpDataing) {
                ContentValues values = new ContentValues();
                values.put("online", false);
                getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});
            }
            // Both flags are static and would keep their values into the next instance, so they
            // are reset here.
            mIsConnection = false;
            mIsUpDataing = false;
            if (mOADProxy != null) {
                mOADProxy.release();
            }
            // The Handler outlives the activity, so pending reconnect ticks and the resend loop
            // are removed before the screen goes.
            stopScan();
            mHandler.removeCallbacks(mConnectionDeviceRunnable);
            mHandler.removeCallbacks(mSendRunnable);
            disUpDialog();
            disConnectionDialog();
            if (mMsgTipDialog != null) {
                mMsgTipDialog.dismiss();
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            getContentResolver().unregisterContentObserver(mDevicesObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // When the app-wide service handles connections, its scanning was stopped for the
            // upgrade, so connecting is restarted on exit. This sits in its own try block, so a
            // failure in the cleanup above does not skip it.
            if (MyApplication.IS_AUTO_CONNECTION) {
                BluetoothControl.getInstance().getApplicationService().startConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; in the request made by showSDCardPermissionDialog,
        // that is WRITE_EXTERNAL_STORAGE. An empty array, as with a cancelled request, does
        // nothing.
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            } else {
                onUpgradedClick();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.versionRelativeLayout:
                // The row reacts only after queryDeviceVersionInfo has found a newer version.
                // Without storage permission, it asks for permission first, and the download
                // starts from onRequestPermissionsResult.
                if (mIsUpdate) {
                    if (PermissionUtil.hasOpenSDCardPermission(DeviceInfoActivity.this)) {
                        onUpgradedClick();
                    } else {
                        showSDCardPermissionDialog();
                    }
                }
                break;
            case R.id.relationCurtainRelativeLayout:
                break;
            case R.id.nameRelativeLayout:
                // Non-investors only get a message. Investors open the rename screen with the
                // current name and the MAC without colons.
                if (mIsInvestor) {
                    Intent intent = new Intent(DeviceInfoActivity.this, ChangeXMJNickNameActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_NAME", mNickName);
                    intent.putExtra("com.dortevex.EXTRA_JID", BluetoothUtil.deleteMacColon(mJid));
                    startActivity(intent);
                } else {
                    showMsgDialog("不是小魔夹投资人，没有权限修改");
                }
                break;
        }
    }

    private void showMsgDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this,
                new MsgTipDialog.DialogClickListener() {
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

    //提示并申请存储权限
    private void showSDCardPermissionDialog() {
        mMsgTipDialog = new MsgTipDialog(this,
                "下载新固件需要开启手机存储权限进行存储，是否开启", "信息提示",
                true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                dialog.dismiss();
                // Both branches send the same request with request code 0, and its result comes
                // back in onRequestPermissionsResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(DeviceInfoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(DeviceInfoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                } else {
                    ActivityCompat.requestPermissions(DeviceInfoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                }
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Asks the server for this MAC's record using the user's token, and ignores network failures.
     * A nickname that is missing, empty or the text "null" leaves the screen unchanged.
     */
    private void getXMJInfoOnMac() {
        Map<String, String> params = new HashMap<>();
        params.put("mac", BluetoothUtil.deleteMacColon(mJid));
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getXMJInfoOnMac(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    final JSONObject entity = object.optJSONObject("entity");
                    if (!entity.isNull("nickname") && !entity.optString("nickname").equalsIgnoreCase("") && !entity.optString("nickname").equalsIgnoreCase("null")) {
                        // OkHttp calls onResponse on a worker thread, so the view and provider
                        // updates are moved to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mNameTextView.setText(entity.optString("nickname"));
                                // The row keeps it too, as the screen shows the row's name again on each change.
                                ContentValues values = new ContentValues();
                                values.put("name", entity.optString("nickname"));
                                getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the newest image for this product. Only a reply whose code is 200 updates mLoadUrl
     * and mFinlVersion, and other replies or failures leave mIsUpdate false.
     */
    private void queryDeviceVersionInfo(String productId) {
        Map<String, String> params = new HashMap<>();
        params.put("productid", productId);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getVersionInfo(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    if (object.optInt("code") == 200) {
                        JSONObject objectBin = object.optJSONObject("record");
                        // These fields are written on the OkHttp thread and read later on the UI
                        // thread by downLoad.
                        mLoadUrl = objectBin.optString("url");
                        mFinlVersion = objectBin.optDouble("version");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Compares the two as numbers: a server version of 1.3 against
                                    // a stored "1.2" sets mIsUpdate and shows the badge, while
                                    // equal or older versions leave it hidden. A stored version
                                    // that is not a number throws here, and the exception is only
                                    // printed.
                                    if (mFinlVersion > Double.valueOf(mVersion)) {
                                        mIsUpdate = true;//版本更新
                                        mNewImageView.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 固件版本升级点击事件处理
     */
    private void onUpgradedClick() {
        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A missing or disabled adapter stops the flow with a toast before any dialog or scan.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Toast.makeText(getApplication(), "请先开启蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }
        // Kept for startLeDevice and stopScan, which do nothing while it is null.
        mBluetoothAdapter = bluetoothAdapter;
        if (mIsOnline) {//设备没有离线
            // An online device with battery 0 gets only the low-power toast, and no download
            // dialog opens.
            if (mCurrentBattery < 1) {
                Toast.makeText(DeviceInfoActivity.this.getApplication(), R.string.phone_holder_power_low, Toast.LENGTH_SHORT).show();
            } else {
                showDownLoadDialog();//显示固件升级提示对话框
            }
        } else {//设备已经离线，显示离线提示
            new AlertDialog.Builder(this)
                    .setTitle(R.string.device_info_dialog_device_offline_tip)
                    .setMessage(R.string.device_info_dialog_device_offline_message)
                    .setPositiveButton(R.string.device_info_dialog_download_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The yes path drops every current link and the app service's
                            // scanning, then scans for this one device itself. The first countdown
                            // tick is posted one second later.
                            DeviceProvider.mIsLoseAram = true;
                            LeProxy.getInstance().disConnectionAllDevice(DeviceInfoActivity.this);
                            if (MyApplication.IS_AUTO_CONNECTION) {
                                BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                                BluetoothControl.getInstance().getApplicationService().stopScan();
                            }
                            mConnetionTime = 30;
                            showConnectionDialog();
                            startLeDevice();
                            mHandler.postDelayed(mConnectionDeviceRunnable,1000);
                        }
                    })
                    .setNegativeButton(R.string.device_info_dialog_download_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * 升级固件版本选择对话框
     */
    private void showDownLoadDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.device_info_dialog_download_select_tip)
                .setMessage(R.string.device_info_dialog_download_select_message)
                .setPositiveButton(R.string.device_info_dialog_download_yes,//设置对话框yes按钮，点击开始下载固件版本
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downLoad();
                            }
                        })
                .setNegativeButton(R.string.device_info_dialog_download_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 下载更新的固件版本
     */
    private void downLoad() {
        View view = this.getLayoutInflater().inflate(R.layout.layout_device_updata, null);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTimeText = (TextView) view.findViewById(R.id.add_device_connect_remain_time);
        TextView tipText = (TextView) view.findViewById(R.id.tipText);
        tipText.setText(getString(R.string.device_info_device_loading));
        // The download countdown allows 60 s; when it runs out, mTimeRunnable closes the download
        // dialog.
        mUpDataTime = 60;
        mTimeText.setText(mUpDataTime + "S");
        mDialog = new Dialog(this);//显示固件下载对话框
        mDialog.setContentView(view);
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        // The dialog takes 80% of the screen width and 30% of its height; a 1080×1920 display
        // gives 864×576.
        lp.width = (int) (size.x * 0.8);
        lp.height = (int) (size.y * 0.3);
        window.setAttributes(lp);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
        // The countdown's first tick comes 10 ms later and shows "60S". If it reaches zero first,
        // it closes this dialog, but the task keeps running and still reports in onPostExecute.
        mHandler.postDelayed(mTimeRunnable, 10);//开启倒计时
        // With mFinlVersion 1.3, this is BLUETOOTH_BIN + "xiaomojia/1.3.bin", so a second download
        // of the same version overwrites the file.
        final String bluebin = BLUETOOTH_BIN + "xiaomojia/" + mFinlVersion + ".bin";
        AsyncTask<Void, Integer, Boolean> asyncTask = new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                File file = new File(bluebin);
                // mkdir creates only the last folder, so this relies on the Download folder
                // already existing.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdir();
                }
                try {
                    URL conn_url = new URL(mLoadUrl);
                    URLConnection conn = conn_url.openConnection();
                    // getContentLength returns -1 when the server sends no length, and that value
                    // then becomes the progress bar's maximum.
                    final int FileSize = conn.getContentLength();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setMax(FileSize);
                        }
                    });
                    InputStream is = conn.getInputStream();
                    int size = 0;
                    int len = 0;
                    byte[] buf = new byte[1024];
                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(file);
                        // Copies in 1 KB chunks and publishes the running byte total. For a
                        // 4096-byte file, the progress reaches 1024, 2048, 3072 and 4096.
                        while ((size = is.read(buf)) != -1) {
                            len = len + size;
                            os.write(buf, 0, size);
                            publishProgress(len);
                        }
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                        is.close();
                    }
                    // A finished download stops its countdown here. Both failure paths below also
                    // stop it, then return false.
                    mHandler.removeCallbacks(mTimeRunnable);
                    return true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    mHandler.removeCallbacks(mTimeRunnable);
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.removeCallbacks(mTimeRunnable);
                }
                return false;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progressBar.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Closes the dialog on both outcomes. A false result just ends the flow, with no
                // message.
                mDialog.dismiss();//关闭更新进度条对话框
                if (aBoolean) {//更新的BIN文件路径
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Builds the same path the file was written to; only a successful
                            // download sets it.
                            mFilePath = BLUETOOTH_BIN + "xiaomojia/" + mFinlVersion + ".bin";
                            showUpdataDialog();//下载完成显示固件升级提示对话框
                        }
                    });
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * 显示固件升级提示对话框
     */
    private void showUpdataDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.device_info_dialog_updata_device)
                .setMessage(R.string.device_info_dialog_updata_device_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updataDevice();//固件升级
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * 固件升级
     */
    private void updataDevice() {
        // Stops the app service's scan and LeProxy's RSSI polling, then opens the status dialog
        // with its 120-second countdown. It then sets the flags and starts resending the start
        // command every 500 ms until the device answers.
        try {
            if (MyApplication.IS_AUTO_CONNECTION) {
                BluetoothControl.getInstance().getApplicationService().stopScan();
            }
            LeProxy.getInstance().stoopRssi();
            showUpdataStatuDialog();//显示固件升级提示框
            mIsConnection = true;
            mHasDialogShow = false;
            mIsUpDataing = true;//正在更新中...
            mSendMsg = "oad:true";
            mHandler.post(mSendRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示固件升级提示框（显示进度和升级状态）
     */
    private void showUpdataStatuDialog() {
        // Reuses the download layout. mTimeText is rebound here, so from now on mTimeRunnable
        // writes into this dialog.
        View view = this.getLayoutInflater().inflate(R.layout.layout_device_updata, null);
        mUpProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTimeText = (TextView) view.findViewById(R.id.add_device_connect_remain_time);
        mTimeTipTextView = (TextView) view.findViewById(R.id.timeTipTextView);
        TextView tipText = (TextView) view.findViewById(R.id.tipText);
        tipText.setText(getString(R.string.device_info_device_updataing));
        // Allows 120 s to get from the start command to onFinished. If the time runs out while
        // mIsUpDataing is still true, mTimeRunnable reports a failure.
        mUpDataTime = 120;
        mTimeText.setText(mUpDataTime + "S");
        mUpDialog = new Dialog(this);
        mUpDialog.setContentView(view);
        Window window = mUpDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        lp.width = (int) (size.x * 0.8);
        lp.height = (int) (size.y * 0.3);
        window.setAttributes(lp);
        mUpDialog.setCanceledOnTouchOutside(false);
        mUpDialog.setCancelable(false);
        mUpDialog.show();
        mHandler.postDelayed(mTimeRunnable, 10);
    }

    /**
     * 显示连接对话框
     */
    private void showConnectionDialog() {
        mConnectionDialog = null;
        // The previous reference is dropped and a new progress dialog replaces it, so
        // disConnectionDialog only closes the latest one.
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage(getString(R.string.device_info_dialog_connection_device));
    }

    /**
     * 关闭连接对话框
     */
    private void disConnectionDialog() {
        if (mConnectionDialog != null && mConnectionDialog.isShowing()) {
            mConnectionDialog.dismiss();
        }
    }

    /**
     * 开始扫描设备
     */
    private void startLeDevice() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * 关闭扫描设备
     */
    private void stopScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * 关闭固件更新对话框
     */
    private void disUpDialog() {
        if (mUpDialog != null && mUpDialog.isShowing()) {
            mUpDialog.dismiss();
        }
    }

    //显示固件更新结果
    private void upDataFinish(String msg) {
        // A result dialog that is already showing blocks a second one. Pressing OK clears the
        // guard and closes this activity.
        if (!mHasDialogShow) {
            mHasDialogShow = true;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.device_info_dialog_updata_tip)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mHasDialogShow = false;
                            dialog.dismiss();
                            finish();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    /**
     * Writes mSendMsg to the device, then reposts itself every 500 ms. It stops only through
     * removeCallbacks: on the device's "oad" reply, in onPrepared, at countdown expiry, on a
     * receiver error or in onDestroy.
     */
    private Runnable mSendRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSendMsg != null) {
                LeProxy.getInstance().send(mJid, mSendMsg.getBytes(), true);
            }
            mHandler.postDelayed(this, 500);
        }
    };

    /**
     * Counts mConnetionTime down once a second. Starting at 30, the timeout branch runs about 31 s
     * after the yes button, unless upDateView sees the device online and cancels it first.
     */
    private Runnable mConnectionDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            if (mConnetionTime > 0) {
                mConnetionTime--;
                mHandler.postDelayed(this, 1000);
            } else {
                disConnectionDialog();
                // On timeout, scanning stops and LeProxy's auto-connect for this device is
                // switched off, so no further connection attempt follows.
                Toast.makeText(getApplication(), "连接超时，请确认小魔夹是否在附近", Toast.LENGTH_SHORT).show();
                try {
                    stopScan();
                    LeProxy.getInstance().setAutoConnect(mJid, false);
                    mHandler.removeCallbacks(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Shared by all three countdowns: it shows the remaining value, decrements it, and reposts
     * every second. From 60, it shows 60S down to 1S, and the expiry branch runs on the 61st tick.
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mUpDataTime > 0) {
                mTimeText.setText(mUpDataTime + "S");
                mUpDataTime--;
                mHandler.postDelayed(this, 1000);//时间间隔为1S
            } else {
                mHandler.removeCallbacks(this);
                // At expiry, the resend loop also stops, so an unanswered start command is not
                // sent any longer.
                mHandler.removeCallbacks(mSendRunnable);
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // mIsUpDataing false here means onFinished reset the count to 25 and the device is
                // restarting, so the row is set offline and a restart toast is shown. True means
                // programming never finished, which is reported as a failure.
                if (!mIsUpDataing) {
                    if (mUpDialog != null && mUpDialog.isShowing()) {
                        try {
                            mUpDialog.dismiss();
                            mIsUpDataing = false;
                            ContentValues values = new ContentValues();
                            values.put("online", false);   //update数据
                            getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});
                            Toast.makeText(getApplication(), R.string.device_info_device_restart_device, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (mUpDialog != null && mUpDialog.isShowing()) {
                        mUpDialog.dismiss();//关闭更新固件提示框
                        mIsUpDataing = false;
                        stopScan();
                        Toast.makeText(getApplication(), R.string.device_info_device_updata_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Reacts only to the device whose address matches mJid, ignoring case. The work is posted to
     * mHandler so that stopping the scan and connecting both run on the main thread, with the
     * connect one second after the stop.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
            if (device.getAddress().equalsIgnoreCase(mJid)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopScan();//停止扫描
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LeProxy.getInstance().connect(mJid, true, false);//连接选择的设备
                            }
                        }, 1000);
                    }
                });
            }
        }
    };

    /**
     * mLocalReceiver acts only on ACTION_DATA_AVAILABLE. The other actions are still received, but
     * they fall through its switch.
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

    /**
     * Called once the proxy has prepared the image. The start command is no longer needed, so the
     * resend loop ends before programming begins.
     */
    @Override
    public void onPrepared(String address) {//固件升级
        mHandler.removeCallbacks(mSendRunnable);//停止发送升级指令
        mOADProxy.startProgramming(30);
    }

    /**
     * Clears the upgrade flags and stops the countdown, then, on the UI thread, closes the status
     * dialog, shows the failure result and disconnects the device, marking it offline.
     */
    @Override
    public void onInterrupted(String address, int code, int status, long duration) {
        mIsConnection = false;
        mIsUpDataing = false;
        mHandler.removeCallbacks(mTimeRunnable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    disUpDialog();//关闭固件更新提示框
                    upDataFinish(getString(R.string.device_info_dialog_updata_fail));//固件更新失败
                    upDataOffline(mJid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBlockWrite(byte[] block) {

    }

    /**
     * Progress arrives from the proxy on its own thread and is applied on the UI thread. It is
     * skipped until showUpdataStatuDialog has created the dialog and its bar.
     */
    @Override
    public void onProgressChanged(String address, final int progress, final int total, long duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUpDialog != null && mUpProgressBar != null) {
                    mUpProgressBar.setMax(total);
                    mUpProgressBar.setProgress(progress);
                }
            }
        });
    }

    /**
     * Clearing mIsUpDataing first makes the restarted 25-second countdown take its restart branch.
     * Making the version row unclickable stops a second upgrade from this screen.
     */
    @Override
    public void onFinished(String address, int code, long duration) {
        mIsUpDataing = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mUpDataTime = 25;
                    mVersionRelativeLayout.setClickable(false);//禁止设备固件更新
                    // Removing the pending tick before posting keeps two copies of mTimeRunnable
                    // from counting down at once.
                    mHandler.removeCallbacks(mTimeRunnable);
                    mHandler.post(mTimeRunnable);
                    if (mTimeTipTextView != null) {
                        mTimeTipTextView.setText("设备正在重启，请稍等");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every status change is handled as a successful upgrade, whatever the status value: the badge
     * is hidden, the new version number is shown, the result dialog opens and the row is set
     * offline.
     */
    @Override
    public void onStatusChange(String address, int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mIsConnection = false;
                    mIsUpdateSuccess = true;
                    disUpDialog();
                    mNewImageView.setVisibility(View.GONE);
                    mVersionTextView.setText(mFinlVersion + "");
                    upDataFinish(getString(R.string.device_info_dialog_updata_finish));
                    ContentValues values = new ContentValues();
                    values.put("online", false);
                    getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Disconnects the address through LeProxy, then writes online false and rssi 0 to its row.
     * Through the observer, the screen reloads as offline.
     */
    private void upDataOffline(String address) {
        try {
            LeProxy.getInstance().disconnect(address);
            ContentValues values = new ContentValues();
            values.put("online", false);
            values.put("rssi", 0);
            getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{address});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Device data is used only during an upgrade, to catch the device's "oad" reply to the start
     * command.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");

            switch (intent.getAction()) {
                case ".LeProxy.ACTION_DATA_AVAILABLE":
                    try {
                        // Outside an upgrade, all incoming data is ignored.
                        if (!mIsUpDataing) {
                            return;
                        }
                        // The payload is split on ':', so "oad:true" gives ["oad", "true"]. Only
                        // the first token is checked, and any other first token is ignored.
                        String[] relsult = new String(intent.getByteArrayExtra(".LeProxy.EXTRA_DATA")).split(":");
                        switch (relsult[0]) {
                            case "oad":
                                mHandler.removeCallbacks(mSendRunnable);
                                // An "oad" reply during programming stops programming and the
                                // countdown. Otherwise, it is the answer to the start command, and
                                // preparation begins if an image has been downloaded.
                                if (mOADProxy.isProgramming()) {//是否正在处于升级模式
                                    mOADProxy.stopProgramming();
                                    mHandler.removeCallbacks(mTimeRunnable);
                                } else {
                                    if (mFilePath != null) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            BluetoothGatt mBluetoothGatt = LeProxy.getInstance().getBluetoothGatt(address);
                                            // requestMtu exists only from API 21. It asks for a
                                            // 251-byte MTU on this device's GATT link before the
                                            // image is prepared.
                                            mBluetoothGatt.requestMtu(251);
                                        }
                                        // prepare runs one second after the MTU request, and a
                                        // failure there is only printed, with the countdown still
                                        // running.
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    mOADProxy.prepare(mJid,mFilePath,false);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        },1000);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any error while handling the reply also stops the resend loop, so the
                        // start command is not sent forever.
                        mHandler.removeCallbacks(mSendRunnable);
                    }
                    break;
            }
        }
    };
}
