/*
 * Runs a paged options query, with an optional start and end date range. initLogic reads
 * query_type from the Intent. When the type contains 历史, it fills both date fields with one month
 * ago and today, shows the date row and passes the range to PagedQueryFragment; otherwise the
 * fragment receives only the query type. Each date is held twice: as 年月日 text in startView and
 * endView for display, and as a yyyyMMdd string in startDate and endDate, which the query button
 * validates and hands to the fragment. The date picker updates both forms at once.
 */
package com.sellalia.options.activity;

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
import com.sellalia.common.view.DatePickerPopup;
import com.sellalia.options.fragment.PagedQueryFragment;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.Logger;

import java.util.Calendar;

/**
 * 带有开始、结束时间的查询界面
 */
public class OptionsQueryManageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "OptionsQueryManageActivity";

    private PagedQueryFragment queryFragment;
    /**
     * Created in initView, filled in initLogic, then handed to PagedQueryFragment.newInstance.
     */
    private Bundle args;
    private LinearLayout rootLayout, dateLayout;
    public TextView titleView, backView, startView, endView, queryView;
    public String startDate, endDate;
    private String queryType;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_options_query_manage);
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        startView.setOnClickListener(this);
        endView.setOnClickListener(this);
        queryView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_back){
            finish();
        }else if(v.getId() == R.id.tv_start){
            showDatePicker(startView.getText().toString().trim(), startView);
        }else if(v.getId() == R.id.tv_end){
            showDatePicker(endView.getText().toString().trim(), endView);
        }else if(v.getId() == R.id.tv_query){
            // The span between endDate and startDate is checked against 60 days before the order
            // check below. Either failure returns before resetAndLoad, so the results already
            // shown are left as they are.
            if(DateUtils.daysBetween(endDate, startDate) > 60) {
                showMessage("查询间隔时间不能超过60天");
                return;
            }
            long start = DateUtils.parseCalendar(startDate, "yyyyMMdd").getTimeInMillis();
            long end = DateUtils.parseCalendar(endDate, "yyyyMMdd").getTimeInMillis();
            // The millisecond difference allows up to one second of slack. Equal dates give 0 and
            // pass; only an end day earlier than the start day is rejected.
            if(end - start < -1000) {
                Toast.makeText(this, "结束日期小于开始日期", Toast.LENGTH_LONG).show();
                return;
            }
            queryFragment.resetAndLoad(startDate, endDate);
        }
    }

    private void showDatePicker(final String dateText, final TextView targetView){
        // The tapped field's current text is parsed in its displayed 年月日 form to preset the
        // picker.
        Calendar calendar = DateUtils.parseCalendar(dateText, "yyyy年MM月dd日");

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the window to 70% opacity while the picker is open; the dismiss listener below
        // restores full opacity.
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);

        // Calendar.MONTH counts from 0, so 1 is added. The callback writes month directly into
        // both date strings, so the picker uses months counted from 1.
        DatePickerPopup datePicker = new DatePickerPopup(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH), new DatePickerPopup.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {
                targetView.setText(year + "年" + DateUtils.padZero(month) + "月" + DateUtils.padZero(day) + "日");
                // Any view other than tv_start is treated as the end field, which covers the two
                // fields onClick passes in.
                if(targetView.getId() == R.id.tv_start){
                    startDate = year + DateUtils.padZero(month) + DateUtils.padZero(day);
                    Logger.debug(TAG, startDate);
                }else{
                    endDate = year + DateUtils.padZero(month) + DateUtils.padZero(day);
                    Logger.debug(TAG, endDate);
                }
            }
        });
        datePicker.toggle(rootLayout);
        datePicker.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    @Override
    protected void initView() {
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        dateLayout = (LinearLayout) findViewById(R.id.ll_date);
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        startView = (TextView) findViewById(R.id.tv_start);
        endView = (TextView) findViewById(R.id.tv_end);
        queryView = (TextView) findViewById(R.id.tv_query);
        this.args = new Bundle();
    }

    @Override
    protected void initLayout() {
        queryType = getIntent().getStringExtra("query_type");
    }

    @Override
    protected void initLogic() {
        args.putString("query_type", queryType);
        // query_type must be present in the Intent, as OptionsQueryActivity supplies it; only
        // types containing 历史 get a date range.
        if (queryType.contains("历史")) {
            //设置开始时间为一个月前，结束时间为当前日期
            startView.setText(DateUtils.convertDateFormat(DateUtils.formatMonthsAgo(1, "yyyyMMdd"), "yyyyMMdd", "yyyy年MM月dd日"));
            endView.setText(DateUtils.convertDateFormat(DateUtils.getTodayDate(), "yyyyMMdd", "yyyy年MM月dd日"));
            // The same two dates shown above, kept in yyyyMMdd form for validation and for the
            // fragment arguments.
            startDate = DateUtils.formatMonthsAgo(1, "yyyyMMdd");
            endDate = DateUtils.getTodayDate();
            args.putString("startdate", startDate);
            args.putString("enddate", endDate);
            dateLayout.setVisibility(View.VISIBLE);

            queryFragment = PagedQueryFragment.newInstance(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, queryFragment).commit();
        } else {
            // Without a date range, startDate and endDate stay null, and dateLayout keeps whatever
            // visibility the layout gives it.
            queryFragment = PagedQueryFragment.newInstance(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, queryFragment).commit();
        }
    }

    @Override
    public void processMessage(Message msg) {

    }
}
