/*
 * Shows a bottom sheet for choosing one of three payment rows and reports the choice as an int: 0
 * for the balance row, 1 for the Alipay row and 2 for the WeChat row. The three booleans given to
 * the constructor decide which row's indicator image is visible when the sheet is built. Taps do
 * not move the indicators. Cancel goes to onLeftBtnClick, and closing the dialog is left to the
 * listener.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortevex.xmj.R;

public class SwitchPayTypeDialog extends Dialog implements View.OnClickListener {
    private RelativeLayout mBalanceRelativeLayout;
    private RelativeLayout mAlipayUserRelativeLayout;
    private RelativeLayout mWxRelativeLayout;
    private RelativeLayout mCancelRelativeLayout;
    private Context context;
    private DialogClickListener listener;
    private ImageView mBalanceImageView;
    private ImageView mAlipayUserImageView;
    private ImageView mWxImageView;

    /**
     * These flags are read only in onCreate, so changing them after the dialog is created does not
     * change the marks. Any combination is accepted, including several true or none.
     */
    private boolean mIsBalance;
    private boolean mIsAlipay;
    private boolean mIsWx;

    public interface DialogClickListener {
         void onOkListener(Dialog dialog, int mPayType);
         void onLeftBtnClick(Dialog dialog);
    }

    public SwitchPayTypeDialog(Context context,boolean isBalance,boolean isAlipay,boolean isWx, DialogClickListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.context = context;
        this.mIsBalance = isBalance;
        this.mIsAlipay = isAlipay;
        this.mIsWx = isWx;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_switch_pay_type, null);
        setContentView(view, lp);

        mBalanceRelativeLayout = view.findViewById(R.id.balanceRelativeLayout);
        mAlipayUserRelativeLayout = view.findViewById(R.id.alipayUserRelativeLayout);
        mWxRelativeLayout = view.findViewById(R.id.wxRelativeLayout);
        // Dialog.findViewById searches the content view set above, so these lookups work only
        // after setContentView. Moving them earlier would return null and fail on the calls below.
        mCancelRelativeLayout = findViewById(R.id.cancelRelativeLayout);

        mBalanceImageView = findViewById(R.id.balanceImageView);
        mAlipayUserImageView = findViewById(R.id.alipayUserImageView);
        mWxImageView = findViewById(R.id.wxImageView);

        mBalanceRelativeLayout.setOnClickListener(this);
        mAlipayUserRelativeLayout.setOnClickListener(this);
        mWxRelativeLayout.setOnClickListener(this);
        mCancelRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLeftBtnClick(SwitchPayTypeDialog.this);
            }
        });
        // All marks are hidden first, then each flagged one is shown. With isBalance and isWx both
        // true, two marks appear at once.
        mBalanceImageView.setVisibility(View.GONE);
        mAlipayUserImageView.setVisibility(View.GONE);
        mWxImageView.setVisibility(View.GONE);

        if(mIsBalance){
            mBalanceImageView.setVisibility(View.VISIBLE);
        }
        if(mIsAlipay){
            mAlipayUserImageView.setVisibility(View.VISIBLE);
        }

        if(mIsWx){
            mWxImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Codes follow the row order and must match what the listener expects. The cancel row
        // never reaches this method because it has its own listener.
        switch (v.getId()) {
            case R.id.balanceRelativeLayout:
                listener.onOkListener(SwitchPayTypeDialog.this,0);
                break;
            case R.id.alipayUserRelativeLayout:
                listener.onOkListener(SwitchPayTypeDialog.this,1);
                break;
            case R.id.wxRelativeLayout:
                listener.onOkListener(SwitchPayTypeDialog.this,2);
                break;

        }
    }
}
