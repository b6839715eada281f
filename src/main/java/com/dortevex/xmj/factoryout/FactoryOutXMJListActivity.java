/*
 * Loads from the server the devices assigned to one order, ten per page, into a pull-to-refresh
 * list, and lets a row's delete area cancel that assignment. onResume, a pull from the top and a
 * successful cancel each clear the rows, reset to page 1 and bump mListGeneration before
 * requesting; a pull from the bottom requests the next page while pages remain. Responses are
 * parsed on the OkHttp callback thread and applied on the UI thread, where rows from a superseded
 * generation are dropped. A cancel goes through a confirm dialog, then a progress dialog, then the
 * request, then a reload or an error toast.
 */
package com.dortevex.xmj.factoryout;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FactoryOutXMJListActivity extends BaseActivity{

    private PullToRefreshListView mListView;
    /**
     * Despite its name this is a LinearLayout; it is shown when there are rows and swapped with
     * mOrderNoLinearLayout, the empty-state view, when there are none.
     */
    private LinearLayout mListViewRelativeLayout;
    private LinearLayout mOrderNoLinearLayout;

    /**
     * Rows gathered across all loaded pages; changed only on the UI thread, by the resets and by
     * the response handler in getOrderList.
     */
    private ArrayList<JSONObject> mOrderList = new ArrayList<>();
    private OderAdapter mAdapter;

    private MsgTipDialog mMsgTipDialog;

    private MyProgressDialog mMyProgressDialog;

    /**
     * Formats each row's modificationtime, read as a millisecond timestamp; a missing value reads
     * as 0 and so shows the epoch.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm");

    /**
     * mToltal is the page count from getPageTotal and mLastPage the last page requested; with 23
     * rows mToltal is 3, so after page 3 a pull from the bottom requests nothing.
     */
    private int mToltal, mLastPage;

    /**
     * Read once from the launching intent and sent with both the list request and the cancel
     * request.
     */
    private String mInvestorderid;

    /**
     * Bumped whenever the list is reset; responses from requests made before the reset are dropped.
     */
    private int mListGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_out_xmj_list);

        setToolBarTitle("已分配小魔夹");

        mAdapter = new OderAdapter();

        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListViewRelativeLayout = (LinearLayout) findViewById(R.id.listViewRelativeLayout);
        mOrderNoLinearLayout = (LinearLayout) findViewById(R.id.orderNoLinearLayout);

        mListView.setAdapter(mAdapter);
        // BOTH allows a pull from the top (reload) and a pull from the bottom (next page).
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView
                .setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END: // 上拉加载
                        if (mLastPage < mToltal) {
                            mLastPage++;
                            getOrderList(Integer.toString(mLastPage));
                        }
                        // The pull indicator is hidden on a fixed two-second timer, whether or not
                        // a page was requested or its response has arrived.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_START: // 下拉刷新
                        // Clearing the rows and bumping the generation before the request means
                        // any response still on its way for an older page is ignored instead of
                        // being appended to the fresh list.
                        mLastPage = 1;
                        mOrderList.clear();
                        mListGeneration++;
                        getOrderList("1");
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                }
            }
        });
        mListView
                .setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
                    @Override
                    public void onPullEvent(
                            PullToRefreshBase<ListView> refreshView,
                            PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {

                        // The label follows the direction of the current pull, so a pull from the
                        // bottom shows its own text.
                        switch (refreshView.getCurrentMode()) {
                            case PULL_FROM_END:
                                mListView
                                        .setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                                break;
                            case PULL_FROM_START:
                                mListView
                                        .setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                                break;
                        }
                    }
                });

        try {
            mInvestorderid = getIntent().getStringExtra("com.dortevex.EXTRA_ID");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs after onCreate, so this is the first load, and returning to the
        // screen always reloads from page 1.
        mOrderList.clear();
        mLastPage = 1;
        mListGeneration++;

        getOrderList("1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both dialogs are dismissed so none stays attached to the window of a destroyed activity.
        disDialog();

        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()){
            mMsgTipDialog.dismiss();
        }
    }

    private void showDialog(String msg){
        // Each call makes a new dialog and overwrites the field, so disDialog can dismiss only the
        // most recent one.
        mMyProgressDialog = MyProgressDialog.show(FactoryOutXMJListActivity.this);
        mMyProgressDialog.setMessage(msg);
    }

    private void disDialog(){
        if (mMyProgressDialog != null){
            mMyProgressDialog.dismiss();
        }
    }
    class OderAdapter extends BaseAdapter {

        /**
         * Adapter keeps its own copy: mOrderList is only changed on the UI thread, and this list
         * only changes inside setItems.
         */
        private ArrayList<JSONObject> items = new ArrayList<>();

        /**
         * Called with mOrderList after each accepted response; clear then addAll replaces the
         * whole contents before the list view is told to redraw.
         */
        public void setItems(ArrayList<JSONObject> items) {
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
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A new row is inflated and its views looked up once; a recycled row gets its holder
            // back from its tag.
            if (view == null) {
                view = FactoryOutXMJListActivity.this.getLayoutInflater().inflate(R.layout.item_factory_out_xmj_list, null);
                holder = new ViewHolder();
                holder.snTextView = (TextView) view.findViewById(R.id.snTextView);
                holder.macTextView = (TextView) view.findViewById(R.id.macTextView);
                holder.timeTextView = (TextView) view.findViewById(R.id.timeTextView);
                holder.deleteRelativeLayout = (RelativeLayout) view.findViewById(R.id.deleteRelativeLayout);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            try {
                JSONObject object = items.get(i);
                holder.snTextView.setText(object.optString("phoneholdersn"));
                holder.macTextView.setText(object.optString("phoneholdermac").toUpperCase());
                holder.timeTextView.setText(mFormat.format(object.optLong("modificationtime")));

                // The row's object goes on the delete area as its tag on every bind, because
                // recycled views move between positions; the shared mDeleteClick reads it back
                // from there.
                holder.deleteRelativeLayout.setTag(object);
                holder.deleteRelativeLayout.setOnClickListener(mDeleteClick);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

    }

    /**
     * One listener serves all rows; it finds its row from the view's tag and asks for confirmation
     * before any request.
     */
    private View.OnClickListener mDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                JSONObject object = (JSONObject) view.getTag();
                String sn = object.optString("phoneholdersn");
                showOutMsgDialog(sn);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    private void showOutMsgDialog(final String sn) {
        mMsgTipDialog = new MsgTipDialog(
                this,
                "是否取消分配" + sn + "小魔夹",
                "取消分配",
                "取消",
                "确定",
                0xFF3E95EA,
                true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(final Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(final Dialog dialog,
                                        final String inputText) {
                // The confirm dialog closes and a progress dialog opens before the request; each
                // outcome in cancelInvestorXMJ dismisses it again.
                dialog.dismiss();
                showDialog("正在取消分配小魔夹");
                cancelInvestorXMJ(sn);
            }
        });
        mMsgTipDialog.show();
    }

    private void getOrderList(String page){
        // The generation at request time, compared on the UI thread with the current one to decide
        // whether this response still applies.
        final int gen = mListGeneration;
        Map<String, String> params = new HashMap<>();
        // The page size must match the divisor of 10 in getPageTotal, or the page count would not
        // fit the pages the server returns.
        params.put("limit", "10");
        params.put("page", page);
        params.put("token", User.get(this).getUserToken());
        params.put("investorderid", mInvestorderid);
        // OkHttp calls back off the UI thread, so every change to views or to mOrderList below
        // goes through runOnUiThread.
        ServiceApi.getInvestorXMJList(params, new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed request only shows a toast; the rows already shown are left as
                        // they are.
                        Toast.makeText(getApplication(), "加载失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                try{
                    // Parsing happens on the callback thread; an exception here is only printed,
                    // so the list and its visibility are left unchanged.
                    final JSONObject object = new JSONObject(response.body().string());
                    final JSONArray array = object.optJSONArray("result");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: page 2 is requested at generation 3, then a pull from the
                            // top clears the rows and moves the generation to 4; when page 2
                            // arrives, 3 differs from 4 and it is dropped, so it never lands ahead
                            // of the new page 1.
                            if (gen != mListGeneration){
                                return;
                            }
                            // Recomputed from every current response, so the page limit follows
                            // the server's latest count.
                            mToltal = getPageTotal(object.optInt("totalCount"));
                            // A missing or empty result adds no rows, but the visibility switch
                            // and the adapter update below still run.
                            if (array != null && array.length() > 0){
                                for (int i = 0; i < array.length(); i++){
                                    JSONObject item = array.optJSONObject(i);
                                    mOrderList.add(item);
                                }
                            }
                            if (mOrderList.size() > 0){
                                mListViewRelativeLayout.setVisibility(View.VISIBLE);
                                mOrderNoLinearLayout.setVisibility(View.GONE);
                            } else {
                                mListViewRelativeLayout.setVisibility(View.GONE);
                                mOrderNoLinearLayout.setVisibility(View.VISIBLE);
                            }
                            mAdapter.setItems(mOrderList);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Rounds up the division by the page size: 23 gives 2 full pages plus a remainder of 3, so 3
     * pages; 20 gives exactly 2, and 0 gives 0.
     */
    private int getPageTotal(int total) {
        int p = total / 10;
        int p2 = total % 10;
        return (p2 > 0) ? p + 1 : p;
    }

    private void cancelInvestorXMJ(final String sn){
        Map<String, String> params = new HashMap<>();
        params.put("investorderid", mInvestorderid);
        params.put("phoneholdersn", sn);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.cancelInvestorXMJ(params, new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "取消失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                try{
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // On code 200 the list is reset and page 1 reloaded, with the
                            // generation bumped so in-flight list responses are dropped; any other
                            // code shows the server's message.
                            if (json.optInt("code") == 200){
                                mOrderList.clear();
                                mLastPage = 1;
                                mListGeneration++;
                                getOrderList("1");
                                Toast.makeText(getApplication(), "取消成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    // Unlike the list request, a parse failure here still dismisses the progress
                    // dialog and tells the user, so the dialog does not stay up.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    class ViewHolder{
        TextView snTextView;
        TextView macTextView;
        TextView timeTextView;
        RelativeLayout deleteRelativeLayout;
    }
}
