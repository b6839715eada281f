/*
 * Shows a dialog with the dialog_release_explain layout, spanning the full display width, with one
 * confirm area. onCreate inflates the layout, wires the confirm area to onClick and configures the
 * window. A tap passes the dialog to the listener's onLeftBtnClick without dismissing it. Back
 * dismisses the dialog, and taps outside it are ignored.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dortevex.xmj.R;

public class ReleaseExplainDialog extends Dialog implements View.OnClickListener {

    private RelativeLayout mSureRelativeLayout;

    private Context context;

    private DialogClickListener listener;

    /**
     * listener must be set before the confirm area is tapped, since onClick calls it without a
     * check.
     */
    public ReleaseExplainDialog(Context context, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_release_explain);

        mSureRelativeLayout = findViewById(R.id.sureRelativeLayout);

        mSureRelativeLayout.setOnClickListener(this);

        initDialog(context);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.sureRelativeLayout:
                listener.onLeftBtnClick(ReleaseExplainDialog.this);
                break;
        }

    }


    private void initDialog(Context context) {

        setCanceledOnTouchOutside(false);// 点击Dialog外部区域不关闭Dialog
        this.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
        // Display.getWidth returns pixels, so the window matches the whole display width, e.g.
        // 1080, with no scaling.
        p.width = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();// 设置为屏幕宽度
        getWindow().setAttributes(p); // 设置生效

    }


    /**
     * This dialog calls only onLeftBtnClick, but implementers must still supply onRightBtnClick to
     * satisfy the interface.
     */
    public interface DialogClickListener {

        void onRightBtnClick(Dialog dialog, String content);

        void onLeftBtnClick(Dialog dialog);
    }


}
