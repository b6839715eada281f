/*
 * Shows the current user's investor orders one page of ten at a time, filtered by a status code
 * and by optional investor name and account, and lets the user page through them, open an order's
 * details, and run ship, deploy or courier-entry actions. Every path that reloads the list resets
 * the page state and calls getOrderList, which posts a JSON query and applies the response on the
 * UI thread. mRequestSeq tags each query so only the newest response rewrites mOrderList, the page
 * count and the adapter. The three order actions each send a form to the server, show a progress
 * dialog until the reply arrives, and reload page 1 when the reply's code is 200.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.TimeUtil;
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

// 投资方订单管理
public class FactoryNewOutUserActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
    private RelativeLayout mSearchRelativeLayout;
    private EditText mSnEditText,mNameEditText;
    /**
     * Name and account filters read from the search fields; null means the key is left out of the
     * query entity.
     */
    private String mName,mPhone,mUserId;
    private ListView mListView;
    private OderAdapter mAdapter;
    /**
     * Status code sent as the entity's "status". It is set to "0" in onCreate and then to one of
     * "0".."4" by the filter sheet.
     */
    private String mOrderType;

    /**
     * Rows from the latest accepted response. The adapter copies this list in setItems, so
     * clearing it before a request does not blank the rows on screen.
     */
    private ArrayList<JSONObject> mOrderList = new ArrayList<>();

    private RelativeLayout mListViewRelativeLayout,mPreviousRelativeLayout,mNextRelativeLayout,mNumOkRelativeLayout;
    private TextView mTotalNumTextView,mCurrentNumTextView;
    /**
     * mToltal is the page count derived from the server's total and stays 0 until the first
     * response arrives. mLastPage is the 1-based page currently requested or shown.
     */
    private int mToltal,mLastPage;
    /**
     * Incremented once per getOrderList call. A response is applied only if its captured value
     * still equals this field.
     */
    private int mRequestSeq;
    private EditText mNumEditText;
    private LinearLayout mOrderNoLinearLayout;

    /**
     * Replaced on each showDialog call, so disDialog dismisses only the most recently shown
     * progress dialog.
     */
    private MyProgressDialog mMyProgressDialog;
    List<JSONObject> mDevices = new ArrayList<>();

    private Handler mHandler = new Handler();
    private MsgTipDialog mMsgTipDialog;
    private ExpressDialog mExpressDialog;

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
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

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    private View.OnClickListener mDetailsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                JSONObject order = (JSONObject) v.getTag();
                Intent intent = new Intent(FactoryNewOutUserActivity.this, FactoryNewOutUserDetailsActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", order.toString());
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mOutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String investorderid = ((JSONObject) v.getTag()).optString("investorderid");
                showOutMsgDialog(investorderid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mPutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String investorderid = ((JSONObject) v.getTag()).optString("investorderid");
                showPutMsgDialog(investorderid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mExpressClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String investorderid = ((JSONObject) v.getTag()).optString("investorderid");
                showExpressDialog(investorderid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Binds views and listeners and selects status "0". The first load comes from onResume, which
     * runs after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("投资订单");
        setContentView(R.layout.activity_factory_out_user);
        mAdapter = new OderAdapter();
        mOrderType = "0";
        setRightButtonText("筛选");
        mSnEditText = (EditText)findViewById(R.id.snEditText);
        mNameEditText = (EditText)findViewById(R.id.nameEditText);
        mSearchRelativeLayout = (RelativeLayout)findViewById(R.id.searchRelativeLayout);
        // The pull-to-refresh widget is used only for its inner ListView; adapter and item clicks
        // are attached to that list.
        mListView = ((PullToRefreshListView) findViewById(R.id.listview)).getRefreshableView();
        mListViewRelativeLayout = (RelativeLayout)findViewById(R.id.listViewRelativeLayout);
        mOrderNoLinearLayout = (LinearLayout)findViewById(R.id.orderNoLinearLayout);
        mTotalNumTextView = (TextView)findViewById(R.id.totalNumTextView);
        mPreviousRelativeLayout = (RelativeLayout)findViewById(R.id.previousRelativeLayout);
        mCurrentNumTextView = (TextView)findViewById(R.id.currentNumTextView);
        mNextRelativeLayout = (RelativeLayout)findViewById(R.id.nextRelativeLayout);
        mNumEditText = (EditText)findViewById(R.id.numEditText);
        mNumOkRelativeLayout = (RelativeLayout)findViewById(R.id.numOkRelativeLayout);

        mListView.setAdapter(mAdapter);

        mCurrentNumTextView.setText("1");
        // 监听
        mListView.setOnItemClickListener(this);
        mSearchRelativeLayout.setOnClickListener(this);
        mPreviousRelativeLayout.setOnClickListener(this);
        mNextRelativeLayout.setOnClickListener(this);
        mNumOkRelativeLayout.setOnClickListener(this);
        mUserId = null;
    }

    /**
     * Reloads page 1 with the current filters on every resume, including the return from the
     * details screen. This picks up changes made there.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mOrderList.clear();
        mLastPage = 1;
        mCurrentNumTextView.setText("1");
        getOrderList("1");
    }

    /**
     * Dismisses the progress and tip dialogs so they do not stay attached to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }
    }

    /**
     * The toolbar's right button opens the status filter sheet.
     */
    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        switchType();
    }

    /**
     * Search, previous, next and page-jump buttons all share this handler and are told apart by
     * view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchRelativeLayout:
                // Trimmed empty input becomes null so getOrderList omits "investorname" and
                // "investoraccount" rather than sending empty strings.
                mName = mNameEditText.getText().toString().trim();
                if (TextUtils.isEmpty(mName)) {
                    mName = null;
                }
                mPhone = mSnEditText.getText().toString().trim();
                if (TextUtils.isEmpty(mPhone)) {
                    mPhone = null;
                }
                // A new search always restarts at page 1 and keeps the current status filter.
                mCurrentNumTextView.setText("1");
                mLastPage = 1;
                mOrderList.clear();
                getOrderList("1");
                break;
            case R.id.previousRelativeLayout:
                // On page 1 nothing is requested, but the label is still rewritten with the
                // unchanged page.
                if (mLastPage > 1) {
                    mLastPage = mLastPage - 1;
                    mOrderList.clear();
                    getOrderList(Integer.toString(mLastPage));
                }
                mCurrentNumTextView.setText(Integer.toString(mLastPage));
                break;
            case R.id.nextRelativeLayout:
                // Bounded by the page count. Before any response mToltal is 0, so next does
                // nothing.
                if (mLastPage < mToltal) {
                    mLastPage = mLastPage + 1;
                    mOrderList.clear();
                    getOrderList(Integer.toString(mLastPage));
                }
                mCurrentNumTextView.setText(Integer.toString(mLastPage));
                break;
            case R.id.numOkRelativeLayout:
                String num = mNumEditText.getText().toString().trim();
                if (TextUtils.isEmpty(num)) {
                    Toast.makeText(getApplication(), "请输入页码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Text that is not a number within int range is rejected with a message. After
                // that, the number must fall within 1..mToltal.
                int lastPage;
                try {
                    lastPage = Integer.valueOf(num);
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplication(), "请输入正确页码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // This check runs before the lower bound. With mToltal at 0, any positive entry
                // gets the "exceeds total pages" message.
                if (lastPage > mToltal) {
                    Toast.makeText(getApplication(), "页码超过总页数", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (lastPage < 1) {
                    Toast.makeText(getApplication(), "请输入正确页码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Jumping to the page already shown sends no request.
                if (mLastPage == lastPage) {
                    return;
                }
                // Example: with 5 pages on page 2, entering 4 sets mLastPage to 4, requests "4"
                // and updates the label.
                mLastPage = lastPage;
                mOrderList.clear();
                getOrderList(Integer.toString(mLastPage));
                mCurrentNumTextView.setText(Integer.toString(mLastPage));
                break;
        }
    }

    /**
     * The adapter's getItem returns the order JSONObject, which is passed as a string extra under
     * "com.dortevex.EXTRA_ORDER_INFO". Any failure is only logged and nothing opens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject order = (JSONObject)parent.getAdapter().getItem(position);
            Intent intent = new Intent(FactoryNewOutUserActivity.this, FactoryNewOutUserDetailsActivity.class);
            intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", order.toString());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a new progress dialog and keeps it in mMyProgressDialog for the network callbacks to
     * close.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = MyProgressDialog.show(FactoryNewOutUserActivity.this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Null-safe and idempotent on the stored dialog, so onDestroy and each callback can call it
     * freely.
     */
    private void disDialog() {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Asks for confirmation before shipping. Only the confirm button shows progress and calls
     * outInvestorOrder with the captured order id.
     */
    private void showOutMsgDialog(String investorderid) {
        mMsgTipDialog = new MsgTipDialog(this, "是否出仓当前订单", "出仓订单","取消", "确定", -12675606, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String value) {
                dialog.dismiss();
                // The progress dialog opens before the request so every callback branch in
                // outInvestorOrder has one to close.
                showDialog("正在出仓订单");
                outInvestorOrder(investorderid);
            }
        });

        mMsgTipDialog.show();
    }

    /**
     * Same confirm flow as the ship dialog, but it leads to putInvestorOrder.
     */
    private void showPutMsgDialog(String investorderid) {
        mMsgTipDialog = new MsgTipDialog(this, "是否投放当前订单", "投放订单","取消", "确定", -12675606, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String value) {
                dialog.dismiss();
                showDialog("正在投放订单");
                putInvestorOrder(investorderid);
            }
        });

        mMsgTipDialog.show();
    }

    /**
     * Collects a courier company and a tracking number. On OK they go, with the order id, to
     * inputInvestorExpress under a progress dialog.
     */
    private void showExpressDialog(String investorderid) {
        mExpressDialog = new ExpressDialog(this, new ExpressDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onOkListener(Dialog dialog, String name, String num) {
                dialog.dismiss();
                showDialog("正在修改快递");
                inputInvestorExpress(investorderid, name, num);
            }
        });
        mExpressDialog.show();
    }

    /**
     * Each of the five entries sets mOrderType to "0".."4" in menu order and reloads page 1. The
     * name and account filters are kept.
     */
    private void switchType() {
        ActionSheet actionSheet = new ActionSheet(this);
        actionSheet.addMenuItem("已下单", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrderType = "0";
                mLastPage = 1;
                mCurrentNumTextView.setText("1");
                mOrderList.clear();
                getOrderList("1");
            }
        });
        actionSheet.addMenuItem("已付款", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrderType = "1";
                mLastPage = 1;
                mCurrentNumTextView.setText("1");
                mOrderList.clear();
                getOrderList("1");
            }
        });
        actionSheet.addMenuItem("已出仓", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrderType = "2";
                mLastPage = 1;
                mCurrentNumTextView.setText("1");
                mOrderList.clear();
                getOrderList("1");
            }
        });
        actionSheet.addMenuItem("已投放", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrderType = "3";
                mLastPage = 1;
                mCurrentNumTextView.setText("1");
                mOrderList.clear();
                getOrderList("1");
            }
        });
        actionSheet.addMenuItem("已寄出", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrderType = "4";
                mLastPage = 1;
                mCurrentNumTextView.setText("1");
                mOrderList.clear();
                getOrderList("1");
            }
        });
        actionSheet.show();
    }

    // 按当前筛选状态分页请求订单列表
    private void getOrderList(String page) {
        // Any exception while building the query is only logged, and no request is sent.
        try {
            JSONObject json = new JSONObject();
            JSONObject entity = new JSONObject();
            // The status is always sent; the investor filters are added only when non-null.
            entity.put("status", mOrderType);
            // The searched investor goes as its sibling sends it, each field only when set.
            if (mUserId != null) entity.put("investoruserid", mUserId);
            if (mName != null) entity.put("investorname", mName);
            if (mPhone != null) entity.put("investoraccount", mPhone);
            // The page number goes as a string. The "size" of "10" must match the divisor in
            // getPageTotal, or the page count and paging buttons drift out of step.
            json.put("current", page);
            json.put("size", "10");
            json.put("order", "creationdate");
            json.put("sort", "desc");
            json.put("entity", entity);

            // Captured per call, so the callbacks can tell whether a newer query has been issued
            // since.
            final int seq = ++mRequestSeq;
            ServiceApi.getNewXMJOrderList(User.get(this).getUserToken(), json.toString(), new okhttp3.Callback() {

                // A network failure shows a toast even for a superseded request and leaves the
                // list and page count unchanged.
                @Override
                public void onFailure(Call arg0, IOException arg1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(), "加载失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call arg0, Response arg1) throws IOException {
                    try {
                        // A body that fails to parse is only logged; the screen keeps its previous
                        // rows and page count.
                        final JSONObject json = new JSONObject(arg1.body().string());
                        final ArrayList<JSONObject> records = new ArrayList<>();
                        JSONArray array = json.optJSONArray("records");
                        // A missing or empty "records" array yields an empty list, which shows the
                        // no-orders layout.
                        if (array != null && array.length() > 0) {
                            for (int i=0; i < array.length(); i++) {
                                JSONObject order = array.optJSONObject(i);
                                // Each response from the latest request replaces the contents of
                                // mOrderList; responses to older requests are dropped.
                                records.add(order);
                            }
                        }
                        // OkHttp delivers this callback off the main thread. Views, the adapter,
                        // mOrderList and Toast are touched only inside this Runnable.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Drops stale responses. Example: fast next-next clicks send seq 5
                                // then 6; if 5 answers last, it returns here and page 3's rows
                                // stay.
                                if (seq != mRequestSeq) {
                                    return;
                                }
                                // The server's "total" counts orders, not pages; it is converted
                                // with getPageTotal.
                                mToltal = getPageTotal(json.optInt("total"));
                                mOrderList.clear();
                                mOrderList.addAll(records);
                                // True only when one page holds every order. For example, total 7
                                // with 7 records shows the toast, and total 0 with no records also
                                // shows it.
                                if (mOrderList.size() == json.optInt("total")) {
                                    Toast.makeText(getApplication(), "加载完成", Toast.LENGTH_SHORT).show();
                                }
                                mTotalNumTextView.setText(Integer.toString(mToltal));
                                // Toggles between the list container and the empty-state layout by
                                // row count.
                                if (mOrderList.size() > 0) {
                                    mListViewRelativeLayout.setVisibility(View.VISIBLE);
                                    mOrderNoLinearLayout.setVisibility(View.GONE);
                                } else {
                                    mListViewRelativeLayout.setVisibility(View.GONE);
                                    mOrderNoLinearLayout.setVisibility(View.VISIBLE);
                                }
                                // The adapter copies the rows and refreshes the ListView.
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
     * Ceiling division by the page size of 10. For example, 23 gives 2 plus 1 for the remainder,
     * so 3; 20 gives 2; 0 gives 0.
     */
    private int getPageTotal(int total) {
        int pageTotal = total / 10;
        if ((total % 10) > 0) {
            pageTotal = pageTotal + 1;
        }
        return pageTotal;
    }

    /**
     * Caches a row's child views, stored in the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView iconImageView;
        TextView nameTextView,numTextView,timeTextView,statusTextView;
        RelativeLayout testRelativeLayout;
    }

    /**
     * Backs the ListView with its own copy of the order objects, so later changes to mOrderList do
     * not show until setItems is called again.
     */
    class OderAdapter extends BaseAdapter {
        private ArrayList<JSONObject> items = new ArrayList<JSONObject>();

        /**
         * Clears before adding, so the list shows exactly the passed rows rather than appending to
         * the last page.
         */
        public void setItems(ArrayList<JSONObject> items) {
            this.items.clear();
            this.items.addAll(items);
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
            // The row position doubles as the id; no stable id comes from the order data.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and its holder attached only when there is no view to recycle.
            // Otherwise the holder already in the tag is reused.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_factory_new_out_user_details, null);
                holder = new ViewHolder();
                holder.iconImageView = (ImageView)convertView.findViewById(R.id.iconImageView);
                holder.nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
                holder.numTextView = (TextView)convertView.findViewById(R.id.numTextView);
                holder.statusTextView = (TextView)convertView.findViewById(R.id.statusTextView);
                holder.timeTextView = (TextView)convertView.findViewById(R.id.timeTextView);
                holder.testRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.testRelativeLayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject order = items.get(position);
                // An "articleproducttype" of "phoneholder", in any letter case, picks the first
                // icon; any other value, including a missing one, picks the second.
                holder.iconImageView.setBackgroundResource(order.optString("articleproducttype").equalsIgnoreCase("phoneholder") ? R.drawable.ic_normal_xmj_icon : R.drawable.ic_landlord_umbrella_icon);
                // The product label follows the same test as the icon, followed by a tab, "x" and
                // the "articlenum" quantity.
                holder.numTextView.setText((order.optString("articleproducttype").equalsIgnoreCase("phoneholder") ? "小魔夹MS2" : "雨伞") + "\tx" + order.optString("articlenum"));
                // The name slot shows the order's "investoruserid" field.
                holder.nameTextView.setText(order.optString("investoruserid"));
                holder.timeTextView.setText(TimeUtil.dealDateFormat(order.optString("modificationdate")));
                // The test badge shows only when "fortest" is true; a missing key reads as false
                // and hides it.
                holder.testRelativeLayout.setVisibility(order.optBoolean("fortest") ? View.VISIBLE : View.GONE);
                int status = order.optInt("status");
                // Statuses 0 through 4 map to their own labels; any other value, including a
                // missing status that reads as 0, follows these branches, so only unknown codes
                // keep this default.
                String statusType = "已下单";
                if (status == 0) {
                    statusType = "待付款";
                } else if (status == 1) {
                    statusType = "已付款";
                } else if (status == 2){
                    statusType = "已出仓";
                } else if (status == 3){
                    statusType =  "已投放";
                } else if (status == 4) {
                    statusType = "已寄出";
                }
                holder.statusTextView.setText(statusType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The same recycled view is returned even if binding threw, after the exception is
            // logged.
            return convertView;
        }
    }

    /**
     * Ships one order: posts the order id, the current user's id as "shipperuserid" and the token.
     * The progress dialog is closed on every outcome.
     */
    private void outInvestorOrder(String investorderid) {
        Map<String, String> params = new HashMap<>();
        params.put("investorderid", investorderid);
        params.put("shipperuserid", User.get(this).getUserId());
        params.put("token",User.get(this).getUserToken());
        ServiceApi.outInvestorOrder(params, new okhttp3.Callback() {

            @Override
            public void onFailure(Call arg0, IOException arg1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "出仓失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call arg0, Response arg1) throws IOException {
                try {
                    final JSONObject json = new JSONObject(arg1.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // Only code 200 counts as success, which reloads page 1 with the
                            // current filters. Any other code shows the server's "message" text.
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), "出仓成功", Toast.LENGTH_SHORT).show();
                                mOrderList.clear();
                                mLastPage = 1;
                                mCurrentNumTextView.setText("1");
                                getOrderList("1");
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed still closes the progress dialog, so it is not
                    // left spinning.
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
    }

    /**
     * Deploys one order: same flow as outInvestorOrder, but sends only the order id and token,
     * with no shipper id.
     */
    private void putInvestorOrder(String investorderid) {
        Map<String, String> params = new HashMap<>();
        params.put("investorderid", investorderid);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.putInvestorOrder(params, new okhttp3.Callback() {

            @Override
            public void onFailure(Call arg0, IOException arg1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "投放失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call arg0, Response arg1) throws IOException {
                try {
                    final JSONObject json = new JSONObject(arg1.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), "投放成功", Toast.LENGTH_SHORT).show();
                                mOrderList.clear();
                                mLastPage = 1;
                                mCurrentNumTextView.setText("1");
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
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Records courier details for one order: sends the company and tracking number as entered in
     * the dialog, with the order id and token. The reply is handled the same way as the ship and
     * deploy calls.
     */
    private void inputInvestorExpress(String investorderid, String courierfirm, String trackingnumber) {
        Map<String, String> params = new HashMap<>();
        params.put("investorderid", investorderid);
        params.put("courierfirm", courierfirm);
        params.put("trackingnumber", trackingnumber);
        params.put("token",User.get(this).getUserToken());
        ServiceApi.inputInvestorExpress(params, new okhttp3.Callback() {

            @Override
            public void onFailure(Call arg0, IOException arg1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "填写失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call arg0, Response arg1) throws IOException {
                try {
                    final JSONObject json = new JSONObject(arg1.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // After a successful update the list returns to page 1, so the edited
                            // order shows in its place in the current filter.
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), "填写成功", Toast.LENGTH_SHORT).show();
                                mOrderList.clear();
                                mLastPage = 1;
                                mCurrentNumTextView.setText("1");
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
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
