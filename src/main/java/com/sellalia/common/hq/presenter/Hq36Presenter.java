/*
 * Sends a list of stock codes, with the wanted field codes, over connection client 2 and forwards
 * the resulting stock list to a TimeSeriesView. Only replies with send code 145 and receive code
 * 36 are handled. Type 102 yields an empty list instead of data.
 */
package com.sellalia.common.hq.presenter;

import android.arch.lifecycle.Lifecycle;

import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.hq.callback.TimeSeriesView;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.net.protocol.ReceiveHandler;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class Hq36Presenter extends BasePresenterNew<TimeSeriesView> {

    private final ReceiveHandler requester;

    public Hq36Presenter(TimeSeriesView view, Lifecycle lifecycle) {
        super(lifecycle);
        this.setView(view);
        this.requester = ConnectionManager.getInstance().getClient(2);
    }

    public void requestByCodes(List<StockInfo> stockCodes, List<Integer> fieldCodes, int pageId) {
        QuoteRequests.sendCodeList(requester, stockCodes, fieldCodes, pageId);
    }

    @Override
    public void onEventType2(int type, int sendCode, int rcvCode, int pageId, Object item, MessageEvent rawEvent) {
        if (rcvCode == 36 && sendCode == 145) {
            Logger.debug(className, "onEvent--->type:行情--->[" + type + "," + rcvCode + "]");

            switch (type) {
                case 100:
                    List<StockInfo> list = (List<StockInfo>) item;
                    // The page id comes from rawEvent, not from the pageId parameter. The cast
                    // only checks that the item is a List, so element types are not verified here.
                    getView().onListLoaded(list, rawEvent.pageId);
                    break;
                case 102:
                    getView().onListLoaded(new ArrayList<StockInfo>(), rawEvent.pageId);
                    break;
            }
        }
    }
}
