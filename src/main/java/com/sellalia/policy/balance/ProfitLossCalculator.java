/*
 * Builds chart data for a position made of the view's left and right contracts, using their
 * premiums, hand count and strategy type. calculate() derives the break-even price ykph = K1 + C -
 * P and a profit magnitude that sets both the Y scale and the X half-width. It then fills axis
 * labels, tick lines, bottom labels, extreme-value labels and two triangular regions. Type 12 puts
 * the finite figure on the lower label and the loss region left of break-even; any other type
 * mirrors this. The filled chartData is handed to the view at the end.
 */
package com.sellalia.policy.balance;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PolicyDisplay;
import com.sellalia.utils.NumberUtils;

/**
 * desc   : 计算认购认沽的盈亏图
 */

public class ProfitLossCalculator {

    private PolicyDisplay view;
    /**
     * Created once per calculator and reused: each calculate() overwrites its fields and lists and
     * passes this same instance to the view.
     */
    private ResettableChartData chartData;

    public ProfitLossCalculator(PolicyDisplay view) {
        this.view = view;
        chartData = new ResettableChartData();
    }

    public void calculate(){
        StockInfo myStockInfo1 = this.view.getLeftStock();
        StockInfo myStockInfo2 = this.view.getRightStock();
        // Both contracts must be present; otherwise the method returns before touching chartData
        // or the view.
        if (myStockInfo1 == null || myStockInfo2 == null) {
            return;
        }
        int type = this.view.getType();
        int K1 = myStockInfo1.strikePrice;
        int C = this.view.getLeftPrice();
        int P = this.view.getRightPrice();
        int mh = this.view.getHandNum();
        final byte decimals = myStockInfo1.decimals;
        // Break-even in scaled price units, e.g. K1=25000, C=500, P=300 gives 25200.
        this.chartData.ykph = K1 + C - P;
        // 2L makes the product long before division so it can exceed int range. With C-P=200,
        // contractUnit=10000, mh=1 and decimals=4 this gives 200*2*10000/10^4 = 400.
        int ykph2 = Math.abs(NumberUtils.divide((C - P) * 2L * myStockInfo1.contractUnit * mh, Math.pow( 10, myStockInfo1.decimals)));
        // 取刻度确定后的值的负数（刻度可能被放大到40）
        final int lossValue;

        int lowPrice;
        int highPrice;
        // Below 40 the Y scale is forced to 40 and the X range to ykph ±20 so a tiny spread still
        // draws a visible chart; lossValue follows the scaled figure.
        if (Math.abs(ykph2) < 40) {
            lowPrice = this.chartData.ykph - 20;
            highPrice = this.chartData.ykph + 20;
            ykph2 = 40;
        } else {
            // When the premium gap is large, the bottom X labels span from K1 to K1 plus twice the
            // gap, ordered so lowPrice never exceeds highPrice.
            if (C > P) {
                highPrice = (C - P) * 2 + K1;
                lowPrice = K1;
            } else {
                lowPrice = (C - P) * 2 + K1;
                highPrice = K1;
            }
        }

        // The X half-width reuses the profit magnitude: ykph=25200 and ykph2=400 give minX=24800
        // and maxX=25600. In the below-40 case the half-width is 40, so the bottom labels at ±20
        // fall halfway to the edges.
        lossValue = -ykph2;
        this.chartData.maxValue = ykph2;
        this.chartData.maxX = this.chartData.ykph + Math.abs(ykph2);
        this.chartData.minX = this.chartData.ykph - Math.abs(ykph2);

        final int tmpmh;
        int tmpsk;
        // The two legs' per-contract payoffs are summed into zsStr, which is the finite extreme.
        // For type 12 that extreme is the loss shown on the lower label; otherwise it is the
        // profit shown on the upper label.
        if (type == 12) {
            tmpmh = P - K1;
            tmpsk = -C;
        } else {
            tmpmh = K1 - P;
            tmpsk = C;
        }


        String zsStr = NumberUtils.add(
                NumberUtils.formatPrice((long) tmpsk * myStockInfo1.contractUnit * mh, myStockInfo1.decimals, myStockInfo1.decimals)
                ,
                NumberUtils.formatPrice((long) tmpmh * myStockInfo2.contractUnit * mh, myStockInfo2.decimals, myStockInfo2.decimals)
                , 2);

        this.chartData.upperLabel = type == 12 ? "无限" : zsStr;
        this.chartData.lowerLabel = type == 12 ? zsStr : "无限";

        // Ten entries: a caption, the top value, seven quarter steps from 3/4 to -3/4 of the
        // scale, and the bottom value. With ykph2=400 the steps run 300, 200, 100, 0, -100, -200,
        // -300.
        this.chartData.axisLabels.clear();
        this.chartData.axisLabels.add("损益值");
        this.chartData.axisLabels.add(String.valueOf(ykph2));
        for (int i = 3; i >= -3; i--) {
            int val = Math.abs(ykph2) * i;
            this.chartData.axisLabels.add(String.valueOf(NumberUtils.divide(val, 4, 2)));
        }
        this.chartData.axisLabels.add(String.valueOf(lossValue));

        // Both tick lines sit above the scale top: ykph2=400 gives tickB=500 and tickA=1000.
        this.chartData.tickB = NumberUtils.divide(Math.abs(ykph2) * 5, 4);
        this.chartData.tickA = NumberUtils.divide(Math.abs(ykph2) * 10, 4);

        this.chartData.ykphLabel = NumberUtils.formatPrice(this.chartData.ykph, decimals, decimals);
        // Four entries: low price, break-even, high price, then the axis caption.
        this.chartData.bottomLabels.clear();
        this.chartData.bottomLabels.add(NumberUtils.formatPrice(lowPrice, decimals, decimals));
        this.chartData.bottomLabels.add(this.chartData.ykphLabel);
        this.chartData.bottomLabels.add(NumberUtils.formatPrice(highPrice, decimals, decimals));
        this.chartData.bottomLabels.add("股价");

        //记录各坐标点
        if (12 == type) {
            // Type 12 draws the loss triangle (minX,loss)-(ykph,0)-(minX,0) left of break-even and
            // the profit triangle (ykph,0)-(maxX,0)-(maxX,ykph2) to its right. Each outline
            // repeats its first point to close it.
            this.chartData.leftBoundary.clear();
            this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, lossValue));
            this.chartData.leftBoundary.add(new ChartPoint(this.chartData.ykph, 0));
            this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, 0));
            this.chartData.leftBoundary.add(new ChartPoint(this.chartData.minX, lossValue));

            this.chartData.rightBoundary.clear();
            this.chartData.rightBoundary.add(new ChartPoint(this.chartData.ykph, 0));
            this.chartData.rightBoundary.add(new ChartPoint(this.chartData.maxX, 0));
            this.chartData.rightBoundary.add(new ChartPoint(this.chartData.maxX, ykph2));
            this.chartData.rightBoundary.add(new ChartPoint(this.chartData.ykph, 0));
        } else {
            // In this branch leftBoundary holds the loss triangle, which lies right of break-even
            // toward maxX. rightBoundary holds the profit triangle toward minX.
            this.chartData.leftBoundary.clear();
            this.chartData.leftBoundary.add(new ChartPoint(this.chartData.ykph, 0));
            this.chartData.leftBoundary.add(new ChartPoint(this.chartData.maxX, 0));
            this.chartData.leftBoundary.add(new ChartPoint(this.chartData.maxX, lossValue));
            this.chartData.leftBoundary.add(new ChartPoint(this.chartData.ykph, 0));

            this.chartData.rightBoundary.clear();
            this.chartData.rightBoundary.add(new ChartPoint(this.chartData.minX, ykph2));
            this.chartData.rightBoundary.add(new ChartPoint(this.chartData.ykph, 0));
            this.chartData.rightBoundary.add(new ChartPoint(this.chartData.minX, 0));
            this.chartData.rightBoundary.add(new ChartPoint(this.chartData.minX, ykph2));

        }

        view.setPolicyData(this.chartData);

    }
}
