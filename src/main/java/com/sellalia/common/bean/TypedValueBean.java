/*
 * Groups a byte market, a stock code and an integer count.
 */
package com.sellalia.common.bean;

public class TypedValueBean {
    public byte market;
    public String  stockCode;
    public int count;
}
