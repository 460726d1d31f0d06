/*
 * Receives single stock updates from Hq10Presenter, flagged as streamed or not.
 */
package com.sellalia.common.hq.callback;

import com.sellalia.common.bean.StockInfo;

public interface StockListView {
    void onStockUpdate(StockInfo s, int pageId, boolean streamed);
}
