/*
 * Trade record with a code and a count; type defaults to 9 and flag to 1.
 */
package com.sellalia.common.bean;

public class ConditionItem extends TradeRecordBase {
    public String code;
    public int count;
    public int type;
    public int flag;        // 标记

    public ConditionItem() {
        this.type = 9;
        this.flag = 1;
    }
}
