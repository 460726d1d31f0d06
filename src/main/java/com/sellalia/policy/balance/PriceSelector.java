/*
 * Picks one price from a StockInfo by a fixed fallback order, returning the first nonzero field.
 */
package com.sellalia.policy.balance;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.Logger;

public class PriceSelector {

    private static final String TAG = "q";

    /**
     * With isSell true, askPrice is tried before bidPrice, otherwise bidPrice first; lastPrice
     * then preClose follow, and 0 is returned when all four are 0, e.g. isSell with ask 0 and bid
     * 120 returns 120.
     */
    public static int selectPrice(StockInfo stockInfo, boolean isSell) {
        if (isSell) {
            if (stockInfo.askPrice != 0) {
                Logger.debug(TAG, "取 卖一价");
                return stockInfo.askPrice;
            } else if (stockInfo.bidPrice != 0) {
                Logger.debug(TAG, "取 买一价");
                return stockInfo.bidPrice;
            }
        } else {
            if (stockInfo.bidPrice != 0) {
                Logger.debug(TAG, "取 买一价");
                return stockInfo.bidPrice;
            } else if (stockInfo.askPrice != 0) {
                Logger.debug(TAG, "取 卖一价");
                return stockInfo.askPrice;
            }
        }

        if (stockInfo.lastPrice != 0) {
            Logger.debug(TAG, "取 现价");
            return stockInfo.lastPrice;
        } else if (stockInfo.preClose != 0) {
            Logger.debug(TAG, "取 昨收价");
            return stockInfo.preClose;
        }

        return 0;
    }
}
