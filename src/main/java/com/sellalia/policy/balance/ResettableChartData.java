/*
 * Chart model variant that adds a point list, two level fields and a label, with a clear() that
 * also resets its own additions.
 */
package com.sellalia.policy.balance;

import java.util.ArrayList;
import java.util.List;

public class ResettableChartData extends ProfitChartModel {
    public int maxLevel;
    public int minLevel;
    public String label;
    public List<ChartPoint> points = new ArrayList<>();

    /**
     * Empties the boundary, point and label lists and nulls ykphLabel and label, while numeric
     * fields, upperLabel and lowerLabel keep their values.
     */
    @Override
    public void clear() {
        this.leftBoundary.clear();
        this.rightBoundary.clear();
        this.points.clear();
        this.bottomLabels.clear();
        this.axisLabels.clear();
        this.ykphLabel = null;
        this.label = null;
    }
}
