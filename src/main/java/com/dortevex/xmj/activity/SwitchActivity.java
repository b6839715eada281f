/*
 * Decides where the app goes after a role switch or a fresh start, and shows a "switching to …"
 * label while it works. onCreate first makes sure both external-storage permissions are granted,
 * asking for them and resuming in onRequestPermissionsResult if needed. It then dispatches on the
 * shared User session: the welcome screen if that has not been completed, a role-list fetch for
 * WeChat logins, a password login when credentials are stored, or straight to the normal main
 * screen. Network replies arrive on OkHttp threads and are handed to the UI thread. There they
 * update User and MyApplication.IS_WX_LOGIN and open either the normal or the investor main
 * screen. Every launch goes through the overridden startActivity, which also finishes this
 * activity.
 */
package com.dortevex.xmj.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.widget.TextView;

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

public class SwitchActivity extends Activity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    private static final long DELAY_TIME = 600;
    private Handler mHandler =new Handler();
    /**
     * Session store obtained in onCreate; the network callbacks call User.get again rather than
     * using this field.
     */
    private User mUser;
    private long startTime;         // 启动开始时间
    private static final boolean DEBUG = false;  // 测试用

    private TextView mTypeTextView;
    /**
     * Kept so onDestroy can dismiss the permission dialog if it is still showing when the activity
     * goes away.
     */
    private MsgTipDialog mMsgTipDialog;
    /**
     * Role the user is switching to; it must be set to a non-null value before this activity
     * starts, because onCreate calls equalsIgnoreCase on it directly.
     */
    public static String USER_TYPE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch);

        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        // Picks the progress label by case-insensitive match against the UserInfoUtil role
        // constants; a value matching none of them leaves the layout's default text.
        if(USER_TYPE.equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)){
            mTypeTextView.setText("正在切换普通用户中.....");
        }else if(USER_TYPE.equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)){
            mTypeTextView.setText("正在切换投资人中.....");
        }else if(USER_TYPE.equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD) || USER_TYPE.equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)){
            mTypeTextView.setText("正在切换维修员中.....");
        }else if(USER_TYPE.equalsIgnoreCase(UserInfoUtil.TYPE_PARTNER)){
            mTypeTextView.setText("正在切换城市合伙人中.....");
        }else if(USER_TYPE.equalsIgnoreCase(UserInfoUtil.TYPE_TESTER)){
            mTypeTextView.setText("正在切换测试员中.....");
        }else if(USER_TYPE.equalsIgnoreCase(UserInfoUtil.TYPE_SHIPPER)){
            mTypeTextView.setText("正在切换出货员中.....");
        }else if(USER_TYPE.equalsIgnoreCase(UserInfoUtil.TYPE_DISPATCHER)){
            mTypeTextView.setText("正在切换调度员中.....");
        }else if(USER_TYPE.equalsIgnoreCase(UserInfoUtil.TYPE_FIELDREPAIRMAN)){
            mTypeTextView.setText("正在切换现场维修员中.....");
        }else if(USER_TYPE.equalsIgnoreCase(UserInfoUtil.TYPE_FTYREPAIRMAN)){
            mTypeTextView.setText("正在切换工厂维修员中.....");
        }
        mUser = User.get(this);
        // Unless the app-wide flag says a WeChat login is active, the stored token, user info and
        // role info are dropped, so a password login below starts without a previous session.
        if(!MyApplication.IS_WX_LOGIN){
            mUser.setUserToken(null);
            mUser.setUserInfo(null);
            mUser.setUserTypeInfo(null);
        }
        // Broadcast by action string only; whatever receiver handles it sets up the Rong IM
        // listener before any login reply can call connectionRong.
        sendBroadcast(new Intent("com.dortevex.xmj.INIT_RONGIM_LISTENER"));
        mUser.getWXLoginCode();
        // Credentials are read here, before the permission check; onRequestPermissionsResult reads
        // them again because these locals do not reach it.
        final String username = mUser.getUsername();
        final String password = mUser.getPassword();
        // WRITE_EXTERNAL_STORAGE is tested only on API 23 and up, READ_EXTERNAL_STORAGE on any
        // level; if either check fails, both are requested and the dispatch below is deferred to
        // onRequestPermissionsResult.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 弹出对话框申请权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Request code 0 for both permissions at once; the result handler does not look at
                // the code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        } else {
            // Dispatch order: welcome screen not yet completed goes to WelcomeActivity, then a
            // WeChat login fetches roles, then stored credentials trigger a password login, else
            // the normal main screen opens with no session.
            if (User.get(this).isWelcome()) {
                if(User.get(this).isWxLogin()){
                    // The WeChat path reuses the user id and token already stored in User instead
                    // of logging in again.
                    getUserTypeList();
                }else{
                    if (username != null && password != null) {
                        loginService(username, password);
                    } else {
                        startNormalMainActivity();
                    }
                }
            } else {
                Intent mIntent = new Intent(SwitchActivity.this, WelcomeActivity.class);
                startActivity(mIntent);
            }
        }
    }

    /**
     * Receives the storage permission answer; on a grant it repeats the onCreate dispatch, on a
     * denial it shows the retry dialog, and an empty result array does nothing, so the activity
     * stays on its progress label.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            // Only the first entry is checked, which is WRITE_EXTERNAL_STORAGE because it is
            // listed first in every request; the READ answer is not examined.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                // The dialog's retry button requests again, so control comes back here with the
                // new answer.
                showChangePayDialog();
            } else {
                // Same dispatch as in onCreate, with username and password read fresh from User.
                if (User.get(this).isWelcome()) {
                    if(User.get(this).isWxLogin()){
                        getUserTypeList();
                    }else{
                        final String username = mUser.getUsername();
                        final String password = mUser.getPassword();
                        if (username != null && password != null) {
                            loginService(username, password);
                        } else {
                            startNormalMainActivity();
                        }
                    }
                } else {
                    Intent mIntent = new Intent(SwitchActivity.this, WelcomeActivity.class);
                    startActivity(mIntent);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a still-visible dialog from outliving its activity window.
        if(mMsgTipDialog != null){
            mMsgTipDialog.dismiss();
        }
    }

    /**
     * Shows the storage-permission failure dialog: the left button gives up and finishes this
     * activity, the right one asks for both permissions again.
     */
    private void showChangePayDialog() {
        mMsgTipDialog = new MsgTipDialog(SwitchActivity.this, "手机存储权限获取失败，是否重新认证，取消为退出App", "权限认证", "去认证", -12675606, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog mDialog) {
                mDialog.dismiss();
                // Finishing leaves this screen without navigating anywhere, matching the dialog
                // text saying that cancelling exits.
                SwitchActivity.this.finish();
            }

            @Override
            public void onRightBtnClick(Dialog mDialog, String number) {
                mDialog.dismiss();
                // Both branches make the same request for both storage permissions; any exception
                // from the request is only printed and the dialog is already gone.
                try {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(SwitchActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(SwitchActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    } else {
                        ActivityCompat.requestPermissions(SwitchActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Used by every failure path when the welcome screen was completed; it opens the same normal
     * main screen as startNormalMainActivity.
     */
    private void startLoginActivity() {
        startActivity(new Intent(this, NormalNewMainActivity.class));
    }

    private void startNormalMainActivity() {
        Intent mIntent = new Intent(this, NormalNewMainActivity.class);
        startActivity(mIntent);
    }

    private void startInvestorMainActivity() {
        startActivity(new Intent(this, InvestorNewMainActivity.class));
    }

    /**
     * Every navigation from this class passes through here, so each launch slides in from the
     * right and then finishes this activity, keeping it off the back stack.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.abc_slide_in_right,
                R.anim.abc_slide_out_left);
        // Because of this finish, code after a startActivity call still runs, but the activity is
        // already finishing.
        finish();
    }

    /**
     * Logs in with username and password and, on success, stores the session from the reply and
     * opens the main screen for the user's role. Any failure wipes the stored session and sends
     * the user to the main or welcome screen.
     */
    private void loginService(final String username, final String pwd) {
        // Clearing the WeChat login code first marks this session as a password login from the
        // start.
        User.get(SwitchActivity.this).setWxLoginCode(null);
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", pwd);

        // OkHttp delivers both callbacks on a background thread, so each one posts its work with
        // runOnUiThread before touching User or starting activities.
        ServiceApi.login(params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // A network failure wipes the stored id, token, credentials, Rong token,
                        // WeChat ids and both WeChat-login flags, so the next start does not retry
                        // with the same data.
                        User.get(SwitchActivity.this).setUserId(null);
                        User.get(SwitchActivity.this).setUserToken(null);
                        User.get(SwitchActivity.this).setUsername(null);
                        User.get(SwitchActivity.this).setPassword(null);
                        User.get(SwitchActivity.this).setRongImToken(null);
                        User.get(SwitchActivity.this).setWXOpenID(null);
                        User.get(SwitchActivity.this).setWxLoginCode(null);
                        User.get(SwitchActivity.this).setIsWXLogin(false);
                        MyApplication.IS_WX_LOGIN = false;
                        // After the wipe the user goes to the normal main screen if the welcome
                        // screen was completed, otherwise back to WelcomeActivity.
                        if(User.get(SwitchActivity.this).isWelcome()){
                            startLoginActivity();
                        }else{
                            Intent mIntent = new Intent(SwitchActivity.this, WelcomeActivity.class);
                            startActivity(mIntent);
                        }
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                try {
                    // The body is read and parsed here on the network thread; a body that is not a
                    // JSON object throws into the outer catch below.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            try{
                                // A reply without a "user" object leaves jsonU null, and the next
                                // use of it throws into the inner catch, which wipes the session.
                                JSONObject jsonU = json.optJSONObject("user");
                                User.get(SwitchActivity.this).setTokenTime(json.optLong("expiretime"));
                                User.get(SwitchActivity.this).setUserId(jsonU.optString("userid"));
                                User.get(SwitchActivity.this).setUserToken(json.optString("token"));
                                User.get(SwitchActivity.this).setUsername(username);
                                // Credentials are saved only after a successful reply, so the next
                                // start can log in again with them.
                                User.get(SwitchActivity.this).setPassword(pwd);
                                User.get(SwitchActivity.this).setNickName(jsonU.optString("nickname"));
                                User.get(SwitchActivity.this).setWxLoginCode(null);
                                User.get(SwitchActivity.this).setIsWXLogin(false);
                                MyApplication.IS_WX_LOGIN = false;
                                if(jsonU.has("unionid") && !jsonU.isNull("unionid") && jsonU.optString("unionid")!=null){
                                    User.get(SwitchActivity.this).setWXOpenID(jsonU.optString("unionid"));
                                }else{
                                    User.get(SwitchActivity.this).setWXOpenID(null);
                                }
                                // 头像
                                if((!jsonU.isNull("avatarurl") && jsonU.optString("avatarurl")!=null) ){
                                    // Only the avatar URL is written to the local user-info
                                    // database; the null and -1 arguments are passed for the other
                                    // fields.
                                    UserInfoUtil.upDataUserInfoDB(SwitchActivity.this, null, jsonU.optString("avatarurl"), null, -1);
                                }

                                // Maps guaranteetype to a pay type: missing or "BALANCE" gives 0,
                                // "ZHIMA" gives 1, "PAYSCORE" gives 2, and any other value also
                                // stays 0; for example "PayScore" matches case-insensitively and
                                // stores 2.
                                int type = 0;
                                if(jsonU.has("guaranteetype") && !jsonU.optString("guaranteetype").equalsIgnoreCase("BALANCE")){
                                    if(jsonU.optString("guaranteetype").equalsIgnoreCase("ZHIMA")){
                                        type = 1;
                                    }else if(jsonU.optString("guaranteetype").equalsIgnoreCase("PAYSCORE")){
                                        type = 2;
                                    }
                                }
                                User.get(SwitchActivity.this).setPayType(type);
                                //////////////////////融云.////////////////////////////////////////////////////////////////////////////////
                                User.get(SwitchActivity.this).setUserTypeInfo(jsonU.optJSONArray("roles").toString());
                                // A usable Rong token must be non-null, not the text "null" and
                                // not empty; then it is stored and used to connect, otherwise
                                // registration with Rong is started instead.
                                if(!jsonU.isNull("rongcloudtoken") && !jsonU.optString("rongcloudtoken").equalsIgnoreCase("null") && !jsonU.optString("rongcloudtoken").equalsIgnoreCase("")){
                                    User.get(SwitchActivity.this).setRongImToken(jsonU.optString("rongcloudtoken"));
                                    MainUitl.connectionRong(SwitchActivity.this,User.get(SwitchActivity.this).getRongImToken());
                                }else{
                                    MainUitl.registerRomgIm(SwitchActivity.this);
                                }
                                // Role routing has its own try, so an error here still opens the
                                // normal main screen and keeps the session that was just stored.
                                try {
                                    MainUitl.getUserTypeList(SwitchActivity.this);
                                    // Routing: a role equal to TYPE_ROLE opens the normal main
                                    // screen, otherwise isToInvestorMain decides between the
                                    // investor and normal main screens.
                                    if(UserInfoUtil.getUserType(jsonU.optJSONArray("roles")).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)){
                                        startNormalMainActivity();
                                    }else if(UserInfoUtil.isToInvestorMain(jsonU)){
                                        startInvestorMainActivity();
                                    }else{
                                        startNormalMainActivity();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    startNormalMainActivity();
                                }
                            }catch (Exception e) {
                                // Reached when the reply lacks "user" or "roles" or another field
                                // access fails; it performs the same session wipe and routing as a
                                // network failure.
                                User.get(SwitchActivity.this).setUserId(null);
                                User.get(SwitchActivity.this).setUserToken(null);
                                User.get(SwitchActivity.this).setUsername(null);
                                User.get(SwitchActivity.this).setPassword(null);
                                User.get(SwitchActivity.this).setRongImToken(null);
                                User.get(SwitchActivity.this).setWXOpenID(null);
                                User.get(SwitchActivity.this).setWxLoginCode(null);
                                User.get(SwitchActivity.this).setIsWXLogin(false);
                                MyApplication.IS_WX_LOGIN = false;
                                if(User.get(SwitchActivity.this).isWelcome()){
                                    startLoginActivity();
                                }else{
                                    Intent mIntent = new Intent(SwitchActivity.this, WelcomeActivity.class);
                                    startActivity(mIntent);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached when the body cannot be read or parsed; the wipe here leaves the
                    // WeChat open id as it is.
                    e.printStackTrace();
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            User.get(SwitchActivity.this).setUserId(null);
                            User.get(SwitchActivity.this).setUserToken(null);
                            User.get(SwitchActivity.this).setUsername(null);
                            User.get(SwitchActivity.this).setPassword(null);
                            User.get(SwitchActivity.this).setRongImToken(null);
                            User.get(SwitchActivity.this).setWxLoginCode(null);
                            User.get(SwitchActivity.this).setIsWXLogin(false);
                            MyApplication.IS_WX_LOGIN = false;
                            if(User.get(SwitchActivity.this).isWelcome()){
                                startLoginActivity();
                            }else{
                                Intent mIntent = new Intent(SwitchActivity.this, WelcomeActivity.class);
                                startActivity(mIntent);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Logs in with a WeChat authorization code, following the same reply handling as loginService.
     * It stores the username from the reply and keeps the code instead of clearing it. It never
     * touches the WeChat-login flags in User or MyApplication.
     */
    private void loginWxService(final String code) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("code", code);
        ServiceApi.loginWx(params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // This failure wipe clears ids, token, credentials, Rong token, open id
                        // and code, but leaves the WeChat-login flags as they were.
                        User.get(SwitchActivity.this).setUserId(null);
                        User.get(SwitchActivity.this).setUserToken(null);
                        User.get(SwitchActivity.this).setUsername(null);
                        User.get(SwitchActivity.this).setPassword(null);
                        User.get(SwitchActivity.this).setRongImToken(null);
                        User.get(SwitchActivity.this).setWXOpenID(null);
                        User.get(SwitchActivity.this).setWxLoginCode(null);
                        if(User.get(SwitchActivity.this).isWelcome()){
                            startLoginActivity();
                        }else{
                            Intent mIntent = new Intent(SwitchActivity.this, WelcomeActivity.class);
                            startActivity(mIntent);
                        }
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            try{
                                JSONObject jsonU = json.optJSONObject("user");
                                User.get(SwitchActivity.this).setTokenTime(json.optLong("expiretime"));
                                User.get(SwitchActivity.this).setUserId(jsonU.optString("userid"));
                                User.get(SwitchActivity.this).setUserToken(json.optString("token"));
                                // The username comes from the reply and no password is stored, so
                                // a later start cannot fall back to a password login from this
                                // session.
                                User.get(SwitchActivity.this).setUsername(jsonU.optString("username"));
                                User.get(SwitchActivity.this).setNickName(jsonU.optString("nickname"));
                                // The code that succeeded is stored, unlike the password login,
                                // which clears it.
                                User.get(SwitchActivity.this).setWxLoginCode(code);
                                if(jsonU.has("unionid") && !jsonU.isNull("unionid") && jsonU.optString("unionid")!=null){
                                    User.get(SwitchActivity.this).setWXOpenID(jsonU.optString("unionid"));
                                }else{
                                    User.get(SwitchActivity.this).setWXOpenID(null);
                                }
                                // 头像
                                if((!jsonU.isNull("avatarurl") && jsonU.optString("avatarurl")!=null) ){
                                    UserInfoUtil.upDataUserInfoDB(SwitchActivity.this, null, jsonU.optString("avatarurl"), null, -1);
                                }

                                int type = 0;
                                if(jsonU.has("guaranteetype") && !jsonU.optString("guaranteetype").equalsIgnoreCase("BALANCE")){
                                    if(jsonU.optString("guaranteetype").equalsIgnoreCase("ZHIMA")){
                                        type = 1;
                                    }else if(jsonU.optString("guaranteetype").equalsIgnoreCase("PAYSCORE")){
                                        type = 2;
                                    }
                                }
                                User.get(SwitchActivity.this).setPayType(type);
                                //////////////////////融云.////////////////////////////////////////////////////////////////////////////////
                                User.get(SwitchActivity.this).setUserTypeInfo(jsonU.optJSONArray("roles").toString());
                                if(!jsonU.isNull("rongcloudtoken") && !jsonU.optString("rongcloudtoken").equalsIgnoreCase("null") && !jsonU.optString("rongcloudtoken").equalsIgnoreCase("")){
                                    User.get(SwitchActivity.this).setRongImToken(jsonU.optString("rongcloudtoken"));
                                    MainUitl.connectionRong(SwitchActivity.this,User.get(SwitchActivity.this).getRongImToken());
                                }else{
                                    MainUitl.registerRomgIm(SwitchActivity.this);
                                }
                                try {
                                    MainUitl.getUserTypeList(SwitchActivity.this);
                                    if(UserInfoUtil.getUserType(jsonU.optJSONArray("roles")).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)){
                                        startNormalMainActivity();
                                    }else if(UserInfoUtil.isToInvestorMain(jsonU)){
                                        startInvestorMainActivity();
                                    }else{
                                        startNormalMainActivity();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    startNormalMainActivity();
                                }
                            }catch (Exception e) {
                                User.get(SwitchActivity.this).setUserId(null);
                                User.get(SwitchActivity.this).setUserToken(null);
                                User.get(SwitchActivity.this).setUsername(null);
                                User.get(SwitchActivity.this).setPassword(null);
                                User.get(SwitchActivity.this).setRongImToken(null);
                                User.get(SwitchActivity.this).setWXOpenID(null);
                                User.get(SwitchActivity.this).setWxLoginCode(null);
                                if(User.get(SwitchActivity.this).isWelcome()){
                                    startLoginActivity();
                                }else{
                                    Intent mIntent = new Intent(SwitchActivity.this, WelcomeActivity.class);
                                    startActivity(mIntent);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            User.get(SwitchActivity.this).setUserId(null);
                            User.get(SwitchActivity.this).setUserToken(null);
                            User.get(SwitchActivity.this).setUsername(null);
                            User.get(SwitchActivity.this).setPassword(null);
                            User.get(SwitchActivity.this).setRongImToken(null);
                            User.get(SwitchActivity.this).setWxLoginCode(null);
                            if(User.get(SwitchActivity.this).isWelcome()){
                                startLoginActivity();
                            }else{
                                Intent mIntent = new Intent(SwitchActivity.this, WelcomeActivity.class);
                                startActivity(mIntent);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the user's role list using the session already stored by a WeChat login, saves it,
     * and opens the main screen that fits the roles. Any failure wipes the session and falls back
     * like the login methods.
     */
    private void getUserTypeList(){
        Map<String, String> params = new HashMap<String, String>();
        // Requests only the first page of at most 10 entries; roles beyond that are not fetched.
        params.put("limit", "10");
        params.put("page", "1");
        // Requires a user id and token already stored in User; they are sent as they are.
        params.put("userid", User.get(SwitchActivity.this).getUserId());
        params.put("token", User.get(SwitchActivity.this).getUserToken());

        ServiceApi.getUserTypeList(params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        User.get(SwitchActivity.this).setUserId(null);
                        User.get(SwitchActivity.this).setUserToken(null);
                        User.get(SwitchActivity.this).setUsername(null);
                        User.get(SwitchActivity.this).setPassword(null);
                        User.get(SwitchActivity.this).setRongImToken(null);
                        User.get(SwitchActivity.this).setWxLoginCode(null);
                        User.get(SwitchActivity.this).setIsWXLogin(false);
                        MyApplication.IS_WX_LOGIN = false;
                        if(User.get(SwitchActivity.this).isWelcome()){
                            startLoginActivity();
                        }else{
                            Intent mIntent = new Intent(SwitchActivity.this, WelcomeActivity.class);
                            startActivity(mIntent);
                        }
                    }
                });

            }
            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // A reply without a "result" array makes jsonArry null, and
                                // toString then throws into the catch below, which wipes the
                                // session.
                                JSONArray jsonArry = json.optJSONArray("result");
                                User.get(SwitchActivity.this).setUserInfo(jsonArry.toString());
                                // With no roles at all, MainUitl.applyNormerUser is called before
                                // opening the normal main screen.
                                if(json.optInt("totalCount") == 0){
                                    MainUitl.applyNormerUser(SwitchActivity.this);
                                    startNormalMainActivity();
                                }else{
                                    // Same routing rule as after a login, but applied to the
                                    // fetched role list instead of the login reply's roles.
                                    if(UserInfoUtil.getUserType(jsonArry).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)){
                                        startNormalMainActivity();
                                    }else if(UserInfoUtil.isToInvestorMain(jsonArry)){
                                        startInvestorMainActivity();
                                    }else{
                                        startNormalMainActivity();
                                    }
                                }
                                // Runs after the main screen has been started, using the Rong
                                // token already stored in User; if routing throws, this connect is
                                // skipped.
                                MainUitl.connectionRong(SwitchActivity.this,User.get(SwitchActivity.this).getRongImToken());
                            }catch (Exception e) {
                                e.printStackTrace();
                                // Unlike the login methods, any routing error here also wipes the
                                // session, because everything shares one try.
                                User.get(SwitchActivity.this).setUserId(null);
                                User.get(SwitchActivity.this).setUserToken(null);
                                User.get(SwitchActivity.this).setUsername(null);
                                User.get(SwitchActivity.this).setPassword(null);
                                User.get(SwitchActivity.this).setRongImToken(null);
                                User.get(SwitchActivity.this).setWxLoginCode(null);
                                User.get(SwitchActivity.this).setIsWXLogin(false);
                                MyApplication.IS_WX_LOGIN = false;
                                if(User.get(SwitchActivity.this).isWelcome()){
                                    startLoginActivity();
                                }else{
                                    Intent mIntent = new Intent(SwitchActivity.this, WelcomeActivity.class);
                                    startActivity(mIntent);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached when the body cannot be read or parsed; it performs the same wipe,
                    // including both WeChat-login flags.
                    e.printStackTrace();
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            User.get(SwitchActivity.this).setUserId(null);
                            User.get(SwitchActivity.this).setUserToken(null);
                            User.get(SwitchActivity.this).setUsername(null);
                            User.get(SwitchActivity.this).setPassword(null);
                            User.get(SwitchActivity.this).setRongImToken(null);
                            User.get(SwitchActivity.this).setWxLoginCode(null);
                            User.get(SwitchActivity.this).setIsWXLogin(false);
                            MyApplication.IS_WX_LOGIN = false;
                            if(User.get(SwitchActivity.this).isWelcome()){
                                startLoginActivity();
                            }else{
                                Intent mIntent = new Intent(SwitchActivity.this, WelcomeActivity.class);
                                startActivity(mIntent);
                            }
                        }
                    });
                }
            }
        });
    }
}
