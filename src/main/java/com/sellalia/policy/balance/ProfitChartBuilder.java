/*
 * Builds the chart for a position whose best result is the price received, and passes it to the
 * PriceOrderView. buildChart sets break-even above or below the strike by orderType and computes
 * rounded profit and loss amounts. It then picks either a scale from those amounts or a fixed
 * five-unit grid. It fills a profit polygon flat at the full price amount and a loss triangle
 * toward the opposite edge of the x range.
 */
package com.sellalia.policy.balance;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PriceOrderView;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;

import java.math.BigDecimal;

public class ProfitChartBuilder {
    private static final String TAG = "a";
    private ProfitChartModel chartData;
    private PriceOrderView view;

    public ProfitChartBuilder(PriceOrderView priceOrderView) {
        this.view = priceOrderView;
        this.chartData = new ProfitChartModel();
    }

    public void buildChart() {
        StockInfo stock = this.view.getStock();
        if (stock == null) {
            return;
        }
        int handNum = this.view.getHandNum();
        int orderType = this.view.getType();
        int strikePrice = stock.strikePrice;
        byte decimalNum = stock.decimals;
        int price = this.view.getPrice();
        int breakEven;
        // orderType 5 breaks even above the strike and its loss side is shown as a fixed
        // lowerLabel. Other types break even below the strike and lowerLabel is (price − strike) ×
        // unit × hands.
        if (orderType == 5) {
            breakEven = strikePrice + price;
            this.chartData.lowerLabel = "无限";
        } else {
            breakEven = strikePrice - price;
            this.chartData.lowerLabel = NumberUtils.formatPrice((long) (price - strikePrice) * stock.contractUnit.shortValue() * handNum, decimalNum, 2);
        }
        // upperLabel is the price received times contract unit times hands, formatted from the
        // scaled integer with decimalNum places into 2 decimals.
        this.chartData.upperLabel = NumberUtils.formatPrice(((long) price) * stock.contractUnit.shortValue() * ((long) handNum), decimalNum, 2);
        this.chartData.ykph = breakEven;
        this.chartData.axisLabels.clear();
        this.chartData.axisLabels.add("损益值");
        // Prices are scaled integers; dividing by 10^decimalNum gives the real value.
        double unit = (double) this.view.getStock().contractUnit.shortValue();
        double hands = (double) handNum;
        // profitValue is the full price amount and lossValue is twice it, negated, both rounded to
        // whole units.
        int profitValue = (int) Math.round((((double) price) / Math.pow(10.0d, (double) decimalNum)) * unit * hands);
        int lossValue = (int) Math.round((((double) (price * -2)) / Math.pow(10.0d, (double) decimalNum)) * unit * hands);
        int leftPrice;
        int rightPrice;
        // With 40 or more combined, three intervals above zero and five below are tried, and the
        // wider spacing wins. For example, 10000 and -20000 give 3333.3 and 4000, labels 12000
        // down to -16000 then -20000, tickB 16000 and tickA 40000.
        if (Math.abs(profitValue) + Math.abs(lossValue) >= 40) {
            this.chartData.maxX = breakEven + (price * 2);
            this.chartData.minX = breakEven - (price * 2);
            leftPrice = breakEven - price;
            rightPrice = price + breakEven;
            float profitSpacing = NumberUtils.divide(profitValue, 3, 1);
            float lossSpacing = NumberUtils.divide(Math.abs(lossValue), 5, 1);
            Logger.debug(TAG, "spacing1:" + profitSpacing + " spacing2:" + lossSpacing);
            if (profitSpacing >= lossSpacing) {
                this.chartData.tickB = new BigDecimal(4.0f * profitSpacing).setScale(0, 4).intValue();
                this.chartData.tickA = new BigDecimal(10.0f * profitSpacing).setScale(0, 4).intValue();
                this.chartData.axisLabels.add(String.valueOf(profitValue));
                for (int i = 3; i >= -5; i--) {
                    this.chartData.axisLabels.add(new BigDecimal(profitSpacing * ((float) i)).setScale(0, 4).toString());
                }
                this.chartData.axisLabels.add("");
            } else {
                this.chartData.tickB = new BigDecimal(4.0f * lossSpacing).setScale(0, 4).intValue();
                this.chartData.tickA = new BigDecimal(10.0f * lossSpacing).setScale(0, 4).intValue();
                for (int i = 3; i > -5; i--) {
                    this.chartData.axisLabels.add(new BigDecimal(((float) i) * lossSpacing).setScale(0, 4).toString());
                }
                this.chartData.axisLabels.add(String.valueOf(lossValue));
                this.chartData.axisLabels.add("");
            }
        } else {
            // Small amounts use a five-unit grid in which lossValue is replaced by (steps − 9) × 5
            // and sets the x range. For example, a loss of 10 gives steps 2, tickB 15, lossValue
            // -35 and x range breakEven ± 35. Bottom ticks land at breakEven ± 17 after integer
            // halving, and labels run 10 down to -30.
            int steps = NumberUtils.divide(Math.abs(lossValue), 5);
            Logger.debug(TAG, "form:" + steps);
            this.chartData.tickB = (steps + 1) * 5;
            this.chartData.tickA = 50;
            lossValue = (steps - 9) * 5;
            this.chartData.minX = breakEven + lossValue;
            this.chartData.maxX = breakEven + Math.abs(lossValue);
            leftPrice = breakEven - (Math.abs(lossValue) / 2);
            rightPrice = breakEven + (Math.abs(lossValue) / 2);
            for (int i = steps; i >= steps - 8; i--) {
                this.chartData.axisLabels.add(String.valueOf(5 * i));
            }
            this.chartData.axisLabels.add("");
        }
        int profitEdge;
        int lossEdge;
        // orderType 4 draws the profit region at the right edge, and every other type draws it at
        // the left.
        if (orderType == 4) {
            profitEdge = this.chartData.maxX;
            lossEdge = this.chartData.minX;
        } else {
            profitEdge = this.chartData.minX;
            lossEdge = this.chartData.maxX;
        }
        // leftBoundary stays flat at maxProfitValue from profitEdge to the strike and falls to
        // zero at break-even. rightBoundary is the loss triangle from break-even to lossEdge at
        // lossValue.
        int maxProfitValue = NumberUtils.divide(((long) price) * stock.contractUnit.shortValue() * ((long) handNum), Math.pow(10.0d, (double) stock.decimals));
        this.chartData.leftBoundary.clear();
        this.chartData.leftBoundary.add(new ChartPoint(profitEdge, 0));
        this.chartData.leftBoundary.add(new ChartPoint(profitEdge, maxProfitValue));
        this.chartData.leftBoundary.add(new ChartPoint(strikePrice, maxProfitValue));
        this.chartData.leftBoundary.add(new ChartPoint(breakEven, 0));
        this.chartData.leftBoundary.add(new ChartPoint(profitEdge, 0));
        this.chartData.rightBoundary.clear();
        this.chartData.rightBoundary.add(new ChartPoint(breakEven, 0));
        this.chartData.rightBoundary.add(new ChartPoint(lossEdge, 0));
        this.chartData.rightBoundary.add(new ChartPoint(lossEdge, lossValue));
        this.chartData.rightBoundary.add(new ChartPoint(breakEven, 0));
        this.chartData.ykphLabel = NumberUtils.formatPrice((float) breakEven, (int) decimalNum, (int) decimalNum);
        this.chartData.bottomLabels.clear();
        this.chartData.bottomLabels.add(NumberUtils.formatPrice((float) leftPrice, (int) decimalNum, (int) decimalNum));
        this.chartData.bottomLabels.add(this.chartData.ykphLabel);
        this.chartData.bottomLabels.add(NumberUtils.formatPrice((float) rightPrice, (int) decimalNum, (int) decimalNum));
        this.chartData.bottomLabels.add("股价");
        this.view.setOrderData(this.chartData);
    }
}
