/*
 * Shows a dialog with twelve numbered slots, keeps one XMJDevice record per slot in mDevices, and
 * reports the slot the user picks to a DialogClickListener. initList and setDefaultXMJ reset the
 * list to twelve entries, and setDevice, the setStatus and setNormalStatus overloads and
 * setPrivateDevice update or append the entry for a position. The setStatus overloads and
 * upDataCabinetView repaint the slot views, which exist only after onCreate has run. Tapping a
 * slot passes the entry at that list index to onRightBtnClick, while the random button passes the
 * entry chosen by getMAXTimeDevice, which passes over candidates whose mac is in the static
 * mErrMacList shared by every instance. A 30-second countdown on mHandler, armed by
 * setTimeRunnable, calls onLeftBtnClick with true when it runs out, and upDataCabinetXMJ sends the
 * whole list to ServiceApi as one delimited string.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.XMJDevice;
import com.dortevex.xmj.util.BluetoothUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 机柜端口选择
 */
public class CabinetSelectorDialog extends Dialog implements View.OnClickListener {
    /**
     * 存放故障设备mac
     */
    public static List<String> mErrMacList = new ArrayList<>();
    /**
     * Kept from the constructor and passed to initDialog from onCreate; upDataCabinetXMJ takes its
     * own Context argument instead of this one.
     */
    private Context context;
    /**
     * Written to snTextView in onCreate when not null; nothing else reads it, so changing it after
     * onCreate does not change the view.
     */
    private String mSn;
    private RelativeLayout mRandomRelativeLayout, mCloseRelativeLayout;
    /**
     * Tap targets for slots 1 to 12. mSelectorListener maps each one to a fixed index of mDevices
     * (slot 1 to index 0), not to the entry whose position matches.
     */
    private LinearLayout mXmj1LinearLayout, mXmj2LinearLayout, mXmj3LinearLayout, mXmj4LinearLayout, mXmj5LinearLayout,
            mXmj6LinearLayout, mXmj7LinearLayout, mXmj8LinearLayout, mXmj9LinearLayout, mXmj10LinearLayout, mXmj11LinearLayout,
            mXmj12LinearLayout;
    /**
     * Per slot, the Bg holder carries the state drawable chosen in upDataView and the Bat holder
     * carries the battery level drawable; upDataView hides the Bat holder for slots without a
     * usable mac and for private ones.
     */
    private RelativeLayout mXmj1BgRelativeLayout, mXmj1BatRelativeLayout, mXmj2BgRelativeLayout, mXmj2BatRelativeLayout,
            mXmj3BgRelativeLayout, mXmj3BatRelativeLayout, mXmj4BgRelativeLayout, mXmj4BatRelativeLayout, mXmj5BgRelativeLayout,
            mXmj5BatRelativeLayout, mXmj6BgRelativeLayout, mXmj6BatRelativeLayout, mXmj7BgRelativeLayout, mXmj7BatRelativeLayout,
            mXmj8BgRelativeLayout, mXmj8BatRelativeLayout, mXmj9BgRelativeLayout, mXmj9BatRelativeLayout, mXmj10BgRelativeLayout,
            mXmj10BatRelativeLayout, mXmj11BgRelativeLayout, mXmj11BatRelativeLayout, mXmj12BgRelativeLayout, mXmj12BatRelativeLayout;
    /**
     * The twelve Bat text views show the battery string of the matching position, or are emptied
     * by upDataView.
     */
    private TextView mSnTextView, mXmj1BatTextView, mXmj2BatTextView, mXmj3BatTextView, mXmj4BatTextView, mXmj5BatTextView,
            mXmj6BatTextView, mXmj7BatTextView, mXmj8BatTextView, mXmj9BatTextView, mXmj10BatTextView, mXmj11BatTextView,
            mXmj12BatTextView;
    /**
     * Receives every result: onLeftBtnClick for close and timeout, onRightBtnClick for a chosen
     * slot. It is called without a null check, so a null listener throws on the first click or
     * timeout.
     */
    private DialogClickListener listener;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the dialog, so the
     * countdown runs on that thread and may write to views; building the dialog on a thread
     * without a Looper throws.
     */
    private Handler mHandler = new Handler();
    /**
     * Seconds left in the countdown; set to 30 by setTimeRunnable and lowered by one per tick of
     * mTimeOutRunnable until it reaches 0.
     */
    private int mTimeOut;
    private TextView mTimeTextView;
    /**
     * One XMJDevice per slot, matched by its getPosition string. mSelectorListener,
     * getXMJMacListStr and the starting pick of getMAXTimeDevice go by list order, and initList
     * and setDefaultXMJ build the list in position order 1 to 12.
     */
    private ArrayList<XMJDevice> mDevices = new ArrayList<>();
    /**
     * Allows one timeout report per arming: mTimeOutRunnable calls onLeftBtnClick only while this
     * is true and clears it first; setIsShowTimeOut(false) lets the count run without that report.
     */
    private boolean mIsShowTimeOut;

    /**
     * 构造函数
     *
     * @param context
     * @param sn
     * @param clickListener
     */
    public CabinetSelectorDialog(Context context, String sn, DialogClickListener clickListener) {
        // Applies the CabinetSelectorDialog style; no views are looked up here, so setters that
        // repaint have to wait until onCreate has run.
        super(context, R.style.CabinetSelectorDialog);
        this.mSn = sn;
        this.context = context;
        listener = clickListener;
    }

    /**
     * Runs when the dialog is first created: inflates the layout, sizes the window, looks up every
     * view and wires the click handlers. setTimeRunnable and the repainting setters write to these
     * views, so they depend on this having run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before findViewById, which returns null for every id until
        // then.
        setContentView(R.layout.dialog_cabinet_selector);
        // initDialog sets the back-key handling and reads the window attributes, using the context
        // stored by the constructor.
        initDialog(context);
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mXmj1LinearLayout = (LinearLayout) findViewById(R.id.xmj1LinearLayout);
        mXmj1BgRelativeLayout = (RelativeLayout) findViewById(R.id.xmj1BgRelativeLayout);
        mXmj1BatTextView = (TextView) findViewById(R.id.xmj1BatTextView);

        mXmj2LinearLayout = (LinearLayout) findViewById(R.id.xmj2LinearLayout);
        mXmj2BgRelativeLayout = (RelativeLayout) findViewById(R.id.xmj2BgRelativeLayout);
        mXmj2BatTextView = (TextView) findViewById(R.id.xmj2BatTextView);

        mXmj3LinearLayout = (LinearLayout) findViewById(R.id.xmj3LinearLayout);
        mXmj3BgRelativeLayout = (RelativeLayout) findViewById(R.id.xmj3BgRelativeLayout);
        mXmj3BatTextView = (TextView) findViewById(R.id.xmj3BatTextView);

        mXmj4LinearLayout = (LinearLayout) findViewById(R.id.xmj4LinearLayout);
        mXmj4BgRelativeLayout = (RelativeLayout) findViewById(R.id.xmj4BgRelativeLayout);
        mXmj4BatTextView = (TextView) findViewById(R.id.xmj4BatTextView);

        mXmj5LinearLayout = (LinearLayout) findViewById(R.id.xmj5LinearLayout);
        mXmj5BgRelativeLayout = (RelativeLayout) findViewById(R.id.xmj5BgRelativeLayout);
        mXmj5BatTextView = (TextView) findViewById(R.id.xmj5BatTextView);

        mXmj6LinearLayout = (LinearLayout) findViewById(R.id.xmj6LinearLayout);
        mXmj6BgRelativeLayout = (RelativeLayout) findViewById(R.id.xmj6BgRelativeLayout);
        mXmj6BatTextView = (TextView) findViewById(R.id.xmj6BatTextView);

        mXmj7LinearLayout = (LinearLayout) findViewById(R.id.xmj7LinearLayout);
        mXmj7BgRelativeLayout = (RelativeLayout) findViewById(R.id.xmj7BgRelativeLayout);
        mXmj7BatTextView = (TextView) findViewById(R.id.xmj7BatTextView);

        mXmj8LinearLayout = (LinearLayout) findViewById(R.id.xmj8LinearLayout);
        mXmj8BgRelativeLayout = (RelativeLayout) findViewById(R.id.xmj8BgRelativeLayout);
        mXmj8BatTextView = (TextView) findViewById(R.id.xmj8BatTextView);

        mXmj9LinearLayout = (LinearLayout) findViewById(R.id.xmj9LinearLayout);
        mXmj9BgRelativeLayout = (RelativeLayout) findViewById(R.id.xmj9BgRelativeLayout);
        mXmj9BatTextView = (TextView) findViewById(R.id.xmj9BatTextView);

        mXmj10LinearLayout = (LinearLayout) findViewById(R.id.xmj10LinearLayout);
        mXmj10BgRelativeLayout = (RelativeLayout) findViewById(R.id.xmj10BgRelativeLayout);
        mXmj10BatTextView = (TextView) findViewById(R.id.xmj10BatTextView);

        mXmj11LinearLayout = (LinearLayout) findViewById(R.id.xmj11LinearLayout);
        mXmj11BgRelativeLayout = (RelativeLayout) findViewById(R.id.xmj11BgRelativeLayout);
        mXmj11BatTextView = (TextView) findViewById(R.id.xmj11BatTextView);

        mXmj12LinearLayout = (LinearLayout) findViewById(R.id.xmj12LinearLayout);
        mXmj12BgRelativeLayout = (RelativeLayout) findViewById(R.id.xmj12BgRelativeLayout);
        mXmj12BatTextView = (TextView) findViewById(R.id.xmj12BatTextView);

        mRandomRelativeLayout = (RelativeLayout) findViewById(R.id.randomRelativeLayout);
        mCloseRelativeLayout = (RelativeLayout) findViewById(R.id.closeRelativeLayout);
        mXmj1BatRelativeLayout = (RelativeLayout) findViewById(R.id.xmj1BatRelativeLayout);
        mXmj2BatRelativeLayout = (RelativeLayout) findViewById(R.id.xmj2BatRelativeLayout);
        mXmj3BatRelativeLayout = (RelativeLayout) findViewById(R.id.xmj3BatRelativeLayout);
        mXmj4BatRelativeLayout = (RelativeLayout) findViewById(R.id.xmj4BatRelativeLayout);
        mXmj5BatRelativeLayout = (RelativeLayout) findViewById(R.id.xmj5BatRelativeLayout);
        mXmj6BatRelativeLayout = (RelativeLayout) findViewById(R.id.xmj6BatRelativeLayout);
        mXmj7BatRelativeLayout = (RelativeLayout) findViewById(R.id.xmj7BatRelativeLayout);
        mXmj8BatRelativeLayout = (RelativeLayout) findViewById(R.id.xmj8BatRelativeLayout);
        mXmj9BatRelativeLayout = (RelativeLayout) findViewById(R.id.xmj9BatRelativeLayout);
        mXmj10BatRelativeLayout = (RelativeLayout) findViewById(R.id.xmj10BatRelativeLayout);
        mXmj11BatRelativeLayout = (RelativeLayout) findViewById(R.id.xmj11BatRelativeLayout);
        mXmj12BatRelativeLayout = (RelativeLayout) findViewById(R.id.xmj12BatRelativeLayout);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);

        // A null sn leaves the layout's own text in place.
        if (mSn != null) {
            mSnTextView.setText(mSn);
        }

        // Close and random go to this class's onClick; the twelve slot views go to
        // mSelectorListener. mSelectorListener is a field whose initializer runs before the
        // constructor body, so it is already set here.
        mRandomRelativeLayout.setOnClickListener(this);
        mCloseRelativeLayout.setOnClickListener(this);
        mXmj1LinearLayout.setOnClickListener(mSelectorListener);
        mXmj2LinearLayout.setOnClickListener(mSelectorListener);
        mXmj3LinearLayout.setOnClickListener(mSelectorListener);
        mXmj4LinearLayout.setOnClickListener(mSelectorListener);
        mXmj5LinearLayout.setOnClickListener(mSelectorListener);
        mXmj6LinearLayout.setOnClickListener(mSelectorListener);
        mXmj7LinearLayout.setOnClickListener(mSelectorListener);
        mXmj8LinearLayout.setOnClickListener(mSelectorListener);
        mXmj9LinearLayout.setOnClickListener(mSelectorListener);
        mXmj10LinearLayout.setOnClickListener(mSelectorListener);
        mXmj11LinearLayout.setOnClickListener(mSelectorListener);
        mXmj12LinearLayout.setOnClickListener(mSelectorListener);
    }

    /**
     * Handles the close and random buttons. Close reports a user dismissal with isTimeOut false;
     * random asks getMAXTimeDevice for a pick and passes it on, replacing the err value with "404"
     * when the pick has no usable mac. Neither branch dismisses the dialog; the listener receives
     * the dialog instance.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeRelativeLayout:
                listener.onLeftBtnClick(CabinetSelectorDialog.this, false);
                break;
            case R.id.randomRelativeLayout:
                // getMAXTimeDevice reads mDevices.get(0) first, so the list must hold at least one
                // entry when random is pressed; an empty list throws IndexOutOfBoundsException.
                XMJDevice device = getMAXTimeDevice();
                // A pick with null, "null" or the twelve-zero mac can only be index 0 left
                // unreplaced, since every replacement needs a usable mac; the listener then sees
                // err "404" instead of that entry's own state.
                if (device.getMac() == null || device.getMac().equalsIgnoreCase("null") || device.getMac().equalsIgnoreCase("000000000000")) {
                    listener.onRightBtnClick(CabinetSelectorDialog.this, device.getPosition(), device.getMac(), device.getBattery(), "404", device.isPrivate());
                } else {
                    // Otherwise the pick's own err string is passed; for an entry taken from index
                    // 1 onward this is "1", because getMAXTimeDevice only takes candidates whose
                    // err parses to 1.
                    listener.onRightBtnClick(CabinetSelectorDialog.this, device.getPosition(), device.getMac(), device.getBattery(), device.getErr(), device.isPrivate());
                }
                break;
        }
    }

    /**
     * Arms the 30-second countdown. Trace: the first tick runs 1 s later and shows 29, the tick at
     * 30 s shows 0, and the tick at 31 s finds mTimeOut at 0 and calls onLeftBtnClick(dialog,
     * true). It writes mTimeTextView, so it needs onCreate to have run.
     */
    public void setTimeRunnable() {
        // Drops any tick still queued from an earlier arming, so calling this twice restarts the
        // count instead of running two chains that each subtract a second.
        mHandler.removeCallbacks(mTimeOutRunnable);
        mTimeOut = 30;
        mTimeTextView.setText("30");
        // Turns the timeout report back on after the previous timeout or setIsShowTimeOut(false)
        // cleared it.
        mIsShowTimeOut = true;
        // The first tick is delayed a full second, so 30 stays on screen for that second.
        mHandler.postDelayed(mTimeOutRunnable, 1000);
    }

    /**
     * Stops the countdown where it is; mTimeOut and the shown text keep their last value and
     * mIsShowTimeOut is unchanged, so setTimeRunnable is needed to start again from 30.
     */
    public void removeTimeRunnable() {
        mHandler.removeCallbacks(mTimeOutRunnable);
    }

    /**
     * Setting false lets the count keep ticking down to 0 without calling onLeftBtnClick; the next
     * setTimeRunnable sets it back to true.
     */
    public void setIsShowTimeOut(boolean isShowTimeOut) {
        mIsShowTimeOut = isShowTimeOut;
    }

    /**
     * 对外接口
     */
    public interface DialogClickListener {
        /**
         * 左键回调事件
         *
         * @param dialog
         */
        void onLeftBtnClick(Dialog dialog, boolean isTimeOut);

        /**
         * 右键回调事件
         *
         * @param dialog
         * @param xmj
         * @param mac
         * @param battery
         * @param err
         */
        void onRightBtnClick(Dialog dialog, String xmj, String mac, String battery, String err, boolean isPrivate);
    }

    /**
     * Sends the string from getXMJMacListStr, the cabinet mac and the user token to
     * ServiceApi.upDataCabinetXMJ. The reply is closed unread and a failure is not passed to the
     * dialog or its listener, so callers get no word of the outcome.
     */
    public void upDataCabinetXMJ(String cabinetMac, final Context context) {
        // Built once before the request from the current mDevices, so list changes made afterwards
        // are not part of this upload.
        final String xmjMacList = getXMJMacListStr();
        if (xmjMacList != null) {
            Map<String, String> map = new HashMap<>();
            // The cabinet mac goes through BluetoothUtil.deleteMacColon before it is sent.
            map.put("cabinetmac", BluetoothUtil.deleteMacColon(cabinetMac));
            // The list string holds ',' and '|' separators, which URLEncoder.encode turns into %2C
            // and %7C; the one-argument encode uses the platform default charset.
            map.put("portstatuses", URLEncoder.encode(xmjMacList));
            // The token comes from User.get with the passed context, not the dialog's stored one.
            map.put("token", User.get(context).getUserToken());
            // Neither callback touches views or dialog state.
            ServiceApi.upDataCabinetXMJ(map, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Closing the response releases its OkHttp connection; the body is never read.
                    response.close();

                }
            });
        }
    }

    /**
     * Joins every entry in list order as index,mac,battery,err,time with '|' between entries.
     * Example with two entries: i=0 gives "01,m1,80,1,120" and i=1 appends "|02,m2,0,0,0". The
     * index is the list position plus one, not getPosition, and a null field is written as the
     * text "null" by string concatenation. An empty list returns the empty string.
     */
    private String getXMJMacListStr() {
        String xmjMacVal = "";
        if (mDevices != null && mDevices.size() > 0) {
            for (int i = 0; i < mDevices.size(); i++) {
                XMJDevice xmjDevice = mDevices.get(i);
                String xmjMac = xmjDevice.getMac();
                String status = xmjDevice.getErr();
                String battery = xmjDevice.getBattery();
                String time = xmjDevice.getTime();
                // Indexes below 9 get a leading zero so numbers stay two digits: i=8 gives "09",
                // i=9 gives "10".
                if (i < 9) {
                    xmjMacVal += "0" + (i + 1) + "," + xmjMac + "," + battery + "," + status + "," + time;
                } else {
                    xmjMacVal += (i + 1) + "," + xmjMac + "," + battery + "," + status + "," + time;
                }
                // No separator after the last entry, so twelve entries give eleven '|' characters.
                if (i < mDevices.size() - 1) {
                    xmjMacVal += "|";
                }
            }
        }
        return xmjMacVal;
    }

    /**
     * 初始化
     *
     * @param context
     */
    private void initDialog(Context context) {
        // Taps outside the dialog do not close it; it closes through the back key or code that
        // dismisses it.
        setCanceledOnTouchOutside(false);
        // Back dismisses the dialog directly, without calling the listener, so a caller that needs
        // to know about it has to watch the dismissal itself.
        this.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // The press and the release of one back action both have repeat count 0, so both
                // reach dismiss, and dismissing an already dismissed dialog does nothing; held-key
                // repeats return false and go to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
        //屏幕宽度
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        // The window width is set to the display width in pixels so the dialog spans the screen;
        // the height stays as the style and layout define it.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = display.getWidth();
        getWindow().setAttributes(params);
    }

    /**
     * Each run is one tick. While mTimeOut is above 0 it counts down, shows the value and reposts
     * itself one second later; at 0 it stops and, if mIsShowTimeOut is still set, reports the
     * timeout once.
     */
    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTimeOut > 0) {
                // Decrement before display: from 30 the first shown value is 29, and 0 is shown on
                // the tick that reaches it, one second before the report.
                mTimeOut--;
                mTimeTextView.setText(mTimeOut + "");
                // Reposting this same Runnable keeps a single chain, and
                // removeCallbacks(mTimeOutRunnable) elsewhere can stop it because it is the same
                // instance.
                mHandler.postDelayed(this, 1000);
            } else {
                // Clears any other queued copy, so no further tick runs until setTimeRunnable
                // posts a new one.
                mHandler.removeCallbacks(this);
                if (mIsShowTimeOut) {
                    // Cleared before the callback, so a listener that rearms with setTimeRunnable
                    // inside onLeftBtnClick gets the flag set to true again and the new countdown
                    // can report; without rearming there is no second report.
                    mIsShowTimeOut = false;
                    // true tells the listener the countdown ran out, as against the false sent by
                    // the close button.
                    listener.onLeftBtnClick(CabinetSelectorDialog.this, true);
                }
            }
        }
    };

    /**
     * Slot taps report the entry at the slot's list index with no mac or state check, so an empty
     * or faulty slot reaches onRightBtnClick with its own err value. The size checks ignore taps
     * on slots beyond the list's end.
     */
    private View.OnClickListener mSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.xmj1LinearLayout:
                    // Example: with five entries, slots 1 to 5 report indices 0 to 4 and slots 6
                    // to 12 do nothing.
                    if (mDevices.size() > 0) {
                        XMJDevice device = mDevices.get(0);
                        listener.onRightBtnClick(CabinetSelectorDialog.this, device.getPosition(), device.getMac(), device.getBattery(), device.getErr(), device.isPrivate());
                    }
                    break;
                case R.id.xmj2LinearLayout:
                    if (mDevices.size() > 1) {
                        XMJDevice device = mDevices.get(1);
                        listener.onRightBtnClick(CabinetSelectorDialog.this, device.getPosition(), device.getMac(), device.getBattery(), device.getErr(), device.isPrivate());
                    }
                    break;
                case R.id.xmj3LinearLayout:
                    if (mDevices.size() > 2) {
                        XMJDevice device = mDevices.get(2);
                        listener.onRightBtnClick(CabinetSelectorDialog.this, device.getPosition(), device.getMac(), device.getBattery(), device.getErr(), device.isPrivate());
                    }
                    break;
                case R.id.xmj4LinearLayout:
                    if (mDevices.size() > 3) {
                        XMJDevice device = mDevices.get(3);
                        listener.onRightBtnClick(CabinetSelectorDialog.this, device.getPosition(), device.getMac(), device.getBattery(), device.getErr(), device.isPrivate());
                    }
                    break;
                case R.id.xmj5LinearLayout:
                    if (mDevices.size() > 4) {
                        XMJDevice device = mDevices.get(4);
                        listener.onRightBtnClick(CabinetSelectorDialog.this, device.getPosition(), device.getMac(), device.getBattery(), device.getErr(), device.isPrivate());
                    }
                    break;
                case R.id.xmj6LinearLayout:
                    if (mDevices.size() > 5) {
                        XMJDevice device = mDevices.get(5);
                        listener.onRightBtnClick(CabinetSelectorDialog.this, device.getPosition(), device.getMac(), device.getBattery(), device.getErr(), device.isPrivate());
                    }
                    break;
                case R.id.xmj7LinearLayout:
                    if (mDevices.size() > 6) {
                        XMJDevice device = mDevices.get(6);
                        listener.onRightBtnClick(CabinetSelectorDialog.this, device.getPosition(), device.getMac(), device.getBattery(), device.getErr(), device.isPrivate());
                    }
                    break;
                case R.id.xmj8LinearLayout:
                    if (mDevices.size() > 7) {
                        XMJDevice device = mDevices.get(7);
                        listener.onRightBtnClick(CabinetSelectorDialog.this, device.getPosition(), device.getMac(), device.getBattery(), device.getErr(), device.isPrivate());
                    }
                    break;
                case R.id.xmj9LinearLayout:
                    if (mDevices.size() > 8) {
                        XMJDevice device = mDevices.get(8);
                        listener.onRightBtnClick(CabinetSelectorDialog.this, device.getPosition(), device.getMac(), device.getBattery(), device.getErr(), device.isPrivate());
                    }
                    break;
                case R.id.xmj10LinearLayout:
                    if (mDevices.size() > 9) {
                        XMJDevice device = mDevices.get(9);
                        listener.onRightBtnClick(CabinetSelectorDialog.this, device.getPosition(), device.getMac(), device.getBattery(), device.getErr(), device.isPrivate());
                    }
                    break;
                case R.id.xmj11LinearLayout:
                    if (mDevices.size() > 10) {
                        XMJDevice device = mDevices.get(10);
                        listener.onRightBtnClick(CabinetSelectorDialog.this, device.getPosition(), device.getMac(), device.getBattery(), device.getErr(), device.isPrivate());
                    }
                    break;
                // Slot 12 needs all twelve entries; an entry appended for an unknown position
                // lands at index 12 or later, and no slot reports it.
                case R.id.xmj12LinearLayout:
                    if (mDevices.size() > 11) {
                        XMJDevice device = mDevices.get(11);
                        listener.onRightBtnClick(CabinetSelectorDialog.this, device.getPosition(), device.getMac(), device.getBattery(), device.getErr(), device.isPrivate());
                    }
                    break;
            }
        }
    };

    /**
     * Rebuilds the list as twelve entries, positions "1" to "12", each with the twelve-zero mac,
     * mac and private flags false and "0" for the other three constructor values. Nothing is
     * repainted; upDataCabinetView shows the result once onCreate has run.
     */
    public void setDefaultXMJ() {
        mDevices.clear();
        for (int i = 1; i < 13; i++) {
            XMJDevice device = new XMJDevice(Integer.toString(i), "0", "0", "0");
            device.setMac("000000000000");
            device.setIsMac(false);
            device.setIsPrivate(false);
            // Entries are added in position order, so list index i holds position i+1.
            mDevices.add(device);
        }
    }

    /**
     * For a known position only the mac is copied into the stored entry and its mac flag set; the
     * argument's battery, err, time and private values are dropped. For a new position the
     * argument object itself is appended, so later changes the caller makes to it show in the
     * list. Nothing is repainted.
     */
    public void setDevice(XMJDevice device) {
        // Matching is by exact position string ignoring case, so "1" and "01" count as different
        // slots.
        if (hasDeviceExit(device.getPosition())) {
            int index = getDeviceIndex(device.getPosition());
            XMJDevice xmjDevice = mDevices.get(index);
            xmjDevice.setMac(device.getMac());
            xmjDevice.setIsMac(true);
            // Writes back the same object fetched at index, so the list keeps one entry per
            // position.
            mDevices.set(index, xmjDevice);
        } else {
            // An unknown position is added at the end, so its list index need not match its
            // position.
            mDevices.add(device);
        }
    }

    /**
     * Stores battery and err for a position, sets its battery flag, clears its private flag and
     * repaints. A position not yet listed is appended with the three-argument constructor.
     * upDataView writes to views, so this needs onCreate to have run.
     */
    public void setStatus(String battery, String position, String err) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice xmjDevice = mDevices.get(index);
            xmjDevice.setBattery(battery);
            xmjDevice.setErr(err);
            xmjDevice.setIsBattery(true);
            // Every status update resets private, so setPrivateDevice has to come after the last
            // status update for a position if it is to stay private.
            xmjDevice.setIsPrivate(false);
            mDevices.set(index, xmjDevice);
        } else {
            XMJDevice newDevice = new XMJDevice(position, err, battery);
            newDevice.setIsPrivate(false);
            mDevices.add(newDevice);
        }
        upDataView();
    }

    /**
     * Same update as setStatus(battery, position, err) but without repainting, so it can be used
     * before onCreate, and many slots can be filled and then drawn once with upDataCabinetView.
     */
    public void setNormalStatus(String battery, String position, String err) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice xmjDevice = mDevices.get(index);
            xmjDevice.setBattery(battery);
            xmjDevice.setErr(err);
            xmjDevice.setIsBattery(true);
            xmjDevice.setIsPrivate(false);
            mDevices.set(index, xmjDevice);
        } else {
            XMJDevice newDevice = new XMJDevice(position, err, battery);
            newDevice.setIsPrivate(false);
            mDevices.add(newDevice);
        }
    }

    /**
     * Also stores time for a known position, which getMAXTimeDevice compares; the entry appended
     * for an unknown position is built from position, err and battery only.
     */
    public void setNormalStatus(String battery, String position, String err, String time) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice xmjDevice = mDevices.get(index);
            xmjDevice.setBattery(battery);
            xmjDevice.setErr(err);
            xmjDevice.setTime(time);
            xmjDevice.setIsBattery(true);
            xmjDevice.setIsPrivate(false);
            mDevices.set(index, xmjDevice);
        } else {
            XMJDevice newDevice = new XMJDevice(position, err, battery);
            newDevice.setIsPrivate(false);
            mDevices.add(newDevice);
        }
    }

    /**
     * Updates battery, err and time and repaints; an unknown position is appended with the
     * four-argument constructor, which carries the time as well.
     */
    public void setStatus(String battery, String position, String err, String time) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice xmjDevice = mDevices.get(index);
            xmjDevice.setBattery(battery);
            xmjDevice.setErr(err);
            xmjDevice.setTime(time);
            xmjDevice.setIsBattery(true);
            xmjDevice.setIsPrivate(false);
            mDevices.set(index, xmjDevice);
        } else {
            XMJDevice newDevice = new XMJDevice(position, err, battery, time);
            newDevice.setIsPrivate(false);
            mDevices.add(newDevice);
        }
        upDataView();
    }

    /**
     * Sets only the private flag; battery, err and mac stay as they are. A new position gets an
     * entry with "0" for its other three constructor values. Nothing is repainted, so
     * upDataCabinetView is needed to show the private drawable.
     */
    public void setPrivateDevice(String position, boolean isPrivate) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice xmjDevice = mDevices.get(index);
            xmjDevice.setIsPrivate(isPrivate);
            mDevices.set(index, xmjDevice);
        } else {
            XMJDevice newDevice = new XMJDevice(position, "0", "0", "0");
            newDevice.setIsPrivate(isPrivate);
            mDevices.add(newDevice);
        }
    }

    /**
     * Public entry to upDataView for callers that used the non-repainting setters; needs onCreate
     * to have run.
     */
    public void upDataCabinetView() {
        upDataView();
    }

    /**
     * Repaints every listed entry into the views of its position. isMac means the mac is not null,
     * "null" or twelve zeros; isNormal means err parses to 1; isEmpty means err parses to 0.
     * Background: mac with 1 gives normal, mac with anything else gives fault_has, no mac with 0
     * gives empty, no mac otherwise gives fault_empty. A mac with err 1 then shows either the
     * private drawable or a battery level.
     */
    private void upDataView() {
        for (int i = 0; i < mDevices.size(); i++) {
            XMJDevice device = mDevices.get(i);
            boolean isMac = true;
            boolean isNormal = true;
            boolean isEmpty = true;
            // Read once per entry; it only matters when the slot has a mac and err 1.
            boolean isPrivate = device.isPrivate();
            String battery = device.getBattery();
            // The text "null" is treated the same as a null reference.
            if (device.getMac() == null || device.getMac().equalsIgnoreCase("000000000000") || device.getMac().equalsIgnoreCase("null")) {
                isMac = false;
            }
            // Integer.valueOf throws NumberFormatException if err is not a whole number, which
            // ends the repaint for the remaining entries; a null err is handled before parsing.
            if (device.getErr() == null || Integer.valueOf(device.getErr()) != 1) {
                isNormal = false;
            }
            if (device.getErr() == null || Integer.valueOf(device.getErr()) != 0) {
                isEmpty = false;
            }
            // A missing battery shows as "00" and counts as 0, the lowest level bucket.
            if (battery == null) {
                battery = "00";
            }
            // A battery that is not a whole number, such as "85.5", throws NumberFormatException
            // here.
            int bat = Integer.valueOf(battery);
            // The position string is parsed as an int; positions outside 1 to 12 match default and
            // draw nothing, and a non-numeric position throws NumberFormatException.
            switch (Integer.valueOf(device.getPosition())) {
                case 1:
                    // The ternary sets the first background; the branches below may replace it for
                    // private slots.
                    mXmj1BgRelativeLayout.setBackgroundResource(isMac ? (isNormal ? R.drawable.ic_cabinet_device_normal : R.drawable.ic_cabinet_device_fault_has) : (isEmpty ? R.drawable.ic_cabinet_device_empty : R.drawable.ic_cabinet_device_fault_empty));
                    if (isMac) {
                        // For a mac with err other than 1 the battery text is shown, but the Bat
                        // holder's visibility and drawable are not touched and keep what an
                        // earlier pass set for this slot.
                        if (!isNormal) {
                            mXmj1BatTextView.setText(battery);
                            mXmj1BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            // Private slots hide the battery text and holder and take the private
                            // drawable in place of the normal one.
                            if (isPrivate) {
                                mXmj1BatTextView.setText("");
                                mXmj1BatRelativeLayout.setVisibility(View.GONE);
                                mXmj1BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                            } else {
                                mXmj1BatTextView.setText(battery);
                                mXmj1BatRelativeLayout.setVisibility(View.VISIBLE);
                                // Level buckets use strict greater-than: 91 to 100 gives
                                // battery_100, 71 to 90 battery_70, 51 to 70 battery_50, and 50 or
                                // less battery_40.
                                if (bat > 90) {
                                    mXmj1BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (bat > 70) {
                                    mXmj1BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (bat > 50) {
                                    mXmj1BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    mXmj1BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    } else {
                        // Without a mac the battery text is cleared and its holder hidden,
                        // whatever err and private hold.
                        mXmj1BatTextView.setText("");
                        mXmj1BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    // Example: mac set, err "1", battery "95", not private gives the normal
                    // background, text "95" and a visible holder with battery_100.
                    mXmj2BgRelativeLayout.setBackgroundResource(isMac ? (isNormal ? R.drawable.ic_cabinet_device_normal : R.drawable.ic_cabinet_device_fault_has) : (isEmpty ? R.drawable.ic_cabinet_device_empty : R.drawable.ic_cabinet_device_fault_empty));
                    if (isMac) {
                        if (!isNormal) {
                            mXmj2BatTextView.setText(battery);
                            mXmj2BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj2BatTextView.setText("");
                                mXmj2BatRelativeLayout.setVisibility(View.GONE);
                                mXmj2BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                            } else {
                                mXmj2BatTextView.setText(battery);
                                mXmj2BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (bat > 90) {
                                    mXmj2BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (bat > 70) {
                                    mXmj2BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (bat > 50) {
                                    mXmj2BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    mXmj2BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    } else {
                        mXmj2BatTextView.setText("");
                        mXmj2BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    // Example: mac "null" as text with err "0" gives the empty background, empty
                    // text and a hidden holder.
                    mXmj3BgRelativeLayout.setBackgroundResource(isMac ? (isNormal ? R.drawable.ic_cabinet_device_normal : R.drawable.ic_cabinet_device_fault_has) : (isEmpty ? R.drawable.ic_cabinet_device_empty : R.drawable.ic_cabinet_device_fault_empty));
                    if (isMac) {
                        if (!isNormal) {
                            mXmj3BatTextView.setText(battery);
                            mXmj3BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj3BatTextView.setText("");
                                mXmj3BatRelativeLayout.setVisibility(View.GONE);
                                mXmj3BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                            } else {
                                mXmj3BatTextView.setText(battery);
                                mXmj3BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (bat > 90) {
                                    mXmj3BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (bat > 70) {
                                    mXmj3BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (bat > 50) {
                                    mXmj3BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    mXmj3BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    } else {
                        mXmj3BatTextView.setText("");
                        mXmj3BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 4:
                    // Example: no mac with err "2" gives fault_empty, since isEmpty needs err 0.
                    mXmj4BgRelativeLayout.setBackgroundResource(isMac ? (isNormal ? R.drawable.ic_cabinet_device_normal : R.drawable.ic_cabinet_device_fault_has) : (isEmpty ? R.drawable.ic_cabinet_device_empty : R.drawable.ic_cabinet_device_fault_empty));
                    if (isMac) {
                        if (!isNormal) {
                            mXmj4BatTextView.setText(battery);
                            mXmj4BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj4BatTextView.setText("");
                                mXmj4BatRelativeLayout.setVisibility(View.GONE);
                                mXmj4BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                            } else {
                                mXmj4BatTextView.setText(battery);
                                mXmj4BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (bat > 90) {
                                    mXmj4BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (bat > 70) {
                                    mXmj4BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (bat > 50) {
                                    mXmj4BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    mXmj4BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    } else {
                        mXmj4BatTextView.setText("");
                        mXmj4BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 5:
                    // Example: mac set, err "0", battery "60" gives fault_has with text "60";
                    // isEmpty is true but only counts when there is no mac.
                    mXmj5BgRelativeLayout.setBackgroundResource(isMac ? (isNormal ? R.drawable.ic_cabinet_device_normal : R.drawable.ic_cabinet_device_fault_has) : (isEmpty ? R.drawable.ic_cabinet_device_empty : R.drawable.ic_cabinet_device_fault_empty));
                    if (isMac) {
                        if (!isNormal) {
                            mXmj5BatTextView.setText(battery);
                            mXmj5BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj5BatTextView.setText("");
                                mXmj5BatRelativeLayout.setVisibility(View.GONE);
                                mXmj5BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                            } else {
                                mXmj5BatTextView.setText(battery);
                                mXmj5BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (bat > 90) {
                                    mXmj5BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (bat > 70) {
                                    mXmj5BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (bat > 50) {
                                    mXmj5BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    mXmj5BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    } else {
                        mXmj5BatTextView.setText("");
                        mXmj5BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 6:
                    // Example: mac set, err "1", private gives the private drawable even though
                    // the ternary first set normal.
                    mXmj6BgRelativeLayout.setBackgroundResource(isMac ? (isNormal ? R.drawable.ic_cabinet_device_normal : R.drawable.ic_cabinet_device_fault_has) : (isEmpty ? R.drawable.ic_cabinet_device_empty : R.drawable.ic_cabinet_device_fault_empty));
                    if (isMac) {
                        if (!isNormal) {
                            mXmj6BatTextView.setText(battery);
                            mXmj6BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj6BatTextView.setText("");
                                mXmj6BatRelativeLayout.setVisibility(View.GONE);
                                mXmj6BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                            } else {
                                mXmj6BatTextView.setText(battery);
                                mXmj6BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (bat > 90) {
                                    mXmj6BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (bat > 70) {
                                    mXmj6BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (bat > 50) {
                                    mXmj6BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    mXmj6BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    } else {
                        mXmj6BatTextView.setText("");
                        mXmj6BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 7:
                    mXmj7BgRelativeLayout.setBackgroundResource(isMac ? (isNormal ? R.drawable.ic_cabinet_device_normal : R.drawable.ic_cabinet_device_fault_has) : (isEmpty ? R.drawable.ic_cabinet_device_empty : R.drawable.ic_cabinet_device_fault_empty));
                    if (isMac) {
                        if (!isNormal) {
                            mXmj7BatTextView.setText(battery);
                            mXmj7BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj7BatTextView.setText("");
                                mXmj7BatRelativeLayout.setVisibility(View.GONE);
                                mXmj7BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                            } else {
                                mXmj7BatTextView.setText(battery);
                                mXmj7BatRelativeLayout.setVisibility(View.VISIBLE);
                                // Example: battery "90" is not above 90, so it fails this test and
                                // gets battery_70 at the next one.
                                if (bat > 90) {
                                    mXmj7BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (bat > 70) {
                                    mXmj7BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (bat > 50) {
                                    mXmj7BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    mXmj7BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    } else {
                        mXmj7BatTextView.setText("");
                        mXmj7BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 8:
                    mXmj8BgRelativeLayout.setBackgroundResource(isMac ? (isNormal ? R.drawable.ic_cabinet_device_normal : R.drawable.ic_cabinet_device_fault_has) : (isEmpty ? R.drawable.ic_cabinet_device_empty : R.drawable.ic_cabinet_device_fault_empty));
                    if (isMac) {
                        if (!isNormal) {
                            mXmj8BatTextView.setText(battery);
                            mXmj8BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj8BatTextView.setText("");
                                mXmj8BatRelativeLayout.setVisibility(View.GONE);
                                mXmj8BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                            } else {
                                mXmj8BatTextView.setText(battery);
                                mXmj8BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (bat > 90) {
                                    mXmj8BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (bat > 70) {
                                    // Example: battery "71" lands here; "70" falls through to
                                    // battery_50.
                                    mXmj8BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (bat > 50) {
                                    mXmj8BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    mXmj8BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    } else {
                        mXmj8BatTextView.setText("");
                        mXmj8BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 9:
                    mXmj9BgRelativeLayout.setBackgroundResource(isMac ? (isNormal ? R.drawable.ic_cabinet_device_normal : R.drawable.ic_cabinet_device_fault_has) : (isEmpty ? R.drawable.ic_cabinet_device_empty : R.drawable.ic_cabinet_device_fault_empty));
                    if (isMac) {
                        if (!isNormal) {
                            mXmj9BatTextView.setText(battery);
                            mXmj9BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj9BatTextView.setText("");
                                mXmj9BatRelativeLayout.setVisibility(View.GONE);
                                mXmj9BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                            } else {
                                mXmj9BatTextView.setText(battery);
                                mXmj9BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (bat > 90) {
                                    mXmj9BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (bat > 70) {
                                    mXmj9BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (bat > 50) {
                                    // Example: battery "51" lands here; "50" goes on to
                                    // battery_40.
                                    mXmj9BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    mXmj9BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    } else {
                        mXmj9BatTextView.setText("");
                        mXmj9BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 10:
                    mXmj10BgRelativeLayout.setBackgroundResource(isMac ? (isNormal ? R.drawable.ic_cabinet_device_normal : R.drawable.ic_cabinet_device_fault_has) : (isEmpty ? R.drawable.ic_cabinet_device_empty : R.drawable.ic_cabinet_device_fault_empty));
                    if (isMac) {
                        if (!isNormal) {
                            mXmj10BatTextView.setText(battery);
                            mXmj10BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj10BatTextView.setText("");
                                mXmj10BatRelativeLayout.setVisibility(View.GONE);
                                mXmj10BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                            } else {
                                mXmj10BatTextView.setText(battery);
                                mXmj10BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (bat > 90) {
                                    mXmj10BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (bat > 70) {
                                    mXmj10BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (bat > 50) {
                                    mXmj10BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    // Example: a null battery becomes "00", so a public slot with
                                    // a mac and err 1 shows text "00" with battery_40.
                                    mXmj10BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    } else {
                        mXmj10BatTextView.setText("");
                        mXmj10BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 11:
                    mXmj11BgRelativeLayout.setBackgroundResource(isMac ? (isNormal ? R.drawable.ic_cabinet_device_normal : R.drawable.ic_cabinet_device_fault_has) : (isEmpty ? R.drawable.ic_cabinet_device_empty : R.drawable.ic_cabinet_device_fault_empty));
                    if (isMac) {
                        if (!isNormal) {
                            mXmj11BatTextView.setText(battery);
                            mXmj11BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj11BatTextView.setText("");
                                mXmj11BatRelativeLayout.setVisibility(View.GONE);
                                mXmj11BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                            } else {
                                mXmj11BatTextView.setText(battery);
                                mXmj11BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (bat > 90) {
                                    // Example: battery "100" takes battery_100, as does any value
                                    // above 90, with no upper limit checked.
                                    mXmj11BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (bat > 70) {
                                    mXmj11BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (bat > 50) {
                                    mXmj11BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    mXmj11BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    } else {
                        mXmj11BatTextView.setText("");
                        mXmj11BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 12:
                    // Position 12 is the last one drawn; an entry with position "13" matches
                    // default and paints nothing.
                    mXmj12BgRelativeLayout.setBackgroundResource(isMac ? (isNormal ? R.drawable.ic_cabinet_device_normal : R.drawable.ic_cabinet_device_fault_has) : (isEmpty ? R.drawable.ic_cabinet_device_empty : R.drawable.ic_cabinet_device_fault_empty));
                    if (isMac) {
                        if (!isNormal) {
                            mXmj12BatTextView.setText(battery);
                            mXmj12BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else {
                            if (isPrivate) {
                                mXmj12BatTextView.setText("");
                                mXmj12BatRelativeLayout.setVisibility(View.GONE);
                                mXmj12BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                            } else {
                                mXmj12BatTextView.setText(battery);
                                mXmj12BatRelativeLayout.setVisibility(View.VISIBLE);
                                if (bat > 90) {
                                    mXmj12BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                                } else if (bat > 70) {
                                    mXmj12BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                                } else if (bat > 50) {
                                    mXmj12BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);
                                } else {
                                    mXmj12BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                                }
                            }
                        }
                    } else {
                        mXmj12BatTextView.setText("");
                        mXmj12BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Linear scan for the first entry whose position equals the argument ignoring case; false for
     * an empty list.
     */
    private boolean hasDeviceExit(String position) {
        boolean exit = false;
        for (int i = 0; i < mDevices.size(); i++) {
            XMJDevice device = mDevices.get(i);
            if (device.getPosition().equalsIgnoreCase(position)) {
                exit = true;
                break;
            }
        }
        return exit;
    }

    /**
     * Returns the list index of the first matching position, or -1 when none matches. The setters
     * call hasDeviceExit first, so -1 never reaches mDevices.get there; with duplicate positions
     * the earliest entry wins.
     */
    private int getDeviceIndex(String position) {
        int index = -1;
        for (int i = 0; i < mDevices.size(); i++) {
            XMJDevice device = mDevices.get(i);
            if (device.getPosition().equalsIgnoreCase(position)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Collects entries lacking the battery flag or the mac flag into a new list holding the same
     * XMJDevice objects. After setDefaultXMJ every entry has its mac flag false, so all twelve are
     * returned.
     */
    public List<XMJDevice> getEmptyList() {
        List<XMJDevice> emptyList = new ArrayList<>();
        for (int i = 0; i < mDevices.size(); i++) {
            XMJDevice device = mDevices.get(i);
            if (!device.isBattery() || !device.isMac()) {
                emptyList.add(mDevices.get(i));
            }
        }
        return emptyList;
    }

    /**
     * Starts from index 0 as it stands and moves to a later entry only when that entry has a
     * battery, a usable mac and a strictly higher battery; ties keep the earlier entry and private
     * entries are not excluded. Example: batteries 40 at index 0, 80 with a mac, and 90 with the
     * twelve-zero mac returns the 80 entry.
     */
    private XMJDevice getMAXBatteryDevice() {
        XMJDevice xmjDevice = mDevices.get(0);
        for (int i = 1; i < mDevices.size(); i++) {
            if (mDevices.get(i).getBattery() != null) {
                // Only reached when the element at index 0 is itself null.
                if (xmjDevice == null) {
                    xmjDevice = mDevices.get(i);
                } else {
                    if (Integer.valueOf(mDevices.get(i).getBattery()) > Integer.valueOf(xmjDevice.getBattery())) {
                        // Only the later entry's mac is checked; the starting entry keeps its
                        // place until replaced.
                        if (mDevices.get(i).getMac() != null && !mDevices.get(i).getMac().equalsIgnoreCase("000000000000") && !mDevices.get(i).getMac().equalsIgnoreCase("null")) {
                            xmjDevice = mDevices.get(i);
                        }
                    }
                }
            }
        }
        return xmjDevice;
    }

    /**
     * Picks a slot for the random button. A later entry is a candidate only with a usable mac, not
     * private and err parsing to 1. Against a current pick that is public with err 1, a candidate
     * wins on greater time, or on greater battery when it has no time; against any other pick it
     * wins outright. Candidates whose mac is in mErrMacList never win.
     */
    public XMJDevice getMAXTimeDevice() {
        // Index 0 is the starting pick with no check, so if nothing later qualifies it is returned
        // even when empty, private or faulty; the list must not be empty.
        XMJDevice xmjDevice = mDevices.get(0);
        for (int i = 1; i < mDevices.size(); i++) {
            if (mDevices.get(i).getMac() != null && !mDevices.get(i).getMac().equalsIgnoreCase("000000000000") && !mDevices.get(i).getMac().equalsIgnoreCase("null") && !mDevices.get(i).isPrivate()) {
                // The mac and private checks run first, so the err of entries without a usable mac
                // or marked private is never parsed; a candidate's err must parse as an integer or
                // Integer.valueOf throws NumberFormatException.
                if (Integer.valueOf(mDevices.get(i).getErr()) == 1) {
                    if (xmjDevice == null) {
                        xmjDevice = mDevices.get(i);
                    } else {
                        if (!xmjDevice.isPrivate() && Integer.valueOf(xmjDevice.getErr()) == 1) {
                            if (mDevices.get(i).getTime() != null) {
                                // Example: current pick time "120", candidate "300", so the
                                // candidate is taken unless its mac is in mErrMacList; a candidate
                                // with "90" is passed over. A current pick without a time
                                // counts as older.
                                if (xmjDevice.getTime() == null || Integer.valueOf(mDevices.get(i).getTime()) > Integer.valueOf(xmjDevice.getTime())) {
                                    // The size check only skips the scan; isErrMac on an empty
                                    // list returns false, so both paths pick the same entry.
                                    if (mErrMacList.size() > 0) {
                                        if (!isErrMac(mDevices.get(i).getMac())) {
                                            xmjDevice = mDevices.get(i);
                                        }
                                    } else {
                                        xmjDevice = mDevices.get(i);
                                    }
                                }
                            } else {
                                // Example: a candidate without time and battery "80" beats a pick
                                // with battery "60"; with "60" or less it does not. Both battery
                                // strings must parse as integers.
                                if (Integer.valueOf(mDevices.get(i).getBattery()) > Integer.valueOf(xmjDevice.getBattery())) {
                                    if (mErrMacList.size() > 0) {
                                        if (!isErrMac(mDevices.get(i).getMac())) {
                                            xmjDevice = mDevices.get(i);
                                        }
                                    } else {
                                        xmjDevice = mDevices.get(i);
                                    }
                                }
                            }
                        } else {
                            // Any qualifying entry not in mErrMacList beats a pick that is private
                            // or not in state 1, so an empty slot at index 0 gives way to the first
                            // usable port.
                            if (!isErrMac(mDevices.get(i).getMac())) {
                                xmjDevice = mDevices.get(i);
                            }
                        }
                    }
                }
            }
        }
        // May be index 0 unchanged; onClick checks its mac to decide whether to send "404".
        return xmjDevice;
    }

    /**
     * Resets the list to twelve entries through setDevice with the twelve-zero mac and positions
     * "1" to "12", then runs setStatus on each with battery "00" and err "0". setStatus repaints,
     * so this needs onCreate to have run and redraws the whole list twelve times.
     */
    public void initList() {
        // After clearing, each setDevice call finds no match and appends, so positions end up in
        // order at indices 0 to 11.
        mDevices.clear();
        for (int i = 1; i <= 12; i++) {
            setDevice(new XMJDevice("000000000000", i + ""));
        }
        // Runs after the first loop so each setStatus finds its position and updates it in place
        // instead of appending a second entry.
        for (int i = 1; i <= 12; i++) {
            setStatus("00", i + "", "0");
        }
    }

    /**
     * Case-insensitive lookup of mac in the shared mErrMacList; the callers here pass macs already
     * checked for null.
     */
    private boolean isErrMac(String mac) {
        boolean isErr = false;
        for (int i = 0; i < mErrMacList.size(); i++) {
            if (mac.equalsIgnoreCase(mErrMacList.get(i))) {
                isErr = true;
                break;
            }
        }
        return isErr;
    }

    /**
     * mErrMacList is static, so clearing it affects every instance and any other code that reads
     * it.
     */
    public void clearErrMacList() {
        mErrMacList.clear();
    }
}
