/*
 * Decides where the app goes on launch and restores the saved session before the splash screen
 * closes. onCreate clears stale session fields, asks for external storage permission if needed,
 * then runs a shared decision tree. If the welcome flag is unset it opens WelcomeActivity; a
 * stored WeChat login refreshes roles through getUserTypeList; stored username and password log in
 * again through loginService; otherwise the normal main screen opens. Network callbacks arrive off
 * the UI thread, so each result goes through runOnUiThread before the User store is written or a
 * screen starts. Request and parse failures clear the stored credentials and fall back to the
 * welcome or normal main screen.
 */
package com.dortevex.xmj.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.userinfo.UserInfoUtil;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.widget.MsgTipDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login state is not kept in this activity beyond mUser and the dialog. Session data lives in the
 * User store reached through User.get(this), and the network callbacks fetch the store again
 * rather than use mUser.
 */
public class SplashActivity extends Activity {

    /**
     * Set once in onCreate from User.get(this). onCreate and the permission paths read username
     * and password through it.
     */
    private User mUser;
    private Handler mHandler = new Handler();
    private long startTime;
    /**
     * Kept so onDestroy can dismiss the permission dialog if the activity is destroyed while it is
     * showing; it stays null until showChangePayDialog runs.
     */
    private MsgTipDialog mMsgTipDialog;
    private static final String TAG = "SplashActivity";
    private static final boolean DEBUG = false;
    private static final long DELAY_TIME = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Sets the process-wide new-app flag to the inverse of the store's isOldApp value, before
        // any session field is touched.
        MyApplication.IS_NEW_APP = !User.get(SplashActivity.this).isOldApp();
        mUser = User.get(this);

        //如果没有微信登录过，那么，退出用户数据
        if (!MyApplication.IS_WX_LOGIN) {
            // Only token, user info and type info are cleared here. Username and password stay, so
            // the stored-credentials branch below can still log in again.
            mUser.setUserToken(null);
            mUser.setUserInfo(null);
            mUser.setUserTypeInfo(null);
        }


        // Sent on every launch before the permission check, so it goes out even when the flow then
        // waits on a permission prompt.
        sendBroadcast(new Intent("com.dortevex.xmj.INIT_RONGIM_LISTENER"));

        mUser.getWXLoginCode();
        // Read before the permission check but used only on the already-granted branch; the
        // permission callbacks read them again from mUser.
        String username = mUser.getUsername();
        String password = mUser.getPassword();


        //做权限认证
        //权限: 存储
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(SplashActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(SplashActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Reached when the enclosing test holds. Because && binds tighter than ||, it reads as
            // (SDK at least M and write not granted) or read not granted. Both branches issue the
            // same request with code 0, listing write before read, so in
            // onRequestPermissionsResult grantResults[0] is the write result.
            if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(SplashActivity.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 0);

            } else {
                ActivityCompat.requestPermissions(SplashActivity.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 0);

            }
        } else {
            // Launch decision tree, repeated in onRequestPermissionsResult and the dialog's left
            // button. If the welcome flag is unset, WelcomeActivity opens; a stored WeChat login
            // goes to getUserTypeList; if both username and password are non-null, loginService
            // runs; otherwise NormalNewMainActivity opens. A single null, for example a username
            // with no password, skips the login call.
            if (User.get(SplashActivity.this).isWelcome()) {
                if (User.get(SplashActivity.this).isWxLogin()) {
                    getUserTypeList();
                } else {
                    if (username != null && password != null) {
                        loginService(username, password);
                    } else {
                        startNormalMainActivity();
                    }
                }
            } else {
                startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
            }
        }


    }


    /**
     * Handles the storage request made from onCreate or from the dialog. Only grantResults[0], the
     * write-storage result given the request order, decides the outcome. A denial shows
     * showChangePayDialog, where the user can retry or go on; a grant runs the same decision tree
     * as onCreate. An empty grantResults array, as when the request is interrupted, opens no
     * screen, so the splash stays up.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty array means the request produced no answer, and only the else branch below
        // runs.
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                // The left button goes on without the permission and the right one asks again, so
                // a denial never stops the launch for good.
                showChangePayDialog();

            } else {
                // Same route as onCreate's granted branch, but the credentials are read here from
                // mUser at the time the result arrives.
                if (User.get(SplashActivity.this).isWelcome()) {
                    if (User.get(SplashActivity.this).isWxLogin()) {
                        getUserTypeList();
                    } else {
                        String username = mUser.getUsername();
                        String password = mUser.getPassword();
                        if (username != null && password != null) {
                            loginService(username, password);
                        } else {
                            startNormalMainActivity();
                        }
                    }
                } else {
                    startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
                }
            }


        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Dismisses a dialog that is still showing, so it is not left attached to the window of a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMsgTipDialog != null) {
            mMsgTipDialog.dismiss();
        }
    }

    /**
     * Builds and shows the storage-permission dialog and keeps it in mMsgTipDialog. The left
     * button dismisses the dialog and runs the launch decision tree without the permission. The
     * right button dismisses it and calls requestPermissions again, which leads back to
     * onRequestPermissionsResult, so repeated denials loop through this dialog.
     */
    private void showChangePayDialog() {
        mMsgTipDialog = new MsgTipDialog(this, "手机存储权限获取失败，定位、更新、下载需要使用存储，是否继续认证", "权限认证", "去认证", -12675606, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
                // Same decision tree as onCreate, reached here with storage still denied.
                if (User.get(SplashActivity.this).isWelcome()) {
                    if (User.get(SplashActivity.this).isWxLogin()) {
                        getUserTypeList();
                    } else {
                        String username = mUser.getUsername();
                        String password = mUser.getPassword();
                        if (username != null && password != null) {
                            loginService(username, password);
                        } else {
                            startNormalMainActivity();
                        }
                    }
                } else {
                    Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String content) {
                dialog.dismiss();
                try {
                    // Both branches make the same request. An exception from the request is
                    // printed and swallowed, leaving the splash screen open with no dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(SplashActivity.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 0);

                    } else {
                        ActivityCompat.requestPermissions(SplashActivity.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 0);

                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Opens NormalNewMainActivity, the same screen as startNormalMainActivity. The failure paths
     * call it after credentials are cleared, when the welcome flag is already set.
     */
    private void startLoginActivity() {
        startActivity(new Intent(this, NormalNewMainActivity.class));
    }

    private void startNormalMainActivity() {
        startActivity(new Intent(this, NormalNewMainActivity.class));
    }

    /**
     * Reached only after a response whose roles are not TYPE_ROLE and for which isToInvestorMain
     * returns true.
     */
    private void startInvestorMainActivity() {
        startActivity(new Intent(this, InvestorNewMainActivity.class));
    }

    /**
     * Every screen change from this activity passes through here. It adds the slide-in-right and
     * slide-out-left animation and finishes the splash, so Back does not return to it. finish()
     * does not stop the calling code, so statements after a startActivity call, such as the Rong
     * connection in getUserTypeList, still run.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.abc_slide_in_right, R.anim.abc_slide_out_left);
        finish();
    }

    /**
     * Logs in with the stored username and password. The WeChat code is cleared first, so a
     * password session never keeps one. The request completes on OkHttp's callback thread and
     * every outcome is posted to the UI thread. On success, token, expiry, ids, pay type, roles
     * and the Rong token are written to User and a main screen opens. On failure, the credentials
     * are cleared and the welcome or normal main screen opens.
     */
    private void loginService(final String username, final String pwd) {

        //如果不是微信登录，就清除微信登录的key
        User.get(this).setWxLoginCode(null);

        Map<String, String> registerInfo = new HashMap<>();
        registerInfo.put("username", username);
        registerInfo.put("password", pwd);

        ServiceApi.login(registerInfo, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the whole stored session, including WeChat state, is wiped.
                // Both the stored and the process-wide WeChat flags are set false, so the next
                // launch tries neither login.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        User.get(SplashActivity.this).setUserId(null);
                        User.get(SplashActivity.this).setUserToken(null);
                        User.get(SplashActivity.this).setUsername(null);
                        User.get(SplashActivity.this).setPassword(null);
                        User.get(SplashActivity.this).setRongImToken(null);
                        User.get(SplashActivity.this).setWXOpenID(null);
                        User.get(SplashActivity.this).setWxLoginCode(null);
                        User.get(SplashActivity.this).setIsWXLogin(false);

                        MyApplication.IS_WX_LOGIN = false;


                        // The welcome flag still chooses the fallback: if it is unset,
                        // WelcomeActivity opens; otherwise startLoginActivity runs.
                        if (User.get(SplashActivity.this).isWelcome()) {
                            startLoginActivity();
                        } else {
                            Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                            startActivity(intent);
                        }

                    }
                });


            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed here on the network thread, so a read or JSON
                    // error falls to the outer catch below. Only the parsed object is passed to
                    // the UI thread.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // optJSONObject returns null when user is missing. The next
                                // dereference then throws into the catch that clears the session.
                                JSONObject userObject = json.optJSONObject("user");
                                //保存登录时间  过期时间
                                User.get(SplashActivity.this).setTokenTime(json.optLong("expiretime"));
                                User.get(SplashActivity.this).setUserId(userObject.optString("userid"));
                                User.get(SplashActivity.this).setUserToken(json.optString("token"));
                                // The locally held username and password are stored back, not
                                // values from the response.
                                User.get(SplashActivity.this).setUsername(username);
                                User.get(SplashActivity.this).setPassword(pwd);
                                User.get(SplashActivity.this).setNickName(userObject.optString("nickname"));

                                User.get(SplashActivity.this).setWxLoginCode(null);
                                User.get(SplashActivity.this).setIsWXLogin(false);
                                MyApplication.IS_WX_LOGIN = false;

                                // The unionid is stored as the WX open id only when the key is
                                // present and not JSON null; otherwise any previously stored id is
                                // cleared.
                                if (userObject.has("unionid") && !userObject.isNull("unionid") && userObject.optString("unionid") != null) {
                                    User.get(SplashActivity.this).setWXOpenID(userObject.optString("unionid"));
                                } else {
                                    User.get(SplashActivity.this).setWXOpenID(null);
                                }

                                // The avatar URL is written to the user info database only when it
                                // is not JSON null; the other slots of the call get null and -1.
                                if (!userObject.isNull("avatarurl") && userObject.optString("avatarurl") != null) {

                                    UserInfoUtil.upDataUserInfoDB(SplashActivity.this, null, userObject.optString("avatarurl"), null, -1);

                                }


                                // Pay type is derived from guaranteetype, ignoring case. ZHIMA
                                // gives 1 and PAYSCORE gives 2; BALANCE, a missing key or any
                                // other value leaves 0. For example, "payscore" yields 2 and
                                // "Balance" yields 0.
                                int payType = 0;
                                if (userObject.has("guaranteetype") && !userObject.optString("guaranteetype").equalsIgnoreCase("BALANCE")) {
                                    String isOpenZhima = userObject.optString("guaranteetype");
                                    if (isOpenZhima.equalsIgnoreCase("ZHIMA")) {
                                        payType = 1;
                                    } else if (isOpenZhima.equalsIgnoreCase("PAYSCORE")) {
                                        payType = 2;
                                    }

                                }

                                User.get(SplashActivity.this).setPayType(payType);


                                // optJSONArray returns null when roles is missing. toString then
                                // throws and the outer catch clears the session, so a response
                                // without roles counts as a failed login.
                                User.get(SplashActivity.this).setUserTypeInfo(userObject.optJSONArray("roles").toString());
                                //链接融云
                                if (!userObject.isNull("rongcloudtoken") && !userObject.optString("rongcloudtoken").equalsIgnoreCase("null") && !userObject.optString("rongcloudtoken").equalsIgnoreCase("")) {
                                    // A usable token is stored first and then read back from User
                                    // for the connection.
                                    User.get(SplashActivity.this).setRongImToken(userObject.optString("rongcloudtoken"));
                                    MainUitl.connectionRong(SplashActivity.this, User.get(SplashActivity.this).getRongImToken());
                                } else {
                                    // Reached when rongcloudtoken is JSON null, the text "null" in
                                    // any case, or empty; registration is requested instead of a
                                    // connection.
                                    MainUitl.registerRomgIm(SplashActivity.this);
                                }


                                // Routing has its own try, so an error in the role helpers still
                                // opens the normal main screen without clearing the session just
                                // saved.
                                try {
                                    //获取用户类型列表信息
                                    MainUitl.getUserTypeList(SplashActivity.this);

                                    // Roles that match TYPE_ROLE open the normal screen. For other
                                    // roles, isToInvestorMain on the user object picks the
                                    // investor screen.
                                    if (UserInfoUtil.getUserType(userObject.optJSONArray("roles")).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE))
                                        startNormalMainActivity();
                                    else {
                                        if (UserInfoUtil.isToInvestorMain(userObject)) {
                                            startInvestorMainActivity();
                                        } else {
                                            startNormalMainActivity();
                                        }

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    startNormalMainActivity();
                                }

                            } catch (Exception e) {
                                // Any error while storing the response, such as a missing user
                                // object or roles array, wipes the session as onFailure does.
                                User.get(SplashActivity.this).setUserId(null);
                                User.get(SplashActivity.this).setUserToken(null);
                                User.get(SplashActivity.this).setUsername(null);
                                User.get(SplashActivity.this).setPassword(null);
                                User.get(SplashActivity.this).setRongImToken(null);
                                User.get(SplashActivity.this).setWXOpenID(null);
                                User.get(SplashActivity.this).setWxLoginCode(null);
                                User.get(SplashActivity.this).setIsWXLogin(false);

                                MyApplication.IS_WX_LOGIN = false;


                                if (User.get(SplashActivity.this).isWelcome()) {
                                    startLoginActivity();
                                } else {
                                    Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                                    startActivity(intent);
                                }
                            }

                        }
                    });

                } catch (Exception e) {
                    // Reached when the body cannot be read or parsed. This path clears the same
                    // fields as onFailure except the WX open id, which stays stored.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            User.get(SplashActivity.this).setUserId(null);
                            User.get(SplashActivity.this).setUserToken(null);
                            User.get(SplashActivity.this).setUsername(null);
                            User.get(SplashActivity.this).setPassword(null);
                            User.get(SplashActivity.this).setRongImToken(null);
                            User.get(SplashActivity.this).setWxLoginCode(null);
                            User.get(SplashActivity.this).setIsWXLogin(false);

                            MyApplication.IS_WX_LOGIN = false;

                            if (User.get(SplashActivity.this).isWelcome()) {
                                startLoginActivity();
                            } else {
                                Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                                startActivity(intent);
                            }
                        }
                    });

                }
            }
        });
    }


    /**
     * Logs in with a WeChat authorization code and, on success, keeps that code in User. Result
     * handling matches loginService, except that the username comes from the response, no password
     * is written, and the WeChat login flags are not changed. Its failure paths clear the session
     * but leave the stored and process-wide WeChat flags as they were.
     */
    private void loginWxService(final String code) {
        Map<String, String> codeParams = new HashMap<>();
        codeParams.put("code", code);
        ServiceApi.loginWx(codeParams, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        User.get(SplashActivity.this).setUserId(null);
                        User.get(SplashActivity.this).setUserToken(null);
                        User.get(SplashActivity.this).setUsername(null);
                        User.get(SplashActivity.this).setPassword(null);
                        User.get(SplashActivity.this).setRongImToken(null);
                        User.get(SplashActivity.this).setWXOpenID(null);
                        User.get(SplashActivity.this).setWxLoginCode(null);
                        if (User.get(SplashActivity.this).isWelcome()) {
                            startLoginActivity();
                        } else {
                            Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                            startActivity(intent);
                        }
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

                                JSONObject userObject = json.optJSONObject("user");

                                //保存登录时间  过期时间
                                User.get(SplashActivity.this).setTokenTime(json.optLong("expiretime"));
                                User.get(SplashActivity.this).setUserId(userObject.optString("userid"));
                                User.get(SplashActivity.this).setUserToken(json.optString("token"));
                                // The username comes from the server here. No password is written,
                                // so the stored password keeps whatever value it had before.
                                User.get(SplashActivity.this).setUsername(userObject.optString("username"));
                                User.get(SplashActivity.this).setNickName(userObject.optString("nickname"));
                                // Unlike loginService, the code is kept after a successful call.
                                User.get(SplashActivity.this).setWxLoginCode(code);

                                if (userObject.has("unionid") && !userObject.isNull("unionid") && userObject.optString("unionid") != null) {
                                    User.get(SplashActivity.this).setWXOpenID(userObject.optString("unionid"));
                                } else {
                                    User.get(SplashActivity.this).setWXOpenID(null);
                                }

                                if (!userObject.isNull("avatarurl") && userObject.optString("avatarurl") != null) {

                                    UserInfoUtil.upDataUserInfoDB(SplashActivity.this, null, userObject.optString("avatarurl"), null, -1);

                                }


                                // Same guaranteetype mapping as in loginService: 1 for ZHIMA, 2
                                // for PAYSCORE, 0 otherwise.
                                int payType = 0;
                                if (userObject.has("guaranteetype") && !userObject.optString("guaranteetype").equalsIgnoreCase("BALANCE")) {
                                    String isOpenZhima = userObject.optString("guaranteetype");
                                    if (isOpenZhima.equalsIgnoreCase("ZHIMA")) {
                                        payType = 1;
                                    } else if (isOpenZhima.equalsIgnoreCase("PAYSCORE")) {
                                        payType = 2;
                                    }

                                }

                                User.get(SplashActivity.this).setPayType(payType);


                                // A missing roles array throws here, as in loginService, and lands
                                // in the catch that clears the session.
                                User.get(SplashActivity.this).setUserTypeInfo(userObject.optJSONArray("roles").toString());

                                //链接融云
                                if (!userObject.isNull("rongcloudtoken") && !userObject.optString("rongcloudtoken").equalsIgnoreCase("null") && !userObject.optString("rongcloudtoken").equalsIgnoreCase("")) {
                                    User.get(SplashActivity.this).setRongImToken(userObject.optString("rongcloudtoken"));
                                    MainUitl.connectionRong(SplashActivity.this, User.get(SplashActivity.this).getRongImToken());
                                } else {
                                    MainUitl.registerRomgIm(SplashActivity.this);
                                }

                                try {
                                    //获取用户类型列表信息
                                    MainUitl.getUserTypeList(SplashActivity.this);

                                    if (UserInfoUtil.getUserType(userObject.optJSONArray("roles")).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE))
                                        startNormalMainActivity();
                                    else {
                                        if (UserInfoUtil.isToInvestorMain(userObject)) {
                                            startInvestorMainActivity();
                                        } else {
                                            startNormalMainActivity();
                                        }

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    startNormalMainActivity();
                                }

                            } catch (Exception e) {
                                // Clears the session but, unlike the password path, leaves
                                // isWxLogin and IS_WX_LOGIN untouched.
                                User.get(SplashActivity.this).setUserId(null);
                                User.get(SplashActivity.this).setUserToken(null);
                                User.get(SplashActivity.this).setUsername(null);
                                User.get(SplashActivity.this).setPassword(null);
                                User.get(SplashActivity.this).setRongImToken(null);
                                User.get(SplashActivity.this).setWXOpenID(null);
                                User.get(SplashActivity.this).setWxLoginCode(null);
                                if (User.get(SplashActivity.this).isWelcome()) {
                                    startLoginActivity();
                                } else {
                                    Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                                    startActivity(intent);
                                }
                            }

                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            User.get(SplashActivity.this).setUserId(null);
                            User.get(SplashActivity.this).setUserToken(null);
                            User.get(SplashActivity.this).setUsername(null);
                            User.get(SplashActivity.this).setPassword(null);
                            User.get(SplashActivity.this).setRongImToken(null);
                            User.get(SplashActivity.this).setWxLoginCode(null);
                            if (User.get(SplashActivity.this).isWelcome()) {
                                startLoginActivity();
                            } else {
                                Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                                startActivity(intent);
                            }
                        }
                    });

                }
            }
        });
    }


    /**
     * 获取用户类型列表
     */
    private void getUserTypeList() {
        // Refreshes the role list for a stored WeChat session, using the saved user id and token
        // and asking for the first page of up to 10 entries.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("limit", "10");
        paramsMap.put("page", "1");
        paramsMap.put("userid", User.get(this).getUserId());
        paramsMap.put("token", User.get(this).getUserToken());


        ServiceApi.getUserTypeList(paramsMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request clears the session and both WeChat flags, then falls back as
                // the login paths do.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        User.get(SplashActivity.this).setUserId(null);
                        User.get(SplashActivity.this).setUserToken(null);
                        User.get(SplashActivity.this).setUsername(null);
                        User.get(SplashActivity.this).setPassword(null);
                        User.get(SplashActivity.this).setRongImToken(null);
                        User.get(SplashActivity.this).setWxLoginCode(null);
                        User.get(SplashActivity.this).setIsWXLogin(false);
                        MyApplication.IS_WX_LOGIN = false;

                        if (User.get(SplashActivity.this).isWelcome()) {
                            startLoginActivity();
                        } else {
                            Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                            startActivity(intent);
                        }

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
                                // The result array is saved as user info. If result is missing,
                                // optJSONArray gives null, toString throws, and the catch clears
                                // the session.
                                final JSONArray result = json.optJSONArray("result");
                                User.get(SplashActivity.this).setUserInfo(result.toString());

                                // A totalCount of 0 means no roles, so applyNormerUser is called
                                // before the normal screen opens. Otherwise the roles in result
                                // decide, as in loginService, except that isToInvestorMain
                                // receives the array rather than a user object.
                                if (json.optInt("totalCount") == 0) {
                                    MainUitl.applyNormerUser(SplashActivity.this);
                                    startNormalMainActivity();

                                } else {
                                    // The Rong connection after this if-else uses the token saved
                                    // by an earlier login and runs even though startActivity has
                                    // already finished the activity.
                                    if (UserInfoUtil.getUserType(result).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)) {
                                        startNormalMainActivity();
                                    } else {
                                        if (UserInfoUtil.isToInvestorMain(result)) {
                                            startInvestorMainActivity();
                                        } else {
                                            startNormalMainActivity();
                                        }
                                    }
                                }
                                //链接融云
                                MainUitl.connectionRong(SplashActivity.this, User.get(SplashActivity.this).getRongImToken());

                            } catch (Exception e) {
                                // Any error in storing or routing logs the exception, then clears
                                // the session and both WeChat flags.
                                e.printStackTrace();
                                User.get(SplashActivity.this).setUserId(null);
                                User.get(SplashActivity.this).setUserToken(null);
                                User.get(SplashActivity.this).setUsername(null);
                                User.get(SplashActivity.this).setPassword(null);
                                User.get(SplashActivity.this).setRongImToken(null);
                                User.get(SplashActivity.this).setWxLoginCode(null);
                                User.get(SplashActivity.this).setIsWXLogin(false);
                                MyApplication.IS_WX_LOGIN = false;

                                if (User.get(SplashActivity.this).isWelcome()) {
                                    startLoginActivity();
                                } else {
                                    Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                                    startActivity(intent);
                                }
                            }

                        }
                    });

                } catch (Exception e) {
                    // A body read or parse failure gets the same clearing and fallback as
                    // onFailure.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            User.get(SplashActivity.this).setUserId(null);
                            User.get(SplashActivity.this).setUserToken(null);
                            User.get(SplashActivity.this).setUsername(null);
                            User.get(SplashActivity.this).setPassword(null);
                            User.get(SplashActivity.this).setRongImToken(null);
                            User.get(SplashActivity.this).setWxLoginCode(null);
                            User.get(SplashActivity.this).setIsWXLogin(false);
                            MyApplication.IS_WX_LOGIN = false;

                            if (User.get(SplashActivity.this).isWelcome()) {
                                startLoginActivity();
                            } else {
                                Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
        });


    }


}
