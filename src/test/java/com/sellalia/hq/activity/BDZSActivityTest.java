package com.sellalia.hq.activity;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 波动指数: the ranked list of the quote server; a row opens its quote page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BDZSActivityTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        // Each test starts its own launched servers, and teardown stops them.
        server = AppStart.launched();
    }

    @After
    public void stop() {
        AppStart.stop(server);
    }

    @Test
    public void rowOpensItsQuotePage() throws Exception {
        BDZSActivity screen = AppStart.open(BDZSActivity.class);
        final ListView list = screen.findViewById(R.id.lv_bdzs);
        AppStart.idleUntil(() -> list.getAdapter().getCount() > 0);
        // 振幅% (the fifth column): the day's high less its low, over the previous close
        ViewGroup cells = list.getAdapter().getView(0, null, list).findViewById(R.id.ll_group);
        // The pattern wants two decimals and refuses 0.00, so the first row must show some
        // movement.
        assertTrue(((TextView) cells.getChildAt(4)).getText().toString().matches("(?!0\\.00)\\d+\\.\\d\\d"));
        // each header over its value: the header's first cell starts where the row's first value does, past the code column
        AppStart.idleUntil(() -> list.getChildCount() > 0);
        // Positions are compared on screen because the header and the row sit in different
        // parents.
        int[] head = new int[2], row = new int[2];
        ((ViewGroup) screen.findViewById(R.id.ll_group)).getChildAt(0).getLocationOnScreen(head);
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.ll_group)).getChildAt(0).getLocationOnScreen(row);
        assertEquals(row[0], head[0]);
        // the code beside its mark reads on one line
        assertEquals(1, ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getLineCount());
        // A fresh row from getView still opens the page, since the click is wired on ll_main for
        // each row built.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_main).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(SubMainActivity.class.getName(), page.getComponent().getClassName());
        // Opening the page stores the row's contract as JSON under hyinfo, and its name holds only
        // digits.
        StockOrder hyinfo = new Gson().fromJson(QlMobileApp.getInstance().spUtils.getString("hyinfo"), StockOrder.class);
        assertTrue(hyinfo.name.matches("\\d+"));
    }
}
