package com.sellalia.common.bean;

/**
 * A plain holder of string fields; all of them stay null until set.
 */
public class AccountRequest {

    /**
     * market is a string here, unlike the int market used in HoldingBean and ComboItem.
     */
    public String market;   // 交易市场
    public String code;     // 证券代码
    public String name;     // 证券名称
    public String value;
    public String remark;   // 备注
    public String extra;    // 保留字段
}
