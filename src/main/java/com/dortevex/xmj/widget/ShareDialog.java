/*
 * Shows a bottom-anchored sheet as wide as the display, and forwards taps on its three areas to a
 * DialogClickListener. The cancel area calls onLeftBtnClick; the two share areas call onOkListener
 * with type 0 or 1. The listener must dismiss the dialog itself.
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

public class ShareDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private DialogClickListener listener;
    private RelativeLayout mCancelRelativeLayout, mWxFriendRelativeLayout, mWxWechatRelativeLayout;

    public ShareDialog(Context context, DialogClickListener listener) {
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
        int screrenWidth = dm.widthPixels;
        // The width is set on the content view's LayoutParams: the display width in pixels, with
        // the height following the content.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(screrenWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The view is inflated with a null parent, so its size comes only from lp passed to
        // setContentView below.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
        setContentView(view, lp);

        mWxFriendRelativeLayout = (RelativeLayout) view.findViewById(R.id.wxFriendRelativeLayout);
        mWxWechatRelativeLayout = (RelativeLayout) view.findViewById(R.id.wxWechatRelativeLayout);
        mCancelRelativeLayout = (RelativeLayout) view.findViewById(R.id.cancelRelativeLayout);

        mWxFriendRelativeLayout.setOnClickListener(this);
        mWxWechatRelativeLayout.setOnClickListener(this);
        mCancelRelativeLayout.setOnClickListener(this);
    }

    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);

        /**
         * type is 0 for wxFriendRelativeLayout and 1 for wxWechatRelativeLayout, as onClick
         * assigns them.
         */
        void onOkListener(Dialog dialog, int type);
    }

    @Override
    public void onClick(View v) {
        // No branch dismisses the dialog, so closing it is left to the listener, which must be
        // non-null.
        switch (v.getId()) {
            case R.id.cancelRelativeLayout:
                listener.onLeftBtnClick(this);
                break;
            case R.id.wxFriendRelativeLayout:
                listener.onOkListener(this, 0);
                break;
            case R.id.wxWechatRelativeLayout:
                listener.onOkListener(this, 1);
                break;
        }
    }
}
