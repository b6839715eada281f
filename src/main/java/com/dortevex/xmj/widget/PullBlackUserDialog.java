/*
 * Shows a bottom sheet asking whether to block a user, with confirm and cancel buttons whose taps
 * go to DialogClickListener. The dialog does not dismiss itself on either tap, so closing it is
 * left to the caller.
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
import android.widget.RelativeLayout;

import com.dortevex.xmj.R;

/**
 * 功能:拉黑用户弹层
 */
public class PullBlackUserDialog extends Dialog implements View.OnClickListener{
    private RelativeLayout mCancelRelativeLayout;//取消按钮
    private RelativeLayout mOkRelativeLayout;//确认按钮

    private Context context;
    private DialogClickListener listener;

    /**
     * 构造函数默认初始化
     * @param context
     * @param listener
     */
    public PullBlackUserDialog(Context context, DialogClickListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anchors the window to the bottom of the screen, so the content appears as a sheet.
        getWindow().setGravity(Gravity.BOTTOM);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen width in pixels, used so the sheet spans the full width.
        int width = dm.widthPixels;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Inflated with no parent, so the layout's root size attributes are not applied. The
        // params passed to setContentView set full width and content height instead.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_pull_black_user, null);
        setContentView(view, layoutParams);

        // Looks the buttons up on the inflated view, which is the one passed to setContentView.
        mOkRelativeLayout = (RelativeLayout) view.findViewById(R.id.okRelativeLayout);
        mCancelRelativeLayout = (RelativeLayout) view.findViewById(R.id.cancelRelativeLayout);

        mOkRelativeLayout.setOnClickListener(this);
        mCancelRelativeLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelRelativeLayout:
                // Cancel goes to onLeftBtnClick and confirm to onOkListener.
                listener.onLeftBtnClick(this);
                break;
            case R.id.okRelativeLayout:
                listener.onOkListener(this);
                break;
            default:
                break;
        }
    }

    /**
     * 弹层按钮点击监听接口
     */
    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);
        void onOkListener(Dialog dialog);
    }
}
