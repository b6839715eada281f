/*
 * Shows an investor's profit orders for a chosen day, month or year in a pull-to-refresh list, ten
 * rows per page. onCreate sets the filter to today and loads page 1. The toolbar button opens a
 * date dialog that changes the filter and reloads from page 1. Pulling from the start reloads page
 * 1, and pulling from the end asks for the next page while pages remain. getNewProfitList sends
 * the request, and its callbacks update mItems, mToltal and mLastPage on the UI thread, using
 * mListGeneration to drop replies for a list that has been cleared. Tapping a row passes that
 * row's JSON to the details activity.
 */
package com.dortevex.xmj.investororder;

import android.app.Dialog;
import android.content.Intent;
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

public class InvestorOrderListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Filter granularity: 0 is day, 1 is month, 2 is year. It picks which date parts go into
     * requests and the heading; onCreate sets it to 0 before the first load.
     */
    private int  mTimeType              = 1;
    private OrderAdapter              mAdapter;
    private PullToRefreshListView     mListView;
    /**
     * Rows gathered across all loaded pages; cleared whenever page 1 is requested, and copied into
     * the adapter after each reply.
     */
    private ArrayList<JSONObject>     mItems         = new ArrayList<>();
    /**
     * Number of the last page requested; reset to 1 on every reload and raised by one for each
     * pull from the end.
     */
    private int mLastPage;
    /**
     * Advanced each time page 1 is requested; replies from an earlier list are dropped.
     */
    private int mListGeneration;
    /**
     * Page count from the latest accepted reply, from getPageTotal; a pull from the end only
     * requests another page while mLastPage is below it.
     */
    private int mToltal;
    private LinearLayout mOrderNoLinearLayout;
    private SimpleDateFormat mFormat            =  new SimpleDateFormat("MM-dd HH:mm");
    private SimpleDateFormat mTimeLongFormat            =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private TimeSelectorDialog mTimeSelectorDialog;
    /**
     * Date parts of the current filter, kept as strings; set from today's date in onCreate or from
     * the dialog's choice.
     */
    private String mYear;
    private String mMonth;
    private String mDay;
    private TextView mTimeTextView;
    private RelativeLayout mListViewRelativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.investor_order_list_title);
        setContentView(R.layout.activity_investor_order_list);
        setRightButtonResource(R.drawable.ic_investor_order_time_selector);
        mAdapter = new OrderAdapter();
        mListViewRelativeLayout = (RelativeLayout) findViewById(R.id.listViewRelativeLayout);
        mOrderNoLinearLayout = (LinearLayout) findViewById(R.id.orderNoLinearLayout);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // BOTH enables pulling at the top and at the bottom; the listener below tells them apart
        // by the current mode.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()){
                    case PULL_FROM_END:
                        // For example, with mToltal 3 and mLastPage 3 no request is sent, but the
                        // timer below still ends the refresh.
                        if(mLastPage < mToltal){
                            mLastPage++;
                            getNewProfitList(Integer.toString(mLastPage));
                        }
                        // The refresh indicator is ended after a fixed two seconds, not when a
                        // reply arrives, so it also stops when no request is sent or the request
                        // fails.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_START:
                        // Resetting to page 1 makes getNewProfitList advance the generation, so
                        // replies still pending for older pages are dropped instead of being
                        // appended to the new list.
                        mLastPage = 1;
                        mItems.clear();
                        getNewProfitList(Integer.toString(mLastPage));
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
        // Swaps the pull label by direction, so pulling at the bottom shows a different label from
        // pulling at the top.
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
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
            // Formatting the current time as yyyy-MM-dd and splitting on '-' gives exactly three
            // parts: year, two-digit month and two-digit day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String date  = sdf.format(System.currentTimeMillis());
            String[] dates = date.split("-");
            mYear = dates[0];
            mMonth =dates[1];
            mDay = dates[2];
            mTimeTextView.setText(mYear + "年" + mMonth + "月" +mDay +"日" );
        }catch (Exception e){
            e.printStackTrace();
        }

        // The first load filters by a single day, matching the heading just set.
        mTimeType = 0;
        mLastPage = 1;
        mItems.clear();
        getNewProfitList(Integer.toString(mLastPage));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try{
            // The adapter's items are JSONObjects; the whole row is serialized into the extra and
            // parsed back by the activity that reads it.
            JSONObject itemJson= (JSONObject) parent.getAdapter().getItem(position);
            Intent i = new Intent(this, InvestorOrderDetailsActivity.class);
            i.putExtra("com.dortevex.EXTRA_ORDER_INFO", itemJson.toString());
            startActivity(i);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
       showTimeDialog();
    }


    private void showTimeDialog(){
        // On OK the dialog's date parts and granularity replace the filter, the heading is rebuilt
        // to match (day, month or year), and the list restarts from page 1.
        mTimeSelectorDialog = new TimeSelectorDialog(this, true, new TimeSelectorDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }
            @Override
            public void onOkListener(Dialog dialog, String year, String month, String day,int dateType) {
                dialog.dismiss();
                mYear = year;
                mMonth = month;
                mDay = day;
                mTimeType = dateType;
                if (mTimeType == 0){
                    mTimeTextView.setText(mYear + "年" +mMonth + "月" +mDay + "日" );
                }else if(mTimeType == 1){
                    mTimeTextView.setText(mYear + "年" +mMonth + "月" );
                }else if(mTimeType == 2){
                    mTimeTextView.setText(mYear + "年" );
                }
                mLastPage = 1;
                mItems.clear();
                getNewProfitList(Integer.toString(mLastPage));
            }
        });
        mTimeSelectorDialog.show();
    }


    /**
     * Queries orders with status 1, newest first by recvtime, ten per page. Rows are appended to
     * mItems inside the network callback, and only the view update runs on the UI thread.
     */
    private void getOrderList(final String page){

        Map<String, String> param = new HashMap<>();
        param.put("investoruserid", User.get(this).getUserId());
        param.put("limit", "10");
        param.put("page", page);
        param.put("status", "1");
        param.put("token", User.get(this).getUserToken());
        param.put("outyear",mYear);
        // The year is always sent; the month is added for day and month filters, and the day only
        // for the day filter.
        if (mTimeType == 0){
            param.put("outmonth",mMonth);
            param.put("outday",mDay);
        }else if(mTimeType == 1){
            param.put("outmonth",mMonth);
        }
        param.put("sort", "recvtime");
        param.put("order", "desc");

        ServiceApi.queryOrderList(param, new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject json = new JSONObject(response.body().string());
                    mToltal = getPageTotal(json.optInt("totalCount"));
                    JSONArray arr = json.optJSONArray("result");
                    JSONObject retJson = null;
                    if (arr != null && arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i ++) {
                            retJson = arr.optJSONObject(i);
                            mItems.add(arr.optJSONObject(i));
                        }
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mItems.size() > 0) {
                                mListViewRelativeLayout.setVisibility(View.VISIBLE);
                                mOrderNoLinearLayout.setVisibility(View.GONE);
                            } else {
                                mListViewRelativeLayout.setVisibility(View.GONE);
                                mOrderNoLinearLayout.setVisibility(View.VISIBLE);
                            }
                            mAdapter.setItems(mItems);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    private void getNewProfitList(final String page){
        // The page is compared as a string, so only the literal "1" starts a new list generation.
        if ("1".equals(page)) {
            mListGeneration++;
        }
        // Captured now so the callbacks can tell whether the list was reset while this request was
        // in flight.
        final int generation = mListGeneration;
        try{
            JSONObject object = new JSONObject();
            object.put("currentPage",page);
            object.put("size","10");
            object.put("fortest",User.get(this).isUserTest());
            object.put("userid",User.get(this).getUserId());
            // The product id is one of two fixed ids, chosen by MyApplication.IS_NEW_APP.
            object.put("productid",MyApplication.IS_NEW_APP?"56c62a11a6a14d6eb7ab29fbf9f2f8b4":"d194bd2a29ba48d094648a38a4d5896f");
            // datestr has the form mYear-mMonth-mDay for a day filter, mYear-mMonth for a month
            // filter, and mYear for any other type.
            if (mTimeType == 0){
                object.put("datestr",mYear + "-" + mMonth + "-" + mDay);
            }else if (mTimeType == 1){
                object.put("datestr",mYear + "-" + mMonth );
            }else{
                object.put("datestr",mYear);
            }

            ServiceApi.queryInvestorProfitOrder(User.get(this).getUserToken(), object.toString(),
                    new okhttp3.Callback() {
                        // On a network failure the list keeps its current rows, the page counter
                        // steps back so the page can be asked for again, and the timer still
                        // stops the spinner.
                        @Override public void onFailure(Call call, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Steps back only if no reset happened, the failed page is
                                    // still the latest one requested, and it is above 1. For
                                    // example, mLastPage 3 and a failed page 3 give 2, so the next
                                    // pull asks for page 3 again.
                                    if (generation == mListGeneration && mLastPage > 1
                                            && mLastPage == Integer.parseInt(page)) {
                                        mLastPage--;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try{
                                // Parsing runs on the callback thread, and only the page total and
                                // records array are handed to the UI runnable. If "data" is
                                // missing, the resulting exception is logged and nothing changes.
                                JSONObject json = new JSONObject(response.body().string());
                                JSONObject dataJson = json.optJSONObject("data");
                                final int total = getPageTotal(dataJson.optInt("total"));
                                final JSONArray arr = dataJson.optJSONArray("records");

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // A reply for a list that has since been cleared is dropped.
                                        if (generation != mListGeneration) {
                                            return;
                                        }
                                        // The page count is taken only from replies for the
                                        // current generation.
                                        mToltal = total;
                                        JSONObject retJson = null;
                                        if (arr != null && arr.length() > 0) {
                                            for (int i = 0; i < arr.length(); i ++) {
                                                retJson = arr.optJSONObject(i);
                                                mItems.add(retJson);
                                            }
                                        }
                                        // The empty-state layout shows only when no rows exist at
                                        // all, for example when page 1 returns no records.
                                        if (mItems.size() > 0) {
                                            mListViewRelativeLayout.setVisibility(View.VISIBLE);
                                            mOrderNoLinearLayout.setVisibility(View.GONE);
                                        } else {
                                            mListViewRelativeLayout.setVisibility(View.GONE);
                                            mOrderNoLinearLayout.setVisibility(View.VISIBLE);
                                        }
                                        // The adapter receives a full copy of mItems, so later
                                        // changes to mItems reach the list only through another
                                        // setItems call.
                                        mAdapter.setItems(mItems);
                                    }
                                });
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Ceiling division by the page size of 10: 25 gives 2 with remainder 5, so 3; 20 gives exactly
     * 2; 0 gives 0.
     */
    private int getPageTotal(int totle){
        int ret = totle / 10;
        if (totle % 10 > 0){
            ret++;
        }
        return ret;
    }
    /**
     * Holds its own copy of the rows, separate from mItems, and notifies the list view when that
     * copy changes.
     */
    class OrderAdapter extends BaseAdapter {

        private ArrayList<JSONObject> items = new ArrayList<>();
        /**
         * Clearing before adding makes this a full replacement, not an append.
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
        public Object getItem(int position) {
            return items.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when there is no recycled view; its TextViews are cached
            // in the tag so reused rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_investor_order_list, null);
                holder.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
                holder.userTextView = (TextView) convertView.findViewById(R.id.userTextView);
                holder.timeLongTextView = (TextView) convertView.findViewById(R.id.timeLongTextView);
                holder.cityTextView = (TextView) convertView.findViewById(R.id.cityTextView);
                holder.startTimeTextView = (TextView) convertView.findViewById(R.id.startTimeTextView);
                holder.endTimeTextView = (TextView) convertView.findViewById(R.id.endTimeTextView);
                holder.moneyTextView = (TextView) convertView.findViewById(R.id.moneyTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject item = items.get(position);
            try{
                holder.snTextView.setText(item.optString("articleequipmentsn"));
                holder.startTimeTextView.setText(item.optString("receivedate"));
                holder.endTimeTextView.setText(item.optString("deliverdate"));
                // A null or missing nickname shows a fixed default user name instead of the text
                // "null".
                holder.userTextView.setText(item.isNull("nickname")?"小魔夹用户":item.optString("nickname"));
                holder.moneyTextView.setText(item.optString("amount"));
                // The lease duration is computed by TimeUtil from the receive and deliver date
                // strings, cast to int and formatted as text.
                holder.timeLongTextView.setText(TimeUtil.getLeaseTimeText((int) TimeUtil.getTimeOut(item.optString("receivedate"),item.optString("deliverdate"))));
                holder.cityTextView.setText(item.optString("areaname"));
                // This overwrites the previous setText, so the row shows the province and the area
                // separated by a tab.
                holder.cityTextView.setText(item.optString("provincename") + "\t" +  item.optString("areaname"));
            }catch (Exception e){
                e.printStackTrace();
            }

            return convertView;
        }
    }
    /**
     * Caches one row's TextViews; stored as the row view's tag by getView.
     */
    class ViewHolder {
        TextView snTextView;
        TextView userTextView;
        TextView timeLongTextView;
        TextView moneyTextView;
        TextView cityTextView;
        TextView startTimeTextView;
        TextView endTimeTextView;
    }
}
