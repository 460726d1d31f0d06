package com.sellalia.policy.balance;

/**
 * One corner of a profit/loss polygon: the underlying's price on the X axis and the profit or
 * loss on the Y axis, in the chart model's units.
 */
public class ChartPoint {
    /**
     * X coordinate of the corner. The name index is kept as it stands; the class comment gives
     * this field the profit or loss on the Y axis.
     */
    public int price;
    public int index;

    public ChartPoint(int price, int index) {
        this.price = price;
        this.index = index;
    }
}
