/*
 * Interface for receiving one stock quote result along with a success flag.
 */
package com.sellalia.hq.callback;

import com.sellalia.common.bean.StockInfo;

public interface QuoteCallback {
    void onQuote(boolean sucess, StockInfo stockInfo);
}
