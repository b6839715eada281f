/*
 * Shows the devices assigned to one shipment, lets the user scan a code to assign another or
 * remove one, and moves the shipment through its next status steps. The shipment JSON and device
 * type come from the launching Intent. getOrderList pages through the assigned devices ten at a
 * time into mDevices. Each page reply also calls getOutInvestorDetails, which reloads mOrderStatus
 * and lets initButtonView pick the bottom action. A scan flows through onActivityResult,
 * getXMJInfoOnWexin and a confirm dialog into addDeviceToOutOrder, and a successful add or remove
 * clears mDevices and reloads from page 1. Network callbacks arrive off the main thread and return
 * through runOnUiThread before touching views or the list.
 */
package com.dortevex.xmj.factoryout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FactoryNewOutOrderDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the scanner activity; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQUEST_MAC_CODE = 880;

    private PullToRefreshListView mListView;
    private OderAdapter mAdapter;
    /**
     * Main-thread handler that delayedDisDialog posts to.
     */
    private Handler mHandler = new Handler();
    private MyProgressDialog mMyProgressDialog;
    private RelativeLayout mAddRelativeLayout;
    private TextView mPutTextView;
    private LinearLayout mScanLinearLayout;
    private String mOrderId;
    /**
     * Shipment record passed in by the caller; its shipmentid, quantity, status and
     * investmentorderid feed the fields below and the requests.
     */
    private JSONObject mOrderJson;
    private String mSn;
    /**
     * Row icon resource, chosen once in onCreate from the device type extra.
     */
    private int mImageId;
    private String mDeviceStr;
    /**
     * Every device row loaded so far, in page order; cleared before each reload from page 1 and
     * copied into the adapter after each page.
     */
    ArrayList<JSONObject> mDevices = new ArrayList<>();
    private MsgTipDialog mMsgTipDialog;
    /**
     * True after a device page has loaded and false after a failed load; onClick refuses to open
     * the scanner until it is true.
     */
    private boolean mIsLoad;
    /**
     * Highest page requested so far, starting at 1; moved back by one when that page's request
     * fails.
     */
    private int mLastPage;
    /**
     * Number of pages, not devices; set from the server total through getPageTotal on each page
     * reply.
     */
    private int mToltal;
    /**
     * Shipment status; 0, 1 and values above 1 each get a different bottom action in
     * initButtonView and onClick, and rows show their delete control only while it is not above 0.
     */
    private int mOrderStatus;
    /**
     * Expected device count, taken from the shipment's quantity; at status 0, once mDevices
     * reaches it, the scan action gives way to the next-step action.
     */
    private int mDeviceTotal;
    /**
     * Bumped each time page 1 is requested; responses from an older batch are dropped.
     */
    private int mRequestGen;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("出货单详情");
        setContentView(R.layout.activity_factory_new_out_order_details);
        mAddRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);
        mScanLinearLayout = (LinearLayout) findViewById(R.id.scanLinearLayout);
        mPutTextView = (TextView) findViewById(R.id.putTextView);
        mAdapter = new OderAdapter();
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        // BOTH lets the list be pulled from the top to reload and from the bottom to fetch the
        // next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        // Reset before the page-1 request because page replies append to mDevices
                        // rather than replace it.
                        mDevices.clear();
                        mLastPage = 1;
                        getOrderList("1");

                        // The spinner is closed on a fixed 2-second timer, not when the request
                        // finishes, so it can stop before or after the data arrives.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_END:
                        // Asks for another page only while pages remain; with mToltal 3 and
                        // mLastPage 3 nothing is sent, and the spinner just times out.
                        if (mLastPage < mToltal) {
                            mLastPage = mLastPage + 1;
                            getOrderList(Integer.toString(mLastPage));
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
            public void onPullEvent(PullToRefreshBase<ListView> refreshView,
                                    PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Switches the pull label to match the direction being pulled; the label set in
                // onCreate before this is the bottom one.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    default:
                        break;
                }
            }
        });

        mAddRelativeLayout.setOnClickListener(this);

        try {
            // If an extra is missing or the JSON can't be parsed, the exception is logged and
            // later fields keep their defaults, so mOrderJson can stay null; the getOrderList call
            // below then throws inside its own try and leaves mIsLoad false.
            mOrderJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            mDeviceStr = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
            // Case-insensitive match on the type extra: "phoneholder" gives one icon and any other
            // value gives the other.
            mImageId = mDeviceStr.equalsIgnoreCase("phoneholder") ? R.drawable.ic_normal_xmj_icon : R.drawable.ic_landlord_umbrella_icon;
            mOrderId = mOrderJson.getString("shipmentid");
            // optInt gives 0 when a key is absent, so a record without status is treated as status
            // 0.
            mDeviceTotal = mOrderJson.optInt("quantity");
            mOrderStatus = mOrderJson.optInt("status");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first load follows the same steps as a pull from the top (clear, reset to page 1,
        // request page 1), with a progress dialog shown.
        mIsLoad = false;
        showDialog("正在加载");
        mDevices.clear();
        mLastPage = 1;
        getOrderList("1");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both dialogs are closed here so neither is left open after the activity is destroyed.
        disDialog();
        if (mMsgTipDialog != null) {
            mMsgTipDialog.dismiss();
        }
    }

    /**
     * Picks the bottom action from mOrderStatus and the loaded count: above 1 the bar is hidden;
     * at 1 it shows the text action; otherwise it shows the text action with another label once
     * mDevices.size() equals mDeviceTotal, and the scan control before that. With quantity 5 and 3
     * rows loaded at status 0, the scan control shows.
     */
    private void initButtonView() {
        if (mOrderStatus > 1) {
            mAddRelativeLayout.setVisibility(View.GONE);
        } else {
            mAddRelativeLayout.setVisibility(View.VISIBLE);
            if (mOrderStatus > 0) {
                mPutTextView.setText("开启投放");
                mScanLinearLayout.setVisibility(View.GONE);
                mPutTextView.setVisibility(View.VISIBLE);
            } else {
                if (mDeviceTotal == mDevices.size()) {
                    mScanLinearLayout.setVisibility(View.GONE);
                    mPutTextView.setText("出仓");
                    mPutTextView.setVisibility(View.VISIBLE);
                } else {
                    mPutTextView.setVisibility(View.GONE);
                    mScanLinearLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores cancelled scans and results for other request codes.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == REQUEST_MAC_CODE) {
                String result = data.getStringExtra("result");
                try {
                    // The scanned text is split on "/" and read from the end: the last segment is
                    // the serial and the one before it is the type. For "x/shop/A1" the type is
                    // "shop" and the user is told to scan another code. For "p/q/a1" the serial
                    // "a1" is looked up. Text with no "/" makes str.length - 2 negative, which
                    // throws and is reported as a bad code.
                    String[] str = result.split("/");
                    String sn = str[str.length - 1];
                    String type = str[str.length - 2];
                    if (type.equalsIgnoreCase("shop")) {
                        Toast.makeText(this.getApplication(), "请扫描小魔夹二维码", Toast.LENGTH_SHORT).show();
                    } else {
                        showDialog("正在获取二维码信息");
                        // mSn keeps the upper-cased serial for the confirm message and the add
                        // request, while the lookup below is sent the serial as scanned.
                        mSn = sn.toUpperCase();
                        getXMJInfoOnWexin(sn);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this.getApplication(), "二维码有误", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addRelativeLayout: {
                if (mOrderStatus == 0) {
                    if (mDevices.size() == mDeviceTotal) {
                        showOutOrderDialog("是否出仓当前出货单");
                    } else {
                        if (mIsLoad) {
                            Intent intent = new Intent(FactoryNewOutOrderDetailsActivity.this, ScanQRActivity.class);
                            startActivityForResult(intent, REQUEST_MAC_CODE);
                        } else {
                            Toast.makeText(this.getApplication(), "请先加载一次分配的设备", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (mOrderStatus == 1) {
                    showPutOrderDialog("是否投放当前出货单");
                }
                break;
            }
        }
    }

    /**
     * Adapter over its own copy of the rows; setItems replaces that copy, so later changes to
     * mDevices show only after setItems is called again.
     */
    class OderAdapter extends BaseAdapter {
        private ArrayList<JSONObject> items = new ArrayList<>();

        public void setItems(ArrayList<JSONObject> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public JSONObject getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Reuses recycled rows through a ViewHolder stored in the view tag, so findViewById runs
         * only when a row is first inflated.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (null == convertView) {
                convertView = getLayoutInflater().inflate(R.layout.item_factory_new_order_details, null);
                holder = new ViewHolder();
                holder.iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
                holder.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
                holder.deleteRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.deleteRelativeLayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                // The delete control is hidden once the status is above 0, so rows can be removed
                // only while the status is 0 or below.
                if (mOrderStatus > 0) {
                    holder.deleteRelativeLayout.setVisibility(View.GONE);
                } else {
                    holder.deleteRelativeLayout.setVisibility(View.VISIBLE);
                }
                JSONObject item = items.get(position);
                holder.iconImageView.setBackgroundResource(mImageId);
                holder.snTextView.setText(item.optString("articleequipmentsn"));
                holder.timeTextView.setText(TimeUtil.dealDateFormat(item.optString("modificationdate")));
                // The row's JSON is stored in the delete control's tag so the shared
                // mDeleteClickListener knows which device was tapped.
                holder.deleteRelativeLayout.setTag(item);
                holder.deleteRelativeLayout.setOnClickListener(mDeleteClickListener);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    class ViewHolder {
        ImageView iconImageView;
        TextView snTextView;
        TextView timeTextView;
        RelativeLayout deleteRelativeLayout;
    }

    /**
     * One listener for the delete control of every row; it reads the row JSON from the tag and
     * asks for confirmation before removeDeviceToOutOrder runs.
     */
    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                JSONObject jsonObject = (JSONObject) v.getTag();
                String sn = jsonObject.optString("articleequipmentsn");
                String msg = "是否删除设备" + sn;
                showRemoveDialog(sn, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens a new progress dialog and keeps it in mMyProgressDialog; disDialog and the helpers
     * below act on whichever dialog was opened last.
     */
    private void showDialog(String dialogMessage) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(dialogMessage);
    }

    private void setDialogMsg(String dialogMessage) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(dialogMessage);
        }
    }

    /**
     * Stops the message runnable before setting the icon; does nothing when no dialog has been
     * opened.
     */
    private void setDialogImage(int ResId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(ResId);
        }
    }

    /**
     * Closes the progress dialog one second later through the main-thread mHandler.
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
     * Dismiss errors are caught and only logged, so this can be called from any callback path,
     * including onDestroy.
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
     * The right button confirms: it closes the prompt, shows progress and sends the stored mSn,
     * while the left button only closes the prompt. Each show*Dialog helper stores its prompt in
     * mMsgTipDialog so onDestroy can dismiss the latest one.
     */
    private void showAddDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this, msg, "分配设备", true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                dialog.dismiss();
                showDialog("正在分配");
                addDeviceToOutOrder(mSn);
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * The serial comes from the tapped row rather than from mSn, since removal can target any
     * listed device.
     */
    private void showRemoveDialog(final String sn, String msg) {
        mMsgTipDialog = new MsgTipDialog(this, msg, "取消分配", true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                dialog.dismiss();
                showDialog("正在取消");
                removeDeviceToOutOrder(sn);
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Confirming runs outOrderFactory, and on success that re-reads the status so the bottom bar
     * updates.
     */
    private void showOutOrderDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this, msg, "出仓出货单", true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                dialog.dismiss();
                showDialog("正在出仓");
                outOrderFactory();
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Confirming runs putOrderFactory; as with the other prompts, cancelling sends nothing.
     */
    private void showPutOrderDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this, msg, "开启投放", true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                dialog.dismiss();
                showDialog("正在投放");
                putOrderFactory();
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Requests one page of ten devices for this shipment, newest creationdate first, and appends
     * its rows to mDevices on the main thread. Only page-1 calls start a new generation, and later
     * pages reuse the current one, so a page-2 request sent before a reload is dropped when it
     * answers. Example: page 1 goes out as generation 4, then an add succeeds and page 1 goes out
     * again as 5; when the reply for 4 arrives it is ignored, so the list is not filled twice.
     */
    private void getOrderList(final String currentPage) {
        if ("1".equals(currentPage)) {
            mRequestGen++;
        }
        final int gen = mRequestGen;
        try {
            JSONObject requestJson = new JSONObject();
            JSONObject entityJson = new JSONObject();
            // The list is filtered by both the investment order and the shipment id.
            entityJson.put("investmentorderid", mOrderJson.optString("investmentorderid"));
            entityJson.put("shipmentid", mOrderId);
            requestJson.put("current", currentPage);
            requestJson.put("size", "10");
            requestJson.put("order", "creationdate");
            requestJson.put("sort", "desc");
            requestJson.put("entity", entityJson);
            // OkHttp calls back on a background thread, so each step that touches views, mDevices
            // or the flags goes through runOnUiThread.
            ServiceApi.getHasOutDeviceList(User.get(this).getUserToken(), requestJson.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != mRequestGen) {
                                return;
                            }
                            mIsLoad = false;
                            // A failed page is handed back so the next pull from the bottom asks
                            // for it again: a failure on page 3 moves mLastPage from 3 to 2, and a
                            // failed page 1 leaves it at 0.
                            if (mLastPage == Integer.parseInt(currentPage)) {
                                mLastPage--;
                            }
                            disDialog();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        // mToltal is written here on the network thread before the generation
                        // check, so even a reply that is later dropped updates the page count.
                        mToltal = getPageTotal(json.optInt("total"));

                        final JSONArray recordsJsonArray = json.optJSONArray("records");

                        // Each page reply also re-reads the shipment status, which in turn redraws
                        // the bottom bar.
                        getOutInvestorDetails();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (gen != mRequestGen) {
                                    return;
                                }
                                // A missing or empty records array still counts as a successful
                                // load, and the title and adapter are refreshed with the rows
                                // already held.
                                if (recordsJsonArray != null && recordsJsonArray.length() > 0) {
                                    for (int i = 0; i < recordsJsonArray.length(); i++) {
                                        JSONObject obj = recordsJsonArray.optJSONObject(i);
                                        mDevices.add(obj);
                                    }
                                }
                                mIsLoad = true;
                                disDialog();
                                // With 7 rows loaded and a quantity of 10, the title ends in
                                // (7/10).
                                setToolBarTitle("出货单详情（" + mDevices.size() + "/" + mDeviceTotal + "）");
                                mAdapter.setItems(mDevices);
                            }
                        });

                    } catch (Exception e) {
                        // A body that fails to parse clears mIsLoad, which blocks the scan action
                        // until a later load succeeds.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIsLoad = false;
                                disDialog();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Reached when building or sending the request throws, for example when mOrderJson is
            // null.
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsLoad = false;
                    disDialog();
                }
            });
        }
    }

    /**
     * Number of pages of ten needed for total rows, rounded up: 25 gives 2 full pages plus 1 for
     * the remainder, so 3; 20 gives 2; 0 gives 0. The divisor has to stay equal to the size sent
     * in getOrderList.
     */
    private int getPageTotal(int total) {
        int pageTotal = total / 10;
        return (total % 10 > 0) ? pageTotal + 1 : pageTotal;
    }

    /**
     * Fetches the shipment record, reads its status string as an integer into mOrderStatus, then
     * redraws the bottom bar on the main thread. A failed request is ignored, and a missing record
     * or a non-numeric status is only logged, so the previous status and buttons stay.
     */
    private void getOutInvestorDetails() {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("shipmentid", mOrderJson.optString("shipmentid"));
            ServiceApi.getOutOrderDetails(User.get(this).getUserToken(), requestJson.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        // The status is assigned on the network thread; only initButtonView moves
                        // to the main thread.
                        mOrderStatus = Integer.valueOf(json.optJSONObject("record").optString("status"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initButtonView();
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
     * Looks up a scanned serial and offers to assign mSn to this shipment only when the server
     * answers code 200 with a record prefix of zm or um, in any case. Every other outcome closes
     * the progress dialog and shows a toast: a failed request, a non-JSON body, another code,
     * another prefix, or a missing record, whose null access the inner handler catches.
     */
    private void getXMJInfoOnWexin(String sn) {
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
                        Toast.makeText(getApplication(), R.string.add_device_request_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the network thread and kept in data, because an OkHttp body
                // can be consumed only once.
                final String data = response.body().string();
                try {
                    final JSONObject json = new JSONObject(data);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                if (json.optInt("code") == 200) {
                                    String prefix = json.optJSONObject("record").optString("prefix").toUpperCase();
                                    if (!prefix.equalsIgnoreCase("zm") && !prefix.equalsIgnoreCase("um")) {
                                        Toast.makeText(getApplication(), "不是小魔夹或者雨伞二维码", Toast.LENGTH_SHORT).show();
                                    } else {
                                        String msg = "是否分配设备" + mSn;
                                        showAddDialog(msg);
                                    }
                                } else {
                                    Toast.makeText(getApplication(), "二维码错误11", Toast.LENGTH_SHORT).show();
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

    /**
     * Assigns the serial to this shipment. On code 200 the list is cleared and reloaded from page
     * 1, so the rows, the count in the title and the bottom bar reflect the new device; other
     * codes show the server's message text.
     */
    private void addDeviceToOutOrder(String sn) {
        Map<String, String> map = new HashMap<>();
        map.put("equipmentsn", sn);
        map.put("shipmentid", mOrderId);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.addDeviceToOutOrder(map, new Callback() {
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
                final String data = response.body().string();
                try {
                    final JSONObject json = new JSONObject(data);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                if (json.optInt("code") == 200) {
                                    Toast.makeText(getApplication(), "分配成功", Toast.LENGTH_SHORT).show();
                                    mDevices.clear();
                                    mLastPage = 1;
                                    getOrderList("1");
                                } else {
                                    Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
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

    /**
     * Unassigns a device by its serial, sending the serial with the investment order and shipment
     * ids as a JSON body. Success reloads from page 1 without a toast, and other codes show the
     * server's message. If building the body throws, the exception is only logged.
     */
    private void removeDeviceToOutOrder(String articleequipmentsn) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("articleequipmentsn", articleequipmentsn);
            jsonObject.put("investmentorderid", mOrderJson.optString("investmentorderid"));
            jsonObject.put("shipmentid", mOrderId);

            ServiceApi.removeDeviceToOutOrder(User.get(this).getUserToken(), jsonObject.toString(), new Callback() {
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
                        final JSONObject json = new JSONObject(response.body().string());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                if (json.optInt("code") == 200) {
                                    mDevices.clear();
                                    mLastPage = 1;
                                    getOrderList("1");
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
                                disDialog();
                                Toast.makeText(getApplication(), R.string.add_device_analysis_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends this shipment to its next step. On code 200 it calls getOutInvestorDetails, so the
     * button bar changes only after the server reports the new status, not on this reply alone.
     */
    private void outOrderFactory() {
        Map<String, String> map = new HashMap<>();
        map.put("shipmentid", mOrderId);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.outOrderFactory(map, new Callback() {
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
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200) {
                                getOutInvestorDetails();
                                Toast.makeText(getApplication(), "出仓成功", Toast.LENGTH_SHORT).show();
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
                            disDialog();
                            Toast.makeText(getApplication(), R.string.add_device_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as outOrderFactory but against the putOrderFactory endpoint, and reached from
     * status 1 through onClick; success re-reads the status so the bottom bar hides or changes.
     */
    private void putOrderFactory() {
        Map<String, String> map = new HashMap<>();
        map.put("shipmentid", mOrderId);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.putOrderFactory(map, new Callback() {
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
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200) {
                                getOutInvestorDetails();
                                Toast.makeText(getApplication(), "已开启投放", Toast.LENGTH_SHORT).show();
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
                            disDialog();
                            Toast.makeText(getApplication(), R.string.add_device_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
