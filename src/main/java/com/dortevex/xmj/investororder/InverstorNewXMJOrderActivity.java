/*
 * Shows an investment order form, validates it, creates the order on the server, then pays for it
 * through Alipay or WeChat. The device count, unit price and total are kept in fields and stay in
 * step with the quantity field, the plus and minus rows, and mTextWatcher. Checkout takes two
 * requests in a fixed order: createInverstorOrder returns an order id, and that id is needed to
 * fetch the payment data. Alipay returns its result directly from PayTask on a worker thread. The
 * WeChat result arrives later as a broadcast to mReceiver, which acts only while the static IS_PAY
 * flag is set.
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
 * The activity registers itself as the click listener for every tappable row, so onClick decides
 * what to do from the view id.
 */
public class InverstorNewXMJOrderActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout mReduceRelativeLayout;
    private EditText mNumEditTextView;
    private TextView mUnitPriceTextView;
    private RelativeLayout mAddRelativeLayout;
    private TextView mThrowTypeTextView;
    private EditText mNameEditText;
    private EditText mPhoneEditTextView;
    private TextView mTotalMonetTextView;
    private RelativeLayout mPhoneRelativeLayout;
    private RelativeLayout mNameRelativeLayout;
    private RelativeLayout mPayRelativeLayout;
    private RelativeLayout mContractRelativeLayout;
    /**
     * Starting price for the 10 to 99 tier. The tier chains below reassign it whenever the count
     * changes.
     */
    private long mUnitPrice = 288;      // 单价
    private long mXmjNum;               // 订单数量
    /**
     * Per-unit fee added to the unit price in every total, mXmjNum * (mUnitPrice + mProcedures).
     * At zero it leaves the total unchanged.
     */
    private long mProcedures = 0;       // 手续费
    /**
     * Total shown to the user and compared against 3000 when WeChat is chosen. With the defaults
     * it is 10 * (288 + 0) = 2880.
     */
    private long mTotalMoney;           // 订单总金额
    private String mThrowType;          // 投放方式
    private String mUserName;           // 联系人姓名
    private String mUserPhone;          // 联系人电话
    private String mAddress;            // 地址
    private IWXAPI msgApi;
    private XmjOrderPaySelectorDialog mXmjOrderPaySelectorDialog;
    private MyProgressDialog mMyProgressDialog;
    private ApplyInvestorSuccessDialog mApplyInvestorSuccessDialog;
    /**
     * Static flag set to true only after the server creates an order, and reset in onDestroy.
     * Until it is set, mReceiver ignores WeChat result broadcasts.
     */
    public static boolean IS_PAY = false;
    /**
     * Overwritten from the server's "everinvest" value once payment data arrives. When it is
     * false, a successful payment shows the apply-success dialog; when it is true, a toast is
     * shown and the screen finishes.
     */
    private boolean mIsFirstOrder = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("投资");
        setContentView(R.layout.activity_inverstor_new_xmj_order);
        // WeChat API handle kept for the whole activity; payXmjOrderOnWX uses it to register the
        // app and send the pay request.
        msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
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
        // Starts at 10, the smallest count the pay button accepts. Price 288 and total 2880 match
        // that count.
        mXmjNum = 10;
        mThrowType = "PLATFORM";
        mUserName = User.get(this).getNickname();
        mUserPhone = User.get(this).getUsername();
        mNameEditText.setText(mUserName);
        mPhoneEditTextView.setText(mUserPhone);
        // The quantity text is set before mTextWatcher is attached, so this initial value does not
        // run the watcher.
        mNumEditTextView.setText(mXmjNum + "");
        mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
        mTotalMonetTextView.setText(mTotalMoney + "");
        mReduceRelativeLayout.setOnClickListener(this);
        mAddRelativeLayout.setOnClickListener(this);
        mPayRelativeLayout.setOnClickListener(this);
        mPhoneRelativeLayout.setOnClickListener(this);
        mNameRelativeLayout.setOnClickListener(this);
        mContractRelativeLayout.setOnClickListener(this);
        mNumEditTextView.addTextChangedListener(mTextWatcher);
        // The pay screen reports WeChat results as these two broadcast actions, and mReceiver
        // handles both.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.smrtline.xmj.WX_PAY_FAIL");
        filter.addAction("com.smrtline.xmj.WX_PAY_SUCCESS");
        // On Android 13 and later, the receiver is registered as not exported, so broadcasts from
        // other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes a progress dialog left open when the user returns from the external payment
        // screen. The WeChat path never dismisses its "requesting" dialog itself before leaving.
        disDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both flags are static, so they are reset here; otherwise a later instance of the screen
        // would start with a stale IS_PAY.
        IS_PAY = false;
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
        // Pairs with the registration in onCreate. The dialogs are dismissed first so none is
        // still attached when the activity window goes away.
        unregisterReceiver(mReceiver);
        disDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.payRelativeLayout:
                // The name and phone fields are not watched, so their current text is read here,
                // trimmed, when pay is pressed.
                mUserName = mNameEditText.getText().toString().trim();
                mUserPhone = mPhoneEditTextView.getText().toString().trim();
                // The count must be between 10 and 99. It can fall outside that range because
                // typing in the field sets it directly, for example to 0 when the field is empty
                // or 150 when typed.
                if (mXmjNum < 10) {
                    Toast.makeText(getApplication(), "投资小魔夹需10个以上", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mXmjNum > 99) {
                    Toast.makeText(getApplication(), "最多只能购买99台小魔夹", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(mUserName)) {
                    Toast.makeText(getApplication(), "请输入联系人姓名", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(mUserPhone)) {
                    Toast.makeText(getApplication(), "请输入联系手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!Util.validationPhoneNumber(mUserPhone)) {
                    Toast.makeText(getApplication(), "请输入正确手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Payment method choice and order creation happen only after every check above
                // passes.
                showPaySelectorDialog();
                break;
            case R.id.addRelativeLayout:
                try {
                    // Adds one and caps the count at 99. With the cap, the chain below gives 288
                    // for 10 to 99 and 299 below 10. For example, a typed 5 followed by plus gives
                    // 6 at 299.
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
                    // Setting the quantity text also fires mTextWatcher, which recomputes the same
                    // price and total. Pressing plus at 10 gives 11, and 11 * 288 = 3168.
                    mNumEditTextView.setText(mXmjNum + "");
                    mTotalMonetTextView.setText(mTotalMoney + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.phoneRelativeLayout:
                // Tapping anywhere on the phone row focuses its field, moves the cursor to the end
                // of the text and opens the soft keyboard.
                mPhoneEditTextView.setFocusable(true);
                mPhoneEditTextView.setFocusableInTouchMode(true);
                mPhoneEditTextView.requestFocus();
                mPhoneEditTextView.setSelection(mPhoneEditTextView.getText().length());
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mPhoneEditTextView, 0);
                break;
            case R.id.nameRelativeLayout:
                // Same as the phone row, for the contact name field.
                mNameEditText.setFocusable(true);
                mNameEditText.setFocusableInTouchMode(true);
                mNameEditText.requestFocus();
                mNameEditText.setSelection(mNameEditText.getText().length());
                InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm1.showSoftInput(mNameEditText, 0);
                break;
            case R.id.reduceRelativeLayout:
                // Decrements only while the count is above 10. At 10 or below it snaps back to 10
                // at 288, so a typed 3 becomes 10 with a total of 2880.
                if (mXmjNum > 10) {
                    mXmjNum = mXmjNum - 1;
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
                    mXmjNum = 10;
                    mUnitPrice = 288;
                    mUnitPriceTextView.setText("￥" + mUnitPrice);
                    mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
                    mNumEditTextView.setText(mXmjNum + "");
                    mTotalMonetTextView.setText(mTotalMoney + "");
                }
                break;
            case R.id.contractRelativeLayout:
                // A typed count above 99 blocks opening the contract screen, just as it blocks
                // paying.
                if (mXmjNum > 99) {
                    return;
                }
                Intent intent = new Intent(this, InverstorContractActivity.class);
                // Opens the contract screen with a boolean extra set to true.
                intent.putExtra("com.dortevex.EXTRA_VALUE", true);
                startActivity(intent);
                break;
        }
    }

    /**
     * 进度条对话框
     *
     * @param msg 提示信息
     */
    private void showDialog(String msg) {
        // Each call creates a new progress dialog and keeps only the newest one, so disDialog
        // dismisses the most recently shown dialog.
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * 消除加载框
     */
    private void disDialog() {
        // Null-checked because it runs from onResume and onDestroy before any progress dialog may
        // have been created.
        if (mMyProgressDialog != null) mMyProgressDialog.dismiss();
    }

    /**
     * 支付方式弹窗
     */
    private void showPaySelectorDialog() {
        mXmjOrderPaySelectorDialog = new XmjOrderPaySelectorDialog(this, new XmjOrderPaySelectorDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(final Dialog dialog, final int which) {
                // createInverstorOrder treats 1 as Alipay and any other value as WeChat, so which
                // == 2 is the WeChat choice. Only WeChat gets the 3000 check: 11 devices (3168)
                // shows the warning, while 10 devices (2880) goes straight to ordering.
                if (which == 2) {
                    // 微信支付超过3000金额提示框
                    if (mTotalMoney > 3000) {
                        // The selector stays open under the warning, so choosing "go back and
                        // switch" returns to it; continuing closes both.
                        showOutMoneyMsgDialog("微信支付金额超过单日限额，支付会产生相应的手续费，是否继续支付？", "信息提示", which);
                    } else {
                        dialog.dismiss();
                        showDialog("正在生成订单");
                        createInverstorOrder(which);
                    }
                } else {
                    dialog.dismiss();
                    showDialog("正在生成订单");
                    createInverstorOrder(which);
                }
            }

            @Override
            public void onRightBtnClick(Dialog dialog) {
                // Cancel just closes the selector; no order is created.
                dialog.dismiss();
            }
        });
        mXmjOrderPaySelectorDialog.show();
    }

    /**
     * 申请提示框
     */
    private void showApplyInvestorSuccessDialog() {
        // Both buttons do the same thing: clear the global order flag and close the screen.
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
     * 微信支付超过3000金额提示框
     */
    private MsgTipDialog mMsgTipDialog;

    /**
     * The left button continues. It closes the warning and the still-open selector, then creates
     * the order with the payment type passed in. The right button closes only the warning.
     */
    private void showOutMoneyMsgDialog(String title, String msg, final int type) {
        mMsgTipDialog = new MsgTipDialog(this, title, msg, "继续支付", "返回切换", 0xff3e95ea, true,
                new MsgTipDialog.DialogClickListener() {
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
                    public void onRightBtnClick(Dialog dialog, String phone) {
                        dialog.dismiss();
                    }
                });
        mMsgTipDialog.show();
    }

    /**
     * 创建投放商订单
     */
    private void createInverstorOrder(final int payType) {
        // The account field and the token both come from the stored user. The count is sent as a
        // decimal string, and the mailing address is included only when it is non-null.
        Map<String, String> params = new HashMap<>();
        params.put("investoraccount", User.get(this).getUsername());
        params.put("launchtype", mThrowType);
        params.put("phoneholdernum", mXmjNum + "");
        params.put("token", User.get(this).getUserToken());
        params.put("mailingcontact", mUserName);
        params.put("mailingnumber", mUserPhone);
        if (mAddress != null) {
            params.put("mailingaddress", mAddress);
        }
        // OkHttp runs these callbacks on a background thread, so every view and toast update is
        // posted with runOnUiThread.
        ServiceApi.createInverstorOrder(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "生成订单失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed off the UI thread. A read or JSON failure lands
                    // in the catch below and shows the parse-error toast.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any code other than 200 shows the server's message and stops before
                            // any payment is attempted.
                            if (json.optInt("code") == 200) {
                                disDialog();
                                // Set before any payment starts, so a WeChat result broadcast from
                                // this payment is acted on.
                                IS_PAY = true;
                                final String investOrderId = json.optJSONObject("record").optString("investorderid");
                                // A second progress dialog covers the payment-data request that
                                // follows.
                                if (payType == 1) {
                                    showDialog("正在申请支付宝");
                                    payXmjOrderOnAlipay(investOrderId);
                                } else {
                                    showDialog("正在申请微信");
                                    payXmjOrderOnWX(investOrderId);
                                }
                            } else {
                                disDialog();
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
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 投放商支付宝的实际支付方法
     */
    private void payXmjOrderOnAlipay(String investOrderId) {
        Map<String, String> params = new HashMap<>();
        params.put("investorderid", investOrderId);
        params.put("token", User.get(this).getUserToken());
        // The second request trades the order id for the Alipay order string in "record".
        ServiceApi.payXmjOrderOnAlipay(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "生成订单失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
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
                                disDialog();
                                if (json.optInt("code") == 200) {
                                    // getString throws when "record" is missing, and the catch
                                    // below turns that into the payment-failed toast.
                                    final String payInfo = json.getString("record");
                                    // Boolean.valueOf returns true only for "true" in any letter
                                    // case. Any other value, including an absent key, gives false.
                                    mIsFirstOrder = Boolean.valueOf(json.optString("everinvest"));
                                    Runnable payRunnable = new Runnable() {
                                        public void run() {
                                            // 调用支付接口，获取支付结果
                                            PayTask alipay = new PayTask(InverstorNewXMJOrderActivity.this);
                                            // payV2 blocks until the Alipay screen finishes, which
                                            // is why this runnable runs on its own thread. The
                                            // outcome is then posted back to the UI thread.
                                            Map<String, String> result = alipay.payV2(payInfo, true);
                                            final PayResult payResult = new PayResult(result);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                                                    String resultStatus = payResult.getResultStatus();
                                                    // 判断resultStatus 为9000则代表支付成功
                                                    if (TextUtils.equals(resultStatus, "9000")) {
                                                        // 通过mIsFirstOrder变量区分弹窗样式
                                                        if (!mIsFirstOrder) {
                                                            showApplyInvestorSuccessDialog();
                                                        } else {
                                                            Toast.makeText(InverstorNewXMJOrderActivity.this, "订单支付成功", Toast.LENGTH_SHORT).show();
                                                            finish();
                                                        }
                                                    } else {
                                                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                                                        if (TextUtils.equals(resultStatus, "8000")) {
                                                            // Status 8000 means the result is still pending, so
                                                            // the screen stays open.
                                                            Toast.makeText(InverstorNewXMJOrderActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            // 支付失败
                                                            Toast.makeText(InverstorNewXMJOrderActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    };
                                    // 必须异步调用
                                    new Thread(payRunnable).start();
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

    /**
     * 投放商微信的实际支付方法
     */
    private void payXmjOrderOnWX(String investOrderId) {
        Map<String, String> params = new HashMap<>();
        params.put("investorderid", investOrderId);
        params.put("token", User.get(this).getUserToken());
        // The WeChat request returns the prepay fields in "record". The client signs them and
        // hands them to the WeChat app.
        ServiceApi.payXmjOrderOnWX(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "生成订单失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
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
                                    mIsFirstOrder = Boolean.valueOf(json.optString("everinvest"));
                                    // optJSONObject returns null when "record" is missing, and the
                                    // catch below handles the failure that follows.
                                    JSONObject obj = json.optJSONObject("record");
                                    PayReq req = new PayReq();
                                    req.appId = "YOUR_WX_APP_ID";
                                    req.partnerId = obj.optString("partnerId");
                                    req.prepayId = obj.optString("prepayId");
                                    req.packageValue = "Sign=WXPay";
                                    // The nonce is upper-cased before it goes into both the
                                    // request and the signature list, so the two match.
                                    req.nonceStr = obj.optString("nonceStr").toUpperCase();
                                    req.timeStamp = obj.optString("timeStamp");
                                    // The pairs are added in ascending key order, and genAppSign
                                    // joins them in list order. Reordering them changes the
                                    // signature.
                                    List<NameValuePair> signParams = new LinkedList<>();
                                    signParams.add(new BasicNameValuePair("appid", req.appId));
                                    signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
                                    signParams.add(new BasicNameValuePair("package", req.packageValue));
                                    signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
                                    signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
                                    signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
                                    req.sign = genAppSign(signParams);
                                    // Registers the app, then launches the WeChat pay screen. The
                                    // progress dialog stays up until mReceiver or onResume
                                    // dismisses it.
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

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                String string = s.toString();
                // An empty field sets the count and total to 0 but keeps the last unit price.
                // Pressing pay then fails the 10-minimum check.
                if (string == null || string.length() == 0) {
                    mXmjNum = 0;
                    mTotalMoney = mXmjNum * (mUnitPrice + mProcedures);
                    mTotalMonetTextView.setText(mTotalMoney + "");
                    return;
                }
                // Long.valueOf throws on non-digit text or values beyond the long range. The catch
                // then leaves the count, price and total at their previous values.
                long numL = Long.valueOf(string);
                mXmjNum = numL;
                // The same tier chain as the buttons, but typed counts can reach the upper tiers:
                // 150 gives 258 and a total of 38700, 600 gives 218, and 5 gives 299 and 1495.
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A success broadcast is acted on only after this screen has created an order. It then
            // shows the same result as an Alipay success.
            if (intent.getAction().equalsIgnoreCase("com.smrtline.xmj.WX_PAY_SUCCESS")) {
                if (IS_PAY) {
                    disDialog();
                    if (!mIsFirstOrder) {
                        showApplyInvestorSuccessDialog();
                    } else {
                        Toast.makeText(getApplication(), "支付成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            } else {
                // A failure broadcast only removes the progress dialog, leaving the form open for
                // another try.
                if (IS_PAY) {
                    disDialog();
                }
            }
        }
    };

    /**
     * Joins the pairs as name=value&, adds key= and the API key constant, hashes the bytes with
     * the MD5 helper, and upper-cases the result. For example, two pairs a=1 and b=2 produce
     * "a=1&b=2&key=" followed by the key.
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
        sb.append("YOUR_WX_API_KEY");

        String appSign = MD5.getMessageDigest(sb.toString().getBytes());
        return appSign.toUpperCase();
    }
}
