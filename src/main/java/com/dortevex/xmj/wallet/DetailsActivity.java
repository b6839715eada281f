/*
 * Shows the signed-in user's wallet records for a chosen day, month or year in a pull-to-refresh
 * list, ten records per page. onCreate and the time picker reset paging and fetch page 1, pull-up
 * fetches the next page while mLastPage is below mToltal, and pull-down clears the list and
 * fetches page 1 again. Depending on MyApplication.IS_NEW_APP, pages come from getBudgetListNew,
 * or from getBudgetList with totals from getBudgetDetail. Each answer is appended to mItems on the
 * UI thread and mAdapter renders it in one of two record schemas. mRequestSeq drops answers to
 * requests made before the latest page-1 request. A test account instead gets fifty generated
 * records from getTestDetails, with no network calls.
 */
package com.dortevex.xmj.wallet;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.util.OrderUtil;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.TimeSelectorDialog;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List state lives in mItems, mLastPage, mToltal and mRequestSeq; network callbacks reach it only
 * through runOnUiThread, so it is read and written on the UI thread.
 */
public class DetailsActivity extends BaseActivity {

    private PullToRefreshListView mListView;
    /**
     * Only one of the two is visible at a time: the empty layout is chosen whenever mItems has no
     * rows after a load has been handled.
     */
    private LinearLayout mEmptyLinearLayout;
    private LinearLayout mListViewLinearLayout;

    /**
     * The two totals come from getBudgetDetail's consume and profit fields, or are fixed figures
     * for a test account; mDayTextView shows the selected period.
     */
    private TextView mExpenditureTextView;
    private TextView mIncomeTextView;
    private TextView mDayTextView;

    /**
     * Rows of the current period in display order. Page answers append to it, so every page-1 load
     * must clear it first. It holds either old-schema objects (type, cdate) or new-schema objects
     * (billtype, date), depending on IS_NEW_APP.
     */
    private List<JSONObject> mItems = new ArrayList<>();

    private MyProgressDialog mMyProgressDialog;

    /**
     * Reads mItems directly, so list changes appear only after notifyDataSetChanged.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so an id names a slot in the list, not a particular
            // record.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs once
            // for each inflated row rather than on every bind.
            if (view == null) {
                viewHolder = new ViewHolder();
                // Inflated without a parent, so the layout params on item_details' root are not
                // applied by the inflater.
                view = getLayoutInflater().inflate(R.layout.item_details, null);
                viewHolder.iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
                viewHolder.timeTextView = (TextView) view.findViewById(R.id.timeTextView);
                viewHolder.descTextView = (TextView) view.findViewById(R.id.descTextView);
                viewHolder.moneyTextView = (TextView) view.findViewById(R.id.moneyTextView);
                viewHolder.rmbTextView = (TextView) view.findViewById(R.id.rmbTextView);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // The record is read by position, so mItems may change only on the UI thread and each
            // change must be followed by notifyDataSetChanged before the list binds again.
            JSONObject jsonObject = mItems.get(i);
            // There are two record schemas. The new API keys the kind under billtype and the time
            // under date; the old API uses type and cdate. Every branch below sets the label,
            // amount, both colors and the icon, because a recycled row would otherwise keep the
            // previous record's values.
            if (MyApplication.IS_NEW_APP) {
                String billType = jsonObject.optString("billtype");
                // The amount string is shown with a sign prepended: + for money in and - for money
                // out. The amount and currency views share one color per direction; for example,
                // amount 5.00 on a recharge shows +5.00.
                if (billType.equalsIgnoreCase("recharge")) {
                    viewHolder.descTextView.setText(R.string.details_recharge);
                    viewHolder.moneyTextView.setText("+" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFF35C34B);

                    viewHolder.rmbTextView.setTextColor(0xFF35C34B);
                    // chargetype 1 picks the first icon. Any other value picks the other,
                    // including a missing key, which optInt turns into 0.
                    boolean isAlipay = jsonObject.optInt("chargetype") == 1;
                    viewHolder.iconImageView.setBackgroundResource(isAlipay ? R.drawable.ic_details_zhifubao : R.drawable.ix_details_wx);
                } else if (billType.equalsIgnoreCase("withdraw")) {
                    viewHolder.descTextView.setText(R.string.details_cash_withdrawal);
                    viewHolder.moneyTextView.setText("-" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFFF72E2E);

                    viewHolder.rmbTextView.setTextColor(0xFFF72E2E);
                    // Same icon choice, keyed on transfertype instead.
                    boolean isAlipay = jsonObject.optInt("transfertype") == 1;
                    viewHolder.iconImageView.setBackgroundResource(isAlipay ? R.drawable.ic_details_zhifubao : R.drawable.ix_details_wx);
                } else if (billType.equalsIgnoreCase("deduction")) {
                    viewHolder.descTextView.setText(R.string.details_cost);
                    viewHolder.moneyTextView.setText("-" + jsonObject.optString("amount"));

                    viewHolder.rmbTextView.setTextColor(0xFFF72E2E);
                    viewHolder.moneyTextView.setTextColor(0xFFF72E2E);
                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_icon);
                } else {
                    // Any other billtype falls back to the generic income label with a + sign.
                    // That includes an empty one, which optString returns when the key is missing.
                    viewHolder.descTextView.setText("收益");
                    viewHolder.moneyTextView.setText("+" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFF35C34B);

                    viewHolder.rmbTextView.setTextColor(0xFF35C34B);
                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_icon);
                }
                // Only the new schema passes its time through TimeUtil.dealDateFormat; the old
                // schema shows cdate exactly as sent.
                viewHolder.timeTextView.setText(TimeUtil.dealDateFormat(jsonObject.optString("date")));
            } else {
                // Old schema: type is matched case-insensitively against a fixed set of kinds, and
                // an unknown or missing type lands in the last else as generic income.
                String type = jsonObject.optString("type");
                if (type.equalsIgnoreCase("consume")) {
                    viewHolder.descTextView.setText(R.string.details_cost);
                    viewHolder.moneyTextView.setText("-" + jsonObject.optString("amount"));

                    viewHolder.rmbTextView.setTextColor(0xFFF72E2E);
                    viewHolder.moneyTextView.setTextColor(0xFFF72E2E);
                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_icon);
                } else if (type.equalsIgnoreCase("investorprofit")) {
                    viewHolder.descTextView.setText(R.string.details_profit);
                    viewHolder.moneyTextView.setText("+" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFF35C34B);

                    viewHolder.rmbTextView.setTextColor(0xFF35C34B);
                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_icon);
                } else if (type.equalsIgnoreCase("charge")) {
                    viewHolder.descTextView.setText(R.string.details_recharge);
                    viewHolder.moneyTextView.setText("+" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFF35C34B);

                    viewHolder.rmbTextView.setTextColor(0xFF35C34B);
                    boolean isAlipay = jsonObject.optInt("chargetype") == 1;
                    viewHolder.iconImageView.setBackgroundResource(isAlipay ? R.drawable.ic_details_zhifubao : R.drawable.ix_details_wx);
                } else if (type.equalsIgnoreCase("transfer")) {
                    viewHolder.descTextView.setText(R.string.details_cash_withdrawal);
                    viewHolder.moneyTextView.setText("-" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFFF72E2E);

                    viewHolder.rmbTextView.setTextColor(0xFFF72E2E);
                    boolean isAlipay = jsonObject.optInt("transfertype") == 1;
                    viewHolder.iconImageView.setBackgroundResource(isAlipay ? R.drawable.ic_details_zhifubao : R.drawable.ix_details_wx);
                } else if (type.equalsIgnoreCase("redenvelopepay")) {
                    // redenvelopetype selects one of three labels; any other value, or a missing
                    // one, reuses the LEGWORK label.
                    if (jsonObject.optString("redenvelopetype").equalsIgnoreCase("LEGWORK")) {
                        viewHolder.descTextView.setText(R.string.details_out_run_red_envelopes);
                    } else if (jsonObject.optString("redenvelopetype").equalsIgnoreCase("SHOP")) {
                        viewHolder.descTextView.setText(R.string.details_out_shop_red_envelopes);
                    } else if (jsonObject.optString("redenvelopetype").equalsIgnoreCase("SHARE")) {
                        viewHolder.descTextView.setText(R.string.details_out_share_red_envelopes);
                    } else {
                        viewHolder.descTextView.setText(R.string.details_out_run_red_envelopes);
                    }
                    viewHolder.moneyTextView.setText("-" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFFF72E2E);

                    viewHolder.rmbTextView.setTextColor(0xFFF72E2E);

                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_red_envelopes);
                } else if (type.equalsIgnoreCase("redenvelopeincome")) {
                    // Incoming red envelopes use the same three labels as the pay branch; only the
                    // sign and color differ.
                    if (jsonObject.optString("redenvelopetype").equalsIgnoreCase("LEGWORK")) {
                        viewHolder.descTextView.setText(R.string.details_out_run_red_envelopes);
                    } else if (jsonObject.optString("redenvelopetype").equalsIgnoreCase("SHOP")) {
                        viewHolder.descTextView.setText(R.string.details_out_shop_red_envelopes);
                    } else if (jsonObject.optString("redenvelopetype").equalsIgnoreCase("SHARE")) {
                        viewHolder.descTextView.setText(R.string.details_out_share_red_envelopes);
                    } else {
                        viewHolder.descTextView.setText(R.string.details_out_run_red_envelopes);
                    }
                    viewHolder.moneyTextView.setText("+" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFF35C34B);

                    viewHolder.rmbTextView.setTextColor(0xFF35C34B);

                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_red_envelopes);
                } else if (type.equalsIgnoreCase("agentprofit")) {
                    viewHolder.descTextView.setText("代理收益");
                    viewHolder.moneyTextView.setText("+" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFF35C34B);

                    viewHolder.rmbTextView.setTextColor(0xFF35C34B);

                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_icon);
                } else if (type.equalsIgnoreCase("superiorprofit")) {
                    viewHolder.descTextView.setText("一级收益");
                    viewHolder.moneyTextView.setText("+" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFF35C34B);

                    viewHolder.rmbTextView.setTextColor(0xFF35C34B);

                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_icon);
                } else if (type.equalsIgnoreCase("presuperprofit")) {
                    viewHolder.descTextView.setText("二级收益");
                    viewHolder.moneyTextView.setText("+" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFF35C34B);

                    viewHolder.rmbTextView.setTextColor(0xFF35C34B);

                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_icon);
                } else if (type.equalsIgnoreCase("partnerprofit")) {
                    viewHolder.descTextView.setText("合伙人收益");
                    // The amount is split evenly across the comma-separated user ids and formatted
                    // by getMoneyNumber. For example, amount 0.3 with userid "a,b,c" gives
                    // div(0.3, 3). A missing userid still counts as one, since splitting an empty
                    // string yields one element.
                    String[] id = jsonObject.optString("userid").split(",");
                    double total = id.length;
                    double money = jsonObject.optDouble("amount");
                    viewHolder.moneyTextView.setText("+" + getMoneyNumber(OrderUtil.div(money, total)));
                    viewHolder.moneyTextView.setTextColor(0xFF35C34B);

                    viewHolder.rmbTextView.setTextColor(0xFF35C34B);

                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_icon);
                } else if (type.equalsIgnoreCase("platformprofit")) {
                    viewHolder.descTextView.setText("平台收益");
                    viewHolder.moneyTextView.setText("+" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFF35C34B);

                    viewHolder.rmbTextView.setTextColor(0xFF35C34B);

                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_icon);
                } else if (type.equalsIgnoreCase("testprofit")) {
                    viewHolder.descTextView.setText("推广奖励");
                    viewHolder.moneyTextView.setText("+" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFF35C34B);

                    viewHolder.rmbTextView.setTextColor(0xFF35C34B);

                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_icon);
                } else if (type.equalsIgnoreCase("privatizecompensation")) {
                    viewHolder.descTextView.setText("私有化赔付");
                    viewHolder.moneyTextView.setText("+" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFF35C34B);

                    viewHolder.rmbTextView.setTextColor(0xFF35C34B);

                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_icon);
                } else if (type.equalsIgnoreCase("transferredenvelope")) {
                    viewHolder.descTextView.setText("人传人红包收益");
                    viewHolder.moneyTextView.setText("+" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFF35C34B);

                    viewHolder.rmbTextView.setTextColor(0xFF35C34B);

                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_red_envelopes);
                } else {
                    viewHolder.descTextView.setText("收益");
                    viewHolder.moneyTextView.setText("+" + jsonObject.optString("amount"));
                    viewHolder.moneyTextView.setTextColor(0xFF35C34B);

                    viewHolder.rmbTextView.setTextColor(0xFF35C34B);

                    viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_details_icon);
                }
                viewHolder.timeTextView.setText(jsonObject.optString("cdate"));
            }


            return view;
        }
    };

    /**
     * Caches the five child views of one row and is stored as that row view's tag.
     */
    class ViewHolder {
        ImageView iconImageView;
        TextView timeTextView;
        TextView descTextView;
        TextView moneyTextView;
        TextView rmbTextView;
    }

    /**
     * Kept so onDestroy can dismiss it; each showTimeDialog call replaces it.
     */
    private TimeSelectorDialog mTimeSelectorDialog;

    /**
     * Page count of the current period, taken from getPageTotal on the latest accepted answer.
     * Pull-up fetches another page only while mLastPage is below it.
     */
    private int mToltal;
    /**
     * Highest page requested so far. It is 1 after every reset, raised by pull-up before the
     * request goes out, and lowered again by onFailure when that page fails.
     */
    private int mLastPage;
    // Raised with every page-1 request, so answers to requests made before it are dropped.
    private int mRequestSeq;

    /**
     * The selected period parts, held as strings. mDate joins, with hyphens, the parts the current
     * mode uses; in month mode it is year-month.
     */
    private String mYear;
    private String mMonth;
    private String mDay;
    private String mDate;
    private int mTimeType = 1;//0:日,1:月,2:年

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.details_title);
        setContentView(R.layout.activity_details);
        // The right toolbar button opens the period picker through onRightButtonClick.
        setRightButtonResource(R.drawable.ic_investor_order_time_selector);
        mListViewLinearLayout = (LinearLayout) findViewById(R.id.listViewLinearLayout);
        mEmptyLinearLayout = (LinearLayout) findViewById(R.id.emptyLinearLayout);
        mExpenditureTextView = (TextView) findViewById(R.id.expenditureTextView);
        mIncomeTextView = (TextView) findViewById(R.id.incomeTextView);
        mDayTextView = (TextView) findViewById(R.id.dayTextView);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        // Mode.BOTH enables pull-down (reload page 1) and pull-up (next page); onRefresh tells
        // them apart with getCurrentMode.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        // A test account rebuilds its fifty local records on pull-up instead of
                        // paging.
                        if (User.get(DetailsActivity.this).isTestProfit()) {//测试账号
                            getTestDetails();
                        } else {
                            // No request is sent once the last page is reached. With mToltal 3 and
                            // mLastPage 3, pull-up only ends the refresh indicator.
                            if (mLastPage < mToltal) {
                                mLastPage++;
                                if (MyApplication.IS_NEW_APP) {
                                    getBudgetListNew(Integer.toString(mLastPage));
                                } else {
                                    getBudgetList(Integer.toString(mLastPage));
                                }
                            }
                        }
                        // The refresh indicator closes after a fixed two seconds, independent of
                        // the request, which finishes through its own callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_START:
                        // A test account keeps its list unchanged on pull-down; only the indicator
                        // is closed.
                        if (!User.get(DetailsActivity.this).isTestProfit()) {//测试账号
                            // Paging restarts here: mLastPage and mItems are reset before the
                            // page-1 request, since page answers append. Unlike onCreate and the
                            // picker, this path calls getBudgetList without getBudgetDetail, so
                            // the totals stay as they were.
                            mLastPage = 1;
                            mItems.clear();
                            mAdapter.notifyDataSetChanged();
                            if (MyApplication.IS_NEW_APP) {
                                getBudgetListNew("1");
                            } else {
                                getBudgetList("1");
                            }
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
                // Keeps the pull label in step with the direction being pulled.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                }
            }
        });
        try {
            // The default period is the current month, so mDate starts as year-month, which
            // matches the initial mTimeType of 1.
            String currentTime = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
            String[] date = currentTime.split("-");
            mYear = date[0];
            mMonth = date[1];
            mDay = date[2];
            mDate = mYear + "-" + mMonth;
            mLastPage = 1;
            mItems.clear();
            // disDialog closes this dialog when the page answer is handled, when a load fails, or
            // at the end of getTestDetails.
            showDialog("正在加载信息");
            if (User.get(this).isTestProfit()) {//测试账号
                getTestDetails();
            } else {
                if (MyApplication.IS_NEW_APP) {
                    getBudgetListNew("1");
                } else {
                    // Old API: the totals and the first page come from two separate requests,
                    // which may be answered in either order.
                    getBudgetDetail();
                    getBudgetList("1");
                }
            }
            mDayTextView.setText(mYear + "年" + mMonth + "月");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any open picker and the progress dialog are dismissed, so no dialog window outlives the
        // activity.
        if (mTimeSelectorDialog != null && mTimeSelectorDialog.isShowing()) {
            mTimeSelectorDialog.dismiss();
        }
        disDialog();
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        showTimeDialog();
    }

    private void showTimeDialog() {
        // A new dialog and listener are created for each click; the OK listener makes every change
        // to the period.
        mTimeSelectorDialog = new TimeSelectorDialog(this, false, new TimeSelectorDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onOkListener(final Dialog dialog, String year, String month, String day, int timeType) {
                dialog.dismiss();
                mYear = year;
                mMonth = month;
                mDay = day;
                mTimeType = timeType;
                // The mode decides what mDate and the label hold: 0 gives year-month-day, 1 gives
                // year-month and 2 gives the year alone. Any other value leaves both unchanged but
                // still reloads.
                if (timeType == 0) {
                    mDayTextView.setText(mYear + "年" + mMonth + "月" + mDay);
                    mDate = mYear + "-" + mMonth + "-" + mDay;
                } else if (timeType == 1) {
                    mDayTextView.setText(mYear + "年" + mMonth + "月");
                    mDate = mYear + "-" + mMonth;
                } else if (timeType == 2) {
                    mDayTextView.setText(mYear + "年");
                    mDate = mYear;
                }
                // Same reset-and-reload as onCreate, now for the picked period.
                mLastPage = 1;
                mItems.clear();
                mAdapter.notifyDataSetChanged();
                showDialog("正在加载信息");
                if (User.get(DetailsActivity.this).isTestProfit()) {//测试账号
                    getTestDetails();
                } else {
                    if (MyApplication.IS_NEW_APP) {
                        getBudgetListNew("1");
                    } else {
                        getBudgetDetail();
                        getBudgetList("1");
                    }
                }
            }
        });
        mTimeSelectorDialog.show();
    }

    private void showDialog(String content) {
        // Only the latest dialog is kept; disDialog dismisses whichever one this field points to.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(content);
    }

    private void disDialog() {
        // Dismiss errors are caught and logged, because this also runs from onDestroy and from
        // callbacks posted after a response.
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onLoadFailed() {
        // Called from OkHttp's background callback when an answer cannot be parsed, so the UI work
        // is posted to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                Toast.makeText(DetailsActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getBudgetDetail() {
        Map<String, String> params = new HashMap<>();
        params.put("userid", User.get(this).getUserId());
        params.put("cYear", mYear);
        // Only month mode adds cMonth; day and year modes both send just cYear.
        if (mTimeType == 1) {
            params.put("cMonth", mMonth);
        }
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getBudgetDetail(params, new Callback() {
            // A network failure is ignored here, which leaves the previous totals on screen.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read on the callback thread and only the view updates are
                    // posted. A consume or profit field missing from the answer shows as empty
                    // text.
                    final JSONObject jsonObject = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (jsonObject != null) {
                                mExpenditureTextView.setText(jsonObject.optString("consume"));
                                mIncomeTextView.setText(jsonObject.optString("profit"));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getBudgetList(final String page) {
        // Every page-1 request starts a new generation, while later pages reuse the current one.
        // An older generation's answers are therefore dropped, including those for later pages.
        if ("1".equals(page)) {
            mRequestSeq++;
        }
        final int seq = mRequestSeq;
        Map<String, String> params = new HashMap<>();
        params.put("userid", User.get(this).getUserId());
        params.put("cYear", mYear);
        if (mTimeType == 1) {
            params.put("cMonth", mMonth);
        }
        // Pages hold ten records, the same size getPageTotal divides by.
        params.put("limit", "10");
        params.put("page", page);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getBudgetList(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The loading dialog closes and the failed page is given back, so a later pull-up
                // asks for it again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(DetailsActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                        // The rollback applies only if no newer page-1 load has begun and
                        // mLastPage still names the failed page. A failed page 3 with mLastPage 3
                        // sets it to 2, so the next pull-up asks for page 3 again; page 1 is never
                        // rolled back.
                        if (seq == mRequestSeq && mLastPage > 1 && Integer.toString(mLastPage).equals(page)) {
                            mLastPage--;
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Parsing runs on the callback thread; rows are added only inside the posted
                    // Runnable, so mItems changes only on the UI thread.
                    JSONObject object = new JSONObject(response.body().string());
                    // totalCount is the record count, which getPageTotal turns into pages; result
                    // holds this page's records.
                    final int total = object.optInt("totalCount");
                    JSONArray array = object.optJSONArray("result");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An answer from before the latest page-1 request is dropped, so it
                            // cannot append rows to a newer period's list.
                            if (seq != mRequestSeq) {
                                return;
                            }
                            // mToltal is refreshed from every accepted page, so a changed record
                            // count takes effect on the next pull-up.
                            mToltal = getPageTotal(total);
                            // A missing or empty result adds nothing, but the empty layout is
                            // still chosen by the total number of rows in mItems, not by this page
                            // alone.
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    mItems.add(array.optJSONObject(i));
                                }
                            }
                            disDialog();
                            if (mItems.size() > 0) {
                                mEmptyLinearLayout.setVisibility(View.GONE);
                                mListViewLinearLayout.setVisibility(View.VISIBLE);
                            } else {
                                mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                mListViewLinearLayout.setVisibility(View.GONE);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // An answer that is not valid JSON ends here: the dialog closes and a toast is
                    // shown.
                    onLoadFailed();
                }
            }
        });
    }

    /* 新版本接口*/
    private void getBudgetListNew(final String page) {
        // Same paging and generation rule as getBudgetList, against the newer API. The request is
        // a JSON body with the page fields at the top level and the filter inside entity; the
        // token is passed as its own argument.
        if ("1".equals(page)) {
            mRequestSeq++;
        }
        final int seq = mRequestSeq;
        try {
            JSONObject json = new JSONObject();
            JSONObject params = new JSONObject();
            json.put("current", page);//当前页
            json.put("size", "10");//单页最大大小
            json.put("sort", "desc");//排序
            json.put("order", "date");//排序
            // fortest carries isUserTest as the string true or false.
            params.put("fortest", Boolean.toString(User.get(this).isUserTest()));
            params.put("userid", User.get(this).getUserId());
            // The selected day, month or year, in mDate's form.
            params.put("datestr", mDate);
            json.put("entity", params);
            ServiceApi.getBudgetListNew(User.get(this).getUserToken(), json.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Same as getBudgetList: close the dialog and give the failed page back.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(DetailsActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                            if (seq == mRequestSeq && mLastPage > 1 && Integer.toString(mLastPage).equals(page)) {
                                mLastPage--;
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject object = new JSONObject(response.body().string());
                        // This API names the count total and the rows records, where getBudgetList
                        // reads totalCount and result.
                        final int total = object.optInt("total");
                        JSONArray array = object.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (seq != mRequestSeq) {
                                    return;
                                }
                                mToltal = getPageTotal(total);
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        mItems.add(array.optJSONObject(i));
                                    }
                                }
                                disDialog();
                                if (mItems.size() > 0) {
                                    mEmptyLinearLayout.setVisibility(View.GONE);
                                    mListViewLinearLayout.setVisibility(View.VISIBLE);
                                } else {
                                    mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                    mListViewLinearLayout.setVisibility(View.GONE);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        onLoadFailed();
                    }
                }
            });
        } catch (Exception e) {
            // If the body cannot be built, no request is sent.
            e.printStackTrace();
        }
    }

    /**
     * Ceiling division by the page size. Total 25 gives 2 with remainder 5, so 3 pages; 20 gives
     * 2; 0 gives 0, so pull-up never fetches.
     */
    private int getPageTotal(int total) {
        int totalPage = total / 10;//总页数
        int remainder = total % 10;
        if (remainder > 0) {
            totalPage++;
        }
        return totalPage;
    }

    private String getMoneyNumber(double money) {
        // Formats with up to four fraction digits, drops trailing zeros and rounds half-even:
        // 1.23456 gives 1.2346 and 2.5 gives 2.5.
        DecimalFormat decimalFormat = new DecimalFormat("##.####");
        String format = decimalFormat.format(money);
        return format;
    }

    /**
     * 测试账号的本地数据：50条记录，其中第6、13、20、26、35、42条为消费，
     * 其余为推广奖励，日期随机生成
     */
    private void getTestDetails() {
        // Replaces the list instead of appending, so repeated pull-ups yield a fresh set of fifty
        // rows rather than more rows.
        mItems.clear();
        // The totals are fixed strings; getTestProfitType 0 selects one income figure and any
        // other value selects the other.
        mExpenditureTextView.setText("15");
        if (User.get(this).getTestProfitType() == 0) {
            mIncomeTextView.setText("2467");
        } else {
            mIncomeTextView.setText("3193");
        }
        // Rows always exist here, so the list is shown directly without checking mItems.
        mEmptyLinearLayout.setVisibility(View.GONE);
        mListViewLinearLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < 50; i++) {
            try {
                JSONObject jsonObject = new JSONObject();
                if (i == 6 || i == 13 || i == 20 || i == 26 || i == 35 || i == 42) {
                    jsonObject.put("type", "consume");
                    jsonObject.put("amount", "3.0");
                } else {
                    jsonObject.put("type", "testprofit");
                    // Ten of the income rows carry 0.09 and the rest carry 0.15; none of these
                    // indices overlap the consume rows.
                    if (i == 3 || i == 4 || i == 5 || i == 16 || i == 21 || i == 22 ||
                            i == 28 || i == 34 || i == 44 || i == 46) {
                        jsonObject.put("amount", "0.09");
                    } else {
                        jsonObject.put("amount", "0.15");
                    }
                }
                // cdate is written in the same pattern the comparator parses, so the sort can
                // order the rows by it.
                jsonObject.put("cdate", getTime());
                mItems.add(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The rows are sorted by cdate, newest first, because their dates are drawn at random.
        userRechargeListSort(mItems);
        mAdapter.notifyDataSetChanged();
        disDialog();
    }

    private String getTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The end point is this moment minus one day; 24 * 1000 * 60 * 60 is 86,400,000 ms, which
        // fits in an int. Formatting to seconds and parsing back in randomDate drops the
        // milliseconds.
        long currentTime = System.currentTimeMillis() - 24 * 1000 * 60 * 60;
        Date date = randomDate(sdf.format(currentTime - -1702967296L), sdf.format(currentTime));
        return sdf.format(date);
    }

    /**
     * 获取随机日期，范围为结束日期前一个月内
     *
     * @param beginDate 起始日期（未使用）
     * @param endDate   结束日期，格式为：yyyy-MM-dd HH:mm:ss
     * @return 随机日期，失败时为null
     */
    public Date randomDate(String beginDate, String endDate) {
        // The range is the month before endDate, with both ends excluded. endDate must match the
        // "yyyy-MM-dd HH:mm:ss" pattern, or parsing fails and null is returned.
        try {
            // Calendar subtracts one calendar month and clamps the day when the earlier month is
            // shorter.
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date end = sdf.parse(endDate);// 构造结束日期
            calendar.setTime(end);
            calendar.add(Calendar.MONTH, -1);//减去一个月
            Date begin = calendar.getTime();// 构造开始日期
            // A begin at or after end would leave random no range, so null is returned instead.
            if (begin.getTime() >= end.getTime()) {
                return null;
            }
            long date = random(begin.getTime(), end.getTime());
            return new Date(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns begin plus a fraction of the span drawn from Math.random, which lies in [0, 1). For
     * example, begin 1000, end 2000 and a draw of 0.25 give 1250. A result equal to begin or end
     * is drawn again. end must exceed begin, which randomDate checks before calling.
     */
    public long random(long begin, long end) {
        long rtn = begin + (long) (Math.random() * (end - begin));
        // 如果返回的是开始时间和结束时间，则递归调用本函数查找随机值
        if (rtn == begin || rtn == end) {
            return random(begin, end);
        }
        return rtn;
    }

    /**
     * Sorts the given list in place. Collections.sort is stable, so rows with equal cdate keep
     * their relative order.
     */
    private void userRechargeListSort(List<JSONObject> testProfitModels) {
        //按cdate降序排列
        Collections.sort(testProfitModels, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // Records whose cdate cannot be parsed compare as equal and keep no defined
                // position.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // A new formatter is built for each comparison, so the comparator shares no
                    // SimpleDateFormat state between calls.
                    Date date1 = format.parse(o1.optString("cdate"));
                    Date date2 = format.parse(o2.optString("cdate"));
                    // Descending order: a later cdate returns -1 and so sorts before an earlier
                    // one.
                    if (date1.getTime() > date2.getTime()) {
                        return -1;
                    } else if (date1.getTime() < date2.getTime()) {
                        return 1;
                    } else {
                        return 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });

    }
}
