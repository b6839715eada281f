/*
 * Offers six preset avatar tiles in a full-width dialog anchored to the bottom of the screen and
 * reports which tile was tapped. onCreate inflates the layout at the screen's pixel width and
 * registers this dialog as the click listener for every tile. onClick maps each tile id to its
 * index and passes that index to onOkListener. Picking a tile does not dismiss the dialog, so the
 * caller has to close it.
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
 * 用户默认头像列表
 */
public class HeadPortraitDialog  extends Dialog implements View.OnClickListener {

    private Context context;
    private RelativeLayout mHead1RelativeLayout,mHead2RelativeLayout,mHead3RelativeLayout,
    mHead4RelativeLayout,mHead5RelativeLayout,mHead6RelativeLayout;

    // 定义回调事件，用于dialog的点击事件
    private DialogClickListener listener;

    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);
        /**
         * headPortSign is the tile's position, 1 through 6, matching head1 through head6 in the
         * layout.
         */
        void onOkListener(Dialog dialog,int headPortSign );
    }

    /**
     * listener must be non-null, because onClick calls it without a check.
     */
    public HeadPortraitDialog(Context context, DialogClickListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM);
        //获得窗体的宽度与灰色区域的相同
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels;
        // Explicit params with the screen width stretch the content across the screen instead of
        // using the layout's own width, while the window itself is pinned to the bottom above.
        ViewGroup.LayoutParams lp = new ViewGroup
                .LayoutParams(mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_head_portrait, null);
        setContentView(root, lp);

        mHead1RelativeLayout = (RelativeLayout) root.findViewById(R.id.head1RelativeLayout);
        mHead2RelativeLayout = (RelativeLayout) root.findViewById(R.id.head2RelativeLayout);
        mHead3RelativeLayout = (RelativeLayout) root.findViewById(R.id.head3RelativeLayout);
        mHead4RelativeLayout = (RelativeLayout) root.findViewById(R.id.head4RelativeLayout);
        mHead5RelativeLayout = (RelativeLayout) root.findViewById(R.id.head5RelativeLayout);
        mHead6RelativeLayout = (RelativeLayout) root.findViewById(R.id.head6RelativeLayout);


        mHead1RelativeLayout.setOnClickListener(this);
        mHead2RelativeLayout.setOnClickListener(this);
        mHead3RelativeLayout.setOnClickListener(this);
        mHead4RelativeLayout.setOnClickListener(this);
        mHead5RelativeLayout.setOnClickListener(this);
        mHead6RelativeLayout.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Only the six tiles registered in onCreate send clicks here, so each tap produces exactly
        // one callback with its index; any other id would fall through silently.
        switch (view.getId()) {
            case R.id.head1RelativeLayout:
                listener.onOkListener(HeadPortraitDialog.this, 1);
                break;
            case R.id.head2RelativeLayout:
                listener.onOkListener(HeadPortraitDialog.this, 2);
                break;
            case R.id.head3RelativeLayout:
                listener.onOkListener(HeadPortraitDialog.this, 3);
                break;
            case R.id.head4RelativeLayout:
                listener.onOkListener(HeadPortraitDialog.this, 4);
                break;
            case R.id.head5RelativeLayout:
                listener.onOkListener(HeadPortraitDialog.this, 5);
                break;
            case R.id.head6RelativeLayout:
                listener.onOkListener(HeadPortraitDialog.this, 6);
                break;
        }
    }


}
