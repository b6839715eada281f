/*
 * Shows a bottom sheet for renting an umbrella: on creation it plays an animation and fetches the
 * wallet, and a Handler then puts the umbrella balance for the user's test or live mode into a
 * text view. The caller hands in the device record through setDeviceJson, which fixes the device
 * type and serial and, for panel devices, the list of sockets that are ready to rent;
 * setDeviceOnMAC, setDeviceOnStatus and upDateDeviceList keep that list current. Tapping confirm
 * picks a target and either posts a rent request or asks the caller to go over Bluetooth. OkHttp
 * callbacks run off the UI thread, so each request result is posted to mHandler, which reports it
 * to DialogClickListener.onOkListener with one of the ACTION codes.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.PaySelectorUtil;
import com.sunfusheng.marqueeview.MarqueeView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

// 租赁
public class UmbrellaRentDialog extends Dialog implements View.OnClickListener{

    /**
     * Result codes handed to onOkListener. ACTION_RENT_DEVICE is sent when a rent begins, before
     * any request returns, while ACTION_NO_NET, ACTION_RENT_FAILD and ACTION_RENT_SUCCESS follow
     * the request; ACTION_NO_NET and ACTION_RENT_FAILD also serve as Message.what values for
     * mHandler.
     */
    public static final int ACTION_CONNETION_BLUETOOTH = 2;
    public static final int ACTION_NO_DEVICE = 3;
    public static final int ACTION_NO_NET = 404;
    public static final int ACTION_RENT_DEVICE = 1;
    public static final int ACTION_RENT_FAILD = 202;
    public static final int ACTION_RENT_SUCCESS = 1000;

    private Context context;
    private DialogClickListener listener;
    private ImageView mActivityIconImageView;
    private TextView mBbalanceTextView;
    private RelativeLayout mBalanceOkRelativeLayout;
    /**
     * Last wallet response, written on the OkHttp thread and read by mHandler when it handles
     * message 1.
     */
    private JSONObject mBalanceJson;
    private MarqueeView mMarqueeView;
    private AnimationDrawable mActivityAnimation;

    /**
     * Taken from product.type in setDeviceJson; "umbrella" in any case means a single-cabinet
     * device, anything else a panel with sockets. It is null until setDeviceJson succeeds that
     * far.
     */
    private String mDeviceType;
    private JSONObject mDeviceJson;
    /**
     * Online flag of the panel's fourthgdevice, which decides in onClick between a network rent
     * and ACTION_CONNETION_BLUETOOTH; it stays false for umbrella devices.
     */
    private boolean mIsNetOnline;
    /**
     * Sockets that can be rented: each has a non-null articleequipmentsn, an item not spelled
     * "null", and a socketstatus of 1.
     */
    private ArrayList<JSONObject> mDeviceList = new ArrayList<>();
    /**
     * Parsed body of the last rent response, passed out with ACTION_RENT_SUCCESS.
     */
    private JSONObject mRentJson;
    /**
     * The bluetooth sn for an umbrella device or the panelequipmentsn for a panel; sent as
     * articleequipmentsn or panelequipmentsn in the matching rent request.
     */
    private String mDeviceSn;

    public UmbrellaRentDialog(Context context, DialogClickListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.context = context;
        this.listener = listener;
    }

    public interface DialogClickListener {
        void onOkListener(Dialog dialog, int repenCode, JSONObject responJson);
        void onLeftBtnClick(Dialog dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bottom gravity plus a width equal to the screen's pixel width make the dialog a
        // full-width sheet.
        getWindow().setGravity(Gravity.BOTTOM);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_umbrella_rent, null);
        setContentView(view, layoutParams);
        //初始化视图
        mBbalanceTextView = (TextView)view.findViewById(R.id.balanceTextView);
        mBalanceOkRelativeLayout = (RelativeLayout)view.findViewById(R.id.balanceOkRelativeLayout);
        mActivityIconImageView = (ImageView)view.findViewById(R.id.activityIconImageView);
        mMarqueeView = (MarqueeView)view.findViewById(R.id.marqueeView);
        //设置监听器
        mBalanceOkRelativeLayout.setOnClickListener(this);
        //开始动画
        mActivityAnimation = (AnimationDrawable)mActivityIconImageView.getBackground();
        // The cast above needs the icon's background in the layout to be an AnimationDrawable, or
        // it throws. The wallet is fetched each time the dialog is created, and the balance text
        // changes only after a code 200 reply.
        mActivityAnimation.start();

        //初始化数据
        getNewWalletInfo();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.balanceOkRelativeLayout){
            // 确定 回调
            try{
                // If setDeviceJson has not set mDeviceType this throws, and the catch reports
                // ACTION_RENT_FAILD.
                if (mDeviceType.equalsIgnoreCase("umbrella")){
                    // 单向雨伞
                    listener.onOkListener(UmbrellaRentDialog.this, ACTION_RENT_DEVICE, mDeviceJson);
                    rentDeviceForPerson();
                }else{
                    if (mDeviceList.size() > 0){
                        // One ready socket is chosen at random; with three entries nextInt(3)
                        // yields index 0, 1 or 2.
                        Random random = new Random();
                        JSONObject socketJson = mDeviceList.get( random.nextInt(mDeviceList.size()));
                        // Online panels are rented over the network here; for an offline panel the
                        // chosen socket goes out with ACTION_CONNETION_BLUETOOTH and this method
                        // sends no request.
                        if (mIsNetOnline){
                            if (socketJson != null){
                                listener.onOkListener(UmbrellaRentDialog.this, ACTION_RENT_DEVICE, socketJson);
                                rentDeviceForPlace(socketJson.optString("articleequipmentsn"), socketJson.optString("socketsn"));
                            }else {
                                listener.onOkListener(UmbrellaRentDialog.this, ACTION_NO_DEVICE, socketJson);
                            }
                        }else {
                            if (socketJson != null){
                                listener.onOkListener(UmbrellaRentDialog.this, ACTION_CONNETION_BLUETOOTH, socketJson);
                            }else {
                                listener.onOkListener(UmbrellaRentDialog.this, ACTION_NO_DEVICE, socketJson);
                            }
                        }
                    }else {
                        // 没有设备
                        listener.onOkListener(UmbrellaRentDialog.this, ACTION_NO_DEVICE, null);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                listener.onOkListener(UmbrellaRentDialog.this, ACTION_RENT_FAILD, null);
            }
        }
    }

    // 设置设备信息
    public void setDeviceJson(JSONObject deviceJson) {
        try {
            // 有人 雨伞站 提示有人
            mDeviceJson = deviceJson;
            // optJSONObject returns null for a missing product, bluetooth, fourthgdevice or
            // sharedpanel object, and the call on it throws; the catch then leaves the fields set
            // so far as they are.
            mDeviceType = mDeviceJson.optJSONObject("product").optString("type");
            if (mDeviceType.equalsIgnoreCase("umbrella")){
                // 单柜雨伞
                mDeviceSn = mDeviceJson.optJSONObject("bluetooth").optString("sn");
            }else{
                // 有人
                mIsNetOnline = mDeviceJson.optJSONObject("fourthgdevice").optBoolean("online");
                mDeviceSn = mDeviceJson.optJSONObject("sharedpanel").optString("panelequipmentsn");
                // Ready sockets are appended to mDeviceList without clearing it first, unlike
                // upDateDeviceList.
                JSONArray sharedSocketsJsonArray = deviceJson.optJSONArray("sharedsockets");
                for (int i = 0; i < sharedSocketsJsonArray.length(); i++){
                    JSONObject sharedsByItemJsonObject = sharedSocketsJsonArray.optJSONObject(i);
                    if (!sharedsByItemJsonObject.isNull("articleequipmentsn") && !sharedsByItemJsonObject.optString("item").equalsIgnoreCase("null")){
                        // socketstatus must parse as an integer: "1" adds the socket, "0" skips
                        // it, and a non-number throws, ending the loop with the sockets found so
                        // far.
                        if (Integer.valueOf(sharedsByItemJsonObject.optString("socketstatus")) == 1){
                            mDeviceList.add(sharedsByItemJsonObject);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 更新设备列表
    public void upDateDeviceList(){
        // Rebuilds mDeviceList from the current mDeviceJson with the same filter as setDeviceJson,
        // so changes made by setDeviceOnMAC and setDeviceOnStatus take effect. Nothing is caught
        // here, so a non-numeric socketstatus or a missing sharedsockets array throws to the
        // caller.
        mDeviceList.clear();
        JSONArray sharedSocketsJsonArray = mDeviceJson.optJSONArray("sharedsockets");
        for (int i = 0; i < sharedSocketsJsonArray.length(); i++){
            JSONObject sharedsByItemJsonObject = sharedSocketsJsonArray.optJSONObject(i);
            if (!sharedsByItemJsonObject.isNull("articleequipmentsn") && !sharedsByItemJsonObject.optString("item").equalsIgnoreCase("null")){
                if (Integer.valueOf(sharedsByItemJsonObject.optString("socketstatus")) == 1){
                    mDeviceList.add(sharedsByItemJsonObject);
                }
            }
        }
    }

    // 设置有人设备 插座上 mac地址
    public void setDeviceOnMAC(String mac, String socketsn){
        try{
            // socketsn must be a number and values above 9 return early, so only sockets up to 9
            // are updated; a non-number throws into the catch and changes nothing.
            int item = Integer.valueOf(socketsn);
            // 10位插座
            if (item > 9){
                return;
            }
            JSONArray sharedSocketsJsonArray = mDeviceJson.optJSONArray("sharedsockets");
            for (int i = 0; i < sharedSocketsJsonArray.length(); i++){
                JSONObject sharedsByItemJsonObject = sharedSocketsJsonArray.optJSONObject(i);
                // Only the first socket whose socketsn matches is changed, after which the loop
                // breaks.
                int socketItem = Integer.valueOf(sharedsByItemJsonObject.optString("socketsn"));
                // 插座对象
                if (socketItem == item){
                    // 插座未知 存储 mac地址
                    if (mac.equalsIgnoreCase("000000000000")){
                        // The all-zero MAC string removes articleequipmentsn (org.json drops a key
                        // put with null), so isNull becomes true and the list filter excludes the
                        // socket; any other MAC is stored as the socket's articleequipmentsn.
                        mDeviceJson.optJSONArray("sharedsockets").optJSONObject(i).put("articleequipmentsn", null);
                    }else{
                        mDeviceJson.optJSONArray("sharedsockets").optJSONObject(i).put("articleequipmentsn", mac);
                    }
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 设置设备状态
    public void setDeviceOnStatus(String status, String socketsn){
        try{
            // Same lookup as setDeviceOnMAC; status is stored as given, and upDateDeviceList keeps
            // the socket only if it parses to 1.
            int item = Integer.valueOf(socketsn);
            // 10位插座
            if (item > 9){
                return;
            }
            JSONArray sharedSocketsJsonArray = mDeviceJson.optJSONArray("sharedsockets");
            for (int i = 0; i < sharedSocketsJsonArray.length(); i++){
                JSONObject sharedsByItemJsonObject = sharedSocketsJsonArray.optJSONObject(i);
                int socketItem = Integer.valueOf(sharedsByItemJsonObject.optString("socketsn"));
                // 插座对象
                if (socketItem == item){
                    mDeviceJson.optJSONArray("sharedsockets").optJSONObject(i).put("socketstatus", status);
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 设置 活动信息
    public void setActivityStr(ArrayList<String> contents){
        // mMarqueeView is assigned in onCreate, so this must be called after onCreate; the second
        // call restarts the list with bottom-in and top-out animations.
        mMarqueeView.startWithList(contents);
        mMarqueeView.startWithList(contents, R.anim.anim_bottom_in, R.anim.anim_top_out);
    }

    public void stopAnimation(){
        // The null check lets this be called before onCreate has set the animation.
        if (mActivityAnimation != null){
            mActivityAnimation.stop();
        }
    }

    // 蓝牙租赁单
    public  void rentOnBlueTooth(){
        // Repeats the random pick from onClick without the online check and sends the network rent
        // for the chosen socket's socketsn.
        if (mDeviceList.size() > 0){
            Random random = new Random();
            JSONObject socketJson = mDeviceList.get( random.nextInt(mDeviceList.size()));
            if (socketJson != null){
                listener.onOkListener(UmbrellaRentDialog.this, ACTION_RENT_DEVICE, socketJson);
                rentDeviceForPlace(socketJson.optString("articleequipmentsn"), socketJson.optString("socketsn"));
            }else {
                listener.onOkListener(UmbrellaRentDialog.this, ACTION_NO_DEVICE, socketJson);
            }
        }else {
            // 没有设备
            listener.onOkListener(UmbrellaRentDialog.this, ACTION_NO_DEVICE, null);
        }
    }

    // 网络请求
    private void getNewWalletInfo(){
        try {
            // Both the request body and the token come from the current User; on failure nothing
            // is posted and the balance text keeps the layout's value.
            JSONObject walletJson = new JSONObject();
            walletJson.put("userid", User.get(context).getUserId());
            ServiceApi.getNewWalletInfo(User.get(context).getUserToken(), walletJson.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // 网络错误
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // 请求成功过
                        JSONObject mainJson = new JSONObject(response.body().string());
                        // This runs on an OkHttp thread, so no view is touched here; message 1
                        // lets mHandler update the text on its own thread. Replies whose code is
                        // not 200 are stored but not shown.
                        mBalanceJson = mainJson;
                        if (mainJson.optInt("code") == 200) {
                            // 请求成功 处理余额
                            Message message = new Message();
                            message.what = 1;
                            mHandler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 有人 网络租赁单
    private void rentDeviceForPlace(String articleequipmentsn, String socketsn){
        // The request names the panel by mDeviceSn and the socket by socketsn; the guarantee type
        // is fixed to BALANCE and fortest carries the user's test flag as "true" or "false".
        Map<String, String> map = new HashMap<>();
        map.put("token", User.get(context).getUserToken());
        map.put("userid", User.get(context).getUserId());
        map.put("fortest", Boolean.toString(User.get(context).isUserTest()));
        map.put("panelequipmentsn", mDeviceSn);
        map.put("socketsn", socketsn);
        map.put("guaranteetype", "BALANCE");
        ServiceApi.rentDeviceForPlace(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 网络错误
                Message message = new Message();
                // An IOException such as a lost connection is reported as ACTION_NO_NET.
                message.what = ACTION_NO_NET;
                mHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // 请求成功过
                    mRentJson = new JSONObject(response.body().string());
                    // 成功 通知到屏幕
                    Message message = new Message();
                    // Any body that parses as JSON is reported as message 200 whatever its code
                    // field holds, so the listener gets the whole object to inspect; a body that
                    // is not JSON becomes ACTION_RENT_FAILD.
                    message.what = 200;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    // 请求错误
                    Message message = new Message();
                    message.what = ACTION_RENT_FAILD;
                    mHandler.sendMessage(message);
                }
            }
        });
    }
    // 单柜租赁单
    private void rentDeviceForPerson(){
        Map<String, String> map = new HashMap<>();
        map.put("token", User.get(context).getUserToken());
        map.put("userid", User.get(context).getUserId());
        map.put("fortest", Boolean.toString(User.get(context).isUserTest()));
        map.put("articleequipmentsn", mDeviceSn);
        map.put("guaranteetype", "BALANCE");
        // Area codes, address and coordinates are read from PaySelectorUtil's static fields, so
        // the request carries whatever they hold when confirm is tapped.
        map.put("provinceareacode", PaySelectorUtil.mProvinceareacode);
        map.put("cityareacode", PaySelectorUtil.mCityareacode);
        map.put("districtareacode", PaySelectorUtil.mDistrictareacode);
        map.put("streetareacode", PaySelectorUtil.mStreetareacode);
        map.put("address", PaySelectorUtil.mAddress);
        map.put("longitude", PaySelectorUtil.mLongitude);
        map.put("latitude", PaySelectorUtil.mLatitude);
        ServiceApi.rentDeviceForPerson(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 网络错误
                Message message = new Message();
                message.what = ACTION_NO_NET;
                mHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // 请求成功过
                    mRentJson = new JSONObject(response.body().string());
                    // 成功 通知到屏幕
                    Message message = new Message();
                    // As in rentDeviceForPlace, a JSON body is reported as message 200 and
                    // anything else as ACTION_RENT_FAILD.
                    message.what = 200;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    // 请求错误
                    Message message = new Message();
                    message.what = ACTION_RENT_FAILD;
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    // 处理 handler 事件
    private Handler mHandler = new Handler(){
        // Built with no Looper argument, mHandler binds to the Looper of the thread that
        // constructs the dialog; the OkHttp callbacks reach the listener and the views only
        // through it.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1){
                // 处理余额
                JSONArray balanceListJsonArray = mBalanceJson.optJSONArray("records");
                // Of the records, only umbrella balances whose fortest flag equals the user's test
                // mode are shown; if several match, the last one's amount stays in the text view.
                for (int i = 0; i < balanceListJsonArray.length(); i++){
                    JSONObject recordsJsonObject = balanceListJsonArray.optJSONObject(i);
                    // 是否测试数据
                    if (User.get(context).isUserTest()){
                        // 测试数据 部分余额 处理
                        String articleproducttype = recordsJsonObject.optString("articleproducttype");
                        if (articleproducttype.equalsIgnoreCase("umbrella")){
                            boolean fortest = recordsJsonObject.optBoolean("fortest");
                            if (fortest){
                                mBbalanceTextView.setText(recordsJsonObject.optString("amount"));
                            }
                        }
                    }else {
                        String articleproducttype = recordsJsonObject.optString("articleproducttype");
                        if (articleproducttype.equalsIgnoreCase("umbrella")){
                            boolean fortest = recordsJsonObject.optBoolean("fortest");
                            if (!fortest){
                                mBbalanceTextView.setText(recordsJsonObject.optString("amount"));
                            }
                        }
                    }
                }
            }else if (msg.what == ACTION_NO_NET ){
                listener.onOkListener(UmbrellaRentDialog.this, ACTION_NO_NET, null);
            }else if (msg.what == ACTION_RENT_FAILD){
                listener.onOkListener(UmbrellaRentDialog.this, ACTION_RENT_FAILD, null);
            }else if (msg.what == 200){
                // Message 200 is an internal code; the listener receives ACTION_RENT_SUCCESS
                // (1000) together with mRentJson.
                listener.onOkListener(UmbrellaRentDialog.this, ACTION_RENT_SUCCESS, mRentJson);
            }
        }
    };

}
