/*
 * Shows a notice with two buttons and turns each tap into a listener call. The dialog never
 * dismisses itself, so the listener must close it. The sure button passes the success text, read
 * from resources at tap time; any other tapped view passes only the dialog.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dortevex.xmj.R;

/**
 * Tells a new investor that the first investment went through. Either button closes it through
 * the listener; the right one hands on the text shown.
 */
public class ApplyInvestorSuccessDialog extends Dialog implements View.OnClickListener {

    /**
     * Must not be null: onClick calls it without a check on every tap.
     */
    private final DialogClickListener mListener;

    public ApplyInvestorSuccessDialog(Context context, DialogClickListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_apply_investor_success);
        findViewById(R.id.cancelRelativeLayout).setOnClickListener(this);
        findViewById(R.id.sureRelativeLayout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sureRelativeLayout) {
            // The text is looked up from the dialog's context on each tap, not cached, so it
            // always matches the current resources.
            mListener.onRightBtnClick(this, getContext().getString(R.string.apply_investor_success));
        } else {
            mListener.onLeftBtnClick(this);
        }
    }

    public interface DialogClickListener {

        void onLeftBtnClick(Dialog dialog);

        void onRightBtnClick(Dialog dialog, String resultString);
    }
}
