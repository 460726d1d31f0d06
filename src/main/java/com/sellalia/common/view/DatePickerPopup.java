/*
 * Bottom popup with year, month and day wheels whose choices never pass today: years run from 1970
 * to this year, and within this year months and days stop at today's. Positions map to values by
 * fixed offsets (year = index + 1970, month and day = index + 1). When the year or month wheel
 * settles, onScrollingFinished narrows or widens the dependent ranges and pulls an out-of-range
 * selection back to the last allowed value. onChanged mirrors each position into its adapter, and
 * the select button reports the date to the listener and closes the popup.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.lz.zs.R;
import com.sellalia.common.view.wheel.adapters.WheelNumericAdapter;
import com.sellalia.common.view.wheel.views.OnWheelChangedListener;
import com.sellalia.common.view.wheel.views.OnWheelScrollListener;
import com.sellalia.common.view.wheel.views.WheelView;
import com.sellalia.utils.DensityUtils;

import java.util.Calendar;

public class DatePickerPopup extends PopupWindow implements View.OnClickListener,
        OnWheelChangedListener, OnWheelScrollListener {

    private Context context;
    private OnDateSelectedListener listener;
    private WheelView yearWheel, monthWheel, dayWheel;
    private DateWheelAdapter yearAdapter, monthAdapter, dayAdapter;
    /**
     * Today's date with a 1-based month, captured once when the popup is built and used as the
     * upper limit everywhere below.
     */
    private int currentYear, currentMonth, currentDay;
    private int initYear, initMonth, initDay;

    public DatePickerPopup(Context context, int year, int month, int day,
                           OnDateSelectedListener listener) {

        this.context = context;
        initYear = year;
        initMonth = month;
        initDay = day;
        this.listener = listener;

        // Calendar.MONTH is 0-based, hence the +1; these fields must be set before createView,
        // which sizes the wheels from them.
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Full width and content height, focusable, closed by an outside touch, gray background
        // and the platform dialog animation.
        setContentView(createView());
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.GRAY));
        setAnimationStyle(android.R.style.Animation_Dialog);
        update();
    }

    private View createView() {
        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View contentView = inflater.inflate(R.layout.ql_view_date_picker, null);

        contentView.findViewById(R.id.btn_select).setOnClickListener(this);

        yearWheel = (WheelView) contentView.findViewById(R.id.wh_year);
        // Index 0 is 1970, so initYear - 1970 is both the adapter's current index and the wheel
        // position; 16 and 20 go in as maxsize and minsize.
        yearAdapter = new DateWheelAdapter(context, (initYear - 1970), 16, 20, 1970, currentYear);
        yearWheel.setViewAdapter(yearAdapter);
        yearWheel.setVisibleItems(3);
        yearWheel.setCurrentItem(initYear - 1970);
        yearWheel.addScrollingListener((OnWheelScrollListener) this);
        yearWheel.addChangingListener((OnWheelChangedListener) this);

        monthWheel = (WheelView) contentView.findViewById(R.id.wh_month);
        // getMaxMonth gives 12 for a past initial year and currentMonth for this year, so a later
        // month never appears on the wheel.
        monthAdapter = new DateWheelAdapter(context, (initMonth - 1), 16, 20, 1,
                getMaxMonth(initYear, currentYear), "%02d");
        monthWheel.setViewAdapter(monthAdapter);
        monthWheel.setVisibleItems(3);
        monthWheel.setCurrentItem(initMonth - 1);
        monthWheel.addChangingListener((OnWheelChangedListener) this);
        monthWheel.addScrollingListener((OnWheelScrollListener) this);

        dayWheel = (WheelView) contentView.findViewById(R.id.wh_day);
        // The day range ends at today's day when the initial month is the current one, otherwise
        // at the length of that month.
        dayAdapter = new DateWheelAdapter(context, (initDay - 1), 16, 20, 1,
                getMaxDay(initYear, initMonth, currentYear, currentMonth), "%02d");
        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setVisibleItems(3);
        dayWheel.setCurrentItem(initDay - 1);
        // The day wheel gets no scrolling listener, so onScrollingFinished only reacts to the year
        // and month wheels.
        dayWheel.addChangingListener((OnWheelChangedListener) this);

        return contentView;
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {

    }

    /**
     * All three values are read before any range changes, so month below is the month at the
     * moment scrolling stopped, even if the year branch then moves the month wheel.
     */
    @Override
    public void onScrollingFinished(WheelView wheel) {
        int year = yearWheel.getCurrentItem() + 1970;
        int month = monthWheel.getCurrentItem() + 1;
        int day = dayWheel.getCurrentItem() + 1;
        if (wheel == yearWheel) {
            // A past year reopens all twelve months; re-setting the current item after
            // notifyDataChanged keeps the wheel and the adapter's index on the same position.
            if (year < currentYear) {
                monthAdapter.setMaxValue(12);
                monthAdapter.setMinValue(1);
                monthAdapter.notifyDataChanged();
                monthWheel.setCurrentItem(monthWheel.getCurrentItem());
                monthAdapter.setCurrentIndex(monthWheel.getCurrentItem());
            } else if (year == currentYear) {
                monthAdapter.setMaxValue(currentMonth);
                monthAdapter.setMinValue(1);
                monthAdapter.notifyDataChanged();
                if (month > currentMonth) {
                    monthWheel.setCurrentItem(currentMonth - 1);
                    monthAdapter.setCurrentIndex(currentMonth - 1);
                } else {
                    monthWheel.setCurrentItem(monthWheel.getCurrentItem());
                    monthAdapter.setCurrentIndex(monthWheel.getCurrentItem());
                }
            }
            // The day range follows the new year, and a day past the new maximum is clamped to it,
            // e.g. day 31 in a 30-day month moves to index 29.
            dayAdapter.setMaxValue(getMaxDay(year, month, currentYear, currentMonth));
            dayAdapter.setMinValue(1);
            dayAdapter.notifyDataChanged();
            if (day > getMaxDay(year, month, currentYear, currentMonth)) {
                dayWheel.setCurrentItem(getMaxDay(year, month, currentYear, currentMonth) - 1);
                dayAdapter.setCurrentIndex(getMaxDay(year, month, currentYear, currentMonth) - 1);
            } else {
                dayWheel.setCurrentItem(dayWheel.getCurrentItem());
                dayAdapter.setCurrentIndex(dayWheel.getCurrentItem());
            }
        } else if (wheel == monthWheel) {
            // In an earlier year every month gets its full day range; in this year, months before
            // this one do.
            if (year < currentYear || month < currentMonth) {
                // The range is the full month length, e.g. 29 for month 2 of a leap year;
                // getMaxDay gives the same length for these earlier months, so the clamp below
                // agrees.
                dayAdapter.setMaxValue(getDaysInMonth(year, month));
                dayAdapter.setMinValue(1);
                dayAdapter.notifyDataChanged();
                if (day > getMaxDay(year, month, currentYear, currentMonth)) {
                    dayWheel.setCurrentItem(getMaxDay(year, month, currentYear, currentMonth) - 1);
                    dayAdapter.setCurrentIndex(getMaxDay(year, month, currentYear, currentMonth) - 1);
                } else {
                    dayWheel.setCurrentItem(dayWheel.getCurrentItem());
                    dayAdapter.setCurrentIndex(dayWheel.getCurrentItem());
                }
            } else if (month == currentMonth) {
                // Only this year's current month reaches this branch, so the day range stops at
                // today's day. A later month in this year matches neither branch, but the month
                // range already excludes it.
                dayAdapter.setMaxValue(getMaxDay(year, month, currentYear, currentMonth));
                dayAdapter.setMinValue(1);
                dayAdapter.notifyDataChanged();
                if (day > getMaxDay(year, month, currentYear, currentMonth)) {
                    dayWheel.setCurrentItem(getMaxDay(year, month, currentYear, currentMonth) - 1);
                    dayAdapter.setCurrentIndex(getMaxDay(year, month, currentYear, currentMonth) - 1);
                } else {
                    dayWheel.setCurrentItem(dayWheel.getCurrentItem());
                    dayAdapter.setCurrentIndex(dayWheel.getCurrentItem());
                }
            }
        }
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Keeps each adapter's current index equal to its wheel's position while the wheel moves.
        if (wheel == yearWheel) {
            yearAdapter.setCurrentIndex(newValue);
        } else if (wheel == monthWheel) {
            monthAdapter.setCurrentIndex(newValue);
        }
        if (wheel == dayWheel) {
            dayAdapter.setCurrentIndex(newValue);
        }
    }

    /**
     * Numeric wheel adapter with a fixed item layout and text view; the six-argument form passes a
     * null format (year wheel), the seven-argument form forwards "%02d" from createView (month and
     * day).
     */
    private class DateWheelAdapter extends WheelNumericAdapter {

        public DateWheelAdapter(Context context, int current, int maxsize, int minsize,
                                int minvalue, int maxvalue) {
            super(context, R.layout.ql_item_textview, R.id.tvContent, current, maxsize, minsize,
                    minvalue, maxvalue, null);
        }

        public DateWheelAdapter(Context context, int current, int maxsize, int minsize,
                                int minvalue, int maxvalue, String format) {
            super(context, R.layout.ql_item_textview, R.id.tvContent, current, maxsize, minsize,
                    minvalue, maxvalue, format);
        }
    }

    /**
     * Shows the popup at the bottom of parent's window, or dismisses it if it is already showing;
     * only on API level 21 is it lifted by the navigation bar height from DensityUtils.
     */
    public void toggle(View parent) {
        if (!this.isShowing()) {
            if (android.os.Build.VERSION.SDK_INT == 21) {
                this.showAtLocation(parent, Gravity.BOTTOM,
                        0, DensityUtils.getNavigationBarHeight(context));
            } else {
                this.showAtLocation(parent, Gravity.BOTTOM,
                        0, 0);
            }
        } else {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the select button is registered; it converts positions back to year, month and day,
        // and the popup closes after the click whether or not a listener is set.
        switch (v.getId()) {
            case R.id.btn_select:
                if (listener != null) {
                    listener.onDateSelected((yearWheel.getCurrentItem() + 1970),
                            (monthWheel.getCurrentItem() + 1), (dayWheel.getCurrentItem() + 1));
                }
                break;
        }
        this.dismiss();
    }

    /**
     * Setting the day to 1 before the fields are resolved stops a current day such as 31 from
     * spilling into the next month; rolling the day back by one then wraps inside the month to its
     * last day, e.g. 30 for month 4.
     */
    private int getDaysInMonth(int year, int month) {

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, 1);
        cal.roll(Calendar.DATE, -1);
        int maxDate = cal.get(Calendar.DATE);

        return maxDate;
    }

    // 所选年月不早于当前年月时,最大可选日为今天
    private int getMaxDay(int year, int month, int currentYear, int currentMonth) {

        // Both calendars start from now with only the year and month replaced, so their day and
        // time of day match and the gap between them comes from the year and month alone.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        long time = cal.getTimeInMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, currentYear);
        calendar.set(Calendar.MONTH, currentMonth - 1);
        long nowtime = calendar.getTimeInMillis();

        // 24 * 1000 * 60 * 60 is one day in milliseconds (86,400,000). A smaller gap means the
        // selected month is the current one or later, so the field currentDay is the limit. An
        // earlier month is at least about 28 days back and falls through to the full month length.
        if (nowtime - time < 24 * 1000 * 60 * 60) {
            return currentDay;
        }
        return getDaysInMonth(year, month);
    }

    /**
     * 12 for an earlier year, otherwise currentMonth; the year wheel never offers a year after
     * currentYear.
     */
    private int getMaxMonth(int selectedYear, int currentYear) {
        int month = 0;
        if (selectedYear < currentYear)
            month = 12;
        else
            month = currentMonth;
        return month;
    }

    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day);
    }
}
