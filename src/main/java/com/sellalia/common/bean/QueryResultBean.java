/*
 * Adds a type and string code, name, price, volume and remark to the TradeRecordBase fields.
 */
package com.sellalia.common.bean;

public class QueryResultBean extends TradeRecordBase {
    public int type;

    public String code; // 证券代码
    public String name; // 证券名称
    public String price; // 成交价格/合同价格
    public String volume; // 成交数量/合同数量
    public String remark;

}
