/*
 * Computes the data for a profit-and-loss chart of a two-leg option position and hands it to a
 * PolicyDisplay. calculate reads each leg's strike, price, contract unit and decimals from the
 * view, and finds the prices where profit crosses zero. It then picks three x-axis prices, widens
 * them into the chart range and evaluates profit at key prices. The signs of those profits choose
 * one of four layouts for y-axis labels, tick sizes and filled polygons. Every result goes into
 * one ResettableChartData, which is cleared at the start of each call and passed back to the view
 * at the end.
 */
package com.sellalia.policy.balance;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PolicyDisplay;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;

import java.math.BigDecimal;

public class BearPutSpreadCalculator {
    private static final String TAG = "m";
    /**
     * Created once in the constructor and reused: every call clears it, refills it and hands this
     * same instance to the view.
     */
    private ResettableChartData chartData;

    private PolicyDisplay view;
    /**
     * Each of the four layout branches in calculate assigns it before it is read, so no value
     * carries over from an earlier call.
     */
    private boolean hasYkph = false;

    public BearPutSpreadCalculator(PolicyDisplay view) {
        this.view = view;
        chartData = new ResettableChartData();
    }

    /**
     * Needs both stocks from the view. If either is null it returns right after chartData.clear()
     * without calling setPolicyData, so the view keeps whatever it was last given.
     */
    public void calculate() {
        chartData.clear();

        StockInfo leftStock = view.getLeftStock();
        StockInfo rightStock = view.getRightStock();
        if (leftStock == null || rightStock == null) return;

        // Number of hands; every profit value below is multiplied by it.
        int wtl = view.getHandNum();

        int P1 = leftStock.strikePrice;
        int old = view.getLeftPrice();
        short UNIT1 = leftStock.contractUnit;
        int P2 = rightStock.strikePrice;
        int newPrice = view.getRightPrice();
        short UNIT2 = rightStock.contractUnit;

        // Per-leg multipliers: each contract unit divided by 10 to the power of its decimals
        // through NumberUtils.divide. The profit formulas weight each leg by its own multiplier.
        float y1 = NumberUtils.divide(UNIT1, Math.pow(10, leftStock.decimals), leftStock.decimals);
        float y2 = NumberUtils.divide(UNIT2, Math.pow(10, rightStock.decimals), rightStock.decimals);

        Logger.debug(TAG, " UNIT1:" + UNIT1 +" UNIT2:" + UNIT2);
        Logger.debug(TAG, "P1:" + old+" P2:" + newPrice+" y1:"+y1+" y2:"+y2);

        // Only the left stock's decimals are used to format every price label.
        int decimals = leftStock.decimals;

        int minX = 0;
        int maxX = 0;
        int midX = 0;
        if (UNIT1 != UNIT2) {
            // Units differ, so there are two candidate break-even prices: ykph and maxLevel.
            // The maxLevel formula divides by (y1 - y2).
            chartData.ykph = Math.round((P1 - old) + newPrice * y2 / y1);
            // ykph solves (P1 - x - old)*y1 + newPrice*y2 = 0. maxLevel solves (P1 - x - old)*y1 -
            // (P2 - x - newPrice)*y2 = 0, the same expression syz evaluates below.
            chartData.maxLevel = Math.round(((P1 - old) * y1 - (P2 - newPrice) * y2) / (y1 - y2));
            Logger.debug(TAG, "ykph:" + chartData.ykph + "  ykph2:" + chartData.maxLevel);

            // Each of the five cases sets midX and places one end of the axis by mirroring across
            // midX. P1 is maxX in every case except the one where midX is nearer P1. Example for
            // the final else: P1=3000, old=200, P2=2800, newPrice=100, y1=1 and y2=0.5 give
            // ykph=2850 and maxLevel=2900, so midX=2900, minX=2800 and maxX=3000.
            if (chartData.maxLevel < chartData.ykph && chartData.ykph < P2) {
                midX = chartData.maxLevel;
                minX = midX * 2 - P1;
                maxX = P1;
            }else if (chartData.maxLevel < chartData.ykph && chartData.ykph < P1 && chartData.ykph > P2) {
                minX = chartData.maxLevel;
                midX = Math.round((minX + P1) / 2);
                maxX = P1;
            }else if (chartData.maxLevel > P1 && chartData.ykph > P1) {
                minX = P2;
                midX = Math.round((minX + P1) / 2);
                maxX = P1;
            }else if (chartData.maxLevel > P1) {
                midX = chartData.ykph;
                // The strike farther from midX stays at its end and the other end is placed
                // symmetrically, so midX is the centre of minX..maxX.
                if (Math.abs(midX - P1) > Math.abs(midX - P2)) {
                    minX = midX * 2 - P1;
                    maxX = P1;
                } else {
                    maxX = midX * 2 - P2;
                    minX = P2;
                }
            }else{
                midX = chartData.maxLevel;
                minX = midX * 2 - P1;
                maxX = P1;
            }

        } else {
            // With equal units, y1 and y2 cancel, so the break-even is P1 - old + newPrice.
            // maxLevel is only assigned in the other branch, so later reads after this branch get
            // whatever chartData.clear() left. Example: P1=3000, old=200, newPrice=100 and P2=2800
            // give ykph=2900. That is not below P2 and is equally far from both strikes, so
            // minX=2800, midX=2900 and maxX=3000.
            chartData.ykph = P1 - old + newPrice;
            Logger.debug(TAG, "ykph:" + chartData.ykph);
            if (chartData.ykph < P2) {
                minX = P2;
                // When the break-even falls below P2, the axis simply spans P2..P1 with their
                // midpoint in the middle.
                midX = Math.round((P1 + P2) / 2);
                maxX = P1;
            } else {
                midX = chartData.ykph;
                if (Math.abs(midX - P1) > Math.abs(midX - P2)) {
                    minX = midX * 2 - P1;
                    maxX = P1;
                } else {
                    maxX = midX * 2 - P2;
                    minX = P2;
                }
            }
        }

        // Extends the x range by mirroring across midX. For example, maxX=1000 and midX=900 give
        // maxX=1100. minX mirrors the same way.
        chartData.maxX = maxX * 2 - midX;
        // Continuing the equal-units example, minX=2800 and midX=2900 give chartData.minX=2700,
        // and maxX=3000 gives chartData.maxX=3100.
        chartData.minX = minX * 2 - midX;
        Logger.debug(TAG, "maxX:" + chartData.maxX+" minX:"+chartData.minX);

        // 盈亏利润
        float syzMax = (newPrice * y2 + (P1 - P2 - old) * y1) * wtl;
        float syz = ((P1 - chartData.minX - old) * y1 - (P2 - chartData.minX - newPrice) * y2) * wtl;
        float syzMin = ((P1 - old) * y1 - (P2 - newPrice) * y2) * wtl;
        float syzMin2 = (newPrice * y2 - old * y1) * wtl;
        chartData.maxValue = Math.round(syzMax);
        chartData.minLevel = Math.round(syzMin2);
        int syzMinX = Math.round(syz);
        Logger.debug(TAG, "SyzMax:" + chartData.maxValue+" syzMin:"+chartData.minLevel+" minX--Syz:"+syzMinX);
        // 最大盈亏
        float maxYK = Math.max(Math.max(Math.max(syzMax, syz), syzMin2), syzMin);
        if (maxYK <= 0) {
            chartData.upperLabel = "0.00";
        } else {
            chartData.upperLabel = (new BigDecimal(maxYK).setScale(2, BigDecimal.ROUND_HALF_UP)).toString();
        }
        //最小盈亏
        float minYK = Math.min(Math.min(Math.min(syzMax, syz), syzMin2), syzMin);
        if (minYK >= 0) {
            chartData.lowerLabel = "0.00";
        } else {
            chartData.lowerLabel = (new BigDecimal(minYK).setScale(2, BigDecimal.ROUND_HALF_UP)).toString();
        }
        // 左侧标注盈亏值
        chartData.axisLabels.clear();
        chartData.axisLabels.add("损益值");
        float scale = 10;
        int L;
        // Four layouts, chosen by syzMinX, maxValue and minLevel: minLevel non-negative with
        // syzMinX >= maxValue > 0; the same but with minLevel negative; all three negative; and
        // everything else. The example values (syzMinX=100, maxValue=100, minLevel=-100) take the
        // second.
        if (syzMinX >= chartData.maxValue && chartData.maxValue > 0 && chartData.minLevel >= 0) {
            hasYkph = false;
            Logger.debug(TAG, "----------全为红-------------");

            chartData.axisLabels.add(String.valueOf(syzMinX));
            L = 7;

            // Both operands are ints, so the quotient is truncated before it becomes a float. For
            // example, syzMinX=805 and minLevel=0 give scale=100, then labels 805 and 700 down to
            // 0.
            scale = (Math.abs(syzMinX) + Math.abs(chartData.minLevel)) / 8;
            for (int i = L; i >= 0; i--) {
                chartData.axisLabels.add((new BigDecimal(i * scale)).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }

            // 左侧多边形点
            chartData.rightBoundary.add(new ChartPoint(chartData.minX, syzMinX));
            chartData.rightBoundary.add(new ChartPoint(minX, chartData.maxValue));
            chartData.rightBoundary.add(new ChartPoint(maxX, chartData.minLevel));

            chartData.rightBoundary.add(new ChartPoint(chartData.maxX, chartData.minLevel));
            chartData.rightBoundary.add(new ChartPoint(chartData.maxX, 0));

            chartData.rightBoundary.add(new ChartPoint(chartData.minX, 0));
            chartData.rightBoundary.add(new ChartPoint(chartData.minX, syzMinX));

            // With L=7 this is nine steps, for example 900 for scale 100.
            chartData.tickB = (new BigDecimal( (L + 2) * scale)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        } else if (syzMinX >= chartData.maxValue && chartData.maxValue > 0 && chartData.minLevel < 0) {
            hasYkph = true;
            Logger.debug(TAG, "----------左红右绿-------------");
            // Splits the total span into eight steps. With the example values, scale=25, z=4 and
            // L=4; scale2 and scale3 are both 25, so the labels run from 100 down to -100 in steps
            // of 25.
            scale = NumberUtils.divide(Math.abs(chartData.minLevel) + Math.abs(syzMinX), 8, 1);
            int z = Math.round(Math.abs(chartData.minLevel) / scale);
            // z is clamped to 1..7 so both L and z stay nonzero for the divisions that follow. For
            // example, minLevel=-100 and syzMinX=700 give scale=100, z=1 and L=7.
            if (z == 8) z = 7;
            if (z == 0) z = 1;
            L = 8 - z;
            float scale2 = NumberUtils.divide(syzMinX, L, 1);
            float scale3 = NumberUtils.divide(Math.abs(chartData.minLevel), z, 1);
            // Taking the larger step keeps syzMinX within L steps above zero and |minLevel| within
            // z steps below.
            scale = scale3 >= scale2 ? scale3 : scale2;
            for (int i = L; i >= -z; i--) {
                chartData.axisLabels.add((new BigDecimal(i * scale)).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }

            // 左侧多边形点
            chartData.rightBoundary.add(new ChartPoint(chartData.minX, syzMinX));
            chartData.rightBoundary.add(new ChartPoint(P2, chartData.maxValue));

            chartData.rightBoundary.add(new ChartPoint(chartData.ykph, 0));
            chartData.rightBoundary.add(new ChartPoint(chartData.minX, 0));
            chartData.rightBoundary.add(new ChartPoint(chartData.minX, chartData.maxValue));

            // 右侧多边形点
            chartData.points.add(new ChartPoint(chartData.ykph, 0));
            chartData.points.add(new ChartPoint(chartData.maxX, 0));

            chartData.points.add(new ChartPoint(chartData.maxX, chartData.minLevel));
            chartData.points.add(new ChartPoint(P1, chartData.minLevel));
            chartData.points.add(new ChartPoint(chartData.ykph, 0));

            // tickB sits one tick above the top label.
            chartData.tickB = (new BigDecimal((L + 1) * scale)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        } else if (chartData.maxValue < 0 && chartData.minLevel < 0 && syzMinX < 0) {
            Logger.debug(TAG, "----------全为绿-------------");
            hasYkph = false;
            // Integer division again: minLevel=-800 gives scale=100 and labels 0 down to -700,
            // followed by -800.
            scale = Math.abs(chartData.minLevel) / 8;
            for (int i = 0; i >= -7; i--) {
                chartData.axisLabels.add((new BigDecimal(i * scale)).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
            chartData.axisLabels.add(String.valueOf(chartData.minLevel));

            // 左侧多边形点
            chartData.leftBoundary.add(new ChartPoint(chartData.minX, 0));
            chartData.leftBoundary.add(new ChartPoint(chartData.minX, syzMinX));

            chartData.leftBoundary.add(new ChartPoint(minX, chartData.maxValue));
            chartData.leftBoundary.add(new ChartPoint(maxX, chartData.minLevel));
            chartData.leftBoundary.add(new ChartPoint(chartData.maxX, chartData.minLevel));

            chartData.leftBoundary.add(new ChartPoint(chartData.maxX, 0));
            chartData.leftBoundary.add(new ChartPoint(chartData.minX, 0));

            // In the all-negative case, tickB is a single step rather than a top position.
            chartData.tickB = (new BigDecimal( scale)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        }else {
            hasYkph = true;
            Logger.debug(TAG, "----------分3块-------------");
            // When the left end is positive but the value at P2 is negative, syzMinX and minLevel
            // bound the axis. Otherwise maxValue sets the top and the lower of syzMinX and
            // minLevel sets the bottom.
            if (syzMinX > 0 && chartData.maxValue < 0) {
                scale = NumberUtils.divide(Math.abs(chartData.minLevel) + Math.abs(syzMinX), 8, 1);
                int z = Math.round(Math.abs(chartData.minLevel) / scale);
                if (z == 8) z = 7;
                if (z == 0) z = 1;
                L = 8 - z;
                float scale2 = NumberUtils.divide(Math.abs(syzMinX), L, 1);
                float scale3 = NumberUtils.divide(Math.abs(chartData.minLevel), z, 1);
                scale = scale3 >= scale2 ? scale3 : scale2;

            } else {
                // The more negative of syzMinX and minLevel sets the bottom of the axis.
                int v = syzMinX < chartData.minLevel ? syzMinX : chartData.minLevel;
                scale = NumberUtils.divide(Math.abs(chartData.maxValue) + Math.abs(v), 8, 1);
                int z = Math.round(Math.abs(v) / scale);
                if (z == 8) z = 7;
                if (z == 0) z = 1;
                L = 8 - z;
                float scale2 = NumberUtils.divide(Math.abs(chartData.maxValue), L, 1);
                float scale3 = NumberUtils.divide(Math.abs(v), z, 1);
                scale = scale3 >= scale2 ? scale3 : scale2;
            }
            // z2 recovers the z chosen above, so the labels run L steps above zero and z2 steps
            // below, nine labels in all.
            int z2 = 8 - L;
            for (int i = L; i >= -z2; i--) {
                chartData.axisLabels.add((new BigDecimal(i * scale)).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }

            chartData.tickB = (new BigDecimal((L + 1) * scale)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

            // The profit falls from positive at minX to negative at maxValue, so the left area
            // closes at maxLevel. The right area runs from there to maxX.
            if (chartData.maxValue < 0 && syzMinX > 0) {
                // 左侧多边形点
                chartData.leftBoundary.add(new ChartPoint(chartData.minX, 0));
                chartData.leftBoundary.add(new ChartPoint(chartData.minX, syzMinX));
                chartData.leftBoundary.add(new ChartPoint(chartData.maxLevel, 0));

                chartData.leftBoundary.add(new ChartPoint(chartData.minX, 0));

                // 右侧多边形点
                chartData.rightBoundary.add(new ChartPoint(chartData.maxLevel, 0));

                chartData.rightBoundary.add(new ChartPoint(chartData.maxX, 0));
                chartData.rightBoundary.add(new ChartPoint(chartData.maxX, chartData.minLevel));
                chartData.rightBoundary.add(new ChartPoint(P1, chartData.minLevel));

                chartData.rightBoundary.add(new ChartPoint(chartData.ykph, chartData.maxValue));
                chartData.rightBoundary.add(new ChartPoint(chartData.maxLevel, 0));
            } else {
                // 左侧多边形点
                chartData.leftBoundary.add(new ChartPoint(chartData.minX, syzMinX));
                chartData.leftBoundary.add(new ChartPoint(chartData.maxLevel, 0));
                chartData.leftBoundary.add(new ChartPoint(chartData.minX, 0));
                chartData.leftBoundary.add(new ChartPoint(chartData.minX, syzMinX));

                // 右侧多边形点
                chartData.rightBoundary.add(new ChartPoint(chartData.maxLevel, 0));
                chartData.rightBoundary.add(new ChartPoint(P2, chartData.maxValue));
                chartData.rightBoundary.add(new ChartPoint(chartData.ykph, 0));
                chartData.rightBoundary.add(new ChartPoint(chartData.maxLevel, 0));

                chartData.points.add(new ChartPoint(chartData.ykph, 0));

                chartData.points.add(new ChartPoint(P1, chartData.minLevel));
                chartData.points.add(new ChartPoint(chartData.maxX, chartData.minLevel));
                chartData.points.add(new ChartPoint(chartData.maxX, 0));
                chartData.points.add(new ChartPoint(chartData.ykph, 0));
            }
        }

        // Ten steps, for example 250 for scale 25.
        chartData.tickA = (new BigDecimal( ( scale * 10)  ) ).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

        // 右侧标注价格值
        chartData.bottomLabels.clear();
        // The price labels go from low to high: minX, midX, maxX, then the axis title.
        chartData.bottomLabels.add(NumberUtils.formatPrice(minX, decimals, decimals));
        chartData.bottomLabels.add(NumberUtils.formatPrice(midX, decimals, decimals));
        chartData.bottomLabels.add(NumberUtils.formatPrice(maxX, decimals, decimals));
        chartData.bottomLabels.add("股价");

        // 显示盈亏平衡点
        if (hasYkph) {
            Logger.debug(TAG, "isHasYkph:" + hasYkph);
            // The ykph label needs a price above P2 and a non-negative maxValue.
            if (chartData.ykph > P2) {
                if (chartData.maxValue >= 0) {
                    chartData.ykphLabel = NumberUtils.formatPrice(chartData.ykph, decimals, decimals);
                }
            }
            // Both labels can be set in one call; when hasYkph is false neither is assigned here.
            if (chartData.maxLevel > chartData.minX && chartData.maxLevel < P1) {
                chartData.label = NumberUtils.formatPrice(chartData.maxLevel, decimals, decimals);
            }
            Logger.debug(TAG, "YKPHText:" + chartData.ykphLabel +" YKPHText2:"+chartData.label);
        }

        view.setPolicyData(chartData);
    }
}
