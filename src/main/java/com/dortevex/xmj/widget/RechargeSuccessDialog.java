/*
 * Shows a dialog anchored to the bottom of the screen and stretched to the full display width,
 * with the dialog_recharge_sussecc layout as its content. The constructor stores the context and
 * listener, and onCreate builds the window.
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
import android.view.Window;

import com.dortevex.xmj.R;

public class RechargeSuccessDialog extends Dialog {

    private Context context;

    private DialogClickListener listener;

    private int mUserType;

    public RechargeSuccessDialog(Context context, DialogClickListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
        DisplayMetrics d = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(d); // 获取屏幕尺寸
        int width = d.widthPixels; // 宽度
        // Explicit params give the root view the display width in pixels, e.g. 1080, with a height
        // that wraps its content. Inflating with a null parent would otherwise drop the layout's
        // own root params.
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_recharge_sussecc, null);
        setContentView(view, rootParams);
    }

    /**
     * Both callbacks receive the dialog so the implementer can dismiss it. onOkListener also
     * carries an int user type.
     */
    public interface DialogClickListener {

        void onOkListener(Dialog dialog, int userType);

        /**
         * 左边按钮点击事件
         *
         * @param dialog 当前的弹框
         */
        void onLeftBtnClick(Dialog dialog);
    }

}
