/*
 * Shows the signed-in user's investment orders in a pull-to-refresh list, ten per page, and lets
 * unpaid orders be paid or cancelled. onResume, a pull from the top, a successful payment and a
 * cancellation all reset mLastPage to 1 and clear mOrderList before asking for page one; a pull
 * from the bottom asks for the next page while mLastPage is below mToltal, which each list
 * response recomputes from the server total. Network callbacks arrive on OkHttp threads and move
 * to the UI thread with runOnUiThread, where rows are appended to mOrderList and copied into
 * OderAdapter. Payment goes through a selector dialog to either the Alipay SDK on a worker thread
 * or a signed WeChat PayReq, whose result comes back through the broadcast receiver registered in
 * onCreate and unregistered in onDestroy.
 */
package com.dortevex.xmj.investororder;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.wallet.PayResult;
import com.dortevex.xmj.widget.ApplyInvestorSuccessDialog;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.XmjOrderPaySelectorDialog;
import com.dortevex.xmj.wxapi.MD5;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class InverstorXMJOrderListActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Set from the "everinvest" string of a pay response with Boolean.valueOf, so only "true" in
     * any letter case gives true and a missing or other value gives false; after a successful
     * payment the investor dialog is shown only when this is false.
     */
    private boolean mIsFirstOrder = true;//是否第一次成功下单
    /**
     * Kept in a field only so onDestroy can dismiss it if it is still showing.
     */
    private XmjOrderPaySelectorDialog mXmjOrderPaySelectorDialog;
    /**
     * Holds every page loaded since the last reset; it is read and changed only on the UI thread
     * and is copied into the adapter by setItems rather than shared with it.
     */
    private ArrayList<JSONObject> mOrderList = new ArrayList<>();
    private OderAdapter mAdapter;
    private PullToRefreshListView mListView;
    private RelativeLayout mListViewRelativeLayout;
    private LinearLayout mOrderNoLinearLayout;
    private RelativeLayout mInvestmentRelativeLayout;
    private MyProgressDialog myProgressDialog;
    /**
     * 1-based number of the last page requested; it is reset to 1 before each reload from the top,
     * and getNewOrderList steps it back by one when a later page fails.
     */
    private int mLastPage;
    private MsgTipDialog mMsgTipDialog;//取消订单对话框
    /**
     * Page count from getPageTotal; written on the OkHttp thread in onResponse and read in the
     * pull-from-end handler to decide whether another page exists.
     */
    private int mToltal;
    private ApplyInvestorSuccessDialog mApplyInvestorSuccessDialog;
    //微信支付
    private IWXAPI msgApi;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("投资列表");
        setContentView(R.layout.activity_investor_xmj_order_list);
        setRightButtonText("投资");

        // The same API object is used later by payXmjOrderOnWX to register the app id and send the
        // payment request.
        msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        mAdapter = new OderAdapter();
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListViewRelativeLayout = (RelativeLayout) findViewById(R.id.listViewRelativeLayout);
        mOrderNoLinearLayout = (LinearLayout) findViewById(R.id.orderNoLinearLayout);
        mInvestmentRelativeLayout = (RelativeLayout) findViewById(R.id.investmentRelativeLayout);
        mInvestmentRelativeLayout.setOnClickListener(this);
        mListView.setAdapter(mAdapter);
        // BOTH enables pulling from either end; the refresh listener tells the two apart with
        // getCurrentMode.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END: {
                        // Another page is requested only while the last requested page is below
                        // the page total; with 23 orders mToltal is 3, so two pulls fetch pages 2
                        // and 3 and a third pull only stops the spinner.
                        if(mLastPage < mToltal){
                            mLastPage++;
                            getNewOrderList(Integer.toString(mLastPage));
                        }
                        // The spinner stops after a fixed two seconds, not when the response
                        // arrives, so it can close before or after the new rows appear.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                    }
                    break;
                    case PULL_FROM_START: {
                        // A pull from the top restarts at page 1; the list is cleared here and
                        // again in the page-1 response, so rows added in between are also dropped.
                        mLastPage = 1;
                        mOrderList.clear();
                        getNewOrderList(Integer.toString(mLastPage));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                    }
                    break;
                }
            }
        });
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView,
                                    PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {

                // Swaps the pull label so its text matches the end being pulled.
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
        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        // mReceiver acts on these two actions: the success action may reload the list, and any
        // other only hides the progress dialog.
        intentFilter.addAction("com.smrtline.xmj.WX_PAY_FAIL");
        intentFilter.addAction("com.smrtline.xmj.WX_PAY_SUCCESS");
        // Paired with unregisterReceiver in onDestroy; moving one without the other would leave
        // the receiver registered or unregister it twice.
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides a progress dialog left from a payment before reloading; the list is rebuilt from
        // page 1 whenever the screen comes to the front, including first start, which is why
        // onCreate loads nothing.
        disDialog();
        mOrderList.clear();
        mLastPage = 1;
        getNewOrderList(Integer.toString(mLastPage));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
        unregisterReceiver(mReceiver);
        // Dialogs still showing are dismissed so none outlives the activity window.
        if (mXmjOrderPaySelectorDialog != null && mXmjOrderPaySelectorDialog.isShowing()){
            mXmjOrderPaySelectorDialog.dismiss();
        }
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()){
            mMsgTipDialog.dismiss();
        }
        if (mApplyInvestorSuccessDialog != null && mApplyInvestorSuccessDialog.isShowing()){
            mApplyInvestorSuccessDialog.dismiss();
        }

    }

    @Override
    protected void onRightButtonClick(View view) {
        super.onRightButtonClick(view);
        // Student users get a different order-creation screen; onClick makes the same choice for
        // the empty-state button.
        if (User.get(this).isStudentUser()){
            startActivity(new Intent(this, InverstorStudentXMJOrderActivity.class));
        }else {
            startActivity(new Intent(this, InverstorXMJOrderActivity.class));
        }
    }

    /**
     * Cached in the row's tag so a recycled row can reuse its views without calling findViewById
     * again.
     */
    class ViewHolder {
        TextView numTextView;
        TextView statusTextView;
        TextView moneyTextView;
        RelativeLayout detailsRelativeLayout;
        RelativeLayout cancelRelativeLayout;
        RelativeLayout payRelativeLayout;
    }

    /**
     * The adapter keeps its own copy of the orders; changes to mOrderList appear only after
     * setItems replaces the copy and notifies the list.
     */
    class OderAdapter extends BaseAdapter {
        private ArrayList<JSONObject> items = new ArrayList<JSONObject>();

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
        public JSONObject getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A row is inflated only when no recycled view is passed in; a recycled view already
            // carries its ViewHolder as its tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_investor_xmj_order_list, null);
                viewHolder = new ViewHolder();
                viewHolder.numTextView = (TextView) convertView.findViewById(R.id.numTextView);
                viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
                viewHolder.moneyTextView = (TextView) convertView.findViewById(R.id.moneyTextView);
                viewHolder.detailsRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.detailsRelativeLayout);
                viewHolder.cancelRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.cancelRelativeLayout);
                viewHolder.payRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.payRelativeLayout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A parse error in one row is printed and the row is returned without the later fields
            // being bound, so a recycled view keeps what it showed before.
            try {
                JSONObject orderJsonObject = items.get(position);
                // articlenum arrives as a string; Integer.valueOf throws on an empty or
                // non-numeric value, which lands in the catch below.
                int articlenum = Integer.valueOf(orderJsonObject.optString("articlenum"));
                viewHolder.numTextView.setText("X" + articlenum);
                // Total is unit price times count in BigDecimal, so decimals stay exact;
                // singleamount "12.50" with articlenum 3 gives "37.50" after the fixed leading
                // symbol.
                viewHolder.moneyTextView.setText("\uffe5" + new BigDecimal(orderJsonObject.optString("singleamount")).multiply(new BigDecimal(articlenum)).toPlainString());

                // Only status 0 shows the cancel and pay buttons and statuses 1 to 4 hide them;
                // any other value keeps the default status text and leaves both buttons as the
                // recycled row had them.
                int status = orderJsonObject.optInt("status");
                String statusStr = "已下单";
                if (status == 0){
                    statusStr = "待付款";
                    viewHolder.cancelRelativeLayout.setVisibility(View.VISIBLE);
                    viewHolder.payRelativeLayout.setVisibility(View.VISIBLE);
                }else if (status == 1){
                    statusStr = "已付款";
                    viewHolder.cancelRelativeLayout.setVisibility(View.GONE);
                    viewHolder.payRelativeLayout.setVisibility(View.GONE);
                }else if (status == 2){
                    statusStr = "已出仓";
                    viewHolder.cancelRelativeLayout.setVisibility(View.GONE);
                    viewHolder.payRelativeLayout.setVisibility(View.GONE);
                }else if (status == 3){
                    statusStr = "已投放";
                    viewHolder.cancelRelativeLayout.setVisibility(View.GONE);
                    viewHolder.payRelativeLayout.setVisibility(View.GONE);
                }else if (status == 4){
                    statusStr = "已寄出";
                    viewHolder.cancelRelativeLayout.setVisibility(View.GONE);
                    viewHolder.payRelativeLayout.setVisibility(View.GONE);
                }
                viewHolder.statusTextView.setText(statusStr);

                // The order JSON is stored on each button so the three shared listeners can tell
                // which row was pressed.
                viewHolder.detailsRelativeLayout.setTag(orderJsonObject);
                viewHolder.detailsRelativeLayout.setOnClickListener(mDetailsClick);
                viewHolder.payRelativeLayout.setTag(orderJsonObject);
                viewHolder.payRelativeLayout.setOnClickListener(mPayClick);
                viewHolder.cancelRelativeLayout.setTag(orderJsonObject);
                viewHolder.cancelRelativeLayout.setOnClickListener(mCancelClick);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Each call creates a new progress dialog and keeps only the newest in myProgressDialog, which
     * is the one disDialog dismisses.
     */
    private void showDialog(String msg) {
        myProgressDialog = MyProgressDialog.show(this);
        myProgressDialog.setMessage(msg);
    }

    private void disDialog() {
        // Null until the first showDialog call, so disDialog can be called from onResume or any
        // callback before a dialog exists.
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
    }

    //通知更新订单状态的广播
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When InverstorXMJOrderActivity.IS_PAY is set, this screen only hides its progress
            // dialog and leaves the success to be handled elsewhere.
            if (intent.getAction().equalsIgnoreCase("com.smrtline.xmj.WX_PAY_SUCCESS")) {
                disDialog();
                if(!InverstorXMJOrderActivity.IS_PAY){
                    mOrderList.clear();
                    mLastPage = 1;
                    // This reload goes through getOrderList, which sends form parameters and reads
                    // "totalCount" and "result", while pulls and onResume use getNewOrderList.
                    getOrderList(Integer.toString(1));
                    Toast.makeText(getApplication(), "支付成功", Toast.LENGTH_SHORT).show();
                    if(!mIsFirstOrder){
                        showApplyInvestorSuccessDialog();
                    }
                }
            } else {
                disDialog();
            }
        }
    };

    //去支付
    private void showPaySelectorDialog(final String investorderid){
        // Type 1 picks Alipay and any other type picks WeChat; each first shows a progress dialog
        // that the chosen pay path later dismisses.
        mXmjOrderPaySelectorDialog = new XmjOrderPaySelectorDialog(this, new XmjOrderPaySelectorDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog, int type) {
                dialog.dismiss();
                if (type == 1){
                    showDialog("正在申请支付宝");
                    payXmjOrderOnAlipay(investorderid);
                }else {
                    showDialog("正在申请微信");
                    payXmjOrderOnWX(investorderid);
                }
            }

            @Override
            public void onRightBtnClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        mXmjOrderPaySelectorDialog.show();
    }

    private View.OnClickListener mDetailsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                JSONObject order = (JSONObject) view.getTag();
                Intent intent = new Intent(InverstorXMJOrderListActivity.this, InvestorXMJOrderDetailsActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", order.toString());
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mPayClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // optString returns an empty string when the order has no "orderid", and that empty id
            // is passed on as is.
            showPaySelectorDialog(((JSONObject) view.getTag()).optString("orderid"));
        }
    };

    private View.OnClickListener mCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The catch also covers a tag that is not a JSONObject, which would throw
                // ClassCastException on the cast.
                final String investorderid = ((JSONObject) view.getTag()).optString("orderid");
                showClearOutBoxMsgDialog(investorderid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void showClearOutBoxMsgDialog(final String investorderid) {
        // Only the right button goes on to cancel: it shows progress and calls clanceNewXMJOrder,
        // and the left button just closes the dialog.
        mMsgTipDialog = new MsgTipDialog(this, "是否取消当前订单", "取消订单", "取消", "确定", 0xff3e95ea, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String resultString) {
                dialog.dismiss();
                showDialog("正在取消订单");
                clanceNewXMJOrder(investorderid);
            }
        });

        mMsgTipDialog.show();
    }

    private void showApplyInvestorSuccessDialog(){
        // Both buttons only close the dialog; it carries no follow-up action.
        mApplyInvestorSuccessDialog = new ApplyInvestorSuccessDialog(this, new ApplyInvestorSuccessDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String resultString) {
                dialog.dismiss();
            }
        });

        mApplyInvestorSuccessDialog.show();
    }

    private void getOrderList(final String page) {
        // Asks for one page of ten orders with investtype "0" using form parameters; onFailure is
        // empty, so a network failure leaves the list as it was.
        Map<String, String> params = new HashMap<String, String>();
        params.put("limit", "10");
        params.put("page", page);
        params.put("token", User.get(this).getUserToken());
        params.put("investoruserid",User.get(this).getUserId());
        params.put("investtype","0");
        ServiceApi.getXMJOrderList(params, new Callback() {
            public void onFailure(Call call, IOException e) {
            }

            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    // mToltal is written here on the OkHttp thread, before the rows are handed to
                    // the UI thread.
                    mToltal = getPageTotal(json.optInt("totalCount"));
                    final JSONArray array = json.optJSONArray("result");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Page "1" replaces whatever the list holds when the response lands,
                            // including rows appended since the earlier clear.
                            if ("1".equals(page)) {
                                mOrderList.clear();
                            }
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject dev = array.optJSONObject(i);
                                    mOrderList.add(dev);
                                }
                            }
                            // The list and the empty-state layout are swapped so exactly one of
                            // them is visible.
                            if (mOrderList.size() > 0){
                                mListViewRelativeLayout.setVisibility(View.VISIBLE);
                                mOrderNoLinearLayout.setVisibility(View.GONE);
                            }else {
                                mListViewRelativeLayout.setVisibility(View.GONE);
                                mOrderNoLinearLayout.setVisibility(View.VISIBLE);
                            }
                            mAdapter.setItems(mOrderList);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //新版本获取订单列表
    private void getNewOrderList(final String page){
        // Builds a JSON body with the page as "current", page size "10", newest "creationdate"
        // first and the user id inside "entity"; the token goes as a separate argument. Errors
        // building the body are only printed.
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject value = new JSONObject();
            value.put("investoruserid",User.get(this).getUserId());

            jsonObject.put("current",page);
            jsonObject.put("size","10");
            jsonObject.put("order","creationdate");
            jsonObject.put("sort","desc");
            jsonObject.put("entity",value);

            ServiceApi.getNewXMJOrderList(User.get(this).getUserToken(), jsonObject.toString(), new Callback(){
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Steps mLastPage back only when this request was for the page now
                            // recorded and that page is above 1, so the next pull from the end
                            // retries it; a failed page 3 puts mLastPage back to 2.
                            if (mLastPage > 1 && Integer.toString(mLastPage).equals(page)) {
                                mLastPage--;
                            }
                            Toast.makeText(getApplication(), R.string.add_device_request_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        // "total" counts records, not pages; getPageTotal converts it with a page
                        // size of 10.
                        mToltal = getPageTotal(json.optInt("total"));
                        final JSONArray array = json.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ("1".equals(page)) {
                                    mOrderList.clear();
                                }
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject dev = array.optJSONObject(i);
                                        mOrderList.add(dev);
                                    }
                                }
                                int size = mOrderList.size();
                                int total = json.optInt("total");
                                if (mOrderList.size() > 0){
                                    mListViewRelativeLayout.setVisibility(View.VISIBLE);
                                    mOrderNoLinearLayout.setVisibility(View.GONE);
                                }else {
                                    mListViewRelativeLayout.setVisibility(View.GONE);
                                    mOrderNoLinearLayout.setVisibility(View.VISIBLE);
                                }
                                // Copies the accumulated list into the adapter, which is what
                                // makes new rows visible.
                                mAdapter.setItems(mOrderList);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ceiling division by the page size of 10: 23 gives 2 with remainder 3, so 3 pages; 20 gives
     * exactly 2; 0 gives 0.
     */
    private int getPageTotal(int num) {
        int total = num / 10;
        int remainder = num % 10;
        if (remainder > 0) {
            total = total + 1;
        }
        return total;
    }

    //支付宝支付
    private void payXmjOrderOnAlipay(String investorderid){
        // Asks the server to build an Alipay order string for this order; a code of 200 starts the
        // SDK, and any other code shows the server's message.
        Map<String, String> params = new HashMap<String, String>();
        params.put("investorderid", investorderid);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.payXmjOrderOnAlipay(params, new Callback() {
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "生成订单失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                disDialog();
                                if (json.optInt("code") == 200) {
                                    mIsFirstOrder = Boolean.valueOf(json.optString("everinvest"));
                                    // getString throws when "record" is missing, which the catch
                                    // below turns into a retry toast.
                                    final String orderInfo = json.getString("record");   // 订单信息
                                    Runnable payRunnable = new Runnable() {

                                        @Override
                                        public void run() {
                                            // PayTask.payV2 blocks until the Alipay flow ends and
                                            // returns its result map, which is why it runs on its
                                            // own thread; true asks the SDK to show its loading
                                            // indicator.
                                            PayTask alipay = new PayTask(InverstorXMJOrderListActivity.this);
                                            Map<String, String> result = alipay.payV2(orderInfo, true);
                                            final PayResult payResult = new PayResult(result);

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // 判断resultStatus 为"9000"则代表支付成功，具体状态码代表含义可参考接口文档
                                                    String resultInfo = payResult.getResult();
                                                    String resultStatus = payResult.getResultStatus();
                                                    // Only success reloads page 1 and may show the
                                                    // investor dialog; "8000" shows a
                                                    // result-being-confirmed toast without reloading,
                                                    // and every other status shows a failure toast.
                                                    if (TextUtils.equals(resultStatus, "9000")) {
                                                        mOrderList.clear();
                                                        mLastPage = 1;
                                                        getOrderList(Integer.toString(1));
                                                        Toast.makeText(InverstorXMJOrderListActivity.this, "订单支付成功", Toast.LENGTH_SHORT).show();
                                                        if(!mIsFirstOrder){
                                                            showApplyInvestorSuccessDialog();
                                                        }
                                                    } else if(TextUtils.equals(resultStatus, "8000")){
                                                        Toast.makeText(InverstorXMJOrderListActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(InverstorXMJOrderListActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    };
                                    // 必须异步调用
                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();

                                } else {
                                    disDialog();
                                    Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                disDialog();
                                Toast.makeText(getApplication(), "支付失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (Exception e) {
                    // Reached when the body cannot be read or is not JSON; the toast is posted to
                    // the UI thread because this runs on the OkHttp thread.
                    e.printStackTrace();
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

    //微信支付
    private void payXmjOrderOnWX(String investorderid){
        // Asks the server for WeChat prepay data, then builds and signs the PayReq in the app. On
        // success the progress dialog stays up here and is closed by mReceiver when a payment
        // broadcast arrives, or by onResume.
        Map<String, String> params = new HashMap<String, String>();
        params.put("investorderid", investorderid);
        params.put("token", User.get(this).getUserToken());

        ServiceApi.payXmjOrderOnWX (params, new Callback() {
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "生成订单失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (json.optInt("code") == 200) {
                                    mIsFirstOrder = Boolean.valueOf(json.optString("everinvest"));
                                    // optJSONObject returns null when "record" is missing; the
                                    // optString call below then throws and the inner catch shows
                                    // the retry toast.
                                    JSONObject record = json.optJSONObject("record");
                                    PayReq req = new PayReq();
                                    req.appId = "YOUR_WX_APP_ID";
                                    req.partnerId = record.optString("partnerId");
                                    req.prepayId = record.optString("prepayId");
                                    req.packageValue = "Sign=WXPay";
                                    // The nonce is upper-cased before it is put both in the
                                    // request and in the signature, so the two carry the same
                                    // value.
                                    req.nonceStr = record.optString("nonceStr").toUpperCase();
                                    req.timeStamp = record.optString("timeStamp");
                                    // genAppSign joins pairs in list order, so these keys are
                                    // listed in ascending ASCII order as WeChat Pay signing
                                    // expects; a new field must be inserted at its sorted place.
                                    List<NameValuePair> signParams = new LinkedList<>();
                                    signParams.add(new BasicNameValuePair("appid", req.appId));
                                    signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
                                    signParams.add(new BasicNameValuePair("package", req.packageValue));
                                    signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
                                    signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
                                    signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

                                    req.sign = genAppSign(signParams);

                                    // The app id is registered before every send, so the request
                                    // does not depend on an earlier registration.
                                    msgApi.registerApp("YOUR_WX_APP_ID");
                                    msgApi.sendReq(req);
                                } else {
                                    disDialog();
                                    Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                disDialog();
                                Toast.makeText(getApplication(), "支付失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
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

    //取消订单
    private void clanceXMJOrder(String investorderid){
        // Cancels through the form-parameter endpoint; on code 200 it reloads page 1 with
        // getOrderList, otherwise it shows the server's message.
        Map<String, String> params = new HashMap<String, String>();
        params.put("investorderid", investorderid);
        params.put("token", User.get(this).getUserToken());

        ServiceApi.clanceXMJOrder (params, new Callback() {
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "取消失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                disDialog();
                                if (json.optInt("code") == 200) {
                                    mOrderList.clear();
                                    mLastPage = 1;
                                    getOrderList(Integer.toString(1));
                                } else {
                                    Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                disDialog();
                                Toast.makeText(getApplication(), "取消失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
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

    //新版本取消订单
    private void clanceNewXMJOrder(String investorderid){
        // Sends {"orderid": id} with the token to removeInvestorOrder; on code 200 it clears the
        // list and reloads page 1 with getNewOrderList. Every callback path dismisses the progress
        // dialog shown by the confirm dialog.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("orderid",investorderid);

            ServiceApi.removeInvestorOrder(User.get(this).getUserToken(),jsonObject.toString(),new Callback(){
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.add_device_request_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                if (json.optInt("code") == 200) {
                                    mOrderList.clear();
                                    mLastPage = 1;
                                    getNewOrderList(Integer.toString(1));
                                } else {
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
                                Toast.makeText(getApplication(), R.string.add_device_analysis_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private String genAppSign(List<NameValuePair> params) {
        // Joins the pairs as name=value&name=value& in list order and appends key= and the API
        // key, for example appid=A&noncestr=N&…&timestamp=T&key=K; MD5.getMessageDigest digests
        // the bytes and the result is upper-cased.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        sb.append("key=").append("YOUR_WX_API_KEY");
        return MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
    }

    @Override
    public void onClick(View v) {
        // Only the empty-state investment button is registered with this listener, and it opens
        // the same creation screen as the toolbar button.
        if (v.getId() == R.id.investmentRelativeLayout){
            if (User.get(this).isStudentUser()){
                startActivity(new Intent(this, InverstorStudentXMJOrderActivity.class));
            }else {
                startActivity(new Intent(this, InverstorXMJOrderActivity.class));
            }
        }
    }

}
