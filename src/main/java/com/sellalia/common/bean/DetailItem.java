/*
 * Plain detail row: type, market, security code and name, buy/sell flag, extra data and remark.
 */
package com.sellalia.common.bean;

public class DetailItem {

    public int type;
    public String market;
    public String code;     // 证券代码
    public String name;     // 证券名称
    public int flag;        // 买卖标志
    public String extra;    // 额外数据
    public String remark;   // 备注
}
