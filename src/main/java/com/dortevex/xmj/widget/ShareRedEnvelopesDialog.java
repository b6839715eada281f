/*
 * Shows a full-width dialog with a number text supplied at construction, and reports taps on its
 * receive and close areas to a DialogClickListener. The receive area maps to onLeftBtnClick and
 * the close area to onRightBtnClick. The dialog does not close on a tap, so the listener decides
 * when to dismiss it. Outside touches are ignored, and the first BACK press dismisses the dialog
 * without calling the listener.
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
import android.widget.TextView;

import com.dortevex.xmj.R;

public class ShareRedEnvelopesDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private DialogClickListener listener;
    private RelativeLayout mReceiveRelativeLayout, mCloseRelativeLayout;
    private TextView mNumTextView;
    private String mNumText;

    public ShareRedEnvelopesDialog(Context context, String numText, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
        this.mNumText = numText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_red_envelopes);

        mNumTextView = (TextView) findViewById(R.id.numTextView);
        mReceiveRelativeLayout = (RelativeLayout) findViewById(R.id.receiveRelativeLayout);
        mCloseRelativeLayout = (RelativeLayout) findViewById(R.id.closeRelativeLayout);

        mReceiveRelativeLayout.setOnClickListener(this);
        mCloseRelativeLayout.setOnClickListener(this);

        // numText is applied once, when the dialog is created; setNumText changes it later, but
        // only after onCreate has assigned mNumTextView.
        mNumTextView.setText(mNumText);
        initDialog(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Close maps to the right callback and receive to the left one; both pass this dialog
            // so the listener can dismiss it.
            case R.id.closeRelativeLayout:
                listener.onRightBtnClick(this);
                break;
            case R.id.receiveRelativeLayout:
                listener.onLeftBtnClick(this);
                break;
        }
    }

    public void setNumText(String text) {
        mNumTextView.setText(text);
    }

    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);

        void onRightBtnClick(Dialog dialog);
    }

    /**
     * Cancel-by-outside-touch is turned off. Only a non-repeated BACK event dismisses the dialog
     * and is consumed; other keys return false. The window width is then set to the display width.
     */
    private void initDialog(Context context) {

        setCanceledOnTouchOutside(false);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
        Display d = this.getWindow().getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = this.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = d.getWidth(); // 宽度设置为屏幕宽度
        this.getWindow().setAttributes(p);
    }
}
