/*
 * Trade record that adds a code, a name and a count.
 */
package com.sellalia.common.bean;

public class RecordItem extends TradeRecordBase {

    public String code;
    public String name;
    public int count;
}
