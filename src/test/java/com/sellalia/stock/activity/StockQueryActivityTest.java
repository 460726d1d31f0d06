package com.sellalia.stock.activity;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.bean.OrderRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stock query menu of [tra_股票查询菜单] opens StockHistoryQueryActivity, whose history page
 * lists the account's trades of the last month from the stock trade server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StockQueryActivityTest {
    private StandInSession session;
    private ActivityController<StockHistoryQueryActivity> controller;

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
    public void historyOfTradesListsTodaysFill() {
        int before = session.orders("200001").size();
        OrderRequest buy = new OrderRequest();
        buy.fundAccount = "200001";
        buy.account = "A200000001";
        buy.market = 1;
        buy.contractCode = "601318";
        buy.price = session.limitUp("601318");
        buy.quantity = 100;
        buy.direction = 1;
        session.app.mTradegpNet.sendOrderCancel(buy, 0, "0");
        StandInSession.waitFor(() -> session.orders("200001").size() > before);
        List<String> orders = session.orders("200001");
        final String no = orders.get(orders.size() - 1).split(" ")[0];

        ActivityController<StockQueryActivity> menuController = Robolectric.buildActivity(StockQueryActivity.class).setup();
        StockQueryActivity menu = menuController.get();
        ListView items = (ListView) menu.findViewById(R.id.listview);
        assertEquals(3, items.getAdapter().getCount());
        items.performItemClick(items.getChildAt(2), 2, 2);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(StockHistoryQueryActivity.class.getName(), next.getComponent().getClassName());
        menuController.pause().stop().destroy();

        controller = Robolectric.buildActivity(StockHistoryQueryActivity.class, next).setup();
        StockHistoryQueryActivity history = controller.get();
        assertEquals("历史成交", history.titleView.getText().toString());
        final ListView right = (ListView) history.findViewById(R.id.lv_right);
        final ListView left = (ListView) history.findViewById(R.id.lv_Left);
        StandInSession.waitFor(() -> right.getAdapter().getCount() > 0);
        boolean found = false;
        for (int i = 0; i < right.getAdapter().getCount(); i++) {
            if (text(right.getAdapter().getView(i, null, right)).contains(no)) {
                found = true;
                assertEquals("中国平安|", text(left.getAdapter().getView(i, null, left)));
            }
        }
        assertTrue(found);
        // the names keep their column, and the values get the rest of the row to show in
        assertTrue(history.findViewById(R.id.lhsv_Content).getWidth() > 0);
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                s.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return s.toString();
    }


}
