/*
 * Shows one investment order and the shipments split from it, and lets the user delete a shipment
 * that has not left or mark the whole order as deployed. onCreate parses the order JSON from the
 * intent and fills the header through initView; every onResume clears mOrderList and sends two
 * requests, one for the first page of shipments and one for the order's current status. OkHttp
 * callbacks parse the response body on their own thread and pass results to runOnUiThread, where
 * views, mOrderList and the adapter are changed. Deleting runs confirm dialog, progress dialog, a
 * check that no devices are assigned, the delete call, then a list reload; deploying runs confirm
 * dialog, progress dialog, a status update, then a details reload. mOrderid, mDeviceTypeStr and
 * mOrderStatus are shared by all these steps.
 */
package com.dortevex.xmj.factoryout;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 投资订单详情
 */
public class FactoryNewOutUserDetailsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Holds the views of one list row so a recycled row skips the findViewById lookups; getView
     * stores it as the row view's tag.
     */
    class ViewHolder {
        ImageView iconImageView;
        TextView numTextView;
        TextView statusTextView;
        TextView timeTextView;
        RelativeLayout deleteRelativeLayout;
    }

    /**
     * Header views; initView fills all of them once, and the status text is rewritten after each
     * details response.
     */
    private TextView mNameTextView;
    private TextView mDeviceTypeTextView;
    private TextView mDeviceNumTextView;
    private TextView mInvestorTypeTextView;
    private TextView mDevicePriceTextView;
    private TextView mAllPriceTextView;
    private TextView mUserTypeTextView;
    private TextView mOrderStatusTextView;
    private TextView mTimeTextView;
    private ListView mListView;
    /**
     * The add and deploy layouts are shown only while the order status is 1 or 2; any other
     * status, including 0, negatives and values above 2, hides both.
     */
    private RelativeLayout mAddRelativeLayout;
    private RelativeLayout mOutOrderRelativeLayout;

    /**
     * Backs mListView; it keeps its own copy of the rows, so clearing mOrderList does not change
     * what is shown until setItems runs again.
     */
    private OderAdapter mAdapter;
    /**
     * The order as parsed from the intent extra; it is passed on unchanged to the add screen, so
     * that screen sees the order as it was when this activity opened.
     */
    private JSONObject mOrderJson;
    /**
     * Accumulates shipment rows from list responses; onResume and a successful delete clear it
     * before each new request so rows are not appended twice.
     */
    private ArrayList<JSONObject> mOrderList = new ArrayList<>();
    /**
     * Order id from the extra; every request here sends it, either as "orderid" or as
     * "investmentorderid".
     */
    private String mOrderid;
    /**
     * Order status, set first from the extra and then replaced by each details response; it
     * decides the status label and whether the two action layouts are visible.
     */
    private int mOrderStatus;

    private MyProgressDialog mMyProgressDialog;
    private int mToltal;
    /**
     * Counts list requests; each request captures the value it raised, and a response is applied
     * only if that value is still the latest.
     */
    private int mListRequestGen;
    /**
     * Product type from the order; "phoneholder", compared ignoring case, picks the first label
     * and icon, any other value the second, and it is forwarded to the shipment details screen.
     */
    private String mDeviceTypeStr;

    /**
     * Holds the most recent message or confirm dialog so onDestroy can dismiss it; each show
     * method replaces the reference.
     */
    private MsgTipDialog mMsgTipDialog;

    /**
     * Adapter for the shipment rows, each a JSONObject from the list response; item ids are just
     * positions.
     */
    class OderAdapter extends BaseAdapter {

        private ArrayList<JSONObject> items = new ArrayList<>();

        /**
         * Copies the given rows into this adapter's list before notifying, so the caller may clear
         * or refill its own list afterwards without affecting what is displayed.
         */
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
        public JSONObject getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vh;
            // A null convertView means a new row must be inflated and its holder built; otherwise
            // the row is recycled and its holder read back from the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_factory_new_out_details, null);
                vh = new ViewHolder();
                vh.iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
                vh.numTextView = (TextView) convertView.findViewById(R.id.numTextView);
                vh.statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
                vh.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
                vh.deleteRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.deleteRelativeLayout);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Any exception while binding is only printed, and the row is returned with whatever
            // it showed before, either freshly inflated or recycled.
            try {
                JSONObject json = items.get(position);
                // Reads the activity field, so every row shows the same icon for the order's
                // product type.
                vh.iconImageView.setBackgroundResource(mDeviceTypeStr.equalsIgnoreCase("phoneholder") ? R.drawable.ic_normal_xmj_icon : R.drawable.ic_landlord_umbrella_icon);
                vh.numTextView.setText("X" + json.optString("quantity"));
                // This local hides the activity field of the same name; the header status is not
                // touched here.
                int mOrderStatus = json.optInt("status");
                // Only shipments with status below 1 get a delete button; a missing status reads
                // as 0 through optInt, so such a row is deletable too.
                if (mOrderStatus < 1) {
                    vh.deleteRelativeLayout.setVisibility(View.VISIBLE);
                } else {
                    vh.deleteRelativeLayout.setVisibility(View.GONE);
                }
                String mStatusStr = "--";
                // Shipment statuses 0 to 5 each have a label; any other value keeps "--".
                switch (mOrderStatus) {
                    case 0:
                        mStatusStr = "未出仓";
                        break;
                    case 1:
                        mStatusStr = "已出仓";
                        break;
                    case 2:
                        mStatusStr = "平台投放已开启";
                        break;
                    case 3:
                        mStatusStr = "平台投放已结束";
                        break;
                    case 4:
                        mStatusStr = "快递已寄出";
                        break;
                    case 5:
                        mStatusStr = "快递已签收";
                        break;
                }
                vh.statusTextView.setText(mStatusStr);
                vh.timeTextView.setText(TimeUtil.dealDateFormat(json.optString("modificationdate")));
                // The row's JSON rides on the delete button's tag because the one listener serves
                // every row and must know which shipment was tapped.
                vh.deleteRelativeLayout.setTag(json);
                vh.deleteRelativeLayout.setOnClickListener(mDeleteClick);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    /**
     * Shared delete handler: reads the shipment id from the tapped button's tag and asks for
     * confirmation; nothing is sent to the server until the dialog's right button is pressed.
     */
    private View.OnClickListener mDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                JSONObject json = (JSONObject) v.getTag();
                String shipmentid = json.optString("shipmentid");
                showRemoveDialog(shipmentid, "是否删除当前出货单");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("投资订单详情");
        setContentView(R.layout.activity_factory_new_out_details);

        mAdapter = new OderAdapter();
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mDeviceTypeTextView = (TextView) findViewById(R.id.deviceTypeTextView);
        mDeviceNumTextView = (TextView) findViewById(R.id.deviceNumTextView);
        mInvestorTypeTextView = (TextView) findViewById(R.id.investorTypeTextView);
        mDevicePriceTextView = (TextView) findViewById(R.id.devicePriceTextView);
        mAllPriceTextView = (TextView) findViewById(R.id.allPriceTextView);
        mUserTypeTextView = (TextView) findViewById(R.id.userTypeTextView);
        mOrderStatusTextView = (TextView) findViewById(R.id.orderStatusTextView);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mListView = (ListView) findViewById(R.id.listView);
        mAddRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);
        mOutOrderRelativeLayout = (RelativeLayout) findViewById(R.id.outOrderRelativeLayout);
        // The adapter is attached while empty; rows appear once the first list response calls
        // setItems.
        mListView.setAdapter(mAdapter);

        mAddRelativeLayout.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        mOutOrderRelativeLayout.setOnClickListener(this);

        // If the extra is missing or not valid JSON the exception is printed and initView never
        // runs, leaving the header blank and mOrderid and mDeviceTypeStr null.
        try {
            Intent intent = getIntent();
            mOrderJson = new JSONObject(intent.getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before requesting because the list response appends to mOrderList; returning
        // from the add or details screen therefore reloads the list instead of duplicating it.
        mOrderList.clear();
        getOrderList();
        getOutInvestorDetails();
    }

    /**
     * Closes the progress dialog and the last message dialog so neither stays attached to the
     * finished activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
        if (mMsgTipDialog != null) {
            mMsgTipDialog.dismiss();
        }
    }

    /**
     * Handles the two header actions; other ids fall through and do nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.addRelativeLayout:
                // Passes the whole order JSON to the add screen; the list shown here is refreshed
                // by onResume when the user comes back.
                Intent intent = new Intent(this, FactoryNewOutOrderAddActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", mOrderJson.toString());
                startActivity(intent);
                break;
            case R.id.outOrderRelativeLayout:
                // Only asks for confirmation; the deploy request is sent from the dialog's right
                // button.
                showOutOrderDialog("是否投放当前投资订单");
                break;
        }
    }

    /**
     * Opens the tapped shipment's detail screen with that row's JSON and the order's product type.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
            Intent intent = new Intent(this, FactoryNewOutOrderDetailsActivity.class);
            intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", item.toString());
            intent.putExtra("com.dortevex.EXTRA_TYPE", mDeviceTypeStr);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the header from mOrderJson and sets mOrderid and mDeviceTypeStr, which later requests,
     * rows and the detail screen depend on, so it must run before any of them.
     */
    private void initView() {
        mOrderid = mOrderJson.optString("orderid");
        mNameTextView.setText(mOrderJson.optString("investoruserid"));
        mDeviceTypeStr = mOrderJson.optString("articleproducttype");
        mDeviceTypeTextView.setText(mDeviceTypeStr.equalsIgnoreCase("phoneholder") ? "小魔夹" : "雨伞");
        mDeviceNumTextView.setText("X" + mOrderJson.optString("articlenum"));
        // Only "offline", ignoring case, gives the first label; any other value, including a
        // missing field, gives the second.
        mInvestorTypeTextView.setText(mOrderJson.optString("investmode").equalsIgnoreCase("offline") ? "线下" : "线上");
        mDevicePriceTextView.setText(mOrderJson.optString("singleamount"));
        // The count goes through optInt, so a missing count gives 0; the price keeps its
        // fraction. For example, "12.5" × 3 gives 37.5.
        mAllPriceTextView.setText(new BigDecimal(mOrderJson.optString("singleamount")).multiply(new BigDecimal(mOrderJson.optInt("articlenum"))).toPlainString());
        // Likewise, only "user" gives the first label and anything else gives the second.
        mUserTypeTextView.setText(mOrderJson.optString("investortype").equalsIgnoreCase("user") ? "用户 " : "平台");
        mOrderStatus = mOrderJson.optInt("status");
        // Order statuses 0 to 4 each map to a label; any other value, such as 5 or a negative,
        // falls through to the last label.
        String mStatusStr = mOrderStatus == 0 ? "待付款" : (mOrderStatus == 1 ? "已付款" : (mOrderStatus == 2 ? "已出仓" : (mOrderStatus == 3 ? "已投放" : (mOrderStatus == 4 ? "已寄出" : "已下单"))));
        mOrderStatusTextView.setText(mStatusStr);
        mTimeTextView.setText(TimeUtil.dealDateFormat(mOrderJson.optString("modificationdate")));
        // Worked cases: status 0 hides both action layouts, 1 and 2 show them, 3 or more hides
        // them again; the same rule is repeated after each details response.
        if (mOrderStatus > 2) {
            mAddRelativeLayout.setVisibility(View.GONE);
            mOutOrderRelativeLayout.setVisibility(View.GONE);
        } else {
            if (mOrderStatus < 1) {
                mAddRelativeLayout.setVisibility(View.GONE);
                mOutOrderRelativeLayout.setVisibility(View.GONE);
            } else {
                mAddRelativeLayout.setVisibility(View.VISIBLE);
                mOutOrderRelativeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens a new progress dialog and keeps it in mMyProgressDialog so disDialog can close it when
     * the request finishes.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogMsg(String msg) {
        if (null != mMyProgressDialog) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    private void setDialogImage(int resid) {
        if (null != mMyProgressDialog) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resid);
        }
    }

    /**
     * Dismisses the current progress dialog if one exists; any exception from dismiss is only
     * printed.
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
     * One-message dialog whose two buttons both just close it.
     */
    private void showMsgDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(FactoryNewOutUserDetailsActivity.this, msg, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String editStr) {
                dialog.dismiss();
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * The shipment id is final so the right-button callback can pass it on; that button shows the
     * progress dialog and starts the check, and every outcome of removeOutOrderIfEmpty and
     * removeOutOrder then closes it.
     */
    private void showRemoveDialog(final String shipmentid, String msg) {

        mMsgTipDialog = new MsgTipDialog(FactoryNewOutUserDetailsActivity.this, msg, "删除出货单", true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String editStr) {
                dialog.dismiss();
                showDialog("正在删除");

                removeOutOrderIfEmpty(shipmentid);
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * The right button shows the progress dialog and calls outInvestorOrder, whose every outcome
     * closes it again.
     */
    private void showOutOrderDialog(final String msg) {

        mMsgTipDialog = new MsgTipDialog(FactoryNewOutUserDetailsActivity.this, msg, "投放订单", true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String editStr) {
                dialog.dismiss();
                showDialog("正在投放");

                outInvestorOrder();
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Refreshes the order status from the server and reapplies the label and visibility rule used
     * in initView; the rest of the header keeps the values from the extra.
     */
    private void getOutInvestorDetails() {
        try {
            JSONObject parmJson = new JSONObject();
            parmJson.put("orderid", mOrderid);
            ServiceApi.getOutInvestorDetails(User.get(this).getUserToken(), parmJson.toString(), new Callback() {
                // A failed request changes nothing, so the header keeps its last status.
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        JSONObject recordJson = json.optJSONObject("record");
                        // The field is written on the callback thread and read inside the runnable
                        // below; if "record" is absent the exception is printed and no UI update
                        // is posted.
                        mOrderStatus = recordJson.optInt("status");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String mStatusStr = mOrderStatus == 0 ? "待付款" : (mOrderStatus == 1 ? "已付款" : (mOrderStatus == 2 ? "已出仓" : (mOrderStatus == 3 ? "已投放" : (mOrderStatus == 4 ? "已寄出" : "已下单"))));
                                mOrderStatusTextView.setText(mStatusStr);
                                if (mOrderStatus > 2) {
                                    mAddRelativeLayout.setVisibility(View.GONE);
                                    mOutOrderRelativeLayout.setVisibility(View.GONE);
                                } else {
                                    if (mOrderStatus < 1) {
                                        mAddRelativeLayout.setVisibility(View.GONE);
                                        mOutOrderRelativeLayout.setVisibility(View.GONE);
                                    } else {
                                        mAddRelativeLayout.setVisibility(View.VISIBLE);
                                        mOutOrderRelativeLayout.setVisibility(View.VISIBLE);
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
     * Fetches only page 1, up to 10 shipments, newest first. The results of the latest request
     * are appended to mOrderList on the UI thread, and the adapter gets a copy.
     */
    private void getOrderList() {
        try {
            // Filter and paging go in one body: the filter sits under "entity", paging and sort
            // order at the top level.
            JSONObject parmJson = new JSONObject();
            JSONObject parm2 = new JSONObject();
            parm2.put("investmentorderid", mOrderid);

            parmJson.put("current", "1");
            parmJson.put("size", "10");
            parmJson.put("order", "creationdate");
            parmJson.put("sort", "desc");
            parmJson.put("entity", parm2);

            // Incremented on the calling thread, so each request gets a new value and any response
            // from an earlier request is ignored.
            final int gen = ++mListRequestGen;
            ServiceApi.getDeviceOutOrderList(User.get(this).getUserToken(), parmJson.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(), "网络异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        mToltal = getPageTotal(json.optInt("total"));
                        final ArrayList<JSONObject> items = new ArrayList<>();
                        // Records missing or empty leave items empty; the list is then redrawn
                        // with whatever mOrderList already holds.
                        JSONArray array = json.optJSONArray("records");
                        if (null != array) {
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject itemJson = array.optJSONObject(i);
                                    items.add(itemJson);
                                }
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A newer list request has been sent, so this response is dropped.
                                if (gen != mListRequestGen) {
                                    return;
                                }
                                mOrderList.addAll(items);
                                // The toast appears only when all rows fit in this one page, for
                                // example total 7 with 7 records; with total 15 only 10 are loaded
                                // and no toast shows.
                                if (mOrderList.size() == json.optInt("total")) {
                                    Toast.makeText(getApplication(), "加载完成", Toast.LENGTH_SHORT).show();
                                }
                                // Hands the adapter a copy via setItems, so the adapter never
                                // shares mOrderList itself.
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
     * Number of pages of 10 needed for a count, rounding up: 23 gives 2 full pages plus a
     * remainder of 3, so 3; 20 gives 2; 0 gives 0.
     */
    private int getPageTotal(int all) {
        int num = 0;
        int i = all / 10;
        int j = all % 10;
        if (j > 0) {
            num = i + 1;
        } else {
            num = i;
        }
        return num;
    }

    /**
     * A pre-check before deleting a shipment. It asks for devices already assigned to this
     * shipment and calls removeOutOrder only when the server reports none.
     */
    private void removeOutOrderIfEmpty(final String shipmentid) {
        try {
            JSONObject parmJson = new JSONObject();
            JSONObject parm2 = new JSONObject();
            // Filters by both the order and the shipment, so only devices assigned to this one
            // shipment are counted.
            parm2.put("investmentorderid", mOrderid);
            parm2.put("shipmentid", shipmentid);

            parmJson.put("current", "1");
            parmJson.put("size", "10");
            parmJson.put("order", "creationdate");
            parmJson.put("sort", "desc");
            parmJson.put("entity", parm2);

            ServiceApi.getHasOutDeviceList(User.get(this).getUserToken(), parmJson.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "网络异常，请重试", Toast.LENGTH_SHORT).show();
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
                                // A page count above 0 means total is at least 1, for example
                                // total 3 gives 1 page and blocks the delete; a total of 0, or a
                                // missing total read as 0, lets the delete go ahead.
                                int hasNum = getPageTotal(json.optInt("total"));
                                if (hasNum > 0) {
                                    disDialog();
                                    showMsgDialog("出货单已有分配设备，不能删除");
                                } else {
                                    // The progress dialog stays open here and is closed by
                                    // removeOutOrder once the delete request ends.
                                    removeOutOrder(shipmentid);
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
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
                    Toast.makeText(getApplication(), "解析异常，请重试12", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Deletes one shipment of this order; the server's "code" field decides success, and on any
     * other code its "message" is shown.
     */
    private void removeOutOrder(String shipmentid) {
        try {
            JSONObject parmJson = new JSONObject();
            parmJson.put("shipmentid", shipmentid);
            parmJson.put("investmentorderid", mOrderid);

            ServiceApi.removeOutOrder(User.get(this).getUserToken(), parmJson.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "网络异常，请重试", Toast.LENGTH_SHORT).show();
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
                                    Toast.makeText(getApplication(), "删除成功", Toast.LENGTH_SHORT).show();
                                    // Clearing before the reload keeps the deleted row from coming
                                    // back, since the list response appends to mOrderList and the
                                    // new request makes older pending responses stale.
                                    mOrderList.clear();
                                    getOrderList();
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
                                Toast.makeText(getApplication(), "解析异常，请重试21", Toast.LENGTH_SHORT).show();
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
                    Toast.makeText(getApplication(), "解析，请重试22", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Asks the server to set this order's status to 3, the value the header treats as deployed.
     */
    private void outInvestorOrder() {
        try {
            JSONObject parmJson = new JSONObject();
            parmJson.put("orderid", mOrderid);
            parmJson.put("status", "3");

            ServiceApi.outInvestorOrder(User.get(this).getUserToken(), parmJson.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "网络异常，请重试", Toast.LENGTH_SHORT).show();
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
                                // On success only the details are reloaded; a new status of 3 or
                                // more hides the add and deploy layouts through the same rule as
                                // initView.
                                if (json.optInt("code") == 200) {
                                    Toast.makeText(getApplication(), "投放成功", Toast.LENGTH_SHORT).show();
                                    getOutInvestorDetails();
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
                                Toast.makeText(getApplication(), "解析异常，请重试21", Toast.LENGTH_SHORT).show();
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
                    Toast.makeText(getApplication(), "解析，请重试22", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}
