package com.sellalia.stock.activity;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The stock cancel screen lists the orders that can still be cancelled ([146,7]); a row's confirm
 * cancels that order on the stock trade server ([146,28]), and the list asked again drops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StockWithdrawActivityTest {
    private StandInSession session;
    private ActivityController<StockWithdrawActivity> controller;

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
    public void aRestingOrderIsCancelledFromItsRow() {
        int before = session.orders("200001").size();
        OrderRequest buy = new OrderRequest();
        buy.fundAccount = "200001";
        buy.account = "A200000001";
        buy.market = 1;
        buy.contractCode = "600000";
        buy.price = "7.70";
        buy.quantity = 100;
        buy.direction = 1;
        session.app.mTradegpNet.sendOrderCancel(buy, 0, "0");
        StandInSession.waitFor(() -> session.orders("200001").size() > before);
        List<String> orders = session.orders("200001");
        final String no = orders.get(orders.size() - 1).split(" ")[0];

        controller = Robolectric.buildActivity(StockWithdrawActivity.class).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.lv_stock_grid);
        StandInSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (text(v).contains(no)) {
                row = v;
            }
        }
        assertTrue(text(row).contains("浦发银行"));
        // the cells under the titles of [tra_股票撤单信息]: 买卖, 委托价, 委托量, ..., 股东账号
        LinearLayout cells = (LinearLayout) row.findViewById(R.id.ll_group);
        assertEquals("买入|7.70|100|", text(cells).substring(0, "买入|7.70|100|".length()));
        assertEquals("A200000001", ((TextView) cells.getChildAt(9)).getText().toString());
        cells.getChildAt(0).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm.getWindow().getDecorView()).contains("委托编号：" + no));
        button(confirm.getWindow().getDecorView(), controller.get().getString(android.R.string.ok)).performClick();
        // the confirm closes on OK, so a second OK can't send the cancel again
        assertFalse(confirm.isShowing());

        StandInSession.waitFor(() -> "撤单成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // the list asked again drops the cancelled order, also when no order is left
        StandInSession.waitFor(() -> !rows(list).contains("|" + no + "|"));
        for (String o : session.orders("200001")) {
            if (o.startsWith(no + " ")) {
                assertEquals("已撤", o.substring(o.lastIndexOf(' ') + 1));
            }
        }
    }

    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder("|");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(text(list.getAdapter().getView(i, null, list)));
        }
        return s.toString();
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

    private static Button button(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), label);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }


}
