package com.sellalia.common.bean;

/**
 * Same layout as ShortItem; shortValue is boxed and can be null.
 */
public class SymbolItem {
    // 调用方使用的其他项
    public String market;
    public int start;


    public byte type;
    public String code;       // 证券代码
    public Short shortValue;
}
