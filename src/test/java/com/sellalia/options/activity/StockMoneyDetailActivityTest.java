package com.sellalia.options.activity;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * The stock account's fund details (opened from the stock trade home with query_type
 * tra_资金信息详情): the stock trade server's funds, one row a field of that section.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StockMoneyDetailActivityTest {
    private StandInSession session;
    private ActivityController<MoneyDetailActivity> controller;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
        session.loginStock("200001", "111111");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.stop();
    }

    @Test
    public void stockFundsAreListedUnderTheirLabels() {
        controller = Robolectric.buildActivity(MoneyDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MoneyDetailActivity.class)
                        .putExtra("query_type", "tra_资金信息详情").putExtra("is_stock", true)).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.lv_money_info);
        StandInSession.waitFor(() -> list.getAdapter().getCount() > 0);

        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            labels.append(((TextView) row.findViewById(R.id.tv_des_info)).getText()).append(',');
            Double.parseDouble(((TextView) row.findViewById(R.id.tv_value)).getText().toString());
        }
        assertEquals("浮动盈亏,资金余额,可用资金,股票市值,冻结资金,可取资金,总资产,", labels.toString());
    }


}
