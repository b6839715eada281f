/*
 * Shows a paged list of field records loaded through ServiceApi.getFieldList. The list can be
 * filtered by a typed name, by an all/enabled/disabled selector, or by the device's position from
 * the AMap location client. Each onResume resets to page 1 and starts a single location fix, and
 * the location listener then sends the first request. Pull gestures, the search button and the
 * selector popup send later requests. Every request goes through getFieldListNew, which adds the
 * page's records to mItems on the UI thread and copies them into FieldAdapter; rows open detail,
 * edit and navigation screens, each given the record as JSON text.
 */
package com.dortevex.xmj.field;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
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

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorNewMainActivity;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.MainUitl;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldListActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    private PullToRefreshListView mListView;
    private LinearLayout mSearchSelectorLinearLayout;
    private RelativeLayout mSearchRelativeLayout;

    private FieldAdapter mAdapter;
    private RelativeLayout mListViewRelativeLayout;
    private LinearLayout mEmptyLinearLayout;

    private RelativeLayout mAddRelativeLayout;

    private RelativeLayout mAllRelativeLayout, mOnlineRelativeLayout, mOfflineRelativeLayout;
    private TextView mSearchSelectorTextView;
    private ImageView mSearchSelectorImageView;
    private EditText mNameEditText;

    private String mName;
    /**
     * Filter type: 1 sends no enabled key, 2 sends enabled true, 3 sends enabled false.
     * mLastMsgType holds the last type picked in the popup and starts at -1, so the first pick
     * always reloads, even if it equals the current type 2.
     */
    private int mMsgType = -1, mLastMsgType = -1;
    /**
     * 1-based number of the last page requested; set back to 1 whenever the list starts over.
     */
    private int mLastPage;
    /**
     * Page count taken from the last response's total; pull-up loading stops once mLastPage
     * reaches it.
     */
    private int mToltal;
    private PopupWindow mPopupWindow;
    private View mTopView;
    private RelativeLayout mBgRelativeLayout;
    /**
     * Last fixed coordinates, -1 until a fix succeeds; getFieldListNew sends them only when both
     * are above zero.
     */
    private double mLongItude = -1, mLatiude = -1;
    private LocationManager mLocationManager;

    /**
     * Records loaded so far, across pages; FieldAdapter renders its own copy of this list.
     */
    private ArrayList<JSONObject> mItems = new ArrayList<>();
    /**
     * Raised for each page-1 request; callbacks compare their captured value with it and drop
     * responses from older loads.
     */
    private int mRequestGen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(getString(R.string.field_list_title));
        setContentView(R.layout.activity_field_list);

        mAdapter = new FieldAdapter();

        mSearchSelectorLinearLayout = (LinearLayout) findViewById(R.id.searchSelectorLinearLayout);
        mSearchSelectorTextView = (TextView) findViewById(R.id.searchSelectorTextView);
        mSearchSelectorImageView = (ImageView) findViewById(R.id.searchSelectorImageView);
        mNameEditText = (EditText) findViewById(R.id.nameEditText);
        mSearchRelativeLayout = (RelativeLayout) findViewById(R.id.searchRelativeLayout);
        mListViewRelativeLayout = (RelativeLayout) findViewById(R.id.listViewRelativeLayout);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mEmptyLinearLayout = (LinearLayout) findViewById(R.id.emptyLinearLayout);
        mAddRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);

        // Creates the location client here because onResume calls startLocation on it without a
        // null check.
        initMap();

        mAddRelativeLayout.setOnClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mSearchRelativeLayout.setOnClickListener(this);

        // The label matches the default mMsgType of 2 that is set further down.
        setRightButtonImageAndText(R.drawable.ic_screen_icon, "启用");

        //pulltorefresh
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // Both directions are enabled: pulling from the top reloads page 1, and pulling from the
        // bottom loads the next page.
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        // Do work to refresh the list here.
                        mLastPage = 1;
                        mItems.clear();
                        getFieldListNew(Integer.toString(mLastPage));
                        // The refresh indicator is closed after a fixed 2000 ms, whether or not
                        // the response has arrived.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);

                        break;
                    case PULL_FROM_END:
                        // Do work to load more data.
                        if (mLastPage < mToltal) {
                            // Example: a total of 25 gives mToltal 3. Pulls at pages 1 and 2
                            // request pages 2 and 3; a pull at page 3 sends nothing but still
                            // closes the indicator.
                            mLastPage = mLastPage + 1;
                            getFieldListNew(Integer.toString(mLastPage));
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    default:
                        break;
                }
            }
        });
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                switch (refreshView.getCurrentMode()) {
                    //滑到listview底部时做的操作
                    case PULL_FROM_END:
                        // The label is swapped by pull direction so that the bottom pull shows its
                        // own text.
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    default:
                        break;
                }

            }
        });

        // The default filter is enabled-only. No request is sent here; the first one comes from
        // the location listener after onResume starts a fix.
        mMsgType = 2;
        mItems.clear();
        mListViewRelativeLayout.setVisibility(View.VISIBLE);
        mEmptyLinearLayout.setVisibility(View.GONE);

        mAdapter.setItems(mItems);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen starts over: page 1, an empty list, then a new one-shot
        // location fix whose callback loads page 1.
        mLastPage = 1;
        mItems.clear();
        mlocationClient.startLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running fix and releases the client created in initMap.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            // The record is read from the AdapterView's own adapter, so position is matched
            // against the adapter the list actually holds; any failure is only printed.
            JSONObject item = (JSONObject) adapterView.getAdapter().getItem(position);
            Intent intent = new Intent(this, FieldDetailsActivity.class);
            // The detail screen gets the whole record as JSON text.
            intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", item.toString());
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addRelativeLayout:
                Intent intent = new Intent(this, FieldAddActivity.class);
                // true selects add mode; the edit listener opens the same screen with false and
                // the record.
                intent.putExtra("com.dortevex.EXTRA_ACTION_ADD", true);
                startActivity(intent);
                break;
            case R.id.searchRelativeLayout:
                // Blank input becomes null, so the request falls back to the location and enabled
                // filters.
                mName = mNameEditText.getText().toString().trim();
                if (TextUtils.isEmpty(mName)) {
                    mName = null;
                }
                mItems.clear();
                mLastPage = 1;
                mItems.clear();
                getFieldListNew("" + mLastPage);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        // The popup hangs below the right toolbar area that BaseActivity provides.
        showPopupWindow(mRight2RelativeLayout);
    }

    private void showPopupWindow(View parent) {
        // A new full-screen popup is built on every open, and the selector listeners are attached
        // to this new content view.
        View contentView = getLayoutInflater().inflate(R.layout.popwindow_field_selector, null);
        // 创建全屏大小的PopupWindow
        mPopupWindow = new PopupWindow(contentView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // 使其聚集
        mPopupWindow.setFocusable(true);
        // 设置允许在外点击消失
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The background drawable set above lets outside touches dismiss the popup, which
        // PopupWindow needs on older Android versions.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.showAsDropDown(parent);
        mTopView = contentView.findViewById(R.id.topView);
        mAllRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.allRelativeLayout);
        mOnlineRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.onlineRelativeLayout);
        mOfflineRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.offlineRelativeLayout);
        mBgRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.bgRelativeLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mTopView.setVisibility(View.VISIBLE);
        } else {
            mTopView.setVisibility(View.GONE);
        }

        mAllRelativeLayout.setOnClickListener(mSelectorClickListener);
        mOnlineRelativeLayout.setOnClickListener(mSelectorClickListener);
        mOfflineRelativeLayout.setOnClickListener(mSelectorClickListener);
        // Tapping the backdrop around the options closes the popup without changing the filter.
        mBgRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Handles the three filter options: each sets mMsgType and the toolbar label, may reload, then
     * closes the popup.
     */
    private View.OnClickListener mSelectorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.allRelativeLayout:
                    if (mMsgType != 1) {
                        mMsgType = 1;
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "全部");
                    break;
                case R.id.onlineRelativeLayout:
                    if (mMsgType != 2) {
                        mMsgType = 2;
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "启用");
                    break;
                case R.id.offlineRelativeLayout:
                    if (mMsgType != 3) {
                        mMsgType = 3;
                    }
                    setRightButtonImageAndText(R.drawable.ic_screen_icon, "关闭");
                    break;
            }
            // Reloads from page 1 only when the picked type differs from the previous pick;
            // otherwise it only changes the label and closes.
            if (mLastMsgType != mMsgType) {
                mLastMsgType = mMsgType;
                mLastPage = 1;
                mItems.clear();
                getFieldListNew(Integer.toString(mLastPage));
            }

            // The popup closes after any option, whether or not a request was sent.
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
        }
    };

    //初始化定位
    private AMapLocationClient mlocationClient;

    /**
     * Registers mLocationListener and applies the options through setUpMap; no fix is requested
     * until onResume.
     */
    private void initMap() {
        //初始化client
        mlocationClient = new AMapLocationClient(this.getApplication());
        mlocationClient.setLocationListener(mLocationListener);
        setUpMap();
    }

    public AMapLocationClientOption mLocationOption = null;

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        // Asks for a single high-accuracy fix with address lookup and mock locations turned off.
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setNeedAddress(true);
        mLocationOption.setOnceLocation(true); //设置为单次定位
        mLocationOption.setMockEnable(false);

        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);
        mlocationClient.setLocationOption(mLocationOption);
    }

    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (location != null) {
                if (location.getErrorCode() == 0) {
                    //可在其中解析amapLocation获取相应内容。
                    mLongItude = location.getLongitude();//获取经度
                    mLatiude = location.getLatitude();//获取纬度
                }
            }
            // The page is requested even when the location is null or the fix failed. The
            // coordinates then keep their earlier values, or -1, which the request leaves out.
            getFieldListNew("" + mLastPage);
        }
    };

    /**
     * Requests one page and appends its records to mItems; a page-1 response replaces them. The
     * caller must set mLastPage to 1 when starting over. The "page" argument is sent as the
     * "current" string.
     */
    private void getFieldListNew(String page) {
        // A request for page 1 starts a new load; responses of earlier loads are dropped.
        if ("1".equals(page)) {
            mRequestGen++;
        }
        // Captured for the callbacks, which OkHttp runs later on a background thread.
        final int gen = mRequestGen;
        final String requestPage = page;
        try {
            JSONObject params = new JSONObject();
            JSONObject entity = new JSONObject();
            // current carries the page number; size 10 matches the divisor in getPageTotal.
            params.put("current", page);
            params.put("size", "10");
            params.put("sort", "asc");
            params.put("order", "name");

            // A name search sends only the name; the location and enabled filters are left out.
            if (mName != null) {
                entity.put("name", mName);
            } else {
                // Coordinates go in only when both are above zero, so the initial -1 values are
                // never sent.
                if (mLongItude > 0 && mLatiude > 0) {
                    entity.put("longitude", mLongItude);
                    entity.put("latitude", mLatiude);
                }
                // Type 1 adds no enabled key to the entity.
                if (mMsgType == 2) {
                    entity.put("enabled", true);
                } else if (mMsgType == 3) {
                    entity.put("enabled", false);
                }
            }
            params.put("entity", entity);
            // The token comes from the stored user, and the request body is params as JSON text.
            ServiceApi.getFieldList(User.get(FieldListActivity.this).getUserToken(), params.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Lets the next pull-up ask for the failed page again.
                            if (gen == mRequestGen && mLastPage > 1
                                    && requestPage.equals(Integer.toString(mLastPage))) {
                                mLastPage--;
                            }
                            Toast.makeText(getApplication(), R.string.add_device_request_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The body is parsed on the callback thread; a parse failure is only
                        // printed and leaves the list unchanged.
                        final JSONObject json = new JSONObject(response.body().string());
                        // Views and mItems may only be touched on the UI thread. When mItems is
                        // empty, the empty layout is shown in place of the list.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Drops the response when a newer page-1 request has started since
                                // this one was sent.
                                if (gen != mRequestGen) {
                                    return;
                                }
                                // A page-1 response replaces the list, so a reload shows no
                                // leftover rows even if mItems was not cleared first.
                                if ("1".equals(requestPage)) {
                                    mItems.clear();
                                }
                                // The page count is updated from every accepted response.
                                mToltal = getPageTotal(json.optInt("total"));
                                JSONArray array = json.optJSONArray("records");
                                // A missing or empty records array adds nothing; with mItems
                                // empty, the empty layout then appears.
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.optJSONObject(i);
                                        // The adapter only sees these records once setItems
                                        // copies mItems below.
                                        mItems.add(object);
                                    }
                                }
                                if (mItems.size() > 0) {
                                    mListViewRelativeLayout.setVisibility(View.VISIBLE);
                                    mEmptyLinearLayout.setVisibility(View.GONE);
                                } else {
                                    mListViewRelativeLayout.setVisibility(View.GONE);
                                    mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                }
                                mAdapter.setItems(mItems);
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
     * Ceiling division by the page size 10. For example, 25 is 2 remainder 5, so 3 pages; 20 gives
     * 2 pages; 0 gives 0 pages.
     */
    private int getPageTotal(int totalCount) {
        int pageTotal = 0;
        int tempTotal = totalCount / 10;
        if (totalCount % 10 > 0) {
            pageTotal = tempTotal + 1;
        } else {
            pageTotal = tempTotal;
        }
        return pageTotal;
    }

    /**
     * List adapter over a private copy of the records; setItems replaces that copy and redraws the
     * list.
     */
    class FieldAdapter extends BaseAdapter {

        private ArrayList<JSONObject> items = new ArrayList<>();

        public FieldAdapter() {

        }

        /**
         * The copy holds the same JSONObject instances as mItems, so a change to a record, such as
         * markType, shows in both lists.
         */
        public void setItems(ArrayList<JSONObject> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public JSONObject getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Each row is inflated once and then reused, with its views found through the
            // ViewHolder kept in the tag.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_field_list, null);
                holder = new ViewHolder();
                holder.nameTextView = (TextView) view.findViewById(R.id.nameTextView);
                holder.snTextView = (TextView) view.findViewById(R.id.snTextView);
                holder.timeTextView = (TextView) view.findViewById(R.id.timeTextView);
                holder.addressTextView = (TextView) view.findViewById(R.id.addressTextView);
                holder.editRelativeLayout = (RelativeLayout) view.findViewById(R.id.editRelativeLayout);
                holder.navRelativeLayout = (RelativeLayout) view.findViewById(R.id.navRelativeLayout);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            try {
                JSONObject item = this.items.get(i);
                holder.nameTextView.setText(item.optString("name"));
                // The contact line reads as name(mobile).
                holder.snTextView.setText(item.optString("contactname")+"(" + item.optString("contactmobile") + ")");
                holder.addressTextView.setText(item.optString("address"));
                // Each button carries its row's record in its tag, and the shared nav and edit
                // listeners read it back from there.
                holder.navRelativeLayout.setTag(item);
                holder.navRelativeLayout.setOnClickListener(mNavClickListener);
                holder.editRelativeLayout.setTag(item);
                holder.editRelativeLayout.setOnClickListener(mEditClickListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    private View.OnClickListener mNavClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                JSONObject item = (JSONObject) view.getTag();
                // markType is written into the stored record itself before the record goes to
                // MainUitl.showLocation.
                item.put("markType", "cabinet");
                // Navigation starts from the coordinates kept statically in InvestorNewMainActivity,
                // not from this screen's mLatiude/mLongItude.
                MainUitl.showLocation(FieldListActivity.this, item, InvestorNewMainActivity.mCurrentLatitude, InvestorNewMainActivity.mCurrentLongitude);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The record comes from the tag that getView set on this button.
                JSONObject item = (JSONObject) view.getTag();
                Intent intent = new Intent(FieldListActivity.this, FieldAddActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", item.toString());
                // false selects edit mode, and the record passed above fills the form.
                intent.putExtra("com.dortevex.EXTRA_ACTION_ADD", false);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Holds the views of one row so that reused rows skip repeated findViewById calls.
     */
    class ViewHolder {
        TextView nameTextView, snTextView, timeTextView, addressTextView;
        RelativeLayout editRelativeLayout, navRelativeLayout;
    }
}
