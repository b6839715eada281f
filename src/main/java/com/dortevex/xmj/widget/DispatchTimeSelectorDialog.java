/*
 * Shows a dialog where the user picks a start and an end date-hour, each with year, month, day and
 * hour pickers, and passes the chosen values as strings to a caller-supplied listener. onCreate
 * inflates the layout, fills both sides with today's date and hour 00, sets the picker ranges and
 * attaches one change listener per picker. Each listener writes its value into a string field and,
 * for day and month, rolls the month and year over and clamps the day to the month's length. Every
 * listener then rebuilds the same summary text from those fields. The confirm tap passes the eight
 * fields to the listener.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.xmj.R;

import java.util.Calendar;

/**
 * 起止时间选择弹框，可以直接调用
 *
 */

public class DispatchTimeSelectorDialog extends Dialog implements OnClickListener {

    /**
     * Summary line such as 03月05日00时~~03月05日00时. It shows month, day and hour only, so the years
     * reach the caller only through the callback. The same format string is built in nine places,
     * so a format change must be made in each.
     */
    private TextView mTimeTextView;
    /**
     * Start-side pickers. The change listeners also set their values directly to keep them in step
     * with the rolled string fields.
     */
    private MyNumberPicker mYearNumberPicker;
    private MyNumberPicker mMonthNumberPicker;
    private MyNumberPicker mDayNumberPicker;
    private MyNumberPicker mHourNumberPicker;
    /**
     * End-side pickers. The end listeners read and write only these and the end fields, so the two
     * sides move independently.
     */
    private MyNumberPicker mEndYearNumberPicker;
    private MyNumberPicker mEndMonthNumberPicker;
    private MyNumberPicker mEndDayNumberPicker;
    private MyNumberPicker mEndHourNumberPicker;

    /**
     * Layouts used as the close and confirm buttons. onClick tells them apart by view id.
     */
    private RelativeLayout mCloseRelativeLayout;
    private RelativeLayout mOkRelativeLayout;

    /**
     * Kept from the constructor because onCreate needs it to get a LayoutInflater.
     */
    private Context context;
    /**
     * Current selection as strings, kept by the listeners rather than read back from the pickers.
     * Year is four digits; month, day and hour are zero-padded to two digits, so March 5 is "03"
     * and "05". These exact strings are what onOkListener receives.
     */
    private String mYear;
    private String mMonth;
    private String mDay;
    private String mHour;
    private String mEndYear;
    private String mEndMonth;
    private String mEndDay;
    private String mEndHour;

    /**
     * Receives both button taps. It is dereferenced with no null check, so it must be non-null
     * before the user taps a button.
     */
    private DialogClickListener listener;

    /**
     * Callback for the two buttons. onClick itself never dismisses the dialog, so an
     * implementation receives it and decides whether to close it.
     */
    public interface DialogClickListener {

        /**
         * Called on confirm with the start fields followed by the end fields, in the padded string
         * form the listeners keep.
         */
        void onOkListener(Dialog dialog, String mYear, String mMonth, String mDay,
                          String mHour, String mEndYear, String mEndMonth, String mEndDay, String mEndHour);

        /**
         * Called when the close layout is tapped.
         */
        void onLeftBtnClick(Dialog dialog);
    }

    /**
     * 构造器函数（外部调用使用函数）
     *
     * @param context  context
     * @param listener @see DialogClickListener
     */
    public DispatchTimeSelectorDialog(Context context, DialogClickListener listener) {
        // The style resource sets the window look. No view work happens here, because the content
        // view is built in onCreate.
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the view, fills today's date into both sides, and sets ranges before listeners
        // and values. The ranges are set first so the values set at the end fall inside them.
        super.onCreate(savedInstanceState);

        // Centres the window. The content is then given the full screen width from the display
        // metrics.
        getWindow().setGravity(Gravity.CENTER);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                width,
                ViewGroup.LayoutParams.WRAP_CONTENT);


        // Inflated with a null parent, so the width-only layout params are passed explicitly to
        // setContentView.
        View mView = LayoutInflater.from(context).inflate(R.layout.dialog_dispatch_selector_time_1, null);
        setContentView(mView, layoutParams);

        // Views are cast to MyNumberPicker but used only through the NumberPicker methods the
        // listeners call.
        mTimeTextView = (TextView) mView.findViewById(R.id.timeTextView);
        mYearNumberPicker = (MyNumberPicker) mView.findViewById(R.id.yearNumberPicker);
        mMonthNumberPicker = (MyNumberPicker) mView.findViewById(R.id.monthNumberPicker);
        mDayNumberPicker = (MyNumberPicker) mView.findViewById(R.id.dayNumberPicker);
        mHourNumberPicker = (MyNumberPicker) mView.findViewById(R.id.hourNumberPicker);
        mEndYearNumberPicker = (MyNumberPicker) mView.findViewById(R.id.endYearNumberPicker);
        mEndMonthNumberPicker = (MyNumberPicker) mView.findViewById(R.id.endMonthNumberPicker);
        mEndDayNumberPicker = (MyNumberPicker) mView.findViewById(R.id.endDayNumberPicker);
        mEndHourNumberPicker = (MyNumberPicker) mView.findViewById(R.id.endHourNumberPicker);
        mCloseRelativeLayout = (RelativeLayout) mView.findViewById(R.id.closeRelativeLayout);
        mOkRelativeLayout = (RelativeLayout) mView.findViewById(R.id.okRelativeLayout);

        // Both layouts share this dialog as their click handler, and onClick switches on the view
        // id.
        mOkRelativeLayout.setOnClickListener(this);
        mCloseRelativeLayout.setOnClickListener(this);

        // Today's date seeds both the start and end fields, so the dialog opens with an empty
        // range on the current day.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Both years start as the current year. The year pickers are later set to this value, so a
        // year outside 2018 to 2050 would not fit their range.
        mYear = year + "";
        mEndYear = year + "";
        // Calendar.MONTH counts from 0, so the padding test is month < 9 and the stored value is
        // month + 1. For example, 8 gives "09" and 9 gives "10".
        if (month < 9) {
            mMonth = "0" + (month + 1);
            mEndMonth = "0" + (month + 1);
        } else {
            mMonth = (month + 1) + "";
            mEndMonth = (month + 1) + "";
        }
        // DAY_OF_MONTH counts from 1, so it is padded as is. For example, 5 gives "05" and 12
        // gives "12".
        if (day < 10) {
            mDay = "0" + day;
            mEndDay = "0" + day;
        } else {
            mDay = day + "";
            mEndDay = day + "";
        }

        // Both hours start at 00, which matches the hour pickers' minimum. No setValue is done for
        // the hours.
        mHour = "00";
        mEndHour = "00";
        // First draw of the summary, before any picker changes.
        mTimeTextView.setText(mMonth + "月" + mDay + "日" + mHour + "时~~" + mEndMonth + "月" + mEndDay + "日" + mEndHour + "时");

        // Year range 2018 to 2050. The month and day listeners wrap past either end to the other
        // end.
        mYearNumberPicker.setMaxValue(2050);
        mEndYearNumberPicker.setMaxValue(2050);
        mYearNumberPicker.setMinValue(2018);
        mEndYearNumberPicker.setMinValue(2018);

        // Month pickers show 1 to 12. The month listener pads values below 10 and treats a 12-to-1
        // or 1-to-12 change as a wrap into the next or previous year.
        mMonthNumberPicker.setMaxValue(12);
        mEndMonthNumberPicker.setMaxValue(12);
        mMonthNumberPicker.setMinValue(1);
        mEndMonthNumberPicker.setMinValue(1);
        // Hours run 0 to 23. The hour listeners never roll over into the day.
        mHourNumberPicker.setMaxValue(23);
        mEndHourNumberPicker.setMaxValue(23);
        mHourNumberPicker.setMinValue(0);
        mEndHourNumberPicker.setMinValue(0);
        // The default branch is February, whose length follows the leap-year rule for the
        // current year.
        switch (Integer.valueOf(mMonth)) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                mDayNumberPicker.setMaxValue(31);
                mEndDayNumberPicker.setMaxValue(31);
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                mDayNumberPicker.setMaxValue(30);
                mEndDayNumberPicker.setMaxValue(30);
                break;

            default:
                mDayNumberPicker.setMaxValue(yearType(Integer.valueOf(mYear)) ? 29 : 28);
                mEndDayNumberPicker.setMaxValue(yearType(Integer.valueOf(mYear)) ? 29 : 28);
                break;
        }
        // The minimum is set after the maximum. Every day picker then runs from 1 to the current
        // month's length, for example 1 to 30 for April.
        mDayNumberPicker.setMinValue(1);
        mEndDayNumberPicker.setMinValue(1);

        // Listeners are attached before the initial setValue calls below. The listener objects are
        // field initialisers, so they already exist by the time onCreate runs.
        mYearNumberPicker.setOnValueChangedListener(mYearChangeListener);
        mEndYearNumberPicker.setOnValueChangedListener(mEndYearChangeListener);
        mMonthNumberPicker.setOnValueChangedListener(mMonthChangeListener);
        mEndMonthNumberPicker.setOnValueChangedListener(mEndMonthChangeListener);
        mDayNumberPicker.setOnValueChangedListener(mDayChangeListener);
        mEndDayNumberPicker.setOnValueChangedListener(mEndDayChangeListener);
        mHourNumberPicker.setOnValueChangedListener(mHourChangeListener);
        mEndHourNumberPicker.setOnValueChangedListener(mEndHourChangeListener);

        // The end pickers are set from the start fields, which equal the end fields at this point.
        mYearNumberPicker.setValue(Integer.valueOf(mYear));
        mEndYearNumberPicker.setValue(Integer.valueOf(mYear));
        mMonthNumberPicker.setValue(Integer.valueOf(mMonth));
        mEndMonthNumberPicker.setValue(Integer.valueOf(mMonth));
        mDayNumberPicker.setValue(Integer.valueOf(mDay));
        mEndDayNumberPicker.setValue(Integer.valueOf(mDay));
    }

    /**
     * Dispatches the two button taps to the listener. A click on any other view is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeRelativeLayout:
                // Passes the dialog itself so the caller can dismiss it.
                listener.onLeftBtnClick(this);
                break;
            case R.id.okRelativeLayout:
                // Sends the current string fields, not the picker values, so any rollover the
                // listeners applied is included.
                listener.onOkListener(this, mYear, mMonth, mDay, mHour, mEndYear, mEndMonth, mEndDay, mEndHour);
                break;
        }
    }

    /**
     * Year changes matter only for February, because no other month's length depends on the year.
     */
    private OnValueChangeListener mYearChangeListener = new OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            //年份变化时调整二月天数
            mYear = Integer.toString(newVal);
            // Example: 29 Feb 2020 moved to 2021 gives a non-leap year, so the day is clamped to
            // "28" and the day picker's maximum is cut to 28.
            if (Integer.valueOf(mMonth) == 2) {//二月份
                if (yearType(Integer.valueOf(mYear))) {//闰
                    if (Integer.valueOf(mDay) > 29) {
                        mDay = "29";
                    }
                    mDayNumberPicker.setMaxValue(29);
                    mDayNumberPicker.setValue(29);
                } else {
                    if (Integer.valueOf(mDay) > 28) {
                        mDay = "28";
                    }
                    mDayNumberPicker.setValue(28);
                    mDayNumberPicker.setMaxValue(28);
                }
                // Shows the possibly clamped day. The earlier setValue(29) or setValue(28) is
                // replaced by this call.
                mDayNumberPicker.setValue(Integer.valueOf(mDay));
            }
            // The month, day and hour strings do not change here unless the day was clamped, so
            // only a February clamp changes the summary.
            mTimeTextView.setText(mMonth + "月" + mDay + "日" + mHour + "时~~" + mEndMonth + "月" + mEndDay + "日" + mEndHour + "时");
        }
    };


    /**
     * Same steps as the start year listener, applied to the end fields and end day picker.
     */
    private OnValueChangeListener mEndYearChangeListener = new OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            //年份变化时调整二月天数
            mEndYear = Integer.toString(newVal);
            if (Integer.valueOf(mEndMonth) == 2) {//二月份
                if (yearType(Integer.valueOf(mEndYear))) {//闰
                    if (Integer.valueOf(mEndDay) > 29) {
                        mEndDay = "29";
                    }
                    mEndDayNumberPicker.setMaxValue(29);
                    mEndDayNumberPicker.setValue(29);
                } else {
                    if (Integer.valueOf(mEndDay) > 28) {
                        mEndDay = "28";
                    }
                    mEndDayNumberPicker.setValue(28);
                    mEndDayNumberPicker.setMaxValue(28);
                }
                mEndDayNumberPicker.setValue(Integer.valueOf(mEndDay));
            }
            mTimeTextView.setText(mMonth + "月" + mDay + "日" + mHour + "时~~" + mEndMonth + "月" + mEndDay + "日" + mEndHour + "时");
        }
    };

    /**
     * Stores the new month, rolls the year on a wrap, then sets the day picker's maximum for the
     * new month and clamps the day.
     */
    private OnValueChangeListener mMonthChangeListener = new OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Padding gives two digits. For example, 7 gives "07".
            mMonth = Integer.toString(newVal);
            if (Integer.valueOf(mMonth) < 10) {
                mMonth = "0" + mMonth;
            }
            // A scroll from 12 to 1 is read as moving forward into January of the next year.
            if (oldVal == 12 && newVal == 1) {
                mYear = Integer.toString(Integer.valueOf(mYear) + 1);

                // A year passing the picker maximum jumps to the minimum: 2050 rolled forward
                // gives 2051, which becomes 2018.
                if (Integer.valueOf(mYear) > mYearNumberPicker.getMaxValue()) {
                    mYear = Integer.toString(mYearNumberPicker.getMinValue());
                }
            }
            // 1 followed by 12 means a backward wrap, so the year goes back. Passing the minimum
            // jumps to the maximum: 2018 gives 2017, which becomes 2050.
            if (oldVal == 1 && newVal == 12) {
                mYear = Integer.toString(Integer.valueOf(mYear) - 1);
                if (Integer.valueOf(mYear) < mYearNumberPicker.getMinValue()) {
                    mYear = Integer.toString(mYearNumberPicker.getMaxValue());
                }
            }
            // Uses the year after any roll, so February's length is taken from the year it lands
            // in. For 31-day months only the maximum grows, and the day needs no clamp.
            switch (newVal) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                    mDayNumberPicker.setMaxValue(31);
                    break;
                case 4:
                case 6:
                case 9:
                case 11:
                    // Example: 31 March moved to April gives "30".
                    if (Integer.valueOf(mDay) > 30) {
                        mDay = "30";
                    }
                    mDayNumberPicker.setValue(30);
                    mDayNumberPicker.setMaxValue(30);
                    break;

                default:
                    // Example: 31 March 2020 moved to February gives 2020, a leap year, so the day
                    // becomes "29". In 2021 it would be "28".
                    if (yearType(Integer.valueOf(mYear))) {
                        mDayNumberPicker.setMaxValue(29);
                        if (Integer.valueOf(mDay) > 29) {
                            mDay = "29";
                        }
                        mDayNumberPicker.setValue(29);
                    } else {
                        if (Integer.valueOf(mDay) > 28) {
                            mDay = "28";
                        }
                        mDayNumberPicker.setValue(28);
                        mDayNumberPicker.setMaxValue(28);
                    }
                    break;
            }
            // Shows the clamped day, replacing the setValue(30), setValue(29) or setValue(28)
            // above.
            mDayNumberPicker.setValue(Integer.valueOf(mDay));
            // Moves the year picker to match a year that the wrap changed.
            mYearNumberPicker.setValue(Integer.valueOf(mYear));
            mTimeTextView.setText(mMonth + "月" + mDay + "日" + mHour + "时~~" + mEndMonth + "月" + mEndDay + "日" + mEndHour + "时");
        }
    };


    /**
     * Same steps as the start month listener, applied to the end fields and end pickers.
     */
    private OnValueChangeListener mEndMonthChangeListener = new OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            mEndMonth = Integer.toString(newVal);
            if (Integer.valueOf(mEndMonth) < 10) {
                mEndMonth = "0" + mEndMonth;
            }
            if (oldVal == 12 && newVal == 1) {
                mEndYear = Integer.toString(Integer.valueOf(mEndYear) + 1);

                if (Integer.valueOf(mEndYear) > mEndYearNumberPicker.getMaxValue()) {
                    mEndYear = Integer.toString(mEndYearNumberPicker.getMinValue());
                }
            }
            if (oldVal == 1 && newVal == 12) {
                mEndYear = Integer.toString(Integer.valueOf(mEndYear) - 1);
                if (Integer.valueOf(mEndYear) < mEndYearNumberPicker.getMinValue()) {
                    mEndYear = Integer.toString(mEndYearNumberPicker.getMaxValue());
                }
            }
            switch (newVal) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                    mEndDayNumberPicker.setMaxValue(31);
                    break;
                case 4:
                case 6:
                case 9:
                case 11:
                    if (Integer.valueOf(mEndDay) > 30) {
                        mEndDay = "30";
                    }
                    mEndDayNumberPicker.setValue(30);
                    mEndDayNumberPicker.setMaxValue(30);
                    break;

                default:
                    if (yearType(Integer.valueOf(mEndYear))) {
                        mEndDayNumberPicker.setMaxValue(29);
                        if (Integer.valueOf(mEndDay) > 29) {
                            mEndDay = "29";
                        }
                        mEndDayNumberPicker.setValue(29);
                    } else {
                        if (Integer.valueOf(mEndDay) > 28) {
                            mEndDay = "28";
                        }
                        mEndDayNumberPicker.setValue(28);
                        mEndDayNumberPicker.setMaxValue(28);
                    }
                    break;
            }
            mEndDayNumberPicker.setValue(Integer.valueOf(mEndDay));
            mEndYearNumberPicker.setValue(Integer.valueOf(mEndYear));
            mTimeTextView.setText(mMonth + "月" + mDay + "日" + mHour + "时~~" + mEndMonth + "月" + mEndDay + "日" + mEndHour + "时");
        }
    };

    /**
     * Stores the new day. When the picker wraps, it also moves the month and year and resets the
     * day picker's maximum.
     */
    private OnValueChangeListener mDayChangeListener = new OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Padding gives two digits. For example, 3 gives "03".
            mDay = Integer.toString(newVal);
            if (Integer.valueOf(mDay) < 10) {
                mDay = "0" + mDay;
            }
            // The wrap test compares against the maximum before it is changed below, so it reads
            // the length of the month being left. Example: 31 January scrolled forward to 1
            // becomes 01 February, and the maximum becomes 29 in 2020 or 28 in 2021.
            if (oldVal == mDayNumberPicker.getMaxValue() && newVal == 1) {//向滚动 递增
                // From December the month goes to "01" of the next year, with 31 days. For
                // example, 31 Dec 2050 moved forward gives 01 Jan 2018 after the range wrap.
                if (Integer.valueOf(mMonth) == 12) {
                    mMonth = "01";
                    mYear = Integer.toString(Integer.valueOf(mYear) + 1);
                    mDayNumberPicker.setMaxValue(31);
                    if (Integer.valueOf(mYear) > mYearNumberPicker.getMaxValue()) {
                        mYear = Integer.toString(mYearNumberPicker.getMinValue());
                    }
                } else {
                    // Increment and re-pad. For example, "09" plus one gives "10" and "03" plus
                    // one gives "04".
                    mMonth = Integer.toString(Integer.valueOf(mMonth) + 1);
                    if (Integer.valueOf(mMonth) < 10) {
                        mMonth = "0" + mMonth;
                    }
                    // The day is "01" on this path, so the clamps below do not change it. Only the
                    // maximum is adjusted.
                    switch (Integer.valueOf(mMonth)) {
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                        case 10:
                        case 12:
                            mDayNumberPicker.setMaxValue(31);
                            break;
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            if (Integer.valueOf(mDay) > 30) {
                                mDay = "30";
                            }
                            mDayNumberPicker.setValue(30);
                            mDayNumberPicker.setMaxValue(30);
                            break;

                        default:
                            if (yearType(Integer.valueOf(mYear))) {
                                if (Integer.valueOf(mDay) > 29) {
                                    mDay = "29";
                                }
                                mDayNumberPicker.setValue(29);
                                mDayNumberPicker.setMaxValue(29);
                            } else {
                                if (Integer.valueOf(mDay) > 28) {
                                    mDay = "28";
                                }
                                mDayNumberPicker.setValue(28);
                                mDayNumberPicker.setMaxValue(28);
                            }
                            break;
                    }
                }
            } else if (oldVal == mDayNumberPicker.getMinValue() && newVal == mDayNumberPicker.getMaxValue()) {//向上滚动 递减
                // Backward wrap, from day 1 to the old month's maximum. From January it goes to 31
                // December of the previous year. For example, 01 Jan 2018 becomes 31 Dec 2050
                // after the range wrap.
                if (Integer.valueOf(mMonth) == 1) {
                    mMonth = "12";
                    mDayNumberPicker.setMaxValue(31);
                    mYear = Integer.toString(Integer.valueOf(mYear) - 1);
                    if (Integer.valueOf(mYear) < mYearNumberPicker.getMinValue()) {
                        mYear = Integer.toString(mYearNumberPicker.getMaxValue());
                    }
                } else {
                    mMonth = Integer.toString(Integer.valueOf(mMonth) - 1);
                    if (Integer.valueOf(mMonth) < 10) {
                        mMonth = "0" + mMonth;
                    }
                    // Decrementing a month from 2 to 12 gives 1 to 11, so 12 has no case here.
                    // Example: 01 April scrolled back shows 30, the month becomes 03 and its
                    // maximum 31, and the day stays "30".
                    switch (Integer.valueOf(mMonth)) {
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                        case 10:
                            mDayNumberPicker.setMaxValue(31);
                            break;
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            if (Integer.valueOf(mDay) > 30) {
                                mDay = "30";
                            }
                            mDayNumberPicker.setValue(30);
                            mDayNumberPicker.setMaxValue(30);
                            break;

                        default:
                            if (yearType(Integer.valueOf(mYear))) {
                                if (Integer.valueOf(mDay) > 29) {
                                    mDay = "29";
                                }
                                mDayNumberPicker.setValue(29);
                                mDayNumberPicker.setMaxValue(29);
                            } else {
                                if (Integer.valueOf(mDay) > 28) {
                                    mDay = "28";
                                }
                                mDayNumberPicker.setValue(28);
                                mDayNumberPicker.setMaxValue(28);
                            }
                            break;
                    }
                }
            }
            // The month and year pickers follow the rolled strings, and the day picker follows
            // the day string, which the clamps above may have changed.
            mDayNumberPicker.setValue(Integer.valueOf(mDay));
            // The month picker is set here because day wraps change mMonth without going through
            // the month listener.
            mMonthNumberPicker.setValue(Integer.valueOf(mMonth));
            mYearNumberPicker.setValue(Integer.valueOf(mYear));
            mTimeTextView.setText(mMonth + "月" + mDay + "日" + mHour + "时~~" + mEndMonth + "月" + mEndDay + "日" + mEndHour + "时");
        }
    };

    /**
     * Same steps as the start day listener, applied to the end fields and end pickers.
     */
    private OnValueChangeListener mEndDayChangeListener = new OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            mEndDay = Integer.toString(newVal);
            if (Integer.valueOf(mEndDay) < 10) {
                mEndDay = "0" + mEndDay;
            }
            // The old maximum is read before the end month changes, as on the start side.
            if (oldVal == mEndDayNumberPicker.getMaxValue() && newVal == 1) {//向滚动 递增
                if (Integer.valueOf(mEndMonth) == 12) {
                    mEndMonth = "01";
                    mEndYear = Integer.toString(Integer.valueOf(mEndYear) + 1);
                    mEndDayNumberPicker.setMaxValue(31);
                    if (Integer.valueOf(mEndYear) > mEndYearNumberPicker.getMaxValue()) {
                        mEndYear = Integer.toString(mEndYearNumberPicker.getMinValue());
                    }
                } else {
                    mEndMonth = Integer.toString(Integer.valueOf(mEndMonth) + 1);
                    if (Integer.valueOf(mEndMonth) < 10) {
                        mEndMonth = "0" + mEndMonth;
                    }
                    switch (Integer.valueOf(mEndMonth)) {
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                        case 10:
                        case 12:
                            mEndDayNumberPicker.setMaxValue(31);
                            break;
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            if (Integer.valueOf(mEndDay) > 30) {
                                mEndDay = "30";
                            }
                            mEndDayNumberPicker.setValue(30);
                            mEndDayNumberPicker.setMaxValue(30);
                            break;

                        default:
                            if (yearType(Integer.valueOf(mEndYear))) {
                                if (Integer.valueOf(mEndDay) > 29) {
                                    mEndDay = "29";
                                }
                                mEndDayNumberPicker.setValue(29);
                                mEndDayNumberPicker.setMaxValue(29);
                            } else {
                                if (Integer.valueOf(mEndDay) > 28) {
                                    mEndDay = "28";
                                }
                                mEndDayNumberPicker.setValue(28);
                                mEndDayNumberPicker.setMaxValue(28);
                            }
                            break;
                    }
                }
            } else if (oldVal == mEndDayNumberPicker.getMinValue() && newVal == mEndDayNumberPicker.getMaxValue()) {//向上滚动 递减
                if (Integer.valueOf(mEndMonth) == 1) {
                    mEndMonth = "12";
                    mEndDayNumberPicker.setMaxValue(31);
                    mEndYear = Integer.toString(Integer.valueOf(mEndYear) - 1);
                    if (Integer.valueOf(mEndYear) < mEndYearNumberPicker.getMinValue()) {
                        mEndYear = Integer.toString(mEndYearNumberPicker.getMaxValue());
                    }
                } else {
                    mEndMonth = Integer.toString(Integer.valueOf(mEndMonth) - 1);
                    if (Integer.valueOf(mEndMonth) < 10) {
                        mEndMonth = "0" + mEndMonth;
                    }
                    switch (Integer.valueOf(mEndMonth)) {
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                        case 10:
                            mEndDayNumberPicker.setMaxValue(31);
                            break;
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            if (Integer.valueOf(mEndDay) > 30) {
                                mEndDay = "30";
                            }
                            mEndDayNumberPicker.setValue(30);
                            mEndDayNumberPicker.setMaxValue(30);
                            break;

                        default:
                            if (yearType(Integer.valueOf(mEndYear))) {
                                if (Integer.valueOf(mEndDay) > 29) {
                                    mEndDay = "29";
                                }
                                mEndDayNumberPicker.setValue(29);
                                mEndDayNumberPicker.setMaxValue(29);
                            } else {
                                if (Integer.valueOf(mEndDay) > 28) {
                                    mEndDay = "28";
                                }
                                mEndDayNumberPicker.setValue(28);
                                mEndDayNumberPicker.setMaxValue(28);
                            }
                            break;
                    }
                }
            }

            // Moves the end day, month and year pickers to the rolled and clamped end strings.
            mEndDayNumberPicker.setValue(Integer.valueOf(mEndDay));
            mEndMonthNumberPicker.setValue(Integer.valueOf(mEndMonth));
            mEndYearNumberPicker.setValue(Integer.valueOf(mEndYear));
            mTimeTextView.setText(mMonth + "月" + mDay + "日" + mHour + "时~~" + mEndMonth + "月" + mEndDay + "日" + mEndHour + "时");
        }
    };


    /**
     * Only pads and stores the hour. Scrolling past 23 or 0 does not change the day.
     */
    private OnValueChangeListener mHourChangeListener = new OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Example: 7 gives "07" and 15 gives "15".
            mHour = Integer.toString(newVal);
            if (newVal < 10) {
                mHour = "0" + mHour;
            }
            mTimeTextView.setText(mMonth + "月" + mDay + "日" + mHour + "时~~" + mEndMonth + "月" + mEndDay + "日" + mEndHour + "时");
        }
    };

    /**
     * End-hour version of the listener above. It also leaves the end day unchanged.
     */
    private OnValueChangeListener mEndHourChangeListener = new OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            mEndHour = Integer.toString(newVal);
            if (newVal < 10) {
                mEndHour = "0" + mEndHour;
            }
            mTimeTextView.setText(mMonth + "月" + mDay + "日" + mHour + "时~~" + mEndMonth + "月" + mEndDay + "日" + mEndHour + "时");
        }
    };

    /**
     * 判断是否为闰年 true 为闰年
     */
    private boolean yearType(int year) {
        // Gregorian leap-year rule: divisible by 4 but not by 100, or divisible by 400. For
        // example, 2020 and 2000 are leap years, and 2100 and 2021 are not. It is used to pick 29
        // or 28 days for February.
        if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
            return true;
        } else {
            return false;
        }
    }
}
