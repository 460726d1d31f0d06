/*
 * Holds what a profit/loss chart draws: tick line positions, the Y scale top, the X range, the
 * break-even point and its label, axis and bottom labels, extreme-value labels, and two point
 * lists outlining the left and right regions. All fields are public and are filled by callers.
 */
package com.sellalia.policy.balance;

import java.util.ArrayList;
import java.util.List;

/**
 * desc   : 用于描述损益的各区域内容
 */

public class ProfitChartModel {

    /**
     * A线
     */
    public int tickA;
    /**
     * 刻度最大值
     */
    public int maxValue;
    /**
     * B线
     */
    public int tickB;
    /**
     * X轴对应坐标的最大值、最小值
     */
    public int maxX;
    public int minX;
    /**
     * X轴盈亏平衡点刻度
     */
    public int ykph;
    /**
     * X轴盈亏平衡点刻度标签
     */
    public String ykphLabel;
    /**
     * Y轴刻度值
     */
    public List<String> axisLabels = new ArrayList<>();
    /**
     * X轴底部刻度值
     */
    public List<String> bottomLabels = new ArrayList<>();
    /**
     * Y轴最大损益值刻度值
     */
    public String upperLabel = "";
    /**
     * Y轴最大亏损值刻度值
     */
    public String lowerLabel = "";
    /**
     * Outline points of the left region in drawing order; the calculators close each outline by
     * repeating its first point at the end.
     */
    public List<ChartPoint> leftBoundary = new ArrayList<>();
    public List<ChartPoint> rightBoundary = new ArrayList<>();

    /**
     * Resets only the four lists and the break-even label; numeric fields and the upper and lower
     * labels keep their previous values.
     */
    public void clear() {
        leftBoundary.clear();
        rightBoundary.clear();

        bottomLabels.clear();
        axisLabels.clear();

        ykphLabel = null;

    }
}
