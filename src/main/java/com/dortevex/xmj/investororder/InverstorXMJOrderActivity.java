/*
 * Lets the user order between 10 and 99 units under a tiered unit price, fill in contact details
 * and place the order either against a wallet balance or through an Alipay or WeChat Pay payment.
 * onCreate fills in defaults and registers a receiver for WeChat Pay results, and onResume
 * refreshes the wallet balances that the pay button later checks. The pay button validates input
 * and, if the balance covers the total, calls addInvestorOrderOnOffline. The payment-selector
 * dialog runs createInverstorOrder, which on success hands the new order id to payXmjOrderOnAlipay
 * or payXmjOrderOnWX. The count, unit price and total are shared fields that every quantity change
 * recomputes together.
 */
package com.dortevex.xmj.investororder;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import com.dortevex.xmj.wallet.RechargeActivity;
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
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class InverstorXMJOrderActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static flag that createInverstorOrder sets to true once the server returns an order id, and
     * that onDestroy clears. mReceiver reacts only while it is true, so a WeChat Pay result
     * broadcast that arrives before an order has been created here does nothing.
     */
    public static boolean IS_PAY = false;

    private XmjOrderPaySelectorDialog mXmjOrderPaySelectorDialog;
    private ApplyInvestorSuccessDialog mApplyInvestorSuccessDialog;
    private MsgTipDialog mMsgTipDialog;

    /**
     * Balances are kept as the server's "amount" strings and parsed with Double.valueOf only when
     * the pay button is pressed. The "0.0" defaults let that parse succeed even if no matching
     * wallet record ever arrives.
     */
    private String mXMJBalance = "0.0";
    private String mXMJMS2Balance = "0.0";
    private String mUmbrellaBalance = "0.0";
    /**
     * Becomes true only on the UI thread after a wallet response with code 200, and false after a
     * network failure. A non-200 response leaves it unchanged. The pay button refuses to compare
     * balances while it is false.
     */
    private boolean mWalletInfoLoaded = false;//钱包信息是否获取成功

    private EditText mNumEditTextView;
    private TextView mUnitPriceTextView;
    private TextView mThrowTypeTextView;
    private EditText mPhoneEditTextView;
    private TextView mTotalMonetTextView;
    private EditText mNameEditText;

    private RelativeLayout mReduceRelativeLayout;
    private RelativeLayout mAddRelativeLayout;
    private RelativeLayout mNameRelativeLayout;
    private RelativeLayout mPhoneRelativeLayout;
    private RelativeLayout mPayRelativeLayout;
    private RelativeLayout mContractRelativeLayout;

    private MyProgressDialog mMyProgressDialog;

    //用户下单时选的投资小魔夹数量/发射类型ID/总金额
    private long mXmjNum;
    /**
     * Sent as "launchtype" by createInverstorOrder. addInvestorOrderOnOffline does not read it and
     * sends "PLATFORM" directly.
     */
    private String mThrowType;
    /**
     * Every code path that changes the count also recomputes this as count × (unit price + fee).
     * For example, the default 10 units give 10 × (399 + 0) = 3990.
     */
    private long mTotalMoney;
    private String mUserName;
    private String mUserPhone;
    /**
     * Sent as "mailingaddress" only when it is non-null.
     */
    private String mAddress;
    /**
     * The tiers used throughout are 399 for up to 49 units, 379 for 50 to 99 and 359 above 99.
     */
    private long mUnitPrice = 399;//默认单价399元
    /**
     * A per-unit fee added to the unit price in every total computation. It is zero, so the total
     * is just count × unit price.
     */
    private long mProcedures = 0;//手续费
    /**
     * Overwritten from the "everinvest" field of a payment response. After a successful payment,
     * false shows ApplyInvestorSuccessDialog, while true shows a toast and finishes the activity.
     */
    private boolean mIsFirstOrder = true;//是否为首投资，跳转不同页面使用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("投资");
        setContentView(R.layout.activity_inverstor_xmj_order);

        // The same app id is registered again in payXmjOrderOnWX just before sendReq.
        msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);

        mReduceRelativeLayout = (RelativeLayout) findViewById(R.id.reduceRelativeLayout);
        mNumEditTextView = (EditText) findViewById(R.id.numEditTextView);
        mUnitPriceTextView = (TextView) findViewById(R.id.unitPriceTextView);
        mAddRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);
        mThrowTypeTextView = (TextView) findViewById(R.id.throwTypeTextView);
        mNameEditText = (EditText) findViewById(R.id.nameEditText);
        mPhoneEditTextView = (EditText) findViewById(R.id.phoneEditTextView);
        mTotalMonetTextView = (TextView) findViewById(R.id.totalMonetTextView);
        mPhoneRelativeLayout = (RelativeLayout) findViewById(R.id.phoneRelativeLayout);
        mNameRelativeLayout = (RelativeLayout) findViewById(R.id.nameRelativeLayout);
        mPayRelativeLayout = (RelativeLayout) findViewById(R.id.payRelativeLayout);
        mContractRelativeLayout = (RelativeLayout) findViewById(R.id.contractRelativeLayout);

        // The default of 10 matches the minimum that the pay button and the reduce button enforce.
        mXmjNum = 10;
        mThrowType = "PLATFORM";//默认使用平台发射
        // The contact name starts as the user's nickname and the phone starts as the account's
        // username. The pay button re-reads both fields, so whatever the user edits takes
        // precedence.
        mUserName = User.get(this).getNickname();
        mUserPhone = User.get(this).getUsername();

        mNameEditText.setText(mUserName);
        mPhoneEditTextView.setText(mUserPhone);
        mNumEditTextView.setText(mXmjNum + "");
        // The total is computed here by hand because the text watcher is only attached at the end
        // of onCreate, so the setText above does not trigger it.
        mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
        mTotalMonetTextView.setText(mTotalMoney + "");

        mReduceRelativeLayout.setOnClickListener(this);
        mAddRelativeLayout.setOnClickListener(this);
        mPayRelativeLayout.setOnClickListener(this);
        mPhoneRelativeLayout.setOnClickListener(this);
        mNameRelativeLayout.setOnClickListener(this);
        mContractRelativeLayout.setOnClickListener(this);

        // From here on, every text change in the count field goes through onTextChanged, including
        // the setText calls made by the plus and minus buttons.
        mNumEditTextView.addTextChangedListener(mTextWatcher);

        //注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.smrtline.xmj.WX_PAY_FAIL");
        filter.addAction("com.smrtline.xmj.WX_PAY_SUCCESS");
        // The registerReceiver overload that takes flags exists from API 33. With
        // RECEIVER_NOT_EXPORTED, broadcasts sent by other apps are not delivered to mReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        // This also runs when the user returns from RechargeActivity or from a payment app, so the
        // balances used by the pay button are refreshed each time the screen comes back.
        super.onResume();

        //获取钱包信息
        getNewWalletInfo();

        //关闭加载框
        disDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resetting the static flags means a later instance starts with no pending payment state.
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

        // Pairs with the registration in onCreate. Without it the receiver would stay registered
        // against a destroyed activity.
        unregisterReceiver(mReceiver);
        disDialog();
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                String nums = s.toString();
                // An emptied field gives a count of 0 and a total of 0. The unit price and its
                // label keep their previous values.
                if (nums == null || nums.length() == 0) {

                    mXmjNum = 0;
                    mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
                    mTotalMonetTextView.setText(mTotalMoney + "");
                } else {
                    // Long.valueOf throws on non-digit or overflowing text. The catch below then
                    // leaves the price and total at their last values, although mXmjNum may
                    // already hold a parsed count. For example, typing "120" sets the price to 359
                    // and the total to 120 × 359 = 43080.
                    mXmjNum = Long.valueOf(nums);
                    if (mXmjNum > 99) {
                        mUnitPrice = 359;
                    } else if (mXmjNum > 49) {
                        mUnitPrice = 379;
                    } else {
                        mUnitPrice = 399;
                    }

                    // The price label is refreshed before the total so that both always show the
                    // same tier.
                    mUnitPriceTextView.setText("￥" + mUnitPrice);
                    mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
                    mTotalMonetTextView.setText(mTotalMoney + "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reduceRelativeLayout:
                // Each tap lowers the count by one, but never below 10. For example, going from 50
                // to 49 drops out of the 379 tier, so the price becomes 399 and the total 49 × 399
                // = 19551.
                if (mXmjNum > 10) {
                    mXmjNum--;

                    if (mXmjNum > 99) {
                        mUnitPrice = 359;
                    } else if (mXmjNum > 49) {
                        mUnitPrice = 379;
                    } else {
                        mUnitPrice = 399;
                    }

                    mUnitPriceTextView.setText("￥" + mUnitPrice);
                    mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
                    // This setText also fires onTextChanged, which recomputes the same price and
                    // total from the new text.
                    mNumEditTextView.setText(mXmjNum + "");
                    mTotalMonetTextView.setText(mTotalMoney + "");
                } else {

                    // A count of 10 or less, for example 0 after the field was cleared, is reset
                    // to the minimum of 10 at the base price, which gives a total of 3990.
                    mXmjNum = 10;
                    mUnitPrice = 399;
                    mUnitPriceTextView.setText("￥" + mUnitPrice);
                    mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
                    mNumEditTextView.setText(mXmjNum + "");
                    mTotalMonetTextView.setText(mTotalMoney + "");
                }
                break;
            case R.id.addRelativeLayout:
                try {
                    // Each tap raises the count by one, capped at 99. For example, going from 49
                    // to 50 enters the 379 tier, so the total becomes 50 × 379 = 18950.
                    mXmjNum++;

                    if (mXmjNum > 99) {
                        mXmjNum = 99;
                    }

                    if (mXmjNum > 99) {
                        mUnitPrice = 359;
                    } else if (mXmjNum > 49) {
                        mUnitPrice = 379;
                    } else {
                        mUnitPrice = 399;
                    }

                    mUnitPriceTextView.setText("￥" + mUnitPrice);
                    mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
                    mNumEditTextView.setText(mXmjNum + "");
                    mTotalMonetTextView.setText(mTotalMoney + "");
                } catch (Exception e) {
                    // Any exception here is only logged, and the fields keep whatever values had
                    // been assigned before the failure.
                    e.printStackTrace();
                }
                break;
            case R.id.payRelativeLayout:
                // The contact fields are read again at tap time, so edits typed since onCreate are
                // the ones that are validated and sent.
                mUserName = mNameEditText.getText().toString().trim();
                mUserPhone = mPhoneEditTextView.getText().toString().trim();

                // A typed count can be outside 10 to 99 because the text watcher does not clamp
                // it. These two checks enforce the range before any order is made.
                if (mXmjNum < 10) {
                    Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "投资小魔夹需10个以上", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mXmjNum > 99) {
                    Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "最多只能购买99台小魔夹", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(mUserName)) {
                    Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "请输入联系人姓名", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(mUserPhone)) {
                    Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "请输入联系手机号", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The validation rule itself lives in Util.validationPhoneNumber. Failing it stops
                // the order here.
                if (!Util.validationPhoneNumber(mUserPhone)) {
                    Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "请输入正确手机号", Toast.LENGTH_SHORT).show();
                    return;
                }

                //测试用户
                if (User.get(this).isUserTest()) {
                    // Test-mode accounts can never place an order from this button. They only get
                    // a message dialog.
                    showMsgDialog("当前为测试模式，不支持下单，请在个人设置页面关闭测试模式");
                } else {
                    // If the wallet has not loaded, this starts another fetch and returns. The
                    // user has to tap pay again once the balances arrive.
                    if (!mWalletInfoLoaded) {
                        Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "获取钱包信息失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                        getNewWalletInfo();
                        return;
                    }
                    double accountBalance;
                    // The same MyApplication.IS_NEW_APP flag decides which product id
                    // addInvestorOrderOnOffline sends.
                    if (MyApplication.IS_NEW_APP) {
                        accountBalance = Double.valueOf(mXMJMS2Balance);
                    } else {
                        accountBalance = Double.valueOf(mXMJBalance);
                    }
                    // A double balance is compared against a long total. For example, a balance of
                    // "3990.00" exactly covers the default total of 3990 and proceeds. A lower
                    // balance leads to the recharge prompt instead.
                    if (accountBalance >= mTotalMoney) {
                        showDialog("正在下单");
                        addInvestorOrderOnOffline();
                    } else {
                        showPayMoneyMsgDialog("账户余额不足，请前往钱包充值页面进行充值");
                    }
                }
                break;
            case R.id.contractRelativeLayout:
                // The contract page only opens while the count is at most 99, the same ceiling the
                // pay button enforces.
                if (mXmjNum > 99) {
                    return;
                }

                Intent intent = new Intent(this, InverstorContractActivity.class);
                intent.putExtra("com.dortevex.EXTRA_VALUE", true);
                startActivity(intent);
                break;
            case R.id.nameRelativeLayout:
                // Tapping the whole row makes the field focusable, moves the cursor to the end of
                // the existing text and opens the soft keyboard on it.
                mNameEditText.setFocusable(true);
                mNameEditText.setFocusableInTouchMode(true);
                mNameEditText.requestFocus();
                mNameEditText.setSelection(mNameEditText.getText().length());
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mNameEditText, 0);
                break;
            case R.id.phoneRelativeLayout:
                mPhoneEditTextView.setFocusable(true);
                mPhoneEditTextView.setFocusableInTouchMode(true);
                mPhoneEditTextView.requestFocus();
                mPhoneEditTextView.setSelection(mPhoneEditTextView.getText().length());
                InputMethodManager immPhone = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                immPhone.showSoftInput(mPhoneEditTextView, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Each call replaces the stored dialog reference, and disDialog dismisses only the most recent
     * one. The payment callbacks therefore call disDialog before showing the next progress
     * message.
     */
    private void showDialog(String mess) {
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(mess);
    }

    /**
     * This is safe to call when no dialog was ever shown, and safe to call repeatedly.
     */
    private void disDialog() {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Type 1 leads to Alipay in createInverstorOrder, and any other type leads to WeChat Pay. For
     * type 2 with a total above 3000, this first shows a confirmation and keeps the selector open.
     * For example, 10 units at 3990 need confirmation, while 7 units at 2793 would not.
     */
    private void showPaySelectorDialog() {
        mXmjOrderPaySelectorDialog = new XmjOrderPaySelectorDialog(this, new XmjOrderPaySelectorDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog, int type) {
                if (type == 2) {
                    if (mTotalMoney > 3000) {
                        showOutMoneyMsgDialog("微信支付金额超过单日限额，支付会产生相应的手续费，是否继续支付？", "信息提示", type);
                    } else {
                        dialog.dismiss();
                        showDialog("正在生成订单");
                        createInverstorOrder(type);
                    }
                } else {
                    dialog.dismiss();
                    showDialog("正在生成订单");
                    createInverstorOrder(type);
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
     * Both buttons do the same thing: they clear MyApplication.IS_TO_INVERSTOR_ORDER and close the
     * order screen.
     */
    private void showApplyInvestorSuccessDialog() {
        mApplyInvestorSuccessDialog = new ApplyInvestorSuccessDialog(this, new ApplyInvestorSuccessDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
                MyApplication.IS_TO_INVERSTOR_ORDER = false;
                finish();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String num) {
                dialog.dismiss();
                MyApplication.IS_TO_INVERSTOR_ORDER = false;
                finish();
            }
        });
        mApplyInvestorSuccessDialog.show();
    }

    /**
     * This replaces mMsgTipDialog, so onDestroy dismisses only the most recently shown message
     * dialog.
     */
    private void showMsgDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String num) {
                dialog.dismiss();
            }
        }, msg);
        mMsgTipDialog.show();
    }

    /**
     * The "continue" button closes both this dialog and the still-open payment selector before
     * creating the order with the type that was passed in. "Back" only closes this dialog, so the
     * user can pick a different method.
     */
    private void showOutMoneyMsgDialog(String msg, String title, int type) {
        mMsgTipDialog = new MsgTipDialog(this, msg, title, "继续支付", "返回切换", -12675606, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
                if (mXmjOrderPaySelectorDialog != null && mXmjOrderPaySelectorDialog.isShowing()) {
                    mXmjOrderPaySelectorDialog.dismiss();
                }
                showDialog("正在生成订单");
                createInverstorOrder(type);
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String num) {
                dialog.dismiss();
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * The right-hand button opens RechargeActivity. When the user comes back, onResume fetches the
     * balances again.
     */
    private void showPayMoneyMsgDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this, msg, "充值提示", "取消", "去充值", -12675606, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String num) {
                dialog.dismiss();
                startActivity(new Intent(InverstorXMJOrderActivity.this, RechargeActivity.class));
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Posts {"userid": ...} with the user token. Each record in the "records" array updates one
     * balance, chosen by its "articleproductmodel" (M4S2, UM01 or M4S, compared
     * case-insensitively). A record counts only when its "fortest" flag matches the user's test
     * mode. If several records match one model, the last one wins. Fields are written on the UI
     * thread, so onClick never sees a partial update.
     */
    private void getNewWalletInfo() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", User.get(this).getUserId());
            ServiceApi.getNewWalletInfo(User.get(this).getUserToken(), jsonObject.toString(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWalletInfoLoaded = false;
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject responseJson = new JSONObject(response.body().string());
                        final JSONArray records = responseJson.optJSONArray("records");
                        // Only a code of 200 marks the wallet as loaded. Any other code leaves
                        // both the flag and the balances untouched.
                        if (responseJson.optInt("code") == 200) {
                            InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWalletInfoLoaded = true;
                                    for (int i = 0; i < records.length(); i++) {
                                        JSONObject jsonObject = records.optJSONObject(i);
                                        //测试用户
                                        if (User.get(InverstorXMJOrderActivity.this).isUserTest()) {
                                            // For example, a test user receiving
                                            // {articleproductmodel: "m4s2", fortest: true, amount:
                                            // "500"} gets mXMJMS2Balance = "500". The same record
                                            // is ignored for a normal user.
                                            if (jsonObject.optString("articleproductmodel").equalsIgnoreCase("M4S2")) {
                                                if (jsonObject.optBoolean("fortest")) {
                                                    mXMJMS2Balance = jsonObject.optString("amount");
                                                }
                                            } else if (jsonObject.optString("articleproductmodel").equalsIgnoreCase("UM01")) {
                                                if (jsonObject.optBoolean("fortest")) {
                                                    mUmbrellaBalance = jsonObject.optString("amount");
                                                }
                                            } else if (jsonObject.optString("articleproductmodel").equalsIgnoreCase("M4S")) {
                                                if (jsonObject.optBoolean("fortest")) {
                                                    mXMJBalance = jsonObject.optString("amount");
                                                }
                                            }
                                            //非测试用户
                                        } else {
                                            // For normal users this mirrors the test branch, but
                                            // only records with fortest false or missing are used,
                                            // because optBoolean defaults to false.
                                            if (jsonObject.optString("articleproductmodel").equalsIgnoreCase("M4S2")) {
                                                if (!jsonObject.optBoolean("fortest")) {
                                                    mXMJMS2Balance = jsonObject.optString("amount");
                                                }
                                            } else if (jsonObject.optString("articleproductmodel").equalsIgnoreCase("UM01")) {
                                                if (!jsonObject.optBoolean("fortest")) {
                                                    mUmbrellaBalance = jsonObject.optString("amount");
                                                }
                                            } else if (jsonObject.optString("articleproductmodel").equalsIgnoreCase("M4S")) {
                                                if (!jsonObject.optBoolean("fortest")) {
                                                    mXMJBalance = jsonObject.optString("amount");
                                                }
                                            }
                                        }
                                    }
                                }
                            });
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

    /**
     * 创建投资订单
     *
     * @param type 支付类型
     */
    private void createInverstorOrder(final int type) {
        // Sends the order's quantity, launch type and contact details. The contact fields must
        // already have been filled by the pay-button validation. On code 200 it sets IS_PAY and
        // passes record.investorderid to the payment call that matches the type. Any other code
        // shows the server's message. A network failure or an unparsable body only dismisses the
        // progress dialog and shows a toast.
        Map<String, String> params = new HashMap<String, String>();

        params.put("investoraccount", User.get(this).getUsername());
        params.put("launchtype", mThrowType);//默认是平台发射
        params.put("phoneholdernum", mXmjNum + "");
        params.put("token", User.get(this).getUserToken());

        params.put("mailingcontact", mUserName);
        params.put("mailingnumber", mUserPhone);
        // The address is optional and is left out of the request entirely when it is null.
        if (mAddress != null) {
            params.put("mailingaddress", mAddress);
        }

        ServiceApi.createInverstorOrder(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "生成订单失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());

                    InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200) {
                                // The current dialog is dismissed first because showDialog below
                                // overwrites the only reference to it.
                                disDialog();
                                // This must be set before the WeChat request goes out, otherwise
                                // mReceiver would ignore the result broadcast.
                                IS_PAY = true;
                                JSONObject object = json.optJSONObject("record");
                                String orderId = object.optString("investorderid");
                                if (type == 1) {
                                    showDialog("正在申请支付宝");
                                    payXmjOrderOnAlipay(orderId);
                                } else {
                                    showDialog("正在申请微信");
                                    payXmjOrderOnWX(orderId);
                                }
                            } else {
                                disDialog();
                                Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 线下投资订单
     */
    private void addInvestorOrderOnOffline() {
        // Places a wallet-funded order for the current count at the current unit price. The
        // test-mode flag is sent as the string "true" or "false". Success shows a message dialog
        // and keeps the screen open. A non-200 code shows the server's message. Network or parse
        // errors show a toast. In every outcome the "正在下单" progress dialog is dismissed.
        Map<String, String> params = new HashMap<String, String>();

        params.put("token", User.get(this).getUserToken());
        params.put("fortest", Boolean.toString(User.get(this).isUserTest()));
        params.put("freegift", "false");
        params.put("launchmode", "PLATFORM");
        params.put("articlenum", Long.toString(mXmjNum));
        // The product id depends on MyApplication.IS_NEW_APP, the same flag that chose which
        // balance was checked at the pay button.
        params.put("articleproductid", MyApplication.IS_NEW_APP ? "56c62a11a6a14d6eb7ab29fbf9f2f8b4" : "d194bd2a29ba48d094648a38a4d5896f");
        params.put("articletype", "phoneholder");
        params.put("investmode", "online ");
        params.put("investortype", "user");
        // This sends the tier price in effect when pay was tapped. For example, 60 units send 379.
        params.put("singleamount", Long.toString(mUnitPrice));
        params.put("investorproportion", "50");
        params.put("investoruserid", User.get(this).getUserId());

        // The contact fields were already checked as non-empty by the pay button. The null checks
        // only keep absent values out of the map.
        if (mUserPhone != null) {
            params.put("mailingnumber", mUserPhone);
        }
        if (mUserName != null) {
            params.put("mailingcontact", mUserName);
        }
        if (mAddress != null) {
            params.put("mailingaddress", mAddress);
        }

        ServiceApi.creatOnlineInvestorOrder(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "网络异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());

                    InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200) {
                                showMsgDialog("投资订单下单成功");
                            } else {
                                Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "解析异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 申请支付宝支付
     */
    private void payXmjOrderOnAlipay(String orderId) {
        // Sends the order id and receives a signed order string in "record". That string is passed
        // to PayTask.payV2 on a new thread because the call blocks until the Alipay flow ends. The
        // result is then read back on the UI thread. Status "9000" counts as success, "8000" as
        // pending, and anything else as failure. The activity finishes only on success with
        // mIsFirstOrder true.
        Map<String, String> params = new HashMap<String, String>();

        params.put("investorderid", orderId);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.payXmjOrderOnAlipay(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "生成订单失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());

                    InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                disDialog();
                                if (json.optInt("code") == 200) {
                                    // getString throws if "record" is missing. The catch below
                                    // turns that into a "支付失败" toast.
                                    final String payInfo = json.getString("record");
                                    // Boolean.valueOf is true only for the text "true" in any
                                    // letter case. A missing or empty "everinvest" therefore gives
                                    // false, which leads to the success dialog after payment.
                                    mIsFirstOrder = Boolean.valueOf(json.optString("everinvest"));

                                    Runnable payRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            PayTask payTask = new PayTask(InverstorXMJOrderActivity.this);
                                            Map<String, String> result = payTask.payV2(payInfo, true);
                                            // 支付结果
                                            final PayResult payResult = new PayResult(result);
                                            InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    payResult.getResult();
                                                    String resultStatus = payResult.getResultStatus();
                                                    if (TextUtils.equals(resultStatus, "9000")) {
                                                        if (!mIsFirstOrder) {
                                                            showApplyInvestorSuccessDialog();
                                                        } else {
                                                            Toast.makeText(InverstorXMJOrderActivity.this, "订单支付成功", Toast.LENGTH_SHORT).show();
                                                            finish();
                                                        }
                                                    } else {
                                                        // 判断resultStatus 为非"9000"则代表可能支付失败
                                                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                                                        if (TextUtils.equals(resultStatus, "8000")) {
                                                            Toast.makeText(InverstorXMJOrderActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                                                            Toast.makeText(InverstorXMJOrderActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }
                                            });

                                        }
                                    };
                                    // 必须异步调用
                                    Thread payThread = new Thread(payRunnable);
                                    // The thread is not kept anywhere. Its only effect on the
                                    // activity is the runOnUiThread callback it posts.
                                    payThread.start();
                                } else {
                                    disDialog();
                                    Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                disDialog();
                                Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "支付失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    //微信SDK相关
    private IWXAPI msgApi;

    /**
     * 申请微信支付
     */
    private void payXmjOrderOnWX(String orderId) {
        // Builds a WeChat PayReq from the partnerId, prepayId, nonceStr and timeStamp in the
        // server's "record", signs it with genAppSign and hands it to the WeChat app. The outcome
        // does not come back here. It arrives as a broadcast handled by mReceiver. On success the
        // progress dialog stays open until that broadcast, onResume or onDestroy dismisses it.
        Map<String, String> params = new HashMap<String, String>();

        params.put("investorderid", orderId);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.payXmjOrderOnWX(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "生成订单失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());

                    InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (json.optInt("code") == 200) {
                                    mIsFirstOrder = Boolean.valueOf(json.optString("everinvest"));
                                    JSONObject object = json.optJSONObject("record");
                                    PayReq request = new PayReq();

                                    String appID = "YOUR_WECHAT_APP_ID";
                                    request.appId = appID;
                                    request.partnerId = object.optString("partnerId");
                                    request.prepayId = object.optString("prepayId");
                                    request.packageValue = "Sign=WXPay";
                                    // The nonce is uppercased before it goes into the signature
                                    // list, so the signed value and the value sent in the request
                                    // are the same string.
                                    request.nonceStr = object.optString("nonceStr").toUpperCase();
                                    request.timeStamp = object.optString("timeStamp");

                                    // The pairs are added in ascending key order (appid, noncestr,
                                    // package, partnerid, prepayid, timestamp). genAppSign keeps
                                    // list order, so this order is exactly the order that gets
                                    // signed.
                                    List<NameValuePair> signParams = new LinkedList<NameValuePair>();
                                    signParams.add(new BasicNameValuePair("appid", request.appId));
                                    signParams.add(new BasicNameValuePair("noncestr", request.nonceStr));
                                    signParams.add(new BasicNameValuePair("package", request.packageValue));
                                    signParams.add(new BasicNameValuePair("partnerid", request.partnerId));
                                    signParams.add(new BasicNameValuePair("prepayid", request.prepayId));
                                    signParams.add(new BasicNameValuePair("timestamp", request.timeStamp));

                                    request.sign = genAppSign(signParams);

                                    // 将该app注册到微信
                                    msgApi.registerApp(appID);

                                    msgApi.sendReq(request);

                                } else {
                                    disDialog();
                                    Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                disDialog();
                                Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "支付失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    InverstorXMJOrderActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(InverstorXMJOrderActivity.this.getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 用商户密钥对微信支付参数做MD5签名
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
        sb.append("YOUR_WECHAT_MERCHANT_KEY");//商户号密钥

        String appSign = MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
        return appSign;
    }

    //微信支付结果广播
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.smrtline.xmj.WX_PAY_SUCCESS")) {
                if (IS_PAY) {
                    disDialog();
                    // This mirrors the Alipay success handling: a false mIsFirstOrder shows the
                    // success dialog, while true shows a toast and finishes.
                    if (!mIsFirstOrder) {
                        showApplyInvestorSuccessDialog();
                    } else {
                        Toast.makeText(getApplication(), "支付成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            } else {
                if (IS_PAY) {
                    // On failure only the progress dialog is removed. The screen stays open, so
                    // the user can try to pay again.
                    disDialog();
                }
            }
        }
    };
}
