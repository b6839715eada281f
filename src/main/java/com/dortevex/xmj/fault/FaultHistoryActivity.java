/*
 * Lists the signed-in user's fault reports page by page in a pull-to-refresh list, opens a tapped
 * report in FaultDetailsActivity, and lets the user revoke a report that is still open. onResume
 * and a pull from the top clear mItems and reset mLastPage to 1 before getFaultList asks for page
 * 1. A pull from the bottom asks for the next page while mLastPage is below mToltal. Network
 * callbacks run off the main thread and post their list and view changes back with runOnUiThread.
 * mRequestSeq ties each answer to the page-1 request it belongs to, and a successful revoke
 * reloads from page 1.
 */
package com.dortevex.xmj.fault;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class FaultHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    /**
     * Formats creationtime, read as epoch milliseconds, in the device's default time zone; getView
     * uses it on the main thread.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Highest page requested so far, starting at 1; a pull from the bottom raises it and onFailure
     * lowers it again when that page fails.
     */
    private int mLastPage;
    /**
     * Page count from getPageTotal, written in onResponse on the OkHttp thread; starts at 0, so no
     * further pages are asked for until a response has set it.
     */
    private int mToltal;
    // Raised with every page-1 request, so answers to requests made before it are dropped.
    private int mRequestSeq;
    private LinearLayout mListViewLinearLayout;
    private RelativeLayout mEmptyLinearLayout;
    private PullToRefreshListView mListView;
    private MyProgressDialog mMyProgressDialog;

    /**
     * Backing list of mAdapter in display order; it is changed only on the main thread, directly
     * in UI callbacks or through runOnUiThread in network callbacks.
     */
    private List<JSONObject> mItems = new ArrayList<>();
    /**
     * Created with the activity on the main thread, so runnables posted to it by delayedDisDialog
     * run there too.
     */
    private Handler mHandler = new Handler();

    /**
     * Shared by every row's button area. It reads the row JSON that getView stored as the view's
     * tag, and for a status below 2 asks for confirmation before showing the progress dialog and
     * calling revokeFault with that row's faultid. Rows with status 2 or more ignore the tap.
     */
    private View.OnClickListener mReletiveClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                JSONObject json = (JSONObject)view.getTag();

                // Integer.valueOf throws for a missing or non-numeric status; the catch below logs
                // it and the tap does nothing.
                int status = Integer.valueOf(json.optString("status"));
                boolean bShow = status < 2 ? true : false;
                final String id = json.optString("faultid");

                if (bShow) {
                    new AlertDialog.Builder(FaultHistoryActivity.this)
                            .setTitle(R.string.fault_history_revoke_dialog_tip)
                            .setMessage(R.string.fault_history_revoke_dialog_msg)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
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
     * Reads straight from mItems; item ids are just the positions.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflated rows keep their child views in a ViewHolder tag, so recycled rows skip the
            // findViewById lookups.
            ViewHolder holder = null;

            if(convertView == null){
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_fault_history, null);

                holder.xmjImageView = convertView.findViewById(R.id.xmjImageView);
                holder.timeTextView = convertView.findViewById(R.id.timeTextView);
                holder.stateTextView = convertView.findViewById(R.id.stateTextView);
                holder.snTextView = convertView.findViewById(R.id.snTextView);
                holder.buttonTextView = convertView.findViewById(R.id.buttonTextView);
                holder.buttonRelativeLayout = convertView.findViewById(R.id.buttonRelativeLayout);
                // Saves the layout's own button text once per inflated row, so a closed row can
                // get it back after the recycled view showed the revoke label.
                holder.buttonTextView.setTag(holder.buttonTextView.getText());

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            JSONObject json = mItems.get(position);

            holder.snTextView.setText(json.optString("phoneholdersn"));

            // A status below 2 counts as open: apply icon, green state text and red revoke label;
            // 2 and above get the ok icon, red state text and green button text.
            int status = Integer.valueOf(json.optString("status"));
            boolean bShow = status < 2 ? true : false;

            holder.xmjImageView.setBackgroundResource(bShow ? R.drawable.ic_fault_xmj_apply_icon : R.drawable.ic_fault_xmj_ok_icon);

            // Maps status codes 1 to 11 to fixed state labels.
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

            holder.stateTextView.setTextColor(bShow ? 0xFF2EA83E : Color.RED);
            // Open rows show the revoke label. Closed rows get back the layout's text, kept as the
            // button text view's tag when the row was inflated.
            if (bShow) {
                holder.buttonTextView.setText(R.string.fault_history_revoke);
            } else {
                holder.buttonTextView.setText((CharSequence) holder.buttonTextView.getTag());
            }
            holder.buttonTextView.setTextColor(bShow ? Color.RED : 0xFF2EA83E);

            // optLong gives 0 when creationtime is missing, which formats as the epoch start in
            // local time.
            holder.timeTextView.setText(mFormat.format(json.optLong("creationtime")));
            // Binding the row JSON to the button area tells the single shared listener which fault
            // was tapped; the tag is replaced on each bind, so a recycled row carries its current
            // item.
            holder.buttonRelativeLayout.setTag(json);
            holder.buttonRelativeLayout.setOnClickListener(mReletiveClicklistener);

            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.fault_history_title);
        setContentView(R.layout.activity_fault_list);

        // onResume clears this entry and notifies the adapter before the first page request.
        mItems.add(new JSONObject());

        mListViewLinearLayout = findViewById(R.id.listLinearLayout);
        mEmptyLinearLayout = findViewById(R.id.emptyRelativeLayout);
        mListView = findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // 上下拉刷新
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // Starts with the bottom label; the pull event listener swaps it as the pull direction
        // changes.
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        // 上拉加载更多
                        if (mLastPage < mToltal) {
                            // Example: with 25 results mToltal is 3, so from page 1 two more pulls
                            // fetch pages 2 and 3, and a third pull only ends the refresh.
                            mLastPage++;
                            getFaultList(Integer.toString(mLastPage));
                        }

                        // The refresh indicator is closed after a fixed 2 seconds, whether or not
                        // the request has answered.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;

                    case PULL_FROM_START:
                        // Clearing first means page 1 is appended to an empty list; getFaultList
                        // also raises mRequestSeq, so an older page still in flight is dropped.
                        mLastPage = 1;
                        mItems.clear();
                        mAdapter.notifyDataSetChanged();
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
        // 按拉动方向切换提示文字
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {

                switch (refreshView.getCurrentMode()){
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;

                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate and on every return to this screen, such as back from the details
        // screen, so the list is reloaded from page 1 each time.
        mItems.clear();
        mAdapter.notifyDataSetChanged();

        mLastPage = 1;

        getFaultList("1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses a revoke progress dialog that may still be showing when the activity goes
        // away.
        disDialog();
    }

    /**
     * Replaces mMyProgressDialog with a new dialog; disDialog can only reach the newest one.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(FaultHistoryActivity.this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Does nothing until showDialog has set mMyProgressDialog.
     */
    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Does nothing until showDialog has set mMyProgressDialog.
     */
    private void setDialogImage(int resID) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resID);
        }
    }

    /**
     * Closes the progress dialog after one second through the main-thread handler.
     */
    private void delayedDisDialog() {

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * Exceptions from dismiss are logged and not thrown, so callers such as onDestroy and the
     * network callbacks carry on.
     */
    private void disDialog() {

        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requests one page of 10 for the current user and appends the result to mItems. Callers clear
     * mItems before asking for page 1. On a network failure a page advanced for this request is
     * given back and an empty list shows the empty layout. onResponse runs on an
     * OkHttp worker thread, so view changes are posted with runOnUiThread.
     */
    private void getFaultList(String page) {
        // Only page-1 requests start a new sequence; later pages share the current value, so they
        // are kept as long as no reload has started since.
        if ("1".equals(page)) {
            mRequestSeq++;
        }
        final int seq = mRequestSeq;
        Map<String, String> params = new HashMap<>();
        // The username is sent as contactmobile and, together with the token, selects whose faults
        // are listed.
        params.put("contactmobile", User.get(FaultHistoryActivity.this).getUsername());
        // The page size 10 matches the divisor in getPageTotal; the page count is only right while
        // both agree.
        params.put("limit", "10");
        params.put("page", page);
        params.put("token", User.get(FaultHistoryActivity.this).getUserToken());

        ServiceApi.getOrderFaultList(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The next pull-up requests the failed page again.
                        if (seq == mRequestSeq && mLastPage > 1 && page.equals(Integer.toString(mLastPage))) {
                            // The seq and page checks let only the newest request for the current
                            // page roll it back: mLastPage 3 with page "3" failing drops it to 2,
                            // while a stale failure or page 1 leaves it unchanged.
                            mLastPage--;
                        }
                        // An empty list after a failure shows the empty layout; rows that are
                        // already loaded stay visible.
                        if (mItems.isEmpty()) {
                            mEmptyLinearLayout.setVisibility(View.VISIBLE);
                            mListViewLinearLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A body that is not JSON throws into the catch below, which only logs it and
                    // leaves the list and views as they were.
                    JSONObject json = new JSONObject(response.body().string());
                    // Example: totalCount 25 gives 3 pages.
                    mToltal = getPageTotal(json.optInt("totalCount"));

                    JSONArray array = json.optJSONArray("result");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An answer that arrives after a newer page-1 request is dropped, so
                            // an old page cannot be appended to the reloaded list.
                            if (seq != mRequestSeq) {
                                return;
                            }
                            if (array != null && array.length() > 0) {

                                for (int i = 0; i < array.length(); i++) {
                                    mItems.add(array.optJSONObject(i));
                                }
                            }
                            // Visibility depends on all loaded rows, not just this page, so an
                            // empty later page keeps the list shown.
                            if (mItems.size() > 0) {
                                mEmptyLinearLayout.setVisibility(View.GONE);
                                mListViewLinearLayout.setVisibility(View.VISIBLE);
                            } else {
                                mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                mListViewLinearLayout.setVisibility(View.GONE);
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
     * Ceiling division by the page size 10: 25 gives 2 with remainder 5, so 3; 20 gives 2; 0 gives
     * 0, which stops any pull from the bottom from asking for a page.
     */
    private int getPageTotal(int commodityTotalCount) {
        int total = commodityTotalCount / 10;

        int mm = commodityTotalCount % 10;
        if (mm > 0) {
            total++;
        }
        return total;
    }

    /**
     * Posts the revoke for faultid; in every outcome the progress dialog is closed on the main
     * thread and a toast is shown.
     */
    private void revokeFault(String faultid) {

        Map<String, String> params = new HashMap<>();
        params.put("faultid", faultid);
        params.put("token", User.get(FaultHistoryActivity.this).getUserToken());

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
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    JSONObject json = new JSONObject(response.body().string());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();

                            // Code 200 reloads from page 1 so the row shows its new status; any
                            // other code shows the server's message.
                            if (json.optInt("code") == 200) {
                                mLastPage = 1;
                                mItems.clear();
                                mAdapter.notifyDataSetChanged();
                                getFaultList("1");

                                Toast.makeText(getApplication(), R.string.fault_history_revoke_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                catch (Exception e){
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

    /**
     * Passes the tapped row's JSON as a string extra to FaultDetailsActivity; a cast or lookup
     * error is logged and nothing opens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            JSONObject json = (JSONObject)parent.getAdapter().getItem(position);
            Intent intent = new Intent(FaultHistoryActivity.this, FaultDetailsActivity.class);
            intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", json.toString());
            startActivity(intent);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Child views of one inflated row, kept in that row's tag.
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
