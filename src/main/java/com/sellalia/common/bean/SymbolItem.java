/*
 * Type byte, security code and a boxed Short that stays null until assigned.
 */
package com.sellalia.common.bean;

public class SymbolItem {

    public byte type;
    public String code;       // 证券代码
    public Short shortValue;
}
