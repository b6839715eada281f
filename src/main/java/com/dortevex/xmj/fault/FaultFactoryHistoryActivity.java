/*
 * Shows a paged list of fault records from ServiceApi.getOrderFaultList, ten per page, filtered by
 * an optional serial number from the search box and by a status picked in a popup selector.
 * Resume, pull from start, search, a changed filter and a successful revoke all reset mLastPage to
 * 1, clear mItems and call getFaultList("1"); pulling from the end appends the next page while
 * mLastPage is below mToltal. Network callbacks post back to the UI thread, where mListGeneration
 * drops answers from superseded page-1 loads before rows are appended. Rows with status below 2
 * offer a confirmed revoke through revokeFault, and tapping a row opens
 * FaultFactoryDetailsActivity with that row's JSON.
 */
package com.dortevex.xmj.fault;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own item click listener, which opens the details screen, and its own click
 * listener, which handles the search button.
 */
public class FaultFactoryHistoryActivity extends BaseActivity
    implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Status filter for the request: -1 means all, and 1 to 11 match the status codes that getView
     * labels; only values above 0 are sent as the status parameter.
     */
    private int mMsgType = -1;
    /**
     * Set to -1 in onCreate and copied from mMsgType after each selector click.
     */
    private int mLastMsgType = -1;
    /**
     * These selector rows are looked up again from the fresh popup layout each time
     * showPopupWindow runs, and all of them share mSelectorClickListener.
     */
    private RelativeLayout mSearchRelativeLayout;
    private RelativeLayout mOutRelativeLayout;
    private RelativeLayout mReturnRelativeLayout;
    private RelativeLayout mHasOutRelativeLayout;
    private RelativeLayout mReturnFactoryRelativeLayout;
    private RelativeLayout mFinishRelativeLayout;
    private RelativeLayout mAllRelativeLayout;
    private RelativeLayout mStartOutRelativeLayout;
    private RelativeLayout mReportRelativeLayout;
    private RelativeLayout mCancelRelativeLayout;
    private RelativeLayout mSureRelativeLayout;
    private RelativeLayout mHandlerRepairRelativeLayout;
    private RelativeLayout mFactoryRepairRelativeLayout;
    /**
     * Replaced on every right-button click; a selector click or a tap on the background layer
     * dismisses it.
     */
    private PopupWindow mPopupWindow;
    private RelativeLayout mBgRelativeLayout;
    private View mTopView;

    private PullToRefreshListView mListView;
    private LinearLayout mScreenLinearLayout;
    private LinearLayout mListViewLinearLayout;
    private RelativeLayout mEmptyLinearLayout;
    /**
     * Formats declaretime, which DateFormat reads as epoch milliseconds, using the device's
     * default time zone.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Backing list of the adapter; it is cleared before each page-1 load and appended to on the UI
     * thread by accepted responses.
     */
    private List<JSONObject> mItems = new ArrayList<>();
    /**
     * Highest page requested so far; onListFailed steps it back when that page's request fails.
     */
    private int mLastPage;
    /**
     * Page count from the last accepted response, computed by getPageTotal; it caps how far
     * pull-from-end may advance.
     */
    private int mToltal;
    private EditText mSnEditText;
    private MyProgressDialog mMyProgressDialog;
    /**
     * Trimmed search text, or null when the box is blank; when set it is sent as phoneholdersn.
     */
    private String mSn;
    /**
     * Posts the delayed dismissal in delayedDisDialog; the refresh timers create their own Handler
     * instead.
     */
    private Handler mHandler = new Handler();
    /**
     * Incremented on the main thread whenever page 1 is requested; responses of older requests are
     * ignored.
     */
    private int mListGeneration;

    /**
     * Each popup row maps to one status code. The list reloads only when that code differs from
     * the current filter, but the toolbar label is always rewritten and the popup always closes.
     * For example, tapping the report row while mMsgType is already 1 sends no request.
     */
    private View.OnClickListener mSelectorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancelRelativeLayout:
                    if (mMsgType != 2){
                        mMsgType = 2;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "已取消");
                    break;
                case R.id.reportRelativeLayout:
                    if (mMsgType != 1){
                        mMsgType = 1;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "已申报");
                    break;
                case R.id.sureRelativeLayout:
                    if (mMsgType != 4){
                        mMsgType = 4;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "已确认");
                    break;
                case R.id.allRelativeLayout:
                    if (mMsgType != -1){
                        mMsgType = -1;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "全部");
                    break;
                case R.id.finishRelativeLayout:
                    if (mMsgType != 11){
                        mMsgType = 11;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "已完结");
                    break;
                case R.id.startOutRelativeLayout:
                    if (mMsgType != 3){
                        mMsgType = 3;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "已核实");
                    break;
                case R.id.handlerRepairRelativeLayout:
                    if (mMsgType != 5){
                        mMsgType = 5;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "现场维修");
                    break;
                case R.id.factoryRepairRelativeLayout:
                    if (mMsgType != 7){
                        mMsgType = 7;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "工厂维修");
                    break;
                case R.id.returnRelativeLayout:
                    if (mMsgType != 8){
                        mMsgType = 8;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "返回现场");
                    break;
                case R.id.outRelativeLayout:
                    if (mMsgType != 9){
                        mMsgType = 9;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "开始投放");
                    break;
                case R.id.hasOutRelativeLayout:
                    if (mMsgType != 10){
                        mMsgType = 10;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "已投放");
                    break;
                case R.id.returnFactoryRelativeLayout:
                    if (mMsgType != 6){
                        mMsgType = 6;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "返厂中");
                    break;
            }
            if (mLastMsgType != mMsgType){
                mLastMsgType = mMsgType;
            }
            // Dismissal happens after every selection, including a repeat of the current filter.
            if (null != mPopupWindow){
                mPopupWindow.dismiss();
            }
        }
    };

    /**
     * The tag holds the row JSON that getView stored. A missing or non-numeric status makes
     * Integer.valueOf throw, and the catch turns the tap into a no-op. Rows with status 2 or above
     * also ignore the tap.
     */
    private View.OnClickListener mReletiveClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                JSONObject object = (JSONObject)v.getTag();
                int status = Integer.valueOf(object.optString("status"));
                boolean revokeState = status < 2;
                if (revokeState) {
                    final String id = object.optString("faultid");
                    new AlertDialog.Builder(FaultFactoryHistoryActivity.this)
                            .setTitle(R.string.fault_history_revoke_dialog_tip)
                            .setMessage(R.string.fault_history_revoke_dialog_msg)
                            .setPositiveButton(android.R.string.ok , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The progress dialog opens before the request; every outcome
                                    // in revokeFault dismisses it.
                                    showDialog(getString(R.string.fault_history_revoke_tip));
                                    revokeFault(id);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("故障记录");
        setContentView(R.layout.activity_factory_fault_list);
        // This placeholder is removed when onResume clears mItems before the first request.
        mItems.add(new JSONObject());

        mSnEditText = (EditText) findViewById(R.id.snEditText);
        mSearchRelativeLayout = (RelativeLayout) findViewById(R.id.searchRelativeLayout);
        mScreenLinearLayout = (LinearLayout) findViewById(R.id.screenLinearLayout);
        mListViewLinearLayout = (LinearLayout) findViewById(R.id.listLinearLayout);
        mEmptyLinearLayout = (RelativeLayout) findViewById(R.id.emptyRelativeLayout);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mSearchRelativeLayout.setOnClickListener(this);
        // BOTH enables pulling from the start to reload and pulling from the end to fetch the next
        // page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull from end requests mLastPage + 1 only while pages remain. For example, with
                // mToltal 3 and mLastPage 3 nothing is requested, but the spinner still closes
                // after the timer.
                switch (refreshView.getCurrentMode()){
                    case PULL_FROM_END:
                        if (mLastPage < mToltal){
                            mLastPage ++;
                            getFaultList(Integer.toString(mLastPage));
                        }
                        // The refresh indicator closes on a fixed 2000 ms timer, not when the
                        // response arrives.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_START:
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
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
        // Swaps the pull hint text to match the direction the user is currently dragging.
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                switch (refreshView.getCurrentMode()){
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                }
            }
        });
        // Starts with no status filter and no serial search, and the toolbar label shows the
        // all-states option.
        mMsgType = -1;
        mLastMsgType = -1;
        mSn = null;
        setRightButtonImageAndText(R.drawable.ic_screen_icon, "全部");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mItems.clear();
        mLastPage = 1;
        getFaultList("1");
    }

    @Override
    protected void onDestroy() {
        // Dismisses a progress dialog that a revoke in progress may still be showing.
        super.onDestroy();
        disDialog();
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        showPopupWindow(mRight2RelativeLayout);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.searchRelativeLayout:
                String snString = mSnEditText.getText().toString().trim();
                if (TextUtils.isEmpty(snString)){
                    mSn = null;
                }else{
                    mSn = snString;
                }
                mItems.clear();
                mLastPage = 1;
                getFaultList("1");
                break;
        }
    }

    /**
     * Only the reference is replaced, so a dialog opened earlier is not dismissed here.
     */
    private void showDialog(String msg){
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogMsg(String msg){
        if (mMyProgressDialog != null){
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Stops the message animation before swapping the icon; like setDialogMsg, it does nothing
     * when no dialog was shown.
     */
    private void setDialogImage(int resId){
        if (mMyProgressDialog != null){
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
        }
    }

    /**
     * Dismisses the dialog 1000 ms later through mHandler on the main thread.
     */
    private void delayedDisDialog(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * Exceptions from dismiss are caught and printed. The reference is not cleared, so later calls
     * act on the same dialog object.
     */
    private void disDialog(){
        try {
            if (mMyProgressDialog != null){
                mMyProgressDialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Inflates a new full-screen layout on each call. Focusable, a background drawable and
     * outside-touchable together let outside touches and Back close the popup. The rows are bound
     * after the popup is shown.
     */
    private void showPopupWindow(View view){
        View contentView = getLayoutInflater().inflate(R.layout.popwindow_fault_status_selector, null);
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // 设置PopupWindow的背景
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable (true);

        mPopupWindow.showAsDropDown(view);

        mTopView = contentView.findViewById(R.id.topView);
        mAllRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.allRelativeLayout);
        mFinishRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.finishRelativeLayout);
        mStartOutRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.startOutRelativeLayout);
        mReportRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.reportRelativeLayout);
        mCancelRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.cancelRelativeLayout);
        mSureRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.sureRelativeLayout);
        mHandlerRepairRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.handlerRepairRelativeLayout);
        mFactoryRepairRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.factoryRepairRelativeLayout);
        mReturnRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.returnRelativeLayout);
        mOutRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.outRelativeLayout);
        mHasOutRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.hasOutRelativeLayout);
        mReturnFactoryRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.returnFactoryRelativeLayout);
        mBgRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.bgRelativeLayout);

        // The top spacer view is visible only on API levels above M (23).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
            mTopView.setVisibility(View.VISIBLE);
        }else{
            mTopView.setVisibility(View.GONE);
        }

        mAllRelativeLayout.setOnClickListener(mSelectorClickListener);
        mFinishRelativeLayout.setOnClickListener(mSelectorClickListener);
        mStartOutRelativeLayout.setOnClickListener(mSelectorClickListener);
        mReportRelativeLayout.setOnClickListener(mSelectorClickListener);
        mCancelRelativeLayout.setOnClickListener(mSelectorClickListener);
        mSureRelativeLayout.setOnClickListener(mSelectorClickListener);
        mHandlerRepairRelativeLayout.setOnClickListener(mSelectorClickListener);
        mFactoryRepairRelativeLayout.setOnClickListener(mSelectorClickListener);
        mReturnRelativeLayout.setOnClickListener(mSelectorClickListener);
        mOutRelativeLayout.setOnClickListener(mSelectorClickListener);
        mHasOutRelativeLayout.setOnClickListener(mSelectorClickListener);
        mReturnFactoryRelativeLayout.setOnClickListener(mSelectorClickListener);
        // Tapping the background area around the rows closes the popup without changing the
        // filter.
        mBgRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPopupWindow != null && mPopupWindow.isShowing()){
                    mPopupWindow.dismiss();
                }
            }
        });
    }

    private void getFaultList(String page){
        // Callers clear mItems just before loading page 1, so the adapter is told before the next
        // layout.
        mAdapter.notifyDataSetChanged();
        Map<String, String> params = new HashMap<>();
        params.put("limit", "10");
        params.put("page", page);
        if (mSn != null){
            params.put("phoneholdersn", mSn);
        }
        if (mMsgType > 0){
            params.put("status", Integer.toString(mMsgType));
        }
        params.put("token", User.get(FaultFactoryHistoryActivity.this).getUserToken());
        // Only page-1 requests open a new generation; later pages reuse the current one. For
        // example, page-1 request A gets generation 5, the user searches and request B gets 6, so
        // A's late response compares 5 with 6 and is dropped, along with any page-2 reply that
        // request A's list started.
        if ("1".equals(page)){
            mListGeneration++;
        }
        final int generation = mListGeneration;
        ServiceApi.getOrderFaultList(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onListFailed(generation, page, "网络异常");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on OkHttp's worker thread. A non-JSON body
                    // throws into the catch below and reports the parse failure through
                    // onListFailed.
                    JSONObject object = new JSONObject(response.body().string());
                    final int total = getPageTotal(object.optInt("totalCount"));
                    JSONArray array = object.optJSONArray("result");
                    // mItems, the visibility changes and notifyDataSetChanged change on the UI
                    // thread, as the list reads mItems there. When no rows remain, the empty view
                    // replaces the list.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (generation != mListGeneration){
                                return;
                            }
                            // The page count is taken even when the result array is empty.
                            mToltal = total;
                            if (array != null && array.length() > 0){
                                // Rows are appended in server order after the rows already shown,
                                // which is how later pages extend the list.
                                for (int i = 0; i < array.length(); i++){
                                    mItems.add(array.optJSONObject(i));
                                }
                            }
                            if (mItems.size() > 0 ){
                                mEmptyLinearLayout.setVisibility(View.GONE);
                                mListViewLinearLayout.setVisibility(View.VISIBLE);
                            }else{
                                mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                mListViewLinearLayout.setVisibility(View.GONE);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    onListFailed(generation, page, "数据解析失败");
                }
            }
        });
    }

    /**
     * Runs on the UI thread and ignores failures from superseded generations. It steps mLastPage
     * back only when the failed page is the latest one requested. For example, mLastPage 3 with
     * page "3" failing becomes 2, so the next pull from end retries page 3. Page 1 is never
     * stepped back.
     */
    private void onListFailed(final int generation, final String page, final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (generation != mListGeneration){
                    return;
                }
                if (mLastPage > 1 && Integer.toString(mLastPage).equals(page)){
                    mLastPage --;
                }
                // Rows that are already shown stay visible on failure; the empty view appears only
                // when nothing is loaded.
                if (mItems.size() > 0 ){
                    mEmptyLinearLayout.setVisibility(View.GONE);
                    mListViewLinearLayout.setVisibility(View.VISIBLE);
                }else{
                    mEmptyLinearLayout.setVisibility(View.VISIBLE);
                    mListViewLinearLayout.setVisibility(View.GONE);
                }
                mAdapter.notifyDataSetChanged();
                Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Ceiling division by the page size of 10: 25 gives 2 and then 3, 20 gives 2, and 0 gives 0,
     * so pull-from-end never requests more.
     */
    private int getPageTotal(int total){
        int number = total / 10;
        if (total % 10 > 0){
            number ++;
        }
        return number;
    }

    /**
     * Sends the fault id with the user token. Success is judged by code 200 inside the JSON body,
     * not by the HTTP status, and it reloads page 1 under the current filters. Any other code
     * shows the server's message.
     */
    private void revokeFault(String faultId){
        Map<String, String> params = new HashMap<>();
        params.put("faultid", faultId);
        params.put("token", User.get(FaultFactoryHistoryActivity.this).getUserToken());
        ServiceApi.revokeOrderFault(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.fault_history_revoke_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Parsing happens on the worker thread, but the dialog and list are only
                    // touched inside runOnUiThread.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200){
                                mLastPage = 1;
                                mItems.clear();
                                getFaultList("1");
                                Toast.makeText(getApplication(), R.string.fault_history_revoke_success, Toast.LENGTH_SHORT).show();
                            }else{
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
                            Toast.makeText(getApplication(), R.string.fault_history_revoke_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject object = (JSONObject) parent.getAdapter().getItem(position);
            Intent detailIntent = new Intent(this, FaultFactoryDetailsActivity.class);
            detailIntent.putExtra("com.dortevex.EXTRA_ORDER_INFO",object.toString());
            startActivity(detailIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads mItems directly, so every change to that list must be followed by notifyDataSetChanged
     * on the UI thread; item ids are simply positions.
     */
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
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Recycled row views reuse their cached child lookups through the ViewHolder kept in
            // the view's tag.
            if (view == null){
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.item_fault_history, null);
                holder.xmjImageView = (ImageView) view.findViewById(R.id.xmjImageView);
                holder.timeTextView = (TextView) view.findViewById(R.id.timeTextView);
                holder.stateTextView = (TextView) view.findViewById(R.id.stateTextView);
                holder.snTextView = (TextView) view.findViewById(R.id.snTextView);
                holder.buttonTextView = (TextView) view.findViewById(R.id.buttonTextView);
                holder.buttonRelativeLayout = (RelativeLayout) view.findViewById(R.id.buttonRelativeLayout);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }
            JSONObject object = mItems.get(position);
            holder.snTextView.setText(object.optString("phoneholdersn"));
            // A missing or non-numeric status reads as 0. Values outside 1 to 11 set no label text
            // here.
            int status = object.optInt("status");
            // Every row gets the same icon, whatever its status.
            holder.xmjImageView.setBackgroundResource(R.drawable.ic_fault_xmj_ok_icon);
            switch (status){
                case 1:
                    holder.stateTextView.setText("已申报");
                    break;
                case 2:
                    holder.stateTextView.setText("已取消");
                    break;
                case 3:
                    holder.stateTextView.setText("已核实");
                    break;
                case 4:
                    holder.stateTextView.setText("已确认");
                    break;
                case 5:
                    holder.stateTextView.setText("现场维修中");
                    break;
                case 6:
                    holder.stateTextView.setText("返厂中");
                    break;
                case 7:
                    holder.stateTextView.setText("工厂维修中");
                    break;
                case 8:
                    holder.stateTextView.setText("返回现场中");
                    break;
                case 9:
                    holder.stateTextView.setText("开始投放中");
                    break;
                case 10:
                    holder.stateTextView.setText("已投放");
                    break;
                case 11:
                    holder.stateTextView.setText("已完结");
                    break;
            }
            // The status text color is also the same for every status.
            holder.stateTextView.setTextColor(0xff2ea83e);
            // A missing declaretime reads as 0 and formats as the epoch start in the local time
            // zone.
            holder.timeTextView.setText(mFormat.format(object.optLong("declaretime")));
            // Only a declared fault (status 1) offers revoke; the row's JSON rides on the button's tag.
            holder.buttonTextView.setText(status < 2 ? getString(R.string.fault_history_revoke) : null);
            // The tag is rewritten on every bind, so a recycled row's button always points at the
            // row it currently shows.
            holder.buttonRelativeLayout.setTag(object);
            holder.buttonRelativeLayout.setOnClickListener(mReletiveClicklistener);
            return view;
        }
    };

    /**
     * Holds the child views of one inflated row. It is stored as the row root's tag, while the
     * button layout's own tag carries the row JSON.
     */
    class ViewHolder{
        ImageView xmjImageView;
        TextView timeTextView;
        TextView stateTextView;
        TextView snTextView;
        TextView buttonTextView;
        RelativeLayout buttonRelativeLayout;
    }
}
