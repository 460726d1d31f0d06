/*
 * Builds the chart model for a cost-based order whose profit keeps rising above break-even, and
 * sends it to the CostOrderView. buildChart clears the shared ProfitChartModel first, derives
 * break-even as cost plus price, and sets an x range around the strike and break-even. It then
 * samples profit at the strike and at maxX and fills the labels, ticks and polygons from the signs
 * of those two samples. Parse or arithmetic exceptions are caught and logged, and the view then
 * gets no new data.
 */
package com.sellalia.policy.balance;

import android.text.TextUtils;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.CostOrderView;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;

import java.math.BigDecimal;

public class CostUnlimitedChartBuilder {
    private static final String TAG = "c";
    private ProfitChartModel chartData;
    private CostOrderView view;

    public CostUnlimitedChartBuilder(CostOrderView view) {
        this.view = view;
        this.chartData = new ProfitChartModel();
    }

    public void buildChart() {
        // Clearing before the input checks means missing cost text or stock leaves an empty model,
        // but setOrderData is not called.
        this.chartData.clear();
        if (TextUtils.isEmpty(this.view.getCbj())) {
            return;
        }
        StockInfo stock = this.view.getStock();
        if (stock == null) {
            return;
        }
        byte decimalNum = stock.decimals;
        try {
            int handNum = this.view.getHandNum();
            int costPrice = NumberUtils.toIntPrice(Float.parseFloat(this.view.getCbj()), stock.decimals);
            int price = this.view.getPrice();
            int strikePrice = stock.strikePrice;
            Logger.debug(TAG, "CBJ:" + costPrice + " P:" + price);
            // Break-even is cost plus price in scaled units; for example, cost 200 and price 100
            // give ykph 300 above the cost.
            this.chartData.ykph = costPrice + price;
            // rightPrice is break-even mirrored past the strike; minX and maxX extend
            // that distance once more on each side.
            int rightPrice = (this.chartData.ykph * 2) - strikePrice;
            // With strike 3000 and ykph 3300, rightPrice is 3600, minX 2700 and maxX 3900.
            this.chartData.minX = (strikePrice * 2) - this.chartData.ykph;
            this.chartData.maxX = (rightPrice * 2) - this.chartData.ykph;
            // strikeDiff equals strike minus ykph, the per-unit result when the price ends at the
            // strike: -300 in the example. It is also the base of lowerLabel.
            int strikeDiff = strikePrice - costPrice - price;
            long hands = handNum;
            // Products are widened to long, then NumberUtils.divide by 10^decimals turns them into
            // whole display amounts. profitAtUpper uses maxX - ykph, which is 600 in the example.
            int profitAtStrike = NumberUtils.divide((long) strikeDiff * stock.contractUnit.shortValue() * hands, Math.pow(10.0d, (double) stock.decimals));
            int profitAtUpper = NumberUtils.divide((long) (this.chartData.maxX - costPrice - price) * stock.contractUnit.shortValue() * hands, Math.pow(10.0d, (double) stock.decimals));
            // The profit side has no cap, so upperLabel is a fixed string. lowerLabel is the
            // strike-price loss formatted to two decimals.
            this.chartData.upperLabel = "无限";
            this.chartData.lowerLabel = NumberUtils.formatPrice((float) (strikeDiff * stock.contractUnit.shortValue() * handNum), stock.decimals, 2);
            Logger.debug(TAG, "syzK:" + profitAtStrike + " syzMax:" + profitAtUpper);
            this.chartData.axisLabels.add("损益值");
            int steps = 7;
            float spacing;
            // With a loss at the strike and a gain at maxX, the eight intervals are shared in
            // proportion. For example, -300 and 600 give total 112.5, lossSteps round(2.67) = 3
            // and profitSteps 5. Spacing is max(100, 120) = 120, labels run 600 down to -360, and
            // tickB is 6*120 = 720.
            if (profitAtStrike < 0 && profitAtUpper > 0) {
                Logger.debug(TAG, "----左下绿 右上红---");
                float totalSpacing = NumberUtils.divide(Math.abs(profitAtStrike) + Math.abs(profitAtUpper), 8, 1);
                Logger.debug(TAG, "spacing:" + totalSpacing);
                // Split the eight label steps between the loss and the profit side.
                int lossSteps = Math.round(((float) Math.abs(profitAtStrike)) / totalSpacing);
                if (lossSteps != 8) {
                    steps = lossSteps;
                }
                if (steps == 0) {
                    steps = 1;
                }
                int profitSteps = 8 - steps;
                float profitSpacing = NumberUtils.divide(profitAtUpper, profitSteps, 1);
                spacing = NumberUtils.divide(Math.abs(profitAtStrike), steps, 1);
                if (!(spacing >= profitSpacing)) {
                    spacing = profitSpacing;
                }
                for (; profitSteps >= -steps; profitSteps--) {
                    this.chartData.axisLabels.add(new BigDecimal(((float) profitSteps) * spacing).setScale(0, 4).toString());
                }
                this.chartData.tickB = new BigDecimal(((float) (9 - steps)) * spacing).setScale(0, 4).intValue();
                // leftBoundary traces the loss region from minX through the strike up to ykph.
                // rightBoundary traces the rising profit from ykph to maxX, and both start and end
                // on the zero line.
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, 0));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, profitAtStrike));
                this.chartData.leftBoundary.add(new ChartPoint(strikePrice, profitAtStrike));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.ykph, 0));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, 0));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.ykph, 0));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.maxX, profitAtUpper));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.maxX, 0));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.ykph, 0));
            } else if (profitAtStrike < 0 && profitAtUpper <= 0) {
                spacing = NumberUtils.divide(Math.abs(profitAtStrike), 8, 1);
                for (int i = 0; i >= -7; i--) {
                    this.chartData.axisLabels.add(new BigDecimal(((float) i) * spacing).setScale(0, 4).toString());
                }
                this.chartData.axisLabels.add(String.valueOf(profitAtStrike));
                this.chartData.tickB = new BigDecimal(spacing).setScale(0, 4).intValue();
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, 0));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, profitAtStrike));
                this.chartData.leftBoundary.add(new ChartPoint(strikePrice, profitAtStrike));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.maxX, profitAtUpper));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.maxX, 0));
                this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, 0));
            } else {
                // Returns without updating the view exactly when the strike profit is at least
                // zero and the maxX profit is at most zero. The remaining all-gain case labels the
                // exact maxX profit, then 7 down to 0 spacings.
                if (profitAtStrike < 0 || profitAtUpper <= 0) {
                    Logger.debug(TAG, "策略图不成立");
                    return;
                }
                spacing = NumberUtils.divide(profitAtUpper, 8, 1);
                this.chartData.axisLabels.add(String.valueOf(profitAtUpper));
                for (; steps >= 0; steps--) {
                    this.chartData.axisLabels.add(new BigDecimal(((float) steps) * spacing).setScale(0, 4).toString());
                }
                this.chartData.tickB = new BigDecimal(9.0f * spacing).setScale(0, 4).intValue();
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.minX, 0));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.minX, profitAtStrike));
                this.chartData.rightBoundary.add(new ChartPoint(strikePrice, profitAtStrike));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.maxX, profitAtUpper));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.maxX, 0));
                this.chartData.rightBoundary.add(new ChartPoint(this.chartData.minX, 0));
            }
            this.chartData.tickA = new BigDecimal(spacing * 10.0f).setScale(0, 4).intValue();
            // The bottom labels put strike, break-even and rightPrice at the three ticks, followed
            // by a caption.
            this.chartData.ykphLabel = NumberUtils.formatPrice((float) this.chartData.ykph, (int) decimalNum, (int) decimalNum);
            this.chartData.bottomLabels.clear();
            this.chartData.bottomLabels.add(NumberUtils.formatPrice((float) strikePrice, (int) decimalNum, (int) decimalNum));
            this.chartData.bottomLabels.add(this.chartData.ykphLabel);
            this.chartData.bottomLabels.add(NumberUtils.formatPrice((float) rightPrice, (int) decimalNum, (int) decimalNum));
            this.chartData.bottomLabels.add("股价");
            this.view.setOrderData(this.chartData);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }
}
