/*
 * Sends quote requests over the app's quote connection and routes the response objects to a target
 * according to the callback interfaces it implements. The constructor caches the QlMobileApp
 * singleton, whose mHqNet is used by both send methods. handleEvent chooses a branch from the
 * msgType, what and arg codes, then checks both the payload type and the target type. Any other
 * code combination, payload or target is ignored without error.
 */
package com.sellalia.hq.handler;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BasePresenter;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.hq.callback.QuoteCallback;
import com.sellalia.hq.callback.QuoteListCallback;

public class HqMessageHandler<T> extends BasePresenter {
    private QlMobileApp app;

    /**
     * May be of any type, but it receives results only if it implements QuoteCallback or
     * QuoteListCallback.
     */
    private T target;

    public HqMessageHandler(T target) {
        this.app = QlMobileApp.getInstance();
        this.target = target;
    }

    /**
     * 发送基本请求
     */
    public void sendRequest(int type, String cmd) {
        QuoteRequests.sendBoardRequest(app.mHqNet, type, cmd);
    }

    public void sendBytesRequest(String queryCmdLast, byte[] dadaOld) {
        // queryCodeType is static on QlMobileApp, so this value is shared app-wide until something
        // overwrites it; it is set before the request goes out.
        QlMobileApp.queryCodeType = 2;
        QuoteRequests.sendCodeRequest(app.mHqNet, queryCmdLast, dadaOld);
    }

    @Override
    public void handleEvent(int msgType, int what, int arg, Object object) {
        switch (msgType) {
            // Only msgType 0 is handled.
            case 0:/*接收响应的数据*/
                switch (what) {
                    case 100:
                        switch (arg) {
                            case 10:/*单对象 单条数据*/
                                // A StockInfo under arg 10 goes to onQuote with false; what 101
                                // below takes the same path with true, so the flag tells the
                                // target which code produced the quote.
                                if (object instanceof StockInfo) {
                                    if (target instanceof QuoteCallback) {
                                        ((QuoteCallback) target).onQuote(false, (StockInfo) object);
                                    }
                                }

                                break;
                            case 11:/* 多对象 多条数据*/
                                // Only the SelectionState's items list is passed on to
                                // onQuoteList.
                                if (object instanceof SelectionState) {
                                    if (target instanceof QuoteListCallback) {
                                        ((QuoteListCallback) target).onQuoteList(((SelectionState) object).items);
                                    }
                                }
                                break;
                        }
                        break;

                    case 101:
                        switch (arg) {
                            case 10:
                                if (object instanceof StockInfo) {
                                    if (target instanceof QuoteCallback) {
                                        ((QuoteCallback) target).onQuote(true, (StockInfo) object);
                                    }
                                }
                                break;
                        }
                        break;
                }
                break;
        }
    }
}
