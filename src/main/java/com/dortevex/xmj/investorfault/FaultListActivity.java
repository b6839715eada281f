/*
 * Lists fault reports for the current user, loaded ten per page through ServiceApi.getFaultList
 * and shown in a pull-to-refresh ListView. A reload from onResume, from a pull from the start, or
 * from picking a different filter in the popup clears mItems, raises mListGeneration, sets
 * mLastPage to 1 and requests page 1. A pull from the end asks for the next page only while
 * mLastPage is below the page count mToltal. Responses arrive off the UI thread and are appended
 * on it, but only while mListGeneration still matches the value captured when the request was
 * made. Tapping a row opens FaultDetailsActivity.
 */
package com.dortevex.xmj.investorfault;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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

public class FaultListActivity extends BaseActivity implements AdapterView.OnItemClickListener {


    private PullToRefreshListView mListView;
    private LinearLayout mPageLinearLayout;

    private RelativeLayout mAllRelativeLayout;
    private RelativeLayout mHasRepairRelativeLayout;
    private RelativeLayout mNoRepairRelativeLayout;
    private RelativeLayout mConfirmRelativeLayout;
    private RelativeLayout mHistoryRelativeLayout;

    /**
     * Recreated on every right-button click; the filter listener dismisses the latest one.
     */
    private PopupWindow mPopupWindow;

    /**
     * Filter chosen in the popup: 1 all, 2 has repair, 3 no repair, 4 confirm, 5 history. It is -1
     * only until onCreate sets 1. A change reloads from page 1, and getFaultList sends any filter
     * but "all" as status.
     */
    private int mMsgType = -1;
    /**
     * Filter used for the current list. A popup click compares it with mMsgType, so the list
     * reloads only when the filter really changed.
     */
    private int mLastMsgType = -1;
    /**
     * Page most recently requested. A failed request for a page above 1 rolls it back by one, so
     * the next pull from the end asks for that page again.
     */
    private int mLastPage;
    // Raised each time mItems is reset, so responses requested before the reset are dropped.
    private int mListGeneration;

    /**
     * Turns each row's creationtime into text with this pattern in the default time zone. optLong
     * reads a missing field as 0.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Rows in display order, shared with the adapter; every change to it runs on the UI thread.
     */
    private List<JSONObject> mItems = new ArrayList<JSONObject>();

    private View mTopView;
    /**
     * Page count from the last response, computed by getPageTotal. It starts at 0, so a pull from
     * the end before any response requests nothing.
     */
    private int mToltal;

    /**
     * Click handler shared by every entry in the filter popup, including pageLinearLayout. That id
     * matches no case, so tapping it only dismisses the popup.
     */
    private View.OnClickListener mTypeSelectorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.allRelativeLayout:
                    if (mMsgType != 1) {
                        mMsgType = 1;
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, R.string.fault_list_all);
                    break;
                case R.id.hasRepairRelativeLayout:
                    if (mMsgType != 2) {
                        mMsgType = 2;
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, R.string.fault_list_has_repair);
                    break;
                case R.id.noRepairRelativeLayout:
                    if (mMsgType != 3) {
                        mMsgType = 3;
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, R.string.fault_list_no_repair);
                    break;
                case R.id.confirmRelativeLayout:
                    if (mMsgType != 4) {
                        mMsgType = 4;
                    }
                    break;
                case R.id.historyRelativeLayout:
                    if (mMsgType != 5) {
                        mMsgType = 5;
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, R.string.fault_list_has_history);
                    break;
            }
            // Reload only on a real change: clear the rows, redraw, raise the generation so late
            // responses for the old filter are dropped, then request page 1. Picking the current
            // filter again just closes the popup.
            if(mLastMsgType != mMsgType){
                mLastMsgType = mMsgType;
                mItems.clear();
                mAdapter.notifyDataSetChanged();
                mListGeneration++;
                mLastPage = 1;
                getFaultList(Integer.toString(mLastPage));
            }
            if(mPopupWindow != null){
                mPopupWindow.dismiss();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.fault_list_title);
        setContentView(R.layout.activity_fault_list);

        mListView = findViewById(R.id.listview);
        // mAdapter is a field initializer, so it already exists when onCreate runs.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    // A pull from the start does the same reset as onResume.
                    case PULL_FROM_START:
                        mLastPage = 1;
                        mItems.clear();
                        mAdapter.notifyDataSetChanged();
                        mListGeneration++;
                        getFaultList(Integer.toString(mLastPage));
                        // The spinner stops after a fixed 2000 ms, whether or not the request has
                        // returned.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_END:
                        // Next page only while pages remain: with mToltal 3 and mLastPage 3 no
                        // request is sent, and the spinner still closes after the delay.
                        if(mLastPage < mToltal){
                            mLastPage = mLastPage + 1;
                            getFaultList(Integer.toString(mLastPage));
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
        // Both start at 1, so picking "all" first causes no reload. onResume, which runs after
        // onCreate, does the first load.
        mMsgType = 1;
        mLastMsgType = 1;
        setRightButtonImageAndText(R.drawable.ic_screen_icon, R.string.fault_list_all);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from page 1 each time the screen comes back to the foreground, for example on
        // return from FaultDetailsActivity.
        mItems.clear();
        mAdapter.notifyDataSetChanged();
        mListGeneration++;
        mLastPage = 1;
        getFaultList(Integer.toString(mLastPage));
    }

    @Override
    protected void onRightButtonClick(View view) {
        super.onRightButtonClick(view);
        showPopupWindow(view);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tapped position is not passed on; every row opens the same details screen.
        startActivity(new Intent(FaultListActivity.this, FaultDetailsActivity.class));
    }

    private void showPopupWindow(View view) {
        // A new popup and layout are built on each call, and the entry views and their listeners
        // are looked up again from the fresh layout.
        View viewPop = getLayoutInflater().inflate(R.layout.popwindow_invsestor_fault_selector, null);
        mPopupWindow = new PopupWindow(viewPop, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setFocusable(true);
        // A background drawable together with outside-touchable lets a touch outside the popup
        // dismiss it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.showAsDropDown(view);

        mTopView = viewPop.findViewById(R.id.topView);
        mPageLinearLayout = viewPop.findViewById(R.id.pageLinearLayout);
        mAllRelativeLayout = viewPop.findViewById(R.id.allRelativeLayout);
        mHasRepairRelativeLayout = viewPop.findViewById(R.id.hasRepairRelativeLayout);
        mNoRepairRelativeLayout = viewPop.findViewById(R.id.noRepairRelativeLayout);
        mConfirmRelativeLayout = viewPop.findViewById(R.id.confirmRelativeLayout);
        mHistoryRelativeLayout = viewPop.findViewById(R.id.historyRelativeLayout);

        // topView is shown only on API level 24 (N) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mTopView.setVisibility(View.VISIBLE);
        } else {
            mTopView.setVisibility(View.GONE);
        }

        mPageLinearLayout.setOnClickListener(mTypeSelectorClickListener);
        mAllRelativeLayout.setOnClickListener(mTypeSelectorClickListener);
        mHasRepairRelativeLayout.setOnClickListener(mTypeSelectorClickListener);
        mNoRepairRelativeLayout.setOnClickListener(mTypeSelectorClickListener);
        mConfirmRelativeLayout.setOnClickListener(mTypeSelectorClickListener);
        mHistoryRelativeLayout.setOnClickListener(mTypeSelectorClickListener);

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
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_investor_fault_list, null);
                vh.addressTextView = convertView.findViewById(R.id.addressTextView);
                vh.snTextView = convertView.findViewById(R.id.snTextView);
                vh.nameTextView = convertView.findViewById(R.id.nameTextView);
                vh.statusTextView = convertView.findViewById(R.id.statusTextView);
                vh.timeTextView = convertView.findViewById(R.id.timeTextView);
                vh.descTextView = convertView.findViewById(R.id.descTextView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Fields are read with opt methods, so a missing key gives an empty string or 0
            // instead of throwing.
            JSONObject item = mItems.get(position);
            vh.snTextView.setText(item.optString("articleequipmentsn"));
            vh.nameTextView.setText(item.optString("productname"));
            vh.addressTextView.setText(item.optString("address"));
            // Only the exact status "repaired" shows the has-repair label; any other value, a
            // missing one included, shows no-repair.
            vh.statusTextView.setText("repaired".equals(item.optString("status")) ? R.string.fault_list_has_repair : R.string.fault_list_no_repair);
            vh.timeTextView.setText(mFormat.format(item.optLong("creationtime")));
            vh.descTextView.setText(item.optString("description"));
            return convertView;
        }
    };

    class ViewHolder {
        TextView addressTextView;
        TextView snTextView;
        TextView nameTextView;
        TextView statusTextView;
        TextView timeTextView;
        TextView descTextView;
    }


    /**
     * Requests one page of ten faults for the current user. status is sent only for filters above
     * 1, so "all" sends none. The generation is captured here and checked in both callbacks.
     */
    private void getFaultList(String page) {
        Map<String, String> params = new HashMap<>();
        final int generation = mListGeneration;
        params.put("declareuserid", User.get(this).getUserId());
        params.put("limit", Integer.toString(10));
        params.put("page", page);
        if (mMsgType > 1) {
            params.put("status", Integer.toString(mMsgType));
        }
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getFaultList(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure, step the page back only if no reset has happened since and
                        // this was the latest page asked for. For example, a failed page 3 sets
                        // mLastPage back to 2, so the next pull from the end asks for 3 again.
                        // Page 1 is never rolled back.
                        if (generation == mListGeneration && mLastPage > 1 && Integer.toString(mLastPage).equals(page)) {
                            mLastPage = mLastPage - 1;
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Parsed on the OkHttp thread. Any body or parse error is caught and only
                    // printed, so the list stays as it was.
                    JSONObject result = new JSONObject(response.body().string());
                    // mToltal is updated even when the rows are later dropped as stale.
                    mToltal = getPageTotal(result.optInt("totalCount"));
                    JSONArray data = result.optJSONArray("result");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drop results requested before the latest reset, so a page for an old
                            // filter or an earlier refresh is not mixed into the new list.
                            if (generation != mListGeneration) {
                                return;
                            }
                            // A missing or empty result array adds nothing; otherwise the rows are
                            // appended in server order after those already loaded.
                            if(data != null && data.length() > 0){
                                for(int i = 0; i < data.length(); i++){
                                    mItems.add(data.optJSONObject(i));
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Ceiling division by the page size of 10: 25 gives 2 full pages plus a remainder of 5, so 3.
     * 20 gives 2, and 0 gives 0.
     */
    private int getPageTotal(int toltal){
        int pageCount = 10;
        int pages = toltal / pageCount;
        if((toltal % pageCount ) > 0){
            return pages + 1;
        }
        return pages;
    }
}
