/*
 * Requests a page of history entries by type, start position and count. Replies with send code 145
 * and receive code 26 are reshaped before they reach a HistoryView. Each run of adjacent entries
 * with equal codes is folded, so that the run's last entry carries all of its contract dates in
 * extraCodes. Page id 26 gets the folded entries themselves. Any other page id gets one StockInfo
 * per run and also refills the shared app.mTMenu.items list.
 */
package com.sellalia.common.hq.presenter;

import android.arch.lifecycle.Lifecycle;
import android.text.TextUtils;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.hq.callback.HistoryView;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class Hq26Presenter extends BasePresenterNew<HistoryView> {

    private static final String TAG = Hq26Presenter.class.getSimpleName();

    public Hq26Presenter(HistoryView view, Lifecycle lifecycle) {
        super(lifecycle);
        this.setView(view);
    }

    public void requestHistory(int type, int startPos, int count) {
        QuoteRequests.sendPageRequest(ConnectionManager.getInstance().getHqClient(), type, startPos, count);
    }

    @Override
    public void onEventType2(int type, int sendCode, int rcvCode, int pageId, Object item, MessageEvent rawEvent) {
        Logger.debug(TAG, "onEvent--->type:" + "行情26" + "--->[" + type + "," + rcvCode + "]");
        switch (type) {
            case 100:
                if (rcvCode == 26 && sendCode == 145) {
                    // The unchecked cast relies on the reply for this code pair always being a
                    // list of UnderlyingItem; any other type throws ClassCastException.
                    List<UnderlyingItem> stockInfo2s = (List<UnderlyingItem>) item;
                    // Page 26 gets the full list, in which only the last entry of each run has its
                    // extraCodes rewritten; earlier entries of a run keep what they held.
                    if (pageId == 26) {
                        groupDates(stockInfo2s);
                        getView().onHistoryLoaded(stockInfo2s, pageId);
                    } else {
                        List<StockInfo> stockInfos = buildStockList(stockInfo2s);
                        getView().onHistoryGrouped(stockInfos, pageId);
                    }
                }
                break;
        }
    }

    // Collects the dates of each run of entries with the same code onto the last entry of that run.
    private void groupDates(List<UnderlyingItem> stockInfo2s) {
        StockList list = new StockList();
        String code = "";
        List<Integer> dates = new ArrayList<>();
        // Example: codes A, A, B with dates 1, 2, 3. At index 0 there is no previous entry to
        // close, so dates becomes [1]. Index 1 matches, so dates becomes [1, 2]. Index 2 changes
        // code, so entry 1 gets [1, 2] and dates restarts as [3]. Being last, entry 2 then gets
        // [3]. An empty list skips the loop entirely.
        for (int i = 0; i < stockInfo2s.size(); i++) {
            UnderlyingItem item = stockInfo2s.get(i);
            if (!TextUtils.equals(code, item.code)) {
                if (i != 0) {
                    UnderlyingItem last = stockInfo2s.get(i - 1);
                    last.extraCodes.clear();
                    last.extraCodes.addAll(dates);
                    list.items.add(last);
                }
                dates.clear();
                dates.add(item.contractDate);
            } else {
                dates.add(item.contractDate);
            }
            // The final run has no later code change to close it, so it is flushed here; for a
            // one-entry list this happens in the same pass that opened the run.
            if (i == stockInfo2s.size() - 1) {
                UnderlyingItem last = stockInfo2s.get(i);
                last.extraCodes.clear();
                last.extraCodes.addAll(dates);
                list.items.add(last);
            }
            code = item.code;
        }
    }

    /**
     * Emits one StockInfo per run, copying only market and code, and writes each run's folded
     * entry into app.mTMenu.items. That list is cleared first so that entries from earlier replies
     * do not linger. Codes that reappear later, not next to their earlier run, start a new run and
     * a second StockInfo.
     */
    private List<StockInfo> buildStockList(List<UnderlyingItem> data) {
        app.mTMenu.items.clear();
        List<StockInfo> stockInfos = new ArrayList<>();
        String code = "";
        List<Integer> dates = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            UnderlyingItem item = data.get(i);
            if (!TextUtils.equals(code, item.code)) {
                StockInfo stockInfo = new StockInfo();
                stockInfo.market = item.market;
                stockInfo.code = item.code;
                stockInfos.add(stockInfo);
                if (i != 0) {
                    UnderlyingItem last = data.get(i - 1);
                    last.extraCodes.clear();
                    last.extraCodes.addAll(dates);
                    app.mTMenu.items.add(last);
                }
                dates.clear();
                dates.add(item.contractDate);
            } else {
                dates.add(item.contractDate);
            }
            if (i == data.size() - 1) {
                UnderlyingItem last = data.get(i);
                last.extraCodes.clear();
                last.extraCodes.addAll(dates);
                app.mTMenu.items.add(last);
            }
            code = item.code;
        }
        // When the app reports debug mode, each folded entry is logged with its code and its dates
        // joined by slashes.
        if (QlMobileApp.getInstance().getIsDebug()) {
            for (UnderlyingItem underlying : app.mTMenu.items) {
                StringBuilder builder = new StringBuilder();
                builder.append("股票代码:").append(underlying.code).append("日期：");
                for (Integer dt : underlying.extraCodes) {
                    builder.append(dt).append("/");
                }
                Logger.info(TAG, builder.toString());
            }
        }
        return stockInfos;
    }
}
