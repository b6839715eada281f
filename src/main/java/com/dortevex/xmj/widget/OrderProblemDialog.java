/*
 * Shows an order-problem dialog with a service call, a vehicle fault report and a close button,
 * and passes each tap to DialogClickListener as a code. The static MyApplication.IS_NEW_APP flag,
 * read in onCreate, chooses which of two content layouts is shown and whether the top view
 * appears. Each layout has its own phone row, and both rows report the same code. The dialog spans
 * the screen width, ignores outside taps and closes itself on the back key without notifying the
 * listener.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;

/**
 * 功能:订单异常的弹层
 */
public class OrderProblemDialog extends Dialog implements View.OnClickListener{
    private LinearLayout mOldLinearLayout;//老车的布局
    private LinearLayout mNewLinearLayout;//新车的布局
    private LinearLayout mPhoneLinearLayout;//老绵羊的电话布局
    private LinearLayout mNewPhoneLinearLayout;//小绵羊的电话布局
    private RelativeLayout mFaultRelativeLayout;//车辆故障布局
    private RelativeLayout mCloseRelativeLayout;//关闭按钮
    private View mTopView;
    
    private Context context;
    private DialogClickListener listener;

    /**
     * 构造函数默认初始化
     * @param context
     * @param listener
     */
    public OrderProblemDialog(Context context, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_order_problem);

        mTopView = findViewById(R.id.topView);
        mOldLinearLayout = (LinearLayout) findViewById(R.id.oldLinearLayout);
        mNewLinearLayout = (LinearLayout) findViewById(R.id.newLinearLayout);
        mPhoneLinearLayout = (LinearLayout) findViewById(R.id.phoneLinearLayout);
        mNewPhoneLinearLayout = (LinearLayout) findViewById(R.id.newPhoneLinearLayout);
        mCloseRelativeLayout = (RelativeLayout) findViewById(R.id.closeRelativeLayout);
        mFaultRelativeLayout = (RelativeLayout) findViewById(R.id.faultRelativeLayout);

        // Both phone rows get listeners whether or not they are visible, but only the row in the
        // shown layout can be tapped.
        mPhoneLinearLayout.setOnClickListener(this);
        mNewPhoneLinearLayout.setOnClickListener(this);
        mFaultRelativeLayout.setOnClickListener(this);
        mCloseRelativeLayout.setOnClickListener(this);

        // The flag is read once here, so changing it after creation does not update an open
        // dialog. When it is true, the top view and old layout are gone and the new layout is
        // shown; when false, the reverse.
        mTopView.setVisibility(MyApplication.IS_NEW_APP ? View.GONE : View.VISIBLE);
        mOldLinearLayout.setVisibility(MyApplication.IS_NEW_APP ? View.GONE : View.VISIBLE);
        mNewLinearLayout.setVisibility(MyApplication.IS_NEW_APP ? View.VISIBLE : View.GONE);

        initDialog(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newPhoneLinearLayout:
            // Both phone rows give viewNo 1, so the caller cannot tell which layout was tapped.
            case R.id.phoneLinearLayout:
                listener.onLeftBtnClick(this, 1);
                break;
            case R.id.faultRelativeLayout:
                // The fault row gives viewNo 2. The dialog does not dismiss itself on any of these
                // taps.
                listener.onLeftBtnClick(this, 2);
                break;
            case R.id.closeRelativeLayout:
                listener.onRightBtnClick(this);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化弹层参数
     */
    private  void initDialog(Context context) {
        // Outside taps do not close the dialog.
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Only the first back-key event is handled. It dismisses the dialog without
                // calling either listener method and consumes the event.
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
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Makes the dialog window as wide as the default display in pixels.
        layoutParams.width = display.getWidth();
        getWindow().setAttributes(layoutParams);
    }

    /**
     * 弹层按钮点击监听接口
     */
    public interface DialogClickListener {
        /**
         * @param viewNo 1:呼叫服务 2 车辆故障
         */
        void onLeftBtnClick(Dialog dialog, int viewNo);
        void onRightBtnClick(Dialog dialog);
    }
}
