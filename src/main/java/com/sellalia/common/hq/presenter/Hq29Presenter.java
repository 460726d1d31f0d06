/*
 * Runs a paged id-list query whose market ids come from an ini section. It asks for the next page
 * while replies come back full and then hands all collected stocks to a PagedListView in one call.
 * Only replies with send code 145, receive code 29 and the page id of the latest request are used.
 * pendingItems and totalCount carry state from page to page and are reset when the query ends,
 * either on delivery or on an event of type 102.
 */
package com.sellalia.common.hq.presenter;

import android.arch.lifecycle.Lifecycle;

import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.ConnectConfig;
import com.sellalia.common.bean.SectionList;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.hq.callback.PagedListView;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.net.protocol.ReceiveHandler;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public class Hq29Presenter extends BasePresenterNew<PagedListView> {

    private static final String TAG = Hq29Presenter.class.getSimpleName();
    /**
     * A reply holding exactly this many items triggers a request for the next page; fewer ends the
     * query.
     */
    private final int pageSize = 10;
    private ReceiveHandler requester;
    private int requestId;
    private int totalCount = 0;
    private int packetCount;
    /**
     * Holds the items from every page of the current query until the short final page arrives.
     */
    private List<StockInfo> pendingItems = new ArrayList();

    public Hq29Presenter(PagedListView view, Lifecycle lifecycle) {
        super(lifecycle);
        this.setView(view);
        this.requester = ConnectionManager.getInstance().getHqClient();
    }

    public void requestPage(int requestId) {
        this.requestId = requestId;
        ConnectConfig config = new ConnectConfig();
        // The running total of received items goes out as the offset for the next page; it is
        // reset when a query completes or fails, so a new query starts from the beginning.
        config.reserved = (short) totalCount;
        config.retryCount = 10;
        List<Integer> marketIds = new ArrayList();
        IniFile iniFile = app.getTradMIniFile();
        int i = 0;
        // The section's cn key gives how many entries to read. Each entry cN is split on commas,
        // and the field at index 2 must parse as an integer, or parseInt throws
        // NumberFormatException.
        int limit = iniFile.getInt("opt_重要通告查询", "cn", i);
        while (i < limit) {
            i++;
            String mInfo = iniFile.getString("opt_重要通告查询", "c" + i, "");
            String s1 = QuoteUtils.getField(mInfo, 1, ',');
            String s2 = QuoteUtils.getField(mInfo, 2, ',');
            Logger.debug(TAG, "opt_重要通告查询:" + s1 + "//" + s2);
            marketIds.add(Integer.parseInt(s2));
        }
        QuoteRequests.sendIdList(requester, config, marketIds, requestId);
    }

    @Override
    public void onEventType2(int type, int sendCode, int rcvCode, int pageId, Object item, MessageEvent rawEvent) {
        if (sendCode == 145 && rcvCode == 29) {
            android.util.Log.d(TAG, "onEvent--->type:" + "行情" + "--->[" + type + "," + rcvCode + "]");
            switch (type) {
                case 100:
                    if (pageId == requestId && item instanceof SectionList) {
                        // With no view, handling stops before the counters move, so the reply is
                        // neither counted nor stored.
                        if (getView() == null) return;
                        SectionList result = (SectionList) item;
                        // Example: 25 results arrive as 10, 10 and 5, so the offsets sent are 0,
                        // 10 and 20, and the short third reply delivers all 25 items.
                        packetCount = result.limit;
                        totalCount += packetCount;
                        android.util.Log.e(TAG, "29接口返回数据包的个数------>"+packetCount);
                        pendingItems.addAll(result.items);
                        // A full page means more data may follow, so the next page is requested.
                        if (packetCount == pageSize) {
                            requestPage(pageId);
                        } else {
                            ArrayList<StockInfo> data = new ArrayList<>();
                            data.addAll(pendingItems);
                            // The view receives the last reply's start position in place of the
                            // page id, and it gets a copy, so clearing pendingItems afterwards
                            // leaves the delivered list intact.
                            getView().onPageLoaded(data, result.startPos);
                            pendingItems.clear();
                            totalCount = 0;
                        }
                    }
                    break;
                case 102:
                    // On error the partial pages are dropped and totalCount is reset.
                    pendingItems.clear();
                    totalCount = 0;
                    break;
            }
        }
    }
}
