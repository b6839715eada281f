/*
 * Collects two text values in a full-width dialog anchored to the bottom of the screen and hands
 * them to the caller. onCreate inflates the layout at the screen's pixel width and wires the close
 * area and the OK button to onClick. onClick either reports the close or checks both fields before
 * calling onOkListener. Neither path dismisses the dialog here, so the listener decides when it
 * closes.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dortevex.xmj.R;

/**
 * 设置快递物流信息dialog
 */
public class ExpressDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private EditText mAccountEditText,mNameEditText;
    private Button mOkButton;
    private RelativeLayout mCloseRelativeLayout;
    // 定义回调事件，用于dialog的点击事件
    private DialogClickListener listener;

    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);
        void onOkListener(Dialog dialog,String account,String name);
    }

    /**
     * listener must be non-null, because both click paths call it without a check.
     */
    public ExpressDialog(Context context, DialogClickListener listener) {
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
        // Giving setContentView explicit params with the screen width makes the content span the
        // screen instead of taking the layout's own width.
        ViewGroup.LayoutParams lp = new ViewGroup
                .LayoutParams(mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_express, null);
        setContentView(root, lp);

        mAccountEditText = (EditText) root.findViewById(R.id.accountEditText);
        mNameEditText = (EditText) root.findViewById(R.id.nameEditText);
        mOkButton = (Button) root.findViewById(R.id.okButton);
        mCloseRelativeLayout = (RelativeLayout) root.findViewById(R.id.closeRelativeLayout);

        mOkButton.setOnClickListener(this);
        mCloseRelativeLayout.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeRelativeLayout:
                listener.onLeftBtnClick(ExpressDialog.this);
                break;
            case R.id.okButton:
                // Both values are trimmed, so input of only spaces counts as empty; the first
                // empty field shows its toast and returns without calling the listener, so only
                // one message appears per tap.
                String account = mAccountEditText.getText().toString().trim();
                String name = mNameEditText.getText().toString().trim();
                if(TextUtils.isEmpty(account)){
                    Toast.makeText(context,"请输入快递公司",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(name)){
                    Toast.makeText(context,"请输入快递单号",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reached only when both trimmed values are non-empty.
                listener.onOkListener(ExpressDialog.this, account,name);
                break;
        }
    }

}
