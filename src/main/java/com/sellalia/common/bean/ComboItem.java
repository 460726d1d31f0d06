package com.sellalia.common.bean;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 组合持仓的一项 (组合策略, 两条腿的合约与方向, 价格与数量), 供拆分组合与到期提醒使用.
 */
public class ComboItem implements Serializable {
    /**
     * values is a LinkedHashMap, so iterating it gives field numbers in the order they were put.
     * Prices and amounts are strings, while market, the sides and releaseDate are ints.
     */
    public int index;
    public String label;
    public String comboCode;        //组合编码
    public String comboName;
    public String strategyCode;     //组合策略
    public String strategyName;
    public int market;
    public int legCount;
    public String firstLegCode;     //第一腿合约代码
    public int firstLegSide;
    public String firstLegFlag;
    public String secondLegCode;    //第二腿合约代码
    public int secondLegSide;
    public String secondLegFlag;
    public String comboPrice;
    public String comboAmount;      //组合数量
    public String totalPrice;
    public String unitMargin;
    public String price;
    public String amount;
    public String account;
    public String seat;
    public int releaseDate;         //解除日
    /** 字段号 -> 显示的值 */
    public Map<Integer, String> values = new LinkedHashMap<>();
}
