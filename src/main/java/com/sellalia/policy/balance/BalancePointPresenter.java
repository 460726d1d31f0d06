/*
 * Builds a profit/loss chart for a two-leg option position from what the PolicyDisplay view
 * supplies: each leg's strike, contract unit and decimals, the two prices and the hand count.
 * calculate first finds the prices where the piecewise-linear value curve crosses zero. It then
 * picks a price range mirrored about a middle price, samples the curve at a few prices and chooses
 * one of six layouts from their signs. All results go into one reused ResettableChartData, which
 * is cleared at the start of each run and handed back through view.setPolicyData.
 */
package com.sellalia.policy.balance;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PolicyDisplay;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;

import java.math.BigDecimal;

public class BalancePointPresenter {
    private static final String TAG = "p";

    private PolicyDisplay view;
    /**
     * One chart-data object per presenter, reused by every calculate call and passed to the view
     * each time, so the view receives the same instance repeatedly.
     */
    private ResettableChartData data;

    public BalancePointPresenter(PolicyDisplay view) {
        this.view = view;
        data = new ResettableChartData();
    }

    /**
     * Steps depend on earlier ones: the zero crossings set the x range, data.minX from that range
     * feeds the third sampled value, and the signs of the rounded samples pick the layout.
     */
    public void calculate() {
        StockInfo stockLeftInfo = view.getLeftStock();
        StockInfo stockRightInfo = view.getRightStock();
        // Returns before data.clear() and before setPolicyData, so neither the data nor the view
        // is touched when a leg is missing.
        if (null == stockLeftInfo || null == stockRightInfo) {
            return;
        }
        data.clear();
        // hands multiplies every sampled value below but none of the x positions.
        int hands = view.getHandNum();

        // 行权价
        int strikePriceL = stockLeftInfo.strikePrice;
        // 合约单位
        short unitL = stockLeftInfo.contractUnit;
        int strikePriceR = stockRightInfo.strikePrice;
        short unitR = stockRightInfo.contractUnit;

        int contractPriceL = view.getLeftPrice();
        int contractPriceR = view.getRightPrice();

        // Each leg's weight is its contract unit divided by 10 to the power of its decimals via
        // NumberUtils.divide; every price term of that leg is multiplied by it.
        float y1 = NumberUtils.divide(unitL, Math.pow(10, stockLeftInfo.decimals), stockLeftInfo.decimals);
        float y2 = NumberUtils.divide(unitR, Math.pow(10, stockRightInfo.decimals), stockRightInfo.decimals);

        Logger.debug(TAG, " UNIT1:" + stockLeftInfo.contractUnit + " UNIT2:" + stockRightInfo.contractUnit);
        Logger.debug(TAG, "P1:" + contractPriceL + " P2:" + contractPriceR + " y1:" + y1 + " y2:" + y2);
        // Only the left leg's decimals are used to format the price labels at the end, including
        // values derived from the right strike.
        byte decimals = stockLeftInfo.decimals;

        //盈亏平衡点1
        data.ykph = Math.round(((strikePriceR - contractPriceR) + contractPriceL * y1 / y2));
        // Kept only within [strikePriceL, strikePriceR]; 0 then means no crossing, and later code
        // tests for 0 rather than a flag. Prices 150 and 50 would give 1300, which is dropped.
        if (data.ykph < strikePriceL || data.ykph > strikePriceR) {
            Logger.debug(TAG, "盈亏平衡点1不成立--->" + data.ykph);
            data.ykph = 0;
        }
        //盈亏平衡点2
        if (unitL != unitR) {
            // Solves the price where both legs' value lines cross; it is rejected above
            // strikePriceL or below zero.
            data.maxLevel = Math.round(((strikePriceL - contractPriceL) * y1 - (strikePriceR - contractPriceR) * y2) / (y1 - y2));
            if (data.maxLevel > strikePriceL || data.maxLevel < 0) {
                Logger.debug(TAG, "盈亏平衡点2不成立--->" + data.maxLevel);
                data.maxLevel = 0;
            }
        }

        Logger.debug(TAG, "ykph:" + data.ykph + "  ykph2:" + data.maxLevel);
        // x轴取低、中、高三个值，坐标范围为两端关于中点的镜像
        int minX, maxX, midX;
        // With both crossings the range runs from maxLevel to strikePriceR with midX halfway, e.g.
        // maxLevel 800 and strike 1200 give midX 1000, data.minX 600 and, after the mirroring
        // below, data.maxX 1400.
        if (data.ykph != 0 && data.maxLevel != 0) {
            minX = data.maxLevel;
            midX = Math.round((data.maxLevel + strikePriceR) / 2);
            data.minX = minX * 2 - midX;
            // A negative left end is replaced by a range centred on midX whose mirrored left end
            // comes out at about zero: midX 1000 gives minX 500, maxX 1500, and axis ends 0 and
            // 2000.
            if (data.minX < 0) {
                data.minX = 0;
                int step = midX / 2;
                minX = Math.round(step);
                maxX = Math.round(step + midX);
            } else {
                maxX = strikePriceR;
            }
        } else if (data.ykph != 0) {
            midX = data.ykph;
            // The strike farther from ykph stays fixed and the other end is its mirror about ykph,
            // e.g. ykph 1150 with strikes 1000 and 1200 keeps 1000, sets maxX 1300 and gives axis
            // ends 850 and 1450.
            if (Math.abs(midX - strikePriceL) > Math.abs(midX - strikePriceR)) {
                maxX = midX * 2 - strikePriceL;
                minX = strikePriceL;
            } else {
                minX = midX * 2 - strikePriceR;
                maxX = strikePriceR;
            }
        } else if (data.maxLevel != 0) {
            // With only maxLevel, the left end mirrors strikePriceR about maxLevel, e.g. 800 and
            // 1200 give minX 400 and axis ends 0 and 1600.
            midX = data.maxLevel;
            minX = midX * 2 - strikePriceR;
            data.minX = minX * 2 - midX;
            maxX = strikePriceR;
        } else {// 默认取两个行权价的中点
            // The sum is halved by integer division before Math.round, e.g. strikes 1000 and 1200
            // give midX 1100 and axis ends 900 and 1300.
            midX = Math.round((strikePriceL + strikePriceR) / 2);
            minX = strikePriceL;
            maxX = strikePriceR;
        }
        data.maxX = maxX * 2 - midX;
        data.minX = minX * 2 - midX;
        Logger.debug(TAG, "maxX:" + data.maxX + " minX:" + data.minX);

        float y;
        // syzAuto1, syzAuto2 and syzAuto3 are the curve below strikePriceL, hands*((strikePriceL -
        // x - contractPriceL)*y1 + (x + contractPriceR - strikePriceR)*y2), at x = strikePriceL, 0
        // and data.minX; syzAuto4 is the between-strikes segment's value at x = strikePriceR.
        float syzAuto1 = hands * ((strikePriceL - strikePriceR + contractPriceR) * y2 - contractPriceL * y1);
        float syzAuto2 = hands * ((strikePriceL - contractPriceL) * y1 + (contractPriceR - strikePriceR) * y2);
        float syzAuto3 = hands * ((strikePriceL - data.minX - contractPriceL) * y1 + (data.minX + contractPriceR - strikePriceR) * y2);
        float syzAuto4 = hands * (contractPriceR * y2 - contractPriceL * y1);
        // These rounded copies drive the sign tests and polygon heights; the float values only
        // feed the two range labels.
        int syzAtFLimit = Math.round(syzAuto3);
        int syzAutoRightLimit1 = Math.round(syzAuto1);
        int syzAutoRightLimit2 = Math.round(syzAuto4);

        Logger.debug(TAG, "SyzMax:" + data.maxValue + " syzMin:" + data.minLevel + " MaxX--Syz:" + syzAtFLimit);

        // The largest sampled value, or 0.00 when none is positive, is shown with two decimals
        // rounded half up; e.g. values -20, 30, 5 and 10 give upper label 30.00 and lower label
        // -20.00.
        float max = Math.max(Math.max(Math.max(syzAuto1, syzAuto3), syzAuto4), syzAuto2);
        if (max <= 0) {
            data.upperLabel = "0.00";
        } else {
            BigDecimal bigMax = new BigDecimal(max);
            data.upperLabel = bigMax.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }
        float min = Math.min(Math.min(Math.min(syzAuto1, syzAuto3), syzAuto4), syzAuto2);
        if (min >= 0) {
            data.lowerLabel = "0.00";
        } else {
            BigDecimal bigMin = new BigDecimal(min);
            data.lowerLabel = bigMin.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }

        // Equal rounded values at data.minX and strikePriceL mean the curve reads the same at both
        // sample prices; with only maxLevel found, the range falls back to the strike-midpoint
        // layout and maxLevel is dropped.
        if (syzAutoRightLimit1 == syzAtFLimit && data.maxLevel != 0 && data.ykph == 0) //1不显示盈亏平衡点2
        {
            midX = Math.round((strikePriceL + strikePriceR) / 2);
            data.maxX = strikePriceR * 2 - midX;
            data.minX = strikePriceL * 2 - midX;
            data.maxLevel = 0;
            Logger.debug(TAG, "不显示盈亏平衡点2");
            minX = strikePriceL;
            maxX = strikePriceR;
        }

        // This is the same test when both crossings exist: the range is rebuilt around ykph as in
        // the ykph-only case and maxLevel is dropped. The ykph conditions here and above exclude
        // each other, so at most one block runs.
        if (syzAutoRightLimit1 == syzAtFLimit && data.maxLevel != 0 && data.ykph != 0)    //有2个盈亏平衡点，调整坐标，不显示盈亏平衡点2
        {

            midX = data.ykph;
            if (Math.abs(midX - strikePriceL) > Math.abs(midX - strikePriceR)) {
                maxX = midX * 2 - strikePriceL;
                minX = strikePriceL;
            } else {
                minX = midX * 2 - strikePriceR;
                maxX = strikePriceR;
            }
            data.maxX = maxX * 2 - midX;
            data.minX = minX * 2 - midX;
            data.maxLevel = 0;

            Logger.debug(TAG, "有2个盈亏平衡点 坐标调整 不显示盈亏平衡点2");
        }

        data.axisLabels.clear();
        // The first axis label is a caption; the numeric labels follow from top to bottom.
        data.axisLabels.add("损益值");

        float spacing1;
        float spacing2;

        // Sign pattern of the three sampled values picks one of six layouts; each fills
        // rightBoundary (profit) and/or leftBoundary (loss) as closed polygons.
        if (syzAtFLimit > 0 && syzAutoRightLimit1 > 0 && syzAutoRightLimit2 > 0) {
            // 全红
            Logger.debug(TAG, "---全红---");
            int maxY = Math.max(Math.max(syzAtFLimit, syzAutoRightLimit1), syzAutoRightLimit2);
            data.axisLabels.add(String.valueOf(maxY));
            // maxY / 8 is integer division, so 805 gives a step of 100, labels 805, 700, ..., 0
            // and tickB 900.
            y = maxY / 8;
            Logger.debug(TAG, "spacing:" + y);
            for (int i = 7; i >= 0; i--) {
                BigDecimal bigSpacing2 = new BigDecimal(y * i);
                data.axisLabels.add(bigSpacing2.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
            BigDecimal bigSpacing3 = new BigDecimal(y * 9);
            data.tickB = bigSpacing3.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

            ChartPoint pointO = new ChartPoint(data.minX, 0);
            ChartPoint point1 = new ChartPoint(data.minX, syzAutoRightLimit1);
            ChartPoint point2 = new ChartPoint(strikePriceL, syzAutoRightLimit1);
            ChartPoint point3 = new ChartPoint(strikePriceR, syzAutoRightLimit2);
            ChartPoint point4 = new ChartPoint(data.maxX, maxY);
            ChartPoint point5 = new ChartPoint(data.maxX, 0);
            ChartPoint point6 = new ChartPoint(data.minX, 0);

            // The outline starts and ends at (data.minX, 0), closing the polygon along the zero
            // line.
            data.rightBoundary.add(pointO);
            data.rightBoundary.add(point1);
            data.rightBoundary.add(point2);
            data.rightBoundary.add(point3);
            data.rightBoundary.add(point4);
            data.rightBoundary.add(point5);
            data.rightBoundary.add(point6);

            spacing1 = 0;
            spacing2 = 0;
        } else if (syzAtFLimit < 0 && syzAutoRightLimit1 < 0 && syzAutoRightLimit2 < 0) {
            // 全为绿
            Logger.debug(TAG, "---全为绿---");
            int minY = Math.min(Math.min(syzAtFLimit, syzAutoRightLimit1), syzAutoRightLimit2);
            // minY / 8 is also integer division; minY -800 gives a step of 100, labels 0, -100 to
            // -700 and -800, and tickB equal to one step.
            y = Math.abs(minY / 8);
            Logger.debug(TAG, "spacing:" + y);
            for (int i = 0; i >= -7; i--) {
                BigDecimal bigSpacing2 = new BigDecimal(y * i);
                data.axisLabels.add(bigSpacing2.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
            data.axisLabels.add(String.valueOf(minY));

            BigDecimal bigSpacing3 = new BigDecimal(y);
            data.tickB = bigSpacing3.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

            ChartPoint pointO = new ChartPoint(data.minX, 0);
            ChartPoint point1 = new ChartPoint(data.minX, minY);
            ChartPoint point2 = new ChartPoint(strikePriceL, syzAutoRightLimit1);
            ChartPoint point3 = new ChartPoint(strikePriceR, syzAutoRightLimit2);
            ChartPoint point4 = new ChartPoint(data.maxX, syzAutoRightLimit2);
            ChartPoint point5 = new ChartPoint(data.maxX, 0);
            ChartPoint point6 = new ChartPoint(data.minX, 0);

            data.leftBoundary.add(pointO);
            data.leftBoundary.add(point1);
            data.leftBoundary.add(point2);
            data.leftBoundary.add(point3);
            data.leftBoundary.add(point4);
            data.leftBoundary.add(point5);
            data.leftBoundary.add(point6);

            spacing1 = 0;
            spacing2 = 0;
        } else if (syzAutoRightLimit2 > 0 && syzAutoRightLimit1 < 0 && syzAtFLimit < 0) {
            // 左红(下)+右绿(上)
            Logger.debug(TAG, "---左下红右上绿---");

            int svyph = Math.min(syzAutoRightLimit1, syzAtFLimit);
            // Mixed signs share eight steps between the negative and positive spans. Example:
            // svyph -300 and syzAutoRightLimit2 500 give tScaleY 100, HYys 3, LYys 5, both
            // spacings 100, labels 500 down to -300 and tickB 600.
            float tScaleY = NumberUtils.divide(Math.abs(svyph) + Math.abs(syzAutoRightLimit2), 8, 1);
            Logger.debug(TAG, "spacing:" + tScaleY);

            int HYys = Math.round(Math.abs(svyph) / tScaleY); // 需画几个红色轴标识
            // Clamping to 1..7 keeps at least one step on each side of zero, so neither divisor
            // below is 0.
            if (HYys == 8) {
                HYys = 7;
            }
            if (HYys == 0) {
                HYys = 1;
            }

            int LYys = 8 - HYys;     // 需画几个绿色轴标识

            spacing1 = NumberUtils.divide(syzAutoRightLimit2, LYys, 1);      // 绿色轴 y轴画1格 多少钱
            spacing2 = NumberUtils.divide(Math.abs(svyph), HYys, 1);      // 红色轴 y轴画1格 多少钱

            // Taking the larger step lets both spans fit within their step counts.
            y = spacing1 < spacing2 ? spacing2 : spacing1;

            // This always yields LYys + HYys + 1 = 9 numeric labels.
            for (int i = LYys; i >= -HYys; i--) {
                BigDecimal bigSpacing2 = new BigDecimal(i * y);
                data.axisLabels.add(bigSpacing2.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }

            // tickB is the distance from the top label to zero plus one more step.
            BigDecimal bigSpacing3 = new BigDecimal((9 - HYys) * y);
            data.tickB = bigSpacing3.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

            ChartPoint pointO = new ChartPoint(data.minX, 0);
            ChartPoint point1 = new ChartPoint(data.minX, syzAtFLimit);
            ChartPoint point2 = new ChartPoint(strikePriceL, syzAutoRightLimit1);
            // midX serves as where the two outlines meet the zero line; each list begins and ends
            // on the same point.
            ChartPoint point3 = new ChartPoint(midX, 0);
            ChartPoint point4 = new ChartPoint(data.minX, 0);

            ChartPoint point5 = new ChartPoint(midX, 0);
            ChartPoint point6 = new ChartPoint(strikePriceR, syzAutoRightLimit2);
            ChartPoint point7 = new ChartPoint(data.maxX, syzAutoRightLimit2);
            ChartPoint point8 = new ChartPoint(data.maxX, 0);
            ChartPoint point9 = new ChartPoint(midX, 0);

            data.leftBoundary.add(pointO);
            data.leftBoundary.add(point1);
            data.leftBoundary.add(point2);
            data.leftBoundary.add(point3);
            data.leftBoundary.add(point4);

            data.rightBoundary.add(point5);
            data.rightBoundary.add(point6);
            data.rightBoundary.add(point7);
            data.rightBoundary.add(point8);
            data.rightBoundary.add(point9);
        } else if (syzAutoRightLimit2 > 0 && syzAutoRightLimit1 < 0 && syzAtFLimit > 0) {
            // 红+绿+红
            Logger.debug(TAG, "---红- 绿 -红---");

            // Both ends are positive here, so the larger of them sets the positive span and the
            // dip at strikePriceL sets the negative one.
            int svyph = Math.max(syzAutoRightLimit2, syzAtFLimit);

            float tScaleY = NumberUtils.divide(Math.abs(svyph) + Math.abs(syzAutoRightLimit1), 8, 1);
            Logger.debug(TAG, "spacing:" + tScaleY);

            int HYys = Math.round(Math.abs(syzAutoRightLimit1) / tScaleY);
            if (HYys == 8) {
                HYys = 7;
            }
            if (HYys == 0) {
                HYys = 1;
            }
            int LYys = 8 - HYys;

            spacing1 = NumberUtils.divide(syzAutoRightLimit2, LYys, 1);      // 绿色轴 y轴画1格 多少钱
            spacing2 = NumberUtils.divide(Math.abs(syzAutoRightLimit1), HYys, 1);      // 红色轴 y轴画1格 多少钱

            y = spacing1 < spacing2 ? spacing2 : spacing1;

            for (int i = LYys; i >= -HYys; i--) {
                BigDecimal bigSpacing2 = new BigDecimal(i * y);
                data.axisLabels.add(bigSpacing2.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }

            BigDecimal bigSpacing3 = new BigDecimal((9 - HYys) * y);
            data.tickB = bigSpacing3.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

            ChartPoint pointO = new ChartPoint(data.minX, 0);
            ChartPoint point1 = new ChartPoint(data.minX, syzAtFLimit);
            // The positive outline touches zero at maxLevel and ykph, and leftBoundary is the
            // triangle between those two points down to (strikePriceL, syzAutoRightLimit1).
            ChartPoint point1_5 = new ChartPoint(data.maxLevel, 0);
            ChartPoint point1_6 = new ChartPoint(data.ykph, 0);
            ChartPoint point2 = new ChartPoint(strikePriceR, syzAutoRightLimit2);
            ChartPoint point3 = new ChartPoint(data.maxX, syzAutoRightLimit2);
            ChartPoint point4 = new ChartPoint(data.maxX, 0);
            ChartPoint point5 = new ChartPoint(data.minX, 0);

            ChartPoint point11 = new ChartPoint(data.maxLevel, 0);
            ChartPoint point12 = new ChartPoint(strikePriceL, syzAutoRightLimit1);
            ChartPoint point13 = new ChartPoint(data.ykph, 0);
            ChartPoint point14 = new ChartPoint(data.maxLevel, 0);

            data.rightBoundary.add(pointO);
            data.rightBoundary.add(point1);
            data.rightBoundary.add(point1_5);
            data.rightBoundary.add(point1_6);
            data.rightBoundary.add(point2);
            data.rightBoundary.add(point3);
            data.rightBoundary.add(point4);
            data.rightBoundary.add(point5);

            data.leftBoundary.add(point11);
            data.leftBoundary.add(point12);
            data.leftBoundary.add(point13);
            data.leftBoundary.add(point14);
        } else if (syzAutoRightLimit1 > 0 && syzAutoRightLimit2 > 0 && syzAtFLimit < 0) {
            // 绿+红+红
            Logger.debug(TAG, "---绿--红--红---");


            int svyph = Math.max(syzAutoRightLimit1, syzAutoRightLimit2);

            float tScaleY = NumberUtils.divide(Math.abs(svyph) + Math.abs(syzAtFLimit), 8, 1);
            Logger.debug(TAG, "spacing:" + tScaleY);

            int HYys = Math.round(Math.abs(syzAtFLimit) / tScaleY); // 需画几个红色轴标识
            if (HYys == 8) {
                HYys = 7;
            }
            if (HYys == 0) {
                HYys = 1;
            }
            int LYys = 8 - HYys;     // 需画几个绿色轴标识
            // Here spacing2 holds the positive step and spacing1 the negative one; y takes the
            // larger either way.
            spacing2 = NumberUtils.divide(Math.abs(svyph), LYys, 1);      // 绿色轴 y轴画1格 多少钱
            spacing1 = NumberUtils.divide(Math.abs(syzAtFLimit), HYys, 1);      // 红色轴 y轴画1格 多少钱

            y = spacing1 < spacing2 ? spacing2 : spacing1;

            for (int i = LYys; i >= -HYys; i--) {
                BigDecimal bigSpacing2 = new BigDecimal(i * y);
                data.axisLabels.add(bigSpacing2.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }

            BigDecimal bigSpacing3 = new BigDecimal((9 - HYys) * y);
            data.tickB = bigSpacing3.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

            ChartPoint pointO1 = new ChartPoint(midX, 0);
            ChartPoint point1 = new ChartPoint(data.minX, 0);
            ChartPoint point2 = new ChartPoint(data.minX, syzAtFLimit);
            ChartPoint pointO2 = new ChartPoint(midX, 0);

            ChartPoint point4 = new ChartPoint(midX, 0);
            ChartPoint point5 = new ChartPoint(strikePriceL, syzAutoRightLimit1);
            ChartPoint point6 = new ChartPoint(strikePriceR, syzAutoRightLimit2);
            ChartPoint point7 = new ChartPoint(data.maxX, syzAutoRightLimit2);
            ChartPoint point8 = new ChartPoint(data.maxX, 0);
            ChartPoint pointO3 = new ChartPoint(midX, 0);

            data.leftBoundary.add(pointO1);
            data.leftBoundary.add(point1);
            data.leftBoundary.add(point2);
            data.leftBoundary.add(pointO2);

            data.rightBoundary.add(point4);
            data.rightBoundary.add(point5);
            data.rightBoundary.add(point6);
            data.rightBoundary.add(point7);
            data.rightBoundary.add(point8);
            data.rightBoundary.add(pointO3);
        } else {
            // 绿+绿+红
            Logger.debug(TAG, "---绿--绿--红---");

            // The earlier tests use strict signs, so this branch takes every other combination,
            // including any sampled value that rounds to 0.
            int svyph = Math.min(syzAutoRightLimit1, syzAutoRightLimit2);

            float tScaleY = NumberUtils.divide(Math.abs(svyph) + Math.abs(syzAtFLimit), 8, 1);
            Logger.debug(TAG, "spacing:" + tScaleY);

            int HYys = Math.round(Math.abs(svyph) / tScaleY); //需画几个红色轴标识  取为整数倍 画格取整 遇.5往高处取
            if (HYys == 8) {
                HYys = 7;
            }
            if (HYys == 0) {
                HYys = 1;
            }
            int LYys = 8 - HYys;    // 需画几个绿色轴标识

            spacing1 = NumberUtils.divide(syzAtFLimit, LYys, 1);      // 绿色轴 y轴画1格 多少钱
            spacing2 = NumberUtils.divide(Math.abs(svyph), HYys, 1);      // 红色轴 y轴画1格 多少钱
            y = spacing1 < spacing2 ? spacing2 : spacing1;


            for (int i = LYys; i >= -HYys; i--) {
                BigDecimal bigSpacing2 = new BigDecimal(i * y);
                data.axisLabels.add(bigSpacing2.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }

            BigDecimal bigSpacing3 = new BigDecimal((9 - HYys) * y);
            data.tickB = bigSpacing3.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

            ChartPoint pointO1 = new ChartPoint(midX, 0);
            ChartPoint point1 = new ChartPoint(strikePriceL, syzAutoRightLimit1);
            ChartPoint point2 = new ChartPoint(strikePriceR, syzAutoRightLimit2);
            ChartPoint point3 = new ChartPoint(data.maxX, syzAutoRightLimit2);
            ChartPoint pointO2 = new ChartPoint(data.maxX, 0);
            ChartPoint pointO3 = new ChartPoint(midX, 0);

            ChartPoint point5 = new ChartPoint(midX, 0);
            ChartPoint point6 = new ChartPoint(data.minX, 0);
            ChartPoint point7 = new ChartPoint(data.minX, syzAtFLimit);
            ChartPoint pointO4 = new ChartPoint(midX, 0);

            // In this layout leftBoundary covers midX to data.maxX through both strikes, and
            // rightBoundary covers data.minX to midX.
            data.leftBoundary.add(pointO1);
            data.leftBoundary.add(point1);
            data.leftBoundary.add(point2);
            data.leftBoundary.add(point3);
            data.leftBoundary.add(pointO2);
            data.leftBoundary.add(pointO3);

            data.rightBoundary.add(point5);
            data.rightBoundary.add(point6);
            data.rightBoundary.add(point7);
            data.rightBoundary.add(pointO4);
        }

        Logger.debug(TAG, " spacing1:" + spacing1 + " spacing2:" + spacing2);
        // tickA is ten steps rounded half up, e.g. a step of 100 gives 1000.
        data.tickA = new BigDecimal(y * 10).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

        data.bottomLabels.clear();
        // Bottom labels use the local minX, midX and maxX, not the mirrored axis ends, followed by
        // a caption.
        data.bottomLabels.add(NumberUtils.formatPrice(minX, decimals, decimals));
        data.bottomLabels.add(NumberUtils.formatPrice(midX, decimals, decimals));
        data.bottomLabels.add(NumberUtils.formatPrice(maxX, decimals, decimals));
        data.bottomLabels.add("股价");

        // Crossing labels are set only for nonzero crossings, which includes the cases where the
        // adjustments above dropped maxLevel.
        if (data.ykph != 0) {
            data.ykphLabel = NumberUtils.formatPrice(data.ykph, decimals, decimals);
        }
        if (data.maxLevel != 0) {
            data.label = NumberUtils.formatPrice(data.maxLevel, decimals, decimals);
        }

        view.setPolicyData(data);
    }
}
