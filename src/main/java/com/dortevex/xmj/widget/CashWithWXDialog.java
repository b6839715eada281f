/*
 * Shows the same bottom, full-width sheet as the Alipay variant, but with a single name field.
 * onCreate sizes it to the display width and wires the two buttons to onClick. onClick reports a
 * close, or checks that the trimmed name is non-empty and passes it to onOkListener. Dismissing
 * the sheet is left to the listener.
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
 * Withdrawal to WeChat: asks for the payee's real name (the account is the WeChat sign-in that
 * follows). An empty name is refused with a toast.
 */
public class CashWithWXDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private EditText mNameEditText;
    private DialogClickListener listener;

    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);

        void onOkListener(Dialog dialog, String name);
    }

    public CashWithWXDialog(Context context, DialogClickListener listener) {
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
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_cash_with_wx, null);
        // The content is as wide as the display in pixels and only as tall as its field and
        // buttons.
        setContentView(root, new ViewGroup.LayoutParams(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT));
        mNameEditText = (EditText) root.findViewById(R.id.nameEditText);
        ((Button) root.findViewById(R.id.okButton)).setOnClickListener(this);
        ((RelativeLayout) root.findViewById(R.id.closeRelativeLayout)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeRelativeLayout:
                listener.onLeftBtnClick(this);
                break;
            case R.id.okButton:
                String name = mNameEditText.getText().toString().trim();
                // A name of only spaces trims to "" and is refused like an empty one.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(context, R.string.cash_with_wx_empty, Toast.LENGTH_SHORT).show();
                    // Returning skips the listener, so the sheet stays open for the user to
                    // correct the name.
                    return;
                }
                // The trimmed value is passed, so "  x  " arrives as "x".
                listener.onOkListener(this, name);
                break;
        }
    }
}
