/*
 * Trade record with a single integer query flag that starts at 0.
 */
package com.sellalia.common.bean;

public class QueryFlagItem extends TradeRecordBase {
    public int flag;

    public QueryFlagItem() {
        this.flag = 0;
    }
}
