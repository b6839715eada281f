/*
 * Lists the signed-in user's rental orders ten per page for one of two product types, and lets
 * open orders be released, have a release cancelled, be reported or be evaluated. getNewOrderList
 * posts a paged query. On the UI thread each answer marks its records with ORDER_RENTING, appends
 * them to mOrderList and copies that list into OderAdapter, whose getView picks a row layout by
 * mOrderType and that flag. Cancelling a release either calls cancelReleaseNew at once or first
 * reaches the device over Bluetooth through LeProxy. That Bluetooth path shares CANCEL_MAC,
 * mSupplypubid and several flags among the click listener, two one-second countdowns, the LE scan
 * callback and the broadcast receiver.
 */
package com.dortevex.xmj.order;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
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
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.fault.ReportFailureActivity;
import com.dortevex.xmj.release.ReleaseActivity;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.ImageLoaderUtil;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.util.UpDataDeviceNewUtil;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.OrderProblemDialog;
import com.dortevex.xmj.widget.UmbrellaProblemDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the list's item click listener and as the click listener for the selector overlay and
 * its two order-type rows, which onClick tells apart by view id.
 */
public class NewOrderListActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener{

    /**
     * Address of the device whose release is being cancelled over Bluetooth; null when no such
     * attempt is under way. The receiver and the scan callback compare incoming addresses with it
     * case-insensitively, and cancelReleaseNew sends rent:true and disconnects only while it is
     * still set. Being static, it is shared by every instance, which is why onCreate, onResume,
     * onDestroy and the order-data broadcast all reset it.
     */
    public static String CANCEL_MAC;
    /**
     * Highest 1-based page requested so far. A pull from the end raises it before asking, and a
     * failed request for that same page lowers it again.
     */
    private int mLastPage;
    /**
     * Number of pages, from getPageTotal of the last accepted answer's total. It is 0 until an
     * answer arrives, so a pull from the end before then requests nothing.
     */
    private int mToltal;
    // Raised with every page-1 request, so answers to requests made before it are dropped.
    private int mRequestSeq;
    /**
     * Key written into every loaded record: true while the record's closed flag is false or
     * absent, false once it is closed. getView reads it to choose the open or the finished row
     * layout.
     */
    public static String ORDER_RENTING = "orderRenting";
    private JSONObject mCurrentJson;
    private RelativeLayout mListViewRelativeLayout;
    private LinearLayout mOrderNoLinearLayout;
    private RelativeLayout mSelectorRelativeLayout,mInOrderRelativeLayout,mOutOrderRelativeLayout;
    private TextView mInOrderTextView,mOutOrderTextView;
    /**
     * Either 1 or 2. It selects the product model code sent with the query, the row layout, the
     * details and problem screens, and the type extra given to the evaluation screen. Only onClick
     * changes it, and it reloads page 1 when it does.
     */
    private int mOrderType;
    private PullToRefreshListView mListView;
    private OderAdapter mAdapter;
    /**
     * Filled and cleared together with mOrderList, holding the very same record objects.
     */
    private ArrayList<JSONObject> mHistoryList = new ArrayList<JSONObject>();
    /**
     * Accumulates records across pages in arrival order. The adapter receives a copy after each
     * accepted answer, and the receiver reads its first entry.
     */
    private ArrayList<JSONObject> mOrderList = new ArrayList<JSONObject>();
    /**
     * Snapshot of the clock used as the end time of open leases. Their durations move only when
     * mCurrentTimeRunnable or a pull from the start refreshes it, which happens about every ten
     * minutes.
     */
    private long mCurrentTime;
    private Handler mHandler = new Handler();
    /**
     * Same pattern that dealDateFormat outputs, so both strings passed to TimeUtil.getTimeOut for
     * an open order share one format.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private MyProgressDialog mMyProgressDialog;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Supply id of the release record being cancelled, captured when the user confirms. The
     * timeout runnable and the receiver call cancelReleaseNew with it later, after the click
     * handler has returned.
     */
    private String mSupplypubid;
    /**
     * Kept after CANCEL_MAC is cleared. A successful cancel can then still update the local
     * publish flag and choose between a toast and a dialog by the device's online state.
     */
    private String mCancelReleaseMac;
    /**
     * Set when the device reports the cancel, or when the first countdown gives up and starts
     * scanning. mFirstTimeOutRunnable starts a scan only while it is false, so at most one scan
     * starts per attempt.
     */
    private boolean mIsCalanceRelease;
    private MsgTipDialog mMsgTipDialog;
    /**
     * Release records from the single page of ten that getReleaseRecordNew requests.
     * getDeviceSupplypubidNew looks up supply ids here, so a device whose record is not on that
     * page maps to an empty id.
     */
    private ArrayList<JSONObject> mReleaseList = new ArrayList<JSONObject>();
    private OrderProblemDialog mOrderProblemDialog;
    private UmbrellaProblemDialog mUmbrellaProblemDialog;

    /**
     * No orders are requested here: onResume always follows onCreate and makes the first page-1
     * load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        setToolBarTitle(R.string.order_list_title);
        setRightButtonImageAndText(R.drawable.ic_screen_icon,"小魔夹订单");
        mAdapter = new OderAdapter();
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListViewRelativeLayout = (RelativeLayout)findViewById(R.id.listViewRelativeLayout);
        mOrderNoLinearLayout = (LinearLayout)findViewById(R.id.orderNoLinearLayout);
        mSelectorRelativeLayout = (RelativeLayout)findViewById(R.id.selectorRelativeLayout);
        mInOrderRelativeLayout = (RelativeLayout)findViewById(R.id.inOrderRelativeLayout);
        mOutOrderRelativeLayout = (RelativeLayout)findViewById(R.id.outOrderRelativeLayout);
        mInOrderTextView = (TextView)findViewById(R.id.inOrderTextView);
        mOutOrderTextView = (TextView)findViewById(R.id.outOrderTextView);

        mInOrderTextView.setText("小魔夹订单");
        mOutOrderTextView.setText("雨伞订单");

        mListView.setAdapter(mAdapter);

        mSelectorRelativeLayout.setOnClickListener(this);
        mInOrderRelativeLayout.setOnClickListener(this);
        mOutOrderRelativeLayout.setOnClickListener(this);

        mListView.setOnItemClickListener(this);
        // BOTH enables a pull from the start, which reloads page 1, and a pull from the end, which
        // loads the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    // Clearing both lists and resetting mLastPage before asking for page "1" keeps
                    // the precondition of getNewOrderList. Restarting the timer refreshes
                    // mCurrentTime, so open lease durations are recomputed from now.
                    case PULL_FROM_START:
                        mLastPage = 1;
                        mOrderList.clear();
                        mHistoryList.clear();
                        mCurrentJson = null;
                        getNewOrderList("1");
                        mCurrentTime = System.currentTimeMillis();
                        mHandler.removeCallbacks(mCurrentTimeRunnable);
                        mHandler.postDelayed(mCurrentTimeRunnable, 10 * 60 * 1000);
                        // The spinner closes after a fixed two seconds on a fresh Handler, whether
                        // or not the answer has arrived. These posts are not on mHandler, so
                        // onDestroy's removeCallbacksAndMessages does not reach them.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_END:
                        // Example: a total of 25 gives mToltal 3, so successive pulls ask for
                        // pages "2" and "3"; later pulls only close the spinner.
                        if (mLastPage < mToltal) {
                            mLastPage++;
                            getNewOrderList(Integer.toString(mLastPage));
                        }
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
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Swaps the pull label to match the edge being dragged, since the two ends trigger
                // different loads.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                }
            }
        });
        mCurrentJson = null;
        mCurrentTime = System.currentTimeMillis();
        // Removing before posting keeps a single ten-minute tick chain alive, however often this
        // code runs.
        mHandler.removeCallbacks(mCurrentTimeRunnable);
        mHandler.postDelayed(mCurrentTimeRunnable, 10 * 60 * 1000);

        mListViewRelativeLayout.setVisibility(View.VISIBLE);
        mOrderNoLinearLayout.setVisibility(View.GONE);

        // The receiver handles an order-data refresh, the device's cancel-release report and the
        // device-still report. It must stay registered until the matching unregister in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dortevex.xmj.EXTRA_ORDER_DATA");
        intentFilter.addAction(DeviceProvider.CANCEL_RELEASE);
        intentFilter.addAction(DeviceProvider.DEVICE_STILL);
        registerReceiver(mReceiver, intentFilter);

        // Starts on type 1, which matches the right-button label set above.
        mOrderType = 1;
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    /**
     * Each return to the foreground, for example from the details, release or evaluation screens,
     * drops the loaded pages and reloads page 1 and the release records, so state changed
     * elsewhere shows up. CANCEL_MAC is forgotten and the scan countdown stopped as well.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mOrderList.clear();
        mHistoryList.clear();
        mLastPage = 1;
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
        getNewOrderList("1");
        mReleaseList.clear();
        getReleaseRecordNew();
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on mHandler, including both
     * countdowns, the scan restarts and the ten-minute tick. The LE scan is stopped only if a
     * cancel attempt has fetched the adapter. Showing dialogs are dismissed so none outlives the
     * window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        unregisterReceiver(mReceiver);
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }
        if (mOrderProblemDialog != null && mOrderProblemDialog.isShowing()) {
            mOrderProblemDialog.dismiss();
        }
        if (mUmbrellaProblemDialog != null && mUmbrellaProblemDialog.isShowing()) {
            mUmbrellaProblemDialog.dismiss();
        }
    }

    /**
     * Handles the CALL_PHONE request raised by both problem dialogs. Only the first permission's
     * result is checked and the request code is ignored: a grant places the call, and any other
     * result shows a toast asking for the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:000-00000000"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplication(), "请先开启打电话的权限哦", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Toggles the order-type selector overlay; tapping the overlay itself also hides it, in
     * onClick.
     */
    @Override
    protected void onRightButtonClick(View view) {
        super.onRightButtonClick(view);
        if (mSelectorRelativeLayout.getVisibility() == View.GONE) {
            mSelectorRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            mSelectorRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the record through the list view's own adapter rather than mAdapter, so the position
     * is resolved by whichever adapter the list view holds. Any failure, such as a position that
     * holds no record, is only logged.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject jsonObject = (JSONObject) parent.getAdapter().getItem(position);
            if (mOrderType == 1) {
                Intent intent = new Intent(this, NewOrderDetailsActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", jsonObject.toString());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, UmbrellaOrderDetailsActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", jsonObject.toString());
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the overlay background just hides it.
        switch (v.getId()) {
            case R.id.selectorRelativeLayout:
                if (mSelectorRelativeLayout.getVisibility() == View.VISIBLE) {
                    mSelectorRelativeLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.inOrderRelativeLayout:
                // A reload happens only when the type actually changes; choosing the current type
                // again just relabels and hides the overlay. The reset before page "1" keeps
                // getNewOrderList's precondition.
                if (mOrderType != 1) {
                    mOrderType = 1;
                    mOrderList.clear();
                    mHistoryList.clear();
                    mLastPage = 1;
                    getNewOrderList("1");
                }
                setRightButtonImageAndText(R.drawable.ic_screen_icon,"小魔夹订单");
                mSelectorRelativeLayout.setVisibility(View.GONE);
                break;
            case R.id.outOrderRelativeLayout:
                // Same reset for type 2, whose query sends the other model code.
                if (mOrderType != 2) {
                    mOrderType = 2;
                    mOrderList.clear();
                    mHistoryList.clear();
                    mLastPage = 1;
                    getNewOrderList("1");
                }
                setRightButtonImageAndText(R.drawable.ic_screen_icon,"雨伞订单");
                mSelectorRelativeLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Each call shows a new progress dialog and keeps only its reference, so disDialog and
     * setDialogMsg reach only the most recent one.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void disDialog() {
        // Dismissing can throw once the window is gone, for example when a network answer lands
        // after the activity has closed; such errors are only logged.
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDialogImage(int src) {
        // Stops the animated message and shows a static icon; the Bluetooth-off notice uses it.
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(src);
        }
    }

    private void delayedDisDialog() {
        // Closes the current progress dialog one second later on mHandler, so onDestroy cancels it
        // if it is still pending.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    private void setDialogMsg(String msg) {
        // Ignored once the dialog is gone, so a late countdown tick does not touch a dismissed
        // dialog.
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    private void showMsgDialog(String msg) {
        // Plain notice whose two buttons only dismiss it. The reference is kept so onDestroy can
        // close it.
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                dialog.dismiss();
            }
        },msg);
        mMsgTipDialog.show();
    }

    private void showOrderProblemDialog(final JSONObject json) {
        // Choice 1 places a phone call. Choice 2 opens the failure report with EXTRA_TYPE true and
        // the record as JSON. The right button only dismisses.
        mOrderProblemDialog = new OrderProblemDialog(this, new OrderProblemDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog, int position) {
                dialog.dismiss();
                if (position == 1) {
                    // Before API 23 the permission is granted at install, so the call goes
                    // straight out. From 23 on, without the permission, the request is made and
                    // onRequestPermissionsResult places the call if the user grants it.
                    if (Build.VERSION.SDK_INT >= 23
                            && ActivityCompat.checkSelfPermission(NewOrderListActivity.this, Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(NewOrderListActivity.this, Manifest.permission.CALL_PHONE)) {
                            ActivityCompat.requestPermissions(NewOrderListActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        } else {
                            ActivityCompat.requestPermissions(NewOrderListActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        }
                        return;
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:000-00000000"));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (position == 2) {
                    Intent intent = new Intent(NewOrderListActivity.this, ReportFailureActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_TYPE", true);
                    intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", json.toString());
                    startActivity(intent);
                }
            }

            @Override
            public void onRightBtnClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        mOrderProblemDialog.show();
    }

    private void showUmbrellaProblemDialog(final JSONObject json) {
        // Same choices and permission flow as showOrderProblemDialog, built on the umbrella dialog
        // for type 2 records.
        mUmbrellaProblemDialog = new UmbrellaProblemDialog(this, new UmbrellaProblemDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog, int position) {
                dialog.dismiss();
                if (position == 1) {
                    if (Build.VERSION.SDK_INT >= 23
                            && ActivityCompat.checkSelfPermission(NewOrderListActivity.this, Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(NewOrderListActivity.this, Manifest.permission.CALL_PHONE)) {
                            ActivityCompat.requestPermissions(NewOrderListActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        } else {
                            ActivityCompat.requestPermissions(NewOrderListActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        }
                        return;
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:000-00000000"));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (position == 2) {
                    Intent intent = new Intent(NewOrderListActivity.this, ReportFailureActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_TYPE", true);
                    intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", json.toString());
                    startActivity(intent);
                }
            }

            @Override
            public void onRightBtnClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        mUmbrellaProblemDialog.show();
    }

    /**
     * Appends one page of orders to mOrderList and mHistoryList. Callers clear both lists and
     * reset mLastPage before asking for page "1"; otherwise records are duplicated. A network
     * failure leaves the list unchanged and gives back the page it asked for.
     */
    private void getNewOrderList(final String index) {
        // Only a page-1 request starts a new generation; later pages reuse the current one.
        // Example: page "2" is sent under seq 3, then the user pulls from the start and seq
        // becomes 4. When page 2's answer returns, 3 differs from 4, so the answer is dropped.
        if ("1".equals(index)) {
            mRequestSeq++;
        }
        final int seq = mRequestSeq;
        try {
            JSONObject json = new JSONObject();
            JSONObject params = new JSONObject();
            params.put("receiveruserid", User.get(this).getUserId());
            // The model code depends on mOrderType. The request asks for ten records per page,
            // sorted by receivedate, newest first.
            params.put("articleproductmodel", mOrderType == 1 ? "M4S2" : "UM01");
            json.put("current", index);
            json.put("size", "10");
            json.put("sort", "desc");
            json.put("entity", params);
            // The test-user flag is sent as the string "true" or "false".
            json.put("fortest", Boolean.toString(User.get(this).isUserTest()));
            json.put("order", "receivedate");
            // OkHttp runs these callbacks on a background thread. Parsing happens there, and every
            // field change is posted with runOnUiThread, so the seq check and the lists are
            // touched on one thread only.
            ServiceApi.queryNewOrderList(User.get(this).getUserToken(), json.toString(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A later pull from the end asks for the failed page again.
                            if (seq == mRequestSeq && mLastPage > 1 && Integer.toString(mLastPage).equals(index)) {
                                // Example: a request for "3" fails while mLastPage is 3, so it
                                // drops to 2 and the next pull asks for "3" again. A failed page 1
                                // leaves mLastPage at 1.
                                mLastPage--;
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Any read or parse error is only logged and nothing is posted, so the
                        // list keeps what it was showing.
                        String body = response.body().string();
                        JSONObject json = new JSONObject(body);
                        // A missing total reads as 0, which makes mToltal 0 and stops further
                        // pages. A missing records array still lets the page count update.
                        final int total = json.optInt("total");
                        final JSONArray array = json.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stale answers return here, before touching mToltal or the lists.
                                if (seq != mRequestSeq) {
                                    return;
                                }
                                mToltal = getPageTotal(total);
                                // The lists are cleared on the UI thread, so rows are added here.
                                try {
                                    if (array != null && array.length() > 0) {
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.optJSONObject(i);
                                            // optBoolean treats a missing closed flag as false, so
                                            // such records count as open. A null element throws
                                            // here, and the catch below ends the loop while
                                            // keeping the rows added before it.
                                            if (object.optBoolean("closed")) {
                                                object.put(ORDER_RENTING, false);
                                            } else {
                                                object.put(ORDER_RENTING,true);
                                            }
                                            mHistoryList.add(object);
                                            mOrderList.add(object);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The adapter works on its own copy, so clearing mOrderList before
                                // a reload leaves the old rows on screen until the next accepted
                                // answer arrives.
                                mAdapter.setItems(mOrderList);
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
     * Loads the first page of ten release records where the user is the supplier. Parsing runs on
     * the OkHttp thread into a local list, and only the append to mReleaseList is posted to the UI
     * thread. Callers clear mReleaseList first, and a network failure is ignored, leaving it as it
     * was.
     */
    private void getReleaseRecordNew() {
        try {
            JSONObject json = new JSONObject();
            JSONObject params = new JSONObject();
            params.put("supplieruserid", User.get(this).getUserId());
            json.put("current", "1");
            json.put("size", "10");
            json.put("entity", params);
            ServiceApi.getReleaseRecordNew(User.get(this).getUserToken(), json.toString(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String body = response.body().string();
                        JSONObject json = new JSONObject(body);
                        JSONArray array = json.optJSONArray("records");
                        final ArrayList<JSONObject> records = new ArrayList<JSONObject>();
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.optJSONObject(i);
                                records.add(object);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mReleaseList.addAll(records);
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
     * Runs on mHandler, which was created on the main thread, so the runOnUiThread inside runs at
     * once. It refreshes mCurrentTime, redraws the rows so open durations update, and reposts
     * itself every ten minutes until onDestroy clears mHandler.
     */
    private Runnable mCurrentTimeRunnable = new Runnable() {
        @Override
        public void run() {
            mCurrentTime = System.currentTimeMillis();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
            mHandler.postDelayed(this, 10 * 60 * 1000);
        }
    };

    // pages hold 10 records each
    private int getPageTotal(int total) {
        // Example: 25 records give 2 full pages plus 5, so 3; 20 give exactly 2; 0 gives 0. A
        // negative total gives 0 or less, which also stops paging.
        if (total % 10 > 0) {
            return (total / 10) + 1;
        } else {
            return total / 10;
        }
    }

    /**
     * Turns a server timestamp with a zone offset into local "yyyy-MM-dd HH:mm:ss". A value
     * without fractional seconds, such as one ending T08:30:00+08:00, first gets ".00" inserted
     * after the seconds so the SSS pattern matches. The parsed Date goes through its toString form
     * and is parsed back with a UK pattern before formatting, so the result is in the device's
     * default time zone. On any failure, including a null input, the exception's message is
     * returned instead of a date, and rows show that text.
     */
    public static String dealDateFormat(String oldDate){
        String newDate = "";
        try {
            if (!oldDate.contains(".")) {
                oldDate = oldDate.replaceFirst("(T\\d{2}:\\d{2}:\\d{2})", "$1.00");
            }
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");//输入时间格式
            String date1 = format1.parse(oldDate).toString();
            SimpleDateFormat format11 = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.UK);
            Date out = format11.parse(date1);
            SimpleDateFormat format4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            newDate = format4.format(out);
        } catch (Exception e){
            newDate = e.getMessage();
        }
        return newDate;
    }

    /**
     * Holds its own list, refilled only by setItems. notifyAdapter only forwards to
     * notifyDataSetChanged.
     */
    class OderAdapter extends BaseAdapter{

        private ArrayList<JSONObject> items = new ArrayList<>();

        public void setItems(ArrayList<JSONObject> items){
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public void notifyAdapter(){
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return items.get(position);
        }

        /**
         * Positions double as ids, since the records carry no stable id the adapter uses.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows keep whatever the previous record set, so every branch below must set each
         * visibility and text it depends on. The holder saves the findViewById calls when a row is
         * reused.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_new_order_list, null);
                holder = new ViewHolder();
                holder.headPortraitImageView = (ImageView)convertView.findViewById(R.id.headPortraitImageView);
                holder.nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
                holder.star1ImageView = (ImageView)convertView.findViewById(R.id.star1ImageView);
                holder.star2ImageView = (ImageView)convertView.findViewById(R.id.star2ImageView);
                holder.star3ImageView = (ImageView)convertView.findViewById(R.id.star3ImageView);
                holder.star4ImageView = (ImageView)convertView.findViewById(R.id.star4ImageView);
                holder.star5ImageView = (ImageView)convertView.findViewById(R.id.star5ImageView);
                holder.startTimeTipTextView = (TextView)convertView.findViewById(R.id.startTimeTipTextView);
                holder.startTimeTextView = (TextView)convertView.findViewById(R.id.startTimeTextView);
                holder.costLinearLayout = (LinearLayout)convertView.findViewById(R.id.costLinearLayout);
                holder.costTextView = (TextView)convertView.findViewById(R.id.costTextView);
                holder.snTextView = (TextView)convertView.findViewById(R.id.snTextView);
                holder.timeLongTextView = (TextView)convertView.findViewById(R.id.timeLongTextView);
                holder.stateTextView = (TextView)convertView.findViewById(R.id.stateTextView);
                holder.buttonRelative = (RelativeLayout)convertView.findViewById(R.id.buttonRelative);
                holder.buttonTextView = (TextView)convertView.findViewById(R.id.buttonTextView);
                holder.orderTypeRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.orderTypeRelativeLayout);
                holder.orderTypeTextView = (TextView)convertView.findViewById(R.id.orderTypeTextView);
                holder.startTextView = (TextView)convertView.findViewById(R.id.startTextView);
                holder.startLinearLayout = (LinearLayout)convertView.findViewById(R.id.startLinearLayout);
                holder.evaluateRelative = (RelativeLayout)convertView.findViewById(R.id.evaluateRelative);
                holder.addressRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.addressRelativeLayout);
                holder.addressTipTextView = (TextView)convertView.findViewById(R.id.addressTipTextView);
                holder.addressTextView = (TextView)convertView.findViewById(R.id.addressTextView);
                holder.timeRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.timeRelativeLayout);
                holder.timeTipTextView = (TextView)convertView.findViewById(R.id.timeTipTextView);
                holder.couponRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.couponRelativeLayout);
                holder.couponImageView = (ImageView)convertView.findViewById(R.id.couponImageView);
                holder.problemLinearLayout = (LinearLayout)convertView.findViewById(R.id.problemLinearLayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            try {
                JSONObject json = items.get(position);
                // Type 1 rows come in two forms. An open record shows the release and problem
                // controls with a running duration. A closed record shows its cost and a
                // receive-to-deliver duration.
                if (mOrderType == 1) {
                    holder.addressRelativeLayout.setVisibility(View.GONE);
                    holder.timeRelativeLayout.setVisibility(View.VISIBLE);

                    holder.orderTypeRelativeLayout.setBackgroundResource(R.drawable.ic_order_in_icon);
                    holder.orderTypeTextView.setText("小魔夹订单");
                    holder.timeTipTextView.setText(R.string.order_details_lease_time);
                    holder.startTimeTipTextView.setText(R.string.order_list_lease_start_time);
                    if (json.optBoolean(ORDER_RENTING)) {
                        // A record whose holder type is "socket", in any letter case, shows the
                        // cabinet icon, place name and socket number instead of the previous
                        // holder's avatar, nickname and rating.
                        final boolean isType = json.optString("formerholdertype").equalsIgnoreCase("socket");
                        // The released state comes from the local device provider, which is
                        // queried on the UI thread each time the row is bound.
                        final boolean isRelease = getReleaseToSn(json.optString("articleequipmentsn"));
                        holder.costLinearLayout.setVisibility(View.GONE);
                        holder.couponRelativeLayout.setVisibility(View.GONE);
                        holder.buttonRelative.setVisibility(View.VISIBLE);
                        holder.evaluateRelative.setVisibility(View.GONE);
                        holder.problemLinearLayout.setVisibility(View.VISIBLE);
                        holder.startTimeTextView.setText(dealDateFormat(json.optString("receivedate")));

                        // Hands the device sn and its privatizationexpirationdate to
                        // UpDataDeviceNewUtil every time an open row is bound, so scrolling
                        // repeats the call.
                        UpDataDeviceNewUtil.upDataXMJTimeStamp(NewOrderListActivity.this, json.optString("articleequipmentsn"), json.optString("privatizationexpirationdate"));
                        if (isType) {
                            holder.headPortraitImageView.setImageResource(R.drawable.ic_rounded_cabinet_icon);
                            holder.startTextView.setVisibility(View.VISIBLE);
                            holder.startTextView.setText(json.optString("formerholdersocketsn") + "仓口");
                            holder.snTextView.setText(json.optString("articleequipmentsn"));
                            holder.nameTextView.setText(json.optString("formerholderplacename"));
                        } else {
                            holder.snTextView.setText(json.optString("articleequipmentsn"));
                            final String url = json.optString("formeravatarurl");
                            // optString returns "" rather than null for a missing key, so isNull
                            // decides between the loaded avatar and the default icon.
                            if (!json.isNull("formeravatarurl") && url != null) {
                                ImageLoaderUtil.getInstance().disCircularIcon(NewOrderListActivity.this, url, holder.headPortraitImageView);
                            } else {
                                holder.headPortraitImageView.setImageResource(R.drawable.ic_home_user_icon);
                            }
                            // Example: a forwardstar of 3 checks stars one to three and leaves
                            // four and five unchecked; 7 checks all five. A value of 0, or a
                            // missing one, shows the no-evaluation text instead of stars.
                            final boolean isForwardStar = (json.optInt("forwardstar") > 0);
                            final String formerNickName = json.isNull("formernickname") ? "小魔夹MS2" : json.optString("formernickname");
                            holder.nameTextView.setText(formerNickName);
                            if (isForwardStar) {
                                holder.startTextView.setVisibility(View.GONE);
                                holder.startLinearLayout.setVisibility(View.VISIBLE);
                                holder.evaluateRelative.setVisibility(View.GONE);
                                final int assessForward = json.optInt("forwardstar");
                                holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                // All five stars are reset first, so a recycled row cannot keep
                                // checks from an earlier record.
                                if (assessForward > 0) {
                                    holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (assessForward > 1) {
                                    holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (assessForward > 2) {
                                    holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (assessForward > 3) {
                                    holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (assessForward > 4) {
                                    holder.star5ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                            } else {
                                holder.startTextView.setVisibility(View.VISIBLE);
                                holder.startTextView.setText(R.string.order_details_has_no_evaluate);
                                holder.startLinearLayout.setVisibility(View.GONE);
                            }
                        }
                        // The state text and button label follow the local released flag.
                        // mReleaseClickListener reads that flag again on click rather than relying
                        // on this label.
                        if (isRelease) {
                            holder.stateTextView.setText(R.string.order_details_order_state_release);
                            holder.buttonTextView.setText(R.string.order_details_cancel_release);
                        } else {
                            holder.stateTextView.setText(R.string.order_details_order_state_have);
                            holder.buttonTextView.setText(R.string.order_details_release);
                        }
                        // The duration runs from the receive date to the mCurrentTime snapshot,
                        // both in mFormat's pattern, so it moves only when that snapshot is
                        // refreshed.
                        holder.timeLongTextView.setText(TimeUtil.getLeaseTimeText((int) TimeUtil.getTimeOut(dealDateFormat(json.optString("receivedate")), mFormat.format(mCurrentTime))));
                        // The record travels on the view tags, where the shared listeners read it
                        // back.
                        holder.buttonRelative.setTag(json);
                        holder.buttonRelative.setOnClickListener(mReleaseClickListener);
                        holder.problemLinearLayout.setTag(json);
                        holder.problemLinearLayout.setOnClickListener(mProblemClickListener);
                    } else {
                        // Finished type 1 record: a null cost shows "0", the action button is
                        // hidden, and the evaluate area appears only for a non-socket record that
                        // has no forwardstar yet.
                        final boolean isType = json.optString("formerholdertype").equalsIgnoreCase("socket");
                        holder.costLinearLayout.setVisibility(View.VISIBLE);
                        holder.couponRelativeLayout.setVisibility(View.GONE);
                        holder.problemLinearLayout.setVisibility(View.GONE);
                        holder.costTextView.setText(json.isNull("costs") ? "0" : json.optString("costs"));
                        holder.startTimeTextView.setText(dealDateFormat(json.optString("receivedate")));
                        if (isType) {
                            holder.snTextView.setText(json.optString("articleequipmentsn"));
                            holder.nameTextView.setText(json.optString("formerholderplacename"));
                            holder.headPortraitImageView.setImageResource(R.drawable.ic_rounded_cabinet_icon);
                            holder.startTextView.setVisibility(View.VISIBLE);
                            holder.startTextView.setText(json.optString("formerholdersocketsn") + "仓口");
                            holder.evaluateRelative.setVisibility(View.GONE);
                            holder.startLinearLayout.setVisibility(View.GONE);
                        } else {
                            holder.startTextView.setText(R.string.order_details_has_no_evaluate);
                            holder.snTextView.setText(json.optString("articleequipmentsn"));
                            final String formerNickName = json.isNull("formernickname") ? "小魔夹MS2" : json.optString("formernickname");
                            holder.nameTextView.setText(formerNickName);
                            final String url = json.optString("formeravatarurl");
                            if (!json.isNull("formeravatarurl") && url != null) {
                                ImageLoaderUtil.getInstance().disCircularIcon(NewOrderListActivity.this, url, holder.headPortraitImageView);
                            } else {
                                holder.headPortraitImageView.setImageResource(R.drawable.ic_home_user_icon);
                            }
                            final boolean isForwardStar = (json.optInt("forwardstar") > 0);
                            if (isForwardStar) {
                                holder.startTextView.setVisibility(View.GONE);
                                holder.startLinearLayout.setVisibility(View.VISIBLE);
                                holder.evaluateRelative.setVisibility(View.GONE);

                                final int assessForward = json.optInt("forwardstar");
                                holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                if (assessForward > 0) {
                                    holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (assessForward > 1) {
                                    holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (assessForward > 2) {
                                    holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (assessForward > 3) {
                                    holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (assessForward > 4) {
                                    holder.star5ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                            } else {
                                holder.startTextView.setVisibility(View.VISIBLE);
                                holder.evaluateRelative.setVisibility(View.VISIBLE);
                                holder.startLinearLayout.setVisibility(View.GONE);
                            }
                        }
                        holder.buttonRelative.setVisibility(View.GONE);
                        holder.stateTextView.setText(R.string.order_details_order_state_finish);
                        // Finished leases run from the receive date to the deliver date, both
                        // reformatted by dealDateFormat, so the value stays fixed between redraws.
                        holder.timeLongTextView.setText(TimeUtil.getLeaseTimeText((int) TimeUtil.getTimeOut(dealDateFormat(json.optString("receivedate")), dealDateFormat(json.optString("deliverdate")))));
                        holder.evaluateRelative.setTag(json);
                        holder.evaluateRelative.setOnClickListener(mEvaluateClickListener);
                    }
                } else {
                    // Type 2 rows always show the umbrella icon. A null place name shows a fixed
                    // label, and a null socket number leaves that text empty.
                    holder.addressRelativeLayout.setVisibility(View.GONE);
                    holder.timeRelativeLayout.setVisibility(View.VISIBLE);

                    holder.orderTypeRelativeLayout.setBackgroundResource(R.drawable.ic_order_in_icon);
                    holder.orderTypeTextView.setText("雨伞订单");
                    holder.timeTipTextView.setText(R.string.order_details_lease_time);
                    holder.startTimeTipTextView.setText(R.string.order_list_lease_start_time);
                    if (json.optBoolean(ORDER_RENTING)) {
                        // An open umbrella row hides the action button, so the problem control is
                        // its only action.
                        holder.costLinearLayout.setVisibility(View.GONE);
                        holder.couponRelativeLayout.setVisibility(View.GONE);
                        holder.buttonRelative.setVisibility(View.GONE);
                        holder.evaluateRelative.setVisibility(View.GONE);
                        holder.problemLinearLayout.setVisibility(View.VISIBLE);
                        holder.startTimeTextView.setText(dealDateFormat(json.optString("receivedate")));
                        holder.headPortraitImageView.setImageResource(R.drawable.ic_rounded_umbrella_icon);
                        holder.startTextView.setVisibility(View.VISIBLE);
                        if (json.isNull("formerholdersocketsn")) {
                            holder.startTextView.setText("");
                        } else {
                            holder.startTextView.setText(json.optString("formerholdersocketsn") + "仓口");
                        }
                        holder.snTextView.setText(json.optString("articleequipmentsn"));
                        if (json.isNull("formerholderplacename")) {
                            holder.nameTextView.setText("来自个人");
                        } else {
                            holder.nameTextView.setText(json.optString("formerholderplacename"));
                        }

                        holder.stateTextView.setText(R.string.order_details_order_state_have);
                        holder.timeLongTextView.setText(TimeUtil.getLeaseTimeText((int) TimeUtil.getTimeOut(dealDateFormat(json.optString("receivedate")), mFormat.format(mCurrentTime))));
                        holder.buttonRelative.setTag(json);
                        holder.buttonRelative.setOnClickListener(mReleaseClickListener);
                        holder.problemLinearLayout.setTag(json);
                        holder.problemLinearLayout.setOnClickListener(mProblemClickListener);
                    } else {
                        // A finished umbrella row has no evaluate or star area, and shows the same
                        // receive-to-deliver duration as type 1.
                        holder.costLinearLayout.setVisibility(View.VISIBLE);
                        holder.couponRelativeLayout.setVisibility(View.GONE);
                        holder.problemLinearLayout.setVisibility(View.GONE);
                        holder.costTextView.setText(json.isNull("costs") ? "0" : json.optString("costs"));
                        holder.startTimeTextView.setText(dealDateFormat(json.optString("receivedate")));
                        holder.snTextView.setText(json.optString("articleequipmentsn"));
                        if (json.isNull("formerholderplacename")) {
                            holder.nameTextView.setText("来自个人");
                        } else {
                            holder.nameTextView.setText(json.optString("formerholderplacename"));
                        }
                        holder.headPortraitImageView.setImageResource(R.drawable.ic_rounded_umbrella_icon);
                        holder.startTextView.setVisibility(View.VISIBLE);
                        if (json.isNull("formerholdersocketsn")) {
                            holder.startTextView.setText("");
                        } else {
                            holder.startTextView.setText(json.optString("formerholdersocketsn") + "仓口");
                        }
                        holder.evaluateRelative.setVisibility(View.GONE);
                        holder.startLinearLayout.setVisibility(View.GONE);
                        holder.buttonRelative.setVisibility(View.GONE);
                        holder.stateTextView.setText(R.string.order_details_order_state_finish);
                        holder.timeLongTextView.setText(TimeUtil.getLeaseTimeText((int) TimeUtil.getTimeOut(dealDateFormat(json.optString("receivedate")), dealDateFormat(json.optString("deliverdate")))));
                        holder.evaluateRelative.setTag(json);
                        holder.evaluateRelative.setOnClickListener(mEvaluateClickListener);
                    }
                }
            } catch (Exception e) {
                // A binding error is only logged, and the row is returned as far as it was filled,
                // possibly still holding values from its previous record.
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views once per inflation. It is stored as the row's tag and read back
     * in getView.
     */
    class ViewHolder {
        ImageView headPortraitImageView;
        TextView nameTextView;
        ImageView star1ImageView;
        ImageView star2ImageView;
        ImageView star3ImageView;
        ImageView star4ImageView;
        ImageView star5ImageView;
        TextView startTextView;
        TextView startTimeTipTextView;
        TextView startTimeTextView;
        LinearLayout costLinearLayout;
        TextView costTextView;
        LinearLayout startLinearLayout;
        TextView snTextView;
        TextView timeLongTextView;
        TextView stateTextView;
        RelativeLayout buttonRelative;
        TextView buttonTextView;
        RelativeLayout evaluateRelative;
        RelativeLayout orderTypeRelativeLayout;
        TextView orderTypeTextView;
        RelativeLayout addressRelativeLayout;
        TextView addressTipTextView;
        TextView addressTextView;
        RelativeLayout timeRelativeLayout;
        TextView timeTipTextView;
        RelativeLayout couponRelativeLayout;
        ImageView couponImageView;
        LinearLayout problemLinearLayout;
    }

    /**
     * True only when the provider's first row for this sn has release equal to 1; no matching row
     * gives false. The cursor is closed on both paths.
     */
    private boolean getReleaseToSn(String sn) {
        boolean isRelease = false;
        Cursor cursor = this.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "sn=?", new String[]{sn}, null);
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex("release");
            isRelease = (cursor.getInt(index) == 1);
        }
        cursor.close();
        return isRelease;
    }

    /**
     * Reads the new_online column of the row whose jid matches; callers pass the device mac as the
     * jid. A null jid or no matching row gives false.
     */
    private boolean isNewOnline(final String jid){
        boolean online = false;
        if (jid != null) {
            Cursor cursor = this.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
            if (cursor.moveToFirst()) {
                int onlineIndex = cursor.getColumnIndex("new_online");
                online = cursor.getInt(onlineIndex) == 1;
            }
            cursor.close();
        }
        return online;
    }

    /**
     * Scans mReleaseList for the first record whose articleequipmentsn equals sn, ignoring case,
     * and returns its supplyid. An empty list or no match gives "". So does a record lacking
     * articleequipmentsn, since getString throws there and the catch ends the scan.
     */
    private String getDeviceSupplypubidNew(String sn) {
        String supplyid = "";
        try {
            if (mReleaseList.size() > 0) {
                for (int i = 0; i < mReleaseList.size(); i++) {
                    String releaseSn = mReleaseList.get(i).getString("articleequipmentsn");
                    if (releaseSn != null && sn.equalsIgnoreCase(releaseSn)) {
                        return mReleaseList.get(i).optString("supplyid");
                    }
                }
                return supplyid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return supplyid;
    }

    /**
     * A row whose device is marked released asks the user to confirm a cancel; any other row opens
     * ReleaseActivity. The mac comes from UpDataDeviceNewUtil.getMacToSn.
     */
    private View.OnClickListener mReleaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                final JSONObject json = (JSONObject) v.getTag();;
                final String sn = json.optString("articleequipmentsn");
                final String mac = UpDataDeviceNewUtil.getMacToSn(NewOrderListActivity.this, sn);
                if (getReleaseToSn(sn)) {
                    mMsgTipDialog = new MsgTipDialog(NewOrderListActivity.this, String.format(getString(R.string.order_details_order_cancel_release_tip), sn), "取消发布", true,new MsgTipDialog.DialogClickListener() {
                        @Override
                        public void onLeftBtnClick(Dialog dialog) {
                            dialog.dismiss();
                        }

                        // The route depends on local device state. If the device is online by jid,
                        // a fixed command is written to it and the server is called at once. If it
                        // is new_online and the app is not connected over Bluetooth, only the
                        // server is called. Otherwise the device is reached over Bluetooth first,
                        // and the server call waits for its report or for the scan timeout.
                        @Override
                        public void onRightBtnClick(Dialog dialog, String msg) {
                            dialog.dismiss();
                            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            mBluetoothAdapter = bluetoothManager.getAdapter();
                            // If Bluetooth is missing or off, a one-second notice is shown and
                            // nothing is cancelled.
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
                            // The supply id comes from mReleaseList in the new app mode, and from
                            // the row's own supplypubid otherwise.
                            if (MyApplication.IS_NEW_APP) {
                                mSupplypubid = getDeviceSupplypubidNew(sn);
                            } else {
                                mSupplypubid = json.optString("supplypubid");
                            }
                            // In the two direct routes CANCEL_MAC stays null, so
                            // cancelReleaseNew's failure paths send nothing to the device there.
                            mCancelReleaseMac = mac;
                            if (isOnline(mac)) {
                                LeProxy.getInstance().send(mac, "xmjlock:false".getBytes(), true);
                                showDialog(getString(R.string.order_details_order_has_cancel_release));
                                cancelReleaseNew(mSupplypubid);
                            } else if (isNewOnline(mac) && !MyApplication.IS_XMJ_CONNECTION_TO_BLUETOOTH) {
                                showDialog(getString(R.string.order_details_order_has_cancel_release));
                                cancelReleaseNew(mSupplypubid);
                            } else{
                                // Sets up a fresh attempt. CANCEL_MAC marks the target for the
                                // receiver and the scan callback, the flags are cleared, every
                                // LeProxy connection is dropped, and a five-second connect
                                // countdown starts before any scan.
                                CANCEL_MAC = mac;
                                mIsScanDevice = false;
                                mIsConnection = false;
                                mIsCalanceRelease = false;
                                // DeviceProvider.mIsLoseAram is set before the connections below
                                // are dropped; the failure paths and the countdowns set it again
                                // before each of their disconnects.
                                DeviceProvider.mIsLoseAram = true;
                                LeProxy.getInstance().disConnectionAllDevice(NewOrderListActivity.this);
                                FIRST_TIME_OUT = 5;
                                showDialog("正在连接小魔夹");
                                mHandler.postDelayed(mFirstTimeOutRunnable,1000);
                                // An existing link is dropped and remade three seconds later.
                                // setDecode(true) is applied only when connect reports success.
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
                                    }, 3 * 1000);
                                }
                            }
                        }
                    });
                    mMsgTipDialog.show();
                } else {
                    // ReleaseActivity receives the mac as EXTRA_JID and the sn as EXTRA_HOST;
                    // onResume reloads the list when the user comes back.
                    Intent intent = new Intent(NewOrderListActivity.this, ReleaseActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_JID", mac);
                    intent.putExtra("com.dortevex.EXTRA_HOST", sn);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Passes the transfer id, the record as JSON and a display name to the evaluation screen. Type
     * 1 sends EXTRA_TYPE "0" and the former holder's nickname, falling back to the account. Type 2
     * sends "1" and the then-holder's nickname or account.
     */
    private View.OnClickListener mEvaluateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final JSONObject json = (JSONObject)v.getTag();
            final String transferid = json.optString("transferid");
            String holder = "";
            Intent intent = new Intent(NewOrderListActivity.this,OrderEvaluateActivity.class);
            if (mOrderType == 1) {
                intent.putExtra("com.dortevex.EXTRA_TYPE", "0");
                holder = json.optString(json.isNull("formernickname") ? "formeraccount" : "formernickname");
            } else {
                intent.putExtra("com.dortevex.EXTRA_TYPE", "1");
                holder = json.optString(json.isNull("thennickname") ? "thenaccount" : "thennickname");
            }
            intent.putExtra("com.dortevex.EXTRA_ID", transferid);
            intent.putExtra("com.dortevex.EXTRA_NAME", holder);
            intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", json.toString());
            startActivity(intent);
        }
    };

    /**
     * Opens the problem dialog that matches mOrderType for the record on the tapped row.
     */
    private View.OnClickListener mProblemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject json = (JSONObject)v.getTag();
            if (mOrderType == 1) {
                showOrderProblemDialog(json);
            } else {
                showUmbrellaProblemDialog(json);
            }
        }
    };

    /**
     * Asks the server to cancel the release with this supply id. Every outcome dismisses the
     * progress dialog and stops the scan countdown on the UI thread. Only code 200 counts as
     * success. On a network failure, a non-200 code or an unreadable body, a CANCEL_MAC that is
     * still set gets rent:true and a disconnect before being cleared, and the user sees a toast.
     */
    private void cancelReleaseNew(final String supplypubid) {
        Map<String,String> params = new HashMap<>();
        params.put("supplyid",supplypubid);
        params.put("supplieruserid",User.get(this).getUserId());
        params.put("token",User.get(this).getUserToken());
        ServiceApi.cancelReleaseNew(params,new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CANCEL_MAC != null) {
                            DeviceProvider.mIsLoseAram = true;
                            LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                            LeProxy.getInstance().disconnect(CANCEL_MAC);
                            CANCEL_MAC = null;
                        }
                        disDialog();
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
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            // On success the rows are redrawn and the release records reloaded.
                            // mCancelReleaseMac is then passed to
                            // UpDataDeviceNewUtil.upDataXMJPublic with false, and the message
                            // shown depends on whether that device is online.
                            if (json.optInt("code") == 200) {
                                mAdapter.notifyDataSetChanged();;
                                mReleaseList.clear();
                                getReleaseRecordNew();
                                UpDataDeviceNewUtil.upDataXMJPublic(NewOrderListActivity.this, mCancelReleaseMac, false);
                                if (isOnline(mCancelReleaseMac)) {
                                    Toast.makeText(getApplication(), R.string.order_details_order_cancel_release_success, Toast.LENGTH_SHORT).show();
                                } else {
                                    showMsgDialog("取消发布成功，如需使用小魔夹请进入操作界面连接小魔夹即可");
                                }
                                // CANCEL_MAC is cleared once the cancel has succeeded.
                                CANCEL_MAC = null;
                            } else {
                                if (CANCEL_MAC != null) {
                                    DeviceProvider.mIsLoseAram = true;
                                    LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                                    LeProxy.getInstance().disconnect(CANCEL_MAC);
                                    CANCEL_MAC = null;
                                }
                                // Any other code shows the server's message text.
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CANCEL_MAC != null) {
                                DeviceProvider.mIsLoseAram = true;
                                LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                                LeProxy.getInstance().disconnect(CANCEL_MAC);
                                CANCEL_MAC = null;
                            }
                            disDialog();
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            Toast.makeText(getApplication(), R.string.order_details_order_cancel_release_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Seconds left in the scan countdown; reset to 30 each time scanning starts.
     */
    private int TIME_OUT = 30;
    /**
     * Seconds left in the first connect wait; the release listener sets it to 5.
     */
    private int FIRST_TIME_OUT;
    /**
     * mIsScanDevice stops further scan restarts once it is set; mIsConnection hides the countdown
     * text once the device has been seen.
     */
    private boolean mIsScanDevice,mIsConnection;
    /**
     * Length of one scan window, in milliseconds.
     */
    private final int SCAN_PERIOD = 5000;
    /**
     * Fires SCAN_PERIOD after each scan start. While mIsScanDevice is false it starts the scan
     * again and reposts itself, so scanning runs in five-second windows; once it is true, it stops
     * the scan. After the countdown expires, the scan can run up to five more seconds before this
     * stops it.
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
     * Called off the main thread for every advertisement seen. On a match with CANCEL_MAC it stops
     * scanning and removes the scan and countdown runnables. Then, on the UI thread, it connects
     * with a ten-second timeout, or drops an existing link and reconnects five seconds later. The
     * server call then waits for the CANCEL_RELEASE broadcast.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (CANCEL_MAC != null && CANCEL_MAC.equalsIgnoreCase(device.getAddress())) {
                mIsScanDevice = true;
                mIsConnection = true;
                scanLeDevice(false);
                mHandler.removeCallbacks(mScanRunnable);
                mHandler.removeCallbacks(mTimeoutRunnable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDialogMsg("正在连接小魔夹");
                        LeProxy.getInstance().setConnectionTimeout(10 * 1000);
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
                            }, 5 * 1000);
                        }
                    }
                });
            }
        }
    };

    /**
     * First stage of the Bluetooth cancel, ticking once a second down from FIRST_TIME_OUT, so 5
     * gives about six seconds. If no cancel report has arrived by then, it drops the connection
     * attempt, resets TIME_OUT to 30 and starts the scan with its countdown. A report makes the
     * receiver remove this runnable.
     */
    private Runnable mFirstTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (FIRST_TIME_OUT > 0) {
                FIRST_TIME_OUT--;
                mHandler.postDelayed(this, 1000);
            } else {
                if (!mIsCalanceRelease) {
                    disDialog();
                    mIsConnection = false;
                    mIsCalanceRelease = true;
                    DeviceProvider.mIsLoseAram = true;
                    LeProxy.getInstance().disconnect(CANCEL_MAC);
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
     * Second stage: counts TIME_OUT down once a second and shows the remaining seconds until the
     * device is found. From 30 the value goes below zero on the 31st tick, about 31 seconds after
     * scanning began. The device then gets rent:true and a disconnect, CANCEL_MAC is cleared, and
     * the server cancel is sent anyway. Because CANCEL_MAC is cleared first, cancelReleaseNew's
     * failure paths send nothing more to the device.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            TIME_OUT--;
            if (TIME_OUT < 0) {
                mIsScanDevice = true;
                mHandler.removeCallbacks(this);
                LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                LeProxy.getInstance().disconnect(CANCEL_MAC);
                CANCEL_MAC = null;
                setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
                cancelReleaseNew(mSupplypubid);
            } else {
                mHandler.postDelayed(this, 1000);
                if (!mIsConnection) {
                    setDialogMsg("正在搜索小魔夹" + TIME_OUT);
                }
            }
        }
    };

    /**
     * Reads the online column of the row whose jid matches; a null jid or no matching row gives
     * false.
     */
    private boolean isOnline(String jid){
        boolean isOnline = false;
        if (jid != null) {
            Cursor cursor = this.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
            if (cursor.moveToFirst()) {
                int onlineIndex = cursor.getColumnIndex("online");
                isOnline = (cursor.getInt(onlineIndex) == 1);
            }
            cursor.close();
        }
        return isOnline;
    }

    /**
     * Needs mBluetoothAdapter, which the release listener sets before any path that scans.
     * Enabling schedules mScanRunnable for SCAN_PERIOD later and starts scanning. Disabling
     * removes that runnable and stops scanning.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mHandler.removeCallbacks(mScanRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Registered without a handler, so it runs on the main thread and can touch the lists, timers
     * and dialogs directly.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An order-data broadcast reloads page 1 from scratch and forgets any cancel target.
            if (intent.getAction().equalsIgnoreCase("com.dortevex.xmj.EXTRA_ORDER_DATA")) {
                mOrderList.clear();
                mHistoryList.clear();
                mLastPage = 1;
                CANCEL_MAC = null;
                getNewOrderList("1");
            } else if (intent.getAction().equalsIgnoreCase(DeviceProvider.CANCEL_RELEASE)) {
                String addr = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
                // Only the report for the device being cancelled counts. It marks the cancel done,
                // stops both countdowns so no scan starts or times out, and calls the server.
                if (CANCEL_MAC != null && CANCEL_MAC.equalsIgnoreCase(addr)) {
                    mIsCalanceRelease = true;
                    mHandler.removeCallbacks(mFirstTimeOutRunnable);
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
                    cancelReleaseNew(mSupplypubid);
                }
            } else if (intent.getAction().equalsIgnoreCase(DeviceProvider.DEVICE_STILL) && mOrderType == 1 && !mOrderList.isEmpty()) {
                // Applies only to type 1 with orders loaded. Record 0 is the newest loaded order,
                // since the request asks for a descending receivedate sort. Its phoneholdermac is
                // uppercased and given colons by BluetoothUtil.addMacColon, and a matching
                // broadcast address closes this screen.
                String macStr = mOrderList.get(0).optString("phoneholdermac").toUpperCase();
                final String mac = BluetoothUtil.addMacColon(macStr);
                String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
                if (address.equalsIgnoreCase(mac)) {
                    finish();
                }
            }
        }
    };
}
