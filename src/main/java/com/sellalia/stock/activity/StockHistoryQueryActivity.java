/*
 * Shows a query screen whose title and fragment come from the query_type extra. When that type
 * contains a fixed marker text, it also shows a start/end date row that defaults to one month ago
 * through today. Each date is kept twice: as display text in its TextView, which showDatePicker
 * parses to seed the picker, and as a yyyy/MM/dd string in startDate or endDate, which the query
 * button checks and hands to the QueryListener. initLayout must run before initView, which reads
 * queryType and creates args, and both must run before initLogic, which fills args and attaches
 * HistoryQueryFragment to fl_content.
 */
package com.sellalia.stock.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.view.DatePickerPopup;
import com.sellalia.options.fragment.HistoryQueryFragment;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.Logger;

import java.util.Calendar;

/**
 * Stock query screen; history queries also get a start/end date range.
 */
public class StockHistoryQueryActivity extends BaseActivity implements View.OnClickListener {

    public TextView titleView;
    public TextView backView;
    private TextView startDateView;
    private TextView endDateView;
    private TextView queryView;

    /**
     * Slash-form (yyyy/MM/dd) copies of the shown dates. They are set in initLogic's dated branch,
     * updated by the picker callback and parsed when the query button is pressed.
     */
    private String startDate;
    private String endDate;
    private LinearLayout rootLayout;
    private LinearLayout dateLayout;
    private BaseFragment fragment;
    private String queryType;
    private Bundle args;
    /**
     * Receives the query button's date pair; it is set from outside through setQueryListener.
     */
    private QueryListener listener;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_options_query_manage);
    }

    @Override
    protected void initView() {
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        dateLayout = (LinearLayout) findViewById(R.id.ll_date);
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        startDateView = (TextView) findViewById(R.id.tv_start);
        endDateView = (TextView) findViewById(R.id.tv_end);
        queryView = (TextView) findViewById(R.id.tv_query);

        // Drops the first six characters. StockQueryActivity builds the extra as "tra_" plus two
        // escaped characters plus the menu label, so for a label "X" the title becomes "X". A
        // value shorter than six characters throws here.
        titleView.setText(queryType.substring(6, queryType.length()));
        args = new Bundle();
    }

    @Override
    protected void initLogic() {
        args.putString("query_type", queryType);
        // Only this branch fills the date arguments and shows the date row. Both branches attach
        // the same fragment type with args holding query_type.
        if (queryType.contains("\u5386\u53f2")) {
            // The display text is formatted as yyyyMMdd and then converted to the same pattern
            // that showDatePicker parses, so those two patterns must stay identical.
            startDateView.setText(DateUtils.convertDateFormat(DateUtils.formatMonthsAgo(1, "yyyyMMdd"), "yyyyMMdd", "yyyy\u5e74MM\u6708dd\u65e5"));
            endDateView.setText(DateUtils.convertDateFormat(DateUtils.getTodayDate(), "yyyyMMdd", "yyyy\u5e74MM\u6708dd\u65e5"));
            // These slash forms match the display text above and are what the query button parses.
            startDate = DateUtils.formatMonthsAgo(1, "yyyy/MM/dd");
            endDate = DateUtils.convertDateFormat(DateUtils.getTodayDate(), "yyyyMMdd", "yyyy/MM/dd");
            args.putString("startdate", startDate);
            args.putString("enddate", endDate);
            dateLayout.setVisibility(View.VISIBLE);
            fragment = HistoryQueryFragment.newInstance(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, fragment).commit();
        } else {
            fragment = HistoryQueryFragment.newInstance(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, fragment).commit();
        }
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
        queryView.setOnClickListener(this);
    }

    @Override
    protected void initLayout() {
        queryType = getIntent().getStringExtra("query_type");
    }

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            finish();
        } else if (v.getId() == R.id.tv_start) {
            showDatePicker(startDateView.getText().toString().trim(), startDateView);
        } else if (v.getId() == R.id.tv_end) {
            showDatePicker(endDateView.getText().toString().trim(), endDateView);
        } else if (v.getId() == R.id.tv_query) {
            // Both dates parse with the same pattern, so the difference is a whole number of days
            // in milliseconds.
            long start = DateUtils.parseCalendar(startDate, "yyyy/MM/dd").getTimeInMillis();
            long end = DateUtils.parseCalendar(endDate, "yyyy/MM/dd").getTimeInMillis();
            long l = end - start;
            // Only a negative gap beyond one second counts as an error. Equal dates give 0 and
            // pass, while an end one day before the start gives -86,400,000 and shows the toast.
            if (l < -1 * 1000) {
                Toast.makeText(this, "\u7ed3\u675f\u65e5\u671f\u5c0f\u4e8e\u5f00\u59cb\u65e5\u671f", Toast.LENGTH_LONG).show();
            } else {
                listener.onQuery(startDate, endDate);
            }
        }
    }

    /**
     * Dims the window to 70% opacity while the picker is open; the dismiss listener restores full
     * opacity.
     */
    private void showDatePicker(String text, final TextView textView) {
        // Expects the text in the display pattern that initLogic and onDateSelected write.
        Calendar calendar = DateUtils.parseCalendar(text, "yyyy\u5e74MM\u6708dd\u65e5");
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
        // Calendar.MONTH is zero-based, so one is added: a March date gives 2 and the picker gets
        // 3. The callback's month is written back unchanged, so it is treated as 1-based.
        DatePickerPopup datePickerPopup = new DatePickerPopup(StockHistoryQueryActivity.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), new DatePickerPopup.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {
                textView.setText(year + "\u5e74" + DateUtils.padZero(month) + "\u6708" + DateUtils.padZero(day) + "\u65e5");
                // Picks which slash-form field to update by the view's id, keeping it in step with
                // the display text just set.
                if (textView.getId() == R.id.tv_start) {
                    startDate = year + "/" + DateUtils.padZero(month) + "/" + DateUtils.padZero(day);
                    Logger.info("StockHistoryQueryActivity", startDate);
                } else {
                    endDate = year + "/" + DateUtils.padZero(month) + "/" + DateUtils.padZero(day);
                    Logger.info("StockHistoryQueryActivity", endDate);
                }
            }
        });
        datePickerPopup.toggle(rootLayout);
        datePickerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Must be called before the query button is used, since onClick calls the listener directly.
     */
    public void setQueryListener(QueryListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the chosen start and end dates in yyyy/MM/dd form, and only when the end is not
     * before the start.
     */
    public interface QueryListener {
        void onQuery(String start, String end);
    }


}
