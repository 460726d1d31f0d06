package com.sellalia.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The rise and fall rates of RiseFallActivity: the chance that the price ends beyond the breakeven
 * of a call (mode 1) or of a put (mode 2), under a normal curve around the price.
 */
@RunWith(RobolectricTestRunner.class)
public class NormalCurvePlotTest {

    /**
     * Price, premium and strike share one unit. The side a mode does not use is given zeros.
     */
    private static double rate(int mode, double price, double premium, double strike, double sigma,
                               double putStrike, double putPremium) {
        NormalCurvePlot plot = new NormalCurvePlot();
        plot.setInput(mode, price, premium, strike, 1, sigma, putStrike, putPremium, 1);
        // The result is read only after calculate.
        plot.calculate();
        return plot.getResult();
    }

    @Test
    public void riseAndFallRatesFollowTheNormalCurve() {
        // price 2.5, sigma 0.1: a call struck at 2.5 for 0.05 breaks even at 2.55 (half a sigma up)
        assertEquals(0.3085, rate(1, 2.5, 0.05, 2.5, 0.1, 0, 0), 0.005);
        // at 2.75 (two and a half sigmas) it is far less likely
        assertEquals(0.0062, rate(1, 2.5, 0.05, 2.7, 0.1, 0, 0), 0.002);
        // a put struck at 2.45 for 0.05 breaks even at 2.40, one sigma down
        assertEquals(0.1587, rate(2, 2.5, 0, 0, 0.1, 2.45, 0.05), 0.005);
    }
}
