/*
 * Receives every stock Hq29Presenter collected across the pages of one query.
 */
package com.sellalia.common.hq.callback;

import com.sellalia.common.bean.StockInfo;

import java.util.ArrayList;

public interface PagedListView {
    void onPageLoaded(ArrayList<StockInfo> data, int pageId);
}
