package com.sellalia.policy.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.UnderlyingItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * 组合策略下单: a two-leg strategy's payoff labels from the chain's contracts, and its two legs ordered; the
 * break-even of 认沽牛市价差 and of 备兑开仓.
 */
@RunWith(RobolectricTestRunner.class)
// text is measured as drawn, so a strike too wide for its cell wraps
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QLPolicyTradeActivityTest {
    private StandInSession session;

    @Before
    public void start() throws Exception {
        session = StandInSession.start();
        AppStart.servers();
        AppStart.main();
        session.loginOptions("100001", "111111");
    }

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void theBullCallSpreadShowsItsPayoffAndOrdersBothLegs() throws Exception {
        // as 策略选择 opens 认购牛市价差 (index 8) for 50ETF, whose first month has three strikes
        Intent next = new Intent(RuntimeEnvironment.getApplication(), QLPolicyTradeActivity.class).putExtra("visible_index", 8);
        // The loop does not stop at a match, so the last item with code 510050 wins. With none,
        // sub_index is never set.
        for (UnderlyingItem underlying : QlMobileApp.getInstance().mTMenu.items) {
            if (underlying.code.equals("510050")) {
                next.putExtra("sub_index", underlying);
            }
        }
        QLPolicyTradeActivity screen = AppStart.open(QLPolicyTradeActivity.class, next);

        // the chain's first page picks a pair of calls; their contract units give the payoff
        final TextView gain = screen.findViewById(R.id.tv_bigGains);
        StandInSession.waitFor(() -> gain.getText().length() > 0);
        // The label text is the failure message, so a non-numeric or non-positive value shows what
        // was drawn.
        assertTrue(gain.getText().toString(), Double.parseDouble(gain.getText().toString()) > 0);
        assertTrue(Double.parseDouble(((TextView) screen.findViewById(R.id.tv_bigLoss)).getText().toString()) < 0);
        assertTrue(((TextView) screen.findViewById(R.id.tv_ykph1)).getText().length() > 0);
        // the chart takes the room below the chain, the height of the scroller it heads
        View chart = screen.findViewById(R.id.wzView);
        // The chart's grandparent is the scroller; equal heights mean the chart fills it.
        assertEquals(((View) chart.getParent().getParent()).getHeight(), chart.getHeight());
        // a strike between its two leg boxes fits on one line
        assertEquals(1, ((TextView) ((ViewGroup) screen.findViewById(R.id.lv_mid)).getChildAt(0).findViewById(R.id.tv_content)).getLineCount());

        // Counting first leaves out orders already on the account, so only this strategy's two are
        // checked.
        int before = session.orders("100001").size();
        screen.findViewById(R.id.btn_order).performClick();
        StandInSession.confirm(screen.getSupportFragmentManager());
        // Two order numbers in the dialog split it into three parts, one number per leg.
        StandInSession.waitFor(() -> StandInSession.dialogText().split("委托编号").length == 3);
        List<String> orders = session.orders("100001");
        assertEquals(before + 2, orders.size());
        // a bought call, then a sold one
        assertEquals("1", orders.get(before).split(" ")[2]);
        assertEquals("2", orders.get(before + 1).split(" ")[2]);

        // 认沽牛市价差 (10) from its puts' strikes, 备兑开仓 (1) from the underlying's cost in the stock account
        session.loginStock("100001", "111111");
        for (int strategy : new int[] {10, 1}) {
            // the strategy screen left first, as going back to 策略选择 does: its chain's refresh timer
            // stops, so it no longer takes the shared quote link's replies from the next one
            AppStart.close();
            // putExtra replaces visible_index on the same intent, so sub_index stays 50ETF for
            // both strategies.
            TextView breakEven = AppStart.open(QLPolicyTradeActivity.class, next.putExtra("visible_index", strategy))
                    .findViewById(R.id.tv_ykph1);
            StandInSession.waitFor(() -> breakEven.getText().length() > 0);
        }
    }
}
