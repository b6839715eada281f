/*
 * Collects an offline investment order on one form screen and posts it to the server. initView
 * binds the views and wires several listeners: one shared click handler for the +/- buttons, the
 * field rows and the submit row; five two-option listeners that each set an int selector and swap
 * check icons; and a text watcher that keeps the displayed total equal to quantity times
 * mUnitPrice. Pressing the submit row validates quantity, share and price, copies the text fields
 * into fields, shows a progress dialog and calls addInvestorOrderOnOffline, which maps the
 * selectors to request parameters. The server reply is handled on the UI thread, where the
 * progress dialog is closed and either a toast or a page-closing confirmation dialog is shown.
 */
package com.dortevex.xmj.factoryout;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

// 添加投资订单
public class FactoryOutAddInvestorOrderActivity extends BaseActivity implements View.OnClickListener{

    /**
     * View references are bound once in initView. Every listener and the submit path read them
     * directly, so none of them may be used before onCreate has run initView.
     */
    private RelativeLayout mReduceRelativeLayout;
    private EditText mNumEditTextView;
    private RelativeLayout mAddRelativeLayout;
    private EditText mUnitPriceEditText;
    private RelativeLayout mUnitPriceEditRelativeLayout;
    private EditText mShareEditText;
    private RelativeLayout mShareEditRelativeLayout;
    private LinearLayout mDeviceXMJLinearLayout;
    private ImageView mDeviceXMJImageView;
    private LinearLayout mDeviceUmbrellaLinearLayout;
    private ImageView mDeviceUmbrellaImageView;
    private LinearLayout mUserLinearLayout;
    private ImageView mUserImageView;
    private LinearLayout mPlatformLinearLayout;
    private ImageView mPlatformImageView;


    private LinearLayout mUserPutLinearLayout;
    private ImageView mUserPutImageView;
    private LinearLayout mPlatformPutLinearLayout;
    private ImageView mPlatformPutImageView;

    private LinearLayout mNormalOrderLinearLayout;
    private ImageView mNormalOrderImageView;
    private LinearLayout mTestOrderLinearLayout;
    private ImageView mTestOrderImageView;

    /**
     * mFreeRelativeLayout holds the free/not-free choice and is hidden together with the investor
     * section when the platform investor type is chosen.
     */
    private RelativeLayout mFreeRelativeLayout;
    private LinearLayout mIsFreeLinearLayout;
    private ImageView mIsFreeImageView;
    private LinearLayout mNoFreeLinearLayout;
    private ImageView mNoFreeImageView;

    private RelativeLayout mInvestorEditRelativeLayout;
    private EditText mInvestorEditText;
    private RelativeLayout mInvestorRelativeLayout;
    private RelativeLayout mNameEditRelativeLayout;
    private EditText mNameEditText;
    private RelativeLayout mNameRelativeLayout;

    private RelativeLayout mPhoneEditRelativeLayout;
    private EditText mPhoneEditTextView;
    private RelativeLayout mPhoneRelativeLayout;
    private RelativeLayout mAddressEditRelativeLayout;
    private EditText mAddressEditText;
    private RelativeLayout mAddressRelativeLayout;

    /**
     * Shows mTotalMoney. It is written by the watcher, the +/- buttons and the device-type
     * listener, never by the price field itself.
     */
    private TextView mTotalMonetTextView;
    private RelativeLayout mPayRelativeLayout;

    /**
     * Kept as fields so onDestroy can dismiss whichever dialogs are still open.
     */
    private MsgTipDialog mMsgTipDialog;
    private MyProgressDialog mMyProgressDialog;

    /**
     * Mapped at submit to articletype phoneholder for 1 and umbrella otherwise; switching it also
     * resets the unit price.
     */
    private int mDeviceTypeSelector=1;  //设备类型选择器  1,xmj  2,umbrella
    /**
     * Type 1 makes the request send investortype user plus freegift and any investoruserid; type 2
     * sends platform and omits both.
     */
    private int mUserTypeSelector=1;   //投资者类型  1用户 2 平台
    /**
     * Sent as launchmode SELF for 1 and PLATFORM otherwise, so the default 2 sends PLATFORM.
     */
    private int mOutTypeSelector=2;   //出货方式选择器      1用户投放  2平台发放
    /**
     * Inverted into fortest: 1 sends false, anything else sends true.
     */
    private int mOrderTypeSelector=1; //订单 1 正常订单  2 测试订单
    /**
     * Sent as freegift true for 1 and false otherwise, and only while the investor type is 1.
     */
    private int mIsFreeTypeSelector=2; //是否是免费得订单   1 是 2 不是
    /**
     * Starts at 0 and is changed by the watcher and the +/- buttons; submit rejects values at or
     * below 0.
     */
    private long mXmjNum;//设备数量
    /**
     * Starts at the type-1 device price so the price field filled by initView matches the default
     * selector. It is overwritten by the device-type choice, by the reduce button's floor case and
     * by the parse at submit.
     */
    private long mUnitPrice=204;   //单价
    /**
     * Display-only product of quantity and mUnitPrice; it is not sent to the server. The long
     * multiplication wraps without error on overflow.
     */
    private long mTotalMoney;  //总金额
    /**
     * Parsed from the share field only at submit; it stays 0 until a submit gets past the share
     * check.
     */
    private int mShare;   //分成比例
    /**
     * These four are filled by typed at submit and are null when their field is empty.
     */
    private String mInvestoruserid;
    private String mPhone;
    private String mName;
    private String mAddress;


    /**
     * initView must run after setContentView, because findViewById looks views up in the inflated
     * layout and would return null before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("线下下单");
        setContentView(R.layout.activity_factory_out_add_investor_order);
        initView();
    }


    /**
     * Binds views, writes the default price into the price field and attaches listeners. The total
     * text view is not written here, so it keeps its layout text until the quantity first changes.
     */
    private void initView(){
        mReduceRelativeLayout = (RelativeLayout) findViewById(R.id.reduceRelativeLayout);
        mNumEditTextView = (EditText) findViewById(R.id.numEditTextView);
        mAddRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);
        mUnitPriceEditText = (EditText) findViewById(R.id.unitPriceEditText);
        mUnitPriceEditRelativeLayout = (RelativeLayout) findViewById(R.id.unitPriceEditRelativeLayout);
        mShareEditText = (EditText) findViewById(R.id.shareEditText);
        mShareEditRelativeLayout = (RelativeLayout) findViewById(R.id.shareEditRelativeLayout);
        mDeviceXMJLinearLayout = (LinearLayout) findViewById(R.id.deviceXMJLinearLayout);
        mDeviceXMJImageView = (ImageView) findViewById(R.id.deviceXMJImageView);
        mDeviceUmbrellaLinearLayout = (LinearLayout) findViewById(R.id.deviceUmbrellaLinearLayout);
        mDeviceUmbrellaImageView = (ImageView) findViewById(R.id.deviceUmbrellaImageView);

        mUserLinearLayout = (LinearLayout) findViewById(R.id.userLinearLayout);
        mUserImageView = (ImageView) findViewById(R.id.userImageView);
        mPlatformLinearLayout = (LinearLayout) findViewById(R.id.platformLinearLayout);
        mPlatformImageView = (ImageView) findViewById(R.id.platformImageView);


        mUserPutLinearLayout = (LinearLayout) findViewById(R.id.userPutLinearLayout);
        mUserPutImageView = (ImageView) findViewById(R.id.userPutImageView);
        mPlatformPutLinearLayout = (LinearLayout) findViewById(R.id.platformPutLinearLayout);
        mPlatformPutImageView = (ImageView) findViewById(R.id.platformPutImageView);

        mNormalOrderLinearLayout = (LinearLayout) findViewById(R.id.normalOrderLinearLayout);
        mNormalOrderImageView = (ImageView) findViewById(R.id.normalOrderImageView);
        mTestOrderLinearLayout = (LinearLayout) findViewById(R.id.testOrderLinearLayout);
        mTestOrderImageView = (ImageView) findViewById(R.id.testOrderImageView);

        mFreeRelativeLayout = (RelativeLayout) findViewById(R.id.freeRelativeLayout);
        mIsFreeLinearLayout = (LinearLayout) findViewById(R.id.isFreeLinearLayout);
        mIsFreeImageView = (ImageView) findViewById(R.id.isFreeImageView);
        mNoFreeLinearLayout = (LinearLayout) findViewById(R.id.noFreeLinearLayout);
        mNoFreeImageView = (ImageView) findViewById(R.id.noFreeImageView);


        mInvestorRelativeLayout = (RelativeLayout) findViewById(R.id.investorRelativeLayout);
        mInvestorEditText = (EditText) findViewById(R.id.investorEditText);
        mInvestorEditRelativeLayout = (RelativeLayout) findViewById(R.id.investorEditRelativeLayout);
        mNameEditRelativeLayout = (RelativeLayout) findViewById(R.id.nameEditRelativeLayout);
        mNameEditText = (EditText) findViewById(R.id.nameEditText);
        mNameRelativeLayout = (RelativeLayout) findViewById(R.id.nameRelativeLayout);
        mPhoneRelativeLayout = (RelativeLayout) findViewById(R.id.phoneRelativeLayout);
        mPhoneEditTextView = (EditText) findViewById(R.id.phoneEditTextView);
        mPhoneEditRelativeLayout = (RelativeLayout) findViewById(R.id.phoneEditRelativeLayout);
        mAddressRelativeLayout = (RelativeLayout) findViewById(R.id.addressRelativeLayout);
        mAddressEditText = (EditText) findViewById(R.id.addressEditText);
        mAddressEditRelativeLayout = (RelativeLayout) findViewById(R.id.addressEditRelativeLayout);

        mTotalMonetTextView = (TextView) findViewById(R.id.totalMonetTextView);
        mPayRelativeLayout = (RelativeLayout) findViewById(R.id.payRelativeLayout);

        //初始化UI
        mUnitPriceEditText.setText(mUnitPrice+"");


        // Only the quantity field has a watcher. Typing into the price field therefore changes
        // neither mUnitPrice nor the total until submit parses it.
        mNumEditTextView.addTextChangedListener(mTextWatcher);
        mUnitPriceEditRelativeLayout.setOnClickListener(this);
        mShareEditRelativeLayout.setOnClickListener(this);
        mInvestorEditRelativeLayout.setOnClickListener(this);
        mNameRelativeLayout.setOnClickListener(this);
        mPhoneEditRelativeLayout.setOnClickListener(this);
        mAddressEditRelativeLayout.setOnClickListener(this);
        mPayRelativeLayout.setOnClickListener(this);
        mReduceRelativeLayout.setOnClickListener(this);
        mAddRelativeLayout.setOnClickListener(this);

        // Each pair of option rows shares one listener that clears both check icons and then
        // checks the tapped one, so after any tap exactly one of the pair shows as checked.
        mDeviceXMJLinearLayout.setOnClickListener(mDeviceTypeClick);
        mDeviceUmbrellaLinearLayout.setOnClickListener(mDeviceTypeClick);
        mUserLinearLayout.setOnClickListener(mUserTypeClick);
        mPlatformLinearLayout.setOnClickListener(mUserTypeClick);
        mUserPutLinearLayout.setOnClickListener(mOutTypeClick);
        mPlatformPutLinearLayout.setOnClickListener(mOutTypeClick);
        mNormalOrderLinearLayout.setOnClickListener(mOrderTypeClick);
        mTestOrderLinearLayout.setOnClickListener(mOrderTypeClick);
        mIsFreeLinearLayout.setOnClickListener(mIsFreeClick);
        mNoFreeLinearLayout.setOnClickListener(mIsFreeClick);

        // Shown to match the default investor type 1. The free-choice row's visibility is left to
        // the layout here.
        mInvestorRelativeLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Dismisses the progress and message dialogs after super.onDestroy; disDialog swallows any
     * exception from dismiss.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
        if (mMsgTipDialog != null) mMsgTipDialog.dismiss();
    }

    /**
     * Shared handler for the +/- buttons, the rows around each text field and the submit row. It
     * dispatches on the view id, which must match the view registered for it in initView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Reduce never lets quantity fall below 10. Above 10 it steps down by one; at or below
            // 10 it sets quantity to 10 and the unit price to 288. Example: quantity 5 at price
            // 204 becomes 10 × 288 = 2880. mDeviceTypeSelector is left as it was, so tapping the
            // already selected device type does not restore that type's price.
            case R.id.reduceRelativeLayout:
                if (mXmjNum>10){
                    mXmjNum--;
                    mTotalMoney = mXmjNum*mUnitPrice;
                    // Setting the quantity text also fires mTextWatcher, which reparses it and
                    // recomputes the same total.
                    mNumEditTextView.setText(""+mXmjNum);
                    mTotalMonetTextView.setText(""+mTotalMoney);
                }else {
                    mXmjNum=10;
                    mUnitPrice=288;
                    mUnitPriceEditText.setText(mUnitPrice+"");
                    mTotalMoney = mXmjNum*mUnitPrice;
                    mNumEditTextView.setText(""+mXmjNum);
                    mTotalMonetTextView.setText(""+mTotalMoney);
                }
                break;
            // Add has no upper bound. Example: quantity 3 at price 204 becomes 4 with total 816.
            case R.id.addRelativeLayout:
                try {
                    mXmjNum++;
                    mTotalMoney = mXmjNum*mUnitPrice;
                    mNumEditTextView.setText(""+mXmjNum);
                    mTotalMonetTextView.setText(""+mTotalMoney);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            // Each field row makes its EditText focusable, focuses it, moves the cursor past the
            // last character and asks the input method to show the keyboard. The same steps repeat
            // for the share, investor, name, phone and address rows.
            case R.id.unitPriceEditRelativeLayout: //单价输入框
                mUnitPriceEditText.setFocusable(true);
                mUnitPriceEditText.setFocusableInTouchMode(true);
                mUnitPriceEditText.requestFocus();
                // setSelection is skipped for an empty field; with text present it puts the cursor
                // at the end, so typing appends.
                if (mUnitPriceEditText.getText().length() > 0) {
                    mUnitPriceEditText.setSelection(mUnitPriceEditText.getText().length());
                }
                InputMethodManager unitPriceInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                unitPriceInputManager.showSoftInput(mUnitPriceEditText, 0);
                break;
            case R.id.shareEditRelativeLayout:  //分成输入框
                mShareEditText.setFocusable(true);
                mShareEditText.setFocusableInTouchMode(true);
                mShareEditText.requestFocus();
                if (mShareEditText.getText().length() > 0) {
                    mShareEditText.setSelection(mShareEditText.getText().length());
                }
                InputMethodManager shareInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                shareInputManager.showSoftInput(mShareEditText, 0);
                break;
            case R.id.investorEditRelativeLayout:  //投资者输入框
                mInvestorEditText.setFocusable(true);
                mInvestorEditText.setFocusableInTouchMode(true);
                mInvestorEditText.requestFocus();
                if (mInvestorEditText.getText().length() > 0) {
                    mInvestorEditText.setSelection(mInvestorEditText.getText().length());
                }
                InputMethodManager investorInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                investorInputManager.showSoftInput(mInvestorEditText, 0);
                break;
            // Matched against the outer name row, which is the view registered in initView,
            // whereas the other fields register their edit rows.
            case R.id.nameRelativeLayout:  //姓名输入框
                mNameEditText.setFocusable(true);
                mNameEditText.setFocusableInTouchMode(true);
                mNameEditText.requestFocus();
                if (mNameEditText.getText().length() > 0) {
                    mNameEditText.setSelection(mNameEditText.getText().length());
                }
                InputMethodManager nameInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                nameInputManager.showSoftInput(mNameEditText, 0);
                break;
            case R.id.phoneEditRelativeLayout:  //手机号输入框
                mPhoneEditTextView.setFocusable(true);
                mPhoneEditTextView.setFocusableInTouchMode(true);
                mPhoneEditTextView.requestFocus();
                if (mPhoneEditTextView.getText().length() > 0) {
                    mPhoneEditTextView.setSelection(mPhoneEditTextView.getText().length());
                }
                InputMethodManager phoneInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                phoneInputManager.showSoftInput(mPhoneEditTextView, 0);
                break;
            case R.id.addressEditRelativeLayout:  //地址输入框
                mAddressEditText.setFocusable(true);
                mAddressEditText.setFocusableInTouchMode(true);
                mAddressEditText.requestFocus();
                if (mAddressEditText.getText().length() > 0) {
                    mAddressEditText.setSelection(mAddressEditText.getText().length());
                }
                InputMethodManager addressInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                addressInputManager.showSoftInput(mAddressEditText, 0);
                break;
            // The checks run in this order. Each failure shows a toast and returns, so no progress
            // dialog opens and no request is sent.
            case R.id.payRelativeLayout:   //下单
                // mUnitPrice is negative here only if a previous submit parsed a negative price,
                // for example "-5", and stopped at the price check. That value then fails this
                // first check.
                if (mUnitPrice<0){
                    Toast.makeText(getApplication(),"请输入正确的金额",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Zero comes from an empty quantity field, which the watcher maps to 0.
                if (mXmjNum<=0){
                    Toast.makeText(getApplication(),"设备数量必须大于0",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The share must be a non-empty, positive whole number. The trimmed text is what
                // is parsed, so surrounding spaces are accepted; text that is not a whole number
                // counts as 0.
                if (TextUtils.isEmpty(mShareEditText.getText().toString().trim())){
                    Toast.makeText(getApplication(),"请输入分成比",Toast.LENGTH_SHORT).show();
                    return;
                }else {
                    try {
                        mShare = Integer.valueOf(mShareEditText.getText().toString().trim());
                    }catch (NumberFormatException e){
                        mShare = 0;
                    }
                    if (mShare<=0) {
                        Toast.makeText(getApplication(), "分成比必须大于0", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                String price = mUnitPriceEditText.getText().toString().trim();
                if (TextUtils.isEmpty(price)){
                    Toast.makeText(getApplication(),"请输入价格",Toast.LENGTH_SHORT).show();
                    return;
                }else {
                    // The unit price sent to the server is whatever the price field holds at
                    // submit time, where the device-type and reduce buttons put their price too.
                    try {
                        // A non-numeric or out-of-range price becomes 0 through the catch and then
                        // fails the positive check. For example "12.5" is rejected, because
                        // Long.valueOf accepts whole numbers only.
                        mUnitPrice = Long.valueOf(price);
                    }catch (NumberFormatException e){
                        mUnitPrice = 0;
                    }
                    if (mUnitPrice<=0) {
                        Toast.makeText(getApplication(), "请输入正确的价格", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // typed turns empty fields into null so addInvestorOrderOnOffline can omit them.
                // The mailing fields are read even when their rows are hidden by the platform
                // launch mode.
                mInvestoruserid = typed(mInvestorEditText);
                mPhone = typed(mPhoneEditTextView);
                mName = typed(mNameEditText);
                mAddress = typed(mAddressEditText);
                // The progress dialog opens before the request starts, and every callback path
                // calls disDialog to close it.
                showDialog("正在下单");
                addInvestorOrderOnOffline();
                break;

        }
    }


    /**
     * Keeps quantity and total in step with the quantity field on each edit. Empty text sets both
     * to 0. Text that Long.valueOf rejects, such as a lone minus sign or too many digits, throws
     * into the catch and leaves quantity and total as they were. Example: typing 25 with price 49
     * shows 1225.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                String num = s.toString();
                if (num!=null && num.length()!=0){
                    long xmjNum = Long.valueOf(num);
                    mXmjNum = xmjNum;
                    mTotalMoney = mXmjNum*mUnitPrice;
                    mTotalMonetTextView.setText(mTotalMoney+"");
                }else{
                    mXmjNum=0;
                    mTotalMoney = mXmjNum*mUnitPrice;
                    mTotalMonetTextView.setText(mTotalMoney+"");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Changes the price only when the type actually switches. Choosing umbrella sets 49 and
     * choosing the phone-holder type sets 204, overwriting any price typed into the field.
     * Example: 10 devices switched to umbrella show 490. Re-tapping the current type only redraws
     * its check icon.
     */
    private View.OnClickListener mDeviceTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDeviceXMJImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
            mDeviceUmbrellaImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
            switch (v.getId()){
                case R.id.deviceXMJLinearLayout:
                    mDeviceXMJImageView.setBackgroundResource(R.drawable.ic_pay_selector_check);
                    if (mDeviceTypeSelector!=1){
                        mDeviceTypeSelector=1;
                        //并修改单价
                        mUnitPrice = 204;
                        mUnitPriceEditText.setText(mUnitPrice+"");
                        mTotalMoney = mXmjNum*mUnitPrice;
                        mTotalMonetTextView.setText(mTotalMoney+"");
                    }

                    break;
                case R.id.deviceUmbrellaLinearLayout:
                    mDeviceUmbrellaImageView.setBackgroundResource(R.drawable.ic_pay_selector_check);
                    if (mDeviceTypeSelector!=2){
                        mDeviceTypeSelector=2;
                        //并修改单价
                        mUnitPrice = 49;
                        mUnitPriceEditText.setText(mUnitPrice+"");
                        mTotalMoney = mXmjNum*mUnitPrice;
                        mTotalMonetTextView.setText(mTotalMoney+"");
                    }
                    break;
            }
        }
    };
    /**
     * Choosing user shows both the investor row and the free-choice row; choosing platform hides
     * both. Text typed there stays in the fields, but the request sends freegift and
     * investoruserid only for type 1.
     */
    private View.OnClickListener mUserTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mUserImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
            mPlatformImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
            switch (v.getId()){
                case R.id.userLinearLayout:
                    mUserImageView.setBackgroundResource(R.drawable.ic_pay_selector_check);
                    mInvestorRelativeLayout.setVisibility(View.VISIBLE);
                    mFreeRelativeLayout.setVisibility(View.VISIBLE);
                    if (mUserTypeSelector!=1){
                        mUserTypeSelector=1;
                    }
                    break;
                case R.id.platformLinearLayout:
                    mPlatformImageView.setBackgroundResource(R.drawable.ic_pay_selector_check);
                    mInvestorRelativeLayout.setVisibility(View.GONE);
                    mFreeRelativeLayout.setVisibility(View.GONE);
                    if (mUserTypeSelector!=2){
                        mUserTypeSelector=2;

                    }
                    break;
            }
        }
    };
    /**
     * Shows the name, phone and address rows for user launch and hides them for platform launch.
     * The selector itself decides only launchmode.
     */
    private View.OnClickListener mOutTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mUserPutImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
            mPlatformPutImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
            switch (v.getId()){
                case R.id.userPutLinearLayout:
                    mUserPutImageView.setBackgroundResource(R.drawable.ic_pay_selector_check);
                    mNameRelativeLayout.setVisibility(View.VISIBLE);
                    mPhoneRelativeLayout.setVisibility(View.VISIBLE);
                    mAddressRelativeLayout.setVisibility(View.VISIBLE);
                    if (mOutTypeSelector!=1){
                        mOutTypeSelector=1;

                    }
                    break;
                case R.id.platformPutLinearLayout:
                    mPlatformPutImageView.setBackgroundResource(R.drawable.ic_pay_selector_check);
                    mNameRelativeLayout.setVisibility(View.GONE);
                    mPhoneRelativeLayout.setVisibility(View.GONE);
                    mAddressRelativeLayout.setVisibility(View.GONE);
                    if (mOutTypeSelector!=2){
                        mOutTypeSelector=2;

                    }
                    break;
            }
        }
    };
    /**
     * Sets only the order type, which becomes fortest in the request; no other state depends on
     * it.
     */
    private View.OnClickListener mOrderTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mNormalOrderImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
            mTestOrderImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
            switch (v.getId()){
                case R.id.normalOrderLinearLayout:
                    mNormalOrderImageView.setBackgroundResource(R.drawable.ic_pay_selector_check);
                    if (mOrderTypeSelector!=1){
                        mOrderTypeSelector=1;
                    }
                    break;
                case R.id.testOrderLinearLayout:
                    mTestOrderImageView.setBackgroundResource(R.drawable.ic_pay_selector_check);
                    if (mOrderTypeSelector!=2){
                        mOrderTypeSelector=2;
                    }
                    break;
            }
        }
    };
    /**
     * Sets only the free flag, which reaches the request only while the investor type is user.
     */
    private View.OnClickListener mIsFreeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mIsFreeImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
            mNoFreeImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
            switch (v.getId()){
                case R.id.isFreeLinearLayout:
                    mIsFreeImageView.setBackgroundResource(R.drawable.ic_pay_selector_check);
                    if (mIsFreeTypeSelector!=1){
                        mIsFreeTypeSelector=1;
                    }
                    break;
                case R.id.noFreeLinearLayout:
                    mNoFreeImageView.setBackgroundResource(R.drawable.ic_pay_selector_check);
                    if (mIsFreeTypeSelector!=2){
                        mIsFreeTypeSelector=2;
                    }
                    break;
            }
        }
    };

    /**
     * Stores the dialog in mMsgTipDialog so onDestroy can dismiss it. Either button dismisses the
     * dialog and then finishes the activity, and the right button's content text is ignored.
     */
    private void showMsgDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this, msg, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
                finish();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String contentText) {
                dialog.dismiss();
                finish();
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Creates and shows a new progress dialog and keeps it in mMyProgressDialog, the reference
     * that disDialog closes.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Does nothing when no progress dialog has been created yet.
     */
    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Puts an icon resource on the current progress dialog; it does nothing before showDialog has
     * run.
     */
    private void setDialogImage(int resId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
        }
    }

    /**
     * Dismisses the current progress dialog and prints any exception instead of rethrowing it, so
     * it can run from onDestroy and from the request callbacks without failing them. The reference
     * is kept, so a later call dismisses the same dialog again.
     */
    private void disDialog() {
        try{
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /** The trimmed text of a field, or null when it is empty. */
    private static String typed(EditText editText) {
        // Whitespace-only text also becomes null, because it is trimmed before the emptiness test.
        String text = editText.getText().toString().trim();
        return TextUtils.isEmpty(text) ? null : text;
    }

    //线下出货下单
    private void addInvestorOrderOnOffline() {
        // Builds the form body from the state captured at submit, so it must run only after the
        // pay checks have set mShare and mUnitPrice. Each two-way selector maps to one of two
        // fixed strings.
        Map<String,String> params = new HashMap<>();
        // The session token comes from the stored User for this context.
        params.put("token",User.get(this).getUserToken());
        params.put("fortest", mOrderTypeSelector==1?"false":"true");
        if (mUserTypeSelector==1)  params.put("freegift",mIsFreeTypeSelector==1?"true":"false");
        params.put("launchmode",mOutTypeSelector==1?"SELF":"PLATFORM");
        // Numbers are sent as decimal strings. Example: 12 devices at 204 with share 30 send
        // articlenum 12, singleamount 204 and investorproportion 30.
        params.put("articlenum",Long.toString(mXmjNum));
        params.put("articletype",mDeviceTypeSelector==1?"phoneholder":"umbrella");
        params.put("investmode","offline");
        params.put("investortype",mUserTypeSelector==1?"user":"platform");
        params.put("singleamount",Long.toString(mUnitPrice));
        params.put("investorproportion",Integer.toString(mShare));
        // Optional fields are added only when non-null, so the server receives no key at all
        // rather than an empty value. Like freegift, the investor goes only with investor type 1,
        // the type that shows its section.
        if (mUserTypeSelector==1 && mInvestoruserid!=null) params.put("investoruserid",mInvestoruserid);
        if (mPhone!=null) params.put("mailingnumber",mPhone);
        if (mName!=null) params.put("mailingcontact",mName);
        if (mAddress!=null) params.put("mailingaddress",mAddress);

        // Each branch of the callback posts its dialog and toast work through runOnUiThread.
        ServiceApi.creatOfflineInvestorOrder(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(),"网络异常",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    // Any reply is parsed as JSON whatever its HTTP status. A null body, or text
                    // that is not a JSON object, throws into the catch below.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // Success depends on the code field inside the JSON, not on the HTTP
                            // status. optInt gives 0 when code is missing, which counts as
                            // failure.
                            if (json.optInt("code")==200){
                                // Both buttons of this dialog close the page, so a successful
                                // order always ends the activity once the user confirms. A page
                                // already destroyed has no window left to show it in.
                                if (!isDestroyed()) showMsgDialog("投资订单下单成功");
                            }else {
                                // Any other code shows the server's message field in a toast and
                                // leaves the form open for another try.
                                Toast.makeText(getApplication(),json.optString("message"),Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }catch (Exception e){
                    // A parse failure prints the stack trace, then closes the dialog and shows a
                    // parse-error toast on the UI thread.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),"解析异常",Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }


}
