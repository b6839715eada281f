/*
 * Shows the signed-in user's released devices as a paged, pull-to-refresh list and lets the user
 * cancel a release. MyApplication.IS_NEW_APP picks between the old and new server APIs, row
 * layouts and JSON field names wherever the two differ. Page loads append to mItems on the main
 * thread, and mRequestSeq drops answers from page-1 loads that a later reload has replaced. A
 * cancel either calls the cancel API at once when the device is reported online, or first reaches
 * the device over Bluetooth through LeProxy. In that case mLocalReceiver steps mConnectionLevel
 * through a mac, password, con, user and ower exchange, while mHandler runs the connect timeout,
 * scan countdown and resend timers. The static mConnectionMac and CANCEL_MAC decide which receiver
 * acts on device broadcasts, and each path ends in cancelRelease or cancelReleaseNew, which reload
 * page 1 on success.
 */
package com.dortevex.xmj.release;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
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
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.util.BlowfishUtils;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.util.UpDataDeviceNewUtil;
import com.dortevex.xmj.util.UpDataDeviceUtil;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我发布的小魔夹界面
 */
public class ReleaseListActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_MAC_CODE = 880;
    private LinearLayout mListLinearLayout, mEmptyLinearLayout;
    private PullToRefreshListView mListView;
    private RelativeLayout mAddRelativeLayout;
    /**
     * Rows of the list as raw server JSON objects. Every change happens on the main thread: in UI
     * callbacks, onResume, or inside runOnUiThread blocks. Each change is followed by
     * notifyDataSetChanged, because the adapter reads this list directly.
     */
    private List<JSONObject> mItems = new ArrayList<>();
    /**
     * Created when the activity is constructed on the main thread, so its runnables run there.
     * Every timer in this class (first timeout, scan period, search countdown, resend loop,
     * delayed reconnects) is posted here, which lets onDestroy clear them all with one call.
     */
    private Handler mHandler = new Handler();
    /**
     * mToltal is the page count from getPageTotal for the latest answer. mLastPage is the highest
     * page requested so far. Pull-up loads the next page only while mLastPage < mToltal, and a
     * failed load of that page moves mLastPage back by one.
     */
    private int mToltal, mLastPage;
    // Raised with every page-1 request, so answers to requests made before it are dropped.
    private int mRequestSeq;
    /**
     * Server id of the release the user chose to cancel. It is taken from "supplyid" in new mode
     * and from "supplypubid" in old mode. It is read later by timers and receivers when they
     * finally call the cancel API.
     */
    private String mSupplypubid;
    /**
     * Public and static, so other screens can check it. It is set only in new-app mode and cleared
     * in onDestroy.
     */
    public static boolean IS_RELEASE_LIST_OPEN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.has_release_title);
        // Both layouts must contain the ids looked up below with the same view types, because the
        // casts do not depend on the mode.
        if (MyApplication.IS_NEW_APP){
            IS_RELEASE_LIST_OPEN = true;
            setContentView(R.layout.activity_new_release_list);
        }else {
            setContentView(R.layout.activity_release_list);
        }
        mListLinearLayout = (LinearLayout) findViewById(R.id.listLinearLayout);
        mEmptyLinearLayout = (LinearLayout) findViewById(R.id.emptyLinearLayout);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mAddRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);
        // mAdapter is a field initialiser, so it already exists when onCreate runs.
        mListView.setAdapter(mAdapter);
        // BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page.
        // onRefresh tells them apart by the current mode.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        // Paging is reset and the list emptied before the request. The page-1
                        // answer is then appended to an empty list instead of to the old rows.
                        mLastPage = 1;
                        mItems.clear();
                        mAdapter.notifyDataSetChanged();
                        if (MyApplication.IS_NEW_APP){
                            getReleaseDevicesNew("1");
                        }else {
                            getReleaseDevices("1");
                        }
                        // The refresh indicator is closed after a fixed 2 s whether or not the
                        // answer has arrived. The request callbacks never close it themselves.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_END:
                        // With mToltal 3 and mLastPage 3 nothing is requested, but the indicator
                        // is still closed after 2 s. With mLastPage 1, it becomes 2 and page "2"
                        // is requested.
                        if (mLastPage < mToltal) {
                            mLastPage++;
                            if (MyApplication.IS_NEW_APP){
                                getReleaseDevicesNew(Integer.toString(mLastPage));
                            }else {
                                getReleaseDevices(Integer.toString(mLastPage));
                            }
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    default:
                        break;
                }
            }
        });
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // The label shown while pulling follows the current mode: the pull label at the
                // top and the "last" label at the bottom.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                    default:
                        break;
                }
            }
        });

        // The statics may still hold addresses from an earlier instance of this screen. Clearing
        // them makes both receivers ignore device events until the user starts a cancel here.
        mConnectionMac = null;
        CANCEL_MAC = null;
        mAddRelativeLayout.setOnClickListener(this);
        // Device events from LeProxy come through the local broadcast manager. CANCEL_RELEASE
        // comes as a normal broadcast. Both registrations are undone in onDestroy, so each
        // receiver lives exactly as long as the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        IntentFilter filter = new IntentFilter();
        filter.addAction(DeviceProvider.CANCEL_RELEASE);
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground, including the first, reloads page 1 and clears both
        // connection statics. From then on, mLocalReceiver and mReceiver ignore broadcasts from
        // any connection started before.
        mItems.clear();
        mAdapter.notifyDataSetChanged();
        mLastPage = 1;
        mConnectionMac = null;
        CANCEL_MAC = null;
        if (MyApplication.IS_NEW_APP){
            getReleaseDevicesNew("1");
        }else {
            getReleaseDevices("1");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Besides the open flag, teardown closes the confirm dialog, clears both statics and
        // resets DeviceProvider.mIsLoseAram to false.
        IS_RELEASE_LIST_OPEN = false;
        if (mMsgTipDialog != null) {
            mMsgTipDialog.dismiss();
        }
        mConnectionMac = null;
        CANCEL_MAC = null;
        DeviceProvider.mIsLoseAram = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        unregisterReceiver(mReceiver);
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.removeCallbacks(mUpDataSatusRunnable);
        // removeCallbacksAndMessages(null) also removes the anonymous delayed reconnects,
        // mFirstTimeOutRunnable, mScanRunnable, mSendMsgRunnable and any pending delayed dismiss.
        mHandler.removeCallbacksAndMessages(null);
        // mBluetoothAdapter is set only after the user confirms a cancel. Without that, no scan
        // can have been started.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        disDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addRelativeLayout:
                if (ReleaseActivity.IS_OPEN_RELEASE) {
                    finish();
                } else {
                    try {
                        Intent intent = new Intent();
                        String host = getString(R.string.xmpp_host);
                        String url = "iot://" + host;
                        intent.setDataAndType(Uri.parse(url), "application/release");
                        intent.setPackage(getPackageName());
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取发布记录
     *
     * @param page
     */
    private void getReleaseDevices(final String page) {
        // Only page-1 requests get a new sequence number. Later pages reuse the current one, so a
        // load-more answer is kept unless a reload has started since.
        if ("1".equals(page)) {
            mRequestSeq++;
        }
        final int seq = mRequestSeq;
        Map<String, String> map = new HashMap<>();
        map.put("supplyuserid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());
        map.put("limit", "10");
        map.put("page", page);
        map.put("status", "pub");
        ServiceApi.getReleaseRecord(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The rollback applies only if this request is still current and page is
                        // the one mLastPage moved to. Example: a pull-up makes mLastPage 3, and
                        // the request for "3" fails, so mLastPage goes back to 2 and the next
                        // pull-up asks for page 3 again.
                        if (seq == mRequestSeq && mLastPage > 1 && Integer.toString(mLastPage).equals(page)) {
                            mLastPage--;
                        }
                        Toast.makeText(getApplication(), "获取发布记录失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on the OkHttp callback thread. A body that is
                    // not JSON goes to the catch below, which only prints it, so neither the list
                    // nor mLastPage changes.
                    JSONObject json = new JSONObject(response.body().string());
                    // The old API reports the item count as "totalCount" and the rows as "result".
                    // optInt gives 0 when the count is missing, which makes zero pages.
                    mToltal = getPageTotal(json.optInt("totalCount"));
                    JSONArray array = json.optJSONArray("result");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A newer page-1 request was made after this one, and the list was
                            // cleared for it, so these rows are dropped.
                            if (seq != mRequestSeq) {
                                return;
                            }
                            // Rows are appended. Page 1 always starts from a list cleared by the
                            // caller, so the list ends up holding all pages loaded so far in
                            // order.
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    mItems.add(array.optJSONObject(i));
                                }
                            }
                            // The empty panel and the list panel are switched on the total row
                            // count, not on the size of this page.
                            if (mItems.size() > 0) {
                                mEmptyLinearLayout.setVisibility(View.GONE);
                                mListLinearLayout.setVisibility(View.VISIBLE);
                            } else {
                                mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                mListLinearLayout.setVisibility(View.GONE);
                            }
                            mAdapter.notifyDataSetChanged();
                            // In old mode only, an empty list after a load shows a toast and
                            // closes the screen one second later.
                            if (mItems.size() == 0) {
                                Toast.makeText(getApplication(), "暂无发布小魔夹", Toast.LENGTH_SHORT).show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 1000);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取发布记录 新
     *
     * @param page
     */
    private void getReleaseDevicesNew(final String page) {
        // Same sequence rule as getReleaseDevices: only page "1" starts a new generation.
        if ("1".equals(page)) {
            mRequestSeq++;
        }
        final int seq = mRequestSeq;
        try {
            // The new API takes a JSON body of page number "current", page size "size" 10, and an
            // "entity" holding the user id. The token is passed separately.
            JSONObject jsonObject = new JSONObject();
            JSONObject json0 = new JSONObject();
            json0.put("supplieruserid", User.get(this).getUserId());
            jsonObject.put("current", page);
            jsonObject.put("size", "10");
            jsonObject.put("entity", json0);
            ServiceApi.getReleaseRecordNew(User.get(this).getUserToken(), jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (seq == mRequestSeq && mLastPage > 1 && Integer.toString(mLastPage).equals(page)) {
                                mLastPage--;
                            }
                            Toast.makeText(getApplication(), "获取发布记录失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        // The new API names the count "total" and the rows "records". The same
                        // ten-per-page rule turns the count into mToltal.
                        mToltal = getPageTotal(json.optInt("total"));
                        JSONArray array = json.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stale answers from before the latest page-1 request are ignored
                                // here as well.
                                if (seq != mRequestSeq) {
                                    return;
                                }
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject json2 = array.optJSONObject(i);
                                        mItems.add(json2);
                                    }
                                }
                                // Unlike old mode, an empty result here only shows the empty panel
                                // and does not close the screen.
                                if (mItems.size() > 0) {
                                    mEmptyLinearLayout.setVisibility(View.GONE);
                                    mListLinearLayout.setVisibility(View.VISIBLE);
                                } else {
                                    mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                    mListLinearLayout.setVisibility(View.GONE);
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
     * 获取总页数
     *
     * @param totalCount
     * @return
     */
    private int getPageTotal(int totalCount) {
        int page = totalCount / 10;
        int remainder = totalCount % 10;
        if (remainder > 0) {
            page++;
        }
        return page;
    }

    /**
     * Row positions are the indices in mItems, and getItemId returns the position itself.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            // Rows are recycled. A new row view looks up its children once and keeps them in a
            // ViewHolder stored as the view's tag.
            if (convertView == null) {
                mHolder = new ViewHolder();
                if (MyApplication.IS_NEW_APP){
                    convertView = getLayoutInflater().inflate(R.layout.item_new_release_list, null);
                }else {
                    convertView = getLayoutInflater().inflate(R.layout.item_release_list, null);
                }
                mHolder.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
                mHolder.cityTextView = (TextView) convertView.findViewById(R.id.cityTextView);
                mHolder.batteryTextView = (TextView) convertView.findViewById(R.id.batteryTextView);
                mHolder.batteryImageView = (ImageView) convertView.findViewById(R.id.batteryImageView);
                mHolder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
                mHolder.redEnvelopesLinearLayout = (LinearLayout) convertView.findViewById(R.id.redEnvelopesLinearLayout);
                mHolder.redEnvelopesTextView = (TextView) convertView.findViewById(R.id.redEnvelopesTextView);
                mHolder.cancelRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.cancelRelativeLayout);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            JSONObject json = mItems.get(position);
            // New mode shows the product name with the serial in brackets, the address and the
            // formatted release date. The battery is fixed at 100. The red-envelope block is
            // hidden when "redenvelopeamount" is missing or JSON null, because isNull is true for
            // both.
            if (MyApplication.IS_NEW_APP){
                mHolder.snTextView.setText(json.optString("productname") + "(" + json.optString("articleequipmentsn") + ")");
                mHolder.cityTextView.setText(json.optString("address"));
                mHolder.timeTextView.setText(TimeUtil.dealDateFormat(json.optString("releasedate")));
                mHolder.batteryTextView.setText("" + 100);
                mHolder.batteryImageView.setImageLevel(100);
                if (json.isNull("redenvelopeamount")){
                    mHolder.redEnvelopesLinearLayout.setVisibility(View.GONE);
                }else {
                    mHolder.redEnvelopesLinearLayout.setVisibility(View.VISIBLE);
                    mHolder.redEnvelopesTextView.setText(json.optString("redenvelopeamount"));
                }
            }else {
                // Old mode shows the serial and the province and city separated by a tab.
                // "batterypower" becomes 0 when missing, and the same value drives both the text
                // and the image level.
                mHolder.snTextView.setText(json.optString("phoneholdersn"));
                mHolder.cityTextView.setText(json.optString("provincename") + "\t" + json.optString("cityname"));
                int battery = json.optInt("batterypower");
                mHolder.batteryTextView.setText(battery + "");
                mHolder.batteryImageView.setImageLevel(battery);
            }
            // The row's JSON travels as the cancel button's tag, so the single shared listener
            // knows which release was tapped.
            mHolder.cancelRelativeLayout.setTag(json);
            mHolder.cancelRelativeLayout.setOnClickListener(onCancelClickListener);
            return convertView;
        }
    };

    /**
     * mPassword is the device password from the server, sent when the device answers code 400.
     * mMac is the colon-formatted address that LeProxy calls use and that mLocalReceiver compares
     * incoming addresses against.
     */
    private String mPassword;
    private String mMac;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * CANCEL_MAC holds the address of a device known in the local device table. mReceiver acts on
     * CANCEL_RELEASE only for that address, and the cancel callbacks use it to send rent:true and
     * disconnect.
     */
    public static String CANCEL_MAC;
    /**
     * mLocalReceiver ignores every device event while this is null. It is set only on the path for
     * a device missing from the local table, and cleared when that attempt ends.
     */
    public static String mConnectionMac;
    private MsgTipDialog mMsgTipDialog;
    /**
     * Handshake stage. 0 means connecting, 1 means mac sent after service discovery, 2 password
     * sent, 3 con:con sent, 4 user sent, and 5 the ower reply has been handled. Each reply
     * advances the stage only from the expected previous stage. mFirstTimeOutRunnable treats any
     * value of 1 or more as a started handshake.
     */
    private int mConnectionLevel;
    private View.OnClickListener onCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final JSONObject json = (JSONObject) v.getTag();
            final String mac, sn;
            // New mode takes the serial from the row and looks up the MAC locally by serial. Old
            // mode takes the MAC from the row, upper-cased and with colons inserted.
            if (MyApplication.IS_NEW_APP){
                mSupplypubid = json.optString("supplyid");
                sn = json.optString("articleequipmentsn");
                mac = UpDataDeviceNewUtil.getMacToSn(ReleaseListActivity.this, sn);
            }else {
                mSupplypubid = json.optString("supplypubid");
                mac = BluetoothUtil.addMacColon(json.optString("phoneholdermac").toUpperCase());
                sn = json.optString("phoneholdersn");
            }
            // The confirm dialog's text is built from the tip string and the serial. The left
            // button only dismisses it, and the right button starts the cancel.
            mMsgTipDialog = new MsgTipDialog(ReleaseListActivity.this, String.format(getString(R.string.order_details_order_cancel_release_tip), sn), "取消发布", true, new MsgTipDialog.DialogClickListener() {
                @Override
                public void onLeftBtnClick(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onRightBtnClick(Dialog dialog, String result) {
                    dialog.dismiss();
                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                    // With no adapter or Bluetooth switched off, a notice is shown for one second
                    // and nothing else happens.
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
                    }
                    // The local device table is keyed by jid, which here is the MAC. A device not
                    // in the table is reached through server data. A device that is in the table
                    // goes either straight to the API, if it is marked online, or to a direct
                    // Bluetooth connect.
                    if (!isXMJExit(mac)) {
                        // This path lets mLocalReceiver drive the handshake through
                        // mConnectionMac. Other LeProxy connections are dropped first. The
                        // password must come from the server before connecting, so the connect
                        // itself starts in the info request's callback.
                        mConnectionMac = mac;
                        CANCEL_MAC = null;
                        mMac = mac;
                        mIsScanDevice = false;
                        mIsConnection = false;
                        DeviceProvider.mIsLoseAram = true;
                        LeProxy.getInstance().disConnectionAllDevice(ReleaseListActivity.this);
                        showDialog("正在连接小魔夹");
                        if (MyApplication.IS_NEW_APP){
                            getDeviceInfoOnSn(sn);
                        }else {
                            getXMJInfoOnWexin(sn);
                        }
                    } else {
                        // An online device needs no Bluetooth. CANCEL_MAC is still set so that, on
                        // success, the cancel callback can see the device is online and show the
                        // message dialog instead of reloading at once.
                        if (isOnline(mac)) {
                            CANCEL_MAC = mac;
                            mConnectionMac = null;
                            mMac = CANCEL_MAC;
                            setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
                            if (MyApplication.IS_NEW_APP){
                                cancelReleaseNew(mSupplypubid);
                            }else {
                                cancelRelease(mSupplypubid);
                            }

                        } else {
                            // In new mode, a device marked new_online in the table is also
                            // cancelled directly. CANCEL_MAC is not set for it, so the success
                            // path reloads page 1 at once.
                            if (MyApplication.IS_NEW_APP){
                                if(isNewOnline(mac)){
                                    setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
                                    cancelReleaseNew(mSupplypubid);
                                    return;
                                }
                            }
                            // Here mConnectionMac stays null, so mLocalReceiver does not run the
                            // handshake. The cancel finishes when mReceiver gets CANCEL_RELEASE
                            // for CANCEL_MAC, or when the scan countdown runs out.
                            CANCEL_MAC = mac;
                            mConnectionMac = null;
                            mMac = CANCEL_MAC;
                            mIsScanDevice = false;
                            mIsConnection = false;
                            DeviceProvider.mIsLoseAram = true;
                            LeProxy.getInstance().disConnectionAllDevice(ReleaseListActivity.this);
                            showDialog("正在连接小魔夹");
                            // mFirstTimeOutRunnable first runs after 1 s with FIRST_TIME_OUT at 5.
                            // It counts 5 down to 0 over five more runs, so the handshake check
                            // comes about 6 s after the connect starts.
                            mConnectionLevel = 0;
                            FIRST_TIME_OUT = 5;
                            mHandler.postDelayed(mFirstTimeOutRunnable, 1000);
                            // An address already connected is disconnected and connected again 3 s
                            // later. The handshake in mLocalReceiver starts from the
                            // services-discovered event of a new connection. setDecode is called
                            // only when connect returns true.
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
                }
            });
            mMsgTipDialog.show();
        }
    };

    /**
     * 查询连接设备的信息,微信
     */
    private void getXMJInfoOnWexin(String sn) {
        // Old-mode lookup of the device by serial. Each failure path dismisses the progress
        // dialog, clears mConnectionMac so later device events are ignored, and removes the search
        // countdown.
        Map<String, String> map = new HashMap<>();
        map.put("sn", sn);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getXMJInfo(map, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        mConnectionMac = null;
                        mHandler.removeCallbacks(mTimeoutRunnable);
                        Toast.makeText(getApplication(), "搜索失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int code = jsonObject.optInt("code");
                                if (code == 200) {
                                    // A missing "record" object makes optString throw. The inner
                                    // catch then handles it like a non-200 code.
                                    JSONObject record = jsonObject.optJSONObject("record");
                                    String password = record.optString("password");
                                    mPassword = password;
                                    // The password is stored before connecting, because the
                                    // device's code 400 answer during the handshake sends it
                                    // straight away.
                                    mConnectionLevel = 0;
                                    FIRST_TIME_OUT = 5;
                                    mHandler.postDelayed(mFirstTimeOutRunnable, 1000);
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
                                } else {
                                    disDialog();
                                    mConnectionMac = null;
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    Toast.makeText(getApplication(), "搜索失败，请重试", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                disDialog();
                                mConnectionMac = null;
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                Toast.makeText(getApplication(), "搜索失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            mConnectionMac = null;
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 查询连接设备的信息
     */
    private void getDeviceInfoOnSn(String sn) {
        // New-mode lookup by serial. The answer carries a "bluetooth" object with mac and
        // password, and a "fourthgdevice" object whose online flag decides whether Bluetooth is
        // needed.
        Map<String, String> map = new HashMap<>();
        map.put("sn", sn);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getDeviceInfoOnSn(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        mConnectionMac = null;
                        mHandler.removeCallbacks(mTimeoutRunnable);
                        Toast.makeText(getApplication(), "搜索失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (object.optInt("code") == 200) {
                                    // If either object is missing, the calls on it throw. The
                                    // inner catch then dismisses the dialog and shows the retry
                                    // toast.
                                    JSONObject bluetooth = object.optJSONObject("bluetooth");
                                    JSONObject fourthgdevice = object.optJSONObject("fourthgdevice");
                                    String mac = bluetooth.optString("mac").toUpperCase();
                                    String password = bluetooth.optString("password");
                                    // When fourthgdevice reports online, the API cancel runs at
                                    // once and no connection is made. mConnectionMac stays set
                                    // until the cancel callback clears it.
                                    if(fourthgdevice.optBoolean("online")){
                                        cancelReleaseNew(mSupplypubid);
                                    }else{
                                        mPassword = password;
                                        // The server's MAC replaces mMac, so mLocalReceiver now
                                        // matches events against this address, not the one found
                                        // locally by serial.
                                        mMac = BluetoothUtil.addMacColon(mac).toUpperCase();
                                        mConnectionLevel = 0;
                                        FIRST_TIME_OUT = 5;
                                        mHandler.postDelayed(mFirstTimeOutRunnable, 1000);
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
                                } else {
                                    disDialog();
                                    mConnectionMac = null;
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    Toast.makeText(getApplication(), "搜索失败，请重试", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                disDialog();
                                mConnectionMac = null;
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                Toast.makeText(getApplication(), "搜索失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            mConnectionMac = null;
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * If no handshake has started by the end of the first timeout, the attempt switches to
     * scanning. The dialog is replaced by a 30 s search countdown, the direct connection is
     * dropped, and both the scan and mTimeoutRunnable start. If the handshake has started, the
     * runnable just stops.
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
     * Remaining one-second ticks of the first connect timeout. It is reset to 5 before each
     * connect attempt.
     */
    private int FIRST_TIME_OUT;
    /**
     * Length of one scan window in ms. After each window mScanRunnable either stops scanning or
     * starts another window.
     */
    private final int SCAN_PERIOD = 5 * 1000;
    /**
     * Set from the device's "bat" reply and capped at 100.
     */
    private int mBattery;
    /**
     * Filled from the device's outway1, outway2 and unlock replies.
     */
    private boolean mIsOutway1, mIsOutway2, mUnLock = true;

    /**
     * Runs on a Bluetooth thread for every advertisement found. Only the target address, compared
     * without case, counts. The scan flags are set and the scan stopped here, and the connect is
     * done on the UI thread.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mMac.equalsIgnoreCase(device.getAddress())) {
                mIsScanDevice = true;
                mConnectionLevel = 0;
                // mIsConnection true stops mTimeoutRunnable from rewriting the countdown text,
                // while the countdown itself keeps running.
                mIsConnection = true;
                scanLeDevice(false);//停止扫描
                mHandler.removeCallbacks(mScanRunnable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDialogMsg("正在连接小魔夹");
                        // Connects made after a scan get a 10 s LeProxy timeout. A reconnect of an
                        // already connected address waits 5 s here, against 3 s on the other
                        // connect paths.
                        LeProxy.getInstance().setConnectionTimeout(10 * 1000);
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
                            }, 5 * 1000);
                        }
                    }
                });
            }
        }
    };

    /**
     * 扫描周期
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
     * Requires mBluetoothAdapter to be set, which the cancel confirm does before any scan.
     * Disabling also removes the pending window check, so no new window starts afterwards.
     */
    private void scanLeDevice(boolean enable) {
        if (enable) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mHandler.removeCallbacks(mScanRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Resends mSendMsg once a second until a reply removes this runnable or the count runs out.
     * After sendMessage sets the count to 10, the runs send at counts 10 down to 1 and the
     * eleventh run stops, so at most ten sends go out.
     */
    private Runnable mSendMsgRunnable = new Runnable() {
        @Override
        public void run() {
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
    private String mSendMsg;
    private int mSendTimeOut;

    class ViewHolder {
        TextView snTextView, cityTextView, batteryTextView, timeTextView, redEnvelopesTextView;
        ImageView batteryImageView;
        LinearLayout redEnvelopesLinearLayout;
        RelativeLayout cancelRelativeLayout;
    }

    /**
     * True when the local device table has a row whose jid equals the given MAC. Each lookup
     * helper closes its cursor before returning.
     */
    private boolean isXMJExit(String jid) {
        boolean isSuccess = false;
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[]{jid}, null);
        if (cursor.moveToFirst()) {
            isSuccess = true;
        }
        cursor.close();
        return isSuccess;
    }

    /**
     * A null jid gives false without a query. Otherwise the first matching row's new_online column
     * must equal 1.
     */
    private boolean isNewOnline(String jid) {
        boolean isSuccess = false;
        if (jid != null) {
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                    new String[]{jid}, null);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex("new_online")) == 1) {
                    isSuccess = true;
                }
            }
            cursor.close();
        }
        return isSuccess;
    }

    /**
     * Same rule as isNewOnline, but on the online column.
     */
    private boolean isOnline(String jid) {
        boolean isSuccess = false;
        if (jid != null) {
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                    new String[]{jid}, null);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex("online")) == 1) {
                    isSuccess = true;
                }
            }
            cursor.close();
        }

        return isSuccess;
    }

    /**
     * Requires both the MAC and the current username in add_user to match one row.
     */
    private boolean hasUserExit(String jid) {
        boolean isSuccess = false;
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=? and add_user=?",
                new String[]{jid, User.get(this).getUsername()}, null);
        if (cursor.moveToFirst()) {
            isSuccess = true;
        }
        cursor.close();
        return isSuccess;
    }

    /**
     * 发送我的用户名
     */
    private void sendUser(String mac) {
        String msg = "us:" + User.get(this).getUsername();
        if (hasShareDevice(mac)) {
            if (isBalanceUser(mac)) {
                msg = "us:public";
            } else {
                msg = "us:credit";
            }
        }
        sendMessage(msg);//发送用户
    }

    /**
     * True only when the first row for this MAC has pay_type 1.
     */
    private boolean isBalanceUser(String jid) {
        boolean isSuccess = false;
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[]{jid}, null);
        if (cursor.moveToFirst()) {
            int pay_type = cursor.getInt(cursor.getColumnIndex("pay_type"));
            if (pay_type == 1) {
                isSuccess = true;
            }
        }
        cursor.close();
        return isSuccess;
    }

    /**
     * Reads order_start_time as a ms count and sends the seconds left until that start plus
     * 432000000 ms. Example: if that sum lies 90000 ms ahead, spanTime is -90000, spanTime / 1000
     * is -90, and "sptm:90" is sent. A sum already past, or less than 1000 ms ahead (integer
     * division gives 0), sends "sptm:0". A zero, missing or non-numeric start sends nothing, and
     * parse errors are only printed.
     */
    private void sendOrderLastTime(String jid) {
        try {
            String order_start_time = null;
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                    new String[]{jid}, null);
            if (cursor.moveToFirst()) {
                order_start_time = cursor.getString(cursor.getColumnIndex("order_start_time"));
            }
            cursor.close();
            if (order_start_time != null) {
                if (Long.valueOf(order_start_time) > 0) {
                    long spanTime = System.currentTimeMillis() - (Long.valueOf(order_start_time) + 432000000L);
                    if (spanTime / 1000 < 0) {
                        // This is a single direct write, unlike sendMessage, so it is not resent.
                        LeProxy.getInstance().send(jid, ("sptm:" + Math.abs(spanTime / 1000)).getBytes(), true);
                    } else {
                        LeProxy.getInstance().send(jid, ("sptm:0").getBytes(), true);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否分享
     *
     * @param jid
     * @return
     */
    private boolean hasShareDevice(String jid) {
        boolean isSuccess = false;
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[]{jid}, null);
        if (cursor.moveToFirst()) {
            int isShare = cursor.getInt(cursor.getColumnIndex("share"));
            if (isShare == 1) {
                isSuccess = true;
            }
        }
        cursor.close();
        return isSuccess;
    }

    /**
     * 发送解锁离开小魔夹
     *
     * @param jid
     */
    private void sendUnlock(String jid) {
        try {
            Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                    new String[]{jid}, null);
            if (cursor.moveToFirst()) {
                boolean isPay = cursor.getInt(cursor.getColumnIndex("release")) == 1;
                if (!isPay) {
                    LeProxy.getInstance().send(jid, ("unlock:true").getBytes(), true);
                } else {
                    LeProxy.getInstance().send(jid, ("unlock:" + !isUnLock(jid)).getBytes(), true);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isUnLock(String jid) {
        boolean isSuccess = false;
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[]{jid}, null);
        if (cursor.moveToFirst()) {
            int order_lock = cursor.getInt(cursor.getColumnIndex("order_lock"));
            if (order_lock == 1) {
                isSuccess = true;
            }
        }
        cursor.close();
        return isSuccess;
    }

    /**
     * Seconds left in the scan countdown. mFirstTimeOutRunnable sets it to 30 before scanning
     * starts.
     */
    private int TIME_OUT = 30;

    /**
     * 搜索超时倒计时
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            TIME_OUT--;
            if (TIME_OUT < 0) {//超时，下位机连接失败
                // Setting mIsScanDevice makes the next mScanRunnable run stop the scan instead of
                // starting another window.
                mIsScanDevice = true;
                disDialog();
                mHandler.removeCallbacks(mSendMsgRunnable);
                mHandler.removeCallbacks(this);
                mConnectionMac = null;
                CANCEL_MAC = null;
                LeProxy.getInstance().send(mMac, "rent:true".getBytes(), true);
                LeProxy.getInstance().disconnect(mMac);
                setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
                if (MyApplication.IS_NEW_APP){
                    cancelReleaseNew(mSupplypubid);
                }else {
                    cancelRelease(mSupplypubid);
                }
            } else {
                mHandler.postDelayed(this, 1000);
                // The countdown text is updated only until the scan finds the device.
                if (!mIsConnection) {
                    setDialogMsg("正在搜索小魔夹" + TIME_OUT);
                }
            }
        }
    };

    /**
     * 取消发布
     */
    private final Runnable mUpDataSatusRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mTimeoutRunnable);
            setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
            if (MyApplication.IS_NEW_APP){
                cancelReleaseNew(mSupplypubid);
            }else {
                cancelRelease(mSupplypubid);
            }

        }
    };

    /**
     * mIsConnection is true once the scan has found the target. mIsAuto lets the first disconnect
     * after an error, timeout or earlier handled disconnect pass, and tears down on the next one.
     * mDmTime and mFlTime keep the device's dm and fl replies.
     */
    private boolean mIsConnection;
    private boolean mIsScanDevice, mIsAuto, mIsBreak, mIsOwnerShow;
    private String mDmTime = "0", mFlTime = "0";

    /**
     * 发送小魔夹命令
     */
    private void sendMessage(String msg) {
        mSendMsg = msg;
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.postDelayed(mSendMsgRunnable, 10);
    }

    private boolean mIsOnline;
    /**
     * Acts only while mConnectionMac is set and only for events whose address matches mMac,
     * ignoring case. The LeProxy action is mapped to a status. Data replies (0) move the handshake
     * forward, and services discovered (5) starts it.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            int status = -1;
            if (mConnectionMac == null) {
                return;
            }
            if (!address.equalsIgnoreCase(mMac)) {
                return;
            }
            switch (intent.getAction()) {
                case ".LeProxy.ACTION_GATT_CONNECTED":
                    status = 1;
                    break;
                case ".LeProxy.ACTION_GATT_DISCONNECTED":
                    status = 2;
                    break;
                case ".LeProxy.ACTION_CONNECT_ERROR":
                    status = 3;
                    break;
                case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                    status = 4;
                    break;
                case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                    status = 5;
                    break;
                case ".LeProxy.ACTION_DATA_AVAILABLE":
                    status = 0;
                    break;
                default:
                    break;
            }
            switch (status) {
                case 0:
                    try {
                        // Device replies are text of the form "type:value" split on ':'. A reply
                        // without a value, or a value that is not a number where one is parsed,
                        // throws. The catch then stops the resend loop.
                        byte[] data = intent.getByteArrayExtra(".LeProxy.EXTRA_DATA");
                        String dataStr = new String(data);
                        String[] strings = dataStr.split(":");
                        String type = strings[0];
                        int lockCode = -1;
                        switch (type) {
                            case "con":
                                lockCode = 1;
                                break;
                            case "ower":
                                lockCode = 2;
                                break;
                            case "remove":
                                lockCode = 3;
                                break;
                            case "code":
                                lockCode = 0;
                                break;
                            case "ver":
                                lockCode = 4;
                                break;
                            case "bat":
                                lockCode = 5;
                                break;
                            case "rssi":
                                lockCode = 6;
                                break;
                            case "fl":
                                lockCode = 7;
                                break;
                            case "dm":
                                lockCode = 8;
                                break;
                            case "unlock":
                                lockCode = 9;
                                break;
                            case "outway1":
                                lockCode = 10;
                                break;
                            case "outway2":
                                lockCode = 11;
                                break;
                            default:
                                break;
                        }
                        // The level checks make the handshake advance only once. The device may
                        // answer each resent copy of a message, and later duplicates find the
                        // level already moved on.
                        switch (lockCode) {
                            case 0:
                                int backCode = Integer.valueOf(strings[1]);
                                switch (backCode) {
                                    // Code 200 while the password is pending (level 2) means it
                                    // was accepted. The next step sends con:con and moves to level
                                    // 3.
                                    case 200:
                                        if (mConnectionLevel == 2) {
                                            mConnectionLevel = 3;
                                            sendMessage("con:con");
                                        }
                                        break;
                                    // 201 and 401 end the attempt: resending and the countdown
                                    // stop, mConnectionMac is cleared so later events are ignored,
                                    // and the password-error or MAC-error toast is shown.
                                    case 201:
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        mHandler.removeCallbacks(mTimeoutRunnable);
                                        mConnectionMac = null;
                                        disDialog();
                                        Toast.makeText(getApplication(), R.string.add_device_pwd_error, Toast.LENGTH_SHORT).show();
                                        break;
                                    // Code 400 after the MAC was sent (level 1) asks for the
                                    // password. It is decrypted with BlowfishUtils first when
                                    // MyApplication.IS_DECODE_PWD is set, and sent raw otherwise.
                                    case 400:
                                        if (mConnectionLevel == 1) {
                                            mConnectionLevel = 2;
                                            String pwdMsg = "pwd:" + mPassword;
                                            if (MyApplication.IS_DECODE_PWD) {
                                                String pwd = BlowfishUtils.getDecodePwd("BLOWFISH_KEY_PLACEHOLDER", mPassword);//解密密码
                                                pwdMsg = "pwd:" + pwd;
                                            }
                                            sendMessage(pwdMsg);//发送密码
                                        }
                                        break;
                                    case 401:
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        mHandler.removeCallbacks(mTimeoutRunnable);
                                        mConnectionMac = null;
                                        disDialog();
                                        Toast.makeText(getApplication(), R.string.add_device_mac_error, Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // The con reply at level 3 triggers the user message. The broadcast's
                            // address is passed, which matches mMac apart from letter case.
                            case 1:
                                if (mConnectionLevel == 3) {
                                    mConnectionLevel = 4;
                                    sendUser(address);
                                }
                                break;
                            // The ower reply stops resending in every case, but only at level 4
                            // does it finish the handshake. The search countdown is stopped, and
                            // the unlock state, current time and remaining time are written
                            // directly 80 ms apart, blocking the main thread about 240 ms in
                            // total. Then sync:mrs goes through the resend loop, and the cancel
                            // API follows 2 s later.
                            case 2:
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                Boolean.valueOf(strings[1]);//返回是否主人
                                if (mConnectionLevel == 4) {
                                    mConnectionLevel = 5;
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    sendUnlock(address);//发送是否可锁
                                    SystemClock.sleep(80);
                                    String time = TimeUtil.getCurrentTimeStr();
                                    LeProxy.getInstance().send(address, ("tm:" + time).getBytes(), true);
                                    SystemClock.sleep(80);
                                    sendOrderLastTime(address);//单人结束时间
                                    SystemClock.sleep(80);
                                    sendMessage("sync:mrs");
                                    mHandler.postDelayed(mUpDataSatusRunnable, 2 * 1000);
                                }
                                break;
                            // The version reply is stored through UpDataDeviceUtil under the MAC
                            // without colons, and resending stops.
                            case 4:
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                UpDataDeviceUtil.upDataXMJVersion(ReleaseListActivity.this,
                                        BluetoothUtil.deleteMacColon(address), strings[1]);
                                break;
                            // A battery reply also stops the search countdown, and values over 100
                            // are stored as 100.
                            case 5:
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                mIsOnline = true;
                                mBattery = Integer.valueOf(strings[1]);
                                if (mBattery > 100) {
                                    mBattery = 100;
                                }
                                break;
                            case 6:
                                mIsOnline = true;
                                break;
                            case 7:
                                mFlTime = strings[1];
                                break;
                            case 8:
                                mDmTime = strings[1];
                                break;
                            case 9:
                                mUnLock = Boolean.valueOf(strings[1]);
                                break;
                            case 10:
                                mIsOutway1 = Boolean.valueOf(strings[1]);
                                break;
                            case 11:
                                mIsOutway2 = Boolean.valueOf(strings[1]);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.removeCallbacks(mSendMsgRunnable);
                    }
                    break;
                case 1:
                    break;
                // The first disconnect seen with mIsAuto false only sets the flag. A later one,
                // with mIsAuto true, dismisses the dialog, stops the countdown and turns off
                // LeProxy auto-connect for the address.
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
                // Connect errors and timeouts reset mIsAuto, so the disconnect that follows them
                // is only recorded.
                case 3:
                case 4:
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mIsAuto = false;
                    break;
                // Service discovery starts the handshake at level 1 by sending this phone-side
                // copy of the MAC without colons. The device's code reply then decides the next
                // step.
                case 5:
                    setDialogMsg("正在验证设备");
                    mConnectionLevel = 1;
                    String mac = "mac:" + BluetoothUtil.deleteMacColon(mMac);
                    sendMessage(mac);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered for the normal CANCEL_RELEASE broadcast and acts only on the address in
     * CANCEL_MAC. The search countdown stops, and the cancel API for the current mode is called
     * one second later.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(DeviceProvider.CANCEL_RELEASE)) {
                String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
                if (CANCEL_MAC == null) {
                    return;
                }
                if (!CANCEL_MAC.equalsIgnoreCase(address)) {
                    return;
                }
                mHandler.removeCallbacks(mTimeoutRunnable);
                setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MyApplication.IS_NEW_APP){
                            cancelReleaseNew(mSupplypubid);
                        }else {
                            cancelRelease(mSupplypubid);
                        }
                    }
                }, 1000);
            }
        }
    };

    /**
     * 取消发布
     */
    private void cancelRelease(String supplyPubId) {
        Map<String, String> map = new HashMap<>();
        map.put("supplypubid", supplyPubId);
        map.put("supplyuserid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());
        ServiceApi.cancelRelease(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        if (mConnectionMac != null) {
                            mConnectionMac = null;
                            DeviceProvider.mIsLoseAram = true;
                            LeProxy.getInstance().send(mMac, "rent:true".getBytes(), true);
                            LeProxy.getInstance().disconnect(mMac);
                        }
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
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200) {
                                // On success, a device reached through mConnectionMac is released
                                // with rent:true and disconnected, with mIsLoseAram set back to
                                // false.
                                if (mConnectionMac != null) {
                                    mConnectionMac = null;
                                    DeviceProvider.mIsLoseAram = false;
                                    LeProxy.getInstance().send(mMac, "rent:true".getBytes(), true);
                                    LeProxy.getInstance().disconnect(mMac);
                                }
                                if (CANCEL_MAC != null) {
                                    // If the device in CANCEL_MAC is marked online, the reload
                                    // waits for the message dialog, whose buttons reload page 1.
                                    // Otherwise page 1 is reloaded at once and a success toast
                                    // shown.
                                    if(isOnline(CANCEL_MAC)){
                                        CANCEL_MAC = null;
                                        showMsgDialog("取消发布成功，如需使用小魔夹请进入操作界面连接小魔夹即可");
                                        return;
                                    }
                                }
                                mItems.clear();
                                mAdapter.notifyDataSetChanged();
                                mLastPage = 1;
                                getReleaseDevices("1");
                                Toast.makeText(getApplication(), R.string.order_details_order_cancel_release_success, Toast.LENGTH_SHORT).show();

                            } else {
                                if (mConnectionMac != null) {
                                    mConnectionMac = null;
                                    DeviceProvider.mIsLoseAram = true;
                                    LeProxy.getInstance().send(mMac, "rent:true".getBytes(), true);
                                    LeProxy.getInstance().disconnect(mMac);
                                }
                                if (CANCEL_MAC != null) {
                                    DeviceProvider.mIsLoseAram = true;
                                    LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                                    LeProxy.getInstance().disconnect(CANCEL_MAC);
                                    CANCEL_MAC = null;
                                }
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                // A non-200 answer shows the server's own "message" text.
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
                            if (mConnectionMac != null) {
                                mConnectionMac = null;
                                DeviceProvider.mIsLoseAram = true;
                                LeProxy.getInstance().send(mMac, "rent:true".getBytes(), true);
                                LeProxy.getInstance().disconnect(mMac);
                            }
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
     * 取消发布 新
     */
    private void cancelReleaseNew(String supplyId) {
        Map<String, String> map = new HashMap<>();
        map.put("supplyid", supplyId);
        map.put("supplieruserid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());
        ServiceApi.cancelReleaseNew(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        if (mConnectionMac != null) {
                            mConnectionMac = null;
                            DeviceProvider.mIsLoseAram = true;
                            LeProxy.getInstance().send(mMac, "rent:true".getBytes(), true);
                            LeProxy.getInstance().disconnect(mMac);
                        }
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
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200) {
                                if (mConnectionMac != null) {
                                    mConnectionMac = null;
                                    DeviceProvider.mIsLoseAram = false;
                                    LeProxy.getInstance().send(mMac, "rent:true".getBytes(), true);
                                    LeProxy.getInstance().disconnect(mMac);
                                }
                                if (CANCEL_MAC != null) {
                                    if(isOnline(CANCEL_MAC)){
                                        CANCEL_MAC = null;
                                        showMsgDialog("取消发布成功，如需使用小魔夹请进入操作界面连接小魔夹即可");
                                        return;
                                    }
                                }
                                mItems.clear();
                                mAdapter.notifyDataSetChanged();
                                mLastPage = 1;
                                getReleaseDevicesNew("1");
                                Toast.makeText(getApplication(), R.string.order_details_order_cancel_release_success, Toast.LENGTH_SHORT).show();

                            } else {
                                if (mConnectionMac != null) {
                                    mConnectionMac = null;
                                    DeviceProvider.mIsLoseAram = true;
                                    LeProxy.getInstance().send(mMac, "rent:true".getBytes(), true);
                                    LeProxy.getInstance().disconnect(mMac);
                                }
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
                            if (mConnectionMac != null) {
                                mConnectionMac = null;
                                DeviceProvider.mIsLoseAram = true;
                                LeProxy.getInstance().send(mMac, "rent:true".getBytes(), true);
                                LeProxy.getInstance().disconnect(mMac);
                            }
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
     * mMyProgressDialog points at the most recently shown progress dialog. setDialogMsg,
     * setDialogImage and disDialog act only on that one.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Does nothing when no dialog is showing, so message updates after disDialog have no effect.
     */
    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Needs only a created dialog, not a showing one. It is used with showDialog for the
     * Bluetooth-off notice and the connect-failure notice.
     */
    private void setDialogImage(int iconId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(iconId);
        }
    }

    /**
     * Dismisses the current progress dialog one second later through mHandler, so onDestroy
     * cancels it if it is still pending.
     */
    private void delayedDisDialog() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * Exceptions from dismiss are caught and printed, so callers in every failure path can call
     * this whether or not a dialog is up.
     */
    private void disDialog() {
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both buttons dismiss the dialog and reload page 1 for the current mode, so the list
     * refreshes only after the user answers.
     */
    private void showMsgDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
                mItems.clear();
                mAdapter.notifyDataSetChanged();
                mLastPage = 1;
                if (MyApplication.IS_NEW_APP){
                    getReleaseDevicesNew("1");
                }else {
                    getReleaseDevices("1");
                }
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String result) {
                dialog.dismiss();
                mItems.clear();
                mAdapter.notifyDataSetChanged();
                mLastPage = 1;
                if (MyApplication.IS_NEW_APP){
                    getReleaseDevicesNew("1");
                }else {
                    getReleaseDevices("1");
                }
            }
        }, msg);
        mMsgTipDialog.show();
    }

    private MyProgressDialog mMyProgressDialog;

    /**
     * Holds the LeProxy actions that mLocalReceiver turns into statuses. An action not listed here
     * never reaches its switch.
     */
    private IntentFilter makeFilter() {
        final IntentFilter intentFilter = new IntentFilter();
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
