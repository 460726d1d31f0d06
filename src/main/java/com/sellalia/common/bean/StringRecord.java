package com.sellalia.common.bean;

/**
 * Plain holder; every field is null until it is set.
 */
public class StringRecord {
    // 调用方使用的其他项
    public String confirmFlag;
    public String detail;
    public String taFlag;
    public String account;
    public String password;


    public String value;
    public String code;
    public String market;
    public String name;
    public String remark;
}
