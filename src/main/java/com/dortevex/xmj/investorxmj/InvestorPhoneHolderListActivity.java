/*
 * Shows a paged, filterable list of the signed-in user's phone-holder devices, fetched from the
 * server 10 rows at a time into a pull-to-refresh list. onCreate wires the views, derives a user
 * type from stored user info and requests page 1. After that, the filter popup, the serial-number
 * field and the pull gestures each reset or advance the page counter and call getNewXMJList.
 * Replies arrive on an OkHttp thread and are applied on the UI thread only while the filter type,
 * serial and page still match the current state. mItems, mLastPage, mToltal, mMsgType and mSn are
 * shared by all these paths, and XMJAdapter copies mItems' references into its own list each time
 * rows are applied.
 */
package com.dortevex.xmj.investorxmj;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.userinfo.UserInfoUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity itself listens for taps on rows of the normal list (onItemClick) and on the filter
 * button (onClick); the city list, popup options and search field use separate listener fields.
 */
public class InvestorPhoneHolderListActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener {
    private LinearLayout mNormalLinearLayout, mCityLinearLayout,mM4sSelectorLinearLayout,mMs2electorLinearLayout;
    private PullToRefreshListView mNormalListView, mCityListView;
    private EditText mSnEditText;
    private RelativeLayout mAllRelativeLayout, mShareRelativeLayout, mUnShareRelativeLayout, mCityRelativeLayout, mBgRelativeLayout,mMs2AllRelativeLayout,mMs2PublicRelativeLayout,mMs2UnPublicRelativeLayout,mMs2ReturnFactoryRelativeLayout,mMs2OtherRelativeLayout;
    private View mTopView;
    private LinearLayout mScreenLinearLayout;
    private TextView mScreenTextView;
    private ImageView sSreenImageView;

    /**
     * mMsgType is the active filter: 1 all, 2 shared/public, 3 unshared/unpublic, 4 city, 5
     * return-factory, 6 other. mLastPage is the highest page requested so far and mToltal the
     * server's page count. mUserType is 0 to 3 from the user's role, and only 1 adds a user id to
     * requests.
     */
    private int mMsgType = -1, mLastMsgType = -1, mUserType, mToltal, mLastPage;
    private JSONArray mUserArray;
    private XMJAdapter mAdapter;
    /**
     * Rows from every page loaded so far, in order; reset whenever the list restarts at page 1,
     * and appended to by each later page.
     */
    private ArrayList<JSONObject> mItems = new ArrayList<>();
    private ArrayList<JSONObject> mCityItems = new ArrayList<>();
    private RelativeLayout mSearchRelativeLayout;
    private PopupWindow mPopupWindow;
    /**
     * Serial filter sent with requests; null means no filter. The text watcher sets it only to
     * exactly 7 characters, or back to null.
     */
    private String mSn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.investor_phone_holder_list_title);
        setContentView(R.layout.activity_investor_phone_holder_list);

        mAdapter = new XMJAdapter();
        mSnEditText = (EditText) findViewById(R.id.snEditText);
        mSearchRelativeLayout = (RelativeLayout) findViewById(R.id.searchRelativeLayout);
        mScreenLinearLayout = (LinearLayout) findViewById(R.id.screenLinearLayout);
        mScreenTextView = (TextView) findViewById(R.id.screenTextView);
        sSreenImageView = (ImageView) findViewById(R.id.screenImageView);
        mNormalLinearLayout = (LinearLayout) findViewById(R.id.normalLinearLayout);
        mNormalListView = (PullToRefreshListView) findViewById(R.id.normalListView);
        mCityLinearLayout = (LinearLayout) findViewById(R.id.cityLinearLayout);
        mCityListView = (PullToRefreshListView) findViewById(R.id.cityListView);
        mNormalListView.setAdapter(mAdapter);
        mCityListView.setAdapter(mCityAdapter);

        mScreenLinearLayout.setOnClickListener(this);
        mNormalListView.setOnItemClickListener(this);
        mSnEditText.addTextChangedListener(mTextWatcher);
        mCityListView.setOnItemClickListener(mCityOnItemClick);

        // Start on the "all" filter with the normal list visible. mUserType starts at 1 so it
        // stays 1 if the role lookup below fails or matches no known type.
        mMsgType = 1;
        mLastMsgType = 1;
        mUserType = 1;
        mScreenTextView.setText(R.string.investor_phone_holder_list_all);
        mNormalLinearLayout.setVisibility(View.VISIBLE);
        mCityLinearLayout.setVisibility(View.GONE);

        mCityAdapter.notifyDataSetChanged();

        // BOTH lets pull-down reload from page 1 and pull-up load the next page, handled by the
        // two cases below.
        mNormalListView.setMode(PullToRefreshBase.Mode.BOTH);
        mNormalListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mNormalListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {

                    // A fresh pull restarts at page 1 and empties mItems before asking. The
                    // spinner is stopped after a fixed 2000 ms delay rather than when the reply
                    // lands.
                    case PULL_FROM_START:
                        mLastPage = 1;
                        mItems.clear();
                        getNewXMJList(Integer.toString(mLastPage), mSn);
                        final Handler handler1 = new Handler();
                        handler1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mNormalListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_END:
                        // Only asks for another page when one exists. For example, with 23 results
                        // mToltal is 3, so at mLastPage 3 no request is sent, but the spinner is
                        // still closed after 2 s.
                        if (mLastPage < mToltal) {
                            mLastPage++;
                            getNewXMJList(Integer.toString(mLastPage), mSn);
                        }
                        final Handler handler2 = new Handler();
                        handler2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mNormalListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                }
            }
        });
        mNormalListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Swaps the pull label to match the direction currently being pulled, so the top
                // and bottom gestures show different hints.
                switch (refreshView.getCurrentMode()) {

                    case PULL_FROM_START:
                        mNormalListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    case PULL_FROM_END:
                        mNormalListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                }
            }
        });
        try {
            // Maps the stored role to mUserType: role account 0, investor 1, landlord or repairman
            // 2, partner 3. Any exception is printed, and mUserType keeps its earlier value of 1.
            mUserArray = new JSONArray(User.get(InvestorPhoneHolderListActivity.this).getUserInfo());
            if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)) {
                mUserType = 0;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)) {
                mUserType = 1;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD) || UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)) {
                mUserType = 2;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_PARTNER)) {
                mUserType = 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // First load: page 1 of the "all" filter with no serial.
        mLastPage = 1;
        mItems.clear();
        mSn = null;
        getNewXMJList(Integer.toString(mLastPage), mSn);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.screenLinearLayout:
                showPopupWindow(v);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The tapped row's JSON object is passed to the details screen serialized as a string
            // extra; any exception here is printed and no screen opens.
            JSONObject object = (JSONObject) parent.getAdapter().getItem(position);
            Intent intent = new Intent(InvestorPhoneHolderListActivity.this, InvestorPhoneHolderDetailsActivity.class);
            intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", object.toString());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPopupWindow(View view) {
        // A new popup view is inflated on each tap, and the option fields below are reassigned to
        // that view's children, so they refer only to the latest popup.
        View mView = getLayoutInflater().inflate(R.layout.popwindow_invsestor_phone_holder_selector, null);
        mPopupWindow = new PopupWindow(mView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mPopupWindow.setFocusable(true);
        // A non-null background drawable, together with outside-touchable, lets taps outside the
        // window dismiss it on older platform versions.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.showAsDropDown(view);
        mTopView = mView.findViewById(R.id.topView);
        mAllRelativeLayout = (RelativeLayout) mView.findViewById(R.id.allRelativeLayout);
        mShareRelativeLayout = (RelativeLayout) mView.findViewById(R.id.shareRelativeLayout);
        mUnShareRelativeLayout = (RelativeLayout) mView.findViewById(R.id.unShareRelativeLayout);
        mCityRelativeLayout = (RelativeLayout) mView.findViewById(R.id.cityRelativeLayout);
        mBgRelativeLayout = (RelativeLayout) mView.findViewById(R.id.bgRelativeLayout);
        mM4sSelectorLinearLayout = (LinearLayout) mView.findViewById(R.id.m4sSelectorLinearLayout);
        mMs2electorLinearLayout = (LinearLayout) mView.findViewById(R.id.ms2electorLinearLayout);
        mMs2AllRelativeLayout = (RelativeLayout)mView.findViewById(R.id.ms2AllRelativeLayout);
        mMs2PublicRelativeLayout = (RelativeLayout)mView.findViewById(R.id.ms2PublicRelativeLayout);
        mMs2UnPublicRelativeLayout = (RelativeLayout)mView.findViewById(R.id.ms2UnPublicRelativeLayout);
        mMs2ReturnFactoryRelativeLayout = (RelativeLayout)mView.findViewById(R.id.ms2ReturnFactoryRelativeLayout);
        mMs2OtherRelativeLayout = (RelativeLayout)mView.findViewById(R.id.ms2OtherRelativeLayout);
        
        // IS_NEW_APP chooses which group of options is shown. The older group has
        // all/share/unshare/city, and the newer group has
        // all/public/unpublic/return-factory/other.
        if(MyApplication.IS_NEW_APP){
            mM4sSelectorLinearLayout.setVisibility(View.GONE);
            mMs2electorLinearLayout.setVisibility(View.VISIBLE);
        }else{
            mM4sSelectorLinearLayout.setVisibility(View.VISIBLE);
            mMs2electorLinearLayout.setVisibility(View.GONE);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            mTopView.setVisibility(View.VISIBLE);
        }else{
            mTopView.setVisibility(View.GONE);
        }

        mAllRelativeLayout.setOnClickListener(mSelectorClickListener);
        mShareRelativeLayout.setOnClickListener(mSelectorClickListener);
        mUnShareRelativeLayout.setOnClickListener(mSelectorClickListener);
        mCityRelativeLayout.setOnClickListener(mSelectorClickListener);
        mMs2PublicRelativeLayout.setOnClickListener(mSelectorClickListener);
        mMs2AllRelativeLayout.setOnClickListener(mSelectorClickListener);
        mMs2UnPublicRelativeLayout.setOnClickListener(mSelectorClickListener);
        mMs2ReturnFactoryRelativeLayout.setOnClickListener(mSelectorClickListener);
        mMs2OtherRelativeLayout.setOnClickListener(mSelectorClickListener);
        // Tapping the dimmed background closes the popup without changing the filter.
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
     * Each option refetches page 1 only when it changes mMsgType, so picking the current filter
     * again just updates the label, shows the normal list and closes the popup. The newer options
     * reuse codes 1 to 3 from the older ones and add 5 and 6.
     */
    private View.OnClickListener mSelectorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.allRelativeLayout:
                    if (mMsgType != 1) {
                        mMsgType = 1;
                        mLastPage = 1;
                        mItems.clear();
                        getNewXMJList(Integer.toString(mLastPage), mSn);
                    }
                    mScreenTextView.setText(R.string.investor_phone_holder_list_all);
                    mNormalLinearLayout.setVisibility(View.VISIBLE);
                    mCityLinearLayout.setVisibility(View.GONE);

                    break;
                case R.id.shareRelativeLayout:
                    if (mMsgType != 2) {
                        mMsgType = 2;
                        mLastPage = 1;
                        mItems.clear();
                        getNewXMJList(Integer.toString(mLastPage), mSn);
                    }
                    mScreenTextView.setText(R.string.investor_phone_holder_list_share);
                    mNormalLinearLayout.setVisibility(View.VISIBLE);
                    mCityLinearLayout.setVisibility(View.GONE);

                    break;
                case R.id.unShareRelativeLayout:
                    if (mMsgType != 3) {
                        mMsgType = 3;
                        mLastPage = 1;
                        mItems.clear();
                        getNewXMJList(Integer.toString(mLastPage), mSn);
                    }
                    mScreenTextView.setText(R.string.investor_phone_holder_list_un_share);
                    mNormalLinearLayout.setVisibility(View.VISIBLE);
                    mCityLinearLayout.setVisibility(View.GONE);

                    break;
                case R.id.cityRelativeLayout:
                    // The city option only swaps which list is visible. No request is made, and
                    // mItems, mLastPage and the normal list's rows are left as they were.
                    if (mMsgType != 4) {
                        mMsgType = 4;
                    }
                    mScreenTextView.setText(R.string.investor_phone_holder_list_my_city);
                    mNormalLinearLayout.setVisibility(View.GONE);
                    mCityLinearLayout.setVisibility(View.VISIBLE);

                    break;
                case R.id.ms2PublicRelativeLayout:
                    if (mMsgType != 2) {
                        mMsgType = 2;
                        mLastPage = 1;
                        mItems.clear();
                        getNewXMJList(Integer.toString(mLastPage), mSn);
                    }
                    mScreenTextView.setText(R.string.investor_phone_holder_list_share);
                    mNormalLinearLayout.setVisibility(View.VISIBLE);
                    mCityLinearLayout.setVisibility(View.GONE);
                    break;
                case R.id.ms2AllRelativeLayout:
                    if (mMsgType != 1) {
                        mMsgType = 1;
                        mLastPage = 1;
                        mItems.clear();
                        getNewXMJList(Integer.toString(mLastPage), mSn);
                    }
                    mScreenTextView.setText(R.string.investor_phone_holder_list_all);
                    mNormalLinearLayout.setVisibility(View.VISIBLE);
                    mCityLinearLayout.setVisibility(View.GONE);
                    break;
                case R.id.ms2UnPublicRelativeLayout:
                    if (mMsgType != 3) {
                        mMsgType = 3;
                        mLastPage = 1;
                        mItems.clear();
                        getNewXMJList(Integer.toString(mLastPage), mSn);
                    }
                    mScreenTextView.setText(R.string.investor_phone_holder_list_un_share);
                    mNormalLinearLayout.setVisibility(View.VISIBLE);
                    mCityLinearLayout.setVisibility(View.GONE);
                    break;
                case R.id.ms2ReturnFactoryRelativeLayout:
                    if (mMsgType != 5) {
                        mMsgType = 5;
                        mLastPage = 1;
                        mItems.clear();
                        getNewXMJList(Integer.toString(mLastPage), mSn);
                    }
                    mScreenTextView.setText(R.string.investor_phone_holder_list_return_factory);
                    mNormalLinearLayout.setVisibility(View.VISIBLE);
                    mCityLinearLayout.setVisibility(View.GONE);
                    break;
                case  R.id.ms2OtherRelativeLayout:
                    if (mMsgType != 6) {
                        mMsgType = 6;
                        mLastPage = 1;
                        mItems.clear();
                        getNewXMJList(Integer.toString(mLastPage), mSn);
                    }
                    mScreenTextView.setText(R.string.investor_phone_holder_list_un_normal);
                    mNormalLinearLayout.setVisibility(View.VISIBLE);
                    mCityLinearLayout.setVisibility(View.GONE);
                    break;
            }
            // Keeps mLastMsgType equal to the filter chosen last.
            if (mLastMsgType != mMsgType) {
                mLastMsgType = mMsgType;
            }
            // Every option tap closes the popup after applying its change.
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
        }


    };

    /**
     * Builds form parameters for page mPage with a fixed limit of 10 and product type phoneholder.
     * It adds the serial when non-null, publishstatus for filters 2 and 3, and the investor id for
     * user type 1. The reply's totalCount sets mToltal, its result rows are appended to mItems on
     * the callback thread, and the adapter and title are updated on the UI thread.
     */
    private void getReleaseDevices(String mPage, String mSn) {
        Map<String, String> params = new HashMap<>();
        params.put("page", mPage);
        params.put("limit", "10");
        params.put("producttype", "phoneholder");
        if(mSn !=null){
            params.put("sn", mSn);
        }
        if (mMsgType == 2) {
            params.put("publishstatus", "pub");
        } else if (mMsgType == 3) {
            params.put("publishstatus", "unpub");
        }
        if (mUserType == 1) {
            params.put("investoruserid", User.get(InvestorPhoneHolderListActivity.this).getUserId());
        }
        params.put("token", User.get(InvestorPhoneHolderListActivity.this).getUserToken());
        ServiceApi.getXMJList(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                final JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response.body().string());
                    // Converts the item count to pages; for example, a totalCount of 23 gives 3
                    // pages.
                    mToltal = getPageTotal(jsonObject.optInt("totalCount"));
                    JSONArray array = jsonObject.optJSONArray("result");
                    if(array!= null && array.length() > 0){
                        for (int i = 0; i < array.length(); i++) {
                            mItems.add(array.optJSONObject(i));
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setItems(mItems);
                            setToolBarTitle(getString(R.string.investor_phone_holder_list_title) + "(" + jsonObject.optInt("totalCount") + "个)");
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the request as a JSON body: page number, page size 10, the user's test flag and one of
     * two fixed product ids chosen by IS_NEW_APP. Filters 2, 3, 5 and 6 map to status "1", "2",
     * "4" and "3". Filters 1 and 4 send no status, and user type 1 adds its user id. JSON
     * exceptions while building are printed and no request is sent.
     */
    private void getNewXMJList(String mPage, String mSn) {
        try {
            JSONObject object = new JSONObject();
            JSONObject objectParam = new JSONObject();
            object.put("currentPage", mPage);
            object.put("size", "10");
            object.put("fortest", User.get(this).isUserTest());
            object.put("productid", MyApplication.IS_NEW_APP ? "56c62a11a6a14d6eb7ab29fbf9f2f8b4" : "d194bd2a29ba48d094648a38a4d5896f");
    
            if (mMsgType == 2) {
                object.put("status", "1");
            } else if (mMsgType == 3) {
                object.put("status", "2");
            }else if (mMsgType == 5) {
                object.put("status", "4");
            }else if (mMsgType == 6) {
                object.put("status", "3");
            }
            if(mSn !=null){
                object.put("sn", mSn);
            }
            if (mUserType == 1) {
                object.put("userid", User.get(this).getUserId());
            }
            // Snapshots the page, filter and serial this request was made for, so both callbacks
            // can tell whether the screen has moved on by the time they run.
            final int requestedPage = Integer.parseInt(mPage);
            final int requestedType = mMsgType;
            final String requestedSn = mSn;

            ServiceApi.getInveatorXMJList(User.get(
                    InvestorPhoneHolderListActivity.this).getUserToken(), object.toString(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Undoes a pull-up page increment only if this failed page is still
                            // the newest one for the same filter. For example, mLastPage goes 2 to
                            // 3, the request fails, and it returns to 2 so the next pull asks for
                            // page 3 again. A failed page 1 is never rolled back.
                            if (requestedPage > 1 && requestedPage == mLastPage && requestedType == mMsgType) {
                                mLastPage--;
                            }
                            Toast.makeText(getApplication(), R.string.add_device_request_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {

                    final JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response.body().string());
                        // Reads total and records from the "data" object. If parsing throws, the
                        // exception is caught below and the reply is ignored without touching the
                        // list.
                        final int total = jsonObject.optJSONObject("data").optInt("total");
                        final JSONArray array = jsonObject.optJSONObject("data").optJSONArray("records");
                        runOnUiThread(new Runnable() {
        
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Drops replies that no longer apply: the filter changed,
                                        // the page is beyond mLastPage (for example, a late page 3
                                        // after a reset to page 1), or the serial differs.
                                        // TextUtils.equals treats two nulls as equal, so an
                                        // unfiltered reply still matches an unfiltered screen.
                                        if (requestedType != mMsgType || requestedPage > mLastPage
                                                || !TextUtils.equals(requestedSn, InvestorPhoneHolderListActivity.this.mSn)) {
                                            return;
                                        }
                                        mToltal = getPageTotal(total);
                                        // A page-1 reply replaces the rows rather than appending.
                                        // If two page-1 requests for the same filter both succeed,
                                        // the later reply clears the earlier one's rows instead of
                                        // duplicating them.
                                        if (requestedPage == 1) {
                                            mItems.clear();
                                        }
                                        if(array!= null && array.length() > 0){
                                            for (int i = 0; i < array.length(); i++) {
                                                JSONObject  mObject =array.optJSONObject(i);
                                                mItems.add(mObject);
                                            }
                                        }
                                        // Pushes the accumulated rows to the adapter, which copies
                                        // them into its own list and redraws.
                                        mAdapter.setItems(mItems);
                                        // Adds the server's total item count, not the page count,
                                        // to the toolbar title.
                                        setToolBarTitle(getString(R.string.investor_phone_holder_list_title) + "(" + jsonObject.optJSONObject("data").optInt("total") + "个)");
                                    }
                                });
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
     * Ceiling division by the page size of 10. For example, 23 gives 2 with a remainder of 3, so 3
     * pages; 20 gives exactly 2; 0 gives 0.
     */
    private int getPageTotal(int allItems) {
        int mCount = 0;
        mCount = allItems / 10;
        if (allItems % 10 > 0) {
            mCount += 1;
        }
        return mCount;
    }

    /**
     * Any city row opens the city list screen; no row data is passed with the intent.
     */
    private AdapterView.OnItemClickListener mCityOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(InvestorPhoneHolderListActivity.this, InvestorPhoneHolderCityListActivity.class);
            startActivity(intent);
        }
    };
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A search runs only when the text is exactly 7 characters long, restarting at page 1
            // with that serial. Lengths 1 to 6 or over 7 change nothing, so typing an eighth
            // character keeps the previous 7-character mSn and its results.
            if (s.toString() != null && s.toString().length() == 7) {
                mSn = s.toString();
                mLastPage = 1;
                mItems.clear();
                getNewXMJList(Integer.toString(mLastPage), mSn);
            } else {
                // Emptying the field clears the serial filter and reloads page 1 of the current
                // filter.
                if (s.toString() == null || s.toString().length() == 0) {
                    mSn = null;
                    mLastPage = 1;
                    mItems.clear();
                    mSn =null;
                    getNewXMJList(Integer.toString(mLastPage), mSn);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Adapter for the normal list. It keeps its own list, so rows added to mItems appear only
     * after the next setItems call.
     */
    class XMJAdapter extends BaseAdapter {
        private ArrayList<JSONObject> items = new ArrayList<>();

        /**
         * Replaces the whole contents with the given rows and redraws; passing an empty list
         * clears the list view.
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
            ViewHolder holder;
            // Standard row recycling: a new row is inflated and its child views cached in a
            // ViewHolder tag, while a recycled row reuses the tag to skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_inverstor_phone_holder_list, null);
                holder.iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
                holder.dayTextView = (TextView) convertView.findViewById(R.id.dayTextView);
                holder.cityTextView = (TextView) convertView.findViewById(R.id.cityTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject object = items.get(position);
            int type;
            // The status string picks the row icon for codes 1 to 4, with different drawables
            // depending on IS_NEW_APP. In the older variant, codes 2, 3 and 4 share one offline
            // icon, and any other number falls back to the free icon.
            switch (Integer.valueOf(object.optString("status"))){
    
                case 1:
                    if(MyApplication.IS_NEW_APP){
                        type = R.drawable.ic_inverstor_xmj_rent_icon;
                    }else{
                        type = R.drawable.ic_inverstor_online_icon;
                    }
                    break;
                case 2:
                    if(MyApplication.IS_NEW_APP){
                        type = R.drawable.ic_inverstor_xmj_free_icon;
                    }else{
                        type = R.drawable.ic_inverstor_offline_icon;
                    }
                    break;
                case 3:
                    if(MyApplication.IS_NEW_APP){
                        type = R.drawable.ic_inverstor_xmj_fault_icon;
                    }else{
                        type = R.drawable.ic_inverstor_offline_icon;
                    }
                    break;
                case 4:
                    if(MyApplication.IS_NEW_APP){
                        type = R.drawable.ic_inverstor_xmj_owner_icon;
                    }else{
                        type = R.drawable.ic_inverstor_offline_icon;
                    }
                    break;
                    default:
                        type = R.drawable.ic_inverstor_xmj_free_icon;
                        break;
            }

            holder.iconImageView.setBackgroundResource(type);
            // A missing name, a JSON null or the literal string "null" all show the placeholder
            // text instead of a name.
            if(object.isNull("productname") || object.optString("productname").equalsIgnoreCase("null") ){
                holder.nameTextView.setText("暂无");
            }else{
                holder.nameTextView.setText(object.optString("productname"));
            }

            holder.snTextView.setText(object.optString("articleequipmentsn"));
            // A missing or JSON-null address shows the same placeholder text.
            if(object.isNull("address") || object.optString("address") ==null ){
                holder.cityTextView.setText("暂无");
            }else{
                holder.cityTextView.setText(object.optString("address"));
            }
            // A missing remainday reads as 0 and is shown against a fixed 540, for example
            // "(120/540天)".
            int remainday = object.optInt("remainday");
            holder.dayTextView.setText("(" + remainday + "/" + "540" + "天" + ")");
            return convertView;
        }
    }

    /**
     * Holds the row's child views so getView looks them up once per inflated row instead of on
     * every bind.
     */
    class ViewHolder {
        ImageView iconImageView;
        TextView nameTextView, snTextView, dayTextView, cityTextView;
    }

    class CityViewHolder {
    }

    /**
     * Adapter for the city list, backed by mCityItems. Each row is the inflated city layout with
     * no data bound to it, and the empty CityViewHolder is only stored and read back as the tag.
     */
    private BaseAdapter mCityAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mCityItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mCityItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CityViewHolder holder;
            if (convertView == null) {
                holder = new CityViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_inverstor_phone_holder_city_list, null);
                convertView.setTag(holder);
            } else {
                holder = (CityViewHolder) convertView.getTag();
            }
            return convertView;
        }
    };
}
