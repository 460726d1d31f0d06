/*
 * Computes moving averages over price series: a simple average of close prices into FlagItem
 * entries, and exponential smoothing of float or long arrays in place. The in-place methods
 * overwrite data[0..size-1] with the running average, so callers that need the raw values must
 * copy them first.
 */
package com.sellalia.utils;

import com.sellalia.common.bean.FlagItem;
import com.sellalia.common.bean.KLineData;

import java.util.ArrayList;
import java.util.List;

public final class MovingAverageUtils {

    /**
     * Returns one item per index from offset, at most readCount items, stopping at the list end.
     * Each item holds the integer mean close price of the last days bars.
     */
    public static List<FlagItem> calculateMovingAverage(List<KLineData> list, int days, int offset, int readCount) {
        List<FlagItem> result = new ArrayList<>();
        if (list == null) return result;
        for (int i = offset; i < offset + readCount && i < list.size(); ++i) {
            int value = 0;
            FlagItem item = new FlagItem();
            // Before days-1 bars exist, the sum covers only bars 0..i but is still divided by
            // days, so the value is scaled down, and enabled false marks these items. With days 5
            // and closes 10 and 12, index 1 gives 22 / 5 = 4.
            if (i < days - 1) {
                for (int j = 0; j <= i; j++) {
                    value += list.get(j).closePrice;
                }
                item.enabled = false;
            } else {
                for (int j = i - (days - 1); j <= i; j++) {
                    value += list.get(j).closePrice;
                }
                item.enabled = true;
            }
            // Integer division truncates; closes 10, 11, 12 with days 3 give 11.
            value /= days;
            item.status = value;
            result.add(item);
        }
        Logger.info("MAList size:" + result.size());
        return result;
    }

    public static void smoothScaledEma(final float[] data, int size, int days) {
        float ema = 0;

        for (int i = 0; i < size; ++i) {
            if (i > 0) {
                // The new value is weighted 2/(days+1) and the previous average (days-1)/(days+1);
                // days 9 gives 0.2 and 0.8. The seed and each input are divided by 10000, so the
                // outputs are on that reduced scale.
                ema = (data[i] * 2.0F) / (10000.0F * (days + 1)) + ema * (days - 1) / (float) (days + 1);
            } else {
                ema = data[i] / 10000.0F;
            }

            data[i] = ema;
        }
        System.out.print("------------------------------");
    }

    public static void smoothEma(final float[] data, int size, int days) {
        float ema = 0;

        for (int i = 0; i < size; ++i) {
            if (i > 0) {
                // Same weighting as smoothScaledEma, without the 10000 scaling.
                ema = data[i] * 2.0F / (days + 1) + ema * (days - 1) / (float) (days + 1);
            } else {
                ema = data[i];
            }

            data[i] = ema;
        }
    }

    /**
     * Integer EMA weighting the new value numerator/nenominator; adding nenominator/2 rounds half
     * up for non-negative sums. With 10 and 2, previous 100 and input 150: (800 + 300 + 5) / 10 =
     * 110. data[0] is read first and kept as the seed, so the array needs one element; a weight of
     * 1 or more returns at once.
     */
    public static void smoothLongEma(final long[] data, int size, int nenominator, int numerator) {
        if (numerator >= nenominator)
            return;

        long ema = data[0];

        for (int i = 1; i < size; ++i) {
            ema = (ema * (nenominator - numerator) + data[i] * numerator + nenominator / 2) / nenominator;
            data[i] = ema;
        }
    }
}
