/*
 * Callbacks driven by QqOrderPresenter, which reads the max-open request and pushes results,
 * codes, details, quotes and messages.
 */
package com.sellalia.options.qqtrade.view;

import com.sellalia.common.bean.EntrustInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.protocol.RecordTable;

import java.util.List;

public interface QqOrderView {
    EntrustInfo getMaxOpenQty(boolean isCall);

    void showOrderResult(RecordTable records);

    void showQuoteCodes(List<String> codes);

    /**
     * isQuotePush is true when QqOrderPresenter receives the detail under arg1 101.
     */
    void showOrderDetail(boolean isQuotePush, StockInfo stockInfo);

    void showQuotes(List<StockInfo> stockInfos);

    void showNotice(String notice);

    void showCodeName(String codeName);

    void showWarning(String current);
}
