/*
 * Shows a full-width bottom sheet with a date picker and a 24-hour time picker, and reports either
 * cancel or the picked date to DialogClickListener. The views are looked up on the inflated layout
 * before setContentView attaches it, and the width comes from the screen's pixel width.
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
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.dortevex.xmj.R;

// 时间选择器
public class UserInfoTimeSelectorDialog extends Dialog implements View.OnClickListener{

    private Context context;
    private DialogClickListener listener;
    private RelativeLayout mCancelRelativeLayout;
    private RelativeLayout mOkRelativeLayout;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    public UserInfoTimeSelectorDialog(Context context, DialogClickListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.context = context;
        this.listener = listener;
    }

    public interface DialogClickListener {
        void onOkListener(Dialog dialog, String year, String month, String day, int repenCode);
        void onLeftBtnClick(Dialog dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_user_info_selector_time, null);
        // 初始化
        mCancelRelativeLayout = (RelativeLayout)view.findViewById(R.id.cancelRelativeLayout);
        mOkRelativeLayout = (RelativeLayout)view.findViewById(R.id.okRelativeLayout);
        mDatePicker = (DatePicker)view.findViewById(R.id.datePicker);
        // These lookups go through the inflated view because it is attached as the content view
        // only by the setContentView call below.
        mTimePicker = (TimePicker)view.findViewById(R.id.timePicker);
        // 设置 24小时制
        mTimePicker.setIs24HourView(true);
        // 监听器
        mCancelRelativeLayout.setOnClickListener(this);
        mOkRelativeLayout.setOnClickListener(this);

        setContentView(view, layoutParams);
    }

    /**
     * DatePicker months count from 0, so one is added: March gives getMonth() 2 and is sent as
     * "3". Year, month and day go out as strings with a fixed code of 0, and the time picker's
     * hours and minutes are not passed on.
     */
    @Override
    public void onClick(View view) {
        // Cancel is reported as onLeftBtnClick and OK as onOkListener. The dialog does
        // not dismiss itself.
        if (view.getId() == R.id.cancelRelativeLayout){
            // 取消
            listener.onLeftBtnClick(UserInfoTimeSelectorDialog.this);
        } else if (view.getId() == R.id.okRelativeLayout){
            // 确定
            listener.onOkListener(UserInfoTimeSelectorDialog.this,
                    String.valueOf(mDatePicker.getYear()),
                    String.valueOf(mDatePicker.getMonth() + 1),
                    String.valueOf(mDatePicker.getDayOfMonth()), 0);
        }
    }



}
