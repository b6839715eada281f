/*
 * Shows the current user's phone holders as a pull-to-refresh list read from the local device
 * provider, keeps that provider in step with the paged server device list, and lets the user open,
 * configure, delete or cancel the market publication of a device. getXMJListNew upserts each
 * server record that has a BLE component into the provider, upDataDBDevice then deletes rows the
 * server no longer reports, and the content observer redraws the list through upDateView.
 * Cancelling a publication either calls the server at once when the device is online, or connects
 * over Bluetooth and waits for a cancel broadcast, falling back after about six seconds to
 * repeated scans under a 30-second countdown. The static CANCEL_MAC, the flags mIsCalanceRelease,
 * mIsScanDevice and mIsConnection, and the two countdown fields tie these timers, the scan
 * callback and the broadcast receiver together on the shared mHandler. Testers and shippers also
 * get a menu of factory tools, including a spreadsheet export.
 */
package com.dortevex.xmj.phoneholder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.cabinet.CabinetOutFactoryActivity;
import com.dortevex.xmj.cabinet.CabinetSwitchUserActivity;
import com.dortevex.xmj.device.AddDeviceActivity;
import com.dortevex.xmj.device.DeviceInfoActivity;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.factory.FactoryBoxActivity;
import com.dortevex.xmj.factory.FactoryBoxMetaData;
import com.dortevex.xmj.factory.FactoryDevice;
import com.dortevex.xmj.factory.FactoryDeviceMetaData;
import com.dortevex.xmj.factoryout.FactoryOutUserActivity;
import com.dortevex.xmj.userinfo.UserInfoUtil;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.ExcelUtil;
import com.dortevex.xmj.util.UpDataDeviceNewUtil;
import com.dortevex.xmj.widget.ActionSheet;
import com.dortevex.xmj.widget.LeaseSuccessDialog;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneHolderListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Length in milliseconds of one BLE scan window; scanLeDevice(true) posts mScanRunnable this
     * far ahead, and mScanRunnable either restarts or stops the scan.
     */
    private static final int SCAN_PERIOD = 5000;

    private PullToRefreshListView mListView;

    /**
     * Rows currently shown by mAdapter, rebuilt from the provider by upDateView; only touched on
     * the UI thread.
     */
    private ArrayList<Device> mDevices = new ArrayList<Device>();

    /**
     * Formats the export file and sheet names as year-month-day, so a given day always gets the
     * same name and a second export that day reuses the same path.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");

    private LinearLayout mEmptyLinearLayout;

    private RelativeLayout mInstructionsRelativeLayout;

    private RelativeLayout mAddRelativeLayout;

    private RelativeLayout mListRelativeLayout;

    /**
     * Set in onCreate from the stored user info; when true, a row click opens a test screen
     * instead of the normal device screen.
     */
    private boolean mIsTestUser;

    private MyProgressDialog mMyProgressDialog;

    /**
     * Seconds left before the direct-connect attempt of a cancel gives up; showMsgDialog sets it
     * to 5 and mFirstTimeOutRunnable counts it down once a second.
     */
    private int FIRST_TIME_OUT;

    /**
     * Seconds left in the scan-and-connect phase of a cancel; reset to 30 when that phase starts
     * and decremented by mTimeoutRunnable once a second.
     */
    private int TIME_OUT = 30;

    private Handler mHandler = new Handler();

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Address of the device whose publication is being cancelled over Bluetooth, or null when no
     * such cancel is running. It is static, so onCreate, onResume and onDestroy reset it; the scan
     * callback, the receiver and the cancelReleaseNew callbacks all compare against or clear it.
     */
    public static String CANCEL_MAC;

    /**
     * Becomes true once the cancel has been confirmed by broadcast or the direct-connect attempt
     * has timed out; mFirstTimeOutRunnable checks it so the fallback scan starts only once.
     */
    private boolean mIsCalanceRelease;

    /**
     * When true, mScanRunnable stops scanning instead of starting a new window; set once the
     * device is found or the countdown expires.
     */
    private boolean mIsScanDevice;

    /**
     * True once the scan has found CANCEL_MAC and a connection is under way; mTimeoutRunnable then
     * stops overwriting the dialog text with the countdown.
     */
    private boolean mIsConnection;

    /**
     * Snapshot of the non-shared provider rows taken by getOldDevice before a reload, compared
     * against the server records in upDataDBDevice to find devices to delete.
     */
    private List<Device> mOldDevices = new ArrayList<>();

    /**
     * Total number of device pages, set by the device list response.
     */
    private int mToltal;

    /**
     * Last page requested from the server, starting at 1; pull-up loads mLastPage + 1 only while
     * it is below mToltal.
     */
    private int mLastPage;

    /**
     * Raw server device records from every page loaded since the last reset to page 1;
     * hasServiceExit searches all of them.
     */
    private List<JSONObject> mItems = new ArrayList<>();

    /**
     * Published order records from the first page of getCurrentOrderNew; getDeviceJsonNew looks up
     * a device's order here by serial number.
     */
    private List<JSONObject> mOrderItems = new ArrayList<>();

    /**
     * Order id of the publication being cancelled, stored by showMsgDialog so the timers and the
     * receiver can call cancelReleaseNew later.
     */
    private String mSupplypubid;

    /**
     * Address of the device being cancelled, kept after CANCEL_MAC is cleared so a successful
     * cancelReleaseNew can clear the published flag of that device row.
     */
    private String mReleaseMac;

    private MsgTipDialog mMsgTipDialog;

    private LeaseSuccessDialog mLeaseSuccessDialog;

    /**
     * The Handler is created while the activity is constructed on the main thread, so onChange
     * runs there and can safely rebuild the list through upDateView.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDateView();
        }
    };

    /**
     * Runs once a second after a direct connect starts; FIRST_TIME_OUT 5 is stepped to 0 over five
     * ticks, so the sixth tick, about six seconds in, decides whether to fall back to scanning.
     */
    private Runnable mFirstTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (FIRST_TIME_OUT > 0) {
                FIRST_TIME_OUT--;
                mHandler.postDelayed(this, 1000);
            } else {
                // If the receiver has already handled the cancel broadcast, the flag is true and
                // this tick only stops itself.
                if (!mIsCalanceRelease) {
                    disDialog();
                    mIsConnection = false;
                    mIsCalanceRelease = true;
                    // DeviceProvider.mIsLoseAram is set before disconnecting, on each path in this
                    // class that drops a cancelled device on purpose.
                    DeviceProvider.mIsLoseAram = true;
                    // 距离太远，断开连接
                    LeProxy.getInstance().disconnect(CANCEL_MAC);
                    mHandler.removeCallbacks(this);
                    // The countdown restarts at a full 30 seconds for the scan phase, and
                    // scanLeDevice(true) needs mBluetoothAdapter, which showMsgDialog has already
                    // set.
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
     * Ticks once a second during the scan phase; starting from 30 it reaches -1 on the 31st tick,
     * about 31 seconds, and then gives up on Bluetooth and cancels on the server alone.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            TIME_OUT--;
            if (TIME_OUT < 0) {
                // 超时断开连接，继续取消发布
                mIsScanDevice = true;
                mHandler.removeCallbacks(this);
                scanLeDevice(false);
                LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                LeProxy.getInstance().disconnect(CANCEL_MAC);
                setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
                cancelReleaseNew(mSupplypubid);
            } else {
                mHandler.postDelayed(this, 1000);
                // After the scan has found the device the dialog keeps its connecting message
                // instead of the countdown, although the countdown itself keeps running.
                if (!mIsConnection) {
                    setDialogMsg("正在搜索小魔夹" + TIME_OUT);
                }
            }
        }
    };

    /**
     * Runs at the end of each SCAN_PERIOD window; while the device has not been found it calls
     * scanLeDevice(true), which posts this runnable again, so scanning continues in 5-second
     * windows until mIsScanDevice is set.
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

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, final int rssi, final byte[] bytes) {
            // Only a result whose address matches CANCEL_MAC, ignoring case, is acted on; all
            // others are dropped. A null CANCEL_MAC, as after a finished cancel, ignores every
            // result.
            if (CANCEL_MAC != null && CANCEL_MAC.equalsIgnoreCase(bluetoothDevice.getAddress())) {
                mIsScanDevice = true;
                // mIsConnection silences the countdown text and mIsScanDevice makes any late scan
                // window stop instead of restart.
                mIsConnection = true;
                scanLeDevice(false);
                // Both timers are cancelled before connecting, so a late tick cannot restart
                // scanning. The timeout is started again on the UI thread so the attempt still ends.
                mHandler.removeCallbacks(mScanRunnable);
                mHandler.removeCallbacks(mTimeoutRunnable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDialogMsg("正在连接小魔夹");
                        // TIME_OUT is not reset here, so the connection attempt only gets the
                        // seconds that were left in the scan countdown.
                        mHandler.removeCallbacks(mTimeoutRunnable);
                        mHandler.postDelayed(mTimeoutRunnable, 1000);
                        LeProxy.getInstance().setConnectionTimeout(10000);
                        // A device still counted as connected is disconnected first and connected
                        // again after 5 seconds; setDecode(true) is only applied when connect
                        // reports success.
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
                            }, 5000);
                        }
                    }
                });
            }
        }
    };

    /**
     * Binds mDevices to rows; each row's setting, info and delete areas carry the Device as their
     * tag so the shared listeners know which row was pressed.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Inflated rows keep their looked-up child views in a ViewHolder tag, so reused rows
            // skip findViewById.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_phoneholder_list, null);
                viewHolder = new ViewHolder();
                viewHolder.mIconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
                viewHolder.releaseRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.releaseRelativeLayout);
                viewHolder.mNameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                viewHolder.mSettingRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.settingRelativeLayout);
                viewHolder.mInfoRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.infoRelativeLayout);
                viewHolder.mDeleteRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.deleteRelativeLayout);
                viewHolder.mRssiTextView = (TextView) convertView.findViewById(R.id.rssiTextView);
                viewHolder.mSnTextView = (TextView) convertView.findViewById(R.id.snTextView);
                viewHolder.mBatteryImageView = (ImageView) convertView.findViewById(R.id.batteryImageView);
                viewHolder.mBatteryTextView = (TextView) convertView.findViewById(R.id.batteryTextView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Device phoneHolder = (Device) getItem(position);
            viewHolder.mIconImageView.setBackgroundResource(phoneHolder.isOnline() ? R.drawable.ic_phoneholder_online_icon : R.drawable.ic_phoneholder_offline_icon);
            viewHolder.mNameTextView.setText(phoneHolder.getName());
            // The rssi column is stored into host; a null or literal "null" value is shown as 0db.
            if (phoneHolder.getHost() == null || phoneHolder.getHost().equalsIgnoreCase("null")) {
                viewHolder.mRssiTextView.setText("0db");
            } else {
                viewHolder.mRssiTextView.setText(phoneHolder.getHost() + "db");
            }
            viewHolder.mSnTextView.setText(phoneHolder.getOs());
            viewHolder.mBatteryTextView.setText(phoneHolder.getBattery());
            // Battery comes from an integer column in upDateView, so it always parses; 20 or less
            // is shown in red, e.g. 21 black and 20 red.
            if (Integer.valueOf(phoneHolder.getBattery()) > 20) {
                viewHolder.mBatteryTextView.setTextColor(Color.BLACK);
            } else {
                viewHolder.mBatteryTextView.setTextColor(Color.RED);
            }
            // The same battery number is used as the drawable level of the battery icon.
            viewHolder.mBatteryImageView.setImageLevel(Integer.valueOf(phoneHolder.getBattery()));
            // Shared devices hide the delete area with INVISIBLE, which keeps its space so rows
            // stay aligned.
            if (phoneHolder.isShare()) {
                viewHolder.mDeleteRelativeLayout.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.mDeleteRelativeLayout.setVisibility(View.VISIBLE);
            }
            // The release marker is shown only for devices whose release column is 1, that is,
            // published ones.
            viewHolder.releaseRelativeLayout.setVisibility(phoneHolder.isLock() ? View.VISIBLE : View.GONE);
            viewHolder.mSettingRelativeLayout.setTag(phoneHolder);
            viewHolder.mSettingRelativeLayout.setOnClickListener(mSettingOnClickListener);
            viewHolder.mInfoRelativeLayout.setTag(phoneHolder);
            viewHolder.mInfoRelativeLayout.setOnClickListener(mInfoOnClickListener);
            viewHolder.mDeleteRelativeLayout.setTag(phoneHolder);
            viewHolder.mDeleteRelativeLayout.setOnClickListener(mDeleteOnClickListener);
            return convertView;
        }
    };

    private View.OnClickListener mSettingOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Device phoneHolder = (Device) view.getTag();
            // A published device cannot be configured; the cancel dialog is offered instead, with
            // a null order id when no matching order is in mOrderItems, in which case its right
            // button only closes it.
            if (phoneHolder.isLock()) {
                JSONObject mOrderJson = getDeviceJsonNew(phoneHolder.getOs());
                String id = mOrderJson != null ? mOrderJson.optString("supplyid") : null;
                showMsgDialog("设备已经发布到市场中，不能再连接操作小魔夹，如需操作，请取消发布", "信息提示", true, id, mOrderJson);
            } else {
                // The extra key EXTRA_JID carries the device address (getJid) here.
                Intent intent = new Intent(PhoneHolderListActivity.this, PhoneHolderSettingActivity.class);
                intent.putExtra("com.dortevex.EXTRA_JID", phoneHolder.getJid());
                startActivity(intent);
            }
        }
    };

    private View.OnClickListener mInfoOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Device phoneHolder = (Device) view.getTag();
            Intent intent = new Intent(PhoneHolderListActivity.this, DeviceInfoActivity.class);
            intent.putExtra("com.dortevex.EXTRA_JID", phoneHolder.getJid());
            startActivity(intent);
        }
    };

    private View.OnClickListener mDeleteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Device phoneHolder = (Device) view.getTag();
            final String mac = phoneHolder.getJid();
            final String sn = phoneHolder.getOs();
            final String mode = phoneHolder.getModel();
            // Deletion happens only after the user confirms; removeDeviceNew needs the serial
            // number for the server and the address for the Bluetooth commands and the provider
            // row.
            new AlertDialog.Builder(PhoneHolderListActivity.this).setTitle(R.string.phoneholder_list_remove_tip).setMessage(R.string.phoneholder_list_remove_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showDialog("正在删除设备");
                    removeDeviceNew(sn, mac);
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        }
    };

    /**
     * 接收订单数据变化和取消发布的通知
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An order-data notice reloads the device list from page 1, snapshotting the old rows
            // first so upDataDBDevice can drop the ones that vanished.
            if (intent.getAction().equalsIgnoreCase("com.dortevex.xmj.EXTRA_ORDER_DATA")) {
                mLastPage = 1;
                mItems.clear();
                getOldDevice();
                getXMJListNew(Integer.toString(mLastPage));
            } else if (intent.getAction().equalsIgnoreCase(DeviceProvider.CANCEL_RELEASE)) {
                String mac = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
                // A cancel broadcast is acted on only for the device currently being cancelled; it
                // ends both timers and completes the cancel on the server.
                if (CANCEL_MAC != null && CANCEL_MAC.equalsIgnoreCase(mac)) {
                    // Setting this first keeps a tick of mFirstTimeOutRunnable that is already
                    // queued from starting the fallback scan.
                    mIsCalanceRelease = true;
                    mHandler.removeCallbacks(mFirstTimeOutRunnable);
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
                    cancelReleaseNew(mSupplypubid);
                }
            }
        }
    };

    /**
     * Wires the list, its refresh modes and click targets, draws the list from the provider, then
     * registers the provider observer and the order broadcast receiver, which onDestroy removes
     * again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.phoneholder_list_title);
        setContentView(R.layout.activity_phonrholder_list);
        mEmptyLinearLayout = (LinearLayout) findViewById(R.id.emptyLinearLayout);
        mListRelativeLayout = (RelativeLayout) findViewById(R.id.listRelativeLayout);
        mListView = (com.handmark.pulltorefresh.library.PullToRefreshListView) findViewById(R.id.listview);
        mInstructionsRelativeLayout = (RelativeLayout) findViewById(R.id.instructionsRelativeLayout);
        mAddRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);
        mListView.setAdapter(mAdapter);
        // BOTH enables pull-down to reload from page 1 and pull-up to load the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                switch (listViewPullToRefreshBase.getCurrentMode()) {
                    case PULL_FROM_START:// 下拉刷新监听
                        // Resetting to page 1 and clearing mItems means upDataDBDevice compares
                        // against fresh data only; getOldDevice must run before the request so its
                        // snapshot shows the rows as they were before this reload.
                        mLastPage = 1;
                        mItems.clear();
                        getOldDevice();
                        getXMJListNew(Integer.toString(mLastPage));
                        // 2s后取消刷新状态
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_END:// 上拉加载更多监听
                        // No request is made once the last page is reached, e.g. with mToltal 3
                        // and mLastPage 3; otherwise mLastPage is advanced before the call.
                        if (mLastPage >= mToltal) {
                        } else {
                            getXMJListNew(Integer.toString(++mLastPage));
                        }
                        // The refresh indicator is closed after a fixed 2 seconds, whether or not
                        // the request has answered.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                }
            }
        });
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> listViewPullToRefreshBase, PullToRefreshBase.State state, PullToRefreshBase.Mode mode) {
                // The pull label is switched to match the direction of the current pull.
                switch (listViewPullToRefreshBase.getCurrentMode()) {
                    case PULL_FROM_START:// 下拉刷新监听
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    case PULL_FROM_END:// 上拉加载更多监听
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                }
            }
        });
        mListView.setOnItemClickListener(this);
        mInstructionsRelativeLayout.setOnClickListener(this);
        mAddRelativeLayout.setOnClickListener(this);
        upDateView();
        // Passing true also reports changes on URIs below DeviceMetaData.CONTENT_URI, so any row
        // change redraws the list.
        getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_URI, true, mDevicesObserver);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dortevex.xmj.EXTRA_ORDER_DATA");
        intentFilter.addAction(DeviceProvider.CANCEL_RELEASE);
        registerReceiver(mReceiver, intentFilter);
        // CANCEL_MAC is static and may still hold an address from an earlier instance, so it is
        // reset on creation.
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
        // If the user info cannot be parsed or has no type, the exception is only printed; the
        // menu button stays hidden and mIsTestUser stays false.
        try {
            JSONArray mInfoArray = new JSONArray(User.get(this).getUserInfo());
            // Testers and shippers get the top-right menu button; which menu it opens is decided
            // in onRightButtonClick.
            if (UserInfoUtil.getUserType(mInfoArray).equalsIgnoreCase(UserInfoUtil.TYPE_TESTER) || UserInfoUtil.getUserType(mInfoArray).equalsIgnoreCase(UserInfoUtil.TYPE_SHIPPER)) {
                setRightButtonResource(R.drawable.ic_phone_holder_menu_icon);
            }
            if (UserInfoUtil.getUserType(mInfoArray).equalsIgnoreCase(UserInfoUtil.TYPE_TESTER)) {
                mIsTestUser = true;
            } else {
                mIsTestUser = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 新接口获取设备列表
        mLastPage = 1;
        mItems.clear();
        getOldDevice();
        getXMJListNew(mLastPage + "");
        UpDataDeviceNewUtil.initShareData();
        UpDataDeviceNewUtil.queryCurrentOrder(PhoneHolderListActivity.this);
        // 新接口获取发布订单列表
        getCurrentOrderNew();
        // The order response is appended on the UI thread through runOnUiThread, which queues
        // behind this method when the callback runs on another thread, so this clear only drops
        // records from earlier loads.
        mOrderItems.clear();
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed, every timer is removed and scanning is stopped, so no delayed
        // work or scan result touches this activity after it is gone.
        super.onDestroy();
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }
        if (mLeaseSuccessDialog != null && mLeaseSuccessDialog.isShowing()) {
            mLeaseSuccessDialog.dismiss();
        }
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.removeCallbacks(mFirstTimeOutRunnable);
        mHandler.removeCallbacks(mScanRunnable);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        getContentResolver().unregisterContentObserver(mDevicesObserver);
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        try {
            JSONArray mInfoArray = new JSONArray(User.get(PhoneHolderListActivity.this).getUserInfo());
            if (UserInfoUtil.getUserType(mInfoArray).equalsIgnoreCase(UserInfoUtil.TYPE_SHIPPER)) {
                showFactoryOutDialog();
            } else if (UserInfoUtil.getUserType(mInfoArray).equalsIgnoreCase(UserInfoUtil.TYPE_TESTER)) {
                showFactoryBoxMemu();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addRelativeLayout:
                startActivity(new Intent(this, AddDeviceActivity.class));
                break;
            case R.id.instructionsRelativeLayout:
                startActivity(new Intent(this, PhoneHolderVoiceListActivity.class));
                break;
        }
    }

    private void upDateView() {
        try {
            // Reads only the rows added by the current username. Columns map onto Device fields as
            // stored: rssi into host, sn into os, release into lock, order_lock into accessPoint
            // and new_online into netOnline.
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=?", new String[]{User.get(this).getUsername()}, null);
            mDevices.clear();
            while (cursor.moveToNext()) {
                Device phoneHolder = new Device();
                phoneHolder.setName(cursor.getString(cursor.getColumnIndex("name")));
                phoneHolder.setJid(cursor.getString(cursor.getColumnIndex("jid")));
                phoneHolder.setOwner(cursor.getInt(cursor.getColumnIndex("owner")) == 1);
                phoneHolder.setOnline(cursor.getInt(cursor.getColumnIndex("online")) == 1);
                phoneHolder.setHost(cursor.getString(cursor.getColumnIndex("rssi")));
                phoneHolder.setModel(cursor.getString(cursor.getColumnIndex("model")));
                phoneHolder.setOs(cursor.getString(cursor.getColumnIndex("sn")));
                phoneHolder.setBattery(Integer.toString(cursor.getInt(cursor.getColumnIndex("battery"))));
                phoneHolder.setShare(cursor.getInt(cursor.getColumnIndex("share")) == 1);
                phoneHolder.setLock(cursor.getInt(cursor.getColumnIndex("release")) == 1);
                phoneHolder.setAccessPoint(cursor.getInt(cursor.getColumnIndex("order_lock")) == 1);
                phoneHolder.setNetOnline(cursor.getInt(cursor.getColumnIndex("new_online")) == 1);
                mDevices.add(phoneHolder);
            }
            cursor.close();
            // With no rows the empty view replaces the list; the instructions view is hidden in
            // both cases.
            if (mDevices.size() > 0) {
                mEmptyLinearLayout.setVisibility(View.GONE);
                mListRelativeLayout.setVisibility(View.VISIBLE);
                mInstructionsRelativeLayout.setVisibility(View.GONE);
            } else {
                mEmptyLinearLayout.setVisibility(View.VISIBLE);
                mListRelativeLayout.setVisibility(View.GONE);
                mInstructionsRelativeLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
    }

    static class ViewHolder {
        ImageView mIconImageView;

        RelativeLayout releaseRelativeLayout;

        TextView mNameTextView;

        RelativeLayout mSettingRelativeLayout;

        RelativeLayout mInfoRelativeLayout;

        RelativeLayout mDeleteRelativeLayout;

        TextView mRssiTextView;

        TextView mSnTextView;

        ImageView mBatteryImageView;

        TextView mBatteryTextView;

    }

    /**
     * Each call shows a new progress dialog and replaces the reference, so disDialog and
     * setDialogMsg only reach the latest one.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * If no dialog has been shown yet the resulting exception is caught and only printed.
     */
    private void disDialog() {
        try {
            mMyProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDialogImage(int res) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(res);
        }
    }

    /**
     * The text is updated only while the dialog is showing, so countdown ticks after it is closed
     * have no effect.
     */
    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.setMessage(msg);
        }
    }


    /**
     * Offers to cancel a device's publication. The right button looks up the device address from
     * the order's serial number and then picks one of three paths: cancel on the server at once,
     * connect over Bluetooth and wait for the cancel broadcast, or show a Bluetooth-off tip.
     */
    private void showMsgDialog(String msg, String title, boolean mIsRightBtnShown, final String id, final JSONObject mOrderJson) {
        mMsgTipDialog = new MsgTipDialog(PhoneHolderListActivity.this, msg, title, "知道了", "取消发布", Color.rgb(0x3e, 0x95, 0xea), mIsRightBtnShown, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String contact) {
                dialog.dismiss();
                // Without an order id the right button only closes the dialog.
                if (id != null) {
                    final String mac = UpDataDeviceNewUtil.getMacToSn(PhoneHolderListActivity.this, mOrderJson.optString("articleequipmentsn"));
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                    // Bluetooth must be present and enabled; otherwise a tip dialog is shown and
                    // closed again after one second.
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        mSupplypubid = id;
                        mReleaseMac = mac;
                        // 先使用物理连接
                        if (isOnline(mac)) {
                            LeProxy.getInstance().send(mac, "rent:true".getBytes(), true);
                            showDialog(getString(R.string.order_details_order_has_cancel_release));
                            cancelReleaseNew(mSupplypubid);
                            return;
                        } else {
                            // On the new app, a device reported online through the network is
                            // cancelled on the server directly unless
                            // IS_XMJ_CONNECTION_TO_BLUETOOTH is set, in which case it falls
                            // through to the Bluetooth path below.
                            if (MyApplication.IS_NEW_APP && isNewOnline(mac)) {
                                if (MyApplication.IS_XMJ_CONNECTION_TO_BLUETOOTH) {
                                    // 可以物理连接，
                                } else {
                                    // 没有连接小虎哥
                                    showDialog(getString(R.string.order_details_order_has_cancel_release));
                                    cancelReleaseNew(mSupplypubid);
                                    return;
                                }
                            }
                        }

                        // From here CANCEL_MAC and the three flags describe the running cancel;
                        // all are reset before the first timer is posted so stale values from a
                        // previous cancel cannot end it early.
                        CANCEL_MAC = mac;
                        mIsScanDevice = false;
                        mIsConnection = false;
                        mIsCalanceRelease = false;
                        DeviceProvider.mIsLoseAram = true;
                        LeProxy.getInstance().disConnectionAllDevice(PhoneHolderListActivity.this);  // 连接小魔夹前，断开连接所有设备
                        FIRST_TIME_OUT = 5;
                        showDialog("正在连接小魔夹");
                        mHandler.postDelayed(mFirstTimeOutRunnable, 1000);
                        // A device still counted as connected is disconnected and connected again
                        // after 3 seconds.
                        if (!LeProxy.getInstance().isConnected(mac)) {
                            if (LeProxy.getInstance().connect(mac, true, false)) {
                                LeProxy.getInstance().setDecode(true);
                            }
                        } else {
                            LeProxy.getInstance().disconnect(mac);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (LeProxy.getInstance().connect(mac, true, false)) {
                                        LeProxy.getInstance().setDecode(true);
                                    }
                                }
                            }, 3000);
                        }
                    } else {
                        showDialog(getString(R.string.add_device_open_bluetooth_tip));
                        setDialogImage(R.drawable.ic_tip_notice_icon);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                            }
                        }, 1000);
                    }
                }
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Confirming deletes every row of the factory device and factory box tables, since both
     * deletes pass no selection.
     */
    private void showClearOutBoxMsgDialog(String msg, String title) {
        mMsgTipDialog = new MsgTipDialog(PhoneHolderListActivity.this, msg, title, "取消", "确定", Color.rgb(0x3e, 0x95, 0xea), true, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String contact) {
                dialog.dismiss();
                getContentResolver().delete(FactoryDeviceMetaData.CONTENT_URI, null, null);
                getContentResolver().delete(FactoryBoxMetaData.CONTENT_URI, null, null);
                Toast.makeText(getApplication(), "清除完成", Toast.LENGTH_SHORT).show();
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Offers to open the unlock screen for a device whose order_lock flag is set.
     */
    private void showRechargeDialog(String msg, final Device phoneHolder) {
        mMsgTipDialog = new MsgTipDialog(PhoneHolderListActivity.this, msg, "消息提示", "前往解锁", Color.rgb(0x3e, 0x95, 0xea), true, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String contact) {
                dialog.dismiss();
                // 前往解锁界面
                Intent intent = new Intent(PhoneHolderListActivity.this, PhoneHolderUnlockActivity.class);
                // Here EXTRA_JID carries the serial number (getOs) and EXTRA_MAC the address
                // (getJid), unlike the other screens opened from this class, where EXTRA_JID
                // carries the address.
                intent.putExtra("com.dortevex.EXTRA_JID", phoneHolder.getOs());
                intent.putExtra("com.dortevex.EXTRA_MAC", phoneHolder.getJid());
                startActivity(intent);
            }
        });
        mMsgTipDialog.show();
    }

    private void showFactoryBoxMemu() {
        ActionSheet mActionSheet = new ActionSheet(this);
        mActionSheet.addMenuItem("包装箱管理", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PhoneHolderListActivity.this, FactoryBoxActivity.class));
            }
        });
        mActionSheet.addMenuItem("清空装箱号", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored account type and sets is_check to false on every box row,
                // since the update passes no selection.
                User.get(PhoneHolderListActivity.this).setAccountType(null);
                ContentValues values = new ContentValues();
                values.put("is_check", false);
                getContentResolver().update(FactoryBoxMetaData.CONTENT_URI, values, null, null);
            }
        });
        mActionSheet.addMenuItem("清空包装箱缓存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearOutBoxMsgDialog("是否清除包装箱数据", "消息提示");
            }
        });
        mActionSheet.addMenuItem("机柜出厂", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PhoneHolderListActivity.this, CabinetOutFactoryActivity.class));
            }
        });
        mActionSheet.addMenuItem("机柜设置", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PhoneHolderListActivity.this, CabinetSwitchUserActivity.class));
            }
        });
        mActionSheet.addMenuItem("导出表格", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The export reads the database and writes a file, so it runs off the UI thread.
                // The dialog is shown here and closed on the UI thread when it is done.
                showDialog("正在导出设备");
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        outExcelFactoryDevice();
                    }
                });
            }
        });
        mActionSheet.show();
    }

    private void showFactoryOutDialog() {
        ActionSheet mActionSheet = new ActionSheet(this);
        mActionSheet.addMenuItem("出厂订单管理", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PhoneHolderListActivity.this, FactoryOutUserActivity.class));
            }
        });
        mActionSheet.show();
    }

    /**
     * true starts a scan and posts mScanRunnable to end the window after SCAN_PERIOD; false
     * removes that runnable and stops the scan. mBluetoothAdapter must already be set, which
     * showMsgDialog does.
     */
    private void scanLeDevice(boolean close) {
        if (close) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mHandler.removeCallbacks(mScanRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Testers always go to a test screen. Other users are routed in order: published devices
        // get the cancel dialog, order-locked devices the unlock dialog, and the rest a control
        // screen chosen by model.
        Device phoneHolder = (Device) adapterView.getAdapter().getItem(i);
        try {
            if (mIsTestUser) {
                Intent intent;
                if (MyApplication.IS_NEW_APP) {
                    intent = new Intent(this, PhoneHolderMS2TestActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_SSID", phoneHolder.getOs());
                } else {
                    intent = new Intent(this, PhoneHolderM4STestActivity.class);
                }
                intent.putExtra("com.dortevex.EXTRA_JID", phoneHolder.getJid());
                startActivity(intent);
            } else {
                if (phoneHolder.isLock()) {
                    JSONObject mOrderJson = getDeviceJsonNew(phoneHolder.getOs());
                    String id = mOrderJson != null ? mOrderJson.optString("supplyid") : null;
                    showMsgDialog("设备已经发布到市场中，不能再连接操作小魔夹，如需操作，请取消发布", "信息提示", true, id, mOrderJson);
                } else {
                    if (phoneHolder.isAccessPoint()) {
                        showRechargeDialog("您好，当前小魔夹已被您私有了，小魔夹功能已锁定", phoneHolder);
                    } else {
                        Intent intent;
                        // Model strings are compared ignoring case; any model other than the three
                        // known ones opens PhoneHolderActivity. A null model throws here, and the
                        // catch below only prints it, so the click does nothing.
                        if (phoneHolder.getModel().equalsIgnoreCase("mrs01")) {
                            intent = new Intent(this, PhoneHolderActivity.class);
                        } else if (phoneHolder.getModel().equalsIgnoreCase("m4s01")) {
                            intent = new Intent(this, PhoneHolderM4SActivity.class);
                        } else if (phoneHolder.getModel().equalsIgnoreCase("m4s02")) {
                            intent = new Intent(this, PhoneHolderMS2Activity.class);
                        } else {
                            intent = new Intent(this, PhoneHolderActivity.class);
                        }
                        intent.putExtra("com.dortevex.EXTRA_JID", phoneHolder.getJid());
                        intent.putExtra("com.dortevex.EXTRA_SSID", phoneHolder.getOs());
                        startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns off auto-connect for the address and deletes its row; the content observer will also
     * redraw, and upDateView is called at once as well.
     */
    private void removeDBDevice(final String mac) {
        disDialog();
        LeProxy.getInstance().setAutoConnect(mac, false);
        getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[]{mac});
        upDateView();
    }

    /**
     * Requests one page of 10 devices of the current user sorted by serial number; the page size
     * matches the divisor of 10 in getPageTotal.
     */
    private void getXMJListNew(String page) {
        try {
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("current", page);
            mJsonObject.put("size", "10");
            mJsonObject.put("sort", "asc");
            JSONObject mConObject = new JSONObject();
            mConObject.put("userid", User.get(this).getUserId());
            mJsonObject.put("entity", mConObject);
            mJsonObject.put("order", "equipmentsn");
            ServiceApi.getXMJListNew(User.get(this).getUserToken(), mJsonObject.toString(), new Callback() {
                // A failed request is ignored; the list and the provider keep their current data
                // and the refresh indicator still closes after its 2 seconds.
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // mToltal is the page count, e.g. total 23 gives 3 pages; a response
                        // without total yields 0 pages and leaves hasList false, so no rows are
                        // deleted afterwards.
                        mToltal = getPageTotal(jsonObject.optInt("total"));
                        JSONArray data = jsonObject.optJSONArray("records");
                        final List<JSONObject> records = new ArrayList<>();
                        final boolean hasList = jsonObject.has("total");
                        if (data != null && data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject mDeviceJson = data.optJSONObject(i);
                                // Every record is passed on to mItems, including ones without a BLE
                                // component. hasServiceExit scans all of them.
                                records.add(mDeviceJson);
                                // Each BLE entry in componentList overwrites macStr, so the last
                                // one wins; its sign is uppercased and given colons to match the
                                // stored jid format. Records without componentList, equipment,
                                // equipmentbind or product throw, and the outer catch then skips
                                // the rest of the page and the UI update.
                                String macStr = null;
                                for (int p = 0; p < mDeviceJson.optJSONArray("componentList").length(); p++) {
                                    if (mDeviceJson.optJSONArray("componentList").optJSONObject(p).optString("type").equalsIgnoreCase("BLE")) {
                                        macStr = BluetoothUtil.addMacColon(mDeviceJson.optJSONArray("componentList").optJSONObject(p).optString("sign").toUpperCase());
                                    }
                                }
                                // Only records with a BLE address are written to the provider; the
                                // rest still reach mItems.
                                if (macStr != null) {
                                    ContentValues values = new ContentValues();
                                    values.put("sn", mDeviceJson.optJSONObject("equipment").optString("sn"));
                                    values.put("product_id", mDeviceJson.optJSONObject("equipment").optString("productid"));
                                    values.put("add_user", User.get(PhoneHolderListActivity.this).getUsername());
                                    values.put("share", false);
                                    values.put("release", false);
                                    // The nickname is used unless it is JSON null or the literal
                                    // text null; then the product name is used.
                                    if (!mDeviceJson.optJSONObject("equipmentbind").isNull("nickname") && !mDeviceJson.optJSONObject("equipmentbind").optString("nickname").equalsIgnoreCase("null")) {
                                        values.put("name", mDeviceJson.optJSONObject("equipmentbind").optString("nickname"));
                                    } else {
                                        values.put("name", mDeviceJson.optJSONObject("product").optString("name"));
                                    }
                                    values.put("order_lock", false);
                                    // The server model m4s is stored as m4s01 and every other
                                    // model as m4s02, the values onItemClick routes on.
                                    if (mDeviceJson.optJSONObject("product").optString("model").equalsIgnoreCase("m4s")) {
                                        values.put("model", "m4s01");
                                    } else {
                                        values.put("model", "m4s02");
                                    }
                                    // An existing row is updated with the server fields only,
                                    // keeping its connection and setting columns; a new row also
                                    // gets the address and default values for every state column.
                                    if (hasExit(macStr)) {
                                        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{macStr});
                                    } else {
                                        values.put("jid", macStr);
                                        values.put("rssi", 0);
                                        values.put("gpsrssi", 0);
                                        values.put("online", false);
                                        values.put("owner", true);
                                        values.put("type", "phoneholder");
                                        values.put("nbrssi", 0);
                                        values.put("oma", "null");
                                        values.put("invot", "0v");
                                        values.put("outcharg", false);
                                        values.put("outway1", false);
                                        values.put("outway2", false);
                                        values.put("outway3", false);
                                        values.put("outgeat", "0V");
                                        values.put("incharg", false);
                                        values.put("allcharge", false);
                                        values.put("infred", false);
                                        values.put("answer", false);
                                        values.put("antilose", false);
                                        values.put("yyenable", false);
                                        values.put("mode", 1);
                                        values.put("flight", false);
                                        values.put("bright", 100);
                                        values.put("lensfreq", 1);
                                        values.put("flymod", false);
                                        values.put("mrserr", 0);
                                        values.put("charg1", false);
                                        values.put("charg2", false);
                                        values.put("atmos", false);
                                        values.put("connection_state", false);
                                        getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
                                    }
                                }
                            }
                        }
                        // Provider writes happen in the callback, but mItems, the deletion pass
                        // and the list are only touched on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mItems.addAll(records);
                                    // upDataDBDevice runs only when the response carried total, so
                                    // a malformed reply cannot delete rows.
                                    if (hasList) {
                                        upDataDBDevice();
                                    }
                                    upDateView();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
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
     * 总页数
     *
     * @param total 总数
     */
    private int getPageTotal(int total) {
        // Rounds up: 23 gives 2 + 1 = 3 pages, 20 gives exactly 2, and 0 gives 0.
        int pageTotal;
        if (total % 10 > 0) {
            pageTotal = total / 10 + 1;
        } else {
            pageTotal = total / 10;
        }
        return pageTotal;
    }

    /**
     * 获取发布列表
     */
    private void getCurrentOrderNew() {
        // Only the first page of 10 published orders is fetched, so getDeviceJsonNew cannot find
        // orders beyond that page.
        try {
            JSONObject postJson = new JSONObject();
            JSONObject conJson = new JSONObject();
            conJson.put("supplieruserid", User.get(this).getUserId());
            postJson.put("current", "1");
            postJson.put("size", "10");
            postJson.put("entity", conJson);
            ServiceApi.getReleaseRecordNew(User.get(this).getUserToken(), postJson.toString(), new Callback() {
                // A failed request leaves mOrderItems as it was.
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        final JSONArray data = jsonObject.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Records are appended rather than replacing the list; callers
                                // clear mOrderItems themselves.
                                if (data != null && data.length() > 0) {
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject mDeviceJson = data.optJSONObject(i);
                                        mOrderItems.add(mDeviceJson);

                                    }
                                }
                            }
                        });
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
     * Removes the device on the server by serial number, then on success sends Bluetooth commands
     * and deletes the local row. The progress dialog shown by the delete confirmation is closed on
     * every outcome.
     */
    private void removeDeviceNew(final String sn, final String mac) {
        Map<String, String> map = new HashMap<>();
        map.put("equipmentsn", sn);
        map.put("userid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());
        ServiceApi.removeXMJNew(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.phoneholder_list_remove_request_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    // The commands are sent only for code 200, on the callback thread; the 80 ms
                    // sleeps space the sends out and block that thread, not the UI.
                    if (json.optInt("code") == 200) {
                        // 断开并删除小魔夹
                        LeProxy.getInstance().send(mac, "rent:true".getBytes(), true);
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
                            // Both 200 and 202 remove the local row; any other code shows the
                            // server message and keeps it.
                            if (json.optInt("code") == 200 || json.optInt("code") == 202) {
                                removeDBDevice(mac);
                            } else {
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.phoneholder_list_remove_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }


    /**
     * Cancels the publication on the server. On success the device's published flag is cleared and
     * orders are reloaded; on a network error, an error code or an unreadable reply, a device
     * still held in CANCEL_MAC is sent the command, disconnected and released, and a toast is
     * shown.
     */
    private void cancelReleaseNew(final String supplypubid) {
        Map<String, String> map = new HashMap<>();
        map.put("supplyid", supplypubid);
        map.put("supplieruserid", User.get(PhoneHolderListActivity.this).getUserId());
        map.put("token", User.get(PhoneHolderListActivity.this).getUserToken());
        ServiceApi.cancelReleaseNew(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        // The command and disconnect are skipped when no Bluetooth cancel is
                        // running, e.g. when the device was online and cancelled directly.
                        if (CANCEL_MAC != null) {
                            DeviceProvider.mIsLoseAram = true;
                            LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                            LeProxy.getInstance().disconnect(CANCEL_MAC);
                            CANCEL_MAC = null;
                        }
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
                            // On success the published flag is cleared for the cancelled device and
                            // the order list is fetched again from page 1.
                            if (json.optInt("code") == 200) {
                                // mReleaseMac is used because the direct paths never set
                                // CANCEL_MAC.
                                UpDataDeviceNewUtil.upDataXMJPublic(PhoneHolderListActivity.this, mReleaseMac, false);
                                mLastPage = 1;
                                CANCEL_MAC = null;
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                mOrderItems.clear();
                                // 新接口获取发布订单列表
                                getCurrentOrderNew();
                            } else {
                                if (CANCEL_MAC != null) {
                                    DeviceProvider.mIsLoseAram = true;
                                    LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                                    LeProxy.getInstance().disconnect(CANCEL_MAC);
                                    CANCEL_MAC = null;
                                }
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (CANCEL_MAC != null) {
                                DeviceProvider.mIsLoseAram = true;
                                LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                                LeProxy.getInstance().disconnect(CANCEL_MAC);
                                CANCEL_MAC = null;
                            }
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            Toast.makeText(getApplication(), R.string.order_details_order_cancel_release_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }


    /**
     * 判断数据库中是否已存在该设备，存在返回true
     */
    private boolean hasExit(String mac) {
        boolean isExit = false;
        // Existence is decided by the first row matching the exact address string.
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
        isExit = cursor.moveToFirst();
        cursor.close();
        return isExit;
    }

    /**
     * Builds mOldDevices from the current user's rows, leaving shared devices out so the later
     * deletion pass never removes them.
     */
    private void getOldDevice() {
        try {
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=?", new String[]{User.get(this).getUsername()}, null);
            mOldDevices.clear();
            while (cursor.moveToNext()) {
                boolean isShare;
                if (cursor.getInt(cursor.getColumnIndex("share")) == 1) {
                    isShare = true;
                } else {
                    isShare = false;
                }
                Device phoneHolder = new Device();
                phoneHolder.setName(cursor.getString(cursor.getColumnIndex("name")));
                phoneHolder.setJid(cursor.getString(cursor.getColumnIndex("jid")));
                phoneHolder.setOwner(cursor.getInt(cursor.getColumnIndex("owner")) == 1);
                phoneHolder.setOnline(cursor.getInt(cursor.getColumnIndex("online")) == 1);
                phoneHolder.setHost(cursor.getString(cursor.getColumnIndex("rssi")));
                phoneHolder.setModel(cursor.getString(cursor.getColumnIndex("model")));
                phoneHolder.setOs(cursor.getString(cursor.getColumnIndex("sn")));
                phoneHolder.setBattery(Integer.toString(cursor.getInt(cursor.getColumnIndex("battery"))));
                phoneHolder.setShare(isShare);
                phoneHolder.setLock(cursor.getInt(cursor.getColumnIndex("release")) == 1);
                if (!isShare) {
                    mOldDevices.add(phoneHolder);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新数据库设备是否存在
     */
    private void upDataDBDevice() {
        try {
            List<String> upData = new ArrayList<>();
            upData.clear();
            // Server data exists. Stale rows are only looked for when the whole list fits on one
            // page and there was a snapshot; with two or more pages nothing is deleted, as mItems
            // then holds only the pages loaded so far. Example: snapshot A and B, server page
            // holds only A, so B is deleted.
            if (mToltal > 0 || mItems.size() > 0) {
                if (mToltal == 1 && mOldDevices.size() > 0) {
                    for (int i = 0; i < mOldDevices.size(); i++) {
                        if (!hasServiceExit(mOldDevices.get(i).getJid())) {
                            upData.add(mOldDevices.get(i).getJid());
                        }
                    }
                }
            } else {
                // If the server reports no devices at all, every non-shared row of the current
                // user is deleted.
                Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=?", new String[]{User.get(this).getUsername()}, null);
                while (cursor.moveToNext()) {
                    String mac = cursor.getString(cursor.getColumnIndex("jid"));
                    boolean isShare;
                    if (cursor.getInt(cursor.getColumnIndex("share")) == 1) {
                        isShare = true;
                    } else {
                        isShare = false;
                    }
                    if (!isShare) {
                        upData.add(mac);
                    }
                }
                cursor.close();
            }
            // Each stale device is disconnected before its row is deleted.
            if (upData.size() > 0) {
                for (int i = 0; i < upData.size(); i++) {
                    LeProxy.getInstance().disconnect(upData.get(i));
                    getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[]{upData.get(i)});
                }
                upData.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据接口返回的设备列表判断是否存在
     */
    private boolean hasServiceExit(String mac) {
        // Scans the BLE address of every loaded record; the comparison is exact and
        // case-sensitive, which works because getXMJListNew stores jid in the same uppercase colon
        // form.
        boolean isExit = false;
        if (mItems.size() > 0) {
            for (int i = 0; i < mItems.size(); i++) {
                String macStr = null;
                // As in getXMJListNew, the last BLE entry of a record decides its address; a
                // record without componentList throws and the caller's catch ends the deletion
                // pass.
                for (int p = 0; p < mItems.get(i).optJSONArray("componentList").length(); p++) {
                    if (mItems.get(i).optJSONArray("componentList").optJSONObject(p).optString("type").equalsIgnoreCase("BLE")) {
                        macStr = BluetoothUtil.addMacColon(mItems.get(i).optJSONArray("componentList").optJSONObject(p).optString("sign").toUpperCase());
                    }
                }
                if (macStr != null && macStr.equals(mac)) {
                    isExit = true;
                    break;
                }
            }
        }
        return isExit;
    }

    /**
     * Returns the first order whose articleequipmentsn equals the serial number ignoring case, or
     * null. A missing key or a null sn throws, is caught and printed, and null is returned.
     */
    private JSONObject getDeviceJsonNew(String sn) {
        JSONObject mOrderJson = null;
        try {
            if (mOrderItems.size() > 0) {
                for (int i = 0; i < mOrderItems.size(); i++) {
                    String modelStr = mOrderItems.get(i).getString("articleequipmentsn");
                    if (modelStr != null && sn.equalsIgnoreCase(modelStr)) {
                        mOrderJson = mOrderItems.get(i);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mOrderJson;
    }

    /**
     * False for a null address or when no row exists; otherwise reflects the online column of the
     * first matching row.
     */
    private boolean isOnline(String mac) {
        boolean isOnline = false;
        if (mac != null) {
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
            if (cursor.moveToFirst()) {
                isOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;
            }
            cursor.close();
        }
        return isOnline;
    }

    /**
     * Same lookup as isOnline but reads new_online, the network online flag.
     */
    private boolean isNewOnline(String mac) {
        boolean isOnline = false;
        if (mac != null) {
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
            if (cursor.moveToFirst()) {
                isOnline = cursor.getInt(cursor.getColumnIndex("new_online")) == 1;
            }
            cursor.close();
        }
        return isOnline;
    }

    /**
     * Runs on a background thread: it writes every factory device row to a spreadsheet under the
     * XMJ folder of external storage, named by today's date, then closes the progress dialog on
     * the UI thread.
     */
    private void outExcelFactoryDevice() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/XMJ";
        File appdir = new File(path);
        if (!appdir.exists()) {
            appdir.mkdirs();
        }
        String date = "/" + mFormat.format(System.currentTimeMillis()) + "装箱出库表" + ".xls";
        String sheetName = mFormat.format(System.currentTimeMillis()) + "装箱出库表";
        String[] title = {"SN", "MAC", "装箱SN", "装箱箱号", "装箱人", "装箱时间"};
        List<FactoryDevice> devices = new ArrayList<>();
        // The query has no selection, so every factory device row is exported.
        Cursor cursor = getContentResolver().query(FactoryDeviceMetaData.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            FactoryDevice device = new FactoryDevice();
            device.setSn(cursor.getString(cursor.getColumnIndex("sn")));
            device.setJid(cursor.getString(cursor.getColumnIndex("jid")));
            device.setOutSN(cursor.getString(cursor.getColumnIndex("out_sn")));
            device.setOutName(cursor.getString(cursor.getColumnIndex("out_name")));
            device.setOutTime(cursor.getString(cursor.getColumnIndex("out_time")));
            device.setOutNum(cursor.getString(cursor.getColumnIndex("out_num")));
            devices.add(device);
        }
        cursor.close();
        String filePath = path + date;
        ExcelUtil.initExcel(filePath, title, sheetName);
        ExcelUtil.writeObjListToExcel(devices, filePath, this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        });
    }
}
