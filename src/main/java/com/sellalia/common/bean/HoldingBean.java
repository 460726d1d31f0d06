package com.sellalia.common.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 持仓的一项 (证券, 股东账号, 持有/可用数量), 用于备兑锁定/解锁.
 */
public class HoldingBean {
    public String code;             //证券代码
    public String name;             //证券名称
    public int market;
    public String stockAccount;     //股东账号
    /**
     * The counts are strings. fieldValues is a LinkedHashMap and iterates field numbers in the
     * order they were put.
     */
    public String holdAmount;       //持有数量
    public String usableAmount;     //可用数量
    public String lockableCount;    //可锁定数量
    public String unlockableCount;  //可解锁数量
    /** 字段号 -> 显示的值 */
    public Map<Integer, String> fieldValues = new LinkedHashMap<>();
}
