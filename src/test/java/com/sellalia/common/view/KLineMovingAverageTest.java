package com.sellalia.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sellalia.common.bean.FlagItem;
import com.sellalia.common.bean.KLineData;
import com.sellalia.utils.MovingAverageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The K-line's moving averages as KLineView computes them for its visible window. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KLineMovingAverageTest {

    private static List<KLineData> bars(int... closes) {
        List<KLineData> bars = new ArrayList<>();
        for (int close : closes) {
            KLineData bar = new KLineData();
            bar.closePrice = close;
            // volume differs from the close, so averaging the wrong field shows
            bar.volume = 1000000L;
            bars.add(bar);
        }
        return bars;
    }

    @Test
    public void fiveBarAverageOfClosesOverTheVisibleWindow() {
        List<KLineData> klines = bars(100, 110, 120, 130, 140, 150, 160, 171);
        // window starting at bar 3, five bars wide, as KLineView passes startPos and visibleCount
        List<FlagItem> ma = MovingAverageUtils.calculateMovingAverage(klines, 5, 3, 5);

        assertEquals(5, ma.size());
        // fewer than five bars so far: the partial sum over five, marked off
        assertFalse(ma.get(0).enabled);
        // Bar 3 has only four bars up to it: 460 / 5 = 92.
        assertEquals((100 + 110 + 120 + 130) / 5, ma.get(0).status);
        assertTrue(ma.get(1).enabled);
        // Bar 4: (100 + 110 + 120 + 130 + 140) / 5 = 120.
        assertEquals(120, ma.get(1).status);
        // Bar 6: (120 + 130 + 140 + 150 + 160) / 5 = 140.
        assertEquals(140, ma.get(3).status);
        // integer mean truncates: 751 / 5
        assertEquals(150, ma.get(4).status);
    }

    @Test
    public void windowPastTheLastBarIsCut() {
        // Starting at bar 1 of three leaves bars 1 and 2, so 2 entries, not 5.
        assertEquals(2, MovingAverageUtils.calculateMovingAverage(bars(1, 2, 3), 2, 1, 5).size());
    }
}
