/*
 * Shows a payment-method chooser that reports the user's choice to a listener. Tapping the alipay
 * row calls onLeftBtnClick with 1, the wx row calls it with 2, and the close row calls
 * onRightBtnClick. No tap dismisses the dialog, so the listener must. Back-key and outside-touch
 * handling and the window width are set up in initDialog at the end of onCreate.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dortevex.xmj.R;

public class XmjOrderPaySelectorDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private DialogClickListener listener;

    public static interface DialogClickListener {
        public void onLeftBtnClick(Dialog dialog, int payWay);

        public void onRightBtnClick(Dialog dialog);
    }

    private RelativeLayout mAlipayRelativeLayout;
    private RelativeLayout mWxRelativeLayout;
    private RelativeLayout mCloseRelativeLayout;

    public XmjOrderPaySelectorDialog(Context context, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_xmj_order_pay_selector);
        mAlipayRelativeLayout = (RelativeLayout) findViewById(R.id.alipayRelativeLayout);
        mWxRelativeLayout = (RelativeLayout) findViewById(R.id.wxRelativeLayout);
        mCloseRelativeLayout = (RelativeLayout) findViewById(R.id.closeRelativeLayout);

        mAlipayRelativeLayout.setOnClickListener(this);
        mWxRelativeLayout.setOnClickListener(this);
        mCloseRelativeLayout.setOnClickListener(this);
        initDialog(context);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alipayRelativeLayout:
                // These are the only pay-way values this dialog emits, so a listener switching on
                // them must handle 1 and 2.
                listener.onLeftBtnClick(this, 1);
                break;
            case R.id.wxRelativeLayout:
                listener.onLeftBtnClick(this, 2);
                break;
            case R.id.closeRelativeLayout:
                listener.onRightBtnClick(this);
                break;
        }
    }

    private void initDialog(Context context) {
        this.setCanceledOnTouchOutside(false);
        this.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(final DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });

        Display display = this.getWindow().getWindowManager().getDefaultDisplay();// 获取屏幕宽、高用
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();

        // Integer division runs first, so a 1080-pixel display gives 1080 / 7 = 154, times 6 =
        // 924, slightly under an exact six sevenths of about 925.
        layoutParams.width = display.getWidth() / 7 * 6;
        this.getWindow().setAttributes(layoutParams);
    }
}
