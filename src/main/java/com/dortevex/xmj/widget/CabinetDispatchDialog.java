/*
 * Shows a dialog that draws a cabinet's twelve slots as a grid and reports slot data to a server.
 * Callers fill mDevices, the list of XMJDevice records shared by the update, drawing, tap and
 * upload code, through setDefaultXMJ, initList, setDevice, setStatus, setNormalStatus and
 * setPrivateDevice. upDataView then uses each record's position (1 to 12) to pick that slot's
 * background, battery text and battery icon. Taps on a slot, the random button, the close button
 * or the connection button are passed to a DialogClickListener, not handled here. upDataCabinetXMJ
 * turns the list into one pipe-separated string and posts it, and upDataOutXMJ posts one dispatch
 * record and shows the server's answer as a toast. Views exist only after onCreate, so anything
 * that redraws must run after the dialog is shown.
 */
package com.dortevex.xmj.widget;

import android.app.Activity;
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
import android.widget.Toast;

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

import org.json.JSONObject;

/**
 * Holds the slot list and the inflated views. It implements View.OnClickListener for the three
 * header buttons, while slot taps are handled by the separate mSelectorListener field.
 */
public class CabinetDispatchDialog extends Dialog implements View.OnClickListener {
    private Context context;
    /**
     * Cabinet serial number from the constructor. onCreate shows it in the header only when it is
     * non-null.
     */
    private String mSn;
    private String mMac;
    private String mPassword;
    private TextView mSnTextView;
    private RelativeLayout mCloseRelativeLayout;
    /**
     * Connection button. setIsOnline swaps its background between the connected and plain icons,
     * and a tap sends fixed values through onRightBtnClick.
     */
    private RelativeLayout mConnectionRelativeLayout;
    /**
     * The twelve slot groups follow one pattern for each slot N: the LinearLayout is the tap
     * target, the Bg layout gets the state background, and the BatTextView shows the battery
     * number or the error text.
     */
    private LinearLayout mXmj1LinearLayout;
    private RelativeLayout mXmj1BgRelativeLayout;
    private TextView mXmj1BatTextView;
    private LinearLayout mXmj2LinearLayout;
    private RelativeLayout mXmj2BgRelativeLayout;
    private TextView mXmj2BatTextView;
    private LinearLayout mXmj3LinearLayout;
    private RelativeLayout mXmj3BgRelativeLayout;
    private TextView mXmj3BatTextView;
    private LinearLayout mXmj4LinearLayout;
    private RelativeLayout mXmj4BgRelativeLayout;
    private TextView mXmj4BatTextView;
    private LinearLayout mXmj5LinearLayout;
    private RelativeLayout mXmj5BgRelativeLayout;
    private TextView mXmj5BatTextView;
    private LinearLayout mXmj6LinearLayout;
    private RelativeLayout mXmj6BgRelativeLayout;
    private TextView mXmj6BatTextView;
    private LinearLayout mXmj7LinearLayout;
    private RelativeLayout mXmj7BgRelativeLayout;
    private TextView mXmj7BatTextView;
    private LinearLayout mXmj8LinearLayout;
    private RelativeLayout mXmj8BgRelativeLayout;
    private TextView mXmj8BatTextView;
    private LinearLayout mXmj9LinearLayout;
    private RelativeLayout mXmj9BgRelativeLayout;
    private TextView mXmj9BatTextView;
    private LinearLayout mXmj10LinearLayout;
    private RelativeLayout mXmj10BgRelativeLayout;
    private TextView mXmj10BatTextView;
    private LinearLayout mXmj11LinearLayout;
    private RelativeLayout mXmj11BgRelativeLayout;
    private TextView mXmj11BatTextView;
    private LinearLayout mXmj12LinearLayout;
    private RelativeLayout mXmj12BgRelativeLayout;
    private TextView mXmj12BatTextView;
    /**
     * Random button. A tap calls onLeftBtnClick with isStartRandom true.
     */
    private RelativeLayout mRandomRelativeLayout;
    /**
     * Battery indicator for each slot. Its background shows one of four charge levels. upDataView
     * hides it for empty and private slots and leaves its visibility as it was for faulty ones.
     */
    private RelativeLayout mXmj1BatRelativeLayout;
    private RelativeLayout mXmj2BatRelativeLayout;
    private RelativeLayout mXmj3BatRelativeLayout;
    private RelativeLayout mXmj4BatRelativeLayout;
    private RelativeLayout mXmj5BatRelativeLayout;
    private RelativeLayout mXmj6BatRelativeLayout;
    private RelativeLayout mXmj7BatRelativeLayout;
    private RelativeLayout mXmj8BatRelativeLayout;
    private RelativeLayout mXmj9BatRelativeLayout;
    private RelativeLayout mXmj10BatRelativeLayout;
    private RelativeLayout mXmj11BatRelativeLayout;
    private RelativeLayout mXmj12BatRelativeLayout;
    private Handler mHandler = new Handler();
    /**
     * Receives every click. It must be non-null, because both click handlers call it without a
     * check.
     */
    private DialogClickListener listener;
    /**
     * Slot records in list order. Lookups by position scan the list one record at a time, while
     * slot taps and the upload string go by list index. Index i should therefore hold position
     * i+1, which is how setDefaultXMJ and initList build the list.
     */
    private ArrayList<XMJDevice> mDevices = new ArrayList<>();

    /**
     * Only stores its arguments. The views are inflated later in onCreate, when the dialog is
     * first shown, so setters that touch views can't run before then.
     */
    public CabinetDispatchDialog(Context context, String sn,
                                 DialogClickListener listener) {
        // Applies the CabinetSelectorDialog theme to the window.
        super(context, R.style.CabinetSelectorDialog);
        this.mSn = sn;
        this.context = context;
        this.listener = listener;

    }

    /**
     * Inflates the layout, sets the window behavior, looks up every view and wires the click
     * listeners. It draws no slot, so the grid keeps the layout's default look until upDataView
     * runs through setStatus, initList or upDataCabinetView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which return null for views that are not
        // yet inflated.
        setContentView(R.layout.dialog_cabinet_dispatch);
        // Runs after setContentView, so the window attributes it sets apply to the inflated
        // layout.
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
        mConnectionRelativeLayout = (RelativeLayout) findViewById(R.id.connectionRelativeLayout);

        // Battery indicators are looked up last. upDataView needs them for both the visibility and
        // the level background.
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

        // A null serial leaves the header text as the layout defines it.
        if (mSn != null) {
            mSnTextView.setText(mSn);
        }
        // The three header buttons go to this class's onClick.
        mRandomRelativeLayout.setOnClickListener(this);
        mCloseRelativeLayout.setOnClickListener(this);
        mConnectionRelativeLayout.setOnClickListener(this);

        // All twelve slot groups share one listener, which tells them apart by view id.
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
     * Dispatches the header buttons by view id. The dialog never dismisses itself here, so the
     * listener receives the dialog and decides whether to close it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.randomRelativeLayout:
                // Random and close share onLeftBtnClick and differ only in the boolean: true here,
                // false for close.
                listener.onLeftBtnClick(this, true);
                break;

            case R.id.closeRelativeLayout:
                listener.onLeftBtnClick(this, false);

                break;
            case R.id.connectionRelativeLayout:
                // No slot record is involved, so fixed strings are passed: position, mac and
                // battery are "0", err is "1000", and isPrivate is false.
                listener.onRightBtnClick(this, "0", "0", "0", "1000", false);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the cabinet MAC given by the caller in mMac.
     */
    public void setMac(String mac) {
        this.mMac = mac;
    }


    /**
     * Touches mConnectionRelativeLayout, which is assigned in onCreate. It must be called after
     * the dialog is shown, or it throws NullPointerException.
     */
    public void setIsOnline(boolean isOnline) {
        mConnectionRelativeLayout.setBackgroundResource(isOnline ? R.drawable.ic_cabinet_in_top_connection_icon : R.drawable.ic_cabinet_in_top_icon);
    }

    /**
     * 上报柜机各仓位的状态
     */
    public void upDataCabinetXMJ(final String mac, final Context context) {
        // Builds the slot string from the current list in list order. See getXMJMacListStr for the
        // format.
        String str= getXMJMacListStr();
        if(str!=null){
            Map<String, String> params = new HashMap<>();
            // The cabinet MAC comes from the mac argument and is passed through
            // BluetoothUtil.deleteMacColon before it is sent.
            params.put("cabinetmac", BluetoothUtil.deleteMacColon(mac));
            // The slot string contains commas and pipes, so it is URL-encoded. The one-argument
            // URLEncoder.encode uses the platform default charset.
            params.put("portstatuses",URLEncoder.encode(str));
            // The session token comes from User for the given context. Unlike upDataOutXMJ, this
            // report sends no user id.
            params.put("token", User.get(context).getUserToken());
            // Failures are dropped without a retry and the response body is never read, so the
            // caller gets no sign of success or failure.
            ServiceApi.upDataCabinetXMJ(params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Closing the response releases its connection even though the body is
                    // ignored.
                    response.close();
                }
            });
        }


    }

    /**
     * 上报调度信息
     */
    public void upDataOutXMJ(final Activity context, final String cabinetmac, final String phoneholdermac, final String portsn, final String phoneholderpower, final String portstatus) {
        // Sends one dispatch record: the cabinet MAC without colons, plus the slot number, the
        // phone holder MAC, its power and the slot status, all passed through unchanged as
        // strings.
        Map<String, String> params = new HashMap<>();
        params.put("cabinetmac", BluetoothUtil.deleteMacColon(cabinetmac));
        params.put("portsn", portsn);
        params.put("phoneholdermac", phoneholdermac);
        params.put("phoneholderpower", phoneholderpower);
        params.put("portstatus", portstatus);
        // type is fixed to DISPATCHER for every call. userid and token both come from the User for
        // the Activity that is passed in.
        params.put("type", "DISPATCHER");
        params.put("userid", User.get(context).getUserId());
        params.put("token", User.get(context).getUserToken());
        // Network failures are ignored, so the user sees nothing when the request doesn't
        // complete.
        ServiceApi.upDataOutXMJ(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // string() reads the whole body. A body that is not JSON throws JSONException,
                    // which is caught below, so no toast appears in that case.
                    final JSONObject json = new JSONObject(response.body().string());
                    // Toasts must be shown on the UI thread, so the result is posted through
                    // runOnUiThread whatever thread runs this callback. This is why the method
                    // takes an Activity rather than a plain Context.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A code of 200 counts as success and shows a fixed success toast.
                            // optInt returns 0 when the field is missing, which lands in the else
                            // branch. That branch shows the message field, or an empty string if
                            // that field is absent too.
                            if (json.optInt("code") == 200) {

                                Toast.makeText(context, "上报成功", Toast.LENGTH_SHORT).show();


                            } else {
                                Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Errors are only printed. Parse errors reach neither the caller nor the user.
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Joins the records in list order into one string. Each record is a two-digit slot number
     * taken from its list index, followed by mac, battery, err and time, separated by commas, and
     * records are separated by "|". Example with two records (macs M1 and M2, battery 85 and 40,
     * err 1 and 0, times t1 and t2): "01,M1,85,1,t1|02,M2,40,0,t2". Null fields appear as the text
     * null through string concatenation.
     */
    private String getXMJMacListStr() {
        String str = "";
        if (mDevices != null && mDevices.size() > 0) {

            for (int i = 0; i < mDevices.size(); i++) {
                XMJDevice xmjDevice = mDevices.get(i);
                String mac = xmjDevice.getMac();
                String err = xmjDevice.getErr();
                String battery = xmjDevice.getBattery();
                String time = xmjDevice.getTime();
                // Indices 0 to 8 get a leading zero ("01" to "09"). From index 9 the number
                // already has two digits, so i = 9 gives "10" and i = 11 gives "12".
                if (i < 9) {
                    str += "0" + (i + 1) + "," + mac + "," + battery + "," + err + "," + time;
                } else {
                    str += (i + 1) + "," + mac + "," + battery + "," + err + "," + time;
                }
                // The separator goes only between records, so the string neither starts nor ends
                // with "|".
                if (i < mDevices.size() - 1) {
                    str += "|";
                }
            }
        }
        return str;

    }

    // 初始化dialog的窗口属性
    private void initDialog(Context context) {

        // Touches outside the window don't close the dialog. Only the back key below, or code that
        // holds the dialog, can close it.
        setCanceledOnTouchOutside(false);
        // Handles the back key itself. Any back event with repeat count 0, which covers both the
        // press and the release, dismisses the dialog and is consumed. Repeats from a held key and
        // all other keys return false, so the dialog's default key handling sees them.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && keyEvent.getRepeatCount() == 0) {
                    dialogInterface.dismiss();

                    return true;
                } else {
                    return false;
                }

            }
        });
        // Widens the window to the full display width in pixels. The height is left as the theme
        // and layout set it.
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = display.getWidth();
        getWindow().setAttributes(lp);
    }

    /**
     * Resets the list to twelve placeholder records, so list index i holds position i+1. It uses
     * the same four-argument constructor that setStatus fills with position, err, battery and
     * time, so err, battery and time are "0" here. isMac and isPrivate are false. It doesn't
     * redraw, so call upDataCabinetView afterwards.
     */
    public void setDefaultXMJ() {
        mDevices.clear();
        // Positions run from 1 to 12 inclusive.
        for (int i = 1; i < 13; i++) {
            XMJDevice xmjDevice = new XMJDevice(Integer.toString(i), "0", "0", "0");
            // upDataView compares against this exact string, so the slot keeps the no-device look
            // until setDevice supplies a real MAC.
            xmjDevice.setMac("000000000000");
            xmjDevice.setIsMac(false);
            xmjDevice.setIsPrivate(false);
            mDevices.add(xmjDevice);
        }
    }

    /**
     * Records the MAC reported for a slot. A known position keeps its battery, err and flags, and
     * only gets the new MAC with isMac set true. An unknown position, including a null one, is
     * appended as the given object with whatever flags it carries. Nothing is redrawn here.
     */
    public void setDevice(XMJDevice xmjDevice) {
        // hasDeviceExit and getDeviceIndex both scan for the first case-insensitive match. With
        // duplicate positions, only the first record is ever updated.
        if (hasDeviceExit(xmjDevice.getPosition())) {
            int index = getDeviceIndex(xmjDevice.getPosition());
            XMJDevice device = mDevices.get(index);
            device.setMac(xmjDevice.getMac());
            device.setIsMac(true);
            mDevices.set(index, device);

        } else {
            mDevices.add(xmjDevice);
        }
    }

    /**
     * Stores battery and err for a slot, marks its battery as reported and clears the private
     * flag, then redraws the whole grid, so the dialog must already be shown. Example:
     * setStatus("85", "3", "1") on position 3 with a real MAC gives that record battery 85 and err
     * 1. upDataView then draws slot 3 with the normal background and the 70 level icon.
     */
    public void setStatus(String battery, String position, String err) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice device = mDevices.get(index);
            device.setBattery(battery);
            device.setErr(err);
            device.setIsBattery(true);
            // Any status update ends the private state set by setPrivateDevice.
            device.setIsPrivate(false);
            mDevices.set(index, device);
        } else {
            // A new record gets position, err and battery from the three-argument constructor,
            // with isPrivate false. It is appended at the end of the list, so its list index need
            // not match its position.
            XMJDevice device = new XMJDevice(position, err, battery);
            device.setIsPrivate(false);
            mDevices.add(device);
        }
        // Redraws every record, not just the one that changed.
        upDataView();

    }

    /**
     * Same update as the three-argument setStatus, but without the redraw. It can therefore run
     * before the dialog is shown, or in batches followed by one upDataCabinetView call.
     */
    public void setNormalStatus(String battery, String position, String err) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice device = mDevices.get(index);
            device.setBattery(battery);
            device.setErr(err);
            device.setIsBattery(true);
            device.setIsPrivate(false);
            mDevices.set(index, device);
        } else {
            XMJDevice device = new XMJDevice(position, err, battery);
            device.setIsPrivate(false);
            mDevices.add(device);
        }

    }

    /**
     * Four-argument form of setNormalStatus. An existing record also gets the time value, and
     * nothing is redrawn.
     */
    public void setNormalStatus(String battery, String position, String err, String time) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice device = mDevices.get(index);
            device.setBattery(battery);
            device.setErr(err);
            // Time is kept only in the record. It reaches the server through getXMJMacListStr and
            // is never drawn.
            device.setTime(time);
            device.setIsBattery(true);
            device.setIsPrivate(false);
            mDevices.set(index, device);
        } else {
            XMJDevice device = new XMJDevice(position, err, battery);
            device.setIsPrivate(false);
            mDevices.add(device);
        }

    }

    /**
     * Like the four-argument setNormalStatus, except that the new-record branch also passes time
     * to the constructor and the grid is redrawn at the end.
     */
    public void setStatus(String battery, String position, String err, String time) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice device = mDevices.get(index);
            device.setBattery(battery);
            device.setErr(err);
            device.setTime(time);
            device.setIsBattery(true);
            device.setIsPrivate(false);
            mDevices.set(index, device);
        } else {
            XMJDevice device = new XMJDevice(position, err, battery, time);
            device.setIsPrivate(false);
            mDevices.add(device);
        }
        upDataView();

    }

    /**
     * Sets or clears the private flag for a position without redrawing. A position not yet known
     * is appended with "0" for err, battery and time. upDataView shows the private look only for a
     * slot that has a MAC and err 1, and any later setStatus or setNormalStatus clears the flag
     * again.
     */
    public void setPrivateDevice(String position, boolean isPrivate) {
        if (hasDeviceExit(position)) {
            int index = getDeviceIndex(position);
            XMJDevice device = mDevices.get(index);
            device.setIsPrivate(isPrivate);
            mDevices.set(index, device);
        } else {
            XMJDevice device = new XMJDevice(position, "0", "0", "0");
            device.setIsPrivate(isPrivate);
            mDevices.add(device);
        }
    }

    /**
     * Public entry for a redraw after the updates that don't draw (setDefaultXMJ, setDevice,
     * setNormalStatus, setPrivateDevice). It needs the views created in onCreate.
     */
    public void upDataCabinetView() {
        upDataView();
    }


    /**
     * Scans the list by position, ignoring case. A null argument never matches. Every record must
     * have a non-null position, or the call throws NullPointerException.
     */
    private boolean hasDeviceExit(String position) {
        boolean isExit = false;
        for (int i = 0; i < mDevices.size(); i++) {
            XMJDevice xmjDevice = mDevices.get(i);
            if (xmjDevice.getPosition().equalsIgnoreCase(position)) {
                isExit = true;
                break;
            }
        }
        return isExit;
    }

    /**
     * Returns the list index of the first record with that position, or -1 when none matches.
     * Callers check hasDeviceExit first, so -1 never reaches mDevices.get.
     */
    private int getDeviceIndex(String position) {
        int index = -1;
        for (int i = 0; i < mDevices.size(); i++) {
            XMJDevice xmjDevice = mDevices.get(i);
            if (xmjDevice.getPosition().equalsIgnoreCase(position)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Collects the slots that still lack either a battery report or a MAC. It returns the same
     * record objects, so changes made to them show up in the dialog's list. After setDefaultXMJ
     * every record qualifies, because isMac is false.
     */
    public List<XMJDevice> getEmptyList() {
        List<XMJDevice> mList = new ArrayList<>();
        for (int i = 0; i < mDevices.size(); i++) {
            XMJDevice xmjDevice = mDevices.get(i);
            // A record is left out only when both flags are true.
            if (!xmjDevice.isBattery() || !xmjDevice.isMac()) {
                mList.add(mDevices.get(i));
            }

        }


        return mList;
    }

    /**
     * Rebuilds the list from scratch. Twelve records are added through setDevice, then each
     * position from 1 to 12 gets battery "00" and err "0" through setStatus. Because setStatus
     * redraws, the grid is drawn twelve times and the views must already exist. A slot with err
     * "0" and no real MAC is drawn with the plain empty background and blank text.
     */
    public void initList() {
        mDevices.clear();
        for (int i = 1; i <= 12; i++) {
            setDevice(new XMJDevice("000000000000", "" + i));
        }
        // setStatus updates a record only when it finds that position. Otherwise it appends a new
        // record, so the result depends on the positions the first loop stored.
        for (int i = 1; i <= 12; i++) {
            setStatus("00", "" + i, "0");
        }


    }

    /**
     * Maps each slot view to a list index (slot N to index N-1), not to a position. It passes that
     * record's position, mac, battery, err and private flag to onRightBtnClick. Because upDataView
     * draws by position, a tap matches the slot on screen only while the list stays ordered by
     * position.
     */
    private View.OnClickListener mSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.xmj1LinearLayout:
                    // The size check keeps a tap on a list that is empty or too short from
                    // throwing IndexOutOfBoundsException; such taps are ignored.
                    if (mDevices.size() > 0) {
                        XMJDevice xmjDevice = mDevices.get(0);
                        listener.onRightBtnClick(CabinetDispatchDialog.this, xmjDevice.getPosition(), xmjDevice.getMac(), xmjDevice.getBattery(), xmjDevice.getErr(), xmjDevice.isPrivate());
                    }

                    break;
                case R.id.xmj2LinearLayout:
                    if (mDevices.size() > 1) {
                        XMJDevice xmjDevice = mDevices.get(1);
                        listener.onRightBtnClick(CabinetDispatchDialog.this, xmjDevice.getPosition(), xmjDevice.getMac(), xmjDevice.getBattery(), xmjDevice.getErr(), xmjDevice.isPrivate());
                    }
                    break;
                case R.id.xmj3LinearLayout:
                    if (mDevices.size() > 2) {
                        XMJDevice xmjDevice = mDevices.get(2);
                        listener.onRightBtnClick(CabinetDispatchDialog.this, xmjDevice.getPosition(), xmjDevice.getMac(), xmjDevice.getBattery(), xmjDevice.getErr(), xmjDevice.isPrivate());
                    }
                    break;
                case R.id.xmj4LinearLayout:
                    if (mDevices.size() > 3) {
                        XMJDevice xmjDevice = mDevices.get(3);
                        listener.onRightBtnClick(CabinetDispatchDialog.this, xmjDevice.getPosition(), xmjDevice.getMac(), xmjDevice.getBattery(), xmjDevice.getErr(), xmjDevice.isPrivate());
                    }
                    break;
                case R.id.xmj5LinearLayout:
                    if (mDevices.size() > 4) {
                        XMJDevice xmjDevice = mDevices.get(4);
                        listener.onRightBtnClick(CabinetDispatchDialog.this, xmjDevice.getPosition(), xmjDevice.getMac(), xmjDevice.getBattery(), xmjDevice.getErr(), xmjDevice.isPrivate());
                    }
                    break;
                case R.id.xmj6LinearLayout:
                    if (mDevices.size() > 5) {
                        XMJDevice xmjDevice = mDevices.get(5);
                        listener.onRightBtnClick(CabinetDispatchDialog.this, xmjDevice.getPosition(), xmjDevice.getMac(), xmjDevice.getBattery(), xmjDevice.getErr(), xmjDevice.isPrivate());
                    }
                    break;

                case R.id.xmj7LinearLayout:
                    if (mDevices.size() > 6) {
                        XMJDevice xmjDevice = mDevices.get(6);
                        listener.onRightBtnClick(CabinetDispatchDialog.this, xmjDevice.getPosition(), xmjDevice.getMac(), xmjDevice.getBattery(), xmjDevice.getErr(), xmjDevice.isPrivate());
                    }
                    break;

                case R.id.xmj8LinearLayout:
                    if (mDevices.size() > 7) {
                        XMJDevice xmjDevice = mDevices.get(7);
                        listener.onRightBtnClick(CabinetDispatchDialog.this, xmjDevice.getPosition(), xmjDevice.getMac(), xmjDevice.getBattery(), xmjDevice.getErr(), xmjDevice.isPrivate());
                    }
                    break;

                case R.id.xmj9LinearLayout:
                    if (mDevices.size() > 8) {
                        XMJDevice xmjDevice = mDevices.get(8);
                        listener.onRightBtnClick(CabinetDispatchDialog.this, xmjDevice.getPosition(), xmjDevice.getMac(), xmjDevice.getBattery(), xmjDevice.getErr(), xmjDevice.isPrivate());
                    }
                    break;

                case R.id.xmj10LinearLayout:
                    if (mDevices.size() > 9) {
                        XMJDevice xmjDevice = mDevices.get(9);
                        listener.onRightBtnClick(CabinetDispatchDialog.this, xmjDevice.getPosition(), xmjDevice.getMac(), xmjDevice.getBattery(), xmjDevice.getErr(), xmjDevice.isPrivate());
                    }
                    break;

                case R.id.xmj11LinearLayout:
                    if (mDevices.size() > 10) {
                        XMJDevice xmjDevice = mDevices.get(10);
                        listener.onRightBtnClick(CabinetDispatchDialog.this, xmjDevice.getPosition(), xmjDevice.getMac(), xmjDevice.getBattery(), xmjDevice.getErr(), xmjDevice.isPrivate());
                    }
                    break;

                case R.id.xmj12LinearLayout:
                    if (mDevices.size() > 11) {
                        XMJDevice xmjDevice = mDevices.get(11);
                        listener.onRightBtnClick(CabinetDispatchDialog.this, xmjDevice.getPosition(), xmjDevice.getMac(), xmjDevice.getBattery(), xmjDevice.getErr(), xmjDevice.isPrivate());

                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Redraws each record's slot from its mac, err, battery and private flag. The position chooses
     * the views, so records appended out of order still land on the right slot. Battery, err and
     * position must be decimal strings, or Integer.valueOf throws NumberFormatException. A null
     * battery is read as "00".
     */
    private void upDataView() {
        for (int i = 0; i < mDevices.size(); i++) {
            XMJDevice xmjDevice = mDevices.get(i);
            // Becomes true below only for a MAC that is non-null, is not the twelve-zero
            // placeholder and is not the text "null".
            boolean isHasMac = false;
            // err 不为 1 时按故障显示
            boolean hasFault = true;
            // err 不为 0 时空仓按故障显示
            boolean noErr = true;
            boolean isPrivate = xmjDevice.isPrivate();
            String electricity = xmjDevice.getBattery();

            // Both comparisons ignore case, so "NULL" also counts as no device.
            if (xmjDevice.getMac() != null && !xmjDevice.getMac().equalsIgnoreCase("000000000000") && !xmjDevice.getMac().equalsIgnoreCase("null")) {

                isHasMac = true;
            }
            // hasFault stays true for every err other than 1 and for a null err. Only err 1 is
            // drawn as a working device.
            if (xmjDevice.getErr() != null && Integer.valueOf(xmjDevice.getErr()) == 1) {

                hasFault = false;
            }
            // noErr becomes false only for err 0, which an empty slot shows with the plain empty
            // look and blank text. Any other err on an empty slot is drawn as faulty, with the err
            // code as text.
            if (xmjDevice.getErr() != null && Integer.valueOf(xmjDevice.getErr()) == 0) {

                noErr = false;
            }

             // dc is parsed for every record, empty ones included, so even an empty slot needs a
             // battery that is numeric or null.
             if (electricity == null) {
                electricity = "00";
            }
            int dc = Integer.valueOf(electricity);


            // Positions are compared as numbers, so "3" and "03" select the same case. A position
            // of 0 or above 12 matches no case, and that record is skipped without error.
            switch (Integer.valueOf(xmjDevice.getPosition())) {
                case 1:
                    // Picks the base background first. With a MAC it is fault_has, or normal when
                    // err is 1. Without a MAC it is fault_empty, or empty when err is 0. The
                    // branches below may replace it.
                    mXmj1BgRelativeLayout.setBackgroundResource(isHasMac ? hasFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : noErr ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);
                    if (isHasMac) {
                        // Faulty device: shows the battery number, keeps the fault background and
                        // leaves the battery icon's visibility as it was.
                        if (hasFault) {
                            mXmj1BatTextView.setText(electricity);
                            mXmj1BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else if (isPrivate) {
                            mXmj1BatTextView.setText("");
                            mXmj1BatRelativeLayout.setVisibility(View.GONE);
                            mXmj1BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                        } else {
                            mXmj1BatTextView.setText(electricity);
                            mXmj1BatRelativeLayout.setVisibility(View.VISIBLE);
                            if (dc > 90) {
                                mXmj1BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                            } else if (dc > 70) {
                                mXmj1BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                            } else if (dc > 50) {
                                mXmj1BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);

                            } else {
                                mXmj1BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                            }

                        }
                    } else {

                        // No device: the err code is shown as text unless it is 0, and the battery
                        // icon is hidden.
                        if (noErr) {
                            mXmj1BatTextView.setText(xmjDevice.getErr());
                        } else {
                            mXmj1BatTextView.setText("");
                        }
                        mXmj1BatRelativeLayout.setVisibility(View.GONE);
                    }


                    break;
                // Same rules as slot 1, applied to slot 2's views. Cases 3 to 12 follow the same
                // pattern, so a change to the drawing rules must be made in all twelve.
                case 2:
                    mXmj2BgRelativeLayout.setBackgroundResource(isHasMac ? hasFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : noErr ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);
                    if (isHasMac) {
                        if (hasFault) {
                            mXmj2BatTextView.setText(electricity);
                            mXmj2BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else if (isPrivate) {
                            mXmj2BatTextView.setText("");
                            mXmj2BatRelativeLayout.setVisibility(View.GONE);
                            mXmj2BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                        } else {
                            mXmj2BatTextView.setText(electricity);
                            mXmj2BatRelativeLayout.setVisibility(View.VISIBLE);
                            if (dc > 90) {
                                mXmj2BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                            } else if (dc > 70) {
                                mXmj2BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                            } else if (dc > 50) {
                                mXmj2BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);

                            } else {
                                mXmj2BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                            }

                        }
                    } else {

                        if (noErr) {
                            mXmj2BatTextView.setText(xmjDevice.getErr());
                        } else {
                            mXmj2BatTextView.setText("");
                        }
                        mXmj2BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    mXmj3BgRelativeLayout.setBackgroundResource(isHasMac ? hasFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : noErr ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);
                    if (isHasMac) {
                        if (hasFault) {
                            mXmj3BatTextView.setText(electricity);
                            mXmj3BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else if (isPrivate) {
                            mXmj3BatTextView.setText("");
                            mXmj3BatRelativeLayout.setVisibility(View.GONE);
                            mXmj3BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                        } else {
                            mXmj3BatTextView.setText(electricity);
                            mXmj3BatRelativeLayout.setVisibility(View.VISIBLE);
                            if (dc > 90) {
                                mXmj3BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                            } else if (dc > 70) {
                                mXmj3BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                            } else if (dc > 50) {
                                mXmj3BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);

                            } else {
                                mXmj3BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                            }

                        }
                    } else {

                        if (noErr) {
                            mXmj3BatTextView.setText(xmjDevice.getErr());
                        } else {
                            mXmj3BatTextView.setText("");
                        }
                        mXmj3BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 4:
                    mXmj4BgRelativeLayout.setBackgroundResource(isHasMac ? hasFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : noErr ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);
                    if (isHasMac) {
                        if (hasFault) {
                            mXmj4BatTextView.setText(electricity);
                            mXmj4BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else if (isPrivate) {
                            mXmj4BatTextView.setText("");
                            mXmj4BatRelativeLayout.setVisibility(View.GONE);
                            mXmj4BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                        } else {
                            mXmj4BatTextView.setText(electricity);
                            mXmj4BatRelativeLayout.setVisibility(View.VISIBLE);
                            if (dc > 90) {
                                mXmj4BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                            } else if (dc > 70) {
                                mXmj4BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                            } else if (dc > 50) {
                                mXmj4BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);

                            } else {
                                mXmj4BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                            }

                        }
                    } else {

                        if (noErr) {
                            mXmj4BatTextView.setText(xmjDevice.getErr());
                        } else {
                            mXmj4BatTextView.setText("");
                        }
                        mXmj4BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 5:
                    mXmj5BgRelativeLayout.setBackgroundResource(isHasMac ? hasFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : noErr ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);
                    if (isHasMac) {
                        if (hasFault) {
                            mXmj5BatTextView.setText(electricity);
                            mXmj5BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else if (isPrivate) {
                            mXmj5BatTextView.setText("");
                            mXmj5BatRelativeLayout.setVisibility(View.GONE);
                            mXmj5BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                        } else {
                            mXmj5BatTextView.setText(electricity);
                            mXmj5BatRelativeLayout.setVisibility(View.VISIBLE);
                            if (dc > 90) {
                                mXmj5BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                            } else if (dc > 70) {
                                mXmj5BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                            } else if (dc > 50) {
                                mXmj5BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);

                            } else {
                                mXmj5BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                            }

                        }
                    } else {

                        if (noErr) {
                            mXmj5BatTextView.setText(xmjDevice.getErr());
                        } else {
                            mXmj5BatTextView.setText("");
                        }
                        mXmj5BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 6:
                    mXmj6BgRelativeLayout.setBackgroundResource(isHasMac ? hasFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : noErr ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);
                    if (isHasMac) {
                        if (hasFault) {
                            mXmj6BatTextView.setText(electricity);
                            mXmj6BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else if (isPrivate) {
                            mXmj6BatTextView.setText("");
                            mXmj6BatRelativeLayout.setVisibility(View.GONE);
                            mXmj6BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                        } else {
                            mXmj6BatTextView.setText(electricity);
                            mXmj6BatRelativeLayout.setVisibility(View.VISIBLE);
                            if (dc > 90) {
                                mXmj6BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                            } else if (dc > 70) {
                                mXmj6BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                            } else if (dc > 50) {
                                mXmj6BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);

                            } else {
                                mXmj6BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                            }

                        }
                    } else {

                        if (noErr) {
                            mXmj6BatTextView.setText(xmjDevice.getErr());
                        } else {
                            mXmj6BatTextView.setText("");
                        }
                        mXmj6BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 7:
                    mXmj7BgRelativeLayout.setBackgroundResource(isHasMac ? hasFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : noErr ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);
                    if (isHasMac) {
                        if (hasFault) {
                            mXmj7BatTextView.setText(electricity);
                            mXmj7BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else if (isPrivate) {
                            mXmj7BatTextView.setText("");
                            mXmj7BatRelativeLayout.setVisibility(View.GONE);
                            mXmj7BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                        } else {
                            mXmj7BatTextView.setText(electricity);
                            mXmj7BatRelativeLayout.setVisibility(View.VISIBLE);
                            if (dc > 90) {
                                mXmj7BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                            } else if (dc > 70) {
                                mXmj7BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                            } else if (dc > 50) {
                                mXmj7BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);

                            } else {
                                mXmj7BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                            }

                        }
                    } else {

                        if (noErr) {
                            mXmj7BatTextView.setText(xmjDevice.getErr());
                        } else {
                            mXmj7BatTextView.setText("");
                        }
                        mXmj7BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 8:
                    mXmj8BgRelativeLayout.setBackgroundResource(isHasMac ? hasFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : noErr ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);
                    if (isHasMac) {
                        if (hasFault) {
                            mXmj8BatTextView.setText(electricity);
                            mXmj8BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else if (isPrivate) {
                            mXmj8BatTextView.setText("");
                            mXmj8BatRelativeLayout.setVisibility(View.GONE);
                            mXmj8BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                        } else {
                            mXmj8BatTextView.setText(electricity);
                            mXmj8BatRelativeLayout.setVisibility(View.VISIBLE);
                            if (dc > 90) {
                                mXmj8BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                            } else if (dc > 70) {
                                mXmj8BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                            } else if (dc > 50) {
                                mXmj8BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);

                            } else {
                                mXmj8BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                            }

                        }
                    } else {

                        if (noErr) {
                            mXmj8BatTextView.setText(xmjDevice.getErr());
                        } else {
                            mXmj8BatTextView.setText("");
                        }
                        mXmj8BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 9:
                    mXmj9BgRelativeLayout.setBackgroundResource(isHasMac ? hasFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : noErr ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);
                    if (isHasMac) {
                        if (hasFault) {
                            mXmj9BatTextView.setText(electricity);
                            mXmj9BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else if (isPrivate) {
                            mXmj9BatTextView.setText("");
                            mXmj9BatRelativeLayout.setVisibility(View.GONE);
                            mXmj9BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                        } else {
                            mXmj9BatTextView.setText(electricity);
                            mXmj9BatRelativeLayout.setVisibility(View.VISIBLE);
                            if (dc > 90) {
                                mXmj9BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                            } else if (dc > 70) {
                                mXmj9BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                            } else if (dc > 50) {
                                mXmj9BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);

                            } else {
                                mXmj9BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                            }

                        }
                    } else {

                        if (noErr) {
                            mXmj9BatTextView.setText(xmjDevice.getErr());
                        } else {
                            mXmj9BatTextView.setText("");
                        }
                        mXmj9BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                // "10" and "010" both parse to 10 and select this case.
                case 10:
                    mXmj10BgRelativeLayout.setBackgroundResource(isHasMac ? hasFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : noErr ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);
                    if (isHasMac) {
                        if (hasFault) {
                            mXmj10BatTextView.setText(electricity);
                            mXmj10BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else if (isPrivate) {
                            mXmj10BatTextView.setText("");
                            mXmj10BatRelativeLayout.setVisibility(View.GONE);
                            mXmj10BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                        } else {
                            mXmj10BatTextView.setText(electricity);
                            mXmj10BatRelativeLayout.setVisibility(View.VISIBLE);
                            if (dc > 90) {
                                mXmj10BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                            } else if (dc > 70) {
                                mXmj10BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                            } else if (dc > 50) {
                                mXmj10BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);

                            } else {
                                mXmj10BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                            }

                        }
                    } else {

                        if (noErr) {
                            mXmj10BatTextView.setText(xmjDevice.getErr());
                        } else {
                            mXmj10BatTextView.setText("");
                        }
                        mXmj10BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 11:
                    mXmj11BgRelativeLayout.setBackgroundResource(isHasMac ? hasFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : noErr ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);
                    if (isHasMac) {
                        if (hasFault) {
                            mXmj11BatTextView.setText(electricity);
                            mXmj11BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else if (isPrivate) {
                            mXmj11BatTextView.setText("");
                            mXmj11BatRelativeLayout.setVisibility(View.GONE);
                            mXmj11BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                        } else {
                            mXmj11BatTextView.setText(electricity);
                            mXmj11BatRelativeLayout.setVisibility(View.VISIBLE);
                            if (dc > 90) {
                                mXmj11BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                            } else if (dc > 70) {
                                mXmj11BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                            } else if (dc > 50) {
                                mXmj11BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);

                            } else {
                                mXmj11BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                            }

                        }
                    } else {

                        if (noErr) {
                            mXmj11BatTextView.setText(xmjDevice.getErr());
                        } else {
                            mXmj11BatTextView.setText("");
                        }
                        mXmj11BatRelativeLayout.setVisibility(View.GONE);

                    }
                    break;
                // Slot 12 is the last case. A record with a larger position draws nothing,
                // although it still counts in the list size that mSelectorListener checks.
                case 12:
                    mXmj12BgRelativeLayout.setBackgroundResource(isHasMac ? hasFault ? R.drawable.ic_cabinet_device_fault_has : R.drawable.ic_cabinet_device_normal : noErr ? R.drawable.ic_cabinet_device_fault_empty : R.drawable.ic_cabinet_device_empty);
                    if (isHasMac) {
                        if (hasFault) {
                            mXmj12BatTextView.setText(electricity);
                            mXmj12BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_fault_has);
                        } else if (isPrivate) {
                            mXmj12BatTextView.setText("");
                            mXmj12BatRelativeLayout.setVisibility(View.GONE);
                            mXmj12BgRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_device_private);
                        } else {
                            mXmj12BatTextView.setText(electricity);
                            mXmj12BatRelativeLayout.setVisibility(View.VISIBLE);
                            if (dc > 90) {
                                mXmj12BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_100);
                            } else if (dc > 70) {
                                mXmj12BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_70);
                            } else if (dc > 50) {
                                mXmj12BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_50);

                            } else {
                                mXmj12BatRelativeLayout.setBackgroundResource(R.drawable.ic_cabinet_xmj_battery_40);
                            }

                        }
                    } else {

                        if (noErr) {
                            mXmj12BatTextView.setText(xmjDevice.getErr());
                        } else {
                            mXmj12BatTextView.setText("");
                        }
                        mXmj12BatRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
            }


        }
    }

    /**
     * 当前Dialog的点击监听
     */
    public interface DialogClickListener {
        /**
         * 左侧按钮被点击
         *
         * @param dialog 当前dialog
         */
        void onLeftBtnClick(Dialog dialog, boolean isStartRandom);

        /**
         * 右侧按钮被点击
         *
         * @param dialog 当前dialog
         */
        void onRightBtnClick(Dialog dialog, String position, String mac, String battery, String err, boolean isPrivate);
    }


}
