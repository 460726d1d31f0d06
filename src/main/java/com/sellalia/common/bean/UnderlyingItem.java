/*
 * Serializable option-underlying entry with code, market, name, contract date, menu type and
 * paging fields. It is ordered by its code read as an integer.
 */
package com.sellalia.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 期权列表
 *
 */
public class UnderlyingItem implements Serializable, Comparable {
    public String code;          // 证券代码
    public byte market;          // 市场
    public String name;          // 证券名字
    public int contractDate;     // 合约日期
    public byte menuType;        // 菜单类型
    public short startPos;
    public short requestCount;   // 请求的个数
    public double prevClose;     // 标的昨收价
    public double reserved;
    public byte flag;

    /**
     * Created empty in the constructor, so callers can add codes without a null check.
     */
    public List<Integer> extraCodes;

    public UnderlyingItem() {
        this.menuType = 0;
        this.extraCodes = new ArrayList<Integer>();
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "股票名称：" + name +
                " 股票市场代码:" + market +
                " 股票代码:" + code +
                " 合约日期:" + contractDate +
                "菜单类型:" + menuType +
                "起始位置：" + startPos +
                "请求数量:" + requestCount +
                "标的昨收价:" + prevClose;
    }

    /**
     * Implements the raw Comparable, so the argument is cast and any other type throws
     * ClassCastException; sorting a list of these orders it by numeric code.
     */
    @Override
    public int compareTo(Object another) {
        UnderlyingItem underlying = (UnderlyingItem) another;
        return this.compareCode(underlying);
    }

    /**
     * @param underlying underlying对象
     * @return 两个代码数值之差
     */
    public int compareCode(UnderlyingItem underlying) {
        // Parses both codes as int and subtracts: "600000" against "510050" gives 89950, which is
        // positive, so the first sorts after the second. Leading zeros do not matter, and a null
        // or non-numeric code throws NumberFormatException.
        return Integer.parseInt(this.code) - Integer.parseInt(underlying.getCode());
    }

}
