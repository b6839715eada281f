/*
 * Shows a full-width explanation dialog with a single confirm area, whose tap is reported to the
 * listener's onLeftBtnClick while the dialog stays open for the caller to close. Touching outside
 * does nothing, and the first back key press dismisses it.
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

// 确定 免押金说明框
public class UserInfoReleaseExplainDialog extends Dialog implements View.OnClickListener{

    private Context context;
    private DialogClickListener listener;
    private RelativeLayout mSureRelativeLayout;

    public UserInfoReleaseExplainDialog(Context context, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
    }

    public interface DialogClickListener {
        void onRightBtnClick(Dialog dialog, String edit);
        void onLeftBtnClick(Dialog dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_info_release_explain);
        mSureRelativeLayout = (RelativeLayout)findViewById(R.id.sureRelativeLayout);
        mSureRelativeLayout.setOnClickListener(this);
        // Runs after setContentView so the window attributes it changes exist; it also sets the
        // width to the display width.
        initDialog(context);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sureRelativeLayout){
            // 确定
            listener.onLeftBtnClick(this);
        }
    }

    // 初始化Dialog
    private void initDialog(Context context){
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first back event of a press is handled; returning true stops the
                // default cancel, so the dialog is dismissed without its cancel listener running.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { // 表示按返回键
                    dialog.dismiss();
                    return true; // 拦截事件
                }
                return false;
            }
        });
        // 获取Dialog布局
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = display.getWidth();
        getWindow().setAttributes(layoutParams);
    }
}
