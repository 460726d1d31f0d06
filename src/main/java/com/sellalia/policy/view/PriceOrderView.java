/*
 * Declares the inputs an order chart view supplies (hand count, instrument, price and type) and a
 * setter for the computed ProfitChartModel.
 */
package com.sellalia.policy.view;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.balance.ProfitChartModel;

public interface PriceOrderView {

    /**
     * 获取手数
     */
    int getHandNum();

    /**
     * 获取品种
     */
    StockInfo getStock();

    /**
     * 获取某品种的价格
     */
    int getPrice();

    /**
     * 获取当前品种的类型
     */
    int getType();

    void setOrderData(ProfitChartModel data);
}
