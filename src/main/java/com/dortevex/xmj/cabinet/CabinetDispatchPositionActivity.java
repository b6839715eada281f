/*
 * Shows a paged list of cabinet position records, each with a cabinet, a slot number, a holder SN,
 * a battery level and a status, and lets the user filter it by shop name, creation time range,
 * cabinet SN or holder SN. Every load goes through getCabinetPositionList or
 * getCabinetPositionListNew. MyApplication.IS_NEW_APP picks between them, and each builds a 10-row
 * request from the current filter fields and a page number. Replies arrive on an OkHttp thread and
 * are posted to the UI thread, which appends the rows to mItems and copies the list into
 * DetailAdapter. onResume, pull-down, a search and a confirmed time range each clear mItems and
 * ask for page 1, while pull-up asks for the next page as long as mLastPage is below the total
 * page count. mLoadGeneration links each reply to the clear it belongs to, so pages from an
 * earlier search are dropped.
 */
package com.dortevex.xmj.cabinet;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.dortevex.xmj.widget.DispatchTimeSelectorDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filter state lives in mSN, mCabintSn, mName and mStartTime/mEndTime. Both request builders read
 * those fields, so a filter only takes effect on the next page-1 load after it is set.
 */
public class CabinetDispatchPositionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holder SN filter. It starts from the launching intent and is replaced by the typed text in
     * search mode 4. The other modes set it to null, which leaves it out of the request.
     */
    private String mSN;
    /**
     * Parsed only to read its "sn" value into mSN.
     */
    private JSONObject mDeviceJson;
    private PullToRefreshListView mListView;
    /**
     * Rows of every page loaded since the last clear, in arrival order. The adapter keeps its own
     * copy, so clearing this list leaves the screen unchanged until the next reply calls setItems.
     */
    private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
    /**
     * Page number of the latest request. Pull-up raises it before sending, and onFailure lowers it
     * again if that request fails.
     */
    private int mLastPage;
    /**
     * Total page count from the latest accepted reply, computed by getPageTotal. Pull-up sends
     * nothing once mLastPage reaches it.
     */
    private int mToltal;
    /**
     * Raised by every page-1 request. Each request keeps the value it saw, and a reply whose value
     * no longer matches is ignored.
     */
    private int mLoadGeneration;
    private DetailAdapter mAdapter;
    /**
     * Used only by delayedDisDialog. The refresh-complete delays create their own Handler.
     */
    private Handler mHandler = new Handler();
    private LinearLayout mSearchLinearLayout;
    private LinearLayout mSearchSelectorLinearLayout;
    private TextView mSearchSelectorTextView;
    private TextView mTimeTextView;
    private ImageView mSearchSelectorImageView;
    private EditText mSnEditText;
    private RelativeLayout mSearchRelativeLayout;
    private LinearLayout mSelectorLinearLayout;
    private RelativeLayout mNameRelativeLayout;
    private RelativeLayout mTimeRelativeLayout;
    private RelativeLayout mCabinetSnRelativeLayout;
    private RelativeLayout mXmjSnRelativeLayout;
    /**
     * Active search mode: 1 shop name, 2 time range, 3 cabinet SN, 4 holder SN. It stays 0 until a
     * selector row is tapped, and in that state a search uses only the intent SN.
     */
    private int mSearchType;
    private String mName;
    /**
     * Start and end of the time filter, as epoch milliseconds in decimal text. Either one being
     * null removes the range from the request.
     */
    private String mStartTime;
    private String mEndTime;
    /**
     * Cabinet SN filter, set only in search mode 3.
     */
    private String mCabintSn;
    private DispatchTimeSelectorDialog mDispatchTimeSelectorDialog;
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view below is looked up after setContentView, because findViewById needs the
        // inflated layout.
        setContentView(R.layout.activity_dispatch_cabinet_position);
        setToolBarTitle("仓位记录");
        mAdapter = new DetailAdapter();
        mSearchLinearLayout = (LinearLayout) findViewById(R.id.searchLinearLayout);
        mSearchSelectorLinearLayout = (LinearLayout) findViewById(R.id.searchSelectorLinearLayout);
        mSearchSelectorTextView = (TextView) findViewById(R.id.searchSelectorTextView);
        mSearchSelectorImageView = (ImageView) findViewById(R.id.searchSelectorImageView);
        mSnEditText = (EditText) findViewById(R.id.snEditText);
        mSearchRelativeLayout = (RelativeLayout) findViewById(R.id.searchRelativeLayout);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        mSelectorLinearLayout = (LinearLayout) findViewById(R.id.selectorLinearLayout);
        mNameRelativeLayout = (RelativeLayout) findViewById(R.id.nameRelativeLayout);
        mTimeRelativeLayout = (RelativeLayout) findViewById(R.id.timeRelativeLayout);
        mCabinetSnRelativeLayout = (RelativeLayout) findViewById(R.id.cabinetSnRelativeLayout);
        mXmjSnRelativeLayout = (RelativeLayout) findViewById(R.id.xmjSnRelativeLayout);
        mListView.setAdapter(mAdapter);
        // BOTH enables pull-down to reload and pull-up to load the next page in one listener.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The pull-up label is set here, and the pull event listener below switches it to match
        // the direction of each pull.
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    // A pull-down is a full reload, so paging and the row list restart before page
                    // 1 is requested.
                    case PULL_FROM_START:
                        mLastPage = 1;
                        mItems.clear();
                        if (MyApplication.IS_NEW_APP) {
                            getCabinetPositionListNew("1");
                        } else {
                            getCabinetPositionList("1");
                        }
                        // The refresh indicator closes after 2 seconds whether or not the reply
                        // has come back. The reply itself does not close it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_END:
                        // Example: 23 records give mToltal 3, so pulls ask for pages 2 and 3, and
                        // after that only the indicator shows and closes.
                        if (mLastPage < mToltal) {
                            mLastPage++;
                            if (MyApplication.IS_NEW_APP) {
                                getCabinetPositionListNew(Integer.toString(mLastPage));
                            } else {
                                getCabinetPositionList(Integer.toString(mLastPage));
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
                // The label follows getCurrentMode(), so each pull shows the text for its own
                // direction.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                }
            }
        });

        mSearchSelectorLinearLayout.setOnClickListener(this);
        mTimeTextView.setOnClickListener(this);
        mSearchRelativeLayout.setOnClickListener(this);
        // All four selector rows share mSelectorListener, which switches the search mode. The
        // three views above go to onClick.
        mNameRelativeLayout.setOnClickListener(mSelectorListener);
        mTimeRelativeLayout.setOnClickListener(mSelectorListener);
        mCabinetSnRelativeLayout.setOnClickListener(mSelectorListener);
        mXmjSnRelativeLayout.setOnClickListener(mSelectorListener);

        try {
            // An order info extra wins over a plain ID extra. If its JSON fails to parse, the
            // catch leaves mSN as it was, which is null.
            if (getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO")) {
                mDeviceJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
                mSN = mDeviceJson.optString("sn");
            } else if (getIntent().hasExtra("com.dortevex.EXTRA_ID")) {
                mSN = getIntent().getStringExtra("com.dortevex.EXTRA_ID");
            } else {
                mSN = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Runs on first show and on every return to this screen, so the list always starts again
        // from page 1 with the current filters.
        super.onResume();
        mItems.clear();
        mLastPage = 1;
        if (MyApplication.IS_NEW_APP) {
            getCabinetPositionListNew(Integer.toString(mLastPage));
        } else {
            getCabinetPositionList("" + mLastPage);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both dialogs are dismissed here so neither stays attached to a destroyed window.
        disDialog();
        if (mDispatchTimeSelectorDialog != null && mDispatchTimeSelectorDialog.isShowing()) {
            mDispatchTimeSelectorDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchSelectorLinearLayout:
                // Tapping the mode button toggles the selector panel and swaps the arrow icon to
                // match.
                if (mSelectorLinearLayout.getVisibility() == View.VISIBLE) {
                    mSelectorLinearLayout.setVisibility(View.GONE);
                    mSearchSelectorImageView.setBackgroundResource(R.drawable.ic_cabinet_search_selector_icon_normal);
                } else {
                    mSelectorLinearLayout.setVisibility(View.VISIBLE);
                    mSearchSelectorImageView.setBackgroundResource(R.drawable.ic_cabinet_search_selector_icon_selector);
                }
                break;
            case R.id.searchRelativeLayout:
                // A search closes the selector panel first, like picking a mode does.
                mSelectorLinearLayout.setVisibility(View.GONE);
                mSearchSelectorImageView.setBackgroundResource(R.drawable.ic_cabinet_search_selector_icon_normal);
                // The typed text is the filter of the search mode: name, cabinet SN or holder SN.
                String text = mSnEditText.getText().toString().trim();
                // Blank input becomes null so the request leaves that filter out instead of
                // sending it.
                text = text.isEmpty() ? null : text;
                // Mode 2 takes its filter from the time dialog, and mode 0 has no field, so in
                // those modes the typed text is ignored.
                if (mSearchType == 1) {
                    mName = text;
                } else if (mSearchType == 3) {
                    mCabintSn = text;
                } else if (mSearchType == 4) {
                    mSN = text;
                }
                // The progress dialog stays up until a reply or a failure calls disDialog.
                showDialog("正在搜索");
                mLastPage = 1;
                mItems.clear();
                if (MyApplication.IS_NEW_APP) {
                    getCabinetPositionListNew(Integer.toString(mLastPage));
                } else {
                    getCabinetPositionList("" + mLastPage);
                }
                break;
            case R.id.timeTextView:
                showDispatchTimeSelectorDialog();
                break;
        }
    }

    /**
     * 显示对话框
     */
    private void showDialog(String msg) {
        // Only the newest dialog is kept in the field, and disDialog dismisses just that one.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * 显示对话框图标
     */
    private void setDialogImage(int drawableId) {
        // Does nothing before the first showDialog call.
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(drawableId);
        }
    }

    /**
     * 显示对话框文本
     */
    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * 延迟隐藏对话框
     */
    private void delayedDisDialog() {
        // Closes the progress dialog after one second, giving any icon or text set just before it
        // time to show.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * 隐藏对话框
     */
    private void disDialog() {
        // An exception from dismiss is printed and ignored, so tearing down the screen cannot fail
        // here.
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showDispatchTimeSelectorDialog() {
        // A new dialog is built on every tap, and the field keeps the latest one so onDestroy can
        // dismiss it.
        mDispatchTimeSelectorDialog = new DispatchTimeSelectorDialog(
                this,
                new DispatchTimeSelectorDialog.DialogClickListener() {

                    @Override
                    public void onOkListener(Dialog dialog, String startYear,
                                             String startMonth, String startDay, String startHour,
                                             String endYear, String endMonth, String endDay,
                                             String endHour) {
                        // Builds "year-month-day hour" text in the same shape as the "yyyy-MM-dd
                        // HH" pattern in getTimeStamp.
                        String start = startYear + "-"
                                + startMonth + "-"
                                + startDay + " "
                                + startHour;
                        String end = endYear + "-"
                                + endMonth + "-"
                                + endDay + " "
                                + endHour;

                        // getTimeStamp gives -1 when parsing fails. A bad start therefore passes
                        // this test and is caught by the -1 check below, while a bad end with a
                        // valid start fails it and shows the end-before-start message.
                        if (getTimeStamp(start) < getTimeStamp(end)) {

                            if (getTimeStamp(start) == -1 || getTimeStamp(end) == -1) {
                                Toast.makeText(getApplication(), "选择时间有误，请重新选择", Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            } else {
                                // The dialog closes only when the range is valid, so after an
                                // error message the user can correct the choice in place.
                                dialog.dismiss();

                                // Kept as millisecond text because both request builders send
                                // these strings unchanged as creationtimebegin and
                                // creationtimeend.
                                mStartTime = Long.toString(getTimeStamp(start));
                                mEndTime = Long.toString(getTimeStamp(end));

                                // The label shows only month, day and hour, while the stored
                                // values keep the full timestamps.
                                mTimeTextView.setText(startMonth + "月" + startDay + "日" + startHour + "时" + "~~"
                                        + endMonth + "月" + endDay + "日" + endHour + "时");
                                showDialog("正在搜索");
                                // A confirmed range starts a new search from page 1 with the range
                                // that was just stored.
                                mLastPage = 1;
                                mItems.clear();
                                if (MyApplication.IS_NEW_APP) {
                                    getCabinetPositionListNew(Integer.toString(mLastPage));
                                } else {
                                    getCabinetPositionList("" + mLastPage);
                                }
                            }
                        } else {
                            Toast.makeText(getApplication(), "结束时间必须大于开始时间", Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                    }

                    @Override
                    public void onLeftBtnClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
        mDispatchTimeSelectorDialog.show();
    }

    private View.OnClickListener mSelectorListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nameRelativeLayout:
                    mSelectorLinearLayout.setVisibility(View.GONE);
                    mSnEditText.setVisibility(View.VISIBLE);
                    mTimeTextView.setVisibility(View.GONE);
                    mSearchSelectorImageView.setBackgroundResource(R.drawable.ic_cabinet_search_selector_icon_normal);
                    mSearchSelectorTextView.setText("店名");
                    // The name filter itself is kept, so a previously typed name still applies
                    // until the next search overwrites it.
                    mSN = null;
                    mCabintSn = null;
                    mStartTime = null;
                    mEndTime = null;
                    if (mSearchType == 1) {
                        return;
                    }
                    mSearchType = 1;
                    break;
                case R.id.timeRelativeLayout:
                    mSelectorLinearLayout.setVisibility(View.GONE);
                    mSnEditText.setVisibility(View.GONE);
                    mTimeTextView.setVisibility(View.VISIBLE);
                    mSearchSelectorImageView.setBackgroundResource(R.drawable.ic_cabinet_search_selector_icon_normal);
                    mSearchSelectorTextView.setText("时间");
                    // The time range is kept, so an earlier range still applies until a new one is
                    // confirmed.
                    mSN = null;
                    mCabintSn = null;
                    mName = null;
                    if (mSearchType == 2) {
                        return;
                    }
                    mSearchType = 2;
                    break;
                case R.id.cabinetSnRelativeLayout:
                    mSelectorLinearLayout.setVisibility(View.GONE);
                    mSnEditText.setVisibility(View.VISIBLE);
                    mTimeTextView.setVisibility(View.GONE);
                    mSearchSelectorImageView.setBackgroundResource(R.drawable.ic_cabinet_search_selector_icon_normal);
                    mSearchSelectorTextView.setText("小魔柜SN");
                    // Clearing the other filters here means a later search sends only the cabinet
                    // SN.
                    mSN = null;
                    mName = null;
                    mStartTime = null;
                    mEndTime = null;
                    if (mSearchType == 3) {
                        return;
                    }
                    mSearchType = 3;
                    break;
                case R.id.xmjSnRelativeLayout:
                    mSelectorLinearLayout.setVisibility(View.GONE);
                    mSnEditText.setVisibility(View.VISIBLE);
                    mTimeTextView.setVisibility(View.GONE);
                    mSearchSelectorImageView.setBackgroundResource(R.drawable.ic_cabinet_search_selector_icon_normal);
                    mSearchSelectorTextView.setText("小魔夹SN");
                    // The holder SN in mSN is kept. It is overwritten when the next search runs in
                    // this mode.
                    mCabintSn = null;
                    mName = null;
                    mStartTime = null;
                    mEndTime = null;
                    if (mSearchType == 4) {
                        return;
                    }
                    mSearchType = 4;
                    break;
            }
        }
    };

    /**
     * Returns epoch milliseconds in the device's default time zone, or -1 if parsing fails.
     * SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of failing.
     */
    private long getTimeStamp(String time) {
        long timeStamp = -1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH");
            Date date = sdf.parse(time);
            timeStamp = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeStamp;
    }

    private void getCabinetPositionList(final String page) {
        // Form-style parameters for the older service. The limit of 10 matches the page size that
        // getPageTotal divides by.
        Map<String, String> params = new HashMap<String, String>();
        params.put("limit", "10");
        params.put("page", page);
        if (mSN != null) {
            params.put("phoneholdersn", mSN);
        }
        if (mCabintSn != null) {
            params.put("cabinetsn", mCabintSn);
        }
        if (mName != null) {
            params.put("cabinetnickname", mName);
        }
        if (mStartTime != null && mEndTime != null) {
            params.put("creationtimebegin", mStartTime);
            params.put("creationtimeend", mEndTime);
        }
        // The logged-in user's ID and token, plus the fixed DISPATCHER type, are sent with every
        // page.
        params.put("controlleruserid", User.get(CabinetDispatchPositionActivity.this)
                .getUserId());
        params.put("controllertype", "DISPATCHER");
        params.put("token", User.get(CabinetDispatchPositionActivity.this).getUserToken());

        // Every clear is followed by a page-1 request; replies to requests sent before it are dropped.
        final int generation = "1".equals(page) ? ++mLoadGeneration : mLoadGeneration;
        // Example: a page-1 request raises the counter from 4 to 5 and keeps 5, and a later page-2
        // request also keeps 5. A new search then raises the counter to 6, so any reply carrying 5
        // is ignored.
        ServiceApi.getCabinetPositionList(params, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The failed page is loaded again by the next pull-up.
                        if (generation == mLoadGeneration && Integer.toString(mLastPage).equals(page)) {
                            // Example: page 3 fails while mLastPage is 3, so mLastPage drops to 2
                            // and the next pull-up asks for page 3 again. The page check keeps a
                            // failure of an earlier page from rolling back a newer one.
                            mLastPage--;
                        }
                        disDialog();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // This callback runs on an OkHttp worker thread. The total, the rows, the copy
                    // into the adapter and the dialog call are posted to the UI thread.
                    JSONObject jObj = new JSONObject(response.body().string());
                    // The body is read and parsed on the worker thread. Only the finished values
                    // are handed to the UI thread.
                    final int total = getPageTotal(jObj.optInt("totalCount"));
                    final JSONArray jArray = jObj.optJSONArray("result");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A newer page-1 request was sent after this one, so these rows belong
                            // to a cleared list and are discarded.
                            if (generation != mLoadGeneration) {
                                return;
                            }
                            disDialog();
                            // Set from each accepted reply, so the page count follows the current
                            // filters.
                            mToltal = total;
                            if (jArray != null && jArray.length() > 0) {
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject obj = jArray.optJSONObject(i);
                                    mItems.add(obj);
                                }
                            }
                            // The whole accumulated list is copied into the adapter each time, not
                            // only the new page.
                            mAdapter.setItems(mItems);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A body that cannot be read or parsed only closes the dialog here. Unlike
                    // onFailure, mLastPage is not rolled back.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the newer JSON request. Results are sorted newest first by creationdate. The SN, name
     * and time range filters go into "entity", the time range only when both ends are set.
     */
    private void getCabinetPositionListNew(final String page) {
        // The newer service takes a JSON body with the token passed separately. The SN filters use
        // the field names articleequipmentsn and panelequipmentsn, and no controller user ID or
        // type is sent.
        try {
            JSONObject params = new JSONObject();
            JSONObject param = new JSONObject();
            // Size and current are the page size and page number. The size of 10 matches the
            // divisor in getPageTotal.
            params.put("size", "10");
            params.put("current", page);
            params.put("order", "creationdate");
            params.put("sort", "desc");
            params.put("entity", param);
            if (mSN != null) {
                param.put("articleequipmentsn", mSN);
            }
            if (mCabintSn != null) {
                param.put("panelequipmentsn", mCabintSn);
            }
            if (mName != null) {
                param.put("cabinetnickname", mName);
            }
            if (mStartTime != null && mEndTime != null) {
                param.put("creationtimebegin", mStartTime);
                param.put("creationtimeend", mEndTime);
            }

            // Every clear is followed by a page-1 request; replies to requests sent before it are dropped.
            final int generation = "1".equals(page) ? ++mLoadGeneration : mLoadGeneration;
            // Uses the same generation rule and UI-thread handoff as getCabinetPositionList.
            ServiceApi.getCabinetPositionListNew(User.get(CabinetDispatchPositionActivity.this).getUserToken(), params.toString(), new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The failed page is loaded again by the next pull-up.
                            if (generation == mLoadGeneration && Integer.toString(mLastPage).equals(page)) {
                                // Same rollback as the older request: only the newest page of the
                                // current generation is lowered, so the next pull-up retries it.
                                mLastPage--;
                            }
                            disDialog();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject jObj = new JSONObject(response.body().string());
                        // The newer reply names its count "total" and its rows "records", where
                        // the older one used totalCount and result.
                        final int total = getPageTotal(jObj.optInt("total"));
                        final JSONArray jArray = jObj.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Replies from before the latest page-1 request are dropped, so
                                // rows from different searches never mix.
                                if (generation != mLoadGeneration) {
                                    return;
                                }
                                disDialog();
                                mToltal = total;
                                if (jArray != null && jArray.length() > 0) {
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject obj = jArray.optJSONObject(i);
                                        mItems.add(obj);
                                    }
                                }
                                mAdapter.setItems(mItems);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                            }
                        });
                    }
                }
            });
        } catch (Exception ex) {
            // A JSONException while building the body is printed, and no request is sent.
            ex.printStackTrace();
        }
    }

    private int getPageTotal(final int totalCount) {
        // Ceiling division by the page size of 10. For example, 25 gives 2 with remainder 5 and
        // becomes 3, 30 gives exactly 3, and 0 gives 0, so an empty result never allows a pull-up
        // request.
        int total = totalCount / 10;
        int tem = totalCount % 10;
        if (tem > 0) {
            total++;
        }
        return total;
    }

    /**
     * Binds each record to a row. The record fields it reads depend on MyApplication.IS_NEW_APP
     * and must match the service that loaded the rows.
     */
    class DetailAdapter extends BaseAdapter {

        private ArrayList<JSONObject> items = new ArrayList<JSONObject>();

        public void setItems(ArrayList<JSONObject> items) {
            // The adapter keeps its own list. Later changes to the caller's list show only after
            // the next setItems call.
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable IDs, so the position is used as the ID.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View layout;
            ViewHolder holder;

            // Rows are inflated once and then reused. The ViewHolder in the tag saves repeated
            // view lookups when a row is reused.
            if (convertView == null) {
                layout = getLayoutInflater().inflate(R.layout.item_cabinet_position, null);
                holder = new ViewHolder();
                holder.timeTextView = (TextView) layout.findViewById(R.id.timeTextView);
                holder.batImageView = (ImageView) layout.findViewById(R.id.batImageView);
                holder.batTextView = (TextView) layout.findViewById(R.id.batTextView);
                holder.nameTextView = (TextView) layout.findViewById(R.id.nameTextView);
                holder.userRelativeLayout = (RelativeLayout) layout.findViewById(R.id.userRelativeLayout);
                holder.userTextView = (TextView) layout.findViewById(R.id.userTextView);
                holder.snTextView = (TextView) layout.findViewById(R.id.snTextView);
                holder.typeTextView = (TextView) layout.findViewById(R.id.typeTextView);
                holder.statusTextView = (TextView) layout.findViewById(R.id.statusTextView);
                holder.numTextView = (TextView) layout.findViewById(R.id.numTextView);
                holder.cabinetNameTextView = (TextView) layout.findViewById(R.id.cabinetNameTextView);
                holder.cabinetSnTextView = (TextView) layout.findViewById(R.id.cabinetSnTextView);
                layout.setTag(holder);
            } else {
                layout = convertView;
                holder = (ViewHolder) layout.getTag();
            }
            // A reused row keeps whatever an earlier record set in any field this pass does not
            // reach.
            try {
                JSONObject obj = getItem(position);
                // The two branches read different field names for the same row content:
                // creationdate, batterypower and socketsn in the newer records, against
                // creationtime, phoneholderpower and portsn in the older ones.
                if (MyApplication.IS_NEW_APP) {
                    holder.timeTextView.setText(TimeUtil.dealDateFormat(obj
                            .optString("creationdate")));
                    int phoneholderpower = obj.optInt("batterypower");
                    // The raw power number becomes the image level, so the drawable's level ranges
                    // pick the battery icon, and the same number is shown as text.
                    holder.batImageView.setImageLevel(phoneholderpower);
                    holder.batTextView.setText("" + phoneholderpower);
                    // A JSON null and the literal text "null" are both treated as missing. The
                    // newer branch shows the controller's user ID where the older one shows a
                    // name.
                    if (!obj.isNull("controlleruserid") && !obj.optString("controlleruserid").equalsIgnoreCase("null")) {
                        holder.nameTextView.setText(obj.optString("controlleruserid"));
                        if (!obj.isNull("controllertype") && !obj.optString("controllertype").equalsIgnoreCase("null")) {
                            // The three staff types share one background and get their own labels.
                            // Any other non-empty type is labelled as an ordinary user with the
                            // normal background.
                            if (obj.optString("controllertype").equalsIgnoreCase("TESTER")
                                    || obj.optString("controllertype").equalsIgnoreCase("REPAIRMAN")
                                    || obj.optString("controllertype").equalsIgnoreCase("DISPATCHER")) {
                                holder.userRelativeLayout
                                        .setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_test_bg);
                                if (obj.optString("controllertype").equalsIgnoreCase("TESTER")) {
                                    holder.userTextView.setText("测试员");
                                } else if (obj.optString("controllertype").equalsIgnoreCase("REPAIRMAN")) {
                                    holder.userTextView.setText("维修员");
                                } else if (obj.optString("controllertype").equalsIgnoreCase("DISPATCHER")) {
                                    holder.userTextView.setText("调度员");
                                }
                            } else {
                                holder.userTextView.setText("普通用户");
                                holder.userRelativeLayout
                                        .setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_normel_bg);
                            }
                        } else {
                            // A known controller with no type gets the unknown label on the staff
                            // background.
                            holder.userTextView.setText("未知");
                            holder.userRelativeLayout
                                    .setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_test_bg);
                        }
                    } else {
                        holder.nameTextView.setText("暂无");
                        holder.userTextView.setText("未知");
                        holder.userRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_test_bg);
                    }
                    if (!obj.isNull("articleequipmentsn") && !obj.optString("articleequipmentsn").equalsIgnoreCase("null")) {
                        holder.snTextView.setText(obj.optString("articleequipmentsn"));
                    } else {
                        holder.snTextView.setText("暂无");
                    }
                    // Integer.valueOf throws on a missing or non-numeric type, and the catch below
                    // then stops binding this row. Type 0 means automatic, and every other value
                    // means manual.
                    int type = Integer.valueOf(obj.optString("type"));
                    if (type == 0) {
                        holder.typeTextView.setText("自动");
                    } else {
                        holder.typeTextView.setText("手动");
                    }

                    // Status table for the newer records. Codes 0 and 1 are both normal, and 4 is
                    // a read timeout, which moves the later codes up by one compared with the
                    // older table.
                    int status = Integer.valueOf(obj.optString("socketstatus"));

                    if (status == 1 || status == 0) {
                        holder.statusTextView.setText("正常");
                    } else {
                        if (status == 2) {
                            holder.statusTextView.setText("可通讯");
                        } else if (status == 3) {
                            holder.statusTextView.setText("不可通讯");
                        } else if (status == 4) {
                            holder.statusTextView.setText("读取超时");
                        } else if (status == 5) {
                            holder.statusTextView.setText("电机异常");
                        } else if (status == 6) {
                            holder.statusTextView.setText("解锁失败");
                        } else if (status == 7) {
                            holder.statusTextView.setText("MCU忙");
                        } else {
                            holder.statusTextView.setText("未知异常");
                        }
                    }
                    // Parsing and reprinting removes leading zeros, for example "05" is shown as
                    // 5.
                    holder.numTextView.setText("" + Integer.valueOf(obj.optString("socketsn")));
                    holder.cabinetSnTextView.setText(obj.optString("panelequipmentsn"));
                } else {
                    // Older records give creationtime in epoch milliseconds, which is formatted
                    // with mFormat in the device time zone.
                    holder.timeTextView.setText(mFormat.format(obj.optLong("creationtime")));
                    int phoneholderpower = obj.optInt("phoneholderpower");
                    holder.batImageView.setImageLevel(phoneholderpower);
                    holder.batTextView.setText("" + phoneholderpower);
                    if (!obj.isNull("controllername") && !obj.optString("controllername").equalsIgnoreCase("null")) {
                        holder.nameTextView.setText(obj.optString("controllername"));
                        if (!obj.isNull("controllertype") && !obj.optString("controllertype").equalsIgnoreCase("null")) {
                            if (obj.optString("controllertype").equalsIgnoreCase("TESTER")
                                    || obj.optString("controllertype").equalsIgnoreCase("REPAIRMAN")
                                    || obj.optString("controllertype").equalsIgnoreCase("DISPATCHER")) {
                                holder.userRelativeLayout
                                        .setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_test_bg);
                                if (obj.optString("controllertype").equalsIgnoreCase("TESTER")) {
                                    holder.userTextView.setText("测试员");
                                } else if (obj.optString("controllertype").equalsIgnoreCase("REPAIRMAN")) {
                                    holder.userTextView.setText("维修员");
                                } else if (obj.optString("controllertype").equalsIgnoreCase("DISPATCHER")) {
                                    holder.userTextView.setText("调度员");
                                }
                            } else {
                                holder.userTextView.setText("普通用户");
                                holder.userRelativeLayout
                                        .setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_normel_bg);
                            }
                        } else {
                            holder.userTextView.setText("未知");
                            holder.userRelativeLayout
                                    .setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_test_bg);
                        }
                    } else {
                        holder.nameTextView.setText("暂无");
                        holder.userTextView.setText("未知");
                        holder.userRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_test_bg);
                    }
                    if (!obj.isNull("phoneholdersn") && !obj.optString("phoneholdersn").equalsIgnoreCase("null")) {
                        holder.snTextView.setText(obj.optString("phoneholdersn"));
                    } else {
                        holder.snTextView.setText("暂无");
                    }
                    int type = Integer.valueOf(obj.optString("type"));
                    if (type == 0) {
                        holder.typeTextView.setText("自动");
                    } else {
                        holder.typeTextView.setText("手动");
                    }

                    // Status table for the older records. Here 4 is the motor fault and the codes
                    // after it are one lower than in the newer table.
                    int status = Integer.valueOf(obj.optString("status"));

                    if (status == 1 || status == 0) {
                        holder.statusTextView.setText("正常");
                    } else {
                        if (status == 2) {
                            holder.statusTextView.setText("可通讯");
                        } else if (status == 3) {
                            holder.statusTextView.setText("不可通讯");
                        } else if (status == 4) {
                            holder.statusTextView.setText("电机异常");
                        } else if (status == 5) {
                            holder.statusTextView.setText("解锁失败");
                        } else if (status == 6) {
                            holder.statusTextView.setText("MCU忙");
                        } else {
                            holder.statusTextView.setText("未知异常");
                        }
                    }
                    // The older slot number comes from portsn and is reprinted without leading
                    // zeros in the same way.
                    holder.numTextView.setText("" + Integer.valueOf(obj.optString("portsn")));
                    holder.cabinetSnTextView.setText(obj.optString("cabinetsn"));
                    holder.cabinetNameTextView.setText(obj.optString("cabinetnickname"));
                }
            } catch (Exception ex) {
                // A bad field ends binding for this row only. The row is still returned, so the
                // list keeps drawing.
                ex.printStackTrace();
            }
            return layout;
        }
    }

    /**
     * Caches one row's views in the row's tag, so getView finds them without calling findViewById
     * again.
     */
    class ViewHolder {
        TextView timeTextView;
        ImageView batImageView;
        TextView batTextView;
        TextView nameTextView;
        RelativeLayout userRelativeLayout;
        TextView userTextView;
        TextView snTextView;
        TextView typeTextView;
        TextView statusTextView;
        TextView numTextView;
        TextView cabinetNameTextView;
        TextView cabinetSnTextView;
    }

    /**
     * Used only for the older records' creationtime.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
}
