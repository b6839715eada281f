/*
 * Shows a payment-method dialog with Alipay and WeChat rows, a toggleable check icon, an
 * explanation link and a close button. The check state mIsCheck starts true on each creation and
 * is passed with the chosen method to onLeftBtnClick, so the caller gets both in one call.
 * Explanation and close taps both go to onRightBtnClick, told apart by its boolean. onCreate also
 * colours two character ranges of the layout's tip text and makes the window as wide as the
 * screen.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.xmj.R;

/**
 * 功能:支付方式选择的弹层
 */
public class PaySelectorDialog extends Dialog implements View.OnClickListener {
    private RelativeLayout mAlipayRelativeLayout;//支付宝支付或者微信支付按钮
    /**
     * WeChat row, reported as viewNo 2.
     */
    private RelativeLayout mWxRelativeLayout;
    private RelativeLayout mCloseRelativeLayout;//关闭按钮
    private ImageView mPayCheckImageView;//不查看支付方式了图标
    private TextView mExplainTextView;//注意的内容
    private TextView mMoneyTipTextView;//支付提示信息
    private Context context;
    private DialogClickListener listener;
    /**
     * Tracks the check icon: true while the checked drawable is shown, false while the unchecked
     * one is shown.
     */
    private boolean mIsCheck;

    /**
     * 构造函数
     *
     * @param context
     * @param listener
     */
    public PaySelectorDialog(Context context, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_selector);
        // Reset on every creation, so the check state does not carry over between showings.
        mIsCheck = true;
        mIsExplain = false;

        mAlipayRelativeLayout = (RelativeLayout) findViewById(R.id.alipayRelativeLayout);
        mWxRelativeLayout = (RelativeLayout) findViewById(R.id.wxRelativeLayout);
        mCloseRelativeLayout = (RelativeLayout) findViewById(R.id.closeRelativeLayout);
        mPayCheckImageView = (ImageView) findViewById(R.id.payCheckImageView);
        mExplainTextView = (TextView) findViewById(R.id.explainTextView);
        mMoneyTipTextView = (TextView) findViewById(R.id.moneyTipTextView);

        mAlipayRelativeLayout.setOnClickListener(this);
        mWxRelativeLayout.setOnClickListener(this);
        mCloseRelativeLayout.setOnClickListener(this);
        mPayCheckImageView.setOnClickListener(this);
        mExplainTextView.setOnClickListener(this);

        // The span offsets apply to the text set in the layout. setSpan throws
        // IndexOutOfBoundsException if that text is shorter than 11 characters. End offsets are
        // exclusive: characters 2 to 4 and 7 to 10 get the same colour.
        String str = mMoneyTipTextView.getText().toString();
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(str);
        spannable.setSpan(new ForegroundColorSpan(0xff00ae19), 2, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(0xff00ae19), 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mMoneyTipTextView.setText(spannable);
        // LinkMovementMethod lets the text view pass taps to any clickable spans in its text.
        mMoneyTipTextView.setMovementMethod(LinkMovementMethod.getInstance());

        initDialog(context);
    }

    private boolean mIsExplain;//是否为支付方式说明

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.payCheckImageView:
                // Each tap flips the flag and swaps the drawable, keeping the two in step. The tap
                // is not reported to the listener until a payment row is chosen.
                if (mIsCheck) {
                    mIsCheck = false;
                    mPayCheckImageView.setBackgroundResource(R.drawable.ic_pay_selector_uncheck);
                } else {
                    mIsCheck = true;
                    mPayCheckImageView.setBackgroundResource(R.drawable.ic_pay_selector_check);
                }
                break;
            case R.id.alipayRelativeLayout:
                // viewNo 1 is Alipay. The current check state goes along with it.
                listener.onLeftBtnClick(this, 1, mIsCheck);
                break;
            case R.id.wxRelativeLayout:
                listener.onLeftBtnClick(this, 2, mIsCheck);
                break;
            case R.id.closeRelativeLayout:
                // Close and explanation share onRightBtnClick: false here, true for the
                // explanation text.
                listener.onRightBtnClick(this, false);
                break;
            case R.id.explainTextView:
                listener.onRightBtnClick(this, true);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化弹层参数
     */
    private void initDialog(Context context) {
        // Outside taps do not close the dialog. The back key dismisses it on its first event
        // without calling the listener.
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        WindowManager manager = getWindow().getWindowManager();
        Display display = manager.getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Makes the dialog window as wide as the default display in pixels.
        lp.width = display.getWidth();
        getWindow().setAttributes(lp);
    }

    /**
     * 弹层按钮点击监听接口
     */
    public interface DialogClickListener {
        /**
         * @param viewNo   1:支付宝支付 2：微信支付
         * @param isSelect true 选中，false 非选中
         */
        void onLeftBtnClick(Dialog dialog, int viewNo, boolean isSelect);

        /**
         * @param isPly true 支付方式说明 false 关闭
         */
        void onRightBtnClick(Dialog dialog, boolean isPly);
    }
}
