/*
 * Trade record carrying a count, a flag and two strings that start empty rather than null.
 */
package com.sellalia.common.bean;

public class CountItem extends TradeRecordBase {

    public int count;
    public String text;
    public String label;
    public int flag;

    public CountItem() {
        this.text = "";
        this.label = "";
    }
}
