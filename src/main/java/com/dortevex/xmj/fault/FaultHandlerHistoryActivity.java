/*
 * Shows a paged, filterable list of fault records fetched from ServiceApi.getOrderFaultList. The
 * list supports pull-down reload, pull-up paging, a status filter popup, a search by number and a
 * revoke action for declared faults. Every load goes through getFaultList, which builds the
 * request from the shared filter fields mSn and mMsgType and the page counter, then appends the
 * returned rows to mItems on the UI thread for mAdapter to draw. Callers that start over clear
 * mItems and reset mLastPage to 1 before asking for page 1, and a generation counter drops answers
 * to superseded requests. A successful revoke reloads page 1, and tapping a row opens
 * FaultHandlerDetailsActivity with that row's JSON.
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
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for row taps and the search button; the status popup and the per-row
 * revoke button use the separate listeners declared below.
 */
public class FaultHandlerHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener  {

    private EditText mSnEditText;
    private LinearLayout mScreenLinearLayout;
    private LinearLayout mListViewLinearLayout;
    private RelativeLayout mSearchRelativeLayout;
    private RelativeLayout mEmptyLinearLayout;

    private RelativeLayout mAllRelativeLayout;
    private RelativeLayout mFinishRelativeLayout;
    private RelativeLayout mStartOutRelativeLayout;
    private RelativeLayout mReportRelativeLayout;
    private RelativeLayout mCancelRelativeLayout;
    private RelativeLayout mSureRelativeLayout;
    private RelativeLayout mHandlerRepairRelativeLayout;
    private RelativeLayout mFactoryRepairRelativeLayout;
    private RelativeLayout mReturnRelativeLayout;
    private RelativeLayout mOutRelativeLayout;
    private RelativeLayout mHasOutRelativeLayout;
    private RelativeLayout mReturnFactoryRelativeLayout;
    private RelativeLayout mBgRelativeLayout;
    private View mTopView;
    private MyProgressDialog mMyProgressDialog;

    private PopupWindow mPopupWindow;

    private String	mSn;				// 搜索编号
    private int		mMsgType = -1, mLastMsgType = -1;	// 故障状态筛选
    /**
     * Number of pages the server reports for the current filter, computed by getPageTotal; pull-up
     * paging stops once mLastPage reaches it.
     */
    private int     mToltal;
    /**
     * Page last requested: reset to 1 on each reload, raised by pull-up paging, and lowered again
     * by onFaultListFailed when that page fails.
     */
    private int     mLastPage;
    /**
     * Bumped on every reload from page 1; responses of older requests are dropped.
     */
    private int     mListGeneration;
    /**
     * Formats declaretime read as epoch milliseconds; a missing value reads as 0 and prints the
     * epoch start in the device's time zone.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private PullToRefreshListView	mListView;

    /**
     * Rows currently shown, shared by the adapter and every loader; it is changed only on the UI
     * thread, since network results are posted there before being appended.
     */
    private List<JSONObject> mItems		= new ArrayList<JSONObject>();
    /**
     * Main-thread handler, used only by delayedDisDialog.
     */
    private Handler			mHandler	= new Handler();

    /**
     * Handles the twelve filter choices in the status popup. Choosing a status different from
     * mMsgType stores it and reloads from page 1; choosing the current one only relabels the
     * toolbar button, and either way the popup closes. For example, tapping 已核实 while showing all
     * sets mMsgType to 3, so the next request carries status=3; tapping 全部 sets -1, for which
     * getFaultList sends no status.
     */
    private View.OnClickListener mSelectorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.allRelativeLayout:// 全部
                    // Clearing before the request matters: getFaultList only appends, so rows of
                    // the old filter would otherwise stay above the new ones.
                    if (mMsgType != -1){
                        mMsgType = -1;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "全部");
                    break;
                case R.id.finishRelativeLayout:// 已完结
                    if (mMsgType != 11){
                        mMsgType = 11;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "已完结");
                    break;
                case R.id.startOutRelativeLayout:// 已核实
                    if (mMsgType != 3){
                        mMsgType = 3;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "已核实");
                    break;
                case R.id.reportRelativeLayout:// 已申报
                    if (mMsgType != 1){
                        mMsgType = 1;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "已申报");
                    break;
                case R.id.cancelRelativeLayout:// 已取消
                    if (mMsgType != 2){
                        mMsgType = 2;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "已取消");
                    break;
                case R.id.sureRelativeLayout:// 已确认
                    if (mMsgType != 4){
                        mMsgType = 4;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "已确认");
                    break;
                case R.id.handlerRepairRelativeLayout:// 现场维修中
                    if (mMsgType != 5){
                        mMsgType = 5;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "现场维修");
                    break;
                case R.id.factoryRepairRelativeLayout:// 工厂维修中
                    if (mMsgType != 7){
                        mMsgType = 7;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "工厂维修");
                    break;
                case R.id.returnFactoryRelativeLayout:// 返厂中
                    if (mMsgType != 6){
                        mMsgType = 6;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "返厂中");
                    break;
                case R.id.returnRelativeLayout:// 返回现场
                    if (mMsgType != 8){
                        mMsgType = 8;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "返回现场");
                    break;
                case R.id.outRelativeLayout:// 开始投放
                    if (mMsgType != 9){
                        mMsgType = 9;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "开始投放");
                    break;
                case R.id.hasOutRelativeLayout:// 已投放
                    if (mMsgType != 10){
                        mMsgType = 10;
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "已投放");
                    break;
                default:
                    break;
            }
            if (mLastMsgType != mMsgType)
                mLastMsgType = mMsgType;
            if (mPopupWindow != null)
                mPopupWindow.dismiss();
        }
    };


    /**
     * Revoke button handler; the row JSON comes from the tag set in getView. Only a status below 2
     * opens the confirm dialog, and confirming shows the progress dialog before revokeFault runs,
     * which closes it when the server answers. A status that is missing or not a number makes
     * Integer.valueOf throw, and the catch leaves the click without effect.
     */
    private View.OnClickListener mReletiveClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                JSONObject obj = (JSONObject) v.getTag();
                int status = Integer.valueOf(obj.optString("status"));
                boolean isRevoke = status < 2;
                if (isRevoke) {
                    final String id = obj.optString("faultid");
                    new AlertDialog.Builder(FaultHandlerHistoryActivity.this)
                            .setTitle(R.string.fault_history_revoke_dialog_tip)
                            .setMessage(R.string.fault_history_revoke_dialog_msg)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showDialog(getString(R.string.fault_history_revoke_tip));
                                    revokeFault(id);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Adapter over mItems; getItemId is just the position because rows carry no stable id. Row
     * views are recycled through ViewHolder, so each bind sets the number, icon, state, time and
     * button again from the row's JSON.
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
        public View getView(final int position, View reuseView, ViewGroup parent) {
            ViewHolder holder;

            // First use of a row view: inflate it and cache its children in a ViewHolder tag so
            // later binds skip findViewById.
            if (reuseView == null) {
                holder 		= new ViewHolder();
                reuseView 	= getLayoutInflater().inflate(R.layout.item_fault_history, null);
                holder.xmjImageView		= (ImageView) reuseView.findViewById(R.id.xmjImageView);
                holder.timeTextView		= (TextView) reuseView.findViewById(R.id.timeTextView);
                holder.stateTextView	= (TextView) reuseView.findViewById(R.id.stateTextView);
                holder.snTextView		= (TextView)  reuseView.findViewById(R.id.snTextView);
                holder.buttonTextView	= (TextView)  reuseView.findViewById(R.id.buttonTextView);
                holder.buttonRelativeLayout	= (RelativeLayout)  reuseView.findViewById(R.id.buttonRelativeLayout);

                reuseView.setTag(holder);
            } else {
                holder = (ViewHolder) reuseView.getTag();
            }
            JSONObject object = mItems.get(position);
            holder.snTextView.setText(object.optString("phoneholdersn"));
            // optInt yields 0 when status is absent or not numeric, and 0 matches none of the
            // cases below.
            int state = object.optInt("status");
            holder.xmjImageView.setBackgroundResource(R.drawable.ic_fault_xmj_ok_icon);

            // Maps server status codes 1 to 11 to their labels; these are the same codes the
            // filter popup sends as the status parameter.
            switch (state) {
                case 1: // 已申报
                    holder.stateTextView.setText("已申报");
                    break;
                case 2: // 已取消
                    holder.stateTextView.setText("已取消");
                    break;
                case 3: // 已核实
                    holder.stateTextView.setText("已核实");
                    break;
                case 4: // 已确认
                    holder.stateTextView.setText("已确认");
                    break;
                case 5: // 现场维修中
                    holder.stateTextView.setText("现场维修中");
                    break;
                case 6: // 返厂中
                    holder.stateTextView.setText("返厂中");
                    break;
                case 7: // 工厂维修中
                    holder.stateTextView.setText("工厂维修中");

                    break;
                case 8: // 返回现场中
                    holder.stateTextView.setText("返回现场中");

                    break;
                case 9: // 开始投放中
                    holder.stateTextView.setText("开始投放中");

                    break;
                case 10: // 已投放
                    holder.stateTextView.setText("已投放");

                    break;
                case 11: // 已完结
                    holder.stateTextView.setText("已完结");

                    break;

            }

            // Every state is drawn in the same green, whatever its code.
            holder.stateTextView.setTextColor(0xff2ea83e);
            holder.timeTextView.setText(mFormat.format(object.optLong("declaretime")));
            // Only a declared fault (status 1) offers revoke; the row's JSON rides on the button's tag.
            holder.buttonTextView.setText(state < 2 ? getString(R.string.fault_history_revoke) : null);
            holder.buttonRelativeLayout.setTag(object);
            // Every row's button gets the same listener, which checks the status itself, so
            // tapping a row without the revoke text does nothing.
            holder.buttonRelativeLayout.setOnClickListener(mReletiveClicklistener);

            return reuseView;
        }
    };

    /**
     * Cached child views of one row, stored as the row view's tag.
     */
    class ViewHolder {
        ImageView xmjImageView;
        TextView timeTextView;
        TextView stateTextView;
        TextView snTextView;
        TextView buttonTextView;
        RelativeLayout buttonRelativeLayout;
    }

    /**
     * 初始化活动
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolBarTitle("故障记录");

        setContentView(R.layout.activity_handler_fault_list);

        // Seeds one empty row; onResume, which the lifecycle runs after onCreate, clears mItems
        // before the first load.
        mItems.add(new JSONObject());

        mSnEditText			= (EditText) findViewById(R.id.snEditText);
        mSearchRelativeLayout	= (RelativeLayout) findViewById(R.id.searchRelativeLayout);
        mScreenLinearLayout	= (LinearLayout) findViewById(R.id.screenLinearLayout);
        mListViewLinearLayout		= (LinearLayout) findViewById(R.id.listLinearLayout);
        mEmptyLinearLayout		= (RelativeLayout) findViewById(R.id.emptyRelativeLayout);

        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mSearchRelativeLayout.setOnClickListener(this);

        // BOTH enables pulling from the top to reload and pulling from the bottom to fetch the
        // next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));

        // Pull-up asks for the next page only while pages remain: with mToltal 3 and mLastPage 2
        // it requests page 3, and at mLastPage 3 it requests nothing. Both branches end the
        // refresh animation after a fixed two seconds, not when the response arrives.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()){
                    case PULL_FROM_END:
                        if(mLastPage < mToltal){
                            mLastPage ++;
                            getFaultList(Integer.toString(mLastPage));
                        }
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2*1000);

                        break;
                    case PULL_FROM_START:

                        // Pull-down restarts from page 1 and keeps the current status filter and
                        // number search.
                        mLastPage = 1;
                        mItems.clear();
                        getFaultList("1");
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2*1000);
                        break;
                }

            }
        });

        // Switches the pull label to match the direction being pulled.
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
                                    PullToRefreshBase.Mode direction) {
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
        // Starts with no status filter and no number search; -1 makes getFaultList omit the status
        // parameter.
        mMsgType = -1;
        mLastMsgType = -1;
        mSn = null;

        setRightButtonImageAndText(R.drawable.ic_screen_icon, "全部");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads from page 1 each time the screen comes to the front, including the first start
        // and the return from the details screen.
        mItems.clear();
        mLastPage = 1;
        getFaultList("1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any progress dialog still shown when the screen goes away.
        disDialog();
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        // Anchors the status popup under mRight2RelativeLayout, a view inherited from
        // BaseActivity.
        showPopupWindow(mRight2RelativeLayout);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchRelativeLayout:// 查询
                // An empty or all-space entry clears the search, so no phoneholdersn parameter is
                // sent; otherwise the trimmed text filters by number. Either way the list restarts
                // at page 1 and keeps the current status filter.
                String sn = mSnEditText.getText().toString().trim();
                if(TextUtils.isEmpty(sn)){
                    mSn = null;
                }
                else{
                    mSn = sn;
                }
                mItems.clear();
                mLastPage = 1;
                getFaultList("1");
                break;
            default:
                break;
        }
    }

    /**
     * Opens a new progress dialog and keeps it in mMyProgressDialog, the one handle the other
     * dialog helpers act on.
     */
    private void showDialog(String str) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(str);
    }

    /**
     * Updates the text of the current progress dialog and does nothing if none was opened.
     */
    private void setDialogMsg(String str){
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessage(str);
        }
    }

    /**
     * Switches the current dialog to the given icon; null-guarded like setDialogMsg.
     */
    private void setDialogImage(int resid){
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resid);
        }
    }

    /**
     * Closes the dialog after one second, posted on mHandler so it runs on the main thread.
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
     * Any exception from dismiss is caught and logged, so this can be called from onDestroy and
     * from network callbacks alike.
     */
    private void disDialog(){
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        }catch (Exception e){e.printStackTrace();}
    }


    /**
     * Builds a new full-screen popup each time it opens and wires all twelve status rows to
     * mSelectorClickListener, so mPopupWindow always refers to the latest popup. Focus, a
     * background drawable and outside touch together let a tap outside the content close it, and a
     * tap on the background view closes it as well.
     */
    private void showPopupWindow(View anchorView) {
        View contentView = getLayoutInflater().inflate(R.layout.popwindow_fault_status_selector, null);
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.showAsDropDown(anchorView);

        mTopView = contentView.findViewById(R.id.topView);
        mAllRelativeLayout		= (RelativeLayout) contentView.findViewById(R.id.allRelativeLayout);
        mFinishRelativeLayout		= (RelativeLayout) contentView.findViewById(R.id.finishRelativeLayout);
        mStartOutRelativeLayout	= (RelativeLayout) contentView.findViewById(R.id.startOutRelativeLayout);
        mReportRelativeLayout	= (RelativeLayout) contentView.findViewById(R.id.reportRelativeLayout);
        mCancelRelativeLayout	= (RelativeLayout) contentView.findViewById(R.id.cancelRelativeLayout);
        mSureRelativeLayout	= (RelativeLayout) contentView.findViewById(R.id.sureRelativeLayout);
        mHandlerRepairRelativeLayout	= (RelativeLayout) contentView.findViewById(R.id.handlerRepairRelativeLayout);
        mFactoryRepairRelativeLayout	= (RelativeLayout) contentView.findViewById(R.id.factoryRepairRelativeLayout);
        mReturnRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.returnRelativeLayout);
        mOutRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.outRelativeLayout);
        mHasOutRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.hasOutRelativeLayout);
        mReturnFactoryRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.returnFactoryRelativeLayout);

        mBgRelativeLayout			= (RelativeLayout)contentView.findViewById(R.id.bgRelativeLayout);

        if (Build.VERSION.SDK_INT >= 24) {
            mTopView.setVisibility(View.VISIBLE);
        } else {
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

        mBgRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
            }
        });
    }

    /**
     * 故障单列表
     */
    private void getFaultList(final String page) {
        // Callers clear mItems just before loading page 1, so the adapter is told before the next
        // layout.
        mAdapter.notifyDataSetChanged();
        // Only a reload from page 1 starts a new generation; later pages inherit the current one.
        // For example, a page-2 request sent in generation 5 is ignored if the user pulls to
        // reload (generation 6) before it answers.
        if ("1".equals(page))
            mListGeneration++;
        final int generation = mListGeneration;
        Map<String, String> params = new HashMap<>();
        // Ten rows per page; getPageTotal divides by the same 10, so the two must change together.
        String limit = "10";
        params.put("limit", limit);
        params.put("page", page);

        if(mSn != null){
            params.put("phoneholdersn", mSn);
        }
        // The all filter is -1; any code above 0 is sent as status.
        if(mMsgType > 0){
            params.put("status", Integer.toString(mMsgType));
        }
        params.put("token", User.get(this).getUserToken());
        // The callback runs off the UI thread. Both paths pass the captured generation and page
        // along, so the UI-thread code can tell stale answers and failed later pages apart.
        ServiceApi.getOrderFaultList(params, new Callback() {

            // A network failure restores the page counter, shows the empty view if no rows remain
            // and tells the user.
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onFaultListFailed(generation, page);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                try {


                    // OkHttp delivers this callback off the UI thread, so the rows and the view
                    // updates are posted through runOnUiThread.
                    JSONObject object = new JSONObject(response.body().string());
                    // The page count comes from totalCount, so 23 rows give 3 pages; a missing
                    // totalCount counts as 0 pages, which stops further paging.
                    final int pageTotal = getPageTotal(object.optInt("totalCount"));
                    final JSONArray array = object.optJSONArray("result");
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Drops answers that belong to an earlier reload, so old rows never
                            // mix into the new list.
                            if (generation != mListGeneration)
                                return;
                            mToltal = pageTotal;
                            // Rows are appended, so page 1 relies on the caller's earlier clear;
                            // an empty or missing result array adds nothing.
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    mItems.add(array.optJSONObject(i));
                                }
                            }
                            // The empty view shows only when no rows are held at all, not when
                            // just this page came back empty.
                            if(mItems.size() > 0){
                                mEmptyLinearLayout.setVisibility(View.GONE);
                                mListViewLinearLayout.setVisibility(View.VISIBLE);
                            }
                            else{
                                mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                mListViewLinearLayout.setVisibility(View.GONE);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                } catch (Exception e) {
                    // Any failure here, such as a body that is not JSON, takes the same failure
                    // path as a network error.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            onFaultListFailed(generation, page);
                        }
                    });
                }
            }
        });
    }

    /**
     * Ceiling division by the page size of 10: 20 gives 2, 21 gives 3, and 0 gives 0.
     */
    private int getPageTotal(int total){

        int pageCount = total / 10;
        int yushu= total % 10;
        if(yushu > 0){
            pageCount ++;
        }
        return pageCount;
    }

    /**
     * Ignores failures of superseded requests. For a failed later page it undoes the pull-up
     * increment: with mLastPage 3 and page "3", the counter goes back to 2, so the next pull-up
     * retries page 3. Page 1 and pages that no longer match mLastPage leave the counter alone.
     */
    private void onFaultListFailed(int generation, String page) {
        if (generation != mListGeneration)
            return;
        if (!"1".equals(page) && Integer.toString(mLastPage).equals(page))
            mLastPage--;
        if (mItems.size() == 0) {
            mEmptyLinearLayout.setVisibility(View.VISIBLE);
            mListViewLinearLayout.setVisibility(View.GONE);
        }
        Toast.makeText(getApplication(), "加载失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the revoke for one fault id, and every outcome closes the progress dialog opened by
     * the click handler. On success the list reloads from page 1. Any other code shows the
     * server's message, while a network error and an unreadable body each show their own toast.
     */
    private void revokeFault(String faultId) {
        Map<String, String> params = new HashMap<>();
        params.put("faultid", faultId);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.revokeOrderFault(params, new Callback() {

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
            public void onResponse(final Call call, Response response)
                    throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();
                            // Success is judged by the code field in the body, not by the HTTP
                            // status.
                            if (json.optInt("code") == 200) {
                                // 成功
                                mLastPage = 1;
                                // Clearing first keeps the reloaded page 1 from being appended
                                // after the old rows.
                                mItems.clear();
                                getFaultList("1");
                                Toast.makeText(getApplication(), R.string.fault_history_revoke_success, Toast.LENGTH_SHORT).show();
                            } else {
                                // 失败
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
            // The row's JSON is passed to the details screen as a string under
            // "com.dortevex.EXTRA_ORDER_INFO"; any failure is caught and the click does nothing.
            JSONObject obj = (JSONObject) parent.getAdapter().getItem(position);
            Intent intent = new Intent(FaultHandlerHistoryActivity.this, FaultHandlerDetailsActivity.class);
            intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", obj.toString());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
