/*
 * Fills a read-only order detail screen from one order's JSON, showing the item count, order id,
 * last change date, out-warehouse time, total price and a status label. Tapping the phone row
 * places a call to a fixed number. On API 23 and above it first asks for CALL_PHONE, and
 * onRequestPermissionsResult then places the call or shows a toast asking the user to allow it.
 */
package com.dortevex.xmj.investororder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;
import com.dortevex.xmj.util.TimeUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Shows one order passed as JSON in the "com.dortevex.EXTRA_ORDER_INFO" extra. Any parse error is
 * logged, and the remaining fields stay blank.
 */
public class InvestorXMJOrderDetailsActivity extends BaseActivity implements View.OnClickListener{

    private TextView mNumTextView;
    private TextView mOrderIdTextView;
    private TextView mStartTimeTextView;
    private TextView mTimeTextView;
    private TextView mStatusTextView;
    private TextView mProportionTextView;
    private TextView mMoneyTextView;
    private RelativeLayout mPhoneRelativeLayout;
    private JSONObject mOrderIson;
    /**
     * Formats the out-warehouse time, which is read as epoch milliseconds.
     */
    private SimpleDateFormat mFormat            =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("订单详情");
        setContentView(R.layout.activity_investor_xmj_order_details);
        mNumTextView = (TextView) findViewById(R.id.numTextView);
        mOrderIdTextView = (TextView) findViewById(R.id.orderIdTextView);
        mStartTimeTextView = (TextView) findViewById(R.id.startTimeTextView);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mStatusTextView = (TextView) findViewById(R.id.statusTextView);
        mProportionTextView = (TextView) findViewById(R.id.proportionTextView);
        mMoneyTextView = (TextView) findViewById(R.id.moneyTextView);
        mPhoneRelativeLayout = (RelativeLayout) findViewById(R.id.phoneRelativeLayout);
        mPhoneRelativeLayout.setOnClickListener(this);

        try{
            mOrderIson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            mNumTextView.setText("X" + mOrderIson.optString("articlenum"));
            mOrderIdTextView.setText(mOrderIson.optString("orderid"));
            mStartTimeTextView.setText(TimeUtil.dealDateFormat(mOrderIson.optString("modificationdate")));
            // isNull is true both for a missing key and for JSON null; either case shows a
            // placeholder instead of a time.
            if (!mOrderIson.isNull("outwarehousetime")){
                mTimeTextView.setText(mFormat.format(mOrderIson.optLong("outwarehousetime")));
            }else{
                mTimeTextView.setText("暂无");
            }
            // A count that is not a plain integer throws NumberFormatException, so the price and
            // status stay blank.
            int articlenum =  Integer.valueOf(mOrderIson.optString("articlenum"));

            // Total is unit price times count, e.g. singleamount 30 and articlenum 2 show ￥60.
            // A price with a fraction keeps it, e.g. 12.5 and 3 show ￥37.5.
            mMoneyTextView.setText("￥" + new BigDecimal(mOrderIson.optString("singleamount")).multiply(new BigDecimal(articlenum)).toPlainString());

            // optInt returns 0 when status is missing, so a missing status shows the label for 0.
            // Values 0 to 4 each get their own label, and any other value keeps the default set
            // just below.
            int status = mOrderIson.optInt("status");
            String statusStr = "已下单";
            if (status == 0){
                statusStr = "待付款";
            }else if(status == 1){
                statusStr = "已付款";
            }else if(status == 2){
                statusStr = "已出仓";
            }else if(status == 3){
                statusStr = "已投放";
            }else if(status == 4){
                statusStr = "已寄出";
            }
            mStatusTextView.setText(statusStr);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.phoneRelativeLayout:
                // Below API 23 the permission is granted at install time, so the call is placed
                // directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    int checkCallPhonePermission = ActivityCompat.checkSelfPermission(InvestorXMJOrderDetailsActivity.this, Manifest.permission.CALL_PHONE);
                    // Both branches send the same request with code 0. The return leaves placing
                    // the call to onRequestPermissionsResult.
                    if(checkCallPhonePermission != PackageManager.PERMISSION_GRANTED){
                        if (ActivityCompat.shouldShowRequestPermissionRationale(InvestorXMJOrderDetailsActivity.this, Manifest.permission.CALL_PHONE)) {
                            ActivityCompat.requestPermissions(InvestorXMJOrderDetailsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        } else {
                            ActivityCompat.requestPermissions(InvestorXMJOrderDetailsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        }
                        return;
                    }
                }

                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "0000-00000000"));
                // startActivity is guarded so a failed call intent is logged instead of crashing
                // the screen.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted; then no call is placed and no toast
        // is shown.
        if (grantResults.length > 0) {
            // Only the first permission in the result is checked, and the request code is not
            // checked.
            if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //选择了“始终允许”
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0000-00000000"));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else { //选择禁止
                Toast.makeText(getApplication(), "请先开启打电话的权限哦", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
