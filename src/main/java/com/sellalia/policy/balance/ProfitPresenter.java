/*
 * Builds the data for a two-leg payoff chart from the two stocks, their prices and the hand count
 * read from the view, and hands it back to the view. calculate first finds two crossing levels and
 * a symmetric price axis around a centre. It then evaluates the payoff left of b1, at b2 and at
 * the right edge, picks one of four layouts from the signs of those values, and fills y labels,
 * tick sizes and closed boundary polygons. One ResettableChartData is created in the constructor
 * and refilled on every call.
 */
package com.sellalia.policy.balance;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PolicyDisplay;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;

import java.math.BigDecimal;

public class ProfitPresenter {

    private static final String TAG = "o";

    /**
     * Set in every branch of the layout choice in calculate and read only at its end to decide
     * whether the crossing labels are filled, so it carries nothing between calls.
     */
    private boolean hasYkph = false;

    private PolicyDisplay view;
    /**
     * Allocated once here and mutated by each calculate call, so the view is handed this same
     * instance every time.
     */
    private ResettableChartData data;

    public ProfitPresenter(PolicyDisplay view) {
        this.view = view;
        data = new ResettableChartData();
    }


    /**
     * data is cleared only after both stocks are known, so a call with a missing stock leaves the
     * previous chart data untouched.
     */
    public void calculate() {
        StockInfo left = view.getLeftStock();
        StockInfo right = view.getRightStock();

        if (left == null || right == null) {
            return;
        }

        data.clear();

        // nct multiplies every payoff value below, so the vertical scale grows linearly with the
        // hand count.
        int nct = view.getHandNum();

        int b1 = left.strikePrice;
        int c = view.getLeftPrice();
        short leftUnit = left.contractUnit;

        int b2 = right.strikePrice;
        int d = view.getRightPrice();
        short rightUnit = right.contractUnit;

        // Each leg's integer contract unit is scaled by ten to the power of that stock's own
        // decimals, so the two legs can carry different precisions.
        float y1 = NumberUtils.divide(leftUnit, Math.pow(10, left.decimals), left.decimals);
        float y2 = NumberUtils.divide(rightUnit, Math.pow(10, right.decimals), right.decimals);


        Logger.debug(TAG, " UNIT1:"+left.contractUnit+" UNIT2:"+right.contractUnit);
        Logger.debug(TAG, "C1:"+c+" C2:"+d+" y1:"+y1+" y2:"+y2);

        //取小数点位数
        byte pointDecimal = left.decimals;

        int x0; //最小横坐标
        int x1; //最大横坐标
        int x; //中间横坐标

        // Units are compared as raw shorts; equal units take the simpler branch, whose ykph uses c
        // and d without y1 or y2.
        if (leftUnit != rightUnit) {
            // When the two legs have different units the curve has a second zero crossing;
            // ykph scales the right premium by y2 / y1 into left-leg units, and maxLevel is
            // where the left and right unit-weighted lines meet.
            data.ykph = Math.round((b1 + c) - d * y2 / y1);
            data.maxLevel = Math.round(((b1 + c) * y1 - (b2 + d) * y2) / (y1 - y2));
            Logger.debug(TAG, "ykph:"+data.ykph+"  ykph2:"+data.maxLevel);

            // When the second crossing lies left of ykph and ykph falls outside [b1,
            // b2], the axis falls back to the strike range with its middle as the centre.
            if (data.maxLevel < data.ykph && (data.ykph < b1 || data.ykph > b2)) {
                x0 = b1;
                x1 = b2;
                // (b1+b2)/2 is integer division before the round, so b1=1000 and b2=1005 give
                // x=1002.
                x = Math.round((b1+b2)/2);
            } else {
                // ykph becomes the centre; the strike nearer to it is mirrored through ykph to
                // give the other end, so the range reaches the farther strike and stays symmetric
                // about the centre.
                if (data.maxLevel < data.ykph) {
                    x = data.ykph;
                    if (Math.abs(x - b1) > Math.abs(x - b2)) {
                        x0 = b1;
                        x1 = x * 2 - x0;
                    } else {
                        x0 = x * 2 - b2;
                        x1 = b2;
                    }
                } else {
                    // With maxLevel at or right of ykph the axis starts at b1; if ykph lies in
                    // [b1, b2] maxLevel is the right end, otherwise maxLevel is the centre and b1
                    // is mirrored through it.
                    x0 = b1;
                    if (data.ykph >= b1 && data.ykph <= b2) {
                        x1 = data.maxLevel;
                        x = Math.round((b1+x1)/2);
                    } else {
                        x = data.maxLevel;
                        x1 = x * 2 - x0;
                    }
                }
            }

        } else {
            // With equal units ykph is one strike plus the net premium, in the same price
            // units as the strikes.
            data.ykph = b1 + c - d;
            Logger.debug(TAG, "ykph:"+data.ykph);
            // Example: b1=1000, c=30, d=10, b2=1100 give ykph=1020, which is inside; 20 is not
            // more than 80, so x0=2040-1100=940 and x1=1100.
            if(data.ykph > b1 && data.ykph < b2){
                x = data.ykph;
                if (Math.abs(x - b1) > Math.abs(x - b2)) {
                    x0 = b1;
                    x1 = x * 2 - x0;
                }else{
                    x0 = x * 2 - b2;
                    x1 = b2;
                }
            }else{
                // The bounds are strict, so a ykph exactly on a strike also falls back to the
                // strike range.
                x = Math.round((b1+b2)/2);
                x0 = b1;
                x1 = b2;
            }
        }
        // 横轴两端关于中间横坐标对称延伸
        data.maxX = x1 * 2 - x;
        // Each end moves out by its distance from the centre: x0=940, x=1020, x1=1100 give
        // minX=860 and maxX=1180.
        data.minX = x0 * 2 - x;

        Logger.debug(TAG, "maxX:"+data.maxX);

        // The left leg adds -c*y1 and rises y1 per price unit above b1; the right leg adds d*y2
        // and falls y2 per unit above b2. syz2 is their sum left of b1, where both are flat; syz1
        // is the sum at b2.
        float syz2 = (d * y2 - c * y1) * nct;
        float syz1 = (d * y2 + (b2 - b1 - c) * y1) * nct;
        // Value at maxX, right of b2; with the example above, equal units and nct=1, syz2=-20,
        // syz1=80 and syz3=150-70=80.
        float syz3 = ((data.maxX - b1 - c) * y1 + (d + b2 - data.maxX) * y2) * nct;

        // maxValue holds the value at b2 and maxXSyz the value at maxX; the branches below
        // compare these two to decide how the curve bends.
        data.maxValue = Math.round(syz1);
        data.minLevel = Math.round(syz2);

        int maxXSyz = Math.round(syz3);
        Logger.debug(TAG, "SyzMax:"+data.maxValue+" syzMin:"+data.minLevel+" MaxX--Syz:"+maxXSyz);

        // Upper and lower labels are the extreme of the three values, kept at 0.00 on the far side
        // of zero, e.g. 80 gives "80.00" and a max of -5 gives "0.00".
        float max = Math.max(Math.max(syz1, syz2), syz3);

        if (max <= 0) {
            data.upperLabel = "0.00";
        } else {
            data.upperLabel = new BigDecimal(max).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }
        float min = Math.min(Math.min(syz1, syz2), syz3);
        if (min >= 0) {
            data.lowerLabel = "0.00";
        } else {
            data.lowerLabel = new BigDecimal(min).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }

        //显示Y轴标注
        data.axisLabels.clear();
        // jg is the value step between neighbouring y labels; every branch assigns it, and tickA
        // after the branches also uses it.
        float jg;
        data.axisLabels.add("损益值");
        // All values non-negative and the curve still rising at maxX: the top label is maxXSyz
        // itself, followed by 7*jg down to 0.
        if (maxXSyz >= data.maxValue && data.maxValue > 0 && data.minLevel >= 0) {
            hasYkph = false;
            Logger.debug(TAG, "----------全为红-------------");

            data.axisLabels.add(String.valueOf(maxXSyz));
            jg = (Math.abs(maxXSyz) + Math.abs(data.minLevel)) / 8;
            for (int i = 7; i >= 0; i--) {
                data.axisLabels.add(new BigDecimal(jg * i).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }

            // One closed polygon: along the curve from minX to maxX, down to zero and back along
            // the zero line, ending on its first point.
            data.rightBoundary.add(new ChartPoint(data.minX, data.minLevel));
            data.rightBoundary.add(new ChartPoint(x0, data.minLevel));
            data.rightBoundary.add(new ChartPoint(x1, data.maxValue));
            data.rightBoundary.add(new ChartPoint(data.maxX, maxXSyz));

            data.rightBoundary.add(new ChartPoint(data.maxX, 0));
            data.rightBoundary.add(new ChartPoint(data.minX, 0));
            data.rightBoundary.add(new ChartPoint(data.minX, data.minLevel));

            // tickB is nine steps, one more than the eight label steps.
            data.tickB = new BigDecimal(jg * 9).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

        } else if (maxXSyz >= data.maxValue && data.maxValue > 0 && data.minLevel < 0) {
            hasYkph = true;
            Logger.debug(TAG, "----------左绿右红-------------");
            // Eight steps are shared between the loss side (|minLevel|) and the profit side
            // (maxXSyz).
            jg = NumberUtils.divide(Math.abs(data.minLevel) + Math.abs(maxXSyz), 8, 1);
            // nLeft is the loss side's share of the eight steps, kept within 1 to 7 so each side
            // has at least one; if jg comes out as 12.5 for minLevel -20 and maxXSyz 80, nLeft is
            // round(1.6)=2 and nRight is 6.
            int nLeft = Math.round(Math.abs(data.minLevel) / jg);
            if (nLeft == 8) {
                nLeft = 7;
            }
            if (nLeft == 0) {
                nLeft = 1;
            }
            int nRight = 8 - nLeft;
            float jg1 = NumberUtils.divide(maxXSyz, nRight, 1);
            float jg2 = NumberUtils.divide(Math.abs(data.minLevel), nLeft, 1);
            // The larger per-side step is taken so that both nRight*jg reaches maxXSyz and
            // nLeft*jg reaches |minLevel|.
            if (jg2 >= jg1) {
                jg = jg2;
            } else {
                jg = jg1;
            }

            // Labels run from nRight*jg down to -nLeft*jg, nine values with zero among them.
            for (int i = nRight; i >= -nLeft; i--) {
                data.axisLabels.add(new BigDecimal(jg * i).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }

            // The loss region goes from minX along the flat level to b1, up to the crossing at
            // ykph and back along zero; the profit region starts at ykph and closes through maxX
            // and b2.
            data.leftBoundary.add(new ChartPoint(data.minX, data.minLevel));
            data.leftBoundary.add(new ChartPoint(b1, data.minLevel));
            data.leftBoundary.add(new ChartPoint(data.ykph, 0));
            data.leftBoundary.add(new ChartPoint(data.minX, 0));
            data.leftBoundary.add(new ChartPoint(data.minX, data.minLevel));

            data.rightBoundary.add(new ChartPoint(data.ykph, 0));
            data.rightBoundary.add(new ChartPoint(data.maxX, 0));
            data.rightBoundary.add(new ChartPoint(data.maxX, maxXSyz));
            data.rightBoundary.add(new ChartPoint(b2, data.maxValue));
            data.rightBoundary.add(new ChartPoint(data.ykph, 0));

            // The tick is measured from the zero row, so it shrinks by one step for each step
            // given to the loss side.
            data.tickB = new BigDecimal(jg * (9 - nLeft)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

        } else if (data.maxValue < 0 && data.minLevel < 0 && maxXSyz < 0) {
            // Everything negative: labels run from 0 down to -7*jg, and the last label is minLevel
            // itself.
            hasYkph = false;
            Logger.debug(TAG, "----------全为绿-------------");
            jg = Math.abs(data.minLevel) / 8;

            for (int i = 0; i >= -7; i--) {
                data.axisLabels.add(new BigDecimal(jg * i).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
            data.axisLabels.add(String.valueOf(data.minLevel));

            data.leftBoundary.add(new ChartPoint(data.minX, 0));
            data.leftBoundary.add(new ChartPoint(data.minX, data.minLevel));
            data.leftBoundary.add(new ChartPoint(b1, data.minLevel));
            data.leftBoundary.add(new ChartPoint(b2, data.maxValue));
            data.leftBoundary.add(new ChartPoint(data.maxX, maxXSyz));
            data.leftBoundary.add(new ChartPoint(data.maxX, 0));
            data.leftBoundary.add(new ChartPoint(data.minX, 0));

            // tickB here is a single step.
            data.tickB = new BigDecimal(jg).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

        } else {
            // Every other sign mix lands here, e.g. a positive value at b2 with a lower value at
            // maxX, or a negative value at b2 that turns positive by maxX.
            hasYkph = true;
            Logger.debug(TAG, "----------分3块-------------");

            int nLeft = 7;
            // The curve dips below zero at b2 and ends positive, so the negative side is sized by
            // |minLevel| against maxXSyz.
            if (maxXSyz > 0 && data.maxValue < 0) {
                jg = NumberUtils.divide(Math.abs(data.minLevel) + Math.abs(maxXSyz), 8, 1);
                nLeft = Math.round(Math.abs(data.minLevel) / jg);
                if (nLeft == 8) {
                    nLeft = 7;
                }
                if (nLeft == 0) {
                    nLeft = 1;
                }
                int nRight = 8 - nLeft;

                float jg1 = NumberUtils.divide(Math.abs(maxXSyz), nRight, 1);
                float jg2 = NumberUtils.divide(Math.abs(data.minLevel), nLeft, 1);
                if (jg2 >= jg1) {
                    jg = jg2;
                } else {
                    jg = jg1;
                }
            } else {
                // t is the lower of the value at maxX and the left-flat value, so the negative side
                // is sized by the deepest point.
                int t = maxXSyz < data.minLevel ? maxXSyz : data.minLevel;
                jg = NumberUtils.divide(Math.abs(data.maxValue) + Math.abs(t), 8, 1);
                // Same share rule as above, but the profit side is the value at b2 and the loss
                // side is the deeper of the two outer values.
                int rounded = Math.round(Math.abs(t) / jg);
                // 取整结果为8时保留7
                if (rounded != 8) {
                    nLeft = rounded;
                }
                if (nLeft == 0) {
                    nLeft = 1;
                }
                float jg1 = NumberUtils.divide(Math.abs(data.maxValue), 8 - nLeft, 1);
                float jg2 = NumberUtils.divide(Math.abs(t), nLeft, 1);
                if (jg2 >= jg1) {
                    jg = jg2;
                } else {
                    jg = jg1;
                }
            }

            // nLeft defaults to 7 and is kept between 1 and 7 in both sub-cases, so
            // 8-nLeft+nLeft+1 gives nine labels.
            for (int i = 8 - nLeft; i >= -nLeft; i--) {
                data.axisLabels.add(new BigDecimal(jg * i).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
            data.tickB = new BigDecimal((9 - nLeft) * jg).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

            // A positive flat level puts the same left triangle into rightBoundary instead of
            // leftBoundary.
            if (data.minLevel > 0) {
                data.rightBoundary.add(new ChartPoint(data.minX, data.minLevel));
                data.rightBoundary.add(new ChartPoint(b1, data.minLevel));
                data.rightBoundary.add(new ChartPoint(data.ykph, 0));
                data.rightBoundary.add(new ChartPoint(data.minX, 0));
                data.rightBoundary.add(new ChartPoint(data.minX, data.minLevel));
            } else {
                data.leftBoundary.add(new ChartPoint(data.minX, data.minLevel));
                data.leftBoundary.add(new ChartPoint(b1, data.minLevel));
                data.leftBoundary.add(new ChartPoint(data.ykph, 0));
                data.leftBoundary.add(new ChartPoint(data.minX, 0));
                data.leftBoundary.add(new ChartPoint(data.minX, data.minLevel));
            }
            // data.points and rightBoundary swap the middle triangle and right tail, so the region
            // drawn as profit follows whichever side of maxLevel is positive.
            if (data.maxValue < 0 && maxXSyz > 0) {
                data.points.add(new ChartPoint(data.ykph, 0));
                data.points.add(new ChartPoint(b2, data.maxValue));
                data.points.add(new ChartPoint(data.maxLevel, 0));
                data.points.add(new ChartPoint(data.ykph, 0));
                data.rightBoundary.add(new ChartPoint(data.maxLevel, 0));
                data.rightBoundary.add(new ChartPoint(data.maxX, 0));
                data.rightBoundary.add(new ChartPoint(data.maxX, maxXSyz));
                data.rightBoundary.add(new ChartPoint(data.maxLevel, 0));

            } else {
                data.rightBoundary.add(new ChartPoint(data.ykph, 0));
                data.rightBoundary.add(new ChartPoint(b2, data.maxValue));
                data.rightBoundary.add(new ChartPoint(data.maxLevel, 0));
                data.rightBoundary.add(new ChartPoint(data.ykph, 0));
                data.points.add(new ChartPoint(data.maxLevel, 0));
                data.points.add(new ChartPoint(data.maxX, 0));
                data.points.add(new ChartPoint(data.maxX, maxXSyz));
                data.points.add(new ChartPoint(data.maxLevel, 0));
            }
        }


        // tickA is ten steps, derived from the same step jg as the labels.
        data.tickA = new BigDecimal(jg * 10).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        // Price labels use x0, x and x1, not the widened minX and maxX, with pointDecimal passed
        // for both precision arguments, then the axis title.
        data.bottomLabels.clear();
        data.bottomLabels.add(NumberUtils.formatPrice((float) x0, pointDecimal, pointDecimal));
        data.bottomLabels.add(NumberUtils.formatPrice((float) x, pointDecimal, pointDecimal));
        data.bottomLabels.add(NumberUtils.formatPrice((float) x1, pointDecimal, pointDecimal));
        data.bottomLabels.add("股价");

        // Only the branches that set hasYkph true fill the crossing labels; the other two leave
        // them as data.clear() left them.
        if (hasYkph) {
            Logger.debug(TAG, "isHasYkph:" + hasYkph);
            // The break-even text is set only when it lies right of b1 and the value at b2 is
            // not negative; the second level is shown only when it falls strictly inside the
            // visible axis.
            if (data.ykph > b1 && data.maxValue >= 0) {
                data.ykphLabel = NumberUtils.formatPrice((float) data.ykph, pointDecimal, pointDecimal);
            }
            if (data.maxLevel > data.minX && data.maxLevel < data.maxX) {
                data.label = NumberUtils.formatPrice((float) data.maxLevel, pointDecimal, pointDecimal);
            }
            Logger.debug(TAG, "YKPHText:" + data.ykphLabel + " YKPHText2:" + data.label);

        }

        // The view receives the same data instance on every call, now refilled.
        view.setPolicyData(data);

    }

}
