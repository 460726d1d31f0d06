/*
 * Trade record with a code and a name; remark starts as an empty string.
 */
package com.sellalia.common.bean;

public class PairItem extends TradeRecordBase {

    public String code;
    public String name;
    public String remark;

    public PairItem() {
        this.remark = "";
    }
}
