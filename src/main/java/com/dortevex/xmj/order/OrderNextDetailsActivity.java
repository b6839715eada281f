/*
 * Shows the details of one order, first from a JSON string passed in the launching intent and then
 * from a fresh server record each time the screen resumes. Both sources end up in mOrderJson, and
 * initView is the one place that copies that object into the views. It runs once in onCreate and
 * again on the UI thread after each fetch that returns a record. The rating area shows stars when
 * the order has a positive star count. Otherwise it shows a tappable row that opens
 * OrderEvaluateActivity with the order's id, display name and full JSON.
 */
package com.dortevex.xmj.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The activity is its own click listener; only the evaluate row is wired to it in onCreate, so
 * onClick checks that one id.
 */
public class OrderNextDetailsActivity extends BaseActivity implements View.OnClickListener{
    private TextView mFormerNameTextView;
    private TextView mFormerNoEvaluateTextView;
    private TextView mDeviceNameTextView;
    private LinearLayout mFormerStarLinearLayout;
    private TextView mSnTextView;
    private TextView mStartTimeTextView;
    private TextView mNextLeaseAddressTextView;
    private TextView mNextOrderNOTextView;
    private TextView mChargingTimesTextView;
    private RelativeLayout mEvaluateRelativeLayout;
    private RelativeLayout mHasEvaluateRelativeLayout;
    private ImageView mStar1ImageView;
    private ImageView mStar2ImageView;
    private ImageView mStar3ImageView;
    private ImageView mStar4ImageView;
    private ImageView mStar5ImageView;
    /**
     * Holds the current order record. It is replaced whole from the network callback and read by
     * initView and onClick.
     */
    private JSONObject mOrderJson;
    /**
     * Turns the millisecond timestamp in recvtime into date and time text in the device's time
     * zone.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.order_details_title);
        setContentView(R.layout.activity_order_next_details);
        // If the extra is missing or is not valid JSON, the exception is printed and mOrderJson
        // stays null.
        try {
            mOrderJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
        }catch (Exception e){
            e.printStackTrace();
        }
        mFormerNameTextView = (TextView) findViewById(R.id.formerNameTextView);
        mDeviceNameTextView = (TextView) findViewById(R.id.deviceNameTextView);
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mStartTimeTextView = (TextView) findViewById(R.id.startTimeTextView);
        mNextLeaseAddressTextView = (TextView) findViewById(R.id.nextLeaseAddressTextView);
        mNextOrderNOTextView = (TextView) findViewById(R.id.nextOrderNOTextView);
        mChargingTimesTextView = (TextView) findViewById(R.id.chargingTimesTextView);
        mFormerNoEvaluateTextView = (TextView) findViewById(R.id.formerNoEvaluateTextView);
        mFormerStarLinearLayout = (LinearLayout) findViewById(R.id.formerStarLinearLayout);
        mEvaluateRelativeLayout = (RelativeLayout) findViewById(R.id.evaluateRelativeLayout);
        mHasEvaluateRelativeLayout = (RelativeLayout) findViewById(R.id.hasEvaluateRelativeLayout);
        mStar1ImageView = (ImageView) findViewById(R.id.star1ImageView);
        mStar2ImageView = (ImageView) findViewById(R.id.star2ImageView);
        mStar3ImageView = (ImageView) findViewById(R.id.star3ImageView);
        mStar4ImageView = (ImageView) findViewById(R.id.star4ImageView);
        mStar5ImageView = (ImageView) findViewById(R.id.star5ImageView);
        // Every view must be looked up before initView runs, because initView writes to all of
        // them.
        mEvaluateRelativeLayout.setOnClickListener(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again whenever the screen comes back to the front, such as after
        // the evaluate screen closes. This lets a new rating show without restarting the activity.
        getOrderOnId(mOrderJson.optString("transferid"));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.evaluateRelativeLayout){
            Intent intent = new Intent(OrderNextDetailsActivity.this,OrderEvaluateActivity.class);
            String id = mOrderJson.optString("transferid");
            // isNull is true both when the key is missing and when it holds JSON null; in either
            // case the account string is shown instead of the nickname.
            String name = mOrderJson.isNull("thennickname") ? mOrderJson.optString("thenaccount"): mOrderJson.optString("thennickname");
            intent.putExtra("com.dortevex.EXTRA_ID",id);
            intent.putExtra("com.dortevex.EXTRA_NAME",name);
            intent.putExtra("com.dortevex.EXTRA_TYPE","1");
            intent.putExtra("com.dortevex.EXTRA_ORDER_INFO",mOrderJson.toString());
            startActivity(intent);
        }
    }

    private void initView() {
        try {
            mDeviceNameTextView.setText(mOrderJson.optString("productname"));
            mSnTextView.setText(mOrderJson.optString("phoneholdersn"));
            // A missing or JSON-null address shows a fixed placeholder instead of an empty field.
            if(mOrderJson.isNull("recvaddress")||mOrderJson.optString("recvaddress")==null){
                mNextLeaseAddressTextView.setText("暂无");
            }else {
                mNextLeaseAddressTextView.setText(mOrderJson.optString("recvaddress"));
            }
            mNextOrderNOTextView.setText(mOrderJson.optString("transferid"));
            mFormerNameTextView.setText(mOrderJson.isNull("thennickname") ? mOrderJson.optString("thenaccount"): mOrderJson.optString("thennickname"));
            // A missing recvtime makes optLong return 0, which formats as the start of the epoch
            // in the device time zone.
            mStartTimeTextView.setText(mFormat.format(mOrderJson.optLong("recvtime")));
            // A positive backwardstar means the order was rated, so the stars appear and the
            // evaluate row is swapped for the rated row. Zero, a missing key or a non-numeric
            // value goes to the else branch.
            if(mOrderJson.optInt("backwardstar") > 0){
                mFormerNoEvaluateTextView.setVisibility(View.GONE);
                mFormerStarLinearLayout.setVisibility(View.VISIBLE);
                mEvaluateRelativeLayout.setVisibility(View.GONE);
                mHasEvaluateRelativeLayout.setVisibility(View.VISIBLE);
                int i = mOrderJson.optInt("backwardstar");
                mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                // Star n is lit when the count is greater than n-1. A count of 3 lights stars 1 to
                // 3 and dims 4 and 5, and any count of 5 or more lights all five.
                if (i > 0){
                    mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                }else {
                    mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                }
                if (i > 1){
                    mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                }else {
                    mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                }
                if (i > 2){
                    mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                }else {
                    mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                }
                if (i > 3){
                    mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                }else {
                    mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                }
                if (i > 4){
                    mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
                }else {
                    mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
                }
            }else {
                // In the unrated state the evaluate row stays visible so the user can tap through
                // to rate.
                mFormerNoEvaluateTextView.setVisibility(View.VISIBLE);
                mFormerStarLinearLayout.setVisibility(View.GONE);
                mEvaluateRelativeLayout.setVisibility(View.VISIBLE);
                mHasEvaluateRelativeLayout.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the order id together with the stored user token. The reply is handled in the callback
     * below, which does not touch views directly.
     */
    private void getOrderOnId(String id){
        Map<String, String> params = new HashMap<>();
        params.put("transferid", id);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getOrderOnId(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    // Reading the body as a string consumes it, so it is parsed only once, here.
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject record = json.optJSONObject("record");
                    // A reply without a record object leaves the current data and views as they
                    // are.
                    if (record == null) {
                        return;
                    }
                    // The new record is stored before initView is posted, so the posted call reads
                    // it. The view update goes through runOnUiThread because Android views may
                    // only be changed on the main thread.
                    mOrderJson = record;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initView();
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
