/*
 * Shows a full-screen-wide problem menu dialog whose choices are passed back to the caller through
 * a listener. onCreate inflates the layout, binds the rows, registers click handlers, shows the
 * "new" section only when the static MyApplication.IS_NEW_APP flag is set and then applies the
 * window setup in initDialog. A close tap calls onRightBtnClick, while the new-phone row and the
 * fault row call onLeftBtnClick with type 1 and type 2. The back key dismisses the dialog and
 * outside taps are ignored.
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

public class UmbrellaProblemDialog extends Dialog implements View.OnClickListener {
    private View mTopView;
    private LinearLayout mNewLinearLayout;
    private LinearLayout mNewPhoneLinearLayout;
    private RelativeLayout mCloseRelativeLayout;
    private RelativeLayout mFaultRelativeLayout;
    private DialogClickListener listener;
    private Context context;

    public UmbrellaProblemDialog(Context context, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_order_problem);

        mTopView = this.findViewById(R.id.topView);
        mNewLinearLayout = (LinearLayout) this.findViewById(R.id.newLinearLayout);
        mNewPhoneLinearLayout = (LinearLayout) this.findViewById(R.id.newPhoneLinearLayout);
        mCloseRelativeLayout = (RelativeLayout) this.findViewById(R.id.closeRelativeLayout);
        mFaultRelativeLayout = (RelativeLayout) this.findViewById(R.id.faultRelativeLayout);

        mNewPhoneLinearLayout.setOnClickListener(this);
        mFaultRelativeLayout.setOnClickListener(this);
        mCloseRelativeLayout.setOnClickListener(this);

        // The flag is read once, in onCreate, so changing it afterwards does not affect an already
        // created dialog.
        mNewLinearLayout.setVisibility(MyApplication.IS_NEW_APP ? View.VISIBLE : View.GONE);

        // Runs after setContentView and binding so the window has its content when the width is
        // changed.
        this.initDialog(context);
    }

    @Override
    public void onClick(View v) {
        // None of these branches dismisses the dialog; closing it is left to the listener.
        switch (v.getId()) {
            case R.id.closeRelativeLayout:
                listener.onRightBtnClick(this);
                break;
            case R.id.newPhoneLinearLayout:
                listener.onLeftBtnClick(this, 1);
                break;
            case R.id.faultRelativeLayout:
                listener.onLeftBtnClick(this, 2);
                break;
        }
    }

    /**
     * 对Dialog进行初始化设置
     */
    private void initDialog(Context context) {
        this.setCanceledOnTouchOutside(false);  //点击外部不让消失
        this.setOnKeyListener(new OnKeyListener() {   //监听
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Consumes only the first back key event to dismiss; a held key's repeats and all
                // other keys return false.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });


        Display display = this.getWindow().getWindowManager()
                .getDefaultDisplay();
        //对话框窗口的属性
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // Sets the window to the full display width in pixels.
        params.width = display.getWidth();      //宽
        this.getWindow().setAttributes(params);
    }

    /**
     * The type passed to onLeftBtnClick tells the rows apart: 1 for the new-phone row, 2 for the
     * fault row.
     */
    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog, int type);
        void onRightBtnClick(Dialog dialog);
    }
}
