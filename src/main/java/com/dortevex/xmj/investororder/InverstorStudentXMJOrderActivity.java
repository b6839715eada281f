/*
 * Runs an order screen where the user picks a unit count, sees a tiered unit price and total,
 * enters contact details, and pays for the order through Alipay or WeChat. Count changes from the
 * plus and minus rows and from typing all update the same fields: mXmjNum, mUnitPrice and
 * mTotalMoney. Paying takes three steps: local validation, a server call that creates the order
 * and returns its id, then a second server call that returns payment data for the chosen channel.
 * Alipay returns its result in a callback. The WeChat result comes back as a broadcast that this
 * activity registers for in onCreate and unregisters in onDestroy. The static flag
 * InverstorXMJOrderActivity.IS_PAY gates which broadcasts are acted on.
 */
package com.dortevex.xmj.investororder;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.Util;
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Activity that owns the whole order flow; it handles clicks on every row itself through onClick.
 */
public class InverstorStudentXMJOrderActivity extends BaseActivity implements View.OnClickListener {

    private ApplyInvestorSuccessDialog mApplyInvestorSuccessDialog;
    /**
     * Kept as a field so showOutMoneyMsgDialog and onDestroy can dismiss the payment selector
     * after it has been shown.
     */
    private XmjOrderPaySelectorDialog mXmjOrderPaySelectorDialog;
    private RelativeLayout mReduceRelativeLayout;
    private EditText mNumEditTextView;
    private TextView mUnitPriceTextView;
    private RelativeLayout mAddRelativeLayout;
    private TextView mThrowTypeTextView;
    private EditText mNameEditText;
    private EditText mPhoneEditTextView;
    private EditText mAddressEditTextView;
    private RelativeLayout mPayRelativeLayout;
    private TextView mTotalMonetTextView;

    /**
     * Always set as mXmjNum * (mUnitPrice + mProcedures). For example, 3 units at 299 with no fee
     * gives 897.
     */
    private long mTotalMoney;
    /**
     * Starts at 299, the tier price for counts from 1 to 9, which matches the starting count of 1.
     */
    private long mUnitPrice = 299;
    private long mProcedures = 0;//手续费，暂时为0
    private MsgTipDialog mMsgTipDialog;

    /**
     * WeChat API handle created in onCreate and used in payXmjOrderOnWX to send the payment
     * request.
     */
    private IWXAPI msgApi;
    private RelativeLayout mPhoneRelativeLayout;
    private RelativeLayout mAddressRelativeLayout;
    private RelativeLayout mNameRelativeLayout;
    private RelativeLayout mContractRelativeLayout;

    /**
     * Current unit count; shared by the click handlers, the text watcher, validation and the order
     * request.
     */
    private long mXmjNum;
    /**
     * Sent to the server as launchtype; it is set to "PLATFORM" in onCreate and nothing else
     * changes it.
     */
    private String mThrowType;
    private String mUserName;
    private String mUserPhone;
    private String mAddress;

    /**
     * Holds only the most recently shown progress dialog; disDialog can dismiss only this one.
     */
    private MyProgressDialog mMyProgressDialog;
    /**
     * Overwritten from the server's "everinvest" field by each payment request. After a successful
     * payment it decides between a toast-and-finish and the success dialog.
     */
    private boolean mIsFirstOrder = true;//是否为第一次购买，true为是，false为不是

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, or they would return null.
        super.onCreate(savedInstanceState);
        setToolBarTitle("投资");
        setContentView(R.layout.activity_inverstor_student_xmj_order);
        //微信appId
        msgApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
        mReduceRelativeLayout = (RelativeLayout) findViewById(R.id.reduceRelativeLayout);
        mNumEditTextView = (EditText) findViewById(R.id.numEditTextView);
        mUnitPriceTextView = (TextView) findViewById(R.id.unitPriceTextView);
        mAddRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);
        mThrowTypeTextView = (TextView) findViewById(R.id.throwTypeTextView);
        mNameEditText = (EditText) findViewById(R.id.nameEditText);
        mPhoneEditTextView = (EditText) findViewById(R.id.phoneEditTextView);
        mAddressEditTextView = (EditText) findViewById(R.id.addressEditTextView);
        mTotalMonetTextView = (TextView) findViewById(R.id.totalMonetTextView);
        mPhoneRelativeLayout = (RelativeLayout) findViewById(R.id.phoneRelativeLayout);
        mAddressRelativeLayout = (RelativeLayout) findViewById(R.id.addressRelativeLayout);
        mNameRelativeLayout = (RelativeLayout) findViewById(R.id.nameRelativeLayout);
        mPayRelativeLayout = (RelativeLayout) findViewById(R.id.payRelativeLayout);
        mContractRelativeLayout = (RelativeLayout) findViewById(R.id.contractRelativeLayout);

        // Defaults: one unit and the platform launch type. Name and phone are prefilled from the
        // logged-in user's nickname and username.
        mXmjNum = 1;
        mThrowType = "PLATFORM";
        mUserName = User.get(this).getNickname();
        mUserPhone = User.get(this).getUsername();

        mNameEditText.setText(mUserName);
        mPhoneEditTextView.setText(mUserPhone);
        mNumEditTextView.setText(mXmjNum + "");
        // 1 * (299 + 0) = 299, shown as the starting total.
        mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
        mTotalMonetTextView.setText(mTotalMoney + "");

        mReduceRelativeLayout.setOnClickListener(this);
        mAddRelativeLayout.setOnClickListener(this);
        mPayRelativeLayout.setOnClickListener(this);
        mPhoneRelativeLayout.setOnClickListener(this);
        mAddressRelativeLayout.setOnClickListener(this);
        mNameRelativeLayout.setOnClickListener(this);
        mContractRelativeLayout.setOnClickListener(this);

        // The watcher also fires on the setText calls made in onClick, so every count change is
        // recomputed a second time from the field's text.
        mNumEditTextView.addTextChangedListener(mTextWatcher);

        // Listens for the WeChat success and failure broadcasts; the receiver must be unregistered
        // in onDestroy to pair with this.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.smrtline.xmj.WX_PAY_FAIL");
        filter.addAction("com.smrtline.xmj.WX_PAY_SUCCESS");
        registerReceiver(mReceiver, filter);
    }

    /**
     * Dismisses any progress dialog left showing when the user returns to this screen, for example
     * after switching to a payment app.
     */
    @Override
    protected void onResume() {
        super.onResume();
        disDialog();
    }

    /**
     * Clears the static pay flags so that later broadcasts are not acted on after this screen is
     * gone. It then dismisses any open dialog so none outlives the activity window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        InverstorXMJOrderActivity.IS_PAY = false;
        MyApplication.IS_TO_INVERSTOR_ORDER = false;
        if (mXmjOrderPaySelectorDialog != null && mXmjOrderPaySelectorDialog.isShowing()) {
            mXmjOrderPaySelectorDialog.dismiss();
        }
        if (mApplyInvestorSuccessDialog != null && mApplyInvestorSuccessDialog.isShowing()) {
            mApplyInvestorSuccessDialog.dismiss();
        }
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }
        unregisterReceiver(mReceiver);
        disDialog();

    }

    /**
     * Dispatches on the clicked row id; the count rows recompute price and total, the pay row
     * validates input, and the other rows focus a field or open the contract.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reduceRelativeLayout:
                // For a count above 0 the count drops by one and the tier is chosen again. From 10
                // it goes to 9, and the price goes back from 288 to 299. From 1 it goes to 0, so
                // the total becomes 0.
                if (mXmjNum > 0) {
                    mXmjNum = mXmjNum - 1;
                    // Tier rule shared with the add branch and the text watcher: above 499 costs
                    // 218, 100 to 499 costs 258, 10 to 99 costs 288, and anything lower costs 299.
                    if (mXmjNum > 499) {
                        mUnitPrice = 218;
                    } else if (mXmjNum > 99) {
                        mUnitPrice = 258;
                    } else if (mXmjNum > 9) {
                        mUnitPrice = 288;
                    } else {
                        mUnitPrice = 299;
                    }
                    mUnitPriceTextView.setText("￥" + mUnitPrice);
                    mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
                    mNumEditTextView.setText(mXmjNum + "");
                    mTotalMonetTextView.setText(mTotalMoney + "");
                } else {
                    // Reached when the count is already 0 or below; resets to one unit at 299.
                    mXmjNum = 1;
                    mUnitPrice = 299;
                    mUnitPriceTextView.setText("￥" + mUnitPrice);
                    mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
                    mNumEditTextView.setText(mXmjNum + "");
                    mTotalMonetTextView.setText(mTotalMoney + "");
                }
                break;
            case R.id.addRelativeLayout:
                try {
                    // Each tap adds one, but the count is held to at most 99. So tapping from 99
                    // keeps it at 99 at 288 each, a total of 28512.
                    mXmjNum = mXmjNum + 1;
                    if (mXmjNum > 99) {
                        mXmjNum = 99;
                    }
                    if (mXmjNum > 499) {
                        mUnitPrice = 218;
                    } else if (mXmjNum > 99) {
                        mUnitPrice = 258;
                    } else if (mXmjNum > 9) {
                        mUnitPrice = 288;
                    } else {
                        mUnitPrice = 299;
                    }
                    mUnitPriceTextView.setText("￥" + mUnitPrice);
                    mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
                    mNumEditTextView.setText(mXmjNum + "");
                    mTotalMonetTextView.setText(mTotalMoney + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.payRelativeLayout:
                //确认支付
                mUserName = mNameEditText.getText().toString().trim();
                // The trimmed field text is read into the fields here so that createInverstorOrder
                // sends what the user sees now.
                mUserPhone = mPhoneEditTextView.getText().toString().trim();
                mAddress = mAddressEditTextView.getText().toString().trim();
                // Typed counts can be anything the watcher parses, so the 1 to 99 range is
                // enforced again here before any order is made.
                if (mXmjNum < 1) {
                    Toast.makeText(getApplication(), "投资小魔夹需1个以上", Toast.LENGTH_SHORT).show();
                    return;
                } else if (mXmjNum > 99) {
                    Toast.makeText(getApplication(), "最多只能购买99台小魔夹", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Checks run in order: name, phone, phone format, then address. The first failure
                // shows its toast and returns without opening the pay selector.
                if (TextUtils.isEmpty(mUserName)) {
                    Toast.makeText(getApplication(), "请输入联系人姓名", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(mUserPhone)) {
                    Toast.makeText(getApplication(), "请输入联系手机号", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (!Util.validationPhoneNumber(mUserPhone)) {
                        Toast.makeText(getApplication(), "请输入正确手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (TextUtils.isEmpty(mAddress)) {
                    Toast.makeText(getApplication(), "请输入详细收件地址", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Passing all checks opens the channel selector; the order is created only after a
                // channel is picked.
                showPaySelectorDialog();
                break;
            case R.id.phoneRelativeLayout:
                //让电话框获取焦点
                mPhoneEditTextView.setFocusable(true);
                // The tap on a row moves focus into its field, puts the cursor at the end and asks
                // for the soft keyboard.
                mPhoneEditTextView.setFocusableInTouchMode(true);
                mPhoneEditTextView.requestFocus();
                mPhoneEditTextView.setSelection(mPhoneEditTextView.getText().length());
                InputMethodManager phoneIMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                phoneIMM.showSoftInput(mPhoneEditTextView, 0);
                break;
            case R.id.addressRelativeLayout:
                //让地址获取焦点
                mAddressEditTextView.setFocusable(true);
                mAddressEditTextView.setFocusableInTouchMode(true);
                mAddressEditTextView.requestFocus();
                mAddressEditTextView.setSelection(mAddressEditTextView.getText().length());
                InputMethodManager addressIMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                addressIMM.showSoftInput(mAddressEditTextView, 0);
                break;
            case R.id.contractRelativeLayout:
                // Contract rows pass true for counts of 10 to 99 and false for 0 to 9. For
                // example, 12 units passes true.
                if (mXmjNum > 99) return;
                Intent intent = new Intent(this, InverstorContractActivity.class);
                if (mXmjNum > 9) {
                    intent.putExtra("com.dortevex.EXTRA_VALUE", true);
                } else {
                    intent.putExtra("com.dortevex.EXTRA_VALUE", false);
                }
                startActivity(intent);
                break;
            case R.id.nameRelativeLayout:
                //获取姓名焦点
                mNameEditText.setFocusable(true);
                mNameEditText.setFocusableInTouchMode(true);
                mNameEditText.requestFocus();
                mNameEditText.setSelection(mNameEditText.getText().length());
                InputMethodManager nameIMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                nameIMM.showSoftInput(mNameEditText, 0);
                break;
        }
    }

    /**
     * Keeps count, price and total in step with what is typed into the count field.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            try {
                String numStr = charSequence.toString();
                long num;
                // An empty field sets the count and total to 0, but the unit price and its label
                // keep their last value.
                if (numStr == null || numStr.length() == 0) {
                    mXmjNum = 0;
                    mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
                    mTotalMonetTextView.setText(mTotalMoney + "");
                } else {
                    // Non-numeric text makes Long.valueOf throw. The catch below then leaves all
                    // values as they were. A number typed here is not clamped to 99, so a count of
                    // 150 gets the 258 tier.
                    num = Long.valueOf(numStr);
                    mXmjNum = num;
                    if (mXmjNum > 499) {
                        mUnitPrice = 218;
                    } else if (mXmjNum > 99) {
                        mUnitPrice = 258;
                    } else if (mXmjNum > 9) {
                        mUnitPrice = 288;
                    } else {
                        mUnitPrice = 299;
                    }
                    mUnitPriceTextView.setText("￥" + mUnitPrice);
                    mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
                    mTotalMonetTextView.setText(mTotalMoney + "");

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    /**
     * Handles the WeChat payment outcome that is broadcast back into the app.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than the success action is treated as failure, which only dismisses
            // the progress dialog.
            if (intent.getAction().equalsIgnoreCase("com.smrtline.xmj.WX_PAY_SUCCESS")) {
                // IS_PAY is set true only after an order has been created, so broadcasts that
                // arrive before that do nothing.
                if (InverstorXMJOrderActivity.IS_PAY) {
                    //微信支付成功
                    disDialog();
                    // Same result rule as the Alipay path: false shows the success dialog, and
                    // true shows a toast and closes the screen.
                    if (!mIsFirstOrder) {
                        showApplyInvestorSuccessDialog();
                    } else {
                        Toast.makeText(getApplication(), "支付成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            } else {
                if (InverstorXMJOrderActivity.IS_PAY) {
                    //微信支付失败
                    disDialog();
                }
            }
        }
    };

    /**
     * Replaces the stored progress dialog reference, so callers dismiss the previous one first or
     * it can no longer be dismissed through disDialog.
     */
    private void showDialog(String message) {
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(message);
    }

    //隐藏dialog
    private void disDialog() {
        // Safe to call when no dialog has been shown yet; the field is null until the first
        // showDialog.
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Builds a fresh selector each time, so its stored reference always points at the one now
     * showing.
     */
    private void showPaySelectorDialog() {
        mXmjOrderPaySelectorDialog = new XmjOrderPaySelectorDialog(this,
                new XmjOrderPaySelectorDialog.DialogClickListener() {
                    /**
                     * payType 1 支付宝 2 微信
                     */
                    @Override
                    public void onLeftBtnClick(Dialog dialog, int payType) {
                        // For channel 2, totals above 3000 first ask for confirmation. At 288
                        // each, 11 units (3168) triggers the prompt but 10 units (2880) does not.
                        // The selector stays open under the prompt.
                        if (payType == 2) {
                            if (mTotalMoney > 3000) {
                                showOutMoneyMsgDialog(
                                        "微信支付金额超过单日限额，支付会产生相应的手续费，是否继续支付？",
                                        "信息提示", payType);
                            } else {
                                // The selector is dismissed and the progress dialog shown before
                                // the request starts, so the request callbacks can close that same
                                // progress dialog.
                                dialog.dismiss();
                                showDialog("正在生成订单");
                                createInverstorOrder(payType);
                            }
                        } else {
                            dialog.dismiss();
                            showDialog("正在生成订单");
                            createInverstorOrder(payType);
                        }
                    }

                    @Override
                    public void onRightBtnClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
        mXmjOrderPaySelectorDialog.show();
    }

    /**
     * Both buttons do the same thing: close the dialog, clear the application flag and finish the
     * activity.
     */
    private void showApplyInvestorSuccessDialog() {
        mApplyInvestorSuccessDialog = new ApplyInvestorSuccessDialog(this,
                new ApplyInvestorSuccessDialog.DialogClickListener() {
                    @Override
                    public void onLeftBtnClick(Dialog dialog) {
                        //关闭
                        dialog.dismiss();
                        MyApplication.IS_TO_INVERSTOR_ORDER = false;
                        finish();
                    }

                    @Override
                    public void onRightBtnClick(Dialog dialog, String phone) {
                        //点击号码
                        dialog.dismiss();
                        MyApplication.IS_TO_INVERSTOR_ORDER = false;
                        finish();
                    }
                });
        mApplyInvestorSuccessDialog.show();
    }

    /**
     * Confirmation shown for large payments; payType is carried through unchanged to
     * createInverstorOrder.
     */
    private void showOutMoneyMsgDialog(String msg, String title, int payType) {
        mMsgTipDialog = new MsgTipDialog(this, msg, title, "继续支付", "返回切换", 0xff3e95ea,
                true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
                // The selector is still open beneath this prompt, so it is closed here before the
                // order starts.
                if (mXmjOrderPaySelectorDialog != null
                        && mXmjOrderPaySelectorDialog.isShowing()) {
                    mXmjOrderPaySelectorDialog.dismiss();
                }
                showDialog("正在生成订单");
                createInverstorOrder(payType);
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String phone) {
                dialog.dismiss();
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * First server step: creates the order from the current fields, then passes the returned order
     * id to the payment call for the chosen channel.
     */
    private void createInverstorOrder(final int payType) {
        Map<String, String> map = new HashMap<>();
        map.put("investoraccount", User.get(this).getUsername());
        map.put("launchtype", mThrowType);
        map.put("phoneholdernum", mXmjNum + "");
        map.put("token", User.get(this).getUserToken());
        map.put("mailingcontact", mUserName);
        map.put("mailingnumber", mUserPhone);
        // Address is added to the request only when it is non-null; the pay-row check has already
        // required it to be non-empty.
        if (mAddress != null) {
            map.put("mailingaddress", mAddress);
        }

        // The callbacks run off the UI thread, so every view and toast change below goes through
        // runOnUiThread.
        ServiceApi.createInverstorOrder(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "生成订单失败，请检查网络是否正常", Toast
                                .LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on the callback thread; if that read or parse
                    // throws, the catch at the end shows a parse-error toast.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success requires code 200; any other code shows the server's message
                            // and stops.
                            if (json.optInt("code") == 200) {
                                disDialog();
                                // The flag is set before payment starts, so the WeChat broadcast
                                // receiver acts on results from this order.
                                InverstorXMJOrderActivity.IS_PAY = true;
                                // A missing "record" object makes object null, and the next line
                                // would then throw.
                                JSONObject object = json.optJSONObject("record");
                                String invsetOrderId = object.optString("investorderid");
                                //支付宝支付
                                if (payType == 1) {
                                    showDialog("正在申请支付宝");
                                    payXmjOrderOnAlipay(invsetOrderId);
                                } else {//微信支付
                                    showDialog("正在申请微信");
                                    payXmjOrderOnWX(invsetOrderId);
                                }
                            } else {
                                // On failure only one toast is shown, and the user stays on the
                                // selector-free form.
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast
                                        .LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            }
        });
    }

    //支付宝
    private void payXmjOrderOnAlipay(String inverstorOrderId) {
        // Second step for Alipay: fetches the signed order string for the order id and hands it to
        // the Alipay SDK.
        Map<String, String> map = new HashMap<>();
        map.put("investorderid", inverstorOrderId);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.payXmjOrderOnAlipay(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "生成订单失败，请检查网络是否正常", Toast
                                .LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Parsed on the network thread; the UI work that uses json runs later on the
                    // main thread.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The progress dialog is closed before the SDK opens, so the
                                // payment screen is not covered.
                                disDialog();
                                if (json.optInt("code") == 200) {
                                    // getString throws if "record" is missing. The surrounding
                                    // catch turns that into the payment-failure toast.
                                    String orderInfo = json.getString("record");// 订单信息
                                    // Boolean.valueOf gives true only for the text "true" in any
                                    // case. Any other value, including an empty string from a
                                    // missing field, gives false.
                                    mIsFirstOrder = Boolean.valueOf(json.optString
                                            ("everinvest"));
                                    // payV2 blocks until the user finishes paying, so it runs on
                                    // the new thread started below, and the result is posted back
                                    // to the main thread.
                                    Runnable payRunnable = new Runnable() {

                                        @Override
                                        public void run() {
                                            // 构造PayTask 对象
                                            PayTask alipay = new PayTask
                                                    (InverstorStudentXMJOrderActivity.this);
                                            // 调用支付接口，获取支付结果
                                            Map<String, String> result = alipay.payV2
                                                    (orderInfo, true);

                                            // PayResult wraps the map from the SDK; only its
                                            // status code is checked below.
                                            PayResult payResult = new PayResult(result);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Its return value is not used; the branch depends
                                                    // only on the status.
                                                    payResult.getResult();
                                                    String resultStatus = payResult
                                                            .getResultStatus();
                                                    // 判断resultStatus 为9000则代表支付成功
                                                    if (TextUtils.equals(resultStatus, "9000")) {
                                                        if (!mIsFirstOrder) {
                                                            showApplyInvestorSuccessDialog();
                                                        } else {
                                                            Toast.makeText
                                                                    (InverstorStudentXMJOrderActivity.this,
                                                                            "订单支付成功",
                                                                            Toast.LENGTH_SHORT
                                                                    ).show();
                                                            finish();
                                                        }
                                                    } else {
                                                        // "8000"代表支付结果确认中
                                                        if (TextUtils.equals(resultStatus,
                                                                "8000")) {
                                                            Toast.makeText
                                                                    (InverstorStudentXMJOrderActivity.this,
                                                                            "支付结果确认中",
                                                                            Toast.LENGTH_SHORT
                                                                    ).show();

                                                        } else {
                                                            // 其他值判断为支付失败
                                                            Toast.makeText
                                                                    (InverstorStudentXMJOrderActivity.this,
                                                                            "支付失败",
                                                                            Toast.LENGTH_SHORT
                                                                    ).show();

                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    };

                                    // 在子线程中调用支付
                                    Thread payThread = new Thread(payRunnable);
                                    // Once this thread is started, the UI-thread callback returns
                                    // at once; the payment result arrives later through the posted
                                    // runnable.
                                    payThread.start();
                                } else {
                                    disDialog();
                                    Toast.makeText(getApplication(), json.optString("message"),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                disDialog();
                                Toast.makeText(getApplication(), "支付失败，请重试",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            }
        });

    }

    /**
     * Second step for WeChat: fetches prepay data for the order id, builds and signs a payment
     * request, and sends it to WeChat.
     */
    private void payXmjOrderOnWX(String inverstorOrderId) {
        Map<String, String> map = new HashMap<>();
        map.put("investorderid", inverstorOrderId);
        map.put("token", User.get(this).getUserToken());
        // Same threading as the other requests: parse on the callback thread, act on the UI
        // thread.
        ServiceApi.payXmjOrderOnWX(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "生成订单失败，请检查网络是否正常", Toast
                                .LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (json.optInt("code") == 200) {
                                    // Read before sending the request so that the broadcast
                                    // receiver uses this response's value when the result arrives.
                                    mIsFirstOrder = Boolean.valueOf(json.optString
                                            ("everinvest"));
                                    JSONObject object = json.optJSONObject("record");
                                    // On this path the progress dialog stays up after sendReq;
                                    // onResume or the result broadcast dismisses it.
                                    PayReq req = new PayReq();
                                    req.appId = "WX_APP_ID_PLACEHOLDER";
                                    req.partnerId = object.optString("partnerId");
                                    req.prepayId = object.optString("prepayId");
                                    req.packageValue = "Sign=WXPay";
                                    // The nonce is upper-cased before it goes into both the
                                    // request and the signature, so the two stay consistent.
                                    req.nonceStr = object.optString("nonceStr").toUpperCase();
                                    req.timeStamp = object.optString("timeStamp");

                                    // Parameters are added in alphabetical order of their keys,
                                    // and genAppSign joins them in list order, so this order is
                                    // the order that gets signed.
                                    List<NameValuePair> signParams = new LinkedList<>();
                                    signParams.add(new BasicNameValuePair("appid", req.appId));
                                    signParams.add(new BasicNameValuePair("noncestr", req
                                            .nonceStr));
                                    signParams.add(new BasicNameValuePair("package", req
                                            .packageValue));
                                    signParams.add(new BasicNameValuePair("partnerid", req
                                            .partnerId));
                                    signParams.add(new BasicNameValuePair("prepayid", req
                                            .prepayId));
                                    signParams.add(new BasicNameValuePair("timestamp", req
                                            .timeStamp));

                                    // The signature must be computed after every field it covers
                                    // is set, since it is taken from the values in signParams.
                                    req.sign = genAppSign(signParams);
                                    // Registers the app id with WeChat before sending the request.
                                    msgApi.registerApp("WX_APP_ID_PLACEHOLDER");
                                    msgApi.sendReq(req);
                                } else {
                                    // A non-200 code shows the server message and leaves the order
                                    // unpaid.
                                    disDialog();
                                    Toast.makeText(getApplication(), json.optString("message"),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                disDialog();
                                Toast.makeText(getApplication(), "支付失败，请重试",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Joins the pairs as name=value& in list order, appends the key entry, then returns the
     * upper-case MD5 hex digest. For pairs a=1 and b=2 the hashed text is "a=1&b=2&key=" followed
     * by the key constant.
     */
    private String genAppSign(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        sb.append("key=");
        sb.append("WX_API_KEY_PLACEHOLDER");
        // getBytes uses the platform default charset, so non-ASCII values are hashed in that
        // encoding.
        return MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
    }
}
