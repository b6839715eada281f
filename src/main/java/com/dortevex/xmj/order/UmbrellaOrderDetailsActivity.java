/*
 * Shows the details of one umbrella order, passed in as a JSON string extra. For an order still
 * being rented it also offers a QR code dialog and a problem dialog, which can place a phone call
 * or open the failure report screen. onCreate parses the extra into mOrderJson, reads whether the
 * order is current, binds the views and fills them through initView. onResume then asks the server
 * again; for a current order it swaps mOrderJson for the matching record and re-runs initView on
 * the UI thread. Dialogs are kept in fields so onDestroy can dismiss any that are still showing.
 */
package com.dortevex.xmj.order;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.fault.ReportFailureActivity;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.QRDialog;
import com.dortevex.xmj.widget.UmbrellaProblemDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the QR row and the problem row both go to onClick, which tells
 * them apart by view id.
 */
public class UmbrellaOrderDetailsActivity extends BaseActivity implements View.OnClickListener {

    private MyProgressDialog mMyProgressDialog;

    private MsgTipDialog mMsgTipDialog;

    private RelativeLayout mQrRelativeLayout;

    private RelativeLayout mProblemRelativeLayout;

    private RelativeLayout mOrderEndTimeRelativeLayout;

    private ImageView mFormerGenderIcon;
    private TextView mFormerNameTextView;
    private RelativeLayout mCabinetSnRelativeLayout;
    private TextView mCabinetSnTextView;
    private TextView mSnTipTextView;
    private TextView mSnTextView;
    private RelativeLayout mCabinetNumRelativeLayout;
    private TextView mCabinetNumTextView;
    private TextView mOrderEndTimeTextView;
    private TextView mFormerNoEvaluateTextView;
    private LinearLayout mFormerStarLinearLayout;
    private TextView mStartTimeTextView;
    private RelativeLayout mEndTimeRelativeLayout;
    private TextView mEndTimeTextView;
    private RelativeLayout mTimeLongRelativeLayout;
    private TextView mNextLeaseTimeTextView;
    private TextView mNextLeaseAddressTextView;
    private RelativeLayout mGuaranteeTypeRelativeLayout;
    private TextView mGuaranteeTypeTextView;
    private RelativeLayout mCostRelativeLayout;
    private TextView mCostTextView;
    private TextView mNextOrderNOTextView;
    private TextView mOrderStateTextView;
    private LinearLayout mProblemLinearLayout;

    private QRDialog mQRDialog;
    /**
     * Formats the current time as a string in this pattern, so for a current order it can be
     * handed to TimeUtil.getTimeOut next to the formatted receive date.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Holds the order on screen. queryCurrentOrder replaces it from an OkHttp callback thread, and
     * initView then reads it on the UI thread.
     */
    private JSONObject mOrderJson;
    /**
     * Chooses which rows initView shows and which request onResume sends. It stays false when the
     * flag is missing or the extra fails to parse.
     */
    private boolean mIsCurrentOrder;
    private UmbrellaProblemDialog mUmbrellaProblemDialog;

    private Handler mHandler = new Handler();

    /**
     * Order id read once in onCreate. It stays fixed even when mOrderJson is replaced, so it
     * serves as the matching key in queryCurrentOrder and as the request body in getOrderOnId.
     */
    private String mTransferid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_umbrella_order_details);

        setToolBarTitle(R.string.order_details_title);

        // If the extra is absent or not valid JSON, the stack trace is printed and mIsCurrentOrder
        // keeps its default of false.
        try {
            mOrderJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            // The flag key is shared with NewOrderListActivity. With the default of false, an
            // order without the flag is shown as finished.
            mIsCurrentOrder = mOrderJson.optBoolean(NewOrderListActivity.ORDER_RENTING, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mFormerGenderIcon = findViewById(R.id.formerGenderIcon);
        mFormerNameTextView = findViewById(R.id.formerNameTextView);

        mCabinetSnRelativeLayout = findViewById(R.id.cabinetSnRelativeLayout);
        mCabinetSnTextView = findViewById(R.id.cabinetSnTextView);
        mSnTipTextView = findViewById(R.id.snTipTextView);
        mSnTextView = findViewById(R.id.snTextView);
        mCabinetNumRelativeLayout = findViewById(R.id.cabinetNumRelativeLayout);
        mCabinetNumTextView = findViewById(R.id.cabinetNumTextView);
        mOrderEndTimeRelativeLayout = findViewById(R.id.orderEndTimeRelativeLayout);
        mOrderEndTimeTextView = findViewById(R.id.orderEndTimeTextView);
        mFormerNoEvaluateTextView = findViewById(R.id.formerNoEvaluateTextView);
        mFormerStarLinearLayout = findViewById(R.id.formerStarLinearLayout);
        mQrRelativeLayout = findViewById(R.id.qrRelativeLayout);
        mStartTimeTextView = findViewById(R.id.startTimeTextView);
        mEndTimeRelativeLayout = findViewById(R.id.endTimeRelativeLayout);
        mEndTimeTextView = findViewById(R.id.endTimeTextView);
        mTimeLongRelativeLayout = findViewById(R.id.timeLongRelativeLayout);
        mNextLeaseTimeTextView = findViewById(R.id.nextLeaseTimeTextView);
        mNextLeaseAddressTextView = findViewById(R.id.nextLeaseAddressTextView);
        mGuaranteeTypeRelativeLayout = findViewById(R.id.guaranteeTypeRelativeLayout);
        mGuaranteeTypeTextView = findViewById(R.id.guaranteeTypeTextView);
        mCostRelativeLayout = findViewById(R.id.costRelativeLayout);
        mCostTextView = findViewById(R.id.costTextView);
        mNextOrderNOTextView = findViewById(R.id.nextOrderNOTextView);
        mOrderStateTextView = findViewById(R.id.orderStateTextView);
        mProblemRelativeLayout = findViewById(R.id.problemRelativeLayout);
        mProblemLinearLayout = findViewById(R.id.problemLinearLayout);

        // Only these two views get this activity as their listener.
        mQrRelativeLayout.setOnClickListener(this);

        mProblemLinearLayout.setOnClickListener(this);

        // Read before onResume runs, so both refresh requests already have the order id.
        mTransferid = mOrderJson.optString("sharedorderid");

        // The first fill uses the intent data, so the screen has content before any server reply
        // arrives.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and again on each return to this screen, for example from
        // the dialer or ReportFailureActivity, so the order is fetched again each time.
        if (mIsCurrentOrder) {
            queryCurrentOrder();
        } else {
            getOrderOnId();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // disDialog covers the QR and progress dialogs; the other two are checked here. Each one
        // is dismissed only if it exists, so none is left attached to a destroyed activity.
        disDialog();
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }
        if (mUmbrellaProblemDialog != null && mUmbrellaProblemDialog.isShowing()) {
            mUmbrellaProblemDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // Same call intent as in the problem dialog. startActivity can throw, for
                    // example when no activity handles the intent, so the error is caught and
                    // printed.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:000-00000000"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Shown when the permission was denied, or when the first permission in the result
                // is not CALL_PHONE.
                Toast.makeText(getApplication(), "请先开启打电话的权限哦", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qrRelativeLayout:
                // Reads "phoneholdersn" from the current mOrderJson, so after a refresh the dialog
                // shows the refreshed record's value.
                showQrDialog(mOrderJson.optString("phoneholdersn"));
                break;
            case R.id.problemLinearLayout:
                // Passes the whole order object, because choice 2 in the dialog forwards it to the
                // failure report screen.
                showOrderProblemDialog(mOrderJson);
                break;
        }
    }

    /**
     * 初始化View
     */
    private void initView() {
        // optString returns an empty string for missing keys, so absent fields show as blank. The
        // try catches anything the date and duration helpers throw, leaving the rest of the screen
        // as it is.
        try {
            mNextOrderNOTextView.setText(mOrderJson.optString("sharedorderid"));
            mSnTextView.setText(mOrderJson.optString("articleequipmentsn"));
            mStartTimeTextView.setText(NewOrderListActivity.dealDateFormat(mOrderJson.optString("receivedate")));
            mNextLeaseAddressTextView.setText(mOrderJson.optString("receiveaddress"));
            mNextOrderNOTextView.setText(mOrderJson.optString("sharedorderid"));

            // isNull is true for a missing key as well as a JSON null. initView can run again on a
            // refreshed record, so the cabinet texts are cleared rather than left with old values,
            // and the name row gets a fixed label.
            if (mOrderJson.isNull("formerholderpanelequipmentsn")) {
                mCabinetSnRelativeLayout.setVisibility(View.GONE);
                mCabinetNumRelativeLayout.setVisibility(View.GONE);
                mCabinetSnTextView.setText("");
                mCabinetNumTextView.setText("");
                mFormerNameTextView.setText("小魔夹用户");
            } else {
                mCabinetSnRelativeLayout.setVisibility(View.VISIBLE);
                mCabinetNumRelativeLayout.setVisibility(View.VISIBLE);
                mFormerNameTextView.setText(mOrderJson.optString("formerholderplacename"));
                mCabinetSnTextView.setText(mOrderJson.optString("formerholderpanelequipmentsn"));
                // Socket number with a suffix, e.g. a "formerholdersocketsn" of "3" shows as
                // "3号仓".
                mCabinetNumTextView.setText(mOrderJson.optString("formerholdersocketsn") + "号仓");
            }
            // Every row that differs between the two states is set explicitly in both branches, so
            // a repeated initView call never mixes the layout of a finished order with that of a
            // current one.
            if (!mIsCurrentOrder) {
                mOrderEndTimeRelativeLayout.setVisibility(View.GONE);
                mEndTimeRelativeLayout.setVisibility(View.VISIBLE);
                mCostRelativeLayout.setVisibility(View.VISIBLE);
                mQrRelativeLayout.setVisibility(View.GONE);
                mProblemRelativeLayout.setVisibility(View.GONE);

                mEndTimeTextView.setText(NewOrderListActivity.dealDateFormat(mOrderJson.optString("deliverdate")));

                // Lease length runs from receive date to deliver date. The getTimeOut result is
                // cast to int before getLeaseTimeText turns it into text.
                mNextLeaseTimeTextView.setText(
                        TimeUtil.getLeaseTimeText((int) TimeUtil.getTimeOut(
                                NewOrderListActivity.dealDateFormat(mOrderJson.optString("receivedate")),
                                NewOrderListActivity.dealDateFormat(mOrderJson.optString("deliverdate")))));
                mCostTextView.setText(mOrderJson.optString("costs"));
                mOrderStateTextView.setText("已完成");
            } else {
                mOrderEndTimeRelativeLayout.setVisibility(View.VISIBLE);
                mEndTimeRelativeLayout.setVisibility(View.GONE);
                mCostRelativeLayout.setVisibility(View.GONE);
                mQrRelativeLayout.setVisibility(View.VISIBLE);
                mProblemRelativeLayout.setVisibility(View.VISIBLE);

                // A current order shows its expiration date in place of an end time and a cost.
                mOrderEndTimeTextView.setText(NewOrderListActivity.dealDateFormat(mOrderJson.optString("privatizationexpirationdate")));
                // The duration runs up to now. It is computed only when initView runs (onCreate
                // and each matching refresh), so it does not count up while the screen stays open.
                mNextLeaseTimeTextView.setText(
                        TimeUtil.getLeaseTimeText((int) TimeUtil.getTimeOut(
                                NewOrderListActivity.dealDateFormat(mOrderJson.optString("receivedate")),
                                mFormat.format(System.currentTimeMillis()))));
                mOrderStateTextView.setText("租赁中");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * show QR
     */
    private void showQrDialog(String phoneHolderSn) {
        // Each call builds a new dialog and overwrites the field, which disDialog uses to dismiss
        // it. Both buttons only close the dialog.
        mQRDialog = new QRDialog(this, phoneHolderSn, new QRDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String sn) {
                dialog.dismiss();
            }
        });
        mQRDialog.show();
    }

    /**
     * dismiss dialog
     */
    private void disDialog() {
        // The progress dialog is dismissed inside its own try, so an exception there is caught and
        // printed.
        if (mQRDialog != null) {
            mQRDialog.dismiss();
        }
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Replaces the field with a newly shown progress dialog. setDialogMsg and setDialogImage below
     * act on that dialog and do nothing while the field is null.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogImage(int drawId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(drawId);
        }
    }

    private void setDialogMsg(String msg) {
        // Updates the message only while the dialog is showing.
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * show MsgTipDialog
     */
    private void showMsgDialog(String msg) {
        // Kept in a field so onDestroy can dismiss it. Both buttons only close it.
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String sn) {
                dialog.dismiss();
            }
        }, msg);
        mMsgTipDialog.show();
    }

    /**
     * show UmbrellaProblemDialog
     */
    private void showOrderProblemDialog(JSONObject orderJsonObject) {
        // Position 1 places a phone call and position 2 opens the failure report. Any other
        // position only closes the dialog.
        mUmbrellaProblemDialog = new UmbrellaProblemDialog(this,
                new UmbrellaProblemDialog.DialogClickListener() {
                    @Override
                    public void onLeftBtnClick(Dialog dialog, int position) {
                        dialog.dismiss();
                        if (position == 1) {
                            // Below API 23, permissions are granted at install time, so the call
                            // goes straight to the else branch.
                            if (Build.VERSION.SDK_INT >= 23 &&
                                    ActivityCompat.checkSelfPermission(UmbrellaOrderDetailsActivity.this,
                                            Manifest.permission.CALL_PHONE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                // Both branches send the same request with code 0.
                                // onRequestPermissionsResult places the call once the permission
                                // is granted.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(
                                        UmbrellaOrderDetailsActivity.this,
                                        Manifest.permission.CALL_PHONE)) {
                                    ActivityCompat.requestPermissions(
                                            UmbrellaOrderDetailsActivity.this,
                                            new String[]{Manifest.permission.CALL_PHONE}, 0);
                                } else {
                                    ActivityCompat.requestPermissions(
                                            UmbrellaOrderDetailsActivity.this,
                                            new String[]{Manifest.permission.CALL_PHONE}, 0);
                                }
                            } else {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:000-00000000"));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else
                        if(position == 2){
                            Intent intent = new Intent(UmbrellaOrderDetailsActivity.this, ReportFailureActivity.class);
                            // The order travels as a string under the same extra key this activity
                            // reads in onCreate.
                            intent.putExtra("com.dortevex.EXTRA_TYPE", true);
                            intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", orderJsonObject.toString());
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onRightBtnClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
        mUmbrellaProblemDialog.show();
    }

    /**
     * Requests page 1 of 10 orders for this user and model "UM01", newest receive date first. If
     * the shown order is not among those 10, the screen keeps its current data.
     */
    private void queryCurrentOrder() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject orderJsonObject = new JSONObject();
            orderJsonObject.put("receiveruserid", User.get(this).getUserId());
            orderJsonObject.put("articleproductmodel", "UM01");
            jsonObject.put("current", "1");
            jsonObject.put("order", "receivedate");
            jsonObject.put("size", "10");
            jsonObject.put("sort", "desc");
            jsonObject.put("entity", orderJsonObject);
            ServiceApi.queryNewCurrentOrder(User.get(this).getUserToken(), jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // Checks for a non-null, non-empty "records" array before indexing into
                        // it.
                        if (!jsonObject.isNull("records") && jsonObject.optJSONArray("records").length() > 0) {
                            JSONArray jsonArray = jsonObject.optJSONArray("records");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject orderJsonObject = jsonArray.optJSONObject(i);
                                // Matching ignores case against mTransferid. The first match wins
                                // and the return stops the scan.
                                if (orderJsonObject.optString("sharedorderid").equalsIgnoreCase(mTransferid)) {
                                    mOrderJson = orderJsonObject;
                                    // onResponse runs on an OkHttp background thread, so the view
                                    // update is posted to the UI thread. mOrderJson has already
                                    // been swapped by then.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            initView();
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getOrderOnId() {
        try {
            JSONObject jsonObject = new JSONObject();
            // The request body carries only the order id.
            jsonObject.put("sharedorderid", mTransferid);
            ServiceApi.getNewOrderOnId(User.get(this).getUserToken(), jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        new JSONObject(response.body().string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
