/*
 * Drives phone-number sign-up. The user first requests an SMS code, then submits it with a
 * password, and the fragment chains three asynchronous calls: code check, account registration and
 * login. Each call starts only from the previous call's success handler on the UI thread. The code
 * button runs a one-second Handler countdown driven by mDelay; failures, hiding the fragment and
 * view teardown end it early by setting mDelay to -1. The shared User object carries the verifyid
 * from the code request to the code check, and it receives the account, token and profile after
 * login.
 */
package com.dortevex.xmj.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.dortevex.xmj.widget.HeadPortraitDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class RegisterFragment extends Fragment implements View.OnClickListener{

    private EditText mPhoneEditText;
    private EditText mCodeEditText;
    private RelativeLayout mCodeRelativeLayout;
    private TextView mCodeTipTextView;
    private EditText mPwdEditText;
    private Button mRegisterButton;
    private HeadPortraitDialog mHeadPortraitDialog;
    private ImageView mHeadPortraitImageView;
    private RelativeLayout mPwdShowRelativeLayout;
    private ImageView mPwdShowImageView;
    /**
     * True while the password is shown as plain text; the toggle listener flips it on each tap.
     */
    private boolean mIsShowPwd;
    private TextView mAgreementUserTextView;
    private TextView mAgreementPrivacyTextView;
    /**
     * Seconds left on the code-request countdown. A value above 0 blocks new code requests, and
     * any negative value tells the next tick to restore the button and stop.
     */
    private int mDelay;
    /**
     * Bound to the main looper because the fragment is created there, so countdown ticks can touch
     * views directly; onDestroyView clears its queue.
     */
    private Handler mHandler = new Handler();
    private String mAim = "0";
    /**
     * Shared user record from User.get. The verifyid stored here by getCode is what
     * onRegisterClick requires before it checks a code.
     */
    private User mUser;
    /**
     * Progress dialog for the registration chain. It is replaced on each submit, and disDialog
     * dismisses only the latest one.
     */
    private MyProgressDialog mMyProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        mIsShowPwd = false;
        initView(view);
        // Loaded after the views exist so that both click paths can read and write the same
        // record.
        mUser = User.get(getActivity());
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Setting mDelay to -1 does not cancel the pending tick. That tick sees the negative
        // value, re-enables the code button and posts no further ticks. A registration dialog
        // still open is also closed.
        if (hidden) {
            mDelay = -1;
            disDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView(View view) {
        mPhoneEditText = view.findViewById(R.id.phoneEditText);
        mCodeEditText = view.findViewById(R.id.codeEditText);
        mCodeRelativeLayout = view.findViewById(R.id.codeRelativeLayout);
        mCodeTipTextView = view.findViewById(R.id.codeTipTextView);
        mPwdEditText = view.findViewById(R.id.pwdEditText);
        mRegisterButton = view.findViewById(R.id.registerButton);
        mHeadPortraitImageView = view.findViewById(R.id.headPortraitImageView);
        mPwdShowRelativeLayout = view.findViewById(R.id.pwdShowRelativeLayout);
        mPwdShowImageView = view.findViewById(R.id.pwdShowImageView);
        mAgreementUserTextView = view.findViewById(R.id.agreementUserTextView);
        mAgreementPrivacyTextView = view.findViewById(R.id.agreementPrivacyTextView);

        mCodeRelativeLayout.setOnClickListener(this);
        mRegisterButton.setOnClickListener(this);
        mHeadPortraitImageView.setOnClickListener(this);
        mAgreementUserTextView.setOnClickListener(this);
        mAgreementPrivacyTextView.setOnClickListener(this);
        // Handled by its own listener rather than the shared onClick switch, because it only
        // changes local display state.
        mPwdShowRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsShowPwd) {
                    mIsShowPwd = true;
                    mPwdShowImageView.setBackgroundResource(R.drawable.ic_pwd_show_icon);
                    // HideReturnsTransformationMethod shows the characters as typed. Swapping the
                    // transformation resets the cursor, so the next line puts it back.
                    mPwdEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mPwdEditText.setSelection(mPwdEditText.getText().length());//将光标移至文字末尾
                } else {
                    mIsShowPwd = false;
                    mPwdShowImageView.setBackgroundResource(R.drawable.ic_pwd_hidden_icon);
                    mPwdEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mPwdEditText.setSelection(mPwdEditText.getText().length());
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null drops every pending countdown tick, so no queued Runnable touches views of
        // a destroyed layout. mDelay is reset so a recreated view can request a code at once.
        mHandler.removeCallbacksAndMessages(null);
        mDelay = -1;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Both agreement links open the same WebActivity and differ only in the boolean
            // "agreement" extra: true for the privacy link, false for the user link.
            case R.id.agreementPrivacyTextView:
                intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("agreement", true);
                startActivity(intent);
                break;
            case R.id.agreementUserTextView:
                intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("agreement", false);
                startActivity(intent);
                break;
            case R.id.codeRelativeLayout:
                onGetCodeClick();
                break;
            case R.id.registerButton:
                onRegisterClick();
                break;
            case R.id.headPortraitImageView:
                showHeadDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new HeadPortraitDialog on every tap and keeps the latest one in
     * mHeadPortraitDialog.
     */
    private void showHeadDialog() {
        mHeadPortraitDialog = new HeadPortraitDialog(getActivity(), new HeadPortraitDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {

            }

            @Override
            public void onOkListener(Dialog dialog, int clickId) {

            }
        });
        mHeadPortraitDialog.show();
    }

    private void onGetCodeClick() {
        // Ignores taps while a countdown is running. Values of 0 or below let a new request
        // through.
        if(mDelay > 0) {
            return;
        }
        String phone = mPhoneEditText.getText().toString();

        if(TextUtils.isEmpty(phone)) {
            Toast.makeText(getActivity(), R.string.login_input_phone_tip, Toast.LENGTH_SHORT).show();
            return;
        }

        if(!Util.validationPhoneNumber(phone)) {
            Toast.makeText(getActivity(), R.string.login_phone_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Starts the 60-second lock before the network call returns. getCode cuts it short with -1
        // if the request fails or the server rejects it.
        mDelay = 60;
        mCodeTipTextView.setClickable(false);
        mCodeTipTextView.setText(getString(R.string.login_get_code_tip));
        // Tick trace: with mDelay 60, the first tick after one second makes it 59 and shows "59S".
        // When it reaches 0, the next tick makes it -1 and shows "0S" because of the clamp. The
        // tick after that sees -1, restores the tip text and stops reposting, so a full countdown
        // takes about 61 ticks.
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

        // Sent after the countdown is scheduled, so the button is locked even while the request is
        // still in flight.
        getCode(phone);
    }

    /**
     * Checks run in a fixed order, and only the first failing check shows its toast: phone empty,
     * phone format, password rules, Chinese characters in the password, empty code, then a missing
     * verifyid. A missing verifyid means no code request has succeeded yet.
     */
    private void onRegisterClick() {
        String phone = mPhoneEditText.getText().toString();
        if(TextUtils.isEmpty(phone)) {
            Toast.makeText(getActivity(), R.string.login_input_phone_tip, Toast.LENGTH_SHORT).show();
            return;
        }

        if(!Util.validationPhoneNumber(phone)) {
            Toast.makeText(getActivity(), R.string.login_phone_error, Toast.LENGTH_SHORT).show();
            return;
        }

        String pwd = mPwdEditText.getText().toString();
        if(!Util.validationPassword(pwd)) {
            Toast.makeText(getActivity(), R.string.login_phone_register_pwd_error, Toast.LENGTH_LONG).show();
            return;
        }

        if(Util.isChinse(pwd)) {
            Toast.makeText(getActivity(), "密码不能包含中文", Toast.LENGTH_SHORT).show();
            return;
        }

        final String username = phone;
        final String password = pwd;
        String verifycode = mCodeEditText.getText().toString();
        if(TextUtils.isEmpty(verifycode)) {
            Toast.makeText(getActivity(), R.string.login_input_code_tip, Toast.LENGTH_SHORT).show();
            return;
        }

        // getVerifyid is set only when getCode receives code 200. Without it the server cannot
        // match the typed code, so the user is asked to request a code again.
        if (mUser.getVerifyid() == null) {
            Toast.makeText(getActivity(), R.string.login_login_config_code_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog opens before the first call of the chain. Every later failure branch that
        // reaches the UI thread calls disDialog to close it.
        showDialog();
        confirmCode(mUser.getVerifyid(), verifycode, username, password);
    }

    /**
     * Requests an SMS code for a mobile account with aim "0". OkHttp runs both callbacks off the
     * main thread, so each hops to the UI thread through the Activity. Each callback returns early
     * if the fragment is no longer attached.
     */
    private void getCode(String username) {
        Map<String, String> params = new HashMap<>();
        params.put("accounttype", "mobile");
        params.put("account", username);
        params.put("aim", "0");
        ServiceApi.getVerificationCode(params, new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the countdown early so the user can retry without waiting out the
                        // 60 seconds.
                        mDelay = -1;
                        Toast.makeText(activity, R.string.login_phone_get_code_fail, Toast.LENGTH_SHORT).show();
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
                    // The body is read and parsed on the network thread. Only the finished
                    // JSONObject is handed to the UI Runnable.
                    final JSONObject json = new JSONObject(response.body().string());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success the verifyid is kept for confirmCode. On any other code
                            // the countdown is ended. The server's message is shown in both cases.
                            if (json.optInt("code") == 200) {
                                mUser.setVerifyid(json.optString("verifyid"));
                            } else {
                                mDelay = -1;
                            }

                            Toast.makeText(activity, json.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    // A parse or read failure leaves mDelay untouched, so the countdown keeps
                    // running to the end.
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the stored verifyid and the typed code for checking. Only code 200 moves on to
     * registeUser; the dialog stays open across that hand-off.
     */
    private void confirmCode(String verifyId, final String verifycode, final String username, final String password) {
        Map<String, String> params = new HashMap<>();
        params.put("verifyid", verifyId);
        params.put("verifycode", verifycode);
        ServiceApi.verificationCode(params, new okhttp3.Callback() {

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
                        Toast.makeText(activity, R.string.login_phone_register_fail_network, Toast.LENGTH_SHORT).show();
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
                            if (json.optInt("code") == 200) {
                                // The dialog is not closed here because registeUser and
                                // loginService keep using it.
                                registeUser(username, password);
                            } else {
                                disDialog();
                                Toast.makeText(activity, json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(activity, R.string.login_login_config_code_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates the account. The accounttype is "tiktok" when MyApplication.IS_DOU_YIN_APP is set,
     * otherwise "mobile". On success the credentials are saved to User before logging in with
     * them.
     */
    private void registeUser(final String username, final String password) {
        Map<String, String> params = new HashMap<>();
        if (MyApplication.IS_DOU_YIN_APP) {
            params.put("accounttype", "tiktok");
        } else {
            params.put("accounttype", "mobile");
        }
        params.put("account", username);
        params.put("password", password);
        // The default nickname is a fixed prefix plus the last four characters of the phone, so
        // "13800001234" yields the prefix followed by "1234".
        params.put("nickname", "小魔夹" + username.substring(username.length() - 4));
        ServiceApi.register(params, new okhttp3.Callback() {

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
                        Toast.makeText(activity, R.string.login_phone_register_fail_network, Toast.LENGTH_SHORT).show();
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
                            if (json.optInt("code") == 200) {
                                // Credentials are stored before login so they remain on the User
                                // record even if the login call that follows fails.
                                mUser.setUsername(username);
                                mUser.setPassword(password);
                                loginService(username, password);
                            } else {
                                disDialog();
                                Toast.makeText(activity, json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(activity, R.string.login_phone_register_fail_network, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Logs in with the new credentials and copies the session and profile into User. It then opens
     * a main screen and finishes the host Activity. Any failure broadcasts
     * "com.dortevex.xmj.GO_TO_LOGIN" instead.
     */
    private void loginService(final String username, final String pwd) {
        // Clears any stored WeChat login code so this account login is not treated as a WeChat
        // one.
        User.get(getActivity()).setWxLoginCode(null);
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", pwd);
        ServiceApi.login(params, new Callback() {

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
                        // Instead of a toast, a login network failure broadcasts
                        // "com.dortevex.xmj.GO_TO_LOGIN" after registration has already succeeded.
                        activity.sendBroadcast(new Intent("com.dortevex.xmj.GO_TO_LOGIN"));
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
                            // The dialog is closed and the server message shown before profile
                            // parsing, so both happen even if the parsing below throws.
                            disDialog();
                            Toast.makeText(getActivity(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            try {
                                User.get(getActivity()).setTokenTime(json.optLong("expiretime"));
                                JSONObject userInfo = json.optJSONObject("user");
                                // If the response has no "user" object, userInfo is null. The call
                                // here then throws, and the outer catch sends the GO_TO_LOGIN
                                // broadcast.
                                User.get(getActivity()).setUserId(userInfo.optString("userid"));
                                User.get(getActivity()).setUserToken(json.optString("token"));
                                User.get(getActivity()).setUsername(username);
                                User.get(getActivity()).setPassword(pwd);
                                User.get(getActivity()).setNickName(userInfo.optString("nickname"));
                                User.get(getActivity()).setIsWXLogin(false);
                                MyApplication.IS_WX_LOGIN = false;
                                // The WeChat open id is cleared when "unionid" is absent or JSON
                                // null, and stored otherwise.
                                if (!userInfo.has("unionid") || userInfo.isNull("unionid") || userInfo.optString("unionid") == null) {
                                    User.get(getActivity()).setWXOpenID(null);
                                } else {
                                    User.get(getActivity()).setWXOpenID(userInfo.optString("unionid"));
                                }
                                if (!userInfo.isNull("avatarurl") && userInfo.optString("avatarurl") != null) {
                                    // Only the avatar is written to the local user-info store; the
                                    // null and -1 arguments are passed for the fields this call
                                    // does not set.
                                    UserInfoUtil.upDataUserInfoDB(getActivity(), null, userInfo.optString("avatarurl"), null, -1);
                                }
                                int payType = 0;
                                // Maps the guarantee type to a pay type. Missing or BALANCE gives
                                // 0, ZHIMA gives 1 and PAYSCORE gives 2, compared
                                // case-insensitively; any other value keeps the initial 0.
                                if (!userInfo.has("guaranteetype") || (userInfo.optString("guaranteetype").equalsIgnoreCase("BALANCE"))) {
                                    payType = 0;
                                } else if (userInfo.optString("guaranteetype").equalsIgnoreCase("ZHIMA")) {
                                    payType = 1;
                                } else if (userInfo.optString("guaranteetype").equalsIgnoreCase("PAYSCORE")) {
                                    payType = 2;
                                }
                                User.get(getActivity()).setPayType(payType);
                                // A missing "roles" array makes toString throw here, which sends
                                // control to the outer catch and the GO_TO_LOGIN broadcast.
                                User.get(getActivity()).setUserTypeInfo(userInfo.optJSONArray("roles").toString());
                                MainUitl.getUserTypeList(getActivity());

                                // A JSON null, the literal text "null" or an empty token each
                                // trigger a fresh IM registration. Any other token is stored and
                                // used to connect directly.
                                if (userInfo.isNull("rongcloudtoken") || userInfo.optString("rongcloudtoken").equalsIgnoreCase("null") || userInfo.optString("rongcloudtoken").equalsIgnoreCase("")) {
                                    MainUitl.registerRomgIm(getActivity());
                                } else {
                                    User.get(getActivity()).setRongImToken(userInfo.optString("rongcloudtoken"));
                                    MainUitl.connectionRong(getActivity(), User.get(getActivity()).getRongImToken());
                                }

                                try {
                                    MainUitl.getUserTypeList(getActivity());
                                    // Routing is decided in this order: the TYPE_ROLE role opens
                                    // the normal main screen, the investor check opens the
                                    // investor screen, and everything else opens the normal
                                    // screen.
                                    if (UserInfoUtil.getUserType(userInfo.optJSONArray("roles")).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)) {
                                        // Each branch checks isToMain and then clears it with
                                        // setHasToMain(false), so a main screen is started only
                                        // when the flag was set and at most once.
                                        if (User.get(getActivity()).isToMain()) {
                                            User.get(getActivity()).setHasToMain(false);
                                                startActivity(new Intent(getActivity(), NormalNewMainActivity.class));
                                        }
                                    } else {
                                        if (UserInfoUtil.isToInvestorMain(userInfo)) {
                                            if (User.get(getActivity()).isToMain()) {
                                                User.get(getActivity()).setHasToMain(false);
                                                startActivity(new Intent(getActivity(), InvestorNewMainActivity.class));
                                            }
                                        } else {
                                            if (User.get(getActivity()).isToMain()) {
                                                User.get(getActivity()).setHasToMain(false);
                                                startActivity(new Intent(getActivity(), NormalNewMainActivity.class));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // If role routing throws, the code falls back to the normal
                                    // main screen under the same one-time flag.
                                    if (User.get(getActivity()).isToMain()) {
                                        User.get(getActivity()).setHasToMain(false);
                                            startActivity(new Intent(getActivity(), NormalNewMainActivity.class));
                                    }
                                }
                                // Finishes the host Activity whether or not a main screen was
                                // started above.
                                getActivity().finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Reached when profile parsing throws. The session fields already
                                // written before the failure stay on User.
                                getActivity().sendBroadcast(new Intent("com.dortevex.xmj.GO_TO_LOGIN"));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            activity.sendBroadcast(new Intent("com.dortevex.xmj.GO_TO_LOGIN"));
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the progress dialog with the registering message and keeps it in mMyProgressDialog so
     * disDialog can close it.
     */
    private void showDialog() {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(getActivity());
        mMyProgressDialog.setMessage(getString(R.string.login_phone_register));
    }

    /**
     * Calling this when no dialog exists or the dialog is already closed does nothing, so failure
     * paths and onHiddenChanged can call it freely.
     */
    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Toggles the soft keyboard with the HIDE_NOT_ALWAYS flag; getActivity must be non-null when
     * this is called.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        //切换软键盘
        imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
