/*
 * Type byte, underlying code and a boxed Short that stays null until set.
 */
package com.sellalia.common.bean;

public class ShortItem {

    public byte type;
    public String code;         // 标的代码
    public Short shortValue;
}
