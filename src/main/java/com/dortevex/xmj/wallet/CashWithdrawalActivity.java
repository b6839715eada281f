/*
 * Lets the user withdraw wallet balance through one of two payout types: pay type 1, which goes
 * through WeChat authorization, or pay type 2, sent as "alipay". Each onResume reloads the
 * balances with getNewWalletInfo, which sets the display and mBalance for the wallet chosen by
 * mBlanceType. The withdraw button checks the typed amount against mBalance and then opens a payee
 * dialog. Pay type 2 calls cashWithAllBalanceNew at once with the entered account. Pay type 1
 * starts a WeChat auth request and waits for a login broadcast, whose info getWxOpenId turns into
 * an openid before calling the same method. mMoney, mPayName and mBlanceType are read only when
 * the request is built, so they must be set before it.
 */
package com.dortevex.xmj.wallet;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.login.WxLoginGetCodeActivity;
import com.dortevex.xmj.widget.CashWithDialog;
import com.dortevex.xmj.widget.CashWithWXDialog;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CashWithdrawalActivity extends BaseActivity implements View.OnClickListener {
    private TextView mBalanceTextView;
    private EditText mMoneyEditText;
    private RelativeLayout mAllRelativeLayout;
    private LinearLayout mWeChatLinearLayout;
    private ImageView mWeChatImageView;
    private LinearLayout mAlipayLinearLayout;
    private ImageView mAlipayImageView;
    private Button mCashWithdrawalButton;

    /**
     * 1 selects the WeChat path and 2 the "alipay" path. It is read only when the withdraw button
     * picks which payee dialog to open.
     */
    private int mPayType;//支付方式
    /**
     * Trimmed text from the amount box, captured on each withdraw click. It is sent as "amount"
     * exactly as typed, not as the parsed double.
     */
    private String mMoney;//提现金额
    /**
     * Upper bound for the withdraw check. It stays 0.0 until a balance string parses, so before
     * then any positive amount, for example 1, fails the money>mBalance test.
     */
    private double mBalance;//余额
    /**
     * Set by whichever payee dialog confirms, and sent as the payee name.
     */
    private String mPayName;//提现姓名
    /**
     * Set only by the account dialog. The WeChat path sends the openid in its place.
     */
    private String mPayeeaccount;//提现账户

    /**
     * Dialogs are kept in fields so disDialog and onDestroy can dismiss them.
     */
    private CashWithDialog mCashWithDialog;
    private CashWithWXDialog mCashWithWXDialog;
    private MsgTipDialog mMsgTipDialog;
    private MyProgressDialog mMyProgressDialog;
    /**
     * Created while the activity is constructed, so it posts to the main looper. Only
     * delayedDisDialog uses it.
     */
    private Handler mHandler = new Handler();

    private LinearLayout mWalletTypeLinearLayout;
    private RelativeLayout mXmjBalanceRelativeLayout;
    private ImageView mXmjBalanceImageView;
    private TextView mXmjBalanceTextView;
    private RelativeLayout mUmbrellaBalanceRelativeLayout;
    private ImageView mUmbrellaBalanceImageView;
    private TextView mUmbrellaBalanceTextView;
    /**
     * 0 selects the first wallet (the xmj views) and 1 the umbrella wallet. It chooses which
     * string feeds mBalance and the wallettype and articleproductid values sent with a withdrawal.
     */
    private int mBlanceType = 0;
    /**
     * Balances are kept as the server's strings. They start at "0.0" and keep their last value
     * when no record matches.
     */
    private String mXMJBalance = "0.0";
    private String mUmbrellaBalance = "0.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.cash_withdrawal_title);
        // WeChat payout is the default until the user taps the other option.
        mPayType = 1;
        setContentView(R.layout.activity_cash_withdrawal);
        // msgApi must exist before the WeChat dialog's OK handler can send an auth request.
        msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID",true);
        mBalanceTextView = (TextView) findViewById(R.id.balanceTextView);
        mMoneyEditText = (EditText) findViewById(R.id.moneyEditText);
        mAllRelativeLayout = (RelativeLayout) findViewById(R.id.allRelativeLayout);
        mWeChatLinearLayout = (LinearLayout) findViewById(R.id.weChatLinearLayout);
        mWeChatImageView = (ImageView) findViewById(R.id.weChatImageView);
        mAlipayLinearLayout = (LinearLayout) findViewById(R.id.alipayLinearLayout);
        mAlipayImageView = (ImageView) findViewById(R.id.alipayImageView);
        mCashWithdrawalButton = (Button) findViewById(R.id.cashWithdrawalButton);

        mWalletTypeLinearLayout = (LinearLayout) findViewById(R.id.walletTypeLinearLayout);
        mXmjBalanceRelativeLayout = (RelativeLayout) findViewById(R.id.xmjBalanceRelativeLayout);
        mXmjBalanceImageView = (ImageView) findViewById(R.id.xmjBalanceImageView);
        mXmjBalanceTextView = (TextView) findViewById(R.id.xmjBalanceTextView);
        mUmbrellaBalanceRelativeLayout = (RelativeLayout) findViewById(R.id.umbrellaBalanceRelativeLayout);
        mUmbrellaBalanceImageView = (ImageView) findViewById(R.id.umbrellaBalanceImageView);
        mUmbrellaBalanceTextView = (TextView) findViewById(R.id.umbrellaBalanceTextView);

        mCashWithdrawalButton.setOnClickListener(this);
        mWeChatLinearLayout.setOnClickListener(this);
        mAlipayLinearLayout.setOnClickListener(this);
        mAllRelativeLayout.setOnClickListener(this);

        // One listener serves both wallet cards and switches on the view id.
        mXmjBalanceRelativeLayout.setOnClickListener(mBalanceSelectorClick);
        mUmbrellaBalanceRelativeLayout.setOnClickListener(mBalanceSelectorClick);

        // The wallet selector shows only for IS_NEW_APP; otherwise mBlanceType stays 0.
        if (MyApplication.IS_NEW_APP)
            mWalletTypeLinearLayout.setVisibility(View.VISIBLE);

        // onReceive acts on the login success and fail actions by name.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.smartlime.xmj.WX_LOGIN_SUCCESS");
        intentFilter.addAction("com.smartlime.xmj.WX_LOGIN_FAIL");
        intentFilter.addAction(WxLoginGetCodeActivity.IS_LOGIN_FINISH);
        // RECEIVER_NOT_EXPORTED exists from API 33. With it, or below it with the app's own
        // signature permission, only broadcasts sent by this app are delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mStateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mStateReceiver, intentFilter, "com.dortevex.xmj.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance is re-read on every resume, so coming back from the WeChat auth screen
        // refreshes it.
        getNewWalletInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open progress or payee dialogs before the receiver registered in onCreate
        // is removed.
        disDialog();
        unregisterReceiver(mStateReceiver);
        // mMsgTipDialog holds only the most recent message dialog, and that one is closed here.
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
            case R.id.allRelativeLayout:
                // Copies the displayed balance text verbatim, for example "12.5", and moves the
                // cursor to the end.
                String balance = mBalanceTextView.getText().toString().trim();
                mMoneyEditText.setText(balance);
                mMoneyEditText.setSelection(mMoneyEditText.getText().length());
                break;
            case R.id.cashWithdrawalButton:
                // Checks run in this order: empty, unparseable, zero, above balance, test user,
                // below 0.3. Example: "-1" passes the first four, since -1 is not 0 and not above
                // the balance, then fails money >= 0.3 and gets the message dialog.
                mMoney = mMoneyEditText.getText().toString().trim();
                if (TextUtils.isEmpty(mMoney)) {
                    Toast.makeText(getApplication(), R.string.cash_withdrawal_input_balance, Toast.LENGTH_SHORT).show();
                    return;
                }
                double money;
                try {
                    // Double.valueOf also accepts forms such as "1e2", which gives 100.0; "abc"
                    // throws and shows the input toast.
                    money = Double.valueOf(mMoney);
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplication(), R.string.cash_withdrawal_input_balance, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Exact comparison, so "0" and "0.00" both stop here.
                if (money==0) {
                    Toast.makeText(getApplication(), R.string.cash_withdrawal_max_0, Toast.LENGTH_SHORT).show();
                    return;
                }
                // With mBalance at 5.0, typing "5" passes and "5.01" is rejected.
                if (money>mBalance) {
                    Toast.makeText(getApplication(), R.string.cash_withdrawal_max_balabce, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Test-mode users get a dialog instead of a payout, after the amount checks have
                // passed.
                if (User.get(this).isUserTest()) {
                    showMsgDialog("当前为测试模式，请勿提现");
                    return;
                }

                //提现金额>=0.3元
                if (money >= 0.3) {
                    // Pay type 1 collects only a name before WeChat auth; anything else asks for
                    // both account and name.
                    if (mPayType == 1)
                        showCashWithWXDialog();
                    else
                        showCashWithDialog();
                }
                else
                    showMsgDialog("“提现金额≤0.3元，不能提现！”");
                break;
        }
    }


    /**
     * Replaces the field with a fresh progress dialog. setDialogMsg, setDialogImage and disDialog
     * all act on this current one.
     */
    private void showDialog(String str) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(str);
    }

    private void setDialogMsg(String str) {
        // The null check lets this run safely before any progress dialog has been shown.
        if (mMyProgressDialog != null)
            mMyProgressDialog.setMessage(str);
    }

    private void setDialogImage(int icon) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(icon);
        }
    }

    /**
     * Closes all dialogs one second later through the main-thread handler.
     */
    private void delayedDisDialog() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * Dismisses the progress dialog and both payee dialogs. Any exception while dismissing is
     * printed and swallowed, so callers on the result paths continue to their toast or message
     * dialog.
     */
    private void disDialog() {
        try {
            if (mMyProgressDialog != null)
                mMyProgressDialog.dismiss();
            if (mCashWithDialog != null)
                mCashWithDialog.dismiss();
            if (mCashWithWXDialog != null && mCashWithWXDialog.isShowing())
                mCashWithWXDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMsgDialog(String msg) {
        // Both buttons only close the dialog. The field is reassigned so onDestroy can close the
        // latest one.
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String et) {
                dialog.dismiss();
            }
        }, msg);
        mMsgTipDialog.show();
    }

    /**
     * When isFinish is true, either button also closes the activity. The withdraw callbacks pass
     * true only for code 200.
     */
    private void showCashMsgDialog(String msg,boolean isFinish) {
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
                if (isFinish) {
                    finish();
                }
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String et) {
                dialog.dismiss();
                if (isFinish) {
                    finish();
                }
            }
        }, msg);
        mMsgTipDialog.show();
    }

    private void showCashWithDialog() {
        // On OK the entered account and name are stored, a progress dialog is shown, and the
        // request is sent with mode "alipay". The request's callbacks later dismiss the progress
        // dialog through disDialog.
        mCashWithDialog = new CashWithDialog(this, new CashWithDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onOkListener(Dialog dialog, String payeeAccount,String payeeName) {
                dialog.dismiss();
                mPayeeaccount = payeeAccount;
                mPayName = payeeName;
                showDialog(getString(R.string.cash_withdrawal_tip));
                cashWithAllBalanceNew("alipay",mPayeeaccount);
            }
        });
        mCashWithDialog.show();
    }

    private void showCashWithWXDialog() {
        // On OK only the payee name is stored. The withdrawal continues only when mStateReceiver
        // gets the login success broadcast.
        mCashWithWXDialog = new CashWithWXDialog(this, new CashWithWXDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onOkListener(Dialog dialog, String payName) {
                dialog.dismiss();
                mPayName = payName;
                try {
                    // The static flag on WXEntryActivity is set before the auth request goes out.
                    WXEntryActivity.mIsLogin = true;
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    // The state value is the app name followed by the current millisecond time, so
                    // it changes with each request.
                    req.state = getString(R.string.app_name) + System.currentTimeMillis();
                    // The app is registered with the SDK again right before every sendReq.
                    msgApi.registerApp("YOUR_WX_APP_ID");
                    msgApi.sendReq(req);
                } catch (Exception e) {
                    // No progress dialog exists yet at this point, so a failure here only prints
                    // the stack trace.
                    e.printStackTrace();
                }
            }
        });
        mCashWithWXDialog.show();
    }

    /**
     * Posts userid and token. On code 200 the record's balance is read twice, once as a string for
     * display and once as a double for mBalance. Network failure is ignored.
     */
    private void getWalletInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getWalletInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.optInt("code") == 200) {
                        final String balance = json.optJSONObject("record").optString("balance");
                        // mBalance is assigned on the callback's thread; only the text update is
                        // posted to the UI thread.
                        mBalance = json.optJSONObject("record").optDouble("balance");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBalanceTextView.setText(balance);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends userid as a JSON string and passes the token separately. A failed call leaves the
     * balances unchanged.
     */
    private void getNewWalletInfo() {
        try {
            JSONObject object = new JSONObject();
            object.put("userid", User.get(this).getUserId());
            ServiceApi.getNewWalletInfo(User.get(this).getUserToken(), object.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        // records is read before the code check, and is used only when code is
                        // 200.
                        final JSONArray array = json.optJSONArray("records");
                        if (json.optInt("code") == 200) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each record counts only when its fortest flag equals the
                                    // user's test status. Models M4S2 and UM01 count only for
                                    // IS_NEW_APP, and M4S only otherwise. Later matching records
                                    // overwrite earlier ones. Example: a test user on the new app
                                    // with records M4S2/fortest true/"12.5" and M4S2/fortest
                                    // false/"3" ends with mXMJBalance "12.5".
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject objs = array.optJSONObject(i);
                                        if (User.get(CashWithdrawalActivity.this).isUserTest()) {
                                            if (objs.optString("articleproductmodel").equalsIgnoreCase("M4S2")) {
                                                if (objs.optBoolean("fortest") && MyApplication.IS_NEW_APP)
                                                    mXMJBalance = objs.optString("amount");
                                            } else if (objs.optString("articleproductmodel").equalsIgnoreCase("UM01")) {
                                                if (objs.optBoolean("fortest") && MyApplication.IS_NEW_APP)
                                                    mUmbrellaBalance = objs.optString("amount");
                                            } else if (objs.optString("articleproductmodel").equalsIgnoreCase("M4S")) {
                                                if (objs.optBoolean("fortest") && !MyApplication.IS_NEW_APP)
                                                    mXMJBalance = objs.optString("amount");
                                            }
                                        } else {
                                            if (objs.optString("articleproductmodel").equalsIgnoreCase("M4S2")) {
                                                if (!objs.optBoolean("fortest") && MyApplication.IS_NEW_APP)
                                                    mXMJBalance = objs.optString("amount");
                                            } else if (objs.optString("articleproductmodel").equalsIgnoreCase("UM01")) {
                                                if (!objs.optBoolean("fortest") && MyApplication.IS_NEW_APP)
                                                    mUmbrellaBalance = objs.optString("amount");
                                            } else if (objs.optString("articleproductmodel").equalsIgnoreCase("M4S")) {
                                                if (!objs.optBoolean("fortest") && !MyApplication.IS_NEW_APP)
                                                    mXMJBalance = objs.optString("amount");
                                            }
                                        }
                                    }

                                    // Shows and parses only the selected wallet. If parsing
                                    // throws, setText is skipped too, so both the text and
                                    // mBalance keep their old values.
                                    try {
                                        if (mBlanceType==0) {
                                            mBalance = Double.valueOf(mXMJBalance);
                                            mBalanceTextView.setText(mXMJBalance);
                                        } else {
                                            mBalance = Double.valueOf(mUmbrellaBalance);
                                            mBalanceTextView.setText(mUmbrellaBalance);
                                        }
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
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
     * Posts a form map with account, amount, real name and token. Every path calls disDialog
     * first. Code 200 shows the success toast and finishes; any other code shows the server's
     * message; an unparseable body shows the analysis toast.
     */
    private void cashWithBalance() {
        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(this).getUserId());
        map.put("payeeaccount", mPayeeaccount);
        map.put("amount", mMoney);
        map.put("payeerealname", mPayName);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.cashWithBalance(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.cash_withdrawal_fail, Toast.LENGTH_SHORT).show();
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
                            disDialog();
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), R.string.cash_withdrawal_success, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            else
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.cash_withdrawal_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * The request carries the openid and a fixed type "APP". The outer try also catches the
     * checked encoding exception from URLEncoder.
     */
    private void cashWithWXBalance(String openid) {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("userid", User.get(this).getUserId());
            map.put("openid", openid);
            map.put("amount", mMoney);
            // UTF-8 URL encoding turns a space in the name into "+", and non-ASCII characters into
            // %XX sequences.
            map.put("re_user_name", URLEncoder.encode(mPayName, "utf-8"));
            map.put("type", "APP");
            map.put("token", User.get(this).getUserToken());
            ServiceApi.cashWithWXBalance(map, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.cash_withdrawal_fail, Toast.LENGTH_SHORT).show();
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
                                disDialog();
                                if (json.optInt("code") == 200) {
                                    Toast.makeText(getApplication(), R.string.cash_withdrawal_success, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                                else
                                    Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), R.string.cash_withdrawal_analysis, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result goes to a message dialog instead of a toast, and the activity closes only when
     * the user dismisses a code-200 result.
     */
    private void cashWithAllBalance(String tranfer,String payeeAccount) {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("userid", User.get(this).getUserId());
            map.put("amount", mMoney);
            map.put("transfertype", tranfer);
            map.put("payeerealname", mPayName);
            map.put("payeetype", "APP");
            map.put("payeeaccount", payeeAccount);
            map.put("token", User.get(this).getUserToken());
            ServiceApi.cashWithAllBalance(map, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.cash_withdrawal_fail, Toast.LENGTH_SHORT).show();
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
                                disDialog();
                                if (json.optInt("code") == 200)
                                    showCashMsgDialog(json.optString("message"),true);
                                else
                                    showCashMsgDialog(json.optString("message"),false);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), R.string.cash_withdrawal_analysis, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the request both payout paths use. mMoney, mPayName and mBlanceType are read here,
     * when the request is built, so changing the amount box after the withdraw click does not
     * affect the amount sent.
     */
    private void cashWithAllBalanceNew(String tranfer,String payeeAccount) {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("userid", User.get(this).getUserId());
            map.put("amount", mMoney);
            map.put("withdrawmode", tranfer);
            // mBlanceType 0 sends "MJ"; any other value sends "YS".
            map.put("wallettype", (mBlanceType==0)?"MJ":"YS");
            map.put("payeerealname", mPayName);
            map.put("payeetype", "APP");
            map.put("payeeaccount", payeeAccount);
            // Sent as the string "true" or "false".
            map.put("fortest", Boolean.toString(User.get(this).isUserTest()));
            // Chosen by nested conditions: wallet 0 with IS_NEW_APP gives the first id, wallet 0
            // without it gives the second, and wallet 1 always gives the third.
            map.put("articleproductid", (mBlanceType==0)?(MyApplication.IS_NEW_APP)?"56c62a11a6a14d6eb7ab29fbf9f2f8b4":"d194bd2a29ba48d094648a38a4d5896f":"d965476559f0428483b03f08941cda39");
            map.put("token", User.get(this).getUserToken());
            ServiceApi.cashWithAllBalanceNew(map, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.cash_withdrawal_fail, Toast.LENGTH_SHORT).show();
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
                                disDialog();
                                // The server's message is shown either way. Only code 200 makes
                                // dismissing the dialog finish the activity.
                                if (json.optInt("code") == 200)
                                    showCashMsgDialog(json.optString("message"),true);
                                else
                                    showCashMsgDialog(json.optString("message"),false);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), R.string.cash_withdrawal_analysis, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //微信登陆
    private IWXAPI msgApi;

    /**
     * Exchanges the login info for an access token response and reads its openid. The progress
     * dialog shown in onReceive stays up through this call and into cashWithAllBalanceNew, whose
     * callbacks dismiss it.
     */
    private void getWxOpenId(String weChatInfo) {
        ServiceApi.getWxAccessToken(weChatInfo, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "获取token失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    String openId = json.optString("openid");
                    String access_token = json.optString("access_token");
                    // A missing or empty openid ends the flow with the fail toast, and no
                    // withdrawal is sent.
                    if (TextUtils.isEmpty(openId)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), R.string.cash_withdrawal_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    // This call runs on the network callback's thread; only the UI work in its own
                    // callbacks is posted back to the main thread.
                    cashWithAllBalanceNew("wechatpay",openId);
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
     * Resets both wallet cards to the unselected look, then highlights the tapped card. It also
     * updates mBlanceType, the shown balance and mBalance. Example: tapping the umbrella card when
     * mUmbrellaBalance is "7.20" sets mBlanceType to 1 and mBalance to 7.2.
     */
    private View.OnClickListener mBalanceSelectorClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mXmjBalanceRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_white);
            mXmjBalanceImageView.setBackgroundResource(R.drawable.ic_wallet_recharge_wallet_un_check_icon);
            mXmjBalanceTextView.setTextColor(0xFF666666);
            mUmbrellaBalanceRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_white);
            mUmbrellaBalanceImageView.setBackgroundResource(R.drawable.ic_wallet_recharge_wallet_un_check_icon);
            mUmbrellaBalanceTextView.setTextColor(0xFF666666);

            switch (v.getId()) {
                case R.id.xmjBalanceRelativeLayout:
                    mBlanceType = 0;
                    mXmjBalanceImageView.setBackgroundResource(R.drawable.ic_wallet_recharge_wallet_check_icon);
                    mXmjBalanceTextView.setTextColor(0xFFFFFFFF);
                    mXmjBalanceRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_wallet_green_bg);
                    mBalanceTextView.setText(mXMJBalance);
                    try {
                        mBalance = Double.valueOf(mXMJBalance);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.umbrellaBalanceRelativeLayout:
                    mBlanceType = 1;
                    mUmbrellaBalanceImageView.setBackgroundResource(R.drawable.ic_wallet_recharge_wallet_check_icon);
                    mUmbrellaBalanceTextView.setTextColor(0xFFFFFFFF);
                    mUmbrellaBalanceRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_wallet_green_bg);
                    mBalanceTextView.setText(mUmbrellaBalance);
                    try {
                        mBalance = Double.valueOf(mUmbrellaBalance);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * On the success action it shows a progress dialog and passes the login info extra to
     * getWxOpenId. On the fail action it only shows a toast. Action names are compared without
     * regard to case.
     */
    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.smartlime.xmj.WX_LOGIN_SUCCESS")) {
                String weChatInfo = intent.getStringExtra("com.smartlime.xmj.WX_LOGIN_INFO");
                showDialog(getString(R.string.cash_withdrawal_tip));
                getWxOpenId(weChatInfo);
            } else if (intent.getAction().equalsIgnoreCase("com.smartlime.xmj.WX_LOGIN_FAIL")) {
                Toast.makeText(CashWithdrawalActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
