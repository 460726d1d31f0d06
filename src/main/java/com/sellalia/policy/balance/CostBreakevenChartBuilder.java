/*
 * Builds the profit-and-loss chart model for a cost-based order and hands it to the CostOrderView
 * in one pass. buildChart reads the cost text, price, hand count and stock, derives a break-even
 * price ykph, an x range and three sampled profits. It then picks a vertical scale from the signs
 * of two of those samples and fills the axis labels, tick sizes and boundary polygons of one
 * reused ProfitChartModel before calling setOrderData. An exception in the calculation, such as
 * cost text that does not parse as a float, is only logged, and the view gets no new data.
 */
package com.sellalia.policy.balance;

import android.text.TextUtils;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.CostOrderView;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;

import java.math.BigDecimal;

public class CostBreakevenChartBuilder {
    private static final String TAG = "b";
    /**
     * One model instance is reused on every call and handed to the view each time a build
     * succeeds.
     */
    private ProfitChartModel chartData;
    private CostOrderView view;

    public CostBreakevenChartBuilder(CostOrderView costOrderView) {
        this.view = costOrderView;
        this.chartData = new ProfitChartModel();
    }

    public void buildChart() {
        if (TextUtils.isEmpty(this.view.getCbj())) {
            return;
        }
        StockInfo stock = this.view.getStock();
        if (stock == null) {
            return;
        }
        // Clearing comes after the input checks, so an early return above leaves the last chart
        // data in place.
        this.chartData.clear();
        byte decimalNum = stock.decimals;
        try {
            int handNum = this.view.getHandNum();
            // The typed cost is parsed as a float and turned into the same scaled integer form as
            // price and strikePrice, using the stock's decimals. A non-numeric string throws here
            // and ends in the catch below.
            int costPrice = NumberUtils.toIntPrice(Float.parseFloat(this.view.getCbj()), stock.decimals);
            int price = this.view.getPrice();
            int strikePrice = stock.strikePrice;
            Logger.debug(TAG, "CBJ:" + costPrice + " C:" + price);
            // Break-even is cost minus order price in scaled units; for example, cost 2500 and
            // price 200 give ykph 2300.
            this.chartData.ykph = costPrice - price;
            Logger.debug(TAG, "YKPH:" + this.chartData.ykph);
            int midPrice;
            int rightPrice;
            // When break-even lies below the strike, it is the middle tick and the strike is the
            // right tick. Otherwise the middle tick is the strike, the right tick sits 2000 scaled
            // units above it, and ykphLabel is not set here.
            if (this.chartData.ykph < strikePrice) {
                this.chartData.ykphLabel = NumberUtils.formatPrice((float) this.chartData.ykph, (int) decimalNum, (int) decimalNum);
                midPrice = this.chartData.ykph;
                rightPrice = strikePrice;
            } else {
                Logger.debug(TAG, "盈亏平衡点不存在");
                rightPrice = strikePrice + 2000;
                midPrice = strikePrice;
            }
            // leftPrice mirrors rightPrice about midPrice, and minX and maxX add one more
            // mid-to-edge distance on each side. With mid 2300 and right 3000, left is 1600, minX
            // 900 and maxX 3700.
            int leftPrice = midPrice * 2 - rightPrice;
            this.chartData.minX = leftPrice * 2 - midPrice;
            this.chartData.maxX = rightPrice * 2 - midPrice;
            // Casting to long before multiplying by contract unit and hands makes the products use
            // 64-bit arithmetic.
            long hands = handNum;
            // Profit is evaluated at the strike, the lower bound and with no price move; max and
            // min of these three give upperLabel and lowerLabel.
            float strikeValue = NumberUtils.toDecimal((long) (strikePrice + price - costPrice) * stock.contractUnit.shortValue() * hands, stock.decimals, stock.decimals);
            float lowerValue = NumberUtils.toDecimal((long) (this.chartData.minX + price - costPrice) * stock.contractUnit.shortValue() * hands, stock.decimals, stock.decimals);
            float premiumValue = NumberUtils.toDecimal((long) (price - costPrice) * stock.contractUnit.shortValue() * hands, stock.decimals, stock.decimals);
            int profitAtStrike = Math.round(strikeValue);
            int profitAtLower = Math.round(lowerValue);
            float max = Math.max(Math.max(strikeValue, lowerValue), premiumValue);
            // Labels are clamped at zero, so upperLabel never shows a loss and lowerLabel never
            // shows a gain. Otherwise the float is rounded half up (mode 4) to two places through
            // BigDecimal.
            if (max <= 0.0f) {
                this.chartData.upperLabel = "0.00";
            } else {
                this.chartData.upperLabel = new BigDecimal(max).setScale(2, 4).toString();
            }
            float min = Math.min(Math.min(strikeValue, lowerValue), premiumValue);
            if (min >= 0.0f) {
                this.chartData.lowerLabel = "0.00";
            } else {
                this.chartData.lowerLabel = new BigDecimal(min).setScale(2, 4).toString();
            }
            Logger.debug(TAG, "syzK:" + profitAtStrike + " syzMin:" + profitAtLower + " bigLoss:" + this.chartData.lowerLabel);
            this.chartData.axisLabels.add("损益值");
            int steps = 7;
            float spacing;
            // With a loss at the lower bound and a gain at the strike, the eight label intervals
            // are shared in proportion to the two magnitudes. For example, -500 and 300 give total
            // spacing 100, five loss steps and three profit steps. Spacing is the larger per-step
            // value so both extremes fit. Labels run 300, 200 … -500, tickB is (9-5)*100 = 400 and
            // tickA becomes 1000.
            if (profitAtLower < 0 && profitAtStrike > 0) {
                Logger.debug(TAG, "----左下绿 右上红---");
                float totalSpacing = NumberUtils.divide(Math.abs(profitAtStrike) + Math.abs(profitAtLower), 8, 1);
                Logger.debug(TAG, "spacing:" + totalSpacing);
                // Split the eight label steps between the loss and the profit side.
                int lossSteps = Math.round(((float) Math.abs(profitAtLower)) / totalSpacing);
                // A full share of 8 falls back to the default 7 and a share of 0 is raised to 1,
                // so neither side is left with no interval.
                if (lossSteps != 8) {
                    steps = lossSteps;
                }
                if (steps == 0) {
                    steps = 1;
                }
                int profitSteps = 8 - steps;
                float profitSpacing = NumberUtils.divide(profitAtStrike, profitSteps, 1);
                spacing = NumberUtils.divide(Math.abs(profitAtLower), steps, 1);
                if (!(spacing >= profitSpacing)) {
                    spacing = profitSpacing;
                }
                // Counts down from profitSteps to -steps, giving nine numeric labels after the
                // caption.
                for (; profitSteps >= -steps; profitSteps--) {
                    this.chartData.axisLabels.add(new BigDecimal(((float) profitSteps) * spacing).setScale(0, 4).toString());
                }
                this.chartData.tickB = new BigDecimal(((float) (9 - steps)) * spacing).setScale(0, 4).intValue();
                // leftBoundary outlines the loss area left of break-even. rightBoundary outlines
                // the profit area from break-even through the strike to maxX, and each polygon
                // ends where it started on the zero line.
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, 0));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, profitAtLower));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.ykph, 0));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, 0));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.ykph, 0));
                this.chartData.rightBoundary.add(new ChartPoint(strikePrice, profitAtStrike));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.maxX, profitAtStrike));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.maxX, 0));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.ykph, 0));
            } else if (profitAtStrike <= 0 && profitAtLower < 0) {
                Logger.debug(TAG, "----全绿---");
                spacing = NumberUtils.divide(Math.abs(profitAtLower), 8, 1);
                for (int i = 0; i >= -7; i--) {
                    this.chartData.axisLabels.add(new BigDecimal(((float) i) * spacing).setScale(0, 4).toString());
                }
                this.chartData.axisLabels.add(String.valueOf(profitAtLower));
                this.chartData.tickB = new BigDecimal(spacing).setScale(0, 4).intValue();
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, 0));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, profitAtLower));
                this.chartData.leftBoundary.add(new ChartPoint(strikePrice, profitAtStrike));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.maxX, profitAtStrike));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.maxX, 0));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, 0));
            } else {
                // Reached only when the strike profit is at most zero and the lower-bound profit
                // is at least zero, and the method then returns without sending data. Otherwise
                // both are gains: the labels start with the exact strike profit, then 7 down to 0
                // spacings.
                if (profitAtStrike <= 0 || profitAtLower < 0) {
                    Logger.debug(TAG, "策略图不成立");
                    return;
                }
                spacing = NumberUtils.divide(profitAtStrike, 8, 1);
                this.chartData.axisLabels.add(String.valueOf(profitAtStrike));
                for (; steps >= 0; steps--) {
                    this.chartData.axisLabels.add(new BigDecimal(((float) steps) * spacing).setScale(0, 4).toString());
                }
                this.chartData.tickB = new BigDecimal(9.0f * spacing).setScale(0, 4).intValue();
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.minX, 0));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.minX, profitAtLower));
                this.chartData.rightBoundary.add(new ChartPoint(strikePrice, profitAtStrike));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.maxX, profitAtStrike));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.maxX, 0));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.minX, 0));
            }
            // Every branch that reaches this line sets tickA to ten spacings.
            this.chartData.tickA = new BigDecimal(spacing * 10.0f).setScale(0, 4).intValue();
            this.chartData.bottomLabels.clear();
            // Bottom labels are the three tick prices from left to right, followed by a fixed
            // caption.
            this.chartData.bottomLabels.add(NumberUtils.formatPrice((float) leftPrice, (int) decimalNum, (int) decimalNum));
            this.chartData.bottomLabels.add(NumberUtils.formatPrice((float) midPrice, (int) decimalNum, (int) decimalNum));
            this.chartData.bottomLabels.add(NumberUtils.formatPrice((float) rightPrice, (int) decimalNum, (int) decimalNum));
            this.chartData.bottomLabels.add("股价");
            this.view.setOrderData(this.chartData);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }
}
