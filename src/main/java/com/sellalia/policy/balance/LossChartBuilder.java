/*
 * Builds the profit-and-loss chart for a position whose largest loss is the order price, and
 * passes it to the PriceOrderView. buildChart sets break-even above or below the strike by type.
 * It then chooses a scale from the real profit and loss amounts, or a fixed five-unit grid when
 * they are small. Type also decides which edge of the x range holds the profit triangle, and the
 * flat loss runs from the other edge to the strike.
 */
package com.sellalia.policy.balance;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PriceOrderView;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;

import java.math.BigDecimal;

public class LossChartBuilder {
    private static final String TAG = "e";
    private ProfitChartModel chartData;
    private PriceOrderView view;

    public LossChartBuilder(PriceOrderView priceOrderView) {
        this.view = priceOrderView;
        this.chartData = new ProfitChartModel();
    }

    public void buildChart() {
        int leftPrice;
        int rightPrice;
        int profitEdge;
        int lossEdge;
        StockInfo stockInfo = this.view.getStock();
        if (stockInfo == null) {
            return;
        }
        int type = this.view.getType();
        int handNum = this.view.getHandNum();
        // Zero hands is treated as one, so the amounts and scale below are not all zero.
        if (handNum == 0) {
            handNum = 1;
        }
        int strikePrice = stockInfo.strikePrice;
        byte decimalNum = stockInfo.decimals;
        int price = this.view.getPrice();
        Logger.debug(TAG, "handNum:" + handNum + " price:" + price);
        // Type 2 breaks even above the strike with unbounded profit; otherwise upperLabel is
        // break-even times unit times hands.
        if (type == 2) {
            this.chartData.ykph = strikePrice + price;
            this.chartData.upperLabel = "无限";
        } else {
            this.chartData.ykph = strikePrice - price;
            this.chartData.upperLabel = NumberUtils.formatPrice((long) this.chartData.ykph * stockInfo.contractUnit.shortValue() * handNum, decimalNum, 2);
        }
        // lowerLabel is the whole price, negated, times contract unit and hands.
        this.chartData.lowerLabel = NumberUtils.formatPrice(((long) (-price)) * stockInfo.contractUnit.shortValue() * ((long) handNum), decimalNum, 2);
        this.chartData.axisLabels.clear();
        this.chartData.axisLabels.add("损益值");
        // profitValue is twice the price amount and lossValue is the negated price amount, both
        // scaled down by 10^decimals through NumberUtils.divide.
        int profitValue = NumberUtils.divide((long) price * 2 * stockInfo.contractUnit.shortValue() * handNum, Math.pow(10.0d, (double) decimalNum));
        int lossValue = NumberUtils.divide(((long) (-price)) * stockInfo.contractUnit.shortValue() * ((long) handNum), Math.pow(10.0d, (double) decimalNum));
        // A combined magnitude of 40 or more uses the real amounts, with x spanning ykph ± 2·price
        // and bottom ticks at ykph ± price. Five intervals above zero and three below are tried,
        // and the wider spacing wins. For example, 20000 and -10000 give spacings 4000 and 3333.3,
        // labels 20000, 16000 … -12000, tickB 24000 and tickA 40000.
        if (Math.abs(profitValue) + Math.abs(lossValue) >= 40) {
            this.chartData.maxX = this.chartData.ykph + (price * 2);
            this.chartData.minX = this.chartData.ykph - (price * 2);
            leftPrice = this.chartData.ykph - price;
            rightPrice = this.chartData.ykph + price;
            float profitSpacing = NumberUtils.divide(profitValue, 5, 1);
            float lossSpacing = NumberUtils.divide(Math.abs(lossValue), 3, 1);
            Logger.debug(TAG, "spacing1:" + profitSpacing + " spacing2:" + lossSpacing);
            if (profitSpacing >= lossSpacing) {
                this.chartData.tickB = new BigDecimal(6.0f * profitSpacing).setScale(0, 4).intValue();
                this.chartData.tickA = new BigDecimal(10.0f * profitSpacing).setScale(0, 4).intValue();
                this.chartData.axisLabels.add(String.valueOf(profitValue));
                for (int i = 4; i >= -3; i--) {
                    this.chartData.axisLabels.add(new BigDecimal(((float) i) * profitSpacing).setScale(0, 4).toString());
                }
                this.chartData.axisLabels.add("");
            } else {
                this.chartData.tickB = new BigDecimal(6.0f * lossSpacing).setScale(0, 4).intValue();
                this.chartData.tickA = new BigDecimal(10.0f * lossSpacing).setScale(0, 4).intValue();
                for (int i = 5; i > -3; i--) {
                    this.chartData.axisLabels.add(new BigDecimal(((float) i) * lossSpacing).setScale(0, 4).toString());
                }
                this.chartData.axisLabels.add(String.valueOf(lossValue));
                this.chartData.axisLabels.add("");
            }
        } else {
            // Small amounts use a fixed five-unit grid in which tickB, x range and profitValue all
            // follow from the loss measured in fives. For example, a loss of 10 gives steps 2,
            // tickB 35, x range ykph ± 30, profitValue 30, bottom ticks ykph ± 15 and labels 30
            // down to -10.
            int steps = NumberUtils.divide(Math.abs(lossValue), 5);
            Logger.debug(TAG, "form:" + steps);
            this.chartData.tickB = (9 - steps) * 5;
            this.chartData.tickA = 50;
            this.chartData.maxX = (this.chartData.ykph + this.chartData.tickB) - 5;
            this.chartData.minX = (this.chartData.ykph - this.chartData.tickB) + 5;
            profitValue = this.chartData.tickB - 5;
            leftPrice = this.chartData.ykph - ((this.chartData.tickB - 5) / 2);
            rightPrice = this.chartData.ykph + ((this.chartData.tickB - 5) / 2);
            for (int i = 8 - steps; i >= (-steps); i--) {
                this.chartData.axisLabels.add(String.valueOf(5 * i));
            }
            this.chartData.axisLabels.add("");
        }
        // Type 3 puts the profit triangle on the left edge and the loss on the right, and every
        // other type does the reverse.
        if (type == 3) {
            profitEdge = this.chartData.minX;
            lossEdge = this.chartData.maxX;
        } else {
            profitEdge = this.chartData.maxX;
            lossEdge = this.chartData.minX;
        }
        // The loss polygon stays flat at this full-price loss from lossEdge to the strike, then
        // rises to zero at break-even. leftBoundary is the profit triangle from break-even out to
        // profitEdge.
        int maxLossValue = NumberUtils.divide(((long) (-price)) * stockInfo.contractUnit.shortValue() * ((long) handNum), Math.pow(10.0d, (double) stockInfo.decimals));
        this.chartData.leftBoundary.clear();
        this.chartData.leftBoundary.add(new ChartPoint(this.chartData.ykph, 0));
        this.chartData.leftBoundary.add(new ChartPoint(profitEdge, 0));
        this.chartData.leftBoundary.add(new ChartPoint(profitEdge, profitValue));
        this.chartData.leftBoundary.add(new ChartPoint(this.chartData.ykph, 0));
        this.chartData.rightBoundary.clear();
        this.chartData.rightBoundary.add(new ChartPoint(lossEdge, 0));
        this.chartData.rightBoundary.add(new ChartPoint(lossEdge, maxLossValue));
        this.chartData.rightBoundary.add(new ChartPoint(strikePrice, maxLossValue));
        this.chartData.rightBoundary.add(new ChartPoint(this.chartData.ykph, 0));
        this.chartData.rightBoundary.add(new ChartPoint(lossEdge, 0));
        this.chartData.ykphLabel = NumberUtils.formatPrice((float) this.chartData.ykph, (int) decimalNum, (int) decimalNum);
        this.chartData.bottomLabels.clear();
        this.chartData.bottomLabels.add(NumberUtils.formatPrice((float) leftPrice, (int) decimalNum, (int) decimalNum));
        this.chartData.bottomLabels.add(this.chartData.ykphLabel);
        this.chartData.bottomLabels.add(NumberUtils.formatPrice((float) rightPrice, (int) decimalNum, (int) decimalNum));
        this.chartData.bottomLabels.add("股价");
        this.view.setOrderData(this.chartData);
    }
}
