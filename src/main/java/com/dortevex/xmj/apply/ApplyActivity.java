/*
 * Lets the signed-in user apply for a role and, for investors, switch into it. onCreate reads the
 * requested type from the intent and shows or hides the city, sponsor and name fields to match. It
 * also loads an agreement page into the WebView, and a checkbox toggle gates the OK button. On OK,
 * an investor request posts the name, user id, token and an optional sponsor id, while a landlord
 * or repairman request posts only the user id and token. Server replies arrive on OkHttp callback
 * threads and are handed to runOnUiThread before any view is touched. A successful investor
 * application switches the active role two seconds later: every stored device is disconnected and
 * marked offline, chat is logged out and SwitchActivity opens.
 */
package com.dortevex.xmj.apply;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.activity.SwitchActivity;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.BluetoothControl;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.userinfo.UserInfoUtil;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.widget.ApplyCitySelectorDialog;
import com.dortevex.xmj.widget.ApplyPartnerSelectorDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Whether the agreement checkbox is ticked. Only mAgreeCheckListener changes it, and onClick
     * checks it before any application request is sent.
     */
    private boolean mIsAgree = false;
    private Button mOkButton;
    /**
     * Requested role from the EXTRA_TYPE intent extra. onCreate and onClick compare it
     * case-insensitively with the UserInfoUtil type constants to choose the layout and the
     * request.
     */
    private String mUserType;

    private LinearLayout mSelectorRelativeLayout;
    private TextView mCityTextView;
    private RelativeLayout mCityDeleteRelativeLayout;
    /**
     * Area code of the city picked in ApplyCitySelectorDialog. The delete button sets it back to
     * null, and showPartnerDialog only tests whether it is non-null.
     */
    private String mCityCode;
    private String mCityId;
    private TextView mCityPartnerTextView;
    private RelativeLayout mCityPartnerRelativeLayout;
    private ApplyCitySelectorDialog mApplyCitySelectorDialog;
    private ApplyPartnerSelectorDialog mApplyPartnerSelectorDialog;
    private RelativeLayout mNameRelativeLayout;
    private EditText mNameTextView;
    private String mPartnerUserid;
    private String mName;
    /**
     * Parsed in onCreate from the User.getUserInfo() string.
     */
    private JSONArray mUserInfoArray;//用户已有角色
    private RelativeLayout mAgreeRelativeLayout;
    private ImageView mAgreeImageView;

    private TextView mAgreeTextView;//阅读并同意条款但文本

    /**
     * Fills the placeholder in apply_agree_text. It starts as the investor name until the role
     * branch in onCreate replaces it.
     */
    private String mUserTypeText;//申请角色的名称

    private View mNameView;

    //webview用

    private WebView mWebView;
    private ProgressBar mLoadProgressBar;
    private String mUrl;
    /**
     * Set on the first load or SSL error so that onLoading runs again at most once. It is never
     * reset, so later errors in the same activity get no retry.
     */
    private boolean mErrorReloaded = false;
    public static final String INVESTOR_SUCCESS = "com.dortevex.xmj.INVESTOR_SUCCESS";


    /**
     * Sponsor user id from EXTRA_ID. When present it triggers getInvestorInfo and is sent as
     * sponsoruserid with an investor application.
     */
    private String mInvestorUserId;
    /**
     * Read from EXTRA_NAME. The partner field shows it alone until getInvestorInfo returns, then
     * shows it in parentheses after the sponsor's name.
     */
    private String mInvestorPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(getString(R.string.apply_title));
        setContentView(R.layout.activity_apply);
        // The extra key is built by concatenation, so callers must put the value under the same
        // combined key.
        mUserType = getIntent().getStringExtra("com.dortevex" + "." + "EXTRA_TYPE");

        mOkButton = (Button) findViewById(R.id.okButton);

        mSelectorRelativeLayout = (LinearLayout) findViewById(R.id.selectorRelativeLayout);
        mCityTextView = (TextView) findViewById(R.id.cityTextView);
        mCityDeleteRelativeLayout = (RelativeLayout) findViewById(R.id.cityDeleteRelativeLayout);
        mCityPartnerTextView = (TextView) findViewById(R.id.cityPartnerTextView);
        mCityPartnerRelativeLayout = (RelativeLayout) findViewById(R.id.cityPartnerRelativeLayout);
        mAgreeRelativeLayout = (RelativeLayout) findViewById(R.id.agreeRelativeLayout);
        mAgreeImageView = (ImageView) findViewById(R.id.agreeImageView);

        mAgreeTextView = (TextView) findViewById(R.id.agreeTextView);

        mWebView = (WebView) findViewById(R.id.webView);
        mLoadProgressBar = (ProgressBar) findViewById(R.id.loadProgressBar);

        mNameTextView = (EditText) findViewById(R.id.nameTextView);
        mNameRelativeLayout = (RelativeLayout) findViewById(R.id.nameRelativeLayout);

        mNameView = findViewById(R.id.nameView);
        // mNameLinearLayout is declared lower in the class. A field can be assigned here before
        // its declaration appears in the source.
        mNameLinearLayout = (LinearLayout) findViewById(R.id.nameLinearLayout);

        mOkButton.setOnClickListener(ApplyActivity.this);

        mCityTextView.setOnClickListener(ApplyActivity.this);
        mCityPartnerTextView.setOnClickListener(ApplyActivity.this);
        mCityDeleteRelativeLayout.setOnClickListener(ApplyActivity.this);
        mCityPartnerRelativeLayout.setOnClickListener(ApplyActivity.this);
        mNameRelativeLayout.setOnClickListener(ApplyActivity.this);
        // The agree row has its own listener instead of onClick, so its id needs no case in the
        // switch.
        mAgreeRelativeLayout.setOnClickListener(mAgreeCheckListener);


        try {

            // The sponsor lookup is asynchronous. Until it returns, the partner field shows only
            // the EXTRA_NAME value.
            mInvestorUserId = getIntent().getStringExtra("com.dortevex" + "." + "EXTRA_ID");
            mInvestorPhone = getIntent().getStringExtra("com.dortevex" + "." + "EXTRA_NAME");

            mCityPartnerTextView.setText(mInvestorPhone);
            if (mInvestorUserId != null) {
                getInvestorInfo();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // These defaults are set before the try. If reading user info or the role comparison
        // throws, the agree text and the WebView still get values.
        mUserTypeText = getString(R.string.apply_investor);
        mUrl = "https://agreement-host.example/agreement/investor.html";


        try {
            User mUser = User.get(ApplyActivity.this);
            String userInfoStr = mUser.getUserInfo();
            // If the user-info string cannot be parsed, this throws and all the visibility changes
            // below are skipped, leaving the layout's defaults.
            mUserInfoArray = new JSONArray(userInfoStr);

            // Investor applicants see the city/sponsor selector and the name input.
            // applyInvestorUser later refuses to send without a name.
            if (mUserType.equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)) {
                //显示
                mSelectorRelativeLayout.setVisibility(View.VISIBLE);

                mNameLinearLayout.setVisibility(View.VISIBLE);
                mNameView.setVisibility(View.VISIBLE);


                mUserTypeText = getString(R.string.apply_investor);

                mUrl = "https://agreement-host.example/agreement/investor.html";


            } else if (mUserType.equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD) ||
                    mUserType.equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)) {
                //房东，房管
                mSelectorRelativeLayout.setVisibility(View.GONE);
                mNameRelativeLayout.setVisibility(View.GONE);
                mNameView.setVisibility(View.GONE);


                // Landlord and repairman share this branch and the single request applyFieldUser,
                // which sends no name.
                mUserTypeText = getString(R.string.apply_field);


            } else {
                //城市合伙人
                mSelectorRelativeLayout.setVisibility(View.GONE);
                // Any other type lands here and is treated as a city partner. onClick sends no
                // request for it, so OK does nothing beyond the agree check.
                mNameRelativeLayout.setVisibility(View.GONE);
                mNameView.setVisibility(View.GONE);


                mUserTypeText = getString(R.string.apply_city);


            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Session cookies are removed and the WebView cache is cleared before the first load, so
        // the agreement page is fetched without earlier session state or cached copies.
        CookieSyncManager.createInstance(ApplyActivity.this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();

        mWebView.clearCache(true);
        onLoading();

        // This is formatted after the role branch, so the role name chosen there, not the investor
        // default, fills the placeholder.
        String agreeText = String.format(getResources().getString(R.string.apply_agree_text), mUserTypeText);

        mAgreeTextView.setText(agreeText);
    }

    @Override
    public void onClick(View v) {
        // Handles city, OK, city-delete and partner-clear clicks. The name row and the partner
        // text view are registered too but match no case, so their clicks do nothing.
        switch (v.getId()) {
            case R.id.cityTextView:
                showCityDialog();
                break;
            case R.id.okButton:
                // Without agreement nothing is sent. A toast explains why and the method returns
                // before any request.
                if (!mIsAgree) {
                    Toast.makeText(getApplication(), R.string.apply_agree_no, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mUserType.equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)) {
                    applyInvestorUser();
                } else if (mUserType.equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD) ||
                        mUserType.equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)) {
                    applyFieldUser();
                }


                break;
            // Clears only the city code and its label. The sponsor text is left as it is.
            case R.id.cityDeleteRelativeLayout:
                mCityCode = null;
                mCityTextView.setText(null);
                mCityDeleteRelativeLayout.setVisibility(View.GONE);
                break;
            // Clears only the displayed sponsor text. mInvestorUserId is not touched here.
            case R.id.cityPartnerRelativeLayout:
                mCityPartnerTextView.setText(null);
                break;
        }
    }

    //点击选择框
    private View.OnClickListener mAgreeCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips the flag and swaps both the checkbox icon and the OK button background, so the
            // button's look always follows mIsAgree.
            if (mIsAgree) {
                mIsAgree = false;
                mAgreeImageView.setBackgroundResource(R.drawable.ic_apply_uncheck);
                mOkButton.setBackgroundResource(R.drawable.rounded_rectangle_apply_bg);
            } else {
                mIsAgree = true;
                mAgreeImageView.setBackgroundResource(R.drawable.ic_recharge_check_icon);
                mOkButton.setBackgroundResource(R.drawable.rounded_rectangle_apply_check_bg);
            }
        }
    };


    /**
     * Called again, at most once, from onReceivedError or onReceivedSslError, so every call reapplies the
     * settings and both clients and starts mUrl loading again.
     */
    public void onLoading() {
        WebSettings mWebSetting = mWebView.getSettings();
        // Settings are reapplied on each call. With LOAD_CACHE_ELSE_NETWORK a cached copy is used
        // when one exists, though onCreate has just cleared the cache.
        mWebSetting.setJavaScriptEnabled(true);
        //设置webview画面放大缩小比例
        mWebSetting.setBuiltInZoomControls(true);

        mWebSetting.setAllowFileAccess(true);
        mWebSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is set GONE. Any other value makes it VISIBLE again, so later
                // loads show their progress.
                if (newProgress == 100) {

                    mLoadProgressBar.setVisibility(View.GONE);
                } else {
                    if (View.VISIBLE != mLoadProgressBar.getVisibility()) {
                        mLoadProgressBar.setVisibility(View.VISIBLE);
                    }
                    mLoadProgressBar.setProgress(newProgress);
                }
            }
        });
        mWebView.loadUrl(mUrl);
        mWebView.setWebViewClient(new WebViewClient() {

            // Returning true after loadUrl keeps every link the page follows inside this WebView
            // rather than handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only the first error rebuilds the clients and reloads mUrl. Any later error
                // falls back to the default handling alone.
                if (!mErrorReloaded) {
                    mErrorReloaded = true;
                    onLoading();
                }
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // The base WebViewClient implementation cancels the request. The one-time reload
                // then asks for mUrl again through onLoading.
                super.onReceivedSslError(view, handler, error);
                if (!mErrorReloaded) {
                    mErrorReloaded = true;
                    onLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * 显示等待框
     */
    private void showDialog(String message) {
        // Each call replaces the field with a new dialog, and disDialog dismisses only the one
        // held here.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(message);
    }


    private MyProgressDialog mMyProgressDialog;

    /**
     * 取消等待框
     */
    private void disDialog() {
        // Errors thrown while dismissing are caught and logged, so callers never see them.
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCityDialog() {
        // The dialog opens on MyApplication.mCurrentCity. Confirming stores the city's areacode,
        // shows its areaname and reveals the delete button that undoes both.
        mApplyCitySelectorDialog = new ApplyCitySelectorDialog(ApplyActivity.this,
                MyApplication.mCurrentCity, new ApplyCitySelectorDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, JSONObject city) {
                dialog.dismiss();

                // optString returns an empty string when a key is absent. In that case the label
                // stays blank, but mCityCode is still non-null.
                mCityCode = city.optString("areacode");
                mCityTextView.setText(city.optString("areaname"));
                mCityDeleteRelativeLayout.setVisibility(View.VISIBLE);


            }
        });
        mApplyCitySelectorDialog.show();
    }

    private void showPartnerDialog() {
        String cityID = null;
        if (mCityCode != null) {
            cityID = "0";
        }
        mApplyPartnerSelectorDialog = new ApplyPartnerSelectorDialog(ApplyActivity.this,
                MyApplication.mCurrentCity, cityID, new ApplyPartnerSelectorDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String mobiles) {
            }

        });

        mApplyPartnerSelectorDialog.show();
    }

    //申请投资商
    private void applyInvestorUser() {
        // The name is trimmed first, so input of only spaces counts as empty and stops the
        // request.
        mName = mNameTextView.getText().toString().trim();

        if (TextUtils.isEmpty(mName)) {

            Toast.makeText(getApplication(), "请输入真实姓名", Toast.LENGTH_SHORT)
                    .show();
            return;
        }


        // sponsoruserid is added only when the activity was started with a sponsor id. The user
        // id, name and token are always sent.
        Map<String, String> params = new HashMap<String, String>();

        params.put("userid", User.get(ApplyActivity.this).getUserId());
        if (mInvestorUserId != null) {
            params.put("sponsoruserid", mInvestorUserId);
        }
        params.put("name", mName);
        params.put("token", User.get(ApplyActivity.this).getUserToken());
        // OkHttp calls back on a background thread, so every branch below wraps its UI work in
        // runOnUiThread.
        ServiceApi.applyInvestorUserInfo(params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                ApplyActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // disDialog runs on every outcome. If no wait dialog was shown, the field
                        // is null and it does nothing.
                        disDialog();
                        Toast.makeText(getApplication(), R.string.apply_fail_network, Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response res) throws IOException {
                try {
                    // A missing body or a non-JSON reply throws here and falls to the catch, which
                    // shows the parse-failure toast.
                    String strResonse = res.body().string();

                    final JSONObject json = new JSONObject(strResonse);
                    ApplyActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();

                            // Only code 200 counts as success. A reply without a code reads as 0
                            // through optInt and takes the message branch.
                            if (json.optInt("code") == 200) {
                                MainUitl.getUserTypeList(ApplyActivity.this);

                                MyApplication.IS_TO_INVERSTOR_ORDER = true;
                                showDialog(getString(R.string.user_setting_switch_tip));

                                // The Handler is created on the UI thread, so switchUser also runs
                                // there two seconds later. The wait dialog stays up until
                                // switchUser's callback dismisses it.
                                Handler mHandler = new Handler();
                                mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        switchUser(UserInfoUtil.TYPE_INVESTOR);

                                    }
                                }, 2000);

                            } else {
                                // The server's own message is shown and the activity stays open,
                                // so the user can try again.
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }


                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                    ApplyActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.apply_fail_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });


    }

    //申请个人(房东，房管)
    private void applyFieldUser() {

        // The landlord or repairman application carries only the user id and token. Success
        // refreshes the role list, shows a toast and closes the activity, with no role switch.
        Map<String, String> params = new HashMap<String, String>();

        params.put("userid", User.get(ApplyActivity.this).getUserId());
        params.put("token", User.get(ApplyActivity.this).getUserToken());
        ServiceApi.applyFieldUser(params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                ApplyActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.apply_fail_network, Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response res) throws IOException {
                try {
                    String strResonse = res.body().string();

                    final JSONObject json = new JSONObject(strResonse);
                    ApplyActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200) {
                                MainUitl.getUserTypeList(ApplyActivity.this);
                                Toast.makeText(getApplication(), R.string.apply_fail_success, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }


                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                    ApplyActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.apply_fail_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });

    }

    private LinearLayout mNameLinearLayout;


    private void getInvestorInfo() {

        Map<String, String> params = new HashMap<String, String>();

        // Looks up the sponsor by id. Network failures are ignored, which leaves the EXTRA_NAME
        // text in the partner field.
        params.put("sponsoruserid", mInvestorUserId);

        params.put("token", User.get(ApplyActivity.this).getUserToken());
        ServiceApi.getInvestorInfo(params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {


            }

            @Override
            public void onResponse(Call call, Response res) throws IOException {

                try {
                    String strResonse = res.body().string();

                    final JSONObject json = new JSONObject(strResonse);
                    ApplyActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {

                                // A reply without a name gives an empty string. If the phone value
                                // is p, the field then reads "(p)".
                                String investorname = json.optString("name");

                                mCityPartnerTextView.setText(investorname + "(" + mInvestorPhone + ")");

                            } catch (Exception e) {
                                e.printStackTrace();


                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();


                }

            }
        });


    }

    /*切换用户*/
    private void switchUser(final String userType) {
        // The target type is written to SwitchActivity's static field before the request, so it
        // stays set even if the switch fails.
        SwitchActivity.USER_TYPE = userType;

        try {

            // User info is read again here instead of reusing mUserInfoArray from onCreate. Role
            // entries stored after the activity opened are therefore included.
            JSONArray roleArray = new JSONArray(User.get(ApplyActivity.this).getUserInfo());

            // Parse errors up to and including the request setup fall into the outer catch, which
            // dismisses the wait dialog and shows a toast.
            String userRoleId = UserInfoUtil.getUserTypeId(roleArray, userType);

            Map<String, String> params = new HashMap<String, String>();


            params.put("token", User.get(ApplyActivity.this).getUserToken());
            params.put("userroleid", userRoleId);

            ServiceApi.switchUser(params, new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    ApplyActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.user_setting_switch_user_network, Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void onResponse(Call call, Response res) throws IOException {
                    try {
                        String strResonse = res.body().string();

                        final JSONObject json = new JSONObject(strResonse);
                        ApplyActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                disDialog();

                                // On 200 the old session is torn down in this order: devices are
                                // messaged and disconnected, marked offline, the Bluetooth service
                                // is stopped, chat is logged out, and SwitchActivity opens.
                                if (json.optInt("code") == 200) {
                                    /*把所有设备置为离线*/
                                    disConnecDevice();
                                    upOnline();

                                    try {
                                        if (BluetoothControl.getInstance().getApplicationService() != null) {

                                            // stopConnection runs only when auto connection is on.
                                            // stopLoginRunnable and unBine run whenever the
                                            // service exists.
                                            if (MyApplication.IS_AUTO_CONNECTION) {
                                                BluetoothControl.getInstance().getApplicationService().stopConnection();
                                            }

                                            BluetoothControl.getInstance().getApplicationService().stopLoginRunnable();
                                            BluetoothControl.getInstance().unBine();

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // If unInitBluetoothControl or stopApp throws, the rest of
                                        // this block is skipped and SwitchActivity is not started.
                                        // A failure in the inner chat and notification block does
                                        // not stop it.
                                        LeProxy.getInstance().unInitBluetoothControl(getApplication());
                                        BaseActivity.stopApp();
                                        try {

                                            DeviceProvider.mIsLoseAram = true;
                                            RongIM.getInstance().disconnect();
                                            RongIM.getInstance().logout();


                                            NotificationManager notificationManager =
                                                    (NotificationManager) ApplyActivity.this.getSystemService(ApplyActivity.this.NOTIFICATION_SERVICE);
                                            // Cancels the notification with the fixed id 888888,
                                            // so this id must match the one used when that
                                            // notification is posted.
                                            notificationManager.cancel(888888);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Cleared after the logout attempt whether or not that
                                        // attempt succeeded.
                                        MainUitl.mIsRongIMConnection = false;

                                        startActivity(new Intent(getApplication(), SwitchActivity.class));

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                } else {
                                    // Any reply other than 200 shows the already-current-user
                                    // message, whatever the server said.
                                    Toast.makeText(getApplication(), R.string.user_setting_is_current_user, Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();

                        ApplyActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), R.string.user_setting_switch_user_analysis, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
            });
        } catch (final Exception e) {
            e.printStackTrace();

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    disDialog();
                    Toast.makeText(getApplication(), R.string.user_setting_switch_user_analysis, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /*断开所有设备*/
    private void disConnecDevice() {
        Cursor cursor = getCursor();

        // Visits every device row. Each device is sent the bytes of "rent:true" and is then
        // disconnected using its jid converted to upper case.
        while (cursor.moveToNext()) {
            String jid = cursor.getString(cursor.getColumnIndex("jid"));
            LeProxy.getInstance().send(jid, "rent:true".getBytes(), true);
            LeProxy.getInstance().disconnect(jid.toUpperCase());

        }
        cursor.close();
    }

    private void upOnline() {
        // A null selection updates every row, so each stored device reads offline with rssi 0.
        ContentValues values = new ContentValues();
        values.put("online", false);
        values.put("rssi", 0);
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, null, null);
    }

    private Cursor getCursor() {
        // Queries every row and column of DeviceMetaData.CONTENT_URI. The caller owns the cursor
        // and must close it.
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, null, null, null);
        return cursor;
    }
}
