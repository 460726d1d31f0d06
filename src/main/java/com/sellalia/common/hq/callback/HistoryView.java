/*
 * Receives history replies from Hq26Presenter, either as underlying entries or as one stock per
 * code.
 */
package com.sellalia.common.hq.callback;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;

import java.util.List;

public interface HistoryView {
    void onHistoryLoaded(List<UnderlyingItem> data, int pageId);
    void onHistoryGrouped(List<StockInfo> data, int pageId);
}
