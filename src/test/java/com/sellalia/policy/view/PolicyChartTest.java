package com.sellalia.policy.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.balance.ProfitLabels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The strategy screen's payoff charts: the break-even, maximum gain and maximum loss their
 * calculators hand to the screen's labels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PolicyChartTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ProfitLabels result;

    /**
     * The listener keeps only the latest labels, so each setStock or setHandNum overwrites what
     * the assertions read.
     */
    private final PolicyView.OnResultListener listener = stats -> result = stats;

    /** A call with strike 2.5000, a contract unit of 10000 and the given bid and ask. */
    private static StockInfo call(int strike, int bid, int ask) {
        StockInfo info = new StockInfo();
        info.strikePrice = strike;
        info.decimals = 4;
        info.contractUnit = 10000;
        info.bidPrice = bid;
        info.askPrice = ask;
        return info;
    }

    @Test
    public void soldCallBreaksEvenAtStrikePlusPremiumWithUnboundedLoss() {
        PolicyOneLegView view = new PolicyOneLegView(context, null);
        view.setOnResultListener(listener);
        // Type 5 sells the call at the bid.
        view.setStock(call(25000, 500, 520), 5);

        // 2.5000 + 0.0500 premium = 2.5500. Premium 0.0500 × 10000 units = 500.00.
        assertEquals("2.5500", result.first);
        assertEquals("500.00", result.third);
        assertEquals("无限", result.fourth);
    }

    @Test
    public void bullCallSpreadGainsStrikeWidthLessNetPremium() {
        PolicyWzView view = new PolicyWzView(context, null);
        view.setOnResultListener(listener);
        // Buys the 2.5000 call at its ask 0.1000 and sells the 2.6000 call at its bid 0.0400.
        view.setStock(call(25000, 990, 1000), call(26000, 400, 410));

        // Net debit 0.1000 − 0.0400 = 0.0600, so break-even is 2.5000 + 0.0600. Gain (0.1000 −
        // 0.0600) × 10000 = 400, loss 0.0600 × 10000 = 600.
        assertEquals("2.5600", result.first);
        assertEquals("400.00", result.third);
        assertEquals("-600.00", result.fourth);

        // Two lots double both limits; the break-even is unchanged.
        view.setHandNum(2);
        assertEquals("800.00", result.third);
        assertEquals("-1200.00", result.fourth);
        assertTrue(view.xLabels.contains("股价"));
    }

    @Test
    public void bearPutSpreadBreaksEvenAtTheHigherStrikeLessNetPremium() {
        PolicyWdView view = new PolicyWdView(context, null);
        view.setOnResultListener(listener);
        // 认沽熊市价差: buys the 2.8000 put at its ask 0.1696 and sells the 2.7000 put at its bid 0.1374
        // (the calculator reads the legs' strikes and prices only)
        view.setStock(call(28000, 1694, 1696), call(27000, 1374, 1376));

        // Net debit 0.1696 − 0.1374 = 0.0322, so break-even is 2.8000 − 0.0322. Gain (0.1000 −
        // 0.0322) × 10000 = 678, loss 322.
        assertEquals("2.7678", result.first);
        assertEquals("678.00", result.third);
        assertEquals("-322.00", result.fourth);
    }
}
