/*
 * Shows the signed-in user's orders in a pull-to-refresh list that has two modes, chosen from a
 * selector under the toolbar button. Mode 1 lists M4S rental orders fetched by getNewOrderList,
 * and mode 2 lists outgoing transfer orders fetched by getOrderList. Both loaders fetch pages of
 * 10 rows, tag each row with a derived flag, append it to mOrderList and hand a copy to
 * OderAdapter, whose getView picks the row layout from mOrderType and the row's fields.
 * mRequestSeq, mLastPage and mToltal are shared by the loaders and the refresh listener to keep
 * paging consistent and to drop stale answers. A second flow cancels a device's publication:
 * broadcasts, a Bluetooth LE scan, countdown runnables on mHandler and cancelRelease work together
 * through the static CANCEL_MAC and a progress dialog.
 */
package com.dortevex.xmj.order;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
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
import android.widget.Adapter;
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
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.fault.ReportFailureActivity;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.ImageLoaderUtil;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.util.UpDataDeviceNewUtil;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.OrderProblemDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that hosts the list; it is its own listener for row taps and for taps on the mode
 * selector views.
 */
public class OrderListActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Seconds left in the search countdown run by mTimeoutRunnable; mFirstTimeOutRunnable resets
     * it to 30 before starting a search.
     */
    private int TIME_OUT = 30;
    /**
     * Length in milliseconds of one scan window; after it, mScanRunnable either stops the scan or
     * starts another window.
     */
    private final int SCAN_PERIOD = 5000;
    /**
     * Set once the target device has been seen by the scan or the search countdown has run out;
     * mScanRunnable reads it to decide whether to stop scanning.
     */
    private boolean mIsScanDevice;
    private PullToRefreshListView mListView;
    /**
     * Address of the device whose publication is being cancelled, compared case-insensitively with
     * broadcast and scan addresses; null means no cancel is in progress. It is public and static,
     * so it outlives this instance, and it is reset to null in onCreate, onResume, onDestroy and
     * after each cancel outcome.
     */
    public static String CANCEL_MAC;
    private OderAdapter mAdapter;
    /**
     * 1 selects the rental list loaded by getNewOrderList and 2 the outgoing list loaded by
     * getOrderList; getView, onItemClick and the evaluate listener also branch on it.
     */
    private int mOrderType;
    /**
     * Receives the same rows as mOrderList on every load and is cleared together with it.
     */
    private ArrayList<JSONObject> mHistoryList = new ArrayList<>();
    /**
     * Rows gathered across all loaded pages; page-1 reloads clear it first. The adapter holds its
     * own copy, so clearing this list does not empty the screen until the next setItems.
     */
    private ArrayList<JSONObject> mOrderList = new ArrayList<>();
    /**
     * Highest page requested so far, starting at 1; a pull from the end increments it before
     * requesting, and a failed request for that page steps it back.
     */
    private int mLastPage;
    /**
     * Page count from the latest accepted page answer, computed by getPageTotal; a pull from the
     * end loads more only while mLastPage is below it.
     */
    private int mToltal;
    // Raised with every page-1 request, so answers to requests made before it are dropped.
    private int mRequestSeq;
    /**
     * Publication id sent to the server by cancelRelease.
     */
    private String mSupplypubid;
    private RelativeLayout mSelectorRelativeLayout;
    private RelativeLayout mInOrderRelativeLayout;
    private RelativeLayout mOutOrderRelativeLayout;
    private TextView mInOrderTextView;
    private TextView mOutOrderTextView;
    private MsgTipDialog mMsgTipDialog;
    private OrderProblemDialog mOrderProblemDialog;
    private MyProgressDialog mMyProgressDialog;
    /**
     * One handler carries all countdown, scan and clock runnables, so removeCallbacks on it
     * cancels any pending run of a runnable before that runnable is posted again.
     */
    private Handler mHandler = new Handler();
    /**
     * Formats mCurrentTime and the out list's recvtime as local date-time strings; it is used from
     * UI-thread code.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Cleared in onCreate and on each pull-from-start refresh.
     */
    private JSONObject mCurrentJson;
    /**
     * Instant treated as "now" when rental durations are drawn. It is held fixed between
     * refreshes, so every row's duration is measured against the same instant.
     */
    private long mCurrentTime;

    /**
     * Builds the views and listeners, starts the ten-minute clock refresh and registers the
     * broadcast receiver. The first page is not requested here but in onResume, which follows
     * creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        setToolBarTitle(R.string.order_list_title);
        setRightButtonImageAndText(R.drawable.ic_screen_icon, R.string.order_list_me);
        // The adapter is created before setAdapter is called on the list below.
        mAdapter = new OderAdapter();
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListViewRelativeLayout = (RelativeLayout) findViewById(R.id.listViewRelativeLayout);
        mOrderNoLinearLayout = (LinearLayout) findViewById(R.id.orderNoLinearLayout);
        mSelectorRelativeLayout = (RelativeLayout) findViewById(R.id.selectorRelativeLayout);
        mInOrderRelativeLayout = (RelativeLayout) findViewById(R.id.inOrderRelativeLayout);
        mOutOrderRelativeLayout = (RelativeLayout) findViewById(R.id.outOrderRelativeLayout);
        mInOrderTextView = (TextView) findViewById(R.id.inOrderTextView);
        mOutOrderTextView = (TextView) findViewById(R.id.outOrderTextView);
        mInOrderTextView.setText(getString(R.string.order_details_order_in_tip));
        mOutOrderTextView.setText(getString(R.string.order_details_order_out_tip));
        mListView.setAdapter(mAdapter);
        mSelectorRelativeLayout.setOnClickListener(this);
        mInOrderRelativeLayout.setOnClickListener(this);
        mOutOrderRelativeLayout.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        // BOTH allows pulling from the top to reload and from the bottom to load the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        // A pull from the end requests mLastPage + 1 only while pages remain, and a pull from the
        // start resets paging, clears the rows and restarts the clock. For example, with mToltal 3
        // and mLastPage 2, pulling up requests page "3"; with mLastPage already 3, nothing is
        // requested and the indicator just closes.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        if (mLastPage < mToltal) {
                            mLastPage = mLastPage + 1;
                            if (mOrderType == 1) {
                                getNewOrderList(Integer.toString(mLastPage));
                            } else {
                                getOrderList(Integer.toString(mLastPage));
                            }
                        }

                        // The refresh indicator is closed after a fixed two seconds, whether or
                        // not the request has answered by then.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;

                    // Page-1 requests raise mRequestSeq inside the loaders, so any answer still
                    // pending for the old list is dropped.
                    case PULL_FROM_START:
                        // Resetting to page 1 here, as in the other reload paths, keeps mLastPage
                        // in step with the emptied list.
                        mLastPage = 1;
                        mOrderList.clear();
                        mHistoryList.clear();
                        mCurrentJson = null;
                        if (mOrderType == 1) {
                            getNewOrderList("1");
                        } else {
                            getOrderList("1");
                        }
                        // Restarts the ten-minute clock so that durations are measured from this
                        // refresh.
                        mCurrentTime = System.currentTimeMillis();
                        mHandler.removeCallbacks(mCurrentTimeRunnable);
                        mHandler.postDelayed(mCurrentTimeRunnable, 10 * 60 * 1000);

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
        // Only swaps the pull label text to match the direction being pulled.
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
                    PullToRefreshBase.Mode direction) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;

                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;

                    default:
                        break;
                }

            }
        });
        // The first scheduled clock refresh comes ten minutes after creation.
        mCurrentJson = null;
        mCurrentTime = System.currentTimeMillis();
        mHandler.removeCallbacks(mCurrentTimeRunnable);
        mHandler.postDelayed(mCurrentTimeRunnable, 10 * 60 * 1000);
        mListViewRelativeLayout.setVisibility(View.VISIBLE);
        mOrderNoLinearLayout.setVisibility(View.GONE);

        // Listens for reload requests, cancel-release notices and device-still notices; the
        // receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dortevex.xmj.EXTRA_ORDER_DATA");
        filter.addAction(DeviceProvider.CANCEL_RELEASE);
        filter.addAction(DeviceProvider.DEVICE_STILL);
        // 注册广播
        registerReceiver(mReceiver, filter);
        // Rental mode is the default each time the activity is created.
        mOrderType = 1;
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    /**
     * Reloads page 1 of the current mode each time the activity returns to the front, so changes
     * made in detail screens show up. Any cancel in progress is dropped by clearing CANCEL_MAC and
     * removing the pending countdown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mOrderList.clear();
        mHistoryList.clear();
        mLastPage = 1;
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (mOrderType == 1) {
            getNewOrderList("1");
        } else {
            getOrderList("1");
        }
    }

    /**
     * Stops the clock and the countdown, unregisters the receiver and closes open dialogs, so that
     * nothing pending acts on the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mCurrentTimeRunnable);
        // 解除广播
        unregisterReceiver(mReceiver);
        CANCEL_MAC = null;
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }
        if (mOrderProblemDialog != null && mOrderProblemDialog.isShowing()) {
            mOrderProblemDialog.dismiss();
        }
    }

    /**
     * Handles the answer to the CALL_PHONE request made from the problem dialog. Only the first
     * permission's result is checked: a grant places the call, and anything else shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // startActivity can throw, for instance when nothing handles the call intent;
                    // the error is only printed.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:010-55550123"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Shown when the call permission was refused, or when the first result is for a
                // different permission.
                Toast.makeText(getApplication(), "请先开启打电话的权限哦", Toast.LENGTH_SHORT).show();

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The toolbar button shows or hides the mode selector.
     */
    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        if (mSelectorRelativeLayout.getVisibility() == View.GONE) {
            mSelectorRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            mSelectorRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a detail screen for the tapped row, chosen by mode, and passes the row JSON as a
     * string extra. Any failure, such as a cast error, is printed and the tap is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The item is read from the adapter handed in by the list view, not from mAdapter.
            Adapter adapter = parent.getAdapter();
            JSONObject goodJson = (JSONObject) adapter.getItem(position);
            if (mOrderType == 1) {
                Intent intent = new Intent(this, NewOrderDetailsActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", goodJson.toString());
                startActivity(intent);
            } else {
                Intent intent;
                // In the out list, a thentype of cabinet (any case) opens the cabinet detail
                // screen; a missing, null or other thentype opens the plain detail screen.
                if (!goodJson.isNull("thentype")) {
                    if (goodJson.optString("thentype").equalsIgnoreCase("cabinet")) {
                        intent = new Intent(this, OrderCabinetNextDetailsActivity.class);
                    } else {
                        intent = new Intent(this, OrderNextDetailsActivity.class);
                    }
                } else {
                    intent = new Intent(this, OrderNextDetailsActivity.class);
                }
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", goodJson.toString());
                startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles taps on the selector. Tapping the backdrop hides it, and choosing a mode reloads
     * page 1 only when the mode actually changes, while the button label is updated either way.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectorRelativeLayout:
                if (mSelectorRelativeLayout.getVisibility() == View.VISIBLE) {
                    mSelectorRelativeLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.inOrderRelativeLayout:
                // The lists are cleared before the request so that its answer builds a fresh list;
                // the adapter keeps showing the old rows until the answer arrives.
                if (mOrderType != 1) {
                    mOrderType = 1;
                    mOrderList.clear();
                    mHistoryList.clear();
                    mLastPage = 1;
                    getNewOrderList("1");
                }
                // The toolbar label names the chosen mode.
                setRightButtonImageAndText(R.drawable.ic_screen_icon, R.string.order_details_order_in_tip);
                mSelectorRelativeLayout.setVisibility(View.GONE);
                break;
            case R.id.outOrderRelativeLayout:
                if (mOrderType != 2) {
                    mOrderType = 2;
                    mOrderList.clear();
                    mHistoryList.clear();
                    mLastPage = 1;
                    getOrderList("1");
                }
                setRightButtonImageAndText(R.drawable.ic_screen_icon, R.string.order_details_order_out_tip);
                mSelectorRelativeLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Reacts to three actions. A reload request resets paging and fetches page 1. A cancel-release
     * notice for the device in CANCEL_MAC marks the cancel as handled, stops both countdowns and
     * sends the cancel to the server. A device-still notice whose address matches the first rental
     * row's holder closes this screen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.dortevex.xmj.EXTRA_ORDER_DATA")) {
                mOrderList.clear();
                mHistoryList.clear();
                mLastPage = 1;
                CANCEL_MAC = null;
                if (mOrderType == 1) {
                    getNewOrderList("1");
                } else {
                    getOrderList("1");
                }
            } else if (intent.getAction().equalsIgnoreCase(DeviceProvider.CANCEL_RELEASE)) {
                // Notices for other devices are ignored, because the address must equal
                // CANCEL_MAC.
                String mac = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
                if (CANCEL_MAC != null && CANCEL_MAC.equalsIgnoreCase(mac)) {
                    // With this flag set, mFirstTimeOutRunnable stops without starting a search if
                    // it fires later.
                    mIsCalanceRelease = true;
                    mHandler.removeCallbacks(mFirstTimeOutRunnable);
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
                    cancelRelease(mSupplypubid);
                }
            } else if (intent.getAction().equalsIgnoreCase(DeviceProvider.DEVICE_STILL)) {
                // Only checked in rental mode with rows loaded; in out mode or with an empty list
                // the notice is ignored.
                if (mOrderType == 1 && !mOrderList.isEmpty()) {
                    // Only the first row, the newest by receive date, is compared.
                    JSONObject jsonObject = mOrderList.get(0);
                    String jid = jsonObject.optString("phoneholdermac");
                    // The stored MAC is upper-cased and given colons so that it has the same form
                    // as the broadcast address compared below.
                    jid = BluetoothUtil.addMacColon(jid.toUpperCase());
                    String mac = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
                    if (mac.equalsIgnoreCase(jid)) {
                        finish();
                    }
                }
            }
        }
    };

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Runs SCAN_PERIOD after each scan start. If the device was seen, it stops the scan; otherwise
     * it starts another window, which posts this runnable again. Scanning therefore repeats in
     * five-second windows until mIsScanDevice is set.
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
    /**
     * True once the scan has found the device and a connection is being made; while it is true,
     * mTimeoutRunnable stops rewriting the search message.
     */
    private boolean mIsConnection;
    /**
     * Set when the cancel has been handled, either by the broadcast or by the first countdown
     * running out, so that mFirstTimeOutRunnable does not start a second search.
     */
    private boolean mIsCalanceRelease;
    private LinearLayout mOrderNoLinearLayout;
    private RelativeLayout mListViewRelativeLayout;
    /**
     * Seconds counted down by mFirstTimeOutRunnable before it stops waiting and starts a search.
     */
    private int FIRST_TIME_OUT;

    /**
     * 初始倒计时
     */
    private Runnable mFirstTimeOutRunnable = new Runnable() {

        // Ticks once per second: with FIRST_TIME_OUT at 3, it posts itself again three times and
        // acts on the fourth run. At zero, unless the cancel was already handled, it closes the
        // dialog, disconnects CANCEL_MAC, opens a 30-second search dialog, starts scanning and
        // begins mTimeoutRunnable.
        @Override
        public void run() {
            if (FIRST_TIME_OUT > 0) {
                FIRST_TIME_OUT -= 1;
                mHandler.postDelayed(this, 1000);
            } else {
                // mIsCalanceRelease is set by the cancel-release broadcast or by this runnable's
                // own expiry branch.
                if (mIsCalanceRelease) {
                    mHandler.removeCallbacks(this);
                } else {
                    disDialog();
                    // The flags are set before disconnecting, so later runs of this flow see the
                    // cancel as handled and the scan starts from a not-connected state.
                    mIsConnection = false;
                    mIsCalanceRelease = true;
                    DeviceProvider.mIsLoseAram = true;
                    LeProxy.getInstance().disconnect(CANCEL_MAC);
                    mHandler.removeCallbacks(this);
                    TIME_OUT = 30;
                    // The dialog shows the countdown seconds appended to a fixed search message;
                    // mTimeoutRunnable rewrites it each second.
                    showDialog("正在搜索小魔夹" + TIME_OUT + "S");
                    scanLeDevice(true);
                    // The countdown's first tick comes one second after the search starts.
                    mHandler.postDelayed(mTimeoutRunnable, 1000);
                }
            }

        }
    };

    private Runnable mTimeoutRunnable = new Runnable() {

        // Counts TIME_OUT down once per second. Starting from 30, it posts itself again while the
        // value is 0 or more and gives up on the run that takes it to -1, about 31 seconds after
        // the first post. On giving up, it marks scanning as done, sends "rent:true" to the
        // device, disconnects it, clears CANCEL_MAC and then calls cancelRelease.
        @Override
        public void run() {
            TIME_OUT -= 1;
            if (TIME_OUT < 0) {
                mIsScanDevice = true;
                mHandler.removeCallbacks(this);
                LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                LeProxy.getInstance().disconnect(CANCEL_MAC);
                // Because CANCEL_MAC is cleared before cancelRelease runs, that call skips its
                // device steps, and isOnline receives null, so a successful answer shows the tip
                // dialog rather than the toast.
                CANCEL_MAC = null;
                setDialogMsg(getString(R.string.order_details_order_has_cancel_release));
                cancelRelease(mSupplypubid);
            } else {
                mHandler.postDelayed(this, 1000);
                // Once a connection attempt has started, the message is left to the connect flow.
                if (!mIsConnection) {
                    setDialogMsg("正在搜索小魔夹" + TIME_OUT);
                }
            }
        }
    };

    /**
     * Opens a new progress dialog and keeps it as the one the other dialog helpers act on; an
     * earlier dialog is not dismissed here.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Exceptions from dismiss are printed and ignored, so a dialog whose window is already gone
     * does not crash the caller.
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
     * Stops the dialog's rotating message and shows an icon in its place; nothing happens when no
     * dialog has been opened.
     */
    private void setDialogImage(int resId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
        }
    }

    /**
     * Closes the progress dialog one second later, leaving its last message visible until then.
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
     * Messages are dropped when no dialog exists or it is already closed.
     */
    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    private Runnable mCurrentTimeRunnable = new Runnable() {

        // Runs every ten minutes: it advances mCurrentTime and redraws the list so that rental
        // durations grow, then schedules itself again. It is removed in onDestroy and rescheduled
        // on each pull-from-start.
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

    /**
     * Shows a tip with the given text; both buttons just close it. The dialog is kept in a field
     * so that onDestroy can close it.
     */
    private void showMsgDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                dialog.dismiss();
            }

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }
        }, msg);
        mMsgTipDialog.show();
    }

    /**
     * Offers help for a rental row. The left button reports a choice: 1 places a call, first
     * asking for CALL_PHONE on Android 6.0 and later when it is not granted, with the answer
     * handled in onRequestPermissionsResult; 2 opens the failure report screen for this order. The
     * right button only closes the dialog.
     */
    private void showOrderProblemDialog(final JSONObject json) {
        mOrderProblemDialog = new OrderProblemDialog(this, new com.dortevex.xmj.widget.OrderProblemDialog.DialogClickListener() {

            @Override
            public void onRightBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onLeftBtnClick(Dialog dialog, int intent) {
                dialog.dismiss();
                if (intent == 1) {
                    //判断安卓版本号，安卓6.0以上权限管理机制有变化要做修改
                    if (Build.VERSION.SDK_INT < 23 || ActivityCompat.checkSelfPermission(OrderListActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            Intent intent2 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:010-55550123"));
                            startActivity(intent2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Both branches ask with request code 0, so onRequestPermissionsResult
                        // sees the same request whether or not a rationale would be shown.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(OrderListActivity.this, Manifest.permission.CALL_PHONE)) {
                            ActivityCompat.requestPermissions(OrderListActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        } else {
                            ActivityCompat.requestPermissions(OrderListActivity.this,
                                    new String[]{Manifest.permission.CALL_PHONE}, 0);
                        }
                    }

                } else if (intent == 2) {
                    Intent intent2 = new Intent(OrderListActivity.this, ReportFailureActivity.class);
                    // The boolean type extra and the row JSON give the report screen the order
                    // being reported.
                    intent2.putExtra("com.dortevex.EXTRA_TYPE", true);
                    intent2.putExtra("com.dortevex.EXTRA_ORDER_INFO", json.toString());
                    startActivity(intent2);
                }
            }
        });
        mOrderProblemDialog.show();
    }

    /**
     * Binds rows from its own copy of the loaded list. mOrderType is read at bind time rather than
     * stored per row, so the layout follows the current mode.
     */
    class OderAdapter extends BaseAdapter {

        /**
         * Kept separate from mOrderList, so clearing that list before a reload leaves the rows on
         * screen.
         */
        private ArrayList<JSONObject> items = new ArrayList<>();

        /**
         * Copies the references from newItems and redraws. Passing mOrderList after each page
         * answer shows every page loaded so far.
         */
        public void setItems(ArrayList<JSONObject> newItems) {
            this.items.clear();
            this.items.addAll(newItems);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change when rows shift between reloads.
            return position;
        }

        /**
         * Reuses convertView and its ViewHolder when the list recycles a row, and otherwise
         * inflates item_order_list and caches its views. The branches below set the visibility of
         * optional parts explicitly, because a recycled row keeps the previous row's state. Any
         * exception while filling a row is printed, and the partly filled view is still returned.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder = null;
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.item_order_list, null);
                holder = new ViewHolder();
                holder.headPortraitImageView = (ImageView) view.findViewById(R.id.headPortraitImageView);
                holder.nameTextView = (TextView) view.findViewById(R.id.nameTextView);
                holder.star1ImageView = (ImageView) view.findViewById(R.id.star1ImageView);
                holder.star2ImageView = (ImageView) view.findViewById(R.id.star2ImageView);
                holder.star3ImageView = (ImageView) view.findViewById(R.id.star3ImageView);
                holder.star4ImageView = (ImageView) view.findViewById(R.id.star4ImageView);
                holder.star5ImageView = (ImageView) view.findViewById(R.id.star5ImageView);
                holder.startTimeTipTextView = (TextView) view.findViewById(R.id.startTimeTipTextView);
                holder.startTimeTextView = (TextView) view.findViewById(R.id.startTimeTextView);
                holder.costLinearLayout = (LinearLayout) view.findViewById(R.id.costLinearLayout);
                holder.costTextView = (TextView) view.findViewById(R.id.costTextView);
                holder.snTextView = (TextView) view.findViewById(R.id.snTextView);
                holder.timeLongTextView = (TextView) view.findViewById(R.id.timeLongTextView);
                holder.stateTextView = (TextView) view.findViewById(R.id.stateTextView);
                holder.buttonRelative = (RelativeLayout) view.findViewById(R.id.buttonRelative);
                holder.buttonTextView = (TextView) view.findViewById(R.id.buttonTextView);
                holder.orderTypeRelativeLayout = (RelativeLayout) view.findViewById(R.id.orderTypeRelativeLayout);
                holder.orderTypeTextView = (TextView) view.findViewById(R.id.orderTypeTextView);
                holder.startTextView = (TextView) view.findViewById(R.id.startTextView);
                holder.startLinearLayout = (LinearLayout) view.findViewById(R.id.startLinearLayout);
                holder.evaluateRelative = (RelativeLayout) view.findViewById(R.id.evaluateRelative);
                holder.addressRelativeLayout = (RelativeLayout) view.findViewById(R.id.addressRelativeLayout);
                holder.addressTipTextView = (TextView) view.findViewById(R.id.addressTipTextView);
                holder.addressTextView = (TextView) view.findViewById(R.id.addressTextView);
                holder.timeRelativeLayout = (RelativeLayout) view.findViewById(R.id.timeRelativeLayout);
                holder.timeTipTextView = (TextView) view.findViewById(R.id.timeTipTextView);
                holder.couponRelativeLayout = (RelativeLayout) view.findViewById(R.id.couponRelativeLayout);
                holder.couponImageView = (ImageView) view.findViewById(R.id.couponImageView);
                holder.problemLinearLayout = (LinearLayout) view.findViewById(R.id.problemLinearLayout);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            try {
                JSONObject jsonObject = items.get(position);
                // Mode 1 rows show a lease-time block and no address. The renting flag set by
                // getNewOrderList chooses between the active and the finished rental layout.
                if (mOrderType == 1) {// in
                    holder.addressRelativeLayout.setVisibility(View.GONE);
                    holder.timeRelativeLayout.setVisibility(View.VISIBLE);
                    holder.orderTypeRelativeLayout.setBackgroundResource(R.drawable.ic_order_in_icon);
                    holder.orderTypeTextView.setText(R.string.order_details_order_in_tip);
                    holder.timeTipTextView.setText(R.string.order_details_lease_time);
                    holder.startTimeTipTextView.setText(R.string.order_list_lease_start_time);
                    boolean isRenting = jsonObject.optBoolean(NewOrderListActivity.ORDER_RENTING);
                    if (isRenting) {
                        // Writes the row's publish status into the device provider on each bind,
                        // just before getReleaseToSn reads the release flag back by serial number.
                        upDataDevice(jsonObject);
                        // A formerholdertype of socket (any case) marks a device taken from a
                        // cabinet socket. Such rows show the cabinet icon, the place name and the
                        // socket number instead of a user.
                        boolean v = jsonObject.optString("formerholdertype").equalsIgnoreCase("socket");
                        String sn = jsonObject.optString("articleequipmentsn");
                        boolean isRelease = getReleaseToSn(sn);
                        holder.costLinearLayout.setVisibility(View.GONE);
                        holder.couponRelativeLayout.setVisibility(View.GONE);
                        holder.buttonRelative.setVisibility(View.GONE);
                        holder.evaluateRelative.setVisibility(View.GONE);
                        holder.problemLinearLayout.setVisibility(View.VISIBLE);
                        holder.startTimeTextView.setText(TimeUtil.dealDateFormat(jsonObject.optString("receivedate")));
                        // Passes the device serial and the row's privatization expiry date to
                        // UpDataDeviceNewUtil on every bind of an active rental.
                        UpDataDeviceNewUtil.upDataXMJTimeStamp(OrderListActivity.this, jsonObject.optString("articleequipmentsn"),
                                jsonObject.optString("privatizationexpirationdate"));
                        if (!v) {
                            holder.snTextView.setText(jsonObject.optString("articleequipmentsn"));
                            String url = jsonObject.optString("formeravatarurl");
                            // isNull is true for a missing key as well as a JSON null; either case
                            // shows the default user icon, and otherwise the image loader draws
                            // the avatar as a circle.
                            if (!jsonObject.isNull("formeravatarurl") && url != null) {
                                ImageLoaderUtil.getInstance().disCircularIcon(OrderListActivity.this, url, holder.headPortraitImageView);
                            } else {
                                holder.headPortraitImageView.setImageResource(R.drawable.ic_home_user_icon);
                            }
                            // A positive forwardstar means the previous holder was rated; zero or
                            // missing shows the no-evaluation text instead of stars.
                            boolean o = jsonObject.optInt("forwardstar") > 0 ? true : false;
                            // A null nickname shows a fixed default name.
                            String userName = jsonObject.isNull("formernickname") ? "小魔夹M4S" : jsonObject
                                    .optString("formernickname");
                            holder.nameTextView.setText(userName);
                            if (o) {
                                holder.startTextView.setVisibility(View.GONE);
                                holder.startLinearLayout.setVisibility(View.VISIBLE);
                                holder.evaluateRelative.setVisibility(View.GONE);
                                int star = jsonObject.optInt("forwardstar");
                                holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                // Star N is checked when the rating is greater than N - 1. A
                                // rating of 3 checks stars one to three and leaves four and five
                                // unchecked, and ratings above 5 check all five.
                                if (star > 0) {
                                    holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (star > 1) {
                                    holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (star > 2) {
                                    holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (star > 3) {
                                    holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (star > 4) {
                                    holder.star5ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                            } else {
                                holder.startTextView.setVisibility(View.VISIBLE);
                                holder.startTextView.setText(R.string.order_details_has_no_evaluate);
                                holder.startLinearLayout.setVisibility(View.GONE);
                            }
                        } else {
                            holder.headPortraitImageView.setImageResource(R.drawable.ic_rounded_cabinet_icon);
                            holder.startTextView.setVisibility(View.VISIBLE);
                            holder.startTextView.setText(jsonObject.optString("formerholdersocketsn") + "仓口");
                            holder.snTextView.setText(jsonObject.optString("articleequipmentsn"));
                            holder.nameTextView.setText(jsonObject.optString("formerholderplacename"));
                            holder.startLinearLayout.setVisibility(View.GONE);
                        }
                        // The state and button texts follow the release flag read from the
                        // provider; the button itself was hidden above.
                        if (isRelease) {
                            holder.stateTextView.setText(R.string.order_details_order_state_release);
                            holder.buttonTextView.setText(R.string.order_details_cancel_release);
                        } else {
                            holder.stateTextView.setText(R.string.order_details_order_state_have);
                            holder.buttonTextView.setText(R.string.order_details_release);
                        }
                        // Duration from the receive date to the held mCurrentTime, both passed to
                        // TimeUtil as mFormat-style strings; it only grows when mCurrentTime is
                        // refreshed.
                        long time = TimeUtil.getTimeOut(TimeUtil.dealDateFormat(jsonObject.optString("receivedate")), mFormat.format(mCurrentTime));
                        holder.timeLongTextView.setText(TimeUtil.getLeaseTimeText((int) time));
                        // The row JSON rides on the view's tag so that the shared listeners know
                        // which order was tapped.
                        holder.buttonRelative.setTag(jsonObject);
                        holder.buttonRelative.setOnClickListener(mReleaseClickListener);
                        holder.problemLinearLayout.setTag(jsonObject);
                        holder.problemLinearLayout.setOnClickListener(mProblemClickListener);
                    } else {
                        // Uses the same socket test as the active branch; socket rows hide both
                        // the evaluate button and the star row.
                        boolean v = jsonObject.optString("formerholdertype").equalsIgnoreCase("socket");
                        holder.costLinearLayout.setVisibility(View.VISIBLE);
                        holder.couponRelativeLayout.setVisibility(View.GONE);
                        holder.problemLinearLayout.setVisibility(View.GONE);
                        // A null costs value is shown as "0".
                        String rent = jsonObject.isNull("costs") ? "0" : jsonObject.optString("costs");
                        holder.costTextView.setText(rent);
                        holder.startTimeTextView.setText(TimeUtil.dealDateFormat(jsonObject.optString("receivedate")));
                        if (v) {
                            holder.snTextView.setText(jsonObject.optString("articleequipmentsn"));
                            holder.nameTextView.setText(jsonObject.optString("formerholderplacename"));
                            holder.headPortraitImageView.setImageResource(R.drawable.ic_rounded_cabinet_icon);
                            holder.startTextView.setVisibility(View.VISIBLE);
                            holder.startTextView.setText(jsonObject.optString("formerholdersocketsn") + "仓口");
                            holder.evaluateRelative.setVisibility(View.GONE);
                            holder.startLinearLayout.setVisibility(View.GONE);
                        } else {
                            holder.startTextView.setText(R.string.order_details_has_no_evaluate);
                            holder.snTextView.setText(jsonObject.optString("articleequipmentsn"));
                            String userName = jsonObject.isNull("formernickname") ? "小魔夹M4S" : jsonObject
                                    .optString("formernickname");
                            holder.nameTextView.setText(userName);
                            String url = jsonObject.optString("formeravatarurl");
                            if (!jsonObject.isNull("formeravatarurl") && url != null) {
                                ImageLoaderUtil.getInstance().disCircularIcon(OrderListActivity.this, url, holder.headPortraitImageView);
                            } else {
                                holder.headPortraitImageView.setImageResource(R.drawable.ic_home_user_icon);
                            }
                            // For a finished rental with no rating, the evaluate button is shown
                            // so the previous holder can be rated from the list.
                            boolean o = jsonObject.optInt("forwardstar") > 0 ? true : false;
                            if (o) {
                                holder.startTextView.setVisibility(View.GONE);
                                holder.startLinearLayout.setVisibility(View.VISIBLE);
                                holder.evaluateRelative.setVisibility(View.GONE);
                                int star = jsonObject.optInt("forwardstar");
                                holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                holder.star5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                if (star > 0) {
                                    holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (star > 1) {
                                    holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (star > 2) {
                                    holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (star > 3) {
                                    holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                                } else {
                                    holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                                }
                                if (star > 4) {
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
                        // A finished rental's duration runs from the receive date to the deliver
                        // date, not to the current time.
                        long time = TimeUtil.getTimeOut(TimeUtil.dealDateFormat(jsonObject.optString("receivedate")),
                                TimeUtil.dealDateFormat(jsonObject.optString("deliverdate")));
                        holder.timeLongTextView.setText(TimeUtil.getLeaseTimeText((int) time));
                        holder.evaluateRelative.setTag(jsonObject);
                        holder.evaluateRelative.setOnClickListener(mEvaluateClickListener);
                    }
                } else {// out
                    // Out rows branch on thentype. Cabinet rows show the cabinet name, port number
                    // and address; other rows show the receiving user, their avatar and the
                    // backward rating.
                    boolean v = jsonObject.optString("thentype").equalsIgnoreCase("cabinet");
                    holder.costLinearLayout.setVisibility(View.GONE);
                    holder.couponRelativeLayout.setVisibility(View.GONE);
                    holder.problemLinearLayout.setVisibility(View.GONE);
                    holder.orderTypeRelativeLayout.setBackgroundResource(R.drawable.ic_order_out_icon);
                    holder.orderTypeTextView.setText(R.string.order_details_order_out_tip);
                    holder.addressRelativeLayout.setVisibility(View.VISIBLE);
                    holder.timeRelativeLayout.setVisibility(View.GONE);
                    holder.timeTipTextView.setText(R.string.order_details_cn);
                    // recvtime is read as epoch milliseconds, which SimpleDateFormat formats when
                    // given a Number.
                    holder.startTimeTextView.setText(mFormat.format(jsonObject.optLong("recvtime")));
                    if (!v) {
                        holder.startTimeTipTextView.setText(R.string.order_details_cabinet_xmj_time);
                        holder.addressTipTextView.setText(R.string.order_details_cabinet_xmj_address);
                        holder.timeLongTextView.setText(jsonObject.optString("phoneholdersn"));
                        // A null or missing receive address shows a fixed placeholder text.
                        if (!jsonObject.isNull("recvaddress") && jsonObject.optString("recvaddress") != null) {
                            holder.addressTextView.setText(jsonObject.optString("recvaddress"));
                        } else {
                            holder.addressTextView.setText("暂无");
                        }
                        // Falls back to the receiver's account when the nickname is null.
                        String userName = jsonObject.isNull("thennickname") ? jsonObject.optString("thenaccount")
                                : jsonObject.optString("thennickname");
                        holder.nameTextView.setText(userName);
                        boolean o = jsonObject.optInt("backwardstar") > 0 ? true : false;
                        String url = jsonObject.optString("thenavatarurl");
                        if (!jsonObject.isNull("thenavatarurl") && url != null) {
                            ImageLoaderUtil.getInstance().disCircularIcon(OrderListActivity.this, url, holder.headPortraitImageView);
                        } else {
                            holder.headPortraitImageView.setImageResource(R.drawable.ic_home_user_icon);
                        }
                        if (o) {
                            holder.startTextView.setVisibility(View.GONE);
                            holder.startLinearLayout.setVisibility(View.VISIBLE);
                            holder.evaluateRelative.setVisibility(View.GONE);
                            int star = jsonObject.optInt("backwardstar");
                            holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                            holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                            holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                            holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                            holder.star5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                            if (star > 0) {
                                holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                            } else {
                                holder.star1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                            }
                            if (star > 1) {
                                holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                            } else {
                                holder.star2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                            }
                            if (star > 2) {
                                holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                            } else {
                                holder.star3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                            }
                            if (star > 3) {
                                holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                            } else {
                                holder.star4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                            }
                            if (star > 4) {
                                holder.star5ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                            } else {
                                holder.star5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                            }
                        } else {
                            holder.startTextView.setVisibility(View.VISIBLE);
                            holder.startTextView.setText(R.string.order_details_has_no_evaluate);
                            holder.evaluateRelative.setVisibility(View.VISIBLE);
                            holder.startLinearLayout.setVisibility(View.GONE);
                        }
                    } else {
                        holder.startTimeTipTextView.setText(R.string.order_details_cabinet_out_time);
                        holder.addressTipTextView.setText(R.string.order_details_cabinet_out_address);
                        holder.startTextView.setVisibility(View.VISIBLE);
                        holder.startTextView.setText(jsonObject.optString("thenportsn") + "仓口");
                        holder.evaluateRelative.setVisibility(View.GONE);
                        holder.startLinearLayout.setVisibility(View.GONE);
                        holder.timeLongTextView.setText(jsonObject.optString("phoneholdersn"));
                        holder.nameTextView.setText(jsonObject.optString("thencabinetnickname"));
                        if (!jsonObject.isNull("thencabinetaddress") && jsonObject.optString("thencabinetaddress") != null) {
                            holder.addressTextView.setText(jsonObject.optString("thencabinetaddress"));
                        } else {
                            holder.addressTextView.setText("暂无");
                        }
                        holder.headPortraitImageView.setImageResource(R.drawable.ic_rounded_cabinet_icon);
                    }
                    holder.buttonRelative.setVisibility(View.GONE);
                    // Out rows have no state text; it is blanked because a recycled view may still
                    // hold a rental state.
                    holder.stateTextView.setText("");
                    holder.evaluateRelative.setTag(jsonObject);
                    holder.evaluateRelative.setOnClickListener(mEvaluateClickListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    private View.OnClickListener mReleaseClickListener = new View.OnClickListener() {

        // Each tap on the release button shows a fixed tip and returns, without contacting the
        // device or the server.
        @Override
        public void onClick(View v) {
            try {
                showMsgDialog("一代小魔夹，不支持发布");
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Mirrors the row's publish status into DeviceMetaData: a publishstatus of "pub" (any case)
     * stores release as true and anything else as false, on rows whose jid matches the holder MAC.
     * The MAC is upper-cased and given colons first so that it takes the jid form.
     */
    private void upDataDevice(JSONObject jsonObject) {
        String jid = jsonObject.optString("phoneholdermac");
        jid = BluetoothUtil.addMacColon(jid.toUpperCase());
        ContentValues values = new ContentValues();
        boolean isRelease = jsonObject.optString("publishstatus").equalsIgnoreCase("pub");
        values.put("release", isRelease);
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new
                String[]{jid});
    }

    private View.OnClickListener mEvaluateClickListener = new View.OnClickListener() {

        // Opens the evaluation screen for the tagged row with its transferid, the other party's
        // display name and the row JSON. Rental mode sends type "0" and the previous holder's
        // name; out mode sends "1" and the receiver's name. A null nickname falls back to the
        // account.
        @Override
        public void onClick(View v) {
            JSONObject jsonObject = (JSONObject) v.getTag();
            String id = jsonObject.optString("transferid");
            Intent intent = new Intent(OrderListActivity.this, OrderEvaluateActivity.class);
            String name;
            if (mOrderType == 1) {
                intent.putExtra("com.dortevex.EXTRA_TYPE", "0");
                name = jsonObject.isNull("formernickname") ? jsonObject.optString("formeraccount") : jsonObject
                        .optString("formernickname");
            } else {
                intent.putExtra("com.dortevex.EXTRA_TYPE", "1");
                name = jsonObject.isNull("thennickname") ? jsonObject.optString("thenaccount") : jsonObject
                        .optString("thennickname");
            }
            intent.putExtra("com.dortevex.EXTRA_ID", id);
            intent.putExtra("com.dortevex.EXTRA_NAME", name);
            intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", jsonObject.toString());
            startActivity(intent);
        }

    };

    /**
     * Opens the problem dialog for the tapped rental row.
     */
    private View.OnClickListener mProblemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            JSONObject jsonObject = (JSONObject) v.getTag();
            showOrderProblemDialog(jsonObject);
        }
    };

    /**
     * Requests one page of out orders, sorted by recvtime in descending order. The user id is sent
     * as thenuserid in mode 1 and as formeruserid otherwise. The mode and the sequence number are
     * captured now, so the answer can be checked against the state when it arrives.
     */
    private void getOrderList(final String page) {
        Map<String, String> map = new HashMap<String, String>();
        final int orderType = mOrderType;
        // A page-1 request starts a new generation, and later pages share the current one; a page
        // answer is therefore dropped if a refresh started after it was sent.
        if ("1".equals(page)) {
            mRequestSeq++;
        }
        final int seq = mRequestSeq;
        if (mOrderType == 1) {
            map.put("thenuserid", User.get(this).getUserId());
        } else {
            map.put("formeruserid", User.get(this).getUserId());
        }
        // Both loaders ask for 10 rows per page, which matches the divisor in getPageTotal.
        map.put("limit", "10");
        map.put("page", page);
        map.put("sort", "recvtime");
        map.put("order", "desc");
        map.put("token", User.get(this).getUserToken());

        ServiceApi.queryOrderList(map, new Callback() {

            // A failed request leaves the list as it was and shows no message. The failed page is
            // given back so a later pull from the end asks for it again.
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (seq == mRequestSeq && mLastPage > 1 && Integer.toString(mLastPage).equals(page)) {
                            mLastPage--;
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A body that is not valid JSON is printed and nothing is posted, so the list
                    // stays as it was.
                    final JSONObject json = new JSONObject(response.body().string());

                    final JSONArray jsonArray = json.optJSONArray("result");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops answers from an older generation, for example a page-2 answer
                            // that arrives after a pull-from-start.
                            if (seq != mRequestSeq) {
                                return;
                            }
                            // Updated even when the mode has changed since the request; a
                            // totalCount of 23 gives 3 pages.
                            mToltal = getPageTotal(json.optInt("totalCount"));
                            // The lists are cleared on the UI thread, so rows are added here.
                            try {
                                // Rows are added only if the mode has not changed since the
                                // request; the adapter is refreshed either way.
                                if (orderType == mOrderType && jsonArray != null && jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                                        // A status of 0 tags the row with orderType true, and any
                                        // other value with false.
                                        int ordertype = jsonObject.optInt("status");
                                        if (ordertype == 0) {
                                            jsonObject.put("orderType", true);
                                        } else {
                                            jsonObject.put("orderType", false);
                                        }
                                        mHistoryList.add(jsonObject);
                                        mOrderList.add(jsonObject);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The adapter receives every page loaded so far, not just this page.
                            mAdapter.setItems(mOrderList);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Requests one page of the current user's M4S rental orders, ordered by receivedate in
     * descending order, with the user's test flag sent as a string. The body is a JSON string sent
     * along with the user token. An exception while building the request is printed and the page
     * is not requested.
     */
    private void getNewOrderList(final String page) {
        if ("1".equals(page)) {
            mRequestSeq++;
        }
        final int seq = mRequestSeq;
        try {
            JSONObject json = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("receiveruserid", User.get(this).getUserId());
            jsonObject.put("articleproductmodel", "M4S");
            json.put("current", page);
            json.put("size", "10");
            json.put("sort", "desc");
            json.put("entity", jsonObject);
            json.put("fortest", Boolean.toString(User.get(this).isUserTest()));
            json.put("order", "receivedate");

            ServiceApi.queryNewOrderList(User.get(this).getUserToken(), json.toString(), new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Steps mLastPage back only when this request is still current and was
                            // for that page. For example, if page 3 fails while mLastPage is 3, it
                            // returns to 2, so the next pull from the end asks for page 3 again;
                            // page-1 failures change nothing.
                            if (seq == mRequestSeq && mLastPage > 1 && Integer.toString(mLastPage).equals(page)) {
                                mLastPage--;
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        final JSONObject json = new JSONObject(response.body().string());

                        // This answer keeps its rows under "records" and its count under "total",
                        // unlike the out list's "result" and "totalCount".
                        final JSONArray jsonArray = json.optJSONArray("records");
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (seq != mRequestSeq) {
                                    return;
                                }
                                mToltal = getPageTotal(json.optInt("total"));
                                // The lists are cleared on the UI thread, so rows are added here.
                                try {
                                    // Rows are kept only while rental mode is still selected, so
                                    // an answer arriving after a switch to out mode adds nothing.
                                    if (mOrderType == 1 && jsonArray != null && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                                            // A closed order is tagged as not renting and an open
                                            // one as renting; getView reads this tag to pick the
                                            // active or finished layout.
                                            boolean ordertype = jsonObject.optBoolean("closed");
                                            if (ordertype) {
                                                jsonObject.put(NewOrderListActivity.ORDER_RENTING, false);
                                            } else {
                                                jsonObject.put(NewOrderListActivity.ORDER_RENTING, true);
                                            }
                                            mHistoryList.add(jsonObject);
                                            mOrderList.add(jsonObject);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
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
     * Rounds a row count up to whole pages of 10: 25 gives 2 + 1 = 3, 20 gives 2, and 0 gives 0,
     * in which case a pull from the end loads nothing more.
     */
    private int getPageTotal(int size) {
        int a = size / 10;

        if (size % 10 > 0) {
            return a + 1;
        }

        return a;
    }

    /**
     * Holds a row's child views in its tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView headPortraitImageView;
        TextView nameTextView;
        ImageView star1ImageView;
        ImageView star2ImageView;
        ImageView star3ImageView;
        ImageView star4ImageView;
        ImageView star5ImageView;
        TextView startTimeTipTextView;
        TextView startTimeTextView;
        LinearLayout costLinearLayout;
        TextView costTextView;
        TextView snTextView;
        TextView timeLongTextView;
        TextView stateTextView;
        RelativeLayout buttonRelative;
        TextView buttonTextView;
        RelativeLayout orderTypeRelativeLayout;
        TextView orderTypeTextView;
        TextView startTextView;
        LinearLayout startLinearLayout;
        RelativeLayout evaluateRelative;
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
     * Reads the release column of the first DeviceMetaData row with this serial number: 1 means
     * released, and any other value or no matching row gives false. The cursor is closed before
     * returning.
     */
    private boolean getReleaseToSn(String sn) {
        boolean isReleases = false;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "sn=?", new
                String[]{sn}, null);
        if (c.moveToFirst()) {
            int lease = c.getInt(c.getColumnIndex("release"));
            isReleases = (lease == 1);
        }
        c.close();
        return isReleases;
    }

    /**
     * Asks the server to cancel the publication with the given id for the current user. Every
     * outcome closes the progress dialog and stops mTimeoutRunnable. A network failure, a non-200
     * code or an unreadable answer also sends "rent:true" to the device in CANCEL_MAC, disconnects
     * it and clears CANCEL_MAC.
     */
    private void cancelRelease(final String supplypubid) {
        Map<String, String> map = new HashMap<>();
        map.put("supplypubid", supplypubid);
        map.put("supplyuserid", User.get(this).getUserId());
        map.put("token", User.get(OrderListActivity.this).getUserToken());
        ServiceApi.cancelRelease(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CANCEL_MAC != null) {
                            // The DeviceProvider flag is raised before the device is released and
                            // disconnected, in this path as in the others.
                            DeviceProvider.mIsLoseAram = true;
                            LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                            LeProxy.getInstance().disconnect(CANCEL_MAC);
                            CANCEL_MAC = null;
                        }
                        disDialog();
                        mHandler.removeCallbacks(mTimeoutRunnable);
                        Toast.makeText(getApplication(), R.string.order_details_order_cancel_release_network,
                                Toast.LENGTH_SHORT).show();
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
                            // Code 200 means success: the list reloads from page 1, and the
                            // message shown depends on whether the device is recorded as online.
                            if (json.optInt("code") == 200) {
                                mOrderList.clear();
                                mHistoryList.clear();
                                mLastPage = 1;
                                if (mOrderType == 1) {
                                    getNewOrderList("1");
                                } else {
                                    getOrderList("1");
                                }
                                // isOnline has to run before CANCEL_MAC is cleared below, or it
                                // would always get null and report offline.
                                if (isOnline(CANCEL_MAC)) {
                                    Toast.makeText(getApplication(), R.string.order_details_order_cancel_release_success, Toast.LENGTH_SHORT).show();
                                } else {
                                    showMsgDialog("取消发布成功，如需使用小魔夹请进入操作界面连接小魔夹即可");
                                }
                                // Clearing the address ends the cancel flow after a success.
                                CANCEL_MAC = null;
                            } else {
                                if (CANCEL_MAC != null) {
                                    DeviceProvider.mIsLoseAram = true;
                                    LeProxy.getInstance().send(CANCEL_MAC, "rent:true".getBytes(), true);
                                    LeProxy.getInstance().disconnect(CANCEL_MAC);
                                    CANCEL_MAC = null;
                                }
                                // For any other code, the server's own message is shown.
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
                            Toast.makeText(getApplication(), R.string.order_details_order_cancel_release_analysis,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Starting posts mScanRunnable for SCAN_PERIOD later and begins an LE scan reported to
     * mLeScanCallback; stopping removes the pending runnable and stops the scan.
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
     * Looks up the DeviceMetaData row whose jid equals the given value and reports whether its
     * online column is 1; a null value, no matching row or any other value gives false.
     */
    private boolean isOnline(String sn) {
        boolean isOnline = false;
        if (sn != null) {
            Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new
                    String[]{sn}, null);
            if (c.moveToFirst()) {
                int cursorOnline = c.getInt(c.getColumnIndex("online"));
                isOnline = (cursorOnline == 1);
            }
            c.close();
        }
        return isOnline;
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        // Reacts only to the device in CANCEL_MAC. It marks the device found and connecting, stops
        // the scan and the search countdown, then on the UI thread sets a 10-second connection
        // timeout and connects, enabling decoding when connect returns true. A device that is
        // already connected is disconnected first and reconnected five seconds later.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (CANCEL_MAC != null && CANCEL_MAC.equalsIgnoreCase(device.getAddress())
                    ) {
                mIsScanDevice = true;
                mIsConnection = true;
                scanLeDevice(false);
                mHandler.removeCallbacks(mScanRunnable);
                // Removing the countdown here means no further search messages and no automatic
                // cancel once the device is found.
                mHandler.removeCallbacks(mTimeoutRunnable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fixed connecting message replaces the countdown text.
                        setDialogMsg("正在连接小魔夹");
                        LeProxy.getInstance().setConnectionTimeout(10000);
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
}
