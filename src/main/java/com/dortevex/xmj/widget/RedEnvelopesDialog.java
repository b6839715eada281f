/*
 * Shows a dialog with a shop name, a red-envelope amount and a formatted time taken from a JSON
 * object. It also runs a five-minute countdown shown as minutes, seconds and hundredths. onCreate
 * inflates the views and configures the window, then starts the countdown by posting a Runnable to
 * a Handler. That Runnable reposts itself every 50 ms and decreases the shared mTimeOut field.
 * When mTimeOut reaches zero, or the close icon is tapped, the listener's onLeftBtnClick receives
 * the dialog. Back instead removes the pending Runnable and dismisses directly.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.xmj.R;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class RedEnvelopesDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private JSONObject mJson;
    private DialogClickListener listener;

    private TextView mNameTextView;
    private TextView mMoneyTextView;
    private TextView mTimeTextView;
    private TextView mMinuteTextView;
    private TextView mSecondTextView;
    private TextView mMinTextView;
    private ImageView mCloseImageView;

    private CountDownTimer mTimer;

    /**
     * Milliseconds left in the countdown, set in onCreate and lowered in 50 ms steps by
     * mTimeRummable.
     */
    private int mTimeOut = 0;

    /**
     * format(Object) accepts the long from the JSON as epoch milliseconds and uses the device's
     * default time zone.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public RedEnvelopesDialog(Context context, JSONObject json,
                              DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.mJson = json;
        this.context = context;
        this.listener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_red_envelopes);

        mNameTextView = findViewById(R.id.nameTextView);
        mMoneyTextView = findViewById(R.id.moneyTextView);
        mTimeTextView = findViewById(R.id.timeTextView);
        mMinuteTextView = findViewById(R.id.minuteTextView);
        mSecondTextView = findViewById(R.id.secondTextView);
        mMinTextView = findViewById(R.id.minTextView);
        mCloseImageView = findViewById(R.id.closeImageView);

        mCloseImageView.setOnClickListener(this);

        initDialog(context);

        // Five minutes is 300000 ms. It must be set before the first post so the Runnable's first
        // run sees a positive value.
        mTimeOut = 5 * 60 * 1000;
        mHandler.post(mTimeRummable);
        try {
            // optString, optDouble and optLong return fallback values instead of throwing for
            // missing keys. A missing modificationtime therefore formats as epoch zero.
            if (mJson != null) {
                mNameTextView.setText(mJson.optString("shopname"));
                // Concatenating with an empty string shows Double.toString output, so an amount of
                // 5 appears as 5.0.
                mMoneyTextView.setText(mJson.optDouble("redenvelope") + "");
                mTimeTextView.setText(mFormat.format(mJson.optLong("modificationtime")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void removeRunnable() {
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.closeImageView:
                listener.onLeftBtnClick(RedEnvelopesDialog.this);
                break;
        }

    }

    /**
     * The Handler is created during construction, so it posts to that thread's looper, which is
     * the thread that touches the views.
     */
    private Handler mHandler = new Handler();

    // 每50毫秒刷新一次倒计时
    private Runnable mTimeRummable = new Runnable() {
        @Override
        public void run() {
            // Each run subtracts 50 ms and reschedules itself before updating the views. Example:
            // with 61250 ms left, minute = 1, second = (61250 - 60000) / 1000 = 1, and the
            // hundredths value = 250 / 10 = 25.
            if (mTimeOut > 0) {
                mTimeOut = mTimeOut - 50;
                mHandler.postDelayed(this, 50);
                int minute = mTimeOut / 1000 / 60;
                int second = (mTimeOut - minute * 60 * 1000) / 1000;
                int millisUntilFinished = mTimeOut % 1000 / 10;
                mMinuteTextView.setText("" + minute);
                mSecondTextView.setText(Integer.toString(second));
                mMinTextView.setText(Integer.toString(millisUntilFinished));
            } else {
                mMinTextView.setText("0");
                mSecondTextView.setText("00");
                mMinTextView.setText("00");
                mHandler.removeCallbacks(this);
                listener.onLeftBtnClick(RedEnvelopesDialog.this);
            }

        }
    };

    private void timer() {
        mTimer = new CountDownTimer(mTimeOut, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                int minute = (int) millisUntilFinished / 60 / 1000;
                int second = (int) (millisUntilFinished - minute * 60 * 1000) / 1000;
                millisUntilFinished = (int) millisUntilFinished % 1000 / 10;

                mMinTextView.setText(Integer.toString(minute));
                mSecondTextView.setText(Integer.toString(second));
                mMinTextView.setText(Integer.toString((int) millisUntilFinished));

            }

            @Override
            public void onFinish() {
                listener.onLeftBtnClick(RedEnvelopesDialog.this);
                mTimer.onFinish();
            }
        };
        mTimer.start();
    }

    /**
     * Ignores taps outside the dialog and sets its width to six sevenths of the display width. In
     * integer math on a 1080-pixel display, 1080 / 7 = 154, times 6 = 924.
     */
    private void initDialog(Context context) {

        setCanceledOnTouchOutside(false);// 点击Dialog外部区域不关闭Dialog
        this.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    // Removing the pending Runnable keeps the countdown from reaching zero later
                    // and calling the listener after the dialog is gone.
                    mHandler.removeCallbacks(mTimeRummable);
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = this.getWindow().getWindowManager().getDefaultDisplay().getWidth() / 7 * 6;// 设置为屏幕宽度的6/7
        getWindow().setAttributes(p); // 设置生效
    }

    /**
     * This dialog invokes only onLeftBtnClick, from the close icon and from the countdown's end.
     */
    public interface DialogClickListener {

        /**
         * 左边按钮点击事件
         *
         * @param dialog 当前的弹框
         */
        void onLeftBtnClick(Dialog dialog);

        void onRightBtnClick(Dialog dialog, String content);
    }


}
