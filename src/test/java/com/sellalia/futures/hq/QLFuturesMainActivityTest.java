package com.sellalia.futures.hq;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.main._new.activity.QLMainActivityNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * C15 期货行情 from the home grid: the stand-in's futures with names and prices, sorted by the
 * column tapped; the board lets go of the quote link when it is left.
 */
@RunWith(RobolectricTestRunner.class)
public class QLFuturesMainActivityTest {
    private StandInServer server;
    private ActivityController<QLFuturesMainActivity> controller;

    @Before
    public void start() throws Exception {
        server = AppStart.servers();
    }

    @After
    public void stop() {
        // The controller is null when the test destroyed the board itself, or failed before
        // building it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppStart.stop(server);
    }

    @Test
    public void boardListsTheFuturesSortedByTheTappedColumn() throws Exception {
        QLMainActivityNew home = AppStart.open(QLMainActivityNew.class, AppStart.launch());
        // the main screen's start-up requests finish before the board takes the quote link
        AppStart.settle();
        // The board is built from the grid's own intent, so it gets the extras the grid passes.
        Intent board = AppStart.tapHomeEntry(home, "期货行情");
        assertEquals(QLFuturesMainActivity.class.getName(), board.getComponent().getClassName());

        // The controller is kept in a field so that teardown can still destroy the board after a
        // failed assertion.
        QLFuturesMainActivity screen = (controller = Robolectric.buildActivity(QLFuturesMainActivity.class, board).setup()).get();
        final ListView list = screen.findViewById(R.id.lv_zx);
        AppStart.idleUntil(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.tv_name)).getText().toString().contains("指数2706"));
        String price = ((TextView) ((LinearLayout) row.findViewById(R.id.ll_group)).getChildAt(0)).getText().toString();
        // The last price is shown with one decimal.
        assertTrue(price, price.matches("\\d+\\.\\d"));
        // the values start under the header's first column
        assertEquals(screen.findViewById(R.id.hsvc).getLeft(), list.getChildAt(0).findViewById(R.id.hsvc).getLeft());

        // 最新 once: highest first; again: lowest first
        LinearLayout sorts = screen.findViewById(R.id.ll_group);
        // The first tap on 最新 puts the highest price first, which is IF2706. The second tap
        // reverses the order, putting IH2706 first.
        sorts.getChildAt(0).performClick();
        awaitFirst(list, "IF2706");
        sorts.getChildAt(0).performClick();
        awaitFirst(list, "IH2706");
        // the chain that a T-quote asks on the shared link ([145,27], pushed until asked without fields) stays off the board
        UnderlyingItem etf = new UnderlyingItem();
        etf.code = "510050";
        // The chain is asked for with fields, which makes the server keep pushing it on the link
        // the board is using.
        QuoteRequests.sendPageRequest(QlMobileApp.getInstance().mHqNet, etf, Arrays.asList(10), true);
        long end = System.currentTimeMillis() + 1500;
        // The assertion runs inside the wait loop, so any pushed chain row that lands in the list
        // fails the test at once. The wait lasts about 1.5 seconds.
        AppStart.idleUntil(() -> {
            assertEquals(2, list.getAdapter().getCount());
            return System.currentTimeMillis() > end;
        });
        // Asking again without fields stops the pushes before the board is torn down.
        QuoteRequests.sendPageRequest(QlMobileApp.getInstance().mHqNet, etf, Arrays.asList(10), false);

        controller.pause().stop().destroy();
        // The field is cleared so teardown does not destroy the board a second time.
        controller = null;
        // Destroying the board must release the quote link's handler.
        assertNull(QlMobileApp.getInstance().mHqNet.getHandler());
    }

    private static void awaitFirst(ListView list, String code) throws Exception {
        // Passing a null convertView builds a fresh row for the first item each time.
        AppStart.idleUntil(() -> code.equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_code)).getText().toString()));
    }
}
