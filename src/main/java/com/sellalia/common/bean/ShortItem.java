package com.sellalia.common.bean;

/**
 * shortValue is a boxed Short and stays null until set.
 */
public class ShortItem {
    // 调用方使用的其他项
    public String market;
    public int count;


    public byte type;
    public String code;         // 标的代码
    public Short shortValue;
}
