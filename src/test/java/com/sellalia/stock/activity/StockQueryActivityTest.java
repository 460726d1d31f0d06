package com.sellalia.stock.activity;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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

    @Before
    public void setUp() throws Exception {
        session = StandInSession.stock();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void historyOfTradesListsTodaysFill() {
        // This is the order number of a fill that the history page must list.
        String no = session.buyStock("601318", session.limitUp("601318"));

        StockQueryActivity menu = AppStart.open(StockQueryActivity.class);
        ListView items = (ListView) menu.findViewById(R.id.listview);
        // The menu has three entries; index 2, the third, opens the history.
        assertEquals(3, items.getAdapter().getCount());
        items.performItemClick(items.getChildAt(2), 2, 2);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(StockHistoryQueryActivity.class.getName(), next.getComponent().getClassName());
        AppStart.close();

        StockHistoryQueryActivity history = AppStart.open(StockHistoryQueryActivity.class, next);
        assertEquals("历史成交", history.titleView.getText().toString());
        final ListView right = (ListView) history.findViewById(R.id.lv_right);
        final ListView left = (ListView) history.findViewById(R.id.lv_Left);
        // The history comes from the server, so this waits for its first row.
        StandInSession.waitFor(() -> right.getAdapter().getCount() > 0);
        boolean found = false;
        for (int i = 0; i < right.getAdapter().getCount(); i++) {
            // The right and left lists share the row index, so the row holding the order number
            // gives the name at the same index.
            if (StandInSession.text(right.getAdapter().getView(i, null, right)).contains(no)) {
                found = true;
                // Each cell's text ends in "|", so one name cell reads as the name plus "|".
                assertEquals("中国平安|", StandInSession.text(left.getAdapter().getView(i, null, left)));
            }
        }
        assertTrue(found);
        // the names keep their column, and the values get the rest of the row to show in
        assertTrue(history.findViewById(R.id.lhsv_Content).getWidth() > 0);
        // and the titles scroll over the values, beside the names' title
        assertEquals(history.findViewById(R.id.lhsv_Content).getLeft(), history.findViewById(R.id.lhsv_title).getLeft());
    }
}
