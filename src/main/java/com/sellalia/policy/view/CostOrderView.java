/*
 * Declares what an order chart view supplies for a profit calculation: hand count, instrument,
 * average cost as text and price. setOrderData receives the computed ProfitChartModel back.
 */
package com.sellalia.policy.view;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.balance.ProfitChartModel;

public interface CostOrderView {

    /**
     * 获取手数
     */
    int getHandNum();

    /**
     * 获取品种
     */
    StockInfo getStock();

    /**
     * 获取某个品种的成本均价
     */
    String getCbj();

    /**
     * 获取某个品种的价格
     */
    int getPrice();

    /**
     * 传入图表绘制所需要的数据
     */
    void setOrderData(ProfitChartModel data);
}
