package com.sellalia.moni.bzj;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The margin calculator's rules: normal distribution, Black-Scholes price, and the margin of a short call and put. */
public class OptionMarginCalculatorTest {

    @Test
    public void normalCdfIsSymmetricAroundZero() {
        assertEquals(0.5, OptionMarginCalculator.normalCdf(0), 1e-12);
        assertEquals(0.8413, OptionMarginCalculator.normalCdf(1), 1e-4);
        // N(x) + N(-x) = 1
        assertEquals(1.0, OptionMarginCalculator.normalCdf(1) + OptionMarginCalculator.normalCdf(-1), 1e-9);
    }

    @Test
    public void blackScholesPriceOfAnAtTheMoneyCall() {
        // S = K = 3.0, vol 20%, one year, r 4.5%: d1 = 0.325, d2 = 0.125, price = 3 N(d1) - 3 e^-0.045 N(d2)
        double price = OptionMarginCalculator.blackScholesPrice(0.2, 0.3, 3.0, 0.3, 3.0, 0.3, 365, 0.045, 0, 0.5, 0.1);
        // N(0.325) ≈ 0.6274, N(0.125) ≈ 0.5497: 1.8822 - 2.8680 × 0.5497 ≈ 0.3056
        assertEquals(0.3056, price, 1e-3);
    }

    @Test
    public void marginOfShortCallAndPut() {
        // no volatility: the price falls back to the range intrinsic value, mid limit 0.2 less the call's 0.1 in the money
        double call = OptionMarginCalculator.marginAmount(0, 0, 3.0, 0.3, 2.9, 0.3, 30, 2, 0, 10000, 0.3, 0.1);
        // (0.1 + max(0.036 - max(2.9 - 0.3, 0), 0.021)) * 2 * 10000
        assertEquals((0.1 + 0.021) * 2 * 10000, call, 1e-6);
        double put = OptionMarginCalculator.marginAmount(0, 0, 3.0, 0.3, 2.9, 0.3, 30, 1, 1, 10000, 0.3, 0.1);
        // the put is out of the money: min(0.2 + max(0.036 - 0, 0.07 * 2.9), 2.9)
        assertEquals((0.2 + 0.203) * 10000, put, 1e-6);
    }
}
