/*
 * Runs two sign-in paths for the host activity: a phone and password form that is checked locally
 * and posted through ServiceApi.login, and a WeChat authorization flow started from a click, whose
 * result comes back as a broadcast to mStateReceiver and is then posted through
 * ServiceApi.loginWx. Both network callbacks arrive on an OkHttp worker thread, move to the UI
 * thread with runOnUiThread, dismiss the dialog opened by showDialog and write the session into
 * the store returned by User.get. They then pick a main activity from the user's roles and the
 * isToMain flag, and finish the host activity. The receiver is registered in onCreateView and
 * unregistered in onDestroy, and mMyProgressDialog is shared by both flows.
 */
package com.dortevex.xmj.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorNewMainActivity;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.activity.NormalNewMainActivity;
import com.dortevex.xmj.activity.WebActivity;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.userinfo.UserInfoUtil;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.util.Util;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * One onClick serves the five views wired in init, while the password visibility toggle has its
 * own anonymous listener.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    private EditText mPhoneEditText, mPwdEditText;
    private RelativeLayout mForgetRelativeLayout, mPwdShowRelativeLayout, mWxLoginRelativeLayout;
    private ImageView mPwdShowImageView;
    private Button mLoginButton, mFastLoginButton;
    /**
     * True while the password is shown as plain text; it drives which icon and transformation the
     * toggle applies next.
     */
    private boolean mIsShowPwd;
    private TextView mAgreementUserTextView;
    /**
     * Replaced on every showDialog call, so disDialog can only reach the most recent dialog.
     */
    private MyProgressDialog mMyProgressDialog;//进度条

    /**
     * Built in onCreateView and used only when the WeChat login view is clicked.
     */
    private IWXAPI msgApi;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        // Reset so that the first tap on the toggle switches the field to plain text.
        mIsShowPwd = false;
        init(root);
        // The third argument asks the SDK to check the app signature.
        msgApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID", true);
        // The filter takes three actions: authorization success, authorization failure, and the
        // finish signal that WxLoginGetCodeActivity uses.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.smartlime.xmj.WX_LOGIN_SUCCESS");
        intentFilter.addAction("com.smartlime.xmj.WX_LOGIN_FAIL");
        intentFilter.addAction(WxLoginGetCodeActivity.IS_LOGIN_FINISH);
        // From API 33 a runtime receiver must state whether it is exported, and
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. On older versions, the
        // permission argument limits senders to holders of that permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mStateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mStateReceiver, intentFilter, "com.dortevex.xmj.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        return root;
    }

    private void init(View view) {
        mPhoneEditText = (EditText) view.findViewById(R.id.phoneEditText);
        mPwdEditText = (EditText) view.findViewById(R.id.pwdEditText);
        mForgetRelativeLayout = (RelativeLayout) view.findViewById(R.id.forgetRelativeLayout);
        mPwdShowRelativeLayout = (RelativeLayout) view.findViewById(R.id.pwdShowRelativeLayout);
        mPwdShowImageView = (ImageView) view.findViewById(R.id.pwdShowImageView);
        mLoginButton = (Button) view.findViewById(R.id.loginButton);
        mFastLoginButton = (Button) view.findViewById(R.id.fastLoginButton);
        mWxLoginRelativeLayout = (RelativeLayout) view.findViewById(R.id.wxLoginRelativeLayout);
        mAgreementUserTextView = (TextView) view.findViewById(R.id.agreementUserTextView);
        mForgetRelativeLayout.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);
        mFastLoginButton.setOnClickListener(this);
        mWxLoginRelativeLayout.setOnClickListener(this);
        mAgreementUserTextView.setOnClickListener(this);

        // Pre-fills the form with the stored credentials. A null value leaves the field as the
        // layout defines it.
        String phone = User.get(getActivity()).getUsername();
        String pwd = User.get(getActivity()).getPassword();
        if (phone != null) {
            mPhoneEditText.setText(phone);
        }
        if (pwd != null) {
            mPwdEditText.setText(pwd);
        }
        mPwdShowRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the state. Changing the transformation method moves the cursor,
                // so both branches put the selection back at the end of the text.
                if (mIsShowPwd == false) {
                    mIsShowPwd = true;
                    mPwdShowImageView.setBackgroundResource(R.drawable.ic_pwd_show_icon);
                    // HideReturnsTransformationMethod shows the characters as typed.
                    mPwdEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    Editable etable = mPwdEditText.getText();
                    Selection.setSelection(etable, mPwdEditText.getText().length());
                } else {
                    mIsShowPwd = false;
                    mPwdShowImageView.setBackgroundResource(R.drawable.ic_pwd_hidden_icon);
                    mPwdEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    Editable etable = mPwdEditText.getText();
                    Selection.setSelection(etable, mPwdEditText.getText().length());
                }
            }
        });
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The fragment may be hidden and shown again without recreating its view, so the fields
        // are reloaded from the store each time it becomes visible. This picks up credentials that
        // were saved while it was hidden.
        if (hidden == false) {//获取原来输入的账号、密码
            String phone = User.get(getActivity()).getUsername();
            String pwd = User.get(getActivity()).getPassword();
            if (phone != null) {
                mPhoneEditText.setText(phone);
            }
            if (pwd != null) {
                mPwdEditText.setText(pwd);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView and uses the same activity, which
        // unregisterReceiver needs.
        getActivity().unregisterReceiver(mStateReceiver);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forgetRelativeLayout:
                startActivity(new Intent(getActivity(), ForgetPasswordActivity.class));
                break;
            case R.id.loginButton:
                // Validation and the network request both happen in onLogin, so this branch only
                // delegates.
                onLogin();
                break;
            case R.id.fastLoginButton:
                startActivity(new Intent(getActivity(), FastLoginActivity.class));
                break;
            case R.id.wxLoginRelativeLayout:
                try {
                    // The flag on WXEntryActivity is set before the request goes out.
                    WXEntryActivity.mIsLogin = true;
                    // send oauth request
                    final SendAuth.Req req = new SendAuth.Req();
                    // The state is the app name followed by the current time in milliseconds, so
                    // an app name "X" at 1234 ms gives "X1234". The value differs for each click.
                    req.scope = "snsapi_userinfo";
                    req.state = getString(R.string.app_name) + System.currentTimeMillis();
                    // The app is registered with the SDK again on every click, just before
                    // sendReq.
                    msgApi.registerApp("YOUR_WX_APP_ID");
                    msgApi.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.agreementUserTextView:
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("agreement", false);//显示用户协议
                startActivity(intent);
                break;
        }
    }


    private void onLogin() {
        // Both values are trimmed, so an input of "  " becomes empty and fails the first check
        // below.
        String phone = mPhoneEditText.getText().toString().trim();
        String pwd = mPwdEditText.getText().toString().trim();
        // The checks run in a fixed order: empty phone, empty password, Chinese characters in the
        // password, then phone format. The first failure shows its toast and returns, so no dialog
        // appears and no request is sent.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(getActivity(), R.string.login_input_phone_tip, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(getActivity(), R.string.login_input_pwd_tip, Toast.LENGTH_SHORT).show();
            return;
        }
        if (Util.isChinse(pwd)) {
            Toast.makeText(getActivity(), "密码不能包含中文字符", Toast.LENGTH_SHORT).show();
            return;
        }
        if (Util.validationPhoneNumber(phone) == false) {
            Toast.makeText(getActivity(), R.string.login_phone_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog opens before the request, and every callback path that reaches the UI thread
        // dismisses it.
        showDialog(getString(R.string.login_phone_login));
        loginService(phone, pwd);
    }

    //登录的网络请求，并且保存账号、密码信息
    private void loginService(final String phone, final String pwd) {
        // Clears any stored WeChat login code before a password login.
        User.get(getActivity()).setWxLoginCode(null);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("username", phone);
        parameters.put("password", pwd);
        // OkHttp calls this callback on a background thread, so every view or toast change below
        // is posted with runOnUiThread.
        ServiceApi.login(parameters, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // getActivity returns null once the fragment is detached. In that case the
                // callback stops without touching any UI.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(activity, R.string.login_login_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                try {
                    // The body is read and parsed on the worker thread. A read or JSON error jumps
                    // to the outer catch, which posts the analysis-error toast.
                    final JSONObject json = new JSONObject(response.body().string());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed first, so it closes whether the parsing
                            // below succeeds or throws.
                            disDialog();
                            try {
                                // optLong yields 0 when expiretime is absent.
                                User.get(getActivity()).setTokenTime(json.optLong("expiretime"));
                                JSONObject user = json.optJSONObject("user");
                                // If the response has no user object, user is null and this line
                                // throws. The inner catch then shows the analysis-error toast, and
                                // fields already written stay saved.
                                User.get(getActivity()).setUserId(user.optString("userid"));
                                User.get(getActivity()).setUserToken(json.optString("token"));
                                // The phone and password saved here are the trimmed values the
                                // user typed, not values from the server.
                                User.get(getActivity()).setUsername(phone);
                                User.get(getActivity()).setPassword(pwd);
                                User.get(getActivity()).setNickName(user.optString("nickname"));
                                // A missing roles array makes optJSONArray return null, so
                                // toString throws and control goes to the inner catch.
                                User.get(getActivity()).setUserTypeInfo(user.optJSONArray("roles").toString());
                                User.get(getActivity()).setIsWXLogin(false);
                                MyApplication.IS_WX_LOGIN = false;

                                // The unionid is stored only when the key exists and is not JSON
                                // null. Otherwise the stored ID is cleared.
                                if (user.has("unionid") == true && user.isNull("unionid") == false && user.optString("unionid") != null) {
                                    User.get(getActivity()).setWXOpenID(user.optString("unionid"));
                                } else {
                                    User.get(getActivity()).setWXOpenID(null);
                                }

                                //保存到本地
                                if (user.isNull("avatarurl") == false && user.optString("avatarurl") != null) {
                                    UserInfoUtil.upDataUserInfoDB(getActivity(), null, user.optString("avatarurl"), null, -1);
                                }
                                // guaranteetype maps to a pay type: absent or BALANCE gives 0,
                                // ZHIMA gives 1, PAYSCORE gives 2, and any other text keeps 0. The
                                // comparison ignores case, so "payscore" also gives 2.
                                int type = 0;
                                if (user.has("guaranteetype") == false || user.optString("guaranteetype").equalsIgnoreCase("BALANCE") == true) {
                                    type = 0;
                                } else if (user.optString("guaranteetype").equalsIgnoreCase("ZHIMA") == true) {
                                    type = 1;
                                } else if (user.optString("guaranteetype").equalsIgnoreCase("PAYSCORE") == true) {
                                    type = 2;
                                }
                                User.get(getActivity()).setPayType(type);
                                MainUitl.getUserTypeList(getActivity());
                                // The rongcloudtoken is used only when it is not JSON null, not
                                // the literal text "null" and not empty. For example, "" takes the
                                // registerRomgIm branch.
                                if (user.isNull("rongcloudtoken") == false && user.optString("rongcloudtoken").equalsIgnoreCase("null") == false && user.optString("rongcloudtoken").equalsIgnoreCase("") == false) {
                                    User.get(getActivity()).setRongImToken(user.optString("rongcloudtoken"));
                                    MainUitl.connectionRong(getActivity(), User.get(getActivity()).getRongImToken());
                                } else {
                                    MainUitl.registerRomgIm(getActivity());
                                }
                                // A failure while choosing the destination is caught here. It
                                // falls back to the normal main screen when isToMain is set, and
                                // the host activity still finishes below.
                                try {
                                    MainUitl.getUserTypeList(getActivity());
                                    // Users whose roles resolve to TYPE_ROLE go to the normal main
                                    // screen, but only when isToMain is true. The flag is cleared
                                    // first so a later login does not start it again.
                                    if (UserInfoUtil.getUserType(user.optJSONArray("roles")).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE) == true) {
                                        if (User.get(getActivity()).isToMain() == true) {
                                            User.get(getActivity()).setHasToMain(false);
                                            startActivity(new Intent(getActivity(), NormalNewMainActivity.class));
                                        }
                                    } else {
                                        //跳转到投资人版本界面
                                        if (UserInfoUtil.isToInvestorMain(user) == true) {
                                            if (User.get(getActivity()).isToMain() == true) {
                                                User.get(getActivity()).setHasToMain(false);
                                                NormalNewMainActivity.mIsNormalMainActivityShow = false;
                                                startActivity(new Intent(getActivity(), InvestorNewMainActivity.class));
                                            }
                                            // This second check covers the case where the normal
                                            // main screen is already showing. If the branch just
                                            // above ran, it has already cleared
                                            // mIsNormalMainActivityShow, so the investor screen is
                                            // not started twice.
                                            if (NormalNewMainActivity.mIsNormalMainActivityShow == true) {
                                                NormalNewMainActivity.mIsNormalMainActivityShow = false;
                                                startActivity(new Intent(getActivity(), InvestorNewMainActivity.class));
                                            }
                                        } else {
                                            if (User.get(getActivity()).isToMain() == true) {
                                                User.get(getActivity()).setHasToMain(false);
                                                startActivity(new Intent(getActivity(), NormalNewMainActivity.class));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (User.get(getActivity()).isToMain() == true) {
                                        User.get(getActivity()).setHasToMain(false);
                                        startActivity(new Intent(getActivity(), NormalNewMainActivity.class));
                                    }
                                }
                                // The host activity finishes after a successful parse, even when
                                // isToMain was false and no new screen was started.
                                getActivity().finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The dialog was already dismissed at the top of this runnable, so
                                // only the toast is needed here.
                                Toast.makeText(getActivity(), R.string.login_login_analysis_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // This catch handles failures from reading or parsing the body. It posts its
                    // own runnable so the dialog is still dismissed on the UI thread.
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(activity, R.string.login_login_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    //微信登录返回的code去服务登录
    private void loginWxService(final String wxCode) {
        Map<String, String> parameters = new HashMap<>();
        // The authorization code from WeChat is sent with the fixed type "APP".
        parameters.put("code", wxCode);//微信授权返回的code
        parameters.put("type", "APP");
        ServiceApi.loginWx(parameters, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(activity, R.string.login_login_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                // Only code 200 counts as success. Any other code shows the
                                // server's message field as the toast.
                                if (json.optInt("code") == 200) {
                                    // A usable token means the WeChat account already maps to a
                                    // user, so the session is filled in much as in loginService.
                                    if (json.has("token") == true && json.isNull("token") == false && json.optString("token") != null) {
                                        User.get(getActivity()).setTokenTime(json.optLong("expiretime"));
                                        JSONObject user = json.optJSONObject("user");
                                        User.get(getActivity()).setUserId(user.optString("userid"));
                                        User.get(getActivity()).setUserToken(json.optString("token"));
                                        // Here the username comes from the server rather than from
                                        // the form, and no password is stored.
                                        User.get(getActivity()).setUsername(user.optString("username"));
                                        User.get(getActivity()).setNickName(user.optString("nickname"));
                                        User.get(getActivity()).setUserTypeInfo(user.optJSONArray("roles").toString());
                                        // Marks the session as a WeChat login in both the store
                                        // and MyApplication.IS_WX_LOGIN.
                                        User.get(getActivity()).setIsWXLogin(true);
                                        MyApplication.IS_WX_LOGIN = true;
                                        if (user.has("unionid") == true && user.isNull("unionid") == false && user.optString("unionid") != null) {
                                            User.get(getActivity()).setWXOpenID(user.optString("unionid"));
                                        } else {
                                            User.get(getActivity()).setWXOpenID(null);
                                        }

                                        //保存到本地
                                        if (user.isNull("avatarurl") == false && user.optString("avatarurl") != null) {
                                            UserInfoUtil.upDataUserInfoDB(getActivity(), null, user.optString("avatarurl"), null, -1);
                                        }
                                        int type = 0;
                                        if (user.has("guaranteetype") == false || user.optString("guaranteetype").equalsIgnoreCase("BALANCE") == true) {
                                            type = 0;
                                        } else if (user.optString("guaranteetype").equalsIgnoreCase("ZHIMA") == true) {
                                            type = 1;
                                        } else if (user.optString("guaranteetype").equalsIgnoreCase("PAYSCORE") == true) {
                                            type = 2;
                                        }
                                        User.get(getActivity()).setPayType(type);
                                        MainUitl.getUserTypeList(getActivity());
                                        if (user.isNull("rongcloudtoken") == false && user.optString("rongcloudtoken").equalsIgnoreCase("null") == false && user.optString("rongcloudtoken").equalsIgnoreCase("") == false) {
                                            User.get(getActivity()).setRongImToken(user.optString("rongcloudtoken"));
                                            MainUitl.connectionRong(getActivity(), User.get(getActivity()).getRongImToken());
                                        } else {
                                            MainUitl.registerRomgIm(getActivity());
                                        }
                                        try {
                                            MainUitl.getUserTypeList(getActivity());
                                            // The roles are written again just before the role
                                            // check, as the same value set above.
                                            User.get(getActivity()).setUserTypeInfo(user.optJSONArray("roles").toString());
                                            if (UserInfoUtil.getUserType(user.optJSONArray("roles")).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE) == true) {
                                                if (User.get(getActivity()).isToMain() == true) {
                                                    User.get(getActivity()).setHasToMain(false);
                                                    startActivity(new Intent(getActivity(), NormalNewMainActivity.class));
                                                }
                                            } else {
                                                //跳转到投资人版本界面
                                                if (UserInfoUtil.isToInvestorMain(user) == true) {
                                                    if (User.get(getActivity()).isToMain() == true) {
                                                        User.get(getActivity()).setHasToMain(false);
                                                        NormalNewMainActivity.mIsNormalMainActivityShow = false;
                                                        startActivity(new Intent(getActivity(), InvestorNewMainActivity.class));
                                                    }
                                                    if (NormalNewMainActivity.mIsNormalMainActivityShow == true) {
                                                        NormalNewMainActivity.mIsNormalMainActivityShow = false;
                                                        startActivity(new Intent(getActivity(), InvestorNewMainActivity.class));
                                                    }
                                                } else {
                                                    if (User.get(getActivity()).isToMain() == true) {
                                                        User.get(getActivity()).setHasToMain(false);
                                                        startActivity(new Intent(getActivity(), NormalNewMainActivity.class));
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            if (User.get(getActivity()).isToMain() == true) {
                                                User.get(getActivity()).setHasToMain(false);
                                                startActivity(new Intent(getActivity(), NormalNewMainActivity.class));
                                            }
                                        }
                                        // The host activity finishes after navigation, the same
                                        // way the password path ends.
                                        getActivity().finish();
                                    } else {
                                        // Without a token, the code, unionid and nickname go to
                                        // WxLoginGetCodeActivity and this activity stays open. It
                                        // closes later when mStateReceiver gets IS_LOGIN_FINISH.
                                        Intent intent = new Intent(getActivity(), WxLoginGetCodeActivity.class);
                                        intent.putExtra("com.smartlime.xmj.WX_LOGIN_CODE", wxCode);//保存用户的授权码
                                        intent.putExtra("com.smartlime.xmj.WX_LOGIN_UNIONID", json.optString("unionid"));
                                        intent.putExtra("com.smartlime.xmj.WX_LOGIN_NICKNAME", json.optString("nickname"));
                                        getActivity().startActivity(intent);
                                    }
                                } else {
                                    // The message comes straight from the server response, and
                                    // optString gives an empty toast if it is missing.
                                    Toast.makeText(getActivity(), json.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Covers a null user object or a missing roles array on the token
                                // path.
                                Toast.makeText(getActivity(), R.string.login_login_analysis_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(activity, R.string.login_login_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /*
   显示进度对话框
    */
    private void showDialog(String message) {
        // The old reference is dropped without dismissing it, so only one dialog should be open
        // when this is called.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(getActivity());
        mMyProgressDialog.setMessage(message);
    }

    /**
     * The null and isShowing checks make this harmless when called twice, or before any dialog has
     * been created.
     */
    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing() == true) {
            mMyProgressDialog.dismiss();
        }
    }

    //微信登录的广播接受者
    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared ignoring case. On success, the extra carries the authorization
            // code, and the dialog opens before the server exchange starts.
            if (intent.getAction().equalsIgnoreCase("com.smartlime.xmj.WX_LOGIN_SUCCESS") == true) {
                final String code = intent.getStringExtra("com.smartlime.xmj.WX_LOGIN_INFO");
                showDialog(getString(R.string.login_phone_login));
                loginWxService(code);
            } else if (intent.getAction().equalsIgnoreCase("com.smartlime.xmj.WX_LOGIN_FAIL") == true) {
                // A failed authorization shows only a toast, and no dialog was opened for it.
                Toast.makeText(getActivity(), "授权失败", Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equalsIgnoreCase(WxLoginGetCodeActivity.IS_LOGIN_FINISH) == true) {
                // The finish signal from WxLoginGetCodeActivity closes the host activity.
                getActivity().finish();
            }
        }
    };
}
