/*
 * Shows a paged, filterable list of investor orders and lets the user move an order forward by
 * shipping it out, placing it, or entering express details. getOrderList builds each request from
 * shared state: the status filter mOrderType, the optional name and account search terms, and the
 * requested page. Its OkHttp callback appends the returned rows to mOrderList on the UI thread,
 * then copies them into OderAdapter. Resume, pull-down, search, a filter choice and a successful
 * order action all clear mOrderList, reset mLastPage to 1 and request page 1; pull-up requests the
 * next page only while mLastPage is below the page total. Row buttons carry their order JSON as
 * the view tag, and each opens a confirmation or express dialog, shows a progress dialog and sends
 * one request whose success reloads the first page.
 */
package com.dortevex.xmj.factoryout;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.dortevex.xmj.widget.ActionSheet;
import com.dortevex.xmj.widget.ExpressDialog;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/*
* 投资人出仓订单
* */
public class FactoryOutUserActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The string goes straight into the "status" request parameter; onCreate starts it at "0" and
     * switchType replaces it with a code from "0" to "4".
     */
    private String mOrderType;//订单状态筛选   0已下单  1已付款  2已出仓  3已投放  4已寄出
    /**
     * Accumulates rows across pages for the current listing. It is cleared before each page-1
     * request, responses append to it, and after each response the adapter receives a copy of it.
     */
    private ArrayList<JSONObject> mOrderList = new ArrayList<>();
    /**
     * Last page requested, starting from 1; pull-up increments it before asking for that page.
     */
    private int mLastPage;//当前页数
    /**
     * Page count derived from the server's totalCount by getPageTotal; pull-up stops requesting
     * once mLastPage reaches it.
     */
    private int mToltal;//总页数
    private PullToRefreshListView mListView;
    private OderAdapter mAdapter;
    private LinearLayout mOrderNoLinearLayout;
    private RelativeLayout mSearchRelativeLayout;
    private EditText mSnEditText;//投资人账户输入框
    private EditText mNameEditText;//姓名输入框
    private ExpressDialog mExpressDialog;
    List<JSONObject> mDevices = new ArrayList<>();
    /**
     * Holds only the most recently shown progress dialog, which disDialog dismisses when a request
     * finishes or the activity is destroyed.
     */
    private MyProgressDialog mMyProgressDialog;
    private RelativeLayout mListViewRelativeLayout;
    /**
     * The confirmation dialog last shown for a ship-out or placement, kept so onDestroy can close
     * it if it is still showing.
     */
    private MsgTipDialog mMsgTipDialog;
    private Handler mHandler = new Handler();
    private String mUserId;
    /**
     * Name and account search terms, read from the two inputs when search is tapped; null means
     * getOrderList leaves that key out of the request.
     */
    private String mName;
    private String mPhone;
    /**
     * Incremented for every page-1 request. Each list callback captures the value current when it
     * was sent and drops its response if a newer page-1 request has been made since.
     */
    private int mListGeneration;//列表请求序号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("投资人订单");
        setContentView(R.layout.activity_factory_out_user);

        // The adapter starts empty and gets rows only through getOrderList, which onResume calls
        // right after onCreate, so onCreate itself does not load anything.
        mAdapter = new OderAdapter();
        // The default filter is status "0", so the first load lists newly placed orders.
        mOrderType = "0";
        setRightButtonText("筛选");
        mSnEditText = (EditText) findViewById(R.id.snEditText);
        mNameEditText = (EditText) findViewById(R.id.nameEditText);
        mSearchRelativeLayout = (RelativeLayout) findViewById(R.id.searchRelativeLayout);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListViewRelativeLayout = (RelativeLayout) findViewById(R.id.listViewRelativeLayout);
        mOrderNoLinearLayout = (LinearLayout) findViewById(R.id.orderNoLinearLayout);
        mListView.setAdapter(mAdapter);

        // BOTH enables pull-down to reload and pull-up to load more; the listener below tells them
        // apart by the current mode.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    // 上拉
                    case PULL_FROM_END:
                        // 判断是否能加载
                        if (mLastPage < mToltal) //用mLastPage判断是否能加载下一页，mToltal是总页数
                        {
                            mLastPage++;
                            getOrderList(Integer.toString(mLastPage));
                        }
                        // 延时结束刷新
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    // 下拉
                    case PULL_FROM_START:
                        // Pull-down drops the loaded rows and restarts at page 1. That request
                        // bumps mListGeneration, so late replies for pages of the older listing
                        // are ignored.
                        mLastPage = 1;
                        mOrderList.clear();
                        getOrderList("1");
                        // 延时结束刷新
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
        // Switches the label between the pull-up and pull-down texts on each pull event; onCreate
        // sets the pull-up text first to match the initial state.
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView,
                                    PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Reset the Listview label according to the currently set mode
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
        // Only the search bar is wired to this activity's onClick; the filter button is handled
        // through onRightButtonClick.
        mSearchRelativeLayout.setOnClickListener(this);
        mUserId = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mOrderList.clear();
        mLastPage = 1;
        getOrderList("1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        switchType();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchRelativeLayout://搜索
                // Blank or whitespace-only input becomes null, so getOrderList leaves that search
                // key out. Both terms persist and also apply to later paging and filter changes.
                mName = mNameEditText.getText().toString().trim();
                if (TextUtils.isEmpty(mName)) {
                    mName = null;
                }

                mPhone = mSnEditText.getText().toString().trim();
                if (TextUtils.isEmpty(mPhone)) {
                    mPhone = null;
                }

                // Search restarts the listing from page 1 with the new terms.
                mLastPage = 1;
                mOrderList.clear();
                getOrderList("1");
                break;
        }
    }

    /**
     * Creates and shows a new progress dialog on each call and replaces the reference to any
     * earlier one.
     */
    private void showDialog(String massge) {
        mMyProgressDialog = MyProgressDialog.show(FactoryOutUserActivity.this);
        mMyProgressDialog.setMessage(massge);
    }

    /**
     * Does nothing if no progress dialog has been created yet; otherwise dismisses the latest one.
     */
    private void disDialog() {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        // 输入中
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (s.toString() != null) {
                mUserId = s.toString();
                mLastPage = 1;
                mOrderList.clear();
                getOrderList("1");
            } else if (s.toString() == null || s.toString().length() == 0) {
                mUserId = null;
                mLastPage = 1;
                mLastPage = 1;
                mOrderList.clear();
                getOrderList("1");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Renders each order row with its fields and only the action buttons that apply to its status.
     * Clicks go to the activity's shared listeners, which read the order from the clicked view's
     * tag.
     */
    class OderAdapter extends BaseAdapter {
        /**
         * A separate list from mOrderList, so the adapter shows only what setItems last copied in.
         */
        private ArrayList<JSONObject> items = new ArrayList<>();

        /**
         * Replaces the whole content with a copy of the given list and redraws. Because every list
         * response calls it with mOrderList, the view stays in step with the accumulated rows.
         */
        public void setItems(ArrayList<JSONObject> list) {
            items.clear();
            items.addAll(list);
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
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Row views are inflated once and then reused; the ViewHolder stored in the tag avoids
            // repeated findViewById calls when a recycled view comes back.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_investor_xmj_out_order_list, null);
                holder = new ViewHolder();
                holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.phoneTextView = (TextView) convertView.findViewById(R.id.phoneTextView);
                holder.numTextView = (TextView) convertView.findViewById(R.id.numTextView);
                holder.statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
                holder.expressTextView = (TextView) convertView.findViewById(R.id.expressTextView);

                holder.outRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.outRelativeLayout);
                holder.putRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.putRelativeLayout);
                holder.expressRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.expressRelativeLayout);
                holder.detailsRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.detailsRelativeLayout);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject item = items.get(i);

                holder.nameTextView.setText(item.optString("investorname"));//人名
                holder.phoneTextView.setText(item.optString("investoraccount"));//投资人账户

                // The quantity is shown with an "X" prefix; for example, phoneholdernum 5 displays
                // as X5.
                holder.numTextView.setText("X" + item.optString("phoneholdernum"));//数量
                //0待付款  1已付款  2已出仓  3已投放  4已寄出
                int status = item.optInt("status");
                // Status 0 shows awaiting payment, 1 paid, 2 shipped out, 3 placed and 4 sent.
                // Only status 1 shows the ship-out button, and only status 2 shows the place and
                // express buttons. Any other value keeps this default label.
                String text = "已下单";
                if (status == 0) {
                    text = "待付款";
                    //操作按钮全部隐藏
                    holder.outRelativeLayout.setVisibility(View.GONE);
                    holder.putRelativeLayout.setVisibility(View.GONE);
                    holder.expressRelativeLayout.setVisibility(View.GONE);

                } else if (status == 1) {
                    text = "已付款";
                    //取出RelativeLayout可见  其他隐藏
                    holder.outRelativeLayout.setVisibility(View.VISIBLE);
                    holder.putRelativeLayout.setVisibility(View.GONE);
                    holder.expressRelativeLayout.setVisibility(View.GONE);

                } else if (status == 2) {
                    text = "已出仓";
                    //投放RelativeLayout和快递RelativeLayout可见  其他隐藏
                    holder.outRelativeLayout.setVisibility(View.GONE);
                    holder.putRelativeLayout.setVisibility(View.VISIBLE);
                    holder.expressRelativeLayout.setVisibility(View.VISIBLE);

                } else if (status == 3) {
                    text = "已投放";
                    //操作按钮全部隐藏
                    holder.outRelativeLayout.setVisibility(View.GONE);
                    holder.putRelativeLayout.setVisibility(View.GONE);
                    holder.expressRelativeLayout.setVisibility(View.GONE);

                } else if (status == 4) {
                    text = "已寄出";
                    //操作按钮全部隐藏
                    holder.outRelativeLayout.setVisibility(View.GONE);
                    holder.putRelativeLayout.setVisibility(View.GONE);
                    holder.expressRelativeLayout.setVisibility(View.GONE);

                }
                // The courier firm counts as absent when the key is missing or JSON null, when its
                // text is "null" in any case, or when it is empty; in each case the row shows the
                // none placeholder.
                if (item.isNull("courierfirm") || item.optString("courierfirm").equalsIgnoreCase("null") || item.optString("courierfirm").equalsIgnoreCase("")) {
                    holder.expressTextView.setText("暂无");
                } else {
                    holder.expressTextView.setText(item.optString("courierfirm"));//快递公司
                }
                holder.statusTextView.setText(text);
                // Every clickable area carries the row's JSON as its tag. One listener instance
                // can therefore serve all rows, and a recycled view picks up the current row's
                // order on each bind.
                holder.detailsRelativeLayout.setTag(item);
                holder.detailsRelativeLayout.setOnClickListener(mDetailsClick);
                holder.outRelativeLayout.setTag(item);
                holder.outRelativeLayout.setOnClickListener(mOutClick);
                holder.putRelativeLayout.setTag(item);
                holder.putRelativeLayout.setOnClickListener(mPutClick);
                holder.expressRelativeLayout.setTag(item);
                holder.expressRelativeLayout.setOnClickListener(mExpressClick);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    //订单详情调转
    private View.OnClickListener mDetailsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Passes the whole order as JSON text under the extra key, so the details screen
                // gets every field without another request.
                JSONObject item = (JSONObject) view.getTag();
                Intent intent = new Intent(FactoryOutUserActivity.this, FactoryOutDetailsActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", item.toString());
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //已付款操作
    private View.OnClickListener mOutClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The id comes from the tagged row JSON; optString returns an empty string when
                // the key is absent.
                JSONObject item = (JSONObject) view.getTag();
                final String investorderid = item.optString("investorderid");//oderID
                showOutMsgDialog(investorderid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //已出仓操作
    private View.OnClickListener mPutClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                JSONObject item = (JSONObject) view.getTag();
                final String investorderid = item.optString("investorderid");//oderID
                showPutMsgDialog(investorderid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //快递操作
    private View.OnClickListener mExpressClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                JSONObject item = (JSONObject) view.getTag();
                final String investorderid = item.optString("investorderid");//oderID
                showExpressDialog(investorderid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Asks for confirmation before shipping out. Confirm closes the dialog, shows the progress
     * dialog and sends the request; cancel only closes the dialog. It is stored in mMsgTipDialog
     * so onDestroy can close it.
     */
    private void showOutMsgDialog(final String investorderid) {
        //出仓提示框
        mMsgTipDialog = new MsgTipDialog(this, "是否出仓当前订单", "出仓订单",
                "取消", "确定", 0xff3e95ea, true,
                new MsgTipDialog.DialogClickListener() {

                    @Override
                    public void onLeftBtnClick(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightBtnClick(Dialog dialog,
                                                String input) {
                        dialog.dismiss();
                        showDialog("正在出仓订单");//出仓提示框消失显示  正在出仓
                        outInvestorOrder(investorderid);
                    }
                });
        mMsgTipDialog.show();
    }

    /**
     * The same confirm flow as showOutMsgDialog, ending in putInvestorOrder instead.
     */
    private void showPutMsgDialog(final String investorderid) {
        //投放提示框
        mMsgTipDialog = new MsgTipDialog(this, "是否投放当前订单", "投放订单",
                "取消", "确定", 0xff3e95ea, true,
                new MsgTipDialog.DialogClickListener() {

                    @Override
                    public void onLeftBtnClick(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightBtnClick(Dialog dialog,
                                                String input) {
                        dialog.dismiss();
                        showDialog("正在投放订单");//投放提示框消失显示  正在投放
                        putInvestorOrder(investorderid);
                    }
                });
        mMsgTipDialog.show();
    }

    /**
     * On confirm, the express dialog hands back the courier firm and tracking number that were
     * entered; they are passed unchanged to inputInvestorExpress.
     */
    private void showExpressDialog(final String investorderid) {
        //快递对话框
        mExpressDialog = new ExpressDialog(this, new ExpressDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onOkListener(Dialog dialog,
                                     String kuaidigongsi, String kuaididanhao) {//点确定之后
                dialog.dismiss();
                showDialog("正在修改快递");
                inputInvestorExpress(investorderid, kuaidigongsi, kuaididanhao);//向后台发送修改快递请求
            }

        });
        mExpressDialog.show();
    }

    /**
     * Cached child views of one row, stored as the row view's tag.
     */
    class ViewHolder {
        TextView nameTextView;//姓名
        TextView phoneTextView;//投资人账户
        TextView numTextView;//数量
        TextView statusTextView;//状态
        TextView expressTextView;//快递公司

        RelativeLayout outRelativeLayout;//出仓操作按钮隐藏
        RelativeLayout putRelativeLayout;//投放操作按钮隐藏
        RelativeLayout expressRelativeLayout;//快递操作按钮隐藏
        RelativeLayout detailsRelativeLayout;//详情点调转
    }

    /**
     * Each of the five menu items sets the status filter to its code and restarts from page 1. The
     * name and account search terms are kept.
     */
    private void switchType() {
        ActionSheet menuDialog = new ActionSheet(this);
        menuDialog.addMenuItem("已下单", new View.OnClickListener() {
            public void onClick(View v) {
                mOrderType = "0";
                mLastPage = 1;
                mOrderList.clear();
                getOrderList("1");
            }
        });
        menuDialog.addMenuItem("已付款", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrderType = "1";
                mLastPage = 1;
                mOrderList.clear();
                getOrderList("1");
            }
        });
        menuDialog.addMenuItem("已出仓", new View.OnClickListener() {
            public void onClick(View v) {
                mOrderType = "2";
                mLastPage = 1;
                mOrderList.clear();
                getOrderList("1");
            }
        });
        menuDialog.addMenuItem("已投放", new View.OnClickListener() {
            public void onClick(View v) {
                mOrderType = "3";
                mLastPage = 1;
                mOrderList.clear();
                getOrderList("1");
            }
        });
        menuDialog.addMenuItem("已寄出", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrderType = "4";
                mLastPage = 1;
                mOrderList.clear();
                getOrderList("1");
            }
        });
        menuDialog.show();
    }

    /**
     * 加载订单列表
     */
    private void getOrderList(String page) {
        Map<String, String> params = new HashMap<String, String>();
        // The page size of 10 must match the divisor in getPageTotal; otherwise the page total and
        // the point where pull-up stops would disagree with what the server returns per page.
        params.put("limit", "10");
        params.put("page", page);
        params.put("status", mOrderType);
        // Only a page-1 request starts a new generation; requests for later pages share the
        // generation of the page-1 request that began the listing.
        if ("1".equals(page)) {
            mListGeneration++;
        }
        final int generation = mListGeneration;
        params.put("token", User.get(this).getUserToken());
        // Each optional filter is added only when non-null; otherwise the key is left out of the
        // request entirely.
        if (mUserId != null) {
            params.put("investoruserid", mUserId);
        }
        if (mName != null) {
            params.put("investorname", mName);
        }
        if (mPhone != null) {
            params.put("investoraccount", mPhone);
        }
        ServiceApi.getXMJOrderList(params,
                new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call arg0, IOException arg1) {
                        // A network failure keeps whatever rows were already loaded and only
                        // switches between the list and the empty view.
                        showOrderListError("加载失败，请检查网络是否正常");
                    }

                    @Override
                    public void onResponse(Call call, Response arg1)
                            throws IOException {
                        try {
                            // This callback runs on an OkHttp worker thread, so the rows are
                            // collected and the views touched only inside runOnUiThread below.
                            final JSONObject json = new JSONObject(arg1.body()
                                    .string());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Drops stale responses. Example: choosing filter "1" sets the
                                    // generation to 5, then choosing "2" sets it to 6. If the "1"
                                    // reply arrives last, it sees 5 != 6 and is discarded, so it
                                    // cannot append paid orders to the shipped-out list.
                                    if (generation != mListGeneration) {
                                        return;
                                    }
                                    // Recomputed on every response, so pull-up limits follow the
                                    // server's latest count.
                                    mToltal = getPageTotal(json.optInt("totalCount"));

                                    JSONArray result = json.optJSONArray("result");
                                    // A missing or empty result array adds nothing, so the list
                                    // keeps its earlier rows.
                                    if (result != null && result.length() > 0) {
                                        for (int i = 0; i < result.length(); i++) {
                                            JSONObject order = result.optJSONObject(i);
                                            mOrderList.add(order);
                                        }
                                    }
                                    // Toasts once every row is loaded; for example, with
                                    // totalCount 23 it fires when the third page brings the list
                                    // to 23. With totalCount 0 and no rows it also fires.
                                    if (mOrderList.size() == json.optInt("totalCount")) {
                                        Toast.makeText(getApplication(), "加载完成", Toast.LENGTH_SHORT).show();
                                    }
                                    // Shows the list when there are rows and the no-orders layout
                                    // otherwise.
                                    if (mOrderList.size() > 0) {
                                        mListViewRelativeLayout.setVisibility(View.VISIBLE);
                                        mOrderNoLinearLayout.setVisibility(View.GONE);
                                    } else {
                                        mListViewRelativeLayout.setVisibility(View.GONE);
                                        mOrderNoLinearLayout.setVisibility(View.VISIBLE);
                                    }
                                    mAdapter.setItems(mOrderList);
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Failures reading or parsing the body are reported the same way as
                            // network failures.
                            showOrderListError("解析异常，请重试");
                        }
                    }
                });
    }

    /**
     * Shared by the list request's failure paths. It runs on the UI thread and redraws from
     * whatever mOrderList holds, so earlier pages stay visible.
     */
    private void showOrderListError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();
                if (mOrderList.size() > 0) {
                    mListViewRelativeLayout.setVisibility(View.VISIBLE);
                    mOrderNoLinearLayout.setVisibility(View.GONE);
                } else {
                    mListViewRelativeLayout.setVisibility(View.GONE);
                    mOrderNoLinearLayout.setVisibility(View.VISIBLE);
                }
                mAdapter.setItems(mOrderList);
            }
        });
    }

    //计算订单页数
    private int getPageTotal(int count) {
        // Ceiling division by the page size of 10: count 25 gives 2, plus 1 for the remainder of
        // 5, so 3 pages; count 20 gives exactly 2; count 0 gives 0.
        int page = count / 10;
        if (count % 10 > 0) {
            page++;
        }
        return page;
    }

    /**
     * Sends the ship-out request for one order. Every outcome dismisses the progress dialog that
     * showOutMsgDialog opened.
     */
    private void outInvestorOrder(String investorderid) {//出仓订单
        Map<String, String> params = new HashMap<String, String>();
        params.put("investorderid", investorderid);//orderid
        // The current user's id is sent as the shipper.
        params.put("shipperuserid", User.get(this).getUserId());

        params.put("token", User.get(this).getUserToken());
        ServiceApi.outInvestorOrder(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call arg0, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "出仓失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response arg1) throws IOException {//回调成功的方法
                try {
                    final JSONObject json = new JSONObject(arg1.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();//回到提示框消失
                            // Success is read only from the body's code field being 200; the list
                            // then reloads from page 1 so the row shows the order's new status.
                            // Any other code shows the server's message text.
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), "出仓成功", Toast.LENGTH_SHORT).show();
                                //成功后刷新列表
                                mOrderList.clear();
                                mLastPage = 1;
                                getOrderList("1");
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (Exception e) {
                    // Reached when the body cannot be read or is not JSON. The progress dialog
                    // still has to be dismissed here, or it would stay on screen.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();//回到提示框消失
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });
    }

    /**
     * Follows the same request pattern as outInvestorOrder but sends no shipper id.
     */
    private void putInvestorOrder(String investorderid) {//投放订单
        Map<String, String> params = new HashMap<String, String>();
        params.put("investorderid", investorderid);//orderid

        params.put("token", User.get(this).getUserToken());
        ServiceApi.putInvestorOrder(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call arg0, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "投放失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response arg1) throws IOException {//回调成功的方法
                try {
                    final JSONObject json = new JSONObject(arg1.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();//回到提示框消失
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), "投放成功", Toast.LENGTH_SHORT).show();
                                //成功后刷新列表
                                mOrderList.clear();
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
                            disDialog();//回到提示框消失
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });
    }


    /**
     * Sends the courier firm and tracking number for one order. Success reloads the first page,
     * any other code shows the server message, and network or parse errors show a toast; every
     * path dismisses the progress dialog first.
     */
    private void inputInvestorExpress(String investorderid, String courierFirm, String trackingNumber) {
        //向后台发送修改快递请求
        Map<String, String> params = new HashMap<String, String>();
        params.put("investorderid", investorderid);//orderid
        params.put("courierfirm", courierFirm);
        params.put("trackingnumber", trackingNumber);

        params.put("token", User.get(this).getUserToken());
        ServiceApi.inputInvestorExpress(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call arg0, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "填写失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response arg1) throws IOException {//回调成功的方法
                try {
                    final JSONObject json = new JSONObject(arg1.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();//回到提示框消失
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), "填写成功", Toast.LENGTH_SHORT).show();
                                //成功后刷新列表
                                mOrderList.clear();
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
                            disDialog();//回到提示框消失
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });
    }

}
