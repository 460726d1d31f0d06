/*
 * Stock order row with direction, side, hold and covered flags, decimals, code, name and market;
 * selected starts false and min and max start at -1, the same defaults that OrderSpec and
 * PriceData use.
 */
package com.sellalia.common.bean;

public class StockOrder {
    public int coveredFlag;
    public int direction;
    public byte decimals;
    public int holdType;
    public int side;
    public int id;
    public String tradeCode;


    public String code;
    public String name;
    public String remark;
    public byte market;
    public byte type;
    public boolean selected;
    public int min;
    public int max;
    public boolean enabled;

    public StockOrder() {
        this.selected = false;
        this.min = -1;
        this.max = -1;
    }
}
