/*
 * Shows a history screen whose radio group picks the period to search. Each time a button is
 * checked, it builds arguments with child type 14, today as the end date and a start date 7 days
 * or 1, 3 or 6 months back, then replaces the content with a new OrderQueryFragment. initLogic
 * checks the first button; that check loads the first fragment only if the base class calls
 * initListeners before initLogic. The back view finishes the screen, and messages are ignored.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.options.fragment.OrderQueryFragment;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.Logger;

/**
 * 历史成交查询
 */
public class QueryHistoryOrderActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = QueryHistoryOrderActivity.class.getSimpleName();

    private TextView tvTitle;
    private TextView tvBack;

    private RadioGroup rgMain;

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The layout is set here so the findViewById calls in initView find their views.
        setContentView(R.layout.ql_activity_query_history_order);
    }

    @Override
    protected void initView() {
        rgMain = (RadioGroup) findViewById(R.id.rg_main);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvBack = (TextView) findViewById(R.id.tv_back);
    }

    @Override
    protected void initLogic() {
        tvTitle.setText("历史成交查询");

        // Only a RadioButton at index 0 gets checked. Any other first child leaves nothing
        // selected and no fragment shown.
        View childAt = rgMain.getChildAt(0);
        if (childAt instanceof RadioButton) {
            final RadioButton firstButton = (RadioButton) childAt;
            firstButton.setChecked(true);
        }
    }

    @Override
    protected void initListeners() {
        rgMain.setOnCheckedChangeListener(this);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void processMessage(Message msg) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Logger.info(TAG, "checkId:" + checkedId);
        Bundle arguments = new Bundle();
        // A checked id other than the four buttons still gets the child type and end date but no
        // startdate. Using replace rather than add keeps just one fragment in fl_content.
        arguments.putInt("query_child_type", 14);
        arguments.putString("enddate", DateUtils.getTodayDate());

        if (checkedId == R.id.rbtn_1) {
            arguments.putString("startdate", DateUtils.formatDaysAgo(7, "yyyyMMdd"));
        } else if (checkedId == R.id.rbtn_2) {
            arguments.putString("startdate", DateUtils.formatMonthsAgo(1, "yyyyMMdd"));
        } else if (checkedId == R.id.rbtn_3) {
            arguments.putString("startdate", DateUtils.formatMonthsAgo(3, "yyyyMMdd"));
        } else if (checkedId == R.id.rbtn_4) {
            arguments.putString("startdate", DateUtils.formatMonthsAgo(6, "yyyyMMdd"));
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, OrderQueryFragment.newInstance(arguments)).commit();
    }
}
