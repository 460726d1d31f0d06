package com.sellalia.utils;

import com.sellalia.common.bean.StockInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

/** The T-quote rows: one per strike price, the call (optionType 0) and the put (1) of a strike side by side. */
public class QuoteUtilsTest {

    /**
     * The side is the char value 0 or 1, not the digit characters '0' and '1'.
     */
    private static StockInfo option(String code, int side, int strike, int last) {
        StockInfo info = new StockInfo();
        info.code = code;
        info.optionType = (char) side;
        info.strikePrice = strike;
        info.lastPrice = last;
        return info;
    }

    @Test
    public void callsAndPutsArePairedByStrikeInAscendingOrder() {
        // Given out of strike order and with mixed sides, so the rows have to be split and sorted.
        CopyOnWriteArrayList<StockInfo> chain = new CopyOnWriteArrayList<>(Arrays.asList(
                option("C2900", 0, 2900, 120), option("P2800", 1, 2800, 120),
                option("C2800", 0, 2800, 310), option("P2900", 1, 2900, 260)));

        List<StockInfo> calls = QuoteUtils.splitDepthSide(chain, 0);
        List<StockInfo> puts = QuoteUtils.splitDepthSide(chain, 1);

        // One row per strike: two strikes, so two calls.
        assertEquals(2, calls.size());
        // Calls and puts share an index. Row 0 is strike 2800 on both sides, although C2900 comes
        // first in the chain.
        assertEquals("C2800", calls.get(0).code);
        assertEquals("P2800", puts.get(0).code);
        assertEquals("C2900", calls.get(1).code);
        assertEquals("P2900", puts.get(1).code);
    }
}
