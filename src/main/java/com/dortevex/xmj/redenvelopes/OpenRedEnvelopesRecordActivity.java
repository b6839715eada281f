/*
 * Shows the user's opened envelope records as a paged, pull-to-refresh list, ten rows per page,
 * fetched from the service. onResume and a pull-down reset the list and request page 1, while a
 * pull-up requests the next page as long as mLastPage is below mToltal. Responses arrive on an
 * OkHttp thread. Rows are appended on the UI thread only if the generation captured when the
 * request was made still equals mGeneration. The adapter reads mItems directly and picks one of
 * two row styles from each item's "type" field.
 */
package com.dortevex.xmj.redenvelopes;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class OpenRedEnvelopesRecordActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Tapping this view finishes the activity.
     */
    private RelativeLayout mBlackRelativeLayout;

    /**
     * Holds the rows in server order, appended page by page, and backs the adapter. It is cleared
     * and filled only on the UI thread.
     */
    private List<JSONObject> mItems = new ArrayList<>();

    private PullToRefreshListView mListview;
    /**
     * The highest page requested so far. It is reset to 1 on every reset, raised before each
     * pull-up request and lowered again if that request fails.
     */
    private int mLastPage;
    /**
     * Page count from the latest response's totalCount, worked out by getPageTotal. It stays 0
     * until the first response arrives, so a pull-up before then requests nothing.
     */
    private int mToltal;
    /**
     * Raised each time the list is reset, so responses to requests made before the reset are dropped.
     */
    private int mGeneration;

    /**
     * Formats the epoch-millisecond "openedtime" of each row. It is created here and used only by
     * the adapter on the UI thread.
     */
    private SimpleDateFormat mFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_red_envelopes_records);
        mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // On API 21 and later, the layout draws under a transparent status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        hideToolBar();
        mBlackRelativeLayout = findViewById(R.id.blackRelativeLayout);
        mListview = findViewById(R.id.listview);
        mBlackRelativeLayout.setOnClickListener(this);

        mListview.setAdapter(mAdapter);
        // BOTH enables pull-down (reload from page 1) and pull-up (next page).
        mListview.setMode(PullToRefreshBase.Mode.BOTH);
        // Starts with the pull-up label; the pull event listener below switches labels as the pull
        // direction changes.
        mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()){
                    case PULL_FROM_START:{
                        // Bumping the generation before clearing means any page still in flight
                        // for the old list is dropped, not appended after the new page 1.
                        mLastPage = 1;
                        mGeneration++;
                        mItems.clear();
                        mAdapter.notifyDataSetChanged();
                        getOpenTransferRedEnvelopesRecord("1");
                        // The refresh indicator closes after a fixed 2 seconds, whether or not the
                        // response has arrived.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListview.onRefreshComplete();
                            }
                        },2000);
                        break;
                    }
                    case PULL_FROM_END:{
                        // For example, with mToltal 3, pull-ups request pages 2 and 3. At
                        // mLastPage 3 a pull-up only shows the indicator and closes it.
                        if (mLastPage < mToltal){
                            mLastPage++;
                            getOpenTransferRedEnvelopesRecord(Integer.toString(mLastPage));
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListview.onRefreshComplete();
                            }
                        },2000);
                        break;
                    }
                }
            }
        });
        mListview.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                switch (refreshView.getCurrentMode()){
                    case PULL_FROM_START:{
                        mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    }
                    case PULL_FROM_END:{
                        mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on each return to this screen, so the list is reloaded from page
        // 1 every time it becomes visible.
        mLastPage = 1;
        mGeneration++;
        mItems.clear();
        mAdapter.notifyDataSetChanged();
        getOpenTransferRedEnvelopesRecord("1");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.blackRelativeLayout:{
                finish();
                break;
            }
        }
    }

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
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled, and the holder caches the child lookups so each view is searched
            // only once.
            if (view == null){
                view = getLayoutInflater().inflate(R.layout.item_open_red_envelopes_record,null);
                holder = new ViewHolder();
                holder.iconImageView = view.findViewById(R.id.iconImageView);
                holder.xmjImageView = view.findViewById(R.id.xmjImageView);
                holder.typeTextView = view.findViewById(R.id.typeTextView);
                holder.timeTextView = view.findViewById(R.id.timeTextView);
                holder.moneyTextView = view.findViewById(R.id.moneyTextView);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }
            try{
                JSONObject item = mItems.get(i);
                // A missing or non-numeric "type" throws here. The catch below then leaves the
                // recycled view showing whatever it held before.
                int type = Integer.valueOf(item.optString("type"));
                // optLong gives 0 when "openedtime" is absent, which formats as the epoch start in
                // local time.
                holder.timeTextView.setText(mFormat.format(item.optLong("openedtime")));

                // Types 10 and 11 show the second image, a fixed per-type label and a fixed result
                // text. Every other type shows the cash icon and the amount in red. Both branches
                // set both images' visibility because a recycled view keeps the previous row's
                // settings.
                if (type == 10 || type == 11){
                    holder.iconImageView.setVisibility(View.GONE);
                    holder.xmjImageView.setVisibility(View.VISIBLE);
                    if (type == 10){
                        holder.typeTextView.setText("M2车载小魔夹");
                    }else if (type == 11){
                        holder.typeTextView.setText("M3车载小魔夹");
                    }
                    holder.moneyTextView.setText("已抽中");
                    holder.moneyTextView.setTextColor(0xFFFFED20);
                }else{
                    holder.iconImageView.setVisibility(View.VISIBLE);
                    holder.xmjImageView.setVisibility(View.GONE);
                    holder.typeTextView.setText("现金红包");
                    holder.moneyTextView.setText(item.optString("amount")+"元");
                    holder.moneyTextView.setTextColor(0xFFFF0000);
                }

            }catch (Exception e){
                e.printStackTrace();
            }
            return view;
        }
    };

    private class ViewHolder{
        ImageView iconImageView;
        ImageView xmjImageView;
        TextView typeTextView;
        TextView timeTextView;
        TextView moneyTextView;
    }

    private void getOpenTransferRedEnvelopesRecord(final String page){
        Map<String,String> params = new HashMap<>();
        params.put("userid", User.get(this).getUserId());
        // A limit of 10 matches the divisor of 10 in getPageTotal.
        params.put("limit","10");
        params.put("page",page);
        params.put("opened","true");
        params.put("token",User.get(this).getUserToken());
        // Captured so the callbacks can tell whether the list has been reset since this request
        // was sent.
        final int generation = mGeneration;

        ServiceApi.getOpenTransferRedEnvelopesRecord(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The failed page is given back so a later pull-up asks for it again.
                        if (generation == mGeneration && mLastPage > 1 && Integer.toString(mLastPage).equals(page)){
                            mLastPage--;
                        }
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    // An unreadable or non-JSON body throws and is only logged: no rows are added
                    // and mToltal keeps its old value.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // This runs on an OkHttp background thread, so the rows are added on the UI
                    // thread with the adapter notification.
                    mToltal = getPageTotal(jsonObject.optInt("totalCount"));
                    // Null when "result" is missing, which the UI-thread block checks before
                    // looping.
                    JSONArray jsonArray = jsonObject.optJSONArray("result");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A reset happened after this request was made, so these rows belong
                            // to a discarded list.
                            if (generation != mGeneration){
                                return;
                            }
                            if (jsonArray != null && jsonArray.length() > 0){
                                for (int i = 0; i < jsonArray.length(); i++){
                                    mItems.add(jsonArray.optJSONObject(i));
                                }
                            }
                            // Notified even when no rows arrived, so the list redraws after every
                            // current response.
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Ceiling division by the page size of 10: a total of 25 gives 2 remainder 5, so 3 pages; 20
     * gives 2; 0 gives 0.
     */
    private int getPageTotal(int total){
        int size = total/10;
        if (total % 10 > 0){
            size++;
        }
        return size;
    }

}
