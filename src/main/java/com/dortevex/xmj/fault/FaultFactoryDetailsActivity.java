/*
 * Shows one fault record for factory-side handling. onCreate fills the text fields and the bottom
 * bar from the JSON string passed under the com.dortevex.EXTRA_ORDER_INFO extra, and every
 * onResume fetches the same fault id from the server and repaints the pictures, status label and
 * bottom bar from the reply. The numeric status drives the bottom bar: 6 offers a confirm button
 * that posts the factory confirmation and then fetches the details again, while 7 shows the panel
 * whose entries forward the original JSON to the test and return screens. The stored user type
 * decides whether the status row is visible.
 */
package com.dortevex.xmj.fault;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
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

/*
 * !macTextView 讯美加设备mac地址
 * !snTextView SN码
 * !applyNameTextView 申请人
 * !applyTimeTextView 申请时间
 * !applyCityTextView 申请城市
 * !statusTextView 状态
 * !reasonTextView 原因
 * !pic1ImageView 图片1
 * !pic2ImageView 图片2
 * !pic3ImageView 图片3
 * */
public class FaultFactoryDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Views are looked up once in onCreate; the text views are first filled from the intent JSON,
     * while the image views are filled only from the server reply.
     */
    private TextView mMacTextView;
    private TextView mSnTextView;
    private TextView mApplyNameTextView;
    private TextView mApplyTimeTextView;
    private TextView mApplyCityTextView;
    private TextView mStatusTextView;
    private TextView mReasonTextView;
    private ImageView mPic1ImageView;
    private ImageView mPic2ImageView;
    private ImageView mPic3ImageView;

    /**
     * URLs of the three fault pictures; each stays null until loadImage1, loadImage2 or loadImage3
     * stores it from the server reply, and onClick opens the enlarged view only when the matching
     * one is non-null.
     */
    private String mImageUrl1;
    private String mImageUrl2;
    private String mImageUrl3;

    /**
     * Bottom action area: the outer layout shows only for status 6 or 7, the confirm button inside
     * it only for 6, and the linear panel only for 7.
     */
    private RelativeLayout mBottomRelativeLayout;
    private RelativeLayout mOkButton;
    private LinearLayout mBottomLinearLayout;
    private RelativeLayout mTestXMJRelativeLayout;
    private RelativeLayout mUpButton;

    /**
     * Holds only the most recently shown progress dialog; showDialog replaces the reference and
     * disDialog dismisses just this one.
     */
    private MyProgressDialog mMyProgressDialog;

    private RelativeLayout mStatusRelativeLayout;

    /**
     * Order JSON as received from the intent; it is assigned only in onCreate, so the test and
     * return screens get the fields passed in, not those of the latest server reply.
     */
    private JSONObject mJson;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Fault id read from the intent JSON; onResume and the confirm button both send it to the
     * server.
     */
    private String mFaultId;

    /**
     * Current status code: seeded from the intent, overwritten by each successfully parsed details
     * reply, and checked again before the return screen opens.
     */
    private int mFaultStatu;

    private JSONArray mUserArray;
    /**
     * Set to true only for the landlord and repairman user types; stays false when the user type
     * matches none of the checked types.
     */
    private boolean mIsRepair;

    /**
     * Formats declaretime as a millisecond timestamp in the device's default time zone; a missing
     * field gives 0, shown as the epoch start, e.g. 1970-01-01 08:00:00 at UTC+8.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Repair-side users get a different title later in onCreate, in the user-type block.
        setToolBarTitle(R.string.fault_details_title);
        setContentView(R.layout.activity_fault_factory_details);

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
        mOkButton = (RelativeLayout) findViewById(R.id.okButton);
        mBottomLinearLayout = (LinearLayout) findViewById(R.id.bottomLinearLayout);
        mTestXMJRelativeLayout = (RelativeLayout) findViewById(R.id.testXMJRelativeLayout);
        mUpButton = (RelativeLayout) findViewById(R.id.upButton);

        // Picture taps go to this activity's onClick, while the three action buttons share
        // mHandlerClickListener.
        mPic1ImageView.setOnClickListener(this);
        mPic2ImageView.setOnClickListener(this);
        mPic3ImageView.setOnClickListener(this);

        mOkButton.setOnClickListener(mHandlerClickListener);
        mUpButton.setOnClickListener(mHandlerClickListener);
        mTestXMJRelativeLayout.setOnClickListener(mHandlerClickListener);
        // Any exception in this block jumps to the catch, leaving every field after the failing
        // step unset; the server reply later fills the status and pictures but never the MAC,
        // name, time, reason or SN.
        try {
            mJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            mMacTextView.setText(mJson.optString("phoneholdermac").toUpperCase());
            mApplyNameTextView.setText(mJson.optString("contactname"));
            mApplyTimeTextView.setText(mFormat.format(Long.valueOf(mJson.optLong("declaretime"))));
            mReasonTextView.setText(mJson.optString("description"));
            mFaultId = mJson.optString("faultid");
            // The status arrives as a string, e.g. "6" becomes 6; an empty or non-numeric value
            // makes Integer.valueOf throw, so the bottom bar, label and SN are skipped.
            mFaultStatu = Integer.valueOf(mJson.optString("status"));

            // Example: status 6 shows the outer bar with only the confirm button, 7 shows it with
            // only the linear panel, and 5 or 8 hides the whole bar; the reply handler repeats
            // this rule, so both copies must stay in step.
            if (mFaultStatu == 6 || mFaultStatu == 7) {
                mBottomRelativeLayout.setVisibility(View.VISIBLE);
                if (mFaultStatu == 6) {
                    mOkButton.setVisibility(View.VISIBLE);
                    mBottomLinearLayout.setVisibility(View.GONE);
                } else if (mFaultStatu == 7){
                    mOkButton.setVisibility(View.GONE);
                    mBottomLinearLayout.setVisibility(View.VISIBLE);
                } else {
                    mOkButton.setVisibility(View.GONE);
                    mBottomLinearLayout.setVisibility(View.GONE);
                }
            } else
                mBottomRelativeLayout.setVisibility(View.GONE);


            // Maps codes 1 to 11 to their labels; any other code leaves the status text view as
            // the layout set it.
            switch (mFaultStatu) {
                case 1: {
                    mStatusTextView.setText("已申报");
                    break;
                }
                case 2: {
                    mStatusTextView.setText("已取消");
                    break;
                }
                case 3: {
                    mStatusTextView.setText("已核实");
                    break;
                }
                case 4: {
                    mStatusTextView.setText("已确认");
                    break;
                }
                case 5: {
                    mStatusTextView.setText("现场维修中");
                    break;
                }
                case 6: {
                    mStatusTextView.setText("返厂中");
                    break;
                }
                case 7: {
                    mStatusTextView.setText("工厂维修中");
                    break;
                }
                case 8: {
                    mStatusTextView.setText("返回现场中");
                    break;
                }
                case 9: {
                    mStatusTextView.setText("开始投放中");
                    break;
                }
                case 10: {
                    mStatusTextView.setText("已投放");
                    break;
                }
                case 11: {
                    mStatusTextView.setText("已完结");
                    break;
                }
                default: {
                    break;
                }
            }
            // The SN is filled only here, from the intent JSON; the server reply does not update
            // it.
            mSnTextView.setText(mJson.optString("phoneholdersn"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Role checks read the stored user info JSON; when no listed type matches, the status row
        // keeps its layout visibility and mIsRepair stays false.
        try {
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
                    || UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_FTYREPAIRMAN)){
                // Only these repair-side types see the status row and get the fault details title.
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
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first start and again each time the activity returns to the
        // foreground, so the screen is repainted from the server every time.
        getFaultDetails(mFaultId);
    }

    @Override
    public void onClick(View view) {
        // The intent is built on every tap but started only when the tapped picture already has a
        // URL; before the details reply arrives all three are null, so taps do nothing.
        final Intent intent = new Intent(this, FaultImageEnlargeActivity.class);
        int num = 0;
        switch (view.getId()) {
            case R.id.pic1ImageView: {
                if (mImageUrl1 != null) {
                    intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl1);
                    num = 1;
                }

                break;
            }
            case R.id.pic2ImageView: {
                if (mImageUrl2 != null) {
                    intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl2);
                    num = 1;
                }

                break;
            }
            case R.id.pic3ImageView: {
                if (mImageUrl3 != null) {
                    intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl3);
                    num = 1;
                }
                break;
            }
            default:break;
        }
        if (num == 1)
            startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that may still be open when the activity goes away, e.g. while a
        // confirm request is still in flight.
        disDialog();
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);

    }

    /**
     * 显示对话框
     *
     * @param messages
     */
    private void showDialog(String messages) {
        // A dialog already showing is not dismissed here; once its reference is replaced,
        // disDialog can no longer reach it.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(messages);
    }

    /**
     * 设置对话框文字
     *
     * @param s
     */
    private void setDialogMsg(String s) {
        // The null check lets this run before any dialog has been shown.
        if (null != mMyProgressDialog) {
            mMyProgressDialog.setMessage(s);
        }
    }

    /**
     * 设置对话框文字图标
     *
     * @param pic
     */
    private void setDialogImage(int pic) {
        if (null != mMyProgressDialog) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(pic);
        }
    }

    private void delayedDisDialog() {
        // Keeps the dialog up for 1000 ms before dismissing it, with the dismissal running on the
        // UI thread through mHandler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    private void disDialog() {
        // Dismissal errors are caught and only logged, so the callback paths and onDestroy can all
        // call this whatever state the dialog is in.
        try {
            if (null != mMyProgressDialog) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载故障图片
     */
    private void loadImage1(String url) {
        // The URL is stored before loading starts, so a tap can open the enlarged view even while
        // the image is still being fetched.
        mImageUrl1 = url;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, url, mPic1ImageView);
    }

    /**
     * 加载故障图片
     */
    private void loadImage2(String url) {
        mImageUrl2 = url;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, url, mPic2ImageView);
    }

    /**
     * 加载故障图片
     */
    private void loadImage3(String url) {
        mImageUrl3 = url;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, url, mPic3ImageView);
    }

    /**
     * 获取故障详细信息
     *
     * @param faultid 故障id
     */
    private void getFaultDetails(String faultid) {
        // The request carries the fault id and the current user token; a failed request is
        // ignored, leaving the screen as it was last drawn.
        Map<String, String> params = new HashMap<>();
        params.put("faultid", faultid);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getOrderFaultDetails(params, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Parsing runs on the callback thread; a missing record or a non-numeric
                    // status throws here and is only logged, so nothing on screen changes.
                    JSONObject json = new JSONObject(response.body().string());
                    final JSONObject record = json.optJSONObject("record");
                    final JSONArray array = record.optJSONArray("transferfaultpics");
                    final int status = Integer.valueOf(record.optString("status"));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each picture entry is routed by picnum: 1, 2 and 3 fill and reveal
                            // the matching slot, any other number is skipped, and a repeated
                            // number overwrites the earlier URL; e.g. entries with picnum 2 and 5
                            // show only the second picture.
                            if (null != array && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject json = array.optJSONObject(i);
                                    int picNum = json.optInt("picnum");
                                    if (picNum == 1) {
                                        mPic1ImageView.setVisibility(View.VISIBLE);
                                        loadImage1(json.optString("picurl"));
                                    }
                                    if (picNum == 2) {
                                        mPic2ImageView.setVisibility(View.VISIBLE);
                                        loadImage2(json.optString("picurl"));
                                    }
                                    if (picNum == 3) {
                                        mPic3ImageView.setVisibility(View.VISIBLE);
                                        loadImage3(json.optString("picurl"));
                                    }
                                }
                            }
                            // The server status replaces the intent one, so the return button's
                            // guard in mHandlerClickListener checks the latest known value.
                            mFaultStatu = status;
                            if (mFaultStatu == 6 || mFaultStatu == 7) {
                                mBottomRelativeLayout.setVisibility(View.VISIBLE);
                                if (mFaultStatu == 6) {
                                    mOkButton.setVisibility(View.VISIBLE);
                                    mBottomLinearLayout.setVisibility(View.GONE);
                                } else if (mFaultStatu == 7){
                                    mOkButton.setVisibility(View.GONE);
                                    mBottomLinearLayout.setVisibility(View.VISIBLE);
                                } else {
                                    mOkButton.setVisibility(View.GONE);
                                    mBottomLinearLayout.setVisibility(View.GONE);
                                }
                            } else
                                mBottomRelativeLayout.setVisibility(View.GONE);

                            // Same labels as in onCreate; a code outside 1 to 11 keeps the
                            // previous label.
                            switch (status) {
                                case 1: {
                                    mStatusTextView.setText("已申报");
                                    break;
                                }
                                case 2: {
                                    mStatusTextView.setText("已取消");
                                    break;
                                }
                                case 3: {
                                    mStatusTextView.setText("已核实");
                                    break;
                                }
                                case 4: {
                                    mStatusTextView.setText("已确认");
                                    break;
                                }
                                case 5: {
                                    mStatusTextView.setText("现场维修中");
                                    break;
                                }
                                case 6: {
                                    mStatusTextView.setText("返厂中");
                                    break;
                                }
                                case 7: {
                                    mStatusTextView.setText("工厂维修中");
                                    break;
                                }
                                case 8: {
                                    mStatusTextView.setText("返回现场中");
                                    break;
                                }
                                case 9: {
                                    mStatusTextView.setText("开始投放中");
                                    break;
                                }
                                case 10: {
                                    mStatusTextView.setText("已投放");
                                    break;
                                }
                                case 11: {
                                    mStatusTextView.setText("已完结");
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 工厂确认修理
     *
     * @param faultid
     */
    private void repairOrderFaultXMJ(final String faultid) {
        // Sends the fault id, the current user's id as the factory repairman, and the user token.
        Map<String, String> params = new HashMap<>();
        params.put("faultid", faultid);
        params.put("factoryrepairmanuserid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());
        ServiceApi.factorySureOrderFault(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls these methods off the main thread, so the dialog dismissal and the
                // toast are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "操作失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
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
                            // Only code 200 counts as success; it re-fetches the details so the
                            // new status redraws the bottom bar, while any other code shows the
                            // server's message.
                            if (json.optInt("code") == 200) {
                                disDialog();
                                Toast.makeText(getApplication(), "确认成功", Toast.LENGTH_SHORT).show();
                                getFaultDetails(faultid);
                            } else {
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // A body that is not valid JSON ends here; the dialog is still dismissed, so
                    // every outcome path closes the dialog that the confirm button opened.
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
     * 底部按钮点击事件
     */
    private View.OnClickListener mHandlerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Handles the three bottom actions by view id; the picture taps go to the activity's
            // own onClick instead.
            switch (v.getId()) {
                case R.id.testXMJRelativeLayout: {
                    // Passes the original intent JSON on unchanged; unlike the return action, this
                    // one makes no status check.
                    Intent intent = new Intent(FaultFactoryDetailsActivity.this, FaultFactoryTestXmjActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", mJson.toString());
                    startActivity(intent);
                    break;
                }
                case R.id.okButton: {
                    // The dialog opened here stays up until repairOrderFaultXMJ reports success,
                    // failure or a parse error.
                    showDialog("确认修理");
                    repairOrderFaultXMJ(mFaultId);
                    break;
                }
                case R.id.upButton: {
                    // The return screen opens only while the latest known status is 7; e.g. once a
                    // reply moves the status to 8, a tap is ignored.
                    if (mFaultStatu != 7) {
                        return;
                    }
                    Intent intent = new Intent(FaultFactoryDetailsActivity.this, FaultFactoryReturnActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", mJson.toString());
                    startActivity(intent);
                    break;
                }
                default:break;
            }
        }
    };

}
