package com.sellalia.stock.activity;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.lz.zs.stub.StandInSession.text;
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

    @Before
    public void setUp() throws Exception {
        session = StandInSession.stock();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void aRestingOrderIsCancelledFromItsRow() {
        // A buy at 7.70 stays unfilled, so it is among the orders that can be cancelled.
        String no = session.buyStock("600000", "7.70");

        StockWithdrawActivity screen = AppStart.open(StockWithdrawActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.lv_stock_grid);
        StandInSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = null;
        // The last row holding the number wins. If none does, row stays null and the next assert
        // throws.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (text(v).contains(no)) {
                row = v;
            }
        }
        assertTrue(text(row).contains("浦发银行"));
        // the cells under the titles of [tra_股票撤单信息]: 买卖, 委托价, 委托量, ..., 股东账号
        LinearLayout cells = (LinearLayout) row.findViewById(R.id.ll_group);
        // Only the first three cells (side, price, count) are compared, as a prefix of the row's
        // text.
        assertEquals("买入|7.70|100|", text(cells).substring(0, "买入|7.70|100|".length()));
        // Child 9 is the 股东账号 cell.
        assertEquals("A200000001", ((TextView) cells.getChildAt(9)).getText().toString());
        // the titles start over the row's first cell, after the name column
        assertEquals(screen.findViewById(R.id.lhsv).getLeft(), list.getChildAt(0).findViewById(R.id.lhsv).getLeft());
        cells.getChildAt(0).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm.getWindow().getDecorView()).contains("委托编号：" + no));
        // The button is found by the platform's OK text, not by an id.
        StandInSession.button(confirm.getWindow().getDecorView(), screen.getString(android.R.string.ok)).performClick();
        // the confirm closes on OK, so a second OK can't send the cancel again
        assertFalse(confirm.isShowing());

        // The toast comes only after the server has answered the cancel.
        StandInSession.waitFor(() -> "撤单成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // the list asked again drops the cancelled order, also when no order is left
        StandInSession.waitFor(() -> !rows(list).contains("|" + no + "|"));
        // The server's record of the order ends in its status after the last space.
        for (String o : session.orders("200001")) {
            if (o.startsWith(no + " ")) {
                assertEquals("已撤", o.substring(o.lastIndexOf(' ') + 1));
            }
        }
    }

    private static String rows(ListView list) {
        // The leading "|" lets "|no|" match even when the number is a row's first cell. An empty
        // list gives just "|", which holds no number.
        StringBuilder s = new StringBuilder("|");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(text(list.getAdapter().getView(i, null, list)));
        }
        return s.toString();
    }
}
