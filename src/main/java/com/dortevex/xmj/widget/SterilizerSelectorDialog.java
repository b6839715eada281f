/*
 * Shows a full-width control dialog for a device whose sn is shown at the top, with a left and a
 * right compartment, an optional check box and a Bluetooth countdown label. Callers push state in
 * through setLeftStatus, setRightStatus and setBlueToothTimeOut; each starts or stops a one-second
 * Runnable on the shared mHandler, which counts a field down and redraws a label. Taps on the
 * compartments and the check box report through onLeftBtnClick with type 1, 2 or 3, and the close
 * icon and an expired Bluetooth countdown report through onRightBtnClick. Pending runnables are
 * removed on a close tap and on BACK.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.xmj.R;

public class SterilizerSelectorDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private DialogClickListener listener;
    /**
     * Seconds left on the three countdowns, plus the last door and state values stored by
     * setLeftStatus and setRightStatus, which onClick forwards to the listener.
     */
    private int mBlueToothTimeOut, mLeftTimeOut, mRightTimeOut, mLeftLock, mLeftLight,
            mRightLock, mRightLight;
    /**
     * Tracks the check box: it is flipped in onClick and set by setTvCheckBox.
     */
    private boolean mIsTvCheck;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the dialog; all three runnables share it.
     */
    private Handler mHandler = new Handler();
    private String mSn;
    private TextView mSnTextView, mLeftTimeTextView, mRightTimeTextView, mTimeTextView;
    private RelativeLayout mLeftOutRelativeLayout, mLeftInRelativeLayout,
            mRightOutRelativeLayout, mRightInRelativeLayout, mTvRelativeLayout;
    private ImageView mCloseImageView, mLeftImageView, mRightImageView;
    private LinearLayout mLeftTimeLinearLayout, mRightTimeLinearLayout;
    private CheckBox mTvCheckBox;

    public SterilizerSelectorDialog(Context context, String sn, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
        this.mSn = sn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sterilizer_selector);

        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mLeftOutRelativeLayout = (RelativeLayout) findViewById(R.id.leftOutRelativeLayout);
        mLeftInRelativeLayout = (RelativeLayout) findViewById(R.id.leftInRelativeLayout);
        mLeftImageView = (ImageView) findViewById(R.id.leftImageView);
        mLeftTimeLinearLayout = (LinearLayout) findViewById(R.id.leftTimeLinearLayout);
        mLeftTimeTextView = (TextView) findViewById(R.id.leftTimeTextView);
        mRightOutRelativeLayout = (RelativeLayout) findViewById(R.id.rightOutRelativeLayout);
        mRightInRelativeLayout = (RelativeLayout) findViewById(R.id.rightInRelativeLayout);
        mRightImageView = (ImageView) findViewById(R.id.rightImageView);
        mRightTimeLinearLayout = (LinearLayout) findViewById(R.id.rightTimeLinearLayout);
        mRightTimeTextView = (TextView) findViewById(R.id.rightTimeTextView);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mCloseImageView = (ImageView) findViewById(R.id.closeImageView);
        mTvRelativeLayout = (RelativeLayout) findViewById(R.id.tvRelativeLayout);
        mTvCheckBox = (CheckBox) findViewById(R.id.tvCheckBox);

        mSnTextView.setText(mSn);
        initDialog(context);

        mLeftOutRelativeLayout.setOnClickListener(this);
        mRightOutRelativeLayout.setOnClickListener(this);
        mCloseImageView.setOnClickListener(this);
        mTvCheckBox.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftOutRelativeLayout:
                // type 1 is the left compartment and 2 the right. power and state carry the door
                // and state values last stored, which are 0 if no status has been set yet.
                listener.onLeftBtnClick(this, 1, mLeftLock, mLeftLight);
                break;
            case R.id.rightOutRelativeLayout:
                listener.onLeftBtnClick(this, 2, mRightLock, mRightLight);
                break;
            case R.id.tvCheckBox:
                // The CheckBox toggles its own checked state on a tap; mIsTvCheck is flipped
                // separately here, so setTvCheckBox is what keeps the two in step when the state
                // is set from code.
                if (mIsTvCheck) {
                    mIsTvCheck = false;
                } else {
                    mIsTvCheck = true;
                }
                // type 3 sends the new check state as 1 or 0 in the power slot; the state slot
                // reuses mRightLight.
                listener.onLeftBtnClick(this, 3, mIsTvCheck ? 1 : 0, mRightLight);
                break;
            case R.id.closeImageView:
                // Zeroing the counters and removing all three runnables stops every countdown
                // before the listener is called; isTimer false marks a close tap.
                mBlueToothTimeOut = 0;
                mLeftTimeOut = 0;
                mRightTimeOut = 0;
                mHandler.removeCallbacks(mBlueToothRunnable);
                mHandler.removeCallbacks(mLeftTimeRunnable);
                mHandler.removeCallbacks(mRightTimeRunnable);
                listener.onRightBtnClick(this, false);
                break;
        }
    }

    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog, int type, int power, int state);

        /**
         * isTimer is true when the Bluetooth countdown reached zero and false when the close icon
         * was tapped.
         */
        void onRightBtnClick(Dialog dialog, boolean isTimer);
    }

    public void setTvViewShow(boolean isShow) {
        mTvRelativeLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setTvCheckBox(boolean isCheck) {
        mIsTvCheck = isCheck;
        mTvCheckBox.setChecked(isCheck);
    }

    /**
     * Restarts the countdown at 30. The label shows 30 at once, any pending tick is removed so
     * that two chains never run together, and the first decrement comes one second later.
     * mTimeTextView is set in onCreate, so call this only after the dialog is created.
     */
    public void setBlueToothTimeOut() {
        mBlueToothTimeOut = 30;
        mTimeTextView.setText("蓝牙断开倒计时" + mBlueToothTimeOut + "S");
        mHandler.removeCallbacks(mBlueToothRunnable);
        mHandler.postDelayed(mBlueToothRunnable, 1000);
    }

    /**
     * Stops the Bluetooth countdown and shows the disconnected text, but unlike the runnable
     * reaching zero, it does not call the listener.
     */
    public void removeBuleToothTimeOut() {
        mBlueToothTimeOut = 0;
        mTimeTextView.setText("蓝牙已断开，请重新扫码");
        mHandler.removeCallbacks(mBlueToothRunnable);
    }

    /**
     * Each argument is parsed with Integer.valueOf, so a null or non-numeric string throws
     * NumberFormatException before any field changes. Only door 0 with state 1 shows the working
     * background and the countdown. For example, left_timer "100" gives 140 - 100 = 40, and the
     * label shows 39 after the first tick. A timer of 140 or more hides the countdown at once,
     * while the working background stays.
     */
    public void setLeftStatus(String left_door, String left_state, String left_timer) {
        int leftDoor = Integer.valueOf(left_door);
        int leftState = Integer.valueOf(left_state);
        int leftTimer = Integer.valueOf(left_timer); //小于140，倒计时
        mLeftLock = leftDoor;
        mLeftLight = leftState;
        if (leftDoor == 0 && leftState == 1) {
            mLeftInRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_sterilizer_in_work_bg);
            mLeftImageView.setVisibility(View.GONE);
            mLeftTimeLinearLayout.setVisibility(View.VISIBLE);
            mLeftTimeOut = 140 - leftTimer;
            if (mLeftTimeOut > 0) {
                // Removing before posting keeps a single tick chain when status updates arrive
                // during a countdown; the first tick runs without delay.
                mHandler.removeCallbacks(mLeftTimeRunnable);
                mHandler.post(mLeftTimeRunnable);
            } else {
                mLeftTimeLinearLayout.setVisibility(View.GONE);
                mHandler.removeCallbacks(mLeftTimeRunnable);
            }
        } else {
            // Any other door and state pair cancels the countdown and restores the idle background
            // and icon.
            mHandler.removeCallbacks(mLeftTimeRunnable);
            mLeftInRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_sterilizer_in_normal_bg);
            mLeftImageView.setVisibility(View.VISIBLE);
            mLeftTimeLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same rules as setLeftStatus, for the right compartment, with its own counter and runnable on
     * the shared handler.
     */
    public void setRightStatus(String right_door, String right_state, String right_timer) {
        int rightDoor = Integer.valueOf(right_door);
        int rightState = Integer.valueOf(right_state);
        int rightTimer = Integer.valueOf(right_timer); //小于140，倒计时
        mRightLock = rightDoor;
        mRightLight = rightState;
        if (rightDoor == 0 && rightState == 1) {
            mRightInRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_sterilizer_in_work_bg);
            mRightImageView.setVisibility(View.GONE);
            mRightTimeLinearLayout.setVisibility(View.VISIBLE);
            mRightTimeOut = 140 - rightTimer;
            if (mRightTimeOut > 0) {
                mHandler.removeCallbacks(mRightTimeRunnable);
                mHandler.post(mRightTimeRunnable);
            } else {
                mRightTimeLinearLayout.setVisibility(View.GONE);
                mHandler.removeCallbacks(mRightTimeRunnable);
            }
        } else {
            mHandler.removeCallbacks(mRightTimeRunnable);
            mRightInRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_sterilizer_in_normal_bg);
            mRightImageView.setVisibility(View.VISIBLE);
            mRightTimeLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Ticks once a second while mBlueToothTimeOut is positive. At zero it shows the disconnected
     * text and calls onRightBtnClick with isTimer true, once per countdown.
     */
    private Runnable mBlueToothRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBlueToothTimeOut > 0) {
                mBlueToothTimeOut--;
                mTimeTextView.setText("蓝牙断开倒计时" + mBlueToothTimeOut + "S");
                mHandler.postDelayed(this, 1000);
            } else {
                mTimeTextView.setText("蓝牙已断开，请重新扫码");
                mHandler.removeCallbacks(this);
                listener.onRightBtnClick(SterilizerSelectorDialog.this, true);
            }
        }
    };
    /**
     * Decrements before drawing, so the label reaches 0 on the last rescheduled tick. The next
     * tick finds 0 and restores the idle background and icon. For example, a start value of 2
     * shows 1, then 0, then resets.
     */
    private Runnable mLeftTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLeftTimeOut > 0) {
                mLeftTimeOut--;
                mLeftTimeTextView.setText("倒计时" + mLeftTimeOut + "秒...");
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(this);
                mLeftInRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_sterilizer_in_normal_bg);
                mLeftImageView.setVisibility(View.VISIBLE);
                mLeftTimeLinearLayout.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Right-side counterpart of mLeftTimeRunnable, driven by mRightTimeOut.
     */
    private Runnable mRightTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRightTimeOut > 0) {
                mRightTimeOut--;
                mRightTimeTextView.setText("倒计时" + mRightTimeOut + "秒...");
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(this);
                mRightInRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_sterilizer_in_normal_bg);
                mRightImageView.setVisibility(View.VISIBLE);
                mRightTimeLinearLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Outside touches never cancel the dialog. A non-repeated BACK event removes all three
     * runnables before dismissing, so no countdown tick runs afterwards, but the listener is not
     * called. The window width is then set to the display width.
     */
    private void initDialog(Context context) {

        setCanceledOnTouchOutside(false);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && event.getRepeatCount() == 0) {
                    mHandler.removeCallbacks(mBlueToothRunnable);
                    mHandler.removeCallbacks(mLeftTimeRunnable);
                    mHandler.removeCallbacks(mRightTimeRunnable);
                    dialog.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
        Display d = this.getWindow().getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = this.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = d.getWidth(); // 宽度设置为屏幕宽度
        this.getWindow().setAttributes(p);
    }
}
