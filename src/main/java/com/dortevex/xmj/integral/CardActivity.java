/*
 * Shows the user's cards as a list that loads ten rows per page from ServiceApi.getCardList and
 * can be pulled down to reload or pulled up to load more. onResume and a pull-down both reset to
 * page 1 and clear the list before asking for it, while a pull-up asks for the next page only
 * while mLastPage is below mToltal. The network callbacks run off the UI thread. There mToltal is
 * computed, and the rows are then added to mItems on the UI thread. The adapter draws each JSON
 * row with colors and a status label taken from its used and expired flags. Whenever the list is
 * empty, a no-cards layout replaces the list area.
 */
package com.dortevex.xmj.integral;

import android.graphics.Color;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardActivity extends BaseActivity {

    /**
     * Highest page requested so far. It is reset to 1 on resume or pull-down, raised by one on
     * pull-up, and lowered again when that page's request fails.
     */
    private int mLastPage;
    /**
     * Page count derived from totalCount on each response. It stays 0 until the first response
     * arrives, so a pull-up before then requests nothing.
     */
    private int mToltal;
    /**
     * Rows backing the adapter, one JSON object per card. It is changed only on the UI thread,
     * either cleared before a page-1 request or filled in the response runnable.
     */
    private List<JSONObject> mItems = new ArrayList<>();
    /**
     * The long validendtime is boxed and formatted by DateFormat as epoch milliseconds. A missing
     * field gives 0, which is the epoch itself.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private RelativeLayout mListViewRelativeLayout;
    private PullToRefreshListView mListview;
    private LinearLayout mOrderNoLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        setToolBarTitle("卡包");

        mListViewRelativeLayout = (RelativeLayout) findViewById(R.id.listViewRelativeLayout);
        mListview = (PullToRefreshListView) findViewById(R.id.listview);
        mOrderNoLinearLayout = (LinearLayout) findViewById(R.id.orderNoLinearLayout);

        // The adapter is a field initialized at declaration, so it already exists when onCreate
        // attaches it here.
        mListview.setAdapter(mAdapter);

        // BOTH allows pulling from either edge. The label starts as the pull-last text, and the
        // pull event listener below swaps it per edge.
        mListview.setMode(PullToRefreshBase.Mode.BOTH);
        mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The current mode tells which edge triggered this refresh.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        mLastPage = 1;
                        // The old rows are cleared and the adapter notified before the request, so
                        // they disappear at once instead of waiting for the response.
                        mItems.clear();
                        mAdapter.notifyDataSetChanged();
                        getCardList("1");
                        // The indicator is closed after a fixed two seconds, whether or not the
                        // response has arrived.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // 结束下拉刷新
                                mListview.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_END:
                        // Example: totalCount 25 gives mToltal 3, so pull-ups move mLastPage
                        // 1→2→3. A fourth pull sends nothing, but the indicator is still closed
                        // after two seconds.
                        if (mLastPage < mToltal) {
                            mLastPage++;
                            getCardList(Integer.toString(mLastPage));
                        }
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // 结束上拉刷新
                                mListview.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case BOTH:
                        break;
                    default:
                        break;
                }
            }
        });

        mListview.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
                                    PullToRefreshBase.Mode direction) {
                // The label follows the edge being pulled, so the indicator text matches the
                // direction.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    case PULL_FROM_END:
                        mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    case BOTH:
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {

        // onResume runs after onCreate and again on every return, so the list is always rebuilt
        // from page 1.
        super.onResume();
        mItems.clear();
        mAdapter.notifyDataSetChanged();
        mLastPage = 1;
        getCardList("1");
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {

            return mItems.size();
        }

        @Override
        public Object getItem(int position) {

            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled view already carries its ViewHolder as the tag, which avoids repeating
            // the findViewById lookups.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_card, null);
                holder.iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
                holder.tipTextView = (TextView) convertView.findViewById(R.id.tipTextView);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
                holder.useTextView = (TextView) convertView.findViewById(R.id.useTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject json = mItems.get(position);
                // Both flags arrive as strings. If one is missing or not numeric, Integer.valueOf
                // throws, the catch below logs it, and the row keeps whatever it was inflated or
                // last bound with.
                int usedstatus = Integer.valueOf(json.optString("usedstatus"));
                int validstatus = Integer.valueOf(json.optString("expiredstatus"));
                // A card counts as active only when it is both unused and unexpired. Any other
                // combination gets the offline icon and gray text.
                if (usedstatus == 0 && validstatus == 0) {
                    holder.iconImageView.setBackgroundResource(R.drawable.ic_phoneholder_online_icon);
                    holder.tipTextView.setTextColor(Color.BLACK);
                    holder.useTextView.setTextColor(0xffd14c04);
                } else {
                    holder.iconImageView.setBackgroundResource(R.drawable.ic_phoneholder_offline_icon);
                    holder.tipTextView.setTextColor(0xffaba9a9);
                    holder.useTextView.setTextColor(0xffaba9a9);
                }
                // Example: validendtime 0 (or absent) prints the epoch date in the device time
                // zone.
                holder.timeTextView.setText(mFormat.format(json.optLong("validendtime")));
                // Expiry takes precedence: an expired card always shows the expired label whatever
                // usedstatus says. An unexpired card shows used only when usedstatus is 1.
                if (validstatus == 0) {
                    if (usedstatus == 1) {
                        holder.useTextView.setText("已使用");
                    } else {
                        holder.useTextView.setText("未使用");
                    }
                }else{
                    holder.useTextView.setText("已失效");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    };

    class ViewHolder {
        ImageView iconImageView;
        TextView tipTextView;
        TextView timeTextView;
        TextView useTextView;
    }
    /**
     * 获取卡劵
     *
     * @param page
     */
    private void getCardList(String page) {

        // The page size of 10 must match the divisor in getPageTotal, otherwise pull-up stops too
        // early or too late.
        Map<String, String> map = new HashMap<>();
        map.put("limit", "10");
        map.put("page", page);
        map.put("token", User.get(this).getUserToken());
        map.put("userid", User.get(this).getUserId());
        // OkHttp calls both callback methods on a background thread, which is why each one posts
        // its view work through runOnUiThread.
        ServiceApi.getCardList(map, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // A failure shows no message. The pull indicator still closes through its delayed
                // handler.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // A failed later page is requested again on the next pull-up.
                        if (!"1".equals(page) && mLastPage == Integer.parseInt(page)) {
                            // Example: a pull-up raises mLastPage to 3 and page 3 fails, so it
                            // drops back to 2. The equality check skips the rollback if mLastPage
                            // no longer matches this page. A failed page 1 leaves mLastPage
                            // unchanged.
                            mLastPage--;
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    // If the body is not valid JSON, the catch below only logs it, and the list
                    // and mToltal stay as they were.
                    JSONObject json = new JSONObject(response.body().string());
                    // mToltal is written here on the background thread, before the UI runnable is
                    // posted. A missing totalCount yields 0 pages.
                    mToltal = getPageTotal(json.optInt("totalCount"));
                    JSONArray arr = json.optJSONArray("result");
                    // Rows are added after the existing items, except that page 1 replaces them.
                    // A missing or empty result adds nothing, which leaves an emptied list empty.
                    // Views may only be touched on the UI thread. An empty list hides the list
                    // area and shows the no-cards layout.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if ("1".equals(page)) {
                                mItems.clear();
                            }
                            if (arr != null && arr.length() > 0) {
                                JSONObject entry;
                                for (int i = 0; i < arr.length(); i++) {
                                    entry = arr.optJSONObject(i);
                                    mItems.add(entry);
                                }

                            }
                            // Visibility depends on the whole list, not just this response. An
                            // empty later page therefore keeps the list visible.
                            if (mItems.size() > 0) {
                                mListViewRelativeLayout.setVisibility(View.VISIBLE);
                                mOrderNoLinearLayout.setVisibility(View.GONE);
                            } else {
                                mListViewRelativeLayout.setVisibility(View.GONE);
                                mOrderNoLinearLayout.setVisibility(View.VISIBLE);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Rounds the row count up to whole pages of 10. Examples: 25 gives 2 remainder 5, so 3 pages;
     * 20 gives exactly 2; 0 gives 0.
     */
    private int getPageTotal(int totalOrders) {

        int pageTotal = totalOrders / 10;
        int last = totalOrders % 10;
        if (last > 0) {
            pageTotal++;
        }
        return pageTotal;
    }
}
