/*
 * Resets an account password through a phone verification code. Requesting a code starts a
 * 60-second countdown on the tip label and stores the server's verifyid in the shared User.
 * Submitting checks phone, password and code locally, verifies the code against verifyid, and only
 * then sends the new password, with each network callback switching to the UI thread before it
 * touches views. After a successful reset the stored login data is cleared. When a session token
 * existed, devices, messaging and push binding are also torn down and the login screen is opened.
 * mDelay, mUser and mMyProgressDialog carry state between these steps.
 */
package com.dortevex.xmj.login;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.BluetoothControl;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.util.Util;
import com.dortevex.xmj.widget.MyProgressDialog;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 忘记密码
 */
public class ForgetPasswordActivity  extends BaseActivity implements View.OnClickListener {
    private EditText mPhoneEditText; /*!< 电话号码输入框*/
    private EditText mCodeEditText; /*!< 验证码输入框*/
    private TextView mCodeTipTextView;/*!< 获取验证码提示*/
    private EditText mPwdEditText; /*!< 密码输入框*/
    private Button mNextButton;/*!< 下一步按钮*/
    /**
     * False means the password is masked. The layout click listener in onCreate flips it together
     * with the icon and the transformation.
     */
    private boolean mIsShowPwd; /*!< 密码显示状态*/
    private RelativeLayout mPwdShowRelativeLayout;/*!< 密码显示和隐藏控制布局*/
    private ImageView mPwdShowImageView; /*!< 密码显示和隐藏控制按钮*/
    /**
     * Seconds left on the code countdown. Any value above 0 blocks a new request in
     * onGetCodeClick, and setting it to -1 makes the countdown runnable reset the label on its
     * next tick.
     */
    private int mDelay; /*!< 定时器变量*/
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted here
     * run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Shared user record. It keeps the verifyid between getCode and onRegisterClick, and later
     * receives the cleared login fields.
     */
    private User mUser;
    private MyProgressDialog mMyProgressDialog;/*!< 加载对话框*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolBarTitle(R.string.forget_password_title);
        setToolBarColor(android.R.color.white);

        setContentView(R.layout.activity_forget_password);
        mUser = User.get(this);

        mPhoneEditText = (EditText) findViewById(R.id.phoneEditText);
        mCodeEditText = (EditText) findViewById(R.id.codeEditText);
        mCodeTipTextView = (TextView) findViewById(R.id.codeTipTextView);
        mPwdEditText = (EditText) findViewById(R.id.pwdEditText);
        mNextButton = (Button) findViewById(R.id.nextButton);
        mPwdShowRelativeLayout = (RelativeLayout) findViewById(R.id.pwdShowRelativeLayout);
        mPwdShowImageView = (ImageView) findViewById(R.id.pwdShowImageView);

        mCodeTipTextView.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mPwdShowRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsShowPwd) {
                    mIsShowPwd = true;
                    mPwdShowImageView.setBackgroundResource(R.drawable.ic_pwd_show_icon);
                    // Swapping the transformation moves the cursor, so the selection is put back
                    // at the end of the text in both branches.
                    mPwdEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mPwdEditText.setSelection(mPwdEditText.getText().length());
                } else {
                    mIsShowPwd = false;
                    mPwdShowImageView.setBackgroundResource(R.drawable.ic_pwd_hidden_icon);
                    mPwdEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mPwdEditText.setSelection(mPwdEditText.getText().length());
                }
            }
        });
        // A stored token means a logged-in user opened this screen, so the title is replaced with
        // the change-password title.
        if(User.get(this).getUserToken() !=null){
            setToolBarTitle(R.string.user_setting_change_pwd);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.codeTipTextView: // 点击获取验证码
                onGetCodeClick();
                break;
            case R.id.nextButton: // 点击下一步
                onRegisterClick();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown: the pending tick sees a negative value and does not reschedule. The
        // dialog is dismissed so it is not left attached to a destroyed activity.
        mDelay = -1;
        disDialog();
    }

    /**
     * 点击获取验证码
     */
    private void onGetCodeClick() {
        if (mDelay > 0) {
            return;
        }
        String mobileNumber = mPhoneEditText.getText().toString();
        if (TextUtils.isEmpty(mobileNumber)) {
            // 输入的电话号码为空
            Toast.makeText(this , R.string.login_input_phone_tip, Toast.LENGTH_SHORT).show();
            return;
        } else if (!Util.validationPhoneNumber(mobileNumber)) {
            // 输入的电话号码格式错误
            Toast.makeText(this , R.string.login_phone_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Trace: 60 is set here, and each 1 s tick decrements and shows the value, 59S, 58S and so
        // on down to 0S. At 0 the tick goes to -1, still shows 0S and reschedules once more. The
        // next tick sees -1, restores the label and makes it clickable again.
        mDelay = 60;
        mCodeTipTextView.setClickable(false);
        mCodeTipTextView.setText(getString(R.string.login_get_code_tip));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDelay < 0) {
                    mCodeTipTextView.setClickable(true);
                    mCodeTipTextView.setText(R.string.login_get_code_tip);
                } else {
                    mDelay --;
                    mCodeTipTextView.setText((mDelay < 0 ? 0 : mDelay) + "S");
                    mHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
        // The request goes out after the countdown starts. A failure only sets mDelay to -1, which
        // ends the countdown on the next tick.
        getCode(mobileNumber);
    }

    /**
     * 获取验证码
     * @param mobileNumber
     */
    private void getCode(String mobileNumber) {
        // Form parameters for the code request; the aim value is sent as given.
        Map<String, String> map = new HashMap<>();
        map.put("accounttype", "mobile");
        map.put("account", mobileNumber);
        map.put("aim", "1");
        ServiceApi.getVerificationCode(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDelay = -1;
                        Toast.makeText(ForgetPasswordActivity.this, R.string.login_phone_get_code_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on OkHttp's worker thread. Only the view and
                    // toast work is posted to the UI thread.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On 200 the verifyid is kept for the later confirm step; any other
                            // code stops the countdown. The server's message is shown in both
                            // cases.
                            if (json.optInt("code") == 200) {
                                mUser.setVerifyid(json.optString("verifyid"));
                            } else {
                                mDelay = -1;
                            }
                            Toast.makeText(ForgetPasswordActivity.this, json.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    // A parse failure shows a toast but leaves mDelay unchanged, so the countdown
                    // keeps running.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ForgetPasswordActivity.this, "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 点击忘记密码 下一步
     */
    private void onRegisterClick() {
        // Checks run in a fixed order: empty phone, phone format, password rule, Chinese
        // characters in the password, empty code, missing verifyid. The first failure shows its
        // toast and stops the submission.
        String mobileNumber = mPhoneEditText.getText().toString();
        if (TextUtils.isEmpty(mobileNumber)) {
            // 输入的电话号码为空
            Toast.makeText(this , R.string.login_input_phone_tip, Toast.LENGTH_SHORT).show();
            return;
        } else if (!Util.validationPhoneNumber(mobileNumber)) {
            // 输入的电话号码格式错误
            Toast.makeText(this , R.string.login_phone_error, Toast.LENGTH_SHORT).show();
            return;
        }
        String pwd = mPwdEditText.getText().toString();
        if (!Util.validationPassword(pwd)) {
            // 输入的密码不合法
            Toast.makeText(this, R.string.login_phone_register_pwd_error, Toast.LENGTH_LONG).show();
            return;
        }
        if(Util.isChinse(pwd)){
            Toast.makeText(this, "密码不能包含中文", Toast.LENGTH_SHORT).show();
            return;
        }
        String code = mCodeEditText.getText().toString();
        if (TextUtils.isEmpty(code)) {
            // 验证码为空
            Toast.makeText(this , R.string.login_input_code_tip, Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a verifyid stored in User there is nothing to check the typed code against.
        if (mUser.getVerifyid() == null) {
            // 验证码无效
            Toast.makeText(this, R.string.login_login_config_code_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // This dialog stays open through confirmCode and, on success, through forgetPassword.
        // Every failure path dismisses it.
        showDialog();
        confirmCode(mUser.getVerifyid(), code, mobileNumber, pwd);
    }

    /**
     * 确认验证码正确性
     * @param verifyid
     * @param code
     */
    private void confirmCode(String verifyid, String code, final String mobileNumber, final String pwd) {
        // The stored verifyid is sent with the typed code. Only a 200 reply leads on to
        // forgetPassword, which keeps the dialog open.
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
                        Toast.makeText(ForgetPasswordActivity.this, R.string.forget_password_fail_network, Toast.LENGTH_SHORT).show();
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
                            if (json.optInt("code") == 200) {
                                forgetPassword(mobileNumber, pwd);
                            } else {
                                // Any code other than 200 ends the flow here and shows the
                                // server's message.
                                disDialog();
                                Toast.makeText(ForgetPasswordActivity.this, json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.login_login_config_code_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 修改密码
     * @param userName
     * @param password
     */
    private void forgetPassword(final String userName, final String password) {
        // The request carries only the account type, phone number and new password. It is reached
        // only after confirmCode has received a 200.
        Map<String, String> map = new HashMap<>();
        map.put("accounttype", "mobile");
        map.put("account", userName);
        map.put("password", password);
        ServiceApi.forgetPassword(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(ForgetPasswordActivity.this, R.string.forget_password_fail_network, Toast.LENGTH_SHORT).show();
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
                            // The loading dialog is closed first, both for the success path, which
                            // opens its own dialog, and for the error toast.
                            disDialog();
                            if (json.optInt("code") == 200) {
                                //注销
                                if (User.get(ForgetPasswordActivity.this).getUserToken() != null) {
                                    unBindUmengToken();

                                    DeviceProvider.mIsLoseAram = true;

                                    disConnecDevice();

                                    upOnline();
                                }
                                //注销
                                User.get(ForgetPasswordActivity.this).setPassword(null);
                                User.get(ForgetPasswordActivity.this).setUsername(userName);
                                User.get(ForgetPasswordActivity.this).setUserType(null);
                                User.get(ForgetPasswordActivity.this).setUserId(null);
                                User.get(ForgetPasswordActivity.this).setCertificate(null);
                                User.get(ForgetPasswordActivity.this).setRongImToken(null);
                                User.get(ForgetPasswordActivity.this).setUserInfo(null);
                                User.get(ForgetPasswordActivity.this).setUserTypeInfo(null);
                                User.get(getApplicationContext()).setWXOpenID(null);
                                User.get(getApplicationContext()).setWxLoginCode(null);
                                // The token is still present here, because it is only cleared in
                                // the delayed runnable. This block therefore runs for the same
                                // sessions as the check above.
                                if (User.get(ForgetPasswordActivity.this).getUserToken() != null) {
                                    try {
                                        // The Bluetooth service shutdown is wrapped in try/catch,
                                        // so an exception there does not stop the rest of the
                                        // logout.
                                        if (BluetoothControl.getInstance().getApplicationService() != null) {
                                            if (MyApplication.IS_AUTO_CONNECTION)
                                                BluetoothControl.getInstance().getApplicationService().stopConnection();
                                            BluetoothControl.getInstance().getApplicationService().stopLoginRunnable();
                                            BluetoothControl.getInstance().unBine();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    LeProxy.getInstance().unInitBluetoothControl(getApplication());
                                    try {
                                        // The messaging disconnect, the logout and the
                                        // notification cancel share one try/catch. The
                                        // notification cancelled is the one with the fixed id used
                                        // in this call.
                                        RongIM.getInstance().disconnect();
                                        RongIM.getInstance().logout();/*!< 退出融云*/
                                        //取消通知
                                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        manager.cancel(888888);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    User.get(ForgetPasswordActivity.this).setHasToMain(true);
                                    MainUitl.mIsRongIMConnection = false;
                                }
                                // The progress dialog field is reused to show the success message
                                // with an icon.
                                mMyProgressDialog = null;
                                mMyProgressDialog = MyProgressDialog.show(ForgetPasswordActivity.this);
                                mMyProgressDialog.setMessage(getString(R.string.forget_password_success));
                                mMyProgressDialog.setMessageRunnable(false);
                                mMyProgressDialog.setIcon(R.drawable.ic_tip_right_icon);
                                // After 1 s the dialog is dismissed. A logged-in session clears
                                // the token, calls stopApp and opens LoginActivity; otherwise the
                                // activity simply finishes.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        disDialog();
                                        if (User.get(ForgetPasswordActivity.this).getUserToken() != null) {
                                            User.get(ForgetPasswordActivity.this).setUserToken(null);
                                            stopApp();
                                            User.get(getApplicationContext()).setHasToMain(true);
                                            startActivity(new Intent(getApplication(), LoginActivity.class));
                                        } else {
                                            finish();
                                        }
                                    }
                                }, 1000);
                            } else {
                                // The dialog was already dismissed above, so only the server's
                                // message is shown.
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
                            Toast.makeText(ForgetPasswordActivity.this, R.string.forget_password_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 显示加载对话框
     */
    private void showDialog(){
        // Replaces any earlier dialog reference with a new dialog that shows the reset-in-progress
        // message.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.forget_password_tip));
    }

    /**
     * 关闭对话框
     */
    private void disDialog(){
        // Safe to call when no dialog exists or it is already closed, which is why onDestroy and
        // every callback path can call it.
        if(mMyProgressDialog != null && mMyProgressDialog.isShowing())
            mMyProgressDialog.dismiss();
    }

    /**
     * 断开蓝牙连接
     */
    private void disConnecDevice(){
        // Walks every row of the device table. For each jid it sends the bytes of "rent:true",
        // then disconnects using the upper-cased id, and the cursor is closed after the loop.
        Cursor c = getCursor();
        while (c.moveToNext()) {
            String bdID = c.getString(c.getColumnIndex("jid"));
            LeProxy.getInstance().send(bdID, "rent:true".getBytes(), true);
            LeProxy.getInstance().disconnect(bdID.toUpperCase());
        }
        c.close();
    }

    /**
     * 清空蓝牙上线状态
     */
    private void upOnline() {
        // The null selection makes this update apply to every device row, setting online to false
        // and rssi to 0.
        ContentValues values = new ContentValues();
        values.put("online", false);
        values.put("rssi", 0);
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, null, null);
    }

    /**
     * 获取光标
     */
    private Cursor getCursor() {
        // All columns and all rows of the device table, with no selection or sort order.
        return getContentResolver().query(DeviceMetaData.CONTENT_URI,
                null, null, null, null);
    }

    /**
     * 友盟退出绑定推送
     */
    private void unBindUmengToken() {
        // The push-unbind call is fire-and-forget. Failures are ignored, and on a response only
        // the body is closed so the connection is released.
        Map<String, String> map = new HashMap<>();
        map.put("account", User.get(this).getUsername());
        map.put("devicetoken", User.get(this).getUmeng());
        map.put("type", "android");
        map.put("token", User.get(ForgetPasswordActivity.this).getUserToken());
        ServiceApi.unBindUmengToken(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }
}
