/*
 * Shows a date picker dialog at the bottom of the screen and reports the choice as a full date, a
 * year and month, or a year alone. onCreate puts today's date into three zero-padded strings and
 * their labels, and registers this object with the DatePicker. From then on, onDateChanged keeps
 * those strings in step with the picker. Tapping the switch row cycles the mode through 0, 1 and
 * 2, and three helpers hide or show the picker's day and month columns to match. The helpers try
 * the platform view ids first and fall back to reading the picker's internal fields by reflection.
 * Tapping the confirm row hands the strings and the mode to the listener.
 */
package com.dortevex.xmj.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.xmj.R;

import java.lang.reflect.Field;
import java.util.Calendar;

/**
 * 时间选择器 - 年月日
 */
public class TimeSelectorDialog2 extends Dialog implements View.OnClickListener, DatePicker.OnDateChangedListener {
	
	private Context context;
	/**
	 * Must be non-null, because onClick calls it directly when the confirm row is tapped.
	 */
	private DialogClickListener listener;		// 监听器
	/**
	 * Only the switch row changes it, cycling 0 to 1 to 2 and back to 0.
	 */
	private int mType = 0;						// 判断类型 0：年月日 1：年月 2：年
	private String mYear;						// 获取年
	/**
	 * Holds a one-based, two-digit month such as "03"; onCreate and onDateChanged set it.
	 */
	private String mMonth;						// 获取月
	/**
	 * Holds the day of the month, zero-padded to two digits, such as "07".
	 */
	private String mDay;						// 获取日

	private TextView mTimeTypeTextView;			// 类型
	private LinearLayout mYearLinearLayout;
	private TextView mYearTextView;				// 年			
	private LinearLayout mMonthLinearLayout;
	private TextView mMonthTextView;			// 月
	private LinearLayout mDayLinearLayout;
	private TextView mDayTextView;				// 日
	private LinearLayout mSwitchLinearLayout;	// 选择
	/**
	 * Its day and month columns are hidden or shown by the three helper methods when the mode
	 * changes.
	 */
	private DatePicker mTimePicker;				// 时间选择器
	private RelativeLayout mOkRelativeLayout;	// 确定

	/**
	 * 构造函数
	 * @param context
	 */
	public TimeSelectorDialog2(Context context, DialogClickListener listener) {
		super(context, R.style.ActionSheetDialog);
		this.context = context;
		this.listener = listener;
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		getWindow().setGravity(Gravity.BOTTOM);	// 设置对话框显示在底部
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The content gets the full screen width in pixels and wraps its height, so the sheet
		// spans the bottom edge.
		int width = metrics.widthPixels;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		
		// Inflating with a null parent means the XML root's layout params are not applied, so the
		// params built above are passed to setContentView instead.
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_selector_time, null);
		setContentView(contentView, params);
		// Each of these ids must exist in dialog_selector_time, because the views are used
		// directly afterwards.
		mSwitchLinearLayout = (LinearLayout)contentView.findViewById(R.id.switchLinearLayout);	
		mTimeTypeTextView = (TextView)contentView.findViewById(R.id.timeTypeTextView);	
		mYearLinearLayout = (LinearLayout)contentView.findViewById(R.id.yearLinearLayout);	
		mYearTextView = (TextView)contentView.findViewById(R.id.yearTextView);	
		mMonthLinearLayout = (LinearLayout)contentView.findViewById(R.id.monthLinearLayout);	
		mMonthTextView = (TextView)contentView.findViewById(R.id.monthTextView);	
		mDayLinearLayout = (LinearLayout)contentView.findViewById(R.id.dayLinearLayout);	
		mDayTextView = (TextView)contentView.findViewById(R.id.dayTextView);	
		mTimePicker = (DatePicker)contentView.findViewById(R.id.timePicker);	
		mOkRelativeLayout = (RelativeLayout)contentView.findViewById(R.id.okRelativeLayout);			
		
		mSwitchLinearLayout.setOnClickListener(this);
		mOkRelativeLayout.setOnClickListener(this);
		
		// 获取当前时间
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int monthOfYear = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		mYear = year + "";

		// Calendar months count from 0, so values 0 to 8 get a leading zero after adding 1:
		// monthOfYear 8 gives "09" and 9 gives "10".
		if(monthOfYear < 9) {
			mMonth = "0" + (monthOfYear+1);
		} else {
			mMonth = (monthOfYear + 1) + "";
		}

		// Days start at 1, so 1 to 9 are padded: day 5 gives "05".
		if(dayOfMonth < 10) {
			mDay = "0" + dayOfMonth;
		} else {
			mDay = dayOfMonth + "";
		}

		mYearTextView.setText(mYear);
		mMonthTextView.setText(mMonth);
		mDayTextView.setText(mDay);
		// Starts the picker on today and makes this dialog its date-change listener, so
		// onDateChanged keeps mYear, mMonth and mDay current.
		mTimePicker.init(year, monthOfYear, dayOfMonth, this);
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
			case R.id.switchLinearLayout:			// 选择
				// Each tap moves to the next mode: 0 (year, month, day), then 1 (year and month),
				// then 2 (year only), then back to 0. The label rows and picker columns change
				// together so both show the same parts.
				if(mType == 0) {
					mType = 1;
					mTimeTypeTextView.setText(R.string.investor_list_selector_type_month);
					mDayLinearLayout.setVisibility(View.GONE);
					mMonthLinearLayout.setVisibility(View.VISIBLE);
					mYearLinearLayout.setVisibility(View.VISIBLE);
					hideDayPicker();
				} else if(mType == 1) {
					mType = 2;
					mTimeTypeTextView.setText(R.string.investor_list_selector_type_year);
					mDayLinearLayout.setVisibility(View.GONE);
					mMonthLinearLayout.setVisibility(View.GONE);
					mYearLinearLayout.setVisibility(View.VISIBLE);
					hideDayAndMonthPicker();
				} else if(mType == 2) {
					mType = 0;
					mTimeTypeTextView.setText(R.string.investor_list_selector_type_day);
					mDayLinearLayout.setVisibility(View.VISIBLE);
					mMonthLinearLayout.setVisibility(View.VISIBLE);
					mYearLinearLayout.setVisibility(View.VISIBLE);
					showDayAndMonthPicker();
				}
				break;
			case R.id.okRelativeLayout:				// 确定
				// The three strings always hold a full date whatever the mode, so the receiver
				// must use type to decide which parts count; the dialog is not dismissed here.
				listener.onOkListener(this, mYear, mMonth, mDay, mType);
				break;
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		
		// Uses the same padding rules as onCreate; the mode plays no part, so hidden parts still
		// follow the picker.
		mYear = year + "";
		if(monthOfYear < 9) {
			mMonth = "0" + (monthOfYear+1);
		} else {
			mMonth = (monthOfYear + 1) + "";
		}
		
		if(dayOfMonth < 10) {
			mDay = "0" + dayOfMonth;
		} else {
			mDay = dayOfMonth + "";
		}
		
		mYearTextView.setText(mYear);
		mMonthTextView.setText(mMonth);
		mDayTextView.setText(mDay);
	}
	
	/**
	 * 隐藏日
	 */
	public void hideDayPicker() {
		
		Class<?> c = mTimePicker.getClass();
		try {
			Field f1 = null, f2 = null, f3 = null;
			// First tries to find the day column by the platform "day" view id inside the picker;
			// when the id or the view is missing, it falls through to reflection.
			if(Build.VERSION.SDK_INT >= 5.0) {
				int day = Resources.getSystem().getIdentifier("day", "id", "android");
				if(day != 0) {
					View dayView = mTimePicker.findViewById(day);
					if(dayView != null) {
						// This path hides only the day; the month is already visible because mode
						// 1 is reached only from mode 0.
						dayView.setVisibility(View.GONE);
						return;
					}
				}
			}
			// Fallback: reads the picker's private column views by field name, using spinner names
			// on SDK 14 and above and picker names below it.
			if (Build.VERSION.SDK_INT >= 14) {
				f1 = c.getDeclaredField("mDaySpinner");
				f2 = c.getDeclaredField("mMonthSpinner");
				f3 = c.getDeclaredField("mYearSpinner");
			} else {
				f1 = c.getDeclaredField("mDayPicker");
				f2 = c.getDeclaredField("mMonthPicker");
				f3 = c.getDeclaredField("mYearPicker");
			}
			f1.setAccessible(true);
			f2.setAccessible(true);
			f3.setAccessible(true);
			
			View dayField = (View) f1.get(mTimePicker);
			View monthField = (View) f2.get(mTimePicker);
			View yearField = (View) f3.get(mTimePicker);
			
            // Hides the day and forces month and year visible.
            dayField.setVisibility(View.GONE);
            monthField.setVisibility(View.VISIBLE);
            yearField.setVisibility(View.VISIBLE);
		} 
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		} 
	    catch (IllegalArgumentException e) {
	        e.printStackTrace();
	    } 
	    catch (IllegalAccessException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * 隐藏日月
	 */
	public void hideDayAndMonthPicker() {
		
		Class<?> c = mTimePicker.getClass();
		try {
			Field f1 = null, f2 = null, f3 = null;
			// Returns early only when the month view is found; if only the day view is found, it
			// is hidden here and the reflection path below runs as well.
			if(Build.VERSION.SDK_INT >= 5.0) {
				int day = Resources.getSystem().getIdentifier("day", "id", "android");
				if(day != 0) {
					View dayView = mTimePicker.findViewById(day);
					if(dayView != null) {
						dayView.setVisibility(View.GONE);
					}
				}
				int month = Resources.getSystem().getIdentifier("month", "id", "android");
				if(month != 0) {
					View monthView = mTimePicker.findViewById(month);
					if(monthView != null) {
						monthView.setVisibility(View.GONE);
						return;
					}
				}
			}
			if (Build.VERSION.SDK_INT >= 14) {
				f1 = c.getDeclaredField("mDaySpinner");
				f2 = c.getDeclaredField("mMonthSpinner");
				f3 = c.getDeclaredField("mYearSpinner");
			} else {
				f1 = c.getDeclaredField("mDayPicker");
				f2 = c.getDeclaredField("mMonthPicker");
				f3 = c.getDeclaredField("mYearPicker");
			}
			f1.setAccessible(true);
			f2.setAccessible(true);
			f3.setAccessible(true);
			
			View dayField = (View) f1.get(mTimePicker);
			View monthField = (View) f2.get(mTimePicker);
			View yearField = (View) f3.get(mTimePicker);
			
			dayField.setVisibility(View.GONE);
			monthField.setVisibility(View.GONE);
            yearField.setVisibility(View.VISIBLE);
		} 
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		} 
		catch (IllegalArgumentException e) {
		    e.printStackTrace();
		} 
		catch (IllegalAccessException e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * 显示日月
	 */
	public void showDayAndMonthPicker() {
		
		Class<?> c = mTimePicker.getClass();
		try {
			Field f1 = null, f2 = null, f3 = null;
			// Looks up both ids first, shows the day view if present, and makes the early return
			// depend on the month view alone.
			if(Build.VERSION.SDK_INT >= 5.0) {
				int day = Resources.getSystem().getIdentifier("day", "id", "android");
				int month = Resources.getSystem().getIdentifier("month", "id", "android");
				if(day != 0) {
					View dayView = mTimePicker.findViewById(day);
					if(dayView != null) {
						dayView.setVisibility(View.VISIBLE);
					}
				}
				if(month != 0) {
					View monthView = mTimePicker.findViewById(month);
					if(monthView != null) {
						monthView.setVisibility(View.VISIBLE);
						return;
					}
				}
				
			}
			if (Build.VERSION.SDK_INT >= 14) {
				f1 = c.getDeclaredField("mDaySpinner");
				f2 = c.getDeclaredField("mMonthSpinner");
				f3 = c.getDeclaredField("mYearSpinner");
			} else {
				f1 = c.getDeclaredField("mDayPicker");
				f2 = c.getDeclaredField("mMonthPicker");
				f3 = c.getDeclaredField("mYearPicker");
			}
			f1.setAccessible(true);
			f2.setAccessible(true);
			f3.setAccessible(true);
			
			View dayField = (View) f1.get(mTimePicker);
			View monthField = (View) f2.get(mTimePicker);
			View yearField = (View) f3.get(mTimePicker);
			
			// Makes all three columns visible again, restoring mode 0.
			dayField.setVisibility(View.VISIBLE);
			monthField.setVisibility(View.VISIBLE);
            yearField.setVisibility(View.VISIBLE);
		} 
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		} 
		catch (IllegalArgumentException e) {
		    e.printStackTrace();
		} 
		catch (IllegalAccessException e) {
		    e.printStackTrace();
		}
		
	}
	
	/**
	 * 自定义按钮点击事件
	 *
	 */
	public interface DialogClickListener {
		
		/**
		 * type is mode 0, 1 or 2, month and day are two-digit strings, and all three date parts
		 * are filled in every mode.
		 */
		void onOkListener(Dialog dialog, String year, String month, String day, int type);

		void onLeftBtnClick(Dialog dialog);
	}
}
