package com.sellalia.options.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The options funds screens: the trade home's 资金详情 (MoneyDetailActivity with "opt_银衍资金表") and
 * the transfer screen's 资金信息 (MoneyInfoActivity) list the account's money as the server holds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoneyDetailActivityTest {
    /**
     * A fresh session per test, stopped in tearDown.
     */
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
    public void fundDetailsListTheAccountsMoney() {
        assertFunds(AppStart.open(MoneyDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), MoneyDetailActivity.class)
                .putExtra("query_type", "opt_银衍资金表").putExtra("is_stock", false)));
    }

    @Test
    public void fundInfoListsTheAccountsMoney() {
        assertFunds(AppStart.open(MoneyInfoActivity.class));
    }

    private void assertFunds(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.lv_money_info);
        // Exactly 8 rows; fewer means the server's answer is not in yet.
        StandInSession.waitFor(() -> rows(list).size() == 8);
        List<String> rows = rows(list);
        // in the order of the fields' numbers
        assertEquals("资金余额:" + String.format("%.2f", session.cash("100001")), rows.get(0));
        // Only the label is compared, the value being whatever the server holds.
        assertEquals("可用资金", rows.get(1).split(":")[0]);
        assertEquals("总资产", rows.get(7).split(":")[0]);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Label and value are joined by ':', which the asserts split on.
            rows.add(((TextView) row.findViewById(R.id.tv_des_info)).getText() + ":" + ((TextView) row.findViewById(R.id.tv_value)).getText());
        }
        return rows;
    }
}
