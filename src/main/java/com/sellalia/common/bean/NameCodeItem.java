/*
 * Trade record that adds a name and a code to the TradeRecordBase fields.
 */
package com.sellalia.common.bean;

public class NameCodeItem extends TradeRecordBase {

    public String name;
    public String code;
}
