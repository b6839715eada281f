/*
 * Shows a cabinet's position records, one row per record, in a pull-to-refresh list loaded ten at
 * a time from one of two backends, picked by MyApplication.IS_NEW_APP. onCreate takes the cabinet
 * serial from the launching intent. onResume and a pull from the top reload from page 1, while a
 * pull from the bottom asks for the next page. Each answer arrives on an OkHttp thread, sets the
 * page count, and hands its records to the UI thread, where they are appended to mItems and copied
 * into DetailAdapter. mLastPage, mToltal, mItems and mRequestSeq are shared between the pull
 * handlers, the callbacks and rollBackPage.
 */
package com.dortevex.xmj.cabinet;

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
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.TimeUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CabinetPositionActivity extends BaseActivity {
    private DetailAdapter mAdapter;
    private PullToRefreshListView mListView;
    /**
     * Serial sent as cabinetsn in both request shapes; null when the intent carries neither extra.
     */
    private String mSN;
    /**
     * Record passed in by the launching screen; read only in onCreate, to get the serial.
     */
    private JSONObject mDeviceJson;
    /**
     * Every record loaded since the last page-1 load, in page order; cleared and appended only on
     * the UI thread.
     */
    private ArrayList<JSONObject> mItems = new ArrayList<>();
    /**
     * Highest page asked for so far: set to 1 on each reload, raised by a pull from the bottom and
     * lowered by rollBackPage.
     */
    private int mLastPage;
    /**
     * Number of ten-record pages from the last answer, worked out by getPageTotal; 0 until an
     * answer arrives, so a bottom pull before that asks for nothing.
     */
    private int mToltal;
    // Raised with every page-1 request, so answers to requests made before it are dropped.
    private int mRequestSeq;
    /**
     * Turns the old backend's creationtime, read as milliseconds, into local date and time text.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cabinet_position);
        setToolBarTitle("仓位记录");

        mAdapter = new DetailAdapter();
        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);

        // BOTH lets the list be pulled from either end; the listener below tells the two apart by
        // getCurrentMode.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {

                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:

                        // Only asks for a page that exists. With mToltal 3, two pulls take
                        // mLastPage from 1 to 2 and then 3; a third pull loads nothing but still
                        // closes the spinner below.
                        if (mLastPage < mToltal) {
                            mLastPage += 1;
                            if(MyApplication.IS_NEW_APP){
                                getCabinetPositionListNew(Integer.toString(mLastPage));
                            }else{
                                getCabinetPositionList(Integer.toString(mLastPage));
                            }
                        }

                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Closes the spinner two seconds after the pull, whether or not a
                                // request was sent or has answered; the Handler is made on the UI
                                // thread, so this runs there.
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;

                    case PULL_FROM_START:
                        // Resets to page 1 and empties mItems before asking, so the first answer
                        // rebuilds the list instead of appending to old rows.
                        mLastPage = 1;
                        mItems.clear();
                        if(MyApplication.IS_NEW_APP){
                            getCabinetPositionListNew("1");
                        }else{
                            getCabinetPositionList("1");
                        }

                        (new Handler()).postDelayed(new Runnable() {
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
            public void onPullEvent(final PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
                                    PullToRefreshBase.Mode direction) {
                // Swaps the label as soon as the pull direction is known, so each end shows its
                // own prompt; the label set first is the bottom one.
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
            // Three sources for the serial, tried in order: a JSON record, a bare serial, or none.
            // A JSON parse error is printed and leaves mSN as it was, which is null on a fresh
            // start.
            if (getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO")) {
                mDeviceJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
                if(MyApplication.IS_NEW_APP){
                    // The new backend nests the serial under "panelequipment" (a place's device);
                    // a row of the cabinet list has it flat.
                    mSN = mDeviceJson.has("panelequipment") ? mDeviceJson.optJSONObject("panelequipment").optString("sn")
                            : mDeviceJson.optString("panelequipmentsn");
                }else{
                    // The old backend's record keeps the serial under sn.
                    mSN = mDeviceJson.optString("sn");
                }
            } else if (getIntent().hasExtra("com.dortevex.EXTRA_ID")) {
                mSN = getIntent().getStringExtra("com.dortevex.EXTRA_ID");
            } else {
                mSN = null;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from page 1 on every return to the screen, including right after onCreate, which
        // itself sends no request.
        mItems.clear();
        mLastPage = 1;
        if(MyApplication.IS_NEW_APP){
            getCabinetPositionListNew(Integer.toString(mLastPage));
        }else{
            getCabinetPositionList(mLastPage + "");
        }
    }


    /**
     * Requests one ten-record page from the old backend as form parameters, with the user's id and
     * token and a fixed controllertype. Only page-1 requests start a new sequence. Later pages
     * share the sequence of the load they extend, so they are also dropped once a newer reload
     * begins.
     */
    private void getCabinetPositionList(final String lastPage) {
        if ("1".equals(lastPage)) {
            mRequestSeq++;
        }
        final int seq = mRequestSeq;
        Map<String, String> params = new HashMap<>();
        params.put("limit", "10");
        params.put("page", lastPage);
        params.put("cabinetsn", mSN);
        params.put("controllertype", "REPAIRMAN");

        params.put("controlleruserid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());

        ServiceApi.getCabinetPositionList(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure leaves the list as it is and lets rollBackPage undo the page
                // step.
                rollBackPage(lastPage, seq);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A body that is not JSON throws here and is only printed; mItems and
                    // mLastPage stay as they were.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // Runs on the OkHttp callback thread. Records are appended to mItems on the UI
                    // thread, where the adapter gets its copy.
                    mToltal = getPageTotal(jsonObject.optInt("totalCount"));
                    final JSONArray array = jsonObject.optJSONArray("result");
                    // An empty or missing result skips the UI step entirely, so the adapter keeps
                    // showing what it had.
                    if (array != null && array.length() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Compared on the UI thread, where mRequestSeq is also raised, so
                                // a reload between the request and this point makes the check
                                // fail.
                                if (seq != mRequestSeq) {
                                    return;
                                }
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject1 = array.optJSONObject(i);
                                    mItems.add(jsonObject1);
                                }
                                mAdapter.setItems(mItems);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Same paging as getCabinetPositionList, but for the new backend and sent as a JSON body: size
     * and current for the page, newest creationdate first, and the serial inside entity.
     */
    private void getCabinetPositionListNew(final String lastPage){
        if ("1".equals(lastPage)) {
            mRequestSeq++;
        }
        final int seq = mRequestSeq;
        try{
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObject2 = new JSONObject();

            jsonObject.put("size", "10");
            jsonObject.put("current", lastPage);
            jsonObject.put("order", "creationdate");
            jsonObject.put("sort", "desc");
            // entity is attached before it is filled; org.json keeps the object itself, so the
            // cabinetsn put below still appears in the text made by toString. A null mSN is not
            // stored by put, which leaves entity empty.
            jsonObject.put("entity", jsonObject2);

            jsonObject2.put("cabinetsn", mSN);

            ServiceApi.getCabinetPositionListNew(User.get(this).getUserToken(), jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    rollBackPage(lastPage, seq);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // total and records are this backend's names for totalCount and result.
                        mToltal = getPageTotal(jsonObject.optInt("total"));
                        final JSONArray array = jsonObject.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (seq != mRequestSeq) {
                                    return;
                                }
                                // Unlike the old path, the adapter is refreshed even when records
                                // is empty, so a reload that finds nothing clears the rows on
                                // screen.
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject jsonObject1 = array.optJSONObject(i);
                                        mItems.add(jsonObject1);
                                    }
                                }
                                mAdapter.setItems(mItems);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e){
            // Errors thrown before the callback is registered are printed, and nothing else
            // changes.
            e.printStackTrace();
        }
    }

    /**
     * Steps mLastPage back when the request for that page failed, so the next pull asks again.
     */
    private void rollBackPage(final String lastPage, final int seq) {
        // Both checks run on the UI thread. The seq check ignores failures from an earlier load,
        // and the page check ignores a failure once mLastPage has moved on. Example: page 3 fails
        // while mLastPage is 3, so it goes back to 2 and the next bottom pull asks for 3 again; if
        // a pull has already raised it to 4, it stays 4.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (seq == mRequestSeq && Integer.toString(mLastPage).equals(lastPage)) {
                    mLastPage -= 1;
                }
            }
        });
    }

    /**
     * Rounds up to whole pages of ten, matching the limit and size sent: 25 records gives 25/10 =
     * 2 with 5 left over, so 3 pages; 20 gives 2; 0 gives 0.
     */
    private int getPageTotal(int allTotal) {
        int pageTotal = allTotal / 10;
        if (allTotal % 10 > 0) pageTotal++;
        return pageTotal;
    }

    /**
     * Holds its own list, replaced only through setItems, so rows change only when a callback
     * hands over mItems on the UI thread.
     */
    class DetailAdapter extends BaseAdapter {
        private ArrayList<JSONObject> items = new ArrayList<>();

        public void setItems(ArrayList<JSONObject> items) {

            // Copies the caller's list rather than keeping it; clearing first means a shorter list
            // after a reload drops the old extra rows.
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public JSONObject getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Position doubles as the id, so ids do not stay with a record across reloads.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View view;
            // Inflates a row and caches its views in a ViewHolder only when there is no view to
            // recycle; a recycled view brings its holder along through the tag.
            if (convertView == null) {
                // Inflated with no parent, so the layout params on the XML root are not applied.
                view = getLayoutInflater().inflate(R.layout.item_cabinet_position, null);
                holder = new ViewHolder();
                holder.timeTextView = (TextView) view.findViewById(R.id.timeTextView);
                holder.batImageView = (ImageView) view.findViewById(R.id.batImageView);
                holder.batTextView = (TextView) view.findViewById(R.id.batTextView);
                holder.nameTextView = (TextView) view.findViewById(R.id.nameTextView);

                holder.userRelativeLayout = (RelativeLayout) view.findViewById(R.id.userRelativeLayout);
                holder.userTextView = (TextView) view.findViewById(R.id.userTextView);
                holder.snTextView = (TextView) view.findViewById(R.id.snTextView);
                holder.typeTextView = (TextView) view.findViewById(R.id.typeTextView);

                holder.statusTextView = (TextView) view.findViewById(R.id.statusTextView);
                holder.numTextView = (TextView) view.findViewById(R.id.numTextView);
                holder.cabinetNameTextView = (TextView) view.findViewById(R.id.cabinetNameTextView);
                holder.cabinetSnTextView = (TextView) view.findViewById(R.id.cabinetSnTextView);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Any exception, such as a missing or non-numeric type, socketstatus or socketsn,
            // stops filling the row at that field; fields after it keep what this view showed
            // before.
            try {
                JSONObject jsonObject = items.get(position);

                // The two backends name the same facts differently, such as creationdate text
                // versus creationtime milliseconds, or batterypower versus phoneholderpower; each
                // branch reads its own names.
                if (MyApplication.IS_NEW_APP) {
                    holder.timeTextView.setText(TimeUtil.dealDateFormat(jsonObject.optString("creationdate")));
                    int batValue = jsonObject.optInt("batterypower");
                    // The same number sets the battery picture's level and is printed beside it;
                    // optInt gives 0 when the field is absent.
                    holder.batImageView.setImageLevel(batValue);
                    holder.batTextView.setText("" + batValue);
                    // A name counts only if it is neither JSON null nor the text null in any case;
                    // without one, the row shows 暂无 and 未知 whatever controllertype holds.
                    if (!jsonObject.isNull("controlleruserid") && !jsonObject.optString("controlleruserid").equalsIgnoreCase("null")) {
                        holder.nameTextView.setText(jsonObject.optString("controlleruserid"));
                        if (!jsonObject.isNull("controllertype") && !jsonObject.optString("controllertype").equalsIgnoreCase("null")) {
                            // The three staff roles share the test background and each gets its
                            // own label; any other type is shown as 普通用户 on the normal background,
                            // and a missing type as 未知.
                            if (jsonObject.optString("controllertype").equalsIgnoreCase("TESTER") || jsonObject.optString("controllertype").equalsIgnoreCase("REPAIRMAN") || jsonObject.optString("controllertype").equalsIgnoreCase("DISPATCHER")) {
                                holder.userRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_test_bg);
                                if (jsonObject.optString("controllertype").equalsIgnoreCase("TESTER")) {
                                    holder.userTextView.setText("测试员");
                                } else if (jsonObject.optString("controllertype").equalsIgnoreCase("REPAIRMAN")) {
                                    holder.userTextView.setText("维修员");
                                } else if (jsonObject.optString("controllertype").equalsIgnoreCase("DISPATCHER")) {
                                    holder.userTextView.setText("调度员");
                                }
                            } else {
                                holder.userTextView.setText("普通用户");
                                holder.userRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_normel_bg);
                            }
                        } else {
                            holder.userTextView.setText("未知");
                            holder.userRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_test_bg);
                        }
                    } else {
                        holder.nameTextView.setText("暂无");
                        holder.userTextView.setText("未知");
                        holder.userRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_test_bg);
                    }
                    if (!jsonObject.isNull("articleequipmentsn") && !jsonObject.optString("articleequipmentsn").equalsIgnoreCase("null")) {
                        holder.snTextView.setText(jsonObject.optString("articleequipmentsn"));
                    } else {
                        holder.snTextView.setText("暂无");
                    }
                    // 0 means automatic (自动); any other number means manual (手动).
                    if (Integer.valueOf(jsonObject.optString("type")) == 0) {
                        holder.typeTextView.setText("自动");
                    } else {
                        holder.typeTextView.setText("手动");
                    }

                    // This table has 4 as read timeout, so motor fault, unlock failure and MCU
                    // busy sit at 5 to 7, one above the old backend's table below. 0 and 1 both
                    // read as normal, and anything past 7 reads as unknown.
                    int status = Integer.valueOf(jsonObject.optString("socketstatus"));
                    if (status == 0 || status == 1) {
                        holder.statusTextView.setText("正常");
                    } else if (status == 2) {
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
                    // Parsed and printed again as a number, so text such as 03 shows as 3.
                    holder.numTextView.setText("" + Integer.valueOf(jsonObject.optString("socketsn")));
                    holder.cabinetSnTextView.setText(jsonObject.optString("panelequipmentsn"));

                } else {//old
                    // creationtime is in milliseconds; optLong gives 0 when the field is absent,
                    // which formats as the epoch in local time.
                    holder.timeTextView.setText(mFormat.format(jsonObject.optLong("creationtime")));
                    int batValue = jsonObject.optInt("phoneholderpower");
                    holder.batImageView.setImageLevel(batValue);
                    holder.batTextView.setText("" + batValue);
                    // Same name and role rules as the new branch, keyed on controllername instead
                    // of controlleruserid.
                    if (!jsonObject.isNull("controllername") && !jsonObject.optString("controllername").equalsIgnoreCase("null")) {
                        holder.nameTextView.setText(jsonObject.optString("controllername"));
                        if (!jsonObject.isNull("controllertype") && !jsonObject.optString("controllertype").equalsIgnoreCase("null")) {
                            if (jsonObject.optString("controllertype").equalsIgnoreCase("TESTER") || jsonObject.optString("controllertype").equalsIgnoreCase("REPAIRMAN") || jsonObject.optString("controllertype").equalsIgnoreCase("DISPATCHER")) {
                                holder.userRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_test_bg);
                                if (jsonObject.optString("controllertype").equalsIgnoreCase("TESTER")) {
                                    holder.userTextView.setText("测试员");
                                } else if (jsonObject.optString("controllertype").equalsIgnoreCase("REPAIRMAN")) {
                                    holder.userTextView.setText("维修员");
                                } else if (jsonObject.optString("controllertype").equalsIgnoreCase("DISPATCHER")) {
                                    holder.userTextView.setText("调度员");
                                }
                            } else {
                                holder.userTextView.setText("普通用户");
                                holder.userRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_normel_bg);
                            }
                        } else {
                            holder.userTextView.setText("未知");
                            holder.userRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_test_bg);
                        }
                    } else {
                        holder.nameTextView.setText("暂无");
                        holder.userTextView.setText("未知");
                        holder.userRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_cabinet_position_test_bg);
                    }

                    if (!jsonObject.isNull("phoneholdersn") && !jsonObject.optString("phoneholdersn").equalsIgnoreCase("null")) {
                        holder.snTextView.setText(jsonObject.optString("phoneholdersn"));
                    } else {
                        holder.snTextView.setText("暂无");
                    }

                    if (Integer.valueOf(jsonObject.optString("type")) == 0) {
                        holder.typeTextView.setText("自动");
                    } else {
                        holder.typeTextView.setText("手动");
                    }

                    // In the old table, 4 to 6 are motor fault, unlock failure and MCU busy, and 7
                    // or above reads as unknown.
                    int status = Integer.valueOf(jsonObject.optString("status"));
                    if (status == 0 || status == 1) {
                        holder.statusTextView.setText("正常");
                    } else if (status == 2) {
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
                    // portsn fills the same number field that socketsn fills for the new backend,
                    // shown the same way.
                    holder.numTextView.setText("" + Integer.valueOf(jsonObject.optString("portsn")));
                    holder.cabinetSnTextView.setText(jsonObject.optString("cabinetsn"));
                    holder.cabinetNameTextView.setText(jsonObject.optString("cabinetnickname"));

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * One per inflated row, stored as its tag so that recycled rows skip the findViewById lookups.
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
}
