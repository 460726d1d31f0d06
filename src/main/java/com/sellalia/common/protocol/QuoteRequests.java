/*
 * Builds request packets for the quote and information servers and hands them to a ReceiveHandler
 * for sending. Most methods allocate their own 9000-byte scratch buffer and pick a request type,
 * with the overloads that take none supplying a default. They assemble a byte list of field ids,
 * call one PacketBuilder packer that returns the packed length, and then send that many bytes from
 * offset 0. The last group instead builds a RecordTable through RequestTableBuilder and frames it
 * with FrameChecker in sendTable. No state is shared between calls, and no path sends anything
 * when the handler is null.
 */
package com.sellalia.common.protocol;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.OptionQueryBean;
import com.sellalia.common.bean.OrderSettingBean;
import com.sellalia.common.bean.ConnectConfig;
import com.sellalia.common.bean.ProtocolHeader;
import com.sellalia.common.bean.RectBean;
import com.sellalia.common.bean.RefreshConfig;
import com.sellalia.common.bean.ShortItem;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.bean.StockParams;
import com.sellalia.common.bean.SymbolItem;
import com.sellalia.common.bean.TradeSettings;
import com.sellalia.common.bean.VersionInfo;
import com.sellalia.common.net.protocol.ReceiveHandler;
import com.sellalia.news.NewsQuery;
import com.sellalia.statistics.model.StatisticsRecord;
import com.sellalia.utils.Logger;
import com.sellalia.zhdc.ui.dialog.HoldingInfo;

import java.util.List;

public class QuoteRequests {
    private static final String TAG = "g";

    /**
     * Subscribes using tradeSettings. The same ten-entry id list is passed twice, once for each
     * list parameter of packSubscribeRequest, each time with its own length.
     */
    public static void sendRequest(ReceiveHandler handler, TradeSettings tradeSettings, int requestType) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,32]");
        byte[] tempBuffer = new byte[9000];
        byte[] countFlags = new byte[]{1, 2, 3, 4, 5, 6, 16, 17, 29, 28};
        int size = PacketBuilder.packSubscribeRequest(0, 0, requestType, tradeSettings, countFlags.length, countFlags, countFlags.length, countFlags, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Same request as the three-argument overload, with the request type fixed at 99.
     */
    public static void sendRequest(ReceiveHandler handler, TradeSettings tradeSettings) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,32]");
        byte[] tempBuffer = new byte[9000];
        byte[] countFlags = new byte[]{1, 2, 3, 4, 5, 6, 16, 17, 29, 28};
        int size = PacketBuilder.packSubscribeRequest(0, 0, 99, tradeSettings, countFlags.length, countFlags, countFlags.length, countFlags, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Uses a single eight-entry id list, so packShortCodeRequest takes one length and one array.
     */
    public static void sendRequest(ReceiveHandler handler, SymbolItem symbolItem, int requestType) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,33]");
        byte[] tempBuffer = new byte[9000];
        byte[] countFlags = new byte[]{1, 2, 3, 4, 5, 9, 20, 22};
        int size = PacketBuilder.packShortCodeRequest(0, 0, requestType, symbolItem, countFlags.length, countFlags, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Default form with request type 16, the child type shown in the log tag.
     */
    public static void sendRequest(ReceiveHandler handler, StockParams stockParams) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,16]");
        byte[] tempBuffer = new byte[9000];
        byte[] countFlags = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        int size = PacketBuilder.packOrderRequest(0, 0, 16, stockParams, countFlags.length, countFlags, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * The caller picks the request type, but the log tag is fixed and does not reflect
     * requestType.
     */
    public static void sendRequest(ReceiveHandler handler, StockParams stockParams, int requestType) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,16]");
        byte[] tempBuffer = new byte[9000];
        byte[] countFlags = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        int size = PacketBuilder.packOrderRequest(0, 0, requestType, stockParams, countFlags.length, countFlags, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Logs under [145,14] whatever requestType is, then leaves packing and sending to packRequest.
     */
    public static void sendRequest(ReceiveHandler handler, ShortItem shortItem, int requestType) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,14]");
        packRequest(handler, shortItem, requestType);
    }

    private static void packRequest(ReceiveHandler handler, ShortItem shortItem, int requestType) {
        if (handler == null) {
            return;
        }
        byte[] tempBuffer = new byte[9000];
        // The seven ids are packed in the order written here.
        byte[] countFlags = new byte[]{6, 2, 4, 9, 7, 8, 3};
        int size = PacketBuilder.packCancelRequest(0, 0, requestType, shortItem, countFlags.length, countFlags, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Default request type 36.
     */
    public static void sendCodeList(ReceiveHandler handler, List<StockInfo> stockList, List<Integer> lineIds) {
        packCodeList(handler, stockList, lineIds, 36);
    }

    public static void sendCodeList(ReceiveHandler handler, List<StockInfo> stockList, List<Integer> lineIds, int requestType) {
        packCodeList(handler, stockList, lineIds, requestType);
    }

    /**
     * Nothing is sent when lineIds is null or empty. stockList must be non-null because its size
     * is passed to the packer. Each id is narrowed to one byte, so an id above 127 travels as a
     * negative byte; for example, 200 becomes -56.
     */
    private static void packCodeList(ReceiveHandler handler, List<StockInfo> stockList, List<Integer> lineIds, int requestType) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,36]");
        byte[] tempBuffer = new byte[9000];
        if (lineIds == null || lineIds.size() == 0) {
            return;
        }
        byte[] lineIdBytes = new byte[lineIds.size()];
        int index = 0;
        for (int lineId : lineIds) {
            lineIdBytes[index++] = (byte) lineId;
        }
        int size = PacketBuilder.packListItemRequest(0, 0, requestType, stockList, stockList.size(), lineIdBytes.length, lineIdBytes, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Eight fixed ids come first and the caller's ids follow from index 8, narrowed to bytes the
     * same way; with three lineIds the array holds 11 bytes. Neither lineIds nor stockOrders is
     * checked for null, and both are dereferenced. The combined array serves as both id lists of
     * this type-12 request.
     */
    public static void sendCodeList2(ReceiveHandler handler, List<StockOrder> stockOrders, List<Integer> lineIds) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,12]");
        byte[] tempBuffer = new byte[9000];
        byte[] countFlags = new byte[8 + lineIds.size()];
        countFlags[0] = 1;
        countFlags[1] = 9;
        countFlags[2] = 10;
        countFlags[3] = 11;
        countFlags[4] = 19;
        countFlags[5] = 22;
        countFlags[6] = 32;
        countFlags[7] = -68;
        int index = 8;
        for (int lineId : lineIds) {
            countFlags[index++] = (byte) lineId;
        }
        int size = PacketBuilder.packSubItemRequest(0, 0, 12, stockOrders, stockOrders.size(), countFlags.length, countFlags, countFlags.length, countFlags, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Default request type 29.
     */
    public static void sendIdList(ReceiveHandler handler, ConnectConfig connectConfig, List<Integer> lineIds) {
        packIdList(handler, connectConfig, lineIds, 29);
    }

    public static void sendIdList(ReceiveHandler handler, ConnectConfig connectConfig, List<Integer> lineIds, int requestType) {
        packIdList(handler, connectConfig, lineIds, requestType);
    }

    /**
     * Unlike packCodeList, an empty lineIds list is still sent, with a zero-length id array; only
     * a null list stops the request. connectConfig is handed to packQueryRequest.
     */
    private static void packIdList(ReceiveHandler handler, ConnectConfig connectConfig, List<Integer> lineIds, int requestType) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,29]");
        if (lineIds == null) {
            return;
        }
        byte[] tempBuffer = new byte[9000];
        byte[] lineIdBytes = new byte[lineIds.size()];
        int index = 0;
        for (int lineId : lineIds) {
            lineIdBytes[index++] = (byte) lineId;
        }
        int size = PacketBuilder.packQueryRequest(0, 0, requestType, connectConfig, lineIdBytes.length, lineIdBytes, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * The request type is fixed at 28, and the assembled array is sent as both id lists together
     * with optionQueryBean.
     */
    public static void sendListRequest(ReceiveHandler handler, OptionQueryBean optionQueryBean, List<Integer> lineIds) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,28]");
        byte[] tempBuffer = new byte[9000];
        // Same layout as sendCodeList2 but with a different first flag and 24 contract unit, 40
        // volume unit, 8 open interest, 70 bid and 71 ask (the cells 持仓, 买入, 卖出), and lineIds
        // must be non-null.
        byte[] countFlags = new byte[13 + lineIds.size()];
        countFlags[0] = -93;
        countFlags[1] = 9;
        countFlags[2] = 10;
        countFlags[3] = 11;
        countFlags[4] = 19;
        countFlags[5] = 22;
        countFlags[6] = 32;
        countFlags[7] = -68;
        countFlags[8] = 24;
        countFlags[9] = 40;
        countFlags[10] = 8;
        countFlags[11] = 70;
        countFlags[12] = 71;
        // Caller ids fill the array from index 13, so two ids give a 15-byte array.
        int index = 13;
        for (int lineId : lineIds) {
            countFlags[index++] = (byte) lineId;
        }
        int size = PacketBuilder.packHybjRequest(0, 0, 28, optionQueryBean, countFlags.length, countFlags, countFlags.length, countFlags, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Fixed request type 17, with fourteen preset ids plus the caller's; lineIds must be non-null.
     */
    public static void sendRankRequest(ReceiveHandler handler, ProtocolHeader protocolHeader, List<Integer> lineIds) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,17] \u8bf7\u6c42\u6392\u540d\u6570\u636e");
        byte[] tempBuffer = new byte[9000];
        // Fourteen fixed flags (24 contract unit, 40 volume unit, 8 open interest, 70 bid, 71 ask)
        // precede the ids here, so the ids start at index 14.
        byte[] countFlags = new byte[14 + lineIds.size()];
        countFlags[0] = 1;
        countFlags[1] = 9;
        countFlags[2] = 10;
        countFlags[3] = 11;
        countFlags[4] = 19;
        countFlags[5] = 22;
        countFlags[6] = 32;
        countFlags[7] = -68;
        countFlags[8] = -93;
        countFlags[9] = 24;
        countFlags[10] = 40;
        countFlags[11] = 8;
        countFlags[12] = 70;
        countFlags[13] = 71;
        int index = 14;
        for (int lineId : lineIds) {
            countFlags[index++] = (byte) lineId;
        }
        // Both list arguments of packAlertRequest receive the same combined array.
        int size = PacketBuilder.packAlertRequest(0, 0, 17, protocolHeader, countFlags.length, countFlags, countFlags.length, countFlags, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * The caller supplies both lists: extraFlags fills the first list slot and marketIds the
     * second. protocolHeader must be non-null because the log reads its fields before packing, and
     * both arrays must be non-null because their lengths are read.
     */
    public static void sendRankRequest(ReceiveHandler handler, ProtocolHeader protocolHeader, int requestType, byte[] marketIds, byte[] extraFlags) {
        if (handler == null) {
            return;
        }
        byte[] tempBuffer = new byte[9000];
        Logger.debug(TAG, "[145,17]--->market" + (int) protocolHeader.type + ", stocktype = " + (int) protocolHeader.version + ", sorttype = " + (int) protocolHeader.flag + ", start = " + (int) protocolHeader.reserved + ", num = " + (int) protocolHeader.length);
        int size = PacketBuilder.packAlertRequest(0, 0, requestType, protocolHeader, extraFlags.length, extraFlags, marketIds.length, marketIds, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Returns 0 on every path, including a null handler, so the result does not show whether
     * anything was sent. userCode is packed as a login request with type 19.
     */
    public static int sendCodeRequest(ReceiveHandler handler, String userCode) {
        int result = 0;
        if (handler == null) {
            return 0;
        }
        Logger.debug(TAG, "[145,11]--->code" + userCode);
        byte[] tempBuffer = new byte[9000];
        int size = PacketBuilder.packLoginRequest(0, 0, 19, userCode, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
        return result;
    }

    /**
     * Same return contract as the one-argument form, but packs a push request of type 11 carrying
     * marketIds. marketIds must be non-null because its length is logged.
     */
    public static int sendCodeRequest(ReceiveHandler handler, String userCode, byte[] marketIds) {
        int result = 0;
        if (handler == null) {
            return 0;
        }
        Logger.debug(TAG, "[145,11]--->code:" + userCode + " market num:" + marketIds.length);
        byte[] tempBuffer = new byte[9000];
        int size = PacketBuilder.packPushRequest(0, 0, 11, userCode, marketIds, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
        return result;
    }

    /**
     * Returns 0 on every path. All query values go to packTimedRequest with request type 19,
     * followed by the market id count and array; marketIds must be non-null.
     */
    public static int sendBoardRequest(ReceiveHandler handler, String boardId, int contractMonth, int sourceId, int startPos, int queryNum, byte[] marketIds) {
        int result = 0;
        if (handler == null) {
            return 0;
        }
        byte[] tempBuffer = new byte[9000];
        Logger.debug(TAG, "[145,24]--->boardID" + boardId + ", stocktype = " + contractMonth + ", flag_ts = " + sourceId + ", startpos = " + startPos + ", num = " + queryNum);
        int size = PacketBuilder.packTimedRequest(0, 0, 19, boardId, contractMonth, sourceId, startPos, queryNum, "", marketIds.length, marketIds, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
        return result;
    }

    /**
     * Default request type 27.
     */
    public static void sendPageRequest(ReceiveHandler handler, UnderlyingItem underlying, List<Integer> lineIds, boolean isSelected) {
        packPageRequest(handler, underlying, lineIds, 27, isSelected);
    }

    public static void sendPageRequest(ReceiveHandler handler, UnderlyingItem underlying, List<Integer> lineIds, int requestType, boolean isSelected) {
        packPageRequest(handler, underlying, lineIds, requestType, isSelected);
    }

    private static void packPageRequest(ReceiveHandler handler, UnderlyingItem underlying, List<Integer> lineIds, int requestType, boolean isSelected) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,27]");
        byte[] tempBuffer = new byte[9000];
        // Twenty fixed flags come first (24 contract unit, 40 volume unit, 14/15 limits, 16 previous settlement, 25 expiry), then the
        // ids from index 20. lineIds must be non-null even when isSelected is false, because the array is built regardless.
        byte[] countFlags = new byte[20 + lineIds.size()];
        countFlags[0] = -93;
        countFlags[1] = 9;
        countFlags[2] = 10;
        countFlags[3] = 11;
        countFlags[4] = 19;
        countFlags[5] = 31;
        countFlags[6] = 22;
        countFlags[7] = 32;
        countFlags[8] = -68;
        countFlags[9] = -86;
        countFlags[10] = 19;
        countFlags[11] = 74;
        countFlags[12] = 7;
        countFlags[13] = -67;
        countFlags[14] = 24;
        countFlags[15] = 40;
        countFlags[16] = 14;
        countFlags[17] = 15;
        countFlags[18] = 16;
        countFlags[19] = 25;
        int index = 20;
        for (int lineId : lineIds) {
            countFlags[index++] = (byte) lineId;
        }
        // The field lists are only sent when isSelected is set
        int size = PacketBuilder.packPushMessageRequest(0, 0, requestType, underlying, (isSelected ? countFlags.length : 0), isSelected ? countFlags : null, (isSelected ? countFlags.length : 0), isSelected ? countFlags : null ,tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Request type 26; the two integers go to packSimpleCodeRequest as given.
     */
    public static void sendPageRequest(ReceiveHandler handler, int param1, int param2) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,26]");
        packRequest(handler, param1, param2, 26);
    }

    public static void sendPageRequest(ReceiveHandler handler, int param1, int param2, int requestType) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,26]");
        packRequest(handler, param1, param2, requestType);
    }

    /**
     * Overloads the ShortItem packRequest by its parameter types. It builds no id list and sends
     * only what packSimpleCodeRequest writes.
     */
    private static void packRequest(ReceiveHandler handler, int param1, int param2, int requestType) {
        if (handler == null) {
            return;
        }
        byte[] tempBuffer = new byte[9000];
        int size = PacketBuilder.packSimpleCodeRequest(0, 0, requestType, param1, param2, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Default request type 10. The logging happens inside packStringRequest, so both overloads log
     * [145,10].
     */
    public static void sendBoardRequest(ReceiveHandler handler, int param1, String stockCode) {
        if (handler == null) {
            return;
        }
        packStringRequest(handler, param1, stockCode, 10);
    }

    public static void sendBoardRequest(ReceiveHandler handler, int param1, String stockCode, int requestType) {
        if (handler == null) {
            return;
        }
        packStringRequest(handler, param1, stockCode, requestType);
    }

    private static void packStringRequest(ReceiveHandler handler, int param1, String stockCode, int requestType) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,10]");
        byte[] tempBuffer = new byte[9000];
        // Fifty-nine ids, passed in the order written as both id lists of packCodeRequest.
        byte[] countFlags = new byte[]{1, 2, 3, 4, 5, 7, 62, 75, 83, 84, 9, 10, 32, 14, 15, 16, 8, 27, 29, 18, 17, 23, 19, -66, -67, 74, 70, 71, -93, 60, 61, 72, 73, -73, -79,
                -96, 6, -85,
                -84, -83, -82, -81, -80, -78, -77, -76, -75, -74, 11, 85, 83, 84, 80, 40, 25, 24, 22, 16, -86};
        int size = PacketBuilder.packCodeRequest(0, 0, requestType, param1, stockCode, countFlags.length, countFlags, countFlags.length, countFlags, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Type 53 with no log line; packReportRequest takes the buffer without a start offset.
     */
    public static void sendStatusRequest(ReceiveHandler handler, VersionInfo versionInfo) {
        if (handler == null) {
            return;
        }
        byte[] tempBuffer = new byte[9000];
        int size = PacketBuilder.packReportRequest(0, 0, 53, versionInfo, tempBuffer);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Type 71, packing holdingInfo.
     */
    public static void sendTradeRequest(ReceiveHandler handler, HoldingInfo holdingInfo) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[145,71]");
        byte[] tempBuffer = new byte[9000];
        int size = PacketBuilder.packHoldingRequest(0, 0, 71, holdingInfo, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Type 54 statistics query; its log tag uses main type 13 rather than 145.
     */
    public static void sendStatisticsQuery(ReceiveHandler handler, StatisticsRecord statisticsRecord) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[13,54]");
        byte[] tempBuffer = new byte[9000];
        int size = PacketBuilder.packStatsRequest54(0, 0, 54, statisticsRecord, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Chart counterpart of sendStatisticsQuery, with type 55 and its own packer.
     */
    public static void sendStatisticsChartQuery(ReceiveHandler handler, StatisticsRecord statisticsRecord) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[13,55]");
        byte[] tempBuffer = new byte[9000];
        int size = PacketBuilder.packStatsRequest55(0, 0, 55, statisticsRecord, tempBuffer, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /**
     * Sends a RecordTable request (auth, quote login, news and notices): plain frame, page id 0.
     */
    private static void sendTable(ReceiveHandler handler, int mainType, int childType, RecordTable table) {
        if (handler == null) {
            return;
        }
        Logger.debug(TAG, "[" + mainType + "," + childType + "]");
        byte[] tempBuffer = new byte[9000];
        // The table body is packed after the first 16 bytes, which are reserved ahead of it for
        // buildFrame, with the remaining 8984 bytes as capacity. table must be non-null.
        int size = table.pack(0, 1, tempBuffer, 16, tempBuffer.length - 16);
        // buildFrame gets the buffer from offset 0 with the body length plus the 16 reserved
        // bytes; for example, a 120-byte body gives 136. childType is passed both as the child
        // type and again as a later argument. Its return value is the byte count that is sent.
        size = FrameChecker.buildFrame(mainType, childType, 0, 0, childType, tempBuffer, 0, size + 16, 0);
        handler.sendBytes(tempBuffer, 0, size);
    }

    /** 认证服务器登录 [144,6] */
    public static void sendCertifyLogin(ReceiveHandler handler, RefreshConfig config) {
        sendTable(handler, 144, 6, RequestTableBuilder.buildDeviceLogin(config));
    }

    /** 行情服务器登录 [144,7] */
    public static void sendHqLogin(ReceiveHandler handler, OrderSettingBean bean) {
        sendTable(handler, 144, 7, RequestTableBuilder.buildSessionLogin(bean));
    }

    /** 行情连接重连后重新登录 [144,7], with the passport of the last login */
    public static void onConnected(ReceiveHandler handler) {
        // Rebuilds the login from application state: the stored passport, and the qsdm value from
        // the login section of the ini file, which is 0 when absent. The bean is built even if
        // handler is null, and sendTable then sends nothing.
        QlMobileApp app = QlMobileApp.getInstance();
        OrderSettingBean bean = new OrderSettingBean();
        bean.password = app.passport;
        bean.flag = app.getMIniFile().getInt("login", "qsdm", 0);
        // A fixed client identification string is sent on every reconnect.
        bean.code = "V5.2.0.217(20191223-1)";
        sendHqLogin(handler, bean);
    }

    /** 资讯标题 [145,81] */
    public static void queryNewsTitles(ReceiveHandler handler, NewsQuery query) {
        sendTable(handler, 145, 81, RequestTableBuilder.buildNewsQuery(query));
    }

    /** 资讯内容 [145,82] */
    public static void queryNewsDetail(ReceiveHandler handler, String title) {
        sendTable(handler, 145, 82, RequestTableBuilder.buildStringRequest(title));
    }

    /** 资讯栏目 [145,114] */
    public static void queryCategories(ReceiveHandler handler, int parentId) {
        sendTable(handler, 145, 114, RequestTableBuilder.buildFlagRequest(parentId));
    }

    /** 栏目下的资讯列表 [145,115] */
    public static void queryNewsList(ReceiveHandler handler, RectBean bean) {
        sendTable(handler, 145, 115, RequestTableBuilder.buildProductQuery(bean));
    }

    /** 注册消息服务器 [145,112] */
    public static void registerMessageServer(ReceiveHandler handler) {
        // The registration body takes no caller input.
        sendTable(handler, 145, 112, RequestTableBuilder.buildQqLogin());
    }

    /** 重要通告文件信息 [145,110] */
    public static void requestFileInfo(ReceiveHandler handler, int qsdm) {
        sendTable(handler, 145, 110, RequestTableBuilder.buildTypeRequest(qsdm));
    }

    /** 重要通告文件 [145,111] */
    public static void requestFile(ReceiveHandler handler, String fileName, int qsdm) {
        // The same qsdm value as in requestFileInfo, paired here with fileName by
        // buildKeyValueRequest.
        sendTable(handler, 145, 111, RequestTableBuilder.buildKeyValueRequest(fileName, qsdm));
    }
}
