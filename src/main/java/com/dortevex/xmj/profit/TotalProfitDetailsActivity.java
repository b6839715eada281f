/*
 * Shows one role's profit records for a chosen day, month or year as a paged list, along with that
 * period's summed amount. The role comes from JSON passed in the launching intent. onResume and
 * the time dialog's OK both reset the page cache (mItems), bump mQueryGeneration, and send two
 * requests: one for the period sum and one for page 1 of the records. Fetched pages are appended
 * to mItems in page order, so the previous and next buttons read cached pages and request only the
 * next uncached one. Network callbacks switch to the UI thread and drop results whose generation
 * or page no longer fits.
 */
package com.dortevex.xmj.profit;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.PageDevice;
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

public class TotalProfitDetailsActivity extends BaseActivity implements View.OnClickListener{

    private RelativeLayout mYearRelativeLayout, mMonthRelativeLayout, mDayRelativeLayout, mPreviousRelativeLayout,
            mNextRelativeLayout, mNumOkRelativeLayout;
    private TextView mYearTextView, mMonthTextView, mDayTextView;
    private View mYearView, mMonthView, mDayView;
    private TextView mTimeTextView, mMoneyTextView;
    private ListView mListView;
    private TextView mTotalNumTextView, mCurrentNumTextView;
    private EditText mNumEditText;
    /**
     * Parsed intent extra whose "gainerrole" value becomes mUserType, which both requests send as
     * the role and getView uses to pick each row's description.
     */
    private JSONObject mItemJson;
    /**
     * Cache of fetched pages where index k holds page k+1, because the response handler appends a
     * page only when its number equals the current size plus one.
     */
    private ArrayList<PageDevice> mItems = new ArrayList<>();
    /**
     * Date parts as zero-padded strings from the formatter or the dialog, joined with "-" to the
     * precision that mTimeType selects when a query is built.
     */
    private String mYear, mMonth, mDay;
    private TimeSelectorDialog mTimeSelectorDialog;
    /**
     * mTimeType is 0 for day, 1 for month and 2 for year, sent as query types "1", "2" and "3".
     * mToltal is the page count from getPageTotal and bounds the next button.
     */
    private int mTimeType, mToltal;
    private String mUserType;
    /**
     * One-based number of the shown page; it can run ahead of mItems.size() while the next page is
     * still loading.
     */
    private int mCurrentPage;
    /**
     * Bumped whenever the cached pages are cleared, so responses to older requests are ignored.
     */
    private int mQueryGeneration;
    /**
     * Rows the adapter shows, replaced by reference with a cached page's list, so each swap must
     * be followed by notifyDataSetChanged.
     */
    private ArrayList<JSONObject> mValues = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("投资人收益明细");
        setContentView(R.layout.activity_total_profit_details);
        setRightButtonResource(R.drawable.ic_investor_order_time_selector);
        try {
            // If parsing the extra throws, the exception is caught and mItemJson and mUserType
            // keep their earlier values.
            mItemJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            mUserType = mItemJson.optString("gainerrole");
        } catch (Exception e) {
            e.printStackTrace();
        }

        mYearRelativeLayout = findViewById(R.id.yearRelativeLayout);
        mMonthRelativeLayout = findViewById(R.id.monthRelativeLayout);
        mDayRelativeLayout = findViewById(R.id.dayRelativeLayout);
        mYearTextView = findViewById(R.id.yearTextView);
        mMonthTextView = findViewById(R.id.monthTextView);
        mDayTextView = findViewById(R.id.dayTextView);
        mYearView = findViewById(R.id.yearView);
        mMonthView = findViewById(R.id.monthView);
        mDayView = findViewById(R.id.dayView);
        mTimeTextView = findViewById(R.id.timeTextView);
        mMoneyTextView = findViewById(R.id.moneyTextView);
        mListView = findViewById(R.id.listView);
        mTotalNumTextView = findViewById(R.id.totalNumTextView);
        mPreviousRelativeLayout = findViewById(R.id.previousRelativeLayout);
        mCurrentNumTextView = findViewById(R.id.currentNumTextView);
        mNextRelativeLayout = findViewById(R.id.nextRelativeLayout);
        mNumEditText = findViewById(R.id.numEditText);
        mNumOkRelativeLayout = findViewById(R.id.numOkRelativeLayout);

        mPreviousRelativeLayout.setOnClickListener(this);
        mNextRelativeLayout.setOnClickListener(this);
        mListView.setAdapter(mAdapter);

        try {
            // The pattern zero-pads month and day, so splitting on "-" yields year, month and day
            // strings in that order, and mTimeType 0 makes the first queries ask for today.
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
            String date = sdf.format(System.currentTimeMillis());
            mTimeTextView.setText(date);
            mTimeType = 0;
            String[] time = date.split("-");
            mYear = time[0];
            mMonth = time[1];
            mDay = time[2];
            if (mTimeType == 0) {
                mTimeTextView.setText(date);
            } else if (mTimeType == 1) {
                mTimeTextView.setText(mYear + "-" + mMonth);
            } else if (mTimeType == 2) {
                mTimeTextView.setText(mYear);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the cache and bumping the generation before requesting makes any late response
        // from an earlier visit fail the generation check instead of being appended to the fresh
        // cache.
        mItems.clear();
        mQueryGeneration++;
        mCurrentPage = 1;
        mCurrentNumTextView.setText(Integer.toString(mCurrentPage));
        queryAllProfitOnDateNew();
        queryUserProfitDetailsOnType("1");
    }

    @Override
    protected void onRightButtonClick(View view) {
        super.onRightButtonClick(view);
        showTimeDialog();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.previousRelativeLayout :
                // Going back only reads the cache: page n-1 is taken from index n-2 and no request
                // is sent.
                if (mCurrentPage > 1) {
                    mCurrentPage--;
                    mValues = mItems.get(mCurrentPage - 1).getItems();
                    mAdapter.notifyDataSetChanged();
                }
                mCurrentNumTextView.setText(Integer.toString(mCurrentPage));
                break;
            case R.id.nextRelativeLayout :
                // mToltal is 0 until a first page response arrives, so next does nothing before
                // then. Example: pages 1 and 2 cached, current 2; next moves to 3, which exceeds
                // the cache size 2, so page "3" is requested and the counter shows 3 while page
                // 2's rows stay until the response.
                if (mCurrentPage < mToltal) {
                    mCurrentPage++;
                    if (mCurrentPage <= mItems.size()) {
                        mValues =  mItems.get(mCurrentPage - 1).getItems();
                        mAdapter.notifyDataSetChanged();
                    } else {
                        queryUserProfitDetailsOnType(Integer.toString(mCurrentPage));
                    }
                    mCurrentNumTextView.setText(Integer.toString(mCurrentPage));
                }
                break;
        }
    }

    private void showTimeDialog() {

        // The OK handler replaces the date and precision and then repeats onResume's
        // reset-and-query sequence, so the sum and page 1 are fetched for the new selection.
        mTimeSelectorDialog = new TimeSelectorDialog(this, true, new TimeSelectorDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onOkListener(Dialog dialog, String year, String month, String day, int timeType) {
                dialog.dismiss();
                mItems.clear();
                if (timeType == 0) {
                    mTimeTextView.setText(R.string.investor_details_day);
                } else if (timeType == 1) {
                    mTimeTextView.setText(R.string.investor_details_month);
                } else if (timeType == 2) {
                    mTimeTextView.setText(R.string.investor_details_year);
                }
                mYear = year;
                mMonth = month;
                mDay = day;
                if (timeType == 0) {
                    mTimeTextView.setText(mYear + "-" + mMonth + "-" + mDay);
                } else if (timeType == 1) {
                    mTimeTextView.setText(mYear + "-" + mMonth);
                } else if (timeType == 2) {
                    mTimeTextView.setText(mYear);
                }
                // Stores the chosen precision, which both query methods read when formatting the
                // date and type.
                if (mTimeType != timeType) {
                    mTimeType = timeType;
                }
                // the cached pages were cleared, so always reload for the chosen date
                mItems.clear();
                mQueryGeneration++;
                mCurrentPage = 1;
                mCurrentNumTextView.setText(Integer.toString(mCurrentPage));
                queryAllProfitOnDateNew();
                queryUserProfitDetailsOnType("1");
            }
        });
        mTimeSelectorDialog.show();
    }

    /**
     * The adapter reads mValues on every call, so the shown page changes only by swapping that
     * list and notifying.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mValues.size();
        }

        @Override
        public Object getItem(int i) {
            return mValues.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Each inflated row gets one ViewHolder stored as its tag, so recycled rows skip the
            // findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_details, null);
                holder.iconImageView = convertView.findViewById(R.id.iconImageView);
                holder.timeTextView = convertView.findViewById(R.id.timeTextView);
                holder.descTextView = convertView.findViewById(R.id.descTextView);
                holder.moneyTextView = convertView.findViewById(R.id.moneyTextView);
                holder.rmbTextView = convertView.findViewById(R.id.rmbTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject json = mValues.get(i);
            // For investor rows the text includes the record's articleequipmentsn; other known
            // roles get fixed labels, and any other value gets the generic label.
            switch (mUserType) {
                case "investor" :
                    holder.descTextView.setText("小魔夹" + json.optString("articleequipmentsn"));
                    break;
                case "agent" :
                    holder.descTextView.setText("代理人收益");
                    break;
                case "partner" :
                    holder.descTextView.setText("城市合伙人收益");
                    break;
                case "superior" :
                    holder.descTextView.setText("一级收益");
                    break;
                case "presuper" :
                    holder.descTextView.setText("二级收益");
                    break;
                case "platform" :
                    holder.descTextView.setText("平台收益");
                    break;
                default :
                    holder.descTextView.setText("收益");
                    break;
            }
            holder.timeTextView.setText(json.optString("profitdate"));
            holder.moneyTextView.setText(json.optString("amount"));
            return convertView;
        }
    };

    /**
     * Fetches the summed profit for the selected period: day mode sends the full date with type
     * "1", month sends year-month with "2", and year sends the year alone with "3". A failure is
     * ignored, which leaves the previous sum on screen.
     */
    private void queryAllProfitOnDateNew() {
        Map<String, String> data = new HashMap<>();
        data.put("investoruserid", User.get(this).getUserId());
        // The product id depends only on MyApplication.IS_NEW_APP, and the records request sends
        // the same choice.
        data.put("productid", MyApplication.IS_NEW_APP ? "56c62a11a6a14d6eb7ab29fbf9f2f8b4" : "d194bd2a29ba48d094648a38a4d5896f");
        if (mTimeType == 0) {
            data.put("date", mYear + "-" + mMonth + "-" + mDay);
            data.put("type", "1");
        } else if (mTimeType == 1) {
            data.put("date", mYear + "-" + mMonth);
            data.put("type", "2");
        } else {
            data.put("date", mYear);
            data.put("type", "3");
        }
        data.put("role", mUserType);
        data.put("fortest", User.get(this).isUserTest() ? "1" : "0");
        data.put("token", User.get(this).getUserToken());
        ServiceApi.queryAllProfitNew(data, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on the OkHttp callback thread; only the view
                    // update is posted with runOnUiThread, and a missing "data" object leaves the
                    // sum unchanged.
                    String result = response.body().string();
                    JSONObject json = new JSONObject(result);
                    JSONObject obj = json.optJSONObject("data");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (obj != null) {
                                String s = obj.optString("sum");
                                mMoneyTextView.setText(s);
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
     * Requests one page of up to ten records for the current role and period. Results are filtered
     * through the generation and page number captured at send time.
     */
    private void queryUserProfitDetailsOnType(String page) {
        try {
            // These captured values let the callbacks see whether the cache was reset or a
            // different page was expected by the time the response arrives.
            final int generation = mQueryGeneration;
            final int requested = Integer.parseInt(page);
            JSONObject json = new JSONObject();
            json.put("currentPage", page);
            // Unlike the sum request, fortest is sent here as a JSON boolean rather than "1" or
            // "0".
            json.put("fortest", User.get(this).isUserTest());
            json.put("gainerrole", mUserType);
            if (mTimeType == 0) {
                json.put("datestr", mYear + "-" + mMonth + "-" + mDay);
            } else if (mTimeType == 1) {
                json.put("datestr", mYear + "-" + mMonth);
            } else {
                json.put("datestr", mYear);
            }
            json.put("productid", MyApplication.IS_NEW_APP ? "56c62a11a6a14d6eb7ab29fbf9f2f8b4" : "d194bd2a29ba48d094648a38a4d5896f");
            // The page size of 10 must match the divisor in getPageTotal, or the page count and
            // the next button's limit would disagree with the server's paging.
            json.put("size", "10");
            json.put("userid", User.get(this).getUserId());
            ServiceApi.queryUserProfitDetailsOnType(User.get(this).getUserToken(), json.toString(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When the request for a page past the cache fails, the view falls
                            // back to the last cached page. Example: pages 1 and 2 cached, user on
                            // 3, request for 3 fails, so the current page becomes 2 and its rows
                            // are shown. This is skipped when the cache is empty or the generation
                            // changed.
                            if (generation == mQueryGeneration && requested > mItems.size()
                                    && mCurrentPage > mItems.size() && !mItems.isEmpty()) {
                                mCurrentPage = mItems.size();
                                mValues = mItems.get(mCurrentPage - 1).getItems();
                                mAdapter.notifyDataSetChanged();
                                mCurrentNumTextView.setText(Integer.toString(mCurrentPage));
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String result = response.body().string();
                        JSONObject json = new JSONObject(result);
                        JSONObject data = json.optJSONObject("data");
                        // The server's record total is turned into a page count here, off the UI
                        // thread, before being published to mToltal.
                        final int total = getPageTotal(data.optInt("total"));
                        JSONArray jsonArray = data.optJSONArray("records");
                        final ArrayList<JSONObject> items = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            items.add(jsonArray.optJSONObject(i));
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the next page in sequence for the current generation is
                                // kept; duplicate, stale or out-of-order responses are dropped so
                                // index k keeps holding page k+1.
                                if (generation != mQueryGeneration || requested != mItems.size() + 1) {
                                    return;
                                }
                                mToltal = total;
                                PageDevice device = new PageDevice();
                                device.setItems(items);
                                device.setPage(requested);
                                mItems.add(device);
                                // The new page is shown if it is the one the user is on, or if the
                                // user has moved past everything cached, in which case the current
                                // page is pulled back to it. Example: current 1 and page 1
                                // arrives, so requested equals current and its rows are displayed.
                                if (requested == mCurrentPage || mCurrentPage > mItems.size()) {
                                    mCurrentPage = requested;
                                    mValues = items;
                                    mCurrentNumTextView.setText(Integer.toString(mCurrentPage));
                                }
                                mTotalNumTextView.setText(Integer.toString(mToltal));
                                mAdapter.notifyDataSetChanged();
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
     * Ceiling division by the page size of 10: a total of 25 gives 2 full pages plus a remainder
     * of 5, so 3; 20 gives 2; 0 gives 0.
     */
    private int getPageTotal(int total) {
        int page = total / 10;
        if (total % 10 > 0) {
            page += 1;
        }
        return page;
    }

    /**
     * Holds the row views found once when a row layout is inflated and reused whenever the row is
     * recycled.
     */
    class ViewHolder {
        ImageView iconImageView;
        TextView timeTextView, descTextView ,moneyTextView, rmbTextView;
    }
}
