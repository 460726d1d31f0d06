/*
 * Sends a detail request built from StockParams over the quote connection and hands each
 * PageResult reply to a StockDetailView. Event types 100 and 101 are handled the same way, and
 * items of any other class are dropped without notice.
 */
package com.sellalia.common.hq.presenter;

import android.arch.lifecycle.Lifecycle;

import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.PageResult;
import com.sellalia.common.bean.StockParams;
import com.sellalia.common.hq.callback.StockDetailView;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.utils.Logger;

public class Hq16Presenter extends BasePresenterNew<StockDetailView> {

    private static final String TAG = Hq16Presenter.class.getSimpleName();

    public Hq16Presenter(StockDetailView view, Lifecycle lifecycle) {
        super(lifecycle);
        this.setView(view);
    }

    public void requestDetail(StockParams stockParams) {
        QuoteRequests.sendRequest(ConnectionManager.getInstance().getHqClient(), stockParams);
    }

    @Override
    public void onEventType2(int type, int typeChild, int eventC, int pageId, Object item, MessageEvent rawEvent) {
        Logger.debug(TAG, "onEvent--->type:" + "行情10" + "--->[" + type + "," + eventC + "]");
        // No streamed flag is passed, so the view cannot tell a type 101 reply from a type 100
        // one.
        switch (type) {
            case 100:
                if (item instanceof PageResult) {
                    getView().onDetailUpdate((PageResult) item, pageId);
                }
                break;
            case 101:
                if (item instanceof PageResult) {
                    getView().onDetailUpdate((PageResult) item, pageId);
                }
                break;
        }
    }
}
