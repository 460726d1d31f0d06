/*
 * Builds profit-and-loss chart data for a two-leg position shown in a PolicyDisplay. calculate
 * reads both legs' strike prices, prices and contract units and the hand count from the view,
 * finds up to two break-even prices and picks a price range that is symmetric about a midpoint. It
 * then evaluates the position at three prices and uses the signs of those values to choose one of
 * six ways to lay out the y axis. It also builds polygons for the areas above and below zero.
 * Everything is written into one reused ResettableChartData, which is cleared at the start of each
 * run and handed back to the view at the end.
 */
package com.sellalia.policy.balance;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PolicyDisplay;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;

import java.math.BigDecimal;

public class ProfitBalancePresenter {
    private static final String TAG = "n";

    /**
     * Reused across calls and passed to the view each time, so it is cleared before being
     * refilled.
     */
    private ResettableChartData result;
    /**
     * Supplies both legs, their prices and the hand count, and receives the finished chart data.
     */
    private PolicyDisplay view;

    public ProfitBalancePresenter(PolicyDisplay view) {
        this.view = view;
        result = new ResettableChartData();
    }

    /**
     * Both legs must be set on the view first; if either is null the method returns before
     * clearing, so result and the view are left as they were.
     */
    public void calculate() {
        StockInfo stock1 = view.getLeftStock();
        StockInfo stock2 = view.getRightStock();
        if (stock1 == null || stock2 == null) {
            return;
        }

        result.clear();

        int hands = view.getHandNum();
        int c1 = stock1.strikePrice; //行权价
        int c2 = stock2.strikePrice; //行权价

        int q1 = view.getLeftPrice(); //买入价
        int q2 = view.getRightPrice(); //买入价

        short unit1 = stock1.contractUnit; //购买单位
        short unit2 = stock2.contractUnit; //购买单位

        // Only the left leg's decimal count is used to format every price label at the end.
        byte pointed = stock1.decimals;

        // The contract unit divided by 10 to the power of decimals gives the multiplier applied to
        // price differences in the formulas below.
        float y1 = NumberUtils.divide(unit1, Math.pow(10, stock1.decimals), stock1.decimals); //最小单位
        float y2 = NumberUtils.divide(unit2, Math.pow(10, stock2.decimals), stock2.decimals); //最小单位

        Logger.debug(TAG, " UNIT1:"+stock1.contractUnit+" UNIT2:"+stock2.contractUnit);
        Logger.debug(TAG, "C1:"+q1+" C2:"+q2+" y1:"+y1+" y2:"+y2);

        int balance1; //盈亏平衡点1
        int maxLevel = 0; //盈亏平衡点2

        // With c2=100, q2=5, q1=3 and y1=y2=1 this gives 102, which is kept when c1 is 110.
        balance1 = Math.round(c2 + q2 - q1 * y1 / y2);
        // Kept only when it lies between c2 and c1 inclusive; 0 means "no break-even point" for
        // every later check.
        if (balance1 < c2 || balance1 > c1) {
            Logger.debug(TAG, "盈亏平衡点1不成立--->" + balance1);
            balance1 = 0;
        }
        result.ykph = balance1;

        // The second point is only computed when the units differ, because with equal units and
        // equal decimals the divisor y1 - y2 would be zero.
        if (unit1 != unit2) {
            // With c1=110, q1=3, y1=2, c2=100, q2=5 and y2=1 this gives (226 - 105) / 1 = 121,
            // which is kept because it is at least c1.
            maxLevel = Math.round(((c1 + q1) * y1 - (c2 + q2) * y2) / (y1 - y2));
            if (maxLevel < c1) {
                Logger.debug(TAG, "盈亏平衡点2不成立--->" + maxLevel);
                maxLevel = 0;
            }
            result.maxLevel = maxLevel;
        }

        Logger.debug(TAG, "ykph:" + result.ykph + "  ykph2:" + result.maxLevel);
        int mid;
        int totalLeft;
        int totalRight;
        if (balance1 != 0 && maxLevel != 0) { // 双平衡点
            totalLeft = maxLevel;
            totalRight = c2;
            // The sum is divided as an int before rounding; maxLevel 121 and c2 100 give mid 110.
            mid = Math.round((totalLeft + totalRight) / 2);
        }
        else if (balance1 != 0) { // 盈亏平衡点1
            mid = balance1;
            // Spreads the range symmetrically about the break-even point so that it reaches the
            // farther strike: mid=102, c1=110 and c2=100 give totalLeft 110 and totalRight 94.
            if (Math.abs(mid - c1) > Math.abs(mid - c2)) {
                totalLeft = c1;
                totalRight = 2 * mid - c1;
            } else {
                totalLeft = 2 * mid - c2;
                totalRight = c2;
            }

        }
        else if (maxLevel != 0) { // 盈亏平衡点2
            mid = maxLevel;
            totalRight = c2;
            totalLeft = 2 * mid - c2;

            int minLeft = 2 * c2 - mid;
            result.minX = minLeft;
        } else { // 无平衡点
            // c1=110 and c2=100 give mid 105.
            mid = Math.round((c1 + c2) / 2);

            totalLeft = c1;
            totalRight = c2;
        }
        // Mirrors mid about each anchor to get the plotted price range; mid 105 with anchors 110
        // and 100 gives maxX 115 and minX 95.
        result.maxX = 2 * totalLeft - mid;
        result.minX = 2 * totalRight - mid;

        Logger.debug(TAG, "maxX:"+result.maxX+" minX:"+result.minX);

        //总盈亏最大值,最小值
        float topValue;
        float bottomValue;
        // This is the position's value at price c1; middle is its value at any price up to c2, and
        // left is its value at maxX. These three, joined by straight segments, are the corners of
        // the boundary polygons below.
        float right = hands * ((c2 - c1 + q2) * y2 - q1 * y1);
        float middle = hands * (q2 * y2 - q1 * y1);
        float left = hands * ((result.maxX - c1 - q1) * y1 + (c2 + q2 - result.maxX) * y2);
        // The rounded copies decide the sign case and set the polygon heights; the float values
        // only feed the two text labels.
        int SyzMax = Math.round(left);
        int SzyMin = Math.round(right);
        int SxzMax = Math.round(middle);
        Logger.debug(TAG, "SyzMax:"+result.maxValue+" syzMin:"+result.minLevel+" MaxX--Syz:"+SyzMax);
        // The labels are clamped at zero: an all-negative curve shows 0.00 on top, and an
        // all-positive curve shows 0.00 at the bottom. Otherwise the value is shown to two
        // decimals, rounded half up.
        topValue = Math.max(Math.max(right, middle), left);
        if (topValue <= 0) { // 最大值不大于0
            result.upperLabel = "0.00";

        } else {// 最大值大于0
            result.upperLabel = new BigDecimal(topValue).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }

        bottomValue = Math.min(Math.min(right, middle), left);
        if (bottomValue >= 0) {
            result.lowerLabel = "0.00";
        } else {
            result.lowerLabel = new BigDecimal(bottomValue).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }

        // Equal values at c1 and maxX mean the plotted segment beyond c1 is level, so the second
        // point is dropped and the range around the strikes' midpoint is restored. The three
        // values and the labels above keep the figures computed with the earlier maxX.
        if (SzyMin == SyzMax&&maxLevel!=0&&balance1==0) { //不显示盈亏平衡点2
            mid = Math.round((c1 + c2) / 2);
            result.maxX=2*c1-mid;
            result.minX=2*c2-mid;
            result.maxLevel=0;
            maxLevel=0;
            totalLeft = c1;
            totalRight = c2;
            Logger.debug(TAG, "不显示盈亏平衡点2");
        }

        // Same drop of the second point, but the layout is rebuilt around ykph, as in the
        // single-point branch.
        if (SzyMin == SyzMax&&maxLevel!=0&&balance1!=0) { //不显示盈亏平衡点2
            // The block above sets maxLevel to 0, so at most one of these two blocks runs.
            mid = balance1;
            if (Math.abs(mid - c1) > Math.abs(mid - c2)) {
                totalLeft = c1;
                totalRight = 2 * mid - c1;
            } else {
                totalLeft = 2 * mid - c2;
                totalRight = c2;
            }
            result.maxX=2*totalLeft-mid;
            result.minX=2*totalRight-mid;
            result.maxLevel=0;
            maxLevel=0;
            Logger.debug(TAG, "不显示盈亏平衡点2");
        }

        // The first entry is the axis title; the numeric labels follow from top to bottom.
        result.axisLabels.clear();
        result.axisLabels.add("损益值");
        String text;
        float spacing1;
        float spacing2;
        float spacing= 0;
        int redOy;

        // The cases follow the signs of the values below c2, at c1 and at maxX. The final else
        // takes every combination not matched earlier, including any that contains a zero.
        if (SyzMax > 0 && SzyMin > 0 && SxzMax > 0) {
            // 全红
            Logger.debug(TAG, "---全红---");
             bottomValue = Math.max(Math.max(SyzMax, SzyMin), SxzMax);
            result.axisLabels.add(String.valueOf((int) bottomValue));
             // Truncated to a whole number; a maximum of 800 gives labels 800, then 700 down to 0,
             // and tickB 900.
             spacing2 = (int) (bottomValue / 8);
            Logger.debug(TAG, "spacing:" + spacing2);
            for (int i = 7; i >= 0; i--) {
                text = new BigDecimal(i * spacing2).setScale(0, BigDecimal.ROUND_HALF_UP).toString();
                result.axisLabels.add(text);
            }
            int topTick = new BigDecimal(9 * spacing2).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            result.tickB=topTick;

            // Here the whole curve is above zero, so it goes into rightBoundary; areas below zero
            // go into leftBoundary. Each polygon in every branch repeats its first point at the
            // end to close it.
            result.rightBoundary.add(new ChartPoint(result.minX, 0));
            result.rightBoundary.add(new ChartPoint(result.minX, SxzMax));
            result.rightBoundary.add(new ChartPoint(c2, SxzMax));
            result.rightBoundary.add(new ChartPoint(c1, SzyMin));
            result.rightBoundary.add(new ChartPoint(result.maxX, SyzMax));
            result.rightBoundary.add(new ChartPoint(result.maxX, 0));
            result.rightBoundary.add(new ChartPoint(result.minX, 0));

            // spacing carries the step into tickA. spacing1 and spacing2 must be assigned on every
            // path because the log after the branches reads them.
            spacing= spacing2;
            spacing1=0;
            spacing2=0;
        } else if (SyzMax < 0 && SzyMin < 0 && SxzMax < 0) {
            // 全绿
            Logger.debug(TAG, "---全为绿---");

           // bottomValue now holds the most negative rounded value; with -800 the step is 100, the
           // labels run 0 to -700 and then -800, and tickB is one step, 100.
           bottomValue = Math.min(Math.min(SyzMax, SzyMin), SxzMax);
            spacing2 =(int) Math.abs(bottomValue / 8);
            Logger.debug(TAG, "spacing:" + spacing2);
            for (int i = 0; i >= -7; i--) {
                text = new BigDecimal(i * spacing2).setScale(0, BigDecimal.ROUND_HALF_UP).toString();
                result.axisLabels.add(text);
            }
            result.axisLabels.add(String.valueOf((int) bottomValue));
            int topTick = new BigDecimal(spacing2).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            result.tickB=topTick;

            spacing= spacing2;
            spacing1=0;
            spacing2=0;
            result.leftBoundary.add(new ChartPoint(result.minX, 0));
            result.leftBoundary.add(new ChartPoint(result.minX, SxzMax));
            result.leftBoundary.add(new ChartPoint(c2, SxzMax));
            result.leftBoundary.add(new ChartPoint(c1, SzyMin));
            result.leftBoundary.add(new ChartPoint(result.maxX, SyzMax));
            result.leftBoundary.add(new ChartPoint(result.maxX, 0));
            result.leftBoundary.add(new ChartPoint(result.minX, 0));

        } else if (SxzMax > 0 && SzyMin < 0 && SyzMax < 0) {
            // 左红右绿
            Logger.debug(TAG, "---左红右绿---");
            int min = Math.min(SzyMin, SyzMax);
            redOy = min;
            // oy is the full span split into eight steps. down is how many steps fall below zero,
            // kept between 1 and 7 so each side gets at least one step, and up takes the rest.
            float oy = NumberUtils.divide(Math.abs(min) + Math.abs(SxzMax), 8, 1);
            Logger.debug(TAG, "spacing:" + oy);

            int down = Math.round(Math.abs(min) / oy);
            if (down == 8) // 正好相等
                down = 7;

            if (down == 0) // 全红
                down = 1;

            int up = 8 - down;

            spacing1 = NumberUtils.divide(SxzMax, up, 1);
            spacing2 = NumberUtils.divide(Math.abs(redOy), down, 1);

            // The wider spacing lets both extremes fit. With SxzMax 300 and a minimum of -500: oy
            // is 100, down is 5, up is 3, both spacings are 100, and the labels run from 300 to
            // -500.
            spacing = spacing2 >= spacing1 ? spacing2 : spacing1;

            for (int i = up; i >= -down; i--) {
                text = new BigDecimal(i * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString();

                result.axisLabels.add(text);
            }

            // 9 - down equals up + 1, so tickB sits one step above the top label; in the example
            // above it is 400.
            int topTick = new BigDecimal((9 - down) * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            result.tickB=topTick;


            result.rightBoundary.add(new ChartPoint(result.minX, 0));
            result.rightBoundary.add(new ChartPoint(result.minX, SxzMax));
            result.rightBoundary.add(new ChartPoint(c2, SxzMax));
            // Both polygons share the point (mid, 0), where the area above zero meets the area
            // below.
            result.rightBoundary.add(new ChartPoint(mid, 0));
            result.rightBoundary.add(new ChartPoint(result.minX, 0));

            result.leftBoundary.add(new ChartPoint(mid, 0));
            result.leftBoundary.add(new ChartPoint(c1, SzyMin));
            result.leftBoundary.add(new ChartPoint(result.maxX, SyzMax));
            result.leftBoundary.add(new ChartPoint(result.maxX, 0));
            result.leftBoundary.add(new ChartPoint(mid, 0));

        } else if (SxzMax > 0 && SzyMin < 0 && SyzMax > 0) {
            // 红-绿-红
            Logger.debug(TAG, "---红- 绿 -红---");

            redOy = SzyMin;

            // The span is the larger of the two outer values above zero plus the loss at c1 below
            // it.
            float oy = NumberUtils.divide(Math.abs(Math.max(SxzMax, SyzMax)) + Math.abs(redOy), 8, 1);
            Logger.debug(TAG, "spacing:" + oy);

            int down = Math.round(Math.abs(redOy) / oy);
            if (down == 8) // 正好相等
                down = 7;

            if (down == 0) // 全红
                down = 1;

            int up = 8 - down;
            spacing1 = NumberUtils.divide(Math.max(SxzMax, SyzMax), up, 1);
            spacing2 = NumberUtils.divide(Math.abs(redOy), down, 1);

            spacing = spacing2 >= spacing1 ? spacing2 : spacing1;

            for (int i = up; i >= -down; i--) {
                text = new BigDecimal(i * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString();

                result.axisLabels.add(text);
            }

            int topTick = new BigDecimal((9 - down) * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            result.tickB=topTick;

            result.rightBoundary.add(new ChartPoint(result.minX, 0));
            result.rightBoundary.add(new ChartPoint(result.minX, SxzMax));
            result.rightBoundary.add(new ChartPoint(c2, SxzMax));
            // In the red-green-red case the curve crosses zero at both ykph and maxLevel, and
            // the green area lies between them.
            result.rightBoundary.add(new ChartPoint(result.ykph, 0));
            result.rightBoundary.add(new ChartPoint(result.maxLevel, 0));
            result.rightBoundary.add(new ChartPoint(result.maxX, SyzMax));
            result.rightBoundary.add(new ChartPoint(result.maxX, 0));
            result.rightBoundary.add(new ChartPoint(result.minX, 0));

            result.leftBoundary.add(new ChartPoint(result.ykph, 0));
            result.leftBoundary.add(new ChartPoint(c1, SzyMin));
            result.leftBoundary.add(new ChartPoint(result.maxLevel, 0));
            result.leftBoundary.add(new ChartPoint(result.ykph, 0));

        } else if (SzyMin > 0 && SxzMax > 0 && SyzMax < 0) {
            // 红-红-绿
            Logger.debug(TAG, "---红--红--绿---");
            int max = Math.max(SzyMin, SxzMax);
            redOy = SyzMax;

            float oy = NumberUtils.divide(Math.abs(max) + Math.abs(redOy), 8, 1);
            Logger.debug(TAG, "spacing:" + oy);

            int down = Math.round(Math.abs(redOy) / oy);

            if (down == 8) // 正好相等
                down = 7;

            if (down == 0) // 全红
                down = 1;

            int up = 8 - down;

            // The positive maximum is spread over the ticks above zero, and the loss at maxX over
            // the ticks below; the wider of the two spacings is used.
            spacing1 = NumberUtils.divide(max, up, 1);
            spacing2 = NumberUtils.divide(Math.abs(redOy), down, 1);

            spacing = spacing2 >= spacing1 ? spacing2 : spacing1;

            for (int i = up; i >= -down; i--) {
                text = new BigDecimal(i * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString();

                result.axisLabels.add(text);
            }

            int topTick = new BigDecimal((9 - down) * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            result.tickB=topTick;

            result.rightBoundary.add(new ChartPoint(result.minX, 0));
            result.rightBoundary.add(new ChartPoint(result.minX, SxzMax));
            result.rightBoundary.add(new ChartPoint(c2, SxzMax));
            result.rightBoundary.add(new ChartPoint(c1, SzyMin));
            result.rightBoundary.add(new ChartPoint(mid, 0));
            result.rightBoundary.add(new ChartPoint(result.minX, 0));

            result.leftBoundary.add(new ChartPoint(mid, 0));
            result.leftBoundary.add(new ChartPoint(result.maxX, 0));
            result.leftBoundary.add(new ChartPoint(result.maxX, SyzMax));
            result.leftBoundary.add(new ChartPoint(mid, 0));

        } else {
            // 绿-绿-红
            Logger.debug(TAG, "---绿--绿--红---");
            // Here down counts steps for the smaller of the values below c2 and at c1, and up
            // counts steps for SyzMax.
            int min = Math.min(SzyMin, SxzMax);
            redOy = SyzMax;

            float oy = NumberUtils.divide(Math.abs(min) + Math.abs(redOy), 8, 1);
            Logger.debug(TAG, "spacing:" + oy);

            int down = Math.round(Math.abs(min) / oy);

            if (down == 8) // 正好相等
                down = 7;

            if (down == 0) // 全红
                down = 1;

            int up = 8 - down;

            spacing1 = NumberUtils.divide(redOy, up, 1);
            spacing2 = NumberUtils.divide(Math.abs(min), down, 1);

            spacing = spacing2 >= spacing1 ? spacing2 : spacing1;

            for (int i = up; i >= -down; i--) {
                text = new BigDecimal(i * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString();

                result.axisLabels.add(text);
            }

            int topTick = new BigDecimal((9 - down) * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            result.tickB=topTick;

            // In this case leftBoundary takes the corners below c2 and at c1, and rightBoundary
            // takes the corner at maxX.
            result.leftBoundary.add(new ChartPoint(result.minX, 0));
            result.leftBoundary.add(new ChartPoint(result.minX, SxzMax));
            result.leftBoundary.add(new ChartPoint(c2, SxzMax));
            result.leftBoundary.add(new ChartPoint(c1, SzyMin));
            result.leftBoundary.add(new ChartPoint(mid, 0));

            result.leftBoundary.add(new ChartPoint(result.minX, 0));

            result.rightBoundary.add(new ChartPoint(mid, 0));
            result.rightBoundary.add(new ChartPoint(result.maxX, 0));
            result.rightBoundary.add(new ChartPoint(result.maxX, SyzMax));
            result.rightBoundary.add(new ChartPoint(mid, 0));
        }

        Logger.debug(TAG, " spacing1:"+spacing1+" spacing2:"+spacing2);

        // tickA is ten times the step, rounded half up; a step of 100 gives 1000.
        int spacingResult = new BigDecimal(spacing * 10).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

        result.tickA = spacingResult;

        result.bottomLabels.clear();
        // With c2 below c1, as in the examples above, these labels run from the low end of the
        // range to the high end and then give the axis title.
        result.bottomLabels.add(NumberUtils.formatPrice(totalRight, pointed, pointed));
        result.bottomLabels.add(NumberUtils.formatPrice(mid, pointed, pointed));
        result.bottomLabels.add(NumberUtils.formatPrice(totalLeft, pointed, pointed));
        result.bottomLabels.add("股价");

        // balance1 is labelled only when it passed its range check. maxLevel is labelled only when
        // it also survived the level-segment drop above.
        if (balance1!=0) {
            String position= NumberUtils.formatPrice(balance1, pointed, pointed);
            result.ykphLabel=position;
        }

        if(maxLevel!=0){
            String position=NumberUtils.formatPrice(maxLevel, pointed, pointed);
            result.label=position;
        }

        // Called last, once every field of result for this run has been filled.
        view.setPolicyData(result);
    }
}
