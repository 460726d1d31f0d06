package com.sellalia.stock.activity;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.stock.fragment.SubjectFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stock positions: a position's 买入 opens the stock order page on that stock; a position sold
 * in full leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StockOpenActivityTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.stock();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void aPositionsBuyOpensTheOrderPageOnItsStock() {
        StockOpenActivity screen = AppStart.open(StockOpenActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.lv_stock_grid);
        // The list fills only once the server's positions answer arrives, so row 0 is read only
        // after a row exists.
        StandInSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.tv_stock_p_mr).performClick();

        SubMainActivity order = AppStart.open(SubMainActivity.class, shadowOf(screen).getNextStartedActivity());
        assertTrue(SubMainActivity.currentFragment instanceof SubjectFragment);
        EditText contract = (EditText) order.findViewById(R.id.tv_contract);
        // Only the code is checked at once, because it comes from the row; the stock name follows
        // from a later answer, which the next line waits for.
        assertTrue(contract.getText().toString(), contract.getText().toString().startsWith("600000 "));
        StandInSession.waitFor(() -> "600000 浦发银行".equals(contract.getText().toString()));
    }

    /** 李四 (200002) buys 600000 and sells it all: back on the positions, the list is empty. */
    @Test
    public void aPositionSoldInFullLeavesTheList() {
        session.loginStock("200002", "222222");
        // This buys at a price ("0" means not at the market), and the sell below goes "1" at the
        // market. Each call returns only after its order has filled.
        stockOrder("600000", 1, "0");
        ActivityController<StockOpenActivity> screen = Robolectric.buildActivity(StockOpenActivity.class).setup();
        try {
            ListView list = (ListView) screen.get().findViewById(R.id.lv_stock_grid);
            // Exactly one row means the 100 just bought is the only position.
            StandInSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
            // the server answers a positions query with no rows with the text 结果集没有记录
            stockOrder("600000", 2, "1");
            // Pausing and resuming makes the screen ask for the positions again.
            screen.pause().resume();
            StandInSession.waitFor(() -> list.getAdapter().getCount() == 0);
        } finally {
            // This runs even when a wait fails, so the activity never outlives the test.
            screen.pause().stop().destroy();
        }
    }

    /** Sends 200002's order (1 buy, 2 sell) of 100 at the highest price today, or at the market ("1"), and waits until it fills. */
    private void stockOrder(String code, int direction, String atMarket) {
        // The count is taken first so the wait can only be met by this order, not by an earlier
        // filled one.
        int before = session.orders("200002").size();
        OrderRequest order = new OrderRequest();
        order.fundAccount = "200002";
        order.account = "A200000002";
        order.market = 1;
        order.contractCode = code;
        order.price = session.limitUp(code);
        order.quantity = 100;
        order.direction = direction;
        session.app.mTradegpNet.sendOrderCancel(order, 0, atMarket);
        // Both conditions must hold: a new order exists and the last one reads 已成. Otherwise the
        // positions could be read before the fill.
        StandInSession.waitFor(() -> session.orders("200002").size() > before && session.last("200002").endsWith("已成"));
    }
}
