/*
 * Drives a three-step unlock flow for a phone-holder device: pay off a negative wallet balance by
 * WeChat or Alipay, ask the server to unlock the device order, then open the Bluetooth control
 * screen. onCreate reads the serial and MAC from the intent and calls getXMJInfo, which caches the
 * server's device record in the DeviceMetaData provider and sets mIsUnlock from its lock command.
 * Its reply then either refreshes the wallet or moves on to the control screen. getWalletInfo
 * stores mBalance and recolors the step views, and the click handler gates each step on mBalance
 * and mIsUnlock, so those two fields must be current before the buttons act. Network replies
 * arrive in OkHttp callbacks, which post their UI work with runOnUiThread.
 */
package com.dortevex.xmj.phoneholder;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.wallet.PayResult;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the three step views; the payment-method rows use
 * mRechargeSelectorListener instead.
 */
public class PhoneHolderUnlockActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Used to create and register msgApi and as the appId of each PayReq, so it also appears in
     * the signed string.
     */
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Appended after the last pair in genAppSign, so it takes part in every signature without
     * being sent itself.
     */
    private static final String WECHAT_APP_KEY = "YOUR_WECHAT_API_KEY";

    /**
     * Device serial from the launching intent; shown on screen and sent as the sn filter in
     * getXMJInfo.
     */
    private String mSn;
    /**
     * Bluetooth MAC from the intent; unLockXMJ sends it through BluetoothUtil.deleteMacColon, and
     * it is forwarded as is to the control screen.
     */
    private String mMac;
    /**
     * Last balance accepted by getWalletInfo. A negative value means a recharge is needed, and its
     * absolute value is the amount charged. It starts at 0, which lets the unlock step run before
     * any wallet reply.
     */
    private double mBalance;

    private TextView mSnTextView;
    private TextView mMoneyTextView;
    private RelativeLayout mRechargeRelativeLayout;
    private TextView mRechargeTextView;
    private LinearLayout mWxLinearLayout;
    private ImageView mWxCheckImageView;
    private LinearLayout mAlipayLinearLayout;
    private ImageView mAlipayCheckImageView;
    private TextView mOrderStatusTextView;
    private RelativeLayout mUnLockRelativeLayout;
    private TextView mUnLockTextView;
    private Button mConnectionButton;
    private LinearLayout mRechargeLinearLayout;
    private TextView mBalanceSatisfyTextView;
    private TextView mHasUnlockTextView;

    private MyProgressDialog mMyProgressDialog;
    private MsgTipDialog mMsgTipDialog;

    private boolean mIsRecharge;
    /**
     * True when the device's lock command is absent or UNLOCK, or after a successful unLockXMJ; it
     * decides both the unlock step and whether connectionButton navigates.
     */
    private boolean mIsUnlock;
    /**
     * When true, the next getXMJInfo reply opens the control screen instead of refreshing the
     * wallet.
     */
    private boolean mIsToUnlock;// 是否点击前往连接蓝牙

    /**
     * Stays 0 until a method row is tapped, and with 0 a recharge tap starts neither payment.
     */
    private int mPayType;// 1微信2支付宝

    /**
     * Created in onCreate; useWeChat registers the app id on it again before each sendReq.
     */
    private IWXAPI msgApi;// 微信开放平台

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolBarTitle("小魔夹解锁");
        setContentView(R.layout.activity_phone_holder_unlock);

        msgApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true);

        mIsRecharge = false;

        mSnTextView = (TextView)findViewById(R.id.snTextView);
        mMoneyTextView = (TextView)findViewById(R.id.moneyTextView);
        mRechargeRelativeLayout = (RelativeLayout)findViewById(R.id.rechargeRelativeLayout);
        mRechargeTextView = (TextView)findViewById(R.id.rechargeTextView);
        mRechargeLinearLayout = (LinearLayout)findViewById(R.id.rechargeLinearLayout);
        mWxLinearLayout = (LinearLayout)findViewById(R.id.wxLinearLayout);
        mWxCheckImageView = (ImageView)findViewById(R.id.wxCheckImageView);
        mAlipayLinearLayout = (LinearLayout)findViewById(R.id.alipayLinearLayout);
        mAlipayCheckImageView = (ImageView)findViewById(R.id.alipayCheckImageView);
        mOrderStatusTextView = (TextView)findViewById(R.id.orderStatusTextView);
        mUnLockRelativeLayout = (RelativeLayout)findViewById(R.id.unLockRelativeLayout);
        mUnLockTextView = (TextView)findViewById(R.id.unLockTextView);
        mConnectionButton = (Button)findViewById(R.id.connectionButton);
        mBalanceSatisfyTextView = (TextView)findViewById(R.id.balanceSatisfyTextView);
        mHasUnlockTextView = (TextView)findViewById(R.id.hasUnlockTextView);

        mRechargeRelativeLayout.setOnClickListener(this);
        mUnLockRelativeLayout.setOnClickListener(this);
        mConnectionButton.setOnClickListener(this);

        mWxLinearLayout.setOnClickListener(mRechargeSelectorListener);
        mAlipayLinearLayout.setOnClickListener(mRechargeSelectorListener);

        mIsToUnlock = false;

        // Registered before any payment can start, so the receiver is in place for both WeChat
        // result actions; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        // on wechat broadcast result
        filter.addAction("com.smrtline.xmj.WX_PAY_SUCCESS");
        // on wechat broadcast result err
        filter.addAction("com.smrtline.xmj.WX_PAY_FAIL");
        registerReceiver(mReceiver, filter);

        // getStringExtra yields null for a missing extra, so mSn may be null when getXMJInfo sends
        // it.
        try{
            // get params
            mSn = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
            mMac = getIntent().getStringExtra("com.dortevex.EXTRA_MAC");

            mSnTextView.setText(mSn);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Initial load: mIsToUnlock is false here, so the reply goes on to getWalletInfo, which
        // fills mBalance and the step views.
        getXMJInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closes any progress dialog still open when the activity returns to the foreground, such
        // as the one left open while a WeChat payment runs.
        disDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mReceiver);

        // Showing dialogs are dismissed here so their windows do not outlive the activity.
        if(mMyProgressDialog != null && mMyProgressDialog.isShowing()){
            mMyProgressDialog.dismiss();
        }

        if(mMsgTipDialog != null && mMsgTipDialog.isShowing()){
            mMsgTipDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // The recharge step acts only while the balance is negative; the progress dialog
            // opened here is closed by the payment callbacks, mReceiver or onResume.
            case R.id.rechargeRelativeLayout:
                if(mBalance < 0){
                    showDialog(getString(R.string.recharge_recharge_dialog_tip));

                    mIsRecharge = true;
                    if(mPayType == 1){
                        useWeChat();
                    }else if(mPayType == 2){
                        useAlipay();
                    }
                }else{
                    showRechargeDialog("余额充足无需充值，请点击第三步“解锁”按钮解锁订单");
                }
                break;
            // The unlock step needs a non-negative balance; a repeat tap after unlocking only
            // shows a tip dialog.
            case R.id.unLockRelativeLayout:
                if(mBalance < 0){
                    Toast.makeText(getApplication(),"请先保证余额大于0元",Toast.LENGTH_SHORT).show();
                }else{
                    if(!mIsUnlock){
                        showDialog("正在解锁订单");
                        unLockXMJ();
                    }else{
                        showRechargeDialog("已解锁，请点击“前往连接蓝牙”按钮前往操作页面连接蓝牙解锁设备");
                    }
                }
                break;
            // The control screen opens only when the balance is non-negative and the order is
            // unlocked. The device list is fetched again first so the provider row is current, and
            // that reply does the navigation.
            case R.id.connectionButton:
                if(mBalance < 0 || !mIsUnlock){
                    mIsToUnlock = false;
                }else{
                    // Must be set before getXMJInfo, whose reply reads it to choose navigation
                    // over a wallet refresh.
                    mIsToUnlock = true;

                    showDialog("正在获取小魔夹信息");

                    getXMJInfo();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the field with a new dialog on each call, so a dialog shown earlier is no longer
     * referenced and disDialog closes only the latest one.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * With no dialog yet, dismiss throws NullPointerException, which the catch absorbs, so callers
     * need no null check.
     */
    private void disDialog(){
        try{
            mMyProgressDialog.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns off the dialog's message runnable and shows the given icon resource; does nothing when
     * no dialog exists.
     */
    private void setDialogImage(int res){
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(res);
        }
    }

    /**
     * Changes the text only while the dialog is showing, so calls after dismissal are ignored.
     */
    private void setDialogMsg(String msg){
        if(mMyProgressDialog != null && mMyProgressDialog.isShowing()){
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * An information-only tip in which both buttons just dismiss; it is kept in mMsgTipDialog so
     * onDestroy can close it.
     */
    private void showRechargeDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this, msg, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String result) {
                dialog.dismiss();
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Fetches the wallet for the logged-in user and rebuilds the step views from the balance;
     * called after the initial load, after a successful unlock and after a successful payment.
     */
    private void getWalletInfo(){
        Map<String,String> params = new HashMap<>();
        params.put("userid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());

        ServiceApi.getWalletInfo(params,new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(),
                                "网络异常，请检查手机网络是否正常",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject json = new JSONObject(response.body().string());
                    // A code other than 200 leaves the progress dialog and the views as they are.
                    if(json.optInt("code") == 200){
                        // A missing record makes the next optString throw NullPointerException,
                        // which the catch turns into the parse-error toast.
                        final JSONObject jsonObject = json.optJSONObject("record");

                        final String balance = jsonObject.optString("balance");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                // Balances of 199 or more are ignored, so mBalance and the views
                                // keep their old state; a reply of 250 only closes the dialog.
                                if(Double.valueOf(balance) < 199){
                                    mBalance = Double.valueOf(balance);

                                    mMoneyTextView.setText(mBalance + "元");

                                    // 余额小于0充值,反之解锁
                                    if(mBalance < 0){
                                        // With a negative balance, the recharge row and payment
                                        // selector are shown and the two labels take the colors
                                        // that the non-negative branch reverses.
                                        mRechargeTextView.setTextColor(0xFF00AE19);
                                        mUnLockTextView.setTextColor(0xFF767676);
                                        mRechargeLinearLayout.setVisibility(View.VISIBLE);
                                        mBalanceSatisfyTextView.setVisibility(View.GONE);
                                        mHasUnlockTextView.setVisibility(View.GONE);
                                    }else{
                                        mRechargeTextView.setTextColor(0xFF767676);
                                        mRechargeLinearLayout.setVisibility(View.GONE);
                                        mBalanceSatisfyTextView.setVisibility(View.VISIBLE);

                                        // The unlock label and the connect-button background
                                        // depend on mIsUnlock, so a wallet refresh after unLockXMJ
                                        // or getXMJInfo shows the current lock state.
                                        if(!mIsUnlock){
                                            mHasUnlockTextView.setVisibility(View.GONE);
                                            mUnLockTextView.setTextColor(0xFF00AE19);
                                            mConnectionButton.setBackgroundResource(R.drawable.rounded_rectangle_apply_bg);
                                        }else{
                                            mHasUnlockTextView.setVisibility(View.VISIBLE);
                                            mUnLockTextView.setTextColor(0xFF767676);
                                            mConnectionButton.setBackgroundResource(R.drawable.rounded_rectangle_apply_check_bg);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),
                                    "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the server to unlock this device's order by its colon-stripped MAC. On success it marks
     * mIsUnlock, updates the status text and refreshes the wallet so the step views redraw.
     */
    private void unLockXMJ(){
        Map<String,String> params = new HashMap<>();
        params.put("mac", BluetoothUtil.deleteMacColon(mMac));
        params.put("token", User.get(this).getUserToken());

        ServiceApi.unLockXMJ(params,new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(),
                                "网络异常，请检查手机网络是否正常",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    // Declared final so the UI runnable can read it; a non-200 code shows the
                    // server's message text as a toast.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if(json.optInt("code") == 200){
                                mIsUnlock = true;
                                mOrderStatusTextView.setText("已解锁");
                                // getWalletInfo is what recolors the unlock label and the connect
                                // button, since setting mIsUnlock alone changes no view.
                                getWalletInfo();
                                Toast.makeText(getApplication(),"解锁成功",Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(getApplication(),
                                        json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),
                                    "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * The server builds and signs the order string for the absolute balance, and the SDK runs the
     * payment on a worker thread.
     */
    private void useAlipay(){
        Map<String,String> params = new HashMap<>();
        params.put("desc", "小魔夹充值" + mBalance + "元");
        // Math.abs turns the negative debt into a positive price: -12.0 becomes "12.0".
        params.put("price", Double.toString(Math.abs(mBalance)));
        params.put("subject", "小魔夹充值");
        params.put("userid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());

        ServiceApi.alipayRecharge(params,new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(),
                                "充值失败，请重试",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject json = new JSONObject(response.body().string());
                    // The progress dialog closes as soon as a reply parses, before the SDK opens
                    // its own payment screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                        }
                    });
                    if(json.optInt("code") == 200){
                        // getString, unlike optString, throws when record is absent, which lands
                        // in the catch below.
                        final String payInfo = json.getString("record");
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(PhoneHolderUnlockActivity.this);

                                // payV2 blocks until the payment finishes, which is why this runs
                                // on its own thread rather than the main thread.
                                Map<String, String> result = alipay.payV2(payInfo, true);

                                // PayResult wraps the SDK's result map; only its status string
                                // decides which branch runs.
                                final PayResult payResult = new PayResult(result);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        payResult.getResult();
                                        String resultStatus = payResult.getResultStatus();
                                        // 判断resultStatus 为“9000”则代表支付成功
                                        if (TextUtils.equals(resultStatus, "9000")) {
                                            // 支付成功
                                            getWalletInfo();
                                        } else if(TextUtils.equals(resultStatus, "8000")){
                                            // A pending status does not refresh the balance; only
                                            // the success status calls getWalletInfo.
                                            Toast.makeText(PhoneHolderUnlockActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(PhoneHolderUnlockActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        };
                        // 必须异步调用
                        Thread payThread = new Thread(payRunnable);
                        // The runnable posts its outcome back with runOnUiThread, so no view is
                        // touched from this thread.
                        payThread.start();
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), "获取参数失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch (Exception e){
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
     * The server returns prepay fields in record, and the client signs them and hands the request
     * to WeChat. No result is read here; mReceiver reacts to the success and fail actions.
     */
    private void useWeChat(){
        Map<String, String> params = new HashMap<>();
        // Uses the same absolute-value amount as useAlipay, sent as totalfee: -0.5 sends "0.5".
        params.put("totalfee", Double.toString(Math.abs(mBalance)));
        params.put("subject", "小魔夹充值");
        params.put("userid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());

        ServiceApi.wexinRecharge(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "充值失败101",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    final JSONObject json = new JSONObject(response.body().string());
                    // Read before the code check; a 200 reply without record throws
                    // NullPointerException at the first field read and reports 充值失败102.
                    JSONObject jsonObject = json.optJSONObject("record");
                    if(json.optInt("code") == 200){
                        PayReq request = new PayReq();
                        request.appId = WECHAT_APP_ID;
                        request.partnerId = jsonObject.optString("partnerId");
                        request.prepayId = jsonObject.optString("prepayId");
                        // The package value is a fixed literal and is signed exactly as given.
                        request.packageValue = "Sign=WXPay";
                        // Upper-cased before it is both signed and sent, so the signature covers
                        // the exact string in the request.
                        request.nonceStr = jsonObject.optString("nonceStr").toUpperCase();
                        request.timeStamp = jsonObject.optString("timeStamp");
                        // genAppSign joins the entries in list order, and these are added in
                        // ascending name order; reordering them changes the digest.
                        List<NameValuePair> signParams = new LinkedList<>();
                        signParams.add(new BasicNameValuePair("appid", request.appId));
                        signParams.add(new BasicNameValuePair("noncestr", request.nonceStr));
                        signParams.add(new BasicNameValuePair("package", request.packageValue));
                        signParams.add(new BasicNameValuePair("partnerid", request.partnerId));
                        signParams.add(new BasicNameValuePair("prepayid", request.prepayId));
                        signParams.add(new BasicNameValuePair("timestamp", request.timeStamp));
                        request.sign = genAppSign(signParams);
                        // sendReq is issued from the callback thread; on this path the progress
                        // dialog stays open until mReceiver or onResume closes it.
                        msgApi.registerApp(WECHAT_APP_ID);
                        msgApi.sendReq(request);
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "充值失败102",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes name=value& for each pair in list order, appends key= and the app key, and returns
     * the upper-cased MD5 of the string's default-charset bytes. For pairs a=1 and b=2 the input
     * is a=1&b=2&key= followed by the key.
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
        sb.append(WECHAT_APP_KEY);

        return MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
    }

    /**
     * Loads the first page, up to 10 records, of devices matching mSn for the current user and
     * upserts each into the DeviceMetaData provider keyed by jid. It then either opens the control
     * screen or refreshes the wallet.
     */
    private void getXMJInfo(){
        Map<String,String> params = new HashMap<>();
        params.put("page", "1");
        params.put("limit", "10");
        params.put("producttype", "phoneholder");
        params.put("sn", mSn);
        params.put("holderuserid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());

        ServiceApi.getXMJList(params,new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(),
                                "网络异常，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject json = new JSONObject(response.body().string());
                    JSONArray jsonArray = json.optJSONArray("result");

                    // An empty or missing result skips the upsert but still runs the
                    // navigation-or-wallet step below.
                    if(jsonArray != null && jsonArray.length() > 0){
                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject jsonObject = jsonArray.optJSONObject(i);

                            // The jid is the server MAC upper-cased and passed through
                            // BluetoothUtil.addMacColon; the same value keys hasExit and the
                            // update selection.
                            String jid = BluetoothUtil.addMacColon(jsonObject.optString("mac").toUpperCase());

                            ContentValues values = new ContentValues();
                            values.put("password",jsonObject.optString("password"));
                            values.put("sn",jsonObject.optString("sn"));
                            values.put("product_id",jsonObject.optString("productid"));
                            values.put("add_user", User.get(PhoneHolderUnlockActivity.this).getUsername());

                            // The boolean columns come from case-insensitive string matches:
                            // release when publishstatus is pub, share when ownership is public,
                            // is_investor when it is private.
                            values.put("release",
                                    jsonObject.optString("publishstatus").equalsIgnoreCase("pub"));

                            values.put("share",
                                    jsonObject.optString("ownership").equalsIgnoreCase("public"));

                            values.put("is_investor",
                                    jsonObject.optString("ownership").equalsIgnoreCase("private"));

                            // Falls back to productname when nickname is JSON null or the literal
                            // text null.
                            if(jsonObject.isNull("nickname") || jsonObject.optString("nickname").equalsIgnoreCase("null")){
                                values.put("name", jsonObject.optString("productname"));
                            }else{
                                values.put("name", jsonObject.optString("nickname"));
                            }

                            // An absent lockcmd counts as unlocked, and any value other than
                            // UNLOCK stores order_lock true. With several records, the last one
                            // decides mIsUnlock.
                            if(jsonObject.isNull("lockcmd") || jsonObject.optString("lockcmd") == null || jsonObject.optString("lockcmd").equalsIgnoreCase("UNLOCK")){
                                values.put("order_lock", false);

                                mIsUnlock = true;
                            }else{
                                values.put("order_lock", true);

                                mIsUnlock = false;
                            }

                            // Only mrs and m4s map to a model. Other values leave the model column
                            // untouched on update and unset on insert.
                            if(jsonObject.optString("productmodel").equalsIgnoreCase("mrs")){
                                values.put("model", "mrs01");
                            }else if(jsonObject.optString("productmodel").equalsIgnoreCase("m4s")){
                                values.put("model", "m4s01");
                            }

                            // Clamped to the range 0 to 100, so 130 stores 100 and -4 stores 0;
                            // optInt gives 0 when the field is absent.
                            int battery = jsonObject.optInt("batterypower");
                            if(battery > 100){
                                battery = 100;
                            }else if(battery < 0){
                                battery = 0;
                            }

                            // A JSON-null version is stored as 1.0.
                            if(jsonObject.isNull("version")){
                                values.put("version", "1.0");
                            }else{
                                values.put("version", jsonObject.optString("version"));
                            }
                            values.put("battery",battery);
                            // Existing rows get only the server-derived columns, so locally held
                            // values such as rssi and connection_state are kept. New rows also get
                            // jid and default values for the device-state columns.
                            if(hasExit(jid)){
                                getContentResolver().update(DeviceMetaData.CONTENT_URI,values,"jid=?",new String[]{jid});
                            }else{
                                values.put("jid",jid);
                                values.put("rssi",0);
                                values.put("gpsrssi",0);
                                values.put("online",false);
                                values.put("owner",true);
                                values.put("type", "phoneholder");

                                values.put("nbrssi",0);
                                values.put("oma","null");
                                values.put("invot","0v");
                                values.put("outcharg",false);
                                values.put("outway1",false);
                                values.put("outway2",false);
                                values.put("outway3",false);
                                values.put("outgeat","0V");
                                values.put("incharg",false);
                                values.put("allcharge",false);

                                values.put("infred",false);
                                values.put("answer",false);
                                values.put("antilose",false);
                                values.put("yyenable",false);
                                values.put("mode",1);
                                values.put("flight",false);
                                values.put("bright",100);
                                values.put("lensfreq",1);
                                values.put("flymod",false);
                                values.put("mrserr",0);
                                values.put("charg1",false);
                                values.put("charg2",false);
                                values.put("atmos",false);
                                values.put("connection_state",false);

                                getContentResolver().insert(DeviceMetaData.CONTENT_URI,values);
                            }
                        }
                    }

                    // On the initial load mIsToUnlock is false, so the reply refreshes the wallet
                    // instead of navigating.
                    if(mIsToUnlock){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Intent intent = new Intent(PhoneHolderUnlockActivity.this, PhoneHolderM4SActivity.class);
                                // The control screen receives the intent MAC under the same
                                // EXTRA_JID key from which this activity reads its serial.
                                intent.putExtra("com.dortevex.EXTRA_JID",mMac);
                                startActivity(intent);
                            }
                        });
                    }else{
                        getWalletInfo();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),
                                    "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Reports whether the provider already holds a row with this jid; moveToFirst is true when
     * there is at least one match, and the cursor is closed before returning.
     */
    private boolean hasExit(String jid){
        Cursor cur = getContentResolver().query(DeviceMetaData.CONTENT_URI,null,"jid=?",new String[]{jid},null);
        boolean has = cur.moveToFirst();
        cur.close();
        return has;
    }

    /**
     * Records the chosen payment method in mPayType and swaps the two check icons so that only the
     * chosen row shows the selected drawable.
     */
    private View.OnClickListener mRechargeSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.wxLinearLayout:
                    mPayType = 1;

                    mWxCheckImageView.setBackgroundResource(R.drawable.ic_phone_holder_open_true);
                    mAlipayCheckImageView.setBackgroundResource(R.drawable.ic_phone_holder_open_false);
                    break;
                case R.id.alipayLinearLayout:
                    mPayType = 2;

                    mWxCheckImageView.setBackgroundResource(R.drawable.ic_phone_holder_open_false);
                    mAlipayCheckImageView.setBackgroundResource(R.drawable.ic_phone_holder_open_true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles the two WeChat result actions registered in onCreate. Only the success action closes
     * the progress dialog and refreshes the balance; the fail action only shows a toast.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.smrtline.xmj.WX_PAY_SUCCESS")) {
                disDialog();
                getWalletInfo();

                Toast.makeText(getApplication(), "支付成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplication(), "支付失败", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
