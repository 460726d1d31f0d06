/*
 * Receives page results from Hq16Presenter for both reply types it handles.
 */
package com.sellalia.common.hq.callback;

import com.sellalia.common.bean.PageResult;

public interface StockDetailView {
    void onDetailUpdate(PageResult result, int pageId);
}
