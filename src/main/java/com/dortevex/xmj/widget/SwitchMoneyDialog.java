/*
 * Shows a bottom sheet with five fixed amount rows and a cancel row, and reports the tapped choice
 * through DialogClickListener. onCreate sizes the window, inflates the layout and wires each row.
 * Taps on amount rows reach onClick, which maps the row id to a double amount. The cancel row has
 * its own anonymous listener. The dialog never dismisses itself, so each callback passes the
 * dialog instance for the listener to close.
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

public class SwitchMoneyDialog extends Dialog implements View.OnClickListener {
    private RelativeLayout mRelease0RelativeLayout;
    private RelativeLayout mRelease2RelativeLayout;
    private RelativeLayout mRelease3RelativeLayout;
    private RelativeLayout mRelease4RelativeLayout;
    private RelativeLayout mRelease5RelativeLayout;
    private RelativeLayout mCancelRelativeLayout;
    private Context context;
    /**
     * Receives every choice. It must be non-null, since both click paths call it without a check.
     */
    private DialogClickListener listener;
    /**
     * onOkListener carries the amount for the tapped row, and onLeftBtnClick is raised only by the
     * cancel row.
     */
    public interface DialogClickListener {
         void onOkListener(Dialog dialog,double number);
         void onLeftBtnClick(Dialog dialog);
    }

    public SwitchMoneyDialog(Context context, DialogClickListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bottom gravity plus an explicit screen-width layout param make a full-width sheet pinned
        // to the bottom. On a display 1080 pixels wide, lp is 1080 by wrap-content.
        getWindow().setGravity(Gravity.BOTTOM);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The layout is inflated with a null parent, so its root gets lp from setContentView
        // instead of layout params from a container.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_switch_money, null);
        setContentView(view, lp);

        mRelease0RelativeLayout = view.findViewById(R.id.release0RelativeLayout);
        mRelease2RelativeLayout = view.findViewById(R.id.release2RelativeLayout);
        mRelease3RelativeLayout = view.findViewById(R.id.release3RelativeLayout);
        mRelease4RelativeLayout = view.findViewById(R.id.release4RelativeLayout);
        mRelease5RelativeLayout = view.findViewById(R.id.release5RelativeLayout);
        mCancelRelativeLayout = view.findViewById(R.id.cancelRelativeLayout);
        mRelease0RelativeLayout.setOnClickListener(this);
        mRelease2RelativeLayout.setOnClickListener(this);
        mRelease3RelativeLayout.setOnClickListener(this);
        mRelease4RelativeLayout.setOnClickListener(this);
        mRelease5RelativeLayout.setOnClickListener(this);
        mCancelRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLeftBtnClick(SwitchMoneyDialog.this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the five amount rows use this listener, and an unlisted id ends with no callback.
        // Ids map to 0.0, 2.0, 3.0, 4.0 and 5.0, and no row sends 1.0.
        switch (v.getId()) {
            case R.id.release0RelativeLayout:
                listener.onOkListener(SwitchMoneyDialog.this,0.0);
                break;
            case R.id.release2RelativeLayout:
                listener.onOkListener(SwitchMoneyDialog.this,2.0);
                break;
            case R.id.release3RelativeLayout:
                listener.onOkListener(SwitchMoneyDialog.this,3.0);
                break;
            case R.id.release4RelativeLayout:
                listener.onOkListener(SwitchMoneyDialog.this,4.0);
                break;
            case R.id.release5RelativeLayout:
                listener.onOkListener(SwitchMoneyDialog.this,5.0);
                break;
        }
    }
}
