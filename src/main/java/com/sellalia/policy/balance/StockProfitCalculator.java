/*
 * Builds chart data for a two-leg stock option position whose payoff crosses zero at two
 * break-even prices around the strikes. calculate() clears the shared chartData and derives both
 * break-even points from strikes, premiums and contract units. It widens them into an X range and
 * turns the payoffs at the range edge and between the strikes into maximum and minimum values.
 * Those values split the Y axis into eight steps with tick lines beyond them. Type 6 versus any
 * other type decides which extreme is unbounded and whether the edges show profit or loss.
 */
package com.sellalia.policy.balance;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PolicyDisplay;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;

import java.math.BigDecimal;

/**
 * desc   : 计算股票期权的盈亏图
 */

public class StockProfitCalculator {
    /**
     * Log tag used by every Logger.debug call in this class.
     */
    private static final String TAG = "k";

    private PolicyDisplay view;
    private ResettableChartData chartData;

    public StockProfitCalculator(PolicyDisplay view) {
        this.view = view;
        chartData = new ResettableChartData();
    }

    public void calculate(){
        StockInfo myStockInfo1 = this.view.getLeftStock();
        StockInfo myStockInfo2 = this.view.getRightStock();
        if (myStockInfo1 == null || myStockInfo2 == null) {
            return;
        }
        // Needed before any adds: the type 6 branch with a non-negative minimum appends to
        // leftBoundary without clearing it first.
        this.chartData.clear();
        int type = this.view.getType();//组合策略参数
        int K1 = myStockInfo1.strikePrice;//对应一列合约行权价
        int K2 = myStockInfo2.strikePrice;
        int C = this.view.getLeftPrice();//对应一列合约最新价
        int P = this.view.getRightPrice();
        Logger.debug(TAG, "认购--->K:" + K1 + " C:" + C + " P:" + P);
        Logger.debug(TAG, "认沽--->K:" + K2 + " C:" + C + " P:" + P);
        final byte decimals1 = myStockInfo1.decimals;
        final byte decimals2 = myStockInfo2.decimals;
        // Hand count; it multiplies every money figure below together with each contract's unit.
        final int mh = this.view.getHandNum();

        //计算盈亏平衡点
        int ykph = K2 - P - NumberUtils.divide(C * myStockInfo1.contractUnit, myStockInfo2.contractUnit);

        int ykph2;
        int lowPrice = 0;
        int highPrice = 0;
        // The lower break-even counts only when it lies strictly below the smaller strike, e.g.
        // K2=25000, P=300, C=500 with equal units gives 24200 < 25000. Otherwise it is zeroed and
        // the X range falls back to the two strikes.
        if (ykph > Math.min(K1, K2)) {
            Logger.debug(TAG, "盈亏平衡点1 不成立");
            lowPrice = Math.min(K1, K2);
            highPrice = Math.max(K1, K2);
            ykph = 0;
        }

        // Upper break-even, valid only above the larger strike: K1=25000, C=500, P=300 gives
        // 25800. The other contract's premium is converted by the ratio of contract units.
        ykph2 = K1 + C + NumberUtils.divide(P * myStockInfo2.contractUnit, myStockInfo1.contractUnit);
        if (ykph2 < Math.max(K1, K2)) {
            Logger.debug(TAG, "盈亏平衡点2不成立");
            lowPrice = Math.min(K1, K2);
            highPrice = Math.max(K1, K2);
            ykph2 = 0;
        }

        // When both points hold, they replace the strike range: 24200 and 25800 give
        // lowPrice=24200, highPrice=25800 and midPrice=25000.
        if (ykph == 0 || ykph2 == 0) {
            Logger.debug(TAG, "无效");
        } else {
            lowPrice = Math.min(ykph, ykph2);
            highPrice = Math.max(ykph, ykph2);
        }

        final int midPrice = (lowPrice + highPrice) / 2;
        // If one point was zeroed, min or max picks that 0. The label for a zero value is then not
        // written.
        this.chartData.ykph = Math.min(ykph, ykph2);
        this.chartData.maxLevel = Math.max(ykph, ykph2);
        Logger.debug(TAG, "ykph:" + this.chartData.ykph + " ykph2:" + this.chartData.maxLevel);
        if (this.chartData.ykph != 0) {
            this.chartData.ykphLabel = NumberUtils.formatPrice(this.chartData.ykph, decimals2, decimals2);
        }
        if (this.chartData.maxLevel != 0) {
            this.chartData.label = NumberUtils.formatPrice(this.chartData.maxLevel, decimals2, decimals2);
        }

        // Extends the range by half its width on each side; e.g. lowPrice=100, highPrice=140 gives
        // midPrice=120, minX=80, maxX=160.
        this.chartData.maxX = highPrice + (highPrice - midPrice);
        this.chartData.minX = lowPrice - (midPrice - lowPrice);
        Logger.debug(TAG, "maxX:" + this.chartData.maxX + " minX:" + this.chartData.minX);
        String lowerLevelStr = "";
        String lowerLevelStr2 = "";
        String upperLevelStr = "";
        String upperLevelStr2 = "";
        // Type 6: the call payoff at maxX minus the put premium forms the edge pair (the ...2
        // strings). The payoff between the strikes forms the plain pair. With K1=K2=25000, C=500,
        // P=300 and maxX=26600, the edge pair comes from 1100 and -300 and the middle pair from
        // -500 and -300, each times unit and hands. The upside is shown as unbounded.
        if (type == 6) {
            final int v1 = this.chartData.maxX - K1 - C;//当股价上升至最大坐标X 认购
            upperLevelStr2 = NumberUtils.formatPrice((long) v1 * myStockInfo1.contractUnit * mh, myStockInfo1.decimals, myStockInfo1.decimals);
            lowerLevelStr2 = NumberUtils.formatPrice((long) -P * myStockInfo2.contractUnit * mh, myStockInfo2.decimals, myStockInfo2.decimals);
            if (K1 < K2) {
                final int min = K2 - K1 - P;
                upperLevelStr = NumberUtils.formatPrice((long) min * myStockInfo2.contractUnit * mh, myStockInfo2.decimals, myStockInfo2.decimals);
                lowerLevelStr = NumberUtils.formatPrice((long) -C * myStockInfo1.contractUnit * mh, myStockInfo1.decimals, myStockInfo1.decimals);
            } else {
                upperLevelStr = NumberUtils.formatPrice((long) -C * myStockInfo1.contractUnit * mh, myStockInfo1.decimals, myStockInfo1.decimals);
                lowerLevelStr = NumberUtils.formatPrice((long) -P * myStockInfo2.contractUnit * mh, myStockInfo2.decimals, myStockInfo2.decimals);
            }

            this.chartData.upperLabel = "无限";
            this.chartData.lowerLabel = NumberUtils.add(upperLevelStr, lowerLevelStr, 2);
        } else {
            // Other types invert the signs: the edge pair is the loss at maxX and the middle pair
            // is the premiums kept between the strikes. Here upperLevelStr2/lowerLevelStr2 give
            // the finite upper label and the downside is unbounded.
            final int v1 = K1 + C - this.chartData.maxX;//当股价上升至最大坐标 认购
            upperLevelStr = NumberUtils.formatPrice((long) v1 * myStockInfo1.contractUnit * mh, myStockInfo1.decimals, myStockInfo1.decimals);
            lowerLevelStr = NumberUtils.formatPrice((long) P * myStockInfo2.contractUnit * mh, myStockInfo2.decimals, myStockInfo2.decimals);
            if (K1 >= K2) {
                upperLevelStr2 = NumberUtils.formatPrice((long) C * myStockInfo1.contractUnit * mh, myStockInfo1.decimals, myStockInfo1.decimals);
                lowerLevelStr2 = NumberUtils.formatPrice((long) P * myStockInfo2.contractUnit * mh, myStockInfo2.decimals, myStockInfo2.decimals);
            } else {
                final int v3 = K1 - K2 + C;
                upperLevelStr2 = NumberUtils.formatPrice((long) v3 * myStockInfo1.contractUnit * mh, myStockInfo1.decimals, myStockInfo1.decimals);
                lowerLevelStr2 = NumberUtils.formatPrice((long) P * myStockInfo2.contractUnit * mh, myStockInfo2.decimals, myStockInfo2.decimals);
            }
            this.chartData.upperLabel = NumberUtils.add(upperLevelStr2, lowerLevelStr2, 2);
            this.chartData.lowerLabel = "无限";
        }

        // For type 6, maxValue is the edge profit and minValue the middle payoff; for other types,
        // maxValue is the middle profit and minValue the edge loss.
        final int maxValue = NumberUtils.addToInt(upperLevelStr2, lowerLevelStr2);

        final int minValue = NumberUtils.addToInt(upperLevelStr, lowerLevelStr);

        Logger.debug(TAG, "最大损益值:" + maxValue + " 最小损益值:" + minValue);

        this.chartData.bottomLabels.clear();
        this.chartData.bottomLabels.add(NumberUtils.formatPrice(lowPrice, decimals2, decimals2));
        this.chartData.bottomLabels.add(NumberUtils.formatPrice(midPrice, decimals1, decimals1));
        this.chartData.bottomLabels.add(NumberUtils.formatPrice(highPrice, decimals1, decimals1));
        this.chartData.bottomLabels.add("股价");

        this.chartData.axisLabels.clear();
        this.chartData.axisLabels.add("损益值");
        String axisText;
        int tickBPos = 0;
        int tickAPos = 0;
        // Type 6 with a non-negative minimum means the payoff never goes below zero. The axis then
        // runs from maxValue down to 0 in eighths: maxValue=800 gives 800, 700, ... 0, tickB=900,
        // tickA=1000. The single closed outline goes across the bottom and up both edges, then
        // dips to minValue between highPrice and lowPrice.
        if (type == 6) {
            if (minValue >= 0) {
                this.chartData.lowerLabel = "0.00";
                this.chartData.axisLabels.add(String.valueOf(maxValue));
                final float value2 = NumberUtils.divide(maxValue, 8, 1);
                for (int i = 7; i >= 0; i--) {
                    float axisVal = value2 * i;
                    axisText = new BigDecimal(axisVal).setScale(0, BigDecimal.ROUND_HALF_UP).toString();
                    this.chartData.axisLabels.add(axisText);
                }
                this.chartData.tickB = new BigDecimal(value2 * 9).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                this.chartData.tickA = new BigDecimal(value2 * 10f).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, maxValue));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, 0));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.maxX, 0));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.maxX, maxValue));

                this.chartData.leftBoundary.add(new ChartPoint(highPrice, minValue));
                this.chartData.leftBoundary.add(new ChartPoint(lowPrice, minValue));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, maxValue));

                // Early exit: on this path chartData.maxValue, minLevel, rightBoundary and points
                // are not written.
                view.setPolicyData(this.chartData);
                return;
            } else {
                // Splits the combined range into eight steps and counts whole steps below zero.
                // Both halves then use the larger step so each end fits; vall stays 0 if its
                // division throws. With maxValue=800 and minValue=-800: step 200, index 4, labels
                // 800 down to -800, tickB=1000, tickA=2000.
                int sum = Math.abs(maxValue) + Math.abs(minValue);
                final float val1 = NumberUtils.divide(sum, 8, 1);
                int index = NumberUtils.divide(Math.abs(minValue), val1);
                float vall = 0;
                try {
                    vall = NumberUtils.divide(maxValue, 8 - index, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                float val2 = val1;
                if(index > 0) {
                    val2 = NumberUtils.divide(Math.abs(minValue), index, 1);
                    if(val2 < vall) {//取大值
                        val2 = vall;
                    }
                }

                for (int i = 8 - index; i >= -index; i--) {
                    float axisVal = val2 * i;
                    axisText = new BigDecimal(axisVal).setScale(0, BigDecimal.ROUND_HALF_UP).toString();
                    this.chartData.axisLabels.add(axisText);
                }
                tickBPos = new BigDecimal(val2 * (9 - index)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                tickAPos = new BigDecimal(val2 * 10f).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            }

        } else {
            // A wholly negative payoff gets labels 0 to -8 steps: minValue=-800 gives 0, -100 ...
            // -800, tickB=100, tickA=1000.
            if (maxValue < 0) {
                int sum2 = Math.abs(minValue);
                final float val1 = NumberUtils.divide(sum2, 8, 1);
                for (int i = 0; i >= -8; i--) {
                    float axisVal = val1 * i;
                    axisText = new BigDecimal(axisVal).setScale(0, BigDecimal.ROUND_HALF_UP).toString();
                    this.chartData.axisLabels.add(axisText);
                }
                tickBPos = new BigDecimal(val1 * 1).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                tickAPos = new BigDecimal(val1 * 10).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            } else {
                // The index counts whole steps above zero, and the larger of the two half-steps
                // keeps both extremes on the scale. With 800 and -800 the labels run 800 to -800
                // in steps of 200, and tickA=2000.
                int sum2 = Math.abs(maxValue) + Math.abs(minValue);
                final float val1 = NumberUtils.divide(sum2, 8, 1);
                int index = NumberUtils.divide(Math.abs(maxValue), val1);
                final float val2 = NumberUtils.divide(Math.abs(minValue), 8 - index, 1);
                final float val3 = NumberUtils.divide(Math.abs(maxValue), index, 1);
                final float val4 = val3 >= val2 ? val3 : val2;
                for (int i = index; i >= index - 8; i--) {
                    float axisVal = val4 * i;
                    axisText = new BigDecimal(axisVal).setScale(0, BigDecimal.ROUND_HALF_UP).toString();
                    this.chartData.axisLabels.add(axisText);
                }
                tickBPos = new BigDecimal(val4 * (index + 1)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();//求B线，最小值取1
                tickAPos = new BigDecimal(val4 * 10).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            }

        }

        this.chartData.tickB = tickBPos;
        this.chartData.tickA = tickAPos;

        // Edge triangles use the extreme reached toward minX/maxX, and the middle path uses the
        // extreme between the strikes; type 6 swaps which stored value plays each role.
        int edgeValue = type == 6 ? maxValue : minValue;
        int middleValue = type == 6 ? minValue : maxValue;
        this.chartData.maxValue = maxValue;
        this.chartData.minLevel = minValue;

        // Closed triangles from each X edge to the local break-even at zero: left uses ykph, right
        // uses ykph2.
        this.chartData.leftBoundary.clear();
        this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, edgeValue));
        this.chartData.leftBoundary.add(new ChartPoint(ykph, 0));
        this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, 0));
        this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, edgeValue));

        this.chartData.rightBoundary.clear();
        this.chartData.rightBoundary.add(new ChartPoint(this.chartData.maxX, edgeValue));
        this.chartData.rightBoundary.add(new ChartPoint(ykph2, 0));
        this.chartData.rightBoundary.add(new ChartPoint(this.chartData.maxX, 0));
        this.chartData.rightBoundary.add(new ChartPoint(this.chartData.maxX, edgeValue));

        // Closed path along zero at ykph, to middleValue at each strike in ascending order, back
        // to zero at ykph2 and to ykph. K1=K2=25000 gives (24200,0), (25000,mid), (25800,0),
        // (24200,0).
        this.chartData.points.clear();
        this.chartData.points.add(new ChartPoint(ykph, 0));
        if (K1 > K2) {
            this.chartData.points.add(new ChartPoint(K2, middleValue));
            this.chartData.points.add(new ChartPoint(K1, middleValue));
        } else if (K1 < K2) {
            this.chartData.points.add(new ChartPoint(K1, middleValue));
            this.chartData.points.add(new ChartPoint(K2, middleValue));
        } else {
            this.chartData.points.add(new ChartPoint(midPrice, middleValue));
        }
        this.chartData.points.add(new ChartPoint(ykph2, 0));
        this.chartData.points.add(new ChartPoint(ykph, 0));

        view.setPolicyData(this.chartData);
    }
}
