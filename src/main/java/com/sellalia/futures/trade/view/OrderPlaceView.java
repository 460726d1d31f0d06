/*
 * Callbacks FundQueryPresenter uses: balance column names with matching widths, parsed position
 * records shown as orders, loading state and error text.
 */
package com.sellalia.futures.trade.view;

import com.sellalia.futures.trade.bean.FuturesRecord;

import java.util.List;

public interface OrderPlaceView {
    void showLoading();

    void hideLoading();

    void showBalances(List<String> balanceValues, List<Integer> columnWidths);

    void showOrders(List<FuturesRecord> orders);

    void showError(String error);
}
