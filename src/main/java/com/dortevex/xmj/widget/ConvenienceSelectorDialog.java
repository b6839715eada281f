/*
 * Shows a full-width dialog for one device, labelled with the serial number passed in, that cannot
 * be dismissed by touching outside it. The caller pushes lock and light state in through
 * setDrugStatus, setLeftStatus and setRightStatus, and taps are reported back through
 * DialogClickListener. That state is cached in fields, so each later tap sends the latest lock and
 * light values with its callback. Two Runnables on one Handler drive second-by-second countdowns:
 * one for a Bluetooth disconnect notice and one for the right tile's working time. The setters
 * touch views found in onCreate, so they only work once the dialog has been shown.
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

public class ConvenienceSelectorDialog extends Dialog implements View.OnClickListener {

    private DialogClickListener listener;
    private RelativeLayout mDrugRelativeLayout, mLeftOutRelativeLayout, mLeftInRelativeLayout;
    private RelativeLayout mRightOutRelativeLayout, mRightInRelativeLayout;
    private ImageView mDrugImageView, mCloseImageView, mMapImageView, mRightImageView;
    private TextView mDrugOpenTextView, mSnTextView, mMapOpenTextView, mTimeTextView;

    private CheckBox mTvCheckBox;
    private RelativeLayout mTvRelativeLayout;
    /**
     * mIsTvCheck mirrors the TV checkbox and is flipped by hand on each tap, so it stays in step
     * only while setTvCheckBox is its one other writer; mIsDrugLock is set only by setDrugStatus.
     */
    private boolean mIsTvCheck,mIsDrugLock;

    /**
     * Seconds left in the Bluetooth countdown; zero means no countdown is running or it has
     * already finished.
     */
    private int mBlueToothTimeOut;

    /**
     * Seconds left in the right tile's working countdown, set in setRightStatus as 140 minus the
     * elapsed value passed in.
     */
    private int mRightTimeOut;
    private Context context;
    private TextView mRightTimeTextView;
    private String mSn;
    private LinearLayout mRightTimeLinearLayout;
    /**
     * Created on the constructing thread, normally the main thread, so both Runnables update views
     * there; each countdown is a single chain that reposts itself.
     */
    private Handler mHandler = new Handler();
    /**
     * Last values parsed by setLeftStatus and setRightStatus; they stay 0 until those run, and
     * onClick forwards them unchanged.
     */
    private int mLeftLock,mRightLock,mRightLight;
    public interface DialogClickListener {

        /**
         * type is 1 for the left tile, 2 for the right tile, 3 for the TV checkbox and 4 for the
         * drug tile; lock and light carry the cached state for that target, with 0 where it has
         * none.
         */
        void onLeftBtnClick(Dialog dialog, int type, int lock, int light);

        /**
         * isTimeOut is true when the Bluetooth countdown runs out and false when the user taps
         * close.
         */
        void onRightBtnClick(Dialog dialog, boolean isTimeOut);
    }


    /**
     * listener must be non-null, because every tap and the end of the Bluetooth countdown call it
     * without a check.
     */
    public ConvenienceSelectorDialog(Context context, String sn, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
        this.mSn = sn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_convenience_selector);

        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mDrugRelativeLayout = (RelativeLayout) findViewById(R.id.drugRelativeLayout);
        mLeftOutRelativeLayout = (RelativeLayout) findViewById(R.id.leftOutRelativeLayout);
        mLeftInRelativeLayout = (RelativeLayout) findViewById(R.id.leftInRelativeLayout);
        mRightOutRelativeLayout = (RelativeLayout) findViewById(R.id.rightOutRelativeLayout);
        mRightInRelativeLayout = (RelativeLayout) findViewById(R.id.rightInRelativeLayout);
        mRightImageView = (ImageView) findViewById(R.id.rightImageView);
        mRightTimeLinearLayout = (LinearLayout) findViewById(R.id.rightTimeLinearLayout);
        mRightTimeTextView = (TextView) findViewById(R.id.rightTimeTextView);
        mDrugImageView = (ImageView) findViewById(R.id.drugImageView);
        mDrugOpenTextView = (TextView) findViewById(R.id.drugOpenTextView);
        mMapImageView = (ImageView) findViewById(R.id.mapImageView);
        mMapOpenTextView = (TextView) findViewById(R.id.mapOpenTextView);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mCloseImageView = (ImageView) findViewById(R.id.closeImageView);
        mTvRelativeLayout = (RelativeLayout) findViewById(R.id.tvRelativeLayout);
        mTvCheckBox = (CheckBox) findViewById(R.id.tvCheckBox);

        mSnTextView.setText(mSn);
        initDialog(context);

        mDrugRelativeLayout.setOnClickListener(this);
        mLeftOutRelativeLayout.setOnClickListener(this);
        mRightOutRelativeLayout.setOnClickListener(this);
        mCloseImageView.setOnClickListener(this);
        mTvCheckBox.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.drugRelativeLayout:
                // The drug tile turns its boolean into lock 1 or 0 and never sends a light value.
                listener.onLeftBtnClick(ConvenienceSelectorDialog.this, 4, mIsDrugLock?1:0, 0);
                break;

            case R.id.leftOutRelativeLayout:
                listener.onLeftBtnClick(ConvenienceSelectorDialog.this, 1, mLeftLock, 0);
                break;
            case R.id.rightOutRelativeLayout:
                // Only the right tile and the TV checkbox forward mRightLight as the light
                // argument.
                listener.onLeftBtnClick(ConvenienceSelectorDialog.this, 2, mRightLock, mRightLight);
                break;
            case R.id.tvCheckBox:
                // The flag is flipped here rather than read from the CheckBox; for example, after
                // setTvCheckBox(true) the next tap sends lock 0.
                if (mIsTvCheck) {
                    mIsTvCheck = false;
                } else {
                    mIsTvCheck = true;
                }
                listener.onLeftBtnClick(ConvenienceSelectorDialog.this, 3, mIsTvCheck?1:0, mRightLight);
                break;
            case R.id.closeImageView:
                // Close stops both countdowns and zeroes their counters before notifying; it does
                // not dismiss the dialog, which leaves that to the listener.
                mBlueToothTimeOut = 0;
                mRightTimeOut = 0;
                mHandler.removeCallbacks(mBlueToothRunnable);
                mHandler.removeCallbacks(mRightTimeRunnable);
                listener.onRightBtnClick(ConvenienceSelectorDialog.this, false);
                break;
            default:
                break;
        }

    }

    public void setTvViewShow(boolean isShow) {
        mTvRelativeLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setTvCheckBox(boolean isCheckBox) {
        // Sets both the flag and the widget, so the next tap toggles from the same state; calling
        // this before onCreate throws because mTvCheckBox is still null.
        mIsTvCheck = isCheckBox;
        mTvCheckBox.setChecked(mIsTvCheck);
    }

    /**
     * 蓝牙断开倒计时
     */
    public void setBlueToothTimeOut() {
        // Restarts at 30: the text shows 30S now and the first tick a second later shows 29S.
        // Removing any pending tick first stops a second call from running two chains at double
        // speed.
        mBlueToothTimeOut = 30;
        mTimeTextView.setText("蓝牙断开倒计时" + mBlueToothTimeOut + "S");
        mHandler.removeCallbacks(mBlueToothRunnable);
        mHandler.postDelayed(mBlueToothRunnable, 1000);
    }

    /**
     * 移除蓝牙断开倒计时
     */
    public void removeBuleToothTimeOut() {
        // Cancels the countdown without calling the listener, unlike a countdown that reaches
        // zero.
        mBlueToothTimeOut = 0;
        mTimeTextView.setText("蓝牙已断开，请重新扫码");
        mHandler.removeCallbacks(mBlueToothRunnable);
    }

    private Runnable mBlueToothRunnable = new Runnable() {
        @Override
        public void run() {
            // Tracing from 30: the ticks at 1 through 30 seconds count down to 0S, and the tick at
            // 31 seconds takes the else branch, reports a timeout once and does not repost.
            if (mBlueToothTimeOut > 0) {
                mBlueToothTimeOut--;
                mTimeTextView.setText("蓝牙断开倒计时" + mBlueToothTimeOut + "S");
                mHandler.postDelayed(this, 1000);
            } else {
                mTimeTextView.setText("蓝牙已断开，请重新扫码");
                mHandler.removeCallbacks(this);
                listener.onRightBtnClick(ConvenienceSelectorDialog.this, true);
            }
        }
    };

    /**
     * 设置充药仓状态
     */
    public void setDrugStatus(boolean isLock) {
        // true shows the open text on the work background, and false shows the image on the normal
        // background; the flag is kept for the drug tile's next tap.
        mIsDrugLock = isLock;
        if (!mIsDrugLock) {
            mDrugOpenTextView.setVisibility(View.GONE);
            mDrugImageView.setVisibility(View.VISIBLE);
            mDrugRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_sterilizer_in_normal_bg);
        } else {
            mDrugOpenTextView.setVisibility(View.VISIBLE);
            mDrugImageView.setVisibility(View.GONE);
            mDrugRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_sterilizer_in_work_bg);
        }
    }

    /**
     * 设置左仓状态
     *
     * @param lock,light,timeOut
     */
    public void setLeftStatus(String lock, String light, String timeOut) {
         // lock must be a decimal integer string, or Integer.valueOf throws NumberFormatException;
         // any nonzero value counts as open.
         mLeftLock = Integer.valueOf(lock);
        if (mLeftLock == 0) {
            mMapOpenTextView.setVisibility(View.GONE);
            mMapImageView.setVisibility(View.VISIBLE);
            mLeftInRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_sterilizer_in_normal_bg);
        } else {
            mMapOpenTextView.setVisibility(View.VISIBLE);
            mMapImageView.setVisibility(View.GONE);
            mLeftInRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_sterilizer_in_work_bg);
        }
    }

    /**
     * 设置右仓状态
     *
     * @param status
     */
    public void setRightStatus(String status, String light, String timeOut) {
        // All three strings must parse as integers, or Integer.valueOf throws before any field or
        // view changes.
        int lock = Integer.valueOf(status);
        int rightLight = Integer.valueOf(light);
        int alcohol = Integer.valueOf(timeOut);
        mRightLock = lock;
        mRightLight = rightLight;
        // The countdown runs only for lock 0 with light 1; every other combination stops it and
        // restores the idle look.
        if (mRightLock==0 && mRightLight == 1) {
            mRightInRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_sterilizer_in_work_bg);
            mRightImageView.setVisibility(View.GONE);
            mRightTimeLinearLayout.setVisibility(View.VISIBLE);
            // 剩余倒计时秒数
            mRightTimeOut = 140 - alcohol;
            // For example, timeOut "130" gives 10 seconds, while "140" or more gives zero or less
            // and goes straight to the idle look.
            if (mRightTimeOut > 0) {
                mHandler.removeCallbacks(mRightTimeRunnable);
                // post runs the first tick at once, and that tick decrements at once, so 10
                // seconds left first shows 9; removing the earlier chain first keeps repeated
                // status updates from stacking.
                mHandler.post(mRightTimeRunnable);
            } else {
                mRightTimeLinearLayout.setVisibility(View.GONE);
                mHandler.removeCallbacks(mRightTimeRunnable);
                mRightInRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_sterilizer_in_normal_bg);
                mRightImageView.setVisibility(View.VISIBLE);
            }
        } else {
            mHandler.removeCallbacks(mRightTimeRunnable);
            mRightInRelativeLayout.setBackgroundResource(R.drawable.rounded_recharge_sterilizer_in_normal_bg);
            mRightImageView.setVisibility(View.VISIBLE);
            mRightTimeLinearLayout.setVisibility(View.GONE);
        }
    }

    private Runnable mRightTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // The chain stops by not reposting once the count reaches 0, then restores the same
            // idle look as the else branch in setRightStatus.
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

    private void initDialog(Context context) {
        setCanceledOnTouchOutside(false);//点击外部是否取消
        setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the first key event of a back press is handled, so a held key does not
                // dismiss again. Both countdowns are cancelled so no tick touches views or calls
                // the listener after dismissal, and returning true consumes the key.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                    mHandler.removeCallbacks(mBlueToothRunnable);
                    mHandler.removeCallbacks(mRightTimeRunnable);
                    dialogInterface.dismiss();
                    return true;
                }
                return false;
            }
        });

        // Stretches the window to the full display width; the height stays as the style and layout
        // define it.
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = display.getWidth();
        getWindow().setAttributes(lp);
    }

}
