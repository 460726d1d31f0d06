/*
 * Receives stock lists from Hq36Presenter, which are empty when the reply is of type 102.
 */
package com.sellalia.common.hq.callback;

import com.sellalia.common.bean.StockInfo;

import java.util.List;

public interface TimeSeriesView {
    void onListLoaded(List<StockInfo> data, int pageId);
}
