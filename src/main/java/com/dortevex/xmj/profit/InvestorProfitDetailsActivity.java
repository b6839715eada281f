/*
 * Shows one device's profit for a day, month or year the user picks, with a paged list of the
 * orders behind it; the device is found by the serial number in the launching intent. onCreate
 * fills the header from order JSON in the intent, sets the period to today and fires separate
 * requests. Each OkHttp callback parses off the UI thread and posts its view updates through
 * runOnUiThread. mYear, mMonth, mDay and mTimeType feed every request builder, so they must be set
 * before a query goes out. Rows pile up in mItems page by page and are copied into the adapter,
 * and in profit-test mode fixed sample data replaces the network.
 */
package com.dortevex.xmj.profit;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.investororder.InvestorOrderDetailsActivity;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.widget.TimeSelectorDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles row taps itself, so onCreate registers this instance as the list's item click listener.
 */
public class InvestorProfitDetailsActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    /**
     * Pull-to-refresh list: pulling from the start reloads page 1, and pulling from the end asks
     * for the next page.
     */
    private PullToRefreshListView mListView;
    private InvestorAdapter mAdapter;
    private TextView mTimeTypeTextView;
    private TimeSelectorDialog mTimeSelectorDialog;
    private TextView mAllProfitTextView;
    /**
     * Serial number from EXTRA_ID. It is sent as sn to the device-info, profit and order queries
     * and shown in mSnTextView.
     */
    private String mSn;
    /**
     * Parses the month-day sample times in getTestProfitOrder; the pattern has no year field.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * Writes the receivedate and deliverdate strings that the adapter reads for sample rows.
     */
    private SimpleDateFormat mFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Number of 10-row pages the server reports, via getPageTotal. An up-pull loads more only
     * while mLastPage is below it.
     */
    private int mToltal;
    /**
     * Upper-cased Bluetooth MAC from the device-info answer. It stays null until that answer
     * arrives, and queryProfitList, queryAllProfit and queryEveryProfit send it as phoneholdermac.
     */
    private String mMac;
    /**
     * Highest page requested so far, counted from 1. It is reset to 1 whenever the list is
     * reloaded from the start.
     */
    private int mLastPage = 1;
    // Raised with every page-1 request, so answers to requests made before it are dropped.
    private int mRequestSeq;
    private TextView mTimeTextView;
    /**
     * Period parts as zero-padded strings, taken from the yyyy-MM-dd split in onCreate or from the
     * time dialog. Which of them are sent depends on mTimeType.
     */
    private String mYear;
    private String mMonth;
    private String mDay;
    /**
     * 0 selects a day, 1 a month and 2 a year. The datestr builders send the year alone for any
     * value other than 0 or 1.
     */
    private int mTimeType;
    private TextView mNameTextView;
    private TextView mDayProfitTextView;
    private TextView mOrderNumberTextView;
    private TextView mDayNumberTextView;
    private TextView mSnTextView;
    /**
     * All rows loaded for the current period, in arrival order. The adapter keeps its own copy, so
     * changes here show only after setItems.
     */
    private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
    /**
     * Order JSON passed in EXTRA_ORDER_INFO; it is used only to fill the header in onCreate.
     */
    private JSONObject mDeviceJosn;
    private TextView mCurrentUserTextView;
    private TextView mProportionTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_investor_profit_details);
        setToolBarTitle(R.string.investor_details_title);
        // The adapter must exist before setAdapter below and before any query callback calls
        // setItems on it.
        mAdapter = new InvestorAdapter();
        setRightButtonResource(R.drawable.ic_investor_order_time_selector);
        mSn = getIntent().getStringExtra("com.dortevex.EXTRA_ID");
        mNameTextView = (TextView)findViewById(R.id.nameTextView);
        mTimeTextView = (TextView)findViewById(R.id.timeTextView);
        mSnTextView = (TextView)findViewById(R.id.snTextView);
        mDayProfitTextView = (TextView)findViewById(R.id.dayProfitTextView);
        mTimeTypeTextView = (TextView) findViewById(R.id.timeTypeTextView);
        mAllProfitTextView = (TextView)findViewById(R.id.allProfitTextView);
        mCurrentUserTextView = (TextView)findViewById(R.id.currentUserTextView);
        mOrderNumberTextView = (TextView)findViewById(R.id.orderNumberTextView);
        mProportionTextView = (TextView) findViewById(R.id.proportionTextView);
        mDayNumberTextView = (TextView)findViewById(R.id.dayNumberTextView);
        mListView = (PullToRefreshListView)findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        // BOTH allows pulls at the top and at the bottom. The pull-event listener swaps the label
        // by direction; the label set first is the one for pulling from the end.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // getCurrentMode tells which end was pulled, so one listener serves both reload
                // and load-more.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START://下拉刷新
                        if(!User.get(InvestorProfitDetailsActivity.this).isTestProfit()) {
                            // Page and rows are reset before the request, so the page-1 answer
                            // lands in an empty list instead of after the old rows.
                            mLastPage = 1;
                            mItems.clear();
                            queryXMJProfitOrder("1");
                        }
                        // The spinner is closed by a 2 s timer whether or not the request has
                        // returned. onFailure does not end it either.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_END://上拉刷新
                        if(!User.get(InvestorProfitDetailsActivity.this).isTestProfit()) {
                            // Example: with 23 orders mToltal is 3, so pulls from the end ask for
                            // pages 2 and 3, and later pulls send nothing. mLastPage is raised
                            // before the request goes out, and onFailure can lower it again.
                            if (mLastPage < mToltal) {
                                mLastPage++;
                                queryXMJProfitOrder(Integer.toString(mLastPage));
                            }
                        }
                        // Test users get no request here, but this timer still closes the spinner.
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
                // Only the label changes here; loading is left to the refresh listener.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START://下拉刷新
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    case PULL_FROM_END://上拉刷新
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                }
            }
        });

        mListView.setOnItemClickListener(this);
        try {
            // If the extra is absent or is not valid JSON, the catch leaves the header views as
            // laid out. The queries further down still run because they sit in a separate try.
            mDeviceJosn = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            // Test users get fixed header values. This branch leaves mSnTextView and
            // mDayNumberTextView alone, though mSn is shown further down.
            if(User.get(this).isTestProfit()){
                mNameTextView.setText("小魔夹M4S");
                mCurrentUserTextView.setText("暂无");
                mDayProfitTextView.setText(mDeviceJosn.optString("totalinvestorprofit"));
                mAllProfitTextView.setText("22.5");
                mOrderNumberTextView.setText("13");
            }else {
                // A JSON null nickname shows as --. geDeviceInfoOnSn later overwrites this with
                // the holder reported by the server.
                if (!mDeviceJosn.isNull("holdernickname") && mDeviceJosn.optString("holdernickname") != null) {
                    mCurrentUserTextView.setText(mDeviceJosn.optString("holdernickname"));
                } else {
                    mCurrentUserTextView.setText("--");
                }


                // amount is only the starting value of the period profit; queryAllProfitOnDateNew
                // replaces it when it answers.
                if (!mDeviceJosn.isNull("amount") && mDeviceJosn.optString("amount") != null) {
                    mDayProfitTextView.setText(mDeviceJosn.optString("amount"));
                }else{
                    mDayProfitTextView.setText("0");
                }
                String day = mDeviceJosn.optString("leftoverday");
                mDayNumberTextView.setText(day);
                mSnTextView.setText(mSn);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        try{
            // EXTRA_TYPE chooses the starting period granularity; without it the view opens on a
            // single day.
            if(getIntent().hasExtra("com.dortevex.EXTRA_TYPE")){
                mTimeType = getIntent().getIntExtra("com.dortevex.EXTRA_TYPE",0);
            }else{
                mTimeType = 0;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        try{
            // Today's date as yyyy-MM-dd is split into three zero-padded parts. mMonth and mDay
            // therefore keep their leading zeros, so datestr values built later follow the same
            // format.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String date = format.format(System.currentTimeMillis());
            String[] dates = date.split("-");
            mYear = dates[0];
            mMonth = dates[1];
            mDay = dates[2];
            // Only mTimeTextView follows the incoming type; mTimeTypeTextView keeps its layout
            // text until the dialog sets it.
            if(mTimeType == 0){
                mTimeTextView.setText(date);
            }else if(mTimeType == 1){
                mTimeTextView.setText(mYear+"-"+mMonth);
            }else if(mTimeType == 2){
                mTimeTextView.setText(mYear);
            }

            // The four queries run in parallel and each writes different views, so their answers
            // may arrive in any order. None of them reads mMac, so they do not wait for the device
            // info.
            if(User.get(this).isTestProfit()){
                getTestProfitOrder();
            }else{
                geDeviceInfoOnSn();
                queryAllProfitNew();

                queryAllProfitOnDateNew();

                queryXMJProfitOrder("1");
            }
            mSnTextView.setText(mSn);
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }
    @Override
    protected void onRightButtonClick(View view) {
        super.onRightButtonClick(view);
        showTimeDialog();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        try{
            if(!User.get(this).isTestProfit()) {
                JSONObject object = (JSONObject) adapterView.getAdapter().getItem(index);
                Intent details = new Intent(InvestorProfitDetailsActivity.this, InvestorOrderDetailsActivity.class);
                details.putExtra("com.dortevex.EXTRA_ORDER_INFO",object.toString());
                startActivity(details);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void showTimeDialog() {
        // A new dialog is built on each open and kept in mTimeSelectorDialog.
        mTimeSelectorDialog = new TimeSelectorDialog(this, true, new TimeSelectorDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onOkListener(Dialog dialog, String year, String mouth, String day,int type) {
                // Rows and paging are reset before the period changes, so the page-1 request below
                // starts from an empty list.
                dialog.dismiss();
                mItems.clear();
                mLastPage = 1;
                if(type == 0){
                    mTimeTypeTextView.setText(R.string.investor_details_day);
                }else if(type == 1){
                    mTimeTypeTextView.setText(R.string.investor_details_month);
                }else if(type == 2){
                    mTimeTypeTextView.setText(R.string.investor_details_year);
                }
                // The new period must be stored before the two queries below, because both read
                // these fields when building their request. The all-time total has no period and
                // is not asked for again.
                mYear = year;
                mMonth = mouth;
                mDay = day;
                mTimeType = type;

                if(mTimeType == 0) {
                    mTimeTextView.setText(mYear+"-"+mMonth+"-"+mDay);
                }else if (mTimeType == 1){
                    mTimeTextView.setText(mYear+"-"+mMonth);
                }else if (mTimeType == 2){
                    mTimeTextView.setText(mYear);
                }

                queryAllProfitOnDateNew();
                queryXMJProfitOrder("1");
            }
        });


        mTimeSelectorDialog.show();

    }

    /**
     * Asks the server for the device by serial number and fills the product name, current holder
     * and mMac. Failures are ignored, which leaves the header values set in onCreate.
     */
    private void geDeviceInfoOnSn(){
        Map<String,String> params = new HashMap<String,String>();
        params.put("sn",mSn);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getDeviceInfoOnSn(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    // The body is read and parsed on OkHttp's callback thread, and only the view
                    // updates are posted to the UI thread. A body that is not JSON is caught and
                    // changes nothing.
                    final JSONObject json =new JSONObject(response.body().string());
                    final JSONObject bluetooth = json.optJSONObject("bluetooth");
                    final JSONObject product = json.optJSONObject("product");
                    final JSONObject shararticle = json.optJSONObject("sharedarticle");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bluetooth != null) {
                                // mMac is written on the UI thread. It stays null when the answer
                                // has no bluetooth object.
                                mMac = bluetooth.optString("mac").toUpperCase();
                            }
                            if (product != null) {
                                mNameTextView.setText(product.optString("name"));
                            }
                            // A missing or JSON null holder shows as --, replacing what onCreate
                            // set.
                            if(!json.isNull("holder")){
                                JSONObject holder = json.optJSONObject("holder");
                                mCurrentUserTextView.setText(holder.optString("nickname"));
                            }else{
                                mCurrentUserTextView.setText("--");
                            }

                        }
                    });
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests the investor's profit for the current period by phoneholdermac and investoruserid
     * and writes it to the period profit view. Type 0 sends month and day, type 1 only the month,
     * and type 2 only the year. mMac is null until geDeviceInfoOnSn answers.
     */
    private void queryProfitList(){
        Map<String,String> params = new HashMap<String,String>();
        params.put("investoruserid", User.get(this).getUserId());
        params.put("year",mYear);
        params.put("phoneholdermac",mMac);
        if(mTimeType == 0) {
            params.put("month",mMonth);
            params.put("day",mDay);
        }else if(mTimeType == 1){
            params.put("month",mMonth);
        }
        params.put("token", User.get(this).getUserToken());
        ServiceApi.queryAllProfit(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject obj = json.optJSONObject("record");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(obj != null){
                                // Both a JSON null and the literal text null count as no profit
                                // and show 0. A missing record shows 0 as well.
                                if(!obj.isNull("totalinvestorprofit") && !obj.optString("totalinvestorprofit").equalsIgnoreCase("null")){
                                    String sum = obj.optString("totalinvestorprofit");
                                    mDayProfitTextView.setText(sum);
                                }else{
                                    mDayProfitTextView.setText("0");
                                }
                            }else{
                                mDayProfitTextView.setText("0");
                            }

                        }
                    });
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Same endpoint as queryProfitList but with no period fields, so its total goes to the
     * all-time profit view.
     */
    private void queryAllProfit(){
        Map<String,String> params = new HashMap<String,String>();
        params.put("phoneholdermac",mMac);
        params.put("investoruserid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());
        ServiceApi.queryAllProfit(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject obj = json.optJSONObject("record");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(obj != null){
                                if(!obj.isNull("totalinvestorprofit") && !obj.optString("totalinvestorprofit").equalsIgnoreCase("null")){
                                    String sum = obj.optString("totalinvestorprofit");
                                    mAllProfitTextView.setText(sum);
                                }else{
                                    mAllProfitTextView.setText("0");
                                }

                            }else{
                                mAllProfitTextView.setText("0");
                            }

                        }
                    });
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * All-time total for the device: queryXMJTotalProfit with no datestr, keyed by sn and user id.
     * fortest carries the user's test flag as true or false.
     */
    private void queryAllProfitNew(){
        Map<String,String> params = new HashMap<String,String>();
        params.put("sn",mSn);
        params.put("userid", User.get(this).getUserId());
        params.put("fortest", Boolean.toString(User.get(this).isUserTest()));
        params.put("token", User.get(this).getUserToken());
        ServiceApi.queryXMJTotalProfit(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject obj = json.optJSONObject("data");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(obj != null){
                                // Example: an amount of "12.5" is shown as is. A JSON null, the
                                // text null or a missing data object shows 0.
                                if(!obj.isNull("amount") && !obj.optString("amount").equalsIgnoreCase("null")){
                                    String sum = obj.optString("amount");
                                    mAllProfitTextView.setText(sum);
                                }else{
                                    mAllProfitTextView.setText("0");
                                }

                            }else{
                                mAllProfitTextView.setText("0");
                            }

                        }
                    });
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Same endpoint as queryAllProfitNew plus datestr, so the answer is the profit for the
     * selected period and goes to the period profit view.
     */
    private void queryAllProfitOnDateNew(){
        Map<String,String> params = new HashMap<String,String>();
        params.put("sn",mSn);
        params.put("userid", User.get(this).getUserId());
        params.put("fortest", Boolean.toString(User.get(this).isUserTest()));

        params.put("token", User.get(this).getUserToken());
        // Example: type 0 with parts Y, MM and DD sends Y-MM-DD; type 1 sends Y-MM; any other type
        // sends the year alone.
        if(mTimeType == 0) {
            params.put("datestr", mYear + "-" + mMonth + "-" + mDay);
        }else if (mTimeType == 1){
            params.put("datestr",mYear+"-"+mMonth);
        }else{
            params.put("datestr",mYear);
        }
        ServiceApi.queryXMJTotalProfit(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject obj = json.optJSONObject("data");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(obj != null){
                                if(!obj.isNull("amount") && !obj.optString("amount").equalsIgnoreCase("null")){
                                    String sum = obj.optString("amount");
                                    mDayProfitTextView.setText(sum);
                                }else{
                                    mDayProfitTextView.setText("0");
                                }

                            }else{
                                mDayProfitTextView.setText("0");
                            }

                        }
                    });
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests the given page of the period's orders, 10 per page, newest recvtime first, filtered
     * by phoneholdermac and status 1. Rows from the answer are appended to mItems on the callback
     * thread. The whole list is then copied into the adapter on the UI thread.
     */
    private void queryEveryProfit(String page){
        Map<String,String> params = new HashMap<String,String>();
        params.put("limit","10");
        params.put("page",page);
        params.put("status","1");
        params.put("phoneholdermac",mMac);
        params.put("investoruserid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());
        params.put("outyear",mYear);
        if(mTimeType == 0) {
            params.put("outmonth",mMonth);
            params.put("outday",mDay);
        }else if(mTimeType == 1){
            params.put("outmonth",mMonth);
        }
        params.put("sort","recvtime");
        params.put("order","desc");
        ServiceApi.queryOrderList(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    // totalCount is a row count; getPageTotal turns it into pages for the up-pull
                    // check.
                    mToltal = getPageTotal(json.optInt("totalCount"));
                    final JSONArray array = json.optJSONArray("result");
                    if(array !=null && array.length() > 0) {
                        for(int index = 0;index<array.length();index++){
                            mItems.add(array.optJSONObject(index));
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setItems(mItems);
                        }
                    });
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Loads one 10-row page of the device's orders for the selected period and appends it to the
     * list. Only the page string "1" starts a new generation of requests. Later pages reuse the
     * current seq, so a page-2 answer is kept unless a page-1 request was sent after it.
     */
    private void queryXMJProfitOrder(final String page){
        if("1".equals(page)){
            mRequestSeq++;
        }
        // seq is captured now, so each callback compares the generation it was sent in with the
        // current one.
        final int seq = mRequestSeq;
        try {
            JSONObject send = new JSONObject();
            send.put("currentPage",page);
            send.put("fortest",User.get(this).isUserTest());
            // The product id depends on MyApplication.IS_NEW_APP and is one of two fixed values.
            send.put("productid", MyApplication.IS_NEW_APP?"56c62a11a6a14d6eb7ab29fbf9f2f8b4":"d194bd2a29ba48d094648a38a4d5896f");
            send.put("size","10");
            send.put("sn",mSn);
            send.put("userid",User.get(this).getUserId());
            if (mTimeType == 0) {
                send.put("datestr", mYear + "-" + mMonth + "-" + mDay);
            } else if (mTimeType == 1) {
                send.put("datestr", mYear + "-" + mMonth);
            } else {
                send.put("datestr", mYear);
            }
            // The token goes as its own argument, and the request data as a JSON string.
            ServiceApi.queryXMJProfitOrder(User.get(this).getUserToken(),send.toString(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The failed page is given back so a later up-pull asks for it again.
                            if(seq == mRequestSeq && mLastPage > 1 && Integer.toString(mLastPage).equals(page)){
                                // Example: page 3 fails while mLastPage is 3. mLastPage drops to 2
                                // and mToltal is unchanged, so the next pull asks for page 3
                                // again. A failed page 1 changes nothing because mLastPage is
                                // already 1.
                                mLastPage--;
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try{
                        // If the body has no data object, obj is null and the next line throws.
                        // The catch then leaves the list and the counts unchanged.
                        final JSONObject obj = new JSONObject(response.body().string()).optJSONObject("data");
                        final JSONArray array = obj.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An answer from an older generation is dropped before it touches
                                // mToltal or mItems. A slow reply for a previous period therefore
                                // cannot mix its rows into the new list.
                                if(seq != mRequestSeq){
                                    return;
                                }
                                // This runs on the UI thread, the same thread where the refresh
                                // listener and the dialog clear mItems and read mToltal.
                                mToltal = getPageTotal(obj.optInt("total"));
                                if(array != null && array.length()>0){
                                    for(int index = 0;index<array.length();index++){
                                        mItems.add(array.optJSONObject(index));
                                    }
                                }
                                // The count shown is the raw number of orders, not pages: a total
                                // of 23 shows 23 while mToltal becomes 3.
                                mOrderNumberTextView.setText(obj.optInt("total")+"");
                                mAdapter.setItems(mItems);
                            }
                        });

                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    // number of 10-item pages needed for the given total
    private int getPageTotal(int total){
        // Rounds up. For 23, 23/10 is 2, plus 1 for the remainder 3, giving 3; 20 gives exactly 2;
        // 0 gives 0, which stops every up-pull.
        return total%10>0?total/10+1:total/10;
    }

    /**
     * Builds six fixed sample rows for test users and hands them to the adapter without any server
     * request. mItems is cleared first so a second call does not double the list.
     */
    private void getTestProfitOrder(){
        mItems.clear();
        try{
            JSONObject obj1 = new JSONObject();
            // The first row's times are relative to now, 57600000 and 79200000 ms back, that is 16
            // and 22 hours. The other rows are parsed from month-day text.
            obj1.put("recvtime",System.currentTimeMillis() - 57600000);
            obj1.put("outtime",System.currentTimeMillis() -79200000);
            obj1.put("investorprofit","1.50");
            mItems.add(obj1);

            JSONObject obj2 = new JSONObject();
            obj2.put("recvtime",mFormat.parse("06-04 12:03").getTime());
            obj2.put("outtime",mFormat.parse("06-06 17:25").getTime());
            obj2.put("investorprofit","4.5");
            mItems.add(obj2);

            JSONObject obj3 = new JSONObject();
            obj3.put("recvtime",mFormat.parse("06-02 09:23").getTime());
            obj3.put("outtime",mFormat.parse("06-02 11:12").getTime());
            obj3.put("investorprofit","1.50");
            mItems.add(obj3);

            JSONObject obj4 = new JSONObject();
            obj4.put("recvtime",mFormat.parse("06-01 10:09").getTime());
            obj4.put("outtime",mFormat.parse("06-01 17:35").getTime());
            obj4.put("investorprofit","1.50");
            mItems.add(obj4);

            JSONObject obj5 = new JSONObject();
            obj5.put("recvtime",mFormat.parse("05-30 20:15").getTime());
            obj5.put("outtime",mFormat.parse("05-31 22:56").getTime());
            obj5.put("investorprofit","3.0");
            mItems.add(obj5);

            JSONObject obj6 = new JSONObject();
            obj6.put("recvtime",mFormat.parse("05-25 17:35").getTime());
            obj6.put("outtime",mFormat.parse("05-25 20:22").getTime());
            obj6.put("investorprofit","1.50");
            mItems.add(obj6);

            // The rows read a lease order's keys: its start and end as "yyyy-MM-dd HH:mm:ss" and
            // the profit as amount.
            for (JSONObject obj : mItems) {
                // Each row keeps its recvtime, outtime and investorprofit keys as well; the
                // adapter reads only the added ones.
                obj.put("receivedate", mFormat1.format(obj.getLong("recvtime"))).put("deliverdate", mFormat1.format(obj.getLong("outtime")))
                        .put("amount", obj.get("investorprofit"));
            }
            mAdapter.setItems(mItems);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Holds its own copy of the rows. The activity replaces the whole set through setItems rather
     * than editing the list.
     */
    class InvestorAdapter extends BaseAdapter {
        private ArrayList<JSONObject> items = new ArrayList<JSONObject>();

        public InvestorAdapter() {

        }

        public void setItems(ArrayList<JSONObject> datas){
            // Clear then addAll copies the references in datas, so later changes to mItems stay
            // hidden until the next call. notifyDataSetChanged then makes the list redraw.
            items.clear();
            items.addAll(datas);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row's position, so ids do not follow a row across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A row view is inflated only when there is none to reuse, and its TextViews are
            // cached in a ViewHolder tag, so scrolling only rebinds text.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_investor_profit_details, null);
                viewHolder.startTimeTextView = (TextView) convertView.findViewById(R.id.startTimeTextView);
                viewHolder.endTimeTextView = (TextView) convertView.findViewById(R.id.endTimeTextView);
                viewHolder.timeLongTextView = (TextView) convertView.findViewById(R.id.timeLongTextView);
                viewHolder.cityTextView = (TextView) convertView.findViewById(R.id.cityTextView);
                viewHolder.moneyTextView = (TextView) convertView.findViewById(R.id.moneyTextView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            JSONObject object = items.get(position);
            // optString gives an empty string for a missing key, so rows without these fields show
            // blanks rather than failing.
            viewHolder.startTimeTextView.setText(object.optString("receivedate"));
            viewHolder.endTimeTextView.setText(object.optString("deliverdate"));
            // The duration text comes from TimeUtil, given the two date strings; the result is
            // cast to int before it is formatted.
            viewHolder.timeLongTextView.setText(TimeUtil.getLeaseTimeText((int)TimeUtil.getTimeOut(object.optString("receivedate"),object.optString("deliverdate"))));
            viewHolder.moneyTextView.setText(object.optString("amount"));
            // Province and city names are joined with a tab.
            viewHolder.cityTextView.setText(object.optString("provinceareaname")+"\t"+object.optString("cityareaname"));
            return convertView;
        }
    }

    /**
     * Cache of one row's views, stored as that row's tag.
     */
    class ViewHolder{
        TextView startTimeTextView;
        TextView endTimeTextView;
        TextView timeLongTextView;
        TextView cityTextView;
        TextView moneyTextView;
    }
}
