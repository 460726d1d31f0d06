/*
 * Sends a board request for one market and id over the quote connection and passes the stock
 * updates that come back to a StockListView. Replies of event type 100 and 101 are both forwarded
 * and differ only in the streamed flag. Items that are not a StockInfo are ignored.
 */
package com.sellalia.common.hq.presenter;

import android.arch.lifecycle.Lifecycle;

import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.hq.callback.StockListView;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.utils.Logger;

public class Hq10Presenter extends BasePresenterNew<StockListView> {

    private static final String TAG = Hq10Presenter.class.getSimpleName();

    public Hq10Presenter(StockListView view, Lifecycle lifecycle) {
        super(lifecycle);
        this.setView(view);
    }

    /**
     * The pageId travels with the request and comes back in onEventType2, so a view can tell its
     * own replies from those of other pages.
     */
    public void sendRequest(int market, String id, int pageId) {
        QuoteRequests.sendBoardRequest(ConnectionManager.getInstance().getHqClient(), market, id, pageId);
    }

    @Override
    public void onEventType2(int type, int typeChild, int eventC, int pageId, Object item, MessageEvent rawEvent) {
        Logger.debug(TAG, "onEvent--->type:" + "行情10" + "--->[" + type + "," + eventC + "]");
        switch (type) {
            case 100:
                if (item instanceof StockInfo) {
                    getView().onStockUpdate((StockInfo) item, pageId, false);
                }
                break;
            case 101:
                if (item instanceof StockInfo) {
                    getView().onStockUpdate((StockInfo) item, pageId, true);
                }
                break;
        }
    }
}
