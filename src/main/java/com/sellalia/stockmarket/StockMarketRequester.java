/*
 * Turns a market-list selection into a ranking request on the quote connection, then records that
 * selection on the owning activity. Each public request method parses the selected StockItem's
 * type as an int. It picks a market, a type code and a field-config id, either from HqConfig
 * lookups or from fixed values. Most of them then go through sendMarketRequest, while requestBlock
 * builds its header inline and two Hong Kong types use sendBoardRequest. Every request method ends
 * with saveSelection, so the activity's sort, start and page-size fields match the last request
 * that was sent.
 */
package com.sellalia.stockmarket;

import android.content.Context;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.ProtocolHeader;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.utils.LoadingHelper;
import com.sellalia.utils.Logger;

public class StockMarketRequester {

    public static final String LOG_TAG = "f";
    Context context;
    public QlMobileApp app;
    public LoadingHelper callback;
    StockMarketActivity activity;

    /**
     * The app field comes from the QlMobileApp singleton, not from the given context, so every
     * requester shares the same quote connection (app.mHqNet).
     */
    public StockMarketRequester(Context context, LoadingHelper callback, StockMarketActivity activity) {
        this.context = context;
        this.app = QlMobileApp.getInstance();
        this.callback = callback;
        this.activity = activity;
    }

    //沪深两市
    public void requestStockInfo(Object item, int sortType, int unused, int currentPageCapacity) {
        // The item must be a StockItem or the cast throws ClassCastException. Its type must be a
        // decimal integer string or Integer.parseInt throws NumberFormatException; the same holds
        // in every request method here.
        StockItem stockItem = (StockItem) item;
        int[] values = HqConfig.getSortMarketAndType(Integer.parseInt(stockItem.getType()));
        int market = values[0];
        int typeId = values[1];

        Logger.debug(LOG_TAG, "沪深RequestStockInfo-->二级标题:" + stockItem.getName() + " id:" + stockItem.getType());

        sendMarketRequest(market, typeId, sortType, unused, currentPageCapacity, 1001);

        saveSelection(stockItem, sortType, unused, currentPageCapacity);
    }

    //指数
    public void requestIndex(Object item, int sortType, int unused, int currentPageCapacity) {
        Logger.debug(LOG_TAG, "指数RequestZS-->二级标题:无");

        // The index list always uses market 101, type 2 and config 1006. The item's type is never
        // parsed here; the item is only cast when it is saved.
        sendMarketRequest(101, 2, sortType, unused, currentPageCapacity, 1006);

        saveSelection((StockItem) item, sortType, unused, currentPageCapacity);
    }

    //板块
    public void requestBlock(Object item, int sortType, int unused, int currentPageCapacity) {
        StockItem stockItem = (StockItem) item;

        int eqDateNum = Integer.parseInt(stockItem.getType());

        app.mHqNet.setHandler(callback);
        ProtocolHeader header = new ProtocolHeader();
        // Unlike sendMarketRequest, the block request fixes the header type at 9 and puts the
        // item's own parsed type in the version byte, with config 1004; the rest matches
        // sendMarketRequest.
        header.type = (byte) 9;
        header.version = (byte) eqDateNum;
        header.flag = (byte) sortType;
        header.reserved = (short) unused;
        header.length = (short) currentPageCapacity;

        HqConfig.loadConfig(1004);
        byte[] pushFields = HqConfig.pushFields;
        byte[] fixFields = HqConfig.fixFields;

        Logger.debug(LOG_TAG, "板块requestBK-->二级标题:" + stockItem.getName() + " id:" + stockItem.getType());
        QuoteRequests.sendRankRequest(app.mHqNet, header, 0x11, pushFields, fixFields);

        saveSelection(stockItem, sortType, unused, currentPageCapacity);
    }

    //港股
    public void requestHK(Object item, int sortType, int unused, int currentPageCapacity) {
        StockItem stockItem = (StockItem) item;

        int type = Integer.parseInt(stockItem.getType());
        // Type 14 loads field config 1006, and every other Hong Kong type loads 1001.
        int configId = type == 14 ? 1006 : 1001;
        int[] vals = HqConfig.getSortMarketAndType(type);
        int market = vals[0];
        int code = vals[1];

        Logger.debug(LOG_TAG, "港股requestHK-->二级标题:" + stockItem.getName() + " id:" + stockItem.getType());
        // Types 19 and 20 are sent as a board request keyed by the code string HqConfig returns
        // for that type. All other types go out as a rank request with the market and code looked
        // up above.
        if (type == 19 || type == 20) {
            String sodeForType = HqConfig.getCodeForType(type);
            sendBoardRequest(sodeForType, sortType, unused, currentPageCapacity);
        } else {
            sendMarketRequest(market, code, sortType, unused, currentPageCapacity, configId);
        }
        saveSelection(stockItem, sortType, unused, currentPageCapacity);
    }

    //期货
    public void requestFutures(Object item, int sortType, int unused, int currentPageCapacity) {
        StockItem stockItem = (StockItem) item;

        int type = Integer.parseInt(stockItem.getType());
        // Futures types map to configs as follows: 30 and 43 give 1007, 31 to 33 give 1008, and 34
        // to 40 give 1011. For example, type 32 gives 1008. Any other type keeps 0, which is
        // passed to loadConfig unchanged.
        int ezqConfigId = 0;
        if (type == 30 || type == 43) {
            ezqConfigId = 1007;
        } else if (type == 31 || type == 32 || type == 33) {
            ezqConfigId = 1008;
        } else if (type == 34 || type == 35 || type == 36 || type == 37 || type == 38 || type == 39 || type == 40) {
            ezqConfigId = 1011;
        }

        int[] marketTypeCodes = HqConfig.getMarketTypeCodes(type);
        int market = marketTypeCodes[0];
        int code = marketTypeCodes[1];

        Logger.debug(LOG_TAG, "期货requestQH-->二级标题:" + stockItem.getName() + " id:" + stockItem.getType());

        sendMarketRequest(market, code, sortType, unused, currentPageCapacity, ezqConfigId);

        saveSelection(stockItem, sortType, unused, currentPageCapacity);
    }

    //全球市场
    public void requestGlobalMarket(Object item, int sortType, int unused, int currentPageCapacity) {
        StockItem stockItem = (StockItem) item;

        int type = Integer.parseInt(stockItem.getType());
        int configId = 0;
        // Type 41 is the only one that uses config 1009; every other global-market type uses 1010.
        if (type == 41) {
            configId = 1009;
        } else {
            configId = 1010;
        }

        int[] specialMarketType = HqConfig.getSpecialMarketType(type);
        int market = specialMarketType[0];
        int code = specialMarketType[1];

        Logger.debug(LOG_TAG, "全球市场requestQQSC-->二级标题:" + stockItem.getName() + " id:" + stockItem.getType());

        sendMarketRequest(market, code, sortType, unused, currentPageCapacity, configId);

        saveSelection(stockItem, sortType, unused, currentPageCapacity);
    }

    //美股
    public void requestUS(Object item, int sortType, int unused, int currentPageCapacity) {
        StockItem stockItem = (StockItem) item;

        int type = Integer.parseInt(stockItem.getType());
        int[] values = HqConfig.getSortMarketAndType(type);
        int market = values[0];
        int typeId = values[1];

        Logger.debug(LOG_TAG, "美股requestUS-->二级标题:" + stockItem.getName() + " id:" + stockItem.getType());

        sendMarketRequest(market, typeId, sortType, unused, currentPageCapacity, 1001);

        saveSelection(stockItem, sortType, unused, currentPageCapacity);
    }

    /**
     * Copies the request parameters onto the activity's fields. It runs after the request is sent,
     * including when the request went through sendBoardRequest.
     */
    private void saveSelection(StockItem item, int sortType, int unused, int currentPageCapacity) {
        activity.currentSection = item;
        activity.sortType = sortType;
        activity.unusedCount = unused;
        activity.loadedCount = currentPageCapacity;
    }

    /**
     * Packs the request into a ProtocolHeader: the market goes in type, typeId in version,
     * sortType in flag, the start offset in reserved and the page size in length. The byte casts
     * keep only the low 8 bits and the short casts the low 16, so market 101 and type 2 pass
     * through unchanged.
     */
    public void sendMarketRequest(int market, int typeId, int sortType, int unused, int currentPageCapacity, int confID) {
        Logger.debug(LOG_TAG, "Request17--->market" + market + ",stocktype = " + typeId + ", sorttype = " + sortType + ", start = " + unused + ", num = " + currentPageCapacity);
        app.mHqNet.setHandler(callback);
        ProtocolHeader header = new ProtocolHeader();
        header.type = (byte) market;
        header.version = (byte) typeId;
        header.flag = (byte) sortType;
        header.reserved = (short) unused;
        header.length = (short) currentPageCapacity;

        // loadConfig has to run before the two reads that follow, because pushFields and fixFields
        // are taken from HqConfig's static fields right after it.
        HqConfig.loadConfig(confID);
        byte[] pushFields = HqConfig.pushFields;
        byte[] fixFields = HqConfig.fixFields;

        QuoteRequests.sendRankRequest(app.mHqNet, header, 0x11, pushFields, fixFields);
    }

    /**
     * A board request loads config 1005 and sends only its fixFields. It passes the board code,
     * the sort type, a literal 1, the start offset and the count.
     */
    public void sendBoardRequest(String code, int sortType, int unused, int currentPageCapacity) {
        Logger.debug(LOG_TAG, "Request24---> mBoardID" + code + "sorttype = " + sortType + ", start = " + unused + ", num = " + currentPageCapacity);
        app.mHqNet.setHandler(callback);
        HqConfig.loadConfig(1005);
        byte[] fixFields = HqConfig.fixFields;
        QuoteRequests.sendBoardRequest(app.mHqNet, code, sortType, 1, unused, currentPageCapacity, fixFields);
    }

}
