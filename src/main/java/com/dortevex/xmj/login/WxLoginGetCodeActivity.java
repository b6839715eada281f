/*
 * Binds a phone number to a WeChat login: the user asks for an SMS code, enters it, and the screen
 * then checks the code and signs in with the WeChat identity from the starting intent. A tap on
 * the code area runs onGetCodeClick, which starts a one-second countdown on mHandler and calls
 * getCode; the server's verifyid is stored in User and read back when the register button is
 * tapped. That tap runs confirmCode and, only if the code is accepted, loginWxService, which saves
 * the returned account in User, picks a main screen, broadcasts IS_LOGIN_FINISH and finishes.
 * Every network callback moves its work onto the UI thread with runOnUiThread, and one progress
 * dialog stays open across the verify-then-login chain.
 */
package com.dortevex.xmj.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorNewMainActivity;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.activity.NormalNewMainActivity;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.userinfo.UserInfoUtil;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.util.Util;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 微信登录绑定手机号、获取验证码界面
 */
public class WxLoginGetCodeActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mLoginLinearLayout;
    private EditText mPhoneEditText;
    private EditText mCodeEditText;
    private TextView mCodeTipTextView;
    private RelativeLayout mCodeRelativeLayout;
    private Button mRegisterButton;
    private String mAim = "0";
    /**
     * Countdown state for the code request: -1 when idle or after a failed request, set to 60 on a
     * request and lowered by one each second; onGetCodeClick refuses a new request while it is
     * above zero.
     */
    private int mDelay;
    private MyProgressDialog mMyProgressDialog;
    /**
     * Created on the activity's thread, so the countdown and dialog runnables posted here run on
     * the UI thread and may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Shared user store; getCode writes the verifyid into it and onClick reads it back for
     * confirmCode.
     */
    private User mUser;
    /**
     * This field and mNickname are filled from intent extras in onCreate and sent unchanged in the
     * WeChat login request; they stay null if the extras are absent.
     */
    private String mUnionid;
    private String mNickname;
    private String mWxCode;

    /**
     * 登录完成广播的action
     */
    public static String IS_LOGIN_FINISH = "com.dortevex.xmj.IS_LOGIN_FINISH";

    /**
     * Reads the WeChat identity from the intent, binds the views and routes both clickable
     * controls to this activity; mDelay starts at -1 so the first code request is allowed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_entry);
        setToolBarTitle("绑定手机号");
        mUnionid = getIntent().getStringExtra("com.smartlime.xmj.WX_LOGIN_UNIONID");
        mNickname = getIntent().getStringExtra("com.smartlime.xmj.WX_LOGIN_NICKNAME");
        mUser = User.get(this);
        mLoginLinearLayout = (LinearLayout) findViewById(R.id.loginLinearLayout);
        mPhoneEditText = (EditText) findViewById(R.id.phoneEditText);
        mCodeEditText = (EditText) findViewById(R.id.codeEditText);
        mCodeTipTextView = (TextView) findViewById(R.id.codeTipTextView);
        mCodeRelativeLayout = (RelativeLayout) findViewById(R.id.codeRelativeLayout);
        mRegisterButton = (Button) findViewById(R.id.registerButton);

        mLoginLinearLayout.setVisibility(LinearLayout.VISIBLE);
        mDelay = -1;
        //设置监听事件
        mCodeRelativeLayout.setOnClickListener(this);
        mRegisterButton.setOnClickListener(this);
    }

    /**
     * Dispatches by view id; the register branch checks the phone format and then a non-empty code
     * before any network work, showing a toast and stopping at the first failed check.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.codeRelativeLayout) {
            onGetCodeClick();
        } else if (id == R.id.registerButton) {
            String phone = mPhoneEditText.getText().toString();
            if (!Util.validationPhoneNumber(phone)) {
                Toast.makeText(WxLoginGetCodeActivity.this, R.string.login_phone_error, Toast.LENGTH_SHORT).show();
                return;
            }
            String code = mCodeEditText.getText().toString();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(WxLoginGetCodeActivity.this, R.string.login_input_code_tip, Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog opened here stays up through confirmCode and, on success, loginWxService;
            // each failure path and the end of the login response close it.
            showDialog(WxLoginGetCodeActivity.this.getString(R.string.login_phone_login));
            //验证验证码
            confirmCode(mUser.getVerifyid(), code, phone, null);
        }
    }

    /**
     * Closes a dialog that is still showing when the screen is destroyed, for example if the user
     * leaves during a request.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
    }

    /**
     * Each call builds a new dialog and keeps only that one in mMyProgressDialog, which is the one
     * disDialog later closes.
     */
    private void showDialog(String dialog) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(dialog);
    }

    private void setDialogImage(int resId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
        }
    }

    /**
     * Closes the dialog one second later through mHandler; a removeCallbacksAndMessages(null) call
     * in onGetCodeClick before it fires would cancel it.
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
     * Any exception from dismiss is printed and swallowed, so every exit path can call this
     * without checking the dialog's state.
     */
    private void disDialog() {
        try {
            if (mMyProgressDialog != null)
                mMyProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the code countdown and requests an SMS code for the typed phone number.
     */
    private void onGetCodeClick() {
        // Only an mDelay of zero or below lets a new request through, so taps during the countdown
        // are ignored.
        if (mDelay > 0)
            return;
        String phone = mPhoneEditText.getText().toString();
        if (!Util.validationPhoneNumber(phone)) {
            Toast.makeText(WxLoginGetCodeActivity.this, R.string.login_phone_error, Toast.LENGTH_SHORT).show();
            return;
        }
        mDelay = 60;
        //倒计时期间禁用获取验证码控件
        mCodeTipTextView.setClickable(false);
        mCodeTipTextView.setText(getString(R.string.login_get_code_tip));

        // Clears every pending runnable on mHandler, so an older countdown chain stops and only
        // the one posted next keeps ticking.
        mHandler.removeCallbacksAndMessages(null);
        // Trace: with mDelay at 60 the text shows "59S" after one second, then "58S" and so on;
        // when mDelay goes from 0 to -1 the text reads "0S", and the next tick sees a negative
        // value, restores the tip text and stops reposting, about 61 seconds in all. A failed
        // request sets mDelay to -1, which ends the chain on the next tick.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDelay < 0) {
                    mCodeTipTextView.setClickable(true);
                    mCodeTipTextView.setText(R.string.login_get_code_tip);
                } else {
                    mDelay--;
                    mCodeTipTextView.setText((mDelay < 0 ? 0 : mDelay) + "S");
                    mHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
        // The request goes out right after the countdown starts, so the countdown runs even before
        // the server answers.
        getCode(phone, "2");
    }

    /**
     * 获取验证码
     *
     * @param phone 手机号
     * @param aim   验证码用途
     */
    private void getCode(String phone, String aim) {
        // The request body sends the phone number as a mobile account, together with the aim
        // passed by the caller.
        Map<String, String> map = new HashMap<>();
        MyApplication.IS_DOU_YIN_APP = true;
        map.put("accounttype", "mobile");
        map.put("account", phone);
        map.put("aim", aim);
        ServiceApi.getVerificationCode(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure runs on OkHttp's thread, so the reset and the toast are posted to the
                // UI thread; setting mDelay to -1 ends the running countdown on its next tick and
                // allows another request.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDelay = -1;
                        Toast.makeText(WxLoginGetCodeActivity.this, R.string.login_phone_get_code_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // The body is read and parsed on the network thread; only the resulting
                    // JSONObject is handed to the UI thread.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200) {//验证码发送并且保存验证码id
                                // Only a 200 code stores a new verifyid; any other code leaves the
                                // earlier value in User and stops the countdown.
                                mUser.setVerifyid(json.optString("verifyid"));
                                Toast.makeText(WxLoginGetCodeActivity.this, json.optString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                mDelay = -1;
                                Toast.makeText(WxLoginGetCodeActivity.this, json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // A reply that cannot be parsed is logged, mDelay is reset so the countdown
                    // stops, and the user is told.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDelay = -1;
                            Toast.makeText(WxLoginGetCodeActivity.this, R.string.login_phone_get_code_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 验证验证码
     *
     * @param verifyid 验证码id
     * @param code     验证码
     * @param username 手机号
     * @param password 未使用
     */
    private void confirmCode(final String verifyid, String code, final String username, final String password) {
        // Sends the stored verifyid with the typed code; a 200 reply keeps the dialog open and
        // passes the phone number on to loginWxService, and any other outcome closes the dialog
        // and shows the server message or an error toast.
        Map<String, String> map = new HashMap<>();
        map.put("verifyid", verifyid);
        map.put("verifycode", code);
        ServiceApi.verificationCode(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(WxLoginGetCodeActivity.this, R.string.login_phone_register_fail_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // A body that cannot be read or is not JSON falls to the catch below, which
                    // closes the dialog and shows the code analysis error.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200) {//验证成功
                                loginWxService(username);
                            } else {
                                disDialog();
                                Toast.makeText(WxLoginGetCodeActivity.this, json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(WxLoginGetCodeActivity.this, R.string.login_login_config_code_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 微信登录
     *
     * @param phoneNumber 绑定的手机号
     */
    private void loginWxService(final String phoneNumber) {
        // The login request combines the WeChat unionid and nickname from the intent with the
        // verified phone number; type is always the fixed string "APP".
        Map<String, String> map = new HashMap<>();
        map.put("unionid", mUnionid);
        map.put("nickname", mNickname);
        map.put("phonenumber", phoneNumber);
        map.put("type", "APP");

        ServiceApi.loginWx(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(WxLoginGetCodeActivity.this, R.string.login_login_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // Parsing happens on the network thread; a failure here goes to the outer
                    // catch, which closes the dialog and shows the analysis error without saving
                    // anything.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog closes first on every parsed reply, before any branch on
                            // the code.
                            disDialog();
                            try {
                                // Any code other than 203 that carries a user is handled as a
                                // successful login. For 203 the dialog closes with no toast and
                                // the screen stays open. A reply without "user" shows the server
                                // message and saves nothing. A reply without "roles" throws inside
                                // this block, and the catch below shows the parse-error toast; the
                                // token expiry may already be saved by then.
                                if (json.optInt("code") != 203) {//203：未绑定手机号，不做处理
                                    JSONObject userJson = json.optJSONObject("user");
                                    if (userJson == null) {
                                        Toast.makeText(WxLoginGetCodeActivity.this, json.optString("message"), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // Token expiry, user id, token, username, nickname and roles
                                    // are saved in this order, so a failure partway leaves the
                                    // earlier values in User.
                                    User.get(WxLoginGetCodeActivity.this).setTokenTime(json.optLong("expiretime"));
                                    //保存用户信息
                                    User.get(WxLoginGetCodeActivity.this).setUserId(userJson.optString("userid"));
                                    User.get(WxLoginGetCodeActivity.this).setUserToken(json.optString("token"));
                                    User.get(WxLoginGetCodeActivity.this).setUsername(userJson.optString("username"));
                                    //设置昵称---------->
                                    User.get(WxLoginGetCodeActivity.this).setNickName(userJson.optString("nickname"));
                                    User.get(WxLoginGetCodeActivity.this).setUserTypeInfo(userJson.optJSONArray("roles").toString());

                                    //---------s添加微信登录--------
                                    User.get(WxLoginGetCodeActivity.this).setIsWXLogin(true);
                                    // Both the stored flag and the static MyApplication flag are
                                    // set, so code that reads either one sees a WeChat login.
                                    MyApplication.IS_WX_LOGIN = true;
                                    // The unionid is saved only when the key exists and holds a
                                    // non-null JSON value; otherwise the stored value is set to
                                    // null.
                                    if (userJson.has("unionid") && !userJson.isNull("unionid") && userJson.optString("unionid") != null) {
                                        User.get(WxLoginGetCodeActivity.this).setWXOpenID(userJson.optString("unionid"));
                                    } else {
                                        User.get(WxLoginGetCodeActivity.this).setWXOpenID(null);
                                    }
                                    //---------e添加微信登录--------
                                    //---------s保存头像和支付方式--------
                                    if (!userJson.isNull("avatarurl") && userJson.optString("avatarurl") != null) {
                                        // isNull is also true for a missing key, so the avatar is
                                        // written to the local user info only when avatarurl is
                                        // present and not JSON null.
                                        UserInfoUtil.upDataUserInfoDB(WxLoginGetCodeActivity.this, null, userJson.optString("avatarurl"), null, -1);
                                    }
                                    // Maps guaranteetype to a pay type, ignoring case: missing or
                                    // "BALANCE" gives 0, "ZHIMA" gives 1, "PAYSCORE" gives 2, and
                                    // any other value stays 0; for example "payscore" yields 2.
                                    int payType = 0;
                                    if (userJson.has("guaranteetype") && !userJson.optString("guaranteetype").equalsIgnoreCase("BALANCE")) {
                                        if (userJson.optString("guaranteetype").equalsIgnoreCase("ZHIMA"))
                                            payType = 1;
                                        else if (userJson.optString("guaranteetype").equalsIgnoreCase("PAYSCORE"))
                                            payType = 2;
                                    }
                                    User.get(WxLoginGetCodeActivity.this).setPayType(payType);
                                    //---------e保存头像和支付方式--------
                                    //获取用户角色列表
                                    MainUitl.getUserTypeList(WxLoginGetCodeActivity.this);
                                    // The chat token counts only if it is not JSON null, not the
                                    // text "null" and not empty; then it is saved and used to
                                    // connect, and otherwise registration runs instead.
                                    if (!userJson.isNull("rongcloudtoken") && !userJson.optString("rongcloudtoken").equalsIgnoreCase("null") && !userJson.optString("rongcloudtoken").equalsIgnoreCase("")) {
                                        User.get(WxLoginGetCodeActivity.this).setRongImToken(userJson.optString("rongcloudtoken"));
                                        MainUitl.connectionRong(WxLoginGetCodeActivity.this, User.get(WxLoginGetCodeActivity.this).getRongImToken());
                                    } else {
                                        MainUitl.registerRomgIm(WxLoginGetCodeActivity.this);
                                    }

                                    // Chooses the main screen from the roles: a role type equal to
                                    // TYPE_ROLE opens NormalNewMainActivity, and otherwise
                                    // isToInvestorMain decides between InvestorNewMainActivity and
                                    // NormalNewMainActivity. Each start happens only when isToMain
                                    // is true, and setHasToMain(false) comes first in each branch.
                                    try {
                                        MainUitl.getUserTypeList(WxLoginGetCodeActivity.this);
                                        if (UserInfoUtil.getUserType(userJson.optJSONArray("roles")).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)) {
                                            if (User.get(WxLoginGetCodeActivity.this).isToMain()) {
                                                User.get(WxLoginGetCodeActivity.this).setHasToMain(false);
                                                startActivity(new Intent(WxLoginGetCodeActivity.this, NormalNewMainActivity.class));
                                            }
                                        } else {
                                            if (UserInfoUtil.isToInvestorMain(userJson)) {
                                                if (User.get(WxLoginGetCodeActivity.this).isToMain()) {
                                                    User.get(WxLoginGetCodeActivity.this).setHasToMain(false);
                                                    NormalNewMainActivity.mIsNormalMainActivityShow = false;
                                                    startActivity(new Intent(WxLoginGetCodeActivity.this, InvestorNewMainActivity.class));
                                                }
                                                // Trace: with isToMain true and the normal main
                                                // screen marked as shown, the block above starts the
                                                // investor screen and clears
                                                // mIsNormalMainActivityShow, so this check fails and
                                                // there is no second start; with isToMain false but
                                                // the flag set, only this block starts it.
                                                if (NormalNewMainActivity.mIsNormalMainActivityShow) {
                                                    NormalNewMainActivity.mIsNormalMainActivityShow = false;
                                                    startActivity(new Intent(WxLoginGetCodeActivity.this, InvestorNewMainActivity.class));
                                                }
                                            } else {
                                                if (User.get(WxLoginGetCodeActivity.this).isToMain()) {
                                                    User.get(WxLoginGetCodeActivity.this).setHasToMain(false);
                                                    startActivity(new Intent(WxLoginGetCodeActivity.this, NormalNewMainActivity.class));
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any failure while choosing falls back to
                                        // NormalNewMainActivity, still only when isToMain is true.
                                        e.printStackTrace();
                                        if (User.get(WxLoginGetCodeActivity.this).isToMain()) {
                                            User.get(WxLoginGetCodeActivity.this).setHasToMain(false);
                                            startActivity(new Intent(WxLoginGetCodeActivity.this, NormalNewMainActivity.class));
                                        }
                                    }
                                    //发送登录完成广播
                                    sendBroadcast(new Intent(IS_LOGIN_FINISH));
                                    //关闭当前界面
                                    finish();
                                }
                            } catch (Exception e) {
                                // Runs on the UI thread after the dialog has closed; no broadcast
                                // is sent and the screen stays open.
                                e.printStackTrace();
                                Toast.makeText(WxLoginGetCodeActivity.this, R.string.login_login_analysis_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached when the body cannot be read or parsed on the network thread;
                    // closing the dialog and the toast are posted to the UI thread.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(WxLoginGetCodeActivity.this, R.string.login_login_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
