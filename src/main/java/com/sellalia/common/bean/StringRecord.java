/*
 * Five string fields (value, code, market, name, remark), all null until set.
 */
package com.sellalia.common.bean;

public class StringRecord {
    public String value;
    public String code;
    public String market;
    public String name;
    public String remark;
}
