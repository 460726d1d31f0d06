/*
 * Named parameter value in a trade record; kind defaults to 1.
 */
package com.sellalia.common.bean;

public class ParamItem extends TradeRecordBase {

    public String name;
    public String value;
    public int kind;

    public ParamItem() {
        this.kind = 1;
    }
}
