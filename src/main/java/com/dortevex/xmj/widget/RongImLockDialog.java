/*
 * Shows a full-width confirmation dialog: one of three constructors captures a title, confirm
 * text, an optional image or message, and whether the left area is shown, and onCreate applies
 * them once the layout is inflated. Taps on the confirm area, the left area and the close icon go
 * through onClick to the matching DialogClickListener callback, and the dialog never dismisses
 * itself on a tap. An outside touch does not cancel the dialog, and the first BACK press dismisses
 * it without calling the listener.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.xmj.R;

public class RongImLockDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private DialogClickListener listener;
    private TextView mTitleTextView, mMsgTextView, mOkTextView, mCancelTextView,
            mMoneyTextView;
    private RelativeLayout mCancelRelativeLayout, mSureRelativeLayout;
    private ImageView mCloseImageView, mMsgImageView;
    private String mTitle, mMsg, mOkText;
    /**
     * -1 means no image; onCreate shows the image view only when another resource id was passed.
     */
    private int mMsgRsID = -1;
    /**
     * Decides whether the left area and cancelView are shown; only the second constructor can set
     * it to true.
     */
    private boolean mIsLeftShow = false;
    private View mCancelView;

    /**
     * Sets no title, text, image or message, so the layout's own content is left as it is and the
     * left area is hidden.
     */
    public RongImLockDialog(Context context, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
    }

    public RongImLockDialog(Context context, String strTitle, String strMsg,
                            boolean isLeftShow, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.mTitle = strTitle;
        this.mIsLeftShow = isLeftShow;
        this.listener = listener;
        this.mMsg = strMsg;
    }

    /**
     * mMsg stays null here, so onCreate leaves the message text view as the layout defines it and
     * only the image is shown.
     */
    public RongImLockDialog(Context context, int msgRsID, String strTitle,
                            String strOkText, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.mTitle = strTitle;
        this.mMsgRsID = msgRsID;
        this.mOkText = strOkText;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rong_im_lock);

        mTitleTextView = (TextView) findViewById(R.id.titleTextView);
        mMsgTextView = (TextView) findViewById(R.id.msgTextView);
        mMsgImageView = (ImageView) findViewById(R.id.msgImageView);
        mOkTextView = (TextView) findViewById(R.id.okTextView);
        mMoneyTextView = (TextView) findViewById(R.id.moneyTextView);
        mCancelRelativeLayout = (RelativeLayout) findViewById(R.id.cancelRelativeLayout);
        mCancelTextView = (TextView) findViewById(R.id.cancelTextView);
        mCancelView = findViewById(R.id.cancelView);
        mSureRelativeLayout = (RelativeLayout) findViewById(R.id.sureRelativeLayout);
        mCloseImageView = (ImageView) findViewById(R.id.closeImageView);

        mSureRelativeLayout.setOnClickListener(this);
        mCancelRelativeLayout.setOnClickListener(this);
        mCloseImageView.setOnClickListener(this);
        initDialog(context);

        // Each value is applied only when it was set, so a null title or confirm text keeps the
        // text from the layout.
        if (mTitle != null) {
            mTitleTextView.setText(mTitle);
        }

        if (mOkText != null) {
            mOkTextView.setText(mOkText);
        }

        // The image and message views are only ever switched to VISIBLE here; otherwise they keep
        // the visibility the layout gives them.
        if (mMsgRsID != -1) {
            mMsgImageView.setVisibility(View.VISIBLE);
            mMsgImageView.setBackgroundResource(mMsgRsID);
        }

        if (mMsg != null) {
            mMsgTextView.setVisibility(View.VISIBLE);
            mMsgTextView.setText(mMsg);
        }

        // Unlike the image and message, the left area is set both ways: GONE whenever mIsLeftShow
        // is false.
        mCancelRelativeLayout.setVisibility(mIsLeftShow ? View.VISIBLE : View.GONE);
        mCancelView.setVisibility(mIsLeftShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // None of the branches dismisses the dialog; the listener gets this dialog and must close
        // it. The listener must be non-null, or any tap throws.
        switch (v.getId()) {
            case R.id.cancelRelativeLayout:
                listener.onLeftBtnClick(this);
                break;
            case R.id.sureRelativeLayout:
                // The confirm callback always receives the fixed string "0" as selectorPos.
                listener.onRightBtnClick(this, "0");
                break;
            case R.id.closeImageView:
                listener.onCloseClick(this);
                break;
        }
    }

    /**
     * This and the setters below use views assigned in onCreate, so call them only after the
     * dialog has been created, for example after show().
     */
    public void setMoneyTextShow(boolean isShow) {
        mMoneyTextView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setLeftText(String text) {
        mCancelTextView.setText(text);
    }

    public void setLeftTextColor(int color) {
        mCancelTextView.setTextColor(color);
    }

    public void setRightText(String text) {
        mOkTextView.setText(text);
    }

    public void setRightTextColor(int color) {
        mOkTextView.setTextColor(color);
    }

    /**
     * The BACK handler consumes only the first key event (repeat count 0) and dismisses the
     * dialog; auto-repeated events return false and fall through. The window width is then set to
     * the display width in pixels.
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

    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);

        /**
         * selectorPos is the value onClick passes, which is always "0".
         */
        void onRightBtnClick(Dialog dialog, String selectorPos);

        void onCloseClick(Dialog dialog);
    }
}
