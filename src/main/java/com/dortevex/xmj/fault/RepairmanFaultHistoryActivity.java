/*
 * Shows a repairman's repair-order history in a pull-to-refresh list, loaded ten records per page
 * from ServiceApi. onResume and a pull from the top clear mItems and fetch page 1, and a pull from
 * the bottom fetches the next page while mLastPage is below mToltal. OkHttp callbacks run off the
 * main thread, so results are applied on the UI thread, where mRequestSeq discards answers from an
 * earlier reload. Records are appended to mItems, which backs mAdapter, and the list layout or the
 * empty layout is shown depending on whether any rows exist. An unresolved row's button asks for
 * confirmation, revokes the order behind a progress dialog and then reloads page 1; tapping a row
 * opens the details screen with that record's JSON.
 */
package com.dortevex.xmj.fault;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairmanFaultHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    /**
     * Formats each row's millisecond "creationtime" value, and is used only from getView on the UI
     * thread.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private PullToRefreshListView mListView;
    /**
     * Backing store for mAdapter: each element is one object from the server's "result" array,
     * appended page by page and cleared on every reload.
     */
    private List<JSONObject> mItems = new ArrayList<>();

    /**
     * Last page requested, counted from 1; pull-up advances it and onFailure rolls it back when
     * that page fails.
     */
    private int mLastPage;
    /**
     * Page count computed by getPageTotal from "totalCount"; pull-up stops requesting once
     * mLastPage reaches it. It is written on the OkHttp callback thread.
     */
    private int mToltal;
    // Raised with every page-1 request, so answers to requests made before it are dropped.
    private int mRequestSeq;

    private MyProgressDialog mMyProgressDialog;

    /**
     * Created on the main thread with the activity, so delayedDisDialog's runnable runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler();

    private LinearLayout mListViewLinearLayout;
    private RelativeLayout mEmptyLinearLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolBarTitle(R.string.fault_history_title);
        setContentView(R.layout.activity_fault_list);
        // onResume runs after onCreate and clears mItems before its first fetch, so this entry is
        // gone before any server data is shown.
        mItems.add(new JSONObject());
        mListViewLinearLayout = (LinearLayout) findViewById(R.id.listLinearLayout);
        mEmptyLinearLayout = (RelativeLayout) findViewById(R.id.emptyRelativeLayout);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // BOTH enables a pull from the top, which reloads, and a pull from the bottom, which loads
        // the next page; the listener below branches on which one fired.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // The refresh indicator is closed by a fixed 2-second timer rather than by the
                // request's callback, so it closes even when the request fails or no request is
                // sent.
                switch (refreshView.getCurrentMode()){

                    case PULL_FROM_START:
                        // Resetting, clearing and notifying come before getFaultList("1"), so old
                        // rows vanish at once and the page-1 request raises mRequestSeq, making
                        // any in-flight response be ignored.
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

                    case PULL_FROM_END:
                        // Example: totalCount 25 gives mToltal 3, so two pulls fetch pages 2 and 3
                        // and later pulls only close the indicator; with mToltal 0 no request is
                        // sent.
                        if(mLastPage < mToltal){
                            mLastPage++;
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
            public void onPullEvent(
                    PullToRefreshBase<ListView> refreshView,
                    PullToRefreshBase.State state, PullToRefreshBase.Mode mode) {

                // The label is swapped per direction as a pull starts, so the header and footer
                // show different texts.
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
        // Each resume reloads from page 1, which picks up changes made on other screens. This is
        // also the first fetch, because onCreate only sets up the list.
        mItems.clear();
        mAdapter.notifyDataSetChanged();
        mLastPage = 1;
        getFaultList("1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog that is still showing when the activity is destroyed in the
        // middle of a revoke.
        disDialog();
    }

    private void showDialog(String msg){
        // Replaces the previous reference, so disDialog can only close the most recently shown
        // dialog.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogMsg(String msg){
        // Does nothing when no dialog has been shown.
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessage(msg);
        }
    }

    private void setDialogImage(int picId){
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(picId);
        }
    }

    private void delayedDisDialog(){
        // Dismisses after one second on the main-thread handler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    private void disDialog(){
        // Dismissal is wrapped so that a failure, such as the dialog's window already being gone,
        // is logged instead of thrown.
        try{
            if(mMyProgressDialog != null){
                mMyProgressDialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * 请求维修历史
     */
    private void getFaultList(String page) {
        // Only a page-1 request starts a new cycle. Later pages reuse the current number and are
        // accepted as long as no reload has happened since.
        if("1".equals(page)){
            mRequestSeq++;
        }
        final int seq = mRequestSeq;

        Map<String,String> params = new HashMap<>();
        params.put("maintaineruserid", User.get(this).getUserId());
        // Must match the divisor 10 in getPageTotal, or the page count will not fit the pages
        // returned.
        params.put("limit", "10");
        params.put("page", page);
        params.put("token", User.get(this).getUserToken());

        ServiceApi.getRepairmanHistory(params, new okhttp3.Callback(){

            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure runs on the OkHttp thread, so the rollback is posted to the UI thread,
                // where mLastPage is otherwise changed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The next pull-up requests the failed page again.
                        if(seq == mRequestSeq && mLastPage > 1 && page.equals(Integer.toString(mLastPage))){
                            // Example: page 3 failing while mLastPage is 3 and the cycle is
                            // current sets it to 2. A failed page 1 is never rolled back.
                            mLastPage--;
                        }
                    }
                });
                // Only re-evaluates empty versus list visibility from whatever mItems already
                // holds.
                refreshListState();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {

                    // The body is read and parsed on the callback thread. A parse error goes to
                    // the catch, which leaves mItems unchanged.
                    JSONObject jsonObject = new JSONObject(response.body().string());

                    // A missing "totalCount" gives 0 and so mToltal 0, which blocks further
                    // pull-up requests.
                    mToltal = getPageTotal(jsonObject.optInt("totalCount"));

                    JSONArray jsonArray = jsonObject.optJSONArray("result");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops pages from an earlier reload, so a cleared list is not
                            // refilled with old results.
                            if(seq != mRequestSeq){
                                return;
                            }
                            if(jsonArray != null && jsonArray.length() > 0){
                                for(int i = 0; i < jsonArray.length(); i++){
                                    mItems.add(jsonArray.optJSONObject(i));
                                }
                            }
                            // The empty layout appears only when no rows at all are loaded, not
                            // when just this page came back empty.
                            if(mItems.size() > 0){
                                mEmptyLinearLayout.setVisibility(View.GONE);
                                mListViewLinearLayout.setVisibility(View.VISIBLE);
                            }else{
                                mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                mListViewLinearLayout.setVisibility(View.GONE);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                    refreshListState();
                }

            }
        });

    }

    private void refreshListState(){
        // Same visibility toggle as in onResponse but without adding data. It is posted because
        // its callers run on the OkHttp thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mItems.size() > 0){
                    mEmptyLinearLayout.setVisibility(View.GONE);
                    mListViewLinearLayout.setVisibility(View.VISIBLE);
                }else{
                    mEmptyLinearLayout.setVisibility(View.VISIBLE);
                    mListViewLinearLayout.setVisibility(View.GONE);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 根据 总数量计算分页
     */
    private int getPageTotal(int pageSize){

        // Rounds up when dividing by 10: 25 gives 2 with remainder 5, so 3; 20 gives exactly 2; 0
        // gives 0. The parameter holds the total record count.
        int ceil = pageSize / 10;
        ceil = pageSize % 10 > 0?ceil + 1:ceil;

        return ceil;
    }


    /**
     * 撤回报修
     * @param id  工单id
     */
    private void revokeFault(String id){

        Map<String, String> params = new HashMap<>();
        // The order is identified by "maintainid", and the user only by the token.
        params.put("maintainid", id);
        params.put("token",User.get(this).getUserToken());

        ServiceApi.calanceRepairmanFault(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Closes the dialog opened by the confirm button before the network-error
                        // toast is shown.
                        disDialog();
                        Toast.makeText(getApplication(), R.string.fault_history_revoke_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try{

                    final JSONObject json = new JSONObject(response.body().string());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            disDialog();
                            // Success is judged by "code" 200 in the JSON body. Any other code
                            // shows the server's "message" text.
                            if(json.optInt("code") == 200){
                                // Reloads from page 1 so the revoked order's new state is fetched
                                // and shown.
                                mLastPage = 1;
                                mItems.clear();
                                mAdapter.notifyDataSetChanged();
                                getFaultList("1");
                                Toast.makeText(getApplication(), R.string.fault_history_revoke_success, Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A body that cannot be parsed still closes the dialog, so it does not
                            // stay on screen.
                            disDialog();
                            Toast.makeText(getApplication(), R.string.fault_history_revoke_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }

    private View.OnClickListener mReletiveClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {

                // The tag is the row's JSONObject, set in getView; a null tag or a failed cast is
                // caught below.
                JSONObject jsonObject = (JSONObject) v.getTag();

                // Only "dealprocess" 1 counts as resolved. Any other value, including a missing
                // one, allows revoking, and a resolved row's button does nothing.
                final int fixed = jsonObject.optInt("dealprocess") == 1?1:0;
                final String id = jsonObject.optString("maintainid");

                if(fixed == 0){
                    new AlertDialog.Builder(RepairmanFaultHistoryActivity.this).setTitle(R.string.fault_history_revoke_dialog_tip).setMessage(R.string.fault_history_revoke_dialog_msg).setPositiveButton
                        (android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is shown before the request, and each revokeFault
                                // callback path calls disDialog.
                                showDialog(getString(R.string.fault_history_revoke_tip));
                                revokeFault(id);
                            }

                        }).setNegativeButton(android.R.string.cancel, null).show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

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
            // Uses the position as the id, so ids are stable only until mItems is cleared.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if(convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_fault_history, null);
                holder.xmjImageView = (ImageView) convertView.findViewById(R.id.xmjImageView);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
                holder.stateTextView = (TextView) convertView.findViewById(R.id.stateTextView);
                holder.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
                holder.buttonTextView = (TextView) convertView.findViewById(R.id.buttonTextView);
                // The layout's own button text is saved in the tag when the row is first built. A
                // recycled row that showed the revoke text can then be restored for a resolved
                // item.
                holder.buttonTextView.setTag(holder.buttonTextView.getText());
                holder.buttonRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.buttonRelativeLayout);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject jsonObject = mItems.get(position);

            holder.snTextView.setText(jsonObject.optString("sn"));

            // Uses the same resolved rule as mReletiveClicklistener, so the label and the click
            // behaviour agree.
            boolean state = jsonObject.optInt("dealprocess") == 1;

            holder.xmjImageView.setBackgroundResource(state?R.drawable.ic_fault_xmj_ok_icon:R.drawable.ic_fault_xmj_apply_icon);
            holder.stateTextView.setText(state?"已解决":"未解决");
            // ARGB colours: green for resolved, red for unresolved.
            holder.stateTextView.setTextColor(state?0xFF2EA83E:0xFFFF0000);

            if(!state){
                holder.buttonTextView.setText(R.string.fault_history_revoke);
            }else{
                holder.buttonTextView.setText((CharSequence) holder.buttonTextView.getTag());
            }

            holder.buttonTextView.setTextColor(state?0xFF2EA83E:0xFFFF0000);
            // Formats epoch milliseconds in the device's time zone; a missing value gives 0, which
            // prints the epoch start.
            holder.timeTextView.setText(mFormat.format(jsonObject.optLong("creationtime")));
            // Rebound on every call, because recycled views may still carry another record.
            holder.buttonRelativeLayout.setTag(jsonObject);
            holder.buttonRelativeLayout.setOnClickListener(mReletiveClicklistener);

            return convertView;
        }

    };


    /**
     * Caches one inflated row's child views so findViewById runs only once per row; it is stored
     * as the row's tag.
     */
    class ViewHolder{

        ImageView xmjImageView;

        TextView timeTextView;

        TextView stateTextView;

        TextView snTextView;

        TextView buttonTextView;

        RelativeLayout buttonRelativeLayout;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try{

            // Reading the record through the clicked parent's adapter keeps the position
            // consistent with any header views the list adds.
            JSONObject order = (JSONObject) parent.getAdapter().getItem(position);

            // The details screen receives the whole record as a JSON string extra.
            Intent intent = new Intent(this,RepairmanFaultDetailsActivity.class);
            // 传入订单信息
            intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", order.toString());
            startActivity(intent);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

}
