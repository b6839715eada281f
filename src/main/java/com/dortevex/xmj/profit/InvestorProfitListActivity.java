/*
 * Shows an investor's profit screen. It has a paged list of per-device profit rows, an all-time
 * total, a total for a chosen date, and a device count. A two-tab toggle picks between all-time
 * rows and date-filtered rows, and a date picker sets the day, month or year. onCreate wires the
 * views, then either builds demo rows or sends three independent requests; pull-to-refresh reloads
 * page 1 or appends the next page. The date fields, mTimeType and mProfitType decide every
 * request's parameters. Each OkHttp callback switches to the UI thread before touching mItems or
 * views, and mRequestSeq drops late list pages from superseded requests.
 */
package com.dortevex.xmj.profit;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.wallet.CashWithdrawalActivity;
import com.dortevex.xmj.widget.TimeSelectorDialog;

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
 * Serves as its own click listener for the back, withdrawal and filter views, and as the list's
 * item listener that opens a row's details.
 */
public class InvestorProfitListActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {

    private InvestorAdapter mAdapter;

    private RelativeLayout mBlackRelativeLayout;
    private TextView mAllInvestorTextView;
    private TextView mDateTypeTextView;
    private TextView mDateTextView;
    private TextView mTotalDeviceTextView;
    private TextView mTotalFaultTextView;
    private RelativeLayout mCashWithRelativeLayout;
    private LinearLayout mProfitSelectorLinearLayout;
    private RelativeLayout mAllSelectorRelativeLayout;
    private RelativeLayout mTimeSelectorRelativeLayout;
    private TextView mAllSelectorTextView;
    private TextView mTimeSelectorTextView;
    private LinearLayout mScreenLinearLayout;
    private TextView mTimeTextView;

    /**
     * Highest page requested so far, counted from 1. Pull-up raises it only while it is below
     * mToltal, and onFailure lowers it again when that page's request fails.
     */
    private int mLastPage;
    private PullToRefreshListView mListView;

    /**
     * Rows from every page loaded so far, in arrival order. The adapter keeps its own copy, so a
     * change here shows only after mAdapter.setItems is called with it.
     */
    private ArrayList<JSONObject> mItems=new ArrayList<>();
    private TimeSelectorDialog mTimeSelectorDialog;
    /**
     * Date parts kept as strings, initially the zero-padded pieces of today's yyyy-MM-dd, later
     * whatever the picker returns.
     */
    private String mYear;
    private String mMonth;
    private String mDay;
    /**
     * Granularity of the chosen date: 0 day, 1 month, 2 year. The query methods treat any value
     * other than 0 or 1 as year.
     */
    private int mTimeType;
    /**
     * 0 lists all-time rows with no date in the request; 1 adds a datestr filter built from the
     * chosen date.
     */
    private int mProfitType;
    /**
     * Page count derived from the last accepted response's total at 10 rows per page; pull-up
     * stops asking once mLastPage reaches it.
     */
    private int mToltal;
    // Raised with every page-1 request, so answers to requests made before it are dropped.
    private int mRequestSeq;

    /**
     * Handles the two tabs. Both labels are first reset to the unselected color, then the tapped
     * one turns white and the shared background is swapped, so exactly one tab looks selected.
     * Data is refetched only when the tab really changes, so tapping the active tab keeps the list
     * as it is.
     */
    private View.OnClickListener mProfitTimeSelectorClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mAllSelectorTextView.setTextColor(0xFF58BE74);
            mTimeSelectorTextView.setTextColor(0xFF58BE74);
            switch (view.getId()){
                case R.id.allSelectorRelativeLayout:
                    mProfitSelectorLinearLayout.setBackgroundResource(R.drawable.ic_new_main_investor_week_check);
                    mAllSelectorTextView.setTextColor(0xFFFFFFFF);
                    mScreenLinearLayout.setVisibility(View.GONE);
                    if(mProfitType!=0){
                        mProfitType=0;
                        // The list is emptied before page 1 is asked for, and that page-1 request
                        // raises mRequestSeq, so late pages from the previous tab are dropped.
                        mItems.clear();
                        mLastPage=1;
                        queryEveryDeviceProfitNew("1");
                    }
                    break;
                case R.id.timeSelectorRelativeLayout:
                    mProfitSelectorLinearLayout.setBackgroundResource(R.drawable.ic_new_main_investor_month_check);
                    mTimeSelectorTextView.setTextColor(0xFFFFFFFF);
                    mScreenLinearLayout.setVisibility(View.VISIBLE);
                    if(mProfitType!=1){
                        mProfitType=1;
                        mItems.clear();
                        mLastPage=1;
                        queryEveryDeviceProfitNew("1");
                        // The label follows the granularity last chosen in the picker, which is
                        // kept even while the all tab is shown.
                        if(mTimeType==0){
                            mDateTypeTextView.setText(R.string.investor_list_day_investor);
                        }else if(mTimeType==1){
                            mDateTypeTextView.setText(R.string.investor_list_month_investor);
                        }else if(mTimeType==2){
                            mDateTypeTextView.setText(R.string.investor_list_year_investor);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_investor_profit_list);
        // On API 21 and later, content is laid out behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        hideToolBar();
        mAdapter =new InvestorAdapter();
        mBlackRelativeLayout = (RelativeLayout) findViewById(R.id.blackRelativeLayout);
        mAllInvestorTextView = (TextView) findViewById(R.id.allInvestorTextView);
        mDateTypeTextView = (TextView) findViewById(R.id.dateTypeTextView);
        mDateTextView = (TextView) findViewById(R.id.dateTextView);
        mTotalDeviceTextView = (TextView) findViewById(R.id.totalDeviceTextView);
        mTotalFaultTextView = (TextView) findViewById(R.id.totalFaultTextView);
        mCashWithRelativeLayout = (RelativeLayout) findViewById(R.id.cashWithRelativeLayout);

        mProfitSelectorLinearLayout = (LinearLayout) findViewById(R.id.profitSelectorLinearLayout);
        mAllSelectorRelativeLayout = (RelativeLayout) findViewById(R.id.allSelectorRelativeLayout);
        mTimeSelectorRelativeLayout = (RelativeLayout) findViewById(R.id.timeSelectorRelativeLayout);
        mAllSelectorTextView = (TextView) findViewById(R.id.allSelectorTextView);
        mTimeSelectorTextView = (TextView) findViewById(R.id.timeSelectorTextView);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mScreenLinearLayout = (LinearLayout) findViewById(R.id.screenLinearLayout);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        // BOTH lets a pull down reload from page 1 and a pull up load the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()){
                    // Pull-up. In demo mode the same 100 built rows are rebuilt rather than paged.
                    // Otherwise the next page is asked for only while mLastPage < mToltal: with
                    // total 25, mToltal is 3, so pulls ask for pages 2 and then 3, and later pulls
                    // send nothing.
                    case PULL_FROM_END:
                        if(User.get(InvestorProfitListActivity.this).isTestProfit()){
                            getTestProfit();
                        }else{
                            if(mLastPage<mToltal){
                                mLastPage++;
                                queryEveryDeviceProfitNew(Integer.toString(mLastPage));
                            }
                        }
                        // The spinner closes on a fixed 2-second timer, not on the response, so it
                        // also closes when no request was sent at the last page.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_START:
                        // Rows are cleared before the reload. In live mode the page-1 request
                        // raises the sequence, so pages from before the refresh are ignored if
                        // they arrive late.
                        mItems.clear();
                        if(User.get(InvestorProfitListActivity.this).isTestProfit()){
                            getTestProfit();
                        }else {

                            mLastPage = 1;
                            queryEveryDeviceProfitNew("1");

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

        // Swaps the pull hint text to match the end the user is pulling from.
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> view, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                switch (view.getCurrentMode()) {
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                }
            }
        });

        mBlackRelativeLayout.setOnClickListener(this);
        mCashWithRelativeLayout.setOnClickListener(this);
        mScreenLinearLayout.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        mAllSelectorRelativeLayout.setOnClickListener(mProfitTimeSelectorClickListener);
        mTimeSelectorRelativeLayout.setOnClickListener(mProfitTimeSelectorClickListener);
        // Starting state: page 1 of the all-time tab, at day granularity for today.
        mLastPage=1;
        mItems.clear();
        mProfitType=0;
        try {
            // Today's date is formatted as yyyy-MM-dd and split on '-' into the three date fields,
            // which always gives three parts for this pattern.
            String date = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
            mTimeTextView.setText(date);
            mTimeType=0;
            String[] dateSplit = date.split("-");
            mYear=dateSplit[0];
            mMonth=dateSplit[1];
            mDay=dateSplit[2];
            // Demo mode: the list is filled with built rows and the summary views get fixed
            // figures chosen by getTestProfitType; no request is sent.
            if(User.get(InvestorProfitListActivity.this).isTestProfit()){
                getTestProfit();
                if(User.get(this).getTestProfitType()==0){
                    mAllInvestorTextView.setText("11812.5");
                    mDateTextView.setText("112.5");
                    mTotalDeviceTextView.setText("100");
                }else{
                    mAllInvestorTextView.setText("13630.5");
                    mDateTextView.setText("129");
                    mTotalDeviceTextView.setText("100");
                }
            }else{

                // The three requests run independently. Their answers may arrive in any order, and
                // each writes only its own views.
                queryAllProfitOnType();
                queryAllProfitOnDateNew();
                queryEveryDeviceProfitNew("1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.blackRelativeLayout:
                finish();
                break;
            case R.id.cashWithRelativeLayout:
                startActivity(new Intent(InvestorProfitListActivity.this,CashWithdrawalActivity.class));
                break;
            case R.id.screenLinearLayout:
                showTimeDialog();
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row's JSON object goes to the details screen whole, with its serial as the id and
        // the current time granularity as the type.
        JSONObject jsonObject =(JSONObject) adapterView.getAdapter().getItem(i);
        String sn = jsonObject.optString("articleequipmentsn");
        Intent intent=new Intent(InvestorProfitListActivity.this,InvestorProfitDetailsActivity.class);
        intent.putExtra("com.dortevex.EXTRA_ID",sn);
        intent.putExtra("com.dortevex.EXTRA_ORDER_INFO",jsonObject.toString());
        intent.putExtra("com.dortevex.EXTRA_TYPE",mTimeType);
        startActivity(intent);
    }

    /**
     * A new dialog is built on each open. Cancel only closes it; OK stores the chosen date and
     * type and refreshes the date total and the list.
     */
    private void showTimeDialog() {
        mTimeSelectorDialog = new TimeSelectorDialog(InvestorProfitListActivity.this, true, new TimeSelectorDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onOkListener(Dialog dialog, String year, String month, String day, int type) {
                dialog.dismiss();
                // The old rows are cleared before the new date's data arrives.
                mItems.clear();
                if(type==0){
                    mDateTypeTextView.setText(R.string.investor_list_day_investor);
                }else if(type==1){
                    mDateTypeTextView.setText(R.string.investor_list_month_investor);
                }else if(type==2){
                    mDateTypeTextView.setText(R.string.investor_list_year_investor);
                }
                mYear=year;
                mMonth=month;
                mDay=day;
                mTimeType=type;
                // The header shows only as much of the date as the type uses; for example, type 1
                // shows year-month.
                if(type==0){
                    mTimeTextView.setText(mYear+"-"+mMonth+"-"+mDay);
                }else if(type==1){
                    mTimeTextView.setText(mYear+"-"+mMonth);
                }else if(type==2){
                    mTimeTextView.setText(mYear);
                }
                // Demo mode rebuilds the same rows and fixed totals whatever date was picked.
                if(User.get(InvestorProfitListActivity.this).isTestProfit()){
                    getTestProfit();
                    if(User.get(InvestorProfitListActivity.this).getTestProfitType()==0){
                        mAllInvestorTextView.setText("11812.5");
                        mDateTextView.setText("112.5");
                        mTotalDeviceTextView.setText("100");
                    }else{
                        mAllInvestorTextView.setText("13630.5");
                        mDateTextView.setText("129");
                        mTotalDeviceTextView.setText("100");
                    }
                }else{
                    // The all-time total is not asked for again because its request carries no
                    // date. mLastPage is reset so that a later pull-up continues from page 2.
                    queryAllProfitOnDateNew();
                    mLastPage=1;
                    queryEveryDeviceProfitNew("1");
                }

            }
        });
        mTimeSelectorDialog.show();
    }

    /**
     * Sends the year, adds month and day for day granularity or month alone for month granularity,
     * and writes record.totalinvestorprofit into the date total. A failed request leaves the view
     * unchanged.
     */
    private void queryProfitList() {
        Map<String,String> params=new HashMap<>();
        params.put("investoruserid", User.get(this).getUserId());
        params.put("year", mYear);
        if(mTimeType==0){
            params.put("month", mMonth);
            params.put("day", mDay);
        }else if(mTimeType==1){
            params.put("month", mMonth);
        }
        params.put("token", User.get(this).getUserToken());
        ServiceApi.queryAllProfit(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is parsed on the OkHttp callback thread, and views are touched only
                // inside runOnUiThread.
                try {
                    final JSONObject object =new JSONObject(response.body().string());
                    final JSONObject obj=object.optJSONObject("record");
                    InvestorProfitListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(obj!=null){
                                String totalinvestorprofit = obj.optString("totalinvestorprofit");
                                mDateTextView.setText(totalinvestorprofit);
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
     * Caches a row's three text views so that a recycled row skips the findViewById lookups.
     */
    class ViewHolder {
        TextView snTextView;
        TextView dayTextView;
        TextView moneyTextView;
    }
    /**
     * Shows its own list, which setItems fills from the list passed in. Later changes to mItems
     * appear only after setItems is called again.
     */
    class InvestorAdapter extends BaseAdapter {

        private ArrayList<JSONObject> items=new ArrayList<>();
        /**
         * Replaces the whole content with the given rows and tells the list to redraw.
         */
        public void setItems(ArrayList<JSONObject> list){
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A row layout is inflated only when no recycled view is passed in; otherwise its
            // holder comes from the tag.
            if(view==null){
                view=getLayoutInflater().inflate(R.layout.item_profit_list,null);
                viewHolder=new ViewHolder();
                viewHolder.snTextView=(TextView)view.findViewById(R.id.snTextView);
                viewHolder.dayTextView=(TextView)view.findViewById(R.id.dayTextView);
                viewHolder.moneyTextView=(TextView)view.findViewById(R.id.moneyTextView);
                view.setTag(viewHolder);
            }else{
                viewHolder=(ViewHolder)view.getTag();
            }
            JSONObject jsonObject = items.get(i);
            viewHolder.snTextView.setText(jsonObject.optString("articleequipmentsn"));
            viewHolder.moneyTextView.setText(jsonObject.optString("amount"));
            // The day column shows leftoverday over a fixed 540, so 42 is shown as "42/540".
            viewHolder.dayTextView.setText(jsonObject.optString("leftoverday")+"/540");
            return view;
        }
    }


    //通过产品id和用户id查询所有收益/新接口
    private void queryAllProfitOnType() {
        // The product id is chosen by MyApplication.IS_NEW_APP, and fortest is sent as "true" or
        // "false".
        Map<String,String> params=new HashMap<>();
        params.put("userid", User.get(this).getUserId());
        params.put("productid", MyApplication.IS_NEW_APP?"56c62a11a6a14d6eb7ab29fbf9f2f8b4":"d194bd2a29ba48d094648a38a4d5896f");
        params.put("fortest", Boolean.toString(User.get(this).isUserTest()));
        params.put("token", User.get(this).getUserToken());
        ServiceApi.queryAllProfitOnType(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject object =new JSONObject(response.body().string());
                    JSONObject data=object.optJSONObject("data");
                    // On the UI thread, the first resList entry whose gainerrole equals
                    // "investor", ignoring case, sets the all-time total. If no entry matches, the
                    // view keeps its text.
                    final JSONArray array = data.optJSONArray("resList");
                    InvestorProfitListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(array!=null&&array.length()>0){
                                JSONObject jsonObject =null;
                                for(int i=0;i<array.length();i++){
                                    jsonObject = array.optJSONObject(i);
                                    String gainerrole = jsonObject.optString("gainerrole");
                                    if(gainerrole.equalsIgnoreCase("investor")){
                                        mAllInvestorTextView.setText(jsonObject.optString("amount"));
                                        break;
                                    }
                                }
                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //按年月日房份查询所有收益/新接口
    private void queryAllProfitOnDateNew() {
        // Sends the date at the current granularity with type code 1, 2 or 3 for day, month or
        // year, and shows data.sum as the date total.
        Map<String,String> params=new HashMap<>();
        params.put("investoruserid", User.get(this).getUserId());
        params.put("productid", MyApplication.IS_NEW_APP?"56c62a11a6a14d6eb7ab29fbf9f2f8b4":"d194bd2a29ba48d094648a38a4d5896f");
        if(mTimeType==0){
            params.put("date", mYear+"-"+mMonth+"-"+mDay);
            params.put("type", "1");
        }else if(mTimeType==1){
            params.put("date", mYear+"-"+mMonth);
            params.put("type", "2");
        }else{
            params.put("date", mYear);
            params.put("type", "3");
        }
        params.put("role", "investor");
        // Here fortest is "1" or "0", while queryAllProfitOnType sends "true" or "false" and the
        // list request sends a JSON boolean.
        params.put("fortest", User.get(this).isUserTest()?"1":"0");
        params.put("token", User.get(this).getUserToken());
        ServiceApi.queryAllProfitNew(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject object =new JSONObject(response.body().string());
                    final JSONObject obj=object.optJSONObject("data");
                    InvestorProfitListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(obj!=null){
                                String sum = obj.optString("sum");
                                mDateTextView.setText(sum);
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
     * Asks for one page of per-device rows and appends them to mItems. The sequence number is
     * captured when the request is made and checked again when the answer comes.
     */
    private void queryEveryDeviceProfitNew(final String currentPage) {
        // Only page 1 starts a new sequence. Later pages share their page 1's number, so they are
        // accepted until a newer page-1 request is made.
        if("1".equals(currentPage)){
            mRequestSeq++;
        }
        final int seq=mRequestSeq;
        try {
            JSONObject object=new JSONObject();
            object.put("currentPage", currentPage);
            object.put("fortest", User.get(this).isUserTest());
            object.put("productid", MyApplication.IS_NEW_APP?"56c62a11a6a14d6eb7ab29fbf9f2f8b4":"d194bd2a29ba48d094648a38a4d5896f");
            // The page size of 10 matches the divisor in getPageTotal.
            object.put("size", "10");
            object.put("userid", User.get(this).getUserId());
            // Only the time tab sends a date filter, shaped to the granularity; the all tab sends
            // none.
            if(mProfitType==1){
                if(mTimeType==0){
                    object.put("datestr", mYear+"-"+mMonth+"-"+mDay);
                }else if(mTimeType==1){
                    object.put("datestr", mYear+"-"+mMonth);
                }else {
                    object.put("datestr", mYear);
                }
            }
            // The token goes separately from the JSON body, which is sent as a string.
            ServiceApi.queryEveryDeviceProfitNew(User.get(this).getUserToken(), object.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    InvestorProfitListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The failed page is given back so a later pull-up asks for it again.
                            if(seq==mRequestSeq&&mLastPage>1&&Integer.toString(mLastPage).equals(currentPage)){
                                // For example, if page 3 fails while mLastPage is still 3, it goes
                                // back to 2 so the next pull-up asks for 3 again; a failed page 1
                                // leaves mLastPage at 1.
                                mLastPage--;
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        final JSONObject json=new JSONObject(response.body().string());
                        JSONObject data = json.optJSONObject("data");
                        // A missing total reads as 0, which gives a page count of 0 and blocks
                        // pull-up paging.
                        final JSONArray array=data.optJSONArray("records");
                        final int total = data.optInt("total");
                        InvestorProfitListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An answer from a superseded sequence is dropped, so rows from an
                                // old filter or refresh are not mixed into the new list.
                                if(seq!=mRequestSeq){
                                    return;
                                }
                                mToltal=getPageTotal(total);
                                // mItems is cleared on the UI thread, so rows are added here too.
                                if(array!=null&&array.length()>0){
                                    for(int i=0;i<array.length();i++){
                                        JSONObject jsonObject = array.optJSONObject(i);
                                        mItems.add(jsonObject);
                                    }
                                }
                                // The server's total row count doubles as the device count shown
                                // in the header.
                                JSONObject data = json.optJSONObject("data");
                                mTotalDeviceTextView.setText(data.optString("total"));
                                // The accumulated rows from every page so far are handed to the
                                // adapter's copy.
                                mAdapter.setItems(mItems);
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
     * Ceiling division by the page size of 10: 25 gives 2 with remainder 5, so 3 pages; 20 gives 2
     * pages; 0 gives 0.
     */
    private int getPageTotal(int total) {
        int ret=total/10;
        if(((total%10)>0)){
            ret++;
        }
        return ret;
    }

    /**
     * Asks with only the user id and shows record.totalinvestorprofit as the all-time total. When
     * a record is present, it then sends queryProfitList for the date total, so the two answers
     * arrive in that order.
     */
    private void queryAllProfit() {
            Map<String,String> params=new HashMap<>();
            params.put("investoruserid", User.get(this).getUserId());
            params.put("token", User.get(this).getUserToken());
            ServiceApi.queryAllProfit(params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject object =new JSONObject(response.body().string());
                        final JSONObject obj=object.optJSONObject("record");
                        InvestorProfitListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(obj!=null){
                                    // The date-total request is chained here, so it is sent only
                                    // after the all-time answer carried a record.
                                    queryProfitList();
                                    String totalinvestorprofit = obj.optString("totalinvestorprofit");
                                    mAllInvestorTextView.setText(totalinvestorprofit);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

    }

    //获取测试收益
    private void getTestProfit() {
        mItems.clear();
        for(int i=0;i<100;i++){
            try {
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("mac", "000000000000");
                // Each block sets the profit from index lists: listed indexes get 0.00, 3.00 or
                // 4.50, and every other index gets 1.50.
                if(i<10){
                    jsonObject.put("sn", "AAAD32"+i);
                    if(i==5||i==7||i==8){
                        jsonObject.put("totalinvestorprofit", "0.00");
                    }else if(i==2||i==6){
                        jsonObject.put("totalinvestorprofit", "3.00");
                    }else if(i==9){
                        jsonObject.put("totalinvestorprofit", "4.50");
                    }else{
                        jsonObject.put("totalinvestorprofit", "1.50");
                    }
                    jsonObject.put("deprday", 42);
                }else if(i<30){
                    jsonObject.put("sn", "AAAF4"+i);
                    if(i==12||i==18||i==19||i==25||i==26||i==27||i==29){
                        jsonObject.put("totalinvestorprofit", "0.00");
                    }else if(i==16||i==17){
                        jsonObject.put("totalinvestorprofit", "3.00");
                    }else if(i==11){
                        jsonObject.put("totalinvestorprofit", "4.50");
                    }else{
                        jsonObject.put("totalinvestorprofit", "1.50");
                    }
                    jsonObject.put("deprday", 35);
                }else if(i<70){
                    jsonObject.put("sn", "AAAL8"+i);
                    if(i==42||i==43||i==44||i==45||i==53||i==59||i==65||i==69){
                        jsonObject.put("totalinvestorprofit", "0.00");
                    }else if(i==40||i==41||i==50){
                        jsonObject.put("totalinvestorprofit", "3.00");
                    }else if(i==46){
                        jsonObject.put("totalinvestorprofit", "4.50");
                    }else{
                        jsonObject.put("totalinvestorprofit", "1.50");
                    }
                    jsonObject.put("deprday", 20);
                }else{
                    jsonObject.put("sn", "AADF2"+i);
                    if(i==80||i==81||i==82||i==88||i==92||i==95||i==96){
                        jsonObject.put("totalinvestorprofit", "0.00");
                    }else if(i==83||i==84||i==99){
                        jsonObject.put("totalinvestorprofit", "3.00");
                    }else if(i==90||i==91){
                        jsonObject.put("totalinvestorprofit", "4.50");
                    }else{
                        jsonObject.put("totalinvestorprofit", "1.50");
                    }
                    jsonObject.put("deprday", 10);
                }
                // The rows and a tap on one read a holder's row by these keys.
                jsonObject.put("articleequipmentsn", jsonObject.get("sn")).put("amount", jsonObject.opt("totalinvestorprofit")).put("leftoverday", jsonObject.get("deprday"));
                mItems.add(jsonObject);
                // setItems runs after each added row, so the adapter is refreshed 100 times and
                // ends holding all 100 rows.
                mAdapter.setItems(mItems);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
