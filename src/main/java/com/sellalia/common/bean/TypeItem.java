/*
 * Trade record with one type code that defaults to 9, as ConditionItem's does.
 */
package com.sellalia.common.bean;

public class TypeItem extends TradeRecordBase {

    public int type;

    public TypeItem() {
        this.type = 9;
    }
}
