/*
 * Runs the recharge screen. The user picks a preset or typed amount, WeChat or Alipay as the
 * payment channel, and which of two balances to top up. The recharge button validates the choice,
 * shows a progress dialog, asks the server for payment parameters, and hands them to the Alipay
 * PayTask or to the WeChat SDK. The click listeners write mMoney, mPayType, mBlanceType and
 * mIsCustomMoney, and the request builders read them back at send time. Network callbacks switch
 * to the UI thread with runOnUiThread before they touch dialogs or toasts.
 */
package com.dortevex.xmj.wallet;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.RechargeSuccessDialog;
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

import org.json.JSONObject;

/**
 * The activity itself handles clicks on the two payment-channel rows and the recharge button. The
 * amount rows and the balance rows use the separate listener fields mMoneyClickListener and
 * mBalanceSelectorClick.
 */
public class RechargeActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout mWeChatLinearLayout,mAlipayLinearLayout;
    private ImageView mWeChatImageView,mAlipayImageView;
    // 支付类型：默认 1为微信
    private int mPayType;
    private Button mRechargeButton;
    /**
     * Amount as text, sent unchanged as "price" or "totalfee". It holds "0" while the custom row
     * is selected, until a valid typed value replaces it on the recharge click.
     */
    private String mMoney;
    // 是否选择了其他充值金额
    private boolean mIsCustomMoney;
    /**
     * Created in onCreate and used by both WeChat flows to register the app and send the PayReq.
     */
    private IWXAPI msgApi;
    // 金额按键
    private RelativeLayout mRmb1RelativeLayout,mRmb3RelativeLayout,
             mRmb5RelativeLayout,mRmb10RelativeLayout,mRmb50RelativeLayout,
             mRmb100RelativeLayout,mOtherRelativeLayout;
    /**
     * mMoneyClickListener recolours these: white for the chosen row, black for the rest.
     */
    private TextView mRmb1TextView,mRmb3TextView,mRmb5TextView,mRmb10TextView,
            mRmb50TextView,mRmb100TextView,mOtherTextView;
    // umbrellaBalanceRelativeLayout伞余额按键,xmjBalanceRelativeLayout小魔夹余额
    private RelativeLayout mXmjBalanceRelativeLayout, mUmbrellaBalanceRelativeLayout;
    /**
     * mBalanceSelectorClick swaps these between the check and uncheck icons.
     */
    private ImageView mXmjBalanceImageView, mUmbrellaBalanceImageView;
    /**
     * Text turns white when its balance row is selected and 0xFF666666 otherwise.
     */
    private TextView mXmjBalanceTextView, mUmbrellaBalanceTextView;
    // 当前选择按键，0代表小魔夹余额，1代表伞余额
    private int mBlanceType = 0;
    // 提示弹出框
    private MsgTipDialog mMsgTipDialog;
    // 其他充值金额编辑框
    private EditText mMoneyEditText;
    // 输入充值金额框
    private RelativeLayout mMoneyEditRelativeLayout;
    // 需要传入的余额的ID
    private String mWalletId;
    // 充值成功提示框
    private RechargeSuccessDialog mRechargeSuccessDialog;
    // 充值dialog
    private MyProgressDialog mMyProgressDialog;
    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper.
     * Runnables posted with postDelayed therefore run on the UI thread and may dismiss dialogs
     * directly.
     */
    private Handler mHandler = new Handler();

    /**
     * Sets up the defaults and wires the listeners. Nothing here reads the server; the first
     * network call happens only on a recharge click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolBarTitle(R.string.recharge_title);
        setContentView(R.layout.activity_recharge);

        // The third argument of createWXAPI turns on signature checking of the app when talking to
        // WeChat.
        msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",true);

        // 默认选择的是，微信支付
        mPayType = 1;
        // If the user never taps an amount row, "5" is what gets sent, matching the value the rmb5
        // row assigns.
        mMoney = "5";
        mBlanceType = 0;
        // The custom amount box starts however the layout defines it; only mMoneyClickListener
        // toggles its visibility later.
        mMoneyEditRelativeLayout = findViewById(R.id.moneyEditRelativeLayout);
        mMoneyEditText = findViewById(R.id.moneyEditText);
        mWeChatLinearLayout = findViewById(R.id.weChatLinearLayout);
        mWeChatImageView = findViewById(R.id.weChatImageView);
        mAlipayLinearLayout = findViewById(R.id.alipayLinearLayout);
        mAlipayImageView = findViewById(R.id.alipayImageView);
        mRechargeButton = findViewById(R.id.rechargeButton);
        // 初始化金额按键
        mRmb1RelativeLayout = findViewById(R.id.rmb1RelativeLayout);
        mRmb1TextView = findViewById(R.id.rmb1TextView);
        mRmb3RelativeLayout = findViewById(R.id.rmb3RelativeLayout);
        mRmb3TextView = findViewById(R.id.rmb3TextView);
        mRmb5RelativeLayout = findViewById(R.id.rmb5RelativeLayout);
        mRmb5TextView= findViewById(R.id.rmb5TextView);
        mRmb10RelativeLayout = findViewById(R.id.rmb10RelativeLayout);
        mRmb10TextView= findViewById(R.id.rmb10TextView);
        mRmb50RelativeLayout = findViewById(R.id.rmb50RelativeLayout);
        mRmb50TextView= findViewById(R.id.rmb50TextView);
        mRmb100RelativeLayout = findViewById(R.id.rmb100RelativeLayout);
        mRmb100TextView = findViewById(R.id.rmb100TextView);
        mOtherRelativeLayout = findViewById(R.id.otherRelativeLayout);
        mOtherTextView = findViewById(R.id.otherTextView);
        // 小魔夹余额按键
        mXmjBalanceRelativeLayout = findViewById(R.id.xmjBalanceRelativeLayout);
        mXmjBalanceImageView = findViewById(R.id.xmjBalanceImageView);
        mXmjBalanceTextView = findViewById(R.id.xmjBalanceTextView);
        // 伞余额按键
        mUmbrellaBalanceRelativeLayout = findViewById(R.id.umbrellaBalanceRelativeLayout);
        mUmbrellaBalanceImageView = findViewById(R.id.umbrellaBalanceImageView);
        mUmbrellaBalanceTextView = findViewById(R.id.umbrellaBalanceTextView);

        // These three go to onClick below, which dispatches on view id.
        mWeChatLinearLayout.setOnClickListener(this);
        mAlipayLinearLayout.setOnClickListener(this);
        mRechargeButton.setOnClickListener(this);
        // 充值金额按键
        mRmb1RelativeLayout.setOnClickListener(mMoneyClickListener);
        mRmb3RelativeLayout.setOnClickListener(mMoneyClickListener);
        mRmb5RelativeLayout.setOnClickListener(mMoneyClickListener);
        mRmb10RelativeLayout.setOnClickListener(mMoneyClickListener);
        mRmb50RelativeLayout.setOnClickListener(mMoneyClickListener);
        mRmb100RelativeLayout.setOnClickListener(mMoneyClickListener);
        mOtherRelativeLayout.setOnClickListener(mMoneyClickListener);
        // 余额按键监听，小魔夹余额充值 ，伞余额充值
        mXmjBalanceRelativeLayout.setOnClickListener(mBalanceSelectorClick);
        mUmbrellaBalanceRelativeLayout.setOnClickListener(mBalanceSelectorClick);
    }

    /**
     * Closes any progress dialog still on screen when the user comes back. The WeChat success path
     * never dismisses the dialog itself, so returning here is what closes it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        disDialog();
    }

    /**
     * Dismissing dialogs while the window still exists keeps Android from reporting a leaked
     * window for this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }
    }

    /**
     * mPayType is 1 for WeChat and 2 for Alipay. In the recharge branch, any value other than 1
     * takes the Alipay path.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.weChatLinearLayout:
                mPayType = 1;
                mWeChatImageView.setVisibility(View.VISIBLE);
                mAlipayImageView.setVisibility(View.GONE);
                break;
            case R.id.alipayLinearLayout:
                mPayType = 2;
                mWeChatImageView.setVisibility(View.GONE);
                mAlipayImageView.setVisibility(View.VISIBLE);
                break;
            case R.id.rechargeButton:
                // Test-mode users are stopped here with a message, before any amount check or
                // network request.
                if (User.get(this).isUserTest()){
                    showMsgDialog("当前为测试模式，请勿充值");
                    return;
                }

                // The typed amount is checked only when the custom row is selected; preset rows
                // already set mMoney. For example, an empty box or "abc" shows the input prompt,
                // "0.5" fails the check below, and "1" or "12.5" passes.
                if (mIsCustomMoney) {
                    String money = mMoneyEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(money)) {
                        String msg = "请输入充值金额";
                        showMsgDialog(msg);
                        return;
                    }
                    double value;
                    try {
                        // Double.valueOf throws NumberFormatException for text that is not a
                        // number; the catch below turns that into the same prompt as an empty box.
                        value = Double.valueOf(money);
                    } catch (NumberFormatException e) {
                        showMsgDialog("请输入充值金额");
                        return;
                    }
                    // The boundary is inclusive: exactly 1 passes and anything lower is rejected.
                    if (value < 1) {
                        String msg = "充值金额必须大于1元";
                        showMsgDialog(msg);
                        return;
                    }
                    // The trimmed text, not the parsed double, is stored, so "12.50" is sent as
                    // "12.50".
                    mMoney = money;
                }
                // 确认后，开始支付，先确认支付方式。1为微信：2为支付宝
                showDialog(getString(R.string.recharge_recharge_dialog_tip));
                // WeChat uses useNewWeChat and Alipay uses useAlipayNew; useWeChat and useAlipay
                // are not called from here.
                if (mPayType == 1) {
                    useNewWeChat();
                } else {
                    useAlipayNew();
                }
                break;
        }
    }
    // 显示进度框
    private void showDialog(String msg) {
        // MyProgressDialog.show creates and shows a new dialog; the message is set on it right
        // after.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * The null check lets callbacks call this even if no dialog was ever created.
     */
    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Calls setMessageRunnable(false) on the dialog before swapping in the icon. rechargeBalance
     * uses this to show the success icon.
     */
    private void setDialogImage(int resId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
        }
    }

    // 延时关闭
    private void delayedDisDialog() {
        // Waits 1000 ms on mHandler, that is on the main thread, before closing the progress
        // dialog.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }
    // 关闭进度框
    private void disDialog() {
        // Any exception from dismiss is caught and only printed, so callers may call this from
        // lifecycle methods and callbacks without a try block of their own. The reference is kept
        // after dismissal.
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //1.显示提示对话框
    private void showMsgDialog(String msg) {
        // A new dialog is built on every call, and both buttons only dismiss it. The field keeps
        // the latest one so onDestroy can close it.
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }
            @Override
            public void onRightBtnClick(Dialog dialog, String str_str) {
                dialog.dismiss();
            }
        }, msg);
        mMsgTipDialog.show();
    }

    // 充值金额的按键监听
    private View.OnClickListener mMoneyClickListener = new View.OnClickListener() {
        // Resets all seven amount rows to the unchecked look, then highlights the tapped one. The
        // amount comes from this switch, not from the row id: rmb1 sends "20", rmb3 sends "199",
        // rmb5 "5", rmb10 "10", rmb50 "50", rmb100 "100".
        @Override
        public void onClick(View view) {
            mRmb1RelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_money_uncheck);
            mRmb1TextView.setTextColor(Color.BLACK);
            mRmb3RelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_money_uncheck);
            mRmb3TextView.setTextColor(Color.BLACK);
            mRmb5RelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_money_uncheck);
            mRmb5TextView.setTextColor(Color.BLACK);
            mRmb10RelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_money_uncheck);
            mRmb10TextView.setTextColor(Color.BLACK);
            mRmb50RelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_money_uncheck);
            mRmb50TextView.setTextColor(Color.BLACK);
            mRmb100RelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_money_uncheck);
            mRmb100TextView.setTextColor(Color.BLACK);
            mOtherRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_money_uncheck);
            mOtherTextView.setTextColor(Color.BLACK);
            // Set before the switch. Tapping a preset clears it, so text left in the box is
            // ignored, and tapping the custom row sets it, so the box is validated on recharge.
            mIsCustomMoney = view.getId() == R.id.otherRelativeLayout;
            switch (view.getId()) {
                case R.id.rmb1RelativeLayout:
                    mMoney = "20";
                    mRmb1RelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_money_check);
                    mRmb1TextView.setTextColor(Color.WHITE);
                    // Each preset hides the custom amount box; only the custom row shows it.
                    mMoneyEditRelativeLayout.setVisibility(View.GONE);
                    break;
                case R.id.rmb3RelativeLayout:
                    mMoney = "199";
                    mRmb3RelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_money_check);
                    mRmb3TextView.setTextColor(Color.WHITE);
                    mMoneyEditRelativeLayout.setVisibility(View.GONE);
                    break;
                case R.id.rmb5RelativeLayout:
                    mMoney = "5";
                    mRmb5RelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_money_check);
                    mRmb5TextView.setTextColor(Color.WHITE);
                    mMoneyEditRelativeLayout.setVisibility(View.GONE);
                    break;
                case R.id.rmb10RelativeLayout:
                    mMoney = "10";
                    mRmb10RelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_money_check);
                    mRmb10TextView.setTextColor(Color.WHITE);
                    mMoneyEditRelativeLayout.setVisibility(View.GONE);
                    break;
                case R.id.rmb50RelativeLayout:
                    mMoney = "50";
                    mRmb50RelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_money_check);
                    mRmb50TextView.setTextColor(Color.WHITE);
                    mMoneyEditRelativeLayout.setVisibility(View.GONE);
                    break;
                case R.id.rmb100RelativeLayout:
                    mMoney = "100";
                    mRmb100RelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_money_check);
                    mRmb100TextView.setTextColor(Color.WHITE);
                    mMoneyEditRelativeLayout.setVisibility(View.GONE);
                    break;
                case R.id.otherRelativeLayout:
                    // This "0" never goes out as it is. With mIsCustomMoney true, the recharge
                    // click either replaces it with validated text or returns early.
                    mMoney = "0";
                    mOtherRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_money_check);
                    mOtherTextView.setTextColor(Color.WHITE);
                    mMoneyEditRelativeLayout.setVisibility(View.VISIBLE);
                    // Moves focus to the box so the user can type the amount at once.
                    mMoneyEditText.requestFocus();
                    break;
            }
        }
    };

    // 2.显示充值成功dialog
    private void showRechargeDialog() {
        // Stops a second success dialog from stacking over one that is already visible. Both
        // listener callbacks are empty, so button handling is left to the dialog itself.
        if (mRechargeSuccessDialog != null && mRechargeSuccessDialog.isShowing()) {
            return;
        }
        mRechargeSuccessDialog = new RechargeSuccessDialog(this, new RechargeSuccessDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {

            }

            @Override
            public void onOkListener(Dialog dialog, int want) {

            }
        });
        mRechargeSuccessDialog.show();
    }

    // 查询钱包余额，伞余额和小魔夹余额
    private void getWalletInfo() {
        // Sends the same userid and token pair that the payment requests use.
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getWalletInfo(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject json;
                try {
                    // body().string() reads the whole response at once; it is done on the
                    // callback's thread, not the UI thread.
                    json = new JSONObject(response.body().string());
                    int code = json.optInt("code");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }



    // 余额充值，用户选择是小魔夹，还是伞余额
    private View.OnClickListener mBalanceSelectorClick = new View.OnClickListener() {
        // Resets both balance rows to white with unchecked icons, then highlights the tapped one.
        // The mBlanceType it sets picks the articleproductid in the new WeChat and Alipay
        // requests.
        @Override
        public void onClick(View v) {
            mXmjBalanceRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_white);
            mXmjBalanceImageView.setBackgroundResource(R.drawable.ic_wallet_recharge_wallet_un_check_icon);
            // 0xFF666666 is an ARGB int: fully opaque, mid grey.
            mXmjBalanceTextView.setTextColor(0xFF666666);
            mUmbrellaBalanceRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_white);
            mUmbrellaBalanceImageView.setBackgroundResource(R.drawable.ic_wallet_recharge_wallet_un_check_icon);
            mUmbrellaBalanceTextView.setTextColor(0xFF666666);
            switch (v.getId()) {
                case R.id.xmjBalanceRelativeLayout:
                    mBlanceType = 0;
                    mXmjBalanceImageView.setBackgroundResource(R.drawable.ic_wallet_recharge_wallet_check_icon);
                    mXmjBalanceTextView.setTextColor(Color.WHITE);
                    mXmjBalanceRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_wallet_green_bg);
                    break;
                case R.id.umbrellaBalanceRelativeLayout:
                    mBlanceType = 1;
                    mUmbrellaBalanceImageView.setBackgroundResource(R.drawable.ic_wallet_recharge_wallet_check_icon);
                    mUmbrellaBalanceTextView.setTextColor(Color.WHITE);
                    mUmbrellaBalanceRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_wallet_green_bg);
                    break;
            }
        }
    };

    // 3.支付宝充值
    private void useAlipay() {
        // Builds the older Alipay order request from the current mMoney. For "50" the desc becomes
        // "小魔夹充值50元" and the price is "50". Unlike useAlipayNew, it sends no type, test flag or
        // product id.
        Map<String, String> params = new HashMap<String, String>();
        params.put("desc", "小魔夹充值" + mMoney + "元");
        params.put("price", mMoney);
        params.put("subject", "小魔夹充值");

        params.put("userid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());

        ServiceApi.alipayRecharge(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "充值失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject json;
                try {
                    // The body is read once into a string; a second read of an OkHttp body is not
                    // possible.
                    json = new JSONObject(response.body().string());
                    // The progress dialog closes as soon as a body is parsed, before the status is
                    // checked, so no spinner stays under the Alipay screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                        }
                    });
                    // optInt returns 0 when "code" is missing or not numeric, so a malformed reply
                    // goes to the failure toast instead of throwing.
                    final int status = json.optInt("code");
                    if (status == 200) {
                        // getString throws JSONException if "record" is absent. The catch below
                        // turns that into the parse-error toast.
                        final String payInfo = json.getString("record");
                        // payV2 blocks until the user finishes or leaves the Alipay flow, so it
                        // runs on its own thread started below.
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // PayTask needs the activity to launch the Alipay payment UI.
                                PayTask alipay = new PayTask(RechargeActivity.this);
                                // The second argument true asks the SDK to show its own loading
                                // indicator while it works.
                                Map<String, String> result = alipay.payV2(payInfo, true);

                                // PayResult wraps the raw result map; only its status string
                                // decides the outcome below.
                                final PayResult payResult = new PayResult(result);
                                // 支付结果
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Toasts and dialogs must be created on the UI thread, so
                                        // the result is handled inside runOnUiThread.
                                        String resultInfo = payResult.getResult();
                                        String resultStatus = payResult.getResultStatus();
                                        // 判断resultStatus 为9000则代表支付成功
                                        if (TextUtils.equals(resultStatus, "9000")) {
                                            // Status "9000" counts as success and shows the
                                            // success dialog.
                                            showRechargeDialog();

                                        } else {
                                            // Per its toast, "8000" means the result is still
                                            // being confirmed; every other status is reported as a
                                            // failure.
                                            if (TextUtils.equals(resultStatus, "8000")) {
                                                Toast.makeText(RechargeActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                                            } else {
                                                // 其他值判断为支付失败
                                                Toast.makeText(RechargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                                            }
                                        }
                                    }
                                });
                            }
                        };
                        // A plain thread, not tied to the activity's lifecycle, so it keeps
                        // running if the user leaves the screen.
                        new Thread(payRunnable).start();

                    } else {
                        // Non-200 codes close the dialog again, which is harmless after the
                        // earlier dismiss because disDialog catches any error, and show a fixed
                        // message.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), "获取参数失败", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                } catch (Exception e) {
                    // Covers both a body that is not valid JSON and a missing "record", with one
                    // generic toast.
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

    // 新的支付宝支付
    private void useAlipayNew() {
        // The Alipay request used by onClick. Its response handling, the background PayTask and
        // the 9000/8000 status checks match useAlipay.
        Map<String, String> params = new HashMap<String, String>();
        params.put("desc", "小魔夹充值" + mMoney + "元");
        params.put("price", mMoney);
        // Sends the fixed type "APP" along with the amount fields.
        params.put("type", "APP");
        params.put("subject", "小魔夹充值");
        // Sends "true" or "false". onClick returns early for test users, so on that path this is
        // computed after that check.
        params.put("fortest", Boolean.toString(User.get(this).isUserTest()));
        // Balance type 0 picks one of two product ids by MyApplication.IS_NEW_APP; balance type 1
        // always uses the third id, whatever that flag is.
        params.put("articleproductid", mBlanceType == 0 ? (MyApplication.IS_NEW_APP ? "56c62a11a6a14d6eb7ab29fbf9f2f8b4" : "d194bd2a29ba48d094648a38a4d5896f") : "d965476559f0428483b03f08941cda39");

        // The user's credentials are read from User at request time, not cached in the activity.
        params.put("userid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());

        // The callbacks below differ from useAlipay only in which ServiceApi endpoint is called.
        ServiceApi.alipayRechargeNew(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "充值失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject json;
                try {
                    // The JSON is parsed on the callback thread; only UI work is posted to the
                    // main thread.
                    json = new JSONObject(response.body().string());
                    // The dialog closes first, whatever the code turns out to be.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                        }
                    });
                    // A missing or non-numeric code reads as 0 and takes the "获取参数失败" branch.
                    final int status = json.optInt("code");
                    if (status == 200) {
                        // The order string under "record" is passed to the Alipay SDK unchanged.
                        final String payInfo = json.getString("record");
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Created on the worker thread, since the blocking payV2 call must
                                // not run on the main thread.
                                PayTask alipay = new PayTask(RechargeActivity.this);
                                Map<String, String> result = alipay.payV2(payInfo, true);

                                final PayResult payResult = new PayResult(result);
                                // 支付结果
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String resultInfo = payResult.getResult();
                                        String resultStatus = payResult.getResultStatus();
                                        // 判断resultStatus 为9000则代表支付成功
                                        if (TextUtils.equals(resultStatus, "9000")) {
                                            showRechargeDialog();

                                        } else {
                                            // The 9000 success case is handled just above; this
                                            // branch separates "8000" from all other statuses.
                                            if (TextUtils.equals(resultStatus, "8000")) {
                                                Toast.makeText(RechargeActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                                            } else {
                                                // 其他值判断为支付失败
                                                Toast.makeText(RechargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                                            }
                                        }
                                    }
                                });
                            }
                        };
                        // Starts the payment off the main thread; the result is posted back
                        // through runOnUiThread.
                        new Thread(payRunnable).start();

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), "获取参数失败", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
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

    // 请求钱包余额 充值 小魔夹
    private void rechargeBalance() {
        // Recharges a balance by wallet id and amount. On success it turns the progress dialog
        // into a success message with an icon instead of opening a payment app.
        Map<String, String> params = new HashMap<String, String>();
        // mWalletId is read as it stands at call time.
        params.put("walletid", mWalletId);
        // Sends the same mMoney string the payment flows use.
        params.put("amount", mMoney);
        params.put("token", User.get(this).getUserToken());
        // Both outcomes end in disDialog, either at once on failure or 1000 ms after a success
        // message.
        ServiceApi.rechargeBalance(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.recharge_recharge_network_error, Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Declared final because the UI-thread Runnable below captures it.
                final JSONObject json;
                try {
                    // Parsing happens on the callback thread; the code check itself runs inside
                    // runOnUiThread.
                    json = new JSONObject(response.body().string());
                    // All branching on the code happens on the UI thread because each branch
                    // touches the dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // optInt returns 0 for a missing code, which falls into the error
                            // branch and shows the server message.
                            if (json.optInt("code") == 200) {
                                // The dialog stays open, switching its message and icon to success
                                // before closing.
                                setDialogMsg(getString(R.string.recharge_recharge_success));
                                setDialogImage(R.drawable.ic_tip_right_icon);
                                // Same 1000 ms delay as delayedDisDialog, written inline.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        disDialog();
                                    }
                                }, 1000);
                            } else {
                                // Errors close the dialog at once and toast the server's
                                // "message", or an empty string if it is absent.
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
                            Toast.makeText(getApplication(), R.string.recharge_recharge_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    // 4.微信充值,旧版本的
    private void useWeChat() {
        // The older WeChat request, sending the amount as "totalfee". It needs code 200 before it
        // builds a PayReq; useNewWeChat checks only for a record.
        Map<String, String> params = new HashMap<String, String>();
        // The amount string goes out as the user chose it.
        params.put("totalfee", mMoney);
        params.put("subject", "小魔夹充值");

        params.put("userid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());

        // Failure and parse errors toast with distinct suffixes, 101 and 102, so the two cases can
        // be told apart.
        ServiceApi.wexinRecharge(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "充值失败101", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                final JSONObject json;
                try {
                    // The body is read and parsed on the OkHttp callback thread.
                    json = new JSONObject(response.body().string());

                    // optJSONObject returns null when "record" is missing. If code is 200 and
                    // record is null, the optString calls below throw, and the catch shows the 102
                    // toast.
                    JSONObject record = json.optJSONObject("record");
                    // The PayReq is built only when the server reports code 200.
                    if (json.optInt("code") == 200) {
                        // Fills a WeChat PayReq from the server's prepay record; only the sign is
                        // computed on the device.
                        PayReq req = new PayReq();
                        // The app id here must match the one used in createWXAPI and registerApp,
                        // or WeChat refuses the request.
                        req.appId = "YOUR_WECHAT_APP_ID";
                        // Each field uses optString, so a missing key becomes an empty string
                        // rather than an exception.
                        req.partnerId = record.optString("partnerId");      //商户号
                        req.prepayId = record.optString("prepayId");        //预支付交易会话ID
                        req.packageValue = "Sign=WXPay";                    //扩展字段
                        // Upper-cased before it is stored, so the PayReq and the sign list below
                        // carry the same nonce.
                        req.nonceStr = record.optString("nonceStr").toUpperCase(); //随机字符串
                        req.timeStamp = record.optString("timeStamp");              //时间戳
                        // The keys are added in ASCII order: appid, noncestr, package, partnerid,
                        // prepayid, timestamp. WeChat Pay signs parameters sorted by name, and
                        // genAppSign does not sort, so a new key must be inserted in order.
                        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
                        // The same req fields are reused so the signed values match what is sent.
                        signParams.add(new BasicNameValuePair("appid", req.appId));
                        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
                        signParams.add(new BasicNameValuePair("package", req.packageValue));
                        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
                        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
                        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
                        // Computed after the other fields because it covers all of them.
                        req.sign = genAppSign(signParams);                  //签名
                        // Registering just before sending is harmless if the app is already
                        // registered.
                        msgApi.registerApp("YOUR_WECHAT_APP_ID");
                        // On success the progress dialog is not dismissed here; onResume closes it
                        // when the user comes back.
                        msgApi.sendReq(req);
                    } else {
                        // Any code other than 200 shows the server's message and closes the dialog
                        // on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "充值失败102", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    // 新的微信充值
    private void useNewWeChat() {
        // The WeChat request used by onClick. It sends the test flag and product id like
        // useAlipayNew, then builds and signs a PayReq from the reply.
        Map<String, String> params = new HashMap<String, String>();
        params.put("totalfee", mMoney);
        params.put("subject", "小魔夹充值");
        // The test flag is sent as the text "true" or "false".
        params.put("fortest", Boolean.toString(User.get(this).isUserTest()));
        // Same product-id choice as useAlipayNew: balance type 0 picks by
        // MyApplication.IS_NEW_APP, and type 1 uses a fixed id.
        params.put("articleproductid", mBlanceType == 0 ? (MyApplication.IS_NEW_APP ? "56c62a11a6a14d6eb7ab29fbf9f2f8b4" : "d194bd2a29ba48d094648a38a4d5896f") : "d965476559f0428483b03f08941cda39");

        params.put("userid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());

        // Shares its 101 and 102 error toasts with useWeChat.
        ServiceApi.wexinNewRecharge(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "充值失败101", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                final JSONObject json;
                try {
                    // Parsing here also runs off the main thread.
                    json = new JSONObject(response.body().string());

                    // optJSONObject gives null when "record" is missing or is not an object.
                    JSONObject record = json.optJSONObject("record");
                    // Success is judged only by a non-null record, so a reply carrying a record
                    // with any code still launches WeChat.
                    if (record != null) {
                        PayReq req = new PayReq();
                        req.appId = "YOUR_WECHAT_APP_ID";
                        req.partnerId = record.optString("partnerId");      //商户号
                        req.prepayId = record.optString("prepayId");        //预支付交易会话ID
                        req.packageValue = "Sign=WXPay";                    //扩展字段
                        // The same upper-cased nonce is used in both the request and the
                        // signature.
                        req.nonceStr = record.optString("nonceStr").toUpperCase(); //随机字符串
                        req.timeStamp = record.optString("timeStamp");              //时间戳
                        // Kept in ASCII key order for the same reason as in useWeChat: genAppSign
                        // keeps list order.
                        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
                        signParams.add(new BasicNameValuePair("appid", req.appId));
                        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
                        signParams.add(new BasicNameValuePair("package", req.packageValue));
                        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
                        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
                        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
                        // Every PayReq field is set before signing.
                        req.sign = genAppSign(signParams);                  //签名
                        // Registration uses the same app id as the PayReq.
                        msgApi.registerApp("YOUR_WECHAT_APP_ID");
                        msgApi.sendReq(req);
                    } else {
                        // With no record, the server's "message" field is shown, or an empty toast
                        // if it is absent.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "充值失败102", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    // 生成sign
    private String genAppSign(List<NameValuePair> params) {
        // Builds "name=value&" for each pair in list order, then appends "key=" and the API key.
        // For pairs a=1 and b=2 the input is "a=1&b=2&key=" followed by the key. An empty list
        // signs just the "key=" part.
        StringBuilder sb = new StringBuilder();
        // Values are appended as they are, with no URL encoding and no skipping of empty values.
        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        // The key comes last, after the trailing '&' of the final pair.
        sb.append("key=");
        sb.append("YOUR_WECHAT_API_KEY");
        // 将sign转化成大写
        String appSign = MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
        // Returns the upper-cased digest, which both WeChat flows store in req.sign.
        return appSign;
    }


}
