/*
 * Shows the details of a cabinet transfer order, first from a JSON string in the intent and then
 * from the server each time the screen resumes. onCreate parses the extra into mOrderJson, and
 * findViews fills the text views from it. onResume sends that JSON's transferid to
 * ServiceApi.getOrderOnId. When the reply has a record, the callback replaces mOrderJson and
 * rewrites the views on the UI thread. onResume depends on onCreate having set up both the views
 * and mOrderJson.
 */
package com.dortevex.xmj.order;

import android.os.Bundle;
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

public class OrderCabinetNextDetailsActivity extends BaseActivity {
    private TextView mTypeTextView;
    private TextView mNameTextView;
    private TextView mAddressTextView;
    private TextView mCityTextView;
    private TextView mCabinetSnTextView;
    private TextView mSnTextView;
    private TextView mTimeTextView;
    private TextView mNumberTextView;

    private JSONObject mOrderJson;
    /**
     * Formats epoch-millisecond times in the device's time zone. It is used only on the UI thread,
     * which matters because SimpleDateFormat is not thread-safe.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.order_details_title);
        setContentView(R.layout.activity_order_cabinet_next_details);
        try {
            // The extra holds the order as a JSON string. If parsing fails, the error is only
            // logged and mOrderJson stays null.
            mOrderJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViews();
    }

    private void findViews() {
        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mAddressTextView = (TextView) findViewById(R.id.addressTextView);
        mCityTextView = (TextView) findViewById(R.id.cityTextView);
        mCabinetSnTextView = (TextView) findViewById(R.id.cabinetSnTextView);
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mNumberTextView = (TextView) findViewById(R.id.numberTextView);
        mNameTextView.setText(mOrderJson.optString("thencabinetnickname"));
        // isNull is true both for a missing key and for a JSON null. Either case shows the
        // placeholder, because optString would otherwise return the text "null".
        if (!mOrderJson.isNull("thencabinetaddress") && mOrderJson.optString("thencabinetaddress") != null) {
            mAddressTextView.setText(mOrderJson.optString("thencabinetaddress"));
        } else {
            mAddressTextView.setText("暂无");
        }
        mCityTextView.setText(mOrderJson.optString("recvcityname"));
        mCabinetSnTextView.setText(mOrderJson.optString("thencabinetsn"));
        mSnTextView.setText(mOrderJson.optString("phoneholdersn"));
        // optLong returns 0 when recvtime is absent, and 0 formats as the epoch instant.
        mTimeTextView.setText(mFormat.format(mOrderJson.optLong("recvtime")));
        // The port number gets a suffix meaning "compartment", so thenportsn 3 shows as "3号仓".
        mNumberTextView.setText(mOrderJson.optString("thenportsn") + "号仓");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, coming back to the screen fetches the order again.
        // The id is taken from whatever mOrderJson holds at that point, which after a refresh is
        // the server's record.
        getOrderOnId(mOrderJson.optString("transferid"));
    }

    private void getOrderOnId(String transferid) {
        Map<String, String> params = new HashMap<>();
        params.put("transferid", transferid);
        params.put("token", User.get(this).getUserToken());
        // OkHttp runs these callbacks off the main thread. A network failure is ignored, and the
        // views keep their current values.
        ServiceApi.getOrderOnId(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    JSONObject record = jsonObject.optJSONObject("record");
                    // If the reply has no record object, mOrderJson and the screen stay as they
                    // were.
                    if (record == null) {
                        return;
                    }
                    // mOrderJson is replaced here on the network thread before the posted runnable
                    // reads it.
                    mOrderJson = record;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNameTextView.setText(mOrderJson.optString("thencabinetnickname"));
                            // This sets the same fields as findViews except the city, which keeps
                            // the value set from the intent. A missing or null address shows the
                            // placeholder.
                            mAddressTextView.setText(mOrderJson.isNull("thencabinetaddress") ? "暂无" : mOrderJson.optString("thencabinetaddress"));
                            mCabinetSnTextView.setText(mOrderJson.optString("thencabinetsn"));
                            mSnTextView.setText(mOrderJson.optString("phoneholdersn"));
                            mTimeTextView.setText(mFormat.format(mOrderJson.optLong("recvtime")));
                            mNumberTextView.setText(mOrderJson.optString("thenportsn") + "号仓");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
