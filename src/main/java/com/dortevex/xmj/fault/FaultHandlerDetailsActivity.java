/*
 * Shows one fault order's details and lets users in repair roles move the order forward. onCreate
 * fills the views from the order JSON passed in the intent. It then hides the action bar unless
 * the logged-in user's type is a repair role. onResume refetches the record from the server and
 * redraws the pictures, status label and buttons on the UI thread. The numeric status kept in
 * mFaultStatu decides which buttons appear and which request a click sends. Confirming a repair
 * chains two server calls behind one progress dialog.
 */
package com.dortevex.xmj.fault;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.userinfo.UserInfoUtil;
import com.dortevex.xmj.util.ImageLoaderUtil;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaultHandlerDetailsActivity extends BaseActivity implements View.OnClickListener {
    private TextView mSnTextView; // 序列号
    private TextView mMacTextView; //设备Mac地址
    private TextView mStatusTextView; //状态
    private TextView mApplyNameTextView; //申报人名称

    private TextView mApplyCityTextView; //申报城市
    private TextView mReasonTextView; //申报原因
    private TextView mApplyTimeTextView; //申报时间
    /**
     * Picture slots 1 to 3 start as the layout sets them; getFaultDetails shows one when the
     * server sends a picture with the matching picnum.
     */
    private ImageView mPic1ImageView;
    private ImageView mPic2ImageView;

    private ImageView mPic3ImageView;
    /**
     * Status row, made visible only for the repair roles.
     */
    private RelativeLayout mStatusRelativeLayout;
    /**
     * These URLs stay null until loadImage1..3 store them from the server reply; while one is
     * null, tapping its picture opens nothing.
     */
    private String mImageUrl1; //图片1
    private String mImageUrl2; //图片2
    private String mImageUrl3; //图片3
    /**
     * Order parsed from the intent extra. A refresh does not replace it, so the screens started
     * from the buttons receive the intent's copy. It stays null if the extra is missing or
     * unparsable.
     */
    private JSONObject mJson;
    /**
     * Key sent with every server request. It stays null if parsing the intent failed before it was
     * read.
     */
    private String mFaultId;
    private JSONArray mUserArray;
    /**
     * True only for the landlord, repairman, field repairman and factory repairman types. The
     * default false covers every other type and the case where the type check throws.
     */
    private boolean mIsRepair;
    /**
     * Bottom action bar: either the single sure button (status 1) or the ok/up pair (statuses 4
     * and 8).
     */
    private RelativeLayout mBottomRelativeLayout;
    private Button mSureButton;
    private LinearLayout mBottomLinearLayout;
    private RelativeLayout mOkButton,mUpButton;
    /**
     * Latest known status. It is set from the intent, overwritten by each refresh, and read by
     * mHandlerClickListener when a button is clicked. It stays 0 if the status could not be
     * parsed.
     */
    private int mFaultStatu;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so runnables posted to it run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * SimpleDateFormat is not thread-safe; here it is only used from onCreate on the UI thread.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Binds the views and wires the click listeners. It fills the fields from the intent's order
     * JSON and sets up the bottom bar for the status. The role check must run after the status
     * block because it can hide the bar that the status just showed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.fault_details_title);
        setContentView(R.layout.activity_fault_handler_details);
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mMacTextView = (TextView) findViewById(R.id.macTextView);
        mApplyNameTextView = (TextView) findViewById(R.id.applyNameTextView);
        mApplyTimeTextView = (TextView) findViewById(R.id.applyTimeTextView);
        mApplyCityTextView = (TextView) findViewById(R.id.applyCityTextView);
        mStatusTextView = (TextView) findViewById(R.id.statusTextView);
        mReasonTextView = (TextView) findViewById(R.id.reasonTextView);
        mPic1ImageView = (ImageView) findViewById(R.id.pic1ImageView);
        mPic2ImageView = (ImageView) findViewById(R.id.pic2ImageView);
        mPic3ImageView = (ImageView) findViewById(R.id.pic3ImageView);
        mStatusRelativeLayout = (RelativeLayout) findViewById(R.id.statusRelativeLayout);
        mBottomRelativeLayout = (RelativeLayout) findViewById(R.id.bottomRelativeLayout);
        mSureButton = (Button) findViewById(R.id.sureButton);
        mBottomLinearLayout = (LinearLayout) findViewById(R.id.bottomLinearLayout);
        mOkButton = (RelativeLayout) findViewById(R.id.okButton);
        mUpButton = (RelativeLayout) findViewById(R.id.upButton);
        // Pictures go to this activity's onClick; the three action buttons share
        // mHandlerClickListener.
        mPic1ImageView.setOnClickListener(this);
        mPic2ImageView.setOnClickListener(this);
        mPic3ImageView.setOnClickListener(this);
        mSureButton.setOnClickListener(mHandlerClickListener);
        mOkButton.setOnClickListener(mHandlerClickListener);
        mUpButton.setOnClickListener(mHandlerClickListener);
        try {
            // If the extra is missing, the JSONObject constructor throws. The catch below then
            // skips every remaining line, and the views keep their layout values.
            mJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            mMacTextView.setText(mJson.optString("phoneholdermac").toUpperCase());
            mApplyNameTextView.setText(mJson.optString("contactname"));
            // optLong gives 0 when the key is absent. DateFormat.format(Object) reads a Long as
            // milliseconds since the epoch, so 0 shows the epoch start in the device time zone.
            mApplyTimeTextView.setText(mFormat.format(mJson.optLong("declaretime")));
            mReasonTextView.setText(mJson.optString("description"));
            mFaultId = mJson.optString("faultid");
            // Integer.valueOf throws NumberFormatException on an empty or non-numeric status. That
            // jumps to the catch, leaves mFaultStatu at 0 and skips the serial number below.
            int type = Integer.valueOf(mJson.optString("status"));
            mFaultStatu = type;
            // Example: status 4 makes the bar visible, hides the sure button, shows the pair and
            // gives the up button its normal background. Status 8 shows the same pair with the
            // grey background. Any other status hides the bar.
            if (type == 1 || type == 4 || type == 8) {
                mBottomRelativeLayout.setVisibility(View.VISIBLE);
                if (type == 1) {
                    //已申报(确认修理)
                    mSureButton.setVisibility(View.VISIBLE);
                    mBottomLinearLayout.setVisibility(View.GONE);
                }else{
                    mSureButton.setVisibility(View.GONE);
                    mBottomLinearLayout.setVisibility(View.VISIBLE);
                    if(type==4){
                        //确认(投放小魔夹)
                        mUpButton.setBackgroundResource(R.drawable.ic_handler_fault_button_right_bg);
                    }else if(type==8){
                        //返回现场中(灰色)
                        mUpButton.setBackgroundResource(R.drawable.ic_handler_fault_button_right_un_bg);
                    }
                }
            }else{
                mBottomRelativeLayout.setVisibility(View.GONE);
            }
            // Maps status codes 1 to 11 to their labels. Any other value leaves the label as the
            // layout set it. getFaultDetails repeats this table, so change both together.
            switch (type) {
                case 1:
                    mStatusTextView.setText("已申报");
                    break;
                case 2:
                    mStatusTextView.setText("已取消");
                    break;
                case 3:
                    mStatusTextView.setText("已核实");
                    break;
                case 4:
                    mStatusTextView.setText("已确认");
                    break;
                case 5:
                    mStatusTextView.setText("现场维修中");
                    break;
                case 6:
                    mStatusTextView.setText("返厂中");
                    break;
                case 7:
                    mStatusTextView.setText("工厂维修中");
                    break;
                case 8:
                    mStatusTextView.setText("返回现场中");
                    break;
                case 9:
                    mStatusTextView.setText("开始投放中");
                    break;
                case 10:
                    mStatusTextView.setText("已投放");
                    break;
                case 11:
                    mStatusTextView.setText("已完结");
                    break;
            }
            // Set last, so any earlier exception leaves the serial number blank.
            mSnTextView.setText(mJson.optString("phoneholdersn"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The stored user info is parsed as a JSON array whose type field picks the role. If
            // getUserType returns null, equalsIgnoreCase throws, the catch swallows it and
            // mIsRepair stays false.
            mUserArray = new JSONArray(User.get(this).getUserInfo());
            if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)) {
                mStatusRelativeLayout.setVisibility(View.GONE);
                mIsRepair = false;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)) {
                mStatusRelativeLayout.setVisibility(View.GONE);
                mIsRepair = false;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD)
                    || UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)
                    || UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_FIELDREPAIRMAN)
                    || UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_FTYREPAIRMAN)) {
                // Repair roles see the status row and a different toolbar title, and they may use
                // the bottom actions.
                mStatusRelativeLayout.setVisibility(View.VISIBLE);
                setToolBarTitle("故障详情");
                mIsRepair = true;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_PARTNER)) {
                mStatusRelativeLayout.setVisibility(View.GONE);
                mIsRepair = false;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_TESTER)) {
                mStatusRelativeLayout.setVisibility(View.GONE);
                mIsRepair = false;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_DISPATCHER)) {
                mStatusRelativeLayout.setVisibility(View.GONE);
                mIsRepair = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Final guard: users outside the repair roles never see the bottom bar, even when the
        // status is 1, 4 or 8.
        if (!mIsRepair) {
            mBottomRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on first show and again on every return to this screen. After the confirmation or
     * return-info screens close, the status and buttons are redrawn from the server.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getFaultDetails(mFaultId);
    }

    /**
     * Handles the three action buttons. It reads mFaultStatu at click time, so it acts on the
     * status from the latest refresh rather than the intent's.
     */
    private View.OnClickListener mHandlerClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.okButton:
                    //确认修理
                    showDialog("确认修理");
                    // Status 4 sends the repair request, which on success chains into the put-out
                    // request. Status 8 skips straight to the put-out request.
                    if(mFaultStatu==4){
                        repairOrderFaultXMJ(mFaultId);
                    }else if(mFaultStatu==8){
                        outOrderFaultXMJ(mFaultId);
                    }
                    break;
                case R.id.upButton:
                    // Acts only at status 4. At status 8 the button has the grey background and a
                    // click does nothing.
                    if(mFaultStatu==4){
                        //跳转填写返回信息界面
                        Intent intent=new Intent(FaultHandlerDetailsActivity.this,FaultHandlerReturnActivity.class);
                        intent.putExtra("com.dortevex.EXTRA_ORDER_INFO",mJson.toString());
                        startActivity(intent);
                    }

                    break;
                case R.id.sureButton:
                    //确认信息,跳转填写
                    Intent intent=new Intent(FaultHandlerDetailsActivity.this,FaultOrderSureActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_ORDER_INFO",mJson.toString());
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Builds the enlarge intent first and starts it only when the tapped slot already has a URL
     * from the server.
     */
    @Override
    public void onClick(View view) {
        Intent intent=new Intent(this,FaultImageEnlargeActivity.class);
        boolean isOpen=false;
        switch (view.getId()){
            case R.id.pic1ImageView:
                if(mImageUrl1!=null){
                    intent.putExtra("com.dortevex.EXTRA_NAME",mImageUrl1);
                    isOpen=true;
                }
                break;
            case R.id.pic2ImageView:
                if(mImageUrl2!=null){
                    intent.putExtra("com.dortevex.EXTRA_NAME",mImageUrl2);
                    isOpen=true;
                }
                break;
            case R.id.pic3ImageView:
                if(mImageUrl3!=null){
                    intent.putExtra("com.dortevex.EXTRA_NAME",mImageUrl3);
                    isOpen=true;
                }
                break;
        }
        if(isOpen){
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open progress dialog so it is not left attached to the destroyed window.
        disDialog();
    }

    private MyProgressDialog mMyProgressDialog;

    /**
     * Replaces the stored reference with a freshly shown dialog, so setDialogMsg, setDialogImage
     * and disDialog act on the newest one.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog
                .setMessage(msg);
    }

    /**
     * Does nothing when no dialog has been shown yet.
     */
    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog
                    .setMessage(msg);
        }
    }

    /**
     * dra is a drawable resource id. The message runnable is switched off first, then the icon is
     * set on the current dialog.
     */
    private void setDialogImage(int dra) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog
                    .setMessageRunnable(false);
            mMyProgressDialog.setIcon(dra);
        }
    }

    private void delayedDisDialog() {
        // Dismisses the dialog 1000 ms later on the main-thread handler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    private void disDialog() {
        // Any exception from dismiss is caught and printed, so closing a dialog whose window is
        // already gone does not crash the screen.
        try {
            if (mMyProgressDialog != null)
                mMyProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void loadImage1(String url){
        // The URL is stored before display, so a later tap opens the same image the slot shows.
        mImageUrl1=url;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this,url,mPic1ImageView);
    }

    private void loadImage2(String url){
        mImageUrl2=url;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this,url,mPic2ImageView);
    }

    private void loadImage3(String url){
        mImageUrl3=url;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this,url,mPic3ImageView);
    }

    /**
     * Refreshes the record for faultId using the saved user token and redraws pictures, status and
     * buttons. Unlike onCreate, it folds the role check into the bar condition, since no later
     * guard runs after it.
     */
    private void getFaultDetails(String faultId){
        Map<String,String> params=new HashMap<>();
        params.put("faultid",faultId);
        params.put("token",User.get(this).getUserToken());
        // OkHttp calls these callbacks on a worker thread, so the body is read and parsed there
        // and views are touched only inside runOnUiThread.
        ServiceApi.getOrderFaultDetails(params,new Callback(){

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String result=response.body().string();
                    JSONObject jsonObject=new JSONObject(result);
                    // If the reply has no record object, obj is null. The next line then throws
                    // into the catch and the whole refresh is dropped.
                    final JSONObject obj=jsonObject.optJSONObject("record");
                    final JSONArray array=obj.optJSONArray("transferfaultpics");
                    // Parsed before posting to the UI thread, so a non-numeric status also drops
                    // the picture update.
                    final int type = Integer.valueOf(obj.optString("status"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each entry's picnum picks a slot from 1 to 3; other numbers are
                            // ignored, and a repeated number lets the later entry win. Example: a
                            // single entry with picnum 2 shows only the second picture. The first
                            // and third URLs stay null, and tapping those slots does nothing.
                            if(array!=null&&array.length()>0){
                                for(int i=0;i<array.length();i++){
                                    JSONObject object=array.optJSONObject(i);
                                    int num=object.optInt("picnum");
                                    if(num==1){
                                        mPic1ImageView.setVisibility(View.VISIBLE);
                                        loadImage1(object.optString("picurl"));
                                    }
                                    if(num==2){
                                        mPic2ImageView.setVisibility(View.VISIBLE);
                                        loadImage2(object.optString("picurl"));
                                    }
                                    if(num==3){
                                        mPic3ImageView.setVisibility(View.VISIBLE);
                                        loadImage3(object.optString("picurl"));
                                    }
                                }
                            }
                            // Stored before the buttons change, so the next click uses this
                            // status.
                            mFaultStatu=type;
                            // Example: a factory repairman with status 8 gets the pair with the
                            // grey up button. An investor with the same status gets no bar.
                            if (mIsRepair && (type == 1 || type == 4 || type == 8)) {
                                mBottomRelativeLayout.setVisibility(View.VISIBLE);
                                if (type == 1) {
                                    //已申报(确认修理)
                                    mSureButton.setVisibility(View.VISIBLE);
                                    mBottomLinearLayout.setVisibility(View.GONE);
                                }else{
                                    mSureButton.setVisibility(View.GONE);
                                    mBottomLinearLayout.setVisibility(View.VISIBLE);
                                    if(type==4){
                                        //确认(投放小魔夹)
                                        mUpButton.setBackgroundResource(R.drawable.ic_handler_fault_button_right_bg);
                                    }else if(type==8){
                                        //返回现场中(灰色)
                                        mUpButton.setBackgroundResource(R.drawable.ic_handler_fault_button_right_un_bg);
                                    }
                                }
                            }else{
                                mBottomRelativeLayout.setVisibility(View.GONE);
                            }
                            // Same label table as onCreate.
                            switch (type) {
                                case 1:
                                    mStatusTextView.setText("已申报");
                                    break;
                                case 2:
                                    mStatusTextView.setText("已取消");
                                    break;
                                case 3:
                                    mStatusTextView.setText("已核实");
                                    break;
                                case 4:
                                    mStatusTextView.setText("已确认");
                                    break;
                                case 5:
                                    mStatusTextView.setText("现场维修中");
                                    break;
                                case 6:
                                    mStatusTextView.setText("返厂中");
                                    break;
                                case 7:
                                    mStatusTextView.setText("工厂维修中");
                                    break;
                                case 8:
                                    mStatusTextView.setText("返回现场中");
                                    break;
                                case 9:
                                    mStatusTextView.setText("开始投放中");
                                    break;
                                case 10:
                                    mStatusTextView.setText("已投放");
                                    break;
                                case 11:
                                    mStatusTextView.setText("已完结");
                                    break;

                            }

                        }
                    });
                }catch (Exception e){
                    // Parse or view-building errors are only printed; the screen keeps its
                    // previous values.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 撤销申报
     */
    private void revokeFault(String faultId){
        // Sends the cancel request for faultId with the user token. Code 200 in the reply shows a
        // success toast and closes the screen; any other code shows the server's message.
        // disDialog is null-safe, so this works whether or not a dialog is open.
        Map<String,String> params=new HashMap<>();
        params.put("faultid",faultId);
        params.put("token",User.get(this).getUserToken());
        ServiceApi.revokeOrderFault(params,new Callback(){

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed before the toast, on the UI thread, because this callback runs
                        // on an OkHttp worker thread.
                        disDialog();
                        Toast.makeText(getApplication(),R.string.fault_history_revoke_network,Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String result=response.body().string();
                    final JSONObject json=new JSONObject(result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if(json.optInt("code")==200){
                                Toast.makeText(getApplication(),R.string.fault_history_revoke_success,Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }
                            Toast.makeText(getApplication(),json.optString("message"),Toast.LENGTH_SHORT).show();
                        }
                    });
                }catch (Exception e){
                    // A body that is not JSON lands here, and the user gets the parse-error toast.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),R.string.fault_history_revoke_analysis,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 确认修理,成功后投放小魔夹
     */
    private void repairOrderFaultXMJ(final String faultId){
        // faultId is final so the inner callback can pass it on to outOrderFaultXMJ. The current
        // user's id is sent as the field repairman.
        Map<String,String> params=new HashMap<>();
        params.put("faultid",faultId);
        params.put("fieldrepairmanuserid",User.get(this).getUserId());
        params.put("token",User.get(this).getUserToken());
        ServiceApi.repairOrderFaultXMJ(params,new Callback(){

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(),"操作失败1，请检查网络是否正常",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String result=response.body().string();
                    final JSONObject json=new JSONObject(result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success the dialog stays open with a new message and the put-out
                            // request follows, which later dismisses it. Any other code ends the
                            // chain here: the dialog closes and the server's message is shown.
                            if(json.optInt("code")==200){
                                setDialogMsg("投放小魔夹中");
                                outOrderFaultXMJ(faultId);
                                return;
                            }
                            disDialog();
                            Toast.makeText(getApplication(),json.optString("message"),Toast.LENGTH_SHORT).show();
                        }
                    });
                }catch (Exception e){
                    // A body that is not JSON ends the chain and closes the dialog.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),"解析异常1，请重试",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 投放小魔夹
     */
    private void outOrderFaultXMJ(String faultId){
        // Last step of the chain, or the only step at status 8. It sends the same three parameters
        // as the repair request, always dismisses the dialog, and closes the screen on code 200.
        Map<String,String> params=new HashMap<>();
        params.put("faultid",faultId);
        params.put("fieldrepairmanuserid",User.get(this).getUserId());
        params.put("token",User.get(this).getUserToken());
        ServiceApi.outOrderFaultXMJ(params,new Callback(){

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(),"操作失败2，请检查网络是否正常",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String result=response.body().string();
                    final JSONObject json=new JSONObject(result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissed before checking the code, so every path through this reply
                            // closes the dialog.
                            disDialog();
                            if(json.optInt("code")==200){
                                Toast.makeText(getApplication(),"投放成功",Toast.LENGTH_SHORT).show();
                                // Closing returns to the previous screen; no refresh is needed
                                // here.
                                finish();
                                return;
                            }
                            Toast.makeText(getApplication(),json.optString("message"),Toast.LENGTH_SHORT).show();
                        }
                    });
                }catch (Exception e){
                    // A body that is not JSON shows the parse-error toast after the dialog closes.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),"解析异常2，请重试",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
