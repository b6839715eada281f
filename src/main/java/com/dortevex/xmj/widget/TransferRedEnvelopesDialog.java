/*
 * Shows a full-screen-wide modal dialog that displays a money amount taken from a JSON object
 * given to the constructor. The constructor only stores the context, JSON and listener; onCreate
 * inflates the layout, binds the views, registers click handlers, applies the window setup in
 * initDialog and then writes the JSON "amount" field into the money text. A tap on the close area
 * is passed to the caller's listener, the back key dismisses the dialog and outside taps are
 * ignored.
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

import org.json.JSONObject;

/**
 * 转增红包Dialog
 */
public class TransferRedEnvelopesDialog extends Dialog implements View.OnClickListener {
    private RelativeLayout mCloseRelativeLayout;
    private RelativeLayout mNoOpenRelativeLayout;
    private RelativeLayout mHasOpenRelativeLayout;
    private RelativeLayout mNoOpenBgRelativeLayout;
    private ImageView mBottomImageView;
    private ImageView mTopImageView;
    private ImageView mOpenImageView;
    private TextView mTipTextView;
    private TextView mMoneyTextView;
    private DialogClickListener listener;
    private Context context;
    private JSONObject mJson;
    private String mErrText;
    private String mMonetText;

    /**
     * Nothing is inflated here; the JSON and listener are held as given until onCreate runs when
     * the dialog is first created or shown.
     */
    public TransferRedEnvelopesDialog(Context context, JSONObject json, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
        this.mJson = json;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_transfer_red_envelopes);

        mBottomImageView = (ImageView) this.findViewById(R.id.bottomImageView);
        mTopImageView = (ImageView) this.findViewById(R.id.topImageView);
        mOpenImageView = (ImageView) this.findViewById(R.id.openImageView);
        mTipTextView = (TextView) this.findViewById(R.id.tipTextView);
        mCloseRelativeLayout = (RelativeLayout) this.findViewById(R.id.closeRelativeLayout);
        mNoOpenRelativeLayout = (RelativeLayout) this.findViewById(R.id.noOpenRelativeLayout);
        mHasOpenRelativeLayout = (RelativeLayout) this.findViewById(R.id.hasOpenRelativeLayout);
        mNoOpenBgRelativeLayout = (RelativeLayout) this.findViewById(R.id.noOpenBgRelativeLayout);
        mMoneyTextView = (TextView) this.findViewById(R.id.moneyTextView);

        mOpenImageView.setOnClickListener(this);
        mCloseRelativeLayout.setOnClickListener(this);
        // Runs after setContentView so the window already carries the inflated content when its
        // width is changed.
        this.initDialog(context);
        // optString returns an empty string for a missing key instead of throwing, so the catch
        // mainly covers a null mJson; on failure the money text keeps its layout default.
        try {
            mMoneyTextView.setText(mJson.optString("amount"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The close tap reports true as the second argument and does not dismiss by itself, so the
        // listener must close the dialog if it should disappear.
        switch (v.getId()) {
            case R.id.closeRelativeLayout:
                listener.onRightBtnClick(this, true);
                break;
        }
    }

    /**
     * 对Dialog进行初始化设置
     */
    private void initDialog(Context context) {
        this.setCanceledOnTouchOutside(false);  //点击外部不让消失
        this.setOnKeyListener(new OnKeyListener() {   //监听
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Requiring repeat count 0 reacts only to the first event of a held back key;
                // returning true consumes it, while every other key returns false and keeps
                // default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });


        Display display = this.getWindow().getWindowManager()
                .getDefaultDisplay();
        //对话框窗口的属性
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // Sets the window width to the full display width in pixels, overriding whatever width the
        // dialog style gives.
        params.width = display.getWidth();      //宽
        this.getWindow().setAttributes(params);
    }

    /**
     * Callback contract for the dialog's buttons; in this dialog the close area calls
     * onRightBtnClick with chooseCharging set to true.
     */
    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);

        void onRightBtnClick(Dialog dialog, boolean chooseCharging);
    }
}
