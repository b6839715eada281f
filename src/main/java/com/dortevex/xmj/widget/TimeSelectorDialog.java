/*
 * Shows a bottom-anchored, screen-wide date picker dialog whose year, month and day wheels share
 * one selection, kept as strings with month and day padded to two digits. Three value-change
 * listeners update those strings and recompute the day wheel's maximum for the chosen month and
 * leap year. Scrolling past the end or start of a month or year carries into the neighbouring
 * field, and the year wraps inside the wheel's 2018–2050 range. A switch row cycles between day,
 * month and year modes by hiding rows, and the OK row hands the three strings and the mode to the
 * caller's listener.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.xmj.R;

import java.util.Calendar;

/**
 * The dialog is also the click handler for its switch and OK rows; the picked date lives in the
 * mYear, mMonth and mDay strings rather than being read back from the wheels.
 */
public class TimeSelectorDialog extends Dialog implements OnClickListener {
    private LinearLayout mSwitchLinearLayout;
    private TextView mTimeTypeTextView;
    private LinearLayout mYearLinearLayout;
    private TextView mYearTextView;
    private LinearLayout mMonthLinearLayout;
    private TextView mMonthTextView;
    private LinearLayout mDayLinearLayout;
    private TextView mDayTextView;
    private MyNumberPicker mYearNumberPicker;
    private MyNumberPicker mMonthNumberPicker;
    private MyNumberPicker mDayNumberPicker;
    /**
     * Month and day each have a label row, a separate view and a picker container, and onClick
     * hides or shows all three of a set together.
     */
    private View mMonthView;
    private RelativeLayout mMonthRelativeLayout;
    private View mDayView;
    private RelativeLayout mDayRelativeLayout;
    private RelativeLayout mOkRelativeLayout;

    /**
     * Set in onCreate from mIsShowDay, changed only in onClick, and passed to onOkListener.
     */
    private int mType = 0;// 0:日 1:月 2:年

    /**
     * Year is plain digits; month and day stay two digits, e.g. "07", and every listener parses
     * them back with Integer.valueOf.
     */
    private String mYear;
    private String mMonth;
    private String mDay;
    /**
     * When false, day mode is never entered and onClick cycles only between month and year.
     */
    private boolean mIsShowDay;// 是否显示日
    private DialogClickListener listener;

    private Context context;

    /**
     * Callback for the dialog's result; onOkListener receives the dialog itself along with the
     * stored strings and mode.
     */
    public interface DialogClickListener {
        public void onOkListener(Dialog dialog, String year, String month, String day, int type);

        public void onLeftBtnClick(Dialog dialog);
    }

    /**
     *
     * @param context
     * @param b 是否显示日期选择 false显示月和年 true:显示年月日
     * @param listener
     */
    public TimeSelectorDialog(Context context, boolean b, DialogClickListener listener) {
        // The ActionSheetDialog style is applied as the dialog theme; no views are built here,
        // only in onCreate.
        super(context, R.style.ActionSheetDialog);
        // Kept so onCreate can inflate the layout with it.
        this.context=context;
        this.mIsShowDay = b;
        this.listener=listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anchors the window to the screen bottom and sizes the content to the full screen width,
        // with height wrapped to content.
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        DisplayMetrics dm = new DisplayMetrics();
        // 获取屏幕信息
        dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        LayoutParams lp = new LayoutParams(
                screenWidth, LayoutParams.WRAP_CONTENT);
        // Inflated with a null parent, so the width comes from the LayoutParams passed to
        // setContentView.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_selector_time_1,
                null);
        setContentView(view, lp);

        // These casts assume each id is a view of that type in the layout; a mismatch fails here
        // with a ClassCastException.
        mSwitchLinearLayout = (LinearLayout)view.findViewById(R.id.switchLinearLayout);
        mTimeTypeTextView = (TextView)view.findViewById(R.id.timeTypeTextView);
        mYearLinearLayout = (LinearLayout)view.findViewById(R.id.yearLinearLayout);
        mYearTextView = (TextView)view.findViewById(R.id.yearTextView);
        mMonthLinearLayout = (LinearLayout)view.findViewById(R.id.monthLinearLayout);
        mMonthTextView = (TextView)view.findViewById(R.id.monthTextView);
        mDayLinearLayout = (LinearLayout)view.findViewById(R.id.dayLinearLayout);
        mDayTextView = (TextView)view.findViewById(R.id.dayTextView);
        mYearNumberPicker = (MyNumberPicker)view.findViewById(R.id.yearNumberPicker);
        mMonthNumberPicker = (MyNumberPicker)view.findViewById(R.id.monthNumberPicker);
        mDayNumberPicker = (MyNumberPicker)view.findViewById(R.id.dayNumberPicker);
        mMonthView = view.findViewById(R.id.monthView);
        mMonthRelativeLayout = (RelativeLayout)view.findViewById(R.id.monthRelativeLayout);
        mDayView = view.findViewById(R.id.dayView);
        mDayRelativeLayout = (RelativeLayout)view.findViewById(R.id.dayRelativeLayout);
        mOkRelativeLayout = (RelativeLayout)view.findViewById(R.id.okRelativeLayout);

        // Only these two rows get click handling; onClick tells them apart by id.
        mSwitchLinearLayout.setOnClickListener(this);
        mOkRelativeLayout.setOnClickListener(this);

        // 显示当前日期
        Calendar ca = Calendar.getInstance();
        int year = ca.get(Calendar.YEAR);
        int month = ca.get(Calendar.MONTH);
        int day = ca.get(Calendar.DATE);

        mYear = year + "";
        // Calendar.MONTH is zero-based, so the test pads before adding one: MONTH 8 becomes "09",
        // MONTH 9 becomes "10".
        if (month < 9) {
            mMonth = "0" + (month + 1);
        } else {
            mMonth = (month + 1) + "";
        }

        // Day of month is one-based, so days 1–9 get a leading zero, e.g. 5 becomes "05".
        if (day < 10) {
            mDay = "0" + day;
        } else {
            mDay = day + "";
        }
        mYearTextView.setText(mYear);
        mMonthTextView.setText(mMonth);
        mDayTextView.setText(mDay);

        // The year wheel spans 2018 to 2050; the month and day listeners wrap the year within
        // these same bounds by reading them back from this picker.
        mYearNumberPicker.setMaxValue(2050);
        mYearNumberPicker.setMinValue(2018);
        mMonthNumberPicker.setMaxValue(12);
        mMonthNumberPicker.setMinValue(1);

        // February falls to the default branch here and gets 29 or 28 days by the leap-year rule.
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
                mDayNumberPicker.setMaxValue(30);
                break;
            default:
                mDayNumberPicker.setMaxValue(yearType(Integer.valueOf(mYear)) ? 29 : 28);
                break;
        }
        mDayNumberPicker.setMinValue(1);
        // 年
        mYearNumberPicker.setOnValueChangedListener(mYearChangeListener);

        // 月
        mMonthNumberPicker.setOnValueChangedListener(mMonthChangeListener);

        // 日
        mDayNumberPicker.setOnValueChangedListener(mDayChangeListener);

        // The wheels start on today's date; Integer.valueOf drops the padding, so "09" sets 9.
        mYearNumberPicker.setValue(Integer.valueOf(mYear));
        mMonthNumberPicker.setValue(Integer.valueOf(mMonth));
        mDayNumberPicker.setValue(Integer.valueOf(mDay));

        // Without day selection, the day label row, its view and its picker container are all
        // hidden, leaving month and year.
        mDayLinearLayout.setVisibility(mIsShowDay ? View.VISIBLE : View.GONE);
        mDayView.setVisibility(mIsShowDay ? View.VISIBLE : View.GONE);
        mDayRelativeLayout.setVisibility(mIsShowDay ? View.VISIBLE : View.GONE);

        // The starting mode follows the visibility just set, so mode 0 appears only when the day
        // wheel is shown.
        mType = mIsShowDay ? 0 : 1;// 0:日 1:月 2:年

        mTimeTypeTextView.setText(mIsShowDay ? R.string.investor_list_selector_type_day
                : R.string.investor_list_selector_type_month);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switchLinearLayout: {
                // Each tap advances the mode 0 → 1 → 2 → 0, or 2 → 1 when days are not shown, so
                // without days the cycle is 1 → 2 → 1.
                if (mType == 0) {
                    mType = 1;
                    mTimeTypeTextView.setText(R.string.investor_list_selector_type_month);

                    // Month mode keeps the month and year rows and hides every day view.
                    mDayLinearLayout.setVisibility(View.GONE);
                    mDayView.setVisibility(View.GONE);
                    mDayRelativeLayout.setVisibility(View.GONE);

                    mMonthLinearLayout.setVisibility(View.VISIBLE);
                    mYearLinearLayout.setVisibility(View.VISIBLE);
                } else if (mType == 1) {
                    // Year mode hides both the day and month sets, leaving only the year row.
                    mType = 2;
                    mTimeTypeTextView.setText(R.string.investor_list_selector_type_year);

                    mDayView.setVisibility(View.GONE);
                    mDayRelativeLayout.setVisibility(View.GONE);
                    mDayLinearLayout.setVisibility(View.GONE);

                    mMonthView.setVisibility(View.GONE);
                    mMonthRelativeLayout.setVisibility(View.GONE);
                    mMonthLinearLayout.setVisibility(View.GONE);
                    mYearLinearLayout.setVisibility(View.VISIBLE);
                } else if (mType == 2) {
                    // Leaving year mode first restores the month set, then decides whether the day
                    // set comes back too.
                    mMonthLinearLayout.setVisibility(View.VISIBLE);
                    mYearLinearLayout.setVisibility(View.VISIBLE);
                    mMonthRelativeLayout.setVisibility(View.VISIBLE);
                    mMonthView.setVisibility(View.VISIBLE);

                    if (mIsShowDay) {
                        mType = 0;
                        mTimeTypeTextView.setText(R.string.investor_list_selector_type_day);

                        mDayLinearLayout.setVisibility(View.VISIBLE);
                        mDayView.setVisibility(View.VISIBLE);
                        mDayRelativeLayout.setVisibility(View.VISIBLE);

                    } else {
                        mType = 1;
                        mTimeTypeTextView.setText(R.string.investor_list_selector_type_month);
                    }
                }
            }
            break;

            case R.id.okRelativeLayout: {
            // The stored strings are sent unchanged in every mode, including fields whose rows are
            // hidden, with mType passed alongside.
            listener.onOkListener(this,mYear,mMonth,mDay,mType);
            }
            break;
        }
    }

    /**
     * Each listener is created with the dialog and attached in onCreate; it writes its change into
     * the shared strings before refreshing views.
     */
    private OnValueChangeListener mYearChangeListener = new OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Only February depends on the year, so the day wheel is rebuilt only when the month
            // is 2. For example, 29 Feb 2020 moved to 2021 leaves day "28" and a maximum of 28.
            mYear = newVal + "";
            if (Integer.valueOf(mMonth) == 2) {
                if (yearType(Integer.valueOf(mYear))) {
                    if (Integer.valueOf(mDay) > 29) {
                        mDay = "29";
                    }
                    // In a leap year the maximum is raised to 29 before the wheel is set back to
                    // the stored day.
                    mDayNumberPicker.setMaxValue(29);
                    mDayNumberPicker.setValue(Integer.valueOf(mDay));
                } else {
                    if (Integer.valueOf(mDay) > 28) {
                        mDay = "28";
                    }
                    // The value is set to the stored day while the maximum may still be 29, then
                    // the maximum drops to 28.
                    mDayNumberPicker.setValue(Integer.valueOf(mDay));
                    mDayNumberPicker.setMaxValue(28);
                }
            }
            // Labels are refreshed in every month, since the year label changes on each call.
            mDayTextView.setText(mDay);
            mYearTextView.setText(mYear);
        }
    };
    private OnValueChangeListener mMonthChangeListener = new OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // newVal is 1–12 from the month wheel; values below 10 get a leading zero, e.g. 3
            // becomes "03".
            mMonth = newVal + "";

            if (Integer.valueOf(mMonth) < 10) {
                mMonth = "0" + mMonth;
            }

            // Scrolling from December to January counts as entering the next year, e.g. December
            // 2019 becomes January 2020.
            if (oldVal == 12 && newVal == 1) {
                mYear = Integer.toString(Integer.valueOf(mYear) + 1);
                // When the incremented year exceeds the picker maximum, it is replaced by the
                // minimum. For example, 2050 → 2051 is stored as 2018.
                if (Integer.valueOf(mYear) > mYearNumberPicker.getMaxValue()) {
                    mYear = Integer.toString(mYearNumberPicker.getMinValue());
                }
            }

            // The opposite wrap, January to December, steps the year back, e.g. January 2020
            // becomes December 2019.
            if (oldVal == 1 && newVal == 12) {
                mYear = Integer.toString(Integer.valueOf(mYear) - 1);
                // When the decremented year falls below the picker minimum, it is replaced by the
                // maximum. For example, 2018 → 2017 is stored as 2050.
                if (Integer.valueOf(mYear) < mYearNumberPicker.getMinValue()) {
                    mYear = Integer.toString(mYearNumberPicker.getMaxValue());
                }
            }

            // The day maximum follows the new month; 31-day months only raise it, so the stored
            // day needs no clamp.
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
                    // A day of 31 is clamped to 30. The wheel is set to 30 here, but the final
                    // setValue below moves it to the stored day, so 15 March → April ends on 15
                    // and 31 March → April ends on 30.
                    if (Integer.valueOf(mDay) > 30) {
                        mDay = "30";
                    }
                    mDayNumberPicker.setValue(30);
                    mDayNumberPicker.setMaxValue(30);
                    break;
                default:
                    // The leap test uses the stored year, which already includes any wrap made
                    // above.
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
            // Labels and wheels are refreshed from the strings at the end; the year wheel is set
            // too, because a December/January wrap changes the year without the user touching it.
            mDayTextView.setText(mDay);
            mMonthTextView.setText(mMonth);
            mYearTextView.setText(mYear);
            mDayNumberPicker.setValue(Integer.valueOf(mDay));
            mYearNumberPicker.setValue(Integer.valueOf(mYear));
        }
    };

    private OnValueChangeListener mDayChangeListener = new OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Padded like the month, e.g. 7 becomes "07".
            mDay = newVal + "";
            if (Integer.valueOf(mDay) < 10) {
                mDay = "0" + mDay;
            }
            // Moving from the current maximum to 1 is treated as scrolling forward into the next
            // month. The day becomes "01" and the month advances, and in December the year
            // advances as well.
            if ((oldVal == mDayNumberPicker.getMaxValue()) && newVal == 1) {
                if (Integer.valueOf(mMonth) == 12) {
                    mMonth = "01";
                    mYear = Integer.toString(Integer.valueOf(mYear) + 1);
                    // January always has 31 days, so the maximum is reset directly. For example,
                    // 31 December 2050 → 1 January gives year 2051, which wraps to 2018.
                    mDayNumberPicker.setMaxValue(31);
                    if (Integer.valueOf(mYear) > mYearNumberPicker.getMaxValue()) {
                        mYear = Integer.toString(mYearNumberPicker.getMinValue());
                    }

                } else {
                    // Here the month is 1–11, so the new month is 2–12 and month 1 needs no case
                    // below; February falls to default.
                    mMonth = Integer.toString(Integer.valueOf(mMonth) + 1);
                    if (Integer.valueOf(mMonth) < 10) {
                        mMonth = "0" + mMonth;
                    }
                    int z = Integer.valueOf(mMonth);
                    switch (z) {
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
                            // The day is "01" after a forward wrap, so the clamp does not fire,
                            // and the final setValue below replaces the 30 set here with 1.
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
            } else if ((oldVal == mDayNumberPicker.getMinValue()) && newVal == mDayNumberPicker.getMaxValue()) {
                if (Integer.valueOf(mMonth) == 1) {
                    mMonth = "12";
                    // December has 31 days, so the maximum is reset directly; a year below 2018
                    // wraps to 2050.
                    mDayNumberPicker.setMaxValue(31);
                    mYear = Integer.toString(Integer.valueOf(mYear) - 1);
                    if (Integer.valueOf(mYear) < mYearNumberPicker.getMinValue()) {
                        mYear = Integer.toString(mYearNumberPicker.getMaxValue());
                    }
                } else {
                    // Here the month is 2–12, so the new month is 1–11 and month 12 needs no case
                    // below.
                    mMonth = Integer.toString(Integer.valueOf(mMonth) - 1);
                    if (Integer.valueOf(mMonth) < 10) {
                        mMonth = "0" + mMonth;
                    }
                    int z = Integer.valueOf(mMonth);
                    switch (z) {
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
                            // For example, 1 March 2021 scrolled back to 31 gives month "02", with
                            // day "31" clamped to "28" and a maximum of 28; in 2020 both would be
                            // 29.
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
            // All three labels and wheels are resynced, since a wrap may have changed month and
            // year as well as day.
            mDayTextView.setText(mDay);
            mMonthTextView.setText(mMonth);
            mYearTextView.setText(mYear);
            mMonthNumberPicker.setValue(Integer.valueOf(mMonth));
            mDayNumberPicker.setValue(Integer.valueOf(mDay));
            mYearNumberPicker.setValue(Integer.valueOf(mYear));
        }
    };

    /**
     * Gregorian leap-year test: 2020 and 2000 are leap years, while 2100 and 2019 are not.
     */
    private boolean yearType(int n) {
        return (n % 4 == 0 && n % 100 != 0) || n % 400 == 0;
    }
}
