package com.sellalia.options.activity;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.options.fragment.OrderQueryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** 历史成交查询: the first tab (last week) opens with today's trade and without the older ones. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QueryHistoryOrderActivityTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.options();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void tradesOfThePickedPeriodAreListed() {
        session.order("10005004", 1, 1);
        // Today in the device's default time zone, as the row's date cell is compared as yyyyMMdd.
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        QueryHistoryOrderActivity screen = AppStart.open(QueryHistoryOrderActivity.class);
        // the first tab, the last week, is shown at once
        StandInSession.waitFor(() -> rows(screen).stream().anyMatch(r -> r.startsWith("50ETF沽6月2700|" + today + "|买入开仓|")));
        // No row carries the older trade's date, which lies outside the first tab's week.
        assertTrue(rows(screen).toString(), rows(screen).stream().noneMatch(r -> r.contains("|20261120|")));
    }

    /** each row's name and first four cells, joined by '|' */
    private static List<String> rows(QueryHistoryOrderActivity screen) {
        List<String> rows = new ArrayList<>();
        OrderQueryFragment query = (OrderQueryFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        // Empty until the fragment's view exists, so the waitFor keeps polling.
        if (query == null || query.getView() == null) {
            return rows;
        }
        ListView list = (ListView) query.getView().findViewById(R.id.lv_query);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder(((TextView) view.findViewById(R.id.tv_name)).getText());
            ViewGroup cells = (ViewGroup) view.findViewById(R.id.ll_group);
            // Every row must have at least four cells, or getChildAt returns null and the cast
            // text fails.
            for (int c = 0; c < 4; c++) {
                text.append('|').append(((TextView) cells.getChildAt(c)).getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }
}
