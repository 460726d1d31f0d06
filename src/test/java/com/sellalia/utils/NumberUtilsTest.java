package com.sellalia.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Prices travel as integers with a number of decimals; these are the rules for showing and stepping them. */
public class NumberUtilsTest {

    @Test
    public void scaledPricesAreShownRoundedHalfUp() {
        assertEquals("12.35", NumberUtils.formatPrice(12345, 3, 2));
        assertEquals("0.0500", NumberUtils.formatPrice(500, 4, 4));
        assertEquals("-1.23", NumberUtils.formatPrice(-1225, 3, 2));
        assertEquals("100", NumberUtils.formatPrice(10000, 2, 0));
        assertEquals(12.345f, NumberUtils.toDecimal(12345, 3, 3), 1e-6);
        assertEquals(12345, NumberUtils.toIntPrice(12.345f, 3));
    }

    @Test
    public void priceStepsByOneTick() {
        assertEquals("1.235", NumberUtils.addTick("1.234", 3));
        assertEquals("0.0999", NumberUtils.subtractTick("0.1000", 4));
        assertEquals("3", NumberUtils.formatCount("3.00"));
        assertEquals("2.5", NumberUtils.min("3.0", "2.5"));
        assertEquals("3.0", NumberUtils.pick("3.0", "2.5"));
    }

    @Test(expected = ArithmeticException.class)
    public void divisionByZeroFails() {
        NumberUtils.divide(10, 0, 2);
    }
}
