/*
 * Shows a full-width white popup holding a month calendar that allows days from January 1 of last
 * year through today. A tapped day goes to a DateSelectedListener as a StatisticsRecord whose date
 * is a yyyyMMdd number, and then the popup closes. Tapping the month or year label opens a second,
 * narrower popup list, and its item handler moves the calendar to the chosen month or year.
 * pickerMode records which list is open. monthsByYear is filled once during construction and
 * supplies the month list for whichever year is in view.
 */
package com.sellalia.statistics.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lz.zs.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.sellalia.statistics.model.StatisticsRecord;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.ScreenUtils;
import com.sellalia.utils.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import org.threeten.bp.LocalDate;

/**
 * 描述: 日历选择弹窗，可通过下拉列表切换年份和月份
 */

public class CalendarPopup extends PopupWindow {

    private TextView monthText;
    private TextView yearText;

    /**
     * Set in initViews and used later by fillMonthData, the click listener and TodayDecorator, so
     * initViews has to run before any of them.
     */
    private Context context;
    private View contentView;
    private MaterialCalendarView calendarView;
    private View anchorView;
    private ItemAdapter adapter;

    /**
     * Set to 1 while the month list is open and 0 while the year list is open; the item click
     * handler reads it to decide what a row position means.
     */
    private int pickerMode;
    private int yOffset;
    private int xOffset;
    private String[] yearItems;
    /**
     * Points at the month array the dropdown is showing, so an item position can be turned back
     * into a month string.
     */
    private String[] monthItems;

    /**
     * Keys are four-digit year strings. Last year maps to "1" through "12", and this year maps to
     * "1" up to the current month.
     */
    private Map<String, String[]> monthsByYear = new HashMap<>();
    private PopupWindow dropdownPopup;
    private String selectedYear;

    /**
     * Must be set with setListener before a day is tapped, because onDateSelected calls it without
     * a check.
     */
    private DateSelectedListener listener;

    /**
     * Any exception thrown by the three setup steps is printed and swallowed, so the constructor
     * itself never throws.
     */
    public CalendarPopup(Context ctx, View anchorView, int theme) {
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        try {
            // The order is required: setupCalendar uses the views found in initViews, and
            // fillMonthData uses context and calendarView.
            initViews(ctx, anchorView);
            setupCalendar(ctx, theme);
            fillMonthData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews(Context ctx, View anchor) {
        anchorView = anchor;
        context = ctx;

        // Inflated with no parent, so the popup's MATCH_PARENT by WRAP_CONTENT size decides the
        // layout.
        contentView = LayoutInflater.from(context).inflate(R.layout.trade_statistics_calendar_pw, null, false);
        calendarView = (MaterialCalendarView) contentView.findViewById(R.id.calendarView);
        ImageButton previous = (ImageButton) contentView.findViewById(R.id.ib_click_previous);
        ImageButton next = (ImageButton) contentView.findViewById(R.id.ib_click_next);
        monthText = (TextView) contentView.findViewById(R.id.tv_month_name);
        yearText = (TextView) contentView.findViewById(R.id.tv_year_name);

        previous.setOnClickListener(clickListener);
        next.setOnClickListener(clickListener);
        monthText.setOnClickListener(clickListener);
        yearText.setOnClickListener(clickListener);

        setContentView(contentView);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // A background drawable together with outside-touchable lets a touch outside the popup
        // dismiss it.
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
    }

    private void setupCalendar(Context ctx, int theme) {
        calendarView.setTileSize(-1);
        calendarView.setTileWidth(-1);
        calendarView.setTileHeightDp(30);
        // The library's own top bar is hidden, and the layout's previous/next buttons and
        // month/year labels take its place.
        calendarView.setTopbarVisible(false);
        calendarView.addDecorator(new TodayDecorator());

        // 可选范围: 去年 1 月 1 日到今天
        LocalDate now = LocalDate.now();
        // The code treats CalendarDay months as zero-based, since it adds 1 wherever it displays
        // them, so month 0 here means January.
        CalendarDay min = CalendarDay.from(now.getYear() - 1, 0, 1);
        CalendarDay max = CalendarDay.today();
        calendarView.state()
                .edit()
                .setMinimumDate(min)
                .setMaximumDate(max)
                .commit();

        calendarView.setSelectionColor(ContextCompat.getColor(ctx, R.color.red));
        calendarView.setSelectionMode(1);

        CalendarDay currentDate = calendarView.getCurrentDate();
        monthText.setText(String.format("%d月", currentDate.getMonth() + 1));
        yearText.setText(String.valueOf(currentDate.getYear()));

        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // The numeric date is built from text. For example, month 4 and day 7 are padded
                // to "04" and "07", and these follow the four-digit year, giving the digits
                // yyyy0407, which Long.valueOf then parses.
                StatisticsRecord record = new StatisticsRecord();
                int year = date.getYear();
                int month = date.getMonth() + 1;
                int day = date.getDay();
                // 拼成 yyyyMMdd 形式的数字
                record.date = Long.valueOf(String.format("%s%s%s", String.valueOf(year),
                        month > 9 ? month : "0" + month, day > 9 ? day : "0" + day));

                // The listener runs before dismiss, so it receives the record while the popup is
                // still showing.
                listener.onDateSelected(record);
                dismiss();
            }
        });

        // Keeps both labels matching the calendar whenever the visible month changes, for example
        // after the previous/next buttons page it.
        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                monthText.setText(String.format("%d月", date.getMonth() + 1));
                yearText.setText(String.valueOf(date.getYear()));
            }
        });
    }

    private void fillMonthData() {

        LocalDate now = LocalDate.now();

        int thisYear = now.getYear();
        int thisMonth = now.getMonthValue();

        // 去年列出全部 12 个月，今年只列到当前月
        for (int i = 1; i >= 0; i--) {
            int year = i == 1 ? thisYear - 1 : thisYear;
            int len = i == 1 ? 12 : thisMonth;

            // A fresh array is made for each year, so the two map entries never share storage,
            // even though monthItems is reused as the loop variable.
            monthItems = new String[len];
            for (int j = 0; j < len; j++) {
                monthItems[j] = String.valueOf(j + 1);
            }
            monthsByYear.put(String.valueOf(year), monthItems);
        }

        yearItems = new String[]{String.valueOf(thisYear - 1), String.valueOf(thisYear)};
        selectedYear = String.valueOf(thisYear);
        // After the loop, the dropdown starts out on this year's months.
        monthItems = monthsByYear.get(selectedYear);

        // The dropdown is one third of the screen width.
        int pwWidth = ScreenUtils.getScreenWidth(context) / 3;
        View dropdownPop = LayoutInflater.from(context).inflate(R.layout.trade_statistics_calendar_pw_item, null, false);
        ListView listView = (ListView) dropdownPop.findViewById(R.id.listview);

        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (pickerMode == 1) {
                    CalendarDay cDate = calendarView.getCurrentDate();
                    // List entries are 1-based month strings, so subtracting 1 gives the
                    // calendar's zero-based month. The day of the current date is kept.
                    CalendarDay date = CalendarDay.from(cDate.getYear(), Integer.valueOf(monthItems[position]) - 1, cDate.getDay());

                    calendarView.setCurrentDate(date);
                    monthText.setText(String.format("%s月", monthItems[position]));
                } else {
                    // Only the year changes here. The month and day of the current date are kept,
                    // and the month list is rebuilt for this year the next time it opens.
                    selectedYear = yearItems[position];
                    CalendarDay cDate = calendarView.getCurrentDate();
                    CalendarDay date = CalendarDay.from(Integer.valueOf(yearItems[position]), cDate.getMonth(), cDate.getDay());

                    calendarView.setCurrentDate(date);
                    yearText.setText(yearItems[position]);
                }

                // Only the dropdown closes; the calendar popup stays open so that a day can still
                // be tapped.
                dropdownPopup.dismiss();
            }
        });

        dropdownPopup = new PopupWindow(dropdownPop, pwWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        dropdownPopup.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.transparent));
        dropdownPopup.setTouchable(true);
        dropdownPopup.setFocusable(true);
        dropdownPopup.setOutsideTouchable(true);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ib_click_previous:
                    calendarView.goToPrevious();
                    break;
                case R.id.ib_click_next:
                    calendarView.goToNext();
                    break;
                case R.id.tv_month_name:
                    // The month list is reloaded on every open, so it follows the year currently
                    // shown.
                    selectedYear = String.valueOf(calendarView.getCurrentDate().getYear());
                    // monthItems is reassigned in the same step, so item clicks index the same
                    // array that the adapter is showing.
                    adapter.setItems(monthItems = monthsByYear.get(selectedYear));
                    xOffset = DensityUtils.dp2px(context, 45);
                    yOffset = DensityUtils.dp2px(context, 30);
                    // Dropped below the anchor, shifted 45dp right and 30dp down.
                    dropdownPopup.showAsDropDown(anchorView, xOffset, yOffset);
                    // Set here, before any row can be tapped, so the item handler treats a
                    // position as a month.
                    pickerMode = 1;
                    break;
                case R.id.tv_year_name:
                    xOffset = DensityUtils.dp2px(context, 70);
                    yOffset = DensityUtils.dp2px(context, 30);
                    adapter.setItems(yearItems);
                    // With Gravity.RIGHT the list lines up with the anchor's right edge, moved
                    // 70dp left and 30dp down.
                    dropdownPopup.showAsDropDown(anchorView, -xOffset, yOffset, Gravity.RIGHT);
                    pickerMode = 0;
                    break;
            }
        }
    };

    public void show(View anchorView) {
        // Attaches to the view passed in here. The anchorView field is used only to place the
        // dropdown.
        showAsDropDown(anchorView);
    }

    public void setListener(DateSelectedListener listener) {
        this.listener = listener;
    }

    public interface DateSelectedListener {

        void onDateSelected(StatisticsRecord date);
    }

    /**
     * Paints a circle background behind today's cell.
     */
    private class TodayDecorator implements DayViewDecorator {

        private final Drawable circleBackground;
        private final CalendarDay today;

        public TodayDecorator() {
            circleBackground = context.getResources().getDrawable(R.drawable.shape_today_circle_bg);
            // Today is captured once, so if the popup stays alive past midnight the circle stays
            // on the earlier day.
            today = CalendarDay.today();
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return today.equals(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setBackgroundDrawable(circleBackground);
        }
    }

    /**
     * Backs the dropdown ListView. The single instance switches between year strings and month
     * strings through setItems.
     */
    private class ItemAdapter extends BaseAdapter {

        private String[] items;

        @Override
        public Object getItem(int position) {
            return getValueAt(position);
        }

        @Override
        public int getCount() {
            return items != null ? items.length : 0;
        }

        public String getValueAt(int position) {
            // Returns null when there are no items; otherwise it indexes the array directly.
            return items != null && items.length > 0 ? items[position] : null;
        }

        public void setItems(String[] items) {
            this.items = items;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused and only its text is replaced.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.trade_statistics_spinner_drop_down_item, parent, false);

            ((TextView) ViewUtils.findView(convertView, R.id.tv_value)).setText(items[position]);
            return convertView;
        }
    }
}
