/*
 * Shows a bottom sheet with two choice rows and a cancel row. Tapping a choice passes 0 for the
 * Alipay row or 1 for the WeChat row to onOkListener, and cancel goes to onLeftBtnClick. onCreate
 * sizes the sheet to the full screen width at the bottom and wires both choice rows to this
 * dialog's onClick.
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

public class SwitchTestProfitTypeDialog extends Dialog implements View.OnClickListener {
    private RelativeLayout mAlipayUserRelativeLayout;
    private RelativeLayout mWxRelativeLayout;
    private RelativeLayout mCancelRelativeLayout;
    private Context context;
    private DialogClickListener listener;
    private ImageView mAlipayUserImageView;
    private ImageView mWxImageView;

    public interface DialogClickListener {
         void onOkListener(Dialog dialog, int mProfitType);
         void onLeftBtnClick(Dialog dialog);
    }

    public SwitchTestProfitTypeDialog(Context context, DialogClickListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.context = context;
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

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_switch_test_profit_type, null);
        setContentView(view, lp);

        mAlipayUserRelativeLayout = view.findViewById(R.id.alipayUserRelativeLayout);
        mWxRelativeLayout = view.findViewById(R.id.wxRelativeLayout);
        // These lookups go through the dialog window rather than the inflated view. They find the
        // same children only because setContentView has already run.
        mCancelRelativeLayout = findViewById(R.id.cancelRelativeLayout);

        mAlipayUserImageView = findViewById(R.id.alipayUserImageView);
        mWxImageView = findViewById(R.id.wxImageView);

        mAlipayUserRelativeLayout.setOnClickListener(this);
        mWxRelativeLayout.setOnClickListener(this);
        mCancelRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLeftBtnClick(SwitchTestProfitTypeDialog.this);
            }
        });
        // Both row marks are hidden when the sheet is built, so no row appears preselected.
        mAlipayUserImageView.setVisibility(View.GONE);
        mWxImageView.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        // Here Alipay is 0, while the payment sheet sends 1 for its Alipay row. Callers must not
        // share code constants between the two dialogs.
        switch (v.getId()) {
            case R.id.alipayUserRelativeLayout:
                listener.onOkListener(SwitchTestProfitTypeDialog.this,0);
                break;
            case R.id.wxRelativeLayout:
                listener.onOkListener(SwitchTestProfitTypeDialog.this,1);
                break;

        }
    }
}
