/*
 * Interface for receiving a list of stock quote results in one call.
 */
package com.sellalia.hq.callback;

import com.sellalia.common.bean.StockInfo;

import java.util.List;

public interface QuoteListCallback {
    void onQuoteList(List<StockInfo> quoteList);
}
