/*
 * Implements the client side of a framed binary quote protocol. sendBytes queues request bytes
 * into a background ConnectionThread, which connects on demand, writes the queue, reads replies
 * into an input buffer and calls decodePacket on that buffer again and again. decodePacket checks
 * a 16-byte frame header, may decrypt and decompress the body, and routes it by main and child
 * type to a handler. Most handlers collect multi-package replies in lists held on this object or
 * on the app, and on the final package they set pendingResult and dataReady. After each frame the
 * thread forwards any result to the Handler and to EventBus, and errors end the thread through
 * handleError.
 */
package com.sellalia.common.protocol;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.AdjustItem;
import com.sellalia.common.bean.ListResult;
import com.sellalia.common.bean.PageResult;
import com.sellalia.common.bean.ResultContainer;
import com.sellalia.common.bean.ResultList;
import com.sellalia.common.bean.SectionList;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.bean.TickData;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.common.bean.TypedValueBean;
import com.sellalia.common.net.protocol.ReceiveHandler;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.Logger;
import com.sellalia.zhdc.ui.dialog.SectionInfo;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Only the connection thread writes the result fields below, inside decodePacket, and the same
 * thread reads them right after each frame. No lock guards them.
 */
public class PacketClient implements ReceiveHandler {

    private static final String TAG = "e";
    /**
     * Only sendHeartbeat checks this; when it is false, heartbeats are skipped and return 0.
     */
    public boolean enabled = true;
    /**
     * Passed into every heartbeat request; close() resets it to 0.
     */
    public int connectStatus;
    public int loginStatus = 0;

    /**
     * Address list given to AddressConnector on each connect attempt; the connector's result label
     * indexes into it for logging.
     */
    private String[] codes;
    private int codeCount = 0;

    /**
     * sendBytes replaces this with a fresh thread when it is null or has stopped running;
     * disconnect() closes it and sets it to null.
     */
    private ConnectionThread socketThread;
    /**
     * Used only for frames whose header has zip == 1.
     */
    private LzwDecoder decompressor;

    private Handler callbackHandler;
    /**
     * Becomes Message.what and the EventBus code for a decoded result: 101 for replyType 2,
     * otherwise 100.
     */
    private int messageWhat = 100;
    /**
     * Cancelled and replaced on every sendBytes, because a cancelled Timer cannot be scheduled
     * again.
     */
    private Timer heartbeatTimer;

    /**
     * Copied from the last decoded header and sent as arg2 (main) and arg1 (child); the K-line
     * branch can override the child type to 99.
     */
    private int mainType;
    private int childType;

    /**
     * Table for the general handleMdbf path. It is created on first use and set to null once
     * published, so a published table is never modified again.
     */
    private RecordTable multiPacketBuffer;
    /**
     * Collects the raw bytes of every [145,53] package until the last one arrives.
     */
    private RecordBuffer bitReader = new RecordBuffer();

    /**
     * Cleared by the run loop before each decode and set by a handler only when a complete result
     * is in pendingResult.
     */
    private volatile boolean dataReady;
    private volatile Object pendingResult;

    /**
     * Buffers that hold parsed packages of [145,14] and [145,16] replies until their final
     * package; both are cleared after publishing.
     */
    private List<TickData> pendingTickList = new ArrayList<>();
    private List<AdjustItem> pendingAuxList = new ArrayList<>();
    private List<StockInfo> stockList = new ArrayList<>();

    /**
     * Public list that collects [145,17] packages. It is emptied once the reply completes, so
     * outside readers see it empty afterwards.
     */
    public List<StockInfo> autoSelectStocks = new ArrayList<>();
    /**
     * Collects [145,71] packages; it stays null between replies and is created lazily.
     */
    public List<SectionInfo> pendingList;
    public int[] counters;
    private int selectedIndex = -1;

    /**
     * One entry per [145,27] reply in progress, added on package 0 and removed after the last
     * package. Lookups scan the entries and compare fields instead of using get().
     */
    private HashMap<TypedValueBean, SelectionState> pendingResponses = new HashMap<TypedValueBean, SelectionState>();
    private QlMobileApp app;

    public PacketClient(QlMobileApp app) {
        this.app = app;
        this.decompressor = new LzwDecoder();
        this.counters = new int[10];
    }

    /**
     * Copies the first count entries. codes must have at least count elements, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setCodes(String[] codes, int count) {
        this.codeCount = count;
        this.codes = new String[count];
        for (int i = 0; i < count; i++) {
            this.codes[i] = codes[i];
        }
    }

    /**
     * Closing the thread sets its running flag to false, so its loop ends and reports through
     * handleError. The run loop also calls this when it cannot connect.
     */
    public void disconnect() {
        if (this.socketThread != null) {
            this.socketThread.close();
            this.socketThread = null;
        }
        if (this.heartbeatTimer != null) {
            this.heartbeatTimer.cancel();
        }
    }

    public boolean isConnected() {
        return this.socketThread != null && this.socketThread.isConnectedFlag();
    }

    @Override
    public void setHandler(Handler handler) {
        // A null handler is allowed; results then go only to EventBus.
        this.callbackHandler = handler;
        if (this.callbackHandler == null) {
            Logger.debug(TAG, "handler is null!");
        }
    }

    @Override
    public Handler getHandler() {
        return this.callbackHandler;
    }

    /**
     * Decodes one frame from the buffer and dispatches its payload.
     * Returns the consumed length, 0 if the frame is incomplete, or a negative error code.
     */
    public int decodePacket(byte[] buffer, int totalLen) {
        // 16 is the frame header length. With fewer bytes the frame cannot be judged yet, so 0
        // tells the run loop to wait for more data.
        if (totalLen < 16) {
            Logger.error(TAG, "size < MC_FrameHead_LEN!");
            return 0;
        }

        PacketHeader header = new PacketHeader();
        // checkFrame fills header. A result of 0 means the frame is not complete and is passed
        // back unchanged; a negative result is an error code.
        int checkResult = FrameChecker.checkFrame(buffer, totalLen, header);
        if (checkResult <= 0) {
            if (checkResult < 0) {
                Logger.error(TAG, "CheckData Error!!! " + checkResult);
            }
            return checkResult;
        }

        int dataLen = header.bodyLength;
        this.childType = header.childType;
        this.mainType = header.mainType;
        Logger.info(TAG, "MainType: " + header.mainType + " ChildType: " + header.childType
                + "  ErrorFlag:" + header.errorFlag + "  ErrorCode" + header.errorCode + ";head.PageID=" + header.pageId);

        // A server-side error flag makes the result negative, which the run loop treats as a
        // decode failure and closes the connection.
        if (header.errorFlag == 1) {
            return -14;
        }

        int processedLen;

        // Decrypts the body in place, right after the header. Its return value replaces the body
        // length as the length the handler sees.
        if (header.crypt == 1) {
            processedLen = CryptoUtil.crypt(buffer, 16, dataLen, buffer, 16, dataLen, CryptoUtil.DEFAULT_KEY);
            if (processedLen < 0) {
                Logger.error(TAG, "Decrypt Error!!! " + processedLen);
                return processedLen;
            }
        } else if (header.crypt == 0) {
            processedLen = dataLen;
        } else {
            Logger.error(TAG, "head.crypt not support...");
            return -11;
        }

        // Handlers always get this 9100-byte array. Decompressed output is capped at 9000 bytes,
        // and an uncompressed body must fit in the array.
        byte[] payload = new byte[9100];

        if (header.zip == 1) {
            // The body is copied into its own array with 100 spare bytes, so the decoder reads
            // only this frame's bytes. processedLen becomes the expanded length.
            byte[] temp = new byte[dataLen + 100];
            System.arraycopy(buffer, 16, temp, 0, dataLen);
            processedLen = this.decompressor.decompress(temp, dataLen, payload, 9000);
            if (processedLen <= 0) {
                Logger.error(TAG, "ExpandBuf Error!!!");
                return -12;
            }
        } else if (header.zip == 0) {
            // Rejects a stored body that cannot fit in payload before the copy, returning -13
            // instead of throwing.
            if (dataLen < 0 || dataLen > payload.length) {
                Logger.error(TAG, "head.bodyLength out of range: " + dataLen);
                return -13;
            }
            System.arraycopy(buffer, 16, payload, 0, dataLen);
        } else {
            Logger.error(TAG, "head.zip not support...");
            return -13;
        }

        if (header.replyType == 2) {
            this.messageWhat = 101;
        } else {
            this.messageWhat = 100;
        }

        // Unknown child types under 13, 144 and 145 match no case: the frame is consumed but
        // dataReady stays false, so nothing is sent. Any other main type goes to handleMdbf.
        switch (header.mainType) {
            case 13:
                switch (header.childType) {
                    case 54:
                        handleStatistics(payload, processedLen, header);
                        break;
                    case 55:
                        handleStatisticsList(payload, processedLen, header);
                        break;
                }
                break;

            case 144:
                switch (header.childType) {
                    case 6:
                    case 7:
                        handleMdbf(payload, processedLen, header);
                        break;
                }
                break;

            case 145:
                switch (header.childType) {
                    case 10:
                        handleStockDetail(payload, header, processedLen);
                        break;
                    case 11:
                        handleQueryCodes(payload, processedLen, header);
                        break;
                    case 12:
                        handleOwnStocks(payload, processedLen, header);
                        break;
                    case 14:
                        handleMultiPacketList(payload, processedLen, header);
                        break;
                    case 16:
                        handleMultiPacketAux(payload, processedLen, header);
                        break;
                    case 17:
                        handleSelfSelect(payload, processedLen, header);
                        break;
                    case 26:
                        // The same reply is handled two ways: grouped into a result message, or
                        // turned into the app's menu plus a follow-up quote request.
                        if (app.isForTxbj) {
                            handleQuoteList(payload, processedLen);
                        } else {
                            handleMenuList(payload, processedLen);
                        }
                        break;
                    case 27:
                        handleStockAggregate(payload, processedLen, header);
                        break;
                    case 28:
                        handleStockInfoList(payload, processedLen, header);
                        break;
                    case 29:
                        handleMultiPacketBean(payload, processedLen, header);
                        break;
                    case 32:
                        // Page id 99 marks the second K-line variant; forcing childType to 99
                        // makes receivers see arg1 == 99 for it.
                        if (header.pageId == 99) {
                            this.childType = 99;
                            handleKLineAlt(payload, processedLen, header);
                        } else {
                            handleKLine(payload, processedLen, header);
                        }
                        break;
                    case 33:
                        handleTrendData(payload, processedLen, header);
                        break;
                    case 36:
                        handleStockAuxList(payload, processedLen, header);
                        break;
                    case 53:
                        handleUploadResult(payload, processedLen, header);
                        break;
                    case 71:
                        handleListData(payload, processedLen, header);
                        break;
                    case 81:
                    case 114:
                    case 115:
                    case 116:
                        handleMdbf(payload, processedLen, header);
                        break;
                    case 82:
                        handleMdbf(payload, processedLen, header);
                        break;
                    case 110:
                        handleMdbfAlt(payload, processedLen, header);
                        break;
                    case 111:
                        handleMessage(payload, processedLen, header);
                        break;
                    case 112:
                        handleRawPacket(payload, processedLen, header);
                        break;
                }
                break;

            default:
                handleMdbf(payload, processedLen, header);
                break;
        }

        // The consumed length uses the body length from the header, not processedLen. For example,
        // bodyLength 500 removes 516 bytes from the input buffer, even if decompression produced
        // 3000 bytes.
        return dataLen + 16;
    }

    @Override
    public synchronized int sendBytes(byte[] buffer, int offset, int length) {
        if (!DeviceUtils.isNetworkAvailable(QlMobileApp.getInstance().getContext())) {
            return 0;
        }

        // Reads the inner thread's private running flag directly; a thread stopped by close() or a
        // failure is replaced rather than reused.
        if (this.socketThread == null || !this.socketThread.running) {
            this.socketThread = new ConnectionThread();
            this.socketThread.running = true;
            this.socketThread.start();
        }

        // Each send pushes the next heartbeat back by the full initial delay.
        startHeartbeat();
        return this.socketThread.enqueue(buffer, offset, length);
    }

    /**
     * Queues a heartbeat marked as such, so it does not touch lastEnqueueTime. Returns 0 when
     * disabled or when no thread exists, otherwise enqueue's result.
     */
    public int sendHeartbeat() {
        if (!this.enabled) {
            return 0;
        }
        if (this.socketThread != null) {
            byte[] buffer = new byte[9000];
            int bufferLen = PacketBuilder.packSimpleCodeRequest(this.connectStatus, 0, 1, 0, 0, buffer, 0);
            return this.socketThread.enqueue(buffer, 0, bufferLen, true);
        }
        return 0;
    }

    // Restarts the heartbeat: first after 30 s, then every 60 s.
    private void startHeartbeat() {
        // Cancelling the old timer first keeps a single heartbeat schedule alive no matter how
        // often sendBytes runs.
        if (this.heartbeatTimer != null) {
            this.heartbeatTimer.cancel();
        }
        this.heartbeatTimer = new Timer();
        this.heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                PacketClient.this.sendHeartbeat();
            }
        }, 30000L, 60000L);
    }

    /**
     * Only when a Handler is set are a code-0 message containing the run loop's timeout text and
     * an empty message dropped; those then skip EventBus too. Without a Handler, every message,
     * empty ones included, is posted to EventBus with what -100.
     */
    private void handleError(int errorCode, String errorMsg) {
        if (this.callbackHandler != null) {
            Logger.info(TAG, "handler 通知 各页面 进行错误处理");
            // The run loop starts errorMsg as an empty string, so contains() is never called on
            // null from there.
            if (errorCode == 0 && errorMsg.contains("请求数据超时")) {
                return;
            }
            if (TextUtils.isEmpty(errorMsg)) {
                return;
            }
            Message msg = this.callbackHandler.obtainMessage(-100, errorCode, 0, errorMsg);
            this.callbackHandler.sendMessage(msg);
        }
        postEvent(-100, errorCode, 0, errorMsg);
    }

    // Groups consecutive entries with the same code, collecting their dates on the last entry of each group.
    private void handleQuoteList(byte[] data, int size) {
        // For example, entries with codes A, A, B and dates 1, 2, 3 give A with [1, 2] and B with
        // [3]. Only neighbouring entries are merged, so a code that appears again later starts a
        // new group.
        List<UnderlyingItem> mTMenuList = PacketParser.parseMenuItems(data, size);
        StockList result = new StockList();
        String lastCode = "";
        List<Integer> tempDates = new ArrayList<>();

        for (int i = 0; i < mTMenuList.size(); i++) {
            UnderlyingItem stock = mTMenuList.get(i);
            if (!TextUtils.equals(lastCode, stock.code)) {
                // When the code changes, the previous entry is the last of its group and receives
                // the collected dates.
                if (i != 0) {
                    UnderlyingItem lastStock = mTMenuList.get(i - 1);
                    lastStock.extraCodes.clear();
                    lastStock.extraCodes.addAll(tempDates);
                    result.items.add(lastStock);
                }
                tempDates.clear();
                tempDates.add(stock.contractDate);
            } else {
                tempDates.add(stock.contractDate);
            }

            // The final entry closes the last group, because no later code change will. An empty
            // parse yields an empty StockList.
            if (i == mTMenuList.size() - 1) {
                UnderlyingItem stock2 = mTMenuList.get(i);
                stock2.extraCodes.clear();
                stock2.extraCodes.addAll(tempDates);
                result.items.add(stock2);
            }

            lastCode = stock.code;
        }

        // The finished list is published here; handleMenuList, by contrast, publishes nothing.
        this.pendingResult = result;
        this.dataReady = true;
    }

    /**
     * Rebuilds app.mTMenu.items with the same neighbour grouping as handleQuoteList. It also
     * builds one StockInfo per group and requests quotes for those codes through app.mHqNet.
     * dataReady is not set, so this frame sends no result message.
     */
    private void handleMenuList(byte[] data, int length) {
        this.app.mTMenu.items.clear();
        List<UnderlyingItem> mTMenuList = PacketParser.parseMenuItems(data, length);
        List<StockInfo> quoteStocks = new ArrayList<>();
        String lastCode = "";
        List<Integer> tempDates = new ArrayList<>();

        for (int i = 0; i < mTMenuList.size(); i++) {
            UnderlyingItem stock = mTMenuList.get(i);
            if (!TextUtils.equals(lastCode, stock.code)) {
                // Created only on a code change, so each group adds exactly one StockInfo to the
                // quote request.
                StockInfo quoteStock = new StockInfo();
                quoteStock.market = stock.market;
                quoteStock.code = stock.code;
                quoteStocks.add(quoteStock);

                if (i != 0) {
                    UnderlyingItem lastStock = mTMenuList.get(i - 1);
                    lastStock.extraCodes.clear();
                    lastStock.extraCodes.addAll(tempDates);
                    this.app.mTMenu.items.add(lastStock);
                }
                tempDates.clear();
                tempDates.add(stock.contractDate);
            } else {
                tempDates.add(stock.contractDate);
            }

            if (i == mTMenuList.size() - 1) {
                UnderlyingItem stock2 = mTMenuList.get(i);
                stock2.extraCodes.clear();
                stock2.extraCodes.addAll(tempDates);
                this.app.mTMenu.items.add(stock2);
            }

            lastCode = stock.code;
        }

        // In debug mode, logs each menu entry's code and its collected dates.
        if (QlMobileApp.getInstance().getIsDebug()) {
            for (UnderlyingItem tMenu : this.app.mTMenu.items) {
                StringBuilder sb = new StringBuilder();
                sb.append("股票代码:");
                sb.append(tMenu.code);
                sb.append("日期：");
                for (Integer date : tMenu.extraCodes) {
                    sb.append(date);
                    sb.append("/");
                }
                Logger.info(TAG, sb.toString());
            }
        }

        // Gives mHqNet this client's Handler, so the follow-up quote replies reach the same
        // receiver.
        this.app.mHqNet.setHandler(this.callbackHandler);
        // Field ids are passed to sendCodeList as they stand.
        List<Integer> fields = new ArrayList<>();
        fields.add(10);
        fields.add(9);
        fields.add(30);
        fields.add(1);
        fields.add(19);
        fields.add(5);
        fields.add(11);
        QuoteRequests.sendCodeList(this.app.mHqNet, quoteStocks, fields);
    }

    /**
     * Publishes a single record tagged with the frame's page id.
     */
    private void handleStockDetail(byte[] data, PacketHeader header, int size) {
        StockInfo info = PacketParser.parseSingleRecord(data, size);
        info.pageId = header.pageId;
        this.pendingResult = info;
        this.dataReady = true;
    }

    /**
     * Publishes the whole body unpacked into a new RecordTable.
     */
    private void handleRawPacket(byte[] data, int length, PacketHeader header) {
        RecordTable result = new RecordTable();
        result.unpack(data, 0, length);
        this.pendingResult = result;
        this.dataReady = true;
    }

    /**
     * Each package is parsed, but only the parse of the final package is published; earlier
     * packages are discarded.
     */
    private void handleMultiPacketBean(byte[] data, int length, PacketHeader header) {
        SectionList sectionList = PacketParser.parseSignedReply(data, length);
        Logger.debug(TAG, "多包 PackageNo：" + header.packageNo + "PackageNum:" + header.packageNum);
        if (header.packageNo == header.packageNum - 1) {
            this.pendingResult = sectionList;
            this.dataReady = true;
        }
    }

    /**
     * Accumulates packages in pendingTickList; the page id becomes the result count. For example,
     * with packageNum 3, packages 0 and 1 only append and package 2 publishes.
     */
    private void handleMultiPacketList(byte[] data, int length, PacketHeader header) {
        List<TickData> stockInfo = PacketParser.parseTradeDetails(data, length);
        this.pendingTickList.addAll(stockInfo);
        Logger.debug(TAG, "多包 PackageNo：" + header.packageNo + "PackageNum:" + header.packageNum);
        if (header.packageNo == header.packageNum - 1) {
            // Items are copied into a new list before the buffer is cleared, so the published
            // result keeps them.
            ResultList result = new ResultList();
            result.items.addAll(this.pendingTickList);
            result.count = header.pageId;
            this.pendingResult = result;
            this.dataReady = true;
            this.pendingTickList.clear();
        }
    }

    private void handleMultiPacketAux(byte[] data, int length, PacketHeader header) {
        List<AdjustItem> stockInfo = PacketParser.parseKLines(data, length);
        this.pendingAuxList.addAll(stockInfo);
        Logger.debug(TAG, "多包 PackageNo：" + header.packageNo + "PackageNum:" + header.packageNum);
        if (header.packageNo == header.packageNum - 1) {
            PageResult result = new PageResult();
            result.items.addAll(this.pendingAuxList);
            result.count = header.pageId;
            this.pendingResult = result;
            this.dataReady = true;
            this.pendingAuxList.clear();
        }
    }

    /**
     * The parsed reply carries market, code and count, which handleResponseBatch uses to match its
     * packages.
     */
    private void handleStockAggregate(byte[] data, int length, PacketHeader header) {
        handleResponseBatch(header, PacketParser.parseResponse(data, length));
    }

    /**
     * Package 0 clears app.mStockInfos, a list the app shares with several other stock-list
     * handlers, so leftovers from an earlier reply are not included.
     */
    private void handleStockInfoList(byte[] data, int length, PacketHeader header) {
        if (header.packageNo == 0) {
            this.app.mStockInfos.clear();
        }
        List<StockInfo> stockInfo = PacketParser.parseStockListWithHeader(data, length);
        this.app.mStockInfos.addAll(stockInfo);
        Logger.debug(TAG, "多包 PackageNo：" + header.packageNo + "PackageNum:" + header.packageNum);
        if (header.packageNo == header.packageNum - 1) {
            SelectionState result = new SelectionState();
            result.items.addAll(this.app.mStockInfos);
            this.pendingResult = result;
            this.dataReady = true;
            Logger.debug(TAG, "合约报表num：" + result.items.size());
            this.app.mStockInfos.clear();
        }
    }

    /**
     * Same accumulation as handleStockInfoList, but the result is a plain List instead of a
     * SelectionState.
     */
    private void handleStockAuxList(byte[] data, int length, PacketHeader header) {
        if (header.packageNo == 0) {
            this.app.mStockInfos.clear();
        }
        List<StockInfo> stockInfo = PacketParser.parseStockListBasic(data, length);
        this.app.mStockInfos.addAll(stockInfo);
        Logger.debug(TAG, "多包 PackageNo：" + header.packageNo + "PackageNum:" + header.packageNum);
        if (header.packageNo == header.packageNum - 1) {
            List<StockInfo> result = new ArrayList<>();
            result.addAll(this.app.mStockInfos);
            this.pendingResult = result;
            this.dataReady = true;
            Logger.debug(TAG, "[145,36]--->num：" + result.size());
            this.app.mStockInfos.clear();
        }
    }

    /**
     * Appends to app.mStockInfos without clearing it on package 0; the list is emptied only after
     * a final package, here or in the sibling handlers.
     */
    private void handleQueryCodes(byte[] data, int length, PacketHeader header) {
        List<StockInfo> stockInfo = PacketParser.parseQueryCodes(data, length);
        this.app.mStockInfos.addAll(stockInfo);
        Logger.debug(TAG, "多包 PackageNo：" + header.packageNo + "PackageNum:" + header.packageNum);
        if (header.packageNo == header.packageNum - 1) {
            SelectionState result = new SelectionState();
            result.items.addAll(this.app.mStockInfos);
            this.pendingResult = result;
            this.dataReady = true;
            Logger.debug(TAG, "[145,11]num：" + result.items.size());
            this.app.mStockInfos.clear();
        }
    }

    private void handleOwnStocks(byte[] data, int length, PacketHeader header) {
        if (header.packageNo == 0) {
            this.app.mStockInfos.clear();
        }
        List<StockInfo> stockInfo = PacketParser.parseStockListCompact(data, length);
        this.app.mStockInfos.addAll(stockInfo);
        Logger.debug(TAG, "多包 PackageNo：" + header.packageNo + "PackageNum:" + header.packageNum);
        if (header.packageNo == header.packageNum - 1) {
            SelectionState result = new SelectionState();
            result.items.addAll(this.app.mStockInfos);
            this.pendingResult = result;
            this.dataReady = true;
            Logger.debug(TAG, "自选num：" + result.items.size());
            this.app.mStockInfos.clear();
        }
    }

    /**
     * Package 0 clears the list, and it is emptied again after the final package once the result
     * has copied it.
     */
    private void handleSelfSelect(byte[] data, int length, PacketHeader header) {
        if (header.packageNo == 0) {
            this.autoSelectStocks.clear();
        }
        List<StockInfo> stockInfo = PacketParser.parseStockListOffset7(data, length);
        this.autoSelectStocks.addAll(stockInfo);
        Logger.debug(TAG, "多包 PackageNo：" + header.packageNo + "PackageNum:" + header.packageNum);
        if (header.packageNo == header.packageNum - 1) {
            SelectionState result = new SelectionState();
            result.items.addAll(this.autoSelectStocks);
            this.pendingResult = result;
            this.dataReady = true;
            Logger.debug(TAG, "自选num：" + result.items.size());
            this.autoSelectStocks.clear();
        }
    }

    /**
     * Accumulates in app.mTrendInfos, which is emptied only after the final package; the page id
     * becomes the result count.
     */
    private void handleTrendData(byte[] data, int length, PacketHeader header) {
        List<TrendInfo> mTrendList = PacketParser.parseTickList(data, length);
        this.app.mTrendInfos.addAll(mTrendList);
        if (header.packageNo == header.packageNum - 1) {
            ResultContainer result = new ResultContainer();
            result.items.addAll(this.app.mTrendInfos);
            result.count = header.pageId;
            this.pendingResult = result;
            this.dataReady = true;
            this.app.mTrendInfos.clear();
        }
    }

    /**
     * Count and index are overwritten by every package, so the published values come from the last
     * one. The page id is stored as size.
     */
    private void handleKLine(byte[] data, int length, PacketHeader header) {
        ListResult listData = PacketParser.parseRecordSet(data, length);
        this.app.mKLineInfo.addAll(listData.items);
        this.app.kLineData.count = listData.count;
        this.app.kLineData.index = listData.index;
        if (header.packageNo == header.packageNum - 1) {
            ListResult result = new ListResult();
            result.size = header.pageId;
            result.items.addAll(this.app.mKLineInfo);
            result.index = this.app.kLineData.index;
            result.count = this.app.kLineData.count;
            this.pendingResult = result;
            this.dataReady = true;
            this.app.mKLineInfo.clear();
        }
    }

    /**
     * Same collection as handleKLine on the same app lists; it differs only in being reported with
     * child type 99.
     */
    private void handleKLineAlt(byte[] data, int length, PacketHeader header) {
        ListResult listData = PacketParser.parseRecordSet(data, length);
        this.app.mKLineInfo.addAll(listData.items);
        this.app.kLineData.count = listData.count;
        this.app.kLineData.index = listData.index;
        if (header.packageNo == header.packageNum - 1) {
            ListResult result = new ListResult();
            result.size = header.pageId;
            result.items.addAll(this.app.mKLineInfo);
            result.index = this.app.kLineData.index;
            result.count = this.app.kLineData.count;
            this.pendingResult = result;
            this.dataReady = true;
            this.app.mKLineInfo.clear();
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void handleMessage(byte[] data, int length, PacketHeader header) {
        // Only the first length bytes of the payload are decoded as text and stored.
        String msg = EncodingUtils.getString(data, 0, length, "UTF-8");
        // Stored in app.spUtils under key MESSAGE, replacing the previous value; the same bytes
        // are also unpacked as the published table.
        this.app.spUtils.putString("MESSAGE", msg);
        RecordTable result = new RecordTable();
        result.unpack(data, 0, length);
        this.pendingResult = result;
        this.dataReady = true;
    }

    /**
     * The first package resets bitReader, so stale bytes from an earlier reply are dropped; later
     * packages append.
     */
    private void handleUploadResult(byte[] data, int length, PacketHeader header) {
        if (header.packageNo == 0) {
            bitReader.clear();
            bitReader.writeRaw(data, length);
        } else {
            bitReader.writeRaw(data, length);
        }

        // Waits until the last package; only then are the fields read from the combined bytes.
        if (header.packageNo + 1 != header.packageNum) {
            return;
        }

        // Fields are read by id as they stand. Date and time come from the head and tail of the
        // same field.
        int actionType = bitReader.getInt(1);
        String user = bitReader.getString(2);
        int updateFlag = bitReader.getInt(5);
        int date = bitReader.getHeadInt(3);
        int time = bitReader.getTailInt(3);
        String codeList = bitReader.getString(4);

        Logger.debug(TAG, "上传自选股[145,53]返回--->actionType = " + actionType + ", user = " + user + ", date = " + date + " " + time + ", nUpdateFlag = " + updateFlag + ", codelist = " + codeList);

        // Only the update flag, boxed as an Integer, is published; the other fields are only
        // logged.
        this.pendingResult = updateFlag;
        this.dataReady = true;
    }

    /**
     * Publishes a table built by merging the body into an empty table, then runs handleMdbf. When
     * handleMdbf completes a reply, its own table replaces this one as pendingResult; for a
     * non-final package of a multi-package reply, the merged-only table stays published.
     */
    private void handleMdbfAlt(byte[] data, int length, PacketHeader header) {
        RecordTable result = new RecordTable();
        result.merge(data, 0, length);
        this.pendingResult = result;
        this.dataReady = true;
        handleMdbf(data, length, header);
    }

    private void handleListData(byte[] data, int length, PacketHeader header) {
        // Packages collect in pendingList; on the final package the parsed list object is reused
        // to carry every collected item.
        List<SectionInfo> listData = PacketParser.parseBlockGroups(data, length);
        if (this.pendingList == null) {
            this.pendingList = new ArrayList<>();
        }
        this.pendingList.addAll(listData);

        if (header.packageNo == header.packageNum - 1) {
            listData.clear();
            listData.addAll(this.pendingList);
            this.pendingResult = listData;
            this.dataReady = true;
            // Cleared and set to null so the next reply starts a fresh list.
            this.pendingList.clear();
            this.pendingList = null;
        }
    }

    /**
     * A single-record reply, published at once.
     */
    private void handleStatistics(byte[] data, int length, PacketHeader header) {
        this.pendingResult = PacketParser.parseStatisticsRecord(data, length);
        this.dataReady = true;
    }

    /**
     * A multi-record reply parsed in one go and published at once.
     */
    private void handleStatisticsList(byte[] data, int length, PacketHeader header) {
        this.pendingResult = PacketParser.parseStatisticsRecords(data, length);
        this.dataReady = true;
    }

    // Collects multi-package replies: the first package is unpacked, later ones are merged in.
    private void handleMdbf(byte[] data, int length, PacketHeader header) {
        // Parse errors are logged and swallowed, so dataReady stays false and the frame produces
        // no message.
        try {
            if (this.multiPacketBuffer == null) {
                this.multiPacketBuffer = new RecordTable();
            }

            // With several packages, package 0 replaces the table's content and later ones merge
            // into it. For example, packageNum 2 unpacks package 0, merges package 1, then
            // publishes.
            if (header.packageNum > 1) {
                if (header.packageNo == 0) {
                    this.multiPacketBuffer.unpack(data, 0, length);
                } else {
                    this.multiPacketBuffer.merge(data, 0, length);
                }
                if (header.packageNo == header.packageNum - 1) {
                    this.pendingResult = this.multiPacketBuffer;
                    this.dataReady = true;
                    this.multiPacketBuffer = null;
                }
            } else {
                // A single-package reply is unpacked and published at once.
                this.multiPacketBuffer.unpack(data, 0, length);
                this.pendingResult = this.multiPacketBuffer;
                this.dataReady = true;
                this.multiPacketBuffer = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, "reponse_MDBF--->" + e.toString());
        }
    }

    // Accumulates packages per (market, code, count) key and publishes the merged result on the last package.
    private void handleResponseBatch(PacketHeader header, SelectionState selectionState) {
        // A key is added only on package 0. A later package with no matching entry changes
        // nothing.
        if (header.packageNo == 0) {
            TypedValueBean newKey = new TypedValueBean();
            newKey.stockCode = selectionState.stockCode;
            newKey.market = selectionState.market;
            newKey.count = selectionState.count;
            this.pendingResponses.put(newKey, new SelectionState());
        }

        for (Map.Entry<TypedValueBean, SelectionState> entry : this.pendingResponses.entrySet()) {
            TypedValueBean key = entry.getKey();
            SelectionState value = entry.getValue();
            // Matches on market, code and count instead of a map lookup, because the parsed reply
            // is not itself a key.
            if (selectionState.market == key.market
                    && TextUtils.equals(key.stockCode, selectionState.stockCode)
                    && selectionState.count == key.count) {

                value.items.addAll(selectionState.items);
                // On the last package, the page id becomes total and index comes from that
                // package.
                if (header.packageNo == header.packageNum - 1) {
                    SelectionState merged = new SelectionState();
                    merged.total = header.pageId;
                    merged.market = selectionState.market;
                    merged.stockCode = selectionState.stockCode;
                    merged.items.addAll(value.items);
                    merged.index = selectionState.index;
                    this.pendingResult = merged;
                    this.dataReady = true;
                    value.reset();
                    // Breaking right after remove is required: iterating further over the entry
                    // set after a remove would throw ConcurrentModificationException.
                    this.pendingResponses.remove(key);
                    break;
                }
            }
        }
    }

    /**
     * Builds a standalone Message, not taken from a Handler, and posts it inside a MessageEvent to
     * the default EventBus on the calling thread.
     */
    private void postEvent(int what, int arg1, int arg2, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        EventBus.getDefault().post(new MessageEvent(0, what, arg2, arg1, obj, msg));
    }

    /**
     * Owns the socket channel and two byte queues. Any thread fills outBuffer through enqueue; run
     * drains it, reads replies into inBuffer and decodes them. Shared state is guarded by this
     * thread object's monitor.
     */
    public class ConnectionThread extends Thread {
        /**
         * Loop flag; close() clears it, and run then closes and reports once the current pass
         * ends.
         */
        private boolean running = true;
        private SocketChannel channel;
        /**
         * Outgoing queue; enqueue rejects any append that would exceed its 9100 bytes.
         */
        private byte[] outBuffer = new byte[9100];
        private int outLength = 0;
        /**
         * Received bytes that are not yet decoded. A read that would overflow it ends the
         * connection.
         */
        private byte[] inBuffer = new byte[18100];
        private int inLength = 0;
        /**
         * Direct buffer used both to stage writes and to receive reads, always under this object's
         * lock.
         */
        private ByteBuffer readBuffer = ByteBuffer.allocateDirect(9100);
        /**
         * Updated by every non-heartbeat enqueue and by close().
         */
        private long lastEnqueueTime = System.currentTimeMillis();
        /**
         * Time of the first write since the last received bytes, or -1 when no reply is awaited;
         * run ends the connection after 20 s without a reply.
         */
        private long pendingSince = -1L;
        private Message message;

        private synchronized boolean isConnectedFlag() {
            return this.channel != null && this.channel.isConnected();
        }

        /**
         * Resets the outer connect and login status even when no channel is open. With a channel,
         * it empties both queues and closes the channel, logging any IOException.
         */
        private synchronized void close() {
            this.running = false;
            connectStatus = 0;
            loginStatus = 0;
            if (this.channel != null) {
                lastEnqueueTime = System.currentTimeMillis();
                pendingSince = -1L;
                running = false;
                outLength = 0;
                inLength = 0;
                ((Buffer) readBuffer).clear();
                try {
                    channel.close();
                } catch (IOException e) {
                    Logger.error(e.toString());
                }
                channel = null;
            }
        }

        /**
         * Copies nothing and returns -1 if the append would overflow. For example, 9000 queued
         * plus 200 gives 9200 > 9100, so -1. Otherwise it returns the new queued total.
         */
        public int enqueue(byte[] data, int offset, int length, boolean isHeartbeat) {
            synchronized (this) {
                if (this.outLength + length > this.outBuffer.length) {
                    return -1;
                }
                System.arraycopy(data, offset, this.outBuffer, this.outLength, length);
                this.outLength += length;
                if (!isHeartbeat) {
                    this.lastEnqueueTime = System.currentTimeMillis();
                }
                return this.outLength;
            }
        }

        public int enqueue(byte[] data, int offset, int length) {
            return enqueue(data, offset, length, false);
        }

        @Override
        public void run() {
            long nowTime;
            int bytesWritten;
            String errorMsg = "";

            while (this.running) {
                // Connects only when data is waiting, so a new thread idles until the first
                // enqueue. The check is the outer isConnected on the current socketThread.
                if (this.outLength > 0 && !isConnected()) {
                    AddressConnector connector = new AddressConnector();
                    connector.setAddresses(codes, codeCount);
                    ConnectResult result = new ConnectResult();
                    // Tries the configured addresses with a 20000 ms limit; the connector is
                    // closed afterwards either way.
                    boolean connected = connector.connect(result, 20000);
                    Logger.debug("是否成功获取SocketChannel:" + connected + ",Label:" + result.label);
                    connector.close();
                    // The resolved address is stored on the app only when its text contains a
                    // fixed marker.
                    if (!TextUtils.isEmpty(result.address) && result.address.contains("行情")) {
                        app.mConnectAddress.address = result.address;
                    }
                    if (connected && result.channel != null) {
                        Logger.info("成功获取SocketChannel:" + connected + ",Label:" + result.label + codes[result.label]);
                        this.channel = result.channel;
                    } else {
                        errorMsg = "连接服务器失败!";
                        disconnect();
                    }
                }

                // Acts as an idle flag: it stays 1 unless this pass wrote or received bytes, and 1
                // makes the pass sleep.
                bytesWritten = 1;
                if (this.channel != null) {
                    if (this.outLength > 0) {
                        // Snapshot of the queue taken under the lock. Both buffers are 9100 bytes,
                        // so the copy always fits; the casts call the Buffer methods.
                        synchronized (this) {
                            ((Buffer) this.readBuffer).clear();
                            this.readBuffer.put(this.outBuffer, 0, this.outLength);
                            ((Buffer) this.readBuffer).flip();
                        }

                        // Set only on the first write since the last received bytes, so the
                        // timeout measures the wait for any reply.
                        if (this.pendingSince == -1) {
                            this.pendingSince = System.currentTimeMillis();
                        }

                        synchronized (this) {
                            try {
                                this.channel.write(this.readBuffer);
                            } catch (IOException e) {
                                Logger.error(e.toString());
                                errorMsg = "网络发送数据失败！";
                                break;
                            }
                            // Only the bytes the write accepted leave the queue. The rest, and
                            // bytes queued after the copy, stay queued for the next pass.
                            int sent = this.readBuffer.position();
                            // For example, 300 queued and 200 accepted leaves 100 bytes, which
                            // move to index 0.
                            this.outLength -= sent;
                            if (this.outLength > 0) {
                                System.arraycopy(this.outBuffer, sent, this.outBuffer, 0, this.outLength);
                            }
                            bytesWritten = 0;
                        }
                    }

                    int readResult;
                    // One read per pass. An exception ends the loop with an empty message, which
                    // handleError drops when a Handler is set.
                    synchronized (this) {
                        ((Buffer) this.readBuffer).clear();
                        try {
                            readResult = this.channel.read(this.readBuffer);
                        } catch (Exception e) {
                            Logger.error(e.toString());
                            Logger.error(TAG, "接收数据异常");
                            errorMsg = "";
                            break;
                        }
                        ((Buffer) this.readBuffer).flip();
                    }

                    // -1 means the peer closed the stream; the loop ends with the current
                    // errorMsg.
                    if (readResult < 0) {
                        Logger.error(TAG, "连接断开");
                        break;
                    }

                    if (readResult > 0) {
                        // Any received bytes count as a reply and stop the timeout clock.
                        this.pendingSince = -1L;
                        Logger.debug(TAG, "readsize:" + readResult);
                        // Ends the connection instead of writing past the end of inBuffer.
                        if (this.inLength + readResult > this.inBuffer.length) {
                            Logger.error(TAG, "数据有误...");
                            errorMsg = "数据有误";
                            break;
                        }

                        this.readBuffer.get(this.inBuffer, this.inLength, readResult);
                        this.inLength += readResult;

                        // Decode complete frames until the buffer is empty or only a partial frame remains.
                        boolean decodeFailed = false;
                        while (this.running) {
                            // Reset before each decode, so only a frame whose handler published a
                            // result triggers messages.
                            dataReady = false;
                            int result = decodePacket(this.inBuffer, this.inLength);
                            Logger.debug(TAG, "decode size:" + this.inLength + "  ret:" + result);
                            // Any negative code ends the connection; no partial recovery is tried.
                            if (result < 0) {
                                Logger.error(TAG, "解析数据错误");
                                decodeFailed = true;
                                break;
                            }
                            // A partial frame stays in inBuffer until later reads complete it.
                            if (result == 0) {
                                break;
                            }
                            if (dataReady && callbackHandler != null) {
                                // what is messageWhat, arg1 the child type, arg2 the main type,
                                // and obj the published result.
                                this.message = callbackHandler.obtainMessage(messageWhat, childType, mainType, pendingResult);
                                callbackHandler.sendMessage(this.message);
                            }
                            if (dataReady) {
                                postEvent(messageWhat, childType, mainType, pendingResult);
                            }
                            // Leftover bytes move to the front. For example, inLength 700 with a
                            // 516-byte frame moves 184 bytes to index 0 and decodes again.
                            int remaining = this.inLength - result;
                            if (remaining > 0) {
                                System.arraycopy(this.inBuffer, result, this.inBuffer, 0, remaining);
                                this.inLength = remaining;
                            } else {
                                this.inLength = 0;
                                break;
                            }
                        }
                        if (decodeFailed) {
                            break;
                        }
                        bytesWritten = 0;
                    }
                }

                nowTime = System.currentTimeMillis();
                // pendingSince > 0 skips the -1 idle state; 20 s without any received bytes after
                // a write ends the connection.
                if (this.pendingSince > 0 && nowTime - this.pendingSince >= 20000L) {
                    Logger.error(TAG, "请求数据超时");
                    errorMsg = "请求数据超时!";
                    break;
                }

                if (bytesWritten != 0) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                }
            }

            // close() checks the channel first, so calling it again after disconnect() does no
            // harm; the error is then reported once.
            close();
            Logger.debug(TAG, "开始处理错误信息--->0" + errorMsg);
            handleError(0, errorMsg);
        }
    }
}
