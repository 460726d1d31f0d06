/*
 * Declares the inputs a two-instrument policy chart supplies, which are a price and an instrument
 * for each side plus a hand count. setPolicyData receives the computed chart result.
 */
package com.sellalia.policy.view;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.balance.ResettableChartData;

public interface PolicyDisplay {

    /**
     * Each implementation shown here returns 0.
     */
    int getType();

    /**
     * 获取左边品种价格
     */
    int getLeftPrice();

    /**
     * 获取右边品种价格
     */
    int getRightPrice();

    /**
     * 获取该图表的左边的股票
     */
    StockInfo getLeftStock();

    /**
     * 获取该图表的右边的股票
     */
    StockInfo getRightStock();

    /**
     * 获取该图表的当前手数
     */
    int getHandNum();

    /**
     * 传入图表数据（由算法计算后的结果）
     */
    void setPolicyData(ResettableChartData data);
}
