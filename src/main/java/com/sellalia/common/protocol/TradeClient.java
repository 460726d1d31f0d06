/*
 * Runs the client side of a framed, encrypted trading protocol. Request methods fill a RecordTable
 * or RecordTable2, and handleMdbf or handlePacket packs it behind a 16-byte head, encrypts the
 * body and passes the frame to the connection that setArgumentList opens. SocketThread reads raw
 * bytes and hands them to parsePacket. parsePacket checks each frame, decrypts and expands its
 * body, then dispatches on main and child type to a handler that stores the parsed reply in
 * lastResult. When bSending ends up true, the thread posts lastStatus, lastChildType, lastMainType
 * and lastResult through the Handler and EventBus. The key exchange started by connectTrade and
 * answered by handleRandKey sets the session key that most later frames use.
 */
package com.sellalia.common.protocol;

import android.os.Handler;
import android.os.Message;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.ContractItem;
import com.sellalia.common.bean.AccountEntry;
import com.sellalia.common.bean.BankTransferBean;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.RecordEntry;
import com.sellalia.common.bean.SettingItem;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.net.frame.MessageListener;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as a MessageListener itself, and forwards sends and the Handler to a second MessageListener
 * held in connection.
 */
public class TradeClient implements MessageListener{
    private static final String TAG	= "u";
    
    /**
     * 成员变量
     */
    public QlMobileApp app;
    /**
     * parsePacket and the reply handlers set this when the frame just parsed has a result to
     * deliver. SocketThread clears it before each parse and posts a message only if it is true
     * afterwards. It is volatile so other threads see the latest value.
     */
    public volatile boolean bSending;
    
    /**
     * Stays zero until the first frame without pageId 1 arrives, and parsePacket then adopts that
     * frame's id. Later frames must carry the same id, or parsing fails with -10. Every outgoing
     * frame is stamped with it, and closeConnection resets it to 0.
     */
    public int sessionId;
    
    /**
     * Holds the 16 bytes written by CryptoUtil.deriveKey plus a trailing 0 at index 16. It
     * encrypts outgoing bodies and decrypts incoming ones, apart from the login and key-exchange
     * exceptions.
     */
    public byte[] key;
    /**
     * Expands bodies whose head has zip set to 1, writing at most 8000 bytes.
     */
    public LzwDecoder zipper;
    /**
     * When this is set, isNetConnected asks its channel; otherwise it asks ConnectionManager.
     */
    public SocketThread netThread;
    private Timer heartbeatTimer;
    public int reqMainType;
    public int reqSubType;
    /**
     * Gets an entry on each encrypted send, with the child type as key and lastSubType as value.
     * Both are the same number at that moment, so a 146/28 query stores 28 → 28.
     */
    public Map<Integer, Integer> requestCodeMap;
    /**
     * Builds one RecordTable from the pieces of a multi-package main-146 reply. It is null again
     * once the reply is complete.
     */
    private RecordTable partialPacket;

    /**
     * Only setArgumentList assigns this. sendBytes and setHandler go through it, so that call has
     * to come before any send.
     */
    private MessageListener connection;
    /**
     * Only stored while no connection exists. SocketThread posts parsed results through it.
     */
    private Handler handler;

    
    /**
     * SocketThread uses this one 8100-byte buffer for both the write and the read of every loop
     * pass, and closeConnection clears it.
     */
    private ByteBuffer directBuffer;
    /**
     * Ten slots each. sortedArgs receives the reordered arguments, and argsCopy is the array
     * handed to ConnectionManager.
     */
    private String[] sortedArgs;
    private int argCount;
    private String[] argsCopy;
    private int copiedCount;
    /**
     * Stays 0 in this class, so any unflagged reply whose child type is 0 sets hasError in
     * parsePacket.
     */
    private int ackChildType = 0;
    private boolean hasError = false;
    private boolean closed = false;
    private boolean pendingReconnect = false;
    private boolean loginPending = false;
    private int reconnectCount = 0;
    /**
     * Builds one RecordTable2 across frames whose head has unused set to 1, until
     * handleMultiMessage finds it complete.
     */
    private RecordTable2 partialMessage = null;

    
    /**
     * Set to 100 after an unflagged reply and 102 after a reply with the error flag. SocketThread
     * sends it as the Message's what.
     */
    private int lastStatus;
    private int lastChildType;
    private int lastMainType;
    /**
     * Holds the last reply's result. That is a RecordTable or RecordTable2, an Integer for 146/26,
     * the error text for flagged frames, or the empty string when no handler replaced it.
     */
    public volatile Object lastResult;
    
    /**
     * Child type of the last request sent. It goes into the frame head as the request code, and
     * closeConnection resets it to 0.
     */
    public int lastSubType;
    
    /**
     * Only allocates fixed buffers and the codec. No connection exists until setArgumentList runs,
     * so sends must wait for that call.
     */
    public TradeClient(QlMobileApp app) {
        this.app = app;
        this.requestCodeMap = new HashMap<Integer, Integer>();
        this.key = new byte[17];
        this.zipper = new LzwDecoder();
        this.directBuffer = ByteBuffer.allocateDirect(8100);
        this.sortedArgs = new String[10];
        this.argCount = 0;
        this.argsCopy = new String[10];
        this.copiedCount = 0;
    }
    
    /**
     * Reorders the arguments so that those starting with a digit come first, in their original
     * order, followed by the rest. Null and empty strings are dropped, at most ten are kept, and
     * then the connection is opened. For example, {"abc", "12", "", null, "3x"} gives "12", "3x",
     * "abc" with argCount 3.
     */
    public void setArgumentList(String[] args, int count) {
        int i = 0;

        // Resetting the count makes each call rebuild the list from scratch instead of appending
        // to the previous one.
        this.argCount = 0;

        for (i = 0; i < count; i++) {
            String str = args[i];
            if (str != null && str.length() >= 1) {
                char ch = str.charAt(0);
                if (ch >= '0' && ch <= '9' && this.argCount < this.sortedArgs.length) {
                    this.sortedArgs[this.argCount++] = str;
                }
            }
        }

        for (i = 0; i < count; i++) {
            String str = args[i];
            if (str != null && str.length() >= 1) {
                char ch = str.charAt(0);
                if (!(ch >= '0' && ch <= '9') && this.argCount < this.sortedArgs.length) {
                    this.sortedArgs[this.argCount++] = str;
                }
            }
        }

        // Only the first argCount slots are overwritten. Arrays.asList below takes all ten slots
        // of argsCopy, so slots past copiedCount hold null or values from an earlier call.
        for (i = 0; i < this.argCount; i++) {
            this.argsCopy[i] = this.sortedArgs[i];
        }
        this.copiedCount = this.argCount;

        // 启动连接
        this.connection = ConnectionManager.getInstance().connectGp(Arrays.asList(argsCopy));
    }
    
    /**
     * Starts the key exchange with a fixed keepalive string.
     */
    public void connectDefault() {
        connectTrade("20090514.01");
    }
    
    @Override
    public void setHandler(Handler handler) {
        // When a connection exists, the handler goes only to it and this.handler keeps its old
        // value, so getHandler and SocketThread do not see the new one. A null handler with no
        // connection is ignored.
        if (connection != null) {
            this.connection.setHandler(handler);
        }else if(handler != null) {
            this.handler = handler;
        }
    }

    @Override
    public Handler getHandler() {
        return this.handler;
    }

    public synchronized void closeSession() {
        // Closes client slot 5, the same slot isNetConnected checks when there is no netThread.
        // netThread itself is left untouched.
        ConnectionManager.getInstance().closeClient(5);
    }

    public boolean isNetConnected() {
        return this.netThread != null ? this.netThread.isChannelConnected() : ConnectionManager.getInstance().isConnected(5);
    }

    /**
     * Parses at most one frame from the start of data and returns how many bytes it used. It
     * returns 0 when the data is too short or incomplete, a negative code on error, and otherwise
     * 16 plus the body length. Handlers it calls store their result in lastResult and may set
     * bSending.
     */
    protected int parsePacket(byte[] data, int length) {
        // Fewer bytes than one head returns 0, so SocketThread waits for the next read instead of
        // failing.
        if (length < 16) {
            this.hasError = true;
            Logger.error("trade", "size < MC_FrameHead_LEN");
            return 0;
        }
        PacketHeader head = new PacketHeader();
        // checkFrame fills head. A result of 0 means the frame has not fully arrived yet, and a
        // negative result is a format error that is passed back unchanged.
        int size = FrameChecker.checkFrame(data, length, head);
        if (size < 0) {
            Logger.error("trade", "CheckData Error!!! ret = " + size);
            this.hasError = true;
            return size;
        } else if (size == 0) {
            this.hasError = true;
            return size;
        } else {
            Logger.info(TAG, head.mainType + ";" + head.childType + ";head.Unused=" + head.unused + ";head.PageID=" + head.pageId);
            // Frames with pageId 1 are consumed whole, with nothing dispatched and nothing
            // delivered.
            if (head.pageId == 1) {
                this.bSending = false;
                return head.bodyLength + 16;
            } else {
                if (this.sessionId == 0) {
                    this.sessionId = head.sessionId;
                } else if (this.sessionId != head.sessionId) {
                    Logger.error("trade", "SessionID Error!!!");
                    this.hasError = true;
                    return -10;
                }

                // Only logged here. The pieces are joined later by handleMultiPacket or
                // saveTradeConfig.
                if (head.packageNum > 1 && head.packageNo > 0) {
                    Logger.info("trade", "Multi-Package!");
                }

                if (head.crypt == 1) {
                    // Decrypts the body in place, at offset 16 of the receive buffer. Login frames
                    // (main 144, child 20 or 21) use CryptoUtil.DEFAULT_KEY. Every other frame uses
                    // the session key, so the key must already be derived before any other
                    // encrypted reply arrives.
                    int decryptedSize = CryptoUtil.crypt(data, 16, head.bodyLength, data, 16, head.bodyLength, head.mainType != 144 || head.childType != 20 && head.childType != 21 ? this.key : CryptoUtil.DEFAULT_KEY);
                    if (decryptedSize < 0) {
                        Logger.error("trade", "Decrypt Error! " + decryptedSize);
                        this.hasError = true;
                        return decryptedSize;
                    }

                    // size now holds the body length the handlers will parse. The zip step below
                    // may replace it with the expanded length.
                    size = decryptedSize;
                } else {
                    // Any crypt value other than 0 or 1 ends parsing with -11.
                    if (head.crypt != 0) {
                        Logger.error("trade", "head.crypt not support...");
                        this.hasError = true;
                        return -11;
                    }

                    size = head.bodyLength;
                }

                // A fresh target per frame keeps each stored result separate from the receive
                // buffer that SocketThread shifts after this call returns.
                byte[] targetBuffer = new byte[8100];
                if (head.zip == 1) {
                    byte[] compressedData = new byte[head.bodyLength + 100]; // 额外多申请100字节
                    System.arraycopy(data, 16, compressedData, 0, head.bodyLength);
                    // The expansion is capped at 8000 bytes, and a result of 0 or less ends
                    // parsing with -12.
                    size = this.zipper.decompress(compressedData, head.bodyLength, targetBuffer, 8000);
                    if (size <= 0) {
                        Logger.error("trade", "ExpandBuf Error!!!");
                        this.hasError = true;
                        return -12;
                    }
                } else if (head.zip == 0) {
                    // A plain body larger than 8100 bytes gets a target of its own size.
                    if (head.bodyLength > targetBuffer.length) {
                        targetBuffer = new byte[head.bodyLength];
                    }
                    System.arraycopy(data, 16, targetBuffer, 0, head.bodyLength);
                } else {
                    Logger.error("trade", "head.zip not support...");
                    this.hasError = true;
                    return -13;
                }

                // A flagged reply carries error text instead of a table. The text is stored as
                // lastResult with status 102, and bSending is set so it is still delivered. One
                // specific text makes the method return -1, which SocketThread treats as a parse
                // failure and so closes the connection. Any other text consumes the frame
                // normally.
                if (head.errorFlag == 1) {
                    Logger.error(TAG, "head.ErrorFlag == 1 -- M: " + head.mainType + " C: " + head.childType);
                    this.hasError = true;
                    this.lastStatus = 102;
                    String errorMsg = QuoteUtils.decodeString(targetBuffer, 0, head.bodyLength);
                    this.lastResult = errorMsg;
                    this.lastChildType = head.childType;
                    this.lastMainType = head.mainType;
                    Logger.error(TAG, "错误信息：" + errorMsg);
                    this.bSending = true;
                    if (errorMsg.equals("发送数据失败")) {
                        return -1;
                    }
                    return 16 + head.bodyLength;
                } else {
                    // Each unflagged frame starts from an empty-string result. Handlers that store
                    // nothing, such as handleLoginReply, therefore deliver "".
                    this.lastResult = "";
                    this.lastStatus = 100;
                    this.lastChildType = head.childType;
                    this.lastMainType = head.mainType;
                    if (this.lastChildType == this.ackChildType) {
                        this.hasError = true;
                    }

                    // When unused is 1, the body is part of a RecordTable2 series and bypasses the
                    // type switch entirely.
                    if (head.unused == 1) {
                        Logger.error("head.Unused");
                        this.handleMultiMessage(targetBuffer, size, head);
                    } else {
                        // Cases 6 and 3 have no break, so after their own check they fall into
                        // case 1. A main-6 frame with child 0 therefore also runs handleType0300.
                        // Main-6 or main-3 frames with child 34, 36, 37 or 39 reach the same
                        // handlers as main 1. Combinations outside main 146 that match nothing
                        // leave bSending false, so nothing is delivered.
                        switch(head.mainType) {
                            case 0:
                                this.bSending = false;
                                break;
                            case 6:
                                if (head.childType == 2) {
                                    this.handleType0602(targetBuffer, size);
                                    this.bSending = true;
                                }
                                // fall through
                            case 3:
                                if (head.childType == 0) {
                                    this.handleType0300(targetBuffer, size);
                                    this.bSending = true;
                                }
                                // fall through
                            case 1:
                                switch(head.childType) {
                                    case 34:
                                        this.handleType0122(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    case 36:
                                        this.handleType0124(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    case 37:
                                        this.handleType0125(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    case 39:
                                        this.handleType0127(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Child types not listed here go to handleMultiPacket, which delivers
                            // a RecordTable once all pieces are in. That covers replies such as
                            // 146/19, 146/25 and 146/72, which this class requests.
                            case 146:
                                switch(head.childType) {
                                    case 0:
                                        this.handleRandKey(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    case 1:
                                        this.handleLoginReply(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    case 2:
                                        this.handleQueryReply(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    case 10:
                                        this.handleHoldingReply(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    case 17:
                                        this.saveTradeConfig(targetBuffer, size, head);
                                        this.bSending = true;
                                        break;
                                    case 26:
                                        this.handleReply26(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    case 27:
                                        this.handleReply27(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    case 28:
                                        this.handleReply28(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    case 40:
                                        this.handleReply40(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    case 41:
                                        this.handleReply41(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    case 43:
                                        this.handleReply43(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    case 44:
                                        this.handleReply44(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    default:
                                        this.handleMultiPacket(targetBuffer, size, head);
                                }
                                break;
                            case 150:
                                switch(head.childType) {
                                    case 121:
                                        this.handleReply150_121(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    case 122:
                                        this.handleReply150_122(targetBuffer, size);
                                        this.bSending = true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Returns the on-wire frame length, not the expanded size, so the caller drops
                // exactly this many bytes from its receive buffer.
                return 16 + head.bodyLength;
            }
        }
    }

    /**
     * Parses the whole body as one RecordTable2 and rewinds it with first(), so the receiver
     * starts at the first record, then stores it as lastResult. parsePacket sets bSending after
     * the call. The five handlers below work the same way.
     */
    private void handleType0300(byte[] originBuf, int originSize) {
        RecordTable2 rev = new RecordTable2();
        rev.readFrom(originBuf, 0, originSize);
        rev.first();
        this.lastResult = rev;
        Logger.error(TAG, "0300:" + lastResult);
    }

    /**
     * Handles the reply to sendOrderCheck's 6/2 request.
     */
    private void handleType0602(byte[] originBuf, int originSize) {
        RecordTable2 rev = new RecordTable2();
        rev.readFrom(originBuf, 0, originSize);
        rev.first();
        this.lastResult = rev;
        Logger.error(TAG, "0602:" + lastResult);
    }

    /**
     * Handles main-1 child 34, the reply to sendAnswers.
     */
    private void handleType0122(byte[] originBuf, int originSize) {
        RecordTable2 rev = new RecordTable2();
        rev.readFrom(originBuf, 0, originSize);
        rev.first();
        this.lastResult = rev;
        Logger.error(TAG, "0122:" + lastResult);
    }

    /**
     * Handles main-1 child 39, the reply to queryPaper.
     */
    private void handleType0127(byte[] originBuf, int originSize) {
        RecordTable2 rev = new RecordTable2();
        rev.readFrom(originBuf, 0, originSize);
        rev.first();
        this.lastResult = rev;
        Logger.error(TAG, "0127:" + lastResult);
    }

    /**
     * Handles main-1 child 37, the reply to queryAnswers.
     */
    private void handleType0125(byte[] originBuf, int originSize) {
        RecordTable2 rev = new RecordTable2();
        rev.readFrom(originBuf, 0, originSize);
        rev.first();
        this.lastResult = rev;
        Logger.error(TAG, "0125:" + lastResult);
    }

    /**
     * Handles main-1 child 36, the reply to queryQuestions.
     */
    private void handleType0124(byte[] originBuf, int originSize) {
        RecordTable2 rev = new RecordTable2();
        rev.readFrom(originBuf, 0, originSize);
        rev.first();
        this.lastResult = rev;
        Logger.error(TAG, "0124:" + lastResult);
    }

    /**
     * 打印结果
     */
    private void printTable(RecordTable table){
        // A null table is skipped. Otherwise each record is logged as its column values joined
        // with ", ", with getTailInt called for the record's index before its columns are read.
        if(null == table){
            return; 
        }
        
        Logger.info("trade", "print_MDBF");
        
        int nRecord = table.size();

        for(int count = 0; count < nRecord; count++){
            table.getTailInt(count);
            String output = new String();
            int nColumn = table.getColumnCount();

            for(int col = 0; col < nColumn; col++){
                output += (table.getString(table.getColumnKey(col)) + ", ");
            }
            Logger.debug("trade", output);
        }
    }
    
    @Override
    public int sendBytes(byte[] data, int offset, int size){
        // The connection's own result is discarded and 0 returned. handlePacket, handleMdbf and
        // every sender built on them therefore report 0 on the normal path.
        connection.sendBytes(data, offset, size);
        return 0;
    }
    
    /**
     * < 启动发送心跳包定时器 >
     */
    public void startHeartbeat(){
        // The first heartbeat goes out 30 s after this call and then every 30 s, on the Timer's
        // own thread.
        this.heartbeatTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                TradeClient.this.sendHeartbeat();
            }
        };
        this.heartbeatTimer.schedule(task, 30000L, 30000L);
    }
    
    /**
     * < 发送Heartbeat请求包 >
     */
    public int sendHeartbeat() {
        // Returns 0 without sending unless the account is logged in and the link is up.
        if (!this.app.isGpLogin || !isNetConnected())
            return 0;
        
        try {
            Logger.debug(TAG, "SendTradeHeartRequest: 开始发送心跳");
            RecordTable sendRecord = new RecordTable();
            // The body is the account id under key 1 and the trade password under key 2, packed
            // after the 16 head bytes.
            sendRecord.putString(1, app.gpAccountInfo.basicInfo.accountId);
            sendRecord.putString(2, app.gpAccountInfo.basicInfo.tradePassword);
            byte[] buffer = new byte[2048];
            int len = sendRecord.pack(0, 1, buffer, 16
                    , buffer.length - 16);
            int ret = 0;
            if(len >= 0){
                // The body is encrypted in place under the session key. A negative pack result is
                // carried on as ret instead.
                ret = CryptoUtil.crypt(buffer, 16, len, buffer,
                        16, (long)(buffer.length - 16),
                        this.key);
            }else{
                ret = len;
            }
            
            Logger.info(TAG, "SendHeartRequest-->MainType: 146 ChildType:2");
            
            // The frame length is 16 for the head plus ret, the encrypted body length.
            int finalLen = FrameChecker.buildFrame(146, 2
                    , 1, this.sessionId, 2, buffer, 0, 
                    ret + 16, 1);
            return sendBytes(buffer, 0, finalLen);
        } catch (Exception ex) {
            // Any exception is logged and 0 returned, the same value a successful send gives.
            Logger.error(TAG, ex.toString());
        }
        return 0;
    }
    
    @Override
    public int handlePacket(int mianType, int childType, RecordTable2 packet) {

        // Writes a RecordTable2 request at offset 16 of a 2048-byte buffer so the head can be
        // built in front of it. For example, sendOrderAmend's 3/0 table is encrypted under key and
        // framed with sessionId and request code 0.
        byte[] buffer = new byte[2048];
        int size = packet.writeTo(0, packet.size(), buffer, 16, buffer.length - 16);

        int ret = 0;
        this.lastSubType = childType;
        
        // Login requests 144/20 and 144/21 go out unencrypted and are not added to requestCodeMap.
        if (mianType == 144 && (childType == 20 || childType == 21)) {
            Logger.debug(TAG, "maintype==144 && (subtype==20 || subtype==21)");
            if(size >= 0){
                ret = FrameChecker.buildFrame(mianType, childType, 
                        0, this.sessionId, this.lastSubType,
                        buffer, 0, 16 + size,
                        1);
            }else{
                ret = size;
            }
        }else{
            if(size >= 0){
                // Any other body is encrypted in place under the session key. The returned length
                // is then used as the body length in the head.
                ret = CryptoUtil.crypt(buffer, 16, size, buffer,
                    16, (long)(buffer.length - 16),
                    this.key);
            }else{
                ret = size;
            }
            Logger.debug(TAG, "AddRequest--->mRequestCode = " + this.lastSubType);
            requestCodeMap.put(childType, this.lastSubType);
            
            ret = FrameChecker.buildFrame(mianType, childType, 
                    0, this.sessionId, this.lastSubType,
                    buffer, 0, 16 + ret,
                    1);
        }
        
        return sendBytes(buffer, 0, ret);
    }
    
    @Override
    public int handleMdbf(int mainType, int childType, RecordTable table) {

        // Same path as handlePacket, but for RecordTable requests packed with pack(0, 1, ...).
        byte[] buffer = new byte[2048];
        int size = table.pack(0, 1, buffer, 16, buffer.length - 16);
        
        int ret = 0;
        this.lastSubType = childType;
        
        if (mainType == 144 && (childType == 20 || childType == 21)) {
            Logger.debug(TAG, "maintype==144 && (subtype==20 || subtype==21)");
            if(size >= 0){
                ret = FrameChecker.buildFrame(mainType, childType, 
                        0, this.sessionId, this.lastSubType,
                        buffer, 0, 16 + size,
                        1);
            }else{
                ret = size;
            }
        } else {
            if(size >= 0){
                // The key-exchange request 146/0 uses DEFAULT_KEY because its reply is what sets
                // the session key. Every other non-login request uses key.
                ret = CryptoUtil.crypt(buffer, 16
                        , size, buffer, 16
                        , (long)(buffer.length - 16), mainType == 146 && childType == 0 ? CryptoUtil.DEFAULT_KEY : this.key);
            }else{
                ret = size;
            }
            Logger.debug(TAG, "AddRequest--->mRequestCode = " + this.lastSubType);
            this.requestCodeMap.put(childType, this.lastSubType);
            ret = FrameChecker.buildFrame(mainType, childType, 0, 
                    this.sessionId, this.lastSubType, buffer, 0,
                    16 + ret, 1);
        }
        
        // Records the last RecordTable request's main and child type. handlePacket does not update
        // these.
        this.reqMainType = mainType;
        this.reqSubType = childType;
        
        return sendBytes(buffer, 0, ret);
    }
    
    /**
     * < 发送连接请求 >
     */
    public int connectTrade(String keepalive) {
        // Builds the key-exchange request: the keepalive string under key 20, and 1024 random
        // bytes plus a 0 terminator under key 21.
        Logger.info(TAG, "开始股票交易连接[146,0]");
        byte[] randKey = new byte[1025];
        CryptoUtil.fillRandom(randKey, 1024);
        randKey[1024] = 0;
        
        RecordTable recordTable = new RecordTable();
        recordTable.putString(20, keepalive);
        recordTable.putBytes(21, randKey);
        // key is 17 bytes. The 16 key bytes are followed by a terminating 0, which is rewritten
        // after every derivation. The link takes the derived key before the request (sent under
        // the default key by handleMdbf) leaves, so an answer read at once re-keys it for good.
        CryptoUtil.deriveKey(randKey, 1024, this.key, 16);
        this.key[16] = 0;
        
        // Sends as 146/0. The method returns 0 whatever the send does.
        handleMdbf(146, 0, recordTable);
        
        return 0;
    }
    
    private void handleRandKey(byte[] originBuf, int originSize) {
        // Handles the reply to 146/0. It derives the session key again from the field-21 string,
        // replacing the key connectTrade made, so later frames use the key the server supplied.
        // Field 20 is kept as server info when a connect address exists. lastResult stays the
        // empty string.
        RecordTable rev = new RecordTable();
        rev.unpack(originBuf, 0, originSize);
        
        rev.seekFirst();
        
        String randKey = rev.getString(21);
        Logger.info("randstr length:" + randKey.length());
        
        CryptoUtil.deriveKey(randKey.getBytes(), randKey.length(), this.key, 16);
        this.key[16] = 0;
        
        if(app.mConnectAddress != null){
            app.mConnectAddress.gpServerInfo
                    = rev.getString(20);
        }
    }
    
    public int sendLoginRequest(LoginRequest mLoginRequest) {
        // Login is sent as 146/1 under the session key, and handleLoginReply takes the answer.
        RecordTable pRecordTable = RequestTableBuilder.buildFullLogin(mLoginRequest);
        int ret = handleMdbf(146, 1, pRecordTable);
        return ret;
    }
    
    private void handleLoginReply(byte[] originBuff, int originSize) {
        Logger.info("登陆应答", "action");
        RecordTable rev = new RecordTable();
        
        int bodyParmLen;
        int totalOffset;
        
        // The body holds two record tables back to back, and the byte count returned by the first
        // unpack is where the second starts. The first fills the account's basic info and the
        // second its shareholder list. No lastResult is stored, so "" is delivered.
        bodyParmLen = rev.unpack(originBuff, 0, originSize);
        rev.unpack(originBuff, 0, originSize);
        
        rev.seekFirst();
        
        app.gpAccountInfo.readBasicInfo(rev);
        
        printTable(rev);
        
        // 第二个记录表紧跟在第一个之后
        totalOffset = bodyParmLen;
        
        RecordTable childRecordTable = new RecordTable();
        childRecordTable.unpack(originBuff, totalOffset, originSize - totalOffset);
        
        app.gpAccountInfo.readShareholders(childRecordTable);
        printTable(rev);
    }
    
    public int sendCapitalQuery(AccountEntry entry) {
        // Sent as 146/10, and the reply is stored by handleHoldingReply.
        RecordTable pRecordTable = RequestTableBuilder.buildHoldingQuery(entry);
        int ret = handleMdbf(146, 10, pRecordTable);
        return ret;
    }
    
    private void handleHoldingReply(byte[] originBuff, int originSize) {
        Logger.info("查询股票持仓应答", "action");
        RecordTable rev = new RecordTable();
        
        rev.unpack(originBuff, 0, originSize);
        
        rev.seekFirst();
        
        this.lastResult = rev;
    }
    
    public int sendConditionQuery(SettingItem info) {
        // Sent as 146/19 with account, password, market, stock code and direction. The reply has
        // no case of its own and arrives through handleMultiPacket.
        RecordTable recordTable = new RecordTable();
        recordTable.putString(1, info.fundAccount);
        recordTable.putString(2, info.password);
        recordTable.putInt(7,
                info.market);
        recordTable.putString(8, info.stockCode);
        recordTable.putInt(14, info.direction);
        int ret = handleMdbf(146
                , 19, recordTable);
        return ret;
    }
    
    public void sendHoldingQuery(RecordEntry record, int subject) {
        // Sent as 146/2, and handleQueryReply stores the reply.
        RecordTable pRecordTable = RequestTableBuilder.buildSessionRequest(record, subject);
        handleMdbf(146, 2, pRecordTable);
    }
    
    private void handleQueryReply(byte[] originBuff, int originSize) {
        RecordTable rev = new RecordTable();
        
        rev.unpack(originBuff, 0, originSize);
        // Calls getTailInt for every record index, then rewinds to the first record before storing
        // the table.
        int num = rev.size();
        for (int i = 0; i < num; i++) {
            rev.getTailInt(i);
        }
        rev.seekFirst();
        this.lastResult = rev;
        Logger.error(TAG, "146_2:" + lastResult);
    }
    
    public void sendOrderInsert(OrderRequest info, int subject, String keepLive) {
        // Sent as 146/26, and the reply goes to handleReply26.
        RecordTable pRecordTable = RequestTableBuilder.buildOrderWithFlag(info, subject, keepLive);
        handleMdbf(146, 26, pRecordTable);
    }
    
    private void handleReply26(byte[] originBuff, int originSize) {
        RecordTable rev = new RecordTable();
        
        rev.unpack(originBuff, 0, originSize);
        rev.seekFirst();
        
        // Only field 23 of the first record is delivered, boxed as an Integer, instead of the
        // table.
        this.lastResult = rev.getInt(23);
        Logger.error(TAG, "146_26:" + lastResult);
    }
    
    public void sendOrderCancel(OrderRequest info, int subject, String keepLive) {
        // Sent as 146/27, and handleReply27 stores the reply table.
        RecordTable pRecordTable = RequestTableBuilder.buildCancelOrderV2(info, subject, keepLive);
        handleMdbf(146, 27, pRecordTable);
    }

    public void sendOrderAmend(OrderRequest info, int subject, String track) {
        // Sent as a RecordTable2 on 3/0 through handlePacket, and the reply is stored by
        // handleType0300.
        RecordTable2 pRecordTable = RequestTableBuilder.buildGpOrderRequest(info, subject, track);
        handlePacket(3, 0, pRecordTable);
    }
    
    public void sendOrderCheck(OrderRequest pOrderRequest  ,int mSubject , String track){
        // Sent as 6/2, and the reply is stored by handleType0602. Child 2 then matches nothing in
        // the fall-through cases.
        RecordTable2 pRecordTable = RequestTableBuilder.buildGpOrderRequestV2(pOrderRequest, mSubject , track);
        handlePacket(6, 2 , pRecordTable);
    }
    
    private void handleReply27(byte[] originBuff, int originSize) {
        RecordTable rev = new RecordTable();
        
        rev.unpack(originBuff, 0, originSize);
        rev.seekFirst();
        
        this.lastResult = rev;
        Logger.error(TAG, "146_27:" + lastResult);
    }
    
    public void sendStockCommand(StockItem info,int subject) {
        // The caller picks the child type. The reply lands in a matching 146 case, or otherwise in
        // handleMultiPacket.
        RecordTable pRecordTable = RequestTableBuilder.buildSettlementQuery(info);
        handleMdbf(146,subject, pRecordTable);
    }
    
    private void handleMultiPacket(byte[] originBuf, int originSize,
            PacketHeader head) {
        // A series of packageNum pieces starts at packageNo 0. Later pieces are merged into the
        // same table, and the result is delivered only on the last piece. For example, with
        // packageNum 3, pieces 0 and 1 deliver nothing and piece 2 delivers the merged table,
        // because bSending was cleared before each parse.
        if (head.packageNum > 1) {
            if (head.packageNo == 0) {
                this.partialPacket = new RecordTable();
                this.partialPacket.unpack(originBuf, 0, originSize);
            } else {
                this.partialPacket.merge(originBuf, 0, originSize);
            }

            if (head.packageNo == head.packageNum - 1) {
                this.lastResult = this.partialPacket;
                this.bSending = true;
                this.partialPacket = null;
            }
        } else {
            // A single-piece reply is unpacked and delivered at once, and no partial state is
            // kept.
            this.partialPacket = new RecordTable();
            this.partialPacket.unpack(originBuf, 0, originSize);
            this.lastResult = this.partialPacket;
            this.bSending = true;
            this.partialPacket = null;
        }
    }
    
    private void handleMultiMessage(byte[] originBuf, int originSize,
            PacketHeader head) {
        // The first frame of a series starts the table, and each later frame is merged into it.
        if (this.partialMessage == null) {
            this.partialMessage = new RecordTable2();
            this.partialMessage.readFrom(originBuf, 0, originSize);
        } else {
            this.partialMessage.mergeFrom(originBuf, 0, originSize);
        }
        
        this.partialMessage.first();
        // The first record's header value gives the expected record count. For example, a header
        // of 5 with 3 records so far keeps waiting, and the fifth record completes and delivers
        // the table.
        int packCount = this.partialMessage.getHeaderValue();
        if(packCount == this.partialMessage.size()){
            this.lastResult = this.partialMessage;
            this.bSending = true;
            this.partialMessage = null;
        }
    }
    
    public int sendOrderQuery(OrderRequest mOrderRequest) {
        // Sent as 146/28, and handleReply28 stores the reply table.
        RecordTable pRecordTable = RequestTableBuilder.buildOrderCheck(mOrderRequest);
        int ret = handleMdbf(146, 28, pRecordTable);
        return ret;
    }
    
    private void handleReply28(byte[] originBuff, int originSize) {
        RecordTable rev = new RecordTable();
        
        rev.unpack(originBuff, 0, originSize);
        rev.seekFirst();
        this.lastResult = rev;
    }
    

    
    /**
     * 短信提示
     */
    public void sendSmsCode(String id,int subject){
        // Field 20 holds the id. Subject 34 adds fixed template fields and goes as 150/121.
        // Subject 52 goes as 146/70, and any other subject as 146/253.
        RecordTable recordTable = new RecordTable();
        recordTable.putString(20, id);
        
        if(subject == 34){
            recordTable.putString(25, "def");
            recordTable.putString(22, "5");
            recordTable.putString(21, "xxx[%s]xx");
            recordTable.putString(26, "QLSJ");
            handleMdbf(150, 121, recordTable);
        }else if(subject == 52){
            handleMdbf(146, 70, recordTable);
        }else{
            handleMdbf(146, 253, recordTable);
        }
        
    }
    
    /**
     * 手机验证
     */
    public void sendPhoneAuth(ContractItem mContractItem,int subject){
        // Subject 34 adds fixed fields and goes as 150/122, while subject 52 adds the market and
        // goes as 146/71. Any other subject builds the table but sends nothing. The log line masks
        // the code.
        RecordTable recordTable = new RecordTable();
        recordTable.putString(20, mContractItem.name);
        recordTable.putString(21, mContractItem.code);
        Logger.info("phone:" + mContractItem.name  + ",authCode:***");
        if(subject == 34){
            recordTable.putString(25, "def");
            recordTable.putString(24, "60");
            handleMdbf(150, 122, recordTable);
        }else if(subject == 52){
            recordTable.putString(22, mContractItem.market);
            handleMdbf(146, 71, recordTable);
        }
        
    }
    
    public void sendStatusQuery(String id){
        // Sent as 146/72. The reply comes back through handleMultiPacket.
        RecordTable recordTable = new RecordTable();
        recordTable.putString(20, id);
        handleMdbf(146, 72
                , recordTable);
    }
    
    public int changePassword(ParamItem pParamItem) {
        // Sent as 146/25. The reply comes back through handleMultiPacket.
        RecordTable pRecordTable = RequestTableBuilder.buildPasswordChange(pParamItem);
        int ret = handleMdbf(146, 25, pRecordTable);
        return ret;
    }
    
    public int sendFundTransfer(TradeRecordBase info) {
        // Sent as 18/0. Main-18 replies match no case in parsePacket, so they are parsed but never
        // delivered.
        RecordTable2 pRecordTable = RequestTableBuilder.buildAccountSession(info);
        int ret = handlePacket(18,0, pRecordTable);
        return ret;
    }
    
    public int sendFundTransferAlt(TradeRecordBase info) {
        // Same table as sendFundTransfer, sent as 18/1. Its reply is likewise not delivered.
        RecordTable2 pRecordTable = RequestTableBuilder.buildAccountSession(info);
        int ret = handlePacket(18, 1, pRecordTable);
        return ret;
    }
    
    public int sendConfirmation(AccountRequest info){
        // Sent as 1/4. Child 4 has no handler under main 1, so its reply is not delivered.
        RecordTable2 pRecordTable = RequestTableBuilder.buildConfirmation(info);
        int ret = handlePacket(1, 4
                , pRecordTable);
        return ret;
    }
    
    public int queryQuestions(AccountRequest info){
        // Sent as 1/36, and handleType0124 stores the reply.
        RecordTable2 pRecordTable = RequestTableBuilder.buildAccountValueQuery(info);
        int ret = handlePacket(1, 36
                , pRecordTable);
        return ret;
    }
    
    public int queryAnswers(AccountRequest info){
        // Sent as 1/37, and handleType0125 stores the reply.
        RecordTable2 pRecordTable = RequestTableBuilder.buildAccountValueQuery(info);
        int ret = handlePacket(1, 37
                , pRecordTable);
        return ret;
    }
    
    public int queryPaper(AccountRequest info){
        // Sent as 1/39, and handleType0127 stores the reply.
        RecordTable2 pRecordTable = RequestTableBuilder.buildAccountValueQuery(info);
        int ret = handlePacket(1, 39
                , pRecordTable);
        return ret;
    }
    
    public int sendAnswers(AccountRequest info){
        // Sent as 1/34, and handleType0122 stores the reply.
        RecordTable2 pRecordTable = RequestTableBuilder.buildAnswers(info);
        int ret = handlePacket(1, 34
                , pRecordTable);
        return ret;
    }
    
    public int confirmAnswers(AccountRequest info){
        // Same table as sendAnswers, sent as 1/6. The reply has no handler and is not delivered.
        RecordTable2 pRecordTable = RequestTableBuilder.buildAnswers(info);
        int ret = handlePacket(1, 6
                , pRecordTable);
        return ret;
    }
    
    public void sendBankTransfer(BankTransferBean info){
        // Sent as 146/40, and handleReply40 stores the reply table.
        RecordTable pRecordTable = RequestTableBuilder.buildBankTransfer(info);
        handleMdbf(146, 40
                , pRecordTable);
    }
    
    private void handleReply40(byte[] originBuff, int originSize){
        RecordTable rev = new RecordTable();
        rev.unpack(originBuff, 0, originSize);
        rev.seekFirst();
        this.lastResult = rev;
        Logger.error(TAG, "146_40:" + lastResult);
    }
    
    public void sendBankTransfer43(BankTransferBean info){
        // Sent as 146/43, and handleReply43 stores the reply table.
        RecordTable pRecordTable = RequestTableBuilder.buildBankBalanceQuery(info);
        handleMdbf(146, 43
                , pRecordTable);
    }
    
    private void handleReply43(byte[] originBuff, int originSize){
        RecordTable rev = new RecordTable();
        rev.unpack(originBuff, 0, originSize);
        rev.seekFirst();
        this.lastResult = rev;
        Logger.error(TAG, "146_40:" + lastResult);
    }

    public void sendBankTransfer41(BankTransferBean info){
        // Sent as 146/41, and handleReply41 stores the reply table.
        RecordTable pRecordTable = RequestTableBuilder.buildBankTransferLog(info);
        handleMdbf(146, 41
                , pRecordTable);
    }

    private void handleReply41(byte[] originBuff, int originSize){
        RecordTable rev = new RecordTable();
        rev.unpack(originBuff, 0, originSize);
        rev.seekFirst();
        this.lastResult = rev;
        Logger.error(TAG, "146_40:" + lastResult);
    }
    
    public void sendBankTransfer44(BankTransferBean info){
        // Sent as 146/44, and handleReply44 stores the reply table.
        RecordTable pRecordTable = RequestTableBuilder.buildBankSignQuery(info);
        handleMdbf(146, 44
                , pRecordTable);
    }

    private void handleReply44(byte[] originBuff, int originSize){
        RecordTable rev = new RecordTable();
        rev.unpack(originBuff, 0, originSize);
        rev.seekFirst();
        this.lastResult = rev;
        Logger.error(TAG, "146_44:" + lastResult);
    }
    
    /**
     * 校验短信码结果回调
     */
    private void handleReply150_122(byte[] originBuff, int originSize){
        // Stores the reply to sendPhoneAuth's subject-34 request.
        RecordTable rev = new RecordTable();
        rev.unpack(originBuff, 0, originSize);
        rev.seekFirst();
        this.lastResult = rev;
        Logger.info(TAG, "150_122:" + lastResult);
    }
    
    /**
     * 获取短信码结果回调
     */
    private void handleReply150_121(byte[] originBuff, int originSize){
        // Stores the reply to sendSmsCode's subject-34 request.
        RecordTable rev = new RecordTable();
        rev.unpack(originBuff, 0, originSize);
        rev.seekFirst();
        this.lastResult = rev;
        Logger.info(TAG, "150_121:" + lastResult);
    }
    
    /**
     * Collects the pieces of a multi-package 146/17 reply. It is created when piece 0 arrives.
     */
    private ByteArrayOutputStream mTradeConfigStream;

    /**
     * 保存交易参数文件
     */
    private void saveTradeConfig(byte[] originBuff, int originSize,PacketHeader head){
        // A single-piece reply is saved straight from the buffer. A multi-piece reply is appended
        // piece by piece and saved from the stream once packageNo + 1 equals packageNum. For
        // example, with packageNum 2, piece 0 opens the stream, and piece 1 appends and triggers
        // the save. lastResult stays "".
        Logger.error("//获取交易配置信息文件:","starthead.PackageNum==" + head.packageNum + "head.PackageNo==" + head.packageNo);
        if (head.packageNum > 1) {
            if (head.packageNo == 0) {
                mTradeConfigStream = new ByteArrayOutputStream();
            }
            if(mTradeConfigStream != null){
                mTradeConfigStream.write(originBuff, 0, originSize);
            }
        }
        
        if(head.packageNo+1 == head.packageNum){
            if (head.packageNum == 1) {
                app.saveConfigFile("src/opguojin/assets/trade_server.ini"
                        ,originBuff);
            }else{
                if(mTradeConfigStream != null){
                    app.saveConfigFile("src/opguojin/assets/trade_server.ini"
                            ,mTradeConfigStream.toByteArray());
                }
            }
        }
    }
    
    /**
     * Polling network loop over one SocketChannel. Each pass writes any queued bytes, reads what
     * is available, and feeds the receive buffer to owner.parsePacket until no whole frame is
     * left. A read error, a receive-buffer overflow or a parse failure closes the channel and
     * posts status 205 through the Handler and EventBus before the thread returns.
     */
    public class SocketThread extends Thread {
        private SocketChannel channel;
        private boolean running;
        private byte[] recvBuffer;
        private byte[] sendBuffer;
        private int recvLength;
        private int sendLength;
        private Message pendingMessage;
        /**
         * The TradeClient whose parser, buffers and Handler this thread uses. All access goes
         * through this field.
         */
        TradeClient owner;

        public synchronized boolean isChannelConnected() {
          return this.channel != null && this.channel.isConnected();
        }
        
        public synchronized void closeConnection(){
            Logger.info(TradeClient.TAG, "NetSendThread--->closeNetThread");
            Logger.info(TradeClient.TAG, "NetSendThread--->recount:" + owner.reconnectCount);
            // Clearing running ends run's loop after its current pass. Resetting sessionId lets
            // the next connection adopt a new session id.
            this.running = false;
            owner.sessionId = 0;
            owner.lastSubType = 0;
            if (this.channel != null) {
                this.running = false;
                this.sendLength = 0;
                this.recvLength = 0;
                owner.directBuffer.clear();

                try {
                    this.channel.close();
                } catch (IOException e) {
                    Logger.error(e.toString());
                }

                this.channel = null;
            }
            // The counter cycles 1, 2, 0 across successive closes: the third close reaches 3 and
            // resets it.
            ++owner.reconnectCount;
            if(owner.reconnectCount == 1){
                boolean isGpLogin = owner.app.isGpLogin;
            }
            
            if (owner.reconnectCount == 3) {
                owner.reconnectCount = 0;
            }
            
        }
        
        public int addSendData(byte[] data, int offset, int size){
            // Returns -1 and copies nothing when the bytes would not fit. Otherwise it returns the
            // new queued length; for example, 100 queued plus a 200-byte add gives 300.
            if(this.sendLength + size > this.sendBuffer.length){
                Logger.error("trade", "addSendData->buffer is not enough!");
                return -1;
            }
            
            synchronized (this) {
                System.arraycopy(data, offset, this.sendBuffer, this.sendLength, size);
                this.sendLength += size;
            }
            
            return this.sendLength;
        }
        

        @Override
        public void run() {

            while(this.running) {
                SocketChannel channel = this.channel;
                boolean needSleep = true;
                if(channel != null){
                    // 本轮没有收发数据时为 true
                    boolean bHasConnect;
                    if (this.sendLength > 0) {
                        synchronized (this) {
                            // directBuffer is reused for the read below, so it is filled from
                            // sendBuffer, flipped for writing, and cleared again before reading.
                            owner.directBuffer.clear();
                            owner.directBuffer.put(sendBuffer, 0, this.sendLength);
                            owner.directBuffer.flip();
                        }
    
                        synchronized (this) {
                            try {
                                this.channel.write(owner.directBuffer);
                            } catch (Exception e) {
                                Logger.error(e.toString());
                                Logger.error(TradeClient.TAG, "send data IOException...");
                                // A write failure returns at once, which ends the thread without
                                // calling closeConnection or posting 205.
                                return;
                            }
    
                            this.sendLength = 0;
                            bHasConnect = false;
                        }
                    } else {
                        bHasConnect = true;
                    }
    
                    try {
                        int readSize;
                        synchronized (this) {
                            owner.directBuffer.clear();
    
                            try {
                                readSize = this.channel.read(owner.directBuffer);
                            } catch (Exception e) {
                                Logger.error(e.toString());
                                // A read failure closes the link and reports status 205 to both
                                // the Handler and EventBus subscribers before the thread ends.
                                this.closeConnection();
                                if (owner.handler != null) {
                                    Message message = owner.handler.obtainMessage(205, 0, 0, Integer.valueOf(0));
                                    owner.handler.sendMessage(message);
                                }
                                owner.postEvent(205, 0, 0, Integer.valueOf(0));
                                return;
                            }
    
                            owner.directBuffer.flip();
                        }
    
                        // A negative read size at end of stream ends the thread, without closing
                        // the channel or posting 205.
                        if (readSize < 0) {
                            Logger.error(TradeClient.TAG, "readsize:" + readSize);
                            return;
                        }
    
                        if (readSize > 0) {
                            bHasConnect = false;
                            // Data that would overflow recvBuffer is treated like a lost
                            // connection, and no partial frame is kept.
                            if (this.recvLength + readSize > this.recvBuffer.length) {
                                this.closeConnection();
    
                                if (owner.handler != null) {
                                    Message message = owner.handler.obtainMessage(205, 0, 0, Integer.valueOf(0));
                                    owner.handler.sendMessage(message);
                                }
    
                                owner.postEvent(205, 0, 0, Integer.valueOf(0));
                                return;
                            }
    
                            owner.directBuffer.get(this.recvBuffer, this.recvLength, readSize);
                            this.recvLength += readSize;
    
                            boolean parseFailed = false;
                            // Handles every complete frame now in the buffer. bSending is cleared
                            // before each parse, so only frames whose handler sets it are
                            // delivered. A result of 0 leaves a partial frame in place for the
                            // next read.
                            while(this.running) {
                                owner.bSending = false;
                                int parsedSize = owner.parsePacket(this.recvBuffer, this.recvLength);
                                if (parsedSize < 0) {
                                    Logger.error(TradeClient.TAG, "解析数据错误");
                                    parseFailed = true;
                                    break;
                                }

                                if (parsedSize == 0) {
                                    break;
                                }

                                if (owner.bSending && owner.handler != null) {
                                    this.pendingMessage = owner.handler.obtainMessage(owner.lastStatus, owner.lastChildType, owner.lastMainType, owner.lastResult);
                                    owner.handler.sendMessage(this.pendingMessage);
                                }

                                if (owner.bSending) {
                                    owner.postEvent(owner.lastStatus, owner.lastChildType, owner.lastMainType, owner.lastResult);
                                }

                                // Moves the unparsed tail to the front. With recvLength 100 and
                                // parsedSize 60, 40 bytes move to index 0 and the loop parses
                                // again. If the frame used all 100 bytes, the buffer is emptied.
                                int idx = this.recvLength - parsedSize;
                                if (idx > 0) {
                                    System.arraycopy(this.recvBuffer, parsedSize, this.recvBuffer, 0, idx);
                                    this.recvLength = idx;
                                } else {
                                    this.recvLength = 0;
                                    break;
                                }
                            }
                            if(parseFailed){
                                Logger.error(TradeClient.TAG, "网络连接断开--->[" + owner.lastMainType + "," + owner.lastChildType + "]");
                                closeConnection();
                                if(owner.handler != null){
                                    Message message = owner.handler.obtainMessage(205, 0, 0, Integer.valueOf(0));
                                    owner.handler.sendMessage(message);
                                }
                                owner.postEvent(205, 0, 0, Integer.valueOf(0));
                                return;
                            }
                        }
                        // The pass sleeps only if it neither wrote nor read anything, so busy
                        // traffic is polled without delay.
                        needSleep = bHasConnect;
                    } catch (Exception e) {
                        Logger.error(e.toString());
                        Logger.error(TradeClient.TAG, "recieve: " + e.getMessage());
                        // closeConnection clears running, so the loop exits after this pass.
                        this.closeConnection();
                        if (owner.handler != null) {
                            Message message = owner.handler.obtainMessage(205, 0, 0, Integer.valueOf(0));
                            owner.handler.sendMessage(message);
                        }
    
                        owner.postEvent(205, 0, 0, Integer.valueOf(0));
                        needSleep = bHasConnect;
                    }
                }
    
                // Idle passes, and passes with no channel at all, wait 50 ms before polling again.
                if (needSleep) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }


    private void postEvent(int status, int childType, int mainType, Object result){
        // Carries the same four values twice: in a new Message (what = status, arg1 = child, arg2
        // = main), and in a MessageEvent built with the constant 1, status, main before child, the
        // result and that Message. The event is posted on the default EventBus.
        Message msg = new Message();
        msg.what = status;
        msg.arg1 = childType;
        msg.arg2 = mainType;
        msg.obj = result;
        EventBus.getDefault().post(new MessageEvent(1
                , status, mainType, childType, result, msg));
    }
}
