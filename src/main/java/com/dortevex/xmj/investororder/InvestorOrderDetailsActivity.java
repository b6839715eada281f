/*
 * Shows the details of one investor order. onCreate parses the order JSON passed in the intent and
 * keeps its device serial in mSN. It then requests the first page of orders for that order's
 * shared order id. The response callback picks records whose serial matches mSN, ignoring case,
 * and posts each one to the UI thread to fill the text views, the star icons and the star row's
 * visibility.
 */
package com.dortevex.xmj.investororder;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.TimeUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvestorOrderDetailsActivity extends BaseActivity {

    /**
     * Used only inside UI-thread runnables to turn epoch-millisecond values from the response into
     * text. SimpleDateFormat is not thread-safe, so all use stays on that one thread.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private TextView mOrderNumberTextView;

    private TextView mUserTextView;
    private TextView mSnTextView;

    private TextView mProportionTextView;

    private ImageView mStart1ImageView;
    private ImageView mStart2ImageView;
    private ImageView mStart3ImageView;
    private ImageView mStart4ImageView;
    private ImageView mStart5ImageView;

    private TextView mDayTextView;
    private TextView mCityTextView;
    private TextView mStartTimeTextView;
    private TextView mEndTimeTextView;
    private TextView mTimeLongTextView;
    private TextView mProfitTextView;

    private RelativeLayout mStarRelativeLayout;

    /**
     * The order passed in by the caller. It stays null if the extra is missing or is not valid
     * JSON.
     */
    private JSONObject mOrderJson;

    /**
     * Serial taken from the passed order, compared against each returned record to choose which
     * ones to display.
     */
    private String mSN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolBarTitle(R.string.investor_order_details_title);
        setContentView(R.layout.activity_investor_order_details);

        try {
            // A parsing failure is caught here and leaves mOrderJson null.
            mOrderJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mUserTextView = findViewById(R.id.userTextView);
        mSnTextView = findViewById(R.id.snTextView);
        mProportionTextView = findViewById(R.id.proportionTextView);

        mStart1ImageView = findViewById(R.id.start1ImageView);
        mStart2ImageView = findViewById(R.id.start2ImageView);
        mStart3ImageView = findViewById(R.id.start3ImageView);
        mStart4ImageView = findViewById(R.id.start4ImageView);
        mStart5ImageView = findViewById(R.id.start5ImageView);

        mDayTextView = findViewById(R.id.dayTextView);
        mOrderNumberTextView = findViewById(R.id.orderNumberTextView);
        mCityTextView = findViewById(R.id.cityTextView);
        mStartTimeTextView = findViewById(R.id.startTimeTextView);
        mEndTimeTextView = findViewById(R.id.endTimeTextView);
        mTimeLongTextView = findViewById(R.id.timeLongTextView);
        mProfitTextView = findViewById(R.id.profitTextView);

        mStarRelativeLayout = findViewById(R.id.starRelativeLayout);

        try {
            // If mOrderJson is null this throws and the catch below swallows it, so no request is
            // made and the views keep their layout defaults.
            mSN = mOrderJson.optString("articleequipmentsn");

            getNewOrderList(mOrderJson.optString("sharedorderid"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All five stars are reset to unchecked first, then the first level stars are checked. For
     * example, level 3 checks stars 1 to 3 and leaves 4 and 5 unchecked. A level of 0 or less
     * leaves all unchecked; 5 or more checks all.
     */
    private void setStarLevel(int level) {
        mStart1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStart2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStart3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStart4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStart5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);

        if (level > 0) {
            mStart1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStart1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }

        if (level > 1) {
            mStart2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStart2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }

        if (level > 2) {
            mStart3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStart3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }

        if (level > 3) {
            mStart4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStart4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }

        if (level > 4) {
            mStart5ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStart5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }
    }

    /**
     * 获取订单明细
     * @param sharedorderid 共享订单ID
     */
    private void getNewOrderList(String sharedorderid) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject entityJson = new JSONObject();

            entityJson.put("sharedorderid", sharedorderid);

            // Asks for page 1 with at most 10 records, filtered by the shared order id in entity.
            // Matching records beyond these ten are never examined.
            jsonObject.put("current", "1");
            jsonObject.put("size", "10");
            jsonObject.put("entity", entityJson);

            // OkHttp callbacks are not run on the Android main thread, so every view change here
            // is posted with runOnUiThread.
            ServiceApi.queryNewOrderList(User.get(this).getUserToken(), jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(InvestorOrderDetailsActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The body is read once as a string. A missing body or invalid JSON ends
                        // in the catch below, which shows no message to the user.
                        JSONObject jsonObject = new JSONObject(response.body().string());

                        // isNull also returns true for an absent key, so this requires a present,
                        // non-empty records array before iterating.
                        if (!jsonObject.isNull("records") && jsonObject.optJSONArray("records").length() > 0) {
                            JSONArray jsonArray = jsonObject.optJSONArray("records");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject orderJson = jsonArray.optJSONObject(i);

                                // Each matching record posts its own update. With several matches,
                                // the values of the last one remain on screen.
                                if (orderJson.optString("articleequipmentsn").equalsIgnoreCase(mSN)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A socket-type holder hides the star row at the end
                                            // of this update.
                                            boolean isSocket = orderJson.optString("formerholdertype").equalsIgnoreCase("socket");

                                            mProportionTextView.setText(orderJson.optString("investorproportion") + "%");
                                            // optLong returns 0 for a missing key, which formats
                                            // as the epoch start in the device time zone.
                                            mStartTimeTextView.setText(mFormat.format(orderJson.optLong("recvtime")));

                                            // When the nickname is null or absent, this falls back
                                            // to the account from the order passed in the intent,
                                            // not from this record.
                                            mUserTextView.setText(orderJson.isNull("thennickname") ? mOrderJson.optString("thenaccount") : orderJson.optString("thennickname"));
                                            mSnTextView.setText(orderJson.optString("phoneholdersn"));

                                            mProportionTextView.setText(orderJson.optString("investorproportion") + "%");

                                            setStarLevel(orderJson.optInt("forwardstar"));

                                            int depreciationDay = orderJson.optInt("depreciationDay");
                                            // Shows the remaining days out of 300. For example,
                                            // depreciationDay 120 gives "180天", and a missing key
                                            // gives 0, so "300天".
                                            mDayTextView.setText((300 - depreciationDay) + "天");

                                            mCityTextView.setText(orderJson.optString("recvaddress"));

                                            mEndTimeTextView.setText(mFormat.format(orderJson.optLong("outtime")));

                                            // Both times are first formatted as strings and handed
                                            // to TimeUtil.getTimeOut. Its result is cast to int
                                            // before getLeaseTimeText builds the text.
                                            mTimeLongTextView.setText(TimeUtil.getLeaseTimeText((int) TimeUtil.getTimeOut(mFormat.format(orderJson.optLong("recvtime")),
                                                    mFormat.format(orderJson.optLong("outtime")))));

                                            // 订单收益
                                            mProfitTextView.setText(orderJson.optString("investorprofit"));

                                            // The star row is shown for every holder type except
                                            // socket.
                                            mStarRelativeLayout.setVisibility(isSocket ? View.GONE : View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Catches errors from building the request JSON and any failure from User or
            // ServiceApi before the request is sent.
            e.printStackTrace();
        }
    }
}
