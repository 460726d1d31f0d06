package com.sellalia.common.bean;

/**
 * 盘口的一行: 左右两栏, 各有名称, 价格与数量.
 */
public class DishRow {
    public String leftLabel;
    public PriceData leftPrice;
    public PriceData leftData;
    public String rightLabel;
    public PriceData rightPrice;
    public PriceData rightData;

    /**
     * Stores each reference as given, with no null check, so any label or price-data field may be
     * null.
     */
    public DishRow(String leftLabel, PriceData leftPrice, PriceData leftData,
                   String rightLabel, PriceData rightPrice, PriceData rightData) {
        this.leftLabel = leftLabel;
        this.leftPrice = leftPrice;
        this.leftData = leftData;
        this.rightLabel = rightLabel;
        this.rightPrice = rightPrice;
        this.rightData = rightData;
    }
}
