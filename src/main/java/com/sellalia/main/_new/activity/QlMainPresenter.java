/*
 * Drives the main screen's market data: each event-bus registration reads a market value from the
 * ini file and asks hq26Presenter for history with request id 1, and the grouped reply goes on to
 * hq36Presenter with a fixed list of type codes. Quote lists for request 1 are copied by position
 * into app.mTMenu and saved as JSON under txbj_menu, and each menu item then gets a detail request
 * through hq16Presenter. Detail replies with an upcoming adjustment build up in items for
 * NoticeManager; when the ini switch is 0, page request 29 also feeds important notices to
 * NoticeManager.
 */
package com.sellalia.main._new.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.AdjustItem;
import com.sellalia.common.bean.PageResult;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.bean.StockParams;
import com.sellalia.common.constant.NoticeManager;
import com.sellalia.common.hq.callback.HistoryView;
import com.sellalia.common.hq.callback.PagedListView;
import com.sellalia.common.hq.callback.StockDetailView;
import com.sellalia.common.hq.callback.TimeSeriesView;
import com.sellalia.common.hq.presenter.Hq16Presenter;
import com.sellalia.common.hq.presenter.Hq26Presenter;
import com.sellalia.common.hq.presenter.Hq29Presenter;
import com.sellalia.common.hq.presenter.Hq36Presenter;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QlMainPresenter extends BasePresenterNew<QlMainView> implements StockDetailView, HistoryView, PagedListView, TimeSeriesView {

    private Hq16Presenter hq16Presenter;
    private Hq26Presenter hq26Presenter;
    private Hq29Presenter hq29Presenter;
    private Hq36Presenter hq36Presenter;


    private Context context;

    /**
     * Holds the adjustment entries found by onDetailUpdate. It is cleared each time menu details
     * are requested again, then grows by at most one entry per detail reply, and the whole list is
     * handed to NoticeManager.setDqItems.
     */
    List<AdjustItem> items = new ArrayList<>();
    public QlMainPresenter(Lifecycle lifecycle, Context context) {
        super(lifecycle);
        // All four helper presenters take this object as their callback and share its lifecycle,
        // so their replies arrive through the four implemented view interfaces.
        hq16Presenter = new Hq16Presenter(this, lifecycle);
        hq26Presenter = new Hq26Presenter(this, lifecycle);
        hq29Presenter = new Hq29Presenter(this, lifecycle);
        hq36Presenter = new Hq36Presenter(this, lifecycle);
        this.context = context;
    }


    @Override
    public void registerEventBus() {
        super.registerEventBus();
        // Requesting here means every event-bus registration starts a fresh load.
        requestMarketData();
    }

    /**
     * 请求股票市场数据
     */
    public void requestMarketData() {
        // Reads key bd from section market, with 0 when it is absent; the trailing 1 is the
        // request id that onHistoryGrouped checks.
        int bd = app.getMIniFile().getInt("market", "bd", 0);
        hq26Presenter.requestHistory(bd, 0, 1);
    }

    @Override
    public void onListLoaded(List<StockInfo> data, int requestId) {
        switch (requestId) {
            case 1: {//T型数据获取成功
                // Entries of data are paired with app.mTMenu.items by position, so data is
                // expected to have no more entries than the menu.
                if (app.mTMenu.items.size() > 0) {
                    Logger.info(className, "T型数据获取成功");
                    int i = 0;
                    for (StockInfo gzStockInfo : data) {
                        UnderlyingItem stockInfo2 = app.mTMenu.items.get(i++);
                        stockInfo2.name = gzStockInfo.name;
                        // Raw integer prices are scaled by the stock's decimal count: preClose
                        // 12345 with decimals 3 gives 12.345.
                        stockInfo2.prevClose = gzStockInfo.preClose * 1.0 / Math.pow(10, gzStockInfo.decimals);
                        stockInfo2.reserved = gzStockInfo.reserved * 1.0 / Math.pow(10, gzStockInfo.decimals);
                        stockInfo2.flag = (byte) gzStockInfo.flag;

                        // The flag is read again for each entry, so once either fund code has
                        // added a StockOrder (with the code stored in its name field) and set
                        // is_add, no further order is added in this or later replies.
                        if (app.spUtils.getBoolean("is_add") == false) {

                            if (gzStockInfo.code.equals("510180")) {

                                StockOrder gzZxStockInfo = new StockOrder();
                                gzZxStockInfo.name = gzStockInfo.code;
                                gzZxStockInfo.market = gzStockInfo.market;
                                app.mZxStockInfos.add(gzZxStockInfo);
                                app.spUtils.putBoolean("is_add", true);

                            } else if (gzStockInfo.code.equals("510050")) {

                                StockOrder gzZxStockInfo = new StockOrder();
                                gzZxStockInfo.name = gzStockInfo.code;
                                gzZxStockInfo.market = gzStockInfo.market;
                                app.mZxStockInfos.add(gzZxStockInfo);

                                app.spUtils.putBoolean("is_add", true);
                            }

                        }
                    }

                    // The menu is saved before detail requests are sent, because onDetailUpdate
                    // reloads it from txbj_menu to fill in names.
                    app.spUtils.putString("txbj_menu", new Gson().toJson(app.mTMenu));


                    if (app.mTMenu != null && app.mTMenu.items != null && app.mTMenu.items.size() > 0) {
                        // Clearing here restarts the adjustment list for each reloaded menu, so
                        // entries from an earlier load are not repeated.
                        items.clear();
                        for (UnderlyingItem item : app.mTMenu.items) {
                            addMenuItem(item);
                        }
                    }
                    //从配置信息中读取，是否打开重要提示通知的开关
                    if (app.getMIniFile().getInt("OpenImportantNotice", "openNotice", -1) == 0) {
                        NoticeManager noticeManager = NoticeManager.getInstance(context);
                        noticeManager.setHandler(new Handler());
                        noticeManager.startWorker();
                        noticeManager.setPendingXqItems(app.mTMenu.items);
                        // The reply to page request 29 arrives in onPageLoaded.
                        hq29Presenter.requestPage(29);
                    }
                }
                break;
            }
        }
    }

    /**
     * 发送添加股票详情信息的请求
     */
    private void addMenuItem(UnderlyingItem item) {
        if (item == null) {
            return;
        }

        StockParams params = new StockParams();

        params.code = item.code;
        params.type = item.market;
        params.flag = 1;
        params.level = 1;

        hq16Presenter.requestDetail(params);
    }

    @Override
    public void onHistoryGrouped(List<StockInfo> data, int requestId) {
        if (requestId == 1) {
            List<Integer> typeList = new ArrayList<>();
            typeList.add(10);
            typeList.add(9);
            typeList.add(30);
            typeList.add(1);
            typeList.add(19);
            typeList.add(5);
            typeList.add(11);

            // Request id 1 is passed on, and the type codes are sent in the order listed.
            hq36Presenter.requestByCodes(data, typeList, 1);
        }
    }




    @Override
    public void onHistoryLoaded(List<UnderlyingItem> data, int requestId) {

    }

    @Override
    public void onPageLoaded(ArrayList<StockInfo> data, int requestId) {
        switch (requestId) {
            case 29:
                NoticeManager noticeManager = NoticeManager.getInstance(context);
                Logger.info("29接口返回数据包的个数------>");
                // The fetched page goes straight to NoticeManager; other request ids are ignored.
                noticeManager.addImportantNotices(data, true);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppEvent event) {
        // Only event code 26 is handled, and it repeats the same load as registration.
        switch (event.getCode()) {
            case 26:
                requestMarketData();
                break;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void onDetailUpdate(PageResult result, int requestId) {
        NoticeManager noticeManager = NoticeManager.getInstance(context);

        // Names come from the saved menu rather than app.mTMenu; if nothing was saved, Gson
        // returns null and names stay unchanged.
        StockList stockList = new Gson().fromJson(app.spUtils.getString("txbj_menu"), StockList.class);

        Logger.debug(className, "145,16");

        if (result != null) {
            if (result.items != null && result.items.size() > 0) {

                // Scans from the last item backwards and stops at the first entry that qualifies,
                // so at most one adjustment is added per reply.
                for (int i = result.items.size() - 1; i >= 0; i--) {
                    AdjustItem item = result.items.get(i);
                    if (item != null) {
                        // Entries whose five adjustment amounts are all zero carry no corporate
                        // action and are skipped.
                        if (item.cashDividend == 0 && item.bonusShares == 0 && item.transferShares == 0
                                && item.rightsShares == 0 && item.rightsPrice == 0) {
                            continue;
                        }
                        String today = DateUtils.getTodayDate();
                        // The date string must be all digits, or parseInt throws; entries dated on
                        // or after that number count as upcoming.
                        int todayDate = Integer.parseInt(today);
                        if (item.date >= todayDate) {

                            if (stockList != null && stockList.items != null && stockList.items.size() > 0) {
                                for (UnderlyingItem item2 : stockList.items) {
                                    if (!android.text.TextUtils.isEmpty(item2.code)
                                            && !android.text.TextUtils.isEmpty(item.code)) {
                                        // Codes are compared after trimming; if codes repeat in
                                        // the menu, the last matching entry sets the name.
                                        if (item2.code.trim().equals(item.code.trim())) {
                                            item.name = item2.name;
                                        }
                                    }
                                }
                            }
                            items.add(item);
                            // setDqItems receives the whole list built up so far, not just this
                            // entry.
                            noticeManager.setDqItems(items);
                            return;
                        }
                    }
                }
            }
        }
    }
}
