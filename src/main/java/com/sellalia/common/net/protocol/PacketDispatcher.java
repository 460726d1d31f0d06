/*
 * Turns raw frames from one connection into result events. receive checks the 16-byte header,
 * decrypts and decompresses the body into a 9100-byte buffer, and dispatch routes it by main and
 * child type to a handler. Most handlers gather records across the packets of one response using
 * packageNo and packageNum, and publish only when the last packet arrives. sendResult is the one
 * exit: it posts a MessageEvent on the sticky key, passes the message to the client's Handler if
 * one is set, and posts it again on EventBus. Some buffers live in this object; others are lists
 * shared on QlMobileApp.
 */
package com.sellalia.common.net.protocol;

import android.annotation.TargetApi;
import android.os.Message;
import android.text.TextUtils;

import com.livedata.bus.ChannelRegistry;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AdjustItem;
import com.sellalia.common.bean.ListResult;
import com.sellalia.common.bean.PageResult;
import com.sellalia.common.bean.ResultList;
import com.sellalia.common.bean.SectionList;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TickData;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.common.bean.ResultContainer;
import com.sellalia.common.bean.TypedValueBean;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.protocol.CryptoUtil;
import com.sellalia.common.protocol.FrameChecker;
import com.sellalia.common.protocol.LzwDecoder;
import com.sellalia.common.protocol.PacketHeader;
import com.sellalia.common.protocol.PacketParser;
import com.sellalia.common.protocol.RecordBuffer;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.statistics.model.StatisticsRecord;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.zhdc.ui.dialog.SectionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 回调处理类
 */
public class PacketDispatcher {
    private static final String TAG = "b";
    /**
     * Trades collected across the packets of a [145,14] response. The list is cleared only after
     * the last packet is published, not on packet 0.
     */
    private List<TickData> pendingTrades;
    /**
     * Same role as pendingTrades, for [145,16] responses.
     */
    private List<AdjustItem> pendingItems;
    /**
     * One accumulator per [145,27] response in progress. Each is keyed by the market, code and
     * count of its first packet, so responses for different stocks do not mix.
     */
    private HashMap<TypedValueBean, SelectionState> pendingReports;
    /**
     * Accumulator for [145,17] responses. It is emptied on packet 0 and after publishing.
     */
    public List<StockInfo> selfStockList;
    /**
     * Created on demand for [145,71] responses and set back to null once the last packet is
     * published.
     */
    public List<SectionInfo> zhdcRecords;
    /**
     * RecordTable being built on the generic path. It is null between responses and created on
     * first use.
     */
    private RecordTable responseBuffer;

    /**
     * Reused for every [145,53] response and reset on packet 0.
     */
    private RecordBuffer fieldReader;     // 数据解析类
    private final LzwDecoder zipDecoder;

    private final int channelType;
    private String stickyKey;

    /**
     * zhdcRecords and responseBuffer start as null; their handlers create them when needed.
     */
    public PacketDispatcher(int channelType, String stickyKey) {

        pendingTrades = new ArrayList<>();
        pendingItems = new ArrayList<>();
        pendingReports = new HashMap<>();
        selfStockList = new ArrayList<>();

        // 解析类
        fieldReader = new RecordBuffer();
        zipDecoder = new LzwDecoder();

        this.stickyKey = stickyKey;
        this.channelType = channelType;

    }


    // 处理回报数据
    public void receive(byte[] packet) {

        // Frames shorter than the 16-byte header are dropped before any parsing.
        if (packet != null && packet.length < 16) {
            Logger.error(TAG, "size < MC_FrameHead_LEN!");
            return;
        }

        PacketHeader head = new PacketHeader();
        // checkFrame fills head. A result of 0 drops the frame silently, while a negative result
        // is logged as an error first.
        int fullSize = FrameChecker.checkFrame(packet, packet.length, head);

        if (fullSize <= 0) {
            if (fullSize < 0) {
                Logger.error(TAG, "CheckData Error!!! " + fullSize);
            }
            return;
        }
        int packetSize = head.bodyLength;
        short minorType = head.childType;
        short majorType = head.mainType;
        Logger.info(TAG, "MainType: " + head.mainType + " ChildType: " + head.childType + "  ErrorFlag:" + head.errorFlag + "  ErrorCode" +
                head.errorCode + ";head.PageID=" + head.pageId);

        // The body must fit in the bytes after the header and in the 9100-byte bodyData; e.g. a
        // 116-byte frame allows a body of at most 100 bytes.
        if (packetSize < 0 || packetSize > packet.length - 16 || packetSize > 9100) {
            Logger.error(TAG, "packageSize out of range: " + packetSize);
            return;
        }

        if (head.crypt == 1) {
            // 解密
            fullSize = CryptoUtil.crypt(packet, 16, packetSize, packet, 16, packetSize, CryptoUtil.DEFAULT_KEY);
            if (fullSize < 0) {
                Logger.error(TAG, "Decrypt Error!!! " +
                        fullSize);
                return;
            }
        } else if (head.crypt == 0) {
            // 不加密
            fullSize = packetSize;
        } else {
            Logger.error(TAG, "head.crypt not support...");
            return;
        }

        // Sized so that any body passing the 9100 check fits when uncompressed. Decompressed
        // output is capped at 9000 bytes.
        byte[] bodyData = new byte[9100];
        // 解压缩
        if (head.zip == 1) {
            // 拷贝数据
            byte[] zipBuffer = new byte[packetSize + 100];
            System.arraycopy(packet, 16, zipBuffer, 0, packetSize);
            // 获取包的大小
            int result = zipDecoder.decompress(zipBuffer, packetSize, bodyData, 9000);
            if (result <= 0) {
                Logger.error(TAG, "ExpandBuf Error!!!");
                return;
            }
            // The expanded size replaces fullSize, so handlers parse the decompressed length
            // rather than the wire length.
            fullSize = result;
        } else if (head.zip == 0) {
            // 不压缩
            System.arraycopy(packet, 16, bodyData, 0, packetSize);
        } else {
            Logger.error(TAG, "head.zip not support...");
            return;
        }

        if (head.errorFlag == 1) {
            // 出错时直接把解码后的内容作为结果发送
            sendResult(QuoteUtils.decodeString(bodyData, 0, packetSize), head);
            return;
        }
        dispatch(bodyData, fullSize, head);
    }

    private void dispatch(byte[] data, int length, PacketHeader head) {
        // Unknown main types take the generic RecordTable path. Main type 144 handles only child
        // types 6 and 7. Under 145 and 13, any child type not listed is dropped without a result.
        switch (head.mainType) {
            default:
                handleMdbfResponse(data, length, head);
                break;
            case 144:
                switch (head.childType) {
                    case 7:
                    case 6:
                        handleMdbfResponse(data, length, head);
                        break;
                }
                break;
            case 145:
                switch (head.childType) {
                    case 10:
                        handleSingleStock(data, head, length);
                        break;
                    case 11:
                        accumulateStockPages(data, length, head);
                        break;
                    case 12:
                        accumulateOptionalStocks(data, length, head);
                        break;
                    case 14:
                        accumulateTrades(data, length, head);
                        break;
                    case 16:
                        accumulateItems(data, length, head);
                        break;
                    case 17:
                        accumulateSelfStocks(data, length, head);
                        break;
                    case 26:
                        handlePageRequest(data, length, head);
                        break;
                    case 27:
                        handleDirectRecord(data, length, head);
                        break;
                    case 28:
                        accumulateStockInfos(data, length, head);
                        break;
                    case 29:
                        handleSingleRecord(data, length, head);
                        break;
                    case 32:
                        accumulateKLines(data, length, head);
                        break;
                    case 33:
                        accumulateTrendInfos(data, length, head);
                        break;
                    case 36:
                        accumulateStockList(data, length, head);
                        break;
                    case 53:
                        handleUploadReply(data, length, head);
                        break;
                    case 71:
                        accumulateFlatList(data, length, head);
                        break;
                    case 81:
                    case 114:
                    case 115:
                    case 116:
                        handleMdbfResponse(data, length, head);
                        break;
                    case 82:
                        handleMdbfResponse(data, length, head);
                        break;
                    case 110:
                        handleRawForward(data, length, head);
                        break;
                    case 111:
                        handleTextMessage(data, length, head);
                        break;
                    case 112:
                        handleFallback(data, length, head);
                        break;
                }
                break;
            case 13:
                switch (head.childType) {
                    case 54:
                        handleStatistics(data, length, head);
                        break;
                    case 55:
                        handleStaticRecord(data, length, head);
                        break;
                }
                break;
        }
    }

    private void handleSingleStock(byte[] data, PacketHeader head, int length) {
        //获取股票信息
        StockInfo stockInfo = PacketParser.parseSingleRecord(data, length);
        stockInfo.pageId = head.pageId;
        sendResult(stockInfo, head);
    }

    private void handleFallback(byte[] data, int length, PacketHeader head) {
        handleMdbfResponse(data, length, head);
    }

    // 解析data解析数据
    private void handleSingleRecord(byte[] data, int length, PacketHeader head) {
        SectionList reply = PacketParser.parseSignedReply(data, length);
        reply.startPos = head.pageId;
        Logger.debug(TAG, "多包 PackageNo：" + head.packageNo + "PackageNum:" + head
                .packageNum);
        // Each packet is parsed on its own. Only the reply parsed from the last packet is
        // published, with startPos taken from pageId.
        if (head.packageNo == (head.packageNum - 1)) {
            sendResult(reply, head);
        }
    }

    private void accumulateTrades(byte[] data, int length, PacketHeader head) {
        List<TickData> ret = PacketParser.parseTradeDetails(data, length);
        pendingTrades.addAll(ret);
        Logger.debug(TAG, "多包 PackageNo：" + head.packageNo + "PackageNum:" + head.packageNum);
        // E.g. with packageNum 3, packets 0 and 1 only append and packet 2 publishes all three
        // batches, with count set to pageId.
        if (head.packageNo == (head.packageNum - 1)) {
            // 最后一包
            ResultList selectionList = new ResultList();
            selectionList.items.addAll(pendingTrades);
            selectionList.count = head.pageId;
            sendResult(selectionList, head);
            pendingTrades.clear();
        }
    }

    private void accumulateItems(byte[] data, int length, PacketHeader head) {
        // Same collect-then-publish pattern as accumulateTrades, producing a PageResult from
        // pendingItems.
        List<AdjustItem> ret = PacketParser.parseKLines(data, length);
        pendingItems.addAll(ret);
        Logger.debug(TAG, "多包 PackageNo：" + head.packageNo + "PackageNum:" + head.packageNum);
        if (head.packageNo == (head.packageNum - 1)) {
            // 最后一包
            PageResult pageResult = new PageResult();
            pageResult.items.addAll(pendingItems);
            pageResult.count = head.pageId;
            sendResult(pageResult, head);
            pendingItems.clear();
        }
    }

    private void handleDirectRecord(byte[] data, int length, PacketHeader head) {
        // Child type 27 replies are merged per stock in mergeReport instead of in one shared list.
        SelectionState report = PacketParser.parseResponse(data, length);
        mergeReport(head, report);
    }

    private void accumulateStockInfos(byte[] data, int length, PacketHeader head) {
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        // mStockInfos is an app-wide list shared by child types 11, 12, 28 and 36. Packet 0 clears
        // it so a new response starts empty.
        if (head.packageNo == 0) {
            qlMobileApp.mStockInfos.clear();
        }
        List<StockInfo> result = PacketParser.parseStockListWithHeader(data, length);
        qlMobileApp.mStockInfos.addAll(result);
        Logger.debug(TAG, "多包 PackageNo：" + head.packageNo + "PackageNum:" + head
                .packageNum);
        if (head.packageNo == (head.packageNum - 1)) {
            // [145 28]合约报表
            SelectionState infoList = new SelectionState();
            infoList.items.addAll(qlMobileApp.mStockInfos);
            sendResult(infoList, head);
            Logger.debug(TAG, "合约报表" + "num：" + infoList.items.size());
            qlMobileApp.mStockInfos.clear();
        }
    }

    private void accumulateStockList(byte[] data, int length, PacketHeader head) {
        Logger.debug(TAG, "36" + "+" + "pageID=" + head.pageId);
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        if (head.packageNo == 0) {
            qlMobileApp.mStockInfos.clear();
        }
        List<StockInfo> result = PacketParser.parseStockListBasic(data, length);
        qlMobileApp.mStockInfos.addAll(result);
        Logger.debug(TAG, "多包 PackageNo：" + head.packageNo + "PackageNum:" + head.packageNum);
        //接收所有的包
        if (head.packageNo == (head.packageNum - 1)) {
            // Unlike the other users of mStockInfos, this one publishes a plain List instead of a
            // SelectionState.
            List<StockInfo> infoList = new ArrayList<>();
            infoList.addAll(qlMobileApp.mStockInfos);
            sendResult(infoList, head);
            Logger.debug(TAG, "[145,36]--->" + "num：" + infoList.size());
            qlMobileApp.mStockInfos.clear();
        }
    }

    private void accumulateStockPages(byte[] data, int length, PacketHeader head) {
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        // This handler does not clear mStockInfos on packet 0. The list is emptied only after a
        // response on it has been published.
        List<StockInfo> result = PacketParser.parseQueryCodes(data, length);
        qlMobileApp.mStockInfos.addAll(result);

        Logger.debug(TAG, "多包 PackageNo：" + head.packageNo + "PackageNum:" + head.packageNum);
        //接收所有的包
        if (head.packageNo == (head.packageNum - 1)) {
            SelectionState selectionList = new SelectionState();
            selectionList.items.addAll(qlMobileApp.mStockInfos);
            sendResult(selectionList, head);
            Logger.debug(TAG, "[145,11]" + "num：" + selectionList.items.size());
            qlMobileApp.mStockInfos.clear();
        }
    }

    private void accumulateOptionalStocks(byte[] data, int length, PacketHeader head) {
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        if (head.packageNo == 0) {
            qlMobileApp.mStockInfos.clear();
        }
        // Same pattern as accumulateStockInfos, using the compact parser.
        List<StockInfo> result = PacketParser.parseStockListCompact(data, length);
        qlMobileApp.mStockInfos.addAll(result);
        Logger.debug(TAG, "多包 PackageNo：" + head.packageNo + "PackageNum:" + head.packageNum);
        //接收所有的包
        if (head.packageNo == (head.packageNum - 1)) {
            SelectionState infoList = new SelectionState();
            infoList.items.addAll(qlMobileApp.mStockInfos);
            sendResult(infoList, head);
            Logger.debug(TAG, "自选" + "num：" + infoList.items.size());
            qlMobileApp.mStockInfos.clear();
        }
    }

    private void accumulateSelfStocks(byte[] data, int length, PacketHeader head) {
        if (head.packageNo == 0) {
            selfStockList.clear();
        }
        // Collects into this object's public selfStockList rather than the shared app list.
        List<StockInfo> result = PacketParser.parseStockListOffset7(data, length);
        selfStockList.addAll(result);
        Logger.debug(TAG, "多包 PackageNo：" + head.packageNo + "PackageNum:" + head.packageNum);
        //接收所有的包
        if (head.packageNo == (head.packageNum - 1)) {
            // [145 17]自选股报表
            SelectionState report = new SelectionState();
            report.items.addAll(selfStockList);
            sendResult(report, head);
            Logger.debug(TAG, "自选" + "num：" + report.items.size());
            selfStockList.clear();
        }
    }

    private void accumulateTrendInfos(byte[] data, int length, PacketHeader head) {
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        // Appends to the app-wide mTrendInfos without a reset on packet 0, and publishes with
        // count set to pageId.
        List<TrendInfo> result = PacketParser.parseTickList(data, length);
        qlMobileApp.mTrendInfos.addAll(result);
        if (head.packageNo == (head.packageNum - 1)) {
            ResultContainer container = new ResultContainer();
            container.items.addAll(qlMobileApp.mTrendInfos);
            container.count = head.pageId;
            sendResult(container, head);
            qlMobileApp.mTrendInfos.clear();
        }
    }

    private void accumulateKLines(byte[] data, int length, PacketHeader head) {
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        ListResult rawResult = PacketParser.parseRecordSet(data, length);//返回的数据
        // Each packet's count and index overwrite kLineData, so the published result carries the
        // last packet's values. Its size is set from pageId.
        qlMobileApp.mKLineInfo.addAll(rawResult.items);
        qlMobileApp.kLineData.count = rawResult.count;
        qlMobileApp.kLineData.index = rawResult.index;
        //接受到最后一个包
        if (head.packageNo == (head.packageNum - 1)) {
            ListResult kresult = new ListResult();
            kresult.size = head.pageId;
            kresult.items.addAll(qlMobileApp.mKLineInfo);
            kresult.index = qlMobileApp.kLineData.index;
            kresult.count = qlMobileApp.kLineData.count;
            sendResult(kresult, head);
            qlMobileApp.mKLineInfo.clear();
        }
    }

    @TargetApi(9)
    private void handleTextMessage(byte[] data, int length, PacketHeader head) {
        // Only the first length bytes of the payload are decoded as text and stored.
        String text = EncodingUtils.getString(data, 0, length, "UTF-8");
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        // The text is saved under "MESSAGE" in preferences. What gets published is the same bytes
        // unpacked as a RecordTable.
        qlMobileApp.spUtils.putString("MESSAGE", text);
        RecordTable responseMDBF = new RecordTable();
        responseMDBF.unpack(data, 0, length);
        sendResult(responseMDBF, head);
    }

    private void handleUploadReply(byte[] data, int length, PacketHeader head) {
        // Raw bytes from every packet are appended, and packet 0 resets the buffer first. Fields
        // are read only once packageNo + 1 equals packageNum.
        if (head.packageNo == 0) {
            fieldReader.clear();
            fieldReader.writeRaw(data, length);
        } else {
            fieldReader.writeRaw(data, length);
        }
        if (head.packageNo + 1 != head.packageNum) {
            return;
        }

        int actionType = fieldReader.getInt(1);
        String user = fieldReader.getString(2);
        int updateFlag = fieldReader.getInt(5);
        int date = fieldReader.getHeadInt(3);
        int time = fieldReader.getTailInt(3);
        String codelist = fieldReader.getString(4);

        // Only updateFlag (field 5) is published. The action, user, date and time (head and tail
        // of field 3) and the code list are only logged.
        sendResult(updateFlag, head);
        Logger.debug(TAG, "上传自选股[145,53]返回--->" + "actionType = " +
                actionType + ", user = " + user + ", date = " + date + " " + time + ", nUpdateFlag = " + updateFlag + ", codelist = " + codelist);
    }

    private void handleRawForward(byte[] data, int length, PacketHeader head) {
        handleMdbfResponse(data, length, head);
    }

    private void accumulateFlatList(byte[] data, int length, PacketHeader head) {
        if (zhdcRecords == null) {
            zhdcRecords = new ArrayList<>();
        }
        // On the last packet, this packet's list is refilled with every collected record and
        // published. zhdcRecords is then dropped so the next response starts a new list.
        List<SectionInfo> ret = PacketParser.parseBlockGroups(data, length);
        zhdcRecords.addAll(ret);
        //接收所有的包
        if (head.packageNo == (head.packageNum - 1)) {
            ret.clear();
            ret.addAll(zhdcRecords);
            sendResult(ret, head);
            zhdcRecords.clear();
            zhdcRecords = null;
        }
    }

    /**
     * 统计信息
     */
    private void handleStatistics(byte[] data, int length, PacketHeader head) {
        StatisticsRecord result = PacketParser.parseStatisticsRecord(data, length);
        // The parsed record is tagged with the request's pageId before it is published.
        result.pageId = head.pageId;
        sendResult(result, head);
    }

    private void handleStaticRecord(byte[] data, int length, PacketHeader head) {
        sendResult(PacketParser.parseStatisticsRecords(data, length), head);
    }

    /**
     * Single-packet replies: child types 26 and 55 parse and publish at once, with no
     * accumulation.
     */
    private void handlePageRequest(byte[] data, int length, PacketHeader head) {
        sendResult(PacketParser.parseMenuItems(data, length), head);
        Logger.debug(TAG, "26" + "+" + "pageID=" + head.pageId + " 请求了36");
    }

    private void handleMdbfResponse(byte[] data, int length, PacketHeader head) {
        Logger.debug(TAG, "ChildType =" + head.childType + " MainType=" + head
                .mainType);
        try {
            if (responseBuffer == null) {
                responseBuffer = new RecordTable();
            }
            int packageCount = head.packageNum;
            int packageIndex = head.packageNo;
            int packageSize = head.bodyLength;

            Logger.debug(TAG, "[" + head.mainType + "," + head.childType + "]" +
                    "PackageNum:" + packageCount + " PackageNo:" + packageIndex + "  PackageSize:" + packageSize);
            // Packet 0 replaces the table with a fresh unpack, and later packets merge into it.
            // Both read data.length, the whole 9100-byte buffer, rather than the body length.
            if (head.packageNo == 0) {
                // first packet
                responseBuffer.unpack(data, 0, data.length);
            } else {
                // tail packet
                responseBuffer.merge(data, 0, data.length);
            }

            // After publishing, the table is set to null so the next response starts clean. If an
            // exception is thrown, it is logged and the partial table stays.
            if (head.packageNo == (head.packageNum - 1)) {
                // merge complete
                sendResult(responseBuffer, head);
                responseBuffer = null;
            }
        } catch (Exception ex) {
            Logger.error(TAG, "reponse_MDBF--->" + ex.toString());
        }
    }

    // 合并数据
    private void mergeReport(PacketHeader head, SelectionState source) {
        // Packet 0 registers an empty accumulator keyed by the report's market, stock code and
        // count.
        if (head.packageNo == 0) {
            // first packet
            TypedValueBean key = new TypedValueBean();
            key.stockCode = source.stockCode;
            key.market = source.market;
            key.count = source.count;
            pendingReports.put(key, new SelectionState());
        }

        // A packet is added to the first entry that matches it, and a packet that matches none is
        // dropped. On the last packet the entry is published with total set from pageId and then
        // removed.
        Iterator<Map.Entry<TypedValueBean, SelectionState>> it = pendingReports.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TypedValueBean, SelectionState> item = it.next();
            TypedValueBean key = item.getKey();
            SelectionState accumulated = item.getValue();
            // TextUtils.equals treats two null codes as equal, so reports without a code still
            // match each other.
            if ((source.market != key.market) || !TextUtils.equals(key.stockCode, source.stockCode) || (source.count != key.count)) {
                continue;
            }
            accumulated.items.addAll(source.items);
            // 最后一包
            if (head.packageNo != (head.packageNum - 1)) {
                continue;
            }
            SelectionState target = new SelectionState();
            target.total = head.pageId;
            target.market = source.market;
            target.stockCode = source.stockCode;
            target.items.addAll(accumulated.items);
            target.index = source.index;
            sendResult(target, head);
            accumulated.reset();
            // The entry is removed through the map rather than the iterator. The break right after
            // stops the iteration from continuing over the changed map.
            pendingReports.remove(key);
            break;
        }
    }

    // 分发结果数据
    private void sendResult(Object data, PacketHeader head) {
        // The code is 100 by default and 101 when replyType is 2. errorFlag 1 overrides both and
        // gives 102; e.g. replyType 2 with errorFlag 1 yields 102.
        int resultCode = 100;
        if (head.replyType == 2) {
            resultCode = 101;
        }

        if (head.errorFlag == 1) {
            resultCode = 102;
        }
        // arg1 carries the child type and arg2 the main type. The category is this dispatcher's
        // channel type.
        MessageEvent msgEvent = new MessageEvent.Builder().setPageId(head.pageId).setCode(resultCode).setArg1(head.childType).setArg2(head.mainType).
                setObj(data).setCategory(channelType).build();
        ChannelRegistry.get().with(stickyKey, MessageEvent.class).post(msgEvent);

        // The client's Handler, when one has been set through setHandler, receives the same
        // Message object that the bus event holds.
        if (ConnectionManager.getInstance().getClient(channelType).getHandler() != null) {
            ConnectionManager.getInstance().getClient(channelType).getHandler().sendMessage(msgEvent.message);
        }

        //消息分发和本地消息处理
        Message msg = msgEvent.message;
        postEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
    }

    private void postEvent(int what, int arg1, int arg2, Object obj) {
        // A separate Message with the same what, arg1, arg2 and obj goes into the EventBus event,
        // so it does not share the one already sent to the Handler.
        Message message = new Message();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        // arg1 and arg2 are swapped here: arg2 (main type) goes before arg1 (child type) in
        // com.sellalia.common.base.MessageEvent.
        EventBus.getDefault().post(new com.sellalia.common.base.MessageEvent(0, what, arg2, arg1, obj, message));
    }
}
